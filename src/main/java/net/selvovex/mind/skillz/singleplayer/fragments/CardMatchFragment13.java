/*
 * Runs one five-round picture-matching level: each round shows two top images that fade out over
 * the round's time, then the player must tap which of four shuffled cards is the answer.
 * startRound advances the round counter and sets its time limit, then asks the host callback to
 * show the rules; nextRound then starts the tick timer and loads the round's images. A correct tap
 * stores the elapsed ticks as that round's score and either starts the next round or, after round
 * five, computes stars and reports success. A wrong tap or a timeout reveals the right card, marks
 * the round ended and waits for a tap before reporting failure. The timer thread and the UI thread
 * share roundEnded, elapsedTicks and currentRound.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class CardMatchFragment13 extends BaseLevelFragment implements View.OnClickListener {

    private ImageView leftImageView;
    private ImageView rightImageView;
    private TextView tapToContinueTextView;

    /**
     * The four tappable cards, in layout order; index i shows the i-th entry of the shuffled image
     * list built in setUpRound.
     */
    private List<RImageView> cardViews;
    /**
     * Drawable id of this round's answer; cards are judged by comparing their stored background
     * image id against it.
     */
    private int correctImageRes;
    private View topLayout;

    /**
     * Replaced on every startTimer call, so only the latest round's timer keeps ticking.
     */
    private Timer timer;
    /**
     * Set only by the timeout path and cleared by showFailedScreen, so it picks the failure
     * message once.
     */
    private boolean timedOut;

    /**
     * Round limits in ticks, not milliseconds: for instance, with a 100 ms tick interval, 24000 /
     * 100 gives 240 ticks.
     */
    private final int roundTime1 = 24000 / tickInterval;
    private final int roundTime2 = 24000 / tickInterval;
    private final int roundTime3 = 24000 / tickInterval;
    private final int roundTime4 = 25000 / tickInterval;
    private final int roundTime5 = 25000 / tickInterval;
    /**
     * Gates the tap that opens the failed screen, so the wrong-answer reveal is visible for a
     * moment before any tap counts.
     */
    private boolean resultReady;
    /**
     * Blocks a second card tap within the same round once one has been judged.
     */
    private boolean answered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is inflated and wired once and reused; later calls only reset the progress
        // bar and re-read the arguments.
        if (rootView == null) {
            initScores();
            //Level, round variables
            levelNumber = 96;
            totalRounds = 5;

            rootView = inflater.inflate(net.selvovex.mind.skillz.R.layout.fragment_level96, container, false);
            rootView.setOnClickListener(this);
            //Find views
            initViews();
        }
        //Reset views and finction variables
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    private void animateWrongAnswer(){
        try {
            if(!isAdded()){
                return;
            }

            // Dropping the fade-out animation discards its fill-after hidden state, so the top
            // images show again while the answer is revealed.
            topLayout.clearAnimation();

            // Only cards whose image matches the answer get the rotate animation, marking the
            // right card for the player.
            for (RImageView rImageView : cardViews) {
                if(rImageView.getBackgroundImageRes() == correctImageRes){
                    rImageView.startAnimation(createRotateAnimation());
                }
            }

            // Makes the running timer task cancel itself on its next tick and sends later taps in
            // onClick to the failed-screen branch.
            roundEnded = true;
            // resultReady turns true after one second even if the bounce animation has not ended,
            // so the player is never stuck waiting on it.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resultReady = true;
                }
            }, 1000);

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);

                        // With no activity the failed screen could not be shown, so taps stay
                        // gated.
                        if (getActivity() == null) {
                            resultReady =  false;
                            return;
                        }
                        resultReady =  true;

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level96Fragment");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is taken from whichever attach overload runs first and is not replaced
        // while set.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }

    }
    @Override
    public void onClick(View v) {
        try {
            if(!isAdded()){
                return;
            }

            // After a wrong answer or timeout, taps are ignored until resultReady, then any tap
            // anywhere opens the failed screen.
            if(roundEnded) {
                if (!resultReady) {
                    return;
                }
                showFailedScreen();
                return;
            }
            // The root view also routes clicks here; while a round runs, taps outside the cards
            // are dropped.
            if(!(v instanceof RImageView)){
                return;
            }
            if(answered){
                return;
            }
            answered = true;

            // Card ids were stored by setBackgroundImage in setUpRound, so this compares against
            // the same drawable ids that were loaded.
            boolean correct = ((RImageView) v).getBackgroundImageRes() == correctImageRes;
            if (correct) {
                timer.cancel();

                // The score is the tick count when the card was tapped, so lower means faster;
                // calculateStars sums these.
                roundScores.put(currentRound, elapsedTicks);

                // Rounds are counted from 1, so reaching totalRounds (five) ends the level with
                // success instead of another rules screen.
                if (currentRound == totalRounds) {

                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);

                } else {
                    // This moves currentRound on and shows the rules. The timer restarts only in
                    // nextRound.
                    startRound();
                }
            } else {
                // Stopping the timer first keeps a late timeout from also firing the wrong-answer
                // path.
                timer.cancel();
                animateWrongAnswer();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }

    private void initViews() {
        // The fields are declared as ImageView, but the layout views must be RImageView for these
        // casts to succeed.
        leftImageView = (RImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.left_imageView);
        rightImageView = (RImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.right_imageView);
        topLayout = rootView.findViewById(net.selvovex.mind.skillz.R.id.top_layout);

        wrongView = (ImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.viewWrong);

        // Exactly four cards, matching the four images each round adds in setUpRound.
        cardViews = new ArrayList<>();

        cardViews.add((RImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.card1));
        cardViews.add((RImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.card2));
        cardViews.add((RImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.card3));
        cardViews.add((RImageView) rootView.findViewById(net.selvovex.mind.skillz.R.id.card4));

        for (RImageView rImageView : cardViews) {
            rImageView.setOnClickListener(this);
        }

        // A fresh Random is created with each view tree.
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(net.selvovex.mind.skillz.R.id.timeProgressBar);
        tapToContinueTextView = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.tap_to_continue_text_view);
        if(tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    private void setUpRound(){
        try {
            if(!isAdded()){
                return;
            }

            // Each branch adds the answer first, then three other images; the round-to-drawable
            // mapping is not in numeric order.
            List<Integer> imageId = new ArrayList<>();

            int leftImageRes = 0;
            int rightImageRes = 0;

            long animationTime = 0;
            long animationDelay = 0;

            if(currentRound == 1){
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r1_1);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r1_2);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r1_3);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r1_4);

                // Fade timings scale with the round's limit: maxTime * tickInterval is about the
                // round length in ms, e.g. 24000 ms in round one gives a 16800 ms fade starting
                // after 6000 ms, ending at 22800 ms, just before the time runs out.
                animationTime = (long) (maxTime * tickInterval * 0.7);
                animationDelay = (long) (maxTime * tickInterval * 0.25);

                leftImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r1_left;
                rightImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r1_right;
            }else if(currentRound == 2){
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r5_1);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r5_2);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r5_3);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r5_4);

                animationTime = (long) (maxTime * tickInterval * 0.75);
                animationDelay = (long) (maxTime * tickInterval * 0.15);

                leftImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r5_left;
                rightImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r5_right;
            }else if(currentRound == 3){
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r4_1);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r4_2);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r4_3);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r4_4);

                animationTime = (long) (maxTime * tickInterval * 0.75);
                animationDelay = (long) (maxTime * tickInterval * 0.2);

                leftImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r4_left;
                rightImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r4_right;
            }else if(currentRound == 4){
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r3_1);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r3_2);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r3_3);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r3_4);

                animationTime = (long) (maxTime * tickInterval * 0.8);
                animationDelay = (long) (maxTime * tickInterval * 0.15);

                leftImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r3_left;
                rightImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r3_right;
            }else{
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r2_1);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r2_2);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r2_3);
                imageId.add(net.selvovex.mind.skillz.R.drawable.ic_level96_r2_4);

                animationTime = (long) (maxTime * tickInterval * 0.75);
                animationDelay = (long) (maxTime * tickInterval * 0.2);

                leftImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r2_left;
                rightImageRes = net.selvovex.mind.skillz.R.drawable.ic_level96_r2_right;
            }

            Activity activity = getActivity();
            // Without an activity Picasso has no context, so the round's images are not loaded.
            if(activity == null){
                return;
            }

            // the first image of each round is the answer
            correctImageRes = imageId.get(0);
            // Shuffling happens only after the answer is captured, so the answer's card position
            // is random each round.
            Collections.shuffle(imageId);

            Picasso.with(activity).load(leftImageRes).into(leftImageView);
            Picasso.with(activity).load(rightImageRes).into(rightImageView);

            // Indexes cardViews by the image list's position, which requires at least as many
            // cards as images; both are four.
            for (int i = 0; i < imageId.size(); i++) {
                RImageView rImageView = cardViews.get(i);

                // Clears the rotate animation left on a card from a previous wrong answer.
                rImageView.clearAnimation();

                Picasso.with(activity).load(imageId.get(i)).into(rImageView);
                // Keeps the drawable id on the card, since the loaded bitmap alone cannot be
                // compared in onClick.
                rImageView.setBackgroundImage(imageId.get(i));
            }

            // Alpha is reset before the fade; fill-after keeps the top images hidden once the fade
            // ends until clearAnimation runs.
            topLayout.setAlpha(1.0f);
            AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
            alpha.setDuration(animationTime);
            alpha.setStartOffset(animationDelay);
            alpha.setInterpolator(new DecelerateInterpolator());

            // upon animation completion the element will be invisible:
            //make view invisible when animation completed

            alpha.setFillEnabled(true);
            alpha.setFillAfter(true);

            topLayout.startAnimation(alpha);

        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }

    }

    private void advanceToNextRules() {
        try {

            // Moves the round forward before anything reads it; a counter of 0 becomes round 1,
            // which also picks the level title as header.
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level56_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            // maxTime must be set here before nextRound runs. The timer and the fade durations in
            // setUpRound both read it.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = roundTime1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime2;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime3;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime4;
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime5;
            }
            // Built after the increment, so it reflects the round about to be played.
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            // Clears the previous round's answer state so the next round's first tap is judged.
            answered = false;
            resultReady = false;

        } catch (Throwable e) {
            Logger.logException(e, "Level56Framgent nextRules()");
        }
    }

    private void showFailedScreen() {
        try {
            if(!isAdded()){
                return;
            }

            // A timeout shows the time-is-up message, any other failure the level's own failure
            // text.
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }



    @Override
    public void calculateStars() {
        // Worked example with 100 ms ticks: total is 240*3 + 250*2 = 1220; a summed score of 600
        // is under 610 (50%) for 5 stars, 700 under 793 (65%) for 4, 900 under 915 (75%) for 3,
        // 1000 under 1037 (85%) for 2.
        int timeTotal = roundTime1 + roundTime2 + roundTime3 + roundTime4 + roundTime5;
        int timeAttained = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        // Any summed score at or above 85% of the total keeps the floor of one star.
        starCount = 1;

        if (timeAttained < (timeTotal * 0.5)) {
            starCount = 5;
        } else if (timeAttained < (timeTotal * 0.65)) {
            starCount = 4;
        } else if (timeAttained < (timeTotal * 0.75)) {
            starCount = 3;
        } else if (timeAttained < (timeTotal * 0.85)) {
            starCount = 2;
        }
    }

    /**
     * Counts ticks on a background Timer at tickInterval ms, starting immediately, until the round
     * ends or maxTime is reached.
     */
    private void startTimer(final int ticksAlreadyElapsed) {
        answered = false;
        roundEnded = false;
        // Lets a caller resume from a tick count; nextRound always passes 0.
        elapsedTicks = ticksAlreadyElapsed;
        progressBar.setMax(maxTime);
        // Captured so a timeout from an older round cannot fail a round that has since started.
        final int round = currentRound;
        // Cancelling the old timer first prevents two tasks from incrementing elapsedTicks
        // together.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Both flags are checked each tick, so setting roundEnded or isStopped stops the
                // timer within one tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks = elapsedTicks + 1;
                progressBar.setProgress(elapsedTicks);
                // Uses >= so the task also stops if the count ever passes the limit.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        // Leaves the progress bar empty once the time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // The timer runs off the UI thread, so the wrong-answer animation is
                            // posted to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the UI thread because a tap may have ended the
                                    // round or a new round begun in between.
                                    if (!roundEnded && round == currentRound) {
                                        // timedOut is set after this call, but it is only read on
                                        // a later tap in showFailedScreen, so the message is still
                                        // right.
                                        animateWrongAnswer();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level is reported as a failure for the current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // step back so that advancing the rules lands on the same round again
            if (tryAgain) {
                currentRound--;
            } else {
                // Starting over sets 0 so that advanceToNextRules lands on round one.
                currentRound = 0;
            }
            // Cleared so onClick stops treating taps as the end-of-round tap.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        advanceToNextRules();
        // Only the rules screen is shown here; the timer and images start when nextRound runs.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }

    @Override
    public void nextRound() {
        try {
            // The timer is started before the images load, so the fade and the time limit begin
            // together.
            resultReady = false;
            startTimer(0);
            setUpRound();
            answered = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {

            // Gives the current round a score of 40% of its limit, e.g. 240 * 0.4 = 96 ticks,
            // which counts as fast in calculateStars.
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundTime1 * 0.4));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTime2 * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundTime3 * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundTime4 * 0.4));
                } else {
                    roundScores.put(currentRound, (int) (roundTime5 * 0.4));
                }
            }

        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level96Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level96Fragment");
            }
        }
    }


    @Override
    public void onRelease() {
        // After this the callback is gone, so no failure or success can be reported for this
        // instance.
        releaseViews();
        callback = null;
        // Set before cancelling so a timer task already running sees the round as over and stops.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable e) {
        }
    }

    /**
     * Adds nothing to the base behaviour.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

}
