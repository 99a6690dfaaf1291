/*
 * Remplaçant (stand-in) du SDK de messagerie Crisp : seuls les membres que l'appli appelle. Aucun
 * service de discussion n'est joint ; ChatView montre l'identifiant du site et les données de
 * session reçues.
 */
package im.crisp.sdk;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class Crisp {

    private static Crisp instance;

    String websiteId;

    public static void initialize(Context context) {
        instance = new Crisp();
    }

    public static Crisp getInstance() {
        return instance;
    }

    public void setWebsiteId(String websiteId) {
        this.websiteId = websiteId;
    }

    public static class Session {
        static final Map<String, String> data = new LinkedHashMap<String, String>();

        public static void setData(String key, String value) {
            data.put(key, value);
        }
    }
}
