/*
 * Runs a three-round picture memory level: each round shows one randomly chosen target picture for
 * a memorize period, then steps through the round's eight pictures one tap window at a time, and
 * the player must tap the switcher while the target is on screen. startRound configures the round
 * and asks the callback to show its intro; nextRound, when called, starts the memorize timer, and
 * when that finishes showNextPicture starts a second timer that advances the pictures and fails
 * the round once the list runs out. Both timers run on Timer threads and share progressBar,
 * elapsedTicks, progressCheck, sequenceIndex, roundEnded and inputEnabled with the click handler
 * on the UI thread. A correct tap in rounds 1 and 2 starts the next round, and in round 3 scores
 * stars from the recorded tap times.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MemorizePicturesFragment extends BaseLevelFragment {

    private ImageSwitcher pictureSwitcher;
    /**
     * Drawable resource ids for the current round, rebuilt with eight entries by configureRound;
     * the display order is the list order.
     */
    private ArrayList<Integer> pictureIds;
    /**
     * Position in pictureIds of the picture to remember, not a resource id, so the same position
     * can point to different pictures in different rounds.
     */
    private int targetPictureIndex;
    /**
     * Target positions already used, kept across rounds until restartRound clears them, so each
     * round of one run gets a different position.
     */
    private HashSet<Integer> usedPictureIndexes;

    // Number of pictures shown in the current round
    private int roundPictureCount;

    /**
     * Drives the memorize phase; replaced on every startTimerFirstPicture call and cancelled
     * before replacing.
     */
    private Timer timerFirstPicture;
    /**
     * Drives the tap phase that steps through the pictures; also cancelled by a tap, a new round,
     * onLevelStop and onRelease.
     */
    private Timer timerNextPictures;
    private TextView view_down;

    /**
     * Created once in onCreateView; each run increments sequenceIndex, the picture index a tap is
     * judged against.
     */
    private Runnable advanceTask;

    /**
     * Display times are in ticks, not milliseconds: with a 100 ms tickInterval these give 15, 8
     * and 5 ticks per picture for rounds 1, 2 and 3.
     */
    private final int slowDisplayTime = 1500 / tickInterval;
    private final int mediumDisplayTime = 800 / tickInterval;
    private final int fastDisplayTime = 500 / tickInterval;

    /**
     * Stays -1 until showNextPicture shows picture 0; afterwards it trails progressCheck by the
     * 200 ms advance delay.
     */
    private int sequenceIndex = -1;

    /**
     * Set in milliseconds by configureRound and divided into ticks by startTimerFirstPicture, so
     * it must be reset by configureRound before each division.
     */
    int memorizeTime = 5000;
    /**
     * Ticks each picture stays on screen in the tap phase, taken from the slow, medium or fast
     * display time by round.
     */
    private int tapTime = 3000;

    private int roundIntroDelay = 7000;

    /**
     * Posts through UiHandler rather than running directly, so the index the tap is judged by
     * changes only after the delay has passed.
     */
    private void postAdvanceTask(int delay) {
        UiHandler.postDelayed(advanceTask, delay);
    }

    /**
     * Volatile because the memorize TimerTask sets it on a timer thread while clicked reads it on
     * the UI thread.
     */
    volatile boolean inputEnabled = false;
    /**
     * True only while the target is being shown for memorizing; clicked ignores taps while it is
     * set.
     */
    boolean memorizing = false;

    /**
     * Moves to the next round and sets its picture list, timings and intro texts; currentRound 1
     * and 2 get their own lists and any higher value gets the round-3 list.
     */
    private void configureRound() {
        // restartRound relies on this increment: it steps currentRound back by one to repeat a
        // round, or sets it to 0 to start at round 1.
        currentRound++;
        roundIntroDelay = -1;
        if (timerNextPictures != null) {
            timerNextPictures.cancel();
        }

        if (timerFirstPicture != null) {
            timerFirstPicture.cancel();
        }

        // Cleared only after both timers are cancelled, so a task still ticking from the previous
        // round cannot see the new round as live.
        roundEnded = false;

        if (currentRound == 1) {
            pictureIds.clear();
            pictureIds.add(R.drawable.apple_round);
            pictureIds.add(R.drawable.banana_round);
            pictureIds.add(R.drawable.battery_round);
            pictureIds.add(R.drawable.camera_round);
            pictureIds.add(R.drawable.cherry_round);
            pictureIds.add(R.drawable.clock_round);
            pictureIds.add(R.drawable.heart_round);
            pictureIds.add(R.drawable.low_battery_round);

            memorizeTime = 2500;
            // Each later round keeps the same list length but shortens the per-picture window,
            // from slow to medium to fast display time.
            tapTime = slowDisplayTime;

            // Clears the switcher so the previous round's last picture is not shown behind the
            // intro message.
            pictureSwitcher.setImageDrawable(null);
            headerText = getLevelTitle();
            ruleText = getString(R.string.level11_memorize_first_pic_tap_screen);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 2) {
            pictureIds.clear();
            pictureIds.add(R.drawable.dentist_round);
            pictureIds.add(R.drawable.heart_round);
            pictureIds.add(R.drawable.strawberry_round);
            pictureIds.add(R.drawable.dress_round);
            pictureIds.add(R.drawable.low_battery_round);
            pictureIds.add(R.drawable.star_round);
            pictureIds.add(R.drawable.plus_round);
            pictureIds.add(R.drawable.dress_red_round);

            memorizeTime = 2000;
            tapTime = mediumDisplayTime;

            pictureSwitcher.setImageDrawable(null);
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level11_memorize_again_next_pic);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else {
            pictureIds.clear();
            pictureIds.add(R.drawable.heart_round);
            pictureIds.add(R.drawable.pear_round);
            pictureIds.add(R.drawable.monitor_round);
            pictureIds.add(R.drawable.bulb_on_round);
            pictureIds.add(R.drawable.grapes_round);
            pictureIds.add(R.drawable.orange_round);
            pictureIds.add(R.drawable.bulb_off_round);
            pictureIds.add(R.drawable.low_battery_round);

            memorizeTime = 2000;
            tapTime = fastDisplayTime;

            pictureSwitcher.setImageDrawable(null);
            headerText = getString(R.string.expr_you_are_good);
            ruleText = getString(R.string.expr_you_can_do_it_one_more_time);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        }

        roundText = getRoundText();
    }

    /**
     * Picks a random unused position by retrying recursively until it finds one not yet in
     * usedPictureIndexes; with eight pictures and at most three rounds per run, at most two
     * positions are taken when it starts.
     */
    private void randomPictureNumber() {
        try {
            targetPictureIndex = random.nextInt(pictureIds.size());
            if (usedPictureIndexes.contains(targetPictureIndex)) {
                randomPictureNumber();
            } else {
                usedPictureIndexes.add(Integer.valueOf(targetPictureIndex));
            }
        } catch (Throwable e) {
            Logger.reportException(e, "randomPictureNumber Level11Fragment", true);
        }
    }

    /**
     * Timer tasks must not touch views off the UI thread, so the change is posted to the activity;
     * nothing happens once the fragment has no activity.
     */
    private void showPictureOnUiThread(final int picture) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A value of 0 means blank the switcher, which the tap phase uses after the
                    // last picture.
                    if (picture == 0) {
                        pictureSwitcher.setImageDrawable(null);
                    } else {
                        pictureSwitcher.setImageResource(picture);
                    }
                }
            });
        }
    }

    /**
     * Starts the tap phase on the UI thread: shows picture 0, raises sequenceIndex and
     * progressCheck from -1 to 0 together, and starts the tick timer that shows the rest.
     */
    final void showNextPicture() {
        try {
            view_down.setText(getString(R.string.level11_press_picture_memorized));

            // Captured once per round so the timer task compares progressCheck against the round's
            // list length, 8 here.
            roundPictureCount = pictureIds.size();
            progressBar.setMax(tapTime);
            pictureSwitcher.setImageResource(pictureIds.get(++sequenceIndex));
            progressCheck++;
            progressBar.setProgress(0);
            try {
                if (timerNextPictures != null) {
                    timerNextPictures.cancel();
                }
            } catch (Throwable e) {
                Logger.logException(e, " - Method newTimerNextPIcture()");
            }
            timerNextPictures = new Timer();
            // The fragment's elapsedTicks is still 0 from startTimerFirstPicture, because the
            // memorize task counts in its own field.
            timerNextPictures.scheduleAtFixedRate(new NextPictureTimerTask(), initialDelay, tickInterval);
        } catch (Throwable e) {
            Logger.logException(e, "showNextPicture Level11Fragment");
        }
    }

    /**
     * Index of the picture the timer last switched to; it reaches roundPictureCount for the blank
     * screen and one more for the timeout.
     */
    private int progressCheck;

    /**
     * Shows the target and starts the memorize countdown; called with true from nextRound, so a
     * new target is drawn each round.
     */
    private void startTimerFirstPicture(final boolean isNextRound) {
        try {
            if (isNextRound) {
                randomPictureNumber();
            }

            memorizing = true;

            // Resets the counters the tap phase uses; sequenceIndex and progressCheck start at -1
            // so the first increment in showNextPicture lands on picture 0.
            elapsedTicks = 0;
            sequenceIndex = -1;
            progressCheck = -1;

            pictureSwitcher.setImageResource(pictureIds.get(targetPictureIndex));
            view_down.setText(getString(R.string.level11_memorize_this_pic));

            try {
                if (timerFirstPicture != null) {
                    timerFirstPicture.cancel();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            progressBar.setProgress(0);

            // Worked example: round 1 sets 2500 ms, and with a 100 ms tickInterval this yields 25
            // ticks, which becomes the progress bar maximum and the task's stop count.
            memorizeTime /= tickInterval;

            progressBar.setMax(memorizeTime);


            if (timerFirstPicture != null) {
                timerFirstPicture.cancel();
            }
            timerFirstPicture = new Timer();

            // Starts at once with no initial delay, so the bar begins filling as the target
            // appears.
            timerFirstPicture.scheduleAtFixedRate(new FirstPictureTimerTask(), 0, tickInterval);
        } catch (Throwable e) {
            Logger.logException(e, "startTimerFirstPicture Level11Fragment");
        }
    }

    /**
     * Memorize phase task; it reuses only the TimerTask base and overrides run completely,
     * counting in its own elapsedTicks field rather than the fragment's.
     */
    class FirstPictureTimerTask extends NextPictureTimerTask {

        private int elapsedTicks;

        @Override
        public void run() {
            // Once input is enabled the memorize phase is over, so any further run of this task
            // only cancels it.
            if (!inputEnabled) {

                elapsedTicks++;

                if (elapsedTicks >= memorizeTime) {

                    if (!inputEnabled) {
                        // Setting inputEnabled before cancelling and posting makes sure the tap
                        // phase is started at most once, even if one more tick runs.
                        inputEnabled = true;

                        cancel();
                        memorizing = false;
                        progressBar.setProgress(0);
                        // Skips the tap phase if the round was ended meanwhile, for example after
                        // onRelease or a pause failure.
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new NextPictureRunnable(this));
                            }
                        }
                    }
                } else {
                    progressBar.setProgress(elapsedTicks);
                }

            } else {
                try {
                    cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs showNextPicture on the UI thread after the memorize phase; the stored task is kept but
     * not used by run.
     */
    class NextPictureRunnable implements Runnable {

        final FirstPictureTimerTask timerTask;

        NextPictureRunnable(FirstPictureTimerTask timerTask) {
            this.timerTask = timerTask;
        }

        @Override
        public void run() {
            MemorizePicturesFragment.this.showNextPicture();
        }
    }

    /**
     * Tap phase task: each tick raises the fragment's elapsedTicks, and every tapTime ticks it
     * switches to the next picture, then a blank screen, then fails the round.
     */
    class NextPictureTimerTask extends TimerTask {

        private boolean finished;

        @Override
        public void run() {
            try {

                // The flag and roundEnded both stop the task, which cancels the whole timer as
                // well as itself so no further ticks are queued.
                if (finished || roundEnded) {
                    try {
                        timerNextPictures.cancel();
                    } catch (Throwable e) {
                        Logger.logException(e, "cancel timerNextPictures in Level11Fragment");
                    }
                    finished = true;
                    try {
                        cancel();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    return;
                }

                elapsedTicks++;

                // Worked example with tapTime 15 and eight pictures: pictures 1 to 7 appear at
                // each 15-tick boundary, the blank at progressCheck 8, and the failure at
                // progressCheck 9 if no tap came.
                if (elapsedTicks >= tapTime) {

                    progressBar.setProgress(elapsedTicks);
                    progressCheck++;

                    // elapsedTicks is reset at each switch, so the score recorded on a tap is the
                    // ticks since the latest switch.
                    if (progressCheck < roundPictureCount) {
                        elapsedTicks = 0;
                        showPictureOnUiThread(pictureIds.get(progressCheck));
                        postAdvanceTask(200);
                    } else if (progressCheck == roundPictureCount) {
                        elapsedTicks = 0;
                        showPictureOnUiThread(0);
                        progressBar.setProgress(0);
                        postAdvanceTask(200);
                    } else {
                        elapsedTicks = 0;
                        finished = true;
                        timerNextPictures.cancel();
                        roundEnded = true;
                        progressBar.setProgress(0);
                        callback.showFailedScreen(getString(R.string.you_failed_upper)
                                , getString(R.string.level11_you_failed_you_did_not_tap)
                                , getString(R.string.level11_is_that_too_fast_for_you)
                                , String.format(getResources().getString(R.string.round_of_format), currentRound, totalRounds), currentRound);
                    }

                } else {
                    progressBar.setProgress(elapsedTicks);
                }
            } catch (Throwable e) {
                Logger.logException(e, "cancel timerNextPictures in Level11Fragment");
            }
        }
    }

    /**
     * Judges a tap on the picture; called from the switcher's click listener on the UI thread.
     */
    private void clicked(View v) {
        try {
            if (!isAdded()) {
                return;
            }

            // Taps count only in the tap phase of a live round; taps during memorizing, before the
            // phase starts or after the round ends are ignored.
            if (!roundEnded && inputEnabled && !memorizing) {

                // Stopping the picture timer first freezes elapsedTicks and progressCheck for the
                // checks below.
                timerNextPictures.cancel();

                boolean isRespondCorrect = false;

                // sequenceIndex trails the shown picture by the advance delay; round 3 also accepts the newly shown one
                if (targetPictureIndex == sequenceIndex) {
                    isRespondCorrect = true;
                    roundScores.put(currentRound, elapsedTicks);
                } else if (targetPictureIndex == progressCheck) {
                    if (currentRound == 3) {
                        roundScores.put(currentRound, elapsedTicks);
                        isRespondCorrect = true;
                    }
                }


                // Both outcomes end the round and disable input, so a second tap before the next
                // screen is ignored.
                if (!roundEnded) {
                    inputEnabled = false;
                    progressBar.setProgress(0);
                    if (isRespondCorrect) {
                        roundEnded = true;
                        // After rounds 1 and 2 the next round starts directly through startRound;
                        // after round 3 the level is complete and stars are computed.
                        if (currentRound > 2) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    } else {
                        roundEnded = true;
                        callback.showFailedScreen(getString(R.string.you_failed_upper)
                                , getString(R.string.level11_you_taped_wrong_pic)
                                , getString(R.string.level11_is_that_too_fast_for_you)
                                , String.format(getResources().getString(R.string.round_of_format), currentRound, totalRounds),
                                currentRound);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onClick Level11Fragment", true);
        }
    }

    /**
     * The level cannot be paused, so a blocked pause is reported to the callback as a failed
     * level.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper)
                , getString(R.string.failed_level_cannot_be_paused)
                , ""
                , String.format(getResources().getString(R.string.round_of_format), currentRound, totalRounds));
    }

    /**
     * Starts from one star and adds stars by tap speed: up to two for round 1, one for a fast
     * round 2, and one for round 3 whatever its time, so the total ranges from 2 to 5.
     */
    @Override
    public void calculateStars() {
        int elapsedTime;

        starCount = 1;

        // Worked example with slowDisplayTime 15: a score of 7 ticks is below 7.5 and earns two
        // stars, 10 is below 10.5 and earns one, and 11 earns none.
        elapsedTime = roundScores.get(1);
        if (elapsedTime < slowDisplayTime * 0.5) {
            starCount += 2;
        } else if (elapsedTime < slowDisplayTime * 0.7) {
            starCount += 1;
        }

        // With mediumDisplayTime 8 a round-2 score must be under 6 ticks to earn the star.
        elapsedTime = roundScores.get(2);
        if (elapsedTime < mediumDisplayTime * 0.75) {
            starCount += 1;
        }

        elapsedTime = roundScores.get(3);
        starCount += 1;
    }

    /**
     * Five stars get praise alone, four get praise plus the be-faster hint, and anything lower
     * gets only the hint.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.your_reflexes_are_awesome);
        } else if (starCount == 4) {
            return getString(R.string.your_reflexes_are_good) + " " + getBeFasterMessage();
        }
        return getBeFasterMessage();
    }

    /**
     * Since configureRound increments currentRound, stepping back one repeats the failed round and
     * 0 restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            roundEnded = false;
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            // Clearing the used positions means a restarted run may draw any target again.
            if (usedPictureIndexes != null) {
                usedPictureIndexes.clear();
            }
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Level11Fragment initForTryAgain");
        }
    }

    /**
     * The intro message is shown with the round's texts; the memorize phase starts only when
     * nextRound is called.
     */
    @Override
    public void startRound() {
        configureRound();
        callback.showMessage(headerText
                , ruleText
                , tapToContinueText
                , roundText
                , roundIntroDelay
        );
    }

    /**
     * Input is disabled before the memorize phase so taps during it are ignored even if the
     * previous round left it enabled.
     */
    @Override
    public void nextRound() {
        try {
            inputEnabled = false;
            startTimerFirstPicture(true);
        } catch (Throwable e) {
            Logger.reportException(e, "Level11Fragment nextRound", true);
        }
    }

    /**
     * Records a round score of 30 percent of its display time, which is below every star
     * threshold; for example slow time 15 gives 4 ticks, under the 7.5 limit.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (slowDisplayTime * 0.3));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (mediumDisplayTime * 0.3));
                } else {
                    roundScores.put(3, (int) (fastDisplayTime * 0.3));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }

    }

    /**
     * Drops view and data references and stops both timers; roundEnded is set so a task already
     * running returns on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();

        pictureIds = null;
        callback = null;
        roundEnded = true;

        pictureSwitcher = null;
        usedPictureIndexes = null;

        view_down = null;
        advanceTask = null;

        try {
            if (timerFirstPicture != null) {
                timerFirstPicture.cancel();
            }
        } catch (Throwable e2) {
            Logger.logException(e2, "timerFirstPicture cancel in Level11Fragment in releaseMethod");
        }

        try {
            if (timerNextPictures != null) {
                timerNextPictures.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "timerNextPictures cancel in Level11Fragment in releaseMethod");
        }

        timerFirstPicture = null;
        timerNextPictures = null;
    }

    /**
     * Stops both timers while keeping the round's state.
     */
    @Override
    public void onLevelStop() {
        try {
            super.onLevelStop();
            if (timerFirstPicture != null) {
                timerFirstPicture.cancel();
            }
        } catch (Throwable ignored) {}

        try {
            if (timerNextPictures != null) {
                timerNextPictures.cancel();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Takes the host as callback only when none is set and it implements GameCallback; both attach
     * overloads apply the same rule.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (callback == null && context instanceof GameCallback) {
            this.callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        if (callback == null && context instanceof GameCallback) {
            this.callback = (GameCallback) context;
        }
    }


    /**
     * Builds the views and level data once and reuses the cached rootView on later calls; the
     * progress bar reset and handleExtra run every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            final Activity activity = getActivity();

            levelNumber = 11;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level11, container, false);


            pictureSwitcher = (ImageSwitcher) rootView
                    .findViewById(R.id.imageSwitcher1);
            // The switcher's factory creates each image view filling the frame and scaled to fit,
            // so pictures of any size are shown whole.
            pictureSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    ImageView imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView
                            .setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT));
                    return imageView;
                }
            });
            // Exceptions from clicked are logged here so a failing tap cannot crash the UI thread.
            pictureSwitcher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        clicked(v);
                    } catch (Throwable t) {
                        Logger.logException(t, "imageSwitcher onClick Level11Fragment");
                    }
                }
            });

            Animation animRight = AnimationUtils.loadAnimation(activity,
                    R.anim.slide_in_left);
            animRight.setDuration(150);

            Animation animLeft = AnimationUtils.loadAnimation(activity,
                    R.anim.slide_out_right);
            animLeft.setDuration(150);

            Animation animRound = AnimationUtils.loadAnimation(activity,
                    R.anim.rotate_in_level_2);
            animRound.setDuration(500);

            pictureSwitcher.setInAnimation(animRight);
            pictureSwitcher.setOutAnimation(animLeft);

            pictureIds = new ArrayList<>(8);


            random = new Random();

            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

            usedPictureIndexes = new HashSet<>();
            view_down = (TextView) rootView.findViewById(R.id.view_down);
            // Runs on the UI thread through UiHandler and moves the judged picture index forward
            // one step after each switch.
            advanceTask = new Runnable() {
                @Override
                public void run() {
                    sequenceIndex++;
                    }
            };
        }

        // Resetting the bar on every view creation keeps a reused rootView from showing a stale
        // bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }
}
