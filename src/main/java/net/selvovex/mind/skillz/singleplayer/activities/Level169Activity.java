/*
 * Runs level 169 with two fragments that take turns in the same frame: a PictureSequenceFragment
 * as gameFragment and a NumpadAnswerFragment2 held in askFragment, both built in onCreate.
 * showLevelFragment reacts to game events: LEVEL9_ASK_FRAGMENT swaps askFragment into
 * R.id.frameLayout, LEVEL9_COUNTS_OK swaps gameFragment back in, and each one receives the event's
 * bundle as its arguments. resetFragment resets askFragment.
 */
package net.selvovex.mind.skillz.singleplayer.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.BaseLevelActivity;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.NumpadAnswerFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureSequenceFragment;
import net.selvovex.mind.skillz.utils.Logger;

public class Level169Activity extends BaseLevelActivity {

    /**
     * Built in onCreate and null before then, which is why resetFragment checks it before calling
     * reset.
     */
    private NumpadAnswerFragment2 askFragment;

    @Override
    public void resetFragment() {
        if (askFragment!=null) {
            askFragment.reset();
        }
    }

    @Override
    public void showLevelFragment(GameCallback.GameEvent type, final Bundle bundle) {

        try {

            // Both branches follow the same steps: they pass the bundle in through setArguments,
            // replace whatever is in frameLayout, commit, and record the fragment with
            // setCurrentFragment. Any other event type changes nothing.
            if (type == GameCallback.GameEvent.LEVEL9_ASK_FRAGMENT) {
                askFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout, askFragment);
                fragmentTransaction.commit();
                setCurrentFragment(askFragment);
            } else if (type == GameCallback.GameEvent.LEVEL9_COUNTS_OK){
                gameFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frameLayout, gameFragment);
                fragmentTransaction.commit();
                setCurrentFragment(gameFragment);
            }
        } catch (Throwable t) {
            Logger.logException(t, "extraMethod() Level169Activity");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);

        // Level 169 shows the ask fragment as well as gameFragment.
        hasExtraFragments = true;
        //which level this is
        levelNumber = 169;

        notYourTurnFirst = false;

        loadLevelState();
        gameFragment = new PictureSequenceFragment();
        askFragment = new NumpadAnswerFragment2();

        showGameFragment();

        showIntroIfNeeded();
    }
}
