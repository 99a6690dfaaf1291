/*
 * Remplaçant (stand-in) du SDK OneSignal : une notification ouverte et l'action faite.
 */
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification;
    public OSNotificationAction action;
}
