/*
 * Wraps the server's order, payment, wallet, invoice and support-ticket endpoints as blocking
 * static calls. Each request method joins kURLHost with an endpoint constant and sends the request
 * one of three ways: callHttpWithPostBody for a form-encoded POST, callHttp for a GET, or
 * APWebServicesMultipartUtility for a multipart POST carrying the photo and signature files. It
 * then parses the reply text as a JSON object or array and records the error flag, data and codes
 * in an APResultFlux. The JWT, client id and tariff ids come from APAppPreferences, and the
 * partner id and promo state come from APMainActivity. Network I/O runs on the calling thread,
 * which Android forbids on the main thread.
 */
package fr.bramerel.zebra.webservices;

import android.content.Context;
import android.os.Build;

import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.models.APCommande;
import fr.bramerel.zebra.models.APFlux;
import fr.bramerel.zebra.models.APIntent;
import fr.bramerel.zebra.models.APPayment;
import fr.bramerel.zebra.models.APResultFlux;
import fr.bramerel.zebra.utils.APAppPreferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>Service Commande</b> 
 * <p>Classe qui gère les appels aux services web de commande
 */
public class APWebServicesCommande {
	
	/**
	 * Chemin pour l'image envoyée au serveur
	 */
	public static String IMAGE_PATH = "/data/data/fr.bramerel.zebra/images/";
	
	/**
	 * Renvoie les détails d'une commande
	 * @param context
	 * @param documentId
	 * @return APResultFlux
	 */
	public static APResultFlux getPlaquette(Context context, int documentId){
		
		// Posts the document id as docId and expects a JSON object back. Any reply that does not
		// parse as an object sets the error flag instead of storing data.
		APResultFlux resultFlux = new APResultFlux();
		
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeGetPlaquette;
		String responseString=new String();
		// The body is a single form pair: document 1234 gives "docId=1234". An int needs no URL
		// encoding.
		String requestPost = "docId=" + documentId;
		
		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		
		if (responseString!=null){
			try {
				// An empty reply makes this constructor throw. callHttpWithPostBody leaves an
				// empty reply after a failed request, so network failures end in the catch branch.
				JSONObject data = new JSONObject(responseString);
				resultFlux.setError(false);
				resultFlux.setData(data);
			} catch (JSONException e) {
				resultFlux.setError(true);
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}		
		return resultFlux;
	}

	/**
	 * Renvoie les grilles de prix
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux getPrix(Context context){
		
		// Fetches the price grids with a GET and expects a JSON array rather than an object.
		// callHttp returns a null result for any failure, including HTTP error statuses, and that
		// reaches the else branch.
		APResultFlux resultFlux = new APResultFlux();
		
		// The partner id is appended as decimal text, so partner 7 gives host + kFluxPrix + "7".
		// The endpoint constant therefore carries any separator itself.
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxPrix + APMainActivity.kPartenaireId;
		String responseString=new String();
		// System.out lines go to the Android system log, so the full URL and the raw reply both
		// appear there.
		System.out.println("LOGCLEM [getPrix] responseString urlString "+urlString);
		APFlux responseFlux = callHttp(urlString, context);
		responseString = responseFlux.getResult();
		System.out.println("LOGCLEM [getPrix] responseString "+responseString);
		if (responseString!=null){
			try {
				JSONArray data = new JSONArray(responseString);
				resultFlux.setError(false);
				resultFlux.setDataArray(data);
			} catch (JSONException e) {
				resultFlux.setError(true);
				e.printStackTrace();
			}			
		}else{
			// ERROR
			resultFlux.setError(true);
		}		
		return resultFlux;
	}
	
	/**
	 * Renvoie les commandes d'un utilisateur
	 * @param context
	 * @return APResultFlux 
	 */
	public static APResultFlux getCommandes(Context context){

		// Lists the user's orders. The partner id goes in the path and the client id from
		// preferences goes in the POST body. The reply must be a JSON array, so a JSON object or
		// error text sets the error flag.
		APResultFlux resultFlux = new APResultFlux();
		
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandes + APMainActivity.kPartenaireId;
		APAppPreferences prefs = new APAppPreferences(context);
		String responseString=new String();
		// The client id is concatenated as-is. It is not passed through encodeParam.
		String requestPost = "client_id=" + prefs.compteClientId();
		
		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		System.out.println("[getCommandes] responseString "+responseString);
		if (responseString!=null){
			try {
				JSONArray data = new JSONArray(responseString);
				resultFlux.setError(false);
				resultFlux.setDataArray(data);
			} catch (JSONException e) {
				resultFlux.setError(true);
				e.printStackTrace();
			}			
		}else{
			// ERROR
			resultFlux.setError(true);
		}		
		return resultFlux;
	}
	
	/**
	 * Mettre à  jour une commande gratuite
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux addCommandeGratuite(Context context){
		
		// Registers a free submission for the current client. Any JSON object reply counts as
		// success; no "error" field is read.
		APResultFlux resultFlux = new APResultFlux();
		
		// HTTP POST
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeGratuite;
		APAppPreferences prefs = new APAppPreferences(context);
		String responseString=new String();
		String requestPost = "client_id=" + prefs.compteClientId();
		// Type d'envois --> 1: gratuit
		int typeEnvois=APMainActivity.kTypePhotoGratuite;
		// With client id 42 the body reads "client_id=42&typeEnvois=" followed by the value of
		// kTypePhotoGratuite.
		requestPost+="&typeEnvois="+ typeEnvois;
		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		if (responseString!=null){
			try {
				JSONObject data = new JSONObject(responseString);
				resultFlux.setError(false);
				resultFlux.setData(data);
				
			} catch (JSONException e) {
				resultFlux.setError(true);
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}	
		return resultFlux;
		
	}
	
	/**
	 * Enregistrer la nouvelle photo validée par l'utilisateur sur le serveur
	 * @param commande
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux miseAJourPhoto(APCommande commande, Context context){
		// Uploads the current photo for an existing document as a multipart form, adding the
		// Authorization header by hand on the builder. A reply whose "error" field is positive
		// sets the flag and that code. A bare numeric reply is taken as the code.
		APResultFlux resultFlux = new APResultFlux();
		APAppPreferences prefs = new APAppPreferences(context);
		
		String requestURL = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxMiseAJourPhoto;

		APWebServicesMultipartUtility multipart = null;
		try {
			// Constructing the builder, adding parts and finish() can each throw IOException. Any
			// of them skips to the outer catch with only the error flag set.
			multipart = new APWebServicesMultipartUtility(requestURL, "utf-8", "POST", context);
			
			// SEND DOCUMENT ID
			multipart.addFormField("document_id", String.valueOf(commande.getDocumentId()));	

             // FILE 
             File myImage = new File(IMAGE_PATH+"currentImagePresent.jpg");
			// The photo is read from a fixed file under IMAGE_PATH, so currentImagePresent.jpg
			// must already have been written before this call. Its presence is not checked here.
			multipart.addFilePart("photo", myImage);
			
			// JWT
			multipart.addHeaderField("Authorization", "Bearer "+prefs.jwt());

			

			// finish() sends the form and returns the reply text. The handling below expects
			// either a JSON object or a bare integer.
			String responseString = multipart.finish();
			if (responseString!=null){
				try {
					JSONObject data = new JSONObject(responseString);
					
					// error defaults to 0, so a reply without an "error" key counts as success
					// (its getInt throws and is ignored). For example, {"error":3} sets the flag
					// and code 3, while {"error":0} or {"id":5} are stored as data.
					int error = 0;
					try{
						error = data.getInt("error");
					}catch(JSONException ex){
					
					}

					if (error>0){
						resultFlux.setError(true);
						// This second getInt cannot fail, because the first read of the same key
						// already succeeded.
						resultFlux.setCode(data.getInt("error"));
					}
					else{
						resultFlux.setError(false);
						resultFlux.setData(data);
					}
				} catch (JSONException e) {
					// A reply that is not a JSON object may still be a bare number. "17" becomes
					// code 17, "0" or "-2" leave the code unset, and text such as "KO" throws
					// NumberFormatException, which is only printed. In every case the error flag
					// stays set.
					resultFlux.setError(true);
					try{
					if (Integer.parseInt(responseString)>0){
						resultFlux.setCode(Integer.parseInt(responseString));
					}}catch (NumberFormatException error){
						error.printStackTrace();
					}
					e.printStackTrace();
				}
				
			}else{
				// ERROR
				resultFlux.setError(true);
			}		
		} catch (IOException e) {
			// Sans réponse (fichier illisible, serveur injoignable), l'envoi a échoué
			resultFlux.setError(true);
			e.printStackTrace();
		}
		
		return resultFlux;
	}
	
	/**
	 * Met à jour la signature du client sur le serveur
	 * @param commande
	 * @param context
	 * @return APResultFlux  
	 */
	public static APResultFlux miseAJourSigna(APCommande commande, Context context){
		// Same flow as miseAJourPhoto, with the same error-field and bare-number handling, but it
		// attaches currentSignature.jpg under the part name "signature".
		APResultFlux resultFlux = new APResultFlux();
		APAppPreferences prefs = new APAppPreferences(context);
		
		String requestURL = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxMiseAJourSigna;

		APWebServicesMultipartUtility multipart = null;
		try {
			multipart = new APWebServicesMultipartUtility(requestURL, "utf-8", "POST", context);
			
			// SEND DOCUMENT ID
			multipart.addFormField("document_id", String.valueOf(commande.getDocumentId()));	

             // FILE 
             File myImage = new File(IMAGE_PATH+"currentSignature.jpg");
			// The signature file is attached without an existence check, so it must already exist
			// under IMAGE_PATH when this is called.
			multipart.addFilePart("signature", myImage);
			
			// JWT
			multipart.addHeaderField("Authorization", "Bearer "+prefs.jwt());

			

			String responseString = multipart.finish();
			if (responseString!=null){
				try {
					JSONObject data = new JSONObject(responseString);
					
					int error = 0;
					try{
						error = data.getInt("error");
					}catch(JSONException ex){
					
					}

					if (error>0){
						resultFlux.setError(true);
						resultFlux.setCode(data.getInt("error"));
					}
					else{
						resultFlux.setError(false);
						resultFlux.setData(data);
					}
				} catch (JSONException e) {
					resultFlux.setError(true);
					try{
					if (Integer.parseInt(responseString)>0){
						resultFlux.setCode(Integer.parseInt(responseString));
					}}catch (NumberFormatException error){
						error.printStackTrace();
					}
					e.printStackTrace();
				}
				
			}else{
				// ERROR
				resultFlux.setError(true);
			}		
		} catch (IOException e) {
			// An IOException from building or sending the form sets only the error flag. No code
			// is recorded.
			resultFlux.setError(true);
			e.printStackTrace();
		}
		
		return resultFlux;
	}
	
	/**
	 * Ajoute ou met à  jour une commande sur le serveur
	 * @param commande
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux setCommande(APCommande commande, Context context){
		// Creates or updates an order in one multipart POST. It sends the customer details, a
		// device description, the photo and, when present, the signature. No Authorization header
		// is added on the builder here.
		APResultFlux resultFlux = new APResultFlux();
		APAppPreferences prefs = new APAppPreferences(context);
		
		
		// HTTP POST
		String requestURL = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeMiseAJour;

		APWebServicesMultipartUtility multipart = null;
		try {
			multipart = new APWebServicesMultipartUtility(requestURL, "utf-8", "POST", context);
			
			// SEND ARGUMENTS		
			multipart.addFormField("document_id", String.valueOf(commande.getDocumentId()));	
			// String.valueOf turns a null reference into the literal text "null", so these four
			// fields are always sent. The address fields below are handled differently.
			multipart.addFormField("nom", String.valueOf(commande.getNom()));
			multipart.addFormField("prenom", String.valueOf(commande.getPrenom()));
			multipart.addFormField("telephone", String.valueOf(commande.getTelephone()));
			multipart.addFormField("email", String.valueOf(commande.getEmail()));
			// ADRESSE
			if (commande.getAdresse()!=null){
				// Each address part is sent only when non-null, so the server receives no field at
				// all rather than the text "null".
				multipart.addFormField("adresse", String.valueOf(commande.getAdresse()));
			}
			if (commande.getCodePostal()!=null){
				multipart.addFormField("codepostal", String.valueOf(commande.getCodePostal()));
			}
			if (commande.getVille()!=null){
				multipart.addFormField("ville", String.valueOf(commande.getVille()));
			}
			// MARQUE + MODELE TELEPHONE
			String deviceBrand = Build.MANUFACTURER;
		    String deviceName = Build.MODEL;
		    // typePhone joins model, brand, Android release and API level. With manufacturer
		    // "Maker", model "Z5", brand "maker", release "12" and SDK 31, it builds "Z5 maker
		    // (12) API-31". That does not start with "Maker", so it becomes "Maker Z5 maker (12)
		    // API-31".
		    String typeTelephone = deviceName + " " + Build.BRAND + " ("+Build.VERSION.RELEASE+") API-"+Build.VERSION.SDK_INT;
		    // The test is case-sensitive. A model "Maker Z5" already starts with "Maker" and is
		    // not prefixed again, but "maker Z5" would be.
		    if (!typeTelephone.startsWith(deviceBrand)){
		    	typeTelephone = deviceBrand + " " + typeTelephone;
		    }
			multipart.addFormField("typePhone", String.valueOf(typeTelephone));	
			

             // FILES
             File myImage = new File(IMAGE_PATH+"currentImagePresent.jpg");
			// The photo part is unconditional, so currentImagePresent.jpg must exist before the
			// call.
			multipart.addFilePart("photo", myImage);
			
			// SIGNATURE
			File mySignature = new File(IMAGE_PATH+"currentSignature.jpg");
			// VERIFIER QUE LA SIGNATURE ESTUNE SIGNATURE DU PHOTOGRAPHE ?
			if (mySignature.exists()) {
				// The signature is optional: a missing file simply leaves the part out.
				multipart.addFilePart("signature", mySignature);
			}

			String responseString = multipart.finish();
			System.out.println("[setCommande] responseString "+responseString);
			if (responseString!=null){
				try {
					JSONObject data = new JSONObject(responseString);
					
					// This follows the same rule as miseAJourPhoto: a reply without "error" keeps
					// 0 and is stored as data.
					int error = 0;
					try{
						error = data.getInt("error");
					}catch(JSONException ex){
					
					}

					if (error>0){
						resultFlux.setError(true);
						resultFlux.setCode(data.getInt("error"));
					}
					else{
						resultFlux.setError(false);
						resultFlux.setData(data);
					}
				} catch (JSONException e) {
					resultFlux.setError(true);
					try{
					if (Integer.parseInt(responseString)>0){
						resultFlux.setCode(Integer.parseInt(responseString));
					}}catch (NumberFormatException error){
						error.printStackTrace();
					}
					e.printStackTrace();
				}
				
			}else{
				// ERROR
				resultFlux.setError(true);
			}		
		} catch (IOException e) {
			resultFlux.setError(true);
			e.printStackTrace();
		}
		
		return resultFlux;
	}
	
	/**
	 * Valide un paiement d'une commande
	 * @param payment
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux validatePayment(APPayment payment, Context context){
		
		// Confirms a payment for the client by posting its create time, transaction, intent, state
		// and send type, plus a promo id when one is active. The reply is judged by its "error"
		// field, and a bare numeric reply is used as the code.
		APResultFlux resultFlux = new APResultFlux();
		
		// HTTP POST
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxValidatePayment;
		APAppPreferences prefs = new APAppPreferences(context);
		String responseString=new String();
		String requestPost = "client_id=" + prefs.compteClientId();
		
		// Each getter is joined by string concatenation, so a null value is sent as the text
		// "null".
		requestPost+="&create_time="+payment.getCreateTime();
		requestPost+="&trans="+payment.getTrans();
		requestPost+="&intent="+payment.getIntent();
		requestPost+="&state="+payment.getState();
		requestPost+="&typeEnvois="+payment.getTypeEnvoi();

		// The context must be an APMainActivity. Any other Context makes this cast throw
		// ClassCastException, and nothing in this method catches it.
		APMainActivity act = (APMainActivity) context;
		// Only a positive idPromo adds promo_id, so 0 or a negative value means no promotion is
		// sent.
		if(act.idPromo > 0) {
			requestPost+="&promo_id="+ act.idPromo;
		}
		
		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		if (responseString!=null){
			try {
				JSONObject data = new JSONObject(responseString);
				int error = 0;
				try{
					error = data.getInt("error");
				}catch(JSONException ex){
				
				}

				if (error>0){
					resultFlux.setError(true);
					resultFlux.setCode(data.getInt("error"));
				}
				else{
					resultFlux.setError(false);
					resultFlux.setData(data);
				}
				
			} catch (JSONException e) {
				resultFlux.setError(true);
				try{
				// A reply like "12" that is not a JSON object becomes code 12. Non-numeric text
				// leaves only the error flag set.
				if (Integer.parseInt(responseString)>0){
					resultFlux.setCode(Integer.parseInt(responseString));
				}}catch (NumberFormatException error){
					error.printStackTrace();
				}
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}	
		
		return resultFlux;
	}
	
	
	/**
	 * Met à jour l'adresse mail associée à une commande
	 * @param email
	 * @param documentId
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux updateCommandeMail(String email, int documentId, Context context){
		// Changes an order's e-mail by posting documentId and the encoded address. The HTTP status
		// is copied into the result before parsing, so callers can read it even when the body is
		// rejected.
		APResultFlux resultFlux = new APResultFlux();		
		// HTTP POST
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeUpdateEmail;
		String responseString=new String();
		String requestPost="documentId="+ documentId;
		// encodeParam percent-encodes the value: "a+b c" becomes "a%2Bb+c", so a literal plus is
		// not read back as a space. A null email yields the text "email=null".
		requestPost+="&email="+encodeParam(email);	
		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		// This is the status recorded by callHttpWithPostBody. If the request failed before a
		// status was read, it holds whatever APFlux starts with.
		resultFlux.setResponseCode(responseFlux.getCode());
		System.out.println("LOGCLEM [updateCommandeMail] responseString "+responseString);
		if (responseString!=null){
			try {
				JSONObject data = new JSONObject(responseString);
				int error = 0;
				try{
					error = data.getInt("error");
				}catch(JSONException ex){
				
				}

				if (error>0){
					resultFlux.setError(true);
					resultFlux.setCode(data.getInt("error"));
				}
				else{
					resultFlux.setError(false);
					resultFlux.setData(data);
				}
				
			} catch (JSONException e) {
				resultFlux.setError(true);
				try{
				if (Integer.parseInt(responseString)>0){
					resultFlux.setCode(Integer.parseInt(responseString));
				}}catch (NumberFormatException error){
					error.printStackTrace();
				}
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}	
		return resultFlux;
		
	}	

	/**
	 * Valide un paiement d'une commande par carte bleue
	 * @param payment
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux validatePaymentCreditCard(APPayment payment, Context context){
		// Posts a card payment token with the permit tariff id from preferences. The body carries
		// no client id; only the JWT header identifies the caller.
		APResultFlux resultFlux = new APResultFlux();
		// HTTP POST
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxValidatePaymentCreditCard;
		APAppPreferences prefs = new APAppPreferences(context);
		String responseString=new String();
		String requestPost ="";

		requestPost+="stripeToken="+payment.getToken();
		// tarifIdPermis is the same preference value that achatPorteMonnaie and commandeInput
		// send.
		requestPost+="&tarifId="+ prefs.tarifIdPermis();
		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		// The status is stored before parsing, so it is available whether or not the body parses.
		resultFlux.setResponseCode(responseFlux.getCode());
		System.out.println("LOGCLEM [validatePaymentCreditCard] responseString "+responseString);
		if (responseString!=null){
			try {
				JSONObject data = new JSONObject(responseString);
				int error = 0;
				try{
					error = data.getInt("error");
				}catch(JSONException ex){
				
				}

				if (error>0){
					resultFlux.setError(true);
					resultFlux.setCode(data.getInt("error"));
				}
				else{
					resultFlux.setError(false);
					resultFlux.setData(data);
				}
				
			} catch (JSONException e) {
				resultFlux.setError(true);
				try{
				if (Integer.parseInt(responseString)>0){
					resultFlux.setCode(Integer.parseInt(responseString));
				}}catch (NumberFormatException error){
					error.printStackTrace();
				}
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}	
		return resultFlux;
	}
	
	/**
     * Valide un paiement d'un rechargement de porte monnaie par carte bleue
	 * @param payment
	 * @param context
	 * @return APResultFlux
     */
	public static APResultFlux validatePaymentCreditCardPorteMonnaie(APPayment payment, Context context){
		// Tops up the wallet by card. It uses the same endpoint as validatePaymentCreditCard, but
		// the body carries the amount, wallet=true and the partner id instead of a tariff id.
		APResultFlux resultFlux = new APResultFlux();
		// HTTP POST
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxValidatePaymentCreditCard;
		String responseString=new String();
		String requestPost ="";

		requestPost+="&stripeToken="+payment.getToken();
		requestPost+="&amount="+payment.getAmount();
		requestPost+="&wallet="+"true";
		// The partner id is the static value on APMainActivity, so no context cast is needed here.
		requestPost+="&partenaireId="+ APMainActivity.kPartenaireId;

		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		System.out.println("LOGCLEM [validatePaymentCreditCardPorteMonnaie] responseString "+responseString);
		if (responseString!=null){
			try {
				JSONObject data = new JSONObject(responseString);
				int error = 0;
				try{
					error = data.getInt("error");
				}catch(JSONException ex){

				}

				if (error>0){
					resultFlux.setError(true);
					resultFlux.setCode(data.getInt("error"));
				}
				else{
					resultFlux.setError(false);
					resultFlux.setData(data);
				}

			} catch (JSONException e) {
				resultFlux.setError(true);
				try{
					if (Integer.parseInt(responseString)>0){
						resultFlux.setCode(Integer.parseInt(responseString));
					}}catch (NumberFormatException error){
					error.printStackTrace();
				}
				e.printStackTrace();
			}

		}else{
			// ERROR
			resultFlux.setError(true);
		}
		// The status is copied after the JSON handling. Neither branch reads it, so the position
		// does not change the result.
		resultFlux.setResponseCode(responseFlux.getCode());
		return resultFlux;
	}

    /**
     * Envoie le nonce, avec amount à payer et typeEnvois à l'API téléphone
     * @param payment
     * @param context
     * @return APResultFlux
     */
	public static APResultFlux postNonce(APPayment payment, Context context){

        // Sends a payment nonce with the amount and send type for the client. The reply is read
        // with the same "error"-field rule as validatePayment.
        APResultFlux resultFlux = new APResultFlux();

        // HTTP POST
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxPostNonce;
        APAppPreferences prefs = new APAppPreferences(context);
        String responseString=new String();
        String requestPost = "client_id=" + prefs.compteClientId();

        // All payment fields are joined unencoded, so a null value becomes the text "null".
        requestPost+="&typeEnvois="+payment.getTypeEnvoi();
        requestPost+="&nonceFromTheClient="+payment.getNonce();
        requestPost+="&amount="+payment.getAmount();
        requestPost+="&token="+payment.getTypeEnvoi();

        APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
        responseString = responseFlux.getResult();
        System.out.println("[postNonce] responseString "+responseString);
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);

                int error = 0;
                try{
                    error = data.getInt("error");
                }catch(JSONException ex){

                }

                if (error>0){
                    resultFlux.setError(true);
                    resultFlux.setCode(data.getInt("error"));
                }
                else{
                    resultFlux.setError(false);
                    resultFlux.setData(data);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                try{
                    if (Integer.parseInt(responseString)>0){
                        resultFlux.setCode(Integer.parseInt(responseString));
                    }}catch (NumberFormatException error){
                    error.printStackTrace();
                }
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }

        return resultFlux;
	}
	
	/**
	 * Renvoie le token de paiement
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux getToken(Context context){
	
		// Asks the server for a payment token with an empty POST. Any JSON object reply counts as
		// success.
		APResultFlux resultFlux = new APResultFlux();
		
		// HTTP POST
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxToken;
		
		String responseString=new String();
		// An empty string skips the write block in callHttpWithPostBody, so only the headers are
		// sent.
		String requestPost ="";

		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		if (responseString!=null){
			try {
				JSONObject data = new JSONObject(responseString);
				resultFlux.setError(false);
				resultFlux.setData(data);
				
			} catch (JSONException e) {
				resultFlux.setError(true);
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}	
		
		return resultFlux;
	}
	
	/**
	 * Supprime une commande du serveur à partir de son documendId
	 * @param context
	 * @param cmd
	 * @return APResultFlux
	 */
	public static APResultFlux deleteCommande(Context context, APCommande cmd) {
		// Deletes an order through a GET whose path ends with its document id. Any JSON object
		// reply counts as success; no error field is checked.
		APResultFlux resultFlux = new APResultFlux();
		
		// cmd must be non-null. Document 1234 gives host + kFluxCommandeDelete + "1234".
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeDelete + cmd.getDocumentId();
		
		APFlux responseFlux = callHttp(urlString, context);
		String responseString = responseFlux.getResult();
		if (responseString!=null){
			try {
				JSONObject data = new JSONObject(responseString);
				resultFlux.setError(false);
				resultFlux.setData(data);
				
			} catch (JSONException e) {
				resultFlux.setError(true);
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}	
		return resultFlux;
	}

    /**
     * Supprime un intent
     * @param context
     * @param intent Objet APIntent
     * @return APResultFlux
     */
    public static APResultFlux deleteIntent(Context context, APIntent intent) {
        // Removes an intent the same way: its id is appended to the delete path and a GET is sent.
        // Any JSON object reply counts as success.
        APResultFlux resultFlux = new APResultFlux();

        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxIntentDelete + intent.getIntentId();

        APFlux responseFlux = callHttp(urlString, context);
        String responseString = responseFlux.getResult();
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }else{
            // ERROR
            resultFlux.setError(true);
        }
        return resultFlux;
    }

    /**
     * Récupère le porte monnaie d’un utilisateur et son crédit
     * @param context
     * @return APResultFlux
     */
	public static APResultFlux getWallet(Context context){

        // Reads the user's wallet and credit with a GET suffixed by the partner id, then records
        // the HTTP status. callHttp stores a status only after the input stream opened, so an HTTP
        // error leaves a null body and no fresh status.
        APResultFlux resultFlux = new APResultFlux();

        // Concatenating with "" turns the int partner id into its decimal text.
        String partnerId = ""+APMainActivity.kPartenaireId;

        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxGetWallet + partnerId;

        APFlux response = callHttp(urlString, context);
        String responseString = response.getResult();
        System.out.println("LOGCLEM [getWallet] responseString "+responseString);
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);

            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        resultFlux.setResponseCode(response.getCode());
        return resultFlux;
	}

    /**
     * Récupère les différents porte monnaie qu’il a créé
     * @param context
     * @return APResultFlux
     */
    public static APResultFlux getUserWallets(Context context){

        // Same flow as getWallet against kFluxGetUserWallets: GET with the partner id, parse as an
        // object, then copy the status.
        APResultFlux resultFlux = new APResultFlux();

        String partnerId = ""+APMainActivity.kPartenaireId;
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxGetUserWallets + partnerId;

        APFlux response = callHttp(urlString, context);
        String responseString = response.getResult();
        System.out.println("LOGCLEM [getUserWallets] responseString "+responseString);
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);

            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        resultFlux.setResponseCode(response.getCode());
        return resultFlux;
    }

    /**
     * Créé un porte monnaie pour l’utilisateur
     * @param context
     * @param email
     * @return APResultFlux
     */
    public static APResultFlux addUserPorteMonnaie(Context context, String email){

        // Creates a wallet by posting the encoded e-mail and the partner id. Any parsable JSON
        // object is success, and the HTTP status is copied for the caller.
        APResultFlux resultFlux = new APResultFlux();

        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxAddUserWallet;

        String requestPost = "email=" + encodeParam(email);
        requestPost+="&partenaireId="+ APMainActivity.kPartenaireId;

        APFlux response = callHttpWithPostBody(urlString, requestPost, context);
        String responseString = response.getResult();
        System.out.println("LOGCLEM [addUserPorteMonnaie] responseString "+responseString);
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);

            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        resultFlux.setResponseCode(response.getCode());
        return resultFlux;
    }

    /**
     * Supprime le porte monnaie de l’utilisateur
     * @param context
     * @param email
     * @return APResultFlux
     */
    public static APResultFlux deleteUserPorteMonnaie(Context context, String email){
        // Mirror of addUserPorteMonnaie against the delete endpoint, with the same body, parsing
        // and status copy.
        APResultFlux resultFlux = new APResultFlux();

        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxDeleteUserWallet;

        String requestPost = "email=" + encodeParam(email);
        requestPost+="&partenaireId="+ APMainActivity.kPartenaireId;

        APFlux response = callHttpWithPostBody(urlString, requestPost, context);
        String responseString = response.getResult();
        System.out.println("LOGCLEM [deleteUserPorteMonnaie] responseString "+responseString);
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);

            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        resultFlux.setResponseCode(response.getCode());
        return resultFlux;
    }


    /**
     * Récupère les factures liées à un utilisateur et leur id
     * @param context
     * @return APResultFlux
     */
    public static APResultFlux getFactures(Context context){

        // Lists the client's invoices. The reply must be a JSON array, so an object or error text
        // sets the error flag.
        APResultFlux resultFlux = new APResultFlux();

        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxFactures;
        APAppPreferences prefs = new APAppPreferences(context);
        String responseString=new String();
        String requestPost = "client_id=" + prefs.compteClientId();

        APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
        responseString = responseFlux.getResult();
        if (responseString!=null){
            try {
                JSONArray data = new JSONArray(responseString);
                resultFlux.setError(false);
                resultFlux.setDataArray(data);
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        return resultFlux;
    }

    /**
     * Récupération d'une facture via son id (+inputStream pour la mettre dans un fichier ou autre)
     * @param context
     * @param id facture_id
     * @return InputStream
     */
    public static InputStream getFacture(Context context, String id){

        // Opens one invoice as a raw byte stream rather than JSON. A null return means the URL,
        // the connection or the status failed. The caller owns the returned stream and must read
        // and close it.
        InputStream inputStream = null;
        URL url =  null;

        // The id is a String appended to the path without encoding.
        String newUrl = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxFacture + id;
        System.out.println("GET FACTURE");

        try{
            url = new URL(newUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            APAppPreferences prefs = new APAppPreferences(context);
            // Both timeouts are 120 × 1000 = 120000 ms, two minutes each for connecting and for
            // each read.
            urlConnection.setReadTimeout(120 * 1000);
            urlConnection.setConnectTimeout(120 * 1000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Accept", "application/json");
            urlConnection.setRequestProperty("Authorization", "Bearer "
                    + prefs.jwt());
            urlConnection.setDoInput(true);
            // connect() sends the request. getInputStream then throws for a status of 400 or more,
            // and the broad catch turns that into a null return.
            urlConnection.connect();

            // Récupér le document en binaire --> ignoré les erreurs
            inputStream = urlConnection.getInputStream();

        }catch(Exception e){
            e.printStackTrace();
        }

        // Calling disconnect here would close the stream being handed back, so the connection
        // stays open until the caller closes it.
        return inputStream;
    }


    /**
     * Débite le porte monnaie au moment de l’achat
     * @param context
     * @param id wallet_id
     * @param intent_id intent_id
     * @return APResultFlux
     */
    public static APResultFlux achatPorteMonnaie(Context context, int id, int intent_id){

        // Debits a wallet for a purchase by posting the wallet id and the permit tariff, plus
        // intent_id only when positive. Any JSON object is accepted, and the HTTP status is
        // copied.
        APResultFlux resultFlux = new APResultFlux();

        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxDebitWallet;
        APAppPreferences prefs = new APAppPreferences(context);
        String requestPost = "walletId=" + id;
        requestPost+="&tarifId=" + prefs.tarifIdPermis();
        // With wallet 9 and intent 0 the body is "walletId=9&tarifId=" plus the tariff. With
        // intent 15, "&intent_id=15" is added.
        if(intent_id > 0){
            requestPost+="&intent_id=" + intent_id;
        }
        APFlux response = callHttpWithPostBody(urlString, requestPost, context);
        String responseString = response.getResult();
        System.out.println("LOGCLEM [achatPorteMonnaie] responseString "+responseString);
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);

                resultFlux.setError(false);
                resultFlux.setData(data);

            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        resultFlux.setResponseCode(response.getCode());
        return resultFlux;
	}

	/**
	 * Envoie une commande avec sa photo et sa signature
	 * @param payment
	 * @param commande
	 * @param context
	 * @return APResultFlux
	 */
	public static APResultFlux commandeInput(APPayment payment, APCommande commande, Context context){
		
		// Submits a new order in one multipart POST. It sends the customer details, send type,
		// client, amount, partner, an optional promo code and intent, the tariff, a device
		// description, the photo and an optional signature. Any JSON object reply counts as
		// success; no error field is read.
		APResultFlux resultFlux = new APResultFlux();
		
		// HTTP POST
		String requestURL = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeInput;
		APAppPreferences prefs = new APAppPreferences(context);

		APWebServicesMultipartUtility multipart = null;
		try {
			multipart = new APWebServicesMultipartUtility(requestURL, "utf-8", "POST", context);
			
			// SEND ARGUMENTS
			multipart.addFormField("nom", String.valueOf(commande.getNom()));
			multipart.addFormField("prenom", String.valueOf(commande.getPrenom()));
			multipart.addFormField("telephone", String.valueOf(commande.getTelephone()));
			multipart.addFormField("email", String.valueOf(commande.getEmail()));
			// Unlike setCommande, the address fields are always sent, so a null one arrives as the
			// text "null".
			multipart.addFormField("adresse", String.valueOf(commande.getAdresse()));
			multipart.addFormField("codepostal", String.valueOf(commande.getCodePostal()));
			multipart.addFormField("ville", String.valueOf(commande.getVille()));
		    /*send typeEnvois based on the body specific to android*/
	        multipart.addFormField("typeEnvois", String.valueOf(payment.getTypeEnvoi()));
	        multipart.addFormField("client_id", String.valueOf(prefs.compteClientId()));	
	        multipart.addFormField("amount", String.valueOf(payment.getAmount()));
	        /*send partner id */
	        multipart.addFormField("partenaire_id", String.valueOf(APMainActivity.kPartenaireId));
	        /*send code promo if it exists*/
	        if(((APMainActivity) context).idPromo > 0){
	            // The test reads idPromo but the value sent is codePromo, so both fields on the
	            // activity must be set together. A non-APMainActivity context throws
	            // ClassCastException, which the IOException catch does not handle.
	            multipart.addFormField("codepromo", String.valueOf(((APMainActivity) context).codePromo));	
	        }

	        // PASS INTENT_ID IF FROM WALLET PREVIOUS PURCHASE
            if(commande.getIntentId() > 0){
                // intent_id is included only for a positive id. A value of 0 sends no field.
                multipart.addFormField("intent_id", String.valueOf(commande.getIntentId()));
            }

	        // This sends the same permit tariff preference as validatePaymentCreditCard.
	        multipart.addFormField("tarifId", String.valueOf(prefs.tarifIdPermis()));
	        /*compose typePhone*/
		    String deviceBrand = Build.MANUFACTURER;
		    String deviceName = Build.MODEL;
		    String typeTelephone = deviceName + " " + Build.BRAND + " ("+Build.VERSION.RELEASE+") API-"+Build.VERSION.SDK_INT;
		    if (!typeTelephone.startsWith(deviceBrand)){
		    	typeTelephone = deviceBrand + " " + typeTelephone;
		    }
			multipart.addFormField("typePhone", String.valueOf(typeTelephone));	

            // FILE 
            File myImage = new File(IMAGE_PATH+"currentImagePresent.jpg");
			// The photo part is unconditional, so currentImagePresent.jpg must exist before the
			// call.
			multipart.addFilePart("photo", myImage);
			
			// SIGNATURE
			File mySignature = new File(IMAGE_PATH+"currentSignature.jpg");
			
			if (mySignature.exists()) {
				// The signature part is added only when the file exists.
				multipart.addFilePart("signature", mySignature);
			}
			// File.length() returns 0 for a missing file, so this log line shows 0 rather than
			// failing.
			System.out.println("LOGCLEM [commandeInput] myImage "+myImage.length());

			String responseString = multipart.finish();
			System.out.println("[commandeInput] responseString "+responseString);

			if (responseString!=null){
				try {
					JSONObject data = new JSONObject(responseString);
					resultFlux.setError(false);
					resultFlux.setData(data);
				} catch (JSONException e) {
					resultFlux.setError(true);
					e.printStackTrace();
				}
				
			}else{
				// ERROR
				resultFlux.setError(true);
			}		
		} catch (IOException e) {
			// Only IOException reaches here. The message is logged and the error flag is set
			// without any code.
			resultFlux.setError(true);
			System.out.println("LOGCLEM [commandeInput] IOException "+e.getMessage());
			e.printStackTrace();
		}
		
		return resultFlux;
	}

    /**
     * Change le payment status d’une commande et passera la commande à envoyé de façon transparente pour l’utilisateur
     * @param commande
     * @param context
     * @return APResultFlux
     */
    public static APResultFlux updatepaymentstatus(APCommande commande, Context context){

        // Posts the client and document ids to change an order's payment status. Any JSON object
        // reply counts as success.
        APResultFlux resultFlux = new APResultFlux();

        // HTTP POST
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxUpdatepaymentstatus;
        APAppPreferences prefs = new APAppPreferences(context);
        String responseString=new String();
        String requestPost = "client_id=" + prefs.compteClientId();
        requestPost+="&document_id="+ commande.getDocumentId();

        APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
        responseString = responseFlux.getResult();
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);

            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        return resultFlux;

    }

    /**
     * Envoie une commande depuis un achat déjà effectué avec le porte monnaie
     * @param payment amount and client
     * @param commande nom prénom...
     * @param context
     * @return APResultFlux
     */
    public static APResultFlux commandeInputWallet(APPayment payment, APCommande commande, Context context){

        // Sends a wallet purchase to the same order-input endpoint as commandeInput. It carries
        // only the client, amount, wallet flag and partner fields: no files and no customer
        // details.
        APResultFlux resultFlux = new APResultFlux();

        // HTTP POST
        String requestURL = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeInput;

        APAppPreferences prefs = new APAppPreferences(context);

        APWebServicesMultipartUtility multipart = null;
        try {
            multipart = new APWebServicesMultipartUtility(requestURL, "utf-8", "POST", context);

            // SEND ARGUMENTS
            multipart.addFormField("client_id", String.valueOf(prefs.compteClientId()));
            multipart.addFormField("amount", String.valueOf(payment.getAmount()));
            // The literal "true" is what marks this multipart request as a wallet one on the
            // shared endpoint.
            multipart.addFormField("wallet", "true");
            multipart.addFormField("partenaireId", String.valueOf(APMainActivity.kPartenaireId));

            String responseString = multipart.finish();
            System.out.println("LOGCLEM [commandeInputWallet] responseString "+responseString);

            if (responseString!=null){
                try {
                    JSONObject data = new JSONObject(responseString);
                    resultFlux.setError(false);
                    resultFlux.setData(data);
                } catch (JSONException e) {
                    resultFlux.setError(true);
                    e.printStackTrace();
                }

            }else{
                // ERROR
                resultFlux.setError(true);
            }
        } catch (IOException e) {
            resultFlux.setError(true);
            e.printStackTrace();
        }

        return resultFlux;
	}

    /**
     * Renvoie l’ensemble des intent_id d’un client
     * @param context
     * @return APResultFlux
     */
    public static APResultFlux getIntent(Context context){

        // Fetches the client's intent ids with a GET that has no id in the URL, so only the JWT
        // header identifies the client. The reply must be a JSON array.
        APResultFlux resultFlux = new APResultFlux();


        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxIntent ;
        String responseString=new String();
        System.out.println("LOGCLEM [getIntent] responseString urlString "+urlString);
        APFlux response = callHttp(urlString, context);
         responseString = response.getResult();
        // The printed code is set only when the input stream opened. After a failure it is
        // APFlux's initial value.
        System.out.println("LOGCLEM [getIntent] responseString "+responseString + " " + response.getCode());
        if (responseString!=null){
            try {
                JSONArray data = new JSONArray(responseString);
                resultFlux.setError(false);
                resultFlux.setDataArray(data);
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }
        }else{
            // ERROR
            resultFlux.setError(true);
        }
        return resultFlux;
    }


    /**
     * Change le payment status et passera la commande à envoyé de façon transparente pour l’utilisateur
     * pour les photos issus d'un achat direct "wallet"
     * @param intent_id
     * @param context
     * @return APResultFlux
     */
    public static APResultFlux updatepaymentstatusWallet(int intent_id, Context context){

        // Calls the updatepaymentstatus endpoint in wallet mode. For id 15 the body is
        // "wallet=true&wallet_intent_id=15", with no client id.
        APResultFlux resultFlux = new APResultFlux();

        // HTTP POST
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxUpdatepaymentstatus;
        APAppPreferences prefs = new APAppPreferences(context);
        String responseString=new String();
        String requestPost = "wallet=true";
        requestPost+="&wallet_intent_id="+ intent_id;

        APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
        responseString = responseFlux.getResult();
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);

            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        return resultFlux;

    }

    /**
     * Envoie une commande liée à un document existant
     * @param payment
     * @param commande
     * @param context
     * @return APResultFlux
     */
    public static APResultFlux commandeInputSecondAnts(APPayment payment, APCommande commande, Context context){

        // Submits an order linked to an existing document. It sends the same customer and device
        // fields as commandeInput, plus linked_documentId and the second tariff from preferences,
        // but no photo or signature parts.
        APResultFlux resultFlux = new APResultFlux();

        // HTTP POST
        String requestURL = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeInput;
        APAppPreferences prefs = new APAppPreferences(context);

        APWebServicesMultipartUtility multipart = null;
        try {
            multipart = new APWebServicesMultipartUtility(requestURL, "utf-8", "POST", context);

            // SEND ARGUMENTS
            multipart.addFormField("nom", String.valueOf(commande.getNom()));
            multipart.addFormField("prenom", String.valueOf(commande.getPrenom()));
            multipart.addFormField("telephone", String.valueOf(commande.getTelephone()));
            multipart.addFormField("email", String.valueOf(commande.getEmail()));
            multipart.addFormField("adresse", String.valueOf(commande.getAdresse()));
            multipart.addFormField("codepostal", String.valueOf(commande.getCodePostal()));
            multipart.addFormField("ville", String.valueOf(commande.getVille()));
		    /*send typeEnvois based on the body specific to android*/
            multipart.addFormField("typeEnvois", String.valueOf(payment.getTypeEnvoi()));
            multipart.addFormField("client_id", String.valueOf(prefs.compteClientId()));
            multipart.addFormField("amount", String.valueOf(payment.getAmount()));
	        /*send promo id if it exists*/
            if(((APMainActivity) context).idPromo > 0){
                // Unlike commandeInput, the promo is sent as its numeric idPromo under promo_id.
                // The context must be an APMainActivity.
                multipart.addFormField("promo_id", String.valueOf(((APMainActivity) context).idPromo));
            }
            // The document id of the passed order is sent as the document this new order attaches
            // to.
            multipart.addFormField("linked_documentId", String.valueOf(commande.getDocumentId()));
            multipart.addFormField("partenaireId", String.valueOf(APMainActivity.kPartenaireId));
            // tarifIdSecondeAnts is used here in place of tarifIdPermis.
            multipart.addFormField("tarifId", String.valueOf(prefs.tarifIdSecondeAnts()));

            if(commande.getIntentId() > 0){
                multipart.addFormField("intent_id", String.valueOf(commande.getIntentId()));
            }
	        /*compose typePhone*/
            String deviceBrand = Build.MANUFACTURER;
            String deviceName = Build.MODEL;
            String typeTelephone = deviceName + " " + Build.BRAND + " ("+Build.VERSION.RELEASE+") API-"+Build.VERSION.SDK_INT;
            if (!typeTelephone.startsWith(deviceBrand)){
                typeTelephone = deviceBrand + " " + typeTelephone;
            }
            multipart.addFormField("typePhone", String.valueOf(typeTelephone));

            String responseString = multipart.finish();
            if (responseString!=null){
                try {
                    JSONObject data = new JSONObject(responseString);
                    resultFlux.setError(false);
                    resultFlux.setData(data);
                } catch (JSONException e) {
                    resultFlux.setError(true);
                    e.printStackTrace();
                }

            }else{
                // ERROR
                resultFlux.setError(true);
            }
        } catch (IOException e) {
            resultFlux.setError(true);
            e.printStackTrace();
        }

        return resultFlux;
    }

    /**
     * Fetches a document's rejection reasons via GET with the id in the path. It parses them as a
     * JSON object and copies the status afterwards.
     */
    public static APResultFlux getReasonsRejet(Context context, int documentId){
        APResultFlux resultFlux = new APResultFlux();

        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxReasonsReject + documentId;
        String responseString=new String();
        APFlux response = callHttp(urlString, context);
        responseString = response.getResult();
        System.out.println("LOGCLEM [getReasonsRejet] responseString "+responseString);
        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);

            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }
        resultFlux.setResponseCode(response.getCode());
        return resultFlux;
	}
	
	/**
	 * Lists all support tickets as a JSON array via GET. A null result from callHttp on any
	 * failure sets the error flag.
	 */
	public static APResultFlux getTickets(Context context){

		APResultFlux resultFlux = new APResultFlux();
		
		// HTTP GET
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxGetAllTickets;

		String responseString=new String();
		
		APFlux responseFlux = callHttp(urlString, context);
		responseString = responseFlux.getResult();
		System.out.println("LOGCLEM getTickets "+responseString);

		if (responseString!=null){
			try {
				JSONArray data = new JSONArray(responseString);
				resultFlux.setError(false);
				resultFlux.setDataArray(data);
			} catch (JSONException e) {
				resultFlux.setError(true);
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}		
		
		return resultFlux;
	}

    /**
     * Closes a ticket with a GET, joining the id with its own "/". Ticket 8 gives host +
     * kFluxCloseTicket + "/8", whereas the other path-suffixed calls append ids directly.
     */
    public static APResultFlux closeTicket(Context context, int ticketId){

        APResultFlux resultFlux = new APResultFlux();

        // HTTP GET
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCloseTicket + "/" + ticketId;

        String responseString=new String();

        APFlux responseFlux = callHttp(urlString, context);
        responseString = responseFlux.getResult();

        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                resultFlux.setError(false);
                resultFlux.setData(data);
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }

        return resultFlux;
    }

    /**
     * Opens a ticket about a document by posting the encoded message. The reply is judged by its
     * boolean "success" field rather than by an "error" code.
     */
    public static APResultFlux createTicket(Context context, int documentId, String message){

        APResultFlux resultFlux = new APResultFlux();

        // HTTP POST
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCreateTicket;

        String responseString=new String();
        String requestPost = "";
        requestPost+="message="+ encodeParam(message);

        // The document id is appended to the URL here, at call time, rather than when urlString is
        // built.
        APFlux responseFlux = callHttpWithPostBody(urlString + documentId, requestPost, context);
        responseString = responseFlux.getResult();

        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                //retrieve the success field, missing means error
                boolean error = true;
                try{
                    // error starts true, so a reply lacking "success" or holding a non-boolean
                    // value counts as failure. {"success":true} stores the object;
                    // {"success":false} sets only the flag.
                    error = !data.getBoolean("success");
                }catch(JSONException e){
                    e.printStackTrace();
                }

                if(error){
                    resultFlux.setError(true);
                }else {
                    resultFlux.setError(false);
                    resultFlux.setData(data);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }

        return resultFlux;
    }

    /**
     * Adds a message to an existing ticket, with the ticket id in the path and the encoded message
     * in the body. The reply uses the same "success"-field rule as createTicket.
     */
    public static APResultFlux ajouterMessage(Context context, int ticketId, String message){
        APResultFlux resultFlux = new APResultFlux();

        // HTTP POST
        String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxSendMessage + ticketId;


        String responseString=new String();
        String requestPost = "";
        // A null message makes encodeParam return null, which concatenates into "message=null".
        requestPost+="message="+ encodeParam(message);

        APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
        responseString = responseFlux.getResult();

        if (responseString!=null){
            try {
                JSONObject data = new JSONObject(responseString);
                //retrieve the success field, missing means error
                boolean error = true;
                try{
                    error = !data.getBoolean("success");
                }catch(JSONException e){
                    e.printStackTrace();
                }

                if(error){
                    resultFlux.setError(true);
                }else{
                    resultFlux.setError(false);
                    resultFlux.setData(data);
                }
            } catch (JSONException e) {
                resultFlux.setError(true);
                e.printStackTrace();
            }

        }else{
            // ERROR
            resultFlux.setError(true);
        }

        return resultFlux;
    }

    /**
     * Récupère l'URL de la photo depuis le doc id
     * @param context
     * @param documentId
     * @return APResultFlux
     */
	public static APResultFlux getPhoto(Context context, int documentId){
		
		// Posts docId to obtain the photo's location as a JSON object. Any parsable object counts
		// as success.
		APResultFlux resultFlux = new APResultFlux();
		
		String urlString = APWebServicesConstantes.kURLHost + APWebServicesConstantes.kFluxCommandeGetPhoto;

		String responseString=new String();
		String requestPost = "docId=" + documentId;
		
		APFlux responseFlux = callHttpWithPostBody(urlString, requestPost, context);
		responseString = responseFlux.getResult();
		System.out.println("[getPhoto] responseString "+responseString);
		if (responseString!=null){
			try {
				JSONObject data = new JSONObject(responseString);
				resultFlux.setError(false);
				resultFlux.setData(data);
			} catch (JSONException e) {
				resultFlux.setError(true);
				e.printStackTrace();
			}
			
		}else{
			// ERROR
			resultFlux.setError(true);
		}		
		
		return resultFlux;
	}
	
	/**
	 * Encode une valeur pour un corps application/x-www-form-urlencoded
	 * @param value
	 * @return valeur encodée, ou null si la valeur est null
	 */
	private static String encodeParam(String value) {
		// Returning null keeps the null visible: callers concatenate it into "key=null". Otherwise
		// the value is form-encoded in UTF-8: spaces become "+" and reserved or non-ASCII
		// characters are percent-encoded, so "é" becomes "%C3%A9".
		if (value == null) {
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If the charset name is refused, the value is returned unencoded.
			return value;
		}
	}
	
	/**
	 * Lance l'appel au service
	 * @param urlString
	 * @param data
	 * @param context
	 * @return APFlux
	 */
	public static APFlux callHttpWithPostBody(String urlString, String data, Context context) {
					
		// Sends a form-encoded POST with the JWT bearer header and returns the HTTP status and the
		// whole body text. Any exception is printed and swallowed. The result is never null: it
		// holds whatever text was read before a failure, usually "".
		APAppPreferences prefs = new APAppPreferences(context);
		URL url;
		HttpURLConnection urlConnection = null;
		
		String responseString = "";
		APFlux responseFlux = new APFlux();
		try {
			url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Both timeouts are 120000 ms, so a silent server blocks the caller for up to two
			// minutes per phase.
			urlConnection.setReadTimeout(120 * 1000);
			urlConnection.setConnectTimeout(120 * 1000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Authorization", "Bearer "
					+ prefs.jwt());
			urlConnection.setDoInput(true);
			// setDoOutput(true) is what allows getOutputStream. It is set even when no body
			// follows.
			urlConnection.setDoOutput(true);


			// POST DATA
			if (data!=null && data.length()>0){
				// The body is written verbatim as UTF-8 bytes, so callers must already have
				// encoded any values that need it. Closing the writer completes the body before
				// the status is read.
				OutputStream os = urlConnection.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		        writer.write(data);
		        
		        writer.flush();
		        writer.close();
		        os.close();
			}

			// getResponseCode sends the request if needed and blocks until the status line
			// arrives. The second call below returns the same cached status.
			int responseCode = urlConnection.getResponseCode();
			
			System.out.println("LOGCLEM responseCode="+responseCode);
			responseFlux.setCode(urlConnection.getResponseCode());
			// Status 200 reads the normal stream. Other statuses below 400, such as 201 or 204,
			// also use it, while 404 or 500 read the error body. If a 4xx/5xx reply has no body,
			// getErrorStream returns null, the reader constructor throws, and the catch leaves the
			// result empty.
			if ( responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(
						new InputStreamReader(urlConnection.getInputStream()));
				
				String newline;
				// Lines are concatenated with their terminators dropped, which keeps JSON intact
				// because line breaks in JSON are only whitespace. The reader uses the platform
				// default charset, which is UTF-8 on Android.
				while ((newline = br.readLine()) != null) {
					responseString += newline;
				}
				br.close();
			}
			else{
				// For statuses of 400 and above, the body (with its "error" code) comes on the
				// error stream; getInputStream would throw.
				BufferedReader br = new BufferedReader(new InputStreamReader(responseCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream()));
				
				String newline;
				while ((newline = br.readLine()) != null) {
					responseString += newline;
				}
				br.close();
			}
			urlConnection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is set even after a failure, so callers receive "" or partial text, and a
		// status only if one was read.
		responseFlux.setResult(responseString);
		return responseFlux;
	}
	
	/**
	 * Lance une requete HTTP
	 * @param urlString
	 * @param context
	 * @return APFlux
	 */
	private static APFlux callHttp(String urlString, Context context) {
		
		// Sends an authenticated GET and returns the body text, or a null result when anything
		// fails. Unlike the POST helper, it sets no timeouts and catches only IOException.
		APAppPreferences prefs = new APAppPreferences(context);
		URL url;
		HttpURLConnection urlConnection = null;
		
		StringBuilder result = null;

		APFlux responseFlux = new APFlux();
		
		try {
			url = new URL(urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Accept", "application/json");
			urlConnection.setRequestProperty("Authorization", "Bearer "	+ prefs.jwt());
			urlConnection.setDoInput(true);
			urlConnection.connect();

			// For a status of 400 or more getInputStream throws before the code is stored. The
			// status is therefore recorded only for successful replies, and the result stays null.
			InputStream in = urlConnection.getInputStream();
			responseFlux.setCode(urlConnection.getResponseCode());
			BufferedReader rd = new BufferedReader(new InputStreamReader(in));
			result = new StringBuilder();
			String line;
			while ((line = rd.readLine()) != null) {
				result.append(line);
			}
			rd.close();
			urlConnection.disconnect();

		} catch (IOException e) {
			// the result stays null on failure
		}
		// A null StringBuilder marks a failure. A successful empty body gives "", which the
		// callers then fail to parse as JSON.
		String resultString=null;
		if (result!=null){
			resultString = result.toString();
		}
		
		responseFlux.setResult(resultString);
		return responseFlux;
	}
}
