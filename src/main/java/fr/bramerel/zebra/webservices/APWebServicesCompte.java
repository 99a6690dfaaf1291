/*
 * Wraps the account endpoints of a remote JSON service. Each public method builds a form-encoded
 * body with encodeParam, posts it to kURLHost plus an endpoint path through callHttpWithPostBody,
 * and turns the reply into an APResultFlux. callHttpWithPostBody returns the HTTP status and the
 * body text, reading the error stream for statuses of 400 and up, and builds its bearer header
 * from the JWT held in APAppPreferences. Replies are judged by an "error" number, where a value
 * above zero means failure and a missing value counts as 0. Successful logins, password changes
 * and account creations write the client id, and for some calls the password, JWT and user type,
 * into APAppPreferences.
 */
package fr.bramerel.zebra.webservices;

import android.content.Context;
import android.os.Build;

import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APFlux;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static methods only; nothing is kept between calls except what goes through APAppPreferences.
 */
public class APWebServicesCompte {

	/**
	 * LOGIN
	 * @param email
	 * @param pwd
	 * @param context
	 * @return
	 */
	public static APResultFlux userLogin(String email, String pwd, Context context) {
		
		// Posts email, password and partner id to kFluxLogin. On success it stores the client id,
		// password, user type and JWT. A 401 status is turned into error code 2 before the body is
		// looked at.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxLogin;
		String paramsString = new String();
		// User values pass through encodeParam, so an '&' or '=' inside them cannot split the form
		// body; for example "a&b" is sent as "a%26b".
		paramsString += "email="+encodeParam(email);
		paramsString += "&password="+encodeParam(pwd);
		paramsString += "&partenaireId="+APMainActivity.kPartenaireId;
		
		System.out.println("LOGAPP [userLogin] params "+urlFinal);
		
		// callHttpWithPostBody sets the result from text that starts out empty, so after a network
		// failure the body is "" rather than null. new JSONObject("") then throws, and the outer
		// catch reports an error.
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		result.setResponseCode(flux.getCode());
		
		System.out.println("LOGAPP [userLogin] responseString "+responseString+" "+flux.getCode());
		// 401 is tested first, so an unauthorized reply never reaches JSON parsing and always
		// carries code 2.
		if (flux.getCode() == 401) {
			result.setError(true);
			result.setCode(2);
		}else if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				// Each field is read in its own try, so a missing or mistyped key only resets that
				// one value. A missing "error" leaves code at 0, which the branch below treats as
				// success.
				int code = 0;
				int idUser = 0;
				String jwt = "";
				String type = "";
				String typeUser = "";
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					idUser = jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
					idUser = 0;
				}
				try {
					jwt = jsonResp.getString("jwt");
				}catch(JSONException e) {
					e.printStackTrace();
					jwt = "";
				}
				try {
					type = jsonResp.getString("type");
				}catch(JSONException e) {
					e.printStackTrace();
					type = "";
				}
				try {
					typeUser = jsonResp.getString("type_user");
				}catch(JSONException e) {
					e.printStackTrace();
					typeUser = "";
				}
				
				// The type is kept on the result in every parsed case, so a "password-reset" reply
				// can be told apart from other failures.
				result.setType(type);
				// A "password-reset" type is reported as an error even when "error" is 0, with
				// that code copied, and nothing is saved.
				if (type != null && type.equals("password-reset")) {
					result.setError(true);
					result.setCode(code);
				}else if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK sauvegarde
					result.setError(false);
					// Preferences are written only on success. idUser is stored as text, so a
					// missing client_id is saved as "0".
					APAppPreferences prefs = new APAppPreferences(context);
					prefs.saveCompteClientId(idUser+"");
					prefs.saveComptePassword(pwd);
					prefs.saveTypeUser(typeUser);
					prefs.saveJwt(jwt);
				}
			}catch(JSONException e) {
				// The body was not a JSON object, including an empty body. The result is an error
				// with no code set.
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}		
		
		return result;
	}
	
	
	public static APResultFlux userAuthenticate(String email, String pwd, Context context) {
		
		// Same flow as userLogin, but against kFluxAuthenticate and with no "type_user" read or
		// saved. The 401 case again maps to code 2.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxAuthenticate;
		String paramsString = new String();
		paramsString += "email="+encodeParam(email);
		paramsString += "&password="+encodeParam(pwd);
		paramsString += "&partenaireId="+APMainActivity.kPartenaireId;
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		result.setResponseCode(flux.getCode());
		
		System.out.println("LOGAPP [userAuthenticate] responseString "+responseString+" "+flux.getCode());
		if (flux.getCode() == 401) {
			result.setError(true);
			result.setCode(2);
		}else if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				int code = 0;
				int idUser = 0;
				String jwt = "";
				String type = "";
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					idUser = jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
					idUser = 0;
				}
				try {
					jwt = jsonResp.getString("jwt");
				}catch(JSONException e) {
					e.printStackTrace();
					jwt = "";
				}
				try {
					type = jsonResp.getString("type");
				}catch(JSONException e) {
					e.printStackTrace();
					type = "";
				}
				
				result.setType(type);
				if (type != null && type.equals("password-reset")) {
					result.setError(true);
					result.setCode(code);
				}else if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK sauvegarde
					result.setError(false);
					APAppPreferences prefs = new APAppPreferences(context);
					prefs.saveCompteClientId(idUser+"");
					prefs.saveComptePassword(pwd);
					// Only id, password and JWT are saved here. Any user type stored by an earlier
					// userLogin is left as it was.
					prefs.saveJwt(jwt);
				}
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	/**
	 * UPDATE PASSWORD
	 * @param newPwd : le nouveau mot de passe
	 * @param context
	 * @return
	 */
	public static APResultFlux updatePassword(String newPwd, Context context) {
		
		// Sends only the new password. Besides it, the request carries only the bearer JWT header
		// that callHttpWithPostBody adds. There is no 401 branch here, so an unauthorized reply is
		// parsed like any other.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxResetPassword;
		String paramsString = new String();
		paramsString += "&newPassword="+encodeParam(newPwd);
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		result.setResponseCode(flux.getCode());
		
		System.out.println("LOGAPP [updatePassword] responseString "+responseString);
		if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				int code = 0;
				int idUser = 0;
				String jwt = "";
				String typeUser = "";
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					idUser = jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
					idUser = 0;
				}
				try {
					jwt = jsonResp.getString("jwt");
				}catch(JSONException e) {
					e.printStackTrace();
					jwt = "";
				}
				try {
					typeUser = jsonResp.getString("type_user");
				}catch(JSONException e) {
					e.printStackTrace();
					typeUser = "";
				}
				
				// On success the new password replaces the stored one, and the id, JWT and user
				// type from the reply overwrite the saved values.
				if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK sauvegarde
					result.setError(false);
					APAppPreferences prefs = new APAppPreferences(context);
					prefs.saveCompteClientId(idUser+"");
					prefs.saveComptePassword(newPwd);
					prefs.saveJwt(jwt);
					prefs.saveTypeUser(typeUser);
				}
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	public static APResultFlux forgottenPassword(String email, Context context) {
		
		// Asks for a reset for one email plus the partner id. Nothing is saved, and success means
		// only that "error" is 0 or absent.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxForgottenPassword;
		String paramsString = new String();
		paramsString += "email="+encodeParam(email);
		paramsString += "&partenaireId="+APMainActivity.kPartenaireId;
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		result.setResponseCode(flux.getCode());
		
		System.out.println("LOGAPP [forgottenPassword] responseString "+responseString);
		if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				int code = 0;
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
				}
				
				// A reply that parses but has no "error" key is reported as success.
				if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK
					result.setError(false);
				}
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	public static APResultFlux resetPassword(String email, String newpassword, String oldpassword, Context context) {
		
		// Posts to the same kFluxResetPassword path as updatePassword, but also sends the email
		// and the old password under the tempPassword field. On success it saves exactly as
		// updatePassword does, storing newpassword.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxResetPassword;
		String paramsString = new String();
		paramsString += "tempPassword="+encodeParam(oldpassword);
		paramsString += "&email="+encodeParam(email);
		paramsString += "&newPassword="+encodeParam(newpassword);
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		result.setResponseCode(flux.getCode());
		
		System.out.println("LOGAPP [resetPassword] responseString "+responseString);
		if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				int code = 0;
				int idUser = 0;
				String jwt = "";
				String typeUser = "";
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					idUser = jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
					idUser = 0;
				}
				try {
					jwt = jsonResp.getString("jwt");
				}catch(JSONException e) {
					e.printStackTrace();
					jwt = "";
				}
				try {
					typeUser = jsonResp.getString("type_user");
				}catch(JSONException e) {
					e.printStackTrace();
					typeUser = "";
				}
				
				if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK sauvegarde
					result.setError(false);
					APAppPreferences prefs = new APAppPreferences(context);
					prefs.saveCompteClientId(idUser+"");
					prefs.saveComptePassword(newpassword);
					prefs.saveJwt(jwt);
					prefs.saveTypeUser(typeUser);
				}
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	/**
	 * UPDATE EMAIL 
	 * @param newEmail
	 * @param context
	 * @return
	 */
	public static APResultFlux updateMail(String newEmail, Context context) {
		
		// Reads the stored client id from preferences and sends it as IdClient with the new email.
		// If that id is null, String.valueOf inside encodeParam sends the text "null". The new
		// email is not written to preferences.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxUpdateMail;
		APAppPreferences prefs = new APAppPreferences(context);
		String paramsString = new String();
		paramsString += "newemail="+encodeParam(newEmail);
		paramsString += "&IdClient="+encodeParam(prefs.compteClientId());
		
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		result.setResponseCode(flux.getCode());
		
		System.out.println("[updateMail] responseString "+responseString);
		if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				
				int code = 0;
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
				}
				
				// Any reply that parses with no positive "error" counts as success, whatever else
				// it holds.
				if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK
					result.setError(false);
				}
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	/**
	 * CREATION J'AI UN COMPTE
	 * @param email
	 * @param pwd
	 * @param context
	 * @return
	 */
	public static APResultFlux userCreate(String email, String pwd, Context context) {
		
		// Creates an account with email and password and saves only the client id. Unlike the
		// login calls, no response code is copied onto the result, so callers see only the error
		// flag and code.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxInscription;
		String paramsString = new String();
		paramsString += "email="+encodeParam(email);
		paramsString += "&password="+encodeParam(pwd);
		
		// Builds a device label. When the model string already starts with the manufacturer, the
		// prefix is not repeated. For example, MODEL "X1", BRAND "acme", RELEASE "12" and SDK 31
		// give "X1 acme (12) API-31", and with manufacturer "Acme" the label becomes "Acme X1 acme
		// (12) API-31". The startsWith check is case-sensitive.
		String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL+" "+Build.BRAND+" ("+Build.VERSION.RELEASE+") API-"+Build.VERSION.SDK_INT;
		String typePhone = manufacturer+" "+model;
		if (model.startsWith(manufacturer)) {
			typePhone = model;
		} 
        paramsString += "&typePhone="+typePhone;
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		
		System.out.println("[userCreate] responseString "+responseString);
		if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				
				int code = 0;
				int idUser = 0;
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					idUser = jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
					idUser = 0;
				}
				if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK sauvegarde
					result.setError(false);
					APAppPreferences prefs = new APAppPreferences(context);
					prefs.saveCompteClientId(idUser+"");
				}
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	
	/**
	 * LOGIN FACEBOOK
	 * @param email
	 * @param pwd
	 * @param context
	 * @return
	 */
	public static APResultFlux userLoginFB(String email, String pwd, Context context) {
		
		// Sends the second argument under a provider-specific field instead of "password",
		// together with the device label. On success it stores only the client id; no JWT,
		// password or user type is saved.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxLoginFB;
		String paramsString = new String();
		paramsString += "email="+encodeParam(email);
		paramsString += "&facebook="+encodeParam(pwd);
		paramsString += "&partenaireId="+APMainActivity.kPartenaireId;
		
		String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL+" "+Build.BRAND+" ("+Build.VERSION.RELEASE+") API-"+Build.VERSION.SDK_INT;
		String typePhone = manufacturer+" "+model;
		if (model.startsWith(manufacturer)) {
			typePhone = model;
		} 
        paramsString += "&typePhone="+typePhone;
		System.out.println("[userLoginFB] params email="+email+" typePhone="+typePhone);
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		
		System.out.println("[userLoginFB] responseString "+responseString);
		if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				
				int code = 0;
				int idUser = 0;
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					idUser = jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
					idUser = 0;
				}
				
				if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK sauvegarde
					result.setError(false);
					APAppPreferences prefs = new APAppPreferences(context);
					prefs.saveCompteClientId(idUser+"");
				}
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	/**
	 * LOGIN LINKEDIN
	 * @param email
	 * @param pwd
	 * @param context
	 * @return
	 */
	public static APResultFlux userLoginLI(String email, String pwd, Context context) {
		
		// Same as userLoginFB, against kFluxLoginLI and with the token under its own field name.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxLoginLI;
		String paramsString = new String();
		paramsString += "email="+encodeParam(email);
		paramsString += "&linkedin="+encodeParam(pwd);
		paramsString += "&partenaireId="+APMainActivity.kPartenaireId;
		
		String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL+" "+Build.BRAND+" ("+Build.VERSION.RELEASE+") API-"+Build.VERSION.SDK_INT;
		String typePhone = manufacturer+" "+model;
		if (model.startsWith(manufacturer)) {
			typePhone = model;
		} 
        paramsString += "&typePhone="+typePhone;
		System.out.println("[userLoginLI] params email="+email+" typePhone="+typePhone);
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		
		System.out.println("[userLoginLI] responseString "+responseString);
		if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				
				int code = 0;
				int idUser = 0;
				try {
					code = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					code = 0;
				}
				try {
					idUser = jsonResp.getInt("client_id");
				}catch(JSONException e) {
					e.printStackTrace();
					idUser = 0;
				}
				
				if (code > 0) {
					// NOK
					result.setError(true);
					result.setCode(code);
				}else {
					// OK sauvegarde
					result.setError(false);
					APAppPreferences prefs = new APAppPreferences(context);
					prefs.saveCompteClientId(idUser+"");
				}
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	/**
	 * CODE PROMOTIONNEL
	 * @param code
	 * @param context
	 * @return
	 */
	public static APResultFlux codePromo(String code, Context context) {
		
		// Sends a single code. The whole parsed reply is attached with setData before the error
		// check, so it is available on both success and failure.
		APResultFlux result = new APResultFlux();
		
		// appel du ws
		String urlFinal = APWebServicesConstantes.kURLHost+APWebServicesConstantes.kFluxCodePromo;
		String paramsString = new String();
		paramsString += "code="+encodeParam(code);
		System.out.println("[codePromo] params "+paramsString);
		
		APFlux flux = callHttpWithPostBody(urlFinal, paramsString, context);
		String responseString = flux.getResult(); 
		
		System.out.println("[codePromo] responseString "+responseString);
		if (responseString != null) {
			try {
				
				// parsing des résultats
				JSONObject jsonResp = new JSONObject(responseString);			
				
				int codeErreur = 0;
				try {
					codeErreur = jsonResp.getInt("error");
				}catch(JSONException e) {
					e.printStackTrace();
					codeErreur = 0;
				}
				
				// Set only when the body parses as JSON. An unparseable reply leaves data unset
				// and the error flag true.
				result.setData(jsonResp);
				if (codeErreur > 0) {
					// NOK
					result.setError(true);
					result.setCode(codeErreur);
				}else {
					// OK
					result.setError(false);
				}
				
			}catch(JSONException e) {
				result.setError(true);
				e.printStackTrace();
			}
		}else {
			// NOK
			result.setError(true);
		}
		
		return result;
	}
	
	
	
	/**
	 * Envoi d'une request en post
	 * @param url
	 * @param parametersRow
	 * @param context
	 * @return
	 */
	public static APFlux callHttpWithPostBody(String url, String parametersRow, Context context) {
		
		// Preferences are loaded only to read the JWT for the Authorization header.
		APAppPreferences preferences = new APAppPreferences(context);
		
	    // out starts empty and is always stored as the result. A failure anywhere in the try
	    // therefore yields "" plus whatever status code was set before it.
	    String out = "";
	    APFlux flux = new APFlux();
	    
	    // Préparation de la requête
	    try {
	    	URL urlInstance = new URL(url);
	    	
	       
	    	HttpURLConnection con = (HttpURLConnection) urlInstance.openConnection(); 
	    	// Both timeouts are 15 seconds. Expiry throws, is caught below, and leaves an empty
	    	// body.
	    	con.setReadTimeout(15000 /* milliseconds */ );
	        con.setConnectTimeout(15000 /* milliseconds */ );
	        con.setRequestMethod("POST");
	        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        con.setRequestProperty("Accept", "application/json");
	        // This header is sent on every call, including login and account creation, with
	        // whatever preferences.jwt() returns at that moment.
	        con.setRequestProperty("Authorization", "Bearer " + preferences.jwt());
	        
	        con.setDoInput(true);
	        con.setDoOutput(true);
	        
	        // Le stream pour envoyer les données
	        if (parametersRow != null && parametersRow.length() > 0) {
		        OutputStream os = con.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		        writer.write(parametersRow);
		        writer.flush();
		        writer.close();
		        os.close();
	        }
	        
	        // Récupération du code resultat
	        int respCode = con.getResponseCode();
	        flux.setCode(respCode);
	        System.out.println("LOGAPP getResponseCode ="+respCode);
	        
	        // Récupération du résultat
	        BufferedReader in = null;
	        String line;
	        
	        // Lines are joined with no separator, which drops newlines but keeps JSON intact.
	        if (respCode == HttpURLConnection.HTTP_OK) {
	        	in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	        	while ((line = in.readLine()) != null) {
		            out += line;
		        }
	        }else {
	        	// Le corps d'une erreur (statut 400 et plus) se lit sur le flux d'erreur
		        in = new BufferedReader(new InputStreamReader(respCode < 400 ? con.getInputStream() : con.getErrorStream()));
		        while ((line = in.readLine()) != null) {
		        	System.out.println("LOGAPP logline ="+line);
		            out += line;
		        }
	        }
	        // Both branches assign in before this point. An exception earlier skips close and
	        // disconnect.
	        in.close();
	        con.disconnect();
	    }catch(Exception exc) {
	       System.out.println("LOGAPP Exception ="+exc.getMessage());
		   exc.printStackTrace();
	    }
	    System.out.println("LOGAPP flux getResponseCode ="+flux.getCode());
	    // Runs after the catch as well, so callers always get a non-null APFlux.
	    flux.setResult(out);
	    
	    return flux;
	    }
	
	
	/**
	 * GET with no Authorization header. HttpURLConnection throws on an error status, so the method
	 * returns null when no reading started.
	 */
	private static String callHttp(String url) {

        BufferedReader reader = null;
        StringBuilder output = null;
        try {
            // create the HttpURLConnection
            URL requestUrl = new URL(url);
            HttpURLConnection connection =(HttpURLConnection) requestUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");

            connection.setDoInput(true);
            connection.connect();

            // get the input stream
            InputStream inputStream = connection.getInputStream();

            // fetch the result from the server using a BuferReader
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            output = new StringBuilder();
            while((line = reader.readLine()) != null) {
                output.append(line);
            }

        } catch (IOException e) {

        }
        // partial content is returned if reading failed midway
        return output != null ? output.toString() : null;
	}
	
	
	/**
	 * String.valueOf turns null into "null" before encoding. URLEncoder maps a space to '+' and
	 * '@' to "%40", so "a b@c" becomes "a+b%40c". UTF-8 is a standard Java charset, so the
	 * raw-text fallback is not reached in practice.
	 */
	private static String encodeParam(String value) {
		String raw = String.valueOf(value);
		try {
			return URLEncoder.encode(raw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return raw;
		}
	}
}
