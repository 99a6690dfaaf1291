package fr.bramerel.zebra.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.TypedValue;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fr.bramerel.zebra.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Outils communs aux écrans : permissions, dimensions, chaînes lues par leur nom, dates.
 */
public class APUtils {

	/**
	 * Écriture des fichiers : demandée avec le code 123 quand elle manque. Depuis Android 10 l'appli
	 * n'écrit que dans son propre dossier, la permission n'y sert plus.
	 */
	public static boolean checkPermission(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			return true;
		}
		return checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 123);
	}

	// Appareil photo : demandé avec le code 124 quand il manque
	public static boolean checkPermissionVideo(Activity activity) {
		return checkPermission(activity, Manifest.permission.CAMERA, 124);
	}

	// Appel téléphonique : demandé avec le code 125 quand il manque
	public static boolean checkPermissionPhone(Activity activity) {
		return checkPermission(activity, Manifest.permission.CALL_PHONE, 125);
	}

	// Vrai si la permission est accordée, sinon la demande (la réponse revient à onRequestPermissionsResult)
	private static boolean checkPermission(Activity activity, String permission, int requestCode) {
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
		return false;
	}

	// Convertit des dp en pixels
	public static int getValueInDP(Context context, int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
	}

	// Chaîne lue par son nom (ex : "error_2") ; le message d'erreur générique si elle n'existe pas
	public static String getStringResourceByName(String name, Context context) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return context.getString(id != 0 ? id : R.string.error_message);
	}

	// Nombre de mois entiers entre deux dates
	public static int getMonthsBetween(Date debut, Date fin) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(debut);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(fin);
		int months = (cal2.get(Calendar.YEAR) - cal1.get(Calendar.YEAR)) * 12 + cal2.get(Calendar.MONTH) - cal1.get(Calendar.MONTH);
		if (cal2.get(Calendar.DAY_OF_MONTH) < cal1.get(Calendar.DAY_OF_MONTH)) {
			months--;
		}
		return months;
	}
}
