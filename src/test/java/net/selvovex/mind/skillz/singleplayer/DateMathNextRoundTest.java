package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.activities.Level285Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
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
        for (int round = 0; round < 3 && !(current(activity) instanceof LevelSuccessFragment); round++) {
            assertTrue("rules screen before round " + (round + 1), current(activity) instanceof FirstScreenFragment);
            LevelPlayer.idle(500);
            activity.findViewById(R.id.bg_layout).performClick();
            LevelPlayer.idle(0);
            assertTrue(current(activity) instanceof BaseLevelFragment);
            LevelPlayer player = new LevelPlayer(activity);
            player.playFirstRound();
            assertTrue("round " + (round + 1) + " won", player.roundWon());
            LevelPlayer.idle(2000);
        }
        assertTrue(current(activity) instanceof LevelSuccessFragment);
        screen.pause().stop().destroy();
    }

    private static Fragment current(Level285Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }
}
