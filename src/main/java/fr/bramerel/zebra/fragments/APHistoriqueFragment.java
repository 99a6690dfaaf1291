/*
 * Lists the client's orders. initViews sets up the title and menu button, shows the shared loading
 * overlay and starts GetCommandes. Its onPostExecute fills a fresh list, attaches the adapter and
 * the click handler, and shows the empty text when no order came back. parseCommande turns one
 * order object from the reply into an APCommande, and APMainActivity also uses it when a
 * notification opens an order.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.adapters.SISAVCommandesAdapter;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Historique : les commandes du client ; un appui ouvre le détail de la commande.
 */
public class APHistoriqueFragment extends Fragment {

    private APMainActivity activity;
    private ArrayList<APCommande> arrayOfCommandes;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be APMainActivity, because its drawer and loading overlay are used
        // directly.
        activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historique, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs here so getView() already returns the inflated layout.
        initViews();
    }

    public void initViews() {
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ((TextView) getView().findViewById(R.id.emptyTextView)).setTypeface(APFonts.getLatoRegular(activity));

        // Each setup starts an empty list, so orders from an earlier fetch are never appended a
        // second time.
        arrayOfCommandes = new ArrayList<>();
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new GetCommandes().startTask();
    }

    /**
     * Commande lue dans la réponse de getCommandes, avec tous les champs que le détail lit.
     */
    public static APCommande parseCommande(JSONObject json) {
        APCommande commande = new APCommande();
        // Missing keys take the org.json defaults: 0 for optInt, an empty string for optString and
        // false for optBoolean.
        commande.setDocumentId(json.optInt("id"));
        commande.setCodePhoto(json.optString("codePhoto"));
        commande.setDatePrise(json.optString("datePrise"));
        commande.setEmail(json.optString("email"));
        commande.setNom(json.optString("nom"));
        commande.setPrenom(json.optString("prenom"));
        commande.setTelephone(json.optString("telephone"));
        commande.setStatutEphoto(json.optString("statutEphoto"));
        commande.setPaiementOK(json.optBoolean("paiementOK"));
        // The reply key is typeEnvois, whose values are the send types defined as kType constants
        // in APMainActivity.
        commande.setTypeEnvoi(json.optInt("typeEnvois"));
        commande.setPhotoOk(json.optInt("photoOK"));
        commande.setSignaOk(json.optInt("signaOK"));
        // Defaults to -1 rather than 0, so an absent code2Photo can be told apart from a real 0.
        commande.setCode2Photo(json.optInt("code2Photo", -1));
        commande.setImageBase64(json.optString("photo"));
        return commande;
    }

    /**
     * Commandes du client : la liste, le texte vide s'il n'y en a pas, l'erreur si l'appel échoue.
     */
    public class GetCommandes extends APAsyncTask {

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.getCommandes(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hidden before the view check, so the overlay clears even if the user has left the
            // screen.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // L'écran a pu être quitté pendant l'appel
            if (getView() == null) {
                return;
            }
            if (resultFlux == null || resultFlux.getDataArray() == null) {
                // A failure shows a dialog rather than an error bar, since this class does not
                // extend APErreurFragment.
                new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, null).show();
                return;
            }
            for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                JSONObject json = resultFlux.getDataArray().optJSONObject(i);
                // Non-object entries are skipped, so list positions count only the parsed orders.
                if (json != null) {
                    arrayOfCommandes.add(parseCommande(json));
                }
            }

            ListView commandesListView = (ListView) getView().findViewById(R.id.commandesListView);
            commandesListView.setAdapter(new SISAVCommandesAdapter(activity, R.layout.row_sav_commande, arrayOfCommandes));
            commandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    APDetailFragment detailFragment = new APDetailFragment();
                    // position indexes arrayOfCommandes, the same list handed to the adapter.
                    detailFragment.commande = arrayOfCommandes.get(position);
                    activity.pushFragment(detailFragment, true);
                }
            });

            // The empty text is only ever made visible here and never hidden again.
            if (arrayOfCommandes.size() == 0) {
                getView().findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
            }
        }
    }
}
