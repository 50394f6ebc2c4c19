/*
 * Runs a four-round counting level: an 11 by 6 grid of image cards is filled with distractor
 * images plus 8 to 16 target images, and the player sets a count with minus and plus buttons and
 * confirms with OK. startRound prepares the round's image sets, duration and texts and shows the
 * rule message; nextRound fills and animates the grid, and only when the grid animation ends does
 * startTimer begin counting ticks toward maxTime. A correct OK stores the elapsed ticks as the
 * round score and moves on or, after the last round, rates the sum in calculateStars. A wrong
 * answer or a timeout rotates the target cards and swaps the bottom bar for a failed bar, and the
 * next tap reports the failure through the callback. The flags awaitingAnswer, roundEnded and
 * failedScreenReady are shared by the click handler, the timer thread and the animation callbacks
 * to keep these paths from overlapping.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Acts as the click listener for the root view and the minus, plus and OK controls, so a single
 * onClick routes every tap; once failedScreenReady is set, any of those taps reports the failure
 * instead of its usual action.
 */
public class Level151Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Ticks the round clock on a background thread; replaced on each startTimer and cancelled on
     * answer, stop and release.
     */
    private Timer roundTimer;
    /**
     * Set only when the timer runs out, so showFailedScreen can report time up rather than a wrong
     * count.
     */
    private boolean timeExpired;
    private CardAnimator cardGrid;
    private boolean gridAnimating;
    private TextView countsTextView;
    private TextView tapToContinueTextView;
    private TextView tapToContinueHintView;
    private View bottomLayout;
    private View failedLayout;
    private TextView failedTextView;
    /**
     * True from prepareRound until the first OK tap or timeout; guards against double submission
     * and tells the timer's UI-thread check that the player has not answered yet.
     */
    private boolean awaitingAnswer;
    private ArrayList<Integer> shownIndices;
    private Animation.AnimationListener gridAnimationListener;
    /**
     * Number of cards given a target image in nextRound, between 8 and 16 inclusive.
     */
    private int correctAnswer;
    /**
     * Last submitted count; -1 means no OK tap this round, and an unparseable entry is stored as
     * 0.
     */
    private int userAnswer;
    /**
     * Set when the wrong-answer bounce finishes; while true, onClick shows the failed screen and
     * onPauseBlocked stays quiet.
     */
    private boolean failedScreenReady = false;
    /**
     * All 66 grid cards; nextRound shuffles this list in place, so after the first round its order
     * no longer follows the grid layout.
     */
    private ArrayList<RImageView> cardViews;

    /**
     * Durations are in timer ticks: milliseconds divided by tickInterval, so with a tickInterval
     * of 100 ms round 1 would last 260 ticks. Integer division drops any remainder.
     */
    private final int round1Duration = 26000 / tickInterval;
    private final int round2Duration = 33000 / tickInterval;
    private final int round3Duration = 27000 / tickInterval;
    private final int round4Duration = 35000 / tickInterval;
    /**
     * Only passRoundWithMaximum reads this value; prepareRound has cases for rounds 1 to 4 and
     * totalRounds is 4.
     */
    private final int round5Duration = 35000 / tickInterval;

    // correctImageIds are the images to count, wrongImageIds fill the rest of the grid
    private final List<Integer> correctImageIds = new ArrayList<Integer>();
    private final List<Integer> wrongImageIds = new ArrayList<Integer>();

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public Level151Fragment2() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and scores are built only on the first call; a recreated view reuses rootView, and
        // only the progress bar and arguments are refreshed.
        if (rootView == null) {
            initScores();
            levelNumber = 151;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level151, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        // Taps on the background also reach onClick, which matters once failedScreenReady is set.
        rootView.setOnClickListener(this);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = rootView.findViewById(R.id.failed_text_view);
        tapToContinueHintView = rootView.findViewById(R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueHintView);
        applyTypeface(failedTextView);
        shownIndices = new ArrayList<Integer>();
        createGridAnimationListener();

        roundScores = new SparseArray<Integer>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        // Passed to callback.showMessage with each round's rule text.
        delay = 10000;

        // 11 rows of 6 cards give 66 cells, room for up to 16 targets among the distractors.
        int rows = 11;
        int columns = 6;
        LinearLayout.LayoutParams params;
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        parent.setOrientation(LinearLayout.VERTICAL);
        cardViews = new ArrayList<RImageView>(rows * columns);

        int backgroundColor = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        /** Creating the cards **/
        Activity context = getActivity();
        for (int i = 0; i < rows; i++) {
            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Weight 1 with MATCH_PARENT splits the parent's height evenly among the rows; the
            // same settings inside each row split the width evenly among its cards.
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            linearLayout.setLayoutParams(params);

            for (int j = 0; j < columns; j++) {
                RImageView imageView = new RImageView(context);
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(margin, margin, margin, margin);
                // Every card gets the same id; cards are told apart by their entry in cardViews,
                // not by id.
                imageView.setId(R.id.card0);
                imageView.setLayoutParams(params);
                imageView.setBackgroundColor(backgroundColor);
                cardViews.add(imageView);
                linearLayout.addView(imageView);
            }

            parent.addView(linearLayout);
        }

        random = new Random();

        // cardGrid drives the zoom-in sequence started in nextRound, using the 400 ms settings
        // below.
        cardGrid = new CardAnimator(rows, columns, cardViews);
        cardGrid.setDuration(400);
        cardGrid.setDelay(400);

        countsTextView = rootView.findViewById(R.id.counts_text_view);
        countsTextView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    /**
     * The end callback is where the round clock starts, so time spent on the grid animation never
     * counts against the player.
     */
    private void createGridAnimationListener() {
        gridAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // startTimer(0) resets elapsedTicks, so each round is scored from zero.
                    startTimer(0);
                    gridAnimating = false;
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level151Fragment");
                }
            }
        };
    }

    /**
     * Only prepares state and shows the round message; the grid itself is filled by nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Advances currentRound and loads that round's target and distractor image lists, rule text
     * and maxTime, then resets the per-round flags. restartRound relies on the increment here to
     * replay or restart rounds.
     */
    private void prepareRound() {
        currentRound++;
        awaitingAnswer = true;
        correctImageIds.clear();
        wrongImageIds.clear();
        // Rounds 1 and 2 swap the two lock images between targets and distractors, and rounds 3
        // and 4 do the same with the five sad and five smiley faces; any other round number leaves
        // both lists empty.
        switch (currentRound) {
            case 1:
                headerText = getLevelTitle();
                ruleText = getString(R.string.level151_rule_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = round1Duration;
                correctImageIds.add(R.drawable.ic_locked_opened);
                wrongImageIds.add(R.drawable.ic_lock_closed);
                break;
            case 2:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level151_rule_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = round2Duration;
                correctImageIds.add(R.drawable.ic_lock_closed);
                wrongImageIds.add(R.drawable.ic_locked_opened);
                break;
            case 3:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level103_rule_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = round3Duration;
                correctImageIds.add(R.drawable.ic_sad_face_1_black);
                correctImageIds.add(R.drawable.ic_sad_face_2_black);
                correctImageIds.add(R.drawable.ic_sad_face_3_black);
                correctImageIds.add(R.drawable.ic_sad_face_4_black);
                correctImageIds.add(R.drawable.ic_sad_face_5_black);
                wrongImageIds.add(R.drawable.ic_smiley_face_1_black);
                wrongImageIds.add(R.drawable.ic_smiley_face_2_black);
                wrongImageIds.add(R.drawable.ic_smiley_face_3_black);
                wrongImageIds.add(R.drawable.ic_smiley_face_4_black);
                wrongImageIds.add(R.drawable.ic_smiley_face_5_black);
                break;
            case 4:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level103_rule_4);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = round4Duration;
                correctImageIds.add(R.drawable.ic_smiley_face_1_black);
                correctImageIds.add(R.drawable.ic_smiley_face_2_black);
                correctImageIds.add(R.drawable.ic_smiley_face_3_black);
                correctImageIds.add(R.drawable.ic_smiley_face_4_black);
                correctImageIds.add(R.drawable.ic_smiley_face_5_black);
                wrongImageIds.add(R.drawable.ic_sad_face_1_black);
                wrongImageIds.add(R.drawable.ic_sad_face_2_black);
                wrongImageIds.add(R.drawable.ic_sad_face_3_black);
                wrongImageIds.add(R.drawable.ic_sad_face_4_black);
                wrongImageIds.add(R.drawable.ic_sad_face_5_black);
                break;
        }
        tapToContinueTextView.setText("");
        // Overwrites the per-case value, so every round shows the same continue text.
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        failedTextView.setText(null);
        wrongView.setVisibility(View.INVISIBLE);
        failedScreenReady = false;
        timeExpired = false;
        // -1 marks no answer yet, which showFailedScreen treats like a timeout.
        userAnswer = -1;
    }

    /**
     * Resets every card to a random distractor, then turns a random subset into targets: shuffling
     * cardViews and taking the first correctAnswer entries picks distinct cells with no repeats.
     */
    @Override
    public void nextRound() {
        try {
            hideFailedLayout();

            correctAnswer = 0;
            setCardsVisibility(View.VISIBLE);
            shownIndices.clear();
            for (ImageView imageView : cardViews) {
                if (imageView == null) continue;
                // Clears the rotation started by animateWrongCards in a failed previous round.
                imageView.clearAnimation();
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setImageResource(wrongImageIds.get(random.nextInt(wrongImageIds.size())));
            }
            // randomInt is inclusive on both ends: nextInt(9) + 8 gives 8 to 16.
            correctAnswer = randomInt(8, 16);
            Collections.shuffle(cardViews);
            // Example: with correctAnswer 12 the first 12 shuffled cards each get one of the
            // target images, chosen independently, and the other 54 keep distractors.
            for (int i = 0; i < correctAnswer; i++) {
                ((ImageView) cardViews.get(i)).setImageResource(
                        correctImageIds.get(randomInt(0, correctImageIds.size() - 1)));
            }
            // The timer starts from gridAnimationListener when this animation ends.
            cardGrid.animate(gridAnimationListener, CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
            Logger.logException(e, "nextRound Level103");
        }
    }

    private void setCardsVisibility(int visible) {
        for (ImageView imageView : cardViews) {
            imageView.setVisibility(visible);
        }
    }

    /**
     * Records 70 percent of the current round's duration as its score, truncated to whole ticks;
     * with 260 ticks that stores 182. Summed over rounds this sits at or just under the five-star
     * boundary in calculateStars, where the comparison is strict.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Duration * 0.7));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.7));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.7));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Duration * 0.7));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Duration * 0.7));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level151Fragment");
        }
    }

    /**
     * Try again decrements currentRound so prepareRound's increment replays the same round;
     * otherwise play goes back to round 1. roundEnded is cleared so the new timer is not cancelled
     * on its first tick.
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Cancels the timer and drops view and callback references; roundEnded is set so a timer task
     * already running stops on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (roundTimer != null) roundTimer.cancel();
        wrongView = null;
        cardGrid = null;
        gridAnimationListener = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (roundTimer != null) roundTimer.cancel();
    }

    @Override
    public void onClick(View view) {

        // After a failure the next tap on any registered view leaves the level through
        // showFailedScreen instead of changing the count.
        if (failedScreenReady) {
            showFailedScreen();
        } else {
            if (view.getId() == R.id.minus_button) {
                String string = countsTextView.getText().toString();
                try {
                    int number = Integer.parseInt(string);
                    number--;
                    // The count never goes below 0; text that is not a number resets it to 0.
                    if (number >= 0) countsTextView.setText(String.valueOf(number));
                } catch (Throwable e) {
                    countsTextView.setText(String.valueOf(0));
                }
            } else if (view.getId() == R.id.plus_button) {
                String string = countsTextView.getText().toString();
                try {
                    int number = Integer.parseInt(string);
                    number++;
                    // No upper bound is enforced on the count.
                    countsTextView.setText(String.valueOf(number));
                } catch (Throwable e) {
                    countsTextView.setText(String.valueOf(0));
                }
            } else if (view.getId() == R.id.ok_card_view) {
                // Rejects a second OK tap and any tap after a timeout, both of which have already
                // cleared awaitingAnswer.
                if (!awaitingAnswer) return;
                awaitingAnswer = false;

                // Stops the clock so elapsedTicks stays at the answer time.
                if (roundTimer != null) roundTimer.cancel();

                boolean correct = false;
                try {
                    userAnswer = Integer.parseInt(countsTextView.getText().toString());
                    if (userAnswer == correctAnswer) correct = true;
                } catch (Throwable e) {
                    // Unparseable text counts as an answer of 0, so the failure reports a wrong
                    // count, not a timeout.
                    userAnswer = 0;
                }

                if (correct) {
                    // The score is the ticks used, so lower is better in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);
                    // The last round rates the level; earlier rounds go straight to the next rule
                    // message.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    // Rotates the targets, sets roundEnded and later arms failedScreenReady, while
                    // the bottom bar slides away at the same time.
                    animateWrongCards();
                    showFailedLayout();
                }
            }
        }
    }

    /**
     * Returns a value in [min, max] inclusive; max below min makes the bound zero or negative and
     * nextInt throws.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Compares total ticks used across the four rounds with the total allowed. Example: if the
     * allowed total is 1210 ticks, using 800 is under 0.70 × 1210 = 847 and gives five stars,
     * while 1150 is above 0.92 × 1210 = 1113.2 and gives one star. Rounds 1 to 4 must each have a
     * score stored, since the sum unboxes every entry.
     */
    @Override
    public void calculateStars() {
        int totalTicks = round1Duration + round2Duration + round3Duration + round4Duration;
        int userTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (userTime < 0.70 * totalTicks) {
            starCount = 5;
        } else if (userTime < 0.75 * totalTicks) {
            starCount = 4;
        } else if (userTime < 0.85 * totalTicks) {
            starCount = 3;
        } else if (userTime < 0.92 * totalTicks) {
            starCount = 2;
        }
    }

    /**
     * Pausing fails the level once any round timer has been created, unless the failed bar is
     * already waiting for a tap.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundTimer != null && !failedScreenReady) {
            callback.showFailed(getLevelTitle(),
                    getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
        }
    }

    /**
     * Runs one tick every tickInterval ms on the Timer's thread, advancing elapsedTicks and the
     * progress bar toward maxTime. Any earlier timer is cancelled first so two clocks never count
     * the same round.
     */
    private void startTimer(final int startTime) {
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        // Captured so the UI-thread check can ignore a timeout from a round that has since been
        // replaced.
        final int round = currentRound;
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Stops ticking once the round has ended by an answer or failure, or the level
                    // has stopped.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Leaves the bar empty at the timeout.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            // Failure handling touches views, so it is posted to the UI thread.
                            // The round is checked again there because an OK tap may have ended
                            // it in the meantime.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // awaitingAnswer being false means OK was already
                                            // tapped, and a round mismatch means a newer round has
                                            // started; either way the timeout is dropped.
                                            if (!roundEnded && awaitingAnswer && round == currentRound) {
                                                roundEnded = true;
                                                timeExpired = true;
                                                awaitingAnswer = false;
                                                animateWrongCards();
                                                showFailedLayout();
                                            }
                                        } catch (Throwable e) {
                                            Logger.reportException(e, "runOnUiThread Level151Fragment", true);
                                        }
                                    }
                                });
                            } else {
                                cancel();
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level151Fragment");
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Marks the round ended, which stops the timer, spins every card whose getBackgroundImageRes
     * value is one of this round's target images, then bounces wrongView in. failedScreenReady
     * turns on only when the bounce finishes, so taps during the animation still reach the count
     * buttons.
     */
    private void animateWrongCards() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            // Keeps wrongView above the card rows while it bounces.
            wrongView.bringToFront();

            for (final RImageView cardView : cardViews) {
                if (cardView != null) {
                    if (correctImageIds.contains(cardView.getBackgroundImageRes())) {
                        cardView.startAnimation(BaseLevelFragment.createRotateAnimation());
                    }
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0L);
                        Activity activity = getActivity();
                        // Without an activity the failure tap is not armed.
                        if (activity == null) {
                            failedScreenReady = false;
                            return;
                        }
                        failedScreenReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms, decelerating; used for the
     * failed bar.
     */
    public TranslateAnimation createSlideInAnimation() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        translateAnimation.setDuration(250);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setFillAfter(false);
        return translateAnimation;
    }

    /**
     * Slides the bottom controls out to the left, then at the end hides them and slides in the
     * failed bar showing the correct count. bottomLayout is made visible first so the slide-out
     * always starts from a shown bar.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) return;
            bottomLayout.setVisibility(View.VISIBLE);
            TranslateAnimation translateAnimation = createSlideOutAnimation();
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // FillAfter is false, so the bar would snap back; hiding it here keeps it off
                    // screen.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    failedLayout.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));
                    failedLayout.startAnimation(createSlideInAnimation());
                }
            });
            bottomLayout.startAnimation(translateAnimation);
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment showFailedLayout");
        }
    }

    /**
     * 200 ms accelerating slide by one parent width to the left, played once.
     */
    private TranslateAnimation createSlideOutAnimation() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        translateAnimation.setRepeatCount(0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(false);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        return translateAnimation;
    }

    /**
     * Undoes showFailedLayout at the start of each round's grid.
     */
    private void hideFailedLayout() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Chooses the wording by how the round failed: a submitted count (userAnswer 0 or more,
     * including 0 from unparseable text) that was not a timeout shows both numbers, e.g. correct
     * 12 and answer 10; a timeout or no answer shows only the correct count.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            // Cleared first so further taps do not send the failure twice.
            failedScreenReady = false;

            if (userAnswer >= 0 && !timeExpired) {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format),
                        correctAnswer, userAnswer);
            } else {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            }

            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment setFailedScreen");
        }
    }
}
