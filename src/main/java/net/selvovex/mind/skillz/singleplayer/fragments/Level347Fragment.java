/*
 * Runs a two-round number-tapping level over fifteen cards: round one asks for the numbers from 15
 * down to 1, and round two from 1 up to 15. startRound prepares a round through setupRound and
 * shows its intro message. nextRound shuffles the numbers onto the cards, insets each card by its
 * number and starts a fixed-rate Timer whose ticks fill the progress bar. onClick hides correct
 * cards and records the ticks used when a round is finished, while a wrong tap or a timeout leads
 * to revealCorrectCard. After the reveal, the next tap opens the fail dialog; finishing round two
 * turns both tick counts into stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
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

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class Level347Fragment extends
        BaseLevelFragment implements View.OnClickListener {

    /**
     * The single timer driving the round clock; each startTimer call replaces it, and it is
     * cancelled when a round ends, the level stops or the fragment is released.
     */
    private Timer gameTimer;

    /**
     * The number the player must tap next; it counts down from 15 in round one and up from 1 in
     * round two.
     */
    private int nextNumber = 1;

    /**
     * The fifteen tappable cards in layout order; each card's tag holds its shuffled number as a
     * string, or null once the card has been tapped.
     */
    private ArrayList<SquareImageView> cards;
    /**
     * Margin fractions by position: key i holds i times 0.0155, and a card numbered n uses key n
     * minus 1.
     */
    private SparseArray<Float> offsets;

    /**
     * True once the wrong-tap reveal animation has finished; while it is set, any tap opens the
     * fail dialog instead of being judged.
     */
    private boolean waitingForContinue;

    private TextView tapToContinueTextView;

    /**
     * Set when the timer runs out, so showFailDialog picks the time-is-up message over the
     * wrong-tap one.
     */
    private boolean timedOut;

    /**
     * True from setupRound until the round is won or lost; it gates tap handling and the timer
     * resume in onPauseBlocked.
     */
    private boolean roundActive;

    /**
     * Round limits in timer ticks: 33 seconds divided by the tick period in milliseconds, so a 100
     * ms period would allow 330 ticks per round.
     */
    private int roundTime1 = 33 * 1000 / tickInterval;
    private int roundTime2 = 33 * 1000 / tickInterval;

    public Level347Fragment() {}

    /**
     * Shrinks the card to nothing about its center in 120 ms and then makes it invisible; because
     * fill is disabled, the view returns to full scale, but the INVISIBLE state keeps it hidden.
     */
    private void hideCard(final SquareImageView target) {

        Animation anim = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);

        anim.setFillBefore(false);
        anim.setDuration(120);
        anim.setFillAfter(false);
        anim.setFillEnabled(false);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                target.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        target.startAnimation(anim);
    }

    /**
     * Ends the round as lost. Clearing roundActive and setting roundEnded stops both the timer
     * task and onClick from judging taps. It then bounces in the wrong marker and tints the
     * expected card green. waitingForContinue turns true only after the bounce finishes with the
     * fragment still attached, so taps made during the animation do nothing.
     */
    private void revealCorrectCard() {
        try {
            roundActive = false;
            roundEnded = true;

            // Raised above the cards so the marker is not drawn beneath them.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!Level347Fragment.this.isAdded()) {
                            return;
                        }
                        if (Level347Fragment.this.getActivity() == null) {
                            Level347Fragment.this.waitingForContinue = false;
                            return;
                        }
                        Level347Fragment.this.waitingForContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
            // Tapped cards have null tags and are skipped, so only a card that is still shown can
            // match nextNumber.
            for (SquareImageView ivEach : cards) {
                if (ivEach.getTag() != null
                        && !ivEach.getTag().toString().isEmpty()
                        && Integer.parseInt(ivEach.getTag().toString()) == nextNumber) {
                    ivEach.setColorFilter(ColorUtils.greenBg);
                }
            }

        } catch (Throwable th) {
        }
    }

    /**
     * Binds views once per inflated root. It resets every card to the brain image, makes each
     * card's parent cell the click target and builds the margin table used by nextRound.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Holds the ticks used in rounds 1 and 2; calculateStars reads both.
        roundScores = new SparseArray<Integer>(2);

        cards = new ArrayList<>(15);
        random = new Random();

        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add((SquareImageView) rootView.findViewById(R.id.card3));
        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add((SquareImageView) rootView.findViewById(R.id.card6));
        cards.add((SquareImageView) rootView.findViewById(R.id.card7));
        cards.add((SquareImageView) rootView.findViewById(R.id.card9));
        cards.add((SquareImageView) rootView.findViewById(R.id.card10));
        cards.add((SquareImageView) rootView.findViewById(R.id.card11));
        cards.add((SquareImageView) rootView.findViewById(R.id.card13));
        cards.add((SquareImageView) rootView.findViewById(R.id.card14));
        cards.add((SquareImageView) rootView.findViewById(R.id.card15));
        cards.add((SquareImageView) rootView.findViewById(R.id.card16));
        cards.add((SquareImageView) rootView.findViewById(R.id.card17));
        cards.add((SquareImageView) rootView.findViewById(R.id.card18));

        for (SquareImageView ivEach : cards) {

            ivEach.setImageResource(net.selvovex.mind.skillz.R.drawable.brain);

            ivEach.clearColorFilter();

            ((PercentRelativeLayout) ivEach.getParent())
                    .setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView
                .findViewById(R.id.timeProgressBar);

        // margin percent per card number: higher numbers get larger margins
        offsets = new SparseArray<>();
        // Accumulated as a float, so key 14 ends near 14 × 0.0155 = 0.217, a 21.7% margin on each
        // side for the card numbered 15.
        float dependantOffset = 0;
        double shiftFactor = 0.0155;
        for (int i = 0; i < cards.size(); i++) {
            offsets.put(i, dependantOffset);
            dependantOffset += shiftFactor;
        }

        for (int i = 0; i < cards.size(); i++) {
            Logger.logTrace("sparse" + i + " = " + offsets.get(i));
        }
    }

    /**
     * Advances currentRound and resets per-round state: round one counts down from 15, and every
     * later round counts up from 1. Cards are hidden and cleared here and are shown again by
     * nextRound.
     */
    private void setupRound() {
        timedOut = false;
        roundActive = true;
        this.currentRound += 1;

        progressBar.setProgress(0);

        wrongView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            nextNumber = 15;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level165_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = roundTime1;

            // Cards stay hidden and untagged-visually until nextRound shuffles and shows them.
            for (SquareImageView ivEach : cards) {
                ivEach.setVisibility(View.INVISIBLE);
                ivEach.setImageResource(net.selvovex.mind.skillz.R.drawable.brain);
                ivEach.clearColorFilter();
            }

        } else {
            nextNumber = 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level165_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = roundTime2;

            for (SquareImageView ivEach : cards) {
                ivEach.setVisibility(View.INVISIBLE);
                ivEach.setImageResource(net.selvovex.mind.skillz.R.drawable.brain);
                ivEach.clearColorFilter();
            }
        }

        tapToContinueTextView.setText("");

        // Cleared so that a tap during the intro is not taken as a request for the fail dialog.
        waitingForContinue = false;
    }

    /**
     * Requests a fresh layout and redraw of every card after a tap.
     */
    private void refreshCards() {
        for (int i = 0; i < cards.size(); i++) {
            ImageView iv = cards.get(i);
            iv.requestLayout();
            iv.invalidate();
        }
    }

    /**
     * Starts the clock at startTicks, so onPauseBlocked can resume where the round left off, while
     * nextRound starts from zero. Cancelling any earlier timer first keeps only one task counting.
     */
    private void startTimer(int startTicks) {
        timedOut = false;
        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);
        if (gameTimer != null) gameTimer.cancel();
        gameTimer = new Timer();
        gameTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Once the round has ended or the level is stopped, the task cancels itself.
                if (isStopped || roundEnded) {
                    this.cancel();
                    return;
                }

                // Runs on the timer thread; the progress value is the raw tick count against a
                // maximum of maxTime.
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Fires on tick maxTime plus one, so the whole allowance can be used: with maxTime
                // 330, the timeout hits at tick 331.
                if (elapsedTicks > maxTime) {
                    // time is up: reveal the correct card on the UI thread
                    if (!roundEnded) {
                        if (getActivity() != null) {
                            Level347Fragment.this.getActivity().runOnUiThread(
                                    new Runnable() {

                                        @Override
                                        public void run() {

                                            // Checked again on the UI thread, because a tap may
                                            // have ended the round after the timer thread posted
                                            // this.
                                            if (!roundEnded) {
                                                timedOut = true;
                                                revealCorrectCard();
                                            }

                                        }
                                    });
                        }
                    }

                    // Cancelled whether or not the reveal was posted, so a detached fragment stops
                    // ticking too.
                    this.cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Reports the loss to the host; timedOut selects the time-is-up text, otherwise the wrong-tap
     * text is used.
     */
    private void showFailDialog() {
        roundEnded = true;
        waitingForContinue = false;
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(timedOut ? R.string.time_is_up
                        : R.string.level165_failed), "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {

        super.onPauseBlocked();

        // Resumes the clock from the saved tick count, but only while a round is still being
        // played.
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // Compares the ticks used in both rounds with the ticks allowed. With 330 per round the
        // total is 660: a sum below 508.2 gives 5 stars, below 554.4 gives 4, below 594 gives 3,
        // below 627 gives 2, and anything else gives 1.
        int totalWeightedTime = roundTime1 + roundTime2;

        // Both entries must be present, since a missing one unboxes null; they are filled by
        // finishing each round or by passRoundWithMaximum.
        int yourWeightedTime = roundScores.get(1) + roundScores.get(2);

        starCount = 1;

        if (yourWeightedTime < 0.77 * totalWeightedTime) {
            starCount = 5;
        } else if (yourWeightedTime < 0.84 * totalWeightedTime) {
            starCount = 4;
        } else if (yourWeightedTime < 0.90 * totalWeightedTime) {
            starCount = 3;
        } else if (yourWeightedTime < 0.95 * totalWeightedTime) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(final boolean tryAgain) {
        try {
            // setupRound adds 1 again. A failed round is therefore replayed, while a fresh start
            // resets to round 1.
            if (tryAgain) {
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;

            if (waitingForContinue) {
                waitingForContinue = false;
            }

            startRound();

        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        // setupRound must run first, because it fills the texts passed to showMessage.
        setupRound();
        callback.showMessage(headerText,
                ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // The numbers 1 to 15 are shuffled so that every card gets a distinct number on each
        // round.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) {
            indices.add(i + 1);
        }

        Collections.shuffle(indices);

        for (int i = 0; i < cards.size(); i++) {
            ImageView ivEach = cards.get(i);
            ivEach.setVisibility(View.VISIBLE);
            ivEach.clearColorFilter();
            int index = indices.get(i);
            ivEach.setTag(String.valueOf(index));

            PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) ivEach
                    .getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = layoutParams.getPercentLayoutInfo();

            // Margins grow with the number: card 1 gets 0, card 2 gets 0.0155 and card 15 about
            // 0.217 of the parent, on all four sides.
            percentLayoutInfo.leftMarginPercent = offsets.get(index - 1);
            percentLayoutInfo.rightMarginPercent = offsets.get(index - 1);
            percentLayoutInfo.topMarginPercent = offsets.get(index - 1);
            percentLayoutInfo.bottomMarginPercent = offsets.get(index - 1);

            ivEach.requestLayout();
            ivEach.invalidate();
        }

        // Cleared before the timer starts, since the timer task cancels itself while roundEnded is
        // set.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (0.76 * roundTime1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.76 * roundTime2));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t,
                    "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        random = null;
        wrongView = null;

        if (cards != null) {
            cards.clear();
        }
        cards = null;


        try {
            if (gameTimer != null) {
                gameTimer.cancel();
            }
        } catch (Throwable th) {
            Logger.logException(
                    th,
                    "Exception while canceling the timer in release in Level2Fragment");
        }
        gameTimer = null;
    }

    @Override
    public void onLevelStop() {

        super.onLevelStop();

        if (gameTimer != null) {
            gameTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {

        try {
            // After a reveal, any tap moves on to the fail dialog.
            if (waitingForContinue) {
                showFailDialog();
            } else {
                if (roundActive) {
                    if (roundEnded) {
                        return;
                    }

                    if (v instanceof PercentRelativeLayout) {

                        Logger.logTrace("view instanceof PercentRelativeLayout: ");
                        PercentRelativeLayout prl = (PercentRelativeLayout) v;
                        SquareImageView ivClicked = (SquareImageView) prl
                                .getChildAt(0);

                        try {

                            // Already-tapped cards carry a null tag, so taps on their cells are
                            // ignored.
                            if (ivClicked.getTag() == null) {
                                return;
                            }

                            int numberClicked = Integer.parseInt(ivClicked
                                    .getTag().toString());
                            Logger.logTrace("numberClicked: " + numberClicked);

                            if (numberClicked == nextNumber) {
                                hideCard(ivClicked);
                                prl.invalidate();
                                // The tag is cleared so the hidden card can neither be tapped
                                // again nor be tinted by revealCorrectCard.
                                ivClicked.setTag(null);

                                if (currentRound == 1) {

                                    // Tapping 1 finishes the countdown: the elapsed ticks become
                                    // round one's score, and startRound moves on to round two.
                                    if (nextNumber == 1) {
                                        roundActive = false;
                                        roundEnded = true;
                                        gameTimer.cancel();
                                        roundScores.put(1, elapsedTicks);
                                        startRound();
                                    } else {
                                        nextNumber -= 1;
                                    }

                                } else if (currentRound == 2) {
                                    // Tapping 15 finishes the count up: round two's score is
                                    // stored, and stars are computed from both rounds.
                                    if (nextNumber == 15) {
                                        roundActive = false;
                                        roundEnded = true;
                                        gameTimer.cancel();
                                        roundScores.put(2, elapsedTicks);
                                        calculateStars();
                                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                    } else {
                                        nextNumber += 1;
                                    }
                                }

                            } else {

                                // Wrong number: the clock stops, the tapped card turns black and
                                // the expected card is shown in green.
                                gameTimer.cancel();
                                ivClicked.setColorFilter(ColorUtils.black);
                                revealCorrectCard();
                            }
                        } catch (Throwable t) {
                            Logger.logException(t,
                                    "Exception1 in onClick in Level62Fragment");
                        }
                    }
                }
            }
            // Runs after every tap, including ignored ones.
            refreshCards();
        } catch (Throwable t) {
            Logger.logException(t,
                    "Exception2 in onClick in Level62Fragment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView survives view recreation, so scores, level settings and views are set up only
        // on first creation.
        if (rootView == null) {
            initScores();
            levelNumber = 347;
            totalRounds = 2;
            rootView = inflater.inflate(net.selvovex.mind.skillz.R.layout.fragment_level347, container, false);
            initViews();
        }

        // Reset on every creation, even when the root view is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(this.getArguments());

        return rootView;
    }
}
