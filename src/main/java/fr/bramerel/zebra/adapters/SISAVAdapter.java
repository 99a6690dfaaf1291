/*
 * Binds each SISav to a list row showing its order number, its newest message's text and time, and
 * a marker for an unread incoming message. Rows are recycled: the views and their fonts are set up
 * once, when a row is first inflated, and kept in a ViewHolder on the row's tag. The newest
 * message is the last element of the item's message list. Its read state comes from an app
 * preference keyed by the item's and the message's ids.
 */
package fr.bramerel.zebra.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.models.SISav;
import fr.bramerel.zebra.models.SISavMessage;
import fr.bramerel.zebra.utils.APAppPreferences;
import fr.bramerel.zebra.utils.APFonts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SISAVAdapter extends ArrayAdapter<SISav> {

    private LayoutInflater mInflater;
    private Activity context;
    private List<SISav> items;

    public SISAVAdapter(Activity context, int textViewResourceId,
                        List<SISav> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        mInflater = LayoutInflater.from(context);
    }
    /**
     * Keeps the views found in one inflated row so a recycled row needs no further findViewById
     * calls.
     */
    static class ViewHolder {
        TextView dateTextView;
        TextView commandeTextView;
        TextView messageTextView;
        View pastilleView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if(convertView==null)
        {
            convertView = mInflater.inflate(R.layout.row_sav, parent, false);

            holder = new ViewHolder();

            holder.pastilleView = convertView.findViewById(R.id.pastilleView);

            holder.dateTextView = (TextView) convertView.findViewById(R.id.dateTextView);
            holder.dateTextView.setTypeface(APFonts.getLatoBold(context));

            holder.commandeTextView = (TextView) convertView.findViewById(R.id.commandeTextView);
            holder.commandeTextView.setTypeface(APFonts.getLatoItalic(context));

            holder.messageTextView = (TextView) convertView.findViewById(R.id.messageTextView);
            holder.messageTextView.setTypeface(APFonts.getLatoRegular(context));

            convertView.setTag(holder);

        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }

        final SISav sav = items.get(position);

        ArrayList<SISavMessage> messages = sav.getMessages();

        // The last message in the list is the one shown. Each item needs at least one message:
        // with an empty list the index is -1 and get throws IndexOutOfBoundsException.
        SISavMessage message = messages.get(sav.getMessages().size() - 1);

        holder.commandeTextView.setText(context.getString(R.string.Commande_n_) + " " + sav.getIdCommande());

        // The pattern has no time zone set, so the text is read in the device's default zone. Text
        // that does not match leaves date null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = null;
        try {
            date = dateFormat.parse(message.getDate());
        } catch (ParseException e) {
        }


        // Date illisible : elle est montrée telle qu'elle est arrivée
        if(date==null)
        {
            holder.dateTextView.setText(message.getDate());
        }
        else
        {
            Calendar cal1 = Calendar.getInstance();
            Calendar cal2 = Calendar.getInstance();
            cal1.setTime(date);
            Date now = new Date();
            cal2.setTime(now);
            // Both the day of year and the year must match, so the same calendar day in another
            // year does not count as today. A message at 09:05 today shows "09:05"; one from an
            // earlier day shows the day, month and year before the time, with no seconds.
            boolean isSameDay = cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);

            if(isSameDay)
            {
                SimpleDateFormat df2 = new SimpleDateFormat("HH:mm");

                holder.dateTextView.setText(df2.format(date));
            }
            else
            {
                SimpleDateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH:mm");

                holder.dateTextView.setText(df2.format(date));
            }
        }

        holder.messageTextView.setText(message.getContent());

        APAppPreferences appPreferences = new APAppPreferences(context);

        // The key joins both ids, so ids 12 and 40 give "read_12_40". Only a missing value (null)
        // counts as unread; any stored value counts as read.
        String read = appPreferences.getVariable("read_" + sav.getIdSAV() + "_" + message.getIdMessage());
        // Messages for which isMe() is true are never highlighted, whatever their read state.
        if(read==null && !message.isMe())
        {
            // Each branch sets the marker and all three colours, because a recycled row would
            // otherwise keep the look of the item it last showed.
            holder.pastilleView.setVisibility(View.VISIBLE);

            holder.dateTextView.setTextColor(Color.BLACK);
            holder.messageTextView.setTextColor(Color.rgb(45,62,82));
            holder.commandeTextView.setTextColor(Color.rgb(45,62,82));
        }
        else
        {
            holder.pastilleView.setVisibility(View.INVISIBLE);

            holder.dateTextView.setTextColor(Color.rgb(145,145,145));
            holder.messageTextView.setTextColor(Color.rgb(145,145,145));
            holder.commandeTextView.setTextColor(Color.rgb(145,145,145));
        }

        return convertView;
    }

}
