/*
 * Runs a three-round timed level in which each round shows three items, each a set of four images
 * shuffled across four cards, and the player must tap the card holding the set's first image.
 * startRound prepares a round through nextRules and shows its rule message, and nextRound starts
 * the tick timer and loads the first item through nextItem. onClick then slides to the next item,
 * ends the round with its elapsed ticks as the score, or enters the wrong-answer state. A timeout
 * on the Timer thread and a wrong tap both go through showWrongAnswer, after which a tap opens the
 * failed screen. Scores are tick counts, so calculateStars gives more stars to lower totals.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level55Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Set on each card tap and cleared only when the next item has slid in or a timer starts, so
     * one item accepts a single answer.
     */
    private boolean clickLocked;
    /**
     * Set only by a timer expiry so showFailedScreen can report "time is up" instead of a wrong
     * answer.
     */
    private boolean timeExpired;
    /**
     * Becomes true one second after a wrong answer; until then taps during an ended round are
     * ignored.
     */
    private boolean itemReady;
    private View linearLayout;
    private List<Level43SymbolItem> cards;
    private TextView textView;
    private int correctImageRes;
    private int currentItem;
    private int totalItems;
    private TextView currentItemView;
    private Timer timer;
    private TextView tapToContinueTextView;
    /**
     * Round time limits expressed in timer ticks, since the timer period is tickInterval
     * milliseconds: 29 s, 35 s and 40 s divided by the tick length.
     */
    private final int timeLimitOne;
    private final int timeLimitTwo;
    private final int timeLimitThree;

    public Level55Fragment()
    {
        timeLimitOne = 29000/ tickInterval;
        timeLimitTwo = 35000/ tickInterval;
        timeLimitThree = 40000/ tickInterval;
    }

    /**
     * Picks the failure message from timeExpired, then clears the flag so a later wrong-tap
     * failure is not reported as a timeout.
     */
    private void showFailedScreen() {

        try {

            if (!isAdded()) return;

            if (timeExpired) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            timeExpired = false;

        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }

    }

    /**
     * The slide-out keeps the old cards off-screen (fill-after) while nextItem swaps images, then
     * the enter slide brings them back; clicks stay locked until the enter animation ends.
     */
    private void slideOutAndIn() {
        linearLayout.startAnimation(createSlideOutAnimation());

        Animation anim = createSlideOutAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nextItem();
                linearLayout.startAnimation(createEnterAnimation());

                Animation anim = createEnterAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        clickLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                linearLayout.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        linearLayout.startAnimation(anim);
    }

    /**
     * Counts elapsedTicks up from startWith to maxTime on a background thread. maxTime must
     * already be set for the current round by nextRules.
     */
    private void startTimer(int startWith)
    {
        clickLocked = false;
        roundEnded = false;

        elapsedTicks = startWith;
        progressBar.setMax(maxTime);
        // Cancels any timer left from a previous round so two tasks never increment elapsedTicks
        // together.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Forces the bar through max 1, full, then empty so it resets visually
                        // before the next round sets its own max.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        // UI work must run on the main thread; roundEnded is checked again there
                        // because a correct last tap may have ended the round in between.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    showWrongAnswer();
                                    // Set after showWrongAnswer, which is safe because
                                    // showFailedScreen only runs from a tap made after itemReady
                                    // turns true a second later.
                                    timeExpired = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void showWrongAnswer()
    {
        try
        {
            if (!isAdded()) return;

            // Spins only the card whose image is the correct one, revealing the answer the player
            // missed.
            for (Level43SymbolItem itemView : cards)
            {
                if (itemView.getBackgroundImageRes() == correctImageRes) {
                    itemView.startAnimation(createRotateAnimation());
                }
            }

            // From here onClick routes every tap to the failure path and the timer task stops at
            // its next tick.
            roundEnded = true;

            // Delays accepting the dismissing tap by 1000 ms so taps made during the miss do not
            // skip straight past the wrong-answer display.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    itemReady = true;
                }
            }, 1000);

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation)
                {
                    try
                    {
                        if (!isAdded()) return;

                        postTapToContinue(0);

                    }catch (Throwable t) { Logger.logException(t, "Exception in onAnimationEnd"); }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Slides the card row in from one width to the right over 250 ms; fill-after keeps it at rest
     * in place.
     */
    private Animation createEnterAnimation() {
        Animation transfer = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, +1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        transfer.setDuration(250);
        transfer.setInterpolator(new DecelerateInterpolator());
        transfer.setFillAfter(true);
        return transfer;
    }

    private void initViews() {

        currentItemView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemView);

        linearLayout = rootView.findViewById(R.id.linearLayout);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        // Four cards, matching the four images each set supplies in nextItem.
        cards = new ArrayList<>();
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        for (final Level43SymbolItem itemView : cards)
        {
            // Cards share this fragment's onClick, which tells them from the root view by type.
            itemView.setOnClickListener(this);
        }

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

    }

    private void nextItem()
    {
        try
        {
            if (!isAdded()) return;

            // Pre-incremented, so currentItem must be 0 before a round's first item. nextRules
            // resets it.
            currentItem++;

            List<Integer> imageList = new ArrayList<>();
            // A round other than 1 or 2, or an item other than 1 or 2, falls to the third set of
            // its branch.
            if (currentRound == 1) {
                if (currentItem == 1) {
                    imageList.add(R.drawable.ic_level117_r1_i1_1);
                    imageList.add(R.drawable.ic_level117_r1_i1_2);
                    imageList.add(R.drawable.ic_level117_r1_i1_3);
                    imageList.add(R.drawable.ic_level117_r1_i1_4);
                } else if (currentItem == 2) {
                    imageList.add(R.drawable.ic_level117_r1_i2_1);
                    imageList.add(R.drawable.ic_level117_r1_i2_2);
                    imageList.add(R.drawable.ic_level117_r1_i2_3);
                    imageList.add(R.drawable.ic_level117_r1_i2_4);
                } else {
                    imageList.add(R.drawable.ic_level117_r1_i3_1);
                    imageList.add(R.drawable.ic_level117_r1_i3_2);
                    imageList.add(R.drawable.ic_level117_r1_i3_3);
                    imageList.add(R.drawable.ic_level117_r1_i3_4);
                }
            } else if (currentRound == 2) {
                if (currentItem == 1) {
                    imageList.add(R.drawable.ic_level117_r2_i1_1);
                    imageList.add(R.drawable.ic_level117_r2_i1_2);
                    imageList.add(R.drawable.ic_level117_r2_i1_3);
                    imageList.add(R.drawable.ic_level117_r2_i1_4);
                } else if (currentItem == 2) {
                    imageList.add(R.drawable.ic_level117_r2_i2_1);
                    imageList.add(R.drawable.ic_level117_r2_i2_2);
                    imageList.add(R.drawable.ic_level117_r2_i2_3);
                    imageList.add(R.drawable.ic_level117_r2_i2_4);
                } else {
                    imageList.add(R.drawable.ic_level117_r2_i3_1);
                    imageList.add(R.drawable.ic_level117_r2_i3_2);
                    imageList.add(R.drawable.ic_level117_r2_i3_3);
                    imageList.add(R.drawable.ic_level117_r2_i3_4);
                }
            } else {
                if (currentItem == 1) {
                    imageList.add(R.drawable.ic_level117_r3_i1_1);
                    imageList.add(R.drawable.ic_level117_r3_i1_2);
                    imageList.add(R.drawable.ic_level117_r3_i1_3);
                    imageList.add(R.drawable.ic_level117_r3_i1_4);
                } else if (currentItem == 2) {
                    imageList.add(R.drawable.ic_level117_r3_i2_1);
                    imageList.add(R.drawable.ic_level117_r3_i2_2);
                    imageList.add(R.drawable.ic_level117_r3_i2_3);
                    imageList.add(R.drawable.ic_level117_r3_i2_4);
                } else {
                    imageList.add(R.drawable.ic_level117_r3_i3_1);
                    imageList.add(R.drawable.ic_level117_r3_i3_2);
                    imageList.add(R.drawable.ic_level117_r3_i3_3);
                    imageList.add(R.drawable.ic_level117_r3_i3_4);
                }
            }

            // the first image of each set is the correct one
            correctImageRes = imageList.get(0);

            Collections.shuffle(imageList);

            Activity activity = getActivity();
            if (activity == null)
            {
                return;
            }

            // Each card receives both the picture and its resource id; onClick and showWrongAnswer
            // compare getBackgroundImageRes with correctImageRes to find the right card.
            for (int i = 0 ; i < imageList.size() ; i++)
            {
                Level43SymbolItem imageView = cards.get(i);
                // Clears the fill-after rotation left on a card revealed by an earlier wrong
                // answer.
                imageView.clearAnimation();
                Picasso.with(activity).load(imageList.get(i)).into(imageView);
                imageView.setBackgroundImage(imageList.get(i));
            }

            // The Java literal holds one backslash, so the second item shows as "2 \ 3".
            currentItemView.setText(currentItem + " \\ " + totalItems);
        }catch (Throwable t) { Logger.logException(t, "Level44Fragment nextItem"); }
    }

    /**
     * Advances the round counter and loads that round's texts and time limit; restartRound relies
     * on the increment, lowering currentRound first to replay a round.
     */
    private void nextRules()
    {
        try
        {
            currentRound++;
            currentItem = 0;

            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level55_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Every round has three items; only the first round's header is the level title, later
            // ones congratulate the previous round.
            if (currentRound == 1) {
                totalItems = 3;
                headerText = getLevelTitle();
                maxTime = timeLimitOne;
            } else if (currentRound == 2) {
                totalItems = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitTwo;
            } else if (currentRound == 3) {
                totalItems = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitThree;
            }
            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);
            clickLocked = false;
            itemReady = false;
        }catch (Throwable t) { Logger.logException(t, "Level55Framgent nextRules()"); }
    }

    /**
     * Moves the card row one width to the left over 200 ms with acceleration; fill-after keeps it
     * off-screen until the enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }



    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars()
    {
        // Points are elapsed ticks, so lower is better; with the 29 s, 35 s and 40 s limits,
        // finishing all rounds in under about 60 % of 104 s of ticks earns five stars, and 90 % or
        // more earns one.
        int maxPoints = timeLimitOne + timeLimitTwo + timeLimitThree;
        int totalPoints =  (roundScores.get(1) + roundScores.get(2) + roundScores.get(3));

        starCount = 1;
        if (totalPoints < maxPoints * 0.6) {
            starCount = 5;
        } else if (totalPoints < maxPoints * 0.75) {
            starCount = 4;
        } else if (totalPoints < maxPoints * 0.85) {
            starCount = 3;
        } else if (totalPoints < maxPoints * 0.90) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain)
    {

        try
        {
            if (tryAgain)
            {
                currentRound--;
            }
            else
            {
                currentRound = 0;
            }

            roundEnded = false;
            startRound();

        }catch(Throwable t)
        {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    @Override
    public void startRound()
    {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound()
    {
        // startTimer runs before nextItem because it clears roundEnded and clickLocked; nextItem
        // moves currentItem from 0 to 1.
        try
        {
            itemReady = false;

            startTimer(0);
            nextItem();
            linearLayout.startAnimation(createEnterAnimation());

            clickLocked = false;

        }catch (Throwable t)
        {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum()
    {

        try
        {
            if (roundScores != null)
            {
                if (currentRound == 1)
                {
                    // 0.59 of the limit sits just below the 0.6 five-star threshold in
                    // calculateStars, so a round passed this way adds less than its five-star
                    // share.
                    roundScores.put(1, (int) (timeLimitOne * 0.59));
                }
                else if (currentRound == 2)
                {
                    roundScores.put(2, (int) (timeLimitTwo * 0.59));
                }
                else if (currentRound == 3)
                {
                    roundScores.put(3, (int) (timeLimitThree * 0.59));
                }

            }

        }catch (Throwable t)
        {
            try
            {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");

            }catch (Throwable tt)
            {
                Logger.logException(tt, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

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
        } catch (Throwable t) {
        }

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only takes the host as callback when none is set yet and the host implements
        // GameCallback; the Activity overload below does the same for older platforms.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }

    }

    @Override
    public void onClick(View v)
    {
        try
        {
            if (!isAdded()) return;

            // An ended round covers both a miss and a correct finish; itemReady is true only after
            // a miss, so taps between rounds or after the last round do nothing.
            if (roundEnded)
            {
                if (!itemReady) return;
                showFailedScreen();
            }
            else
            {
                // The root view also uses this listener so a tap anywhere can dismiss a miss, but
                // during play only card taps count.
                if (v instanceof Level43SymbolItem) {
                    if (clickLocked) {
                        return;
                    }
                    clickLocked = true;

                    Level43SymbolItem clickedItemView = (Level43SymbolItem) v;
                    boolean success = clickedItemView.getBackgroundImageRes() == correctImageRes;
                    if (success)
                    {
                        // Finishing the third item stops the timer and stores the ticks used as
                        // the round's score; the last round computes stars, others go to the next
                        // rule message.
                        if (currentItem == totalItems)
                        {
                            roundEnded = true;
                            timer.cancel();
                            roundScores.put(currentRound, elapsedTicks);

                            if (currentRound == totalRounds)
                            {
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            }
                            else
                            {
                                startRound();
                            }
                        }
                        else
                        {
                            slideOutAndIn();
                        }

                    }
                    else
                    {
                        timer.cancel();
                        showWrongAnswer();
                    }

                } else {
                    return;
                }
            }

        }catch (Throwable t)
        {
            // Any failure while handling a tap ends the level on the failed screen rather than
            // leaving it stuck.
            Logger.reportException(t, "Level5Fragment onClick", true);
            showFailedScreen();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across calls, so scores, views and listeners are set up only on the
        // first one; the progress bar is reset every time.
        if (rootView == null) {

            initScores();

            // Shares its level number with the ic_level117 drawables loaded in nextItem.
            levelNumber = 117;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level55, container, false);
            rootView.setOnClickListener(this);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
