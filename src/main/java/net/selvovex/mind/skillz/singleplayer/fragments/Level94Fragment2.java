/*
 * Runs a two-round, timed pair-matching game: each round deals a 4 by 3 grid of cards holding six
 * image pairs, and the player must match every pair before a tick limit runs out. startRound
 * prepares the round's images, limit and texts, then shows the rule message; nextRound builds the
 * grid, shuffles the images onto the cards and plays the deal animation, whose end starts the
 * timer. onCardSelected compares each pair of picks. Clearing all pairs stops the timer and
 * records the elapsed ticks as the round score, while reaching the limit blocks the cards and
 * leads to the failed screen. After the last round, the stars come from the sum of both rounds'
 * ticks.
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
 * Acts as the click listener for the cards and the background layout, and as the callback the card
 * views use to report selection, deselection and taps on blocked cards.
 */
public class Level94Fragment2 extends BaseLevelFragment implements View.OnClickListener, Level94CardView.Callback {

    private boolean roundActive;

    // shuffled list of card images
    private List<Integer> cardImages;

    // card views
    private List<Level94CardView> cards;

    /**
     * The constructor sets 6 by 4, but setupNextRound sets 4 by 3 before any grid is built, so the
     * grid holds 12 cards, matching the 12 entries in cardImages.
     */
    private int rowCount, columnCount;

    // tracking pairs left to match
    private int pairsLeft;

    // selected cards
    private Level94CardView firstCard;
    /**
     * Holds the second pick until the two picks are compared; onCardSelected clears both slots
     * after every comparison.
     */
    private Level94CardView secondCard;
    /**
     * A new Timer is made on each startTimer call; it is cancelled on a match, on level stop and
     * on release.
     */
    private Timer timer;

    /**
     * The three animation listeners are created once in initViews and handed to
     * cardAnimator.animate; their end callbacks drive the round flow.
     */
    private Animation.AnimationListener timeUpListener;
    private Animation.AnimationListener matchListener;
    private Animation.AnimationListener restartListener;

    private CardAnimator cardAnimator;

    /**
     * When set, a tap after the round ended opens the failed screen, and onPauseBlocked does not
     * resume the timer.
     */
    private boolean timeUpPending = false;

    /**
     * True from setupNextRound until the deal animation ends, so a resume during the deal does not
     * start a second timer before restartListener starts it.
     */
    private boolean animating = false;

    /**
     * Limits are in ticks: the timer period is tickInterval milliseconds, so 62000 / tickInterval
     * ticks make 62 seconds; the second round gets half a second more.
     */
    private final int firstRoundLimit = 62000 / tickInterval;
    private final int secondRoundLimit = 62500 / tickInterval;

    public Level94Fragment2() {
        super();
        rowCount = 6;
        columnCount = 4;
    }

    /**
     * Guarded by isAdded because it is reached from an animation end or a late tap, when the
     * fragment may no longer be attached and getString would fail.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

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
     * Called from matchListener after the score is stored. After the last round it rates the
     * level; otherwise it clears animating and shows the next round's message.
     */
    private void onRoundEnded() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            animating = false;
            startRound();
        }
    }

    /**
     * Tears down the previous grid and builds rowCount rows of columnCount cards. Old cards lose
     * their callback so detached views cannot report picks. Cards are added to the list row by
     * row, the order CardAnimator relies on with the same counts.
     */
    private void buildCardGrid() {
        for (final Level94CardView card : cards) {
            card.setCallBack(null);
        }
        cards.clear();
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.removeAllViews();
        linearLayout.removeAllViewsInLayout();
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();

        for (int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = new RevealLinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // A weight of 1 on each row, and later on each card, shares the space equally across
            // the grid.
            paramsLayout.weight = 1;
            rowLayout.setLayoutParams(paramsLayout);

            for (int j = 0; j < columnCount; j++) {
                // Inflated without a parent, so the layout params are set explicitly below.
                Level94CardView card = (Level94CardView) LayoutInflater.from(getActivity()).inflate(R.layout.level94_cardview, null, false);
                card.setCallBack(this);
                RevealManager animatorReveal = new RevealManager();
                animatorReveal.setStartValue(1f);
                animatorReveal.setEndValue(1000f);
                card.setViewRevealManager(animatorReveal);
                LinearLayout.LayoutParams paramsCard = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                paramsCard.weight = 1;
                paramsCard.setMargins(margin, margin, margin, margin);
                paramsCard.gravity = Gravity.CENTER;
                card.setLayoutParams(paramsCard);
                card.setOnClickListener(this);
                rowLayout.addView(card);
                cards.add(card);
            }

            linearLayout.addView(rowLayout);
        }

        // The old animator is reset before being replaced, so it does not keep animating cards
        // that were just removed.
        if (cardAnimator != null) {
            cardAnimator.reset();
        }

        cardAnimator = new CardAnimator(rowCount, columnCount, cards);
        cardAnimator.setDuration(450);
        cardAnimator.setDelay(450);
    }

    /**
     * startTicks is a tick count: zero for a fresh round, or the current elapsedTicks to resume
     * after a pause. The bar's max equals maxTime so it is full exactly at the time limit.
     */
    private void startTimer(int startTicks) {

        // Any earlier timer is cancelled first, so only one task ticks at a time.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Each tick checks the shared flags, so ending the round, stopping the level or
                // releasing the fragment stops the task on its next run.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                // Pre-increment: the first run, at zero delay, already shows progress 1, and the
                // limit is hit on the run where elapsedTicks reaches maxTime.
                progressBar.setProgress(++elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because the last match may
                                    // set roundEnded there after the timer thread's check; only
                                    // one of the two endings may run.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        blockAllCards();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The zoom-out plays in the reverse direction of the
                                                // deal, and its end shows the failed screen through
                                                // timeUpListener.
                                                cardAnimator.animate(timeUpListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Blocked cards report taps through onCardBlockedTap instead of being selected.
     */
    private void blockAllCards() {
        for (Level94CardView card : cards) {
            card.setIsBlocked(true);
        }
    }

    private void initViews() {

        restartListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The timer starts from zero only once the deal animation has ended, so the deal
                // time does not count toward the score.
                startTimer(0);
                animating = false;
            }
        };


        matchListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The score is the number of ticks used, so a lower value is better.
                roundScores.put(currentRound, elapsedTicks);
                onRoundEnded();
            }
        };

        timeUpListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showFailedScreen();
            }
        };

        // Keyed by round number, 1 and 2, which calculateStars reads.
        roundScores = new SparseArray<>(2);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        // Passed to showMessage with the round's texts.
        delay = 10000;

        cards = new ArrayList<>(84);
        cardImages = new ArrayList<>();

        random = new Random();

        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Increments currentRound first, which is why restartRound lowers it before calling
     * startRound. Both rounds use the same six images, each added twice, so every image has
     * exactly one partner.
     */
    private void setupNextRound() {
        try {
            currentRound++;
            animating = true;
            roundActive = true;
            cardImages.clear();
            ruleText = getString(R.string.level78_rule);
            if (currentRound == 1) {
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);

                maxTime = firstRoundLimit;
                cardImages.add(R.drawable.ic_grey_square_1);
                cardImages.add(R.drawable.ic_grey_square_2);
                cardImages.add(R.drawable.ic_grey_square_3);
                cardImages.add(R.drawable.ic_grey_square_4);
                cardImages.add(R.drawable.ic_grey_square_5);
                cardImages.add(R.drawable.ic_grey_square_6);

                cardImages.add(R.drawable.ic_grey_square_1);
                cardImages.add(R.drawable.ic_grey_square_2);
                cardImages.add(R.drawable.ic_grey_square_3);
                cardImages.add(R.drawable.ic_grey_square_4);
                cardImages.add(R.drawable.ic_grey_square_5);
                cardImages.add(R.drawable.ic_grey_square_6);

                rowCount = 4;
                columnCount = 3;
            } else {
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);

                maxTime = secondRoundLimit;

                cardImages.add(R.drawable.ic_grey_square_1);
                cardImages.add(R.drawable.ic_grey_square_2);
                cardImages.add(R.drawable.ic_grey_square_3);
                cardImages.add(R.drawable.ic_grey_square_4);
                cardImages.add(R.drawable.ic_grey_square_5);
                cardImages.add(R.drawable.ic_grey_square_6);

                cardImages.add(R.drawable.ic_grey_square_1);
                cardImages.add(R.drawable.ic_grey_square_2);
                cardImages.add(R.drawable.ic_grey_square_3);
                cardImages.add(R.drawable.ic_grey_square_4);
                cardImages.add(R.drawable.ic_grey_square_5);
                cardImages.add(R.drawable.ic_grey_square_6);

                rowCount = 4;
                columnCount = 3;
            }
            // With the 4 by 3 grid, 12 / 2 gives 6 pairs to clear.
            pairsLeft = rowCount * columnCount / 2;
            roundText = getRoundText();
            tapToContinueView.setText("");
            timeUpPending = false;
            // Clearing roundEnded re-enables clicks and lets the new timer task run.
            roundEnded = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level94 next rules");
        }
    }

    /**
     * Images are shuffled, then assigned to the cards by index, so the list needs at least as many
     * entries as there are cards (12 each here). Any exception is logged and swallowed.
     */
    private void shuffleCards() {
        try {
            Collections.shuffle(cardImages);

            for (int i = 0; i < cards.size(); i++) {
                cards.get(i).setBackgroundImage(cardImages.get(i));
            }
        } catch (Throwable t) {
            Logger.logException(t, "populateAll");
        }
    }

    private void resetAllCards() {
        for (Level94CardView card : cards) {
            card.reset();
        }
    }

    /**
     * Resumes the round timer from the tick it had reached, unless a time-up screen is already
     * pending or the deal, which starts the timer, is still running.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !timeUpPending && !animating) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // Example: with a 100 ms tickInterval the limits are 620 and 625 ticks, so the maximum is
        // 1245. A total under 846.6 earns 5 stars, under 933.75 earns 4, under 1058.25 earns 3,
        // under 1120.5 earns 2, and anything else earns 1.
        int totalScoreForMaxStars = firstRoundLimit + secondRoundLimit;
        int totalScore = roundScores.get(1) + roundScores.get(2);

        starCount = 1;

        if (totalScore < 0.68 * totalScoreForMaxStars) {
            starCount = 5;
        } else if (totalScore < 0.75 * totalScoreForMaxStars) {
            starCount = 4;
        } else if (totalScore < 0.85 * totalScoreForMaxStars) {
            starCount = 3;
        } else if (totalScore < 0.90 * totalScoreForMaxStars) {
            starCount = 2;
        }
    }

    /**
     * Only a 5-star result gets the good-eye message; every other result gets the be-faster
     * message.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return getString(R.string.you_have_good_eye);
        return getBeFasterMessage();
    }

    /**
     * Try again lowers the round so setupNextRound's increment replays the same round; otherwise
     * the count goes back to 0 and play starts from round 1.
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

    @Override
    public void startRound() {
        // Only prepares the round and shows its message; the grid and the timer start later, in
        // nextRound.
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Order matters: the grid is built first, cards are reset before images are assigned, and
        // the deal animation runs last; its listener then starts the timer.
        buildCardGrid();
        resetAllCards();
        shuffleCards();
        cardAnimator.animate(restartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Stores 0.67 of the round's limit as its score, which is under the 0.68 five-star line.
     * Example: 620 and 625 ticks give 415 and 418 after the int cast, a total of 833, under 846.6,
     * so 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundLimit * 0.67));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundLimit * 0.67));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level94Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded lets a running timer task cancel itself and makes onClick ignore
        // further taps.
        roundEnded = true;
        if (timer != null) timer.cancel();
        wrongView = null;
        if (cards != null) {
            for (Level94CardView card : cards) {
                card.setCallBack(null);
            }
        }
        cards.clear();
        firstCard = null;
        secondCard = null;
    }

    /**
     * The timer is only cancelled here; onPauseBlocked later restarts it from the tick it had
     * reached.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onCardBlockedTap(Level94CardView card) {
        Logger.logTrace("onBlockedCardClicked");
    }

    /**
     * Any card that is not the first pick clears the second slot, so deselection keeps the two
     * slots consistent.
     */
    @Override
    public void onCardDeselected(Level94CardView card) {
        if (firstCard == card) {
            firstCard = null;
        } else {
            secondCard = null;
        }
    }

    @Override
    public void onClick(View view) {
        // After the round has ended, a tap shows the failed screen only while one is pending, and
        // is otherwise ignored.
        if (roundEnded) {
            if (timeUpPending) {
                timeUpPending = false;
                showFailedScreen();
            }
            return;
        }

        if (view.getId() != R.id.relativeLayout && view == null) {
            boolean active = roundActive;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is built only once; a later call reuses it with its state and only resets
        // the progress bar.
        if (rootView == null) {
            initScores();
            levelNumber = 324;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level94, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Fills firstCard and then secondCard. A further pick while both are set unselects the old
     * second card and takes its place. Cards match when their image resource ids are equal.
     */
    @Override
    public synchronized void onCardSelected(Level94CardView flippedCard) {

        if (firstCard == null) {
            firstCard = flippedCard;
        } else {
            if (secondCard == null) {
                secondCard = flippedCard;
            } else {
                secondCard.setIsSelected(false);
                secondCard = flippedCard;
            }
        }

        if (firstCard != null && secondCard != null) {
            if (firstCard.getBackgroundImage() == secondCard.getBackgroundImage()) {
                // Matched cards are disabled, so they stay open and cannot be picked again.
                firstCard.setIsDisabled();
                secondCard.setIsDisabled();
                pairsLeft--;
                // The last pair ends the round: the timer is stopped at the current tick so the
                // score is fixed, and all cards are blocked before the exit animation.
                if (pairsLeft == 0) {
                    roundEnded = true;
                    timer.cancel();
                    blockAllCards();
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The 600 ms delay leaves time for the fragment to detach, so the
                            // animation is skipped when there is no activity.
                            if (getActivity() == null)
                                return;
                            cardAnimator.animate(matchListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                    }, 600);
                }
            } else {
                // A mismatch only shakes both cards; clearing the slots below starts a new pair.
                firstCard.playSwingAnimation();
                secondCard.playSwingAnimation();
            }
            firstCard = null;
            secondCard = null;
        }
    }
}
