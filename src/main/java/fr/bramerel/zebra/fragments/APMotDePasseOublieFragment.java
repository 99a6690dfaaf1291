/*
 * Asks the API to mail a temporary password to the address typed in. envoyerAction checks the
 * email locally and shows errors straight through errorTextView and showErrorView, then runs
 * MotDePasseOublie with the loading overlay shown. Its result either opens a dialog whose OK
 * button goes back to the previous screen, or goes to showError.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCompte;

/**
 * Mot de passe oublié : l'API envoie un mot de passe temporaire par mail à l'adresse saisie, puis
 * l'utilisateur revient sur l'écran de connexion pour s'en servir.
 */
public class APMotDePasseOublieFragment extends APErreurFragment {

    /**
     * Assigned in initViews, then read by envoyerAction and closeKeyboardAction.
     */
    private EditText emailEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mot_de_passe_oublie, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView() to be non-null, so it runs once the view exists.
        initViews();
    }

    public void initViews() {
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeKeyboardAction();
                activity.back(true);
            }
        });

        TextView messageTextView = (TextView) getView().findViewById(R.id.messageTextView);
        messageTextView.setTypeface(APFonts.getLatoRegular(activity));

        emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(APFonts.getLatoRegular(activity));

        TextView envoyerButtonTextView = (TextView) getView().findViewById(R.id.envoyerButtonTextView);
        envoyerButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        envoyerButtonTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                envoyerAction();
            }
        });

        // The error bar must be set up here, because envoyerAction writes into errorTextView.
        initErreur();
    }

    private void closeKeyboardAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
    }

    // L'email est vérifié comme sur l'écran de connexion
    private void envoyerAction() {
        closeKeyboardAction();

        // The empty check comes first, so an empty field gets the "required" message rather than
        // "not valid".
        if (emailEditText.getText().toString().length() == 0) {
            // The message is written directly into the inherited error view, then shown.
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }
        // The whole untrimmed text must match Patterns.EMAIL_ADDRESS.
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
            return;
        }

        // The overlay is hidden at the start of onPostExecute, before either outcome.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        MotDePasseOublie motDePasseOublie = new MotDePasseOublie();
        // The address is sent as typed, without trimming.
        motDePasseOublie.mail = emailEditText.getText().toString();
        motDePasseOublie.startTask();
    }

    /**
     * Demande le mot de passe temporaire ; en cas de succès, une boîte l'annonce et son bouton
     * ramène à l'écran de connexion.
     */
    public class MotDePasseOublie extends APAsyncTask {
        public String mail;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... args) {
            resultFlux = APWebServicesCompte.forgottenPassword(mail, activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // A null result is handled as a failure, like an error flagged by the API.
            if (resultFlux != null && !resultFlux.isError()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Only the OK button leads back; the message tells the user the temporary password
                // was mailed.
                builder.setMessage(activity.getString(R.string.Un_mot_de_passe_temporaire_vous_a_ete_envoye_par_mail)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.back(true);
                    }
                });
                builder.show();
            } else {
                // An API error or a null result is passed on to the inherited error display.
                showError(resultFlux);
            }
        }
    }
}
