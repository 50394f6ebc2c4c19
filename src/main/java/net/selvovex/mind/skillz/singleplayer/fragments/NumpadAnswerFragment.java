/*
 * Runs a four-round timed level in which a picture is shown and the player types its number on an
 * on-screen keypad. startRound sets the round's size, time limit and texts and asks the host
 * callback to show a message. nextRound, when called, builds and shuffles that round's picture
 * list, starts the tick timer and shows the first picture. Keypad presses edit the answer field,
 * and OK calls checkAnswer, which slides in the next picture, records the round's elapsed ticks,
 * or plays the wrong-answer animation. After a wrong answer or a timeout, awaitingTap is set and
 * the next tap reports the failure through the callback; after round four, calculateStars turns
 * the recorded ticks into a star count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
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
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * The View.OnClickListener interface here serves only the root view, which is set up in
 * onCreateView; keypad keys get their own listener in initViews.
 */
public class NumpadAnswerFragment extends BaseLevelFragment implements View.OnClickListener {


    private TextView questionTextView;
    /**
     * This is the container that slides out and in between pictures; symbolItem inside it only
     * gets the round-four rotation.
     */
    private View symbolLayout;
    private Level43SymbolItem symbolItem;
    /**
     * Shuffled pictures for the current round. Only indices 1 to roundSize are ever shown, because
     * showNextItem increments currentIndex before reading the list.
     */
    private List<ImageAnswer> items;
    /**
     * Index into items of the picture on screen, reset to 0 by prepareRules, so after the first
     * showNextItem it is 1.
     */
    private int currentIndex;
    /**
     * Number of pictures the player must answer to finish a round; checkAnswer ends the round when
     * currentIndex reaches it.
     */
    private int roundSize;

    //Timer stuff
    private Timer timer;


    /**
     * Set once the wrong-answer animation ends; while true, the next tap on the root view or any
     * key shows the failure screen.
     */
    private boolean awaitingTap;
    /**
     * Marks that the failure came from the timer rather than a wrong number, so showFailedScreen
     * picks the time-is-up message.
     */
    private boolean timedOut;
    private TextView tapToContinueView;
    private TextView correctAnswerView;

    /**
     * True while the slide between pictures runs; checkAnswer ignores OK presses until the enter
     * animation clears it.
     */
    private boolean animating;
    private TextView progressTextView;
    private EditText answerField;


    /**
     * Limits are counted in timer ticks. The timer fires every tickInterval milliseconds, so 30000
     * / tickInterval ticks make 30 seconds; with a 100 ms tick this is 300 ticks.
     */
    private final int roundOneTimeLimit = 30000 / tickInterval;
    private final int roundTwoTimeLimit = 38000 / tickInterval;
    private final int roundThreeTimeLimit = 50000 / tickInterval;
    private final int roundFourTimeLimit = 60000 / tickInterval;


    /**
     * Handles every keypad key: OK checks the answer, Del removes one character, and any other key
     * appends the text of its first child.
     */
    private void onNumpadClick(View v) {
        // This test must come before the roundEnded test: after a wrong answer roundEnded is also
        // true, and the reverse order would swallow the tap that should show the failure screen.
        if (awaitingTap) {
            showFailedScreen();
            return;
        }
        if (roundEnded) {
            return;
        }
        if (v instanceof CardView) {
            TextView textView = (TextView)((ViewGroup)v).getChildAt(0);
            String addStr = "" + textView.getText();
            String answerText = "" + answerField.getText();
            try {
                // Keys are told apart by id only. A digit key appends its label, so field "1" plus
                // key "2" gives "12".
                if (v.getId() == R.id.cardOK) {
                    checkAnswer();
                }
                else if (v.getId() == R.id.cardDel) {
                    // On an empty field Del does nothing, which keeps substring from getting a
                    // negative end index.
                    if (answerText.length()>0) {
                        answerField.setText(answerText.substring(0, answerText.length() - 1));
                    }
                }
                else {
                    answerField.setText(answerText + addStr);
                }
            }
            catch (Throwable t) {
                Logger.logException(t, "Exception in clickedNum Level57Fragment");
            }
        }
    }


    /**
     * Pairs a drawable resource with the number the player must type for it. Two entries may share
     * the same answer, as the two pictures for 20 do.
     */
    class ImageAnswer
    {
        public int imageResId;
        public int answer;

        public ImageAnswer(int imageResourceId, int answer)
        {
            this.imageResId = imageResourceId;
            this.answer = answer;
        }
    }

    /**
     * Slides the view in from one parent width to the right back to its resting place; fill-after
     * keeps it at rest once the animation ends.
     */
    private Animation createEnterAnimation()
    {
        Animation ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        ani.setDuration(250);
        ani.setInterpolator(new DecelerateInterpolator());
        ani.setFillAfter(true);

        return ani;
    }

    /**
     * Slides the view one parent width to the left and, with fill-after, leaves it off-screen
     * until the enter animation replaces it.
     */
    private Animation createExitAnimation()
    {
        Animation ani = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        ani.setRepeatCount(0);
        ani.setDuration(200);
        ani.setFillAfter(true);
        ani.setInterpolator(new AccelerateInterpolator());
        return ani;
    }

    /**
     * Needs rootView to be inflated already; onCreateView calls it only on the first inflation, so
     * the listeners are attached once.
     */
    private void initViews() {
        progressTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(progressTextView);
        answerField = rootView.findViewById(R.id.editText);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        symbolItem = (Level43SymbolItem) rootView.findViewById(R.id.symbolItem);
        symbolLayout = rootView.findViewById(R.id.symbolLayout);
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        questionTextView = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionTextView != null)
            questionTextView.setTypeface(AppPreferences.font);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueView.setTypeface(AppPreferences.font);
        correctAnswerView = (TextView) rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerView.setTypeface(AppPreferences.font);

        // The keypad is two levels deep, with rows as LinearLayout children and keys inside each
        // row. Only children that are LinearLayouts are searched for keys.
        LinearLayout numpad = (LinearLayout) rootView.findViewById(R.id.numpad);

        View.OnClickListener clicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumpadClick(v);
            }
        };
        for (int i=0; i < numpad.getChildCount(); i++) {
            View child = numpad.getChildAt(i);
            if (child instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout)child;
                for (int j = 0; j < layout.getChildCount(); j++) {
                    View view = layout.getChildAt(j);
                    view.setOnClickListener(clicked);
                    // long press on the first key of the fourth row clears the answer
                    if ((i == 3) && (j==0)) {
                        view.setOnLongClickListener(new View.OnLongClickListener() {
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
     * Clears the typed answer and moves to the next picture, updating the progress text and, in
     * round four, starting the spin.
     */
    private void showNextItem() {
        try
        {
            // The field is cleared before the isAdded check, so a stale answer is wiped even when
            // the rest of the step is skipped.
            answerField.setText("");
            answerField.clearComposingText();
            if(!isAdded()) return;
            // The increment comes before the lookup, so the first call of a round shows items[1],
            // and the list needs more than roundSize entries.
            currentIndex++;

            if(getActivity()==null) return;
            symbolItem.clearAnimation();
            Logger.logTrace("settingImageResource: " + items.get(currentIndex).imageResId);
            symbolItem.setImageResource(items.get(currentIndex).imageResId);

            // Shows progress such as "2 \ 3" for the second of three pictures.
            progressTextView.setText(currentIndex + " \\ " + roundSize);

            // Only round four spins the picture, once every 3 seconds after a half-second start
            // offset. The spin repeats until clearAnimation runs here on the next picture or in
            // showWrongAnswer.
            if(currentRound>3)
            {
                Animation rotate = new RotateAnimation(0.0f, 360.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                        0.5f);
                rotate.setDuration(3000);
                rotate.setRepeatCount(Animation.INFINITE);
                rotate.setRepeatMode(Animation.RESTART);
                rotate.setStartOffset(500);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setFillEnabled(false);
                rotate.setFillAfter(false);

                symbolItem.startAnimation(rotate);
            }
        }
        catch(Throwable t)
        {
            Logger.logException(t, "Level57Fragment nextItem");
        }
    }


    /**
     * Prepares the next round's state and hands the texts to the host callback to display.
     */
    @Override
    public void startRound()
    {
        prepareRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Each call advances currentRound by one. For a round above four no branch matches, so
     * roundSize, maxTime and headerText keep their old values.
     */
    private void prepareRules()
    {
        try {
            currentRound++;
            currentIndex = 0;
            animating = false;

            tapToContinueView.setVisibility(View.INVISIBLE);
            correctAnswerView.setVisibility(View.INVISIBLE);

            // The rule text and tap-to-continue text are the same for every round; only the header
            // and the time limit change.
            ruleText = getString(R.string.level57_rule);
            tapToContinueText = getString((R.string.level33_tap_to_continue));

            if(currentRound==1)
            {
                roundSize=3;
                headerText = getLevelTitle();
                maxTime = roundOneTimeLimit;
            }
            else if(currentRound==2)
            {
                roundSize = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoTimeLimit;
            }
            else if(currentRound ==3)
            {
                roundSize=3;
                headerText = getString(R.string.success_congrats);
                maxTime = roundThreeTimeLimit;
            }
            else if(currentRound == 4)
            {
                roundSize=3;
                headerText = getString(R.string.success_congrats);
                maxTime = roundFourTimeLimit;
            }

            // Read after currentRound has been incremented, so the text names the round that is
            // about to start.
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            // Clears a leftover failure state so a tap during the next round is not treated as
            // acknowledging an earlier failure.
            awaitingTap = false;
        }
        catch(Throwable t)
        {
            Logger.logException(t, "Level57Framgent nextRules()");
        }
    }

    @Override
    public void restartRound(boolean tryAgain)
    {
        try
        {
            // With tryAgain true, one round is stepped back so the increment in prepareRules replays
            // the same round. With false, play restarts from round 1.
            if(tryAgain) currentRound--;
            else currentRound = 0;

            // Cleared here so that input is not blocked while the round message is shown.
            roundEnded = false;

            startRound();

        }
        catch(Throwable t)
        {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    /**
     * Fills items with the pictures for currentRound (7, 9, 6 and 16 entries for rounds 1 to 4),
     * shuffles them and starts play. For any other round number the previous list is kept.
     */
    @Override
    public void nextRound()
    {
        try
        {

            if(currentRound==1)
            {
                items = new ArrayList<>();
                items.add(new ImageAnswer(R.drawable.ic_nasture_10, 10));
                items.add(new ImageAnswer(R.drawable.ic_nasture_12, 12));
                items.add(new ImageAnswer(R.drawable.ic_nasture_13, 13));
                items.add(new ImageAnswer(R.drawable.ic_nasture_15, 15));
                items.add(new ImageAnswer(R.drawable.ic_nasture_16, 16));
                items.add(new ImageAnswer(R.drawable.ic_nasture_17, 17));
                items.add(new ImageAnswer(R.drawable.ic_nasture_21, 21));
            }
            else if(currentRound==2)
            {
                items = new ArrayList<>();
                items.add(new ImageAnswer(R.drawable.ic_nasture_16_2, 16));
                items.add(new ImageAnswer(R.drawable.ic_nasture_17_2, 17));
                items.add(new ImageAnswer(R.drawable.ic_nasture_20, 20));
                items.add(new ImageAnswer(R.drawable.ic_nasture_20_2, 20));
                items.add(new ImageAnswer(R.drawable.ic_nasture_21_2, 21));
                items.add(new ImageAnswer(R.drawable.ic_nasture_22, 22));
                items.add(new ImageAnswer(R.drawable.ic_nasture_26, 26));
                items.add(new ImageAnswer(R.drawable.ic_nasture_27, 27));
                items.add(new ImageAnswer(R.drawable.ic_nasture_28, 28));


            }
            else if(currentRound==3) {
                items = new ArrayList<>();
                items.add(new ImageAnswer(R.drawable.ic_nasture_22, 22));
                items.add(new ImageAnswer(R.drawable.ic_nasture_24, 24));
                items.add(new ImageAnswer(R.drawable.ic_nasture_25, 25));
                items.add(new ImageAnswer(R.drawable.ic_nasture_30, 30));
                items.add(new ImageAnswer(R.drawable.ic_nasture_31, 31));
                items.add(new ImageAnswer(R.drawable.ic_nasture_36, 36));
            }
            else if(currentRound==4)
            {
                // Round four uses the round-one and round-two pictures together, and the spin from
                // showNextItem is added on top.
                items = new ArrayList<>();
                items.add(new ImageAnswer(R.drawable.ic_nasture_10, 10));
                items.add(new ImageAnswer(R.drawable.ic_nasture_12, 12));
                items.add(new ImageAnswer(R.drawable.ic_nasture_13, 13));
                items.add(new ImageAnswer(R.drawable.ic_nasture_15, 15));
                items.add(new ImageAnswer(R.drawable.ic_nasture_16, 16));
                items.add(new ImageAnswer(R.drawable.ic_nasture_17, 17));
                items.add(new ImageAnswer(R.drawable.ic_nasture_21, 21));

                items.add(new ImageAnswer(R.drawable.ic_nasture_16_2, 16));
                items.add(new ImageAnswer(R.drawable.ic_nasture_17_2, 17));
                items.add(new ImageAnswer(R.drawable.ic_nasture_20, 20));
                items.add(new ImageAnswer(R.drawable.ic_nasture_20_2, 20));
                items.add(new ImageAnswer(R.drawable.ic_nasture_21_2, 21));
                items.add(new ImageAnswer(R.drawable.ic_nasture_22, 22));
                items.add(new ImageAnswer(R.drawable.ic_nasture_26, 26));
                items.add(new ImageAnswer(R.drawable.ic_nasture_27, 27));
                items.add(new ImageAnswer(R.drawable.ic_nasture_28, 28));
            }

            // The shuffle picks which pictures appear. Only three of them are reached, because
            // roundSize is 3 for every round.
            Collections.shuffle(items);
            awaitingTap = false;
            startTimer(0);
            showNextItem();

        }
        catch(Throwable t)
        {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }


    /**
     * Starts counting ticks from tickOffset toward maxTime, moving the progress bar and ending the
     * round with a timeout when maxTime is reached.
     */
    private void startTimer(int tickOffset) {

        roundEnded = false;
        elapsedTicks = tickOffset;
        progressBar.setMax(maxTime);
        // Any earlier timer is cancelled first so that two tasks never increment elapsedTicks at
        // the same time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // With no initial delay the first run happens at once, so elapsedTicks is already
        // tickOffset + 1 right after scheduling.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // With maxTime 300, this is reached on the 300th run of the task.
                if (elapsedTicks >= maxTime) {
                    //timer is over
                    this.cancel();
                    if (!roundEnded) {
                        // Sets the bar's max to 1 and its progress to 0, leaving it empty whatever
                        // maxTime was.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity parent = getActivity();
                        // With no activity there is no UI thread to post to, so the timeout is
                        // dropped.
                        if (parent == null) {
                            this.cancel();
                        } else {
                            parent.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because the player may have
                                    // finished the round between posting this and running it.
                                    if (!roundEnded) {
                                        showWrongAnswer();
                                        timedOut = true;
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
     * Drops the views and the callback. roundEnded is set before the timer is cancelled, so a run
     * already in progress also cancels itself.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Exceptions from cancelling the timer are swallowed, so release always finishes.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        }
        catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the host as the callback only when none is set and the host implements GameCallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Root-view taps only act after a failure has settled, when both roundEnded and awaitingTap
     * are true.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            if(!isAdded()) return;

            if(roundEnded && awaitingTap)
                showFailedScreen();
        }
        catch(Throwable t)
        {
            Logger.logException(t, "onClick Level57Fragment");
        }
    }

    /**
     * Records 59% of the current round's limit as its score. Below the 60% five-star threshold,
     * this passes the round as if it were played fast.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            //arranging some values
            if (roundScores != null)
            {
                if (currentRound == 1)
                    roundScores.put(1, (int) (roundOneTimeLimit * 0.59)); // 59% of the time limit
                else if (currentRound == 2)
                    roundScores.put(2, (int) (roundTwoTimeLimit * 0.59)); // 59% of the time limit
                else if (currentRound == 3)
                    roundScores.put(3, (int) (roundThreeTimeLimit * 0.59)); // 59% of the time limit
                else if (currentRound == 4)
                    roundScores.put(4, (int) (roundFourTimeLimit * 0.59)); // 59% of the time limit
            }
        }
        catch (Throwable t) {
            try
            {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            }
            catch(Throwable t2)
            {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Lower total ticks give more stars. With limits of 300, 380, 500 and 600 ticks the total is
     * 1780, so the thresholds are 1068, 1335, 1513 and 1602. A total of 1200 ticks gives 4 stars.
     * Needs scores stored for all four rounds.
     */
    @Override
    public void calculateStars() {
        int totalTime = roundOneTimeLimit + roundTwoTimeLimit + roundThreeTimeLimit + roundFourTimeLimit;
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        // One star stays when the total is 90% of the combined limits or more.
        starCount = 1;

        if(totalScore < 0.60D * totalTime)
            starCount = 5;
        else if(totalScore < 0.75D * totalTime)
            starCount = 4;
        else if(totalScore < 0.85D * totalTime)
            starCount = 3;
        else if(totalScore < 0.90D * totalTime)
            starCount = 2;
    }

    /**
     * Pausing is not allowed in this level, so the block is reported as a failure of the current
     * round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }

    /**
     * Compares the typed number with the picture on screen, then ends the round, moves to the next
     * picture, or shows the wrong answer.
     */
    private void checkAnswer() {
        if (roundEnded || animating) return;
        int enteredAnswer = -1;
        try {
            // An empty or unparseable field leaves -1, which no answer matches, so it counts as
            // wrong.
            enteredAnswer = Integer.parseInt(answerField.getText().toString());
        }
        catch (Throwable t) {}

        if (items.get(currentIndex).answer == enteredAnswer) {
            //Check if round is over
            if (currentIndex == roundSize) {
                roundEnded = true;
                timer.cancel();
                // The score is the number of ticks used, so a faster round stores a smaller value
                // for calculateStars.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Not the last round, so the next round's rules message is shown from here.
                    startRound();
                }
            }
            else {
                animateNextItem();
            }
        }
        else {
            showWrongAnswer();
        }
    }

    /**
     * Slides the current picture out, swaps in the next one while it is off-screen, then slides it
     * back in. animating blocks OK until the slide ends.
     */
    private void animateNextItem() {
        Logger.logTrace("startAnimation");
        animating = true;
        Animation exitAnimation = createExitAnimation();
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {
                Logger.logTrace("onAnimationStart");

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                Logger.logTrace("onAnimationEnd");

                // The next picture is loaded only after the exit slide ends, so the player never
                // sees the swap.
                showNextItem();
                symbolLayout.startAnimation(createEnterAnimation());
                Animation enterAnimation = createEnterAnimation();
                enterAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Input is accepted again only once the new picture is fully in place.
                        animating = false;
                    }
                });
                symbolLayout.startAnimation(enterAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }});
        symbolLayout.startAnimation(exitAnimation);

    }
    /**
     * Reports the failure through the callback, with the time-is-up message or with the correct
     * answer next to the typed one.
     */
    private void showFailedScreen()
    {
        try
        {
            if(!isAdded()) return;
            if(timedOut)
            {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            }
            else
            {
                // Here an unparseable answer is shown as 0 rather than the -1 that checkAnswer
                // uses.
                int enteredAnswer = 0;
                try {
                    enteredAnswer = Integer.parseInt(answerField.getText().toString());
                }
                catch (Throwable t) {}

                callback.showFailed(getString(R.string.you_failed_upper),
                        String.format(getString(R.string.correct_answer_your_answer_format), items.get(currentIndex).answer, enteredAnswer),
                        "",
                        getRoundText());
            }
            // Reset so a later wrong answer in a replayed round is not reported as a timeout.
            timedOut=false;

        }
        catch(Throwable t)
        {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Ends the round and plays the wrong-answer feedback; awaitingTap is set from the second
     * listener once that animation ends.
     */
    private void showWrongAnswer()
    {
        try
        {
            if(!isAdded()) return;

            symbolItem.clearAnimation();
            // roundEnded blocks keypad input and makes the timer task cancel itself on its next
            // run.
            roundEnded = true;
            wrongView.bringToFront();

            // The first listener reveals the correct answer with a drop-out animation; the second
            // one arms awaitingTap for the acknowledging tap.
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if(!isAdded()) return;
                    correctAnswerView.setVisibility(View.VISIBLE);
                    correctAnswerView.setText(String.format(getString(R.string.correct_answer_was), items.get(currentIndex).answer));
                    AnimationHelper.AnimationBuilder builder = AnimationHelper
                            .with(AnimationType.DropOut);
                    builder.duration(1500);
                    builder.playOn(correctAnswerView);
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try
                    {
                        if(!isAdded()) return;
                        if(getActivity() == null)
                        {
                            // With no activity the failure screen cannot be shown, so awaitingTap
                            // stays off.
                            awaitingTap = false;
                            return;
                        }
                        awaitingTap = true;
                    }
                    catch(Throwable t)
                    {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        }
        catch(Throwable t)
        {
            Logger.logException(t, "Exception in animatingWrong in Level57Fragment");
        }
    }


    /**
     * Each start clears any typed answer. answerField is null until onCreateView has run
     * initViews.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (answerField != null) {
            answerField.setText("");
        }
    }

    /**
     * Overload for the Activity-based attach path, with the same rule as the Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * The view is inflated and set up only once and then reused. The progress bar and the
     * arguments are reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 57;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level57, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

}
