/*
 * Runs a four-round spot-the-odd-character level: every grid cell shows a look-alike distractor
 * except one random cell that shows the target, and the player must tap the target before a
 * countdown ends. Each round starts with startRound, which advances the round counter and shows
 * its intro screen; nextRound then fills the grid and starts the timer. A correct tap stores the
 * elapsed ticks and moves on, and after the last round the stored ticks become stars. A wrong tap
 * or a timeout plays the failure animation, after which the next tap opens the fail screen. The
 * flags roundEnded, inputLocked, canTap and roundReady are shared by the click handler, the timer
 * thread and the animation callback, and together they decide which taps count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.gridlayout.widget.GridLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level1Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Kept in parallel with numberViews: entry i of each list comes from grid child i, so one
     * index addresses both the cell and its text.
     */
    private ArrayList<ViewGroup> cellViews;
    private ArrayList<TextView> numberViews;
    /**
     * Index of the cell showing the target this round; nextRound picks it from 0 to 83, so the
     * grid needs at least 84 children for the list lookups to succeed.
     */
    private int selectedIndex;
    /**
     * Both maps are keyed by round number 1 to 4 and are read with currentRound in prepareRound,
     * nextRound and onClick.
     */
    private HashMap<Integer, String> targetNumbers;
    private HashMap<Integer, String> distractorNumbers;
    private ImageView handImageView;
    private Timer countdownTimer;
    /**
     * Becomes true only when the failure animation finishes; the next tap then consumes it to open
     * the fail screen, and onPauseBlocked reads it to avoid restarting the timer.
     */
    private boolean roundReady = false;
    /**
     * Set by the timer when time runs out; showFailScreen reads it to pick the message and then
     * clears it.
     */
    private boolean timedOut;
    private boolean inputLocked = false;
    private boolean canTap;

    /**
     * Round lengths in ticks, using integer division; for example, with a tickInterval of 100 ms,
     * 20000 would give 200 ticks and 20500 would give 205.
     */
    private final int round1Time = 20000 / tickInterval;
    private final int round2Time = 20500 / tickInterval;
    private final int round3Time = 20500 / tickInterval;
    private final int round4Time = 18000 / tickInterval;

    private void initViews() {

        handImageView = (ImageView) rootView.findViewById(R.id.hand_imageView);
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        totalRounds = 4;
        delay = 10000;

        GridLayout gridLayout = rootView.findViewById(R.id.linearLayout1);

        numberViews = new ArrayList<>(84);
        cellViews = new ArrayList<>(84);

        // Converts the pixel dimension back to dp by dividing by the density, truncates it to an
        // int and applies it as an SP size.
        int sizeDp = (int) (getResources().getDimension(R.dimen.level15_card_text_size)/getResources().getDisplayMetrics().density);

        // Every grid child must be a ViewGroup whose first child is a TextView, or the casts below
        // throw.
        for (int i = 0; i < gridLayout.getChildCount(); i++) {
            ViewGroup cellView = (ViewGroup) gridLayout.getChildAt(i);
            cellView.setOnClickListener(this);

            TextView numberView = (TextView) cellView.getChildAt(0);
            numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDp);
            numberView.setTextColor(AppUtils.ColorUtils.textColorPrimary);

            numberViews.add(numberView);
            cellViews.add(cellView);
        }

        // A capacity of 6 with a load factor of 1 holds the four entries without a rehash.
        targetNumbers = new HashMap<>(6, 1);
        distractorNumbers = new HashMap<>(6, 1);

        // Target and look-alike distractor for each round
        targetNumbers.put(1, "1");
        distractorNumbers.put(1, "7");

        targetNumbers.put(2, "3");
        distractorNumbers.put(2, "8");

        targetNumbers.put(3, "O");
        distractorNumbers.put(3, "Q");

        targetNumbers.put(4, "8");
        distractorNumbers.put(4, "B");

        random = new Random();

        // The background also routes taps here, but onClick only acts on them in the roundEnded
        // and roundReady branch.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Called after a correct tap: resets the target's highlight, then either scores the level and
     * reports success after round 4 or unlocks input and starts the next round.
     */
    private void advanceRound() {
        numberViews.get(selectedIndex).setTextColor(AppUtils.ColorUtils.textColorPrimary);
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            inputLocked = false;
            startRound();
        }
    }

    private void prepareRound() {
        // Incremented first, so every lookup below uses the new round; restartRound relies on this
        // increment.
        currentRound++;
        // Stays locked until nextRound has filled the grid and started the timer.
        inputLocked = true;
        canTap = true;
        String target = targetNumbers.get(currentRound);
        String decoy = distractorNumbers.get(currentRound);

        // Only round 1 uses the level title as its header; later rounds use the congratulations
        // text and the "now find" wording.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level1_find_and_tap_the_number_format), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level1_now_find_and_tap_the_number_format), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Time;
        }
        roundText = getRoundText();

        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);

        roundReady = false;
        handImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Undoes the green colour and the rotation that showWrongAnimation left on the previous
     * target. Errors are logged instead of thrown, so a bad index cannot stop nextRound.
     */
    private void restoreSelectedColor() {
        try {
            TextView selectedView = numberViews.get(selectedIndex);
            selectedView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            selectedView.clearAnimation();
        } catch (Throwable th) {
            Logger.logException(th, "Exception in restoreSelectedAnimation:");
        }
    }

    private void setNumbersVisibility(int visibility) {
        for (TextView view : numberViews) view.setVisibility(visibility);
    }

    private void showFailScreen() {
        try {
            // The animation callback can arrive after the fragment is detached, when getString
            // would fail.
            if (!isAdded()) return;
            tapToContinueView.setText("");
            if (timedOut) {
                ruleText = getString(R.string.level1_time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level1Fragment setFailedScreen");
        }
    }

    /**
     * Restarts counting from initialTick, so a paused round resumes where it stopped. Any earlier
     * Timer is cancelled first, leaving one task to drive the progress bar.
     */
    private void startTimer(int initialTick) {
        elapsedTicks = initialTick;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // Advances the progress bar each tick and fails the round once time runs out
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread and stops itself once the round has ended or the level
                // is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // The task is cancelled as soon as maxTime is reached. The failure is posted to
                // the UI thread, which checks roundEnded again because a correct tap may have
                // landed in between.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (roundEnded) return;
                                    timedOut = true;
                                    showWrongAnimation();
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
        // Resumes from the saved tick only when a timer existed and the round is not waiting for
        // the fail tap.
        if (countdownTimer != null && !roundReady) startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        // Compares the summed ticks with fractions of the total allowed ticks. For example, if the
        // total were 790 ticks, 300 used ticks (about 38 percent) would give 4 stars, and 720 or
        // more would give 1. All four rounds must have a stored score, because get returns null
        // for a missing key and unboxing it throws.
        int maxPossibleTime = round1Time + round2Time + round3Time + round4Time;
        int totalElapsed = roundScores.get(1) + roundScores.get(2)
                + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (totalElapsed < 0.30 * maxPossibleTime) {
            starCount = 5;
        } else if (totalElapsed < 0.45 * maxPossibleTime) {
            starCount = 4;
        } else if (totalElapsed < 0.65 * maxPossibleTime) {
            starCount = 3;
        } else if (totalElapsed < 0.90 * maxPossibleTime) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Returns null while paused, so no extra message goes with the success screen.
        if (isPaused) return null;
        return (starCount == 5) ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Decrementing here lets prepareRound's increment repeat the same round, while 0
            // restarts at round 1.
            if (tryAgain) currentRound--;
            else currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Only sets the texts and shows the intro screen; the grid and timer are set up in
        // nextRound.
        prepareRound();
        callback.showFirstScreen(headerText, ruleText, tapToContinueText, roundText, -1, null, currentRound);
    }

    @Override
    public void nextRound() {
        restoreSelectedColor();

        String target = targetNumbers.get(currentRound);
        String distractor = distractorNumbers.get(currentRound);

        selectedIndex = randomNumber(0, 83);

        // Every cell gets the distractor first, then one cell is overwritten, so exactly one cell
        // holds the target.
        for (TextView view : numberViews) {
            view.setText(distractor);
            view.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }

        numberViews.get(selectedIndex).setText(target);

        setNumbersVisibility(View.VISIBLE);

        roundEnded = false;
        startTimer(0);
        // Input is unlocked only after the grid is filled and the timer is running.
        inputLocked = false;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Time * 0.35));
                }
            }
        } catch (Throwable th) {
            Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes a running TimerTask cancel itself on its next tick, even before
        // the Timer is cancelled below.
        roundEnded = true;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        wrongView = null;
        if (numberViews != null) {
            numberViews.clear();
            numberViews = null;
        }
        if (targetNumbers != null) {
            targetNumbers.clear();
            targetNumbers = null;
        }
        if (distractorNumbers != null) {
            distractorNumbers.clear();
            distractorNumbers = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        // Cancels pending UiHandler posts before any tap is processed.
        UiHandler.cancelAll();
        // Once a round has ended, a tap only counts when the failure animation has finished, and
        // it is consumed once.
        if (roundEnded) {
            if (roundReady) {
                roundReady = false;
                showFailScreen();
            }
            return;
        }

        // During play, taps on the background and taps while locked or after a miss are ignored.
        if (v.getId() == R.id.relativeLayout || !canTap || inputLocked) return;

        // Any cell tap reveals the target in green, right or wrong.
        numberViews.get(selectedIndex).setTextColor(AppUtils.ColorUtils.greenBg);

        if (v instanceof CardView) {

            ViewGroup cellView = (ViewGroup) v;
            TextView numberView = (TextView) cellView.getChildAt(0);
            String tappedValue = numberView.getText().toString();

            // The tapped cell's text is compared with the target string, so any cell showing the
            // target counts as correct.
            if (targetNumbers.get(currentRound).equals(tappedValue)) {
                inputLocked = true;
                roundEnded = true;
                if (countdownTimer != null) countdownTimer.cancel();
                // The score is the number of ticks used, so a lower score is better in
                // calculateStars.
                roundScores.put(currentRound, elapsedTicks);
                advanceRound();
            } else {
                inputLocked = true;
                if (countdownTimer != null) countdownTimer.cancel();
                numberView.setTextColor(AppUtils.ColorUtils.redBg);
                roundEnded = true;
                canTap = false;
                showWrongAnimation();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation, so inflation and initViews run only once,
        // while the progress reset below runs every time.
        if (rootView == null) {
            initScores();
            levelNumber = 1;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level1, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Shared by wrong taps and timeouts: it ends the round, bounces the wrong marker, and
     * highlights and spins the target cell. When the bounce finishes, it posts the tap-to-continue
     * text and sets roundReady so the next tap opens the fail screen.
     */
    public void showWrongAnimation() {
        try {
            if (!isAdded()) return;
            canTap = false;
            roundEnded = true;
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        inputLocked = false;
                        postTapToContinue(0);
                        // Without an activity, roundReady stays false, so later taps do not try to
                        // show the fail screen.
                        if (getActivity() == null) {
                            roundReady = false;
                            return;
                        }
                        roundReady = true;
                    } catch (Throwable th) {
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });

            numberViews.get(selectedIndex).setTextColor(AppUtils.ColorUtils.greenBg);
            numberViews.get(selectedIndex).startAnimation(createRotateAnimation());

        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Both bounds are inclusive. For example, randomNumber(0, 83) returns 0 through 83.
     */
    public int randomNumber(int min, int max) {
        // nextInt excludes its bound, so adding 1 makes max reachable; max must be at least min,
        // or nextInt throws IllegalArgumentException.
        return random.nextInt((max - min) + 1) + min;
    }
}
