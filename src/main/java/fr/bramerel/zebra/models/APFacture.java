/*
 * Holds one invoice's values, set one by one through plain setters with no checks; the entry date
 * stays a string as received.
 */
package fr.bramerel.zebra.models;

/**
 * Facture d'une commande payée. facture est la référence qui sert à télécharger le PDF.
 */
public class APFacture {

	/**
	 * Text as received. No date parsing is done here.
	 */
	private String dateEntry;
	private int idFacture;
	private int idCommande;
	/**
	 * Stored as a double, and formatting for display is left to whoever reads it.
	 */
	private double montant;
	private String motif;
	private String facture;

	public String getDateEntry() {
		return dateEntry;
	}

	public void setDateEntry(String dateEntry) {
		this.dateEntry = dateEntry;
	}

	public void setIdFacture(int idFacture) {
		this.idFacture = idFacture;
	}

	public void setIdCommande(int idCommande) {
		this.idCommande = idCommande;
	}

	public double getMontant() {
		return montant;
	}

	public void setMontant(double montant) {
		this.montant = montant;
	}

	public String getMotif() {
		return motif;
	}

	public void setMotif(String motif) {
		this.motif = motif;
	}

	public String getFacture() {
		return facture;
	}

	public void setFacture(String facture) {
		this.facture = facture;
	}
}
