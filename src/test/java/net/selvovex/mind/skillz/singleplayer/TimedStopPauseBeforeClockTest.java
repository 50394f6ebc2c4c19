/*
 * Starts level 22 and, right after its rules screen, takes the activity through pause, stop,
 * restart, start and resume, then taps the resume card on the dialog that appears. No failed
 * screen may show, and the first round must still be won.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Level 22 (TimedStopFragment): the level paused and resumed before the round's clock has started
 * fails nothing; the round is then played and won.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedStopPauseBeforeClockTest {

    @Test
    public void pauseBeforeTheClockStartsFailsNothing() {
        ActivityController<? extends Activity> screen = LevelsTest.start(22);
        Activity activity = screen.get();
        LevelPlayer.leaveTheRules(activity);
        // Done before any idle, so the lifecycle change comes before the round's clock has
        // started.
        screen.pause().stop().restart().start().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.card_view_resume).performClick();
        LevelPlayer.idle(0);
        assertFalse("failed screen after a pause", LevelPlayer.shown(activity) instanceof FailedFragment);
        LevelPlayer player = new LevelPlayer(activity);
        player.playFirstRound();
        assertTrue("round 1 won", player.roundWon());
        screen.pause().stop().destroy();
    }
}
