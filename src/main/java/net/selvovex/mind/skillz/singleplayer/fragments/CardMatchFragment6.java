/*
 * Runs a five-round matching level: each round shows a center image and four cards, one holding
 * the correct drawable, while the top layout fades away and a background timer counts ticks.
 * startRound advances the round number and shows its rules; nextRound then starts the timer and
 * deals the cards. A correct tap cancels the timer, stores the elapsed ticks as the round score
 * and either starts the next round or, after the last one, turns the summed scores into stars. A
 * wrong tap or a timeout reveals the correct card and waits for one more tap before the failed
 * screen. The flags roundEnded, answered and inputEnabled are shared by the timer thread, UI
 * callbacks and taps, and decide which path a tap takes.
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class CardMatchFragment6 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The four answer cards, in layout order; showNextItem fills them by index from a four-item
     * list, so both must stay the same length.
     */
    private List<RImageView> cards;
    private ImageView centerImage;
    private Timer roundTimer;
    private boolean answered;
    private View topLayout;
    /**
     * Drawable id of the correct card for the current round, compared against each card's
     * background image id, not its foreground image.
     */
    private int correctImageRes;
    private TextView tapToContinueTextView;
    /**
     * Only matters once roundEnded is true: it gates the tap that turns a failed round into the
     * failed screen, so a tap landing during the wrong animation is ignored.
     */
    private boolean inputEnabled;
    /**
     * Set when the timer runs out rather than a wrong card being tapped; setFailedScreen reads it
     * to choose the message and then clears it.
     */
    private boolean timedOut;

    /**
     * Round lengths in timer ticks rather than milliseconds, so they compare directly with
     * elapsedTicks and the scores.
     */
    private final int round1Duration = 26000/tickInterval;
    private final int round2Duration = 28000/tickInterval;
    private final int round3Duration = 47000/tickInterval;
    private final int round4Duration = 50000/tickInterval;
    private final int round5Duration = 52000/tickInterval;

    /**
     * Ends a round as lost: the top layout's fade is cleared so it shows again, and the card
     * holding the correct drawable is rotated to point out the answer.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) return;
            topLayout.clearAnimation();
            for (RImageView rImageView : cards) {
                if (rImageView.getBackgroundImageRes() == correctImageRes) {
                    rImageView.startAnimation(createRotateAnimation());
                }
            }
            // From here on onClick treats any tap as a request for the failed screen instead of an
            // answer.
            roundEnded = true;
            // Enables that tap after one second even if the bounce's end callback never arrives.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputEnabled = true;
                }
            }, 1000);
            // Animate wrong animation
            wrongView.bringToFront();
            showWithBounce(null, new net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        // With no activity the tap is kept disabled, since the failed screen needs
                        // a live host.
                        if (getActivity() == null ) {
                            inputEnabled = false;
                            return;
                        }
                        inputEnabled = true;
                    }catch (Throwable throwable){
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level56Fragment");
        }
    }

    private void initViews() {
        // The root view also gets this fragment as click listener (see onCreateView), so after a
        // lost round a tap anywhere counts, not only on a card.
        centerImage = (RImageView) rootView.findViewById(R.id.center_imageView);
        topLayout = rootView.findViewById(R.id.top_layout);
        wrongView = rootView.findViewById(R.id.viewWrong);
        cards = new ArrayList<>();
        cards.add((RImageView) rootView.findViewById(R.id.card1));
        cards.add((RImageView) rootView.findViewById(R.id.card2));
        cards.add((RImageView) rootView.findViewById(R.id.card3));
        cards.add((RImageView) rootView.findViewById(R.id.card4));

        for (RImageView card : cards) {
            card.setOnClickListener(this);
        }

        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Deals one round: chooses the round's four drawables, center image and fade timing, shuffles
     * the cards and starts fading the top layout out. The else branch covers round 5 and any other
     * round number.
     */
    private void showNextItem() {
        try {
            if (!isAdded()) return;
            List<Integer> integerList = new ArrayList<>();
            int centerImageResource;
            long fadeDuration;
            long fadeOffset;
            if (currentRound == 1) {
                // maxTime * tickInterval is about the round length in milliseconds; in round 1,
                // about 26000 ms, the fade starts after about 5200 ms and lasts about 19500 ms, so
                // the layout is gone near 24.7 s, before the timer expires.
                fadeDuration = (long) (maxTime * tickInterval * 0.75);
                fadeOffset = (long) (maxTime * tickInterval * 0.2);
                integerList.add(R.drawable.ic_383_r3_1);
                integerList.add(R.drawable.ic_383_r3_2);
                integerList.add(R.drawable.ic_383_r3_3);
                integerList.add(R.drawable.ic_383_r3_4);
                centerImageResource = R.drawable.ic_383_r3_center;
            } else if (currentRound == 2) {
                fadeDuration = (long) (maxTime * tickInterval * 0.75);
                fadeOffset = (long) (maxTime * tickInterval * 0.15);
                integerList.add(R.drawable.ic_383_r2_1);
                integerList.add(R.drawable.ic_383_r2_2);
                integerList.add(R.drawable.ic_383_r2_3);
                integerList.add(R.drawable.ic_383_r2_4);
                centerImageResource = R.drawable.ic_383_r2_center;
            } else if (currentRound == 3) {
                fadeDuration = (long) (maxTime * tickInterval * 0.8);
                fadeOffset = (long) (maxTime * tickInterval * 0.15);
                integerList.add(R.drawable.ic_383_r4_1);
                integerList.add(R.drawable.ic_383_r4_2);
                integerList.add(R.drawable.ic_383_r4_3);
                integerList.add(R.drawable.ic_383_r4_4);
                centerImageResource = R.drawable.ic_383_r4_center;
            } else if (currentRound == 4) {
                fadeDuration = (long) (maxTime * tickInterval * 0.7);
                fadeOffset = (long) (maxTime * tickInterval * 0.25);
                integerList.add(R.drawable.ic_383_r1_1);
                integerList.add(R.drawable.ic_383_r1_2);
                integerList.add(R.drawable.ic_383_r1_3);
                integerList.add(R.drawable.ic_383_r1_4);
                centerImageResource = R.drawable.ic_383_r1_center;
            } else {
                fadeDuration = (long) (maxTime * tickInterval * 0.75);
                fadeOffset = (long) (maxTime * tickInterval * 0.2);
                integerList.add(R.drawable.ic_383_r5_1);
                integerList.add(R.drawable.ic_383_r5_2);
                integerList.add(R.drawable.ic_383_r5_3);
                integerList.add(R.drawable.ic_383_r5_4);
                centerImageResource = R.drawable.ic_383_r5_center;
            }

            // Returns before any view is changed, so nothing is half dealt.
            if (getActivity() == null ) {
                return;
            }

            // First element is correct
            correctImageRes = integerList.get(0);
            // The correct id was read before the shuffle, so it stays valid whatever position it
            // lands in.
            Collections.shuffle(integerList);
            centerImage.setImageResource(centerImageResource);
            for (int i = 0; i < integerList.size(); i++) {
                RImageView rImageView = cards.get(i);
                rImageView.clearAnimation();
                rImageView.setImageResource(integerList.get(i));
                // The background image id is what onClick and animateWrong compare, so it must be
                // set to the same drawable as the visible image.
                rImageView.setBackgroundImage(integerList.get(i));
            }

            // Resets alpha, since the previous round's fill-after fade left the layout invisible.
            topLayout.setAlpha(1f);
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f , 0.0f ) ;
            fadeOut.setDuration(fadeDuration);
            fadeOut.setStartOffset(fadeOffset);
            fadeOut.setInterpolator(new DecelerateInterpolator());
            fadeOut.setFillEnabled(true);
            fadeOut.setFillAfter(true);
            topLayout.startAnimation(fadeOut);
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    /**
     * Advances currentRound and prepares that round's header, rule text and maxTime for
     * startRound's message; it does not start the timer or deal cards. Rounds past 4 all take the
     * round-5 settings.
     */
    private void nextRules() {
        try {
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level56_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = round1Duration;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = round2Duration;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = round3Duration;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = round4Duration;
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = round5Duration;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            answered = false;
            // Keeps the new round's taps from being read as the post-failure tap until
            // animateWrong enables it again.
            inputEnabled = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level56Framgent nextRules()");
        }
    }

    private void setFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Counts ticks on a java.util.Timer thread from startTicks up to maxTime; nextRound passes 0.
     * Any earlier timer is cancelled first so two timers never advance elapsedTicks together.
     */
    private void startTimer(int startTicks) {
        // Start timer
        answered = false;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set by a correct tap, a wrong tap or onRelease, so each of these
                // stops the timer on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // Checks again because a correct tap on the UI thread may have ended the round
                    // between the tick's checks.
                    if (roundEnded) return;
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    // Show wrong animation
                    Activity activity = getActivity();
                    if (activity == null ) {
                        cancel();
                        return;
                    }
                    // animateWrong touches views, so it runs on the UI thread, and only if the
                    // round was not won while the post waited.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!roundEnded) {
                                animateWrong();
                                // Set after animateWrong but before any later tap can reach
                                // setFailedScreen, so the time-up message is chosen.
                                timedOut = true;
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked(){
        super.onPauseBlocked();
        // Pausing is not allowed in this level, so a blocked pause fails it at once.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Every round 1 to 5 needs a score by now, from a correct tap or passRoundWithMaximum; a
        // missing entry would unbox null and throw.
        int maxSum = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        // Scores are elapsed ticks at the correct tap, so a lower sum means a faster player and
        // more stars. With a maxSum of 2030: 812 or less gives 5 stars, under 1116.5 gives 4, under
        // 1421 gives 3, under 1624 gives 2, and anything else gives 1.
        int gainedScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        if (gainedScore <=(maxSum*0.4)) {
            starCount = 5;
        } else if(gainedScore < (maxSum*0.55)) {
            starCount = 4;
        } else if (gainedScore < (maxSum*0.7)) {
            starCount = 3;
        } else if(gainedScore < (maxSum*0.8)) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain){
        try {
            // A lost round steps back one, so nextRules's increment replays it. Otherwise the
            // level restarts from round 1.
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
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            inputEnabled = false;
            startTimer(0);
            showNextItem();
            answered = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Duration*0.4));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Duration*0.4));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Duration*0.4));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (round4Duration*0.4));
                } else {
                    roundScores.put(currentRound, (int) (round5Duration*0.4));
                }
            }
        } catch (Throwable throwable) {
            try {
                Logger.logException(throwable, "Exception in passRoundWithMaximum in Level56Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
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
    public void onLevelStop(){
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;

            // After a lost round, any tap (card or background) shows the failed screen once input
            // is enabled; before that the tap is dropped.
            if (roundEnded) {
                if (inputEnabled) {
                    setFailedScreen();
                }
            } else {
                // Background taps during play are not answers.
                if (!(v instanceof RImageView)) return;
                // Lets only the first card tap of a round count, so a double tap cannot score or
                // fail twice.
                if (answered) return;
                answered = true;
                boolean rightImage = ((RImageView)v).getBackgroundImageRes() == correctImageRes;
                if (rightImage) {
                    roundTimer.cancel();
                    roundEnded = true;
                    // The score is the tick count at the moment of the tap, so faster answers give
                    // lower scores and more stars.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // Moves straight to the next round's rules message; the timer stays
                        // cancelled until nextRound starts a new one.
                        startRound();
                    }
                } else {
                    roundTimer.cancel();
                    animateWrong();
                }
            }
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Level5Fragment onClick", true);
            // Any error while handling a tap ends the level as failed rather than leaving it
            // stuck.
            setFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, so scores, level number and views are
        // set up only the first time, while the progress bar reset below runs every time.
        if (rootView == null) {
            initScores();
            levelNumber = 370;
            totalRounds = 5;
            //inflate layout and initialize views
            rootView = inflater.inflate(R.layout.fragment_level270, container, false);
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
