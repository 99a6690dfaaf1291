/*
 * Signature step of an order. As soon as its view is ready it launches APSignatureActivity, and
 * the drawn bitmap comes back through validateBitmap. That method saves it as a JPEG, attaches it
 * to the activity's current order and moves to the next form, chosen by whether a pre-order is
 * pending and by the photo type. Before each launch the fragment registers itself as
 * activity.signatureFragment, because the request goes through the activity's
 * startActivityForResult, so the result reaches the activity rather than this fragment.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.activities.APSignatureActivity;
import fr.bramerel.zebra.utils.APFonts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class APSignatureFragment extends Fragment {

    /**
     * Fixed directory; validateBitmap writes currentSignature.jpg here, replacing any earlier
     * signature file.
     */
    public static String IMAGE_PATH = "/data/data/fr.bramerel.zebra/images/";

    private APMainActivity activity;

    public boolean isBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (APMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signature, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    public void initViews() {
        ImageView backImageView = (ImageView)getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView contentTextView = (TextView) getView().findViewById(R.id.contentTextView);
        contentTextView.setTypeface(APFonts.getLatoBold(activity));

        TextView content2TextView = (TextView) getView().findViewById(R.id.content2TextView);
        content2TextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView btnPhotoImageView = (ImageView)getView().findViewById(R.id.btnPhotoImageView);
        btnPhotoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadPickerPhoto();
            }
        });

        // Called at the end of initViews, so the signature screen opens as soon as this fragment's
        // view is ready, with no tap needed.
        loadPickerPhoto();
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("LOGDEV ONERESUME");
    }

    public void loadPickerPhoto() {
        // Signature
        activity.signatureFragment = this;
        Intent intent = new Intent(activity, APSignatureActivity.class);
        // Request code 123 is sent through the activity, not the fragment, so this fragment's
        // onActivityResult does not get the result.
        getActivity().startActivityForResult(intent, 123);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Codes 123 and 124 both launch the signature screen again once the first permission
            // is granted; a denied or cancelled request, with empty arrays, does nothing.
            case 123: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                return;
            }

            case 124: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                }
                return;
            }

        }
    }

    public void cancel() {
        activity.back(false);
    }

    /**
     * Saves the bitmap, attaches it to activity.currentCommande, pops this fragment and pushes the
     * next form. A write failure shows an alert and leaves the user here.
     */
    public void validateBitmap(Bitmap bitmap) {
        File destFile = new File(IMAGE_PATH + "currentSignature.jpg");
        try {
            FileOutputStream destination = new FileOutputStream(destFile);
            // JPEG at quality 100, written over the same file name each time.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, destination);
            destination.flush();
            destination.close();
        } catch (IOException e) {
            // Signature non enregistrée : l'erreur est montrée et l'écran reste pour la refaire
            new AlertDialog.Builder(activity).setMessage(R.string.error_message).setPositiveButton(R.string.OK, null).show();
            return;
        }
        // Reached only after a successful write. The fragment is popped before the next screen is
        // pushed, so going back from that screen skips the signature step.
        activity.currentCommande.setSignature(destFile);
        activity.back(false);
        // With a pending pre-order, its customer fields are copied into the order and the
        // pre-order is cleared, which sends the user to the purchase info form. Otherwise the
        // postal photo types go to the postal info form and all other types go to the general
        // order info form.
        if (activity.currentPrecommande != null) {
            activity.currentCommande.setEmail(activity.currentPrecommande.getEmail());
            activity.currentCommande.setNom(activity.currentPrecommande.getLastname());
            activity.currentCommande.setPrenom(activity.currentPrecommande.getFirstname());
            activity.currentCommande.setTelephone(activity.currentPrecommande.getTelephone());
            activity.currentCommande.setCodePostal(activity.currentPrecommande.getCodePostal());
            activity.currentCommande.setIntentId(activity.currentPrecommande.getIntentId());
            activity.currentPrecommande = null;
            APInfoAchatFragment infoAchatFragment = new APInfoAchatFragment();
            activity.pushFragment(infoAchatFragment, true);
        } else if (activity.typePhoto == APMainActivity.kTypePhotoPoste || activity.typePhoto == APMainActivity.kTypePhotoControlePoste) {
            activity.pushFragment(new APCommandeInfosPosteFragment(), true);
        } else {
            APCommandeInfosFragment commandeInfosFragment = new APCommandeInfosFragment();
            activity.pushFragment(commandeInfosFragment, true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Pushes the signature validation screen on top of this one.
     */
    public void refresh() {
        APValiderSignatureFragement validerSignatureFragement = new APValiderSignatureFragement();
        activity.pushFragment(validerSignatureFragement, true);
    }

}
