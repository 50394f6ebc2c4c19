/*
 * Runs a timed quiz level of three rounds in which the player taps one of four cards to pick the
 * answer that matches a prompt. setupRound builds three RoundQuestion entries keyed 1 to 3, and
 * startRound passes that round's texts to the GameCallback. nextRound then starts the tick timer
 * and shows the first question. Each correct tap either slides in the next question or, after the
 * third, stores the elapsed ticks as the round score. A wrong tap or the timer reaching maxTime
 * ends the round through animateWrongAnswer, and the next tap opens the fail screen; the
 * answerLocked, roundEnded and awaitingRetry flags gate onClick across the timer thread, animation
 * callbacks and taps.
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
import java.util.Collections;
import java.util.Comparator;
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

public class Level32Fragment extends BaseLevelFragment implements View.OnClickListener {
    
    /**
     * Background for a tapped card whose text is not the answer; resolved once when the class
     * loads.
     */
    private static final int wrongColor = ColorUtils.getColor(R.color.red_dark);

    /**
     * Set by each accepted answer tap and cleared only once the next question is fully on screen,
     * so a second tap during the slide transition is ignored.
     */
    private boolean answerLocked;

    private TextView promptView;
    private TextView option1Text, option2Text, option3Text, option4Text;
    private CardView cardView1, cardView2, cardView3, cardView4;
    
    /**
     * Questions of the current round, keyed 1 to questionCount to match questionIndex after
     * showNextQuestion increments it.
     */
    private SparseArray<RoundQuestion> rounds;
    /**
     * Maps slot 0 to 3 onto the four option text views, so questions can be filled and shuffled by
     * index.
     */
    private SparseArray<TextView> optionTexts;
    
    private int questionCount;
    /**
     * Zero after setupRound; showNextQuestion raises it before reading, so during play it runs
     * from 1 to questionCount.
     */
    private int questionIndex;
    
    /**
     * Round time limits expressed in timer ticks rather than milliseconds; their sum is the
     * reference for calculateStars. For a 100 ms tick this gives 220, 240 and 260.
     */
    private final int round1Time = 22000 / tickInterval;
    private final int round2Time = 24000 / tickInterval;
    private final int round3Time = 26000 / tickInterval;
    
    private TextView tapToContinueView;
    private Timer timer;
    /**
     * awaitingRetry is true once the failure animation has finished and a tap should open the fail
     * screen; timedOut selects the time-is-up message over the wrong-answer one.
     */
    private boolean awaitingRetry, timedOut;

    /**
     * Background that marks the card holding the right answer after a failure.
     */
    private static final int correctColor = ColorUtils.getColor(R.color.light_green_bg);

    public Level32Fragment() {
        
    }
    
    /**
     * Inflates and wires the views only on the first call and reuses the cached rootView
     * afterwards, but resets the progress bar and re-reads the arguments on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(rootView == null) {
            initScores();
            levelNumber = 32;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level32, container, false);
            // The root view also listens for clicks, so after a failure a tap anywhere on screen
            // reaches onClick and can open the fail screen.
            rootView.setOnClickListener(this);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }


    /**
     * Looks up the cards, prompt and option views, applies the app font where the view exists, and
     * registers this fragment as the click listener of all four cards.
     */
    private void initViews() {
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        wrongView = rootView.findViewById(R.id.viewWrong);
        cardView1 = rootView.findViewById(R.id.card1);
        cardView2 = rootView.findViewById(R.id.card2);
        cardView3 = rootView.findViewById(R.id.card3);
        cardView4 = rootView.findViewById(R.id.card4);

        rounds = new SparseArray<>();
        optionTexts = new SparseArray<>();
        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        promptView = rootView.findViewById(R.id.text_textView);
        if(promptView != null) {
            promptView.setTypeface(AppPreferences.font);
        }

        option1Text = rootView.findViewById(R.id.textView1);
        if(option1Text != null) {
            option1Text.setTypeface(AppPreferences.font);
        }

        option2Text = rootView.findViewById(R.id.textView2);
        if(option2Text != null) {
            option2Text.setTypeface(AppPreferences.font);
        }

        option3Text = rootView.findViewById(R.id.textView3);
        if(option3Text != null) {
            option3Text.setTypeface(AppPreferences.font);
        }

        option4Text = rootView.findViewById(R.id.textView4);
        if(option4Text != null) {
            option4Text.setTypeface(AppPreferences.font);
        }

        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);
        
        // Slot order here must follow card order, because onClick compares card N against the text
        // of option N.
        optionTexts.put(0, option1Text);
        optionTexts.put(1, option2Text);
        optionTexts.put(2, option3Text);
        optionTexts.put(3, option4Text);
    }

    /**
     * Leaving the level while it is running counts as a failure, so a failed screen explaining
     * that the level cannot be paused is shown.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    /**
     * Scores are elapsed ticks, so lower is better; stars step down from 5 to 1 as the total
     * passes 57, 69, 77 and 89 percent of the summed time limits. For example, with a maximum of
     * 720 ticks a total of 400 is below 410.4 and earns 5 stars, while 650 is at least 640.8 and
     * earns 1.
     */
    @Override
    public void calculateStars() {
        final int maximum = round1Time + round2Time + round3Time;
        final int userScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if(userScore < maximum * 0.57) {
            starCount = 5;
        } else if(userScore < maximum * 0.69) {
            starCount = 4;
        } else if(userScore < maximum * 0.77) {
            starCount = 3;
        } else if(userScore < maximum * 0.89) {
            starCount = 2;
        }
    }

    /**
     * setupRound always increments currentRound, so decrementing first replays the same round,
     * while resetting to 0 restarts the level at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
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

    /**
     * Builds a fresh 250 ms slide from one parent width to the right into place; fillAfter keeps
     * the view at its end position.
     */
    public Animation createSlideInAnimation() {
        final Animation slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideInAnimation.setDuration(250);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(true);
        return slideInAnimation;
    }

    /**
     * Prepares the next round's questions and texts before handing the intro message to the
     * callback; the timer starts only later, in nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for the round built by setupRound: resets every card to the accent colour,
     * restarts the timer from tick 0 and shows question 1. showNextQuestion relies on setupRound
     * having reset questionIndex to 0.
     */
    @Override
    public void nextRound() {
        try {
            cardView1.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView2.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView3.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView4.setCardBackgroundColor(ColorUtils.colorAccent);
            startTimer(0);
            showNextQuestion();
            awaitingRetry = false;
            cardView1.startAnimation(createSlideInAnimation());
            cardView2.startAnimation(createSlideInAnimation());
            cardView3.startAnimation(createSlideInAnimation());
            cardView4.startAnimation(createSlideInAnimation());
            promptView.startAnimation(createSlideInAnimation());
            answerLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level32Fragment", true);
        }
    }

    /**
     * Records 56 percent of the round's limit as its score. If all three rounds are passed this
     * way, the total stays at or below 0.56 of the maximum, which is under the 0.57 threshold for
     * 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.56));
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

    /**
     * Advances currentRound and rebuilds the question set. Rounds 1 and 2 use three questions of
     * one kind; round 3 mixes them, with text questions from arrays 3 and 1 around a numeric one.
     * Any other round number leaves the set empty.
     */
    private void setupRound() {
        currentRound += 1;

        questionIndex = 0;
        rounds.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        if(currentRound == 1) {
            questionCount = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
            
            for (int i = 1; i < 4; i++) {
                RoundQuestion roundQuestion = createRound1Question(i);
                rounds.put(i, roundQuestion);
            }
        } else if(currentRound == 2) {
            questionCount = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;

            for (int i = 1; i < 4; i++) {
                RoundQuestion roundQuestion = createRound2Question(i);
                rounds.put(i, roundQuestion);
            }
            
        } else if(currentRound == 3) {
            questionCount = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
            // Keys 1 to 3 fix the order in which showNextQuestion presents these three questions.
            RoundQuestion question3 = createRound1Question(3);
            rounds.put(1, question3);
            RoundQuestion question2 = createRound2Question(2);
            rounds.put(2, question2);
            RoundQuestion question1 = createRound1Question(1);
            rounds.put(3, question1);
        }
        
        // Clears the previous failure state so that a replayed round starts with the overlay
        // hidden and taps accepted.
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        answerLocked = false;
        awaitingRetry = false;
    }

    /**
     * Builds a 200 ms accelerating slide from the current position to one parent width left;
     * fillAfter keeps the view off screen until a slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation() {
        final Animation animationOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        animationOut.setRepeatCount(0);
        animationOut.setDuration(200);
        animationOut.setFillAfter(true);
        animationOut.setInterpolator(new AccelerateInterpolator());
        return animationOut;
    }

    /**
     * Picks one item from each of four index bands of a string array: 0 to 2, two distinct indexes
     * from 3 to 6, and 7 to 9. The answer is chosen by position, the first item or the last, so
     * each array needs at least ten entries ordered so that the bands rank below one another.
     */
    private RoundQuestion createRound1Question(int round) {
        String[] randomizableStrings;

        if(round == 1) {
            randomizableStrings = getResources().getStringArray(R.array.level32_round_1_array_1);
        } else if(round == 2) {
            randomizableStrings = getResources().getStringArray(R.array.level32_round_1_array_2);
        } else {
            randomizableStrings = getResources().getStringArray(R.array.level32_round_1_array_3);
        }
        
        int random1 = randomInt(0, 2);
        int random2 = randomInt(3, 6);
        // Redraws until the index differs from random2, so the two middle options never repeat the
        // same entry. Each draw matches with chance 1 in 4.
        int random3 = randomUniqueInt(3, 6, random2);
        int random4 = randomInt(7, 9);

        String variant1 = randomizableStrings[random1];
        String variant2 = randomizableStrings[random2];
        String variant3 = randomizableStrings[random3];
        String variant4 = randomizableStrings[random4];

        // The flag picks both the prompt and the answer: true asks for the last-band item
        // variant4, false for the first-band item variant1.
        boolean isRotated = random.nextBoolean();
        String answer = isRotated ? variant4 : variant1;
        String prompt = isRotated ? getString(R.string.level32_rule_round_1_longest) : getString(R.string.level32_rule_round_1_smallest);
        return new RoundQuestion(prompt, new String[] {variant1, variant2, variant3, variant4}, answer);
    }

    /**
     * Builds four large numbers, sorts them ascending and takes the largest or smallest as the
     * answer depending on a coin flip; the round argument is not used.
     */
    private RoundQuestion createRound2Question(int round) {
        // Each value is a factor from 214748364 to 536870911 times a factor from 50 to 300, so it
        // lies between 10,737,418,200 and 161,061,273,300 and needs a long.
        long variant1 = randomUniqueLong(214748364, 536870911);
        long variant2 = randomUniqueLong(214748364, 536870911);
        long variant3 = randomUniqueLong(214748364, 536870911);
        long variant4 = randomUniqueLong(214748364, 536870911);

        List<Long> list = new ArrayList<>(4);
        list.add(variant1);
        list.add(variant2);
        list.add(variant3);
        list.add(variant4);

        Collections.sort(list, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                // Orders ascending, so index 0 holds the smallest value and index 3 the largest.
                return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
            }
        });

        boolean isRotated = random.nextBoolean();
        String prompt = isRotated ? getString(R.string.level32_rule_round_2_longest) :  getString(R.string.level32_rule_round_2_smallest);
        // The options are stored in sorted order; only showNextQuestion moves them on screen.
        return new RoundQuestion(prompt, new String[] {String.valueOf(list.get(0)), String.valueOf(list.get(1)), String.valueOf(list.get(2)), String.valueOf(list.get(3))}, String.valueOf(isRotated ? list.get(3) : list.get(0)));

    }

    /**
     * Both bounds are inclusive: randomInt(3, 6) calls nextInt(4), which returns 0 to 3, and
     * adding 3 gives 3 to 6.
     */
    private int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    // Product of two random ints; retried while it hits an excluded value
    private long randomUniqueLong(int min, int max, int ... exclude) {
        // The cast applies to the first factor, so the multiply runs in 64 bits; in int, 536870911
        // times 300 would overflow.
        long antiquePrice = (long) randomInt(min, max) * randomInt(50, 300);

        for (int item : exclude) {
            if(antiquePrice == item) {
                return randomUniqueLong(min, max, exclude);
            }
        }

        return antiquePrice;
    }

    /**
     * Draws from the inclusive range and recurses until the value matches none of the exclusions;
     * the range must hold at least one value that is not excluded, or the recursion never ends.
     */
    private int randomUniqueInt(int min, int max, int ... exclude) {
        int value = randomInt(min, max);

        for (int item : exclude) {
            if(value == item) {
                return randomUniqueInt(min, max, exclude);
            }
        }

        return value;
    }
    
    /**
     * Holds one question; answer must equal the text of one of the four options, because
     * correctness is judged by comparing it with the text shown on the tapped card.
     */
    private class RoundQuestion {
        public RoundQuestion(String prompt, String[] options, String answer) {
            this.prompt = prompt;
            this.options = options;
            this.answer = answer;
        }

        private String prompt;
        private String[] options;
        private String answer;
    }
    
    /**
     * Moves to the next question, fills the four slots in stored order, then swaps the text of
     * slot 0 with a random slot.
     */
    private void showNextQuestion() {
        questionIndex += 1;

        RoundQuestion question = rounds.get(questionIndex);
        promptView.setText(question.prompt);

        for (int i = 0; i < 4; i++) {
            optionTexts.get(i).setText(question.options[i]);
        }

        // Swap the first option with a random slot
        int randomPos = random.nextInt(4);
        // For example, randomPos 2 shows options[0] in slot 2 and options[2] in slot 0; the other
        // two slots keep their stored order.
        if(randomPos != 0) {
            optionTexts.get(randomPos).setText(question.options[0]);
            optionTexts.get(0).setText(question.options[randomPos]);
        }
    }

    /**
     * Only reached by a tap after a failure; timedOut is reset here so a later wrong tap is not
     * reported as a timeout.
     */
    private void showFailScreen() {
        try {
            if(!isAdded()) {
                return;
            }
            if(timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level32Fragment setFailedScreen");
        }
    }
    
    /**
     * Slides the cards and prompt out; the next question is loaded only when the prompt's
     * slide-out ends, so the text never changes while it is visible.
     */
    private void animateNextQuestion() {
        if(!isAdded()) {
            return;
        }
        cardView1.startAnimation(createSlideOutAnimation());
        cardView2.startAnimation(createSlideOutAnimation());
        cardView3.startAnimation(createSlideOutAnimation());
        cardView4.startAnimation(createSlideOutAnimation());

        final Animation animationOut = createSlideOutAnimation();
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                
            }

            // Only the prompt's animation carries listeners; the card animations run in parallel
            // with the same timing, so the prompt's end stands in for all five views.
            @Override
            public void onAnimationEnd(Animation animation) {
                showNextQuestion();
                cardView1.startAnimation(createSlideInAnimation());
                cardView2.startAnimation(createSlideInAnimation());
                cardView3.startAnimation(createSlideInAnimation());
                cardView4.startAnimation(createSlideInAnimation());

                final Animation animationIn = createSlideInAnimation();
                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    // Unlocks answering only after the new question has finished sliding in, which
                    // undoes the lock set in onClick.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        answerLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                promptView.startAnimation(animationIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        promptView.startAnimation(animationOut);
    }

    /**
     * Starts counting from the given tick with one tick every tickInterval, and cancels any
     * previous timer first so that two tasks never advance elapsedTicks together.
     */
    private void startTimer(int time) {
        answerLocked = false;
        roundEnded = false;

        elapsedTicks = time;
        progressBar.setMax(maxTime);
        if(timer != null) timer.cancel();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // Runs on the timer thread; roundEnded or isStopped, set by a finished round or a
                // release, stops the task at its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Reaching the limit counts as a wrong answer: the bar is cleared and the failure
                // is shown on the UI thread.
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
                                // roundEnded is checked again here because a last correct tap may
                                // have ended the round between the tick and this runnable.
                                @Override
                                public void run() {
                                    if(!roundEnded) {
                                        animateWrongAnswer();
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
     * Ends the round, marks the card showing the answer with correctColor and runs the bounce
     * animation. When the bounce ends, the tap-to-continue text drops in and awaitingRetry lets
     * the next tap open the fail screen.
     */
    private void animateWrongAnswer() {
        try {
            if(!isAdded()) {
                return;
            }

            roundEnded = true;
            wrongView.bringToFront();

            if(rounds.get(questionIndex).answer.equals(option1Text.getText().toString())) {
                cardView1.setCardBackgroundColor(correctColor);
            } else if(rounds.get(questionIndex).answer.equals(option2Text.getText().toString())) {
                cardView2.setCardBackgroundColor(correctColor);
            } else if(rounds.get(questionIndex).answer.equals(option3Text.getText().toString())) {
                cardView3.setCardBackgroundColor(correctColor);
            } else if(rounds.get(questionIndex).answer.equals(option4Text.getText().toString())) {
                cardView4.setCardBackgroundColor(correctColor);
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                // Without an activity the retry prompt cannot be shown, so awaitingRetry stays
                // false and taps are ignored.
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded()) {
                            return;
                        }

                        if (getActivity() == null) {
                            awaitingRetry = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.DropOut);
                        composer.duration(1500);
                        composer.playOn(tapToContinueView);
                        awaitingRetry = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment animateWrong");
        }
    }

    /**
     * Drops the views and callback, and sets roundEnded so that a timer task still running stops
     * at its next tick even if the cancel below fails.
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

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the callback from the host only if none is set, so a callback already assigned is
     * never replaced.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Steps run in this order: after a failure only the retry tap is handled; the throttle and the
     * lock then reject rapid or repeated taps before the tapped card's text is checked.
     */
    @Override
    public void onClick(View v) {
        try {
            if(roundEnded) {
                if(awaitingRetry) {
                    showFailScreen();
                }
                return;
            }

            if(!ClickThrottle.isIntervalElapsed()) {
                return;
            }

            if(answerLocked) {
                return;
            }

            answerLocked = true;

            final boolean isCorrect;
            if(v.getId() == R.id.card1) {
                isCorrect = (rounds.get(questionIndex).answer.equals(option1Text.getText().toString()));
                if(!isCorrect) {
                    cardView1.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.Shake);
                    composer.duration(1000);
                    composer.playOn(cardView1);
                }
            } else if(v.getId() == R.id.card2) {
                isCorrect = (rounds.get(questionIndex).answer.equals(option2Text.getText().toString()));
                if(!isCorrect) {
                    cardView2.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.Shake);
                    composer.duration(1000);
                    composer.playOn(cardView2);
                }
            } else if(v.getId() == R.id.card3) {
                isCorrect = (rounds.get(questionIndex).answer.equals(option3Text.getText().toString()));
                if(!isCorrect) {
                    cardView3.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.Shake);
                    composer.duration(1000);
                    composer.playOn(cardView3);
                }
            } else if(v.getId() == R.id.card4) {
                isCorrect = (rounds.get(questionIndex).answer.equals(option4Text.getText().toString()));
                if(!isCorrect) {
                    cardView4.setCardBackgroundColor(wrongColor);
                    AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.Shake);
                    composer.duration(1000);
                    composer.playOn(cardView4);
                }
            } else {
                answerLocked = false;
                return;
            }
            
            // The third correct answer stops the timer and stores elapsedTicks as the round score;
            // the last round then goes to star rating and the success screen, and earlier rounds
            // go to the next round's intro.
            if (isCorrect) {
                if (questionIndex == questionCount) {

                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }

                } else {
                    animateNextQuestion();
                }
            } else {
                // The timer is stopped before the failure animation so that it cannot also fire a
                // timeout for the same question.
                timer.cancel();
                animateWrongAnswer();
            }

        } catch (Throwable e) {

        }
    }

    /**
     * Same rule as the Context variant, for hosts that call the Activity overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
