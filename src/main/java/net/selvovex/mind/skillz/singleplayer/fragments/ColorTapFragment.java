/*
 * Runs a two-round tapping level: twelve cards get the twelve shades from white to black at random
 * positions, and the player must tap them in shade order before a tick timer passes the round's
 * limit. nextRound deals the cards into a deque whose tail is the next expected card, lightest
 * first in round 1 and darkest first in round 2. onClick checks each tap against that tail. When
 * the deque empties it records the elapsed ticks and either starts round 2 or scores stars. A
 * wrong tap or the timer's onTimeUp ends the round through animateWrong, after which one more tap
 * shows the failure dialog. The flags roundEnded, canTap and canContinue, read by the timer thread
 * and the animation listeners, decide which path a tap takes.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Round counters, roundEnded, progressBar, callback, tickInterval and the message texts are
 * inherited; this class adds the card deque, the color order and the timer.
 */
public class ColorTapFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Cards still to be tapped this round, with the next expected card at the tail; tapped cards
     * leave it, so onClick uses membership to ignore repeat taps.
     */
    private ArrayDeque<TextView> pendingCards;
    private ArrayList<TextView> cards;
    private ArrayList<Integer> colors;
    private Random random;
    /**
     * Card positions already given a color in the current round, so no card is colored twice.
     */
    private HashSet<Integer> usedIndices;
    /**
     * Replaced on every startTimer call, after the previous one is cancelled.
     */
    private Timer timer;

    /**
     * Kept after a failure so startNextRound can clear the labels animateWrong wrote on these
     * cards.
     */
    private TextView expectedView, tappedView;
    private boolean canTap = false;
    private int timeLimit, cornerRadius;
    /**
     * Limits in ticks, truncated by integer division; for example, a 100 ms tickInterval would
     * give 130 ticks here and 120 for round 2.
     */
    private final int round1Time = 13000 / tickInterval;
    private final int round2Time = 12000 / tickInterval;
    /**
     * timedOut picks which failure message onClick shows.
     */
    private boolean timedOut, canContinue = false; // set once the wrong-answer animation has ended; the next tap then shows the failure dialog

    /**
     * Marks the round as lost and shows the wrong overlay. When the first listener runs, it labels
     * the card that was due and, if any, the card tapped instead. When the second runs, it arms
     * canContinue so the next tap opens the failure dialog.
     */
    private void animateWrong(final View affectedView) { // affectedView is the view that the user tapped instead of the expected view, or null when the time ran out
        try {
            if(!isAdded()) {
                return;
            }

            // Stops the timer task on its next tick and sends later taps to the continue branch of
            // onClick.
            roundEnded = true;

            // Keeps the overlay drawn above the card views.
            wrongView.bringToFront();
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // mark the expected card
                    expectedView.setTextColor(ColorUtils.greenBg);
                    expectedView.setText(getString(R.string.level14_i_was_next));
                    // mark the tapped card
                    if(affectedView instanceof TextView) {
                        tappedView = (TextView) affectedView;
                        tappedView.setTextColor(ColorUtils.redBg);
                        tappedView.setText(getString(R.string.level14_you_tapped_me));
                    }

                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0L);

                        // Without an activity canContinue stays false, so taps can never reach
                        // callback.showFailed.
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }

                        canContinue = true;

                    } catch (Throwable anyE) {
                        Logger.logException(anyE, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable anyE) {
            Logger.logException(anyE, "animateWrong() Level14Activity");
        }
    }
    private void initViews() {

        cornerRadius = getResources().getDimensionPixelSize(R.dimen.default_cardview_round_corners);

        // Milliseconds the timer waits before its first tick.
        initialDelay = 500;

        // Keyed by round number 1 and 2; each value is the elapsed ticks at the round's last
        // correct tap, which calculateStars sums.
        roundScores = new SparseArray<>(2);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);

        usedIndices = new HashSet<>(15);

        pendingCards = new ArrayDeque<>();

        cards = new ArrayList<>(15);
        random = new Random();

        totalRounds = 2;

        // Passed to callback.showMessage each time startRound runs.
        delay = 10000;


        // Map 12 card views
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

        // set common attributes to all cardviews
        for (TextView card : cards) {
            card.setShadowLayer(5, 5, 5, Color.BLACK);
            card.setOnClickListener(this);
        }

        // This list order, light to dark, not the card positions, defines the tap order; its size
        // of 12 matches cards because pickRandomColorIndex's result indexes cards.
        colors = new ArrayList<>(12);
        colors.add(Color.parseColor("#FFFFFF")); // white
        colors.add(Color.parseColor("#FAFAFA")); // white
        colors.add(Color.parseColor("#F5F5F5")); // white
        colors.add(Color.parseColor("#EEEEEE")); // light grey
        colors.add(Color.parseColor("#E0E0E0")); // grey
        colors.add(Color.parseColor("#BDBDBD")); // grey
        colors.add(Color.parseColor("#9E9E9E")); // grey
        colors.add(Color.parseColor("#757575")); // dark grey
        colors.add(Color.parseColor("#616161")); // dark grey
        colors.add(Color.parseColor("#424242")); // extra dark grey
        colors.add(Color.parseColor("#212121")); // extra dark grey
        colors.add(Color.parseColor("#000000")); // black

    }
    /**
     * Increments currentRound and resets per-round state and texts; the cards themselves are dealt
     * later in nextRound.
     */
    private void startNextRound() {

        timedOut = false;

        // advance to the next round
        currentRound++;

        usedIndices.clear(); // clear the set of used indices for each round
        pendingCards.clear(); // clear the queue of tap targets for each round

        if (expectedView != null) {
            expectedView.setText("");
        }
        if (tappedView != null) {
            tappedView.setText("");
        }


        // 1- Update the round dynamic text
        // 2- Pre-start each round pre-timer initialization
        if (currentRound == 1) {
            try {
                headerText = getLevelTitle();
                ruleText = getString(R.string.level14_rules_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);

                // The bar's max equals the tick limit, so it is full when elapsedTicks reaches
                // timeLimit.
                timeLimit = round1Time;
                progressBar.setMax(timeLimit);
            } catch (Throwable anyE) {
                Logger.logException(anyE, "Exception in nextRoundException:");
            }
        } else {
            try {
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level14_rules_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);

                timeLimit = round2Time;
                progressBar.setMax(timeLimit);
            } catch (Throwable anyE) {
                Logger.logException(anyE, "Exception in nextRoundException:");
            }
        }

        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);

        canTap = true; //update the flag
        // Clears any leftover arming from a failed attempt so a tap cannot open the failure dialog
        // in a live round.
        canContinue = false;
    }
    /**
     * Retries recursively until it draws an unused index. nextRound calls it once per color, 12
     * times per round, so the results are a permutation of 0 to 11. This relies on startNextRound
     * clearing usedIndices, because a 13th call would find no free index.
     */
    private int pickRandomColorIndex() {
        int index = random.nextInt(colors.size());
        if (usedIndices.contains(index)) {
            return pickRandomColorIndex();
        }
        usedIndices.add(index);
        return index;
    }
    /**
     * The elapsedTicks argument lets onPauseBlocked resume the bar where it stopped instead of
     * restarting at 0.
     */
    private void startTimer(int elapsedTicks) {
        // update the flag
        canTap = true;

        this.elapsedTicks = elapsedTicks;

        if (timer != null) timer.cancel();
        timer = new Timer();
        // Captured so that a timeout posted late in one round is ignored once currentRound has
        // moved on.
        final int round = currentRound;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // stop the current round
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++ColorTapFragment.this.elapsedTicks);
                // Strict comparison, so with a limit of 130 the timeout fires on tick 131.
                if (ColorTapFragment.this.elapsedTicks > timeLimit) {
                    cancel();
                    // onTimeUp touches views, so it is posted to the UI thread from the Timer
                    // thread.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (round == currentRound) onTimeUp();
                            }
                        });
                    }
                }
            }
        }, initialDelay, tickInterval);
    }
    private void onTimeUp() {

        // Guards against a tap that already ended the round just before the posted timeout ran.
        if (roundEnded || !isAdded()) {
            return;
        }

        // timeOut flag
        timedOut = true;

        // update the roundEnded flag
        roundEnded = true;
        canTap = false; // update the tapping ability

        progressBar.setProgress(0);

        try {
            // Takes the card that was due so animateWrong can label it.
            expectedView = pendingCards.pollLast();
        } catch (Throwable anyE) {
            Logger.logException(anyE, "Error in finished in Level14Fragment");
        }

        // Animate the failing case
        animateWrong(null);
    }

    /**
     * A non-null timer means this level was being timed; onLevelStop cancels it but keeps the
     * reference, so here a still-running round resumes from the saved elapsedTicks.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !roundEnded && !canContinue) {
            startTimer(elapsedTicks);
        }
    }
    @Override
    public void calculateStars() {
        // Lower total ticks give more stars. With a 100 ms tick, totalTime is 250: under 162.5
        // ticks gives 5 stars, under 182.5 gives 4, under 210 gives 3, under 225 gives 2,
        // otherwise 1.
        int totalTime = round1Time + round2Time;
        int spentTime = roundScores.get(1) + roundScores.get(2);

        starCount = 1;

        if (spentTime < totalTime * 0.65) {
            starCount = 5;
        } else if (spentTime < totalTime * 0.73) {
            starCount = 4;
        } else if (spentTime < totalTime * 0.84) {
            starCount = 3;
        } else if (spentTime < totalTime * 0.90) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // A five-star result gets no extra text; any lower result gets the be-faster hint.
        if(starCount == 5) {
            return "";
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(final boolean tryAgain) {
        try {
            // Reset the roundEnded flag
            if (tryAgain) {
                // startNextRound increments currentRound, so stepping back one replays the same
                // round: a failure in round 2 goes 2 to 1 to 2, while a full restart goes 0 to 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;

            if (canContinue) {
                canContinue = false;
            }

            startRound();
        } catch (Throwable anyE) {
            Logger.logException(anyE, "Exception in initForTryAgain:");
        }
    }
    @Override
    public void startRound() {
        // Sets up round state and texts before showing the round message with the 10 second delay.
        startNextRound();
        // 1- Update the texts dynamically
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }
    @Override
    public void nextRound() {

        // Round 1 pushes each shade to the head, leaving white at the tail so pollLast yields
        // lightest first. Round 2 appends, leaving black at the tail so play goes darkest first.
        if(currentRound == 1) {

            for (Integer colorVal : colors) {
                int randomIndex = pickRandomColorIndex();
                // Using the same color at both ends gives a solid fill.
                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{colorVal, colorVal}
                );
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setCornerRadius(cornerRadius);
                gradientDrawable.setStroke(3, Color.BLACK); // border

                TextView view = cards.get(randomIndex);
                view.setBackground(gradientDrawable);


                pendingCards.addFirst(view); //Deque is playing the stacking roles for both cases
                // Undoes the fillAfter shrink from earlier taps so the card shows again.
                view.clearAnimation();
            }
        } else {

            for (Integer colorVal : colors) {

                int randomIndex = pickRandomColorIndex();
                GradientDrawable gradientDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{colorVal, colorVal}
                );
                gradientDrawable.setShape(GradientDrawable.RECTANGLE);
                gradientDrawable.setCornerRadius(cornerRadius);
                gradientDrawable.setStroke(3, Color.BLACK); // border

                TextView view = cards.get(randomIndex);
                view.setBackground(gradientDrawable);

                pendingCards.addLast(view); //Deque is playing the stacking roles for both cases
                view.clearAnimation();
            }
        }

        // Each round's timer starts from tick 0.
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.64));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.64));
                }
            }
        } catch (Throwable anyE) {
            Logger.logException(anyE, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {

        releaseViews();

        callback = null;
        // Makes any still-scheduled timer task cancel itself on its next tick.
        roundEnded = true;

        expectedView = null;
        tappedView = null;

        if(cards != null) {
            cards.clear();
            cards = null;
        }

        if(colors != null) {
            colors.clear();
            colors = null;
        }

        if(pendingCards != null) {
            pendingCards.clear();
            pendingCards = null;
        }

        if(usedIndices != null) {
            usedIndices.clear();
            usedIndices = null;
        }

        //Cancel the timer
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable anyE) {
            Logger.logException(anyE, "Exception while canceling the timer in Level14Fragment on _release()");
        }
    }
    /**
     * Cancels without clearing the field, which onPauseBlocked relies on to resume the round.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        //Cancel the timer
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

        // The view and its state are built only on the first call; later calls just reset the
        // progress bar and reread the arguments.
        if(rootView == null) {
            initScores();
            levelNumber = 114;

            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level114, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onClick(View view) {
        try {
            // After a round ends, only the first tap following the animation does anything: it
            // shows the failure dialog, choosing the text by whether the round timed out.
            if (roundEnded) {
                if(canContinue) {
                    // update the flag
                    canContinue = false;

                    // Fail the level
                    if (timedOut) {
                        ruleText = getString(R.string.level14_time_is_up_you_didn_tap_any_color);
                    } else {
                        ruleText = getString(R.string.level14_you_tapped_wrong_color);
                    }
                    callback.showFailed(getString(R.string.you_failed_upper), ruleText, "", getRoundText());
                }
                return;
            }

            // check the canTap flag
            if(!canTap) {
                return;
            }

            // ignore cards that were already tapped in this round
            if(!pendingCards.contains(view)) {
                return;
            }


            // begin the current check

            // expected view update
            expectedView = pendingCards.pollLast();

            // check for failing case
            if (view.getId() != expectedView.getId()) {
                // Ends the round at once so further taps and the timer task stop before the
                // animation starts.
                roundEnded = true;
                canTap = false;
                timer.cancel();

                animateWrong(view);
                return;
            }

            // all good, proceeding regularly
            if(pendingCards.size() == 0) {
                // The tick count at the final correct tap becomes this round's score.
                roundScores.put(currentRound, elapsedTicks);

                timer.cancel();
                progressBar.setProgress(0);

                canTap = false;

                // Round 2 is the last round, so finishing it scores the level; after round 1,
                // startRound moves play to round 2.
                if(currentRound == 2) {
                    roundEnded = true;
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    // The last tapped card still gets its shrink animation after the next round is
                    // set up. nextRound clears it when the cards are dealt again.
                    startRound();
                }
            }

            // shrink the tapped card
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1f,
                    0f,
                    1f,
                    0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );

            // Shrinks the card to its center over 400 ms, marking it as done.
            scaleAnimation.setDuration(400);
            scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            // Keeps the card collapsed after the animation, until clearAnimation in nextRound.
            scaleAnimation.setFillAfter(true);
            view.startAnimation(scaleAnimation);

        } catch (Throwable anyE) {
            Logger.logException(anyE, "Exception in clicked:");
        }
    }
}
