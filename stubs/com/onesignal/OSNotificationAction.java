/*
 * Remplaçant (stand-in) du SDK OneSignal : l'action faite sur une notification.
 */
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
}
