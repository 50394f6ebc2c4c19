/*
 * A timed two-round 3x3 sliding-tile picture puzzle: each round shuffles the tiles by random legal
 * moves of the gap, the player taps a tile next to the gap to slide it, and the round ends when
 * every cell matches its tag or the tick count reaches the round's limit. A tile's identity is the
 * hidden text of its cell (a number 1 to 8, blank for the gap), and each cell's solved number is
 * its view tag; shuffleBoard, onClick and checkSolved all read and write the board through that
 * text. startRound fills in texts and limits through setupNextRound and asks the callback to show
 * a message; nextRound shuffles and starts the timer; checkSolved then starts the next round or,
 * after the last one, scores stars from the ticks stored per round. A java.util.Timer thread
 * counts ticks and posts showFailure to the UI thread on timeout, and inputLocked keeps taps out
 * during a slide and after a win.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.StringUtils;

public class SlidingPuzzleFragment extends BaseLevelFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Limits are in ticks, not milliseconds: with a 100 ms tickInterval round one allows 550 ticks
     * and round two 600.
     */
    private final int roundOneTimeLimit = 55000/tickInterval;
    private final int roundTwoTimeLimit = 60000/tickInterval;

    private boolean inputLocked = false;//lock input until animation ends.

    /**
     * True from startTimer until the board is solved; onPauseBlocked reads it to decide whether to
     * restart the countdown.
     */
    private boolean timerRunning;
    private Timer timer;

    private ImageView hintImageView;

    /**
     * Keys 0 to 8 are the board cells in row-major order, the same order shuffleBoard fills and
     * onClick's switch uses.
     */
    private SparseArray<TextView> cardViews;
    /**
     * Keyed by tile number minus one, so tile 1 uses key 0; the row1 set is used in round one and
     * row2 in later rounds.
     */
    private SparseArray<Integer> row1Drawables;
    private SparseArray<Integer> row2Drawables;

    /**
     * Resumes or restarts the countdown at startFrom ticks; nextRound passes 0 and onPauseBlocked
     * passes the current count.
     */
    private void startTimer(int startFrom) {
        inputLocked = false;
        timerRunning = true;
        elapsedTicks = startFrom;
        progressBar.setMax(maxTime);
        // Cancelling the old Timer first keeps a single thread incrementing elapsedTicks,
        // otherwise two tasks would each add a tick per period.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The zero initial delay makes the first tick run at once, so elapsedTicks becomes
        // startFrom + 1 right away.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; a solved round or a stopped level ends the task on its
                // next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Reaching maxTime is the timeout: the task cancels itself and the failure screen
                // is shown only if the round was not solved meanwhile.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        // With no activity the fragment is detached and there is no UI thread to
                        // post showFailure to.
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // roundEnded is checked again on the UI thread because a solve
                                    // can land between posting and running this Runnable.
                                    if (!roundEnded) {
                                        showFailure();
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
     * A cell counts as correct when its text equals its tag, or when it is blank and its tag is
     * "9"; the first mismatch returns without changing state.
     */
    private void checkSolved() {
        for (int i=0; i<9; i++) {
            TextView card = cardViews.get(i);
            String number = card.getText().toString();
            if (StringUtils.isBlank(number)) {
                if ("9".equals(card.getTag().toString())) {
                    continue;
                }
                return;
            }
            if (number.equals(card.getTag().toString())) {
                continue;
            }
            return;
        }
        // Solved: input stays locked and the timer stops, so the ticks stored for this round are
        // final.
        inputLocked = true;
        roundEnded = true;
        timerRunning = false;
        // The stored value is the ticks used in this round, which calculateStars later sums across
        // both rounds.
        roundScores.put(currentRound, elapsedTicks);
        timer.cancel();
        // The one-second pause leaves the finished picture on screen before the next step.
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // onRelease clears callback, so a Runnable still pending after release does
                // nothing.
                if (callback == null) {
                    return;
                }
                // After the last round stars are scored and the success screen shown; otherwise
                // startRound moves on to round two.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            }
        }, 1000);
    }

    /**
     * Builds the per-round tile image tables and the cell lookup once; onCreateView calls it only
     * when the view is first inflated.
     */
    private void initViews() {
        hintImageView = (ImageView) rootView.findViewById(R.id.hint_ImageView);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();

        row1Drawables = new SparseArray<>();
        row1Drawables.put(0, R.drawable.ic_level236_r1_1);
        row1Drawables.put(1, R.drawable.ic_level236_r1_2);
        row1Drawables.put(2, R.drawable.ic_level236_r1_3);
        row1Drawables.put(3, R.drawable.ic_level236_r1_4);
        row1Drawables.put(4, R.drawable.ic_level236_r1_5);
        row1Drawables.put(5, R.drawable.ic_level236_r1_6);
        row1Drawables.put(6, R.drawable.ic_level236_r1_7);
        row1Drawables.put(7, R.drawable.ic_level236_r1_8);
        row1Drawables.put(8, R.drawable.ic_level236_r1_9);

        row2Drawables = new SparseArray<>();
        row2Drawables.put(0, R.drawable.ic_level236_r2_1);
        row2Drawables.put(1, R.drawable.ic_level236_r2_2);
        row2Drawables.put(2, R.drawable.ic_level236_r2_3);
        row2Drawables.put(3, R.drawable.ic_level236_r2_4);
        row2Drawables.put(4, R.drawable.ic_level236_r2_5);
        row2Drawables.put(5, R.drawable.ic_level236_r2_6);
        row2Drawables.put(6, R.drawable.ic_level236_r2_7);
        row2Drawables.put(7, R.drawable.ic_level236_r2_8);
        row2Drawables.put(8, R.drawable.ic_level236_r2_9);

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

        // Only the nine board cells get the click and touch listeners.
        for (int i=0; i<9; i++) {
            cardViews.get(i).setOnClickListener(this);
            cardViews.get(i).setOnTouchListener(this);
        }
    }

    /**
     * A blank text marks the gap; onClick and checkSolved find the gap by looking for it.
     */
    private void clearCell(final TextView view) {
        view.setText("");
        view.setBackgroundColor(Color.TRANSPARENT);
        view.postInvalidate();
    }

    /**
     * Sets the tile picture for the number as background and stores the number as text, which
     * identifies the tile; nextRound makes the text colour transparent so only the picture shows.
     */
    private void showNumber(final TextView view, int number) {
        if (currentRound == 1) {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setBackgroundResource(row1Drawables.get(number - 1));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setBackgroundResource(row2Drawables.get(number - 1));
        }
        view.setText(String.valueOf(number));
    }

    /**
     * Advances currentRound and loads that round's header, rule text, time limit and hint picture;
     * restartRound lowers currentRound first so the increment lands on the right round.
     */
    private void setupNextRound() {
        try {
            inputLocked = false;
            timerRunning = false;
            currentRound++;
            // Round one gets the level title; any later round uses the round-two limit, texts and
            // hint picture.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                ruleText = getString(R.string.level28_rule_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = roundOneTimeLimit;
                Picasso.with(getActivity()).load(R.drawable.ic_level236_r1_full).into(hintImageView);
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoTimeLimit;
                ruleText = getString(R.string.level28_rule_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                Picasso.with(getActivity()).load(R.drawable.ic_level236_r2_full).into(hintImageView);
            }
            roundText = getRoundText();
        } catch (Throwable t) {
            Logger.reportException(t, "Level28Fragment nextRules()", true);
        }
    }


    /**
     * Timeout path: shows the failure screen with no tap-to-continue text, and does nothing once
     * the fragment is no longer added.
     */
    private void showFailure() {
        try {

            if (!isAdded()) {
                return;
            }
            timer.cancel();
            headerText = getString(R.string.you_failed_upper);
            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());
        } catch (Throwable t) {

        }
    }

    /**
     * Starts from the solved grid (9 is the gap, bottom right) and walks the gap 1000 times
     * through swaps with a neighbour, so the result can always be solved by sliding.
     */
    private void shuffleBoard() {
        List<Integer> numbers = new ArrayList<>();
        int[][] gameArray = new int[3][3];
        gameArray[0][0] = 1;
        gameArray[0][1] = 2;
        gameArray[0][2] = 3;
        gameArray[1][0] = 4;
        gameArray[1][1] = 5;
        gameArray[1][2] = 6;
        gameArray[2][0] = 7;
        gameArray[2][1] = 8;
        gameArray[2][2] = 9;

        // One pass scans the top, middle and bottom rows in turn, so the gap can move several
        // times in a pass: after moving right or down it is found again by the same or the next
        // scan.
        for (int i=0; i<1000; i++) {
            // These are references to gameArray's own rows, so swaps through them change
            // gameArray.
            int[] top = gameArray[0];
            int[] middle = gameArray[1];
            int[] bottom = gameArray[2];
            for (int x = 0; x < 3; x++) {
                // In the top row a coin flip picks a sideways move (the middle column flips again
                // for left or right) or a move down.
                if (top[x] == 9) {
                    if (random.nextBoolean()) {
                        if (x == 0) {
                            top[x] = top[x + 1];
                            top[x + 1] = 9;
                        } else if (x == 1) {
                            if (random.nextBoolean()) {
                                top[x] = top[x + 1];
                                top[x + 1] = 9;
                            } else {
                                top[x] = top[x - 1];
                                top[x - 1] = 9;
                            }
                        } else {
                            top[x] = top[x - 1];
                            top[x - 1] = 9;
                        }
                    } else {
                        // Swapping with the cell below moves the gap into the middle row, where
                        // the middle-row scan may move it again in this pass.
                        top[x] = middle[x];
                        middle[x] = 9;
                    }
                }
            }

            for (int x = 0; x < 3; x++) {
                if (middle[x] == 9) {
                    if (random.nextBoolean()) {
                        if (x == 0) {
                            middle[x] = middle[x + 1];
                            middle[x + 1] = 9;
                        } else if (x == 1) {
                            if (random.nextBoolean()) {
                                middle[x] = middle[x + 1];
                                middle[x + 1] = 9;
                            } else {
                                middle[x] = middle[x - 1];
                                middle[x - 1] = 9;
                            }
                        } else {
                            middle[x] = middle[x - 1];
                            middle[x - 1] = 9;
                        }
                    } else {
                        // In the middle row a vertical move flips again to go up or down.
                        if (random.nextBoolean()) {
                            middle[x] = top[x];
                            top[x] = 9;
                        } else {
                            middle[x] = bottom[x];
                            bottom[x] = 9;
                        }
                    }
                }
            }

            for (int x = 0; x < 3; x++) {
                if (bottom[x] == 9) {
                    if (random.nextBoolean()) {
                        if (x == 0) {
                            bottom[x] = bottom[x + 1];
                            bottom[x + 1] = 9;
                        } else if (x == 1) {
                            if (random.nextBoolean()) {
                                bottom[x] = bottom[x + 1];
                                bottom[x + 1] = 9;
                            } else {
                                bottom[x] = bottom[x - 1];
                                bottom[x - 1] = 9;
                            }
                        } else {
                            bottom[x] = bottom[x - 1];
                            bottom[x - 1] = 9;
                        }
                    } else {
                        // In the bottom row the only vertical move is up.
                        bottom[x] = middle[x];
                        middle[x] = 9;
                    }
                }
            }
        }

        // Flattening row by row gives index 0 to 8 matching cardViews keys, e.g. gameArray[1][2]
        // becomes index 5.
        for (int i=0; i<3; i++) {
            for (int j=0; j<3; j++) {
                numbers.add(gameArray[i][j]);
            }
        }

        // Number 9 is the gap and gets an empty cell; every other number gets its tile picture and
        // text.
        for (int i=0; i<9; i++) {
            int number = numbers.get(i);
            if (number == 9) {
                clearCell(cardViews.get(i));
            } else {
                showNumber(cardViews.get(i), number);
            }
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarting from elapsedTicks keeps the countdown where it stood instead of resetting it
        // to zero.
        if (timerRunning) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {

        // Stars compare total ticks used with the sum of both limits: with a 100 ms tick the total
        // is 1150, so under 920 gives 5, under 977.5 gives 4, under 1035 gives 3, under 1069.5
        // gives 2, and anything else 1.
        int totalTime = roundOneTimeLimit + roundTwoTimeLimit;
        int totalTaken = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (totalTaken < totalTime * 0.8) {
            starCount = 5;
        } else if (totalTaken < totalTime * 0.85) {
            starCount = 4;
        } else if (totalTaken < totalTime * 0.90) {
            starCount = 3;
        } else if (totalTaken < totalTime * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // tryAgain repeats the current round, because setupNextRound increments currentRound
            // again; otherwise play restarts at round one.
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
        // setupNextRound must run first, as showMessage shows the texts it has just set.
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        shuffleBoard();
        // Hides the numbers drawn by showNumber so players see only the pictures, while the text
        // still holds tile identity.
        for (int i=0; i<9; i++) {
            cardViews.get(i).setTextColor(Color.TRANSPARENT);
        }
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Records a score just under the five-star cut: with a 100 ms tick, 434 + 480
                    // = 914 ticks, below the 920 needed for five stars.
                    roundScores.put(1, (int) (roundOneTimeLimit*0.79));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTimeLimit*0.80));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // With callback null and roundEnded true, pending delayed Runnables return early and the
        // timer task cancels on its next tick.
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The null check keeps the first callback found if both onAttach overloads are invoked.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(final View view) {
        // Input is locked from the tap until the slide animation ends, so taps during a slide are
        // ignored.
        if (inputLocked) {
            return;
        }
        inputLocked = true;
        int position = 0;
        // Finds the gap; if no cell is blank, position stays 0.
        for (int i=0; i<9; i++) {
            String cellValue = cardViews.get(i).getText().toString();
            if (StringUtils.isBlank(cellValue)) {
                position = i;
                break;
            }
        }

        // Tags hold the solved number 1 to 9, so subtracting one gives the tapped cell's board
        // index.
        int buttonTag = Integer.parseInt(view.getTag().toString())-1;
        int error = 0;
        float xDelta = 0;
        float yDelta = 0;
        // Only a cell next to the gap may move, and the delta points from it toward the gap, e.g.
        // gap at 4 and tap on cell 1 (above) gives yDelta 1, a slide down.
        switch (position) {
            case 0:
                if (buttonTag == 1) { //move left
                    xDelta = -1;
                } else if (buttonTag == 3) { //move up
                    yDelta = -1;
                } else {
                    error = 1;
                }
                break;
            case 1:
                if (buttonTag == 0) { //move right
                    xDelta = 1;
                } else if (buttonTag == 2) { //move left
                    xDelta = -1;
                } else if (buttonTag == 4) { //move up
                    yDelta = -1;
                } else {
                    error = 1;
                }
                break;
            case 2:
                if (buttonTag == 1) { //move right
                    xDelta = 1;
                } else if (buttonTag == 5) { //move up
                    yDelta = -1;
                } else {
                    error = 1;
                }
                break;
            case 3:
                if (buttonTag == 0) { //move down
                    yDelta = 1;
                } else if (buttonTag == 4) { //move left
                    xDelta = -1;
                } else if (buttonTag == 6) { //move up
                    yDelta = -1;
                } else {
                    error = 1;
                }
                break;
            case 4:
                if (buttonTag == 1) { //move down
                    yDelta = 1;
                } else if (buttonTag == 3) { //move right
                    xDelta = 1;
                } else if (buttonTag == 5) { //move left
                    xDelta = -1;
                } else if (buttonTag == 7) { //move up
                    yDelta = -1;
                } else {
                    error = 1;
                }
                break;
            case 5:
                if (buttonTag == 2) { //move down
                    yDelta = 1;
                } else if (buttonTag == 4) { //move right
                    xDelta = 1;
                } else if (buttonTag == 8) { //move up
                    yDelta = -1;
                } else {
                    error = 1;
                }
                break;
            case 6:
                if (buttonTag == 3) { //move down
                    yDelta = 1;
                } else if (buttonTag == 7) { //move left
                    xDelta = -1;
                } else {
                    error = 1;
                }
                break;
            case 7:
                if (buttonTag == 4) { //move down
                    yDelta = 1;
                } else if (buttonTag == 6) { //move right
                    xDelta = 1;
                } else if (buttonTag == 8) { //move left
                    xDelta = -1;
                } else {
                    error = 1;
                }
                break;
            case 8:
                if (buttonTag == 5) { //move down
                    yDelta = 1;
                } else if (buttonTag == 7) { //move right
                    xDelta = 1;
                } else {
                    error = 1;
                }
                break;
        }

        // A tap on a cell not next to the gap releases the lock and changes nothing.
        if (error == 1) {
            inputLocked = false;
            return;
        }
        // RELATIVE_TO_SELF deltas shift the tile by one whole view width or height toward the gap.
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, xDelta, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, yDelta);
        final int finalPosition = position;
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The animation is not kept after it ends; the move is made by copying the tapped
                // number into the gap cell and blanking the tapped cell.
                showNumber(cardViews.get(finalPosition), Integer.parseInt(((TextView) view).getText().toString()));
                clearCell((TextView)view);
                // The lock is released before checkSolved so a solved board can lock input again
                // and keep it locked.
                inputLocked = false;
                checkSolved();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(230);
        view.startAnimation(anim);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Each touch event calls onClick; inputLocked makes calls during a running slide return at
        // once, and returning false leaves the event to the click listener.
        onClick(v);
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and scores are built only on the first call; later calls reuse rootView and
        // only reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 236;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level28, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
