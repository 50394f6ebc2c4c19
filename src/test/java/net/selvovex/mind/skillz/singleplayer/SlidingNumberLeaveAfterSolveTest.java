package net.selvovex.mind.skillz.singleplayer;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.activities.Level52Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 52 (SlidingNumberFragment): the level left within the second that follows a solved board
 * does not crash when the round's delayed next step comes due.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingNumberLeaveAfterSolveTest {

    private static final int[] TILES = {R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5,
            R.id.card6, R.id.card7, R.id.card8, R.id.card9};

    @Test
    @SuppressWarnings("unchecked")
    public void leavingRightAfterTheSolveDoesNotCrash() throws Exception {
        ActivityController<Level52Activity> screen = Robolectric.buildActivity(Level52Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level52Activity.class)).setup();
        Level52Activity activity = screen.get();
        LevelPlayer.idle(2000);
        LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        LevelPlayer.idle(1000);
        // The board solved with LevelRecipesA's slides, the tiles tapped in turn.
        View game = player.current().getView();
        StringBuilder board = new StringBuilder();
        for (int id : TILES) {
            String text = ((TextView) game.findViewById(id)).getText().toString();
            board.append(text.isEmpty() ? "9" : text);
        }
        Method slides = LevelRecipesA.class.getDeclaredMethod("slides", String.class);
        slides.setAccessible(true);
        for (int cell : (List<Integer>) slides.invoke(null, board.toString())) {
            TextView tile = game.findViewById(TILES[cell]);
            player.tap(tile);
            for (int wait = 0; wait < 30 && tile.getText().length() > 0; wait++) {
                LevelPlayer.idle(100);
            }
        }
        // Left at once, then the second after the solve runs out.
        screen.pause().stop().destroy();
        LevelPlayer.idle(1500);
    }
}
