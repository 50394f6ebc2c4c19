/*
 * Runs a timed four-round multiple-choice level in which each question shows four multiplication
 * expressions and the player must tap the card matching the round's rule. prepareRound fills
 * rounds with five Round objects from three ordered pools, and startRound asks the host callback
 * to show the round's intro message. nextRound starts the tick timer and slides the first question
 * in, and onClick then moves through the questions with animateNextQuestion. A wrong tap or the
 * timer running out goes through animateWrongAnswer, and a later tap opens the failure screen. The
 * elapsed ticks of each finished round are stored in roundScores, and calculateStars turns their
 * total into a star rating after the last round.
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
import androidx.core.util.Pair;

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
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class Level208Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The red colour marks a card the player tapped wrongly; the green colour shows which card
     * held the correct answer after a failure.
     */
    private static final int redColor = ColorUtils.getColor(R.color.red_dark);
    private static final int greenColor = ColorUtils.getColor(R.color.light_green_bg);

    /**
     * Questions of the current round, keyed 1..questionCount to match questionIndex; prepareRound
     * clears and refills it at the start of every round.
     */
    private SparseArray<Round> rounds;
    /**
     * Maps the loop index 0..3 to the four answer TextViews so showNextQuestion can fill them in
     * one loop.
     */
    private SparseArray<TextView> answerViews;

    private TextView counterText, questionText,
            answerText1, answerText2, answerText3, answerText4;
    private CardView cardView1, cardView2, cardView3, cardView4;
    private Timer timer;
    /**
     * questionIndex is the key of the shown question in rounds; it is 0 only between prepareRound
     * and the first showNextQuestion.
     */
    private int questionCount, questionIndex;
    /**
     * Set when a card tap is accepted and cleared once the next question has slid in, so taps made
     * during the transition are ignored.
     */
    private boolean inputLocked;
    /**
     * Set only by the timer's timeout path, and read by showFailedScreen to choose the "time is
     * up" message instead of the wrong-answer message.
     */
    private boolean timedOut;
    /**
     * Becomes true only after the wrong-answer animation has finished, so a tap on an ended round
     * opens the failure screen only after that.
     */
    private boolean failedReady;


    /**
     * Per-round limits in ticks; for example, with a 100 ms tickInterval round 1 allows 35000 /
     * 100 = 350 ticks.
     */
    private final int timeRound1 = 35000 / tickInterval;
    private final int timeRound2 = 50000 / tickInterval;
    private final int timeRound3 = 40000 / tickInterval;
    private final int timeRound4 = 50000 / tickInterval;

    /**
     * Each pool is listed in ascending order of product, so a higher index always means a larger
     * product; the round builders depend on this order.
     */
    private List<Pair<String, String>> smallestPool;
    private List<Pair<String, String>> longestPool;
    private List<Pair<String, String>> mixedPool;

    /**
     * Moves to the next round and rebuilds its five questions, texts and time limit; restartRound
     * sets currentRound first so that this increment lands on the intended round.
     */
    private void prepareRound() {
        currentRound++;
        questionIndex = 0;
        // Clearing drops the previous round's questions; every branch below then fills keys 1..5.
        rounds.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            questionCount = (5);
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeRound1;
            for (int i = 1; i <= questionCount; i++) {
                rounds.put(i, buildSmallestRound(i));
            }
        } else if (currentRound == 2) {
            questionCount = (5);
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeRound2;
            for (int i = 1; i <= questionCount; i++) {
                rounds.put(i, buildLongestRound(i));
            }
        } else if (currentRound == 3) {
            questionCount = 5;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeRound3;
            for (int i = 1; i <= questionCount; i++) {
                rounds.put(i, buildMixedRound(i));
            }
        } else {
            questionCount = 5;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeRound4;
            // The last round mixes question types; the numbers passed here have no effect on which
            // question is built.
            rounds.put(1, buildMixedRound(3));
            rounds.put(2, buildSmallestRound(10));
            rounds.put(3, buildLongestRound(20));
            rounds.put(4, buildSmallestRound(30));
            rounds.put(5, buildLongestRound(40));
        }
        // These resets take away the previous round's failure state, so the first tap of the new
        // round is handled as an answer and does not open the failure screen.
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        inputLocked = false;
        failedReady = false;
    }


    /**
     * Builds a question whose answer is the smallest product: four distinct pool indices are
     * drawn, sorted, and the lowest index is the answer. For example, indices {5,1,7,2} sort to
     * {1,2,5,7}, which gives "3 x 2", "2 x 4", "4 x 4", "5 x 4" with the answer "3 x 2".
     */
    private Round buildSmallestRound(int round) {
        List<Integer> ints = new ArrayList<>();
        int count = smallestPool.size();
        for (int i = 0; i < count; i++) ints.add(i);
        Collections.shuffle(ints);
        List<Integer> usable = new ArrayList<>();
        usable.add(ints.get(0));
        usable.add(ints.get(1));
        usable.add(ints.get(2));
        usable.add(ints.get(3));
        // Sorting puts the smallest product at position 0, because the pool is ordered by product;
        // taking first and second forms alternately only changes which side each factor is written
        // on.
        Collections.sort(usable);

        String rule = getString(R.string.level32_rule_round_2_smallest);
        return new Round(rule, new String[]{
                smallestPool.get(usable.get(0)).first, smallestPool.get(usable.get(1)).second, smallestPool.get(usable.get(2)).first, smallestPool.get(usable.get(3)).second
        }, smallestPool.get(usable.get(0)).first);
    }

    private Round buildLongestRound(int round) {
        List<Integer> ints = new ArrayList<>();
        int count = longestPool.size();
        for (int i = 0; i < count; i++) ints.add(i);
        Collections.shuffle(ints);
        List<Integer> usable = new ArrayList<>();
        usable.add(ints.get(0));
        usable.add(ints.get(1));
        usable.add(ints.get(2));
        usable.add(ints.get(3));
        Collections.sort(usable);

        String rule = getString(R.string.level32_rule_round_2_longest);
        // The answer is the entry at the highest drawn index, which is the largest product in
        // longestPool; the four products differ, so the answer text matches exactly one choice.
        return new Round(rule, new String[]{
                longestPool.get(usable.get(0)).first, longestPool.get(usable.get(1)).second, longestPool.get(usable.get(2)).first, longestPool.get(usable.get(3)).second
        }, longestPool.get(usable.get(3)).second);
    }

    /**
     * Same drawing as the other builders over mixedPool, but a coin flip decides whether the rule
     * asks for the highest-index (largest) or lowest-index (smallest) entry. The pool needs at
     * least four entries or ints.get(3) throws.
     */
    private Round buildMixedRound(int round) {
        List<Integer> ints = new ArrayList<>();
        int count = mixedPool.size();
        for (int i = 0; i < count; i++) ints.add(i);
        Collections.shuffle(ints);
        List<Integer> usable = new ArrayList<>();
        usable.add(ints.get(0));
        usable.add(ints.get(1));
        usable.add(ints.get(2));
        usable.add(ints.get(3));
        Collections.sort(usable);

        String rule;
        String answer;
        // The rule text and the answer are chosen from the same branch, so the prompt always
        // agrees with the stored answer.
        boolean shouldLongest = random.nextBoolean();
        if (shouldLongest) {
            rule = getString(R.string.level32_rule_round_2_longest);
            answer = mixedPool.get(usable.get(3)).second;
        } else {
            rule = getString(R.string.level32_rule_round_2_smallest);
            answer = mixedPool.get(usable.get(0)).first;
        }
        return new Round(rule, new String[]{
                mixedPool.get(usable.get(0)).first, mixedPool.get(usable.get(1)).second, mixedPool.get(usable.get(2)).first, mixedPool.get(usable.get(3)).second
        }, answer);
    }


    /**
     * Slides a view one full parent width to the left in 200 ms, speeding up as it goes.
     */
    private Animation slideOutToLeft() {
        Animation hide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0);
        hide.setRepeatCount(0);
        hide.setDuration(200);
        // fillAfter keeps the cards off-screen after the slide-out, until slideInFromRight
        // replaces the animation.
        hide.setFillAfter(true);
        hide.setInterpolator(new AccelerateInterpolator());
        return hide;
    }

    /**
     * Reports the failure to the host, with the message depending on whether the timer ran out; it
     * does nothing if the fragment has been detached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            // Resetting here means a later failure is reported as a wrong answer unless the timer
            // sets the flag again.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level208Fragment setFailedScreen");
        }
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms, slowing down as it arrives.
     */
    private Animation slideInFromRight() {
        Animation show;
        show = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        show.setDuration(250);
        show.setInterpolator(new DecelerateInterpolator());
        show.setFillAfter(true);
        return show;
    }

    /**
     * Moves to the next question: all four cards and the question text slide out together, then
     * the content is swapped and everything slides back in. Input stays locked, from the tap in
     * onClick, until the question text's slide-in ends.
     */
    private void animateNextQuestion() {
        if (!isAdded()) return;
        cardView1.startAnimation(slideOutToLeft());
        cardView2.startAnimation(slideOutToLeft());
        cardView3.startAnimation(slideOutToLeft());
        cardView4.startAnimation(slideOutToLeft());
        // A separate slide-out instance is made for the question text so that only one listener
        // drives the swap; it has the same 200 ms length as the card animations, which therefore
        // end together.
        Animation show = slideOutToLeft();
        show.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The content is swapped while the views are off-screen, so the player never sees
                // the old cards with the new text.
                showNextQuestion();
                cardView1.startAnimation(slideInFromRight());
                cardView2.startAnimation(slideInFromRight());
                cardView3.startAnimation(slideInFromRight());
                cardView4.startAnimation(slideInFromRight());
                Animation innerShow = slideInFromRight();
                innerShow.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Unlocking only after the slide-in ends stops a fast tap from being
                        // judged against a question that is still moving.
                        inputLocked = false;
                    }
                });
                questionText.startAnimation(innerShow);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        questionText.startAnimation(show);
    }

    /**
     * Pausing this level counts as a failure, and the host is told why.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }


    /**
     * Stars come from the total ticks used over all four rounds, compared with fractions of the
     * total allowed. With a 100 ms tick the allowance is 350 + 500 + 400 + 500 = 1750, so under
     * 997.5 ticks gives 5 stars, under 1207.5 gives 4, under 1347.5 gives 3, under 1557.5 gives 2,
     * and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int byTime = timeRound1 + timeRound2 + timeRound3 + timeRound4;
        int timeTook = roundScores.get(1) +
                roundScores.get(2) +
                roundScores.get(3) +
                roundScores.get(4);

        double stars5 = byTime * 0.57;
        double stars4 = byTime * 0.69;
        double stars3 = byTime * 0.77;
        double stars2 = byTime * 0.89;
        starCount = 1;
        if (timeTook < stars5) starCount = 5;
        else if (timeTook < stars4) starCount = 4;
        else if (timeTook < stars3) starCount = 3;
        else if (timeTook < stars2) starCount = 2;
    }


    /**
     * Replays the current round or starts over from round 1; either way it goes through
     * startRound, where prepareRound adds one to currentRound.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Decrementing cancels the increment in prepareRound, so the same round number is
            // played again.
            if (tryAgain)
                currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Builds the round first, so that the header, rule and round text are set before the host
     * shows the intro message.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Looks up all views, applies the app font, wires the card taps to onClick and builds the
     * question pools; it runs once, from the first onCreateView.
     */
    private void bindViews() {
        counterText = rootView.findViewById(R.id.currentItem_textView);
        counterText.setTypeface(AppPreferences.font);

        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);

        wrongView = rootView.findViewById(R.id.viewWrong);

        cardView1 = rootView.findViewById(R.id.card1);
        cardView2 = rootView.findViewById(R.id.card2);
        cardView3 = rootView.findViewById(R.id.card3);
        cardView4 = rootView.findViewById(R.id.card4);

        rounds = new SparseArray<>();
        answerViews = new SparseArray<>();

        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        questionText = rootView.findViewById(R.id.text_textView);
        if (questionText != null)
            questionText.setTypeface(AppPreferences.font);
        answerText1 = rootView.findViewById(R.id.textView1);
        if (answerText1 != null)
            answerText1.setTypeface(AppPreferences.font);
        answerText2 = rootView.findViewById(R.id.textView2);
        if (answerText2 != null)
            answerText2.setTypeface(AppPreferences.font);
        answerText3 = rootView.findViewById(R.id.textView3);
        if (answerText3 != null)
            answerText3.setTypeface(AppPreferences.font);
        answerText4 = rootView.findViewById(R.id.textView4);
        if (answerText4 != null)
            answerText4.setTypeface(AppPreferences.font);

        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        // Only the four cards and the root view send taps here; onClick tells them apart by view
        // id.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        // Keys 0..3 line up with the shuffled choice positions in showNextQuestion.
        answerViews.put(0, answerText1);
        answerViews.put(1, answerText2);
        answerViews.put(2, answerText3);
        answerViews.put(3, answerText4);

        // The products ascend through each list (2, 6, 8 … 20 here), which is what lets the
        // builders pick answers by index alone.
        smallestPool = new ArrayList<>();
        smallestPool.add(new Pair<String, String>("1 x 2", "2 x 1"));
        smallestPool.add(new Pair<String, String>("3 x 2", "2 x 3"));
        smallestPool.add(new Pair<String, String>("4 x 2", "2 x 4"));
        smallestPool.add(new Pair<String, String>("2 x 5", "5 x 2"));
        smallestPool.add(new Pair<String, String>("3 x 4", "4 x 3"));
        smallestPool.add(new Pair<String, String>("4 x 4", "4 x 4"));
        smallestPool.add(new Pair<String, String>("3 x 6", "6 x 3"));
        smallestPool.add(new Pair<String, String>("4 x 5", "5 x 4"));

        longestPool = new ArrayList<>();
        longestPool.add(new Pair<String, String>("3 x 6", "6 x 3"));
        longestPool.add(new Pair<String, String>("4 x 5", "5 x 4"));
        longestPool.add(new Pair<String, String>("2 x 11", "11 x 2"));
        longestPool.add(new Pair<String, String>("4 x 6", "6 x 4"));
        longestPool.add(new Pair<String, String>("5 x 5", "5 x 5"));
        longestPool.add(new Pair<String, String>("3 x 9", "9 x 3"));
        longestPool.add(new Pair<String, String>("4 x 7", "4 x 7"));
        longestPool.add(new Pair<String, String>("5 x 6", "6 x 5"));

        mixedPool = new ArrayList<>();
        mixedPool.add(new Pair<String, String>("2 x 9", "9 x 2"));
        mixedPool.add(new Pair<String, String>("4 x 5", "5 x 4"));
        mixedPool.add(new Pair<String, String>("2 x 11", "11 x 2"));
        mixedPool.add(new Pair<String, String>("4 x 6", "6 x 4"));
        mixedPool.add(new Pair<String, String>("5 x 5", "5 x 5"));
        mixedPool.add(new Pair<String, String>("3 x 9", "9 x 3"));
        mixedPool.add(new Pair<String, String>("4 x 7", "4 x 7"));
        mixedPool.add(new Pair<String, String>("5 x 6", "6 x 5"));
        mixedPool.add(new Pair<String, String>("4 x 8", "8 x 4"));
        mixedPool.add(new Pair<String, String>("6 x 6", "6 x 6"));


    }

    /**
     * Starts play of the prepared round: it clears the red and green highlights left from the last
     * question, starts the timer from tick 0 and slides the first question in.
     */
    @Override
    public void nextRound() {
        try {
            cardView1.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView2.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView3.setCardBackgroundColor(ColorUtils.colorAccent);
            cardView4.setCardBackgroundColor(ColorUtils.colorAccent);
            // The timer is started before the first question is shown, so round time counts from
            // this call.
            startTimer(0);
            showNextQuestion();
            failedReady = false;
            cardView1.startAnimation(slideInFromRight());
            cardView2.startAnimation(slideInFromRight());
            cardView3.startAnimation(slideInFromRight());
            cardView4.startAnimation(slideInFromRight());
            questionText.startAnimation(slideInFromRight());
            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level208Fragment", true);
        }
    }

    /**
     * Records a round as passed with 56% of its time limit, without playing it. For example, 350
     * allowed ticks store 196, which keeps the round below the 57% five-star mark that
     * calculateStars uses.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeRound1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeRound2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeRound3 * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (timeRound4 * 0.56));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level69Fragment");
            } catch (Throwable tEx) {
                Logger.logException(tEx, "Exception in passRoundWithMaximum in Level69Fragment");
            }
        }
    }

    /**
     * Tears down the level: views are released, the host callback is dropped and the timer is
     * stopped.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        // Setting roundEnded makes any timer task that is still running cancel itself on its next
        // tick.
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Shows the next question of the current round in the question and answer views, then updates
     * the progress counter.
     */
    private void showNextQuestion() {
        // Pre-increment: questionIndex starts at 0 after prepareRound, and rounds is keyed
        // 1..questionCount. The first call shows key 1.
        ++questionIndex;
        Round round = rounds.get(questionIndex);
        questionText.setText(round.prompt);
        // Show the choices in random order
        List<String> shuffled = new ArrayList<>();
        Collections.addAll(shuffled, round.choices);
        // The fragment's shared random is used for the shuffle; the answer is found later by text,
        // so its position does not matter.
        Collections.shuffle(shuffled, random);
        for (int i = 0; i < 4; i++)
            answerViews.get(i).setText(shuffled.get(i));

        updateCounter();
    }


    /**
     * Resets the round state and starts a Timer that adds one to elapsedTicks every tickInterval
     * ms, beginning at startTick. When elapsedTicks reaches maxTime, the round fails as a timeout
     * on the UI thread.
     */
    private void startTimer(final int startTick) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startTick;
        progressBar.setMax(maxTime);
        // Cancelling any earlier timer ensures that only one task is counting ticks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The delay of 0 makes the first tick happen at once, so the limit is reached after
        // maxTime - startTick ticks.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A round ended by a tap, or a stopped level, ends the task on its next run.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting the max to 1 and then the progress to 1 and 0 leaves the bar
                        // empty after the time runs out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity act = getActivity();
                        if (act == null) {
                            cancel();
                        } else {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This is checked again on the UI thread because a final
                                    // correct tap may have ended the round after the tick but
                                    // before this runnable ran.
                                    if (!roundEnded) {
                                        animateWrongAnswer();
                                        // It is safe to set this after animateWrongAnswer, because
                                        // failedReady, and with it showFailedScreen, only becomes
                                        // possible when the bounce animation finishes later.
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
     * Shows progress as "index \ count", for example "3 \ 5"; the escaped literal puts one
     * backslash in the text.
     */
    private void updateCounter() {
        counterText.setText(questionIndex + " \\ " + questionCount);
    }

    /**
     * Ends the round as failed: the card holding the answer turns green, the wrong view bounces
     * in, and then the tap-to-continue prompt appears and sets failedReady.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) return;
            // Setting roundEnded first stops the timer task and makes onClick treat the next taps
            // as "continue" taps.
            roundEnded = true;
            wrongView.bringToFront();

            //Show the correct answer
            if (rounds.get(questionIndex).answer.equals(answerText1.getText().toString())) {
                cardView1.setCardBackgroundColor(greenColor);
            } else if (rounds.get(questionIndex).answer.equals(answerText2.getText().toString())) {
                cardView2.setCardBackgroundColor(greenColor);
            } else if (rounds.get(questionIndex).answer.equals(answerText3.getText().toString())) {
                cardView3.setCardBackgroundColor(greenColor);
            } else if (rounds.get(questionIndex).answer.equals(answerText4.getText().toString())) {
                cardView4.setCardBackgroundColor(greenColor);
            }

            // The tap-to-continue prompt is shown only when this animation ends, which keeps the
            // player from skipping straight to the failure screen.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator lastAnimatorSet) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        if (getActivity() == null) {
                            failedReady = false;
                            return;
                        }
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.DropOut);
                        composer.duration(1500L);
                        composer.playOn(tapToContinueView);
                        // From now on, any tap on a card or on the root view goes to
                        // showFailedScreen through onClick.
                        failedReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Level69Fragment animateWrong");
        }
    }

    /**
     * The view tree and the pools are built only on the first call; later calls reuse rootView and
     * only reset the progress bar and apply the arguments again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 208;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level208, container, false);
            // The root view also gets taps, so a tap anywhere can move on from a failed round.
            rootView.setOnClickListener(this);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }


    /**
     * Both onAttach overloads take the host as the game callback only if none is set yet and the
     * host implements GameCallback.
     */
    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        if (callback == null && act instanceof GameCallback)
            callback = (GameCallback) act;
    }

    @Override
    public void onAttach(Context act) {
        super.onAttach(act);
        if (callback == null && act instanceof GameCallback)
            callback = (GameCallback) act;
    }


    /**
     * Handles every tap. On an ended round, a tap can only open the failure screen. Otherwise the
     * tapped card's text is compared with the stored answer, and the result decides between moving
     * on, advancing the round and failing.
     */
    @Override
    public void onClick(View v) {
        try {
            // This check comes before the throttle and the lock, so "continue" taps are never
            // dropped by them.
            if (roundEnded) {
                if (failedReady) showFailedScreen();
                return;
            }
            // Taps that come too soon after the previous one are ignored.
            if (!ClickThrottle.isIntervalElapsed())
                return;
            if (inputLocked) return;

            // Locking happens before the answer is checked, so a second tap during the following
            // animation is ignored.
            inputLocked = true;
            boolean correct;
            if (v.getId() == R.id.card1) {
                correct = rounds.get(questionIndex).answer.equals(answerText1.getText().toString());
                if (!correct) {
                    cardView1.setCardBackgroundColor(redColor);
                    AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.Shake);
                    composer.duration(1000L);
                    composer.playOn(cardView1);
                }
            } else if (v.getId() == R.id.card2) {
                correct = rounds.get(questionIndex).answer.equals(answerText2.getText().toString());
                if (!correct) {
                    cardView2.setCardBackgroundColor(redColor);
                    AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.Shake);
                    composer.duration(1000L);
                    composer.playOn(cardView2);
                }
            } else if (v.getId() == R.id.card3) {
                correct = rounds.get(questionIndex).answer.equals(answerText3.getText().toString());
                if (!correct) {
                    cardView3.setCardBackgroundColor(redColor);
                    AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.Shake);
                    composer.duration(1000L);
                    composer.playOn(cardView3);
                }
            } else if (v.getId() == R.id.card4) {
                correct = rounds.get(questionIndex).answer.equals(answerText4.getText().toString());
                if (!correct) {
                    cardView4.setCardBackgroundColor(redColor);
                    AnimationHelper.AnimationBuilder composer = AnimationHelper.with(AnimationType.Shake);
                    composer.duration(1000L);
                    composer.playOn(cardView4);
                }
            } else {
                // A tap on the root view during play is not an answer, so the lock is undone here.
                inputLocked = false;
                return;
            }

            if (correct) {
                // The last question finishes the round: the timer is stopped and the elapsed ticks
                // become this round's score.
                if (questionIndex == questionCount) {
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // startRound calls prepareRound, which unlocks input and loads the next
                        // round's questions, and then shows its intro.
                        startRound();
                    }
                } else {
                    // animateNextQuestion unlocks input when its slide-in ends.
                    animateNextQuestion();
                }
            } else {
                // The timer is stopped first so the timeout path cannot report a second failure
                // for the same round.
                timer.cancel();
                animateWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.logException(t, "onclickLevel69Fragment");
        }
    }


    /**
     * One question: the rule text shown as the prompt, the four choices in pool order, and the
     * answer text, which equals exactly one choice.
     */
    public static class Round {
        private String prompt;
        private String[] choices;
        private String answer;

        public Round(String prompt, String[] choices, String answer) {
            this.prompt = prompt;
            this.choices = choices;
            this.answer = answer;
        }
    }
}
