/*
 * Lists the customer's after-sales tickets and lets them open a ticket or start a question about
 * an order. On view creation, GetTickets loads the tickets and builds SISav objects with their
 * messages. Tapping a ticket records each of its message ids as read in preferences, then opens
 * SISAVQuestionFragment on it. The new-question button runs GetCommandes, which swaps the same
 * ListView to the customer's orders; tapping one opens the question screen on that order. Both
 * tasks share afficher for the list, the empty text and the click handler, and share the
 * activity's loading overlay.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.adapters.SISAVAdapter;
import fr.bramerel.zebra.adapters.SISAVCommandesAdapter;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.models.SISav;
import fr.bramerel.zebra.models.SISavMessage;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SAV : les tickets du client avec leur dernier message. Un ticket touché est marqué lu et s'ouvre
 * pour y répondre ; le bouton montre les commandes du client dans la même liste, et celle choisie
 * s'ouvre pour poser une nouvelle question.
 */
public class SISAVFragment extends Fragment {

    /**
     * Set in onAttach. The host must be an APMainActivity, or the cast throws ClassCastException.
     */
    private APMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sav, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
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

        // Nouvelle question : les commandes du client remplacent les tickets dans la liste
        TextView nouvelleQuestionTextView = (TextView) getView().findViewById(R.id.nouvelleQuestionTextView);
        nouvelleQuestionTextView.setTypeface(APFonts.getLatoRegular(activity));
        nouvelleQuestionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                new GetCommandes().startTask();
            }
        });

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // Runs every time the view is created, so coming back to this screen reloads the tickets.
        new GetTickets().startTask();
    }

    // Met l'adaptateur dans la liste ; le texte vide s'affiche quand il n'a aucune ligne
    private void afficher(ArrayAdapter<?> adapter, int vide, AdapterView.OnItemClickListener listener) {
        ListView savListView = (ListView) getView().findViewById(R.id.savListView);
        // The adapter and the listener are replaced together, so a click position always indexes
        // the list the adapter is showing.
        savListView.setAdapter(adapter);
        savListView.setOnItemClickListener(listener);

        TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
        // vide is a string resource id: sav_vide for tickets, sav_commandes_vide for orders.
        emptyTextView.setText(vide);
        // isEmpty is true when the adapter has zero rows, for example when the server returns an
        // empty array.
        emptyTextView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void afficherErreur() {
        // A null listener lets OK simply close the dialog.
        new AlertDialog.Builder(activity).setMessage(getString(R.string.error_message)).setPositiveButton(R.string.OK, null).show();
    }

    // Ouvre l'écran de message, sur un ticket (réponse) ou sur une commande (nouvelle question)
    private void ouvrirQuestion(SISav sav, APCommande commande) {
        SISAVQuestionFragment questionFragment = new SISAVQuestionFragment();
        // The callers here pass exactly one non-null argument: a ticket with a null order, or an
        // order with a null ticket.
        questionFragment.sav = sav;
        questionFragment.commande = commande;
        activity.pushFragment(questionFragment, true);
    }

    public class GetTickets extends APAsyncTask {
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.getTickets(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Hidden before the view check, so the overlay does not stay up when the screen has
            // already been left.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // L'écran a pu être quitté pendant l'appel
            if (getView() == null) {
                return;
            }
            // A missing array means failure. An empty array is not an error and shows the
            // empty-list text.
            if (resultFlux == null || resultFlux.getDataArray() == null) {
                afficherErreur();
                return;
            }

            final ArrayList<SISav> savs = new ArrayList<>();
            for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                JSONObject json = resultFlux.getDataArray().optJSONObject(i);
                SISav sav = new SISav();
                // optInt returns 0 for a missing key, so an entry without an id gets id 0.
                sav.setIdSAV(json.optInt("id"));
                sav.setIdCommande(json.optInt("id_commande"));

                JSONArray messages = json.optJSONArray("messages");
                for (int j = 0; j < messages.length(); j++) {
                    JSONObject jsonMessage = messages.optJSONObject(j);
                    SISavMessage message = new SISavMessage();
                    message.setIdMessage(jsonMessage.optInt("id"));
                    message.setDate(jsonMessage.optString("date"));
                    message.setContent(jsonMessage.optString("content"));
                    // optString gives an empty string for a missing key, and optBoolean gives
                    // false, which makes the message count as not from the client.
                    message.setMe(jsonMessage.optBoolean("me"));
                    // Messages are added in the order the server sends them.
                    sav.getMessages().add(message);
                }
                savs.add(sav);
            }

            final SISAVAdapter adapter = new SISAVAdapter(activity, R.layout.row_sav, savs);
            afficher(adapter, R.string.sav_vide, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Les messages du ticket sont lus : la pastille disparaît de la liste
                    SISav sav = savs.get(position);
                    for (SISavMessage message : sav.getMessages()) {
                        // Each message gets its own key: ticket 12 with messages 3 and 5 stores
                        // read_12_3 and read_12_5 with the value "1". Calling it again only
                        // rewrites the same keys.
                        APAppPreferences.saveVariable(activity, "read_" + sav.getIdSAV() + "_" + message.getIdMessage(), "1");
                    }
                    // Redraws the rows so the adapter can show the new read state before the
                    // question screen opens.
                    adapter.notifyDataSetChanged();
                    ouvrirQuestion(sav, null);
                }
            });
        }
    }

    public class GetCommandes extends APAsyncTask {
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.getCommandes(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // L'écran a pu être quitté pendant l'appel
            if (getView() == null) {
                return;
            }
            if (resultFlux == null || resultFlux.getDataArray() == null) {
                afficherErreur();
                return;
            }

            // Kept in server order, so the click position selects the same order that is shown at
            // that row.
            final ArrayList<APCommande> commandes = new ArrayList<>();
            for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                commandes.add(APHistoriqueFragment.parseCommande(resultFlux.getDataArray().optJSONObject(i)));
            }

            // The ticket adapter and its click handler are dropped here. The tickets come back
            // only through another GetTickets, which runs when the view is created again.
            afficher(new SISAVCommandesAdapter(activity, R.layout.row_sav_commande, commandes), R.string.sav_commandes_vide, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The question screen opens on this order with no ticket, for a new question.
                    ouvrirQuestion(null, commandes.get(position));
                }
            });
        }
    }
}
