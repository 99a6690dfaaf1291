/*
 * Remplaçant (stand-in) de l'API web du service, pour les essais et les tests : tout l'état est gardé
 * en mémoire (comptes, commandes et leurs fichiers, porte-monnaie, précommandes, factures, tickets,
 * codes promo, tarifs) et chaque réponse est calculée depuis cet état. Le client est reconnu par le
 * jeton émis à la connexion (Authorization: Bearer <jeton>).
 * Chemins du back-office (actions des gens du service, sans jeton) : backoffice/review,
 * backoffice/answer, backoffice/outbox, backoffice/topup, backoffice/intent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class APApiServer {

    // ===== Modèle en mémoire =====

    private static class Client { int id; String email, password, tempPassword, facebook, linkedin; Wallet wallet; }

    private static class Commande {
        int id, clientId, typeEnvois, photoOK, signaOK, code2Photo = -1;
        String codePhoto = "", code2 = "", message = "", datePrise;
        String nom, prenom, telephone, email, adresse, codepostal, ville, typePhone;
        String montant, tarifId, codepromo, promoId, intentId, lieeA;
        boolean paiementOK;
        byte[] photo, signature;
    }

    private static class Wallet { int id; Client proprietaire; double credit; List<String> users = new ArrayList<>(); }

    private static class Intent { int id, clientId; String email, status, firstname = "", lastname = "", cp = "", phone = ""; double montant; }

    private static class Facture { int id, commandeId, clientId; String date, motif, reference; double montant; }

    private static class Ticket {
        int id, clientId, commandeId;
        boolean ferme;
        List<JSONObject> messages = new ArrayList<>();
    }

    private record Tarif(int id, String code, double prix) {}

    private record Promo(int id, String code, int pourcentage) {}

    // Tarifs et codes promo livrés avec le service
    private static final List<Tarif> TARIFS = List.of(new Tarif(1, "permis", 25.0),
            new Tarif(2, "controle", 5.0), new Tarif(3, "second_code_ants", 10.0));
    private static final List<Promo> PROMOS = List.of(new Promo(1, "BIENVENUE", 20), new Promo(2, "PERMIS10", 10));

    // Chemins qui ne demandent pas de client connecté (le back-office non plus)
    private static final Set<String> PUBLICS = Set.of("connection/authenticateV2", "connection/authenticate",
            "password/reset", "password/lost", "inscription", "facebook", "linkedin", "promo", "commande/prix",
            "braintree");

    private static final String LETTRES = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Map<Integer, Client> clients = new LinkedHashMap<>();
    private final Map<String, Client> jetons = new HashMap<>();
    private final Map<Integer, Commande> commandes = new LinkedHashMap<>();
    private final Map<Integer, Wallet> wallets = new LinkedHashMap<>();
    private final Map<Integer, Intent> intents = new LinkedHashMap<>();
    private final Map<Integer, Facture> factures = new LinkedHashMap<>();
    private final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    private final List<JSONObject> outbox = new ArrayList<>();
    private final List<JSONObject> paiements = new ArrayList<>();
    private int nClients, nCommandes, nWallets, nIntents, nFactures, nTickets, nMessages;

    private final SecureRandom alea = new SecureRandom();
    private HttpServer serveur;

    // ===== Surface publique =====

    public static APApiServer start(int port) {
        System.setProperty("java.awt.headless", "true");
        APApiServer api = new APApiServer();
        try {
            api.serveur = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Un seul fil sert les requêtes l'une après l'autre : l'état n'a pas besoin de verrou
        api.serveur.createContext("/", api::servir);
        api.serveur.start();
        return api;
    }

    public int getPort() { return serveur.getAddress().getPort(); }

    public void stop() { serveur.stop(0); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("api.port", 8089);
        APApiServer api = start(port);
        System.out.println("API de remplacement sur http://127.0.0.1:" + api.getPort() + "/");
    }

    // ===== Requêtes et réponses =====

    private static class Requete {
        String route, arg;
        Map<String, String> champs = new HashMap<>();
        Map<String, byte[]> fichiers = new HashMap<>();
        Client client;

        String get(String nom) { return champs.get(nom); }
    }

    private record Reponse(int code, String type, byte[] corps) {}

    private void servir(HttpExchange ex) throws IOException {
        Reponse rep;
        try {
            rep = router(lire(ex));
        } catch (Exception e) {
            e.printStackTrace();
            rep = vide(500);
        }
        if (rep.type() != null) ex.getResponseHeaders().set("Content-Type", rep.type());
        ex.sendResponseHeaders(rep.code(), rep.corps().length == 0 ? -1 : rep.corps().length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(rep.corps());
        }
    }

    // Lit le chemin (route = deux premiers segments, arg = le troisième), le jeton et le corps
    private Requete lire(HttpExchange ex) throws IOException {
        Requete r = new Requete();
        String[] s = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
        r.route = s.length > 1 ? s[0] + "/" + s[1] : s[0];
        r.arg = s.length > 2 ? s[2] : null;
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) r.client = jetons.get(auth.substring(7).trim());
        byte[] corps = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            lireMultipart(corps, type, r);
        } else {
            lireFormulaire(new String(corps, UTF_8), r.champs);
        }
        return r;
    }

    // Corps x-www-form-urlencoded lu avec indulgence : l'app n'encode pas toutes les valeurs
    private static void lireFormulaire(String corps, Map<String, String> champs) {
        for (String paire : corps.split("&")) {
            if (paire.isEmpty()) continue;
            int eg = paire.indexOf('=');
            String cle = eg < 0 ? paire : paire.substring(0, eg), valeur = eg < 0 ? "" : paire.substring(eg + 1);
            champs.put(decoder(cle), decoder(valeur));
        }
    }

    private static String decoder(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // Corps multipart/form-data : parties séparées par --boundary, en-têtes, ligne vide, contenu
    private static void lireMultipart(byte[] corps, String type, Requete r) {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!m.find()) return;
        byte[] delim = ("--" + m.group(1)).getBytes(ISO_8859_1);
        byte[] suite = ("\r\n--" + m.group(1)).getBytes(ISO_8859_1);
        int pos = chercher(corps, delim, 0);
        while (pos >= 0) {
            int debut = pos + delim.length;
            if (debut + 1 < corps.length && corps[debut] == '-' && corps[debut + 1] == '-') break;
            int finEntetes = chercher(corps, "\r\n\r\n".getBytes(ISO_8859_1), debut);
            int fin = finEntetes < 0 ? -1 : chercher(corps, suite, finEntetes + 4);
            if (fin < 0) break;
            String entetes = new String(corps, debut, finEntetes - debut, UTF_8);
            byte[] contenu = Arrays.copyOfRange(corps, finEntetes + 4, fin);
            String nom = attribut(entetes, "(?:^|[;\\s])name"), fichier = attribut(entetes, "filename");
            if (nom != null && fichier != null) {
                r.fichiers.put(nom, contenu);
            } else if (nom != null) {
                r.champs.put(nom, new String(contenu, UTF_8));
            }
            pos = fin + 2;
        }
    }

    private static String attribut(String entetes, String nom) {
        Matcher m = Pattern.compile("(?i)" + nom + "=\"([^\"]*)\"").matcher(entetes);
        return m.find() ? m.group(1) : null;
    }

    private static int chercher(byte[] t, byte[] motif, int depuis) {
        for (int i = Math.max(depuis, 0); i <= t.length - motif.length; i++) {
            int j = 0;
            while (j < motif.length && t[i + j] == motif[j]) j++;
            if (j == motif.length) return i;
        }
        return -1;
    }

    private static Reponse vide(int code) { return new Reponse(code, null, new byte[0]); }

    private static Reponse json(int code, Object o) {
        return new Reponse(code, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
    }

    private static Reponse json(Object o) { return json(200, o); }

    private static JSONObject obj(Object... cv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < cv.length; i += 2) o.put((String) cv[i], cv[i + 1]);
        return o;
    }

    private static Reponse erreur(int n) throws JSONException { return json(obj("error", n)); }

    // ===== Aiguillage =====

    private Reponse router(Requete r) throws Exception {
        if (r.client == null && !PUBLICS.contains(r.route) && !r.route.startsWith("backoffice/")) return vide(401);
        switch (r.route) {
            case "connection/authenticateV2": return connexion(r, true);
            case "connection/authenticate": return connexion(r, false);
            case "password/reset": return changerMotDePasse(r);
            case "password/lost": return motDePassePerdu(r);
            case "connection/update": return changerEmail(r);
            case "inscription": return inscription(r);
            case "facebook": case "linkedin": return reseauSocial(r);
            case "promo": return promo(r);
            case "commande/prix": return json(tarifs());
            case "commande/index": return listeCommandes(r.client);
            case "commande/envoi": return commandeGratuite(r.client);
            case "commande/miseajour": return miseAJourCommande(r);
            case "payment/init": return paiementInit(r);
            case "commande/miseajourPhoto": return remplacerFichier(r, true);
            case "commande/miseajourSignature": return remplacerFichier(r, false);
            case "commande/getplaquette": return plaquettes(r);
            case "commande/getphoto": return photo(r);
            case "commande/reasonsreject": return motifRefus(r);
            case "commande/update": return emailCommande(r);
            case "commande/delete": return supprimerCommande(r);
            case "commande/ipn": return ipn(r);
            case "payment/stripe": return stripe(r);
            case "braintree": return json(obj("token", UUID.randomUUID().toString()));
            case "braintree/ipn": return braintreeIpn(r);
            case "payment/updatepaymentstatus": return statutPaiement(r);
            case "wallet/owner": return walletProprietaire(r.client);
            case "wallet/usable": return walletsUtilisables(r.client);
            case "wallet/useradd": return ajouterUtilisateur(r);
            case "wallet/userdelete": return retirerUtilisateur(r);
            case "wallet/debit": return debiterWallet(r);
            case "intent": return listeIntents(r.client);
            case "intent/delete": return supprimerIntent(r);
            case "payment/factures": return listeFactures(r.client);
            case "payment/getbillticket": return facturePdf(r);
            case "ticket/getall": return listeTickets(r.client);
            case "ticket/create": return creerTicket(r);
            case "ticket/sendmessage": return envoyerMessage(r);
            case "ticket/close": return fermerTicket(r);
            case "backoffice/review": return boRevue(r);
            case "backoffice/answer": return boReponse(r);
            case "backoffice/outbox": return json(new JSONArray(outbox));
            case "backoffice/topup": return boCredit(r);
            case "backoffice/intent": return boIntent(r);
            default: return vide(404);
        }
    }

    // ===== Comptes =====

    private Client parEmail(String email) {
        for (Client c : clients.values()) {
            if (email != null && c.email.equalsIgnoreCase(email.trim())) return c;
        }
        return null;
    }

    private static boolean emailValide(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private Client nouveauClient(String email) {
        Client c = new Client();
        clients.put(c.id = ++nClients, c);
        c.email = email.trim();
        return c;
    }

    private String nouveauJeton(Client c) {
        String jeton = UUID.randomUUID().toString();
        jetons.put(jeton, c);
        return jeton;
    }

    private String aleatoire(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(LETTRES.charAt(alea.nextInt(LETTRES.length())));
        return sb.toString();
    }

    private Reponse connexion(Requete r, boolean v2) throws JSONException {
        Client c = parEmail(r.get("email"));
        String mdp = r.get("password");
        if (c == null) return erreur(1);
        if (c.tempPassword != null && c.tempPassword.equals(mdp)) {
            return json(obj("error", 0, "client_id", c.id, "type", "password-reset"));
        }
        if (c.password == null || !c.password.equals(mdp)) return vide(401);
        JSONObject rep = obj("error", 0, "client_id", c.id, "jwt", nouveauJeton(c), "type", "");
        return json(v2 ? rep.put("type_user", "Client") : rep);
    }

    // Avec tempPassword + email : après un mot de passe perdu ; sinon le client du jeton
    private Reponse changerMotDePasse(Requete r) throws JSONException {
        Client c = r.client;
        if (r.get("tempPassword") != null) {
            c = parEmail(r.get("email"));
            if (c == null) return erreur(1);
            if (c.tempPassword == null || !c.tempPassword.equals(r.get("tempPassword"))) return erreur(8);
        } else if (c == null) {
            return vide(401);
        }
        String nouveau = r.get("newPassword");
        if (nouveau == null || nouveau.isEmpty()) return erreur(9);
        c.password = nouveau;
        c.tempPassword = null;
        return json(obj("error", 0, "client_id", c.id, "jwt", nouveauJeton(c), "type_user", "Client"));
    }

    private Reponse motDePassePerdu(Requete r) throws JSONException {
        Client c = parEmail(r.get("email"));
        if (c == null) return erreur(1);
        c.tempPassword = aleatoire(8);
        outbox.add(obj("to", c.email, "subject", "Mot de passe oublié",
                "body", "Votre mot de passe temporaire : " + c.tempPassword));
        return erreur(0);
    }

    private Reponse changerEmail(Requete r) throws JSONException {
        String email = r.get("newemail");
        if (!emailValide(email)) return erreur(9);
        Client autre = parEmail(email);
        if (autre != null && autre != r.client) return erreur(3);
        r.client.email = email.trim();
        return erreur(0);
    }

    private Reponse inscription(Requete r) throws JSONException {
        String email = r.get("email"), mdp = r.get("password");
        if (parEmail(email) != null) return erreur(3);
        if (!emailValide(email) || mdp == null || mdp.isEmpty()) return erreur(9);
        Client c = nouveauClient(email);
        c.password = mdp;
        return json(obj("error", 0, "client_id", c.id));
    }

    // Connexion Facebook / LinkedIn : le compte de cet email, créé sans mot de passe au besoin
    private Reponse reseauSocial(Requete r) throws JSONException {
        String email = r.get("email");
        if (!emailValide(email)) return erreur(9);
        Client c = parEmail(email);
        if (c == null) c = nouveauClient(email);
        if (r.route.equals("facebook")) c.facebook = r.get("facebook");
        else c.linkedin = r.get("linkedin");
        return json(obj("error", 0, "client_id", c.id));
    }

    private Reponse promo(Requete r) throws JSONException {
        for (Promo p : PROMOS) {
            if (p.code().equalsIgnoreCase(String.valueOf(r.get("code")).trim())) {
                return json(obj("error", 0, "id", p.id(), "code", p.code(), "pourcentage", p.pourcentage()));
            }
        }
        return erreur(4);
    }

    // ===== Commandes =====

    private static JSONArray tarifs() throws JSONException {
        JSONArray a = new JSONArray();
        for (Tarif t : TARIFS) a.put(obj("id", t.id(), "code", t.code(), "prix", t.prix()));
        return a;
    }

    private static Tarif tarif(String id) {
        Integer n = entier(id);
        return TARIFS.stream().filter(t -> n != null && t.id() == n).findFirst().orElse(null);
    }

    // Nombres lus avec indulgence : null quand le champ manque ou n'est pas un nombre
    private static Integer entier(String s) {
        try { return Integer.valueOf(s.trim()); } catch (RuntimeException e) { return null; }
    }

    private static Double montant(String s) {
        try { return Double.valueOf(s.trim().replace(',', '.')); } catch (RuntimeException e) { return null; }
    }

    private static String texte(String s) { return s == null ? "" : s; }

    // Heure française, comme le service en France
    private static String maintenant(String format) {
        SimpleDateFormat f = new SimpleDateFormat(format, Locale.FRANCE);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        return f.format(new Date());
    }

    private static String b64(byte[] octets) {
        return octets == null ? "" : Base64.getEncoder().encodeToString(octets);
    }

    // La commande d'id donné, si elle est à ce client
    private Commande commandeDe(Client c, String id) {
        Commande o = commandes.get(entier(id));
        return o != null && c != null && o.clientId == c.id ? o : null;
    }

    private Commande nouvelleCommande(Client c, int typeEnvois) {
        Commande o = new Commande();
        commandes.put(o.id = ++nCommandes, o);
        o.clientId = c.id;
        o.typeEnvois = typeEnvois;
        o.email = c.email;
        o.datePrise = maintenant("yyyy-MM-dd HH:mm:ss");
        return o;
    }

    // Remplit la commande avec les champs d'identité reçus ("null" en texte : rien)
    private static void identite(Commande o, Requete r) {
        o.nom = champ(r, "nom", o.nom);
        o.prenom = champ(r, "prenom", o.prenom);
        o.telephone = champ(r, "telephone", o.telephone);
        o.email = champ(r, "email", o.email);
        o.adresse = champ(r, "adresse", o.adresse);
        o.codepostal = champ(r, "codepostal", o.codepostal);
        o.ville = champ(r, "ville", o.ville);
        o.typePhone = champ(r, "typePhone", o.typePhone);
        o.photo = r.fichiers.getOrDefault("photo", o.photo);
        o.signature = r.fichiers.getOrDefault("signature", o.signature);
    }

    private static String champ(Requete r, String nom, String ancien) {
        String v = r.get(nom);
        return v == null ? ancien : v.equals("null") ? null : v;
    }

    private static String statut(Commande o) {
        if (!o.paiementOK) return "En attente de paiement";
        if (o.photoOK == 2 || o.signaOK == 2) return "Refusée";
        return o.photoOK == 1 ? "Validée" : "En cours de vérification";
    }

    private Reponse listeCommandes(Client c) throws JSONException {
        JSONArray a = new JSONArray();
        for (Commande o : commandes.values()) {
            if (o.clientId == c.id) {
                a.put(obj("id", o.id, "codePhoto", o.codePhoto, "datePrise", o.datePrise, "email", texte(o.email),
                        "nom", texte(o.nom), "prenom", texte(o.prenom), "telephone", texte(o.telephone),
                        "statutEphoto", statut(o), "paiementOK", o.paiementOK, "typeEnvois", o.typeEnvois,
                        "photoOK", o.photoOK, "signaOK", o.signaOK, "code2Photo", o.code2Photo, "photo", b64(o.photo)));
            }
        }
        return json(a);
    }

    // Commande gratuite (typeEnvois 1) : payée d'office, sans facture
    private Reponse commandeGratuite(Client c) throws JSONException {
        Commande o = nouvelleCommande(c, 1);
        o.paiementOK = true;
        return json(obj("id", o.id));
    }

    private Reponse miseAJourCommande(Requete r) throws JSONException {
        Commande o = commandeDe(r.client, r.get("document_id"));
        if (o == null) return erreur(5);
        identite(o, r);
        return erreur(0);
    }

    // Trois formes : achat d'une précommande au porte-monnaie, second code, nouvelle commande
    private Reponse paiementInit(Requete r) throws JSONException {
        Client c = r.client;
        if ("true".equals(r.get("wallet"))) {
            Double somme = montant(r.get("amount"));
            if (somme == null || somme < 0) return erreur(9);
            for (Wallet w : utilisables(c)) {
                if (w.credit >= somme) {
                    w.credit -= somme;
                    Intent i = new Intent();
                    intents.put(i.id = ++nIntents, i);
                    i.clientId = c.id;
                    i.email = c.email;
                    i.status = "payée";
                    i.montant = somme;
                    return json(obj("error", 0, "intent_id", i.id));
                }
            }
            return erreur(7);
        }
        Commande liee = null;
        if (r.get("linked_documentId") != null) {
            liee = commandeDe(c, r.get("linked_documentId"));
            if (liee == null) return erreur(5);
        }
        Intent intent = null;
        if (r.get("intent_id") != null) {
            intent = intents.get(entier(r.get("intent_id")));
            if (intent == null || intent.clientId != c.id) return erreur(5);
        }
        Integer type = liee != null ? Integer.valueOf(6) : entier(r.get("typeEnvois"));
        if (type == null || (liee == null && !r.fichiers.containsKey("photo"))) return erreur(9);
        Commande o = nouvelleCommande(c, type);
        identite(o, r);
        o.montant = r.get("amount");
        o.tarifId = r.get("tarifId");
        o.codepromo = r.get("codepromo");
        o.promoId = r.get("promo_id");
        o.intentId = r.get("intent_id");
        if (liee != null) {
            o.lieeA = String.valueOf(liee.id);
            liee.code2Photo = 0;
        }
        // Précommande déjà payée au porte-monnaie : la commande est payée d'emblée
        if (intent != null) {
            o.paiementOK = true;
            facturer(o, intent.montant);
        }
        return json(obj("error", 0, "id", o.id));
    }

    private Reponse remplacerFichier(Requete r, boolean photo) throws JSONException {
        Commande o = commandeDe(r.client, r.get("document_id"));
        if (o == null) return erreur(5);
        byte[] f = r.fichiers.get(photo ? "photo" : "signature");
        if (f == null) return erreur(9);
        if (photo) {
            o.photo = f;
            o.photoOK = 0;
        } else {
            o.signature = f;
            o.signaOK = 0;
        }
        o.message = "";
        return erreur(0);
    }

    private Reponse plaquettes(Requete r) throws Exception {
        Commande o = commandeDe(r.client, r.get("docId"));
        if (o == null) return erreur(5);
        return json(obj("plaquette", o.photoOK == 1 ? plaquette(o, o.codePhoto) : "",
                "plaquette2", o.code2Photo == 1 ? plaquette(o, o.code2) : ""));
    }

    // Dessine la plaquette : le code et les noms sur une carte blanche, en PNG Base64
    private static String plaquette(Commande o, String code) throws IOException {
        BufferedImage img = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 300);
        g.setColor(Color.BLACK);
        g.drawRect(10, 10, 579, 279);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString("Code photo : " + code, 30, 100);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
        g.drawString(texte(o.nom) + " " + texte(o.prenom), 30, 170);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return b64(out.toByteArray());
    }

    private Reponse photo(Requete r) throws JSONException {
        Commande o = commandeDe(r.client, r.get("docId"));
        return o == null ? erreur(5) : json(obj("photo", b64(o.photo)));
    }

    private Reponse motifRefus(Requete r) throws JSONException {
        Commande o = commandeDe(r.client, r.arg);
        return o == null ? erreur(5) : json(obj("message", texte(o.message)));
    }

    private Reponse emailCommande(Requete r) throws JSONException {
        Commande o = commandeDe(r.client, r.get("documentId"));
        if (o == null) return json(404, obj("error", 5));
        o.email = r.get("email");
        return erreur(0);
    }

    private Reponse supprimerCommande(Requete r) throws JSONException {
        Commande o = commandeDe(r.client, r.arg);
        if (o == null) return erreur(5);
        commandes.remove(o.id);
        return erreur(0);
    }

    // ===== Paiements =====

    private Reponse ipn(Requete r) throws JSONException {
        noterPaiement(r, "ipn");
        return erreur("approved".equals(r.get("state")) ? 0 : 6);
    }

    // Garde la trace d'un paiement : les champs reçus, son type et le client
    private JSONObject noterPaiement(Requete r, String type) throws JSONException {
        JSONObject p = new JSONObject(r.champs).put("type", type).put("client", r.client.id);
        paiements.add(p);
        return p;
    }

    // Paiement par carte : le jeton doit venir de APPaiementCarte, et ne sert qu'une fois
    private Reponse stripe(Requete r) throws JSONException {
        if (!APPaiementCarte.consommer(r.get("stripeToken"))) return erreur(6);
        if ("true".equals(r.get("wallet"))) {
            Double somme = montant(r.get("amount"));
            if (somme == null || somme < 0) return erreur(9);
            Wallet w = walletPropre(r.client);
            w.credit += somme;
            noterPaiement(r, "carte").put("wallet", w.id);
            return json(obj("error", 0, "credit", w.credit));
        }
        Tarif t = tarif(r.get("tarifId"));
        if (t == null) return erreur(9);
        noterPaiement(r, "carte").put("montant", t.prix());
        return erreur(0);
    }

    private Reponse braintreeIpn(Requete r) throws JSONException {
        if (!APPaiementCarte.consommer(r.get("nonceFromTheClient"))) return erreur(6);
        noterPaiement(r, "braintree");
        return erreur(0);
    }

    private Reponse statutPaiement(Requete r) throws JSONException {
        if ("true".equals(r.get("wallet"))) {
            Intent i = intents.get(entier(r.get("wallet_intent_id")));
            if (i == null || i.clientId != r.client.id) return erreur(5);
            i.status = "utilisée";
            return erreur(0);
        }
        Commande o = commandeDe(r.client, r.get("document_id"));
        if (o == null) return erreur(5);
        o.paiementOK = true;
        Double somme = montant(o.montant);
        Tarif t = tarif(o.tarifId);
        facturer(o, somme != null ? somme : t != null ? t.prix() : 0);
        return erreur(0);
    }

    // Une facture par commande payée
    private void facturer(Commande o, double somme) {
        if (factures.values().stream().anyMatch(f -> f.commandeId == o.id)) return;
        Facture f = new Facture();
        factures.put(f.id = ++nFactures, f);
        f.commandeId = o.id;
        f.clientId = o.clientId;
        f.date = maintenant("dd/MM/yyyy");
        f.montant = somme;
        f.motif = o.typeEnvois == 6 ? "Second code ANTS" : o.typeEnvois == 3 || o.typeEnvois == 4
                ? "Contrôle de la photo" : o.typeEnvois == 2 ? "Photos d'identité par la poste"
                : "Demande en ligne du permis";
        f.reference = "FA" + aleatoire(10);
    }

    private Reponse listeFactures(Client c) throws JSONException {
        JSONArray a = new JSONArray();
        for (Facture f : factures.values()) {
            if (f.clientId == c.id) {
                a.put(obj("ID", f.id, "ID_COMMANDE", f.commandeId, "DATEENTRY", f.date, "MONTANT", f.montant,
                        "MOTIF", f.motif, "FACTURE", f.reference));
            }
        }
        return json(a);
    }

    private Reponse facturePdf(Requete r) {
        for (Facture f : factures.values()) {
            if (f.reference.equals(r.arg) && f.clientId == r.client.id) {
                return new Reponse(200, "application/pdf", pdf(f, r.client));
            }
        }
        return vide(404);
    }

    // Petit PDF écrit à la main : une page, Helvetica, une ligne de texte par information
    private static byte[] pdf(Facture f, Client c) {
        String[] lignes = {"Facture " + f.reference, "Numéro : " + f.id, "Date : " + f.date,
                "Commande : " + f.commandeId, "Motif : " + f.motif,
                "Montant : " + String.format(Locale.FRANCE, "%.2f EUR", f.montant), "Client : " + c.email};
        StringBuilder flux = new StringBuilder("BT /F1 14 Tf 50 780 Td 22 TL\n");
        for (String l : lignes) {
            flux.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        flux.append("ET");
        String[] objets = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >>"
                        + " /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + flux.length() + " >>\nstream\n" + flux + "\nendstream"};
        // Un caractère par octet (ISO-8859-1) : les positions comptées en caractères valent en octets
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objets.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objets.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objets[i]).append("\nendobj\n");
        }
        int debutXref = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objets.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(debutXref).append("\n%%EOF\n");
        return pdf.toString().getBytes(ISO_8859_1);
    }

    // ===== Porte-monnaie et précommandes =====

    private Wallet walletPropre(Client c) {
        if (c.wallet == null) {
            c.wallet = new Wallet();
            wallets.put(c.wallet.id = ++nWallets, c.wallet);
            c.wallet.proprietaire = c;
        }
        return c.wallet;
    }

    // Le porte-monnaie du client d'abord, puis ceux où son email a été ajouté
    private List<Wallet> utilisables(Client c) {
        List<Wallet> liste = new ArrayList<>();
        if (c.wallet != null) liste.add(c.wallet);
        for (Wallet w : wallets.values()) {
            if (w != c.wallet && w.users.stream().anyMatch(u -> u.equalsIgnoreCase(c.email))) liste.add(w);
        }
        return liste;
    }

    private Reponse walletProprietaire(Client c) throws JSONException {
        if (c.wallet == null) return vide(404);
        JSONArray users = new JSONArray();
        for (String u : c.wallet.users) users.put(obj("email", u));
        return json(obj("wallet", obj("id", c.wallet.id, "credit", c.wallet.credit), "users", users));
    }

    private Reponse walletsUtilisables(Client c) throws JSONException {
        JSONArray a = new JSONArray();
        for (Wallet w : utilisables(c)) a.put(obj("id", w.id, "credit", w.credit, "owner", w.proprietaire.email));
        return json(obj("wallets", a));
    }

    private Reponse ajouterUtilisateur(Requete r) throws JSONException {
        String email = texte(r.get("email")).trim();
        Wallet w = r.client.wallet;
        if (!emailValide(email) || (w != null && w.users.stream().anyMatch(u -> u.equalsIgnoreCase(email)))) {
            return json(400, obj("error", 9));
        }
        walletPropre(r.client).users.add(email);
        return erreur(0);
    }

    private Reponse retirerUtilisateur(Requete r) throws JSONException {
        Wallet w = r.client.wallet;
        String email = texte(r.get("email")).trim();
        if (w == null || !w.users.removeIf(u -> u.equalsIgnoreCase(email))) return json(404, obj("error", 5));
        return erreur(0);
    }

    private Reponse debiterWallet(Requete r) throws JSONException {
        Wallet w = wallets.get(entier(r.get("walletId")));
        if (w == null || !utilisables(r.client).contains(w)) return erreur(5);
        Tarif t = tarif(r.get("tarifId"));
        if (t == null) return erreur(9);
        if (w.credit < t.prix()) return erreur(7);
        w.credit -= t.prix();
        return json(obj("error", 0, "credit", w.credit));
    }

    private Reponse listeIntents(Client c) throws JSONException {
        JSONArray a = new JSONArray();
        for (Intent i : intents.values()) {
            if (i.clientId == c.id) {
                a.put(obj("intent_id", i.id, "firstname", i.firstname, "lastname", i.lastname, "email", i.email, "status", i.status,
                        "cp", i.cp, "phone", i.phone));
            }
        }
        return json(a);
    }

    private Reponse supprimerIntent(Requete r) throws JSONException {
        Intent i = intents.get(entier(r.arg));
        if (i == null || i.clientId != r.client.id) return erreur(5);
        intents.remove(i.id);
        return erreur(0);
    }

    // ===== Tickets (SAV) =====

    private Ticket ticketDe(Client c, String id) {
        Ticket t = tickets.get(entier(id));
        return t != null && !t.ferme && (c == null || t.clientId == c.id) ? t : null;
    }

    // Un message du client (me) ou du service
    private void ajouterMessage(Ticket t, String contenu, boolean me) throws JSONException {
        t.messages.add(obj("id", ++nMessages, "date", maintenant("dd/MM/yyyy HH:mm:ss"), "content", contenu, "me", me));
    }

    private Reponse listeTickets(Client c) throws JSONException {
        JSONArray a = new JSONArray();
        for (Ticket t : tickets.values()) {
            if (t.clientId == c.id && !t.ferme) {
                a.put(obj("id", t.id, "id_commande", t.commandeId, "messages", new JSONArray(t.messages)));
            }
        }
        return json(a);
    }

    private Reponse creerTicket(Requete r) throws JSONException {
        Commande o = commandeDe(r.client, r.arg);
        String message = r.get("message");
        if (o == null || message == null || message.trim().isEmpty()) return json(obj("success", false));
        Ticket t = new Ticket();
        tickets.put(t.id = ++nTickets, t);
        t.clientId = r.client.id;
        t.commandeId = o.id;
        ajouterMessage(t, message, true);
        return json(obj("success", true, "id", t.id));
    }

    private Reponse envoyerMessage(Requete r) throws JSONException {
        Ticket t = ticketDe(r.client, r.arg);
        String message = r.get("message");
        if (t == null || message == null || message.trim().isEmpty()) return json(obj("success", false));
        ajouterMessage(t, message, true);
        return json(obj("success", true));
    }

    private Reponse fermerTicket(Requete r) throws JSONException {
        Ticket t = ticketDe(r.client, r.arg);
        if (t == null) return json(obj("success", false));
        t.ferme = true;
        return json(obj("success", true));
    }

    // ===== Back-office : actions des gens du service (sans jeton) =====

    // Back-office : vérifie une commande (photoOK, signaOK, code2Photo, motif du refus)
    private Reponse boRevue(Requete r) throws JSONException {
        Commande o = commandes.get(entier(r.get("docId")));
        if (o == null) return erreur(5);
        Integer photoOK = entier(r.get("photoOK")), signaOK = entier(r.get("signaOK"));
        Integer code2 = entier(r.get("code2Photo"));
        if ((r.get("photoOK") != null && photoOK == null) || (r.get("signaOK") != null && signaOK == null)
                || (r.get("code2Photo") != null && code2 == null)) {
            return erreur(9);
        }
        if (photoOK != null) o.photoOK = photoOK;
        if (signaOK != null) o.signaOK = signaOK;
        if (code2 != null) o.code2Photo = code2;
        if (r.get("message") != null) o.message = r.get("message");
        // Une photo (un second code) validée reçoit son code
        if (o.photoOK == 1 && o.codePhoto.isEmpty()) o.codePhoto = aleatoire(12);
        if (o.code2Photo == 1 && o.code2.isEmpty()) o.code2 = aleatoire(12);
        return erreur(0);
    }

    // Back-office : le service répond dans un ticket
    private Reponse boReponse(Requete r) throws JSONException {
        Ticket t = ticketDe(null, r.get("ticketId"));
        String message = r.get("message");
        if (t == null || message == null || message.trim().isEmpty()) return json(obj("success", false));
        ajouterMessage(t, message, false);
        return json(obj("success", true));
    }

    // Back-office : crédite le porte-monnaie propre d'un compte
    private Reponse boCredit(Requete r) throws JSONException {
        Client c = parEmail(r.get("email"));
        if (c == null) return erreur(1);
        Double somme = montant(r.get("amount"));
        if (somme == null) return erreur(9);
        Wallet w = walletPropre(c);
        w.credit += somme;
        return json(obj("error", 0, "credit", w.credit));
    }

    // Coordonnées de la personne à qui la précommande est destinée
    private Reponse boIntent(Requete r) throws JSONException {
        Intent i = intents.get(entier(r.get("id")));
        if (i == null) return erreur(5);
        i.firstname = champ(r, "firstname", i.firstname);
        i.lastname = champ(r, "lastname", i.lastname);
        i.cp = champ(r, "cp", i.cp);
        i.phone = champ(r, "phone", i.phone);
        return json(obj("error", 0));
    }
}
