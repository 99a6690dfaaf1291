/*
 * Builds a mostly static screen from fragment_comment_ca_marche: the view is inflated first, then,
 * once the host activity exists, initViews sets the Lato regular typeface on the text and wires
 * the header buttons. The back button calls the host's back(true) and the menu button opens the
 * host's drawer, with isBack deciding whether the back button shows.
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

public class APCommentCaMarcheFragment extends Fragment {

    private APMainActivity activity = null;
    /**
     * Read only once, in initViews, so the caller must set it before the activity-created
     * callback; later changes do not update the button.
     */
    public boolean isBack = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is any other activity; every listener and typeface
        // lookup below goes through this reference.
        activity = (APMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_comment_ca_marche, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView and onAttach, so getView() returns the inflated layout and
        // activity is already set.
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

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });


        // INVISIBLE keeps the button's space in the layout, unlike GONE, and an invisible view
        // takes no taps.
        if (!isBack) {
            backImageView.setVisibility(View.INVISIBLE);
        }

        TextView cgvuTextView = (TextView) getView().findViewById(R.id.cgvuTextView);
        cgvuTextView.setTypeface(APFonts.getLatoRegular(activity));

    }
}
