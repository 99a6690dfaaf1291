/*
 * Binds each invoice to one row of the given layout, showing its date, amount and reason in the
 * app's fonts.
 */
package fr.bramerel.zebra.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.models.APFacture;
import fr.bramerel.zebra.utils.APFonts;

import java.util.List;

/**
 * Liste des factures, une ligne par APFacture : la date, le montant et le motif.
 */
public class APFacturesAdapter extends ArrayAdapter<APFacture> {

    private LayoutInflater mInflater;
    private Activity context;
    private List<APFacture> items;
    /**
     * Row layout id, passed to the constructor as textViewResourceId and inflated for each new
     * row.
     */
    private int layout;

    public APFacturesAdapter(Activity context, int textViewResourceId, List<APFacture> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.layout = textViewResourceId;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stored as each row's tag; the three views it holds are the only ones getView fills.
     */
    static class ViewHolder {
        TextView dateTextView;
        TextView montantTextView;
        TextView motifTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Les lignes sont recyclées : vues et polices sont cherchées une fois par ligne créée
        if (convertView == null) {
            convertView = mInflater.inflate(layout, parent, false);

            holder = new ViewHolder();

            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.dateTextView.setTypeface(APFonts.getLatoBold(context));

            holder.montantTextView = (TextView) convertView.findViewById(R.id.montantTextView);
            holder.montantTextView.setTypeface(APFonts.getLatoBold(context));

            holder.motifTextView = (TextView) convertView.findViewById(R.id.motifTextView);
            holder.motifTextView.setTypeface(APFonts.getLatoRegular(context));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // items is the list given to the constructor, so position indexes it directly.
        APFacture facture = items.get(position);

        holder.dateTextView.setText(facture.getDateEntry());
        // Formatted with the default locale: 12.5 shows as "12,50 €" under a French locale and as
        // "12.50 €" under an English one.
        holder.montantTextView.setText(String.format("%.2f €", facture.getMontant()));
        holder.motifTextView.setText(facture.getMotif());

        return convertView;
    }
}
