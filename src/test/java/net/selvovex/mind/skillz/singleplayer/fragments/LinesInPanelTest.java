package net.selvovex.mind.skillz.singleplayer.fragments;

import static org.junit.Assert.assertTrue;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Levels 31 and 143: a coordinate moved away from a too-close earlier one stays under the max it
 * was drawn below, so every line is whole inside its 200dp panel and the lengths can be compared.
 */
@RunWith(RobolectricTestRunner.class)
public class LinesInPanelTest {

    @Test
    public void movedCoordinatesStayInsideThePanel() {
        AppPreferences.init(RuntimeEnvironment.getApplication());
        RandomLinesTextView level31 = new RandomLinesTextView(RuntimeEnvironment.getApplication());
        Level31TextView level143 = new Level31TextView(RuntimeEnvironment.getApplication());
        int width = AppUtils.ViewUtils.dpToPx(340);
        int height = AppUtils.ViewUtils.dpToPx(200);
        level31.layout(0, 0, width, height);
        level143.layout(0, 0, width, height);
        for (int y = level31.minY; y <= level31.maxY; y++) {
            // Each half of the panel, kept away from an earlier point's y, as randomizeLine asks.
            int low = level31.randInt(level31.minY, level31.maxY / 2, y);
            int high = level31.randInt(level31.maxY / 2, level31.maxY, y);
            assertTrue(low + " or " + high + " leaves level 31's panel", low <= level31.maxY / 2 && high <= level31.maxY);
            low = level143.randInt(level143.minY, level143.maxY / 2, y);
            high = level143.randInt(level143.maxY / 2, level143.maxY, y);
            assertTrue(low + " or " + high + " leaves level 143's panel", low <= level143.maxY / 2 && high <= level143.maxY);
        }
    }
}
