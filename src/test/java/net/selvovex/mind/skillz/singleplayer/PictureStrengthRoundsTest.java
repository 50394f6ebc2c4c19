package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Level 107 (Level107Fragment): in each of the five rounds the picture at the strength the rules
 * name is there to tap, and tapping it wins the round, up to the success screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureStrengthRoundsTest {

    @Test
    public void thePictureAtTheNamedStrengthWinsEveryRound() {
        ActivityController<? extends Activity> screen = LevelsTest.start(107);
        LevelPlayer.winRounds(screen.get(), 5);
        assertTrue("success screen", LevelPlayer.shown(screen.get()) instanceof LevelSuccessFragment);
        screen.pause().stop().destroy();
    }
}
