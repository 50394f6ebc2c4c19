/*
 * Runs a five-round picture memory level: each round shows one target image, then a shuffled 6 by
 * 3 grid of image tiles, and the player must tap the target. startRound prepares the round through
 * setupRules and asks the callback to show the round message. nextRound builds and fills the grid,
 * shows the memorize view and posts a delayed switch to the grid, which also starts a tick timer.
 * onClick handles every tap: it can skip the memorize view, score a tile tap by its elapsed ticks,
 * or, after a wrong tap, open the fail screen once the wrong animation is done. The flags
 * roundEnded, failReady and timedOut are shared by the timer thread, posted runnables and taps.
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class PictureMemoryFragment7 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round time limits in ticks: each millisecond budget is divided by the base tickInterval, and
     * integer division drops any remainder, so a 100 ms tick would give 120 ticks for the first
     * round.
     */
    private final int timeLimit1 = 12000 / tickInterval;
    private final int timeLimit2 = 22500 / tickInterval;
    private final int timeLimit3 = 25500 / tickInterval;
    private final int timeLimit4 = 28000 / tickInterval;

    private RImageView pictureView;
    private ArrayList<SquareImageView> tiles;
    private ArrayList<CardView> cardViews;
    private LinearLayout memorizeLayout;
    private LinearLayout gridLayout;
    private TextView instructionText;

    private int targetImageRes;
    /**
     * Candidate distractor images for the current round: setupRules refills it with 26 resources
     * and removes the one chosen as target, and shuffleAndFillTiles reads it in list order.
     */
    private final List<Integer> remainingImages = new ArrayList<>();

    /**
     * Set only after the wrong-tap animation finishes; while roundEnded is true, a tap opens the
     * fail screen only once this is set.
     */
    private boolean failReady;

    private int columnCount;
    private int rowCount;

    /**
     * Milliseconds the memorize view stays up before the switch to the grid that nextRound posts.
     */
    private long roundDelay;
    private Timer timer;

    /**
     * Picks between the time-up wording and the wrong-tap wording in showFailScreen; setupRules
     * resets it and the timer sets it on expiry during the grid phase.
     */
    private boolean timedOut;

    /**
     * Slides a view in from one parent width to the right to its resting place over 250 ms;
     * fillAfter keeps the end position.
     */
    private Animation createEnterAnimation() {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * Looks up views once per inflated root and seeds shared base-class fields. The click listener
     * on relativeLayout lets taps outside the tiles reach onClick, which is how the memorize view
     * is skipped and the fail screen opened.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        pictureView = rootView.findViewById(R.id.imageView);
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        // Display time passed to callback.showMessage for the round message.
        delay = 10000;
        random = new Random();

        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

        memorizeLayout = rootView.findViewById(R.id.first_layout);
        gridLayout = rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);

        instructionText = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(instructionText);
    }

    private boolean isMemorizeLayoutVisible() {
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Advances currentRound and prepares the text, limits and target for it. Callers that want to
     * replay a round decrement currentRound first, as restartRound does. Only rounds 1 to 4 have a
     * branch, so in round 5 maxTime, the grid size, the delay and the header keep whatever the
     * previous call set.
     */
    private void setupRules() {
        try {
            currentRound++;

            timedOut = false;
            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            remainingImages.clear();

            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = timeLimit1;

                rowCount = 6;
                columnCount = 3;

                roundDelay = 4000;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit2;

                rowCount = 6;
                columnCount = 3;

                roundDelay = 4000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit3;

                rowCount = 6;
                columnCount = 3;

                roundDelay = 4000;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit4;

                rowCount = 6;
                columnCount = 3;

                roundDelay = 4000;
            }

            remainingImages.add(R.drawable.ic_level333_r1_i1_1);
            remainingImages.add(R.drawable.ic_level333_r1_i1_2);
            remainingImages.add(R.drawable.ic_level333_r1_i2_1);
            remainingImages.add(R.drawable.ic_level333_r1_i2_2);
            remainingImages.add(R.drawable.ic_level333_r1_i3_1);
            remainingImages.add(R.drawable.ic_level333_r1_i3_2);

            remainingImages.add(R.drawable.ic_level333_r2_i1_1);
            remainingImages.add(R.drawable.ic_level333_r2_i1_2);
            remainingImages.add(R.drawable.ic_level333_r2_i2_1);
            remainingImages.add(R.drawable.ic_level333_r2_i2_2);
            remainingImages.add(R.drawable.ic_level333_r2_i3_1);
            remainingImages.add(R.drawable.ic_level333_r2_i3_2);

            remainingImages.add(R.drawable.ic_level333_r3_i1_1);
            remainingImages.add(R.drawable.ic_level333_r3_i1_2);
            remainingImages.add(R.drawable.ic_level333_r3_i2_1);
            remainingImages.add(R.drawable.ic_level333_r3_i2_2);
            remainingImages.add(R.drawable.ic_level333_r3_i3_1);
            remainingImages.add(R.drawable.ic_level333_r3_i3_2);

            remainingImages.add(R.drawable.ic_grey_square_1);
            remainingImages.add(R.drawable.ic_grey_square_2);

            remainingImages.add(R.drawable.ic_yellow_square_1);
            remainingImages.add(R.drawable.ic_yellow_square_2);

            remainingImages.add(R.drawable.ic_car);
            remainingImages.add(R.drawable.ic_car_2);

            remainingImages.add(R.drawable.ic_truck);
            remainingImages.add(R.drawable.ic_truck_2);

            // randomInt is inclusive at both ends, so any index from 0 to 25 can be chosen;
            // removing the target leaves 25 entries, enough for the 17 non-target tiles of a 6 by
            // 3 grid.
            int targetImageIndex = randomInt(0, remainingImages.size() - 1);

            targetImageRes = remainingImages.get(targetImageIndex);

            remainingImages.remove(targetImageIndex);

            roundText = getRoundText();

            failReady = false;

            // Hides any wrong marker left from a failed attempt before the round is replayed.
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable ex) {
            Logger.logException(ex, "Level91 nextRules()");
        }
    }

    private Animation createSlideOutAnimation() {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Returns early when the fragment is detached, because getString needs an attached context.
     */
    private void showFailScreen() {
        try {
            if (getActivity() == null || !isAdded()) return;

            if (timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.you_failed_upper);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }
            // Null tap text tells the fail screen to show no tap-to-continue prompt.
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level91Fragment setFailedScreen");
        }
    }

    private void showMemorizePhase() {
        memorizeLayout.setVisibility(View.VISIBLE);
        gridLayout.setVisibility(View.GONE);
        pictureView.setImageResource(targetImageRes);
        instructionText.setText(getString(R.string.level11_memorize_this_pic));
    }

    /**
     * Slides the memorize view and the instruction out to the left. Only when the memorize view's
     * animation ends are the layouts swapped, the instruction text changed and both the
     * instruction and the grid slid in from the right. Until that moment memorizeLayout still
     * reports VISIBLE.
     */
    private void showGridPhase() {
        final Animation animOut = createSlideOutAnimation();
        animOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                memorizeLayout.setVisibility(View.GONE);
                gridLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level11_press_picture_memorized));
                instructionText.startAnimation(createEnterAnimation());

                Animation animIn = createEnterAnimation();
                animIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                gridLayout.startAnimation(animIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        memorizeLayout.startAnimation(animOut);
        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Restarts the round timer at startValue ticks. Any earlier Timer is cancelled first, so only
     * one counts at a time. Each tick runs on the Timer's background thread, adds one to
     * elapsedTicks and updates the progress bar. Once elapsedTicks reaches maxTime the task
     * cancels itself and posts the outcome to the UI thread.
     */
    private void startTimer(int startValue) {
        elapsedTicks = startValue;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Stops counting as soon as a tap has ended the round or the level has
                    // stopped, so the score recorded at the tap does not keep growing.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because a tap may end the
                                    // round between the tick and this runnable.
                                    if (!roundEnded) {
                                        // If the time runs out while the memorize view is still
                                        // showing, the level moves on to the grid; only expiry
                                        // during the grid phase counts as a timeout failure.
                                        if (isMemorizeLayoutVisible()) {
                                            showGridPhase();
                                        } else {
                                            timedOut = true;
                                            showFailScreen();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level91Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Pausing is not allowed in this level, so a blocked pause is reported to the callback as a
     * failed level.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    /**
     * Ends the round after a wrong tap. Setting roundEnded stops the timer and makes onClick
     * ignore tile taps. Tiles whose image resource matches the target are painted green, so the
     * player sees the right answer beside the red tile they tapped.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;

            roundEnded = true;
            wrongView.bringToFront();

            for (SquareImageView tile : tiles) {
                if (tile.getBackgroundImageRes() == targetImageRes) {
                    tile.setBackgroundColor(ColorUtils.greenBg);
                }
            }

            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        // The tap-to-continue prompt and failReady come only after the bounce
                        // ends, so a tap during the animation does nothing.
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
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Rebuilds the grid from scratch each round: rowCount horizontal rows inside the vertical
     * gridLayout, each holding columnCount tiles. Rows and tiles all have weight 1, so they share
     * the space equally, and every tile sends its clicks to this fragment.
     */
    private void buildGrid() {
        gridLayout.removeAllViews();
        if (cardViews != null) {
            cardViews.clear();
            tiles.clear();
        }

        tiles = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);

        // Each tile's margin is three times the card margin dimension, applied on all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.level15_card_margin) * 3;

        final Activity act = getActivity();
        SquareImageView tile;

        for (int row = 0; row < rowCount; row++) {
            LinearLayout layout = new LinearLayout(act);

            layout.setClickable(false);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowLayoutParams.weight = 1;
            layout.setLayoutParams(rowLayoutParams);
            for (int column = 0; column < columnCount; column++) {
                tile = new SquareImageView(act);
                tile.setOnClickListener(this);
                tile.setClickable(true);

                tile.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                tileParams.weight = 1;
                tileParams.setMargins(padding, padding, padding, padding);
                tileParams.gravity = Gravity.CENTER;
                tile.setLayoutParams(tileParams);
                tiles.add(tile);
                layout.addView(tile);
            }
            gridLayout.addView(layout);
        }
    }

    /**
     * Shuffling reorders only the tiles list, not the tiles' places in the layout, so tiles.get(0)
     * is a random grid cell. Tile i, for i of 1 or more, takes remainingImages entry i - 1, so
     * with 18 tiles entries 0 to 16 are used in list order.
     */
    private void shuffleAndFillTiles() {
        Collections.shuffle(tiles);

        // After shuffling, the first tile shows the target; the others show the remaining images
        tiles.get(0).setImageResource(targetImageRes);

        for (int i = 1; i < tiles.size(); i++) {
            tiles.get(i).setImageResource(remainingImages.get(i - 1));
        }
    }

    /**
     * Scores, level constants and views are set up only the first time; when the view is recreated
     * the cached rootView is reused. The progress bar is reset and the arguments are handled on
     * every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 356;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level91, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Returns an int in [min, max], both ends included; for min 0 and max 25, nextInt(26) yields 0
     * to 25 and then 0 is added.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Scores are elapsed ticks, so a lower score is better. The sum of the five round scores is
     * compared with fractions of maxPoints, which is the sum of the round limits with round 5
     * counted at the fourth limit. A total below 35% earns 5 stars, below 45% 4, below 75% 3,
     * below 92% 2, and anything higher 1. Example: with maxPoints 1000, a total of 400 earns 4
     * stars.
     */
    @Override
    public void calculateStars() {
        int maxPoints = timeLimit1 + timeLimit2 + timeLimit3 + timeLimit4 + timeLimit4;

        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (score < maxPoints * 0.35d) {
            starCount = 5;
        } else if (score < maxPoints * 0.45d) {
            starCount = 4;
        } else if (score < maxPoints * 0.75d) {
            starCount = 3;
        } else if (score < maxPoints * 0.92d) {
            starCount = 2;
        }
    }

    /**
     * The praise message goes only with a 5-star result; every other count gets the base class's
     * hurry-up message.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    /**
     * setupRules increments currentRound, so tryAgain steps it back one and the same round
     * replays; otherwise resetting it to 0 makes the next round 1. Example: retrying round 3 sets
     * it to 2, and setupRules brings it back to 3.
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
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the next round and hands its texts to the callback; play itself begins in
     * nextRound.
     */
    @Override
    public void startRound() {
        setupRules();
        callback.showMessage(
                headerText,
                ruleText,
                tapToContinueText,
                roundText,
                delay
        );
    }

    /**
     * Begins play for the round: builds and fills the grid, shows the target, then posts the
     * switch to the grid and the timer start after roundDelay. The posted runnable does nothing if
     * the fragment is detached or stopped, or if the round has already ended.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            buildGrid();

            shuffleAndFillTiles();

            showMemorizePhase();

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    if (isStopped || getActivity() == null) return;
                    if (roundEnded) return;
                    showGridPhase();
                    startTimer(0);
                }
            }, roundDelay);
        } catch (Throwable ex) {
            Logger.reportException(ex, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Stores 35% of the current round's limit, truncated to an int, as that round's score; 35% is
     * also the 5-star threshold in calculateStars. Round 5 uses the fourth limit, as
     * calculateStars does.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimit1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimit2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimit3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (timeLimit4 * 0.35));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (timeLimit4 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Marking the round ended and cancelling the timer stops any pending tick or posted runnable
     * from touching released views or the cleared callback.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (tiles != null) {
            tiles.clear();
            tiles = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Cancels both the tick timer and any delayed switch posted by nextRound, so neither fires
     * after the level stops.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        UiHandler.cancelAll();
    }

    /**
     * Handles every tap in the level. When the round has ended, the tap only opens the fail screen
     * once failReady is set. During the memorize phase any tap skips to the grid. During the grid
     * phase a tile tap is scored and judged.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                if (failReady) {
                    showFailScreen();
                }
                return;
            }

            if (memorizeLayout.getVisibility() == View.VISIBLE) {
                // Cancels the delayed switch posted by nextRound, so a tap that skips memorizing
                // starts the grid phase and timer only once.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null) return;
                if (roundEnded) return;
                showGridPhase();
                startTimer(0);
                return;
            }

            // Taps on the background during the grid phase reach this point and are ignored.
            if (!(v instanceof SquareImageView)) return;

            if (timer != null) {
                timer.cancel();
            }

            SquareImageView tappedTile = (SquareImageView) v;
            // The tapped tile turns red before it is judged; on a wrong tap showWrongAnimation
            // then paints the target green.
            tappedTile.setBackgroundColor(ColorUtils.redBg);

            // The round's score is its elapsed ticks at the moment of the tap, recorded for right
            // and wrong taps alike.
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;

            if (tappedTile.getBackgroundImageRes() == targetImageRes) {
                roundEnded = true;
                // After a correct tap the next round starts through startRound, which shows its
                // message; the final round instead computes stars and shows the success screen.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showWrongAnimation();
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "onClick Level91Fragment");
        }
    }

}
