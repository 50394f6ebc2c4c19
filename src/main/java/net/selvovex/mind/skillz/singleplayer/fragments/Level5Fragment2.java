/*
 * Runs a three-round color-matching level in which the player taps one of four colored cards under
 * a rule text, with a tick timer limiting each round. startRound calls setupLevel to advance the
 * round counter and pre-build all of that round's questions, then asks the callback to show the
 * intro message. nextRound starts the timer and shows the first question, and each correct tap in
 * onClick slides the cards out and back in with the next question. A wrong tap, or the timer
 * reaching maxTime, ends the round through animateWrong, and a further tap then opens the failed
 * screen. The ticks used in each round are stored in roundScores and turned into a star rating
 * after the last round, while roundEnded, inputLocked and continueVisible decide which taps are
 * acted on, with roundEnded also read by the timer thread.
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
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level number 200 with three rounds; currentRound, roundScores, elapsedTicks, maxTime,
 * tickInterval, random and the callback are inherited from BaseLevelFragment.
 */
public class Level5Fragment2 extends BaseLevelFragment implements View.OnClickListener {


    private TextView mainTextView;
    private TextView roundTextView;

    private CardView cardLeft;
    private CardView cardCenter;
    private CardView cardCenterRight;
    private CardView cardRight;
    /**
     * Questions of the current round, keyed by question number from 1 to questionCount; setupLevel
     * clears and rebuilds them.
     */
    private SparseArray<RoundData> rounds;
    /**
     * Labels and colors below share keys 0 to 5, so a key picks a label and the color paired with
     * it.
     */
    private SparseArray<String> buttonLabels;
    private SparseArray<Integer> buttonColors;

    /**
     * currentQuestion is the 1-based number of the question on screen, and 0 before showRound
     * first runs; questionCount is the number of questions in the current round.
     */
    private int currentQuestion, questionCount;


    private Timer timer;
    /**
     * True once the tap-to-continue text has finished appearing after a failure; only then does a
     * tap open the failed screen.
     */
    private boolean continueVisible;

    /**
     * Set when the timer runs out, so the failed screen shows the time-is-up reason; reset after
     * that screen is requested.
     */
    private boolean timedOut;
    private TextView tapToContinueView;

    /**
     * Blocks taps while a question transition is in progress, so one question cannot be answered
     * twice.
     */
    private boolean inputLocked;

    /**
     * Each round allows 20 seconds counted in timer ticks; with a 100 ms tickInterval this is 200
     * ticks, and integer division drops any remainder.
     */
    private final int timeLimitRound1 = 20000 / tickInterval;
    private final int timeLimitRound2 = 20000 / tickInterval;
    private final int timeLimitRound3 = 20000 / tickInterval;

    /**
     * Resolved once, when the class is initialized, and shared by all instances.
     */
    private static final int greyColor = ColorUtils.getColor(R.color.grey_dark_bg);
    private static final int lightGreenColor = ColorUtils.getColor(R.color.light_green_bg);
    private static final int redColor = ColorUtils.getColor(R.color.red_bg);
    private static final int purpleColor = ColorUtils.getColor(R.color.purple_bg);
    private static final int blueColor = ColorUtils.getColor(R.color.blue_bg);
    private static final int brownColor = ColorUtils.getColor(R.color.brown_bg);

    /**
     * Builds one question: six color keys are shuffled, the rule text takes the hex of the second
     * shuffled color and the label of the first, and the first four shuffled colors are kept for
     * the cards. showRound paints the first of these colors on the correct card, so the label in
     * the rule names the correct card's color, while the hex color belongs to a different card
     * among the four.
     */
    private RoundData createColorRound(int round) {

        List<Integer> cardPositionIds = new ArrayList<Integer>();
        cardPositionIds.add(0);
        cardPositionIds.add(1);
        cardPositionIds.add(2);
        cardPositionIds.add(3);
        cardPositionIds.add(4);
        cardPositionIds.add(5);

        Collections.shuffle(cardPositionIds);

        // Masking with 0xFFFFFF drops the alpha byte, so %06X prints exactly six hex digits; for
        // example 0xFF00FF00 becomes #00FF00.
        String ruleString = String.format(getString(R.string.level5_rule),
                String.format("#%06X", (0xFFFFFF & buttonColors.get(cardPositionIds.get(1)))),
                buttonLabels.get(cardPositionIds.get(0)));

        List<Integer> colors = new ArrayList<Integer>();
        colors.add(buttonColors.get(cardPositionIds.get(0)));
        colors.add(buttonColors.get(cardPositionIds.get(1)));
        colors.add(buttonColors.get(cardPositionIds.get(2)));
        colors.add(buttonColors.get(cardPositionIds.get(3)));

        return new RoundData(ruleString, colors, false);
    }


    /**
     * Builds a question the same way as createColorRound, but flips a coin to use the negative
     * rule text; when negated, onClick treats every card except the one in the first color as
     * correct.
     */
    private RoundData createNegatableRound(int round) {

        List<Integer> cardPositionIds = new ArrayList<Integer>();
        cardPositionIds.add(0);
        cardPositionIds.add(1);
        cardPositionIds.add(2);
        cardPositionIds.add(3);
        cardPositionIds.add(4);
        cardPositionIds.add(5);

        Collections.shuffle(cardPositionIds);

        boolean negated = random.nextBoolean();
        String ruleString;

        if (negated) {
            ruleString = String.format(getString(R.string.level5_rule_negative),
                    String.format("#%06X", (0xFFFFFF & buttonColors.get(cardPositionIds.get(1)))),
                    buttonLabels.get(cardPositionIds.get(0)));
        } else {
            ruleString = String.format(getString(R.string.level5_rule),
                    String.format("#%06X", (0xFFFFFF & buttonColors.get(cardPositionIds.get(1)))),
                    buttonLabels.get(cardPositionIds.get(0)));
        }

        List<Integer> colors = new ArrayList<Integer>();
        colors.add(buttonColors.get(cardPositionIds.get(0)));
        colors.add(buttonColors.get(cardPositionIds.get(1)));
        colors.add(buttonColors.get(cardPositionIds.get(2)));
        colors.add(buttonColors.get(cardPositionIds.get(3)));

        return new RoundData(ruleString, colors, negated);
    }


    /**
     * Slides a view in from one parent width to the right over 250 ms; fillAfter keeps it at its
     * final position.
     */
    public Animation createSlideInAnimation() {

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Looks up the views, wires all four cards to onClick, and fills the six-entry color and label
     * tables used to build questions. It must run before setupLevel or showRound, which read these
     * fields; the null checks only guard the font setting.
     */
    private void initViews() {

        wrongView = rootView.findViewById(R.id.viewWrong);

        cardLeft = (CardView) rootView.findViewById(R.id.card_left);
        cardLeft.setOnClickListener(this);

        cardCenter = (CardView) rootView.findViewById(R.id.card_center);
        cardCenter.setOnClickListener(this);

        cardCenterRight = (CardView) rootView.findViewById(R.id.card_center_2);
        cardCenterRight.setOnClickListener(this);

        cardRight = (CardView) rootView.findViewById(R.id.card_right);
        cardRight.setOnClickListener(this);

        rounds = new SparseArray<>();

        buttonColors = new SparseArray<>(6);
        buttonColors.put(0, greyColor);
        buttonColors.put(1, lightGreenColor);
        buttonColors.put(2, redColor);
        buttonColors.put(3, purpleColor);
        buttonColors.put(4, blueColor);
        buttonColors.put(5, brownColor);

        buttonLabels = new SparseArray<>(6);
        buttonLabels.put(0, getString(R.string.level5_black_button));
        buttonLabels.put(1, getString(R.string.level5_green_button));
        buttonLabels.put(2, getString(R.string.level5_red_button));
        buttonLabels.put(3, getString(R.string.level5_purple_button));
        buttonLabels.put(4, getString(R.string.level5_blue_button));
        buttonLabels.put(5, getString(R.string.level5_brown_button));

        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        mainTextView = ((TextView) rootView.findViewById(R.id.text_textView));
        if (mainTextView != null) {
            mainTextView.setTypeface(AppPreferences.font);
        }

        roundTextView = ((TextView) rootView.findViewById(R.id.round_text_view));
        if (roundTextView != null) {
            roundTextView.setTypeface(AppPreferences.font);
        }

        tapToContinueView = ((TextView) rootView.findViewById(R.id.tap_to_continue_text_view));
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

    }


    /**
     * Advances to the next question and renders it. The counter shows the current and total
     * numbers separated by a backslash, for example 3\5. The four cards are shuffled and painted
     * with the question's colors in order, and the card that receives colors[0] becomes the
     * correct card. rounds must hold an entry for the incremented number, which setupLevel
     * provides for 1 to questionCount.
     */
    private void showRound() {

        currentQuestion++;
        roundTextView.setText("" + currentQuestion + "\\" + questionCount);

        final RoundData round = rounds.get(currentQuestion);

        TextViewUtils.setHtmlText(mainTextView, round.ruleText);

        List<CardView> buttons = new ArrayList<CardView>();
        buttons.add(cardLeft);
        buttons.add(cardCenter);
        buttons.add(cardCenterRight);
        buttons.add(cardRight);

        Collections.shuffle(buttons);

        for (int i = 0; i < 4; i++) {
            buttons.get(i).setCardBackgroundColor(round.colors.get(i));
        }

        // Recorded here rather than at creation because card positions are only chosen now.
        round.correctCardId = buttons.get(0).getId();
    }

    /**
     * Moves to the next round and resets per-round state; because it increments currentRound,
     * restartRound lowers the counter beforehand to replay a round or start again from round 1.
     * Round 1 builds 5 plain questions, and rounds 2 and 3 build 8 and 10 questions that may be
     * negated; a currentRound outside 1 to 3 builds no questions.
     */
    private void setupLevel() {

        currentRound++;
        currentQuestion = 0;
        rounds.clear();
        tapToContinueView.setText("");

        switch (currentRound) {
            case 1:
                questionCount = 5;
                headerText = getLevelTitle();
                ruleText = getString(R.string.choose_correct_answer);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitRound1;

                for (int i = 1; i < questionCount + 1; i++) {
                    rounds.put(i, createColorRound(i));
                }

                break;
            case 2:
                questionCount = 8;
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.choose_correct_answer);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitRound2;

                for (int i = 1; i < questionCount + 1; i++) {
                    rounds.put(i, createNegatableRound(i));
                }
                break;

            case 3:
                questionCount = 10;
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.choose_correct_answer);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitRound3;

                for (int i = 1; i < questionCount + 1; i++) {
                    rounds.put(i, createNegatableRound(i));
                }
                break;
        }

        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);

        inputLocked = false;
        continueVisible = false;

    }

    /**
     * Slides a view out to one parent width to the left over 200 ms; fillAfter keeps it there
     * until a slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }


    /**
     * Asks the callback for the failed screen, with time-is-up as the reason after a timeout and a
     * generic reason otherwise; only round 2 adds an extra line. Exceptions are logged and not
     * rethrown, since onClick's error path also calls this.
     */
    private void showFailedScreen() {

        try {

            if (!isAdded()) return;

            if (timedOut) {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        currentRound == 2 ? getString(R.string.level5_failed_down) : "",
                        getRoundText(),
                        currentRound);

            } else {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        getString(R.string.level17_failed),
                        currentRound == 2 ? getString(R.string.level5_failed_down) : "",
                        getRoundText(),
                        currentRound);

            }

            timedOut = false;

        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }

    }

    /**
     * Slides the cards and the rule text out together. All of them use the same 200 ms, so the
     * rule text's end callback stands for all of them. That callback shows the next question and
     * slides everything back in, and input is unlocked only when the rule text's slide-in ends.
     */
    private void animateCardsOut() {

        cardLeft.startAnimation(createSlideOutAnimation());
        cardCenter.startAnimation(createSlideOutAnimation());
        cardCenterRight.startAnimation(createSlideOutAnimation());
        cardRight.startAnimation(createSlideOutAnimation());

        Animation mainTextViewAnimation = createSlideOutAnimation();
        mainTextViewAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRound();

                cardLeft.startAnimation(createSlideInAnimation());
                cardCenter.startAnimation(createSlideInAnimation());
                cardCenterRight.startAnimation(createSlideInAnimation());
                cardRight.startAnimation(createSlideInAnimation());

                Animation slideInAnimation = createSlideInAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                mainTextView.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mainTextView.startAnimation(mainTextViewAnimation);

    }

    /**
     * Starts a fixed-rate timer that adds one tick per tickInterval, counting from the given
     * start, and mirrors the count on the progress bar. Any earlier timer in the field is
     * cancelled first. The task stops itself once roundEnded or isStopped is set, and on reaching
     * maxTime it reports a timeout on the UI thread. One timer spans every question of a round, so
     * maxTime limits the whole round, not a single question.
     */
    private void startTimer(int ticks) {

        inputLocked = false;
        roundEnded = false;
        elapsedTicks = ticks;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();

        // A delay of 0 runs the first tick at once, so progress starts at ticks plus one.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {

                    cancel();

                    if (roundEnded) return;

                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because a tap may have ended the
                                // round after the timer thread saw the limit.
                                if (!roundEnded) {
                                    animateWrong();
                                    timedOut = true;
                                }
                            }
                        });
                    } else {
                        cancel();
                    }
                }
            }
        }, 0, tickInterval);

    }


    /**
     * Ends the round as failed: roundEnded sends later taps to the continue path and stops the
     * timer task on its next tick. After the inherited bounce of the wrong view ends, the
     * tap-to-continue text drops in and continueVisible is set, so the next tap opens the failed
     * screen; if the fragment is no longer added by then, nothing more is shown.
     */
    private void animateWrong() {

        try {

            if (!isAdded()) return;

            roundEnded = true;
            // Raised so the wrong view is drawn above its sibling views.
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {
                        if (!isAdded()) return;

                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);

                        if (getActivity() == null) {
                            continueVisible = false;
                            return;
                        }
                        continueVisible = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * The level cannot be paused, so a blocked pause is reported as a failure with the current
     * round text.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "",
                getRoundText());
    }

    /**
     * Rates the level by the total ticks used in all three rounds against the total limit: under
     * 60% gives 5 stars, under 75% gives 4, under 85% gives 3, under 90% gives 2, and anything
     * else gives 1. For example, with limits of 200 ticks each the total limit is 600, and a sum
     * of 400 ticks is not below 360 but is below 450, which gives 4 stars. Scores for keys 1 to 3
     * must all be stored first.
     */
    @Override
    public void calculateStars() {

        int stars;

        int summaryTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int timeSummary = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        stars = 1;

        if (timeSummary < 0.60 * summaryTime) {
            stars = 5;
        } else if (timeSummary < 0.75 * summaryTime) {
            stars = 4;
        } else if (timeSummary < 0.85 * summaryTime) {
            stars = 3;
        } else if (timeSummary < 0.90 * summaryTime) {
            stars = 2;
        }

        starCount = stars;

    }

    /**
     * Five stars earns the praise text, and any lower rating earns the inherited be-faster hint.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_improved_skills_already);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * When tryAgain is set, replays the current round by stepping currentRound back so that
     * setupLevel steps it forward again; otherwise starts over from round 1. Scores already stored
     * for earlier rounds stay in roundScores.
     */
    @Override
    public void restartRound(boolean tryAgain) {

        try {

            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            startRound();

        } catch (Throwable t) {

            Logger.logException(t, "Exception in initForTryAgain:");

        }

    }

    /**
     * Builds the next round and asks the callback to show its intro message after the inherited
     * delay.
     */
    @Override
    public void startRound() {
        setupLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play in the current round: the timer restarts from 0 ticks, and the first question is
     * shown and slid in. Input is unlocked at once rather than when the slide-in ends.
     */
    @Override
    public void nextRound() {
        try {

            continueVisible = false;
            startTimer(0);

            showRound();

            cardLeft.startAnimation(createSlideInAnimation());
            cardCenter.startAnimation(createSlideInAnimation());
            cardCenterRight.startAnimation(createSlideInAnimation());
            cardRight.startAnimation(createSlideInAnimation());
            mainTextView.startAnimation(createSlideInAnimation());

            inputLocked = false;

        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Stores 67% of the current round's limit as its score, for example 134 for a 200-tick limit.
     * That lies between the 60% and 75% thresholds, so a level passed this way in every round
     * rates 4 stars.
     */
    @Override
    public void passRoundWithMaximum() {

        try {

            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.67));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.67));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.67));
                }
            }

        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable tt) {
                Logger.logException(tt, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }

    }

    /**
     * Detaches the fragment from its host; roundEnded makes any running timer task cancel itself,
     * and the timer is also cancelled and dropped directly.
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
        } catch (Throwable t) {
            // don't report
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the host as callback only when none is set, so whichever of the two onAttach overloads
     * runs first sets it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Handles taps on the four cards and on the root view. After a failure, a tap opens the failed
     * screen once the continue text is visible. Otherwise the tap is judged against the current
     * question, and input stays locked until the transition ends. A correct answer to the last
     * question stores the round's elapsed ticks and then either rates the level after the final
     * round or starts the next round. Any other correct answer moves to the next question, and a
     * wrong answer fails the round.
     */
    @Override
    public void onClick(View view) {

        try {

            if (!isAdded()) return;

            if (roundEnded) {
                if (continueVisible) {
                    showFailedScreen();
                }
                return;
            }

            if (inputLocked) return;
            // Locked before the view is checked; a tap outside the cards unlocks it again in the
            // else branch.
            inputLocked = true;

            if (view.getId() == cardLeft.getId() ||
                    view.getId() == cardCenter.getId() ||
                    cardRight.getId() == view.getId() ||
                    view.getId() == cardCenterRight.getId()) {

                boolean correct;

                // For a negated question, any card other than the one in the first color counts as
                // correct.
                if (rounds.get(currentQuestion).negated) {
                    correct = view.getId() != rounds.get(currentQuestion).correctCardId;
                } else {
                    correct = view.getId() == rounds.get(currentQuestion).correctCardId;
                }

                if (correct) {

                    if (currentQuestion == questionCount) {
                        // Set before cancelling so a timer tick already in progress does not
                        // report a timeout.
                        roundEnded = true;
                        timer.cancel();

                        // Fewer ticks mean a faster round and a better rating in calculateStars.
                        roundScores.put(currentRound, elapsedTicks);

                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }

                        return;
                    }

                    animateCardsOut();

                } else {
                    timer.cancel();
                    animateWrong();
                }

            } else {
                inputLocked = false;
            }
        } catch (Throwable t) {
            // Any failure while handling a tap is reported and ends the attempt with the failed
            // screen.
            Logger.reportException(t, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }


    /**
     * One question: its rule text, the four card colors in paint order, whether the rule is
     * negated, and the id of the card painted in colors[0].
     */
    private class RoundData {

        private String ruleText;
        private List<Integer> colors;
        private int correctCardId;

        private boolean negated;

        public RoundData(String ruleString, List<Integer> colors, boolean negated) {
            this.ruleText = ruleString;
            this.colors = colors;
            this.negated = negated;
            this.correctCardId = 0; // will be assigned when displayed on the screen
        }
    }

    /**
     * Inflates and initializes the layout only on the first call and reuses it afterwards, so
     * scores, level number and round count are set once. The progress bar is reset on every call
     * before the inherited handleExtra reads the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 200;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level200, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Overload that receives an Activity; it sets the callback by the same rule, only when none is
     * set yet.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }
}
