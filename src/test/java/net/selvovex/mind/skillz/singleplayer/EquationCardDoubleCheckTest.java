package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.activities.Level138Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.EquationCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level73TextView;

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
        LevelPlayer.idle(500);
        activity.findViewById(R.id.bg_layout).performClick();
        LevelPlayer.idle(0);
        EquationCardFragment game = (EquationCardFragment) current(activity);
        LevelPlayer player = new LevelPlayer(activity);

        ViewGroup top = activity.findViewById(R.id.top_layout);
        List<Level73TextView> numbers = new ArrayList<>();
        View plus = null;
        View equals = null;
        for (int i = 0; i < top.getChildCount(); i++) {
            Level73TextView card = (Level73TextView) top.getChildAt(i);
            if (card.isEquals()) {
                equals = card;
            } else if (card.isDigit()) {
                numbers.add(card);
            } else {
                plus = card;
            }
        }
        numbers.sort(Comparator.comparingInt(Level73TextView::getNumber));
        for (View card : Arrays.asList(numbers.get(0), plus, numbers.get(1))) {
            player.tap(card);
            LevelPlayer.idle(500);
        }
        // The last two cards at once, within the 200 ms before the sum is checked.
        touch(activity, equals);
        touch(activity, numbers.get(2));
        LevelPlayer.idle(2000);

        assertTrue("rules screen of the next round", current(activity) instanceof FirstScreenFragment);
        assertEquals("next round", 2, game.getCurrentRound());
        screen.pause().stop().destroy();
    }

    /** A quick finger down and up on the middle of the view, through the window; its click is posted. */
    private static void touch(Level138Activity activity, View view) {
        int[] place = new int[2];
        view.getLocationInWindow(place);
        float x = place[0] + view.getWidth() / 2f;
        float y = place[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Fragment current(Level138Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }
}
