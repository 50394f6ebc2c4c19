package net.selvovex.mind.skillz.singleplayer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.singleplayer.fragments.Level43Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43SymbolItem;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesM {

    private LevelRecipesM() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // A symbol over twelve cards: the card that shows the symbol's picture is tapped, for each symbol.
        recipes.put(Level43Fragment.class, LevelRecipesM::tapTheMatchingCard);
    }

    /**
     * The symbol is the symbol item that takes no taps; the card whose picture (or colour, where it
     * shows no picture) is the symbol's is tapped, until the round ends.
     */
    static void tapTheMatchingCard(LevelPlayer player) {
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            List<Level43SymbolItem> items = views(player.current().getView(), Level43SymbolItem.class);
            Level43SymbolItem symbol = items.stream().filter(item -> !item.isClickable()).findFirst().get();
            items.stream().filter(item -> item.isClickable() && item.isShown() && look(item) == look(symbol))
                    .findFirst().ifPresent(player::tap);
            player.watch(800);
        }
    }

    /** The picture's resource, or the colour where the item shows no picture. */
    private static int look(Level43SymbolItem item) {
        return item.getDrawable() != null ? shadowOf(item.getDrawable()).getCreatedFromResId() : item.getBackgroundColor();
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return out;
    }
}
