/*
 * Runs a counting level: a grid of 11 rows by 6 columns holds 66 image cards, and all of them get
 * a "wrong" icon. Then between 8 and 16 random cards get a "correct" icon, and the player sets a
 * count with the minus and plus buttons and confirms with OK. startRound sets up the round's icon
 * sets and time limit through setupRound and passes a message to the callback. nextRound lays out
 * the icons and zooms the grid in, and the end of that animation starts a Timer that advances the
 * progress bar off the UI thread. A correct OK stores the elapsed ticks as the round score, and
 * after round 4 it computes stars; a wrong answer or a timeout rotates the correct cards, slides
 * in the failure panel and sets failurePending so the next tap opens the failure screen. Flags
 * such as roundEnded and awaitingAnswer are shared by the timer thread, the UI callbacks and the
 * clicks.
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

public class Level151Fragment extends BaseLevelFragment implements View.OnClickListener {

    private View bottomLayout;
    private View bottomFailedLayout;

    /**
     * Round limits in timer ticks: milliseconds divided by tickInterval, the Timer period. With a
     * 100 ms tick, round1Time is 260 ticks; integer division drops any remainder.
     */
    private final int round1Time = 26000 / tickInterval;
    private final int round2Time = 33000 / tickInterval;
    private final int round3Time = 27000 / tickInterval;
    private final int round4Time = 35000 / tickInterval;
    private final int round5Time = 35000 / tickInterval;

    /**
     * Drawable ids that count as correct or wrong in the current round; setupRound refills both
     * lists and nextRound draws icons from them.
     */
    private final List<Integer> correctCardIds = new ArrayList<>();
    private final List<Integer> wrongCardIds = new ArrayList<>();
    /**
     * All 66 grid cards. nextRound shuffles this list, so after the first round its order is no
     * longer the on-screen order.
     */
    private ArrayList<RImageView> cardViews;
    private CardAnimator cardGrid;
    /**
     * Shared end listener for the grid's zoom-in; the end of that animation is what starts the
     * round timer.
     */
    private Animation.AnimationListener animationListener;

    private TextView tapToContinueLabel;
    private TextView failedText;
    private TextView countText;
    private ArrayList<Integer> selectedCards;


    /**
     * Replaced on every startTimer call and cancelled on OK, on stop and on release; once it is
     * non-null, onPauseBlocked treats the level as started.
     */
    private Timer roundTimer;

    private TextView tapToContinueTextView;
    /**
     * True from setupRound until OK is handled or time runs out, so each round accepts only one
     * OK.
     */
    private boolean awaitingAnswer;
    private boolean timedOut;
    private int correctAnswer;
    /**
     * Holds -1 while the player has not answered this round; showFailedScreen uses that value to
     * choose the time-up wording.
     */
    private int playerAnswer;
    private boolean cardsAnimating;
    /**
     * Set once the wrong-card bounce has finished; while it is true, any click goes to
     * showFailedScreen instead of the buttons.
     */
    private boolean failurePending = false;

    /**
     * Slides a view in from one parent width to the right into its place over 250 ms, slowing down
     * at the end.
     */
    private Animation makeSlideInFromRight() {

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0
        );

        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(false);

        return animation;
    }

    private void initViews() {
        // The root view also listens, so a tap anywhere reaches onClick; that is how the failure
        // screen opens once failurePending is set.
        rootView.setOnClickListener(this);

        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        bottomFailedLayout = rootView.findViewById(R.id.bottom_failed);

        failedText = rootView.findViewById(R.id.failed_text_view);
        tapToContinueLabel = rootView.findViewById(R.id.tap_to_continue_text_view);

        applyTypeface(tapToContinueLabel);
        applyTypeface(failedText);

        selectedCards = new ArrayList<>();

        createRoundListener();
        // Keyed by round number; calculateStars reads keys 1 to 4.
        roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Passed on to callback.showMessage in startRound.
        delay = 10000;

        LinearLayout linear = rootView.findViewById(R.id.linearLayout1);
        linear.setOrientation(LinearLayout.VERTICAL);
        cardViews = new ArrayList<>(66);

        final int colour = getResources().getColor(R.color.level1_card_background);
        final int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        final Activity activity = getActivity();

        // Builds 11 rows of weight 1, each holding 6 cards of weight 1, so the 66 cards share the
        // space equally; every card gets the same id, card0.
        for (int i = 0; i < 11; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            row.setLayoutParams(rowParams);

            for (int j = 0; j < 6; j++) {
                RImageView c = new RImageView(activity);

                // Set some basic properties of that card.
                LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardLayoutParams.weight = 1;
                cardLayoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                c.setId(R.id.card0);
                c.setLayoutParams(cardLayoutParams);
                c.setBackgroundColor(colour);
                cardViews.add(c);

                // Finally, add the card to the row.
                row.addView(c);
            }
            linear.addView(row);
        }

        random = new Random();

        // Uses the same 11 by 6 dimensions and the same card list as the grid built above.
        cardGrid = new CardAnimator(11, 6, cardViews);
        cardGrid.setDuration(400);
        cardGrid.setDelay(400);

        countText = rootView.findViewById(R.id.counts_text_view);
        countText.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    private void createRoundListener() {
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // The timer starts only after the cards have finished zooming in, so the
                    // animation time is not counted against the player.
                    startTimer(0);
                    cardsAnimating = false;
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd2 Level151Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
    }

    private void setupRound() {
        // Only rounds 1 to 4 fill the icon lists. nextRound needs both lists non-empty, and
        // totalRounds is 4.
        currentRound++;
        awaitingAnswer = true;
        // Cleared first so icons from the previous round do not mix in.
        correctCardIds.clear();
        wrongCardIds.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level151_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
            correctCardIds.add(R.drawable.ic_lock_opened);
            wrongCardIds.add(R.drawable.ic_lock_locked);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level151_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;

            correctCardIds.add(R.drawable.ic_lock_locked);
            wrongCardIds.add(R.drawable.ic_lock_opened);

        } else if (currentRound == 3) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level151_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;

            // Two correct icons this round; nextRound picks one of them at random for each correct
            // card, so both variants must be counted.
            correctCardIds.add(R.drawable.ic_lock_opened_1);
            correctCardIds.add(R.drawable.ic_lock_opened_2);
            wrongCardIds.add(R.drawable.ic_lock_locked);

        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level151_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Time;

            correctCardIds.add(R.drawable.ic_lock_locked);
            // Here one icon is correct and two are wrong, the reverse of round 3.
            wrongCardIds.add(R.drawable.ic_lock_opened_1);
            wrongCardIds.add(R.drawable.ic_lock_opened_2);
        }


        tapToContinueTextView.setText("");
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        roundText = getRoundText();

        failedText.setText(null);
        wrongView.setVisibility(View.INVISIBLE);

        // Resets the failure state so clicks go back to the buttons and the next timeout is
        // tracked afresh.
        failurePending = false;
        timedOut = false;

        playerAnswer = -1;
    }

    /**
     * Slides a view out one parent width to the left over 200 ms, speeding up. fillAfter is false,
     * so the view snaps back afterwards and callers hide it in the end callback.
     */
    private Animation makeSlideOutToLeft() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0
        );
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView c : cardViews) {
            c.setVisibility(visibility);
        }

    }

    /**
     * With no answer (-1) or a timeout, the failure text reports that time is up and gives the
     * correct count; otherwise it gives both the correct count and the player's answer.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            // Cleared before the callback so further taps do not open the screen again.
            failurePending = false;

            if (playerAnswer < 0 || timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, playerAnswer);
            }

            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    private void showFailedLayout() {

        try {

            if (!isAdded()) {
                return;
            }

            bottomLayout.setVisibility(View.VISIBLE);

            // Slides the answer panel out, and in the end callback swaps in the failure panel,
            // which shows the correct count and slides in from the right.
            Animation firstOutAnimation = makeSlideOutToLeft();
            firstOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailedLayout.setVisibility(View.VISIBLE);
                    failedText.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));

                    bottomFailedLayout.startAnimation(makeSlideInFromRight());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayout.startAnimation(firstOutAnimation);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }

    /**
     * elapsed sets the starting tick, and the only caller passes 0. The task runs at once and then
     * every tickInterval ms on the Timer's background thread, so the first run already counts as
     * tick 1.
     */
    private void startTimer(int elapsed) {
        elapsedTicks = elapsed;
        progressBar.setMax(maxTime);

        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Stops quietly once a correct answer, a shown failure or a stopped
                            // level has ended the round.
                            if (roundEnded || isStopped) {
                                cancel();
                                return;
                            }

                            elapsedTicks++;

                            progressBar.setProgress(elapsedTicks);

                            // Worked case: with maxTime 260 and a 100 ms tick, the 260th tick
                            // enters this branch, about 26 s after the start.
                            if (elapsedTicks >= maxTime) {
                                cancel();
                                if (!roundEnded) {
                                    // The max is set to 1 and the progress toggled to 1 and then
                                    // 0, which leaves an empty bar after the timeout.
                                    progressBar.setMax(1);
                                    progressBar.setProgress(1);
                                    progressBar.setProgress(0);

                                    Activity activity = getActivity();
                                    // Without an activity there is no UI thread to post to, so the
                                    // timeout handling is dropped.
                                    if(activity == null){
                                        cancel();
                                        return;
                                    }

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                // Checked again on the UI thread, because an OK
                                                // handled between the tick and this post may already
                                                // have ended the round.
                                                if (!roundEnded) {
                                                    roundEnded = true;
                                                    // timedOut makes showFailedScreen use the time-up
                                                    // wording.
                                                    timedOut = true;
                                                    awaitingAnswer = false;
                                                    showWrongCards();
                                                    showFailedLayout();
                                                }
                                            } catch (Throwable th) {
                                                Logger.reportException(th, "runOnUiThread Level151Fragment", true);
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Throwable t) {
                            Logger.logException(t, "startTimer Level151Fragment");
                        }
                    }
                }, 0, tickInterval);
    }

    private void applyTypeface(TextView tap) {
        tap.setTypeface(AppPreferences.font);
    }

    /**
     * Marks the round as ended, then rotates every card whose background image id is in
     * correctCardIds, so the player sees which cards should have been counted.
     */
    private void showWrongCards() {
        try {

            if (!isAdded()) {
                return;
            }

            roundEnded = true;
            wrongView.bringToFront();

            // Highlight every card showing an icon that should have been counted.
            for (RImageView card : cardViews) {

                if (card == null) {
                    continue;
                }

                if (correctCardIds.contains(card.getBackgroundImageRes())) {
                    card.startAnimation(createRotateAnimation());
                }
            }

            // After the wrong-view bounce, this schedules the tap-to-continue prompt and sets
            // failurePending only while the fragment still has an activity.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0L);

                        if (getActivity() == null) {
                            failurePending = false;
                        } else {
                            failurePending = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Instantly restores the answer panel that showFailedLayout slid away.
     */
    private void hideFailedLayout() {
        bottomFailedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Shown only once a round timer has existed and no failure screen is waiting for a tap.
        if (roundTimer != null && !failurePending) {
            callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
        }
    }

    /**
     * Returns a random number between min and max, both inclusive.
     */
    public int randomInRange(int min, int max) {
        // nextInt(max - min + 1) gives 0 to max - min, and adding min shifts the range. For
        // example, (8, 16) becomes nextInt(9) + 8, so 8 to 16. Requires max >= min.
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void calculateStars() {
        // Compares the total ticks used in rounds 1 to 4 with their combined limit.
        int maxTime = round1Time + round2Time + round3Time + round4Time;
        int actualTime = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4));

        // Thresholds with a 100 ms tick: maxTime is 1210, so fewer than 847 ticks earns 5 stars,
        // fewer than 907.5 earns 4, fewer than 1028.5 earns 3, fewer than 1113.2 earns 2, and
        // anything else earns 1.
        starCount = 1;
        if (actualTime < maxTime * 0.7) {
            starCount = 5;
        } else if (actualTime < maxTime * 0.75) {
            starCount = 4;
        } else if (actualTime < maxTime * 0.85) {
            starCount = 3;
        } else if (actualTime < maxTime * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(final boolean tryAgain) {
        try {

            // startRound increments currentRound, so stepping back one replays the same round and
            // zero restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            // Cleared so that the new round's timer is not cancelled on its first tick.
            roundEnded = false;

            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        // Only sets up state and shows the round message; the grid itself is filled in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;

            hideFailedLayout();

            correctAnswer = 0;

            setCardsVisibility(View.VISIBLE);
            selectedCards.clear();

            // Every card first gets a random wrong icon and loses any leftover rotation and the
            // background colour it was given at creation.
            for (ImageView c : cardViews) {
                if (c == null) {
                    continue;
                }
                c.clearAnimation();
                c.setBackgroundColor(Color.TRANSPARENT);

                int size = wrongCardIds.size();
                // random.nextInt(size) needs wrongCardIds to be non-empty.
                c.setImageResource(wrongCardIds.get(random.nextInt(size)));
            }

            // Between 8 and 16 correct cards; this is the count the player must enter.
            correctAnswer = randomInRange(8, 16);

            // Assign the correctAnswer random cards to correct
            Collections.shuffle(cardViews);
            // Because the list was shuffled first, its first correctAnswer entries are a random
            // set of distinct cards. Each round's correct and wrong ids differ, so exactly
            // correctAnswer cards show a correct icon.
            for (int i = 0; i < correctAnswer; i++) {
                cardViews.get(i).setImageResource(correctCardIds.get(randomInRange(0, correctCardIds.size() - 1)));
            }

            // Ends in animationListener, which starts the timer.
            cardGrid.animate(animationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable t) {
            Logger.logException(t, "nextRound Level103");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {

            // Stores 70% of the current round's tick limit, truncated, as if the round had been
            // finished in that time. For example, 260 ticks becomes 182.
            if (roundScores != null) {

                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.7));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.7));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.7));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Time * 0.7));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Time * 0.7));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level151Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Setting roundEnded and cancelling the timer makes any pending tick stop; the view
        // references are then dropped.
        releaseViews();
        callback = null;
        roundEnded = true;
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        wrongView = null;
        cardGrid = null;
        animationListener = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
    }

    @Override
    public void onLevelStop() {
        // The base stop runs first; the tick task is then cancelled so no more ticks reach the
        // progress bar.
        super.onLevelStop();

        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {

        // While a failure is pending, every click, including plus, minus and OK, opens the failure
        // screen.
        if (failurePending) {
            showFailedScreen();
            return;
        }

        if (v.getId() == R.id.minus_button) {
            String text = countText.getText().toString();
            try {
                int number = Integer.parseInt(text);
                number -= 1;
                // The count never goes below 0, and text that does not parse resets it to 0.
                if (number >= 0) {
                    countText.setText(String.valueOf(number));
                }
            } catch (Throwable t) {
                countText.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.plus_button) {
            String text = countText.getText().toString();
            try {
                int number = Integer.parseInt(text);
                number += 1;
                countText.setText(String.valueOf(number));
            } catch (Throwable t) {
                countText.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.ok_card_view) {

            // Ignores OK once the round has been answered or has timed out.
            if (!awaitingAnswer) {
                return;
            }
            awaitingAnswer = false;

            // Cancelling before the check freezes elapsedTicks, which becomes the round score.
            if (roundTimer != null) {
                roundTimer.cancel();
            }

            boolean correctSelected = false;

            try {
                playerAnswer = Integer.parseInt(countText.getText().toString());
                correctSelected = playerAnswer == correctAnswer;
            } catch (Throwable t) {
                playerAnswer = 0;
            }

            if (correctSelected) {
                roundEnded = true;
                // The score is the number of ticks used, and fewer ticks means more stars in
                // calculateStars.
                roundScores.put(currentRound, elapsedTicks);

                // totalRounds is 4, so round 4 ends the level.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                // Wrong answers follow the same path as a timeout, but timedOut stays false, so
                // the failure screen shows the player's answer.
                showWrongCards();
                showFailedLayout();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views and scores are built once and kept across later onCreateView calls; only the
        // progress bar reset and the argument handling run each time.
        if (rootView == null) {
            initScores();
            levelNumber = 322;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level151, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

}
