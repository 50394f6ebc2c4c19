package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.view.View;

import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment9;
import net.selvovex.mind.skillz.singleplayer.fragments.Level61Fragment2;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesX {

    private LevelRecipesX() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Balls sliding from side to side: once all of them move, the row of the fastest one (the
        // shortest slide, as seen) is tapped.
        recipes.put(Level61Fragment2.class, player -> {
            for (int i = 0; i < 100 && !(Boolean) field(player.current(), "timerRunning"); i++) {
                player.watch(50);
            }
            View fastest = null;
            for (Object ball : (List<?>) field(player.current(), "balls")) {
                if (fastest == null || ((View) ball).getAnimation().getDuration() < fastest.getAnimation().getDuration()) {
                    fastest = (View) ball;
                }
            }
            player.tap((View) fastest.getParent());
            player.watch(1000);
        });
        // Cards lit up, then dealt again blank: the lit ones are tapped.
        recipes.put(CardMemoryFragment9.class, player -> LevelRecipesI.tapRemembered(player, "correctIds"));
    }
}
