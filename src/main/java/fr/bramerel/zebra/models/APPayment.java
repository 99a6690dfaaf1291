/*
 * Holds a payment's values. Only typeEnvoi, amount and token have setters; the other fields can
 * only be read through their getters here.
 */
package fr.bramerel.zebra.models;

/**
 * Paiement d'une commande : son type d'envoi, son montant et le jeton du paiement par carte.
 */
public class APPayment {

	/**
	 * An integer code for the delivery type. Its values are not defined in this class.
	 */
	private int typeEnvoi;
	/**
	 * Kept as text, so the amount is not parsed or rounded here.
	 */
	private String amount;
	private String token;
	/**
	 * Read-only here: there is no setter, and the field starts as null.
	 */
	private String nonce;
	private String createTime;
	private String trans;
	private String intent;
	private String state;

	public int getTypeEnvoi() {
		return typeEnvoi;
	}

	public void setTypeEnvoi(int typeEnvoi) {
		this.typeEnvoi = typeEnvoi;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getNonce() {
		return nonce;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getTrans() {
		return trans;
	}

	public String getIntent() {
		return intent;
	}

	public String getState() {
		return state;
	}
}
