package net.selvovex.mind.skillz.singleplayer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.CountingGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlakeCountFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.FlakeView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43SymbolItem;
import net.selvovex.mind.skillz.singleplayer.fragments.Level45Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level46BallView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level46Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level51Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level53Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.MathCardQuizFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ReproduceOrderFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedCountFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedImageMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedTapFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesN {

    private LevelRecipesN() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Level 55: of each set of four pictures, the one that does not belong, set after set;
        // level 45: the card with the right half of the picture shown, picture after picture;
        // level 43: the card with the symbol shown, symbol after symbol.
        for (Class<?> type : new Class<?>[]{TimedImageMatchFragment.class, Level45Fragment.class, Level43Fragment2.class}) {
            recipes.put(type, player -> LevelRecipesM.tapWhile(player,
                    view -> view instanceof Level43SymbolItem && ((Level43SymbolItem) view).getBackgroundImageRes()
                            == LevelRecipesM.intField(player, "correctImageRes")));
        }
        // Level 54: the circle that popped up first (as the player watched them come in).
        recipes.put(TimedTapFragment.class, player -> {
            for (int i = 0; i < 100 && !Boolean.TRUE.equals(LevelRecipesM.field(player, "canTap")); i++) {
                player.watch(50);
            }
            player.watch(1500);
            player.tap((View) LevelRecipesM.field(player, "selectedCard"));
            player.watch(500);
        });
        // Level 53: the words shown are remembered; after a tap the one word that is new is tapped.
        recipes.put(Level53Fragment2.class, LevelRecipesN::tapTheNewItem);
        // Level 50: the green circles counted as they fell, keyed in once the keypad shows.
        recipes.put(FlakeCountFragment2.class, player -> {
            View keypad = player.activity.findViewById(R.id.answerLayout);
            for (int i = 0; i < 100 && !keypad.isShown(); i++) {
                player.watch(250);
            }
            player.watch(500);
            LevelRecipesG.typeNumber(player, ((FlakeView) LevelRecipesM.field(player, "flakeView")).getFlakeCount());
        });
        // Level 46: the balloon held until it is nine tenths of its field's width, then let go.
        recipes.put(Level46Fragment2.class, player -> {
            Level46BallView balloon = player.activity.findViewById(R.id.ballView);
            LevelRecipesI.hold(player, balloon, () -> sizeOf(balloon) * 100 / balloon.getWidth() >= 90);
            player.watch(1500);
        });
        // Level 47: the cards in the order they lit up (as the player watched them).
        recipes.put(ReproduceOrderFragment.class, player -> {
            List<Integer> order = new ArrayList<>((Collection<Integer>) LevelRecipesM.field(player, "tapQueue"));
            for (int i = 0; i < 100 && Boolean.TRUE.equals(LevelRecipesM.field(player, "showingSequence")); i++) {
                player.watch(250);
            }
            player.watch(1000);
            for (int card : order) {
                player.tap(player.activity.findViewById(card));
                player.watch(300);
            }
            player.watch(1000);
        });
        // Level 48: the cards of the list counted, the count set with minus and plus, then OK.
        recipes.put(CountingGameFragment.class, player -> setCount(player,
                ((RecyclerView) player.activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount()));
        // Level 44: the first word problem (John has C marbles, B more than Andrew: together
        // 2C - B) worked out, the answer set with minus and plus, then OK.
        recipes.put(TimedCountFragment2.class, player -> {
            java.util.regex.Matcher numbers = java.util.regex.Pattern.compile("\\d+").matcher(
                    ((TextView) player.activity.findViewById(R.id.text_textView)).getText());
            numbers.find();
            int more = Integer.parseInt(numbers.group());
            numbers.find();
            setCount(player, 2 * more - Integer.parseInt(numbers.group()));
        });
        // Level 49: each calculation worked out, its result's card tapped.
        recipes.put(MathCardQuizFragment.class, player -> {
            for (int step = 0; step < 10 && !player.roundEnded(); step++) {
                TextView question = player.activity.findViewById(R.id.text_textView);
                String result = String.valueOf(worthOf(question.getText().toString()));
                for (int card : new int[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4}) {
                    CardView view = player.activity.findViewById(card);
                    if (((TextView) view.getChildAt(0)).getText().toString().equals(result)) {
                        player.tap(view);
                        break;
                    }
                }
                player.watch(1500);
            }
        });
        // Level 51: for each hand shown, the card of its side.
        recipes.put(Level51Fragment.class, player -> {
            for (int step = 0; step < 40 && !player.roundEnded(); step++) {
                ImageView hand = player.activity.findViewById(R.id.imageView);
                String name = player.activity.getResources().getResourceEntryName(
                        shadowOf(hand.getDrawable()).getCreatedFromResId());
                player.tap(player.activity.findViewById(name.startsWith("left") ? R.id.left_card_view : R.id.right_card_view));
                player.watch(600);
            }
        });
    }

    /** The balloon's width as drawn (as the player sees it grow). */
    private static float sizeOf(Level46BallView balloon) {
        try {
            java.lang.reflect.Field size = Level46BallView.class.getDeclaredField("size");
            size.setAccessible(true);
            return size.getFloat(balloon);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets the count with the minus and plus buttons and taps OK. */
    private static void setCount(LevelPlayer player, int cards) {
        player.watch(500);
        TextView count = player.activity.findViewById(R.id.counts_text_view);
        for (int step = 0; step < 40 && Integer.parseInt(count.getText().toString()) != cards; step++) {
            player.tap(player.activity.findViewById(
                    Integer.parseInt(count.getText().toString()) < cards ? R.id.plus_button : R.id.minus_button));
            player.watch(150);
        }
        player.tap(player.activity.findViewById(R.id.ok_card_view));
        player.watch(1500);
    }

    /** The worth of a calculation such as "1 - 1 + 2 \u00D7 (-1) = ?": products first, then sums. */
    private static long worthOf(String calculation) {
        String[] parts = calculation.replace("= ?", "").replace("(", "").replace(")", "").trim().split("\\s+");
        long sum = 0;
        long product = Long.parseLong(parts[0]);
        int sign = 1;
        for (int i = 1; i + 1 < parts.length; i += 2) {
            long next = Long.parseLong(parts[i + 1]);
            if (parts[i].equals("\u00D7")) {
                product *= next;
            } else {
                sum += sign * product;
                sign = parts[i].equals("-") ? -1 : 1;
                product = next;
            }
        }
        return sum + sign * product;
    }

    private static void tapTheNewItem(LevelPlayer player) {
        player.watch(1000);
        Set<String> seen = new HashSet<>();
        for (CardView card : LevelPlayer.views(player.activity.findViewById(R.id.first_layout), CardView.class)) {
            if (card.isShown()) {
                seen.add(((TextView) card.getChildAt(0)).getText().toString());
            }
        }
        player.tap(player.current().getView());
        player.watch(1500);
        for (CardView card : LevelPlayer.views(player.activity.findViewById(R.id.second_layout), CardView.class)) {
            if (card.isShown() && !seen.contains(((TextView) card.getChildAt(0)).getText().toString())) {
                player.tap(card);
                break;
            }
        }
        player.watch(500);
    }
}
