/*
 * Runs a five-round level where a centre picture and four cards are shown, the top layout fades
 * out, and the player must tap the card holding the round's first listed image before a tick
 * counter reaches that round's limit. startRound advances the round through prepareNextLevel
 * (round number, tick limit, texts) and asks the callback to show the round message. nextRound
 * then starts the Timer and lays out the shuffled cards, so it relies on maxTime having been set
 * first. A correct tap stores the elapsed ticks as the round score, while a wrong tap or a timeout
 * runs animateWrongAnswer, after which another tap opens the failed screen. The flags answered,
 * roundEnded and inputEnabled are shared by the click handler, the timer thread and the animation
 * callbacks, and they decide which taps count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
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
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.Logger;

public class RoundCardFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits in ticks: a duration in milliseconds divided by the timer period, truncated by
     * integer division; with a 100 ms tick, round 1 allows 260 ticks.
     */
    private final int level1Duration = 26000/tickInterval;
    private final int level2Duration = (28000/tickInterval);
    private final int level3Duration = (47000/tickInterval);
    private final int level4Duration = (50000/tickInterval);
    private final int level5Duration = 52000/tickInterval;

    /**
     * Filled in layout order card1 to card4; setupCards pairs image i with card i, so it must hold
     * as many entries as each round's image list, which is four.
     */
    private List<RImageView> cards;
    private TextView tapToContinueTextView;
    private Timer timer;
    private ImageView centerImageView;
    private View topLayout;

    //image resource of the correct card
    private int correctImageRes;
    /**
     * Set by the first card tap of a round so that later taps on cards are ignored until the next
     * round starts.
     */
    private boolean answered;

    //allows tapping to continue after a failure
    private boolean inputEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated, scored and bound only once and then reused, while the progress bar
        // is reset on every call.
        if(rootView ==null) {

            initScores();
            levelNumber = 336;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level270, container, false);
            // Taps on the background also reach onClick, which is how "tap to continue" works
            // after a failure.
            rootView.setOnClickListener(this);
            bindViews();

        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void bindViews() {
        centerImageView = (RImageView) rootView.findViewById(R.id.center_imageView);
        topLayout = rootView.findViewById(R.id.top_layout);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cards = new ArrayList<>();
        cards.add((RImageView) rootView.findViewById(R.id.card1));
        cards.add((RImageView) rootView.findViewById(R.id.card2));
        cards.add((RImageView) rootView.findViewById(R.id.card3));
        cards.add((RImageView) rootView.findViewById(R.id.card4));
        for(RImageView view: cards)
            view.setOnClickListener(this);

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueTextView != null)
            tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Runs on round entry after startTimer, because the fade timings read maxTime, which
     * prepareNextLevel set.
     */
    private void setupCards() {
        try {

            if (!isAdded()) return;

            long alphaAnimDuration=0;
            long alphaAnimStartOffset=0;
            int centerId=0;

            List<Integer> images = new ArrayList<>();

            if (currentRound == 1) {
                // The fade is timed as fractions of the round time in milliseconds. For round 1 at
                // 26000 ms, it starts after 6500 ms and lasts 18200 ms, so the top layout is fully
                // faded at 24700 ms, before the limit. Every round's offset plus duration stays
                // below its limit.
                alphaAnimDuration = (long) ((maxTime*tickInterval) * 0.7);
                alphaAnimStartOffset = (long) ((maxTime*tickInterval) * 0.25);
                images.add(R.drawable.ic_270_r1_1);
                images.add(R.drawable.ic_270_r1_2);
                images.add(R.drawable.ic_270_r1_3);
                images.add(R.drawable.ic_270_r1_4);
                centerId = R.drawable.ic_270_r1_center;
            }
            else if(currentRound==2) {
                alphaAnimDuration = (long) ((maxTime*tickInterval) * 0.75);
                alphaAnimStartOffset = (long) ((maxTime*tickInterval) * 0.15);
                images.add(R.drawable.ic_270_r2_1);
                images.add(R.drawable.ic_270_r2_2);
                images.add(R.drawable.ic_270_r2_3);
                images.add(R.drawable.ic_270_r2_4);
                centerId = R.drawable.ic_270_r2_center;
            }
            else if(currentRound==3) {
                alphaAnimDuration = (long) ((maxTime*tickInterval) * 0.75);
                alphaAnimStartOffset = (long) ((maxTime*tickInterval) * 0.2);
                images.add(R.drawable.ic_270_r3_1);
                images.add(R.drawable.ic_270_r3_2);
                images.add(R.drawable.ic_270_r3_3);
                images.add(R.drawable.ic_270_r3_4);
                centerId = R.drawable.ic_270_r3_center;
            }
            else if(currentRound==4) {
                alphaAnimDuration = (long) ((maxTime*tickInterval) * 0.8);
                alphaAnimStartOffset = (long) ((maxTime*tickInterval) * 0.15);
                images.add(R.drawable.ic_270_r4_1);
                images.add(R.drawable.ic_270_r4_2);
                images.add(R.drawable.ic_270_r4_3);
                images.add(R.drawable.ic_270_r4_4);
                centerId = R.drawable.ic_270_r4_center;
            }
            else {
                alphaAnimDuration = (long) ((maxTime*tickInterval) * 0.75);
                alphaAnimStartOffset = (long) ((maxTime*tickInterval) * 0.2);
                images.add(R.drawable.ic_270_r5_1);
                images.add(R.drawable.ic_270_r5_2);
                images.add(R.drawable.ic_270_r5_3);
                images.add(R.drawable.ic_270_r5_4);
                centerId = R.drawable.ic_270_r5_center;
            }

            if(getActivity() == null) return;

                //the first image of each round is the correct one
                correctImageRes = images.get(0);
                // The correct resource is captured before shuffling, so it stays known wherever it
                // lands.
                Collections.shuffle(images);

            centerImageView.setImageResource(centerId);

                //set items
                int cardIndex=0;
                for (int i=0; i < images.size(); i++) {

                    // The card is later recognised as correct by comparing getBackgroundImageRes
                    // with correctImageRes, in both onClick and animateWrongAnswer.
                    RImageView card = cards.get(cardIndex++);

                    // Removes the rotate animation a previous failure may have left on the correct
                    // card.
                    card.clearAnimation();

                    card.setImageResource(images.get(i));
                                        card.setBackgroundImage(images.get(i));


                }

                //animate alpha
                topLayout.setAlpha(1f);
                AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(alphaAnimDuration);
                animation.setStartOffset(alphaAnimStartOffset);
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setFillEnabled(true);
                // fillAfter keeps the layout invisible once the fade ends; animateWrongAnswer
                // clears the animation to bring it back.
                animation.setFillAfter(true);
                topLayout.startAnimation(animation);


        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    private void prepareNextLevel() {
        try {


            // Each call moves one round forward, so restartRound steps currentRound back or to 0
            // before calling this.
            currentRound++;

            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level56_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            if(currentRound==1) {
                headerText = getLevelTitle();
                maxTime = level1Duration;
            } else {
                // Reaching round 2 or later means the previous round was passed, hence the
                // congratulation header; any round beyond 4 uses the round-5 limit.
                headerText = getString(R.string.success_congrats);
                if(currentRound==2)
                    maxTime = level2Duration;
                else if(currentRound==3)
                    maxTime = level3Duration;
                else if(currentRound==4)
                    maxTime = level4Duration;
                else
                    maxTime = level5Duration;
            }

            roundText = getRoundText();


            // Clears the state a failed round left behind before the next round's message is
            // shown.
            wrongView.setVisibility(View.INVISIBLE);
            answered = false;
            inputEnabled = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level56Framgent nextRules()");
        }
    }


    @Override
    public void calculateStars() {

        // Each round's score is its elapsed ticks, so a lower total is better. With a total of
        // 1000 ticks, 400 or under gives 5 stars, under 550 gives 4, under 700 gives 3, under 800
        // gives 2, and anything else 1.
        int totalMaxTimes = level1Duration+level2Duration+level3Duration+level4Duration+level5Duration;
        // Each round contributes once, under keys 1 to 5. passRoundWithMaximum stores truncated
        // 40% of a limit, so rounds passed that way never push the total above the 5-star bound.
        int playerTime = roundScores.get(1)+roundScores.get(2)+roundScores.get(3)+roundScores.get(4)+roundScores.get(5);

        starCount = 1;
        if (playerTime <= 0.4d * totalMaxTimes) starCount = 5;
        else if (playerTime < 0.55d * totalMaxTimes) starCount = 4;
        else if (playerTime < 0.7d * totalMaxTimes) starCount = 3;
        else if (playerTime < 0.8d * totalMaxTimes) starCount = 2;
    }



    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // startRound increments the round, so stepping back by one replays the same round, and
            // 0 restarts at round 1.
            if(tryAgain)
                currentRound--;
            else currentRound=0;

            roundEnded=false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareNextLevel();
        // The texts and the tick limit come from prepareNextLevel, which must run first.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        try {
            inputEnabled = false;
            // Starting at 0 also clears answered and roundEnded and cancels any earlier Timer.
            startTimer(0);

            setupCards();

            answered = false;

        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {

        try {

            if(roundScores != null) {
                if (currentRound == 1) {
                    // 40% of the round's limit in ticks, truncated. With a 260-tick round 1, this
                    // stores 104.
                    roundScores.put(currentRound, (int) (level1Duration * 0.4));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (level2Duration * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (level3Duration * 0.4));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (level4Duration * 0.4));
                } else {
                    roundScores.put(currentRound, (int) (level5Duration * 0.4));
                }
            }
        } catch (Throwable t) {

            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level56Fragment");
            }
            catch (Throwable e) {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {

        releaseViews();
        callback = null;
        // Setting roundEnded makes a running TimerTask cancel itself on its next tick, even if the
        // cancel below fails.
        roundEnded = true;

        try {
            if(timer!=null)
                timer.cancel();
            timer = null;
        } catch (Throwable ex) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The null check keeps an already assigned callback; the framework may run both attach
        // overrides for one attach.
        if (callback == null)
            if (context instanceof GameCallback)
                callback = (GameCallback) context;
    }

    @Override
    public void onClick(View v) {

        try {
            if (!isAdded()) return;
            // Once a round has ended, taps only count after inputEnabled is set, and any tap, on
            // the background or a card, opens the failed screen.
            if (roundEnded) {
                if (!inputEnabled) {
                    return;
                } else {
                    //tap to continue after a failure
                    showFailedScreen();
                    return;
                }
            }

            // While a round is running, taps outside the four cards do nothing.
            if (!(v instanceof RImageView)) return;

            if (answered) return;

            answered = true;

            boolean isCorrect = ((RImageView)v).getBackgroundImageRes()==correctImageRes;
            if (isCorrect) {

                // Cancelling here stops the tick count, so elapsedTicks is frozen as the round's
                // score. Fewer ticks mean a faster answer.
                timer.cancel();

                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                timer.cancel();
                animateWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }

    private void animateWrongAnswer() {
        try {
            if (!isAdded()) return;
            // Clearing the filled fade shows the top layout again, and the correct card is rotated
            // so the player sees which one was right.
            topLayout.clearAnimation();
            for(RImageView view: cards) {
                if(view.getBackgroundImageRes()==correctImageRes)
                    view.startAnimation(BaseLevelFragment.createRotateAnimation());
            }
            // This stops the TimerTask on its next tick and switches onClick into tap-to-continue
            // mode.
            roundEnded = true;

            //enable tap to continue after a delay
            UiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Taps are accepted after one second, even if the bounce animation has not
                    // finished yet.
                    inputEnabled = true;
                }
            }, 1000);

            //show wrong view
            wrongView.bringToFront();


            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        // If the fragment lost its activity, input stays disabled, because
                        // showFailedScreen would have nothing to show through.
                        if (getActivity() == null) {
                            inputEnabled = false;
                        } else {
                            inputEnabled = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level56Fragment");

        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (failedByTimeout)
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            else
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            // Reset so that a later failure from a wrong tap does not get the time-out message.
            failedByTimeout = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Set only by the timeout path, and read and cleared by showFailedScreen.
     */
    private boolean failedByTimeout;
    private void startTimer(int startValue) {


        answered = false;
        roundEnded = false;

        elapsedTicks = startValue;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        // Captured so that a timeout queued by an earlier round's timer cannot fail a newer round.
        final int round = currentRound;
        timer = new Timer();
        //count elapsed ticks up to max time
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // roundEnded is set by a failure or by onRelease, and isStopped by the base class.
                // Either one ends the task without a further tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                // The first run has no delay, so with maxTime 260 the limit is reached on the
                // 260th run, about 259 periods after the start.
                elapsedTicks++;

                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) return;
                    // Leaves the bar empty once time runs out.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    //time is up, fail the round on the UI thread
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                    } else
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (roundEnded || round != currentRound) return;
                                // The Timer thread must not touch the views, so the failure runs
                                // on the UI thread. failedByTimeout is set in the same UI-thread
                                // step, before any later tap can reach showFailedScreen.
                                animateWrongAnswer();
                                failedByTimeout = true;
                            }
                        });
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing during this level is treated as a failure with its own message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same rule as the Context variant, so the first assignment wins when both run.
        if (callback == null)
            if (activity instanceof GameCallback)
                callback = (GameCallback) activity;
    }
}
