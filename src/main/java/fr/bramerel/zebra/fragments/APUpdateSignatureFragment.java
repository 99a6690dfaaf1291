/*
 * Shows a refused order's screen, lets the user produce a new signature and sends it to the
 * server. The signature button registers this fragment with the host activity and starts
 * APSignatureActivity with request code 123. validateBitmap, handed the drawn bitmap, writes it to
 * currentSignature.jpg and calls refresh, which shows the file and reveals the send button.
 * Sending shows the loading overlay and runs MiseAJourSignature, which ends in a confirmation
 * dialog and a return, or in showError. The commande field must be set before the view is created.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.activities.APSignatureActivity;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Nouvelle signature d'une commande dont la signature a été refusée : dessinée dans
 * APSignatureActivity, montrée, puis envoyée au serveur.
 */
public class APUpdateSignatureFragment extends APErreurFragment {

    /**
     * Must be assigned before the fragment is shown, because initViews puts its document id in the
     * title and the upload task sends it.
     */
    public APCommande commande;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_update_signature, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view and the inherited activity field both exist at this point, and initViews uses
        // both.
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
        // The string resource and the document id are concatenated with no separator.
        titreTextView.setText(getString(R.string.Commande_n) + commande.getDocumentId());

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView btnSignatureTextView = (TextView) getView().findViewById(R.id.btnSignatureTextView);
        btnSignatureTextView.setTypeface(APFonts.getLatoBold(activity));
        btnSignatureTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadPickerSignature();
            }
        });

        // Le bouton d'envoi n'apparaît qu'une fois la nouvelle signature faite (refresh)
        TextView envoyerTextView = (TextView) getView().findViewById(R.id.envoyerTextView);
        envoyerTextView.setTypeface(APFonts.getLatoBold(activity));
        envoyerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shown before the task starts and hidden in onPostExecute on both success and
                // failure.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                new MiseAJourSignature().startTask();
            }
        });

        initErreur();
    }

    /**
     * Signature faite : currentSignature.jpg est montrée (écrite par validateBitmap, ou par
     * APMainActivity depuis l'appareil photo).
     */
    public void refresh() {
        ImageView signatureImageView = (ImageView) getView().findViewById(R.id.signatureImageView);
        // If the file is absent or unreadable, decodeFile returns null and the image view is
        // cleared.
        signatureImageView.setImageBitmap(BitmapFactory.decodeFile(APWebServicesCommande.IMAGE_PATH + "currentSignature.jpg"));
        getView().findViewById(R.id.envoyerTextView).setVisibility(View.VISIBLE);
    }

    public void loadPickerSignature() {
        // APMainActivity donne la signature (requête 123) à cet écran
        activity.signatureFragment = null;
        // The plain signature screen's reference is cleared, so the activity's result handling
        // reaches this fragment and not the other one.
        activity.updateSignatureFragment = this;
        Intent intent = new Intent(activity, APSignatureActivity.class);
        // Started from the activity rather than the fragment, so the result arrives in the
        // activity's onActivityResult with code 123, and the activity has to forward it here.
        getActivity().startActivityForResult(intent, 123);
    }

    /**
     * Signature dessinée : écrite en JPEG qualité 100 dans currentSignature.jpg, le fichier envoyé.
     */
    public void validateBitmap(Bitmap bitmap) {
        try {
            // Opening without append truncates the file, so each new signature replaces the
            // previous one.
            FileOutputStream destination = new FileOutputStream(new File(APWebServicesCommande.IMAGE_PATH + "currentSignature.jpg"));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, destination);
            destination.flush();
            destination.close();
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure, the method returns before refresh, so the shown image and the
            // send button keep their earlier state.
            errorTextView.setText(getString(R.string.error_message));
            showErrorView();
            return;
        }
        // Called only after the stream is flushed and closed, because refresh decodes this same
        // file.
        refresh();
    }

    /**
     * Envoi de la nouvelle signature ; en cas de succès, un message puis retour au détail.
     */
    public class MiseAJourSignature extends APAsyncTask {

        /**
         * Filled in the background and read on the UI thread. A null value is treated as a
         * failure.
         */
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.miseAJourSigna(commande, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // Sans réponse du serveur, le résultat n'a pas de données : seul un succès en a
            if (resultFlux != null && resultFlux.getData() != null) {
                // The dialog cannot be cancelled, so leaving the screen goes through the OK
                // button.
                new AlertDialog.Builder(activity).setCancelable(false).setMessage(activity.getString(R.string.update_signature_envoyee)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.back(true);
                    }
                }).show();
            } else {
                // Failures, a null result included, are handed to the parent's showError.
                showError(resultFlux);
            }
        }
    }
}
