/*
 * Shows a contact screen inflated from fragment_contact: initViews sets the Lato regular typeface
 * on its text views and turns two of them into actions. Tapping the phone text places a direct
 * call, but only when APUtils.checkPermissionPhone returns true. Tapping the mail text hands a
 * plain-text send intent, with a preset subject and recipient, to whichever app handles it. The
 * menu button opens the host activity's drawer. This screen has no back button, and isBack is
 * never read by this class.
 */
package fr.bramerel.zebra.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;

public class APContactFragment extends Fragment {

    private APMainActivity activity = null;
    public boolean isBack = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity; the drawer and typeface
        // calls depend on this field.
        activity = (APMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called after onCreateView, so getView() is not null when initViews looks up the text
        // views.
        initViews();
    }

    public void initViews() {
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView message1TextView = (TextView) getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(APFonts.getLatoRegular(activity));


        final TextView telContactTextView = (TextView) getView().findViewById(R.id.telContactTextView);
        telContactTextView.setTypeface(APFonts.getLatoRegular(activity));
        telContactTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_CALL starts the call without a dialer confirmation and needs the
                // CALL_PHONE permission, so the intent is sent only when the check passes;
                // otherwise this tap does nothing here.
                if (APUtils.checkPermissionPhone(activity)) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:0100000000"));
                    startActivity(intent);
                }
            }
        });


        final TextView mailContactTextView = (TextView) getView().findViewById(R.id.mailContactTextView);
        mailContactTextView.setTypeface(APFonts.getLatoRegular(activity));
        mailContactTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ACTION_SEND with type text/plain matches any app that accepts shared text, not
                // only mail clients.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // The outer fragment is named because inside the anonymous listener, this refers
                // to the listener itself.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, APContactFragment.this.getString(R.string.Contact_Smartphone_iD_via_ID_Rousseau));
                // EXTRA_EMAIL must be a String array even for a single address.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@company.example"});
                startActivity(emailIntent);
            }
        });
    }
}
