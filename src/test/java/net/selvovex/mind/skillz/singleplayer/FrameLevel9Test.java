/*
 * Tests level 9 from its activity, with stars reset and 1000 brains set before each test. Both
 * tests first fail round 1 by pausing, then spend brains through the failed screen's save-me
 * dialog. The restart choice continues at round 2, where the count from the ask screen is typed on
 * the numpad and confirmed. The exit choice passes the whole level. The helpers share the activity
 * field and read the shown fragment from the frame layout.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.time.Duration;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.singleplayer.activities.Level9Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level9AskFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level9Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Level 9 as the picker starts it: pausing fails it, brains pass a round or the level from the
 * failed screen, and a round answered on the ask screen's numpad ends on the success screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameLevel9Test {

    /**
     * Rebuilt by start before every test, so no test sees another's fragments.
     */
    private Level9Activity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Level9Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level9Activity.class)).setup().get();
        idle(0);
        StarsData.resetStars();
        // 1000 brains cover either choice, and the fixed start lets the restart test check an
        // exact cost.
        BrainsWallet.setBrains(1000);
    }

    @Test
    public void passedRoundThenCountAnsweredOnTheNumpadEndsOnTheSuccessScreen() {
        failByPausing();
        useBrains(R.id.card_view_restart);
        // The restart choice must cost exactly 90 brains and show round 2 of 2.
        assertEquals(1000 - 90, BrainsWallet.getBrains());
        assertTrue(current() instanceof FirstScreenFragment);
        assertEquals(activity.getString(R.string.round_of_format, 2, 2), text(R.id.viewRound));

        tapRules();
        // Waits up to 30 s of real time for the ask screen that follows the round's slides.
        waitFor(Level9AskFragment.class, 30000);
        // The expected answer comes from the ask fragment's arguments under the key "counts".
        int count = current().getArguments().getInt("counts");
        // Each digit is tapped on its own key, so 17 taps 1 and then 7. The edit text must then
        // show the whole number.
        for (char digit : String.valueOf(count).toCharArray()) {
            key(String.valueOf(digit)).performClick();
        }
        assertEquals(String.valueOf(count), ((EditText) activity.findViewById(R.id.counts_edit_text)).getText().toString());
        activity.findViewById(R.id.cardOK).performClick();
        idle(0);

        assertTrue(current() instanceof LevelSuccessFragment);
        // Only a nonzero star count is required here, unlike the exact five after the exit choice.
        assertTrue(StarsData.getLevelStars(9) > 0);
    }

    @Test
    public void brainsPassTheLevelWithFiveStars() {
        failByPausing();
        useBrains(R.id.card_view_exit);
        assertTrue(current() instanceof LevelSuccessFragment);
        assertEquals(5, StarsData.getLevelStars(9));
    }

    /** Rules, a tap into the slides, then back: resuming from the pause dialog fails level 9. */
    private void failByPausing() {
        assertTrue(current() instanceof FirstScreenFragment);
        assertEquals(activity.getString(R.string.level9_rules_1), text(R.id.textViewMiddle));
        tapRules();
        assertTrue(current() instanceof Level9Fragment);
        activity.onBackPressed();
        Dialog pause = ShadowDialog.getLatestDialog();
        // Resume is clicked instead of exit, yet the failed screen must follow, not the slides.
        pause.findViewById(R.id.card_view_resume).performClick();
        idle(0);
        assertTrue(current() instanceof FailedFragment);
        assertEquals(activity.getString(R.string.failed_level_cannot_be_paused), text(R.id.textViewMiddle));
    }

    /** Opens the brains choices from the failed screen and takes one. */
    private void useBrains(int choice) {
        // The save-me card opens the brains dialog. choice is the id of a card inside it, restart
        // or exit in these tests.
        activity.findViewById(R.id.card_view_save_me).performClick();
        Dialog brains = ShadowDialog.getLatestDialog();
        assertTrue(brains.isShowing());
        brains.findViewById(choice).performClick();
        idle(0);
    }

    /**
     * Scans each numpad row for the card whose first child's text equals the digit. A missing key
     * fails the test instead of returning null.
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

    /**
     * Alternates a looper flush with 50 ms of real sleep until a fragment of the given class is
     * shown or the deadline passes. The final assert then fails if it is still absent.
     */
    private void waitFor(Class<? extends Fragment> screen, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!screen.isInstance(current()) && System.currentTimeMillis() < end) {
            idle(0);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(screen.isInstance(current()));
    }

    private void tapRules() {
        // The rules screen takes taps 450 ms after it appears.
        idle(500);
        activity.findViewById(R.id.bg_layout).performClick();
        idle(0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Fragment current() {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * Advances looper time and then flushes what was posted for the same moment, so idle(0) only
     * runs pending work.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
