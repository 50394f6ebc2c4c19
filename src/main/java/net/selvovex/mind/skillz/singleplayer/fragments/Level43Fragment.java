/*
 * Runs a three-round matching level: each item shows one arrow in a central symbol view and twelve
 * cards holding the same arrows in shuffled order, and the player taps the matching card.
 * startRound calls nextRules to advance the round and set its item count and tick limit, then asks
 * the callback to show the rules, while nextRound starts the timer and deals the first item. A
 * correct tap slides in the next item, and the last one stores the round's elapsed ticks as its
 * score. A wrong tap or a timeout shows the wrong marker, and a later tap opens the failure
 * screen.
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

public class Level43Fragment extends BaseLevelFragment implements View.OnClickListener
{

    /**
     * Round limits are counted in timer ticks, not milliseconds: 33 s, 38 s and 43 s divided by
     * the tick length, so the progress bar, elapsedTicks and the stored scores all share one unit.
     */
    private final int round1Time = 33000 / tickInterval;
    private final int round2Time = 38000 / tickInterval;
    private final int round3Time = 43000 / tickInterval;
    private View linearLayout1;
    /**
     * Drawable id shown in symbolView for the current item; a card is the correct answer when its
     * background image equals it.
     */
    private int correctImageRes;
    private TextView currentItemText;
    private List<Integer> arrowsRound1;
    private List<Integer> arrowsRound2;
    private List<Integer> arrowsRound3;
    private Level43SymbolItem symbolView;
    private List<Level43SymbolItem> cardViews;

    /**
     * totalItems is the item count of the current round (3, 5 or 7) and shownCount the 1-based
     * number of the item now shown, reset to 0 by nextRules.
     */
    private int totalItems;
    private int shownCount;
    /**
     * Set only after the wrong-answer bounce finishes, so the tap that opens the failure screen
     * cannot arrive while the animation still runs.
     */
    private boolean canContinue;
    private TextView messageText;
    /**
     * Set when the timer expires so showFailedScreen picks the time-up message instead of the
     * wrong-card one.
     */
    private boolean timeUp;
    private TextView tapToContinueTextView;
    private Timer timer;
    /**
     * True from an accepted card tap until the next item has slid in, so taps during animations
     * are ignored.
     */
    private boolean answerLocked;

    private Animation createSlideOutAnimation() {
        // Moves the view one parent width to the left over 200 ms; fill-after keeps it off screen
        // until the next animation replaces it.
        Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    private Animation createEnterAnimation() {
        // Starts one parent width to the right and settles at the view's own position over 250 ms.
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    private int randomInt(int min, int max)
    {
        // Both bounds are inclusive: randomInt(0, 11) has max - min + 1 = 12 possible values, 0
        // through 11.
        return random.nextInt(max- min + 1) + min;
    }

    private void showFailedScreen()
    {
        try
        {
            if(!isAdded())
                return;
            // timeUp chooses between the two messages and is cleared afterwards so a later wrong
            // tap does not inherit the time-up text.
            if(timeUp)
            {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            }
            else
            {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }

            timeUp = false;
        }
        catch (Throwable t)
        {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Runs after a correct answer that is not the last of the round: the card row and the symbol
     * both slide out, and only the symbol's animation carries the listener that drives the rest of
     * the sequence.
     */
    private void animateWrongCard() {
        linearLayout1.startAnimation(createSlideOutAnimation());
        Animation slideInAnim = createSlideOutAnimation();
        slideInAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // nextItem runs while both views are off screen, so the new arrow and card order
                // are swapped in unseen before sliding back.
                nextItem();
                linearLayout1.startAnimation(createEnterAnimation());
                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Taps become possible again only when the new symbol has fully arrived.
                        answerLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {

                    }
                });
                symbolView.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
        symbolView.startAnimation(slideInAnim);

    }

    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        // The level cannot be paused, so a blocked pause is treated as a failure of the current
        // round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars()
    {
        // Stars compare the summed round scores with the summed limits, both in ticks and together
        // worth about 114 s. For example, finishing all rounds in under 60% of that, roughly 68.4
        // s, gives five stars, while 90% or more gives one.
        int timeSum = round1Time + round2Time + round3Time;

        int timeRound = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        // One star is the floor when no threshold is met.
        starCount = 1;

        if (timeRound < 0.60 * timeSum)
            starCount = 5;
        else if (timeRound < 0.75 * timeSum)
            starCount = 4;
        else if (timeRound < 0.85 * timeSum)
            starCount = 3;
        else if (timeRound < 0.90 * timeSum)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain)
    {
        try
        {
            // startRound goes through nextRules, which increments currentRound. Stepping back one
            // here replays the failed round, while resetting to 0 restarts from round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        }
        catch (Throwable t)
        {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    @Override
    public void startRound()
    {
        nextRules();
        // This only shows the rules; timing and the first item start in nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound()
    {
        try
        {
            // Clears any continue permission left from a failed attempt so a stray tap cannot open
            // the failure screen.
            canContinue = false;
            // The timer restarts from zero ticks, then the first item is dealt and both views
            // slide in from the right.
            startTimer(0);
            nextItem();
            linearLayout1.startAnimation(createEnterAnimation());
            symbolView.startAnimation(createEnterAnimation());
            answerLocked = false;
        }
        catch (Throwable t)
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
                // 0.59 of the limit sits just under the 60% five-star threshold; with all three
                // rounds stored this way, the sum of the truncated values stays below 0.60 times
                // the summed limits, so calculateStars gives five.
                if (currentRound == 1)
                    roundScores.put(1, (int) (.59 * round1Time));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (.59 * round2Time));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (.59 * round3Time));


            }
        }
        catch (Throwable t)
        {
            try
            {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            }
            catch (Throwable t2)
            {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease()
    {
        releaseViews();
        // roundEnded is set so a timer task still scheduled cancels itself on its next run.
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
    public void onLevelStop()
    {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // Only the first attached host that implements GameCallback is kept; a callback set
        // earlier is not replaced.
        if (callback == null && context instanceof GameCallback)
        {
            callback = (GameCallback) context;
        }
    }

    // Advances the progress bar every tick and fails the round once the time limit is reached.
    private void startTimer(int elapsedTime)
    {
        // elapsedTime lets a round resume from a given tick; nextRound passes 0.
        answerLocked = false;
        roundEnded = false;
        this.elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        // Cancelling the previous timer keeps two tasks from advancing the same counter twice per
        // tick.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask()
        {

            @Override
            public void run()
            {
                // The task runs on the Timer's background thread, so it polls the shared flags
                // each tick and stops itself once the round has ended or the level has stopped.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // elapsedTicks reaches maxTime after maxTime runs of the task, which is the
                // round's limit in milliseconds.
                if (elapsedTicks >= maxTime)
                {
                    this.cancel();

                    // A tap may have ended the round between the flag check above and this point.
                    if (roundEnded)
                        return;

                    // Setting max to 1 and progress to 1 then 0 leaves the bar empty for the
                    // failure state.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    // The failure must be shown on the main thread; without an attached activity
                    // the task just stops and no failure is shown.
                    Activity activity = getActivity();
                    if (activity == null)
                        this.cancel();
                    else
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!roundEnded)
                                {
                                    showWrongAnswer();
                                    // timeUp is set after showWrongAnswer starts but before the
                                    // player can tap through, since canContinue is only enabled
                                    // when the bounce ends.
                                    timeUp = true;
                                }
                            }
                        });
                }

            }
        }, 0, tickInterval);
    }

    private void showWrongAnswer()
    {
        try
        {
            if(!isAdded())
                return;

            // Rotates the card that was the right answer so the player sees which one they missed.
            for(Level43SymbolItem s : cardViews){
                int res = s.getBackgroundImageRes();
                if(res == correctImageRes)
                    s.startAnimation(createRotateAnimation());
            }

            // roundEnded routes later taps to the continue branch of onClick and makes the timer
            // task stop.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    try
                    {
                        if(!isAdded())
                            return;
                        // The tap prompt appears, and taps are accepted, only once the wrong
                        // marker has finished bouncing in.
                        postTapToContinue(0);
                        if (getActivity() == null)
                            canContinue = false;
                        else
                            canContinue = true;
                    }
                    catch (Throwable t)
                    {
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

    @Override
    public void onClick(View v)
    {
        try
        {
            if(!isAdded())
                return;

            // After a failure, a tap anywhere, including on the root view, opens the failure
            // screen once canContinue allows it; earlier taps are swallowed.
            if (roundEnded)
            {
                if (canContinue)
                    showFailedScreen();
                return;
            }

            // Taps on the root view or other views only matter for continuing after a failure.
            if(!(v instanceof Level43SymbolItem))
                return;

            // Blocks double taps while the cards are animating. nextRound and the end of the
            // slide-in clear this flag.
            if(answerLocked)
                return;

            answerLocked = true;
            // Exactly one card matches, since nextItem deals every arrow of the list once and
            // picks the target from that same list.
            boolean correct = ((Level43SymbolItem)v).getBackgroundImageRes() == correctImageRes;
            if(correct){
                // shownCount equals totalItems only on the last item; for example, in round 2 the
                // fifth correct tap ends the round.
                if(shownCount == totalItems){
                    roundEnded = true;
                    timer.cancel();
                    // The score is the tick count at completion, so a lower value means a faster
                    // round.
                    roundScores.put(currentRound, elapsedTicks);
                    if(currentRound == totalRounds){
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        return;
                    }
                    // Starting the next round shows its rules; the timer stays cancelled until
                    // nextRound restarts it.
                    startRound();
                } else {
                    // Correct but not the last item: slide out, deal the next item and slide back
                    // in.
                    animateWrongCard();
                }
            } else {
                // The timer is cancelled first so it cannot also report a timeout over the
                // wrong-answer animation.
                timer.cancel();
                showWrongAnswer();
            }
        }
        catch (Throwable t)
        {
            Logger.reportException(t, "Level5Fragment onClick", true);
            // Any exception while handling a tap ends the attempt with the failure screen.
            showFailedScreen();
        }
    }

    private void initViews() {
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);
        symbolView = (Level43SymbolItem) rootView.findViewById(R.id.symbol);
        linearLayout1 = rootView.findViewById(R.id.linearLayout1);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        // Twelve cards in layout order; nextItem pairs card i with arrow i, so this list and each
        // arrow list must keep the same length.
        cardViews = new ArrayList<>();
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card5));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card6));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card7));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card8));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card9));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card10));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card11));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card12));

        for(Level43SymbolItem view : cardViews)
            view.setOnClickListener(this);

        // Each round gets its own list of the same twelve arrows, and nextItem shuffles the chosen
        // list in place.
        arrowsRound1 = new ArrayList<>();
        arrowsRound1.add(R.drawable.ic_arrow_1);
        arrowsRound1.add(R.drawable.ic_arrow_2);
        arrowsRound1.add(R.drawable.ic_arrow_3);
        arrowsRound1.add(R.drawable.ic_arrow_4);
        arrowsRound1.add(R.drawable.ic_arrow_5);
        arrowsRound1.add(R.drawable.ic_arrow_6);
        arrowsRound1.add(R.drawable.ic_arrow_7);
        arrowsRound1.add(R.drawable.ic_arrow_8);
        arrowsRound1.add(R.drawable.ic_arrow_9);
        arrowsRound1.add(R.drawable.ic_arrow_10);
        arrowsRound1.add(R.drawable.ic_arrow_11);
        arrowsRound1.add(R.drawable.ic_arrow_12);

        arrowsRound2 = new ArrayList<>();
        arrowsRound2.add(R.drawable.ic_arrow_1);
        arrowsRound2.add(R.drawable.ic_arrow_2);
        arrowsRound2.add(R.drawable.ic_arrow_3);
        arrowsRound2.add(R.drawable.ic_arrow_4);
        arrowsRound2.add(R.drawable.ic_arrow_5);
        arrowsRound2.add(R.drawable.ic_arrow_6);
        arrowsRound2.add(R.drawable.ic_arrow_7);
        arrowsRound2.add(R.drawable.ic_arrow_8);
        arrowsRound2.add(R.drawable.ic_arrow_9);
        arrowsRound2.add(R.drawable.ic_arrow_10);
        arrowsRound2.add(R.drawable.ic_arrow_11);
        arrowsRound2.add(R.drawable.ic_arrow_12);

        arrowsRound3 = new ArrayList<>();
        arrowsRound3.add(R.drawable.ic_arrow_1);
        arrowsRound3.add(R.drawable.ic_arrow_2);
        arrowsRound3.add(R.drawable.ic_arrow_3);
        arrowsRound3.add(R.drawable.ic_arrow_4);
        arrowsRound3.add(R.drawable.ic_arrow_5);
        arrowsRound3.add(R.drawable.ic_arrow_6);
        arrowsRound3.add(R.drawable.ic_arrow_7);
        arrowsRound3.add(R.drawable.ic_arrow_8);
        arrowsRound3.add(R.drawable.ic_arrow_9);
        arrowsRound3.add(R.drawable.ic_arrow_10);
        arrowsRound3.add(R.drawable.ic_arrow_11);
        arrowsRound3.add(R.drawable.ic_arrow_12);

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        messageText = (TextView) rootView.findViewById(R.id.text_textView);
        if (messageText != null)
            messageText.setTypeface(AppPreferences.font);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null)
            tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is built and the level set up only once; later calls reuse rootView and only
        // reset the progress bar and reread the arguments.
        if (rootView == null)
        {
            initScores();
            levelNumber = 390;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level43, container, false);
            // A click listener on the root lets a tap anywhere continue after a failure.
            rootView.setOnClickListener(this);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Same rule as the Context overload, for hosts that go through the Activity-based attach.
        if (callback == null && activity instanceof GameCallback)
        {
            callback = (GameCallback) activity;
        }
    }

    private void nextItem() {
        try{
            if (!isAdded())
                return;

            // Counting starts here, so the first item of a round is numbered 1.
            shownCount++;

            List<Integer> arrows;
            if(currentRound == 1)
                arrows = arrowsRound1;
            else if(currentRound == 2)
                arrows = arrowsRound2;
            else
                arrows = arrowsRound3;

            Activity activity = getActivity();
            // The list is shuffled in place, then one position is picked as the target; the cards
            // below show the whole shuffled list, so the target lands on exactly one card.
            Collections.shuffle(arrows);
            int index = randomInt(0, arrows.size() - 1);
            correctImageRes = arrows.get(index);
            symbolView.setImageResource(correctImageRes);
            // Without an attached activity the symbol is updated but the cards and counter are
            // left unchanged.
            if (activity == null)
                return;

            for(int i = 0; i < arrows.size(); i++) {
                Level43SymbolItem card = cardViews.get(i);
                // Clearing the animation removes the rotation left on a card by an earlier
                // failure.
                card.clearAnimation();
                card.setImageResource(arrows.get(i));
                card.setBackgroundImage(arrows.get(i));
                // Later rounds fade the cards: alpha 1.0, 0.7 and 0.5 for rounds 1, 2 and 3.
                if(currentRound == 1)
                    card.setAlpha(1.0f);
                else if(currentRound == 2)
                    card.setAlpha(0.7f);
                else
                    card.setAlpha(0.5f);
            }

            // The Java literal is one backslash, so the counter reads like 2\5 for the second of
            // five items.
            String current = shownCount + "\\" + totalItems;
            currentItemText.setText(current);
        } catch (Throwable t){
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    private void nextRules()
    {

        try
        {
            // Increments the round, which restartRound offsets when replaying; shownCount restarts
            // so nextItem numbers from 1.
            currentRound++;
            shownCount = 0;

            tapToContinueTextView.setVisibility(View.INVISIBLE);

            this.ruleText = getString(R.string.level43_rule);
            this.tapToContinueText = getString(R.string.level43_rule_down);


            // Rounds grow in length and time: 3 items in 33 s, 5 in 38 s, 7 in 43 s.
            if (currentRound == 1)
            {
                this.totalItems = 3;
                this.headerText = getLevelTitle();
                this.maxTime = round1Time;
            }
            else if (currentRound == 2)
            {
                this.totalItems = 5;
                this.headerText = getString(R.string.success_congrats);
                this.maxTime = round2Time;
            }
            else if (currentRound == 3) {
                this.totalItems = 7;
                this.headerText = getString(R.string.success_congrats);
                this.maxTime = round3Time;
            }

            this.roundText =getRoundText();

            // Hides the wrong marker left from a failed attempt.
            wrongView.setVisibility(View.INVISIBLE);

            answerLocked = false;
            canContinue = false;
        }
        catch (Throwable e)
        {
            Logger.logException(e, "Level44Framgent nextRules()");
        }
    }

}
