/*
 * Drives two timer views, RCountdown and Level85CountDown, with the Robolectric main looper and
 * records their callbacks in a shared events list. The stopwatch test checks counting up, one
 * elapsed callback at the maximum, the elapsed time held at that maximum, and reset. The counter
 * test checks that a tap reports the value the counter stopped at, and that without a tap the
 * passing of the limit is reported instead.
 */
package net.selvovex.mind.skillz.rcomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ComponentsCountdownTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void stopwatchCountsUpAndStopsAtItsMaximumOnce() {
        RCountdown countdown = new RCountdown(RuntimeEnvironment.getApplication(), null);
        countdown.setOnMaxTimeElapsedPassed(new RCountdown.OnMaxTimeElapsedListener() {
            @Override
            public void onTimeElapsed() {
                events.add("elapsed");
            }
        });
        countdown.setMaxMillis(1000);
        countdown.start();
        // Halfway to the 1000 ms maximum: elapsed equals the idle time and the listener has not
        // fired.
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        assertEquals(500, countdown.getTimeElapsed());
        assertTrue(events.isEmpty());

        // Idling far past the maximum must fire the listener exactly once and leave the elapsed
        // time at 1000 rather than 2500.
        ShadowLooper.idleMainLooper(2000, MILLISECONDS);
        assertEquals(List.of("elapsed"), events);
        assertEquals(1000, countdown.getTimeElapsed());

        countdown.reset();
        assertEquals(0, countdown.getTimeElapsed());
    }

    @Test
    public void counterReportsATapWithItsValueOrThePassingOfItsLimit() {
        Level85CountDown tapped = counter();
        // Counts down from 5000 with a limit of 2000; after 1500 ms the tap reports 5000 - 1500 =
        // 3500.
        tapped.configure(false, 5000, 2000);
        tapped.start();
        ShadowLooper.idleMainLooper(1500, MILLISECONDS);
        tapped.performClick();
        assertEquals(List.of("stopped 3500"), events);

        // The tap stopped the counter: another second leaves its value at 3500.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(3500, tapped.getCurrentMillis());

        events.clear();
        Level85CountDown late = counter();
        late.configure(false, 5000, 2000);
        late.start();
        // With no tap, 4000 ms would take 5000 down to 1000, but the counter stops at the 2000
        // limit and reports elapsed with that value.
        ShadowLooper.idleMainLooper(4000, MILLISECONDS);
        assertEquals(List.of("elapsed 2000"), events);
    }

    /**
     * Builds a fresh counter whose listener records both callbacks with the value read at call
     * time.
     */
    private Level85CountDown counter() {
        Level85CountDown counter = new Level85CountDown(RuntimeEnvironment.getApplication(), null);
        counter.setOnMaxTimeElapsedPassed(new Level85CountDown.CountDownListener() {
            @Override
            public void onTimeStopped(Level85CountDown countDown) {
                events.add("stopped " + countDown.getCurrentMillis());
            }

            @Override
            public void onTimeElapsed(Level85CountDown countDown) {
                events.add("elapsed " + countDown.getCurrentMillis());
            }
        });
        return counter;
    }
}
