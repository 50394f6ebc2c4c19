/*
 * Runs a two-round memory game in which the player must find matching image pairs on an 18-card
 * grid before a tick-based timer runs out. startRound prepares the round's images and shows the
 * rule message; nextRound then builds, resets, shuffles and zooms in the cards, and the end of
 * that animation starts the timer. Each card tap arrives through onCardSelected, which pairs
 * selections and counts down pairsLeft until the round is won, while the timer task ends the round
 * as failed once elapsedTicks reaches maxTime. Round scores are stored as elapsed ticks per round
 * and turned into stars after the last round.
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
 * Acts as both the click listener for the root layout and the callback target for every card it
 * builds, so card callbacks are detached whenever the board is rebuilt or released.
 */
public class Level94Fragment5 extends BaseLevelFragment implements View.OnClickListener, Level94CardView.Callback {

    private boolean roundStarted;

    /**
     * Round limits are counted in timer ticks, not milliseconds: each duration is divided by the
     * inherited tickInterval, with integer division dropping any remainder.
     */
    private final int round1Duration = 52000 / tickInterval;
    private final int round2Duration = 52500 / tickInterval;

    private CardAnimator animationHelper;
    private List<Level94CardView> cardViews;
    private Timer timer;

    /**
     * firstCard and secondCard are the two current selection slots; onCardSelected sets them to
     * null again after every compared pair.
     */
    private Level94CardView firstCard;
    private Level94CardView secondCard;
    /**
     * Starts at columns * rows / 2 each round and reaching zero is the only way a round is won.
     */
    private int pairsLeft;

    private Animation.AnimationListener startTimerListener;
    private Animation.AnimationListener nextRoundListener;
    private Animation.AnimationListener failAnimationListener;

    private List<Integer> cardImages;
    /**
     * These defaults are overwritten by setupNextRound before buildBoard reads them.
     */
    private int rows = 4;
    private int columns = 6;
    private boolean failPending = false;
    private boolean isAnimating = false;


    public Level94Fragment5() {
    }


    /**
     * The isAdded guard comes first because getString needs the fragment to be attached; the
     * failure texts are then handed to the host callback.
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

    private void onRoundEnded() {
        // After the last round the stored per-round scores become stars; otherwise the next round
        // is set up and its message shown.
        if (currentRound == totalRounds) {
            calculateStars();
            String roundTextToShow = getExtraMessage();

            callback.showSuccessScreen(roundTextToShow, starCount);
        } else {
            isAnimating = false;
            startRound();
        }
    }

    private void buildBoard() {
        // Old cards lose their callback before the list is cleared, so a stale view can no longer
        // report taps to this fragment.
        for (Level94CardView cardView : cardViews) {
            cardView.setCallBack(null);
        }
        cardViews.clear();

        LinearLayout lin = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        lin.setOrientation(LinearLayout.VERTICAL);
        lin.removeAllViews();
        lin.removeAllViewsInLayout();

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity context = getActivity();
        LinearLayout innerLinearLayout;

        // Each outer pass adds one horizontal strip holding rows cards, so with columns 6 and rows
        // 3 there are six strips of three, 18 cards in all, stacked in the vertical parent; weight
        // 1 shares the space evenly.
        for (int i = 0; i < columns; i++) {
            innerLinearLayout = new RevealLinearLayout(context);
            innerLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams innerLinearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            innerLinearLayoutParams.weight = 1;
            innerLinearLayout.setLayoutParams(innerLinearLayoutParams);
            for (int j = 0; j < rows; j++) {
                Level94CardView cardView = (Level94CardView) LayoutInflater.from(getActivity())
                        .inflate(R.layout.level94_cardview, null, false);
                cardView.setCallBack(this);

                // Every card gets its own reveal manager running from 1 to 1000.
                RevealManager manager = new RevealManager();
                manager.setStartValue(1.f);
                manager.setEndValue(1000.f);
                cardView.setViewRevealManager(manager);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(layoutParams);
                cardView.setOnClickListener(this);
                innerLinearLayout.addView(cardView);
                cardViews.add(cardView);

            }
            lin.addView(innerLinearLayout);
        }

        // The previous animator is reset before a new one is made for the fresh card list, since
        // the old one still refers to the removed views.
        if (animationHelper != null)
            animationHelper.reset();

        animationHelper = new CardAnimator(columns, rows, cardViews);
        animationHelper.setDuration(450);
        animationHelper.setDelay(450);
    }


    /**
     * The startTicks argument is the starting tick count. Passing a saved elapsedTicks resumes a
     * paused round instead of restarting it. The TimerTask runs off the UI thread, so the failure
     * path hops to the UI thread before touching views.
     */
    private void startTimer(int startTicks) {
        // Any running timer is cancelled first, so a resume never leaves two tasks ticking the
        // same counter.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ending or stopping the level is noticed on the next tick, where the task cancels
                // itself.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // With an initial delay of 0 the first tick runs at once, so starting from 0 shows
                // progress 1 right away.
                elapsedTicks = ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);

                // On timeout roundEnded is checked again on the UI thread, because a final match
                // may have ended the round between the tick and this post.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (!roundEnded) {
                                    roundEnded = true;
                                    disableAllCards();
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            animationHelper.animate(failAnimationListener,
                                                    CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Blocked cards report taps to onCardBlockedTap instead of being selected.
     */
    private void disableAllCards() {
        for (Level94CardView cardView : cardViews) {
            cardView.setIsBlocked(true);
        }
    }


    private void initViews() {
        startTimerListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The timer starts only after the zoom-in ends, so animation time is not counted
                // against the player.
                startTimer(0);
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        nextRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The round's score is the number of ticks used; fewer ticks later earn more
                // stars.
                roundScores.put(currentRound, elapsedTicks);
                onRoundEnded();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        failAnimationListener = new Animation.AnimationListener() {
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

        // Holds one score per round, keyed by round number 1 and 2.
        roundScores = new SparseArray<Integer>(2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // This delay value is what startRound passes to showMessage.
        delay = 10000;
        cardViews = new ArrayList<>(84);
        cardImages = new ArrayList<>();
        random = new Random();

        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

    }


    private void setupNextRound() {
        try {
            // The round number is raised here, so callers that want to replay a round lower it
            // first, as restartRound does.
            currentRound++;

            isAnimating = true;
            roundStarted = true;
            // A leftover timer from the previous attempt is cancelled and cleared; the next timer
            // is created by the zoom-in listener.
            if (timer != null)
                timer.cancel();
            timer = null;
            cardImages.clear();
            ruleText = getString(R.string.level78_rule);


            if (currentRound == 1) {
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = round1Duration;

                // Nine distinct images are each added twice, giving 9 pairs for the 18 cards of a
                // 6 by 3 board.
                cardImages.add(R.drawable.ic_yellow_square_1);
                cardImages.add(R.drawable.ic_yellow_square_3);
                cardImages.add(R.drawable.ic_yellow_square_4);
                cardImages.add(R.drawable.ic_yellow_square_5);
                cardImages.add(R.drawable.ic_yellow_square_6);
                cardImages.add(R.drawable.ic_yellow_square_7);
                cardImages.add(R.drawable.ic_yellow_square_9);
                cardImages.add(R.drawable.ic_yellow_square_10);
                cardImages.add(R.drawable.ic_yellow_square_12);

                cardImages.add(R.drawable.ic_yellow_square_1);
                cardImages.add(R.drawable.ic_yellow_square_3);
                cardImages.add(R.drawable.ic_yellow_square_4);
                cardImages.add(R.drawable.ic_yellow_square_5);
                cardImages.add(R.drawable.ic_yellow_square_6);
                cardImages.add(R.drawable.ic_yellow_square_7);
                cardImages.add(R.drawable.ic_yellow_square_9);
                cardImages.add(R.drawable.ic_yellow_square_10);
                cardImages.add(R.drawable.ic_yellow_square_12);

                columns = 6;
                rows = 3;
            } else {
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = round2Duration;

                cardImages.add(R.drawable.ic_yellow_square_1);
                cardImages.add(R.drawable.ic_yellow_square_3);
                cardImages.add(R.drawable.ic_yellow_square_4);
                cardImages.add(R.drawable.ic_yellow_square_5);
                cardImages.add(R.drawable.ic_yellow_square_6);
                cardImages.add(R.drawable.ic_yellow_square_7);
                cardImages.add(R.drawable.ic_yellow_square_9);
                cardImages.add(R.drawable.ic_yellow_square_10);
                cardImages.add(R.drawable.ic_yellow_square_12);

                cardImages.add(R.drawable.ic_yellow_square_1);
                cardImages.add(R.drawable.ic_yellow_square_3);
                cardImages.add(R.drawable.ic_yellow_square_4);
                cardImages.add(R.drawable.ic_yellow_square_5);
                cardImages.add(R.drawable.ic_yellow_square_6);
                cardImages.add(R.drawable.ic_yellow_square_7);
                cardImages.add(R.drawable.ic_yellow_square_9);
                cardImages.add(R.drawable.ic_yellow_square_10);
                cardImages.add(R.drawable.ic_yellow_square_12);

                columns = 6;
                rows = 3;
            }

            // With 6 columns and 3 rows this gives 9 pairs.
            pairsLeft = columns * rows / 2;

            roundText = getRoundText();
            tapToContinueView.setText("");
            failPending = false;
            roundEnded = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level94 next rules");
        }
    }


    private void shuffleCards() {
        try {
            int img;

            // Shuffling the image list, not the views, randomises where each pair lands; card i
            // takes image i, so the list must hold at least as many entries as there are cards,
            // and a shortfall is caught and logged.
            Collections.shuffle(cardImages);
            for (int i = 0; i < cardViews.size(); i++) {
                img = cardImages.get(i);
                cardViews.get(i).setBackgroundImage(img);
            }
        } catch (Throwable t) {
            Logger.logException(t, "populateAll");
        }
    }


    private void prepareCards() {
        for (Level94CardView cardView : cardViews) {
            cardView.reset();
        }
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // The timer is restarted only if one existed, continuing from the saved elapsedTicks
        // rather than from zero.
        if (timer != null) {
            if (!failPending) { //continue the time which has left
                startTimer(elapsedTicks);
            }
        }
    }


    @Override
    public void calculateStars() {


        // Stars come from the combined ticks of both rounds as a share of the combined limit:
        // below 68% gives 5, below 75% gives 4, below 85% gives 3, below 90% gives 2, otherwise 1.
        // For example, with a limit of 1000 ticks a sum of 700 is 70% and earns 4 stars.
        final int maximumAllowedTime = round1Duration + round2Duration;
        // Both round entries must already be stored; onRoundEnded calls this only after the last
        // round, once each round has put its score.
        int sum = (roundScores.get(1) + roundScores.get(2));
        starCount = 1;

        if (sum < (maximumAllowedTime * 0.68d)) {
            starCount = 5;
        } else if (sum < (maximumAllowedTime * 0.75d)) {
            starCount = 4;
        } else if (sum < (maximumAllowedTime * 0.85d)) {
            starCount = 3;
        } else if (sum < (maximumAllowedTime * 0.9d)) {
            starCount = 2;
        }

    }

    @Override
    public String getExtraMessage() {
        // The praise message is tied to the top rating only; any lower rating gets the be-faster
        // message.
        if (starCount == 5) {
            return (getString(R.string.you_have_good_eye));
        }
        return (getBeFasterMessage());
    }


    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // A tryAgain attempt replays the current round. Otherwise the level restarts from round
            // 1.
            if (tryAgain) {
                // setupNextRound raises the round number again, so going back one here replays the
                // same round, while 0 makes the next call start round 1.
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
        // Setup must run before showMessage because it fills in the header, rule and round texts
        // that the message displays.
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Order matters: cards are built, then reset, then given images, and only then animated
        // in.
        buildBoard();
        prepareCards();
        shuffleCards();

        animationHelper.animate(startTimerListener,
                CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Storing 67% of the limit keeps a skipped round below the 68% line; if both
                    // rounds are skipped the sum is at most 0.67 of the combined limit, and the
                    // int cast only lowers it, so the result is 5 stars.
                    roundScores.put(1, (int) (round1Duration * 0.67));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.67));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level94Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Callbacks and card references are dropped, and roundEnded is set so any timer task still
        // running cancels itself on its next tick.
        releaseViews();
        callback = null;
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
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onCardBlockedTap(Level94CardView cardView) {
        Logger.logTrace("onBlockedCardClicked");
    }

    @Override
    public void onCardDeselected(Level94CardView cardView) {
        // Clears whichever selection slot holds the card; a card in neither slot clears the second
        // slot.
        if (firstCard == cardView)
            firstCard = null;
        else
            secondCard = null;
    }


    @Override
    public void onClick(View view) {
        // After a round has ended, a tap only matters when a failure screen is pending, and the
        // flag is cleared before the screen is shown so a second tap does not show it again.
        if (roundEnded) {
            if (failPending) {
                failPending = false;
                showFailedScreen();
            }
        } else {
            if (view.getId() != R.id.relativeLayout && view == null) {
                if (roundStarted) {

                }
            }

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Views and scores are set up only on first creation; a recreated view reuses rootView,
        // while progress and arguments are handled on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 358;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level94, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(this.getArguments());

        return rootView;
    }


    @Override
    public synchronized void onCardSelected(Level94CardView cardView) {
        // A third selection while both slots are full deselects the second card and takes its
        // place, so the first choice is kept.
        if (firstCard == null)
            firstCard = cardView;
        else if (secondCard == null)
            secondCard = cardView;
        else {
            secondCard.setIsSelected(false);
            secondCard = cardView;
        }

        if (firstCard != null && secondCard != null) {
            // Cards match when their background image ids are equal; since each image appears
            // exactly twice, one match clears one pair.
            if (firstCard.getBackgroundImage() == secondCard.getBackgroundImage()) {
                firstCard.setIsDisabled();
                secondCard.setIsDisabled();

                pairsLeft -= 1;
                // On the last pair the timer is stopped at once so elapsedTicks is frozen for the
                // score, and the exit animation follows after 600 ms.
                if (pairsLeft == 0) {
                    roundEnded = true;
                    timer.cancel();
                    disableAllCards();
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The delayed post may run after the fragment is detached, in which
                            // case the animation is skipped.
                            if (getActivity() == null) return;
                            animationHelper.animate(nextRoundListener,
                                    CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                    }, 600);
                }
            } else {
                firstCard.playSwingAnimation();
                secondCard.playSwingAnimation();
            }

            // Both slots are cleared after every comparison, whether or not it matched, so the
            // next tap starts a new pair.
            firstCard = null;
            secondCard = null;
        }
    }
}
