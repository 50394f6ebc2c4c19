package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.AccelerometerLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFragment;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesW {

    private LevelRecipesW() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Each question's time worked out from its text (a 12-hour clock), its hours and minutes
        // typed on the keyboard (key presses through the window to the focused field), then OK;
        // the next question slides in.
        recipes.put(LevelFragment.class, player -> {
            TextView question = player.activity.findViewById(R.id.text_textView);
            for (int i = 0; i < 6 && !player.roundEnded(); i++) {
                String asked = question.getText().toString();
                Matcher time = Pattern.compile("(\\d+):(\\d+)").matcher(asked);
                Matcher minutes = Pattern.compile("(\\d+) minutes").matcher(asked);
                time.find();
                minutes.find();
                int answer = Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2))
                        + (asked.contains("was it") ? -1 : 1) * Integer.parseInt(minutes.group(1));
                answer = (answer % 720 + 720) % 720;
                LevelRecipesL.type(player, player.activity.findViewById(R.id.hours_editText),
                        String.valueOf(answer < 60 ? 12 : answer / 60));
                LevelRecipesL.type(player, player.activity.findViewById(R.id.minutes_editText), String.valueOf(answer % 60));
                player.tap(player.activity.findViewById(R.id.ok_card_view));
                for (int k = 0; k < 40 && !player.roundEnded() && (asked.equals(question.getText().toString())
                        || (Boolean) field(player.current(), "inputLocked")); k++) {
                    player.watch(50);
                }
            }
        });
        // The egg rolled from its corner down into the red circle, left of and below the black
        // square (which sits just above the circle's middle), and held there until the round ends.
        recipes.put(AccelerometerLevelFragment.class, player -> {
            Object game = player.current();
            int egg = (int) field(game, "eggSize");
            int width = (int) field(game, "screenWidth");
            int height = (int) field(game, "screenHeight");
            // n readings of a and n of -a move the egg by a * n * n / 8 and stop it (see LevelRecipesB).
            int n = 20;
            float dx = width / 4f - egg / 2f - (float) field(game, "eggX");
            float dy = height / 2f + width / 8f - egg / 2f - (float) field(game, "eggY");
            for (int i = 0; i < 2 * n; i++) {
                tilt(player, (i < n ? -8 : 8) * dx / (n * n), (i < n ? 8 : -8) * dy / (n * n));
            }
            for (int i = 0; i < 400 && !player.roundEnded(); i++) {
                tilt(player, 0, 0);
                LevelRecipesQ.waitReal(player, 30);
                player.watch(25);
            }
        });
    }

    /** The phone held tilted: one accelerometer reading (x, y) sent to the game. */
    private static void tilt(LevelPlayer player, float x, float y) {
        SensorManager sensors = (SensorManager) player.activity.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, 9.8f})
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(System.nanoTime()).build());
        player.taps++;
        LevelPlayer.idle(20);
    }
}
