package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.widget.ImageView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.activities.Level307Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 307 (same picture or not), played round after round: in the last round, the last card
 * answered wrongly is a wrong answer like any other, not a won level.
 */
@RunWith(RobolectricTestRunner.class)
public class WrongLastCardAnswerTest {

    private ActivityController<Level307Activity> screen;

    @Test
    public void wrongAnswerOnTheLastCardOfTheLastRoundIsNoWin() {
        screen = Robolectric.buildActivity(Level307Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level307Activity.class)).setup();
        Level307Activity activity = screen.get();
        LevelsTest.idle();
        // The first three rounds won, card after card.
        LevelPlayer.winRounds(activity, 3);
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        LevelPlayer.waitReal(1000);
        // Every card of the last round answered rightly but the last one, answered wrongly.
        boolean last = false;
        for (int card = 0; card < 40 && !last && !player.roundEnded(); card++) {
            last = (int) LevelPlayer.field(game, "currentPosition") == (int) LevelPlayer.field(game, "cardCount");
            boolean same = LevelRecipesL.picture((ImageView) activity.findViewById(R.id.imageView1))
                    == LevelRecipesL.picture((ImageView) activity.findViewById(R.id.imageView2));
            player.tap(activity.findViewById(same != last ? R.id.true_card_view : R.id.false_card_view));
            LevelPlayer.waitReal(800);
        }
        assertTrue("last card reached", last);
        LevelPlayer.waitReal(3000);
        assertFalse("a wrong answer wins the level", current(activity) instanceof LevelSuccessFragment);
    }

    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    private static Fragment current(Level307Activity activity) {
        return LevelPlayer.shown(activity);
    }
}
