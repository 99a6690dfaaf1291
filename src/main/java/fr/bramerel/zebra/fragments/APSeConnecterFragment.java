/*
 * Login screen. It checks the email and password fields locally and shows any failure in an error
 * banner that slides into view and hides itself later. On valid input it runs a web-service login
 * task. Each task (email, Facebook, LinkedIn or password reset) shows the activity's loading
 * layout and calls APWebServicesCompte in doInBackground. Its onPostExecute then hides the loading
 * layout and passes the result to connexionFinished, which asks for a new password, opens the home
 * screen or shows an error. The fragment registers itself on APMainActivity and uses the activity
 * for navigation, the drawer and the loading overlay.
 */
package fr.bramerel.zebra.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;
import fr.bramerel.zebra.webservices.APWebServicesCompte;

import org.json.JSONException;
import org.json.JSONObject;

public class APSeConnecterFragment extends Fragment {

    /**
     * Set in onAttach and used by almost every method here for navigation, fonts, the drawer and
     * the loading overlay.
     */
    private APMainActivity activity;

    private EditText emailEditText, passwordEditText;
    private TextView errorTextView;
    private LinearLayout errorLinearLayout;

    public CallbackManager callbackManager;
    public AccessTokenTracker accessTokenTracker;
    protected AccessToken accessToken;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to anything other than an
        // APMainActivity.
        activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_se_connecter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews reads everything through getView(), so it must run only after onCreateView has
        // returned the inflated layout.
        initViews();
    }

    public void initViews() {
        // Locks the drawer closed while this screen is shown; connexionFinished unlocks it again
        // as soon as any login or reset task reports back, whatever the outcome.
        activity.seConnecterFragment = this;
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        TextView connexionTextView = (TextView) getView().findViewById(R.id.connexionTextView);
        connexionTextView.setTypeface(APFonts.getLatoRegular(activity));

        emailEditText = (EditText) getView().findViewById(R.id.emailEditText);
        emailEditText.setTypeface(APFonts.getLatoRegular(activity));

        passwordEditText = (EditText) getView().findViewById(R.id.passwordEditText);
        passwordEditText.setTypeface(APFonts.getLatoRegular(activity));

        TextView motDePasseOublieTextView = (TextView) getView().findViewById(R.id.motDePasseOublieTextView);
        motDePasseOublieTextView.setTypeface(APFonts.getLatoRegular(activity));
        motDePasseOublieTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                APMotDePasseOublieFragment motDePasseOublieFragment = new APMotDePasseOublieFragment();
                activity.pushFragment(motDePasseOublieFragment, true);
            }
        });

        TextView connexionButtonTextView = (TextView) getView().findViewById(R.id.connexionButtonTextView);
        connexionButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        connexionButtonTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                connexionAction();
            }
        });

        callbackManager = CallbackManager.Factory.create();

        TextView inscrisCompteTextView = (TextView) getView().findViewById(R.id.inscrisCompteTextView);
        inscrisCompteTextView.setTypeface(APFonts.getLatoRegular(activity));
        inscrisCompteTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                APInscriptionFragment inscriptionFragment = new APInscriptionFragment();
                activity.pushFragment(inscriptionFragment, true);
            }
        });

        TextView inscrisCompte2TextView = (TextView) getView().findViewById(R.id.inscrisCompte2TextView);
        inscrisCompte2TextView.setTypeface(APFonts.getLatoRegular(activity));
        inscrisCompte2TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                APInscriptionFragment inscriptionFragment = new APInscriptionFragment();
                activity.pushFragment(inscriptionFragment, true);
            }
        });

        errorTextView = (TextView) getView().findViewById(R.id.errorTextView);
        errorTextView.setTypeface(APFonts.getLatoRegular(activity));
        errorLinearLayout = (LinearLayout) getView().findViewById(R.id.errorLinearLayout);
        // The banner can only be placed after layout, because generalLayout's height is 0 until it
        // has been measured; post defers the code until that pass is done.
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, APUtils.getValueInDP(activity, 58));
                // A top margin of the layout height + 1 puts the 58dp banner just below the bottom
                // edge of generalLayout, out of sight; showErrorView then slides it up by 58dp
                // into view.
                params.setMargins(0, generalLayout.getHeight() + 1, 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });
    }

    private void closeKeyboardAction() {
        // The keyboard is hidden through both fields' window tokens, whichever of them had focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first one, so coming back to this screen from the
        // back stack registers it again and clears the activity's references to the other
        // fragments listed.
        activity.seConnecterFragment = this;
        activity.infoAchatFragment = null;
        activity.signatureFragment = null;
        activity.inscriptionFragment = null;
        activity.accueilFragment = null;
        activity.validerSignatureFragement = null;
        activity.validerPhotoFragment = null;
        activity.updateSignatureFragment = null;
        activity.updatePhotoFragment = null;
    }

    public void showErrorView() {
        // While the banner is VISIBLE, further calls do nothing, so no second animation or timer
        // starts. This includes the 300 ms of a closing animation, because the view becomes GONE
        // only when that animation ends.
        if (errorLinearLayout.getVisibility() == View.VISIBLE) return;
        errorLinearLayout.setVisibility(View.VISIBLE);
        // With a single value, ofFloat animates from the current translation. Each show therefore
        // moves the banner from wherever the last close left it to -58dp.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -APUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        // Hides the banner 5000 ms later; if it is already GONE by then, closeErrorView returns at
        // once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                closeErrorView();
            }
        }, 5000);
    }

    public void closeErrorView() {
        if (errorLinearLayout.getVisibility() == View.GONE) return;
        // Moves the banner from its current offset to +58dp, back below the bottom edge.
        // Visibility becomes GONE in onAnimationEnd, which is what lets showErrorView run again.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", APUtils.getValueInDP(activity, 58));
        objectAnimator.setDuration(300);
        objectAnimator.start();

        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                errorLinearLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

    }

    /**
     * The checks run in order and the first failure sets the banner text and stops: an empty
     * email, then an email that does not match Patterns.EMAIL_ADDRESS (for example "abc"), then an
     * empty password.
     */
    private void connexionAction() {
        closeKeyboardAction();

        if (emailEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.L_adresse_email_est_obligatoire));
            showErrorView();
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            errorTextView.setText(getString(R.string.L_adresse_email_n_est_pas_valide));
            showErrorView();
            return;
        }
        if (passwordEditText.getText().toString().length() == 0) {
            errorTextView.setText(getString(R.string.Le_mot_de_passe_est_obligatoire));
            showErrorView();
            return;
        }

        // The loading layout is shown before the task starts and is hidden by the task's
        // onPostExecute, whatever the result.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        Connexion connexion = new Connexion();
        connexion.mail = emailEditText.getText().toString();
        connexion.password = passwordEditText.getText().toString();
        connexion.startTask();
    }

    /**
     * Keeps the Facebook id for the email prompt's OK handler, which runs after loginFacebook has
     * already returned.
     */
    private String fbidSave;

    /**
     * Builds login data from a Facebook profile object and returns at once on null. Each field
     * read failure leaves an empty string. The login then starts directly, or after an email
     * prompt if the profile has no email.
     */
    private void loginFacebook(final JSONObject me) {
        closeKeyboardAction();

        System.out.println("LOGDEV "+me);
        if (me == null) {
            return;
        }
        String email = null;
        try {
            // JSONObject.getString throws JSONException when the key is absent, so a missing email
            // goes through the catch and ends as the empty string.
            if (me.getString("email") != null) {
                email = me.getString("email");
            } else {
                email = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            email = "";
        }
        String idFb = null;
        try {
            if (me.getString("id") != null) {
                idFb = me.getString("id");
            } else {
                idFb = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            idFb = "";
        }
        String lastName = "";
        try {
            if (me.getString("lastname") != null) {
                lastName = me.getString("lastname");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String firstName = "";
        try {
            if (me.getString("first_name") != null) {
                firstName = me.getString("first_name");
            } else {
                firstName = "";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            firstName = "";
        }
        // Only when first_name gave nothing, "name" is split on spaces. The first word becomes the
        // first name and the second word the last name, so "Jean Paul Dupont" gives "Jean" and
        // "Paul".
        try {
            if (me.getString("name") != null) {
                if (firstName.length() == 0) {
                    String[] splitName = me.getString("name").split(" ");
                    if (splitName.length > 0) {
                        firstName = splitName[0];
                        if (splitName.length > 1) {
                            lastName = splitName[1];
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fbidSave = idFb;

        // An empty email opens a dialog that asks for one. Its OK button repeats connexionAction's
        // email checks and shows each failure in its own alert, and Cancel closes the dialog
        // without logging in.
        if (email == null || email.length() == 0) {
            final EditText et = (EditText) activity.getLayoutInflater().inflate(R.layout.view_mail, null);
            // The themed context is used only for the validation alerts built inside the OK
            // handler, not for the prompt itself.
            Context context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                context = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            } else {
                context = new ContextThemeWrapper(activity, android.R.style.Theme_Light_NoTitleBar);
            }
            et.setHint(getString(R.string.Adresse_email));
            new AlertDialog.Builder(activity)
                .setTitle("")
                .setMessage(getString(R.string.L_adresse_email_est_obligatoire))
                .setView(et)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (et.getText().toString().length() == 0) {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setMessage(getString(R.string.L_adresse_email_est_obligatoire));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            return;
                        }
                        if (!Patterns.EMAIL_ADDRESS.matcher(et.getText()).matches()) {
                            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                            alertDialog.setMessage(getString(R.string.L_adresse_email_n_est_pas_valide));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alertDialog.show();
                            return;
                        }
                        // Same start sequence as the direct branch below, but with the typed
                        // address and the saved fbidSave.
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        ConnexionFacebook connexionFacebook = new ConnexionFacebook();
                        connexionFacebook.mail = et.getText().toString();
                        connexionFacebook.idFb = fbidSave;
                        connexionFacebook.startTask();
                    }
                })
                .setNegativeButton(getString(R.string.Annuler), null).create().show();
        } else {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            ConnexionFacebook connexionFacebook = new ConnexionFacebook();
            connexionFacebook.mail = email;
            connexionFacebook.idFb = idFb;
            connexionFacebook.startTask();
        }
    }

    /**
     * Handles the result of every login and reset task, with email being the address that task
     * sent. It takes one of four branches: a reset request, success, a known error code or an
     * unknown failure.
     */
    public void connexionFinished(final APResultFlux resultFlux, final String email) {
        // Unlocked first, so the drawer is usable again whichever branch follows.
        activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        // An HTTP 200 of type "password-reset" means the account must choose a new password, so a
        // masked input dialog is shown instead of logging in.
        if (resultFlux != null && resultFlux.getResponseCode() == 200 && resultFlux.getType() != null && resultFlux.getType().equals("password-reset")) {
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
            final AlertDialog.Builder alert = new AlertDialog.Builder(activity)
                    .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String password = input.getText().toString();
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            // An empty new password shows the banner on the login screen and sends
                            // nothing.
                            if (password.length() == 0) {
                                errorTextView.setText(activity.getString(R.string.Le_mot_de_passe_est_obligatoire));
                                showErrorView();
                                return;
                            }
                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                            ResetPassword resetPassword = new ResetPassword();
                            resetPassword.password = password;
                            // The password typed on the login screen is sent as the temporary
                            // password along with the email field. Both fields must therefore
                            // still hold what was used for the login that returned password-reset,
                            // and the reset's result comes back through this same method.
                            resetPassword.tmppassword = passwordEditText.getText().toString();
                            resetPassword.mail = emailEditText.getText().toString();
                            resetPassword.startTask();
                        }
                    })
                    .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });
            AlertDialog dialog = alert.setMessage(activity.getString(R.string.Entrez_votre_nouveau_mot_de_passe)).create();
            dialog.setView(input);
            dialog.show();
        } else if (resultFlux != null && !resultFlux.isError()) {
            // On success the address is stored in preferences and the menu is refreshed before the
            // home screen replaces this one.
            APAppPreferences appPreferences = new APAppPreferences(activity);
            appPreferences.saveCompteEmail(email);
            activity.refreshMenu();
            APAccueilFragment accueilFragment = new APAccueilFragment();
            activity.setFragment(accueilFragment, false);
        } else if (resultFlux != null && resultFlux.getCode() > 0) {
            // Echec, avec un code d'erreur
            errorTextView.setText(APUtils.getStringResourceByName("error_" + resultFlux.getCode(), activity));
            showErrorView();
        } else {
            // Echec, erreur inconnue
            errorTextView.setText(activity.getString(R.string.error_message));
            showErrorView();
        }
    }

    /**
     * mail and password must be set before startTask. resultFlux is filled in doInBackground and
     * read in onPostExecute.
     */
    public class Connexion extends APAsyncTask {
        public boolean authenticate;
        public String mail;
        public String password;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... args) {
            // ------ Récupérer son compte
            resultFlux = APWebServicesCompte.userLogin(mail, password, activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // The overlay is hidden before connexionFinished runs, so any dialog or banner it
            // shows is not covered.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }

    /**
     * Same flow as Connexion, logging in with an email and a LinkedIn id through userLoginLI.
     */
    public class ConnexionLinkedin extends APAsyncTask {
        public APResultFlux resultFlux;
        public String mail;
        public String idLi;

        @Override
        protected Void doInBackground(Void... args) {
            // ------ Récupérer son compte
            resultFlux = APWebServicesCompte.userLoginLI(mail, idLi, activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }

    /**
     * Same flow as Connexion, logging in with an email and a Facebook id; both must be set before
     * startTask.
     */
    public class ConnexionFacebook extends APAsyncTask {
        public APResultFlux resultFlux;
        public String mail;
        public String idFb;

        @Override
        protected Void doInBackground(Void... args) {
            // ------ Récupérer son compte
            resultFlux = APWebServicesCompte.userLoginFB(mail, idFb, activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }

    /**
     * Sends the email, the new password and the temporary password. Its result goes through
     * connexionFinished like a login, so a success there opens the home screen.
     */
    public class ResetPassword extends APAsyncTask {
        public APResultFlux resultFlux;
        public String password;
        public String tmppassword;
        public String mail;

        @Override
        protected Void doInBackground(Void... args) {
            resultFlux = APWebServicesCompte.resetPassword(mail, password, tmppassword, activity);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            connexionFinished(resultFlux, mail);
        }
    }

}
