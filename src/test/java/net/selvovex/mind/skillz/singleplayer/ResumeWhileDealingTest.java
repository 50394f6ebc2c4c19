package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * After a round that ran out of time is retried, the level paused and resumed while the cards are
 * dealt in fails nothing; the round then goes on once the cards are in. Each case waits its round's
 * time in real time (30 s and 40 s).
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeWhileDealingTest {

    /** Level 378 (Level131Fragment, the different shape). */
    @Test
    public void differentShapeResumeWhileTheCardsAreDealtAfterATimeUpFailsNothing() {
        resumeWhileTheCardsAreDealtAfterATimeUpFailsNothing(378);
    }

    /** Level 225 (Level94Fragment6, find the pairs). */
    @Test
    public void pairCardsResumeWhileTheCardsAreDealtAfterATimeUpFailsNothing() {
        resumeWhileTheCardsAreDealtAfterATimeUpFailsNothing(225);
    }

    private static void resumeWhileTheCardsAreDealtAfterATimeUpFailsNothing(int level) {
        ActivityController<? extends Activity> screen = LevelsTest.start(level);
        Activity activity = screen.get();
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        // No card is tapped: the round's time runs out.
        for (int step = 0; step < 3000 && !(LevelPlayer.shown(activity) instanceof FailedFragment); step++) {
            LevelPlayer.waitReal(20);
        }
        assertTrue("time is up", LevelPlayer.shown(activity) instanceof FailedFragment);
        activity.findViewById(R.id.button_retry).performClick();
        LevelPlayer.idle(0);
        // The choreographer held: the cards stay part-way through their zoom-in.
        ShadowChoreographer.setPaused(true);
        assertTrue(LevelPlayer.leaveTheRules(activity) == game);

        // Paused and resumed while the cards zoom in.
        screen.pause().stop().restart().start().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.card_view_resume).performClick();
        LevelPlayer.waitReal(300);
        assertFalse("failed screen while the cards are dealt", LevelPlayer.shown(activity) instanceof FailedFragment);
        // The cards finish zooming in, and the round's clock starts.
        ShadowChoreographer.setPaused(false);
        LevelPlayer.waitReal(1000);
        assertTrue("game screen", LevelPlayer.shown(activity) == game);
        assertFalse("round ended", (boolean) LevelPlayer.field(game, "roundEnded"));
        screen.pause().stop().destroy();
    }
}
