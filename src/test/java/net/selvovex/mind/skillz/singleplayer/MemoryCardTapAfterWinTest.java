package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import java.util.List;

import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Levels 159 (MemoryCardFragment6), 337 (MemoryCardsFragment3), 317 (MemoryCardFragment) and 368
 * (MemoryGridFragment): a card tapped while the won round's grid slides out does not start the next
 * round's input with no card lit; the next round's rules show and it can be won.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoryCardTapAfterWinTest {

    @Test
    public void tapWhileTheWonGridSlidesOutLeavesTheNextRoundWinnable() {
        tapWhileTheWonGridSlidesOut(159, "inputEnabled");
    }

    @Test
    public void level337TapWhileTheWonGridSlidesOutLeavesTheNextRoundWinnable() {
        tapWhileTheWonGridSlidesOut(337, "canTap");
    }

    @Test
    public void level317TapWhileTheWonGridSlidesOutLeavesTheNextRoundWinnable() {
        tapWhileTheWonGridSlidesOut(317, "canTap");
    }

    @Test
    public void level368TapWhileTheWonGridSlidesOutLeavesTheNextRoundWinnable() {
        tapWhileTheWonGridSlidesOut(368, "inputEnabled");
    }

    /** inputFlag: the game's field that is true while the round takes the player's taps. */
    private static void tapWhileTheWonGridSlidesOut(int level, String inputFlag) {
        ActivityController<? extends Activity> screen = LevelsTest.start(level);
        Activity activity = screen.get();
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        for (int i = 0; i < 400 && !(Boolean) LevelPlayer.field(game, inputFlag); i++) {
            LevelPlayer.idle(50);
        }
        // From here the grid's slide-out runs frame by frame, not to its end at once.
        ShadowChoreographer.setPaused(true);
        LevelPlayer player = new LevelPlayer(activity);
        player.playFirstRound();
        assertTrue("round 1 won", player.roundWon());
        for (Object card : (List<?>) LevelPlayer.field(game, "cardViews")) {
            if (((View) card).isShown()) {
                player.tap((View) card);
                break;
            }
        }
        ShadowChoreographer.setPaused(false);
        LevelPlayer.idle(2000);
        LevelPlayer.winRounds(activity, 1);
        screen.pause().stop().destroy();
    }
}
