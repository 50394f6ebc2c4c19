/*
 * Runs a two-round timed memory game in which the player uncovers matching pairs of picture cards
 * on a grid before a tick budget runs out. startRound calls setupNextRound to pick the round's
 * images, grid size and time limit, then asks the host callback to show the rules. nextRound then
 * builds and fills the grid and zooms the cards in, and the timer starts only when that animation
 * ends. Each round ends in one of two ways, handled through animation listeners: matching every
 * pair records the ticks used and moves on, or the timer reaching maxTime shows the failure
 * screen. After round two, the summed ticks of both rounds set the star rating.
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
 * Also acts as the callback for every card it creates, so card selection and deselection events
 * come back here to drive pair matching.
 */
public class Level78Fragment extends BaseLevelFragment implements View.OnClickListener, Level78CardView.Callback {

    /**
     * Drawable ids for the current round, with each image added twice so that every id fills
     * exactly two cards; shuffled before being assigned to the cards by index.
     */
    private List<Integer> cardImageIds;
    /**
     * Cards in row-major order, matching the order CardAnimator receives them in.
     */
    private List<Level78CardView> cardViews;
    private Timer timer;
    private Animation.AnimationListener roundStartListener;
    private Animation.AnimationListener roundEndListener;
    private Animation.AnimationListener timeUpListener;
    /**
     * Up to two cards the player has picked; both are cleared after every comparison.
     */
    private Level78CardView firstSelectedCard;
    private Level78CardView secondSelectedCard;
    /**
     * Starts at half the card count (15 in round one, 21 in round two) and drops by one per match;
     * zero ends the round.
     */
    private int pairsRemaining;
    private boolean timeUpPending = false;
    private boolean isAnimating = false;
    private CardAnimator cardAnimator;
    private boolean isNewRound;
    /**
     * Time limits counted in timer ticks: the Timer period is tickInterval milliseconds, so these
     * give 51 and 60.5 seconds' worth of ticks.
     */
    private final int firstRoundDuration = 51000 / tickInterval;
    private final int laterRoundDuration = 60500 / tickInterval;
    /**
     * Initial grid size; setupNextRound overwrites it with 6x5 or 7x6 before any grid is built.
     */
    private int rowCount = 8;
    private int columnCount = 6;

    public Level78Fragment() {
    }

    /**
     * Guarded by isAdded because getString throws when the fragment is not attached to an
     * activity, which can happen when this runs from a late animation callback.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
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
     * Called when the round-end animation finishes; with totalRounds set to 2, round one leads to
     * another startRound and round two leads to star scoring and the success screen.
     */
    private void proceedAfterRound() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            isAnimating = false;
            startRound();
        }
    }

    /**
     * Old cards lose their callback first so that views still animating or being detached cannot
     * report selections into the new round.
     */
    private void buildCardGrid() {
        for (Level78CardView level78CardView : cardViews)
            level78CardView.setCallBack(null);
        cardViews.clear();
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.removeAllViews();
        linearLayout.removeAllViewsInLayout();
        Activity activity = getActivity();

        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        LinearLayout nextRowLayout;
        // Each row and each card gets weight 1 with MATCH_PARENT, so rows split the height equally
        // and cards split each row's width equally, whatever the grid size.
        for (int i = 0; i < rowCount; i++) {
            nextRowLayout = new RevealLinearLayout(activity);
            nextRowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            nextRowLayout.setLayoutParams(rowParams);
            Level78CardView newCardView;
            for (int j = 0; j < columnCount; j++) {
                newCardView = (Level78CardView) LayoutInflater.from(getActivity()).inflate(R.layout.level78_cardview, null, false);
                newCardView.setCallBack(this);
                // Each card gets its own reveal manager with a radius range of 1 to 1000.
                RevealManager revealManager = new RevealManager();
                revealManager.setStartValue(1);
                revealManager.setEndValue(1000f);
                newCardView.setViewRevealManager(revealManager);
                LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                columnParams.weight = 1;
                columnParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                columnParams.gravity = Gravity.CENTER;
                newCardView.setLayoutParams(columnParams);
                newCardView.setOnClickListener(this);
                nextRowLayout.addView(newCardView);
                cardViews.add(newCardView);
            }
            linearLayout.addView(nextRowLayout);
        }
        // The previous animator is reset before it is replaced, because it was bound to the card
        // list that was just cleared and rebuilt.
        if (cardAnimator != null)
            cardAnimator.reset();
        cardAnimator = new CardAnimator(rowCount, columnCount, cardViews);
        cardAnimator.setDuration(450);
        cardAnimator.setDelay(450);
    }

    /**
     * Restarts counting from elapsedTime, which lets the timer resume a paused round where it left
     * off rather than from zero. Any existing Timer is cancelled first so two tasks never advance
     * elapsedTicks at once.
     */
    private void startTimer(int elapsedTime) {
        elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This task runs on the Timer thread; checking these flags every tick is what
                // stops it after a completed round, a release or a stop.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Example: with maxTime at firstRoundDuration, the task that raises elapsedTicks
                // to that value cancels itself and hands the timeout to the UI thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) return;
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, since the last pair may have been
                            // matched, setting roundEnded, between the timer tick and this
                            // runnable running.
                            if (roundEnded)
                                return;
                            roundEnded = true;
                            // Blocking the cards before the zoom-out keeps taps during the
                            // animation from counting as matches; timeUpListener then shows the
                            // failure screen.
                            blockAllCards();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    cardAnimator.animate(timeUpListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                }
                            });
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Blocked cards send taps to onCardBlockedTap instead of selecting.
     */
    private void blockAllCards() {
        for (Level78CardView level78CardView : cardViews)
            level78CardView.setIsBlocked(true);
    }

    /**
     * Creates the three animation listeners that chain the round flow: zoom-in end starts the
     * timer, matched zoom-out end records the score, and timeout zoom-out end shows failure. Runs
     * once per fragment, from the first onCreateView.
     */
    private void initViews() {
        roundStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                startTimer(0);
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                roundScores.put(currentRound, elapsedTicks);
                proceedAfterRound();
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
                showFailedScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // Keyed by round number (1 and 2), holding the ticks used in each round for
        // calculateStars.
        roundScores = new SparseArray<Integer>(2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // Passed to callback.showMessage in startRound as the display time of the rules message.
        delay = 10000;
        // Capacity 84 is larger than the biggest grid built here (42 cards).
        cardViews = new ArrayList<Level78CardView>(84);
        cardImageIds = new ArrayList<Integer>();
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * This must run before nextRound, because it sets the grid size, the image ids and maxTime
     * that the grid and timer depend on.
     */
    private void setupNextRound() {
        try {
            // Increments the round before anything else, so restartRound can pick which round to
            // replay simply by adjusting currentRound before calling startRound.
            currentRound++;
            isAnimating = true;
            isNewRound = true;
            cardImageIds.clear();

            ruleText = getString(R.string.level78_rule);
            if (currentRound == 1) {
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = firstRoundDuration;
                // Round one: 15 images twice each gives 30 ids, exactly filling the 6x5 grid set
                // below.
                cardImageIds.add(R.drawable.ic_l78_1);
                cardImageIds.add(R.drawable.ic_l78_2);
                cardImageIds.add(R.drawable.ic_l78_3);
                cardImageIds.add(R.drawable.ic_l78_4);
                cardImageIds.add(R.drawable.ic_l78_5);
                cardImageIds.add(R.drawable.ic_l78_6);
                cardImageIds.add(R.drawable.ic_l78_7);
                cardImageIds.add(R.drawable.ic_l78_8);
                cardImageIds.add(R.drawable.ic_l78_9);
                cardImageIds.add(R.drawable.ic_l78_10);
                cardImageIds.add(R.drawable.ic_l78_11);
                cardImageIds.add(R.drawable.ic_l78_12);
                cardImageIds.add(R.drawable.ic_l78_13);
                cardImageIds.add(R.drawable.ic_l78_14);
                cardImageIds.add(R.drawable.ic_l78_15);
                cardImageIds.add(R.drawable.ic_l78_1);
                cardImageIds.add(R.drawable.ic_l78_2);
                cardImageIds.add(R.drawable.ic_l78_3);
                cardImageIds.add(R.drawable.ic_l78_4);
                cardImageIds.add(R.drawable.ic_l78_5);
                cardImageIds.add(R.drawable.ic_l78_6);
                cardImageIds.add(R.drawable.ic_l78_7);
                cardImageIds.add(R.drawable.ic_l78_8);
                cardImageIds.add(R.drawable.ic_l78_9);
                cardImageIds.add(R.drawable.ic_l78_10);
                cardImageIds.add(R.drawable.ic_l78_11);
                cardImageIds.add(R.drawable.ic_l78_12);
                cardImageIds.add(R.drawable.ic_l78_13);
                cardImageIds.add(R.drawable.ic_l78_14);
                cardImageIds.add(R.drawable.ic_l78_15);
                rowCount = 6;
                columnCount = 5;
            } else {
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);

                maxTime = laterRoundDuration;
                // Later rounds: 21 images twice each gives 42 ids, exactly filling the 7x6 grid
                // set below.
                cardImageIds.add(R.drawable.ic_l78_1);
                cardImageIds.add(R.drawable.ic_l78_2);
                cardImageIds.add(R.drawable.ic_l78_3);
                cardImageIds.add(R.drawable.ic_l78_4);
                cardImageIds.add(R.drawable.ic_l78_5);
                cardImageIds.add(R.drawable.ic_l78_6);
                cardImageIds.add(R.drawable.ic_l78_7);
                cardImageIds.add(R.drawable.ic_l78_8);
                cardImageIds.add(R.drawable.ic_l78_9);
                cardImageIds.add(R.drawable.ic_l78_10);
                cardImageIds.add(R.drawable.ic_l78_11);
                cardImageIds.add(R.drawable.ic_l78_12);
                cardImageIds.add(R.drawable.ic_l78_13);
                cardImageIds.add(R.drawable.ic_l78_14);
                cardImageIds.add(R.drawable.ic_l78_15);
                cardImageIds.add(R.drawable.ic_l78_16);
                cardImageIds.add(R.drawable.ic_l78_17);
                cardImageIds.add(R.drawable.ic_l78_18);
                cardImageIds.add(R.drawable.ic_l78_19);
                cardImageIds.add(R.drawable.ic_l78_20);
                cardImageIds.add(R.drawable.ic_l78_21);

                cardImageIds.add(R.drawable.ic_l78_1);
                cardImageIds.add(R.drawable.ic_l78_2);
                cardImageIds.add(R.drawable.ic_l78_3);
                cardImageIds.add(R.drawable.ic_l78_4);
                cardImageIds.add(R.drawable.ic_l78_5);
                cardImageIds.add(R.drawable.ic_l78_6);
                cardImageIds.add(R.drawable.ic_l78_7);
                cardImageIds.add(R.drawable.ic_l78_8);
                cardImageIds.add(R.drawable.ic_l78_9);
                cardImageIds.add(R.drawable.ic_l78_10);
                cardImageIds.add(R.drawable.ic_l78_11);
                cardImageIds.add(R.drawable.ic_l78_12);
                cardImageIds.add(R.drawable.ic_l78_13);
                cardImageIds.add(R.drawable.ic_l78_14);
                cardImageIds.add(R.drawable.ic_l78_15);
                cardImageIds.add(R.drawable.ic_l78_16);
                cardImageIds.add(R.drawable.ic_l78_17);
                cardImageIds.add(R.drawable.ic_l78_18);
                cardImageIds.add(R.drawable.ic_l78_19);
                cardImageIds.add(R.drawable.ic_l78_20);
                cardImageIds.add(R.drawable.ic_l78_21);

                rowCount = 7;
                columnCount = 6;
            }
            // Integer division gives 30/2 = 15 or 42/2 = 21 pairs; this relies on the id list
            // having exactly two entries per image.
            pairsRemaining = (rowCount * columnCount) / 2;
            roundText = getRoundText();
            tapToContinueView.setText("");
            timeUpPending = false;
            // Clearing roundEnded here re-enables the timer task and click handling for the new
            // round.
            roundEnded = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level78 next rules");
        }
    }

    private void populateCards() {
        try {
            // Shuffling the ids rather than the views keeps the grid layout fixed while
            // randomizing which picture lands where.
            Collections.shuffle(cardImageIds);

            for (int i = 0; i < cardViews.size(); i++) {
                // Assumes there are at least as many ids as cards; a shorter list would throw
                // inside this loop, and the catch reports it.
                cardViews.get(i).setBackgroundImage(cardImageIds.get(i));
            }
        } catch (Throwable e) {
            Logger.reportException(e, "populateAll Level78Fragment", true);
        }
    }

    private void resetCards() {
        for (Level78CardView level78CardView : cardViews)
            level78CardView.reset();
    }

    /**
     * If a timer has been running for this round, a new one is started from the saved elapsedTicks
     * so time spent blocked is not counted.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null) {
            if (!timeUpPending)
                startTimer(elapsedTicks);
        }
    }

    @Override
    public void onCardDeselected(Level78CardView level78CardView) {
        // A deselected card that is not the first selection is treated as the second one.
        if (firstSelectedCard == level78CardView)
            firstSelectedCard = null;
        else
            secondSelectedCard = null;
    }

    @Override
    public void calculateStars() {
        // Fewer ticks used across both rounds gives more stars
        int totalLimit = firstRoundDuration + laterRoundDuration;
        // Both rounds must have recorded a score by now, either from roundEndListener or from
        // passRoundWithMaximum.
        int totalTicks = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (totalTicks < totalLimit * 0.68) {
            starCount = 5;
        } else if (totalTicks < totalLimit * 0.75) {
            starCount = 4;
        } else if (totalTicks < totalLimit * 0.85) {
            starCount = 3;
        } else if (totalTicks < totalLimit * 0.90) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only the top rating gets the praise message; every other rating gets the generic
        // be-faster text.
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Because setupNextRound increments currentRound, decrementing here replays the same
            // round, and setting it to 0 restarts from round one.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // The grid is not built here; nextRound does that after the rules message, using the sizes
        // setupNextRound just set.
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Any timer left from the previous round is discarded; a new one starts only when the
        // zoom-in animation completes through roundStartListener.
        if (timer != null) timer.cancel();
        timer = null;
        buildCardGrid();
        resetCards();
        populateCards();
        cardAnimator.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                switch (currentRound) {
                    case 1:
                        // Records 35% of the round's limit, truncated to int. If both rounds are
                        // passed this way the total is about 0.35 of totalLimit, which is under
                        // the 0.68 threshold and gives 5 stars.
                        roundScores.put(1, (int) (firstRoundDuration * 0.35));

                        break;
                    case 2:
                        roundScores.put(2, (int) (laterRoundDuration * 0.35));

                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level78Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Setting roundEnded makes any still-scheduled timer task cancel itself on its next tick,
        // and removing card callbacks stops cards from calling back into this fragment.
        releaseViews();

        callback = null;
        roundEnded = true;
        wrongView = null;
        if (cardViews != null) {
            for (Level78CardView level78CardView : cardViews)
                level78CardView.setCallBack(null);
            cardViews.clear();
        }

        firstSelectedCard = null;
        secondSelectedCard = null;
    }

    @Override
    public void onLevelStop() {
        // Only cancels the timer; elapsedTicks keeps its value so onPauseBlocked can resume
        // counting from it.
        super.onLevelStop();
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onClick(View view) {
        // After a round has ended, a tap is acted on only when timeUpPending is set, and the tap
        // then opens the failure screen.
        if (roundEnded) {
            if (timeUpPending) {
                timeUpPending = false;
                showFailedScreen();
            }
        } else {
            if (view.getId() != R.id.relativeLayout) {
                if (view == null) {
                    if (isNewRound) {
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its listeners are built only once and reused later, while the progress bar
        // is reset on every call.
        if (rootView == null) {
            initScores();

            levelNumber = 78;
            totalRounds = 2;

            rootView = inflater.inflate(R.layout.fragment_level78, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onCardBlockedTap(Level78CardView level78CardView) {
        Logger.logTrace("onBlockedCardClicked");
    }

    @Override
    public synchronized void onCardSelected(Level78CardView cardView) {
        if (firstSelectedCard == null) {
            firstSelectedCard = cardView;
        } else if (secondSelectedCard == null) {
            secondSelectedCard = cardView;
        } else {
            // The card that was second is visibly deselected before the new card takes its place.
            secondSelectedCard.setIsSelected(false);
            secondSelectedCard = cardView;
        }
        if (firstSelectedCard != null && secondSelectedCard != null) {
            if (firstSelectedCard.getBackgroundImage() == secondSelectedCard.getBackgroundImage()) {
                pairsRemaining--;
                firstSelectedCard.setIsDisabled();
                secondSelectedCard.setIsDisabled();

                if (pairsRemaining == 0) {
                    // The last match ends the round: the timer is stopped so elapsedTicks stays at
                    // the ticks used, and all cards are blocked against further taps.
                    roundEnded = true;
                    timer.cancel();
                    blockAllCards();
                    // The 600 ms delay lets the final pair's disabled state show before the grid
                    // zooms out. roundEndListener then stores elapsedTicks as this round's score.
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Activity activity = getActivity();
                            if (activity == null) {
                                return;
                            }
                            cardAnimator.animate(roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                    }, 600);
                }
            } else {
                firstSelectedCard.playSwingAnimation();
                secondSelectedCard.playSwingAnimation();
            }
            // Both slots are cleared after every comparison, so the next tap always starts a new
            // pair.
            firstSelectedCard = null;
            secondSelectedCard = null;
        }
    }

}
