/*
 * Runs a three-round counting level: a 15-by-10 grid of 150 images is filled with random symbols,
 * and the player steps a counter with plus and minus buttons until it matches the number of target
 * symbols, then confirms with OK. startRound calls setupRound, which picks the target and time
 * limit, and hands the rules to callback.showMessage. nextRound then fills the grid, counts
 * matches, seeds the counter and starts a Timer whose background task advances the progress bar
 * and, on timeout, posts showFailedLayout to the UI thread. A correct OK stores the elapsed ticks
 * as the round score and either starts the next round or computes stars, while a wrong OK or a
 * timeout plays the wrong animation. The flags roundEnded, animationDone and timeUp are shared
 * between the timer task, the animations and onClick, and they decide what a tap does.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level23Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * One generator serves the target choice, every grid cell and the counter's starting value.
     */
    private final Random random = new Random();

    /**
     * Replaced on each startTimer call and cancelled on pause, stop, release and OK.
     */
    private Timer timer;
    /**
     * Symbol index the player must count, compared with each cell's random type in nextRound: 0 to
     * 2 in round 1, 0 or 1 in rounds 2 and 3.
     */
    private int targetType;
    private ArrayList<ImageView> cardViews;
    private TextView countView;
    /**
     * Reset to 0 in setupRound and incremented in nextRound for each cell whose type equals
     * targetType.
     */
    private int correctCount;
    private View bottomLayout;
    private View failedLayout;
    private TextView failedText;
    /**
     * Set only when the wrong-mark bounce finishes while attached; onClick opens the failed screen
     * only after that, so taps during the animation do nothing.
     */
    private boolean animationDone;
    /**
     * Tells showFailedScreen whether to report a timeout or a wrong count.
     */
    private boolean timeUp;
    private TextView tapToContinueTextView;
    /**
     * Limits are counted in timer ticks, not milliseconds.
     */
    private final int timeLimitRound1;
    private final int timeLimitRound2;
    private final int timeLimitRound3;

    public Level23Fragment2() {
        // Integer division turns milliseconds into ticks; with a 100 ms tickInterval this gives
        // 280, 370 and 500 ticks.
        timeLimitRound1 = 28000 / tickInterval;
        timeLimitRound2 = 37000 / tickInterval;
        timeLimitRound3 = 50000 / tickInterval;
    }

    /**
     * Ends the round through animateWrong, slides the counter controls out to the left and, when
     * that slide finishes, shows the failed panel with the correct count sliding in from the
     * right.
     */
    private void showFailedLayout() {
        try {
            if(!isAdded()){
                return;
            }
            animateWrong();

            bottomLayout.setVisibility(View.VISIBLE);
            Animation slideOutAnimation = AnimationFactory.slideOutToLeft();
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Hidden once the slide ends, so the controls do not snap back into place when
                    // the view animation finishes.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    failedLayout.setVisibility(View.VISIBLE);
                    // The format string receives correctCount as its only argument.
                    failedText.setText(String.format(getString(R.string.correct_answer_was) , correctCount));
                    failedLayout.startAnimation(AnimationFactory.slideInFromRight());

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomLayout.startAnimation(slideOutAnimation);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }

    /**
     * prevElapsedTime lets a resumed level continue from the stored tick count, while a new round
     * passes 0; any previous timer is cancelled first so that only one task ticks.
     */
    private void startTimer(int prevElapsedTime) {
        elapsedTicks = prevElapsedTime;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Captured so that a timeout posted late cannot end a later round; the UI runnable
        // compares it with currentRound.
        final int round = currentRound;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once an answer has ended the round or the level has been
                // stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // Runs on the timer thread, and the incremented elapsedTicks becomes the round
                // score on a correct answer.
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if(!roundEnded) {
                        // Leaves the bar empty with a maximum of 1 after time runs out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        // A detached fragment has no activity, so nothing is shown and the task
                        // stays cancelled.
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because an OK tap may have
                                    // ended the round between posting and running.
                                    if (!roundEnded && round == currentRound) {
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

    /**
     * Sets roundEnded first, so the button branches of onClick and the timer task stop, and then
     * bounces the wrong mark; animationDone turns true only if the fragment still has an activity
     * when the bounce ends.
     */
    private void animateWrong() {
        try {
            if(!isAdded()){
                return;
            }

            roundEnded = true;
            // Raised above the grid and the controls so that the mark is drawn on top.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()){
                            return;
                        }

                        if (getActivity() == null) {
                            animationDone = false;
                            return;
                        }
                        animationDone = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Clears the failed panel left from an earlier round and brings back the counter controls.
     */
    private void resetBottomLayout() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the grid in code as 15 weighted horizontal rows of 10 weighted ImageViews, so the 150
     * cells share the container evenly, and cardViews keeps them in row-major order; the root
     * listener sends taps anywhere to onClick.
     */
    private void initViews() {
        rootView.setOnClickListener(this);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);

        failedText = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(tapToContinueTextView);
        AppUtils.TextViewUtils.applyAppTypeface(failedText);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        LinearLayout containerLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        // Matches the 15 by 10 loops below.
        final int numCards = 150 ;
        cardViews = new ArrayList<>(numCards);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int i = 0; i < 15; i++) {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // MATCH_PARENT with weight 1 gives each row an equal share of the height.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            layout.setLayoutParams(params);

            for (int j = 0; j < 10; j++) {
                ImageView iv = new ImageView(activity);
                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lparams.weight = 1;
                lparams.setMargins(margin, margin, margin, margin);

                iv.setLayoutParams(lparams);
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

                cardViews.add(iv);

                layout.addView(iv);
            }
            containerLayout.addView(layout);
        }

        countView = (TextView) rootView.findViewById(R.id.counts_text_view);
        countView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    /**
     * Clears the round flags, advances currentRound, zeroes the count and chooses target, rule
     * text and time limit; round 1 uses three colours, round 2 two colours and round 3 two
     * letters.
     */
    private void setupRound() {
        roundEnded = false;
        timeUp = false;
        animationDone = false;
        // Because the increment happens here, restartRound steps currentRound back by one to
        // replay a round, or sets it to 0 to begin again from round 1.
        currentRound++;
        correctCount = 0;
        resetBottomLayout();
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = timeLimitRound1;
            // Must use the same bound as the cell types in nextRound, so that every targetType
            // value can actually occur in the grid.
            targetType = random.nextInt(3);
            if (targetType == 0) {
                ruleText = getString(R.string.level23_count_blue_rounds);
            } else if (targetType == 1) {
                ruleText = getString(R.string.level23_count_brown_rounds);
            } else {
                ruleText = getString(R.string.level23_count_pink_rounds);
            }

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimitRound2;
            targetType = random.nextInt(2);
            if (targetType == 0) {
                ruleText = getString(R.string.level23_count_blue_rounds);
            } else {
                ruleText = getString(R.string.level23_count_brown_rounds);
            }
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimitRound3;
            targetType = random.nextInt(2);
            if (targetType == 0) {
                ruleText = getString(R.string.level23_count_u);
            } else {
                ruleText = getString(R.string.level23_count_v);
            }
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
    }

    /**
     * Both ends are inclusive: min 43 and max 57 give range 15, nextInt returns 0 to 14, and the
     * result lies between 43 and 57.
     */
    private int randomInRange(int min, int max) {
        int range = (max - min) + 1;
        return random.nextInt(range) + min;
    }

    /**
     * Builds the failure text, either time-up or correct count against entered count; if the
     * counter text does not parse, the catch reports an entered value of 0.
     */
    private void showFailedScreen() {
        try {
            if(!isAdded()){
                return;
            }
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
            } else {
                int enteredAnswer = Integer.parseInt(countView.getText().toString());
                ruleText = String.format(getString(R.string.level23_perfect_answer_format) ,
                        correctCount , enteredAnswer);
            }

        } catch (Throwable t) {
            try {
                ruleText = String.format(getString(R.string.level23_perfect_answer_format) , correctCount , 0);
            } catch (Throwable throwable) {
                // Do Nothing
            }

            Logger.logException(t, "Level23Fragment setFailedScreen");
        }
        // Reached when the fragment is added or after an exception, because the early return
        // leaves the whole method.
        callback.showFailedScreen(getString(R.string.you_failed_upper), ruleText, "",
                getRoundText(), currentRound);
    }

    /**
     * Restarts ticking from the stored elapsedTicks, but only if a timer was created before.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Adds the ticks used in rounds 1 to 3 and compares the sum with fractions of the summed
     * limits; for example, with totals of 1150 ticks and 900 used, 900 is not below 885.5 but is
     * below 943, which gives 4 stars.
     */
    @Override
    public void calculateStars() {
        int totalTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int timeUsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        // One star remains when at least 94 percent of the total time was used.
        starCount = 1;
        if (timeUsed < 0.77 * totalTime) {
            starCount = 5;
        } else if (timeUsed < 0.82 * totalTime) {
            starCount = 4;
        } else if (timeUsed < 0.88 * totalTime) {
            starCount = 3;
        } else if (timeUsed < 0.94 * totalTime) {
            starCount = 2;
        }
        String score = "score: " + starCount + " " + totalTime + " " + timeUsed;
    }

    /**
     * tryAgain replays the current round, and otherwise play restarts at round 1.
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
        setupRound();
        // Only the rules message is shown here; the grid is filled later in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Gives each of the 150 cells a random type, counts the cells that match targetType, shows the
     * matching image, then seeds the counter and starts a fresh timer.
     */
    @Override
    public void nextRound() {
        if (currentRound == 1) {
            for (ImageView iv : cardViews) {
                int cardType = random.nextInt(3);
                if (targetType == cardType) {
                    correctCount++;
                }
                if (cardType == 0) {
                    iv.setImageResource(R.drawable.level23_blue_round);
                } else if (cardType == 1) {
                    iv.setImageResource(R.drawable.level23_brown_round);
                } else {
                    iv.setImageResource(R.drawable.level23_pink_round);
                }
            }
        } else if (currentRound == 2) {
            for (ImageView iv : cardViews) {
                int cardType = random.nextInt(2);
                if (targetType == cardType) {
                    correctCount++;
                }
                if (cardType == 0) {
                    iv.setImageResource(R.drawable.level23_blue_round);
                } else if (cardType == 1) {
                    iv.setImageResource(R.drawable.level23_brown_round);
                }
            }
        } else if (currentRound == 3) {
            for (ImageView iv : cardViews) {
                int cardType = random.nextInt(2);
                if (targetType == cardType) {
                    correctCount++;
                }
                if (cardType == 0) {
                    iv.setImageResource(R.drawable.level23_text_u);
                } else if (cardType == 1) {
                    iv.setImageResource(R.drawable.level23_text_v);
                }
            }
        }

        // Start the counter at a random guess within 7 of the correct count
        countView.setText(randomInRange(correctCount - 7, correctCount + 7) + "");

        startTimer(0);
    }

    /**
     * Records 76 percent of the round's limit as its score; if all three rounds are passed this
     * way, the sum is at most 0.76 of the total, which stays under the 0.77 threshold and earns 5
     * stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (timeLimitRound1 * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (timeLimitRound2 * 0.76));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (timeLimitRound3 * 0.76));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level23Fragment");
        }
    }

    /**
     * Drops view and callback references and cancels the timer; roundEnded is set so that a task
     * still running cancels itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable e) {
            // Do Nothing
        }

        if (cardViews != null) {
            cardViews.clear();
        }
        cardViews = null;
        countView = null;
    }

    /**
     * Stops ticking; onPauseBlocked can later restart the timer from elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Takes the host as the callback only when none is set and the host implements GameCallback;
     * the Activity overload below does the same.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback == null){
            if(context instanceof GameCallback){
                callback = (GameCallback) context;
            }
        }
    }

    /**
     * After a round ends, any tap, including one on the root view, opens the failed screen once
     * the wrong animation is done; after the last round succeeds, animationDone stays false, so
     * taps do nothing.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            if (animationDone) {
                showFailedScreen();
            }
        } else {

            if (v.getId() == R.id.minus_button) {
                String text = countView.getText().toString();
                try {
                    int numInt = Integer.parseInt(text);
                    numInt--;
                    // The minus button never takes the counter from 0 below zero, the plus button
                    // has no upper limit, and unparseable text resets the counter to 0.
                    if (numInt >= 0) {
                        countView.setText(numInt + "");
                    }
                } catch (Throwable t) {
                    countView.setText(String.valueOf(0));
                }
            } else if (v.getId() == R.id.plus_button) {
                String text = countView.getText().toString();
                try {
                    int numInt = Integer.parseInt(text);
                    numInt++;
                    countView.setText(numInt + "");
                } catch (Throwable t) {
                    countView.setText(String.valueOf(0));
                }
            } else if (v.getId() == R.id.ok_card_view) {
                // Stopping the timer fixes elapsedTicks, which is used as the score below.
                timer.cancel();
                boolean correctSelection = false;
                try {
                    // Counter text that does not parse counts as a wrong answer.
                    correctSelection = Integer.parseInt(countView.getText().toString()) == correctCount;
                } catch (Throwable t) {

                }

                if (correctSelection) {
                    roundEnded = true;
                    // Fewer ticks mean a higher star count in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    showFailedLayout();
                }
            }

        }
    }

    /**
     * Views are built only once and kept across view recreation, while the progress bar and the
     * arguments are reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 214;
            // Compared with currentRound in onClick to decide between the next round and the
            // success screen.
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level23, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Same callback lookup as the Context overload, for calls that pass an Activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null){
            if(activity instanceof GameCallback){
                callback = (GameCallback) activity;
            }
        }
    }
}
