/*
 * A two-round memory game in which the player turns over cards to find pairs of matching images
 * against a timer. startRound calls setupRound, which advances the round and picks the image list,
 * grid size and tick limit, then asks the callback to show the round message. nextRound builds the
 * grid, deals the shuffled images and zooms the cards in; the timer starts only when that
 * animation ends. Matching every pair records the elapsed ticks as the round's score, and reaching
 * the tick limit plays the failed animation instead. The flags roundEnded, animating and
 * elapsedTicks are shared between the UI thread and the timer thread.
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

public class Level94Fragment7 extends BaseLevelFragment implements View.OnClickListener, Level94CardView.Callback {

    private Animation.AnimationListener startListener, successListener, failedListener;
    private Timer timer;
    private boolean roundStarted;
    /**
     * Round limits are counted in timer ticks, not milliseconds; with a tickInterval of 100, for
     * example, round one allows 520 ticks and round two 525.
     */
    private final int firstRoundTime = 52000 / tickInterval;
    private final int secondRoundTime = 52500 / tickInterval;
    private List<Integer> cardImages;
    private List<Level94CardView> cardViews;
    private CardAnimator cardAnimator;
    private int pairsLeft;
    private Level94CardView firstCard, secondCard;
    /**
     * Both grid sizes are overwritten by setupRound before every buildCardGrid, so these starting
     * values are not used for a round.
     */
    private int rowCount = 6;
    private int columnCount = 4;

    public Level94Fragment7() {
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes the round's timer from the tick count reached so far, so a pause does not reset
        // the clock. It is skipped while a time-up tap is still pending, or while the cards animate
        // in before the round's timer starts.
        if (timer != null && !timeUpPending && !animating) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // The score is the total ticks used across both rounds, compared with the total allowed.
        // With limits of 520 and 525, wholeTime is 1045, so 700 ticks used (below 710.6) gives
        // five stars. Anything at or above 0.9 of the total keeps the default of one star.
        int wholeTime = firstRoundTime + secondRoundTime;
        int timeSpent = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (timeSpent < 0.68 * wholeTime) {
            starCount = 5;
        } else if (timeSpent < 0.75 * wholeTime) {
            starCount = 4;
        } else if (timeSpent < 0.85 * wholeTime) {
            starCount = 3;
        } else if (timeSpent < 0.9 * wholeTime) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        return starCount == 5 ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        // With tryAgain, the round is stepped back so that setupRound's increment replays the
        // same round. Otherwise play restarts from round 1.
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

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        buildCardGrid();
        resetCardViews();
        populateCards();
        cardAnimator.animate(startListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Storing 67% of the limit falls under the 0.68 five-star threshold, because
                    // the int cast only truncates. For example, (int)(520*0.67) = 348 and
                    // (int)(525*0.67) = 351, a sum of 699, which is below 710.6.
                    roundScores.put(1, (int) (firstRoundTime * 0.67));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundTime * 0.67));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level94Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        this.callback = null;
        // Setting roundEnded makes a timer task that is already scheduled cancel itself on its
        // next tick, even if the timer is not cancelled below.
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
        wrongView = null;
        // Card views drop their callback so taps arriving after release do not reach this
        // fragment.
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
        // Only the timer is stopped here; elapsedTicks is kept so onPauseBlocked can resume the
        // clock from the same point.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onCardBlockedTap(Level94CardView cardView) {
        Logger.logTrace("onBlockedCardClicked");
    }

    @Override
    public void onCardDeselected(Level94CardView cardView) {
        // Any card that is not firstCard is taken to be the second selection, so a deselect always
        // clears exactly one of the two slots.
        if (firstCard == cardView) {
            firstCard = null;
        } else {
            secondCard = null;
        }
    }

    @Override
    public void onClick(View view) {
        // After the round ended, a pending time-up tap leads to the failed screen.
        if (roundEnded) {
            if (timeUpPending) {
                timeUpPending = false;
                showFailedScreen();
            }

            return;
        }

        if (view.getId() == R.id.relativeLayout || view != null) {
            return;
        }
        if (roundStarted) {
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            this.levelNumber = 385;
            this.totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level94, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Synchronized so that pair bookkeeping is not interleaved between two selection calls. When
     * both slots are already held at entry, the previous second card is deselected and replaced by
     * the new one.
     */
    @Override
    public synchronized void onCardSelected(Level94CardView cardView) {
        if (firstCard == null) {
            firstCard = cardView;
        } else if (secondCard == null) {
            secondCard = cardView;
        } else {
            secondCard.setIsSelected(false);
            secondCard = cardView;
        }

        if (firstCard != null && secondCard != null) {
            // A pair matches when both cards carry the same background image; a match disables
            // both cards so they cannot be picked again.
            if (firstCard.getBackgroundImage() == secondCard.getBackgroundImage()) {
                firstCard.setIsDisabled();
                secondCard.setIsDisabled();
                pairsLeft--;
                if (pairsLeft == 0) {
                    // Marking the round as ended before cancelling the timer stops a time-up that
                    // is still in flight from also firing, because the timer's UI-thread step
                    // rechecks roundEnded.
                    roundEnded = true;
                    timer.cancel();
                    lockAllCards();

                    // The 600 ms pause lets the last pair be seen before the zoom-out. The
                    // activity check skips the animation if the fragment has been detached by
                    // then.
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            cardAnimator.animate(successListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                    }, 600);
                }

            } else {
                firstCard.playSwingAnimation();
                secondCard.playSwingAnimation();
            }

            // Both slots are cleared after every comparison, whether or not it matched, so each
            // attempt is made of exactly two cards.
            firstCard = null;
            secondCard = null;
        }
    }

    private void showFailedScreen() {
        try {
            // getString requires an attached fragment, so the method returns early when it is not
            // added.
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

    private void onRoundFinished() {
        // totalRounds is 2. Finishing round one starts round two through startRound, and
        // setupRound's increment moves currentRound to 2. Finishing round two scores stars and
        // shows the success screen.
        if (currentRound == totalRounds) {

            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);

        } else {
            animating = false;
            startRound();
        }
    }

    private void buildCardGrid() {
        // The old views' callbacks are removed before the list is cleared, so discarded cards
        // cannot call back into the game.
        for (Level94CardView cardView : cardViews) {
            cardView.setCallBack(null);
        }
        cardViews.clear();

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.removeAllViews();
        linearLayout.removeAllViewsInLayout();

        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        // Rows and cards all take weight 1 inside MATCH_PARENT bounds, so the space is split
        // equally. cardViews ends up in row-major order, where the card at row r and column c sits
        // at index r * columnCount + c.
        for (int i = 0; i < rowCount; i++) {
            LinearLayout innerLayout = new RevealLinearLayout(activity);
            innerLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            innerLayout.setLayoutParams(lp);

            for (int j = 0; j < columnCount; j++) {
                final Level94CardView cardView = (Level94CardView) LayoutInflater.from(getActivity()).inflate(R.layout.level94_cardview, null, false);
                cardView.setCallBack(this);
                RevealManager manager = new RevealManager();
                manager.setStartValue(1f);
                manager.setEndValue(1000f);
                cardView.setViewRevealManager(manager);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                layoutParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(layoutParams);
                cardView.setOnClickListener(this);

                innerLayout.addView(cardView);
                cardViews.add(cardView);
            }
            linearLayout.addView(innerLayout);
        }

        // Any previous animator is reset before a new one is built for the new grid and its view
        // list.
        if (cardAnimator != null) {
            cardAnimator.reset();
        }
        cardAnimator = new CardAnimator(rowCount, columnCount, cardViews);
        cardAnimator.setDuration(450);
        cardAnimator.setDelay(450);
    }

    private void startTimer(int startElapsedTime) {
        // Taking the start tick as a parameter lets the same method begin a fresh round at 0 and
        // resume a paused one.
        elapsedTicks = startElapsedTime;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        // The task runs on the Timer's background thread with no initial delay, so the first tick
        // counts at once. A limit of 520 ticks is therefore reached about 519 intervals after
        // start.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A round that has ended, or a stopped level, cancels the task from inside instead
                // of relying on every path to cancel the timer.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        final Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // roundEnded is checked again on the UI thread because the
                                    // last pair may have been matched between the background tick
                                    // and this posted step; only one of success and failure then
                                    // runs.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        lockAllCards();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                cardAnimator.animate(failedListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            cancel();
                        }
                    }
                }
            }

        }, 0, tickInterval);
    }

    private void lockAllCards() {
        for (Level94CardView cardView : cardViews) {
            // Blocked cards report taps through onCardBlockedTap rather than selecting, so nothing
            // can change during the closing animation.
            cardView.setIsBlocked(true);
        }
    }

    private boolean timeUpPending = false;
    private boolean animating = false;

    private void initViews() {
        startListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The clock starts only after the deal animation ends, so the zoom-in does not use
                // up the player's time. Clearing animating here also lets onPauseBlocked resume
                // the timer again.
                startTimer(0);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        successListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The tick count at the moment of success becomes the round's score.
                // calculateStars later sums the scores stored under keys 1 and 2.
                roundScores.put(currentRound, elapsedTicks);
                onRoundFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        failedListener = new Animation.AnimationListener() {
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

        roundScores = new SparseArray<>(2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        // This value is passed to callback.showMessage along with each round's texts.
        delay = 10000;

        // The size given here is only an initial capacity; buildCardGrid fills the list from the
        // grid size.
        cardViews = new ArrayList<>(7 * 12);
        cardImages = new ArrayList<>();

        random = new Random();

        // Taps on the background layout are routed to onClick, which is where a pending time-up
        // tap is handled.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    private void setupRound() {
        try {
            // The increment happens here, so restartRound steps currentRound back or sets it to 0
            // before calling this method.
            currentRound++;
            // animating stays true from here until the start animation ends, which keeps
            // onPauseBlocked from starting the timer while cards are still being dealt.
            animating = true;
            roundStarted = true;

            cardImages.clear();

            ruleText = getString(R.string.level78_rule);

            if (currentRound == 1) {
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = firstRoundTime;
                // Round one holds four images twice each, giving 8 cards for the 4 by 2 grid.
                // Round two holds nine images twice each, giving 18 cards for 6 by 3. The number
                // of images must equal rows times columns, or populateCards cannot fill every
                // card.
                cardImages.add(R.drawable.ic_world_1);
                cardImages.add(R.drawable.ic_world_2);
                cardImages.add(R.drawable.ic_world_3);
                cardImages.add(R.drawable.ic_world_4);
                cardImages.add(R.drawable.ic_world_1);
                cardImages.add(R.drawable.ic_world_2);
                cardImages.add(R.drawable.ic_world_3);
                cardImages.add(R.drawable.ic_world_4);
                rowCount = 4;
                columnCount = 2;
            } else {
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = secondRoundTime;
                cardImages.add(R.drawable.ic_world_1);
                cardImages.add(R.drawable.ic_world_2);
                cardImages.add(R.drawable.ic_world_3);
                cardImages.add(R.drawable.ic_world_4);
                cardImages.add(R.drawable.ic_world_5);
                cardImages.add(R.drawable.ic_world_6);
                cardImages.add(R.drawable.ic_world_7);
                cardImages.add(R.drawable.ic_world_8);
                cardImages.add(R.drawable.ic_world_9);

                cardImages.add(R.drawable.ic_world_1);
                cardImages.add(R.drawable.ic_world_2);
                cardImages.add(R.drawable.ic_world_3);
                cardImages.add(R.drawable.ic_world_4);
                cardImages.add(R.drawable.ic_world_5);
                cardImages.add(R.drawable.ic_world_6);
                cardImages.add(R.drawable.ic_world_7);
                cardImages.add(R.drawable.ic_world_8);
                cardImages.add(R.drawable.ic_world_9);

                rowCount = 6;
                columnCount = 3;
            }

            // Each pair is two cards, so round one needs 4 matches and round two needs 9 before
            // the round succeeds.
            pairsLeft = rowCount * columnCount / 2;

            roundText = getRoundText();
            tapToContinueView.setText("");
            timeUpPending = false;
            // Clearing roundEnded is needed before the timer starts; otherwise the first tick
            // would see it set and cancel itself.
            roundEnded = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level94 next rules");
        }
    }

    private void populateCards() {
        try {
            // Shuffling in place and then assigning by index deals the cards in random order. Card
            // i receives image i, and any index error is caught and logged.
            Collections.shuffle(cardImages);

            for (int i = 0; i < cardViews.size(); i++) {
                cardViews.get(i).setBackgroundImage(cardImages.get(i));
            }
        } catch (Throwable e) {
            Logger.logException(e, "populateAll");
        }
    }

    private void resetCardViews() {
        for (Level94CardView cardView : cardViews) {
            // Every card is reset right after the grid is built, so each new round starts from a
            // clean state.
            cardView.reset();
        }
    }
}
