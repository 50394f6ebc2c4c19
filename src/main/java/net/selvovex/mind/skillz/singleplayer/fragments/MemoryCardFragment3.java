/*
 * Runs a four-round tapping level: a 12 by 7 grid of image cards is filled with a decoy lock icon,
 * a set number of cards get the other lock icon, and the player must tap every one of those before
 * a tick counter reaches the round's limit. startRound calls prepareRound to load the round's
 * icons, time limit and texts, then asks the callback to show the round message. nextRound lays
 * the icons out and zooms the grid in, and the end of that zoom-in starts the countdown. onClick
 * consumes the queue of target cards: emptying it zooms the grid out into the next round or the
 * star result, while a wrong tap or the timer running out plays the failure animation and waits
 * for a tap to show the failed screen. The flags roundEnded, busy, canTap and screenShown are
 * shared between the UI thread and the timer thread, and they decide which taps count.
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
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class MemoryCardFragment3 extends BaseLevelFragment implements View.OnClickListener {
    /**
     * screenShown turns true once the failure animation has finished, so the next tap moves on to
     * the failed screen; busy blocks card taps while a round is being set up or the grid is
     * animating out.
     */
    private boolean screenShown = false, busy = false;
    /**
     * Round limits in ticks are milliseconds divided by the timer period, so with a 100 ms
     * tickInterval round one allows 350 ticks; integer division drops any remainder.
     */
    private final int roundOneTime = 35000 / tickInterval;
    private final int roundTwoTime = 40000 / tickInterval;
    private final int roundThreeTime = 50000 / tickInterval;
    private final int roundFourTime = 55000 / tickInterval;
    /**
     * All 84 grid cards; nextRound shuffles this list in place so its first entries become the
     * round's targets.
     */
    private ArrayList<AppCompatImageView> cardViews;
    private CardAnimator cardGrid;
    private Animation.AnimationListener failedAnimationListener;
    private Animation.AnimationListener roundStartListener;
    private Animation.AnimationListener roundWonListener;
    /**
     * timeUp is set only by the timer, so showFailedResult can pick the time-up message, and it is
     * cleared there; canTap turns false once the round is lost.
     */
    private boolean timeUp, canTap;
    private Timer countdownTimer;
    private TextView tapToContinueView;


    //Setup for every round
    private Queue<View> pendingCards;

    //candidates
    private final List<Integer> roundIcons = new ArrayList<Integer>();
    /**
     * roundIcons holds the icons for this round's target cards; decoyIcons fills every other card,
     * one entry chosen at random per card, so it must not be empty.
     */
    private final List<Integer> decoyIcons = new ArrayList<Integer>();
    private ArrayList<Integer> cardOrder;

    /**
     * Builds the failed-screen texts, choosing the rule text by whether the timer caused the loss,
     * and hands them to the callback; it does nothing if the fragment is detached.
     */
    private void showFailedResult() {
        try {
            if (!isAdded()) return;
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level121_wrong);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level20Fragment setFailedScreen");
        }
    }

    /**
     * Starts a fresh java.util.Timer that adds one to elapsedTicks every tickInterval ms with no
     * initial delay, so the first tick fires at once and brings the count to initialValue + 1. Any
     * earlier timer is cancelled first so that only one counter runs.
     */
    private void startCountdown(int initialValue) {
        elapsedTicks = initialValue;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    // The task stops itself once the round has ended through a tap or the level
                    // has stopped, so a late tick cannot fail a finished round.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks += 1;
                    progressBar.setProgress(elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            // The task runs on the timer's background thread, so the failure is
                            // posted to the UI thread; without an activity there is nowhere to
                            // post it, and the task ends.
                            final Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        // Checked again on the UI thread because a final correct
                                        // tap may have ended the round between the timer's check
                                        // and this runnable.
                                        if (!roundEnded) {
                                            roundEnded = true;
                                            timeUp = true;
                                            playWrongAnimation();
                                        }
                                    } catch (Throwable e) {
                                        Logger.reportException(e, "runOnUiThread Level20Fragment", true);
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level20Fragment");
                }
            }

        }, 0, tickInterval);
    }

    /**
     * Marks the round lost, spins every untapped target card, then bounces the wrong marker in.
     * When that animation ends, the tap-to-continue hint is posted and screenShown lets the next
     * tap in onClick proceed.
     */
    private void playWrongAnimation() {
        try {
            if (!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);
            canTap = false;
            roundEnded = true;
            wrongView.bringToFront();
            // n is read once because poll shrinks the queue; testing pendingCards.size() on each
            // pass would stop after half the cards. The loop leaves pendingCards empty.
            for (int i = 0, n = pendingCards.size(); i < n; i++) {
                View view = pendingCards.poll();
                view.startAnimation(BaseLevelFragment.createRotateAnimation());
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            screenShown = false;
                            return;
                        }
                        screenShown = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }

            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Runs once per rootView. It finds the shared views and builds the 12 by 7 card grid row by
     * row, giving each row and each card weight 1 so they split the space evenly.
     */
    private void initViews() {
        cardOrder = new ArrayList<>();
        pendingCards = new ArrayDeque<>();
        createListeners();
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // delay is passed to callback.showMessage in startRound.
        delay = 10000;

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);

        int colCount = 7;
        int rowCount = 12;

        cardViews = new ArrayList<AppCompatImageView>(rowCount * colCount);
        int color = getResources().getColor(R.color.level1_card_background);
        int viewMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.weight = 1;
            row.setLayoutParams(params);
            for (int j = 0; j < colCount; j++) {
                ImageView view = new AppCompatImageView(activity);
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                layoutparams.weight = 1;
                layoutparams.setMargins(viewMargin, viewMargin, viewMargin, viewMargin);
                // Every card shares one id, so onClick tells cards from the background by checking
                // for relativeLayout's id, not by card ids.
                view.setId(R.id.card0);
                view.setLayoutParams(layoutparams);
                view.setBackgroundColor(color);
                view.setOnClickListener(this);
                cardViews.add((AppCompatImageView) view);
                row.addView(view);
            }
            linearLayout.addView(row);
        }
        random = new Random();
        cardGrid = new CardAnimator(rowCount, colCount, cardViews);
        cardGrid.setDuration(400);
        cardGrid.setDelay(400);
        // The background also routes taps to onClick, so after a loss a tap anywhere advances to
        // the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Creates three listeners for CardAnimator's zoom animations: one for after the failure
     * zoom-out, one for after the round-start zoom-in, and one for after the round-won zoom-out.
     */
    private void createListeners() {
        failedAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() == null) return;
                try {
                    setCardsVisibility(View.INVISIBLE);
                    showFailedResult();
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueView.setText("");
            }
        };

        roundStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // The round becomes playable only once the cards have zoomed in: roundEnded
                    // clears, the countdown starts from zero and taps are accepted.
                    roundEnded = false;
                    startCountdown(0);
                    busy = false;
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        roundWonListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    setCardsVisibility(View.INVISIBLE);
                    // After the last round, stars are computed from the stored round scores;
                    // otherwise the next round starts at once, showing its message through
                    // startRound.
                    if (currentRound == totalRounds) {
                        //game won
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        //next round
                        busy = false;
                        startRound();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level20Fragment");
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

    /**
     * Moves currentRound forward and loads that round's texts, tick limit and icons. Rounds 1 to 4
     * have 1, 5, 10 and 12 targets, alternating between the open and closed lock icon, with the
     * other icon as the decoy; a round number outside 1 to 4 leaves both icon lists empty.
     */
    private void prepareRound() {
        currentRound++;
        // busy stays true until roundStartListener fires, so taps during the message and the
        // zoom-in are ignored.
        busy = true;
        canTap = true;
        pendingCards.clear();
        roundIcons.clear();
        decoyIcons.clear();
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level121_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneTime;
            roundIcons.add(R.drawable.ic_locked_opened);
            decoyIcons.add(R.drawable.ic_lock_closed);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoTime;
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            decoyIcons.add(R.drawable.ic_locked_opened);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundThreeTime;
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            roundIcons.add(R.drawable.ic_locked_opened);
            decoyIcons.add(R.drawable.ic_lock_closed);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundFourTime;
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            roundIcons.add(R.drawable.ic_lock_closed);
            decoyIcons.add(R.drawable.ic_locked_opened);
        }
        roundText = getRoundText();
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        screenShown = false;
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView view : cardViews) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Pausing mid-round counts as a failure. Once the failure animation has finished
     * (screenShown), the loss is already being shown, so no second failed screen is sent.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (countdownTimer != null) {
            if (!screenShown) {
                String headerText = getLevelTitle();
                String ruleText = getString(R.string.failed_level_cannot_be_paused);
                String tryAgainText = "";
                String roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tryAgainText, roundText);
            }
        }
    }

    /**
     * Each score is the tick count at which its round was finished, so fewer points mean faster
     * play and more stars. For example, with an 1800-tick total, a sum of 1200 is under 70% and
     * earns 5 stars, 1500 is about 83% and earns 3, and anything at or above 92% keeps the single
     * star.
     */
    @Override
    public void calculateStars() {
        int maximumPoints = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime;
        // Each of rounds 1 to 4 must have a score stored: SparseArray.get returns null for a
        // missing key, and unboxing that null throws.
        int scoredPoints = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (scoredPoints < 0.70 * maximumPoints) {
            starCount = 5;
        } else if (scoredPoints < 0.75 * maximumPoints) {
            starCount = 4;
        } else if (scoredPoints < 0.85 * maximumPoints) {
            starCount = 3;
        } else if (scoredPoints < 0.92 * maximumPoints) {
            starCount = 2;
        }
    }

    /**
     * tryAgain steps currentRound back one because prepareRound steps it forward again, so the
     * same round replays; otherwise it resets to 0 so play starts at round 1.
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

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Shows all cards with decoy icons, shuffles the list and gives the first roundIcons.size()
     * cards the target icons, which places the targets on distinct random cards. These cards are
     * queued in pendingCards before the zoom-in starts the round.
     */
    @Override
    public void nextRound() {
        try {
            setCardsVisibility(View.VISIBLE);
            cardOrder.clear();
            for (ImageView view : cardViews) {
                if (view != null) {
                    view.clearAnimation();
                    // Transparent clears the background set in initViews.
                    view.setBackgroundColor(Color.TRANSPARENT);
                    // Each round sets exactly one decoy icon, so nextInt(1) always returns 0 here.
                    view.setImageResource(decoyIcons.get(random.nextInt(decoyIcons.size())));
                }
            }
            Collections.shuffle(cardViews);
            for (int i = 0; i < roundIcons.size(); i++) {
                View view = cardViews.get(i);
                ((ImageView) view).setImageResource(roundIcons.get(i));
                pendingCards.add(view);
            }
            cardGrid.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
            Logger.logException(e, "nextRound Level66");
        }
    }

    /**
     * Stores 70% of the current round's tick limit, truncated to int, as that round's score; this
     * is the same fraction calculateStars uses as its 5-star line.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneTime * 0.7));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.7));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.7));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundFourTime * 0.7));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level121Fragment");
        }
    }

    /**
     * Cancels the timer and drops view and listener references; setting roundEnded also makes a
     * tick that is already running cancel itself.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        wrongView = null;
        cardGrid = null;
        failedAnimationListener = null;
        roundStartListener = null;
        roundWonListener = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * After a loss, only a tap made after the failure animation counts: it zooms the grid out, and
     * failedAnimationListener then hides the cards and shows the failed screen. During play,
     * background taps are ignored, and card taps count only while canTap is set and busy is clear.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            if (screenShown) {
                screenShown = false;
                cardGrid.animate(failedAnimationListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else if (v.getId() != R.id.relativeLayout) {
            if (!canTap || busy) return;
            // Views compare by identity, so this matches only the exact cards picked in
            // nextRound.
            boolean cardRight = pendingCards.contains(v);
            if (cardRight) {
                // Each correct tap overwrites the round score with the current tick count, so the
                // stored score is the tick at which the last target was found.
                roundScores.put(currentRound, elapsedTicks);
                v.setTag(null);
                ((ImageView) v).setImageResource(0);
                pendingCards.remove(v);
                // Last target found: busy and roundEnded block further taps, and the timer is
                // stopped before the win zoom-out, whose listener moves on.
                if (pendingCards.size() == 0) {
                    busy = true;
                    roundEnded = true;
                    countdownTimer.cancel();
                    cardGrid.animate(roundWonListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {//Game lost
                roundEnded = true;
                canTap = false;
                playWrongAnimation();
            }
        }
    }

    /**
     * The view and grid are built only on first creation and kept in rootView; each call still
     * resets the progress bar and rereads the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 121;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level121, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
