package net.selvovex.mind.skillz.singleplayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BallPickFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardTapLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level30Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level30Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level73Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level73TextView;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberCardRoundFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TargetSumFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimingGameFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesD {

    private LevelRecipesD() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // A filled row that does not balance stays until the time is up, so the round is won: the
        // first round deals two numbers, their sum, "+" and "=", laid down as "a + b = sum".
        recipes.put(Level73Fragment.class, LevelRecipesD::layDownTheSum);
        // The ball-column games: each tap on the column adds the number beside the ball, a try
        // every two and a half seconds, until the sum passes or meets the target. (Robolectric may
        // leave the ball where it starts, so the sum can grow by as little as 1 a try.)
        for (Class<?> type : Arrays.asList(TimingGameFragment.class, Level30Fragment2.class, Level30Fragment.class,
                BallPickFragment.class, TargetSumFragment.class, NumberCardRoundFragment.class, CardTapLevelFragment.class)) {
            recipes.put(type, player -> {
                View column = player.activity.findViewById(R.id.layout_with_numbers);
                for (int step = 0; step < 1000 && !player.roundEnded(); step++) {
                    player.tap(column);
                    player.watch(250);
                }
            });
        }
    }

    static void layDownTheSum(LevelPlayer player) {
        for (View card : theSumInOrder(player.activity)) {
            player.tap(card);
            LevelPlayer.idle(500);
        }
    }

    /** The cards of the row in the order that lays down "a + b = sum". */
    static List<View> theSumInOrder(Activity activity) {
        ViewGroup top = activity.findViewById(R.id.top_layout);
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
        return Arrays.asList(numbers.get(0), plus, numbers.get(1), equals, numbers.get(2));
    }
}
