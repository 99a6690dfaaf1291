/*
 * Binds each pre-order to a row that shows the full name, email and status, with a delete icon. A
 * tap on the icon opens a yes/no dialog, and only a yes passes the pre-order to
 * precommandesFragment's deleteIntent. The adapter itself never removes the entry from its list.
 */
package fr.bramerel.zebra.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APPrecommandesFragment;
import fr.bramerel.zebra.models.APIntent;
import fr.bramerel.zebra.utils.APFonts;

import java.util.List;

/**
 * Liste des précommandes, une ligne par APIntent : le nom, l'email, le statut, et un bouton qui
 * supprime la précommande après confirmation.
 */
public class APPrecommandesAdapter extends ArrayAdapter<APIntent> {

    /**
     * Not set by this class. It must be assigned before any delete is confirmed, because the yes
     * button calls it directly.
     */
    public APPrecommandesFragment precommandesFragment;

    private LayoutInflater mInflater;
    private Activity context;
    private List<APIntent> items;
    /**
     * Row layout id, passed in as textViewResourceId.
     */
    private int layout;

    public APPrecommandesAdapter(Activity context, int textViewResourceId, List<APIntent> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        this.layout = textViewResourceId;
        mInflater = LayoutInflater.from(context);
    }

    static class ViewHolder {
        TextView nomTextView;
        TextView emailTextView;
        TextView statutTextView;
        ImageView deleteImageView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Les lignes sont recyclées : vues et polices sont cherchées une fois par ligne créée
        if (convertView == null) {
            convertView = mInflater.inflate(layout, parent, false);

            holder = new ViewHolder();

            holder.nomTextView = (TextView) convertView.findViewById(R.id.nomTextView);
            holder.nomTextView.setTypeface(APFonts.getLatoBold(context));

            holder.emailTextView = (TextView) convertView.findViewById(R.id.emailTextView);
            holder.emailTextView.setTypeface(APFonts.getLatoRegular(context));

            holder.statutTextView = (TextView) convertView.findViewById(R.id.statutTextView);
            holder.statutTextView.setTypeface(APFonts.getLatoItalic(context));

            // The icon gets no font, and its click listener is set on every bind below rather than
            // once here.
            holder.deleteImageView = (ImageView) convertView.findViewById(R.id.deleteImageView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the delete listener built below captures this row's pre-order. The listener is
        // reset on every call, not only for new rows, so a recycled row deletes the pre-order it
        // now shows and not the one it held before.
        final APIntent intent = items.get(position);

        // The first name, a space, then the last name: first name A and last name B give "A B".
        holder.nomTextView.setText(intent.getFirstname() + " " + intent.getLastname());
        holder.emailTextView.setText(intent.getEmail());
        holder.statutTextView.setText(intent.getStatus());

        // Suppression après confirmation
        holder.deleteImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                precommandesFragment.deleteIntent(intent);
                            }
                        }).setNegativeButton(R.string.NON,
                        new DialogInterface.OnClickListener() {
                            // NON does nothing beyond the dialog's own dismissal.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).setMessage(context.getString(R.string.precommande_supprimer)).create().show();
            }
        });

        return convertView;
    }
}
