package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.LevelActivities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        AbstractLevelActivity activity = start(102);
        BaseLevelFragment game = null;
        for (int round = 1; round <= 3; round++) {
            game = play(activity);
            LevelPlayer player = new LevelPlayer(activity);
            player.playFirstRound();
            assertTrue("round " + round + " won", player.roundWon());
            LevelPlayer.idle(2000);
        }
        play(activity);
        assertEquals(4, game.getCurrentRound());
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
        BaseLevelFragment game = play(activity);
        LevelPlayer.idle(1000);
        List<RImageView> cards = LevelPlayer.views(game.getView(), RImageView.class);
        View single = null;
        for (RImageView card : cards) {
            if (cards.stream().filter(other -> other.getBackgroundImageRes() == card.getBackgroundImageRes()).count() == 1) {
                single = (View) card.getParent();
            }
        }
        touchWithoutWaiting(activity, single);
        // Round 1 has 15 s; the clock runs on while the tap waits to be handled.
        LevelPlayer.sleepReal(16000);
        LevelPlayer.idle(2000);
        assertTrue("rules of round 2", current(activity) instanceof FirstScreenFragment);
        play(activity);
        assertEquals(2, game.getCurrentRound());
        LevelPlayer player = new LevelPlayer(activity);
        player.playFirstRound();
        assertFalse("round 2 failed", current(activity) instanceof FailedFragment);
        assertTrue("round 2 won", player.roundWon());
    }

    /** Level 21: after round 1 is won, every number of round 2 is there to be tapped. */
    @Test
    public void secondRoundCanBeCompleted() {
        AbstractLevelActivity activity = start(21);
        play(activity);
        LevelPlayer player = new LevelPlayer(activity);
        player.playFirstRound();
        assertTrue("round 1 won", player.roundWon());
        LevelPlayer.idle(2000);
        BaseLevelFragment game = play(activity);
        assertEquals(2, game.getCurrentRound());
        player = new LevelPlayer(activity);
        LevelRecipesG.tapNumbersInOrder(player, 1, 70, 3);
        assertTrue("round 2 won", player.roundWon());
    }

    private AbstractLevelActivity start(int level) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        Class<?> type = LevelActivities.getSinglePlayerLevels().get(level);
        screen = Robolectric.buildActivity(type.asSubclass(Activity.class),
                new Intent(RuntimeEnvironment.getApplication(), type)).setup();
        LevelPlayer.idle(2000);
        return (AbstractLevelActivity) screen.get();
    }

    /** The rules screen tapped away (it takes taps 450 ms after it appears): the game shows. */
    private static BaseLevelFragment play(AbstractLevelActivity activity) {
        assertTrue("rules screen", current(activity) instanceof FirstScreenFragment);
        LevelPlayer.idle(500);
        activity.findViewById(R.id.bg_layout).performClick();
        LevelPlayer.idle(0);
        assertTrue("game screen", current(activity) instanceof BaseLevelFragment);
        return (BaseLevelFragment) current(activity);
    }

    private static boolean same(Activity activity) {
        return LevelRecipesJ.picture(activity.findViewById(R.id.imageView1))
                == LevelRecipesJ.picture(activity.findViewById(R.id.imageView2));
    }

    /** A finger down and up on the view through the window; the click it makes waits in the queue. */
    private static void touchWithoutWaiting(Activity activity, View view) {
        try {
            Field last = ClickThrottle.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int[] place = new int[2];
        view.getLocationInWindow(place);
        float x = place[0] + view.getWidth() / 2f;
        float y = place[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, x, y, 0));
    }

    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    private static Fragment current(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }
}
