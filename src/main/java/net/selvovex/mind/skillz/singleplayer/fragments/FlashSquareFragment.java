/*
 * Runs a five-round reaction level on a grid of 45 square views that is built in code and
 * reshuffled each round. The views scale in one after another, and the player must tap the view at
 * a round-specific place in that reveal order before a tick countdown runs out. startRound loads
 * the round's texts through advanceRound and asks the callback to show the rule message; nextRound
 * then shows the grid after a random delay and starts the countdown on a java.util.Timer. A
 * correct tap stores the elapsed ticks and moves on. A wrong tap or a timeout marks the target,
 * and after the wrong-view bounce a tap opens the failed screen, with the shared flags roundEnded,
 * tappable and failReady making late timer runs, posted reveals and taps return early.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Holds the grid views in squares. Their list order is reshuffled each round while their places in
 * the layout stay fixed, so a list index picks a random cell.
 */
public class FlashSquareFragment extends BaseLevelFragment implements View.OnClickListener {

    private ObjectAnimator animator;

    /**
     * Grid views in reveal order: index i starts its scale-in after i times the round's step, so
     * the index chosen as target decides which appearance the player must catch.
     */
    private ArrayList<SquareImageView> squares;

    /**
     * Set only inside the delayed reveal, so before the first reveal it is null (checked in
     * onClick) and until the next reveal it still holds the previous round's target.
     */
    private ImageView targetSquare;

    /**
     * Set only once the wrong-answer bounce has finished; the next tap while the round is ended
     * consumes it and opens the failed screen.
     */
    private boolean failReady = false;
    /**
     * Turned on when the first cell's scale-in starts and off when the round is answered, so taps
     * before the reveal are ignored.
     */
    private boolean tappable;
    /**
     * Set by the countdown on expiry so showFailedScreen picks the time-is-up text;
     * showFailedScreen resets it.
     */
    private boolean timedOut;

    private TextView tapToContinueTextView;

    /**
     * A new Timer per round, cancelled on any counted tap, on level stop and on release.
     */
    private Timer timer;

    /**
     * Round limits in ticks of tickInterval milliseconds, used as maxTime and as the progress bar
     * maximum; integer division drops any remainder, e.g. with a 100 ms tick round one allows 130
     * ticks.
     */
    private final int roundOneDuration = 13000 / tickInterval;
    private final int roundTwoDuration = 13500 / tickInterval;
    private final int roundThreeDuration = 13500 / tickInterval;
    private final int roundFourDuration = 13000 / tickInterval;
    private final int roundFiveDuration = 15000  / tickInterval;

    /**
     * Runs on a java.util.Timer thread, so only the timeout handling is posted to the UI thread.
     * The count starts right away, before the delayed reveal in nextRound, so the reveal delay
     * also uses up the player's time.
     */
    private void startCountdown(final int elapsedTotal) {

        // nextRound passes 0, so each round counts from empty and the stored score is the tick
        // count at the correct tap.
        elapsedTicks = elapsedTotal;

        // maxTime was set for this round by advanceRound, so the bar is full on the same tick that
        // times out.
        progressBar.setMax(maxTime);

        // Cancelling the old Timer first keeps a single task advancing the shared elapsedTicks; a
        // leftover one would count the round twice as fast.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Fixed rate with zero delay: the first run is immediate and each run adds one, so with
        // maxTime 130 the timeout fires on the 130th run.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // cancel() only stops later runs, so this run returns at once.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // The >= test also times out at once if the starting count is already at or past
                // maxTime.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // A correct tap on the UI thread may have set roundEnded since the check at
                    // the top of this run.
                    if (roundEnded) return;
                    final Activity activity = getActivity();
                    // Without an activity there is no UI thread to post to, so the timeout is
                    // dropped.
                    if (activity == null) {
                        cancel();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Checked again on the UI thread, where taps are handled, because
                                // a tap can end the round between posting and running; without it
                                // a correct answer could be followed by the wrong-answer screen.
                                if (roundEnded)
                                    return;

                                timedOut = true;

                                showWrongAnswer();
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);

    }

    /**
     * Ends the round as failed for both wrong taps and timeouts. The wrong view bounces in, and
     * only when that animation ends are the tap-to-continue hint posted and failReady armed, so
     * the failed screen cannot open mid-animation. Meanwhile the target pulses to show where the
     * right answer was.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;

            tappable = false;

            roundEnded = true;

            // Raised so the overlay draws above the grid cells.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0L);

                        Activity activity = getActivity();
                        if (activity == null) {
                            // Without an activity no failed screen can be shown, so the next tap
                            // is left unarmed.
                            failReady = false;
                        } else {
                            failReady = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

            // Scales the target about its centre from half to full size and back, repeating until
            // another animation replaces it at the next reveal.
            Animation anim = new ScaleAnimation(
                    0.5f, 1f,
                    0.5f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            anim.setDuration(500);                                        //Put desired duration per anim cycle here, in milliseconds

            anim.setRepeatCount(Animation.INFINITE);

            anim.setRepeatMode(Animation.REVERSE);

            anim.setInterpolator(new LinearInterpolator());

            targetSquare.startAnimation(anim);
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level54Fragment");
        }
    }


    /**
     * Looks up the shared views and builds the grid in code: 9 horizontal rows of 5
     * SquareImageView cells. Each row and each cell has weight 1, so they split the space evenly,
     * and all 45 cells send clicks to onClick.
     */
    private void buildGrid() {

        float textSize = getResources().getDimension(R.dimen.level35_card_text_size);

        float factor = getResources().getDisplayMetrics().density;

        // One score slot per round, keyed 1 to 5.
        this.roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Passed to callback.showMessage in startRound.
        this.delay = 10000;
        LinearLayout mainLinearLayout = rootView.findViewById(R.id.linearLayout1);
        mainLinearLayout.setGravity(Gravity.CENTER);
        mainLinearLayout.setOrientation(LinearLayout.VERTICAL);

        squares = new ArrayList<>(84);

        int marginInPixels = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        for (int j = 0; j < 9; j++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            linearLayout.setLayoutParams(params);

            for (int i = 0; i < 5; i++) {
                SquareImageView img = new SquareImageView(activity);
                img.setOnClickListener(this);
                LinearLayout.LayoutParams squareParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                squareParams.weight = 1;
                squareParams.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
                img.setLayoutParams(squareParams);
                squares.add(img);
                linearLayout.addView(img);
            }

            mainLinearLayout.addView(linearLayout);
        }

        random = new Random();

        // Taps outside the grid also reach onClick. During play they are ignored because the
        // layout is not an ImageView, but once failReady is set they open the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Called after a correct tap: on the last round it grades all five scores and shows success,
     * otherwise it shows the next round's rule message.
     */
    private void checkRoundComplete() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            startRound();
        }
    }


    /**
     * Moves currentRound forward and loads that round's texts and maxTime; any round above 4 takes
     * the round-five settings. Clearing every cell's image keeps the last round's circles off
     * screen, since nextRound makes the grid visible before the reveal.
     */
    private void advanceRound() {
        currentRound++;

        // Hides the overlay left by a failed attempt before a retry.
        wrongView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level54_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneDuration;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoDuration;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_3);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundThreeDuration;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_4);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundFourDuration;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_5);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundFiveDuration;
        }


        roundText = getRoundText();
        tapToContinueTextView.setText("");

        failReady = false;
        for (ImageView imageView : squares) {
            imageView.setImageResource(0);
        }
    }

    private void clearTargetAnimation() {
        if (animator != null) {
            try {
                targetSquare.clearAnimation();
            } catch (Throwable t) {
                Logger.logException(t, "Exception in restoreSelectedAnimation:");
            }
        }
    }

    private void setGridVisibility(final int visibility) {

        for (ImageView img : squares) {
            img.setVisibility(visibility);
        }
    }

    /**
     * Builds the failed message when the player taps after a wrong answer. timedOut chooses
     * between the time-is-up and wrong-tap texts, and it is cleared so a later wrong tap shows the
     * wrong-tap text.
     */
    private void showFailedScreen() {

        try {

            if (!isAdded()) return;

            tapToContinueTextView.setText("");

            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level54_failed);
            }
            tapToContinueText = "";

            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);


        } catch (Throwable t) {
            Logger.logException(t, "Level35Fragment setFailedScreen");
        }

    }

    /**
     * Reports the blocked pause as a failed level, with the cannot-be-paused text in place of the
     * rule text.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }


    /**
     * Grades by total ticks used, lower being better: under 30% of the summed budgets gives 5
     * stars, under 40% 4, under 55% 3, under 70% 2, else 1. With a 100 ms tick the budget is
     * 130+135+135+130+150 = 680, so 200 ticks gives 5 stars and 400 gives 2. Each round 1 to 5
     * needs a stored score, since the sum unboxes every entry.
     */
    @Override
    public void calculateStars() {
        int totalMax = roundOneDuration + roundTwoDuration + roundThreeDuration + roundFourDuration + roundFiveDuration;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (score < totalMax * 0.3) {
            starCount = 5;
        } else if (score < totalMax * 0.4) {
            starCount = 4;
        } else if (score < totalMax * 0.55) {
            starCount = 3;
        } else if (score < totalMax * 0.7) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // On a retry currentRound steps back one so advanceRound's increment lands on the same
            // round; otherwise it drops to 0 and play restarts at round 1.
            currentRound = tryAgain ? currentRound - 1 : 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }


    /**
     * Only prepares the round and shows its rule message for delay ms; the grid and countdown
     * start in nextRound.
     */
    @Override
    public void startRound() {
        advanceRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Starts play for the current round: the grid turns visible at once while still blank, and the
     * countdown starts at once. The reveal is posted after a random delay of 300-799, 2000-3999,
     * 1000-3499, 1000-3999 or 2000-4099 ms for rounds one to five, and that delay runs on the
     * clock.
     */
    @Override
    public void nextRound() {
        roundEnded = false;
        clearTargetAnimation();
        // Reorders only the list, not the layout, so each list index lands on a random cell.
        Collections.shuffle(squares);

        if (currentRound == 1) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Skips the reveal if the round ended or the level stopped during the
                        // delay.
                        if (isStopped || roundEnded) {
                            return;
                        }

                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }


                        for (int i = 0; i < squares.size(); i++) {

                            final ImageView img = squares.get(i);
                            img.setVisibility(View.VISIBLE);
                            img.setImageResource(0);
                            // Round one first shows the red square; the listener swaps it for a
                            // black circle when that cell's animation starts.
                            img.setImageResource(R.drawable.ic_square_red);

                            // Index 0 has no start offset, so the target is the first cell to
                            // appear.
                            if (i == 0) {
                                targetSquare = img;
                            }

                            Animation anim = new ScaleAnimation(
                                    0f, 1f,
                                    0f, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);

                            anim.setDuration(500);                                        //Put desired duration per anim cycle here, in milliseconds
                            anim.setInterpolator(new LinearInterpolator());

                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // The first animation to start enables taps for the round.
                                    tappable = true;

                                    // Keeps a late start from redrawing a cell after the round has
                                    // ended or the level has stopped.
                                    if (!isStopped && !roundEnded && getActivity() != null) {
                                        img.setImageResource(R.drawable.circle_black);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            // Staggers the cells 55 ms apart: index 10 starts at 550 ms and the
                            // last of 45 at 2420 ms.
                            anim.setStartOffset(i * 55);

                            img.startAnimation(anim);
                        }

                    } catch (Throwable t) {
                        Logger.logException(t, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(500) + 300);
        } else if (currentRound == 2) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (isStopped || roundEnded) {
                            return;
                        }

                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }


                        for (int i = 0; i < squares.size(); i++) {
                            final ImageView img = squares.get(i);
                            img.setVisibility(View.VISIBLE);
                            img.setImageResource(0);
                            // From round two every cell is already a black circle, so the target
                            // differs from the others only by when it appears.
                            img.setImageResource(R.drawable.circle_black);
                            // Index 1 starts second, 53 ms after the first.
                            if (i == 1) {
                                targetSquare = img;
                            }

                            Animation anim = new ScaleAnimation(
                                    0f, 1f,
                                    0f, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);

                            anim.setDuration(500);                                        //Put desired duration per anim cycle here, in milliseconds

                            anim.setInterpolator(new LinearInterpolator());

                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    tappable = true;

                                    if (!isStopped && !roundEnded && getActivity() != null) {
                                        img.setImageResource(R.drawable.circle_black);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            anim.setStartOffset(i * 53);

                            img.startAnimation(anim);
                        }

                    } catch (Throwable t) {
                        Logger.logException(t, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2000) + 2000);
        } else if (currentRound == 3) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (isStopped || roundEnded) {
                            return;
                        }

                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        for (int i = 0; i < squares.size(); i++) {
                            final ImageView img = squares.get(i);
                            img.setVisibility(View.VISIBLE);
                            img.setImageResource(0);
                            img.setImageResource(R.drawable.circle_black);
                            // The third cell to appear, at 2 × 89 = 178 ms.
                            if (i == 2) {
                                targetSquare = img;
                            }

                            Animation anim = new ScaleAnimation(
                                    0f, 1f,
                                    0f, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);

                            anim.setDuration(500);                                        //Put desired duration per anim cycle here, in milliseconds

                            anim.setInterpolator(new LinearInterpolator());

                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    tappable = true;

                                    if (!isStopped && !roundEnded && getActivity() != null) {
                                        img.setImageResource(R.drawable.circle_black);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            anim.setStartOffset(i * 89);

                            img.startAnimation(anim);
                        }

                    } catch (Throwable t) {
                        Logger.logException(t, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2500) + 1000);
        } else if (currentRound == 4) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (isStopped || roundEnded) {
                            return;
                        }

                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        for (int i = 0; i < squares.size(); i++) {

                            final ImageView img = squares.get(i);
                            img.setVisibility(View.VISIBLE);
                            img.setImageResource(0);
                            img.setImageResource(R.drawable.circle_black);
                            // The fourth cell to appear, at 375 ms; with 125 ms steps the last of
                            // 45 cells starts at 5500 ms.
                            if (i == 3) {
                                targetSquare = img;
                            }

                            Animation anim = new ScaleAnimation(
                                    0f, 1f,
                                    0f, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);

                            anim.setDuration(500);                                        //Put desired duration per anim cycle here, in milliseconds
                            anim.setInterpolator(new LinearInterpolator());

                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    tappable = true;

                                    if (!isStopped && !roundEnded && getActivity() != null) {
                                        img.setImageResource(R.drawable.circle_black);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            anim.setStartOffset(i * 125);

                            img.startAnimation(anim);
                        }

                    } catch (Throwable t) {
                        Logger.logException(t, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(3000) + 1000);
        } else {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        if (isStopped || roundEnded) {
                            return;
                        }

                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        for (int i = 0; i < squares.size(); i++) {

                            final ImageView img = squares.get(i);
                            img.setVisibility(View.VISIBLE);
                            img.setImageResource(0);
                            img.setImageResource(R.drawable.circle_black);
                            // The last cell to appear, at 44 × 50 = 2200 ms for 45 cells.
                            if (i == squares.size() - 1) {
                                targetSquare = img;
                            }

                            Animation anim = new ScaleAnimation(
                                    0f, 1f,
                                    0f, 1f,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);

                            anim.setDuration(500);                                        //Put desired duration per anim cycle here, in milliseconds

                            anim.setInterpolator(new LinearInterpolator());

                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    tappable = true;

                                    if (!isStopped && !roundEnded && getActivity() != null) {
                                        img.setImageResource(R.drawable.circle_black);
                                    }
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });

                            anim.setStartOffset(i * 50);

                            img.startAnimation(anim);
                        }

                    } catch (Throwable t) {
                        Logger.logException(t, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2100) + 2000);
        }

        setGridVisibility(View.VISIBLE);


        startCountdown(0);
    }


    /**
     * Records 30% of the current round's tick budget, truncated, as if the round had been answered
     * that fast; 30% is also the five-star threshold in calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneDuration * .3));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoDuration * .3));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeDuration * .3));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundFourDuration * .3));
                } else
                    roundScores.put(5, (int) (roundFiveDuration * .3));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops references and stops work. roundEnded is set so any posted reveal, pending timeout
     * runnable or timer run returns without touching the released views.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) timer.cancel();

        wrongView = null;
        if (squares != null) {
            squares.clear();
            squares = null;
        }

        try {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        } catch (Throwable t) {

        }
    }

    /**
     * Cancels the countdown so it cannot time out while the level is stopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
    }

    /**
     * Handles two phases. After a failure it waits for failReady and turns the next tap anywhere
     * into the failed screen. During play only grid cells count, and only once tappable; a counted
     * tap stops the countdown first, so elapsedTicks is frozen as the score.
     */
    @Override
    public void onClick(View v) {

        try {
            if (roundEnded) {
                if (failReady) {
                    // Cleared first so a double tap opens the failed screen only once.
                    failReady = false;
                    showFailedScreen();
                    return;
                }
            } else {

                if (!(v instanceof ImageView)) {
                    return;
                }

                if (tappable) {

                    if (targetSquare == null) return;

                    timer.cancel();

                    if (v == targetSquare) {
                        roundEnded = true;
                        tappable = false;
                        // The score is the tick count at the tap; fewer ticks earn more stars.
                        roundScores.put(currentRound, elapsedTicks);
                        checkRoundComplete();
                    } else {
                        roundEnded = true;
                        tappable = false;
                        showWrongAnswer();
                    }
                }
            }

        } catch (Throwable t) {
            Logger.logException(t, "onClick Level54Frament");
        }

    }

    /**
     * The root view is kept when the view is recreated, so scores, level setup and the grid are
     * built only on the first call, while the progress bar reset and the arguments are applied on
     * every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (rootView == null) {

            initScores();

            levelNumber = 108;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level108, container, false);

            buildGrid();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

}
