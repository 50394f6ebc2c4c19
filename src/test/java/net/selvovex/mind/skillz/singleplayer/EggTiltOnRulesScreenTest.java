package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.View;

import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Level 250 (AccelerometerEggFragment): the phone tilted while round 1's rules still show rolls
 * no egg, so once the round starts its first frame ends no round with a near-zero tick score.
 */
@RunWith(RobolectricTestRunner.class)
public class EggTiltOnRulesScreenTest {

    @Test
    public void aTiltOnTheRulesScreenHoldsNoEggInTheTarget() {
        ActivityController<? extends Activity> screen = LevelsTest.start(250);
        Activity activity = screen.get();
        // As the levels' recipe rolls the egg from the top-left corner to the middle and stops it.
        DisplayMetrics size = activity.getResources().getDisplayMetrics();
        float egg = size.widthPixels * 0.1f;
        float x = -8 * (size.widthPixels / 2f - 1.5f * egg) / 400;
        float y = 8 * (size.heightPixels / 2f - 1.5f * egg) / 400;
        for (int i = 0; i < 40; i++) {
            tilt(activity, i < 20 ? x : -x, i < 20 ? y : -y);
        }
        // Longer than round 1's 5 s hold.
        LevelPlayer.sleepReal(5500);
        BaseLevelFragment game = LevelPlayer.leaveTheRules(activity);
        View view = game.getView();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        LevelPlayer.idle(100);
        assertEquals(1, game.getCurrentRound());
        assertTrue("game screen", LevelPlayer.shown(activity) == game);
        screen.pause().stop().destroy();
    }

    private static void tilt(Activity activity, float x, float y) {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 9.8f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(System.nanoTime()).build());
        LevelPlayer.idle(20);
    }
}
