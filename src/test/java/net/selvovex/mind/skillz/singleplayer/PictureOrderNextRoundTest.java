package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import net.selvovex.mind.skillz.rcomponents.SquareTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 261 (Level104Fragment): the hide animation of round 1's last tapped card ends after round
 * 2 has dealt its pictures; round 2 still shows every picture.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureOrderNextRoundTest {

    @Test
    public void lastCardOfTheWonRoundLeavesEveryPictureOfTheNextRound() {
        ActivityController<? extends Activity> screen = LevelsTest.start(261);
        Activity activity = screen.get();
        LevelPlayer.winRounds(activity, 1);
        LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        // Watched, so that the cards' entry animations end.
        player.watch(500);
        for (SquareTextView card : LevelPlayer.views(player.current().getView(), SquareTextView.class)) {
            assertNotNull("picture of " + card.getTag(), card.getBackground());
        }
        screen.pause().stop().destroy();
    }
}
