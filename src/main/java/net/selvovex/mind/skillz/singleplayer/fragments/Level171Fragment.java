/*
 * Runs a two-round colour-pair memory game on a timed grid of cards: round one lays out 24 cards
 * in twelve colour pairs, and round two lays out 30 cards in fifteen pairs. startRound sets the
 * texts, time limit, palette and grid size and asks the host to show the rules. nextRound then
 * builds the grid, shuffles the colours onto the cards and zooms them in, and the end of that
 * animation starts a fixed-rate countdown. Card selections arrive through the card callback, and
 * each matched pair lowers pairsRemaining. Clearing the board records the used ticks and leads to
 * the next round or the star rating, while running out of time animates the cards out and shows
 * the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;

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

public class Level171Fragment extends BaseLevelFragment implements View.OnClickListener, Level171CardView.CardCallback {

    /**
     * Filled row by row in buildCardGrid, so index i is row i / gridColumns; the shuffled
     * colorPalette is laid onto it index by index.
     */
    private List<Level171CardView> cardViews;
    /**
     * Cards picked but not yet compared; both are cleared after every comparison, match or not.
     */
    private Level171CardView firstSelectedCard, secondSelectedCard;
    /**
     * gridRows and gridColumns size the next grid built; pairsRemaining starts at half the card
     * count and ends the round as a win when it reaches zero.
     */
    private int gridRows, gridColumns, pairsRemaining;
    private boolean roundActive;

    /**
     * Holds each colour twice and must be at least as long as cardViews, because
     * shuffleAndPopulateCards reads one entry per card.
     */
    private List<Integer> colorPalette;

    private Timer timer;
    private Animation.AnimationListener timeUpListener, roundCompleteListener, gameStartListener;

    private CardAnimator cardAnimator;
    /**
     * While the round is over, a tap with this set shows the failed screen once; it also stops
     * onPauseBlocked from restarting the countdown.
     */
    private boolean timeUpPending = false;
    /**
     * True from prepareNextRound until the zoom-in animation ends, so a resume during setup does
     * not start a countdown.
     */
    private boolean transitioning = false;

    /**
     * Round allowance in ticks, because tickInterval is the Timer period in milliseconds; with a
     * 100 ms tick this is 450 ticks, and 455 for round two.
     */
    private final int firstRoundDuration = 45_000 / tickInterval;
    private final int secondRoundDuration = 45_500 / tickInterval;

    /**
     * prepareNextRound overwrites these sizes before any grid is built.
     */
    public Level171Fragment() {
        gridRows = 8;
        gridColumns = 6;
    }

    /**
     * Runs from an animation end or a tap, possibly after the fragment has left its activity, so
     * it returns early when not added, since getString needs a context.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            tapToContinueView.setText("");
            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level1Fragment setFailedScreen");
        }
    }

    /**
     * Reached after the win animation; the last round goes to the star rating, and any other round
     * prepares the next one.
     */
    private void finishRoundOrContinue() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            transitioning = false;
            startRound();
        }
    }

    /**
     * Rebuilds the grid from gridRows and gridColumns, so prepareNextRound must run first.
     */
    private void buildCardGrid() {
        // Unhooks the old cards so views being discarded can no longer report selections.
        for (Level171CardView card : cardViews) {
            card.setCallBack(null);
        }
        cardViews.clear();

        LinearLayout grid = rootView.findViewById(R.id.linearLayout1);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.removeAllViews();
        grid.removeAllViewsInLayout();

        int spacing = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity parentActivity = getActivity();

        for (int row = 0; row < gridRows; row++) {
            LinearLayout rowLayout = new RevealLinearLayout(parentActivity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 on every row and every card gives equal-sized cells across the available
            // space.
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);

            for (int col = 0; col < gridColumns; col++) {
                Level171CardView card = (Level171CardView) LayoutInflater.from(getActivity())
                        .inflate(R.layout.level171_cardview, null, false);
                card.setCallBack(this);

                RevealManager manager = new RevealManager();
                manager.setStartValue(1.0f);
                manager.setEndValue(1000.0f);
                card.setViewRevealManager(manager);

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;
                cardParams.setMargins(spacing, spacing, spacing, spacing);
                cardParams.gravity = Gravity.CENTER;

                card.setLayoutParams(cardParams);
                card.setOnClickListener(this);
                rowLayout.addView(card);
                cardViews.add(card);
            }
            grid.addView(rowLayout);
        }

        // The old animator still refers to the discarded cards, so it is reset before a new one is
        // made for the fresh list.
        if (cardAnimator != null) {
            cardAnimator.reset();
        }
        cardAnimator = new CardAnimator(gridRows, gridColumns, cardViews);
        cardAnimator.setDuration(450);
        cardAnimator.setDelay(450);
    }

    /**
     * Counts ticks up from startAt to maxTime; a resume passes the ticks already used, so the
     * remaining time carries over.
     */
    private void startCountdown(int startAt) {
        elapsedTicks = startAt;
        progressBar.setMax(maxTime);
        // Cancelling first keeps only one timer ticking when the countdown is restarted.
        if (timer != null) timer.cancel();
        timer = new java.util.Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread; roundEnded is set by a win, a time-up or
                // release, and any of these stops it.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        // time is up: lock the board and animate the cards out
                        activity.runOnUiThread(() -> {
                            // Checked again on the UI thread because a final matched pair may have
                            // ended the round after the tick posted this runnable.
                            if (!roundEnded) {
                                roundEnded = true;
                                blockAllCards();
                                activity.runOnUiThread(() ->
                                        cardAnimator.animate(timeUpListener,
                                                CardAnimator.ZoomMode.OUT,
                                                CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT));
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Blocked cards report taps to onBlockedCardClicked instead of taking part in selection.
     */
    private void blockAllCards() {
        for (Level171CardView card : cardViews) {
            card.setIsBlocked(true);
        }
    }

    /**
     * The three listeners chain the animations to the game: zoom-in starts the clock, a win
     * zoom-out scores the round, and a time-up zoom-out shows failure.
     */
    private void initViews() {
        gameStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // A new round starts counting from zero, and only then may onPauseBlocked restart
                // the clock.
                startCountdown(0);
                transitioning = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        };

        roundCompleteListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Elapsed ticks are stored under the round number (1 or 2), where calculateStars
                // reads them.
                roundScores.put(currentRound, elapsedTicks);
                finishRoundOrContinue();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        };

        timeUpListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                showFailedScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        };

        roundScores = new SparseArray<>(2);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        // Passed to the host with each rules message in startRound.
        delay = 10_000;
        cardViews = new ArrayList<>(84);
        colorPalette = new ArrayList<>();
        random = new Random();

        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Moves to the next round number and sets its texts, time limit, colours and grid size;
     * restartRound adjusts currentRound beforehand so this increment lands on the intended round.
     */
    private void prepareNextRound() {
        try {
            currentRound++;
            transitioning = true;
            roundActive = true;
            colorPalette.clear();
            ruleText = getString(R.string.level171_rule);

            if (currentRound == 1) {
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = firstRoundDuration;

                colorPalette.add(Color.parseColor("#EC407A"));
                colorPalette.add(Color.parseColor("#C2185B"));
                colorPalette.add(Color.parseColor("#EF9A9A"));
                colorPalette.add(Color.parseColor("#EF5350"));
                colorPalette.add(Color.parseColor("#F44336"));
                colorPalette.add(Color.parseColor("#E53935"));
                colorPalette.add(Color.parseColor("#D32F2F"));
                colorPalette.add(Color.parseColor("#C62828"));
                colorPalette.add(Color.parseColor("#B71C1C"));
                colorPalette.add(Color.parseColor("#880E4F"));
                colorPalette.add(Color.parseColor("#AD1457"));
                colorPalette.add(Color.parseColor("#F48FB1"));

                // every colour appears twice so the cards form pairs
                int len = colorPalette.size();
                // The bound is taken before appending, so only the originals are copied: 12
                // colours become 24.
                for (int i = 0; i < len; i++)
                    colorPalette.add(colorPalette.get(i));

                // 6 × 4 = 24 cards, matching the 24 palette entries.
                gridRows = 6;
                gridColumns = 4;
            } else {
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = secondRoundDuration;

                colorPalette.add(Color.parseColor("#C8E6C9"));
                colorPalette.add(Color.parseColor("#81C784"));
                colorPalette.add(Color.parseColor("#4CAF50"));
                colorPalette.add(Color.parseColor("#43A047"));
                colorPalette.add(Color.parseColor("#2E7D32"));
                colorPalette.add(Color.parseColor("#1B5E20"));
                colorPalette.add(Color.parseColor("#00E676"));
                colorPalette.add(Color.parseColor("#C5E1A5"));
                colorPalette.add(Color.parseColor("#9CCC65"));
                colorPalette.add(Color.parseColor("#7CB342"));
                colorPalette.add(Color.parseColor("#558B2F"));
                colorPalette.add(Color.parseColor("#DCE775"));
                colorPalette.add(Color.parseColor("#CDDC39"));
                colorPalette.add(Color.parseColor("#AFB42B"));
                colorPalette.add(Color.parseColor("#9E9D24"));

                int len = colorPalette.size();
                for (int i = 0; i < len; i++)
                    colorPalette.add(colorPalette.get(i));

                // 6 × 5 = 30 cards, matching the 15 doubled colours.
                gridRows = 6;
                gridColumns = 5;
            }

            // Gives 12 pairs in round one and 15 in round two.
            pairsRemaining = (gridRows * gridColumns) / 2;
            roundText = getRoundText();
            tapToContinueView.setText("");
            timeUpPending = false;
            roundEnded = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level94 next rules");
        }
    }

    /**
     * Shuffling the doubled palette places each colour on two random cards; any failure is logged
     * and leaves the cards as they were.
     */
    private void shuffleAndPopulateCards() {
        try {
            Collections.shuffle(colorPalette);
            for (int i = 0; i < cardViews.size(); i++) {
                cardViews.get(i).setBackground(colorPalette.get(i));
            }
        } catch (Throwable t) {
            Logger.logException(t, "populateAll");
        }
    }

    private void resetAllCards() {
        for (Level171CardView card : cardViews) {
            card.reset();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the ticks already used rather than from zero. It is skipped if no countdown
        // was ever started, if the time-up screen is waiting, or while a round is being set up.
        if (timer != null && !timeUpPending && !transitioning) {
            startCountdown(elapsedTicks);
        }
    }

    /**
     * Rates the ticks used across both rounds against their combined allowance and needs entries
     * for rounds 1 and 2 in roundScores. For example, with 200 allowed ticks, 130 used is under
     * 136 (68%) and gives five stars, while 160 is under 170 (85%) and gives three.
     */
    @Override
    public void calculateStars() {
        int totalAllowed = firstRoundDuration + secondRoundDuration;
        int elapsed = roundScores.get(1) + roundScores.get(2);
        starCount = 1;

        if (elapsed < totalAllowed * 0.68) starCount = 5;
        else if (elapsed < totalAllowed * 0.75) starCount = 4;
        else if (elapsed < totalAllowed * 0.85) starCount = 3;
        else if (elapsed < totalAllowed * 0.90) starCount = 2;
    }

    /**
     * Only a five-star result gets the praise text; every other rating gets the be-faster message.
     */
    @Override
    public String getExtraMessage() {
        return (starCount == 5) ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    /**
     * prepareNextRound increments currentRound, so decrementing first replays the same round,
     * while resetting to 0 starts again from round one.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // This only sets up texts, time and palette; the grid is built and filled later in
        // nextRound.
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * The grid must exist before cards are reset and coloured, and the zoom-in listener then
     * starts the countdown.
     */
    @Override
    public void nextRound() {
        buildCardGrid();
        resetAllCards();
        shuffleAndPopulateCards();
        cardAnimator.animate(gameStartListener,
                CardAnimator.ZoomMode.IN,
                CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Records 67% of the round's allowance, which is below the 68% five-star threshold; with
     * truncation, two such entries sum to less than 68% of the total, so the rating is five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundDuration * 0.67));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundDuration * 0.67));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level94Fragment");
        }
    }

    /**
     * Setting roundEnded makes any timer task still scheduled cancel itself, and clearing the card
     * callbacks stops late selection events.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) timer.cancel();
        wrongView = null;

        if (cardViews != null) {
            for (Level171CardView card : cardViews) {
                card.setCallBack(null);
            }
            cardViews.clear();
        }

        firstSelectedCard = null;
        secondSelectedCard = null;
    }

    /**
     * Only stops the clock; elapsedTicks is kept so onPauseBlocked can resume from it.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
    }

    /**
     * Any card other than the first is taken to be the second selection.
     */
    @Override
    public void onCardDeselected(Level171CardView card) {
        if (firstSelectedCard == card) firstSelectedCard = null;
        else secondSelectedCard = null;
    }

    /**
     * Once a round has ended, a tap is consumed here and shows the failed screen if a time-up is
     * pending.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            if (timeUpPending) {
                timeUpPending = false;
                showFailedScreen();
            }
            return;
        }

        if (v.getId() != R.id.relativeLayout && v == null) {
            boolean _ignored = roundActive;
        }
    }

    /**
     * The view and its state are created only once and reused later, while the progress bar and
     * the extras from the arguments are reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 171;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level171, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * A third pick replaces the second one and unselects it, so at most two cards are held at
     * once.
     */
    @Override
    public synchronized void onCardSelected(Level171CardView card) {
        if (firstSelectedCard == null) {
            firstSelectedCard = card;
        } else if (secondSelectedCard == null) {
            secondSelectedCard = card;
        } else {
            secondSelectedCard.setIsSelected(false);
            secondSelectedCard = card;
        }

        if (firstSelectedCard != null && secondSelectedCard != null) {
            // A match is decided by comparing the two cards' background values.
            if (firstSelectedCard.getBackgroundImage() == secondSelectedCard.getBackgroundImage()) {
                firstSelectedCard.markAsMatched();
                secondSelectedCard.markAsMatched();
                pairsRemaining--;

                // The last pair wins the round: stopping the clock freezes elapsedTicks at the
                // score that roundCompleteListener will store.
                if (pairsRemaining == 0) {
                    roundEnded = true;
                    timer.cancel();
                    blockAllCards();

                    // The 600 ms pause lets the last pair's match show before the zoom-out; it is
                    // skipped if the fragment has lost its activity.
                    UiHandler.postDelayed(() -> {
                        if (getActivity() == null) return;
                        cardAnimator.animate(roundCompleteListener,
                                CardAnimator.ZoomMode.OUT,
                                CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                    }, 600);
                }
            } else {
                firstSelectedCard.showMismatch();
                secondSelectedCard.showMismatch();
            }

            // Both picks are cleared either way, so the next tap starts a new pair.
            firstSelectedCard = null;
            secondSelectedCard = null;
        }
    }

    /**
     * Taps on blocked cards are only traced and change no game state.
     */
    @Override
    public void onBlockedCardClicked(Level171CardView card) {
        Logger.logTrace("onBlockedCardClicked");
    }
}
