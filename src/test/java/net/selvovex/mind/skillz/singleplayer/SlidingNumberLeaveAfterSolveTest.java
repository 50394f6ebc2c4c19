package net.selvovex.mind.skillz.singleplayer;

import android.app.Activity;
import android.content.Intent;

import net.selvovex.mind.skillz.singleplayer.activities.Level236Activity;
import net.selvovex.mind.skillz.singleplayer.activities.Level28Activity;
import net.selvovex.mind.skillz.singleplayer.activities.Level364Activity;
import net.selvovex.mind.skillz.singleplayer.activities.Level52Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The sliding puzzles, levels 52 (SlidingNumberFragment), 364 (LevelTimedCardFragment), 236
 * (SlidingPuzzleFragment) and 28 (SlidingPuzzleFragment2): the level left within the second that
 * follows a solved board does not crash when the round's delayed next step comes due.
 */
@RunWith(RobolectricTestRunner.class)
public class SlidingNumberLeaveAfterSolveTest {

    @Test
    public void leavingRightAfterTheSolveDoesNotCrash() {
        leaveRightAfterTheSolve(Level52Activity.class);
    }

    @Test
    public void leavingTheTimedBoardRightAfterTheSolveDoesNotCrash() {
        leaveRightAfterTheSolve(Level364Activity.class);
    }

    @Test
    public void leavingThePicturePuzzleRightAfterTheSolveDoesNotCrash() {
        leaveRightAfterTheSolve(Level236Activity.class);
        leaveRightAfterTheSolve(Level28Activity.class);
    }

    private static void leaveRightAfterTheSolve(Class<? extends Activity> level) {
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(level,
                new Intent(RuntimeEnvironment.getApplication(), level)).setup();
        Activity activity = screen.get();
        LevelPlayer.idle(2000);
        LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        LevelPlayer.idle(1000);
        LevelRecipesA.solve(player);
        // Left at once, then the second after the solve runs out.
        screen.pause().stop().destroy();
        LevelPlayer.idle(1500);
    }
}
