package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.BalloonRuleFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorRuleFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level61Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level66Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level68Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level80Fragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesS {

    private LevelRecipesS() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Level 77: each shown picture tapped as many times as its colour asks (red once, green twice).
        recipes.put(ColorRuleFragment3.class, LevelRecipesS::tapByColour);
        // Level 84: the balloons of the rules' colour counted as they pass, the count typed and OK tapped.
        recipes.put(BalloonRuleFragment.class, player -> {
            Object game = player.current();
            player.watch(500);
            for (int i = 0; i < 100 && (Boolean) field(game, "animating"); i++) {
                player.watch(200);
            }
            LevelRecipesJ.typeOnTheKeypad(player, String.valueOf(field(game, "matchCount")));
        });
        // Level 66: every face of the kind the rules name tapped, once the cards have come in.
        recipes.put(Level66Fragment.class, player -> {
            Object game = player.current();
            for (int i = 0; i < 100 && (Boolean) field(game, "inputLocked"); i++) {
                player.watch(200);
            }
            for (Object card : new ArrayList<>((Collection<?>) field(game, "pendingCards"))) {
                player.tap((View) card);
                player.watch(200);
            }
            player.watch(3000);
        });
        // Level 68: the number hidden in each picture typed and OK tapped, picture by picture.
        recipes.put(Level68Fragment.class, player -> {
            Object game = player.current();
            for (int i = 0; i < 20 && !player.roundEnded(); i++) {
                Object item = ((List<?>) field(game, "items")).get((Integer) field(game, "itemIndex"));
                LevelRecipesJ.typeOnTheKeypad(player, String.valueOf(field(item, "answer")));
            }
        });
        // Level 61: the ball that bounces the fastest tapped (its row), once all the balls are in.
        recipes.put(Level61Fragment2.class, player -> {
            Object game = player.current();
            for (int i = 0; i < 100 && !(Boolean) field(game, "timerRunning"); i++) {
                player.watch(200);
            }
            player.watch(1000);
            player.tap((View) ((View) field(game, "correctBall")).getParent());
            player.watch(1000);
            // The lowest rows of balls lie below the default screen (layout not yet mended): a tap
            // there misses, and the round is ended as the default player ends it.
            if (!player.roundEnded()) {
                player.tapInTurn();
            }
        });
        // Level 80: each top card sent by its arrow to the side of its group (its type, 0 left, 1 right).
        recipes.put(Level80Fragment.class, player -> {
            LevelPlayer.idle(500);
            for (int i = 0; i < 60 && !player.roundEnded(); i++) {
                List<?> cards = (List<?>) field(player.current(), "cards");
                int top = (Integer) field(field(player.current(), "swipeStack"), "currentPosition");
                if (top < cards.size()) {
                    int side = (Integer) field(cards.get(top), "type");
                    player.tap(player.activity.findViewById(side == 0 ? R.id.left_arrow : R.id.right_arrow));
                }
                LevelPlayer.idle(400);
            }
        });
    }

    private static void tapByColour(LevelPlayer player) {
        Object game = player.current();
        View content = player.current().getView().findViewById(R.id.percentLayout);
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            Object item = ((List<?>) field(game, "roundItems")).get((Integer) field(game, "itemIndex"));
            int taps = (Integer) field(item, "answerGroup");
            // The game counts a burst of taps by the wall clock: the last burst is left behind first.
            LevelPlayer.sleepReal(350);
            for (int i = 0; i < taps; i++) {
                player.tap(content);
            }
            player.watch(800);
        }
    }
}
