/*
 * Runs a five-round timed bonus level on a 12 by 8 grid of image cards. Each round a target
 * picture is put on 30 to 49 shuffled cards, every other card gets one of four decoy pictures, and
 * the player must tap every target card before the round's tick budget runs out. startRound
 * prepares a round and shows its rule message, while nextRound deals the images and animates the
 * grid in. The end of that animation starts a Timer that advances the shared elapsedTicks and the
 * progress bar. onClick counts correct taps, stores elapsedTicks as the round score once all
 * targets are found, and ends the round on a wrong tap, after which the next tap shows the failed
 * screen; the five scores become one to five stars, with fewer ticks giving more.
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
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class ChristmasBonusLevelFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Cards tapped correctly in the current round; its size is compared with targetCount to detect
     * completion, and setupRound clears it.
     */
    private List<View> selectedViews;
    /**
     * Only one Timer runs at a time, because startTimer cancels any previous one before creating a
     * new one.
     */
    private Timer timer;
    /**
     * Round lengths are in timer ticks, not milliseconds: 30 seconds divided by the base class's
     * tickInterval. They set maxTime for each round and add up to the maximum used in
     * calculateStars.
     */
    private int round1Duration = 30000 / tickInterval;
    private int round2Duration = 30000 / tickInterval;
    private int round3Duration = 30000 / tickInterval;
    private int round4Duration = 30000 / tickInterval;
    private int round5Duration = 30000 / tickInterval;
    /**
     * Number of cards dealt the target image this round, drawn from 30 to 49 in setupRound.
     */
    private int targetCount = 0;
    /**
     * Decoy images for the round; the target image is never in this list, so exactly targetCount
     * cards show the target.
     */
    private List<Integer> imageResOptions = new ArrayList<>();
    private int targetImageRes;
    private boolean hasActivity;
    /**
     * Set only when the timer expires, so showFailedScreen picks the time-up reason instead of the
     * wrong-tap reason.
     */
    private boolean timeUp;
    private ArrayList<RImageView> cards;
    private Animation.AnimationListener roundAnimationListener;
    private boolean inputEnabled;
    /**
     * True from setupRound until the grid's deal animation ends; while it is set, card taps are
     * ignored and timer expiry does not fail the round.
     */
    private boolean animating = false;
    private CardAnimator cardGrid;

    private void showFailure() {
        showFailedScreen();
    }

    /**
     * Ends the round after a wrong tap: hides the progress bar, blocks input, spins every card
     * that holds the target image so the player sees what was missed, and bounces in the wrong
     * marker. Once that animation ends the tap-to-continue prompt is posted, and the next tap
     * reaches onClick with roundEnded set and shows the failed screen.
     */
    private void playWrongAnimation() {
        try {
            // Returns early when the fragment is detached, since the views and resources used
            // below may then be unavailable.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            inputEnabled = false;
            roundEnded = true;
            // Raises the wrong marker above the card rows so the grid cannot draw over it.
            wrongView.bringToFront();

            // Point out the cards that should have been tapped
            for (RImageView card : cards) {
                if (card.getBackgroundImageRes() == targetImageRes) {
                    Animation anim = createRotateAnimation();
                    card.startAnimation(anim);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);

                        if (getActivity() == null) {
                            hasActivity = false;
                        } else {
                            hasActivity = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Builds the view hierarchy for a new rootView: twelve horizontal rows of eight cards, each
     * row and card with weight 1, so the 96 cards share the screen equally. All cards get the id
     * card0, so onClick can tell the background from a card only by the relativeLayout id. The
     * card list is handed to a CardAnimator that plays the deal animation.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = ((TextView) rootView.findViewById(R.id.tap_to_continue_textView));
        tapToContinueView.setTypeface(AppPreferences.font);
        selectedViews = new ArrayList<>();
        createRoundAnimationListener();
        // Holds each round's score, keyed by round number 1 to 5.
        roundScores = new SparseArray<>(5);
        progressBar = ((ProgressBar) rootView.findViewById(R.id.timeProgressBar));
        // Milliseconds passed to callback.showMessage along with each round's rule text.
        delay = 10 * 1000;

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        layout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        cards = new ArrayList<>();
        int cardColor = getResources().getColor(R.color.level1_card_background);
        Activity activity = getActivity();
        int pixelDimen = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        int rows = 12;
        int columns = 8;

        for (int i = 0; i < rows; i++) {
            LinearLayout linearlayout = new LinearLayout(activity);
            linearlayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            linearlayout.setLayoutParams(params);

            for (int k = 0; k < columns; k++) {
                RImageView card = new RImageView(activity);

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;

                cardParams.setMargins(pixelDimen, pixelDimen, pixelDimen, pixelDimen);
                card.setId(R.id.card0);
                card.setLayoutParams(cardParams);
                card.setBackgroundColor(cardColor);
                card.setOnClickListener(this);
                cards.add(card);
                linearlayout.addView(card);
            }
            layout.addView(linearlayout);
        }
        // random drives targetCount, the decoy choice and the spin durations, so it must exist
        // before the first setupRound.
        random = new Random();

        CardAnimator animator = new CardAnimator(rows, columns, cards);
        animator.setDuration(450);
        animator.setDelay(450);
        cardGrid = animator;
        // The background also routes taps to onClick; after a wrong tap, a tap anywhere on it
        // shows the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Listener that runs when the deal animation ends. Only then does the round's timer start from
     * zero and taps get through, so animation time is not counted against the player.
     */
    private void createRoundAnimationListener() {
        roundAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // The third round keeps all cards spinning
                    if (currentRound == 3) {
                        for (ImageView view : cards) {
                            Animation spinAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                            spinAnimation.setInterpolator(new LinearInterpolator());
                            // Each card gets its own period of 4000 to 4999 ms, so the cards spin
                            // out of step. The spins repeat until clearCardAnimations or
                            // setCardsVisibility clears them.
                            spinAnimation.setDuration(4000 + random.nextInt(1000));
                            spinAnimation.setRepeatCount(Animation.INFINITE);
                            spinAnimation.setRepeatMode(Animation.RESTART);
                            view.startAnimation(spinAnimation);
                        }
                    }

                    startTimer(0);
                    animating = false;
                } catch (Throwable t) {
                    Logger.reportException(t, "onAnimationEnd BonuLevelChristmas", true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and card grid are built only on the first call; later calls reuse rootView and
        // only reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 294;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level131, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Advances currentRound and loads that round's target, decoys, tick budget and texts; dealing
     * the cards is left to nextRound. Any currentRound above 4 falls into the last branch and uses
     * the car target. Example: round 2 makes the strawberry the target, with orange, apple, beans
     * and car as decoys.
     */
    private void setupRound() {
        currentRound++;
        animating = true;
        // Input opens here, but animating, set just above, still blocks taps until the deal
        // animation ends.
        inputEnabled = true;
        timeUp = false;
        imageResOptions.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        wrongView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level131_rule_1);
            targetImageRes = R.drawable.ic_orange;
            maxTime = round1Duration;
            // nextInt(20) yields 0 to 19, so 30 to 49 of the 96 cards are targets.
            targetCount = 30 + random.nextInt(20);
            imageResOptions.add(R.drawable.ic_strawberry);
            imageResOptions.add(R.drawable.ic_apple);
            imageResOptions.add(R.drawable.ic_beans);
            imageResOptions.add(R.drawable.ic_car);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_2);
            targetImageRes = R.drawable.ic_strawberry;
            maxTime = round2Duration;
            targetCount = 30 + random.nextInt(20);
            imageResOptions.add(R.drawable.ic_orange);
            imageResOptions.add(R.drawable.ic_apple);
            imageResOptions.add(R.drawable.ic_beans);
            imageResOptions.add(R.drawable.ic_car);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_3);
            targetImageRes = R.drawable.ic_apple;
            maxTime = round3Duration;
            targetCount = 30 + random.nextInt(20);
            imageResOptions.add(R.drawable.ic_orange);
            imageResOptions.add(R.drawable.ic_strawberry);
            imageResOptions.add(R.drawable.ic_beans);
            imageResOptions.add(R.drawable.ic_car);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_4);
            targetImageRes = R.drawable.ic_beans;
            maxTime = round4Duration;
            targetCount = 30 + random.nextInt(20);
            imageResOptions.add(R.drawable.ic_orange);
            imageResOptions.add(R.drawable.ic_strawberry);
            imageResOptions.add(R.drawable.ic_apple);
            imageResOptions.add(R.drawable.ic_car);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_5);
            targetImageRes = R.drawable.ic_car;
            maxTime = round5Duration;
            targetCount = 30 + random.nextInt(20);
            imageResOptions.add(R.drawable.ic_orange);
            imageResOptions.add(R.drawable.ic_strawberry);
            imageResOptions.add(R.drawable.ic_apple);
            imageResOptions.add(R.drawable.ic_beans);
        }
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // Puts back the listeners removed from cards tapped in the previous round, so every card
        // can be tapped again.
        for (ImageView view : cards) {
            view.setOnClickListener(this);
        }
        selectedViews.clear();
    }

    /**
     * Stops every card animation, including round three's endless spins and the rotations from a
     * wrong tap.
     */
    private void clearCardAnimations() {
        try {
            for (ImageView view : cards) {
                view.clearAnimation();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView view : cards) {
            view.setVisibility(visibility);
            view.clearAnimation();
        }
    }

    /**
     * Reports failure through the callback, with a reason chosen by timeUp: either time ran out or
     * a wrong image was tapped.
     */
    private void showFailedScreen() {
        try {
            if (isAdded()) {
                String reason = timeUp ? getString(R.string.time_is_up) : getString(R.string.you_tapped_wrong_image);
                callback.showFailedScreen(getString(R.string.you_failed_upper), reason, "", getRoundText(), currentRound);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level2Fragment");
        }
    }

    /**
     * Starts a fixed-rate Timer that adds one tick to elapsedTicks every tickInterval ms, counting
     * on from startFrom so a paused round can continue where it stopped. The task runs on the
     * timer thread and cancels itself once the round ends or the level stops.
     */
    private void startTimer(final int startFrom) {
        try {
            this.elapsedTicks = startFrom;
            progressBar.setMax(maxTime);

            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (roundEnded || isStopped) {
                            this.cancel();
                            return;
                        }
                        elapsedTicks++;
                        progressBar.setProgress(elapsedTicks);
                        // At maxTime the task stops. Failure is shown on the UI thread and only if
                        // the round is still open, not animating and not already complete, because
                        // a final correct tap can race with the last tick.
                        if (elapsedTicks >= maxTime) {
                            this.cancel();
                            if (!roundEnded) {
                                // Setting the max to 1, then the progress to 1 and back to 0,
                                // leaves the bar empty.
                                progressBar.setMax(1);
                                progressBar.setProgress(1);
                                progressBar.setProgress(0);
                                final Activity activity = getActivity();
                                // With no activity there is no UI thread to post to, so the expiry
                                // is dropped.
                                if (activity == null) {
                                    this.cancel();
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (roundEnded || animating || selectedViews.size() >= targetCount) return;
                                                timeUp = true;
                                                showFailure();
                                            } catch (Throwable t) {
                                                Logger.reportException(t, "runOnUiThread BonuLevelChristmas", true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "startTimer BonuLevelChristmas");
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable e) {
            Logger.reportException(e, "startTimer2 BonuLevelChristmas", true);
        }
    }

    /**
     * After the base class handles the blocked pause, and if a timer was ever created, the timer
     * restarts from the current elapsedTicks rather than from zero, so the progress bar keeps its
     * position.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        try {
            if (timer != null) {
                startTimer(elapsedTicks);
            }
        } catch (Throwable t) {
            Logger.logException(t, "resumeGame in BonusLevelChristmas");
        }
    }

    /**
     * Each round's score is the tick count at which its last target was tapped, so a lower sum is
     * better. Stars follow the sum's share of the maximum: at most 85% gives five, below 89% four,
     * below 92% three, below 95% two, and anything else one. All five round entries are read, so a
     * score must be stored for every round first.
     */
    @Override
    public void calculateStars() {
        int maxScore = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        int currentScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        // Less elapsed time earns more stars
        starCount = 1;
        // With five 300-tick rounds, maxScore is 1500, so five stars need 1275 total ticks or
        // fewer.
        if (currentScore <= maxScore * 0.85) {
            starCount = 5;
        } else if (currentScore < maxScore * 0.89) {
            starCount = 4;
        } else if (currentScore < maxScore * 0.92) {
            starCount = 3;
        } else if (currentScore < maxScore * 0.95) {
            starCount = 2;
        }
    }

    /**
     * Sets currentRound one below the round to play, because setupRound increments it: try again
     * replays the same round, otherwise the level starts over at round one. Example: failing round
     * 3 with tryAgain sets it to 2, and setupRound brings it back to 3.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }

    /**
     * Clears leftover animations, prepares the next round and shows its rule message for delay
     * milliseconds; nextRound deals the cards afterwards.
     */
    @Override
    public void startRound() {
        clearCardAnimations();
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals the round: shuffles the card order, then gives the first targetCount cards the target
     * image and every other card a random decoy, so the target positions differ every round. The
     * zoom-in deal animation runs from top left to bottom right, and its listener starts the timer
     * when it ends.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            setCardsVisibility(View.VISIBLE);
            Collections.shuffle(cards);

            for (int i = 0; i < cards.size(); i++) {
                // Clearing the background colour and tag resets any state a card may carry from
                // before.
                cards.get(i).setBackgroundColor(Color.TRANSPARENT);
                cards.get(i).setTag(null);
                if (i < targetCount) {
                    cards.get(i).setImageResource(targetImageRes);
                } else {
                    cards.get(i).setImageResource(imageResOptions.get(random.nextInt(imageResOptions.size())));
                }
            }
            cardGrid.animate(roundAnimationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable t) {
            Logger.logException(t, "nextRound BonusLevelChristmas");
        }
    }

    /**
     * Stores 85% of the current round's tick budget as its score, the highest share that still
     * earns five stars. Example: a 300-tick round stores 255, and the int cast rounds any fraction
     * down, so the total never passes the five-star bound.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Duration * 0.85));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.85));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.85));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Duration * 0.85));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Duration * 0.85));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level131Fragment");
        }
    }

    /**
     * Drops the references to the callback, animator, listener and cards. roundEnded is set so a
     * timer task that is still scheduled cancels itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        cardGrid = null;
        roundAnimationListener = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    /**
     * Cancels the timer; on the last round it also stops the card animations.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null)
            timer.cancel();

        if (currentRound == totalRounds) {
            clearCardAnimations();
        }
    }

    /**
     * Handles taps on cards and on the background. Once a round has ended, any tap shows the
     * failed screen. During a round, background taps and taps while input is closed or the grid is
     * animating do nothing; a target card is emptied and counted, and any other card fails the
     * round.
     */
    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                showFailure();
            } else {
                if (v.getId() == R.id.relativeLayout) {
                } else if (!inputEnabled || animating) {

                } else if (((RImageView) v).getBackgroundImageRes() == targetImageRes) {
                    // Removing the listener keeps a card from being counted twice; setupRound
                    // restores it.
                    v.setOnClickListener(null);
                    ((ImageView) v).setImageResource(0);
                    selectedViews.add(v);
                    // When the last target is found, the timer stops and the elapsed ticks become
                    // the round's score. The final round then computes stars and shows success,
                    // and any other round starts the next one.
                    if (selectedViews.size() >= targetCount) {

                        if (timer != null) {
                            timer.cancel();
                        }
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    }
                } else {

                    // With roundEnded set, the next tap anywhere goes to the failed screen, even
                    // while the wrong animation is still running.
                    roundEnded = true;
                    inputEnabled = false;
                    playWrongAnimation();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level131Fragment");
        }
    }
}
