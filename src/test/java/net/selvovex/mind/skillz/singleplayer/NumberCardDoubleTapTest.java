package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

/**
 * Levels 172 (NumberSequenceFragment2), 199 (NumberSequenceFragment3), 352 (NumberCardsFragment)
 * and 279 (Level87Fragment): the right card tapped twice while it shrinks away is one right tap,
 * and the round can still be won.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberCardDoubleTapTest {

    private ActivityController<? extends Activity> screen;

    @Test
    public void doubleTapOnTheRightNumberIsNoWrongTap() {
        doubleTapTheCard(172, (game, text) -> text.equals(String.valueOf(LevelPlayer.field(game, "nextTarget"))));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void doubleTapOnTheRightExpressionIsNoWrongTap() {
        doubleTapTheCard(199, (game, text) -> LevelPlayer.field(game, "currentValue")
                .equals(((Map<String, Integer>) LevelPlayer.field(game, "cardValues")).get(text)));
    }

    @Test
    public void doubleTapOnTheNextValueIsNoWrongTap() {
        doubleTapOnTheFirstOf(352, "expectedValues");
    }

    @Test
    public void doubleTapOnTheNextSortedNumberIsNoWrongTap() {
        doubleTapOnTheFirstOf(279, "sequence");
    }

    private void doubleTapOnTheFirstOf(int level, String values) {
        doubleTapTheCard(level, (game, text) -> text.equals(((List<?>) LevelPlayer.field(game, values)).get(0)));
    }

    /** The level's first round: the (last) card whose text is the right one is double-tapped, then the round played. */
    private void doubleTapTheCard(int level, BiPredicate<BaseLevelFragment, String> right) {
        screen = LevelsTest.start(level);
        Activity activity = screen.get();
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        player.watch(1000);
        TextView card = null;
        for (TextView view : LevelRecipesJ.views(player, TextView.class)) {
            if (right.test(game, view.getText().toString())) {
                card = view;
            }
        }
        doubleTapThenPlay(player, card);
    }

    private static void doubleTapThenPlay(LevelPlayer player, TextView card) {
        assertTrue("the right card shows", card != null);
        // The second tap comes while the first tap's 120 ms shrink is still running.
        player.touchWithoutWaiting(card, 60);
        player.touchWithoutWaiting(card, 60);
        LevelPlayer.idle(0);
        player.playFirstRound();
        assertTrue("round won", player.roundWon());
    }

    @After
    public void leave() {
        screen.pause().stop().destroy();
    }
}
