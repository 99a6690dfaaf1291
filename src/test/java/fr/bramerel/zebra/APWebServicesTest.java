/*
 * Calls each of the app's web services against the local API server, with one scenario per area:
 * account, orders, payments, wallet, pre-orders, invoices and support tickets. Results are checked
 * through the APResultFlux each call returns (error flag, numeric code, HTTP status or data).
 * Server state is read back with getCommandes or the back-office endpoints, which also play staff
 * actions such as reviews, top-ups and answers. Five of the seven tests first log in and start the
 * activity, with photo and signature files written where uploads read them. The card flag is reset
 * to refuse before each test, so a test switches it on when a payment must pass.
 */
package fr.bramerel.zebra;

import static fr.bramerel.zebra.webservices.APWebServicesCommande.*;
import static fr.bramerel.zebra.webservices.APWebServicesCompte.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APIntent;
import fr.bramerel.zebra.models.APPayment;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.webservices.APWebServicesCompte;
import fr.bramerel.zebra.webservices.APWebServicesConstantes;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.APPaiementCarte;
import standin.APPaiementCarteTest;

// Les appels des services web contre l'API de remplacement
public class APWebServicesTest extends APTestBase {

    /**
     * ANA is the main account. LEO serves as a second address, a social login and a wallet member.
     */
    private static final String ANA = "ana@exemple.fr", LEO = "leo@exemple.fr";

    @Test
    public void compte() throws Exception {
        Context c = contexte();
        APAppPreferences prefs = new APAppPreferences(c);
        // Creating the same email twice gives code 3; a wrong password gives code 2.
        assertFalse(userCreate(ANA, "secret1", c).isError());
        assertEquals(3, userCreate(ANA, "autre", c).getCode());
        assertEquals(2, userLogin(ANA, "faux", c).getCode());
        assertFalse(userLogin(ANA, "secret1", c).isError());
        // A successful login stores the user type in preferences.
        assertEquals("Client", prefs.typeUser());
        // Oubli : le mot de passe temporaire arrive par mail
        assertFalse(forgottenPassword(ANA, c).isError());
        // The greedy regex drops everything up to the last " : " in the first outbox mail's body,
        // leaving only the temporary password.
        String temporaire = ((JSONArray) backOffice("outbox", null)).getJSONObject(0).getString("body").replaceAll(".* : ", "");
        // A login with the temporary password is an error of type password-reset. resetPassword
        // then rejects a wrong temporary code with 8.
        APResultFlux r = userLogin(ANA, temporaire, c);
        assertTrue(r.isError());
        assertEquals("password-reset", r.getType());
        assertEquals(8, resetPassword(ANA, "nouveau1", "FAUX0000", c).getCode());
        assertFalse(resetPassword(ANA, "nouveau1", temporaire, c).isError());
        // updatePassword acts on the logged-in account, so authenticating with the previous
        // password now fails with 2.
        assertFalse(updatePassword("nouveau2", c).isError());
        assertEquals(2, userAuthenticate(ANA, "nouveau1", c).getCode());
        assertFalse(userAuthenticate(ANA, "nouveau2", c).isError());
        // Logging in under the new address afterwards proves the email change took effect.
        assertFalse(updateMail("ana.d@exemple.fr", c).isError());
        assertFalse(userLogin("ana.d@exemple.fr", "nouveau2", c).isError());
        assertFalse(userLoginFB(LEO, "fb-7", c).isError());
        String leo = prefs.compteClientId();
        // LinkedIn a son propre chemin : même celui de Facebook coupé, il retrouve le compte
        APWebServicesConstantes.kFluxLoginFB = "coupe/";
        try {
            assertFalse(userLoginLI(LEO, "li-7", c).isError());
        } finally {
            APWebServicesConstantes.kFluxLoginFB = "facebook/";
        }
        // An unchanged client id shows LinkedIn reached the same account that the Facebook login
        // created.
        assertEquals(leo, prefs.compteClientId());
        // A known code returns its percentage; an unknown one gives code 4.
        assertEquals(20, codePromo("BIENVENUE", c).getData().getInt("pourcentage"));
        assertEquals(4, codePromo("INCONNU", c).getCode());
    }

    @Test
    public void commandes() throws Exception {
        String photo = demarrerAvecPhoto();
        assertEquals(3, getPrix(activity).getDataArray().length());
        // The free order's id from the reply is wrapped in an APCommande for the update calls.
        APCommande gratuite = commande(addCommandeGratuite(activity).getData().getInt("id"));
        assertFalse(setCommande(gratuite, activity).isError());
        JSONObject g = ligne(gratuite.getDocumentId());
        assertEquals("Durand", g.getString("nom"));
        assertEquals(photo, g.getString("photo"));
        // commande(0) names no existing document. The id used afterwards is the one the reply
        // assigns.
        int id = commander(commande(0));
        APCommande cmd = commande(id);
        // Refus du back-office, puis nouveaux fichiers
        backOffice("review", "docId=" + id + "&signaOK=2&message=Signature+floue");
        assertEquals("Signature floue", getReasonsRejet(activity, id).getData().getString("message"));
        // This overwrites the photo file in white, so its Base64 differs from the gray original.
        String nouvelle = image("currentImagePresent.jpg", Color.WHITE);
        assertNotEquals(photo, nouvelle);
        assertFalse(miseAJourPhoto(cmd, activity).isError());
        assertFalse(miseAJourSigna(cmd, activity).isError());
        // An unknown order id gives code 5.
        assertEquals(5, miseAJourSigna(commande(99), activity).getCode());
        // A new signature upload puts signaOK back to 0.
        assertEquals(0, ligne(id).getInt("signaOK"));
        assertEquals(nouvelle, getPhoto(activity, id).getData().getString("photo"));
        // The badge stays empty until the photo and the signature are both approved with 1.
        assertEquals("", getPlaquette(activity, id).getData().getString("plaquette"));
        backOffice("review", "docId=" + id + "&photoOK=1&signaOK=1");
        byte[] png = Base64.getDecoder().decode(getPlaquette(activity, id).getData().getString("plaquette"));
        // Bytes 1 to 3 of a standard PNG file signature read PNG.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        assertEquals(12, ligne(id).getString("codePhoto").length());
        // updateCommandeMail returns the raw HTTP status: 200 for a known order, 404 for id 99.
        assertEquals(200, updateCommandeMail(LEO, id, activity).getResponseCode());
        assertEquals(LEO, ligne(id).getString("email"));
        assertEquals(404, updateCommandeMail(LEO, 99, activity).getResponseCode());
        assertFalse(deleteCommande(activity, gratuite).isError());
        // Only the paid order remains once the free one is deleted.
        assertEquals(1, getCommandes(activity).getDataArray().length());
    }

    @Test
    public void paiements() throws Exception {
        demarrerAvecPhoto();
        int id = commander(commande(0));
        APPayment p = paiement(5, "25.0");
        p.setToken(jeton());
        // The card flag was reset to refuse in setup, so validation fails with 6 until
        // payer(true).
        assertEquals(6, validatePaymentCreditCard(p, activity).getCode());
        APPaiementCarteTest.payer(true);
        p.setToken(jeton());
        assertFalse(validatePaymentCreditCard(p, activity).isError());
        // APPayment n'a ni état ni nonce à donner : ces paiements sont refusés
        assertEquals(6, validatePayment(p, activity).getCode());
        assertFalse(getToken(activity).getData().getString("token").isEmpty());
        assertEquals(6, postNonce(p, activity).getCode());
        // Card validation alone leaves the order unpaid; updatepaymentstatus sets paiementOK.
        assertFalse(ligne(id).getBoolean("paiementOK"));
        assertFalse(updatepaymentstatus(commande(id), activity).isError());
        assertTrue(ligne(id).getBoolean("paiementOK"));
        // A second shipment creates a new order with typeEnvois 6 and leaves the original's
        // code2Photo at 0.
        int second = commandeInputSecondAnts(paiement(6, "10.0"), commande(id), activity).getData().getInt("id");
        assertEquals(0, ligne(id).getInt("code2Photo"));
        assertEquals(6, ligne(second).getInt("typeEnvois"));
        // For an unknown order the error code 5 is read from the reply data.
        assertEquals(5, commandeInputSecondAnts(paiement(6, "10.0"), commande(99), activity).getData().getInt("error"));
    }

    @Test
    public void porteMonnaie() throws Exception {
        demarrerAvecPhoto();
        // No wallet exists before the first top-up, so the call is an error.
        assertTrue(getWallet(activity).isError());
        backOffice("topup", "email=" + ANA + "&amount=30");
        JSONObject wallet = getWallet(activity).getData().getJSONObject("wallet");
        assertEquals(30.0, wallet.getDouble("credit"), 0);
        // The first add returns 200. Adding the same member again returns 400 with error 9 in the
        // body.
        assertEquals(200, addUserPorteMonnaie(activity, LEO).getResponseCode());
        // Le corps d'une réponse en erreur arrive aux appels, avec son code
        APResultFlux doublon = addUserPorteMonnaie(activity, LEO);
        assertEquals(400, doublon.getResponseCode());
        assertEquals(9, doublon.getData().getInt("error"));
        // callHttpWithPostBody is the lower-level call. Its raw result string carries the same
        // JSON.
        assertTrue(APWebServicesCompte.callHttpWithPostBody(APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxAddUserWallet,
                "email=" + LEO, activity).getResult().contains("\"error\":9"));
        assertEquals(LEO, getWallet(activity).getData().getJSONArray("users").getJSONObject(0).getString("email"));
        assertEquals(200, deleteUserPorteMonnaie(activity, LEO).getResponseCode());
        // After LEO is removed, ANA's wallet list still names her as owner.
        assertEquals(ANA, getUserWallets(activity).getData().getJSONArray("wallets").getJSONObject(0).getString("owner"));
        // From a credit of 30 the first purchase leaves 5 (30 - 25). The second, made with only 5
        // left, fails with 7.
        assertEquals(5.0, achatPorteMonnaie(activity, wallet.getInt("id"), 0).getData().getDouble("credit"), 0);
        assertEquals(7, achatPorteMonnaie(activity, wallet.getInt("id"), 0).getData().getInt("error"));
        APPaiementCarteTest.payer(true);
        APPayment p = paiement(0, "20");
        p.setToken(jeton());
        // A card top-up of 20 on the remaining 5 brings the credit to 25.
        assertEquals(25.0, validatePaymentCreditCardPorteMonnaie(p, activity).getData().getDouble("credit"), 0);
    }

    @Test
    public void precommandes() throws Exception {
        demarrerAvecPhoto();
        backOffice("topup", "email=" + ANA + "&amount=30");
        // Paying from the wallet creates a pre-order whose intent_id the reply returns.
        int intent = commandeInputWallet(paiement(5, "25.0"), commande(0), activity).getData().getInt("intent_id");
        JSONObject pre = getIntent(activity).getDataArray().getJSONObject(0);
        assertEquals(intent, pre.getInt("intent_id"));
        // La commande faite sur la précommande est payée d'emblée
        APCommande cmd = commande(0);
        cmd.setIntentId(intent);
        assertTrue(ligne(commander(cmd)).getBoolean("paiementOK"));
        assertFalse(updatepaymentstatusWallet(intent, activity).isError());
        // updatepaymentstatusWallet changes the pre-order's status from the value read before.
        assertNotEquals(pre.getString("status"), getIntent(activity).getDataArray().getJSONObject(0).getString("status"));
        APIntent i = new APIntent();
        i.setIntentId(intent);
        assertFalse(deleteIntent(activity, i).isError());
        assertEquals(0, getIntent(activity).getDataArray().length());
    }

    @Test
    public void factures() throws Exception {
        demarrerAvecPhoto();
        int id = commander(commande(0));
        // No invoice exists until the order is marked paid.
        assertEquals(0, getFactures(activity).getDataArray().length());
        updatepaymentstatus(commande(id), activity);
        JSONObject f = getFactures(activity).getDataArray().getJSONObject(0);
        assertEquals(id, f.getInt("ID_COMMANDE"));
        assertEquals(25.0, f.getDouble("MONTANT"), 0);
        // ISO-8859-1 maps each byte to one character, so the PDF bytes survive unchanged for the
        // text checks.
        String pdf = new String(getFacture(activity, f.getString("FACTURE")).readAllBytes(), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("(Montant : 25,00 EUR)") && pdf.contains(ANA));
        // An unknown invoice name yields null rather than a stream.
        assertNull(getFacture(activity, "INCONNUE"));
    }

    @Test
    public void tickets() throws Exception {
        connecter(ANA, "secret1");
        Context c = contexte();
        int doc = addCommandeGratuite(c).getData().getInt("id");
        // A ticket must refer to an order of the account; order 99 is refused.
        assertTrue(createTicket(c, 99, "Bonjour").isError());
        int ticket = createTicket(c, doc, "Ma demande ?").getData().getInt("id");
        assertFalse(ajouterMessage(c, ticket, "Merci & a bientot").isError());
        backOffice("answer", "ticketId=" + ticket + "&message=En+cours");
        // Messages run in order: the opening question, the added message (with & read back as
        // sent), then the back-office answer, whose me flag is false.
        JSONObject t = getTickets(c).getDataArray().getJSONObject(0);
        assertEquals(doc, t.getInt("id_commande"));
        JSONArray messages = t.getJSONArray("messages");
        assertEquals("Merci & a bientot", messages.getJSONObject(1).getString("content"));
        assertFalse(messages.getJSONObject(2).getBoolean("me"));
        assertFalse(closeTicket(c, ticket).isError());
        // A closed ticket no longer appears in the list.
        assertEquals(0, getTickets(c).getDataArray().length());
    }

    // Appli démarrée sur un compte, photo et signature là où les envois les lisent
    private String demarrerAvecPhoto() throws Exception {
        connecter(ANA, "secret1");
        demarrer();
        // The signature is black and the photo gray; only the photo's Base64 is returned for later
        // comparison.
        image("currentSignature.jpg", Color.BLACK);
        return image("currentImagePresent.jpg", Color.GRAY);
    }

    // Écrit l'image et renvoie son contenu en Base64
    private String image(String nom, int couleur) throws Exception {
        Bitmap b = Bitmap.createBitmap(20, 25, Bitmap.Config.ARGB_8888);
        b.eraseColor(couleur);
        File fichier = new File(IMAGE_PATH + nom);
        try (FileOutputStream out = new FileOutputStream(fichier)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Reading the file back gives the Base64 of the JPEG bytes as written, which is what the
        // server stores.
        return Base64.getEncoder().encodeToString(Files.readAllBytes(fichier.toPath()));
    }

    private int commander(APCommande cmd) throws Exception {
        return commandeInput(paiement(5, "25.0"), cmd, activity).getData().getInt("id");
    }

    private static String jeton() {
        return APPaiementCarte.creerJeton("4242424242424242", "12/30", "123");
    }

    /**
     * Fixed name and email let server rows be compared across calls.
     */
    private static APCommande commande(int id) {
        APCommande c = new APCommande();
        c.setDocumentId(id);
        c.setNom("Durand");
        c.setPrenom("Ana");
        c.setEmail(ANA);
        return c;
    }

    private static APPayment paiement(int typeEnvoi, String montant) {
        APPayment p = new APPayment();
        p.setTypeEnvoi(typeEnvoi);
        p.setAmount(montant);
        return p;
    }

    // La commande telle que getCommandes la lit
    private JSONObject ligne(int id) throws Exception {
        JSONArray a = getCommandes(activity).getDataArray();
        // The loop has no bound: an id absent from the list ends with the JSONException from
        // getJSONObject.
        for (int i = 0; ; i++) {
            if (a.getJSONObject(i).getInt("id") == id) {
                return a.getJSONObject(i);
            }
        }
    }
}
