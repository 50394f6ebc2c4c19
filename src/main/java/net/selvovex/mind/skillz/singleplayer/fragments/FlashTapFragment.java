/*
 * Runs a five-round reaction level on a fixed grid of six circle tiles. In each round the circles
 * pop in one after another in a shuffled order, and the player must tap the circle at that round's
 * place in the order: first, second, third, fourth, then last. startRound and prepareRound advance
 * the round counter and set the message texts and time limit. nextRound reshuffles the tiles,
 * schedules the staggered reveal and starts a tick countdown, and onClick judges the tap. A
 * correct tap stores the elapsed ticks as the round score and moves on, while a wrong tap or a
 * time-out shows the wrong sign, pulses the real target and waits for a tap before the failed
 * screen. calculateStars compares the summed ticks with the summed limits, so fewer ticks earn
 * more stars.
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
 * Level 54: five timed rounds in which the target circle among six tiles must be tapped.
 */
public class FlashTapFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Holds the six tiles, and its order is reshuffled each round. A tile's list index decides
     * when its reveal animation starts, while its place on screen stays fixed by the grid built
     * once in buildTileGrid.
     */
    private ArrayList<ImageView> tiles;
    /**
     * Holds the tile the player must hit this round. It is chosen by index inside the posted
     * reveal runnable, so until that runnable runs it is still the previous round's tile, or null
     * in the first round.
     */
    private ImageView targetTile;
    private Timer countdownTimer;
    /**
     * Becomes true once a reveal animation starts. It goes back to false when a round is prepared
     * or a wrong answer is shown, and onClick ignores tile taps while it is false.
     */
    private boolean canTap;
    /**
     * Becomes true only after the wrong sign's bounce animation ends, so the tap that opens the
     * failed screen cannot land while that animation is still playing.
     */
    private boolean failReady = false;
    private TextView tapToContinueTextView;
    private ObjectAnimator pulseAnimator;

    /**
     * Per-round time limits in ticks, using integer division by the base class tick interval. With
     * a 100 ms interval, for example, round 1 allows 12000 / 100 = 120 ticks and round 5 allows
     * 140. The same values scale passRoundWithMaximum and calculateStars.
     */
    private final int round1Total = 12000 / tickInterval;
    private final int round2Total = 12500 / tickInterval;
    private final int round3Total = 12500 / tickInterval;
    private final int round4Total = 12000 / tickInterval;
    private final int round5Total = 14000 / tickInterval;
            
    @Override
    public void startRound() {
        // Runs before showMessage because prepareRound fills headerText, ruleText and roundText
        // for the round it has just advanced to.
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }
        
    private void buildTileGrid() {
        ImageView tile;
        LinearLayout row;

        float textSize = getResources().getDimension(R.dimen.level35_card_text_size);
        float density = getResources().getDisplayMetrics().density;

        // Maps round numbers 1 to 5 to the ticks that round took.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        // Passed as the delay argument of showMessage in startRound.
        delay = 10000;

        LinearLayout frame = ((LinearLayout) rootView.findViewById(R.id.linearLayout1));
        frame.setGravity(Gravity.CENTER);
        frame.setOrientation(LinearLayout.VERTICAL);

        // Exactly six tiles are added below, in three rows of two.
        tiles = new ArrayList<>(84);

        int padding = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();

        // Every row and tile uses MATCH_PARENT with weight 1. The three rows therefore split the
        // frame's height evenly, and the two tiles split each row's width evenly.
        for (int rowIndex = 0; rowIndex < 3; rowIndex++) {
            row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1f;
            row.setLayoutParams(rowParams);

            for (int colIndex = 0; colIndex < 2; colIndex++) {
                tile = new SquareImageView(activity);
                // The tiles and the background layout share this fragment as their click listener,
                // and onClick tells them apart by checking for ImageView.
                tile.setOnClickListener(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1f; 
                params.setMargins(padding, padding, padding, padding);
                tile.setLayoutParams(params);
                tiles.add(tile);
                row.addView(tile);
            }

            frame.addView(row);
        }

        random = new Random();

        // The background also listens for taps, so after a failure a tap anywhere, not only on a
        // tile, can open the failed screen.
        View relativeLayout = rootView.findViewById(R.id.relativeLayout);
        relativeLayout.setOnClickListener(this);

    }


    /**
     * Called after a correct tap, which has already stored the round's score. After the last round
     * the stars are computed from all stored scores; otherwise the next round's message is shown.
     */
    private void advanceOrFinish() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            startRound();
        }
    }
    
    private void prepareRound() {
        // The counter advances here rather than in nextRound, which is why restartRound shifts it
        // before calling startRound. Any round number above 4 falls into the last branch.
        currentRound++;

        wrongView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level54_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round1Total;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round2Total;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_3);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round3Total;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_4);
            tapToContinueText = getString(R.string.level33_tap_to_continue);


            maxTime = round4Total;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level54_rule_5);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round5Total;
        }
        // Computed after the increment, so the text names the round about to be played.
        roundText = getRoundText();
        tapToContinueTextView.setText("");

        // Reset here so taps made while the message shows, or before the circles appear, are
        // ignored, and so a leftover failure flag cannot open the failed screen.
        failReady = false;
        canTap = false;

        // Blanks every tile so the previous round's circles are not seen behind the message.
        for (ImageView view : tiles) {
            view.setImageResource(0);
        }

    }

    /**
     * Clears the pulse animation of the previous target tile when switching rounds
     */
    private void clearTargetAnimation() {
        if (pulseAnimator != null) {
            try {
                targetTile.clearAnimation();
            } catch (Throwable e) {
                Logger.logException(e, "Exception in restoreSelectedAnimation:");
            }
        }
    }

    private void setTilesVisibility(int visibility) {
        for (ImageView view : tiles) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void nextRound() {
        // Clears any animation left on the previous target before a new target is picked.
        clearTargetAnimation();
        //randomize target position
        Collections.shuffle(tiles);

        // Each branch posts the same reveal with its own random wait, stagger step and target
        // index. Round 1 waits 300 to 799 ms (nextInt(500) + 300), staggers by 60 ms and targets
        // index 0, the first circle to appear.
        if (currentRound == 1) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) {
                            return;
                        }

                        // Index order is reveal order: tile i starts growing at i * 60 ms. With
                        // six tiles the last one starts at 300 ms and is full size at 800 ms.
                        for (int i=0; i<tiles.size(); i++) {
                            final ImageView view = tiles.get(i);
                            view.setVisibility(View.VISIBLE);
                            view.setImageResource(0);
                            view.setImageResource(R.drawable.circle_black);
                            if (i == 0) {
                                targetTile = view;
                            }

                            // Grows each circle from zero to full size around its centre over 500
                            // ms.
                            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
                                            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            animation.setDuration(500);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    // Set before the stop check. The first call comes from index
                                    // 0, whose offset is zero, so taps count as soon as the first
                                    // circle begins to grow.
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) {
                                        return;
                                    }
                                    view.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) { }

                                @Override
                                public void onAnimationRepeat(Animation animation) { }
                            });
                            animation.setStartOffset(i * 60);
                            view.startAnimation(animation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(500) + 300);
        } else if (currentRound == 2) {
            // Round 2 waits 1000 to 2999 ms, staggers by 50 ms and targets index 1, the second
            // circle to appear.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) {
                            return;
                        }

                        for (int i=0; i<tiles.size(); i++) {
                            final ImageView view = tiles.get(i);
                            view.setVisibility(View.VISIBLE);
                            view.setImageResource(0);
                            view.setImageResource(R.drawable.circle_black);
                            if (i == 1) {
                                targetTile = view;
                            }

                            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            animation.setDuration(500);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) {
                                        return;
                                    }
                                    view.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) { }

                                @Override
                                public void onAnimationRepeat(Animation animation) { }
                            });
                            animation.setStartOffset(i * 50);
                            view.startAnimation(animation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2000) + 1000);

        } else if (currentRound == 3) {
            // Round 3 waits 1000 to 3499 ms, staggers by 70 ms and targets index 2, the third
            // circle to appear.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) {
                            return;
                        }

                        for (int i=0; i<tiles.size(); i++) {
                            final ImageView view = tiles.get(i);
                            view.setVisibility(View.VISIBLE);
                            view.setImageResource(0);
                            view.setImageResource(R.drawable.circle_black);
                            if (i == 2) {
                                targetTile = view;
                            }

                            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            animation.setDuration(500);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) {
                                        return;
                                    }
                                    view.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) { }

                                @Override
                                public void onAnimationRepeat(Animation animation) { }
                            });
                            animation.setStartOffset(i * 70);
                            view.startAnimation(animation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2500) + 1000);
        } else if (currentRound == 4) {
            // Round 4 waits 1000 to 3999 ms, staggers by 110 ms and targets index 3, the fourth
            // circle. With six tiles the last one starts 550 ms after the first.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) {
                            return;
                        }

                        for (int i=0; i<tiles.size(); i++) {
                            final ImageView view = tiles.get(i);
                            view.setVisibility(View.VISIBLE);
                            view.setImageResource(0);
                            view.setImageResource(R.drawable.circle_black);
                            if (i == 3) {
                                targetTile = view;
                            }

                            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            animation.setDuration(500);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) {
                                        return;
                                    }
                                    view.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) { }

                                @Override
                                public void onAnimationRepeat(Animation animation) { }
                            });
                            animation.setStartOffset(i * 110);
                            view.startAnimation(animation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(3000) + 1000);
        } else {
            // Any later round waits 2000 to 4099 ms, staggers by 70 ms and targets the final
            // index, the last circle to appear.
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (isStopped || roundEnded || getActivity() == null) {
                            return;
                        }

                        for (int i=0; i<tiles.size(); i++) {
                            final ImageView view = tiles.get(i);
                            view.setVisibility(View.VISIBLE);
                            view.setImageResource(0);
                            view.setImageResource(R.drawable.circle_black);
                            if (i == tiles.size() - 1) {
                                targetTile = view;
                            }

                            ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            animation.setDuration(500);
                            animation.setInterpolator(new LinearInterpolator());
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    canTap = true;
                                    if (isStopped || roundEnded || getActivity() == null) {
                                        return;
                                    }
                                    view.setImageResource(R.drawable.circle_black);
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) { }

                                @Override
                                public void onAnimationRepeat(Animation animation) { }
                            });
                            animation.setStartOffset(i * 70);
                            view.startAnimation(animation);
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "nextRound 1 Level54Fragment");
                    }
                }
            }, random.nextInt(2100) + 2000);
        }

        // Runs at once, before the posted reveal, so the tiles are visible but still blank because
        // prepareRound cleared their images.
        setTilesVisibility(View.VISIBLE);
        roundEnded = false;
        // The countdown starts now rather than when the circles appear, so the random wait before
        // the reveal counts toward the round's ticks and score.
        startCountdown(0);
    }

    /**
     * The argument is the starting tick count, and nextRound passes 0. The task runs on a Timer
     * thread every tickInterval ms with no initial delay, so the first tick fires at once and
     * brings elapsedTicks to from + 1.
     */
    private void startCountdown(int from) {
        elapsedTicks = from;
        progressBar.setMax(maxTime);
        countdownTimer = new java.util.Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops ticking once a tap has ended the round or the level has stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // At the limit, for example the 120th tick of round 1 with a 100 ms interval, the
                // timer is cancelled and the failure is handed to the UI thread.
                if (elapsedTicks >= maxTime) {
                    countdownTimer.cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap may end the
                                    // round between the last tick and this runnable. timeUp makes
                                    // showFailedScreen show the time-up text.
                                    if (!roundEnded) {
                                        timeUp = true;
                                        showWrongFeedback();
                                    }
                                }
                            });
                        }

                    }
                }

            }
        }, 0, tickInterval);
    }

    /**
     * Stores 30 percent of the current round's limit, truncated, as that round's score; for
     * example, a 120-tick round 1 stores 36. calculateStars gives five stars only for a sum
     * strictly below 30 percent of all limits, so rounds passed this way sit at or just under that
     * line.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int)(round1Total * 0.3));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(round2Total * 0.3));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int)(round3Total * 0.3));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int)(round4Total * 0.3));
                } else {
                    roundScores.put(5, (int)(round5Total * 0.3));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Cancelling here stops the tick task; the task also ends itself when it sees isStopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Setting roundEnded makes pending reveal runnables, reveal animation callbacks and timer
     * ticks return early once the views and callback have been dropped.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
        if (tiles != null) {
            tiles.clear();
            tiles = null;
        }

        try {
            if (pulseAnimator != null) {
                pulseAnimator.cancel();
                pulseAnimator = null;
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * This level cannot be paused, so a blocked pause is reported as a failure of the current
     * round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Set by the countdown when the limit is reached and read once by showFailedScreen, which
     * clears it so the next failure falls back to the wrong-tap text.
     */
    private boolean timeUp;

    /**
     * Reached from onClick once failReady is set. The isAdded check stops it from touching
     * resources after the fragment is detached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            tapToContinueTextView.setText("");
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level54_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level35Fragment setFailedScreen");
        }
    }



    /**
     * Compares the sum of stored ticks with the sum of all limits: below 30 percent gives five
     * stars, below 40 percent four, below 55 percent three, below 70 percent two, and otherwise
     * one. With a 100 ms interval the limits total 120 + 125 + 125 + 120 + 140 = 630 ticks, so a
     * sum of 200 is under 252 but not under 189 and earns four stars. It expects a score under
     * every key from 1 to 5.
     */
    @Override
    public void calculateStars() {
        //Calculating starCount
        int maxTotal = round1Total + round2Total + round3Total + round4Total + round5Total;
        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3)  + roundScores.get(4) + roundScores.get(5);
        // Stays at one star when the sum is 70 percent of the limits or more.
        starCount = 1;

        if (totalTicks < maxTotal * (0.3)) {// 5
            starCount = 5;
        } else if (totalTicks < maxTotal * 0.4) {// 4
            starCount = 4;
        } else if (totalTicks < maxTotal * 0.55) {// 3
            starCount = 3;
        } else if (totalTicks < maxTotal * 0.7) {                                // 2
            starCount = 2;
        }
    }

    /**
     * When tryAgain is true, the decrement replays the same round because prepareRound adds the
     * one back. Otherwise the count resets to 0 and startRound begins at round 1. Stored scores
     * are kept, and each is overwritten by key when its round is played again.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }


    /**
     * While a round runs, only tile taps count, and only once canTap is true and a target exists.
     * After the round has ended, a tap on any registered view opens the failed screen, but only if
     * failReady is set.
     */
    @Override
    public void onClick(View view) {
        try {
            if (roundEnded) {
                if (failReady) {
                    // Cleared first so a second quick tap cannot show the failed screen twice.
                    failReady = false;
                    showFailedScreen();
                }
            } else {

                if (!(view instanceof ImageView)) {
                    return;
                }

                if (!canTap || targetTile == null) {
                    return;
                }

                // Stopping the timer before judging freezes elapsedTicks at the moment of the tap.
                countdownTimer.cancel();

                if (view == targetTile) {
                    roundEnded = true;
                    // The score is the ticks from the start of the countdown to the tap, including
                    // the random wait before the reveal; a lower score means a faster round.
                    roundScores.put(currentRound, elapsedTicks);
                    advanceOrFinish();
                } else {
                    roundEnded = true;
                    canTap = false;
                    showWrongFeedback();
                }
            }

        } catch (Throwable e) {
            Logger.logException(e, "onClick Level54Frament");
        }
    }

    /**
     * Handles both wrong taps and time-outs. It ends the round, brings the wrong sign to the front
     * and bounces it in through showWithBounce, then pulses the real target so the player sees
     * which circle was meant.
     */
    private void showWrongFeedback() {
        try {
            if (!isAdded()) {
                return;
            }
            canTap = false;
            roundEnded = true;


            // Show the wrong sign on top of the tiles
            wrongView.bringToFront();
            // When the bounce ends, the tap prompt is posted, and failReady is enabled only if the
            // fragment still has an activity.
            AnimationHelper.AnimationEndListener animationListener = new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0);

                        if (getActivity() == null) {
                            failReady = false;
                            return;
                        }

                        failReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            };
            showWithBounce(null, animationListener);


            // Pulses the target between half and full size, reversing every 500 ms without end.
            Animation animation = new ScaleAnimation(0.5F, 1.0F, 0.5F, 1.0F,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
            animation.setDuration(500);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setInterpolator(new LinearInterpolator());
            targetTile.startAnimation(animation);

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level54Fragment");
        }
    }

    /**
     * Inflates the layout and builds the grid only the first time. Later calls reuse rootView and
     * only reset the progress bar before handling the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            levelNumber = 265;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level54, container, false);
            buildTileGrid();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }




}
