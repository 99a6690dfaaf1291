package fr.bramerel.zebra.models;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Résultat d'un appel aux services web. Un nouveau résultat n'est pas en erreur, ses codes valent 0
 * et il ne porte aucune donnée.
 */
public class APResultFlux {

	private boolean error;
	// Code d'erreur de l'API (chaîne error_N)
	private int code;
	// Code HTTP
	private int responseCode;
	private String type;
	private JSONObject data;
	private JSONArray dataArray;

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public JSONObject getData() {
		return data;
	}

	public void setData(JSONObject data) {
		this.data = data;
	}

	public JSONArray getDataArray() {
		return dataArray;
	}

	public void setDataArray(JSONArray dataArray) {
		this.dataArray = dataArray;
	}
}
