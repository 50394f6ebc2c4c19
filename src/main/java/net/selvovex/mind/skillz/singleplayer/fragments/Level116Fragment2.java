/*
 * Runs a four-round timed quiz in which each shown image has a whole-number answer that the player
 * types on an on-screen numpad. startRound prepares the round and shows the rule message,
 * nextRound builds and shuffles that round's image pool, starts the tick timer and shows the first
 * image, and checkAnswer either slides in the next image, closes the round or starts the failure
 * animation. The timer thread, the numpad and the animation listeners share state through the
 * roundEnded, transitioning and wrongAnimationDone flags. Each round's elapsed ticks go into
 * roundScores, and calculateStars turns their sum into a star rating.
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
 * One level fragment that is both the click listener of its root view and the owner of the numpad
 * listeners, so any tap after a failure can open the failed screen.
 */
public class Level116Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * One quiz entry: the drawable shown to the player and the number that counts as the correct
     * typed answer.
     */
    public static class Level116Item {
        public int drawableRes;
        public int answer;

        public Level116Item(int drawableRes, int answer) {
            this.drawableRes = drawableRes;
            this.answer = answer;
        }
    }

    /**
     * Per-round limits measured in timer ticks, not milliseconds, so they can be compared directly
     * with elapsedTicks and roundScores.
     */
    private final int timeLimitRound1, timeLimitRound2, timeLimitRound3, timeLimitRound4;
    private Timer timer;
    /**
     * Set by the timer when the limit is reached, so showFailedScreen reports "time is up" instead
     * of comparing typed and correct answers; reset after each failed screen.
     */
    private boolean timedOut;
    private List<Level116Item> items;
    /**
     * Position of the shown item in the shuffled list; it runs from 1 to itemCount within a round
     * because showNextItem increments it before use.
     */
    private int itemIndex;
    private TextView currentItemView;
    private int itemCount;
    private EditText answerEditText;
    private Level43SymbolItem symbolItem;
    private View symbolLayout;
    private TextView correctAnswerView;
    /**
     * Becomes true only once the wrong-answer bounce has finished; from then on a numpad or
     * background tap opens the failed screen.
     */
    private boolean wrongAnimationDone;
    private TextView titleTextView;
    /**
     * True while the slide-out/slide-in swap is running, so checkAnswer cannot judge an answer
     * against an item that is about to change.
     */
    private boolean transitioning;
    private TextView tapToContinueView;

    /**
     * Converts seconds to ticks with integer division; if tickInterval were 100 ms, round 1 would
     * get 30000 / 100 = 300 ticks.
     */
    public Level116Fragment2() {
        timeLimitRound1 = (30 * 1000) / tickInterval;
        timeLimitRound2 = (38 * 1000) / tickInterval;
        timeLimitRound3 = (50 * 1000) / tickInterval;
        timeLimitRound4 = (60 * 1000) / tickInterval;
    }

    /**
     * Routes every numpad tap: after a finished wrong animation, any key opens the failed screen,
     * and after the round ends keys are ignored; otherwise OK submits, Del removes one digit and
     * any other card appends its label.
     */
    private void onNumpadClick(View button) {
        if(wrongAnimationDone) {
            showFailedScreen();
            return;
        } else if(roundEnded) {
            return;
        }

        // Only CardView keys carry a label, so taps on other children do nothing.
        if(!(button instanceof CardView)) {
            return;
        }

        CardView cardView = (CardView) button;
        // The key's label is read from its first child, so a card whose first child is not a
        // TextView would fail the cast and end up in the catch below.
        TextView numPadTextView = (TextView) cardView.getChildAt(0);
        String number = "" + numPadTextView.getText();
        String boardNumber = "" + answerEditText.getText();

        try {
            int cardViewId = cardView.getId();
            if(cardViewId == R.id.cardOK) {
                checkAnswer();
            } else if(cardViewId == R.id.cardDel) {
                // Del on an empty field leaves it unchanged instead of calling substring with a
                // negative end.
                if(boardNumber.length()>0) {
                    boardNumber = boardNumber.substring(0, boardNumber.length()-1);
                    answerEditText.setText(boardNumber);
                }
            } else {
                answerEditText.setText(boardNumber + number);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in clickedNum Level116Fragment");
        }
    }

    /**
     * Moves the view from one parent width to the right back to its place in 250 ms, decelerating;
     * fillAfter keeps it at the end position.
     */
    public Animation createSlideInAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    private void initViews() {
        currentItemView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemView);
        answerEditText = (EditText) rootView.findViewById(R.id.editText);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        symbolItem = (Level43SymbolItem) rootView.findViewById(R.id.symbolItem);
        symbolLayout = rootView.findViewById(R.id.symbolLayout);
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        titleTextView = (TextView) rootView.findViewById(R.id.text_textView);
        if(titleTextView != null)
            titleTextView.setTypeface(AppPreferences.font);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueView.setTypeface(AppPreferences.font);
        correctAnswerView = (TextView) rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerView.setTypeface(AppPreferences.font);
        final LinearLayout numPad = (LinearLayout) rootView.findViewById(R.id.numpad);

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View numView) {
                onNumpadClick(numView);
            }
        };

        // Attaches the same listener to every key in every row, so the digit handling depends only
        // on each card's label and id.
        for (int i = 0; i < numPad.getChildCount(); i++) {
            View rowLinear = numPad.getChildAt(i);

            // Children that are not rows are skipped, but they still count toward i, which the
            // long-press check below relies on.
            if (!(rowLinear instanceof LinearLayout)) continue;

            LinearLayout linearLayout = (LinearLayout) rowLinear;

            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                View numButton = linearLayout.getChildAt(j);
                numButton.setOnClickListener(onClickListener);

                // long press on the first key of the fourth row clears the input
                if (i == 3 && j == 0) {
                    numButton.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            answerEditText.setText("");
                            return true;
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the input and shows the next item's image and the "index \ count" counter; in round 4
     * it also starts spinning the symbol.
     */
    private void showNextItem() {
        try {
            answerEditText.setText("");
            answerEditText.clearComposingText();

            // Returns after clearing but before advancing when the fragment is detached, so
            // itemIndex still matches the shown image.
            if (!isAdded()) return;

            // Incrementing first means the first shown item is index 1 and index 0 of the shuffled
            // list is never shown, so each pool must hold at least itemCount + 1 entries.
            itemIndex++;

            Activity activity = getActivity();
            if(activity == null) return;

            symbolItem.clearAnimation();

            Logger.logTrace("settingImageResource: " + items.get(itemIndex).drawableRes);
            symbolItem.setImageResource(items.get(itemIndex).drawableRes);
            // The Java literal holds a single backslash, so the counter reads like "2 \ 3".
            currentItemView.setText(itemIndex + " \\ " + itemCount);

            // Only round 4 rotates the image: one turn every 3 s, forever, starting 1.5 s after
            // display; clearAnimation above stops the previous spin.
            if(currentRound>3) {
                RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(3000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setRepeatMode(Animation.RESTART);
                rotateAnimation.setStartOffset(1500);
                rotateAnimation.setInterpolator(new LinearInterpolator());
                rotateAnimation.setFillEnabled(false);
                rotateAnimation.setFillAfter(false);

                symbolItem.startAnimation(rotateAnimation);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level116Fragment nextItem");
        }
    }

    /**
     * Advances currentRound and resets the per-round state; nextRound later uses the incremented
     * number to pick the item pool.
     */
    private void setupRound() {
        try {
            currentRound++;
            itemIndex = 0;
            transitioning = false;
            tapToContinueView.setVisibility(View.INVISIBLE);
            correctAnswerView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level116_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            // Every round asks for 3 correct answers; only the header and time limit change, and a
            // round number above 4 keeps the previous values.
            if(currentRound==1) {
                itemCount = 3;
                headerText = getLevelTitle();
                maxTime = timeLimitRound1;
            } else if(currentRound==2) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
            } else if(currentRound==3) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
            } else if(currentRound==4) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound4;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);

            wrongAnimationDone = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level116Framgent nextRules()");
        }
    }

    /**
     * Compares the typed number with the current item and either advances, finishes the round or
     * level, or starts the failure animation.
     */
    private void checkAnswer() {

        // Ignores OK while a round is over or a slide transition is running, so one answer cannot
        // be counted twice.
        if(roundEnded || transitioning) return;

        int answer = -1;
        boolean isCorrect;

        try {
            // An empty or non-numeric entry keeps -1, which matches none of the answers listed in
            // nextRound, so it counts as wrong.
            answer = Integer.parseInt(answerEditText.getText().toString());
        } catch (Throwable ignored) {}

        isCorrect = items.get(itemIndex).answer == answer;

        if(isCorrect) {
            // itemIndex reaches itemCount on the last item, so with itemCount 3 the third correct
            // answer closes the round.
            if(itemIndex == itemCount) {
                roundEnded = true;
                timer.cancel();
                // The round's score is the number of ticks used, so lower is better in
                // calculateStars.
                roundScores.put(currentRound, elapsedTicks);
                if(currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Starts the next round's setup and rule message; the timer stays cancelled
                    // until nextRound is called.
                    startRound();
                }
            } else {
                advanceToNextItem();
            }

        } else {
            animateWrongAnswer();
        }

    }

    /**
     * Moves the view from its place to one parent width to the left in 200 ms, accelerating, and
     * keeps it off-screen until the slide-in replaces it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation;
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, -1.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f, Animation.RELATIVE_TO_PARENT, 0.00f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Reports the failure to the host, using the time-out text when the timer expired and a
     * typed-versus-correct message otherwise.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if(timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                // A blank or non-numeric entry is shown as 0 in the message.
                int answer = 0;
                try {
                    answer = Integer.parseInt(answerEditText.getText().toString());
                } catch (Throwable ignored) {}

                callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.correct_answer_your_answer_format), items.get(itemIndex).answer, answer), "", getRoundText());
            }
            // Clears the flag so a later wrong answer is not reported as a time-out.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Swaps items with a slide: the old image leaves to the left, the image is changed while it is
     * off-screen, and the new one enters from the right.
     */
    private void advanceToNextItem() {

        Logger.logTrace("startAnimation");
        // Set before the animation starts so an OK tapped during the 200 ms slide-out is ignored
        // by checkAnswer.
        transitioning = true;
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logTrace("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Logger.logTrace("onAnimationEnd");
                // Changing the image only after the slide-out ends keeps the player from seeing
                // the new item before it moves in.
                showNextItem();
                symbolLayout.startAnimation(createSlideInAnimation());

                Animation slideInAnimation = createSlideInAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Answers are accepted again only after the listener-bearing slide-in has
                        // fully arrived.
                        transitioning = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbolLayout.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        symbolLayout.startAnimation(animation);
    }

    /**
     * Starts a fixed-rate tick counter from the given value on a background Timer; reaching
     * maxTime triggers the failure animation on the UI thread.
     */
    private void startTimer(int elapsedTime) {
        roundEnded = false;
        this.elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        // Cancels any previous timer so two tasks never increment elapsedTicks at once.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first run has zero delay, so elapsedTicks is already 1 right after the start.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once the round ends or the level is stopped, which is how
                // animateWrongAnswer and onRelease halt it.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // A round that reaches maxTime fails; with a 300-tick limit, tick 300 ends it.
                if(elapsedTicks >= maxTime) {
                    cancel();
                    if(!roundEnded) {
                        // Setting the maximum to 1 and moving through 1 and 0 empties the bar.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();

                        if(activity == null) {
                            cancel();
                            return;
                        }

                        // The failure animation touches views, so it is posted to the UI thread
                        // instead of running on the timer thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!roundEnded) {
                                    animateWrongAnswer();
                                    // roundEnded is checked again here because a correct answer
                                    // may have ended the round between the tick and this UI run.
                                    timedOut = true;
                                }
                            }
                        });


                    }
                }
            }
        },0, tickInterval);
    }

    /**
     * Stops the round and plays the wrong-answer feedback: bounce the wrong marker, then drop in
     * the correct answer, then enable tap-to-continue.
     */
    private void animateWrongAnswer() {
        try {
            if(!isAdded()) return;

            symbolItem.clearAnimation();
            // Ending the round here stops the timer task at its next tick and makes numpad keys do
            // nothing until the animation is done.
            roundEnded = true;

            wrongView.bringToFront();
            // The first listener reveals the correct answer after the bounce; the second marks the
            // animation as done so the next tap opens the failed screen.
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if(!isAdded()) return;

                    correctAnswerView.setVisibility(View.VISIBLE);
                    correctAnswerView.setText(String.format(getString(R.string.correct_answer_was), items.get(itemIndex).answer));
                    AnimationHelper.AnimationBuilder correctAnswerAnimation = AnimationHelper.with(AnimationType.DropOut);
                    correctAnswerAnimation.duration(1500L);
                    correctAnswerAnimation.playOn(correctAnswerView);

                }
            }, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded()) return;

                        Activity activity = getActivity();
                        if(activity == null) {
                            wrongAnimationDone = false;
                            return;
                        }

                        // Without an activity the flag stays false and taps are not turned into
                        // the failed screen.
                        wrongAnimationDone = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level116Fragment");
        }
    }

    /**
     * Pausing this level counts as a failure and reports it to the host at once.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Sums the four round limits and the four recorded tick scores; with 100 ms ticks the total is
     * 1780, so under 1068 gives 5 stars, under 1335 gives 4, under 1513 gives 3, under 1602 gives
     * 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int total = timeLimitRound1 + timeLimitRound2 + timeLimitRound3 + timeLimitRound4;
        int actual = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        double actualDouble = actual * 1.0;
        double totalDouble = total * 1.0;
        if (actualDouble < totalDouble * 0.60) starCount = 5;
        else if (actualDouble < totalDouble * 0.75) starCount = 4;
        else if (actualDouble < totalDouble * 0.85) starCount = 3;
        else if (actualDouble < totalDouble * 0.90) starCount = 2;
    }

    /**
     * Try-again steps currentRound back one so setupRound's increment repeats the same round;
     * otherwise it resets to 0 so play restarts at round 1.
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
     * Prepares the round's texts and limits, then asks the host to show the rule message with
     * them.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds the current round's image pool, shuffles it so the order changes on each attempt,
     * starts the timer from zero and shows the first item.
     */
    @Override
    public void nextRound() {
        try {
            if(currentRound==1) {
                items = new ArrayList<>();
                items.add(new Level116Item(R.drawable.ic_level116_r1_4, 4));
                items.add(new Level116Item(R.drawable.ic_level116_r1_5, 5));
                items.add(new Level116Item(R.drawable.ic_level116_r1_6, 6));
                items.add(new Level116Item(R.drawable.ic_level116_r1_7, 7));
                items.add(new Level116Item(R.drawable.ic_level116_r1_8, 8));
                items.add(new Level116Item(R.drawable.ic_level116_r2_11, 11));
                items.add(new Level116Item(R.drawable.ic_level116_r2_13, 13));
                items.add(new Level116Item(R.drawable.ic_level116_r2_14, 14));
                items.add(new Level116Item(R.drawable.ic_level116_r2_16, 16));
                items.add(new Level116Item(R.drawable.ic_level116_r2_16_2, 16));
                items.add(new Level116Item(R.drawable.ic_level116_r2_17, 17));
            } else if(currentRound==2) {
                items = new ArrayList<>();
                items.add(new Level116Item(R.drawable.ic_level116_r3_16, 16));
                items.add(new Level116Item(R.drawable.ic_level116_r3_17, 17));
                items.add(new Level116Item(R.drawable.ic_level116_r3_19, 19));
                items.add(new Level116Item(R.drawable.ic_level116_r3_20, 20));
                items.add(new Level116Item(R.drawable.ic_level116_r3_22, 22));
                items.add(new Level116Item(R.drawable.ic_level116_r3_22_2, 22));
                items.add(new Level116Item(R.drawable.ic_level116_r3_23, 23));
            } else if(currentRound==3) {
                items = new ArrayList<>();
                items.add(new Level116Item(R.drawable.ic_level116_r4_25, 25));
                items.add(new Level116Item(R.drawable.ic_level116_r4_27, 27));
                items.add(new Level116Item(R.drawable.ic_level116_r4_28, 28));
                items.add(new Level116Item(R.drawable.ic_level116_r4_30, 30));
                items.add(new Level116Item(R.drawable.ic_level116_r4_31, 31));
            } else if(currentRound==4) {
                // Round 4 reuses images from the round-3 and round-4 pools; showNextItem rotates
                // them.
                items = new ArrayList<>();
                items.add(new Level116Item(R.drawable.ic_level116_r3_20, 20));
                items.add(new Level116Item(R.drawable.ic_level116_r3_22, 22));
                items.add(new Level116Item(R.drawable.ic_level116_r3_23, 23));
                items.add(new Level116Item(R.drawable.ic_level116_r4_25, 25));
                items.add(new Level116Item(R.drawable.ic_level116_r4_27, 27));
                items.add(new Level116Item(R.drawable.ic_level116_r4_28, 28));
                items.add(new Level116Item(R.drawable.ic_level116_r4_30, 30));
                items.add(new Level116Item(R.drawable.ic_level116_r4_31, 31));
            }

            Collections.shuffle(items);
            wrongAnimationDone = false;

            startTimer(0);
            showNextItem();

        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Records 59 % of the current round's limit as its score, just under the 60 % that
     * calculateStars needs for 5 stars; a 300-tick limit stores 177.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                if(currentRound==1) {
                    roundScores.put(1, (int)(timeLimitRound1 * 0.59));
                } else if(currentRound==2) {
                    roundScores.put(2, (int)(timeLimitRound2 * 0.59));
                } else if(currentRound==3) {
                    roundScores.put(3, (int)(timeLimitRound3 * 0.59));
                } else if(currentRound==4) {
                    roundScores.put(4, (int)(timeLimitRound4 * 0.59));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t) {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Releases views, drops the host callback and stops the timer so no tick or animation callback
     * reaches a released fragment.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        // Also makes a still-running timer task cancel itself on its next tick.
        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable ignored) {}
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the host as the game callback only if none is set and the host implements
     * GameCallback; whichever onAttach overload runs first sets it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Background tap handler: only after the wrong-answer animation has finished does a tap open
     * the failed screen.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;
            if (!roundEnded || !wrongAnimationDone) return;
            showFailedScreen();
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level116Fragment");
        }
    }

    /**
     * Inflates and wires the layout only once, keeping rootView across view recreation; the
     * progress bar is reset and the arguments are handled each time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Scores, level number and round count are set up only with the first view, so recreating
        // the view does not reset progress.
        if (rootView == null) {
            initScores();

            levelNumber = 116;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level116, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Arguments are passed to the base class on each view creation, including when rootView is
        // reused.
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Clears any leftover typed answer each time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(answerEditText != null) {
            answerEditText.setText("");
        }
    }

    /**
     * Same rule as the Context overload: an existing callback is kept, and only a GameCallback
     * host is used.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
