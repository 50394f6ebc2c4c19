package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorRuleFragment2;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesT {

    private LevelRecipesT() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Level 372: of the six cards, the one whose colour the rule names (or, told not to, another).
        recipes.put(ColorRuleFragment2.class, LevelRecipesT::tapNamedColourOfSix);
    }

    private static void tapNamedColourOfSix(LevelPlayer player) {
        Object game = player.current();
        View screen = player.current().getView();
        SparseArray<?> names = (SparseArray<?>) field(game, "buttonNames");
        SparseArray<?> colours = (SparseArray<?>) field(game, "buttonColors");
        int[] cards = {R.id.card_left, R.id.card_right, R.id.card_topLeft, R.id.card_topRight,
                R.id.card_bottomLeft, R.id.card_bottomRight};
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            String rule = ((TextView) screen.findViewById(R.id.text_textView)).getText().toString();
            int named = 0;
            for (int i = 0; i < names.size(); i++) {
                if (rule.contains(names.valueAt(i).toString())) {
                    named = (Integer) colours.get(names.keyAt(i));
                }
            }
            boolean not = rule.startsWith("Do not");
            for (int id : cards) {
                CardView card = screen.findViewById(id);
                if ((card.getCardBackgroundColor().getDefaultColor() == named) != not) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(1500);
        }
    }
}
