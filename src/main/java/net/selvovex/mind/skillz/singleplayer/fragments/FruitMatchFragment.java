/*
 * Runs a three-round timed picture quiz: each item shows a picture with a title, and the player
 * taps whichever of three choice images matches that item's correct answer. prepareRound loads and
 * shuffles a fixed item pool for the round and sets its tick limit and item count, startRound
 * shows the intro message, and nextRound then starts the timer and puts the first item on screen.
 * onClick checks each tapped choice and then advances with slide and flip animations, ends the
 * round, or fails it through animateWrong; the timer task fails the round when the tick limit is
 * reached. The flags roundEnded, clickLocked, failureReady and timedOut are shared by the click
 * handler, the timer thread and the animation callbacks, and they decide which of these may act.
 * Each round's elapsed ticks become its score, and calculateStars rates their sum against the
 * summed limits.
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

/**
 * Also listens for clicks on the root view and the three choice frames; onClick tells these apart
 * by the clicked view's type.
 */
public class FruitMatchFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Per-round time limits, counted in timer ticks rather than milliseconds and assigned in the
     * instance initializer below.
     */
    private final int timeLimitRound1;
    private final int timeLimitRound2;
    private final int timeLimitRound3;
    private RImageView choiceViewLeft;
    private RImageView choiceViewMiddle;
    private RImageView choiceViewRight;
    private AppCompatImageView mainImageView;
    private TextView counterTextView;
    private TextView titleTextView;

    private String smallText;
    private String bigText;
    /**
     * Index into roundItems of the item on screen; prepareRound sets it to -1 so that nextRound's
     * increment lands on 0.
     */
    private int currentItemIndex;
    /**
     * Number of items the player must answer this round (3, 4 or 5), fewer than the pool size, so
     * only the first itemCount items after shuffling are ever shown.
     */
    private int itemCount;
    /**
     * Set when a choice is tapped and cleared once the next item is ready, so one item cannot be
     * answered twice.
     */
    private boolean clickLocked;
    /**
     * Working copy of the current round's pool, refilled and shuffled by prepareRound.
     */
    private List<RoundItem> roundItems;
    private List<RoundItem> roundsLevel1;
    private List<RoundItem> roundsLevel2;
    private List<RoundItem> roundsLevel3;

    {
        // Integer division turns milliseconds into ticks; for example, a tickInterval of 100 gives
        // 320, 600 and 750 ticks, and any remainder is dropped.
        timeLimitRound1 = 32000 / tickInterval;
        timeLimitRound2 = 60000 / tickInterval;
        timeLimitRound3 = 75000 / tickInterval;
    }

    /**
     * A new Timer is made on each startTimer call; it is cancelled on stop, on release, on a wrong
     * answer and at the end of a round.
     */
    private Timer timer;
    /**
     * Becomes true only after the wrong-answer animation has finished; onClick then treats the
     * next tap as a request for the failure screen.
     */
    private boolean failureReady;
    /**
     * Set by the timer task when the limit is reached, so that showFailureScreen picks the
     * time-is-up text; it is cleared once the screen is shown.
     */
    private boolean timedOut;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and all round data are built only once and kept across later calls; only the
        // progress-bar reset and the argument handling run every time.
        if (rootView == null) {
            initScores();
            levelNumber = 289;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level90, container, false);
            // The root view listens too, so after a failure a tap anywhere can reach onClick's
            // failure branch.
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        smallText = getString(R.string.level90_small);
        bigText = getString(R.string.level90_big);
        titleTextView = rootView.findViewById(R.id.title_textView);
        TextViewUtils.applyAppTypeface(titleTextView);
        mainImageView = rootView.findViewById(R.id.imageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        choiceViewLeft = rootView.findViewById(R.id.image1);
        choiceViewMiddle = rootView.findViewById(R.id.image2);
        choiceViewRight = rootView.findViewById(R.id.image3);
        // Listeners go on the frames, not on the images; onClick reads the image as the frame's
        // first child.
        rootView.findViewById(R.id.image1_frameLayout).setOnClickListener(this);
        rootView.findViewById(R.id.image2_frameLayout).setOnClickListener(this);
        rootView.findViewById(R.id.image3_frameLayout).setOnClickListener(this);
        roundItems = new ArrayList<>();
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
        counterTextView = rootView.findViewById(R.id.currentItem_textView);
        counterTextView.setTypeface(AppPreferences.font);

        // Every round-one item shares this one list, so the in-place shuffle in setChoiceImages
        // reorders it for all of them; later pools build a new list per picture, shared only by
        // the items that use that picture.
        List<Integer> choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);

        roundsLevel1 = new ArrayList<>();
        // Most pictures appear twice, once with isCorrect true and once false, each with a
        // different correctImageRes; isCorrect only selects which title text is shown.
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_1_apple_strawberry, choices, true, R.drawable.ic_l90_apple));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_1_apple_strawberry, choices, false, R.drawable.ic_l90_strawberry));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_2_apple_banana, choices, true, R.drawable.ic_l90_apple));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_2_apple_banana, choices, false, R.drawable.ic_l90_banana));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_3_banana_apple, choices, true, R.drawable.ic_l90_banana));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_3_banana_apple, choices, false, R.drawable.ic_l90_apple));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_4_strawberry_nothing, choices, true, R.drawable.ic_l90_strawberry));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_5_nothing_banana, choices, false, R.drawable.ic_l90_banana));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_6_strawberry_apple, choices, true, R.drawable.ic_l90_strawberry));
        roundsLevel1.add(new RoundItem(R.drawable.ic_l90_r1_6_strawberry_apple, choices, false, R.drawable.ic_l90_apple));

        roundsLevel2 = new ArrayList<>();
        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_grapes);
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_1_nothing_strawberry, choices, false, R.drawable.ic_l90_strawberry));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_banana);
        choices.add(R.drawable.ic_l90_grapes);
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_2_apple_nothing, choices, true, R.drawable.ic_l90_apple));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);
        choices.add(R.drawable.ic_l90_apple);
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_3_banana_nothing, choices, true, R.drawable.ic_l90_banana));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);
        choices.add(R.drawable.ic_l90_grapes);
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_4_strawberry_grapes, choices, true, R.drawable.ic_l90_strawberry));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_grapes);
        choices.add(R.drawable.ic_l90_banana);
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_5_grapes_apple, choices, true, R.drawable.ic_l90_grapes));
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_5_grapes_apple, choices, false, R.drawable.ic_l90_apple));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);
        choices.add(R.drawable.ic_l90_grapes);
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_6_grapes_banana, choices, true, R.drawable.ic_l90_grapes));
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_6_grapes_banana, choices, false, R.drawable.ic_l90_banana));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_7_strawberry_apple, choices, true, R.drawable.ic_l90_strawberry));
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_7_strawberry_apple, choices, false, R.drawable.ic_l90_apple));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_grapes);
        roundsLevel2.add(new RoundItem(R.drawable.ic_l90_r2_8_grapes_nothing, choices, true, R.drawable.ic_l90_grapes));

        roundsLevel3 = new ArrayList<>();

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_1_nothing_apple, choices, false, R.drawable.ic_l90_apple));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_grapes);
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_2_apple_grapes, choices, true, R.drawable.ic_l90_apple));
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_2_apple_grapes, choices, false, R.drawable.ic_l90_grapes));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_grapes);
        choices.add(R.drawable.ic_l90_banana);
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_3_grapes_apple, choices, true, R.drawable.ic_l90_grapes));
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_3_grapes_apple, choices, false, R.drawable.ic_l90_apple));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_grapes);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_4_grapes_nothing, choices, true, R.drawable.ic_l90_grapes));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_apple);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_5_strawberry_banana, choices, true, R.drawable.ic_l90_strawberry));
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_5_strawberry_banana, choices, false, R.drawable.ic_l90_banana));

        choices = new ArrayList<>();
        choices.add(R.drawable.ic_l90_grapes);
        choices.add(R.drawable.ic_l90_strawberry);
        choices.add(R.drawable.ic_l90_banana);
        roundsLevel3.add(new RoundItem(R.drawable.ic_l90_r3_6_nothing_strawberry, choices, false, R.drawable.ic_l90_strawberry));

    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void prepareRound() {
        // restartRound lowers currentRound or sets it to zero before this increment, so the same
        // round or round 1 is played again.
        currentRound++;
        currentItemIndex = -1;
        roundItems.clear();
        // Clears the tap prompt that a previous failure left behind.
        tapToContinueView.setText("");
        if (currentRound == 1) {
            itemCount = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound1;
            roundItems.addAll(roundsLevel1);
        } else if (currentRound == 2) {
            itemCount = 4;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound2;
            roundItems.addAll(roundsLevel2);
        } else if (currentRound == 3) {
            itemCount = 5;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound3;
            roundItems.addAll(roundsLevel3);
        }
        // Shuffling the whole pool and then reading items in order shows a random subset of
        // itemCount pictures, for example 3 of the 10 round-one items.
        Collections.shuffle(roundItems);
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        // Resetting both flags keeps a leftover lock or a leftover failure state from the previous
        // round from acting on the new one.
        clickLocked = false;
        failureReady = false;
    }

    @Override
    public void nextRound() {
        try {
            // Removes any rotation or shake that a failure left on the choices.
            choiceViewLeft.clearAnimation();
            choiceViewMiddle.clearAnimation();
            choiceViewRight.clearAnimation();
            // Starting at 0 ticks also clears roundEnded and clickLocked inside startTimer.
            startTimer(0);
            // Moves the index from -1 to 0 after prepareRound.
            currentItemIndex++;
            updateRoundView();
            // The choices are set without animation because they are being shown fresh.
            setChoiceImages(false);
            failureReady = false;
            mainImageView.startAnimation(createSlideInAnimation());
            titleTextView.startAnimation(createSlideInAnimation());
            clickLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level88Fragment", true);
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // The timer is null if no round has started yet.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Records 60% of the limit as the round's elapsed ticks, for example 192 of
                    // 320; because 0.6 is below the 0.65 five-star threshold, passing all three
                    // rounds this way rates five stars.
                    roundScores.put(1, (int) (0.6 * timeLimitRound1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.6 * timeLimitRound2));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.6 * timeLimitRound3));
                }
            }
        } catch (Throwable e1) {
            try {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level90Fragment");
            } catch (Throwable e) {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level90Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // With callback nulled and roundEnded set, a timer task that is still running cancels
        // itself on its next tick.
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads set the callback only if it is still unset and the host
        // implements GameCallback.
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

    @Override
    public void onClick(View v) {
        Logger.logTrace("onClick Level88Fragment, gameOver: " + roundEnded + ", isClicked: " + clickLocked);
        // Once a round has ended, taps do nothing until failureReady is set at the end of the
        // wrong-answer animation; after that, any tap shows the failure screen.
        if (roundEnded) {
            if (failureReady) {
                showFailureScreen();
            }
            return;
        }
        // Taps that come too soon after the last accepted one are dropped.
        if (!ClickThrottle.isIntervalElapsed()) {
            return;
        }
        // Taps on views that are not a FrameLayout fall through and are ignored.
        if (v instanceof FrameLayout) {
            if (clickLocked) {
                return;
            }
            clickLocked = true;
            RImageView iv = (RImageView) ((FrameLayout) v).getChildAt(0);
            // The tap is right when the tapped image's reported resource equals the item's
            // correctImageRes.
            boolean isCorrect = roundItems.get(currentItemIndex).correctImageRes == iv.getBackgroundImageRes();
            if (isCorrect) {
                // For example, round 1 has an itemCount of 3, so a correct answer at index 2 ends
                // it.
                if (currentItemIndex + 1 == itemCount) {
                    roundEnded = true;
                    timer.cancel();
                    // The round's score is its elapsed ticks, so lower is better.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // startRound raises currentRound and shows the next intro; the next
                        // round's first item and timer come from nextRound.
                        startRound();
                    }
                } else {
                    // The index moves before the slide-out starts; updateRoundView reads it when
                    // the slide-out ends.
                    currentItemIndex++;
                    animateNextItem();
                }
            } else {
                // Stopping the timer here keeps it from also reporting a time-out for the same
                // failure.
                timer.cancel();
                animateWrong();
                AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                animationBuilder.duration(1000);
                animationBuilder.playOn(iv);
            }
        }
    }

    private void showFailureScreen() {
        try {
            // getString and the callback need the fragment to be attached, so a detached fragment
            // returns early.
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level90_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level88Fragment setFailedScreen");
        }
    }

    @Override
    public void calculateStars() {
        // For example, limits of 320, 600 and 750 ticks give a total of 1670.
        int totalTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int userTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        // Each check is a strict less-than against a fraction of the total: with 1670, a sum of
        // 1000 gives 5 stars, 1300 gives 3 (between 1219.1 and 1452.9), and 1540 or more stays at
        // 1.
        if (userTime < 0.65 * totalTime) {
            starCount = 5;
        } else if (userTime < 0.73 * totalTime) {
            starCount = 4;
        } else if (userTime < 0.87 * totalTime) {
            starCount = 3;
        } else if (userTime < 0.92 * totalTime) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // startRound increments the round again, so tryAgain replays the round just
                // failed, and otherwise play starts over from round 1.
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
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (!roundEnded) {
            // Restarts the timer at the ticks already counted, so time spent before the pause
            // still counts.
            startTimer(elapsedTicks);
        }
    }

    public Animation createSlideInAnimation() {
        // Moves the view from one of its own widths to the right back into place over 250 ms;
        // fillAfter keeps it at rest.
        Animation ret = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        ret.setDuration(250);
        ret.setInterpolator(new DecelerateInterpolator());
        ret.setFillAfter(true);
        return ret;
    }

    private void animateNextItem() {
        if (!isAdded()) {
            return;
        }

        // The picture and title slide out, the item's content changes, and then both slide back
        // in; the choices flip at the same time.
        Animation a = createSlideOutAnimation();
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation slideOut) {
                // By now onClick has already advanced currentItemIndex.
                updateRoundView();
                Animation animation = createSlideInAnimation();
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taps are accepted again only after the new picture has fully slid in.
                        clickLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mainImageView.startAnimation(animation);
                titleTextView.startAnimation(createSlideInAnimation());
            }
        });
        mainImageView.startAnimation(a);
        titleTextView.startAnimation(createSlideOutAnimation());
        // The choices flip while the picture slides out, so they change before the new picture
        // appears.
        setChoiceImages(true);
    }

    private Animation createSlideOutAnimation() {
        // Slides the view one of its own widths to the left over 200 ms; fillAfter leaves it off
        // to the side until the slide-in replaces this animation.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        a.setRepeatCount(0);
        a.setDuration(200);
        a.setFillAfter(true);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }

    private void startTimer(int ticks) {
        // Every start, including a resume, reopens input and the round.
        clickLocked = false;
        roundEnded = false;
        elapsedTicks = ticks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The first run fires at once and later runs follow every tickInterval ms on the Timer's
        // own thread; each run adds one tick.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // cancel() only stops later runs, so this run returns at once.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // For example, with a limit of 320 ticks, the 320th run triggers the time-out.
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }
                    // Setting the max to 1 and the progress to 1 and then 0 leaves the bar empty.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    // The failure animation touches views, so it is posted to the UI thread;
                    // roundEnded is checked again there because a correct final answer may have
                    // ended the round in between.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!roundEnded) {
                                animateWrong();
                                timedOut = true;
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    private void updateRoundView() {
        // currentItemIndex must already point at a valid item, which nextRound and onClick ensure
        // before calling this.
        RoundItem item = roundItems.get(currentItemIndex);
        mainImageView.setImageResource(item.imageRes);
        titleTextView.setText(item.isCorrect ? smallText : bigText);
        // The Java literal produces a single backslash, so index 1 of 3 reads "2 \ 3".
        counterTextView.setText((currentItemIndex + 1) + " \\ " + itemCount);
    }

    private void setChoiceImages(boolean animate) {
        RoundItem item = roundItems.get(currentItemIndex);
        // Reshuffles the choice order each time an item is shown, so the correct image changes
        // position.
        Collections.shuffle(item.choices);
        if (animate) {
            // Indexes 0 to 2 rely on every choices list holding three entries, as all those built
            // in initViews do.
            animateImageChange(choiceViewLeft, item.choices.get(0));
            animateImageChange(choiceViewMiddle, item.choices.get(1));
            animateImageChange(choiceViewRight, item.choices.get(2));
        } else {
            choiceViewLeft.setImageResource(item.choices.get(0));
            choiceViewMiddle.setImageResource(item.choices.get(1));
            choiceViewRight.setImageResource(item.choices.get(2));
        }
    }

    private void animateImageChange(final RImageView view, final int resId) {
        // Shrinks the view about its center to nothing in 120 ms, swaps the image when that ends,
        // then grows it back in another 120 ms; fillAfter keeps it hidden between the two steps.
        Animation a = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        a.setFillBefore(true);
        a.setFillAfter(true);
        a.setFillEnabled(true);
        a.setDuration(120);
        a.setInterpolator(new DecelerateInterpolator());
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    view.setImageResource(resId);
                    Animation a = new ScaleAnimation(0f, 1.0f, 0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    a.setFillBefore(true);
                    a.setFillAfter(true);
                    a.setFillEnabled(true);
                    a.setDuration(120);
                    a.setInterpolator(new AccelerateInterpolator());
                    view.startAnimation(a);
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in animationEnd1 in Level57Fragment");
                }
            }
        });
        view.startAnimation(a);
    }

    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }
            // Setting roundEnded sends later taps to onClick's failure branch and makes the timer
            // task cancel itself.
            roundEnded = true;
            wrongView.bringToFront();
            // Highlight the choice that would have been correct
            if (roundItems.get(currentItemIndex).correctImageRes == choiceViewLeft.getBackgroundImageRes()) {
                choiceViewLeft.startAnimation(createRotateAnimation());
            } else if (roundItems.get(currentItemIndex).correctImageRes == choiceViewMiddle.getBackgroundImageRes()) {
                choiceViewMiddle.startAnimation(createRotateAnimation());
            } else {
                choiceViewRight.startAnimation(createRotateAnimation());
            }
            // failureReady stays false until this bounce ends, so an early tap cannot skip the
            // failure animation.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);
                        // With no activity, failureReady stays false, so taps keep doing nothing.
                        if (getActivity() == null) {
                            failureReady = false;
                            return;
                        }
                        failureReady = true;

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }

                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment animateWrong");
        }
    }

    /**
     * Holds one quiz item: the picture shown, its choices, which title text to show, and the
     * drawable a correct tap must match.
     */
    private class RoundItem {
        private final int imageRes;
        /**
         * The list is kept as passed in, so items built from the same list share it.
         */
        private final List<Integer> choices;
        private final boolean isCorrect;
        private final int correctImageRes;

        public RoundItem(int imageRes, List<Integer> choices, boolean isCorrect, int correctImageRes) {
            this.imageRes = imageRes;
            this.choices = choices;
            this.isCorrect = isCorrect;
            this.correctImageRes = correctImageRes;
        }

    }
}
