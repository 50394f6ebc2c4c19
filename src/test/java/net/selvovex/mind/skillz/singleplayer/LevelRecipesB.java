package net.selvovex.mind.skillz.singleplayer;

import android.view.View;
import android.widget.TextView;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.DiceSwipeFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeMathFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeMemoryFragment;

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
}
