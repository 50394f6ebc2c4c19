/*
 * Drives levels 2, 4 and 5 to their success screens on Robolectric's main looper and checks the
 * overlays and dialogs that appear. The helper succeed builds a level, can first mark the stars
 * tutorial as seen, and then calls showSuccessScreen. The helper overlay searches the window's
 * view tree for a TutorialOverlay. The helper waitFor polls a preference flag with real sleeps,
 * because flags stored by one step must be readable before the next step depends on them.
 */
package net.selvovex.mind.skillz.singleplayer;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.selvovex.mind.skillz.MainApplication;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.tutorial.TutorialOverlay;
import net.selvovex.mind.skillz.singleplayer.activities.Level2Activity;
import net.selvovex.mind.skillz.singleplayer.activities.Level4Activity;
import net.selvovex.mind.skillz.singleplayer.activities.Level5Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The success screen of a level: the stars tutorial once, the rate prompt on every fifth level, share; level 2's timer tutorial once. */
@RunWith(RobolectricTestRunner.class)
public class DialogsLevelTest {

    @Before
    public void freshStart() {
        // Cleared before every test, so each activity built in it starts with the application not
        // marked as initialized.
        MainApplication.initialized = false;
    }

    /**
     * With tutorialSeen, the stars tutorial flag is stored and confirmed before
     * showSuccessScreen("", 3), so the stars overlay is already marked as seen and the dialog
     * under test is the latest one.
     */
    private static <T extends AbstractLevelActivity> T succeed(Class<T> type, boolean tutorialSeen) {
        T activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
        idle();
        if (tutorialSeen) {
            AppPreferences.markTutorialStarsSuccess();
            waitFor("TUTORIAL_STARS_SUCCESS_LEVEL");
        }
        activity.showSuccessScreen("", 3);
        idle();
        return activity;
    }

    private static void idle() {
        // Half a second of looper time lets posted and delayed work from the last step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** AppPreferences writes flags on a thread of their own. */
    private static void waitFor(String flag) {
        // At most 100 sleeps of 10 ms, about one second of real time. The assert after the loop
        // fails the test if the flag is still false.
        for (int i = 0; i < 100 && !AppPreferences.getBoolean(flag); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(flag, AppPreferences.getBoolean(flag));
    }

    /**
     * A depth-first search that returns the first overlay found, or null when the tree holds none.
     */
    private static TutorialOverlay overlay(View view) {
        if (view instanceof TutorialOverlay) {
            return (TutorialOverlay) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TutorialOverlay found = overlay(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void starsTutorialIsShownOnce() {
        // With the tutorial unseen, level 4's success screen must carry the overlay. Clicking each
        // of its buttons must detach it from its parent.
        TutorialOverlay tutorial = overlay(succeed(Level4Activity.class, false).getWindow().getDecorView());
        assertNotNull(tutorial);
        for (int i = 0; i < tutorial.getChildCount(); i++) {
            if (tutorial.getChildAt(i) instanceof Button) {
                tutorial.getChildAt(i).performClick();
            }
        }
        assertNull(tutorial.getParent());
        // Once the flag is stored, a second level 4 success screen shows no overlay.
        waitFor("TUTORIAL_STARS_SUCCESS_LEVEL");
        assertNull(overlay(succeed(Level4Activity.class, false).getWindow().getDecorView()));
    }

    /** Level 2's round 1 (from its rules screen): the timer tutorial comes 6.5 s into it. */
    private static TutorialOverlay timerTutorial() {
        Level2Activity level = Robolectric.buildActivity(Level2Activity.class, new Intent(RuntimeEnvironment.getApplication(), Level2Activity.class)).setup().get();
        idle();
        level.findViewById(R.id.bg_layout).performClick();
        // Seven seconds of looper time passes the 6.5 s mark at which the overlay appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        return overlay(level.getWindow().getDecorView());
    }

    @Test
    public void timerTutorialIsShownOnce() {
        TutorialOverlay tutorial = timerTutorial();
        assertNotNull(tutorial);
        for (int i = 0; i < tutorial.getChildCount(); i++) {
            if (tutorial.getChildAt(i) instanceof Button) {
                tutorial.getChildAt(i).performClick();
            }
        }
        waitFor("TUTORIAL_TIMER");
        // A fresh run of level 2, started after the flag is stored, finds no overlay.
        assertNull(timerTutorial());
    }

    @Test
    public void fifthLevelAsksToRateAndTheReviewFlowCompletes() {
        // Level 5 with the stars tutorial seen: the latest dialog must hold the rate button, and
        // tapping it must store the don't-show-again flag.
        succeed(Level5Activity.class, true);
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.rate_button).performClick();
        idle();
        waitFor("APP_RATER_DONT_SHOW_AGAIN");
    }

    @Test
    public void fourthLevelDoesNotAsk() {
        succeed(Level4Activity.class, true);
        Dialog latest = ShadowDialog.getLatestDialog();
        // The test passes if no dialog was shown at all, or if the latest dialog has no rate
        // button.
        assertTrue(latest == null || latest.findViewById(R.id.rate_button) == null);
    }

    @Test
    public void shareSendsTheScreenWithItsText() {
        Level4Activity activity = succeed(Level4Activity.class, true);
        activity.shareClicked(null);
        // The shadow activity records the intent that shareClicked started, without anything being
        // launched.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI of this provider authority. The text is
        // share_text_format filled with level 4 and the store URL string.
        assertEquals("net.selvovex.mind.skillz.provider", image.getAuthority());
        assertEquals(activity.getString(R.string.share_text_format, 4, activity.getString(R.string.skillz_playstore_url)),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
