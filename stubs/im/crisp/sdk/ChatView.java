/*
 * Remplaçant (stand-in) de la vue de discussion du SDK Crisp : affiche l'identifiant du site et les
 * données de session que l'appli a données, faute de service de discussion.
 */
package im.crisp.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Map;

public class ChatView extends TextView {

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        StringBuilder texte = new StringBuilder("Crisp : " + Crisp.getInstance().websiteId);
        for (Map.Entry<String, String> entry : Crisp.Session.data.entrySet()) {
            texte.append("\n").append(entry.getKey()).append(" : ").append(entry.getValue());
        }
        setText(texte);
    }
}
