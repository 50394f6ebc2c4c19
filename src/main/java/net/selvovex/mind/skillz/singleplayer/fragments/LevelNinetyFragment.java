/*
 * Runs a three-round timed picture quiz: each round shuffles a fixed pool of items, shows one main
 * picture with one of two title strings, and the player taps whichever of three option images
 * matches that item's answer. startRound prepares the round and asks the callback to show its
 * intro message; nextRound starts the timer and shows the first item; each correct tap in onClick
 * advances through animateNextItem until the round's item count is reached. A wrong tap or a timer
 * expiry goes through showWrongAnswer, and a later tap opens the failed screen. Shared flags
 * (roundEnded, clicking, canContinue, timeUp) decide how taps and timer ticks are handled at each
 * stage.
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
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class LevelNinetyFragment extends BaseLevelFragment implements View.OnClickListener
{
    /**
     * Only one Timer is kept; startTimer cancels the previous one before making a new one, so two
     * tasks never advance elapsedTicks together.
     */
    private Timer timer;

    /**
     * Index into roundItems of the item on screen; onClick advances it before animateNextItem, so
     * the slide-out callback already sees the new index.
     */
    private int currentIndex;
    /**
     * True from an option tap until the next item's slide-in ends, so taps during a transition are
     * ignored.
     */
    private boolean clicking;
    /**
     * Number of items played in the current round (3, 4 or 5), smaller than the pool, so only the
     * first items after the shuffle are used.
     */
    private int itemsInRound;
    private String smallText, bigText;
    /**
     * Set when the timer runs out, so showFailedScreen can choose the time-up message instead of
     * the wrong-answer one.
     */
    private boolean timeUp;
    private TextView counterText;
    /**
     * Becomes true only after the wrong-answer animation ends; until then taps on an ended round
     * do nothing.
     */
    private boolean canContinue;
    private TextView titleTextView;
    private AppCompatImageView mainImageView;
    private RImageView image1View;
    private RImageView image2;
    private RImageView image3;

    /**
     * Limits are in timer ticks, by integer division of milliseconds by tickInterval; with a 100
     * ms tick the three limits would be 320, 600 and 750 ticks.
     */
    private final int timeLimit1 = 32000 / tickInterval;
    private final int timeLimit2 = 60000 / tickInterval;
    private final int timeLimit3 = 75000 / tickInterval;
    private List<RoundItem> round1Items;
    private List<RoundItem> round2Items;
    private List<RoundItem> round3Items;


    /**
     * Working list for the current round, refilled and reshuffled by prepareRound from one of the
     * three pools.
     */
    private List<RoundItem> roundItems;

    /**
     * One quiz item: the main picture, the three option drawables offered, a flag choosing which
     * of the two title strings is shown, and the drawable the player must tap.
     */
    private class RoundItem
    {
        private final int imageResId;
        private final List<Integer> options;
        private final boolean correct;
        private final int answerResId;

        public RoundItem(int imageResId, List<Integer> options, boolean correct, int answerResId)
        {
            this.imageResId = imageResId;
            this.options = options;
            this.correct = correct;
            this.answerResId = answerResId;
        }
    }

    public LevelNinetyFragment()
    {
    }

    /**
     * Shows the item at currentIndex: main picture, the title chosen by its flag, and a counter;
     * options are set separately by setOptionImages.
     */
    private void showCurrentItem()
    {
        RoundItem roundItem = roundItems.get(currentIndex);
        mainImageView.setImageResource(roundItem.imageResId);
        titleTextView.setText(roundItem.correct ? smallText : bigText);
        // currentIndex + 1 is summed as ints before the string is joined, so index 0 in a 3-item
        // round reads "1 \ 3" (the Java literal holds one backslash).
        counterText.setText(currentIndex + 1 + " \\ " + itemsInRound);
    }

    /**
     * Moves to the next round and loads its settings and items, but starts neither the timer nor
     * the display; nextRound does that.
     */
    private void prepareRound()
    {
        // restartRound lowers currentRound before calling here, so this increment lands on the
        // round to be played.
        currentRound++;
        // Starts at -1 because nextRound increments before the first showCurrentItem, so the
        // first item shown is index 0.
        currentIndex = -1;
        // Cleared first so items from the previous round do not stay in the list; pools hold 10,
        // 11 and 9 items for rounds 1, 2 and 3.
        roundItems.clear();
        tapToContinueView.setText("");
        if (currentRound == 1)
        {
            // Round 1 uses the level title as its header; rounds 2 and 3 use the congratulation
            // string, as they follow a passed round.
            itemsInRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit1;
            roundItems.addAll(round1Items);
        } else if (currentRound == 2)
        {
            itemsInRound = 4;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit2;
            roundItems.addAll(round2Items);
        } else if (currentRound == 3)
        {
            itemsInRound = 5;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit3;
            roundItems.addAll(round3Items);
        }
        // Shuffling the copy leaves the pool lists in their order; the first itemsInRound entries
        // become this round's items.
        Collections.shuffle(roundItems);
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        clicking = false;
        canContinue = false;
    }

    /**
     * Slides a view left by its parent's full width in 200 ms; fillAfter keeps it off-screen until
     * the slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation()
    {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Reports the failure to the callback with the time-up or wrong-answer text, then clears
     * timeUp so a retried round starts without it.
     */
    private void showFailedScreen()
    {
        try
        {
            if (!isAdded()) return;
            if (timeUp)
            {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else
            {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level90_failed), "", getRoundText());
            }
            // Reset after use so a later wrong tap in another attempt is not reported as a
            // timeout.
            timeUp = false;
        } catch (Throwable e)
        {
            Logger.logException(e, "Level88Fragment setFailedScreen");
        }
    }

    /**
     * Replaces the shown item with an animated transition: main picture and title slide out, the
     * content changes, then they slide back in while the option images swap at the same time.
     */
    private void animateNextItem()
    {
        if (!isAdded()) return;
        Animation appearAnim = createSlideOutAnimation();
        appearAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Runs only after the slide-out, so the new picture and title are set while they
                // are off-screen.
                showCurrentItem();
                Animation slideInAnimation = createSlideInAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Only the main picture's slide-in listener re-enables taps; the title's
                        // slide-in has no listener and runs alongside it.
                        clicking = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                mainImageView.startAnimation(slideInAnimation);
                titleTextView.startAnimation(createSlideInAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

        });
        mainImageView.startAnimation(appearAnim);
        titleTextView.startAnimation(createSlideOutAnimation());
        // Option images are swapped right away and not after the slide-out; their shrink and grow
        // take 240 ms in all.
        setOptionImages(true);
    }

    /**
     * Restarts the round clock from initialTick (0 for a new item list, or elapsedTicks when
     * resuming) and resets the progress bar maximum to maxTime.
     */
    private void startTimer(int initialTick)
    {
        clicking = false;
        roundEnded = false;
        elapsedTicks = initialTick;
        progressBar.setMax(maxTime);
        // Cancelling here keeps a resumed or repeated call from leaving an older task still
        // counting.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The task runs on the Timer's own thread; with a first delay of 0 it runs at once, so
        // starting from 0 the first tick already makes elapsedTicks 1.
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                // When the round has ended by answer, release or stop, the task ends itself on its
                // next tick instead of counting on.
                if (roundEnded || isStopped)
                {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime)
                {
                    cancel();
                    if (!roundEnded)
                    {
                        // Setting max to 1, then progress 1 and 0 empties the bar once time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        final Activity activity = getActivity();
                        if (activity == null)
                        {
                            cancel();
                        } else
                        {
                            // View work and showWrongAnswer are posted to the UI thread;
                            // roundEnded is checked again there because a tap may have ended the
                            // round in between.
                            activity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (!roundEnded)
                                    {
                                        showWrongAnswer();
                                        // Set after showWrongAnswer returns but before its bounce
                                        // animation ends, so it is already true when canContinue
                                        // allows the failed screen.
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
     * Swaps a view's image by scaling it to zero around its centre in 120 ms, setting the new
     * resource, then scaling back up in 120 ms.
     */
    private void swapImage(final RImageView view, final int resId)
    {

        Animation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillBefore(true);
        // Fill after keeps the view at zero size between the two animations, so the old image does
        // not reappear before the grow starts.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setDuration(120);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                try
                {
                    // The resource changes while the view is scaled to nothing, so the switch
                    // itself is never visible.
                    view.setImageResource(resId);
                    Animation growAnimation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    growAnimation.setFillBefore(true);
                    growAnimation.setFillAfter(true);
                    growAnimation.setFillEnabled(true);
                    growAnimation.setDuration(120);
                    growAnimation.setInterpolator(new AccelerateInterpolator());
                    view.startAnimation(growAnimation);
                } catch (Throwable e)
                {
                    Logger.logException(e, "Exception in animationEnd1 in Level57Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        view.startAnimation(animation);
    }

    /**
     * Ends the round as failed: blocks further option taps, marks the option matching the answer
     * with a rotation, and after a bounce shows the tap-to-continue hint.
     */
    private void showWrongAnswer()
    {
        try
        {
            if (!isAdded()) return;
            // Also makes the timer task cancel itself on its next tick and sends the next tap to
            // the failed-screen branch of onClick.
            roundEnded = true;
            wrongView.bringToFront();

            // The matching option is found by comparing answerResId with each view's
            // getBackgroundImageRes; if neither of the first two matches, the third is rotated.
            if (roundItems.get(currentIndex).answerResId == image1View.getBackgroundImageRes())
            {
                image1View.startAnimation(createRotateAnimation());
            } else if (roundItems.get(currentIndex).answerResId == image2.getBackgroundImageRes())
            {
                image2.startAnimation(createRotateAnimation());
            } else
            {
                image3.startAnimation(createRotateAnimation());
            }



            // canContinue is set only inside this end callback, so a tap during the bounce is
            // ignored rather than opening the failed screen early.
            showWithBounce(null, new AnimationHelper.AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    try
                    {
                        if (!isAdded()) return;
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);
                        // Continuing is allowed only while an activity is attached.
                        if (getActivity() == null)
                        {
                            canContinue = false;
                        } else
                        {
                            canContinue = true;
                        }
                    } catch (Throwable e)
                    {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e)
        {
            Logger.logException(e, "LevelFragment animateWrong");
        }
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms, easing out; paired with the
     * slide-out for item changes.
     */
    public Animation createSlideInAnimation()
    {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Finds the views, attaches click listeners to the three option frames and builds the three
     * fixed item pools; called once per root view from onCreateView.
     */
    private void initViews()
    {
        smallText = getString(R.string.level90_small);
        bigText = getString(R.string.level90_big);
        titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
        TextViewUtils.applyAppTypeface(titleTextView);
        mainImageView = (AppCompatImageView) rootView.findViewById(R.id.imageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        image1View = (RImageView) rootView.findViewById(R.id.image1);
        image2 = (RImageView) rootView.findViewById(R.id.image2);
        image3 = (RImageView) rootView.findViewById(R.id.image3);

        rootView.findViewById(R.id.image1_frameLayout).setOnClickListener(this);
        rootView.findViewById(R.id.image2_frameLayout).setOnClickListener(this);
        rootView.findViewById(R.id.image3_frameLayout).setOnClickListener(this);

        roundItems = new ArrayList<>();

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);

        counterText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        counterText.setTypeface(AppPreferences.font);

        // Each option list holds exactly three drawables, as setOptionImages reads indices 0 to 2;
        // some lists are shared by several items.
        List<Integer> l1 = new ArrayList<>();
        l1.add(R.drawable.ic_l90_apple);
        l1.add(R.drawable.ic_l90_strawberry);
        l1.add(R.drawable.ic_l90_banana);

        // Pairs of items can share one main picture with the flag and answer swapped, so the title
        // decides which drawable is correct.
        round1Items = new ArrayList<>();
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_1_apple_strawberry, l1, true, R.drawable.ic_l90_apple));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_1_apple_strawberry, l1, false, R.drawable.ic_l90_strawberry));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_2_apple_banana, l1, true, R.drawable.ic_l90_apple));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_2_apple_banana, l1, false, R.drawable.ic_l90_banana));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_3_banana_apple, l1, true, R.drawable.ic_l90_banana));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_3_banana_apple, l1, false, R.drawable.ic_l90_apple));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_4_strawberry_nothing, l1, true, R.drawable.ic_l90_strawberry));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_5_nothing_banana, l1, false, R.drawable.ic_l90_banana));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_6_strawberry_apple, l1, true, R.drawable.ic_l90_strawberry));
        round1Items.add(new RoundItem(R.drawable.ic_l90_r1_6_strawberry_apple, l1, false, R.drawable.ic_l90_apple));


        round2Items = new ArrayList<>();
        List<Integer> l2 = new ArrayList<>();
        l2.add(R.drawable.ic_l90_apple);
        l2.add(R.drawable.ic_l90_strawberry);
        l2.add(R.drawable.ic_l90_grapes);
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_1_nothing_strawberry, l2, false, R.drawable.ic_l90_strawberry));

        List<Integer> l3 = new ArrayList<>();
        l3.add(R.drawable.ic_l90_apple);
        l3.add(R.drawable.ic_l90_banana);
        l3.add(R.drawable.ic_l90_grapes);
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_2_apple_nothing, l3, true, R.drawable.ic_l90_apple));

        List<Integer> l4 = new ArrayList<>();
        l4.add(R.drawable.ic_l90_strawberry);
        l4.add(R.drawable.ic_l90_banana);
        l4.add(R.drawable.ic_l90_apple);
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_3_banana_nothing, l4, true, R.drawable.ic_l90_banana));

        List<Integer> l5 = new ArrayList<>();
        l5.add(R.drawable.ic_l90_strawberry);
        l5.add(R.drawable.ic_l90_banana);
        l5.add(R.drawable.ic_l90_grapes);
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_4_strawberry_grapes, l5, true, R.drawable.ic_l90_strawberry));

        List<Integer> l6 = new ArrayList<>();
        l6.add(R.drawable.ic_l90_apple);
        l6.add(R.drawable.ic_l90_grapes);
        l6.add(R.drawable.ic_l90_banana);
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_5_grapes_apple, l6, true, R.drawable.ic_l90_grapes));
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_5_grapes_apple, l6, false, R.drawable.ic_l90_apple));

        List<Integer> l7 = new ArrayList<>();
        l7.add(R.drawable.ic_l90_strawberry);
        l7.add(R.drawable.ic_l90_banana);
        l7.add(R.drawable.ic_l90_grapes);
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_6_grapes_banana, l7, true, R.drawable.ic_l90_grapes));
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_6_grapes_banana, l7, false, R.drawable.ic_l90_banana));

        List<Integer> l8 = new ArrayList<>();
        l8.add(R.drawable.ic_l90_apple);
        l8.add(R.drawable.ic_l90_strawberry);
        l8.add(R.drawable.ic_l90_banana);
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_7_strawberry_apple, l8, true, R.drawable.ic_l90_strawberry));
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_7_strawberry_apple, l8, false, R.drawable.ic_l90_apple));

        List<Integer> l9 = new ArrayList<>();
        l9.add(R.drawable.ic_l90_apple);
        l9.add(R.drawable.ic_l90_strawberry);
        l9.add(R.drawable.ic_l90_grapes);
        round2Items.add(new RoundItem(R.drawable.ic_l90_r2_8_grapes_nothing, l9, true, R.drawable.ic_l90_grapes));


        round3Items = new ArrayList<>();
        List<Integer> l10 = new ArrayList<>();
        l10.add(R.drawable.ic_l90_apple);
        l10.add(R.drawable.ic_l90_strawberry);
        l10.add(R.drawable.ic_l90_banana);
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_1_nothing_apple, l10, false, R.drawable.ic_l90_apple));

        List<Integer> l11 = new ArrayList<>();
        l11.add(R.drawable.ic_l90_apple);
        l11.add(R.drawable.ic_l90_strawberry);
        l11.add(R.drawable.ic_l90_grapes);
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_2_apple_grapes, l11, true, R.drawable.ic_l90_apple));
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_2_apple_grapes, l11, false, R.drawable.ic_l90_grapes));

        List<Integer> l12 = new ArrayList<>();
        l12.add(R.drawable.ic_l90_apple);
        l12.add(R.drawable.ic_l90_grapes);
        l12.add(R.drawable.ic_l90_banana);
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_3_grapes_apple, l12, true, R.drawable.ic_l90_grapes));
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_3_grapes_apple, l12, false, R.drawable.ic_l90_apple));

        List<Integer> l13 = new ArrayList<>();
        l13.add(R.drawable.ic_l90_grapes);
        l13.add(R.drawable.ic_l90_strawberry);
        l13.add(R.drawable.ic_l90_banana);
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_4_grapes_nothing, l13, true, R.drawable.ic_l90_grapes));

        List<Integer> l14 = new ArrayList<>();
        l14.add(R.drawable.ic_l90_apple);
        l14.add(R.drawable.ic_l90_strawberry);
        l14.add(R.drawable.ic_l90_banana);
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_5_strawberry_banana, l14, true, R.drawable.ic_l90_strawberry));
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_5_strawberry_banana, l14, false, R.drawable.ic_l90_banana));

        List<Integer> l15 = new ArrayList<>();
        l15.add(R.drawable.ic_l90_grapes);
        l15.add(R.drawable.ic_l90_strawberry);
        l15.add(R.drawable.ic_l90_banana);
        round3Items.add(new RoundItem(R.drawable.ic_l90_r3_6_nothing_strawberry, l15, false, R.drawable.ic_l90_strawberry));

    }

    /**
     * Shuffles the current item's options and shows them in the three option views, animated
     * during play and set directly when a round starts.
     */
    private void setOptionImages(boolean animate)
    {
        RoundItem roundItem = roundItems.get(currentIndex);
        // The list is shuffled in place, and since some lists are shared by several items, each
        // shuffle reorders it for all of them; only the order changes.
        Collections.shuffle(roundItem.options);
        if (animate)
        {
            swapImage(image1View, roundItem.options.get(0));
            swapImage(image2, roundItem.options.get(1));
            swapImage(image3, roundItem.options.get(2));
        } else
        {
            image1View.setImageResource(roundItem.options.get(0));
            image2.setImageResource(roundItem.options.get(1));
            image3.setImageResource(roundItem.options.get(2));
        }
    }

    /**
     * After the base handling, restarts the timer from elapsedTicks instead of 0 so the time
     * already used in the round still counts.
     */
    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        if (!roundEnded)
        {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Rates the whole level by total ticks used over all three rounds against the sum of the three
     * limits; lower totals earn more stars.
     */
    @Override
    public void calculateStars()
    {
        int overallMaxTime = timeLimit1 + timeLimit2 + timeLimit3;
        int overallElapsedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        // Example with limits of 320, 600 and 750 ticks: the sum is 1670 and 0.65 of it is 1085.5,
        // so 1085 ticks give 5 stars while 1086 falls to the 0.73 bound (1219.1) and gives 4; past
        // 0.92 it stays at 1.
        if (overallElapsedTime < 0.65 * overallMaxTime)
        {
            starCount = 5;
        } else if (overallElapsedTime < 0.73 * overallMaxTime)
        {
            starCount = 4;
        } else if (overallElapsedTime < 0.87 * overallMaxTime)
        {
            starCount = 3;
        } else if (overallElapsedTime < 0.92 * overallMaxTime)
        {
            starCount = 2;
        }
    }

    /**
     * With tryAgain the round just played is replayed; otherwise the level restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain)
    {
        try
        {
            if (tryAgain)
            {
                // Lowered by one because prepareRound adds one; a failure in round 2 goes 2 to 1
                // and back to 2.
                currentRound--;
            } else
            {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e)
        {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the round and hands its header, rule, hint and round texts to the callback; the
     * items appear only once nextRound runs.
     */
    @Override
    public void startRound()
    {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Begins play for a prepared round: resets the timer to 0, moves to the first item and shows
     * it with its options without the swap animation.
     */
    @Override
    public void nextRound()
    {
        try
        {
            // Clears animations left on the option views, such as the fill-after rotation or scale
            // from a previous attempt, so they draw normally again.
            image1View.clearAnimation();
            image2.clearAnimation();
            image3.clearAnimation();
            // Started before the index moves; startTimer also resets clicking and roundEnded.
            startTimer(0);
            currentIndex++;
            showCurrentItem();
            setOptionImages(false);
            canContinue = false;
            // The slide-in has fill-after set and replaces any slide-out state left on the picture
            // and title.
            mainImageView.startAnimation(createSlideInAnimation());
            titleTextView.startAnimation(createSlideInAnimation());
            clicking = false;
        } catch (Throwable e)
        {
            Logger.reportException(e, "Exception in nextRound in Level88Fragment", true);
        }

    }

    /**
     * Stores a fixed score of 60% of the current round's limit as its elapsed ticks, truncated to
     * an int.
     */
    @Override
    public void passRoundWithMaximum()
    {
        try
        {

            if (roundScores != null)
            {
                if (currentRound == 1)
                {
                    // Since each stored value is at most 0.6 of its limit, three such rounds total
                    // less than 0.65 of the overall limit and calculateStars gives 5 stars.
                    roundScores.put(1, (int) (timeLimit1 * 0.6));
                } else if (currentRound == 2)
                {
                    roundScores.put(2, (int) (timeLimit2 * 0.6));
                } else if (currentRound == 3)
                {
                    roundScores.put(3, (int) (timeLimit3 * 0.6));
                }
            }

        } catch (Throwable e)
        {
            try
            {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level90Fragment");
            } catch (Throwable e2)
            {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level90Fragment");
            }
        }
    }

    /**
     * Drops views and callback and sets roundEnded so a running timer task also stops itself, then
     * cancels and forgets the timer.
     */
    @Override
    public void onRelease()
    {
        releaseViews();
        callback = null;
        // Set before the timer is cancelled so a tick already running sees the ended round.
        roundEnded = true;
        try
        {
            if (timer != null)
            {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable e)
        {

        }
    }

    /**
     * Stops the clock when the level stops; onPauseBlocked can restart it from elapsedTicks.
     */
    @Override
    public void onLevelStop()
    {
        super.onLevelStop();
        if (timer != null) timer.cancel();
    }

    /**
     * Keeps a callback already set and only takes the context as callback when it implements
     * GameCallback.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (callback == null)
        {
            if (context instanceof GameCallback)
            {
                callback = (GameCallback) context;
            }
        }
    }


    /**
     * Handles taps on the three option frames and on the root view: after a failed round any tap
     * continues to the failed screen, otherwise a tap on an option is checked against the current
     * item's answer.
     */
    @Override
    public void onClick(View v)
    {
        Logger.logTrace("onClick Level88Fragment, gameOver: " + roundEnded + ", isClicked: " + clicking);
        // This check comes before the view type test, so a tap anywhere on the root view also
        // continues after a failure.
        if (roundEnded)
        {
            if (canContinue)
            {
                showFailedScreen();
            }
            return;

        }
        // Taps arriving too soon after the previous one, as judged by ClickThrottle, are dropped.
        if (!ClickThrottle.isIntervalElapsed())
        {
            return;
        }
        // Ignores taps while a transition from the previous tap is still running.
        if (clicking) return;
        if (v instanceof FrameLayout)
        {
            clicking = true;
            // Each option frame is expected to hold its RImageView as child 0, whose background
            // image id is compared with the answer.
            RImageView image = (RImageView) ((FrameLayout) v).getChildAt(0);
            boolean isCorrect = roundItems.get(currentIndex).answerResId == image.getBackgroundImageRes();
            if (isCorrect)
            {
                // Example: in round 2, itemsInRound is 4, so a correct tap at index 3 ends the
                // round.
                if (currentIndex + 1 == itemsInRound)
                {
                    roundEnded = true;
                    timer.cancel();
                    // The round's score is the number of ticks used, which calculateStars sums
                    // over all rounds.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds)
                    {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else
                    {
                        // Between rounds, starting the next one shows its intro message rather
                        // than the next item.
                        startRound();
                    }
                } else
                {
                    // Index moves before animateNextItem so its slide-out callback shows the new
                    // item.
                    currentIndex++;
                    animateNextItem();
                }
            } else
            {
                // Timer is stopped before the wrong-answer animation so it cannot also report a
                // timeout.
                timer.cancel();
                showWrongAnswer();
                AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                animationBuilder.duration(1000);
                animationBuilder.playOn(image);
            }

        }
    }

    /**
     * The root view is built and initialised only once and reused on later calls; the progress bar
     * reset and argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Scores, level number 90 and three rounds are set up only with the first view, so a
        // rebuilt view keeps the level's state.
        if (rootView == null)
        {
            initScores();
            levelNumber = 90;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level90, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        // Progress is cleared whenever the view is returned, even when the existing root is
        // reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Same rule as the Context overload, for the Activity-based callback.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (callback == null)
        {
            if (activity instanceof GameCallback)
            {
                callback = (GameCallback) activity;
            }
        }
    }
}
