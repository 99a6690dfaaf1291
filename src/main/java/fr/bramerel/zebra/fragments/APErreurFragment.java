/*
 * Gives screens a 58dp error bar placed just below the bottom of generalLayout. It slides up into
 * view when an error is shown and slides back down after 5 seconds. Subclasses call initErreur
 * once their view exists, then showError with either a message or a failed call result. The host
 * must be APMainActivity.
 */
package fr.bramerel.zebra.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;

/**
 * Base des écrans qui ont la barre d'erreur (generalLayout, errorLinearLayout, errorTextView) de
 * APSeConnecterFragment : elle monte sous l'écran puis se referme au bout de 5 secondes.
 */
public class APErreurFragment extends Fragment {

    protected APMainActivity activity;

    protected LinearLayout errorLinearLayout;
    protected TextView errorTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is any other activity.
        activity = (APMainActivity) context;
    }

    // Barre d'erreur placée juste sous l'écran, une fois sa hauteur connue
    protected void initErreur() {
        // Needs getView(), so it must run after the view is created and before any showError,
        // which uses these fields.
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // post waits until layout is done, so getHeight returns the measured height instead of 0.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                // A top margin of the layout height plus 1px puts the bar's top just past the
                // bottom edge; a 1200px layout, for example, places it at 1201px.
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    protected void showError(String message) {
        errorTextView.setText(message);
        showErrorView();
    }

    // Erreur d'un appel : le message de son code, sinon le message générique
    protected void showError(APResultFlux resultFlux) {
        // Example: code 3 looks up the string resource named error_3. A null result, or a code of
        // 0 or less, uses error_message.
        if (resultFlux != null && resultFlux.getCode() > 0) {
            showError(APUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
        } else {
            showError(activity.getString(R.string.error_message));
        }
    }

    public void showErrorView() {
        // While the bar is showing, a new error only changes its text and starts no second timer,
        // so the first timer still closes it.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) return;
        errorLinearLayout.setVisibility(View.VISIBLE);
        // With a single value, the animator runs from the current translationY to -58dp, so the
        // bar rises by its own height into view.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {
        if (errorLinearLayout.getVisibility() == View.GONE) return;
        // The target is an absolute +58dp, so from the shown offset of -58dp the bar travels 116dp
        // down before it is hidden, and the next show starts from +58dp.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set only after the slide ends, so until then the guards in both methods
                // still see VISIBLE.
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }
}
