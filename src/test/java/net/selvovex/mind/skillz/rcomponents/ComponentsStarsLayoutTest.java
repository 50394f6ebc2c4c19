/*
 * Checks that StarsLayout, set up with three stars, counts them one at a time after start and then
 * reports the last one in a separate callback, with the looper advanced by hand to pace the
 * counting.
 */
package net.selvovex.mind.skillz.rcomponents;

import static org.junit.Assert.assertEquals;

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
public class ComponentsStarsLayoutTest {

    @Test
    public void startCountsTheStarsOneByOneAndReportsTheLast() {
        final List<String> events = new ArrayList<>();
        StarsLayout stars = new StarsLayout(RuntimeEnvironment.getApplication(), null);
        // init, setStars and prepare are called in this order before the listener is set and start
        // runs.
        stars.init();
        stars.setStars(3);
        stars.prepare();
        stars.setListener(new StarsLayout.StarsListener() {
            @Override
            public void onStarCounted(int starNumber) {
                events.add("star " + starNumber);
            }

            @Override
            public void onLastStarReached(int starNumber) {
                events.add("last " + starNumber);
            }
        });
        stars.start();
        // By 350 ms only the first star is counted; the rest follow as the looper advances, then
        // the last-star callback with number 3.
        ShadowLooper.idleMainLooper(350, MILLISECONDS);
        assertEquals(List.of("star 1"), events);
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(List.of("star 1", "star 2", "star 3", "last 3"), events);
    }
}
