/*
 * Runs a three-round counting level: each round a grid of 77 images is filled at random, and the
 * player counts the images of one target kind, sets the number with minus and plus buttons and
 * confirms with OK before a tick timer runs out. startRound chooses the target and rule text
 * through setupRound and hands a message to the callback, while nextRound fills the grid, tallies
 * correctCount and starts the timer. A correct answer stores the round's elapsed ticks and moves
 * on, and after round 3 calculateStars turns the three times into stars. A wrong answer or a
 * timeout shows the failed layout, and a tap after the wrong animation opens the failed screen;
 * roundEnded is read by both the timer thread and the click handler.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level23Fragment extends BaseLevelFragment implements View.OnClickListener {


    private final Random randomGenerator = new Random();

    /**
     * Holds the 77 grid images in row-major order, built once in initViews and set to null in
     * onRelease.
     */
    private ArrayList<ImageView> roundViews;

    private View bottomLayout;
    private TextView failedTextView;
    private View failedLayout;
    private TextView tapToContinueTextView;
    /**
     * Stays false from the start of the wrong animation until it ends, so taps during the
     * animation cannot open the failed screen early.
     */
    private boolean canContinue;
    private TextView countTextView;
    private int correctCount;
    /**
     * Set only when the timer runs out, so showFailedScreen can tell a timeout apart from a wrong
     * answer.
     */
    private boolean timeUp;
    /**
     * Index of the kind to count; its meaning depends on the round: in round 1, 0 is blue, 1 brown
     * and 2 pink; in round 2, 0 is blue and 1 brown; in round 3, 0 is the u image and 1 the v
     * image.
     */
    private int targetType;

    /**
     * Replaced on every startTimer call; its task runs on a background thread and ends itself once
     * roundEnded or isStopped is set.
     */
    private Timer timer;

    /**
     * Limits are counted in ticks, since tickInterval is the timer period in milliseconds; with a
     * 100 ms tick, round 1 allows 195 ticks and rounds 2 and 3 allow 285 each, with integer
     * division dropping any remainder.
     */
    private final int round1Time = 19500 / tickInterval;
    private final int round2Time = 28500 / tickInterval;
    private final int round3Time = 28500 / tickInterval;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && (activity instanceof GameCallback)) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && (context instanceof GameCallback)) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept between calls, so the scores, level settings and the 77-image grid are
        // built only once; later calls only reset the progress bar and read the arguments again.
        if (rootView == null) {
            initScores();
            levelNumber = 188;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level23, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Once a round has ended, every click, including taps on the root view, only opens the
        // failed screen, and only after the wrong animation has finished.
        if (roundEnded) {
            if (canContinue) {
                showFailedScreen();
            }
        } else {
            if (v.getId() == R.id.minus_button) {
                String countStr = countTextView.getText().toString();
                try {
                    int countNum = Integer.parseInt(countStr) - 1;
                    // The count stops at zero; text that does not parse as a number is reset to 0.
                    if (countNum >= 0) {
                        countTextView.setText(countNum + "");
                    }
                } catch (Throwable t) {
                    countTextView.setText(String.valueOf(0));
                }
            } else if (v.getId() == R.id.plus_button) {
                String countStr = countTextView.getText().toString();
                try {
                    int countNum = Integer.parseInt(countStr) + 1;
                    // No upper bound here, so the player can go past the number of images.
                    countTextView.setText(countNum + "");
                } catch (Throwable t) {
                    countTextView.setText(String.valueOf(0));
                }

            } else if (v.getId() == R.id.ok_card_view) {
                // The timer is stopped before the check, so elapsedTicks keeps the time at which
                // OK was pressed and is what gets stored as the round score.
                timer.cancel();

                boolean correct = true;
                try {
                    int countNum = Integer.parseInt(countTextView.getText().toString());
                    if (countNum == correctCount) {
                        correct = true;
                    } else {
                        correct = false;
                    }

                } catch (Throwable t) {
                    correct = false;
                }

                if (correct) {
                    roundEnded = true;
                    // Lower tick counts mean a faster answer; calculateStars sums these three
                    // values.
                    roundScores.put(currentRound, elapsedTicks);

                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // Starting the next round only sets it up and shows the message; the grid
                        // is filled and the timer restarted in nextRound.
                        startRound();
                    }
                } else {
                    // A wrong count ends the round through animateWrong, which sets roundEnded.
                    showFailedLayout();
                }


            }
        }
    }


    private void initViews() {
        // The root view listens for taps too, so after a failure a tap anywhere can continue.
        rootView.setOnClickListener(this);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

        TextViewUtils.applyAppTypeface(tapToContinueTextView);
        TextViewUtils.applyAppTypeface(failedTextView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        roundViews = new ArrayList<>(40);

        // One margin is used on all four sides of each image, so neighbouring images are two
        // margins apart.
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();

        // 11 rows of 7 images each
        for (int i = 0; i < 11; i++) {
            LinearLayout subLayout = new LinearLayout(activity);
            subLayout.setOrientation(LinearLayout.HORIZONTAL);

            // Each row takes weight 1, so the 11 rows split the container height evenly; the
            // images inside take weight 1 too and split each row's width 7 ways.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            subLayout.setLayoutParams(params);
            for (int j = 0; j < 7; j++) {
                ImageView iv = new ImageView(activity);
                LinearLayout.LayoutParams paramsIV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                paramsIV.weight = 1;
                paramsIV.setMargins(margin, margin, margin, margin);
                iv.setLayoutParams(paramsIV);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);


                // The order of roundViews is the fill order used by nextRound. Every view is
                // filled every round, so the count covers all 77 images.
                roundViews.add(iv);

                subLayout.addView(iv);
            }

            linearLayout.addView(subLayout);
        }

        countTextView = (TextView) rootView.findViewById(R.id.counts_text_view);

        countTextView.setTypeface(AppPreferences.font);

        View minusButton = rootView.findViewById(R.id.minus_button);
        minusButton.setOnClickListener(this);
        View plusButton = rootView.findViewById(R.id.plus_button);
        plusButton.setOnClickListener(this);

        View okButton = rootView.findViewById(R.id.ok_card_view);

        okButton.setOnClickListener(this);
    }

    private void setupRound() {
        timeUp = false;
        // currentRound goes up here on every call, which restartRound relies on when it steps the
        // round back first.
        currentRound++;

        // correctCount is rebuilt in nextRound. It must start from zero here, or the counts from
        // earlier rounds would add up.
        correctCount = 0;

        // Hides any failed layout left from an earlier attempt and brings back the counter
        // controls.
        showBottomLayout();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Time;
            // The bound must match the one in nextRound: three colours in round 1, and two types
            // in rounds 2 and 3.
            targetType = randomGenerator.nextInt(3);

            if (targetType == 0) {
                ruleText = getString(R.string.level23_count_blue_rounds);
            } else if (targetType == 1) {
                ruleText = getString(R.string.level23_count_brown_rounds);
            } else {
                ruleText = getString(R.string.level23_count_pink_rounds);
            }
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            targetType = randomGenerator.nextInt(2);

            if (targetType == 0) {
                ruleText = getString(R.string.level23_count_blue_rounds);
            } else {
                ruleText = getString(R.string.level23_count_brown_rounds);
            }

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            targetType = randomGenerator.nextInt(2);

            if (targetType == 0) {
                ruleText = getString(R.string.level23_count_u);
            } else {
                ruleText = getString(R.string.level23_count_v);
            }
        }

        // A string resource named for another level is used for the tap-to-continue text.
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        // The wrong marker shown by animateWrong is hidden again for the new round.
        wrongView.setVisibility(View.INVISIBLE);

    }

    private void showBottomLayout() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }

    @Override
    public void nextRound() {
        int type;

        // Each image draws its own kind on its own, so the target count varies from round to
        // round; with three kinds in round 1 about a third of the 77 match on average, and with
        // two kinds in rounds 2 and 3 about half.
        if (currentRound == 1) {
            for (ImageView iv : roundViews) {
                type = randomGenerator.nextInt(3);
                if (targetType == type) {
                    correctCount++;
                }
                if (type == 0) {
                    iv.setImageResource(R.drawable.level23_blue_round);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.level23_brown_round);
                } else {
                    iv.setImageResource(R.drawable.level23_pink_round);
                }
            }
        } else if (currentRound == 2) {
            for (ImageView iv : roundViews) {
                type = randomGenerator.nextInt(2);
                if (targetType == type) {
                    correctCount++;
                }
                if (type == 0) {
                    iv.setImageResource(R.drawable.level23_blue_round);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.level23_brown_round);
                }
            }
        } else if (currentRound == 3) {
            for (ImageView iv : roundViews) {
                type = randomGenerator.nextInt(2);
                if (targetType == type) {
                    correctCount++;
                }
                if (type == 0) {
                    iv.setImageResource(R.drawable.level23_text_u);
                } else if (type == 1) {
                    iv.setImageResource(R.drawable.level23_text_v);
                }
            }
        }

        // the starting guess is within 7 of the real count
        countTextView.setText(randomInRange(correctCount - 7, correctCount + 7) + "");

        // Cleared only after the grid and guess are set, so the timer task and the click handler
        // treat the round as live from here.
        roundEnded = false;
        startTimer(0);

    }

    private int randomInRange(int min, int max) {
        // Both ends are included: for min 3 and max 17, nextInt(15) gives 0 to 14, so the result
        // is 3 to 17.
        return randomGenerator.nextInt((max - min) + 1) + min;
    }

    @Override
    public void calculateStars() {
        // With a 100 ms tick, bestTime is 195 + 285 + 285 = 765 ticks, and a total under 0.77 ×
        // 765 ≈ 589 earns five stars.
        int bestTime = round1Time + round2Time + round3Time;
        // Needs a stored score for all three rounds, which exist once each round has been passed
        // or given a score by passRoundWithMaximum.
        int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        // One star is the floor, kept when the total is at or above 94% of the full time.
        starCount = 1;

        if (currentTime < bestTime * 0.77) {
            starCount = 5;
        } else if (currentTime < bestTime * 0.82) {
            starCount = 4;
        } else if (currentTime < bestTime * 0.88) {
            starCount = 3;
        } else if (currentTime < bestTime * 0.94) {
            starCount = 2;
        }

        String s = "score: " + starCount + " " + bestTime + " " + currentTime;
    }

    private void startTimer(final int elapsedStart) {
        elapsedTicks = elapsedStart;
        // The bar's maximum is the round's tick limit, so each tick moves it one step.
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // With a zero delay the first run comes at once, so elapsedTicks starts counting from
        // elapsedStart + 1.
        timer.scheduleAtFixedRate(new TimerTask() {


            @Override
            public void run() {
                // Checked on each tick, so ending the round, stopping the level or releasing the
                // fragment stops the task at its next run.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // The failed layout touches views, so it is posted to the UI thread;
                            // roundEnded is checked again there because an OK tap may have ended
                            // the round after this thread checked it.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        timeUp = true;
                                        showFailedLayout();
                                    }
                                }
                            });
                        }
                    }

                }
            }
        }, 0, tickInterval);
    }

    private void showFailedLayout() {
        try {
            // getString and the view animations need the fragment to be attached, so nothing is
            // shown once it is detached.
            if (!isAdded()) {
                return;
            }

            // Ends the round and starts the wrong bounce first, so further clicks only lead toward
            // the failed screen.
            animateWrong();
            bottomLayout.setVisibility(View.VISIBLE);
            Animation hideAnim = AnimationFactory.createFadeOutAnimation();
            hideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The counter controls are swapped for the failed layout only after the
                    // fade-out, which then shows the correct count.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    failedLayout.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctCount));
                    failedLayout.startAnimation(AnimationFactory.createFadeInAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            bottomLayout.startAnimation(hideAnim);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }

    }

    @Override
    public void onLevelStop() {
        // Also cancels the timer at once instead of waiting for its next tick to see isStopped.
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * With tryAgain true, the decrement cancels the increment in setupRound, so the same round is
     * played again. Otherwise play starts over at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                // Zero, since setupRound's increment turns it into round 1.
                currentRound = 0;
            }
            // Cleared so the restarted round accepts OK and minus and plus clicks again.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Set so that any timer task still scheduled cancels itself when it next runs.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable ignored) {

        }

        if (roundViews != null) {
            roundViews.clear();
        }

        // The views are dropped so the released fragment no longer holds them.
        roundViews = null;
        countTextView = null;
    }

    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }

            // The round ends as soon as the animation starts, so the timer task and OK no longer
            // act on it.
            roundEnded = true;
            canContinue = false;

            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        // canContinue becomes true only if the fragment still has an activity,
                        // since the failed screen needs it.
                        if (getActivity() == null) {
                            canContinue = false;
                        } else {
                            canContinue = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 76% of the round's tick limit, truncated; with a 100 ms tick round 1
                    // gets 148, and rounds 2 and 3 get 216 each, for 580 in total, below the
                    // five-star cut of about 589.
                    roundScores.put(currentRound, (int) (round1Time * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time * 0.76));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Time * 0.76));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in " + "Level23Fragment");
        }

    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }



            // A timeout has no entered answer to show, so only the time-is-up text is used.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
            } else {
                String userAnswer = countTextView.getText().toString();

                // Text that is not a number throws here, and the catch then formats the message
                // with 0 as the player's answer.
                int userCorrect = Integer.parseInt(userAnswer);

                ruleText = String.format(getString(R.string.level23_perfect_answer_format), correctCount, userCorrect);
            }

        } catch (Throwable t) {
            try {
                ruleText = String.format(getString(R.string.level23_perfect_answer_format), correctCount, 0);
            } catch (Throwable ignore) {

            }

            Logger.logException(t, "Level23Fragment setFailedScreen");
        }

        // Reached after the catch as well, so the callback gets a message even when formatting
        // failed; the early return for a detached fragment skips it.
        callback.showFailedScreen(getString(R.string.you_failed_upper), ruleText, "", getRoundText(), currentRound);
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts from the saved elapsedTicks so the round keeps its progress; startTimer cancels
        // the old timer before making a new one, and nothing happens if no round has started a
        // timer yet.
        if (timer != null) {
            startTimer(elapsedTicks);

        }
    }
}
