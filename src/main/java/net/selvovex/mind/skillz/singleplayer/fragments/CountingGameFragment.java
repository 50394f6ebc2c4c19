/*
 * Runs a three-round counting level: a list of cards is shown, the player sets a number with plus
 * and minus buttons and confirms it, and a timer limits each round. startRound sets the round's
 * limits and asks the callback to show the intro message; nextRound then fills the adapter with a
 * random card count and starts the timer. A correct OK tap records the elapsed ticks and either
 * starts the next round or, after round three, rates stars from the summed ticks. A wrong answer
 * or a timeout plays the wrong animation and swaps in the failed panel, and the next tap reports
 * the failure through the callback. The flags roundEnded, canShowResult, answerSubmitted and
 * timeUp are shared between the timer thread, the click handler and animation callbacks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.adapters.CardGridAdapter;
import net.selvovex.mind.skillz.singleplayer.helpers.SpacingDecoration;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;

public class CountingGameFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits in timer ticks: each budget (26000, 50000 and 75000) is divided by
     * tickInterval, which is also the timer period in milliseconds, so a round lasts about 26, 50
     * or 75 seconds.
     */
    private final int firstRoundTime;
    private final int secondRoundTime;
    private final int thirdRoundTime;

    private CardGridAdapter adapter;
    private RecyclerView recyclerView;
    private TextView countText;

    private View bottomLayout;
    private View failedLayout;
    private TextView failedText;

    private TextView tapToContinueTextView;

    private Timer timer;

    /**
     * canShowResult becomes true only after the wrong animation ends and gates the tap that opens
     * the failure screen; timeUp selects the timeout wording in showFailedResult.
     */
    private boolean canShowResult;
    private boolean answerSubmitted;
    private boolean timeUp;

    public CountingGameFragment() {
        super();
        firstRoundTime = 26000 / tickInterval;
        secondRoundTime = 50000 / tickInterval;
        thirdRoundTime = 75000 / tickInterval;
    }

    /**
     * Ends the round and hands the failure texts to the callback: on timeout only the correct
     * count is given, otherwise the player's parsed entry is reported beside it.
     */
    private void showFailedResult() {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            timer.cancel();

            if(timeUp) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), adapter.getItemCount());
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), adapter.getItemCount(), Integer.parseInt(countText.getText().toString()));
            }

            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level16Fragment");
        }
    }

    /**
     * Cross-fades the bottom controls into the failed panel: the controls fade out and are hidden
     * when the fade ends, and only then is the panel filled with the correct count and faded in.
     */
    private void showFailedLayout() {
        try{
            if(!isAdded()) return;

            bottomLayout.setVisibility(View.VISIBLE);

            Animation fadeOutAnimation = AnimationFactory.createFadeOutAnimation();

            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {

                    bottomLayout.setVisibility(View.INVISIBLE);

                    failedLayout.setVisibility(View.VISIBLE);

                    failedText.setText(String.format(getString(R.string.correct_answer_was), adapter.getItemCount()));

                    Animation fadeInAnimation = AnimationFactory.createFadeInAnimation();

                    failedLayout.startAnimation(fadeInAnimation);

                }

                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            bottomLayout.startAnimation(fadeOutAnimation);
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Restarts the round clock from startValue ticks, cancelling any earlier Timer so only one
     * ticks at a time; onPauseBlocked relies on this to resume from the saved elapsedTicks.
     */
    private void startTimer(int startValue) {
        try {
            elapsedTicks = startValue;
            progressBar.setMax(maxTime);
            if (timer != null) timer.cancel();
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer's own thread, so it stops itself once the round
                    // has ended or the level has stopped.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    int progress = ++elapsedTicks;
                    progressBar.setProgress(progress);
                    // Timeout path: with maxTime 260, for example, the 260th tick lands here; the
                    // bar is emptied and the failure UI runs on the main thread, which checks
                    // roundEnded again in case an answer arrived meanwhile.
                    if (elapsedTicks >= maxTime) {
                        cancel();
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
                                            timeUp = true;
                                            showWrongAnimation();
                                            showFailedLayout();
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable e) {
            Logger.logException(e, "Exception while starting timer in Level16Fragment");
        }
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Marks the round ended and bounces the wrong marker in; once the bounce ends it posts the
     * tap-to-continue prompt and sets canShowResult if the activity is still present, so onClick
     * ignores taps made before then.
     */
    private void showWrongAnimation() {
        try {
            if(!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;
                        postTapToContinue(0);
                        if(getActivity() == null){
                            canShowResult = false;
                        } else {
                            canShowResult = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    private void hideFailedLayout() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Clicks on the list, the background and the root view all reach onClick, where they act as
     * the tap that continues after a failure; plus and minus get a hold-to-repeat touch listener
     * instead of a click listener.
     */
    private void bindViews() {
        random = new Random();

        wrongView = rootView.findViewById(R.id.viewWrong);

        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);
        failedText = rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);

        applyTypeface(tapToContinueTextView);
        applyTypeface(failedText);

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setOnClickListener(this);
        recyclerView.setBackgroundResource(0);
        recyclerView.setBackground(null);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);

        SpacingDecoration spacingDecoration = new SpacingDecoration(25);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(spacingDecoration);

        adapter = new CardGridAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        countText = rootView.findViewById(R.id.counts_text_view);

        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);

        HoldRepeatTouchListener repeatTouchListener = new HoldRepeatTouchListener(this);
        rootView.findViewById(R.id.plus_button).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.minus_button).setOnTouchListener(repeatTouchListener);
        rootView.findViewById(R.id.background_layout).setOnClickListener(this);
        rootView.setOnClickListener(this);
    }

    /**
     * Advances currentRound and sets that round's time limit and intro texts; every round after
     * the second uses the third limit. It also hides the failed panel and the wrong marker left
     * over from an earlier failure.
     */
    private void prepareNextRound() {
        canShowResult = false;
        timeUp = false;
        currentRound++;
        if (currentRound == 1) {
            maxTime = firstRoundTime;
            headerText = getBeFasterMessage();
        } else if (currentRound == 2) {
            maxTime = secondRoundTime;
            headerText = getString(R.string.success_congrats);
        } else {
            maxTime = thirdRoundTime;
            headerText = getString(R.string.success_congrats);
        }
        ruleText = getString(R.string.level48_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);
        hideFailedLayout();
        canShowResult = false;
    }

    /**
     * Resumes the clock from elapsedTicks rather than zero, but only while a round is still being
     * played and no failure result is pending.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !roundEnded && !canShowResult) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Stars come from the summed elapsed ticks of the three rounds as a share of the summed
     * limits: under 65% gives 5, under 82% gives 4, under 88% gives 3, under 93% gives 2, and
     * otherwise 1. For example, limits totalling 1000 ticks with 700 elapsed give 4 stars.
     */
    @Override
    public void calculateStars() {
        int totalTimeInTicks = firstRoundTime + secondRoundTime + thirdRoundTime;
        int totalElapsedTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (totalElapsedTicks < 0.65 * totalTimeInTicks) {
            starCount = 5;
        } else if (totalElapsedTicks < 0.82 * totalTimeInTicks) {
            starCount = 4;
        } else if (totalElapsedTicks < 0.88 * totalTimeInTicks) {
            starCount = 3;
        } else if (totalElapsedTicks < 0.93 * totalTimeInTicks) {
            starCount = 2;
        }
    }

    /**
     * prepareNextRound increments the round, so stepping back one replays the same round, while
     * resetting to 0 restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Round 1 draws 10–19 cards and starts the guess at 15, round 2 draws 50–64 and starts at 60,
     * and later rounds draw 75–89 and start at 80.
     */
    @Override
    public void nextRound() {
        if (currentRound == 1) {
            adapter.setConfig(random.nextInt(10) + 10, currentRound);
            countText.setText("15");
        } else if (currentRound == 2) {
            adapter.setConfig(random.nextInt(15) + 50, currentRound);
            countText.setText("60");
        } else {
            adapter.setConfig(random.nextInt(15) + 75, currentRound);
            countText.setText("80");
        }

        // Detaching and reattaching the adapter rebinds every card for the new count; the posted
        // scroll repeats the jump to the top after layout has run.
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
        recyclerView.scrollToPosition(0);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });

        // roundEnded must be cleared before startTimer, or the first tick, which runs with no
        // delay, would cancel the new task.
        roundEnded = false;
        startTimer(0);
        answerSubmitted = false;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (firstRoundTime * 0.69));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (secondRoundTime * 0.69));
                } else {
                    roundScores.put(currentRound, (int) (thirdRoundTime * 0.69));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Setting roundEnded also makes a task already running stop at its next tick, alongside the
     * explicit cancel.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
        } catch (Throwable t) {
        }

        timer = null;
    }

    /**
     * Stops the clock; onPauseBlocked may later restart it from the saved tick count.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the host as callback only when none is set yet and it implements GameCallback; the
        // Activity overload below does the same.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            // After a round ends, any click opens the failure screen, including one from the list,
            // the background or a button, but only once canShowResult has been set at the end of
            // the wrong animation.
            if (roundEnded) {
                if (canShowResult) {
                    showFailedResult();
                }
            } else {
                // Minus never goes below 0 and plus has no upper bound; text that fails to parse
                // is replaced with 0.
                if(v.getId() == R.id.minus_button){
                    String count = countText.getText().toString();
                    try{
                        int myNum = Integer.parseInt(count);
                        myNum--;
                        if(myNum >= 0 ) {
                            countText.setText(String.valueOf(myNum));
                        }
                    } catch (Throwable e)
                    {
                        countText.setText(String.valueOf(0));
                    }
                } else if(v.getId() == R.id.plus_button){
                    String count = countText.getText().toString();
                    try{
                        int myNum = Integer.parseInt(count);
                        myNum++;
                        countText.setText(String.valueOf(myNum));
                    } catch (Throwable e)
                    {
                        countText.setText(String.valueOf(0));
                    }
                } else if(v.getId() == R.id.ok_card_view) {

                    // Ignores repeated OK taps until nextRound clears the flag.
                    if(answerSubmitted){
                        return;
                    }

                    answerSubmitted = true;

                    boolean isCorrect = false;

                    try{
                        String count = countText.getText().toString();
                        int myNum = Integer.parseInt(count);
                        // An entry that fails to parse leaves isCorrect false and counts as a
                        // wrong answer.
                        isCorrect = myNum == adapter.getItemCount();
                    } catch (Throwable ignored) { }

                    if(isCorrect){
                        roundEnded = true;
                        timer.cancel();
                        // Stores the tick count at the moment of the correct answer, so lower
                        // scores mean faster rounds.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            startRound();
                        }
                    } else {
                        timer.cancel();
                        showWrongAnimation();
                        showFailedLayout();
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure while handling a click is reported and ends the round as a failure.
            Logger.reportException(e, "Level43Fragment onClick", true);
            showFailedResult();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated, so scores, level number, round
        // count and bindings are set up only the first time, while the progress bar is reset on
        // every call.
        if (rootView == null) {
            initScores();
            levelNumber = 48;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level48, container, false);
            bindViews();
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
