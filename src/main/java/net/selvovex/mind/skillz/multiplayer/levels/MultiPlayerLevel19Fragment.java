/*
 * Runs a three-round multiplayer puzzle in which each question asks which weekday falls a number
 * of days before or after a stated day, answered by tapping one of four cards. onCreateView
 * inflates the layout once and initViews binds the views and a Monday-to-Sunday name table.
 * startRound calls prepareRound, which builds questions under keys 1 to 3 for the current round;
 * nextRound and animateToNextQuestion then step through them with showNextQuestion. onClick
 * compares the tapped card's text with the stored answer. A right answer on the last question
 * starts the next round, or after round 3 stores elapsedTicks in saveMeCount, sends it and shows a
 * win. A wrong answer runs animateWrong, and a later tap then ends in showWaitingFailed; the
 * shared fields roundEnded, canContinue and questionIndex decide which taps count.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class MultiPlayerLevel19Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    /**
     * Text colour for a wrongly picked choice, which onClick pairs with a white shadow.
     */
    private static final int blackTransparentColor = ColorUtils.getColor(R.color.black_transparent);
    private static final int defaultTextColor = ColorUtils.white;
    /**
     * Colour that animateWrong uses to reveal the correct choice.
     */
    private static final int lightGreenColor = ColorUtils.getColor(R.color.light_green_bg);

    private TextView wrongTextView;
    private TextView questionText;
    private TextView choiceText1;
    private TextView choiceText2;
    private TextView choiceText3;
    private TextView choiceText4;
    private View cardView1;
    private View cardView2;
    private View cardView3;
    private View cardView4;

    /**
     * Keyed from 1 to finalQuestionIndex, with key 0 unused, because showNextQuestion increments
     * questionIndex before reading.
     */
    private SparseArray<Question> questions;
    /**
     * Maps screen positions 0 to 3 to the choice text views, so showNextQuestion can place choices
     * by array index.
     */
    private SparseArray<TextView> choiceViews;
    /**
     * Index 0 is Monday and 6 is Sunday; every modulo-7 result in the builders is looked up here.
     */
    private SparseArray<String> dayNames;

    /**
     * Becomes true one second after a wrong answer; until then onClick ignores taps after a round
     * has ended, and nextRound clears it again.
     */
    private boolean canContinue;
    /**
     * Read only in animateWrong, where it selects the time-up message instead of the wrong-answer
     * message.
     */
    private boolean timeUp;
    private int questionIndex;
    /**
     * Key of a round's last question; a correct answer at this index ends the round.
     */
    private int finalQuestionIndex;

    /**
     * Ends the round, starts a one-second lock on continuing, shows the message, colours the
     * correct choice green, then zooms the message in and out before clearing it and releasing
     * views. Errors are logged and not rethrown.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            waitingForResults = true;
            // Until this runs, onClick does nothing with taps because canContinue is still false;
            // afterwards any tap on a card or the root view calls onContinue.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canContinue = true;
                }
            }, 1000L);
            wrongTextView.bringToFront();

            if (timeUp) {
                wrongTextView.setText(getString(R.string.time_is_up));
            } else {
                wrongTextView.setText(getString(R.string.wrong_upper_two_exclam));
            }

            // The correct choice is found by matching its text, because showNextQuestion may have
            // placed it in any of the four views.
            if (questions.get(questionIndex).answer.equals(choiceText1.getText().toString())) {
                choiceText1.setTextColor(lightGreenColor);
            } else if (questions.get(questionIndex).answer.equals(choiceText2.getText().toString())) {
                choiceText2.setTextColor(lightGreenColor);
            } else if (questions.get(questionIndex).answer.equals(choiceText3.getText().toString())) {
                choiceText3.setTextColor(lightGreenColor);
            } else if (questions.get(questionIndex).answer.equals(choiceText4.getText().toString())) {
                choiceText4.setTextColor(lightGreenColor);
            }

            Animation inAnimation = BaseLevelFragment.createZoomInAnimation();
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The zoom-out starts only when the zoom-in ends, so the two animations run
                    // one after the other.
                    Animation outAnimation = BaseLevelFragment.createZoomOutAnimation();
                    outAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                wrongTextView.setText("");
                                releaseViews();
                            } catch (Throwable e) {

                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    wrongTextView.startAnimation(outAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            wrongTextView.startAnimation(inAnimation);

        } catch (Throwable e) {
            Logger.logException(e, "animateWrong MultiPlayerLevelFragment");
        }
    }

    /**
     * The increment means a call after currentRound has been reset to 0 prepares round 1.
     * Resetting questionIndex to 0 makes the first showNextQuestion land on key 1. The colour
     * resets undo the dimming from onClick and the green from animateWrong.
     */
    private void prepareRound() {
        currentRound++;
        questionIndex = 0;

        questions.clear();

        choiceText1.setTextColor(defaultTextColor);
        choiceText1.setShadowLayer(2, 2, 2, ColorUtils.black);
        choiceText2.setTextColor(defaultTextColor);
        choiceText2.setShadowLayer(2, 2, 2, ColorUtils.black);
        choiceText3.setTextColor(defaultTextColor);
        choiceText3.setShadowLayer(2, 2, 2, ColorUtils.black);
        choiceText4.setTextColor(defaultTextColor);
        choiceText4.setShadowLayer(2, 2, 2, ColorUtils.black);

        // Each loop passes i as the difficulty, so the three questions of a round get harder in
        // turn. Any currentRound other than 1 to 3 leaves questions empty and finalQuestionIndex
        // unchanged.
        if (currentRound == 1) {
            finalQuestionIndex = 3;

            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < 4; i++) {
                questions.put(i, buildTodayQuestion(i));
            }
        } else if (currentRound == 2) {
            finalQuestionIndex = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < 4; i++) {
                questions.put(i, buildRelativeDayQuestion(i));
            }
        } else if (currentRound == 3) {
            finalQuestionIndex = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < 4; i++) {
                questions.put(i, buildOffsetDayQuestion(i));
            }
        }

        roundText = getRoundText();
        wrongTextView.setText("");
    }

    /**
     * Picks a start day and a day count whose range grows with difficulty (4–12, 7–16, 10–20); the
     * answer is the start plus the count, wrapped into 0..6.
     */
    private Question buildTodayQuestion(int difficulty) {
        int startDayIndex = randomInRange(0, 6);

        int daysCount;
        if (difficulty == 1) {
            daysCount = randomInRange(4, 12);
        } else if (difficulty == 2) {
            daysCount = randomInRange(7, 16);
        } else {
            daysCount = randomInRange(10, 20);
        }
        int answerIndex = startDayIndex + daysCount;
        // Only sums above 6 need wrapping. For example, Saturday (5) plus 10 gives 15, and 15 % 7
        // = 1, which is Tuesday.
        if (answerIndex > 6) {
            answerIndex %= 7;
        }

        // Each call excludes the answer and the earlier picks, so the four choices are always
        // different days.
        int d1 = randomDayExcluding(answerIndex);
        int d2 = randomDayExcluding(answerIndex, d1);
        int d3 = randomDayExcluding(answerIndex, d1, d2);

        String prompt = String.format(getString(R.string.level19_if_today_is_what_will_be_after_format), dayNames.get(startDayIndex), daysCount);

        // choices[0] always holds the answer, which showNextQuestion depends on when it moves the
        // answer to a random position.
        return new Question(prompt, new String[]{dayNames.get(answerIndex), dayNames.get(d1), dayNames.get(d2), dayNames.get(d3)}, dayNames.get(answerIndex));
    }

    /**
     * Computes start, count and answer the same way as buildTodayQuestion. The answer is fixed
     * before startDayIndex is shifted below, so the shift changes only the day named in the
     * prompt: the day after the start for difficulty 2, or the day before it otherwise.
     */
    private Question buildRelativeDayQuestion(int difficulty) {
        int startDayIndex = randomInRange(0, 6);

        int daysCount;
        if (difficulty == 1) {
            daysCount = randomInRange(4, 12);
        } else if (difficulty == 2) {
            daysCount = randomInRange(7, 16);
        } else {
            daysCount = randomInRange(10, 20);
        }
        int answerIndex = startDayIndex + daysCount;
        if (answerIndex > 6) {
            answerIndex %= 7;
        }

        int d1 = randomDayExcluding(answerIndex);
        int d2 = randomDayExcluding(answerIndex, d1);
        int d3 = randomDayExcluding(answerIndex, d1, d2);

        String prompt;
        if (difficulty == 2) {
            // wrap so that tomorrow of Sunday is Monday
            if (startDayIndex == 6) {
                startDayIndex = -1;
            }

            prompt = String.format(getString(R.string.level19_if_tommorow_is_what_will_be_after_format), dayNames.get(startDayIndex + 1), daysCount);
        } else {
            // wrap so that yesterday of Monday is Sunday
            if (startDayIndex == 0) {
                startDayIndex = 7;
            }

            prompt = String.format(getString(R.string.level19_if_yesterday_was_what_will_be_after_format), dayNames.get(startDayIndex - 1), daysCount);
        }

        return new Question(prompt, new String[]{dayNames.get(answerIndex), dayNames.get(d1), dayNames.get(d2), dayNames.get(d3)}, dayNames.get(answerIndex));
    }

    /**
     * Difficulty 1 adds 4–12 days, difficulty 2 subtracts 7–16 days and difficulty 3 adds 30–50
     * days; in every case answerIndex ends up in 0..6.
     */
    private Question buildOffsetDayQuestion(int difficulty) {
        int startDayIndex = randomInRange(0, 6);

        int daysCount;
        int answerIndex;
        if (difficulty == 1) {
            daysCount = randomInRange(4, 12);
            answerIndex = startDayIndex + daysCount;
            if (answerIndex > 6) {
                answerIndex %= 7;
            }
        } else if (difficulty == 2) {
            daysCount = randomInRange(7, 16);
            answerIndex = startDayIndex - daysCount;
            // Subtracting 7 or more from a start of at most 6 gives a negative number, so the loop
            // adds 7 until it is non-negative. For example, Wednesday (2) minus 10 gives -8, then
            // -1, then 6, which is Sunday.
            if (answerIndex < 6) {
                while (answerIndex < 0) {
                    answerIndex += 7;
                }
            } else if (answerIndex > 6) {
                answerIndex %= 7;
            }
        } else {
            daysCount = randomInRange(30, 50);
            // Counts of 30 to 50 always exceed 6, so the modulo is applied unconditionally. For
            // example, Friday (4) plus 45 is 49, and 49 % 7 = 0, which is Monday.
            answerIndex = (startDayIndex + daysCount) % 7;
        }

        int d1 = randomDayExcluding(answerIndex);
        int d2 = randomDayExcluding(answerIndex, d1);
        int d3 = randomDayExcluding(answerIndex, d1, d2);

        String prompt;
        if (difficulty == 1) {
            // The prompt names the day pastDays before the start, and adding 7 keeps that index in
            // range. For example, Tuesday (1) with 3 past days reads index 8 - 3 = 5, which is
            // Saturday. answerIndex is already fixed, so this only affects the text.
            int pastDays = randomInRange(2, 4);
            if ((startDayIndex - pastDays) < 0) {
                startDayIndex = startDayIndex + 7;
            }

            prompt = String.format(getString(R.string.level19_if_about_x_days_was_what_will_be_after_format), pastDays, dayNames.get(startDayIndex - pastDays), daysCount);
        } else if (difficulty == 2) {
            int futureDays = randomInRange(2, 4);
            // Subtracting 7 keeps the lookup in range when the named day passes Sunday. For
            // example, Saturday (5) with 3 future days reads -2 + 3 = 1, which is Tuesday.
            if ((startDayIndex + futureDays) > 6) {
                startDayIndex = startDayIndex - 7;
            }

            prompt = String.format(getString(R.string.level19_if_after_will_be_after_what_was_format), futureDays, dayNames.get(startDayIndex + futureDays), daysCount);
        } else {
            // Difficulty 3 reuses the plain today prompt, with the larger count.
            prompt = String.format(getString(R.string.level19_if_today_is_what_will_be_after_format), dayNames.get(startDayIndex), daysCount);
        }

        return new Question(prompt, new String[]{dayNames.get(answerIndex), dayNames.get(d1), dayNames.get(d2), dayNames.get(d3)}, dayNames.get(answerIndex));
    }

    /**
     * Moves a view in from one parent width to the right back to its place over 250 ms, slowing
     * down at the end, and fillAfter keeps it at the final position.
     */
    private Animation createEnterAnimation() {
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(true);
        return slide;
    }

    /**
     * Handles taps on the four cards and on the root view. Taps after a round has ended can only
     * continue; taps during play are judged against the current question.
     */
    @Override
    public void onClick(View view) {
        try {
            // While roundEnded is set, a tap proceeds only after animateWrong's delayed task has
            // set canContinue.
            if (roundEnded) {
                if (canContinue) {
                    onContinue();
                }
            } else {
                boolean isCorrect;
                if (view.getId() == R.id.card1) {
                    isCorrect = questions.get(questionIndex).answer.equals(choiceText1.getText().toString());
                    if (!isCorrect) {
                        // A wrong pick is dimmed here, and prepareRound restores it next round.
                        choiceText1.setTextColor(blackTransparentColor);
                        choiceText1.setShadowLayer(2, 2, 2, ColorUtils.white);
                    }
                } else if (view.getId() == R.id.card2) {
                    isCorrect = questions.get(questionIndex).answer.equals(choiceText2.getText().toString());
                    if (!isCorrect) {
                        choiceText2.setTextColor(blackTransparentColor);
                        choiceText2.setShadowLayer(2, 2, 2, ColorUtils.white);
                    }
                } else if (view.getId() == R.id.card3) {
                    isCorrect = questions.get(questionIndex).answer.equals(choiceText3.getText().toString());
                    if (!isCorrect) {
                        choiceText3.setTextColor(blackTransparentColor);
                        choiceText3.setShadowLayer(2, 2, 2, ColorUtils.white);
                    }
                } else if (view.getId() == R.id.card4) {
                    isCorrect = questions.get(questionIndex).answer.equals(choiceText4.getText().toString());
                    if (!isCorrect) {
                        choiceText4.setTextColor(blackTransparentColor);
                        choiceText4.setShadowLayer(2, 2, 2, ColorUtils.white);
                    }
                } else {
                    // During play, taps on the root view or on any view other than a card are
                    // ignored.
                    return;
                }

                if (isCorrect) {
                    // An index equal to finalQuestionIndex (3) marks the round's last question. In
                    // the last round the elapsed ticks are sent before the win screen is shown;
                    // otherwise startRound prepares the following round.
                    if (questionIndex == finalQuestionIndex) {
                        if (currentRound == totalRounds) {
                            saveMeCount = elapsedTicks;
                            sendSaveMeCount();
                            showWaitingWon();
                        } else {
                            startRound();
                        }
                    } else {
                        animateToNextQuestion();
                    }
                } else {
                    animateWrong();
                }
            }
        } catch (Throwable e) {
            // Any failure while judging a tap is reported and then treated as a wrong answer.
            Logger.reportException(e, "Error on click in MultiPlayerLevel19Fragment", true);
            animateWrong();
        }
    }

    /**
     * Both ends are inclusive: randomInRange(4, 12) is nextInt(9) + 4, which gives 4 to 12. It
     * uses the random instance created in initViews.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Draws 0..6 and redraws recursively while the value is in excluded. Callers pass at most
     * three values, so each draw succeeds with a chance of at least 4/7, and duplicate exclusions
     * do no harm.
     */
    private int randomDayExcluding(int... excluded) {
        int current = randomInRange(0, 6);
        for (int i : excluded) {
            if (current == i) {
                return randomDayExcluding(excluded);
            }
        }
        return current;
    }

    /**
     * Reached only through onClick once canContinue is set, and animateWrong's delayed task is the
     * only place that sets it.
     */
    private void onContinue() {
        releaseViews();
        showWaitingFailed();
    }

    /**
     * Slides the four cards and the question text left off-screen over 200 ms, and fillAfter keeps
     * them hidden. Only the question's animation has a listener; because all five share one
     * duration, its end is used to load the next question and slide everything back in.
     */
    private void animateToNextQuestion() {
        cardView1.startAnimation(createSlideOutAnimation());
        cardView2.startAnimation(createSlideOutAnimation());
        cardView3.startAnimation(createSlideOutAnimation());
        cardView4.startAnimation(createSlideOutAnimation());

        Animation outAnimation = createSlideOutAnimation();
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The content changes before the enter animations start, so the views arrive
                // already showing the new question.
                showNextQuestion();

                cardView1.startAnimation(createEnterAnimation());
                cardView2.startAnimation(createEnterAnimation());
                cardView3.startAnimation(createEnterAnimation());
                cardView4.startAnimation(createEnterAnimation());
                questionText.startAnimation(createEnterAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        questionText.startAnimation(outAnimation);
    }

    /**
     * questionIndex is advanced first, so the call that follows prepareRound shows key 1.
     */
    private void showNextQuestion() {
        questionIndex++;

        Question question = questions.get(questionIndex);
        questionText.setText(question.prompt);
        for (int i = 0; i < 4; i++) {
            choiceViews.get(i).setText(question.choices[i]);
        }

        // the correct answer is always choices[0]; swap it to a random position
        int correctAnswerIndex = random.nextInt(4);
        // For example, a draw of 2 puts the answer in view 2 and choices[2] in view 0, while views
        // 1 and 3 keep choices 1 and 3. A draw of 0 leaves the answer in the first view.
        if (correctAnswerIndex != 0) {
            choiceViews.get(correctAnswerIndex).setText(question.choices[0]);
            choiceViews.get(0).setText(question.choices[correctAnswerIndex]);
        }
    }

    /**
     * Called from onCreateView only when the layout is first inflated. It binds the views,
     * attaches the click handler to the four cards and builds the lookup tables.
     */
    private void initViews() {
        wrongTextView = (TextView) rootView.findViewById(R.id.text_view_wrong);
        wrongTextView.setTypeface(AppPreferences.font);

        cardView1 = rootView.findViewById(R.id.card1);
        cardView2 = rootView.findViewById(R.id.card2);
        cardView3 = rootView.findViewById(R.id.card3);
        cardView4 = rootView.findViewById(R.id.card4);

        // The builders and onClick use these collections and random, so they depend on this method
        // having run.
        questions = new SparseArray<Question>();
        choiceViews = new SparseArray<TextView>();
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        questionText = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionText != null) {
            questionText.setTypeface(AppPreferences.font);
        }

        choiceText1 = (TextView) rootView.findViewById(R.id.textView1);
        if (choiceText1 != null) {
            choiceText1.setTypeface(AppPreferences.font);
        }

        choiceText2 = (TextView) rootView.findViewById(R.id.textView2);
        if (choiceText2 != null) {
            choiceText2.setTypeface(AppPreferences.font);
        }

        choiceText3 = (TextView) rootView.findViewById(R.id.textView3);
        if (choiceText3 != null) {
            choiceText3.setTypeface(AppPreferences.font);
        }

        choiceText4 = (TextView) rootView.findViewById(R.id.textView4);
        if (choiceText4 != null) {
            choiceText4.setTypeface(AppPreferences.font);
        }

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        // Position keys 0 to 3 match the choices array indexes used in showNextQuestion.
        choiceViews.put(0, choiceText1);
        choiceViews.put(1, choiceText2);
        choiceViews.put(2, choiceText3);
        choiceViews.put(3, choiceText4);

        // The Monday-first order set here is what the modulo-7 arithmetic in the builders assumes.
        dayNames = new SparseArray<String>(7);
        dayNames.put(0, getString(R.string.monday));
        dayNames.put(1, getString(R.string.tuesday));
        dayNames.put(2, getString(R.string.wednesday));
        dayNames.put(3, getString(R.string.thursday));
        dayNames.put(4, getString(R.string.friday));
        dayNames.put(5, getString(R.string.saturday));
        dayNames.put(6, getString(R.string.sunday));
    }

    /**
     * Moves a view from its place to one parent width to the left over 200 ms, speeding up, and
     * holds it there until another animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setRepeatCount(0);
        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    /**
     * choices holds four day names with the answer at index 0. answer is that same string, which
     * onClick and animateWrong compare with the displayed text.
     */
    private class Question {
        private String prompt;
        private String[] choices;
        private String answer;

        public Question(String prompt, String[] choices, String answer) {
            this.prompt = prompt;
            this.choices = choices;
            this.answer = answer;
        }
    }

    /**
     * prepareRound must run before showRoundStart, since it sets the header, rule and round texts
     * passed here.
     */
    @Override
    public void startRound() {
        super.startRound();
        prepareRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * With withSpecialAd, currentRound is stepped back one, so the increment in prepareRound
     * replays the same round: a loss in round 2 gives 1, then 2 again. Otherwise it is reset to 0
     * and play restarts at round 1. Errors are logged.
     */
    @Override
    public void restartRound(boolean withSpecialAd) {
        try {
            super.restartRound(withSpecialAd);

            if (withSpecialAd) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Clearing roundEnded makes onClick judge taps as answers again.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Clears both end-of-round flags, shows question key 1 (questionIndex goes from 0 to 1) and
     * slides the cards and the question text in.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            canContinue = false;

            showNextQuestion();
            cardView1.startAnimation(createEnterAnimation());
            cardView2.startAnimation(createEnterAnimation());
            cardView3.startAnimation(createEnterAnimation());
            cardView4.startAnimation(createEnterAnimation());
            questionText.startAnimation(createEnterAnimation());
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in MultiPlayerLevel19Fragment", true);
        }
    }

    /**
     * Releases the views and drops the callback, the collections and the timer. Setting roundEnded
     * makes onClick skip answer checking for any later tap.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;

        if (questions != null) questions.clear();
        questions = null;

        if (choiceViews != null) choiceViews.clear();
        choiceViews = null;

        if (dayNames != null) dayNames.clear();
        dayNames = null;

        if (roundScores != null) roundScores.clear();
        roundScores = null;

        // A failure to cancel the timer is ignored, so the field below is still cleared.
        try {
            if (timer != null) timer.cancel();
        } catch (Throwable ignored) {

        }
        timer = null;
    }

    /**
     * Both attach overloads set callback only when it is unset and the host implements
     * GameCallback, so whichever runs first sets it and the other changes nothing.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Three rounds match the three cases built in prepareRound, and onClick shows the win
        // after the last question of round 3.
        levelNumber = 19;
        totalRounds = 3;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }

    /**
     * The layout is inflated and bound only on the first call. Later calls reuse rootView and only
     * reset the progress bar and reapply the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level19, container, false);
            initScores();

            // The root view shares the click handler, so after a wrong answer a tap anywhere on
            // the screen can continue.
            rootView.setOnClickListener(this);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
