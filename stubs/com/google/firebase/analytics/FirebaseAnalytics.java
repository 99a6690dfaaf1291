/*
 * Remplaçant (stand-in) de Firebase Analytics : seuls les membres que l'appli appelle. Les événements
 * sont écrits sur la sortie standard au lieu d'être envoyés.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {

    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        System.out.println("Analytics " + name + " " + params);
    }
}
