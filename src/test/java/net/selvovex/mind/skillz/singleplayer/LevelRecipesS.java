package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.view.View;

import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorRuleFragment3;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesS {

    private LevelRecipesS() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Level 77: each shown picture tapped as many times as its colour asks (red once, green twice).
        recipes.put(ColorRuleFragment3.class, LevelRecipesS::tapByColour);
    }

    private static void tapByColour(LevelPlayer player) {
        Object game = player.current();
        View content = player.current().getView().findViewById(R.id.percentLayout);
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            Object item = ((List<?>) field(game, "roundItems")).get((Integer) field(game, "itemIndex"));
            int taps = (Integer) field(item, "answerGroup");
            // The game counts a burst of taps by the wall clock: the last burst is left behind first.
            pause(350);
            for (int i = 0; i < taps; i++) {
                player.tap(content);
            }
            player.watch(800);
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
