/*
 * Runs a six-round puzzle in which the player moves shuffled number and operator cards from a top
 * row into a row of blank slots to form a true equation before a per-round timer runs out.
 * prepareRound picks the round's numbers, operators, time limit and one sample answer; startRound
 * shows the intro message, and nextRound lays out the cards and starts a fixed-rate timer whose
 * tick count drives the progress bar and becomes the round's score. Each placement schedules
 * checkForFinish, which evaluates the slot row. A balanced equation records the ticks and either
 * starts the next round or, after round six, computes stars. A timeout instead shows the sample
 * answer and, on the next tap, the failure screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * State such as roundEnded and elapsedTicks is read and written both on the timer's background
 * thread and on the UI thread; onClick serves the root view, and onChanged is called back by the
 * top cards.
 */
public class EquationCardFragment extends BaseLevelFragment implements View.OnClickListener, Level73TextView.ChangedListener {

    private TextView correctAnswerTextView;
    private TextView ruleTextView;
    private TextView roundTextView;

    private LinearLayout topLayout;
    private LinearLayout bottomLayout;

    private Timer timer;

    /**
     * Round limits in timer ticks: each is a length in milliseconds divided by tickInterval,
     * giving 18, 27, 30, 35, 38 and 40 seconds truncated to whole ticks; calculateStars sums all
     * six.
     */
    private final int firstDuration = 18000 / tickInterval;
    private final int secondDuration = 27000 / tickInterval;
    private final int thirdDuration = 30000 / tickInterval;
    private final int fourthDuration = 35000 / tickInterval;
    private final int fifthDuration = 38000 / tickInterval;
    private final int sixthDuration = 40000 / tickInterval;

    /**
     * One valid arrangement, shown only after a timeout; checkForFinish accepts any arrangement
     * that balances, not just this one.
     */
    private String answerText;
    /**
     * Set only by the timer's timeout path; showFailedScreen uses it to choose the time-up
     * message.
     */
    private boolean timedOut;
    /**
     * Becomes true once the wrong-answer animation has finished, so a tap during the animation
     * cannot skip straight to the failure screen.
     */
    private boolean answerShown;

    /**
     * Card texts for the current round; buildCards makes one top card and one bottom slot per
     * entry.
     */
    private List<String> cardValues = new ArrayList<>();

    private void startTimer(final int startValue)
    {
        // startValue lets a count resume mid-round; nextRound passes 0.
        elapsedTicks = startValue;
        progressBar.setMax(maxTime);
        progressBar.setProgress(startValue);
        roundEnded = false;

        timer=new Timer();

        // The first tick runs at once (delay 0), then every tickInterval ms on the Timer's
        // background thread.
        timer.scheduleAtFixedRate(new TimerTask() {


            @Override
            public void run() {

                // roundEnded is set by checkForFinish, animateWrongAnswer and onRelease, so a
                // finished round stops its own task instead of counting on.
                if (roundEnded || isStopped)
                {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Reaching maxTime is the timeout.
                if(elapsedTicks>=maxTime) //if we have passed the round duration
                {
                    cancel();
                    if(!roundEnded)
                    {
                        // Raising the max to 1, then setting progress to 1 and back to 0, leaves
                        // the bar shown as empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity activity = getActivity();
                        // A detached fragment has no activity to post the timeout to.
                        if(activity == null)
                        {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because checkForFinish may end
                                // the round between this tick and the runnable; without it a
                                // solved round could also be failed as timed out.
                                if(!roundEnded)
                                {
                                    timer.cancel();
                                    timedOut=true;
                                    animateWrongAnswer();
                                }
                            }
                        });

                    }
                }


            }
        },0,tickInterval);
    }

    private void buildCards()
    {
        topLayout.removeAllViews();
        bottomLayout.removeAllViews();

        // Shuffling means the top-row order never follows answerText's order.
        Collections.shuffle(cardValues);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCardClicked((Level73TextView) v);
            }
        };
        // One LayoutParams instance is shared by every card, so all get the same side margins.
        int margin = getResources().getDimensionPixelSize(R.dimen.level73_card_view_margin);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayoutParams.rightMargin = margin;
        linearLayoutParams.leftMargin = margin;

        for (int i = 0; i < cardValues.size(); i++) {
            // Top cards report placements to onChanged and send clicks to onCardClicked.
            Level73TextView textView = (Level73TextView) LayoutInflater.from(getActivity()).inflate(R.layout.level73_text_view, null, false);
            textView.setChangedListener(this);
            textView.setText(cardValues.get(i));
            textView.setLayoutParams(linearLayoutParams);
            textView.setClickable(true);
            textView.setOnClickListener(onClickListener);
            topLayout.addView(textView);
            // Each slot starts empty and hidden; only the first is marked as the next target, and
            // onChanged moves that marker as slots fill.
            Level73TextView bottomTextView = (Level73TextView) LayoutInflater.from(getActivity()).inflate(R.layout.level73_text_view, null, false);
            bottomTextView.setText("");
            bottomTextView.setLayoutParams(linearLayoutParams);
            bottomTextView.setClickable(true);
            bottomTextView.setInvisible();
            bottomLayout.addView(bottomTextView);
            if (i == 0) {
                bottomTextView.setIsNextView();
            }
        }

    }


    /**
     * Runs once, when onCreateView first builds the root view, and must precede prepareRound,
     * which uses random and these text views.
     */
    private void bindViews()
    {
        roundTextView = (TextView)rootView.findViewById(R.id.viewRound);
        roundTextView.setTypeface(AppPreferences.font);

        correctAnswerTextView = (TextView)rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerTextView.setTypeface(AppPreferences.font);

        ruleTextView = (TextView)rootView.findViewById(R.id.rule_textView);
        ruleTextView.setTypeface(AppPreferences.font);

        topLayout = (LinearLayout)rootView.findViewById(R.id.top_layout);
        bottomLayout = (LinearLayout)rootView.findViewById(R.id.bottom_layout);

        random = new Random();

        wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(tapToContinueView);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // A tap anywhere on the root reaches onClick, which moves on from a shown wrong answer.
        rootView.setOnClickListener(this);
    }

    private List<ValueAnimator> runningAnimators = new ArrayList<>();

    /**
     * Inclusive at both ends, so randomInRange(20, 30) returns 20 to 30; b must be at least a or
     * nextInt rejects the bound.
     */
    private int randomInRange(int a, int b) {
        return random.nextInt(b - a + 1) + a;
    }

    /**
     * Redraws by recursion until the value is not among numbers, so the range must keep a free
     * value or the call never returns; randomExcluding(3, 6, 4) yields 3, 5 or 6.
     */
    private int randomExcluding(int a, int b, int... numbers) {
        int rand = randomInRange(a, b);
        for (int num : numbers) {
            if (rand == num)
                return randomExcluding(a, b, numbers);
        }
        return rand;
    }

    private void prepareRound()
    {
        try
        {

            // Incremented before choosing the setup, so the first call builds round 1 and any
            // round past 5 takes the last branch.
            currentRound++;
            timedOut = false;
            answerShown = false;
            tapToContinueView.setVisibility(View.GONE);
            correctAnswerTextView.setText("");

            cardValues.clear();

            ruleText = getString(R.string.level73_rule);

            if(currentRound == 1)
            {
                headerText = getLevelTitle();
                maxTime = firstDuration;

                // rnd_num1 is at most rnd_num0 - 1, so rnd_num2 is at least 1; with 27 and 18 the
                // cards are 27, 18, 9 and the answer is "18 + 9 = 27".
                int rnd_num0 = randomInRange(20, 30);
                int rnd_num1 = randomInRange(15, rnd_num0 -1);
                int rnd_num2 = rnd_num0 - rnd_num1;

                cardValues.add(String.valueOf(rnd_num0));
                cardValues.add(String.valueOf(rnd_num1));
                cardValues.add(String.valueOf(rnd_num2));
                cardValues.add("=");
                cardValues.add("+");

                answerText = rnd_num1 + " + " + rnd_num2 + " = " + rnd_num0;
            }
            else if(currentRound == 2)
            {
                headerText = getString(R.string.success_congrats);
                maxTime = secondDuration;

                // rnd_num0 - rnd_num1 is at least -10 and rnd_num2 at least 12, so rnd_num3 is at
                // least 2; 35, 40, 20 give 15 and "35 - 40 + 20 = 15".
                int rnd_num0 = randomInRange(32, 39);
                int rnd_num1 = randomInRange(30, rnd_num0 + 10);
                int rnd_num2 = randomInRange(12, 40);
                int rnd_num3 = rnd_num0 - rnd_num1 + rnd_num2;

                cardValues.add(String.valueOf(rnd_num3));
                cardValues.add(String.valueOf(rnd_num0));
                cardValues.add(String.valueOf(rnd_num1));
                cardValues.add(String.valueOf(rnd_num2));
                cardValues.add("=");
                cardValues.add("-");
                cardValues.add("+");

                answerText = rnd_num0 + " - " + rnd_num1 + " + " + rnd_num2 + " = " + rnd_num3;
            }
            else if(currentRound == 3)
            {
                headerText = getString(R.string.success_congrats);
                maxTime = thirdDuration;

                // The two factors differ, and the smallest result is 3 × 4 - 8 = 4; with 4, 5 and
                // 3 the answer is "4 × 5 - 3 = 17".
                int rnd_num0 = randomInRange(3, 6);
                int rnd_num1 = randomExcluding(3, 6, rnd_num0);
                int rnd_num2 = randomInRange(2, 8);
                int rnd_num3 = rnd_num0 * rnd_num1 - rnd_num2;

                cardValues.add(String.valueOf(rnd_num3));
                cardValues.add(String.valueOf(rnd_num0));
                cardValues.add(String.valueOf(rnd_num1));
                cardValues.add(String.valueOf(rnd_num2));
                cardValues.add("=");
                cardValues.add("-");
                cardValues.add("\u00d7");

                answerText = rnd_num0 + " \u00d7 " + rnd_num1 + " - " + rnd_num2 + " = " + rnd_num3;
            }
            else if(currentRound == 4)
            {
                headerText = getString(R.string.success_congrats);
                maxTime = fourthDuration;

                // Fixed values: "30 ÷ 3 + 5 = 15", which checkForFinish's integer division
                // evaluates exactly.
                int rnd_num0 = 15;
                int rnd_num1 = 3;
                int rnd_num2 = 30;
                int rnd_num3 = 5;

                cardValues.add(String.valueOf(rnd_num0));
                cardValues.add(String.valueOf(rnd_num1));
                cardValues.add(String.valueOf(rnd_num2));
                cardValues.add(String.valueOf(rnd_num3));
                cardValues.add("=");
                cardValues.add("+");
                cardValues.add("\u00f7");

                answerText = rnd_num2 + " \u00f7 " + rnd_num1 + " + " + rnd_num3 + " = " + rnd_num0;
            }
            else if(currentRound == 5)
            {
                headerText = getString(R.string.success_congrats);
                maxTime = fifthDuration;

                // Three distinct numbers, and rnd_num3 is at least 5 + 6 - 10 = 1; 7, 9, 4 give 12
                // and "9 + 7 = 4 + 12", with an operator on both sides.
                int rnd_num0 = randomInRange(5, 10);
                int rnd_num1 = randomExcluding(5, 10, rnd_num0);
                int rnd_num2 = randomExcluding(2, 10, rnd_num0, rnd_num1);
                int rnd_num3 = rnd_num0 + rnd_num1 - rnd_num2;

                cardValues.add(String.valueOf(rnd_num3));
                cardValues.add(String.valueOf(rnd_num0));
                cardValues.add(String.valueOf(rnd_num1));
                cardValues.add(String.valueOf(rnd_num2));
                cardValues.add("=");
                cardValues.add("+");
                cardValues.add("+");

                answerText = rnd_num1 + " + " + rnd_num0 + " = " + rnd_num2 + " + " + rnd_num3;

            }
            else
            {
                headerText = getString(R.string.success_congrats);
                maxTime = sixthDuration;

                // Only 40 can collide with the exclusions for rnd_num2; 50, 60, 20 give 130 and
                // "60 + 50 = 130 - 20".
                int rnd_num0 = randomInRange(40, 70);
                int rnd_num1 = randomExcluding(40, 70, rnd_num0);
                int rnd_num2 = randomExcluding(10, 40, rnd_num0, rnd_num1);
                int rnd_num3 = rnd_num0 + rnd_num1 + rnd_num2;

                cardValues.add(String.valueOf(rnd_num3));
                cardValues.add(String.valueOf(rnd_num0));
                cardValues.add(String.valueOf(rnd_num1));
                cardValues.add(String.valueOf(rnd_num2));
                cardValues.add("=");
                cardValues.add("-");
                cardValues.add("+");

                answerText = rnd_num1 + " + " + rnd_num0 + " = " + rnd_num3 + " - " + rnd_num2;

            }
            // startRound passes roundText to the intro message.
            roundText = getRoundText();
            roundTextView.setText(roundText);

            for(ValueAnimator animators : runningAnimators) {
                if(animators != null) animators.cancel();
            }
            runningAnimators.clear();
            answerShown = false;

        }
        catch(Throwable t)
        {
            // A failure here is only logged, leaving whatever state was set before it.
            Logger.logException(t, "nextRules Level73");
        }

    }

    public void onCardClicked(Level73TextView clickedView) {

        // Once the round has ended, a card tap acts like a root tap.
        if (roundEnded) {
            if(answerShown)
                showFailedScreen();
            return;
        }

        // hasOffset marks a card that has already moved, so a second tap on it does nothing here.
        if (!clickedView.hasOffset()) {
            clickedView.animateTo(findFirstBlankCard());

            // The check runs 200 ms after the move starts, and its exceptions are logged rather
            // than thrown out of the UI callback.
            clickedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        checkForFinish();
                    }
                    catch(Throwable t)
                    {
                        Logger.logException(t, "postDelayed Level73Fragment");
                    }
                }
            }, 200);
        }
    }



    /**
     * startRound only prepares the round and shows its message; cards and the timer come later
     * from nextRound.
     */
    @Override
    public void restartRound(boolean tryAgain)
    {

        try
        {

            // prepareRound increments currentRound, so decrementing replays the same round, and 0
            // starts again at round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;

            roundEnded = false;

            startRound();



        }
        catch (Throwable e)
        {
            Logger.logException(e,"Exception in initForTryAgain:");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // A pause fails the level at once with the cannot-be-paused message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());

    }


    private void showFailedScreen()
    {

        try
        {
            // Strings cannot be loaded through a fragment that is not added.
            if(!isAdded())
                return;

            // Stops the timer in case it is still running when the failure screen is shown.
            timer.cancel();

            headerText = getString(R.string.you_failed_upper);


            // Timeout takes priority; otherwise rounds 2 and 4 get one message and the other
            // rounds another.
            if(timedOut)
            {
                ruleText = getString(R.string.time_is_up);
            }
            else if(currentRound == 2 || currentRound == 4)
            {
                ruleText = getString(R.string.level53_failed_number);
            }
            else
            {
                ruleText = getString(R.string.level53_failed_word);
            }

            tapToContinueText = "";


            callback.showFailed(headerText, ruleText, tapToContinueText, getRoundText());

        }
        catch (Throwable t)
        {
            Logger.logException(t, "setFailedScreen Level74Fragment");
        }

    }

    @Override
    public void onClick(View v) {

        try
        {
            if(!isAdded())
                return;

            // Only after the wrong-answer animation has finished; earlier taps are ignored.
            if(roundEnded && answerShown)
            {
                showFailedScreen();
            }
        }
        catch (Throwable t)
        {
            Logger.logException(t, "onClick Level74Fragment");
        }

    }


    @Override
    public void onRelease()
    {

        // Setting roundEnded makes a running timer task cancel itself on its next tick.
        releaseViews();
        callback=null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        // timer stays null until nextRound first starts it.
        if(timer != null)
            timer.cancel();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // The view is built and bound once; later calls only reset the progress bar and re-read
        // the arguments.
        if(rootView == null)
        {

            initScores();

            levelNumber = 138;

            // Must match the six round setups in prepareRound and the six roundScores read in
            // calculateStars.
            totalRounds = 6;

            rootView = inflater.inflate(R.layout.fragment_level73,container,false);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public String getExtraMessage() {
        // Below five stars the be-faster message is returned, otherwise null.
        if(starCount < 5) {
            return getBeFasterMessage();
        }
        return null;
    }

    @Override
    public void calculateStars() {

        // Lower totals are better because scores are elapsed ticks; if the limits summed to 1000
        // ticks, under 560 earns 5 stars, under 680 earns 4, under 700 earns 3, under 850 earns 2,
        // and anything more earns 1.
        int roundFullTime = firstDuration + secondDuration + thirdDuration + fourthDuration + fifthDuration + sixthDuration;
        int roundScoresTimes = 0;
        // Keys 1 to 6 are read, so every round must have a recorded score.
        roundScoresTimes += roundScores.get(1);
        roundScoresTimes += roundScores.get(2);
        roundScoresTimes += roundScores.get(3);
        roundScoresTimes += roundScores.get(4);
        roundScoresTimes += roundScores.get(5);
        roundScoresTimes += roundScores.get(6);

        starCount = 1;

        if(roundScoresTimes < roundFullTime * 0.56) {
            starCount = 5;
        } else if(roundScoresTimes < roundFullTime * 0.68) {
            starCount = 4;
        } else if(roundScoresTimes < roundFullTime * 0.7) {
            starCount = 3;
        } else if(roundScoresTimes < roundFullTime * 0.85) {
            starCount = 2;
        }

    }

    @Override
    public void startRound() {

        // Must run first so that the header, rule and round texts passed on are the new round's.
        prepareRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }



    @Override
    public void nextRound() {

        // Relies on cardValues filled by prepareRound; the timer starts from 0 once the cards are
        // laid out.
        buildCards();

        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {

            if (roundScores != null) {
                // Records 57% of the current round's limit as its elapsed ticks, truncated by the
                // cast; a 300-tick limit would store 171.
                double multiplier = 0.57;
                if (currentRound == 1)
                    roundScores.put(currentRound, (int) (firstDuration * multiplier));
                else if (currentRound == 2)
                    roundScores.put(currentRound, (int) (secondDuration * multiplier));
                else if (currentRound == 3)
                    roundScores.put(currentRound, (int) (thirdDuration * multiplier));
                else if (currentRound == 4)
                    roundScores.put(currentRound, (int) (fourthDuration * multiplier));
                else if (currentRound == 5)
                    roundScores.put(currentRound, (int) (fifthDuration * multiplier));
                else
                    roundScores.put(currentRound, (int) (sixthDuration * multiplier));
            }
        } catch (Throwable e1) {
            try {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level74Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level74Fragment");
            }
        }

    }

    private void animateWrongAnswer()
    {
        try
        {
            if(!isAdded())
                return;
            // Ending the round first stops the timer task and any delayed finish check.
            roundEnded=true;

            wrongView.requestFocus();
            wrongView.requestLayout();
            wrongView.bringToFront();

            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The first listener shows the sample answer and drops it in over 1500 ms.
                    correctAnswerTextView.setText(String.format(getString(R.string.level73_rule_correct_was), answerText));
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                    builder.duration(1500);
                    builder.playOn(correctAnswerTextView);
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try
                    {
                        if(!isAdded())
                            return;

                        postTapToContinue(0);

                        // answerShown becomes true only while an activity is attached, since it
                        // gates the move to the failure screen.
                        if(getActivity() == null)
                            answerShown = false;
                        else
                            answerShown = true;
                    }
                    catch (Throwable t)
                    {
                        Logger.logException(t,"Exception in onAnimationEnd");
                    }

                }
            });



        }
        catch (Throwable t)
        {
            Logger.logException(t, "Exception in animatingWrong in Level73Fragment");
        }
    }

    /**
     * Walks the slots so the first blank one is marked as the next target and every later blank
     * one is hidden; filled slots are left as they are.
     */
    @Override
    public void onChanged() {
        boolean firstBlank = false;
        for (int i = 0; i < bottomLayout.getChildCount(); i++) {
            Level73TextView tv = (Level73TextView) bottomLayout.getChildAt(i);
            if (AppUtils.StringUtils.isBlank(tv.getText())) {
                if (firstBlank) tv.setInvisible();
                else {
                    tv.setIsNextView();
                    firstBlank = true;
                }
            }
        }
    }

    /**
     * Returns null when every slot already has text.
     */
    public Level73TextView findFirstBlankCard() {
        for (int i = 0; i < bottomLayout.getChildCount(); i++) {
            Level73TextView tv = (Level73TextView) bottomLayout.getChildAt(i);
            if (AppUtils.StringUtils.isBlank(tv.getText())) {
                return tv;
            }
        }

        return null;
    }

    // evaluates both sides of the equation formed by the bottom cards once all cards are placed
    private void checkForFinish() {

        try
        {
            // Nothing is evaluated until every top card has moved into a slot.
            for (int i = 0; i < topLayout.getChildCount(); i++) {
                if (!((Level73TextView) topLayout.getChildAt(i)).hasOffset()) return;
            }

            // Each side is summed left to right; for "4 × 5 - 3", 4 is added, × then turns it into
            // 20, and - 3 leaves 17.
            int sumLeft = 0;
            int sumRight = 0;

            // The operator starts as plus and is reset to plus at "=", so the first number on each
            // side is added.
            int operator = Level73TextView.TYPE_PLUS;
            int currentNumber = 0;
            boolean left = true;

            for (int i = 0; i < bottomLayout.getChildCount(); i++) {
                Level73TextView tv = (Level73TextView) bottomLayout.getChildAt(i);

                if (tv.isDigit()) {
                    if (operator == Level73TextView.TYPE_PLUS) {
                        if (left) sumLeft += tv.getNumber();
                        else sumRight += tv.getNumber();
                    } else if (operator == Level73TextView.TYPE_MINUS) {
                        if (left) sumLeft -= tv.getNumber();
                        else sumRight -= tv.getNumber();
                    } else if (operator == Level73TextView.TYPE_MULTIPLY) {
                        // the previous number was already added, so replace it with the product
                        if (left) sumLeft += (currentNumber * tv.getNumber()) - currentNumber;
                        else sumRight += (currentNumber * tv.getNumber()) - currentNumber;
                    } else if (operator == Level73TextView.TYPE_DIVIDE) {
                        // Integer division: for 30 ÷ 3 the side holds 30 and then gains 10 - 30,
                        // leaving 10.
                        if (left) sumLeft += (currentNumber / tv.getNumber()) - currentNumber;
                        else sumRight += (currentNumber / tv.getNumber()) - currentNumber;
                    }
                    // Remembered so that a following × or ÷ can replace this number with the
                    // result.
                    currentNumber = tv.getNumber();
                } else if (tv.isEquals()) {
                    operator = Level73TextView.TYPE_PLUS;
                    left = false;
                } else {
                    // Any other card sets the operator for the next number from its type.
                    operator = tv.getType();
                }
            }

            // The roundEnded check keeps a round from being scored twice or after its timeout; if
            // the sides differ, nothing here ends the round.
            if (sumLeft == sumRight && !roundEnded) {
                timer.cancel();
                roundEnded = true;
                // The score is the elapsed tick count, so faster solutions score lower.
                roundScores.put(currentRound, elapsedTicks);
                // After the last round, stars and the success screen follow; otherwise the next
                // round is prepared and announced.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            }
        }
        catch (Throwable t)
        {
            Logger.reportException(t, "checkForFinish Level73", true);
        }
    }
}
