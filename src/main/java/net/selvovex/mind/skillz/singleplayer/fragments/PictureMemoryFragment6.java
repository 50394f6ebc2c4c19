/*
 * Runs a four-round picture memory level: each round shows one target picture, then a grid in
 * which exactly one tile holds it among decoys, and the player must tap it before a tick countdown
 * runs out. startRound loads the round's settings through loadNextLevelRules and shows the intro
 * message. nextRound builds and fills the grid, shows the memorize panel and posts a delayed
 * reveal that starts the countdown. onClick then handles skipping, tile taps and the post-failure
 * tap. A correct tap advances the round or ends the level with stars computed from the recorded
 * ticks. A wrong tap or a timeout leads to the failed screen. State such as roundEnded,
 * currentRound and elapsedTicks is shared between the UI thread and the countdown's Timer thread,
 * and bindViews must run before any round starts.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * When picture is pressed show next round. Otherwise show failed.
 */
public class PictureMemoryFragment6 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Shows the target picture while memorizing; its visibility is the phase flag read by onClick
     * and by the countdown's timeout, so it must stay VISIBLE until the reveal animation hides it.
     */
    private LinearLayout memorizePanel;
    /**
     * Vertical container that buildGrid refills each round with one horizontal row layout per row;
     * it stays GONE while memorizing.
     */
    private LinearLayout gridPanel;
    private RImageView targetImageView;
    private int rowCount;
    private int columnCount;
    private TextView instructionLabel;
    /**
     * Drawable id picked by loadNextLevelRules and removed from choicePool, so shuffleAndFillTiles
     * gives it to one tile only; a tap is correct when the tile's getBackgroundImageRes equals it.
     */
    private int targetImageRes;

    // Per-run state — all mutable instance fields
    private ArrayList<SquareImageView> tileViews;
    private ArrayList<CardView> cardContainers;
    /**
     * Cleared at the start of each round and set only by the countdown's timeout, so
     * showFailedScreen can choose the time-is-up texts over the wrong-image texts.
     */
    private boolean timedOut;
    /**
     * A new Timer per countdown; it is cancelled on a tile tap, on stop, on release and before a
     * new countdown starts, so only one tick task runs at a time.
     */
    private Timer countdownTimer;
    /**
     * Stays false until the wrong-answer bounce finishes; while roundEnded is set, a tap opens the
     * failed screen only once this is true.
     */
    private boolean canShowFailure;

    // Phase timing
    private long memorizeDelayMs;

    /**
     * Per-round candidate ids; after the target is removed, tiles 1 to n-1 take the first n-1
     * entries in list order, so the pool must keep at least rowCount*columnCount-1 ids (round 1:
     * 17 listed, 16 left, 11 used).
     */
    private final List<Integer> choicePool = new ArrayList<>();

    /**
     * Round limits in countdown ticks, converted from milliseconds by integer division by
     * tickInterval; superclass fields are set before these initializers run. For instance, a 100
     * ms tick would give 120, 225, 255 and 280 ticks.
     */
    private final int timeLimit1 = 12000 / tickInterval;
    private final int timeLimit2 = 22500 / tickInterval;
    private final int timeLimit3 = 25500 / tickInterval;
    private final int timeLimit4 = 28000 / tickInterval;

    // ── View factories ────────────────────────────────────────────────────────

    /**
     * Returns a repeating alpha animation (fade in/out) used to make the tiles blink.
     */
    private AlphaAnimation createBlinkAnimation(long durationMs) {
        // Fades from 0.55 alpha to transparent and back forever, so tiles are at most 55% opaque
        // while it runs; with REVERSE the duration is the length of one half of a blink.
        AlphaAnimation animation = new AlphaAnimation(0.55f, 0.0f);
        animation.setDuration(durationMs);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    /**
     * Returns a slide-out-to-the-left animation for use when the memorize panel closes.
     */
    private Animation createSlideOutAnimation() {
        // Moves the view one of its own widths to the left over 200 ms; fillAfter keeps it
        // displaced after the end, because the panel is only set GONE later in startRevealPhase's
        // listener.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200L);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Returns an enter animation (slide in from the right) for the instruction label
     * and grid panel when the reveal phase begins.
     */
    public Animation createSlideInAnimation() {
        // Starts one own width to the right and settles at the layout position over 250 ms, and
        // fillAfter holds that final position.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(250L);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    // ── Layout construction ──────────────────────────────────────────────────

    /**
     * Builds the rowCount × columnCount tile grid programmatically.
     * All tiles start with empty image and are clickable.
     */
    private void buildGrid() {
        // Old rows and tile references are discarded every round, so tileViews only ever lists the
        // current round's tiles.
        gridPanel.removeAllViews();
        if (cardContainers != null) {
            cardContainers.clear();
            tileViews.clear();
        }
        tileViews = new ArrayList<>(rowCount * columnCount);
        cardContainers = new ArrayList<>(rowCount * columnCount);

        // The same margin on all four sides, so neighbouring tiles end up two margins apart.
        int tileMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int row = 0; row < rowCount; row++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);

            // With weight 1 on every row and on every tile, rows split the panel's height evenly
            // and tiles split each row's width evenly; round 4 gives 6 rows of 4.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1.0f;
            rowLayout.setLayoutParams(rowParams);

            for (int col = 0; col < columnCount; col++) {
                SquareImageView tile = new SquareImageView(activity);
                // Every tile sends its taps to this fragment's onClick, and the rows are not
                // clickable.
                tile.setOnClickListener(this);
                tile.setClickable(true);
                tile.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams tileParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                tileParams.weight = 1.0f;
                tileParams.setMargins(tileMargin, tileMargin, tileMargin, tileMargin);
                tileParams.gravity = Gravity.CENTER;
                tile.setLayoutParams(tileParams);

                // The list keeps creation order here; shuffleAndFillTiles later reorders the list,
                // not the views on screen.
                tileViews.add(tile);
                rowLayout.addView(tile);
            }

            gridPanel.addView(rowLayout);
        }
    }

    // ── Grid population ───────────────────────────────────────────────────────

    /**
     * Assigns images to tiles. First tile gets the target picture; the rest get
     * decoys from choicePool. The grid order is shuffled before assignment.
     */
    private void shuffleAndFillTiles() {
        // Shuffling the list rather than the layout randomizes which on-screen tile becomes index
        // 0 and so holds the target.
        Collections.shuffle(tileViews);

        tileViews.get(0).setImageResource(targetImageRes);
        // Decoys go in pool order: in round 3 the 15 tiles take pool entries 0 to 13 for tiles 1
        // to 14, so the last 9 of the 23 remaining entries never appear.
        for (int i = 1; i < tileViews.size(); i++) {
            tileViews.get(i).setImageResource(choicePool.get(i - 1));
        }
    }

    // ── Bind & visibility helpers ────────────────────────────────────────────
    /**
     * Returns true when the memorize (top) panel is currently displayed,
     * meaning the grid is still hidden (pre-memorize or memorizing phase).
     */
    private boolean isMemorizePanelVisible() {
        // The panel becomes GONE only in the slide-out listener, so during the 200 ms slide this
        // still returns true.
        return memorizePanel.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the memorize panel with the target image and hides the grid.
     */
    private void showMemorizePhase() {
        // The grid is GONE here, so taps in this phase can only land on the root tap target and
        // count as a skip.
        memorizePanel.setVisibility(View.VISIBLE);
        gridPanel.setVisibility(View.GONE);
        targetImageView.setImageResource(targetImageRes);
        instructionLabel.setText(getString(R.string.level11_memorize_this_pic));
    }

    // ── Round parameter building ──────────────────────────────────────────────
    /**
     * Looks up the level's views and sets the base level parameters.
     */
    private void bindViews() {
        // Base-class fields are set here, so this must run before loadNextLevelRules and
        // randomInRange: roundScores is keyed by round numbers 1 to 4, and random backs every
        // random pick.
        wrongView = rootView.findViewById(R.id.viewWrong);
        targetImageView = rootView.findViewById(R.id.imageView);
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 4;
        // Passed to callback.showMessage by startRound with each round's intro.
        delay = 10000;
        random = new Random();

        // Entire screen is a single tap target
        View tapTarget = rootView.findViewById(R.id.relativeLayout);
        // Taps outside a tile reach onClick with a non-tile view. They skip the memorize phase,
        // are ignored during the grid phase and can open the failed screen after a round ends.
        tapTarget.setOnClickListener(this);

        memorizePanel = (LinearLayout) rootView.findViewById(R.id.first_layout);

        gridPanel = (LinearLayout) rootView.findViewById(R.id.second_layout);
        gridPanel.setOrientation(LinearLayout.VERTICAL);
        gridPanel.setClickable(false);

        instructionLabel = (TextView) rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(instructionLabel);
    }


    private void loadNextLevelRules() {
        try {
            // currentRound is incremented before the branch, so callers step back first to replay
            // a round (see restartRound); a value outside 1 to 4 leaves the pool empty, the target
            // pick below then throws, and the exception is only logged.
            currentRound++;
            timedOut = false;

            ruleText = getString(R.string.level91_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            choicePool.clear();

            if (currentRound == 1) {
                // 4x3 grid: 12 tiles — one target + 11 decoys
                choicePool.add(R.drawable.ic_figura_01);
                choicePool.add(R.drawable.ic_figura_02);
                choicePool.add(R.drawable.ic_figura_03);
                choicePool.add(R.drawable.ic_figura_04);
                choicePool.add(R.drawable.ic_figura_05);
                choicePool.add(R.drawable.ic_figura_06);
                choicePool.add(R.drawable.ic_figura_07);
                choicePool.add(R.drawable.ic_figura_08);
                choicePool.add(R.drawable.ic_figura_09);
                choicePool.add(R.drawable.ic_figura_10);
                choicePool.add(R.drawable.ic_figura_11);
                choicePool.add(R.drawable.ic_figura_12);
                choicePool.add(R.drawable.ic_figura_13);
                choicePool.add(R.drawable.ic_figura_14);
                choicePool.add(R.drawable.ic_figura_15);
                choicePool.add(R.drawable.ic_figura_16);
                choicePool.add(R.drawable.ic_figura_17);
                rowCount = 4;
                columnCount = 3;
                headerText = getLevelTitle();
                memorizeDelayMs = 5000L;
                maxTime = timeLimit1;

            } else if (currentRound == 2) {
                // Uses a 5x3 grid with the same 17 pictures as round 1: 16 remain after the target
                // and 14 are shown.
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit2;
                choicePool.add(R.drawable.ic_figura_01);
                choicePool.add(R.drawable.ic_figura_02);
                choicePool.add(R.drawable.ic_figura_03);
                choicePool.add(R.drawable.ic_figura_04);
                choicePool.add(R.drawable.ic_figura_05);
                choicePool.add(R.drawable.ic_figura_06);
                choicePool.add(R.drawable.ic_figura_07);
                choicePool.add(R.drawable.ic_figura_08);
                choicePool.add(R.drawable.ic_figura_09);
                choicePool.add(R.drawable.ic_figura_10);
                choicePool.add(R.drawable.ic_figura_11);
                choicePool.add(R.drawable.ic_figura_12);
                choicePool.add(R.drawable.ic_figura_13);
                choicePool.add(R.drawable.ic_figura_14);
                choicePool.add(R.drawable.ic_figura_15);
                choicePool.add(R.drawable.ic_figura_16);
                choicePool.add(R.drawable.ic_figura_17);
                rowCount = 5;
                columnCount = 3;
                memorizeDelayMs = 5000L;

            } else if (currentRound == 3) {
                // 5x3 grid: 15 tiles — one target + 14 decoys
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit3;
                // Lists 24 pictures, so 23 remain after the target is removed.
                choicePool.add(R.drawable.ic_figura_18);
                choicePool.add(R.drawable.ic_figura_19);
                choicePool.add(R.drawable.ic_figura_20);
                choicePool.add(R.drawable.ic_figura_21);
                choicePool.add(R.drawable.ic_figura_22);
                choicePool.add(R.drawable.ic_figura_23);
                choicePool.add(R.drawable.ic_figura_24);
                choicePool.add(R.drawable.ic_figura_25);
                choicePool.add(R.drawable.ic_figura_26);
                choicePool.add(R.drawable.ic_figura_27);
                choicePool.add(R.drawable.ic_figura_32);
                choicePool.add(R.drawable.ic_figura_33);
                choicePool.add(R.drawable.ic_figura_34);
                choicePool.add(R.drawable.ic_figura_35);
                choicePool.add(R.drawable.ic_figura_36);
                choicePool.add(R.drawable.ic_figura_37);
                choicePool.add(R.drawable.ic_figura_38);
                choicePool.add(R.drawable.ic_figura_39);
                choicePool.add(R.drawable.ic_figura_40);
                choicePool.add(R.drawable.ic_figura_41);
                choicePool.add(R.drawable.ic_figura_42);
                choicePool.add(R.drawable.ic_figura_43);
                choicePool.add(R.drawable.ic_figura_44);
                choicePool.add(R.drawable.ic_figura_45);
                rowCount = 5;
                columnCount = 3;
                memorizeDelayMs = 6500L;

            } else if (currentRound == 4) {
                // 6x4 grid: 24 tiles — one target + 23 decoys
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit4;
                // Lists 33 pictures, so 32 remain after the target is removed and 23 of them are
                // shown.
                choicePool.add(R.drawable.ic_figura_46);
                choicePool.add(R.drawable.ic_figura_47);
                choicePool.add(R.drawable.ic_figura_48);
                choicePool.add(R.drawable.ic_figura_49);
                choicePool.add(R.drawable.ic_figura_18);
                choicePool.add(R.drawable.ic_figura_19);
                choicePool.add(R.drawable.ic_figura_20);
                choicePool.add(R.drawable.ic_figura_21);
                choicePool.add(R.drawable.ic_figura_22);
                choicePool.add(R.drawable.ic_figura_23);
                choicePool.add(R.drawable.ic_figura_24);
                choicePool.add(R.drawable.ic_figura_25);
                choicePool.add(R.drawable.ic_figura_26);
                choicePool.add(R.drawable.ic_figura_27);
                choicePool.add(R.drawable.ic_figura_32);
                choicePool.add(R.drawable.ic_figura_33);
                choicePool.add(R.drawable.ic_figura_34);
                choicePool.add(R.drawable.ic_figura_35);
                choicePool.add(R.drawable.ic_figura_36);
                choicePool.add(R.drawable.ic_figura_37);
                choicePool.add(R.drawable.ic_figura_38);
                choicePool.add(R.drawable.ic_figura_39);
                choicePool.add(R.drawable.ic_figura_40);
                choicePool.add(R.drawable.ic_figura_41);
                choicePool.add(R.drawable.ic_figura_42);
                choicePool.add(R.drawable.ic_figura_43);
                choicePool.add(R.drawable.ic_figura_44);
                choicePool.add(R.drawable.ic_figura_45);
                choicePool.add(R.drawable.ic_figura_01);
                choicePool.add(R.drawable.ic_figura_02);
                choicePool.add(R.drawable.ic_figura_03);
                choicePool.add(R.drawable.ic_figura_04);
                choicePool.add(R.drawable.ic_figura_05);
                rowCount = 6;
                columnCount = 4;
                memorizeDelayMs = 6500L;
            }

            // randomInRange is inclusive at both ends, so size - 1 keeps the index valid; removing
            // the picked id keeps the target out of the decoys.
            int targetIndex = randomInRange(0, choicePool.size() - 1);
            targetImageRes = choicePool.get(targetIndex);
            choicePool.remove(targetIndex);

            roundText = getRoundText();

            // Closes the failure gate and hides the wrong marker left over from an earlier wrong
            // tap.
            canShowFailure = false;
            wrongView.setVisibility(View.INVISIBLE);
        } catch (Throwable t) {
            Logger.logException(t, "Level91 nextRules()");
        }
    }

    public int randomInRange(int min, int max) {
        // Inclusive range: randomInRange(3, 15) calls nextInt(13), which gives 0 to 12, shifted to
        // 3 to 15. If max < min the bound is not positive and Random.nextInt throws
        // IllegalArgumentException.
        return random.nextInt((max - min) + 1) + min;
    }

    private void showFailedScreen() {
            try {
                // getString needs the fragment attached, so nothing is shown once it is detached.
                if (getActivity() != null && isAdded()) {

                    // A timeout shows the time-is-up header; a wrong tap shows the failure header
                    // with the wrong-image explanation.
                    if (timedOut) {
                        headerText = getString(R.string.time_is_up);
                        ruleText = getString(R.string.you_failed_upper);
                    } else {
                        headerText = getString(R.string.you_failed_upper);
                        ruleText = getString(R.string.you_tapped_wrong_image);
                    }

                    // The failed screen gets no tap-to-continue text.
                    tapToContinueText = null;
                    roundText = getRoundText();
                    callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
                }
            } catch (Throwable t) {
                Logger.logException(t, "Level91Fragment setFailedScreen");
            }
    }
        @Override
        public void onPauseBlocked () {
            super.onPauseBlocked();
            // Pausing counts as a loss: the failed screen explains that the level cannot be paused
            // and passes an empty tap-to-continue text.
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
        }

        // ── Game flow ────────────────────────────────────────────────────────────

        @Override
        public void calculateStars () {
            // Compares the total ticks used over all four rounds with the sum of the four limits.
            // Example: if the limits sum to L and the player used 0.5L, that is not below 0.35L or
            // 0.45L but is below 0.75L, so the result is 3 stars; 0.92L or more keeps the 1-star
            // default.
            int totalOriginalLimit = timeLimit1 + timeLimit2 + timeLimit3 + timeLimit4;
            // Needs a score under each of the keys 1 to 4, recorded by a tile tap or by
            // passRoundWithMaximum.
            int totalPlayerTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

            starCount = 1;
            double playerTime = totalPlayerTime;
            double limit = totalOriginalLimit;
            if (playerTime < 0.35 * limit) {
                starCount = 5;
            } else if (playerTime < 0.45 * limit) {
                starCount = 4;
            } else if (playerTime < 0.75 * limit) {
                starCount = 3;
            } else if (playerTime < limit * 0.92) {
                starCount = 2;
            }
        }

        @Override
        public String getExtraMessage () {
            if (starCount == 5) {
                return getString(R.string.you_have_good_eye);
            } else {
                return getBeFasterMessage();
            }
        }

        @Override
        public void restartRound ( boolean tryAgain){
            try {
                // Because loadNextLevelRules increments currentRound, stepping back one replays
                // the same round, and resetting to 0 starts again at round 1.
                if (tryAgain) {
                    currentRound--;
                } else {
                    currentRound = 0;
                }
                // Cleared so that taps and the delayed reveal treat the round as live again.
                roundEnded = false;

                startRound();

            } catch (Throwable t) {
                Logger.logException(t, "Exception in initForTryAgain:");
            }
        }

        @Override
        public void startRound () {
            // Settings must be loaded before the message so that headerText, ruleText and
            // roundText belong to the new round.
            loadNextLevelRules();
            callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
        }

        @Override
        public void nextRound () {
            try {
                // Order matters: the grid is rebuilt with the new rowCount and columnCount, filled
                // using the new target and pool, and then hidden behind the memorize panel.
                roundEnded = false;
                buildGrid();
                shuffleAndFillTiles();
                showMemorizePhase();

            // After memorizeDelayMs the grid is revealed and the countdown starts at tick 0. This
            // is skipped if the fragment was detached or stopped, or if the round ended in the
            // meantime; a tap while memorizing cancels this post and does the same thing at once.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                        if (isAdded() && !isStopped && getActivity() != null) {
                            if (!roundEnded) {
                                startRevealPhase();
                                startCountdown(0);
                            }
                        }
                    }
                }, memorizeDelayMs);

            } catch (Throwable t) {
                Logger.reportException(t, "nextRound Level91Fragment", true);
            }

        }

        @Override
        public void passRoundWithMaximum () {
            try {
                // Records 35% of the current round's limit, truncated to int, which matches the
                // ratio calculateStars uses as its 5-star cutoff.
                if (roundScores != null) {
                    if (currentRound == 1) {
                        roundScores.put(1, (int) (timeLimit1 * 0.35));
                    } else if (currentRound == 2) {
                        roundScores.put(2, (int) (timeLimit2 * 0.35));
                    } else if (currentRound == 3) {
                        roundScores.put(3, (int) (timeLimit3 * 0.35));
                    } else if (currentRound == 4) {
                        roundScores.put(4, (int) (timeLimit4 * 0.35));
                    }
                }
            } catch (Throwable t) {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
        // ── Fragment lifecycle ────────────────────────────────────────────────────

        @Override
        public void onRelease () {
            // roundEnded is set so that the delayed reveal and the countdown task, which both
            // check it, do nothing further once the callback is gone.
            releaseViews();

            callback = null;
            roundEnded = true;

            if (tileViews != null) {
                tileViews.clear();
                tileViews = null;
            }
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        }

        @Override
        public void onLevelStop () {
            super.onLevelStop();
            // Stops ticking so that no timeout fires while the level is stopped.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            // This also drops the delayed reveal posted by nextRound.
            UiHandler.cancelAll();
        }

        @Override
        public void onClick (View view){
            try {
                // Once the round has ended, a tap shows the failed screen when allowed
                if (roundEnded) {
                    if (canShowFailure) {
                        showFailedScreen();
                    }
                    return;
                }

                // Tapping anywhere while the memorize panel is showing skips to reveal
                if (isMemorizePanelVisible()) {
                    // This drops the delayed reveal posted by nextRound, so the reveal and
                    // countdown don't start twice.
                    UiHandler.cancelAll();
                    // These are the same guards as the delayed reveal, which cancelAll has just
                    // removed.
                    if (isAdded() && !this.isStopped
                        && getActivity() != null && !roundEnded) {
                        startRevealPhase();
                        startCountdown(0);
                    }
                    return;
                }

                // Grid is visible — a tile was tapped
                if (!(view instanceof SquareImageView)) {
                    return;
                }

                // The clock stops first so that a tick cannot time the round out while this tap is
                // being scored.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                }
                SquareImageView tapped = (SquareImageView) view;
                // The tapped tile is marked red whether or not it is correct; on a wrong tap
                // showWrongAnswer also marks the target tile green.
                tapped.setBackgroundColor(ColorUtils.redBg);

                // The elapsed ticks become the round's score even on a wrong tap, and the counter
                // resets for the next countdown.
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;

                // The check compares image ids rather than positions, because the tile list was
                // shuffled.
                boolean isCorrectTile = tapped.getBackgroundImageRes() == targetImageRes;
                if (isCorrectTile) {
                    roundEnded = true;
                    // After round 4 the stars are computed and the success screen is shown;
                    // otherwise startRound loads the next round and shows its intro.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    showWrongAnswer();
                }
            } catch (Throwable t) {
                Logger.logException(t, "onClick Level91Fragment");
            }
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
            // Views and base settings are built only on first creation; a later call reuses
            // rootView, while the progress bar is reset every time.
            if (rootView == null) {
                initScores();
                levelNumber = 174;
                totalRounds = 4;
                rootView = inflater.inflate(R.layout.fragment_level174, container, false);
                bindViews();
            }
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            handleExtra(getArguments());
            return rootView;
        }

        private void startCountdown ( int fromTick){
            // fromTick seeds elapsedTicks, and both callers pass 0. Any earlier timer is cancelled
            // so that two tasks never advance the same counter.
            elapsedTicks = fromTick;
            progressBar.setMax(maxTime);
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = new Timer();
            // Ticks run on the Timer's own thread with no initial delay, one every tickInterval
            // ms; each tick advances elapsedTicks and the progress bar.
            countdownTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (roundEnded || isStopped) {
                            cancel();
                            return;
                        }
                        progressBar.setProgress(++elapsedTicks);
                        // At maxTime the task cancels itself and moves to the UI thread for view
                        // work. There roundEnded is checked again, because a tap may have ended
                        // the round in between; if the memorize panel is still showing, the grid
                        // is revealed instead of failing.
                        if (elapsedTicks >= maxTime) {
                            cancel();
                            if (!roundEnded) {
                                Activity activity = getActivity();
                                // Without an activity there is no UI thread to post to, so the
                                // timeout is dropped.
                                if (activity == null) {
                                    cancel();
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!roundEnded) {
                                                if (isMemorizePanelVisible()) {
                                                    startRevealPhase();
                                                } else {
                                                    timedOut = true;
                                                    showFailedScreen();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "startTimer Level91Fragment");
                    }
                }
            }, 0, tickInterval);
        }

        // ── Reveal phase ─────────────────────────────────────────────────────────

        /**
         * Transitions from memorize panel to grid: hides the panel with a slide-out animation,
         * shows the instruction label and grid with a slide-in, then starts the tiles blinking.
         */
        private void startRevealPhase () {
            // The label and the panel slide out together, but only the panel's animation has a
            // listener, so it alone times the swap to the grid.
            Animation slideOutAnim = createSlideOutAnimation();
            slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Changing visibility here, after the slide, is what switches the phase flag
                    // read by isMemorizePanelVisible.
                    memorizePanel.setVisibility(View.GONE);
                    gridPanel.setVisibility(View.VISIBLE);
                    instructionLabel.setText(getString(R.string.level11_press_picture_memorized));
                    instructionLabel.startAnimation(createSlideInAnimation());

                    Animation slideInAnim = createSlideInAnimation();
                    slideInAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Each tile gets its own blink period of 300 to 1500 ms in 100 ms
                            // steps, so the tiles blink out of step with each other.
                            for (SquareImageView tile : tileViews) {
                                tile.startAnimation(createBlinkAnimation(randomInRange(3, 15) * 100));
                            }
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    gridPanel.startAnimation(slideInAnim);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            memorizePanel.startAnimation(slideOutAnim);
            instructionLabel.startAnimation(createSlideOutAnimation());
        }

        // ── Wrong answer ──────────────────────────────────────────────────────────

        private void showWrongAnswer () {
            try {
                if (!isAdded()) {
                    return;
                }
                // roundEnded stops the countdown task and sends later taps to the failed-screen
                // gate in onClick.
                roundEnded = true;
                wrongView.bringToFront();
                // Highlights the tile holding the target so the player sees the right answer.
                for (SquareImageView tile : tileViews) {
                    if (tile.getBackgroundImageRes() == targetImageRes) {
                        tile.setBackgroundColor(ColorUtils.greenBg);
                    }
                }
                // When the bounce animation ends, the tap-to-continue hint is posted and the next
                // tap is allowed to open the failed screen.
                showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            if (!isAdded()) {
                                return;
                            }
                            postTapToContinue(0);
                            canShowFailure = getActivity() != null;
                        } catch (Throwable t) {
                            Logger.logException(t, "Exception in onAnimationEnd");
                        }
                    }
                });
            } catch (Throwable t) {
                Logger.logException(t, "Exception animating Wrong in Level1Fragment");
            }
        }
    }
