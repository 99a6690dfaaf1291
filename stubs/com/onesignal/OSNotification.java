/*
 * Remplaçant (stand-in) du SDK OneSignal : une notification et son contenu.
 */
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload = new OSNotificationPayload();
}
