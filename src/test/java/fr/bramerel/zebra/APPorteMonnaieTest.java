/*
 * Covers the company wallet: collaborators, card top-up, amount checks, preorders, and invoices.
 * Most tests seed server state through APWebServicesCommande calls or backOffice before opening a
 * screen, then compare what the UI lists with what the server returns. The private helpers wrap
 * repeated steps. ouvrir starts the app and opens a menu entry. precommandes credits the wallet
 * and buys preorders. commandePayee sends an order and pays for it. attendreListe waits until a
 * list shows a given number of rows. quitterAvantLaListe opens an entry and returns home before
 * the entry's list has answered.
 */
package fr.bramerel.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fr.bramerel.zebra.activities.APPrecommandesFragment;
import fr.bramerel.zebra.activities.APSignatureActivity;
import fr.bramerel.zebra.fragments.APAccueilFragment;
import fr.bramerel.zebra.fragments.APAchatPorteMonnaieFragment;
import fr.bramerel.zebra.fragments.APInfoAchatFragment;
import fr.bramerel.zebra.fragments.APMesCollaborateursFragment;
import fr.bramerel.zebra.fragments.APMesFacturesFragment;
import fr.bramerel.zebra.fragments.APPaiementPorteMonnaieFragment;
import fr.bramerel.zebra.fragments.APSignatureFragment;
import fr.bramerel.zebra.fragments.APValiderPhotoFragment;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APPayment;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.APPaiementCarteTest;

/**
 * Porte-monnaie de l'entreprise : collaborateurs, rechargement par carte, précommandes et factures.
 */
public class APPorteMonnaieTest extends APTestBase {

    /**
     * Every test signs in with this address. The back-office top-up in precommandes credits this
     * same account.
     */
    private static final String EMAIL = "chef@exemple.fr";

    @Test
    public void lesCollaborateursSAffichentSAjoutentEtSeRetirent() throws Exception {
        connecter(EMAIL, "secret1");
        // Paul is added on the server before the screen opens, so the first list checked comes
        // from the server's answer.
        APWebServicesCommande.addUserPorteMonnaie(contexte(), "paul@exemple.fr");
        ouvrir(R.id.menuCollaborateursTextView, APMesCollaborateursFragment.class);
        attendre(() -> collaborateurs().equals(Arrays.asList("paul@exemple.fr")));

        // Adresse vide, puis mal formée : refusées dans la barre d'erreur
        ajouter("");
        // An empty address is rejected locally with the required-email message, shown in the error
        // bar, not in a dialog.
        assertEquals(activity.getString(R.string.L_adresse_email_est_obligatoire), texte(R.id.errorTextView));
        assertTrue(visible(R.id.errorLinearLayout));
        ajouter("jean@exemple");
        assertEquals(activity.getString(R.string.L_adresse_email_n_est_pas_valide), texte(R.id.errorTextView));

        // An accepted address is appended after the existing one, in the same order on screen and
        // on the server.
        ajouter("jean@exemple.fr");
        attendre(() -> collaborateurs().equals(Arrays.asList("paul@exemple.fr", "jean@exemple.fr")));
        assertEquals(Arrays.asList("paul@exemple.fr", "jean@exemple.fr"), collaborateursServeur());

        // Retrait après confirmation
        ((LinearLayout) ecran().getView().findViewById(R.id.usersLinearLayout)).getChildAt(1).findViewById(R.id.deleteImageView).performClick();
        // Child 1 of usersLinearLayout is Paul's row, because child 0 is the separator. The
        // confirmation dialog names the address being removed.
        valider(attendreDialogue("paul@exemple.fr"));
        attendre(() -> collaborateurs().equals(Arrays.asList("jean@exemple.fr")));
        assertEquals(Arrays.asList("jean@exemple.fr"), collaborateursServeur());
    }

    @Test
    public void unRechargementParCarteEstRefuseSansPaiementPuisCreditLePorteMonnaie() throws Exception {
        connecter(EMAIL, "secret1");
        ouvrir(R.id.menuPorteMonnaieTextView, APAchatPorteMonnaieFragment.class);
        // This button leads to a 125 € payment, as the next assertion checks.
        cliquer(R.id.photo2ButtonTextView);
        attendreEcran(APPaiementPorteMonnaieFragment.class);
        assertTrue(texte(R.id.montantTextView).contains("125 €"));

        ((EditText) ecran().getView().findViewById(R.id.carteNumeroEditText)).setText("4242424242424242");
        ((EditText) ecran().getView().findViewById(R.id.carteExpirationEditText)).setText("12/30");
        ((EditText) ecran().getView().findViewById(R.id.carteCryptogrammeEditText)).setText("123");
        // With no card payment prepared through APPaiementCarteTest.payer, the attempt fails with
        // error_6 in the error bar.
        cliquer(R.id.payerCarteTextView);
        assertEquals(activity.getString(R.string.error_6), texte(R.id.errorTextView));
        assertTrue(visible(R.id.errorLinearLayout));

        // After payer(true) the same card details go through. The confirmation mentions 125 €, and
        // the screen returns to the wallet purchase page.
        APPaiementCarteTest.payer(true);
        cliquer(R.id.payerCarteTextView);
        valider(attendreDialogue("125 €"));
        attendreEcran(APAchatPorteMonnaieFragment.class);
        // The delta of 0 requires the server credit to be exactly 125.0 after this single top-up.
        assertEquals(125.0, APWebServicesCommande.getWallet(contexte()).getData().getJSONObject("wallet").getDouble("credit"), 0);
    }

    @Test
    public void unMontantSaisiTropGrandRedemandeUnMontant() {
        connecter(EMAIL, "secret1");
        ouvrir(R.id.menuPorteMonnaieTextView, APAchatPorteMonnaieFragment.class);
        ((EditText) ecran().getView().findViewById(R.id.montantEditText)).setText("99999999999");
        // An amount of 99999999999 is refused with a dialog asking for an amount, and the payment
        // screen does not open. A plain 30 then goes through to payment.
        cliquer(R.id.validerMontantButtonTextView);
        valider(attendreDialogue(activity.getString(R.string.Merci_de_saisir_un_montant)));

        ((EditText) ecran().getView().findViewById(R.id.montantEditText)).setText("30");
        cliquer(R.id.validerMontantButtonTextView);
        attendreEcran(APPaiementPorteMonnaieFragment.class);
        assertTrue(texte(R.id.montantTextView).contains("30 €"));
    }

    @Test
    public void lesPrecommandesSAffichentEtSeSupprimentApresConfirmation() throws Exception {
        connecter(EMAIL, "secret1");
        // Two preorders at 25 each are bought from a top-up of 100, so the list must show two
        // rows, both with status payée.
        precommandes(2);
        ouvrir(R.id.menuPrecommandesTextView, APPrecommandesFragment.class);
        ListView liste = attendreListe(R.id.commandesListView, 2);
        assertEquals(EMAIL, texteLigne(liste, 0, R.id.emailTextView));
        assertEquals("payée", texteLigne(liste, 0, R.id.statutTextView));

        liste.getChildAt(0).findViewById(R.id.deleteImageView).performClick();
        // Deletion waits for confirmation in the precommande_supprimer dialog. The server's
        // getIntent array must then drop from two entries to one.
        valider(attendreDialogue(activity.getString(R.string.precommande_supprimer)));
        attendreListe(R.id.commandesListView, 1);
        assertEquals(1, APWebServicesCommande.getIntent(contexte()).getDataArray().length());

        // Leaving for home before the list answers must leave home on screen.
        quitterAvantLaListe(R.id.menuPrecommandesTextView);
    }

    @Test
    public void lesFacturesDesCommandesPayeesSontEcritesEtPartagees() throws Exception {
        connecter(EMAIL, "secret1");
        demarrer();
        // Two paid orders give two invoices. The screen is first opened and left before its list
        // answers, then opened again for the checks.
        commandePayee();
        commandePayee();
        quitterAvantLaListe(R.id.menuFacturesTextView);

        activity.findViewById(R.id.menuFacturesTextView).performClick();
        attendreEcran(APMesFacturesFragment.class);
        ListView liste = attendreListe(R.id.facturesListView, 2);
        assertEquals("Demande en ligne du permis", texteLigne(liste, 1, R.id.motifTextView));
        // String.format uses the default locale, as the app's own formatting may, so the expected
        // text matches whatever decimal separator is in force.
        assertEquals(String.format("%.2f €", 25.0), texteLigne(liste, 1, R.id.montantTextView));

        // Clicking an invoice writes facture.pdf in the app's files directory and starts an
        // ACTION_SEND share with type application/pdf.
        liste.performItemClick(liste.getChildAt(1), 1, 1);
        Intent partage = attendrePartage();
        assertEquals(Intent.ACTION_SEND, partage.getAction());
        assertEquals("application/pdf", partage.getType());
        byte[] pdf = Files.readAllBytes(new File(activity.getFilesDir(), "facture.pdf").toPath());
        // ISO-8859-1 maps each byte to exactly one char, so the check of the %PDF header looks at
        // the raw leading bytes.
        assertTrue(new String(pdf, "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void unePrecommandeChoisieSEnvoieSansPaiementApresLaPhotoEtLaSignature() throws Exception {
        connecter(EMAIL, "secret1");
        precommandes(1);
        // The back office fills preorder 1 with the holder's details. Its postal code 69003 must
        // later reach the order the server receives.
        backOffice("intent", "id=1&firstname=Lea&lastname=Martin&cp=69003&phone=0612345678");
        ouvrir(R.id.menuPrecommandesTextView, APPrecommandesFragment.class);
        ListView liste = attendreListe(R.id.commandesListView, 1);
        liste.performItemClick(liste.getChildAt(0), 0, 0);
        // Idling the main looper runs the work posted by the row click before the photo is taken.
        shadowOf(Looper.getMainLooper()).idle();

        prendrePhoto();
        attendreEcran(APValiderPhotoFragment.class);
        cliquer(R.id.validerTextView);
        attendreEcran(APSignatureFragment.class);
        Intent demande = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(APSignatureActivity.class.getName(), demande.getComponent().getClassName());
        // The signature activity is skipped here. Its result is built directly as a 60×30 PNG
        // passed under the bitmap extra.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity).receiveResult(demande, Activity.RESULT_OK, new Intent().putExtra("bitmap", png.toByteArray()));

        // Déjà payée au porte-monnaie : envoyée d'un bouton, sans carte
        attendreEcran(APInfoAchatFragment.class);
        cliquer(R.id.envoyerTextView);
        valider(attendreDialogue(activity.getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)));
        // Sending must mark the preorder utilisée and create exactly one order with paiementOK
        // true, without any card payment.
        assertEquals("utilisée", APWebServicesCommande.getIntent(contexte()).getDataArray().getJSONObject(0).getString("status"));
        JSONArray commandes = APWebServicesCommande.getCommandes(contexte()).getDataArray();
        assertEquals(1, commandes.length());
        assertTrue(commandes.getJSONObject(0).getBoolean("paiementOK"));
        assertEquals("69003", recu(commandes.getJSONObject(0).getInt("id"), "codepostal"));
    }

    // L'écran de l'entrée du menu quitté pour l'accueil avant la réponse de sa liste
    private void quitterAvantLaListe(int entree) {
        activity.findViewById(entree).performClick();
        // Running pending transactions makes each screen switch happen at once. Home is then on
        // screen while the entry's request is still pending, and attendreLesTaches lets that
        // request finish afterwards.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.menuAccueilTextView).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        attendreLesTaches();
        assertTrue(ecran() instanceof APAccueilFragment);
    }

    // Démarre l'appli et ouvre une entrée du menu latéral
    private void ouvrir(int entree, Class<? extends androidx.fragment.app.Fragment> ecran) {
        demarrer();
        activity.findViewById(entree).performClick();
        attendreEcran(ecran);
    }

    // Précommandes achetées au porte-monnaie de l'entreprise, crédité par le back-office
    private void precommandes(int nombre) {
        // A credit of 100 covers at most four preorders at 25, enough for the counts of 1 and 2
        // used here.
        backOffice("topup", "email=" + EMAIL + "&amount=100");
        APPayment payment = new APPayment();
        payment.setAmount("25");
        for (int i = 0; i < nombre; i++) {
            // Each call spends 25 from the wallet. The second argument is passed as null.
            APWebServicesCommande.commandeInputWallet(payment, null, contexte());
        }
    }

    // Commande envoyée avec sa photo puis payée (l'API en fait une facture)
    private void commandePayee() throws Exception {
        // Three bytes are written as the current photo, the file that commandeInput expects to
        // send with the order.
        Files.write(new File(APWebServicesCommande.IMAGE_PATH + "currentImagePresent.jpg").toPath(), new byte[]{1, 2, 3});
        APCommande commande = new APCommande();
        commande.setNom("Martin");
        APPayment payment = new APPayment();
        payment.setTypeEnvoi(5);
        payment.setAmount("25");
        JSONObject reponse = APWebServicesCommande.commandeInput(payment, commande, activity).getData();
        // The id returned by the server becomes the document id, so updatepaymentstatus marks that
        // same order as paid.
        commande.setDocumentId(reponse.getInt("id"));
        APWebServicesCommande.updatepaymentstatus(commande, activity);
    }

    private void ajouter(String email) {
        cliquer(R.id.addUserButtonTextView);
        // The add dialog is found by its gestion_porte_monnaie_text8 text, and its view is the
        // EditText where the address is typed.
        AlertDialog dialog = attendreDialogue(activity.getString(R.string.gestion_porte_monnaie_text8));
        ((EditText) shadowOf(dialog).getView()).setText(email);
        valider(dialog);
    }

    // Adresses affichées (la première ligne est le séparateur)
    private List<String> collaborateurs() {
        LinearLayout users = (LinearLayout) ecran().getView().findViewById(R.id.usersLinearLayout);
        List<String> emails = new ArrayList<>();
        // Counting starts at 1 to skip the separator row. An empty list of users gives an empty
        // result.
        for (int i = 1; i < users.getChildCount(); i++) {
            emails.add(((TextView) users.getChildAt(i).findViewById(R.id.mailUserTextView)).getText().toString());
        }
        return emails;
    }

    private List<String> collaborateursServeur() throws Exception {
        // Addresses are read from the wallet's users array, in the order the server returns them.
        JSONArray users = APWebServicesCommande.getWallet(contexte()).getData().getJSONArray("users");
        List<String> emails = new ArrayList<>();
        for (int i = 0; i < users.length(); i++) {
            emails.add(users.getJSONObject(i).getString("email"));
        }
        return emails;
    }

    // Attend que la liste de l'écran montre ce nombre de lignes
    private ListView attendreListe(int id, int lignes) {
        attendre(() -> {
            ListView liste = (ListView) ecran().getView().findViewById(id);
            // Both the adapter count and the child count must match, so the rows are laid out as
            // views and not merely loaded.
            return liste.getAdapter() != null && liste.getAdapter().getCount() == lignes && liste.getChildCount() == lignes;
        });
        // The list is looked up again after the wait, so the returned view belongs to the fragment
        // that is on screen.
        return (ListView) ecran().getView().findViewById(id);
    }

    private String texteLigne(ListView liste, int ligne, int id) {
        return ((TextView) liste.getChildAt(ligne).findViewById(id)).getText().toString();
    }

    private Intent attendrePartage() {
        // The one-slot array lets the lambda store the Intent it finds. getNextStartedActivity is
        // polled until it returns a started Intent.
        Intent[] partage = new Intent[1];
        attendre(() -> (partage[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return partage[0];
    }
}
