/*
 * Runs a four-round level in which the player taps the color button that matches the shortest line
 * drawn by a LineRaceTextView. startRound picks the round's time limit and has the callback show
 * the intro message, while nextRound lays out the lines and starts a java.util.Timer whose ticks
 * fill the progress bar. Three correct taps end the round and store its elapsed ticks in
 * roundScores. A wrong tap or the time running out slides in a failure panel, and once its
 * animation ends the next tap opens the failed screen. After round four the stored ticks are
 * turned into a star count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Acts as click listener for the four color buttons and for the background layout, so one onClick
 * handles both the answers and the tap that follows a failure.
 */
public class ColorButtonsFragment extends BaseLevelFragment implements View.OnClickListener {

    private LineRaceTextView colorButtons;
    private View failedLayout;
    private View bottomLayout;
    private TextView failedText;
    private Timer timer;

    /**
     * Correct taps so far in the current round; prepareRound resets it to 0, and the round ends
     * when it reaches requiredClicks.
     */
    private int clickCount;
    private int requiredClicks = 3;

    /**
     * Round limits in timer ticks: milliseconds divided by tickInterval, which is also the Timer
     * period. With a 100 ms tick, for example, durationA is 42_000 / 100 = 420 ticks. Rounds 3 and
     * 4 both use durationC.
     */
    private final int durationA = 42_000 / tickInterval;
    private final int durationB = 47_000 / tickInterval;
    private final int durationC = 50_000 / tickInterval;

    private TextView tapToContinueTextView;

    public ColorButtonsFragment() {
        // Required empty public constructor
    }

    /**
     * Moves a view one full parent width to the left over 200 ms, speeding up. Fill-after is off,
     * so the view snaps back when the animation ends, which is why the listener in
     * showWrongAnimation hides it at that point.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(false);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    private void finishLevel() {
        calculateStars();
        callback.showSuccessScreen(getBeFasterMessage(), starCount);
    }

    /**
     * Swaps the answer buttons for the failure panel: the bottom layout slides out and is then
     * hidden, while the failure panel slides in with text built from the shortest line's name.
     * resetLayout undoes this for the next round.
     */
    private void showWrongAnimation() {
        bottomLayout.setVisibility(View.VISIBLE);
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {	}

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                failedLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                failedText.setText(String.format(
                        getString(R.string.level31_failed_color_format),
                        colorButtons.getShortestLineName(getActivity())
                ));
                failedLayout.startAnimation(createEnterAnimation());
            }
        });
        bottomLayout.startAnimation(slideOut);
    }

    /**
     * Counts elapsed ticks from startTicks on a background Timer thread, one per tickInterval, and
     * mirrors them on a progress bar whose max is the round limit. Any earlier timer is cancelled
     * first so two never count at once. Each tick checks roundEnded and isStopped first, so ending
     * the round or stopping the level halts counting at the next tick.
     */
    private void startTimer(int startTicks) {

        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) { timer.cancel(); }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // At the limit the task stops itself and, if the round is still open, empties the
                // bar and moves to the UI thread to show the time-out failure.
                if (elapsedTicks >= maxTime) {

                    cancel();
                    if (!roundEnded) {

                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // roundEnded is checked again because a last correct tap can
                                    // close the round between posting and running this Runnable.
                                    // timeUp is set before the failure animation can end and
                                    // enable failReady, so showFailedScreen picks the time-up
                                    // message.
                                    if (!roundEnded) {
                                        showWrongFeedback(true);
                                        timeUp = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView v) {
        v.setTypeface(AppPreferences.font);
    }

    /**
     * failReady turns true once the failure animation has finished; from then on any tap opens the
     * failed screen. timeUp selects the time-up text over the wrong-answer text there.
     */
    private boolean failReady;
    private boolean timeUp;

    /**
     * Closes the round first so that the timer and further answers stop, then plays the panel
     * slide and the bounce from showWithBounce. Only the end of the bounce enables failReady, and
     * only while the fragment is added and has an activity; exceptions are logged, not thrown.
     */
    private void showWrongFeedback(boolean timedOut) {
        try {
            roundEnded = true;
            showWrongAnimation();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failReady = false;
                        } else {
                            failReady = true;
                        }
                    } catch (Throwable th) {
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level1Fragment");
        }
    }

    private void resetLayout() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private Animation createEnterAnimation() {
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(false);
        return slideIn;
    }

    /**
     * Looks up the views once and routes the four color buttons and the background layout to
     * onClick. The LineRaceTextView is built in code, given its first layout of lines, and made to
     * fill linearLayout1.
     */
    private void setupViews() {

        rootView.findViewById(R.id.background_layout).setOnClickListener(this);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);
        failedText = (TextView) rootView.findViewById(R.id.failed_text_view);
        applyTypeface(failedText);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueTextView);

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        rootView.findViewById(R.id.black_button).setOnClickListener(this);
        rootView.findViewById(R.id.red_button).setOnClickListener(this);
        rootView.findViewById(R.id.green_button).setOnClickListener(this);
        rootView.findViewById(R.id.blue_button).setOnClickListener(this);

        colorButtons = new LineRaceTextView(getActivity());
        colorButtons.layoutLines();

        LinearLayout boardLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        LinearLayout.LayoutParams boardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        boardLayout.addView(colorButtons, boardParams);
    }

    /**
     * Advances currentRound and sets its texts and time limit: only round 1 shows the level title,
     * and every round from 3 on uses durationC. It also clears the click count and both failure
     * flags, which must be done before the round's first tap.
     */
    private void prepareRound() {

        currentRound++;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level143_rule);
            maxTime = durationA;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level143_rule);
            maxTime = durationB;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level143_rule);
            maxTime = durationC;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level143_rule);
            maxTime = durationC;
        }

        clickCount = 0;
        roundText = getRoundText();
        failReady = false;
        timeUp = false;

        tapToContinueText = getString(R.string.level33_tap_to_continue);

        wrongView.setVisibility(View.INVISIBLE);

    }

    /**
     * A blocked pause is reported as a failed level, with the pause error text and the current
     * round label.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getLevelTitle(),
                getString(R.string.on_pause_error_default),
                "", getRoundText());
    }

    /**
     * Marks the round ended and uses the time-up message when timeUp is set, otherwise the
     * try-again-carefully one. It returns quietly if the fragment is no longer added and logs any
     * failure instead of throwing it.
     */
    public void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            callback.showFailed(getString(R.string.you_failed_upper),
                    timeUp ? getString(R.string.time_is_up) : getString(R.string.failed_try_again_carefully),
                    null, getRoundText());
        } catch (Throwable th) {
            Logger.logException(th, "Level31Fragment setFailedScreen");
        }
    }

    /**
     * Sums the stored ticks of rounds 1 to 4 and compares the sum with fractions of all four
     * limits. With a 100 ms tick the limit is 420 + 470 + 500 + 500 = 1890. Under 1134 ticks gives
     * 5 stars, under 1323 gives 4, under 1512 gives 3, under 1701 gives 2, and anything else gives
     * 1.
     */
    @Override
    public void calculateStars() {
        // rounds 3 and 4 both use durationC
        int totalLimit = durationA + durationB + durationC + durationC;
        int totalTicks = roundScores.get(1) +
                roundScores.get(2) +
                roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if(totalTicks < (totalLimit*0.6)) {
            starCount = 5;
        } else if(totalTicks < (totalLimit*0.7)) {
            starCount = 4;
        } else if(totalTicks < (totalLimit*0.8)) {
            starCount = 3;
        } else if(totalTicks < (totalLimit*0.9)) {
            starCount = 2;
        }
    }

    /**
     * tryAgain steps currentRound back one so that prepareRound's increment replays the same
     * round; otherwise it goes to 0 and the level restarts at round 1. roundEnded stays set here
     * and is cleared by nextRound.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            startRound();
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only prepares the round and shows its intro through the callback; the lines and the timer
     * are set up in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Round 1 calls setThreeLines(false) and hides the blue button's layout; every later round
     * passes true and shows it. The lines are then laid out afresh, the failure panel is put away
     * and the timer restarts from zero.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        if (currentRound == 1) {
            colorButtons.setThreeLines(false);
            rootView.findViewById(R.id.blue_layout).setVisibility(View.GONE);
        } else {
            colorButtons.setThreeLines(true);
            rootView.findViewById(R.id.blue_layout).setVisibility(View.VISIBLE);
        }
        wrongView.setVisibility(View.INVISIBLE);
        colorButtons.layoutLines();
        resetLayout();
        startTimer(0);
    }

    /**
     * Stores 59 percent of the round's limit as its score, truncated to int. Each value is then at
     * most 0.59 of its limit, so when all four rounds are stored this way the sum stays under the
     * 0.6 threshold in calculateStars and earns 5 stars. Rounds outside 1 to 4 are left unchanged.
     */
    @Override
    public void passRoundWithMaximum() {
        try {

            if(roundScores != null) {

                if (currentRound == 1) {
                    roundScores.put(1, (int) (durationA * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (durationB * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (durationC * 0.59));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (durationC * 0.59));
                }
            }
        } catch (Throwable ex) {
            try {
                Logger.logException(ex, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable ex1) {
                Logger.logException(ex1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Drops the views and the callback and ends the round so that a running task stops. It then
     * cancels the timer; the finally clears the field even if cancel throws.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if(timer != null) { timer.cancel(); }
        } catch (Throwable ex) {
            // ignore
        } finally {
            timer = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null) { timer.cancel(); }
    }

    /**
     * Takes the host as callback only when none is set yet and the host implements GameCallback;
     * the Activity overload at the end does the same.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    /**
     * Returns true only for the round's last correct tap; a wrong answer returns false without
     * counting. The timer is cancelled and roundEnded set before the score is stored under
     * currentRound, and that happens before startRound increments it. Example: the third correct
     * tap of round 2 at tick 150 stores 2 → 150 and shows round 3's intro, while a first or second
     * correct tap lays out new lines and redraws them.
     */
    private boolean testClickAndIncrease(boolean correctChoice) {
        if(!correctChoice) {
            return false;
        }
        clickCount++;
        if (clickCount == requiredClicks) {
            timer.cancel();
            roundEnded = true;
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                finishLevel();
            } else {
                startRound();
            }
            return true;
        } else {
            colorButtons.layoutLines();
            colorButtons.invalidate();
            return false;
        }
    }
    @Override
    public void onClick(View v) {

        // Once a round has ended, taps do nothing until the failure animation sets failReady;
        // after that any tap, including one on the background, opens the failed screen.
        if (roundEnded) {
            if (failReady) {
                showFailedScreen();
            }
            return;
        }

        // A wrong button shows the failure and leaves correctChoice false, so the call below
        // changes nothing. A tap on the background during a round matches no branch and is ignored
        // the same way.
        boolean correctChoice = false;
        if (v.getId() == R.id.black_button) {
            if (!colorButtons.isBlackShortest()) {
                showWrongFeedback(false);
            } else {
                correctChoice = true;
            }
        } else if (v.getId() == R.id.green_button) {
            if (!colorButtons.isGreenShortest()) {
                showWrongFeedback(false);
            } else {
                correctChoice = true;
            }
        } else if (v.getId() == R.id.red_button) {
            if (!colorButtons.isRedShortest()) {
                showWrongFeedback(false);
            } else {
                correctChoice = true;
            }
        } else if (v.getId() == R.id.blue_button) {
            if (!colorButtons.isBlueShortest()) {
                showWrongFeedback(false);
            } else {
                correctChoice = true;
            }
        }
        testClickAndIncrease(correctChoice);
    }

    /**
     * rootView is kept between view creations, so the scores, level number, round count and views
     * are set up only the first time, while the progress bar is reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            initScores();
            levelNumber = 224;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level143, container, false);
            setupViews();
        }
        progressBar.setProgress(0);

        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
