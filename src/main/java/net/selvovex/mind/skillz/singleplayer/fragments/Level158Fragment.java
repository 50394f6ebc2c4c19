/*
 * Runs a three-stage counting quiz. Each stage shows three phrases in turn alongside six numeric
 * cards, and the player taps the card with the phrase's word count (stage 1), the count of a named
 * letter (stage 2) or its letter count (stage 3). startRound calls resetRound, which advances
 * currentRound and prebuilds three Round objects, then passes the stage texts to the callback.
 * nextRound starts the tick timer and shows the first item, and onClick checks each tap against
 * the current Round. A correct tap slides in the next item; a wrong tap or a timeout reveals the
 * right card and waits for a tap that opens the failed screen. The flags inputLocked, roundEnded
 * and waitingForTap are shared by the click handler, the animation listeners and the timer task,
 * and elapsed ticks per stage are kept in roundScores and turned into stars after the third stage.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level158Fragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView optionTextView1;
    private TextView optionTextView2;
    private TextView optionTextView3;
    private TextView optionTextView4;
    private TextView optionTextView5;
    private TextView optionTextView6;
    private int roundIndex; // 0 before the first item, then 1..3
    private CardView cardView1;
    private CardView cardView2;
    private CardView cardView3;
    private CardView cardView4;
    private CardView cardView5;
    private CardView cardView6;
    private List<String> rule1Items;
    private List<String> rule3Items;
    /**
     * Index of the last item in a stage; a correct tap when roundIndex equals it ends the stage
     * instead of sliding to the next item.
     */
    private int answerIndexLimit;
    private View leftLayout;
    private View rightLayout;
    /**
     * Set on each accepted tap and cleared only when the next item has slid in or a new stage or
     * timer starts, so taps during a slide or after an answer are ignored.
     */
    private boolean inputLocked;
    /**
     * Set when a timeout reveals the answer, so showFailedScreen picks the time-is-up text;
     * cleared once that screen is shown.
     */
    private boolean timedOut;
    /**
     * True only after the wrong-answer bounce has finished; until then a tap on an ended round
     * does nothing.
     */
    private boolean waitingForTap;
    private Timer timer;
    /**
     * Option text views keyed 0..5 in card order, so showNextItem can fill them by index.
     */
    private SparseArray<TextView> optionViews;
    /**
     * Items of the current stage keyed 1..3, rebuilt by resetRound at the start of each stage.
     */
    private SparseArray<Round> rounds;
    private TextView textView;
    private TextView quoteTextView;

    /**
     * Per-stage limits in timer ticks, not milliseconds, because maxTime is compared with
     * elapsedTicks; the integer division drops any remainder, e.g. a 300 ms tick would give
     * 35000/300 = 116 ticks.
     */
    private final int timeLimit1 = 35000/tickInterval;
    private final int timeLimit2 = 44000/tickInterval;
    private final int timeLimit3 = 50000/tickInterval;

    /**
     * Builds a stage-3 item whose answer is the number of characters left after removing
     * apostrophes, dots, spaces and commas, e.g. "It's a cat." becomes "itsacat", answer 7.
     */
    private Round buildRule3Round(int index) {

        // The list is shuffled only for the first item, so one stage's three items are different
        // phrases at indexes 1..3; index 0 is never shown and the array needs at least four
        // entries.
        if (index == 1) {

            Collections.shuffle(rule3Items);
        }

        String string = rule3Items.get(index);
        String stripped = string.replace("'", "").replace(".", "").replace(" ", "").replace(",", "").toLowerCase();

        List<String> items = new ArrayList<>();

        int correctValue = stripped.length();

        // Wrong answers lie in [answer-8, answer+8], e.g. an answer of 20 gives 12..28, which
        // leaves 16 candidates besides the answer for five picks.
        int minRange = -8 + correctValue;
        int maxRange = 8 + correctValue;

        // Each pick excludes the answer and every earlier pick, so all six options differ and
        // exactly one card carries the answer text.
        int fakeValue_1 = randomExcluding(minRange, maxRange, correctValue);
        int fakeValue_2 = randomExcluding(minRange, maxRange, correctValue, fakeValue_1);
        int fakeValue_3 = randomExcluding(minRange, maxRange, correctValue, fakeValue_1, fakeValue_2);
        int fakeValue_4 = randomExcluding(minRange, maxRange, correctValue, fakeValue_1, fakeValue_2, fakeValue_3);
        int fakeValue_5 = randomExcluding(minRange, maxRange, correctValue, fakeValue_1, fakeValue_2, fakeValue_3, fakeValue_4);

        items.add(String.valueOf(fakeValue_1));
        items.add(String.valueOf(fakeValue_2));
        items.add(String.valueOf(fakeValue_3));
        items.add(String.valueOf(fakeValue_4));
        items.add(String.valueOf(fakeValue_5));
        items.add(String.valueOf(correctValue));

        // Shuffling hides the answer, which was appended last.
        Collections.shuffle(items);

        String[] lettersString = new String[]{items.get(0), items.get(1), items.get(2), items.get(3), items.get(4), items.get(5)};

        String title = getString(R.string.level41_rule_3);
        String quote = string.toUpperCase();

        return new Round(title, quote, lettersString, String.valueOf(correctValue));
    }

    private final static int redDarkColor = AppUtils.ColorUtils.getColor(R.color.red_dark);
    private final static int lightGreenColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

    /**
     * Draws from the inclusive range and redraws by recursion until the value is not in exclude;
     * with no exclusions it behaves like randomInRange. The range must hold at least one value
     * outside exclude for the recursion to end.
     */
    private int randomExcluding(int min, int max, int... exclude) {

        int value = randomInRange(min, max);

        for (int excedeValue : exclude) {

            if (value == excedeValue) {

                return randomExcluding(min, max, exclude);
            }
        }

        return value;
    }

    /**
     * Inclusive on both ends: for 7..18, nextInt(12) yields 0..11, and adding 7 gives 7..18.
     */
    private int randomInRange(int min, int max) {

        return random.nextInt((max - min) + 1) + min;
    }

    private Animation createAccelerateSlideOut() {

        // Moves the view one parent width to the left over 200 ms; fillAfter keeps it off screen
        // until the slide-in replaces the animation.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    private Animation createDecelerateSlideIn() {

        // Starts one parent width to the right and settles in the view's own place over 250 ms.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Ends the item after a wrong tap or a timeout. Marking the round ended makes the timer task
     * stop itself and sends later clicks to the tap-to-continue branch. It then stops the quote's
     * blink or spin, colours the answer card green, and after the base class bounce shows the tap
     * prompt.
     */
    private void animateWrongAnswer() {

        try {

            if (!isAdded()) {

                return;
            }

            roundEnded = true;

            wrongView.bringToFront();

            quoteTextView.clearAnimation();

            // The answer card is found by comparing text, as in onClick; because option values are
            // distinct, at most one card matches.
            if (rounds.get(roundIndex).answer.equals(optionTextView1.getText().toString())) {

                cardView1.setCardBackgroundColor(lightGreenColor);
            } else if (rounds.get(roundIndex).answer.equals(optionTextView2.getText().toString())) {

                cardView2.setCardBackgroundColor(lightGreenColor);
            } else if (rounds.get(roundIndex).answer.equals(optionTextView3.getText().toString())) {

                cardView3.setCardBackgroundColor(lightGreenColor);
            } else if (rounds.get(roundIndex).answer.equals(optionTextView4.getText().toString())) {

                cardView4.setCardBackgroundColor(lightGreenColor);
            } else if (rounds.get(roundIndex).answer.equals(optionTextView5.getText().toString())) {

                cardView5.setCardBackgroundColor(lightGreenColor);
            } else if (rounds.get(roundIndex).answer.equals(optionTextView6.getText().toString())) {

                cardView6.setCardBackgroundColor(lightGreenColor);
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {

                    try {

                        if (!isAdded()) {

                            return;
                        }

                        if (getActivity() == null) {

                            // Without an activity the prompt is not shown and taps stay ignored.
                            waitingForTap = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);

                        // Set last, after the prompt starts, so a tap that arrives during the
                        // bounce cannot skip straight to the failed screen.
                        waitingForTap = true;
                    } catch (Throwable e) {

                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {

            Logger.logException(e, "LevelFragment animatingWrong");

        }
    }

    /**
     * Reached by a tap after animateWrongAnswer. timedOut, set on the timer path, selects the
     * time-is-up message, and clearing it means a later plain wrong answer shows the normal text.
     */
    private void showFailedScreen() {

        try {

            if (!isAdded()) {

                return;
            }
            if (timedOut) {

                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {

                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }

            timedOut = false;
        } catch (Throwable e) {

            Logger.logException(e, "Level158Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better, and the three-stage total is compared with
        // the sum of the limits. E.g. if the limits sum to 1000 ticks, 590 gives 5 stars, 740
        // gives 4, 900 gives 2, and 910 or more keeps 1.
        int maxAchievedScore = timeLimit1 + timeLimit2 + timeLimit3;
        // roundScores must hold entries 1..3, written by onClick as each stage is cleared or by
        // passRoundWithMaximum.
        int teacherScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (teacherScore < maxAchievedScore * 0.60d) {
            starCount = 5;
        } else if (teacherScore < maxAchievedScore * 0.75d) {
            starCount = 4;
        } else if (teacherScore < maxAchievedScore * 0.85d) {
            starCount = 3;
        } else if (teacherScore < maxAchievedScore * 0.91d) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            // resetRound increments currentRound, so decrementing first makes startRound rebuild
            // the same stage, while setting 0 restarts from stage 1.
            if (tryAgain) {

                this.currentRound--;
            } else {

                this.currentRound = 0;
            }

            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Builds a stage-1 item whose answer is the word count. Apostrophes, dots and commas are
     * removed and the phrase is split on single spaces, e.g. "Yes, we can." gives 3 words.
     */
    private Round buildRule1Round(int index) {

        // Same shuffle rule as stage 3: one shuffle per stage, with items taken from indexes 1..3.
        if (index == 1) {

            Collections.shuffle(rule1Items);
        }

        String string = rule1Items.get(index);
        String[] letters = string.replace("'", "").replace(".", "").replace(",", "").toLowerCase().split(" ");

        List<String> items = new ArrayList<>();

        int correctValue = letters.length;

        // Wrong answers come from 7..18 whatever the true count is, each excluding the answer and
        // every earlier pick.
        int fakeValue_1 = randomExcluding(7, 18, correctValue);
        int fakeValue_2 = randomExcluding(7, 18, correctValue, fakeValue_1);
        int fakeValue_3 = randomExcluding(7, 18, correctValue, fakeValue_1, fakeValue_2);
        int fakeValue_4 = randomExcluding(7, 18, correctValue, fakeValue_1, fakeValue_2, fakeValue_3);
        int fakeValue_5 = randomExcluding(7, 18, correctValue, fakeValue_1, fakeValue_2, fakeValue_3, fakeValue_4);

        items.add(String.valueOf(fakeValue_1));
        items.add(String.valueOf(fakeValue_2));
        items.add(String.valueOf(fakeValue_3));
        items.add(String.valueOf(fakeValue_4));
        items.add(String.valueOf(fakeValue_5));
        items.add(String.valueOf(correctValue));

        Collections.shuffle(items);

        String[] lettersString = new String[]{items.get(0), items.get(1), items.get(2), items.get(3), items.get(4), items.get(5)};

        String title = getString(R.string.level41_rule_1);
        String quote = string.toUpperCase();

        return new Round(title, quote, lettersString, String.valueOf(correctValue));
    }

    /**
     * Builds a stage-2 item from one of three fixed strings chosen by index. The answer is how
     * many times a randomly picked letter occurs in the stripped, lower-cased text, and the title
     * names that letter in upper case.
     */
    private Round buildRule2Round(int index) {

        List<String> items = new ArrayList<>(6);

        String originalString;
        if (index == 1) {

            originalString = getString(R.string.level158_r2_1);
        } else if (index == 2) {

            originalString = getString(R.string.level158_r2_2);
        } else {

            originalString = getString(R.string.level158_r2_3);
        }

        String string = originalString;
        string = string.replace("'", "").replace(" ", "").replace(".", "").replace(",", "").toLowerCase();


        // With no exclusions this is a plain draw from 0..length-2, which keeps letterIndex+1
        // inside the string for the 'i' swap below; the stripped text needs at least two
        // characters.
        int letterIndex = randomExcluding(0, string.length() -2);
        char letter = string.charAt(letterIndex);

        // A picked 'i' is replaced by the character that follows it.
        if (letter == 'i' || letter == 'I') {

            letter = string.charAt(letterIndex + 1);
        }

        int correctValue = 0;

        // Counts over the stripped text, so spaces and punctuation never count, e.g. letter 'a' in
        // "banana" gives 3.
        for (int i = 0; i < string.length(); i++) {

            if (string.charAt(i) == letter) {

                correctValue++;
            }
        }

        // The lower bounds rise by one, from 1..14 up to 5..14, and every pick excludes the answer
        // and the earlier picks, so the five wrong values are distinct from each other and from
        // the answer.
        int fakeValue_1 = randomExcluding(1, 14, correctValue);
        int fakeValue_2 = randomExcluding(2, 14, correctValue, fakeValue_1);
        int fakeValue_3 = randomExcluding(3, 14, correctValue, fakeValue_1, fakeValue_2);
        int fakeValue_4 = randomExcluding(4, 14, correctValue, fakeValue_1, fakeValue_2, fakeValue_3);
        int fakeValue_5 = randomExcluding(5, 14, correctValue, fakeValue_1, fakeValue_2, fakeValue_3, fakeValue_4);

        items.add(String.valueOf(fakeValue_1));
        items.add(String.valueOf(fakeValue_2));
        items.add(String.valueOf(fakeValue_3));
        items.add(String.valueOf(fakeValue_4));
        items.add(String.valueOf(fakeValue_5));
        items.add(String.valueOf(correctValue));

        Collections.shuffle(items);

        String[] lettersString = new String[]{items.get(0), items.get(1), items.get(2), items.get(3), items.get(4), items.get(5)};

        // The rule text is used as a format string with the chosen letter as its only argument.
        String title = String.format(getString(R.string.level41_rule_2), String.valueOf(letter).toUpperCase());
        String quote = originalString.toUpperCase();

        return new Round(title, quote, lettersString, String.valueOf(correctValue));
    }

    @Override
    public void startRound() {

        // Prepares the next stage's items and texts before the callback shows the stage message
        // with them.
        resetRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {

            // Clears the green or red left on the cards by the previous item.
            cardView1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView5.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView6.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);

            // Restarts the tick count from zero for the new stage.
            startTimer(0);

            // Moves roundIndex from 0 to 1 and shows the first item.
            showNextItem();

            waitingForTap = false;

            leftLayout.startAnimation(createDecelerateSlideIn());
            rightLayout.startAnimation(createDecelerateSlideIn());

            inputLocked = false;
        } catch (Throwable t) {

            Logger.reportException(t, "Exception in nextRound in Level158Fragment", true);
        }
    }

    /**
     * Moves to the next stage: each of the three branches sets the texts and tick limit and
     * prebuilds three items with that stage's builder; a currentRound outside 1..3 leaves rounds
     * empty.
     */
    private void resetRound() {

        // currentRound is 1-based and incremented here, so callers leave it one below the stage
        // they want.
        currentRound++;
        roundIndex = 0;

        rounds.clear();

        tapToContinueView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {

            this.answerIndexLimit = 3;

            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimit1;

            for (int i = 1; i < 4; i++) {

                rounds.put(i, buildRule1Round(i));
            }
        } else if (currentRound == 2) {

            this.answerIndexLimit = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimit2;

            for (int i = 1; i < 4; i++) {

                rounds.put(i, buildRule2Round(i));
            }
        } else if (currentRound == 3) {

            this.answerIndexLimit = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimit3;

            for (int i = 1; i < 4; i++) {

                rounds.put(i, buildRule3Round(i));
            }
        }

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);

        roundText = getRoundText();

        inputLocked = false;
        waitingForTap = false;
    }

    /**
     * Rocks the view between -20 and 20 degrees around its centre, reversing forever; the duration
     * is one swing.
     */
    private Animation createSpinAnimation(long duration) {

        Animation animation = new RotateAnimation(-20.0f, 20.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(duration);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        return animation;
    }

    /**
     * Fades between full and 4% opacity forever, after the offset delay.
     */
    private Animation createBlinkAnimation(long duration, long offset) {

        Animation animation = new AlphaAnimation(1.0f, 0.04f);

        animation.setDuration(duration);
        animation.setStartOffset(offset);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        return animation;
    }

    /**
     * Advances roundIndex before reading it, so the first call after resetRound shows item 1 and
     * each later call shows the next item.
     */
    private void showNextItem() {

        try {

            if (!isAdded()) {

                return;
            }

            roundIndex++;

            Round round = rounds.get(roundIndex);

            textView.setText(round.title);
            Logger.logTrace("quote: " + round.quote);
            quoteTextView.setText(round.quote);

            // Stage 1 blinks fast after a 3 s pause and stage 2 blinks slower after 1 s; stage 3
            // spins faster on each item, at 700, 500 and then 300 ms per swing.
            if (currentRound == 1) {

                quoteTextView.startAnimation(createBlinkAnimation(700, 3000));
            } else if (currentRound == 2) {

                quoteTextView.startAnimation(createBlinkAnimation(1000, 1000));
            } else if (roundIndex == 1){

                quoteTextView.startAnimation(createSpinAnimation(700));
            } else if (roundIndex == 2) {

                quoteTextView.startAnimation(createSpinAnimation(500));
            } else {

                quoteTextView.startAnimation(createSpinAnimation(300));
            }

            // Fills the six cards in the shuffled option order.
            for (int i = 0; i < 6; i++) {

                optionViews.get(i).setText(round.options[i]);
            }

            //Swap the first option with a random one of the first four
            int randomIndex = random.nextInt(4);

            // nextInt(4) yields 0..3, so option 0 may trade places with option 1, 2 or 3, and 0
            // means no change; the answer text still sits on exactly one card.
            if (randomIndex != 0) {

                optionViews.get(randomIndex).setText(round.options[0]);
                optionViews.get(0).setText(round.options[randomIndex]);
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception in nextItem() in Level158Fragment");
        }
    }

    @Override
    public void passRoundWithMaximum() {

        try {

            if (roundScores != null) {

                if (this.currentRound == 1) {

                    // Records 56% of the stage's limit, truncated to int; if every stage is passed
                    // this way, the total stays under the 60% mark and calculateStars gives 5
                    // stars.
                    roundScores.put(1, (int) (timeLimit1 * 0.56));
                } else if (this.currentRound == 2) {

                    roundScores.put(2, (int) (timeLimit2 * 0.56));
                } else if (this.currentRound == 3) {

                    roundScores.put(3, (int) (timeLimit3 * 0.56));
                }
            }
        } catch (Throwable e) {

            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable ex) {

                Logger.logException(ex, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {

        // Views and the callback are dropped and roundEnded is set before the timer is cancelled,
        // so a task that runs again sees roundEnded and cancels itself.
        releaseViews();

        callback = null;

        roundEnded = true;

        try {

            if (timer != null) {
                timer.cancel();
            }

            timer = null;

        } catch (Throwable e) {

        }
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach overloads take the host as the callback only when none is set yet, so
        // whichever runs first wins.
        if (callback == null && context instanceof GameCallback) {

            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View view) {

        try {

            // Root view taps land here too, so once waitingForTap is set a tap anywhere opens the
            // failed screen.
            if (roundEnded) {

                if (waitingForTap) {

                    showFailedScreen();
                }
            } else {

                // Otherwise a throttled, unlocked tap on one of the six cards is judged by
                // comparing that card's text with the current item's answer.
                if (!ClickThrottle.isIntervalElapsed()) {

                    return;
                }

                if (inputLocked) {

                    return;
                }

                // Locked before the check so a second tap cannot be judged while this one is
                // handled; it stays locked until the next item or stage clears it.
                inputLocked = true;

                boolean success = false;

                if (view.getId() == R.id.card1) {
                    success = rounds.get(roundIndex).answer.equals(optionTextView1.getText().toString());

                    if (!success) {

                        cardView1.setCardBackgroundColor(redDarkColor);
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                        animationBuilder.duration(1000);
                        animationBuilder.playOn(cardView1);
                    }
                } else if (view.getId() == R.id.card2) {
                    success = rounds.get(roundIndex).answer.equals(optionTextView2.getText().toString());

                    if (!success) {

                        cardView2.setCardBackgroundColor(redDarkColor);
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                        animationBuilder.duration(1000);
                        animationBuilder.playOn(cardView2);
                    }
                } else if (view.getId() == R.id.card3) {
                    success = rounds.get(roundIndex).answer.equals(optionTextView3.getText().toString());

                    if (!success) {

                        cardView3.setCardBackgroundColor(redDarkColor);
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                        animationBuilder.duration(1000);
                        animationBuilder.playOn(cardView3);
                    }
                } else if (view.getId() == R.id.card4) {
                    success = rounds.get(roundIndex).answer.equals(optionTextView4.getText().toString());

                    if (!success) {

                        cardView4.setCardBackgroundColor(redDarkColor);
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                        animationBuilder.duration(1000);
                        animationBuilder.playOn(cardView4);
                    }
                } else if (view.getId() == R.id.card5) {
                    success = rounds.get(roundIndex).answer.equals(optionTextView5.getText().toString());

                    if (!success) {

                        cardView5.setCardBackgroundColor(redDarkColor);
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                        animationBuilder.duration(1000);
                        animationBuilder.playOn(cardView5);
                    }
                } else if (view.getId() == R.id.card6) {
                    success = rounds.get(roundIndex).answer.equals(optionTextView6.getText().toString());

                    if (!success) {

                        cardView6.setCardBackgroundColor(redDarkColor);
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                        animationBuilder.duration(1000);
                        animationBuilder.playOn(cardView6);
                    }
                } else {
                    // Clicks from any other view, such as the root, unlock again and are ignored.
                    inputLocked = false;
                    return;
                }

                if (success) {

                    // A correct tap on the last item ends the stage, and the stage score is the
                    // tick count at that moment.
                    if (roundIndex == answerIndexLimit) {

                        roundEnded = true;
                        timer.cancel();

                        // Keys are stage numbers 1..3, matching what calculateStars reads.
                        roundScores.put(currentRound, elapsedTicks);

                        if (currentRound == totalRounds) {

                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {

                            // Goes straight to the next stage's setup and message; resetRound
                            // clears the input lock.
                            startRound();
                        }
                    } else {

                        animateCardsOut();
                    }
                } else {

                    // Cancelling the timer first keeps a timeout from raising a second failure
                    // while the wrong-answer animation runs.
                    timer.cancel();
                    animateWrongAnswer();
                }
            }

        } catch (Throwable t) {

            Logger.reportException(t, "Level41 onClick", true);
        }
    }

    /**
     * Slides both halves out, and when the right half's slide-out ends, swaps in the next item and
     * slides both back in. Input unlocks only when the right half's slide-in ends, so taps during
     * the whole transition are ignored.
     */
    private void animateCardsOut() {

        leftLayout.startAnimation(createAccelerateSlideOut());
        Animation slideOut = createAccelerateSlideOut();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {

                // The content changes while the cards are off screen.
                showNextItem();

                leftLayout.startAnimation(createDecelerateSlideIn());
                Animation slideIn = createDecelerateSlideIn();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
                rightLayout.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        rightLayout.startAnimation(slideOut);
    }

    /**
     * Replaces any running timer with one that adds a tick every tickInterval ms, starting at
     * once, and mirrors the count on the progress bar. At maxTime it empties the bar and, on the
     * UI thread, shows the answer as a timeout unless the round has ended meanwhile.
     */
    private void startTimer(int startingPoint) {

        inputLocked = false;
        roundEnded = false;

        elapsedTicks = startingPoint;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {


            @Override
            public void run() {

                // Cancelling the task stops further runs once the round is over or the level is
                // stopped.
                if (roundEnded || isStopped) {

                    cancel();
                    return;
                }

                elapsedTicks += 1;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {

                    cancel();

                    if (roundEnded) {
                        return;
                    }
                    // Max 1 with progress stepped to 1 and then 0 leaves the bar drawn empty after
                    // the timeout.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity == null) {

                        cancel();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Rechecked on the UI thread, because a correct last tap may have
                                // ended the round after this tick.
                                if (roundEnded) {
                                    return;
                                }

                                animateWrongAnswer();
                                // Set after animateWrongAnswer but before its tap prompt can
                                // appear, so showFailedScreen sees it.
                                timedOut = true;
                            }
                        });
                    }
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, tickInterval);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and per-level state are built only once; later calls reuse rootView and only
        // reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();

            levelNumber = 158;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level158, container, false);

            // Root taps reach onClick, which treats them as tap-to-continue after a failure and
            // ignores them otherwise.
            rootView.setOnClickListener(this);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Looks up the views, copies the two phrase arrays into lists so they can be shuffled, creates
     * the item and option maps and the random source, and registers this fragment on the six
     * cards.
     */
    private void bindViews() {

        this.tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);

        cardView1 = (CardView) rootView.findViewById(R.id.card1);
        cardView2 = (CardView) rootView.findViewById(R.id.card2);
        cardView3 = (CardView) rootView.findViewById(R.id.card3);
        cardView4 = (CardView) rootView.findViewById(R.id.card4);
        cardView5 = (CardView) rootView.findViewById(R.id.card5);
        cardView6 = (CardView) rootView.findViewById(R.id.card6);

        String[] allRules1 = getResources().getStringArray(R.array.level158_r1_array);
        rule1Items = new ArrayList<>();

        for (String string : allRules1) {

            rule1Items.add(string);
        }

        String[] allRules3 = getResources().getStringArray(R.array.level158_r3_array);
        rule3Items = new ArrayList<>();

        for (String string : allRules3) {

            rule3Items.add(string);
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        leftLayout = rootView.findViewById(R.id.linearLayout1);
        rightLayout = rootView.findViewById(R.id.linearLayout2);
        rounds = new SparseArray<>();

        optionViews = new SparseArray<>();

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        textView = (TextView) rootView.findViewById(R.id.text_textView);

        if (textView != null)
            textView.setTypeface(AppPreferences.font);

        quoteTextView = (TextView) rootView.findViewById(R.id.quote_textView);

        optionTextView1 = (TextView) rootView.findViewById(R.id.textView1);

        if (optionTextView1 != null)
            optionTextView1.setTypeface(AppPreferences.font);

        optionTextView2 = (TextView) rootView.findViewById(R.id.textView2);

        if (optionTextView2 != null)
            optionTextView2.setTypeface(AppPreferences.font);

        optionTextView3 = (TextView) rootView.findViewById(R.id.textView3);

        if (optionTextView3 != null)
            optionTextView3.setTypeface(AppPreferences.font);

        optionTextView4 = (TextView) rootView.findViewById(R.id.textView4);

        if (optionTextView4 != null)
            optionTextView4.setTypeface(AppPreferences.font);

        optionTextView5 = (TextView) rootView.findViewById(R.id.textView5);

        if (optionTextView5 != null)
            optionTextView5.setTypeface(AppPreferences.font);

        optionTextView6 = (TextView) rootView.findViewById(R.id.textView6);

        if (optionTextView6 != null)
            optionTextView6.setTypeface(AppPreferences.font);

        this.tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);
        rootView.findViewById(R.id.card5).setOnClickListener(this);
        rootView.findViewById(R.id.card6).setOnClickListener(this);

        // The key order must match the card order, so optionViews.get(i) and cardView i+1 refer to
        // the same card.
        optionViews.put(0, optionTextView1);
        optionViews.put(1, optionTextView2);
        optionViews.put(2, optionTextView3);
        optionViews.put(3, optionTextView4);
        optionViews.put(4, optionTextView5);
        optionViews.put(5, optionTextView6);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {

            callback = (GameCallback) activity;
        }
    }

    /**
     * One item: the prompt title, the upper-cased phrase to count in, six option strings, and the
     * answer as a string, which is checked by text equality with the tapped card.
     */
    public static class Round {

        private String title;
        private String quote;
        private String[] options;
        private String answer;

        public Round(String title, String quote, String[] options, String answer) {
            this.title = title;
            this.quote = quote;
            this.options = options;
            this.answer = answer;
        }
    }
}
