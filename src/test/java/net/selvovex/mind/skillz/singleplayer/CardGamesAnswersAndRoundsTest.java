package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The card games (levels 21, 86 and 102), started as the picker starts them and played by touches
 * through LevelPlayer: a wrong answer is not taken as right, a won round is not failed by the
 * time running out as it is won, and every round can be played to its end.
 */
@RunWith(RobolectricTestRunner.class)
public class CardGamesAnswersAndRoundsTest {

    private ActivityController<? extends Activity> screen;

    /** Level 102: the last card of the last round answered wrongly fails the round. */
    @Test
    public void wrongLastAnswerOfTheLastRoundIsNoWin() {
        BaseLevelFragment game = roundAfterWins(102, 4);
        Activity activity = game.getActivity();
        LevelPlayer player = new LevelPlayer(activity);
        int cardCount = (int) LevelPlayer.field(game, "cardCount");
        for (int card = 0; card < 10 && (int) LevelPlayer.field(game, "cardIndex") < cardCount; card++) {
            player.tap(activity.findViewById(same(activity) ? R.id.true_card_view : R.id.false_card_view));
            player.watch(1000);
        }
        assertEquals(cardCount, (int) LevelPlayer.field(game, "cardIndex"));
        player.tap(activity.findViewById(same(activity) ? R.id.false_card_view : R.id.true_card_view));
        LevelPlayer.idle(3000);
        assertFalse("success screen after a wrong answer", current(activity) instanceof LevelSuccessFragment);
    }

    /**
     * Level 86: the single picture tapped as the round's time runs out (the timeout posted while
     * the tap waits) wins the round, and the next round is then won too.
     */
    @Test
    public void roundWonAsTheTimeRunsOutLeavesTheNextRoundPlayable() {
        AbstractLevelActivity activity = start(86);
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        LevelPlayer.idle(1000);
        List<RImageView> cards = LevelPlayer.views(game.getView(), RImageView.class);
        View single = null;
        for (RImageView card : cards) {
            if (cards.stream().filter(other -> other.getBackgroundImageRes() == card.getBackgroundImageRes()).count() == 1) {
                single = (View) card.getParent();
            }
        }
        new LevelPlayer(activity).touchWithoutWaiting(single, 60);
        // Round 1 has 15 s; the clock runs on while the tap waits to be handled.
        LevelPlayer.sleepReal(16000);
        LevelPlayer.idle(2000);
        assertTrue("rules of round 2", current(activity) instanceof FirstScreenFragment);
        LevelPlayer.leaveTheRules(activity);
        assertEquals(2, game.getCurrentRound());
        LevelPlayer player = new LevelPlayer(activity);
        player.playFirstRound();
        assertFalse("round 2 failed", current(activity) instanceof FailedFragment);
        assertTrue("round 2 won", player.roundWon());
    }

    /** Level 21: after round 1 is won, every number of round 2 is there to be tapped. */
    @Test
    public void secondRoundCanBeCompleted() {
        LevelPlayer player = new LevelPlayer(roundAfterWins(21, 2).getActivity());
        LevelRecipesG.tapNumbersInOrder(player, 1, 70, 3);
        assertTrue("round 2 won", player.roundWon());
    }

    private AbstractLevelActivity start(int level) {
        screen = LevelsTest.start(level);
        return (AbstractLevelActivity) screen.get();
    }

    /** The level started and the rounds before the given round won: the given round's game shows. */
    private BaseLevelFragment roundAfterWins(int level, int round) {
        AbstractLevelActivity activity = start(level);
        LevelPlayer.winRounds(activity, round - 1);
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        assertEquals(round, game.getCurrentRound());
        return game;
    }

    private static boolean same(Activity activity) {
        return LevelRecipesJ.picture(activity.findViewById(R.id.imageView1))
                == LevelRecipesJ.picture(activity.findViewById(R.id.imageView2));
    }

    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    private static Fragment current(Activity activity) {
        return LevelPlayer.shown(activity);
    }
}
