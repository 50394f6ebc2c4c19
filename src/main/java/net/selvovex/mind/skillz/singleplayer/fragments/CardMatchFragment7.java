/*
 * Runs a timed four-round card game: each round fills a grid with pairs of images plus one
 * unpaired image, and the player must tap the unpaired card before the tick count reaches the
 * round's limit. startRound calls prepareRound to pick the grid size, time limit and deck, then
 * passes the intro text to callback.showMessage. nextRound builds the grid, deals the images and
 * starts a Timer that counts ticks. onClick records the elapsed ticks and advances on a correct
 * tap; a wrong tap or a timeout ends the round through animateWrong, after which one more tap
 * shows the failure screen. Scores in roundScores feed calculateStars after the last round.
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
import android.view.ViewGroup.LayoutParams;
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationBuilder;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CardMatchFragment7 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Translucent overlay colors painted on the frame behind a card: the first marks a wrongly
     * tapped card, the second marks the card that should have been tapped.
     */
    private final static int highlightWrongColor = Color.parseColor("#99F44336");
    private final static int highlightRightColor = Color.parseColor("#998BC34A");

    /**
     * Per-round time limits in ticks: a millisecond budget divided by tickInterval, which
     * startTimer uses as the Timer period in milliseconds. With a 100 ms tick, round 1 would allow
     * 150 ticks.
     */
    private final int level1Time = 15000 / tickInterval;
    private final int level2Time = 22500 / tickInterval;
    private final int level3Time = 31500 / tickInterval;
    private final int level4Time = 41000 / tickInterval;

    /**
     * Card views of the current grid; assignCardImages shuffles this list, so an index no longer
     * matches a grid position.
     */
    private ArrayList<RImageView> cards;
    private List<Integer> allImageRes;
    /**
     * Images dealt in the current round; index 0 is always the unpaired image and every later
     * image appears twice.
     */
    private List<Integer> deckImageRes;
    private int correctImageRes;

    private int rows;
    private int columns;

    private TextView hintText;
    /**
     * Becomes true only after the wrong-answer animation finishes, so taps made during the
     * animation cannot open the failure screen early.
     */
    private boolean canContinue;
    private Timer timer;
    /**
     * Set by the timeout path so that showFailedScreen can choose the time-up message instead of
     * the wrong-card message.
     */
    private boolean timeUp;

    /**
     * Ends the round, paints the correct card's frame green and the wrongly tapped card's frame
     * red, then bounces in wrongView and finally shows the tap-to-continue hint.
     */
    private void animateWrong(int wrongImageRes) {

        try {
            if (!isAdded()) {
                return;
            }

            // Setting roundEnded first makes the running timer task cancel itself on its next
            // tick, and it routes later taps in onClick to the continue branch.
            roundEnded = true;
            for (RImageView card : cards) {
                if (card.getBackgroundImageRes() == correctImageRes) {
                    // highlight the card that should have been tapped
                    ((View) card.getParent()).setBackgroundColor(highlightRightColor);
                } else if (card.getBackgroundImageRes() == wrongImageRes) {
                    ((View) card.getParent()).setBackgroundColor(highlightWrongColor);
                }

            }

            // Raised above the card grid so the bounce animation is drawn on top of the cards.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {
                        if (!isAdded()) {
                            return;
                        }

                        hintText.setText(getString(R.string.level33_tap_to_continue));
                        AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500);
                        builder.playOn(hintText);

                        // Continuing is only allowed while the fragment is still attached to an
                        // activity, because showFailedScreen needs one to load strings.
                        if (getActivity() == null) {
                            canContinue = false;
                        } else {
                            canContinue = true;
                        }

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }

                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
        }

    }

    /**
     * Rebuilds the grid as a vertical stack of rows, each holding one clickable FrameLayout per
     * column with a card view as its only child.
     */
    private void buildCards() {

        final Activity activity = getActivity();
        final LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClickable(false);
        layout.removeAllViews();

        if (cards != null) {
            cards.clear();
        }

        cards = new ArrayList<>(rows * columns);

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);

        for (int i = 0; i < rows; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // A weight of 1 on each row gives every row an equal share of the height; the same
            // weight on each cell splits each row's width evenly.
            layoutParams.weight = 1;
            rowLayout.setLayoutParams(layoutParams);

            for (int j = 0; j < columns; j++) {
                FrameLayout frameLayout = new FrameLayout(activity);
                frameLayout.setClickable(true);

                RImageView cardView = new RImageView(activity);
                // The card itself is not clickable, so the tap goes to its frame; onClick depends
                // on this when it reads child 0 of the tapped FrameLayout.
                cardView.setClickable(false);
                cardView.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(margin, margin, margin, margin);
                params.gravity = Gravity.CENTER;
                frameLayout.setLayoutParams(params);

                frameLayout.addView(cardView);
                frameLayout.setOnClickListener(this);

                cards.add(cardView);
                rowLayout.addView(frameLayout);

            }

            layout.addView(rowLayout);
        }

    }

    /**
     * Shuffling the card list and then dealing the deck in order places the images at random grid
     * positions. The deck size must equal the card count: a 3x3 grid gets 1 + 2*4 = 9 images.
     */
    private void assignCardImages() {

        Collections.shuffle(cards);

        correctImageRes = deckImageRes.get(0);

        for (int i = 0; i < cards.size(); i++) {
            RImageView cardView = cards.get(i);
            cardView.setImageResource(deckImageRes.get(i));
        }

    }

    /**
     * Sets up the 21-image pool and the shared views and state once per root view. The largest
     * round, 7x5, needs 1 + 17 = 18 distinct images, so indices 0 to 17 of the shuffled pool are
     * used.
     */
    private void initViews() {

        allImageRes = new ArrayList<>();
        allImageRes.add(R.drawable.ic_l78_1);
        allImageRes.add(R.drawable.ic_l78_2);
        allImageRes.add(R.drawable.ic_l78_3);
        allImageRes.add(R.drawable.ic_l78_4);
        allImageRes.add(R.drawable.ic_l78_5);
        allImageRes.add(R.drawable.ic_l78_6);
        allImageRes.add(R.drawable.ic_l78_7);
        allImageRes.add(R.drawable.ic_l78_8);
        allImageRes.add(R.drawable.ic_l78_9);
        allImageRes.add(R.drawable.ic_l78_10);

        allImageRes.add(R.drawable.ic_l78_11);
        allImageRes.add(R.drawable.ic_l78_12);
        allImageRes.add(R.drawable.ic_l78_13);
        allImageRes.add(R.drawable.ic_l78_14);
        allImageRes.add(R.drawable.ic_l78_15);
        allImageRes.add(R.drawable.ic_l78_16);
        allImageRes.add(R.drawable.ic_l78_17);
        allImageRes.add(R.drawable.ic_l78_18);
        allImageRes.add(R.drawable.ic_l78_19);
        allImageRes.add(R.drawable.ic_l78_20);

        allImageRes.add(R.drawable.ic_l78_21);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        hintText = (TextView) rootView.findViewById(R.id.hint_textView);
        AppUtils.TextViewUtils.applyAppTypeface(hintText);

        deckImageRes = new ArrayList<>();

        // Scores are keyed by round number, 1 to 4.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Passed to callback.showMessage in startRound as the display delay of the intro message.
        delay = 10000;
        random = new Random();

        // a tap anywhere continues once the round has ended
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

    }

    /**
     * Advances currentRound before choosing settings, which is why restartRound steps it back to
     * replay a round. A round number outside 1 to 4 keeps the previous grid size and time limit.
     */
    private void prepareRound() {
        currentRound++;
        ruleText = getString(R.string.level86_rule_single);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        deckImageRes.clear();

        // Reshuffling the pool each round gives each round a different unpaired image and a
        // different set of paired images.
        Collections.shuffle(allImageRes);

        if (currentRound == 1) {
            rows = 3;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = level1Time;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = level2Time;
            rows = 5;
            columns = 3;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = level3Time;
            rows = 5;
            columns = 5;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = level4Time;
            rows = 7;
            columns = 5;
        }

        // the first image is the only one without a pair, all others appear twice
        deckImageRes.add(allImageRes.get(0));

        // Every grid has an odd cell count, so integer division yields the number of pairs: 5x5 =
        // 25 gives 12 pairs, and with the single image that makes 25 deck entries.
        for (int i = 0; i < (rows * columns / 2); i++) {
            deckImageRes.add(allImageRes.get(i + 1));
            deckImageRes.add(allImageRes.get(i + 1));
        }

        roundText = getRoundText();
        hintText.setText(null);
        canContinue = false;
    }

    /**
     * Builds the failure texts and hands them to callback.showFailed; it runs only when the player
     * taps after animateWrong has finished.
     */
    private void showFailedScreen() {

        try {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            headerText = getString(R.string.oops_try_again);
            // timeUp is reset here so that a later failure caused by a wrong tap shows the
            // wrong-card message.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level6_you_tapped_wrong_card);
            }
            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch (Throwable t) {
            Logger.logException(t, "Level72Fragment setFailedScreen");
        }

    }

    /**
     * Starts counting from the given tick, with the progress bar scaled to maxTime. Any earlier
     * Timer is cancelled first so that only one task advances elapsedTicks.
     */
    private void startTimer(int tick) {
        elapsedTicks = tick;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This check runs on the Timer thread every period, so ending the round elsewhere
                // stops the count within one tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // On reaching the limit, the task stops itself and hands the timeout to the UI
                // thread, because animateWrong changes views.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (!roundEnded) {

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap can end the
                                    // round between posting this runnable and running it.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        timeUp = true;
                                        // Android resource ids are never -1, so no card is marked
                                        // as the wrong card and only the correct card is
                                        // highlighted.
                                        animateWrong(-1);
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
        // Pausing this level counts as a failure, so the failure screen is shown with the current
        // round text.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Stars compare the total ticks used over all four rounds with the sum of their limits.
        // For example, limits of 150+225+315+410 = 1100 ticks put the thresholds at 385 and 495,
        // so a total of 400 ticks earns 4 stars.
        int targetTime = level1Time + level2Time + level3Time + level4Time;
        int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        // One star is the floor for a total at or above 92% of the limits.
        starCount = 1;
        if (currentTime < targetTime * 0.35) {
            starCount = 5;
        } else if (currentTime < targetTime * 0.45) {
            starCount = 4;
        } else if (currentTime < targetTime * 0.75) {
            starCount = 3;
        } else if (currentTime < targetTime * 0.92) {
            starCount = 2;
        }

    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * On tryAgain, the count is stepped back so the ++ in prepareRound replays the same round.
     * Otherwise, it is reset so play restarts at round 1.
     */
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
        // Only prepares settings and shows the intro message; the grid and timer are set up later
        // by nextRound.
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        try {

            // The order matters: the new card list must exist before assignCardImages shuffles it,
            // and roundEnded must be cleared before the timer starts, because the task cancels
            // itself while it is set.
            buildCards();
            assignCardImages();
            roundEnded = false;
            startTimer(0);

        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level72Fragment", true);
        }

    }

    /**
     * Records 35% of the round's limit, the five-star threshold used by calculateStars, as if the
     * round had been finished that fast.
     */
    @Override
    public void passRoundWithMaximum() {

        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (level1Time * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (level2Time * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (level3Time * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (level4Time * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }

    }

    @Override
    public void onRelease() {
        // Drops the callback and card references and marks the round ended, so a pending timer
        // task cancels itself instead of touching released views.
        releaseViews();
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

        // Stopping the level also stops the tick count, so no timeout fires while the level is
        // stopped.
        if (timer != null) {
            timer.cancel();
        }

    }

    @Override
    public void onClick(View v) {

        // Once a round has ended, a tap on the grid or the background only acts after the
        // wrong-answer animation has set canContinue.
        if (roundEnded) {
            // show failed screen
            if (canContinue) {
                showFailedScreen();
            }
        } else {

            // Only card frames are handled here; a tap on the background layout during play falls
            // through and is ignored.
            if (v instanceof FrameLayout) {
                RImageView cardView = (RImageView) ((FrameLayout) v).getChildAt(0);
                int cardImageRes = cardView.getBackgroundImageRes();
                if (cardImageRes == correctImageRes) {
                    //correct choice

                    timer.cancel();
                    roundEnded = true;
                    // The score is the number of ticks used, so lower is better in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);

                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    // Passing the tapped image lets animateWrong paint this card's frame red
                    // alongside the correct one.
                    animateWrong(cardImageRes);
                }
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Fields and views are set up only on the first call; later calls reuse the same rootView
        // but still reset the progress bar and reapply the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 86;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level86, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;

    }

}
