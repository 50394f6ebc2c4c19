package net.selvovex.mind.skillz.singleplayer;

import android.app.Fragment;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.Level31Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level33Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.RandomLinesTextView;
import net.selvovex.mind.skillz.singleplayer.fragments.ToneRecallFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesQ {

    private LevelRecipesQ() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Listens to the tones until the question shows, then taps the button of the highest or lowest one.
        recipes.put(ToneRecallFragment.class, player -> {
            Object game = player.current();
            for (int step = 0; step < 200 && (Boolean) LevelPlayer.field(game, "awaitingAnswer")
                    && !player.roundEnded(); step++) {
                player.watch(100);
            }
            if (!player.roundEnded()) {
                player.tap(((Fragment) game).getView()
                        .findViewById((Integer) LevelPlayer.field(game, "correctButtonId")));
                player.watch(500);
            }
        });
        // The picture tapped exactly as often as the rules said; the round is judged when its
        // time (a timer thread) has run out.
        recipes.put(Level33Fragment.class, player -> {
            int count = (Integer) LevelPlayer.field(player.current(), "expectedCount");
            for (int i = 0; i < count; i++) {
                player.tap(player.activity.findViewById(R.id.imageSwitcher1));
                LevelPlayer.idle(100);
            }
            waitReal(player, 45000);
        });
        // The button of the longest line's colour, three times (new lines after each).
        recipes.put(Level31Fragment.class, player -> {
            RandomLinesTextView lines = (RandomLinesTextView) LevelPlayer.field(player.current(), "buttonsView");
            for (int step = 0; step < 3 && !player.roundEnded(); step++) {
                player.watch(300);
                player.tap(player.activity.findViewById(lines.isBlackWinner() ? R.id.black_button
                        : lines.isGreenWinner() ? R.id.green_button : R.id.red_button));
            }
            player.watch(500);
        });
    }

    /** Lets the wall clock pass (for the games' timer threads) until the round ends. */
    static void waitReal(LevelPlayer player, long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !player.roundEnded(); ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            LevelPlayer.idle(20);
        }
    }
}
