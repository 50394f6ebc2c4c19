/*
 * Runs a timed sliding-tile puzzle over two rounds, where the player slides picture pieces on a
 * 3x3 grid into order before a progress-bar timer runs out. startRound loads the round's texts,
 * time limit and hint image, and asks the callback to show them. nextRound then shuffles the grid
 * and starts a Timer that counts ticks toward maxTime. Each tap on a card next to the blank slides
 * it across, and checkSolved then either records the elapsed ticks and moves on or, after the last
 * round, turns the recorded ticks into stars. The shared fields inputLocked, roundEnded and
 * timerRunning keep taps, timer ticks and delayed callbacks from acting out of turn.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.annotation.SuppressLint;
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

@SuppressLint("ClickableViewAccessibility")
public class LevelTimedCardFragment extends BaseLevelFragment implements View.OnClickListener, View.OnTouchListener {

    /**
     * Card views keyed by grid index, read row by row. A card's text holds the digit it currently
     * shows, and blank text marks the empty cell; every puzzle loop in this class covers indices 0
     * to 8 only.
     */
    private SparseArray<TextView> cardViews;
    /**
     * Background drawables for round one, keyed by digit minus one, so digit 1 uses key 0.
     */
    private SparseArray<Integer> imageResIds;
    /**
     * The same digit-to-drawable mapping for every round after the first.
     */
    private SparseArray<Integer> altImageResIds;

    /**
     * Round time limits converted from milliseconds to timer ticks by integer division; for
     * example, a tickInterval of 100 gives 550 ticks here and 600 below.
     */
    private final int firstRoundTime = 55000 / tickInterval;
    private final int secondRoundTime = 60000 / tickInterval;

    /**
     * Set while a slide animation runs or after the puzzle is solved, so taps are ignored.
     */
    private boolean inputLocked = false;
    private ImageView hintImage;
    private Timer timer;
    /**
     * Records whether a round's timer was counting, so onPauseBlocked knows whether to restart it.
     */
    private boolean timerRunning;

    static {
        int color = AppUtils.ColorUtils.greyDark;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so this one has to
     * exist.
     */
    public LevelTimedCardFragment() {
    }

    /**
     * Starts counting from startTicks, which is 0 for a fresh round or the saved count when
     * resuming. The task runs on the Timer's background thread with no initial delay and then once
     * every tickInterval milliseconds.
     */
    private void startTimer(int startTicks) {
        inputLocked = false;
        timerRunning = true;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set by checkSolved and onRelease, and isStopped comes from the
                // base class; either one ends the task on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);

                // When time runs out, the bar is reset to empty. showFailure is posted to the UI
                // thread because it touches the callback and views, and roundEnded is checked
                // again there in case the puzzle was solved in the meantime.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    timerRunning = false;
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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
     * The puzzle counts as solved only if each card's text equals its tag and the blank cell is
     * the one tagged "9". The method returns at the first card that does not match.
     */
    private void checkSolved() {
        for (int i = 0; i < 9; i++) {
            TextView tv = cardViews.get(i);
            String text = tv.getText().toString();
            if (AppUtils.StringUtils.isBlank(text)) {
                if (!"9".equals(tv.getTag().toString())) {
                    return;
                }
            } else {
                if (!text.equals(tv.getTag().toString())) {
                    return;
                }
            }
        }

        // Locks input and marks the round ended before cancelling the timer, so no tap or tick can
        // act on the finished round. The score stored is the elapsed tick count, so a lower score
        // is better.
        inputLocked = true;
        roundScores.put(currentRound, elapsedTicks);
        roundEnded = true;
        timer.cancel();
        timerRunning = false;

        // Waits one second before moving on. If onRelease has already cleared the callback,
        // nothing happens.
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

    /**
     * Builds the drawable tables and collects the card views and the progress bar from rootView,
     * so it must run after the layout is inflated. Only the first nine cards get click and touch
     * listeners.
     */
    private void initViews() {
        hintImage = (ImageView) rootView.findViewById(R.id.hint_ImageView);
        random = new Random();
        imageResIds = new SparseArray<>();
        imageResIds.put(0, R.drawable.image_part_001);
        imageResIds.put(1, R.drawable.image_part_002);
        imageResIds.put(2, R.drawable.image_part_003);
        imageResIds.put(3, R.drawable.image_part_004);
        imageResIds.put(4, R.drawable.image_part_005);
        imageResIds.put(5, R.drawable.image_part_006);
        imageResIds.put(6, R.drawable.image_part_007);
        imageResIds.put(7, R.drawable.image_part_008);
        imageResIds.put(8, R.drawable.image_part_009);

        altImageResIds = new SparseArray<>();
        altImageResIds.put(0, R.drawable.image2_part_001);
        altImageResIds.put(1, R.drawable.image2_part_002);
        altImageResIds.put(2, R.drawable.image2_part_003);
        altImageResIds.put(3, R.drawable.image2_part_004);
        altImageResIds.put(4, R.drawable.image2_part_005);
        altImageResIds.put(5, R.drawable.image2_part_006);
        altImageResIds.put(6, R.drawable.image2_part_007);
        altImageResIds.put(7, R.drawable.image2_part_008);
        altImageResIds.put(8, R.drawable.image2_part_009);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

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
     * An empty text is what marks a cell as blank for onClick, checkSolved and shuffleCards.
     */
    private void clearCard(TextView tv) {
        tv.setText("");
        tv.setBackgroundColor(Color.TRANSPARENT);
        tv.postInvalidate();
    }

    /**
     * number is 1 to 8, because the blank is never drawn. The text is set after the background so
     * the digit keeps recording which piece the cell holds.
     */
    private void showCard(TextView tv, int number) {
        if (currentRound == 1) {
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setBackgroundResource(imageResIds.get(number - 1));
        } else {
            tv.setBackgroundColor(Color.TRANSPARENT);
            tv.setBackgroundResource(altImageResIds.get(number - 1));
        }


        tv.setText(String.valueOf(number));
    }

    /**
     * Moves currentRound forward by one and loads that round's header, rule, time limit and hint
     * image. restartRound depends on this increment when it rewinds the counter. Any failure is
     * reported rather than thrown.
     */
    private void loadNextRules() {
        try {
            inputLocked = false;
            timerRunning = false;
            currentRound++;
            if (currentRound == 1) {
                headerText = getLevelTitle();
                ruleText = getString(R.string.level28_rule_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = firstRoundTime;
                Picasso.with(getActivity()).load(R.drawable.ic_parrot).into(hintImage);
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = secondRoundTime;
                ruleText = getString(R.string.level28_rule_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                Picasso.with(getActivity()).load(R.drawable.ic_cow).into(hintImage);
            }
            roundText = getRoundText();
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Level28Fragment nextRules()", true);
        }
    }

    /**
     * Returns early if the fragment is no longer attached, since getString needs a host. The timer
     * is cancelled again in case this runs from a path other than the tick that timed out.
     * Exceptions are swallowed.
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
        } catch (Throwable throwable) {
        }
    }

    /**
     * Produces a random arrangement by starting from the solved grid and moving the blank, value
     * 9, 1000 times. Each move swaps the blank with one of its horizontal or vertical neighbours,
     * so every result can be solved by sliding tiles back.
     */
    private void shuffleCards() {

        int[][] a = new int[3][3];
        a[0][0] = 1;
        a[0][1] = 2;
        a[0][2] = 3;
        a[1][0] = 4;
        a[1][1] = 5;
        a[1][2] = 6;
        a[2][0] = 7;
        a[2][1] = 8;
        a[2][2] = 9;
        // 9 marks the empty cell

        for (int i = 0; i < 1000; i++) {
            // line1, line2 and line3 refer to the rows of a itself, so every swap below changes
            // the grid directly.
            int[] line1 = a[0];
            int[] line2 = a[1];
            int[] line3 = a[2];
            //1
            for (int j = 0; j < 3; j++) {
                // In the top row the blank moves sideways or down. A sideways move uses continue,
                // so the same scan may find the blank again at a later column and move it once
                // more in the same pass.
                if (line1[j] == 9) {
                    boolean direction = random.nextBoolean();
                    if (direction) {
                        if (j == 0) {
                            line1[j] = line1[j + 1];
                            line1[j + 1] = 9;
                            continue;
                        } else if (j == 1) {
                            boolean moveRight = random.nextBoolean();
                            if (moveRight) {
                                line1[j] = line1[j + 1];
                                line1[j + 1] = 9;
                                continue;
                            } else {
                                line1[j] = line1[j - 1];
                                line1[j - 1] = 9;
                                continue;
                            }
                        } else {
                            line1[j] = line1[j - 1];
                            line1[j - 1] = 9;
                            continue;
                        }
                    } else {
                        // The downward move puts the blank into line2, where the next scan can
                        // move it again.
                        line1[j] = line2[j];
                        line2[j] = 9;
                    }
                }
            }
            //2
            for (int j = 0; j < 3; j++) {
                // In the middle row a non-sideways move goes up or down, chosen by a second coin
                // flip.
                if (line2[j] == 9) {
                    boolean direction = random.nextBoolean();
                    if (direction) {
                        if (j == 0) {
                            line2[j] = line2[j + 1];
                            line2[j + 1] = 9;
                            continue;
                        } else if (j == 1) {
                            boolean moveRight = random.nextBoolean();
                            if (moveRight) {
                                line2[j] = line2[j + 1];
                                line2[j + 1] = 9;
                                continue;
                            } else {
                                line2[j] = line2[j - 1];
                                line2[j - 1] = 9;
                                continue;
                            }
                        } else {
                            line2[j] = line2[j - 1];
                            line2[j - 1] = 9;
                            continue;
                        }
                    } else {
                        boolean whichWay = random.nextBoolean();
                        if (whichWay) {
                            line2[j] = line1[j];
                            line1[j] = 9;
                        } else {
                            line2[j] = line3[j];
                            line3[j] = 9;
                        }
                    }
                }
            }
            //3
            for (int j = 0; j < 3; j++) {
                // In the bottom row the blank moves sideways or up.
                if (line3[j] == 9) {
                    boolean direction = random.nextBoolean();
                    if (direction) {
                        if (j == 0) {
                            line3[j] = line3[j + 1];
                            line3[j + 1] = 9;
                            continue;
                        } else if (j == 1) {
                            boolean moveRight = random.nextBoolean();
                            if (moveRight) {
                                line3[j] = line3[j + 1];
                                line3[j + 1] = 9;
                                continue;
                            } else {
                                line3[j] = line3[j - 1];
                                line3[j - 1] = 9;
                                continue;
                            }
                        } else {
                            line3[j] = line3[j - 1];
                            line3[j - 1] = 9;
                            continue;
                        }
                    } else {
                        line3[j] = line2[j];
                        line2[j] = 9;
                    }
                }
            }
        }

        // Flattens the grid row by row, so a[x][y] ends up at index x*3+y, which matches the
        // cardViews index.
        List<Integer> digits = new ArrayList<>();
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                digits.add(a[x][y]);
            }
        }

        // Cell value 9 becomes the blank card and every other value becomes that picture piece.
        for (int i = 0; i < 9; i++) {
            int digit = digits.get(i);
            if (digit == 9) {
                clearCard(cardViews.get(i));
            } else {
                showCard(cardViews.get(i), digit);
            }
        }
    }

    /**
     * If a round's timer was running when the level was blocked, counting resumes from the saved
     * tick count instead of starting over.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timerRunning) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        int allMaxScores = firstRoundTime + secondRoundTime;
        int yourResult = roundScores.get(1) + roundScores.get(2);

        starCount = 1;
        if (yourResult < allMaxScores * 0.8) {
            starCount = 5;
        } else if (yourResult < allMaxScores * 0.85) {
            starCount = 4;
        } else if (yourResult < allMaxScores * 0.9) {
            starCount = 3;
        } else if (yourResult < allMaxScores * 0.93) {
            starCount = 2;
        }
    }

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

    @Override
    public void startRound() {
        loadNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // The text colour becomes transparent in either case, so only the picture pieces show
        // while the digits still hold the state.
        shuffleCards();
        if (currentRound == totalRounds) {
            for (int i = 0; i < 9; i++) {
                cardViews.get(i).setTextColor(Color.TRANSPARENT);
            }
        } else {
            for (int i = 0; i < 9; i++) {
                cardViews.get(i).setTextColor(Color.TRANSPARENT);
            }
        }

        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundTime * 0.79));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundTime * 0.8));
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

    @Override
    public void onRelease() {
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
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        if (inputLocked) {
            return;
        }
        inputLocked = true;
        final TextView tv = (TextView) v;
        // Finds the blank cell. If no card is blank, this stays at index 0.
        int emptyIndex = 0;
        for (int i = 0; i < 9; i++) {
            if (AppUtils.StringUtils.isBlank(cardViews.get(i).getText().toString())) {
                emptyIndex = i;
                break;
            }
        }

        // The tag minus one is used as the tapped card's index, the same index space as
        // emptyIndex.
        int valueIndex = Integer.parseInt(v.getTag().toString()) - 1;

        float toX = 0;
        float toY = 0;
        boolean cantSwipe = false;

        // Only the horizontal and vertical neighbours of the blank may move. toX and toY give the
        // slide in multiples of the card's own size, pointing toward the blank. For example, with
        // the blank at 4 and a tap on index 7, which is below it, toY becomes -1 and the card
        // slides up.
        switch (emptyIndex) {
            case 0: {
                if (valueIndex == 1) {
                    toX = -1;
                    toY = 0;
                } else if (valueIndex == 3) {
                    toX = 0;
                    toY = -1;
                } else {
                    cantSwipe = true;
                }
                break;
            }
            case 1: {
                if (valueIndex == 0) {
                    toX = 1;
                    toY = 0;
                } else if (valueIndex == 2) {
                    toX = -1;
                    toY = 0;
                } else if (valueIndex == 4) {
                    toX = 0;
                    toY = -1;
                } else {
                    cantSwipe = true;
                }
                break;
            }
            case 2: {
                if (valueIndex == 1) {
                    toX = 1;
                    toY = 0;
                } else if (valueIndex == 5) {
                    toX = 0;
                    toY = -1;
                } else {
                    cantSwipe = true;
                }
                break;
            }
            case 3: {
                if (valueIndex == 0) {
                    toX = 0;
                    toY = 1;
                } else if (valueIndex == 4) {
                    toX = -1;
                    toY = 0;
                } else if (valueIndex == 6) {
                    toX = 0;
                    toY = -1;
                } else {
                    cantSwipe = true;
                }
                break;
            }
            case 4: {
                if (valueIndex == 1) {
                    toX = 0;
                    toY = 1;
                } else if (valueIndex == 3) {
                    toX = 1;
                    toY = 0;
                } else if (valueIndex == 5) {
                    toX = -1;
                    toY = 0;
                } else if (valueIndex == 7) {
                    toX = 0;
                    toY = -1;
                } else {
                    cantSwipe = true;
                }
                break;
            }
            case 5: {
                if (valueIndex == 2) {
                    toX = 0;
                    toY = 1;
                } else if (valueIndex == 4) {
                    toX = 1;
                    toY = 0;
                } else if (valueIndex == 8) {
                    toX = 0;
                    toY = -1;
                } else {
                    cantSwipe = true;
                }
                break;
            }
            case 6: {
                if (valueIndex == 3) {
                    toX = 0;
                    toY = 1;
                } else if (valueIndex == 7) {
                    toX = -1;
                    toY = 0;
                } else {
                    cantSwipe = true;
                }
                break;
            }
            case 7: {
                if (valueIndex == 4) {
                    toX = 0;
                    toY = 1;
                } else if (valueIndex == 6) {
                    toX = 1;
                    toY = 0;
                } else if (valueIndex == 8) {
                    toX = -1;
                    toY = 0;
                } else {
                    cantSwipe = true;
                }
                break;
            }
            case 8: {
                if (valueIndex == 5) {
                    toX = 0;
                    toY = 1;
                } else if (valueIndex == 7) {
                    toX = 1;
                    toY = 0;
                } else {
                    cantSwipe = true;
                }
                break;
            }
        }

        // A tap on a card that is not next to the blank, or on the blank itself, just unlocks
        // input.
        if (cantSwipe) {
            inputLocked = false;
            return;
        }

        // The animation only moves the drawing, so the view snaps back when it ends. By then
        // onAnimationEnd has swapped the contents, so the piece appears to have moved.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, toY);
        final int emptyIndex2 = emptyIndex;
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Copies the tapped digit and its image into the blank cell, blanks the tapped cell,
            // then checks whether the grid is now solved.
            @Override
            public void onAnimationEnd(Animation animation) {
                TextView emptyView = cardViews.get(emptyIndex2);
                int digitClicked = Integer.parseInt(tv.getText().toString());

                showCard(emptyView, digitClicked);
                clearCard(tv);

                inputLocked = false;

                checkSolved();
            }
        });

        translateAnimation.setInterpolator(new LinearInterpolator());
        translateAnimation.setDuration(230);
        tv.startAnimation(translateAnimation);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            initScores();

            levelNumber = 364;
            totalRounds = 2;

            rootView = inflater.inflate(R.layout.fragment_level28, container, false);

            initViews();

        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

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
