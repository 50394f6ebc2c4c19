/*
 * Runs a three-round timed memory level: each round puts the words up, right, down and left on
 * four cards in shuffled positions, then shows ten arrows one at a time, and the player taps the
 * card whose word matches each arrow. startRound calls prepareNextRules to advance currentRound
 * and set the round's item count and time limit, then asks the callback to show the round message.
 * nextRound shuffles the labels and arrows, starts a fixed-rate Timer and shows the first arrow. A
 * correct tap plays an exit slide whose end shows the next arrow or wins the round; a wrong tap or
 * a timeout marks the answer and ends the round, and a further tap opens the failure screen.
 * roundEnded is read on both the Timer thread and the UI thread, and together with awaitingInput,
 * inputLocked and wrongShown it decides what a click does.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class DirectionMemoryFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Shows the current arrow; a correct tap slides it out toward the tapped card.
     */
    private ImageView imageView;
    /**
     * Keys are the card layout ids, the same ids onClick receives and sequence stores, so a tapped
     * view id can be compared directly with winningDirection.
     */
    private HashMap<Integer, TextView> categoryTextViews;

    private TextView currentItemTextView;

    /**
     * Pairs of arrow drawable and the layout id of the card whose word matches that arrow; rebuilt
     * and shuffled in nextRound.
     */
    private List<Pair<Integer, Integer>> sequence;
    /**
     * Layout id of the card that answers the arrow now shown, set from sequence in showNextItem.
     */
    private int winningDirection;

    /**
     * Reset to 0 per round and incremented before each read, so entries 1 to itemCount of sequence
     * are shown and entry 0 never is.
     */
    private int itemIndex;

    /**
     * Current round's Timer; replaced by each startTimer call and cancelled on a win, a wrong tap
     * or onRelease.
     */
    private Timer timer;

    /**
     * Set once an arrow is shown; before that onClick ignores card taps.
     */
    private boolean awaitingInput;
    /**
     * Set by the first tap on an arrow so more taps are ignored until showNextItem or startTimer
     * clears it.
     */
    private boolean inputLocked;
    /**
     * Set only after the wrong mark finishes bouncing; only then does a tap after a lost round
     * open the failure screen.
     */
    private boolean wrongShown;
    /**
     * Tells showFailureScreen to give the time-is-up reason; cleared once that screen is shown.
     */
    private boolean timeUp;

    /**
     * The round is won once a correct tap's animation ends with itemIndex equal to this.
     */
    private int itemCount;

    private TextView tapToContinueTextView;

    // Time limit of each round, in timer ticks
    private final int firstRoundTime = 26500 / tickInterval;
    /**
     * These limits are milliseconds divided by tickInterval, the Timer period used in startTimer;
     * with a 100 ms tick the rounds get 265, 320 and 350 ticks.
     */
    private final int secondRoundTime = 32000 / tickInterval;
    private final int thirdRoundTime = 35000 / tickInterval;

    /**
     * restartRound lowers currentRound before calling in, so the increment here repeats or
     * restarts a round. Only rounds 1 to 3 have a branch, so any other value keeps the previous
     * itemCount and maxTime. Clearing wrongShown matters because roundEnded stays true until
     * nextRound runs; with wrongShown false, clicks during the round message do not open the
     * failure screen.
     */
    private void prepareNextRules() {
        try {
            currentRound++;
            itemIndex = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level207_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Round 1 is headed by the level title and rounds 2 and 3 by the congratulation text;
            // all three show ten arrows, with more time in later rounds.
            if (currentRound == 1) {
                itemCount = 10;
                headerText = getLevelTitle();
                maxTime = firstRoundTime;
            } else if (currentRound == 2) {
                itemCount = 10;
                headerText = getString(R.string.success_congrats);
                maxTime = secondRoundTime;
            } else if (currentRound == 3) {
                itemCount = 10;
                headerText = getString(R.string.success_congrats);
                maxTime = thirdRoundTime;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);

            inputLocked = false;
            wrongShown = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level58Framgent nextRules()");
        }
    }

    /**
     * Moves the arrow down by half the parent's height while fading it out, the exit for a tap on
     * the bottom card.
     */
    private Animation createSlideDownAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.5f);

        animation.setRepeatCount(0);

        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        // With shareInterpolator true, the set's own interpolator replaces the
        // AccelerateInterpolator given to each child.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation);
        set.addAnimation(createFadeOutAnimation());
        return set;
    }

    /**
     * Slides the arrow left by half the parent's width while fading; also the fallback exit in
     * getExitAnimation.
     */
    private Animation createSlideLeftAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, -0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        animation.setRepeatCount(0);

        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation);
        set.addAnimation(createFadeOutAnimation());
        return set;
    }

    /**
     * Mirror of the left slide, moving half the parent's width to the right.
     */
    private Animation createSlideRightAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        animation.setRepeatCount(0);

        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation);
        set.addAnimation(createFadeOutAnimation());
        return set;
    }

    /**
     * Moves the arrow up by half the parent's height while fading; unlike the downward slide, it
     * does not keep its end position.
     */
    private Animation createSlideUpAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.5f);

        animation.setRepeatCount(0);

        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation);
        set.addAnimation(createFadeOutAnimation());
        return set;
    }

    /**
     * Reached from onClick once the wrong mark is shown, or when a click throws. Returns early if
     * the fragment is detached, since getString needs an attached fragment. Clearing timeUp
     * afterwards keeps a later wrong tap from being reported as a timeout.
     */
    private void showFailureScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timeUp) {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        "",
                        getRoundText());
            } else {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level17_failed),
                        "",
                        getRoundText());
            }

            timeUp = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * When the exit animation ends, it either wins the round after the last arrow or shows the
     * next one. Both are skipped if the fragment was detached or the round ended during the
     * animation, for example by a timeout, so a lost round does not go on.
     */
    private void animateCorrectTap(int buttonId) {
        Logger.logTrace("startAnimation()");
        Animation animation = getExitAnimation(buttonId);

        // AnimationSet pushes its duration down to its children, so this 400 ms replaces the 500
        // ms set in the slide builders.
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setAnimationListener(null);
                if (isAdded() && !roundEnded) {
                    // Example: with itemCount 10, the tenth correct tap leaves itemIndex at 10 and
                    // wins the round; taps one to nine bring the next arrow.
                    if (itemIndex == itemCount) {
                        onRoundSucceeded();
                    } else {
                        showNextItem();
                    }
                }
            }

        });
        imageView.startAnimation(animation);
    }

    /**
     * Counts one tick every tickInterval ms, starting from elapsedTime, and loses the round when
     * the count reaches maxTime. It also clears roundEnded and inputLocked, so it belongs at round
     * setup, as in nextRound. Any earlier Timer is cancelled first so only one keeps counting.
     */
    private void startTimer(int elapsedTime) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        // The local copy lets the task cancel its own Timer even after the field points to a newer
        // one.
        final Timer roundTimer = new Timer();
        timer = roundTimer;
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {

                // roundEnded is set by a wrong answer, a won round or onRelease; isStopped ends the
                // task when the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;

                progressBar.setProgress(elapsedTicks);

                // Example: with maxTime 265, the 265th tick ends the round, and both the task and
                // its Timer are cancelled so no later tick arrives.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    roundTimer.cancel();

                    if (!roundEnded) {

                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        // Without a host activity there is no UI thread to post to, so the timeout
                        // is dropped.
                        if (activity == null) {
                            cancel();
                        } else {
                            // on timer complete
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a card tap may have
                                    // ended the round between the tick and this post.
                                    // showWrongAnswer(-1) colours only the correct card; timeUp is
                                    // read later, when the player taps to open the failure screen.
                                    if (!roundEnded) {
                                        showWrongAnswer(-1);
                                        timeUp = true;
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
     * roundEnded stays true until nextRound's startTimer, so clicks while the next round's message
     * is up do nothing.
     */
    private void onRoundSucceeded() {
        try {
            timer.cancel();
            roundEnded = true;
            // Example: finishing round 1 after 180 ticks stores 180 under key 1; lower totals earn
            // more stars.
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(
                        getBeFasterMessage(),
                        starCount);
            } else {
                startRound();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "userSucceed Level207", true);
        }
    }

    /**
     * A buttonId of -1 marks the timeout path, where no card was tapped, so only the correct card
     * is coloured. Setting roundEnded stops the Timer task at its next tick and sends later clicks
     * to the failure check in onClick. wrongShown is set only after the bounce ends, so taps
     * during the bounce do nothing.
     */
    private void showWrongAnswer(int buttonId) {
        try {
            if (!isAdded()) {
                return;
            }
            if (buttonId != -1) {
                categoryTextViews.get(buttonId).setTextColor(ColorUtils.redBg);
            }
            categoryTextViews.get(winningDirection).setTextColor(ColorUtils.greenBg);
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                        // Without a host activity wrongShown stays false, and a tap cannot reach
                        // the failure screen.
                        if (getActivity() == null) {
                            wrongShown = false;
                        } else {
                            wrongShown = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level207");
        }
    }

    /**
     * The arrow leaves toward the card the player tapped.
     */
    private Animation getExitAnimation(int buttonId) {
        switch (buttonId) {
            case R.id.categoryBottom_layout:
                return createSlideDownAnimation();
            case R.id.categoryLeft_layout:
                return createSlideLeftAnimation();
            case R.id.categoryRight_layout:
                return createSlideRightAnimation();
            case R.id.categoryTop_layout:
                return createSlideUpAnimation();
            default:
                return createSlideLeftAnimation();
        }
    }

    /**
     * Repeats forever, reversing between startAlpha and endAlpha each cycle of duration ms, so
     * round 2's flicker lasts until clearAnimation is called on the label.
     */
    private Animation createBlinkAnimation(float startAlpha, float endAlpha, long duration) {
        Animation blink = new AlphaAnimation(startAlpha, endAlpha);
        blink.setDuration(duration);
        blink.setInterpolator(new DecelerateInterpolator(0.7f));
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        return blink;
    }

    /**
     * Fades from fully visible to invisible in 500 ms; each slide exit adds one of these to its
     * set.
     */
    private Animation createFadeOutAnimation() {
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setRepeatCount(0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        return animation;
    }

    /**
     * Click listeners go on the card layouts, not their labels, and those layout ids are the map
     * keys, so onClick can match v.getId() against sequence.
     */
    private void initViews() {
        categoryTextViews = new HashMap<>();
        categoryTextViews.put(R.id.categoryTop_layout, (TextView) rootView.findViewById(R.id.categoryTop_textView));
        categoryTextViews.put(R.id.categoryRight_layout, (TextView) rootView.findViewById(R.id.categoryRight_textView));
        categoryTextViews.put(R.id.categoryBottom_layout, (TextView) rootView.findViewById(R.id.categoryBottom_textView));
        categoryTextViews.put(R.id.categoryLeft_layout, (TextView) rootView.findViewById(R.id.categoryLeft_textView));
        TextViewUtils.applyAppTypeface(categoryTextViews.get(R.id.categoryTop_layout));
        TextViewUtils.applyAppTypeface(categoryTextViews.get(R.id.categoryRight_layout));
        TextViewUtils.applyAppTypeface(categoryTextViews.get(R.id.categoryBottom_layout));
        TextViewUtils.applyAppTypeface(categoryTextViews.get(R.id.categoryLeft_layout));
        (rootView.findViewById(R.id.categoryBottom_layout)).setOnClickListener(this);
        (rootView.findViewById(R.id.categoryTop_layout)).setOnClickListener(this);
        (rootView.findViewById(R.id.categoryLeft_layout)).setOnClickListener(this);
        (rootView.findViewById(R.id.categoryRight_layout)).setOnClickListener(this);
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        currentItemTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemTextView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        // The mark stays hidden, since prepareNextRules and nextRound set it invisible, until
        // showWrongAnswer brings it forward.
        Picasso.with(getActivity()).load(R.drawable.ic_wrong).into(wrongView);
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Advances to the next arrow, applies the round's label effects at set item numbers, sets
     * winningDirection, and brings the arrow in. It ends by reopening input, so taps count only
     * once an arrow is on screen. Example: the first call in a round moves itemIndex from 0 to 1,
     * so sequence entry 1 is the first arrow shown.
     */
    private void showNextItem() {
        try {
            if (!isAdded()) {
                return;
            }
            Logger.logTrace("nextItem()");
            itemIndex++;

            // setting animation for hidden directions

            if (currentRound == 2) {
                // In round 2, all four labels start blinking from the 7th item. The blinks run
                // until nextRound clears them.
                if (itemIndex == 7) {
                    List<Integer> layoutIds = new ArrayList<>();
                    layoutIds.add(R.id.categoryTop_layout);
                    layoutIds.add(R.id.categoryLeft_layout);
                    layoutIds.add(R.id.categoryBottom_layout);
                    layoutIds.add(R.id.categoryRight_layout);


                    categoryTextViews.get(layoutIds.get(0)).startAnimation(createBlinkAnimation(0.5f, -5.0f, 2000));
                    categoryTextViews.get(layoutIds.get(1)).startAnimation(createBlinkAnimation(0.3f, 0.0f, 2500));
                    categoryTextViews.get(layoutIds.get(2)).startAnimation(createBlinkAnimation(0.1f, 0.0f, 3000));
                    categoryTextViews.get(layoutIds.get(3)).startAnimation(createBlinkAnimation(0.7f, 0.0f, 2700));
                }
            } else if (currentRound == 3) {
                // In round 3, labels turn transparent from the 7th and 9th items onward, so the
                // player must remember where each word was. nextRound restores the colours.
                if (itemIndex == 7) {
                    categoryTextViews.get(R.id.categoryTop_layout).setTextColor(ColorUtils.transparent);
                } else if (itemIndex == 9) {
                    categoryTextViews.get(R.id.categoryRight_layout).setTextColor(ColorUtils.transparent);
                } else if (itemIndex == 15) {
                    categoryTextViews.get(R.id.categoryLeft_layout).setTextColor(ColorUtils.transparent);
                }
            }
            // Drops the previous exit animation so the new arrow starts from its layout position.
            imageView.clearAnimation();
            winningDirection = sequence.get(itemIndex).second;
            Activity activity = getActivity();
            if (activity == null) return;

            // The entry moves the arrow up from one of its own heights below its place while
            // fading it in, over 600 ms.
            AnimationSet firstAnimationSet = new AnimationSet(true);
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setInterpolator(new AccelerateInterpolator());
            fadeIn.setDuration(600);
            firstAnimationSet.addAnimation(fadeIn);
            TranslateAnimation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                    Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

            animation.setRepeatCount(0);

            animation.setDuration(600);
            animation.setFillAfter(false);
            animation.setInterpolator(new AccelerateInterpolator());

            firstAnimationSet.addAnimation(animation);

            firstAnimationSet.setDuration(600);

            imageView.setImageResource(sequence.get(itemIndex).first);

            imageView.startAnimation(firstAnimationSet);

            // Shows the count as, for example, "3 \ 10".
            currentItemTextView.setText(itemIndex + " \\ " + itemCount);
            awaitingInput = true;
            inputLocked = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    /**
     * Fails the round with the cannot-be-paused reason after the base handling.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }

    /**
     * Compares the ticks used over all three rounds with the sum of their limits. Example: the
     * limits add up to 93500 ms, so finishing all rounds in less than 56100 ms earns 5 stars, and
     * taking 80000 ms, about 86%, earns 2.
     */
    @Override
    public void calculateStars() {
        int sum = firstRoundTime + secondRoundTime + thirdRoundTime;
        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (totalTicks < 0.6 * sum) {
            starCount = 5;
        } else if (totalTicks < 0.75 * sum) {
            starCount = 4;
        } else if (totalTicks < 0.85 * sum) {
            starCount = 3;
        } else if (totalTicks < 0.9 * sum) {
            starCount = 2;
        }
    }

    /**
     * Rewinds currentRound so startRound's increment repeats the same round when tryAgain, or
     * gives round 1 otherwise. Example: failing round 2 with tryAgain sets it to 1, and
     * prepareNextRules makes it 2 again.
     */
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
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Builds neither the board nor the Timer; nextRound does that.
     */
    @Override
    public void startRound() {
        prepareNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Puts the four direction words on randomly chosen cards, so a word's place can change from
     * round to round, and pairs each arrow with the card showing its word. Labels are reset to the
     * normal colour with their animations cleared, undoing round 2's blinking and round 3's
     * hiding. Then the arrows are shuffled, the Timer starts from 0 and the first arrow appears.
     */
    @Override
    public void nextRound() {
        try {
            List<Integer> layoutIds = new ArrayList<>();
            layoutIds.add(R.id.categoryTop_layout);
            layoutIds.add(R.id.categoryRight_layout);
            layoutIds.add(R.id.categoryBottom_layout);
            layoutIds.add(R.id.categoryLeft_layout);

            // Example: if the shuffle gives left, top, right, bottom, the up word lands on the
            // left card, and an upward arrow must be answered there.
            Collections.shuffle(layoutIds);

            final int upLayoutId = layoutIds.get(0);
            final int rightLayoutId = layoutIds.get(1);
            final int downLayoutId = layoutIds.get(2);
            final int leftLayoutId = layoutIds.get(3);

            categoryTextViews.get(upLayoutId).setText(getString(R.string.level207_up));
            categoryTextViews.get(rightLayoutId).setText(getString(R.string.level207_right));
            categoryTextViews.get(downLayoutId).setText(getString(R.string.level207_down));
            categoryTextViews.get(leftLayoutId).setText(getString(R.string.level207_left));


            {
                // Twelve entries, three per direction, but only entries 1 to itemCount are shown,
                // so each round uses ten of them in random order.
                sequence = new ArrayList<>();
                sequence.add(new Pair<>(R.drawable.ic_arrow_upward_black_24dp, upLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_upward_black_24dp, upLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_upward_black_24dp, upLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_forward_black_24dp, rightLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_forward_black_24dp, rightLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_forward_black_24dp, rightLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_downward_black_24dp, downLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_downward_black_24dp, downLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_downward_black_24dp, downLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_back_black_24dp, leftLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_back_black_24dp, leftLayoutId));
                sequence.add(new Pair<>(R.drawable.ic_arrow_back_black_24dp, leftLayoutId));
            }
            wrongShown = false;
            categoryTextViews.get(R.id.categoryTop_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryLeft_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryRight_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryBottom_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryTop_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryLeft_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryRight_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryBottom_layout).clearAnimation();

            Collections.shuffle(sequence);
            // startTimer must run first: it clears roundEnded and inputLocked, and showNextItem
            // then opens input for the first arrow.
            startTimer(0);
            showNextItem();
            inputLocked = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level207", true);
        }
    }

    /**
     * Stores 59% of the current round's limit as its score without playing it. If every round is
     * passed this way the total stays under calculateStars' 60% mark and earns 5 stars. Example: a
     * 265-tick limit stores (int) (265 * 0.59) = 156.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundTime * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundTime * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (thirdRoundTime * 0.59));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Setting roundEnded makes a running Timer task cancel itself and makes a pending correct-tap
     * animation end do nothing. Errors from cancelling the Timer are ignored.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }


    /**
     * Uses the host as the game callback only if it implements GameCallback and no callback is set
     * yet, so an existing one is kept.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }


    /**
     * After a lost round, a click opens the failure screen once the wrong mark is shown. During
     * play only card taps count: the first tap on an arrow locks input, and the tapped card's id
     * is compared with winningDirection. A right tap animates the arrow out; a wrong tap stops the
     * Timer and shows the mark.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            if (roundEnded) {
                if (wrongShown) {
                    showFailureScreen();
                }
            } else if (awaitingInput) {
                Logger.logTrace("onClick");
                // The root view is also a listener, so this filter keeps taps outside the cards
                // from counting as answers.
                if (!(v instanceof CardView)) {
                    return;
                }
                Logger.logTrace("onClick2");
                int id = v.getId();
                if (inputLocked) {
                    return;
                }
                inputLocked = true;
                Logger.logTrace("direction: " + id + " winningDirection: " + winningDirection);

                // if clicked answer is true
                if (winningDirection == id) {
                    animateCorrectTap(v.getId());
                } else {
                    timer.cancel();
                    showWrongAnswer(id);
                }
            }

        } catch (Throwable e) {
            Logger.reportException(e, "Level5Fragment onClick", true);
            // show fail dialog if anything goes wrong
            showFailureScreen();
        }
    }

    /**
     * Inflates and sets up the layout only while rootView is null, so scores, level number and
     * views are set once. The progress bar is reset and the arguments are read on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 207;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level58, container, false);
            // Lets a tap anywhere open the failure screen after a lost round.
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Same callback lookup for the Activity overload, so the callback is found whichever overload
     * runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
