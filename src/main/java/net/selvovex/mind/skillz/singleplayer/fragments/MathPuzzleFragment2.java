/*
 * Runs a timed three-round arithmetic quiz in which each answer is picked from four cards.
 * startRound calls setupRound to fill `questions` with three generated questions for the round and
 * asks the callback to show the round intro; nextRound then starts the tick timer and shows the
 * first question. onClick compares the tapped card's text with the current `Question.answer`: a
 * right answer slides in the next question or, after the third, stores the elapsed ticks as the
 * round score. A wrong answer or an expired timer goes through showWrongAnswer, and the next tap
 * after "tap to continue" appears opens the fail screen. The UI thread and the Timer thread share
 * `roundEnded`, `elapsedTicks` and `timedOut`.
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
import android.view.animation.Animation;
import android.widget.TextView;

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
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class MathPuzzleFragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Holds one question. Every generator puts the correct value at index 0 of `choices`, and
     * showNextQuestion relies on that when it places the answer on a random card; `answer` is
     * compared as text with what a card shows.
     */
    private class Question {
        private String text;
        private String[] choices;
        private String answer;

        public Question(String text, String[] choices, String answer) {
            this.text = text;
            this.choices = choices;
            this.answer = answer;
        }
    }

    private CardView card1;
    private CardView card2;
    private CardView card3;
    private CardView card4;
    private TextView questionText;
    private TextView answerView1;
    private TextView answerView2;
    private TextView answerView3;
    private TextView answerView4;
    /**
     * Keyed 1..questionsPerRound; key 0 is never filled because showNextQuestion increments the
     * index before it reads.
     */
    private SparseArray<Question> questions;
    /**
     * Maps card positions 0–3 to their text views so showNextQuestion can fill and swap them by
     * index.
     */
    private SparseArray<TextView> answerViews;
    /**
     * 0 between rounds, then 1..3 while a round runs; onClick ends the round when a right answer
     * arrives at index questionsPerRound.
     */
    private int currentQuestionIndex;
    private int questionsPerRound;

    /**
     * Round limits counted in timer ticks: seconds × 1000 / tickInterval ms, so a 100 ms tick
     * would give 550, 800 and 1000 ticks.
     */
    private final int round1Time = 55 * 1000 / tickInterval;
    private final int round2Time = 80 * 1000 / tickInterval;
    private final int round3Time = 100 * 1000 / tickInterval;

    /**
     * Recreated by each startTimer call; cancelled when the round ends, on a wrong answer and in
     * onRelease.
     */
    private Timer timer;

    /**
     * Set when the clock runs out and read by showFailScreen to pick the "time is up" message;
     * cleared once that screen is shown.
     */
    private boolean timedOut;

    /**
     * Becomes true only after the wrong-answer bounce has finished and the prompt is on screen, so
     * an early tap cannot skip straight to the fail screen.
     */
    private boolean tapToContinueShown;

    private static final int wrongCardColor = AppUtils.ColorUtils.getColor(R.color.red_dark);
    private static final int rightCardColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

    /**
     * Looks up and styles all views once, wires the four cards to this listener and fills
     * answerViews. onCreateView calls it only while rootView is still null, and every other method
     * that touches views depends on it.
     */
    private void initViews() {
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        wrongView = rootView.findViewById(R.id.viewWrong);

        card1 = (CardView) rootView.findViewById(R.id.card1);
        card2 = (CardView) rootView.findViewById(R.id.card2);
        card3 = (CardView) rootView.findViewById(R.id.card3);
        card4 = (CardView) rootView.findViewById(R.id.card4);
        questions = new SparseArray<>();
        answerViews = new SparseArray<>();
        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        questionText = rootView.findViewById(R.id.text_textView);
        if (questionText != null) questionText.setTypeface(AppPreferences.font);
        answerView1 = rootView.findViewById(R.id.textView1);
        if (answerView1 != null) answerView1.setTypeface(AppPreferences.font);
        answerView2 = rootView.findViewById(R.id.textView2);
        if (answerView2 != null) answerView2.setTypeface(AppPreferences.font);
        answerView3 = rootView.findViewById(R.id.textView3);
        if (answerView3 != null) answerView3.setTypeface(AppPreferences.font);
        answerView4 = rootView.findViewById(R.id.textView4);
        if (answerView4 != null) answerView4.setTypeface(AppPreferences.font);

        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        answerViews.put(0, answerView1);
        answerViews.put(1, answerView2);
        answerViews.put(2, answerView3);
        answerViews.put(3, answerView4);
    }

    /**
     * Advances to the next question, shows the choices in order and then swaps card 0 with a
     * random card r. Example: choices {"12","14","10","17"} with r = 2 put "10" on card 1 and "12"
     * on card 3. With r = 0 the answer stays on card 1, so each of the four cards is equally
     * likely to hold it.
     */
    private void showNextQuestion() {
        // A detached fragment returns before the index moves, so the question sequence is not
        // advanced.
        if (!isAdded()) {
            return;
        }
        currentQuestionIndex++;
        Question q = questions.get(currentQuestionIndex);
        questionText.setText(q.text);
        for (int i = 0; i < 4; i++) {
            answerViews.get(i).setText(q.choices[i]);
        }
        // Move the correct answer (choice 0) to a random card
        int r = random.nextInt(4);
        if (r != 0) {
            answerViews.get(r).setText(q.choices[0]);
            answerViews.get(0).setText(q.choices[r]);
        }
    }

    /**
     * Moves currentRound forward by one and rebuilds that round's state: the texts for the intro
     * message, the time limit in maxTime and three questions stored under keys 1..3. The loop
     * index is passed as the difficulty level, so each round goes from its easiest to its hardest
     * generator branch.
     */
    private void setupRound() {
        currentRound++;
        currentQuestionIndex = 0;
        questions.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            questionsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
            for (int i = 1; i < 4; i++) {
                questions.put(i, generateSumQuestion(i));
            }
        } else if (currentRound == 2) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;
            for (int i = 1; i < 4; i++) {
                questions.put(i, generateMixedQuestion(i));
            }
        } else if (currentRound == 3) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
            for (int i = 1; i < 4; i++) {
                questions.put(i, generateBracketQuestion(i));
            }
        }
        // Read only after currentRound has been incremented, so the text names the round that is
        // about to start.
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        // Clears the prompt and its flag so that taps in the new round are handled as answers
        // again.
        tapToContinueView.setText(null);
        tapToContinueShown = false;
    }

    /**
     * Inclusive on both ends: (1, 9) becomes nextInt(9) + 1, which yields 1..9. Needs max ≥ min.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Redraws recursively until the value matches none of `exclude`. It ends only if the range
     * holds a value that is not excluded; the callers' ranges hold 7 or more values against at
     * most four exclusions.
     */
    private int randomExcluding(int min, int max, int... exclude) {
        int r = randomInRange(min, max);
        for (int v : exclude) {
            if (r == v) {
                return randomExcluding(min, max, exclude);
            }
        }
        return r;
    }

    // Random value whose last digit is shifted to m (unless m is 0), not equal to any excluded value
    private int randomRoundedExcluding(int min, int max, int m, int... exclude) {
        // Java's % keeps the sign of the dividend. With answer −137, m is −7; a draw of −150 gives
        // l = 0, and adding −7 makes it −157, which ends in 7 like the answer. The shifted value
        // can fall up to 9 outside [min, max]. When m is 0 the drawn value is kept unchanged.
        int r = randomInRange(min, max);
        int l = r % 10;
        if (m != 0 && m != l) r += (m - l);
        for (int v : exclude) {
            if (r == v) {
                return randomRoundedExcluding(min, max, m, exclude);
            }
        }
        return r;
    }

    /**
     * Asks the callback for the fail screen with the message picked by `timedOut`, then resets the
     * flag for the next attempt.
     */
    private void showFailScreen() {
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
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level17Fragment setFailedScreen");
        }
    }

    /**
     * Slides the cards and the question out to the left. Only the question's animation has a
     * listener: when it ends, the next question is filled in and everything slides in from the
     * right, so the text changes while the views are off screen.
     */
    private void animateCardsAndAdvance() {
        try {
            if (!isAdded()) {
                return;
            }
            card1.startAnimation(AnimationFactory.slideOutToLeft());
            card2.startAnimation(AnimationFactory.slideOutToLeft());
            card3.startAnimation(AnimationFactory.slideOutToLeft());
            card4.startAnimation(AnimationFactory.slideOutToLeft());

            final Animation anim = AnimationFactory.slideOutToLeft();
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showNextQuestion();
                    card1.startAnimation(AnimationFactory.slideInFromRight());
                    card2.startAnimation(AnimationFactory.slideInFromRight());
                    card3.startAnimation(AnimationFactory.slideInFromRight());
                    card4.startAnimation(AnimationFactory.slideInFromRight());
                    questionText.startAnimation(AnimationFactory.slideInFromRight());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            questionText.startAnimation(anim);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in startAnimation in Level17Fragment");
        }
    }

    /**
     * Starts counting from `elapsed` ticks: it cancels any earlier Timer so only one counts, then
     * schedules a task every tickInterval ms with no initial delay. Each tick adds one to
     * elapsedTicks and the progress bar. When maxTime is reached the task stops itself and posts
     * the timeout handling to the UI thread.
     */
    private void startTimer(int elapsed) {
        this.elapsedTicks = elapsed;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The round is checked again on the UI thread because a right answer may end it between
        // the post and this run.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!roundEnded) {
                    showWrongAnswer();
                    // Set after showWrongAnswer has started; showFailScreen reads it only on a
                    // later tap, so it is in place by then.
                    timedOut = true;
                }
            }
        };
        // Runs on the Timer thread. The fail handling goes through runOnUiThread because
        // showWrongAnswer touches views.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.cancel stops only this task. The check lets a round that has ended, or
                // a stopped level, silence a tick that is already scheduled.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Checked after the increment, so with maxTime 550 the timeout fires on the 550th
                // tick.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        // A null activity means the fragment is no longer attached, so nothing can
                        // be posted to the UI thread.
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(runnable);
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Shared end of a round for a wrong tap and for a timeout. It marks the round ended, colours
     * the card whose text equals the answer, and bounces the wrong-answer view. When the bounce
     * ends it drops in the "tap to continue" prompt and sets tapToContinueShown, which lets
     * onClick open the fail screen on the next tap.
     */
    private void showWrongAnswer() {

        try {
            if (!isAdded()) {
                return;
            }

            // Set first so that the timer task and onClick treat the round as finished even if a
            // later step throws.
            roundEnded = true;

            wrongView.bringToFront();


            // Cards are matched by their displayed text, and the first card whose text equals the
            // answer is the one coloured.
            if (questions.get(currentQuestionIndex).answer.equals(answerView1.getText().toString())) {
                card1.setCardBackgroundColor(rightCardColor);
            } else if (questions.get(currentQuestionIndex).answer.equals(answerView2.getText().toString())) {
                card2.setCardBackgroundColor(rightCardColor);
            } else if (questions.get(currentQuestionIndex).answer.equals(answerView3.getText().toString())) {
                card3.setCardBackgroundColor(rightCardColor);
            } else if (questions.get(currentQuestionIndex).answer.equals(answerView4.getText().toString())) {
                card4.setCardBackgroundColor(rightCardColor);
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        if (getActivity() == null) {
                            // Leaving the flag false keeps taps from opening the fail screen when
                            // no activity is present.
                            tapToContinueShown = false;
                            return;
                        }
                        tapToContinueView.setVisibility(View.VISIBLE);

                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500);
                        builder.playOn(tapToContinueView);

                        tapToContinueShown = true;

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Animating wrong in Level49Fragment");
        }

    }

    /**
     * Builds a six-term sum with alternating + and −. Level 1 uses digits 1..9, and levels 2 and 3
     * use 10..19 with the same code. Level 1 example: 3 + 5 − 2 + 7 − 4 + 6 gives 15, with
     * distractors in 16..18, 12..14 and 19..21. Those three bands do not overlap one another or
     * the answer, so all four choices differ.
     */
    private Question generateSumQuestion(int level) {
        String text;
        int answer;
        int answer2;
        int answer3;
        int answer4;
        if (level == 1) {
            int a = randomInRange(1, 9);
            int b = randomInRange(1, 9);
            int c = randomInRange(1, 9);
            int d = randomInRange(1, 9);
            int e = randomInRange(1, 9);
            int f = randomInRange(1, 9);
            text = a + " + " + b + " - " + c + " + " + d + " - " + e + " + " + f;
            answer = a + b - c + d - e + f;
            answer2 = answer + randomInRange(1, 3);
            answer3 = answer - randomInRange(1, 3);
            answer4 = answer + randomInRange(4, 6);
        } else if (level == 2) {
            int a = randomInRange(10, 19);
            int b = randomInRange(10, 19);
            int c = randomInRange(10, 19);
            int d = randomInRange(10, 19);
            int e = randomInRange(10, 19);
            int f = randomInRange(10, 19);
            text = a + " + " + b + " - " + c + " + " + d + " - " + e + " + " + f;
            answer = a + b - c + d - e + f;
            answer2 = answer + randomInRange(1, 13);
            answer3 = answer - randomInRange(1, 13);
            answer4 = answer + randomInRange(1, 13);
            // answer3 always lies below answer and answer4 above it, so only answer2 can match
            // answer4. A match raises answer4 by one.
            if (answer4 == answer2 || answer4 == answer3) {
                answer4 = answer4 + 1;
            }
        } else {
            int a = randomInRange(10, 19);
            int b = randomInRange(10, 19);
            int c = randomInRange(10, 19);
            int d = randomInRange(10, 19);
            int e = randomInRange(10, 19);
            int f = randomInRange(10, 19);
            text = a + " + " + b + " - " + c + " + " + d + " - " + e + " + " + f;
            answer = a + b - c + d - e + f;
            answer2 = answer + randomInRange(1, 13);
            answer3 = answer - randomInRange(1, 13);
            answer4 = answer + randomInRange(1, 13);
            if (answer4 == answer2 || answer4 == answer3) {
                answer4 = answer4 + 1;
            }
        }
        // The answer goes first in the choices because showNextQuestion swaps index 0 onto a
        // random card.
        return new Question(text, new String[]{String.valueOf(answer), String.valueOf(answer2), String.valueOf(answer3), String.valueOf(answer4)}, String.valueOf(answer));
    }

    /**
     * Level 1 is a − b − c, which always lies between −412 and −115. Level 2 is a − b + c − d.
     * Level 1 and 2 distractors keep the answer's last digit through randomRoundedExcluding. Level
     * 3 subtracts the counting numbers 0..a−1, which gives −a(a−1)/2, and its distractors lie
     * within ±3 of that.
     */
    private Question generateMixedQuestion(int level) {
        if (level == 1) {
            int a = randomInRange(10, 90);
            int b = randomInRange(200, 400);
            int c = randomInRange(5, 22);
            int answer = a - b - c;
            // Non-positive here because the answer is negative; randomRoundedExcluding shifts
            // negative draws onto the same last digit.
            int l = answer % 10;
            int answer2 = randomRoundedExcluding(answer - 14, answer + 20, l, answer);
            int answer3 = randomRoundedExcluding(answer - 20, answer + 20, l, answer, answer2);
            int answer4 = randomRoundedExcluding(answer - 20, answer + 20, l, answer, answer2, answer3);
            return new Question(a + " - " + b + " - " + c + " = ?", new String[]{"" + answer, "" + answer2, "" + answer3, "" + answer4}, "" + answer);
        } else if (level == 2) {
            int a = randomInRange(40, 100);
            int b = randomInRange(10, 90);
            int c = randomInRange(7, 49);
            int d = randomInRange(7, 49);
            int answer = a - b + c - d;
            int l = answer % 10;
            int answer2 = randomRoundedExcluding(answer - 40, answer + 50, l, answer);
            int answer3 = randomRoundedExcluding(answer - 40, answer + 50, l, answer, answer2);
            int answer4 = randomRoundedExcluding(answer - 40, answer + 50, l, answer, answer2, answer3);
            return new Question(a + " - " + b + " + " + c + " - " + d + " = ?", new String[]{"" + answer, "" + answer2, "" + answer3, "" + answer4}, "" + answer);
        } else {
            int a = randomInRange(7, 12);
            int answer = 0;
            StringBuilder text = new StringBuilder();
            // For a = 7 the text is "0 - 1 - 2 - 3", a line break, then " - 4 - 5 - 6 = ?", and
            // the answer is −21. The break comes after the term a / 2.
            for (int i = 0; i < a; i++) {
                text.append(i);
                if (i == a / 2) {
                    text.append("\n");
                }
                answer -= i;
                if (i < a - 1) {
                    text.append(" - ");
                }
            }
            text.append(" = ?");
            // The ±3 range holds 7 values and at most 3 are excluded, so the redraws always end.
            int answer2 = randomExcluding(answer - 3, answer + 3, answer);
            int answer3 = randomExcluding(answer - 3, answer + 3, answer, answer2);
            int answer4 = randomExcluding(answer - 3, answer + 3, answer, answer2, answer3);
            return new Question(text.toString(), new String[]{"" + answer, "" + answer2, "" + answer3, "" + answer4}, "" + answer);
        }
    }

    /**
     * Each level shows a bracket or product that the player must reduce. A term written (b·c ÷ c)
     * always equals b, since c divides b·c exactly. Distractors are drawn within ±30 for level 1
     * and ±10 for levels 2 and 3, and they are never 0 or equal to an earlier choice.
     */
    private Question generateBracketQuestion(int level) {
        if (level == 1) {
            int a = randomInRange(9, 98);
            int b = randomInRange(1, 9);
            int c = randomInRange(2, 8);
            int d = randomInRange(1, 9);
            // Example: a = 50, b = 4, c = 3, d = 2 shows "50 - (12 ÷ 3) - 2 = ?", and the answer
            // is 50 − 4 − 2 = 44.
            int answer = a - b - d;
            int answer2 = randomExcluding(answer - 30, answer + 30, 0, answer);
            int answer3 = randomExcluding(answer - 30, answer + 30, 0, answer, answer2);
            int answer4 = randomExcluding(answer - 30, answer + 30, 0, answer, answer2, answer3);
            return new Question(a + " - (" + (b * c) + " ÷ " + c + ") - " + d + " = ?", new String[]{"" + answer, "" + answer2, "" + answer3, "" + answer4}, "" + answer);
        } else if (level == 2) {
            int a = randomInRange(50, 120);
            int b = randomInRange(3, 10);
            int c = randomInRange(3, 8);
            int d = randomInRange(3, 9);
            int e = randomInRange(3, 9);
            // The product e·b is shown already multiplied, and the bracket reduces to b, so a −
            // e·b + b − d equals the printed expression.
            int answer = a - e * b + b - d;
            int answer2 = randomExcluding(answer - 10, answer + 10, 0, answer);
            int answer3 = randomExcluding(answer - 10, answer + 10, 0, answer, answer2);
            int answer4 = randomExcluding(answer - 10, answer + 10, 0, answer, answer2, answer3);
            return new Question(a + " - " + (e * b) + " + (" + (b * c) + " ÷ " + c + ") - " + d + " = ?", new String[]{"" + answer, "" + answer2, "" + answer3, "" + answer4}, "" + answer);
        } else {
            int a = randomInRange(6, 15);
            int b = randomInRange(6, 15);
            int c = randomInRange(10, 30);
            int d = randomInRange(7, 11);
            int e = randomInRange(3, 9);
            // Example: 10 + (-8) - (-20) - (9 × 5) gives 10 − 8 + 20 − 45 = −23.
            int answer = a - b + c - d * e;
            int answer2 = randomExcluding(answer - 10, answer + 10, 0, answer);
            int answer3 = randomExcluding(answer - 10, answer + 10, 0, answer, answer2);
            int answer4 = randomExcluding(answer - 10, answer + 10, 0, answer, answer2, answer3);
            return new Question(a + " + (-" + b + ") - (-" + c + ") - (" + d + " × " + e + ") = ?", new String[]{"" + answer, "" + answer2, "" + answer3, "" + answer4}, "" + answer);
        }
    }

    /**
     * Pausing is not allowed for this level, so a blocked pause is reported to the callback as a
     * failure.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Round scores are elapsed ticks, so fewer ticks earn more stars. The thresholds are shares of
     * the total allowed time. In seconds the total is 55 + 80 + 100 = 235, so finishing all three
     * rounds in 130 s, under 0.57 × 235 ≈ 134, gives 5 stars. At 0.89 × 235 ≈ 209 s or more the
     * player gets 1 star.
     */
    @Override
    public void calculateStars() {
        int maxScore = round1Time + round2Time + round3Time;
        // Reads all three round scores. onClick calls this only after storing the final round's
        // score, and the earlier rounds were stored when they ended.
        int scored = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (scored < 0.57 * maxScore) {
            starCount = 5;
        } else if (scored < 0.69 * maxScore) {
            starCount = 4;
        } else if (scored < 0.77 * maxScore) {
            starCount = 3;
        } else if (scored < 0.89 * maxScore) {
            starCount = 2;
        }
    }

    /**
     * setupRound increments currentRound, so stepping back by one replays the same round and
     * resetting to 0 starts again from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Cleared before the new round so the old timer state cannot block taps in the
            // restarted round.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Prepares the round's questions and texts before the callback shows them; the timer
        // starts later, in nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for the round prepared by setupRound. It resets card colours left by earlier
     * right or wrong highlights, starts the timer at zero and shows question 1, since the index
     * moves from 0 to 1.
     */
    @Override
    public void nextRound() {

        try {
            card1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            card2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            card3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            card4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            roundEnded = false;
            startTimer(0);
            showNextQuestion();
            card1.startAnimation(AnimationFactory.slideInFromRight());
            card2.startAnimation(AnimationFactory.slideInFromRight());
            card3.startAnimation(AnimationFactory.slideInFromRight());
            card4.startAnimation(AnimationFactory.slideInFromRight());
            questionText.startAnimation(AnimationFactory.slideInFromRight());
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Exception in nextRound in Level17Fragment: ", true);
        }

    }

    /**
     * Stores 56% of the round's tick limit, just under the 0.57 share that calculateStars needs
     * for 5 stars. Truncating with the int cast can only lower the stored value.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.56));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Setting roundEnded makes any timer task still queued cancel itself at its next tick, and the
     * Timer is then cancelled and dropped.
     */
    @Override
    public void onRelease() {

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

    /**
     * Takes the host as the callback only if none is set yet and the host implements GameCallback;
     * the Activity overload below does the same.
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

    /**
     * Once a round has ended, any tap, on a card or on the root view, opens the fail screen only
     * after the prompt is shown. During play, taps are throttled and mapped to cards, and taps
     * elsewhere return. A right answer either advances or ends the round. A wrong one shakes the
     * card red, stops the clock and goes to showWrongAnswer.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) {
                return;
            }
            // Checked before the throttle so that tap-to-continue is not delayed by the answer
            // throttle.
            if (roundEnded) {
                if (tapToContinueShown) {
                    showFailScreen();
                }
                return;
            }

            if (!ClickThrottle.isIntervalElapsed()) {
                return;
            }
            boolean right = true;
            if (view.getId() == R.id.card1) {
                right = questions.get(currentQuestionIndex).answer.equals(answerView1.getText().toString());
                if (!right) {
                    card1.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(card1);
                }
            } else if (view.getId() == R.id.card2) {
                right = questions.get(currentQuestionIndex).answer.equals(answerView2.getText().toString());
                if (!right) {
                    card2.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(card2);
                }
            } else if (view.getId() == R.id.card3) {
                right = questions.get(currentQuestionIndex).answer.equals(answerView3.getText().toString());
                if (!right) {
                    card3.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(card3);
                }
            } else if (view.getId() == R.id.card4) {
                right = questions.get(currentQuestionIndex).answer.equals(answerView4.getText().toString());
                if (!right) {
                    card4.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(card4);
                }
            } else {
                return;
            }
            if (right) {
                // The round is complete only when the third question, the last key, is answered
                // correctly.
                if (currentQuestionIndex == questionsPerRound) {
                    roundEnded = true;
                    // Stops the ticking first so that the elapsedTicks stored next does not change
                    // afterwards.
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    // After the last round the stars are computed from all three stored scores;
                    // otherwise the next round's intro is shown.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    animateCardsAndAdvance();
                }
            } else {
                // The clock is stopped so the timeout path cannot run a second time after this
                // wrong answer.
                timer.cancel();
                showWrongAnswer();
            }

        } catch (Throwable throwable) {
            Logger.reportException(throwable, "onClick() Level17Fragment", true);
        }
    }

    /**
     * The view is inflated and set up only on the first call, and later calls reuse the cached
     * rootView. Resetting the progress bar and reading the arguments happen on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 223;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level135, container, false);

            // Clicks on the background also reach onClick, so "tap to continue" can be answered
            // anywhere on screen.
            rootView.setOnClickListener(this);

            initViews();
        }
        progressBar.setProgress(0);

        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
