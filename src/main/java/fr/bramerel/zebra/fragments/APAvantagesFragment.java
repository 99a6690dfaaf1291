/*
 * Screen fragment that inflates fragment_avantages and wires its header: the back icon calls the
 * activity's back(true), the menu icon opens the activity's drawer, and the title and body text
 * get the Lato font. The host must be APMainActivity because onAttach casts the context to it.
 * isBack must be set before the view is built, since initViews reads it only once.
 */
package fr.bramerel.zebra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.utils.APFonts;

// -----------------------------------------------------------------
// APAvantagesFragment
public class APAvantagesFragment extends Fragment  {

    // --------------------------------------------------
    // Variables

    // Main Activity
    private APMainActivity activity;
    /**
     * Read once in initViews. Left at its default of false, it hides the back icon, so a caller
     * has to set it before the fragment's views are created.
     */
    public  boolean        isBack;

    /**
     * Stores the host for the click handlers; a host that is not an APMainActivity throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(Context aContext) {

        // Super
        super.onAttach(aContext);

        // Activity
        activity = (APMainActivity) aContext;

    }

    @Override
    public View onCreateView(LayoutInflater aLayoutInflater, ViewGroup aViewGroup, Bundle aBundle) {

        // Inflate the layout for this fragment
        View view = aLayoutInflater.inflate(R.layout.fragment_avantages, aViewGroup, false);
        return view;

    }

    /**
     * By this point onCreateView has returned the inflated layout, so getView() is non-null for
     * every lookup in initViews.
     */
    @Override
    public void onActivityCreated(Bundle aBundle) {

        // Super
        super.onActivityCreated(aBundle);

        // Views
        initViews();

    }

    // ---------------------------------------------
    // Interface

    // Views
    public void initViews() {

        // Back
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        // Titre
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        // Menu
        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // Back
        if (!isBack) {
            // INVISIBLE rather than GONE hides the icon but keeps its space in the header layout.
            backImageView.setVisibility(View.INVISIBLE);
        }

        // Texte
        TextView cgvuTextView = (TextView) getView().findViewById(R.id.cgvuTextView);
        cgvuTextView.setTypeface(APFonts.getLatoRegular(activity));

    }

}
