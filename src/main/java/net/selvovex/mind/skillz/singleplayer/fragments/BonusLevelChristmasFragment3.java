/*
 * Runs a five-round bonus level on a 12 by 8 grid of 96 image cards, which the player must tap
 * until every card is cleared. startRound advances the round through prepareNextRound, which picks
 * the texts, time limit and card image, and then asks the callback to show a message. nextRound
 * fills the cards and plays a zoom-in, and the zoom-in's end listener starts the tick timer and
 * unlocks taps. Tapping all 96 cards stores the round's elapsed ticks, then either starts the next
 * round or, after round 5, computes stars for the success screen. If the timer reaches the limit
 * first, the failed screen is shown, and roundEnded and elapsedTicks are shared between the UI
 * thread and the timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class BonusLevelChristmasFragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * True from the first prepareNextRound onward; until then onClick ignores card taps.
     */
    private boolean roundStarted;
    private ArrayList<ImageView> cards;
    private Timer timer;
    private Animation.AnimationListener transitionListener;
    private int cardImageResId;

    private CardAnimator cardGrid;

    private List<View> tappedCards;
    /**
     * Set in prepareNextRound and cleared when the zoom-in ends, so taps made while the cards are
     * still flying in are ignored and the time-up check cannot fire during the transition.
     */
    private boolean animating = false;

    /**
     * Round limits are in timer ticks, since elapsedTicks grows by one each tickInterval; a
     * tickInterval of 100 gives 300 ticks per round.
     */
    private int round1Time = 30000 / tickInterval;
    private int round2Time = 30000 / tickInterval;
    private int round3Time = 30000 / tickInterval;
    private int round4Time = 30000 / tickInterval;
    private int round5Time = 30000 / tickInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view hierarchy and board are built only on the first call; later calls reuse
        // rootView and only reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();

            levelNumber = 131;
            totalRounds = 5;

            rootView = inflater.inflate(R.layout.fragment_level131, container, false);
            buildBoard();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void buildBoard() {

        tappedCards = new ArrayList<>();

        createAnimationListener();

        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Passed to callback.showMessage along with each round's intro texts.
        delay = 10000;

        LinearLayout parentLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        parentLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        cards = new ArrayList<>();

        int backgroundColor = getResources().getColor(R.color.level1_card_background);

        int widthBorders = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();
        // Builds 12 weighted rows of 8 weighted cards, so all cells share the space equally; cards
        // are appended row by row, which is the order CardAnimator receives along with its 12 by 8
        // dimensions.
        for (int i = 0; i < 12; i++) {

            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            for (int j = 0; j < 8; j++) {

                ImageView view = new ImageView(activity);

                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);

                viewParams.setMargins(widthBorders, widthBorders, widthBorders, widthBorders);

                // Every card shares this id, so onClick tells the background apart from cards only
                // by the R.id.relativeLayout id.
                view.setId(R.id.card0);
                view.setLayoutParams(viewParams);
                view.setBackgroundColor(backgroundColor);

                view.setOnClickListener(this);

                cards.add(view);

                layout.addView(view);
            }

            parentLayout.addView(layout);
        }

        random = new Random();


        cardGrid = new CardAnimator(12, 8, cards);

        cardGrid.setDuration(450);
        cardGrid.setDelay(450);

        // Background clicks also reach onClick, but they only have an effect after the round has
        // ended, when they reopen the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    private void createAnimationListener() {
        transitionListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                try {
                    // Only round 3 makes every card spin indefinitely, each with a random period
                    // from 4000 to 4999 ms so the cards drift out of step; clearCardAnimations
                    // stops the spinning at the next startRound.
                    if (currentRound == 3) {

                        for (ImageView view : cards) {

                            Animation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            rotate.setInterpolator(new LinearInterpolator());
                            rotate.setDuration(4000 + random.nextInt(1000));
                            rotate.setRepeatCount(Animation.INFINITE);
                            rotate.setRepeatMode(Animation.RESTART);

                            view.startAnimation(rotate);
                        }
                    }

                    // The timer starts from zero only once the cards are fully shown, and taps are
                    // unlocked at the same point.
                    BonusLevelChristmasFragment3.this.startTimer(0);
                    animating = false;

                } catch (Throwable t) {
                    Logger.reportException(t, "onAnimationEnd BonusLevelChristmas", true);
                }

            }
        };
    }


    private void prepareNextRound() {

        // Incrementing first means each call sets up the following round; restartRound relies on
        // this by lowering currentRound before it calls startRound.
        currentRound++;
        animating = true;
        roundStarted = true;

        int correctColor;

        // Any round above 4 falls through to the last branch and uses the round 5 texts, image and
        // limit.
        if (currentRound == 1) {

            headerText = getLevelTitle();
            ruleText = getString(R.string.level131_rule_1);
            correctColor = R.drawable.ic_orange;
            maxTime = round1Time;

        } else if (currentRound == 2) {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_2);
            correctColor = R.drawable.ic_strawberry;
            maxTime = round2Time;

        } else if (currentRound == 3) {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_3);
            correctColor = R.drawable.ic_apple;
            maxTime = round3Time;

        }  else if (currentRound == 4) {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_4);
            correctColor = R.drawable.ic_beans;
            maxTime = round4Time;

        } else {

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level131_rule_5);
            correctColor = R.drawable.ic_car;
            maxTime = round5Time;

        }

        cardImageResId = correctColor;
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        roundText = getRoundText();

        // Listeners removed by taps in the previous round are reattached, so every card can count
        // again.
        for (ImageView view : cards) {
            view.setOnClickListener(this);
        }

        // Clearing the list resets the 96-tap completion count for the new round.
        tappedCards.clear();
    }

    private void clearCardAnimations() {

        try {
            for (ImageView view : cards) {
                view.clearAnimation();
            }

        } catch (Throwable t) {
            Logger.logException(t, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }

    @Override
    public void onRelease() {
        // Drops the view, callback and animator references and sets roundEnded, so a still-running
        // timer task cancels itself on its next tick.
        releaseViews();
        callback = null;
        roundEnded = true;
        cardGrid = null;
        transitionListener = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onClick(View view) {

        try {
            // After a round has ended, any click on a card or the background reopens the failed
            // screen instead of counting.
            if (roundEnded) {
                showFailedScreen();
                return;
            }

            if (view.getId() == R.id.relativeLayout) {
                return;
            }

            // Blanking the card and removing its listener stops a card from being counted twice,
            // so the list reaches 96 only when every distinct card has been tapped.
            if (roundStarted && !animating) {
                ((ImageView) view).setImageResource(0);
                view.setOnClickListener(null);
                tappedCards.add(view);

                // every card of the 12 x 8 grid has been tapped
                if (tappedCards.size() == 96) {

                    if (timer != null) {
                        timer.cancel();
                    }

                    // The round's score is the number of ticks elapsed when the last card was
                    // tapped; fewer ticks is better.
                    roundScores.put(currentRound, elapsedTicks);

                    // totalRounds is 5, so rounds 1 to 4 go straight on to the next round's
                    // message, while round 5 ends the level.
                    if (currentRound == totalRounds) {

                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);

                    } else {

                        startRound();
                    }

                }
            }

        } catch (Throwable t) {
            Logger.logException(t, "onClick Level131Fragment");
        }
    }

    private void setCardsVisibility(int visibility) {

        for (ImageView view : cards) view.setVisibility(visibility);
    }

    @Override
    public void nextRound() {

        try {
            // Called after the round message; it gives each card a transparent background and this
            // round's image, then runs the zoom-in whose listener starts the timer.
            roundEnded = false;
            setCardsVisibility(View.VISIBLE);
            for (ImageView view : cards) {
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setImageResource(cardImageResId);
                view.setTag(null);
            }
            cardGrid.animate(transitionListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } catch (Throwable t) {
            Logger.logException(t, "nextRound BonusLevelChristmas");
        }
    }

    @Override
    public void startRound() {

        // Stops round 3's spinning before the next round's cards are shown.
        clearCardAnimations();

        prepareNextRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {
            if (tryAgain) {

                // prepareNextRound adds one, so failing round 3 with tryAgain sets 2 here and
                // replays round 3; otherwise 0 here becomes round 1.
                currentRound--;

            } else {

                currentRound = 0;
            }

            roundEnded = false;

            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }

    private void showFailedScreen() {

        try {
            // Guarded because getString needs the fragment to be attached to its activity.
            if (isAdded()) {
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText(), currentRound);
            }

        } catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen Level2Fragment");
        }
    }

    /**
     * currentValue seeds elapsedTicks, so passing a saved tick count resumes a round where it
     * stopped instead of at zero; any earlier timer is cancelled first so that two timers never
     * tick the same counter.
     */
    private void startTimer(final int currentValue) {
        try {
            elapsedTicks = currentValue;
            progressBar.setMax(maxTime);

            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {

                    try {
                        // Runs on the timer thread; ending the round or stopping the level cancels
                        // the task on its next tick.
                        if (roundEnded || isStopped) {
                            cancel();
                            return;
                        }

                        ++elapsedTicks;

                        progressBar.setProgress(elapsedTicks);

                        if (elapsedTicks >= maxTime) {

                            cancel();

                            if (!roundEnded) {

                                // Leaves the bar empty before the timeout is reported.
                                progressBar.setMax(1);
                                progressBar.setProgress(1);
                                progressBar.setProgress(0);

                                Activity activity = getActivity();
                                if (activity == null) {
                                    cancel();
                                    return;
                                }

                                // The failure is shown on the UI thread, and the conditions are
                                // checked again there because the player may finish the grid, or a
                                // transition may begin, between this tick and the posted run.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {

                                        try {
                                            if (!roundEnded && !animating && tappedCards.size() < 96) {
                                                onTimeUp();
                                            }
                                        } catch (Throwable t) {
                                            Logger.reportException(t, "runOnUiThread BonuLevelChristmas", true);
                                        }
                                    }
                                });
                            }
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "startTimer BonuLevelChristmas");
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable t) {
            Logger.reportException(t, "startTimer2 BonuLevelChristmas", true);
        }
    }

    private void onTimeUp() {
        roundEnded = true;
        showFailedScreen();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        try {
            // Resumes only when a timer was created earlier, restarting it from the ticks already
            // counted so the bar keeps its progress.
            if (timer != null) {
                startTimer(elapsedTicks);
            }
        } catch (Throwable t) {
            Logger.logException(t, "resumeGame in BonusLevelChristmas");
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        if (timer != null) {
            timer.cancel();
        }

        // On the final round, card animations are also cleared when the level stops.
        if (currentRound == totalRounds) {
            clearCardAnimations();
        }
    }

    @Override
    public void calculateStars() {

        int timeAll = (round1Time + round2Time + round3Time + round4Time + round5Time);
        // Expects a stored score for every round from 1 to 5, as written by onClick or
        // passRoundWithMaximum.
        int elapsedAll = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;

        // Fewer ticks earn more stars. 85% of the total or under gives 5 stars; with 1500 ticks, 1275
        // qualifies and 1276 does not. At 95% or more, the count stays at 1.
        if (elapsedAll <= timeAll * 0.85) {
            starCount = 5;
        } else if (elapsedAll < timeAll * 0.89) {
            // With 1500 total ticks, a sum of 1300 earns 4 stars and a sum of 1400 earns 2.
            starCount = 4;
        } else if (elapsedAll < timeAll * 0.92) {
            starCount = 3;
        } else if (elapsedAll < timeAll * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        // Records 85% of the current round's limit, truncated to an int so it stays within the
        // five-star bound; with 300 ticks a round, that is 255 ticks. Round numbers outside 1 to 5
        // record nothing.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (0.85 * round1Time));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.85 * round2Time));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.85 * round3Time));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (0.85 * round4Time));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (0.85 * round5Time));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level131Fragment");
        }
    }
}
