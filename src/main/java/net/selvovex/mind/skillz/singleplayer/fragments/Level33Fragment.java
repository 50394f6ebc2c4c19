/*
 * A three-round tapping level in which the player must tap a fruit picture exactly a target number
 * of times before a tick-based timer passes its limit. startRound calls prepareRound to choose the
 * round's target, limit and texts, then hands them to the callback's message screen. nextRound
 * clears the tap count, and startListening shows the picture and starts the Timer. clicked counts
 * taps and stores the elapsed ticks as the round's score when the count reaches the target. The
 * timer task then calls showRoundResult, which moves to the next round, shows success with stars,
 * or shows failure.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewSwitcher;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level33Fragment extends BaseLevelFragment {

    private ImageSwitcher imageSwitcher;
    private Animation zoomOutAnimation;

    private String[] expressions;
    private Integer[] expectedAnswers;
    private int expectedCount;
    private int tapCount;

    /**
     * Gates clicked so that taps count only between startListening and the result handling in
     * showRoundResult; it is volatile because it is written inside posted runnables and read in
     * the click handler.
     */
    private volatile boolean listening = false;

    private Timer timer;

    /**
     * Round limits are counted in ticks, not milliseconds; if tickInterval were 100 ms, 8000 ms
     * would give 80 ticks. The round 3 limit, though named short, is the largest of the three.
     */
    private final int longRoundTime = 8000 / tickInterval;
    private final int mediumRoundTime = 7000 / tickInterval;
    private final int shortRoundTime = 9200 / tickInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Views, puzzle data and the Random are built only on the first call; later calls reuse
        // rootView and only reset the progress bar and reapply the arguments.
        if (rootView == null) {

            initScores();

            levelNumber = 33;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level33, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            imageSwitcher = (ImageSwitcher) rootView.findViewById(R.id.imageSwitcher1);
            imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

                @Override
                public View makeView() {
                    ImageView imageView = new ImageView(getActivity());
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    return imageView;
                }
            });

            imageSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clicked(view);
                }
            });
            // Parallel arrays: expectedAnswers[i] is the value of expressions[i], e.g. 3 + 4 + 5 +
            // 6 + 7 gives 25 at index 4.
            expressions = new String[5];
            expectedAnswers = new Integer[5];

            expressions[0] = "11 + 7 - 7 + 11 + 7";
            expressions[1] = "30 - 15 + 1 + 1 + 2 + 2";
            expressions[2] = "19 + 5 - 9  - 5 + 10";
            expressions[3] = "2 - 2 + 2 - 2 + 2 + 22";
            expressions[4] = "3 + 4 + 5 + 6 + 7";



            expectedAnswers[0] = 29;
            expectedAnswers[1] = 21;
            expectedAnswers[2] = 20;
            expectedAnswers[3] = 24;
            expectedAnswers[4] = 25;

            // Set up the animation
            zoomOutAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.zoom_out);

            random = new Random();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Each tap while listening raises the count and replays the zoom animation. The score is
     * stored only when the count equals the target exactly; further taps push the count past it,
     * so the round fails even though a score was stored.
     */
    private void clicked(View v) {
        if (listening) {
            tapCount++;
            imageSwitcher.startAnimation(zoomOutAnimation);
            if (tapCount == expectedCount) {
                //mSuccess
                roundScores.put(currentRound, elapsedTicks);
            }
        }
    }

    /**
     * Called from the Timer thread, so all view work is posted to the UI thread, and the isAdded
     * check keeps getActivity from being used after the fragment is detached.
     */
    private void showRoundResult() {
        try{
            if(!isAdded()){
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listening = false;
                    imageSwitcher.setImageDrawable(null);
                    if (callback == null) {
                        return;
                    }
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.INVISIBLE);
                    // Success needs exact equality: with a target of 13, fourteen taps fail, and
                    // the failure text shows 13 and 14.
                    if(tapCount == expectedCount){
                        if(currentRound == 3){
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), Math.round(starCount));
                        } else {
                            startRound();
                        }
                    } else {
                        roundEnded = true;
                        callback.showFailed(
                                getString(R.string.you_failed_upper),
                                String.format(getString(R.string.level33_your_goal_was_format), expectedCount, tapCount),
                                "",
                                String.format(getString(R.string.round_of_format), currentRound, totalRounds)
                        );
                    }
                }
            });
        } catch (Exception e){
            Log.w("me2", "finished/n" + e.getMessage());
        }

    }

    /**
     * currentRound is incremented here, before anything else, so restartRound can retry a round by
     * decrementing first. delay stays at -1 except in round 3, where 6000 is passed to
     * showErrorScreen.
     */
    private void prepareRound() {
        try{
            currentRound++;
            delay = -1;
            if (currentRound == 1) {
                maxTime = longRoundTime;
                expectedCount = randomInt(11, 15);
                roundText = getLevelTitle();
                ruleText = String.format(getString(R.string.level33_tap_picture_only_format), expectedCount);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
            } else if (currentRound == 2) {
                maxTime = mediumRoundTime;
                expectedCount = randomInt(16, 20);
                roundText = getString(R.string.success_congrats);
                ruleText = String.format(getString(R.string.level33_tap_picture_only_format), expectedCount);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
            } else {
                maxTime = shortRoundTime;
                // randomInt(0, 4) can pick any of the five expressions, and the target becomes
                // that expression's answer.
                int index = randomInt(0, 4);
                expectedCount = expectedAnswers[index];
                roundText = getString(R.string.success_congrats);
                ruleText = String.format(getString(R.string.level33_tap_picture_only_forma_str), expressions[index]);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                delay = 6000;
            }
            headerText = getRoundText();
        } catch (Throwable t) {
            Logger.logException(t, "prepareRound Level33Fragment");
        }
    }

    /**
     * Both bounds are inclusive: for (11, 15), nextInt(5) returns 0 to 4, and adding 11 gives 11
     * to 15.
     */
    private int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    private void startListening(){
        try{
            if(!isAdded()){
                return;
            }
            if(currentRound == 1){
                imageSwitcher.setImageResource(R.drawable.watermelon);
            } else  if(currentRound == 2){
                imageSwitcher.setImageResource(R.drawable.apple);
            } else {
                imageSwitcher.setImageResource(R.drawable.strawberry);
            }
            listening = true;
            progressBar.setVisibility(View.VISIBLE);
            startTimer(0);
        } catch (Throwable e){
            Logger.logException(e, "startListening Level33Fragment");
        }
    }

    /**
     * Cancels any earlier timer so that only one task ticks. Seeding elapsedTicks from startTicks
     * lets onPauseBlocked resume mid-round. The task runs off the UI thread and ends once
     * elapsedTicks exceeds maxTime, which takes maxTime + 1 ticks. roundEnded stops a result from
     * being shown after a failure or a release.
     */
    private void startTimer(int startTicks){
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if(timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks > maxTime) {
                    if (!roundEnded) {
                        showRoundResult();
                    }
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts ticking from the current elapsed count, so the time already used still counts.
        startTimer(elapsedTicks);
    }

    /**
     * Scores are the ticks at which each target was reached, so lower is better. With limits
     * summing to 100, a total of 56 gives 5 stars, 75 gives 3, and 95 stays at 1.
     */
    @Override
    public void calculateStars() {
        int maxScore = longRoundTime + mediumRoundTime + shortRoundTime;
        int userScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if(userScore < maxScore * 0.57){
            starCount = 5;
        } else if(userScore < maxScore * 0.69){
            starCount = 4;
        } else if(userScore < maxScore * 0.77){
            starCount = 3;
        } else if(userScore < maxScore * 0.89){
            starCount = 2;
        }
    }

    /**
     * For a retry, the decrement cancels out prepareRound's increment, so the same round is
     * replayed; otherwise the count restarts at 0, which becomes round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try{
            roundEnded = false;
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            startRound();
        } catch (Throwable t){
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    /**
     * Round 3 goes through showErrorScreen with the delay and a pause error text; rounds 1 and 2
     * use the plain message screen.
     */
    @Override
    public void startRound(){
        prepareRound();
        if(currentRound == 3){
            callback.showErrorScreen(roundText, ruleText, tapToContinueText, headerText, delay, getString(R.string.level33_on_pause_error));
        } else {
            callback.showMessageScreen(roundText, ruleText, tapToContinueText, headerText);
        }
    }

    @Override
    public void nextRound() {
        // Clears the count before listening starts so that taps from the previous round don't
        // carry over.
        tapCount = 0;
        startListening();
    }

    /**
     * Stores 35% of the current round's limit as its score, e.g. 80 ticks gives 28. Since every
     * round stored this way sits below the 0.57 threshold, a level passed this way earns 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try{
            if(roundScores != null){
                if(currentRound == 1){
                    roundScores.put(1, (int) (longRoundTime * 0.35));
                } else if(currentRound == 2){
                    roundScores.put(2, (int) (mediumRoundTime * 0.35));
                } else {
                    roundScores.put(3, (int) (shortRoundTime * 0.35));
                }
            }
        } catch (Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level33Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // Setting roundEnded keeps a still-running timer task from calling showRoundResult on
        // released views.
        roundEnded = true;
        imageSwitcher = null;
        expressions = null;
        expectedAnswers = null;
        try{
            if(timer != null){
                timer.cancel();
            }
        } catch (Throwable t){
            Logger.logException(t, "Level33Fragment release");
        }
        try {
            if(zoomOutAnimation != null){
                zoomOutAnimation.cancel();
            }
        } catch (Throwable t){
            Logger.logException(t, "Level33Fragment release");
        }
        try {
            if(timer != null){
                timer.cancel();
            }
        } catch (Throwable t){
            Logger.logException(t, "Level33Fragment release");
        }
        timer = null;
        zoomOutAnimation = null;
    }

    @Override
    public void onLevelStop() {
        // Only cancels the timer; the field is kept so that startTimer can replace it later.
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }
}
