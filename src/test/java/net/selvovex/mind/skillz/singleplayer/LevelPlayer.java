package net.selvovex.mind.skillz.singleplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.ArrowBalloonFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BalloonArrowFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BalloonLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BalloonPickFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FailedFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FirstScreenFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelSuccessFragment;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;

/**
 * Plays a level's first round as a player does: by touches on the views of the level's own game
 * screen. By default the touchable views are tapped in turn until the round ends; a level whose
 * game ends a round only on a particular play has a recipe, found by its game fragment's class.
 */
final class LevelPlayer {

    interface Recipe {
        void play(LevelPlayer player);
    }

    static final Map<Class<?>, Recipe> RECIPES = new HashMap<>();

    static {
        LevelRecipesA.register(RECIPES);
        LevelRecipesB.register(RECIPES);
        LevelRecipesC.register(RECIPES);
        LevelRecipesD.register(RECIPES);
        LevelRecipesE.register(RECIPES);
        LevelRecipesF.register(RECIPES);
        LevelRecipesG.register(RECIPES);
        LevelRecipesH.register(RECIPES);
        LevelRecipesI.register(RECIPES);
        LevelRecipesJ.register(RECIPES);
        LevelRecipesK.register(RECIPES);
        LevelRecipesL.register(RECIPES);
        LevelRecipesM.register(RECIPES);
        LevelRecipesN.register(RECIPES);
        LevelRecipesO.register(RECIPES);
        LevelRecipesP.register(RECIPES);
        LevelRecipesQ.register(RECIPES);
        LevelRecipesR.register(RECIPES);
        LevelRecipesS.register(RECIPES);
        LevelRecipesT.register(RECIPES);
        LevelRecipesU.register(RECIPES);
        LevelRecipesV.register(RECIPES);
        LevelRecipesW.register(RECIPES);
        LevelRecipesX.register(RECIPES);
        LevelRecipesY.register(RECIPES);
        LevelRecipesZ.register(RECIPES);
    }

    /**
     * Games whose animations run for seconds while the player plays (the balloons rise): their
     * frames are shown as the clock runs, where Robolectric would run them to their end at once.
     */
    static final Set<Class<?>> FRAME_BY_FRAME = new HashSet<>(Arrays.asList(BalloonLevelFragment.class,
            BalloonArrowFragment.class, BalloonPickFragment.class, ArrowBalloonFragment.class));

    final Activity activity;
    int taps;

    private final BaseLevelFragment game;
    private final int firstRound;

    LevelPlayer(Activity activity) {
        this.activity = activity;
        game = (BaseLevelFragment) current();
        firstRound = game.getCurrentRound();
    }

    /** Plays until the round ends (or a minute of play has passed). */
    void playFirstRound() {
        Recipe recipe = RECIPES.get(current().getClass());
        if (recipe != null) {
            recipe.play(this);
        } else {
            tapInTurn();
        }
    }

    /** Taps the touchable views of the game screen in turn, a quarter second apart, watching the screen. */
    void tapInTurn() {
        for (int step = 0; step < 240 && !roundEnded(); step++) {
            List<View> views = touchable();
            if (!views.isEmpty()) {
                tap(views.get(taps % views.size()));
            }
            watch(250);
        }
    }

    /**
     * Watches the screen: the window is drawn every frame, as a display does, so that what moves
     * in the views' drawing (view animations, views that move their content in onDraw) moves on.
     */
    void watch(long millis) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis && !roundEnded(); t += 25) {
            drawFrame(window, canvas);
            idle(25);
        }
    }

    /**
     * Draws the window as a display's frame does: at the frame's time (the time that view
     * animations are run by), which a bare draw of the window leaves where the last layout set it.
     */
    static void drawFrame(View window, Canvas canvas) {
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(window);
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        window.draw(canvas);
    }

    /** Lets the wall clock pass for the games' timer threads, the main looper running with it. */
    static void waitReal(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            sleepReal(20);
            idle(20);
        }
    }

    /** Lets the wall clock pass, the main looper standing. */
    static void sleepReal(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    Fragment current() {
        return shown(activity);
    }

    /** The screen the level's frame shows. */
    static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** The rules screen tapped away (it takes taps 450 ms after it appears): the round's game shows. */
    static BaseLevelFragment leaveTheRules(Activity activity) {
        assertTrue("rules screen", shown(activity) instanceof FirstScreenFragment);
        idle(500);
        activity.findViewById(R.id.bg_layout).performClick();
        idle(0);
        assertTrue("game screen", shown(activity) instanceof BaseLevelFragment);
        return (BaseLevelFragment) shown(activity);
    }

    /**
     * Round after round, from its rules screen, played (LevelPlayer) and won, until the success
     * screen shows or the given number of rounds is won.
     */
    static void winRounds(Activity activity, int most) {
        for (int round = 1; round <= most && !(shown(activity) instanceof LevelSuccessFragment); round++) {
            leaveTheRules(activity);
            LevelPlayer player = new LevelPlayer(activity);
            player.playFirstRound();
            assertTrue("round " + round + " won", player.roundWon());
            idle(2000);
        }
    }

    /**
     * The round is over when the game screen has given way to the frame's next, failed or success
     * screen, or has gone on to its next round (some games pass a round without the rules screen).
     */
    boolean roundEnded() {
        // A moment with no fragment shown is no end of the round.
        Fragment shown = current();
        return shown != null && (!(shown instanceof BaseLevelFragment)
                || shown == game && game.getCurrentRound() != firstRound);
    }

    /**
     * The round is won: the success screen, or the level gone on to its next round (its rules
     * screen or its game); the failed screen is no win.
     */
    boolean roundWon() {
        Fragment shown = current();
        return shown instanceof LevelSuccessFragment || shown != null && !(shown instanceof FailedFragment)
                && game.getCurrentRound() != firstRound;
    }

    /** The views of the given type in the tree, in the order of the layout. */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (view == null) {
            return out;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The shown, enabled views of the game screen that take a click or a touch. */
    List<View> touchable() {
        List<View> out = new ArrayList<>();
        collect(current().getView(), out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (view.isEnabled() && (view.isClickable() || hasTouchListener(view) || handlesTouches(view))) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static boolean handlesTouches(View view) {
        for (Class<?> type = view.getClass(); !type.getName().startsWith("android"); type = type.getSuperclass()) {
            try {
                type.getDeclaredMethod("onTouchEvent", MotionEvent.class);
                return true;
            } catch (NoSuchMethodException e) {
                // not this class
            }
        }
        return false;
    }

    private static boolean hasTouchListener(View view) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listeners = info.get(view);
            if (listeners == null) {
                return false;
            }
            Field touch = listeners.getClass().getDeclaredField("mOnTouchListener");
            touch.setAccessible(true);
            return touch.get(listeners) != null;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger down and up on the middle of the view, through the window as on a screen. */
    void tap(View view) {
        swipe(view, 0, 0);
    }

    /**
     * A finger put on the middle of the view and drawn by (dx, dy) pixels in a few steps, through
     * the window as on a screen.
     */
    void swipe(View view, float dx, float dy) {
        float[] at = fingerDown(view);
        long time = SystemClock.uptimeMillis();
        touchEvent(time, time, MotionEvent.ACTION_DOWN, at[0], at[1]);
        for (int i = 1; i <= 5; i++) {
            idle(10);
            touchEvent(time, time + 10 * i, MotionEvent.ACTION_MOVE, at[0] + dx * i / 5, at[1] + dy * i / 5);
        }
        touchEvent(time, time + 60, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy);
        idle(0);
    }

    /**
     * A finger down on the middle of the view and lifted after heldMillis, through the window, with
     * no time given to the main looper: the click that the touch posts waits in the queue.
     */
    void touchWithoutWaiting(View view, long heldMillis) {
        float[] at = fingerDown(view);
        long time = SystemClock.uptimeMillis();
        touchEvent(time, time, MotionEvent.ACTION_DOWN, at[0], at[1]);
        touchEvent(time, time + heldMillis, MotionEvent.ACTION_UP, at[0], at[1]);
    }

    /** A touch counted and let through the click throttle; where on the window the view's middle is. */
    private float[] fingerDown(View view) {
        taps++;
        // The app's click throttle times clicks by the wall clock, the player by Robolectric's
        // clock: each touch comes after the throttle's 200 ms, as a player's touches do.
        try {
            Field last = ClickThrottle.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        int[] place = new int[2];
        view.getLocationInWindow(place);
        return new float[]{place[0] + view.getWidth() / 2f, place[1] + view.getHeight() / 2f};
    }

    private void touchEvent(long downTime, long eventTime, int action, float x, float y) {
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
    }

    /** A field of the game (or of one of its parts), as a player who watched the screen knows it. */
    static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // a superclass's
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
