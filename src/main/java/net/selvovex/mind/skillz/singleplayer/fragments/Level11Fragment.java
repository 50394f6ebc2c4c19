/*
 * Runs a memory level: a randomly chosen picture is shown for a few seconds, then the round's
 * pictures are shown one after another, and the player must tap while the memorized one is on
 * screen. Both phases are driven by java.util.Timer tasks that tick every millis milliseconds on a
 * background thread. Image changes are therefore posted to the UI thread, while tick counters and
 * the progress bar are updated from the timer. nextRules and makeRules load each round's pictures
 * and timings, nextRound starts the memorize timer, which hands over to startTimeNextPictures, and
 * clicked judges the tap against a picture index. Three rounds get faster, and passing the third
 * computes stars from the recorded tap times.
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
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * State lives in fields shared by the UI thread and both timer threads; only doneFirstImage is
 * volatile.
 */
public class Level11Fragment extends LevelFragment {

    /**
     * Drawable resource ids for the current round, refilled by nextRules; pictureChoosed,
     * nextPicNumber and nextNumberFirst are indices into it.
     */
    private ArrayList<Integer> arrayPictures;
    private ImageSwitcher imageSwitcher;

    private Timer timerFirstPicture;
    private Timer timerNextPictures;

    /**
     * Per-picture display time for each round, in timer ticks rather than milliseconds: with
     * millis of 10, round 1 gives 150 ticks, round 2 gives 80 and round 3 gives 50. calculateStars
     * and passRoundWithMaximum compare recorded tap times against these.
     */
    private final int durationTotalRound1 = 1500 / millis;
    private final int durationTotalRound2 = 800 / millis;
    private final int durationTotalRound3 = 500 / millis;

    /**
     * Index the tap is judged against. It trails the displayed picture because
     * TimerTaskNextPictures advances it through runnableNextNumber 200 ms after each switch, while
     * startTimeNextPictures moves it from -1 to 0 for the first picture.
     */
    private int nextPicNumber = -1;
    /**
     * Index of the picture to memorize, picked by randomPictureNumber.
     */
    private int pictureChoosed;

    /**
     * Set in milliseconds by nextRules, then divided in place by millis in startTimerFirstPicture
     * to become a tick count. Each start therefore needs nextRules to have reset it first, or it
     * would be divided twice.
     */
    private int durationStayFirstPicture = 5000;
    /**
     * Ticks each sequence picture stays up; nextRules copies the round's durationTotalRound value
     * here.
     */
    private int durationStayNextPicture = 3000;

    /**
     * Set by the memorize timer thread when that phase ends and read by clicked on the UI thread;
     * it gates taps until the sequence has started.
     */
    private volatile boolean doneFirstImage = false;
    /**
     * Indices already used as the memorized picture in this run; only restartRound clears them.
     */
    private HashSet<Integer> hashWasRandom;
    private TextView textViewDown;
    private final int durationIn = 200;
    private Runnable runnableNextNumber;
    private int arrayPicSize;

    /**
     * True while the memorize phase is counting, so clicked ignores taps on the first picture.
     */
    private boolean isAnimatingProgressBar = false;

    private int delay = 7000;

    /**
     * Index of the picture actually shown in the sequence, advanced at once on each switch. It
     * runs one past the list for the blank frame and two past it for the timeout.
     */
    private int nextNumberFirst = 0;

    public Level11Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views and helpers are built only on the first call; later calls reuse inflatedView and
        // just reset the progress bar and reapply the arguments.
        if (inflatedView == null) {
            _init();
            Activity activity = getActivity();
            level = 11;

            totalRounds = 3;

            inflatedView = inflater.inflate(R.layout.fragment_level11, container, false);


            imageSwitcher = (ImageSwitcher) inflatedView.findViewById(R.id.imageSwitcher1);

            // Each view the switcher creates fills it and scales its picture to fit.
            imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
                public View makeView() {

                    ImageView imageView = new ImageView(activity);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                    return imageView;
                }
            });

            // Taps are handled by clicked, and any Throwable is logged rather than thrown out of
            // the listener.
            imageSwitcher.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        clicked(v);
                    } catch (Throwable e) {
                        Logger.logException(e, "imageSwitcher onClick Level11Fragment");
                    }
                }

            });

            Animation in = AnimationUtils.loadAnimation(activity, R.anim.slide_in_left);
            in.setDuration(150);
            Animation out = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
            out.setDuration(150);
            Animation animationFirst = AnimationUtils.loadAnimation(activity, R.anim.rotate_in_level_2);
            animationFirst.setDuration(500);

            imageSwitcher.setInAnimation(in);
            imageSwitcher.setOutAnimation(out);

            arrayPictures = new ArrayList<Integer>(8);

            r = new Random();

            timeProgressBar = (ProgressBar) inflatedView.findViewById(R.id.timeProgressBar);

            hashWasRandom = new HashSet<Integer>();

            textViewDown = (TextView) inflatedView.findViewById(R.id.view_down);

            // Posted with a 200 ms delay by nextPicNumber after each picture change, so the judged
            // index catches up with the shown one only after that delay.
            runnableNextNumber = new Runnable() {

                @Override
                public void run() {
                    nextPicNumber++;
                }
            };

        }
        timeProgressBar.setProgress(0);
        timeProgressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return inflatedView;

    }

    /**
     * Starts the memorize phase: it shows pictureChoosed, resets both sequence indices to -1 and
     * counts ticks up to durationStayFirstPicture, then posts startTimeNextPictures to the UI
     * thread unless the game has ended. Passing false keeps the previously chosen picture.
     */
    private void startTimerFirstPicture(boolean pickNewPicture) {
        try {
            if (pickNewPicture) {
                randomPictureNumber();
            }
            isAnimatingProgressBar = true;
            currentProgressValue = 0;
            nextPicNumber = -1;
            nextNumberFirst = -1;

            imageSwitcher.setImageResource(arrayPictures.get(pictureChoosed));
            textViewDown.setText(getString(R.string.level11_memorize_this_pic));

            try {
                if (timerFirstPicture != null) {
                    timerFirstPicture.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            timeProgressBar.setProgress(0);

            // Converts milliseconds to ticks: with millis of 10, round 1's 2500 ms becomes 250
            // ticks, which is also the progress bar maximum.
            durationStayFirstPicture /= millis;
            timeProgressBar.setMax(durationStayFirstPicture);

            timerFirstPicture = new Timer();
            // The anonymous subclass replaces run, so only the TimerTask behaviour of
            // TimerTaskNextPictures is used here.
            timerFirstPicture.scheduleAtFixedRate(new TimerTaskNextPictures() {
                private int counts;

                @Override
                public void run() {

                    if (!doneFirstImage) {
                        if (++counts >= durationStayFirstPicture) {

                            if (doneFirstImage)
                                return;

                            doneFirstImage = true;

                            cancel();
                            isAnimatingProgressBar = false;
                            timeProgressBar.setProgress(0);

                            // If the game ended during memorizing, the sequence phase is not
                            // started.
                            if (!gameOver) {
                                Activity activity = getActivity();
                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            startTimeNextPictures();

                                        }
                                    });
                                }
                            }

                        } else {
                            timeProgressBar.setProgress(counts);
                        }

                    } else {
                        // Once doneFirstImage is set, the task stops itself on its next run.
                        try {
                            cancel();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 0, millis);


        } catch (Throwable e) {
            Logger.logException(e, "startTimerFirstPicture Level11Fragment");
        }


    }


    /**
     * Starts the sequence phase on the UI thread. It shows index 0, since both indices go from -1
     * to 0, and schedules TimerTaskNextPictures after timerDelay, ticking every millis.
     * arrayPicSize is cached here for the timer thread.
     */
    private void startTimeNextPictures() {
        textViewDown.setText(getString(R.string.level11_press_picture_memorized));

        arrayPicSize = arrayPictures.size();

        timeProgressBar.setMax(durationStayNextPicture);

        imageSwitcher.setImageResource(arrayPictures.get(++nextPicNumber));
        nextNumberFirst++;

        timeProgressBar.setProgress(0);

        try {
            // Any earlier sequence timer is cancelled so only one task advances the indices.
            if (timerNextPictures != null) {
                timerNextPictures.cancel();
            }


        } catch (Throwable e) {
            Logger.logException(e, " - Method newTimerNextPIcture()");
        }
        timerNextPictures = new Timer();
        timerNextPictures.scheduleAtFixedRate(new TimerTaskNextPictures(), timerDelay, millis);

    }

    /**
     * Counts ticks for the current sequence picture in currentProgressValue, which clicked records
     * as the reaction time. When a picture's time is up it shows the next one, then a blank frame
     * after the last, and when the blank frame's time ends it fails the round as a missed tap.
     */
    class TimerTaskNextPictures extends TimerTask {
        private boolean done;

        @Override
        public void run() {
            try {

                if (!done && !gameOver) {

                    currentProgressValue++;


                    if (currentProgressValue >= durationStayNextPicture) {  // reached the ending of each images

                        timeProgressBar.setProgress(currentProgressValue);
                        nextNumberFirst++;

                        // With eight pictures, nextNumberFirst values 1 to 7 show the next
                        // pictures, 8 shows the blank frame and 9 fails the round.
                        if (nextNumberFirst < arrayPicSize) {

                            currentProgressValue = 0;
                            setImageResource(arrayPictures.get(nextNumberFirst));
                            // The judged index follows 200 ms later; the blank-frame branch also
                            // advances it, to 8 with eight pictures, which matches no picture.
                            nextPicNumber(200);

                        } else if (nextNumberFirst == arrayPicSize) {

                            currentProgressValue = 0;
                            setImageResource(0);
                            timeProgressBar.setProgress(0);
                            nextPicNumber(200);

                        } else {
                            currentProgressValue = 0;
                            done = true;
                            timerNextPictures.cancel();
                            gameOver = true;

                            timeProgressBar.setProgress(0);

                            mListener.showFailed(
                                    getString(R.string.you_failed_upper),
                                    getString(R.string.level11_you_failed_you_did_not_tap),
                                    getString(R.string.level11_is_that_too_fast_for_you),
                                    String.format(getResources().getString(R.string.round_of_format), round, totalRounds));
                        }

                    } else {
                        timeProgressBar.setProgress(currentProgressValue);
                    }

                } else {

                    // Reached once done or gameOver is set, for example after onRelease or a
                    // failure, and stops both the timer and this task.
                    try {
                        timerNextPictures.cancel();
                    } catch (Throwable e) {
                        Logger.logException(e, "cancel timerNextPictures in Level11Fragment");
                    }

                    done = true;

                    try {
                        cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable e) {
                Logger.logException(e, "cancel timerNextPictures in Level11Fragment");
            }

        }
    }

    /**
     * Judges a tap during the sequence phase. Taps are ignored before the fragment is added, after
     * the game has ended, and during the memorize phase. A match against nextPicNumber passes; in
     * round 3 a tap also passes when the picture that just switched in is the chosen one, before
     * nextPicNumber has caught up.
     */
    private void clicked(View v) {
        try {

            if (!isAdded()) {
                return;
            }

            if (gameOver) {
                return;
            }

            if (!doneFirstImage) {
                return;
            }

            if (isAnimatingProgressBar) {
                return;
            }

            // Stops the sequence at the tap so currentProgressValue holds the tap's tick within
            // the current picture.
            timerNextPictures.cancel();

            boolean passedRound;

            passedRound = false;

            if (pictureChoosed == nextPicNumber) {
                // The tick count within the current picture becomes the round time; a tap 60 ticks
                // after the picture appeared stores 60.
                sparseTime.put(round, currentProgressValue);
                passedRound = true;

            } else {
                if (pictureChoosed == nextNumberFirst && round == 3) {
                    sparseTime.put(round, currentProgressValue);
                    passedRound = true;
                } else {
                    passedRound = false;
                }
            }


            if (gameOver) {
                return;
            }

            // Cleared so the next round's memorize phase blocks taps again.
            doneFirstImage = false;

            timeProgressBar.setProgress(0);

            if (passedRound) {
                // Rounds 1 and 2 lead through makeRules to the next round; passing round 3 ends
                // the level with stars.
                if (round > 2) {
                    calculateStars();
                    mListener.showSuccessScreen(getSuccessText(), stars);
                } else {
                    makeRules();
                }
            } else {
                gameOver = true;
                mListener.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level11_you_taped_wrong_pic),
                        getString(R.string.level11_is_that_too_fast_for_you),
                        String.format(getResources().getString(R.string.round_of_format), round, totalRounds));
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onClick Level11Fragment", true);
        }

    }

    /**
     * Five stars praise the reflexes, four add a hint to be faster, and fewer give only that hint.
     */
    @Override
    public String getSuccessText() {
        if (stars == 5) {
            return getString(R.string.your_reflexes_are_awesome);
        }
        if (stars == 4) {
            return getString(R.string.your_reflexes_are_good) + " " + getBeFasterMessage();
        } else {

            return getBeFasterMessage();
        }
    }


    /**
     * Schedules runnableNextNumber on the UI handler so the judged index advances after the given
     * delay in milliseconds.
     */
    private void nextPicNumber(int durationIn) {
        UiHandler.postDelayed(runnableNextNumber, durationIn);
    }

    /**
     * Starts at one star. Round 1 under half its per-picture ticks adds two, or under 70% adds
     * one; round 2 under 75% adds one; round 3 adds one, for at most five. With millis of 10, a
     * round-1 tap at tick 70, under 75, gives two extra stars, and one at tick 100, under 105,
     * gives one.
     */
    @Override
    public void calculateStars() {
        stars = 1;

        if ((double) sparseTime.get(1) < durationTotalRound1 * 0.5) {
            stars = stars + 2;
        } else if ((double) sparseTime.get(1) < durationTotalRound1 * 0.7) {
            stars = stars + 1;
        }

        if ((double) sparseTime.get(2) < durationTotalRound2 * 0.75) {
            stars = stars + 1;
        }

        // the third round always grants a star once its time is recorded
        sparseTime.get(3).intValue();
        stars = stars + 1;

    }

    /**
     * Starts the round with a freshly chosen picture; doneFirstImage is cleared first so the new
     * memorize timer keeps counting.
     */
    @Override
    public void nextRound() {
        try {
            doneFirstImage = false;

            startTimerFirstPicture(true);
        } catch (Throwable e) {
            Logger.reportException(e, "Level11Fragment nextRound", true);
        }
    }


    /**
     * Draws indices by recursion until one not in hashWasRandom turns up and records it, so each
     * round of a run memorizes a different position in its eight-picture list.
     */
    private void randomPictureNumber() {
        try {
            pictureChoosed = r.nextInt(arrayPictures.size());

            if (hashWasRandom.contains(pictureChoosed)) {

                randomPictureNumber();
            } else {
                hashWasRandom.add(pictureChoosed);
            }
        } catch (Throwable e) {
            Logger.reportException(e, "randomPictureNumber Level11Fragment", true);
        }
    }

    /**
     * Prepares the next round and asks the listener to show its intro message with the texts
     * nextRules filled in.
     */
    @Override
    public void makeRules() {
        nextRules();
        mListener.showMessage(viewUp, viewMiddle, viewDown, viewRound, delay);
    }

    /**
     * Advances round, stops both timers and clears gameOver before loading the round's pictures
     * and timings; any round past 2 uses the third set. delay is set to -1 here, and makeRules
     * passes that value on.
     */
    private void nextRules() {
        round++;

        delay = -1;
        if (timerNextPictures != null) {
            timerNextPictures.cancel();
        }
        if (timerFirstPicture != null) {
            timerFirstPicture.cancel();
        }
        gameOver = false;

        if (round == 1) {
            arrayPictures.clear();
            arrayPictures.add(R.drawable.apple_round);
            arrayPictures.add(R.drawable.banana_round);
            arrayPictures.add(R.drawable.battery_round);
            arrayPictures.add(R.drawable.camera_round);
            arrayPictures.add(R.drawable.cherry_round);
            arrayPictures.add(R.drawable.clock_round);
            arrayPictures.add(R.drawable.heart_round);
            arrayPictures.add(R.drawable.low_battery_round);

            // Milliseconds here; startTimerFirstPicture converts them to ticks.
            durationStayFirstPicture = 2500;
            durationStayNextPicture = durationTotalRound1;

            imageSwitcher.setImageDrawable(null);
            viewUp = getLevelTitle();
            viewMiddle = getString(R.string.level11_memorize_first_pic_tap_screen);
            viewDown = getString(R.string.level5_tap_to_continue);

        } else if (round == 2) {
            arrayPictures.clear();
            arrayPictures.add(R.drawable.dentist_round);
            arrayPictures.add(R.drawable.heart_round);
            arrayPictures.add(R.drawable.strawberry_round);
            arrayPictures.add(R.drawable.dress_round);
            arrayPictures.add(R.drawable.low_battery_round);
            arrayPictures.add(R.drawable.star_round);
            arrayPictures.add(R.drawable.plus_round);
            arrayPictures.add(R.drawable.dress_red_round);

            durationStayFirstPicture = 2000;
            durationStayNextPicture = durationTotalRound2;

            imageSwitcher.setImageDrawable(null);
            viewUp = getString(R.string.success_congrats);
            viewMiddle = getString(R.string.level11_memorize_again_next_pic);
            viewDown = getString(R.string.level5_tap_to_continue);

        } else {
            arrayPictures.clear();
            arrayPictures.add(R.drawable.heart_round);
            arrayPictures.add(R.drawable.pear_round);
            arrayPictures.add(R.drawable.monitor_round);
            arrayPictures.add(R.drawable.bulb_on_round);
            arrayPictures.add(R.drawable.grapes_round);
            arrayPictures.add(R.drawable.orange_round);
            arrayPictures.add(R.drawable.bulb_off_round);
            arrayPictures.add(R.drawable.low_battery_round);

            durationStayFirstPicture = 2000;
            durationStayNextPicture = durationTotalRound3;

            imageSwitcher.setImageDrawable(null);
            viewUp = getString(R.string.expr_you_are_good);
            viewMiddle = getString(R.string.expr_you_can_do_it_one_more_time);
            viewDown = getString(R.string.level5_tap_to_continue);

        }

        viewRound = getRoundText();

    }

    /**
     * Both attach overloads adopt the context as the GameCallback only if no listener is set yet.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mListener == null)
            if (context instanceof GameCallback) {
                mListener = (GameCallback) context;
            }
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mListener == null)
            if (activity instanceof GameCallback) {
                mListener = (GameCallback) activity;
            }

    }

    /**
     * With tryAgain, round steps back by one so the increment in makeRules replays the same round;
     * otherwise round 0 restarts at round 1. Used indices are forgotten either way.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            gameOver = false;

            if (tryAgain) {
                round -= 1;
            } else {
                round = 0;
            }

            if (hashWasRandom != null) {
                hashWasRandom.clear();
            }

            makeRules();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in Level11Fragment initForTryAgain");
        }


    }

    @Override
    public float getStars() {
        return stars;
    }

    /**
     * Called from timer threads, so the switch is posted to the UI thread; 0 means a blank frame.
     * Nothing happens while the fragment has no activity.
     */
    private void setImageResource(final int resid) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (resid == 0)
                        imageSwitcher.setImageDrawable(null);
                    else
                        imageSwitcher.setImageResource(resid);
                }
            });
        }
    }

    /**
     * Records 30% of the current round's per-picture ticks, below every threshold in
     * calculateStars, so the round scores its maximum; with millis of 10, round 1 stores 45. Any
     * round past 2 writes slot 3.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (sparseTime != null) {
                if (round == 1) {
                    sparseTime.put(1, (int) (durationTotalRound1 * 0.3));
                } else if (round == 2) {
                    sparseTime.put(2, (int) (durationTotalRound2 * 0.3));
                } else {
                    sparseTime.put(3, (int) (durationTotalRound3 * 0.3));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * gameOver is set before the timers are cancelled, so a task that is still running takes its
     * stop branch.
     */
    @Override
    public void onRelease() {
        releaseViews();

        arrayPictures = null;
        mListener = null;
        gameOver = true;

        imageSwitcher = null;

        hashWasRandom = null;

        textViewDown = null;

        runnableNextNumber = null;
        try {
            if (timerFirstPicture != null) {
                timerFirstPicture.cancel();
            }
        } catch (Throwable e) {
            Logger.logException(e, "timerFirstPicture cancel in Level11Fragment in releaseMethod");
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
     * Both timers are cancelled and any errors are ignored.
     */
    @Override
    public void pauseGame() {

        try {
            super.pauseGame();
            if (timerFirstPicture != null) {
                timerFirstPicture.cancel();
            }
        } catch (Throwable e) {

        }
        try {
            if (timerNextPictures != null) {
                timerNextPictures.cancel();
            }

        } catch (Throwable e) {

        }
    }

    /**
     * Resuming always reports a failed level, since this level cannot be paused and then
     * continued.
     */
    @Override
    public void resumeGame() {
        super.resumeGame();
        mListener.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                String.format(getResources().getString(R.string.round_of_format), round, totalRounds));
    }


}
