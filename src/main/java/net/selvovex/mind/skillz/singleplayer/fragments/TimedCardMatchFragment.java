/*
 * Runs a four-round timed level on a 5 by 3 grid of image cards, where the player must tap the one
 * card whose image maps to the time string in the round's rule text. onCreateView builds the views
 * and grid once; startRound picks a new target through prepareNextRound and hands the rule text to
 * the callback, and nextRound reshuffles the cards and starts a Timer that counts ticks into the
 * progress bar. A correct tap stores the tick count as that round's score and either starts the
 * next round or, after round four, computes stars. A wrong tap or running out of time tints the
 * cards and plays the wrong animation, then waits for one more tap that reports failure. The
 * roundEnded flag, read by both the UI thread and the timer thread, gates input and stops the
 * timer.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class TimedCardMatchFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * All fifteen target images. Reshuffled each round; index 0 becomes the target and index i is
     * drawn on card i, so its size must equal the card count.
     */
    private List<Integer> imageResIds;

    /**
     * Resource id of this round's target, compared against the tapped card's background resource.
     */
    private int correctImageRes;

    private int rowCount;
    private int columnCount;
    /**
     * The grid's image views, held apart from their FrameLayout parents so they can be shuffled
     * and repainted without touching the layout.
     */
    private ArrayList<RImageView> cards;

    /**
     * Per-round time limits in ticks, not milliseconds; integer division truncates. For example a
     * 250 ms tick gives 60, 90, 126 and 164.
     */
    private final int limitRound1, limitRound2, limitRound3, limitRound4;

    private TextView hintTextView;

    /**
     * Set only when the timer runs out, read and cleared by showFailedScreen to choose the "time
     * is up" text over the wrong-image text.
     */
    private boolean timeUp;

    private Timer timer;

    /**
     * Translucent tints laid over the tapped wrong card and over the correct card when a round is
     * lost.
     */
    private static final int wrongColor = Color.parseColor("#99F44336");
    private static final int correctColor = Color.parseColor("#998BC34A");

    /**
     * Maps each image resource to the time string shown in the rule text for that image.
     */
    private final Map<Integer, String> timeTexts;
    /**
     * True only after the wrong-answer animation has finished; until then taps on an ended round
     * are ignored.
     */
    private boolean inputEnabled;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level counts as a failure, since the timer cannot be resumed.
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }

    public TimedCardMatchFragment() {
        // Limits grow each round, from 15 s up to 41 s, converted to ticks.
        limitRound1 = 15 * 1000/tickInterval;
        limitRound2 = (22 * 1000 + 500)/tickInterval;
        limitRound3 = (31 * 1000 + 500) /tickInterval;
        limitRound4 = 41 * 1000 /tickInterval;
        timeTexts = new HashMap<>();
    }

    @Override
    public void calculateStars() {
        // Both sums are tick counts. All four rounds must already be stored in
        // roundScores. With a 100 ms tick the total is 1100, so under 385 ticks earns 5 stars,
        // under 495 earns 4, under 825 earns 3, under 1012 earns 2, and anything else earns 1.
        int maxTotalTicks = limitRound1 + limitRound2 + limitRound3 + limitRound4;
        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        // Starts at the lowest rating; each threshold below is checked in order, so the first one
        // met wins.
        starCount = 1;
        if(totalTicks < 0.35 * maxTotalTicks) {
            starCount = 5;
        } else if(totalTicks < 0.45 * maxTotalTicks) {
            starCount = 4;
        } else if(totalTicks < 0.75 * maxTotalTicks) {
            starCount = 3;
        } else if(totalTicks < 0.92 * maxTotalTicks) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star run gets the praise message; every other rating is told to be faster.
        if(starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareNextRound increments currentRound, so stepping it back first replays the same
            // round; resetting to 0 restarts from round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Target and texts must be chosen before the callback shows the rule, since the message
        // uses them.
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Cards are repainted and the timer restarts from zero only here, so the round's clock
            // does not run while the rule message is shown.
            shuffleCards();
            roundEnded = false;
            startTimer(0);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level72Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        // Stores 35% of the round's limit, truncated. With limits 150, 225, 315 and 410 this gives
        // 52, 78, 110 and 143, summing to 383, under the 385 five-star cut.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (limitRound1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (limitRound2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (limitRound3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (limitRound4 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // With roundEnded set, any pending timer tick cancels itself instead of touching released
        // views.
        callback = null;
        roundEnded = true;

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

    @Override
    public void onClick(View view) {
        // Once a round has ended, the next tap anywhere reports failure, but only after the wrong
        // animation has enabled input. Taps on the outer layout reach here as well.
        if (roundEnded) {
            if(inputEnabled) {
                showFailedScreen();
            }
            return;
        }
        // Only card frames carry a game answer; other clicked views are ignored while the round is
        // live.
        if (view instanceof FrameLayout) {
            RImageView child = (RImageView) ((FrameLayout) view).getChildAt(0);
            int tappedRes = child.getBackgroundImageRes();
            if (tappedRes == correctImageRes) {
                roundEnded = true;
                // Timer is cancelled before reading elapsedTicks so the stored score is the tick
                // count at the moment of the tap.
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                // After the last round all four scores are present, which calculateStars requires.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showWrongAnswer(tappedRes);
            }
        }
    }

    //Background MUST be same with tapped resource id.
    private void showWrongAnswer(final int tappedRes) {
        try {
            if (!isAdded()) {
                return;
            }

            // Ends the round so the timer stops and further taps go to the failure path.
            roundEnded = true;
            // The correct card is tinted green and the tapped one red; on timeout the tapped value
            // is -1 and is used only as a marker, not a real tap.
            for (RImageView card : cards) {
                if (card.getBackgroundImageRes() == correctImageRes) {
                    card.setColorFilter(correctColor);
                } else if (card.getBackgroundImageRes() == tappedRes) {
                    card.setColorFilter(wrongColor);
                }
            }
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        hintTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500L);
                        builder.playOn(hintTextView);
                        // If the fragment lost its activity during the animation, input stays off
                        // so no failure screen is requested.
                        if (getActivity() == null) {
                            inputEnabled = false;
                            return;
                        }
                        inputEnabled = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * Builds the grid of clickable cards, one image per cell.
     */
    private void buildCardGrid() {
        // A 5 by 3 grid gives fifteen cards, one for each image in imageResIds.
        rowCount = 5;
        columnCount = 3;
        final Activity activity = getActivity();
        LinearLayout mainLayout = rootView.findViewById(R.id.linearLayout1);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setClickable(false);
        // Clears any previous grid so rebuilding does not stack rows.
        mainLayout.removeAllViews();

        if (cards != null)
            cards.clear();

        cards = new ArrayList<>(rowCount * columnCount);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);
        FrameLayout cardFrame;
        for (int i = 0; i < rowCount; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Each row gets weight 1 so the five rows share the height equally.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);
            for (int j = 0; j < columnCount; j++) {
                cardFrame = new FrameLayout(activity);
                // The frame, not the image, takes the click; onClick reads the image back as child
                // 0.
                cardFrame.setClickable(true);
                RImageView imageView = new RImageView(activity);
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                // Weight 1 lets the three cards split each row's width equally.
                cardParams.weight = 1;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;

                cardFrame.setLayoutParams(cardParams);
                cardFrame.addView(imageView);
                cardFrame.setOnClickListener(this);
                cards.add(imageView);
                rowLayout.addView(cardFrame);
            }
            mainLayout.addView(rowLayout);
        }
    }

    /**
     * Shuffle cards, assign images onto them.
     */
    private void shuffleCards() {
        // Shuffling the view list changes which grid cell gets which image, on top of the image
        // list's own shuffle.
        Collections.shuffle(cards);
        for (int i = 0; i < cards.size(); i++) {
            RImageView card = cards.get(i);
            // Removes tints left from a lost round before the cards are reused.
            card.clearColorFilter();
            card.setImageResource(imageResIds.get(i));
            // Cards get fainter each round, making the target harder to spot; any round past 3
            // uses the faintest value.
            if (currentRound == 1) {
                card.setAlpha(0.6f);
            } else if (currentRound == 2) {
                card.setAlpha(0.4f);
            } else if (currentRound == 3) {
                card.setAlpha(0.2f);
            } else {
                card.setAlpha(0.12f);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across view recreation, so scores, views and the grid are set up
        // only on the first call.
        if (rootView == null) {
            this.initScores();
            levelNumber = 340;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level86, container, false);
            initViews();
        }

        // Progress is reset on every call, including when the cached root view is returned.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Fills the image to time table and the image list, then sets up the views.
     */
    private void initViews() {
        timeTexts.put(R.drawable.level39_1, "01:00");
        timeTexts.put(R.drawable.level39_2, "02:30");
        timeTexts.put(R.drawable.level39_3, "03:00");
        timeTexts.put(R.drawable.level39_4, "04:00");
        timeTexts.put(R.drawable.level39_5, "04:25");
        timeTexts.put(R.drawable.level39_6, "05:03");
        timeTexts.put(R.drawable.level39_7, "06:10");
        timeTexts.put(R.drawable.level39_8, "07:12");
        timeTexts.put(R.drawable.level39_9, "08:09");
        timeTexts.put(R.drawable.level39_10, "08:19");
        timeTexts.put(R.drawable.level39_11, "09:15");
        timeTexts.put(R.drawable.level39_12, "09:31");
        timeTexts.put(R.drawable.level39_13, "09:41");
        timeTexts.put(R.drawable.level39_14, "10:13");
        timeTexts.put(R.drawable.level39_15, "10:59");

        imageResIds = new ArrayList<>();
        imageResIds.add(R.drawable.level39_1);
        imageResIds.add(R.drawable.level39_2);
        imageResIds.add(R.drawable.level39_3);
        imageResIds.add(R.drawable.level39_4);
        imageResIds.add(R.drawable.level39_5);
        imageResIds.add(R.drawable.level39_6);
        imageResIds.add(R.drawable.level39_7);
        imageResIds.add(R.drawable.level39_8);
        imageResIds.add(R.drawable.level39_9);
        imageResIds.add(R.drawable.level39_10);
        imageResIds.add(R.drawable.level39_11);
        imageResIds.add(R.drawable.level39_12);
        imageResIds.add(R.drawable.level39_13);
        imageResIds.add(R.drawable.level39_14);
        imageResIds.add(R.drawable.level39_15);

        wrongView = rootView.findViewById(R.id.viewWrong);

        hintTextView = rootView.findViewById(R.id.hint_textView);
        AppUtils.TextViewUtils.applyAppTypeface(hintTextView);

        // Keyed by round number 1 to 4, holding the ticks each round took.
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Passed to the callback's showMessage along with the round texts.
        delay = 10 * 1000;
        random = new Random();

        // Lets a tap outside the cards reach onClick, which on an ended round opens the failure
        // screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

        buildCardGrid();
    }

    /**
     * Advances to the next round, picks the target image and prepares the round texts.
     */
    private void prepareNextRound() {
        currentRound++;
        Collections.shuffle(imageResIds);

        // After shuffling, the first image becomes the target; shuffleCards later draws the list
        // in this same order onto the cards.
        correctImageRes = imageResIds.get(0);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        // The rule shows the target's time string, so the player must find the image that matches
        // it.
        ruleText = getString(R.string.level301_rule, timeTexts.get(correctImageRes));
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = limitRound1;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = limitRound2;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = limitRound3;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = limitRound4;
        }
        roundText = getRoundText();
        hintTextView.setText(null);
        // Blocks the failure path until a later wrong answer re-enables it.
        inputEnabled = false;
    }

    private void showFailedScreen() {
        try {
            if (getActivity() != null && isAdded()) {
                headerText = getString(R.string.oops_try_again);
                // timeUp is cleared here so a later wrong tap does not reuse the timeout text.
                if (timeUp) {
                    ruleText = getString(R.string.time_is_up);
                    timeUp = false;
                } else {
                    ruleText = getString(R.string.you_tapped_wrong_image);
                }
                // No tap-to-continue text is passed for the failure message.
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(
                        headerText,
                        ruleText,
                        tapToContinueText,
                        roundText
                );
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level72Fragment setFailedScreen");
        }
    }

    private void startTimer(int currentTicks) {
        // Score counting restarts from the given tick; nextRound always passes 0.
        this.elapsedTicks = currentTicks;
        progressBar.setMax(maxTime);
        // Cancels any earlier timer so only one task ever counts ticks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Runs on the Timer's own thread, first at once and then every tickInterval milliseconds,
        // so the first run already counts tick 1.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Once the limit is reached the task stops itself and timeout handling moves to
                // the UI thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                }
                if (elapsedTicks >= maxTime) {
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a correct tap may
                                    // have ended the round after the timer's check but before this
                                    // runs.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        timeUp = true;
                                        //Timed out!
                                        showWrongAnswer(-1);
                                    }
                                }
                            });
                        } else {
                            cancel();
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

}
