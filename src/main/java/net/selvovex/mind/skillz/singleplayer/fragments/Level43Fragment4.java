/*
 * Runs a three-round timed matching level: a target symbol is shown above twelve cards, and the
 * player taps the card carrying the same image. startRound moves to the next round's settings
 * through nextRules and hands the rule texts to the callback, while nextRound starts the tick
 * timer and deals the first item. Each correct tap before the round's last item slides the
 * question out and deals a new shuffled set through nextItem. The correct tap on the last item
 * stores the elapsed ticks as the round score, then either starts the next round or computes
 * stars. A wrong tap, or the timer reaching maxTime, ends the round and marks the matching card,
 * and a later tap opens the failure screen.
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

public class Level43Fragment4 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Shows the target image that the player must find among the cards; it also carries the
     * listener that drives the slide-out and slide-in between items.
     */
    private Level43SymbolItem symbolView;
    private View questionLayout;
    /**
     * Round limits are counted in timer ticks, not milliseconds: 33 seconds divided by
     * tickInterval. For example, a tickInterval of 100 gives 330 ticks for round 1, 380 for round
     * 2 and 430 for round 3.
     */
    private final int firstLevelDuration = 33 * 1000 / tickInterval;
    private final int secondLevelDuration = 38 * 1000 / tickInterval;
    private final int thirdLevelDuration = 43 * 1000 / tickInterval;
    private Timer timer;
    private TextView currentItemText;
    /**
     * Counts the items shown in the current round. nextItem raises it before dealing, so it is 1
     * while the first item is on screen.
     */
    private int itemCount;
    private int maxItemCount;
    /**
     * Becomes true only after the wrong-answer bounce finishes, so a tap on a finished round opens
     * the failure screen only once that animation is done.
     */
    private boolean canContinue;
    /**
     * Drawable id of the current target; a card matches when its background image id equals this
     * value.
     */
    private int targetImageRes;
    private List<Level43SymbolItem> cardViews;
    private TextView tapToContinueTextView;
    /**
     * Set when the timer ran out, so that showFailedScreen picks the time-up message over the
     * wrong-card message.
     */
    private boolean timeUp;
    /**
     * The three round lists hold the same twelve drawables. Rounds differ only in item count, time
     * limit and card alpha, and each list is reshuffled in place on every item.
     */
    private List<Integer> firstIconIds;
    private List<Integer> secondIconIds;
    private List<Integer> thirdIconIds;
    private TextView textView;
    /**
     * Set by a card tap and cleared when the next item has slid in or a new round starts, so taps
     * made during an animation are ignored.
     */
    private boolean inputLocked;

    /**
     * Slides a view from its place to one full parent width to the left over 200 ms. Because
     * fillAfter is set, the view stays off screen until another animation replaces it.
     */
    private Animation createShakeAnimation()
    {
        Animation shake = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        shake.setRepeatCount(0);
        shake.setDuration(200);
        shake.setFillAfter(true);
        shake.setInterpolator(new AccelerateInterpolator());
        return shake;
    }

    /**
     * Both bounds are inclusive: randomInRange(0, 11) calls nextInt(12) and yields 0 to 11.
     */
    private int randomInRange(int min, int max)
    {
        return random.nextInt((max - min) + 1) + min;
    }

    private void showFailedScreen()
    {
        try {
            if (!isAdded())
                return;

            // Reads timeUp and then clears it, so that a later failure caused by a wrong tap is
            // not reported as a timeout.
            if (timeUp) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText());
            }
            else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level43_failed), "", getRoundText());
            }
            timeUp = false;
        }
        catch (Throwable t)
        {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }

    }

    /**
     * Runs after a correct tap that is not the round's last item. Both views slide out, and only
     * the symbol's animation has a listener, which deals the next item and then slides both back
     * in.
     */
    private void animateWrongAnswer() {

        // This slide-out on the question layout runs without a listener; the step order hangs only
        // on the symbol view's animation.
        questionLayout.startAnimation(createShakeAnimation());
        Animation shakeAnimation = createShakeAnimation();
        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nextItem();
                questionLayout.startAnimation(createEnterAnimation());
                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Input is unlocked only after the new item has fully slid in, so a tap
                        // cannot be judged against a half-replaced target.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbolView.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        symbolView.startAnimation(shakeAnimation);
    }

    /**
     * elapsedTime sets the starting tick count. Any earlier Timer is cancelled first, so only one
     * timer ever advances elapsedTicks.
     */
    private void startTimer(int elapsedTime)
    {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = elapsedTime;

        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        // The task runs on the Timer's background thread every tickInterval ms, starting at once,
        // so the first run raises elapsedTicks from 0 to 1.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                // onRelease and the end of a round set these flags, and the task then cancels
                // itself on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);

                // At the limit, the timeout is handled on the UI thread, because
                // animateWrongSymbol changes views.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null)
                            cancel();
                        else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because a tap on the UI thread can end the
                                    // round between the background check and the moment this
                                    // runnable runs.
                                    if (roundEnded)
                                        return;
                                    animateWrongSymbol();
                                    timeUp = true;
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as a failure. It spins the card that held the target to show the right
     * answer, raises the wrong marker, and allows continuing only after the bounce ends.
     */
    private void animateWrongSymbol() {
        try {
            if (!isAdded())
                return;

            for (Level43SymbolItem level43SymbolItem : cardViews) {
                if (level43SymbolItem.getBackgroundImageRes() == targetImageRes) {
                    level43SymbolItem.startAnimation(createRotateAnimation());
                }
            }

            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;

                        // After the bounce, the tap-to-continue hint is posted, and canContinue
                        // lets the next tap in onClick open the failure screen.
                        postTapToContinue(0);
                        if (getActivity() == null)
                            canContinue = false;
                        else {
                            canContinue = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        }
        catch (Throwable t)
        {
            Logger.logException(t, "Exception in animatingWrong in Level5Fragment");
        }

    }

    /**
     * The reverse of the slide-out: the view moves from one parent width to the right back into
     * place over 250 ms and stays there.
     */
    private Animation createEnterAnimation() {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 00,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        a.setDuration(250);
        a.setInterpolator(new DecelerateInterpolator());
        a.setFillAfter(true);
        return a;
    }

    private void initViews()
    {
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);
        symbolView = (Level43SymbolItem)rootView.findViewById(R.id.symbol);

        questionLayout = rootView.findViewById(R.id.linearLayout1);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        // Holds the twelve cards in layout order; nextItem fills them by index from the shuffled
        // icon list, so this count must match the list size.
        cardViews = new ArrayList<Level43SymbolItem>();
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

        // Each card routes its taps to onClick, which judges the tap by the card's background
        // image.
        for (Level43SymbolItem level43SymbolItem : cardViews) {
            level43SymbolItem.setOnClickListener(this);
        }

        firstIconIds = new ArrayList<>();
        firstIconIds.add(R.drawable.ic_grey_square_1);
        firstIconIds.add(R.drawable.ic_grey_square_2);
        firstIconIds.add(R.drawable.ic_grey_square_3);
        firstIconIds.add(R.drawable.ic_grey_square_4);
        firstIconIds.add(R.drawable.ic_grey_square_5);
        firstIconIds.add(R.drawable.ic_grey_square_6);
        firstIconIds.add(R.drawable.ic_grey_square_7);
        firstIconIds.add(R.drawable.ic_grey_square_8);
        firstIconIds.add(R.drawable.ic_grey_square_9);
        firstIconIds.add(R.drawable.ic_grey_square_10);
        firstIconIds.add(R.drawable.ic_grey_square_11);
        firstIconIds.add(R.drawable.ic_grey_square_12);

        secondIconIds = new ArrayList<>();
        secondIconIds.add(R.drawable.ic_grey_square_1);
        secondIconIds.add(R.drawable.ic_grey_square_2);
        secondIconIds.add(R.drawable.ic_grey_square_3);
        secondIconIds.add(R.drawable.ic_grey_square_4);
        secondIconIds.add(R.drawable.ic_grey_square_5);
        secondIconIds.add(R.drawable.ic_grey_square_6);
        secondIconIds.add(R.drawable.ic_grey_square_7);
        secondIconIds.add(R.drawable.ic_grey_square_8);
        secondIconIds.add(R.drawable.ic_grey_square_9);
        secondIconIds.add(R.drawable.ic_grey_square_10);
        secondIconIds.add(R.drawable.ic_grey_square_11);
        secondIconIds.add(R.drawable.ic_grey_square_12);

        thirdIconIds = new ArrayList<>();
        thirdIconIds.add(R.drawable.ic_grey_square_1);
        thirdIconIds.add(R.drawable.ic_grey_square_2);
        thirdIconIds.add(R.drawable.ic_grey_square_3);
        thirdIconIds.add(R.drawable.ic_grey_square_4);
        thirdIconIds.add(R.drawable.ic_grey_square_5);
        thirdIconIds.add(R.drawable.ic_grey_square_6);
        thirdIconIds.add(R.drawable.ic_grey_square_7);
        thirdIconIds.add(R.drawable.ic_grey_square_8);
        thirdIconIds.add(R.drawable.ic_grey_square_9);
        thirdIconIds.add(R.drawable.ic_grey_square_10);
        thirdIconIds.add(R.drawable.ic_grey_square_11);
        thirdIconIds.add(R.drawable.ic_grey_square_12);

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        textView = (TextView) rootView.findViewById(R.id.text_textView);

        if (textView != null)
            textView.setTypeface(AppPreferences.font);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null)
            tapToContinueTextView.setTypeface(AppPreferences.font);
    }


    /**
     * Deals one item. It shuffles the round's list, picks a target from that same list and lays
     * the list over the cards, so the target always appears on one card.
     */
    private void nextItem()
    {
        try {
            if (!isAdded())
                return;

            itemCount++;

            List<Integer> activeIconList;
            if (currentRound == 1)
                activeIconList = firstIconIds;
            else if (currentRound == 2)
                activeIconList = secondIconIds;
            else
                activeIconList = thirdIconIds;

            // Without an activity, only the symbol changes; the cards and the counter keep their
            // old content.
            Activity activity = getActivity();

            Collections.shuffle(activeIconList);

            targetImageRes = activeIconList.get(randomInRange(0, activeIconList.size() - 1));
            symbolView.setImageResource(targetImageRes);

            if (activity == null)
                return;

            // The loop bound comes from the icon list while cards are taken by index, so it relies
            // on both holding twelve entries.
            for (int i = 0; i < activeIconList.size(); i++) {
                Level43SymbolItem value = cardViews.get(i);
                value.clearAnimation();
                value.setImageResource(activeIconList.get(i));
                value.setBackgroundImage(activeIconList.get(i));

                // Later rounds make the cards paler: alpha 1 in round 1, 0.7 in round 2 and 0.5 in
                // round 3.
                if (currentRound == 1)
                    value.setAlpha(1f);
                else if (currentRound == 2)
                    value.setAlpha(0.7f);
                else
                    value.setAlpha(0.5f);
            }

            // The counter reads as item over total, for example "2\5" for the second of five items
            // in round 2; the literal is a single backslash.
            currentItemText.setText(itemCount + "\\" + maxItemCount);
        }
        catch (Throwable t)
        {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves currentRound forward and loads that round's limits: 3, 5 or 7 items and the matching
     * tick budget. A currentRound outside 1 to 3 after the increment keeps the previous limits.
     */
    private void nextRules() {

        try
        {
            currentRound++;
            itemCount = 0;

            tapToContinueTextView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level43_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            if (currentRound == 1) {
                maxItemCount = 3;
                headerText = getLevelTitle();
                maxTime = firstLevelDuration;
            } else if (currentRound == 2) {
                maxItemCount = 5;
                headerText = getString(R.string.success_congrats);
                maxTime = secondLevelDuration;
            } else if (currentRound == 3) {
                maxItemCount = 7;
                headerText = getString(R.string.success_congrats);
                maxTime = thirdLevelDuration;
            }
            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);

            inputLocked = false;
            canContinue = false;

        }
        catch (Throwable t)
        {
            Logger.logException(t, "Level44Framgent nextRules()");
        }

    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }


    @Override
    public void calculateStars() {
        // The sum of all three tick budgets; for example, with a tickInterval of 100 it is 330 +
        // 380 + 430 = 1140.
        int denominator = firstLevelDuration + secondLevelDuration + thirdLevelDuration;

        // fewer ticks used over all rounds give more stars
        int times = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        // Ticks are compared with fractions of the full budget. With 1140, a total below 684 gives
        // 5 stars, below 855 gives 4, below 969 gives 3, below 1026 gives 2, and anything else
        // gives 1.
        if (times < 0.60d * denominator)
            starCount = 5;
        else if (times < 0.75d * denominator)
            starCount = 4;
        else if (times < 0.85d * denominator)
            starCount = 3;
        else if (times < 0.90d * denominator)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Decrementing lets the increment in nextRules repeat the tryAgain round; 0 restarts at
            // round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // nextRules must run first, because showMessage reads the header, rule and round texts
        // that it sets.
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            canContinue = false;

            // The timer starts before the item is dealt, so progress counting begins with the
            // first item.
            startTimer(0);

            // This first call lifts itemCount from 0 to 1.
            nextItem();

            questionLayout.startAnimation(createEnterAnimation());
            symbolView.startAnimation(createEnterAnimation());

            inputLocked = false;
        }
        catch (Throwable t)
        {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }

    }

    @Override
    public void passRoundWithMaximum()
    {
        try {
            if (roundScores != null) {
                // Records 59% of the round's tick budget, truncated. With every round passed this
                // way, the total stays below the 60% mark in calculateStars, which gives 5 stars.
                if (currentRound == 1)
                    roundScores.put(1, (int) (firstLevelDuration*0.59d));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (secondLevelDuration*0.59d));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (thirdLevelDuration*0.59d));

            }
        }
        catch (Throwable t)
        {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            }
            catch (Throwable t1)
            {
                Logger.logException(t1, "Exception in passRoundWithMaximum in Level5Fragment");
            }

        }

    }

    @Override
    public void onRelease() {
        // Setting roundEnded also stops a timer task that is already running, because the task
        // checks this flag on each tick.
        releaseViews();
        callback = null;
        roundEnded = true;
        try
        {
            if (timer != null)
                timer.cancel();
            timer = null;
        }
        catch (Throwable t)
        {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and its state are built only on the first call; later calls reuse the cached
        // rootView and only reset the progress bar and read the arguments again.
        if (rootView == null) {
            initScores();
            levelNumber = 330;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level43, container, false);
            // The root also listens for taps, so a tap anywhere can continue a finished round,
            // while taps on other views are ignored during play.
            rootView.setOnClickListener(this);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onClick(View view) {
        try
        {
            if (!isAdded())
                return;

            // After a failed round, taps do nothing until canContinue is set at the end of the
            // bounce animation.
            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
            }
            else
            {
                if (!(view instanceof Level43SymbolItem))
                    return;

                if (inputLocked)
                    return;

                inputLocked = true;

                // Matching compares drawable ids, so a card is correct exactly when it holds the
                // same image as the symbol view.
                boolean square = ((Level43SymbolItem) view).getBackgroundImageRes() == targetImageRes;
                if (square) // the clicked card matches the shown symbol
                {
                    // itemCount == maxItemCount means the last item of the round has just been
                    // answered; the ticks used so far become the round's score for calculateStars.
                    if (itemCount == maxItemCount) {
                        roundEnded = true;
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            startRound();
                        }
                    }
                    else
                    {
                        // A correct answer before the last item leads to this call, which slides
                        // the question out and deals the next item; inputLocked stays set until
                        // that ends.
                        animateWrongAnswer();
                    }
                    return;
                }

                // A wrong card stops the clock at once, so the timeout path cannot fire for the
                // same round.
                timer.cancel();
                animateWrongSymbol();
            }

        }
        catch (Throwable t)
        {
            Logger.reportException(t, "Level5Fragment onClick", true);
            // Any error during a tap ends the attempt through the failure screen.
            showFailedScreen();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the first attach that supplies a GameCallback sets callback; the null check keeps
        // the other overload from replacing it.
        if ((callback == null) && (context instanceof GameCallback))
            callback = (GameCallback) context;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if ((callback == null) && (activity instanceof GameCallback))
            callback = (GameCallback) activity;
    }
}
