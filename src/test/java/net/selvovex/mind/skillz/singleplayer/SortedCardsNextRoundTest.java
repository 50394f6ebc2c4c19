package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Levels 279 (Level87Fragment) and 384 (Level87Fragment3): the hide animation of round 1's last
 * tapped card ends after round 2 has dealt its numbers; round 2 still shows all its numbers and is
 * won by tapping them in order.
 */
@RunWith(RobolectricTestRunner.class)
public class SortedCardsNextRoundTest {

    @Test
    public void lastCardOfTheWonRoundLeavesTheNextRoundWinnable() {
        playTwoRounds(279);
    }

    @Test
    public void lastCardOfTheWonRoundLeavesTheNextRoundWinnableInLevel384() {
        playTwoRounds(384);
    }

    private static void playTwoRounds(int level) {
        ActivityController<? extends Activity> screen = LevelsTest.start(level);
        Activity activity = screen.get();
        LevelPlayer.winRounds(activity, 1);
        LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        // Watched, so that the pending card animations end.
        player.watch(500);
        player.playFirstRound();
        assertTrue("round 2 won", player.roundWon());
        screen.pause().stop().destroy();
    }
}
