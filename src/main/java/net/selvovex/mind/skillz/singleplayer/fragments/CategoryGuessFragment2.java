/*
 * Runs a three-round sorting game. An image appears in the centre, and the player taps one of four
 * labelled cards at the top, right, bottom or left to put it in its category before a tick timer
 * runs out. startRound prepares a round through nextRules and passes its rules to the callback;
 * nextRound then shuffles the category names over the cards, builds and shuffles the image list,
 * starts the timer and shows the first image. A correct tap slides the image toward the chosen
 * card and then shows the next image; after totalItems images it records the elapsed ticks and
 * moves to the next round or the success screen. A wrong tap or a timeout sets roundEnded, which
 * the background timer thread and the UI thread share, and a later tap opens the failed screen.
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

public class CategoryGuessFragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks, not milliseconds: each period is divided by
     * tickInterval with integer division, so the progress bar maximum and the recorded scores use
     * the same unit.
     */
    private final int durationRound1 = 30500 / tickInterval;
    private final int durationRound2 = 35000 / tickInterval;
    private final int durationRound3 = 36000 / tickInterval;
    private TextView tapToContinueTextView;
    private Timer timer;
    private ImageView imageView;
    /**
     * Each pair holds a drawable to show and the layout id of the card that is the right answer
     * for it; nextRound rebuilds and shuffles the list.
     */
    private List<Pair<Integer, Integer>> itemPairs;
    /**
     * Layout id of the correct card for the image on screen, compared directly with the id of the
     * tapped view.
     */
    private int winningCategoryId;
    private TextView progressTextView;
    /**
     * One-based position of the image on screen. nextRules resets it to 0 and showNextItem
     * increments it before each image, so list positions 1 to totalItems are shown and position 0
     * never is.
     */
    private int currentItemIndex;
    private int totalItems;
    /**
     * Maps each card's layout id to the label TextView inside it, so a tapped id or
     * winningCategoryId can find the label to recolour, blink or hide.
     */
    private HashMap<Integer, TextView> categoryTextViews;
    /**
     * Becomes true when the first image is shown and is not cleared in this class; before that,
     * card taps are ignored.
     */
    private boolean awaitingTap;
    /**
     * Set only after the wrong-answer bounce has finished, so a tap after a lost round opens the
     * failed screen only once that animation is over.
     */
    private boolean failureReady;

    /**
     * Blocks further answers from the first tap on a card until the next image is shown, so a
     * double tap during the slide cannot count twice.
     */
    private boolean answerLocked;
    /**
     * Set when the timer, not a wrong tap, ended the round; showFailedScreen reads it to pick the
     * message and then clears it.
     */
    private boolean timedOut;


    /**
     * Moves to the next round and loads its settings. startRound, restartRound and
     * onRoundSucceeded all rely on the increment here. For a round number outside 1 to 3,
     * totalItems, header and maxTime keep their previous values.
     */
    private void nextRules() {
        try {
            currentRound++;
            currentItemIndex = 0;

            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level58_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            // Every round shows 15 images. Round 1 uses the level title as its header, and later
            // rounds use a congratulation.
            if (currentRound == 1) {
                totalItems = 15;
                headerText = getLevelTitle();
                maxTime = durationRound1;
            } else if (currentRound == 2) {
                totalItems = 15;
                headerText = getString(R.string.success_congrats);
                maxTime = durationRound2;
            } else if (currentRound == 3) {
                totalItems = 15;
                headerText = getString(R.string.success_congrats);
                maxTime = durationRound3;
            }
            // Read after the increment, so the label names the round that is about to start.
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            answerLocked = false;
            failureReady = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level58Framgent nextRules()");
        }
    }



    /**
     * Moves the image down by half the parent's height while fading it out; used when the bottom
     * card is chosen.
     */
    private Animation createSlideDownAnimation() {

        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.5f);

        animation.setRepeatCount(0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(animation);
        set.addAnimation(createFadeOutAnimation());
        return set;
    }

    /**
     * Moves left by half the parent's width while fading; this is also the fallback for an unknown
     * id in getDirectionAnimation.
     */
    private Animation createSlideLeftAnimation() {

        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, -0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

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
     * Same as the left slide but toward the right, by half the parent's width, for the right card.
     */
    private Animation createSlideRightAnimation() {

        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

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
     * Moves up by half the parent's height while fading, for the top card.
     */
    private Animation createSlideUpAnimation() {

        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -0.5f);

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
     * Reports the lost round to the host. The second text says the time ran out when timedOut is
     * set and gives the level's own failure message otherwise. Clearing timedOut afterwards keeps
     * a later wrong tap from being reported as a timeout.
     */
    private void showFailedScreen() {
        try {
            // getString needs an attached fragment, so a detached one returns before any lookup.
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
     * Plays the slide toward the tapped card and moves on only when it ends, so the next image or
     * the round success waits for the slide. The 400 ms set by the caller applies to the whole
     * set, replacing the 500 ms given to its parts.
     */
    private void animateCorrectChoice(int viewId) {
        Logger.logTrace("startAnimation()");
        Animation animation = getDirectionAnimation(viewId);
        animation.setDuration(400);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animation.setAnimationListener(null);
                // Does nothing when the fragment is gone or the round has already ended, for
                // example by timeout or release during the slide. With totalItems 15, the slide
                // after the 15th image calls onRoundSucceeded, and the slide after the 7th calls
                // showNextItem.
                if (isAdded() && !roundEnded) {
                    if (currentItemIndex == totalItems) {
                        onRoundSucceeded();
                    } else {
                        showNextItem();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        imageView.startAnimation(animation);

    }


    /**
     * Fades between begin and end and back again with no end (REVERSE mode, INFINITE repeat), so a
     * label keeps flickering until nextRound clears its animation.
     */
    private Animation createBlinkAnimation(float begin, float end, long duration) {
        Animation blinkanimation = new AlphaAnimation(begin, end);
        blinkanimation.setDuration(duration);
        blinkanimation.setInterpolator(new DecelerateInterpolator(0.7f));
        blinkanimation.setRepeatMode(Animation.REVERSE);
        blinkanimation.setRepeatCount(Animation.INFINITE);
        return blinkanimation;
    }

    /**
     * A 500 ms fade from fully visible to invisible, added to each slide set.
     */
    private Animation createFadeOutAnimation() {
        Animation animation = new AlphaAnimation(1f, 0.f);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setRepeatCount(0);
        animation.setDuration(500);
        animation.setFillAfter(false);
        return animation;
    }

    /**
     * Looks up the views once per inflated layout. All four cards share this fragment as their
     * click listener, and onClick tells them apart by layout id. This must run before nextRound,
     * which reads categoryTextViews, and before onCreateView resets progressBar.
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

        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        progressTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(progressTextView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        Picasso.with(getActivity()).load(R.drawable.ic_wrong).into(wrongView);
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = ((TextView) rootView.findViewById(R.id.tap_to_continue_text_view));
        // This view is null-checked, unlike the others, so a layout without it still initialises.
        if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Shows the next image of the round. It first applies the round's label effect for the new
     * index, then reads the correct card for that entry, starts a 600 ms fade-in and rise of the
     * image, and updates the counter. Answers are reopened only at the end, once the image and its
     * answer are in place.
     */
    private void showNextItem() {
        try {
            if (!isAdded()) return;
            Logger.logTrace("nextItem()");
            // The index is raised before the lookup, so the first image comes from list position
            // 1. Every round list has at least 18 entries, so positions up to 15 stay in range.
            currentItemIndex++;
            if (currentRound == 2) {
                // Round 2: the category labels start blinking
                if (currentItemIndex == 3) {
                    // From the third image on, each label flickers with its own period (2000,
                    // 2500, 3000 and 2700 ms) and starting opacity, so the four drift out of step.
                    List<Integer> categoryIds = new ArrayList<>();
                    categoryIds.add(R.id.categoryTop_layout);
                    categoryIds.add(R.id.categoryLeft_layout);
                    categoryIds.add(R.id.categoryBottom_layout);
                    categoryIds.add(R.id.categoryRight_layout);
                    categoryTextViews.get(categoryIds.get(0)).startAnimation(createBlinkAnimation(0.5f, -5.0f, 2000));
                    categoryTextViews.get(categoryIds.get(1)).startAnimation(createBlinkAnimation(0.3f, 0.0f, 2500));
                    categoryTextViews.get(categoryIds.get(2)).startAnimation(createBlinkAnimation(0.1f, 0.0f, 3000));
                    categoryTextViews.get(categoryIds.get(3)).startAnimation(createBlinkAnimation(0.7f, 0.0f, 2700));
                }
            } else if (currentRound == 3) {
                // Round 3: the category labels disappear one after another
                if (currentItemIndex == 2) {
                    // Labels are hidden through transparent text, and nextRound restores
                    // textColorPrimary. Top goes at item 2, right and bottom at 3, and left at 4.
                    categoryTextViews.get(R.id.categoryTop_layout).setTextColor(ColorUtils.transparent);
                } else if (currentItemIndex == 3) {
                    categoryTextViews.get(R.id.categoryRight_layout).setTextColor(ColorUtils.transparent);
                    categoryTextViews.get(R.id.categoryBottom_layout).setTextColor(ColorUtils.transparent);
                } else if (currentItemIndex == 4) {
                    categoryTextViews.get(R.id.categoryLeft_layout).setTextColor(ColorUtils.transparent);
                }
            }

            // Stops the previous slide so the new image starts from its normal place and opacity.
            imageView.clearAnimation();

            winningCategoryId = itemPairs.get(currentItemIndex).second;

            if (getActivity() == null) return;

            AnimationSet itemAnimationSet = new AnimationSet(true);

            Animation itemAnimation = new AlphaAnimation(0, 1);
            itemAnimation.setInterpolator(new AccelerateInterpolator());
            itemAnimation.setDuration(600);

            itemAnimationSet.addAnimation(itemAnimation);


            // Rises from one image height below its place to its place while fading in; the set's
            // 600 ms applies to both parts.
            itemAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            itemAnimation.setRepeatCount(0);
            itemAnimation.setDuration(600);
            itemAnimation.setFillAfter(false);
            itemAnimation.setInterpolator(new AccelerateInterpolator());
            itemAnimationSet.addAnimation(itemAnimation);

            itemAnimationSet.setDuration(600);

            imageView.setImageResource(itemPairs.get(currentItemIndex).first);
            imageView.startAnimation(itemAnimationSet);
            // Shown as index over total, for example "4 \ 15" for the fourth image.
            progressTextView.setText(currentItemIndex + " \\ " + totalItems);

            awaitingTap = true;
            answerLocked = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }

    }

    /**
     * Pausing is not allowed in this level, so a pause is reported as a failure with its own
     * message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks per round, so a lower total is better, and it is measured
        // against the sum of the three round limits. A total under 60% of that sum gives 5 stars,
        // under 75% gives 4, under 85% gives 3, under 90% gives 2, and anything higher stays at 1.
        int maxTotal = durationRound1 + durationRound2 + durationRound3;
        int currentTotal = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (currentTotal < maxTotal * 0.6)
            starCount = 5;
        else if (currentTotal < maxTotal * 0.75)
            starCount = 4;
        else if (currentTotal < maxTotal * 0.85)
            starCount = 3;
        else if (currentTotal < maxTotal * 0.9)
            starCount = 2;
    }

    /**
     * Clears roundEnded before startRound, so the timer task and clicks work again in the replayed
     * or restarted round.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // nextRules increments currentRound. Stepping back by one replays the same
                // round, and 0 restarts at round 1.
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
     * Prepares the round through nextRules, then hands its header, rule, tap text and round label
     * to the callback together with delay.
     */
    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds and starts a round. The four category names are shuffled over the four card
     * positions, so a category's side changes between attempts, and each image is tied to
     * whichever layout id received its name. The locals topId, rightId and so on only name entries
     * of the shuffled list, not screen sides.
     */
    @Override
    public void nextRound() {
        try {
            List<Integer> categoryIds = new ArrayList<>();
            categoryIds.add(R.id.categoryTop_layout);
            categoryIds.add(R.id.categoryRight_layout);
            categoryIds.add(R.id.categoryBottom_layout);
            categoryIds.add(R.id.categoryLeft_layout);
            Collections.shuffle(categoryIds);


            // Round 1 sorts dogs, cats, insects and flowers from 20 entries. Round 2 sorts
            // animals, smartphones, TVs and insects from 18. Any other round sorts fruits,
            // vegetables, dogs and cats from 20. Only 15 of them are shown, so which images appear
            // depends on the shuffle.
            if (currentRound == 1) {
                int topId = categoryIds.get(0);
                int rightId = categoryIds.get(1);
                int bottomId = categoryIds.get(2);
                int leftId = categoryIds.get(3);

                categoryTextViews.get(rightId).setText(getString(R.string.dog));
                categoryTextViews.get(topId).setText(getString(R.string.cat));
                categoryTextViews.get(bottomId).setText(getString(R.string.insect));
                categoryTextViews.get(leftId).setText(getString(R.string.flower));

                itemPairs = new ArrayList<>();

                itemPairs.add(new Pair<>(R.drawable.ic_dog, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_bulldog, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_dog, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_dog_2, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_bulldog, rightId));

                itemPairs.add(new Pair<>(R.drawable.ic_cat, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_1, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_3, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_3, topId));

                itemPairs.add(new Pair<>(R.drawable.ic_insect, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_insect_2, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_bug, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_insect, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_insect_2, bottomId));

                itemPairs.add(new Pair<>(R.drawable.ic_flower, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_flower_2, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_flower_3, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_flower_4, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_flower_2, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_flower_3, leftId));

            } else if (currentRound == 2) {
                int topId = categoryIds.get(0);
                int rightId = categoryIds.get(1);
                int bottomId = categoryIds.get(2);
                int leftId = categoryIds.get(3);

                categoryTextViews.get(topId).setText(getString(R.string.tv));
                categoryTextViews.get(rightId).setText(getString(R.string.smartphone));
                categoryTextViews.get(bottomId).setText(getString(R.string.insect));
                categoryTextViews.get(leftId).setText(getString(R.string.animal));

                itemPairs = new ArrayList<>();

                itemPairs.add(new Pair<>(R.drawable.ic_cat, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_2, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_dog, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_3, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_bulldog, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_tiger, leftId));

                itemPairs.add(new Pair<>(R.drawable.ic_smartphone, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_smartphone_2, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_smartphone_3, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_smartphone_4, rightId));

                itemPairs.add(new Pair<>(R.drawable.ic_tv, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_tv_2, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_tv_3, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_tv_4, topId));

                itemPairs.add(new Pair<>(R.drawable.ic_bug, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_insect_2, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_insect, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_bug_4, bottomId));
            } else {
                int topId = categoryIds.get(0);
                int rightId = categoryIds.get(1);
                int bottomId = categoryIds.get(2);
                int leftId = categoryIds.get(3);

                categoryTextViews.get(topId).setText(getString(R.string.vegetable));
                categoryTextViews.get(rightId).setText(getString(R.string.fruit));
                categoryTextViews.get(bottomId).setText(getString(R.string.dog));
                categoryTextViews.get(leftId).setText(getString(R.string.cat));

                itemPairs = new ArrayList<>();
                itemPairs.add(new Pair<>(R.drawable.ic_apple, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_apple_2, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_orange, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_lemon, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_pear, rightId));
                itemPairs.add(new Pair<>(R.drawable.ic_strawberry, rightId));

                itemPairs.add(new Pair<>(R.drawable.ic_beans, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_cucumber, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_carrot, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_carrot_2, topId));
                itemPairs.add(new Pair<>(R.drawable.ic_eggplant, topId));

                itemPairs.add(new Pair<>(R.drawable.ic_dog, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_bulldog, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_dog_2, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_dog_2, bottomId));
                itemPairs.add(new Pair<>(R.drawable.ic_bulldog, bottomId));

                itemPairs.add(new Pair<>(R.drawable.ic_cat, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_2, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_3, leftId));
                itemPairs.add(new Pair<>(R.drawable.ic_cat_1, leftId));
            }

            // Returns every label to its normal colour and stops any flicker, removing red and
            // green marks from a lost attempt and effects left from an earlier round.
            failureReady = false;
            categoryTextViews.get(R.id.categoryTop_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryLeft_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryRight_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryBottom_layout).setTextColor(ColorUtils.textColorPrimary);
            categoryTextViews.get(R.id.categoryTop_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryLeft_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryRight_layout).clearAnimation();
            categoryTextViews.get(R.id.categoryBottom_layout).clearAnimation();

            // Shuffles the images, so both their order and the entries left unshown change with
            // each attempt.
            Collections.shuffle(itemPairs);

            // startTimer also clears answerLocked and roundEnded, so play is open when the first
            // image appears.
            startTimer(0);
            showNextItem();
            answerLocked = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level58Fragment", true);
        }
    }


    /**
     * Replaces any running timer with one that adds a tick every tickInterval ms, starting from
     * startpoint, and moves the progress bar. The task runs on the Timer thread and stops itself
     * once roundEnded or isStopped is set. On reaching maxTime it empties the bar and passes the
     * timeout to the UI thread.
     */
    private void startTimer(int startpoint) {
        answerLocked = false;
        roundEnded = false;
        elapsedTicks = startpoint;
        progressBar.setMax(maxTime);
        // The old timer is cancelled first so two tasks never advance elapsedTicks at once.
        if (timer != null) timer.cancel();
        // The local reference lets the task cancel its own timer even after the field points to a
        // newer one.
        final Timer roundTimer = new Timer();
        timer = roundTimer;

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // roundEnded is set by animateWrongChoice, onRoundSucceeded and onRelease.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // For example, if maxTime is 300, the 300th tick ends the round.
                if (elapsedTicks >= maxTime) {

                    roundTimer.cancel();
                    // A tap on the UI thread may have ended the round between the first check and
                    // this point.
                    if (roundEnded) return;
                    // Setting the maximum to 1, the progress to 1 and then to 0 leaves the bar
                    // empty.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    // animateWrongChoice changes views, so it runs on the UI thread, and
                    // roundEnded is checked again there because a tap may have ended the round
                    // while this was queued. timedOut is set after the call but before
                    // showFailedScreen reads it, because that read needs a tap after the bounce.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!roundEnded) {
                                animateWrongChoice(-1);
                                timedOut = true;
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends a round whose images were all answered. It stops the timer, marks the round ended and
     * stores the elapsed ticks as the round's score. After the last round, stars are computed from
     * all three scores and shown on the success screen.
     */
    private void onRoundSucceeded() {
        try {
            timer.cancel();
            roundEnded = true;
            roundScores.put(currentRound, elapsedTicks);
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                // startRound goes through nextRules, which increments currentRound.
                startRound();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "userSucceed Level58Fragment", true);
        }
    }

    /**
     * Ends the round as lost. wrongDirection is the tapped card's layout id, which is painted red,
     * or -1 on timeout, when no card is red; in both cases the correct card is painted green.
     * Setting roundEnded stops the timer task and makes later taps lead to the failed screen.
     */
    private void animateWrongChoice(int wrongDirection) {
        try {
            if (!isAdded()) return;
            if (wrongDirection != -1) {
                categoryTextViews.get(wrongDirection).setTextColor(ColorUtils.redBg);
            }
            categoryTextViews.get(winningCategoryId).setTextColor(ColorUtils.greenBg);
            roundEnded = true;
            wrongView.bringToFront();
            // failureReady is set only after the bounce ends and only while an activity exists, so
            // a tap during the animation is ignored and does not open the failed screen early.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            failureReady = false;
                        } else {
                            failureReady = true;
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


    /**
     * Maps a card's layout id to a slide toward that card's side; any other id gets the left
     * slide.
     */
    private Animation getDirectionAnimation(int id) {
        switch (id) {
            case R.id.categoryTop_layout:
                return createSlideUpAnimation();
            case R.id.categoryRight_layout:
                return createSlideRightAnimation();
            case R.id.categoryBottom_layout:
                return createSlideDownAnimation();
            case R.id.categoryLeft_layout:
                return createSlideLeftAnimation();
        }
        return createSlideLeftAnimation();
    }

    /**
     * Stores 59% of the current round's limit as its score, just below the 60% five-star threshold
     * in calculateStars. For a limit of 250 ticks the score is (int) 147.5 = 147. Passing all
     * three rounds this way keeps the total under 60% of the summed limits, which gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (durationRound1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (durationRound2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (durationRound3 * 0.59));
                }
            }
        } catch (Throwable e1) {
            try {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Detaches from the host. It releases the views, drops the callback and sets roundEnded, so a
     * pending timer tick, slide end or timeout runnable does nothing, then cancels the timer.
     * Errors while cancelling are ignored.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the host as callback only when none is set and the host implements GameCallback; the
     * Activity overload below follows the same rule.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    /**
     * Handles taps on the cards and on the root view. After a round ends, a tap opens the failed
     * screen once failureReady is set. During play only the first CardView tap per image counts. A
     * wrong tap cancels the timer at once, so a late tick cannot also report a timeout.
     */
    @Override
    public void onClick(View view) {
        try {


            if (!isAdded()) return;
            if (roundEnded) {
                if (failureReady) showFailedScreen();
            } else if (awaitingTap) {
                Logger.logTrace("onClick");
                // Taps on views other than CardView, such as the root view, are dropped during
                // play.
                if (!(view instanceof CardView)) return;
                Logger.logTrace("onClick2");
                int chosenDirection = view.getId();
                if (answerLocked) return;
                answerLocked = true;
                Logger.logTrace("direction: " + chosenDirection + " winningDirection: " + winningCategoryId);
                if (winningCategoryId == chosenDirection) {
                    animateCorrectChoice(view.getId());
                } else {
                    timer.cancel();
                    animateWrongChoice(chosenDirection);
                }
            }
        } catch (Throwable e) {
            // If handling a tap throws, the error is reported and the round is shown as failed.
            Logger.reportException(e, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }

    /**
     * Inflates and initialises the layout only on the first call and reuses rootView after that,
     * so scores, the level number and the round count are set once. The progress bar is reset and
     * the arguments are applied on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 373;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level58, container, false);
            // The root view listens for clicks too, so after a lost round a tap anywhere can open
            // the failed screen.
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Same callback rule as the Context overload, for hosts that deliver the Activity form.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
