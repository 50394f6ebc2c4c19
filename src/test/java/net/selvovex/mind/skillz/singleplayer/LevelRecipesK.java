package net.selvovex.mind.skillz.singleplayer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment15;
import net.selvovex.mind.skillz.singleplayer.fragments.CardTapTimerFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.EggPuzzleFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level102Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level102Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level228Fragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesK {

    private LevelRecipesK() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Odd rounds ask for the biggest triangle: the card numbered 1.
        recipes.put(CardTapTimerFragment.class, player -> {
            for (View card : player.touchable()) {
                if (card instanceof ViewGroup && "1".equals(String.valueOf(((ViewGroup) card).getChildAt(0).getTag()))) {
                    player.tap(card);
                    return;
                }
            }
        });
        // Three white eggs make the top sum, two black and a white the middle one, green and black the bottom one.
        recipes.put(EggPuzzleFragment.class, player -> {
            int white = number(player, R.id.result_text_up) / 3;
            int black = (number(player, R.id.result_text_middle) - white) / 2;
            int green = number(player, R.id.result_text_down) - black;
            for (int i = 0; i < green; i++) {
                player.tap(player.activity.findViewById(R.id.plus_button));
            }
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            player.watch(1000);
        });
        recipes.put(Level228Fragment.class, LevelRecipesK::tapSingleCard);
        for (Class<?> type : new Class<?>[]{Level102Fragment.class, Level102Fragment3.class, CardMatchFragment15.class}) {
            recipes.put(type, LevelRecipesK::sameOrNot);
        }
    }

    private static int number(LevelPlayer player, int id) {
        return Integer.parseInt(((TextView) player.activity.findViewById(id)).getText().toString().trim());
    }

    /** Taps the card whose picture no other card shows. */
    private static void tapSingleCard(LevelPlayer player) {
        Map<Integer, Integer> counts = new HashMap<>();
        List<View> cards = player.touchable();
        for (View card : cards) {
            Integer picture = cardPicture(card);
            if (picture != null) {
                counts.merge(picture, 1, Integer::sum);
            }
        }
        for (View card : cards) {
            Integer picture = cardPicture(card);
            if (picture != null && counts.get(picture) == 1) {
                player.tap(card);
                player.watch(500);
                return;
            }
        }
    }

    private static Integer cardPicture(View card) {
        if (card instanceof ViewGroup && ((ViewGroup) card).getChildCount() > 0
                && ((ViewGroup) card).getChildAt(0) instanceof RImageView) {
            return ((RImageView) ((ViewGroup) card).getChildAt(0)).getBackgroundImageRes();
        }
        return null;
    }

    /** Each pair of pictures in turn: the true card when the two are the same, the false card when not. */
    private static void sameOrNot(LevelPlayer player) {
        for (int card = 0; card < 12 && !player.roundEnded(); card++) {
            boolean same = picture(player, R.id.imageView1) == picture(player, R.id.imageView2);
            player.tap(player.activity.findViewById(same ? R.id.true_card_view : R.id.false_card_view));
            player.watch(1500);
        }
    }

    private static int picture(LevelPlayer player, int id) {
        return shadowOf(((ImageView) player.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
