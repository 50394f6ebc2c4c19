/*
 * Runs a three-round sorting level: pictures appear one at a time, and the player taps the card
 * (top, right, bottom or left) whose label names the picture's category. nextRound gives the four
 * category names random cards, pairs each picture resource with a card id, shuffles the pairs and
 * starts a background Timer that counts ticks. showNextItem brings in each picture and sets
 * correctCategoryId, and onClick compares the tapped card id against it. A right answer slides the
 * picture toward that card, then shows the next picture or, after itemCount answers, stores the
 * round's ticks. A wrong answer or a timeout ends the round, and the next tap opens the failure
 * screen; round 2 makes the labels blink, round 3 hides them, and stars come from the summed ticks
 * of all three rounds.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import net.selvovex.mind.skillz.utils.Logger;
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class LevelFiftyEightFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * 1-based position of the picture now shown in this round; showNextItem raises it before use,
     * and animateSlideOut compares it with itemCount to decide whether the round is finished.
     */
    private int itemIndex;
    private int itemCount;
    /**
     * Set true by showNextItem, so onClick ignores answer taps until the first picture has been
     * shown.
     */
    private boolean inputEnabled;
    /**
     * Each pair holds a drawable resource and the layout id of the card whose label is its
     * category; nextRound rebuilds and shuffles it each round.
     */
    private List<Pair<Integer, Integer>> itemPairs;
    /**
     * Keyed by card layout id, which is the id that click events arrive with, and valued by that
     * card's label TextView; initViews fills it when the root view is first created.
     */
    private HashMap<Integer, TextView> categoryTextViews;

    private TextView progressTextView, tapToContinueTextView;
    /**
     * Layout id of the card that answers the picture now on screen; onClick compares it with the
     * tapped view's id.
     */
    private int correctCategoryId;
    /**
     * answerLocked blocks a second tap while a picture slides away; failScreenPending lets the tap
     * after a failure open the failure screen; timedOut makes showFailedScreen use the time-up
     * message.
     */
    private boolean answerLocked, failScreenPending, timedOut;
    private ImageView pictureView;

    /**
     * Round time limits in ticks: milliseconds divided by the base class's tickInterval with
     * integer division. For example, if tickInterval were 100, round one would allow 255 ticks.
     * The same limits set the star thresholds in calculateStars and the preset scores in
     * passRoundWithMaximum.
     */
    private final int roundOneDuration = 25500 / tickInterval;
    private final int roundTwoDuration = 27000 / tickInterval;
    private final int roundThreeDuration = 29000 / tickInterval;
    /**
     * startTimer cancels the previous Timer before making a new one, so only one task keeps
     * raising elapsedTicks.
     */
    private Timer roundTimer;

    /**
     * Moves currentRound forward by one and sets the texts, item count and time limit that
     * startRound passes to callback.showMessage; restartRound depends on this increment and lowers
     * currentRound first.
     */
    private void prepareRound() {
        try {
            currentRound++;
            // Reset so that showNextItem's first increment selects list entry 1.
            itemIndex = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level58_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            if (currentRound == 1) {
                itemCount = 10;
                headerText = getLevelTitle();
                maxTime = roundOneDuration;

            } else if (currentRound == 2) {
                itemCount = 10;
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoDuration;
            } else if (currentRound == 3) {
                itemCount = 10;
                headerText = getString(R.string.success_congrats);
                maxTime = roundThreeDuration;
            }
            roundText = getRoundText();
            // Hides the wrong mark and clears both answer flags so that a tap during the intro
            // does not open the failure screen.
            wrongView.setVisibility(View.INVISIBLE);
            answerLocked = false;
            failScreenPending = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level58Framgent nextRules()");
        }
    }

    /**
     * Slides down by half the parent's height while fading out; it is the only slide whose
     * translate part is set to keep its end state.
     */
    private Animation createSlideDownAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_PARENT, 0.5f);
        animation.setRepeatCount(0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        // combining animations
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(createFadeOutAnimation());
        return animationSet;
    }

    /**
     * Slides left: x moves from 0 to minus half the parent's width while y stays fixed, and the
     * picture fades out at the same time.
     */
    private Animation createSlideLeftAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, -0.5f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setRepeatCount(0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());

        // combining animations
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(createFadeOutAnimation());
        return animationSet;
    }

    /**
     * Mirror of the left slide: x moves to plus half the parent's width.
     */
    private Animation createSlideRightAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f);
        animation.setRepeatCount(0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());

        // combining animations
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(createFadeOutAnimation());
        return animationSet;
    }

    /**
     * Slides up by half the parent's height while fading out, and does not keep its end state.
     */
    private Animation createSlideUpAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
                0f, Animation.RELATIVE_TO_PARENT, -0.5f);
        animation.setRepeatCount(0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        animation.setInterpolator(new AccelerateInterpolator());

        // combining animations
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(animation);
        animationSet.addAnimation(createFadeOutAnimation());
        return animationSet;
    }

    /**
     * Returns early when detached, since getString needs an attached context. Otherwise reports
     * the time-up or the wrong-answer message and clears timedOut, so a later failure from a wrong
     * tap is not reported as a timeout.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Runs after a correct tap: plays the slide toward the tapped card, then either finishes the
     * round or shows the next picture.
     */
    private void animateSlideOut(int direction) {
        Logger.logTrace("startAnimation()");
        Animation animation = createSlideAnimation(direction);
        // The set's 400 ms replaces the 500 ms its parts were built with, because AnimationSet
        // pushes its duration down to its children.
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
                // The fragment may have been detached, or the round lost, while the picture was moving.
                if (LevelFiftyEightFragment.this.isAdded() && !roundEnded) {
                    // Example: with itemCount 10, the tenth correct answer leaves itemIndex at 10
                    // and ends the round; answers one to nine load the next picture.
                    if (itemIndex == itemCount) {
                        onRoundSucceeded();
                    } else {
                        showNextItem();
                    }
                }
            }
        });
        pictureView.startAnimation(animation);
    }

    /**
     * Starts counting from startTicks (nextRound passes 0) and clears roundEnded, so the timer
     * task and the slide callbacks take effect again.
     */
    private void startTimer(int startTicks) {
        answerLocked = false;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        // Fixed rate with zero delay: the first tick runs at once, so elapsedTicks becomes
        // startTicks + 1 immediately and grows by one every tickInterval ms after that.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set by a finished round, a wrong answer or onRelease; either flag
                // stops this task at its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Example: with a limit of 255, the 255th tick ends the round.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting the max to 1, then progress to 1 and then 0, leaves the bar
                        // empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // The failure path changes views, so it is posted to the UI thread;
                            // roundEnded is checked again there because a tap may have ended the
                            // round between the tick and the posted run.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        // -1 means no card was pressed, so only the correct card
                                        // is marked; timedOut is set before any tap can reach
                                        // showFailedScreen, because failScreenPending is armed
                                        // only after the bounce ends.
                                        animateWrongAnswer(-1);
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
     * A round's score is its elapsed tick count, so fewer ticks is better. After the last round
     * (totalRounds) stars are computed and the success screen is shown; otherwise startRound moves
     * on to the next round's intro.
     */
    private void onRoundSucceeded() {
        try {
            roundEnded = true;
            roundTimer.cancel();
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "userSucceed Level58Fragment", true);
        }
    }

    @Override
    public void calculateStars() {
        // Example: if the three limits summed to 1000 ticks, a total under 600 gives 5 stars,
        // under 750 gives 4, under 850 gives 3, under 900 gives 2, and anything else gives 1. A
        // total of 700 therefore gives 4 stars.
        int sum = roundOneDuration + roundTwoDuration + roundThreeDuration;
        // Reads one stored score for each of rounds 1 to 3, so all three must be present in
        // roundScores.
        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (totalTicks < sum * 0.6) {
            starCount = 5;
        } else if (totalTicks < sum * 0.75) {
            starCount = 4;
        } else if (totalTicks < sum * 0.85) {
            starCount = 3;
        } else if (totalTicks < sum * 0.9) {
            starCount = 2;
        }
    }

    /**
     * pressedDirection is the tapped card's layout id, or -1 for a timeout. Colours the tapped
     * label red and the correct one green, ends the round and bounces the wrong mark into view.
     */
    private void animateWrongAnswer(int pressedDirection) {
        try {
            if (!isAdded()) return;
            if (pressedDirection != -1) {
                categoryTextViews.get(pressedDirection).setTextColor(ColorUtils.redBg);
            }
            categoryTextViews.get(correctCategoryId).setTextColor(ColorUtils.greenBg);
            // Ending the round here makes the timer task cancel itself and switches onClick to its
            // tap-to-continue branch.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        // After the bounce, prompts for a tap and arms failScreenPending so the
                        // next click on a card or on the root view calls showFailedScreen; with no
                        // activity the flag stays false and taps do nothing.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failScreenPending = false;
                        } else {
                            failScreenPending = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level58Fragment");
        }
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
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Maps a card layout id to the slide toward that card; any other id falls back to the left
     * slide.
     */
    private Animation createSlideAnimation(int direction) {
        switch (direction) {
            case R.id.categoryTop_layout:
                return createSlideUpAnimation();

            case R.id.categoryRight_layout:
                return createSlideRightAnimation();

            case R.id.categoryBottom_layout:
                return createSlideDownAnimation();

            case R.id.categoryLeft_layout:
                return createSlideLeftAnimation();

            default:
                return createSlideLeftAnimation();
        }
    }

    @Override
    public void nextRound() {
        try {
            List<Integer> ids = new ArrayList<>();
            ids.add(R.id.categoryTop_layout);
            ids.add(R.id.categoryRight_layout);
            ids.add(R.id.categoryBottom_layout);
            ids.add(R.id.categoryLeft_layout);
            // Example: if the shuffle yields bottom, left, top, right, then in round 1 the
            // vegetable label goes on the bottom card and fruit pictures must be tapped on the
            // left card.
            Collections.shuffle(ids);

            if (currentRound == 1) {
                int categoryId1 = ids.get(0);
                int categoryId2 = ids.get(1);
                int categoryId3 = ids.get(2);
                int categoryId4 = ids.get(3);
                categoryTextViews.get(categoryId1).setText(getString(R.string.vegetable));
                categoryTextViews.get(categoryId2).setText(getString(R.string.fruit));
                categoryTextViews.get(categoryId3).setText(getString(R.string.vehicle));
                categoryTextViews.get(categoryId4).setText(getString(R.string.clothes));

                itemPairs = new ArrayList<>();
                itemPairs.add(new Pair<>(R.drawable.ic_apple, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_apple_2, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_orange, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_lemon, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_pear, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_strawberry, categoryId2));

                itemPairs.add(new Pair<>(R.drawable.ic_beans, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_cucumber, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_carrot, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_carrot_2, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_eggplant, categoryId1));

                itemPairs.add(new Pair<>(R.drawable.ic_car, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_car_2, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_motorcycle, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_motorcycle_2, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_motorcycle_3, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_truck, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_truck_2, categoryId3));

                itemPairs.add(new Pair<>(R.drawable.ic_dress, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_dress_2, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_dress_3, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_shirt, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_shirt_2, categoryId4));

            } else if (currentRound == 2) {
                int categoryId1 = ids.get(0);
                int categoryId2 = ids.get(1);
                int categoryId3 = ids.get(2);
                int categoryId4 = ids.get(3);
                categoryTextViews.get(categoryId1).setText(getString(R.string.tv));
                categoryTextViews.get(categoryId2).setText(getString(R.string.smartphone));
                categoryTextViews.get(categoryId3).setText(getString(R.string.insect));
                categoryTextViews.get(categoryId4).setText(getString(R.string.animal));

                itemPairs = new ArrayList<>();
                itemPairs.add(new Pair<>(R.drawable.ic_cat, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_2, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_dog, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_tiger, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_bulldog, categoryId4));

                itemPairs.add(new Pair<>(R.drawable.ic_smartphone, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_smartphone_2, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_smartphone_3, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_smartphone_4, categoryId2));

                itemPairs.add(new Pair<>(R.drawable.ic_tv, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_tv_2, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_tv_3, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_tv_4, categoryId1));

                itemPairs.add(new Pair<>(R.drawable.ic_bug, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_bug_2, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_bug_3, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_bug_4, categoryId3));
            } else {
                int categoryId1 = ids.get(0);
                int categoryId2 = ids.get(1);
                int categoryId3 = ids.get(2);
                int categoryId4 = ids.get(3);
                categoryTextViews.get(categoryId1).setText(getString(R.string.vegetable));
                categoryTextViews.get(categoryId2).setText(getString(R.string.fruit));
                categoryTextViews.get(categoryId3).setText(getString(R.string.insect));
                categoryTextViews.get(categoryId4).setText(getString(R.string.animal));

                itemPairs = new ArrayList<>();
                itemPairs.add(new Pair<>(R.drawable.ic_apple, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_apple_2, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_orange, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_lemon, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_pear, categoryId2));
                itemPairs.add(new Pair<>(R.drawable.ic_strawberry, categoryId2));

                itemPairs.add(new Pair<>(R.drawable.ic_beans, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_cucumber, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_carrot, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_carrot_2, categoryId1));
                itemPairs.add(new Pair<>(R.drawable.ic_eggplant, categoryId1));


                itemPairs.add(new Pair<>(R.drawable.ic_cat, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_2, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_dog, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_tiger, categoryId4));
                itemPairs.add(new Pair<>(R.drawable.ic_bulldog, categoryId4));

                itemPairs.add(new Pair<>(R.drawable.ic_bug, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_bug_2, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_bug_3, categoryId3));
                itemPairs.add(new Pair<>(R.drawable.ic_bug_4, categoryId3));
            }

            // Undoes the red, green and transparent colours left by the previous round;
            // clearAnimation stops round 2's endless blinking.
            failScreenPending = false;
            categoryTextViews.get(R.id.categoryTop_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryLeft_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryRight_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryBottom_layout).setTextColor(ColorUtils.textColorPrimary);

            categoryTextViews.get(R.id.categoryTop_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryLeft_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryRight_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryBottom_layout).clearAnimation();
            // The shuffle chooses both which pictures appear and their order; only entries 1 to
            // itemCount are ever shown.
            Collections.shuffle(itemPairs);

            // The timer starts before the first picture; showNextItem then enables input and
            // unlocks answers.
            startTimer(0);
            showNextItem();
            answerLocked = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level58Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (0.59 * roundOneDuration));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.59 * roundTwoDuration));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.59 * roundThreeDuration));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            roundTimer = null;
        } catch (Throwable e) {
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Keys the label map by card layout id because clicks carry those ids, and registers this
     * fragment as the click listener of all four cards. It also finds the picture, counter,
     * wrong-mark and progress views and loads the wrong image with Picasso.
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

        rootView.findViewById(R.id.categoryBottom_layout).setOnClickListener(this);
        rootView.findViewById(R.id.categoryTop_layout).setOnClickListener(this);
        rootView.findViewById(R.id.categoryLeft_layout).setOnClickListener(this);
        rootView.findViewById(R.id.categoryRight_layout).setOnClickListener(this);

        pictureView = rootView.findViewById(R.id.imageView);
        progressTextView = rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(progressTextView);
        wrongView = rootView.findViewById(R.id.viewWrong);
        Picasso.with(getActivity()).load(R.drawable.ic_wrong).into(wrongView);
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Raises itemIndex, applies the round's label effect for that index and updates
     * correctCategoryId. It then brings the picture in over 600 ms, fading from 0 to 1 while
     * rising from one own height below, and finally reopens input.
     */
    private void showNextItem() {
        try {
            if (!isAdded()) return;
            Logger.logTrace("nextItem()");
            itemIndex++;
            if (currentRound == 2) {
                // From the third picture of round 2, the labels blink endlessly at different
                // speeds and strengths until nextRound clears them.
                if (itemIndex == 3) {
                    List<Integer> ids = new ArrayList<>();
                    ids.add(R.id.categoryTop_layout);
                    ids.add(R.id.categoryLeft_layout);
                    ids.add(R.id.categoryBottom_layout);
                    ids.add(R.id.categoryRight_layout);
                    categoryTextViews.get(ids.get(0)).startAnimation(createBlinkAnimation(0.5f, -5f, 2000));
                    categoryTextViews.get(ids.get(1)).startAnimation(createBlinkAnimation(0.3f, 0f, 2500));
                    categoryTextViews.get(ids.get(2)).startAnimation(createBlinkAnimation(0.1f, 0f, 3000));
                    categoryTextViews.get(ids.get(3)).startAnimation(createBlinkAnimation(0.7f, 0f, 2700));
                }
            } else if (currentRound == 3) {
                // the category labels disappear one after another
                if (itemIndex == 2) {
                    categoryTextViews.get(R.id.categoryTop_layout).setTextColor(ColorUtils.transparent);
                } else if (itemIndex == 3) {
                    categoryTextViews.get(R.id.categoryRight_layout).setTextColor(ColorUtils.transparent);
                    categoryTextViews.get(R.id.categoryBottom_layout).setTextColor(ColorUtils.transparent);
                } else if (itemIndex == 4) {
                    categoryTextViews.get(R.id.categoryLeft_layout).setTextColor(ColorUtils.transparent);
                }
            }
            pictureView.clearAnimation();
            // itemIndex is raised before this lookup, so a round shows list entries 1 through
            // itemCount and entry 0 is never shown. Every list built in nextRound needs at least
            // itemCount + 1 pairs; the lists hold 23, 17 and 20 against 10.
            correctCategoryId = itemPairs.get(itemIndex).second;
            Activity act = getActivity();
            // Without an activity, stops before touching the picture view; correctCategoryId has
            // already been updated by then.
            if (act == null) return;
            AnimationSet animationSet = new AnimationSet(true);

            AlphaAnimation selectionAlpha = new AlphaAnimation(0, 1);
            selectionAlpha.setInterpolator(new AccelerateInterpolator());
            selectionAlpha.setDuration(600);
            animationSet.addAnimation(selectionAlpha);

            Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                    Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF,
                    1f, Animation.RELATIVE_TO_SELF, 0f);
            animation.setRepeatCount(0);
            animation.setDuration(600);
            animation.setFillAfter(false);
            animation.setInterpolator(new AccelerateInterpolator());
            animationSet.addAnimation(animation);
            animationSet.setDuration(600);

            pictureView.setImageResource(itemPairs.get(itemIndex).first);
            pictureView.startAnimation(animationSet);
            // Shows text such as "3 \ 10": the Java literal " \\ " is one backslash between
            // spaces.
            progressTextView.setText(itemIndex + " \\ " + itemCount);
            inputEnabled = true;
            answerLocked = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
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
    public void onClick(final View view) {
        try {
            if (!isAdded()) return;
            if (roundEnded) {
                if (failScreenPending) {
                    showFailedScreen();
                }
            } else {
                if (inputEnabled) {
                    Logger.logTrace("onClick");
                    if (!(view instanceof CardView)) return;
                    Logger.logTrace("onClick2");
                    int direction = view.getId();
                    if (answerLocked) return;
                    answerLocked = true;
                    Logger.logTrace("direction: " + direction + " winningDirection: " + correctCategoryId);
                    if (correctCategoryId == direction) {
                        animateSlideOut(view.getId());
                    } else {
                        roundTimer.cancel();
                        animateWrongAnswer(direction);
                    }
                }
            }
        } catch (Throwable e) {
            // Any exception while handling a click ends in the failure screen.
            Logger.reportException(e, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }

    /**
     * Animates alpha from startAlpha to endAlpha and back, repeating forever until clearAnimation
     * is called on the view.
     */
    private Animation createBlinkAnimation(float startAlpha, float endAlpha, long animationDuration) {
        Animation animation = new AlphaAnimation(startAlpha, endAlpha);
        animation.setDuration(animationDuration);
        animation.setInterpolator(new DecelerateInterpolator(0.7f));
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }

    /**
     * A 500 ms fade-out that each slide set includes, so the picture vanishes as it moves.
     */
    private Animation createFadeOutAnimation() {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setInterpolator(new AccelerateInterpolator());

        animation.setRepeatCount(0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        return animation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 58;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level58, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
