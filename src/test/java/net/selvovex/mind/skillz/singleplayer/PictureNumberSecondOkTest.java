package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The first picture's number sent with OK, and OK tapped again while the next picture slides in
 * (its answer still empty), is no wrong answer; the round is won.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureNumberSecondOkTest {

    /** Level 68 (Level68Fragment). */
    @Test
    public void aSecondOkWhileTheNextPictureSlidesInIsNoWrongAnswerOnLevel68() {
        aSecondOkWhileTheNextPictureSlidesInIsNoWrongAnswer(68);
    }

    /** Level 116 (Level116Fragment2). */
    @Test
    public void aSecondOkWhileTheNextPictureSlidesInIsNoWrongAnswerOnLevel116() {
        aSecondOkWhileTheNextPictureSlidesInIsNoWrongAnswer(116);
    }

    private static void aSecondOkWhileTheNextPictureSlidesInIsNoWrongAnswer(int level) {
        ActivityController<? extends Activity> screen = LevelsTest.start(level);
        Activity activity = screen.get();
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        player.watch(500);
        Object item = ((List<?>) LevelPlayer.field(game, "items")).get((Integer) LevelPlayer.field(game, "itemIndex"));
        for (char digit : String.valueOf(LevelPlayer.field(item, "answer")).toCharArray()) {
            player.tap(LevelRecipesH.key(player, String.valueOf(digit)));
        }
        // OK, and OK again 300 ms later: the picture slides out for 200 ms, then the next one,
        // its answer still empty, slides in for 250 ms.
        View ok = LevelRecipesH.key(player, "OK");
        ok.performClick();
        ok.postDelayed(ok::performClick, 300);
        LevelPlayer.idle(500);
        assertFalse("the second OK judged as a wrong answer", (boolean) LevelPlayer.field(game, "roundEnded"));
        player.playFirstRound();
        assertTrue("round won, shown: " + LevelPlayer.shown(activity), player.roundWon());
        screen.pause().stop().destroy();
    }
}
