/*
 * Shows a screen where the user types a question and sends it, either as a new ticket for an order
 * or as a message on an existing after-sales ticket. The host activity is captured in onAttach and
 * must be an APMainActivity, because the view setup and both tasks use its drawer, loading overlay
 * and navigation. The caller sets commande or sav before the send button is pressed: a non-null
 * commande selects the ticket path, otherwise sav supplies the ticket id. Each task shows the
 * loading overlay and calls the web service on a worker thread, then hides the overlay and shows
 * an OK dialog that opens SISAVFragment.
 */
package fr.bramerel.zebra.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import fr.bramerel.zebra.R;
import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.SISav;
import fr.bramerel.zebra.utils.APAsyncTask;
import fr.bramerel.zebra.utils.APFonts;
import fr.bramerel.zebra.webservices.APWebServicesCommande;

public class SISAVQuestionFragment extends Fragment {
	
	/**
	 * Host activity, set in onAttach and read later by the click listeners and the inner tasks.
	 */
	private APMainActivity activity;
	private EditText questionEditText;
    /**
     * Existing ticket, read only when commande is null, to get the id for CreateMessage.
     */
    public SISav sav;
    /**
     * Order for which a new ticket is opened; when set, it takes priority over sav.
     */
    public APCommande commande;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);            

		// The cast throws ClassCastException under any other activity, so this fragment can only
		// be hosted by APMainActivity.
		activity = (APMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_sav_question, container, false);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs here rather than in onCreateView because initView finds widgets through getView(),
		// which is null until onCreateView has returned.
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Applies fonts, wires the menu, back and send buttons, and keeps the question field in a
	 * field for the send handler.
	 */
	public void initView() {
		TextView titreTextView = (TextView) getView().findViewById(R.id.titreTextView);
		titreTextView.setTypeface(APFonts.getLatoBold(activity));
				
		ImageView btnMenuImageView = (ImageView) getView().findViewById(R.id.btnMenuImageView);
		btnMenuImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.drawerLayout.openDrawer(activity.menuLayout);
			}
		});

		ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.back(true);
            }
        });
        TextView message1TextView = (TextView) getView().findViewById(R.id.message1TextView);
        message1TextView.setTypeface(APFonts.getLatoRegular(activity));

		questionEditText = (EditText) getView().findViewById(R.id.questionEditText);
		questionEditText.setTypeface(APFonts.getLatoRegular(activity));

		TextView envoyerButtonTextView = (TextView) getView().findViewById(R.id.envoyerButtonTextView);
		envoyerButtonTextView.setTypeface(APFonts.getLatoRegular(activity));
		envoyerButtonTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
				// Hides the keyboard before any dialog or overlay appears, using the question
				// field's window token.
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(questionEditText.getWindowToken(), 0);

				// With an order, a new ticket is created; without one, the text is added to the
				// ticket held in sav.
				if (commande != null) {
                    // Empty text, length 0, shows a warning and returns, so no request is sent;
                    // text of spaces only has a length above 0 and is sent.
                    if (questionEditText.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.Votre_message_est_vide)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        builder.show();
                        return;
                    }
                    // Shown before the task starts and hidden again in that task's onPostExecute.
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    CreateTicket createTicket = new CreateTicket();
                    // Fields are filled before startTask so that doInBackground sees them on the
                    // worker thread.
                    createTicket.idCommandeParam = commande.getDocumentId();
                    createTicket.message = questionEditText.getText().toString();
                    createTicket.startTask();
                }
                else {
                    if (questionEditText.getText().toString().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(getString(R.string.Votre_message_est_vide)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button
                            }
                        });
                        builder.show();
                        return;
                    }
                    activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                    CreateMessage createMessage = new CreateMessage();
                    // sav must be non-null on this path, since getIdSAV is called on it directly.
                    createMessage.idTicket = sav.getIdSAV();
                    createMessage.message = questionEditText.getText().toString();
                    createMessage.startTask();
                }
			}
		});
	}

    /**
     * Inner task that opens a ticket for an order. idCommandeParam and message must be filled
     * before startTask, because doInBackground reads them on a worker thread.
     */
    public class CreateTicket extends APAsyncTask
    {
        public int idCommandeParam;
        public String message;

        @Override
        protected Void doInBackground(Void... params)
        {
            // doInBackground returns null, so onPostExecute shows the thanks dialog without
            // checking any outcome of this call.
            APWebServicesCommande.createTicket(activity, idCommandeParam, message);
            return null;
        }

        @Override
        protected void onPostExecute(final Void unused)
        {
            // Runs on the main thread after doInBackground and hides the overlay that the send
            // handler showed.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.Merci_pour_votre_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Pressing OK replaces this screen with a new SISAVFragment and closes the
                    // side menu.
                    SISAVFragment fragment = new SISAVFragment();
                    activity.setFragment(fragment, false);

                    activity.drawerLayout.closeDrawer(activity.menuLayout);
                }
            });
            builder.show();
        }
    }

	/**
	 * Adds a message to ticket idTicket in the same order as CreateTicket: fill idTicket and
	 * message, then call startTask.
	 */
	public class CreateMessage extends APAsyncTask
	{		
		public int idTicket;
		public String message;
		
		@Override
		protected Void doInBackground(Void... params)
		{
            APWebServicesCommande.ajouterMessage(activity, idTicket, message);
			return null;
		}
		
		@Override protected void onPostExecute(final Void unused)
		{
			activity.mainLoadingLayout.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(R.string.Merci_pour_votre_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
					SISAVFragment fragment = new SISAVFragment();
					activity.setFragment(fragment, false);

					activity.drawerLayout.closeDrawer(activity.menuLayout);
				}
            });
            builder.show();
		}
	}
}
