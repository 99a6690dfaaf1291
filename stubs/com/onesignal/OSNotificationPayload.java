/*
 * Remplaçant (stand-in) du SDK OneSignal : le contenu d'une notification (données ajoutées et JSON
 * brut, dont la clé "alert" porte le message).
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
    public String rawPayload;
}
