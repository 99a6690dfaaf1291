/*
 * Runs the home screen. It wires the menu, photo, obligations and messaging buttons. When a client
 * account id is stored, it loads that client's orders and offers to open the first order whose
 * photo or signature status matches a set of conditions. initViews runs from onActivityCreated,
 * because it finds its views through getView(). loadPickerPhoto opens the camera through the
 * activity, but only after two permission checks pass. A granted permission result calls
 * loadPickerPhoto again. GetCommandes sorts the loaded orders into two lists, and its dialogs open
 * a detail fragment for the first order in the chosen list.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.activities.APMessagerieActivity;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class APAccueilFragment extends Fragment {

    /**
     * Set in onAttach. Every handler here reaches the drawer, the fragment stack and the camera
     * through this field.
     */
    private APMainActivity activity;

    /**
     * Orders matched by their photo status. The first one is offered in the first dialog.
     */
    private ArrayList<APCommande> arrayOfCommandes;
    /**
     * Orders of type kTypePermis matched by their signature status. These are offered only when no
     * order matched on its photo.
     */
    private ArrayList<APCommande> arrayOfCommandesSignatures;

    /**
     * When the caller sets this before the view is created, initViews opens the camera as soon as
     * the screen is built.
     */
    public boolean loadPicker;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast means this fragment can only be attached to an APMainActivity; any other host
        // throws ClassCastException.
        activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_accueil, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The view from onCreateView exists by now, so the getView() calls in initViews return it.
        initViews();
    }

    public void initViews()
    {
        ((TextView)getView().findViewById(R.id.titre1TextView)).setTypeface(APFonts.getLatoBold(activity));
        ((TextView)getView().findViewById(R.id.titre1TextView)).setTypeface(APFonts.getLatoRegular(activity));

        ((ImageView)getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ((ImageView)getView().findViewById(R.id.tutoPhotoImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The tutorial image and the photo button lead to the same camera path.
                loadPickerPhoto();
            }
        });

        ((TextView)getView().findViewById(R.id.btnPhotoTextView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                loadPickerPhoto();
            }
        });

        ((TextView)getView().findViewById(R.id.bottom1TextView)).setTypeface(APFonts.getLatoRegular(activity));

        TextView bottom2TextView = (TextView)getView().findViewById(R.id.bottom2TextView);
        bottom2TextView.setTypeface(APFonts.getLatoRegular(activity));
        bottom2TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                APObligations1Fragment fragment1 = new APObligations1Fragment();
                activity.pushFragment(fragment1, false);
            }
        });


        // Recreated empty each time the views are set up, so orders from an earlier load are not
        // counted twice.
        arrayOfCommandes = new ArrayList<APCommande>();
        arrayOfCommandesSignatures = new ArrayList<APCommande>();



        APAppPreferences appPreferences = new APAppPreferences(activity);
        // Orders are loaded only when a client account id is stored. Otherwise no dialog can
        // appear.
        if(appPreferences.compteClientId()!=null)
        {
            GetCommandes getCommandes = new GetCommandes();
            getCommandes.startTask();
        }


        if(appPreferences.tuto())
        {
            // The flag is cleared before the obligations screen is pushed, so it opens by itself
            // only once. Later visits go through bottom2TextView.
            appPreferences.saveTuto(false);

            APObligations1Fragment fragment1 = new APObligations1Fragment();
            activity.pushFragment(fragment1, false);
        }


        ((ImageView)getView().findViewById(R.id.crispImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent myIntent = new Intent(APAccueilFragment.this.activity, APMessagerieActivity.class);
                APAccueilFragment.this.activity.startActivity(myIntent);
            }
        });

        if(loadPicker)
        {
            loadPickerPhoto();
        }
    }

    /**
     * Pushes the photo validation screen with true as the second argument. The print call only
     * writes a log line.
     */
    public void refresh()
    {
        System.out.println("LOGDEV TEST CAMERA OnImageAvailableListener ");

        APValiderPhotoFragment fragment1 = new APValiderPhotoFragment();
        activity.pushFragment(fragment1, true);
    }

    public void loadPickerPhoto()
    {
        // Set before the checks, so the activity holds this fragment even when a permission is
        // still missing.
        activity.accueilFragment = this;

        // When either check returns false, nothing more happens here. A later granted result with
        // request code 123 or 124 reaches onRequestPermissionsResult and calls this method again.
        if(APUtils.checkPermission(activity)) {

            if(APUtils.checkPermissionVideo(activity))
            {
                activity.accueilFragment = this;
                // Clears every other fragment reference that the activity holds, leaving
                // accueilFragment as the only one of these still set when loadCamera runs.
                activity.updatePhotoFragment = null;
                activity.updateSignatureFragment = null;
                activity.signatureFragment = null;
                activity.validerSignatureFragement = null;
                activity.infoAchatFragment = null;
                activity.seConnecterFragment = null;
                activity.inscriptionFragment = null;
                activity.validerPhotoFragment = null;

                activity.loadCamera();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 123) {
            // Only the first grant result is read. An empty result array does nothing, and the
            // camera is not opened.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                loadPickerPhoto();
            }
        }
        else if (requestCode == 124) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                loadPickerPhoto();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fetches the client's orders. doInBackground stores the web service result in resultFlux, and
     * onPostExecute reads it back to build the lists and choose a dialog.
     */
    public class GetCommandes extends APAsyncTask {

        public APResultFlux resultFlux;
        public String mail;
        public String password;

        @Override
        protected Void doInBackground(Void... urls)
        {
            resultFlux = APWebServicesCommande.getCommandes(activity);

            return null;
        }


        @Override
        protected void onPostExecute(Void unused)
        {
            // A null result, or a result with no data array, ends the task quietly: no list is
            // filled and no dialog is shown.
            if(resultFlux!=null)
            {
                if(resultFlux.getDataArray()!=null)
                {
                    for (int i=0; i < resultFlux.getDataArray().length(); i++)
                    {
                        JSONObject json = null;
                        try {
                            // If get throws, json stays null and that element is skipped.
                            json = (JSONObject) resultFlux.getDataArray().get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if(json!=null)
                        {
                            // Each field is read in its own try, so a missing or wrongly typed key
                            // leaves only that field at its default while the other fields are
                            // still filled.
                            APCommande commande = new APCommande();

                            try
                            {
                                commande.setCodePhoto(json.getString("codePhoto"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setDatePrise(json.getString("datePrise"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setDocumentId(json.getInt("id"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setEmail(json.getString("email"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setNom(json.getString("nom"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setPaiementOK(json.getBoolean("paiementOK"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setPrenom(json.getString("prenom"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setStatutEphoto(json.getString("statutEphoto"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setTelephone(json.getString("telephone"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setTypeEnvoi(json.getInt("typeEnvois"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setPhotoOk(json.getInt("photoOK"));
                            }
                            catch(JSONException e) {}
                            try
                            {
                                commande.setSignaOk(json.getInt("signaOK"));
                            }
                            catch(JSONException e) {}
                            // Le détail lit aussi code2Photo (-1 : aucun second code demandé)
                            commande.setCode2Photo(json.optInt("code2Photo", -1));




                            // Orders of type kTypeControle or kTypePhotoControlePoste are kept
                            // only when photoOk is 2. An order of type kTypePermis goes into the
                            // photo list when photoOk is 2, and into the signature list when
                            // signaOk is 2 and photoOk is not 5. A kTypePermis order with both
                            // values at 2 therefore goes into both lists. Orders of any other type
                            // are ignored.
                            if(commande.getTypeEnvoi()==APMainActivity.kTypeControle)
                            {
                                if(commande.getPhotoOk()==2)
                                {
                                    arrayOfCommandes.add(commande);
                                }
                            }
                            else if(commande.getTypeEnvoi()==APMainActivity.kTypePhotoControlePoste)
                            {
                                if(commande.getPhotoOk()==2)
                                {
                                    arrayOfCommandes.add(commande);
                                }
                            }
                            else if(commande.getTypeEnvoi()==APMainActivity.kTypePermis)
                            {
                                if(commande.getPhotoOk()==2)
                                {
                                    arrayOfCommandes.add(commande);
                                }

                                if(commande.getSignaOk()==2 && commande.getPhotoOk()!=5)
                                {
                                    arrayOfCommandesSignatures.add(commande);
                                }
                            }
                        }
                    }


                    // At most one dialog is shown. The photo list comes first, and the signature
                    // dialog appears only when the photo list is empty.
                    if(arrayOfCommandes.size()>0)
                    {
                        // The result can arrive after the view is gone. In that case the task
                        // returns without building a dialog.
                        if(getView()==null)
                        {
                            return;
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.Photo_refusee))
                                .setPositiveButton(R.string.Voir_la_commande, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        APDetailFragment fragment1 = new APDetailFragment();
                                        // The first order, in the order the server sent it, is the
                                        // one opened. The others stay in the list unused.
                                        fragment1.commande = arrayOfCommandes.get(0);
                                        activity.pushFragment(fragment1, true);
                                    }})
                                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .show();

                    }
                    else if(arrayOfCommandesSignatures.size()>0)
                    {
                        if(getView()==null)
                        {
                            return;
                        }

                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.Signature_refusee))
                                .setPositiveButton(R.string.Voir_la_commande, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        APDetailFragment fragment1 = new APDetailFragment();
                                        // Same flow as the photo dialog, but for the first order
                                        // in the signature list.
                                        fragment1.commande = arrayOfCommandesSignatures.get(0);
                                        activity.pushFragment(fragment1, true);
                                    }})
                                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                })
                                .show();

                    }
                }
            }
        }
    }
}
