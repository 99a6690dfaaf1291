/*
 * Holds the server base address and the relative endpoint paths. Each account call in
 * APWebServicesCompte builds its URL as kURLHost followed by one of these paths. The base ends
 * with '/' and the paths do not begin with one, so joining them yields a single separator.
 */
package fr.bramerel.zebra.webservices;

public class APWebServicesConstantes {
	
	/**
	 * Not final: reassigning it changes the host for every URL built afterwards.
	 */
	public static String kURLHost = "https://api.service.example/";
	
	/**
	 * Used by userLogin, while userAuthenticate uses the path below.
	 */
	public static String kFluxLogin = "connection/authenticateV2";
	public static String kFluxAuthenticate = "connection/authenticate";
	public static String kFluxInscription = "inscription/";
	public static String kFluxLoginFB = "facebook/";
	public static String kFluxLoginLI = "linkedin/";
	public static String kFluxCodePromo = "promo/";
	public static String kFluxForgottenPassword = "password/lost";
	/**
	 * Shared by updatePassword and resetPassword; they differ only in the form fields they send.
	 */
	public static String kFluxResetPassword = "password/reset";
	public static String kFluxUpdateMail = "connection/update";
	public static String kFluxToken = "braintree";
	
	
	public static String kFluxCommandes = "commande/index/";
	public static String kFluxCommandeDelete = "commande/delete/";
	
	public static String kFluxIntent = "intent/";
	public static String kFluxIntentDelete = "intent/delete/";
	
	public static String kFluxCommandeUpdateEmail = "commande/update";
	public static String kFluxAddCommande = "commande/test_envoi";
	public static String kFluxCommandeMiseAJour = "commande/miseajour";
	public static String kFluxCommandeGetPhoto = "commande/getphoto";
	public static String kFluxCommandeGetPlaquette = "commande/getplaquette";
	public static String kFluxCommandeInput = "payment/init";
	public static String kFluxValidatePayment = "commande/ipn";
	public static String kFluxValidatePaymentCreditCard = "payment/stripe";
	public static String kFluxCommandeGratuite = "commande/envoi";

	public static String kFluxPostNonce = "braintree/ipn/";
	public static String kFluxPrix = "commande/prix/";
	public static String kFluxMiseAJourPhoto = "commande/miseajourPhoto";
	public static String kFluxMiseAJourSigna = "commande/miseajourSignature";
	
	public static String kFluxCreateTicket = "ticket/create/";
	public static String kFluxGetAllTickets = "ticket/getall/";
	public static String kFluxCloseTicket = "ticket/close";
	public static String kFluxSendMessage = "ticket/sendmessage/";
    /**
     * Carries its own query string (page 1, limit 500), so further parameters would have to join
     * with '&'.
     */
    public static String kFluxGetTickets = "ticket?page=1&limit=500"; 
    public static String kFluxReasonsReject = "commande/reasonsreject/";
	
	public static String kFluxFactures = "payment/factures";
	public static String kFluxFacture = "payment/getbillticket/";
	
	public static String kFluxGetUserWallets = "wallet/usable/";
	public static String kFluxAddUserWallet = "wallet/useradd";
	public static String kFluxDeleteUserWallet = "wallet/userdelete";
	public static String kFluxDebitWallet = "wallet/debit";
	public static String kFluxGetWallet = "wallet/owner/";
	public static String kFluxUpdatepaymentstatus = "payment/updatepaymentstatus";
	
}
