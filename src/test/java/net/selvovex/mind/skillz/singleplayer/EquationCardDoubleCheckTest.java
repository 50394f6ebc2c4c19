package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.view.View;

import java.util.List;

import net.selvovex.mind.skillz.singleplayer.activities.Level138Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.EquationCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 138 (EquationCardFragment): the sum "a + b = c" laid down with the last two cards tapped
 * quickly one after the other wins round 1 once: the level goes on to round 2, not past it.
 */
@RunWith(RobolectricTestRunner.class)
public class EquationCardDoubleCheckTest {

    @Test
    public void lastTwoCardsTappedQuicklyWinOneRound() {
        ActivityController<Level138Activity> screen = Robolectric.buildActivity(Level138Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level138Activity.class)).setup();
        Level138Activity activity = screen.get();
        LevelPlayer.idle(2000);
        EquationCardFragment game = (EquationCardFragment) LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);

        // "a + b = sum": the first three cards one by one ...
        List<View> cards = LevelRecipesD.theSumInOrder(activity);
        for (View card : cards.subList(0, 3)) {
            player.tap(card);
            LevelPlayer.idle(500);
        }
        // ... the last two at once, within the 200 ms before the sum is checked.
        player.touchWithoutWaiting(cards.get(3), 30);
        player.touchWithoutWaiting(cards.get(4), 30);
        LevelPlayer.idle(2000);

        assertTrue("rules screen of the next round", current(activity) instanceof FirstScreenFragment);
        assertEquals("next round", 2, game.getCurrentRound());
        screen.pause().stop().destroy();
    }

    private static Fragment current(Level138Activity activity) {
        return LevelPlayer.shown(activity);
    }
}
