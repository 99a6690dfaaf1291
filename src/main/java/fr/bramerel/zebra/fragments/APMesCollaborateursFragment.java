/*
 * Shows the e-mail addresses of the users attached to the account's wallet, and lets the user add
 * one through a text dialog or remove one after a yes/no confirmation. initViews wires the header
 * and starts GetPorteMonnaie, which fills arrayOfEmail from the server. addUser and deleteUser
 * start AddUserPorteMonnaie or DeleteUserPorteMonnaie, which change arrayOfEmail only on a 200
 * response. Each task's onPostExecute hides the activity's loading overlay and redraws the rows
 * from arrayOfEmail through loadDataScroll, which GetPorteMonnaie does only when it got a
 * response. Input errors go to a banner that slides in and closes itself five seconds later.
 */
package fr.bramerel.zebra.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APMesCollaborateursFragment extends Fragment {
    /**
     * Host activity, captured in onAttach. The cast means this fragment can only attach to an
     * APMainActivity, whose loading overlay, drawer, inflater and back navigation are used
     * throughout.
     */
    private APMainActivity activity;

    private TextView errorTextView, message3TextView;
    private LinearLayout errorLinearLayout, usersLinearLayout;
    /**
     * Addresses on screen. Created empty in initViews, filled by GetPorteMonnaie, then changed by
     * the add and delete tasks only when the server answers 200.
     */
    private ArrayList<String> arrayOfEmail;
    private ScrollView mainScrollView;

    public boolean back, isBack;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mes_collaborateurs, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up after this point because getView() returns the layout inflated in
        // onCreateView only once that method has returned.
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    public void initViews() {
        // Binds the header, error banner and add button, then resets arrayOfEmail and starts the
        // wallet fetch; the loading overlay shown at the end stays up until
        // GetPorteMonnaie.onPostExecute hides it.
        mainScrollView = (ScrollView) getView().findViewById(R.id.mainScrollView);

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setVisibility(View.VISIBLE);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        //titre
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        //menu
        ImageView menuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);

        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        //errorLinearlayout
        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posted so it runs after layout, when generalLayout has a measured height; before that
        // getHeight() would be 0. The banner's top margin is set to that height plus 1 px, placing
        // it just below generalLayout until showErrorView slides it up by 58 dp.
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams layoutParamsErrorLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                layoutParamsErrorLayout.setMargins(0, generalLayout.getHeight()+1, 0, 0);
                errorLinearLayout.setLayoutParams(layoutParamsErrorLayout);
            }
        });

        message3TextView = (TextView) getView().findViewById(R.id.message3TextView);
        message3TextView.setTypeface(APFonts.getLatoRegular(activity));

        usersLinearLayout = (LinearLayout) getView().findViewById(R.id.usersLinearLayout);

        TextView addUserButtonTextView = (TextView) getView().findViewById(R.id.addUserButtonTextView);
        addUserButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        addUserButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new field is built on each click and attached with setView before show, so
                // every dialog starts empty; the text is checked in addUser after VALIDER, not in
                // the dialog.
                final EditText edittext = new EditText(activity);
                edittext.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

                AlertDialog alert = new AlertDialog.Builder(activity)
                        .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String text = edittext.getText().toString();
                                addUser(text);
                            }
                        }).setNegativeButton(R.string.Annuler,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).setMessage(getString(R.string.gestion_porte_monnaie_text8)).create();

                alert.setView(edittext);

                alert.show();
            }
        });

        arrayOfEmail = new ArrayList<>();

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        GetPorteMonnaie getPorteMonnaie = new GetPorteMonnaie();
        getPorteMonnaie.startTask();
    }

    public void loadDataScroll() {
        mainScrollView.setVisibility(View.VISIBLE);

        // Rebuilds from scratch on every call: all rows are removed, a 1 dp grey separator goes
        // first, then one row per address in list order.
        usersLinearLayout.removeAllViews();

        //ajout barre séparation
        View v = new View(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 1));
        v.setLayoutParams(layoutParams);
        v.setBackgroundColor(Color.rgb(204, 204, 204));

        usersLinearLayout.addView(v);

        // Text7 heads a list with at least one address and text6 an empty one; the users container
        // is made visible only in the first case.
        if (arrayOfEmail.size() > 0) {
            usersLinearLayout.setVisibility(View.VISIBLE);
            message3TextView.setText(activity.getString(R.string.gestion_porte_monnaie_text7));
        }
        else
        {
            message3TextView.setText(activity.getString(R.string.gestion_porte_monnaie_text6));
        }

        // mail is final so each row's delete listener keeps its own address; the confirmation
        // formats it into gestion_porte_monnaie_text4, and only OUI calls deleteUser.
        for (final String mail : arrayOfEmail) {
            LinearLayout rowUser = (LinearLayout) activity.mInflater.inflate(R.layout.row_user, usersLinearLayout, false);

            TextView mailUserTextView = (TextView) rowUser.findViewById(R.id.mailUserTextView);
            mailUserTextView.setTypeface(APFonts.getLatoRegular(activity));
            mailUserTextView.setText(mail);

            ImageView deleteImageView = (ImageView) rowUser.findViewById(R.id.deleteImageView);
            deleteImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteUser(mail);
                                }
                            }).setNegativeButton(R.string.NON,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).setMessage(String.format(getString(R.string.gestion_porte_monnaie_text4), mail)).create().show();
                }
            });

            usersLinearLayout.addView(rowUser);
        }
    }

    /**
     * Shows the overlay and starts the delete request; the address leaves arrayOfEmail only once
     * the server answers 200.
     */
    public void deleteUser(String user) {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        DeleteUserPorteMonnaie deleteUserPorteMonnaie = new DeleteUserPorteMonnaie();
        deleteUserPorteMonnaie.email = user;
        deleteUserPorteMonnaie.startTask();
    }

    /**
     * Checks before any request. An empty string shows the 'required' banner, and a string that
     * Android's Patterns.EMAIL_ADDRESS rejects shows the 'not valid' banner; neither makes a
     * network call. A valid address is sent and appended only on a 200 answer.
     */
    public void addUser(String user) {
        if (user.length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
        } else if (!Patterns.EMAIL_ADDRESS.matcher(user).matches()) {
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
        } else {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            AddUserPorteMonnaie addUserPorteMonnaie = new AddUserPorteMonnaie();
            addUserPorteMonnaie.email = user;
            addUserPorteMonnaie.startTask();
        }
    }

    //fonctions
    public void showErrorView() {
        // A banner already on screen is left as it is, so repeated errors only swap its text and
        // neither restart the slide nor queue another timer.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }
        errorLinearLayout.setVisibility(View.VISIBLE);

        // ofFloat with one value animates from the current translationY to -58 dp over 300 ms.
        // After a close has left it at +58 dp, the next show travels 116 dp.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        // This Handler posts to the calling thread's looper; the close runs 5000 ms later whatever
        // the user does meanwhile.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
        closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {
        // Already gone means there is nothing to slide away.
        if (errorLinearLayout.getVisibility() == View.GONE) {
            return;
        }
        // Slides to +58 dp. Visibility becomes GONE only in onAnimationEnd, so the banner stays
        // drawn for the whole 300 ms slide.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }


    //asynctask
    public class GetPorteMonnaie extends APAsyncTask {
        /**
         * Wallet response, written by doInBackground and read by onPostExecute. Null means no
         * response, and then the list is not drawn at all.
         */
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = APWebServicesCommande.getWallet(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if (resultFlux != null) {
                // A 404 is read as 'no wallet' and gives an empty list, which loadDataScroll shows
                // with the empty-list text.
                if(resultFlux.getResponseCode() == 404)
                {
                    arrayOfEmail = new ArrayList<>();
                }
                else if (resultFlux.getData() != null) {
                    try {
                        resultFlux.getData().getJSONObject("wallet");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The users array, each element and each email are read in separate tries, so
                    // a missing key or a bad element is printed and skipped while the other
                    // addresses still load. Example: users [{email:a}, {}, {email:c}] yields [a,
                    // c].
                    JSONArray users = null;
                    try {
                        users = resultFlux.getData().getJSONArray("users");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (users != null) {
                        for (int i = 0; i < users.length(); i++) {

                            JSONObject user = null;
                            try {
                                user = (JSONObject) users.get(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (user != null) {
                                try {
                                    arrayOfEmail.add(user.getString("email"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // Reached for the 404 branch, the data branch and a response with no data; the
                // last one draws arrayOfEmail as it stands.
                loadDataScroll();
            }
        }
    }

    public class DeleteUserPorteMonnaie extends APAsyncTask {
        public APResultFlux resultFlux;
        public String email;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = APWebServicesCommande.deleteUserPorteMonnaie(activity, email);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a 200 removes the address, and List.remove drops the first equal string. Any
            // other code keeps it, and the rows are redrawn either way.
            if (resultFlux.getResponseCode() == 200) {
                arrayOfEmail.remove(email);
            }

            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            loadDataScroll();
        }
    }

    public class AddUserPorteMonnaie extends APAsyncTask {
        public APResultFlux resultFlux;
        public String email;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = APWebServicesCommande.addUserPorteMonnaie(activity, email);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Only a 200 appends the address at the end; otherwise the rows are redrawn from the
            // unchanged list.
            if (resultFlux.getResponseCode() == 200) {
                arrayOfEmail.add(email);
            }

            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            loadDataScroll();
        }
    }
}
