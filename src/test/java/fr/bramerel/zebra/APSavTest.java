package fr.bramerel.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.bramerel.zebra.adapters.SISAVAdapter;
import fr.bramerel.zebra.adapters.SISAVCommandesAdapter;
import fr.bramerel.zebra.fragments.SISAVFragment;
import fr.bramerel.zebra.fragments.SISAVQuestionFragment;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.SISav;
import fr.bramerel.zebra.models.SISavMessage;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;

/**
 * SAV : nouvelle question sur une commande, réponse du service non lue, réponse de l'appli,
 * message vide.
 */
public class APSavTest extends APTestBase {

    @Test
    public void uneQuestionSurUneCommandeDevientUnTicketDeLaListe() {
        int commande = commande();
        ouvrirSav();
        attendre(() -> ((ListView) ecran().getView().findViewById(R.id.savListView)).getAdapter() != null);
        // With no ticket yet, the empty-state text is shown once the adapter is set.
        assertTrue(visible(R.id.emptyTextView));

        cliquer(R.id.nouvelleQuestionTextView);
        // A new question first lists the account's orders. Touching the first row picks the only
        // order.
        toucher(premiereLigne(SISAVCommandesAdapter.class));
        envoyer("Ma photo est-elle valide ?");
        valider(attendreDialogue("Merci pour votre message"));

        attendreEcran(SISAVFragment.class);
        View ligne = premiereLigne(SISAVAdapter.class);
        assertEquals("Ma photo est-elle valide ?", texte(ligne, R.id.messageTextView));
        // The new ticket's row shows the question text and the text "Commande n° " followed by the
        // order number.
        assertEquals("Commande n° " + commande, texte(ligne, R.id.commandeTextView));
    }

    @Test
    public void laReponseDuServiceResteNonLueJusquALOuvertureDuTicket() {
        // The back office answers the ticket opened by ticket(). That answer becomes the row's
        // latest message, and the unread dot shows.
        backOffice("answer", "ticketId=" + ticket() + "&message=Oui, elle est conforme");
        ouvrirSav();
        View ligne = premiereLigne(SISAVAdapter.class);
        assertEquals("Oui, elle est conforme", texte(ligne, R.id.messageTextView));
        assertEquals(View.VISIBLE, ligne.findViewById(R.id.pastilleView).getVisibility());

        toucher(ligne);
        attendreEcran(SISAVQuestionFragment.class);
        cliquer(R.id.backImageView);
        attendreEcran(SISAVFragment.class);
        // After the ticket is opened, the dot is INVISIBLE rather than GONE, so the row keeps its
        // layout.
        assertEquals(View.INVISIBLE, premiereLigne(SISAVAdapter.class).findViewById(R.id.pastilleView).getVisibility());
    }

    @Test
    public void uneReponseDeLAppliSAjouteAuTicket() throws Exception {
        ticket();
        ouvrirSav();
        toucher(premiereLigne(SISAVAdapter.class));
        envoyer("Merci, et pour la signature ?");
        valider(attendreDialogue("Merci pour votre message"));

        attendreEcran(SISAVFragment.class);
        assertEquals("Merci, et pour la signature ?", texte(premiereLigne(SISAVAdapter.class), R.id.messageTextView));
        // The ticket holds two messages: the original question and the reply.
        assertEquals(2, messagesDuTicket().length());
    }

    @Test
    public void unEnvoiQuitteAvantLaReponseEstConfirme() {
        ticket();
        ouvrirSav();
        // Réponse à un ticket (CreateMessage), puis nouvelle question (CreateTicket)
        for (int envoi = 0; envoi < 2; envoi++) {
            // Pass 0 replies to the existing ticket. Pass 1 asks a new question through the order
            // list.
            if (envoi == 0) {
                toucher(premiereLigne(SISAVAdapter.class));
            } else {
                // Les tickets d'abord : arrivés après les commandes, ils les remplaceraient
                premiereLigne(SISAVAdapter.class);
                cliquer(R.id.nouvelleQuestionTextView);
                toucher(premiereLigne(SISAVCommandesAdapter.class));
            }
            SISAVQuestionFragment question = attendreEcran(SISAVQuestionFragment.class);
            ((EditText) question.getView().findViewById(R.id.questionEditText)).setText("Et ma signature ?");
            question.getView().findViewById(R.id.envoyerButtonTextView).performClick();
            // Leaving right after the tap means the confirmation dialog must still appear when the
            // answer arrives on another screen.
            activity.back(false);
            // Running pending transactions makes the back step happen before the request's answer
            // is processed.
            activity.getSupportFragmentManager().executePendingTransactions();
            attendreLesTaches();
            valider(attendreDialogue("Merci pour votre message"));
            attendreEcran(SISAVFragment.class);
        }
    }

    @Test
    public void unMessageVideEstRefuse() throws Exception {
        ticket();
        ouvrirSav();
        toucher(premiereLigne(SISAVAdapter.class));
        envoyer("");
        // The empty message is only refused with a dialog, and the server keeps the single
        // original message.
        attendreDialogue("Votre message est vide");
        assertEquals(1, messagesDuTicket().length());
    }

    @Test
    public void lesLignesMontrentLeJourFrancaisLesDatesIllisiblesEtLeurPropreVignette() {
        TimeZone fuseau = TimeZone.getDefault();
        // The default time zone is shared by the whole JVM, so it is saved first and restored in
        // the finally block, which keeps later tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            demarrer();
            ListView liste = new ListView(activity);
            Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
            APCommande soir = new APCommande();
            // A time of 23:30 is close to midnight, so reading it in another zone could move it to
            // the next day. The row must still show the same day as the string.
            soir.setDatePrise("2026-12-17 23:30:00");
            soir.setImageBase64(Base64.getEncoder().encodeToString(png.toByteArray()));
            APCommande autreFormat = new APCommande();
            // A date already in day/month/year form must come out with the same day as well.
            autreFormat.setDatePrise("17/12/2026");
            SISAVCommandesAdapter commandes = new SISAVCommandesAdapter(activity, R.layout.row_sav_commande, Arrays.asList(soir, autreFormat));
            View ligne = commandes.getView(0, null, liste);
            assertTrue(texte(ligne, R.id.commandeDetailTextView).endsWith(" 17/12/2026"));
            // La ligne resservie à une commande sans vignette n'en garde pas l'image
            ligne = commandes.getView(1, ligne, liste);
            assertTrue(texte(ligne, R.id.commandeDetailTextView).endsWith(" 17/12/2026"));
            assertEquals(R.drawable.vide, shadowOf(((ImageView) ligne.findViewById(R.id.photoPlaquetteImageView)).getDrawable()).getCreatedFromResId());

            SISav sav = new SISav();
            SISavMessage message = new SISavMessage();
            // A date that cannot be parsed is shown unchanged.
            message.setDate("hier");
            sav.getMessages().add(message);
            View ticket = new SISAVAdapter(activity, R.layout.row_sav, Arrays.asList(sav)).getView(0, null, liste);
            assertEquals("hier", texte(ticket, R.id.dateTextView));
        } finally {
            TimeZone.setDefault(fuseau);
        }
    }

    // Un compte avec une commande gratuite ; renvoie son numéro
    private int commande() {
        connecter("paul@exemple.fr", "secret1");
        // optInt gives 0 if the answer has no id.
        return APWebServicesCommande.addCommandeGratuite(contexte()).getData().optInt("id");
    }

    // Un compte avec un ticket ouvert sur sa commande ; renvoie son numéro
    private int ticket() {
        // Calling commande() here means ticket() also signs in and creates the order the ticket is
        // opened on.
        return APWebServicesCommande.createTicket(contexte(), commande(), "Ma photo est-elle valide ?").getData().optInt("id");
    }

    private JSONArray messagesDuTicket() throws Exception {
        // Messages are read from the first ticket the server returns, which is the only ticket
        // these tests create.
        return APWebServicesCommande.getTickets(contexte()).getDataArray().getJSONObject(0).getJSONArray("messages");
    }

    private void ouvrirSav() {
        demarrer();
        activity.findViewById(R.id.menuSavTextView).performClick();
        attendreEcran(SISAVFragment.class);
    }

    // Attend que la liste montre les lignes de cet adaptateur et renvoie la première
    private View premiereLigne(Class<?> adaptateur) {
        ListView liste = (ListView) ecran().getView().findViewById(R.id.savListView);
        // The adapter class is checked because the same ListView switches between the ticket and
        // order adapters.
        attendre(() -> adaptateur.isInstance(liste.getAdapter()) && liste.getChildCount() > 0);
        return liste.getChildAt(0);
    }

    private void toucher(View ligne) {
        ListView liste = (ListView) ligne.getParent();
        // The position comes from the row itself and the id is passed as 0. Idling then runs
        // whatever the click posted.
        liste.performItemClick(ligne, liste.getPositionForView(ligne), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void envoyer(String message) {
        SISAVQuestionFragment question = attendreEcran(SISAVQuestionFragment.class);
        ((EditText) question.getView().findViewById(R.id.questionEditText)).setText(message);
        cliquer(R.id.envoyerButtonTextView);
    }

    private String texte(View ligne, int id) {
        return ((TextView) ligne.findViewById(id)).getText().toString();
    }
}
