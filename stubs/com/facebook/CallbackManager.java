/*
 * Remplaçant (stand-in) du SDK de connexion Facebook : seuls les membres que l'appli appelle. Aucune
 * connexion Facebook n'a lieu.
 */
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
