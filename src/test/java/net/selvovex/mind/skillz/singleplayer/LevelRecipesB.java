package net.selvovex.mind.skillz.singleplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.AccelerometerEggFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.AccelerometerLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSlideFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.DiceSwipeFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.EggBalanceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level16Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level37Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level46Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level46Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level65Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level9Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeMathFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeSortFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TiltEggFragment;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesB {

    private LevelRecipesB() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // The card stacks: each top card swiped to the left until a wrong one (or the empty stack)
        // ends the round, then the screen tapped once it says tap to continue.
        for (Class<?> stack : new Class<?>[]{SwipeCardGameFragment.class, SwipeCardFragment.class,
                SwipeCardsFragment.class, SwipeCardsFragment2.class, SwipeCardsFragment3.class,
                SwipeCardsGameFragment.class, SwipeCardFragment2.class, SwipeMathFragment.class,
                SwipeMemoryFragment.class, CardSwipeFragment.class, CardSwipeFragment2.class,
                CardSwipeFragment3.class, CardSwipeFragment4.class, DiceSwipeFragment.class}) {
            recipes.put(stack, LevelRecipesB::swipeCards);
        }
        // The tilt levels: the egg, one egg in from the top-left corner, rolled to the middle of
        // the screen and held there (or, in level 331, into the square on its way).
        for (Class<?> tilt : new Class<?>[]{TiltEggFragment.class, AccelerometerLevelFragment.class,
                AccelerometerEggFragment.class, EggBalanceFragment.class, Level37Fragment.class}) {
            recipes.put(tilt, LevelRecipesB::rollEggToTheMiddle);
        }
        // The rows of colours: the top row swiped to the left until a wrong one (or the empty
        // list) ends the round.
        for (Class<?> rows : new Class<?>[]{Level16Fragment.class, SwipeSortFragment.class, SwipeMatchFragment.class}) {
            recipes.put(rows, LevelRecipesB::swipeRows);
        }
        // The balloons: pressed (too briefly) and let go.
        recipes.put(Level46Fragment.class, LevelRecipesB::pressTheBalloon);
        recipes.put(Level46Fragment2.class, LevelRecipesB::pressTheBalloon);
        // The shapes: each dragged into the corner of its colour, the top one first.
        recipes.put(Level65Fragment.class, LevelRecipesB::dragShapesToCorners);
        // The slide shows (timed by the wall clock) are watched, then the count is typed on the
        // ask screen's keypad and sent.
        recipes.put(Level9Fragment.class, LevelRecipesB::watchSlidesThenAnswer);
        recipes.put(CardSlideFragment.class, LevelRecipesB::watchSlidesThenAnswer);
    }

    private static void swipeCards(LevelPlayer player) {
        View stack = player.activity.findViewById(R.id.swipeStack);
        TextView next = player.activity.findViewById(R.id.tap_to_continue_textView);
        for (int step = 0; step < 120 && !player.roundEnded(); step++) {
            if (next.isShown() && next.length() > 0) {
                player.tap(stack);
            } else {
                player.swipe(stack, -stack.getWidth() / 2f, 0);
            }
            LevelPlayer.idle(250);
        }
    }

    private static void swipeRows(LevelPlayer player) {
        ViewGroup list = player.activity.findViewById(R.id.recyclerView);
        for (int step = 0; step < 120 && !player.roundEnded(); step++) {
            View row = list.getChildAt(0);
            if (row != null) {
                player.swipe(row, -row.getWidth() * 0.7f, 0);
            }
            LevelPlayer.idle(500);
        }
    }

    private static void pressTheBalloon(LevelPlayer player) {
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            player.tap(player.activity.findViewById(R.id.ballView));
            LevelPlayer.idle(1000);
        }
    }

    private static void dragShapesToCorners(LevelPlayer player) {
        ViewGroup shapes = player.current().getView().findViewById(R.id.frameLayout);
        int[] corners = {R.id.left_top_layout, R.id.right_top_layout, R.id.right_bottom_layout, R.id.left_bottom_layout};
        int width = player.activity.getResources().getDisplayMetrics().widthPixels;
        int height = player.activity.getResources().getDisplayMetrics().heightPixels;
        for (int i = shapes.getChildCount() - 1; i >= 0 && !player.roundEnded(); i--) {
            View shape = shapes.getChildAt(i);
            // The shape's colour (art only) tells its corner.
            Rect corner = new Rect();
            player.activity.findViewById(corners[(int) field(shape, "cornerIndex")]).getGlobalVisibleRect(corner);
            // Its top left put in the corner near the screen's edge, within the bounds the drag keeps to.
            float x = corner.left < width / 2 ? corner.left + 4 : width - shape.getWidth() - 16;
            float y = corner.top < height / 2 ? corner.top + 4 : height - shape.getHeight() - 16;
            player.swipe(shape, x - shape.getX(), y - shape.getY());
            LevelPlayer.idle(100);
        }
        if (!player.roundEnded()) {
            player.tap(shapes.getChildAt(0));
        }
    }

    /**
     * Tilts the phone one way for a while and back as long, so the egg rolls from its start to the
     * middle of the screen and stops there; then holds the phone still (the hold is timed by the
     * wall clock).
     */
    private static void rollEggToTheMiddle(LevelPlayer player) {
        DisplayMetrics screen = player.activity.getResources().getDisplayMetrics();
        float egg = screen.widthPixels * 0.1f;
        // Each reading adds half of it to the speed, and a quarter of the speed to the place: n
        // readings of a and n of -a move the egg by -a * n * n / 8 and stop it (the y reading is
        // taken negated).
        int n = 20;
        float x = -8 * (screen.widthPixels / 2f - 1.5f * egg) / (n * n);
        float y = 8 * (screen.heightPixels / 2f - 1.5f * egg) / (n * n);
        for (int i = 0; i < 2 * n; i++) {
            tilt(player, i < n ? x : -x, i < n ? y : -y);
        }
        // Robolectric draws no frames, so the game's view (which times the hold as it draws) is
        // drawn here as the display would.
        View game = player.current().getView();
        Canvas frame = new Canvas(Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && !player.roundEnded(); i++) {
            tilt(player, 0, 0);
            LevelPlayer.sleepReal(50);
            game.draw(frame);
        }
    }

    private static void watchSlidesThenAnswer(LevelPlayer player) {
        Class<?> slides = player.current().getClass();
        for (int i = 0; i < 600 && slides.isInstance(player.current()); i++) {
            LevelPlayer.sleepReal(50);
            LevelPlayer.idle(50);
        }
        player.tapInTurn();
    }

    private static void tilt(LevelPlayer player, float x, float y) {
        SensorManager sensors = (SensorManager) player.activity.getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, 9.8f}).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                .setTimestamp(System.nanoTime()).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        player.taps++;
        LevelPlayer.idle(20);
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
