package fr.bramerel.zebra.fragments;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.utils.APUtils;

import standin.APPaiementCarte;

/**
 * Base des écrans de paiement par carte : le formulaire de carte (view_carte) et le jeton du
 * paiement, demandé au service de paiement par carte. Sans jeton, le paiement est refusé.
 */
public abstract class APPaiementCarteFragment extends APErreurFragment {

    private EditText carteNumeroEditText, carteExpirationEditText, carteCryptogrammeEditText;

    // Paiement accepté : le jeton est à envoyer à l'API
    protected abstract void paiementAccepte(String token);

    // Formulaire de carte et barre d'erreur, une fois la vue de l'écran créée
    protected void initCarte() {
        carteNumeroEditText = (EditText) getView().findViewById(R.id.carteNumeroEditText);
        carteNumeroEditText.setTypeface(APFonts.getLatoRegular(activity));
        carteExpirationEditText = (EditText) getView().findViewById(R.id.carteExpirationEditText);
        carteExpirationEditText.setTypeface(APFonts.getLatoRegular(activity));
        carteCryptogrammeEditText = (EditText) getView().findViewById(R.id.carteCryptogrammeEditText);
        carteCryptogrammeEditText.setTypeface(APFonts.getLatoRegular(activity));

        TextView payerCarteTextView = (TextView) getView().findViewById(R.id.payerCarteTextView);
        payerCarteTextView.setTypeface(APFonts.getLatoRegular(activity));
        payerCarteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payerAction();
            }
        });

        initErreur();
    }

    private void payerAction() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(carteNumeroEditText.getWindowToken(), 0);

        String numero = carteNumeroEditText.getText().toString();
        String expiration = carteExpirationEditText.getText().toString();
        String cryptogramme = carteCryptogrammeEditText.getText().toString();
        if (numero.length() == 0 || expiration.length() == 0 || cryptogramme.length() == 0) {
            showError(getString(R.string.Les_informations_de_la_carte_sont_obligatoires));
            return;
        }

        String token = APPaiementCarte.creerJeton(numero, expiration, cryptogramme);
        if (token == null) {
            // Carte refusée
            showError(APUtils.getStringResourceByName("error_6", activity));
            return;
        }
        paiementAccepte(token);
    }
}
