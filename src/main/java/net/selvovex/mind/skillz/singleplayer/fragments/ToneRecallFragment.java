/*
 * Runs a three-round tone memory level. Each round queues two, three, then four distinct tone
 * indices from 0 to 7 and plays their sound clips one after another, revealing one answer button
 * per clip. It then asks for the position of the highest or lowest index and times the answer.
 * prepareNextRound builds the queue and the correct answer, and nextRound shows the layouts and
 * starts playNextSound, whose completion listener chains the remaining clips and then calls
 * showPrompt to start the tick timer. onClick stops the timer and either stores the elapsed ticks
 * as the round score or shows the failure screen, which the timer also shows when ticks reach
 * maxTime. Playback and timer callbacks check roundEnded and isStopped, so work queued before a
 * stop or an answer does nothing.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class ToneRecallFragment extends BaseLevelFragment implements View.OnClickListener {

    /* Layout objects and resources. */
    private View answerButton1;
    private View answerButton2;
    private View answerButton3;
    private View answerButton4;
    private TextView centerTextView;
    /**
     * Maps each tone index 0 to 7 to a raw sound resource, so the index order is the order the
     * highest/lowest question compares.
     */
    private SparseArray<Integer> soundIds;

    /* Answer button containers, shown or hidden depending on the round. */
    private View answerLayout1;
    private View answerLayout2;
    private View answerLayout3;
    private View answerLayout4;

    private View backgroundView;
    /* Sequence management. */
    private Queue<Integer> pendingTones;
    private MediaPlayer player;
    private Timer countdownTimer;
    /* Round state. */
    private int correctIndex;
    /**
     * View id of the button at correctIndex, compared against the clicked view's id in onClick.
     */
    private int correctButtonId;
    /* Tracking progress through the sequence. */
    private int soundsPlayed;
    /* Blink animation shown during audio playback. */
    private Animation blinkAnimation;
    /* Question text to display after the sequence ends. */
    private String promptText = "";
    /**
     * True from nextRound until showPrompt runs, covering playback and the exit slide; onClick
     * ignores taps while it is set.
     */
    private boolean awaitingAnswer;

    @Override
    public void calculateStars() {
        try {
            int limitTime = 3 * maxTime;
            int totalTime = 0;
            totalTime += roundScores.get(1);
            totalTime += roundScores.get(2);
            totalTime += roundScores.get(3);
            starCount = 1;
            if (totalTime < (0.47 * limitTime)) {
                starCount = 5;
            } else if (totalTime < (0.59 * limitTime)) {
                starCount = 4;
            } else if (totalTime < (0.67 * limitTime)) {
                starCount = 3;
            } else if (totalTime < (0.89 * limitTime)) {
                starCount = 2;
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception calculating stars at Level18Fragment");
        }
    }

    @Override
    public void startRound() {
        startRound(false);
    }


    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so scores and views are set up only the first
        // time, while the progress bar is reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 18;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level18, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(countdownTimer != null) {
            countdownTimer.cancel();
        }
        if(player != null) {
            player.release();
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try{
            if(this.roundScores != null){
                // Stores the five-star per-round bound, truncated by the int cast, as this round's
                // score.
                this.roundScores.put(currentRound, (int)  (0.47 * maxTime));
            }
        }catch (Throwable e){
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (pendingTones.size() > 0) {
            playNextSound();
        } else if (awaitingAnswer) {
            showPrompt();
        } else if (countdownTimer != null) { {
            startCountdown(elapsedTicks);
        }
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain){
                // startRound increments currentRound again, so a tryAgain retry replays the same
                // round while any other retry goes back to round 1.
                currentRound --;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch(Throwable e){
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            centerTextView.clearAnimation();
            centerTextView.setText(getString(R.string.level18_listen));
            answerButton1.setVisibility(View.INVISIBLE);
            answerButton2.setVisibility(View.INVISIBLE);
            answerButton3.setVisibility(View.INVISIBLE);
            answerButton4.setVisibility(View.INVISIBLE);
            if (currentRound == 1) {
                answerLayout1.setVisibility(View.VISIBLE);
                answerLayout2.setVisibility(View.VISIBLE);
                answerLayout3.setVisibility(View.GONE);
                answerLayout4.setVisibility(View.GONE);
            } else if (currentRound == 2) {
                answerLayout1.setVisibility(View.VISIBLE);
                answerLayout2.setVisibility(View.VISIBLE);
                answerLayout3.setVisibility(View.VISIBLE);
                answerLayout4.setVisibility(View.GONE);
            } else {
                answerLayout1.setVisibility(View.VISIBLE);
                answerLayout2.setVisibility(View.VISIBLE);
                answerLayout3.setVisibility(View.VISIBLE);
                answerLayout4.setVisibility(View.VISIBLE);
            }
            awaitingAnswer = true;
            /* Start a blink animation while audio plays. */
            blinkAnimation = new AlphaAnimation(0.15f, 1.0f);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setDuration(1000);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            centerTextView.startAnimation(blinkAnimation);
            playNextSound();
        } catch(Throwable e){
            Logger.logException(e, "Exception in nextRound while playing music");
        }
    }

    private void initViews() {
        // Number of ticks in five seconds, since tickInterval is also the timer period in
        // milliseconds; a 100 ms interval gives 50 ticks. Integer division drops any remainder.
        maxTime = (5000 / tickInterval);
        backgroundView = rootView.findViewById(R.id.fragment_background);
        random = new Random();
        pendingTones = new ArrayDeque<>();
        answerButton1 = rootView.findViewById(R.id.button1);
        answerButton1.setVisibility(View.INVISIBLE);
        answerButton1.setOnClickListener(this);
        answerButton2 = rootView.findViewById(R.id.button2);
        answerButton2.setVisibility(View.INVISIBLE);
        answerButton2.setOnClickListener(this);
        answerButton3 = rootView.findViewById(R.id.button3);
        answerButton3.setVisibility(View.INVISIBLE);
        answerButton3.setOnClickListener(this);
        answerButton4 = rootView.findViewById(R.id.button4);
        answerButton4.setVisibility(View.INVISIBLE);
        answerButton4.setOnClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        centerTextView = (TextView) rootView.findViewById(R.id.center_textView);
        if (centerTextView != null) {
            centerTextView.setTypeface(AppPreferences.font);
        }
        soundIds = new SparseArray<>();
        soundIds.put(0, R.raw.do_jos);
        soundIds.put(1, R.raw.re);
        soundIds.put(2, R.raw.mi);
        soundIds.put(3, R.raw.fa);
        soundIds.put(4, R.raw.sol);
        soundIds.put(5, R.raw.la);
        soundIds.put(6, R.raw.si);
        soundIds.put(7, R.raw.do_sus);
        answerLayout1 = rootView.findViewById(R.id.button1_layout);
        answerLayout2 = rootView.findViewById(R.id.button2_layout);
        answerLayout3 = rootView.findViewById(R.id.button3_layout);
        answerLayout4 = rootView.findViewById(R.id.button4_layout);
    }

    /**
     * Prepares the following round first so the message shows its texts. Between rounds the
     * background slides out before the message appears, while the first round or a retry shows it
     * at once.
     */
    public void startRound(boolean isNextRound) {
        prepareNextRound();
        if (isNextRound) {
            exitThenShowResult();
        } else {
            callback.showMessage(headerText, ruleText, tapToContinueText, getRoundText(), delay);
        }
    }

    private void prepareNextRound() {
        try {
            // Returns early when detached, since getString would fail without a host.
            if (!isAdded()) {
                return;
            }
            // Advances the round before the tone count and texts are derived, which is why
            // restartRound decrements first.
            currentRound++;
            correctButtonId = 0;
            soundsPlayed = 0;
            elapsedTicks = 0;
            pendingTones.clear();
            // Round 1 plays 2 tones, round 2 plays 3 and round 3 plays 4, which matches the answer
            // layouts shown in nextRound.
            int toneCount = currentRound + 1;
            boolean askForHighest = random.nextBoolean();
            for (int i = 0; i < toneCount; i++) {
                pendingTones.add(pickNewTone());
            }
            if (askForHighest) {
                promptText = getString(R.string.level18_ask_high);
                // Starting from 0, an index of 0 never wins, but with at least two distinct tones
                // the maximum is always above 0, so correctIndex is always set. For tones 5, 2, 7
                // the answer is position 3.
                int highestValue = 0;
                int position = 0;
                for (int tone : pendingTones) {
                    if (tone > highestValue) {
                        correctIndex = position + 1;
                        highestValue = tone;
                    }
                    position++;
                }
            } else {
                promptText = getString(R.string.level18_ask_low);
                // 10 is above every index 0 to 7, so the first tone always sets correctIndex. For
                // tones 5, 2, 7 the answer is position 2.
                int lowestValue = 10;
                int position = 0;
                for (int tone : pendingTones) {
                    if (tone < lowestValue) {
                        correctIndex = position + 1;
                        lowestValue = tone;
                    }
                    position++;
                }
            }
            // Resolve the button ID that corresponds to the correct answer.
            if (correctIndex == 1) {
                correctButtonId = answerButton1.getId();
            } else if (correctIndex == 2) {
                correctButtonId = answerButton2.getId();
            } else if (correctIndex == 3) {
                correctButtonId = answerButton3.getId();
            } else {
                correctButtonId = answerButton4.getId();
            }
            // Prepare UI text for the intro card of each round.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                ruleText = getString(R.string.level18_rule_tones);
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level18_rule_tones);
            } else {
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level18_rule_tones);
            }
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
        } catch (Throwable e) {
            Logger.reportException(e, "nextRules Level18Fragment", true);
        }
    }

    private int pickNewTone() {
        // Draws again until the index is not already queued, so tones within a round are distinct.
        // With at most four of eight indices taken, each draw succeeds at least half the time.
        int toneIndex = random.nextInt(8);
        if (pendingTones.contains(toneIndex)) {
            return pickNewTone();
        } else {
            return toneIndex;
        }
    }

    private void playNextSound() {
        try {
            // Stops the chain once the round is over or the level is stopped, including delayed
            // calls posted before that happened.
            if(roundEnded || isStopped){
                return;
            }
            soundsPlayed++;
            // poll unboxes into int; an empty queue would throw here and land in the catch below,
            // which is why onPauseBlocked checks the size first.
            int nextTone = pendingTones.poll();
            player = MediaPlayer.create(getActivity(), soundIds.get(nextTone));
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer player) {
                    // Each clip gets a new MediaPlayer, so the finished one is released before the
                    // next is created.
                    ToneRecallFragment.this.player.release();
                    // After the last clip the blink stops and the center text slides out;
                    // showPrompt waits for that slide to end so the question replaces the empty
                    // text.
                    if (pendingTones.size() == 0) {
                        blinkAnimation.cancel();
                        centerTextView.clearAnimation();
                        Animation exitAnim = createExitAnimation();
                        exitAnim.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                showPrompt();
                            }
                        });
                        centerTextView.startAnimation(exitAnim);
                    } else {
                        // Leaves a 500 ms gap between clips.
                        UiHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                playNextSound();
                            }
                        }, 500);
                    }
                }
            });
            animateAnswerButton(soundsPlayed);
            player.start();
        } catch (Throwable e) {
            // A clip that cannot be created or started ends the level: the error is reported, a
            // toast is shown and the activity finishes. Nested failures are swallowed.
            try {
                Logger.reportException(e, "Exception playing next sound", true);
                Toast.makeText(getActivity(), "RPopupHelper went wrong and the devices could't play the sound", Toast.LENGTH_LONG).show();
                getActivity().finish();
            } catch (Throwable ignored) {
            }
        }
    }

    private void showPrompt() {
        // Clearing awaitingAnswer here is what lets onClick accept taps, and the countdown starts
        // from zero for each prompt.
        centerTextView.setText(promptText);
        centerTextView.startAnimation(createEnterFromLeft());
        awaitingAnswer = false;
        startCountdown(0);
    }

    private void animateAnswerButton(int buttonIndex) {
        try {
            if (!isAdded()) {
                return;
            }
            View targetButton;
            // Indexes above 3 fall to the fourth button, which covers the four-tone round.
            if (buttonIndex == 1) {
                targetButton = answerButton1;
            } else if (buttonIndex == 2) {
                targetButton = answerButton2;
            } else if (buttonIndex == 3) {
                targetButton = answerButton3;
            } else {
                targetButton = answerButton4;
            }
            Animation enterAnim = createEnterFromBelow();
            targetButton.setVisibility(View.VISIBLE);
            targetButton.startAnimation(enterAnim);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in startAnimation in Level18Fragment");
        }
    }

    private Animation createEnterFromBelow() {
        // Slides up from one parent height below to the view's own place over 350 ms, slowing at
        // the end.
        Animation fromBelow = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        fromBelow.setDuration(350);
        fromBelow.setInterpolator(new DecelerateInterpolator());
        return fromBelow;
    }

    private Animation createEnterFromLeft() {
        // Slides in from one parent width to the left over 250 ms.
        Animation moveRight = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        moveRight.setRepeatCount(0);
        moveRight.setDuration(250);
        moveRight.setInterpolator(new AccelerateInterpolator());
        return moveRight;
    }

    private Animation createExitAnimation() {
        // Slides right by one parent width over 250 ms; with no fill-after it snaps back when
        // done, so listeners use its end to swap content.
        Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOut.setRepeatCount(0);
        slideOut.setDuration(250);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    private void startCountdown(int startTicks) {
        if(roundEnded || isStopped){
            return;
        }
        // Taking a start value lets onPauseBlocked resume from saved ticks instead of restarting
        // the bar.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Cancels any earlier timer so only one ever advances elapsedTicks.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // Runs on the timer's own thread with no initial delay, so the first tick counts at once;
        // elapsedTicks reaches maxTime after about five seconds.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if(roundEnded || isStopped){
                    this.cancel();
                    return;
                }
                // elapsedTicks is the value onClick stores as the round score.
                progressBar.setProgress(++elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    // Time is up: reset the bar and show the failed screen.
                    this.cancel();
                    if(roundEnded){
                        return;
                    }
                    // Setting the maximum to 1 and moving progress to 1 then 0 leaves the bar
                    // empty for the next countdown.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if(activity == null){
                        this.cancel();
                        return;
                    }
                    // The failure screen is shown on the UI thread, and roundEnded is checked
                    // again there because an answer may land between the tick and the posted
                    // runnable.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!roundEnded){
                                showFailedScreen(true);
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);

    }

    private void showFailedScreen(boolean outOfTime) {
        try {
            if (!isAdded()) {
                return;
            }
            if (outOfTime) {
                headerText = getString(R.string.time_is_up);
            } else {
                headerText = getString(R.string.you_failed_upper);
            }
            // Reports the 1-based button position of the correct answer, not the tone index.
            ruleText = String.format(getString(R.string.correct_answer_was), correctIndex);
            callback.showFailedScreen(headerText, ruleText, "", getRoundText(), currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level18Fragment");
        }
    }

    private void exitThenShowResult() {
        // Slides the whole background out before the next round's message; the callback fires only
        // when the slide ends.
        Animation exitAnimation = createExitAnimation();
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.showMessage(headerText,
                        ruleText, tapToContinueText, roundText, delay);
            }
        });
        backgroundView.startAnimation(exitAnimation);
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            // Taps during playback are ignored because awaitingAnswer is still true until the
            // prompt appears.
            if (!awaitingAnswer) {
                // Stopping the timer first keeps it from showing a time-out screen after the
                // answer is judged.
                countdownTimer.cancel();
                if (v.getId() == correctButtonId) {
                    roundEnded = true;
                    // The score is the tick count at the tap, so a faster answer gives a lower
                    // score and more stars.
                    roundScores.put(currentRound, elapsedTicks);
                    // After the third correct answer stars are computed and the success screen
                    // shown; otherwise startRound(true) prepares the next round behind the
                    // background slide.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound(true);
                    }
                } else {
                    roundEnded = true;
                    showFailedScreen(false);
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onClick Level18Fragment", true);
        }
    }
}
