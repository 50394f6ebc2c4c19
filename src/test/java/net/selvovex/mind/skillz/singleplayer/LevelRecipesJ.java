package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import androidx.cardview.widget.CardView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RCountdown;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.swipecards.RCardView;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment10;
import net.selvovex.mind.skillz.singleplayer.fragments.BoxMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.BulbMemoryFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMatchFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSwipeFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.CardOrderFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorButtonsFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.LineRaceTextView;
import net.selvovex.mind.skillz.singleplayer.fragments.CardOrderFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.DirectionMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FaceTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FindOddColorCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.FlakeCountFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.HandCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.HandTapFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level171CardView;
import net.selvovex.mind.skillz.singleplayer.fragments.Level171Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level173Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level175Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level177Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level109Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level122Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level123Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level68View;
import net.selvovex.mind.skillz.singleplayer.fragments.Level130Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level130Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level187Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level23Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level23Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level33Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level53Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level76Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level92Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFourFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.LevelFourFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.MathPuzzleFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardFragment4;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryCardsFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.MemoryGridFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberSequenceFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberSequenceFragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.NumpadRoundFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureMemoryFragment5;
import net.selvovex.mind.skillz.singleplayer.fragments.PictureMemoryFragment6;
import net.selvovex.mind.skillz.singleplayer.fragments.SequenceMemoryFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SmileyCardFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.StopTheNumberFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.SwipeCardsGameFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.WeekdayCalculationFragment;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesJ {

    private LevelRecipesJ() {
    }

    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // The number cards (or sums): the smallest value still shown tapped, until the round is over.
        recipes.put(NumberSequenceFragment2.class, LevelRecipesJ::tapNumbersUpwards);
        recipes.put(NumberSequenceFragment3.class, LevelRecipesJ::tapNumbersUpwards);
        // The colour cards: the one colour that has no twin tapped.
        recipes.put(Level173Fragment.class, LevelRecipesJ::tapTheColourWithoutATwin);
        recipes.put(Level130Fragment.class, LevelRecipesJ::tapTheColourWithoutATwin);
        // The pictures on cards: the one picture that has no twin tapped.
        recipes.put(SmileyCardFragment.class, LevelRecipesJ::tapThePictureWithoutATwin);
        recipes.put(Level130Fragment3.class, LevelRecipesJ::tapThePictureWithoutATwin);
        // The hands: the left card for a left hand, the right card for a right hand, card by card.
        recipes.put(HandCardFragment.class, LevelRecipesJ::tapTheHandsSide);
        // The locks: every card of the rarer picture tapped.
        recipes.put(CardMemoryFragment10.class, LevelRecipesJ::tapTheRarerPictures);
        // The circles: the biggest one tapped.
        recipes.put(CardOrderFragment.class, LevelRecipesJ::tapTheBiggestCircle);
        // The cards that light up: watched, then tapped in the order they lit up.
        recipes.put(SequenceMemoryFragment.class, LevelRecipesJ::repeatTheLitCards);
        // The faces: every sad face tapped.
        recipes.put(FaceTapFragment.class, LevelRecipesJ::tapTheSadFaces);
        // The wheels: the one that turns the fastest tapped.
        recipes.put(Level187Fragment.class, LevelRecipesJ::tapTheQuickestTurning);
        // The bulbs: the one that blinks the fastest tapped.
        recipes.put(BulbMemoryFragment2.class, LevelRecipesJ::tapTheQuickestTurning);
        // The rounds to count: those of the colour the rules named counted, the count set with
        // the minus and plus buttons and sent with OK.
        recipes.put(Level23Fragment.class, LevelRecipesJ::countTheNamedRounds);
        recipes.put(Level23Fragment2.class, LevelRecipesJ::countTheNamedRounds);
        // The picture to tap: tapped as many times as the rules said, then the time let run out.
        recipes.put(Level33Fragment2.class, LevelRecipesJ::tapThePictureAsOftenAsTold);
        // The questions about the picture: each answered Yes or No as the picture shows.
        recipes.put(LevelFourFragment.class, LevelRecipesJ::answerTheQuestionsAboutThePicture);
        // The two pictures: Yes when they are the same picture, No when not, pair by pair.
        recipes.put(CardMatchFragment.class, LevelRecipesJ::answerWhetherThePicturesAreTheSame);
        recipes.put(LevelFourFragment2.class, LevelRecipesJ::answerWhetherThePicturesAreTheSame);
        // The signs to count: those the rules named in quotes counted, the count set and sent.
        recipes.put(Level76Fragment.class, LevelRecipesJ::countTheNamedSigns);
        recipes.put(Level92Fragment3.class, LevelRecipesJ::countTheNamedSigns);
        // The numbered pictures: each picture's number remembered, then the pictures tapped in
        // the order of their numbers.
        recipes.put(PictureMemoryFragment5.class, LevelRecipesJ::tapThePicturesInTheOrderOfTheirNumbers);
        recipes.put(Level109Fragment3.class, LevelRecipesJ::tapThePicturesInTheOrderOfTheirNumbers);
        // The coloured cards: the one card whose colour differs tapped.
        recipes.put(FindOddColorCardFragment.class, LevelRecipesJ::tapTheCardOfAnotherColour);
        // The cards turned one by one: watched, the frame's next screen tapped, then the cards
        // tapped in the order they turned.
        recipes.put(MemoryCardsFragment2.class, LevelRecipesJ::repeatTheTurnedCards);
        // The colour cards: tapped from the lightest to the darkest.
        recipes.put(CardOrderFragment2.class, LevelRecipesJ::tapTheColoursLightestFirst);
        // The falling flakes: those of the named colour counted as they fall, the count typed on
        // the keypad once it shows.
        recipes.put(Level175Fragment.class, LevelRecipesJ::typeTheFlakeCount);
        recipes.put(FlakeCountFragment.class, LevelRecipesJ::typeTheFlakeCount);
        // The pictures of numbers: each number typed on the keypad and sent.
        recipes.put(Level122Fragment2.class, LevelRecipesJ::typeTheNumbersShown);
        // The pictures with a winner: the card of the winner's number tapped, picture by picture.
        recipes.put(Level123Fragment.class, LevelRecipesJ::tapTheWinnersNumber);
        // The timer: stopped when it shows the time the rules named.
        recipes.put(Level177Fragment.class, LevelRecipesJ::stopTheTimerOnTime);
        // The running numbers: stopped when the number the rules named shows.
        recipes.put(StopTheNumberFragment.class, LevelRecipesJ::stopAtTheNamedNumber);
        // The coloured lines: the button of the shortest line's colour tapped, each time the
        // lines change.
        recipes.put(ColorButtonsFragment.class, LevelRecipesJ::tapTheShortestLinesColour);
        // The calculations: the card with the result tapped, calculation after calculation.
        recipes.put(MathPuzzleFragment2.class, LevelRecipesJ::tapTheResult);
        // The cards of many sizes: tapped from the smallest to the biggest.
        recipes.put(MemoryCardFragment4.class, LevelRecipesJ::tapTheCardsSmallestFirst);
        // The arrows: the word of the arrow's direction tapped, arrow after arrow.
        recipes.put(DirectionMemoryFragment.class, LevelRecipesJ::tapTheArrowsDirection);
        // The cards to remember: their values remembered, then the one new value tapped.
        recipes.put(Level53Fragment.class, LevelRecipesJ::tapTheNewValue);
        // The hands: every left hand tapped.
        recipes.put(HandTapFragment.class, LevelRecipesJ::tapTheLeftHands);
        // The cards of two groups: each top card swiped to the side of its group.
        recipes.put(SwipeCardsGameFragment.class, LevelRecipesJ::swipeEachCardToItsGroup);
        recipes.put(CardSwipeFragment2.class, LevelRecipesJ::swipeEachCardToItsGroup);
        // The shell game: the box that holds the donut, followed through the shuffles, tapped.
        recipes.put(BoxMemoryFragment.class, LevelRecipesJ::tapTheBoxWithTheDonut);
        // The colour pairs: the two cards of each colour tapped one after the other.
        recipes.put(Level171Fragment.class, LevelRecipesJ::matchTheColourPairs);
        // The bar: the number it shows filled typed on the keypad.
        recipes.put(NumpadRoundFragment.class, LevelRecipesJ::typeTheBarsValue);
        // The weekdays: the day the question asks for worked out and its card tapped.
        recipes.put(WeekdayCalculationFragment.class, LevelRecipesJ::tapTheDayAskedFor);
        // The picture to remember: looked at, then found among the tiles once they show.
        recipes.put(PictureMemoryFragment6.class, LevelRecipesJ::findTheRememberedPicture);
        recipes.put(MemoryGridFragment3.class, LevelRecipesJ::findTheRememberedPicture);
    }

    private static void tapNumbersUpwards(LevelPlayer player) {
        for (int step = 0; step < 60 && !player.roundEnded(); step++) {
            TextView smallest = null;
            for (TextView card : views(player, TextView.class)) {
                if (card.getText().toString().matches("\\d+([+-]\\d+)?") && (smallest == null
                        || value(card.getText().toString()) < value(smallest.getText().toString()))) {
                    smallest = card;
                }
            }
            if (smallest == null) {
                return;
            }
            player.tap(smallest);
            player.watch(300);
        }
    }

    /** The value of a card: a number, or a sum or difference of two ("104", "60+44", "130-26"). */
    private static int value(String card) {
        String[] terms = card.split("(?=[+-])");
        int value = Integer.parseInt(terms[0]);
        for (int i = 1; i < terms.length; i++) {
            value += Integer.parseInt(terms[i].substring(1)) * (terms[i].charAt(0) == '-' ? -1 : 1);
        }
        return value;
    }

    private static void tapTheColourWithoutATwin(LevelPlayer player) {
        Map<Integer, Integer> counts = new HashMap<>();
        List<RCardView> cards = views(player, RCardView.class);
        for (RCardView card : cards) {
            counts.merge(card.getBgColor(), 1, Integer::sum);
        }
        for (RCardView card : cards) {
            if (counts.get(card.getBgColor()) == 1) {
                player.tap(card.isClickable() ? card : (View) card.getParent());
                break;
            }
        }
        player.watch(500);
    }

    private static void tapTheCardOfAnotherColour(LevelPlayer player) {
        Map<Integer, List<CardView>> byColour = new HashMap<>();
        for (CardView card : views(player, CardView.class)) {
            byColour.computeIfAbsent(card.getCardBackgroundColor().getDefaultColor(), k -> new ArrayList<>()).add(card);
        }
        for (List<CardView> cards : byColour.values()) {
            if (cards.size() == 1) {
                player.tap(cards.get(0));
            }
        }
        player.watch(500);
    }

    private static void tapTheColoursLightestFirst(LevelPlayer player) {
        List<TextView> cards = new ArrayList<>();
        for (TextView card : views(player, TextView.class)) {
            if (card.isClickable() && card.getBackground() instanceof GradientDrawable) {
                cards.add(card);
            }
        }
        cards.sort((a, b) -> lightness(b) - lightness(a));
        for (TextView card : cards) {
            player.tap(card);
            player.watch(200);
        }
        player.watch(500);
    }

    private static int lightness(View card) {
        int colour = ((GradientDrawable) card.getBackground()).getColors()[0];
        return Color.red(colour) + Color.green(colour) + Color.blue(colour);
    }

    private static void tapThePictureWithoutATwin(LevelPlayer player) {
        Map<Integer, Integer> counts = new HashMap<>();
        List<RImageView> cards = views(player, RImageView.class);
        for (RImageView card : cards) {
            counts.merge(card.getBackgroundImageRes(), 1, Integer::sum);
        }
        for (RImageView card : cards) {
            if (counts.get(card.getBackgroundImageRes()) == 1) {
                player.tap(card.isClickable() ? card : (View) card.getParent());
                break;
            }
        }
        player.watch(500);
    }

    private static void tapTheHandsSide(LevelPlayer player) {
        RImageView hand = player.activity.findViewById(R.id.imageView);
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            String name = player.activity.getResources().getResourceEntryName(hand.getBackgroundImageRes());
            player.tap(player.activity.findViewById(name.startsWith("left") ? R.id.left_card_view : R.id.right_card_view));
            player.watch(1000);
        }
    }

    private static void tapTheRarerPictures(LevelPlayer player) {
        // The cards are dealt (and take taps) once their animation is over.
        for (int step = 0; step < 100 && (Boolean) field(player.current(), "inputLocked"); step++) {
            player.watch(100);
        }
        Map<Integer, List<ImageView>> byPicture = new HashMap<>();
        for (ImageView card : views(player, ImageView.class)) {
            if (card.isClickable() && card.getDrawable() != null) {
                byPicture.computeIfAbsent(picture(card), k -> new ArrayList<>()).add(card);
            }
        }
        List<ImageView> rarer = null;
        for (List<ImageView> cards : byPicture.values()) {
            if (rarer == null || cards.size() < rarer.size()) {
                rarer = cards;
            }
        }
        for (ImageView card : rarer) {
            player.tap(card);
        }
        player.watch(3000);
    }

    private static void tapTheBiggestCircle(LevelPlayer player) {
        SquareImageView biggest = null;
        for (SquareImageView circle : views(player, SquareImageView.class)) {
            if (biggest == null || circle.getWidth() > biggest.getWidth()) {
                biggest = circle;
            }
        }
        player.tap((View) biggest.getParent());
        player.watch(500);
    }

    private static void repeatTheLitCards(LevelPlayer player) {
        // The order the player watched: the cards' ids, as the game keeps them for the taps.
        List<Integer> order = new ArrayList<>((Collection<Integer>) field(player.current(), "pendingTaps"));
        for (int step = 0; step < 80 && (Boolean) field(player.current(), "playingSequence"); step++) {
            player.watch(250);
        }
        for (int id : order) {
            player.tap(player.activity.findViewById(id));
            player.watch(300);
        }
        player.watch(1000);
    }

    private static void tapTheSadFaces(LevelPlayer player) {
        for (int step = 0; step < 20 && views(player, RImageView.class).get(0).getBackgroundImageRes() == 0; step++) {
            player.watch(250);
        }
        for (RImageView face : views(player, RImageView.class)) {
            if (face.getBackgroundImageRes() != 0 && player.activity.getResources()
                    .getResourceEntryName(face.getBackgroundImageRes()).contains("sad")) {
                player.tap(face);
            }
        }
        player.watch(3000);
    }

    private static void tapTheQuickestTurning(LevelPlayer player) {
        player.watch(500);
        ImageView fastest = null;
        for (ImageView wheel : views(player, ImageView.class)) {
            if (wheel.getAnimation() != null && (fastest == null
                    || wheel.getAnimation().getDuration() < fastest.getAnimation().getDuration())) {
                fastest = wheel;
            }
        }
        if (fastest == null) {
            // The views moved by animators: their speeds, as the player sees them.
            ObjectAnimator quickest = null;
            for (ObjectAnimator turn : (List<ObjectAnimator>) field(player.current(), "animators")) {
                if (quickest == null || turn.getDuration() < quickest.getDuration()) {
                    quickest = turn;
                }
            }
            fastest = (ImageView) quickest.getTarget();
        }
        player.tap(fastest);
        player.watch(500);
    }

    private static void countTheNamedSigns(LevelPlayer player) {
        // The sign the rules screen named ("Count every “5”.", "Count every 4 on the cards ...").
        String rule = (String) field(player.current(), "ruleText");
        String sign = rule.contains("“") ? rule.replaceAll(".*“(.*)”.*", "$1")
                : rule.replaceAll("Count every (\\S+) .*", "$1");
        int count = 0;
        for (TextView shown : views(player, TextView.class)) {
            if (shown.getText().toString().equals(sign) && shown.getId() != R.id.counts_text_view) {
                count++;
            }
        }
        setTheCount(player, count);
    }

    private static void setTheCount(LevelPlayer player, int count) {
        TextView shown = player.activity.findViewById(R.id.counts_text_view);
        for (int step = 0; step < 40 && Integer.parseInt(shown.getText().toString()) != count; step++) {
            player.tap(player.activity.findViewById(Integer.parseInt(shown.getText().toString()) < count
                    ? R.id.plus_button : R.id.minus_button));
        }
        player.tap(player.activity.findViewById(R.id.ok_card_view));
        player.watch(1000);
    }

    private static void countTheNamedRounds(LevelPlayer player) {
        // The colour the rules screen named ("Count the pink rounds.").
        String rule = (String) field(player.current(), "ruleText");
        String colour = rule.replaceAll(".*\\b(blue|brown|pink)\\b.*", "$1");
        int count = 0;
        for (ImageView round : views(player, ImageView.class)) {
            if (round.getDrawable() != null && round.getId() == View.NO_ID && player.activity.getResources()
                    .getResourceEntryName(picture(round)).contains(colour)) {
                count++;
            }
        }
        setTheCount(player, count);
    }

    private static void tapThePictureAsOftenAsTold(LevelPlayer player) {
        String rule = (String) field(player.current(), "ruleText");
        int times = Integer.parseInt(rule.replaceAll("\\D+", ""));
        View picture = player.activity.findViewById(R.id.imageSwitcher1);
        for (int tap = 0; tap < times; tap++) {
            player.tap(picture);
        }
        // The game's clock is a timer that runs by the wall clock: the player waits for it.
        for (int step = 0; step < 1000 && !player.roundEnded(); step++) {
            LevelPlayer.sleepReal(50);
            player.watch(50);
        }
    }

    private static void answerTheQuestionsAboutThePicture(LevelPlayer player) {
        TextView question = player.activity.findViewById(R.id.text_textView);
        ImageView picture = player.activity.findViewById(R.id.imageView);
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            // The picture's name tells its shape and colour ("level40_circle_red").
            String[] shown = player.activity.getResources().getResourceEntryName(picture(picture)).split("_");
            String asked = question.getText().toString().toLowerCase();
            boolean named = asked.matches(".*\\b" + shown[2] + " " + shown[1] + "\\b.*");
            boolean yes = asked.startsWith("is it not") || asked.startsWith("is it neither") ? !named : named;
            player.tap(player.activity.findViewById(yes ? R.id.true_card_view : R.id.false_card_view));
            player.watch(1000);
        }
    }

    private static void answerWhetherThePicturesAreTheSame(LevelPlayer player) {
        ImageView left = player.activity.findViewById(R.id.imageView1);
        ImageView right = player.activity.findViewById(R.id.imageView2);
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            boolean same = picture(left) == picture(right);
            player.tap(player.activity.findViewById(same ? R.id.true_card_view : R.id.false_card_view));
            player.watch(1000);
        }
    }

    private static void tapThePicturesInTheOrderOfTheirNumbers(LevelPlayer player) {
        Map<Integer, Integer> pictureOfNumber = new HashMap<>();
        List<FrameLayout> cells = new ArrayList<>();
        for (FrameLayout cell : views(player, FrameLayout.class)) {
            if (cell.getChildCount() == 2 && cell.getChildAt(0) instanceof SquareImageView) {
                cells.add(cell);
                String number = ((TextView) cell.getChildAt(1)).getText().toString();
                pictureOfNumber.put(Integer.parseInt(number), ((SquareImageView) cell.getChildAt(0)).getBackgroundImageRes());
            }
        }
        // Remembered: a tap goes on to the pictures without their numbers.
        player.tap(cells.get(0));
        player.watch(1500);
        for (int number = 1; number <= pictureOfNumber.size() && !player.roundEnded(); number++) {
            for (FrameLayout cell : views(player, FrameLayout.class)) {
                if (cell.getChildCount() == 2 && cell.getChildAt(0) instanceof SquareImageView
                        && ((SquareImageView) cell.getChildAt(0)).getBackgroundImageRes() == pictureOfNumber.get(number)) {
                    player.tap(cell);
                    break;
                }
            }
            player.watch(300);
        }
        player.watch(500);
    }

    private static void typeTheFlakeCount(LevelPlayer player) {
        View keypad = player.activity.findViewById(R.id.answerLayout);
        for (int step = 0; step < 600 && !keypad.isShown() && !player.roundEnded(); step++) {
            LevelPlayer.sleepReal(20);
            player.watch(50);
        }
        // The count the player kept while the flakes fell.
        Object flakes = player.current() instanceof FlakeCountFragment
                ? field(player.current(), "flakeView") : field(player.current(), "flakesView");
        int count;
        try {
            count = (Integer) flakes.getClass().getMethod("getFlakeCount").invoke(flakes);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        typeOnTheKeypad(player, String.valueOf(count));
    }

    private static void typeTheNumbersShown(LevelPlayer player) {
        Level68View picture = player.activity.findViewById(R.id.symbolItem);
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            // The picture shows its number ("ic_l122_36_orange").
            String name = player.activity.getResources().getResourceEntryName(picture.getBackgroundImageRes());
            typeOnTheKeypad(player, name.split("_")[2]);
        }
    }

    private static void tapTheWinnersNumber(LevelPlayer player) {
        ImageView picture = player.activity.findViewById(R.id.imageView);
        int[] cards = {R.id.one_cardView, R.id.two_cardView, R.id.three_cardView};
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            // The picture shows its winner ("ic_level125_round1_1_win_3").
            String name = player.activity.getResources().getResourceEntryName(picture(picture));
            player.tap(player.activity.findViewById(cards[Integer.parseInt(name.replaceAll(".*_win_(\\d).*", "$1")) - 1]));
            player.watch(1500);
        }
    }

    private static void stopTheTimerOnTime(LevelPlayer player) {
        // The time the rules screen named ("Stop the timer at exactly 05:00 seconds.").
        String rule = (String) field(player.current(), "ruleText");
        String[] time = rule.replaceAll(".*?(\\d+):(\\d+).*", "$1 $2").split(" ");
        long target = Integer.parseInt(time[0]) * 1000L + Integer.parseInt(time[1]) * 10L;
        RCountdown timer = player.activity.findViewById(R.id.chronometer);
        for (int step = 0; step < 800 && timer.getTimeElapsed() < target - 20; step++) {
            LevelPlayer.idle(10);
        }
        player.tap(player.activity.findViewById(R.id.stop_card_view));
        player.watch(1500);
    }

    private static void stopAtTheNamedNumber(LevelPlayer player) {
        // The number the rules screen named ("Stop the number at 106.").
        String target = ((String) field(player.current(), "ruleText")).replaceAll("\\D+", "");
        TextView number = player.activity.findViewById(R.id.chronometer);
        for (int step = 0; step < 3000 && !number.getText().toString().equals(target); step++) {
            LevelPlayer.idle(10);
        }
        player.tap(player.activity.findViewById(R.id.stop_card_view));
        player.watch(1500);
    }

    private static void tapTheShortestLinesColour(LevelPlayer player) {
        for (int step = 0; step < 60 && !player.roundEnded(); step++) {
            // The lines as the player sees them drawn.
            LineRaceTextView lines = (LineRaceTextView) field(player.current(), "colorButtons");
            int button = lines.isBlackShortest() ? R.id.black_button : lines.isGreenShortest() ? R.id.green_button
                    : lines.isRedShortest() ? R.id.red_button : R.id.blue_button;
            player.tap(player.activity.findViewById(button));
            player.watch(400);
        }
    }

    private static void tapTheResult(LevelPlayer player) {
        TextView calculation = player.activity.findViewById(R.id.text_textView);
        int[] cards = {R.id.card1, R.id.card2, R.id.card3, R.id.card4};
        int[] results = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            String result = String.valueOf(value(calculation.getText().toString().replace(" ", "")));
            for (int i = 0; i < cards.length; i++) {
                if (((TextView) player.activity.findViewById(results[i])).getText().toString().equals(result)) {
                    player.tap(player.activity.findViewById(cards[i]));
                    break;
                }
            }
            player.watch(1000);
        }
    }

    private static void tapTheCardsSmallestFirst(LevelPlayer player) {
        player.watch(300);
        List<SquareImageView> cards = views(player, SquareImageView.class);
        cards.sort((a, b) -> a.getWidth() - b.getWidth());
        for (SquareImageView card : cards) {
            player.tap((View) card.getParent());
            player.watch(200);
        }
        player.watch(1000);
    }

    private static void tapTheArrowsDirection(LevelPlayer player) {
        ImageView arrow = player.activity.findViewById(R.id.imageView);
        int[][] words = {{R.id.categoryTop_layout, R.id.categoryTop_textView},
                {R.id.categoryRight_layout, R.id.categoryRight_textView},
                {R.id.categoryBottom_layout, R.id.categoryBottom_textView},
                {R.id.categoryLeft_layout, R.id.categoryLeft_textView}};
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            // The arrow's direction, as drawn ("ic_arrow_upward_black_24dp").
            String name = player.activity.getResources().getResourceEntryName(picture(arrow));
            String direction = player.activity.getString(name.contains("upward") ? R.string.level207_up
                    : name.contains("downward") ? R.string.level207_down
                    : name.contains("back") ? R.string.level207_left : R.string.level207_right);
            for (int[] word : words) {
                if (((TextView) player.activity.findViewById(word[1])).getText().toString().equals(direction)) {
                    player.tap(player.activity.findViewById(word[0]));
                    break;
                }
            }
            player.watch(800);
        }
    }

    private static void tapTheNewValue(LevelPlayer player) {
        player.watch(500);
        List<String> seen = new ArrayList<>();
        for (CardView card : views(player, CardView.class)) {
            if (card.getChildAt(0) instanceof TextView) {
                seen.add(((TextView) card.getChildAt(0)).getText().toString());
            }
        }
        // Remembered: a tap goes on to the cards to choose from.
        player.tap(player.current().getView());
        player.watch(1500);
        for (CardView card : views(player, CardView.class)) {
            if (card.getChildAt(0) instanceof TextView
                    && !seen.contains(((TextView) card.getChildAt(0)).getText().toString())) {
                player.tap(card);
                break;
            }
        }
        player.watch(1000);
    }

    private static void tapTheLeftHands(LevelPlayer player) {
        player.watch(1500);
        for (ImageView hand : views(player, ImageView.class)) {
            if (hand.isClickable() && hand.getDrawable() != null && player.activity.getResources()
                    .getResourceEntryName(picture(hand)).startsWith("left_hand")) {
                player.tap(hand);
            }
        }
        player.watch(3000);
    }

    private static void swipeEachCardToItsGroup(LevelPlayer player) {
        player.watch(1000);
        List<Integer> left = new ArrayList<>();
        for (int id : new int[]{R.id.imageleft_1, R.id.imageleft_2, R.id.imageleft_3, R.id.imageleft_4,
                R.id.imageleft_5, R.id.imageleft_6}) {
            ImageView picture = player.activity.findViewById(id);
            if (picture != null && picture.getDrawable() != null) {
                left.add(picture(picture));
            }
        }
        View stack = player.activity.findViewById(R.id.swipeStack);
        for (int step = 0; step < 60 && !player.roundEnded(); step++) {
            View top = (View) field(stack, "topView");
            if (top != null) {
                ImageView card = top instanceof ImageView ? (ImageView) top : top.findViewById(R.id.imageView);
                player.swipe(stack, (left.contains(picture(card)) ? -1 : 1) * stack.getWidth() / 2f, 0);
            }
            player.watch(500);
        }
    }

    private static void tapTheBoxWithTheDonut(LevelPlayer player) {
        Fragment game = player.current();
        for (int step = 0; step < 600 && !((Boolean) field(game, "isAcceptingTaps") && !(Boolean) field(game, "isShowingPattern")); step++) {
            LevelPlayer.sleepReal(20);
            player.watch(50);
        }
        // The box the player followed through the shuffles.
        Object motion = field(game, "motion");
        int box;
        try {
            java.lang.reflect.Method boxId = motion.getClass().getDeclaredMethod("getBoxId");
            boxId.setAccessible(true);
            box = (Integer) boxId.invoke(motion);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        player.tap(player.activity.findViewById(box));
        player.watch(1500);
    }

    private static void matchTheColourPairs(LevelPlayer player) {
        player.watch(1000);
        Map<Integer, List<Level171CardView>> byColour = new HashMap<>();
        for (Level171CardView card : views(player, Level171CardView.class)) {
            byColour.computeIfAbsent(card.getBackgroundImage(), k -> new ArrayList<>()).add(card);
        }
        for (List<Level171CardView> pair : byColour.values()) {
            for (Level171CardView card : pair) {
                player.tap(card);
                player.watch(100);
            }
        }
        player.watch(2000);
    }

    private static void typeTheBarsValue(LevelPlayer player) {
        player.watch(1000);
        android.widget.ProgressBar bar = player.activity.findViewById(R.id.seekBar);
        typeOnTheKeypad(player, String.valueOf(bar.getProgress() * 100 / bar.getMax()));
    }

    private static void tapTheDayAskedFor(LevelPlayer player) {
        List<String> week = java.util.Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
                "Saturday", "Sunday");
        TextView question = player.activity.findViewById(R.id.text_textView);
        int[] cards = {R.id.card1, R.id.card2, R.id.card3, R.id.card4};
        int[] days = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            String asked = question.getText().toString();
            int day = -1;
            for (int i = 0; i < week.size(); i++) {
                if (asked.contains(week.get(i))) {
                    day = i;
                }
            }
            List<Integer> numbers = new ArrayList<>();
            for (String number : asked.replaceAll("\\D+", " ").trim().split(" ")) {
                if (!number.isEmpty()) {
                    numbers.add(Integer.parseInt(number));
                }
            }
            int shift = asked.startsWith("If today") ? numbers.get(0)
                    : asked.startsWith("If tomorrow") ? numbers.get(0) - 1
                    : asked.startsWith("If yesterday") ? numbers.get(0) + 1
                    : asked.startsWith("If in") ? -numbers.get(0) - numbers.get(1)
                    : numbers.get(0) + numbers.get(1);
            String answer = week.get(Math.floorMod(day + shift, 7));
            for (int i = 0; i < cards.length; i++) {
                if (((TextView) player.activity.findViewById(days[i])).getText().toString().equals(answer)) {
                    player.tap(player.activity.findViewById(cards[i]));
                    break;
                }
            }
            player.watch(1000);
        }
    }

    /** The number typed key by key on the game's keypad (CardView keys), then OK. */
    static void typeOnTheKeypad(LevelPlayer player, String number) {
        for (char digit : number.toCharArray()) {
            for (CardView key : views(player, CardView.class)) {
                if (key.getChildAt(0) instanceof TextView
                        && ((TextView) key.getChildAt(0)).getText().toString().equals(String.valueOf(digit))) {
                    player.tap(key);
                    break;
                }
            }
        }
        player.tap(player.activity.findViewById(R.id.cardOK));
        player.watch(1000);
    }

    private static void repeatTheTurnedCards(LevelPlayer player) {
        Fragment game = player.current();
        // The cards turn by the wall clock's timer, then the frame's screen says to tap them.
        for (int step = 0; step < 600 && player.current() == game; step++) {
            LevelPlayer.sleepReal(50);
            LevelPlayer.idle(50);
        }
        List<TextView> order = new ArrayList<>((List<TextView>) field(game, "shownCards"));
        LevelPlayer.idle(500);
        player.tap(player.activity.findViewById(R.id.bg_layout));
        for (int step = 0; step < 100 && !(Boolean) field(game, "acceptingTaps"); step++) {
            LevelPlayer.idle(100);
        }
        for (TextView card : order) {
            player.tap(card);
            LevelPlayer.idle(300);
        }
        LevelPlayer.idle(1000);
    }

    /** The drawable resource the view shows, as the player sees its picture. */
    static int picture(ImageView view) {
        if (view instanceof RImageView) {
            return ((RImageView) view).getBackgroundImageRes();
        }
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void findTheRememberedPicture(LevelPlayer player) {
        int picture = ((RImageView) player.activity.findViewById(R.id.imageView)).getBackgroundImageRes();
        for (int step = 0; step < 40 && !player.roundEnded(); step++) {
            player.watch(250);
            for (SquareImageView tile : views(player, SquareImageView.class)) {
                if (tile.getBackgroundImageRes() == picture) {
                    player.tap(tile);
                    player.watch(500);
                    return;
                }
            }
        }
    }

    /** The shown views of the given type on the game screen, in the order of the layout. */
    static <T extends View> List<T> views(LevelPlayer player, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(player.current().getView(), type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (view == null || !view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
