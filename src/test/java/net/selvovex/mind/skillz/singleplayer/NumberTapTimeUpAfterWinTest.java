package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 111 (NumberTapFragment3): round 1's last card tapped just before the clock runs out wins
 * the round; the time-up that the clock posts right after the tap leaves round 2 playable.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberTapTimeUpAfterWinTest {

    @Test
    public void timeUpPostedAfterTheWinningTapLeavesRound2Playable() {
        ActivityController<? extends Activity> screen = LevelsTest.start(111);
        Activity activity = screen.get();
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        LevelPlayer.idle(1000);
        // Round 1 counts down: the cards from 20 to 2 are tapped, card 1 is left.
        for (int number = 20; number >= 2; number--) {
            player.tap(card(game, number));
            LevelPlayer.idle(300);
        }
        // The player waits until the clock has almost run out (200 ms left) ...
        int maxTime = (int) LevelPlayer.field(game, "maxTime");
        while ((int) LevelPlayer.field(game, "elapsedTicks") < maxTime - 10) {
            LevelPlayer.sleepReal(5);
        }
        // ... then taps card 1; the clock runs out while the tap waits to be handled.
        player.touchWithoutWaiting(card(game, 1), 60);
        while ((int) LevelPlayer.field(game, "elapsedTicks") <= maxTime) {
            LevelPlayer.sleepReal(5);
        }
        LevelPlayer.sleepReal(100);
        LevelPlayer.idle(2000);

        assertFalse("failed screen after a won round", LevelPlayer.shown(activity) instanceof FailedFragment);
        LevelPlayer.leaveTheRules(activity);
        LevelPlayer.idle(1000);
        // Round 2 counts up: card 1 is taken.
        player.tap(card(game, 1));
        LevelPlayer.idle(300);
        assertEquals("round 2 takes its first card", 2, LevelPlayer.field(game, "nextCardNumber"));
        screen.pause().stop().destroy();
    }

    /** The spot of the card that holds the number (its tag), which takes the taps. */
    private static View card(BaseLevelFragment game, int number) {
        for (SquareImageView card : LevelPlayer.views(game.getView(), SquareImageView.class)) {
            if (String.valueOf(number).equals(card.getTag())) {
                return (View) card.getParent();
            }
        }
        throw new AssertionError("no card " + number);
    }
}
