/*
 * Holds one order's data as a plain bean: customer name and address, contact details, photo and
 * signature state, payment flag, and images kept both as files and as Base64 strings. Each getter
 * and setter reads or assigns its field directly with no checks, so nulls and any int value pass
 * through unchanged. Fields never set keep Java defaults: null for strings and files, 0 for ints
 * and false for paiementOK.
 */
package fr.bramerel.zebra.models;

import java.io.File;

public class APCommande {
	
	/**
	 * Read by SISAVQuestionFragment as the order id when a ticket is opened for this order.
	 */
	private int documentId;
	private String nom;
	private String prenom;
	private String adresse;
	private String codePostal;
    private String ville;
    private String datePrise;
    private String statutEphoto;
    private String codePhoto;
    /**
     * Base64 text kept as a plain String; nothing in this class decodes or validates it.
     */
    private String plaquetteBase64;
    private String plaquette2Base64;
    /**
     * Stored as a raw int; this class gives no meaning to particular values.
     */
    private int typeEnvoi;
    private String email;
    private String telephone;
    /**
     * photoOk and signaOk are ints, not booleans; any value set is stored as is.
     */
    private int photoOk;
    private int signaOk;
    private int intentId;
    /**
     * Unlike photoOk, a boolean, read through isPaiementOK.
     */
    private boolean paiementOK;
    private int code2Photo;
    private String imageBase64;

    /**
     * File references only; this class never opens them or checks that they exist.
     */
    private File image;
    private File signature;

	public String getCodePhoto()
	{
		return codePhoto;
	}

	public void setCodePhoto(String codePhoto) {
		this.codePhoto = codePhoto;
	}

	public String getDatePrise()
	{
		return datePrise;
	}

	public void setDatePrise(String datePrise) {
		this.datePrise = datePrise;
	}

	public int getDocumentId()
	{
		return documentId;
	}

	public void setDocumentId(int documentId) {
		this.documentId = documentId;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNom()
	{
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

    public boolean isPaiementOK() {
        return paiementOK;
    }

    public void setPaiementOK(boolean paiementOK) {
        this.paiementOK = paiementOK;
    }

    public String getPrenom()
	{
		return prenom;
	}

	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}

	public String getStatutEphoto()
	{
		return statutEphoto;
	}

	public void setStatutEphoto(String statutEphoto) {
		this.statutEphoto = statutEphoto;
	}

	public String getTelephone()
	{
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public File getImage() {
		return image;
	}

	public void setImage(File image) {
		this.image = image;
	}

	public File getSignature() {
		return signature;
	}

	public void setSignature(File signature) {
		this.signature = signature;
	}

	public String getCodePostal()
	{
		return codePostal;
	}

	public void setCodePostal(String codePostal) {
		this.codePostal = codePostal;
	}

	public String getVille()
	{
		return ville;
	}

	public void setVille(String ville) {
		this.ville = ville;
	}

	public String getAdresse() {
		return adresse;
	}

	public void setAdresse(String adresse) {
		this.adresse = adresse;
	}

	public int getTypeEnvoi() {
		return typeEnvoi;
	}

	public void setTypeEnvoi(int typeEnvoi) {
		this.typeEnvoi = typeEnvoi;
	}

	public int getPhotoOk() {
		return photoOk;
	}

	public void setPhotoOk(int photoOk) {
		this.photoOk = photoOk;
	}

	public int getSignaOk() {
		return signaOk;
	}

	public void setSignaOk(int signaOk) {
		this.signaOk = signaOk;
	}

	public String getPlaquetteBase64() {
		return plaquetteBase64;
	}

	public void setPlaquetteBase64(String plaquetteBase64) {
		this.plaquetteBase64 = plaquetteBase64;
	}

    public int getCode2Photo() {
        return code2Photo;
    }

    public void setCode2Photo(int code2Photo) {
        this.code2Photo = code2Photo;
    }

    public String getPlaquette2Base64() {
        return plaquette2Base64;
    }

    public void setPlaquette2Base64(String plaquette2Base64) {
        this.plaquette2Base64 = plaquette2Base64;
    }

    public int getIntentId() {
        return intentId;
    }

    public void setIntentId(int intentId) {
        this.intentId = intentId;
    }

    public String getImageBase64() {
        return imageBase64;
    }

    public void setImageBase64(String imageBase64) {
        this.imageBase64 = imageBase64;
    }
}
