/*
 * Plays level 240 by tapping the game's correctBall bar for four rounds, then in the next round
 * finds another touchable Level150Layout as wide as correctBall, taps that one instead and expects
 * the success screen. Each round is entered from its rules screen through leaveTheRules.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level150Layout;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 240 (Level240Fragment): in the last round two bars are the longest (both 0.74); tapping
 * either of them wins the level.
 */
@RunWith(RobolectricTestRunner.class)
public class LastRoundEqualBarsTest {

    @Test
    public void theOtherLongestBarWinsTheLastRound() {
        ActivityController<? extends Activity> screen = LevelsTest.start(240);
        Activity activity = screen.get();
        for (int round = 1; round <= 4; round++) {
            BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
            // The player is built after the rules screen is gone, because roundWon compares the
            // game's round with the one its constructor read.
            LevelPlayer player = new LevelPlayer(activity);
            player.watch(500);
            player.tap((View) LevelPlayer.field(game, "correctBall"));
            player.watch(1000);
            assertTrue("round " + round + " won", player.roundWon());
        }
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        player.watch(500);
        View answer = (View) LevelPlayer.field(game, "correctBall");
        View other = null;
        for (View view : player.touchable()) {
            // Equal pixel widths of the first child mean equally long bars; answer is left out by
            // identity, and if several match, the last in layout order is kept.
            if (view instanceof Level150Layout && view != answer && barWidth(view) == barWidth(answer)) {
                other = view;
            }
        }
        assertTrue("a second longest bar", other != null);
        player.tap(other);
        player.watch(1000);
        assertTrue("level won", LevelPlayer.shown(activity) instanceof LevelSuccessFragment);
        screen.pause().stop().destroy();
    }

    private static int barWidth(View bar) {
        return ((ViewGroup) bar).getChildAt(0).getWidth();
    }
}
