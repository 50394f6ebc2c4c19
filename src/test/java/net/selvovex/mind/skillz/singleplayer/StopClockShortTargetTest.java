package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Random;

/**
 * Level 374 (Level22Fragment): each round's clock stopped as it reaches the named time wins the
 * round, round 4's shorter target too.
 */
@RunWith(RobolectricTestRunner.class)
public class StopClockShortTargetTest {

    @Test
    public void everyRoundUpToTheShorterRoundFourTargetIsWon() throws ReflectiveOperationException {
        ActivityController<? extends Activity> screen = LevelsTest.start(374);
        Activity activity = screen.get();
        for (int round = 1; round <= 4; round++) {
            BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
            if (round == 3) {
                // Round 4 picks its target by nextInt(2) when round 3 is won: 0 is the shorter one.
                Field draws = game.getClass().getDeclaredField("randomGenerator");
                draws.setAccessible(true);
                draws.set(game, new Random() {
                    @Override
                    public int nextInt(int bound) {
                        return 0;
                    }
                });
            }
            LevelPlayer player = new LevelPlayer(activity);
            player.playFirstRound();
            assertTrue("round " + round + " won", player.roundWon());
            LevelPlayer.idle(2000);
        }
        screen.pause().stop().destroy();
    }
}
