/*
 * Remplaçant (stand-in) du SDK de connexion Facebook : le jeton d'accès, utilisé comme type seulement.
 */
package com.facebook;

public class AccessToken {
}
