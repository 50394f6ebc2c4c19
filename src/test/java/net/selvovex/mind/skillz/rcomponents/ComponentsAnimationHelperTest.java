/*
 * Checks under Robolectric that AnimationHelper holds back the start listener for the set delay,
 * calls the end listener once the animation is over, and leaves a shaken view at rest. The main
 * looper's clock is moved by hand, so timing depends only on the idle calls.
 */
package net.selvovex.mind.skillz.rcomponents;

import static org.junit.Assert.assertEquals;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import android.animation.Animator;
import android.view.View;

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
public class ComponentsAnimationHelperTest {

    private final List<String> events = new ArrayList<>();

    @Test
    public void startListenerRunsAfterTheDelayAndEndListenerWhenTheAnimationIsOver() {
        View view = new View(RuntimeEnvironment.getApplication());
        AnimationHelper.with(AnimationType.Shake).duration(300).delay(200)
                .onStart(record("start")).onEnd(record("end")).playOn(view);

        // At 150 ms the 200 ms delay has not passed, so neither listener may have run yet.
        ShadowLooper.idleMainLooper(150, MILLISECONDS);
        assertEquals(List.of(), events);
        // A further 1000 ms covers the rest of the 200 ms delay plus the 300 ms duration, so both
        // listeners fire, start first.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals(List.of("start", "end"), events);
        // Shake must end with the view back at zero horizontal offset.
        assertEquals(0f, view.getTranslationX(), 0f);
    }

    /**
     * Both listeners use the AnimationEndListener type; each records its own label, so the list
     * shows which ran and in what order.
     */
    private AnimationHelper.AnimationEndListener record(final String event) {
        return new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                events.add(event);
            }
        };
    }
}
