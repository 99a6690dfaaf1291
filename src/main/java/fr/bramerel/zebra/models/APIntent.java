/*
 * Holds one pre-order's contact details and status as plain values. Every field except the id is a
 * string, and the setters store what they are given without any check.
 */
package fr.bramerel.zebra.models;

/**
 * Précommande achetée avec le porte-monnaie de l'entreprise, en attente de sa photo.
 */
public class APIntent {

	/**
	 * Identifies the pre-order. It is 0 until set.
	 */
	private int intentId;
	private String firstname;
	private String lastname;
	private String email;
	/**
	 * Raw status text. This class checks no list of allowed values.
	 */
	private String status;
	/**
	 * Kept as a string, so leading zeros survive, for example "01000".
	 */
	private String codePostal;
	/**
	 * Kept as a string, so a leading zero or a "+" prefix is preserved.
	 */
	private String telephone;

	public int getIntentId() {
		return intentId;
	}

	public void setIntentId(int intentId) {
		this.intentId = intentId;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCodePostal() {
		return codePostal;
	}

	public void setCodePostal(String codePostal) {
		this.codePostal = codePostal;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
}
