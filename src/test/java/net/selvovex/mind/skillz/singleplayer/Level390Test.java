/*
 * Two tests of the end of the level list: one wins level 390 round by round and checks that the
 * success screen's Next card starts LevelsDoneActivity; the other sets the stars to 1469, wins
 * level 389, and checks that the success screen's bottom text mentions 390.
 */
package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.widget.TextView;

import net.selvovex.mind.skillz.LevelsDoneActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.singleplayer.activities.Level389Activity;
import net.selvovex.mind.skillz.singleplayer.activities.Level390Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The last level played correctly round after round: its success screen's Next leads to LevelsDoneActivity. */
@RunWith(RobolectricTestRunner.class)
public class Level390Test {

    @Test
    public void everyRoundWonThenNextOpensLevelsDone() {
        Level390Activity activity = Robolectric.buildActivity(Level390Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level390Activity.class)).setup().get();
        // Two seconds on the main looper let the new activity reach its rules screen, which
        // leaveTheRules asserts at the start of each round.
        LevelPlayer.idle(2000);
        // At most five rounds are played; winRounds stops early once the success screen shows and
        // fails on any round not won.
        LevelPlayer.winRounds(activity, 5);
        assertTrue(current(activity) instanceof LevelSuccessFragment);
        activity.findViewById(R.id.card_view_next).performClick();
        // The click's posted work runs here, so the started intent is recorded before it is read.
        LevelPlayer.idle(0);
        assertEquals(LevelsDoneActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** With 1469 stars level 390 (needs 1470) is still locked; a won level 389 announces it. */
    @Test
    public void starsWonOnLevel389AnnounceLevel390() {
        Level389Activity activity = Robolectric.buildActivity(Level389Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level389Activity.class)).setup().get();
        LevelPlayer.idle(2000);
        // The stars are reset after setup, so only the totals set below count: 293 levels at 5 and
        // one at 4 give 293 * 5 + 4 = 1469.
        StarsData.resetStars();
        for (int level = 1; level <= 293; level++) StarsData.updateLevelStars(level, 5);
        StarsData.updateLevelStars(294, 4);
        assertEquals(1469, StarsData.getTotalStars());
        LevelsTest.passRoundsWithBrains(activity, 12);
        assertTrue(current(activity) instanceof LevelSuccessFragment);
        assertTrue(((TextView) activity.findViewById(R.id.text_view_down)).getText().toString().contains("390"));
    }

    private static Fragment current(android.app.Activity activity) {
        return LevelPlayer.shown(activity);
    }
}
