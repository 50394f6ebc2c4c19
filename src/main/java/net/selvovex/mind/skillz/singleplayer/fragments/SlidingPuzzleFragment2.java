/*
 * Runs a two-round 3×3 sliding-puzzle level on nine card views, where the blank cell is the card
 * with empty text and each card's tag holds its solved position. startRound calls prepareRound and
 * shows the round message; nextRound scrambles the board and starts a fixed-rate Timer countdown.
 * A tap next to the blank animates that tile, swaps the texts and calls checkSolved, which records
 * the ticks used and then starts the next round or shows success with stars. If the countdown
 * reaches maxTime, showFailure is posted to the UI thread. The timer thread, animation callbacks
 * and lifecycle methods share the inputLocked, roundEnded and timerRunning flags.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class SlidingPuzzleFragment2 extends BaseLevelFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Background for numbered tiles in every round except the last, which uses picture pieces
     * instead.
     */
    private static final int hiddenTileColor = AppUtils.ColorUtils.greyDark;
    /**
     * Limits are in timer ticks: milliseconds divided by the timer period, so they share a unit
     * with maxTime and elapsedTicks.
     */
    private final int roundOneLimit = 55000 / tickInterval;
    private final int roundTwoLimit = 60000 / tickInterval;

    /**
     * Key i is board position i in row-major order, so 0 is top-left and 8 is bottom-right.
     */
    private SparseArray<TextView> cardViews;
    private ImageView hintImageView;
    private Timer progressTimer;

    /**
     * Keyed by tile number minus one, so tile 1 draws the first piece.
     */
    private SparseArray<Integer> pictureResIds;
    /**
     * Set while a slide animates and once the round is solved; onClick drops input while it is
     * set.
     */
    private boolean inputLocked = false;
    /**
     * Tells onPauseBlocked whether a countdown needs restarting.
     */
    private boolean timerRunning;

    /**
     * Starts counting from startTicks, so 0 begins a fresh round and a saved count resumes a
     * paused one. The task runs first with no delay, then once per tickInterval.
     */
    private void startCountdown(int startTicks) {
        inputLocked = false;
        timerRunning = true;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Cancelling the old Timer keeps two tasks from advancing elapsedTicks together.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A solve, a release or a stop sets one of these flags, and the task then stops
                // itself on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Example: with maxTime 550, the tick that raises elapsedTicks to 550 cancels the
                // task and posts the failure.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    // With no activity the fragment is detached, so there is no UI thread to post
                    // the failure to.
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because a solve may set roundEnded
                            // between posting and running.
                            if (!roundEnded) {
                                showFailure();
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Solved means each card's text equals its tag and the blank card has tag "9". The loop
     * returns at the first mismatch, so the rest only runs on a full match.
     */
    private void checkSolved() {
        for (int i = 0; i < 9; i++) {
            TextView cardView = cardViews.get(i);
            String text = cardView.getText().toString();
            if (AppUtils.StringUtils.isBlank(text)) {
                if (!"9".equals(cardView.getTag().toString())) {
                    return;
                }
            } else if (!text.equals(cardView.getTag().toString())) {
                return;
            }
        }

        inputLocked = true;
        roundEnded = true;
        timerRunning = false;
        // The round's score is the ticks used, so lower is better in calculateStars.
        roundScores.put(currentRound, elapsedTicks);

        progressTimer.cancel();

        // The one-second pause leaves the solved board on screen before the success screen or the
        // next round's message. A null callback means the fragment was released in the meantime.
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            }
        }, 1000);

    }

    private void initViews() {
        hintImageView = (ImageView) rootView.findViewById(R.id.hint_ImageView);
        random = new Random();

        pictureResIds = new SparseArray<>();
        pictureResIds.put(0, R.drawable.level28_pic_1);
        pictureResIds.put(1, R.drawable.level28_pic_2);
        pictureResIds.put(2, R.drawable.level28_pic_3);
        pictureResIds.put(3, R.drawable.level28_pic_4);
        pictureResIds.put(4, R.drawable.level28_pic_5);
        pictureResIds.put(5, R.drawable.level28_pic_6);
        pictureResIds.put(6, R.drawable.level28_pic_7);
        pictureResIds.put(7, R.drawable.level28_pic_8);
        pictureResIds.put(8, R.drawable.level28_pic_9);


        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Ten cards are stored, but listeners are set only on the first nine, which are the only
        // ones the game logic reads.
        cardViews = new SparseArray<>();
        cardViews.put(0, (TextView) rootView.findViewById(R.id.card1));
        cardViews.put(1, (TextView) rootView.findViewById(R.id.card2));
        cardViews.put(2, (TextView) rootView.findViewById(R.id.card3));
        cardViews.put(3, (TextView) rootView.findViewById(R.id.card4));
        cardViews.put(4, (TextView) rootView.findViewById(R.id.card5));
        cardViews.put(5, (TextView) rootView.findViewById(R.id.card6));
        cardViews.put(6, (TextView) rootView.findViewById(R.id.card7));
        cardViews.put(7, (TextView) rootView.findViewById(R.id.card8));
        cardViews.put(8, (TextView) rootView.findViewById(R.id.card9));
        cardViews.put(9, (TextView) rootView.findViewById(R.id.card10));
        for (int i = 0; i < 9; i++) {
            cardViews.get(i).setOnClickListener(this);
            cardViews.get(i).setOnTouchListener(this);
        }
    }

    /**
     * Empty text is what onClick and checkSolved treat as the blank cell.
     */
    private void clearTile(TextView textView) {
        textView.setText("");
        textView.setBackgroundColor(Color.TRANSPARENT);
        textView.postInvalidate();
    }

    /**
     * The number is always written, even in the picture round, because onClick and checkSolved
     * read tile identity from the text. nextRound hides it there with a transparent text colour.
     */
    private void showTile(TextView textView, int number) {
        if (currentRound == totalRounds) {
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setBackgroundResource(pictureResIds.get(number - 1));
        } else {
            textView.setBackgroundColor(hiddenTileColor);
        }
        textView.setText(String.valueOf(number));
    }

    /**
     * currentRound is incremented here, so callers set it to one less than the round they want
     * shown. Round 1 gets the first rule and limit; every later round gets the second.
     */
    private void prepareRound() {
        try {
            inputLocked = false;
            timerRunning = false;
            currentRound++;
            if (currentRound == 1) {
                headerText = getLevelTitle();
                ruleText = getString(R.string.level28_rule_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = roundOneLimit;
                Picasso.with(getActivity()).load(R.drawable.level28_round1_thumb).into(hintImageView);
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoLimit;
                ruleText = getString(R.string.level28_rule_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                Picasso.with(getActivity()).load(R.drawable.level28_round2_thumb).into(hintImageView);
            }
            roundText = getRoundText();


        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Level28Fragment nextRules()", true);
        }
    }

    /**
     * The isAdded check skips the dialog once the fragment is detached.
     */
    private void showFailure() {
        try {
            if (!isAdded()) {
                return;
            }
            progressTimer.cancel();
            headerText = getString(R.string.you_failed_upper);
            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());
        } catch (Throwable throwable) {

        }
    }

    /**
     * Starts from the solved grid with 9 as the blank and applies 1000 scramble passes. The result
     * is then laid out on the cards in row-major order.
     */
    private void shuffleBoard() {
        List<Integer> numbers = new ArrayList<>();
        int[][] grid = new int[3][3];
        grid[0][0] = 1;
        grid[0][1] = 2;
        grid[0][2] = 3;
        grid[1][0] = 4;
        grid[1][1] = 5;
        grid[1][2] = 6;
        grid[2][0] = 7;
        grid[2][1] = 8;
        grid[2][2] = 9;

        // Shuffle by moving the empty tile (9) to random neighbours, so the board stays solvable
        for (int i = 0; i < 1000; i++) {
            // Each pass scans the top, middle and bottom rows in turn. After the blank moves it
            // can be found again later in the same pass, so one pass may make several moves. For
            // example, it may go right in the top row, then down in the middle row.
            int[] topRow = grid[0];
            int[] middleRow = grid[1];
            int[] bottomRow = grid[2];
            for (int j = 0; j < 3; j++) {
                if (topRow[j] == 9) {
                    if (random.nextBoolean()) {
                        // Edge columns can only move inward; the centre column picks left or right
                        // at random.
                        if (j == 0) {
                            topRow[j] = topRow[j + 1];
                            topRow[j + 1] = 9;
                        } else if (j == 1) {
                            if (random.nextBoolean()) {
                                topRow[j] = topRow[j + 1];
                                topRow[j + 1] = 9;
                            } else {
                                topRow[j] = topRow[j - 1];
                                topRow[j - 1] = 9;
                            }
                        } else {
                            topRow[j] = topRow[j - 1];
                            topRow[j - 1] = 9;
                        }
                    } else {
                        // A top-row blank can only move down, because there is no row above it.
                        topRow[j] = middleRow[j];
                        middleRow[j] = 9;
                    }
                }
            }

            for (int j = 0; j < 3; j++) {
                if (middleRow[j] == 9) {
                    if (random.nextBoolean()) {
                        if (j == 0) {
                            middleRow[j] = middleRow[j + 1];
                            middleRow[j + 1] = 9;
                        } else if (j == 1) {
                            if (random.nextBoolean()) {
                                middleRow[j] = middleRow[j + 1];
                                middleRow[j + 1] = 9;
                            } else {
                                middleRow[j] = middleRow[j - 1];
                                middleRow[j - 1] = 9;
                            }
                        } else {
                            middleRow[j] = middleRow[j - 1];
                            middleRow[j - 1] = 9;
                        }
                    } else {
                        // A middle-row blank picks up or down at random.
                        if (random.nextBoolean()) {
                            middleRow[j] = topRow[j];
                            topRow[j] = 9;
                        } else {
                            middleRow[j] = bottomRow[j];
                            bottomRow[j] = 9;
                        }
                    }
                }
            }

            for (int j = 0; j < 3; j++) {
                if (bottomRow[j] == 9) {
                    if (random.nextBoolean()) {
                        if (j == 0) {
                            bottomRow[j] = bottomRow[j + 1];
                            bottomRow[j + 1] = 9;
                        } else if (j == 1) {
                            if (random.nextBoolean()) {
                                bottomRow[j] = bottomRow[j + 1];
                                bottomRow[j + 1] = 9;
                            } else {
                                bottomRow[j] = bottomRow[j - 1];
                                bottomRow[j - 1] = 9;
                            }
                        } else {
                            bottomRow[j] = bottomRow[j - 1];
                            bottomRow[j - 1] = 9;
                        }
                    } else {
                        // A bottom-row blank can only move up.
                        bottomRow[j] = middleRow[j];
                        middleRow[j] = 9;
                    }
                }
            }
        }

        // grid[r][c] becomes list index r*3+c. For example, grid[1][2] goes to index 5 and so to
        // card6.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                numbers.add(grid[i][j]);
            }
        }

        for (int i = 0; i < 9; i++) {
            int number = numbers.get(i);
            if (number == 9) {
                clearTile(cardViews.get(i));
            } else {
                showTile(cardViews.get(i), number);
            }
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // timerRunning is cleared in prepareRound and when a round is solved, so the countdown
        // restarts from the saved tick count only while a round is in progress.
        if (timerRunning) {
            startCountdown(elapsedTicks);
        }
    }

    /**
     * Stars come from the combined ticks of both rounds as a share of both limits: under 80% gives
     * 5, under 85% gives 4, under 90% gives 3, under 93% gives 2, otherwise 1. A sum of 87% of the
     * total gives 3 stars.
     */
    @Override
    public void calculateStars() {
        int total = roundOneLimit + roundTwoLimit;
        int usedPlusFailed = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (usedPlusFailed < total * 0.8) {
            starCount = 5;
        } else if (usedPlusFailed < total * 0.85) {
            starCount = 4;
        } else if (usedPlusFailed < total * 0.9) {
            starCount = 3;
        } else if (usedPlusFailed < total * 0.93) {
            starCount = 2;
        }
    }

    /**
     * Because prepareRound increments currentRound, decrementing here replays the same round, and
     * zero restarts from round 1.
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

        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only prepares texts and shows the rule message; the board and countdown start in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * In the final round the numbers are made transparent so only the picture pieces show, while
     * the text stays readable for the game logic.
     */
    @Override
    public void nextRound() {
        shuffleBoard();
        if (currentRound == totalRounds) {
            for (int i = 0; i < 9; i++) {
                cardViews.get(i).setTextColor(Color.TRANSPARENT);
            }
        } else {
            for (int i = 0; i < 9; i++) {
                cardViews.get(i).setTextColor(Color.WHITE);
            }
        }
        roundEnded = false;
        startCountdown(0);
    }

    /**
     * Stores 79% of the round-one limit and 80% of the round-two limit. As long as roundOneLimit
     * is positive, the sum stays below 80% of the total, so calculateStars gives 5 stars when both
     * rounds are passed this way. Other round numbers store nothing.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneLimit * 0.79));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoLimit * 0.8));
                }
            }
        } catch (Throwable throwable) {
            try {
                Logger.logException(throwable, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable throwable1) {
                Logger.logException(throwable1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Setting roundEnded makes any running timer task stop on its next tick and skips a pending
     * failure post. The null callback makes checkSolved's delayed step return.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    /**
     * Both onAttach overloads assign the callback only while it is null, so whichever runs first
     * sets it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Input stays locked from here until the slide animation ends or the tap is rejected, so each
     * tap moves at most one tile.
     */
    @Override
    public void onClick(final View v) {
        if (inputLocked) {
            return;
        }
        inputLocked = true;
        final TextView clickedTextView = (TextView) v;

        // Defaults to 0 if no blank card is found among the nine.
        int emptyIndex = 0;
        for (int i = 0; i < 9; i++) {
            TextView cardView = cardViews.get(i);
            String s = cardView.getText().toString();
            if (AppUtils.StringUtils.isBlank(s)) {
                emptyIndex = i;
                break;
            }
        }

        // Tags hold the 1-based position of each card on the board
        int clickedIndex = Integer.parseInt(v.getTag().toString()) - 1;
        boolean ignoreClick = false;
        float toYDelta = 0;
        float toXDelta = 0;
        // For each blank position, only orthogonal neighbours are accepted. The delta moves the
        // tapped tile one tile size toward the blank: positive X is right and positive Y is down.
        // Example: blank 4 and tap 5 give toXDelta -1, since 5 sits right of 4.
        switch (emptyIndex) {
            case 0:
                if (clickedIndex == 1) {
                    toXDelta = -1;
                } else if (clickedIndex == 3) {
                    toYDelta = -1;
                } else {
                    ignoreClick = true;
                }
                break;
            case 1:
                if (clickedIndex == 0) {
                    toXDelta = 1;
                } else if (clickedIndex == 2) {
                    toXDelta = -1;
                } else if (clickedIndex == 4) {
                    toYDelta = -1;
                } else {
                    ignoreClick = true;
                }
                break;
            case 2:
                if (clickedIndex == 1) {
                    toXDelta = 1;
                } else if (clickedIndex == 5) {
                    toYDelta = -1;
                } else {
                    ignoreClick = true;
                }
                break;
            case 3:
                if (clickedIndex == 0) {
                    toYDelta = 1;
                } else if (clickedIndex == 4) {
                    toXDelta = -1;
                } else if (clickedIndex == 6) {
                    toYDelta = -1;
                } else {
                    ignoreClick = true;
                }
                break;
            case 4:
                if (clickedIndex == 1) {
                    toYDelta = 1;
                } else if (clickedIndex == 3) {
                    toXDelta = 1;
                } else if (clickedIndex == 5) {
                    toXDelta = -1;
                } else if (clickedIndex == 7) {
                    toYDelta = -1;
                } else {
                    ignoreClick = true;
                }
                break;
            case 5:
                if (clickedIndex == 2) {
                    toYDelta = 1;
                } else if (clickedIndex == 4) {
                    toXDelta = 1;
                } else if (clickedIndex == 8) {
                    toYDelta = -1;
                } else {
                    ignoreClick = true;
                }
                break;
            case 6:
                if (clickedIndex == 3) {
                    toYDelta = 1;
                } else if (clickedIndex == 7) {
                    toXDelta = -1;
                } else {
                    ignoreClick = true;
                }
                break;
            case 7:
                if (clickedIndex == 4) {
                    toYDelta = 1;
                } else if (clickedIndex == 6) {
                    toXDelta = 1;
                } else if (clickedIndex == 8) {
                    toXDelta = -1;
                } else {
                    ignoreClick = true;
                }
                break;
            case 8:
                if (clickedIndex == 5) {
                    toYDelta = 1;
                } else if (clickedIndex == 7) {
                    toXDelta = 1;
                } else {
                    ignoreClick = true;
                }
                break;
        }

        if (ignoreClick) {
            inputLocked = false;
            return;
        }

        // The animation only shows the slide. The board actually changes in onAnimationEnd, when
        // the number moves to the blank card and the tapped card is cleared.
        Animation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, toXDelta,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, toYDelta);
        final int finalEmptyIndex = emptyIndex;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The number is read before clearTile empties the tapped card, so the swap must
                // keep this order.
                showTile(cardViews.get(finalEmptyIndex), Integer.parseInt(clickedTextView.getText().toString()));
                clearTile(clickedTextView);

                inputLocked = false;
                checkSolved();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setDuration(230);
        clickedTextView.startAnimation(translateAnimation);

    }

    /**
     * rootView is kept between calls, so scores, level setup and view lookups run only on the
     * first creation. The progress reset and handleExtra run every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 28;
            totalRounds = 2;

            rootView = inflater.inflate(R.layout.fragment_level28, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Each touch event and click goes through onClick. Returning false leaves the event
     * unconsumed, and calls that arrive while a slide animates return at once because inputLocked
     * is set.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        onClick(v);
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
