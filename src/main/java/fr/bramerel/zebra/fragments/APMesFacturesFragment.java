/*
 * Lists the user's invoices and, on a tap, downloads the chosen one as a PDF and offers it to
 * other apps through a share intent. initViews sets up the header, shows the back arrow only when
 * the caller has set back, and starts GetFactures. GetFactures turns the server's JSON array into
 * APFacture objects in arrayOfFactures and binds them to the ListView. A row tap starts GetFacture
 * with that invoice's facture value. GetFacture writes the returned stream to facture.pdf in the
 * app's files directory and shares it through a FileProvider URI, and each of its failure paths
 * ends in the same error dialog.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.util.IOUtils;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.adapters.APFacturesAdapter;
import fr.bramerel.zebra.models.APFacture;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APMesFacturesFragment extends Fragment {
    /**
     * Host activity from onAttach. The cast requires an APMainActivity, whose loading overlay,
     * drawer and back navigation this screen uses.
     */
    private APMainActivity activity;

    public static String FACTURES_PATH = "/data/data/fr.bramerel.zebra/facture/";

    private ArrayList<APFacture> arrayOfFactures;

    /**
     * Must be set before the view is created: initViews reads it once to show or hide the back
     * arrow.
     */
    public boolean back;

    public int currentCommande;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.activity = (APMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mes_factures, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    public void initViews() {
        //titre
        TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(APFonts.getLatoRegular(activity));

        //menu
        ImageView menuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);

        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });

        //back
        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        if (back) {
            backImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            backImageView.setVisibility(View.INVISIBLE);
        }

        //factures
        arrayOfFactures = new ArrayList<>();

        // The overlay stays up until GetFactures.onPostExecute runs, which also fills the list
        // created just above.
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        final GetFactures getFactures = new GetFactures();
        getFactures.startTask();
    }

    //copy stream
    public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Copies until read returns -1 and returns the byte total. read can return fewer than 4096
        // bytes, so only the count actually read is written. Example: a 10000-byte stream is
        // copied as 4096 + 4096 + 1808 and returns 10000. Neither stream is closed here.
        long nbread = 0L;
        byte[] buf = new byte[4096];
        while (true) {
            int read = inputStream.read(buf);
            if (-1 == read)
                break;
            outputStream.write(buf, 0, read);
            nbread += read;
        }
        return nbread;
    }

    /**
     * Copies with a 1024-byte buffer until read returns 0 or less, then closes both streams in
     * finally; exceptions are printed, not rethrown.
     */
    private void copyInputStreamToFile(InputStream in, File file) {
        OutputStream out = null;

        try {
            out = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Ensure that the streams are closed even if there's an exception.
            try {
                if (out != null) {
                    out.close();
                }

                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    //asynctask
    public class GetFactures extends APAsyncTask {
        /**
         * Invoice list response, set in doInBackground and read in onPostExecute.
         */
        public APResultFlux resultFlux;
        public String mail, password;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = APWebServicesCommande.getFactures(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            // L'écran a pu être quitté pendant l'appel
            if (getView() == null) {
                return;
            }

            // A missing response, or a body without a top-level array, goes to the error dialog.
            // An empty array counts as success and shows emptyTextView instead.
            if (resultFlux != null && resultFlux.getDataArray() != null) {
                JSONArray array = resultFlux.getDataArray();

                for (int i = 0; i < array.length(); i++) {

                    JSONObject object = null;
                    try {
                        object = (JSONObject) array.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (object != null) {
                        APFacture facture = new APFacture();

                        // Each field is read in its own try with the exception ignored, so an
                        // object missing, say, MOTIF is still added with that setter never called.
                        // Only an element that can't be fetched from the array is skipped.
                        try {
                            facture.setDateEntry(object.getString("DATEENTRY"));
                        } catch (JSONException e) {

                        }

                        try {
                            facture.setIdFacture(object.getInt("ID"));
                        } catch (JSONException e) {

                        }

                        try {
                            facture.setIdCommande(object.getInt("ID_COMMANDE"));
                        } catch (JSONException e) {

                        }

                        try {
                            facture.setMontant(object.getDouble("MONTANT"));
                        } catch (JSONException e) {

                        }

                        try {
                            facture.setMotif(object.getString("MOTIF"));
                        } catch (JSONException e) {

                        }

                        try {
                            facture.setFacture(object.getString("FACTURE"));
                        } catch (JSONException e) {

                        }


                        arrayOfFactures.add(facture);
                    }
                }

                APFacturesAdapter adapter = new APFacturesAdapter(activity, R.layout.row_commande, arrayOfFactures);
                ListView listView = (ListView) getView().findViewById(R.id.facturesListView);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                        GetFacture getFacture = new GetFacture();
                        // position indexes arrayOfFactures directly, because the adapter was
                        // built from that same list.
                        getFacture.facture = arrayOfFactures.get(position).getFacture();
                        getFacture.startTask();

                        // The overlay is shown after the task starts; GetFacture.onPostExecute
                        // hides it on every path.
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    }
                });

                if (arrayOfFactures.size() == 0) {
                    TextView emptyTextView = (TextView) getView().findViewById(R.id.emptyTextView);
                    emptyTextView.setVisibility(View.VISIBLE);
                }
            } else {
                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
            }
        }
    }

    public class GetFacture extends APAsyncTask {
        /**
         * Stream returned for the requested invoice; null means the download failed and leads to
         * the error dialog.
         */
        public InputStream inputStream;
        /**
         * Server reference of the invoice, taken from the tapped APFacture's getFacture().
         */
        public String facture;
        public Uri uri;

        @Override
        protected Void doInBackground(Void... voids) {
            inputStream = APWebServicesCommande.getFacture(activity, facture);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(inputStream != null)
            {
                try {
                    // Every download writes the same facture.pdf, and FileOutputStream truncates
                    // an existing file, so each one replaces the previous one.
                    File file = new File(activity.getApplicationContext().getFilesDir(), "facture.pdf");
                    FileOutputStream outputStream = new FileOutputStream(file);
                    IOUtils.copyStream(inputStream, outputStream);
                    outputStream.close();
                    inputStream.close();

                    // Les autres applis ne lisent le fichier privé que par le FileProvider, à toute version
                    Uri uri = FileProvider.getUriForFile(activity, "fr.bramerel.zebra.fileprovider", file);


                    // If no app handles ACTION_SEND for PDFs, startActivity throws
                    // ActivityNotFoundException, which is caught below and shown as an error.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("application/pdf");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.Photos_d_identite));
                    activity.startActivity(share);

                    } catch (ActivityNotFoundException ex) {
                        System.out.println("LOGCLEM inputsteem ex" + ex.getMessage());
                        // A missing share target gets the same dialog as the write and URI errors
                        // caught next; a null OK listener just dismisses it.
                        new AlertDialog.Builder(activity).setMessage(R.string.error_message).setPositiveButton(R.string.OK, null).show();
                    }
                    catch (Exception e)
                    {
                        // Any other exception ends up here, for example an IOException while
                        // writing the file, or the IllegalArgumentException getUriForFile throws
                        // when the file lies outside the provider's configured paths.
                        System.out.println("LOGCLEM  e" + e.getMessage());
                        new AlertDialog.Builder(activity).setMessage(R.string.error_message).setPositiveButton(R.string.OK, null).show();
                    }

            }
            else
            {
                // A null stream skips the file write entirely.
                System.out.println("LOGCLEM inputsteem null");
                new AlertDialog.Builder(activity).setMessage(R.string.error_message).setPositiveButton(R.string.OK, null).show();
            }
        }
    }


}
