/*
 * Runs a four-round tapping level on a 13 by 7 grid of image cards, where most cards show one lock
 * image and a few show the other, and the player must tap every odd card before a tick timer runs
 * out. startRound calls setupRound to advance currentRound and load frontImages, backImages and
 * maxTime, then asks the callback to show the rule. nextRound deals the images and zooms the grid
 * in, after which restartListener starts the timer and unlocks input. onClick removes found cards
 * from pendingCards and records elapsed ticks; an empty queue ends the round through
 * roundEndListener, while a wrong tap or a timeout goes through showWrongAnswer, a tap to
 * continue, failListener and showFailedScreen. calculateStars turns the four recorded times into
 * stars.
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
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class Level121Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round budgets in timer ticks, not milliseconds: each is a millisecond total divided by
     * tickInterval, and startTimer counts elapsedTicks up to the one copied into maxTime.
     */
    private final int roundOneTime = 40000 / tickInterval;
    private final int roundTwoTime = 45000 / tickInterval;
    private final int roundThreeTime = 55000 / tickInterval;
    private final int roundFourTime = 60000 / tickInterval;

    /**
     * nextRound shuffles this list, so after the first deal its order no longer matches screen
     * order; only positions 0 to N-1 get front images.
     */
    private ArrayList<AppCompatImageView> cards;
    private CardAnimator cardAnimator;
    private ArrayList<Integer> selectedIndices;
    /**
     * Cards still to be tapped this round: filled by nextRound, drained by correct taps in onClick
     * and by showWrongAnswer, which polls the rest to animate them.
     */
    private Queue<View> pendingCards;

    private Timer timer;
    /**
     * Set on the timer's UI-thread step so showFailedScreen picks the time-up message;
     * showFailedScreen resets it.
     */
    private boolean timeUp;

    /**
     * True once the wrong-answer bounce has finished and a tap may move on to the fail screen;
     * onPauseBlocked also lets a pause through while it is set.
     */
    private boolean continueReady = false;

    /**
     * Blocks card taps from setupRound until the grid has zoomed in and restartListener runs, and
     * again while the round-end zoom-out plays.
     */
    private boolean inputLocked = false;
    /**
     * Cleared by a wrong tap or a timeout, so no further taps count until setupRound sets it
     * again.
     */
    private boolean canTap;

    private TextView tapToContinueTextView;

    private Animation.AnimationListener failListener;
    private Animation.AnimationListener restartListener;
    private Animation.AnimationListener roundEndListener;

    /**
     * Resource ids for the current round: frontImages holds one entry per card to find, backImages
     * the image the other cards show; setupRound rebuilds both.
     */
    private final List<Integer> frontImages = new ArrayList<>();
    private final List<Integer> backImages = new ArrayList<>();

    /**
     * The message comes from timeUp, so timeUp must be set before the loss leads here; returns
     * without effect once the fragment is detached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level121_wrong);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch (Throwable e) {
            Logger.logException(e, "Level20Fragment setFailedScreen");
        }
    }

    /**
     * Replaces any running Timer and counts elapsedTicks up from offset every tickInterval ms on
     * the timer's own thread; the task also stops itself once roundEnded or isStopped is set.
     */
    private void startTimer(int offset) {

        elapsedTicks = offset;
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
                        cancel();
                        return;
                    }
                    elapsedTicks++;

                    progressBar.setProgress(elapsedTicks);

                    // On reaching maxTime the bar is set to full and then empty, and the loss is
                    // handed to the UI thread, where roundEnded is checked again because a last
                    // correct tap may have ended the round in between.
                    if (elapsedTicks >= maxTime) {

                        cancel();

                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            // With no activity there is nothing to post to, so the level only
                            // stops ticking.
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (!roundEnded) {
                                                roundEnded = true;
                                                timeUp = true;
                                                showWrongAnswer();
                                            }
                                        } catch (Throwable e) {
                                            Logger.reportException(e, "runOnUiThread Level20Fragment", true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level20Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round for both a wrong tap and a timeout: hides the timer bar, stops taps, brings
     * the wrong marker to the front and starts a rotate animation on every card still pending.
     */
    private void showWrongAnswer() {

        try {
            if (!isAdded()) return;

            progressBar.setVisibility(View.INVISIBLE);
            canTap = false;
            roundEnded = true;
            wrongView.bringToFront();

            // The size is read once before polling, because each poll shrinks the queue; the loop
            // leaves pendingCards empty.
            for (int i = 0, size = pendingCards.size(); i < size; i++)
                pendingCards.poll().startAnimation(createRotateAnimation());

            // After the bounce the tap-to-continue prompt is posted and continueReady opens the
            // path in onClick to the fail screen.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            continueReady = false;
                        } else {
                            continueReady = true;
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
     * Builds the grid in code: 13 rows of weight 1 in the vertical layout and 7 equal-weight cards
     * per row, 91 in total, each with this fragment as click listener.
     */
    private void initViews() {

        selectedIndices = new ArrayList<>();
        pendingCards = new ArrayDeque<>();
        createListeners();

        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Milliseconds passed to callback.showMessage by startRound for every round.
        delay = 10000;

        LinearLayout layoutTable = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        layoutTable.setOrientation(LinearLayout.VERTICAL);
        LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutTable.setLayoutParams(param);

        int rowCount = 13;
        int colCount = 7;

        cards = new ArrayList<>(84);
        int color = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int i = 0; i < rowCount; i++) {
            LinearLayout layoutRow = new LinearLayout(activity);
            layoutRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams paramRow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            paramRow.weight = 1;
            layoutRow.setLayoutParams(paramRow);

            for (int j = 0; j < colCount; j++) {
                AppCompatImageView square = new AppCompatImageView(activity);
                LinearLayout.LayoutParams paramSquare = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                paramSquare.weight = 1;
                paramSquare.setMargins(margin, margin, margin, margin);
                // Every card gets the same id, so onClick tells cards apart by identity in
                // pendingCards; the id only has to differ from the background's.
                square.setId(R.id.card0);
                square.setLayoutParams(paramSquare);
                square.setBackgroundColor(color);
                square.setOnClickListener(this);

                cards.add(square);
                layoutRow.addView(square);
            }

            layoutTable.addView(layoutRow);
        }

        random = new Random();
        cardAnimator = new CardAnimator(rowCount, colCount, cards);
        cardAnimator.setDuration(400);
        cardAnimator.setDelay(400);

        View rootLayout = rootView.findViewById(R.id.relativeLayout);
        // The background also routes to onClick, so a tap anywhere continues after a loss, and its
        // id keeps it from counting as a wrong card.
        rootLayout.setOnClickListener(this);
    }

    /**
     * Three listeners for CardAnimator runs: failListener after the zoom-out that follows a loss,
     * restartListener after the zoom-in of a new deal, and roundEndListener after the zoom-out of
     * a won round.
     */
    private void createListeners() {
        failListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    try {
                        setCardsVisibility(View.INVISIBLE);
                        showFailedScreen();
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd Level20Fragment");
                    }
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // Empties the tap-to-continue prompt as soon as the losing grid starts to zoom
                // out.
                tapToContinueTextView.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        restartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Timing starts from zero only here, so the zoom-in time is not counted
                    // against the player.
                    roundEnded = false;
                    startTimer(0);
                    inputLocked = false;
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    setCardsVisibility(View.INVISIBLE);
                    // After the last round stars are computed from roundScores; earlier rounds go
                    // straight into startRound, which advances currentRound.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        inputLocked = false;
                        startRound();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Must run before nextRound deals, and input stays locked until that deal's zoom-in ends.
     * Round 1 hides 4 opened locks among closed ones, round 2 hides 5 closed among opened, round 3
     * hides 10 opened and round 4 hides 12 closed.
     */
    private void setupRound() {
        currentRound++;
        inputLocked = true;
        canTap = true;

        pendingCards.clear();
        frontImages.clear();
        backImages.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level121_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneTime;

            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);

            backImages.add(R.drawable.ic_lock_closed);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoTime;

            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);

            backImages.add(R.drawable.ic_locked_opened);

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundThreeTime;

            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);

            backImages.add(R.drawable.ic_lock_closed);

        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundFourTime;

            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);

            backImages.add(R.drawable.ic_locked_opened);
        }

        roundText = getRoundText();
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        continueReady = false;
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView card : cards)
            card.setVisibility(visibility);
    }

    /**
     * Pausing fails the level while a timer exists and no continue is awaited; timer is null
     * before the first round and after a won round, so pauses there pass.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !continueReady)
            callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {

        int totalTime = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime;
        // Each round's entry is the tick count at its last correct tap, and all of rounds 1 to 4
        // need one, since SparseArray.get returns null for a missing key and the sum unboxes it.
        int totalTimeTaken = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        // Under 70% of the total budget gives 5 stars, under 75% 4, under 85% 3, under 92% 2,
        // otherwise 1; for budgets summing to 200 ticks, 139 taken gives 5 stars and 145 gives 4.
        starCount = 1;
        if (totalTimeTaken < 0.7 * totalTime)
            starCount = 5;
        else if (totalTimeTaken < 0.75 * totalTime)
            starCount = 4;
        else if (totalTimeTaken < 0.85 * totalTime)
            starCount = 3;
        else if (totalTimeTaken < 0.92 * totalTime)
            starCount = 2;

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            // With tryAgain, the counter is stepped back so setupRound's increment replays the same
            // round. Otherwise it restarts from round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Shows the round's rule through the callback for delay ms; cards are not dealt here, that is
     * nextRound's job.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Resets every card to a random back image, then gives the first frontImages.size() cards of
     * the shuffled list the front images and queues them as targets, so the targets land on random
     * cells.
     */
    @Override
    public void nextRound() {

        try {

            setCardsVisibility(View.VISIBLE);
            selectedIndices.clear();

            for (ImageView card : cards) {
                if (card != null) {
                    card.clearAnimation();
                    card.setBackgroundColor(Color.TRANSPARENT);
                    card.setImageResource(backImages.get(random.nextInt(backImages.size())));
                }
            }

            // Shuffling the list, not the layout, is what picks random cells, because positions 0
            // to N-1 are taken only after it.
            Collections.shuffle(cards);

            for (int i = 0; i < frontImages.size(); i++) {
                final View card = cards.get(i);
                ((ImageView) card).setImageResource(frontImages.get(i));
                pendingCards.add(card);
            }

            cardAnimator.animate(restartListener,
                    CardAnimator.ZoomMode.IN,
                    CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } catch (Throwable e) {
            Logger.logException(e, "nextRound Level66");
        }

    }

    /**
     * Records 70% of the current round's budget, truncated, as that round's score, as if it had
     * been finished in that many ticks.
     */
    @Override
    public void passRoundWithMaximum() {

        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneTime * 0.7));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.7));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.7));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundFourTime * 0.7));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level121Fragment");
        }
    }

    /**
     * roundEnded is set so a timer tick still in flight cancels itself instead of touching the
     * bar, then the timer, views, listeners and callback are dropped.
     */
    @Override
    public void onRelease() {
        super.releaseViews();

        callback = null;
        roundEnded = true;
        if (timer != null)
            timer.cancel();
        wrongView = null;
        cardAnimator = null;
        failListener = null;
        restartListener = null;
        roundEndListener = null;

        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null)
            timer.cancel();
    }

    /**
     * While the round is over, any tap, card or background, moves on once continueReady is set and
     * clears it so a second tap does nothing. During play background taps are ignored, a pending
     * card counts as found and any other card as a wrong tap.
     */
    @Override
    public void onClick(View view) {
        if (roundEnded) {
            if (continueReady) {
                continueReady = false;
                cardAnimator.animate(failListener,
                        CardAnimator.ZoomMode.OUT,
                        CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else if (view.getId() != R.id.relativeLayout && canTap && !inputLocked) {
            if (pendingCards.contains(view)) {
                // Written on every correct tap, so the round's score ends up as the tick count at
                // the last target found.
                roundScores.put(currentRound, elapsedTicks);
                view.setTag(null);
                ((ImageView) view).setImageResource(0);
                pendingCards.remove(view);

                // Finding the last target ends the round: the timer is cancelled and nulled, which
                // also lets onPauseBlocked allow pausing until the next timer starts.
                if (pendingCards.size() == 0) {
                    inputLocked = true;
                    roundEnded = true;
                    timer.cancel();
                    timer = null;
                    cardAnimator.animate(roundEndListener,
                            CardAnimator.ZoomMode.OUT,
                            CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                roundEnded = true;
                canTap = false;
                showWrongAnswer();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView outlives view recreation, so the grid and scores are built once, while the
        // progress bar reset and argument handling run every time.
        if (rootView == null) {
            initScores();
            levelNumber = 249;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level121, container, false);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

}
