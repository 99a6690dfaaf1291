package fr.bramerel.zebra.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;

/**
 * Shows one tutorial page. Its image and texts are chosen by position.
 */
public class APTutoDetailFragment extends Fragment {

    /**
     * Zero-based and must be set before the view is created; resource names count from 1. It is
     * kept in the saved state, so a recreated page shows the same tutorial.
     */
    public int position;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tuto_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Page recréée (rotation, retour du processus) : la position revient de l'état sauvegardé
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        }
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    public void initViews() {
        ImageView tutoImageView = (ImageView)getView().findViewById(R.id.tutoImageView);
        // Position 0 loads drawable tuto_image_1 and strings tuto_1_1 and tuto_1_2. getIdentifier
        // returns 0 when no drawable has that name.
        int id = getResources().getIdentifier("tuto_image_" + (position + 1), "drawable", getContext().getPackageName());
        tutoImageView.setImageResource(id);
        TextView detail1TextView = (TextView)getView().findViewById(R.id.detail1TextView);
        detail1TextView.setTypeface(APFonts.getLatoRegular(getActivity()));
        TextView detail2TextView = (TextView)getView().findViewById(R.id.detail2TextView);
        detail2TextView.setTypeface(APFonts.getLatoRegular(getActivity()));
        detail1TextView.setText(APUtils.getStringResourceByName("tuto_" + (position + 1) + "_1", getActivity()));
        detail2TextView.setText(APUtils.getStringResourceByName("tuto_" + (position + 1) + "_2", getActivity()));
    }

}
