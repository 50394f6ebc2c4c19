package net.selvovex.mind.skillz.singleplayer;

import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.Level64Fragment2;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesZ {

    private LevelRecipesZ() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Four cards above, one picture below: the card showing the same picture as the one below,
        // item after item.
        recipes.put(CardMatchFragment4.class, LevelRecipesZ::tapTheSamePicture);
        recipes.put(Level64Fragment2.class, LevelRecipesZ::tapTheSamePicture);
    }

    private static void tapTheSamePicture(LevelPlayer player) {
        View screen = player.current().getView();
        for (int step = 0; step < 10 && !player.roundEnded(); step++) {
            byte[] wanted = picture(screen.findViewById(R.id.squareImageView));
            for (int id : new int[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4}) {
                RImageView card = screen.findViewById(id);
                if (Arrays.equals(picture(card), wanted)) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(300);
        }
    }

    /** The picture an image view shows: its image file. */
    private static byte[] picture(RImageView view) {
        try (InputStream in = view.getResources().openRawResource(view.getBackgroundImageRes())) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
