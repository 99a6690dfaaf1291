/*
 * Hosts a tutorial of kNbPages swipeable pages, each one an APTutoDetailFragment that the pager
 * adapter creates with its position. The host must be an APMainActivity, because onAttach casts
 * the context to one and initViews uses it for the back action and the fonts.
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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.utils.APFonts;

/**
 * Tutoriel des obligations de la photo : une page APTutoDetailFragment par règle, à faire défiler.
 */
public class APObligations1Fragment extends Fragment {

    // Nombre de pages : drawables tuto_image_1..3 et chaînes tuto_1_1..tuto_3_2
    private static final int kNbPages = 3;

    private APMainActivity activity = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching this fragment to any other activity throws a ClassCastException here.
        activity = (APMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_obligations1, container, false);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView() to be non-null, so it runs once the view exists.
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

        // Les pages sont des fragments enfants : la position choisit l'image et les textes
        ViewPager viewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        // The child fragment manager keeps the pages inside this fragment, and only the page on
        // screen is resumed.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                APTutoDetailFragment page = new APTutoDetailFragment();
                // The position, from 0 to kNbPages − 1, is set before the page is returned, so the
                // page has it when its own view is built.
                page.position = position;
                return page;
            }

            @Override
            public int getCount() {
                // Raising this count requires matching images and texts for the new positions.
                return kNbPages;
            }
        });
    }
}
