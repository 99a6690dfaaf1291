/*
 * Inflates fragment_demande_en_ligne, sets Lato regular or bold on its title, body and footer
 * texts, and wires the header buttons to the host activity's back(true) and drawer. The back
 * button is shown only when isBack is true at setup. Tapping bottom2TextView writes kTypePermis
 * into the host's typePhoto field and then replaces this screen with a fresh APAccueilFragment via
 * setFragment with false. bottom1TextView only gets a bold typeface and no listener.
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

public class APDemandeEnLigneFragment extends Fragment {

    private APMainActivity activity = null;
    /**
     * Consulted once during initViews, so the caller must assign it before the fragment's views
     * are set up; later writes have no effect.
     */
    public boolean isBack = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if attached to any other activity; the listeners below use
        // this reference for back, the drawer and typePhoto.
        activity = (APMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_demande_en_ligne, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view exists by this point, since onCreateView ran first, so the lookups in initViews
        // find their targets.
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


        // INVISIBLE keeps the button's space in the header, unlike GONE, and an invisible view
        // receives no clicks.
        if (!isBack) {
            backImageView.setVisibility(View.INVISIBLE);
        }

        TextView cgvuTextView = (TextView) getView().findViewById(R.id.cgvuTextView);
        cgvuTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView titreBoldTextView = (TextView) getView().findViewById(R.id.titreBoldTextView);
        titreBoldTextView.setTypeface(APFonts.getLatoBold(activity));

        TextView bottom1TextView = (TextView) getView().findViewById(R.id.bottom1TextView);
        // Styled bold only; unlike bottom2TextView, this text has no click action.
        bottom1TextView.setTypeface(APFonts.getLatoBold(activity));

        TextView bottom2TextView = (TextView) getView().findViewById(R.id.bottom2TextView);
        bottom2TextView.setTypeface(APFonts.getLatoRegular(activity));
        bottom2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // typePhoto is state shared on the host activity, and it is set before the
                // fragment swap so the value is already stored when setFragment runs.
                activity.typePhoto = APMainActivity.kTypePermis;
                APAccueilFragment accueilFragment = new APAccueilFragment();
                activity.setFragment(accueilFragment, false);
            }
        });
    }
}
