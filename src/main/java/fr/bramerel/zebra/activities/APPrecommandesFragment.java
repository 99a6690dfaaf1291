/*
 * Lists pending pre-orders fetched from the web service and lets the user open one or delete one.
 * initViews empties arrayOfIntents, shows the host's loading overlay and starts GetIntent.
 * GetIntent's post-execute step parses each JSON entry into an APIntent, binds the list to an
 * APPrecommandesAdapter and hides the overlay. deleteIntent, which the adapter calls through its
 * reference to this fragment, runs DeleteIntent; that task resets the list and starts GetIntent
 * again. Choosing a row stores it as the activity's current pre-order and makes a new
 * APAccueilFragment the root screen.
 */
package fr.bramerel.zebra.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import fr.bramerel.zebra.adapters.APPrecommandesAdapter;
import fr.bramerel.zebra.fragments.APAccueilFragment;
import fr.bramerel.zebra.models.APIntent;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class APPrecommandesFragment extends Fragment {

    private APMainActivity activity;
    private ArrayList<APIntent> arrayOfIntents;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an APMainActivity; any other context makes this cast throw
        // ClassCastException.
        this.activity = (APMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_precommandes, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here rather than in onCreateView because initViews needs getView(), which is only
        // available once onCreateView has returned.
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

        // GetIntent appends to this list, so it is emptied before each load to keep rows from
        // appearing twice.
        arrayOfIntents = new ArrayList<>();

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        new GetIntent().startTask();
    }

    public void deleteIntent(APIntent precommande) {
        // The overlay shown here is hidden by the GetIntent that DeleteIntent starts afterwards,
        // so it stays visible across both calls.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        DeleteIntent taskDeleteIntent = new DeleteIntent();
        taskDeleteIntent.intent = precommande;
        taskDeleteIntent.startTask();
    }

    public class GetIntent extends APAsyncTask {

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.getIntent(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // L'écran a pu être quitté pendant l'appel
            if (getView() == null) {
                return;
            }
            // A null result or null data array counts as a failure and shows the error dialog,
            // while an empty array shows the empty-list message instead.
            if (null != resultFlux && null != resultFlux.getDataArray()) {
                for (int i = 0; i < resultFlux.getDataArray().length(); i++) {
                    JSONObject precommande = null;
                    try {
                        precommande = (JSONObject) resultFlux.getDataArray().get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // If an element could not be read, precommande stays null and that element is
                    // skipped.
                    if (null != precommande) {
                        APIntent intent = new APIntent();

                        // Each field is read in its own try block, so a missing or mistyped key
                        // leaves only that field unset and the row is still added.
                        try {
                            intent.setIntentId(precommande.getInt("intent_id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            intent.setFirstname(precommande.getString("firstname"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            intent.setLastname(precommande.getString("lastname"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            intent.setEmail(precommande.getString("email"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            intent.setStatus(precommande.getString("status"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            intent.setCodePostal(precommande.getString("cp"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            intent.setTelephone(precommande.getString("phone"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        arrayOfIntents.add(intent);
                    }
                }

                APPrecommandesAdapter adapterCommandes = new APPrecommandesAdapter(activity, R.layout.row_precommande, arrayOfIntents);
                // The adapter uses this reference to call deleteIntent for one of its rows.
                adapterCommandes.precommandesFragment = APPrecommandesFragment.this;
                ListView commandesListView = (ListView) getView().findViewById(R.id.commandesListView);
                commandesListView.setAdapter(adapterCommandes);
                commandesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes arrayOfIntents, the same list the adapter was built on,
                        // so the clicked row and the stored model match.
                        activity.currentPrecommande = arrayOfIntents.get(position);

                        APAccueilFragment accueilFragment = new APAccueilFragment();
                        // Set before setFragment attaches the new fragment, so the flag is in
                        // place when its lifecycle starts.
                        accueilFragment.loadPicker = true;
                        activity.setFragment(accueilFragment, false);
                    }
                });

                if (arrayOfIntents.size() == 0) {
                    TextView textView = (TextView) getView().findViewById(R.id.emptyTextView);
                    textView.setVisibility(View.VISIBLE);
                }

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            // The OK button only closes the dialog; no new load is attempted.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .show();
            }
        }
    }

    public class DeleteIntent extends APAsyncTask {
        public APIntent intent;

        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.deleteIntent(activity, intent);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is reloaded whatever the deletion returned, so the screen shows the
            // server's state after the call; a fresh list is needed because GetIntent appends to
            // it.
            arrayOfIntents = new ArrayList<>();
            new GetIntent().startTask();
        }
    }
}
