/*
 * Binds each APCommande to a list row showing a label and a thumbnail. The label is built from two
 * string resources, the document id and the order's date. The thumbnail is decoded from a Base64
 * string on the order. Rows are recycled through a ViewHolder kept on the row's tag, so fonts are
 * set only when a row is first inflated.
 */
package fr.bramerel.zebra.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.utils.APFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SISAVCommandesAdapter extends ArrayAdapter<APCommande> {

    private LayoutInflater mInflater;
    private Activity context;
    private List<APCommande> items;

    public SISAVCommandesAdapter(Activity context, int textViewResourceId,
                                 List<APCommande> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        mInflater = LayoutInflater.from(context);
    }
    /**
     * Keeps the views found in one inflated row so that getView can refill a recycled row without
     * searching it again.
     */
    static class ViewHolder {
        TextView commandeDetailTextView;
        TextView jeCommandeTextView;
        ImageView photoPlaquetteImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView==null)
        {
            convertView = mInflater.inflate(R.layout.row_sav_commande, parent, false);

            holder = new ViewHolder();

            holder.commandeDetailTextView = (TextView) convertView.findViewById(R.id.commandeDetailTextView);
            holder.commandeDetailTextView.setTypeface(APFonts.getLatoRegular(context));

            holder.jeCommandeTextView = (TextView) convertView.findViewById(R.id.jeCommandeTextView);
            holder.jeCommandeTextView.setTypeface(APFonts.getLatoRegular(context));

            holder.photoPlaquetteImageView = (ImageView) convertView.findViewById(R.id.photoPlaquetteImageView);


            convertView.setTag(holder);

        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }

        final APCommande commande = items.get(position);

        // The order date arrives as "yyyy-MM-dd HH:mm:ss", French time; only the day part is
        // shown, as "dd/MM/yyyy". A date that cannot be read is shown as it came.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only the parsing uses this zone; df2 below formats in the device's default zone. On a
        // device set one hour behind Paris, an order taken at 00:30 Paris time shows the previous
        // day.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        Date date = null;
        try {
            date = dateFormat.parse(commande.getDatePrise());
        } catch (ParseException e) {
            // On a parse failure the trace is printed and date stays null, which makes the label
            // fall back to the raw text.
            e.printStackTrace();
        }

        SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy");

        String commandeDetail = context.getString(R.string.Photo_n_) + " " + commande.getDocumentId() + " " + context.getString(R.string.du) + " " + (date != null ? df2.format(date) : commande.getDatePrise());

        holder.commandeDetailTextView.setText(commandeDetail);

        // A thumbnail is set only for a non-empty value that is not the literal text "null".
        // Otherwise the row, which may be recycled from another order, shows the placeholder.
        holder.photoPlaquetteImageView.setImageResource(R.drawable.vide);
        if(commande.getImageBase64()!=null)
        {
            if(commande.getImageBase64().length()>0 && !commande.getImageBase64().equals("null"))
            {
                // Base64.DEFAULT accepts standard Base64 with line breaks. BitmapFactory returns
                // null when the bytes are not a decodable image, and the view is then left with no
                // image instead of the placeholder.
                byte[] decodedString = Base64.decode(commande.getImageBase64(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                holder.photoPlaquetteImageView.setImageBitmap(decodedByte);
            }
        }

        return convertView;
    }

}
