/*
 * Runs a five-round picture-memory level: each round shows one target picture, then a grid of
 * cards, and the player must tap the card holding that picture before a tick-counting timer runs
 * out. startRound calls nextRules, which sets the round's picture pool, grid size, show time and
 * time limit and removes a random target from the pool, then hands the intro texts to
 * callback.showMessage. nextRound builds and fills the grid, shows the target, and after showDelay
 * (or a tap) slides to the grid and starts the timer. onClick stores the ticks spent as the round
 * score and either advances, finishes with calculateStars, or runs the wrong-tap sequence. The
 * roundEnded flag is shared by the timer task, the delayed runnable and the click handler, and
 * each of them stops acting once it is set.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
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

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;


public class PictureMemoryFragment2 extends BaseLevelFragment implements View.OnClickListener {

    private LinearLayout firstLayout, secondLayout;
    private RImageView pictureView;

    /**
     * Grid size for the current round, set in nextRules and read by buildGrid; rows times columns
     * is the number of cards.
     */
    private int columnCount;
    private int rowCount;

    /**
     * Drawable id of the picture to memorize; it is removed from pictureIds, so no other card
     * shows it.
     */
    private int correctImageRes;
    /**
     * Cards in row-by-row creation order until shuffleCards reorders this list; the views keep
     * their places on screen.
     */
    private ArrayList<SquareImageView> cards;


    /**
     * Pictures for the non-target cards; shuffleCards needs at least one fewer entry than there
     * are cards.
     */
    private final List<Integer> pictureIds = new ArrayList<>();
    /**
     * Milliseconds the target stays on screen before nextRound switches to the grid automatically.
     */
    private long showDelay;
    private Timer progressTimer;
    /**
     * Set once the wrong-tap animation has ended, so that the next tap opens the failed screen.
     */
    private boolean failedAfterTap;

    private ArrayList<CardView> cardFrames;

    private TextView instructionText;

    /**
     * Tells showFailedScreen whether the failure came from the timer or from a wrong card.
     */
    private boolean timedOut;
    /**
     * Time limits in ticks, using integer division by tickInterval as it stands when the fragment
     * object is constructed; the last round reuses round4Time.
     */
    private final int round1Time = 12000 / tickInterval;
    private final int round2Time = 22500 / tickInterval;
    private final int round3Time = 25500 / tickInterval;
    private final int round4Time = 28000 / tickInterval;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so the layout is inflated and views bound only
        // once, while the progress reset below runs every time.
        if (rootView == null) {
            initScores();

            levelNumber = 251;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level148, container, false);


            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void bindViews() {

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        pictureView = (RImageView) rootView.findViewById(R.id.imageView);
        // Round scores keyed by round number 1 to 5, each holding the ticks elapsed when that
        // round's card was tapped.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);


        totalRounds = 5;
        // Passed as the last argument of callback.showMessage in startRound.
        delay = 10000;
        random = new Random();
        // A tap on this container goes to onClick, which skips the memorize phase or, after a
        // wrong tap, opens the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

        firstLayout = (LinearLayout) rootView.findViewById(R.id.first_layout);
        secondLayout = (LinearLayout) rootView.findViewById(R.id.second_layout);
        // Vertical so that the rows added by buildGrid stack and share the height.
        secondLayout.setOrientation(LinearLayout.VERTICAL);
        secondLayout.setClickable(false);
        instructionText = (TextView) rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(instructionText);

    }

    /**
     * Lets the timer's timeout handler tell whether the target is still showing.
     */
    private boolean isFirstLayoutVisible() {
        return firstLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Prepares the next round's data without touching the grid; an exception here is only logged,
     * leaving the fields as they were.
     */
    private void nextRules() {
        try {
            // Incremented first, so restartRound can replay a round by decrementing before calling
            // this.
            currentRound++;
            timedOut = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Each round rebuilds the pool from scratch, so a target removed in an earlier round
            // is available again.
            pictureIds.clear();

            if (currentRound == 1) {
                pictureIds.add(R.drawable.ic_level63_rect_black);
                pictureIds.add(R.drawable.ic_level63_rect_green);

                pictureIds.add(R.drawable.ic_level63_rect_blue);
                pictureIds.add(R.drawable.ic_level63_rect_orange);

                pictureIds.add(R.drawable.ic_level63_square_orange);
                pictureIds.add(R.drawable.ic_level63_square_green);

                pictureIds.add(R.drawable.ic_level63_square_blue);
                pictureIds.add(R.drawable.ic_level63_square_black);

                pictureIds.add(R.drawable.ic_level63_romb_black);
                pictureIds.add(R.drawable.ic_level63_romb_blue);

                pictureIds.add(R.drawable.ic_level63_romb_green);
                pictureIds.add(R.drawable.ic_level63_romb_orange);

                pictureIds.add(R.drawable.ic_level63_circle_purple);
                pictureIds.add(R.drawable.ic_level63_circle_orange);

                pictureIds.add(R.drawable.ic_level63_circle_blue);

                rowCount = 4;
                columnCount = 3;
                headerText = getLevelTitle();
                // Show times fall from 1000 ms in round 1 to 600, 400, 200 and finally 50 ms.
                showDelay = 1000;

                maxTime = round1Time;
            }
            else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = round2Time;

                pictureIds.add(R.drawable.ic_level63_rect_black);
                pictureIds.add(R.drawable.ic_level63_rect_green);

                pictureIds.add(R.drawable.ic_level63_rect_blue);
                pictureIds.add(R.drawable.ic_level63_rect_orange);

                pictureIds.add(R.drawable.ic_level63_square_orange);
                pictureIds.add(R.drawable.ic_level63_square_green);

                pictureIds.add(R.drawable.ic_level63_square_blue);
                pictureIds.add(R.drawable.ic_level63_square_black);

                pictureIds.add(R.drawable.ic_level63_romb_black);
                pictureIds.add(R.drawable.ic_level63_romb_blue);

                pictureIds.add(R.drawable.ic_level63_romb_green);
                pictureIds.add(R.drawable.ic_level63_romb_orange);

                pictureIds.add(R.drawable.ic_level63_circle_purple);
                pictureIds.add(R.drawable.ic_level63_circle_orange);

                pictureIds.add(R.drawable.ic_level63_circle_blue);

                pictureIds.add(R.drawable.ic_level63_circle_black);

                pictureIds.add(R.drawable.ic_triangle_blue);
                pictureIds.add(R.drawable.ic_triangle_green);

                pictureIds.add(R.drawable.ic_triangle_red);

                // Round 2 has 19 pictures for 15 cards: after the target is removed, 18 remain, of
                // which shuffleCards uses the first 14.
                rowCount = 5;
                columnCount = 3;
                showDelay = 600;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = round3Time;

                pictureIds.add(R.drawable.ic_level63_circle_black);
                pictureIds.add(R.drawable.ic_level63_circle_purple);
                pictureIds.add(R.drawable.ic_level63_circle_purple_2);
                pictureIds.add(R.drawable.ic_level63_circle_orange);
                pictureIds.add(R.drawable.ic_level63_circle_orange_2);
                pictureIds.add(R.drawable.ic_level63_circle_blue);
                pictureIds.add(R.drawable.ic_level63_circle_blue_2);
                pictureIds.add(R.drawable.ic_level63_circle_green);
                pictureIds.add(R.drawable.ic_level63_circle_green_2);

                pictureIds.add(R.drawable.ic_level63_square_black);
                pictureIds.add(R.drawable.ic_level63_square_blue);
                pictureIds.add(R.drawable.ic_level63_square_blue_2);
                pictureIds.add(R.drawable.ic_level63_square_orange);
                pictureIds.add(R.drawable.ic_level63_square_orange_2);
                pictureIds.add(R.drawable.ic_level63_square_green);
                pictureIds.add(R.drawable.ic_level63_square_green_2);

                pictureIds.add(R.drawable.ic_level63_romb_black);
                pictureIds.add(R.drawable.ic_level63_romb_orange);
                pictureIds.add(R.drawable.ic_level63_romb_orange_2);
                pictureIds.add(R.drawable.ic_level63_romb_green);
                pictureIds.add(R.drawable.ic_level63_romb_green_2);
                pictureIds.add(R.drawable.ic_level63_romb_blue);
                pictureIds.add(R.drawable.ic_level63_romb_blue_2);

                pictureIds.add(R.drawable.ic_level63_rect_blue);
                pictureIds.add(R.drawable.ic_level63_rect_blue_2);
                pictureIds.add(R.drawable.ic_level63_rect_green);
                pictureIds.add(R.drawable.ic_level63_rect_green_2);


                // Rounds 3 to 5 use 24 cards and a 27-picture pool, leaving 26 after the target is
                // removed, of which 23 are used.
                rowCount = 6;
                columnCount = 4;

                showDelay = 400;
            }
            else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = round4Time;

                pictureIds.add(R.drawable.ic_level63_circle_black);
                pictureIds.add(R.drawable.ic_level63_circle_purple);
                pictureIds.add(R.drawable.ic_level63_circle_purple_2);
                pictureIds.add(R.drawable.ic_level63_circle_orange);
                pictureIds.add(R.drawable.ic_level63_circle_orange_2);
                pictureIds.add(R.drawable.ic_level63_circle_blue);
                pictureIds.add(R.drawable.ic_level63_circle_blue_2);
                pictureIds.add(R.drawable.ic_level63_circle_green);
                pictureIds.add(R.drawable.ic_level63_circle_green_2);

                pictureIds.add(R.drawable.ic_level63_square_black);
                pictureIds.add(R.drawable.ic_level63_square_blue);
                pictureIds.add(R.drawable.ic_level63_square_blue_2);
                pictureIds.add(R.drawable.ic_level63_square_orange);
                pictureIds.add(R.drawable.ic_level63_square_orange_2);
                pictureIds.add(R.drawable.ic_level63_square_green);
                pictureIds.add(R.drawable.ic_level63_square_green_2);

                pictureIds.add(R.drawable.ic_level63_romb_black);
                pictureIds.add(R.drawable.ic_level63_romb_orange);
                pictureIds.add(R.drawable.ic_level63_romb_orange_2);
                pictureIds.add(R.drawable.ic_level63_romb_green);
                pictureIds.add(R.drawable.ic_level63_romb_green_2);
                pictureIds.add(R.drawable.ic_level63_romb_blue);
                pictureIds.add(R.drawable.ic_level63_romb_blue_2);

                pictureIds.add(R.drawable.ic_level63_rect_blue);
                pictureIds.add(R.drawable.ic_level63_rect_blue_2);
                pictureIds.add(R.drawable.ic_level63_rect_green);
                pictureIds.add(R.drawable.ic_level63_rect_green_2);

                rowCount = 6;
                columnCount = 4;

                showDelay = 200;


            } else {
                // Every round after the fourth lands here; with totalRounds 5 that is only round
                // 5.
                headerText = getString(R.string.success_congrats);
                maxTime = round4Time;

                pictureIds.add(R.drawable.ic_level63_circle_black);
                pictureIds.add(R.drawable.ic_level63_circle_purple);
                pictureIds.add(R.drawable.ic_level63_circle_purple_2);
                pictureIds.add(R.drawable.ic_level63_circle_orange);
                pictureIds.add(R.drawable.ic_level63_circle_orange_2);
                pictureIds.add(R.drawable.ic_level63_circle_blue);
                pictureIds.add(R.drawable.ic_level63_circle_blue_2);
                pictureIds.add(R.drawable.ic_level63_circle_green);
                pictureIds.add(R.drawable.ic_level63_circle_green_2);

                pictureIds.add(R.drawable.ic_level63_square_black);
                pictureIds.add(R.drawable.ic_level63_square_blue);
                pictureIds.add(R.drawable.ic_level63_square_blue_2);
                pictureIds.add(R.drawable.ic_level63_square_orange);
                pictureIds.add(R.drawable.ic_level63_square_orange_2);
                pictureIds.add(R.drawable.ic_level63_square_green);
                pictureIds.add(R.drawable.ic_level63_square_green_2);

                pictureIds.add(R.drawable.ic_level63_romb_black);
                pictureIds.add(R.drawable.ic_level63_romb_orange);
                pictureIds.add(R.drawable.ic_level63_romb_orange_2);
                pictureIds.add(R.drawable.ic_level63_romb_green);
                pictureIds.add(R.drawable.ic_level63_romb_green_2);
                pictureIds.add(R.drawable.ic_level63_romb_blue);
                pictureIds.add(R.drawable.ic_level63_romb_blue_2);

                pictureIds.add(R.drawable.ic_level63_rect_blue);
                pictureIds.add(R.drawable.ic_level63_rect_blue_2);
                pictureIds.add(R.drawable.ic_level63_rect_green);
                pictureIds.add(R.drawable.ic_level63_rect_green_2);
                rowCount = 6;
                columnCount = 4;

                showDelay = 50;


            }

            // The picture to memorize is taken out so the other cards never repeat it
            int index = randomInRange(0, pictureIds.size() - 1);
            // randomInRange is inclusive at both ends; with 15 pictures it picks an index from 0
            // to 14.
            correctImageRes = pictureIds.get(index);
            pictureIds.remove(index);

            roundText = getRoundText();
            failedAfterTap = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable t ) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }


    private Animation createSlideOutToLeft() {
        // Moves the view left by its own full width; fillAfter keeps it there after the 200 ms
        // run.
        Animation outtoLeft = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        outtoLeft.setRepeatCount(0);
        outtoLeft.setDuration(200);
        outtoLeft.setFillAfter(true);
        outtoLeft.setInterpolator(new AccelerateInterpolator());
        return outtoLeft;
    }

    private Animation createSlideInFromRight() {
        // Starts one own width to the right and settles at its normal position over 250 ms.
        Animation inFromRight = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, +1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,  0.0f);
        inFromRight.setDuration(250);
        inFromRight.setInterpolator(new DecelerateInterpolator());
        inFromRight.setFillAfter(true);
        return inFromRight;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing is not allowed in this level, so a blocked pause is reported as a failed
        // attempt.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value from min to max inclusive, for example (0, 14) gives nextInt(15) plus 0; if
     * max is below min the bound is not positive and nextInt throws.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void calculateStars() {
        // Starts at 1 star, which stays when the total time is 92 percent of the maximum or more.
        starCount = 1;
        // Expects a score for each of rounds 1 to 5, which onClick or passRoundWithMaximum stores.
        int elapsed = roundScores.get(1) + roundScores.get(2) +
                roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        // Round 5 counts round4Time again, matching the limit nextRules gives it; in milliseconds
        // the total is 12000+22500+25500+28000+28000 = 116000.
        int maxTotalTime = (round1Time + round2Time + round3Time + round4Time + round4Time);

        // In millisecond terms the cut-offs are 40600 for 5 stars, 52200 for 4, 87000 for 3 and
        // 106720 for 2, all scaled down by tickInterval in ticks.
        if (elapsed < maxTotalTime * 0.35) {
            starCount = 5;
        } else if (elapsed < maxTotalTime * 0.45) {
            starCount = 4;
        } else if (elapsed < maxTotalTime * 0.75) {
            starCount = 3;
        } else if (elapsed < maxTotalTime * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a 5-star result gets the praise message; any lower count gets the speed hint.
        return starCount == 5 ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Stepping back one round makes the increment in nextRules land on the same round
            // again; otherwise the level restarts at round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        nextRules();
        // Only shows the intro; the grid is built later in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            // Order matters: shuffleCards fills the cards that buildGrid has just created, using
            // the pool nextRules prepared.
            buildGrid();
            shuffleCards();
            showMemorizePrompt();

            // Automatic switch after showDelay; onClick and onLevelStop cancel it with
            // UiHandler.cancelAll.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been detached, stopped or the round finished during
                    // the wait, in which case nothing starts.
                    if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                        animateToTapLayout();
                        startTimer(0);
                    }
                }
            }, showDelay);
        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level91Fragment", true);
        }
    }

    private void showMemorizePrompt() {
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
        // Sets the target picture shown in the memorize phase.
        pictureView.setImageResource(correctImageRes);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    private void animateToTapLayout() {
        Animation outtoLeft = createSlideOutToLeft();
        // Only the grid layout's animation has a listener, so the switch happens after the
        // memorize layout has finished sliding out.
        outtoLeft.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility is swapped only after the slide-out ends, so isFirstLayoutVisible
                // stays true during those 200 ms.
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                // The text and the grid each get their own animation object, started together so
                // they slide in side by side.
                instructionText.startAnimation(createSlideInFromRight());
                Animation inFromRight = createSlideInFromRight();
                inFromRight.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                secondLayout.startAnimation(inFromRight);
            }
        });
        // The layout and the instruction text slide out together, each with its own animation
        // object.
        firstLayout.startAnimation(outtoLeft);
        instructionText.startAnimation(createSlideOutToLeft());
    }

    private void startTimer(int elapsedTime) {
        // Restarts counting from the given tick, which both callers pass as 0.
        elapsedTicks = elapsedTime;
        progressBar.setMax(this.maxTime);
        // Cancels any earlier timer first so that only one task counts ticks.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        // First run is immediate (delay 0), so elapsedTicks reaches 1 at once and then grows by
        // one every tickInterval milliseconds on the timer thread.
        progressTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        // cancel here is the TimerTask's own, stopping further runs of this task;
                        // a tap, a stop or a release has already set roundEnded or isStopped.
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    // The limit counts the memorize slide-out as well, since the timer starts when
                    // that animation starts.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            // The view work below must run on the UI thread, not the timer thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        // Time ran out while memorizing: move on to the cards
                                        if (isFirstLayoutVisible()) {
                                            animateToTapLayout();
                                        } else {
                                            // Reached only when the grid is showing, so the
                                            // time-up texts are used instead of the wrong-image
                                            // ones.
                                            timedOut = true;
                                            showFailedScreen();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level91Fragment");
                }
            }
        }, 0, tickInterval);
    }

    private void shuffleCards() {
        // After shuffling, the first card shows the memorized picture and the rest show the others
        Collections.shuffle(cards);
        // After the shuffle, list index 0 can be any card on screen; the others take pool entries
        // in order, so in round 1 cards 1 to 11 get pool entries 0 to 10.
        cards.get(0).setImageResource(correctImageRes);
        for (int i = 1; i < cards.size(); i++) {
            cards.get(i).setImageResource(pictureIds.get(i - 1));
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int)(round1Time * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(round2Time * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int)(round3Time * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int)(round4Time * 0.35));
                } else if (currentRound == 5) {
                    // Round 5 again uses round4Time, as nextRules and calculateStars do.
                    roundScores.put(5, (int)(round4Time * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level146Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Setting roundEnded makes a still-running timer task cancel itself on its next tick, and
        // clearing callback stops later calls to it.
        releaseViews();
        callback = null;
        roundEnded = true;

        if (cards != null) {
            cards.clear();
            cards = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    private void buildGrid() {
        // Drops the previous round's rows so each round starts with an empty grid.
        secondLayout.removeAllViews();
        if (cardFrames != null) {
            cardFrames.clear();
            cards.clear();
        }
        // Sized for rowCount times columnCount cards, for example 12 in round 1 with 4 rows of 3.
        cards = new ArrayList<>(rowCount * columnCount);
        cardFrames = new ArrayList<>(rowCount * columnCount);
        int margin =  getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setClickable(false);
            row.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Weight 1 on each row splits the vertical layout's height evenly between the rows.
            linearParams.weight = 1;
            row.setLayoutParams(linearParams);

            for (int j = 0; j < columnCount; j++) {
                SquareImageView card = new SquareImageView(activity);
                card.setOnClickListener(this);
                card.setClickable(true);
                card.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // Weight 1 on each card splits the row's width evenly; the same margin is used on
                // all four sides.
                buttonLayoutParams.weight = 1;

                buttonLayoutParams.setMargins(margin, margin, margin, margin);
                buttonLayoutParams.gravity = Gravity.CENTER;

                card.setLayoutParams(buttonLayoutParams);
                cards.add(card);
                row.addView(card);
            }
            secondLayout.addView(row);
        }
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stops tick counting so that no timeout fires while the level is stopped.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // Also drops the automatic switch posted by nextRound.
        UiHandler.cancelAll();
    }

    @Override
    public void onClick(View v) {
        try {
            // After a round has ended only the wrong-tap case reacts: once failedAfterTap is set,
            // any tap opens the failed screen; other taps are ignored.
            if (roundEnded) {
                if (failedAfterTap) {
                    showFailedScreen();
                }
            } else {
                // A tap during the memorize phase skips straight to the grid.
                if (firstLayout.getVisibility() == View.VISIBLE) {
                    // Cancels the automatic switch still pending from nextRound. Without this,
                    // the delayed runnable would also call animateToTapLayout and startTimer,
                    // starting a second timer that nothing cancels.
                    UiHandler.cancelAll();
                    if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                        animateToTapLayout();
                        startTimer(0);
                    }
                } else {
                    // Taps on the background container during the grid phase do nothing; only
                    // cards count.
                    if (v instanceof SquareImageView) {
                        if (progressTimer != null) {
                            progressTimer.cancel();
                        }

                        SquareImageView card = (SquareImageView) v;
                        // The tapped card turns red whether or not it is the right one.
                        card.setBackgroundColor(AppUtils.ColorUtils.redBg);

                        // The score is the tick count at the tap and is stored for wrong taps too,
                        // then elapsedTicks is reset to 0.
                        roundScores.put(currentRound, elapsedTicks);
                        elapsedTicks = 0;
                        // Compares the card's picture with the target; only the card that
                        // shuffleCards gave correctImageRes matches.
                        if (card.getBackgroundImageRes() == correctImageRes) {
                            roundEnded = true;
                            // On the last round the stored scores are turned into stars and the
                            // success screen is shown.
                            if (currentRound == totalRounds) {
                                calculateStars();
                                callback.showSuccessScreen(getExtraMessage(), starCount);
                            } else {
                                // Goes straight to the next round's intro; the next grid is built
                                // when nextRound runs.
                                startRound();
                            }
                        } else {
                            // Ends the round through animateWrongTap, which sets roundEnded.
                            animateWrongTap();
                        }
                    }
                }
            }

        } catch (Throwable t) {
            Logger.logException(t, "onClick Level91Fragment");
        }
    }

    private void showFailedScreen() {
        try {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            // timedOut is set only by the timer's timeout handler and reset by nextRules, so a
            // wrong tap gets the wrong-image texts.
            if (timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.you_failed_upper);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }

            // No continue text is passed to the failed screen.
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);


        } catch (Throwable t) {
            Logger.logException(t, "Level91Fragment setFailedScreen");
        }
    }

    private void animateWrongTap() {
        try {
            if (!isAdded()) {
                return;
            }
            // Set before the animation so that the timer task stops and further card taps fall
            // into the ended-round branch of onClick.
            roundEnded = true;
            wrongView.bringToFront();
            // Highlight the card that should have been tapped
            for (SquareImageView view : cards) {
                // Finds the card holding the target picture among the current cards.
                if (view.getBackgroundImageRes() == correctImageRes) {
                    view.setBackgroundColor(AppUtils.ColorUtils.greenBg);
                    view.startAnimation(createRotateAnimation());
                }
            }

            // The bounce of the wrong marker runs first; failedAfterTap is set only when it ends.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // Asks for the continue prompt right away, then arms failedAfterTap so the
                        // next tap goes to showFailedScreen.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failedAfterTap = false;
                            return;
                        }
                        failedAfterTap = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }
}
