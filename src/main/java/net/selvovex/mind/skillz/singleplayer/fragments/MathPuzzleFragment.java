/*
 * Runs a timed multiple-choice arithmetic level on four answer cards. onCreateView inflates the
 * layout once and binds the views; startRound advances currentRound, fills the question map
 * through one of three builders and asks the callback to show the intro text; nextRound starts the
 * tick timer and shows the first question. onClick compares the tapped card's text with the stored
 * answer. A correct tap slides in the next question, or after the last one stores the elapsed
 * ticks as the round's score and either starts the next round or awards stars. A wrong tap or a
 * timeout highlights the right card and waits for a tap that reports failure.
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

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

// Multiple-choice arithmetic level: three rounds of three questions each,
// answered against a per-round timer.
public class MathPuzzleFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * One question: the display text, four choice strings and the answer string. Every builder
     * puts the answer at choices[0], and showNextQuestion depends on that when it shuffles.
     */
    private class Question {

        private String text;
        /**
         * Must hold exactly four entries, because showNextQuestion writes indexes 0 to 3 into the
         * four labels.
         */
        private String[] choices;
        /**
         * Matched by string equality against the label text, so it must be formatted the same way
         * as choices[0]; both come from the same int.
         */
        private String answer;

        public Question(String text, String[] choices, String answer) {
            this.text = text;
            this.choices = choices;
            this.answer = answer;
        }

    }


    /**
     * The four choice labels sit inside the four cards; the choices map gives them slot numbers 0
     * to 3 in card order.
     */
    private TextView textView1, textView2, textView3, textView4, questionTextView;
    private CardView viewGroup1, viewGroup2, viewGroup3, viewGroup4;

    /**
     * Limits are counted in timer ticks: seconds times 1000 divided by the tick period in
     * milliseconds, with integer division. With a 100 ms period the three limits would be 550, 800
     * and 1000 ticks.
     */
    private final int timeLimit1 = 55 * 1000 / tickInterval;
    private final int timeLimit2 = 80 * 1000 / tickInterval;
    private final int timeLimit3 = 100 * 1000 / tickInterval;

    /**
     * 1-based number of the question on screen. It is 0 between rounds, because showNextQuestion
     * increments it before reading the map.
     */
    private int roundIndex;
    /**
     * Number of the final question in a round; every round sets it to 3.
     */
    private int lastRoundIndex;
    /**
     * Both colours are static, so they are resolved once when the class loads.
     */
    private static final int wrongColor = ColorUtils.getColor(R.color.red_dark);
    private static final int correctColor = ColorUtils.getColor(R.color.light_green_bg);

    /**
     * Maps slots 0 to 3 to the labels. It is filled once in bindViews and never changed.
     */
    private SparseArray<TextView> choices;
    /**
     * Holds only the current round's questions, keyed 1 to 3 by question number. setupRound clears
     * and refills it.
     */
    private SparseArray<Question> rounds;
    /**
     * Becomes true only after the tap prompt has finished appearing. Until then onClick ignores
     * taps after a round ends, so the failure screen can't open mid-animation.
     */
    private boolean tapToContinueShown;
    /**
     * Chooses between the time-up and wrong-answer failure messages; showFailure resets it.
     */
    private boolean timedOut;
    /**
     * At most one live timer: startTimer cancels any previous one before scheduling a new one.
     */
    private Timer timer;

    /**
     * Runs once per inflated layout. It looks up the views, gives each label the app font, creates
     * the maps and the Random, and routes every card's clicks to onClick.
     */
    private void bindViews() {
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);
        wrongView = rootView.findViewById(R.id.viewWrong);
        viewGroup1 = rootView.findViewById(R.id.card1);
        viewGroup2 = rootView.findViewById(R.id.card2);
        viewGroup3 = rootView.findViewById(R.id.card3);
        viewGroup4 = rootView.findViewById(R.id.card4);

        rounds = new SparseArray<>();
        choices = new SparseArray<>();
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        questionTextView = rootView.findViewById(R.id.text_textView);
        if (questionTextView != null) questionTextView.setTypeface(AppPreferences.font);
        textView1 = rootView.findViewById(R.id.textView1);
        if (textView1 != null) textView1.setTypeface(AppPreferences.font);
        textView2 = rootView.findViewById(R.id.textView2);
        if (textView2 != null) textView2.setTypeface(AppPreferences.font);
        textView3 = rootView.findViewById(R.id.textView3);
        if (textView3 != null) textView3.setTypeface(AppPreferences.font);
        textView4 = rootView.findViewById(R.id.textView4);
        if (textView4 != null) textView4.setTypeface(AppPreferences.font);

        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        // Slot order follows card order, so slot i is shown on card i+1.
        choices.put(0, textView1);
        choices.put(1, textView2);
        choices.put(2, textView3);
        choices.put(3, textView4);
    }

    /**
     * Shows question roundIndex+1. All four labels are filled in stored order, then slot 0, which
     * holds the answer, is swapped with a random slot. For example, randomNum 2 puts the answer on
     * card 3 and choices[2] on card 1; randomNum 0 leaves the answer on card 1, so each card gets
     * the answer one time in four.
     */
    private void showNextQuestion() {
        if (!isAdded()) return;

        // Calls beyond lastRoundIndex would read a missing key; onClick stops advancing at
        // lastRoundIndex.
        roundIndex = roundIndex + 1;
        Question question = rounds.get(roundIndex);
        questionTextView.setText(question.text);
        for (int i = 0; i < 4; i++) choices.get(i).setText(question.choices[i]);

        int randomNum = random.nextInt(4);
        if (randomNum != 0) {
            choices.get(randomNum).setText(question.choices[0]);
            choices.get(0).setText(question.choices[randomNum]);
        }
    }

    /**
     * Advances to the next round and prepares its texts, tick limit and questions without starting
     * the timer. Each round uses a different builder, and the question number i selects that
     * builder's variant. A currentRound outside 1 to 3 leaves the map empty.
     */
    private void setupRound() {
        currentRound = currentRound + 1;
        // Reset to 0 so that the first showNextQuestion call after this shows question 1.
        roundIndex = 0;
        rounds.clear();

        tapToContinueView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            lastRoundIndex = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit1;
            for (int i = 1; i < 4; i++) {
                rounds.put(i, buildSumQuestion(i));
            }
        } else if (currentRound == 2) {
            lastRoundIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit2;
            for (int i = 1; i < 4; i++) {
                rounds.put(i, buildSubtractionQuestion(i));
            }
        } else if (currentRound == 3) {
            lastRoundIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit3;
            for (int i = 1; i < 4; i++) {
                rounds.put(i, buildMixedQuestion(i));
            }
        }

        // Read after currentRound has been advanced, so the text names the new round.
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        tapToContinueShown = false;
    }


    /* Helpers */
    private int randomInt(int from, int to) {
        // Inclusive on both ends: from 1 to 9 gives nextInt(9), which is 0 to 8, then adds 1 to
        // get 1 to 9. Requires to >= from.
        return random.nextInt(to - from + 1) + from;
    }

    // Random int in [from, to] that differs from every value in `excl`.
    private int randomDistinctInt(int from, int to, int... excl) {
        // Draws again until the value misses every entry in excl, so the range must contain at
        // least one value that isn't excluded.
        int r = randomInt(from, to);
        for (int e : excl) if (r == e) return randomDistinctInt(from, to, excl);
        return r;
    }

    // Random int from [from, to] with its units digit shifted to `digit` (when non-zero),
    // differing from every value in `excl`.
    private int randomDistinctTens(int from, int to, int digit, int... excl) {
        // The shift puts every wrong choice on the answer's units digit, so the choices differ by
        // tens. Java's % keeps the sign, so the target digit t takes r's sign: with ans -315
        // (digit -5) and r = -301 (d = -1), r moves by -4 to -305; with ans -3 and r = 12 it moves
        // to 13. After the shift the value may land up to 9 outside [from, to].
        int r = randomInt(from, to), d = r % 10, t = r < 0 ? -Math.abs(digit) : Math.abs(digit);
        if (digit != 0 && t != d) r += (t - d);
        // The exclusion check runs on the shifted value, so duplicates created by the shift are
        // caught too.
        for (int e : excl) if (r == e) return randomDistinctTens(from, to, digit, excl);
        return r;
    }

    /**
     * Reports failure through the callback with the message chosen by timedOut, then clears the
     * flag for the next attempt.
     */
    private void showFailure() {
        try {
            if (!isAdded()) return;

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level17Fragment setFailedScreen");
        }
    }

    /**
     * Moves within a round to the next question. The cards and the question text slide out, and
     * only when the question text's slide-out ends are the labels refilled and everything slid
     * back in, so the text changes while it is off screen.
     */
    private void animateRoundTransition() {
        try {
            if (!isAdded()) return;

            viewGroup1.startAnimation(AnimationFactory.slideOutToLeft());
            viewGroup2.startAnimation(AnimationFactory.slideOutToLeft());
            viewGroup3.startAnimation(AnimationFactory.slideOutToLeft());
            viewGroup4.startAnimation(AnimationFactory.slideOutToLeft());

            // Despite its name, this is a slide-out animation. Its listener drives the swap.
            Animation slideInAnimation = AnimationFactory.slideOutToLeft();
            slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    showNextQuestion();
                    viewGroup1.startAnimation(AnimationFactory.slideInFromRight());
                    viewGroup2.startAnimation(AnimationFactory.slideInFromRight());
                    viewGroup3.startAnimation(AnimationFactory.slideInFromRight());
                    viewGroup4.startAnimation(AnimationFactory.slideInFromRight());
                    questionTextView.startAnimation(AnimationFactory.slideInFromRight());
                }
            });
            questionTextView.startAnimation(slideInAnimation);
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in startAnimation in Level17Fragment");
        }
    }

    /**
     * Counts from elapsedTicks on a background thread, one tick per period starting at once, and
     * mirrors the count on the progress bar. Each tick first checks roundEnded and isStopped, so
     * ending a round stops the task on its next run. When the count reaches maxTime, the task
     * cancels itself and hands the timeout to the UI thread.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;

        // The bar's maximum is the round's tick limit, so a full bar means time is up.
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                ++MathPuzzleFragment.this.elapsedTicks;
                progressBar.setProgress(MathPuzzleFragment.this.elapsedTicks);
                if (MathPuzzleFragment.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Leaves the bar empty at the timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        // showWrongAnswer changes views, so it must run on the UI thread.
                        // roundEnded is checked again there because a correct tap may have ended
                        // the round after the tick. timedOut is set before the prompt can appear,
                        // so showFailure sees it.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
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
     * Ends the round, marks the card whose label equals the answer in the correct colour and
     * bounces the wrong view. When the bounce ends it shows the tap prompt and sets
     * tapToContinueShown, which lets onClick go on to showFailure. If the activity is gone by
     * then, the flag stays false.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();

            // Labels are checked in card order and only the first match is coloured; the builders
            // produce wrong choices that differ from the answer.
            if (rounds.get(roundIndex).answer.equals(textView1.getText().toString())) {
                viewGroup1.setCardBackgroundColor(correctColor);
            } else if (rounds.get(roundIndex).answer.equals(textView2.getText().toString())) {
                viewGroup2.setCardBackgroundColor(correctColor);
            } else if (rounds.get(roundIndex).answer.equals(textView3.getText().toString())) {
                viewGroup3.setCardBackgroundColor(correctColor);
            } else if (rounds.get(roundIndex).answer.equals(textView4.getText().toString())) {
                viewGroup4.setCardBackgroundColor(correctColor);
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        if (getActivity() == null) {
                            tapToContinueShown = false;
                        } else {
                            tapToContinueView.setVisibility(View.VISIBLE);
                            tapToContinueView.setText(MathPuzzleFragment.this.getString(R.string.level33_tap_to_continue));
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                            builder.duration(1500);
                            builder.playOn(tapToContinueView);
                            tapToContinueShown = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Animating wrong in Level49Fragment");
        }
    }


    /* Type 1 — "a + b − c + d − e + f − g" */
    private Question buildSumQuestion(int type) {
        String text, ans;
        int n1, n2, n3, n4, n5, n6, n7;

        if (type == 1) {
            n1 = randomInt(1, 9);
            n2 = randomInt(1, 9);
            n3 = randomInt(1, 9);
            n4 = randomInt(1, 9);
            n5 = randomInt(1, 9);
            n6 = randomInt(1, 9);
            n7 = randomInt(1, 9);
            text = n1 + " + " + n2 + " - " + n3 + " + " + n4 + " - " + n5 + " + " + n6 + " - " + n7;
            ans = String.valueOf(n1 + n2 - n3 + n4 - n5 + n6 - n7);
            return new Question(text, new String[]{ans, String.valueOf(Integer.parseInt(ans) + randomInt(1, 3)), String.valueOf(Integer.parseInt(ans) - randomInt(1, 3)), String.valueOf(Integer.parseInt(ans) + randomInt(4, 6))}, ans);
        } else if (type == 2) {
            n1 = randomInt(10, 19);
            n2 = randomInt(10, 19);
            n3 = randomInt(10, 19);
            n4 = randomInt(10, 19);
            n5 = randomInt(10, 19);
            n6 = randomInt(10, 19);
            n7 = randomInt(10, 19);
            text = n1 + " + " + n2 + " - " + n3 + " + " + n4 + " - " + n5 + " + " + n6 + " - " + n7;
            ans = String.valueOf(n1 + n2 - n3 + n4 - n5 + n6 - n7);
            // wrong1 and wrong3 lie above the answer and wrong2 below it. wrong3 is raised by one
            // when it equals wrong1.
            int wrong1 = Integer.parseInt(ans) + randomInt(1, 13);
            int wrong2 = Integer.parseInt(ans) - randomInt(1, 13);
            int wrong3 = Integer.parseInt(ans) + randomInt(1, 13);
            if (wrong3 == wrong1 || wrong3 == wrong2) wrong3++;
            return new Question(text, new String[]{ans, String.valueOf(wrong1), String.valueOf(wrong2), String.valueOf(wrong3)}, ans);
        } else {
            n1 = randomInt(10, 19);
            n2 = randomInt(10, 19);
            n3 = randomInt(10, 19);
            n4 = randomInt(10, 19);
            n5 = randomInt(10, 19);
            n6 = randomInt(10, 19);
            n7 = randomInt(10, 19);
            text = n1 + " + " + n2 + " - " + n3 + " + " + n4 + " - " + n5 + " + " + n6 + " - " + n7;
            ans = String.valueOf(n1 + n2 - n3 + n4 - n5 + n6 - n7);
            int wrong1 = Integer.parseInt(ans) + randomInt(1, 13);
            int wrong2 = Integer.parseInt(ans) - randomInt(1, 13);
            int wrong3 = Integer.parseInt(ans) + randomInt(1, 13);
            if (wrong3 == wrong1 || wrong3 == wrong2) wrong3++;
            return new Question(text, new String[]{ans, String.valueOf(wrong1), String.valueOf(wrong2), String.valueOf(wrong3)}, ans);
        }
    }

    /* Type 2 — subtraction chains; wrong choices are shifted toward the answer's last digit */
    private Question buildSubtractionQuestion(int type) {
        // Variant 1 is a - b - c with b from 200 to 400, so the answer is always negative (-412 to
        // -115) and d is 0 or a negative digit. For example, ans -265 draws from -279 to -245, and
        // every draw shifts to -275, -265, -255 or -245. After excluding the answer, the three
        // wrong choices are exactly the other three.
        if (type == 1) {
            int a = randomInt(10, 90), b = randomInt(200, 400), c = randomInt(5, 22);
            int ans = a - b - c, d = ans % 10;
            int wrong1 = randomDistinctTens(ans - 14, ans + 20, d, ans);
            int wrong2 = randomDistinctTens(ans - 20, ans + 20, d, ans, wrong1);
            int wrong3 = randomDistinctTens(ans - 20, ans + 20, d, ans, wrong1, wrong2);
            return new Question(a + " - " + b + " - " + c + " = ?",
                    new String[]{ans + "", wrong1 + "", wrong2 + "", wrong3 + ""}, ans + "");
        } else if (type == 2) {
            // Answers run from -92 to 132, so the answer and the candidates can have different
            // signs; the digit shift follows each candidate's sign.
            int a = randomInt(40, 100), b = randomInt(10, 90), c = randomInt(7, 49), e = randomInt(7, 49);
            int ans = a - b + c - e, d = ans % 10;
            int wrong1 = randomDistinctTens(ans - 40, ans + 50, d, ans);
            int wrong2 = randomDistinctTens(ans - 40, ans + 50, d, ans, wrong1);
            int wrong3 = randomDistinctTens(ans - 40, ans + 50, d, ans, wrong1, wrong2);
            return new Question(a + " - " + b + " + " + c + " - " + e + " = ?",
                    new String[]{ans + "", wrong1 + "", wrong2 + "", wrong3 + ""}, ans + "");
        } else {
            // Builds "0 - 1 - … - (upTo-1) = ?" with a line break after the middle term. With upTo
            // 7 the text is "0 - 1 - 2 - 3\n - 4 - 5 - 6 = ?" and the answer is -21, the negated
            // sum 0 to 6. Wrong choices come from -24 to -18.
            int upTo = randomInt(7, 12), ans = 0;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < upTo; i++) {
                sb.append(i);
                if (i == upTo / 2) sb.append("\n");
                ans -= i;
                if (i < upTo - 1) sb.append(" - ");
            }
            sb.append(" = ?");
            int wrong1 = randomDistinctInt(ans - 3, ans + 3, ans);
            int wrong2 = randomDistinctInt(ans - 3, ans + 3, ans, wrong1);
            int wrong3 = randomDistinctInt(ans - 3, ans + 3, ans, wrong1, wrong2);
            return new Question(sb.toString(),
                    new String[]{ans + "", wrong1 + "", wrong2 + "", wrong3 + ""}, ans + "");
        }
    }

    /* Type 3 — mixed operations with bracketed division, multiplication and negative terms */
    private Question buildMixedQuestion(int type) {
        int n1, n2, n3, n4, n5;
        if (type == 1) {
            n1 = randomInt(9, 98);
            n2 = randomInt(1, 9);
            n3 = randomInt(2, 8);
            n4 = randomInt(1, 9);
            // Shown as n1 - (n2*n3 ÷ n3) - n4, which equals n1 - n2 - n4 and ranges from -9 to 96.
            int ans = n1 - n2 - n4;
            int wrong1 = randomDistinctInt(ans - 30, ans + 30, 0, ans);
            int wrong2 = randomDistinctInt(ans - 30, ans + 30, 0, ans, wrong1);
            int wrong3 = randomDistinctInt(ans - 30, ans + 30, 0, ans, wrong1, wrong2);
            return new Question(n1 + " - (" + n2 * n3 + " \u00f7 " + n3 + ") - " + n4 + " = ?",
                    new String[]{ans + "", wrong1 + "", wrong2 + "", wrong3 + ""}, ans + "");
        } else if (type == 2) {
            n1 = randomInt(50, 120);
            n2 = randomInt(3, 10);
            n3 = randomInt(3, 8);
            n4 = randomInt(3, 9);
            // n5 is 3 to 9 times n2. For example, n1=100, n2=4, n3=5, n4=6 and n5=28 display "100
            // - 28 + (20 ÷ 5) - 6 = ?" with answer 70.
            n5 = randomInt(3, 9) * n2;
            int ans = n1 - n5 + n2 - n4;
            int wrong1 = randomDistinctInt(ans - 10, ans + 10, 0, ans);
            int wrong2 = randomDistinctInt(ans - 10, ans + 10, 0, ans, wrong1);
            int wrong3 = randomDistinctInt(ans - 10, ans + 10, 0, ans, wrong1, wrong2);
            return new Question(n1 + " - " + n5 + " + (" + n2 * n3 + " \u00f7 " + n3 + ") - " + n4 + " = ?",
                    new String[]{ans + "", wrong1 + "", wrong2 + "", wrong3 + ""}, ans + "");
        } else {
            n1 = randomInt(25, 35);
            n2 = randomInt(20, 35);
            n3 = randomInt(10, 30);
            n4 = randomInt(7, 11);
            n5 = randomInt(3, 9);
            // Shown as n1 + (-n2) - (-n3) - (n4 × n5), which equals this expression and ranges
            // from -99 to 24.
            int ans = n1 - n2 + n3 - n4 * n5;
            int wrong1 = randomDistinctInt(ans - 10, ans + 10, 0, ans);
            int wrong2 = randomDistinctInt(ans - 10, ans + 10, 0, ans, wrong1);
            int wrong3 = randomDistinctInt(ans - 10, ans + 10, 0, ans, wrong1, wrong2);
            return new Question(n1 + " + (-" + n2 + ") - (-" + n3 + ") - (" + n4 + " \u00d7 " + n5 + ") = ?",
                    new String[]{ans + "", wrong1 + "", wrong2 + "", wrong3 + ""}, ans + "");
        }
    }

    /* Hooks */
    @Override
    public void onPauseBlocked() {
        // A blocked pause counts as a failure of the current round.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores are ticks used, so lower is better. The total for the three rounds is compared
        // with fractions of the combined tick budget. With a 2350-tick budget, a total of 1300 is
        // below 0.57×2350 = 1339.5, which gives 5 stars; totals at or above 0.89×2350 keep the
        // default 1 star.
        int maxTicks = (timeLimit1 + timeLimit2 + timeLimit3);
        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (totalTicks < maxTicks * 0.57) {
            starCount = 5;
        } else if (totalTicks < maxTicks * 0.69) {
            starCount = 4;
        } else if (totalTicks < maxTicks * 0.77) {
            starCount = 3;
        } else if (totalTicks < maxTicks * 0.89) {
            starCount = 2;
        }
    }

    // Retrying repeats the current round; otherwise the level starts over.
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound increments currentRound again, so decrementing here replays the same
                // round and 0 restarts at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    // Sets up the next round, then shows the level-intro dialog.
    @Override
    public void startRound() {
        // setupRound must run first because it fills the header, rule and round texts passed to
        // the callback.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    // Resets the cards, starts the countdown and slides in the first question.
    @Override
    public void nextRound() {
        try {
            // Ensures new round colors appear properly
            viewGroup1.setCardBackgroundColor(ColorUtils.colorAccent);
            viewGroup2.setCardBackgroundColor(ColorUtils.colorAccent);
            viewGroup3.setCardBackgroundColor(ColorUtils.colorAccent);
            viewGroup4.setCardBackgroundColor(ColorUtils.colorAccent);

            // The timer starts before the first question appears and keeps running through all of
            // the round's questions, so the score covers the whole round.
            roundEnded = false;
            startTimer(0);
            showNextQuestion();
            viewGroup1.startAnimation(AnimationFactory.slideInFromRight());
            viewGroup2.startAnimation(AnimationFactory.slideInFromRight());
            viewGroup3.startAnimation(AnimationFactory.slideInFromRight());
            viewGroup4.startAnimation(AnimationFactory.slideInFromRight());
            questionTextView.startAnimation(AnimationFactory.slideInFromRight());
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level17Fragment: ", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        // Records 56% of the round's tick limit as its score. Each truncated value is at most 0.56
        // of its limit, so rounds passed this way always total under the 0.57 threshold in
        // calculateStars.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimit1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimit2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimit3 * 0.56));
                }
            }
        } catch (Throwable e1) {
            try {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e) {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // roundEnded is set to true, so a timer tick already queued cancels itself; cancelling the
        // timer itself stops new ticks.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /* Event handling */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The null check keeps the first host callback, so a second attach call doesn't replace
        // it.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;

            if (roundEnded) {
                if (tapToContinueShown) showFailure();
            } else if (ClickThrottle.isIntervalElapsed()) {
                boolean isCorrect = false;
                if (view.getId() == R.id.card1) {
                    isCorrect = rounds.get(roundIndex).answer.equals(textView1.getText().toString());
                    if (!isCorrect) {
                        viewGroup1.setCardBackgroundColor(wrongColor);
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                        builder.duration(1000);
                        builder.playOn(viewGroup1);
                    }
                } else if (view.getId() == R.id.card2) {
                    isCorrect = rounds.get(roundIndex).answer.equals(textView2.getText().toString());
                    if (!isCorrect) {
                        viewGroup2.setCardBackgroundColor(wrongColor);
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                        builder.duration(1000);
                        builder.playOn(viewGroup2);
                    }
                } else if (view.getId() == R.id.card3) {
                    isCorrect = rounds.get(roundIndex).answer.equals(textView3.getText().toString());
                    if (!isCorrect) {
                        viewGroup3.setCardBackgroundColor(wrongColor);
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                        builder.duration(1000);
                        builder.playOn(viewGroup3);
                    }
                } else if (view.getId() == R.id.card4) {
                    isCorrect = rounds.get(roundIndex).answer.equals(textView4.getText().toString());
                    if (!isCorrect) {
                        viewGroup4.setCardBackgroundColor(wrongColor);
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                        builder.duration(1000);
                        builder.playOn(viewGroup4);
                    }
                } else {
                    return;
                }

                if (isCorrect) {
                    // The last question of a round ends the round. Earlier questions only slide to
                    // the next one while the timer keeps counting.
                    if (roundIndex == lastRoundIndex) {
                        roundEnded = true;
                        timer.cancel();
                        // The tick count is stored under the round number; calculateStars reads
                        // keys 1 to 3.
                        roundScores.put(currentRound, elapsedTicks);
                        // totalRounds is 3, set in onCreateView.
                        if (currentRound == totalRounds) {
                            calculateStars();
                            this.callback.showSuccessScreen(this.getBeFasterMessage(), starCount);
                        } else {
                            startRound();
                        }
                    } else {
                        animateRoundTransition();
                    }
                } else {
                    // The timer is stopped first so that a timeout can't fire while the
                    // wrong-answer animation plays.
                    timer.cancel();
                    showWrongAnswer();
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onClick() Level17Fragment", true);
        }
    }


    /* Initialization */
    // The root view is inflated once and reused on later calls.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Score setup, the level constants and the view binding run only with the first inflated
        // layout; the progress bar and arguments are reset on every call.
        if (rootView == null) {
            initScores();

            levelNumber = 237;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level135, container, false);
            // Taps on the root view also reach onClick. While a round is running they match no
            // card and are ignored; after the tap prompt appears, they open the failure screen.
            rootView.setOnClickListener(this);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same guard as the Context overload: whichever attach call runs first sets the callback.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
