package net.selvovex.mind.skillz.singleplayer;

import java.util.Map;

import net.selvovex.mind.skillz.singleplayer.fragments.EquationCardFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesF {

    private LevelRecipesF() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Level 138 is level 73's equation game: a wrong equation only waits for the timer.
        recipes.put(EquationCardFragment.class, LevelRecipesD::layDownTheSum);
    }
}
