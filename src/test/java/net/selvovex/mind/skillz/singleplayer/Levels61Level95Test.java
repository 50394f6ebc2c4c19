/*
 * Starts the level 95 activity under Robolectric and taps past its rules screen. It then waits for
 * the ask screen and types a count one higher than the one that screen was given, using the
 * on-screen numpad. Finally it checks that the failed screen names both counts. The activity field
 * is set first in the test; key and current both read it, so they work only after that.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.time.Duration;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.activities.Level95Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level9AskFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemorySlideFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Level 95: the slides are counted on level 9's ask screen; a wrong count fails the round and the
 * failed screen names the right count and the player's.
 */
@RunWith(RobolectricTestRunner.class)
public class Levels61Level95Test {

    private Level95Activity activity;

    @Test
    public void wrongCountOnTheAskScreenFailsTheRoundNamingBothCounts() {
        activity = Robolectric.buildActivity(Level95Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level95Activity.class)).setup().get();
        // Half a second of clock first, so the rules screen is ready to take the tap on its
        // background.
        idle(500);
        activity.findViewById(R.id.bg_layout).performClick();
        idle(0);
        assertTrue(current() instanceof MemorySlideFragment);

        // The wait is bounded by wall-clock time, 30 seconds at most, while each pass advances
        // Robolectric's clock by 100 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!(current() instanceof Level9AskFragment) && System.currentTimeMillis() < end) {
            idle(100);
        }
        int count = current().getArguments().getInt("counts");
        // count + 1 never equals count, so the answer is always wrong; for example, count 9 gives
        // 10, typed as the keys "1" then "0".
        int wrong = count + 1;
        for (char digit : String.valueOf(wrong).toCharArray()) {
            key(String.valueOf(digit)).performClick();
        }
        activity.findViewById(R.id.cardOK).performClick();
        idle(0);

        assertTrue(current() instanceof FailedFragment);
        assertEquals(String.format(activity.getString(R.string.correct_answer_your_answer_format), count, wrong),
                ((TextView) activity.findViewById(R.id.textViewMiddle)).getText().toString());
    }

    /**
     * Scans every numpad row for the card whose first child shows the digit, and throws
     * AssertionError if none does.
     */
    private View key(String digit) {
        ViewGroup numpad = activity.findViewById(R.id.numpad);
        for (int i = 0; i < numpad.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) numpad.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                CardView card = (CardView) row.getChildAt(j);
                if (((TextView) card.getChildAt(0)).getText().toString().equals(digit)) {
                    return card;
                }
            }
        }
        throw new AssertionError("no key " + digit);
    }

    private Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * Advances the looper clock by millis and then runs whatever is due now; idle(0) only runs
     * pending tasks.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
