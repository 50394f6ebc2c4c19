/*
 * Runs a three-round timed quiz: the player reads a date-shift question and taps the one of four
 * cards that names the resulting month. setupRound fills questionItems with three generated
 * questions, and startRound passes the round's texts to the GameCallback. nextRound then starts
 * the tick timer and shows the first question. Each correct tap slides in the next question until
 * lastItemIndex, where the elapsed ticks go into roundScores and either the next round starts or
 * stars are computed. A wrong tap or a timeout ends the round through showWrongAnswer, and the
 * next tap opens the failure screen.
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
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * The fragment listens to clicks on the four cards and on the root view, so a tap anywhere reaches
 * onClick and can dismiss the tap-to-continue prompt.
 */
public class DateMathLevelFragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView questionTextView;
    private TextView answerText1;
    private TextView answerText2;
    private TextView answerText3;
    private TextView answerText4;

    private CardView cardView1;
    private CardView cardView2;
    private CardView cardView3;
    private CardView cardView4;

    /**
     * Replaced on every startRoundTimer call and cancelled on a finished round, a wrong answer and
     * release; its task also cancels itself once roundEnded or isStopped is set.
     */
    private Timer timer;

    /**
     * Becomes true only after the tap-to-continue prompt has finished its drop animation, so
     * onClick opens the failure screen only once the prompt is visible; setupRound resets it.
     */
    private boolean tapPromptShown;

    /**
     * Is 0 before the first question, and showNextItem increments it before reading, so questions
     * are read from keys 1 to 3.
     */
    private int currentItemIndex;
    private SparseArray<QuestionItem> questionItems;
    /**
     * Keys 0 to 3 map to the card text views in card order, so showNextItem can fill and swap
     * options by index.
     */
    private SparseArray<TextView> answerTextViews;
    /**
     * Keys 0 to 11 equal Calendar.MONTH values (Calendar.JANUARY is 0), so a month read from a
     * Calendar is looked up directly.
     */
    private SparseArray<String> monthNames;

    private final static int redColor = ColorUtils.getColor(R.color.red_bg);
    private final static int lightGreenColor = ColorUtils.getColor(R.color.light_green_bg);
    /**
     * Key of the final question of the round; a correct tap on it ends the round instead of
     * advancing.
     */
    private int lastItemIndex;

    /**
     * Round limits in ticks: milliseconds divided by the timer period tickInterval, giving 60, 65
     * and 110 seconds; integer division drops any remainder.
     */
    private final int roundOneTime = 60000 / tickInterval;
    private final int roundTwoTime = 65000 / tickInterval;
    private final int roundThreeTime = 110000 / tickInterval;

    /**
     * Set by the timer task just before showWrongAnswer; showFailureScreen reads it to pick the
     * message and then clears it.
     */
    private boolean timedOut;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Once the round is over, taps are ignored until the prompt is shown; after that, any
            // tap, card or background, opens the failure screen.
            if (roundEnded) {
                if (tapPromptShown) {
                    showFailureScreen();
                }
                return;
            }

            // Rapid repeated taps inside the throttle interval are dropped before any answer is
            // checked.
            if (!ClickThrottle.isIntervalElapsed()) return;

            boolean correctAnswer = false;
            // A card is judged by comparing its displayed text with the stored correct month name;
            // a wrong card turns red and shakes for 1000 ms.
            if (v.getId() == R.id.card1) {
                correctAnswer = questionItems.get(currentItemIndex).correctAnswer.equals(answerText1.getText().toString());

                if (!correctAnswer) {
                    cardView1.setCardBackgroundColor(redColor);

                    AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                    animationBuilder.duration(1000);
                    animationBuilder.playOn(cardView1);
                }
            } else if (v.getId() == R.id.card2) {
                correctAnswer = questionItems.get(currentItemIndex).correctAnswer.equals(answerText2.getText().toString());

                if (!correctAnswer) {
                    cardView2.setCardBackgroundColor(redColor);

                    AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                    animationBuilder.duration(1000);
                    animationBuilder.playOn(cardView2);
                }
            } else if (v.getId() == R.id.card3) {
                correctAnswer = questionItems.get(currentItemIndex).correctAnswer.equals(answerText3.getText().toString());

                if (!correctAnswer) {
                    cardView3.setCardBackgroundColor(redColor);

                    AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                    animationBuilder.duration(1000);
                    animationBuilder.playOn(cardView3);
                }
            } else if (v.getId() == R.id.card4) {
                correctAnswer = questionItems.get(currentItemIndex).correctAnswer.equals(answerText4.getText().toString());

                if (!correctAnswer) {
                    cardView4.setCardBackgroundColor(redColor);

                    AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                    animationBuilder.duration(1000);
                    animationBuilder.playOn(cardView4);
                }
            } else {
                // Taps on the root view or any other non-card view do nothing while the round
                // runs.
                return;
            }

            if (correctAnswer) {
                // On the last question the timer stops and the tick count is stored under the
                // round number; calculateStars later reads keys 1 to 3.
                if (currentItemIndex == lastItemIndex) {
                    timer.cancel();
                    roundEnded = true;

                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {

                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // startRound advances currentRound through setupRound and shows the next
                        // round's message.
                        startRound();
                    }
                } else {
                    animateOutAndShowNext();
                }
            } else {
                // The timer is cancelled first so no more ticks are counted while the wrong-answer
                // feedback plays.
                timer.cancel();
                showWrongAnswer();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Error on click in Level19Fragment", true);
            showWrongAnswer();
        }
    }

    /**
     * Slides all five views out together with the same 200 ms animation. Only the question view's
     * animation has a listener, and at its end the content is swapped while the views are off
     * screen before they slide back in.
     */
    private void animateOutAndShowNext() {
        try {
            // Skips the animation when the fragment is no longer attached, since the views and
            // callbacks may be gone.
            if (!isAdded()) return;

            cardView1.startAnimation(createSlideOutAnimation());
            cardView2.startAnimation(createSlideOutAnimation());
            cardView3.startAnimation(createSlideOutAnimation());
            cardView4.startAnimation(createSlideOutAnimation());

            // The question view gets its own instance because this one carries the listener that
            // drives the swap.
            Animation animationOut = createSlideOutAnimation();
            animationOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Advances the index and fills the new texts before the enter animations
                    // start.
                    showNextItem();

                    cardView1.startAnimation(createEnterAnimation());
                    cardView2.startAnimation(createEnterAnimation());
                    cardView3.startAnimation(createEnterAnimation());
                    cardView4.startAnimation(createEnterAnimation());
                    questionTextView.startAnimation(createEnterAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            questionTextView.startAnimation(animationOut);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in startAnimation in Level19Fragment");
        }
    }

    /**
     * Moves a view left by its own width over 200 ms with acceleration; fillAfter keeps it off
     * screen after the end, so the old content stays hidden until the enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation animationOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        animationOut.setRepeatCount(0);
        animationOut.setDuration(200);
        animationOut.setFillAfter(true);
        animationOut.setInterpolator(new AccelerateInterpolator());
        return animationOut;
    }

    /**
     * Moves a view from one own width to the right back to its resting place over 250 ms, slowing
     * down as it arrives.
     */
    private Animation createEnterAnimation() {
        Animation animationOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

        animationOut.setDuration(250);
        animationOut.setInterpolator(new DecelerateInterpolator());
        animationOut.setFillAfter(true);
        return animationOut;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Chooses the time-is-up message when the round ended by timeout and the other failure message
     * otherwise. It clears timedOut so a later failure is not mislabelled.
     */
    private void showFailureScreen() {
        try {
            if (!isAdded()) return;

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level19Fragment setFailedScreen");
        }
    }

    /**
     * Shared ending for wrong taps, timeouts and exceptions in onClick. Setting roundEnded makes
     * the timer task cancel itself and makes onClick ignore card taps. The card holding the
     * correct answer is marked light green: the first card whose text matches.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();

            if (questionItems.get(currentItemIndex).correctAnswer.equals(answerText1.getText().toString())) {
                cardView1.setCardBackgroundColor(lightGreenColor);
            } else if (questionItems.get(currentItemIndex).correctAnswer.equals(answerText2.getText().toString())) {
                cardView2.setCardBackgroundColor(lightGreenColor);
            } else if (questionItems.get(currentItemIndex).correctAnswer.equals(answerText3.getText().toString())) {
                cardView3.setCardBackgroundColor(lightGreenColor);
            } else if (questionItems.get(currentItemIndex).correctAnswer.equals(answerText4.getText().toString())) {
                cardView4.setCardBackgroundColor(lightGreenColor);
            }

            // After the wrong view bounces in, the prompt drops in over 1500 ms, and only then is
            // tapPromptShown set, so onClick waits for it.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        // Without an activity the prompt is not shown and the flag stays false, so
                        // later taps are ignored.
                        if (getActivity() == null) {
                            tapPromptShown = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);

                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);

                        tapPromptShown = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level19Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            // Inflate the layout for this fragment
            initScores();
            levelNumber = 285;
            // onClick compares currentRound with totalRounds to detect the final round.
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level83, container, false);

            // A click listener on the root lets a tap anywhere on the screen reach onClick.
            rootView.setOnClickListener(this);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Looks up all views and applies the app font to each text view found. It also creates the
     * random source used by the question builders and by showNextItem.
     */
    private void bindViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        cardView1 = rootView.findViewById(R.id.card1);
        cardView2 = rootView.findViewById(R.id.card2);
        cardView3 = rootView.findViewById(R.id.card3);
        cardView4 = rootView.findViewById(R.id.card4);

        questionItems = new SparseArray<>();
        answerTextViews = new SparseArray<>();
        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        questionTextView = rootView.findViewById(R.id.text_textView);
        if (questionTextView != null) {
            questionTextView.setTypeface(AppPreferences.font);
        }

        answerText1 = rootView.findViewById(R.id.textView1);
        if (answerText1 != null) {
            answerText1.setTypeface(AppPreferences.font);
        }

        answerText2 = rootView.findViewById(R.id.textView2);
        if (answerText2 != null) {
            answerText2.setTypeface(AppPreferences.font);
        }

        answerText3 = rootView.findViewById(R.id.textView3);
        if (answerText3 != null) {
            answerText3.setTypeface(AppPreferences.font);
        }

        answerText4 = rootView.findViewById(R.id.textView4);
        if (answerText4 != null) {
            answerText4.setTypeface(AppPreferences.font);
        }

        // The four cards share this listener, and onClick tells them apart by id.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        answerTextViews.put(0, answerText1);
        answerTextViews.put(1, answerText2);
        answerTextViews.put(2, answerText3);
        answerTextViews.put(3, answerText4);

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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;

        if (questionItems != null) questionItems.clear();
        questionItems = null;
        if (answerTextViews != null) answerTextViews.clear();
        answerTextViews = null;
        if (monthNames != null) monthNames.clear();
        monthNames = null;

        if (roundScores != null) {
            roundScores.clear();
        }
        roundScores = null;

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void calculateStars() {
        int totalTime = roundOneTime + roundTwoTime + roundThreeTime;
        int elapsedTime =  roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (elapsedTime < (totalTime * 0.57)) {
            starCount = 5;
        } else if (elapsedTime < (totalTime * 0.73)) {
            starCount = 4;
        } else if (elapsedTime < (totalTime * 0.85)) {
            starCount = 3;
        } else if (elapsedTime < (totalTime * 0.92)) {
            starCount = 2;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;

            if (currentRound == 1) {
                roundScores.put(1, (int) ((roundOneTime * 0.56)));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) ((roundTwoTime * 0.56)));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) ((roundThreeTime * 0.56)));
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
    public void nextRound() {
        try {
            cardView1.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView2.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView3.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView4.setCardBackgroundColor(ColorUtils.colorAccent);

            roundEnded = false;
            startRoundTimer(0);
            showNextItem();

            cardView1.startAnimation(createEnterAnimation());
            cardView2.startAnimation(createEnterAnimation());
            cardView3.startAnimation(createEnterAnimation());
            cardView4.startAnimation(createEnterAnimation());
            questionTextView.startAnimation(createEnterAnimation());
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level19Fragment", true);
        }
    }

    /**
     * Reads the next question by pre-incrementing the index, so the first call of a round shows
     * key 1.
     */
    private void showNextItem() {
        try {
            if (!isAdded()) return;

            ++currentItemIndex;
            QuestionItem questionItem = questionItems.get(currentItemIndex);

            questionTextView.setText(questionItem.question);

            // Options are copied in order, so before the swap the correct answer always sits on
            // the first card.
            for (int i = 0; i < 4; i++) {
                answerTextViews.get(i).setText(questionItem.options[i]);
            }

            // Move the correct answer (always at index 0) to a random card
            int correctPos = random.nextInt(4);
            // Swaps the correct answer with the chosen card; e.g. correctPos 2 puts options[0] on
            // the third card and options[2] on the first.
            if (correctPos != 0) {
                answerTextViews.get(correctPos).setText(questionItem.options[0]);
                answerTextViews.get(0).setText(questionItem.options[correctPos]);
            }
        } catch (Throwable e) {
            Logger.reportException(e, "nextItem() Level19Fragment", true);
        }
    }

    /**
     * Counts ticks on a Timer background thread, one every tickInterval ms, starting from
     * timeOffset. The first run has no delay, so the count rises to timeOffset + 1 at once.
     */
    private void startRoundTimer(int timeOffset) {
        elapsedTicks = timeOffset;
        progressBar.setMax(maxTime);
        // Cancels any previous timer so only one task ever counts ticks.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops counting as soon as the round is over or the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                ++elapsedTicks;

                progressBar.setProgress(elapsedTicks);

                // At the limit the task stops itself and resets the bar display by setting max 1,
                // then progress 1, then 0.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // showWrongAnswer touches views, so it runs on the UI thread.
                            // roundEnded is checked again there, because a tap may have ended the
                            // round in the meantime.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        timedOut = true;

                                        showWrongAnswer();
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
     * Advances the round counter and resets the index to 0 so showNextItem starts at key 1. Round
     * 1 asks month shifts, round 2 day shifts, and round 3 two-step relative dates. The loop value
     * 1 to 3 picks a builder variant with larger or backward offsets.
     */
    private void setupRound() {
        ++currentRound;
        currentItemIndex = 0;
        questionItems.clear();

        if (currentRound == 1) {
            lastItemIndex = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneTime;

            for (int i = 1; i < 4; i++) {
                questionItems.put(i, buildMonthOffsetQuestion(i));
            }
        } else if (currentRound == 2) {
            lastItemIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoTime;
            for (int i = 1; i < 4; i++) {
                questionItems.put(i, buildDayOffsetQuestion(i));
            }
        } else if (currentRound == 3) {
            lastItemIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundThreeTime;
            for (int i = 1; i < 4; i++) {
                questionItems.put(i, buildRelativeDateQuestion(i));
            }
        }

        roundText = getRoundText();

        // Clears the wrong view, prompt text and prompt flag left over from a previous failure.
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        tapPromptShown = false;
    }

    /**
     * Day 2 to 25 exists in every month, so setting day and month never rolls over; the year comes
     * from the current time. Variant 1 moves 4 to 12 months forward, variant 2 moves 15 to 25
     * forward, and variant 3 moves 20 to 30 back. Calendar.add carries into other years, so the
     * answer is the month index shifted modulo 12; e.g. November (10) plus 5 months gives April
     * (3).
     */
    private QuestionItem buildMonthOffsetQuestion(int option) {
        int day = randomInRange(2, 25);

        int month = randomInRange(0, 11);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.HOUR, 10);

        String question;

        if (option == 1) {
            int offset = randomInRange(4, 12);

            String date = day + " " + monthNames.get(month);

            question = getString(R.string.level83_if_today_is_what_will_be_after_months_format);

            question = String.format(question, date, offset);

            c.add(Calendar.MONTH, offset);

        } else if (option == 2) {
            int offset = randomInRange(15, 25);

            String date = day + " " + monthNames.get(month);

            question = getString(R.string.level83_if_today_is_what_will_be_after_months_format);

            question = String.format(question, date, offset);

            c.add(Calendar.MONTH, offset);

        } else {
            int offset = randomInRange(20, 30);

            String date = day + " " + monthNames.get(month);

            question = getString(R.string.level83_if_today_is_what_was_months_format);

            question = String.format(question, date, offset);
            c.add(Calendar.MONTH, -offset);

        }

        int correctMonth = c.get(Calendar.MONTH);

        // Distractors are three shuffled months from the eleven that differ from the answer.
        List<Integer> otherMonths = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            if (i != correctMonth) {
                otherMonths.add(i);
            }
        }

        Collections.shuffle(otherMonths);

        String optionA = monthNames.get(correctMonth);
        String optionB = monthNames.get(otherMonths.get(0));
        String optionC = monthNames.get(otherMonths.get(1));
        String optionD = monthNames.get(otherMonths.get(2));

        return new QuestionItem(String.format(question), new String[] {optionA, optionB, optionC, optionD});
    }

    /**
     * Variant 1 adds 20 to 30 days, variant 2 adds 30 to 60, and variant 3 subtracts 50 to 90. The
     * answer is the month of the shifted date; e.g. 20 March plus 30 days is 19 April, so April is
     * correct.
     */
    private QuestionItem buildDayOffsetQuestion(int option) {
        int day = randomInRange(2, 25);

        int month = randomInRange(0, 11);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.HOUR, 10);

        String question;
        if (option == 1) {
            int offset = randomInRange(20, 30);

            String date = day + " " + monthNames.get(month);

            question = getString(R.string.level83_if_today_is_what_will_be_after_days_format);

            question = String.format(question, date, offset);
            c.add(Calendar.DAY_OF_MONTH, offset);

        } else if (option == 2) {
            int offset = randomInRange(30, 60);

            String date = day + " " + monthNames.get(month);

            question = getString(R.string.level83_if_today_is_what_will_be_after_days_format);

            question = String.format(question, date, offset);
            c.add(Calendar.DAY_OF_MONTH, offset);

        } else {
            int offset = randomInRange(50, 90);

            String date = day + " " + monthNames.get(month);

            question = getString(R.string.level83_if_today_is_what_was_days_format);

            question = String.format(question, date, offset);
            c.add(Calendar.DAY_OF_MONTH, -offset);

        }

        int correctMonth = c.get(Calendar.MONTH);

        // Wrong options are months at most 4 away from the correct one
        List<Integer> otherMonths = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            int diff = i - correctMonth;
            if (diff < 0) {
                diff = diff * - 1;
            }
            if (i != correctMonth && diff <= 4) {
                otherMonths.add(i);
            }
        }

        Collections.shuffle(otherMonths);

        String optionA = monthNames.get(correctMonth);
        String optionB = monthNames.get(otherMonths.get(0));
        String optionC = monthNames.get(otherMonths.get(1));
        String optionD = monthNames.get(otherMonths.get(2));

        return new QuestionItem(String.format(question), new String[] {optionA, optionB, optionC, optionD});
    }

    /**
     * Shows a date derived from a hidden base date and asks about a second shift. In variant 1 the
     * shown date is base minus offset days and the answer is base plus offset2 months; e.g. base
     * 10 June, offset 30 shows 11 May, and offset2 15 makes September correct. In variant 2 the
     * shown date is base minus offset months and the answer is base plus offset2 months. In
     * variant 3 the shown date is base plus offset days and the answer is base minus offset2 days.
     */
    private QuestionItem buildRelativeDateQuestion(int option) {
        int day = randomInRange(2, 25);

        int month = randomInRange(0, 11);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());

        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.HOUR, 10);

        String question;
        if (option == 1) {
            int offset = randomInRange(25, 55);

            c.add(Calendar.DAY_OF_MONTH, -offset);

            String date = c.get(Calendar.DAY_OF_MONTH) + " " + monthNames.get(c.get(Calendar.MONTH));

            // No excluded values are passed, so this draws from 13 to 23 inclusive like
            // randomInRange.
            int offset2 = randomInRangeExcluding(13, 23);

            question = getString(R.string.level83_if_about_x_days_was_what_will_be_after_format);

            question = String.format(question, offset, date, offset2);

            c.add(Calendar.DAY_OF_MONTH, offset);
            c.add(Calendar.MONTH, offset2);
        } else if (option == 2) {
            int offset = randomInRange(25, 55);

            c.add(Calendar.MONTH, -offset);

            String date = c.get(Calendar.DAY_OF_MONTH) + " " + monthNames.get(c.get(Calendar.MONTH));

            int offset2 = randomInRangeExcluding(13, 23);

            question = getString(R.string.level83_if_about_x_months_was_what_will_be_after_format);

            question = String.format(question, offset, date, offset2);

            c.add(Calendar.MONTH, offset);
            c.add(Calendar.MONTH, offset2);
        } else {
            int offset = randomInRange(35, 60);

            c.add(Calendar.DAY_OF_MONTH, offset);

            String date = c.get(Calendar.DAY_OF_MONTH) + " " + monthNames.get(c.get(Calendar.MONTH));

            int offset2 = randomInRangeExcluding(61, 80);

            question = getString(R.string.level83_if_after_will_be_after_what_was_format);

            question = String.format(question, offset, date, offset2);

            c.add(Calendar.DAY_OF_MONTH, -offset);
            c.add(Calendar.DAY_OF_MONTH, -offset2);
        }

        int correctMonth = c.get(Calendar.MONTH);

        // Wrong options are months at most 4 away from the correct one
        List<Integer> otherMonths = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            int diff = i - correctMonth;
            if (diff < 0) {
                diff = diff * - 1;
            }
            if (i != correctMonth && diff <= 4) {
                otherMonths.add(i);
            }
        }

        Collections.shuffle(otherMonths);

        String optionA = monthNames.get(correctMonth);
        String optionB = monthNames.get(otherMonths.get(0));
        String optionC = monthNames.get(otherMonths.get(1));
        String optionD = monthNames.get(otherMonths.get(2));

        return new QuestionItem(String.format(question), new String[] {optionA, optionB, optionC, optionD});
    }

    /**
     * Both ends are inclusive: (2, 25) calls nextInt(24), whose 0 to 23 plus 2 gives 2 to 25. max
     * must not be below min, or nextInt throws IllegalArgumentException.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Draws again recursively while the value equals an excluded number, so at least one value in
     * the range must stay allowed.
     */
    private int randomInRangeExcluding(int min, int max, int ... excludedNumbers) {
        int n = randomInRange(min, max);
        for (int i : excludedNumbers) {
            if (n == i) {
                return randomInRangeExcluding(min, max, excludedNumbers);
            }
        }
        return n;
    }

    /**
     * The correct answer is always options[0] by construction; showNextItem relies on that and on
     * there being four options.
     */
    private class QuestionItem {
        private String question;
        private String[] options;
        private String correctAnswer;

        public QuestionItem(String question, String[] options) {
            this.question = question;
            this.options = options;
            this.correctAnswer = options[0];
        }
    }
}
