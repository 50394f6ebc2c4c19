/*
 * Runs a sequence-memory round: random cards are highlighted one at a time, and then the player
 * must tap them in the same order before a tick timer runs out. nextRules sets each round's
 * length, time limit and message fields, and makeRules passes those messages to the callback.
 * nextRound builds the sequence into two queues. showNextArrow drains one queue to play the
 * sequence, and onClick drains the other to check taps. Finishing the answer queue stores the
 * elapsed ticks as the round score, while a wrong tap or a timeout leads to the failed screen. The
 * roundEnded, isPaused and isAnimating flags are rechecked inside delayed callbacks so that queued
 * work stops after a pause, a failure or a release.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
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
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils;

public class Level47Fragment extends LevelFragment implements View.OnClickListener{

    /**
     * Time limits are counted in timer ticks: the milliseconds are divided by millis, the same
     * period startTimer uses to schedule ticks.
     */
    private final int durationTotalRound1 = 20000 / millis;
    private final int durationTotalRound2 = 30000 / millis;
    /**
     * Used only for rounds after the third; round three takes durationTotalRound2.
     */
    private final int durationTotalRound3 = 30000 / millis;
    /**
     * Gap in milliseconds between successive showNextArrow steps; nextRules sets it each round.
     */
    private int showArrowDelay;
    private TextView centerTextView;

    /**
     * Fixed card order, used both for random picks and for resetting every card's colour.
     */
    private Integer[] mCardsIDs;
    private HashMap<Integer, CardView> mCardsMap;

    /**
     * Sequence length for the current round, from 5 in round one to 8 in round four.
     */
    private int imagesToAdd;
    /**
     * Both queues receive the same ids in the same order; this one is drained while the sequence
     * is shown, the other while the player answers.
     */
    private Queue<Integer> cardsToBeShownDeque;
    private Queue<Integer> cardsDeque;

    /**
     * True while the sequence plays; onClick ignores taps until startWaitingForResponse clears it.
     */
    private boolean isAnimating;
    /**
     * Set once the wrong-answer animation has finished, so the next tap opens the failed screen.
     */
    private boolean waitingForFinalViews = false;

    private Timer timer;
    private View backgroundLayout;
    private Animation fadeIn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept, so setup runs only on the first call; the progress bar and
        // arguments are handled on every call.
        if (rootView == null) {
            _init();
            this.level = 81;
            this.totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level47, container, false);
            init();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }


    private void init() {

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        viewTapToContinue = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        viewTapToContinue.setTypeface(AppPreferences.font);
        // Prompt shown in the centre text once the sequence has been played.
        rule = getString(R.string.level47_reproduce_the_order);
        backgroundLayout = rootView.findViewById(R.id.fragment_background);

        random = new Random();
        cardsToBeShownDeque = new ArrayDeque<>();
        cardsDeque = new ArrayDeque<>();


        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        centerTextView = (TextView) rootView.findViewById(R.id.center_textView);
        if (centerTextView != null) {
            centerTextView.setTypeface(AppPreferences.font);
        }

        mCardsMap = new HashMap<>();
        mCardsMap.put(R.id.card1, (CardView) rootView.findViewById(R.id.card1));
        mCardsMap.put(R.id.card2, (CardView) rootView.findViewById(R.id.card2));
        mCardsMap.put(R.id.card3, (CardView) rootView.findViewById(R.id.card3));
        mCardsMap.put(R.id.card4, (CardView) rootView.findViewById(R.id.card4));

        mCardsIDs = new Integer[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4};

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);
    }

    @Override
    public void calculateStars() {
        try {

            // maxTime is whatever nextRules last set, so three times it is the budget for rounds
            // one to three; round four's score is not summed.
            int maxTime = this.maxTime * 3;
            int totalTime = roundScores.get(1).intValue() + roundScores.get(2).intValue() + roundScores.get(3).intValue();
            starCount = 1;
            // With maxTime 300 the budget is 900 ticks: below 423 gives 5 stars, below 531 gives
            // 4, below 603 gives 3, below 801 gives 2, otherwise 1.
            if (totalTime < maxTime * .47) {
                starCount = 5;
            } else if (totalTime < maxTime * .59) {
                starCount = 4;
            } else if (totalTime < maxTime * .67) {
                starCount = 3;
            } else if (totalTime < maxTime * .89) {
                starCount = 2;
            }

        } catch (Throwable e) {
            // If a round score is missing, the unboxing throws before starCount is reset, so the
            // previous starCount stays.
            Logger.logException(e, "Exception calculating stars at Level18Fragment");
        }
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            // Cards are drawn with replacement, so a card can repeat, including twice in a row.
            for(int i = 0 ; i < imagesToAdd ; i++) {
                Integer cardId = mCardsIDs[random.nextInt(mCardsIDs.length)];
                cardsToBeShownDeque.add(cardId);
                cardsDeque.add(cardId);

            }

            centerTextView.clearAnimation();
            centerTextView.setText(getString(R.string.level47_memorize_the_order));

            // Blocks onClick from accepting answers while the sequence is displayed.
            isAnimating = true;

            // Pulses the prompt between 15% and full opacity, one second each way, until
            // showNextArrow cancels it.
            fadeIn = new AlphaAnimation(0.15f, 1.0f);
            fadeIn.setInterpolator(new LinearInterpolator());
            fadeIn.setDuration(1000);
            fadeIn.setRepeatCount(Animation.INFINITE);
            fadeIn.setRepeatMode(Animation.REVERSE);

            centerTextView.startAnimation(fadeIn);

            // The first step is posted to the view's queue and then delayed a further 200 ms
            // before the highlights begin.
            centerTextView.post(new Runnable() {
                @Override
                public void run() {
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showNextArrow();
                        }
                    }, 200);
                }
            });


        } catch (Throwable e) {
            Logger.logException(e, "Exception in nextRound while playing music");
        }

    }

    // Highlights the queued cards one after another; once all are shown, the player is asked to repeat them
    private void showNextArrow() {
        try {
            if(roundEnded || isPaused || !isAnimating) return;
            // Each step first darkens all cards, which turns off the card lit in the previous
            // step.
            clearCardsBackground();
            // With nothing left to show, the pulsing prompt slides out, and only when that slide
            // ends does the answer phase start.
            if (cardsToBeShownDeque.size() == 0) {
                fadeIn.cancel();
                centerTextView.clearAnimation();

                Animation animation = outToRight();
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startWaitingForResponse();
                    }
                });
                centerTextView.startAnimation(animation);

            } else {
                // Within a step the next card lights at 400 ms and the following step clears it at
                // showArrowDelay. With 1200 ms, each card is lit for 800 ms and followed by a 400
                // ms dark gap.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(roundEnded || isPaused || !isAnimating) return;
                        // The card is taken from the queue when the delayed task runs, not when
                        // the task is scheduled.
                        CardView card = mCardsMap.get(cardsToBeShownDeque.poll());
                        card.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);
                    }
                }, 400);
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(roundEnded || isPaused || !isAnimating) return;
                        showNextArrow();
                    }
                }, showArrowDelay);
            }

        } catch (Throwable e) {
            // Any failure in the display loop ends the whole activity after a toast.
            Logger.reportException(e, "Exception playing next sound", true);
            Toast.makeText(getActivity(), "RPopupHelper went wrong and the devices could't play the sound", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    private void clearCardsBackground(){
        for(int i = 0 ; i < mCardsIDs.length ; i ++){
            mCardsMap.get(mCardsIDs[i]).setCardBackgroundColor(AppUtils.ColorUtils.greyDark);
        }
    }

    private void startWaitingForResponse() {
        // The rule slides in from the left, and 200 ms later taps are accepted and the timer
        // starts at zero ticks.
        centerTextView.setText(rule);
        centerTextView.startAnimation(inToRight());
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAnimating = false;
                startTimer(0);
            }
        }, 200);
    }

    private Animation downToUpAnimation() {
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(350);
        animation.setInterpolator(new DecelerateInterpolator());
        return animation;
    }

    @Override
    public float getStars() {
        return starCount;
    }

    @Override
    public void makeRules() {
        makeRules(false);
    }

    /**
     * nextRules runs first so the round number and messages are current; fadeOut slides the whole
     * background out before the message is shown, which is what happens between rounds.
     */
    public void makeRules(boolean fadeOut) {
        nextRules();
        if (fadeOut) {
            fadeOutAllAndSetFirstScreen();
        } else {
            callback.showMessage(viewUp, viewMiddle, viewDown, viewRound, delay);
        }
    }

    /**
     * Slides from the view's own position to one parent width to the right in 250 ms.
     */
    private Animation outToRight(){
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f );
        animation.setRepeatCount(0);
        animation.setDuration(250);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Slides from one parent width to the left back into place in 250 ms.
     */
    private Animation inToRight(){
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f );
        animation.setRepeatCount(0);
        animation.setDuration(250);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }


    private void fadeOutAllAndSetFirstScreen() {
        Animation animation = outToRight();
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.showMessage(viewUp, viewMiddle, viewDown, viewRound, delay);
            }
        });
        backgroundLayout.startAnimation(animation);
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // nextRules increments currentRound, so decrementing here replays the same round, and
            // resetting to 0 restarts at round one.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            makeRules();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Ticks run on a Timer thread at the millis period; any earlier timer is cancelled so only one
     * counts at a time.
     */
    private void startTimer(final int progress) {

        if (roundEnded || isPaused) {
            return;
        }
        // The zero initial delay makes the first tick run at once, so elapsedTicks reaches 1 right
        // after start.
        elapsedTicks = progress;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                try {

                    if (roundEnded || isPaused || !isAdded()) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // With maxTime 200, the 200th tick ends the round as timed out.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            // roundEnded is checked again on the UI thread because a final correct
                            // tap may finish the round between the tick and this runnable.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        timeIsUp = true;
                                        setFailedScreen();
                                    }

                                }
                            });

                        }

                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Level47Fragment startTImer");
                }
            }
        }, 0, millis);
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Stores 46% of the limit. If all three rounds store this with the same maxTime,
                // the total is 1.38 times maxTime, below the 1.41 times maxTime needed for five
                // stars.
                roundScores.put(currentRound, (int) (maxTime * 0.46));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended stops the timer at its next tick and makes the guarded delayed
        // tasks return early.
        roundEnded = true;
    }

    private void nextRules() {
        try {
            // When the fragment is detached, nothing changes, not even the round number.
            if (!isAdded()) {
                return;
            }
            currentRound++;
            clearCardsBackground();
            elapsedTicks = 0;
            // Emptying both queues discards any sequence left over from a failed or aborted round
            // before nextRound refills them.
            cardsToBeShownDeque.clear();
            cardsDeque.clear();

            if ((currentRound) == 1) {
                maxTime = durationTotalRound1;
                showArrowDelay = 1200;
                imagesToAdd = 5;
                viewUp = getLevelTitle();
            } else if ((currentRound) == 2) {
                maxTime = durationTotalRound2;
                showArrowDelay = 1200;
                imagesToAdd = 6;
                viewUp = getString(R.string.success_congrats);
            } else if ((currentRound) == 3) {
                maxTime = durationTotalRound2;
                showArrowDelay = 1200;
                imagesToAdd = 7;
                viewUp = getString(R.string.success_congrats);
            } else {
                maxTime = durationTotalRound3;
                imagesToAdd = 8;
                showArrowDelay = 1200;
                viewUp = getString(R.string.success_congrats);
            }

            viewMiddle = getString(R.string.level18_rule_1);
            viewMiddle = getString(R.string.level47_rule);
            viewDown = getString(R.string.level5_tap_to_continue);
            viewRound = getRoundText();
            // Hides the wrong-answer marker and tap prompt left over from a previous failure.
            wrongView.setVisibility(View.INVISIBLE);
            viewTapToContinue.setText("");
            timeIsUp = false;
        } catch (Throwable e) {
            Logger.logException(e, "nextRules() Level47Fragment");
        }
    }

    private String rule = "";

    private void setFailedScreen() {

        try {
            if (!isAdded()) {
                return;
            }

            // timeIsUp is set only by the timer's expiry path, which selects the time-out wording;
            // a wrong tap gets the failed-order wording.
            if (timeIsUp) {
                viewUp = getString(R.string.time_is_up);
                viewMiddle = getString(R.string.failed_try_again_carefully);
            } else {
                viewUp = getString(R.string.you_failed_upper);
                viewMiddle = getString(R.string.level47_failed);
            }
            viewDown = "";
            callback.showFailed(viewUp, viewMiddle, viewDown, getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level18Fragment");
        }
    }

    @Override
    public void pauseGame() {
        // Cancels the timer and every posted UiHandler task, which also stops the sequence display
        // loop.
        super.pauseGame();
        isAnimating = false;
        if(timer != null) {
            timer.cancel();
        }
        UiHandler.cancelAll();
    }

    @Override
    public void resumeGame() {
        super.resumeGame();
        // Resuming never continues the round; it always shows the failed screen saying the level
        // cannot be paused.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onClick(View v) {
        Log.v("Android", "onClick: "+cardsDeque.size());
        // After the round ends, taps are ignored except for the single tap that opens the failed
        // screen after a wrong answer.
        if(roundEnded){
            if (waitingForFinalViews) {
                waitingForFinalViews = false;
                setFailedScreen();
            }
        }else if(!isAnimating){
            // An empty answer queue, for example before nextRound has filled it, means there is
            // nothing to check.
            if(cardsDeque.size() == 0){
                return;
            }
            Log.v("Android", "onClick is notAnimating, cardsDeque.size() != 0");
            final CardView cardView = (CardView) v;
            // The tapped card lights up whether or not it is correct.
            cardView.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);
            int expectedViewId = cardsDeque.poll();

            // Each tap is compared with the head of the answer queue. For a sequence of card2,
            // card4, card2, tapping card2 then card4 passes, but tapping card3 next fails.
            if(v.getId() == expectedViewId){
                if(cardsDeque.size() == 0){
                    // The last correct tap ends the round and records its elapsed ticks; fewer
                    // ticks earn more stars.
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // After round four the stars are computed for the success screen;
                            // otherwise the next round's message follows 150 ms later with the
                            // background slide.
                            if(currentRound == totalRounds){
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            }else {
                                makeRules(true);
                            }
                        }
                    }, 150);
                }else{
                    // A correct tap that is not the last one turns the card grey again after 150
                    // ms.
                    UiHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            cardView.setCardBackgroundColor(AppUtils.ColorUtils.greyDark);
                        }
                    }, 150);
                }
            }else{
                animatingWrong(expectedViewId);
            }
        }
    }


    /**
     * Ends the round so the timer stops and later taps go to the first branch of onClick. After
     * the bounce, the tap prompt drops in and waitingForFinalViews is set.
     */
    private void animatingWrong(int idCard){
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        viewTapToContinue.setText(getString(R.string.level5_tap_to_continue));
                        AnimationHelper.with(AnimationType.DropOut).duration(1500).playOn(viewTapToContinue);
                        if (getActivity() == null) {
                            waitingForFinalViews = false;
                            return;
                        }
                        waitingForFinalViews = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

            // idCard is the card that was expected, so green shows the player which card they
            // should have tapped.
            mCardsMap.get(idCard).setCardBackgroundColor(AppUtils.ColorUtils.greenBg);


        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }




}
