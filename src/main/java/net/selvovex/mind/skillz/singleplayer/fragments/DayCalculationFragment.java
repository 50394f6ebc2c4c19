/*
 * Runs a timed three-round quiz in which each round asks three multiple-choice questions about
 * which weekday falls a given number of days before or after another. startRound builds a round's
 * questions through setupRound and hands the intro texts to the callback. nextRound starts the
 * tick timer and shows the first question. onClick then checks each tap by comparing card text
 * with the stored answer. A correct answer slides in the next question or, after the third,
 * records the round's elapsed ticks as its score. A wrong answer or a timeout highlights the right
 * card and waits for a tap before showing the failure screen through the callback.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level fragment acting as the click listener for the four answer cards and for the root view, so
 * any tap can be routed through onClick.
 */
public class DayCalculationFragment extends BaseLevelFragment implements View.OnClickListener
{

    //GUI
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;

    /**
     * Shows the current question's prompt, and is also the view whose slide-out animation drives
     * the change to the next question.
     */
    private TextView textTextView;

    /**
     * 1-based key of the question on screen; it is 0 only between setupRound and the first
     * showNextQuestion.
     */
    private int questionIndex = 0;

    /**
     * Key of a round's last question; a correct answer when questionIndex equals it ends the
     * round, so it must match the highest key setupRound puts into questions.
     */
    private int answerIndex;

    private CardView card1;
    private CardView card2;
    private CardView card3;
    private CardView card4;

    /**
     * Questions of the current round under keys 1, 2 and 3, rebuilt by setupRound for every round.
     */
    private SparseArray<Question> questions;
    /**
     * Maps slot 0..3 to textView1..textView4, letting showNextQuestion fill and swap choices by
     * index.
     */
    private SparseArray<TextView> buttons;
    /**
     * Weekday names under keys 0 (Monday) to 6 (Sunday); every day index the generators compute
     * must land in 0..6 before it is looked up here.
     */
    private SparseArray<String> days;

    //Timer
    private Timer timer;

    /**
     * Round time limits in timer ticks: tickInterval is the scheduleAtFixedRate period in
     * milliseconds, so each value is that many seconds' worth of ticks.
     */
    private final int roundOneTotalTime = 29_000 / tickInterval;
    private final int roundTwoTotalTime = 31_000 / tickInterval;
    private final int roundThreeTotalTime = 36_000 / tickInterval;
    /**
     * Set once the wrong-answer animation has finished and the tap-to-continue text is shown;
     * while true and the round is over, the next tap opens the failure screen.
     */
    private boolean awaitingContinue;
    /**
     * Set only by the timer's expiry path so showFailedScreen can pick the time-is-up message;
     * showFailedScreen clears it again.
     */
    private boolean timedOut = false;

    /**
     * Static, so both colours are resolved once when the class loads rather than per fragment.
     */
    private static final int wrongColor = AppUtils.ColorUtils.getColor(R.color.red_bg);
    private static final int correctColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

    /**
     * One quiz item: choices holds the correct day at index 0 followed by three distinct wrong
     * days, and answer repeats the correct text for comparison with card labels.
     */
    private class Question {

        private String prompt;
        private String[] choices;
        private String answer;

        public Question(String prompt, String [] choices, String answer) {
            this.prompt = prompt;
            this.choices = choices;
            this.answer = answer;
        }
    }

    /**
     * Looks up and styles the views once per inflated layout, wires the four cards to onClick and
     * builds the slot and weekday maps that the question code depends on.
     */
    private void bindViews()
    {

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

        if(tapToContinueView != null)
        tapToContinueView.setTypeface(AppPreferences.font);

        card1 = (CardView) rootView.findViewById(R.id.card1);
        card2 = (CardView) rootView.findViewById(R.id.card2);
        card3 = (CardView) rootView.findViewById(R.id.card3);
        card4 = (CardView) rootView.findViewById(R.id.card4);

        questions = new SparseArray<>();
        buttons = new SparseArray<>();
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        textTextView = (TextView) rootView.findViewById(R.id.text_textView);

        if (textTextView != null) {
            textTextView.setTypeface(AppPreferences.font);
        }

        textView1 = (TextView) rootView.findViewById(R.id.textView1);

        if (textView1 != null) {
            textView1.setTypeface(AppPreferences.font);
        }

        textView2 = (TextView) rootView.findViewById(R.id.textView2);

        if (textView2 != null) {
            textView2.setTypeface(AppPreferences.font);
        }

        textView3 = (TextView) rootView.findViewById(R.id.textView3);

        if (textView3 != null) {
            textView3.setTypeface(AppPreferences.font);
        }

        textView4 = (TextView) rootView.findViewById(R.id.textView4);

        if (textView4 != null) {
            textView4.setTypeface(AppPreferences.font);
        }

        // Cards are the click targets, while the text views inside them carry the labels that
        // onClick compares against the answer.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        buttons.put(0, textView1);
        buttons.put(1, textView2);
        buttons.put(2, textView3);
        buttons.put(3, textView4);

        // Day names come from string resources, so prompts and choices follow the device language,
        // and answer comparison works on these same localized strings.
        days = new SparseArray<>(7);
        days.put(0, getString(R.string.monday));
        days.put(1, getString(R.string.tuesday));
        days.put(2, getString(R.string.wednesday));
        days.put(3, getString(R.string.thursday));
        days.put(4, getString(R.string.friday));
        days.put(5, getString(R.string.saturday));
        days.put(6, getString(R.string.sunday));

    }

    /**
     * Advances to the next question and writes its prompt and four choices into the card labels,
     * putting the correct choice in a random slot.
     */
    private void showNextQuestion()
    {
        try
        {
             if(!isAdded())
                return;

            // questionIndex is incremented before the lookup. Questions are stored under keys
            // 1..3, and setupRound resets the index to 0, so the first call shows question 1.
            questionIndex++;

            // Throws a NullPointerException if questionIndex passes the last stored key; the catch
            // below only reports it.
            Question q = questions.get(questionIndex);

            textTextView.setText(q.prompt);

            // Assumes every question has exactly four choices, one per slot.
            for (int j = 0; j < 4; j++) {
                buttons.get(j).setText(q.choices[j]);
            }


            // The correct answer is at index 0; swap it to a random position
            int randomLocation = random.nextInt(4);
            // Example: with randomLocation 2, slot 2 shows choices[0] (the answer) and slot 0
            // shows choices[2]. With 0, the answer stays in slot 0. Because all four choices are
            // distinct days, onClick can find the right card by text alone.
            if (randomLocation != 0)
            {
                buttons.get(randomLocation).setText(q.choices[0]);
                buttons.get(0).setText(q.choices[randomLocation]);
            }
        }
        catch(Throwable throwable)
        {
            Logger.reportException(throwable, "nextItem() Level19Fragment", true);
        }
    }

    /**
     * Prepares the next round: advances currentRound, resets the question cursor and fills
     * questions with three new items from the round's generator, setting header texts and the time
     * limit. Round 1 asks plain offsets from today, round 2 asks offsets from yesterday or
     * tomorrow, and round 3 mixes future, past and long offsets.
     */
    private void setupRound()
    {

        currentRound++;
        // Reset to 0 because showNextQuestion pre-increments, so the first question shown is key
        // 1.
        questionIndex = 0;
        questions.clear();

        if(currentRound == 1)
        {
            answerIndex = 3;

            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            // maxTime is read by startTimer, so it must be set here before nextRound starts the
            // timer.
            maxTime = roundOneTotalTime;

            for(int index = 1; index < 4; index++)
            {
                Question q = createTodayOffsetQuestion(index);
                questions.put(index, q);
            }

        }
        else if(currentRound == 2)
        {
            answerIndex = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundTwoTotalTime;

            for(int index = 1; index < 4; index++)
            {
                Question q = createYesterdayTomorrowQuestion(index);
                questions.put(index, q);
            }

        }
        else if(currentRound == 3)
        {
            answerIndex = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundThreeTotalTime;

            for(int index = 1; index < 4; index++)
            {
                Question q = createDateOffsetQuestion(index);
                questions.put(index, q);
            }

        }

        // Computed after currentRound was advanced, so the text refers to the round about to be
        // played.
        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);

        // Clearing the flag keeps a stray tap from the previous round's failure prompt from
        // opening the failure screen.
        awaitingContinue = false;
    }

    /**
     * Slides a view left by one parent width in 200 ms; fill-after leaves it off-screen until the
     * enter animation replaces it.
     */
    private Animation createSlideOutAnimation()
    {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.00f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    /**
     * Slides a view in from one parent width to the right back to its place in 250 ms.
     */
    private Animation createEnterAnimation() {

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Moves from one question to the next: the cards and prompt slide out, the new question is
     * written while they are off-screen, then everything slides back in.
     */
    private void animateCardsOut()
    {
        try
        {
            if(!isAdded())
                return;

            card1.startAnimation(createSlideOutAnimation());
            card2.startAnimation(createSlideOutAnimation());
            card3.startAnimation(createSlideOutAnimation());
            card4.startAnimation(createSlideOutAnimation());

            // Only the prompt's animation gets the listener; since all five share the same
            // duration, its end stands for the end of all of them.
            Animation slideAnim = createSlideOutAnimation();

            slideAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation)
                {

                    // Runs while the views are off-screen, so the player never sees the labels
                    // change in place.
                    showNextQuestion();
                    card1.startAnimation(createEnterAnimation());
                    card2.startAnimation(createEnterAnimation());
                    card3.startAnimation(createEnterAnimation());
                    card4.startAnimation(createEnterAnimation());
                    textTextView.startAnimation(createEnterAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation)
                {
                }

            });
            textTextView.startAnimation(slideAnim);
        }

        catch(Throwable e)
        {
            Logger.logException(e, "Exception in startAnimation in Level19Fragment");
        }

    }

    /**
     * Inclusive on both ends: randomInRange(4, 12) yields one of the 9 values 4..12.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Rejection sampling: draws a day in 0..6 and redraws by recursion if it matches any excluded
     * value. With at most three exclusions, at least four days remain, so each draw succeeds with
     * probability at least 4/7.
     */
    private int pickDistinctDay(int... exclude) {
        int day = randomInRange(0, 6);
        for (int d : exclude) {
            if (day == d) {
                return pickDistinctDay(exclude);
            }
        }
        return day;
    }

    /**
     * Builds an item stated relative to yesterday (keys 1 and 3) or tomorrow (key 2); later keys
     * use larger day counts.
     */
    private Question createYesterdayTomorrowQuestion(int index) {

        int today = randomInRange(0, 6);
        int daysBetween;

        if (index == 1) {
            daysBetween = randomInRange(4, 12);
        } else if (index == 2) {
            daysBetween = randomInRange(7, 16);
        } else {
            daysBetween = randomInRange(10, 20);
        }

        // Example: today 5 and daysBetween 10 give 15, and 15 % 7 is 1, so the answer is
        // days.get(1).
        int answerDay = today + daysBetween;
        if (answerDay > 6) {
            answerDay %= 7;
        }

        // Each wrong day excludes the answer and the earlier wrong days, which keeps all four
        // choices distinct.
        int wrong1 = pickDistinctDay(answerDay);
        int wrong2 = pickDistinctDay(answerDay, wrong1);
        int wrong3 = pickDistinctDay(answerDay, wrong1, wrong2);

        String prompt = "";

        // today is only reassigned after answerDay was computed, so the wrap-around below changes
        // the day named in the prompt but not the answer.
        if (index == 2) {
            // Get to tomorrow
            if (today == 6) {
                today = -1;
            }
            prompt = String.format(getString(R.string.level19_if_tommorow_is_what_will_be_after_format), days.get(today + 1), daysBetween);

        } else {
            // Get to yesterday
            if (today == 0) {
                today = 7;
            }
            prompt = String.format(getString(R.string.level19_if_yesterday_was_what_will_be_after_format), days.get(today - 1), daysBetween);

        }

        String wrong1Str = days.get(wrong1);
        String wrong2Str = days.get(wrong2);
        String wrong3Str = days.get(wrong3);

        return new Question(prompt, new String[]{days.get(answerDay), wrong1Str, wrong2Str, wrong3Str}, days.get(answerDay));
    }

    /**
     * Builds a round-1 item: given today's day and a count, pick the day that many days later. The
     * ranges grow with the key: 4..12, 7..16, then 10..20 days.
     */
    private Question createTodayOffsetQuestion(int index) {

        int today = randomInRange(0, 6);

        int daysBetween;
        if (index == 1) {
            daysBetween = randomInRange(4, 12);
        } else if (index == 2) {
            daysBetween = randomInRange(7, 16);
        } else {
            daysBetween = randomInRange(10, 20);
        }

        // The largest sum is 6 + 20 = 26, and 26 % 7 is 5, so the result is always within 0..6.
        int answerDay = today + daysBetween;
        if (answerDay > 6) {
            answerDay %= 7;
        }

        int wrong1 = pickDistinctDay(answerDay);
        int wrong2 = pickDistinctDay(answerDay, wrong1);
        int wrong3 = pickDistinctDay(answerDay, wrong1, wrong2);

        String prompt = String.format(getString(R.string.level19_if_today_is_what_will_be_after_format), days.get(today), daysBetween);
        String wrong1Str = days.get(wrong1);
        String wrong2Str = days.get(wrong2);
        String wrong3Str = days.get(wrong3);

        return new Question(prompt, new String[]{days.get(answerDay), wrong1Str, wrong2Str, wrong3Str}, days.get(answerDay));
    }

    /**
     * Builds a round-3 item. Key 1 anchors the prompt on a day a few days ago and asks forward.
     * Key 2 anchors it on a day a few days ahead and counts backwards. Key 3 asks 30..50 days
     * forward from today.
     */
    private Question createDateOffsetQuestion(int index) {

        int today = randomInRange(0, 6);
        int daysBetween, answerDay;
        String prompt;

        if (index == 1) {
            //future
            daysBetween = randomInRange(4, 12);
            answerDay = today + daysBetween;
            if (answerDay > 6) {
                answerDay %= 7;
            }
        } else if (index == 2) {
            //past
            daysBetween = randomInRange(7, 16);
            // Since daysBetween is at least 7 and today at most 6, this value is always negative
            // here.
            answerDay = today - daysBetween;
            if (answerDay < 6) {
                // Adds whole weeks until the value is in 0..6. Example: today 2 and daysBetween 10
                // give -8, then -1, then 6.
                while (answerDay < 0) {
                    answerDay += 7;
                }
            } else if (answerDay > 6) {
                answerDay %= 7;
            }
        } else {
            //today
            daysBetween = randomInRange(30, 50);
            answerDay = (today + daysBetween) % 7;
        }

        int wrong1 = pickDistinctDay(answerDay);
        int wrong2 = pickDistinctDay(answerDay, wrong1);
        int wrong3 = pickDistinctDay(answerDay, wrong1, wrong2);

        if (index == 1) {
            // The prompt names the day daysAgo before today; the answer is still counted from
            // today.
            int daysAgo = randomInRange(2, 4);
            // Wraps by a week when needed. Example: today 1 and daysAgo 3 give base 8, and
            // days.get(5) is named.
            int base = today - daysAgo < 0 ? today + 7 : today;
            prompt = String.format(getString(R.string.level19_if_about_x_days_was_what_will_be_after_format), daysAgo, days.get(base - daysAgo), daysBetween);
        } else if (index == 2) {
            int daysAhead = randomInRange(2, 4);
            // Example: today 5 and daysAhead 3 give base -2, and days.get(1) is named; without the
            // shift the key would be 8.
            int base = today + daysAhead > 6 ? today - 7 : today;
            prompt = String.format(getString(R.string.level19_if_after_will_be_after_what_was_format), daysAhead, days.get(base + daysAhead), daysBetween);
        } else {
            prompt = String.format(getString(R.string.level19_if_today_is_what_will_be_after_format), days.get(today), daysBetween);
        }

        String wrong1Str = days.get(wrong1);
        String wrong2Str = days.get(wrong2);
        String wrong3Str = days.get(wrong3);
        return new Question(prompt, new String[]{days.get(answerDay), wrong1Str, wrong2Str, wrong3Str}, days.get(answerDay));

    }

    /**
     * Reports the failure to the callback, choosing the timeout message when the timer ran out and
     * the wrong-answer message otherwise.
     */
    private void showFailedScreen()
    {

        try
        {
            if(!isAdded())
                return;

            if (timedOut)
            {
                callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText(), currentRound);
            } else
            {
                callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText(), currentRound);
            }
            // Cleared so a later wrong tap in a retried round gets the wrong-answer message, not
            // the timeout one.
            timedOut = false;

        }
        catch(Throwable t)
        {
            Logger.logException(t, "Level19Fragment setFailedScreen");
        }
    }

    /**
     * A pause during this level counts as a failure of the current round.
     */
    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    /**
     * Starts counting ticks from startValue on a background Timer and, when maxTime is reached,
     * ends the round on the UI thread as a timeout.
     */
    private void startTimer(final int startValue)
    {

        elapsedTicks = startValue;

        progressBar.setMax(maxTime);

        // A cancelled Timer cannot be rescheduled, so any previous one is cancelled and a fresh
        // one is created for each round.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run()
            {

                try
                {
                    // Both flags are set on the UI thread; checking them each tick lets an answer,
                    // failure or release stop the task at its next run.
                    if (roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }

                    elapsedTicks++;

                    progressBar.setProgress(elapsedTicks);

                    // The task cancels itself first so it cannot fire a second timeout on a later
                    // tick.
                    if (elapsedTicks >= maxTime)
                    {
                        this.cancel();
                        if (!roundEnded)
                        {
                            // Setting max to 1 and progress to 1 and then 0 forces the bar back to
                            // empty after the timeout.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();

                            if(activity == null)
                            {
                                this.cancel();
                            }
                            else
                            {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because the player may
                                        // have answered between the tick and this runnable
                                        // running.
                                        if (!roundEnded)
                                        {
                                            timedOut = true;
                                            showWrongAnswer();
                                        }
                                    }
                                });
                            }
                        }

                    }

                } catch (Throwable t) {
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Called for a retry or a full restart; it adjusts currentRound so that the increment in
     * setupRound lands on the wanted round.
     */
    @Override
    public void restartRound(boolean tryAgain)
    {

        try
        {

            // Decrementing makes setupRound's increment replay the same round. Setting 0 makes
            // it start again from round 1.
            if(tryAgain)
            {
                currentRound--;
            }else
            {
                currentRound=0;
            }

            roundEnded = false;

            startRound();

        }
        catch(Throwable t)
        {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    /**
     * Only prepares the round and shows its intro message; the timer and first question wait for
     * nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Begins play of a round already set up by setupRound: resets the card colours, starts the
     * timer at zero and slides in the first question.
     */
    @Override
    public void nextRound()
    {

        try {

            // Clears the red or green colours left on the cards by the previous answer.
            card1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            card2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            card3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            card4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);

            roundEnded = false;
            startTimer(0);
            // Moves questionIndex from 0 to 1, so setupRound must have run since the last round.
            showNextQuestion();
            card1.startAnimation(createEnterAnimation());
            card2.startAnimation(createEnterAnimation());
            card3.startAnimation(createEnterAnimation());
            card4.startAnimation(createEnterAnimation());
            textTextView.startAnimation(createEnterAnimation());

        }
        catch(Throwable t)
        {
            Logger.reportException(t,"Exception in nextRound in Level19Fragment", true);
        }

    }

    /**
     * Drops views, callback and collections when the level is released; any later call that reads
     * them would fail with a NullPointerException.
     */
    @Override
    public void onRelease()
    {

        this.releaseViews();

        callback = null;

        // Makes a still-running timer task cancel itself on its next tick even before the Timer is
        // cancelled below.
        roundEnded = true;

        if (questions != null) {
            questions.clear();
        }
        questions = null;
        if (buttons != null) {
            buttons.clear();
        }
        buttons = null;
        if (days != null) {
            days.clear();
        }
        days = null;
        if (roundScores != null) {
            roundScores.clear();
        }
        roundScores = null;

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
        }
        timer = null;
    }

    /**
     * Both onAttach overloads look for the callback in the host; the null check keeps whichever
     * one found it first.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    /**
     * Older platform versions call only this overload, so the same lookup is repeated here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Providing the rootview for the Fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is kept across view recreations, so layout inflation, score setup and view
        // binding happen only once per fragment instance.
        if (rootView == null)
        {
            //Initialize the round scores
            this.initScores();

            levelNumber = 19;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level19, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }

        //Reset the progressbar
        progressBar.setProgress(0);
        // Runs on every call, so a recreated view starts with an empty, visible bar.
        progressBar.setVisibility(View.VISIBLE);

        // Arguments are applied on every view creation, not just the first.
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Rates the level by total ticks used over the three rounds, where fewer ticks earn more
     * stars. Example: if the three limits summed to 1000 ticks and 600 were used, 600 is not below
     * 570 but is below 730, giving 4 stars.
     */
    @Override
    public void calculateStars()
    {
        // Both sums are in ticks, so the ratio does not depend on tickInterval.
        int totalTime = roundOneTotalTime + roundTwoTotalTime + roundThreeTotalTime;
        int obtainedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        // Thresholds at 57%, 73%, 85% and 92% of the total time; a total at or above 92% still
        // gets the minimum of 1 star.
        if (obtainedTime < totalTime * 0.57)
        {
            starCount = 5;
        } else if (obtainedTime < totalTime * 0.73)
        {
            starCount = 4;
        } else if (obtainedTime < totalTime * 0.85)
        {
            starCount = 3;
        } else if (obtainedTime < totalTime * 0.92)
        {
            starCount = 2;
        }

    }

    /**
     * Records a round score of 56% of the round's limit, which is below the 57% threshold, so if
     * all three rounds are filled this way calculateStars gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum()
    {
        try
        {
            int fakeTime;

            if(roundScores != null)
            {
                if (currentRound == 1)
                {
                    // The cast truncates toward zero, so the stored score never exceeds 56% of the
                    // limit.
                    fakeTime = (int) (roundOneTotalTime * 0.56);
                    roundScores.put(1, fakeTime);
                } else if (currentRound == 2)
                {
                    fakeTime = (int) (roundTwoTotalTime * 0.56);
                    roundScores.put(2, fakeTime);
                } else if (currentRound == 3)
                {
                    fakeTime = (int) (roundThreeTotalTime * 0.56);
                    roundScores.put(3, fakeTime);
                }
            }
        }
        catch(Throwable t)
        {
            try
            {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            }
            catch (Throwable ignore)
            {
                Logger.logException(ignore, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }

    }

    /**
     * Ends the round as failed: shows the wrong marker, colours the card holding the correct
     * answer green and, after the bounce animation, shows the tap-to-continue prompt.
     */
    private void showWrongAnswer()
    {
        try
        {
            if(!isAdded())
                return;

            // Set first so onClick ignores card taps and the timer task stops at its next tick.
            roundEnded = true;
            wrongView.bringToFront();

            Question q = questions.get(questionIndex);

            // The correct card is found by its label text, which works because the four choices
            // are distinct.
            if (q.answer.equals(textView1.getText().toString())) {
                card1.setCardBackgroundColor(correctColor);
            } else if (q.answer.equals(textView2.getText().toString())){
                card2.setCardBackgroundColor(correctColor);
            } else if (q.answer.equals(textView3.getText().toString())) {
                card3.setCardBackgroundColor(correctColor);
            }else if (q.answer.equals(textView4.getText().toString())) {
                card4.setCardBackgroundColor(correctColor);
            }

            // awaitingContinue becomes true only in this callback, so taps made during the
            // animation do nothing.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try
                    {
                        if(!isAdded())
                            return;

                        // Without an activity the prompt is not shown and the flag stays false, so
                        // taps will not open the failure screen.
                        if(getActivity() == null)
                        {
                            awaitingContinue = false;
                        }
                        else
                        {
                            tapToContinueView.setVisibility(View.VISIBLE);
                            tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                            AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                            animationBuilder.duration(1500);
                            animationBuilder.playOn(tapToContinueView);

                            awaitingContinue = true;
                        }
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
            Logger.logException(t, "Exception in animatingWrong in Level19Fragment");
        }

    }

    @Override
    public void onLevelStop()
    {
        super.onLevelStop();
    }

    /**
     * Handles taps on the cards and on the root view. After a failed round, a tap anywhere
     * continues to the failure screen; during play, only card taps are checked as answers.
     */
    @Override
    public void onClick(View v)
    {
        try
        {
            // During the wrong-answer animation awaitingContinue is still false, so such taps are
            // dropped.
            if(roundEnded)
            {
                if(awaitingContinue)
                {
                    showFailedScreen();
                }
                return;
            }

            // Throttles rapid taps so a double tap cannot answer twice.
            if(!ClickThrottle.isIntervalElapsed())
                return;

            boolean correct = false;

            // A wrong card turns red and shakes here; the round is ended further down by
            // showWrongAnswer.
            if (v.getId() == R.id.card1) {
                correct = questions.get(questionIndex).answer.equals(textView1.getText().toString());
                if (!correct) {
                    card1.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(card1);
                }

            } else if (v.getId() == R.id.card2) {
                correct = questions.get(questionIndex).answer.equals(textView2.getText().toString());
                if (!correct) {
                    card2.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(card2);
                }
            } else if (v.getId() == R.id.card3) {
                correct = questions.get(questionIndex).answer.equals(textView3.getText().toString());
                if (!correct) {
                    card3.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(card3);
                }
            } else if (v.getId() == R.id.card4) {
                correct = questions.get(questionIndex).answer.equals(textView4.getText().toString());
                if (!correct) {
                    card4.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(card4);
                }

            } else {
                return;
            }


            // A correct answer on keys 1 and 2 moves on to the next question. On the last key it
            // ends the round, stores its ticks and either finishes the level or sets up the next
            // round.
            if (correct)
            {
                if (questionIndex == answerIndex)
                {
                    roundEnded = true;
                    timer.cancel();

                    // The score is the number of ticks used, so lower is better in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);

                    // After the last round the stars are computed from the stored scores and the
                    // success screen is shown; otherwise the next round is set up, and play waits
                    // for nextRound.
                    if (currentRound == totalRounds) {

                        calculateStars();

                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    }
                    else
                    {
                        startRound();
                    }

                } else
                {
                    animateCardsOut();
                }
            } else
            {
                // Stopped here so the timer cannot add a timeout on top of the wrong answer.
                timer.cancel();
                showWrongAnswer();
            }
        }
        catch(Throwable t)
        {
            Logger.reportException(t, "Error on click in Level19Fragment", true);
            // Any failure while handling the tap is treated as a wrong answer so the round still
            // ends.
            this.showWrongAnswer();
        }

    }

}
