/*
 * Form fragment that collects email, name, first name, phone and postal code. It checks them in a
 * fixed order and, once all pass, copies them into the host's currentCommande and pushes
 * APInfoAchatFragment. The email confirmation field is shown and checked only when the stored user
 * type is not "Client"; for a "Client" it is hidden and the email is prefilled from the saved
 * account email. Each failed check sets errorTextView and calls showErrorView, which slides a 58dp
 * bar up from below generalLayout and schedules closeErrorView five seconds later. initViews must
 * run first because it sets the fields the other methods use.
 */
package fr.bramerel.zebra.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;

// -----------------------------------------------------------------------
// APCommandeInfosFragment
public class APCommandeInfosFragment extends Fragment {

    // --------------------------------------------------
    // Variables

    // Main Activity
    private APMainActivity activity;

    // Labels
    private EditText emailEditText;
    /**
     * Visible and validated only for users whose stored type is not "Client"; for a "Client",
     * initViews hides it together with its underline view.
     */
    private EditText confirmEmailEditText;
    private View     confirmEmailLineView;
    private EditText codeEditText;
    private EditText nomEditText;
    private EditText prenomEditText;
    private EditText telEditText;

    // Error
    private LinearLayout errorLinearLayout;
    /**
     * Shared by every check in inscriptionAction: the failing check writes its message here just
     * before showErrorView reveals the bar.
     */
    private TextView     errorTextView;

    /**
     * Any host other than APMainActivity fails this cast; the click handlers, preferences and the
     * order object are all reached through this reference.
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
        View view = aLayoutInflater.inflate(R.layout.fragment_commande_infos, aViewGroup, false);
        return view;

    }

    /**
     * initViews runs here because getView() is only non-null once onCreateView has returned the
     * layout.
     */
    @Override
    public void onActivityCreated(Bundle aBundle) {

        // Super
        super.onActivityCreated(aBundle);

        // Views
        initViews();

    }

    /**
     * Hides the keyboard before the fragment goes away. The activity reference and the EditText
     * fields assigned earlier are still set at this point.
     */
    @Override
    public void onDestroy() {

        // Keyboard
        closeKeyboardAction();

        // Super
        super.onDestroy();

    }

    // ---------------------------------------------
    // Interface

    // Views
    public void initViews() {

        // Preferences
        APAppPreferences preferences = new APAppPreferences(activity);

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

        // Visage
        TextView visageTextView  = (TextView) getView().findViewById(R.id.visageTextView);
        visageTextView.setTypeface(APFonts.getLatoRegular(activity));

        // Menu
        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // Champ Email
        emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Confirmation Email
        confirmEmailEditText = (EditText) getView().findViewById(R.id.confirmEmailEditText);
        confirmEmailEditText.setTypeface(APFonts.getLatoRegular(activity));
        confirmEmailLineView = getView().findViewById(R.id.confirmEmailLineView);
        // A null type counts as non-Client, so the confirmation field stays visible.
        // inscriptionAction repeats the same test, so a hidden confirmation field is never
        // validated.
        if ((preferences.typeUser() != null) && (preferences.typeUser().equals("Client"))) {
            confirmEmailEditText.setVisibility(View.GONE);
            confirmEmailLineView.setVisibility(View.GONE);
            // The prefilled address stays editable and goes through the same empty and format
            // checks as typed input.
            emailEditText.setText(preferences.compteEmail());
        }

        // Champ Code
        codeEditText = (EditText) getView().findViewById(R.id.codeEditText);
        codeEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Champ Nom
        nomEditText = (EditText) getView().findViewById(R.id.nomEditText);
        nomEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Champ Prenom
        prenomEditText = (EditText) getView().findViewById(R.id.prenomEditText);
        prenomEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Champ Telephone
        telEditText = (EditText) getView().findViewById(R.id.telEditText);
        telEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Valider
        LinearLayout validerLayout = (LinearLayout) getView().findViewById(R.id.validerLayout);
        validerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap reruns the whole validation, starting from the email field.
                inscriptionAction();
            }
        });

        // Button
        TextView button1TextView = (TextView) getView().findViewById(R.id.button1TextView);
        button1TextView.setTypeface(APFonts.getLatoRegular(activity));
        button1TextView.setText(getString(R.string.Valider_));

        // Error
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));

        // Layout Error
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        // Initial position du Layout Error
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // post defers this until after layout, when generalLayout has its real height; run
        // earlier, getHeight() would return 0 and the bar would sit at the top.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                // A top margin of height + 1 places the 58dp bar just below generalLayout's bottom
                // edge. For example, a 1200px layout gives a margin of 1201px, so the bar starts
                // out of view until it is translated up.
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });

    }

    // Keyboard
    private void closeKeyboardAction() {

        // Asks the input method manager to hide the soft keyboard for the window behind each
        // listed field; the flag 0 adds no extra hide options.
        InputMethodManager inm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(prenomEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(codeEditText.getWindowToken(), 0);

    }

    // Error
    public void showErrorView() {

        // Verifie si la vue d'erreur n'est pas deja affichee
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            // Because of this early return, a second failure while the bar is shown only replaces
            // its text and starts no new animation or timer.
            return;
        }

        // Affiche le layout
        errorLinearLayout.setVisibility(View.VISIBLE);

        // Animation de l'apparition du Layout
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        // ofFloat with a single value animates from the current translationY to -58dp, lifting the
        // bar by its own height into view over 300 ms.
        animation.setDuration(300);
        animation.start();

        // Action : masquer l'erreur apres 5 secondes
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This Handler is bound to the calling thread's looper, the main thread here since
                // the call comes from a click. Each successful showErrorView schedules its own
                // close.
                closeErrorView();
            }
        }, 5000);

    }

    /**
     * Slides the bar to translationY +58dp and hides it when the slide ends; it does nothing if
     * the bar is already GONE.
     */
    public void closeErrorView() {

        // Verifie que la vue n'est pas deja masquee
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        // Animation de la disparition du Layout
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        // The listener is attached after start(), but onAnimationEnd still reaches it because the
        // 300 ms animation finishes on a later frame.
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility becomes GONE only after the slide, so during those 300 ms
                // showErrorView still treats the bar as visible and returns early.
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

    // Action : inscription
    public void inscriptionAction() {

        // Clavier
        closeKeyboardAction();

        // Controle du champ Email
        if (emailEditText.getText().toString().length() == 0) {
            // The empty test comes before the pattern test, so a blank field gets the "required"
            // message rather than the "invalid" one.
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }

        // Controle du format d'adresse Email
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            // matches() needs the whole text to fit Patterns.EMAIL_ADDRESS, so surrounding spaces
            // make the address invalid.
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
            return;
        }

        // Preferences
        APAppPreferences preferences = new APAppPreferences(activity);

        // Dans le cas ou c'est un compte invité on vérifie l'adresse email
        if ((preferences.typeUser() == null) || (!(preferences.typeUser().equals("Client")))) {

            // Controle du champ Email confirme
            if (confirmEmailEditText.getText().toString().length() == 0) {
                // Reached only when the stored type is null or not "Client", the same case in
                // which initViews left the confirmation field visible.
                errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
                showErrorView();
                return;
            }

            // Controle du format d'adresse Email confirme
            if (!Patterns.EMAIL_ADDRESS.matcher(confirmEmailEditText.getText()).matches()) {
                errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
                showErrorView();
                return;
            }

            // Controle de la confirmation de l'adresse email
            if (!emailEditText.getText().toString().equals(confirmEmailEditText.getText().toString())) {
                errorTextView.setText(getString(R.string.Les_deux_adresses_emails_sont_differentes));
                showErrorView();
                return;
            }

        }

        // Controle du champ Nom
        if (nomEditText.getText().toString().length() == 0) {
            // The remaining fields only need to be non-empty. Checking stops at the first failure,
            // in the order name, first name, phone, postal code.
            errorTextView.setText(getString(R.string.Le_nom_est_obligatoire));
            showErrorView();
            return;
        }

        // Controle du champ Prenom
        if (prenomEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_prenom_est_obligatoire));
            showErrorView();
            return;
        }

        // Controle du champ Telephone
        if (telEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_telephone_est_obligatoire));
            showErrorView();
            return;
        }

        // Controle du champ Code
        if (codeEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_code_postal_est_obligatoire));
            showErrorView();
            return;
        }

        // Controles valides

        // Mise a jour de la commande courante
        activity.currentCommande.setEmail(emailEditText.getText().toString());
        // currentCommande is written only after every check has passed, so a failed attempt leaves
        // it unchanged.
        activity.currentCommande.setNom(nomEditText.getText().toString());
        activity.currentCommande.setPrenom(prenomEditText.getText().toString());
        activity.currentCommande.setTelephone(telEditText.getText().toString());
        activity.currentCommande.setCodePostal(codeEditText.getText().toString());

        // Fragment suivant
        APInfoAchatFragment infoAchatFragment = new APInfoAchatFragment();
        // A new APInfoAchatFragment is created on each successful submit and handed to the
        // activity's pushFragment.
        activity.pushFragment(infoAchatFragment, true);

    }

}
