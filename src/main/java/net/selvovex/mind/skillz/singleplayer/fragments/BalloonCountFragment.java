/*
 * Runs a four-round balloon-counting level. Each round fills a grid with balloons drawn from three
 * colours, lets the player memorise it, then hides it and asks how many balloons of one colour
 * were shown; the player types the answer on an on-screen numpad. startRound sets the round's grid
 * size, colours, time budget and texts and asks the host callback to show the round message;
 * nextRound builds and paints the grid and starts the timer. A java.util.Timer counts ticks, and
 * its task reads the elapsedTicks and roundEnded fields that the rest of the class also uses: when
 * the budget runs out, the grid gives way to the question, and a second run-out ends the round as
 * a failure. checkAnswer stores the ticks spent in each round, and after the last correct round
 * calculateStars turns their sum into a rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class BalloonCountFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Grid dimensions set by prepareRound for each round; buildGrid makes rowCount times
     * columnCount balloons, for example 5 x 3 = 15 in round one.
     */
    private int rowCount;
    private int columnCount;
    /**
     * Drawable id of the colour being asked about; it is also the key into colorNames for the
     * question text.
     */
    private int targetColorRes;
    /**
     * Number of balloons painted with targetColorRes, counted while colours are assigned; the
     * typed answer must equal it. It can be 0, since every balloon's colour is drawn at random.
     */
    private int correctCount;
    private ArrayList<CardView> cardViews;
    private ArrayList<SquareImageView> balloonViews;
    private LinearLayout numpad;
    private EditText answerField;
    /**
     * Maps each balloon drawable id to the localized question string shown above the numpad.
     */
    private final HashMap<Integer, String> colorNames = new HashMap<>();
    private TextView upTextView;
    private Timer timer;
    /**
     * Set by the timer when the answering time runs out, so showFailedScreen shows the time-up
     * header; showFailedScreen clears it again.
     */
    private boolean timeUp;
    private View cardLayout;
    private View questionLayout;
    /**
     * Per-round budgets in timer ticks, computed as milliseconds divided by tickInterval with
     * integer division. The same budget is used first for memorising and again for answering.
     */
    private final int firstRoundTime = 12000 / tickInterval;
    private final int secondRoundTime = 22500 / tickInterval;
    private final int thirdRoundTime = 30500 / tickInterval;
    private final int fourthRoundTime = 41000 / tickInterval;
    // Indices into colorResources that may appear in the current round
    private final List<Integer> colorChoices = new ArrayList<>();

    /**
     * Order matters: colorChoices stores indices into this array, so index 5 is red and index 0 is
     * black.
     */
    private final int[] colorResources = new int[] {
            R.drawable.ic_balloon_black,
            R.drawable.ic_balloon_green,
            R.drawable.ic_balloon_blue,
            R.drawable.ic_balloon_orange,
            R.drawable.ic_balloon_purple,
            R.drawable.ic_balloon_red
    };

    private String getTargetColorName() {
        return colorNames.get(targetColorRes);
    }

    /**
     * Slides a view in from one parent width to the right to its place in 250 ms, decelerating;
     * fill-after keeps it at the end position.
     */
    private Animation createEnterAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Runs once per created root view. It wires the numpad: every view inside each LinearLayout
     * row of the numpad gets the same click handler, while direct children that are not
     * LinearLayouts are skipped.
     */
    private void initViews() {
        colorNames.put(R.drawable.ic_balloon_black, getString(R.string.level136_ask_black_balloons));
        colorNames.put(R.drawable.ic_balloon_green, getString(R.string.level136_ask_green_balloons));
        colorNames.put(R.drawable.ic_balloon_blue, getString(R.string.level136_ask_blue_balloons));
        colorNames.put(R.drawable.ic_balloon_orange, getString(R.string.level136_ask_orange_balloons));
        colorNames.put(R.drawable.ic_balloon_purple, getString(R.string.level136_ask_purple_balloons));
        colorNames.put(R.drawable.ic_balloon_red, getString(R.string.level136_ask_red_balloons));
        // Round scores are keyed by round number, 1 to 4.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // This value of 4 replaces the 3 set in onCreateView, because initViews runs after that
        // assignment.
        totalRounds = 4;
        delay = 10000;
        random = new Random();
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        cardLayout = rootView.findViewById(R.id.linearLayout1);
        questionLayout = rootView.findViewById(R.id.second_layout);
        upTextView = rootView.findViewById(R.id.text_view_up);
        numpad = rootView.findViewById(R.id.numpad);
        answerField = rootView.findViewById(R.id.editText);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumpadClick(v);
            }
        };
        for (int i = 0; i < numpad.getChildCount(); i++) {
            View child = numpad.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout subLayout = (LinearLayout) child;
                for (int j = 0; j < subLayout.getChildCount(); j++) {
                    View button = subLayout.getChildAt(j);
                    button.setOnClickListener(onClickListener);
                    // The first button of the fourth numpad row also clears the whole answer on
                    // long press; returning true consumes the long press, so no normal click
                    // follows it.
                    if (i == 3 && j == 0) {
                        button.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                answerField.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Advances currentRound and sets that round's colour set, grid size, time budget and message
     * texts; apart from clearing the answer field it changes no views. Round 1 uses the level
     * title as its header, and later rounds use a success message.
     */
    private void prepareRound() {
        currentRound++;
        answerField.setText("");
        // Clears the field a second time after work already queued on the UI thread has run, so
        // the field is also empty after any pending updates.
        answerField.post(new Runnable() {
            @Override
            public void run() {
                answerField.setText("");
            }
        });
        ruleText = getString(R.string.level136_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        // Each round allows exactly three colour indices: rounds 1 to 3 use fixed sets, and round
        // 4 picks one of three sets.
        colorChoices.clear();
        if (currentRound == 1) {
            colorChoices.add(5);
            colorChoices.add(0);
            colorChoices.add(2);
            rowCount = 5;
            columnCount = 3;
            headerText = getLevelTitle();
            maxTime = firstRoundTime;
        }
        else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = secondRoundTime;
            colorChoices.add(3);
            colorChoices.add(1);
            colorChoices.add(4);
            rowCount = 6;
            columnCount = 4;
        }
        else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = thirdRoundTime;
            colorChoices.add(4);
            colorChoices.add(5);
            colorChoices.add(0);
            rowCount = 7;
            columnCount = 5;
        }
        else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = fourthRoundTime;
            // Each of the three fixed sets is equally likely.
            int id = randomInt(0, 2);
            if (id == 0) {
                colorChoices.add(5);
                colorChoices.add(0);
                colorChoices.add(3);
            }
            else if (id == 1) {
                colorChoices.add(2);
                colorChoices.add(1);
                colorChoices.add(4);
            }
            else {
                colorChoices.add(4);
                colorChoices.add(2);
                colorChoices.add(5);
            }
            rowCount = 9;
            columnCount = 6;
        }
        roundText = getRoundText();
    }
    /**
     * Ends the round before reading the answer: the timer stops, roundEnded blocks pending timer
     * work, and the current elapsedTicks is stored as this round's score. An empty or non-numeric
     * field makes parseInt throw, and the catch turns that into a failure with no answer shown.
     */
    private void checkAnswer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
            roundEnded = true;
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;
            progressBar.setVisibility(View.INVISIBLE);
            int answer = Integer.parseInt(answerField.getText().toString());
            if (answer == correctCount) {
                // Only a correct answer in the last round computes stars; a correct answer in an
                // earlier round goes straight to the next round's message.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showFailedScreen(answer);
            }
        } catch (Throwable t) {
            Logger.logException(t, "Error in okClicked");
            showFailedScreen(-1);
        }
    }

    /**
     * Slides the view one parent width to the left in 200 ms, accelerating, and holds it there.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        animation.setRepeatCount(0);
        animation.setDuration(200L);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * answer is the player's number, or -1 when there is none (time up, a parse failure, or a tap
     * after the round ended); a negative value leaves out the "your answer" part of the message.
     * Returns early when the fragment is not attached, because getString and getResources need an
     * attached fragment.
     */
    private void showFailedScreen(int answer) {
        try {
            Activity activity = getActivity();
            if (activity == null || !isAdded()) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    answerField.setText("");
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
            // The time-up flag takes priority and is reset here, so a later wrong answer gets the
            // normal failure header.
            if (timeUp) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getResources().getString(R.string.correct_answer_was), correctCount);
                timeUp = false;
            }
            else {
                if (answer < 0) {
                    ruleText = String.format(getResources().getString(R.string.correct_answer_was), correctCount);
                } else {
                    ruleText = String.format(getResources().getString(R.string.correct_answer_your_answer_format), correctCount, answer);
                }
                headerText = getString(R.string.you_failed_upper);
            }
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level72Fragment setFailedScreen");
        }
    }

    private void showCardLayout() {
        cardLayout.setVisibility(View.VISIBLE);
        questionLayout.setVisibility(View.GONE);
    }

    /**
     * Chains two animations: the grid slides out to the left; when that ends, the layouts swap and
     * the question slides in from the right; only when the second animation ends does the answer
     * timer restart from 0. Because of this, the answering time never includes animation time.
     */
    private void showQuestionLayout() {
        upTextView.setText(getTargetColorName());
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                cardLayout.setVisibility(View.GONE);
                questionLayout.setVisibility(View.VISIBLE);
                Animation secondAnimation = createEnterAnimation();
                secondAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startTimer(0);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                questionLayout.startAnimation(secondAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        cardLayout.startAnimation(animation);
    }

    /**
     * progressBarValue is the tick count to start from, and any earlier timer is cancelled first
     * so that only one timer counts at a time. With an initial delay of 0 the first tick runs at
     * once, then one runs every tickInterval ms on the Timer's background thread.
     */
    private void startTimer(int progressBarValue){
        this.elapsedTicks = progressBarValue;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // TimerTask.cancel only stops future runs, so this run returns at once.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // When the budget is reached, the view work is posted to the UI thread. roundEnded
                // is checked again there because an answer may have been submitted between the
                // tick and the posted run. A visible grid means the memorising time is over, so
                // the question is shown; otherwise the answering time is over.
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
                                    if (!roundEnded) {
                                        if (isCardLayoutVisible()) {
                                            showQuestionLayout();
                                        } else {
                                            timeUp = true;
                                            showFailedScreen(-1);
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private boolean isCardLayoutVisible() {
        return cardLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Every numpad CardView must have a TextView as its first child, because that text is read
     * before the button id is checked, including for OK and delete. Digits are appended as text,
     * so pressing 0 then 7 gives "07", which parses to 7.
     */
    private void onNumpadClick(View view) {
        if (!(view instanceof CardView)) {
            return;
        }
        String number = ((TextView) ((ViewGroup) view).getChildAt(0)).getText() + "";
        String currentText = answerField.getText() + "";
        try {
            if (view.getId() == R.id.cardOK) {
                checkAnswer();
            } else {
                if (view.getId() == R.id.cardDel) {
                    // Delete on an empty field does nothing.
                    if (currentText.length() > 0) {
                        answerField.setText(currentText.substring(0, currentText.length() - 1));
                    }
                } else {
                    answerField.setText(currentText + number);
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in clickedNum Level4Fragment");
        }
    }

    /**
     * Fills the same linearLayout1 that serves as cardLayout. Every row and card gets weight 1, so
     * rows share the height equally and cards share each row's width equally. The lists are
     * rebuilt in row-major order, so index i of balloonViews is row i / columnCount, column i %
     * columnCount.
     */
    private void buildGrid() {
        LinearLayout container = rootView.findViewById(R.id.linearLayout1);
        container.setOrientation(LinearLayout.VERTICAL);
        container.removeAllViews();
        if (cardViews != null) {
            cardViews.clear();
            balloonViews.clear();
        }
        balloonViews = new ArrayList<>(rowCount * columnCount);
        cardViews = new ArrayList<>(rowCount * columnCount);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1f;
            linearLayout.setLayoutParams(rowParams);
            for (int j = 0; j < columnCount; j++) {
                CardView cardView = new CardView(activity);

                cardView.setRadius(10.0f);
                cardView.setCardBackgroundColor(AppUtils.ColorUtils.white);
                SquareImageView balloonView = new SquareImageView(activity);
                balloonView.setScaleType(ImageView.ScaleType.FIT_XY);

                ViewGroup.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((LinearLayout.LayoutParams) cardParams).weight = 1f;
                ((LinearLayout.LayoutParams) cardParams).setMargins(margin,margin,margin,margin);
                ((LinearLayout.LayoutParams) cardParams).gravity = Gravity.CENTER;

                cardView.setLayoutParams(cardParams);
                cardView.addView(balloonView);
                // Tapping any balloon card goes to onClick, which skips the rest of the memorising
                // time.
                cardView.setOnClickListener(this);
                balloonViews.add(balloonView);

                linearLayout.addView(cardView);
                cardViews.add(cardView);
            }
            container.addView(linearLayout);
        }
    }

    /**
     * Picks the asked colour from the round's choices, then draws each balloon's colour
     * independently from the same choices and counts the matches. With three choices each balloon
     * matches one time in three, so a 15-balloon grid has 5 matches on average, but any count from
     * 0 to 15 is possible.
     */
    private void assignBalloonColors() {
        correctCount = 0;
        targetColorRes = colorResources[colorChoices.get(randomInt(0, colorChoices.size() - 1))];
        for (int i = 0; i < balloonViews.size(); i++) {
            SquareImageView balloonView = balloonViews.get(i);
            int colorRes = colorResources[colorChoices.get(randomInt(0, colorChoices.size() - 1))];
            if (colorRes == targetColorRes) {
                correctCount++;
            }
            balloonView.setImageResource(colorRes);
        }
    }

    /**
     * A pause during the level counts as a failure, and an empty continue text is passed to the
     * callback.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Inclusive at both ends: randomInt(0, 2) calls nextInt(3) and returns 0, 1 or 2.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void calculateStars() {
        // totalTime is the sum of all four round budgets in ticks, and usedTime is the ticks used
        // across rounds 1-4. For example, if usedTime is 40% of totalTime, that falls under the
        // 0.45 threshold and gives 4 stars.
        int totalTime = firstRoundTime + secondRoundTime + thirdRoundTime + fourthRoundTime;
        // Needs a stored score for each of rounds 1 to 4; checkAnswer and passRoundWithMaximum
        // store them.
        int usedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        // Bands are checked from fastest down, and each bound is exclusive, so exactly 35% of
        // totalTime gives 4 stars, not 5. usedTime at or above 92% passes no check and keeps 1
        // star.
        starCount = 1;
        if (usedTime < (0.35 * totalTime)) {
            starCount = 5;
        }
        else if (usedTime < (0.45 * totalTime)) {
            starCount = 4;
        } else if (usedTime < (0.75 * totalTime)) {
            starCount = 3;
        } else if (usedTime < (totalTime * 0.92)) {
            starCount = 2;
        }
    }

    /**
     * Five stars get the praise message; any lower count gets the play-faster message.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * prepareRound always increments currentRound, so tryAgain steps back one to replay the same
     * round (from 3 to 2, then back to 3 in prepareRound). false resets it to 0, so play starts
     * again at round 1.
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
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Runs the playing part of a round that startRound set up: the grid, its colours, the card
     * view, then the memorising timer from 0. roundEnded is cleared before the timer starts,
     * because the timer task cancels itself while it is true.
     */
    @Override
    public void nextRound() {
        try {
            buildGrid();
            assignBalloonColors();
            showCardLayout();
            roundEnded = false;
            startTimer(0);
        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level72Fragment", true);
        }
    }

    /**
     * Records 35% of the current round's budget as its score, truncated by the int cast, so a
     * passed round counts as a fast one in calculateStars. A round number outside 1 to 4 records
     * nothing.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1){
                    roundScores.put(1, (int)(firstRoundTime * 0.35));
                } else if (currentRound == 2){
                    roundScores.put(2, (int)(secondRoundTime * 0.35));
                } else if (currentRound == 3){
                    roundScores.put(3, (int)(thirdRoundTime * 0.35));
                } else if (currentRound == 4){
                    roundScores.put(4, (int)(fourthRoundTime * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Setting roundEnded makes any running timer task cancel itself on its next tick; the timer
     * itself is not cancelled here.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (balloonViews != null) {
            balloonViews.clear();
            balloonViews = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Handles taps on the background layout and on balloon cards. After the round has ended, any
     * tap shows the failure screen. While the grid is visible, a tap ends the memorising phase
     * early. In the question phase, taps are ignored.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            showFailedScreen(-1);
        } else if (isCardLayoutVisible()) {
            if (timer != null) {
                timer.cancel();
                showQuestionLayout();
            }
        }
    }

    /**
     * The root view is inflated and set up only once and reused on later calls; the progress bar
     * reset and argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 136;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level136, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
