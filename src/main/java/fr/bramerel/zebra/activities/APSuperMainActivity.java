/*
 * Base activity that configures the shared image loader and keeps its own stack of fragments in
 * frame_container. historyFragments mirrors that stack with the visible fragment last. Pushes hide
 * the top fragment and add the new one, back shows the one below and removes the top, and
 * setFragment replaces everything with a single root. replaceFragment and
 * pushFragmentAndRemoveOther add the new fragment first and remove older ones after a delay, so
 * the entry animation can play. After stack changes, backNavbar calls onResume on the new top
 * fragment by hand so it can refresh its navigation bar.
 */
package fr.bramerel.zebra.activities;

import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import fr.bramerel.zebra.R;

import java.util.ArrayList;

public class APSuperMainActivity extends FragmentActivity {

    /**
     * Holds the fragments in the order they were added to frame_container. The push methods read
     * its last entry, so it must hold at least one fragment, normally set through setFragment,
     * before any push.
     */
    public ArrayList<Fragment> historyFragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every image shows the vide drawable while loading, for an empty URI and on failure.
        // Images are cached in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageOnLoading(R.drawable.vide)
                .showImageForEmptyUri(R.drawable.vide)
                .showImageOnFail(R.drawable.vide)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(defaultOptions).build();
        // ImageLoader is a process-wide singleton, so this configuration applies to every screen
        // that uses it.
        ImageLoader.getInstance().init(config);

        historyFragments = new ArrayList<Fragment>();
    }

    public void removeFragment(final Fragment fragment, boolean animated) {
        if (animated) {
            Handler handler = new Handler();
            // The 1000 ms delay lets an exit animation finish before the fragment is taken out.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeFragment(fragment);
                }
            }, 1000);
        } else {
            removeFragment(fragment);
        }
    }

    public void removeFragment(final Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragment);
        // Removing it from history keeps the list in step with the fragment manager; otherwise
        // back would later show or remove a fragment that is already gone.
        historyFragments.remove(fragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // With one fragment left, back finishes the activity instead of emptying the screen.
        back(false);
    }

    // Empile un fragment à la fin actuelle avec possibilité d'animation
    public void pushFragment(Fragment fragment, boolean dismissCurrent) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (dismissCurrent) {
            transaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        // Hiding rather than removing keeps the lower fragment's view and state, so back can show
        // it again unchanged.
        transaction.hide(historyFragments.get(historyFragments.size() - 1));
        transaction.add(R.id.frame_container, fragment);
        // commitAllowingStateLoss lets the push go through after the activity state has been
        // saved, where plain commit, as used by pushModalFragment, throws IllegalStateException.
        transaction.commitAllowingStateLoss();
        historyFragments.add(fragment);

    }

    // Empile un fragment modal à la fin actuelle avec possibilité d'animation
    public void pushModalFragment(Fragment fragment, boolean dismissCurrent) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (dismissCurrent) {
            transaction.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
        }
        transaction.hide(historyFragments.get(historyFragments.size() - 1));
        transaction.add(R.id.frame_container, fragment);
        transaction.commit();
        historyFragments.add(fragment);
    }

    // Ajoute un fragment puis supprime le précédent après l'animation
    public void replaceFragment(Fragment fragment, boolean dismissCurrent) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (dismissCurrent) {
            transaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        transaction.add(R.id.frame_container, fragment);
        transaction.commit();
        historyFragments.add(fragment);

        if (historyFragments != null && historyFragments.size() > 1) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The index is read when the runnable runs, 700 ms later, not when it is
                    // posted. For example, history [A, B] plus C gives [A, B, C], and B is
                    // removed, leaving [A, C].
                    Fragment fragment = historyFragments.get(historyFragments.size() - 2);
                    removeFragment(fragment);
                }
            }, 700);
        }
    }

    // Dépile jusqu'au premier fragment
    public void backToFirst(boolean animated) {
        // Only APMainActivity instances unwind the stack; for any other subclass only backNavbar
        // runs.
        if (this instanceof APMainActivity) {
            if (historyFragments.size() > 1) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                if (animated) {
                    transaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
                }

                // Counts down to index 1, so only the first fragment survives. For example, [A, B,
                // C] removes C then B and shows A.
                for (int i = historyFragments.size() - 1; i > 0; i--) {
                    transaction.remove(historyFragments.get(i));
                }
                Fragment firstFragment = historyFragments.get(0);
                transaction.show(firstFragment);

                historyFragments.clear();
                historyFragments.add(firstFragment);

                transaction.commit();
                if (historyFragments.size() > 0) {
                    historyFragments.get(historyFragments.size() - 1).onResume();
                }
            }
        }

        backNavbar();
    }

    // Empile un fragment et supprime les fragments intermédiaires en gardant le premier
    public void pushFragmentAndRemoveOther(Fragment fragment, boolean animation) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animation) {
            transaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        transaction.add(R.id.frame_container, fragment);
        transaction.commit();
        historyFragments.add(fragment);

        Handler handler = new Handler();
        // If history was empty before the add, its size is now 1 and nothing is removed.
        if (historyFragments.size() > 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    Fragment firstFragment = historyFragments.get(0);
                    Fragment lastFragment = historyFragments.get(historyFragments.size() - 1);

                    // Each fragment between the first and the last is removed in its own
                    // transaction. For example, [A, B, C] plus D gives [A, B, C, D]; B and C are
                    // removed and history becomes [A, D].
                    for (int i = 1; i <= historyFragments.size() - 1; i++) {
                        if (i != historyFragments.size() - 1) {
                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            transaction.remove(historyFragments.get(i));
                            transaction.commit();
                        }
                    }

                    historyFragments.clear();
                    historyFragments.add(firstFragment);
                    historyFragments.add(lastFragment);
                }
            }, 700);
        }
    }

    // Racine : remplace le premier fragment par un autre
    public void setFragment(Fragment fragment, boolean animation) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (animation) {
            transaction.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
        // replace removes every fragment already in the container, so history is reset to just
        // this one to stay in step.
        transaction.replace(R.id.frame_container, fragment);
        transaction.commitAllowingStateLoss();

        historyFragments.clear();
        historyFragments.add(fragment);
    }

    // Dépile un fragment à la fin actuelle
    public void back(boolean animation) {
        if (null != historyFragments && historyFragments.size() > 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animation) {
                transaction.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
            }
            // For example, [A, B] shows A, removes B and leaves [A], and backNavbar then calls
            // A.onResume.
            transaction.show(historyFragments.get(historyFragments.size() - 2));
            transaction.remove(historyFragments.get(historyFragments.size() - 1));
            historyFragments.remove(historyFragments.size() - 1);
            transaction.commit();
            backNavbar();
        } else {
            // With zero or one entries there is no fragment to reveal, so the activity finishes.
            finish();
        }
    }

    // Dépile les fragments jusqu'à ce que le fragment passé en paramètre soit en haut de la pile
    public void popToFragment(Fragment fragment) {
        // Pops one fragment per call with back(false) until the top equals the given fragment; a
        // fragment absent from the history leaves the stack as it is.
        if (historyFragments.contains(fragment) && !historyFragments.get(historyFragments.size() - 1).equals(fragment)) {
            back(false);
            popToFragment(fragment);
        } else {
            return;
        }
    }

    // Rafraichie la barre de navigation
    public void backNavbar() {
        if (historyFragments.size() > 0) {
            historyFragments.get(historyFragments.size() - 1).onResume();
        }
    }

    public ArrayList<Fragment> getHistoryFragments() {
        return historyFragments;
    }

    public void setHistoryFragments(ArrayList<Fragment> historyFragments) {
        // Only the list is swapped and no fragment is added or removed, so the caller must pass a
        // list that matches the fragments in frame_container.
        this.historyFragments = historyFragments;
    }

    public Fragment getCurrentFragment() {
        // Returns null when history is empty.
        if (historyFragments.size() > 0) {
            return historyFragments.get(historyFragments.size() - 1);
        } else {
            return null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
