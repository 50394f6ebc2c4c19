/*
 * Runs a two-round memory game: eight colours are dealt onto eight cards at random, and the player
 * must tap the cards in the colour list's order in round 1 and in reverse order in round 2,
 * against a tick timer. startRound and prepareNextRound set up texts and limits, nextRound deals
 * the cards into the pendingCards deque and starts the Timer, and onClick pops the expected card
 * from the deque's tail. A wrong tap or a timeout ends the round through animateWrong, which sets
 * awaitingRetry so the next tap shows the failure screen. The elapsed ticks of both rounds feed
 * calculateStars.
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

public class CardOrderFragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Card indices already dealt this round; cleared in prepareNextRound so pickUniqueIndex can
     * find a free card again.
     */
    private HashSet<Integer> usedIndices;
    /**
     * Cards still to be tapped; the card expected next is always at the tail, and onClick removes
     * it with pollLast.
     */
    private ArrayDeque<TextView> pendingCards;
    private ArrayList<Integer> colors;
    private Random random;
    private ArrayList<TextView> cardViews;
    /**
     * The card that was expected next when it was last taken from the deque; animateWrong labels
     * it as the one that should have been tapped.
     */
    private TextView lastCard;
    private TextView wrongCard;
    private boolean inputEnabled = false;
    /**
     * Time limits are in timer ticks, not milliseconds: 12000 ms over tickInterval, so a 100 ms
     * tick gives 120 ticks for round 1 and 110 for round 2.
     */
    private final int initialTime = 12000 / tickInterval;
    private final int shortTime = 11000 / tickInterval;
    private int roundTimeLimit;
    private int cornerRadius;
    /**
     * True once the failure animation has finished; the next tap on any card then opens the failed
     * screen instead of being treated as a move.
     */
    private boolean awaitingRetry = false;
    private Timer timer;
    private boolean timeUp;

    public CardOrderFragment2() {
    }

    /**
     * Ends the round and, after the bounce animation, marks lastCard as the correct card and the
     * tapped view, if it is a TextView, as the wrong one. A null view, as passed from onTimeUp,
     * marks only lastCard.
     */
    private void animateWrong(final View view) {
        try {
            if(!isAdded()) return;

            roundEnded = true;

            wrongView.bringToFront();

            showWithBounce(new AnimationHelper.AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            lastCard.setTextColor(ColorUtils.greenBg);
                            lastCard.setText(getString(R.string.level14_i_was_next));
                            if(view instanceof TextView) {
                                wrongCard = (TextView) view;
                                wrongCard.setTextColor(ColorUtils.redBg);
                                wrongCard.setText(getString(R.string.level14_you_tapped_me));
                            }
                        }
                    }, new AnimationHelper.AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            try {
                                if(!isAdded()) return;

                                postTapToContinue(0L);
                                if(getActivity() == null) {
                                    awaitingRetry = false;
                                    return;
                                }
                                // Set only after the animation ends, so taps during the animation
                                // do nothing, because roundEnded is already true.
                                awaitingRetry = true;
                            } catch (Throwable t) {
                                Logger.logException(t, "Exception in onAnimationEnd" );
                            }
                        } }
            );

        } catch (Throwable t) {
            Logger.logException(t, "animateWrong() Level14Activity");
        }
    }

    /**
     * Called on the UI thread by the timer task. The roundEnded check stops it from acting if a
     * tap already ended the round.
     */
    private void onTimeUp() {
        if(roundEnded || !isAdded()) return;

        timeUp = true;
        roundEnded = true;
        inputEnabled = false;
        progressBar.setProgress(0);
        try
        {
            // Takes the tail card so animateWrong can show which card the player should have
            // tapped.
            lastCard = pendingCards.pollLast();
        }
        catch (Throwable t)
        {
            Logger.logException(t, "Error in finished in Level14Fragment");
        }
        animateWrong(null);
    }

    private void initViews() {
        cornerRadius = getResources().getDimensionPixelSize(R.dimen.default_cardview_round_corners);
        // initialDelay is the Timer's first delay in ms, and delay is passed to showMessage in
        // startRound.
        initialDelay = 500;
        roundScores = new SparseArray<>(2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        usedIndices = new HashSet<>(15);
        pendingCards = new ArrayDeque<>();
        cardViews = new ArrayList<>(15);
        random = new Random();
        totalRounds = 2;
        delay = 10000;
        cardViews.add((TextView) rootView.findViewById(R.id.card1));
        cardViews.add((TextView) rootView.findViewById(R.id.card2));
        cardViews.add((TextView) rootView.findViewById(R.id.card3));
        cardViews.add((TextView) rootView.findViewById(R.id.card4));
        cardViews.add((TextView) rootView.findViewById(R.id.card5));
        cardViews.add((TextView) rootView.findViewById(R.id.card6));
        cardViews.add((TextView) rootView.findViewById(R.id.card7));
        cardViews.add((TextView) rootView.findViewById(R.id.card8));

        for (TextView cardView : cardViews)
        {
            cardView.setShadowLayer(5,5,5, Color.BLACK);
            cardView.setOnClickListener(this);
        }

        // Eight colours for eight cards; pickUniqueIndex draws from colors.size(), so this list
        // must not outnumber cardViews.
        colors = new ArrayList<>(12);
        colors.add(Color.parseColor("#FAFAFA"));
        colors.add(Color.parseColor("#EF9A9A"));
        colors.add(Color.parseColor("#FF7043"));
        colors.add(Color.parseColor("#F4511E"));
        colors.add(Color.parseColor("#D84315"));
        colors.add(Color.parseColor("#1A237E"));
        colors.add(Color.parseColor("#212121"));
        colors.add(Color.parseColor("#060b38"));

    }

    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void prepareNextRound() {
        timeUp = false;
        currentRound++;
        usedIndices.clear();
        pendingCards.clear();
        if(lastCard != null)
            lastCard.setText("");
        if(wrongCard!= null)
            wrongCard.setText("");
        // Round 1 uses the longer limit and round 2 the shorter one; the progress bar's max is set
        // to match so it fills at timeout.
        if(currentRound == 1) {

            try {
                headerText = getLevelTitle();
                ruleText = getString(R.string.level14_rules_1);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundTimeLimit = initialTime;
                progressBar.setMax(roundTimeLimit);
            } catch (Throwable throwable) {
                Logger.logException(throwable, "Exception in nextRoundException:");
            }

        } else {

            try {
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level14_rules_2);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                roundTimeLimit = shortTime;
                progressBar.setMax(roundTimeLimit);
            } catch (Throwable t) {
                Logger.logException(t, "Exception in nextRoundException:");
            }

        }

        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        inputEnabled = true;
        awaitingRetry = false;
    }

    @Override
    public void nextRound() {

        if (currentRound == 1) {
            for (Integer color : colors) {
                int randomIndex = pickUniqueIndex();
                GradientDrawable colorDrawable = new GradientDrawable(
                  GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, color});
                colorDrawable.setShape(GradientDrawable.RECTANGLE);
                colorDrawable.setCornerRadius(cornerRadius);
                colorDrawable.setStroke(3, Color.BLACK);
                TextView card = cardViews.get(randomIndex);
                card.setBackground(colorDrawable);
                pendingCards.addFirst(card);
                // Clears the scale-out animation left with fillAfter from the previous round, so
                // the card becomes visible again.
                card.clearAnimation();
            }
        } else {
            for (Integer color : colors) {
                int randomIndex = pickUniqueIndex();
                GradientDrawable colorDrawable = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, color});
                colorDrawable.setShape(GradientDrawable.RECTANGLE);
                colorDrawable.setCornerRadius(cornerRadius);
                colorDrawable.setStroke(3, Color.BLACK);
                TextView card = cardViews.get(randomIndex);
                card.setBackground(colorDrawable);
                pendingCards.addLast(card);
                card.clearAnimation();
            }
        }

        // Reopens the round only after dealing, so onClick ignores taps while the deque is being
        // filled.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Each round stores 0.64 of its own limit, e.g. 120 ticks gives 76.
                    roundScores.put(1, (int)(initialTime * 0.64));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(shortTime * 0.64));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Redraws at random until it hits an index not in usedIndices. With eight colours and eight
     * cards, the eighth call may need many tries, but it always ends because one free index
     * remains.
     */
    private int pickUniqueIndex() {
        int randomIndex = random.nextInt(colors.size());
        if(usedIndices.contains(randomIndex)) {
            return pickUniqueIndex();
        }
        usedIndices.add(randomIndex);
        return randomIndex;
    }

    /**
     * Each call creates a new Timer and stores it in timer, starting the count at elapsedTicks so
     * a resumed round keeps its progress.
     */
    private void startTimer(int elapsedTicks) {
        inputEnabled = true;
        this.elapsedTicks = elapsedTicks;
        final Timer roundTimer = new Timer();
        timer = roundTimer;
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once a tap ends the round or the level is stopped.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++CardOrderFragment2.this.elapsedTicks);
                // Times out once the count exceeds the limit: with a limit of 120, tick 121
                // triggers onTimeUp.
                if(CardOrderFragment2.this.elapsedTicks > roundTimeLimit) {
                    cancel();
                    roundTimer.cancel();
                    // onTimeUp touches views, so it is posted to the UI thread, and it is skipped
                    // when the fragment has no activity.
                    if(getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onTimeUp();
                        }
                    });
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if(timer != null && !roundEnded && !awaitingRetry) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {

        int totalTime = initialTime + shortTime;
        int time = roundScores.get(1) + roundScores.get(2);

        starCount = 1;

        if (time < 0.65 * totalTime)
            starCount = 5;
        else if (time < 0.73 * totalTime)
            starCount = 4;
        else if (time < 0.84 * totalTime)
            starCount = 3;
        else if (time < 0.9 * totalTime)
            starCount = 2;

    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return "";
        return getBeFasterMessage();
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        roundEnded = true;
        lastCard = null;
        wrongCard = null;

        if(cardViews != null) {
            cardViews.clear();
            cardViews = null;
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

        try {
            if(timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in Level14Fragment on _release()");
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {

            // prepareNextRound increments the round, so tryAgain steps back one to replay the same
            // round. Otherwise 0 restarts from round 1.
            if(tryAgain)
                currentRound--;
            else
                currentRound = 0;

            roundEnded = false;
            // Clearing awaitingRetry stops a later tap from opening the failed screen again.
            if(awaitingRetry) {
                awaitingRetry = false;
            }
            startRound();

        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // The timer is cancelled but kept, so onPauseBlocked can still see it and start a new one.
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        try {

            // After the round ends, a tap is used only to move from the failure animation to the
            // failed screen; timeUp picks the message.
            if(roundEnded) {

                if(awaitingRetry) {
                    awaitingRetry = false;
                    if(timeUp) {
                        ruleText = getString(R.string.level14_time_is_up_you_didn_tap_any_color);
                    } else {
                        ruleText = getString(R.string.level14_you_tapped_wrong_color);
                    }
                    callback.showFailed(getString(R.string.you_failed_upper),ruleText, "", getRoundText());
                }

            } else if (!inputEnabled || !pendingCards.contains(v)) {
                return;
            } else {

                // The expected card is removed before the check, so on a wrong tap lastCard still
                // holds the correct card for animateWrong.
                lastCard = pendingCards.pollLast();
                if (v.getId() == lastCard.getId()) {

                    // The round is won when the deque is empty; the elapsed ticks become the
                    // round's score, where a lower count is better.
                    if (pendingCards.size() == 0) {
                        roundScores.put(currentRound, elapsedTicks);
                        timer.cancel();
                        progressBar.setProgress(0);
                        inputEnabled = false;
                        roundEnded = true;

                        if (currentRound == 2) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            // Starts round 2 here, while the tapped card's scale-out animation
                            // below still runs.
                            startRound();
                        }
                    }

                    // Shrinks the correct card to nothing around its centre; this also runs for
                    // the final card of a round.
                    ScaleAnimation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(400L); // duration of animation in ms
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setFillAfter(true); // keep the card scaled down after the animation
                    v.startAnimation(anim);

                } else {
                    roundEnded = true;
                    inputEnabled = false;
                    timer.cancel();
                    animateWrong(v);
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in clicked:");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout and views are built only once and reused when the fragment's view is created
        // again; the progress bar is reset each time.
        if (rootView == null) {
            initScores();
            levelNumber = 197;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level197,container,false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
