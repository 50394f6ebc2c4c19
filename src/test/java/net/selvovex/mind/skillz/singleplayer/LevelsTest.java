package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.StarsData;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;
import net.selvovex.mind.skillz.utils.LevelActivities;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Every level, started from its activity as the picker starts it, shows its rules screen (or its
 * first round), wins its first round by touches on its own views (LevelPlayer), and is
 * played to the success screen through the program's own pass-round path (a lost round passed with
 * brains), with its stars saved.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class LevelsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "level {0}")
    public static List<Object[]> levels() {
        List<Object[]> levels = new ArrayList<>();
        for (int level = 1; level <= 390; level++) {
            levels.add(new Object[]{level});
        }
        return levels;
    }

    private final int level;

    private ActivityController<? extends Activity> screen;

    public LevelsTest(int level) {
        this.level = level;
    }

    @Test
    public void firstRoundIsWonByTouchesOnTheLevelsOwnViews() {
        AbstractLevelActivity activity = start();
        if (current(activity) instanceof FirstScreenFragment) {
            // The rules screen takes taps 450 ms after it appears.
            LevelPlayer.idle(500);
            if (LevelPlayer.FRAME_BY_FRAME.contains(activity.actionFragment.getClass())) {
                ShadowChoreographer.setPaused(true);
            }
            activity.findViewById(R.id.bg_layout).performClick();
            LevelPlayer.idle(0);
        }
        assertTrue("game screen of level " + level, current(activity) instanceof BaseLevelFragment);
        LevelPlayer player = new LevelPlayer(activity);
        player.playFirstRound();
        assertTrue("touches in level " + level, player.taps > 0);
        assertTrue("first round of level " + level + " won", player.roundWon());
    }

    @Test
    public void passingEveryRoundReachesTheSuccessScreenWithStarsSaved() {
        AbstractLevelActivity activity = start();
        // The rules screen, or straight into play where the level's first round has no rules
        // (levels 7 and 205).
        assertTrue("rules screen of level " + level, current(activity) instanceof FirstScreenFragment
                || current(activity) instanceof BaseLevelFragment);

        passRoundsWithBrains(activity, 12);
        assertTrue("success screen of level " + level, current(activity) instanceof LevelSuccessFragment);
        assertTrue("stars of level " + level, StarsData.getLevelStars(level) > 0);
    }

    private AbstractLevelActivity start() {
        screen = start(level);
        return (AbstractLevelActivity) screen.get();
    }

    /** The level's activity started as the picker starts it. */
    static ActivityController<? extends Activity> start(int level) {
        // As on a phone: the tilt levels play only with an accelerometer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        // The tones (level 18) play as short sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        Class<?> type = LevelActivities.getSinglePlayerLevels().get(level);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type.asSubclass(Activity.class),
                new Intent(RuntimeEnvironment.getApplication(), type)).setup();
        idle();
        return screen;
    }

    /**
     * Each round from the first: the round is lost (the failed screen), then passed with brains
     * as the failed screen's choice does, until the success screen shows (at most the given rounds).
     */
    static void passRoundsWithBrains(AbstractLevelActivity activity, int most) {
        for (int round = 0; round < most && !(current(activity) instanceof LevelSuccessFragment); round++) {
            activity.showFailedScreen("", "", "", "", round + 1);
            idle();
            activity.showPassRoundScreen();
            idle();
        }
    }

    /** The level is left, as the player leaves it, so that its timers stop before the next test. */
    @After
    public void leave() {
        screen.pause().stop().destroy();
    }

    /** Two seconds of Robolectric's clock, the main looper running the while. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Fragment current(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }
}
