/*
 * Shows a refused order's screen, lets the user take a new photo and sends it to the server. The
 * photo button registers this fragment with the host activity as the one that receives the camera
 * result and the permission answers, then opens the camera once both permissions are granted. When
 * the activity later calls refresh, the image appears and the send button shows. Sending shows the
 * shared loading overlay and runs MiseAJourPhoto, whose result either ends in a dialog and a
 * return or is passed to the parent's showError. The commande field must be set before the view is
 * created.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

/**
 * Nouvelle photo d'une commande dont la photo a été refusée : prise avec l'appareil photo, montrée,
 * puis envoyée au serveur.
 */
public class APUpdatePhotoFragment extends APErreurFragment {

    /**
     * Must be assigned by the caller before the fragment is shown, because initViews reads it for
     * the title and the upload task sends it.
     */
    public APCommande commande;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_photo, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here because the view is inflated and the inherited activity field is available by
        // now, and initViews needs both.
        initViews();
    }

    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));
        // The resource text and the document id are joined with no separator added here.
        titreTextView.setText(getString(R.string.Commande_n) + commande.getDocumentId());

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView btnPhotoTextView = (TextView) getView().findViewById(R.id.btnPhotoTextView);
        btnPhotoTextView.setTypeface(APFonts.getLatoBold(activity));
        btnPhotoTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadPickerPhoto();
            }
        });

        // Le bouton d'envoi n'apparaît qu'une fois la nouvelle photo prise (refresh)
        TextView envoyerTextView = (TextView) getView().findViewById(R.id.envoyerTextView);
        envoyerTextView.setTypeface(APFonts.getLatoBold(activity));
        envoyerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The overlay blocks the screen during the upload, and onPostExecute hides it in
                // both outcomes.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                new MiseAJourPhoto().startTask();
            }
        });

        initErreur();
    }

    /**
     * Photo prise : APMainActivity l'a copiée dans currentImage.jpg (montrée) et
     * currentImagePresent.jpg (envoyée).
     */
    public void refresh() {
        ImageView userImageView = (ImageView) getView().findViewById(R.id.userImageView);
        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // image view empty.
        userImageView.setImageBitmap(BitmapFactory.decodeFile(APWebServicesCommande.IMAGE_PATH + "currentImage.jpg"));
        getView().findViewById(R.id.envoyerTextView).setVisibility(View.VISIBLE);
    }

    public void loadPickerPhoto() {
        // Seul cet écran reçoit la photo et la réponse des permissions
        activity.accueilFragment = null;
        activity.validerPhotoFragment = null;
        activity.signatureFragment = null;
        activity.validerSignatureFragement = null;
        activity.updateSignatureFragment = null;
        activity.infoAchatFragment = null;
        activity.seConnecterFragment = null;
        activity.inscriptionFragment = null;
        // Must be set before loadCamera, because the activity routes the camera result and the
        // permission answers through this reference.
        activity.updatePhotoFragment = this;
        // Short-circuit order means one permission is requested at a time: on a device without
        // either grant, storage is requested (123), its grant calls back here, the camera is
        // requested (124), and that grant calls back again and opens the camera. From Android 10,
        // storage always passes, so only the camera is asked for.
        if (APUtils.checkPermission(activity) && APUtils.checkPermissionVideo(activity)) {
            activity.loadCamera();
        }
    }

    // Permission accordée (codes 123 et 124) : on vérifie de nouveau puis on ouvre l'appareil
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each request asks for a single permission, so only the first result is read. After a
        // refusal nothing happens until the button is tapped again, which asks again.
        if ((requestCode == 123 || requestCode == 124) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadPickerPhoto();
        }
    }

    /**
     * Envoi de la nouvelle photo ; en cas de succès, un message puis retour au détail.
     */
    public class MiseAJourPhoto extends APAsyncTask {

        /**
         * Written on the background thread and read in onPostExecute. It stays null if the web
         * call returns null, and that counts as a failure.
         */
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.miseAJourPhoto(commande, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // Sans réponse du serveur, le résultat n'a pas de données : seul un succès en a
            if (resultFlux != null && resultFlux.getData() != null) {
                // The dialog cannot be cancelled, so the return to the previous screen only
                // happens through OK.
                new AlertDialog.Builder(activity).setCancelable(false).setMessage(activity.getString(R.string.update_photo_envoyee)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.back(true);
                    }
                }).show();
            } else {
                // Every failure goes to the parent's showError, including a null result.
                showError(resultFlux);
            }
        }
    }
}
