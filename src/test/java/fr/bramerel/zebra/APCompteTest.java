/*
 * Tests the account screens from a start with no account. Only the returning-user helper
 * demarrerSurLaConnexion is shared. Helpers type into the top screen and use attendreErreur to
 * wait for a given message in the error bar. Accounts are created either through the signup screen
 * or directly with APWebServicesCompte; each outcome is confirmed by logging in through the API.
 */
package fr.bramerel.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import fr.bramerel.zebra.fragments.APAccueilFragment;
import fr.bramerel.zebra.fragments.APInscriptionFragment;
import fr.bramerel.zebra.fragments.APMotDePasseOublieFragment;
import fr.bramerel.zebra.fragments.APSeConnecterFragment;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.webservices.APWebServicesCompte;

import org.json.JSONArray;
import org.junit.Test;

/**
 * Écrans du compte : création, erreurs de connexion, mot de passe oublié.
 */
public class APCompteTest extends APTestBase {

    // Démarre sans compte, tutoriel déjà vu : l'accueil reste au sommet une fois connecté
    private void demarrerSurLaConnexion() {
        new APAppPreferences(contexte()).saveTuto(false);
        demarrer();
        attendreEcran(APSeConnecterFragment.class);
    }

    private void saisir(int id, String valeur) {
        ((TextView) ecran().getView().findViewById(id)).setText(valeur);
    }

    // Clique et attend le message dans la barre d'erreur de l'écran au sommet
    private void attendreErreur(int bouton, int message) {
        saisir(R.id.errorTextView, "");
        cliquer(bouton);
        attendre(() -> texte(R.id.errorTextView).equals(activity.getString(message)) && visible(R.id.errorLinearLayout));
    }

    private String menuEmail() {
        return ((TextView) activity.findViewById(R.id.menuEmailTextView)).getText().toString();
    }

    /**
     * Mismatched passwords are refused first. Once they match, signup opens the home screen with
     * the new email in the menu.
     */
    @Test
    public void creeUnCompteDepuisLaConnexionEtArriveSurLAccueil() {
        demarrerSurLaConnexion();
        cliquer(R.id.inscrisCompte2TextView);
        attendreEcran(APInscriptionFragment.class);
        saisir(R.id.emailEditText, "lea@exemple.fr");
        saisir(R.id.passwordEditText, "secret1");
        saisir(R.id.password2EditText, "secret2");
        attendreErreur(R.id.inscriptionButtonTextView, R.string.Les_deux_mots_de_passe_sont_differents);

        saisir(R.id.password2EditText, "secret1");
        cliquer(R.id.inscriptionButtonTextView);
        attendreEcran(APAccueilFragment.class);
        assertEquals("lea@exemple.fr", menuEmail());
        // The API login confirms the account exists on the server with this password.
        assertFalse(APWebServicesCompte.userLogin("lea@exemple.fr", "secret1", contexte()).isError());
    }

    @Test
    public void laConnexionAfficheSesErreursDansLaBarre() {
        demarrerSurLaConnexion();
        // The account is created through the API, not through the signup screen.
        APWebServicesCompte.userCreate("paul@exemple.fr", "secret1", contexte());

        attendreErreur(R.id.connexionButtonTextView, R.string.L_adresse_email_est_obligatoire);
        saisir(R.id.emailEditText, "paul@exemple");
        attendreErreur(R.id.connexionButtonTextView, R.string.L_adresse_email_n_est_pas_valide);
        saisir(R.id.emailEditText, "paul@exemple.fr");
        attendreErreur(R.id.connexionButtonTextView, R.string.Le_mot_de_passe_est_obligatoire);
        saisir(R.id.passwordEditText, "mauvais");
        attendreErreur(R.id.connexionButtonTextView, R.string.error_2);
        assertTrue(ecran() instanceof APSeConnecterFragment);
    }

    @Test
    public void leMotDePasseOublieSeRemplaceParUnNouveau() throws Exception {
        demarrerSurLaConnexion();
        APWebServicesCompte.userCreate("jean@exemple.fr", "ancien1", contexte());

        // Demande depuis l'écran du mot de passe oublié : compte inconnu, puis le bon
        cliquer(R.id.motDePasseOublieTextView);
        attendreEcran(APMotDePasseOublieFragment.class);
        saisir(R.id.emailEditText, "inconnu@exemple.fr");
        // An unknown address gets error_1. The known one triggers the mail and goes back to the
        // login screen.
        attendreErreur(R.id.envoyerButtonTextView, R.string.error_1);
        saisir(R.id.emailEditText, "jean@exemple.fr");
        cliquer(R.id.envoyerButtonTextView);
        valider(attendreDialogue(activity.getString(R.string.Un_mot_de_passe_temporaire_vous_a_ete_envoye_par_mail)));
        attendreEcran(APSeConnecterFragment.class);

        // Le mot de passe temporaire, lu dans les mails envoyés
        JSONArray mails = (JSONArray) backOffice("outbox", null);
        // Takes the most recent mail, assumed to be the reset mail just sent.
        String corps = mails.getJSONObject(mails.length() - 1).getString("body");
        // The temporary password is the last space-separated word: a body ending "… : x7k2" gives
        // "x7k2". With no space, index −1 + 1 = 0 returns the whole body.
        String temporaire = corps.substring(corps.lastIndexOf(' ') + 1);

        saisir(R.id.emailEditText, "jean@exemple.fr");
        saisir(R.id.passwordEditText, temporaire);
        cliquer(R.id.connexionButtonTextView);
        // Logging in with the temporary password prompts for a new one in a dialog whose view is
        // the text field.
        AlertDialog dialogue = attendreDialogue(activity.getString(R.string.Entrez_votre_nouveau_mot_de_passe));
        ((EditText) shadowOf(dialogue).getView()).setText("nouveau1");
        valider(dialogue);

        attendreEcran(APAccueilFragment.class);
        assertEquals("jean@exemple.fr", menuEmail());
        assertFalse(APWebServicesCompte.userLogin("jean@exemple.fr", "nouveau1", contexte()).isError());
    }
}
