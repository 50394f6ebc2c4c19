package net.selvovex.mind.skillz.singleplayer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.singleplayer.fragments.Level87Fragment2;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesH {

    private LevelRecipesH() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Number cards: all are tapped from the smallest number to the largest.
        recipes.put(Level87Fragment2.class, player -> {
            List<TextView> cards = texts(player, "card\\d+");
            cards.sort(Comparator.comparingInt(card -> Integer.parseInt(card.getText().toString())));
            for (TextView card : cards) {
                player.tap(card);
                LevelPlayer.idle(200);
            }
            LevelPlayer.idle(500);
        });
    }

    /** The game screen's text views whose id names match the pattern. */
    static List<TextView> texts(LevelPlayer player, String idPattern) {
        List<TextView> out = new ArrayList<>();
        for (TextView view : views(player.current().getView(), TextView.class)) {
            if (view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).matches(idPattern)) {
                out.add(view);
            }
        }
        return out;
    }

    /** The fragment's field, as a player who watched the screen knows it. */
    static Object field(Object owner, String name) {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // a superclass's
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** Timer threads run in real time: the player waits as long on the wall clock. */
    static void waitReal(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            LevelPlayer.idle(20);
        }
    }

    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (view == null) {
            return out;
        }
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
