package net.selvovex.mind.skillz.singleplayer;

import android.view.View;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.rcomponents.CircleColorTextView;
import net.selvovex.mind.skillz.rcomponents.SquareColorTextView;
import net.selvovex.mind.skillz.rcomponents.ToggleCircleImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.CardGridFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorTileFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level146Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level171CardView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level171Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level78CardView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level78Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94CardView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94Fragment5;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94Fragment6;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94Fragment7;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedCardGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedCardGridFragment2;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesE {

    private LevelRecipesE() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        for (Class<?> type : new Class<?>[]{Level94Fragment.class, Level94Fragment2.class, Level94Fragment3.class,
                Level94Fragment4.class, Level94Fragment5.class, Level94Fragment6.class, Level94Fragment7.class,
                Level78Fragment.class, Level171Fragment.class}) {
            recipes.put(type, LevelRecipesE::matchPairs);
        }
        for (Class<?> type : new Class<?>[]{CardGridFragment.class, TimedCardGridFragment2.class, Level146Fragment.class}) {
            recipes.put(type, LevelRecipesE::sweepGrey);
        }
        // The first round asks for every circle black.
        recipes.put(ColorTileFragment.class, player -> player.touchable().forEach(tile -> tapTo(player, tile, 0)));
        recipes.put(TimedCardGameFragment.class, player -> player.touchable().forEach(tile -> tapTo(player, tile, 0)));
    }

    /** Waits for the cards to be dealt, then taps the cards of each pair of pictures one after the other. */
    private static void matchPairs(LevelPlayer player) {
        LevelPlayer.idle(3000);
        Map<Integer, View> unmatched = new HashMap<>();
        for (View card : player.touchable()) {
            Integer picture = picture(card);
            View other = picture == null ? null : unmatched.remove(picture);
            if (other != null) {
                player.tap(other);
                LevelPlayer.idle(400);
                player.tap(card);
                LevelPlayer.idle(400);
            } else if (picture != null) {
                unmatched.put(picture, card);
            }
        }
        LevelPlayer.idle(3000);
    }

    /** The picture (a placeholder image, or a colour) a card shows, or null for a view that is no card. */
    private static Integer picture(View view) {
        if (view instanceof Level94CardView) {
            return ((Level94CardView) view).getBackgroundImage();
        } else if (view instanceof Level78CardView) {
            return ((Level78CardView) view).getBackgroundImage();
        } else if (view instanceof Level171CardView) {
            return ((Level171CardView) view).getBackgroundImage();
        }
        return null;
    }

    /**
     * The first round asks for no black circle and a number of grey ones: every circle is made grey
     * (a tap turns black to grey, grey to brown, brown to black), then turned brown one by one, so
     * the grey count passes through every number.
     */
    private static void sweepGrey(LevelPlayer player) {
        List<View> circles = player.touchable();
        circles.forEach(circle -> tapTo(player, circle, 1));
        circles.forEach(circle -> tapTo(player, circle, 2));
    }

    /** Taps a circle or tile (each tap moves it on to its next colour) until it shows the colour. */
    private static void tapTo(LevelPlayer player, View view, int colour) {
        for (int i = 0; i < 3 && !player.roundEnded() && colour(view) != colour; i++) {
            player.tap(view);
        }
    }

    private static int colour(View view) {
        if (view instanceof ToggleCircleImageView) {
            return ((ToggleCircleImageView) view).getColor();
        } else if (view instanceof CircleColorTextView) {
            return ((CircleColorTextView) view).getColor();
        } else if (view instanceof SquareColorTextView) {
            return ((SquareColorTextView) view).getColor();
        }
        return -1;
    }
}
