package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.content.Intent;

import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.singleplayer.activities.Level114Activity;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 114 (ColorTapFragment) with both rounds passed with brains, as the failed screen offers:
 * each passed round is scored within its own limit, so the level is saved with five stars.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorTapPassedRoundStarsTest {

    @Test
    public void roundsPassedWithBrainsSaveFiveStars() {
        ActivityController<Level114Activity> screen = Robolectric.buildActivity(Level114Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Level114Activity.class)).setup();
        Level114Activity activity = screen.get();
        LevelPlayer.idle(2000);
        LevelsTest.passRoundsWithBrains(activity, 4);
        assertTrue(current(activity) instanceof LevelSuccessFragment);
        assertEquals(5, StarsData.getLevelStars(114));
        screen.pause().stop().destroy();
    }

    private static Fragment current(Level114Activity activity) {
        return LevelPlayer.shown(activity);
    }
}
