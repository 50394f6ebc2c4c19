/*
 * Runs a two-round, timed memory-matching level in which the player finds the 12 image pairs
 * hidden among 24 shuffled cards. startRound calls prepareNextRound to set up the round's texts,
 * images and time limit, then asks the callback to show the round message. nextRound builds the
 * card grid, fills it and zooms the cards in, and the end of that animation starts the Timer. Card
 * callbacks compare selected pairs, and the last match cancels the timer and zooms the cards out
 * before the round's ticks are recorded. The timer thread and the UI thread share roundEnded,
 * elapsedTicks and animating, and whichever sets roundEnded first decides whether the round is won
 * or failed.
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
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

public class Level94Fragment extends BaseLevelFragment implements View.OnClickListener, Level94CardView.Callback {

    /**
     * The two cards being compared: onCardSelected fills them in order and clears both after every
     * comparison, matched or not.
     */
    private Level94CardView firstSelectedCard = null;
    private Level94CardView secondSelectedCard = null;

    /**
     * Card views in layout order, one horizontal line after another; card i receives cardImages
     * element i in shuffleAndPopulateCards.
     */
    private List<Level94CardView> cards;
    /**
     * The round's 24 drawable ids, each listed twice so that every image forms exactly one pair on
     * the grid.
     */
    private List<Integer> cardImages;

    /**
     * Replaced on every startTimer call, which cancels the previous Timer first, so only one tick
     * task runs at a time.
     */
    private Timer timer;

    /**
     * While true, a tap after the round has ended opens the failed screen, and a resume from pause
     * does not restart the timer.
     */
    private boolean tapPending = false;
    /**
     * True from prepareNextRound until the zoom-in animation ends; it keeps onPauseBlocked from
     * starting a timer before the round has begun.
     */
    private boolean animating = false;

    /**
     * Round lengths in timer ticks: tickInterval is the Timer period in milliseconds, so with a
     * 100 ms tick the first round allows 62000 / 100 = 620 ticks.
     */
    private final int firstRoundTime = 62000 / tickInterval;
    private final int secondRoundTime = 62500 / tickInterval;

    /**
     * buildCardGrid makes `columns` horizontal lines holding `rows` cards each, 6 × 4 = 24 cards,
     * which must equal the size of cardImages.
     */
    private int columns = 6;
    private int rows = 4;
    /**
     * Counts down on each match; it starts at columns * rows / 2 = 12, and reaching 0 wins the
     * round.
     */
    private int pairsLeft;

    /**
     * Set when a round is prepared; onClick returns early on a background tap while this is false.
     */
    private boolean roundActive;

    /**
     * Rebuilt for every new grid because it is constructed with the current card list and
     * dimensions.
     */
    private CardAnimator cardAnimator;

    /**
     * Shared listeners created once in initViews: zoom-in end starts the timer, a won zoom-out
     * records the score, and a time-up zoom-out shows the failed screen.
     */
    private AnimationListener startTimerListener;
    private AnimationListener levelWonListener;
    private AnimationListener timeUpListener;


    private void showFailedScreen() {
        try {
            // The fragment may already be detached when the time-up animation ends, and getString
            // needs an attached fragment.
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

    private void onRoundEnded() {
        // After the last round the stars are computed from both recorded scores; otherwise the
        // next round is prepared and its message shown.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            animating = false;
            startRound();
        }
    }

    private void buildCardGrid() {
        // Old card views stop reporting to this fragment before they are discarded, so stale
        // callbacks cannot change the selection or pairsLeft.
        for (Level94CardView card : cards) {
            card.setCallBack(null);
        }
        cards.clear();
        LinearLayout linearLayout = (LinearLayout) rootView
                .findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.removeAllViews();
        linearLayout.removeAllViewsInLayout();

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        RevealLinearLayout linearLayouts = null;
        Level94CardView cardView = null;
        // Each outer pass adds one weighted horizontal line to the vertical container, and each
        // inner pass adds one weighted card to that line, so all cards share the space equally.
        for (int i = 0; i < columns; i++) {
            linearLayouts = new RevealLinearLayout(activity);
            linearLayouts.setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            linearLayouts.setLayoutParams(layoutParams);
            for (int j = 0; j < rows; j++) {
                cardView = (Level94CardView) LayoutInflater.from(getActivity()).inflate(R.layout.level94_cardview, null, false);
                cardView.setCallBack(Level94Fragment.this);
                RevealManager manager = new RevealManager();
                manager.setStartValue(1);
                manager.setEndValue(1000);
                cardView.setViewRevealManager(manager);
                LayoutParams cardParams = new LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(cardParams);
                cardView.setOnClickListener(this);
                linearLayouts.addView(cardView);
                cards.add(cardView);
            }
            linearLayout.addView(linearLayouts);
        }

        // The previous animator is reset before it is replaced, because it still refers to the
        // discarded card views.
        if (cardAnimator != null) cardAnimator.reset();
        cardAnimator = new CardAnimator(columns, rows, cards);
        cardAnimator.setDuration(450);
        cardAnimator.setDelay(450);
    }


    private void startTimer(int ticks) {
        // Passing a saved tick count resumes the progress from where it stopped; nextRound's
        // animation passes 0 for a fresh round.
        elapsedTicks = ticks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The first tick runs immediately (delay 0) and then every tickInterval milliseconds on
        // the Timer's own thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set when the last pair matches, on release or by time-up, and
                // isStopped is set when the level stops; either one ends this task on its next
                // tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Example: with maxTime 620, the 620th tick reaches the limit, and time-up
                // handling moves to the UI thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded == false) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // This is checked again on the UI thread because a final match
                                    // can set roundEnded between the tick and this runnable, and
                                    // the round must not be both won and failed.
                                    if (roundEnded == false) {
                                        roundEnded = true;

                                        // Blocking the cards first stops any selection while they
                                        // zoom out; the failed screen appears when timeUpListener
                                        // sees the animation end.
                                        blockAllCards();

                                        activity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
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


    private void blockAllCards() {
        for (Level94CardView card : cards) {
            card.setIsBlocked(true);
        }
    }

    private void initViews() {

        startTimerListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The round clock starts only once every card is visible, so the intro animation
                // does not use up the player's time.
                startTimer(0);
                animating = false;
            }
        };

        levelWonListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The score is the number of ticks used, so a lower value means a faster round;
                // calculateStars reads keys 1 and 2.
                roundScores.put(currentRound, elapsedTicks);
                onRoundEnded();
            }
        };

        timeUpListener = new AnimationListener() {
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

        // Keyed by round number (1 and 2), one entry per finished round.
        roundScores = new SparseArray<>(2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // Passed to callback.showMessage with each round's rule screen.
        delay = 10000;
        cards = new ArrayList<>(84);
        cardImages = new ArrayList<>();
        random = new Random();

        View relativeLayout = rootView.findViewById(R.id.relativeLayout);
        relativeLayout.setOnClickListener(this);
    }

    /**
     * Called once per round; it advances currentRound, so restartRound steps the counter back
     * first to replay a round.
     */
    private void prepareNextRound() {
        try {
            currentRound++;
            // The timer stays off during setup: onPauseBlocked checks this flag, and the zoom-in
            // end clears it.
            animating = true;
            roundActive = true;
            cardImages.clear();
            ruleText = getString(R.string.level78_rule);
            // Round 1 uses images 1 to 12 and round 2 uses images 13 to 24, each list holding 24
            // entries to match the 6 × 4 grid.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = firstRoundTime;

                cardImages.add(R.drawable.ic_level280_card1);
                cardImages.add(R.drawable.ic_level280_card2);
                cardImages.add(R.drawable.ic_level280_card3);
                cardImages.add(R.drawable.ic_level280_card4);
                cardImages.add(R.drawable.ic_level280_card5);
                cardImages.add(R.drawable.ic_level280_card6);
                cardImages.add(R.drawable.ic_level280_card7);
                cardImages.add(R.drawable.ic_level280_card8);
                cardImages.add(R.drawable.ic_level280_card9);
                cardImages.add(R.drawable.ic_level280_card10);
                cardImages.add(R.drawable.ic_level280_card11);
                cardImages.add(R.drawable.ic_level280_card12);
                cardImages.add(R.drawable.ic_level280_card1);
                cardImages.add(R.drawable.ic_level280_card2);
                cardImages.add(R.drawable.ic_level280_card3);
                cardImages.add(R.drawable.ic_level280_card4);
                cardImages.add(R.drawable.ic_level280_card5);
                cardImages.add(R.drawable.ic_level280_card6);
                cardImages.add(R.drawable.ic_level280_card7);
                cardImages.add(R.drawable.ic_level280_card8);
                cardImages.add(R.drawable.ic_level280_card9);
                cardImages.add(R.drawable.ic_level280_card10);
                cardImages.add(R.drawable.ic_level280_card11);
                cardImages.add(R.drawable.ic_level280_card12);

                columns = 6;
                rows = 4;
            } else {
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = secondRoundTime;

                cardImages.add(R.drawable.ic_level280_card13);
                cardImages.add(R.drawable.ic_level280_card14);
                cardImages.add(R.drawable.ic_level280_card15);
                cardImages.add(R.drawable.ic_level280_card16);
                cardImages.add(R.drawable.ic_level280_card17);
                cardImages.add(R.drawable.ic_level280_card18);
                cardImages.add(R.drawable.ic_level280_card19);
                cardImages.add(R.drawable.ic_level280_card20);
                cardImages.add(R.drawable.ic_level280_card21);
                cardImages.add(R.drawable.ic_level280_card22);
                cardImages.add(R.drawable.ic_level280_card23);
                cardImages.add(R.drawable.ic_level280_card24);
                cardImages.add(R.drawable.ic_level280_card13);
                cardImages.add(R.drawable.ic_level280_card14);
                cardImages.add(R.drawable.ic_level280_card15);
                cardImages.add(R.drawable.ic_level280_card16);
                cardImages.add(R.drawable.ic_level280_card17);
                cardImages.add(R.drawable.ic_level280_card18);
                cardImages.add(R.drawable.ic_level280_card19);
                cardImages.add(R.drawable.ic_level280_card20);
                cardImages.add(R.drawable.ic_level280_card21);
                cardImages.add(R.drawable.ic_level280_card22);
                cardImages.add(R.drawable.ic_level280_card23);
                cardImages.add(R.drawable.ic_level280_card24);

                columns = 6;
                rows = 4;
            }
            // 6 * 4 / 2 = 12 pairs, matching the 12 distinct images added above.
            pairsLeft = columns * rows / 2;
            roundText = getRoundText();
            tapToContinueView.setText("");
            tapPending = false;
            roundEnded = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level94 next rules");
        }

    }


    private void shuffleAndPopulateCards() {
        try {
            // Shuffling the pair list before assigning it by index places the two copies of each
            // image at random positions; a list shorter than the card list would throw and be
            // logged.
            Collections.shuffle(cardImages);
            for (int i = 0; i < cards.size(); i++) {
                cards.get(i).setBackgroundImage(cardImages.get(i));
            }
        } catch (Throwable e) {
            Logger.logException(e, "populateAll");
        }
    }

    private void resetCards() {
        for (Level94CardView card : cards) {
            card.reset();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A paused round resumes from the saved tick count on a new Timer, unless a tap is
        // pending.
        // Not while the cards animate in: the animation's end starts the round's timer.
        if (timer != null && !tapPending && !animating) {
            // The saved tick count is kept, so the progress bar continues rather than restarting.
            startTimer(elapsedTicks);
        }
    }

    /**
     * Calculates the stars from the time spent in both rounds.
     */
    @Override
    public void calculateStars() {
        // Example: if the two limits totalled 1000 ticks, using under 680 ticks gives 5 stars,
        // under 750 gives 4, under 850 gives 3, under 900 gives 2, and anything else gives 1.
        int sum = firstRoundTime + secondRoundTime;
        // Both rounds must have stored a score, from levelWonListener or from
        // passRoundWithMaximum, before this runs.
        int sumElapsedTime = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (sumElapsedTime < sum * 0.68) {
            starCount = 5;
        } else if (sumElapsedTime < sum * 0.75) {
            starCount = 4;
        } else if (sumElapsedTime < sum * 0.85) {
            starCount = 3;
        } else if (sumElapsedTime < sum * 0.90) {
            starCount = 2;
        }
    }

    /**
     * Returns the message shown at the end of the level.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * Replays the current round when the flag is set, otherwise starts again
     * from the first round.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareNextRound will add one again, so decrementing replays the same round and
            // zeroing starts at round 1.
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
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Runs after the round message: it builds a fresh grid, clears card state, assigns images
        // and zooms in, and startTimerListener starts the timer when the animation ends.
        buildCardGrid();
        resetCards();
        shuffleAndPopulateCards();
        cardAnimator.animate(startTimerListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // A score of 67% of the limit in each round stays below the 68% threshold in
                    // calculateStars, so levels passed this way get 5 stars.
                    roundScores.put(1, (int) (firstRoundTime * 0.67));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundTime * 0.67));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level94Fragment");
        }
    }


    /*
     * Clears the references held by this level.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended makes a tick task that is still running cancel itself on its
        // next run.
        roundEnded = true;
        if (timer != null) timer.cancel();
        wrongView = null;
        if (cards != null) {
            for (Level94CardView card : cards) {
                // Cards are detached from this fragment so that their callbacks cannot reach it
                // after release.
                card.setCallBack(null);
            }
            cards.clear();
        }
        firstSelectedCard = null;
        secondSelectedCard = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onCardBlockedTap(Level94CardView card) {
        Logger.logTrace("onBlockedCardClicked");
    }

    @Override
    public void onCardDeselected(Level94CardView card) {
        // Only the slot holding this card is cleared; a card that is neither first nor second
        // clears the second slot.
        if (firstSelectedCard == card) {
            firstSelectedCard = null;
        } else {
            secondSelectedCard = null;
        }
    }

    @Override
    public void onClick(View v) {
        // After a round ends, the first pending tap opens the failed screen, and tapPending is
        // cleared so that only one tap does so.
        if (roundEnded) {
            if (tapPending) {
                tapPending = false;
                showFailedScreen();
            }
        } else if (v.getId() == R.id.relativeLayout || v == null) {

            if (roundActive != true) {
                return;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view and its fields are created once and reused when the view is created again;
        // only the progress bar and arguments are refreshed each time.
        if (rootView == null) {
            initScores();
            // This level's number and its two rounds are set before initViews and before any round
            // starts.
            levelNumber = 280;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level94, container, false);

            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public synchronized void onCardSelected(Level94CardView card) {
        if (firstSelectedCard == null) {
            firstSelectedCard = card;
        } else {
            if (secondSelectedCard == null) {
                secondSelectedCard = card;
            } else {
                // When both slots are already full, the second card is deselected and replaced by
                // the new one, while the first card is kept.
                secondSelectedCard.setIsSelected(false);
                secondSelectedCard = card;
            }
        }
        if (firstSelectedCard == null || secondSelectedCard == null) {
            return;
        }

        // A pair matches when both cards hold the same drawable id, since each id appears exactly
        // twice in the round.
        if (firstSelectedCard.getBackgroundImage() == secondSelectedCard.getBackgroundImage()) {
            firstSelectedCard.setIsDisabled();
            secondSelectedCard.setIsDisabled();
            if (--pairsLeft == 0) {
                // Setting roundEnded before cancelling stops the tick thread from also starting
                // the time-up path for this round.
                roundEnded = true;
                timer.cancel();

                blockAllCards();

                // The 600 ms delay lets the last matched pair show before the zoom-out, and the
                // activity check skips the animation if the fragment has been detached.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Activity activity = getActivity();
                        if (activity == null) return;

                        cardAnimator.animate(levelWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                    }
                }, 600);
            }
        } else {
            // On a mismatch both cards swing, and the selection is then cleared below so that the
            // next tap starts a new pair.
            firstSelectedCard.playSwingAnimation();
            secondSelectedCard.playSwingAnimation();
        }
        firstSelectedCard = null;
        secondSelectedCard = null;
    }

}
