/*
 * Starts the local API server, points the app's host URL at it, then lets Robolectric launch
 * whichever activity the manifest declares as launcher. It pumps the main looper, lays the window
 * out at a fixed 1080x1920 size, saves a PNG of it and prints each visible non-empty text by
 * walking the view tree. The server starts first so that requests made during launch reach it.
 */
package fr.bramerel.zebra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.bramerel.zebra.webservices.APWebServicesConstantes;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.APApiServer;

/**
 * Exemple de démarrage : fait la part de l'hôte Android. Il démarre l'API de remplacement sur
 * 127.0.0.1 (port : propriété api.port, 8089 par défaut), y fait pointer l'appli, laisse Robolectric
 * créer APApplication et l'activité de lancement du manifeste, écrit l'écran dans target/ecran.png
 * et affiche ses textes visibles.
 */
@RunWith(RobolectricTestRunner.class)
public class APStartExample {

    @Test
    public void demarrer() throws Exception {
        // Integer.getInteger reads the api.port system property and falls back to 8089 when it is
        // unset or not an integer.
        APApiServer serveur = APApiServer.start(Integer.getInteger("api.port", 8089));
        // getPort gives the port the server actually bound. The host is a static field, so it must
        // be set before the activity is built.
        APWebServicesConstantes.kURLHost = "http://127.0.0.1:" + serveur.getPort() + "/";
        System.out.println("API de remplacement : " + APWebServicesConstantes.kURLHost);

        // L'activité de lancement, lue dans le manifeste
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent's component names the activity class, so the test follows the manifest
        // rather than a hard-coded class.
        Intent lanceur = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> classe = Class.forName(lanceur.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(classe, lanceur).setup().get();
        // Fifty rounds of idle plus a 20 ms sleep, about one second in all, let work posted from
        // other threads reach the main looper and run. No condition is checked.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View ecran = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to the bitmap's full size, whatever display
        // Robolectric emulates.
        ecran.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        ecran.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        ecran.draw(new Canvas(bitmap));
        // The path is relative to the working directory. It is made absolute so the printed
        // location is complete.
        File png = new File("target/ecran.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Écran : " + png);
        afficherTextes(ecran);
        serveur.stop();
    }

    // Affiche les textes visibles de l'écran
    private void afficherTextes(View vue) {
        // A hidden or gone view skips its whole subtree, since nothing under it is on screen.
        if (vue.getVisibility() != View.VISIBLE) {
            return;
        }
        // instanceof also matches TextView subclasses such as buttons.
        if (vue instanceof TextView && ((TextView) vue).getText().length() > 0) {
            System.out.println("  " + ((TextView) vue).getText());
        }
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                afficherTextes(((ViewGroup) vue).getChildAt(i));
            }
        }
    }
}
