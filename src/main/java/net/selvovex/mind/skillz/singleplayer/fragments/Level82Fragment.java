/*
 * Runs a five-round timed search on a 13 by 8 grid of card tiles. Each round fills every tile with
 * a decoy character, puts the round's target character on five random tiles, and the player must
 * tap all five before the tick budget runs out. startRound and prepareRound set the round's texts,
 * budget and alpha. nextRound fills the grid and zooms it in, and the zoom-in listener then starts
 * a java.util.Timer whose elapsed ticks become the round's score. onClick either blanks a found
 * target and finishes the round through the zoom-out listener and continueAfterRound, or sends a
 * wrong tap, like a timeout, to showWrongAnswer. The shared flags roundEnded, roundLocked, canTap
 * and canProceed gate taps across these phases.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Every card and the root layout use this as their click listener, so onClick handles both tile
 * taps and the tap-to-continue after a loss.
 */
public class Level82Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Animates cardViews in their row-major order. That list is never shuffled, so the sweep
     * follows the real grid even after tileViews is shuffled.
     */
    private CardAnimator cardAnimator;
    /**
     * One TextView per card. nextRound shuffles this list in place, so after the first round an
     * index here no longer matches a grid position.
     */
    private ArrayList<TextView> tileViews;
    private ArrayList<CardView> cardViews;

    /**
     * Keyed by round number 1 to 5: correctSymbols holds the character to find and decoySymbols
     * the one that fills the rest of the grid.
     */
    private HashMap<Integer, String> correctSymbols;
    private HashMap<Integer, String> decoySymbols;

    /**
     * Becomes true only when the wrong-answer bounce has finished. While it is true, the next tap
     * anywhere starts the fail animation.
     */
    private boolean canProceed = false;
    /**
     * Blocks tile taps while the grid is being prepared, animated or resolved. It is cleared when
     * the zoom-in ends or after the wrong-answer bounce.
     */
    private boolean roundLocked = false;
    private Animation.AnimationListener failAnimListener;
    private Animation.AnimationListener startRoundListener;
    private Animation.AnimationListener roundEndListener;

    private boolean canTap;
    /**
     * Sets how many target tiles nextRound places and how many correct taps finish a round, so the
     * two counts always agree.
     */
    private int tapsNeeded;
    private int tapsDone;
    private Timer timer;
    /**
     * Set by the timer before it calls showWrongAnswer, so showFailScreen can pick the time-up
     * message. showFailScreen then clears it.
     */
    private boolean timedOut;

    /**
     * The budgets are milliseconds divided by tickInterval, which is also the Timer period. With a
     * 100 ms interval, for example, round 1 would allow 220 ticks. Integer division drops any
     * remainder.
     */
    private final int round1Ticks = 22000 / tickInterval;
    private final int round2Ticks = 22500 / tickInterval;
    private final int round3Ticks = 22500 / tickInterval;
    private final int round4Ticks = 27000 / tickInterval;
    private final int round5Ticks = 27000 / tickInterval;

    /**
     * This alpha is applied to every tile, targets included, in nextRound. Each round's branch in
     * prepareRound overwrites this default.
     */
    private float decoyAlpha = 1f;
    /**
     * Colour given to the targets still on the grid when a round is lost.
     */
    private final int wrongColor = Color.parseColor("#1B5E20");

    // ---- Round setup ----

    private void prepareRound() {
        // currentRound advances before anything reads it. That is why restartRound rewinds it by
        // one to replay a round, or to zero to start over.
        currentRound++;
        // Taps stay locked until the zoom-in listener clears this flag.
        roundLocked = true;
        canTap = true;
        decoyAlpha = 1f;
        tapsDone = 0;

        // Looked up after the increment, so this is the target for the round being prepared.
        String target = correctSymbols.get(currentRound);

        // Every round needs five taps. Only the tick budget grows from round to round, while the
        // alpha falls from 0.65 in round 1 to 0.32 in round 5.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level82_rule_1), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Ticks;
            tapsNeeded = 5;
            decoyAlpha = 0.65f;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level82_rule_2), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Ticks;
            tapsNeeded = 5;
            decoyAlpha = 0.55f;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level82_rule_2), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Ticks;
            tapsNeeded = 5;
            decoyAlpha = 0.45f;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level82_rule_2), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Ticks;
            tapsNeeded = 5;
            decoyAlpha = 0.35f;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level82_rule_2), target);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round5Ticks;
            tapsNeeded = 5;
            decoyAlpha = 0.32f;
        }

        roundText = getRoundText();

        // Clears whatever the previous round's end screen left behind.
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        canProceed = false;
    }

    /**
     * Undoes the colour and rotation that showWrongAnswer applies. Alpha is left alone because
     * nextRound sets it. Errors are logged rather than thrown, so the fail flow carries on.
     */
    private void resetTileStyles() {
        try {
            for (TextView tv : tileViews) {
                tv.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                tv.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }

    private void setTilesVisibility(int visibility) {
        for (TextView tv : tileViews) {
            tv.setVisibility(visibility);
        }
    }

    private void showFailScreen() {
        try {
            // This is reached from an animation callback, so it returns early once the fragment is
            // no longer added.
            if (!isAdded()) return;
            tapToContinueView.setText("");
            if (timedOut) {
                ruleText = getString(R.string.level1_time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level1_you_tapped_the_wrong_number);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level82Fragment setFailedScreen");
        }
    }

    // ---- Timer ----

    private void startTimer(int initialProgress) {
        // Counting starts at initialProgress: 0 for a new round, or the saved elapsedTicks when
        // resuming. Any previous Timer is cancelled first so two never tick at once.
        elapsedTicks = initialProgress;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. The task cancels itself once the round is over or the
                // level is stopped, which is also how it ends after a correct finish.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // At the budget the task stops and hands the loss to the UI thread, because
                // showWrongAnswer changes views.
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
                                    // Checked again on the UI thread because a final correct tap
                                    // may end the round after this Runnable was posted.
                                    if (!roundEnded) {
                                        timedOut = true;
                                        showWrongAnswer();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    // ---- Views ----

    private void initViews() {
        roundScores = new SparseArray<>(totalRounds);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        // delay is the display time that startRound passes to showMessage with each round's intro.
        totalRounds = 5;
        delay = 10000;

        int totalCells = 13 * 8;
        int rows = 13;
        int columns = 8;

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        tileViews = new ArrayList<>(totalCells);
        cardViews = new ArrayList<>(totalCells);

        // Converts the dimension from pixels back to dp and uses that number as an sp text size.
        // The int cast drops any fraction.
        int density = (int) (getResources().getDimension(R.dimen.level82_text_size) / getResources().getDisplayMetrics().density);
        int textColor = AppUtils.ColorUtils.white;
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        // Builds 13 weighted rows of 8 weighted cards so the grid fills the layout evenly. Cards
        // and their TextViews go into their lists in the same row-major order.
        for (int i = 0; i < rows; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1f;
            row.setLayoutParams(rowParams);

            for (int j = 0; j < columns; j++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10f);
                // The card itself is white, and its glyph uses the primary text colour.
                cardView.setCardBackgroundColor(textColor);
                TextView tv = new TextView(activity);
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                linearParams.weight = 1f;
                linearParams.setMargins(margin, margin, margin, margin);
                linearParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(linearParams);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, density);
                tv.setTextColor(AppUtils.ColorUtils.textColorPrimary);
                tv.setGravity(Gravity.CENTER);
                tv.setIncludeFontPadding(false);
                cardView.addView(tv);
                // Cards, not TextViews, receive clicks. onClick reads the text from the card's
                // first child.
                cardView.setOnClickListener(this);
                tileViews.add(tv);
                row.addView(cardView);
                cardViews.add(cardView);
            }
            linearLayout.addView(row);
        }

        int numPairs = 5;
        // A capacity of six with load factor one holds the five rounds' entries without resizing.
        correctSymbols = new HashMap<>(numPairs + 1, 1f);
        decoySymbols = new HashMap<>(numPairs + 1, 1f);

        // Each round pairs one target character with one decoy character. nextRound puts the
        // target on five tiles and the decoy on all the others.
        correctSymbols.put(1, "3");
        decoySymbols.put(1, "8");
        correctSymbols.put(2, "7");
        decoySymbols.put(2, "1");
        correctSymbols.put(3, "8");
        decoySymbols.put(3, "B");
        correctSymbols.put(4, "5");
        decoySymbols.put(4, "S");
        correctSymbols.put(5, "O");
        decoySymbols.put(5, "Q");

        random = new Random();
        // The background forwards clicks here too, so the post-failure tap-to-continue works
        // anywhere on screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        // The animator is given the grid size and the card list, with duration and delay both set
        // to 400.
        cardAnimator = new CardAnimator(rows, columns, cardViews);
        cardAnimator.setDuration(400);
        cardAnimator.setDelay(400);
        createAnimationListeners();
    }

    private void createAnimationListeners() {
        // Fail animation listener
        failAnimListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { tapToContinueView.setText(""); }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fail zoom-out, this hides the grid, clears the reveal styles and shows
                // the fail screen. It does nothing once the fragment has lost its activity.
                if (getActivity() != null) {
                    try {
                        setTilesVisibility(View.INVISIBLE);
                        resetTileStyles();
                        showFailScreen();
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd Level82Fragment");
                    }
                }
            }
        };

        // Start round listener
        startRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Taps and the clock start only after the grid has fully zoomed in, so the
                    // reveal animation does not use up the budget.
                    roundLocked = false;
                    canTap = true;
                    roundEnded = false;
                    startTimer(0);
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level82Fragment");
                }
            }
        };

        // Round end listener
        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Runs after the success zoom-out that follows the final correct tap.
                    continueAfterRound();
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level82Fragment");
                }
            }
        };
    }

    private void continueAfterRound() {
        setTilesVisibility(View.INVISIBLE);
        // After the last round this scores stars and shows success. Otherwise it unlocks and calls
        // startRound, whose prepareRound moves to the next round.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            roundLocked = false;
            startRound();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // The clock resumes from the saved tick count only while a round is actually in play: a
        // timer exists, no fail prompt is waiting, the round has not ended and taps are not
        // locked.
        if (timer != null && !canProceed && !roundEnded && !roundLocked) {
            startTimer(elapsedTicks);
        }
    }

    // ---- Base class implementations ----

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better. The sum over all five rounds is compared
        // with fractions of the total budget. A sum at 65% of the budget fails the 0.6 test and
        // passes the 0.7 test, giving 4 stars. At 95% the default of 1 star stays.
        int maxPossibleScore = round1Ticks + round2Ticks + round3Ticks + round4Ticks + round5Ticks;
        int scoreSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (scoreSum < maxPossibleScore * 0.6) {
            starCount = 5;
        } else if (scoreSum < maxPossibleScore * 0.7) {
            starCount = 4;
        } else if (scoreSum < maxPossibleScore * 0.8) {
            starCount = 3;
        } else if (scoreSum < maxPossibleScore * 0.9) {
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

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Rewinding by one makes prepareRound's increment replay the same round. Zero makes it
            // restart at round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Clears the previous round's highlight before the grid is refilled.
        resetTileStyles();

        String targetSymbol = correctSymbols.get(currentRound);
        String decoySymbol = decoySymbols.get(currentRound);

        // Every tile first gets the decoy and this round's alpha. Shuffling then decides which
        // tiles become targets, so exactly tapsNeeded distinct tiles hold the target character.
        for (TextView tv : tileViews) {
            tv.setText(decoySymbol);
            tv.setTextColor(AppUtils.ColorUtils.textColorPrimary);
            tv.setAlpha(decoyAlpha);
        }

        // Only the TextView list is shuffled. The cards keep their grid slots, so the first
        // tapsNeeded entries land on random grid positions.
        Collections.shuffle(tileViews);
        for (int i = 0; i < tapsNeeded; i++) {
            tileViews.get(i).setText(targetSymbol);
        }

        setTilesVisibility(View.VISIBLE);
        cardAnimator.animate(startRoundListener, CardAnimator.ZoomMode.IN,
                CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Records 40% of the current round's budget as its score, truncated to an int. That is
            // below the 60% cut-off in calculateStars, so a run scored this way in every round
            // earns 5 stars.
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Ticks * 0.4));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Ticks * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Ticks * 0.4));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Ticks * 0.4));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Ticks * 0.4));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level82Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any Timer task still running cancel itself on its next tick, in
        // addition to the direct cancel below.
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
        wrongView = null;
        if (tileViews != null) {
            tileViews.clear();
            tileViews = null;
        }
        if (correctSymbols != null) {
            correctSymbols.clear();
            correctSymbols = null;
        }
        if (decoySymbols != null) {
            decoySymbols.clear();
            decoySymbols = null;
        }
        if (cardAnimator != null) {
            cardAnimator.reset();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    // ---- Tap handling ----

    @Override
    public void onClick(View view) {
        // Once a round has ended, a tap anywhere only counts after the wrong-answer bounce has set
        // canProceed, and it then plays the fail zoom-out. Taps after a successful finish find
        // canProceed false and are ignored.
        if (roundEnded) {
            if (canProceed) {
                canProceed = false;
                canProceed = false;
                cardAnimator.animate(failAnimListener, CardAnimator.ZoomMode.OUT,
                        CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else if (view.getId() != R.id.relativeLayout && canTap && !roundLocked && view instanceof CardView) {
            ViewGroup viewGroup = (ViewGroup) view;
            TextView clickedTextView = (TextView) viewGroup.getChildAt(0);
            // Targets already found have blank text, so tapping one again neither counts nor loses
            // the round.
            if (AppUtils.StringUtils.isBlank(clickedTextView.getText())) {
                return;
            }
            String currentSymbol = correctSymbols.get(currentRound);
            String clickedText = clickedTextView.getText().toString();
            // A match blanks the tile so it cannot be counted twice. The fifth match stops the
            // clock and stores elapsedTicks as the round's score before the zoom-out that leads to
            // continueAfterRound.
            if (currentSymbol.equals(clickedText)) {
                tapsDone++;
                clickedTextView.setText("");
                if (tapsDone == tapsNeeded) {
                    roundLocked = true;
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    cardAnimator.animate(roundEndListener, CardAnimator.ZoomMode.OUT,
                            CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                // Any decoy tile loses the round at once: the clock stops, the tapped glyph turns
                // red and showWrongAnswer reveals the remaining targets.
                roundLocked = true;
                timer.cancel();
                clickedTextView.setTextColor(AppUtils.ColorUtils.redBg);
                roundEnded = true;
                canTap = false;
                showWrongAnswer();
            }
        }
    }

    // ---- Lifecycle ----

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once and reused. Later calls just reset the progress bar and
        // apply the arguments again.
        if (rootView == null) {
            initScores();
            levelNumber = 82;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level82, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Shared by wrong taps and timeouts. It ends the round and plays showWithBounce. When the
     * bounce finishes, it unlocks, posts the tap-to-continue prompt and sets canProceed, so the
     * next tap in onClick starts the fail animation.
     */
    public void showWrongAnswer() {
        try {
            if (!isAdded()) return;
            canTap = false;
            roundEnded = true;

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        roundLocked = false;
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            canProceed = false;
                        } else {
                            canProceed = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

            // Targets that still show their character are the ones never found. They get full
            // alpha, the reveal colour and a rotation, all of which resetTileStyles and nextRound
            // undo later.
            String targetSymbol = correctSymbols.get(currentRound);
            for (TextView tv : tileViews) {
                if (targetSymbol.equals(tv.getText())) {
                    tv.setAlpha(1.0f);
                    tv.setTextColor(wrongColor);
                    tv.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level82Fragment");
        }
    }
}
