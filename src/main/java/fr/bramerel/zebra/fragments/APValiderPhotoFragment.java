package fr.bramerel.zebra.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

/**
 * Preview screen for the captured photo. Validating it starts a new order, and envoyerGratuit
 * submits a free order through two chained tasks.
 */
public class APValiderPhotoFragment extends Fragment {

    /**
     * Fixed directory for currentImage.jpg. The signature screen reads currentSignature.jpg from
     * the same directory.
     */
    public static String IMAGE_PATH = "/data/data/fr.bramerel.zebra/images/";
    private APMainActivity activity;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;

    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be APMainActivity; any other activity makes this cast throw
        // ClassCastException.
        this.activity = (APMainActivity) context;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_valider_photo, viewGroup, false);
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // initViews relies on getView(), which is only non-null once onCreateView has returned a
        // view.
        initViews();
    }

    public void initViews() {
        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                APValiderPhotoFragment.this.activity.back(true);
            }
        });
        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(this.activity));
        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                APValiderPhotoFragment.this.activity.drawerLayout.openDrawer(APValiderPhotoFragment.this.activity.menuLayout);
            }
        });
        ((ImageView) getView().findViewById(R.id.userImageView)).setImageBitmap(BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImage.jpg").getAbsolutePath()));
        TextView textView = (TextView) getView().findViewById(R.id.validerTextView);
        textView.setTypeface(APFonts.getLatoBold(this.activity));
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                APValiderPhotoFragment.this.validerAction();
            }
        });
        TextView textView2 = (TextView) getView().findViewById(R.id.nonTextView);
        textView2.setTypeface(APFonts.getLatoRegular(this.activity));
        textView2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                APValiderPhotoFragment.this.loadPickerPhoto();
            }
        });
        ((ImageView) getView().findViewById(R.id.btnPhotoImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                APValiderPhotoFragment.this.loadPickerPhoto();
            }
        });
        this.errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        this.errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        final RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so the layout has been measured first. Before that pass, getHeight() returns 0.
        relativeLayout.post(new Runnable() {
            public void run() {
                // A width of -1 is MATCH_PARENT. The height is 58 dp, the same distance
                // showErrorView and closeErrorView animate by.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, APUtils.getValueInDP(APValiderPhotoFragment.this.activity, 58));
                // Puts the bar's top just below the screen's bottom edge, so it starts hidden. For
                // example, a height of 1920 px gives a top margin of 1921 px.
                layoutParams.setMargins(0, relativeLayout.getHeight() + 1, 0, 0);
                APValiderPhotoFragment.this.errorLinearLayout.setLayoutParams(layoutParams);
            }
        });
        ((TextView) getView().findViewById(R.id.visageTextView)).setTypeface(APFonts.getLatoBold(this.activity));
    }

    /**
     * Re-reads the same file after a new capture. If the file is missing, decodeFile yields null
     * and the preview is cleared.
     */
    public void refresh() {
        ((ImageView) getView().findViewById(R.id.userImageView)).setImageBitmap(BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentImage.jpg").getAbsolutePath()));
    }

    public void loadPickerPhoto() {
        // Set before the permission check as well, so the reference is in place whether or not the
        // camera starts now.
        this.activity.validerPhotoFragment = this;
        if (APUtils.checkPermission(this.activity) && APUtils.checkPermissionVideo(this.activity)) {
            this.activity.validerPhotoFragment = this;
            // Only this fragment's reference is kept among the ones listed before the camera
            // opens.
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
     * Request codes 123 and 124 come back here. Only the first result is checked, and 0 is
     * PERMISSION_GRANTED. An empty result array, such as a cancelled request, does nothing. A
     * retry re-checks both permissions.
     */
    public void onRequestPermissionsResult(int i, String[] strArr, int[] iArr) {
        switch (i) {
            case 123:
                if (iArr.length > 0 && iArr[0] == 0) {
                    loadPickerPhoto();
                    return;
                }
                return;
            case 124:
                if (iArr.length > 0 && iArr[0] == 0) {
                    loadPickerPhoto();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
    }

    /**
     * Replaces any existing currentCommande, so earlier order data is dropped. The signature
     * screen then builds on this new order.
     */
    private void validerAction() {
        File file = new File(IMAGE_PATH + "currentImage.jpg");
        this.activity.currentCommande = new APCommande();
        this.activity.currentCommande.setImage(file);
        new APAppPreferences(this.activity);
        if (this.activity.typePhoto == APMainActivity.kTypePhotoGratuite) {
            envoyerGratuit();
            return;
        }
        this.activity.pushFragment(new APSignatureFragment(), true);
    }

    /**
     * Requires currentCommande to be set, as validerAction does. The name and phone are sent
     * empty, and only the account email identifies the customer. The loading overlay shown here is
     * hidden by Inscription on failure, otherwise by SetCommande.
     */
    public void envoyerGratuit() {
        APAppPreferences aPAppPreferences = new APAppPreferences(this.activity);
        this.activity.currentCommande.setEmail(aPAppPreferences.compteEmail());
        this.activity.currentCommande.setNom("");
        this.activity.currentCommande.setPrenom("");
        this.activity.currentCommande.setTelephone("");
        this.activity.currentCommande.setTypeEnvoi(1);
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new Inscription().startTask();
    }

    public void showErrorView() {
        // Skipped while the bar is still showing, including the 300 ms closing slide, since the
        // bar only becomes GONE when that slide ends.
        if (this.errorLinearLayout.getVisibility() != View.VISIBLE) {
            this.errorLinearLayout.setVisibility(View.VISIBLE);
            // translationY is absolute. -58 dp lifts the bar by its own height into view.
            ObjectAnimator duration = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", new float[]{(float) (-APUtils.getValueInDP(this.activity, 58))});
            duration.setDuration(300);
            duration.start();
            // The bar closes itself after 5 s. The Handler uses the calling thread's looper, which
            // here is the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    APValiderPhotoFragment.this.closeErrorView();
                }
            }, 5000);
        }
    }

    public void closeErrorView() {
        if (this.errorLinearLayout.getVisibility() != View.GONE) {
            // Animates from the shown position of -58 dp to +58 dp. The next show slides up from
            // there.
            ObjectAnimator duration = ObjectAnimator.ofFloat(this.errorLinearLayout, "translationY", new float[]{(float) APUtils.getValueInDP(this.activity, 58)});
            duration.setDuration(300);
            duration.start();
            duration.addListener(new Animator.AnimatorListener() {
                public void onAnimationCancel(Animator animator) {
                }

                public void onAnimationRepeat(Animator animator) {
                }

                public void onAnimationStart(Animator animator) {
                }

                // GONE is set only after the slide, so the bar stays visible while it moves.
                public void onAnimationEnd(Animator animator) {
                    APValiderPhotoFragment.this.errorLinearLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * First step: creates the free order on the server. On success the overlay stays up and
     * SetCommande runs next.
     */
    public class Inscription extends APAsyncTask {
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voidArr) {
            this.resultFlux = APWebServicesCommande.addCommandeGratuite(APValiderPhotoFragment.this.activity);
            return null;
        }

        protected void onPostExecute(Void voidR) {
            if (this.resultFlux == null || this.resultFlux.isError()) {
                APResultFlux aPResultFlux = this.resultFlux;
                // A positive code selects the string resource "error_" + code, e.g. code 7 gives
                // error_7. A null result or a code of 0 or below shows the generic message.
                if (aPResultFlux == null || aPResultFlux.getCode() <= 0) {
                    APValiderPhotoFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);
                    APValiderPhotoFragment.this.errorTextView.setText(APValiderPhotoFragment.this.activity.getString(R.string.error_message));
                    APValiderPhotoFragment.this.showErrorView();
                    return;
                }
                APValiderPhotoFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);
                APValiderPhotoFragment.this.errorTextView.setText(APUtils.getStringResourceByName("error_" + this.resultFlux.getCode(), APValiderPhotoFragment.this.activity));
                APValiderPhotoFragment.this.showErrorView();
                return;
            }
            try {
                // If "id" is missing, the exception is only logged and SetCommande still runs
                // without a new document id.
                APValiderPhotoFragment.this.activity.currentCommande.setDocumentId(this.resultFlux.getData().getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            System.out.println("setCommande 0");
            new SetCommande().startTask();
        }
    }

    /**
     * Second step: sends currentCommande. The overlay is hidden first, whatever the outcome.
     */
    public class SetCommande extends APAsyncTask {
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voidArr) {
            System.out.println("setCommande");
            this.resultFlux = APWebServicesCommande.setCommande(APValiderPhotoFragment.this.activity.currentCommande, APValiderPhotoFragment.this.activity);
            return null;
        }

        protected void onPostExecute(Void voidR) {
            APValiderPhotoFragment.this.activity.mainLoadingLayout.setVisibility(View.GONE);
            APResultFlux aPResultFlux = this.resultFlux;
            if (aPResultFlux == null || aPResultFlux.isError()) {
                APResultFlux aPResultFlux2 = this.resultFlux;
                if (aPResultFlux2 == null || aPResultFlux2.getCode() <= 0) {
                    APValiderPhotoFragment.this.errorTextView.setText(APValiderPhotoFragment.this.activity.getString(R.string.error_message));
                    APValiderPhotoFragment.this.showErrorView();
                } else {
                    APValiderPhotoFragment.this.errorTextView.setText(APUtils.getStringResourceByName("error_" + this.resultFlux.getCode(), APValiderPhotoFragment.this.activity));
                    APValiderPhotoFragment.this.showErrorView();
                }
            } else if (APValiderPhotoFragment.this.activity.typePhoto == APMainActivity.kTypePhotoGratuite) {
                // This dialog can be cancelled. Dismissing it without OK skips the share prompt
                // and the move to the history screen.
                new AlertDialog.Builder(APValiderPhotoFragment.this.activity).setMessage(APValiderPhotoFragment.this.activity.getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Not cancellable, so the user can only leave through JE_DIFFUSE.
                        new AlertDialog.Builder(APValiderPhotoFragment.this.activity).setCancelable(false).setMessage(APValiderPhotoFragment.this.activity.getString(R.string.Partagez_le_service_autour_de_vous)).setPositiveButton(R.string.JE_DIFFUSE, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Bundle bundle = new Bundle();
                                bundle.putString("item_id", "id-Share");
                                bundle.putString("item_name", "JeDiffuse");
                                bundle.putString("content_type", "clic");
                                APValiderPhotoFragment.this.activity.mFirebaseAnalytics.logEvent("select_content", bundle);
                                Intent intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.SUBJECT", APValiderPhotoFragment.this.activity.getString(R.string.SUBJECT_SHARE));
                                intent.putExtra("android.intent.extra.TEXT", APValiderPhotoFragment.this.activity.getString(R.string.TEXT_SHARE));
                                APValiderPhotoFragment.this.activity.startActivity(Intent.createChooser(intent, APValiderPhotoFragment.this.activity.getString(R.string.JE_DIFFUSE)));
                                // Replaces the screen with the history after the share chooser is
                                // launched, whether or not anything is shared.
                                APValiderPhotoFragment.this.activity.setFragment(new APHistoriqueFragment(), false);
                            }
                        }).show();
                    }
                }).show();
            }
        }
    }
}
