/*
 * Runs a three-round timed arithmetic quiz level. Each round generates three multiple-choice
 * questions, shows them one at a time on four answer cards, and ends when the last one is answered
 * correctly or fails on a wrong tap or a timeout. startRound calls setupRound to fill the question
 * map and hand the intro texts to the callback. nextRound then starts the tick timer and shows the
 * first question, so a round must be set up before nextRound runs. A background Timer counts ticks
 * into elapsedTicks and the progress bar; a finished round stores its tick count as its score, and
 * after round three calculateStars turns the summed ticks into stars, while the shared roundEnded
 * flag stops both the timer task and further answer taps.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * One onClick handles the four cards and taps on the root view, because the fragment is registered
 * as the click listener for all of them.
 */
public class MathCardQuizFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Background for a card the player tapped wrongly. showWrongAnswer uses correctCardColor to
     * mark the card holding the right answer, and nextRound resets all four cards to the accent
     * color.
     */
    private static final int wrongCardColor = AppUtils.ColorUtils.getColor(R.color.red_dark);
    private static final int correctCardColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);
    private TextView questionText, answerTextView1, answerTextView2, answerTextView3, answerTextView4;
    private CardView card1, card2, card3, card4;
    /**
     * Questions of the current round, keyed 1 to questionsPerRound. setupRound clears and refills
     * it, and showNextQuestion reads it after incrementing questionIndex.
     */
    private SparseArray<RoundQuestion> rounds;
    /**
     * Answer text views keyed by card position 0 to 3, so showNextQuestion can place options by
     * index.
     */
    private SparseArray<TextView> answerViews;
    private int questionsPerRound;
    /**
     * Key of the question on screen. It is 0 right after setupRound, meaning no question is shown
     * yet, and it equals questionsPerRound on the last question.
     */
    private int questionIndex;
    /**
     * Round time limits are in timer ticks, not milliseconds: each is divided by tickInterval, so
     * maxTime and elapsedTicks use the same unit. Their sum is also the denominator of the star
     * rating.
     */
    private final int round1Duration = 45000 / tickInterval;
    private final int round2Duration = 70000 / tickInterval;
    private final int round3Duration = 90000 / tickInterval;
    private Timer timer;
    /**
     * Becomes true once the tap-to-continue text has dropped in after a failure; until then, taps
     * during an ended round are ignored.
     */
    private boolean tapToContinueShown;
    /**
     * Set when the timer runs out so that showFailedScreen picks the time-is-up message; it is
     * cleared once that screen is shown.
     */
    private boolean timedOut;


    public MathCardQuizFragment() {
    }

    /**
     * Looks up views in rootView, applies the shared font to the text views, routes card clicks to
     * onClick, and creates the collections and the Random used by the question generators.
     * onCreateView calls it only the first time the layout is inflated.
     */
    private void initViews() {
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        card1 = (CardView) rootView.findViewById(R.id.card1);
        card2 = (CardView) rootView.findViewById(R.id.card2);
        card3 = (CardView) rootView.findViewById(R.id.card3);
        card4 = (CardView) rootView.findViewById(R.id.card4);

        rounds = new SparseArray<>();
        answerViews = new SparseArray<>();
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        questionText = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionText != null) {
            questionText.setTypeface(AppPreferences.font);
        }
        answerTextView1 = (TextView) rootView.findViewById(R.id.textView1);
        if (answerTextView1 != null) {
            answerTextView1.setTypeface(AppPreferences.font);
        }

        answerTextView2 = (TextView) rootView.findViewById(R.id.textView2);
        if (answerTextView2 != null) {
            answerTextView2.setTypeface(AppPreferences.font);
        }

        answerTextView3 = (TextView) rootView.findViewById(R.id.textView3);
        if (answerTextView3 != null) {
            answerTextView3.setTypeface(AppPreferences.font);
        }

        answerTextView4 = (TextView) rootView.findViewById(R.id.textView4);
        if (answerTextView4 != null) {
            answerTextView4.setTypeface(AppPreferences.font);
        }

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        // Positions here must match card1 to card4, because both the swap in showNextQuestion and
        // the per-card check in onClick rely on textViewN sitting inside cardN.
        answerViews.put(0, answerTextView1);
        answerViews.put(1, answerTextView2);
        answerViews.put(2, answerTextView3);
        answerViews.put(3, answerTextView4);
    }

    /**
     * Advances to the next question and writes its text and options to the cards. It returns early
     * when the fragment is detached, so no view is touched.
     */
    private void showNextQuestion() {
        if (!isAdded()) return;

        // The increment comes first, so the first call after setupRound shows key 1.
        questionIndex++;
        RoundQuestion question = rounds.get(questionIndex);
        questionText.setText(question.text);

        // Each card first gets options[i] in order; the swap below then exchanges the correct
        // answer with one other card. For example, randomizeAnswer 2 puts options[0] on card 3 and
        // options[2] on card 1, leaving cards 2 and 4 unchanged.
        for (int i = 0; i < 4; i++) {
            TextView textView = answerViews.get(i);
            textView.setText(question.options[i]);
        }

        // the correct answer is always options[0]; swap it to a random card
        int randomizeAnswer = random.nextInt(4);
        if (randomizeAnswer != 0) {
            TextView chosenCard = answerViews.get(randomizeAnswer);
            chosenCard.setText(question.options[0]);
            TextView firstCard = answerViews.get(0);
            firstCard.setText(question.options[randomizeAnswer]);
        }
    }

    /**
     * Prepares the next round. It increments currentRound, resets the question pointer, fills
     * rounds with fresh questions, and sets the texts and time limit that startRound passes to the
     * callback. A currentRound outside 1 to 3 leaves rounds empty.
     */
    private void setupRound() {
        currentRound++;
        questionIndex = 0;
        rounds.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            questionsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Duration;
            // Keys 1 to 3 match questionsPerRound, and the number passed in selects which of the
            // three question kinds is built.
            for (int i = 1; i < 4; i++) {
                rounds.put(i, createRound1Question(i));
            }
        } else if (currentRound == 2) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Duration;
            for (int i = 1; i < 4; i++) {
                rounds.put(i, createRound2Question(i));
            }
        } else if (currentRound == 3) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Duration;
            for (int i = 1; i < 4; i++) {
                rounds.put(i, createRound3Question(i));
            }
        }

        // Clears the failure state left by a previous attempt, so that taps count as answers again
        // once roundEnded is cleared.
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        tapToContinueShown = false;
    }

    /**
     * Both ends are inclusive: randomInRange(3, 5) calls nextInt(3), which yields 0 to 2, then
     * adds 3 to give 3, 4 or 5. max must be at least min, otherwise nextInt throws.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Draws again recursively until the value is not in except, which keeps distractors distinct
     * from the answer and from each other. For example, the range 18 to 24 with except {21} can
     * return any of the other six values.
     */
    private int randomExcluding(int min, int max, int... except) {

        int result = randomInRange(min, max);

        for (int e : except) {
            if (result == e) {
                return randomExcluding(min, max, except);
            }
        }
        return result;
    }

    // like randomExcluding, but shifts the result so that it ends in the given last digit
    private int randomWithLastDigit(int min, int max, int lastDigit, int... except) {
        int result = randomInRange(min, max);
        int rl = result % 10;

        if (lastDigit != 0 && lastDigit != rl) {
            result += (lastDigit - rl);
        }

        // The except list is checked against the shifted value, so the comparison uses the number
        // that will be returned.
        for (int e : except) {
            if (result == e) {
                return randomWithLastDigit(min, max, lastDigit, except);
            }
        }
        return result;
    }

    /**
     * Reports the failure through the callback, with the message chosen by timedOut. onClick calls
     * it only after tap-to-continue has been shown.
     */
    private void showFailedScreen() {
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
     * Slides the four cards and the question out to the left. When the question's own slide-out
     * ends, the next question is loaded and everything slides in from the right, so the texts
     * change while they are off screen.
     */
    private void animateToNextQuestion() {
        try {
            if (!isAdded()) return;

            card1.startAnimation(AnimationFactory.slideOutToLeft());
            card2.startAnimation(AnimationFactory.slideOutToLeft());
            card3.startAnimation(AnimationFactory.slideOutToLeft());
            card4.startAnimation(AnimationFactory.slideOutToLeft());

            // A separate animation instance carries the listener, so the next question is loaded
            // by exactly one callback rather than one per card.
            final Animation outAnimation = AnimationFactory.slideOutToLeft();
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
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
            questionText.startAnimation(outAnimation);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in startAnimation in Level17Fragment");
        }
    }

    /**
     * Counts ticks from startTicks at a fixed rate of tickInterval milliseconds on a background
     * Timer. Any earlier timer is cancelled first, so only one task advances elapsedTicks.
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //check if other thread has stopped it
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                // Each tick adds one. On a correct final answer, onClick stores this count as the
                // round score, so fewer ticks mean a better result.
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // When the limit is reached, the task stops itself and posts the failure to the UI
                // thread, because the views may only be changed there.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (roundEnded) {
                        return;
                    }

                    // Setting max to 1 and the progress to 1 and then 0 leaves the bar empty after
                    // the timeout.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    final Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // This is checked again on the UI thread, because a correct answer
                                // can end the round between the tick and this runnable.
                                if (roundEnded) return;

                                MathCardQuizFragment.this.showWrongAnswer();
                                // It is set after showWrongAnswer, which still works because
                                // showFailedScreen reads it only on a later tap.
                                timedOut = true;
                            }
                        });
                    }

                }
            }
        }, 0L, tickInterval);
    }

    /**
     * Ends the round as failed. It sets roundEnded, colors the card whose text equals the stored
     * answer, bounces the wrong marker into view, and then drops in the tap-to-continue text.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();

            // The match is by text, not by card index, because showNextQuestion moved the correct
            // answer to a random card.
            if (rounds.get(questionIndex).answer.equals(answerTextView1.getText().toString())) {
                card1.setCardBackgroundColor(correctCardColor);
            } else if (rounds.get(questionIndex).answer.equals(answerTextView2.getText().toString())) {
                card2.setCardBackgroundColor(correctCardColor);
            } else if (rounds.get(questionIndex).answer.equals(answerTextView3.getText().toString())) {
                card3.setCardBackgroundColor(correctCardColor);
            } else if (rounds.get(questionIndex).answer.equals(answerTextView4.getText().toString())) {
                card4.setCardBackgroundColor(correctCardColor);
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        if (getActivity() == null) {
                            tapToContinueShown = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder dropOut = AnimationHelper.with(AnimationType.DropOut);
                        dropOut.duration(1500L);
                        dropOut.playOn(tapToContinueView);
                        // Only from here on do taps in onClick move on to the failed screen.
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the game callback only when none is set yet; the Activity overload
        // below does the same.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing ends the level as failed, with the cannot-be-paused message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Rates speed by comparing the three summed round tick counts with the sum of the three
     * limits; a lower fraction earns more stars. For example, limits summing to 1000 ticks and a
     * total of 600 give 0.6, which is below 0.69 but not below 0.57, so the result is 4 stars. A
     * total of 890 or more keeps the default of 1 star.
     */
    @Override
    public void calculateStars() {
        final int maxScore = round1Duration + round2Duration + round3Duration;
        final int userScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        final double p = userScore;
        final double max = maxScore;
        if (p < max * 0.57) {
            this.starCount = 5;
        } else if (p < max * 0.69) {
            this.starCount = 4;
        } else if (p < max * 0.77) {
            this.starCount = 3;
        } else if (p < max * 0.89) {
            this.starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Try again repeats the current round, because setupRound increments currentRound once
            // more. Otherwise the count restarts, so setupRound begins at round 1.
            if (tryAgain) {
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

    @Override
    public void startRound() {
        // setupRound must run before the message is shown, since it sets the header, rule, round
        // text and time limit that are handed over.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play of a round already prepared by setupRound. It resets the card colors left from
     * the previous attempt, starts the tick timer at zero, and slides in question 1.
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

        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level17Fragment: ", true);
        }
    }

    /**
     * Stores 56% of the current round's limit in ticks, truncated, as the round's score. That is
     * below the 0.57 cutoff in calculateStars, so three rounds passed this way yield 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;

            if (currentRound == 1) {
                roundScores.put(1, (int) (round1Duration * 0.56));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (round2Duration * 0.56));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (round3Duration * 0.56));
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t) {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Drops the views and the callback, and sets roundEnded so that a timer task still running
     * cancels itself on its next tick, in addition to cancelling the timer directly.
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
        } catch (Throwable ignored) {
        }
    }


    /**
     * The inflated view is kept across calls, so scores, level number and views are set up only
     * once. The progress bar reset and handleExtra run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 49;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level49, container, false);
            // This listener lets a tap anywhere reach onClick, which is how tap-to-continue is
            // answered after a failure. During a running round, such taps fall through to the
            // final else branch and return.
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
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * While a round runs, a card tap is checked against the current question's answer. After a
     * failure, taps are ignored until tap-to-continue is shown, and then they open the failed
     * screen.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;

            if (roundEnded) {
                if (tapToContinueShown) {
                    showFailedScreen();
                    return;
                }
                return;
            }

            if (!ClickThrottle.isIntervalElapsed()) {
                return;
            }

            boolean answeredCorrectly = false;

            // Each branch compares its card's text with the stored answer string. A wrong card
            // turns red and shakes before the shared failure path below runs.
            if (v.getId() == R.id.card1) {
                answeredCorrectly = rounds.get(questionIndex).answer.equals(answerTextView1.getText().toString());
                if (!answeredCorrectly) {
                    card1.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(card1);
                }
            } else if (v.getId() == R.id.card2) {
                answeredCorrectly = rounds.get(questionIndex).answer.equals(answerTextView2.getText().toString());
                if (!answeredCorrectly) {
                    card2.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(card2);
                }
            } else if (v.getId() == R.id.card3) {
                answeredCorrectly = rounds.get(questionIndex).answer.equals(answerTextView3.getText().toString());
                if (!answeredCorrectly) {
                    card3.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(card3);
                }
            } else if (v.getId() == R.id.card4) {
                answeredCorrectly = rounds.get(questionIndex).answer.equals(answerTextView4.getText().toString());
                if (!answeredCorrectly) {
                    card4.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(card4);
                }
            } else {
                return;
            }

            if (answeredCorrectly) {
                // questionIndex equals questionsPerRound only on the last question. Finishing it
                // stops the timer first, so no tick changes elapsedTicks before it is stored as
                // the round score.
                if (questionIndex == questionsPerRound) {
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    // After the final round, stars are computed and success is shown; otherwise
                    // startRound prepares the next round and shows its intro.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    animateToNextQuestion();
                }
            } else {
                // The timer is stopped before the failure is shown, so the timeout path does not
                // fire on top of it.
                timer.cancel();
                showWrongAnswer();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onClick() Level17Fragment", true);
        }
    }

    /**
     * Builds question number round of the first round. options[0] holds the correct result r, and
     * answer is that same value as text.
     */
    private RoundQuestion createRound1Question(int round) {
        int r, o1, o2, o3;
        String q;

        if (round == 1) {
            // Builds a chain of ones with minus and plus alternating after the first term, broken
            // by a line after term len/2. For example, len 5 gives "1 - 1 + 1\n - 1 + 1 = ?".
            int len = randomInRange(9, 14);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                sb.append(1);
                if (i == len / 2) {
                    sb.append("\n");
                }
                if (i < len - 1) {
                    if (i % 2 == 0) {
                        sb.append(" - ");
                    } else {
                        sb.append(" + ");
                    }
                }
            }
            q = sb.append(" = ?").toString();

            // Pairs of 1 - 1 cancel, so an even count gives 0 and an odd count gives 1. o1 takes
            // the other value, and -1 and 2 complete four distinct options.
            if (len % 2 == 0) {
                r = 0;
            } else {
                r = 1;
            }

            if (len % 2 == 0) {
                o1 = 1;
            } else {
                o1 = 0;
            }
            o2 = -1;
            o3 = 2;
        } else if (round == 2) {
            // Alternates 1 and (-1) factors, so len terms contain len/2 factors of -1, rounded
            // down.
            int len = randomInRange(7, 11);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < len; i++) {
                if (i % 2 == 0) {
                    sb.append(1);
                } else {
                    sb.append("(-1)");
                }
                if (i == len / 2) {
                    sb.append("\n");
                }
                if (i < len - 1) {
                    sb.append(" \u00D7 ");
                }
            }

            q = sb.append(" = ?").toString();

            // the product is 1 when the number of (-1) factors is even
            int l;
            // Both branches compute twice the number of -1 factors, mod 4, which is 0 exactly when
            // that number is even. For example, len 7 has three -1 factors, and (7 - 1) % 4 = 2,
            // so r = -1 and o1 = 1.
            if (len % 2 == 0) {
                l = len % 4;
            } else {
                l = (len - 1) % 4;
            }

            r = l == 0 ? 1 : -1;

            o1 = l == 0 ? -1 : 1;

            o2 = 0;
            o3 = 2;
        } else {
            // Sums 0 + 1 + ... + (len - 1), which equals len(len - 1)/2. For example, len 7 gives
            // 21, with distractors drawn from 18 to 24, excluding 21 and each other.
            int len = randomInRange(7, 12);
            StringBuilder sb = new StringBuilder();
            int answer = 0;
            for (int i = 0; i < len; i++) {
                sb.append(i);
                if (i == len / 2) {
                    sb.append("\n");
                }
                answer += i;
                if (i < len - 1) {
                    sb.append(" + ");
                }
            }

            q = sb.append(" = ?").toString();
            r = answer;

            o1 = randomExcluding(r - 3, r + 3, answer);
            o2 = randomExcluding(r - 3, r + 3, answer, o1);
            o3 = randomExcluding(r - 3, r + 3, answer, o1, o2);
        }

        return new RoundQuestion(q, new String[]{String.valueOf(r), String.valueOf(o1), String.valueOf(o2), String.valueOf(o3)}, String.valueOf(r));
    }

    /**
     * Builds second-round questions with larger numbers. For the first two kinds,
     * randomWithLastDigit shifts each distractor to end in the answer's last digit, except when
     * that digit is 0.
     */
    private RoundQuestion createRound2Question(int round) {
        int r, o1, o2, o3;
        String q;

        if (round == 1) {
            // a is at most 9, while b and c are at least 20 and 5, so r is at most -16 and always
            // negative, and rl lies between -9 and 0.
            int a = randomInRange(1, 9);
            int b = randomInRange(20, 40);
            int c = randomInRange(5, 22);
            r = a - b - c;

            int rl = r % 10;

            o1 = randomWithLastDigit(r - 14, r + 20, rl, r);
            o2 = randomWithLastDigit(r - 20, r + 20, rl, r, o1);
            o3 = randomWithLastDigit(r - 20, r + 20, rl, r, o1, o2);

            q = a + " - " + b + " - " + c + " = ?";
        } else if (round == 2) {
            int a = randomInRange(40, 100);
            int b = randomInRange(10, 90);
            int c = randomInRange(7, 49);
            int d = randomInRange(7, 49);
            // The signs are mixed: r ranges from 40 - 90 + 7 - 49 = -92 up to 100 - 10 + 49 - 7 =
            // 132.
            r = a - b + c - d;
            int rl = r % 10;

            o1 = randomWithLastDigit(r - 40, r + 50, rl, r);
            o2 = randomWithLastDigit(r - 40, r + 50, rl, r, o1);
            o3 = randomWithLastDigit(r - 40, r + 50, rl, r, o1, o2);

            q = a + " - " + b + " + " + c + " - " + d + " = ?";
        } else {
            // Computes 0 - 1 - 2 - ... - (len - 1), which equals -len(len - 1)/2. For example, len
            // 8 gives -28.
            int len = randomInRange(7, 12);
            StringBuilder sb = new StringBuilder();
            int answer = 0;
            for (int i = 0; i < len; i++) {
                sb.append(i);
                if (i == len / 2) {
                    sb.append("\n");
                }
                answer -= i;
                if (i < len - 1) {
                    sb.append(" - ");
                }
            }
            q = sb.append(" = ?").toString();
            r = answer;

            o1 = randomExcluding(r - 3, r + 3, answer);
            o2 = randomExcluding(r - 3, r + 3, answer, o1);
            o3 = randomExcluding(r - 3, r + 3, answer, o1, o2);
        }

        return new RoundQuestion(q, new String[]{String.valueOf(r), String.valueOf(o1), String.valueOf(o2), String.valueOf(o3)}, String.valueOf(r));
    }

    /**
     * Builds third-round questions that mix in division, negative terms and a product. Each
     * division is exact, because the dividend is built as b × c.
     */
    private RoundQuestion createRound3Question(int round) {
        int r, o1, o2, o3;
        String q;

        if (round == 1) {
            int a = randomInRange(9, 98);
            int b = randomInRange(1, 9);
            int c = randomInRange(2, 8);
            int d = randomInRange(1, 9);

            r = a - b - d;

            int t = b * c;
            // For example, a 50, b 4, c 3 and d 2 show "50 - (12 ÷ 3) - 2 = ?" with r 44.
            // Distractors lie within 30 of r and exclude both r and 0.
            q = a + " - (" + t + " \u00f7 " + c + ") - " + d + " = ?";

            o1 = randomExcluding(r - 30, r + 30, 0, r);
            o2 = randomExcluding(r - 30, r + 30, 0, r, o1);
            o3 = randomExcluding(r - 30, r + 30, 0, r, o1, o2);

        } else if (round == 2) {
            int a = randomInRange(50, 120);
            int b = randomInRange(3, 10);
            int c = randomInRange(3, 8);
            int d = randomInRange(3, 9);
            // e is a multiple of b, from 3 to 9 times b.
            int e = randomInRange(3, 9) * b;

            // For example, a 80, b 5, c 4, d 6 and e 35 show "80 - 35 + (20 ÷ 4) - 6 = ?", so r =
            // 80 - 35 + 5 - 6 = 44.
            r = a - e + b - d;

            int t = b * c;
            q = a + " - " + e + " + (" + t + " \u00f7 " + c + ") - " + d + " = ?";

            o1 = randomExcluding(r - 10, r + 10, 0, r);
            o2 = randomExcluding(r - 10, r + 10, 0, r, o1);
            o3 = randomExcluding(r - 10, r + 10, 0, r, o1, o2);
        } else {
            int a = randomInRange(6, 15);
            int b = randomInRange(6, 15);
            int c = randomInRange(10, 30);
            int d = randomInRange(7, 11);
            int e = randomInRange(3, 9);

            // Subtracting a negative adds it. For example, a 10, b 8, c 20, d 9 and e 5 give 10 -
            // 8 + 20 - 45 = -23.
            r = a - b + c - d * e;
            q = a + " + (-" + b + ") - (-" + c + ") - (" + d + " \u00D7 " + e + ") = ?";

            o1 = randomExcluding(r - 10, r + 10, 0, r);
            o2 = randomExcluding(r - 10, r + 10, 0, r, o1);
            o3 = randomExcluding(r - 10, r + 10, 0, r, o1, o2);
        }

        return new RoundQuestion(q, new String[]{String.valueOf(r), String.valueOf(o1), String.valueOf(o2), String.valueOf(o3)}, String.valueOf(r));
    }

    /**
     * Holds one question: the display text, four option strings with the correct one at index 0,
     * and the answer string that onClick and showWrongAnswer compare card text against.
     */
    private class RoundQuestion {
        private String text;
        private String[] options;
        private String answer;

        public RoundQuestion(String text, String[] options, String answer) {
            this.text = text;
            this.options = options;
            this.answer = answer;
        }
    }

}
