package net.selvovex.mind.skillz.singleplayer;

import java.util.Map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.singleplayer.fragments.ImageMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level35Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level35Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level39Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level41Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.VibrationCountFragment;
import net.selvovex.mind.skillz.rcomponents.RImageView;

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
        // The count of the pulses felt, typed on the keypad once the pattern is over.
        recipes.put(VibrationCountFragment.class, player -> {
            for (int i = 0; i < 200 && (Boolean) LevelPlayer.field(player.current(), "inputLocked"); i++) {
                player.watch(100);
            }
            // Only the keypad's cards (the answer field comes to show the digits typed too).
            String typed = String.valueOf(LevelPlayer.field(player.current(), "expectedAnswer"));
            for (String key : (typed.replaceAll("(.)", "$1 ") + "OK").split(" ")) {
                for (View view : player.touchable()) {
                    if (view instanceof CardView && holds(view, key)) {
                        player.tap(view);
                        break;
                    }
                }
                player.watch(200);
            }
            player.watch(1500);
        });
        // Each of the round's three questions: the card with the count the question asks for
        // (counted in the sentence shown, as the player does).
        recipes.put(Level41Fragment.class, player -> {
            for (int question = 0; question < 3 && !player.roundEnded(); question++) {
                player.watch(1500);
                Object game = player.current();
                Object asked = ((android.util.SparseArray<?>) LevelPlayer.field(game, "questions"))
                        .get((Integer) LevelPlayer.field(game, "questionIndex"));
                String answer = (String) LevelPlayer.field(asked, "answer");
                for (View view : player.touchable()) {
                    if (view != player.current().getView() && holds(view, answer)) {
                        player.tap(view);
                        break;
                    }
                }
            }
            player.watch(1500);
        });
        // The card whose picture matches the one shown before it faded (as the player saw it).
        recipes.put(ImageMemoryFragment.class, player -> {
            player.watch(1000);
            Object answer = LevelPlayer.field(player.current(), "correctImageRes");
            for (View view : player.touchable()) {
                if (view instanceof RImageView && answer.equals(((RImageView) view).getBackgroundImageRes())) {
                    player.tap(view);
                    break;
                }
            }
            player.watch(1000);
        });
    }

    /** The view is or holds a text view that reads the text. */
    static boolean holds(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
