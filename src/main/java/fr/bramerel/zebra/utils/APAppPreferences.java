/*
 * Reads and writes app settings in one private SharedPreferences file: account id, email,
 * password, user type, JWT, tutorial flag, two tariff ids, and any string variable by key. Each
 * instance opens the file and one editor in its constructor. Each save method puts one value and
 * then commits synchronously, so the value is on disk when the call returns. Getters return null
 * for missing strings, 0 for missing ints and true for the missing tutorial flag.
 */
package fr.bramerel.zebra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.onesignal.OneSignal;

public class APAppPreferences
{
	private static final String APP_SHARED_PREFS = "fr.bramerel.zebra.res.xml.preferences";
	private static final String APP_SHARED_COMPTE_CLIENT_ID = "client_id";
    private static final String APP_SHARED_TUTO = "tuto_first";
	private static final String APP_SHARED_COMPTE_EMAIL = "compte_email";
    private static final String APP_SHARED_JWT = "jwt";
    private static final String APP_SHARED_COMPTE_PASSWORD = "compte_password";
    private static final String APP_SHARED_TYPE_USER = "type_user";
    private static final String APP_SHARED_TARIF_ID_PERMIS = "tarif_id_permis";
    private static final String APP_SHARED_TARIF_ID_SECOND_ANTS = "tarif_id_second_ants";

    /**
     * Shared by every save method of this instance; each one puts its value and commits before
     * returning.
     */
    private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	
	public APAppPreferences(Context context)
	{
		appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		prefsEditor = appSharedPrefs.edit();
	}

    public String compteClientId() { return appSharedPrefs.getString(APP_SHARED_COMPTE_CLIENT_ID, null); }
	
	public void saveCompteClientId(String param)
	{
        // Also sends the id to OneSignal as the user_id tag before storing it locally.
        OneSignal.sendTag("user_id", param);
		
		prefsEditor.putString(APP_SHARED_COMPTE_CLIENT_ID, param);
		prefsEditor.commit();
	}
	
	public String compteEmail() { return appSharedPrefs.getString(APP_SHARED_COMPTE_EMAIL, null); }
	
	public void saveCompteEmail(String param)
	{
		prefsEditor.putString(APP_SHARED_COMPTE_EMAIL, param);
		prefsEditor.commit();
	}

    public String typeUser() { return appSharedPrefs.getString(APP_SHARED_TYPE_USER, null); }

    public void saveTypeUser(String param)
    {
        prefsEditor.putString(APP_SHARED_TYPE_USER, param);
        prefsEditor.commit();
    }

    /**
     * Defaults to true, so before any saveTuto call the flag reads as set.
     */
    public boolean tuto() { return appSharedPrefs.getBoolean(APP_SHARED_TUTO, true); }

    public void saveTuto(boolean param)
    {
        prefsEditor.putBoolean(APP_SHARED_TUTO, param);
        prefsEditor.commit();
    }

    public String jwt() { return appSharedPrefs.getString(APP_SHARED_JWT, null); }

    public void saveJwt(String param)
    {
        prefsEditor.putString(APP_SHARED_JWT, param);
        prefsEditor.commit();
    }

    public String comptePassword() { return appSharedPrefs.getString(APP_SHARED_COMPTE_PASSWORD, null); }

    public void saveComptePassword(String param)
    {
        prefsEditor.putString(APP_SHARED_COMPTE_PASSWORD, param);
        prefsEditor.commit();
    }

    public int tarifIdPermis() { return appSharedPrefs.getInt(APP_SHARED_TARIF_ID_PERMIS, 0); }

    public void saveTarifIdPermis(int param)
    {
        prefsEditor.putInt(APP_SHARED_TARIF_ID_PERMIS, param);
        prefsEditor.commit();
    }

    public int tarifIdSecondeAnts() { return appSharedPrefs.getInt(APP_SHARED_TARIF_ID_SECOND_ANTS, 0); }

    public void saveTarifIdSecondeAnts(int param)
    {
        prefsEditor.putInt(APP_SHARED_TARIF_ID_SECOND_ANTS, param);
        prefsEditor.commit();
    }

    /**
     * The static helpers build a fresh instance on each call, so they need only a Context.
     */
    public static String getVariable(Context context, String variableName) {
        APAppPreferences appPrefs = new APAppPreferences(context);
        return appPrefs.getVariable(variableName);
    }

    public static void saveVariable(Context context, String variableName, String value) {
        APAppPreferences appPrefs = new APAppPreferences(context);
        // The literal text "null" is stored as null, so getVariable later gives null for it, the
        // same as for a key that was never saved.
        if (value != null && value.equals("null")) {
            appPrefs.saveVariable(variableName, null);
        }
        else {
            appPrefs.saveVariable(variableName, value);
        }
    }

    public String getVariable(String variableName) {
        return appSharedPrefs.getString(variableName, null);
    }

    public void saveVariable(String variableName, String value) {
        // A null value removes the key, since SharedPreferences.Editor.putString treats null like
        // remove.
        prefsEditor.putString(variableName, value);
        prefsEditor.commit();
    }
}
