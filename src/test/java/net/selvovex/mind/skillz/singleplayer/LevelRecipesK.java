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
import net.selvovex.mind.skillz.rcomponents.Level85CountDown;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.ArithmeticTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment15;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.CountDownLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FindNumberFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level109Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level109Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.MathPuzzleFragment;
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
        // Each countdown is stopped while it shows the second the rules name.
        recipes.put(CountDownLevelFragment.class, player -> {
            String target = String.valueOf(field(player, "limitSeconds"));
            for (int i = 0; i < 1200 && !player.roundEnded(); i++) {
                for (View view : player.touchable()) {
                    if (view instanceof Level85CountDown && target.equals(text(((ViewGroup) view).getChildAt(0)))) {
                        player.tap(view);
                    }
                }
                player.watch(50);
            }
        });
        // The first round: the squares from the smallest (numbered 12) to the biggest (1).
        recipes.put(CardMemoryFragment4.class, player -> {
            for (int number = 12; number >= 1; number--) {
                for (View card : player.touchable()) {
                    if (card instanceof ViewGroup && String.valueOf(number).equals(String.valueOf(((ViewGroup) card).getChildAt(0).getTag()))) {
                        player.tap(card);
                        break;
                    }
                }
            }
            player.watch(500);
        });
        // The picture is tapped as many times as the sum the rules showed; the round ends with its time (timer thread).
        recipes.put(ArithmeticTapFragment.class, player -> {
            int times = sum(String.valueOf(field(player, "expressionText")));
            for (int i = 0; i < times; i++) {
                player.tap(player.activity.findViewById(R.id.imageSwitcher1));
                LevelPlayer.idle(100);
            }
            for (int i = 0; i < 300 && !player.roundEnded(); i++) {
                waitReal(100);
            }
        });
        // The one number that differs from all the others.
        recipes.put(FindNumberFragment.class, player -> {
            Map<String, Integer> counts = new HashMap<>();
            List<View> cells = player.touchable();
            cells.forEach(cell -> counts.merge(cellText(cell), 1, Integer::sum));
            for (View cell : cells) {
                if (cellText(cell) != null && counts.get(cellText(cell)) == 1) {
                    player.tap(cell);
                    player.watch(500);
                    return;
                }
            }
        });
        // The card that shows the sum's value, for each sum of the round.
        recipes.put(MathPuzzleFragment.class, player -> {
            for (int question = 0; question < 5 && !player.roundEnded(); question++) {
                String answer = String.valueOf(sum(text(player.activity.findViewById(R.id.text_textView))));
                tapCardOfAnswer(player, answer);
                player.watch(2000);
            }
        });
        for (Class<?> type : new Class<?>[]{Level109Fragment2.class, Level109Fragment4.class}) {
            recipes.put(type, LevelRecipesK::numberedPictures);
        }
    }

    /** The answer cards card1..card4 answer with the texts textView1..textView4. */
    private static void tapCardOfAnswer(LevelPlayer player, String answer) {
        int[] texts = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        int[] cards = {R.id.card1, R.id.card2, R.id.card3, R.id.card4};
        for (int i = 0; i < 4; i++) {
            if (answer.equals(text(player.activity.findViewById(texts[i])))) {
                player.tap(player.activity.findViewById(cards[i]));
                return;
            }
        }
    }

    /** The cards show their pictures numbered in order; once they are shuffled, they are tapped in that order. */
    private static void numberedPictures(LevelPlayer player) {
        Map<String, Integer> order = new HashMap<>();
        View anyCard = null;
        for (View card : player.touchable()) {
            if (card instanceof ViewGroup && ((ViewGroup) card).getChildAt(0) instanceof SquareImageView) {
                order.put(text(((ViewGroup) card).getChildAt(1)), ((SquareImageView) ((ViewGroup) card).getChildAt(0)).getBackgroundImageRes());
                anyCard = card;
            }
        }
        player.tap(anyCard);
        player.watch(3000);
        for (int number = 1; number <= order.size() && !player.roundEnded(); number++) {
            for (View card : player.touchable()) {
                if (card instanceof ViewGroup && ((ViewGroup) card).getChildAt(0) instanceof SquareImageView
                        && ((SquareImageView) ((ViewGroup) card).getChildAt(0)).getBackgroundImageRes() == order.get(String.valueOf(number))) {
                    player.tap(card);
                    break;
                }
            }
        }
        player.watch(500);
    }

    private static String text(View view) {
        return view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
    }

    /** The text of a card's first child, or null. */
    private static String cellText(View cell) {
        return cell instanceof ViewGroup && ((ViewGroup) cell).getChildCount() > 0 ? text(((ViewGroup) cell).getChildAt(0)) : null;
    }

    /** The value of a sum such as "5 + 6 - 9" (read left to right; x or × before + and -). */
    private static int sum(String expression) {
        int total = 0;
        int term = 0;
        int sign = 1;
        String operator = "+";
        for (String token : expression.trim().split("\\s+")) {
            if (token.equals("+") || token.equals("-")) {
                total += sign * term;
                sign = token.equals("+") ? 1 : -1;
                operator = "+";
            } else if (token.equals("x") || token.equals("×") || token.equals("*")) {
                operator = "x";
            } else {
                int value = Integer.parseInt(token);
                term = operator.equals("x") ? term * value : value;
            }
        }
        return total + sign * term;
    }

    /** A value the game showed the player (its rules), read from the game's field. */
    private static Object field(LevelPlayer player, String name) {
        for (Class<?> type = player.current().getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(player.current());
            } catch (NoSuchFieldException e) {
                // a superclass's
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError(name);
    }

    /** Lets real time pass (games timed by a timer thread), the main looper running. */
    private static void waitReal(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            LevelPlayer.idle(20);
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
