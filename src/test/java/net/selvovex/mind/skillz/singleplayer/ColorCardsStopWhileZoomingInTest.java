package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/**
 * Level 120 (CardMemoryFragment2) stopped while the cards zoom back in after the colours were
 * shown: no clock starts, so no time-up ends the round while the level is stopped; resumed, the
 * level shows the failed screen (it cannot be paused), whose retry starts round 1 again.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorCardsStopWhileZoomingInTest {

    @Test
    public void aStopWhileTheCardsZoomBackInEndsNoRoundAndTheRetryStartsAgain() {
        ActivityController<? extends Activity> screen = LevelsTest.start(120);
        Activity activity = screen.get();
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        // From here the cards zoom frame by frame, not to their end at once.
        ShadowChoreographer.setPaused(true);
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        Object animator = LevelPlayer.field(game, "cardAnimator");
        List<Object> zoomIns = Arrays.asList((Object[]) LevelPlayer.field(animator, "zoomIns"));
        View card = (View) ((List<?>) LevelPlayer.field(animator, "views")).get(0);
        for (int step = 0; step < 1000 && !((Boolean) LevelPlayer.field(game, "orderShown")
                && zoomIns.contains(card.getAnimation())); step++) {
            LevelPlayer.drawFrame(window, canvas);
            LevelPlayer.idle(25);
        }
        assertTrue("cards zooming back in", zoomIns.contains(card.getAnimation()));

        screen.pause().stop();
        ShadowChoreographer.setPaused(false);
        // Longer than round 1's 8 s.
        LevelPlayer.waitReal(9000);
        assertFalse("round ended while stopped", (Boolean) LevelPlayer.field(game, "roundEnded"));

        screen.restart().start().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.card_view_resume).performClick();
        LevelPlayer.idle(500);
        assertTrue("failed screen", LevelPlayer.shown(activity) instanceof FailedFragment);
        activity.findViewById(R.id.button_retry).performClick();
        LevelPlayer.idle(500);
        assertTrue("rules screen", LevelPlayer.shown(activity) instanceof FirstScreenFragment);
        assertEquals(1, game.getCurrentRound());
        screen.pause().stop().destroy();
    }
}
