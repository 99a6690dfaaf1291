/*
 * Exercises the main activity under Robolectric: startup with and without a stored account, every
 * side-menu entry, the camera-then-signature path into the order form, push notifications, and the
 * messaging screen. Each test builds its state through inherited helpers, then drives views by id.
 * It checks the fragment on screen, fields of the activity and files written under
 * APWebServicesCommande.IMAGE_PATH. Tests that sign in call connecter before demarrer, because an
 * activity started without an account lands on the login screen, as the first test shows. The
 * signature test builds APSignatureActivity from the Intent the main activity started and feeds
 * that activity's result back by hand, joining two activities that would otherwise only be linked
 * at runtime.
 */
package fr.bramerel.zebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.activities.APMessagerieActivity;
import fr.bramerel.zebra.activities.APPrecommandesFragment;
import fr.bramerel.zebra.activities.APSignatureActivity;
import fr.bramerel.zebra.fragments.APAccueilFragment;
import fr.bramerel.zebra.fragments.APAchatPorteMonnaieFragment;
import fr.bramerel.zebra.fragments.APAvantagesFragment;
import fr.bramerel.zebra.fragments.APCGVFragment;
import fr.bramerel.zebra.fragments.APCommandeInfosFragment;
import fr.bramerel.zebra.fragments.APCommentCaMarcheFragment;
import fr.bramerel.zebra.fragments.APContactFragment;
import fr.bramerel.zebra.fragments.APControleFragment;
import fr.bramerel.zebra.fragments.APDemandeEnLigneFragment;
import fr.bramerel.zebra.fragments.APDetailFragment;
import fr.bramerel.zebra.fragments.APFaireControleFragment;
import fr.bramerel.zebra.fragments.APHistoriqueFragment;
import fr.bramerel.zebra.fragments.APMesCollaborateursFragment;
import fr.bramerel.zebra.fragments.APMesFacturesFragment;
import fr.bramerel.zebra.fragments.APSeConnecterFragment;
import fr.bramerel.zebra.fragments.APSignatureFragment;
import fr.bramerel.zebra.fragments.APValiderPhotoFragment;
import fr.bramerel.zebra.fragments.SISAVFragment;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Démarrage, menu latéral, appareil photo, signature et notifications de APMainActivity.
 */
public class APMainActivityTest extends APTestBase {

    /**
     * The first half runs with no account. The login screen must come up with tariff ids 1 and 3
     * already stored in the preferences and a control price of exactly 5.0.
     */
    @Test
    public void demarreSurLaConnexionSansCompteEtSurLAccueilAvecUnCompte() {
        demarrer();
        attendreEcran(APSeConnecterFragment.class);
        assertEquals(1, new APAppPreferences(activity).tarifIdPermis());
        assertEquals(3, new APAppPreferences(activity).tarifIdSecondeAnts());
        assertEquals(5.0, activity.prixControle, 0);
        // Remonter à un écran absent de la pile la laisse telle quelle
        activity.popToFragment(new APAccueilFragment());
        assertTrue(ecran() instanceof APSeConnecterFragment && !activity.isFinishing());
        // Destroying this controller lets the second demarrer build a fresh activity, which reads
        // the account stored by connecter at startup.
        controller.destroy();

        connecter("marie@exemple.fr", "secret1");
        demarrer();
        attendreEcran(APAccueilFragment.class);
        assertEquals("marie@exemple.fr", ((TextView) activity.findViewById(R.id.menuEmailTextView)).getText().toString());
    }

    @Test
    public void chaqueEntreeDuMenuOuvreSonEcran() {
        connecter("marie@exemple.fr", "secret1");
        demarrer();
        // Each pair is a menu view id and the fragment class it must show. The home entry comes
        // last, so the clicks after the loop start from home.
        Object[][] entrees = {
                {R.id.menuHistoriqueTextView, APHistoriqueFragment.class}, {R.id.menuDemandeEnLigneTextView, APDemandeEnLigneFragment.class},
                {R.id.menuControleTextView, APControleFragment.class}, {R.id.menuFaireControleTextView, APFaireControleFragment.class},
                {R.id.menuPrecommandesTextView, APPrecommandesFragment.class}, {R.id.menuPorteMonnaieTextView, APAchatPorteMonnaieFragment.class},
                {R.id.menuCollaborateursTextView, APMesCollaborateursFragment.class}, {R.id.menuFacturesTextView, APMesFacturesFragment.class},
                {R.id.menuSavTextView, SISAVFragment.class}, {R.id.menuCommentCaMarcheTextView, APCommentCaMarcheFragment.class},
                {R.id.menuAvantagesTextView, APAvantagesFragment.class}, {R.id.menuCgvTextView, APCGVFragment.class},
                {R.id.menuContactTextView, APContactFragment.class}, {R.id.menuAccueilTextView, APAccueilFragment.class}};
        for (Object[] entree : entrees) {
            // The drawer is opened before every click, so each entry is reached the way a user
            // would reach it.
            activity.drawerLayout.openDrawer(activity.menuLayout);
            activity.findViewById((Integer) entree[0]).performClick();
            attendreEcran((Class<? extends androidx.fragment.app.Fragment>) entree[1]);
            // Waiting for the loading overlay to hide lets the request a screen starts finish
            // before the next entry is clicked.
            attendre(() -> activity.mainLoadingLayout.getVisibility() != android.view.View.VISIBLE);
            // One history entry after each click shows that menu navigation replaces the history
            // instead of stacking screens on it.
            assertEquals(1, activity.getHistoryFragments().size());
        }

        // These two entries set typePhoto on the activity rather than naming a new screen; the
        // free-photo entry also lands on home.
        activity.findViewById(R.id.menuGratuitesTextView).performClick();
        attendreEcran(APAccueilFragment.class);
        assertEquals(APMainActivity.kTypePhotoGratuite, activity.typePhoto);
        activity.findViewById(R.id.menuPosteTextView).performClick();
        assertEquals(APMainActivity.kTypePhotoPoste, activity.typePhoto);

        // Messaging is a separate activity, so the check reads the next started Intent from the
        // shadow instead of looking for a fragment.
        activity.findViewById(R.id.menuMessagerieTextView).performClick();
        assertEquals(APMessagerieActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laPhotoPuisLaSignatureDessineeMenentAuFormulaire() {
        connecter("marie@exemple.fr", "secret1");
        demarrer();
        attendreEcran(APAccueilFragment.class);

        // Sans la permission de l'appareil photo, elle est demandée (code 124) et la réponse relance la prise
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        cliquer(R.id.btnPhotoTextView);
        // Robolectric records a runtime permission request as an activity started for result, so
        // its request code can be read here.
        assertEquals(124, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted on the shadow before the callback runs, so any permission
        // check made inside the callback sees it as held.
        activity.onRequestPermissionsResult(124, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});

        prendrePhoto();
        attendreEcran(APValiderPhotoFragment.class);
        assertNotNull(((BitmapDrawable) ((ImageView) ecran().getView().findViewById(R.id.userImageView)).getDrawable()).getBitmap());
        // The captured photo must be saved as currentImagePresent.jpg under IMAGE_PATH.
        assertTrue(new File(APWebServicesCommande.IMAGE_PATH + "currentImagePresent.jpg").exists());

        cliquer(R.id.validerTextView);
        attendreEcran(APSignatureFragment.class);
        // This Intent is used twice: to build the signature activity and, later, to match its
        // result back to the request.
        Intent demande = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(APSignatureActivity.class.getName(), demande.getComponent().getClassName());

        // La signature est dessinée sur l'écran de signature, puis validée
        ActivityController<APSignatureActivity> signature = Robolectric.buildActivity(APSignatureActivity.class, demande).setup();
        android.view.View pad = signature.get().findViewById(R.id.signature_pad);
        // Down, move and up events at t, t+50 and t+100 draw one stroke through (10,10), (60,40)
        // and (90,80), so the pad holds a non-empty drawing when it is validated.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 80, 0));
        signature.get().findViewById(R.id.validerTextView).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(signature.get()).getResultCode());

        // receiveResult pairs the result with the request through the same Intent object, so
        // demande must be passed, not a copy.
        shadowOf(activity).receiveResult(demande, Activity.RESULT_OK, shadowOf(signature.get()).getResultIntent());
        attendreEcran(APCommandeInfosFragment.class);
        // A non-zero length shows that the signature bytes returned by the pad were really written
        // to disk.
        assertTrue(new File(APWebServicesCommande.IMAGE_PATH + "currentSignature.jpg").length() > 0);
        assertEquals(activity.currentCommande.getSignature().getName(), "currentSignature.jpg");
    }

    @Test
    public void uneNotificationMontreSonMessageEtOuvreLaCommande() throws Exception {
        connecter("marie@exemple.fr", "secret1");
        // The order is created on the server before startup, so the id carried by the notification
        // points to an order that exists.
        int id = APWebServicesCommande.addCommandeGratuite(contexte()).getData().getInt("id");
        demarrer();
        attendreEcran(APAccueilFragment.class);

        // Reçue pendant que l'appli tourne
        OneSignal.remettre(notification(id, "Votre photo est validée"), false);
        valider(attendreDialogue("Votre photo est validée"));
        attendreEcran(APDetailFragment.class);
        // The detail title ends with the order number, which confirms that the screen loaded the
        // order named in id_commande.
        attendre(() -> texte(R.id.titreTextView).endsWith(String.valueOf(id)));

        // Ouverte depuis la barre de notifications : l'activité revient avec la commande
        OneSignal.remettre(notification(id, "Votre signature est refusée"), true);
        // Opening from the tray starts an activity. Its Intent is passed to newIntent on the
        // running controller, as Android does for an activity that is already running.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.newIntent(intent);
        valider(attendreDialogue("Votre signature est refusée"));
        // After the second notification the history must hold three screens, with the detail
        // screen on top.
        attendre(() -> activity.getHistoryFragments().size() == 3 && ecran() instanceof APDetailFragment);
    }

    @Test
    public void laMessagerieMontreLesDonneesCrisp() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // before they are read.
        ActivityController<APMessagerieActivity> messagerie = Robolectric.buildActivity(APMessagerieActivity.class).setup();
        String texte = ((TextView) messagerie.get().findViewById(R.id.chatView)).getText().toString();
        // Passing texte as the failure message prints what the chat view actually showed.
        assertTrue(texte, texte.contains("YOUR_CRISP_WEBSITE_ID") && texte.contains("Android Photo Identité"));
    }

    /**
     * The order id goes into additionalData as a string under id_commande, and the raw payload
     * carries the alert text that the dialog is expected to show.
     */
    private OSNotification notification(int idCommande, String message) throws Exception {
        OSNotification notification = new OSNotification();
        notification.payload.additionalData = new JSONObject().put("id_commande", String.valueOf(idCommande));
        notification.payload.rawPayload = new JSONObject().put("alert", message).toString();
        return notification;
    }
}
