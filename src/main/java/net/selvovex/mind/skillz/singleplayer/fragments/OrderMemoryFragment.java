/*
 * Runs a four-round order-memory game on eight cards. In each round a random sequence of card ids
 * is played back by lighting cards one at a time, and the player must then tap the same cards in
 * the same order before a countdown runs out. startRound or startNextRound set the round's length,
 * speed and tick budget and show the round message. nextRound fills two matching queues and starts
 * the chained, delayed playback. Emptying the playback queue hands control to startPlayerInput and
 * the timer, and onClick consumes the second queue. The roundEnded, showingSequence and isStopped
 * flags are checked by every delayed callback so that stale callbacks do nothing.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class OrderMemoryFragment extends BaseLevelFragment implements View.OnClickListener
{
    /**
     * Keyed by layout id, so v.getId() in onClick and the ids stored in the queues match these
     * keys directly.
     */
    private HashMap<Integer, CardView> cardViewsById;
    /**
     * The eight clickable cards. Random sequence entries index into this array, and
     * resetCardColors walks it.
     */
    private Integer[] cardIds;
    /**
     * Consumed by playback, one id per step. playerQueue gets the same ids in the same order and
     * is consumed by taps.
     */
    private Queue<Integer> sequenceQueue;
    private Queue<Integer> playerQueue;
    /**
     * True from nextRound until 200 ms after playback finishes. While it is set, onClick ignores
     * taps, and clearing it stops any pending playback step.
     */
    private boolean showingSequence;
    private TextView centerText;
    private Animation blinkAnimation;
    /**
     * java.util.Timer ticks on its own thread, so UI work on expiry is posted back with
     * runOnUiThread.
     */
    private Timer countdownTimer;
    private View background;

    /**
     * Milliseconds between playback steps. A card is lit 400 ms into its step, so it stays lit for
     * stepDelay minus 400 ms.
     */
    private int stepDelay;
    private int sequenceLength;

    /**
     * Armed only after the wrong-tap animation ends. The next tap then opens the failed screen.
     */
    private boolean readyToContinue = false;
    /**
     * Time budgets counted in timer ticks rather than milliseconds.
     */
    private final int firstRoundTime, secondRoundTime, thirdRoundTime, fourthRoundTime;
    private String title = "";
    public OrderMemoryFragment()
    {
        // tickInterval is the Timer period in ms (see startTimer), so dividing converts ms to
        // ticks. For example, a 100 ms interval gives 200 ticks for round one and 300 for the
        // others.
        firstRoundTime = 20000 / tickInterval;
        secondRoundTime = 30000 / tickInterval;
        thirdRoundTime = 30000 / tickInterval;
        fourthRoundTime = 30000 / tickInterval;
    }

    /**
     * Needs rootView to be inflated. It must run before any other method here, because they all
     * read the fields it sets.
     */
    private void initViews()
    {
        wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);
        tapToContinueView =  (TextView)rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        title = getString(R.string.level47_reproduce_the_order);
        background = rootView.findViewById(R.id.fragment_background);

        random = new Random();
        sequenceQueue = new ArrayDeque<>();
        playerQueue = new ArrayDeque<>();

        progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);
        centerText = (TextView)rootView.findViewById(R.id.center_textView);
        if (centerText != null) {
            centerText.setTypeface(AppPreferences.font);
        }

        // Card 5 is not part of the game. Only these eight ids are registered and listened to.
        cardViewsById = new HashMap<>();
        cardViewsById.put(R.id.card1, (CardView)rootView.findViewById(R.id.card1));
        cardViewsById.put(R.id.card2, (CardView)rootView.findViewById(R.id.card2));
        cardViewsById.put(R.id.card3, (CardView)rootView.findViewById(R.id.card3));
        cardViewsById.put(R.id.card4, (CardView)rootView.findViewById(R.id.card4));
        cardViewsById.put(R.id.card6, (CardView)rootView.findViewById(R.id.card6));
        cardViewsById.put(R.id.card7, (CardView)rootView.findViewById(R.id.card7));
        cardViewsById.put(R.id.card8, (CardView)rootView.findViewById(R.id.card8));
        cardViewsById.put(R.id.card9, (CardView)rootView.findViewById(R.id.card9));
        cardIds = new Integer[] {R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card6, R.id.card7, R.id.card8, R.id.card9};

        // All cards share this fragment's onClick, which tells them apart by view id.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);
        rootView.findViewById(R.id.card6).setOnClickListener(this);
        rootView.findViewById(R.id.card7).setOnClickListener(this);
        rootView.findViewById(R.id.card8).setOnClickListener(this);
        rootView.findViewById(R.id.card9).setOnClickListener(this);
    }
    /**
     * Advances currentRound and picks that round's settings: round 1 has 5 steps at 1200 ms, round
     * 2 has 6, round 3 has 7, and any later round has 8 steps at 900 ms. It also resets per-round
     * state and the texts that startNextRound shows.
     */
    private void prepareNextRules()
    {
        try {
            // getString needs an attached context, so a detached fragment returns before it
            // changes any state.
            if (!isAdded()) {
                return;
            }
            currentRound++;

            resetCardColors();
            elapsedTicks = 0;

            // Cleared so that ids left over from a failed or interrupted round do not mix into the
            // new sequence.
            sequenceQueue.clear();
            playerQueue.clear();

            if (currentRound == 1) {
                maxTime = firstRoundTime;
                stepDelay = 1200;
                sequenceLength = 5;
                headerText = getLevelTitle();
            } else if (currentRound == 2) {
                maxTime = secondRoundTime;
                stepDelay = 1200;
                sequenceLength = 6;
                headerText = getString(R.string.success_congrats);
            } else if (currentRound == 3) {
                maxTime = secondRoundTime;
                stepDelay = 1200;
                sequenceLength = 7;
                headerText = getString(R.string.success_congrats);
            } else {
                maxTime = thirdRoundTime;
                sequenceLength = 8;
                stepDelay = 900;
                headerText = getString(R.string.success_congrats);
            }

            ruleText = getString(R.string.level18_rule_1);
            ruleText = getString(R.string.level47_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            // isLocked is cleared here and set only by timer expiry. showFailedScreen reads it to
            // choose between the time-up text and the wrong-order text.
            wrongView.setVisibility(View.INVISIBLE);
            tapToContinueView.setText("");
            isLocked = false;
        } catch (Throwable t)
        {
            Logger.logException(t, "nextRules() Level47Fragment");
        }
    }

    /**
     * Moves the view one full parent width to the right over 250 ms, speeding up as it goes.
     */
    private Animation createSlideOutToRightAnimation()
    {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);

        animation.setRepeatCount(0);
        animation.setDuration(250);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    /**
     * This level cannot be paused, so a blocked pause is reported to the callback as a failure.
     */
    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Builds the failure texts and hands them to the callback. A timeout (isLocked) and a wrong
     * tap get different header and rule text.
     */
    private void showFailedScreen()
    {
        try {
            if (!isAdded()) {
                return;
            }
            if (isLocked) {
                headerText = getString(R.string.time_is_up);
                ruleText =  getString(R.string.failed_try_again_carefully);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText =  getString(R.string.level47_failed);
            }

            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t)
        {
            Logger.logException(t, "Exception in setFailedScreen in Level18Fragment");
        }
    }

    /**
     * Plays one step and schedules the next, forming a chain through postDelayed. Each call greys
     * all cards, lights the queue head after 400 ms and calls itself again after stepDelay. At
     * 1200 ms a card is lit from 400 to 1200 ms, and the next card lights at 1600 ms; at 900 ms
     * each card is lit for 500 ms.
     */
    private void playSequenceStep()
    {
        try {
            if (roundEnded || isStopped || !showingSequence) {
                return;
            }
            resetCardColors();

            // An empty queue means playback is done. The blinking prompt stops and slides out, and
            // its end triggers startPlayerInput.
            if (sequenceQueue.size() == 0) {
                blinkAnimation.cancel();
                centerText.clearAnimation();
                Animation slideOut = createSlideOutToRightAnimation();
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startPlayerInput();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                centerText.startAnimation(slideOut);
            } else {
                // Both runnables are scheduled by the same call and run independently. Each one
                // re-checks the flags, because the level may stop or the round end in between.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (roundEnded || isStopped || !showingSequence) {
                            return;
                        }
                        // The id is removed only when the card is lit, so the queue still holds
                        // the current step until then.
                        CardView cardView = cardViewsById.get(sequenceQueue.poll());
                        cardView.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);
                    }
                }, 400);

                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (roundEnded || isStopped || !showingSequence) {
                            return;
                        }
                        playSequenceStep();
                    }
                }, stepDelay);
            }
        } catch (Throwable e)
        {
            // Any failure during playback is reported and the hosting activity is finished.
            Logger.reportException(e, "Exception playing next sound", true);
            Toast.makeText(getActivity(), "RPopupHelper went wrong and the devices could't play the sound", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    /**
     * Restarts the countdown from startTicks. Every tickInterval ms it advances elapsedTicks and
     * the progress bar, and when the budget is used up it fails the round on the UI thread.
     */
    private void startTimer(final int startTicks)
    {
        if (roundEnded || isStopped) {
            return;
        }
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Stops any earlier timer so that two tasks never both increment elapsedTicks.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A round that ended, a level that stopped or a detached fragment stops this
                    // task's future runs.
                    if (roundEnded || isStopped || !isAdded()) {
                        this.cancel();
                        return;
                    }
                    final int ticks = ++elapsedTicks;
                    progressBar.setProgress(ticks);
                    // With maxTime 200, expiry happens on the 200th tick after startTimer(0).
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();

                            if (activity == null) {
                                cancel();
                            } else {
                                // roundEnded is re-checked on the UI thread because a final
                                // correct tap may finish the round after the tick but before this
                                // runs.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!roundEnded) {
                                            isLocked = true;
                                            showFailedScreen();
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e)
                {
                    Logger.logException(e, "Level47Fragment startTImer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Slides the instruction text in from the left. Only after 200 ms are taps enabled and the
     * timer started, so taps before then are ignored.
     */
    private void startPlayerInput()
    {
        centerText.setText(title);
        centerText.startAnimation(createSlideInFromLeftAnimation());
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showingSequence = false;
                startTimer(0);
            }
        }, 200);
    }

    /**
     * Ends the round after a wrong tap: it shows the wrong marker with a bounce and paints the
     * expected card green. When the bounce finishes, a tap-to-continue hint drops in and the next
     * tap goes to the failed screen. The countdown task sees roundEnded on its next tick and
     * cancels itself.
     */
    private void showWrongCard(final int correctCardId)
    {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animator animator)
                {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);

                        // The continue tap is armed only while an activity is attached.
                        if (getActivity() == null) {
                            readyToContinue = false;
                        } else {
                            readyToContinue = true;
                        }
                    } catch (Throwable t)
                    {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

            cardViewsById.get(correctCardId).setCardBackgroundColor(AppUtils.ColorUtils.greenBg);

        } catch (Throwable e)
        {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    private void resetCardColors()
    {
        for (int i = 0; i < cardIds.length; i++) {
            cardViewsById.get(cardIds[i]).setCardBackgroundColor(AppUtils.ColorUtils.greyDark);
        }
    }

    /**
     * Slides the whole background out to the right, then shows the round message once the slide
     * has ended.
     */
    private void animateNextResult()
    {
        Animation animation = createSlideOutToRightAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        background.startAnimation(animation);
    }
    /**
     * Mirror of the slide-out: it moves from one parent width to the left back into place over 250
     * ms.
     */
    private Animation createSlideInFromLeftAnimation()
    {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                0.0f);

        animation.setRepeatCount(0);
        animation.setDuration(250);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    /**
     * Sets up the next round, then shows its message, either after the background slide or at
     * once.
     */
    public void startNextRound(boolean withDelay)
    {
        prepareNextRules();
        if (withDelay) {
            animateNextResult();
        } else {
            callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
        }
    }

    /**
     * Scores are elapsed ticks, so lower is better. The sum over all four rounds is compared with
     * fractions of the summed budgets. With budgets of 200+300+300+300 = 1100, a total of 500 is
     * below 0.47 × 1100 = 517 and earns 5 stars. At 0.89 × 1100 = 979 or more, the default of 1
     * star stands.
     */
    @Override
    public void calculateStars()
    {
        try {
            int total = firstRoundTime + secondRoundTime + thirdRoundTime + fourthRoundTime;
            int played = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
            starCount = 1;
            if (played < 0.47 * total) {
                starCount = 5;
            } else if (played < 0.59 * total) {
                starCount = 4;
            }
            else if (played < 0.67 * total) {
                starCount = 3;
            } else if (played < 0.89 * total) {
                starCount = 2;
            }
        } catch (Throwable t)
        {
            Logger.logException(t, "Exception calculating stars at Level18Fragment");
        }
    }

    /**
     * prepareNextRules increments currentRound, so trying again steps back one round first (3
     * becomes 2, then 3 again), while a full restart resets to 0 so play begins at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain)
    {
        try {
            if (tryAgain) {

                currentRound--;
            } else {

                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t)
        {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * The first round shows its message at once, without the background slide.
     */
    @Override
    public void startRound()
    {
        startNextRound(false);
    }

    /**
     * Builds this round's sequence into both queues, then starts the blinking "memorize" prompt
     * and, after a short delay, the playback chain.
     */
    @Override
    public void nextRound()
    {
        try {
            for (int i = 0; i < sequenceLength; i++) {
                // Picks are independent, so a card can repeat, even several times in a row.
                int randomId = cardIds[random.nextInt(cardIds.length)];
                sequenceQueue.add(randomId);
                playerQueue.add(randomId);
            }
            centerText.clearAnimation();
            centerText.setText(getString(R.string.level47_memorize_the_order));
            roundEnded = false;
            showingSequence = true;
            blinkAnimation = new AlphaAnimation(0.15f, 1);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setDuration(1000);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            centerText.startAnimation(blinkAnimation);
            // View.post waits for the view's queue before the 200 ms delay starts, so the blink is
            // running before the first step.
            centerText.post(new Runnable() {
                @Override
                public void run() {
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playSequenceStep();
                        }
                    }, 200);
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in nextRound while playing music");
        }
    }

    /**
     * Records 46% of the current round's tick budget as its score. For example, maxTime 300 gives
     * 138 ticks.
     */
    @Override
    public void passRoundWithMaximum()
    {
        try {
            if (roundScores != null) {
                roundScores.put(currentRound, (int)(maxTime * 0.46));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops the callback and marks the round ended, so any delayed runnable or timer tick that
     * still fires returns early.
     */
    @Override
    public void onRelease()
    {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    /**
     * Stops playback, the countdown and every pending UiHandler callback, so nothing from this
     * round runs after the stop.
     */
    @Override
    public void onLevelStop()
    {
        super.onLevelStop();
        showingSequence = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        UiHandler.cancelAll();
    }


    /**
     * Handles taps in three states. After a round ends, a tap counts only as the continue tap
     * after a wrong answer. During input, a tap is checked against the queue head. During
     * playback, taps do nothing.
     */
    @Override
    public void onClick(final View v)
    {
        String string = "onClick: " + playerQueue.size();

        if (roundEnded) {
            if (readyToContinue) {
                readyToContinue = false;
                showFailedScreen();
            }
        } else if (!showingSequence) {
            // Taps after the whole sequence has been entered are ignored.
            if (playerQueue.size() == 0) {
                return;
            }
            final CardView cardView = (CardView)v;
            cardView.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);
            // The head is removed before it is compared, so after a wrong tap the expected id is
            // passed to showWrongCard to be highlighted.
            int correct = playerQueue.poll();
            if (v.getId() == correct) {
                // The last correct tap stops the clock and stores elapsed ticks as the round
                // score. After 150 ms the game either shows success with stars on the final round
                // or slides to the next round.
                if (playerQueue.size() == 0) {
                    roundEnded = true;
                    countdownTimer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (currentRound == totalRounds) {
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                startNextRound(true);
                            }
                        }
                    }, 150);
                } else {
                    // A correct tap that is not the last one flashes the card for 150 ms and then
                    // greys it again.
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cardView.setCardBackgroundColor(AppUtils.ColorUtils.greyDark);
                        }
                    }, 150);
                }
            } else {
                showWrongCard(correct);
            }
        }
    }

    /**
     * The layout is inflated and scores and round settings are set up only once, and rootView is
     * reused on later calls. The progress bar reset and argument handling run every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            initScores();
            levelNumber = 81;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level81, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
