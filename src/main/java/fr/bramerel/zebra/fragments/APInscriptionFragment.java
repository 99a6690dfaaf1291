/*
 * Creates an account and then signs the user in with the same email and password.
 * inscriptionAction checks the form on the spot, then chains two tasks: Inscription calls
 * userCreate and, only on success, starts Connexion, which calls userLogin and hands its result to
 * connexionFinished. The loading overlay shown before Inscription stays up across both calls and
 * is hidden on an Inscription failure or when Connexion ends. A successful login unlocks the
 * drawer, saves the email in preferences, refreshes the menu and opens the home screen.
 */
package fr.bramerel.zebra.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCompte;

/**
 * Création d'un compte : email, mot de passe et sa confirmation. Le compte créé, l'utilisateur est
 * connecté avec le même email et le même mot de passe, puis arrive sur l'accueil.
 */
public class APInscriptionFragment extends APErreurFragment {

    /**
     * Read by inscriptionAction and closeKeyboardAction; all three are assigned in initViews.
     */
    private EditText emailEditText, passwordEditText, password2EditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inscription, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView() to be non-null, so it runs once the view exists.
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The activity's reference is set again on resume, so it points to this fragment after the
        // user returns to it as well.
        activity.inscriptionFragment = this;
    }

    public void initViews() {
        activity.inscriptionFragment = this;

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The keyboard is closed before leaving, so it does not stay open over the
                // previous screen.
                closeKeyboardAction();
                activity.back(true);
            }
        });

        TextView inscriptionTextView = (TextView) getView().findViewById(R.id.inscriptionTextView);
        inscriptionTextView.setTypeface(APFonts.getLatoRegular(activity));

        emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(APFonts.getLatoRegular(activity));
        passwordEditText = (EditText) getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(APFonts.getLatoRegular(activity));
        password2EditText = (EditText) getView().findViewById(R.id.password2EditText);
        password2EditText.setTypeface(APFonts.getLatoRegular(activity));

        TextView inscriptionButtonTextView = (TextView) getView().findViewById(R.id.inscriptionButtonTextView);
        inscriptionButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        inscriptionButtonTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                inscriptionAction();
            }
        });

        // The error bar is set up last, once the form views exist, because showError writes into
        // it.
        initErreur();
    }

    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(password2EditText.getWindowToken(), 0);
    }

    // Vérifications dans l'ordre de l'écran de connexion, puis les deux mots de passe
    private void inscriptionAction() {
        // The keyboard is closed first, so an error message is not hidden behind it.
        closeKeyboardAction();

        // The empty check comes first, so an empty field gets the "required" message rather than
        // "not valid".
        if (emailEditText.getText().toString().length() == 0) {
            showError(getString(R.string.L_adresse_email_est_obligatoire));
            return;
        }
        // The whole untrimmed text must match Patterns.EMAIL_ADDRESS, so a trailing space makes
        // the address invalid.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            showError(getString(R.string.L_adresse_email_n_est_pas_valide));
            return;
        }
        // Only emptiness is checked; any non-empty password is accepted here.
        if (passwordEditText.getText().toString().length() == 0) {
            showError(getString(R.string.Le_mot_de_passe_est_obligatoire));
            return;
        }
        // The comparison is exact, so any difference in letter case or spacing counts as a
        // mismatch.
        if (!passwordEditText.getText().toString().equals(password2EditText.getText().toString())) {
            showError(getString(R.string.Les_deux_mots_de_passe_sont_differents));
            return;
        }

        // The overlay stays visible until Connexion ends or Inscription fails.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        Inscription inscription = new Inscription();
        // Values are sent exactly as typed, without trimming.
        inscription.mail = emailEditText.getText().toString();
        inscription.password = passwordEditText.getText().toString();
        inscription.startTask();
    }

    // Fin de la connexion, comme APSeConnecterFragment.connexionFinished
    private void connexionFinished(APResultFlux resultFlux, String email) {
        // A null result takes the error branch, like an error flagged by the API.
        if (resultFlux != null && !resultFlux.isError()) {
            activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            APAppPreferences appPreferences = new APAppPreferences(activity);
            // The saved email is the one the login used, exactly as typed.
            appPreferences.saveCompteEmail(email);
            activity.refreshMenu();
            APAccueilFragment accueilFragment = new APAccueilFragment();
            activity.setFragment(accueilFragment, false);
        } else {
            showError(resultFlux);
        }
    }

    /**
     * Crée le compte ; s'il est créé, se connecte avec le même email et le même mot de passe.
     */
    public class Inscription extends APAsyncTask {
        public String mail;
        public String password;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... args) {
            resultFlux = APWebServicesCompte.userCreate(mail, password, activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The overlay is hidden only on failure; on success it stays up for the login call.
            if (resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                showError(resultFlux);
                return;
            }
            // The same credentials that created the account are reused for the login.
            Connexion connexion = new Connexion();
            connexion.mail = mail;
            connexion.password = password;
            connexion.startTask();
        }
    }

    /**
     * Logs in with the new account's credentials; the null and error checks are left to
     * connexionFinished.
     */
    public class Connexion extends APAsyncTask {
        public String mail;
        public String password;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... args) {
            resultFlux = APWebServicesCompte.userLogin(mail, password, activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }
}
