package fr.bramerel.zebra.models;

/**
 * Message d'un ticket du SAV. La date est au format "dd/MM/yyyy HH:mm:ss" ; me est vrai pour un
 * message écrit par le client.
 */
public class SISavMessage {

	private int idMessage;
	private String date;
	private String content;
	private boolean me;

	public int getIdMessage() {
		return idMessage;
	}

	public void setIdMessage(int idMessage) {
		this.idMessage = idMessage;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isMe() {
		return me;
	}

	public void setMe(boolean me) {
		this.me = me;
	}
}
