/*
 * Runs a two-round ordering game on 24 cards labelled with a shuffled 1 to 24. Round one wants
 * taps in rising order and round two in falling order, each against a tick timer shown in a
 * progress bar. startRound relabels the hidden cards and shows the round's message. nextRound
 * reveals the cards and starts the Timer, and onClick checks each tap against nextExpected and
 * shrinks correct cards away. A wrong tap, or running past the tick limit, leads to a failure
 * screen; the ticks used in both rounds become a one-to-five star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.util.Log;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.BaseActivity;
import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.tutorial.TutorialOverlay;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level2Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The 24 card views in card1 to card24 order; setupRound relabels them each round, and a
     * correctly tapped card keeps an empty text afterwards.
     */
    private ArrayList<TextView> cards;
    /**
     * True from setupRound until the round is won or a wrong tap is made; together with roundEnded
     * it decides whether a tap is judged.
     */
    private boolean roundActive;
    private Random labelRandom;
    /**
     * Zero-based values already handed out as labels in the current round; cleared in setupRound
     * so each round gets a fresh permutation.
     */
    private HashSet<Integer> usedNumbers;
    /**
     * Set once the wrong-tap bounce has finished, so that the next tap on any card reports the
     * failure.
     */
    private boolean wrongTapPending;
    private ImageView handView;
    private TutorialOverlay tutorial;
    /**
     * The one Timer currently counting ticks; startTimer cancels and replaces it, so only one
     * advances elapsedTicks.
     */
    private Timer timer;
    /**
     * Label the next correct tap must show: counts up from 1 to 24 in round one and down from 24
     * to 1 in round two.
     */
    private int nextExpected = 1;
    private int timeLimitRound1;
    private int timeLimitRound2;

    {
        // Limits are counted in ticks, so tickInterval must already hold its value when this
        // initializer runs after the superclass constructor; a 100 ms interval gives 300 and 320
        // ticks.
        timeLimitRound1 = 30_000 / tickInterval;
        timeLimitRound2 = 32_000 / tickInterval;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // The view is inflated and bound only once; later calls reuse rootView with its cards,
        // listeners and scores intact.
        if (rootView == null) {
            initScores();
            levelNumber = 2;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level2, container, false);
            bindViews();
        }

        // The bar is reset on every call, including when an existing rootView is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Each call makes a new Timer that resumes counting from startFrom. The previous timer is
     * cancelled first, so two timers don't advance elapsedTicks at once.
     */
    private void startTimer(int startFrom) {
        elapsedTicks = startFrom;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The task runs on the Timer's background thread, first after initialDelay and then every
        // tickInterval milliseconds.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Lets a task whose Timer was not cancelled stop itself on its next tick once the
                // level stops or the round ends.
                if (isStopped || roundEnded) {
                    this.cancel();
                    return;
                }

                elapsedTicks++;

                progressBar.setProgress(elapsedTicks);

                // The test is strict, so with maxTime 300 the time-up screen fires on tick 301 and
                // the player gets the whole limit.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && isAdded()) {
                        try {
                            // The failure screen is UI work, so it is handed to the main thread
                            // from the Timer thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because a final correct tap can end the round
                                    // after this was posted but before it runs.
                                    if (!roundEnded) {
                                        showTimeUpScreen();
                                    }
                                }
                            });
                        } catch (Throwable throwable) {
                            Logger.logException(throwable, "startTimer Level2Fragment");
                        }
                    }
                    this.cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Runs on the tap after a wrong tap. It ends the round and clears wrongTapPending so that
     * later taps do not report the failure again.
     */
    private void showWrongResult() {
        try {

            if (!isAdded()) {
                return;
            }

            roundEnded = true;
            wrongTapPending = false;
            callback.showFailed(
                    getString(R.string.you_failed_upper),
                    getString(R.string.level2_you_tapped_wrong_number),
                    "",
                    getRoundText());
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in wrongView in level2Fragment");
        }
    }

    private void bindViews() {
        handView = rootView.findViewById(R.id.hand_imageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // Keys are round numbers 1 and 2, and the values are elapsed ticks at the moment each
        // round was finished.
        roundScores = new SparseArray<>(2);

        cards = new ArrayList<>(24);
        labelRandom = new Random();
        usedNumbers = new HashSet<>(24);

        cards.add((TextView) rootView.findViewById(R.id.card1));
        cards.add((TextView) rootView.findViewById(R.id.card2));
        cards.add((TextView) rootView.findViewById(R.id.card3));
        cards.add((TextView) rootView.findViewById(R.id.card4));
        cards.add((TextView) rootView.findViewById(R.id.card5));
        cards.add((TextView) rootView.findViewById(R.id.card6));
        cards.add((TextView) rootView.findViewById(R.id.card7));
        cards.add((TextView) rootView.findViewById(R.id.card8));
        cards.add((TextView) rootView.findViewById(R.id.card9));
        cards.add((TextView) rootView.findViewById(R.id.card10));
        cards.add((TextView) rootView.findViewById(R.id.card11));
        cards.add((TextView) rootView.findViewById(R.id.card12));
        cards.add((TextView) rootView.findViewById(R.id.card13));
        cards.add((TextView) rootView.findViewById(R.id.card14));
        cards.add((TextView) rootView.findViewById(R.id.card15));
        cards.add((TextView) rootView.findViewById(R.id.card16));
        cards.add((TextView) rootView.findViewById(R.id.card17));
        cards.add((TextView) rootView.findViewById(R.id.card18));
        cards.add((TextView) rootView.findViewById(R.id.card19));
        cards.add((TextView) rootView.findViewById(R.id.card20));
        cards.add((TextView) rootView.findViewById(R.id.card21));
        cards.add((TextView) rootView.findViewById(R.id.card22));
        cards.add((TextView) rootView.findViewById(R.id.card23));
        cards.add((TextView) rootView.findViewById(R.id.card24));

        // Every card shares this fragment as its listener; onClick tells cards apart only by their
        // text.
        for (TextView textView : cards) {
            textView.setOnClickListener(this);

        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);


    }

    /**
     * Increments currentRound, so callers set it to one less than the round they want, as
     * restartRound does.
     */
    private void setupRound() {
        roundActive = true;
        currentRound++;
        usedNumbers.clear();
        progressBar.setProgress(0);
        tapToContinueView.setText("");

        // Round one counts up from 1; any later round counts down from 24, so nextExpected must
        // match the round's direction.
        if (currentRound == 1) {
            nextExpected = 1;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level2_rules_r1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();

            maxTime = timeLimitRound1;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level2_rules_r2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            nextExpected = 24;
            maxTime = timeLimitRound2;
        }


        // Twenty-four calls after the clear give each card a distinct label from 1 to 24; the
        // cards stay hidden until nextRound, and resetting the colour undoes the red and green of
        // a wrong tap.
        for (TextView textView : cards) {
            textView.setVisibility(View.INVISIBLE);
            textView.setText("" + (nextUniqueRandom(24) + 1));
            textView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }

        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        wrongTapPending = false;
        handView.setVisibility(View.INVISIBLE);
    }

    /**
     * After 6.5 seconds the timer is paused and a tutorial points at the progress bar. On
     * completion it records that the tutorial was seen and resumes from elapsedTicks, so the
     * paused time is not counted.
     */
    private void showTimerTutorial() {
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Nothing is shown if the round already ended during the delay.
                    if (roundEnded) {
                        return;
                    }

                    if (timer != null) {
                        timer.cancel();
                    }

                    tutorial = ((BaseActivity) getActivity()).createDefaultTutorial(getString(R.string.tutorial_dont_forget_timer),
                            "", progressBar, new TutorialOverlay.TutorialListener() {

                                @Override
                                public void onTutorialComplete() {
                                    try {
                                        AppPreferences.markTutorialTimer();
                                        startTimer(elapsedTicks);
                                    } catch (Throwable throwable) {
                                    }
                                }
                            });
                    tutorial.show();

                } catch (Throwable throwable) {
                    Logger.logException(throwable, "onResume Appodeal.resume()");
                }

            }
        }, 6500L);

    }

    /**
     * Draws again, by recursion, until it finds a value not yet used this round. It returns only
     * while fewer than totalNumbers values are in usedNumbers.
     */
    private int nextUniqueRandom(int totalNumbers) {
        int rnd = labelRandom.nextInt(totalNumbers);
        if (usedNumbers.contains(rnd)) return nextUniqueRandom(totalNumbers);
        usedNumbers.add(rnd);
        return rnd;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Showing the tutorial cancels the timer, so after dismissing it a fresh timer resumes
        // from the current elapsedTicks without losing ticks.
        if (roundActive) {
            if (tutorial != null) {
                tutorial.dismiss();
                tutorial = null;
            }

            startTimer(elapsedTicks);
        }
    }

    private void showTimeUpScreen() {
        try {

            if (!isAdded()) {
                return;
            }

            // Unlike showWrongResult, this also passes currentRound to the callback.
            callback.showFailedScreen(
                    getString(R.string.you_failed_upper),
                    getString(R.string.time_is_up),
                    "",
                    getRoundText(),
                    currentRound);
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in setFailedScreen Level2Fragment");
        }
    }

    @Override
    public void calculateStars() {
        // maxTime holds the round-two limit by now, so with limits of 300 and 320 ticks max is
        // 640. The thresholds are then 416, 467.2, 544 and 588.8: a total of 400 ticks earns 5
        // stars and 600 earns 1. Both round scores must already be stored.
        int max = 2 * maxTime;
        int totalTimeForStars = roundScores.get(1) + roundScores.get(2);
        starCount = 1;

        if (totalTimeForStars < 0.65 * max) {
            starCount = 5;
        } else if (totalTimeForStars < 0.73 * max) {
            starCount = 4;
        } else if (totalTimeForStars < 0.85 * max) {
            starCount = 3;
        } else if (totalTimeForStars < 0.92 * max) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {

        // Only a five-star result gets the praise message; every other count gets the be-faster
        // text.
        return starCount == 5 ? getString(R.string.wow_you_are_fast) : getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound adds one again, so a retry replays the same round; for example,
                // failing round 2 gives 1 here and 2 after setup. Without a retry the level starts
                // over at round one.
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            if (wrongTapPending) {
                wrongTapPending = false;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        // Prepares the hidden cards first, so the message shown describes the round that
        // setupRound just chose.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Cards become visible only here, and the count starts at zero for the new round.
        for (TextView textView : cards) {
            textView.setVisibility(View.VISIBLE);
        }

        roundEnded = false;
        startTimer(0);

        // The timer tutorial is offered only in round one and only while the preference says it is
        // still needed.
        if (currentRound == 1 && AppPreferences.needsTutorialTimer()) {
            showTimerTutorial();
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {

            if (roundScores != null) {
                // For example, storing both rounds gives 216 + 230 = 446 ticks against a max of
                // 640, which is below 0.73 × 640 and rates 4 stars.
                if (currentRound == 1) {
                    // Each entry is 72% of its round's limit. With 300 ticks that is 216.
                    roundScores.put(1, (int) (timeLimitRound1 * 0.72));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.72));
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Setting roundEnded makes any still-scheduled task cancel itself, in addition to the
        // explicit cancel below.
        releaseViews();
        callback = null;
        roundEnded = true;
        labelRandom = null;
        usedNumbers = null;
        cards = null;
        wrongView = null;

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception while canceling the timer in release in Level2Fragment");
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        // Stops counting and removes any tutorial while the level is stopped; onPauseBlocked
        // restarts the timer from elapsedTicks.
        if (timer != null) {
            timer.cancel();
        }

        try {
            if (tutorial != null) {
                tutorial.dismiss();
            }
        } catch (Throwable ign) {
        }
    }

    @Override
    public void onClick(View v) {

        try {
            handView.setVisibility(View.INVISIBLE);
            UiHandler.cancelAll();

            // Once a wrong tap has been revealed, any tap ends the round as failed, whichever card
            // it hits.
            if (wrongTapPending) {
                showWrongResult();
            } else if (roundActive) {
                // roundEnded is true between round one finishing and nextRound, and during the
                // wrong-tap bounce, so taps in those windows are dropped.
                if (roundEnded) {
                    return;
                }
                if (!(v instanceof TextView)) {
                    return;
                }

                TextView textView = (TextView) v;

                try {
                    // A tapped card is ignored while it shrinks and has empty text afterwards,
                    // where parsing throws and the inner catch ignores the tap. A card can
                    // therefore never be counted twice.
                    if (textView.getAnimation() instanceof ScaleAnimation)
                        return;
                    int number = Integer.parseInt(textView.getText().toString());

                    if (number == nextExpected) {
                        if (currentRound == 1) {
                            // Tapping 24 ends round one. The ticks are stored and round two is set
                            // up straight away; the last card is not shrunk because setupRound
                            // hides and relabels every card.
                            if (nextExpected == 24) {
                                roundActive = false;
                                roundEnded = true;
                                timer.cancel();
                                roundScores.put(1, elapsedTicks);
                                startRound();
                            } else {
                                nextExpected++;
                                hideCard((TextView) v);
                            }
                        } else {
                            // Tapping 1 ends round two, and the stars are computed from both
                            // stored round scores before the success screen shows.
                            if (nextExpected == 1) {
                                roundActive = false;
                                timer.cancel();
                                roundEnded = true;
                                roundScores.put(2, elapsedTicks);
                                calculateStars();
                                callback.showSuccessScreen(getExtraMessage(), starCount);
                            } else {
                                // The next wanted label moves one step down, and the tapped card
                                // shrinks away.
                                nextExpected--;
                                hideCard((TextView) v);
                            }
                        }
                    } else {
                        // A wrong tap stops the clock at once, marks the tapped card red and
                        // starts the reveal of the wanted card.
                        timer.cancel();
                        textView.setTextColor(AppUtils.ColorUtils.redBg);
                        revealCorrectCard();
                    }
                } catch (Exception e) {

                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in onClick in Level2Fragment");
        }
    }

    /**
     * Shrinks the card to nothing about its centre in 120 ms. Because fillAfter is not set, the
     * card returns to full size afterwards, and the cleared text is what leaves it blank.
     */
    private void hideCard(final TextView card) {
        Animation zoomAnimation = new ScaleAnimation(
                1.0f, 0.0f, // Start and end values for the X axis scaling
                1.0f, 0.0f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f);// Pivot point of Y scaling
        zoomAnimation.setFillBefore(false);
        zoomAnimation.setDuration(120);
        zoomAnimation.setInterpolator(new LinearInterpolator());
        zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // An empty text also makes later taps on this card throw in the parse and be
                    // ignored, and revealCorrectCard skips it.
                    card.setText("");
                    ((CardView) card.getParent()).invalidate();
                } catch (Throwable throwable) {
                    Logger.logException(throwable, "Exception in animationEnd in Level2Fragment");
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        card.startAnimation(zoomAnimation);
    }

    private void revealCorrectCard() {
        try {

            // Both flags block taps until the bounce has finished and wrongTapPending takes over.
            roundActive = false;
            roundEnded = true;
            wrongView.bringToFront();
            tapToContinueView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        // The tap prompt appears after the bounce, and failure is armed only while
                        // the fragment still has an activity.
                        postTapToContinue(0);

                        if (getActivity() == null) {
                            wrongTapPending = false;
                        } else {
                            wrongTapPending = true;
                        }
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }
                }
            });

            // Highlight the card the player should have tapped
            for (TextView textView : cards) {
                String value = textView.getText().toString();
                // Cards already tapped correctly have empty text and are skipped.
                if (value.isEmpty()) {
                    continue;
                }
                int index = Integer.parseInt(value);
                if (index == nextExpected) {
                    textView.setTextColor(AppUtils.ColorUtils.greenBg);
                    // Labels are unique within a round, so the first match is the only one.
                    break;
                }
            }
        } catch (Throwable ignore) {
        }
    }
}
