/*
 * Offers a set of fixed top-up amounts and a free amount field. Each choice pushes
 * APPaiementPorteMonnaieFragment with the amount in whole euros. The unit price comes from the
 * activity's prixPermis, or is 6 when that is 0. The five buttons show and pass 1, 5, 10, 20 and
 * 40 times that unit price. The free amount must be digits only before it is parsed.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.utils.APFonts;

public class APAchatPorteMonnaieFragment extends Fragment {

    private APMainActivity activity;

    /**
     * Unit price in whole euros. It is set in initViews before the buttons are labelled, and each
     * click handler reads it when clicked.
     */
    private int prix;

    private EditText montantEditText;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_achat_porte_monnaie, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    public void initViews()
    {
        ((ImageView)getView().findViewById(R.id.backImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        ((TextView)getView().findViewById(R.id.titreTextView)).setTypeface(APFonts.getLatoRegular(activity));

        ((ImageView)getView().findViewById(R.id.btnMenuImageView)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        ((TextView)getView().findViewById(R.id.message1TextView)).setTypeface(APFonts.getLatoRegular(activity));

        ((TextView)getView().findViewById(R.id.photo1TextView)).setTypeface(APFonts.getLatoRegular(activity));
        // A prixPermis of 0 stands for no price, so the unit price falls back to 6. Otherwise the
        // cast to int drops any fractional part.
        if(activity.prixPermis==0)
        {
            prix = 6;
        }
        else
        {
            prix = (int) activity.prixPermis;
        }

        TextView photo1ButtonTextView = (TextView)getView().findViewById(R.id.photo1ButtonTextView);
        photo1ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        // Each label shows exactly the amount that its click passes to achat. With a unit price of
        // 6, the five buttons read 6, 30, 60, 120 and 240 €.
        photo1ButtonTextView.setText((1 * prix) + " €");
        photo1ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                achat(1 * prix);
            }
        });

        ((TextView)getView().findViewById(R.id.photo2TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo2ButtonTextView = (TextView)getView().findViewById(R.id.photo2ButtonTextView);
        photo2ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        photo2ButtonTextView.setText((5 * prix) + " €");
        photo2ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                achat(5 * prix);
            }
        });

        ((TextView)getView().findViewById(R.id.photo3TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo3ButtonTextView = (TextView)getView().findViewById(R.id.photo3ButtonTextView);
        photo3ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        photo3ButtonTextView.setText((10 * prix) + " €");
        photo3ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                achat(10 * prix);
            }
        });

        ((TextView)getView().findViewById(R.id.photo4TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo4ButtonTextView = (TextView)getView().findViewById(R.id.photo4ButtonTextView);
        photo4ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        photo4ButtonTextView.setText((20 * prix) + " €");
        photo4ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                achat(20 * prix);
            }
        });

        ((TextView)getView().findViewById(R.id.photo5TextView)).setTypeface(APFonts.getLatoRegular(activity));
        TextView photo5ButtonTextView = (TextView)getView().findViewById(R.id.photo5ButtonTextView);
        photo5ButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        photo5ButtonTextView.setText((40 * prix) + " €");
        // The largest pack. With the default price it passes 240 to achat.
        photo5ButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                achat(40 * prix);
            }
        });

        ((TextView)getView().findViewById(R.id.message2TextView)).setTypeface(APFonts.getLatoRegular(activity));

        // Kept in a field so that the validate handler can read its text when clicked.
        montantEditText = (EditText) getView().findViewById(R.id.montantEditText);
        montantEditText.setTypeface(APFonts.getLatoRegular(activity));

        TextView validerMontantButtonTextView = (TextView) getView().findViewById(R.id.validerMontantButtonTextView);
        validerMontantButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
        validerMontantButtonTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field, or one that is no whole number of euros up to nine digits
                // (a decimal, an amount too large for an int), only shows a prompt; nothing is bought.
                if(!montantEditText.getText().toString().matches("[0-9]{1,9}")) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity)
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }})
                            .setMessage(getString(R.string.Merci_de_saisir_un_montant))
                            .create();

                    alertDialog.show();
                }
                else
                {
                    // The pattern allows at most nine digits, so the value is at most 999,999,999
                    // and fits in an int. Leading zeros are accepted, so "007" passes 7. A field
                    // of "0" also matches and passes 0.
                    achat(Integer.parseInt(montantEditText.getText().toString()));
                }
            }
        });
    }

    /**
     * The amount is always in euros, never a count of photos: pack buttons pass their count times
     * the unit price, and the free field passes what was typed. It is set on the new fragment
     * before the push, so that fragment has it once it is shown.
     */
    public void achat(int montant)
    {
        APPaiementPorteMonnaieFragment fragment1 = new APPaiementPorteMonnaieFragment();
        fragment1.prix = montant;
        activity.pushFragment(fragment1, true);
    }
}
