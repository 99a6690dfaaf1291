/*
 * Shows the captured photo from a fixed file in the app's image folder and lets the user confirm
 * it or take it again. Confirming creates a new order on the host activity that carries the image
 * file. For the free photo type, the order is sent straight away by two chained tasks: Inscription
 * creates the free order, and when it succeeds it starts SetCommande. For any other type,
 * confirming pushes the signature screen. Taking the photo again goes through loadPickerPhoto.
 * Failures show a 58 dp error banner that slides up from below the layout and closes itself after
 * five seconds.
 */
package fr.bramerel.zebra.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.io.File;

import org.json.JSONException;

public class APValiderPhotoFragment extends Fragment {

    /**
     * Directory holding the working image files; the photo shown, refreshed and attached to the
     * order is always currentImage.jpg inside it.
     */
    public static String IMAGE_PATH = "/data/data/fr.bramerel.zebra/images/";
    private APMainActivity activity;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;

    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be APMainActivity, or a ClassCastException is thrown here;
        // every later method reaches the shared order, navigation and loading layout through this
        // reference.
        this.activity = (APMainActivity) context;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_valider_photo, viewGroup, false);
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // initViews calls getView() throughout, so it must run only after onCreateView has
        // returned the inflated layout, as it does at this point.
        initViews();
    }

    public void initViews() {
        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.back(true);
            }
        });
        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(this.activity));
        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });
        ((ImageView) getView().findViewById(R.id.userImageView)).setImageBitmap(BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImage.jpg").getAbsolutePath()));
        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(APFonts.getLatoBold(this.activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                validerAction();
            }
        });
        // The "non" button does not go back; like the camera icon below, it starts a new capture
        // through loadPickerPhoto.
        TextView nonTextView = (TextView) getView().findViewById(R.id.nonTextView);
        nonTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        nonTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadPickerPhoto();
            }
        });
        ((ImageView) getView().findViewById(R.id.btnPhotoImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadPickerPhoto();
            }
        });
        // Both error fields are kept for the banner methods and the tasks' onPostExecute, which
        // set the text and then show the banner.
        this.errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        this.errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posting defers the work until after layout, so generalLayout.getHeight() returns the
        // measured height rather than 0; a top margin of height + 1 (e.g. 1200 px gives 1201)
        // places the banner just below the bottom edge, out of sight.
        generalLayout.post(new Runnable() {
            public void run() {
                // The height is 58 dp, the same distance showErrorView and closeErrorView
                // animate by.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                layoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(layoutParams);
            }
        });
        ((TextView) getView().findViewById(R.id.visageTextView)).setTypeface(APFonts.getLatoBold(this.activity));
    }

    /**
     * Decodes currentImage.jpg from disk again, so a new capture written to the same path appears
     * without recreating the fragment; a missing or unreadable file decodes to null and leaves the
     * image empty.
     */
    public void refresh() {
        ((ImageView) getView().findViewById(R.id.userImageView)).setImageBitmap(BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImage.jpg").getAbsolutePath()));
    }

    /**
     * The fragment registers itself on the activity before the permission checks, so the reference
     * is set even when a check returns false; the listed fragment references are cleared and the
     * camera is launched only when both checks return true.
     */
    public void loadPickerPhoto() {
        this.activity.validerPhotoFragment = this;
        if (APUtils.checkPermission(this.activity) && APUtils.checkPermissionVideo(this.activity)) {
            this.activity.validerPhotoFragment = this;
            this.activity.infoAchatFragment = null;
            this.activity.seConnecterFragment = null;
            this.activity.inscriptionFragment = null;
            this.activity.signatureFragment = null;
            this.activity.accueilFragment = null;
            this.activity.validerSignatureFragement = null;
            this.activity.updateSignatureFragment = null;
            this.activity.updatePhotoFragment = null;
            this.activity.loadCamera();
        }
    }

    /**
     * Request codes 123 and 124 come back here. Only the first result is checked. An empty result
     * array, such as a cancelled request, does nothing. A retry re-checks both permissions.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 123:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                    return;
                }
                return;
            case 124:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadPickerPhoto();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A fresh APCommande replaces any order already on the activity, so values from an earlier
     * order are dropped and only the image is set here; the signature screen or envoyerGratuit
     * fills in the rest.
     */
    private void validerAction() {
        File file = new File(IMAGE_PATH + "currentImage.jpg");
        this.activity.currentCommande = new APCommande();
        this.activity.currentCommande.setImage(file);
        if (this.activity.typePhoto == APMainActivity.kTypePhotoGratuite) {
            envoyerGratuit();
            return;
        }
        this.activity.pushFragment(new APSignatureFragment(), true);
    }

    /**
     * A free order carries the stored account email with empty name, first name and phone. The
     * loading layout shown here is hidden by Inscription if it fails, or by SetCommande when it
     * finishes.
     */
    public void envoyerGratuit() {
        APAppPreferences appPreferences = new APAppPreferences(this.activity);
        this.activity.currentCommande.setEmail(appPreferences.compteEmail());
        this.activity.currentCommande.setNom("");
        this.activity.currentCommande.setPrenom("");
        this.activity.currentCommande.setTelephone("");
        this.activity.currentCommande.setTypeEnvoi(APMainActivity.kTypePhotoGratuite);
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new Inscription().startTask();
    }

    /**
     * The visibility check stops a second error from starting another slide and timer while the
     * banner is visible, though the caller has already replaced the text. The banner rises by its
     * own 58 dp height, and after 5000 ms closeErrorView starts the reverse slide.
     */
    public void showErrorView() {
        if (this.errorLinearLayout.getVisibility() != View.VISIBLE) {
            this.errorLinearLayout.setVisibility(View.VISIBLE);
            ObjectAnimator animation = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", -APUtils.getValueInDP(this.activity, 58));
            animation.setDuration(300);
            animation.start();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    closeErrorView();
                }
            }, 5000);
        }
    }

    /**
     * The banner is set to GONE only when the 300 ms slide ends, so a showErrorView call during
     * that slide still sees VISIBLE and returns without reopening the banner.
     */
    public void closeErrorView() {
        if (this.errorLinearLayout.getVisibility() != View.GONE) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", APUtils.getValueInDP(this.activity, 58));
            animation.setDuration(300);
            animation.start();
            animation.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationStart(Animator animator) {
                }

                public void onAnimationEnd(Animator animator) {
                    errorLinearLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Keeps the web-service result in resultFlux so that onPostExecute can read it once the task
     * ends.
     */
    public class Inscription extends APAsyncTask {
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... params) {
            this.resultFlux = APWebServicesCommande.addCommandeGratuite(activity);
            return null;
        }

        protected void onPostExecute(Void result) {
            // A null result or an error flag counts as failure. A code of zero or less shows the
            // generic message. A positive code looks up the string resource named "error_" plus
            // the code, e.g. code 12 reads error_12.
            if (this.resultFlux == null || this.resultFlux.isError()) {
                if (this.resultFlux == null || this.resultFlux.getCode() <= 0) {
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    errorTextView.setText(activity.getString(R.string.error_message));
                    showErrorView();
                    return;
                }
                activity.mainLoadingLayout.setVisibility(View.GONE);
                errorTextView.setText(APUtils.getStringResourceByName("error_" + this.resultFlux.getCode(), activity));
                showErrorView();
                return;
            }
            try {
                // The new order's id is read from the "id" field of the response data; if parsing
                // throws, the stack trace is printed and SetCommande still starts without the id.
                activity.currentCommande.setDocumentId(this.resultFlux.getData().getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            System.out.println("setCommande 0");
            new SetCommande().startTask();
        }
    }

    /**
     * Second task in the chain; it sends the whole current order, including the id set by
     * Inscription, and reports the result.
     */
    public class SetCommande extends APAsyncTask {
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... params) {
            System.out.println("setCommande");
            this.resultFlux = APWebServicesCommande.setCommande(activity.currentCommande, activity);
            return null;
        }

        protected void onPostExecute(Void result) {
            // The loading layout is hidden first, so it goes away whatever the outcome.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (this.resultFlux == null || this.resultFlux.isError()) {
                if (this.resultFlux == null || this.resultFlux.getCode() <= 0) {
                    errorTextView.setText(activity.getString(R.string.error_message));
                    showErrorView();
                } else {
                    errorTextView.setText(APUtils.getStringResourceByName("error_" + this.resultFlux.getCode(), activity));
                    showErrorView();
                }
            } else if (activity.typePhoto == APMainActivity.kTypePhotoGratuite) {
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The second dialog can't be cancelled, so the user leaves it only through
                        // the share button. That button logs an analytics event, opens a share
                        // chooser with the subject and text, then switches the activity to the
                        // history screen.
                        new AlertDialog.Builder(activity).setCancelable(false).setMessage(activity.getString(R.string.Partagez_le_service_autour_de_vous)).setPositiveButton(R.string.JE_DIFFUSE, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Bundle bundle = new Bundle();
                                bundle.putString("item_id", "id-Share");
                                bundle.putString("item_name", "JeDiffuse");
                                bundle.putString("content_type", "clic");
                                activity.mFirebaseAnalytics.logEvent("select_content", bundle);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.SUBJECT_SHARE));
                                intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.TEXT_SHARE));
                                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.JE_DIFFUSE)));
                                activity.setFragment(new APHistoriqueFragment(), false);
                            }
                        }).show();
                    }
                }).show();
            }
        }
    }
}
