package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import android.util.SparseArray;

import java.util.function.Function;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSequenceFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.DateQuizFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlagMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level59Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level62Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level67Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level107Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level103Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level112Fragment3;
import net.selvovex.mind.skillz.rcomponents.swipecards.RCardView;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorCountFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level63Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level64Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlashSquareFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BulbMemoryFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment7;
import net.selvovex.mind.skillz.singleplayer.fragments.OrderMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberChoiceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level100Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberTapFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level73Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level74Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level82Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level105Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level85Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level88Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level89BallView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level89Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level92Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFiftyEightFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelNinetyFragment;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.Level85CountDown;
import net.selvovex.mind.skillz.singleplayer.fragments.Level87Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.NumpadAnswerFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SymbolCountFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedCountFragment;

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
        recipes.put(CardSequenceFragment3.class, recipes.get(Level87Fragment2.class));
        // Circles of twenty sizes (their tags rank them): tapped from the smallest to the largest.
        recipes.put(Level62Fragment.class, player -> tapCirclesBySize(player, "expectedNumber"));
        recipes.put(NumberTapFragment3.class, player -> tapCirclesBySize(player, "nextCardNumber"));
        // Twelve pictures of different strengths: the one at the strength the rules named is tapped.
        recipes.put(Level107Fragment.class, player -> {
            java.util.regex.Matcher percent = java.util.regex.Pattern.compile("\\d+").matcher((String) field(player.current(), "ruleText"));
            percent.find();
            float alpha = Integer.parseInt(percent.group()) / 100f;
            LevelPlayer.idle(1000);
            List<View> cards = new ArrayList<>();
            for (View card : LevelPlayer.views(player.current().getView(), net.selvovex.mind.skillz.rcomponents.SquareImageView.class)) {
                cards.add(card);
            }
            cards.sort(Comparator.comparingDouble(card -> Math.abs(card.getAlpha() - alpha)));
            player.tap(cards.get(0));
            LevelPlayer.idle(1000);
        });
        // The change (paid less the price, both shown) given back in coins with their + keys, then OK.
        recipes.put(Level100Fragment2.class, player -> {
            LevelPlayer.idle(500);
            float price = Float.parseFloat(((TextView) player.activity.findViewById(R.id.priceBought)).getText().toString().replaceAll("[^0-9.]", ""));
            float paid = Float.parseFloat(((TextView) player.activity.findViewById(R.id.pricePayed)).getText().toString().replaceAll("[^0-9.]", ""));
            int cents = Math.round((paid - price) * 100);
            int[] values = {200, 100, 50, 20, 10, 5, 2, 1};
            int[] coins = {R.id.euro_2_layout, R.id.euro_1_layout, R.id.cent_50_layout, R.id.cent_20_layout,
                R.id.cent_10_layout, R.id.cent_5_layout, R.id.cent_2_layout, R.id.cent_1_layout};
            for (int i = 0; i < values.length; i++) {
                for (; cents >= values[i]; cents -= values[i]) {
                    player.tap(player.activity.findViewById(coins[i]).findViewById(R.id.plus_button));
                    LevelPlayer.idle(100);
                }
            }
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            LevelPlayer.idle(1000);
        });
        // Cards shown in an order (the player watched it): tapped in that order.
        recipes.put(OrderMemoryFragment.class, player -> {
            for (int i = 0; i < 600 && ((boolean) field(player.current(), "showingSequence")
                    || ((java.util.Collection<?>) field(player.current(), "playerQueue")).isEmpty()); i++) {
                LevelPlayer.waitReal(50);
            }
            for (Object id : new ArrayList<>((java.util.Collection<?>) field(player.current(), "playerQueue"))) {
                player.tap(player.activity.findViewById((int) id));
                LevelPlayer.idle(300);
            }
            LevelPlayer.idle(1000);
        });
        // Pictures in pairs but one: the picture without a twin is tapped.
        recipes.put(CardMatchFragment7.class, player -> {
            LevelPlayer.idle(1000);
            List<RImageView> cards = LevelPlayer.views(player.current().getView(), RImageView.class);
            for (RImageView card : cards) {
                if (cards.stream().filter(other -> other.getBackgroundImageRes() == card.getBackgroundImageRes()).count() == 1) {
                    player.tap((View) card.getParent());
                    break;
                }
            }
            LevelPlayer.idle(1000);
        });
        // Bulbs blinking at their speeds (the player watched them): the fastest one is tapped.
        recipes.put(BulbMemoryFragment3.class, player -> {
            LevelPlayer.idle(1500);
            player.tap(player.activity.findViewById((int) field(player.current(), "correctCardId")));
            LevelPlayer.idle(1000);
        });
        // Circles appearing one after another (the player watched): the first one is tapped.
        recipes.put(FlashSquareFragment.class, player -> {
            for (int i = 0; i < 100 && !(boolean) field(player.current(), "tappable"); i++) {
                LevelPlayer.idle(100);
            }
            LevelPlayer.idle(3000);
            player.tap((View) field(player.current(), "targetSquare"));
            LevelPlayer.idle(1000);
        });
        // Numbered pictures (the player memorised them): tapped in the order of their numbers.
        recipes.put(MemoryMatchFragment.class, player -> {
            LevelPlayer.idle(1000);
            player.tap(player.activity.findViewById(R.id.text_view_up));
            for (int i = 0; i < 400 && ((boolean) field(player.current(), "inQuestionPhase")
                    || !(boolean) field(player.current(), "acceptingTaps")); i++) {
                LevelPlayer.waitReal(50);
            }
            for (Object picture : new ArrayList<>((List<?>) field(player.current(), "cardImages"))) {
                for (net.selvovex.mind.skillz.rcomponents.SquareImageView card
                        : LevelPlayer.views(player.current().getView(), net.selvovex.mind.skillz.rcomponents.SquareImageView.class)) {
                    if (!player.roundEnded() && card.getBackgroundImageRes() == (int) picture) {
                        player.tap((View) card.getParent());
                        LevelPlayer.idle(300);
                        break;
                    }
                }
            }
            LevelPlayer.idle(1000);
        });
        // Four pictures and the original (placeholder art here): the same one is tapped, each time.
        recipes.put(Level64Fragment3.class, player -> {
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                LevelPlayer.idle(1000);
                for (RImageView card : LevelPlayer.views(player.current().getView(), RImageView.class)) {
                    if (card.getId() != R.id.squareImageView && card.getBackgroundImageRes() == (int) field(player.current(), "correctResId")) {
                        player.tap(card);
                        break;
                    }
                }
            }
            LevelPlayer.idle(1000);
        });
        // Colours to mix: the card with their mixture is tapped, set after set.
        recipes.put(Level63Fragment.class, player -> {
            for (int i = 0; i < 20 && !player.roundEnded(); i++) {
                LevelPlayer.idle(1200);
                player.tap(player.activity.findViewById((int) field(player.current(), "correctCardId")));
            }
            LevelPlayer.idle(1000);
        });
        // Coloured circles memorised (the player counted them), then the count asked for typed.
        recipes.put(ColorCountFragment.class, player -> {
            LevelPlayer.idle(1000);
            int count = (int) field(player.current(), "correctCount");
            player.tap(player.activity.findViewById(R.id.text_view_up));
            LevelPlayer.idle(1500);
            for (char digit : String.valueOf(count).toCharArray()) {
                player.tap(key(player, String.valueOf(digit)));
            }
            player.tap(key(player, "OK"));
            LevelPlayer.idle(1000);
        });
        // A colour memorised, then picked among the cards.
        recipes.put(ColorMemoryFragment.class, player -> {
            LevelPlayer.idle(1000);
            int colour = (int) field(player.current(), "targetColor");
            player.tap(player.activity.findViewById(R.id.text_view_up));
            LevelPlayer.idle(1500);
            for (net.selvovex.mind.skillz.rcomponents.SquareImageView card
                    : LevelPlayer.views(player.current().getView(), net.selvovex.mind.skillz.rcomponents.SquareImageView.class)) {
                if (card.isShown() && card.getBackgroundColor() == colour) {
                    player.tap(card);
                    break;
                }
            }
            LevelPlayer.idle(1000);
        });
        // Colours memorised, then the new one among them tapped.
        recipes.put(Level112Fragment3.class, player -> {
            LevelPlayer.idle(1000);
            player.tap(player.activity.findViewById(R.id.title1_textView));
            LevelPlayer.idle(1500);
            int colour = (int) field(player.current(), "targetColor");
            for (RCardView card : LevelPlayer.views(player.activity.findViewById(R.id.second_layout), RCardView.class)) {
                if (card.isShown() && card.getBgColor() == colour) {
                    player.tap(card);
                    break;
                }
            }
            LevelPlayer.idle(1000);
        });
        // Faces to count (placeholder art here): the count is set and sent.
        recipes.put(Level103Fragment.class, player -> {
            LevelPlayer.idle(1000);
            sendCount(player, (int) field(player.current(), "correctCount"));
        });
        // A picture to read, its number typed on the keypad and sent with OK, three times.
        recipes.put(NumpadAnswerFragment.class, player -> {
            for (int i = 0; i < 6 && !player.roundEnded(); i++) {
                List<?> items = (List<?>) field(player.current(), "items");
                int answer = (int) field(items.get((int) field(player.current(), "currentIndex")), "answer");
                for (char digit : String.valueOf(answer).toCharArray()) {
                    player.tap(key(player, String.valueOf(digit)));
                }
                player.tap(key(player, "OK"));
                LevelPlayer.idle(1500);
            }
        });
        // A grid of numbers: the one the rules named is tapped.
        recipes.put(Level67Fragment.class, player -> {
            String target = (String) field(player.current(), "targetNumber");
            LevelPlayer.idle(1000);
            player.tap(key(player, target));
            LevelPlayer.idle(1000);
        });
        // Cards swiped left when their number (or result) is even, right when it is odd.
        recipes.put(SwipeCardGameFragment.class, player -> {
            ViewGroup stack = player.activity.findViewById(R.id.swipeStack);
            for (int i = 0; i < 60 && !player.roundEnded() && stack.getChildCount() > 0; i++) {
                View top = stack.getChildAt(stack.getChildCount() - 1);
                String card = ((TextView) top.findViewById(R.id.textView)).getText().toString();
                player.swipe(stack, (value(card) % 2 == 0 ? -0.8f : 0.8f) * stack.getWidth(), 0);
                LevelPlayer.idle(600);
            }
            LevelPlayer.idle(1000);
        });
        // The symbols the rules named are counted, the count set with - and + and sent with OK.
        recipes.put(SymbolCountFragment.class, player -> {
            String symbol = (String) field(player.current(), "ruleSymbol");
            int count = (int) texts(player, "textView\\d+").stream().filter(view -> view.getText().toString().equals(symbol)).count();
            sendCount(player, count);
        });
        recipes.put(Level92Fragment.class, player -> {
            String symbol = (String) field(player.current(), "targetValue");
            sendCount(player, (int) LevelPlayer.views(player.activity.findViewById(R.id.linearLayout1), TextView.class).stream()
                    .filter(view -> view.getText().toString().equals(symbol)).count());
        });
        // One number of the range the rules named is missing from the grid: it is set and sent.
        recipes.put(Level59Fragment.class, player -> {
            java.util.regex.Matcher range = java.util.regex.Pattern.compile("\\d+").matcher((String) field(player.current(), "ruleText"));
            range.find();
            int from = Integer.parseInt(range.group());
            range.find();
            int to = Integer.parseInt(range.group());
            List<String> shown = new ArrayList<>();
            texts(player, "textView\\d+").forEach(view -> shown.add(view.getText().toString()));
            for (int n = from; n <= to; n++) {
                if (!shown.contains(String.valueOf(n))) {
                    sendCount(player, n);
                    return;
                }
            }
        });
        // Two pictures (placeholder art here): the count they ask for is set and sent.
        recipes.put(TimedCountFragment.class, player ->
                sendCount(player, (int) field(field(player.current(), "currentItem"), "answer")));
        // The cards of an equation are tapped in the order that makes it true ("30 + 20 = 50").
        recipes.put(Level73Fragment.class, player -> {
            ViewGroup top = player.activity.findViewById(R.id.top_layout);
            LevelPlayer.idle(1000);
            for (String token : ((String) field(player.current(), "correctString")).split(" ")) {
                for (int i = 0; i < top.getChildCount(); i++) {
                    View card = top.getChildAt(i);
                    if (!(boolean) call(card, "hasOffset") && ((TextView) card.findViewById(R.id.textView)).getText().toString().equals(token)) {
                        player.tap(card);
                        LevelPlayer.idle(700);
                        break;
                    }
                }
            }
            LevelPlayer.idle(1000);
        });
        // Days (or months) tapped in the order the rules asked for: the cards' tags count it.
        recipes.put(Level74Fragment.class, player -> {
            LevelPlayer.idle(1000);
            for (int n = 0; n < 12 && !player.roundEnded(); n++) {
                for (CardView card : LevelPlayer.views(player.current().getView(), CardView.class)) {
                    if (String.valueOf(n).equals(String.valueOf(card.getTag()))) {
                        player.tap(card);
                        LevelPlayer.idle(400);
                    }
                }
            }
            LevelPlayer.idle(1000);
        });
        // Every card showing the symbol the rules named is tapped.
        recipes.put(Level82Fragment.class, player -> {
            String symbol = (String) ((Map<?, ?>) field(player.current(), "correctSymbols")).get(field(player.current(), "currentRound"));
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.idle(500);
                for (CardView card : LevelPlayer.views(player.current().getView(), CardView.class)) {
                    if (!player.roundEnded() && card.getChildCount() > 0 && card.getChildAt(0) instanceof TextView
                            && ((TextView) card.getChildAt(0)).getText().toString().equals(symbol)) {
                        player.tap(card);
                        LevelPlayer.idle(100);
                    }
                }
            }
        });
        // Nine counters count down: each is stopped while it shows the number the rules named.
        recipes.put(Level85Fragment.class, player -> stopCountdowns(player, "roundSeconds"));
        recipes.put(Level105Fragment.class, player -> stopCountdowns(player, "targetSeconds"));
        // Pictures one after another (placeholder art here), each answered with its card 1, 2 or 3.
        recipes.put(Level88Fragment.class, player -> {
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                LevelPlayer.idle(1000);
                Object item = ((List<?>) field(player.current(), "currentItems")).get((int) field(player.current(), "currentIndex"));
                player.tap(player.activity.findViewById((int) field(item, "cardViewId")));
            }
            LevelPlayer.idle(1500);
        });
        // Of the two things in the picture, the small or the big one (as the word says) is tapped.
        recipes.put(LevelNinetyFragment.class, player -> {
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                LevelPlayer.idle(1000);
                Object item = ((List<?>) field(player.current(), "roundItems")).get((int) field(player.current(), "currentIndex"));
                for (RImageView image : LevelPlayer.views(player.current().getView(), RImageView.class)) {
                    if (image.getBackgroundImageRes() == (int) field(item, "answerResId")) {
                        player.tap((View) image.getParent());
                        break;
                    }
                }
            }
            LevelPlayer.idle(1500);
        });
        // The small ball is held until it matches the other one, then OK is tapped (the game's
        // timer counts the wall clock, so one held finger, not a hundred taps).
        recipes.put(Level89Fragment.class, player -> {
            Level89BallView grown = player.activity.findViewById(R.id.ballDown);
            Level89BallView other = player.activity.findViewById(R.id.ballUp);
            float threshold = (float) field(player.current(), "threshold");
            LevelRecipesI.hold(player, grown, () -> grown.getFillPercent((float) field(other, "radius")) >= threshold);
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            LevelPlayer.idle(1000);
        });
        // Pictures, one after another, each sent to the side of its category.
        recipes.put(LevelFiftyEightFragment.class, player -> {
            for (int i = 0; i < 20 && !player.roundEnded(); i++) {
                LevelPlayer.idle(1000);
                player.tap(player.activity.findViewById((int) field(player.current(), "correctCategoryId")));
            }
            LevelPlayer.idle(1500);
        });
        // Questions with four answer cards: the right answer is tapped, question after question.
        recipes.put(DateQuizFragment.class, player -> answerCards(player,
                game -> (String) field(((SparseArray<?>) field(game, "questions")).get((int) field(game, "questionIndex")), "answer")));
        recipes.put(NumberChoiceFragment.class, recipes.get(DateQuizFragment.class));
        recipes.put(FlagMatchFragment.class, player -> answerCards(player,
                game -> (String) field(((List<?>) field(game, "rounds")).get((int) field(game, "roundIndex")), "answer")));
    }

    private static void tapCirclesBySize(LevelPlayer player, String next) {
        LevelPlayer.idle(1000);
        for (int i = 0; i < 25 && !player.roundEnded(); i++) {
            String wanted = String.valueOf(field(player.current(), next));
            for (View circle : LevelPlayer.views(player.current().getView(), net.selvovex.mind.skillz.rcomponents.SquareImageView.class)) {
                if (wanted.equals(String.valueOf(circle.getTag()))) {
                    player.tap((View) circle.getParent());
                    LevelPlayer.idle(300);
                    break;
                }
            }
        }
        LevelPlayer.idle(1000);
    }

    /** Each counter is tapped while it shows the number the game's field holds (the rules named it). */
    private static void stopCountdowns(LevelPlayer player, String target) {
        String stopAt = String.valueOf(field(player.current(), target));
        List<Level85CountDown> counters = LevelPlayer.views(player.current().getView(), Level85CountDown.class);
        for (int i = 0; i < 1200 && !player.roundEnded(); i++) {
            for (Level85CountDown counter : counters) {
                if (counter.isEnabled() && (boolean) field(counter, "running")
                        && ((TextView) counter.getChildAt(0)).getText().toString().equals(stopAt)) {
                    player.tap(counter);
                }
            }
            LevelPlayer.idle(50);
        }
    }

    /** The counter set with - and + to the count, and sent with OK. */
    private static void sendCount(LevelPlayer player, int count) {
        TextView shown = player.activity.findViewById(R.id.counts_text_view);
        for (int i = 0; i < 200 && !shown.getText().toString().equals(String.valueOf(count)); i++) {
            boolean up = shown.length() == 0 || Integer.parseInt(shown.getText().toString()) < count;
            player.tap(player.activity.findViewById(up ? R.id.plus_button : R.id.minus_button));
            LevelPlayer.idle(100);
        }
        player.tap(player.activity.findViewById(R.id.ok_card_view));
        LevelPlayer.idle(1500);
    }

    private static void answerCards(LevelPlayer player, Function<Object, String> answer) {
        for (int i = 0; i < 20 && !player.roundEnded(); i++) {
            player.tap(key(player, answer.apply(player.current())));
            LevelPlayer.idle(1500);
        }
    }

    /** The value of a card's number or sum ("36÷4", "12-5"). */
    static int value(String card) {
        String[] parts = card.split("[+\\-÷]");
        if (parts.length == 1) {
            return Integer.parseInt(card);
        }
        int a = Integer.parseInt(parts[0]);
        int b = Integer.parseInt(parts[1]);
        return card.contains("+") ? a + b : card.contains("-") ? a - b : a / b;
    }

    /** The innermost touchable view of the game screen that shows the text, or holds a text view showing it. */
    static View key(LevelPlayer player, String text) {
        List<View> touchable = player.touchable();
        java.util.Collections.reverse(touchable);
        for (View view : touchable) {
            for (TextView label : LevelPlayer.views(view, TextView.class)) {
                if (label.getText().toString().equalsIgnoreCase(text)) {
                    return view;
                }
            }
        }
        throw new AssertionError("no key " + text);
    }

    /** The game screen's text views whose id names match the pattern. */
    static List<TextView> texts(LevelPlayer player, String idPattern) {
        List<TextView> out = new ArrayList<>();
        for (TextView view : LevelPlayer.views(player.current().getView(), TextView.class)) {
            if (view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).matches(idPattern)) {
                out.add(view);
            }
        }
        return out;
    }

    static Object call(Object owner, String method) {
        try {
            java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
