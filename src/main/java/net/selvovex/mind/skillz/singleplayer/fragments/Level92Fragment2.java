/*
 * Runs a four-round counting level on a 13 by 8 grid of cards. Each round fills a random number of
 * cells with one target symbol, a digit in odd rounds and a letter in even rounds, and fills the
 * rest with other symbols of the same kind. The player sets a counter to the number of target
 * cells before a tick timer runs out. startRound calls prepareRound to pick the target and texts
 * and shows them through the GameCallback; nextRound then fills the grid and starts the Timer. The
 * OK button compares the counter with correctAnswer and stores each round's elapsed ticks in
 * roundScores, which calculateStars sums after the last round. A wrong answer or a timeout
 * highlights the target cells, slides in the failed panel and locks the level, so the next tap
 * reports the failure.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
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
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Clicks from the root view, every card and the three counter buttons all arrive at onClick, which
 * tells them apart by view id.
 */
public class Level92Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks: the integer division turns milliseconds into a tick
     * count, so with a 100 ms tickInterval the first round allows 480 ticks and the others 470.
     */
    private final int roundTimeFirst = 48000 / tickInterval;
    private final int roundTimeSecond = 47000 / tickInterval;
    private final int roundTimeThird = 47000 / tickInterval;
    private final int roundTimeFourth = 47000 / tickInterval;

    /**
     * Both symbol pools are shuffled so that index 0 becomes the target. Filler cells draw only
     * from index 1 upward, and since every entry is distinct, the target shows only in the cells
     * meant to hold it.
     */
    private List<String> letters;
    private List<Integer> numbers;
    private View failedLayout, bottomLayout;
    private TextView failedTextView, tapToContinueView;
    private Timer timer;
    /**
     * correctAnswer is the number of target cells this round. userAnswer holds the submitted
     * count, 0 for a counter that cannot be parsed, and -1 when the timer ran out.
     */
    private int correctAnswer, userAnswer;
    private ArrayList<TextView> answerTextViews;
    private ArrayList<CardView> cardViews;
    private TextView countTextView;
    /**
     * answerEnabled lets the OK button accept one submission per round. correctValue is the target
     * symbol as text, matched against cell text when highlighting.
     */
    private boolean answerEnabled;
    private String correctValue;

    /**
     * Advances currentRound and sets the target and texts for it. It must run before nextRound,
     * which reads letters.get(0) or numbers.get(0) as chosen here. Odd rounds pick a digit and
     * even rounds a letter, matching the currentRound % 2 test used when filling cells.
     */
    private void prepareRound() {
        answerEnabled = true;
        currentRound++;
        correctAnswer = 0;
        if (currentRound == 1) {
            // Only the first round shows the level title; later rounds open with a congratulation
            // for passing the previous one.
            headerText = getLevelTitle();
            maxTime = roundTimeFirst;
            Collections.shuffle(numbers);
            correctValue = "" + numbers.get(0);
            ruleText = String.format(getString(R.string.level92_rule_numbers), "" + numbers.get(0));
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTimeSecond;
            Collections.shuffle(letters);
            correctValue = letters.get(0);
            ruleText = String.format(getString(R.string.level92_rule_letters), "" + letters.get(0));
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTimeThird;
            Collections.shuffle(numbers);
            correctValue = "" + numbers.get(0);
            ruleText = String.format(getString(R.string.level92_rule_numbers), "" + numbers.get(0));
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTimeFourth;
            Collections.shuffle(letters);
            correctValue = letters.get(0);
            ruleText = String.format(getString(R.string.level92_rule_letters), "" + letters.get(0));
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        failedTextView.setText(null);
        wrongView.setVisibility(View.INVISIBLE);
        isLocked = false;
    }

    /**
     * Slides a view in from one parent width to the right into its own place over 250 ms, slowing
     * at the end. Without fill-after the view keeps no transform, so its final position comes from
     * its layout.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animate.setDuration(250);
        animate.setInterpolator(new DecelerateInterpolator());
        animate.setFillAfter(false);
        return animate;
    }

    /**
     * Moves a view one parent width to the left over 200 ms, speeding up. The view snaps back once
     * the animation finishes, so callers switch visibility in the end callback.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animate.setRepeatCount(0);
        animate.setDuration(200);
        animate.setFillAfter(false);
        animate.setInterpolator(new AccelerateInterpolator());
        return animate;
    }

    /**
     * Inclusive on both ends: randomInRange(4, 10) calls nextInt(7), which gives 0 to 6, then adds
     * 4 to give 4 to 10.
     */
    private int randomInRange(int from, int to) {
        return random.nextInt((to - from) + 1) + from;
    }

    private void resetCardColors() {
        for (CardView cardView : cardViews) {
            cardView.setCardBackgroundColor(AppUtils.ColorUtils.white);
        }
    }

    /**
     * Returns every cell to an empty, uncoloured state, undoing the accent colour that
     * showWrongAnswer gives the target cells.
     */
    private void resetCellTexts() {
        for (TextView textView : answerTextViews) {
            textView.setText(null);
            textView.setBackgroundColor(Color.TRANSPARENT);
            textView.setBackground(null);
            textView.setTextColor(AppUtils.ColorUtils.greyDark);
        }
    }

    /**
     * Reached from onClick on a tap while isLocked is set. It reports the failure to the host
     * through callback.showFailed and picks the texts by the sign of userAnswer.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            // The lock is cleared first so that further taps do not report the failure again.
            isLocked = false;
            // a negative answer marks a timeout
            if (userAnswer < 0) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, userAnswer);
            }

            callback.showFailed(
                    headerText,
                    ruleText,
                    "",
                    getRoundText()
            );
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    /**
     * Swaps the bottom counter panel for the failed panel. The bottom panel slides out to the
     * left, and only when that ends is it hidden and the failed panel, showing the correct count,
     * slid in from the right. nextRound reverses this through showBottomLayout.
     */
    private void animateFailedLayout() {
        try {
            if (!isAdded()) return;

            // The panel is made visible first so that the slide-out is seen.
            bottomLayout.setVisibility(View.VISIBLE);
            Animation animation = createSlideOutAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                    failedLayout.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));
                    failedLayout.startAnimation(createSlideInAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayout.startAnimation(animation);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Starts counting from the given elapsedTicks. Any previous Timer is cancelled first so that
     * only one task advances the count. The task runs on the Timer's own thread with no initial
     * delay, so the first tick lands at once and a round lasts about maxTime tick intervals.
     */
    private void startTimer(int elapsedTicks) {
        Level92Fragment2.this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Answering or stopping the level sets one of these flags, and the task then
                // cancels itself on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                Level92Fragment2.this.elapsedTicks++;
                progressBar.setProgress(Level92Fragment2.this.elapsedTicks);
                if (Level92Fragment2.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting the max to 1 and then moving the progress from 1 to 0 leaves the
                        // bar empty at the timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        // A detached fragment has no activity to post UI work to, so the round
                        // simply stops.
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because the player may have
                                    // pressed OK between the tick and this run.
                                    if (!roundEnded) {
                                        answerEnabled = false;
                                        showWrongAnswer();
                                        // Recorded as -1 so that the later failure report uses the
                                        // time-up texts instead of a given count.
                                        userAnswer = -1;
                                        animateFailedLayout();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Ends the round, shows the wrong marker and colours every cell whose text equals correctValue
     * with the accent colour. Digit targets match because "" + digit and String.valueOf give the
     * same text.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;
            // Setting roundEnded here also stops the timer task on its next tick.
            roundEnded = true;
            wrongView.bringToFront();

            for (TextView textView : answerTextViews) {
                if (textView.getText().toString().equals(correctValue)) {
                    textView.setTextColor(AppUtils.ColorUtils.colorAccent);
                }
            }


            // When the bounce ends, the tap prompt is posted and isLocked is set. From then on, a
            // tap on the root or a card reaches showFailedScreen through onClick.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            isLocked = false;
                            return;
                        }
                        isLocked = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }

                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    private void showBottomLayout() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds everything once per rootView: it looks up the fixed views, fills the two symbol pools
     * and creates 104 cards, each holding one TextView.
     */
    private void initViews() {
        rootView.setOnClickListener(this);
        wrongView = rootView.findViewById(R.id.viewWrong);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = rootView.findViewById(R.id.failed_text_view);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueView);
        applyTypeface(failedTextView);

        random = new Random();

        numbers = new ArrayList();
        numbers.add(0);
        numbers.add(1);
        numbers.add(2);
        numbers.add(3);
        numbers.add(4);
        numbers.add(5);
        numbers.add(6);
        numbers.add(7);
        numbers.add(8);
        numbers.add(9);

        letters = new ArrayList();
        letters.add("Q");
        letters.add("W");
        letters.add("E");
        letters.add("R");
        letters.add("T");
        letters.add("Y");
        letters.add("U");
        letters.add("A");
        letters.add("S");
        letters.add("D");
        letters.add("F");
        letters.add("G");
        letters.add("H");
        letters.add("J");
        letters.add("K");
        letters.add("M");
        letters.add("N");

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        LinearLayout rootView_LL = rootView.findViewById(R.id.linearLayout1);
        rootView_LL.setOrientation(LinearLayout.VERTICAL);

        answerTextViews = new ArrayList<>();
        cardViews = new ArrayList<>();

        // Converts the card text dimension from pixels back to density-independent units and takes
        // two thirds of it, truncated. For example, 48 px at density 2 gives 48 / 2 / 1.5 = 16,
        // which is applied below as 16 sp.
        float textSize = (int) (getResources().getDimension(R.dimen.level15_card_text_size) / getResources().getDisplayMetrics().density / 1.5);
        int backgroundCardColor = AppUtils.ColorUtils.white;
        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        for (int rows = 0; rows < 13; rows++) {
            LinearLayout rootLine = new LinearLayout(activity);
            rootLine.setOrientation(LinearLayout.HORIZONTAL);
            // Each row gets weight 1 with MATCH_PARENT, so the 13 rows share the height equally;
            // the cards below do the same across the 8 columns.
            LinearLayout.LayoutParams rootLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rootLineParams.weight = 1;
            rootLine.setLayoutParams(rootLineParams);

            for (int cols = 0; cols < 8; cols++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10);
                cardView.setCardBackgroundColor(backgroundCardColor);

                TextView textView = new TextView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                params.gravity = Gravity.CENTER;
                cardView.setLayoutParams(params);

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);

                cardView.addView(textView);
                // A card tap carries no answer; it falls through to the isLocked branch of
                // onClick.
                cardView.setOnClickListener(this);
                // answerTextViews and cardViews start in the same order, but nextRound shuffles
                // only answerTextViews, so the target cells land in random positions.
                answerTextViews.add(textView);
                rootLine.addView(cardView);

                cardViews.add(cardView);
            }

            rootView_LL.addView(rootLine);
        }

        countTextView = rootView.findViewById(R.id.counts_text_view);
        countTextView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    /**
     * This level cannot be paused, so a pause is reported through the callback as a failure of the
     * whole level.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getLevelTitle(),
                getString(R.string.failed_level_cannot_be_paused),
                getString(R.string.you_failed_upper),
                getRoundText()
        );
    }

    @Override
    public void calculateStars() {
        // Compares the ticks used over all four rounds with fractions of the total allowance:
        // below 68% earns five stars, below 75% four, below 88% three, below 94% two, and anything
        // else one. With a 100 ms tickInterval the allowance is 480 + 3 × 470 = 1890 ticks, so
        // 1285 ticks earn five stars and 1290 earn four.
        int totalTime = roundTimeFirst + roundTimeSecond + roundTimeThird + roundTimeFourth;
        // Each round's entry is put either in onClick on a correct answer or by
        // passRoundWithMaximum.
        int userTimeTaken = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;

        if (userTimeTaken < totalTime * 0.68) {
            starCount = 5;
        } else if (userTimeTaken < totalTime * 0.75) {
            starCount = 4;
        } else if (userTimeTaken < totalTime * 0.88) {
            starCount = 3;
        } else if (userTimeTaken < totalTime * 0.94) {
            starCount = 2;
        }
        String debugText = "score: " + starCount + " " + totalTime + " " + userTimeTaken;
    }

    /**
     * Because prepareRound increments currentRound, stepping back one replays the same round on a
     * retry, while zero restarts from round 1.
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
        // prepareRound fills headerText, ruleText and roundText before they are handed to the
        // callback.
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Resets the panels and the grid, draws the target count for the round, fills the cells and
     * starts the timer from zero. Shuffling the cell list puts the first correctAnswer cells,
     * which receive the target, at random grid positions.
     */
    @Override
    public void nextRound() {
        wrongView.setVisibility(View.INVISIBLE);
        answerEnabled = true;
        isLocked = false;
        showBottomLayout();
        resetCellTexts();
        resetCardColors();
        Collections.shuffle(answerTextViews);

        // Each round draws a larger count, and the counter starts at a fixed value inside that
        // range; round 1, for example, draws 4 to 10 and starts the counter at 6.
        if (currentRound == 1) {
            correctAnswer = randomInRange(4, 10);
            countTextView.setText(String.valueOf(6));
        } else if (currentRound == 2) {
            // These shuffles only touch the pool that this round does not use, so the target
            // chosen in prepareRound stays at index 0.
            Collections.shuffle(numbers);
            correctAnswer = randomInRange(9, 16);
            countTextView.setText(String.valueOf(12));
        } else if (currentRound == 3) {
            Collections.shuffle(letters);
            correctAnswer = randomInRange(13, 20);
            countTextView.setText(String.valueOf(17));
        } else {
            Collections.shuffle(numbers);
            correctAnswer = randomInRange(17, 23);
            countTextView.setText(String.valueOf(20));
        }

        for (int i = 0; i < answerTextViews.size(); i++) {
            if (i < correctAnswer) {
                answerTextViews.get(i).setText(String.valueOf(currentRound % 2 == 0 ? letters.get(0) : numbers.get(0)));
            } else {
                TextView cell = answerTextViews.get(i);
                // Index 0 is excluded, so a filler cell holds any other symbol of the same kind,
                // and repeats are allowed.
                cell.setText(String.valueOf(
                        currentRound % 2 == 0 ? letters.get(randomInRange(1, letters.size() - 1)) : numbers.get(randomInRange(1, numbers.size() - 1))));
            }
        }
        roundEnded = false;
        startTimer(0);
    }

    /**
     * Records 68% of the round's allowance, truncated, so the rounds together reach at most the
     * 68% mark used by calculateStars. With a 100 ms interval, round 1 stores 326 ticks.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundTimeFirst * 0.68));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTimeSecond * 0.68));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundTimeThird * 0.68));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundTimeFourth * 0.68));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level92Fragment");
        }
    }

    /**
     * Drops the views and the callback and cancels the timer. roundEnded is set so that a task
     * already running stops at its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable t) {
            //ignored
        }
        if (answerTextViews != null) answerTextViews.clear();
        answerTextViews = null;
        if (cardViews != null) cardViews.clear();
        cardViews = null;
        countTextView = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancelled so that no tick fires after the level stops.
        if(timer != null){
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the host as the GameCallback only if none is set yet; the older Activity overload
        // below does the same.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View view) {
        // Lowers the count but never below 0; text that cannot be parsed resets the counter to 0.
        if (view.getId() == R.id.minus_button) {
            String countString = countTextView.getText().toString();
            try {
                int count = Integer.parseInt(countString);
                count--;
                if (count >= 0) {
                    countTextView.setText(String.valueOf(count));
                }
            } catch (Throwable t) {
                countTextView.setText(String.valueOf(0));
            }
        } else if (view.getId() == R.id.plus_button) {
            String countString = countTextView.getText().toString();
            try {
                int count = Integer.parseInt(countString);
                // Raising the count has no upper bound.
                count++;
                countTextView.setText(String.valueOf(count));
            } catch (Throwable t) {
                countTextView.setText(String.valueOf(0));
            }
        } else if (view.getId() == R.id.ok_card_view) {
            // Only the first press in a round counts; prepareRound and nextRound set the flag
            // again.
            if (!answerEnabled) return;
            answerEnabled = false;

            // Stopped before judging so that no timeout can fire for a round that has been
            // answered.
            timer.cancel();
            boolean userInputCorrect;
            int userAnswer;
            try {
                userAnswer = Integer.parseInt(countTextView.getText().toString());
                userInputCorrect = userAnswer == correctAnswer;
            } catch (Throwable t) {
                userInputCorrect = false;
                // An unreadable counter counts as a wrong answer of 0, which keeps it apart from
                // the timeout value -1.
                userAnswer = 0;
            }

            Level92Fragment2.this.userAnswer = userAnswer;
            if (userInputCorrect) {
                roundEnded = true;
                // The round's score is its elapsed tick count, read from the timer that was just
                // cancelled.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(
                            getBeFasterMessage(),
                            starCount
                    );
                } else {
                    // Before the last round, the game moves on, and startRound shows the message
                    // for the next round.
                    startRound();
                }
            } else {
                showWrongAnswer();
                animateFailedLayout();
            }
        } else if (isLocked) {
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout and grid are built on the first call only; later calls reuse rootView and
        // only reset the progress bar and read the arguments. totalRounds of 4 matches the four
        // rounds handled in prepareRound and nextRound.
        if (rootView == null) {
            initScores();
            levelNumber = 355;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level92, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
