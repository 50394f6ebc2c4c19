/*
 * Plays the first round of a set of single-player levels by mapping each game fragment class to a
 * recipe that reads the screen, or the fragment's fields by name through LevelPlayer.field, and
 * taps, swipes or types the answer. register fills the shared map; each recipe then acts through
 * LevelPlayer's tap, swipe, watch and idle. A few helpers are shared between recipes: key finds a
 * keypad card by its label, typeNumber and setCount enter an answer, and evaluate parses
 * arithmetic by recursive descent with its read position kept in a one-element array. Most loops
 * stop at a step cap or once player.roundEnded() reports the round over.
 */
package net.selvovex.mind.skillz.singleplayer;

import static net.selvovex.mind.skillz.singleplayer.LevelPlayer.field;

import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RCountdown;
import org.robolectric.Shadows;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMathFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.CardSequenceFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.CardWheelFragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.CardMemoryFragment7;
import net.selvovex.mind.skillz.singleplayer.fragments.ColorRuleFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.DayCalculationFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level10Fragment2;
import net.selvovex.mind.skillz.singleplayer.fragments.Level12Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level20Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level23Fragment3;
import net.selvovex.mind.skillz.singleplayer.fragments.Level25Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.TimedStopFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level32Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level34Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level4Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.NumberEstimateFragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level16Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level1Fragment;
import net.selvovex.mind.skillz.singleplayer.fragments.Level2Fragment;
import net.selvovex.mind.skillz.utils.AppUtils;

/** How the levels of this group are played in their first round (see LevelPlayer). */
final class LevelRecipesG {

    /**
     * Only static members; no instance is made.
     */
    private LevelRecipesG() {
    }

    /**
     * Adds one recipe per fragment class to the shared map; a class already in the map has its
     * recipe replaced by a later put.
     */
    static void register(Map<Class<?>, LevelPlayer.Recipe> recipes) {
        // Level 2: the numbers 1 to 24 tapped in order.
        recipes.put(Level2Fragment.class, player -> tapNumbersInOrder(player, 1, 24, 1));
        // Level 21: the odd numbers 1 to 47 tapped in order.
        recipes.put(CardSequenceFragment2.class, player -> tapNumbersInOrder(player, 1, 47, 2));
        // Levels 15 and 16: red (and indigo) tiles swiped left, yellow (and green) right.
        recipes.put(Level16Fragment.class, LevelRecipesG::swipeByColour);
        // Levels 1 and 10: the one card unlike the others (its number, its colour) tapped.
        recipes.put(Level1Fragment.class, LevelRecipesG::tapOddCard);
        recipes.put(Level10Fragment2.class, LevelRecipesG::tapOddCard);
        // Level 5: the button of the colour that the words name (another one where they say not to).
        recipes.put(ColorRuleFragment.class, LevelRecipesG::tapNamedColour);
        // Level 4: True where the sentence tells the picture's colour and shape rightly, else False.
        recipes.put(Level4Fragment.class, LevelRecipesG::answerTrueOrFalse);
        // Level 7: the bar's fill, in per cent, typed on the keypad.
        recipes.put(NumberEstimateFragment.class, player -> typeNumber(player,
                ((ProgressBar) player.current().getView().findViewById(R.id.seekBar)).getProgress()));
        // Level 17: the card with the sum's answer.
        recipes.put(CardMathFragment.class, LevelRecipesG::tapTheAnswer);
        // Level 25: a tap each time the ball bounces off one of the two sides.
        recipes.put(Level25Fragment.class, LevelRecipesG::tapOnTheBounce);
        // Level 19: the day that the question asks for.
        recipes.put(DayCalculationFragment.class, LevelRecipesG::tapTheDay);
        // Level 23: the circles of the colour the rules name counted, the count set with - and +.
        recipes.put(Level23Fragment3.class, LevelRecipesG::countTheRounds);
        // Level 22: Stop tapped when the clock shows the time the rules named.
        recipes.put(TimedStopFragment.class, LevelRecipesG::stopOnTime);
        // Level 20: every face unlike the most of them.
        recipes.put(Level20Fragment.class, LevelRecipesG::tapOddImages);
        // Level 24: the wheel that spins the fastest.
        recipes.put(CardWheelFragment2.class, LevelRecipesG::tapOddSpinner);
        // Level 32: the longest or shortest word, the largest or smallest number.
        recipes.put(Level32Fragment.class, LevelRecipesG::tapTheExtreme);
        // Level 34: the different colours of the cards counted, the count set with - and +.
        recipes.put(Level34Fragment.class, player -> {
            // The HashSet keeps each default colour once, so cards coloured red, red, blue give a
            // count of 2.
            Set<Integer> colours = new HashSet<>();
            // cardViews is read from the fragment by name, so a renamed field breaks this recipe.
            for (Object card : (List<?>) field(player.current(), "cardViews")) {
                colours.add(((CardView) card).getCardBackgroundColor().getDefaultColor());
            }
            setCount(player, colours.size());
        });
        // Level 12: the box that hides the donut (the player follows it through the shuffle).
        recipes.put(Level12Fragment.class, LevelRecipesG::tapDonutBox);
        // Level 14: the cards tapped from the lightest colour to the darkest.
        recipes.put(CardMemoryFragment7.class, LevelRecipesG::tapLightestFirst);
    }

    /** Taps the one shown card whose number (its text) or, with no text, colour no other card has. */
    static void tapOddCard(LevelPlayer player) {
        // Groups the card views by key: the text of the first child when that child is a TextView,
        // else the card's background colour written as a number.
        Map<String, List<View>> cards = new HashMap<>();
        for (View view : player.touchable()) {
            if (view instanceof CardView) {
                // A card with no children has a null child and so falls back to its colour.
                View child = ((CardView) view).getChildCount() > 0 ? ((CardView) view).getChildAt(0) : null;
                String key = child instanceof TextView ? ((TextView) child).getText().toString()
                        : String.valueOf(((CardView) view).getCardBackgroundColor().getDefaultColor());
                cards.computeIfAbsent(key, k -> new ArrayList<>()).add(view);
            }
        }
        // Keys 5, 5, 5, 8 give groups {5: 3 cards, 8: 1 card}, so the card showing 8 is tapped.
        // Requiring more than one group leaves a lone card untapped, as it is unlike nothing.
        for (List<View> same : cards.values()) {
            if (same.size() == 1 && cards.size() > 1) {
                player.tap(same.get(0));
                break;
            }
        }
        // Lets the game take in the tap before the recipe returns.
        player.watch(1000);
    }

    /** Types the number on the game's keypad (the keys are cards that show their digit) and taps OK. */
    static void typeNumber(LevelPlayer player, int number) {
        // The keys are found before the typing: the answer field showing a digit would pass for its key.
        List<View> keys = new ArrayList<>();
        // Each decimal digit is a separate key: 42 looks up "4" then "2", then "OK".
        for (char digit : String.valueOf(number).toCharArray()) {
            keys.add(key(player, String.valueOf(digit)));
        }
        keys.add(key(player, "OK"));
        for (View key : keys) {
            player.tap(key);
            player.watch(200);
        }
        // Gives the game time to judge the answer.
        player.watch(1300);
    }

    /**
     * A CardView is matched by its first child's text, any other view by its own text; the
     * comparison ignores case, so "ok" matches "OK".
     */
    private static View key(LevelPlayer player, String text) {
        for (View view : player.touchable()) {
            View label = view instanceof CardView && ((CardView) view).getChildCount() > 0 ? ((CardView) view).getChildAt(0) : view;
            if (label instanceof TextView && ((TextView) label).getText().toString().equalsIgnoreCase(text)) {
                return view;
            }
        }
        // Failing loudly names the missing key instead of tapping nothing.
        throw new AssertionError("no key " + text);
    }

    /**
     * Polls the bouncing view up to 8000 times, 25 ms apart, and taps whenever its tap window is
     * still open.
     */
    private static void tapOnTheBounce(LevelPlayer player) {
        View balls = player.current().getView().findViewById(R.id.anim_view);
        for (int step = 0; step < 8000 && !player.roundEnded(); step++) {
            // The ball has just bounced off one of the sides (the view's tap window is open).
            if ((Long) field(balls, "windowEnd") >= System.currentTimeMillis()) {
                player.tap(balls);
            }
            player.watch(25);
        }
        // Waits for the last taps to be judged.
        player.watch(1000);
    }

    private static void tapTheDay(LevelPlayer player) {
        View screen = player.current().getView();
        // days[0] is Monday through days[6] Sunday, read from the app's strings so the names match
        // the shown question.
        String[] days = new String[7];
        int[] names = {R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday,
                R.string.saturday, R.string.sunday};
        for (int i = 0; i < 7; i++) {
            days[i] = screen.getResources().getString(names[i]);
        }
        // Answers up to 20 questions, reading each new one from the text view.
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            String question = ((TextView) screen.findViewById(R.id.text_textView)).getText().toString();
            int day = 0;
            // If the question names several days, the last matching index in Monday-first order is
            // kept.
            for (int i = 0; i < 7; i++) {
                if (question.contains(days[i])) {
                    day = i;
                }
            }
            List<Integer> numbers = new ArrayList<>();
            // Collects every run of digits; the last one is the offset asked about, and the
            // question must hold at least one number for numbers.get to succeed.
            for (Matcher m = Pattern.compile("\\d+").matcher(question); m.find(); ) {
                numbers.add(Integer.parseInt(m.group()));
            }
            int last = numbers.get(numbers.size() - 1);
            int answer;
            // Each case turns the question into an offset from the named day's index: for example
            // day 2 (Wednesday) with "If tomorrow" and last 3 gives 2 - 1 + 3 = 4, Friday.
            if (question.startsWith("If tomorrow")) {
                answer = day - 1 + last;
            } else if (question.startsWith("If yesterday")) {
                answer = day + 1 + last;
            } else if (question.contains("days ago it was")) {
                answer = day + numbers.get(0) + last;
            } else if (question.startsWith("If in")) {
                answer = day - numbers.get(0) - last;
            } else {
                answer = day + last;
            }
            // floorMod keeps negative sums in 0..6: an answer of -2 becomes 5, Saturday.
            player.tap(key(player, days[Math.floorMod(answer, 7)]));
            player.watch(1500);
        }
    }

    /**
     * Reads the target colour and the cells from the fragment's fields instead of the screen, then
     * counts matching cells.
     */
    private static void countTheRounds(LevelPlayer player) {
        Object game = player.current();
        View screen = player.current().getView();
        // The colour the rules screen named.
        int named = new int[]{R.drawable.level23_blue_round, R.drawable.level23_brown_round,
                R.drawable.level23_pink_round}[(Integer) field(game, "correctIndex")];
        int count = 0;
        for (Object cell : (List<?>) field(game, "cells")) {
            // Robolectric's shadow records which resource a drawable was created from, so each
            // cell's background is matched by resource id, not by pixels.
            if (Shadows.shadowOf(((View) cell).getBackground()).getCreatedFromResId() == named) {
                count++;
            }
        }
        setCount(player, count);
    }

    /** Sets the shown count with the - and + buttons and taps OK. */
    static void setCount(LevelPlayer player, int count) {
        // Re-reads the shown count each step, so plus and minus are chosen from what the screen
        // says: shown 3 and target 5 give two plus taps. The shown text must parse as an integer,
        // and at most 60 taps are made.
        View screen = player.current().getView();
        TextView shown = screen.findViewById(R.id.counts_text_view);
        for (int step = 0; step < 60 && Integer.parseInt(shown.getText().toString()) != count; step++) {
            player.tap(screen.findViewById(Integer.parseInt(shown.getText().toString()) < count
                    ? R.id.plus_button : R.id.minus_button));
        }
        // OK is tapped even if the 60-step cap stopped the count short.
        player.tap(screen.findViewById(R.id.ok_card_view));
        player.watch(1500);
    }

    /**
     * round1Duration is the time the stop is aimed at; the clock is polled every 10 ms for up to
     * 4000 polls.
     */
    private static void stopOnTime(LevelPlayer player) {
        Object game = player.current();
        View screen = player.current().getView();
        long target = (Long) field(game, "round1Duration");
        RCountdown clock = screen.findViewById(R.id.chronometer);
        // Stops 20 ms early to allow for the tap's own delay: a target of 5000 taps Stop once 4980
        // has elapsed.
        for (int step = 0; step < 4000 && clock.getTimeElapsed() < target - 20; step++) {
            LevelPlayer.idle(10);
        }
        player.tap(screen.findViewById(R.id.stop_card_view));
        player.watch(3000);
    }

    /** Taps every shown picture whose image is not the one that most of the pictures show. */
    static void tapOddImages(LevelPlayer player) {
        // Pictures are grouped by the resource their drawable was created from, so images loaded
        // from one resource fall together.
        Map<Integer, List<View>> pictures = new HashMap<>();
        for (View view : player.touchable()) {
            if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
                int image = Shadows.shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
                pictures.computeIfAbsent(image, k -> new ArrayList<>()).add(view);
            }
        }
        // The largest group counts as the common face; with no pictures an empty list is used and
        // nothing is tapped.
        List<View> most = pictures.values().stream().max(Comparator.comparingInt(List::size)).orElse(new ArrayList<>());
        for (List<View> same : pictures.values()) {
            // Compared by identity, so every group except the chosen largest one is tapped: 7
            // smiles and 2 frowns tap the 2 frowns.
            if (same != most) {
                for (View view : same) {
                    player.tap(view);
                    player.watch(100);
                }
            }
        }
        player.watch(2000);
    }

    /**
     * The half-second wait lets the spinners start before their animations are read.
     */
    private static void tapOddSpinner(LevelPlayer player) {
        Object game = player.current();
        player.watch(500);
        Map<Long, List<View>> speeds = new HashMap<>();
        for (View view : player.touchable()) {
            // A spin's duration is the time for one turn, so the shortest duration is the fastest
            // wheel; -1 marks a view with no animation found.
            long turn = -1;
            if (view.getAnimation() != null) {
                turn = view.getAnimation().getDuration();
            } else if (field(game, "animators") != null) {
                for (Object animator : (List<?>) field(game, "animators")) {
                    if (((ObjectAnimator) animator).getTarget() == view) {
                        turn = ((ObjectAnimator) animator).getDuration();
                    }
                }
            }
            // Views without a found duration are skipped.
            if (turn > 0) {
                speeds.computeIfAbsent(turn, k -> new ArrayList<>()).add(view);
            }
        }
        // Taps the first view in the group with the smallest duration; if no spinner was found,
        // the Optional is empty and get throws.
        player.tap(speeds.get(speeds.keySet().stream().min(Long::compare).get()).get(0));
        player.watch(2000);
    }

    private static void tapTheExtreme(LevelPlayer player) {
        View screen = player.current().getView();
        int[] answers = {R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4};
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            String question = ((TextView) screen.findViewById(R.id.text_textView)).getText().toString();
            // A question mentioning "number" compares parsed values; any other compares text
            // lengths.
            boolean numbers = question.contains("number");
            boolean most = question.contains("longest") || question.contains("largest");
            TextView best = null;
            for (int id : answers) {
                TextView answer = screen.findViewById(id);
                // With most true a card replaces best only when strictly larger, so the first of
                // equal maxima wins; with most false it replaces when not larger, so the last of
                // equal minima wins. Lengths 3, 5, 5, 2 for the longest word pick textView2.
                if (best == null || (size(answer, numbers) > size(best, numbers)) == most) {
                    best = answer;
                }
            }
            // The tap goes to the text view's parent, the card that holds it.
            player.tap((View) best.getParent());
            player.watch(1500);
        }
    }

    /**
     * For numbers the text must parse as a long.
     */
    private static long size(TextView answer, boolean number) {
        String text = answer.getText().toString();
        return number ? Long.parseLong(text) : text.length();
    }

    /**
     * Reads the shown sum each step, solves the part before '=', and taps the key showing the
     * result, for up to 20 sums.
     */
    private static void tapTheAnswer(LevelPlayer player) {
        View screen = player.current().getView();
        for (int step = 0; step < 20 && !player.roundEnded(); step++) {
            String sum = ((TextView) screen.findViewById(R.id.text_textView)).getText().toString();
            // The sum must contain '=', since indexOf returning -1 would make substring throw.
            player.tap(key(player, String.valueOf(evaluate(sum.substring(0, sum.indexOf('='))))));
            player.watch(1500);
        }
    }

    /** The value of a sum as the games write it: + - × X ÷, brackets, negative numbers. */
    static long evaluate(String sum) {
        // Maps the games' multiply and divide signs (×, X, x, ÷, :) to * and / and drops spaces,
        // so "12 ÷ 3 + 1" becomes "12/3+1", which gives 5.
        String tokens = sum.replace('\u00D7', '*').replace('X', '*').replace('x', '*').replace('\u00F7', '/')
                .replace(":", "/").replace(" ", "");
        // The read position lives in an array so that terms, factors and number all advance one
        // shared index.
        int[] at = {0};
        return terms(tokens, at);
    }

    /**
     * Applies + and - left to right on the products factors returns, so 8-3-2 gives 3, not 7.
     */
    private static long terms(String s, int[] at) {
        long value = factors(s, at);
        while (at[0] < s.length() && (s.charAt(at[0]) == '+' || s.charAt(at[0]) == '-')) {
            char op = s.charAt(at[0]++);
            long next = factors(s, at);
            value = op == '+' ? value + next : value - next;
        }
        return value;
    }

    /**
     * Binds * and / tighter than + and -, again left to right; / is long division, so 7/2 gives 3
     * and -7/2 gives -3.
     */
    private static long factors(String s, int[] at) {
        long value = number(s, at);
        while (at[0] < s.length() && (s.charAt(at[0]) == '*' || s.charAt(at[0]) == '/')) {
            char op = s.charAt(at[0]++);
            long next = number(s, at);
            value = op == '*' ? value * next : value / next;
        }
        return value;
    }

    private static long number(String s, int[] at) {
        // A leading minus negates the following number or bracket: "-(2+3)" gives -5, and "3*-2"
        // gives -6.
        if (s.charAt(at[0]) == '-') {
            at[0]++;
            return -number(s, at);
        }
        // The bracket's contents are parsed as a full sum, then the closing ')' is stepped over.
        if (s.charAt(at[0]) == '(') {
            at[0]++;
            long value = terms(s, at);
            at[0]++;
            return value;
        }
        // Reads a run of digits; a character that starts no number, sign or bracket leaves an
        // empty run, which Long.parseLong rejects.
        int start = at[0];
        while (at[0] < s.length() && Character.isDigit(s.charAt(at[0]))) {
            at[0]++;
        }
        return Long.parseLong(s.substring(start, at[0]));
    }

    private static void answerTrueOrFalse(LevelPlayer player) {
        Object game = player.current();
        View screen = player.current().getView();
        // Matches each colour-and-shape pair the sentence mentions, such as "red circle".
        Pattern pair = Pattern.compile("(black|blue|brown|green|orange|purple|red) (circle|square)");
        for (int step = 0; step < 10 && !player.roundEnded(); step++) {
            String sentence = ((TextView) screen.findViewById(R.id.text_textView)).getText().toString().toLowerCase();
            // The shown card comes from the fragment's cards SparseArray at its current cardIndex.
            Object card = ((SparseArray<?>) field(game, "cards")).get((Integer) field(game, "cardIndex"));
            // The picture shown, as level40_<shape>_<colour>.
            String[] picture = screen.getResources().getResourceEntryName((Integer) field(card, "imageRes")).split("_");
            boolean shown = false;
            // shown is true if any mentioned pair names both the picture's colour (part 2) and its
            // shape (part 1).
            for (Matcher m = pair.matcher(sentence); m.find(); ) {
                shown |= m.group(1).equals(picture[2]) && m.group(2).equals(picture[1]);
            }
            // A negating sentence flips the answer: "it is not a red circle" over a red circle
            // gives False.
            boolean right = sentence.contains(" not ") || sentence.contains("neither") ? !shown : shown;
            player.tap(screen.findViewById(right ? R.id.true_card_view : R.id.false_card_view));
            player.watch(500);
        }
        player.watch(1000);
    }

    private static void tapNamedColour(LevelPlayer player) {
        Object game = player.current();
        View screen = player.current().getView();
        // buttonNames and buttonColors share keys, so a name's key finds its colour.
        SparseArray<?> names = (SparseArray<?>) field(game, "buttonNames");
        SparseArray<?> colours = (SparseArray<?>) field(game, "buttonColors");
        for (int step = 0; step < 10 && !player.roundEnded(); step++) {
            String rule = ((TextView) screen.findViewById(R.id.text_textView)).getText().toString();
            int named = 0;
            // The last name found in the rule wins; if none is found, named stays 0.
            for (int i = 0; i < names.size(); i++) {
                if (rule.contains(names.valueAt(i).toString())) {
                    named = (Integer) colours.get(names.keyAt(i));
                }
            }
            // With "Do not" the test flips, so the first card not of the named colour is tapped
            // instead.
            boolean not = rule.startsWith("Do not");
            // Cards are tried left, centre, right, and only the first that fits is tapped.
            for (int id : new int[]{R.id.card_left, R.id.card_center, R.id.card_right}) {
                CardView card = screen.findViewById(id);
                if ((card.getCardBackgroundColor().getDefaultColor() == named) != not) {
                    player.tap(card);
                    break;
                }
            }
            player.watch(1500);
        }
    }

    private static void tapDonutBox(LevelPlayer player) {
        Object game = player.current();
        // Waits up to 400 × 100 ms while the fragment still shows the pattern, since the box can
        // only be chosen afterwards.
        for (int wait = 0; wait < 400 && (Boolean) field(game, "showingPattern"); wait++) {
            player.watch(100);
        }
        try {
            Object boxes = field(game, "boxPicker");
            // getBoxId is called by reflection on the fragment's boxPicker and gives the view id
            // of the box holding the donut.
            int box = (Integer) boxes.getClass().getMethod("getBoxId").invoke(boxes);
            player.tap(player.current().getView().findViewById(box));
        } catch (ReflectiveOperationException e) {
            // Turns a missing or failing method into a test failure.
            throw new AssertionError(e);
        }
        player.watch(3000);
    }

    private static void tapLightestFirst(LevelPlayer player) {
        List<View> cards = new ArrayList<>();
        // Only views whose background is a GradientDrawable count as cards.
        for (View view : player.touchable()) {
            if (view.getBackground() instanceof GradientDrawable) {
                cards.add(view);
            }
        }
        // Sorts by negated lightness, so the lightest card is tapped first.
        cards.sort(Comparator.comparingInt(view -> -lightness(view)));
        for (View card : cards) {
            player.tap(card);
            player.watch(100);
        }
        player.watch(1000);
    }

    private static int lightness(View view) {
        // Lightness is the sum of red, green and blue of the gradient's first colour, 0 to 765:
        // white gives 765, black 0.
        int colour = ((GradientDrawable) view.getBackground()).getColors()[0];
        return Color.red(colour) + Color.green(colour) + Color.blue(colour);
    }

    /** Taps the shown text views whose texts are the numbers first..last (by step), in turn. */
    static void tapNumbersInOrder(LevelPlayer player, int first, int last, int step) {
        // Steps from first to last by step, so 1 to 47 by 2 taps 1, 3, 5 … 47; a number that no
        // touchable text view shows is passed over after the wait.
        for (int number = first; number <= last && !player.roundEnded(); number += step) {
            for (View view : player.touchable()) {
                // Only an exact text match counts, so "1" does not match "11".
                if (view instanceof TextView && ((TextView) view).getText().toString().equals(String.valueOf(number))) {
                    player.tap(view);
                    break;
                }
            }
            player.watch(100);
        }
        player.watch(1000);
    }

    private static void swipeByColour(LevelPlayer player) {
        // The first child is taken each step because a swiped card leaves the list and the next
        // one moves up.
        RecyclerView list = player.current().getView().findViewById(R.id.recyclerView);
        int red = AppUtils.ColorUtils.getColor(R.color.red_bg);
        int indigo = AppUtils.ColorUtils.getColor(R.color.indigo_bg);
        for (int step = 0; step < 60 && !player.roundEnded() && list.getChildCount() > 0; step++) {
            CardView card = list.getChildAt(0).findViewById(R.id.background_layout);
            int colour = card.getCardBackgroundColor().getDefaultColor();
            // The swipe moves a full card width: leftwards for red and indigo, rightwards for any
            // other colour.
            float dx = (colour == red || colour == indigo ? -1 : 1) * card.getWidth();
            player.swipe(card, dx, 0);
            player.watch(600);
        }
        player.watch(1000);
    }
}
