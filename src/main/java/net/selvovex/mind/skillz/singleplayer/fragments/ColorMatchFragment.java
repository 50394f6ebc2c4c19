/*
 * Runs a five-round level over twelve cards: nextRound fills a color table for the current round,
 * shuffles the cards so the one landing first gets the first color and is the one to tap, and
 * starts a tick timer. onClick stops the timer, stores the elapsed ticks as the round score, and
 * then either starts the next round, ends the level with stars after round 5, or shows the failure
 * state. When the timer runs out, the same failure state is reached through onTimeUp. After a
 * failure, a second tap, allowed only once the bounce animation finishes, opens the failed screen.
 * State such as currentRound, roundEnded, elapsedTicks and maxTime is inherited from
 * BaseLevelFragment and shared with it.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for all twelve cards, so every card tap, right or wrong, goes through
 * onClick.
 */
public class ColorMatchFragment extends BaseLevelFragment implements View.OnClickListener {
    private TextView tapToContinueTextView;
    private CardView correctCard;
    private ArrayList<CardView> cardViews;
    private Timer roundTimer;
    /**
     * Set only by the timer path, so the confirm tap in onClick can tell a timeout from a wrong
     * tap when it picks the failure message; it is reset once the failed screen is shown.
     */
    private boolean timeUp;
    /**
     * Holds one color per card for the current round; index 0 is the correct card's color, because
     * shuffleCards assigns colors by list position after shuffling.
     */
    private final int[] cardColors = new int[12];
    /**
     * True from startTimer until a tap or a timeout. onClick uses it to tell a live round from an
     * ended one, and onPauseBlocked uses it to decide whether to restart the timer.
     */
    private boolean timerActive;
    /**
     * Gates the confirm tap after a failure: it stays false until the failure animation ends, so
     * taps during the animation do nothing.
     */
    private boolean canRespond = false;

    /**
     * Shows the failure state for both a timeout and a wrong tap: it marks the round ended, raises
     * the wrong marker above the cards and rotates the correct card. canRespond becomes true only
     * after the bounce animation completes, and only if the fragment still has an activity.
     */
    private void onTimeUp() {
        try {
            // Can run after the fragment is detached, for example from a timeout runnable posted
            // to the UI thread.
            if (!isAdded()) return;

            timerActive = false;
            roundEnded = true;
            wrongView.bringToFront();
            correctCard.startAnimation(createRotateAnimation());
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;

                        postTapToContinue(0L);
                        Activity activity = getActivity();
                        if(activity == null) {
                            canRespond = false;
                            return;
                        }
                        canRespond = true;
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e ,"Exception in animatingWrong in Level10Fragment");
        }
    }

    private void initViews() {
        // maxTime is counted in ticks, not milliseconds: with a 100 ms tick interval a round lasts
        // 150 ticks. The progress bar and the scores use the same unit.
        maxTime = 15000 / tickInterval;
        // Keys are round numbers 1 to 5, which is how calculateStars reads them back.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // This list is shuffled every round, so a card's index here says nothing about where it
        // sits in the layout.
        cardViews = new ArrayList<>(12);

        cardViews.add((CardView) rootView.findViewById(R.id.card1));
        cardViews.add((CardView) rootView.findViewById(R.id.card2));
        cardViews.add((CardView) rootView.findViewById(R.id.card3));
        cardViews.add((CardView) rootView.findViewById(R.id.card4));
        cardViews.add((CardView) rootView.findViewById(R.id.card5));
        cardViews.add((CardView) rootView.findViewById(R.id.card6));
        cardViews.add((CardView) rootView.findViewById(R.id.card7));
        cardViews.add((CardView) rootView.findViewById(R.id.card8));
        cardViews.add((CardView) rootView.findViewById(R.id.card9));
        cardViews.add((CardView) rootView.findViewById(R.id.card10));
        cardViews.add((CardView) rootView.findViewById(R.id.card11));
        cardViews.add((CardView) rootView.findViewById(R.id.card12));

        for (CardView cardView : cardViews) {
            cardView.setOnClickListener(this);
        }
        Random generator = new Random();
    }

    private void prepareNextRound() {
        // Rounds are numbered from 1. currentRound picks both the header and the color set in
        // nextRound.
        currentRound++;
        ruleText = getString(R.string.level257_tap_brightest_color);
        // Round 1 shows the level title and rounds 2 to 5 show a congratulation; any other round
        // keeps the previous header.
        if (currentRound == 1) {
            headerText = getLevelTitle();
        } else {
            if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
            } else if (currentRound == 5) {
                headerText = getString(R.string.success_congrats);
            }
        }

        roundText = getRoundText();
        // Clears the text and wrong marker left over from a failed round, and resets canRespond so
        // no stale confirm tap is accepted.
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        canRespond = false;
    }

    private void shuffleCards() {
        // the card that ends up first gets the first color and is the one to tap
        Collections.shuffle(cardViews);
        correctCard = cardViews.get(0);
        for (int i = 0; i < cardColors.length; i++) {
            cardViews.get(i).setCardBackgroundColor(cardColors[i]);
        }
    }

    /**
     * The elapsed argument lets a round resume mid-way, as onPauseBlocked does with the saved
     * ticks, or start fresh at 0. Any earlier timer is cancelled first so it does not keep ticking
     * alongside the new one.
     */
    private void startTimer(final int elapsed) {
        try {
            elapsedTicks = elapsed;
            progressBar.setMax(maxTime);
            progressBar.setProgress(0);
            if (roundTimer != null) {
                roundTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "startTimerSlidePictures() Level10Fragment", true);
        }

        roundTimer = new Timer();
        // Ticks run on the Timer's background thread every tickInterval ms after a 20 ms delay;
        // only the timeout handling is posted to the UI thread.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {
                    // Setting either flag is enough to stop this task at its next tick, which is
                    // how onTimeUp and onRelease end the timer.
                    if (roundEnded || isStopped) {
                        roundTimer.cancel();
                        cancel();
                        return;
                    }
                    ++elapsedTicks;
                    progressBar.setProgress(elapsedTicks);
                    // Once elapsedTicks reaches maxTime, for example tick 150 of 150, the task
                    // cancels itself and hands the timeout to the UI thread.
                    if (elapsedTicks >= maxTime) {
                        try {
                            cancel();
                            Activity activity = getActivity();
                            if(activity == null || !isAdded()) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the UI thread because a tap may have ended the
                                    // round between the tick and this runnable. timeUp is set
                                    // before onTimeUp so the later confirm tap shows the
                                    // time-is-up message.
                                    if (!roundEnded && timerActive) {
                                        timeUp = true;
                                        onTimeUp();
                                        roundTimer.cancel();
                                        progressBar.setProgress(0);
                                    }
                                }
                            });
                        } catch (Throwable t) {
                            Logger.reportException(t, "Exception in Level10Fragment in run()", true);
                        }
                    }
                } catch (Throwable e) {
                    Logger.reportException(e, "Exception in Level10Fragment in run()", true);
                }
            }
        }, 20, tickInterval);
        // Set only after the task is scheduled, so onClick treats the round as live only once the
        // timer exists.
        timerActive = true;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the stored elapsedTicks rather than 0, so a pause gives the player no extra
        // time.
        if (timerActive) startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        try {
            // Scores are elapsed ticks, so lower is better. With maxTime 150 and 5 rounds,
            // maxGiven is 750 and the thresholds are 165, 300, 412.5 and 615: a total of 200 ticks
            // earns 4 stars, and 615 or more keeps 1.
            int maxGiven = totalRounds * maxTime;
            int userScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
            starCount = 1;
            if (userScore < maxGiven * 0.22) {
                starCount = 5;
            } else if (userScore < maxGiven * 0.4) {
                starCount = 4;
            } else if (userScore < maxGiven * 0.55) {
                starCount = 3;
            } else if (userScore < maxGiven * 0.82) {
                starCount = 2;
            }
        } catch (Throwable t) {
            // If reading or summing the scores throws, the player gets 5 stars.
            starCount = 5;
        }
    }

    @Override
    public String getExtraMessage() {
        return starCount == 5 ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareNextRound increments currentRound, so decrementing it here replays the same
            // round, while setting it to 0 restarts from round 1.
            if (tryAgain) {
                --currentRound;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            canRespond = false;
            try {
                // Stops the rotation that the failure left on the correct card.
                correctCard.clearAnimation();
            } catch (Throwable t) {
                Logger.logException(t, "initForTryAgain");
            }

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "initForTryAgain()");
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        // Only shows the round message; this round's colors, shuffle and timer are set up
        // separately, in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Each round has its own fixed table of twelve colors; a currentRound outside 1 to 5
            // leaves the previous colors in place.
            if(currentRound == 1) {
                cardColors[0] = Color.parseColor("#C5CAE9");
                cardColors[1] = Color.parseColor("#c0c5e8");
                cardColors[2] = Color.parseColor("#babfe2");

                cardColors[3] = Color.parseColor("#babfe2");
                cardColors[4] = Color.parseColor("#b7bde2");
                cardColors[5] = Color.parseColor("#b7bde2");

                cardColors[6] = Color.parseColor("#adb3db");
                cardColors[7] = Color.parseColor("#adb3db");
                cardColors[8] = Color.parseColor("#a4abd6");

                cardColors[9] = Color.parseColor("#a4abd6");
                cardColors[10] = Color.parseColor("#9ea5d1");
                cardColors[11] = Color.parseColor("#99a0cc");
            } else if(currentRound == 2) {
                cardColors[0] = Color.parseColor("#795548");
                cardColors[1] = Color.parseColor("#775245");
                cardColors[2] = Color.parseColor("#704c3f");

                cardColors[3] = Color.parseColor("#704c3f");
                cardColors[4] = Color.parseColor("#704b3e");
                cardColors[5] = Color.parseColor("#704b3e");

                cardColors[6] = Color.parseColor("#684438");
                cardColors[7] = Color.parseColor("#684438");
                cardColors[8] = Color.parseColor("#664135");

                cardColors[9] = Color.parseColor("#664135");
                cardColors[10] = Color.parseColor("#633e32");
                cardColors[11] = Color.parseColor("#5a382c");
            } else if(currentRound == 3) {
                cardColors[0] = Color.parseColor("#FFCC80");
                cardColors[1] = Color.parseColor("#f7c479");
                cardColors[2] = Color.parseColor("#f7c376");

                cardColors[3] = Color.parseColor("#f7c376");
                cardColors[4] = Color.parseColor("#f2be71");
                cardColors[5] = Color.parseColor("#f2be71");

                cardColors[6] = Color.parseColor("#efba6b");
                cardColors[7] = Color.parseColor("#efba6b");
                cardColors[8] = Color.parseColor("#edb768");

                cardColors[9] = Color.parseColor("#edb768");
                cardColors[10] = Color.parseColor("#edb665");
                cardColors[11] = Color.parseColor("#eab15d");
            } else if(currentRound == 4) {
                cardColors[0] = Color.parseColor("#004D40");
                cardColors[1] = Color.parseColor("#00473b");
                cardColors[2] = Color.parseColor("#00473b");

                cardColors[3] = Color.parseColor("#003d32");
                cardColors[4] = Color.parseColor("#003d32");
                cardColors[5] = Color.parseColor("#003d31");

                cardColors[6] = Color.parseColor("#003d31");
                cardColors[7] = Color.parseColor("#003a31");
                cardColors[8] = Color.parseColor("#003a31");

                cardColors[9] = Color.parseColor("#00352d");
                cardColors[10] = Color.parseColor("#00352d");
                cardColors[11] = Color.parseColor("#00302d");
            } else if(currentRound == 5) {
                cardColors[0] = Color.parseColor("#ef5a2b");
                cardColors[1] = Color.parseColor("#ed5728");
                cardColors[2] = Color.parseColor("#ea5425");

                cardColors[3] = Color.parseColor("#ea5425");
                cardColors[4] = Color.parseColor("#e85122");
                cardColors[5] = Color.parseColor("#ed4f1e");

                cardColors[6] = Color.parseColor("#ed4f1e");
                cardColors[7] = Color.parseColor("#ed4c1a");
                cardColors[8] = Color.parseColor("#ed4c1a");

                cardColors[9] = Color.parseColor("#e54716");
                cardColors[10] = Color.parseColor("#e54716");
                cardColors[11] = Color.parseColor("#e04414");
            }

            // The shuffle runs after the table is filled, so correctCard gets this round's first
            // color; the timer then starts at zero.
            shuffleCards();
            startTimer(0);

        } catch (Throwable e) {
            Logger.reportException(e, "Next Round, Level10Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Records 20 percent of maxTime as the round's ticks, for example 30 of 150. Because
            // 0.2 is below the 0.22 five-star fraction, five rounds passed this way sum to 150 of
            // 750 and still earn 5 stars.
            if (roundScores != null) roundScores.put(currentRound, (int) ((double) maxTime * 0.2));
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level10Fragment");
        }
    }

    @Override
    public void onRelease() {
        // roundEnded is set so that a timer tick still running stops itself, and the view
        // references are dropped.
        releaseViews();
        callback = null;
        roundEnded = true;
        correctCard = null;
        wrongView = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
        try {
            if (roundTimer != null)
                roundTimer.cancel();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in release in Level10Fragment");
        }
        roundTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancels only the timer and leaves timerActive as it is, so onPauseBlocked can restart
        // the timer from elapsedTicks.
        if (roundTimer != null)
            roundTimer.cancel();
    }

    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;

            // There are three cases: a live round takes the tap as an answer, an ended round takes
            // it as confirmation of the failure, and otherwise the tap starts the round.
            if (timerActive) {
                roundTimer.cancel();
                // Every answer, right or wrong, stores the ticks elapsed so far as the round's
                // score.
                roundScores.put(currentRound, elapsedTicks);
                timerActive = false;
                // Cards are matched by view id, so each card needs a distinct id in the layout.
                if (view.getId() == correctCard.getId()) {
                    // Round 5 is the last of the five rounds, so a correct tap there finishes the
                    // level instead of starting another round.
                    if (currentRound == 5) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        roundTimer.cancel();
                        startRound();
                        progressBar.setProgress(0);
                    }
                } else {
                    // A wrong tap reuses the timeout path but leaves timeUp false, so the failed
                    // screen later reports a wrong color.
                    onTimeUp();
                    roundEnded = true;
                    roundTimer.cancel();
                    progressBar.setProgress(0);
                }
            } else if (roundEnded) {
                // canRespond is cleared before anything else, so a double tap opens the failed
                // screen only once.
                if (canRespond) {
                    canRespond = false;
                    try {
                        correctCard.clearAnimation();
                    } catch (Throwable t) {
                        Logger.logException(t, "");
                    }
                    if (timeUp) {
                        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_time_is_up_you_didnt_tap_any_color), "", getRoundText(), currentRound);
                        timeUp = false;
                    } else {
                        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_you_tapped_wrong_color), "", getRoundText(), currentRound);
                    }
                }
            } else {
                // When no timer is running and no round has ended, the tap starts the round.
                startRound();
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level10Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so the scores, level number and cards are set up only
        // once; the progress bar reset and argument handling below run every time.
        if (rootView == null) {
            initScores();
            levelNumber = 257;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level257, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

}
