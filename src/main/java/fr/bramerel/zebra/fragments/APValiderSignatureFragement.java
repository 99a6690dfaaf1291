/*
 * Shows the captured signature from a fixed file and lets the user confirm it or capture it again.
 * Confirming attaches the file to the order already held by the host activity, then chooses the
 * next screen. A pending pre-order goes to the purchase-info screen with its contact details
 * copied. Otherwise the photo type picks one of two order-info screens. Retakes go through
 * loadPickerPhoto. Errors use the same 58 dp banner that slides up from below the layout and
 * closes after five seconds.
 */
package fr.bramerel.zebra.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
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
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;

import java.io.File;

public class APValiderSignatureFragement extends Fragment {

    /**
     * Directory holding the working image files; the signature shown, refreshed and attached is
     * always currentSignature.jpg inside it.
     */
    public static String IMAGE_PATH = "/data/data/fr.bramerel.zebra/images/";
    private APMainActivity activity;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;

    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires an APMainActivity host, or a ClassCastException is thrown; later
        // methods read and change the shared order through it.
        this.activity = (APMainActivity) context;
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_valider_signature, viewGroup, false);
    }

    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // initViews depends on getView() being non-null, which holds once onCreateView has
        // returned the layout.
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
        ((ImageView) getView().findViewById(R.id.userImageView)).setImageBitmap(BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentSignature.jpg").getAbsolutePath()));
        TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        validerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                validerAction();
            }
        });
        ((ImageView) getView().findViewById(R.id.btnPhotoImageView)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loadPickerPhoto();
            }
        });
        this.errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        this.errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so that generalLayout has been measured; a top margin of its height + 1 keeps the
        // banner hidden just below the bottom edge until showErrorView slides it up.
        generalLayout.post(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                layoutParams.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Decodes currentSignature.jpg again so that a new capture saved to the same path appears; an
     * unreadable file leaves the image empty.
     */
    public void refresh() {
        ((ImageView) getView().findViewById(R.id.userImageView)).setImageBitmap(BitmapFactory.decodeFile(new File(IMAGE_PATH + "currentSignature.jpg").getAbsolutePath()));
    }

    /**
     * Registers this fragment before the checks, and clears the listed references and launches the
     * camera only when both permission checks return true.
     */
    public void loadPickerPhoto() {
        this.activity.validerSignatureFragement = this;
        if (APUtils.checkPermission(this.activity) && APUtils.checkPermissionVideo(this.activity)) {
            this.activity.validerSignatureFragement = this;
            this.activity.infoAchatFragment = null;
            this.activity.seConnecterFragment = null;
            this.activity.inscriptionFragment = null;
            this.activity.signatureFragment = null;
            this.activity.accueilFragment = null;
            this.activity.updateSignatureFragment = null;
            this.activity.updatePhotoFragment = null;
            this.activity.loadCamera();
        }
    }

    /**
     * Codes 123 and 124 both retry only when the first result is granted. An empty array does
     * nothing.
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
     * currentCommande must already exist or this throws. The signature is set before branching, so
     * every path carries it. A pending pre-order wins over the photo type: its six contact fields
     * are copied, and it is then cleared so a later confirm uses the type routing.
     */
    private void validerAction() {
        this.activity.currentCommande.setSignature(new File(IMAGE_PATH + "currentSignature.jpg"));
        if (this.activity.currentPrecommande != null) {
            this.activity.currentCommande.setEmail(this.activity.currentPrecommande.getEmail());
            this.activity.currentCommande.setNom(this.activity.currentPrecommande.getLastname());
            this.activity.currentCommande.setPrenom(this.activity.currentPrecommande.getFirstname());
            this.activity.currentCommande.setTelephone(this.activity.currentPrecommande.getTelephone());
            this.activity.currentCommande.setCodePostal(this.activity.currentPrecommande.getCodePostal());
            this.activity.currentCommande.setIntentId(this.activity.currentPrecommande.getIntentId());
            this.activity.currentPrecommande = null;
            this.activity.pushFragment(new APInfoAchatFragment(), true);
        } else if (this.activity.typePhoto == APMainActivity.kTypePermis) {
            this.activity.pushFragment(new APCommandeInfosFragment(), true);
        } else {
            // The two post types go to APCommandeInfosPosteFragment; every other type goes to
            // APCommandeInfosFragment, the same screen used for kTypePermis.
            this.activity.pushFragment(this.activity.typePhoto == APMainActivity.kTypePhotoPoste || this.activity.typePhoto == APMainActivity.kTypePhotoControlePoste ? new APCommandeInfosPosteFragment() : new APCommandeInfosFragment(), true);
        }
    }

    /**
     * Only a hidden banner is shown; it rises by its 58 dp height over 300 ms, and a timer closes
     * it after 5000 ms.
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
     * Visibility changes to GONE only when the slide ends, so during those 300 ms showErrorView
     * still sees VISIBLE and does not reopen the banner.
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
}
