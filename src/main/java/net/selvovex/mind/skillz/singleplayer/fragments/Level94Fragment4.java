/*
 * Runs a two-round timed memory game in which every image appears on exactly two cards and the
 * player selects cards two at a time to find pairs. startRound prepares the round's images, grid
 * size and tick limit and shows the intro message, and nextRound builds the grid, shuffles the
 * images onto it and zooms the cards in. When that zoom ends, a Timer starts counting ticks on a
 * background thread. Finding every pair ends the round early and stores its tick count as the
 * score; reaching the limit zooms the cards out and shows a failure screen. The shared flags
 * roundEnded, paused and animating coordinate the timer thread, clicks and resuming.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import net.selvovex.mind.skillz.rcomponents.circularreveal.widgets.RevealLinearLayout;
import net.selvovex.mind.skillz.rcomponents.reveal.manager.RevealManager;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Serves as the click listener for the background layout and each card, and as every card's
 * callback for selection, deselection and taps on blocked cards.
 */
public class Level94Fragment4 extends BaseLevelFragment implements View.OnClickListener, Level94CardView.Callback {

    private boolean roundStarted;
    /**
     * Drawable ids for the current round, each added twice so that each image forms exactly one
     * pair.
     */
    private List<Integer> cardImages;
    private List<Level94CardView> cardViews;
    private CardAnimator animator;
    private Timer timer;
    /**
     * The cards picked so far in the current attempt; both are cleared after each two-card
     * comparison.
     */
    private Level94CardView firstCard, secondCard;
    /**
     * Pairs still hidden; reaching zero ends the round as a success.
     */
    private int pairsLeft;

    private Animation.AnimationListener timeUpListener, completeListener, enterListener;

    /**
     * Set only by setupNextRound; when true after the round ends, a tap on the background shows
     * the time-up screen again.
     */
    private boolean paused = false;
    /**
     * True from setupNextRound until the enter zoom ends, so onPauseBlocked does not start a
     * second timer while the cards are still animating in.
     */
    private boolean animating = false;
    /**
     * Round limits in ticks: if tickInterval were 100, round 1 would allow 500 ticks and round 2
     * would allow 505.
     */
    private final int round1Limit = 50000 / tickInterval, round2Limit = 50500/ tickInterval;

    private int rows, columns;

    /**
     * setupNextRound replaces these starting sizes with each round's own grid size.
     */
    public Level94Fragment4() {
        super();
        columns = 8;
        rows = 6;
    }

    /**
     * Shows the failure screen once the time-up zoom-out has finished, or again when the
     * background is tapped after the round has ended.
     */
    private void showTimeUpScreen() {
        try {
            // getString needs the fragment to be attached, so a detached fragment skips the
            // screen.
            if (!isAdded()) {
                return;
            }
            tapToContinueView.setText("");

            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level1Fragment setFailedScreen");
        }
    }

    /**
     * Runs when the success zoom-out ends: after the last round it scores the level, otherwise it
     * starts the next round's intro.
     */
    private void onRoundFinished() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            animating = false;
            startRound();
        }
    }

    /**
     * Discards the previous cards and lays out a new grid. The outer loop builds columns
     * horizontal strips stacked vertically, and each strip holds rows cards, so round 1 gets 6
     * strips of 5 cards (30 cards in all). populateCards gives one image to each view, so
     * setupNextRound must run first to set the size and fill at least columns*rows images.
     */
    private void buildCardGrid() {
        // Detaching the old cards' callbacks keeps discarded views from reporting selections into
        // the new round.
        for (Level94CardView cardView : cardViews) {
            cardView.setCallBack(null);
        }
        cardViews.clear();

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.removeAllViews();
        linearLayout.removeAllViewsInLayout();

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Level94CardView cardView;
        LinearLayout.LayoutParams params;

        Activity activity = getActivity();

        LinearLayout layout;
        // Every strip and every card has weight 1, so the cells share the available space equally.
        for (int i = 0; i < columns; i++) {
            layout = new RevealLinearLayout(activity);
            layout.setOrientation(RevealLinearLayout.HORIZONTAL);

            params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1f;
            layout.setLayoutParams(params);

            for (int j = 0; j < rows; j++) {
                cardView = (Level94CardView) LayoutInflater.from(getActivity())
                        .inflate(R.layout.level94_cardview, null, false);
                cardView.setCallBack(this);

                // Each card gets its own reveal manager with these start and end values.
                RevealManager revealManager = new RevealManager();
                revealManager.setStartValue(1f);
                revealManager.setEndValue(1000f);

                cardView.setViewRevealManager(revealManager);

                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1f;
                params.setMargins(margin, margin, margin, margin);
                params.gravity = Gravity.CENTER;
                cardView.setLayoutParams(params);
                cardView.setOnClickListener(this);

                layout.addView(cardView);
                cardViews.add(cardView);
            }
            linearLayout.addView(layout);
        }
        // The previous animator is reset before being replaced, because it was built over the old
        // card list.
        if(animator != null)
            animator.reset();
        animator = new CardAnimator(columns, rows, cardViews);
        animator.setDuration(450);
        animator.setDelay(450);
    }

    /**
     * Counts ticks from startFrom up to maxTime. The first tick runs at once and later ticks
     * follow every tickInterval. A previous Timer is cancelled first, so only one task counts at a
     * time.
     */
    private void startTimer(final int startFrom) {
        elapsedTicks = startFrom;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Setting roundEnded (after a finished round or onRelease) or isStopped stops this
                // task on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // The tick runs on the Timer thread, so the round is ended on the UI thread.
                    // roundEnded is checked again there because the last pair may have been
                    // matched in between.
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    roundEnded = true;
                                    // Blocking the cards before the zoom-out keeps them from being
                                    // selected while it plays; when it ends, timeUpListener shows
                                    // the failure screen.
                                    blockAllCards();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            animator.animate(timeUpListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        };

        timer.scheduleAtFixedRate(task, 0, tickInterval);
    }

    /**
     * Marks every card as blocked; taps on blocked cards arrive at onCardBlockedTap, which only
     * logs them.
     */
    private void blockAllCards() {
        for (Level94CardView view : cardViews) {
            view.setIsBlocked(true);
        }
    }

    private void initListenersAndViews() {

        enterListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The round's clock starts only once every card has zoomed in.
                startTimer(0);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        completeListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The score is the tick count when the last pair was matched, so a lower score is
                // better.
                roundScores.put(currentRound, elapsedTicks);
                onRoundFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        timeUpListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showTimeUpScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // One score slot per round, keyed by round number 1 and 2.
        roundScores = new SparseArray<>(2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // How long the intro message stays on screen; startRound passes it to showMessage.
        delay = 10000;
        cardViews = new ArrayList<>(84);
        cardImages = new ArrayList<>();
        random = new Random();

        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Advances currentRound and loads that round's settings. Round 1 uses 15 image pairs on a 6 by
     * 5 grid, and any later round uses 10 pairs on a 5 by 4 grid. In both cases the grid holds
     * exactly two cards per image.
     */
    private void setupNextRound() {
        try {
            currentRound++;
            animating = true;
            roundStarted = true;
            cardImages.clear();
            ruleText = getString(R.string.level78_rule);
            // Any round other than 1 takes the else branch, so restartRound's decrement is what
            // makes a round replay.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = round1Limit;

                cardImages.add(R.drawable.ic_l94_r2_1);
                cardImages.add(R.drawable.ic_l94_r2_2);
                cardImages.add(R.drawable.ic_l94_r2_3);
                cardImages.add(R.drawable.ic_l94_r2_4);
                cardImages.add(R.drawable.ic_l94_r2_5);
                cardImages.add(R.drawable.ic_l94_r2_6);
                cardImages.add(R.drawable.ic_l94_r2_7);
                cardImages.add(R.drawable.ic_l94_r2_8);
                cardImages.add(R.drawable.ic_l94_r2_9);
                cardImages.add(R.drawable.ic_l94_r2_10);
                cardImages.add(R.drawable.ic_l94_r2_11);
                cardImages.add(R.drawable.ic_l94_r2_12);
                cardImages.add(R.drawable.ic_l94_r2_13);
                cardImages.add(R.drawable.ic_l94_r2_14);
                cardImages.add(R.drawable.ic_l94_r2_15);

                cardImages.add(R.drawable.ic_l94_r2_1);
                cardImages.add(R.drawable.ic_l94_r2_2);
                cardImages.add(R.drawable.ic_l94_r2_3);
                cardImages.add(R.drawable.ic_l94_r2_4);
                cardImages.add(R.drawable.ic_l94_r2_5);
                cardImages.add(R.drawable.ic_l94_r2_6);
                cardImages.add(R.drawable.ic_l94_r2_7);
                cardImages.add(R.drawable.ic_l94_r2_8);
                cardImages.add(R.drawable.ic_l94_r2_9);
                cardImages.add(R.drawable.ic_l94_r2_10);
                cardImages.add(R.drawable.ic_l94_r2_11);
                cardImages.add(R.drawable.ic_l94_r2_12);
                cardImages.add(R.drawable.ic_l94_r2_13);
                cardImages.add(R.drawable.ic_l94_r2_14);
                cardImages.add(R.drawable.ic_l94_r2_15);

                columns = 6;
                rows = 5;
            } else {
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = round2Limit;

                cardImages.add(R.drawable.ic_l94_r1_1);
                cardImages.add(R.drawable.ic_l94_r1_2);
                cardImages.add(R.drawable.ic_l94_r1_3);
                cardImages.add(R.drawable.ic_l94_r1_4);
                cardImages.add(R.drawable.ic_l94_r1_5);
                cardImages.add(R.drawable.ic_l94_r1_6);
                cardImages.add(R.drawable.ic_l94_r1_7);
                cardImages.add(R.drawable.ic_l94_r1_8);
                cardImages.add(R.drawable.ic_l94_r1_9);
                cardImages.add(R.drawable.ic_l94_r1_10);

                cardImages.add(R.drawable.ic_l94_r1_1);
                cardImages.add(R.drawable.ic_l94_r1_2);
                cardImages.add(R.drawable.ic_l94_r1_3);
                cardImages.add(R.drawable.ic_l94_r1_4);
                cardImages.add(R.drawable.ic_l94_r1_5);
                cardImages.add(R.drawable.ic_l94_r1_6);
                cardImages.add(R.drawable.ic_l94_r1_7);
                cardImages.add(R.drawable.ic_l94_r1_8);
                cardImages.add(R.drawable.ic_l94_r1_9);
                cardImages.add(R.drawable.ic_l94_r1_10);

                columns = 5;
                rows = 4;
            }

            // Round 1: 6*5/2 = 15 pairs; round 2: 5*4/2 = 10 pairs.
            pairsLeft = columns * rows / 2;
            roundText = getRoundText();
            tapToContinueView.setText("");
            paused = false;
            roundEnded = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level94 next rules");
        }
    }

    private void populateCards() {
        try {
            // Shuffling before the images are assigned in view order places the pairs at random
            // positions each time.
            Collections.shuffle(cardImages);
            for (int i = 0; i < cardViews.size(); i++) {
                cardViews.get(i).setBackgroundImage(cardImages.get(i));
            }
        } catch (Throwable e) {
            Logger.logException(e, "populateAll");
        }
    }

    /**
     * Clears any leftover state on the newly inflated cards before the images are assigned.
     */
    private void refreshCards() {
        for (Level94CardView cardView : cardViews) {
            cardView.reset();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Not while the cards animate in: the animation's end starts the round's timer.
        if (timer != null && !paused && !animating)
            startTimer(elapsedTicks);
    }

    /**
     * Example with limits of 500 and 505 ticks (limit 1005): scores of 320 and 330 add up to 650,
     * which is under 683.4 and gives 5 stars. Sums under 753.75 give 4 stars, under 854.25 give 3,
     * and under 904.5 give 2; any higher sum keeps the starting value of 1. Both rounds need a
     * stored score before this runs.
     */
    @Override
    public void calculateStars() {
        // fewer ticks used over both rounds gives more stars
        int limit = round1Limit + round2Limit;
        int current = roundScores.get(1) + roundScores.get(2);
        starCount = 1;

        if (current < 0.68 * limit) {
            starCount = 5;
        } else if (current < 0.75 * limit) {
            starCount = 4;
        } else if (current < 0.85 * limit) {
            starCount = 3;
        } else if (current < 0.90 * limit) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            // Decrementing lets setupNextRound's increment bring the same round back; resetting to
            // 0 makes it start again from round 1.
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
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        buildCardGrid();
        refreshCards();
        populateCards();
        animator.animate(enterListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;

            if (currentRound == 1)
                roundScores.put(1, (int) (round1Limit * .67));
            else if (currentRound == 2)
                roundScores.put(2, (int) (round2Limit * .67));

        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level94Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Any timer task still scheduled sees roundEnded and cancels itself.
        roundEnded = true;
        if (timer != null) timer.cancel();

        wrongView = null;

        if (cardViews != null) {
            for (Level94CardView cardView : cardViews) {
                cardView.setCallBack(null);
            }
            cardViews.clear();
        }
        firstCard = null;
        secondCard = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // elapsedTicks keeps its value, and onPauseBlocked passes it to startTimer to continue
        // counting from there.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onCardBlockedTap(Level94CardView cardView) {
        Logger.logTrace("onBlockedCardClicked");
    }

    @Override
    public void onCardDeselected(Level94CardView cardView) {
        // A deselected card that is not the first selection is taken to be the second one.
        if (firstCard == cardView) {
            firstCard = null;
        } else {
            secondCard = null;
        }
    }

    @Override
    public void onClick(View view) {
        // After the round ends, only the background tap that shows the failure screen again has
        // any effect.
        if (roundEnded) {
            if (paused) {
                paused = false;
                showTimeUpScreen();
            }
            return;
        }
        if (view.getId() != R.id.relativeLayout) {
            if (view == null)
                if (!roundStarted)
                    return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 94;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level94, container, false);
            initListenersAndViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Synchronized so that two selections arriving together cannot both fill the same slot. The
     * first selection is stored, and the second is compared with it by background image. After a
     * comparison, both slots are cleared whether or not the cards matched.
     */
    @Override
    public synchronized void onCardSelected(Level94CardView cardView) {
        if (firstCard == null) {
            firstCard = cardView;
        } else {
            if (secondCard == null) {
                secondCard = cardView;
            } else {
                secondCard.setIsSelected(false);
                secondCard = cardView;
            }

            // A match disables both cards so that they stay out of play.
            if (firstCard.getBackgroundImage() == secondCard.getBackgroundImage()) {
                firstCard.setIsDisabled();
                secondCard.setIsDisabled();
                pairsLeft--;

                if (pairsLeft == 0) {
                    // Marking the round ended and cancelling the timer before the delayed zoom-out
                    // fixes the score at the current elapsedTicks, which completeListener then
                    // stores.
                    roundEnded = true;
                    timer.cancel();
                    blockAllCards();
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have detached during the 600 delay, so the zoom-out
                            // is then skipped.
                            if (getActivity() == null) return;
                            animator.animate(completeListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }

                    }, 600);
                }
            } else {
                // Not a match: both cards play the swing animation.
                firstCard.playSwingAnimation();
                secondCard.playSwingAnimation();
            }
            firstCard = null;
            secondCard = null;
        }
    }
}
