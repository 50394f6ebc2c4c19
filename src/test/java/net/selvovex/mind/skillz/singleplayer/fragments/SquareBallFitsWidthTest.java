package net.selvovex.mind.skillz.singleplayer.fragments;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Levels 61, 154 and 357's balls: given an exact width and a larger at-most height, the square
 * ball takes the width, not the height.
 */
@RunWith(RobolectricTestRunner.class)
public class SquareBallFitsWidthTest {

    @Test
    public void anExactWidthUnderAnAtMostHeightSizesTheBall() {
        Level61Ball ball = new Level61Ball(RuntimeEnvironment.getApplication());
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(500);
        picture.setIntrinsicHeight(500);
        ball.setImageDrawable(picture);
        ball.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(100, ball.getMeasuredWidth());
        assertEquals(100, ball.getMeasuredHeight());
    }
}
