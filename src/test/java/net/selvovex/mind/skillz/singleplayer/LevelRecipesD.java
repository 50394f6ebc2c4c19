package net.selvovex.mind.skillz.singleplayer;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMathFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.DateMathLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.DateQuizFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlagMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level100Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level100Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level158Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level32Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level73Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level73TextView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level84Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level88Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MathCardQuizFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MathPuzzleFragment;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesD {

    private LevelRecipesD() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Games behind the app's click throttle: one click per 200 ms of the wall clock, while the
        // player's taps are 250 ms apart on Robolectric's clock and only a few ms apart on the wall.
        for (Class<?> type : Arrays.asList(CardMathFragment.class, DateMathLevelFragment.class,
                DateQuizFragment.class, FlagMatchFragment.class, Level100Fragment.class,
                Level100Fragment2.class, Level158Fragment.class, Level32Fragment.class,
                Level84Fragment.class, Level88Fragment.class, MathCardQuizFragment.class,
                MathPuzzleFragment.class)) {
            recipes.put(type, LevelRecipesD::tapInTurnPastThrottle);
        }
        // A filled row that does not balance stays until the time is up, so the round is won: the
        // first round deals two numbers, their sum, "+" and "=", laid down as "a + b = sum".
        recipes.put(Level73Fragment.class, player -> {
            ViewGroup top = player.activity.findViewById(R.id.top_layout);
            List<Level73TextView> numbers = new ArrayList<>();
            View plus = null;
            View equals = null;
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
                LevelPlayer.idle(500);
            }
        });
    }

    /** LevelPlayer.tapInTurn, with the throttle's last click cleared before each tap. */
    private static void tapInTurnPastThrottle(LevelPlayer player) {
        for (int step = 0; step < 240 && !player.roundEnded(); step++) {
            List<View> views = player.touchable();
            if (!views.isEmpty()) {
                clearThrottle();
                player.tap(views.get(player.taps % views.size()));
            }
            LevelPlayer.idle(250);
        }
    }

    private static void clearThrottle() {
        try {
            Field last = ClickThrottle.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
