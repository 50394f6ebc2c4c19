/*
 * Checks CardAnimator's stagger and end reporting on a grid of six plain Views, 3 columns by 2
 * rows. Each run's per-cell start offsets are read back from the animation attached to each view,
 * then one cell's animation is driven to its end by hand to count end callbacks.
 */
package net.selvovex.mind.skillz.utils;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ComponentsCardAnimatorTest {

    private final List<View> cells = new ArrayList<>();
    /**
     * Counts end callbacks over both runs and is never reset, so the second run's check expects 2,
     * not 1.
     */
    private int ends;

    /**
     * A grid of 3 columns and 2 rows has 4 anti-diagonals, so a 400 ms delay staggers them by
     * 100 ms: the corner where the run starts goes at 0, the far corner last, at 300 ms.
     */
    @Test
    public void cellsStartDiagonalByDiagonalFromTheChosenCornerAndTheLastOneReportsTheEnd() {
        for (int i = 0; i < 6; i++) cells.add(new View(RuntimeEnvironment.getApplication()));
        CardAnimator animator = new CardAnimator(3, 2, cells);
        animator.setDuration(200);
        animator.setDelay(400);
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                ends++;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        };

        animator.animate(listener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        assertEquals(List.of(0L, 100L, 100L, 200L, 200L, 300L), offsets());
        // Cell 5 carries the largest offset (300 ms), so it is the one whose end is driven here.
        finish(5);
        assertEquals(1, ends);

        // The second run passes no listener, yet the test still expects the count from the first
        // listener to rise to 2.
        animator.animate(null, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
        // Reversing the direction gives each cell 300 minus its first offset: cell 0 moves from 0
        // to 300 ms, cell 5 from 300 to 0.
        assertEquals(List.of(300L, 200L, 200L, 100L, 100L, 0L), offsets());
        finish(0);
        assertEquals(2, ends);
    }

    private List<Long> offsets() {
        List<Long> offsets = new ArrayList<>();
        // Needs animate to have set an animation on every cell; a cell without one makes
        // getAnimation return null here.
        for (View cell : cells) offsets.add(cell.getAnimation().getStartOffset());
        return offsets;
    }

    private void finish(int cell) {
        Animation animation = cells.get(cell).getAnimation();
        animation.setStartTime(0);
        // The first call at time 0 starts the animation. The call at 10000 ms is past any offset
        // here plus the 200 ms duration, so the animation finishes and its end is reported.
        animation.getTransformation(0, new Transformation());
        animation.getTransformation(10000, new Transformation());
    }
}
