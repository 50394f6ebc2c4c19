/*
 * Runs a four-round timed level on a grid of 84 cards, each showing the same glyph at a random
 * size. The player must tap the single card whose glyph is clearly largest (rounds 1 and 3) or
 * smallest (rounds 2 and 4). startRound uses advanceRound to set the round's texts and tick limit,
 * and nextRound resizes the glyphs and starts a fixed-rate Timer. Either onClick or the timer then
 * ends the round. A correct tap stores the elapsed tick count as that round's score; after round
 * four the summed scores become stars. A wrong tap or a timeout highlights the target, and the
 * next tap opens the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level35Fragment extends BaseLevelFragment implements View.OnClickListener {
    private ArrayList<TextView> textViews;
    private ArrayList<CardView> cardViews;
    private TextView tapToContinueView;
    private float cardTextSize;
    /**
     * Index into textViews of this round's target card, always in 0..83 because randomInt(0, 83)
     * is inclusive at both ends.
     */
    private int selectedIndex;
    private Timer timer;
    /**
     * Set only after the wrong-tap animation has finished, so that the tap that ended the round
     * cannot also open the failed screen.
     */
    private boolean canContinue = false;
    /**
     * Cleared once a wrong tap or timeout has been handled; reset to true when the next round is
     * advanced.
     */
    private boolean acceptingTaps;
    /**
     * Lets showFailedScreen tell a timeout apart from a wrong tap, since both reach it through
     * animateWrongTap.
     */
    private boolean timeUpFlag;

    private ObjectAnimator selectedAnimator;

    /**
     * Round limits in timer ticks: milliseconds divided by the tick length. For example, a 100 ms
     * tick would give 120, 115, 125 and 110 ticks.
     */
    private final int roundTime1 = 12000 / tickInterval;
    private final int roundTime2 = 11500 / tickInterval;
    private final int roundTime3 = 12500 / tickInterval;
    private final int roundTime4 = 11000 / tickInterval;

    /**
     * Blocks a second tap from being handled while the first is processed, and blocks all taps
     * during the round intro.
     */
    private boolean tapLocked = false;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing is not allowed in this level, so a blocked pause is reported as a failure of the
        // current round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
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

            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        advanceRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Runs before selectedIndex is replaced so it resets the previous round's target view.
        restoreSelectedAnimation();
        selectedIndex = randomInt(0, 83);

        // The target card gets a distinct size; a few random cards get sizes close to it as decoys.
        if (currentRound == 1) {
            styleTextViews(65, 88);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.9f * cardTextSize);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.89f * cardTextSize);
            // The target is sized last, so a decoy whose random index happens to equal
            // selectedIndex is overwritten. Here the others get 65–88% and the decoys 89–90%,
            // leaving the target at 100% as the only full-size glyph.
            textViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize);
        } else if (currentRound == 2) {
            styleTextViews(62, 90);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.59f * cardTextSize);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.60f * cardTextSize);
            // In the shrinking rounds the target at 50% sits below the decoys (59–60%) and all
            // random sizes (at least 62% here).
            textViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.5f * cardTextSize);
        } else if (currentRound == 3) {
            styleTextViews(75, 91);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.91f * cardTextSize);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.90f * cardTextSize);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.91f * cardTextSize);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.90f * cardTextSize);
            // Four decoys instead of two, and the random range rises to 91%, so the gap to the
            // 100% target is narrower than in round 1.
            textViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, cardTextSize);
        } else {
            styleTextViews(57, 85);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.59f * cardTextSize);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.60f * cardTextSize);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.60f * cardTextSize);
            textViews.get(randomInt(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.59f * cardTextSize);
            // The random floor drops to 57%, leaving the 50% target close to both the decoys and
            // the smallest random cards.
            textViews.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, 0.5f * cardTextSize);
        }
        // Besides showing the cards, this also clears the green and red card backgrounds left from
        // the previous round.
        setCardsVisibility(View.VISIBLE);

        roundEnded = false;
        startProgressTimer(0);
        // Taps are unlocked only after the layout and timer are ready, matching the lock set in
        // advanceRound.
        tapLocked = false;
    }

    // Advances the progress bar every tick; running out of time ends the round as a wrong tap.
    private void startProgressTimer(int elapsedTicks) {
        // Counts up from the given tick. nextRound always passes 0, and a correct tap's score is
        // this counter's value.
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        // Cancels any earlier timer so two tasks never advance the same counter.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // roundEnded is set by a tap, a wrong-tap animation or onRelease; the background
                // task stops itself on its next tick.
                if (Level35Fragment.this.roundEnded || Level35Fragment.this.isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++Level35Fragment.this.elapsedTicks);
                // For example, with maxTime 120 the task stops on the 120th tick, right after
                // drawing a full bar.
                if (Level35Fragment.this.elapsedTicks >= Level35Fragment.this.maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap may have ended
                                    // the round between the posting and this run.
                                    if (!roundEnded) {
                                        timeUpFlag = true;
                                        animateWrongTap();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void calculateStars() {
        // Adds the four round limits in ticks and compares that total with the summed scores. For
        // example, with a 1000-tick total, 540 ticks gives 5 stars, 700 gives 3 and 900 or more
        // gives 1. A score is needed for each of rounds 1 to 4.
        int maximumTime = roundTime1 + roundTime2 + roundTime3 + roundTime4;
        int actualTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (actualTime < maximumTime * 0.55) {
            starCount = 5;
        } else if (actualTime < maximumTime * 0.65) {
            starCount = 4;
        } else if (actualTime < maximumTime * 0.75) {
            starCount = 3;
        } else if (actualTime < maximumTime * 0.90) {
            starCount = 2;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Each stored value is 56% of the round limit rounded down, just over the 55%
                    // five-star cutoff. A level scored only this way therefore lands on four
                    // stars, unless rounding down pulls the total under 55%.
                    roundScores.put(1, (int) (roundTime1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTime2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundTime3 * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundTime4 * 0.56));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes a running timer task cancel itself on its next tick.
        roundEnded = true;

        wrongView = null;
        if (textViews != null) {
            textViews.clear();
            textViews = null;
        }
        try {
            if (selectedAnimator != null) {
                selectedAnimator.cancel();
                selectedAnimator = null;
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void onCorrectTap() {
        // Undoes the green text colour that onClick gave the target just before this call.
        textViews.get(selectedIndex).setTextColor(ColorUtils.textColorPrimary);
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            // Only needed until advanceRound locks taps again for the next intro.
            tapLocked = false;
            startRound();
        }
    }

    private void animateWrongTap() {
        try {
            if (!isAdded()) {
                return;
            }
            acceptingTaps = false;
            roundEnded = true;
            // Keeps the wrong marker above the dynamically built card grid.
            wrongView.bringToFront();
            ((CardView) textViews.get(selectedIndex).getParent()).setCardBackgroundColor(ColorUtils.greenBg);
            textViews.get(selectedIndex).startAnimation(BaseLevelFragment.createRotateAnimation());
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        tapLocked = false;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        // Set only while the activity is still attached, so a tap after detaching
                        // opens no failed screen.
                        canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    @Override
    public void onClick(View v) {
        // Once a round has ended, taps are used only to continue to the failed screen, and only
        // after the wrong animation has finished.
        if (roundEnded) {
            if (canContinue) {
                canContinue = false;
                showFailedScreen();
            }
            return;
        }

        // Taps on the background around the grid are ignored rather than counted as misses.
        if (v.getId() == R.id.relativeLayout) {
            return;
        }

        if (acceptingTaps && !tapLocked) {
            tapLocked = true;
            // The timer is stopped first so it cannot also end this round as a timeout.
            timer.cancel();
            roundEnded = true;
            TextView selectedTextView = textViews.get(selectedIndex);
            selectedTextView.setTextColor(ColorUtils.greenBg);

            if (v instanceof CardView) {
                // Each card holds exactly one TextView at child 0, so comparing it with the
                // target's view identifies a correct tap.
                if (selectedTextView == (TextView) ((ViewGroup) v).getChildAt(0)) {
                    // The score is the tick count at the moment of the tap; fewer ticks mean a
                    // faster round and more stars.
                    roundScores.put(currentRound, elapsedTicks);
                    onCorrectTap();
                    return;
                } else {
                    ((CardView) v).setCardBackgroundColor(ColorUtils.redBg);
                }
            }

            acceptingTaps = false;
            animateWrongTap();
        }
    }

    private void advanceRound() {
        currentRound++;
        // Hides the wrong marker left over from a failed attempt before the round is retried.
        wrongView.setVisibility(View.INVISIBLE);
        // Taps stay locked through the intro until nextRound() has laid out the cards and started
        // the timer.
        tapLocked = true;
        acceptingTaps = true;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level276_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // maxTime is read by startProgressTimer in nextRound, so it has to be set here first.
            maxTime = roundTime1;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level276_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTime2;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level276_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTime3;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level276_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTime4;
        }
        // Computed after currentRound is incremented, so the text names the round about to be
        // played.
        roundText = getRoundText();
        tapToContinueView.setText("");
        canContinue = false;
    }

    private void restoreSelectedAnimation() {
        if (selectedAnimator != null) {
            try {
                TextView textView = textViews.get(selectedIndex);
                textView.setTextColor(ColorUtils.textColorPrimary);
                selectedAnimator.cancel();
                // A zero-duration animation to rotation 0 puts the view upright at once; the
                // cancel afterwards stops the animator.
                selectedAnimator = ObjectAnimator.ofFloat(textView, "rotation", 0f);
                selectedAnimator.setDuration(0);
                selectedAnimator.start();
                selectedAnimator.cancel();
            } catch (Throwable t) {
                Logger.logException(t, "Exception in restoreSelectedAnimation:");
            }
        }
    }

    private void setCardsVisibility(int visible) {
        for (TextView t : textViews) {
            t.setVisibility(visible);
            ((CardView) t.getParent()).setCardBackgroundColor(ColorUtils.white);
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            tapToContinueView.setText("");
            // The time-up message is used once and the flag is cleared, so a later wrong tap gets
            // the normal failure text.
            if (timeUpFlag) {
                ruleText = getString(R.string.time_is_up);
                timeUpFlag = false;
            } else {
                ruleText = getString(R.string.level62_failed);
            }

            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level35Fragment setFailedScreen");
        }
    }

    private void initViews() {
        // The pixel dimension is divided by screen density and truncated to a whole number, then
        // used as the SP base size. For example, 48 px at density 2 gives 24.
        cardTextSize = (int) (getResources().getDimension(R.dimen.level35_card_text_size) / getResources().getDisplayMetrics().density);

        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        totalRounds = 4;
        delay = 10000;

        LinearLayout mainLayout = rootView.findViewById(R.id.linearLayout1);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        textViews = new ArrayList<>(84);
        cardViews = new ArrayList<>(84);
        @ColorInt final int color = ColorUtils.white;
        Activity activity = getActivity();
        int margins = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        // Builds 12 equal-height rows of 7 equal-width cards: 84 cards in all, matching the 0..83
        // index range. Card (row i, column j) is at index i * 7 + j in both lists.
        for (int i = 0; i < 12; i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            param.weight = 1;
            linearLayout.setLayoutParams(param);

            for (int j = 0; j < 7; j++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10);
                cardView.setCardBackgroundColor(color);
                TextView textView = new TextView(activity);
                textView.setText("\u25fe");
                textView.setTypeface(AppPreferences.font);

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;
                cardParams.setMargins(margins, margins, margins, margins);
                cardParams.gravity = Gravity.CENTER;

                cardView.setLayoutParams(cardParams);
                textView.setTextColor(ColorUtils.colorAccent);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);

                cardView.addView(textView);
                // Every card shares this fragment's onClick, which tells cards apart by their
                // child TextView.
                cardView.setOnClickListener(this);

                textViews.add(textView);
                linearLayout.addView(cardView);
                cardViews.add(cardView);
            }
            mainLayout.addView(linearLayout);
        }
        random = new Random();

        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only once and kept in rootView; later calls reuse it and only
        // reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 276;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level153, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    public int randomInt(int min, int max) {
        // Inclusive on both ends: randomInt(62, 90) calls nextInt(29), giving 62..90.
        return random.nextInt((max - min) + 1) + min;
    }

    private void styleTextViews(int minPercent, int maxPercent) {
        for (TextView textView : textViews) {
            // Each card gets its own percentage. For example, 73 in the range 65..88 sets the
            // glyph to 0.73 of cardTextSize.
            float sizeFactor = randomInt(minPercent, maxPercent) / 100f;
            textView.setTextColor(ColorUtils.textColorPrimary);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFactor * cardTextSize);
        }
    }
}
