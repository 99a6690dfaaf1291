/*
 * Inflates fragment_controle and styles its texts with Lato regular and bold. It also fills
 * cgvuTextView from the TEXT_CONTROLE template, formatted with the host's prixControle. Header
 * buttons call the host's back(true) or open its drawer, and isBack hides the back button when
 * false. Tapping bottom2TextView stores kTypeControle in the host's shared typePhoto field, then
 * swaps in a new APAccueilFragment through setFragment with false.
 */
package fr.bramerel.zebra.fragments;

import android.content.Context;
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

public class APControleFragment extends Fragment {

    private APMainActivity activity = null;
    /**
     * Read once in initViews, so it has to be set before the fragment reaches its activity-created
     * callback.
     */
    public boolean isBack = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not APMainActivity; prixControle, typePhoto and
        // the drawer are all read through this field.
        activity = (APMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_controle, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is already populated here because onCreateView has returned the inflated
        // layout.
        initViews();
    }

    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView titreBoldTextView = (TextView) getView().findViewById(R.id.titreBoldTextView);
        titreBoldTextView.setTypeface(APFonts.getLatoBold(activity));

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });


        // INVISIBLE rather than GONE, so the header keeps its layout and the hidden button cannot
        // be tapped.
        if (!isBack) {
            backImageView.setVisibility(View.INVISIBLE);
        }

        TextView cgvuTextView = (TextView) getView().findViewById(R.id.cgvuTextView);
        cgvuTextView.setTypeface(APFonts.getLatoRegular(activity));
        // The placeholder in TEXT_CONTROLE must suit prixControle's type, or String.format throws
        // IllegalFormatConversionException. The price is read only when the views are set up, so a
        // later change does not show until initViews runs again.
        String textDisplay = String.format(getString(R.string.TEXT_CONTROLE), activity.prixControle);
        cgvuTextView.setText(textDisplay);

        TextView bottom2TextView = (TextView) getView().findViewById(R.id.bottom2TextView);
        bottom2TextView.setTypeface(APFonts.getLatoRegular(activity));
        bottom2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared field is assigned before setFragment, so the new value is already on
                // the activity when the screen switch runs.
                activity.typePhoto = APMainActivity.kTypeControle;
                APAccueilFragment accueilFragment = new APAccueilFragment();
                activity.setFragment(accueilFragment, false);
            }
        });
    }
}
