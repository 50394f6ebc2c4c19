/*
 * Runs a four-round timed level on a 3x3 grid of colored cards: eight cards form four same-color
 * pairs and one card has a color with no twin, which the player must tap. startRound calls
 * prepareRound to pick the round's colors and time limit and then asks the callback to show the
 * intro message; nextRound builds the grid, colors it and starts a background Timer that counts
 * ticks into elapsedTicks and the progress bar. A correct tap stores the elapsed ticks as the
 * round score and either moves on or, after the last round, computes stars. A wrong tap or a
 * timeout goes through animateWrong, and a later tap then opens the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.RCardView;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level130Fragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView hintTextView;
    /**
     * Pool of six color pairs whose two entries are the same color; each round shuffles it and
     * uses the first five.
     */
    private List<Pair<Integer, Integer>> colorPairs;
    private ArrayList<RCardView> cards;
    /**
     * Maps every palette color to its twin, which here is the color itself.
     */
    private HashMap<Integer, Integer> pairedColors;
    private int rows, columns;
    /**
     * The current round's card colors, with the single color at index 0 followed by the four
     * pairs.
     */
    private List<Integer> colors;
    /**
     * Set only by a timeout, so that showFailedScreen can tell "time is up" apart from a wrong
     * tap.
     */
    private boolean timeUp;
    /**
     * Gates tap-to-continue until the wrong-answer animation has finished and the fragment is
     * still attached to an activity.
     */
    private boolean canContinue;
    /**
     * The color of the one card without a twin; matching it is how onClick recognises a correct
     * tap.
     */
    private int correctColor;

    /**
     * Replaced on every startTimer call; cancelled on a correct tap, on stop and on release.
     */
    private Timer timer;

    /**
     * Limits are 18, 25.5, 34.5 and 46 seconds turned into ticks, because tickInterval is the
     * timer period in milliseconds; the integer division drops any remainder.
     */
    private final int timeLimitRound1 = 18000 / tickInterval;
    private final int timeLimitRound2 = 25500 / tickInterval;
    private final int timeLimitRound3 = 34500 / tickInterval;
    private final int timeLimitRound4 = 46000 / tickInterval;

    /**
     * Ends the round, rotates the correct card so the player sees it, then shows the wrong marker;
     * the hint and canContinue are set only once that animation ends.
     */
    @SuppressWarnings("deprecation")
    private void animateWrong(int color) {
        try {
            if(!isAdded()) {
                return;
            }
            // This also stops the timer, because its task cancels itself on the next tick once
            // roundEnded is true, and it makes onClick ignore further card taps.
            roundEnded = true;

            for (RCardView cardView : cards) {
                try {
                    int bgColor = cardView.getBgColor();
                    // Only the correct card is animated; the tapped card and its twin fall into
                    // the branches that do nothing.
                    if (bgColor == correctColor) {
                        cardView.startAnimation(createRotateAnimation());
                    } else if (bgColor == color) {
                        //do nothing
                    } else if (Integer.valueOf(bgColor).equals(pairedColors.get(color))) {
                        //do nothing
                    } else {
                        //do nothing
                    }
                }catch (Throwable t) {
                    Logger.logException(t, "animateWrong Level130");
                }
            }

            // Raised so the wrong marker draws above the card rows.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) {
                            return;
                        }
                        hintTextView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(hintTextView);
                        // A detached fragment leaves canContinue false, so later taps cannot open
                        // the failed screen.
                        if(getActivity() != null) {
                            canContinue = true;
                        } else {
                            canContinue = false;
                        }

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        }catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level130Fragment");
        }
    }

    /**
     * Rebuilds the whole grid each round: rows vertical LinearLayouts, each holding columns cards,
     * with every card added to cards in row-major order.
     */
    private void buildCardGrid() {
        LinearLayout linearLayoutParent = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayoutParent.setOrientation(LinearLayout.VERTICAL);

        linearLayoutParent.setClickable(false);

        // Old rows and cards are dropped so that repeated rounds do not stack grids.
        linearLayoutParent.removeAllViews();
        if (cards != null) {
            cards.clear();
        }
        cards = new ArrayList<>(rows * columns);
        int undisturbedWithColorSize = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        int cardElevation = AppUtils.ViewUtils.dpToPx(2);
        int cardCorner = AppUtils.ViewUtils.dpToPx(12);
        Activity activity = getActivity();
        for (int row = 0; row < rows; row++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // Weight 1 on every row, and on every card within its row, splits height and width
            // evenly across the grid.
            layoutParams.weight = 1;
            linearLayout.setLayoutParams(layoutParams);
            for (int col = 0; col < columns; col++) {
                RCardView cardView = new RCardView(activity);
                cardView.setClickable(true);

                cardView.setCardElevation(cardElevation);
                cardView.setRadius(cardCorner);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;


                params.setMargins(undisturbedWithColorSize, undisturbedWithColorSize, undisturbedWithColorSize, undisturbedWithColorSize);
                params.gravity = Gravity.CENTER;
                cardView.setLayoutParams(params);

                // Cards report taps to onClick, which compares the card's background color with
                // correctColor.
                cardView.setOnClickListener(this);

                cards.add(cardView);
                linearLayout.addView(cardView);
            }
            linearLayoutParent.addView(linearLayout);
        }

    }

    /**
     * Colors cards[i] with colors[i]; it needs colors to hold at least as many entries as there
     * are cards, which prepareRound ensures with 9 for 9.
     */
    private void assignCardColors() {
        // Only the list order is shuffled, not the views, so the single color lands on a random
        // grid position.
        Collections.shuffle(cards);

        // the first color is the one without a twin on the board
        correctColor = colors.get(0);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setCardBackgroundColor(colors.get(i));
        }
    }

    private static final int memorizerColor2 = Color.parseColor("#99F44336");
    private static final int distracterColor2 = Color.parseColor("#998BC34A");

    private void setupViews() {
        pairedColors = new HashMap<>();
        colorPairs = new ArrayList<>();

        colorPairs.add(new Pair<>(Color.parseColor("#F57F17"), Color.parseColor("#F57F17")));//yellow 900

        colorPairs.add(new Pair<>(Color.parseColor("#FBC02D"), Color.parseColor("#FBC02D"))); //yellow 700

        colorPairs.add(new Pair<>(Color.parseColor("#FF8F00"), Color.parseColor("#FF8F00")));//amber 800

        colorPairs.add(new Pair<>(Color.parseColor("#E65100"), Color.parseColor("#E65100")));//orange 900

        colorPairs.add(new Pair<>(Color.parseColor("#FFCC80"), Color.parseColor("#FFCC80")));//orange 200

        colorPairs.add(new Pair<>(Color.parseColor("#FFE082"), Color.parseColor("#FFE082")));//amber 100
        // Both puts are kept so that a lookup works from either side of a pair.
        for (Pair<Integer, Integer> colorPair : colorPairs) {
            pairedColors.put(colorPair.first, colorPair.second);
            pairedColors.put(colorPair.second, colorPair.first);//same color
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        hintTextView = (TextView) rootView.findViewById(R.id.hint_textView);
        AppUtils.TextViewUtils.applyAppTypeface(hintTextView);
        colors = new ArrayList<>();

        // Round scores are stored under keys 1 to 4, the round numbers.
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // Passed to callback.showMessage as the intro message delay.
        delay = 10000;
        random = new Random();
        // The background layout also routes taps to onClick, so after a wrong answer the player
        // can tap anywhere to continue.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Increments currentRound before choosing settings; restartRound relies on this by stepping
     * the counter back first.
     */
    private void prepareRound() {
        currentRound++;
        ruleText = getString(R.string.level130_rule);

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        colors.clear();

        // Shuffling the pool picks different colors, and a different single color, for each round.
        Collections.shuffle(colorPairs);
        // All rounds use a 3x3 grid; only the header and the time limit change.
        if (currentRound == 1) {
            rows = 3;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = timeLimitRound1;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimitRound2;
            rows = 3;
            columns = 3;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimitRound3;
            rows = 3;
            columns = 3;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimitRound4;
            rows = 3;
            columns = 3;
        }

        // one single color, then the remaining cards in matching pairs
        colors.add(colorPairs.get(0).first);
        // With 3x3, 9 / 2 is 4, so pairs 1 to 4 add eight colors after the single one from pair 0,
        // giving 9 colors; pair 5 is left out.
        for (int i=0;i < (rows * columns / 2); i++){
            colors.add(colorPairs.get(i + 1).first);
            colors.add(colorPairs.get(i + 1).second);
        }

        roundText = getRoundText();
        hintTextView.setText(null);
        // Reset so that a tap during the next round's intro cannot reach the failed screen.
        canContinue = false;
    }

    private void showFailedScreen() {
        try {
            if(getActivity() == null || !isAdded()) {
                return;
            }
            headerText = getString(R.string.oops_try_again);
            if (timeUp) {
                // Cleared after being read, so a later wrong tap is not reported as a timeout.
                timeUp = false;
                ruleText = getString(R.string.time_is_up);
            } else {
                ruleText = getString(R.string.level6_you_tapped_wrong_card);
            }
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level130Fragment setFailedScreen");
        }
    }

    /**
     * Counts ticks on a Timer thread from the given start; UI changes on timeout are posted back
     * to the activity's UI thread.
     */
    private void startTimer(final int elapsedTicks) {

        // The count starts from the given tick. nextRound always passes 0.
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        // Cancelling the old timer keeps only one task counting into elapsedTicks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            public void run() {
                // roundEnded or isStopped halts counting without ending the round a second time.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                Level130Fragment.this.elapsedTicks++;

                progressBar.setProgress(Level130Fragment.this.elapsedTicks);

                // Example: if maxTime is 180 ticks, the 180th tick fires the timeout.
                if (Level130Fragment.this.elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // when time's up
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    // Checked again on the UI thread because a correct tap may
                                    // have ended the round after the timer thread posted this
                                    // runnable.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        timeUp = true;
                                        // -1 stands for no tapped card; animateWrong still reveals
                                        // the correct one.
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
        // A paused round counts as a failure; the message says this level cannot be paused.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Example in milliseconds: the limits sum to 124000 ms, so under 43400 ms in total gives 5
        // stars, under 55800 gives 4, under 93000 gives 3, under 114080 gives 2, else 1.
        double maxTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3 + timeLimitRound4;
        double timeElapsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (timeElapsed < maxTime * 0.35) {
            starCount = 5;
        } else if (timeElapsed < maxTime * 0.45) {
            starCount = 4;
        } else if (timeElapsed < maxTime * 0.75) {
            starCount = 3;
        } else if (timeElapsed < maxTime * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if(starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
                // prepareRound increments again, so trying again replays the same round and
                // otherwise play restarts at round 1.
                currentRound--;
            } else {
                currentRound =0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // The grid must exist before colors are assigned, and roundEnded must be false before
            // the timer starts, or its first tick would cancel it.
            buildCardGrid();
            assignCardColors();
            roundEnded = false;
            startTimer(0);
        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level130Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Records 35% of the round's limit, cast toward zero, which is the share
                    // calculateStars uses for the 5-star bound.
                    roundScores.put(1, (int) (timeLimitRound1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (timeLimitRound4 * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level130Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        // With roundEnded true, any tick still scheduled cancels itself.
        callback = null;
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
        if(cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        // After a round ends, taps only matter once canContinue is set after a wrong answer or a
        // timeout; after a correct tap they do nothing.
        if (roundEnded) {
            if (canContinue) {
                showFailedScreen();
            }
        } else if (view instanceof RCardView) {
            int color = ((RCardView) view).getBgColor();
            if (color == correctColor){
                roundEnded = true;
                timer.cancel();
                // The score is the tick count at the moment of the tap, so fewer ticks means more
                // stars.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    // startRound shows the next round's intro; the grid is rebuilt only when
                    // nextRound runs.
                    startRound();
                }
            } else {
                animateWrong(color);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and scores are set up only on first creation; a reused rootView keeps them, and
        // only the progress bar and the arguments are refreshed.
        if (rootView == null) {
            initScores();
            levelNumber = 206;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level130, container, false);
            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }


}
