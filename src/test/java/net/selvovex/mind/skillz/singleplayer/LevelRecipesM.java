package net.selvovex.mind.skillz.singleplayer;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import net.selvovex.mind.skillz.R;

import net.selvovex.mind.skillz.rcomponents.RCountdown;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.swipecards.RCardView;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BonusLevelChristmasFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.BonusLevelFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment12;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment6;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment11;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardTapBonusFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CategoryGuessFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level102Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level102Fragment6;
import net.selvovex.mind.skillz.singleplayer.fragments.Level109Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level112Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level116Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level10Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level153Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level22Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level347Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level389Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level131Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level43SymbolItem;
import net.selvovex.mind.skillz.singleplayer.fragments.Level61Fragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.Level64Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFragment334;
import net.selvovex.mind.skillz.singleplayer.fragments.Level86Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level92Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level87Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level91Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemorizeImageFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardsFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryGridFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberCardsFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberGridFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureMemoryFragment7;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SymbolMatchFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.SymbolMatchFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedCardMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedCardMatchFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.WheelLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesM {

    private LevelRecipesM() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // A symbol over twelve cards: the card that shows the symbol's picture is tapped, for each symbol.
        recipes.put(Level43Fragment.class, LevelRecipesM::tapTheMatchingCard);
        recipes.put(SymbolMatchFragment3.class, LevelRecipesM::tapTheMatchingCard);
        recipes.put(SymbolMatchFragment2.class, LevelRecipesM::tapTheMatchingCard);
        // The rules named the picture (its time): its card is tapped.
        recipes.put(TimedCardMatchFragment.class, player -> player.tap(cardShowing(player, intField(player, "correctImageRes"))));
        // Every picture but one is on two cards: the card of the single one is tapped.
        recipes.put(Level86Fragment.class, player -> {
            List<RImageView> cards = LevelPlayer.views(player.current().getView(), RImageView.class);
            for (RImageView card : cards) {
                if (cards.stream().filter(other -> other.getBackgroundImageRes() == card.getBackgroundImageRes()).count() == 1) {
                    player.tap((View) card.getParent());
                    break;
                }
            }
            player.watch(500);
        });
        // Two pictures: Yes when they are the same, No when not, for each pair.
        for (Class<?> type : new Class<?>[]{Level102Fragment6.class, Level102Fragment2.class, CardMatchFragment3.class,
                CardMatchFragment12.class}) {
            recipes.put(type, player -> {
                for (int step = 0; step < 20 && !player.roundEnded(); step++) {
                    boolean same = picture(player.activity.findViewById(R.id.imageView1)) == picture(player.activity.findViewById(R.id.imageView2));
                    player.tap(player.activity.findViewById(same ? R.id.true_card_view : R.id.false_card_view));
                    player.watch(800);
                }
            });
        }
        // Numbered pictures, shuffled without their numbers: tapped in the order of their numbers.
        recipes.put(Level109Fragment.class, LevelRecipesM::tapInNumberedOrder);
        recipes.put(LevelMemoryFragment.class, LevelRecipesM::tapInNumberedOrder);
        // A picture to memorise, then a grid: the memorised picture (as the game keeps it) is tapped.
        recipes.put(PictureMemoryFragment7.class, player -> tapMemorisedPicture(player, "targetImageRes"));
        recipes.put(Level91Fragment3.class, player -> tapMemorisedPicture(player, "correctImageRes"));
        recipes.put(MemorizeImageFragment.class, player -> tapMemorisedPicture(player, "correctImageRes"));
        recipes.put(PictureMemoryFragment.class, player -> tapMemorisedPicture(player, "targetImage"));
        // A board of one shape and a single other one: the single one is tapped.
        recipes.put(BonusLevelChristmasFragment4.class, LevelRecipesM::tapTheSinglePicture);
        recipes.put(CardTapBonusFragment.class, LevelRecipesM::tapTheSinglePicture);
        recipes.put(Level131Fragment.class, LevelRecipesM::tapTheSinglePicture);
        // Every card showing the picture the rules named is tapped.
        recipes.put(BonusLevelFragment3.class, player -> tapEvery(player, "targetImageRes"));
        recipes.put(CardMemoryFragment11.class, player -> tapEvery(player, "targetImageRes"));
        // The number the round asks for (the longest, the shortest), each card showing it.
        recipes.put(NumberTapFragment.class, player -> tapWhile(player, view -> view instanceof TextView
                && ((TextView) view).getText().toString().equals(String.valueOf(intField(player, "targetNumber")))));
        recipes.put(NumberGridFragment.class, recipes.get(NumberTapFragment.class));
        // The darkest colour's card.
        recipes.put(Level10Fragment.class, player -> tapWhile(player, view -> view == field(player, "correctCard")));
        // The biggest (or smallest) one: the card holding the text the game picked.
        recipes.put(Level153Fragment.class, player -> tapWhile(player, view -> view instanceof ViewGroup && ((ViewGroup) view)
                .getChildCount() > 0 && ((ViewGroup) view).getChildAt(0) == ((List<?>) field(player, "cardTexts")).get(intField(player, "selectedIndex"))));
        // The wheel that turns the fastest (or slowest).
        recipes.put(WheelLevelFragment.class, player -> tapWhile(player, view -> view.getId() == intField(player, "correctCardId")));
        // Number cards tapped in the order asked (the values in that order, as the game keeps them).
        recipes.put(Level87Fragment3.class, player -> tapTextsInOrder(player, "cardValues"));
        recipes.put(NumberCardsFragment.class, player -> tapTextsInOrder(player, "expectedValues"));
        // Cards coloured for a while, then all black: those that were coloured are tapped.
        recipes.put(MemoryCardsFragment3.class, player -> tapRemembered(player, "canTap", "correctIds"));
        recipes.put(MemoryGridFragment.class, player -> tapRemembered(player, "inputEnabled", "correctCardIds"));
        // A stack of cards: each swiped to the side whose cards show its picture (its side).
        recipes.put(CardSwipeFragment.class, LevelRecipesM::swipeToItsSide);
        recipes.put(SwipeCardsFragment3.class, LevelRecipesM::swipeToItsSide);
        // The card that completes the picture.
        recipes.put(CardMatchFragment6.class, player -> tapWhile(player, view -> view instanceof RImageView
                && ((RImageView) view).getBackgroundImageRes() == intField(player, "correctImageRes")));
        // The ball that bounces the fastest (the game's correct ball).
        recipes.put(Level61Fragment4.class, player -> tapWhile(player, view -> view instanceof ViewGroup
                && ((ViewGroup) view).getChildCount() > 0 && ((ViewGroup) view).getChildAt(0) == field(player, "correctBall")));
        // The picture matching the one shown, item after item.
        recipes.put(Level64Fragment.class, player -> tapWhile(player, view -> view instanceof RImageView
                && ((RImageView) view).getBackgroundImageRes() == intField(player, "correctImageRes")));
        // The ball the rules asked for (the game's correct ball).
        recipes.put(LevelFragment334.class, player -> tapWhile(player, view -> view == field(player, "correctBall")));
        recipes.put(Level389Fragment.class, recipes.get(LevelFragment334.class));
        // Numbered cards, from 15 down to 1: the card holding the next number.
        recipes.put(Level347Fragment.class, player -> tapWhile(player, view -> view instanceof ViewGroup
                && ((ViewGroup) view).getChildCount() > 0 && String.valueOf(intField(player, "nextNumber")).equals(((ViewGroup) view).getChildAt(0).getTag())));
        // The colour that was not among those shown to memorise.
        recipes.put(Level112Fragment.class, player -> {
            player.watch(500);
            player.tap(player.current().getView());
            tapWhile(player, view -> view instanceof RCardView && ((RCardView) view).getBgColor() == intField(player, "correctColorValue"));
        });
        // Coloured rows: red, indigo and brown ones swiped to the left, the others to the right.
        recipes.put(SwipeMatchFragment.class, player -> {
            RecyclerView list = player.current().getView().findViewById(R.id.recyclerView);
            List<Integer> left = new ArrayList<>();
            for (int colour : new int[]{R.color.red_bg, R.color.indigo_bg, R.color.brown_bg}) {
                left.add(AppUtils.ColorUtils.getColor(colour));
            }
            for (int step = 0; step < 60 && !player.roundEnded() && list.getChildCount() > 0; step++) {
                CardView card = list.getChildAt(0).findViewById(R.id.background_layout);
                int colour = card.getCardBackgroundColor().getDefaultColor();
                player.swipe(card, (left.contains(colour) ? -1 : 1) * card.getWidth(), 0);
                player.watch(600);
            }
            player.watch(1000);
        });
        // A picture that stands for a number: the number typed on the keypad and sent with OK.
        recipes.put(Level116Fragment.class, player -> {
            for (int i = 0; i < 10 && !player.roundEnded(); i++) {
                player.watch(500);
                Object item = ((List<?>) field(player, "items")).get(intField(player, "itemIndex"));
                for (char digit : String.valueOf(fieldOf(item, "answer")).toCharArray()) {
                    player.tap(key(player, String.valueOf(digit)));
                }
                player.tap(key(player, "OK"));
            }
        });
        // Pictures one after another: the card of each one's category is tapped.
        recipes.put(CategoryGuessFragment2.class, player -> tapWhile(player, view -> view.getId() == intField(player, "winningCategoryId")));
        // The cells showing the named number (or letter) counted: the count set with - and +, then OK.
        recipes.put(Level92Fragment2.class, player -> {
            player.watch(500);
            TextView count = player.activity.findViewById(R.id.counts_text_view);
            int answer = intField(player, "correctAnswer");
            for (int i = 0; i < 30 && Integer.parseInt(count.getText().toString()) != answer; i++) {
                player.tap(player.activity.findViewById(Integer.parseInt(count.getText().toString()) < answer
                        ? R.id.plus_button : R.id.minus_button));
            }
            player.tap(player.activity.findViewById(R.id.ok_card_view));
            player.watch(1000);
        });
        // The clock stopped (by its card) as it reaches the time the rules named, once it can be.
        recipes.put(Level22Fragment.class, player -> {
            RCountdown clock = player.activity.findViewById(R.id.chronometer);
            long target = ((Number) field(player, "limitRound" + ((BaseLevelFragment) player.current()).getCurrentRound())).longValue();
            for (int i = 0; i < 3000 && (clock.getTimeElapsed() < target - 40 || !(Boolean) field(player, "canStop")); i++) {
                LevelPlayer.idle(10);
            }
            player.tap(player.activity.findViewById(R.id.stop_card_view));
            player.watch(1500);
        });
        // Numbered cards, tapped from 9 down to 1.
        recipes.put(TimedCardMatchFragment2.class, player -> {
            for (int number = 9; number >= 1 && !player.roundEnded(); number--) {
                for (SquareImageView card : LevelPlayer.views(player.current().getView(), SquareImageView.class)) {
                    if (String.valueOf(number).equals(card.getTag())) {
                        player.tap((View) card.getParent());
                    }
                }
                player.watch(200);
            }
        });
    }

    /**
     * The symbol is the symbol item that takes no taps; the card whose picture (or colour, where it
     * shows no picture) is the symbol's is tapped, until the round ends.
     */
    static void tapTheMatchingCard(LevelPlayer player) {
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            List<Level43SymbolItem> items = LevelPlayer.views(player.current().getView(), Level43SymbolItem.class);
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

    /** The picture's resource. */
    private static int picture(ImageView image) {
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the number over each picture, taps to end the memorising, and taps the pictures (the
     * frames holding them) in the order of their numbers.
     */
    static void tapInNumberedOrder(LevelPlayer player) {
        player.watch(500);
        Map<Integer, Integer> order = new TreeMap<>();
        for (SquareImageView card : LevelPlayer.views(player.current().getView(), SquareImageView.class)) {
            TextView number = (TextView) ((ViewGroup) card.getParent()).getChildAt(1);
            order.put(Integer.valueOf(number.getText().toString()), card.getBackgroundImageRes());
        }
        player.tap(player.touchable().get(0));
        player.watch(1500);
        for (int picture : order.values()) {
            player.tap(cardShowing(player, picture));
            player.watch(200);
        }
        player.watch(500);
    }

    /**
     * Looks at the picture to memorise, taps on to the grid (or waits for it) and taps the
     * memorised picture there.
     */
    static void tapMemorisedPicture(LevelPlayer player, String target) {
        player.watch(500);
        int picture = intField(player, target);
        player.tap(player.touchable().get(0));
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            player.watch(500);
            LevelPlayer.views(player.current().getView(), RImageView.class).stream()
                    .filter(card -> card.isShown() && card.isClickable() && card.getBackgroundImageRes() == picture)
                    .findFirst().ifPresent(player::tap);
        }
    }

    /** Taps the shown picture that no other card shows, until the round ends. */
    static void tapTheSinglePicture(LevelPlayer player) {
        for (int step = 0; step < 10 && !player.roundEnded(); step++) {
            player.watch(500);
            List<RImageView> cards = LevelPlayer.views(player.current().getView(), RImageView.class);
            cards.removeIf(card -> !card.isShown() || !card.isClickable());
            cards.stream().filter(card -> cards.stream().filter(other -> other.getBackgroundImageRes() == card.getBackgroundImageRes()).count() == 1)
                    .findFirst().ifPresent(player::tap);
        }
    }

    /** Taps every shown card that shows the picture the rules named. */
    static void tapEvery(LevelPlayer player, String target) {
        player.watch(500);
        int picture = intField(player, target);
        for (RImageView card : LevelPlayer.views(player.current().getView(), RImageView.class)) {
            if (!player.roundEnded() && card.isShown() && card.isClickable() && card.getBackgroundImageRes() == picture) {
                player.tap(card);
                LevelPlayer.idle(50);
            }
        }
        player.watch(1000);
    }

    /** Taps a shown clickable view that passes the test, while the round goes on. */
    static void tapWhile(LevelPlayer player, Predicate<View> test) {
        for (int step = 0; step < 30 && !player.roundEnded(); step++) {
            player.watch(300);
            if (!player.roundEnded()) {
                LevelPlayer.views(player.current().getView(), View.class).stream()
                        .filter(view -> view.isShown() && view.isClickable() && test.test(view)).findFirst().ifPresent(player::tap);
            }
        }
    }

    /** Taps the cards showing the texts of the list, in its order. */
    static void tapTextsInOrder(LevelPlayer player, String values) {
        player.watch(500);
        for (Object value : (List<?>) field(player, values)) {
            LevelPlayer.views(player.current().getView(), TextView.class).stream()
                    .filter(card -> card.isShown() && card.getText().toString().equals(value)).findFirst().ifPresent(player::tap);
            LevelPlayer.idle(100);
        }
        player.watch(1000);
    }

    /** Waits until the cards may be tapped, then taps the cards whose ids the player saw coloured. */
    static void tapRemembered(LevelPlayer player, String tapping, String ids) {
        for (int i = 0; i < 100 && !(boolean) field(player, tapping); i++) {
            player.watch(200);
        }
        for (Object id : new ArrayList<>((Collection<?>) field(player, ids))) {
            if (!player.roundEnded()) {
                player.tap(player.current().getView().findViewById((int) id));
                LevelPlayer.idle(100);
            }
        }
        player.watch(1500);
    }

    static void swipeToItsSide(LevelPlayer player) {
        View stack = player.activity.findViewById(R.id.swipeStack);
        LevelPlayer.waitReal(1000);
        for (int step = 0; step < 60 && !player.roundEnded(); step++) {
            List<?> cards = (List<?>) field(player, "cards");
            int top = (int) fieldOf(stack, "currentPosition");
            if (top < cards.size()) {
                boolean right = (int) fieldOf(cards.get(top), "side") == 1;
                player.swipe(stack, (right ? 0.45f : -0.45f) * stack.getWidth(), 0);
            }
            LevelPlayer.waitReal(500);
        }
    }

    /** The key that shows the text (or whose first child does). */
    static View key(LevelPlayer player, String text) {
        for (View view : player.touchable()) {
            View label = view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0 ? ((ViewGroup) view).getChildAt(0) : view;
            if (label instanceof TextView && ((TextView) label).getText().toString().equalsIgnoreCase(text)) {
                return view;
            }
        }
        throw new AssertionError("no key " + text);
    }

    /** The card (the frame around the picture) that shows the picture. */
    private static View cardShowing(LevelPlayer player, int picture) {
        return (View) LevelPlayer.views(player.current().getView(), RImageView.class).stream()
                .filter(card -> card.getBackgroundImageRes() == picture).findFirst().get().getParent();
    }

    /** What the game told the player (in its rules or by what it showed), as the game keeps it. */
    static int intField(LevelPlayer player, String name) {
        return (int) field(player, name);
    }

    static Object field(LevelPlayer player, String name) {
        return fieldOf(player.current(), name);
    }

    static Object fieldOf(Object target, String name) {
        return LevelPlayer.field(target, name);
    }
}
