package net.selvovex.mind.skillz.singleplayer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.CategoryGuessFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CategoryGuessFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.DirectionMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.EquationCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlakeCountFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlakeCountFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.FlakeCountFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.FourChoiceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FruitMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level123Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level175Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level53Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level53Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level73TextView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level80Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level89Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFiftyEightFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelNinetyFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MathPuzzleFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.WeekdayCalculationFragment;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesF {

    private LevelRecipesF() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Levels 50, 175, 218, 293: the flakes fall (moved in the view's drawing), then a count is
        // typed on the level's keypad and sent with OK.
        recipes.put(FlakeCountFragment.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(FlakeCountFragment2.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(FlakeCountFragment3.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(Level175Fragment.class, LevelRecipesF::tapInTurnWatching);
        // Levels 58, 207, 296, 373: a picture goes to one of four category cards; a right one
        // slides out (a view animation) before the next picture comes.
        recipes.put(LevelFiftyEightFragment.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(DirectionMemoryFragment.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(CategoryGuessFragment.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(CategoryGuessFragment2.class, LevelRecipesF::tapInTurnWatching);
        // Levels 90, 289: a picture is matched among three; a right one slides the next in.
        recipes.put(LevelNinetyFragment.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(FruitMatchFragment.class, LevelRecipesF::tapInTurnWatching);
        // Levels 53, 217: the memorized cards slide away before the cards to choose from come.
        recipes.put(Level53Fragment.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(Level53Fragment2.class, LevelRecipesF::tapInTurnWatching);
        // Level 248: a right card slides the next picture in; answers wait for it.
        recipes.put(Level123Fragment3.class, LevelRecipesF::tapInTurnWatching);
        // Level 80: the arrows send the top card of the stack left or right.
        recipes.put(Level80Fragment.class, LevelRecipesF::tapInTurnWatching);
        // Levels 89, 210, 223, 323: plain taps, let through the app's click throttle (see
        // tapInTurnWatching).
        recipes.put(Level89Fragment.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(WeekdayCalculationFragment.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(MathPuzzleFragment2.class, LevelRecipesF::tapInTurnWatching);
        recipes.put(FourChoiceFragment.class, LevelRecipesF::tapInTurnWatching);
        // Level 138: the cards are moved down in the order of an equation that holds; the first
        // round shows "a + b = c" in pieces, the largest number being the sum. (A wrong equation
        // only waits for the timer.)
        recipes.put(EquationCardFragment.class, player -> {
            ViewGroup top = player.activity.findViewById(R.id.top_layout);
            List<Level73TextView> numbers = new ArrayList<>();
            Level73TextView plus = null;
            Level73TextView equals = null;
            for (int i = 0; i < top.getChildCount(); i++) {
                Level73TextView card = (Level73TextView) top.getChildAt(i);
                if (card.isEquals()) {
                    equals = card;
                } else if (card.isDigit()) {
                    numbers.add(card);
                } else {
                    plus = card;
                }
            }
            numbers.sort(Comparator.comparingInt(Level73TextView::getNumber));
            for (View card : Arrays.asList(numbers.get(0), plus, numbers.get(1), equals, numbers.get(2))) {
                player.tap(card);
                LevelPlayer.idle(400);
            }
        });
    }

    /**
     * As LevelPlayer.tapInTurn, with the screen watched between the taps. The app's click throttle
     * (200 ms) counts real time, of which little passes between two simulated taps a quarter
     * second apart, so it is told before each tap that the time has passed.
     */
    private static void tapInTurnWatching(LevelPlayer player) {
        for (int step = 0; step < 240 && !player.roundEnded(); step++) {
            List<View> views = player.touchable();
            if (!views.isEmpty()) {
                setLastClickTime(0);
                player.tap(views.get(player.taps % views.size()));
            }
            watch(player, 250);
        }
    }

    private static void setLastClickTime(long time) {
        try {
            Field last = ClickThrottle.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, time);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Watches the screen: the window is drawn every frame, as a display does, so that what moves
     * in the views' drawing (view animations, views that move their content in onDraw) moves on.
     */
    private static void watch(LevelPlayer player, long millis) {
        View window = player.activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis && !player.roundEnded(); t += 25) {
            window.draw(canvas);
            LevelPlayer.idle(25);
        }
    }
}
