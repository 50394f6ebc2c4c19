/*
 * Runs a timed, three-round quiz in which the player picks the weekday reached by counting a
 * number of days from a given day. setUpRoundState fills three questions, nextRound starts the
 * countdown and shows the first one, and onClick checks the tapped card's text against the answer.
 * A correct answer either slides in the next question or, on the third, stores the round's elapsed
 * ticks and starts the next round or scores stars. A wrong answer or a timeout locks the level,
 * marks the correct card green, and waits for a tap that opens the failed screen. The click
 * handler, timer task and animation listeners share questionIndex, currentRound, elapsedTicks,
 * isLocked, canContinue and timedOut.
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.fonts.AppPreferences;

public class WeekdayCalculationFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Both card colours are resolved once, when the class loads, and are shared by every instance.
     */
    private final static int wrongCardColor = ColorUtils.getColor(R.color.red_bg);
    private final static int correctCardColor = ColorUtils.getColor(R.color.light_green_bg);
    /**
     * A new Timer is created in each startCountdown call. It is cancelled after the final correct
     * answer, after a wrong answer, and in onRelease.
     */
    private Timer timer;

    private TextView questionText, answerText1, answerText2, answerText3, answerText4;
    private CardView card1, card2, card3, card4;

    /**
     * Only the timer's timeout runnable sets this; showFailedScreen reads it to pick the time-up
     * message and then clears it.
     */
    private boolean timedOut;

    /**
     * Questions are keyed 1..3; key 0 is never filled, because showNextQuestion pre-increments
     * questionIndex from 0 before reading.
     */
    private SparseArray<Question> questions;
    /**
     * Keys 0..3 map to answerText1..answerText4 so showNextQuestion can fill and swap the answers
     * by index.
     */
    private SparseArray<TextView> answerViews;
    /**
     * Index 0 is Monday through 6 Sunday; every question generator reduces its day arithmetic
     * modulo 7 into this range.
     */
    private SparseArray<String> dayNames;

    /**
     * Every round sets lastQuestionIndex to 3, so the third correct answer ends the round.
     */
    private int questionIndex, lastQuestionIndex;

    /**
     * Becomes true only once the wrong-answer animation has shown the tap-to-continue text; until
     * then, taps while locked do nothing.
     */
    private boolean canContinue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreations, so scores and view binding happen only the
        // first time. The progress reset and argument handling run on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 210;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level19, container, false);
            // A tap anywhere on the root reaches onClick; that is how the locked, failed state is
            // dismissed.
            rootView.setOnClickListener(this);
            bindViews();

        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void nextRound() {

        try {
            int blue = ColorUtils.colorAccent;
            card1.setCardBackgroundColor(blue);
            card2.setCardBackgroundColor(blue);
            card3.setCardBackgroundColor(blue);
            card4.setCardBackgroundColor(blue);
            // Counting starts from zero ticks before the question is shown, so the slide-in time
            // counts against the round.
            startCountdown(0);
            showNextQuestion();
            card1.startAnimation(createSlideInAnimation());
            card2.startAnimation(createSlideInAnimation());
            card3.startAnimation(createSlideInAnimation());
            card4.startAnimation(createSlideInAnimation());
            questionText.startAnimation(createSlideInAnimation());
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level19Fragment", true);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // While locked, taps only dismiss a finished failure; any other tap is swallowed.
            if (isLocked) {
                if (canContinue) {
                    showFailedScreen();
                }
                return;
            }
            if (!ClickThrottle.isIntervalElapsed())
                return;
            boolean correct = false;
            if (v.getId() == R.id.card1) {
                // The assignment inside the condition records the result. Only a wrong pick gets
                // feedback here: that card turns red and shakes for one second.
                if ((correct = questions.get(questionIndex).answer.equals(answerText1.getText().toString()))) {
                } else {
                    card1.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(card1);
                }
            } else if (v.getId() == R.id.card2) {
                if ((correct = questions.get(questionIndex).answer.equals(answerText2.getText().toString()))) {
                } else {
                    card2.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(card2);
                }
            } else if (v.getId() == R.id.card3) {
                if ((correct = questions.get(questionIndex).answer.equals(answerText3.getText().toString()))) {
                } else {
                    card3.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(card3);
                }
            } else if (v.getId() == R.id.card4) {
                if ((correct = questions.get(questionIndex).answer.equals(answerText4.getText().toString()))) {
                } else {
                    card4.setCardBackgroundColor(wrongCardColor);
                    AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                    builder.duration(1000L);
                    builder.playOn(card4);
                }
            } else
                return;

            if (correct) {
                if (questionIndex == lastQuestionIndex) {
                    //next level or show stars
                    timer.cancel();
                    // The ticks used in this round become its score, so a lower number means a
                    // faster round when calculateStars sums them.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // startRound increments currentRound and rebuilds the questions. The timer
                        // has already been cancelled, so the next round starts a fresh countdown.
                        startRound();
                    }
                } else {
                    //animate cards out and in
                    animateCardsOut();
                }
            } else {
                // The timer is cancelled before locking, so a timeout cannot fire for this same
                // failure.
                timer.cancel();
                animateWrongAnswer();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Error on click in Level19Fragment", true);
            // An exception while judging a tap is handled as a wrong answer.
            animateWrongAnswer();
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores!=null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (round1Duration * 0.56));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (round2Duration * 0.56));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (round3Duration * 0.56));
            }

        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable ee) {
                Logger.logException(ee, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting isLocked makes any still-scheduled timer task cancel itself on its next tick.
        // The maps are cleared and nulled so nothing from this level stays reachable.
        isLocked = true;
        if (questions != null)
            questions.clear();
        questions = null;
        if (answerViews != null)
            answerViews.clear();
        answerViews = null;
        if (dayNames != null)
            dayNames.clear();
        dayNames = null;
        if (roundScores != null)
            roundScores.clear();
        roundScores = null;
        try {
            if (timer != null)
                timer.cancel();
        } catch (Throwable e) {
        }
        timer = null;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing during play counts as a failure of the current round.
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    /**
     * Each allowance is seconds × 1000 / tickInterval, using integer division. For example, with a
     * 100 ms tick, round 1 allows 20000 / 100 = 200 ticks and round 3 allows 260.
     */
    private final int round1Duration = 1000 * 20 / tickInterval;
    private final int round2Duration = 1000 * 21 / tickInterval;
    private final int round3Duration = 1000 * 26 / tickInterval;

    @Override
    public void calculateStars() {
        int totalAllowed = round1Duration + round2Duration + round3Duration;
        int totalUsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;

        if (totalUsed < 0.57 * totalAllowed)
            starCount = 5;
        else if (totalUsed < 0.73 * totalAllowed)
            starCount = 4;
        else if (totalUsed < 0.85 * totalAllowed)
            starCount = 3;
        else if (totalUsed < 0.92 * totalAllowed)
            starCount = 2;

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else//start over
                currentRound = 0;
            isLocked = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setUpRoundState();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void setUpRoundState() {
        // The increment happens first, so every branch below and getRoundText see the new round
        // number.
        ++currentRound;
        questionIndex = 0;
        questions.clear();
        // Round 1 asks for future days counted from today, round 2 counts from yesterday or
        // tomorrow, and round 3 uses makeDateQuestion. Each round puts complexities 1..3 under
        // keys 1..3.
        if (currentRound == 1) {
            lastQuestionIndex = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Duration;
            for (int i = 1; i < 4; i++)
                questions.put(i, makeFutureDateQuestion(i));
        } else if (currentRound == 2) {
            lastQuestionIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Duration;
            for (int i = 1; i < 4; i++)
                questions.put(i, makePastDateQuestion(i));
        } else if (currentRound == 3) {
            lastQuestionIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Duration;
            for (int i = 1; i < 4; i++)
                questions.put(i, makeDateQuestion(i));
        }
        roundText = getRoundText();
        // This clears any leftover failure display and sets canContinue to false, so taps during
        // the intro message cannot open the failed screen.
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        canContinue = false;
    }

    /**
     * Shared by wrong taps, click exceptions and timeouts. It locks input, marks the correct card,
     * and only after the bounce animation ends allows the next tap to continue.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded())
                return;

            isLocked = true;
            wrongView.bringToFront();
            //highlight correct answer
            if (questions.get(questionIndex).answer.equals(answerText1.getText().toString())) {
                card1.setCardBackgroundColor(correctCardColor);
            } else if (questions.get(questionIndex).answer.equals(answerText2.getText().toString())) {
                card2.setCardBackgroundColor(correctCardColor);
            } else if (questions.get(questionIndex).answer.equals(answerText3.getText().toString())) {
                card3.setCardBackgroundColor(correctCardColor);
            } else if (questions.get(questionIndex).answer.equals(answerText4.getText().toString())) {
                card4.setCardBackgroundColor(correctCardColor);
            }
            //show tap to continue
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded())
                            return;
                        // If the activity is gone, canContinue stays false, so a later tap cannot
                        // try to show the failed screen.
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);
                        canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level19Fragment");
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

            // A timeout and a wrong pick produce different failure messages; the flag is cleared
            // afterwards so the next failure defaults to the wrong-answer text.
            if (timedOut) {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText(), currentRound);
            } else {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        getString(R.string.level17_failed), "", getRoundText(), currentRound);
            }
            timedOut = false;

        } catch (Throwable e) {
            Logger.logException(e, "Level19Fragment setFailedScreen");
        }
    }

    private void bindViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        // Typeface is applied only to views the layout actually contains.
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);
        card1 = ((CardView) rootView.findViewById(R.id.card1));
        card2 = ((CardView) rootView.findViewById(R.id.card2));
        card3 = ((CardView) rootView.findViewById(R.id.card3));
        card4 = ((CardView) rootView.findViewById(R.id.card4));
        questions = new SparseArray<>();
        answerViews = new SparseArray<>();
        // random is created here, so the question generators and the answer shuffle depend on
        // bindViews having run.
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        questionText = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionText != null)
            questionText.setTypeface(AppPreferences.font);
        answerText1 = (TextView) rootView.findViewById(R.id.textView1);
        if (answerText1 != null)
            answerText1.setTypeface(AppPreferences.font);
        answerText2 = (TextView) rootView.findViewById(R.id.textView2);
        if (answerText2 != null)
            answerText2.setTypeface(AppPreferences.font);
        answerText3 = (TextView) rootView.findViewById(R.id.textView3);
        if (answerText3 != null)
            answerText3.setTypeface(AppPreferences.font);
        answerText4 = (TextView) rootView.findViewById(R.id.textView4);
        if (answerText4 != null)
            answerText4.setTypeface(AppPreferences.font);
        // The four cards share one listener; onClick tells them apart by view id.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);
        answerViews.put(0, answerText1);
        answerViews.put(1, answerText2);
        answerViews.put(2, answerText3);
        answerViews.put(3, answerText4);
        dayNames = new SparseArray<>(7);
        dayNames.put(0, getString(R.string.monday));
        dayNames.put(1, getString(R.string.tuesday));
        dayNames.put(2, getString(R.string.wednesday));
        dayNames.put(3, getString(R.string.thursday));
        dayNames.put(4, getString(R.string.friday));
        dayNames.put(5, getString(R.string.saturday));
        dayNames.put(6, getString(R.string.sunday));
    }

    /**
     * Complexity 1 uses 20..30 days and complexity 2 or 3 uses 50..70 days; the answer is (start +
     * value) % 7 in both cases. Since value is at least 20, the greater-than-6 check is always
     * true, so it too reduces to % 7.
     */
    private Question makeDateQuestion(int complexity) {
        String op = "";
        int value, start, answerDay;
        start = randomInRange(0, 6);
        if (complexity == 1) {
            value = randomInRange(20, 30);
            answerDay = start + value;
            if (answerDay > 6) {
                answerDay = answerDay % 7;
            }
        } else {
            value = randomInRange(50, 70);
            answerDay = (start + value) % 7;
        }
        // Each distractor excludes the answer and the earlier distractors, so the four options are
        // distinct day names.
        int ans1 = randomDayIndexExcluding(answerDay);
        int ans2 = randomDayIndexExcluding(answerDay, ans1);
        int ans3 = randomDayIndexExcluding(answerDay, ans1, ans2);
        if (complexity == 1) {
            // For complexity 1 the prompt shows the day `middle` days before start, wrapping by
            // adding 7. For example, start 1 (Tuesday) and middle 3 give date 8, and 8 - 3 = 5
            // (Saturday); with value 25 the answer is 26 % 7 = 5.
            int middle = randomInRange(2, 4);
            int date = start;
            if (date - middle < 0) {
                date = 7 + start;
            }
            op = String.format(getString(R.string.level19_if_about_x_days_was_what_will_be_after_format)
                    , middle, dayNames.get(date - middle), value);
        } else {
            op = String.format(getString(R.string.level19_if_today_is_what_will_be_after_format)
                    , dayNames.get(start), value);
        }
        // The correct day always sits at options[0]; showNextQuestion moves it to a random card.
        return new Question(op,
                new String[]{dayNames.get(answerDay), dayNames.get(ans1), dayNames.get(ans2), dayNames.get(ans3)},
                dayNames.get(answerDay));
    }

    private int randomInRange(int a, int b) {
        // Both bounds are inclusive: (0, 6) draws nextInt(7), giving 0..6.
        return random.nextInt(b - a + 1) + a;
    }

    /**
     * Redraws until the value matches none of the exceptions. With at most three distinct values
     * excluded, each draw succeeds with probability of at least 4/7.
     */
    private int randomDayIndexExcluding(int... exceptions) {
        int v = randomInRange(0, 6);
        for (int i : exceptions) {
            if (v == i) return randomDayIndexExcluding(exceptions);
        }
        return v;
    }

    /**
     * The third question uses the smallest range (10..20), complexity 1 uses 20..25 and complexity
     * 2 uses 30..45. For example, start 4 (Friday) plus 23 gives 27 % 7 = 6 (Sunday).
     */
    private Question makeFutureDateQuestion(int complexity) {
        String op = "";
        int value, start;
        start = randomInRange(0, 6);
        if (complexity == 1)
            value = randomInRange(20, 25);
        else if (complexity == 2)
            value = randomInRange(30, 45);
        else
            value = randomInRange(10, 20);
        int answerDay = start + value;
        if (answerDay > 6)
            answerDay = answerDay % 7;
        op = String.format(getString(R.string.level19_if_today_is_what_will_be_after_format)
                , dayNames.get(start), value);
        int ans1 = randomDayIndexExcluding(answerDay);
        int ans2 = randomDayIndexExcluding(answerDay, ans1);
        int ans3 = randomDayIndexExcluding(answerDay, ans1, ans2);
        return new Question(op, new String[]{
                dayNames.get(answerDay), dayNames.get(ans1), dayNames.get(ans2), dayNames.get(ans3)
        }, dayNames.get(answerDay));
    }

    /**
     * Ranges are 20..30, 30..46 and 10..20 for complexities 1, 2 and 3. For example, start 2
     * (Wednesday) with value 12 gives 14 % 7 = 0 (Monday), and the prompt shows dayNames[1] as
     * yesterday.
     */
    private Question makePastDateQuestion(int complexity) {
        String op = "";
        int value, start;
        start = randomInRange(0, 6);
        if (complexity == 1)
            value = randomInRange(20, 30);
        else if (complexity == 2)
            value = randomInRange(30, 46);
        else
            value = randomInRange(10, 20);
        int answerDay = start + value;
        if (answerDay > 6)
            answerDay = answerDay % 7;
        // start is shifted only after answerDay is computed, so the answer still counts from the
        // original start; the shift only keeps the shown neighbour day inside 0..6. For example, 6
        // becomes -1 so start + 1 is 0, and 0 becomes 7 so start - 1 is 6.
        if (complexity == 2) {
            if (start == 6)
                start = -1;
            op = String.format(getString(R.string.level19_if_tommorow_is_what_will_be_after_format)
                    , dayNames.get(start + 1), value);
        } else {
            if (start == 0)
                start = 7;
            op = String.format(getString(R.string.level19_if_yesterday_was_what_will_be_after_format)
                    , dayNames.get(start - 1), value);
        }
        int ans1 = randomDayIndexExcluding(answerDay);
        int ans2 = randomDayIndexExcluding(answerDay, ans1);
        int ans3 = randomDayIndexExcluding(answerDay, ans1, ans2);
        return new Question(op, new String[]{
                dayNames.get(answerDay), dayNames.get(ans1), dayNames.get(ans2), dayNames.get(ans3)
        }, dayNames.get(answerDay));
    }

    private void showNextQuestion() {
        try {
            if (!isAdded())
                return;
            // The pre-increment moves from key 0 to 1 at the start of each round. If the fragment
            // is detached, the early return leaves the index unchanged.
            int index = ++questionIndex;
            Question question = questions.get(index);
            questionText.setText(question.prompt);
            for (int i = 0; i < 4; i++) {
                answerViews.get(i).setText(question.options[i]);
            }
            // This swaps the correct option from slot 0 into a random slot, so each card holds it
            // with chance 1/4. For example, randomIndex 2 puts the answer on card 3 and options[2]
            // on card 1.
            int randomIndex = random.nextInt(4);
            if (randomIndex != 0) {
                answerViews.get(randomIndex).setText(question.options[0]);
                answerViews.get(0).setText(question.options[randomIndex]);
            }
        } catch (Throwable t) {
            Logger.reportException(t, "nextItem() Level19Fragment", true);
        }
    }

    /**
     * Cards and question slide out together for 200 ms. Only the question's animation carries the
     * listener, which loads the next question and slides everything back in. fillAfter keeps the
     * views off-screen until then.
     */
    private void animateCardsOut() {
        try {
            if (!isAdded())
                return;
            card1.startAnimation(createSlideOutAnimation());
            card2.startAnimation(createSlideOutAnimation());
            card3.startAnimation(createSlideOutAnimation());
            card4.startAnimation(createSlideOutAnimation());
            Animation anim = createSlideOutAnimation();
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    showNextQuestion();
                    card1.startAnimation(createSlideInAnimation());
                    card2.startAnimation(createSlideInAnimation());
                    card3.startAnimation(createSlideInAnimation());
                    card4.startAnimation(createSlideInAnimation());
                    questionText.startAnimation(createSlideInAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            questionText.startAnimation(anim);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in startAnimation in Level19Fragment");
        }
    }

    /**
     * Each tick increments elapsedTicks and advances the bar; the timer fires first at delay 0, so
     * maxTime ticks end at (maxTime - 1) × tickInterval ms. Capturing round makes a stale timeout
     * from an earlier round do nothing.
     */
    private void startCountdown(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The task stops itself once the level is locked or stopped, so cancelling the
                    // Timer itself is not the only way it ends.
                    if (isLocked || isStopped) {
                        cancel();
                        return;
                    }

                    progressBar.setProgress(++elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!isLocked) {
                            // The bar is forced to an empty state before failure is reported.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This is re-checked on the UI thread because an answer may
                                    // have locked the level, or finished the round, after the tick
                                    // posted this runnable.
                                    if (!isLocked && round == currentRound) {
                                        timedOut = true;
                                        animateWrongAnswer();
                                    }
                                }
                            });

                        }
                    }
                } catch (Throwable t) {
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Moves the view from its place to one parent-width left in 200 ms, speeding up, and holds it
     * there.
     */
    private Animation createSlideOutAnimation() {
        int duration = 200;

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                0,
                Animation.RELATIVE_TO_PARENT,
                -1,
                Animation.RELATIVE_TO_PARENT,
                0,
                Animation.RELATIVE_TO_PARENT,
                0);

        animation.setRepeatCount(0);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }


    /**
     * Moves the view from one parent-width right back into place in 250 ms, slowing down. Each
     * call returns a new instance, so every view runs its own animation.
     */
    public Animation createSlideInAnimation() {
        int duration = 250;

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,
                1,
                Animation.RELATIVE_TO_PARENT,
                0,
                Animation.RELATIVE_TO_PARENT,
                0,
                Animation.RELATIVE_TO_PARENT,
                0);

        animation.setDuration(duration);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Holds the prompt, the four options with the correct one first, and the answer text that
     * onClick and animateWrongAnswer compare against the card labels.
     */
    private class Question {
        private String prompt, answer;
        private String options[];

        public Question(String prompt, String[] options, String answer) {
            this.prompt = prompt;
            this.options = options;
            this.answer = answer;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = ((GameCallback) activity);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = ((GameCallback) context);
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

}
