/*
 * Sets up the Crisp chat session and OneSignal push notifications when the process starts, and
 * passes notification contents on to the main activity. A notification received while the app runs
 * goes through a Notification task to mainActivity.pushMessageReceive with its order id and alert
 * text. An opened notification instead starts or reorders APMainActivity and passes those same
 * values as intent extras. Both handlers read the order id from the payload's additional data and
 * the text from the "alert" key of the raw payload.
 */
package fr.bramerel.zebra.activities;

import android.app.Application;
import android.content.Intent;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import fr.bramerel.zebra.utils.APAsyncTask;

import im.crisp.sdk.Crisp;

import org.json.JSONException;
import org.json.JSONObject;

public class APApplication extends Application {

    /**
     * Stays null until some code assigns it; while it is null, received notifications are dropped
     * and only opened ones reach the activity, through an intent.
     */
    public APMainActivity mainActivity;

    public void onCreate() {
        super.onCreate();

        Crisp.initialize(this);

        Crisp.getInstance().setWebsiteId("YOUR_CRISP_WEBSITE_ID");
        Crisp.Session.setData("Version", "Android Photo Identité");

        // With the Notification in-focus option, a notification arriving while the app is in the
        // foreground is still shown as a system notification, and the received handler also runs.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .setNotificationReceivedHandler(new ExampleNotificationReceivedHandler())
                .unsubscribeWhenNotificationsAreDisabled(true)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .init();
    }

    class ExampleNotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {
        @Override
        public void notificationReceived(OSNotification notification) {
            {
                // Get custom datas from notification
                JSONObject data = notification.payload.additionalData;

                if (null != data) {
                    System.out.println("LOGCLEM ExampleNotificationReceivedHandler " + data.toString());
                    // optString with a null fallback yields null when "id_commande" is absent, so
                    // the task may carry a null order id.
                    String idCommande = data.optString("id_commande", null);

                    if (null != mainActivity) {

                        Notification notificationTask = new Notification();
                        notificationTask.idCommande = idCommande;
                        try {
                            // If the raw payload is not valid JSON or has no "alert" key, the
                            // exception is printed and message stays null, but the task is still
                            // started.
                            final JSONObject obj = new JSONObject(notification.payload.rawPayload);
                            notificationTask.message = obj.getString("alert");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        notificationTask.startTask();
                    }
                }
            }
        }
    }

    public class Notification extends APAsyncTask {
        public String idCommande;
        public String message;

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mainActivity.pushMessageReceive(idCommande, "ok", message);
        }
    }

    class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        /**
         * Called when a notification is opened; brings the main activity to the front
         * with the order id and the notification message.
         *
         * @param result The opened notification and its additional data.
         */
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;

            if (null != data) {
                System.out.println("LOGCLEM ExampleNotificationOpenedHandler data = " + data);
                String idCommande = data.optString("id_commande", null);

                // Open clicked
                Intent intent = new Intent(getApplicationContext(), APMainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
                // context rather than an activity; REORDER_TO_FRONT brings an existing
                // APMainActivity instance forward instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("id_commande", idCommande);

                try {
                    final JSONObject obj = new JSONObject(result.notification.payload.rawPayload);
                    intent.putExtra("message", obj.getString("alert"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached even when the alert text could not be read, in which case the intent
                // carries only the order id.
                startActivity(intent);
            }
        }
    }
}
