package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.singleplayer.fragments.BallMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BallTimerLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BonusLevelChristmasFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BonusLevelChristmasFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment10;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment8;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment11;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSequenceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSlideFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.ChristmasBonusLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ClockRuleFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorCardsFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.DarkestColorFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardWheelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CategoryGuessFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.DiceSwipeFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.DiceSymbolFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.ImageFindFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level100Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level102Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.Level102Fragment5;
import net.selvovex.mind.skillz.singleplayer.fragments.Level151Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level166Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level166Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level281Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43Fragment5;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43SymbolItem;
import net.selvovex.mind.skillz.singleplayer.fragments.Level310Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level61Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberHuntFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberSequenceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level91Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94CardView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level94Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level92Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.Level91Fragment5;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardFragment7;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryPictureFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureMemoryFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.DateMathLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlakeCountFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.FourChoiceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FruitMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level5Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.RotatingDiceFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedCardGridFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedNumpadFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesL {

    private LevelRecipesL() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Brains of different sizes: in the first round the biggest is tapped (its tag is the
        // number the round expects; level 310's two brains tag the right one "1").
        recipes.put(Level281Fragment.class, player -> tapWhen(player,
                view -> "20".equals(view.getTag()), view -> (View) view.getParent()));
        recipes.put(Level310Fragment.class, player -> tapWhen(player,
                view -> "1".equals(view.getTag()), view -> (View) view.getParent()));
        // Turning wheels (dice): the one turning fastest, which the player sees, is the game's
        // correctCardId.
        recipes.put(CardWheelFragment.class, player -> tapWhen(player,
                view -> view.getId() == (int) field(player.current(), "correctCardId"), view -> view));
        recipes.put(RotatingDiceFragment.class, recipes.get(CardWheelFragment.class));
        // The open lock among the others.
        recipes.put(BonusLevelChristmasFragment.class, player -> tapWhen(player,
                view -> view instanceof RImageView && ((RImageView) view).getBackgroundImageRes() == R.drawable.ic_lock_opened,
                view -> view));
        // Every card showing the round's picture is tapped (the rules name it).
        recipes.put(ChristmasBonusLevelFragment.class, player -> tapAll(player, "targetImageRes"));
        recipes.put(BonusLevelChristmasFragment2.class, player -> tapAll(player, "targetRes"));
        // The darkest (or brightest) colour, which the player sees, is the game's card to find.
        recipes.put(DarkestColorFragment.class, player -> tapWhen(player,
                view -> view == field(player.current(), "darkestCard"), view -> view));
        recipes.put(ColorCardsFragment.class, player -> tapWhen(player,
                view -> view == field(player.current(), "correctCard"), view -> view));
        // Numbers on cards: in the first round those above the pivot number that the rules name,
        // or the biggest one.
        recipes.put(Level166Fragment2.class, player -> tapNumbers(player,
                (number, all) -> number > (int) field(player.current(), "pivotNumber")));
        recipes.put(Level166Fragment3.class, player -> tapNumbers(player,
                (number, all) -> number > (int) field(player.current(), "pivotValue")));
        recipes.put(NumberHuntFragment.class, player -> tapNumbers(player,
                (number, all) -> number == all.stream().mapToInt(Integer::intValue).max().getAsInt()));
        recipes.put(NumberSequenceFragment.class, recipes.get(NumberHuntFragment.class));
        // Two pictures: Yes when they are the same, No when not, card after card.
        recipes.put(Level102Fragment5.class, LevelRecipesL::sameOrNot);
        recipes.put(CardMatchFragment11.class, LevelRecipesL::sameOrNot);
        recipes.put(Level102Fragment4.class, LevelRecipesL::sameOrNot);
        // A symbol under the cards: the card with the same symbol is tapped, symbol after symbol.
        recipes.put(DiceSymbolFragment.class, LevelRecipesL::matchSymbol);
        recipes.put(Level43Fragment4.class, LevelRecipesL::matchSymbol);
        recipes.put(Level43Fragment5.class, LevelRecipesL::matchSymbol);
        // A stack of cards: each swiped to the side whose cards show its picture (its side).
        recipes.put(CardSwipeFragment3.class, LevelRecipesL::swipeToItsSide);
        recipes.put(SwipeCardFragment2.class, LevelRecipesL::swipeToItsSide);
        recipes.put(DiceSwipeFragment.class, LevelRecipesL::swipeToItsSide);
        // A picture to memorise, then a grid: the memorised picture (the game's target) is tapped.
        recipes.put(Level91Fragment.class, player -> tapPicture(player, "targetImage"));
        recipes.put(MemoryPictureFragment.class, player -> tapPicture(player, "targetImageRes"));
        recipes.put(PictureMemoryFragment3.class, player -> tapPicture(player, "correctImageRes"));
        recipes.put(Level91Fragment5.class, player -> tapPicture(player, "correctImageRes"));
        // A time question: the time worked out is typed into the hours and minutes and sent.
        recipes.put(ClockRuleFragment.class, player -> {
            LevelPlayer.waitReal(1000);
            for (int i = 0; i < 8 && !player.roundEnded(); i++) {
                Object question = ((SparseArray<?>) field(player.current(), "answerOptions"))
                        .get((int) field(player.current(), "answerIndex"));
                String[] time = ((String) field(question, "expectedTime")).split(":");
                type(player, player.activity.findViewById(R.id.hours_editText), time[0]);
                type(player, player.activity.findViewById(R.id.minutes_editText), time[1]);
                player.tap(player.activity.findViewById(R.id.ok_card_view));
                LevelPlayer.waitReal(1500);
            }
        });
        // Questions one after another, four answers shown: the right one (the question's own
        // answer) is tapped.
        recipes.put(DateMathLevelFragment.class, player -> answerEach(player, () -> withText(player,
                (String) field(item(player, "questionItems", "currentItemIndex"), "correctAnswer"))));
        recipes.put(FourChoiceFragment.class, player -> answerEach(player, () -> withText(player,
                (String) field(item(player, "questions", "currentQuestionIndex"), "answer"))));
        // The card in the colour whose name the question writes (any other in a negated one).
        recipes.put(Level5Fragment.class, player -> answerEach(player, () -> {
            Object question = item(player, "items", "currentItem");
            int named = (int) field(question, "selectedCardId");
            if (!(boolean) field(question, "negated")) {
                return player.activity.findViewById(named);
            }
            return player.activity.findViewById(named == R.id.card_left ? R.id.card_right : R.id.card_left);
        }));
        // The picture that fits the shown one (the item's correct picture).
        recipes.put(FruitMatchFragment.class, player -> answerEach(player, () -> {
            int picture = (int) field(item(player, "roundItems", "currentItemIndex"), "correctImageRes");
            for (int id : new int[]{R.id.image1, R.id.image2, R.id.image3}) {
                RImageView choice = player.activity.findViewById(id);
                if (choice.getBackgroundImageRes() == picture) {
                    return (View) choice.getParent();
                }
            }
            return player.current().getView();
        }));
        // The cells showing the symbol the rules name are counted, the counter set to the count
        // with - and +, and OK tapped.
        recipes.put(Level92Fragment4.class, player -> {
            LevelPlayer.waitReal(1000);
            String symbol = String.valueOf(((List<?>) field(player.current(), "digits")).get(0));
            int count = 0;
            for (View view : views(player.current().getView())) {
                if (view instanceof TextView && view.isShown() && view.getId() == View.NO_ID
                        && ((TextView) view).getText().toString().equals(symbol)) {
                    count++;
                }
            }
            TextView counter = player.activity.findViewById(R.id.counts_text_view);
            for (int i = 0; i < 40 && Integer.parseInt(counter.getText().toString()) != count; i++) {
                player.tap(player.activity.findViewById(Integer.parseInt(counter.getText().toString()) < count
                        ? R.id.plus_button : R.id.minus_button));
                LevelPlayer.idle(100);
            }
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // Cards showing sums: tapped in the order of their values, from the first the rules name.
        recipes.put(CardSequenceFragment.class, player -> {
            LevelPlayer.waitReal(1500);
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                int next = (int) field(player.current(), "expectedValue");
                for (View view : views(player.current().getView())) {
                    if (view instanceof TextView && view.isShown() && value(((TextView) view).getText().toString()) == next) {
                        player.tap(view);
                        break;
                    }
                }
                LevelPlayer.waitReal(300);
            }
        });
        // Dice: every die showing the number the rules name is tapped.
        recipes.put(MemoryCardFragment7.class, player -> {
            LevelPlayer.waitReal(2000);
            List<?> faces = new ArrayList<>((List<?>) field(player.current(), "correctFaces"));
            for (View view : views(player.current().getView())) {
                if (!player.roundEnded() && view instanceof RImageView && view.isShown()
                        && faces.contains(((RImageView) view).getBackgroundImageRes())) {
                    player.tap(view);
                    LevelPlayer.idle(100);
                }
            }
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // Locks: those of the kind the rules name are counted, the count set with - and +, OK.
        recipes.put(Level151Fragment.class, player -> {
            LevelPlayer.waitReal(2500);
            List<?> kinds = (List<?>) field(player.current(), "correctCardIds");
            int count = 0;
            for (View view : views(player.current().getView())) {
                if (view instanceof RImageView && view.isShown() && kinds.contains(((RImageView) view).getBackgroundImageRes())) {
                    count++;
                }
            }
            setCounter(player, count);
        });
        // A picture and a keypad: the picture's number is keyed in and sent, picture after picture.
        recipes.put(TimedNumpadFragment.class, player -> {
            LevelPlayer.waitReal(1500);
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                int answer = (int) field(item(player, "items", "itemIndex"), "answer");
                for (char digit : String.valueOf(answer).toCharArray()) {
                    player.tap(withText(player, String.valueOf(digit)));
                    LevelPlayer.idle(100);
                }
                player.tap(player.activity.findViewById(R.id.cardOK));
                LevelPlayer.waitReal(1200);
            }
        });
        // The change (paid less price, both shown) laid out in the fewest coins with their +, then OK.
        recipes.put(Level100Fragment.class, player -> {
            LevelPlayer.waitReal(1000);
            long change = Math.round(100 * (amount(player, R.id.pricePayed) - amount(player, R.id.priceBought)));
            int[] cents = {200, 100, 50, 20, 10, 5, 2, 1};
            int[] coins = {R.id.euro_2_layout, R.id.euro_1_layout, R.id.cent_50_layout, R.id.cent_20_layout,
                    R.id.cent_10_layout, R.id.cent_5_layout, R.id.cent_2_layout, R.id.cent_1_layout};
            for (int i = 0; i < cents.length; i++) {
                for (; change >= cents[i]; change -= cents[i]) {
                    player.tap(player.activity.findViewById(coins[i]).findViewById(R.id.plus_button));
                    LevelPlayer.idle(100);
                }
            }
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // Pictures in pairs but one: the picture seen only once is tapped.
        recipes.put(CardMatchFragment10.class, player -> {
            LevelPlayer.waitReal(1500);
            Map<Integer, List<View>> shown = new HashMap<>();
            for (View view : views(player.current().getView())) {
                if (view instanceof RImageView && view.isShown()) {
                    shown.computeIfAbsent(((RImageView) view).getBackgroundImageRes(), k -> new ArrayList<>()).add(view);
                }
            }
            for (List<View> same : shown.values()) {
                if (same.size() == 1) {
                    player.tap((View) same.get(0).getParent());
                }
            }
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // Clocks: the one showing the time the rules name.
        recipes.put(ImageFindFragment.class, player -> tapWhen(player, view -> view instanceof RImageView
                && ((RImageView) view).getBackgroundImageRes() == (int) field(player.current(), "targetImageRes"),
                view -> (View) view.getParent()));
        // Pictures one after another: each sorted to the category card it belongs to.
        recipes.put(CategoryGuessFragment.class, player -> answerEach(player,
                () -> player.activity.findViewById((int) field(player.current(), "winningDirection"))));
        // Balls moving at their speeds: the fastest (in round 1), the game's correct ball, is tapped.
        recipes.put(Level61Fragment.class, player -> tapWhen(player,
                view -> view == field(player.current(), "correctBall") && (boolean) field(player.current(), "canTap"),
                view -> (View) view.getParent()));
        // Cards of text in different sizes: the biggest (in round 1), the game's selected card.
        recipes.put(TimedCardGridFragment.class, player -> {
            LevelPlayer.waitReal(1000);
            Object label = ((List<?>) field(player.current(), "cellLabels")).get((int) field(player.current(), "selectedIndex"));
            tapWhen(player, view -> view == label, view -> (View) view.getParent());
        });
        // Cards of pictures in pairs: the two cards of each picture are tapped one after the other.
        recipes.put(Level94Fragment2.class, player -> {
            LevelPlayer.waitReal(2000);
            Map<Integer, List<View>> pairs = new HashMap<>();
            for (View view : views(player.current().getView())) {
                if (view instanceof Level94CardView && view.isShown()) {
                    pairs.computeIfAbsent(((Level94CardView) view).getBackgroundImage(), k -> new ArrayList<>()).add(view);
                }
            }
            for (List<View> pair : pairs.values()) {
                for (View card : pair) {
                    if (!player.roundEnded()) {
                        player.tap(card);
                        LevelPlayer.waitReal(400);
                    }
                }
            }
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // Locks: every lock of the kind the rules name (the game's pending cards) is tapped.
        recipes.put(CardMemoryFragment8.class, player -> {
            LevelPlayer.waitReal(2500);
            for (Object card : new ArrayList<>((Collection<?>) field(player.current(), "pendingCards"))) {
                if (!player.roundEnded()) {
                    player.tap((View) card);
                    LevelPlayer.idle(100);
                }
            }
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // Cards lit for a while, then hidden: once taps count, every card that was lit is tapped.
        recipes.put(MemoryCardFragment.class, player -> {
            Fragment game = player.current();
            for (int i = 0; i < 300 && !(boolean) field(game, "canTap"); i++) {
                LevelPlayer.waitReal(100);
            }
            Collection<?> lit = new ArrayList<>((Collection<?>) field(game, "highlightedIds"));
            for (Object id : lit) {
                if (!player.roundEnded()) {
                    player.tap(game.getView().findViewById((int) id));
                    LevelPlayer.idle(100);
                }
            }
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // Balls filled to different heights: the fullest, the game's correct ball, is tapped.
        recipes.put(BallTimerLevelFragment.class, player -> tapWhen(player,
                view -> view == field(player.current(), "correctBall"), view -> view));
        // Columns of different heights: the tallest (in round 1), the game's correct one.
        recipes.put(BallMemoryFragment.class, recipes.get(BallTimerLevelFragment.class));
        // Cards slide by (timed by the wall clock); the ask screen then shows one of them, and how
        // often it came (what the watching player counted) is keyed in and sent.
        recipes.put(CardSlideFragment.class, player -> {
            Fragment game = player.current();
            for (int i = 0; i < 600 && player.current() == game; i++) {
                LevelPlayer.waitReal(50);
            }
            LevelPlayer.waitReal(1000);
            for (char digit : String.valueOf((int) field(game, "correctCount")).toCharArray()) {
                player.tap(withText(player, String.valueOf(digit)));
                LevelPlayer.idle(100);
            }
            player.tap(player.activity.findViewById(R.id.cardOK));
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
        // Flakes fall (moved as the screen is drawn); those of the colour the rules name are counted
        // and the count keyed in once the keypad shows.
        recipes.put(FlakeCountFragment3.class, player -> {
            for (int i = 0; i < 240 && !player.activity.findViewById(R.id.answerLayout).isShown(); i++) {
                player.watch(250);
            }
            player.watch(1000);
            Object flakes = field(player.current(), "flakeView");
            int count;
            try {
                count = (int) flakes.getClass().getMethod("getFlakeCount").invoke(flakes);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            for (char digit : String.valueOf(count).toCharArray()) {
                player.tap(withText(player, String.valueOf(digit)));
                LevelPlayer.idle(100);
            }
            player.tap(player.activity.findViewById(R.id.cardOK));
            for (int i = 0; i < 30 && !player.roundEnded(); i++) {
                LevelPlayer.waitReal(100);
            }
        });
    }

    static double amount(LevelPlayer player, int id) {
        return Double.parseDouble(((TextView) player.activity.findViewById(id)).getText().toString().replaceAll("[^0-9.]", ""));
    }

    /** Sets the counter to the number with - and +, then taps OK and waits for the round's end. */
    static void setCounter(LevelPlayer player, int number) {
        TextView counter = player.activity.findViewById(R.id.counts_text_view);
        for (int i = 0; i < 40 && !counter.getText().toString().equals(String.valueOf(number)); i++) {
            String shown = counter.getText().toString();
            boolean up = shown.isEmpty() || Integer.parseInt(shown) < number;
            player.tap(player.activity.findViewById(up ? R.id.plus_button : R.id.minus_button));
            LevelPlayer.idle(100);
        }
        player.tap(player.activity.findViewById(R.id.ok_card_view));
        for (int i = 0; i < 30 && !player.roundEnded(); i++) {
            LevelPlayer.waitReal(100);
        }
    }

    /** The value of a card's sum or difference ("17+28"), or -1. */
    static int value(String text) {
        if (!text.matches("\\d+[+-]\\d+")) {
            return -1;
        }
        String[] parts = text.split("[+-]");
        int a = Integer.parseInt(parts[0]);
        int b = Integer.parseInt(parts[1]);
        return text.contains("+") ? a + b : a - b;
    }

    interface Answer {
        View view();
    }

    /** Taps the answer to each question in turn, as each slides in, until the round ends. */
    static void answerEach(LevelPlayer player, Answer answer) {
        LevelPlayer.waitReal(1000);
        for (int i = 0; i < 30 && !player.roundEnded(); i++) {
            player.tap(answer.view());
            LevelPlayer.waitReal(1000);
        }
    }

    /** The item at the game's index in one of its lists (a List or a SparseArray). */
    static Object item(LevelPlayer player, String list, String index) {
        Object items = field(player.current(), list);
        int at = (int) field(player.current(), index);
        return items instanceof SparseArray ? ((SparseArray<?>) items).get(at) : ((List<?>) items).get(at);
    }

    /** The touchable view (or the touchable holder of the text view) that shows the text. */
    static View withText(LevelPlayer player, String text) {
        for (View view : views(player.current().getView())) {
            if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                return view;
            }
        }
        return player.current().getView();
    }

    /** A tap on the field, then its digits on the keyboard. */
    static void type(LevelPlayer player, View field, String digits) {
        player.tap(field);
        for (char digit : digits.toCharArray()) {
            int key = KeyEvent.KEYCODE_0 + digit - '0';
            player.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            player.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            LevelPlayer.idle(50);
        }
    }

    /**
     * Taps the shown picture that is the game's target once it shows (a tap on the picture to
     * memorise only ends the memorising early), until the round ends.
     */
    static void tapPicture(LevelPlayer player, String target) {
        for (int i = 0; i < 3 && !player.roundEnded(); i++) {
            int picture = (int) field(player.current(), target);
            tapWhen(player, view -> view instanceof RImageView && view.isClickable()
                    && ((RImageView) view).getBackgroundImageRes() == picture, view -> view);
        }
    }

    static void swipeToItsSide(LevelPlayer player) {
        View stack = player.activity.findViewById(R.id.swipeStack);
        LevelPlayer.waitReal(1000);
        for (int step = 0; step < 60 && !player.roundEnded(); step++) {
            List<?> cards = (List<?>) field(player.current(), "cards");
            int top = (int) field(stack, "currentPosition");
            if (top < cards.size()) {
                boolean right = (int) field(cards.get(top), "side") == 1;
                player.swipe(stack, (right ? 0.45f : -0.45f) * stack.getWidth(), 0);
            }
            LevelPlayer.waitReal(500);
        }
    }

    static void matchSymbol(LevelPlayer player) {
        LevelPlayer.waitReal(1000);
        for (int i = 0; i < 40 && !player.roundEnded(); i++) {
            ImageView symbol = player.activity.findViewById(R.id.symbol);
            for (View view : views(player.current().getView())) {
                if (view instanceof Level43SymbolItem && view != symbol && view.isShown()
                        && picture((ImageView) view) == picture(symbol)) {
                    player.tap(view);
                    break;
                }
            }
            LevelPlayer.waitReal(800);
        }
    }

    static void sameOrNot(LevelPlayer player) {
        LevelPlayer.waitReal(1000);
        for (int i = 0; i < 40 && !player.roundEnded(); i++) {
            ImageView first = player.activity.findViewById(R.id.imageView1);
            ImageView second = player.activity.findViewById(R.id.imageView2);
            boolean same = picture(first) == picture(second);
            player.tap(player.activity.findViewById(same ? R.id.true_card_view : R.id.false_card_view));
            LevelPlayer.waitReal(800);
        }
    }

    static int picture(ImageView view) {
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    interface NumberTest {
        boolean test(int number, List<Integer> all);
    }

    /**
     * Once the cards show their numbers, taps (the card of) every number that passes the test, and
     * waits for the round to end.
     */
    static void tapNumbers(LevelPlayer player, NumberTest test) {
        List<TextView> cells = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < 50 && cells.isEmpty(); i++) {
            LevelPlayer.waitReal(200);
            for (View view : views(player.current().getView())) {
                if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().matches("\\d+")) {
                    cells.add((TextView) view);
                    all.add(Integer.parseInt(((TextView) view).getText().toString()));
                }
            }
        }
        LevelPlayer.waitReal(500);
        for (int i = 0; i < cells.size() && !player.roundEnded(); i++) {
            if (test.test(all.get(i), all)) {
                View card = cells.get(i);
                while (!card.isClickable() && card.getParent() instanceof View) {
                    card = (View) card.getParent();
                }
                player.tap(card);
                LevelPlayer.idle(100);
            }
        }
        for (int i = 0; i < 50 && !player.roundEnded(); i++) {
            LevelPlayer.waitReal(100);
        }
    }

    /** Taps every card whose picture is the one the rules ask for, once the cards are dealt. */
    static void tapAll(LevelPlayer player, String target) {
        LevelPlayer.waitReal(2000);
        int picture = (int) field(player.current(), target);
        for (View view : views(player.current().getView())) {
            if (!player.roundEnded() && view instanceof RImageView && view.isShown()
                    && ((RImageView) view).getBackgroundImageRes() == picture) {
                player.tap(view);
                LevelPlayer.idle(50);
            }
        }
        for (int i = 0; i < 30 && !player.roundEnded(); i++) {
            LevelPlayer.waitReal(100);
        }
    }

    interface Pick {
        View of(View view);
    }

    /**
     * Waits (in real time, as the games' timers run) until a shown view of the game passes the
     * test, then taps it (or the view the pick makes of it), and waits for the round to end.
     */
    static void tapWhen(LevelPlayer player, Predicate<View> test, Pick pick) {
        View target = null;
        for (int i = 0; i < 100 && target == null; i++) {
            LevelPlayer.waitReal(100);
            for (View view : views(player.current().getView())) {
                if (view.isShown() && test.test(view)) {
                    target = view;
                    break;
                }
            }
        }
        LevelPlayer.waitReal(300);
        player.tap(target == null ? player.current().getView() : pick.of(target));
        for (int i = 0; i < 30 && !player.roundEnded(); i++) {
            LevelPlayer.waitReal(100);
        }
    }

    static List<View> views(View view) {
        List<View> out = new ArrayList<>();
        out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
