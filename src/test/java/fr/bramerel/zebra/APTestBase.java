package fr.bramerel.zebra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.webservices.APWebServicesCompte;
import fr.bramerel.zebra.webservices.APWebServicesConstantes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import standin.APApiServer;
import standin.APPaiementCarteTest;

/**
 * Base des tests : l'API de remplacement démarre sur 127.0.0.1 pour chaque test, l'appli la vise,
 * puis le test démarre APMainActivity comme le lanceur le fait.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class APTestBase {

    protected APApiServer serveur;
    protected ActivityController<APMainActivity> controller;
    protected APMainActivity activity;

    // Tâches de fond en cours : chaque APAsyncTask est comptée dès son lancement jusqu'à la fin de son travail
    private static final AtomicInteger TACHES = new AtomicInteger();

    @Before
    public void demarrerServeur() {
        serveur = APApiServer.start(0);
        APWebServicesConstantes.kURLHost = "http://127.0.0.1:" + serveur.getPort() + "/";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        APPaiementCarteTest.payer(false);
        ShadowPausedAsyncTask.overrideExecutor(tache -> {
            TACHES.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    tache.run();
                } finally {
                    TACHES.decrementAndGet();
                }
            });
        });
        // FileProvider garde en cache le dossier files du test précédent (chaque test a le sien)
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    @After
    public void arreterServeur() {
        serveur.stop();
    }

    protected Context contexte() {
        return RuntimeEnvironment.getApplication();
    }

    // Crée un compte sur l'API et s'y connecte comme l'écran de connexion (tutoriel déjà vu)
    protected void connecter(String email, String motDePasse) {
        APWebServicesCompte.userCreate(email, motDePasse, contexte());
        APWebServicesCompte.userLogin(email, motDePasse, contexte());
        APAppPreferences prefs = new APAppPreferences(contexte());
        prefs.saveCompteEmail(email);
        prefs.saveTuto(false);
    }

    // Démarre l'appli comme le lanceur et attend les tarifs
    protected APMainActivity demarrer() {
        controller = Robolectric.buildActivity(APMainActivity.class).setup();
        activity = controller.get();
        attendre(() -> activity.prixPermis > 0);
        return activity;
    }

    // Laisse tourner les tâches et la boucle principale jusqu'à ce que la condition soit vraie
    protected void attendre(BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition jamais remplie");
    }

    // Aucune tâche de fond (APAsyncTask) lancée et pas encore finie
    protected boolean sansTache() {
        return TACHES.get() == 0;
    }

    // Attend que les tâches de fond et leurs suites (onPostExecute) aient toutes tourné
    protected void attendreLesTaches() {
        attendre(() -> sansTache() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    // Écran au sommet de la pile
    protected Fragment ecran() {
        return activity.getCurrentFragment();
    }

    // Attend que l'écran du type donné soit au sommet de la pile, avec sa vue
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T attendreEcran(Class<T> type) {
        attendre(() -> type.isInstance(ecran()) && ecran().getView() != null);
        return (T) ecran();
    }

    // Clique une vue de l'écran au sommet
    protected void cliquer(int id) {
        ecran().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Attend la boîte de dialogue dont le message contient ce texte (et qui est encore affichée)
    protected AlertDialog attendreDialogue(String texte) {
        attendre(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(texte);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // Clique un bouton d'une boîte de dialogue
    protected void repondre(AlertDialog dialog, int bouton) {
        dialog.getButton(bouton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void valider(AlertDialog dialog) {
        repondre(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    // Joue l'appareil photo : l'image est écrite là où l'appli l'attend, puis le résultat revient
    protected void prendrePhoto(int couleur) {
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            fail("l'appareil photo n'a pas été demandé : " + intent);
        }
        Bitmap bitmap = Bitmap.createBitmap(40, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(couleur);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "camera.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        shadowOf(activity).receiveResult(intent, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void prendrePhoto() {
        prendrePhoto(Color.rgb(200, 170, 150));
    }

    // Texte d'une vue de l'écran au sommet
    protected String texte(int id) {
        return String.valueOf(((android.widget.TextView) ecran().getView().findViewById(id)).getText());
    }

    protected boolean visible(int id) {
        return ecran().getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Champ d'une commande tel que l'API l'a reçu (la liste des commandes ne les donne pas tous)
    protected Object recu(int id, String champ) {
        java.util.Map<?, ?> commandes = ReflectionHelpers.getField(serveur, "commandes");
        return ReflectionHelpers.getField(commandes.get(id), champ);
    }

    // Action du back-office du remplaçant (POST si des paramètres sont donnés) ; renvoie le JSON lu
    protected Object backOffice(String chemin, String parametres) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(APWebServicesConstantes.kURLHost + "backoffice/" + chemin).openConnection();
            if (parametres != null) {
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                try (OutputStream out = con.getOutputStream()) {
                    out.write(parametres.getBytes("UTF-8"));
                }
            }
            StringBuilder corps = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
                String ligne;
                while ((ligne = in.readLine()) != null) {
                    corps.append(ligne);
                }
            }
            return new JSONTokener(corps.toString()).nextValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
