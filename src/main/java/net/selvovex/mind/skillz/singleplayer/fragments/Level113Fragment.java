/*
 * Runs a three-round timed matching level. Each step shows a target image and twelve cards filled
 * from the current round's image set, and the player must tap the card carrying the same image.
 * onCreateView builds the views once. startRound prepares the rules through nextRules and asks the
 * callback to show the round message, and nextRound then starts the tick timer and shows the first
 * item. Correct taps bring in a new item until itemsPerRound items are done, and the round's
 * elapsed ticks become its score; a wrong tap or running out of time starts the failure flow. The
 * UI thread and the timer thread share roundEnded, inputLocked and canContinue, which decide which
 * taps count.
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
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;

public class Level113Fragment extends BaseLevelFragment implements View.OnClickListener {

    private Timer timer;

    /**
     * Round time limits in timer ticks, so they share units with elapsedTicks and the progress
     * bar; with a 100 ms tick, 29000 ms becomes 290 ticks.
     */
    private final int round1Duration = 29000 / tickInterval;
    private final int round2Duration = 38000 / tickInterval;
    private final int round3Duration = 45000 / tickInterval;

    private TextView textView;
    private TextView currentItemView;

    private View linearLayout1;
    private Level43SymbolItem symbolView;
    private TextView tapToContinueTextView;
    private List<Level43SymbolItem> cardViews;

    private List<Integer> roundOneImages;
    private List<Integer> roundTwoImages;
    private List<Integer> roundThreeImages;
    private int targetImageRes;

    /**
     * canContinue becomes true only after the wrong-answer bounce ends, so the next tap opens the
     * failure screen; timedOut selects the time-up message instead of the wrong-tap message.
     */
    private boolean canContinue, timedOut;

    /**
     * Blocks taps from a card tap until the following slide-in ends, so one item cannot be
     * answered twice.
     */
    private boolean inputLocked;

    /**
     * Counts the items shown this round, including the current one; nextRules resets it and
     * nextItem increments it.
     */
    private int shownCount;

    private int itemsPerRound;

    /**
     * Slides a view one parent width to the left over 200 ms and keeps the end position, so the
     * view stays off screen until the next animation starts.
     */
    private Animation slideOutLeft()  {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setRepeatCount(0);
        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    /**
     * Both ends are inclusive: randomInRange(0, 11) calls nextInt(12) and returns 0 to 11.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * The isAdded check guards getString, which needs an attached fragment; timedOut is reset so a
     * later wrong tap is not reported as a timeout.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level43_failed),
                        "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * This level cannot be paused, so a blocked pause fails the current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Scores are elapsed ticks, so a lower total earns more stars. Example: limits of 290, 380 and
     * 450 give max 1120; a total of 700 is not below 672 (0.6) but is below 840 (0.75), giving 4
     * stars. Totals at 0.9 of max or above keep 1 star.
     */
    @Override
    public void calculateStars() {
        int max = round1Duration + round2Duration + round3Duration;
        int result = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (result < max * 0.6) {
            starCount = 5;
        } else if (result < max * 0.75) {
            starCount = 4;
        } else if (result < max * 0.85) {
            starCount = 3;
        } else if (result < max * 0.9) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        // startRound goes through nextRules, which increments currentRound, so decrementing first
        // replays the same round, while 0 restarts at round 1. Clearing roundEnded lets taps count
        // again.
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
    public void startRound() {
        // nextRules must run first because it fills headerText, ruleText, tapToContinueText and
        // roundText, which showMessage displays.
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void passRoundWithMaximum() {
        // Stores 59% of the round's limit, just under the 0.6 threshold in calculateStars, so
        // rounds passed this way add up to 5 stars; for example, 290 ticks gives (int) 171.1 =
        // 171.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Duration * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.59));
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
        // Dropping callback and setting roundEnded makes the timer task cancel itself on its next
        // tick, even if the cancel below fails.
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

    @Override
    public void nextRound() {
        // Counts from tick 0 and loads the first item before the views slide in; input opens at
        // once, without waiting for the slide-in to finish.
        try {
            canContinue = false;
            startTimer(0);
            nextItem();
            linearLayout1.startAnimation(slideInFromRight());
            symbolView.startAnimation(slideInFromRight());
            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    private Animation slideInFromRight()  {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(true);
        return slide;
    }

    /**
     * Both views slide out, but only symbolView's animations have listeners. The next item loads
     * once symbolView is off screen, and input unlocks only after its slide-in ends, while
     * linearLayout1 moves alongside without callbacks.
     */
    private void animateCorrectAnswer() {
        linearLayout1.startAnimation(slideOutLeft());
        Animation slideLeft = slideOutLeft();
        slideLeft.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nextItem();
                linearLayout1.startAnimation(slideInFromRight());
                Animation slideRight = slideInFromRight();
                slideRight.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbolView.startAnimation(slideRight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        symbolView.startAnimation(slideLeft);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Views and image lists are built only on the first call. A recreated view reuses
        // rootView, while the progress bar reset and the argument handling run on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 113;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level113, group, false);
            // The root is also a click target, so a tap anywhere can open the failure screen once
            // canContinue is set; otherwise onClick ignores views that are not cards.
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Each image list holds twelve distinct drawables, one per card. nextItem maps list index i to
     * cardViews[i], so the lists and cardViews must stay the same length.
     */
    private void initViews() {
        symbolView = rootView.findViewById(R.id.symbol);
        linearLayout1 = rootView.findViewById(R.id.linearLayout1);
        wrongView = rootView.findViewById(R.id.viewWrong);
        cardViews = new ArrayList<>();
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card1));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card2));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card3));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card4));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card5));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card6));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card7));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card8));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card9));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card10));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card11));
        cardViews.add((Level43SymbolItem)rootView.findViewById(R.id.card12));
        for (Level43SymbolItem s: cardViews) {
            s.setOnClickListener(this);
        }
        roundOneImages = new ArrayList<>();
        roundOneImages.add(R.drawable.level113_r1_1);
        roundOneImages.add(R.drawable.level113_r1_2);
        roundOneImages.add(R.drawable.level113_r1_3);
        roundOneImages.add(R.drawable.level113_r1_4);
        roundOneImages.add(R.drawable.level113_r1_5);
        roundOneImages.add(R.drawable.level113_r1_6);
        roundOneImages.add(R.drawable.level113_r1_7);
        roundOneImages.add(R.drawable.level113_r1_8);
        roundOneImages.add(R.drawable.level113_r1_9);
        roundOneImages.add(R.drawable.level113_r1_10);
        roundOneImages.add(R.drawable.level113_r1_11);
        roundOneImages.add(R.drawable.level113_r1_12);

        roundTwoImages = new ArrayList<>();
        roundTwoImages.add(R.drawable.level113_r2_1);
        roundTwoImages.add(R.drawable.level113_r2_2);
        roundTwoImages.add(R.drawable.level113_r2_3);
        roundTwoImages.add(R.drawable.level113_r2_4);
        roundTwoImages.add(R.drawable.level113_r2_5);
        roundTwoImages.add(R.drawable.level113_r2_6);
        roundTwoImages.add(R.drawable.level113_r2_7);
        roundTwoImages.add(R.drawable.level113_r2_8);
        roundTwoImages.add(R.drawable.level113_r2_9);
        roundTwoImages.add(R.drawable.level113_r2_10);
        roundTwoImages.add(R.drawable.level113_r2_11);
        roundTwoImages.add(R.drawable.level113_r2_12);

        roundThreeImages = new ArrayList<>();
        roundThreeImages.add(R.drawable.level113_r3_1);
        roundThreeImages.add(R.drawable.level113_r3_2);
        roundThreeImages.add(R.drawable.level113_r3_3);
        roundThreeImages.add(R.drawable.level113_r3_4);
        roundThreeImages.add(R.drawable.level113_r3_5);
        roundThreeImages.add(R.drawable.level113_r3_6);
        roundThreeImages.add(R.drawable.level113_r3_7);
        roundThreeImages.add(R.drawable.level113_r3_8);
        roundThreeImages.add(R.drawable.level113_r3_9);
        roundThreeImages.add(R.drawable.level113_r3_10);
        roundThreeImages.add(R.drawable.level113_r3_11);
        roundThreeImages.add(R.drawable.level113_r3_12);
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        textView = rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        currentItemView = rootView.findViewById(R.id.currentItem_textView);
        if (currentItemView != null) {
            currentItemView.setTypeface(AppPreferences.font);
        }
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Shuffles the round's images and picks one at random as the target, then lays the shuffled
     * list onto the cards, so the target's resource sits on exactly one card. Any round other than
     * 1 or 2 uses the third image set.
     */
    private void nextItem() {
        try {
            if (!isAdded()) {
                return;
            }
            shownCount++;
            List<Integer> items = null;
            if (currentRound == 1) {
                items = roundOneImages;
            } else if (currentRound == 2) {
                items = roundTwoImages;
            } else {
                items = roundThreeImages;
            }
            Activity activity = getActivity();
            Collections.shuffle(items);
            targetImageRes = items.get(randomInRange(0, items.size() - 1));
            Picasso.with(activity)
                    .load(targetImageRes)
                    .into(symbolView);
            // The target image is requested before this check, but the cards are filled only when
            // an activity is available.
            if (activity == null) {
                return;
            }
            for (int i = 0; i < items.size(); i++) {
                Level43SymbolItem item = cardViews.get(i);
                item.clearAnimation();
                Picasso.with(activity)
                        .load(items.get(i))
                        .into(item);
                // setBackgroundImage records the resource id that onClick and showWrongAnimation
                // compare with targetImageRes; the Picasso load only draws the image.
                item.setBackgroundImage(items.get(i));
            }
            // Shows progress such as "3 \ 5"; the Java literal " \\ " yields a single backslash.
            currentItemView.setText(shownCount + " \\ " + itemsPerRound);
        } catch (Throwable e) {
            Logger.logException(e, "Level113Fragment nextItem");
        }
    }

    /**
     * Runs on a java.util.Timer thread: each tick adds one to elapsedTicks and to the progress
     * bar. When the round limit is reached, the wrong-answer flow runs on the UI thread and the
     * failure is marked as a timeout. An earlier timer is cancelled first, so only one ever
     * counts.
     */
    private void startTimer(int startTicks) {

        inputLocked = false;
        roundEnded = false;

        this.elapsedTicks = startTicks;

        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // Stops ticking once the round has ended through a tap, a failure or release, or
                // when the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks = elapsedTicks + 1;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting max to 1, then progress to 1 and to 0, empties the bar.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because a correct final tap
                                    // may have ended the round between the tick and this runnable.
                                    if (!roundEnded) {
                                        showWrongAnimation();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, tickInterval);
    }

    /**
     * Advances currentRound and sets the item count (5, 6 or 7), the header and the time limit;
     * rounds outside 1 to 3 keep the previous values.
     */
    private void nextRules() {
        try {
            currentRound++;
            shownCount = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level43_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            if (currentRound == 1) {
                itemsPerRound = 5;
                headerText = getLevelTitle();
                maxTime = round1Duration;
            } else if (currentRound == 2) {
                itemsPerRound = 6;
                headerText = getString(R.string.success_congrats);
                maxTime = round2Duration;
            } else if (currentRound == 3) {
                itemsPerRound = 7;
                headerText = getString(R.string.success_congrats);
                maxTime = round3Duration;
            }
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            canContinue = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level113Fragment nextRules()");
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            if (!roundEnded) {
                if (!(v instanceof Level43SymbolItem)) {
                    return;
                }
                if (inputLocked) {
                    return;
                }
                inputLocked = true;
                boolean result = false;
                Level43SymbolItem clickedItem = (Level43SymbolItem)v;
                result = clickedItem.getBackgroundImageRes() == targetImageRes;

                if (result) {
                    // shownCount includes the current item, so with itemsPerRound 5 the fifth
                    // correct tap ends the round.
                    if (shownCount == itemsPerRound) {
                        roundEnded = true;
                        timer.cancel();
                        // The score is the tick count at the finishing tap; a lower count means a
                        // faster round.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            // Earlier rounds go straight to the next round's message, and
                            // nextRound later starts a fresh timer.
                            startRound();
                        }
                    } else {
                        animateCorrectAnswer();
                    }
                } else {
                    // Stopping the timer before the animation keeps a timeout from starting a
                    // second failure flow.
                    timer.cancel();
                    showWrongAnimation();
                }

            } else if (canContinue) {
                showFailedScreen();
            }
        } catch (Throwable e) {
            // Any exception during a tap counts as failing the round.
            Logger.reportException(e, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }

    /**
     * Rotates the card holding the target to show the right answer, ends the round and raises
     * wrongView. When the bounce finishes, the tap-to-continue hint is posted and canContinue lets
     * the next tap show the failure screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            for (Level43SymbolItem item : cardViews) {
                if (item.getBackgroundImageRes() == targetImageRes) {
                    item.startAnimation(createRotateAnimation());
                }
            }

            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        canContinue = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
