/*
 * Tops up the customer's wallet: the amount in prix is paid by card, then the API credits the
 * wallet. initViews shows the amount and calls initCarte; the inherited card form calls
 * paiementAccepte with a token, which builds the payment and runs CrediterPorteMonnaie. The caller
 * must set prix before the view is created, since initViews reads it.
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
import fr.bramerel.zebra.models.APPayment;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

/**
 * Rechargement du porte-monnaie : le montant choisi (prix, en euros) est payé par carte, puis l'API
 * crédite le porte-monnaie du client.
 */
public class APPaiementPorteMonnaieFragment extends APPaiementCarteFragment {

    /**
     * Whole euros set by the caller; it is used both for the displayed amount and for the amount
     * sent.
     */
    public int prix;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_paiement_porte_monnaie, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView() to be non-null, so it runs once the view exists.
        initViews();
    }

    public void initViews() {
        ((ImageView) getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        ((TextView) getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(activity));

        ((ImageView) getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        // Montant choisi sur l'écran précédent
        TextView montantTextView = (TextView) getView().findViewById(R.id.montantTextView);
        montantTextView.setTypeface(APFonts.getLatoBold(activity));
        // The same int fills the label and the payment amount, so what is shown is what is
        // charged.
        montantTextView.setText(getString(R.string.paiement_porte_monnaie_montant, prix));

        // Sets up the card fields and the error bar, and routes an accepted card back to
        // paiementAccepte.
        initCarte();
    }

    @Override
    protected void paiementAccepte(String token) {
        APPayment payment = new APPayment();
        payment.setToken(token);
        // The amount travels as text: a prix of 20 becomes "20".
        payment.setAmount(String.valueOf(prix));

        // The overlay is hidden again at the start of CrediterPorteMonnaie.onPostExecute.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        CrediterPorteMonnaie crediterPorteMonnaie = new CrediterPorteMonnaie();
        crediterPorteMonnaie.payment = payment;
        crediterPorteMonnaie.startTask();
    }

    //asynctask
    public class CrediterPorteMonnaie extends APAsyncTask {
        public APPayment payment;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            // One call both validates the card token and credits the wallet.
            resultFlux = APWebServicesCommande.validatePaymentCreditCardPorteMonnaie(payment, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A null result is handled as a failure, like an error flagged by the API.
            if (resultFlux != null && !resultFlux.isError()) {
                // Porte-monnaie crédité : retour à l'écran des montants
                new AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.paiement_porte_monnaie_credite, prix))
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK goes back to the previous screen once the wallet has been
                                // credited.
                                activity.back(true);
                            }
                        }).show();
            } else {
                showError(resultFlux);
            }
        }
    }
}
