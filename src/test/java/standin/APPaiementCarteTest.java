package standin;

/**
 * Réservé aux tests : passe le remplaçant du paiement par carte à « payé ».
 */
public class APPaiementCarteTest {

    public static void payer(boolean paye) {
        APPaiementCarte.paye = paye;
    }
}
