/*
 * Builds level 285's activity directly and gives its opening screens two seconds of looper time.
 * LevelPlayer then wins three rounds, and the screen left showing must be the success fragment.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import net.selvovex.mind.skillz.singleplayer.activities.Level285Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 285 (DateMathLevelFragment) played correctly round after round: a won round is followed by
 * the next round's rules screen, and the last round by the success screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DateMathNextRoundTest {

    @Test
    public void wonRoundLeadsToTheNextRoundsRulesAndTheLevelCanBeWon() {
        ActivityController<Level285Activity> screen = Robolectric.buildActivity(Level285Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level285Activity.class)).setup();
        Level285Activity activity = screen.get();
        LevelPlayer.idle(2000);
        // The count 3 must match the level's rounds, since each won round but the last leads to
        // another rules screen instead of the success screen.
        LevelPlayer.winRounds(activity, 3);
        assertTrue(current(activity) instanceof LevelSuccessFragment);
        // Taking the activity down to destroyed ends it before the next test builds another.
        screen.pause().stop().destroy();
    }

    private static Fragment current(Level285Activity activity) {
        return LevelPlayer.shown(activity);
    }
}
