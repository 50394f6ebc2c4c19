/*
 * Starts four levels that use - and + buttons, one after another, each from its activity class in
 * the single-player level table. Each level gets a tap on its background, and then its count label
 * must read "0". All levels share one loop, so the first level that fails stops the test, and the
 * message names that level.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.LevelActivities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The games set with - and + show 0 between them before the first tap, as level 34 does. */
@RunWith(RobolectricTestRunner.class)
public class CountStartsAtZeroTest {

    @Test
    public void countShowsZeroBeforeTheFirstTap() {
        for (int level : new int[]{60, 103, 151, 322}) {
            Class<? extends Activity> type = LevelActivities.getSinglePlayerLevels().get(level).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
            LevelPlayer.idle(500);
            activity.findViewById(R.id.bg_layout).performClick();
            // Zero looper time still runs the tasks already due, so the tap's effects settle
            // before the label is read.
            LevelPlayer.idle(0);
            assertEquals("level " + level, "0", ((TextView) activity.findViewById(R.id.counts_text_view)).getText().toString());
        }
    }
}
