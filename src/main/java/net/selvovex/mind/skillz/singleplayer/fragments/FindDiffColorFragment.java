/*
 * Runs a five-round level in which 35 cards are painted one base color and a few randomly chosen
 * cards get a second color, and the player must tap every odd card before a timer fills.
 * onCreateView builds the card list once; startRound calls prepareNextRound to set texts and the
 * odd-card count, then asks the callback to show the round message, and nextRound colors the cards
 * and starts a java.util.Timer. onClick removes each correctly tapped card from pendingCards and,
 * once none remain, stores the elapsed ticks as the round score. A wrong tap or a timeout goes
 * through showWrongFeedback, and the next tap opens the failed screen. The flags roundRunning,
 * roundEnded, resultPending and timedOut, together with elapsedTicks, are shared between the UI
 * thread and the timer thread and decide how each tap is handled.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class FindDiffColorFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Every card in the layout; nextRound shuffles this list in place to pick the odd cards.
     */
    private ArrayList<CardView> allCards;
    /**
     * Odd-colored cards not yet tapped; the round is won when this becomes empty.
     */
    private ArrayList<CardView> pendingCards;
    /**
     * Set only after the wrong-feedback bounce finishes, so the first tap after that opens the
     * failed screen and earlier taps are ignored.
     */
    private boolean resultPending = false;
    private int cardsPerRound;
    /**
     * Chooses between the time-is-up and wrong-color failure messages, and is cleared once the
     * time-is-up screen has been shown.
     */
    private boolean timedOut;

    /**
     * True while the timer counts and taps are judged as right or wrong; false between rounds and
     * after a failure.
     */
    private boolean roundRunning;
    private Timer roundTimer;
    private TextView tapToContinueTextView;

    /**
     * Shrinks the card toward its center over 120 ms, then makes it invisible. While this runs,
     * v.getAnimation() is non-null, which onClick uses to ignore further taps on the card.
     */
    private void hideCardWithAnimation(final CardView card) {
        Animation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setDuration(120);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    card.setVisibility(View.INVISIBLE);
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in animationEnd in Level2Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        card.startAnimation(scaleAnimation);
    }

    /**
     * Ends the round as a failure: it clears roundRunning, spins the odd cards still pending so
     * the player sees where they were, and bounces the wrong mark in front of the cards.
     */
    private void showWrongFeedback() {
        try {
            if (!isAdded()) return;

            roundRunning = false;
            roundEnded = true;
            wrongView.bringToFront();
            for (CardView c : pendingCards) {
                c.startAnimation(createRotateAnimation());
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        // If the activity is gone, resultPending stays false, so a later tap
                        // cannot open the failed screen through a detached fragment.
                        if (getActivity() == null) {
                            resultPending = false;
                            return;
                        }
                        resultPending = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level28Fragment");
        }
    }

    /**
     * Matches the tapped view by id and returns as soon as it removes one card, so the list is
     * never changed again while being iterated. A false result means the tap was not on a pending
     * odd card.
     */
    private boolean removeCardById(int id) {
        for (CardView c : pendingCards) {
            if (c.getId() == id) {
                pendingCards.remove(c);
                return true;
            }
        }
        return false;
    }

    private void initViews() {
        pendingCards = new ArrayList<>();

        // Timer length in ticks, not milliseconds; with a 100 ms tick this is 150 ticks, which is
        // also the progress bar maximum.
        maxTime = 15000 / tickInterval;

        // Holds the elapsed ticks of each finished round, keyed by round number 1 to 5.
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, AppUtils.ColorUtils.black);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        allCards = new ArrayList<>(30);
        allCards.add((CardView) rootView.findViewById(R.id.card1));
        allCards.add((CardView) rootView.findViewById(R.id.card2));
        allCards.add((CardView) rootView.findViewById(R.id.card3));
        allCards.add((CardView) rootView.findViewById(R.id.card4));
        allCards.add((CardView) rootView.findViewById(R.id.card5));
        allCards.add((CardView) rootView.findViewById(R.id.card6));
        allCards.add((CardView) rootView.findViewById(R.id.card7));
        allCards.add((CardView) rootView.findViewById(R.id.card8));
        allCards.add((CardView) rootView.findViewById(R.id.card9));
        allCards.add((CardView) rootView.findViewById(R.id.card10));
        allCards.add((CardView) rootView.findViewById(R.id.card11));
        allCards.add((CardView) rootView.findViewById(R.id.card12));
        allCards.add((CardView) rootView.findViewById(R.id.card13));
        allCards.add((CardView) rootView.findViewById(R.id.card14));
        allCards.add((CardView) rootView.findViewById(R.id.card15));
        allCards.add((CardView) rootView.findViewById(R.id.card16));
        allCards.add((CardView) rootView.findViewById(R.id.card17));
        allCards.add((CardView) rootView.findViewById(R.id.card18));
        allCards.add((CardView) rootView.findViewById(R.id.card19));
        allCards.add((CardView) rootView.findViewById(R.id.card20));
        allCards.add((CardView) rootView.findViewById(R.id.card21));
        allCards.add((CardView) rootView.findViewById(R.id.card22));
        allCards.add((CardView) rootView.findViewById(R.id.card23));
        allCards.add((CardView) rootView.findViewById(R.id.card24));
        allCards.add((CardView) rootView.findViewById(R.id.card25));
        allCards.add((CardView) rootView.findViewById(R.id.card26));
        allCards.add((CardView) rootView.findViewById(R.id.card27));
        allCards.add((CardView) rootView.findViewById(R.id.card28));
        allCards.add((CardView) rootView.findViewById(R.id.card29));
        allCards.add((CardView) rootView.findViewById(R.id.card30));
        allCards.add((CardView) rootView.findViewById(R.id.card31));
        allCards.add((CardView) rootView.findViewById(R.id.card32));
        allCards.add((CardView) rootView.findViewById(R.id.card33));
        allCards.add((CardView) rootView.findViewById(R.id.card34));
        allCards.add((CardView) rootView.findViewById(R.id.card35));

        // Every card gets a listener, not just the odd ones, so taps on base-colored cards reach
        // onClick and count as wrong.
        for (CardView c : allCards) {
            c.setOnClickListener(this);
        }


        new Random();

    }


    /**
     * Advances currentRound and sets the odd-card count: three in rounds 1 and 2, four in rounds 3
     * and 4, five in round 5. Any other round number keeps the previous count and texts.
     */
    private void prepareNextRound() {
        currentRound++;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level128_find_and_tap_diff_color);
            tapToContinueText = null;
            cardsPerRound = 3;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level128_find_and_tap_diff_color);
            tapToContinueText = null;
            cardsPerRound = 3;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level128_find_and_tap_diff_color);
            tapToContinueText = null;
            cardsPerRound = 4;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level128_find_and_tap_diff_color);
            tapToContinueText = null;
            cardsPerRound = 4;
        } else if (currentRound == 5) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level128_find_and_tap_diff_color);
            tapToContinueText = null;
            cardsPerRound = 5;
        }
        roundText = getRoundText();

        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Clears a failure left over from the previous attempt so stray taps cannot reopen the
        // failed screen.
        resultPending = false;
    }

    /**
     * clearAnimation drops any shrink or spin left from the last round, and the visibility reset
     * brings back cards that were hidden after being tapped.
     */
    private void setAllCardsBackground(int color) {
        for (CardView c : allCards) {
            c.clearAnimation();
            c.setCardBackgroundColor(color);
            c.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The elapsed argument lets a paused round resume from its stored tick count instead of from
     * zero. The old timer is cancelled before a new one is created; otherwise two tasks would both
     * advance elapsedTicks.
     */
    private void startRoundTimer(int elapsed) {
        try {
            elapsedTicks = elapsed;
            progressBar.setMax(maxTime);
            progressBar.setProgress(0);
            if (roundTimer != null) roundTimer.cancel();
        } catch (Throwable t) {
            Logger.reportException(t, "startTimerSlidePictures() Level28Fragment", true);
        }
        roundTimer = new Timer();
        // The first tick comes after 20 ms, then one every tickInterval ms, on the timer's own
        // background thread.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Lets the round's end, or a stop, shut the timer down from its next tick.
                    if (roundEnded || isStopped) {
                        roundTimer.cancel();
                        cancel();
                        return;
                    }
                    elapsedTicks++;

                    progressBar.setProgress(elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        cancel();
                        Activity activity = getActivity();
                        if (activity == null || !isAdded()) {
                            cancel();
                            return;
                        }
                        // The timeout is handled on the UI thread, and roundEnded is checked again
                        // there because a winning tap can land between posting and running.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    timedOut = true;
                                    showWrongFeedback();
                                    roundTimer.cancel();
                                    progressBar.setProgress(0);
                                }
                            }
                        });
                    }
                } catch (Throwable t) {
                    Logger.reportException(t, "Exception in Level28Fragment in run()", true);
                }
            }
        }, 20, tickInterval);
        roundRunning = true;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts the timer from the saved elapsedTicks, so the bar continues where it stopped
        // before the pause.
        if (roundRunning) {
            startRoundTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        try {
            int maxPoints = totalRounds * maxTime;
            int points = (roundScores.get(1) + roundScores.get(2)
                    + roundScores.get(3) + roundScores.get(4) + roundScores.get(5));
            starCount = 1;
            if (points < (maxPoints * 0.22d)) {
                starCount = 5;
            } else if (points < (maxPoints * 0.4d)) {
                starCount = 4;
            } else if (points < (maxPoints * 0.55d)) {
                starCount = 3;
            } else if (points < (maxPoints * 0.82d)) {
                starCount = 2;
            }
        } catch (Throwable ex) {
            // Any exception while summing the round scores gives five stars.
            starCount = 5;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star result gets the good-eye message; every other star count gets the base
        // class's faster message.
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            resultPending = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "initForTryAgain()");
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            pendingCards.clear();
            // Shuffling the whole list and taking the first cardsPerRound entries gives that many
            // distinct random cards.
            Collections.shuffle(allCards);
            for (int i = 0; i < cardsPerRound; i++) {
                pendingCards.add(allCards.get(i));
            }

            int baseColor, oddColor;

            if (currentRound == 1) {
                baseColor = Color.parseColor("#AD1457");
                oddColor = Color.parseColor("#C2185B");

                // Every card is first reset to the base color and made visible, and then only the
                // picked cards are recolored.
                setAllCardsBackground(baseColor);
                for (CardView c : pendingCards) {
                    c.setCardBackgroundColor(oddColor);
                }
            } else if (currentRound == 2) {

                baseColor = Color.parseColor("#FFF3E0");
                oddColor = Color.parseColor("#FFF8E1");

                setAllCardsBackground(baseColor);
                for (CardView c : pendingCards) {
                    c.setCardBackgroundColor(oddColor);
                }
            } else if (currentRound == 3) {
                baseColor = Color.parseColor("#9CCC65");
                oddColor = Color.parseColor("#AED581");

                setAllCardsBackground(baseColor);
                for (CardView c : pendingCards) {
                    c.setCardBackgroundColor(oddColor);
                }
            } else if (currentRound == 4) {
                baseColor = Color.parseColor("#9E9E9E");
                oddColor = Color.parseColor("#BDBDBD");

                setAllCardsBackground(baseColor);
                for (CardView c : pendingCards) {
                    c.setCardBackgroundColor(oddColor);
                }
            } else if (currentRound == 5) {
                baseColor = Color.parseColor("#E1F5FE");
                oddColor = Color.parseColor("#E3F2FD");

                setAllCardsBackground(baseColor);
                for (CardView c : pendingCards) {
                    c.setCardBackgroundColor(oddColor);
                }
            }

            // Cleared before the timer starts; otherwise the new task would see roundEnded and
            // cancel itself on its first tick.
            roundEnded = false;
            startRoundTimer(0);
        } catch (Throwable t) {
            Logger.reportException(t, "Next Round, Level28Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                roundScores.put(currentRound, (int) (maxTime * 0.2d));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level28Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        this.callback = null;

        // Marking the round ended also makes any timer task still scheduled cancel itself on its
        // next tick.
        this.roundEnded = true;

        wrongView = null;

        if (allCards != null) {
            allCards.clear();
            allCards = null;
        }

        try {
            if (roundTimer != null) roundTimer.cancel();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in release in Level28Fragment");
        }

        roundTimer = null;

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Stops counting while the level is stopped; onPauseBlocked starts a new timer from
        // elapsedTicks.
        if (roundTimer != null) roundTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;

            if (roundRunning) {
                boolean foundId = removeCardById(v.getId());
                if (foundId) {
                    // The tapped target was already removed from pendingCards, so a second tap on
                    // it during the shrink is told apart by its animation and ignored.
                    hideCardWithAnimation((CardView) v);

                    if (pendingCards.size() == 0) {
                        roundEnded = true;
                        roundTimer.cancel();
                        // The round score is the tick count when the last odd card was tapped, so
                        // a faster round means fewer points and more stars.
                        roundScores.put(currentRound, elapsedTicks);
                        roundRunning = false;
                        // After round 5 the level ends with the success screen; otherwise
                        // startRound shows the message for the next round.
                        if (currentRound == 5) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                            return;
                        }

                        roundTimer.cancel();
                        startRound();
                        progressBar.setProgress(0);
                    }
                } else if (v.getAnimation() == null) {
                    showWrongFeedback();
                    roundEnded = true;
                    roundTimer.cancel();
                    progressBar.setProgress(0);
                }
            } else {
                // When the round has ended, taps do nothing until the wrong-feedback bounce has
                // finished and set resultPending.
                if (roundEnded) {


                    if (resultPending) {
                        resultPending = false;
                        if (timedOut) {
                            callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_time_is_up_you_didnt_tap_any_color), "", getRoundText(), currentRound);
                            timedOut = false;
                        } else {
                            callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level10_you_tapped_wrong_color), "", getRoundText(), currentRound);
                        }
                    }


                    return;
                }

                // A tap while no round is running and none has ended starts the round.
                startRound();
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level28Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, so scores, level settings and the
        // card list are set up only the first time.
        if (rootView == null) {
            initScores();
            levelNumber = 128;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level128, container, false);
            initViews();
        }
        // The progress bar is reset and shown on every view creation, even when the view is
        // reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
