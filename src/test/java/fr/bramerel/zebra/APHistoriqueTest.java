/*
 * Tests the order history, order detail, resubmission of a refused photo or signature, email
 * change, and the second-code offer. commander places an order straight through commandeInput
 * instead of the ordering screens, starting the app only on its first call. backOffice then sets
 * the review result. Navigation helpers open screens through the side menu and wait for the
 * loading overlay to hide. surLeServeur reads the order back from the API.
 */
package fr.bramerel.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;


import fr.bramerel.zebra.fragments.APDetailFragment;
import fr.bramerel.zebra.fragments.APHistoriqueFragment;
import fr.bramerel.zebra.fragments.APPaiementSecondCodeFragment;
import fr.bramerel.zebra.fragments.APUpdatePhotoFragment;
import fr.bramerel.zebra.fragments.APUpdateSignatureFragment;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APPayment;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.webservices.APWebServicesCommande;
import fr.bramerel.zebra.webservices.APWebServicesConstantes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.APPaiementCarteTest;

/**
 * Historique, détail d'une commande, nouvelle photo ou signature après un refus, second code.
 */
public class APHistoriqueTest extends APTestBase {

    // Compte connecté, appli démarrée, puis une commande passée avec une photo et une signature
    private int commander(int typeEnvoi) throws Exception {
        // Starts the app only on the first order of a test; later calls reuse the same activity.
        if (activity == null) {
            connecter("paul@exemple.fr", "secret1");
            demarrer();
        }
        // Both images are rewritten before each order, so every order uses a known photo and
        // signature.
        ecrireImage("currentImagePresent.jpg", Color.RED);
        ecrireImage("currentSignature.jpg", Color.WHITE);
        APCommande commande = new APCommande();
        commande.setEmail("paul@exemple.fr");
        APPayment payment = new APPayment();
        payment.setTypeEnvoi(typeEnvoi);
        payment.setAmount("25");
        // Returns the id the server assigns, which tests pass to backOffice and look up in the
        // history.
        return APWebServicesCommande.commandeInput(payment, commande, activity).getData().getInt("id");
    }

    private void ecrireImage(String nom, int couleur) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(couleur);
        try (FileOutputStream out = new FileOutputStream(APWebServicesCommande.IMAGE_PATH + nom)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    // La commande telle que l'API la liste
    private JSONObject surLeServeur(int id) {
        JSONArray commandes = APWebServicesCommande.getCommandes(activity).getDataArray();
        for (int i = 0; i < commandes.length(); i++) {
            // The opt getters avoid JSON exceptions, and the method returns null when the id is
            // absent.
            if (commandes.optJSONObject(i).optInt("id") == id) return commandes.optJSONObject(i);
        }
        return null;
    }

    private void menu(int id) {
        activity.findViewById(id).performClick();
        attendreChargement();
    }

    private void attendreChargement() {
        attendre(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
    }

    // Ouvre l'historique et appuie sur la ligne de la commande
    private APDetailFragment ouvrirDetail(int id) {
        menu(R.id.menuHistoriqueTextView);
        attendreEcran(APHistoriqueFragment.class);
        ListView liste = (ListView) ecran().getView().findViewById(R.id.commandesListView);
        attendre(() -> liste.getAdapter() != null);
        for (int i = 0; i < liste.getAdapter().getCount(); i++) {
            // Every row with the id is clicked; getView builds a row view to pass as the clicked
            // view.
            if (((APCommande) liste.getAdapter().getItem(i)).getDocumentId() == id) {
                liste.performItemClick(liste.getAdapter().getView(i, null, liste), i, i);
            }
        }
        APDetailFragment detail = attendreEcran(APDetailFragment.class);
        attendreChargement();
        return detail;
    }

    // Refus affiché par l'accueil, puis « Voir la commande »
    private void voirLaCommandeRefusee(int message, String refus) {
        menu(R.id.menuAccueilTextView);
        // The home screen shows the refusal in a dialog; confirming it opens the order detail.
        valider(attendreDialogue(activity.getString(message)));
        attendreEcran(APDetailFragment.class);
        attendreChargement();
        assertEquals(refus, texte(R.id.refusTextView));
    }

    @Test
    public void photoRefuseeReprisePuisEnvoyee() throws Exception {
        int id = commander(3);
        // With photoOK=2 the home screen reports a refused photo with the given message.
        backOffice("review", "docId=" + id + "&photoOK=2&message=Photo floue");
        voirLaCommandeRefusee(R.string.Photo_refusee, "Photo floue");

        cliquer(R.id.photoTextView);
        attendreEcran(APUpdatePhotoFragment.class);
        // Send stays hidden until a new photo is taken.
        assertFalse(visible(R.id.envoyerTextView));
        // Sans la permission de l'appareil photo : demandée, puis l'appareil s'ouvre une fois accordée
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        cliquer(R.id.btnPhotoTextView);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by hand with request code 124, and the camera then opens.
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        prendrePhoto(Color.BLUE);
        assertTrue(visible(R.id.envoyerTextView));

        // Serveur injoignable : la barre d'erreur, et la commande reste refusée
        String hote = APWebServicesConstantes.kURLHost;
        APWebServicesConstantes.kURLHost = "http://127.0.0.1:1/";
        cliquer(R.id.envoyerTextView);
        attendreChargement();
        assertEquals(activity.getString(R.string.error_message), texte(R.id.errorTextView));
        APWebServicesConstantes.kURLHost = hote;
        // The failed send leaves the server's photoOK at 2.
        assertEquals(2, surLeServeur(id).getInt("photoOK"));

        cliquer(R.id.envoyerTextView);
        valider(attendreDialogue(activity.getString(R.string.update_photo_envoyee)));
        attendreEcran(APDetailFragment.class);

        JSONObject commande = surLeServeur(id);
        // After resubmission photoOK is 0, and the stored photo is the Base64 of camera.jpg from
        // the files directory.
        assertEquals(0, commande.getInt("photoOK"));
        byte[] photo = Files.readAllBytes(new File(activity.getFilesDir(), "camera.jpg").toPath());
        assertEquals(Base64.getEncoder().encodeToString(photo), commande.getString("photo"));
    }

    @Test
    public void signatureRefuseeRefaitePuisEnvoyee() throws Exception {
        int id = commander(5);
        // Here the photo is accepted and the signature is refused.
        backOffice("review", "docId=" + id + "&photoOK=1&signaOK=2&message=Signature illisible");
        voirLaCommandeRefusee(R.string.Signature_refusee, "Signature illisible");
        assertFalse(visible(R.id.attenteCode2TextView));

        cliquer(R.id.signatureTextView);
        attendreEcran(APUpdateSignatureFragment.class);
        cliquer(R.id.btnSignatureTextView);
        Intent demande = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Left uncleared, so it stays a fully transparent 60×30 image; any valid PNG is accepted.
        Bitmap signature = Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        signature.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity).receiveResult(demande, Activity.RESULT_OK, new Intent().putExtra("bitmap", png.toByteArray()));
        assertTrue(visible(R.id.envoyerTextView));
        cliquer(R.id.envoyerTextView);
        valider(attendreDialogue(activity.getString(R.string.update_signature_envoyee)));
        attendreEcran(APDetailFragment.class);

        assertEquals(0, surLeServeur(id).getInt("signaOK"));
    }

    @Test
    public void historiqueVideOuListeLesCommandes() throws Exception {
        connecter("paul@exemple.fr", "secret1");
        demarrer();
        menu(R.id.menuHistoriqueTextView);
        attendreEcran(APHistoriqueFragment.class);
        // With no orders, the empty-list text is shown.
        assertTrue(visible(R.id.emptyTextView));

        commander(3);
        int id = commander(5);
        APDetailFragment detail = ouvrirDetail(id);
        assertEquals(id, detail.commande.getDocumentId());

        // Le détail quitté avant la fin de son chargement
        menu(R.id.menuHistoriqueTextView);
        ListView liste = (ListView) ecran().getView().findViewById(R.id.commandesListView);
        attendre(() -> liste.getAdapter() != null);
        // The transactions are run so the detail is on top before back pops it. The pending load
        // then finishes with the detail gone, and the history must still be on top.
        liste.performItemClick(liste.getAdapter().getView(0, null, liste), 0, 0);
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.back(false);
        activity.getSupportFragmentManager().executePendingTransactions();
        attendreLesTaches();
        assertTrue(ecran() instanceof APHistoriqueFragment);

        // With the host unreachable, loading the history ends in the error dialog.
        APWebServicesConstantes.kURLHost = "http://127.0.0.1:1/";
        menu(R.id.menuHistoriqueTextView);
        attendreDialogue(activity.getString(R.string.error_message));
    }

    @Test
    public void plaquetteMontreeEtPartagee() throws Exception {
        int id = commander(5);
        // Once photo and signature are both accepted, the detail shows the plate and shares it
        // with an ACTION_SEND intent carrying a stream.
        backOffice("review", "docId=" + id + "&photoOK=1&signaOK=1");
        ouvrirDetail(id);
        assertTrue(visible(R.id.plaquetteImageView));
        cliquer(R.id.mailTextView);
        Intent partage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, partage.getAction());
        assertNotNull(partage.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // Saisit une adresse dans la boîte de modification de l'email et la valide
    private void changerEmail(String email) {
        // The pencil opens the edit dialog; its view is the email field.
        cliquer(R.id.editImageView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(email);
        valider(dialog);
    }

    @Test
    public void emailVideMalFormeOuValide() throws Exception {
        int id = commander(5);
        ouvrirDetail(id);
        // Empty and badly formed addresses show their messages without leaving the detail. A valid
        // one updates both the screen and the server.
        changerEmail("");
        assertEquals(activity.getString(R.string.L_adresse_email_est_obligatoire), texte(R.id.errorTextView));
        changerEmail("pas-une-adresse");
        assertEquals(activity.getString(R.string.L_adresse_email_n_est_pas_valide), texte(R.id.errorTextView));
        changerEmail("nouvelle@exemple.fr");
        valider(attendreDialogue(activity.getString(R.string.L_adresse_email_a_bien_ete_modifie)));
        assertTrue(texte(R.id.emailTextView).endsWith("nouvelle@exemple.fr"));
        assertEquals("nouvelle@exemple.fr", surLeServeur(id).getString("email"));
    }

    // Commande de permis validée, détail ouvert, offre du second code acceptée
    private int accepterSecondCode(String typeUser) throws Exception {
        int id = commander(5);
        // The user type is saved before the detail opens, and that type determines which path
        // follows the confirmation.
        new APAppPreferences(activity).saveTypeUser(typeUser);
        // The second-code offer is visible only once photo and signature are both accepted.
        backOffice("review", "docId=" + id + "&photoOK=1&signaOK=1");
        ouvrirDetail(id);
        assertTrue(visible(R.id.secondCodeTextView));
        cliquer(R.id.secondCodeTextView);
        valider(attendreDialogue(activity.getString(R.string.popup_detail_second_code)));
        return id;
    }

    @Test
    public void secondCodeGratuitPourUnInvite() throws Exception {
        int id = accepterSecondCode("Invite");
        valider(attendreDialogue(activity.getString(R.string.Votre_demande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)));
        attendreEcran(APHistoriqueFragment.class);
        // For "Invite" the request is confirmed straight away, with no payment, and code2Photo
        // becomes 0.
        assertEquals(0, surLeServeur(id).getInt("code2Photo"));
    }

    @Test
    public void secondCodePayeParCartePourUnClient() throws Exception {
        int id = accepterSecondCode("Client");
        attendreEcran(APPaiementSecondCodeFragment.class);
        assertTrue(texte(R.id.prixTextView).contains("10"));
        ((EditText) ecran().getView().findViewById(R.id.carteNumeroEditText)).setText("4242424242424242");
        ((EditText) ecran().getView().findViewById(R.id.carteExpirationEditText)).setText("12/30");
        ((EditText) ecran().getView().findViewById(R.id.carteCryptogrammeEditText)).setText("123");
        cliquer(R.id.payerCarteTextView);
        assertEquals(activity.getString(R.string.error_6), texte(R.id.errorTextView));
        // While the card is refused, code2Photo stays at −1; once paid, it becomes 0.
        assertEquals(-1, surLeServeur(id).getInt("code2Photo"));

        APPaiementCarteTest.payer(true);
        cliquer(R.id.payerCarteTextView);
        valider(attendreDialogue(activity.getString(R.string.Votre_demande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)));
        attendreEcran(APHistoriqueFragment.class);
        assertEquals(0, surLeServeur(id).getInt("code2Photo"));
    }
}
