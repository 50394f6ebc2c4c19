/*
 * Plays the save-me path after a failed round in Level99Activity. Setup starts the level, lets it
 * settle, calls showFailed and idles one second. Each test then taps through dialogs, with brains
 * set either below or above the price that passes the round.
 */
package net.selvovex.mind.skillz;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import net.selvovex.mind.skillz.fonts.BillingManager;
import net.selvovex.mind.skillz.fonts.BrainsWallet;
import net.selvovex.mind.skillz.singleplayer.activities.Level99Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Brains on a failed round: too few lead to a rewarded video that adds brains; enough pass the round. */
@RunWith(RobolectricTestRunner.class)
public class AdsBillingLevelBrainsTest {

    private Level99Activity level;

    @Before
    public void failARound() {
        MainApplication.initialized = false;
        level = Robolectric.buildActivity(Level99Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level99Activity.class)).setup().get();
        idle(500);
        level.showFailed("Time is up", "", "", "Round 1");
        idle(1000);
    }

    /**
     * Advances the paused main looper's clock by the given time, then runs whatever is due, so
     * posts delayed within that window fire.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(int id) {
        // Clicks always go to the most recently shown dialog, so each tap relies on the previous
        // step having opened the next one.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle(0);
    }

    @Test
    public void tooFewBrainsToSaveTheRoundLeadToARewardedVideoThatAddsBrains() {
        BrainsWallet.setBrains(1);
        level.findViewById(R.id.card_view_save_me).performClick();
        tap(R.id.card_view_resume);
        tap(R.id.yes_card_view);
        tap(R.id.yes_card_view);

        // With one brain the chain ends in RewardedActivity, which the test builds by hand from
        // the captured intent because Robolectric records started activities without launching
        // them.
        Intent video = shadowOf(level).getNextStartedActivity();
        assertEquals(RewardedActivity.class.getName(), video.getComponent().getClassName());
        RewardedActivity rewarded = Robolectric.buildActivity(RewardedActivity.class, video).setup().get();
        idle(0);
        tap(R.id.no_card_view);

        // 1 brain plus the reward gives 6, and closing with no also finishes the video screen.
        assertEquals(6, BrainsWallet.getBrains());
        assertTrue(rewarded.isFinishing());
    }

    @Test
    public void ninetyBrainsPassTheRound() {
        BrainsWallet.setBrains(95);
        level.findViewById(R.id.card_view_save_me).performClick();
        tap(R.id.card_view_restart);

        // 95 less the 90 that passes the round leaves 5, and the level goes back to its first
        // screen showing Round 2.
        assertEquals(5, BrainsWallet.getBrains());
        assertTrue(level.getFragmentManager().findFragmentById(R.id.frameLayout) instanceof FirstScreenFragment);
        assertTrue(((TextView) level.findViewById(R.id.viewRound)).getText().toString().contains("Round 2"));
    }
}
