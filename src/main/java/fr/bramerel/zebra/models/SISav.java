package fr.bramerel.zebra.models;

import java.util.ArrayList;

/**
 * Ticket du SAV sur une commande, avec ses messages du plus ancien au plus récent.
 */
public class SISav {

	private int idSAV;
	private int idCommande;
	private ArrayList<SISavMessage> messages = new ArrayList<SISavMessage>();

	public int getIdSAV() {
		return idSAV;
	}

	public void setIdSAV(int idSAV) {
		this.idSAV = idSAV;
	}

	public int getIdCommande() {
		return idCommande;
	}

	public void setIdCommande(int idCommande) {
		this.idCommande = idCommande;
	}

	public ArrayList<SISavMessage> getMessages() {
		return messages;
	}
}
