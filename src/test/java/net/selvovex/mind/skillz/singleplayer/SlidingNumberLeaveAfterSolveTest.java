package net.selvovex.mind.skillz.singleplayer;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        leaveRightAfterTheSolve(52);
    }

    @Test
    public void leavingTheTimedBoardRightAfterTheSolveDoesNotCrash() {
        leaveRightAfterTheSolve(364);
    }

    @Test
    public void leavingThePicturePuzzleRightAfterTheSolveDoesNotCrash() {
        leaveRightAfterTheSolve(236);
        leaveRightAfterTheSolve(28);
    }

    private static void leaveRightAfterTheSolve(int level) {
        ActivityController<? extends Activity> screen = LevelsTest.start(level);
        Activity activity = screen.get();
        LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        LevelPlayer.idle(1000);
        LevelRecipesA.solve(player);
        // Left at once, then the second after the solve runs out.
        screen.pause().stop().destroy();
        LevelPlayer.idle(1500);
    }
}
