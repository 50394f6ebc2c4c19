/*
 * Runs a two-round timed card memory level. Twelve card views get the twelve palette shades at
 * random, and the player must tap them in shade order: lightest first in round one, darkest first
 * in round two. nextRound lays out the cards and fills pendingCards so that pollLast yields the
 * card due next, and onClick compares each tap against it. Meanwhile a Timer counts ticks into
 * progressBar until finishRound fires on time-out. Both failure paths go through animateWrong,
 * which arms gameOverPending so the following tap opens the failed screen, and the ticks used per
 * round land in roundScores for calculateStars.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CardMemoryFragment7 extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Round time limits in timer ticks, converted from milliseconds in the constructor.
     */
    private final int firstRoundTime;
    private final int secondRoundTime;
    /**
     * Limit for the round in progress, which the timer task compares against elapsedTicks.
     */
    private int roundDuration;

    private ArrayList<TextView> cardViews;
    private ArrayList<Integer> palette;
    /**
     * Cards still to be tapped, arranged so the tail is the correct next card; emptying it passes
     * the round.
     */
    private ArrayDeque<TextView> pendingCards;
    /**
     * Card indexes already given a shade this round; pickUniqueIndex relies on prepareRound
     * clearing it.
     */
    private HashSet<Integer> usedIndexes;
    private Random random;

    /**
     * The card that was due when the round failed or was last tapped; animateWrong labels it and
     * prepareRound blanks it.
     */
    private TextView lastTappedCard;
    private TextView wrongCard;
    private boolean acceptingTaps = false;

    private Timer timer;
    private int cornerRadius;
    /**
     * Set only by a timeout, so the failed screen picks the time-up text instead of the wrong-tap
     * text.
     */
    private boolean timeUp;
    /**
     * True once the wrong animation has finished; the next tap then shows the failed screen, and
     * onPauseBlocked will not restart the timer.
     */
    private boolean gameOverPending;

    public CardMemoryFragment7() {
        super();

        // Integer division turns milliseconds into ticks; for example, with a 100 ms tickInterval,
        // 13000 gives 130 ticks.
        firstRoundTime = 13000 / tickInterval;
        secondRoundTime = 12000 / tickInterval;
        gameOverPending = false;
    }

    /**
     * Shared failure path for a wrong tap and a timeout. The first listener labels lastTappedCard,
     * which must already hold the expected card, in green, and labels the tapped card in red; a
     * null view, as finishRound passes, skips the red label. The second listener posts the
     * tap-to-continue prompt and arms gameOverPending.
     */
    private void animateWrong(View clickedView) {
        try {
            if (!isAdded()) {
                return;
            }

            roundEnded = true;

            wrongView.bringToFront();

            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        lastTappedCard.setTextColor(AppUtils.ColorUtils.greenBg);
                        lastTappedCard.setText(getString(R.string.level14_i_was_next));

                        if (clickedView instanceof TextView) {
                            wrongCard = (TextView) clickedView;
                            wrongCard.setTextColor(AppUtils.ColorUtils.redBg);
                            wrongCard.setText(getString(R.string.level14_you_tapped_me));
                        }
                    } catch (Throwable ex) {
                        Logger.logException(ex, "Level14 animateWrong");
                    }
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;

                        postTapToContinue(0);

                        // With no activity, gameOverPending stays false, so no failed screen is
                        // requested.
                        if (CardMemoryFragment7.this.getActivity() == null) {
                            gameOverPending = false;
                        } else
                            gameOverPending = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "animateWrong() Level14Activity");
        }
    }

    /**
     * Timeout handler, posted to the UI thread by the timer task; the roundEnded check makes it a
     * no-op if a tap already ended the round.
     */
    private void finishRound() {
        if (roundEnded || !isAdded())
            return;

        timeUp = true;
        roundEnded = true;
        acceptingTaps = false;
        progressBar.setProgress(0);

        try {
            // Takes the card that was due next so animateWrong can label it. This removes it from
            // pendingCards.
            lastTappedCard = pendingCards.pollLast();
        } catch (Throwable ex) {
            Logger.logException(ex, "Error in finished in Level14Fragment");
        }
        // Null view: only the expected card is labelled, and timeUp later selects the time-up
        // failure text.
        animateWrong(null);
    }

    private void initViews() {
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.default_cardview_round_corners);
        // Milliseconds the timer waits before its first tick.
        initialDelay = 500;

        // Keyed by round number 1 and 2, holding the ticks used in that round.
        roundScores = new SparseArray<Integer>(2);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        usedIndexes = new HashSet<>(15);
        pendingCards = new ArrayDeque<>();
        cardViews = new ArrayList<>(15);

        random = new Random();

        totalRounds = 2;

        // Passed with each round's intro text to callback.showMessage.
        delay = 10000;

        cardViews.add((TextView) rootView.findViewById(R.id.card1));
        cardViews.add((TextView) rootView.findViewById(R.id.card2));
        cardViews.add((TextView) rootView.findViewById(R.id.card3));
        cardViews.add((TextView) rootView.findViewById(R.id.card4));
        cardViews.add((TextView) rootView.findViewById(R.id.card5));
        cardViews.add((TextView) rootView.findViewById(R.id.card6));
        cardViews.add((TextView) rootView.findViewById(R.id.card7));
        cardViews.add((TextView) rootView.findViewById(R.id.card8));
        cardViews.add((TextView) rootView.findViewById(R.id.card9));
        cardViews.add((TextView) rootView.findViewById(R.id.card10));
        cardViews.add((TextView) rootView.findViewById(R.id.card11));
        cardViews.add((TextView) rootView.findViewById(R.id.card12));

        for (TextView v : cardViews) {
            v.setShadowLayer(5, 5, 5, Color.BLACK);
            v.setOnClickListener(this);
        }

        // Twelve shades, lightest to darkest, one per card; this order is the tap order in round
        // one and its reverse in round two.
        palette = new ArrayList<>(12);

        palette.add(Color.parseColor("#FFFFFF"));
        palette.add(Color.parseColor("#FBE9E7"));
        palette.add(Color.parseColor("#FFCCBC"));
        palette.add(Color.parseColor("#FFAB91"));
        palette.add(Color.parseColor("#FF8A65"));
        palette.add(Color.parseColor("#FF7043"));
        palette.add(Color.parseColor("#FF5722"));
        palette.add(Color.parseColor("#E64A19"));
        palette.add(Color.parseColor("#BF360C"));
        palette.add(Color.parseColor("#942503"));
        palette.add(Color.parseColor("#631700"));
        palette.add(Color.parseColor("#210800"));
    }

    /**
     * Advances currentRound and resets per-round state; a caller that wants to replay a round
     * lowers currentRound first, as restartRound does. Card placement happens in nextRound, not
     * here.
     */
    private void prepareRound() {
        timeUp = false;
        currentRound++;
        usedIndexes.clear();
        pendingCards.clear();

        // Blanks the green and red labels left by a failed attempt.
        if (lastTappedCard != null) {
            lastTappedCard.setText("");
        }

        if (wrongCard != null) {
            wrongCard.setText("");
        }

        // Round one uses the level title and the 13000 ms limit; later rounds use the
        // congratulation header and the 12000 ms limit.
        if (currentRound == 1) {
            try {
                headerText = getLevelTitle();
                ruleText = getString(R.string.level14_rules_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundDuration = firstRoundTime;
                progressBar.setMax(roundDuration);
            } catch (Throwable ex) {
                Logger.logException(ex, "Exception in nextRoundException:");
            }
        } else {
            try {
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level14_rules_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundDuration = secondRoundTime;
                progressBar.setMax(roundDuration);
            } catch (Throwable ex) {
                Logger.logException(ex, "Exception in nextRoundException:");
            }
        }

        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        acceptingTaps = true;
        gameOverPending = false;
    }

    /**
     * Draws random indexes until an unused one comes up, recursing without a bound. It therefore
     * needs usedIndexes to hold fewer than palette.size() entries. Each nextRound makes exactly
     * twelve calls, filling every slot, and the index also selects from cardViews, so both lists
     * must stay the same size.
     */
    private int pickUniqueIndex() {
        int index = random.nextInt(palette.size());
        if (usedIndexes.contains(index)) {
            return pickUniqueIndex(); // try again recursively
        } else {
            usedIndexes.add(index);
            return index;
        }
    }

    /**
     * Starts a fresh Timer counting from startFrom, so it serves both a new round (0) and a resume
     * after a pause (the saved elapsedTicks). Ticks begin after initialDelay and repeat every
     * tickInterval ms on the timer's own thread.
     */
    private void startProgressTimer(int startFrom) {
        acceptingTaps = true;

        elapsedTicks = startFrom;
        // taskTimer pins this instance, so the task cancels the timer it runs on even if the field
        // is later replaced.
        final Timer taskTimer = timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops quietly once a tap has ended the round or the level is stopped.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);

                // The test is strictly greater, so with a 130-tick limit the timeout fires on tick
                // 131. finishRound touches views, so it is posted to the UI thread.
                if (elapsedTicks > roundDuration) {
                    taskTimer.cancel();
                    if (CardMemoryFragment7.this.getActivity() != null) {
                        CardMemoryFragment7.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishRound();
                            }
                        });
                    }
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Resumes from the saved tick count after onLevelStop cancelled the timer, but not once
        // the round is over or a failure awaits its tap.
        if (timer != null && !roundEnded && !gameOverPending) {
            startProgressTimer(elapsedTicks);
        }
    }

    /**
     * Compares the summed ticks of both rounds with the summed limits, so both roundScores entries
     * must be present. The limits total 25000 ms, so five stars need under 16250 ms in all, four
     * under 18250, three under 21000 and two under 22500; anything slower gets one.
     */
    @Override
    public void calculateStars() {
        int maxTime = firstRoundTime + secondRoundTime;
        int timeUsed = roundScores.get(1) + roundScores.get(2);

        starCount = 1;

        if (timeUsed < 0.65 * maxTime) {
            starCount = 5;
        } else if (timeUsed < 0.73 * maxTime) {
            starCount = 4;
        } else if (timeUsed < 0.84 * maxTime) {
            starCount = 3;
        } else if (timeUsed < 0.90 * maxTime) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star result leaves out the hint to play faster.
        return starCount == 5 ? "" : getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // tryAgain steps currentRound back so that prepareRound's increment replays the same
            // round; otherwise zero makes the next round round one.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;

            if (gameOverPending) {
                gameOverPending = false;
            }

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Both branches give each palette shade a distinct random card and differ only in which end of
     * pendingCards they use. Round one pushes to the front: for shades c0, c1, c2 the deque reads
     * c2, c1, c0, and pollLast returns c0, the lightest, first. Round two appends, so the darkest
     * shade sits at the tail and comes first.
     */
    @Override
    public void nextRound() {
        if (currentRound == 1) {
            for (Integer color : palette) {
                int index = pickUniqueIndex();
                GradientDrawable gd = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color});
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(cornerRadius);
                gd.setStroke(3, Color.BLACK);
                TextView cv = cardViews.get(index);
                cv.setBackground(gd);
                pendingCards.addFirst(cv);
                // Removes the fill-after shrink left from the previous round so the card is
                // visible again.
                cv.clearAnimation();
            }
        } else {
            for (Integer color : palette) {
                int index = pickUniqueIndex();
                GradientDrawable gd = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color, color});
                gd.setShape(GradientDrawable.RECTANGLE);
                gd.setCornerRadius(cornerRadius);
                gd.setStroke(3, Color.BLACK);
                TextView cv = cardViews.get(index);
                cv.setBackground(gd);
                pendingCards.addLast(cv);
                cv.clearAnimation();
            }
        }

        roundEnded = false;
        startProgressTimer(0);
    }

    /**
     * Records 64% of the round limit, just under the 0.65 five-star cut. If both rounds pass this
     * way, the truncated sum stays below 0.65 of the total and the level earns five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundTime * 0.64));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundTime * 0.64));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops view and collection references and cancels the timer; roundEnded is set so any tick
     * already running exits.
     */
    @Override
    public void onRelease() {

        releaseViews();

        callback = null;
        roundEnded = true;

        lastTappedCard = null;
        wrongCard = null;

        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }

        if (palette != null) {
            palette.clear();
            palette = null;
        }

        if (pendingCards != null) {
            pendingCards.clear();
            pendingCards = null;
        }

        if (usedIndexes != null) {
            usedIndexes.clear();
            usedIndexes = null;
        }

        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception while canceling the timer in Level14Fragment on _release()");
        }
    }

    /**
     * Cancels ticking while stopped; timer stays non-null so that onPauseBlocked can restart it
     * from elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View clickedView) {
        try {

            // After a failure, only the first tap once the wrong animation has finished opens the
            // failed screen; clearing gameOverPending keeps later taps from opening it again.
            if (roundEnded) {
                if (gameOverPending) {
                    gameOverPending = false;

                    if (timeUp) {
                        ruleText = getString(R.string.level14_time_is_up_you_didn_tap_any_color);
                    } else {
                        ruleText = getString(R.string.level14_you_tapped_wrong_color);
                    }

                    callback.showFailedScreen(getString(R.string.you_failed_upper),
                            ruleText,
                            "", getRoundText(), currentRound);
                }
            } else {
                if (!acceptingTaps)
                    return;

                // Taps on cards already cleared this round are ignored.
                if (!pendingCards.contains(clickedView))
                    return;

                // The expected card is removed before the comparison, so on a wrong tap
                // lastTappedCard still holds it for animateWrong.
                lastTappedCard = pendingCards.pollLast();

                if (clickedView.getId() == lastTappedCard.getId()) {
                    // On the last card, stores elapsedTicks as the round score and stops the
                    // timer. It then either scores the level after round two or introduces round
                    // two.
                    if (pendingCards.size() == 0) { // passed the round

                        roundScores.put(currentRound, elapsedTicks);
                        timer.cancel();
                        progressBar.setProgress(0);

                        acceptingTaps = false;
                        roundEnded = true;

                        if (currentRound == 2) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    }

                    // Shrinks the correct card to nothing about its centre; fillAfter keeps it
                    // hidden until nextRound clears the animation.
                    Animation a = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
                    a.setDuration(400);
                    a.setInterpolator(new AccelerateDecelerateInterpolator());
                    a.setFillAfter(true);
                    clickedView.startAnimation(a);

                } else {
                    // Stops input and the timer before the failure animation so that a timeout
                    // cannot overlap it.
                    roundEnded = true;
                    acceptingTaps = false;
                    timer.cancel();
                    animateWrong(clickedView);
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in clicked:");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scores and views are set up once per fragment; a recreated view reuses rootView.
        if (rootView == null) {

            initScores();

            levelNumber = 14;

            totalRounds = 2;

            rootView = inflater.inflate(R.layout.fragment_level14, container, false);

            initViews();
        }

        // Reset on every call so that a reused view starts with an empty bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
