/*
 * Remplaçant (stand-in) du service de paiement par carte bancaire, pour les essais et les tests.
 * Aucune carte n'est débitée : le paiement est toujours refusé (aucun jeton), sauf quand le code des
 * tests passe le champ paye à vrai. L'API de remplacement (APApiServer) n'accepte que les jetons émis
 * ici, une seule fois chacun.
 */
package standin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class APPaiementCarte {

    // Faux hors des tests : le paiement est refusé
    static boolean paye = false;

    private static final Set<String> jetons = Collections.synchronizedSet(new HashSet<String>());

    // Renvoie le jeton du paiement, ou null quand la carte est refusée
    public static String creerJeton(String numero, String expiration, String cryptogramme) {
        if (!paye) {
            return null;
        }
        String jeton = "tok_" + UUID.randomUUID();
        jetons.add(jeton);
        return jeton;
    }

    // Vrai une seule fois pour un jeton émis ici
    public static boolean consommer(String jeton) {
        return jeton != null && jetons.remove(jeton);
    }
}
