/*
 * Runs a three-round timed quiz in which the player works out which month a date lands in after
 * days or months are added or subtracted, and picks it from four cards. prepareRound fills three
 * questions per round from one of three generators, startRound hands the round's intro text to the
 * callback, and nextRound starts the tick timer and shows the first question. onClick compares the
 * tapped card's text with the stored answer: a right answer slides in the next question or ends
 * the round, and a wrong answer or timeout goes through showWrongAnswer, then a tap on the prompt,
 * to showFailedScreen. Each round's score is its elapsed tick count, and calculateStars turns the
 * sum of the three into a star rating. The timer's background thread and the click handler share
 * questionIndex, roundEnded, timedOut and elapsedTicks.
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
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Calendar;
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
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Rounds are numbered from 1 and questions within a round are keyed 1 to lastQuestionIndex; the
 * same object also handles clicks on the cards and on the root view.
 */
public class DateQuizFragment extends BaseLevelFragment implements View.OnClickListener {


    private TextView questionText;

    private TextView firstAnswerText, secondAnswerText, thirdAnswerText, fourthAnswerText;
    /**
     * Key of the question on screen; it is 0 before the first question and each call to
     * showNextQuestion increments it first.
     */
    private int questionIndex;
    private int lastQuestionIndex;
    /**
     * Keys 1 to 3, with each key also being the difficulty passed to the generator.
     */
    private SparseArray<Question> questions;
    /**
     * Keys 0 to 3 follow card order, so key k is the text view inside card k+1; showNextQuestion
     * and onClick both rely on this.
     */
    private SparseArray<TextView> answerTexts;
    /**
     * Keys 0 to 11 match Calendar.MONTH values, so a month read from a Calendar can be looked up
     * directly.
     */
    private SparseArray<String> monthNames;
    private Timer timer;

    private CardView firstCard, secondCard, thirdCard, fourthCard;
    private static final int wrongColor = AppUtils.ColorUtils.getColor(R.color.red_bg);
    private static final int correctColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

    /**
     * Round budgets in timer ticks rather than milliseconds, because tickInterval is the timer
     * period; for example a 100 ms interval would give 600, 650 and 1100 ticks.
     */
    private final int roundOneTime = 60000 / tickInterval;
    private final int roundTwoTime = 65000 / tickInterval;
    private final int roundThreeTime = 110000 / tickInterval;

    /**
     * Set by the timer thread when the budget runs out, and read and cleared by showFailedScreen
     * to pick the failure message.
     */
    private boolean timedOut;

    /**
     * Becomes true only after the wrong-answer animation ends, so taps made during that animation
     * do not open the failure screen yet.
     */
    private boolean tapToContinueEnabled;


    private class Question {
        private String text;
        private String[] options;
        private String answer;

        public Question(String text, String[] options) {
            this.text = text;
            this.options = options;
            // The correct answer is always options[0]; the on-screen position is randomized later
            // in showNextQuestion.
            this.answer = options[0];
        }
    }

    /**
     * Builds a two-step question that is first stepped back (or forward) to show a reference date
     * and is then moved again; the answer is the month the calendar ends on.
     */
    private Question createDateOffsetQuestion(int difficulty) {
        // Days 2 to 25 exist in every month, so setting DATE never rolls into the next month and
        // later month additions never clamp the day.
        int randomDay = randomInRange(2, 25);
        int randomMonth = randomInRange(0, 11);

        Calendar cal = Calendar.getInstance();
        // Starting from the current time keeps the current year, so February's length follows the
        // real calendar.
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.DATE, randomDay);
        cal.set(Calendar.MONTH, randomMonth);
        cal.set(Calendar.HOUR, 10);

        String format = "";

        // The calendar moves back 25 to 55 days to make the shown date, then forward the same days
        // back to the start, and then forward 13 to 23 months; for example, a start in March (2)
        // plus 14 months gives index 16, which is May (4) of the next year.
        if (difficulty == 1) {
            int days = randomInRange(25, 55);
            cal.add(Calendar.DATE, -days);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            String date = day + " " + monthNames.get(month);
            int warmUpDays = randomInRangeExcluding(13, 23);
            format = String.format(getString(R.string.level83_if_about_x_days_was_what_will_be_after_format), days, date, warmUpDays);
            cal.add(Calendar.DATE, days);
            cal.add(Calendar.MONTH, warmUpDays);

        } else if (difficulty == 2) {
            // Moving back and then forward by the same 25 to 55 months returns exactly to the
            // start, because the day never exceeds 25; only the following 13 to 23 month shift
            // changes the answer month.
            int months = randomInRange(25, 55);
            cal.add(Calendar.MONTH, -months);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            String date = day + " " + monthNames.get(month);
            int warmUpDays = randomInRangeExcluding(13, 23);
            format = String.format(getString(R.string.level83_if_about_x_months_was_what_will_be_after_format), months, date, warmUpDays);
            cal.add(Calendar.MONTH, months);
            cal.add(Calendar.MONTH, warmUpDays);
        } else {
            // The shown date is the start plus 35 to 60 days; the answer goes back those days and
            // then 61 to 80 more, e.g. 10 June plus 40 shows 20 July, and going back 40 and then
            // 70 lands on 1 April.
            int days = randomInRange(35, 60);
            cal.add(Calendar.DATE, days);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DATE);
            String date = day + " " + monthNames.get(month);
            int warmUpDays = randomInRangeExcluding(61, 80);
            format = String.format(getString(R.string.level83_if_after_will_be_after_what_was_format), days, date, warmUpDays);
            cal.add(Calendar.DATE, -days);
            cal.add(Calendar.DATE, -warmUpDays);
        }
        // Distractors are months within four places of the answer, counted without wrapping past
        // December; answer 0 gives {1,2,3,4} and answer 5 gives {1,2,3,4,6,7,8,9}, so there are
        // always at least four to draw three from.
        int realMonth = cal.get(Calendar.MONTH);
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            if (i == realMonth) {

            } else {
                int delta = i - realMonth;
                if (delta < 0) {
                    delta *= -1;
                }
                if (delta <= 4) {
                    list.add(i);
                }
            }
        }

        // After shuffling, the first three entries are three distinct wrong months, and none of
        // them equals the answer.
        Collections.shuffle(list);


        String correctOne = monthNames.get(realMonth);
        String wrong1 = monthNames.get(list.get(0));
        String wrong2 = monthNames.get(list.get(1));
        String wrong3 = monthNames.get(list.get(2));


        return new Question(String.format(format), new String[]{correctOne, wrong1, wrong2, wrong3});
    }

    /*
     * Creates Slide in animation to show text
     */
    private Animation createEnterAnimation() {
        // Starts one parent width to the right and settles at the resting position in 250 ms;
        // fillAfter keeps the end position once it finishes.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /*
     * Binds the views and fills the month names
     */
    private void bindViews() {

        // wrongView, tapToContinueView, progressBar and random are inherited fields, and
        // prepareRound and the timer use them later.
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);

        firstCard = rootView.findViewById(R.id.card1);
        secondCard = rootView.findViewById(R.id.card2);
        thirdCard = rootView.findViewById(R.id.card3);
        fourthCard = rootView.findViewById(R.id.card4);

        questions = new SparseArray<>();
        answerTexts = new SparseArray<>();
        // Every randomInRange call in the question generators depends on this generator, so
        // bindViews must run before prepareRound.
        random = new Random();


        progressBar = rootView.findViewById(R.id.timeProgressBar);


        questionText = rootView.findViewById(R.id.text_textView);
        if (questionText != null) {
            questionText.setTypeface(AppPreferences.font);
        }
        firstAnswerText = rootView.findViewById(R.id.textView1);
        if (firstAnswerText != null) {
            firstAnswerText.setTypeface(AppPreferences.font);
        }
        secondAnswerText = rootView.findViewById(R.id.textView2);
        if (secondAnswerText != null) {
            secondAnswerText.setTypeface(AppPreferences.font);
        }
        thirdAnswerText = rootView.findViewById(R.id.textView3);
        if (thirdAnswerText != null) {
            thirdAnswerText.setTypeface(AppPreferences.font);
        }
        fourthAnswerText = rootView.findViewById(R.id.textView4);
        if (fourthAnswerText != null) {
            fourthAnswerText.setTypeface(AppPreferences.font);
        }
        View.OnClickListener onClickListener = this;


        // Only the four cards get this listener here; onCreateView adds it to the root view, and
        // onClick ignores that view while a round is running.
        rootView.findViewById(R.id.card1).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.card2).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.card3).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.card4).setOnClickListener(onClickListener);
        answerTexts.put(0, firstAnswerText);
        answerTexts.put(1, secondAnswerText);
        answerTexts.put(2, thirdAnswerText);
        answerTexts.put(3, fourthAnswerText);

        // The initial capacity of 7 is only a sizing hint, and the array grows to hold all twelve
        // names.
        monthNames = new SparseArray<>(7);
        monthNames.put(0, getString(R.string.january));
        monthNames.put(1, getString(R.string.february));
        monthNames.put(2, getString(R.string.march));
        monthNames.put(3, getString(R.string.april));
        monthNames.put(4, getString(R.string.may));
        monthNames.put(5, getString(R.string.june));
        monthNames.put(6, getString(R.string.july));
        monthNames.put(7, getString(R.string.august));
        monthNames.put(8, getString(R.string.september));
        monthNames.put(9, getString(R.string.october));
        monthNames.put(10, getString(R.string.november));
        monthNames.put(11, getString(R.string.december));


    }

    /*
     * Presents next question in the item list
     */
    private void showNextQuestion() {
        try {
            // The question is not shown when the fragment is detached, for example when an
            // animation callback arrives after the user has left.
            if (!isAdded()) return;
            // The index is incremented before the lookup, so the 0 set by prepareRound shows
            // question 1 first.
            questionIndex++;
            Question mQuestion = questions.get(questionIndex);

            questionText.setText(mQuestion.text);

            // The options are first written in array order, which puts the correct answer in slot
            // 0.
            for (int i = 0; i < 4; i++) {
                answerTexts.get(i).setText(mQuestion.options[i]);
            }

            // Swapping slot 0 with a random slot r moves the answer there; for r = 2, slot 2 gets
            // options[0] and slot 0 gets options[2], and for r = 0 nothing changes.
            int random = this.random.nextInt(4);

            if (random != 0) {
                answerTexts.get(random).setText(mQuestion.options[0]);
                answerTexts.get(0).setText(mQuestion.options[random]);
            }
        } catch (Throwable e) {
            Logger.reportException(e, "nextItem() Level19Fragment", true);
        }

    }

    /*
     * Initializes variables for the round
     */
    private void prepareRound() {
        // restartRound lowers or resets currentRound before this call, so the increment either
        // replays the same round or starts round 1.
        currentRound++;
        questionIndex = 0;
        questions.clear();
        if (currentRound == 1) {
            // When the answer to question 3 is correct, onClick ends the round instead of
            // animating to another question.
            lastQuestionIndex = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneTime;
            // Round 1 uses month-shift questions, round 2 day-shift questions and round 3 two-step
            // questions, and the key passed in sets each question's difficulty.
            for (int i = 1; i < 4; i++) {
                questions.put(i, createMonthQuestion(i));
            }

        } else if (currentRound == 2) {
            lastQuestionIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoTime;
            for (int i = 1; i < 4; i++) {
                questions.put(i, createDayQuestion(i));
            }
        } else if (currentRound == 3) {
            lastQuestionIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundThreeTime;
            for (int i = 1; i < 4; i++) {
                questions.put(i, createDateOffsetQuestion(i));
            }
        }
        roundText = getRoundText();
        // Clears the leftovers from a failed attempt: the wrong overlay, the prompt text, and the
        // flag that lets taps open the failure screen.
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        tapToContinueEnabled = false;
    }

    /*
     *
     * Creates slide out animation which will be used to hide card
     */
    private Animation createSlideOutAnimation() {
        // Moves from the resting position to one parent width to the left in 200 ms, and fillAfter
        // keeps the view off-screen until the enter animation replaces it.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);

        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Both ends are included; for example min 2 and max 25 gives nextInt(24) + 2, which is 2 to
     * 25.
     */
    private int randomInRange(int min, int max) {
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * The generators call this without excluded numbers, and in that case the first draw is
     * returned.
     */
    private int randomInRangeExcluding(int min, int max, int... excludedNumbers) {
        // draws again while the value is one of the excluded numbers
        int randomNum = randomInRange(min, max);
        for (int n : excludedNumbers) {
            if (randomNum == n) {
                // A value that is excluded is drawn again by recursion, so at least one value in
                // the range must be left allowed or the calls never end.
                return randomInRangeExcluding(min, max, excludedNumbers);
            }
        }
        return randomNum;
    }

    /*
     * Presents the failed screen, telling whether the time ran out
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            // The timer sets timedOut before showWrongAnswer runs, while a wrong tap leaves it
            // false, and this picks between the two failure texts.
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            // Cleared so that a later wrong answer in a retried round does not show the time-up
            // message.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level19Fragment setFailedScreen");
        }
    }

    /*
     * Animates Cards out to show next item on the list
     */
    private void animateCardsOut() {
        try {
            if (!isAdded()) return;
            // All five slide-outs last 200 ms, so the question's listener fires when the cards are
            // off-screen as well.
            firstCard.startAnimation(createSlideOutAnimation());
            secondCard.startAnimation(createSlideOutAnimation());
            thirdCard.startAnimation(createSlideOutAnimation());
            fourthCard.startAnimation(createSlideOutAnimation());

            Animation questionSlideOut = createSlideOutAnimation();
            // Only the question text gets a listener, and its end event drives the swap for all
            // five views.
            questionSlideOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The new text is written while the views are still held off-screen, and then
                    // all five slide back in.
                    showNextQuestion();
                    firstCard.startAnimation(createEnterAnimation());
                    secondCard.startAnimation(createEnterAnimation());
                    thirdCard.startAnimation(createEnterAnimation());
                    fourthCard.startAnimation(createEnterAnimation());
                    questionText.startAnimation(createEnterAnimation());
                }
            });
            questionText.startAnimation(questionSlideOut);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in startAnimation in Level19Fragment");
        }
    }

    /*
     * Starts the timer that measures the round and ends it when the time is up
     */
    private void startTimer(final int elapsedTicks) {
        // Stored in the inherited field because the timer task increments it and onClick reads it
        // as the round score.
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        // Cancelling the previous timer ensures that only one tick thread counts the round.
        if (timer != null)
            timer.cancel();
        // The local copy lets the task cancel the timer it runs on, even if the field has since
        // been replaced by a newer timer.
        final Timer roundTimer = new Timer();
        timer = roundTimer;
        // The first tick runs at once and the rest follow every tickInterval milliseconds on the
        // timer's own thread, not the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            public void run() {

                // Stops ticking once a right or wrong answer ended the round or the level was
                // stopped; onRelease sets roundEnded so that the release also stops it.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++DateQuizFragment.this.elapsedTicks);

                // Once the tick count reaches the round budget, the timer is cancelled and the bar
                // is emptied before the failure path starts.
                if (DateQuizFragment.this.elapsedTicks >= maxTime) {
                    roundTimer.cancel();
                    if (roundEnded)
                        return;
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    // showWrongAnswer works with views, so it is posted to the UI thread.
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap may end the
                                    // round between the tick and this runnable.
                                    if (roundEnded) return;
                                    timedOut = true;
                                    showWrongAnswer();

                                }
                            }
                    );

                }

            }

        }, 0, tickInterval);


    }


    /*
     * Ends the round after a wrong answer or timeout: highlights the correct answer and shows the tap-to-continue prompt
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;
            // Set first so that later taps skip answer checking and go to the tap-to-continue
            // branch of onClick.
            roundEnded = true;
            wrongView.bringToFront();

            // Option texts are distinct months, so at most one card matches and only that card
            // turns green.
            if (questions.get(questionIndex).answer.equals(firstAnswerText.getText().toString())) {
                firstCard.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(secondAnswerText.getText().toString())) {
                secondCard.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(thirdAnswerText.getText().toString())) {
                thirdCard.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(fourthAnswerText.getText().toString())) {
                fourthCard.setCardBackgroundColor(correctColor);
            }

            // The tap-to-continue prompt appears only after this animation finishes, and only then
            // does tapToContinueEnabled let a tap reach showFailedScreen.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        if (getActivity() == null) {
                            tapToContinueEnabled = false;
                            return;
                        }
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500);
                        builder.playOn(tapToContinueView);
                        tapToContinueEnabled = true;
                    } catch (Throwable e1) {
                        Logger.logException(e1, "Exception in onAnimationEnd");
                    }
                }
            });


        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level19Fragment");
        }
    }

    /**
     * Shifts a random start date by whole months: 4 to 12 ahead, 15 to 25 ahead, or 20 to 30 back
     * as the difficulty rises; for example, March (2) plus 10 months gives January (0).
     */
    private Question createMonthQuestion(int difficulty) {
        int randomDay = randomInRange(2, 25);
        int randomMonth = randomInRange(0, 11);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.DATE, randomDay);
        cal.set(Calendar.MONTH, randomMonth);
        cal.set(Calendar.HOUR, 10);

        String format = "";

        if (difficulty == 1) {
            int months = randomInRange(4, 12);

            String first = randomDay + " " + monthNames.get(randomMonth);
            format = String.format(getString(R.string.level83_if_today_is_what_will_be_after_months_format), first, months);
            cal.add(Calendar.MONTH, months);
        } else if (difficulty == 2) {
            int months = randomInRange(15, 25);
            String first = randomDay + " " + monthNames.get(randomMonth);
            format = String.format(getString(R.string.level83_if_today_is_what_will_be_after_months_format), first, months);
            cal.add(Calendar.MONTH, months);
        } else {
            int months = randomInRange(20, 30);
            String first = randomDay + " " + monthNames.get(randomMonth);
            format = String.format(getString(R.string.level83_if_today_is_what_was_months_format), first, months);
            cal.add(Calendar.MONTH, -months);
        }
        // Any of the other eleven months can be a distractor here, unlike the day and two-step
        // questions, which keep distractors within four months.
        int realMonth = cal.get(Calendar.MONTH);
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            if (i == realMonth) {

            } else {
                list.add(i);
            }
        }

        Collections.shuffle(list);


        String correctOne = monthNames.get(realMonth);
        String wrong1 = monthNames.get(list.get(0));
        String wrong2 = monthNames.get(list.get(1));
        String wrong3 = monthNames.get(list.get(2));


        return new Question(String.format(format), new String[]{correctOne, wrong1, wrong2, wrong3});
    }

    /**
     * Shifts a random start date by days: 20 to 30 ahead, 30 to 60 ahead, or 50 to 90 back; for
     * example, 20 January plus 30 days is 19 February, so the answer is month 1 and the
     * distractors come from {0,2,3,4,5}.
     */
    private Question createDayQuestion(int difficulty) {
        int randomDay = randomInRange(2, 25);
        int randomMonth = randomInRange(0, 11);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.DATE, randomDay);
        cal.set(Calendar.MONTH, randomMonth);
        cal.set(Calendar.HOUR, 10);

        String format = "";

        if (difficulty == 1) {
            int days = randomInRange(20, 30);

            String first = randomDay + " " + monthNames.get(randomMonth);
            format = String.format(getString(R.string.level83_if_today_is_what_will_be_after_days_format), first, days);
            cal.add(Calendar.DATE, days);
        } else if (difficulty == 2) {
            int days = randomInRange(30, 60);
            String first = randomDay + " " + monthNames.get(randomMonth);
            format = String.format(getString(R.string.level83_if_today_is_what_will_be_after_days_format), first, days);
            cal.add(Calendar.DATE, days);
        } else {
            int days = randomInRange(50, 90);
            String first = randomDay + " " + monthNames.get(randomMonth);
            format = String.format(getString(R.string.level83_if_today_is_what_was_days_format), first, days);
            cal.add(Calendar.DATE, -days);
        }
        int realMonth = cal.get(Calendar.MONTH);
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            if (i == realMonth) {

            } else {
                int delta = i - realMonth;
                if (delta < 0) {
                    delta *= -1;
                }
                if (delta <= 4) {
                    list.add(i);
                }

            }
        }

        Collections.shuffle(list);


        String correctOne = monthNames.get(realMonth);
        String wrong1 = monthNames.get(list.get(0));
        String wrong2 = monthNames.get(list.get(1));
        String wrong3 = monthNames.get(list.get(2));


        return new Question(String.format(format), new String[]{correctOne, wrong1, wrong2, wrong3});
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing is not allowed in this level, so a pause request counts as a failure of the
        // current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is faster; the sum is compared with fractions of the
        // total budget, and 1 star is left when the sum is 92% or more.
        int totalTime = roundOneTime + roundTwoTime + roundThreeTime;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        // For example, rounds passed by passRoundWithMaximum each store 56% of their budget, and
        // the truncated sum stays below 57% of the total, which gives 5 stars.
        if (score < totalTime * 0.57) {
            starCount = 5;
        } else if (score < totalTime * 0.73) {
            starCount = 4;
        } else if (score < totalTime * 0.85) {
            starCount = 3;
        } else if (score < totalTime * 0.92) {
            starCount = 2;
        }


    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {
            // Lowering currentRound by one lets the increment in prepareRound replay the failed
            // round, while 0 starts the level again from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();

        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // The questions and texts must be ready before showMessage, because the message uses the
        // header, rule and round texts that prepareRound sets.
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }

    @Override
    public void nextRound() {
        try {

            // reset the card colors before the round starts
            firstCard.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            secondCard.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            thirdCard.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            fourthCard.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            // Must be cleared before the timer starts, or the first tick would see an ended round
            // and cancel itself.
            roundEnded = false;
            // Restarts the count from zero, because the round score is the number of ticks taken
            // to answer all three questions.
            startTimer(0);
            // Moves questionIndex from 0 to 1 and shows the first question before the cards slide
            // in.
            showNextQuestion();

            firstCard.startAnimation(createEnterAnimation());
            secondCard.startAnimation(createEnterAnimation());
            thirdCard.startAnimation(createEnterAnimation());
            fourthCard.startAnimation(createEnterAnimation());
            questionText.startAnimation(createEnterAnimation());

        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level19Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {

                if (currentRound == 1) {
                    // Storing 56% of the round budget keeps a skipped round under the 57%
                    // five-star threshold in calculateStars.
                    roundScores.put(1, (int) (roundOneTime * 0.56));

                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.56));
                }

            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Makes any tick still pending cancel itself, and makes later taps skip answer handling.
        roundEnded = true;
        if (questions != null)
            questions.clear();
        questions = null;

        if (answerTexts != null)
            answerTexts.clear();
        answerTexts = null;

        if (monthNames != null)
            monthNames.clear();
        monthNames = null;

        if (roundScores != null)
            roundScores.clear();
        roundScores = null;

        try {
            if (timer != null)
                timer.cancel();
        } catch (Throwable ignored) {
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the host as callback only if none is set yet and the host implements GameCallback;
        // the Activity overload below does the same.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = ((GameCallback) context);
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // After the round ends, a tap opens the failure screen only once the prompt is
            // enabled; taps after a passed round, when the flag is false, are ignored.
            if (roundEnded) {
                if (tapToContinueEnabled)
                    showFailedScreen();
                return;
            }

            // Taps that come faster than ClickThrottle allows are dropped, so a double tap cannot
            // answer two questions.
            if (!ClickThrottle.isIntervalElapsed())
                return;

            boolean correct = false;
            if (view.getId() == R.id.card1) {
                // The card's shown text is compared with the stored answer, because
                // showNextQuestion shuffles which card holds it.
                correct = questions.get(questionIndex).answer.equals(firstAnswerText.getText().toString());
                if (!correct) {
                    firstCard.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(firstCard);
                }

            } else if (view.getId() == R.id.card2) {
                correct = questions.get(questionIndex).answer.equals(secondAnswerText.getText().toString());
                if (!correct) {
                    secondCard.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(secondCard);
                }

            } else if (view.getId() == R.id.card3) {
                correct = questions.get(questionIndex).answer.equals(thirdAnswerText.getText().toString());
                if (!correct) {
                    thirdCard.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(thirdCard);
                }

            } else if (view.getId() == R.id.card4) {
                correct = questions.get(questionIndex).answer.equals(fourthAnswerText.getText().toString());
                if (!correct) {
                    fourthCard.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000);
                    builder.playOn(fourthCard);
                }
            } else {
                // A tap on the root view during play does nothing.
                return;
            }
            if (correct) {

                // Only the last question ends the round; before it, the cards slide out and the
                // next question slides in.
                if (questionIndex == lastQuestionIndex) {
                    timer.cancel();
                    roundEnded = true;
                    // The round score is the number of ticks taken so far, and calculateStars adds
                    // the three rounds together.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // Starting the next round re-runs prepareRound and shows the intro; the
                        // timer restarts only when nextRound is called.
                        startRound();
                    }
                } else {
                    animateCardsOut();
                }
            } else {
                // The timer stops right away so that the timeout path cannot also fire; timedOut
                // stays false, so the wrong-answer failure text is used.
                timer.cancel();
                showWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Error on click in Level19Fragment", true);
            // Any error while handling the tap ends the round as a wrong answer.
            showWrongAnswer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept between calls, so scores, level number and bindings are set up
        // only the first time the view is created.
        if (rootView == null) {
            initScores();
            levelNumber = 83;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level83, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }
        // The bar is reset each time the view is created, including when an existing root view is
        // reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = ((GameCallback) context);
            }
        }
    }

}
