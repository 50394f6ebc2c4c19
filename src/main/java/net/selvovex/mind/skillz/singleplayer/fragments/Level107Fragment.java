/*
 * Runs a five-round timed tap game: twelve copies of one image are shuffled and given different
 * transparencies, and the player must tap the card at the head of the shuffled list. startRound
 * builds the round's texts and shows them through the callback. nextRound then lays out the cards
 * and starts a Timer whose background ticks advance elapsedTicks and the progress bar. onClick
 * ends a round: a correct tap stores elapsedTicks as that round's score and moves on, while a
 * wrong tap or a timeout goes through animateWrong, and a later tap reports the failure. The flags
 * roundActive, roundEnded, canTapContinue and timeUp, read from both the UI thread and the timer
 * thread, decide what a tap means.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level107Fragment extends BaseLevelFragment implements View.OnClickListener{
    /**
     * Set only on the timer's timeout path; onClick reads it to pick the time-up failure message,
     * then clears it.
     */
    private boolean timeUp;
    /**
     * Opens the failure screen: true only after the wrong-answer animation ends with an attached
     * activity, and reset by round setup, restart and its own use.
     */
    private boolean canTapContinue = false;
    /**
     * True while the cards accept answers; onLevelStop leaves it set, so onPauseBlocked can resume
     * the timer.
     */
    private boolean roundActive;
    /**
     * The card at index 0 after nextRound's shuffle; it is also the card rotated to reveal the
     * answer after a miss.
     */
    private SquareImageView correctCard;
    private TextView tapToContinueTextView;
    private ArrayList<SquareImageView> cards;
    /**
     * Replaced on every startTimer, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer timer;

    /**
     * Ends the round as failed and reveals the answer by rotating correctCard while the wrong
     * marker is raised; it is called from the click handler and from the timer's UI-thread
     * timeout. A tap while roundEnded is true but the bounce has not finished does nothing,
     * because canTapContinue is set only at the animation's end.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) return;

            roundActive = false;
            roundEnded = true;
            
            wrongView.bringToFront();
            correctCard.startAnimation(BaseLevelFragment.createRotateAnimation());
            
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;

                        Level107Fragment.this.postTapToContinue(0L);

                        // The continue gate opens only while an activity is attached, so onClick's
                        // failure branch stays closed otherwise.
                        if(getActivity() == null) {
                            canTapContinue = false;
                        } else {
                            canTapContinue = true;
                        }

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level107Fragment");
        }
    }

    private void initViews() {

        // Ticks in 15 seconds, since tickInterval is the timer period in milliseconds; with a 50
        // ms interval this is 300.
        maxTime = 15000 / tickInterval;

        // Keys are the round numbers 1 to 5, the keys calculateStars reads.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3f, 3f, 3f, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Every card routes its taps to onClick; nextRound shuffles this list, so its order is not
        // the layout order.
        cards = new ArrayList<>(12);
        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add((SquareImageView) rootView.findViewById(R.id.card3));
        cards.add((SquareImageView) rootView.findViewById(R.id.card4));
        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add((SquareImageView) rootView.findViewById(R.id.card6));
        cards.add((SquareImageView) rootView.findViewById(R.id.card7));
        cards.add((SquareImageView) rootView.findViewById(R.id.card8));
        cards.add((SquareImageView) rootView.findViewById(R.id.card9));
        cards.add((SquareImageView) rootView.findViewById(R.id.card10));
        cards.add((SquareImageView) rootView.findViewById(R.id.card11));
        cards.add((SquareImageView) rootView.findViewById(R.id.card12));
        for (SquareImageView card : cards) {
            card.setOnClickListener(this);
        }
        new Random();
    }

    /**
     * Advances currentRound first, so a caller that wants to replay a round steps it back
     * beforehand (see restartRound). The number formatted into each rule is 100 times the alpha
     * nextRound gives index 0; for example, round 2 formats 50 and that card gets 0.5. A round
     * outside 1 to 5 keeps the previous header and rule.
     */
    private void setupRound() {
        currentRound++;
        if(currentRound == 1){
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level107_rule), 100);
        } else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level107_rule), 50);
        } else if(currentRound == 3){
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level107_rule), 75);
        } else if(currentRound == 4){
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level107_rule), 25);
        } else if(currentRound == 5){
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level107_rule), 60);
        }
        tapToContinueText = getString(R.string.tap_anywhere_to_continue);
        roundText = getRoundText();

        // Clears the prompt and the wrong marker left by a failed attempt, and closes the continue
        // gate until the next miss.
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        canTapContinue = false;
    }

    private void setAllCardsImage(int drawableId){
        for(SquareImageView card : cards){
            card.setImageResource(drawableId);
        }
    }

    /**
     * Starts counting at delayedTicks: 0 for a new round, or the saved count when resuming after a
     * pause, so time already used is kept. The bar is reset to 0 here and jumps to delayedTicks
     * plus one on the first tick.
     */
    private void startTimer(final int delayedTicks) {
        try {
            elapsedTicks = delayedTicks;
            progressBar.setMax(maxTime);
            progressBar.setProgress(0);
            if(timer != null){
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "startTimerSlidePictures() Level107Fragment", true);
        }

        timer = new Timer();
        // Captured so that a timeout posted to the UI thread after the player has moved on is
        // ignored by the currentRound check.
        final int round = currentRound;
        TimerTask checkQueueTTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // Either flag makes the task stop the whole Timer from its own thread on the
                    // next tick; this is how a finished round or onRelease shuts it down.
                    if (roundEnded || isStopped) {
                        timer.cancel();
                        this.cancel();
                        return;
                    }               
                    elapsedTicks++;

                    progressBar.setProgress(elapsedTicks);

                    // At maxTime the task cancels itself and hands the timeout to the UI thread,
                    // where the view work and animateWrong run.
                    if (elapsedTicks >= maxTime) {
                        this.cancel();

                        Activity activity = getActivity();
                        if (activity == null || !isAdded()) {
                            this.cancel();
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because a tap may have ended
                                // this round or started another between posting and running.
                                if (!roundEnded && round == currentRound) {
                                    timeUp = true;
                                    animateWrong();

                                    timer.cancel();
                                    progressBar.setProgress(0);
                                }
                            }
                        });
                    }
                } catch (Throwable t) {
                    Logger.reportException(t, "Exception in Level107Fragment in run()", true);
                }
            }
        };
        // The first tick comes after 20 ms, then one every tickInterval ms at a fixed rate.
        timer.scheduleAtFixedRate(checkQueueTTask, 20, tickInterval);
        roundActive = true;
    }

    /**
     * If the level was interrupted mid-round, resumes the countdown from the ticks already used
     * rather than granting a fresh 15 seconds; onLevelStop only cancels the timer and leaves
     * roundActive set, which lets this branch run.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if(roundActive) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Lower totals mean faster answers and more stars: the sum of the five stored tick counts is
     * compared with fractions of totalRounds * maxTime. With maxTime 300 the limit is 1500, so
     * totals under 330, 600, 825 and 1230 give 5, 4, 3 and 2 stars, and anything higher keeps 1.
     */
    @Override
    public void calculateStars() {
        try {
            double upperLimit = totalRounds * maxTime;

            double totalRecall = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

            starCount = 1;

            if (totalRecall < upperLimit * 0.22d)
                starCount = 5;
            else if (totalRecall < upperLimit * 0.4d)
                starCount = 4;
            else if (totalRecall < upperLimit * 0.55d)
                starCount = 3;
            else if (totalRecall < upperLimit * 0.82d)
                starCount = 2;

        } catch (Throwable t) {
            // Any exception while summing the scores lands here and awards five stars.
            starCount = 5;
        }

    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return getString(R.string.you_have_good_eye);
        else
            return getBeFasterMessage();
    }

    /**
     * tryAgain steps currentRound back one, so setupRound's increment lands on the same round
     * again; otherwise 0 makes it round 1. Clearing correctCard's animation removes the rotation
     * left by animateWrong.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain){
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            canTapContinue = false;

            try {
                correctCard.clearAnimation();
            } catch (Throwable t) {
            	Logger.logException(t, "initForTryAgain");
            }

            startRound();

        } catch (Throwable t) {
            Logger.logException(t, "initForTryAgain()");
        }
    }

    /**
     * Only prepares the texts and shows the message; nextRound sets up the cards and the timer
     * later.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText,
                tapToContinueText, roundText, delay);
    }

    /**
     * Shuffling the view list before assigning alpha by index gives each opacity to a random view,
     * so the correct card moves between rounds. In every round, index 0 gets the alpha the rule
     * text names, and no other index in that round shares that value.
     */
    @Override
    public void nextRound() {
        try {

            roundActive = true;
            Collections.shuffle(cards);

            if(currentRound == 1){
                setAllCardsImage(R.drawable.level104_insect);
                cards.get(0).setAlpha(1.0f);
                cards.get(1).setAlpha(0.8f);
                cards.get(2).setAlpha(0.78f);
                cards.get(3).setAlpha(0.75f);
                cards.get(4).setAlpha(0.6f);
                cards.get(5).setAlpha(0.65f);
                cards.get(6).setAlpha(0.66f);
                cards.get(7).setAlpha(0.67f);
                cards.get(8).setAlpha(0.78f);
                cards.get(9).setAlpha(0.82f);
                cards.get(10).setAlpha(0.5f);
                cards.get(11).setAlpha(0.4f);
            } else if(currentRound == 2){
                setAllCardsImage(R.drawable.ic_car);
                cards.get(0).setAlpha(0.5f);
                cards.get(1).setAlpha(1.0f);
                cards.get(2).setAlpha(0.62f);
                cards.get(3).setAlpha(0.7f);
                cards.get(4).setAlpha(0.37f);
                cards.get(5).setAlpha(0.3f);
                cards.get(6).setAlpha(0.36f);
                cards.get(7).setAlpha(0.32f);
                cards.get(8).setAlpha(0.3f);
                cards.get(9).setAlpha(0.25f);
                cards.get(10).setAlpha(0.28f);
                cards.get(11).setAlpha(0.22f);
            } else if(currentRound == 3){
                setAllCardsImage(R.drawable.ic_shirt);
                cards.get(0).setAlpha(0.75f);
                cards.get(1).setAlpha(0.87f);
                cards.get(2).setAlpha(1);
                cards.get(3).setAlpha(0.88f);
                cards.get(4).setAlpha(0.65f);
                cards.get(5).setAlpha(0.62f);
                cards.get(6).setAlpha(0.66f);
                cards.get(7).setAlpha(0.67f);
                cards.get(8).setAlpha(0.62f);
                cards.get(9).setAlpha(0.89f);
                cards.get(10).setAlpha(0.58f);
                cards.get(11).setAlpha(0.48f);
            } else if(currentRound == 4){
                setAllCardsImage(R.drawable.box);
                cards.get(0).setAlpha(0.25f);
                cards.get(1).setAlpha(1.0f);
                cards.get(2).setAlpha(0.36f);
                cards.get(3).setAlpha(0.33f);
                cards.get(4).setAlpha(0.36f);
                cards.get(5).setAlpha(0.37f);
                cards.get(6).setAlpha(0.38f);
                cards.get(7).setAlpha(0.18f);
                cards.get(8).setAlpha(0.16f);
                cards.get(9).setAlpha(0.18f);
                cards.get(10).setAlpha(0.17f);
                cards.get(11).setAlpha(0.16f);
            } else if(currentRound == 5){
                setAllCardsImage(R.mipmap.ic_launcher);
                cards.get(0).setAlpha(0.6f);
                cards.get(1).setAlpha(0.47f);
                cards.get(2).setAlpha(0.5f);
                cards.get(3).setAlpha(0.51f);
                cards.get(4).setAlpha(0.52f);
                cards.get(5).setAlpha(0.48f);
                cards.get(6).setAlpha(0.51f);
                cards.get(7).setAlpha(0.69f);
                cards.get(8).setAlpha(0.68f);
                cards.get(9).setAlpha(0.69f);
                cards.get(10).setAlpha(0.7f);
                cards.get(11).setAlpha(0.69f);
            }

            // after shuffling, the first card is the one the player has to tap
            correctCard = cards.get(0);

            // Counts from zero for the new layout.
            startTimer(0);

        } catch (Throwable t) {
            Logger.reportException(t, "Next Round, Level107Fragment", true);
        }
    }

    /**
     * Records a fifth of maxTime as the round's score; five such rounds sum to maxTime, which is
     * 0.2 of calculateStars' limit and so under its 0.22 five-star threshold.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                roundScores.put(currentRound, (int) (0.2 * maxTime));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level107Fragment");
        }
    }

    @Override
    public void onRelease() {
    	releaseViews();

        callback = null;

        // Makes any still-running timer task cancel itself on its next tick, in addition to the
        // direct cancel below.
        roundEnded = true;

        correctCard = null;

        wrongView = null;

        if(cards != null) {
            cards.clear();
            cards = null;
        }

        try {
            if(timer != null){
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in release in Level107Fragment");
        }
        timer = null;
    }

    /**
     * Cancels the timer but keeps roundActive and elapsedTicks, which onPauseBlocked uses to
     * resume.
     */
    @Override
	public void onLevelStop() {
		super.onLevelStop();

		if(timer != null) {
            timer.cancel();
		}
	}

    /**
     * A tap means one of three things: during a live round it is an answer; after a failed round
     * it opens the failure screen once the reveal animation has finished; otherwise it calls
     * startRound.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;
            if(roundActive) {

                // Stopping the timer before judging keeps a timeout from firing for a round that
                // has been answered.
                timer.cancel();
                roundActive = false;

                if (v.getId() == correctCard.getId()) {

                    // The score is the tick count at the moment of the tap, so a lower score means
                    // a faster answer.
                    roundScores.put(currentRound, elapsedTicks);

                    // Round 5 is the last; earlier rounds go straight to the next round's message.
                    if (currentRound == 5) {
                        roundEnded = true;
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);

                    } else {
                        timer.cancel();
                        startRound();
                        progressBar.setProgress(0);
                    }
                } else {
                    // animateWrong already sets roundEnded; the timer is stopped and the bar
                    // cleared here as well.
                    animateWrong();
                    roundEnded = true;
                    timer.cancel();
                    progressBar.setProgress(0);
                }
            } else if(roundEnded){
                if(canTapContinue) {
                    canTapContinue = false;
                    try {
                        correctCard.clearAnimation();
                    } catch (Throwable t) {
                    	Logger.logException(t, "");
                    }
                    // Separates a timeout from a wrong tap, and is cleared so that a later miss is
                    // not reported as a timeout.
                    if (timeUp) {
                        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up),
                                "", getRoundText());
                        timeUp = false;
                    } else {
                        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.you_tapped_wrong_image),
                                "", getRoundText());
                    }
                }
            } else {
                startRound();
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level107Fragment");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView survives view recreation, so scores, level settings and view lookups are set up
        // only the first time, while the bar reset and handleExtra run on every call.
        if (rootView == null) {
            initScores();
            
            levelNumber = 107;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level107, container, false);

            initViews();
        }


        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
