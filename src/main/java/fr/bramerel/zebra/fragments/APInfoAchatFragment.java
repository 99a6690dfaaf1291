/*
 * Shows the purchase screen for the activity's current order and sends the order once it is paid.
 * initViews fills the type label from activity.typePhoto and the price from prix(), then wires the
 * payment paths: a promo code lookup that lowers the price, a wallet button shown only when
 * GetWallets finds a wallet, and the inherited card form that calls paiementAccepte with a token.
 * All of these end in commander, which runs the Commander task: payment, order submission, then
 * payment status update, each result checked by echec. An order whose intent id is above zero
 * hides the payment choices and is sent with neither token nor wallet.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APPayment;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;
import fr.bramerel.zebra.webservices.APWebServicesCompte;

import org.json.JSONArray;

/**
 * Écran d'achat de la commande courante : son type, son prix, le code promo et les moyens de
 * paiement (porte-monnaie de l'entreprise, carte). Une précommande, déjà payée, est envoyée telle
 * quelle.
 */
public class APInfoAchatFragment extends APPaiementCarteFragment {

    /**
     * Kept as a field because afficherPrix rewrites it after a promo code is accepted.
     */
    private TextView prixTextView;
    private EditText codePromoEditText;
    /**
     * Made visible by GetWallets only when the API returns at least one wallet.
     */
    private TextView porteMonnaieTextView;

    // Remise du code promo, en pourcentage
    private int pourcentage;
    // Premier porte-monnaie que le client peut utiliser
    private int walletId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_achat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews needs getView() to be non-null, so it runs here, after onCreateView has
        // inflated the layout.
        initViews();
    }

    public void initViews() {
        activity.infoAchatFragment = this;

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

        // Type de la commande, avec les libellés du détail (typeEnvoi 1 à 5)
        int[] types = {R.string.Photos_d_identite_gratuites, R.string.Photos_d_identite_par_la_poste,
                R.string.CONTROLE_DE_VOS_PHOTOS_D_IDENTITE, R.string.CONTROLE_DE_VOS_PHOTOS_D_IDENTITE_ET_POSTE,
                R.string.DEMANDE_EN_LIGNE_du_permis_de_conduire};
        TextView typeTextView = (TextView) getView().findViewById(R.id.typeTextView);
        typeTextView.setTypeface(APFonts.getLatoBold(activity));
        // typePhoto must be between 1 and 5, because it is shifted to a 0-based index: typePhoto 3
        // picks the third label, CONTROLE_DE_VOS_PHOTOS_D_IDENTITE.
        typeTextView.setText(getString(types[activity.typePhoto - 1]).toUpperCase());

        prixTextView = (TextView) getView().findViewById(R.id.prixTextView);
        prixTextView.setTypeface(APFonts.getLatoBold(activity));
        // prixTextView must be assigned first, since afficherPrix writes into it; pourcentage is
        // still 0 here, so the full price is shown.
        afficherPrix();

        codePromoEditText = (EditText) getView().findViewById(R.id.codePromoEditText);
        codePromoEditText.setTypeface(APFonts.getLatoRegular(activity));
        TextView codePromoTextView = (TextView) getView().findViewById(R.id.codePromoTextView);
        codePromoTextView.setTypeface(APFonts.getLatoRegular(activity));
        codePromoTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The loading overlay is hidden again in CodePromo.onPostExecute, on success and
                // on failure.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                CodePromo codePromo = new CodePromo();
                // The trimmed code is also copied to activity.codePromo, but only once the API
                // accepts it.
                codePromo.code = codePromoEditText.getText().toString().trim();
                codePromo.startTask();
            }
        });

        porteMonnaieTextView = (TextView) getView().findViewById(R.id.porteMonnaieTextView);
        porteMonnaieTextView.setTypeface(APFonts.getLatoRegular(activity));
        porteMonnaieTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Passes the walletId field set by GetWallets; being above zero, it sends
                // Commander to the wallet purchase call instead of card validation.
                commander(paiement(), walletId);
            }
        });

        TextView envoyerTextView = (TextView) getView().findViewById(R.id.envoyerTextView);
        envoyerTextView.setTypeface(APFonts.getLatoRegular(activity));
        envoyerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // No token and wallet id 0, so Commander skips the payment step and goes straight
                // to submitting the order; this button is made visible only in the pre-order case
                // below.
                commander(paiement(), 0);
            }
        });

        // Sets up the card fields and the error bar; an accepted card comes back through
        // paiementAccepte.
        initCarte();

        // Précommande déjà payée au porte-monnaie : pas de choix de paiement
        if (activity.currentCommande.getIntentId() > 0) {
            // The whole payment block is hidden, and only the send button remains.
            getView().findViewById(R.id.paiementLayout).setVisibility(View.GONE);
            envoyerTextView.setVisibility(View.VISIBLE);
        } else {
            // The overlay stays up until GetWallets.onPostExecute, whatever the wallet result.
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
            new GetWallets().startTask();
        }
    }

    // Prix du tarif lu au démarrage, baissé du code promo
    private double prix() {
        // Only the permit type uses prixPermis; every other type uses prixControle.
        double prix = activity.typePhoto == APMainActivity.kTypePermis ? activity.prixPermis : activity.prixControle;
        // Multiplying as a double avoids integer rounding: with a price of 25.0 and a 20 % code,
        // 25.0 × 80 / 100 gives 20.0.
        return prix * (100 - pourcentage) / 100;
    }

    private void afficherPrix() {
        // The format receives the discounted double, so the label always matches the amount that
        // paiement() sends.
        prixTextView.setText(String.format(activity.getString(R.string.info_achat_prix), prix()));
    }

    private APPayment paiement() {
        APPayment payment = new APPayment();
        payment.setTypeEnvoi(activity.typePhoto);
        // The amount travels as text: a price of 20.0 becomes "20.0".
        payment.setAmount(String.valueOf(prix()));
        return payment;
    }

    @Override
    protected void paiementAccepte(String token) {
        // A fresh payment is built at acceptance time, so a promo code applied after the card form
        // was filled is still counted.
        APPayment payment = paiement();
        payment.setToken(token);
        commander(payment, 0);
    }

    private void commander(APPayment payment, int walletId) {
        // The overlay is hidden in Commander.onPostExecute once the whole chain has finished or
        // stopped.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        Commander commander = new Commander();
        commander.payment = payment;
        commander.walletId = walletId;
        commander.startTask();
    }

    // Un appel a échoué : erreur signalée, réponse illisible ou code "error" de l'API
    private static boolean echec(APResultFlux flux) {
        // A missing data object or a missing "error" key both give 0; for example, {"error":3}
        // gives 3.
        int code = flux.getData() != null ? flux.getData().optInt("error") : 0;
        if (code > 0) {
            flux.setCode(code);
        }
        // An error already flagged stays flagged, and unreadable data or a positive API code flags
        // one: {"error":3} sets code 3 and marks the flux as failed.
        flux.setError(flux.isError() || flux.getData() == null || code > 0);
        return flux.isError();
    }

    /**
     * Code promo : son id et son code sont gardés pour l'envoi de la commande, le prix est baissé.
     */
    public class CodePromo extends APAsyncTask {
        public String code;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCompte.codePromo(code, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // On failure the previous promo, if any, and the displayed price stay unchanged.
            if (resultFlux.isError() || resultFlux.getData() == null) {
                showError(resultFlux);
                return;
            }
            // The promo id and code stay on the activity for later use; a missing "id" gives 0.
            activity.idPromo = resultFlux.getData().optInt("id");
            activity.codePromo = code;
            // A missing "pourcentage" gives 0, which leaves the price unchanged.
            pourcentage = resultFlux.getData().optInt("pourcentage");
            afficherPrix();
        }
    }

    /**
     * Porte-monnaie que le client peut utiliser : le premier est proposé.
     */
    public class GetWallets extends APAsyncTask {
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = APWebServicesCommande.getUserWallets(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // An error response, missing data or a missing "wallets" array all leave the wallet
            // button as it was.
            JSONArray wallets = resultFlux.getData() != null ? resultFlux.getData().optJSONArray("wallets") : null;
            if (wallets != null && wallets.length() > 0) {
                // Only the first wallet's id is used; the others are ignored.
                walletId = wallets.optJSONObject(0).optInt("id");
                porteMonnaieTextView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Paiement (carte ou porte-monnaie, rien pour une précommande), envoi de la commande avec sa
     * photo et sa signature, puis mise à jour de son statut de paiement.
     */
    public class Commander extends APAsyncTask {
        public APPayment payment;
        public int walletId;
        public APResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            // The payment comes first, so a failed card or wallet payment stops the chain before
            // any order is submitted.
            APCommande commande = activity.currentCommande;
            // A token means a card payment, and a wallet id above zero means a wallet purchase;
            // with neither (the pre-order case), resultFlux stays null and this step is skipped.
            if (payment.getToken() != null) {
                resultFlux = APWebServicesCommande.validatePaymentCreditCard(payment, activity);
            } else if (walletId > 0) {
                resultFlux = APWebServicesCommande.achatPorteMonnaie(activity, walletId, 0);
            }
            // The null check covers the skipped payment step; echec also flags any API error code
            // on the flux.
            if (resultFlux != null && echec(resultFlux)) {
                return null;
            }
            // This overwrites the payment result, so from here on resultFlux holds the latest
            // step.
            resultFlux = APWebServicesCommande.commandeInput(payment, commande, activity);
            if (echec(resultFlux)) {
                return null;
            }
            // A pre-order updates its wallet intent; any other order first takes the document id
            // from the submission response's "id" and then updates the order's payment status.
            if (commande.getIntentId() > 0) {
                resultFlux = APWebServicesCommande.updatepaymentstatusWallet(commande.getIntentId(), activity);
            } else {
                commande.setDocumentId(resultFlux.getData().optInt("id"));
                resultFlux = APWebServicesCommande.updatepaymentstatus(commande, activity);
            }
            // The boolean is not needed because echec stores the outcome in resultFlux, which
            // onPostExecute reads.
            echec(resultFlux);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // resultFlux is the flux of the step that stopped the chain, or of the last step when
            // all succeeded.
            if (resultFlux.isError()) {
                showError(resultFlux);
                return;
            }
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.Votre_commande_a_bien_ete_prise_en_compte_Vous_recevrez_un_mail_tres_prochainement)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // OK replaces this screen with the order history.
                    activity.setFragment(new APHistoriqueFragment(), false);
                }
            }).show();
        }
    }
}
