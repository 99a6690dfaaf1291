package fr.bramerel.zebra.models;

/**
 * Réponse brute d'un appel HTTP : le code HTTP et le corps reçu.
 */
public class APFlux {

	private int code;
	private String result;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
