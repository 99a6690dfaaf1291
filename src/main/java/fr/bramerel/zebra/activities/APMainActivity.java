/*
 * Hosts the app's screen stack and sets up what outlives any one screen: the side menu, the shared
 * image folder, the partner prices and opened notifications. onCreate sets the static image paths
 * and starts GetPrix before it shows the first screen, which is home when a client account id is
 * stored and login otherwise. Screens waiting for the camera, a signature or a permission are held
 * in the public fragment fields, and onActivityResult and onRequestPermissionsResult pass each
 * result to whichever of those fields is set. A notification that names an order leads, through
 * GetCommande, to that order's detail screen.
 */
package fr.bramerel.zebra.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.fragments.APAccueilFragment;
import fr.bramerel.zebra.fragments.APAchatPorteMonnaieFragment;
import fr.bramerel.zebra.fragments.APAvantagesFragment;
import fr.bramerel.zebra.fragments.APCGVFragment;
import fr.bramerel.zebra.fragments.APCommentCaMarcheFragment;
import fr.bramerel.zebra.fragments.APContactFragment;
import fr.bramerel.zebra.fragments.APControleFragment;
import fr.bramerel.zebra.fragments.APDemandeEnLigneFragment;
import fr.bramerel.zebra.fragments.APDetailFragment;
import fr.bramerel.zebra.fragments.APFaireControleFragment;
import fr.bramerel.zebra.fragments.APHistoriqueFragment;
import fr.bramerel.zebra.fragments.APInfoAchatFragment;
import fr.bramerel.zebra.fragments.APInscriptionFragment;
import fr.bramerel.zebra.fragments.APMesCollaborateursFragment;
import fr.bramerel.zebra.fragments.APMesFacturesFragment;
import fr.bramerel.zebra.fragments.APSeConnecterFragment;
import fr.bramerel.zebra.fragments.APSignatureFragment;
import fr.bramerel.zebra.fragments.APUpdatePhotoFragment;
import fr.bramerel.zebra.fragments.APUpdateSignatureFragment;
import fr.bramerel.zebra.fragments.APValiderPhotoFragment;
import fr.bramerel.zebra.fragments.APValiderSignatureFragement;
import fr.bramerel.zebra.fragments.SISAVFragment;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APIntent;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activité principale : le menu latéral, la pile des écrans (APSuperMainActivity), l'appareil photo,
 * le retour de la signature et les notifications push.
 */
public class APMainActivity extends APSuperMainActivity {

    public static int kPartenaireId = 5;

    // Types d'envoi d'une commande (typeEnvois)
    public static int kTypePhotoGratuite = 1;
    public static int kTypePhotoPoste = 2;
    public static int kTypeControle = 3;
    public static int kTypePhotoControlePoste = 4;
    public static int kTypePermis = 5;

    /**
     * Public so screens can open the side menu themselves, as APHistoriqueFragment does with
     * openDrawer(menuLayout).
     */
    public DrawerLayout drawerLayout;
    public View menuLayout;
    /**
     * Full-screen loading overlay shown around web calls; GetCommande and APHistoriqueFragment's
     * GetCommandes hide it first thing in onPostExecute, even when the call fails.
     */
    public View mainLoadingLayout;
    public LayoutInflater mInflater;
    public FirebaseAnalytics mFirebaseAnalytics;

    public APCommande currentCommande;
    public APIntent currentPrecommande;
    /**
     * Starts as kTypePermis. The Free photos and By post menu entries switch it to
     * kTypePhotoGratuite (1) or kTypePhotoPoste (2), and the Home entry leaves the last chosen
     * value in place.
     */
    public int typePhoto = kTypePermis;

    // Code promotionnel saisi sur l'écran d'achat
    public int idPromo;
    public String codePromo;

    // Tarifs lus au démarrage
    public double prixPermis;
    /**
     * These prices stay 0.0, the Java default, until GetPrix finishes, and they keep that value if
     * the call fails or its code is missing from the reply.
     */
    public double prixControle;
    public double prixSecondCodeAnts;

    // Écrans qui attendent l'appareil photo, la signature ou une permission
    public APAccueilFragment accueilFragment;
    /**
     * The routing methods below hand a result to the first non-null field in a fixed order, so
     * which screen gets a photo or permission result depends on which of these fields are set.
     */
    public APUpdatePhotoFragment updatePhotoFragment;
    public APUpdateSignatureFragment updateSignatureFragment;
    public APSignatureFragment signatureFragment;
    public APValiderSignatureFragement validerSignatureFragement;
    public APInfoAchatFragment infoAchatFragment;
    public APSeConnecterFragment seConnecterFragment;
    public APInscriptionFragment inscriptionFragment;
    public APValiderPhotoFragment validerPhotoFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_main);

        // Les notifications sont transmises à cette activité
        ((APApplication) getApplication()).mainActivity = this;

        mInflater = LayoutInflater.from(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        menuLayout = findViewById(R.id.menuLayout);
        mainLoadingLayout = findViewById(R.id.mainLoadingLayout);

        // Dossier des images, dans le dossier de données de l'appli
        String imagePath = getApplicationInfo().dataDir + "/images/";
        // mkdirs creates the folder and any missing parents and returns false if it already
        // exists, so every launch can call it.
        new File(imagePath).mkdirs();
        // The same path goes into the static IMAGE_PATH of each class that reads or writes images,
        // and it is in place before the first screen is created below.
        APWebServicesCommande.IMAGE_PATH = imagePath;
        APValiderPhotoFragment.IMAGE_PATH = imagePath;
        APSignatureFragment.IMAGE_PATH = imagePath;
        APValiderSignatureFragement.IMAGE_PATH = imagePath;

        // The listeners and the account email are set here; refreshMenu is public, so the email
        // label can be updated again later.
        initMenu();
        refreshMenu();

        // Prices load while the first screen appears, so any screen that reads them before the
        // task ends sees 0.0.
        new GetPrix().startTask();

        // A stored client account id counts as logged in and leads to the home screen; without one
        // the login screen is shown.
        if (new APAppPreferences(this).compteClientId() != null) {
            setFragment(new APAccueilFragment(), false);
        } else {
            setFragment(new APSeConnecterFragment(), false);
        }

        // Handles a notification that launched the activity; onNewIntent covers a notification
        // opened while the activity already exists.
        notificationOuverte(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        notificationOuverte(intent);
    }

    // Une notification ouverte arrive avec l'id de la commande et le message
    private void notificationOuverte(Intent intent) {
        // Only intents carrying a message extra count as notifications. A missing id_commande
        // gives null, and pushMessageReceive then leaves out the order button.
        if (intent.hasExtra("message")) {
            pushMessageReceive(intent.getStringExtra("id_commande"), "ok", intent.getStringExtra("message"));
        }
    }

    // Menu latéral : chaque entrée ouvre son écran et ferme le menu
    private void initMenu() {
        // Every id here must exist in activity_main, because each one is looked up and given the
        // shared listener below.
        int[] entrees = {R.id.menuAccueilTextView, R.id.menuHistoriqueTextView, R.id.menuDemandeEnLigneTextView,
                R.id.menuControleTextView, R.id.menuFaireControleTextView, R.id.menuGratuitesTextView,
                R.id.menuPosteTextView, R.id.menuPrecommandesTextView, R.id.menuPorteMonnaieTextView,
                R.id.menuCollaborateursTextView, R.id.menuFacturesTextView, R.id.menuSavTextView,
                R.id.menuMessagerieTextView, R.id.menuCommentCaMarcheTextView, R.id.menuAvantagesTextView,
                R.id.menuCgvTextView, R.id.menuContactTextView};
        // One listener serves every entry and tells them apart by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer closes before any navigation, so it is also closed for the messaging
                // entry, which leaves this activity.
                drawerLayout.closeDrawer(menuLayout);
                int id = v.getId();
                Fragment fragment;
                if (id == R.id.menuHistoriqueTextView) {
                    fragment = new APHistoriqueFragment();
                } else if (id == R.id.menuDemandeEnLigneTextView) {
                    fragment = new APDemandeEnLigneFragment();
                } else if (id == R.id.menuControleTextView) {
                    fragment = new APControleFragment();
                } else if (id == R.id.menuFaireControleTextView) {
                    fragment = new APFaireControleFragment();
                } else if (id == R.id.menuPrecommandesTextView) {
                    fragment = new APPrecommandesFragment();
                } else if (id == R.id.menuPorteMonnaieTextView) {
                    fragment = new APAchatPorteMonnaieFragment();
                } else if (id == R.id.menuCollaborateursTextView) {
                    fragment = new APMesCollaborateursFragment();
                } else if (id == R.id.menuFacturesTextView) {
                    fragment = new APMesFacturesFragment();
                } else if (id == R.id.menuSavTextView) {
                    fragment = new SISAVFragment();
                } else if (id == R.id.menuCommentCaMarcheTextView) {
                    fragment = new APCommentCaMarcheFragment();
                } else if (id == R.id.menuAvantagesTextView) {
                    fragment = new APAvantagesFragment();
                } else if (id == R.id.menuCgvTextView) {
                    fragment = new APCGVFragment();
                } else if (id == R.id.menuContactTextView) {
                    fragment = new APContactFragment();
                } else if (id == R.id.menuMessagerieTextView) {
                    // Messaging is a separate activity rather than a screen in this stack, so the
                    // method returns before setFragment.
                    startActivity(new Intent(APMainActivity.this, APMessagerieActivity.class));
                    return;
                } else {
                    // Accueil, photos gratuites ou par la poste
                    if (id == R.id.menuGratuitesTextView) {
                        typePhoto = kTypePhotoGratuite;
                    } else if (id == R.id.menuPosteTextView) {
                        typePhoto = kTypePhotoPoste;
                    }
                    // Example: tapping Free photos sets typePhoto to 1 and shows home; tapping
                    // Home afterwards keeps 1, because only the two photo entries change it.
                    fragment = new APAccueilFragment();
                }
                // Menu destinations go through setFragment with false, whereas order details
                // elsewhere go through pushFragment with true.
                setFragment(fragment, false);
            }
        };
        for (int entree : entrees) {
            findViewById(entree).setOnClickListener(listener);
        }
    }

    // Affiche dans le menu l'adresse email du compte
    public void refreshMenu() {
        // An absent email gives an empty label, so no earlier account's address stays visible.
        String email = new APAppPreferences(this).compteEmail();
        ((TextView) findViewById(R.id.menuEmailTextView)).setText(email != null ? email : "");
    }

    // Ouvre l'appareil photo du système ; la photo est écrite dans files/camera.jpg
    public void loadCamera() {
        // Every capture reuses this one file, so a new photo overwrites the last one;
        // onActivityResult copies it out to the image folder.
        File photo = new File(getFilesDir(), "camera.jpg");
        // The authority must match a FileProvider the app declares, and its paths must cover the
        // files folder.
        Uri uri = FileProvider.getUriForFile(this, "fr.bramerel.zebra.fileprovider", photo);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write through the content URI without needing its own access to this
        // folder.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Request code 1 is the value onActivityResult matches for a photo.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 123 is the request code of the signature activity, whose result carries the drawing as
        // encoded image bytes in the bitmap extra.
        if (requestCode == 123) {
            // Signature dessinée dans APSignatureActivity
            if (resultCode == RESULT_OK) {
                byte[] bytes = data.getByteArrayExtra("bitmap");
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The new-signature screen takes precedence; the update screen gets the bitmap
                // only when signatureFragment is null.
                if (signatureFragment != null) {
                    signatureFragment.validateBitmap(bitmap);
                } else if (updateSignatureFragment != null) {
                    updateSignatureFragment.validateBitmap(bitmap);
                }
            } else if (resultCode == RESULT_CANCELED && signatureFragment != null) {
                // A cancel is passed only to signatureFragment; the update screen is not told.
                signatureFragment.cancel();
            }
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            // Photo de l'appareil : la photo d'identité, ou la signature pour les écrans de signature
            File photo = new File(getFilesDir(), "camera.jpg");
            try {
                // The target file depends on which screens are set: any photo screen means an
                // identity photo, and otherwise the capture is stored as the signature image.
                if (accueilFragment != null || validerPhotoFragment != null || updatePhotoFragment != null) {
                    // REPLACE_EXISTING lets each capture overwrite the earlier files; without it
                    // Files.copy throws when the target already exists.
                    Files.copy(photo.toPath(), new File(APWebServicesCommande.IMAGE_PATH + "currentImage.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // La photo montrée est celle que les envois lisent
                    Files.copy(photo.toPath(), new File(APWebServicesCommande.IMAGE_PATH + "currentImagePresent.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.copy(photo.toPath(), new File(APWebServicesCommande.IMAGE_PATH + "currentSignature.jpg").toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed copy skips the refresh, so no screen redraws from a file that was not
                // updated.
                return;
            }
            // Only the first set field in this order is refreshed. For example, with both
            // accueilFragment and signatureFragment set, only the home screen refreshes.
            if (accueilFragment != null) {
                accueilFragment.refresh();
            } else if (validerPhotoFragment != null) {
                validerPhotoFragment.refresh();
            } else if (updatePhotoFragment != null) {
                updatePhotoFragment.refresh();
            } else if (signatureFragment != null) {
                signatureFragment.refresh();
            } else if (validerSignatureFragement != null) {
                validerSignatureFragement.refresh();
            } else if (updateSignatureFragment != null) {
                updateSignatureFragment.refresh();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only codes 123 and 124 are forwarded; any other code stops after the default handling.
        if (requestCode != 123 && requestCode != 124) {
            return;
        }
        // Order matters: the first non-null screen receives the result and the loop returns, so
        // the screens after it never see it.
        Fragment[] fragments = {accueilFragment, validerPhotoFragment, validerSignatureFragement, signatureFragment, updatePhotoFragment, updateSignatureFragment};
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
        }
    }

    // Notification reçue : le message, et la commande concernée à voir
    public void pushMessageReceive(final String idCommande, String status, String message) {
        // OK is always present and only dismisses; the order button is added only when the
        // notification named an order.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setNegativeButton(R.string.OK, null);
        if (idCommande != null) {
            builder.setPositiveButton(R.string.Voir_la_commande, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The overlay stays up until GetCommande's onPostExecute hides it.
                    mainLoadingLayout.setVisibility(View.VISIBLE);
                    GetCommande getCommande = new GetCommande();
                    // The id is set before startTask so the task already holds it when the reply
                    // comes back.
                    getCommande.idCommande = idCommande;
                    getCommande.startTask();
                }
            });
        }
        builder.show();
    }

    /**
     * Tarifs du partenaire : leurs prix et les identifiants que les paiements envoient.
     */
    public class GetPrix extends APAsyncTask {
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.getPrix(APMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A failed call, or a reply without a data array, leaves the prices and the saved ids
            // unchanged.
            if (resultFlux == null || resultFlux.getDataArray() == null) {
                return;
            }
            APAppPreferences prefs = new APAppPreferences(APMainActivity.this);
            JSONArray tarifs = resultFlux.getDataArray();
            for (int i = 0; i < tarifs.length(); i++) {
                JSONObject tarif = tarifs.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (tarif == null) {
                    continue;
                }
                // optString gives an empty string when code is absent, which matches no branch, so
                // the entry is ignored, as are unknown codes.
                String code = tarif.optString("code");
                if (code.equals("permis")) {
                    // optDouble gives NaN when prix is absent. optInt gives 0 when id is absent,
                    // and that 0 is saved.
                    prixPermis = tarif.optDouble("prix");
                    prefs.saveTarifIdPermis(tarif.optInt("id"));
                } else if (code.equals("controle")) {
                    // Only the control price is kept; no id is saved for it.
                    prixControle = tarif.optDouble("prix");
                } else if (code.equals("second_code_ants")) {
                    prixSecondCodeAnts = tarif.optDouble("prix");
                    prefs.saveTarifIdSecondeAnts(tarif.optInt("id"));
                }
            }
        }
    }

    /**
     * Commande d'une notification, prise dans les commandes du client, puis son détail.
     */
    public class GetCommande extends APAsyncTask {
        public String idCommande;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // The reply lists all of the client's orders, and the wanted one is picked out by the
            // search below.
            resultFlux = APWebServicesCommande.getCommandes(APMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hidden first, so the overlay clears even when the call fails or no order matches.
            mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux == null || resultFlux.getDataArray() == null) {
                return;
            }
            for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                JSONObject json = resultFlux.getDataArray().optJSONObject(i);
                // Ids are compared as text: an idCommande of "42" matches an entry whose id is the
                // number 42 or the string "42", because optString turns a number into text.
                if (json != null && idCommande.equals(json.optString("id"))) {
                    APDetailFragment detailFragment = new APDetailFragment();
                    detailFragment.commande = APHistoriqueFragment.parseCommande(json);
                    // Only the first match opens. With no match, the overlay closes and nothing
                    // else happens.
                    pushFragment(detailFragment, true);
                    return;
                }
            }
        }
    }
}
