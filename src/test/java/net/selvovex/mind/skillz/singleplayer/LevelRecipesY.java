package net.selvovex.mind.skillz.singleplayer;

import java.util.Map;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesY {

    private LevelRecipesY() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
    }
}
