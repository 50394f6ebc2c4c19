/*
 * Runs a four-round timed level: each round fills a grid with pairs of identical images plus one
 * unpaired image, and the player must tap the unpaired card. startRound prepares the grid size,
 * time limit and image list, then asks the callback to show the intro message; nextRound builds
 * the grid, deals the images and starts a background Timer that advances the progress bar. A
 * correct tap stores the elapsed ticks as that round's score and either starts the next round or
 * computes stars after the last round. A wrong tap or a timeout highlights the answer, and once
 * its animation ends the next tap shows the failure screen. The roundEnded flag is read by taps,
 * the timer task and the UI callbacks, so an ended round ignores further card taps and timer
 * ticks.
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
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Level in which every card has a twin except one; the player has to find
 * the card without a pair before the time runs out.
 */
public class CardMatchFragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Time limits are milliseconds divided by tickInterval, so they are counted in timer ticks,
     * the same unit as elapsedTicks, the progress bar maximum and the stored round scores.
     */
    private final int round1Time = 14000 / tickInterval;
    private final int round2Time = 26500 / tickInterval;
    private final int round3Time = 35500 / tickInterval;
    private final int round4Time = 46000 / tickInterval;

    /**
     * Translucent overlays painted on a card's frame, not on the image, so the picture stays
     * visible under the color.
     */
    private final static int WRONG_COLOR = Color.parseColor("#99F44336");
    private final static int CORRECT_COLOR = Color.parseColor("#998BC34A");
    private List<Integer> allImageRes;
    private List<Integer> cardImages;
    private ArrayList<RImageView> cards;
    private int correctImageRes;
    private TextView hintText;
    /**
     * Set only after the highlight animation finishes; until then a tap on an ended round does
     * nothing, which keeps the failure screen from appearing mid-animation.
     */
    private boolean readyToAdvance;
    /**
     * Tells showFailedScreen which message to show; it is reset there so a later wrong-tap failure
     * does not reuse the timeout text.
     */
    private boolean timedOut;

    private int columns;
    private int rows;

    private java.util.Timer timer;

    /**
     * Ends the round and marks the result: the unpaired card turns green and every card whose
     * image equals wrongImage turns red, so both twins of a wrongly tapped pair are marked. The
     * timeout path passes -1 so that no card is marked red.
     */
    private void highlightAnswer(int wrongImage) {
        try {
            if(!isAdded()) return;
            roundEnded = true;

            for (RImageView card : cards) {
                if (card.getBackgroundImageRes() == correctImageRes) {
                    View parentView = (View) card.getParent();
                    parentView.setBackgroundColor(CORRECT_COLOR);
                } else if (card.getBackgroundImageRes() == wrongImage) {
                    View parentView = (View) card.getParent();
                    parentView.setBackgroundColor(WRONG_COLOR);
                }
            }

            // Raised above the grid before the bounce animation, so it draws over the colored
            // cards.
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (isAdded()) {
                            hintText.setText(getString(R.string.level33_tap_to_continue));

                            AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                            animationBuilder.duration(1500L);
                            animationBuilder.playOn(hintText);

                            // If the fragment has lost its activity by the time the animation
                            // ends, taps stay disabled.
                            if (getActivity() == null) {
                                readyToAdvance = false;
                                return;
                            }

                            readyToAdvance = true;
                        }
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
     * Rebuilds the grid from scratch each round: rows are equal-weight horizontal layouts and each
     * cell is an equal-weight clickable FrameLayout holding one RImageView, so every cell gets the
     * same share of the space.
     */
    private void buildCardGrid() {
        LinearLayout mainView = rootView.findViewById(R.id.linearLayout1);
        mainView.setOrientation(LinearLayout.VERTICAL);
        mainView.setClickable(false);
        // Removes the previous round's grid, which may have a different size (3x3 in round 1, 5x3
        // later).
        mainView.removeAllViews();

        if (this.cards != null) {
            cards.clear();
        }
        cards = new ArrayList<>((rows * columns));

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);

        Activity activity = getActivity();

        for (int i = 0; i < rows; i++) {
            LinearLayout newRow = new LinearLayout(activity);
            newRow.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            newRow.setLayoutParams(params);

            for (int j = 0; j < columns; j++) {
                FrameLayout frame = new FrameLayout(activity);
                frame.setClickable(true);

                ImageView imageView = new RImageView(activity);
                // The image is not clickable, so a tap reaches its frame, whose listener is this
                // fragment; onClick then reads the image as the frame's first child.
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                imageViewParams.weight = 1f;
                imageViewParams.setMargins(margin, margin, margin, margin);
                imageViewParams.gravity = Gravity.CENTER;

                frame.setLayoutParams(imageViewParams);
                frame.addView(imageView);
                frame.setOnClickListener(this);

                cards.add((RImageView) imageView);
                newRow.addView(frame);
            }
            mainView.addView(newRow);
        }
    }


    /**
     * The card views are shuffled rather than the images, so assigning cardImages in order puts
     * the unpaired image (index 0) and each pair at random grid positions. cardImages must hold at
     * least as many entries as there are cards; prepareRound builds it with exactly rows*columns
     * entries.
     */
    private void dealCards() {
        Collections.shuffle(cards);
        correctImageRes = cardImages.get(0);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setImageResource(cardImages.get(i));
        }
    }

    /**
     * Runs once per inflated root view. The pool holds 18 image resources, more than the 8
     * distinct images the largest round needs.
     */
    private void initViews() {
        allImageRes = new ArrayList<>();
        allImageRes.add(R.drawable.ic_level247_r1_i1_1);
        allImageRes.add(R.drawable.ic_level247_r1_i1_2);
        allImageRes.add(R.drawable.ic_level247_r1_i2_1);
        allImageRes.add(R.drawable.ic_level247_r1_i2_2);
        allImageRes.add(R.drawable.ic_level247_r1_i2_4);
        allImageRes.add(R.drawable.ic_level247_r2_i1_1);
        allImageRes.add(R.drawable.ic_level247_r2_i1_4);
        allImageRes.add(R.drawable.ic_level247_r2_i2_1);
        allImageRes.add(R.drawable.ic_level247_r2_i2_2);
        allImageRes.add(R.drawable.ic_level247_r3_i1_1);
        allImageRes.add(R.drawable.ic_level247_r3_i1_4);

        allImageRes.add(R.drawable.level209_r2_i3_2);
        allImageRes.add(R.drawable.level209_r3_i1_1);
        allImageRes.add(R.drawable.level209_r3_i1_2);
        allImageRes.add(R.drawable.level209_r3_i2_1);
        allImageRes.add(R.drawable.level209_r3_i2_2);
        allImageRes.add(R.drawable.level209_r3_i3_1);
        allImageRes.add(R.drawable.level209_r3_i3_2);

        wrongView = rootView.findViewById(R.id.viewWrong);
        hintText = rootView.findViewById(R.id.hint_textView);
        TextViewUtils.applyAppTypeface(hintText);
        cardImages = new ArrayList<>();

        // Keys are round numbers 1 to 4; each value is the tick count at which that round was
        // solved.
        roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        // Passed to callback.showMessage with each round's intro text.
        delay = 10000;

        random = new Random();

        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Advances currentRound and sets the grid size, time limit and header for it. Round 1 is 3x3,
     * while rounds 2 to 4 are 5x3 with longer limits; any other round number keeps the previous
     * grid size and limit.
     */
    private void prepareRound() {
        currentRound++;
        ruleText = getString(R.string.level86_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        cardImages.clear();
        // Shuffling the pool each round gives a new unpaired image and new pairs.
        Collections.shuffle(allImageRes);
        if (currentRound == 1) {
            rows = 3;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = round1Time;
        } else if (currentRound == 2) {

            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;

            rows = 5;
            columns = 3;
        } else if (currentRound == 3) {

            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;

            rows = 5;
            columns = 3;
        } else if (currentRound == 4) {

            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;

            rows = 5;
            columns = 3;
        }


        //the single card without a pair is the one to find
        cardImages.add(allImageRes.get(0));

        //populate with pairs
        for(int i=0;i<rows*columns/2;i++){
            cardImages.add(allImageRes.get(i+1));
            cardImages.add(allImageRes.get(i+1));
        }


        roundText = getRoundText();

        hintText.setText(null);

        readyToAdvance = false;
    }

    /**
     * Builds the failure message from timedOut and hands it to the callback, with no
     * tap-to-continue text.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() == null || !isAdded()) return;
            headerText = getString(R.string.oops_try_again);

            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level6_you_tapped_wrong_card);
            }
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level72Fragment setFailedScreen");
        }
    }

    /**
     * Starts counting from the given tick on a java.util.Timer thread, one tick per tickInterval
     * milliseconds. The task keeps a local reference to its own Timer so it cancels that instance
     * even if the field has since been reassigned by a newer round.
     */
    private void startTimer(int elapsed) {
        elapsedTicks = elapsed;
        progressBar.setMax(maxTime);
        final Timer roundTimer = new Timer();
        timer = roundTimer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops ticking once a tap has ended the round or the level is stopped; this is
                // also how onRelease halts a running timer.
                if (roundEnded || isStopped) {
                    roundTimer.cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    //TIMEOUT
                    roundTimer.cancel();
                    // The timeout is handed to the UI thread, and roundEnded is checked again
                    // there because a tap may end the round between the tick and the posted
                    // runnable.
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded){
                                        roundEnded = true;
                                        timedOut = true;
                                        highlightAnswer(-1);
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
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing is not allowed in this level, so a blocked pause is reported as a failure.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Compares total solve ticks over all four rounds with the sum of their limits. With limit sum
     * T, a total under 0.35T gives 5 stars, under 0.45T gives 4, under 0.75T gives 3, under 0.92T
     * gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int maxTime = round1Time + round2Time + round3Time + round4Time;

        int timeFinished = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if(timeFinished < 0.35*maxTime) starCount = 5;
        else if (timeFinished < 0.45*maxTime) starCount = 4;
        else if (timeFinished < 0.75*maxTime) starCount = 3;
        else if (timeFinished < 0.92*maxTime) starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) return getString(R.string.you_have_good_eye);
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // prepareRound increments currentRound, so stepping back first replays the same
                // round; otherwise it restarts from round 1.
                currentRound--;
            } else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only prepares and shows the round intro; the grid and timer are created in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        try {

            buildCardGrid();
            dealCards();

            roundEnded = false;
            startTimer(0);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level72Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int)(0.35*round1Time));
                else if (currentRound == 2)
                    roundScores.put(2, (int)(0.35*round2Time));
                else if (currentRound == 3)
                    roundScores.put(3, (int)(0.35*round3Time));
                else if (currentRound == 4)
                    roundScores.put(4, (int)(0.35*round4Time));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Makes any running timer task cancel itself on its next tick and turns taps into no-ops.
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

    /**
     * While a round is running, a tap on a card frame is judged by its image. After the round
     * ends, taps only matter once readyToAdvance is set, and then they open the failure screen. A
     * successful round advances directly, so this path follows only wrong taps and timeouts.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            if (readyToAdvance)
                showFailedScreen();
        } else if (v instanceof FrameLayout) {
            FrameLayout viewGroup = (FrameLayout) v;
            RImageView imageView = (RImageView) viewGroup.getChildAt(0);
            int clickedView = imageView.getBackgroundImageRes();
            if (clickedView == correctImageRes) {
                roundEnded = true;
                timer.cancel();
                // The score is the tick count at the moment of the correct tap; lower is better in
                // calculateStars.
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                highlightAnswer(clickedView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view hierarchy and scores are created only on first inflation; a later call reuses
        // rootView and only resets the progress bar and reapplies the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 275;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level86, container, false);
            initViews();
        }
        // Reset views here
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
