/*
 * Form fragment that collects email, name, first name, phone, street address, postal code and
 * city. It validates them in that order and, when all pass, copies them into the host's
 * currentCommande and pushes APInfoAchatFragment. The email field is always prefilled from the
 * saved account email, and there is no confirmation field. The second line of the validate button
 * depends on activity.typePhoto. Failures share one error bar that slides up from below
 * generalLayout and closes itself five seconds later. initViews must run first because it assigns
 * every field the other methods read.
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
// APCommandeInfosPosteFragment
public class APCommandeInfosPosteFragment extends Fragment {

    // --------------------------------------------------
    // Variables

    // Main Activity
    private APMainActivity activity;

    // Labels
    private EditText emailEditText;
    /**
     * Assigned in initViews, then read by closeKeyboardAction and by inscriptionAction for
     * validation and for copying into the order.
     */
    private EditText nomEditText;
    private EditText prenomEditText;
    private EditText telEditText;
    private EditText adresseEditText;
    private EditText codePostalEditText;
    private EditText villeEditText;

    // Error
    private LinearLayout errorLinearLayout;
    /**
     * Each failing check in inscriptionAction sets this text just before calling showErrorView.
     */
    private TextView     errorTextView;

    /**
     * A host that is not APMainActivity throws ClassCastException here; later code reads
     * typePhoto, the drawer and currentCommande through this reference.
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
        View view = aLayoutInflater.inflate(R.layout.fragment_commande_infos_poste, aViewGroup, false);
        return view;

    }

    /**
     * getView() is usable from here on, which initViews relies on for every lookup.
     */
    @Override
    public void onActivityCreated(Bundle aBundle) {

        // Super
        super.onActivityCreated(aBundle);

        // Views
        initViews();

    }

    /**
     * Closes the keyboard while the activity and field references set earlier are still available.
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
        // Whatever compteEmail returns is shown, whatever the user type. The value stays editable
        // and is validated like typed input.
        String adresse_email = preferences.compteEmail();
        emailEditText.setText(adresse_email);

        // Champ Nom
        nomEditText = (EditText) getView().findViewById(R.id.nomEditText);
        nomEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Champ Prenom
        prenomEditText = (EditText) getView().findViewById(R.id.prenomEditText);
        prenomEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Champ Telephone
        telEditText = (EditText) getView().findViewById(R.id.telEditText);
        telEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Champ Adresse
        adresseEditText = (EditText) getView().findViewById(R.id.adresseEditText);
        adresseEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Champ Code Postal
        codePostalEditText = (EditText) getView().findViewById(R.id.codePostalEditText);
        codePostalEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Champ Ville
        villeEditText = (EditText) getView().findViewById(R.id.villeEditText);
        villeEditText.setTypeface(APFonts.getLatoRegular(activity));

        // Valider
        LinearLayout validerLayout = (LinearLayout) getView().findViewById(R.id.validerLayout);
        validerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inscriptionAction();
            }
        });

        // Button
        TextView button1TextView = (TextView) getView().findViewById(R.id.button1TextView);
        button1TextView.setTypeface(APFonts.getLatoRegular(activity));
        TextView button2TextView = (TextView) getView().findViewById(R.id.button2TextView);
        button2TextView.setTypeface(APFonts.getLatoRegular(activity));
        // button1 reads Valider_ in each branch; only button2 changes: pour_recevoir_vos_photos
        // for kTypePhotoGratuite, et_passer_au_paiement for kTypePhotoPoste and
        // kTypePhotoControlePoste. Any other typePhoto leaves both texts as the layout defines
        // them.
        if (activity.typePhoto == APMainActivity.kTypePhotoGratuite) {
            button1TextView.setText(getString(R.string.Valider_));
            button2TextView.setText(getString(R.string.pour_recevoir_vos_photos));
        }
        else if (activity.typePhoto == APMainActivity.kTypePhotoPoste) {
            button1TextView.setText(getString(R.string.Valider_));
            button2TextView.setText(getString(R.string.et_passer_au_paiement));
        }
        else if (activity.typePhoto == APMainActivity.kTypePhotoControlePoste) {
            button1TextView.setText(getString(R.string.Valider_));
            button2TextView.setText(getString(R.string.et_passer_au_paiement));
        }

        // Error
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));

        // Layout Error
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);

        // Initial position du Layout Error
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Deferred with post so getHeight() returns the measured height rather than 0 before
        // layout.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                // The margin of height + 1 puts the 58dp bar just past the layout's bottom edge.
                // For example, a 900px layout gives 901px, keeping the bar out of view until
                // showErrorView translates it.
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });

    }

    // Keyboard
    private void closeKeyboardAction() {

        // Hides the keyboard for the window of each of the seven fields; flag 0 requests no extra
        // options.
        InputMethodManager inm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(nomEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(prenomEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(telEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(adresseEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(codePostalEditText.getWindowToken(), 0);
        inm.hideSoftInputFromWindow(villeEditText.getWindowToken(), 0);

    }

    // Error
    public void showErrorView() {

        // Verifie si la vue d'erreur n'est pas deja affichee
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            // With the bar already up, a new failure only swaps the message; no second slide or
            // timer is started.
            return;
        }

        // Affiche le layout
        errorLinearLayout.setVisibility(View.VISIBLE);

        // Animation de l'apparition du Layout
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        // Starting from the current translationY, the bar rises to -58dp, its own height, over 300
        // ms.
        animation.setDuration(300);
        animation.start();

        // Action : masquer l'erreur apres 5 secondes
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Posted on the calling thread's looper, here the main thread since validation
                // runs from a click. Every successful showErrorView schedules one close.
                closeErrorView();
            }
        }, 5000);

    }

    /**
     * Animates the bar to translationY +58dp, then marks it GONE; it returns at once if the bar is
     * already GONE.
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
        // onAnimationEnd still reaches this listener even though it is added after start(), since
        // the animation ends on a later frame.
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }
            @Override
            public void onAnimationEnd(Animator animation) {
                // Until this runs, the bar stays VISIBLE, so showErrorView calls made during the
                // 300 ms slide return early.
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
            // Blank input is caught first so it gets the "required" message instead of the format
            // one.
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }

        // Controle du format d'adresse Email
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            // The whole text must match Patterns.EMAIL_ADDRESS; an address with surrounding spaces
            // is rejected.
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
            return;
        }

        // Controle du champ Nom
        if (nomEditText.getText().toString().length() == 0) {
            // From here each field only has to be non-empty. The first empty one, in the order
            // name, first name, phone, address, postal code, city, sets the message and stops
            // validation.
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

        // Controle du champ Adresse
        if (adresseEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_est_obligatoire));
            showErrorView();
            return;
        }

        // Controle du champ Code Postal
        if (codePostalEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_code_postal_est_obligatoire));
            showErrorView();
            return;
        }

        // Controle du champ Ville
        if (villeEditText.getText().toString().length() == 0) {
            // Last check; past it every field is non-empty and the email has a valid format.
            errorTextView.setText(getString(R.string.La_ville_est_obligatoire));
            showErrorView();
            return;
        }

        // Controles valides

        // Mise a jour de la commande courante
        activity.currentCommande.setEmail(emailEditText.getText().toString());
        // The order is updated only after all checks pass, so a rejected form leaves
        // currentCommande as it was.
        activity.currentCommande.setNom(nomEditText.getText().toString());
        activity.currentCommande.setPrenom(prenomEditText.getText().toString());
        activity.currentCommande.setTelephone(telEditText.getText().toString());
        activity.currentCommande.setAdresse(adresseEditText.getText().toString());
        activity.currentCommande.setCodePostal(codePostalEditText.getText().toString());
        activity.currentCommande.setVille(villeEditText.getText().toString());

        // Fragment suivant
        APInfoAchatFragment infoAchatFragment = new APInfoAchatFragment();
        // A new APInfoAchatFragment is created on each successful submit and passed to the
        // activity's pushFragment.
        activity.pushFragment(infoAchatFragment, true);

    }

}
