/*
 * Drives the main activity through ordering flows and checks each result against the API through
 * APWebServicesCommande. choisir selects a type, photoEtSignature takes the photo and returns a
 * signature, and contact fills the contact form; jusquALAchat chains these three up to the
 * purchase screen. State is shared through the activity field, its currentCommande and typePhoto,
 * and the static APWebServicesConstantes.kURLHost. That host is pointed at an unreachable port and
 * then set back so later steps reach the server again.
 */
package fr.bramerel.zebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;


import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.activities.APSignatureActivity;
import fr.bramerel.zebra.fragments.APAccueilFragment;
import fr.bramerel.zebra.fragments.APCommandeInfosFragment;
import fr.bramerel.zebra.fragments.APCommandeInfosPosteFragment;
import fr.bramerel.zebra.fragments.APControleFragment;
import fr.bramerel.zebra.fragments.APDemandeEnLigneFragment;
import fr.bramerel.zebra.fragments.APFaireControleFragment;
import fr.bramerel.zebra.fragments.APHistoriqueFragment;
import fr.bramerel.zebra.fragments.APInfoAchatFragment;
import fr.bramerel.zebra.fragments.APSignatureFragment;
import fr.bramerel.zebra.fragments.APValiderPhotoFragment;
import fr.bramerel.zebra.webservices.APWebServicesCommande;
import fr.bramerel.zebra.webservices.APWebServicesConstantes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.APPaiementCarteTest;

/**
 * Commandes : de l'appareil photo de l'accueil à la signature, au formulaire de contact, à l'écran
 * d'achat et à l'API.
 */
public class APCommandeTest extends APTestBase {

    private static final String EMAIL = "paul@exemple.fr";

    /**
     * Places one order of each type, settling the paid ones from the wallet, and checks type,
     * payment, contact, photo, signature and remaining credit on the server.
     */
    @Test
    public void uneCommandeDeChaqueTypeArriveAuServeurPayeeAuPorteMonnaie() throws Exception {
        connecter(EMAIL, "secret1");
        // Credits the wallet with 100 before the app starts, so the purchase screen offers wallet
        // payment.
        backOffice("topup", "email=" + EMAIL + "&amount=100");
        demarrer();
        // Expected wallet balance, lowered once for each paid order.
        double credit = 100;
        // La gratuite d'abord : elle n'a pas de signature (son envoi joindrait celle d'avant)
        for (int type : new int[]{1, 5, 3, 4, 2}) {
            choisir(type);
            photoEtSignature();
            // A free order skips the contact form and the purchase screen; two dialogs close it.
            if (type == APMainActivity.kTypePhotoGratuite) {
                valider(attendreDialogue(activity.getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)));
                valider(attendreDialogue(activity.getString(R.string.Partagez_le_service_autour_de_vous)));
            } else {
                contact("Martin");
                attendreEcran(APInfoAchatFragment.class);
                attendre(() -> visible(R.id.porteMonnaieTextView));
                cliquer(R.id.porteMonnaieTextView);
                valider(attendreDialogue(activity.getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)));
                // achatPorteMonnaie envoie le tarif du permis (tarifIdPermis) quel que soit le type
                credit -= activity.prixPermis;
            }
            attendre(() -> ecran() instanceof APHistoriqueFragment);

            int id = activity.currentCommande.getDocumentId();
            JSONObject commande = commande(id);
            assertEquals(type, commande.getInt("typeEnvois"));
            assertTrue(commande.getBoolean("paiementOK"));
            // Free orders send no contact details, so the last name, first name and phone joined
            // with "/" give "//".
            String contact = type == APMainActivity.kTypePhotoGratuite ? "//" : "Martin/Paul/0601020304";
            assertEquals(EMAIL + "/" + contact, commande.getString("email") + "/" + commande.getString("nom") + "/"
                    + commande.getString("prenom") + "/" + commande.getString("telephone"));
            // The server returns the photo as Base64, which must decode to the exact bytes of the
            // local file.
            assertArrayEquals(lire("currentImagePresent.jpg"), Base64.getDecoder().decode(commande.getString("photo")));
            if (type == APMainActivity.kTypePhotoGratuite) {
                assertNull(recu(id, "signature"));
            } else {
                assertArrayEquals(lire("currentSignature.jpg"), (byte[]) recu(id, "signature"));
                // Both contact forms enter 35000, in codePostalEditText or codeEditText, and the
                // server records it as codepostal.
                assertEquals("35000", recu(id, "codepostal"));
            }
            assertEquals(credit, APWebServicesCommande.getUserWallets(activity).getData()
                    .getJSONArray("wallets").getJSONObject(0).getDouble("credit"), 0.001);
        }
    }

    /**
     * With only 10 in the wallet, paying for a permit fails with error_7, and the server has no
     * order at all.
     */
    @Test
    public void unCreditTropBasAfficheErreur7EtNEnvoieRien() {
        connecter(EMAIL, "secret1");
        backOffice("topup", "email=" + EMAIL + "&amount=10");
        demarrer();
        jusquALAchat(APMainActivity.kTypePermis);
        attendre(() -> visible(R.id.porteMonnaieTextView));
        cliquer(R.id.porteMonnaieTextView);
        attendre(() -> texte(R.id.errorTextView).equals(activity.getString(R.string.error_7)));
        assertEquals(0, APWebServicesCommande.getCommandes(activity).getDataArray().length());
    }

    @Test
    public void codePromoPuisPaiementParCarteRefusePuisAccepte() throws Exception {
        connecter(EMAIL, "secret1");
        demarrer();
        jusquALAchat(APMainActivity.kTypePermis);
        // Waiting for the loading overlay to hide ensures the prices and payment options are
        // loaded.
        attendre(() -> activity.mainLoadingLayout.getVisibility() == View.GONE);
        // Sans porte-monnaie, seule la carte est proposée
        assertFalse(visible(R.id.porteMonnaieTextView));
        // String.format uses the default locale, so the expected text has the same decimal
        // separator as the screen.
        assertTrue(texte(R.id.prixTextView).contains(String.format("%.2f", 25.0)));

        saisir(R.id.codePromoEditText, "INCONNU");
        cliquer(R.id.codePromoTextView);
        // An unknown promo code leaves the price unchanged and shows error_4; BIENVENUE then
        // brings 25.00 down to 20.00.
        attendre(() -> texte(R.id.errorTextView).equals(activity.getString(R.string.error_4)));
        saisir(R.id.codePromoEditText, "BIENVENUE");
        cliquer(R.id.codePromoTextView);
        attendre(() -> texte(R.id.prixTextView).contains(String.format("%.2f", 20.0)));

        saisir(R.id.carteNumeroEditText, "4242424242424242");
        saisir(R.id.carteExpirationEditText, "12/30");
        saisir(R.id.carteCryptogrammeEditText, "123");
        cliquer(R.id.payerCarteTextView);
        // The refusal is checked right after the click, with no wait, so the first card attempt
        // must fail synchronously.
        assertEquals(activity.getString(R.string.error_6), texte(R.id.errorTextView));
        // After payer(true), the next card payment is accepted.
        APPaiementCarteTest.payer(true);
        cliquer(R.id.payerCarteTextView);
        valider(attendreDialogue(activity.getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)));

        // Commande payée, facturée au prix baissé du code promo
        assertTrue(commande(activity.currentCommande.getDocumentId()).getBoolean("paiementOK"));
        assertEquals(20.0, APWebServicesCommande.getFactures(activity).getDataArray().getJSONObject(0).getDouble("MONTANT"), 0.001);
    }

    /**
     * Run twice: staying on the screen, the upload failure shows in the error bar; leaving the
     * screen, it shows nothing. Neither case opens a dialog.
     */
    @Test
    public void uneCommandeGratuiteQuiNePartPasAfficheLErreurMemeEcranQuitte() throws Exception {
        connecter(EMAIL, "secret1");
        demarrer();
        String hote = APWebServicesConstantes.kURLHost;
        for (boolean quitter : new boolean[]{false, true}) {
            choisir(APMainActivity.kTypePhotoGratuite);
            cliquer(R.id.btnPhotoTextView);
            prendrePhoto();
            attendreEcran(APValiderPhotoFragment.class);
            // La commande est créée, puis le serveur devient injoignable avant l'envoi de la photo
            ecran().getView().findViewById(R.id.validerTextView).performClick();
            // Polls for at most 1000 × 20 ms = 20 s until no task is running, meaning the order
            // exists before the host is cut.
            for (int i = 0; i < 1000 && !sansTache(); i++) {
                Thread.sleep(20);
            }
            // Port 1 on localhost refuses connections, so the photo upload that follows fails.
            APWebServicesConstantes.kURLHost = "http://127.0.0.1:1/";
            if (quitter) {
                // Second pass: the screen is popped and its transaction run before the failing
                // task ends.
                activity.back(false);
                activity.getSupportFragmentManager().executePendingTransactions();
            }
            attendreLesTaches();
            // The static host is set back here so the next pass talks to the real server.
            APWebServicesConstantes.kURLHost = hote;
            if (!quitter) {
                assertEquals(activity.getString(R.string.error_message), texte(R.id.errorTextView));
            }
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    /**
     * The permit and the postal types use different contact forms, and both reject an empty last
     * name with the same message.
     */
    @Test
    public void unChampVideDuFormulaireDeContactAfficheSonMessage() {
        connecter(EMAIL, "secret1");
        demarrer();
        for (int type : new int[]{APMainActivity.kTypePermis, APMainActivity.kTypePhotoPoste}) {
            choisir(type);
            photoEtSignature();
            contact("");
            assertEquals(activity.getString(R.string.Le_nom_est_obligatoire), texte(R.id.errorTextView));
        }
    }

    /**
     * When saving the signature fails, an error dialog appears, the signature screen stays on top,
     * and the order gets no signature.
     */
    @Test
    public void uneSignatureQuiNePeutSEnregistrerAfficheLErreurEtResteALaSignature() {
        connecter(EMAIL, "secret1");
        demarrer();
        choisir(APMainActivity.kTypePermis);
        // Un dossier à la place du fichier : la signature ne peut pas y être écrite
        new File(APWebServicesCommande.IMAGE_PATH + "currentSignature.jpg").mkdirs();
        photoEtSignature();
        attendreDialogue(activity.getString(R.string.error_message));
        assertTrue(ecran() instanceof APSignatureFragment);
        assertNull(activity.currentCommande.getSignature());
    }

    // Type choisi par le menu, et par son écran d'information pour le permis et les contrôles
    private void choisir(int type) {
        int[] menus = {0, R.id.menuGratuitesTextView, R.id.menuPosteTextView, R.id.menuControleTextView,
                R.id.menuFaireControleTextView, R.id.menuDemandeEnLigneTextView};
        Class<?>[] ecrans = {null, null, null, APControleFragment.class, APFaireControleFragment.class, APDemandeEnLigneFragment.class};
        activity.findViewById(menus[type]).performClick();
        // Runs the work posted by the menu click before the screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        if (ecrans[type] != null) {
            attendre(() -> ecrans[type].isInstance(ecran()) && ecran().getView() != null);
            cliquer(R.id.bottom2TextView);
        }
        attendreEcran(APAccueilFragment.class);
        assertEquals(type, activity.typePhoto);
    }

    // Photo prise depuis l'accueil et validée, puis signature rendue par APSignatureActivity
    private void photoEtSignature() {
        cliquer(R.id.btnPhotoTextView);
        prendrePhoto();
        attendreEcran(APValiderPhotoFragment.class);
        cliquer(R.id.validerTextView);
        if (activity.typePhoto == APMainActivity.kTypePhotoGratuite) {
            return;
        }
        attendreEcran(APSignatureFragment.class);
        // Answers the signature activity's request directly: a 60×20 blue PNG is passed as the
        // "bitmap" byte-array extra.
        Intent demande = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(APSignatureActivity.class.getName(), demande.getComponent().getClassName());
        Bitmap signature = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        signature.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        signature.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity).receiveResult(demande, Activity.RESULT_OK, new Intent().putExtra("bitmap", png.toByteArray()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Formulaire de contact du type (avec l'adresse pour les envois par la poste), puis valider
    private void contact(String nom) {
        boolean poste = activity.typePhoto == APMainActivity.kTypePhotoPoste || activity.typePhoto == APMainActivity.kTypePhotoControlePoste;
        // The raw Class cast gives both branches of the conditional the same type.
        attendreEcran(poste ? (Class) APCommandeInfosPosteFragment.class : APCommandeInfosFragment.class);
        saisir(R.id.emailEditText, EMAIL);
        saisir(R.id.nomEditText, nom);
        saisir(R.id.prenomEditText, "Paul");
        saisir(R.id.telEditText, "0601020304");
        if (poste) {
            saisir(R.id.adresseEditText, "3 rue des Lilas");
            saisir(R.id.codePostalEditText, "35000");
            saisir(R.id.villeEditText, "Rennes");
        } else {
            saisir(R.id.codeEditText, "35000");
        }
        cliquer(R.id.validerLayout);
    }

    private void jusquALAchat(int type) {
        choisir(type);
        photoEtSignature();
        contact("Martin");
        attendreEcran(APInfoAchatFragment.class);
    }

    private void saisir(int id, String texte) {
        ((EditText) ecran().getView().findViewById(id)).setText(texte);
    }

    private byte[] lire(String nom) throws Exception {
        return Files.readAllBytes(new File(APWebServicesCommande.IMAGE_PATH + nom).toPath());
    }

    // La commande telle que l'API la liste au client
    private JSONObject commande(int id) throws Exception {
        JSONArray commandes = APWebServicesCommande.getCommandes(activity).getDataArray();
        for (int i = 0; i < commandes.length(); i++) {
            if (commandes.getJSONObject(i).getInt("id") == id) {
                return commandes.getJSONObject(i);
            }
        }
        throw new AssertionError("commande " + id + " absente");
    }
}
