/*
 * Tests the first-launch tutorial pager and the information screens opened from the side menu,
 * using the APTestBase helpers. Each test logs in, starts the main activity and drives views by
 * clicks. It waits until the expected fragment is on top of the stack with its view before
 * asserting texts, drawables or started intents. The tutorial test also checks that a page rebuilt
 * from saved state keeps its position and that a later launch opens straight on the home screen.
 */
package fr.bramerel.zebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fr.bramerel.zebra.activities.APMainActivity;
import fr.bramerel.zebra.fragments.APAccueilFragment;
import fr.bramerel.zebra.fragments.APAvantagesFragment;
import fr.bramerel.zebra.fragments.APCGVFragment;
import fr.bramerel.zebra.fragments.APCommentCaMarcheFragment;
import fr.bramerel.zebra.fragments.APContactFragment;
import fr.bramerel.zebra.fragments.APControleFragment;
import fr.bramerel.zebra.fragments.APDemandeEnLigneFragment;
import fr.bramerel.zebra.fragments.APFaireControleFragment;
import fr.bramerel.zebra.fragments.APObligations1Fragment;
import fr.bramerel.zebra.fragments.APTutoDetailFragment;
import fr.bramerel.zebra.utils.APAppPreferences;

import org.junit.Test;

/**
 * Tutoriel du premier lancement et écrans d'information du menu.
 */
public class APTutoTest extends APTestBase {

    // Ouvre un écran depuis le menu latéral
    private <T extends Fragment> T ouvrir(int menuId, Class<T> type) {
        // The click goes to the activity's view, not the top fragment's, because the menu entries
        // belong to the activity layout.
        activity.findViewById(menuId).performClick();
        return attendreEcran(type);
    }

    // Page du tutoriel à cette position, une fois sa vue créée
    private APTutoDetailFragment page(APObligations1Fragment tuto, int position) {
        // Every child fragment is cast to APTutoDetailFragment, so the pager must hold only
        // tutorial pages. A page whose view does not exist yet is skipped, and the null result
        // keeps attendre polling.
        for (Fragment f : tuto.getChildFragmentManager().getFragments()) {
            if (((APTutoDetailFragment) f).position == position && f.getView() != null) {
                return (APTutoDetailFragment) f;
            }
        }
        return null;
    }

    @Test
    public void leTutorielMontreSesPagesAuPremierLancementSeulement() {
        connecter("lea@exemple.fr", "secret1");
        // connecter stores the tutorial flag as false, so setting it back to true here makes this
        // launch behave as the first one.
        new APAppPreferences(contexte()).saveTuto(true);
        demarrer();
        APObligations1Fragment tuto = attendreEcran(APObligations1Fragment.class);
        ViewPager viewPager = tuto.getView().findViewById(R.id.viewPager);
        int[] images = {R.drawable.tuto_image_1, R.drawable.tuto_image_2, R.drawable.tuto_image_3};
        int[][] textes = {{R.string.tuto_1_1, R.string.tuto_1_2}, {R.string.tuto_2_1, R.string.tuto_2_2}, {R.string.tuto_3_1, R.string.tuto_3_2}};
        for (int i = 0; i < images.length; i++) {
            // Without smooth scrolling the page switches at once, and its fragment can be created
            // during the next idle.
            viewPager.setCurrentItem(i, false);
            final int position = i;
            attendre(() -> page(tuto, position) != null);
            View page = page(tuto, i).getView();
            // getCreatedFromResId on the drawable's shadow gives the resource the image was loaded
            // from.
            assertEquals(images[i], shadowOf(((ImageView) page.findViewById(R.id.tutoImageView)).getDrawable()).getCreatedFromResId());
            assertEquals(activity.getString(textes[i][0]), ((TextView) page.findViewById(R.id.detail1TextView)).getText().toString());
            assertEquals(activity.getString(textes[i][1]), ((TextView) page.findViewById(R.id.detail2TextView)).getText().toString());
        }
        // Une page recréée depuis son état sauvegardé garde sa position
        APTutoDetailFragment recreee = new APTutoDetailFragment();
        // The state of page 2 is saved through the child manager and given to a new instance
        // before it is added. Getting the third page's text back shows the position came from that
        // state.
        recreee.setInitialSavedState(tuto.getChildFragmentManager().saveFragmentInstanceState(page(tuto, 2)));
        activity.pushFragment(recreee, false);
        attendreEcran(APTutoDetailFragment.class);
        assertEquals(activity.getString(R.string.tuto_3_1), texte(R.id.detail1TextView));
        // back(false) pops the rebuilt page; the back arrow then leaves the tutorial for the home
        // screen.
        activity.back(false);
        cliquer(R.id.backImageView);
        attendreEcran(APAccueilFragment.class);
        // The first activity is destroyed before demarrer builds a new controller. A history of
        // size 1 on relaunch means home is the only screen, with no tutorial beneath it.
        controller.destroy();

        demarrer();
        attendreEcran(APAccueilFragment.class);
        assertEquals(1, activity.getHistoryFragments().size());
    }

    @Test
    public void chaqueEcranDInformationMontreSonTexte() {
        connecter("lea@exemple.fr", "secret1");
        demarrer();
        // The three arrays are parallel: index i pairs a menu entry, the fragment class it opens
        // and the text expected in cgvuTextView.
        int[] menus = {R.id.menuControleTextView, R.id.menuDemandeEnLigneTextView, R.id.menuFaireControleTextView,
                R.id.menuCommentCaMarcheTextView, R.id.menuAvantagesTextView, R.id.menuCgvTextView};
        Class<?>[] ecrans = {APControleFragment.class, APDemandeEnLigneFragment.class, APFaireControleFragment.class,
                APCommentCaMarcheFragment.class, APAvantagesFragment.class, APCGVFragment.class};
        // The control text is a format string filled with 5.0. The terms text is its four strings
        // joined in order.
        String[] textes = {String.format(activity.getString(R.string.TEXT_CONTROLE), 5.0),
                activity.getString(R.string.TEXT_DEMANDE_EN_LIGNE), activity.getString(R.string.TEXT_FAIRE_CONTROLE),
                activity.getString(R.string.TEXT_COMMENT_CA_MARCHE), activity.getString(R.string.TEXT_AVANTAGES),
                activity.getString(R.string.TEXT_CGVU) + activity.getString(R.string.TEXT_CGVU2)
                        + activity.getString(R.string.TEXT_CGVU3) + activity.getString(R.string.TEXT_CGVU4)};
        for (int i = 0; i < menus.length; i++) {
            // asSubclass turns the Class<?> element into the Class<T extends Fragment> the helper
            // requires.
            ouvrir(menus[i], ecrans[i].asSubclass(Fragment.class));
            assertEquals(textes[i], texte(R.id.cgvuTextView));
        }
    }

    @Test
    public void lesLiensDuBasOuvrentLAccueilAvecLeurType() {
        connecter("lea@exemple.fr", "secret1");
        demarrer();
        // L'ordre fait changer le type à chaque lien (il vaut kTypePermis au départ)
        int[] menus = {R.id.menuControleTextView, R.id.menuDemandeEnLigneTextView, R.id.menuFaireControleTextView};
        Class<?>[] ecrans = {APControleFragment.class, APDemandeEnLigneFragment.class, APFaireControleFragment.class};
        // Starting from kTypePermis, the expected values go Controle, Permis, then
        // PhotoControlePoste, so each assertion sees a new value.
        int[] types = {APMainActivity.kTypeControle, APMainActivity.kTypePermis, APMainActivity.kTypePhotoControlePoste};
        for (int i = 0; i < menus.length; i++) {
            ouvrir(menus[i], ecrans[i].asSubclass(Fragment.class));
            // bottom2TextView is the bottom link on each information screen; it returns to the
            // home screen.
            cliquer(R.id.bottom2TextView);
            attendreEcran(APAccueilFragment.class);
            assertEquals(types[i], activity.typePhoto);
        }
    }

    @Test
    public void leContactAppelleEtEcritEtDemandeLaPermissionDAppel() {
        connecter("lea@exemple.fr", "secret1");
        demarrer();
        ouvrir(R.id.menuContactTextView, APContactFragment.class);
        assertEquals(activity.getString(R.string.contact_message), texte(R.id.message1TextView));

        // CALL_PHONE was granted in the base setup, so the click starts the call intent directly.
        cliquer(R.id.telContactTextView);
        Intent appel = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, appel.getAction());
        assertEquals("tel:0100000000", appel.getDataString());

        cliquer(R.id.mailContactTextView);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"contact@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Sans la permission, l'appel attend la réponse de l'utilisateur
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        // With the permission now denied, the click must request it instead of calling.
        cliquer(R.id.telContactTextView);
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started activity. The null that follows
        // shows no call intent was started after it.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
