/*
 * Remplaçant (stand-in) du SDK de connexion Facebook : le suivi du jeton d'accès, utilisé comme type
 * seulement.
 */
package com.facebook;

public abstract class AccessTokenTracker {
}
