/*
 * Runs a three-round mental arithmetic level. Each round generates three multiple-choice questions
 * of rising difficulty, shows them one at a time on four answer cards, and times the round with a
 * background tick counter. startRound prepares the round's questions, texts and time limit and
 * hands the intro message to the GameCallback. nextRound resets the cards, starts the timer and
 * shows the first question. A correct tap on the third question ends the round and records its
 * elapsed ticks as the score; a wrong tap or timeout highlights the right card and waits for a tap
 * that opens the failed screen.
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
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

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

/**
 * The fragment handles taps on the root view and on all four cards itself. The root listener only
 * matters once a round has failed and is waiting for a tap to continue.
 */
public class CardMathFragment extends BaseLevelFragment implements View.OnClickListener{

    private TextView questionText, answerText1, answerText2, answerText3, answerText4;
    /**
     * Questions of the current round, keyed 1 to 3 to match questionIndex.
     */
    private SparseArray<Question> questions;
    /**
     * Answer text views keyed by slot 0 to 3, so showNextQuestion can fill them in a loop.
     */
    private SparseArray<TextView> answerViews;
    private CardView cardView1, cardView2, cardView3, cardView4;
    /**
     * Set on the UI thread when the timer runs out. showFailedScreen reads it to pick the time-up
     * message and then clears it.
     */
    private boolean timedOut;
    /**
     * True only after the wrong-answer bounce has finished and the tap hint is visible. onClick
     * opens the failed screen only while this holds, and setUpRound clears it.
     */
    private boolean awaitingContinue;

    /**
     * questionIndex is 0 before a round's first question and 1 to 3 afterwards, because
     * showNextQuestion increments it before reading. The round ends when it equals
     * questionsPerRound.
     */
    private int questionIndex, questionsPerRound;
    /**
     * Handle to the current round's timer, replaced by each startTimer call so correctAnswer and
     * onRelease can cancel it.
     */
    private Timer roundTimer;

    /**
     * Resolved once when the class loads and shared by all instances.
     */
    private final static int wrongColor = AppUtils.ColorUtils.getColor(R.color.red_dark);
    private final static int correctColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

    /**
     * Round time limits counted in timer ticks rather than milliseconds. calculateStars also uses
     * them as the maximum score of each round.
     */
    private final int timeLimitRound1, timeLimitRound2, timeLimitRound3;
    public CardMathFragment()
    {
        // Integer division truncates, so each limit is the number of whole ticks that fit in the
        // millisecond budget.
        this.timeLimitRound1 = 34000 / tickInterval;
        this.timeLimitRound2 = 30000 / tickInterval;
        this.timeLimitRound3 = 45000 / tickInterval;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // rootView outlives recreation of the fragment's view, so score setup, inflation and
        // binding happen only once. Later calls only reset the progress bar and reapply the
        // arguments.
        if (rootView == null) {

            initScores();
            levelNumber = 17;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level17, container, false);
            // Lets a tap anywhere on the screen reach onClick, which is how the failed screen is
            // reached after a wrong answer.
            rootView.setOnClickListener(this);

            bindViews();

        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());


        return rootView;
    }

    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        callback.showFailedScreen(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText(), currentRound);
    }


    private void bindViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);

        cardView1 = rootView.findViewById(R.id.card1);
        cardView2 = rootView.findViewById(R.id.card2);
        cardView3 = rootView.findViewById(R.id.card3);
        cardView4 = rootView.findViewById(R.id.card4);

        // Created here, so they exist only once bindViews has run from the first onCreateView.
        questions = new SparseArray<>();
        answerViews = new SparseArray<>();
        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        questionText = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionText != null){
            questionText.setTypeface(AppPreferences.font);
        }
        answerText1 = (TextView) rootView.findViewById(R.id.textView1);
        if (answerText1 != null){
            answerText1.setTypeface(AppPreferences.font);
        }
        answerText2 = (TextView) rootView.findViewById(R.id.textView2);
        if (answerText2 != null){
            answerText2.setTypeface(AppPreferences.font);
        }
        answerText3 = (TextView) rootView.findViewById(R.id.textView3);
        if (answerText3 != null){
            answerText3.setTypeface(AppPreferences.font);
        }
        answerText4 = (TextView) rootView.findViewById(R.id.textView4);
        if (answerText4 != null){
            answerText4.setTypeface(AppPreferences.font);
        }
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null){
            tapToContinueView.setTypeface(AppPreferences.font);
        }
        // The cards receive the clicks, not their text views. onClick maps each card id to the
        // text view in the same slot.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        // Slot order must follow cards 1 to 4, because onClick and showWrongAnswer pair cardViewN
        // with answerTextN.
        answerViews.put(0, answerText1);
        answerViews.put(1, answerText2);
        answerViews.put(2, answerText3);
        answerViews.put(3, answerText4);
    }

    /**
     * currentRound is incremented before use, so restartRound chooses which round gets built by
     * lowering it first.
     */
    private void setUpRound() {
        currentRound++;
        questionIndex = 0;
        // Old questions are dropped so the keys 1 to 3 hold only this round's set.
        questions.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            questionsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound1;
            // Keys start at 1 because showNextQuestion increments questionIndex before the lookup.
            for (int i = 1; i < 4; i++) {
                questions.put(i, buildAdditionQuestion(i));
            }

        } else if (currentRound == 2) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound2;
            for (int i = 1; i < 4; i++) {
                questions.put(i, buildMultiTermQuestion(i));
            }
        } else if (currentRound == 3) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound3;
            for (int i = 1; i < 4; i++) {
                questions.put(i, buildMixedQuestion(i));
            }
        }
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        awaitingContinue = false;
    }

    /**
     * Difficulty grows with the index: two-digit addends, then hundreds, then thousands.
     * Distractors lie within inc of the result and are shifted to share its last digit, so all
     * four choices end alike. Example: 47 + 58 = 105 gives lastDigit 5, so a draw of 112 becomes
     * 115.
     */
    private Question buildAdditionQuestion(int consecutiveIndex) {
        int numberA;
        int numberB;
        int result;
        int answerB;
        int answerC;
        int answerD;

        if (consecutiveIndex == 1) {
            numberA = randomInt(10, 100);
            numberB = randomInt(40, 70);
            result = numberA + numberB;
            int inc = 20;
            int lastDigit = result % 10;
            answerB = randomOption(result - inc, result + inc, lastDigit, result);
            answerC = randomOption(result - inc, result + inc, lastDigit, result, answerB);
            answerD = randomOption(result - inc, result + inc, lastDigit, result, answerB, answerC);
        } else if (consecutiveIndex == 2) {
            numberA = randomInt(200, 1000);
            numberB = randomInt(600, 900);
            result = numberA + numberB;
            int inc = 400;
            int lastDigit = result % 10;
            answerB = randomOption(result - inc, result + inc, lastDigit, result);
            answerC = randomOption(result - inc, result + inc, lastDigit, result, answerB);
            answerD = randomOption(result - inc, result + inc, lastDigit, result, answerB, answerC);
        } else {
            numberA = randomInt(3000, 9000);
            numberB = randomInt(3300, 8000);
            result = numberA + numberB;
            int inc = 1000;
            int lastDigit = result % 10;
            answerB = randomOption(result - inc, result + inc, lastDigit, result);
            answerC = randomOption(result - inc, result + inc, lastDigit, result, answerB);
            answerD = randomOption(result - inc, result + inc, lastDigit, result, answerB, answerC);
        }
        // The correct result always sits first in choices, and showNextQuestion relies on that to
        // move it into a random slot.
        return new Question(numberA + " + " + numberB + " = ?",
                new String[]{"" + result, "" + answerB, "" + answerC, "" + answerD}, "" + result);
    }
    // 4 + 10 + 12 = ?
    private Question buildMultiTermQuestion(int i) {
        if (i == 1) {
            int numberA = randomInt(1, 9);
            int numberB = randomInt(5, 15);
            int numberC = randomInt(8, 30);
            int result = numberA + numberB + numberC;
            int answerB = randomOption(result - 14, result + 20, 0, result);
            int answerC = randomOption(result - 20, result + 20, 0, result, answerB);
            int answerD = randomOption(result - 20, result + 20, 0, result, answerB, answerC);
            return new Question(numberA + " + " + numberB + " + " + numberC + " = ?",
                    new String[]{"" + result, "" + answerB, "" + answerC, "" + answerD}, "" + result);
        } else if (i == 2) {
            //  40-100  + 10-90 - 7-49
            int numberA = randomInt(40, 100);
            int numberB = randomInt(10, 90);
            int numberC = randomInt(7, 49);
            // Example: 75 + 30 - 19 gives 86. The smallest possible result is 40 + 10 - 49 = 1, so
            // it stays positive.
            int result = numberA + numberB - numberC;
            int inc = 40;
            int lastDigit = result % 10;
            // The range runs from 40 below the result to 50 above it.
            int answerB = randomOption(result - inc, result + inc + 10, lastDigit, result);
            int answerC = randomOption(result - inc, result + inc + 10, lastDigit, result, answerB);
            int answerD = randomOption(result - inc, result + inc + 10, lastDigit, result, answerB, answerC);
            return new Question(numberA + " + " + numberB + " - " + numberC + " = ?",
                    new String[]{"" + result, "" + answerB, "" + answerC, "" + answerD}, "" + result);
        } else {
            //  50-120 + (1-9 × 2-9)
            int numberA = randomInt(50, 120);
            int numberB = randomInt(1, 9);
            int numberC = randomInt(2, 9);
            // Example: numberA 80, numberB 4 and numberC 7 show 80 + ( 4 × 7) = ? with result 108.
            // lastDigit 8 then aligns the distractors.
            int result = numberC * numberB + numberA;
            int inc = 50;
            int lastDigit = result % 10;
            int answerB = randomOption(result - inc, result + inc + 2, lastDigit, result);
            int answerC = randomOption(result - inc, result + inc, lastDigit, result, answerB);
            int answerD = randomOption(result - inc, result + inc, lastDigit, result, answerB, answerC);
            return new Question(numberA + " + ( " + numberB + " \u00D7 " + numberC + ") = ?",
                    new String[]{"" + result, "" + answerB, "" + answerC, "" + answerD}, "" + result);
        }
    }

    /**
     * Prompts display b × c ÷ c, which reduces to b, so each result uses numberB directly and
     * numberBA appears only in the text. lastDigit is 0 in all three cases, so distractors are
     * unshifted values within ten or thirty of the result.
     */
    private Question buildMixedQuestion(int i) {
        if (i == 1) {
            //  a + (b*c ÷ c) - d
            int numberA = randomInt(9, 98);
            int numberB = randomInt(1, 9);
            int numberBA = randomInt(2, 8);
            int numberC = randomInt(1, 9);
            // Example: a 40, b 6, numberBA 3 and c 5 show 40 + (18 ÷ 3) - 5 = ? with result 41.
            int result = numberA + numberB - numberC;
            int answerB = randomOption(result - 30, result + 30, 0, result);
            int answerC = randomOption(result - 30, result + 30, 0, result, answerB);
            int answerD = randomOption(result - 30, result + 30, 0, result, answerB, answerC);
            return new Question(numberA + " + (" + numberB * numberBA + " ÷ " + numberBA + ") - " + numberC + " = ?",
                    new String[]{"" + result, "" + answerB, "" + answerC, "" + answerD}, "" + result);
        } else if (i == 2) {
            //  a - e + (b*c ÷ c) - d
            int numberA = randomInt(50, 120);
            int numberB = randomInt(2, 6);
            int numberBA = randomInt(2, 8);
            int numberC = randomInt(1, 9);
            int multiplier = randomInt(2, 6);
            int numberE = numberB * multiplier;
            // numberE is a multiple of numberB, matching the subtracted term shown in the prompt.
            int result = numberA - numberE + numberB - numberC;
            int answerB = randomOption(result - 10, result + 10, 0, result);
            int answerC = randomOption(result - 10, result + 10, 0, result, answerB);
            int answerD = randomOption(result - 10, result + 10, 0, result, answerB, answerC);
            return new Question(numberA + " - " + numberE + " + (" + numberB * numberBA + " ÷ " + numberBA + ") - " + numberC + " = ?",
                    new String[]{"" + result, "" + answerB, "" + answerC, "" + answerD}, "" + result);
        } else {
            //  a + (-b) - (-c) - (d X e)
            int numberA = randomInt(1, 9);
            int numberB = randomInt(1, 9);
            int numberBA = randomInt(2, 8);
            int numberC = randomInt(1, 9);
            // multiplier is 0 or 1, so the last term either removes numberC or contributes nothing.
            // The result can be negative, e.g. 1 - 9 + 2 - 9 = -15. The digit shift is off here, so
            // negative remainders never come into play.
            int multiplier = randomInt(0, 1);
            int result = numberA - numberB + numberBA - numberC * multiplier;
            int answerB = randomOption(result - 10, result + 10, 0, result);
            int answerC = randomOption(result - 10, result + 10, 0, result, answerB);
            int answerD = randomOption(result - 10, result + 10, 0, result, answerB, answerC);
            // The prompt shows subtracting negatives, so the result subtracts numberB and adds
            // numberBA.
            return new Question(numberA + " + (-" + numberB + ") - (-" + numberBA + ") - (" + numberC + " X " + multiplier + ") = ?",
                    new String[]{"" + result, "" + answerB, "" + answerC, "" + answerD}, "" + result);
        }
    }

    /**
     * Inclusive on both ends. randomInt(2, 4) draws nextInt(3), a value from 0 to 2, and returns
     * 2, 3 or 4.
     */
    private int randomInt(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    // Random value in [min, max], shifted to end in lastDigit when it is non-zero, differing from all excluded values
    private int randomOption(int min, int max, int lastDigit, int... excluded) {
        // The shift stays within the draw's block of ten. With lastDigit 7, both 132 and 139
        // become 137.
        int answer = randomInt(min, max);
        int rem = answer % 10;
        if (lastDigit != 0 && lastDigit != rem) {
            answer += lastDigit - rem;
        }
        // On a match with any excluded value, the whole draw, shift included, is repeated by a
        // recursive call, and its result replaces this one.
        for (int i : excluded) {
            if (answer == i) {
                answer = randomOption(min, max, lastDigit, excluded);
                break;
            }
        }
        return answer;
    }



    /**
     * Resets all four cards to the accent colour, which undoes any red or green left by a failed
     * attempt. It then clears roundEnded and starts the timer from zero.
     */
    @Override
    public void nextRound() {
        try {
            cardView1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            roundEnded = false;
            startTimer(0);
            // setUpRound left questionIndex at 0, so this shows question 1.
            showNextQuestion();

            // Every card and the question text slide in together with fresh animation objects.
            cardView1.startAnimation(createEnterAnimation());
            cardView2.startAnimation(createEnterAnimation());
            cardView3.startAnimation(createEnterAnimation());
            cardView4.startAnimation(createEnterAnimation());
            questionText.startAnimation(createEnterAnimation());
        } catch (final Throwable e) {
            Logger.reportException(e,"Exception in nextRound in Level17Fragment: ", true);
        }
    }

    /**
     * Picks the time-up or wrong-answer message from timedOut. It then clears the flag so the next
     * failure starts from the default.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()){
                return;
            }

            if (timedOut) {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        "", getRoundText(), currentRound);
            } else {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        getString(R.string.level17_failed),
                        "", getRoundText(), currentRound);
            }
            timedOut = false;
        } catch (final Throwable e) {
            Logger.logException(e, "Level17Fragment setFailedScreen");
        }
    }

    /**
     * Slides a view in from one parent width to the right to its laid-out place, decelerating over
     * 250 ms. fillAfter holds it at the end position.
     */
    private Animation createEnterAnimation() {
        final TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Mirrors the entry: the view slides one parent width to the left, accelerating over 200 ms.
     * fillAfter keeps it off screen until an entry animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        final TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private void showNextQuestion() {
        if (!isAdded())
            return;
        questionIndex++;
        // correctAnswer ends the round on the last question, so this lookup is only reached for
        // keys 1 to 3.
        Question question = questions.get(questionIndex);
        questionText.setText(question.prompt);
        for (int i = 0; i < 4; i++) {
            answerViews.get(i).setText(question.choices[i]);
        }
        // move the correct answer into a random slot
        int swapIndex = random.nextInt(4);
        // Swaps slot 0 with the chosen slot. For swapIndex 2, the correct text goes to slot 2 and
        // choices[2] to slot 0, while slots 1 and 3 keep their distractors. swapIndex 0 leaves the
        // correct answer first.
        if (swapIndex != 0) {
            answerViews.get(swapIndex).setText(question.choices[0]);
            answerViews.get(0).setText(question.choices[swapIndex]);
        }
    }

    /**
     * Slides the cards and question out, then loads the next question and slides everything back
     * in. Only the question text's animation carries the listener, so the swap happens once per
     * transition. The round timer keeps running throughout.
     */
    private void animateOutAndNext() {
        try {
            if (!isAdded())
                return;
            cardView1.startAnimation(createSlideOutAnimation());
            cardView2.startAnimation(createSlideOutAnimation());
            cardView3.startAnimation(createSlideOutAnimation());
            cardView4.startAnimation(createSlideOutAnimation());
            final Animation animation = createSlideOutAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // The text changes while the views are off screen, so the entry animation
                    // shows the new question.
                    showNextQuestion();
                    cardView1.startAnimation(createEnterAnimation());
                    cardView2.startAnimation(createEnterAnimation());
                    cardView3.startAnimation(createEnterAnimation());
                    cardView4.startAnimation(createEnterAnimation());
                    questionText.startAnimation(createEnterAnimation());
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }
            });
            questionText.startAnimation(animation);
        } catch (final Throwable e) {
            Logger.logException(e, "Exception in startAnimation in Level17Fragment");
        }
    }

    /**
     * Counts ticks on a Timer thread every tickInterval ms, starting right away from elapsedTime.
     * Each tick bumps elapsedTicks and the progress bar. The task stops itself as soon as
     * roundEnded or isStopped is set.
     */
    private void startTimer(int elapsedTime) {
        this.elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        final Timer timer = new Timer();
        // The local copy lets the task cancel the exact timer it runs on, even after the field has
        // been replaced by a later round.
        roundTimer = timer;
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    timer.cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // Example: with maxTime 340, the 340th tick triggers the timeout.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    timer.cancel();
                    if (roundEnded) {
                        return;
                    }
                    // Leaves the bar empty before the failure is shown.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    // getActivity returns null once the fragment is detached, and then no timeout
                    // UI is posted.
                    Activity activity = getActivity();
                    if (activity == null){
                        cancel();
                    }else{
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because a tap handled between
                                // the tick and this runnable may already have ended the round.
                                if (!roundEnded) {
                                    showWrongAnswer();
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as a failure. It sets roundEnded so the timer task and normal taps stop,
     * brings the wrong overlay to the front, and paints the card holding the correct answer.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()){
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();
            // Cards are matched by their displayed text. randomOption excludes the result and the
            // earlier distractors, so exactly one card matches.
            if (questions.get(questionIndex).answer.equals(answerText1.getText().toString())) {
                cardView1.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerText2.getText().toString())) {
                cardView2.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerText3.getText().toString())) {
                cardView3.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerText4.getText().toString())) {
                cardView4.setCardBackgroundColor(correctColor);
            }

            // The listener sets awaitingContinue only after the bounce ends, so onClick ignores
            // taps during the animation.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(final Animator animation) {
                    try {

                        if (!isAdded()){
                            return;
                        }

                        Context context = getActivity();
                        // Without a host activity the hint is not shown and taps stay ignored.
                        if (context == null) {
                            awaitingContinue = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);
                        awaitingContinue = true;
                    } catch (final Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (final Throwable e) {
            Logger.logException(e, "Animating wrong in Level17Fragment");
        }
    }

    @Override
    public void startRound()
    {
        // setUpRound must run first, because it fills the header, rule, tap and round texts that
        // the message displays.
        setUpRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void calculateStars()
    {
        // Scores are elapsed ticks, so lower means faster. The maximum is the sum of the three
        // limits.
        int maxTotalScore = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int totalRoundScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        // Example: for a maximum of 1000 ticks, a total below 570 gives 5 stars, 600 gives 4, 800
        // gives 2, and 890 or more gives 1.
        starCount = 1;
        if (totalRoundScore < 0.57 * maxTotalScore) starCount = 5;
        else if (totalRoundScore < 0.69 * maxTotalScore) starCount = 4;
        else if (totalRoundScore < 0.77 * maxTotalScore) starCount = 3;
        else if (totalRoundScore < 0.89 * maxTotalScore) starCount = 2;
    }

    /**
     * Stores 56% of the current round's limit as its score. Example: a limit of 340 ticks stores
     * 190. Truncation keeps each value at or below that share, so three rounds passed this way
     * stay under the 0.57 five-star threshold.
     */
    @Override
    public void passRoundWithMaximum()
    {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.56));
                }
            }
        } catch (final Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (final Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * With tryAgain, currentRound steps back by one so setUpRound's increment rebuilds the same
     * round with new questions. Otherwise it resets to 0 and the level restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain)
    {
        try {
            if (!tryAgain){
                currentRound = 0;
            }else {
                currentRound--;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Setting roundEnded makes any tick still running cancel itself, and the timer is also
     * cancelled directly. callback becomes null here, so nothing may show screens after release.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (roundTimer != null){
                roundTimer.cancel();
            }
            roundTimer = null;
        } catch (Throwable e){

        }
    }

    @Override
    public void onLevelStop()
    {
        super.onLevelStop();
    }

    /**
     * For every generated question, choices[0] equals answer.
     */
    private class Question {
        private String prompt;
        private String[] choices;
        private String answer;

        public Question(String prompt, String[] choices, String answer) {
            this.prompt = prompt;
            this.choices = choices;
            this.answer = answer;
        }
    }

    /**
     * After a failed round, a tap only leads to the failed screen once awaitingContinue is set.
     * During a live round, taps are throttled and then judged by comparing the tapped card's text
     * with the answer.
     */
    @Override
    public void onClick(View v) {
        try {

            if (!isAdded()){
                return;
            }

            // roundEnded stays true after a passed round until nextRound clears it, and
            // awaitingContinue is false then, so taps in between do nothing.
            if (roundEnded) {
                if (awaitingContinue)
                    showFailedScreen();
                return;
            }

            if (!ClickThrottle.isIntervalElapsed()) {
                return;
            }
            if (v.getId() == R.id.card1) {
                boolean correct = questions.get(questionIndex).answer.equals(answerText1.getText().toString());
                // A wrong card turns red and shakes for a second while correctAnswer ends the
                // round.
                if (!correct) {
                    cardView1.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(cardView1);
                }
                correctAnswer(correct);
            } else if (v.getId() == R.id.card2) {
                boolean correct = questions.get(questionIndex).answer.equals(answerText2.getText().toString());
                if (!correct) {
                    cardView2.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(cardView2);
                }
                correctAnswer(correct);
            } else if (v.getId() == R.id.card3) {
                boolean correct = questions.get(questionIndex).answer.equals(answerText3.getText().toString());
                if (!correct) {
                    cardView3.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(cardView3);
                }
                correctAnswer(correct);
            } else if (v.getId() == R.id.card4) {
                boolean correct = questions.get(questionIndex).answer.equals(answerText4.getText().toString());
                if (!correct) {
                    cardView4.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(cardView4);
                }
                correctAnswer(correct);
            }
        } catch (final Throwable e) {
            Logger.reportException(e, "onClick() Level17Fragment", true);
        }
    }

    /**
     * Handles the outcome of a judged tap. A correct answer to the last question ends the round,
     * stores elapsed ticks as its score, and then either finishes the level or starts the next
     * round. A correct earlier answer moves on to the next question, and a wrong one stops the
     * timer and shows the failure.
     */
    private void correctAnswer(boolean correct)
    {
        if (correct) {
            if (questionIndex == questionsPerRound) {
                // end of round
                roundEnded = true;
                // roundEnded is set first, so a tick still running stops on its check. Cancelling
                // the timer prevents further ticks, so the stored elapsedTicks is the time at the
                // tap.
                roundTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                // After the third round, stars come from all three stored scores.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // startRound increments the round and shows its intro message. The cards are
                    // reset when nextRound runs.
                    startRound();
                }
            } else {
                animateOutAndNext();
            }
        } else {
            // Stopped before showWrongAnswer, so a timeout cannot fire while the failure is being
            // shown.
            roundTimer.cancel();
            showWrongAnswer();
        }
    }

    /**
     * The callback is taken from the host only if none is set yet, and only when the host
     * implements GameCallback. Otherwise it stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Same rule as the Activity overload, for a host given as a Context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }
}
