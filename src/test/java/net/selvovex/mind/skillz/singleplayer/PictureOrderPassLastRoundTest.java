/*
 * Plays level 261's first three rounds by tapping, each time, the card whose tag names the round's
 * next item, then passes round 4 and checks that round 3's stored score is unchanged by the pass.
 * The round order, the index into it and the score table are private fields of the fragment, read
 * with LevelPlayer.field, so the taps follow the order the game dealt rather than a fixed one.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.Pair;
import android.util.SparseArray;

import net.selvovex.mind.skillz.rcomponents.SquareTextView;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 261 (Level104Fragment): rounds 1 to 3 played, round 4 passed; round 3 keeps the time it
 * was played in.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureOrderPassLastRoundTest {

    @Test
    @SuppressWarnings("unchecked")
    public void passingRoundFourKeepsRoundThreesTime() {
        ActivityController<? extends Activity> screen = LevelsTest.start(261);
        Activity activity = screen.get();
        BaseLevelFragment game = null;
        for (int round = 1; round <= 3; round++) {
            game = LevelPlayer.leaveTheRules(activity);
            LevelPlayer player = new LevelPlayer(activity);
            player.watch(500);
            // Each round's cards tapped in the round's order.
            while (game.getCurrentRound() == round) {
                // The next tag is read again on every pass, because each right tap moves
                // currentIndex on; the loop ends once getCurrentRound leaves this round.
                List<Pair<String, Integer>> items = (List<Pair<String, Integer>>) LevelPlayer.field(game, "itemPairs");
                String next = items.get((int) LevelPlayer.field(game, "currentIndex")).first;
                for (SquareTextView card : LevelPlayer.views(game.getView(), SquareTextView.class)) {
                    if (next.equals(card.getTag())) {
                        player.tap(card);
                        break;
                    }
                }
            }
        }
        game = LevelPlayer.leaveTheRules(activity);
        // The reference and round 3's value are taken before the pass, so the assertion compares
        // the score as played with what the same table holds afterwards.
        SparseArray<Integer> scores = (SparseArray<Integer>) LevelPlayer.field(game, "roundScores");
        Integer played = scores.get(3);

        game.passRound();
        // Lets whatever passRound posted run before the check.
        LevelPlayer.idle(0);

        assertEquals("round 3's time", played, scores.get(3));
        screen.pause().stop().destroy();
    }
}
