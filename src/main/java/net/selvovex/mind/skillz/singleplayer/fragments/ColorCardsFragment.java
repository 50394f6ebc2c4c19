/*
 * Runs a timed five-round level on twelve colored cards. startRound sets the round's header and
 * rule text and passes them to the callback; nextRound paints that round's fixed palette onto the
 * shuffled cards and starts a tick timer; onClick ends the round. The card that lands first in the
 * shuffled list gets palette index 0 and is the only correct answer. A java.util.Timer counts
 * ticks on a background thread, fills the progress bar and, at maxTime, hands a timeout to the UI
 * thread. Each round's ticks go into roundScores, and after round five their sum sets the star
 * count, while the flags roundEnded, timerRunning, canTapToContinue and timedOut decide what a tap
 * means.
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
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class ColorCardsFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Reshuffled every round, so a card's position in this list says nothing about its place on
     * screen; only index 0 matters, as the correct card.
     */
    private ArrayList<CardView> cardViews;
    private TextView tapToContinueTextView;

    /**
     * Palette for the current round, one entry per card; index i is painted onto cardViews.get(i)
     * after the shuffle, so index 0 is always the answer color.
     */
    private final int cardColors[] = new int[12];
    private CardView correctCard;
    /**
     * Stays false until the wrong-answer bounce animation has finished, so a tap during the
     * animation does not open the failed screen early.
     */
    private boolean canTapToContinue = false;
    /**
     * True only while a round's timer is counting; onClick uses it to tell a guess apart from a
     * tap that continues or starts a round.
     */
    private boolean timerRunning;
    /**
     * Set only by the timeout path and read once by onClick to choose the time-is-up message over
     * the wrong-color one, then cleared.
     */
    private boolean timedOut;
    private Timer roundTimer;

    /**
     * Ends the round as lost. It rotates the correct card so the player sees which one was right,
     * then enables tap-to-continue once the bounce animation ends.
     */
    private void showWrongAnimation() {
        try {
            if ((!isAdded())) {
                return;
            }
            // Clearing timerRunning and setting roundEnded first means the timer task cancels
            // itself on its next tick, and later taps go to the continue branch of onClick.
            timerRunning = false;
            roundEnded = true;
            wrongView.bringToFront();

            Animation rotate = BaseLevelFragment.createRotateAnimation();
            correctCard.startAnimation(rotate);

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if ((!isAdded())) {
                            return;
                        }
                        postTapToContinue(0);
                        // If the fragment has lost its activity, taps stay disabled, so the failed
                        // screen cannot be requested without a host.
                        if (getActivity() == null) {
                            canTapToContinue = false;
                        } else {
                            canTapToContinue = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level10Fragment");
        }
    }

    private void findViews() {
        // The timer period is tickInterval milliseconds, so this is the number of ticks in 15
        // seconds; with a tickInterval of 100 the limit would be 150 ticks.
        maxTime = 15000 / tickInterval;
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        cardViews = new ArrayList<>(12);
        //this list will be randomized, so the order of items do not matter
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
        // Every card shares this fragment as its click listener; onClick tells them apart by
        // comparing view ids with correctCard.
        for (CardView card : cardViews) {
            card.setOnClickListener(this);
        }

        Random random = new Random();
    }

    /**
     * Advances currentRound before choosing texts, so callers that want to replay a round must
     * first step the counter back, as restartRound does. Rounds 1, 3 and 5 use one prompt and
     * rounds 2 and 4 the other; only round 1 shows the level title as header.
     */
    private void setupRoundInstructions() {
        currentRound++;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level287_tap_brightest_color);
        } else if (currentRound == 2) {
            ruleText = getString(R.string.level287_tap_darkest_color);
            headerText = getString(R.string.success_congrats);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level287_tap_brightest_color);
        } else if (currentRound == 4) {
            ruleText = getString(R.string.level287_tap_darkest_color);
            headerText = getString(R.string.success_congrats);
        } else if (currentRound == 5) {
            ruleText = getString(R.string.level287_tap_brightest_color);
            headerText = getString(R.string.success_congrats);
        }

        roundText = getRoundText();
        // Resets the per-round UI left over from a lost round: the continue text, the wrong marker
        // and the continue flag.
        this.tapToContinueTextView.setText("");
        this.wrongView.setVisibility(View.INVISIBLE);
        this.canTapToContinue = false;
    }

    private void shuffleCards() {
        Collections.shuffle(this.cardViews);
        // The answer is fixed by position rather than by color, so the palettes in nextRound must
        // keep the target shade at index 0.
        correctCard = cardViews.get(0);
        // Assumes cardColors and cardViews both hold twelve entries; a shorter list would throw
        // here.
        for (int i = 0; i < this.cardColors.length; i++) {
            cardViews.get(i).setCardBackgroundColor(cardColors[i]);
        }
    }

    /**
     * Starts counting from clockTick, which is 0 for a new round or the saved elapsedTicks when
     * resuming after a pause.
     */
    private void startTimer(int clockTick) {
        try {
            elapsedTicks = clockTick;
            this.progressBar.setMax(maxTime);
            progressBar.setProgress(0);
            // Cancels any earlier timer so two tasks never advance elapsedTicks at once.
            if (this.roundTimer != null) {
                roundTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "startTimerSlidePictures() Level10Fragment", true);
        }
        roundTimer = new Timer();
        this.roundTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    /*
                     * Stop the timer once the round has ended or the level was stopped
                     */
                    if (roundEnded || isStopped) {
                        roundTimer.cancel();
                        this.cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        // Cancelling this task before posting to the UI thread stops later ticks
                        // from posting the timeout a second time.
                        this.cancel();
                        Activity activity = getActivity();
                        if (activity != null && isAdded()) {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Re-checked on the UI thread because a card tap may have
                                    // ended the round between the background tick and this post;
                                    // without it a late timeout would overwrite a finished round.
                                    if (!roundEnded && timerRunning) {
                                        timedOut = true;
                                        showWrongAnimation();
                                        roundTimer.cancel();
                                        progressBar.setProgress(0);
                                    }
                                }

                            });
                        } else {
                            this.cancel();
                        }
                    }
                } catch (Throwable e) {
                    Logger.reportException(e, "Exception in Level10Fragment in run()", true);
                }
            }

        }, 20, tickInterval);
        timerRunning = true;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes the round's timer from the saved tick count rather than from zero, so the player
        // keeps the time already used.
        if (this.timerRunning) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * The less total time spent over all rounds, the more stars are awarded
     */
    @Override
    public void calculateStars() {
        try {
            // A round that times out scores maxTime, so this is the score of five timed-out
            // rounds. For example, with maxTime 150 the total is 750; ticks summing to 150 give a
            // factor of 0.20, below 0.22, for five stars, while a sum of 500 gives about 0.67,
            // below 0.82, for two.
            int avgScoreTotal = totalRounds * maxTime;
            int levelScoreTotal = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
            double levelScoreFactor = levelScoreTotal * 1.0 / avgScoreTotal;

            starCount = 1;
            if (levelScoreFactor < 0.22)
                starCount = 5;
            else if (levelScoreFactor < 0.40)
                starCount = 4;
            else if (levelScoreFactor < 0.55)
                starCount = 3;
            else if (levelScoreFactor < 0.82)
                starCount = 2;
            else
                starCount = 1;
        } catch (Throwable e) {
            // Any exception in the sum or division, for example from a round with no stored score,
            // leaves the player with five stars.
            starCount = 5;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return this.getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRoundInstructions increments currentRound, so stepping it back here replays the
            // same round; resetting to 0 starts again from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            canTapToContinue = false;
            try {
                // Stops the rotation left on the previous correct card; the guard covers the case
                // where no round has set correctCard yet.
                correctCard.clearAnimation();
            } catch (Throwable e) {
                Logger.logException(e, "initForTryAgain");
            }
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "initForTryAgain()");

        }

    }

    @Override
    public void startRound() {
        setupRoundInstructions();
        // Only shows the round message here; the palette and timer are set up separately in
        // nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Paints the palette chosen by currentRound onto the cards and starts the timer at tick 0. A
     * currentRound outside 1..5 keeps the previous palette.
     */
    @Override
    public void nextRound() {
        try {
            if (this.currentRound == 1) {
                cardColors[0] = Color.parseColor("#EF9A9A");
                cardColors[1] = Color.parseColor("#F44336");
                cardColors[2] = Color.parseColor("#D81B60");

                cardColors[3] = Color.parseColor("#7B1FA2");
                cardColors[4] = Color.parseColor("#512DA8");
                cardColors[5] = Color.parseColor("#303F9F");

                cardColors[6] = Color.parseColor("#0D47A1");
                cardColors[7] = Color.parseColor("#01579B");
                cardColors[8] = Color.parseColor("#006064");

                cardColors[9] = Color.parseColor("#004D40");
                cardColors[10] = Color.parseColor("#1B5E20");
                cardColors[11] = Color.parseColor("#33691E");
            } else if (this.currentRound == 2) {
                cardColors[0] = Color.parseColor("#5a382c");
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
                cardColors[11] = Color.parseColor("#795548");
            } else if (this.currentRound == 3) {
                cardColors[0] = Color.parseColor("#DCE775");
                cardColors[1] = Color.parseColor("#F57F17");
                cardColors[2] = Color.parseColor("#F57C00");

                cardColors[3] = Color.parseColor("#E64A19");
                cardColors[4] = Color.parseColor("#6D4C41");
                cardColors[5] = Color.parseColor("#303F9F");

                cardColors[6] = Color.parseColor("#0D47A1");
                cardColors[7] = Color.parseColor("#01579B");
                cardColors[8] = Color.parseColor("#006064");

                cardColors[9] = Color.parseColor("#004D40");
                cardColors[10] = Color.parseColor("#1B5E20");
                cardColors[11] = Color.parseColor("#33691E");
            } else if (this.currentRound == 4) {
                cardColors[0] = Color.parseColor("#99a0cc");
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
                cardColors[11] = Color.parseColor("#C5CAE9");
            } else if (this.currentRound == 5) {
                cardColors[0] = Color.parseColor("#80CBC4");
                cardColors[1] = Color.parseColor("#BF360C");
                cardColors[2] = Color.parseColor("#F57C00");

                cardColors[3] = Color.parseColor("#E64A19");
                cardColors[4] = Color.parseColor("#6D4C41");
                cardColors[5] = Color.parseColor("#303F9F");

                cardColors[6] = Color.parseColor("#0D47A1");
                cardColors[7] = Color.parseColor("#01579B");
                cardColors[8] = Color.parseColor("#006064");

                cardColors[9] = Color.parseColor("#004D40");
                cardColors[10] = Color.parseColor("#424242");
                cardColors[11] = Color.parseColor("#33691E");
            }
            shuffleCards();
            startTimer(0);
        } catch (Throwable e) {
            Logger.reportException(e, "Next Round, Level10Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Stores 20% of maxTime as the round's score; if all five rounds are passed this
                // way the factor in calculateStars is 0.20, just under the 0.22 needed for five
                // stars.
                roundScores.put(currentRound, (int) (0.20 * maxTime));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level10Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        this.callback = null;
        // Marks the round ended so a timer tick still running stops itself even if the cancel
        // below throws.
        this.roundEnded = true;
        this.correctCard = null;
        this.wrongView = null;
        if (this.cardViews != null) {
            this.cardViews.clear();
            this.cardViews = null;
        }
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in release in Level10Fragment");
        }
        roundTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    /**
     * Handles every card tap. During a running round it records the elapsed ticks as the score,
     * right or wrong, before judging the answer.
     */
    @Override
    public void onClick(View view) {
        try {
            if ((!isAdded())) {
                return;
            }
            if (timerRunning) {
                roundTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                timerRunning = false;
                // Correct cards are matched by view id, so the twelve cards need distinct ids.
                if (view.getId() == this.correctCard.getId()) {
                    // Round 5 is the last of totalRounds; a correct tap there scores the level
                    // instead of starting another round.
                    if (this.currentRound == 5) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);

                    } else {
                        roundTimer.cancel();
                        this.startRound();
                        progressBar.setProgress(0);
                    }
                } else {
                    showWrongAnimation();
                    // Set again after showWrongAnimation, which has already done so unless the
                    // fragment was detached and it returned early.
                    roundEnded = true;
                    roundTimer.cancel();
                    progressBar.setProgress(0);
                }
            } else {
                //round ended or start first round
                if (roundEnded) {
                    if (canTapToContinue) {
                        canTapToContinue = false;
                        try {
                            correctCard.clearAnimation();
                        } catch (Throwable e) {
                            Logger.logException(e, "");
                        }

                        // Clearing timedOut after the time-up message keeps it from coloring the
                        // next loss.
                        if (timedOut) {
                            callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_time_is_up_you_didnt_tap_any_color), "", getRoundText(), currentRound);
                            timedOut = false;
                        } else {
                            callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_you_tapped_wrong_color), "", getRoundText(), currentRound);
                        }
                    }
                } else {
                    this.startRound();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level10Fragment");
        }
    }


    /**
     * The inflated view is cached, so setup, scores, level number and round count run only on the
     * first call, while the progress bar reset and argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 326;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level257, container, false);
            findViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

}
