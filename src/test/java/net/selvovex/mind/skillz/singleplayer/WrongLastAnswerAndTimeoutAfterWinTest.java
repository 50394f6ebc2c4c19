package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.singleplayer.activities.Level218Activity;
import net.selvovex.mind.skillz.singleplayer.activities.Level229Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The last round of a level, reached as LevelsTest reaches it (earlier rounds passed with
 * brains): a wrong answer on its last card fails the level (level 229), and a right answer given
 * while the round's time runs out wins it (level 218).
 */
@RunWith(RobolectricTestRunner.class)
public class WrongLastAnswerAndTimeoutAfterWinTest {

    private ActivityController<? extends Activity> screen;

    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    @Test
    public void aWrongAnswerOnTheLastCardOfTheLastRoundFailsTheLevel() {
        AbstractLevelActivity activity = lastRound(Level229Activity.class);
        LevelPlayer player = new LevelPlayer(activity);
        BaseLevelFragment game = (BaseLevelFragment) player.current();
        for (int card = 0; card < 5; card++) {
            boolean same = picture(activity, R.id.imageView1) == picture(activity, R.id.imageView2);
            boolean last = LevelPlayer.field(game, "roundIndex").equals(LevelPlayer.field(game, "roundCount"));
            // Right answers up to the last card, whose answer is the wrong one.
            player.tap(activity.findViewById(same != last ? R.id.true_card_view : R.id.false_card_view));
            player.watch(1500);
            if (last) {
                break;
            }
        }
        player.watch(3000);
        // The tap that continues after the wrong answer.
        if (current(activity) == game) {
            player.tap(activity.findViewById(R.id.true_card_view));
        }
        LevelPlayer.idle(2000);
        assertTrue("shown: " + current(activity), current(activity) instanceof FailedFragment);
    }

    @Test
    public void aRightAnswerAsTheTimeRunsOutWinsTheLevel() {
        AbstractLevelActivity activity = lastRound(Level218Activity.class);
        LevelPlayer player = new LevelPlayer(activity);
        Fragment game = player.current();
        View keypad = activity.findViewById(R.id.answerLayout);
        for (int step = 0; step < 600 && !keypad.isShown(); step++) {
            LevelPlayer.sleepReal(20);
            player.watch(50);
        }
        Object flakes = LevelPlayer.field(game, "flakeView");
        String count;
        try {
            count = String.valueOf(flakes.getClass().getMethod("getFlakeCount").invoke(flakes));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        for (char digit : count.toCharArray()) {
            for (View key : LevelPlayer.views(game.getView(), CardView.class)) {
                View label = ((CardView) key).getChildAt(0);
                if (label instanceof TextView
                        && ((TextView) label).getText().toString().equals(String.valueOf(digit))) {
                    player.tap(key);
                    break;
                }
            }
        }
        // The round's time runs out on the timer's thread just as OK is tapped: the tap is
        // handled before the time-up that the timer posted to the main thread.
        int maxTime = (Integer) LevelPlayer.field(game, "maxTime");
        for (int step = 0; step < 1000 && (Integer) LevelPlayer.field(game, "elapsedTicks") < maxTime; step++) {
            LevelPlayer.sleepReal(20);
        }
        LevelPlayer.sleepReal(200);
        assertFalse(current(activity) instanceof FailedFragment);
        activity.findViewById(R.id.cardOK).performClick();
        LevelPlayer.idle(2000);
        assertTrue("shown: " + current(activity), current(activity) instanceof LevelSuccessFragment);
        assertTrue(StarsData.getLevelStars(218) > 0);
    }

    /** Starts the level and passes every round but the last, as LevelsTest does; the last round is then started. */
    private AbstractLevelActivity lastRound(Class<? extends Activity> type) {
        screen = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup();
        LevelsTest.idle();
        // The failed screen's tutorials were seen before, so that none lies over the game.
        AppPreferences.markTutorialFailedRetryR1();
        AppPreferences.markTutorialFailedRetryCurrentRound();
        AppPreferences.markTutorialFailedUseYourBrains();
        LevelPlayer.sleepReal(200);
        AbstractLevelActivity activity = (AbstractLevelActivity) screen.get();
        BaseLevelFragment game = activity.actionFragment;
        int lastRound = (Integer) LevelPlayer.field(game, "totalRounds");
        LevelsTest.passRoundsWithBrains(activity, lastRound - 1);
        assertEquals(lastRound, game.getCurrentRound());
        assertTrue(LevelPlayer.leaveTheRules(activity) == game);
        return activity;
    }

    private static int picture(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Fragment current(Activity activity) {
        return LevelPlayer.shown(activity);
    }
}
