/*
 * Exercises SwipeStack with a three-item adapter laid out at 300 by 300, feeding it programmatic
 * swipes and synthetic drags and recording the listener callbacks. The tests cover the order of
 * left, right and empty callbacks and a reset, the drag distance needed for a swipe, the
 * setCanSwipe switch, and which card a drag moves while swiped cards are still on screen.
 */
package net.selvovex.mind.skillz.rcomponents;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.selvovex.mind.skillz.rcomponents.swipecards.SwipeStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ComponentsSwipeStackTest {

    private final List<String> events = new ArrayList<>();

    /**
     * The stack is measured and laid out by hand at 300 by 300 so its cards have the size the drag
     * tests rely on.
     */
    private SwipeStack stack() {
        SwipeStack stack = new SwipeStack(RuntimeEnvironment.getApplication(), null);
        stack.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c"}));
        stack.setListener(new SwipeStack.SwipeListener() {
            @Override
            public void onViewSwipedToLeft(int position) {
                events.add("left " + position);
            }

            @Override
            public void onViewSwipedToRight(int position) {
                events.add("right " + position);
            }

            @Override
            public void onStackEmpty() {
                events.add("empty");
            }
        });
        stack.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        stack.layout(0, 0, 300, 300);
        return stack;
    }

    @Test
    public void swipesReportTheirDirectionAndPositionThenTheEmptyStack() {
        SwipeStack stack = stack();
        // Three swipes use up the three items; positions count from 0 and the empty callback
        // follows the last swipe.
        stack.swipeTopViewToLeft();
        stack.swipeTopViewToRight();
        stack.swipeTopViewToLeft();
        assertEquals(List.of("left 0", "right 1", "left 2", "empty"), events);

        events.clear();
        // After resetStack the positions start again at 0.
        stack.resetStack();
        stack.swipeTopViewToRight();
        assertEquals(List.of("right 0"), events);
    }

    @Test
    public void aDragSwipesOnlyPastAThirdOfTheWidthAndOnlyWhenAllowed() {
        SwipeStack stack = stack();
        // A 50 px move left from the centre is under a third of 300 (100), so nothing is reported;
        // the 130 px move that follows passes it and reports a left swipe of position 0.
        drag(stack, 150, 100);
        assertEquals(List.of(), events);
        drag(stack, 150, 20);
        assertEquals(List.of("left 0"), events);

        // With swiping turned off, even a 130 px move right reports nothing.
        stack.setCanSwipe(false);
        drag(stack, 150, 280);
        assertEquals(List.of("left 0"), events);
    }

    @Test
    public void aDragAfterTwoQuickSwipesMovesTheCardNowOnTop() {
        SwipeStack stack = stack();
        // The swiped cards are still flying away: their end actions have not removed them yet.
        stack.swipeTopViewToLeft();
        stack.swipeTopViewToLeft();
        drag(stack, 150, 100);
        // The 50 px drag moves card c, the third, even though a and b are still among the
        // children.
        assertEquals(-50f, card(stack, "c").getTranslationX(), 0f);
    }

    /**
     * Finds a card by its text; simple_list_item_1 rows are TextViews, so the cast holds.
     */
    private static View card(SwipeStack stack, String text) {
        for (int i = 0; i < stack.getChildCount(); i++) {
            View child = stack.getChildAt(i);
            if (text.contentEquals(((TextView) child).getText())) return child;
        }
        throw new AssertionError("no card " + text);
    }

    /**
     * Sends down, move and up 10 ms apart at a fixed y of 150, so each drag is one move from fromX
     * to toX.
     */
    private static void drag(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 150, 0));
    }
}
