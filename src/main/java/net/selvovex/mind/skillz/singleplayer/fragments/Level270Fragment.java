/*
 * Runs a five-round card-picking level: nextRules advances the round and sets its time limit,
 * startRound hands the rule text to the host callback, and nextRound starts a tick timer and lays
 * out four shuffled cards while the top layout fades out. onClick compares the tapped card's
 * background resource with correctImageRes. A correct tap stores the elapsed ticks as that round's
 * score and then either starts the next round or, after the last one, computes stars and reports
 * success. A wrong tap or a timeout plays the wrong animation, and a later tap opens the failure
 * screen. The flags roundEnded, answerLocked, inputEnabled and timedOut are shared between the
 * timer thread, posted UI callbacks and clicks.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Level 270: four cards are shown while the top layout fades out; the player has to tap
 * the right card before the time runs out.
 */

public class Level270Fragment extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Round limits in timer ticks: milliseconds divided by tickInterval, with integer division
     * dropping any remainder; rounds three to five get roughly twice the time of the first two.
     */
    private final int roundTime1 = 26000 / tickInterval;
    private final int roundTime2 = 28000 / tickInterval;
    private final int roundTime3 = 47000 / tickInterval;
    private final int roundTime4 = 50000 / tickInterval;
    private final int roundTime5 = 52000 / tickInterval;
    /**
     * Faded out in nextItem; showWrongAnimation clears that fade so the layout is visible again.
     */
    private View topLayout;
    private TextView tapToContinueTextView;
    /**
     * Drawable id of the correct card; cards are matched by their background image resource, not
     * by position.
     */
    private int correctImageRes;
    /**
     * Set by the first accepted tap so further taps in the same round are ignored; nextRules,
     * nextRound and startTimer clear it.
     */
    private boolean answerLocked;
    private List<RImageView> cards;
    private ImageView centerImage;
    private Timer timer;
    /**
     * Only meaningful once a round has ended wrongly: a tap opens the failure screen only after
     * this turns true, one second or one bounce animation later.
     */
    private boolean inputEnabled;
    /**
     * Chooses the failure message; set by the timeout path and cleared by showFailedScreen.
     */
    private boolean timedOut;


    public Level270Fragment() {
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Cleared so that taps are no longer routed to the failure-screen branch of onClick.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void onRelease() {
        // Setting roundEnded makes a still-running timer task cancel itself on its next tick, even
        // if cancelling the Timer below throws.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable e) {
            // just ignore
        }

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Ends the round after a wrong tap or a timeout and rotates whichever card holds
     * correctImageRes to show the answer.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;

            // Removing the fade animation leaves topLayout at the alpha of 1 set in nextItem, so
            // the top layout shows again.
            topLayout.clearAnimation();
            for (RImageView view : cards) {
                if (view.getBackgroundImageRes() == correctImageRes) {
                    view.startAnimation(createRotateAnimation());
                }
            }
            // From here the timer task stops and any tap goes to the failure branch of onClick.
            roundEnded = true;
            // Input is re-enabled after one second whether or not the bounce animation has
            // finished.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputEnabled = true;
                }
            }, 1000);
            wrongView.bringToFront();
            // When the bounce ends, the tap-to-continue hint is posted, and input stays disabled
            // if the fragment no longer has an activity.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0);
                        if (getActivity() == null) {
                            inputEnabled = false;
                            return;
                        }
                        inputEnabled = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level56Fragment");
        }

    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as a failure of the current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Sum of all round limits in ticks, the worst possible total.
        int maximumTimes = roundTime1 + roundTime2 + roundTime3 + roundTime4 + roundTime5;
        // Each score is the ticks used in that round, so a lower sum is better. With a 100 ms tick
        // the maximum is 260+280+470+500+520 = 2030 ticks, and a total up to 812 (40%) earns five
        // stars.
        int completionTimes = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        // One star is the default. For a total at 60% of the maximum, the 0.55 check fails and the
        // 0.7 check passes, giving three stars; only the five-star bound is inclusive.
        starCount = 1;
        if (completionTimes <= 0.4 * maximumTimes) {
            starCount = 5;
        } else if (completionTimes < 0.55 * maximumTimes) {
            starCount = 4;
        } else if (completionTimes < 0.7 * maximumTimes) {
            starCount = 3;
        } else if (completionTimes < 0.8 * maximumTimes) {
            starCount = 2;
        }
    }


    private void findViews() {
        // The center image is read as an RImageView, although it is only used through the
        // ImageView field.
        centerImage = (RImageView) rootView.findViewById(R.id.center_imageView);
        topLayout = rootView.findViewById(R.id.top_layout);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);


        // The order of this list is the slot order that nextItem fills from the shuffled images,
        // and it needs at least four cards.
        cards = new ArrayList<>();
        cards.add((RImageView) rootView.findViewById(R.id.card1));
        cards.add((RImageView) rootView.findViewById(R.id.card2));
        cards.add((RImageView) rootView.findViewById(R.id.card3));
        cards.add((RImageView) rootView.findViewById(R.id.card4));
        for (RImageView view : cards) {
            view.setOnClickListener(this);
        }

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        // The hint view may be absent, so the font is applied only when it exists.
        if (tapToContinueTextView != null){
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }


    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;

            // After a correct tap roundEnded stays true until nextRound's startTimer clears it,
            // and nextRules has already reset inputEnabled, so taps in between are ignored.
            if (roundEnded) {
                if (inputEnabled) {
                    showFailedScreen();
                }
                return;
            }
            if (!(v instanceof RImageView)) return;
            if (answerLocked) return;
            answerLocked = true;
            RImageView view = (RImageView) v;
            boolean correct = view.getBackgroundImageRes() == correctImageRes;
            if (correct) {
                roundEnded = true;
                // Stopping the timer freezes elapsedTicks, which becomes the round's score.
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                // totalRounds is 5, so the fifth correct answer finishes the level instead of
                // starting another round.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                timer.cancel();
                showWrongAnimation();
            }
        } catch (Throwable e) {
            // Any exception while handling a tap ends the level with the failure screen.
            Logger.reportException(e, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated view and its score map are built once and reused if the fragment view is
        // created again; only the progress bar is reset every time.
        if (rootView == null) {
            initScores();
            levelNumber = 270;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level270, container, false);
            rootView.setOnClickListener(this);
            findViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void nextItem() {
        try {
            if (!isAdded()) return;

            List<Integer> cardImageIds = new ArrayList<>();

            long duration, offset;
            int imageRes;
            // maxTime times tickInterval turns the round limit back into milliseconds. For round 1
            // (about 26000 ms), the fade waits 6500 ms and lasts 18200 ms, so it ends at 24700 ms,
            // before time runs out; every round's offset plus duration stays at or under 95% of
            // its limit.
            if (currentRound == 1) {
                duration = (long) (maxTime * tickInterval * 0.7);
                offset = (long) (maxTime * tickInterval * 0.25);
                cardImageIds.add(R.drawable.ic_270_r1_1);
                cardImageIds.add(R.drawable.ic_270_r1_2);
                cardImageIds.add(R.drawable.ic_270_r1_3);
                cardImageIds.add(R.drawable.ic_270_r1_4);
                imageRes = R.drawable.ic_270_r1_center;

            } else if (currentRound == 2) {
                duration = (long) (maxTime * tickInterval * 0.75);
                offset = (long) (maxTime * tickInterval * 0.15);
                cardImageIds.add(R.drawable.ic_270_r2_1);
                cardImageIds.add(R.drawable.ic_270_r2_2);
                cardImageIds.add(R.drawable.ic_270_r2_3);
                cardImageIds.add(R.drawable.ic_270_r2_4);
                imageRes = R.drawable.ic_270_r2_center;

            } else if (currentRound == 3) {
                duration = (long) (maxTime * tickInterval * 0.75);
                offset = (long) (maxTime * tickInterval * 0.2);
                cardImageIds.add(R.drawable.ic_270_r3_1);
                cardImageIds.add(R.drawable.ic_270_r3_2);
                cardImageIds.add(R.drawable.ic_270_r3_3);
                cardImageIds.add(R.drawable.ic_270_r3_4);
                imageRes = R.drawable.ic_270_r3_center;

            } else if (currentRound == 4) {
                duration = (long) (maxTime * tickInterval * 0.8);
                offset = (long) (maxTime * tickInterval * 0.15);
                cardImageIds.add(R.drawable.ic_270_r4_1);
                cardImageIds.add(R.drawable.ic_270_r4_2);
                cardImageIds.add(R.drawable.ic_270_r4_3);
                cardImageIds.add(R.drawable.ic_270_r4_4);
                imageRes = R.drawable.ic_270_r4_center;

            } else {
                duration = (long) (maxTime * tickInterval * 0.75);
                offset = (long) (maxTime * tickInterval * 0.2);
                cardImageIds.add(R.drawable.ic_270_r5_1);
                cardImageIds.add(R.drawable.ic_270_r5_2);
                cardImageIds.add(R.drawable.ic_270_r5_3);
                cardImageIds.add(R.drawable.ic_270_r5_4);
                imageRes = R.drawable.ic_270_r5_center;
            }
            if (getActivity() == null) return;

            // the first card of the round is the correct one, remembered before shuffling
            correctImageRes = cardImageIds.get(0);
            Collections.shuffle(cardImageIds);
            centerImage.setImageResource(imageRes);
            // Each card gets the same id as its image and as its background image, and only the
            // background id is compared in onClick and showWrongAnimation.
            for (int i = 0; i < cardImageIds.size(); i++) {
                RImageView image = cards.get(i);
                // Removes the rotation that a previous wrong answer may have left on this card.
                image.clearAnimation();
                image.setImageResource(cardImageIds.get(i));
                image.setBackgroundImage(cardImageIds.get(i));
            }


            // Resets the layout after a previous round's fade, whose fill-after kept it invisible.
            topLayout.setAlpha(1);
            AlphaAnimation animation = new AlphaAnimation(1f, 0f);
            animation.setDuration(duration);
            animation.setStartOffset(offset);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setFillEnabled(true);
            animation.setFillAfter(true);

            topLayout.startAnimation(animation);
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    @Override
    public void startRound() {
        // Only sets up the round and asks the host to show its message; the timer and cards start
        // in nextRound.
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void nextRules() {
        try {
            // The only place the round number advances, so every caller of startRound moves one
            // round forward.
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level56_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            // Round 1 shows the level title, and later rounds show a congratulation header.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = roundTime1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime2;

            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime3;

            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime4;

            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime5;
            }

            roundText = getRoundText();
            // Hides the wrong marker left by a failed attempt before a retry.
            wrongView.setVisibility(View.INVISIBLE);
            answerLocked = false;
            inputEnabled = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level56Framgent nextRules()");
        }
    }

    @Override
    public void nextRound() {
        try {
            inputEnabled = false;
            // The timer starts before the cards are laid out, so layout time counts toward the
            // round score.
            startTimer(0);
            nextItem();
            answerLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            // A timeout shows the time-up message, and any other failure shows the wrong-answer
            // message.
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            timedOut = false;

        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundTime1 * 0.4));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTime2 * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundTime3 * 0.4));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundTime4 * 0.4));
                } else {
                    roundScores.put(currentRound, (int) (roundTime5 * 0.4));
                }
            }
        } catch (Throwable e) {
            // Logging is wrapped again so that a failure while logging cannot escape.
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level56Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }


    /**
     * Ticks run on the Timer's own thread, starting at once and then every tickInterval ms;
     * timeForStart lets the count begin part way through a round.
     */
    private void startTimer(int timeForStart) {
        answerLocked = false;
        roundEnded = false;
        elapsedTicks = timeForStart;
        progressBar.setMax(maxTime);
        // Cancelling first keeps a single timer counting elapsedTicks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ending or stopping the round stops the ticks without starting the timeout path.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // Pre-increment, so with maxTime 260 the timeout fires on the 260th tick.
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // Checked again because a tap may have ended the round during this tick.
                    if (roundEnded) return;
                    // The bar is shown empty after a timeout.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    // The timeout handling touches views, so it moves to the UI thread and checks
                    // roundEnded again there because a tap may have been handled in between.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (roundEnded) return;
                            showWrongAnimation();
                            // Set after the wrong animation has started, and read only later when
                            // a tap opens showFailedScreen.
                            timedOut = true;
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }
}
