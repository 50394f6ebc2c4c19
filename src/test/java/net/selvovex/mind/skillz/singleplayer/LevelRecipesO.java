package net.selvovex.mind.skillz.singleplayer;

import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFragment2;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesO {

    private LevelRecipesO() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        recipes.put(LevelFragment2.class, LevelRecipesO::cardLikeTheSquare);
    }

    /**
     * For each item, the card that shows the square's picture (the placeholder pictures are told
     * apart by name: the square's "..._correct" is the card's "..._1").
     */
    private static void cardLikeTheSquare(LevelPlayer player) {
        for (int item = 0; item < 6 && !player.roundEnded(); item++) {
            RImageView square = player.activity.findViewById(R.id.squareImageView);
            String wanted = player.activity.getResources().getResourceEntryName(square.getBackgroundImageRes())
                    .replaceAll("_correct$", "_1");
            for (int id : new int[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4}) {
                RImageView card = player.activity.findViewById(id);
                if (player.activity.getResources().getResourceEntryName(card.getBackgroundImageRes()).equals(wanted)) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(500);
        }
    }
}
