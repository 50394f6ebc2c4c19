/*
 * Drives InterstitialHelper against a home screen built in setup. One test records which calls of
 * shouldShowAd say yes as the counter advances. The other shows an ad and checks that its
 * completion callback runs only after the main looper is idled.
 */
package net.selvovex.mind.skillz;

import android.os.Looper;

import net.selvovex.mind.skillz.utils.InterstitialHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** When interstitials are due, and that a shown one lets its caller go on once closed. */
@RunWith(RobolectricTestRunner.class)
public class AdsBillingInterstitialTest {

    private MainActivity home;

    @Before
    public void start() {
        MainApplication.initialized = false;
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beforeStage20TheyComeOnFixedCountsAndTheCountRestartsPast22() throws Exception {
        // showCounter is private and static, so it is zeroed by reflection to keep counts left by
        // other tests from shifting the sequence.
        Field counter = InterstitialHelper.class.getDeclaredField("showCounter");
        counter.setAccessible(true);
        counter.setInt(null, 0);
        List<Integer> due = new ArrayList<>();
        for (int count = 0; count < 27; count++) {
            // Each pass asks before incrementing, so the recorded value is the counter as it stood
            // when asked.
            if (InterstitialHelper.shouldShowAd()) {
                due.add(count);
            }
            InterstitialHelper.incrementCounter();
        }
        assertEquals(Arrays.asList(3, 5, 8, 10, 13, 16, 18, 20, 23, 26), due);
    }

    @Test
    public void aShownInterstitialReleasesItsCallerWhenClosed() {
        int shown = InterstitialHelper.adShownCount;
        final boolean[] released = {false};
        InterstitialHelper.showInterstitial(home, () -> released[0] = true);
        assertEquals(shown + 1, InterstitialHelper.adShownCount);
        // The shown count rises at once, but the callback waits for tasks posted to the main
        // looper.
        assertFalse(released[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(released[0]);
    }
}
