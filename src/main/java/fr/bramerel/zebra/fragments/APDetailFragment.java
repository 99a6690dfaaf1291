/*
 * Shows the detail screen for one order, held in the public commande field that the caller sets
 * before pushing the fragment. Once the activity is created, initViews wires the header, shows the
 * activity's loading overlay and starts a chain of tasks. GetRefus stores a rejection message and
 * then starts GetPlaquette, which stores the plaquette images on commande, hides the overlay and
 * calls loadUI. loadUI fills the labels and chooses which actions to show from the send type and
 * the photo, signature and second-code state numbers. Email changes and second-code orders run
 * through UpdateMail and CommandeInput, which report failures in the sliding error banner driven
 * by showErrorView and closeErrorView.
 */
package fr.bramerel.zebra.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APPayment;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;

/**
 * Every method here reads commande without a null check, so it must be assigned before the
 * fragment reaches onActivityCreated.
 */
public class APDetailFragment extends Fragment {

    /**
     * Set in onAttach by casting the host, so the fragment can only live in an APMainActivity; any
     * other host throws ClassCastException at attach time.
     */
    private APMainActivity activity;
    /**
     * Shared with every task and with the update and payment screens pushed from here.
     * GetPlaquette writes the plaquette strings into it and UpdateMail writes the new email.
     */
    public APCommande commande;
    /**
     * Assigned in initViews and reused by every failure path, including the dialog and task
     * callbacks.
     */
    private TextView errorTextView;
    /**
     * Assigned in loadUI and written again by UpdateMail after a successful email change.
     */
    private TextView emailTextView;
    /**
     * The error banner. It is placed just below generalLayout in initViews and only moved by
     * translation afterwards.
     */
    private LinearLayout errorLinearLayout;

    /**
     * Null until GetRefus reads a message. Because GetRefus finishes before it starts
     * GetPlaquette, this is settled before loadUI reads it.
     */
    private String refusMessage;

    public void onAttach(Context context){
        super.onAttach(context);
        // The cast fails with ClassCastException for any other host type.
        this.activity=(APMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView() is non-null for the findViewById calls in
        // initViews.
        this.initViews();
    }

    /**
     * Builds only the parts that need no server data. The order-dependent fields wait for loadUI,
     * which the task chain started here calls at its end.
     */
    public void initViews(){
        ImageView backImageView=(ImageView)this.getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView=(TextView)this.getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        // The document id is appended directly after the resource text. For an id of 1234, the
        // title is that text followed by 1234.
        titreTextView.setText(this.getString(R.string.Commande_n) +this.commande.getDocumentId());

        ImageView btnMenuImageView=(ImageView)this.getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // The overlay stays up through both requests. Only GetPlaquette.onPostExecute hides it, so
        // it covers the whole chain.
        this.activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new GetRefus().startTask();

        this.errorTextView=(TextView)this.getView().findViewById(R.id.errorTextView);
        this.errorTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        this.errorLinearLayout=(LinearLayout)this.getView().findViewById(R.id.errorLinearLayout);

        final RelativeLayout generalLayout=(RelativeLayout)this.getView().findViewById(R.id.generalLayout);

        // generalLayout has no height until its first layout pass. Posting defers the read so
        // getHeight returns the measured size instead of 0.
        generalLayout.post(new Runnable() {
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity,58));
                // The banner is 58dp tall with a top margin of the layout height plus 1, so it
                // starts just below the visible area. With a 1920 px layout, the margin is 1921
                // px. showErrorView then slides it up by its own height.
                params.setMargins(0, generalLayout.getHeight()+1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    /**
     * Called only from GetPlaquette once refusMessage and the plaquette strings are in place. It
     * looks every view up again and sets listeners each time it runs.
     */
    public void loadUI() {
        TextView typeTextView=(TextView)this.getView().findViewById(R.id.typeTextView);
        typeTextView.setTypeface(APFonts.getLatoBold(this.activity));
        // A send type that matches none of the five constants leaves the label with its layout
        // text.
        if(this.commande.getTypeEnvoi()==APMainActivity.kTypePhotoGratuite){
            typeTextView.setText(this.getString(R.string.Photos_d_identite_gratuites).toUpperCase());
        }else if(this.commande.getTypeEnvoi()==APMainActivity.kTypePhotoPoste){
            typeTextView.setText(this.getString(R.string.Photos_d_identite_par_la_poste).toUpperCase());
        }else  if(this.commande.getTypeEnvoi()==APMainActivity.kTypeControle){
            typeTextView.setText(this.getString(R.string.CONTROLE_DE_VOS_PHOTOS_D_IDENTITE).toUpperCase());
        }else  if(this.commande.getTypeEnvoi()==APMainActivity.kTypePhotoControlePoste){
            typeTextView.setText(this.getString(R.string.CONTROLE_DE_VOS_PHOTOS_D_IDENTITE_ET_POSTE).toUpperCase());
        }else  if(this.commande.getTypeEnvoi()==APMainActivity.kTypePermis){
            typeTextView.setText(this.getString(R.string.DEMANDE_EN_LIGNE_du_permis_de_conduire).toUpperCase());
        }
        this.emailTextView=(TextView)this.getView().findViewById(R.id.emailTextView);
        emailTextView.setTypeface(APFonts.getLatoRegular(this.activity));
        emailTextView.setText(this.getString(R.string.EMAIL)+" : "+this.commande.getEmail());

        TextView nomTextView=(TextView)this.getView().findViewById(R.id.nomTextView);
        nomTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        TextView prenomTextView=(TextView)this.getView().findViewById(R.id.prenomTextView);
        prenomTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        TextView telTextView=(TextView)this.getView().findViewById(R.id.telTextView);
        telTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        // Name, first name and phone are shown for every type except the free photo type. That
        // type keeps whatever visibility the layout gives these labels.
        if(this.commande.getTypeEnvoi()!=APMainActivity.kTypePhotoGratuite) {
            nomTextView.setVisibility(View.VISIBLE);
            prenomTextView.setVisibility(View.VISIBLE);
            telTextView.setVisibility(View.VISIBLE);
            nomTextView.setText(this.getString(R.string.Nom)+" : "+this.commande.getNom());
            prenomTextView.setText(this.getString(R.string.Prenom)+" : "+this.commande.getPrenom());
            telTextView.setText(this.getString(R.string.Telephone)+" : "+this.commande.getTelephone());
        }

        TextView dateTextView=(TextView)this.getView().findViewById(R.id.dateTextView);
        dateTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // datePrise is read as Paris local time in the yyyy-MM-dd HH:mm:ss form.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        Date date= null;
        try {
            date = simpleDateFormat.parse(this.commande.getDatePrise());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Prints the weekday name, the unpadded day, the month name and the year, using the
        // device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM yyyy");
        dateTextView.setText(this.getString(R.string.Date)+" : "+sdf.format(date));

        TextView etatTextView=(TextView)this.getView().findViewById(R.id.etatTextView);
        etatTextView.setTypeface(APFonts.getLatoItalic(this.activity));

        // For the three control-style types, photo codes 0, 1, 2 and 5 each select their own
        // label. Any other code leaves the layout text unchanged.
        if(this.commande.getTypeEnvoi()==APMainActivity.kTypePhotoGratuite){
            etatTextView.setText(this.getString(R.string.etat1).toUpperCase());
        }else if(this.commande.getTypeEnvoi()==APMainActivity.kTypePhotoPoste){
            etatTextView.setText(this.getString(R.string.etat2).toUpperCase());
        }else if(this.commande.getTypeEnvoi()==APMainActivity.kTypeControle){
            if(this.commande.getPhotoOk()==0){
                etatTextView.setText(this.getString(R.string.etat3).toUpperCase());
            }else if(this.commande.getPhotoOk()==1){
                etatTextView.setText(this.getString(R.string.etat4).toUpperCase());
            }else if(this.commande.getPhotoOk()==2){
                etatTextView.setText(this.getString(R.string.etat5).toUpperCase());
            }else if(this.commande.getPhotoOk()==5){
                etatTextView.setText(this.getString(R.string.etat6).toUpperCase());
            }
        }else if(this.commande.getTypeEnvoi()==APMainActivity.kTypePhotoControlePoste){
            if(this.commande.getPhotoOk()==0){
                etatTextView.setText(this.getString(R.string.etat7).toUpperCase());
            }else if(this.commande.getPhotoOk()==1){
                etatTextView.setText(this.getString(R.string.etat8).toUpperCase());
            }else if(this.commande.getPhotoOk()==2){
                etatTextView.setText(this.getString(R.string.etat9).toUpperCase());
            }else if(this.commande.getPhotoOk()==5){
                etatTextView.setText(this.getString(R.string.etat10).toUpperCase());
            }
        }else if(this.commande.getTypeEnvoi()==APMainActivity.kTypePermis){
            // The permis label joins a photo part and a signature part. If the photo code is 1 and
            // the signature code is 2, the text is etat12 followed by etat17, both upper-cased. An
            // unknown photo code with signature code 0 gives etat15 alone.
            String etat="";
            if(this.commande.getPhotoOk()==0){
                etat=this.getString(R.string.etat11).toUpperCase();
            }else if(this.commande.getPhotoOk()==1){
                etat=this.getString(R.string.etat12).toUpperCase();
            }else if(this.commande.getPhotoOk()==2){
                etat=this.getString(R.string.etat13).toUpperCase();
            }else if(this.commande.getPhotoOk()==5){
                etat=this.getString(R.string.etat14).toUpperCase();
            }

            // When the photo code is 5, the signature part is left out entirely, whatever its
            // code.
            if(this.commande.getPhotoOk()!=5) {
                if (this.commande.getSignaOk() == 0) {
                    etat = etat + this.getString(R.string.etat15).toUpperCase();
                } else if (this.commande.getSignaOk() == 1) {
                    etat = etat + this.getString(R.string.etat16).toUpperCase();
                } else if (this.commande.getSignaOk() == 2) {
                    etat = etat + this.getString(R.string.etat17).toUpperCase();
                } else if (this.commande.getSignaOk() == 5) {
                    etat = etat + this.getString(R.string.etat18).toUpperCase();
                }
            }

            etatTextView.setText(etat);
        }

        TextView refusTextView=(TextView)this.getView().findViewById(R.id.refusTextView);
        refusTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        // An empty message is treated like a missing one, so the label is hidden rather than shown
        // blank.
        if(this.refusMessage==null || this.refusMessage.length()==0){
            refusTextView.setVisibility(View.GONE);
        }else{
            refusTextView.setVisibility(View.VISIBLE);
            refusTextView.setText(this.refusMessage);
        }

        TextView signatureTextView=(TextView)this.getView().findViewById(R.id.signatureTextView);
        signatureTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        TextView photoTextView=(TextView)this.getView().findViewById(R.id.photoTextView);
        photoTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        // The photo action appears only for photo code 2. The signature action appears only for
        // permis orders with signature code 2 and photo code not 5, the same condition that
        // includes the signature part in the state text. Neither label is hidden in the other
        // cases, so they keep their layout visibility.
        if (this.commande.getTypeEnvoi()==APMainActivity.kTypeControle){
            if(this.commande.getPhotoOk()==2){
                photoTextView.setVisibility(View.VISIBLE);
            }
        }else if (this.commande.getTypeEnvoi()==APMainActivity.kTypePhotoControlePoste){
            if(this.commande.getPhotoOk()==2){
                photoTextView.setVisibility(View.VISIBLE);
            }
        }else if(this.commande.getTypeEnvoi()==APMainActivity.kTypePermis){
            if(this.commande.getPhotoOk()==2){
                photoTextView.setVisibility(View.VISIBLE);
            }
            if(this.commande.getSignaOk()==2 && this.commande.getPhotoOk()!=5 ){
                signatureTextView.setVisibility(View.VISIBLE);
            }

        }

        // The listeners are set whether or not the labels are visible. The updated screen gets the
        // same commande object, so any change it makes is seen here.
        photoTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                APUpdatePhotoFragment updatePhotoFragment=new APUpdatePhotoFragment();
                updatePhotoFragment.commande=commande;
                activity.pushFragment(updatePhotoFragment,true);
            }
        });

        signatureTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                APUpdateSignatureFragment updateSignatureFragment=new APUpdateSignatureFragment();
                updateSignatureFragment.commande=commande;
                activity.pushFragment(updateSignatureFragment,true);
            }
        });



        // Opens a dialog with an email field. The keyboard is hidden before validating so the
        // error banner is not covered. An empty entry and an entry rejected by the platform email
        // pattern each show their own error. Only a valid address shows the overlay and starts
        // UpdateMail.
        ImageView editImageView=(ImageView)this.getView().findViewById(R.id.editImageView);
        editImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final EditText emailEditText=new EditText(activity);
                emailEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                AlertDialog dialog=new AlertDialog.Builder(activity).setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String email=emailEditText.getText().toString();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
                        if(email.length()==0){
                            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
                            showErrorView();
                        }else{
                            if(!Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                                errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
                                showErrorView();
                            }else{
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                UpdateMail updateMail=new UpdateMail();
                                updateMail.documentId=commande.getDocumentId();
                                updateMail.email=email;
                                updateMail.startTask();
                            }
                        }
                    }
                }).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).setMessage(getString(R.string.Entrez_la_nouvelle_adresse_email)).create();
                // The input view is set on the created dialog before show, so it appears under the
                // message.
                dialog.setView(emailEditText);
                dialog.show();
            }
        });

        ImageView plaquetteImageView=(ImageView)this.getView().findViewById(R.id.plaquetteImageView);
        TextView mailTextView=(TextView)this.getView().findViewById(R.id.mailTextView);
        mailTextView.setTypeface(APFonts.getLatoRegular(this.activity));

        // A plaquette counts as present only if it is non-null, non-empty and not the literal text
        // "null". That literal is what GetPlaquette stores when the server sends a JSON null.
        if(this.commande.getPlaquetteBase64()!=null && this.commande.getPlaquetteBase64().length()>0 && !this.commande.getPlaquetteBase64().equals("null")) {

            plaquetteImageView.setVisibility(View.VISIBLE);
            mailTextView.setVisibility(View.VISIBLE);

            // The Base64 text is decoded to image bytes on every loadUI call. mailAction decodes
            // it again when sharing.
            byte[] decodedString = Base64.decode(this.commande.getPlaquetteBase64(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            plaquetteImageView.setImageBitmap(decodedByte);

            mailTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mailAction();
                }
            });


        }else{
            plaquetteImageView.setVisibility(View.GONE);
            mailTextView.setVisibility(View.GONE);
        }

        // For permis orders, only one of three cases applies. The second-code offer needs photo
        // and signature codes of 1 and a second-code state of -1. State 0 shows the waiting label
        // in orange. State 1 shows the validated text and, if present, the second plaquette.
        if(this.commande.getTypeEnvoi()==APMainActivity.kTypePermis) {

            if (this.commande.getPhotoOk() == 1 && this.commande.getSignaOk() == 1 && this.commande.getCode2Photo() == -1) {
                // No time zone is set on this parser, so datePrise is read in the device's default
                // zone here, unlike the Paris zone used for the displayed date.
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date datePrise=null;
                try {
                    datePrise = simpleDateFormat2.parse(this.commande.getDatePrise());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                int months=APUtils.getMonthsBetween(datePrise,new Date());
                // Uses whatever count getMonthsBetween returns. A result of 6 still shows the
                // offer, and 7 hides it.
                if(months<=6)
                {
                    TextView secondCodeTextView=(TextView)this.getView().findViewById(R.id.secondCodeTextView);
                    secondCodeTextView.setVisibility(View.VISIBLE);

                    secondCodeTextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            secondCodeAntsAction();
                        }
                    });

                }

            }else if (this.commande.getCode2Photo() == 0) {
                TextView attenteCode2TextView=(TextView)this.getView().findViewById(R.id.attenteCode2TextView);
                attenteCode2TextView.setVisibility(View.VISIBLE);
                // Only the colour is changed here; the waiting text comes from the layout.
                attenteCode2TextView.setTextColor(Color.rgb(255,125,0));
            }
            else if (this.commande.getCode2Photo() == 1) {
                TextView attenteCode2TextView=(TextView)this.getView().findViewById(R.id.attenteCode2TextView);
                attenteCode2TextView.setVisibility(View.VISIBLE);
                attenteCode2TextView.setText(this.getString(R.string.Votre_commande_d_un_second_code_ePhoto_est_validee));

                if(this.commande.getPlaquette2Base64()!=null && this.commande.getPlaquette2Base64().length()>0 && !this.commande.getPlaquette2Base64().equals("null")) {

                    ImageView plaquette2ImageView=(ImageView)this.getView().findViewById(R.id.plaquette2ImageView);
                    plaquette2ImageView.setVisibility(View.VISIBLE);


                    TextView mail2TextView=(TextView)this.getView().findViewById(R.id.mail2TextView);
                    mail2TextView.setVisibility(View.VISIBLE);

                    byte[] decodedString = Base64.decode(this.commande.getPlaquette2Base64(), Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    plaquette2ImageView.setImageBitmap(decodedByte);

                    mail2TextView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mail2Action();
                        }
                    });
                }

            }



        }
    }

    /**
     * Returns early when the banner is already up, so repeated errors neither restart the slide
     * nor queue extra close timers. The banner slides up over 300 ms and closes itself after 5000
     * ms.
     */
    public void showErrorView(){
        if(this.errorLinearLayout.getVisibility()==View.VISIBLE)
        {
            return;
        }
        this.errorLinearLayout.setVisibility(View.VISIBLE);
        // translationY is measured from the laid-out position just below generalLayout. At -58dp,
        // the full 58dp banner is inside the screen.
        ObjectAnimator translateY=ObjectAnimator.ofFloat(this.errorLinearLayout,"translationY",-APUtils.getValueInDP(this.activity,58));
        translateY.setDuration(300);
        translateY.start();
        // The Handler is bound to the looper of the calling thread, so closeErrorView runs on that
        // thread 5 s later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    /**
     * Animates from the current translation of -58dp to +58dp, 116dp in all, and hides the banner
     * when the animation ends. The next showErrorView therefore starts from +58dp.
     */
    public void closeErrorView(){
        if(this.errorLinearLayout.getVisibility()==View.GONE)
        {
            return;
        }
        ObjectAnimator translateY=ObjectAnimator.ofFloat(this.errorLinearLayout,"translationY",APUtils.getValueInDP(this.activity,58));
        translateY.setDuration(300);
        translateY.start();
        // Adding the listener after start still catches the end, because the animation finishes
        // 300 ms later.
        translateY.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {

            }

            public void onAnimationEnd(Animator animator) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            public void onAnimationCancel(Animator animator) {

            }

            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Pushes the photo update screen for this order onto the back stack. It does the same as the
     * photo label's click listener.
     */
    public void reprendreAction(){
        APUpdatePhotoFragment updatePhotoFragment=new APUpdatePhotoFragment();
        updatePhotoFragment.commande=this.commande;
        activity.pushFragment(updatePhotoFragment,true);
    }

    /**
     * Pushes the signature update screen for this order onto the back stack. It does the same as
     * the signature label's click listener.
     */
    public void reprendreSignatureAction(){
        APUpdateSignatureFragment updateSignatureFragment=new APUpdateSignatureFragment();
        updateSignatureFragment.commande=this.commande;
        activity.pushFragment(updateSignatureFragment,true);
    }

    /**
     * Decodes the first plaquette, writes it to the app's private files directory and opens the
     * system share sheet with a subject line. Any failure, from decoding through startActivity, is
     * only printed, so the user sees nothing happen.
     */
    public void mailAction() {

        byte[] decodedString = Base64.decode(this.commande.getPlaquetteBase64(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        try {
            // mail2Action writes to the same name, so each share overwrites the previous image.
            File file = new File(this.activity.getApplicationContext().getFilesDir(), "plaquette.png");
            FileOutputStream fOut = new FileOutputStream(file);
            decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            // Les autres applis ne lisent le fichier privé que par le FileProvider, à toute version
            Uri uri = FileProvider.getUriForFile(this.activity, "fr.bramerel.zebra.fileprovider", file);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.Photos_d_identite));
            activity.startActivity(share);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Uses a non-cancelable dialog, so the user must pick an answer. On acceptance, a user whose
     * type is exactly "Client" goes to the payment screen with the activity's price. Every other
     * user, including one with no stored type, sends a zero-amount order straight away through
     * CommandeInput. Refusing only closes the dialog.
     */
    public void secondCodeAntsAction(){

        new AlertDialog.Builder(this.activity).setCancelable(false).setMessage(this.getString(R.string.popup_detail_second_code)).setPositiveButton(R.string.J_en_profite, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

                APAppPreferences preference=new APAppPreferences(activity);
                if(preference.typeUser()!=null && preference.typeUser().equals("Client")) {
                    APPaiementSecondCodeFragment paiementSecondCodeFragment=new APPaiementSecondCodeFragment();
                    paiementSecondCodeFragment.prix=activity.prixSecondCodeAnts;
                    paiementSecondCodeFragment.currentCommande=commande;
                    activity.pushFragment(paiementSecondCodeFragment,true);
                }else{
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    APPayment payementSecondCode=new APPayment();
                    // Type 6 and amount "0" are passed to the server unchanged by this screen.
                    payementSecondCode.setTypeEnvoi(6);
                    payementSecondCode.setAmount("0");
                    CommandeInput commandeInput=new CommandeInput();
                    commandeInput.payment=payementSecondCode;
                    commandeInput.startTask();
                }

            }
        }).setNegativeButton(R.string.Je_refuse, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).show();

    }

    /**
     * Same steps as mailAction, applied to the second plaquette and written to the same file name.
     */
    public void mail2Action() {

        byte[] decodedString = Base64.decode(this.commande.getPlaquette2Base64(), Base64.DEFAULT);
        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        try {
            File file = new File(this.activity.getApplicationContext().getFilesDir(), "plaquette.png");
            FileOutputStream fOut = new FileOutputStream(file);
            decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();

            // Les autres applis ne lisent le fichier privé que par le FileProvider, à toute version
            Uri uri = FileProvider.getUriForFile(this.activity, "fr.bramerel.zebra.fileprovider", file);

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.Photos_d_identite));
            activity.startActivity(share);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }


    //API


    public class UpdateMail extends APAsyncTask{
        /**
         * The caller sets email and documentId before startTask. The background step reads them,
         * and onPostExecute uses email again.
         */
        public String email;
        public int documentId;
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voids) {
            // Kept in a field so onPostExecute can read the result.
            resultFlux= APWebServicesCommande.updateCommandeMail(this.email,this.documentId,activity);

            return null;
        }

        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // Only response code 200 counts as success. A null result or any other code shows the
            // generic error banner.
            if(this.resultFlux!=null && this.resultFlux.getResponseCode()==200) {
                new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.L_adresse_email_a_bien_ete_modifie)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The local copy and the email label change only when OK is tapped, not
                        // when the request itself succeeds.
                        commande.setEmail(email);

                        emailTextView.setText(activity.getString(R.string.EMAIL)+" : "+commande.getEmail());
                    }
                }).show();
            }else{
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }

    public class CommandeInput extends APAsyncTask{
        /**
         * The caller sets payment before startTask; it is sent together with the current commande.
         */
        public APPayment payment;
        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voids) {
            this.resultFlux= APWebServicesCommande.commandeInputSecondAnts(this.payment,commande,activity);
            return null;
        }

        /**
         * A result that is not in error and whose reply has no "error" code counts as accepted, and
         * the response code is not checked. After OK, the history list replaces the current screen
         * instead of being pushed on top.
         */
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if(this.resultFlux!=null && !this.resultFlux.isError() && this.resultFlux.getData().optInt("error")==0) {
                // The dialog cannot be cancelled, so OK is the only way out, and it always leads
                // to the history list.
                new AlertDialog.Builder(activity).setCancelable(false).setMessage(activity.getString(R.string.Votre_demande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        APHistoriqueFragment historiqueFragment=new APHistoriqueFragment();
                        activity.setFragment(historiqueFragment,false);
                    }
                }).show();
            }else{
                errorTextView.setText(activity.getString(R.string.error_message));
                showErrorView();
            }
        }
    }

    /**
     * Started only by GetRefus.onPostExecute, as the second and last request of the load chain.
     */
    public class GetPlaquette extends APAsyncTask{

        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voids) {

            this.resultFlux = APWebServicesCommande.getPlaquette(activity, commande.getDocumentId());

            return null;
        }

        /**
         * Last step of the load chain. It hides the overlay and calls loadUI while the screen still
         * has its view, even when the request failed, so the screen is built from whatever
         * commande already holds.
         */
        protected void onPostExecute(Void result) {

            activity.mainLoadingLayout.setVisibility(View.GONE);

            // The two keys are read in separate try blocks, so a missing plaquette2 does not stop
            // plaquette from being stored. A missing key throws and leaves that field as it was.
            if(this.resultFlux!=null && this.resultFlux.getData()!=null){

                try {
                    // getString on a JSON null returns the text "null", which is why loadUI also
                    // checks for that literal.
                    commande.setPlaquetteBase64(this.resultFlux.getData().getString("plaquette"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    commande.setPlaquette2Base64(this.resultFlux.getData().getString("plaquette2"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // L'écran a pu être quitté pendant l'appel
            if(getView()!=null) {
                loadUI();
            }

        }
    }

    /**
     * First request of the load chain. It leaves the overlay up and, even if the request fails,
     * starts GetPlaquette so the screen still gets built.
     */
    public class GetRefus extends APAsyncTask{

        public APResultFlux resultFlux;

        protected Void doInBackground(Void... voids) {

            this.resultFlux = APWebServicesCommande.getReasonsRejet(activity, commande.getDocumentId());

            return null;
        }

        protected void onPostExecute(Void result) {

            if(this.resultFlux!=null && this.resultFlux.getData()!=null){

                try {
                    // isNull is true both when the key is absent and when it holds JSON null.
                    // Either case leaves refusMessage null, so loadUI hides the refusal label.
                    refusMessage = this.resultFlux.getData().isNull("message") ? null : this.resultFlux.getData().getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Running the requests one after another, rather than in parallel, ensures
            // refusMessage is set before GetPlaquette calls loadUI.
            new GetPlaquette().startTask();

        }
    }



}
