package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 151 (Level151Fragment2): the right count sent with OK just after the round's time ran
 * out, while the time-up is being shown, passes nothing; the round is failed.
 */
@RunWith(RobolectricTestRunner.class)
public class CountOkAfterTimeUpTest {

    @Test
    public void theRightCountSentAfterTheTimeRanOutFailsTheRound() {
        ActivityController<? extends Activity> screen = LevelsTest.start(151);
        Activity activity = screen.get();
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        LevelPlayer player = new LevelPlayer(activity);
        // The right count is keyed in, but not sent before the time runs out.
        int answer = (int) LevelPlayer.field(game, "correctAnswer");
        for (int i = 0; i < answer; i++) {
            player.tap(activity.findViewById(R.id.plus_button));
        }
        for (int step = 0; step < 3000 && !(boolean) LevelPlayer.field(game, "timeExpired"); step++) {
            LevelPlayer.waitReal(20);
        }
        assertTrue("time ran out", (boolean) LevelPlayer.field(game, "timeExpired"));
        // OK tapped as the time-up starts to show (the bar with OK slides away for 200 ms).
        activity.findViewById(R.id.ok_card_view).performClick();
        LevelPlayer.idle(3000);

        assertEquals("round", 1, game.getCurrentRound());
        // The tap that continues after the time-up.
        game.getView().performClick();
        LevelPlayer.idle(2000);
        assertTrue("shown: " + LevelPlayer.shown(activity), LevelPlayer.shown(activity) instanceof FailedFragment);
        screen.pause().stop().destroy();
    }
}
