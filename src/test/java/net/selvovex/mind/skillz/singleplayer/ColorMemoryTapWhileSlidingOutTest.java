package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.selvovex.mind.skillz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Level 112 (Level112Fragment3): a tap on a card of the colours to memorize, while they slide out
 * after the player skipped memorizing, is no answer; the new colour is then tapped and the round won.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorMemoryTapWhileSlidingOutTest {

    @Test
    public void aMemorizedCardTappedWhileSlidingOutLeavesTheRoundWinnable() {
        ActivityController<? extends Activity> screen = LevelsTest.start(112);
        Activity activity = screen.get();
        LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        LevelPlayer.idle(1000);
        // From here the colours' slide-out runs frame by frame, not to its end at once.
        ShadowChoreographer.setPaused(true);
        player.tap(activity.findViewById(R.id.title1_textView));
        player.tap(activity.findViewById(R.id.cardFirst1));
        ShadowChoreographer.setPaused(false);
        player.playFirstRound();
        assertTrue("round 1 won", player.roundWon());
        screen.pause().stop().destroy();
    }
}
