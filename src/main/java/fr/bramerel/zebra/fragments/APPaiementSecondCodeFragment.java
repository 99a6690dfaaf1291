/*
 * Pays by card for a second code on currentCommande, then requests it. The caller sets prix and
 * currentCommande before the view is created. An accepted card token runs ValidatePayment; only on
 * its success does CommandeInput send the request with the amount, after which a dialog leads to
 * the history. The loading overlay shown in paiementAccepte stays up across both tasks and is
 * hidden on the first failure or at the end.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APPayment;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import org.json.JSONObject;

/**
 * Paiement par carte d'un second code ePhoto pour une commande de permis, puis sa demande.
 */
public class APPaiementSecondCodeFragment extends APPaiementCarteFragment {

    /**
     * Shown in the price label and sent as text with the request: 12.5 becomes "12.5".
     */
    public double prix;
    /**
     * The order the second code is requested for, passed to commandeInputSecondAnts.
     */
    public APCommande currentCommande;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paiement_second_code, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView() to be non-null, so it runs once the view exists.
        initViews();
    }

    public void initViews() {
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.back(true);
            }
        });

        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
        btnMenuImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        TextView prixTextView = (TextView) getView().findViewById(R.id.prixTextView);
        prixTextView.setTypeface(APFonts.getLatoBold(activity));
        // The price is formatted as a double into the paiement_second_code_prix string.
        prixTextView.setText(getString(R.string.paiement_second_code_prix, prix));

        initCarte();
    }

    @Override
    protected void paiementAccepte(String token) {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        ValidatePayment validatePayment = new ValidatePayment();
        // This payment carries only the token; the type and the amount are set only on the later
        // request.
        validatePayment.payment = new APPayment();
        validatePayment.payment.setToken(token);
        validatePayment.startTask();
    }

    /**
     * Paiement enregistré par le serveur, puis demande du second code (CommandeInput).
     */
    public class ValidatePayment extends APAsyncTask {
        public APPayment payment;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.validatePaymentCreditCard(payment, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A null result counts as a failure; the overlay is hidden only here, since on success
            // it stays up for CommandeInput.
            if (resultFlux == null || resultFlux.isError()) {
                activity.mainLoadingLayout.setVisibility(View.GONE);
                showError(resultFlux);
                return;
            }
            CommandeInput commandeInput = new CommandeInput();
            commandeInput.payment = new APPayment();
            // A new payment is built here with type 6 and the price, since the first payment
            // carried only the token.
            commandeInput.payment.setTypeEnvoi(6);
            commandeInput.payment.setAmount(String.valueOf(prix));
            commandeInput.startTask();
        }
    }

    /**
     * Second code demandé pour la commande : un message, puis l'historique.
     */
    public class CommandeInput extends APAsyncTask {
        public APPayment payment;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // currentCommande must be set by the caller before this runs.
            resultFlux = APWebServicesCommande.commandeInputSecondAnts(payment, currentCommande, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // commandeInputSecondAnts garde la réponse telle quelle : son code d'erreur est lu ici
            JSONObject data = resultFlux != null ? resultFlux.getData() : null;
            // The error code is read from the raw data: {"error":4} sets code 4 and shows the
            // error, and null data is shown as it is.
            if (data == null || data.optInt("error") > 0) {
                if (data != null) {
                    resultFlux.setCode(data.optInt("error"));
                }
                showError(resultFlux);
                return;
            }
            // The dialog cannot be cancelled, so its OK button, which opens the history, is the
            // only way out.
            new AlertDialog.Builder(activity).setCancelable(false).setMessage(activity.getString(R.string.Votre_demande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    activity.setFragment(new APHistoriqueFragment(), false);
                }
            }).show();
        }
    }
}
