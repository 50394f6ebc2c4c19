/*
 * Runs a three-round mental-arithmetic level: each round builds three questions, shows them one at
 * a time on four answer cards, and times the round with a progress bar. startRound calls
 * prepareRound to build the round's questions and intro texts, then hands them to the callback's
 * message screen. nextRound starts the tick timer and shows the first question. onClick checks the
 * tapped card: a correct answer advances to the next question or ends the round and records its
 * elapsed ticks. A wrong answer or a timeout goes to showWrongAnswer, after which a tap opens the
 * failed screen; the roundEnded, isLocked and timedOut flags coordinate the timer thread,
 * animations and taps.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class MentalMathFragment extends BaseLevelFragment implements View.OnClickListener{
    /**
     * Questions of the current round keyed 1..questionsPerRound and cleared in prepareRound; key 0
     * is never used because showNextQuestion increments the index before reading.
     */
    private SparseArray<Question> questionsByRound;
    /**
     * Maps slot 0..3 to the four option TextViews in card order; showNextQuestion relies on its
     * size of 4 matching the four strings in every Question's choices.
     */
    private SparseArray<TextView> optionViews;
    /**
     * Per-round time limits in timer ticks: the millisecond budget divided by tickInterval with
     * integer division, so each value is the count elapsedTicks climbs to before the round times
     * out.
     */
    final private int roundDuration1 = 55000/tickInterval;
    final private int roundDuration2 = 80000/tickInterval;
    final private int roundDuration3 = 100000/tickInterval;

    private TextView questionText, optionView1, optionView2, optionView3, optionView4;
    private CardView cardView1, cardView2, cardView3, cardView4;
    private Timer timer;

    /**
     * questionsPerRound is 3 in every round; currentQuestionIndex is 0 before the first question
     * of a round and then equals the 1-based key of the question on screen.
     */
    private int questionsPerRound, currentQuestionIndex;
    /**
     * Set on the UI thread when the timer runs out, then read and cleared by showFailedScreen to
     * choose the time-is-up message over the wrong-answer one.
     */
    private boolean timedOut;
    /**
     * Resolved once when the class loads, through the app's colour helper rather than a Context.
     */
    private final static int WRONG_COLOR = net.selvovex.mind.skillz.utils.AppUtils.ColorUtils.getColor(net.selvovex.mind.skillz.R.color.red_dark);
    private final static int CORRECT_COLOR = AppUtils.ColorUtils.getColor(net.selvovex.mind.skillz.R.color.light_green_bg);

    /**
     * One multiple-choice question; every builder puts the correct value in choices[0] and the
     * same string in answer, which is compared against the displayed option text.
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

    /**
     * Looks up every view from rootView, applies the app font, and registers this fragment as
     * click listener on the four cards. It also creates the per-level maps and the Random used by
     * all question builders, so it must run before prepareRound.
     */
    private void bindViews() {
        tapToContinueView = rootView.findViewById(net.selvovex.mind.skillz.R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);
        wrongView = (ImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.viewWrong);

        cardView1 = (CardView) rootView.findViewById(net.selvovex.mind.skillz.R.id.card1);
        cardView2 = (CardView) rootView.findViewById(net.selvovex.mind.skillz.R.id.card2);
        cardView3 = (CardView) rootView.findViewById(net.selvovex.mind.skillz.R.id.card3);
        cardView4 = (CardView) rootView.findViewById(net.selvovex.mind.skillz.R.id.card4);

        questionsByRound = new SparseArray<>();
        optionViews = new SparseArray<>();
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(net.selvovex.mind.skillz.R.id.timeProgressBar);
        questionText = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.text_textView);
        if (questionText != null) questionText.setTypeface(AppPreferences.font);
        optionView1 = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.textView1);
        if (optionView1 != null) optionView1.setTypeface(AppPreferences.font);
        optionView2 = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.textView2);
        if (optionView2 != null) optionView2.setTypeface(AppPreferences.font);
        optionView3 = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.textView3);
        if (optionView3 != null) optionView3.setTypeface(AppPreferences.font);
        optionView4 = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.textView4);
        if (optionView4 != null) optionView4.setTypeface(AppPreferences.font);
        tapToContinueView = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);

        // Card clicks are told apart in onClick by view id, so these four ids must match the ones
        // checked there.
        rootView.findViewById(net.selvovex.mind.skillz.R.id.card1).setOnClickListener(this);
        rootView.findViewById(net.selvovex.mind.skillz.R.id.card2).setOnClickListener(this);
        rootView.findViewById(net.selvovex.mind.skillz.R.id.card3).setOnClickListener(this);
        rootView.findViewById(net.selvovex.mind.skillz.R.id.card4).setOnClickListener(this);

        // Slot order here decides which card shows which choice: slot 0 is card1 and slot 3 is
        // card4.
        optionViews.put(0, optionView1);
        optionViews.put(1, optionView2);
        optionViews.put(2, optionView3);
        optionViews.put(3, optionView4);
    }

    /**
     * Advances to the next stored question and fills the four slots, with choices[i] in slot i at
     * first. It does nothing if the fragment is detached, so the index is not advanced then.
     */
    private void showNextQuestion() {
        if (!isAdded())
            return;

        currentQuestionIndex++;

        Question question = questionsByRound.get(currentQuestionIndex);
        questionText.setText(question.text);

        for (int i = 0; i < optionViews.size(); i++)
            optionViews.get(i).setText(question.choices[i]);

        // the correct answer is always stored first; swap it into a random slot
        int answerIndex = random.nextInt(optionViews.size());
        // Example: answerIndex 2 puts choices[0] (the answer) in slot 2 and choices[2] in slot 0,
        // while slots 1 and 3 keep their own. With answerIndex 0 no swap is needed, so each slot
        // holds the answer with chance 1/4.
        if (answerIndex != 0) {
            optionViews.get(answerIndex).setText(question.choices[0]);
            optionViews.get(0).setText(question.choices[answerIndex]);
        }
    }

    /**
     * Moves to the next round and rebuilds its questions and intro texts; it does not start the
     * timer or show a question.
     */
    private void prepareRound() {
        // Because this increments, restartRound lowers or resets currentRound before calling
        // startRound so that the intended round is replayed.
        currentRound++;
        currentQuestionIndex = 0;
        questionsByRound.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);

        // Round 1 uses addition chains, round 2 subtraction and round 3 mixed operations. Each
        // builder gets the question number 1..3 as its difficulty, so questions get harder within
        // a round.
        if (currentRound == 1) {
            questionsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(net.selvovex.mind.skillz.R.string.choose_correct_answer);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
            maxTime = roundDuration1;

            for (int i = 1; i < questionsPerRound + 1; i++)
                questionsByRound.put(i, buildAdditionQuestion(i));
        } else if (currentRound == 2) {
            questionsPerRound = 3;
            headerText = getString(net.selvovex.mind.skillz.R.string.success_congrats);
            ruleText = getString(net.selvovex.mind.skillz.R.string.choose_correct_answer);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
            maxTime = roundDuration2;

            for (int i = 1; i < questionsPerRound + 1; i++)
                questionsByRound.put(i, buildSubtractionQuestion(i));
        } else if (currentRound == 3) {
            questionsPerRound = 3;
            headerText = getString(net.selvovex.mind.skillz.R.string.success_congrats);
            ruleText = getString(net.selvovex.mind.skillz.R.string.choose_correct_answer);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
            maxTime = roundDuration3;

            for (int i = 1; i < questionsPerRound + 1; i++)
                questionsByRound.put(i, buildMixedQuestion(i));
        }

        // Clears the previous failure state so the new round starts with no wrong marker and no
        // tap-to-continue text.
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        // Unlocked so that taps in the new round are not taken as the "tap to continue" after a
        // failure.
        isLocked = false;
    }

    /**
     * Inclusive on both ends: for min 1 and max 9, nextInt(9) yields 0..8, and adding 1 gives
     * 1..9. max must not be below min, or nextInt receives a non-positive bound.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Draws from [min, max] and redraws through recursion whenever the value equals any excluded
     * one, so the range must hold more values than there are exclusions. The answer ±3 range used
     * for subtraction questions gives 7 values against at most 3 exclusions.
     */
    private int randomExcluding(int min, int max, int... exclude) {
        int num = randomInRange(min, max);

        for (int i : exclude)
            if (num == i)
                return randomExcluding(min, max, exclude);

        return num;
    }

    /**
     * Draws from [min, max] and shifts the value so its last digit matches lastDigit, which makes
     * distractors share the answer's final digit. The shifted value can fall a few units outside
     * [min, max]. A lastDigit of 0 skips the shift, and a result equal to an excluded value is
     * redrawn.
     */
    private int randomWithLastDigit(int min, int max, int lastDigit, int... exclude) {
        int num = randomInRange(min, max);
        // Java's % keeps the sign, so negative answers also work. Example: answer -347 gives
        // lastDigit -7; a draw of -243 has -243 % 10 = -3 and becomes -243 + (-7 - -3) = -247.
        if (lastDigit != 0 && lastDigit != num % 10)
            num += lastDigit - (num % 10);

        for (int i : exclude)
            if (num == i)
                return randomWithLastDigit(min, max, lastDigit, exclude);

        return num;
    }

    /**
     * Reports the round failure through the callback. It uses the timeout message once and then
     * clears the flag, so a later wrong tap shows the normal failure text.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if(timedOut) {
                callback.showFailed(getString(net.selvovex.mind.skillz.R.string.you_failed_upper),
                        getString(net.selvovex.mind.skillz.R.string.time_is_up), "", getRoundText());
                timedOut = false;
            } else {
                callback.showFailed(getString(net.selvovex.mind.skillz.R.string.you_failed_upper),
                        getString(net.selvovex.mind.skillz.R.string.level17_failed), "", getRoundText());
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level17Fragment setFailedScreen");
        }
    }

    /**
     * Slides all four cards and the question out to the left. Only the question's slide-out has a
     * listener, and when it ends the next question's text is swapped in and everything slides back
     * in from the right, so new text never appears before the slide-out finishes.
     */
    private void playCorrectAnimation() {
        try {
            if (!isAdded()) return;

            cardView1.startAnimation(AnimationFactory.slideOutToLeft());
            cardView2.startAnimation(AnimationFactory.slideOutToLeft());
            cardView3.startAnimation(AnimationFactory.slideOutToLeft());
            cardView4.startAnimation(AnimationFactory.slideOutToLeft());
            Animation m = AnimationFactory.slideOutToLeft();
            m.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    showNextQuestion();
                    cardView1.startAnimation(AnimationFactory.slideInFromRight());
                    cardView2.startAnimation(AnimationFactory.slideInFromRight());
                    cardView3.startAnimation(AnimationFactory.slideInFromRight());
                    cardView4.startAnimation(AnimationFactory.slideInFromRight());
                    questionText.startAnimation(AnimationFactory.slideInFromRight());
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            questionText.startAnimation(m);
        } catch (Throwable t) {
            Logger.logException(t, "Exception in startAnimation in Level17Fragment");
        }
    }

    /**
     * Starts a fresh Timer for the current round that counts elapsedTicks up from startVal every
     * tickInterval ms on a background thread. progressBar's max is set to maxTime, so prepareRound
     * must have set maxTime first.
     */
    private void startTimer(int startVal) {
        elapsedTicks = startVal;
        progressBar.setMax(maxTime);
        // Cancels the previous round's Timer so two timers never advance elapsedTicks at once.
        if (timer != null) {
            timer.cancel();
        }
        timer  = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ending the round, whether by a correct last answer, a wrong tap or release,
                // makes the task cancel itself on its next run.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Example: with maxTime 100 the hundredth increment reaches the limit, the bar is
                // emptied, and the timeout is posted to the UI thread.
                if (elapsedTicks >= maxTime) {
                    this.cancel();

                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        // Without an activity there is no UI thread to post to, so the timeout is
                        // dropped.
                        if (activity == null) {
                            this.cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Checked again on the UI thread because a correct tap may end the
                                // round between posting and running; showWrongAnswer sets
                                // roundEnded before timedOut is set here.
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
     * Ends the round as failed and marks the card whose text equals the answer in green. After the
     * bounce animation finishes it shows "tap to continue" and sets isLocked, and only from then
     * on does a tap in onClick open the failed screen.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;

            // Set first so that further card taps and the timer's UI-thread check both treat the
            // round as over.
            roundEnded = true;
            wrongView.bringToFront();

            // The checks stop at the first card whose text matches the answer, so exactly one card
            // is marked green.
            if (questionsByRound.get(currentQuestionIndex).answer.equals(optionView1.getText().toString()))
                cardView1.setCardBackgroundColor(CORRECT_COLOR);
            else if (questionsByRound.get(currentQuestionIndex).answer.equals(optionView2.getText().toString()))
                cardView2.setCardBackgroundColor(CORRECT_COLOR);
            else if (questionsByRound.get(currentQuestionIndex).answer.equals(optionView3.getText().toString()))
                cardView3.setCardBackgroundColor(CORRECT_COLOR);
            else if (questionsByRound.get(currentQuestionIndex).answer.equals(optionView4.getText().toString()))
                cardView4.setCardBackgroundColor(CORRECT_COLOR);

            // The callback can run after the fragment is detached, so it checks isAdded and the
            // activity again before touching views.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        if (getActivity() == null) {
                            isLocked = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder dropOut = AnimationHelper.with(AnimationType.DropOut);
                        dropOut.duration(1500L);
                        dropOut.playOn(tapToContinueView);
                        // Set last, after the prompt is visible, so a tap during the animation
                        // does not yet open the failed screen.
                        isLocked = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Animating wrong in Level49Fragment");
        }
    }

    /**
     * Builds a six-number chain alternating + and -. Example at difficulty 1: 3 + 7 - 2 + 5 - 4 +
     * 8 = 17, with distractors 18..20, 14..16 and 21..23, so all four choices differ.
     */
    private Question buildAdditionQuestion(int difficulty) {
        StringBuilder sb = new StringBuilder();
        int answer = 0;

        if (difficulty == 1) {
            int num01 = randomInRange(1, 9);
            int num02 = randomInRange(1, 9);
            int num03 = randomInRange(1, 9);
            int num04 = randomInRange(1, 9);
            int num05 = randomInRange(1, 9);
            int num06 = randomInRange(1, 9);

            sb.append(num01).append(" + ").append(num02).append(" - ").append(num03)
                    .append(" + ").append(num04).append(" - ").append(num05).append(" + ").append(num06);

            answer = num01 + num02 - num03 + num04 - num05 + num06;
            int ans2 = answer + randomInRange(1, 3);
            int ans3 = answer - randomInRange(1, 3);
            int ans4 = answer + randomInRange(4, 6);

            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        } else if (difficulty == 2) {
            // Difficulty 2 and every higher value use two-digit terms 10..19 and distractors
            // within 13 of the answer; the else branch below repeats this exactly.
            int num01 = randomInRange(10, 19);
            int num02 = randomInRange(10, 19);
            int num03 = randomInRange(10, 19);
            int num04 = randomInRange(10, 19);
            int num05 = randomInRange(10, 19);
            int num06 = randomInRange(10, 19);

            sb.append(num01).append(" + ").append(num02).append(" - ").append(num03)
                    .append(" + ").append(num04).append(" - ").append(num05).append(" + ").append(num06);

            answer = num01 + num02 - num03 + num04 - num05 + num06;
            int ans2 = answer + randomInRange(1, 13);
            int ans3 = answer - randomInRange(1, 13);
            int ans4 = answer + randomInRange(1, 13);
            // ans4 is above the answer and ans3 below it, so ans4 can only clash with ans2; one
            // increment then makes it ans2 + 1, which differs from all three others.
            if (ans4 == ans2 || ans4 == ans3)
                ans4++;

            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        } else {
            int num01 = randomInRange(10, 19);
            int num02 = randomInRange(10, 19);
            int num03 = randomInRange(10, 19);
            int num04 = randomInRange(10, 19);
            int num05 = randomInRange(10, 19);
            int num06 = randomInRange(10, 19);

            sb.append(num01).append(" + ").append(num02).append(" - ").append(num03)
                    .append(" + ").append(num04).append(" - ").append(num05).append(" + ").append(num06);

            answer = num01 + num02 - num03 + num04 - num05 + num06;
            int ans2 = answer + randomInRange(1, 13);
            int ans3 = answer - randomInRange(1, 13);
            int ans4 = answer + randomInRange(1, 13);
            if (ans4 == ans2 || ans4 == ans3)
                ans4++;

            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        }
    }

    /**
     * Builds subtraction questions; the first two difficulties pick distractors that end in the
     * same digit as the answer, and the third subtracts a run of consecutive integers.
     */
    private Question buildSubtractionQuestion(int difficulty) {
        StringBuilder sb = new StringBuilder();
        int answer, min, max, len;

        if (difficulty == 1) {
            // b is always larger than a, so the answer is negative, from 90 - 200 - 5 = -115 down
            // to 10 - 400 - 22 = -412. Example: 45 - 300 - 12 = -267, and the distractors near
            // -267 all end in 7.
            int a = randomInRange(10, 90);
            int b = randomInRange(200, 400);
            int c = randomInRange(5, 22);
            answer = a - b - c;
            // Negative or 0 here, because % keeps the sign of the negative answer;
            // randomWithLastDigit matches it with the same signed remainder.
            int lastDigit = answer % 10;
            min = answer - 14;
            max = answer + 20;

            int ans2 = randomWithLastDigit(min, max, lastDigit, answer);
            int ans3 = randomWithLastDigit(answer - 20, answer + 20, lastDigit, answer, ans2);
            int ans4 = randomWithLastDigit(answer - 20, answer + 20, lastDigit, answer, ans2, ans3);

            sb.append(a).append(" - ").append(b).append(" - ").append(c).append(" = ?");

            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        } else if (difficulty == 2) {
            int a = randomInRange(40, 100);
            int b = randomInRange(10, 90);
            int c = randomInRange(7, 49);
            int d = randomInRange(7, 49);
            answer = a - b + c - d;
            int lastDigit = answer % 10;
            min = answer - 40;
            max = answer + 50;

            int ans2 = randomWithLastDigit(min, max, lastDigit, answer);
            int ans3 = randomWithLastDigit(min, max, lastDigit, answer, ans2);
            int ans4 = randomWithLastDigit(min, max, lastDigit, answer, ans2, ans3);

            sb.append(a).append(" - ").append(b).append(" + ").append(c).append(" - ").append(d).append(" = ?");

            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        } else {
            // Subtracts 0, 1, ..., len-1 and breaks the line after the middle term. Example: len 7
            // shows "0 - 1 - 2 - 3", a new line, then " - 4 - 5 - 6 = ?", and the answer is
            // -(7·6/2) = -21.
            len = randomInRange(7, 12);
            answer = 0;

            for (int i = 0; i < len; i++) {
                sb.append(i);
                if (i == len / 2)
                    sb.append("\n");

                answer -= i;
                if (i < len - 1)
                    sb.append(" - ");
            }
            sb.append(" = ?");
            min = answer - 3;
            max = answer + 3;

            // Distractors come from answer ± 3, 7 values, so three distinct non-answer picks
            // always exist; for -21 they lie in -24..-18.
            int ans2 = randomExcluding(min, max, answer);
            int ans3 = randomExcluding(min, max, answer, ans2);
            int ans4 = randomExcluding(min, max, answer, ans2, ans3);
            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        }
    }

    /**
     * Builds questions that combine division, multiplication and negative terms. Every distractor
     * excludes 0 and the values already chosen, and the ranges of 21 to 61 values always leave
     * enough candidates.
     */
    private Question buildMixedQuestion(int difficulty) {
        StringBuilder sb = new StringBuilder();
        int answer, min, max;

        if (difficulty == 1) {
            // The shown division is b·c ÷ c, which is exactly b. Example: a 50, b 4, c 6, d 3
            // shows "50 - (24 ÷ 6) - 3 = ?" with answer 43, and distractors come from 13..73.
            int a = randomInRange(9, 98);
            int b = randomInRange(1, 9);
            int c = randomInRange(2, 8);
            int d = randomInRange(1, 9);
            answer = a - b - d;
            min = answer - 30;
            max = answer + 30;

            int ans2 = randomExcluding(min, max, 0, answer);
            int ans3 = randomExcluding(min, max, 0, answer, ans2);
            int ans4 = randomExcluding(min, max, 0, answer, ans2, ans3);

            sb.append(a).append(" - ").append("(").append(b * c).append(" ").append("\u00F7").append(" ").append(c).append(")")
                    .append(" - ").append(d).append(" = ?");

            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        } else if (difficulty == 2) {
            int a = randomInRange(50, 120);
            int b = randomInRange(3, 10);
            int c = randomInRange(3, 8);
            int d = randomInRange(3, 9);
            // e is a multiple of b. Example: a 100, b 5, c 4, d 6, e 7·5 = 35 shows "100 - 35 +
            // (20 ÷ 4) - 6 = ?", which gives 100 - 35 + 5 - 6 = 64.
            int e = randomInRange(3, 9) * b;
            answer = a - e + b - d;
            min = answer - 10;
            max = answer + 10;

            int ans2 = randomExcluding(min, max, 0, answer);
            int ans3 = randomExcluding(min, max, 0, answer, ans2);
            int ans4 = randomExcluding(min, max, 0, answer, ans2, ans3);

            sb.append(a).append(" - ").append(e).append(" + ").append("(").append(b * c).append(" ").append("\u00F7").append(" ")
                    .append(c).append(")").append(" - ").append(d).append(" = ?");

            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        } else {
            // Shown as a + (-b) - (-c) - (d × e), which equals a - b + c - d·e. Example: 10 + (-8)
            // - (-20) - (9 × 4) = -14, with distractors from -24..-4.
            int a = randomInRange(6, 15);
            int b = randomInRange(6, 15);
            int c = randomInRange(10, 30);
            int d = randomInRange(7, 11);
            int e = randomInRange(3, 9);
            answer = a - b + c - d * e;
            min = answer - 10;
            max = answer + 10;

            int ans2 = randomExcluding(min, max, 0, answer);
            int ans3 = randomExcluding(min, max, 0, answer, ans2);
            int ans4 = randomExcluding(min, max, 0, answer, ans2, ans3);

            sb.append(a).append(" + ").append("(-").append(b).append(")").append(" - ").append("(-").append(c).append(")").append(" - ")
                    .append("(").append(d).append(" \u00D7 ").append(e).append(") = ?");

            return new Question(sb.toString(), new String[]{"" + answer, "" + ans2, "" + ans3, "" + ans4}, "" + answer);
        }
    }

    /**
     * This level cannot be paused: after the base handling, a pause is reported as a failure with
     * the cannot-be-paused message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getString(net.selvovex.mind.skillz.R.string.you_failed_upper),
                getString(net.selvovex.mind.skillz.R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Compares the ticks used in the three rounds, stored in roundScores, with the sum of the
     * three limits, and defaults to 1 star.
     */
    @Override
    public void calculateStars() {
        int allTimes = roundDuration1 + roundDuration2 + roundDuration3;
        int yourTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;

        // Example: if the limits summed to 2000 ticks, a total under 1140 (57%) gives 5 stars,
        // under 1380 gives 4, under 1540 gives 3, under 1780 gives 2, and anything above that
        // gives 1.
        if (yourTime < allTimes * 0.57)
            starCount = 5;
        else if (yourTime < allTimes * 0.69)
            starCount = 4;
        else if (yourTime < allTimes * 0.77)
            starCount = 3;
        else if (yourTime < allTimes * 0.89)
            starCount = 2;
    }

    /**
     * Re-enters startRound without touching the scores already recorded.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareRound increments currentRound, so decrementing here replays the same round,
            // while 0 restarts from round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;

            // Cleared before the new round so taps and a later timer are not treated as belonging
            // to the ended round.
            roundEnded = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Builds the round and shows its intro message; the timer and the first question start only in
     * nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for the round prepared by startRound: it removes the green and red highlights of
     * the last round, starts the timer from 0 and slides in the first question.
     */
    @Override
    public void nextRound() {
        try {
            cardView1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);

            // Must be cleared before startTimer, or the new TimerTask would cancel itself on its
            // first run.
            roundEnded = false;
            startTimer(0);
            // Moves currentQuestionIndex from 0 to 1, the first question prepareRound stored.
            showNextQuestion();
            cardView1.startAnimation(AnimationFactory.slideInFromRight());
            cardView2.startAnimation(AnimationFactory.slideInFromRight());
            cardView3.startAnimation(AnimationFactory.slideInFromRight());
            cardView4.startAnimation(AnimationFactory.slideInFromRight());
            questionText.startAnimation(AnimationFactory.slideInFromRight());
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level17Fragment: ", true);
        }
    }

    /**
     * Records 56% of the current round's limit as its score. Because of the int cast each score is
     * at most 0.56 of its limit, so three rounds passed this way sum to under 57% of all limits,
     * which calculateStars rates as 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if(currentRound == 1)
                    roundScores.put(1, (int)(roundDuration1*0.56));
                else if(currentRound == 2)
                    roundScores.put(2, (int)(roundDuration2*0.56));
                else if(currentRound == 3)
                    roundScores.put(3, (int)(roundDuration3*0.56));
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable ex) {
                Logger.logException(ex, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Frees the views, drops the callback and cancels the timer; roundEnded also makes any task
     * run still queued cancel itself.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (timer != null)
                timer.cancel();

            timer = null;
        } catch (Throwable ignored) {}
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Keeps a callback set earlier; only a context that implements GameCallback is used.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        if (callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    /**
     * Handles taps on the four cards and on rootView, which is also registered in onCreateView.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;
            // Once a round has ended, cards are not evaluated; a tap opens the failed screen only
            // after showWrongAnswer has set isLocked, so a tap during its animation does nothing.
            if (roundEnded) {
                if (isLocked)
                    showFailedScreen();
                return;
            }

            // Taps within the throttle interval are dropped, so a double tap cannot answer two
            // questions.
            if (!ClickThrottle.isIntervalElapsed())
                return;

            boolean isCorrect = false;

            if (v.getId() == net.selvovex.mind.skillz.R.id.card1) {
                isCorrect = questionsByRound.get(currentQuestionIndex).answer.equals(optionView1.getText().toString());

                if (!isCorrect) {
                    cardView1.setCardBackgroundColor(WRONG_COLOR);
                    AnimationHelper.AnimationBuilder animation = AnimationHelper.with(AnimationType.Shake);
                    animation.duration(1000L);
                    animation.playOn(cardView1);
                }
            } else if (v.getId() == net.selvovex.mind.skillz.R.id.card2) {
                isCorrect = questionsByRound.get(currentQuestionIndex).answer.equals(optionView2.getText().toString());

                if (!isCorrect) {
                    cardView2.setCardBackgroundColor(WRONG_COLOR);
                    AnimationHelper.AnimationBuilder animation = AnimationHelper.with(AnimationType.Shake);
                    animation.duration(1000L);
                    animation.playOn(cardView2);
                }
            } else if (v.getId() == net.selvovex.mind.skillz.R.id.card3) {
                isCorrect = questionsByRound.get(currentQuestionIndex).answer.equals(optionView3.getText().toString());

                if (!isCorrect) {
                    cardView3.setCardBackgroundColor(WRONG_COLOR);
                    AnimationHelper.AnimationBuilder animation = AnimationHelper.with(AnimationType.Shake);
                    animation.duration(1000L);
                    animation.playOn(cardView3);
                }
            } else if (v.getId() == net.selvovex.mind.skillz.R.id.card4) {
                isCorrect = questionsByRound.get(currentQuestionIndex).answer.equals(optionView4.getText().toString());

                if (!isCorrect) {
                    cardView4.setCardBackgroundColor(WRONG_COLOR);
                    AnimationHelper.AnimationBuilder animation = AnimationHelper.with(AnimationType.Shake);
                    animation.duration(1000L);
                    animation.playOn(cardView4);
                }
            } else {
                return;
            }

            // A correct answer either finishes the round or animates to the next question; a wrong
            // one has already been marked red and shaken above.
            if (isCorrect) {
                // True when the last question of the round, number 3, is answered correctly.
                if (currentQuestionIndex == questionsPerRound) {
                    roundEnded = true;
                    timer.cancel();
                    // The score of a round is the ticks it took, so lower scores mean faster play
                    // and more stars in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);

                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    playCorrectAnimation();
                }
            } else {
                // The timer is stopped before the failure is shown so it cannot also report a
                // timeout for this round.
                timer.cancel();
                showWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onClick() Level17Fragment", true);
        }
    }

    /**
     * Inflates and binds the level layout only the first time and reuses the kept rootView later,
     * so scores, views and maps survive a recreated view. The progress bar and the fragment
     * arguments are still reset and read each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(rootView == null) {
            initScores();
            levelNumber = 135;
            totalRounds = 3;

            rootView = inflater.inflate(net.selvovex.mind.skillz.R.layout.fragment_level135, container, false);
            rootView.setOnClickListener(this);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Same callback lookup as onAttach(Context), for the Activity overload; the null check keeps
     * whichever callback was assigned first.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }
}
