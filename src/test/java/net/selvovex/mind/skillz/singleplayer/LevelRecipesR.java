package net.selvovex.mind.skillz.singleplayer;

import java.util.Map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.selvovex.mind.skillz.singleplayer.fragments.Level35Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level35Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level39Fragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesR {

    private LevelRecipesR() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // The first round asks for the card with the biggest triangle, once the cards are laid out.
        LevelPlayer.Recipe biggest = player -> {
            player.watch(500);
            View card = null;
            float size = 0;
            for (View view : player.touchable()) {
                View shape = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
                        ? ((ViewGroup) view).getChildAt(0) : null;
                if (shape instanceof TextView && ((TextView) shape).getTextSize() > size) {
                    size = ((TextView) shape).getTextSize();
                    card = view;
                }
            }
            player.tap(card);
            player.watch(500);
        };
        recipes.put(Level35Fragment.class, biggest);
        recipes.put(Level35Fragment2.class, biggest);
        // The cards from 1 up to 15 in turn (their pictures show the numbers their texts hold).
        recipes.put(Level39Fragment.class, player -> {
            player.watch(500);
            for (int number = 1; number <= 15 && !player.roundEnded(); number++) {
                for (View view : player.touchable()) {
                    if (view instanceof TextView && String.valueOf(number).equals(((TextView) view).getText().toString())) {
                        player.tap(view);
                        break;
                    }
                }
                player.watch(300);
            }
            player.watch(500);
        });
    }
}
