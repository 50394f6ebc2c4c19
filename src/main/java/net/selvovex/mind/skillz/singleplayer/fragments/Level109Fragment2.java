/*
 * Runs a three-round memory level: a grid of pictures is shown with numbers on it, then the
 * numbers vanish, the pictures are reshuffled and the player must tap them in the numbered order.
 * `loadRound` picks the pictures, grid size and memorize time for the round; `nextRound` builds
 * and numbers the grid and starts the memorize timer. When that timer runs out or the player taps,
 * `reshuffleAfterMemorize` switches to the answer phase with its own time limit. `onClick` checks
 * each tap against `drawableIds`, whose order is the answer. Each round's answer-phase tick count
 * is kept in `roundScores` and turned into stars at the end.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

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
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

public class Level109Fragment2 extends BaseLevelFragment implements View.OnClickListener {


    /**
     * Vertical container holding one horizontal row per grid row; rebuilt from scratch each round.
     */
    private LinearLayout gridLayout;
    /**
     * The three card lists are filled in the same order by `buildGrid`, so index i in each refers
     * to the same card.
     */
    private ArrayList<SquareImageView> cardImages;
    private ArrayList<FrameLayout> cardLayouts;
    private ArrayList<TextView> countTextViews;
    private TextView promptView;
    private int rowCount;
    private int columnCount;

    /**
     * After `shuffleCards`, position i holds the picture labelled i + 1, so this list is also the
     * order the player must tap.
     */
    private final List<Integer> drawableIds = new ArrayList<>();

    /**
     * Number of cards tapped correctly so far, which is also the index in `drawableIds` of the
     * picture expected next.
     */
    private int matchedCount;
    /**
     * Cleared while a phase switch is running so that a second tap or a timer expiry cannot start
     * another switch.
     */
    private boolean awaitingAnswer;
    /**
     * True while the numbers are shown; decides whether a timer expiry ends the memorize phase or
     * fails the round.
     */
    private boolean inInstructionPhase;
    private Timer timer;
    /**
     * Answer-phase limits in timer ticks, not milliseconds; integer division drops any remainder
     * of a tick.
     */
    private final int timeLimitLevel1 = 13000 / tickInterval;
    private final int timeLimitLevel2 = 14500 / tickInterval;
    private final int timeLimitLevel3 = 16500 / tickInterval;
    /**
     * Memorize-phase length in milliseconds, turned into ticks in `loadRound`.
     */
    private long roundTimeMs;
    /**
     * Set only once the wrong-tap animation has finished, so an earlier tap cannot jump to the
     * failure screen.
     */
    private boolean canShowFailure;
    /**
     * Tells `showFailure` whether to report running out of time or a wrong picture.
     */
    private boolean timedOut;


    /**
     * Each card is a FrameLayout holding the picture at child 0 and its number text at child 1;
     * `onClick` relies on that child order.
     */
    private void buildGrid() {
        gridLayout.removeAllViews();
        // Null only before the first build; `countTextViews` is emptied in place because it was
        // created in `initViews`, unlike the other two lists, which are recreated below.
        if (cardLayouts != null) {
            cardLayouts.clear();
            cardImages.clear();
            countTextViews.clear();
        }
        cardImages = new ArrayList<>(rowCount * columnCount);
        cardLayouts = new ArrayList<>(rowCount * columnCount);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int row = 0; row < rowCount; row++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Rows and cards use MATCH_PARENT with weight 1, so each row gets an equal share of
            // the height and each card an equal share of its row's width.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);

            for (int column = 0; column < columnCount; column++) {
                FrameLayout cardLayout = new FrameLayout(activity);
                SquareImageView imageView = new SquareImageView(activity);
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageParams.gravity = Gravity.CENTER;
                imageView.setLayoutParams(imageParams);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.gravity = Gravity.CENTER;
                cardLayout.setLayoutParams(layoutParams);
                cardLayout.addView(imageView);
                // Clicks are handled on the card container, not the picture, which is made
                // unclickable so taps reach its parent.
                cardLayout.setOnClickListener(this);

                AppCompatTextView countText = new AppCompatTextView(activity);
                countText.setTypeface(AppPreferences.font);
                countText.setTextColor(ColorUtils.white);
                countText.setShadowLayer(3, 3, 3, ColorUtils.black);
                countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dpToPx(40));
                countText.setGravity(Gravity.CENTER);
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                textParams.gravity = Gravity.CENTER;
                countText.setLayoutParams(textParams);
                cardLayout.addView(countText);
                countTextViews.add(countText);

                cardImages.add(imageView);
                rowLayout.addView(cardLayout);
                cardLayouts.add(cardLayout);
            }
            gridLayout.addView(rowLayout);
        }
    }

    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        countTextViews = new ArrayList<>();
        // Holds one score per round, keyed by the round number 1 to 3.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        delay = 10 * 1000;
        random = new Random();
        // The background also routes taps to `onClick`, so tapping anywhere can skip the memorize
        // phase or open the failure screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

        gridLayout = rootView.findViewById(R.id.second_layout);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        gridLayout.setClickable(false);
        promptView = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(promptView);
    }

    /**
     * Slides a view in from one parent width to the right; fill-after keeps it at the final
     * position.
     */
    private Animation createEnterAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Slides a view one parent width to the left; fill-after keeps it off screen until the enter
     * animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private boolean isInstructionPhase() {
        return inInstructionPhase;
    }

    //region ========================== GAMEPLAY METHODS ============================
    private void loadRound() {
        try {
            // Advanced before the round is configured; `restartRound` relies on this by stepping
            // the counter back first.
            currentRound++;
            timedOut = false;
            awaitingAnswer = false;
            ruleText = getString(R.string.level109_rule);

            tapToContinueText = getString(R.string.level33_tap_to_continue);
            drawableIds.clear();
            // In each branch the number of pictures equals rowCount × columnCount (4, 6 and 9),
            // which the shuffle methods need, because they index `drawableIds` by card position.
            if (currentRound == 1) {
                drawableIds.add(R.drawable.wheel);
                drawableIds.add(R.drawable.wheel_colorized);
                drawableIds.add(R.drawable.ic_wheel);
                drawableIds.add(R.drawable.ic_wheel_black);
                rowCount = 2;
                columnCount = 2;
                // Later rounds show a congratulation header because they are reached only after
                // the previous round was passed.
                headerText = getLevelTitle();
                roundTimeMs = 5000;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                drawableIds.add(R.drawable.ic_level63_square_blue);
                drawableIds.add(R.drawable.ic_level63_square_green);
                drawableIds.add(R.drawable.ic_level63_square_orange);
                drawableIds.add(R.drawable.ic_level63_rect_blue);
                drawableIds.add(R.drawable.ic_level63_rect_green);
                drawableIds.add(R.drawable.ic_level63_rect_black);
                rowCount = 3;
                columnCount = 2;
                roundTimeMs = 13000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                drawableIds.add(R.drawable.ic_level63_circle_black);
                drawableIds.add(R.drawable.ic_level63_circle_blue);
                drawableIds.add(R.drawable.ic_level63_circle_blue_2);
                drawableIds.add(R.drawable.ic_level63_circle_green);
                drawableIds.add(R.drawable.ic_level63_circle_green_2);
                drawableIds.add(R.drawable.ic_level63_circle_orange);
                drawableIds.add(R.drawable.ic_level63_circle_orange_2);
                drawableIds.add(R.drawable.ic_level63_circle_purple);
                drawableIds.add(R.drawable.ic_level63_circle_purple_2);
                rowCount = 3;
                columnCount = 3;
                roundTimeMs = 19000;
            }
            roundText = getRoundText();
            canShowFailure = false;
            wrongView.setVisibility(View.INVISIBLE);
            // The cast applies to `roundTimeMs` before the integer division; with a 100 ms tick,
            // round 1's 5000 ms becomes 50 ticks.
            maxTime = (int) roundTimeMs / tickInterval;
        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Shuffles the answer list itself, so whatever arrangement appears here becomes the order the
     * player must tap back.
     */
    private void shuffleCards() {
        Collections.shuffle(drawableIds);
        for (int index = 0; index < cardImages.size(); index++) {
            SquareImageView imageView = cardImages.get(index);
            imageView.setImageResource(drawableIds.get(index));
            countTextViews.get(index).setText("" + (index + 1));
        }
    }

    /**
     * Shuffles a copy, leaving `drawableIds` as the answer order while the pictures move to new
     * positions with their numbers cleared.
     */
    private void shuffleCardsHidden() {
        List<Integer> hiddenDrawables = new ArrayList<>();
        hiddenDrawables.addAll(drawableIds);
        Collections.shuffle(hiddenDrawables);
        for (int index = 0; index < cardImages.size(); index++) {
            SquareImageView imageView = cardImages.get(index);
            imageView.setImageResource(hiddenDrawables.get(index));
            countTextViews.get(index).setText("");
        }
    }

    @Override
    public void nextRound() {
        try {
            // The grid is rebuilt every round because the row and column counts change between
            // rounds.
            inInstructionPhase = true;
            roundEnded = false;
            matchedCount = 0;
            buildGrid();
            shuffleCards();
            beginAnswering();
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level109Fragment", true);
        }
    }

    private void showFailure() {
        try {
            // The timer and click paths can reach this after the fragment has been detached, when
            // `getString` would fail.
            if (getActivity() == null || !isAdded()) {
                return;
            }
            if (timedOut) {
                headerText = getString(R.string.time_is_up);
                ruleText = "";
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.you_tapped_wrong_image);
            }
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level109Fragment setFailedScreen");
        }
    }

    /**
     * Despite its name this starts the memorize phase: numbers are visible and the timer runs for
     * the `maxTime` set in `loadRound`.
     */
    private void beginAnswering() {
        awaitingAnswer = true;
        inInstructionPhase = true;
        gridLayout.setVisibility(View.VISIBLE);
        promptView.setText(getString(R.string.level109_ask_first));
        startTimer(0);
    }

    // Ends the memorize phase: the numbers are hidden, the cards reshuffled and the player has to tap them in the remembered order.
    private void reshuffleAfterMemorize() {
        if (!awaitingAnswer) {
            return;
        }
        awaitingAnswer = false;
        // The memorize timer must stop before `maxTime` is swapped for the answer-phase limit,
        // which `startTimer` in the animation callback then uses.
        timer.cancel();
        if (currentRound == 1) {
            maxTime = timeLimitLevel1;
        } else if (currentRound == 2) {
            maxTime = timeLimitLevel2;
        } else {
            maxTime = timeLimitLevel3;
        }
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cards are reshuffled only once the grid is off screen, so the player never sees
                // the pictures move.
                shuffleCardsHidden();
                promptView.setText(getString(R.string.level109_ask_second));
                promptView.startAnimation(createEnterAnimation());
                Animation gridAnimation = createEnterAnimation();
                gridAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                gridLayout.startAnimation(gridAnimation);
                // The phase flag flips before the new timer starts, so the next expiry is treated
                // as a timeout, and answers are accepted only once everything is set up.
                inInstructionPhase = false;
                startTimer(0);
                awaitingAnswer = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        gridLayout.startAnimation(animation);
        promptView.startAnimation(createSlideOutAnimation());
    }

    /**
     * Only one timer runs at a time: any earlier one is cancelled. Ticks run on the Timer's
     * background thread every `tickInterval` ms, starting at once, and the count starts from
     * `startFrom`.
     */
    private void startTimer(int startFrom) {
        elapsedTicks = startFrom;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A task stops itself once the round is over or the level is stopped, so a
                    // later restart does not see stray ticks.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    // E.g. with `maxTime` 50, the 50th tick ends the phase.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap may have ended
                                    // the round between posting and running.
                                    if (!roundEnded) {
                                        if (isInstructionPhase()) {
                                            reshuffleAfterMemorize();
                                        } else {
                                            timedOut = true;
                                            showFailure();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level109Fragment");
                }
            }
        }, 0, tickInterval);
    }

    private void onWrongTap() {
        try {
            if (!isAdded()) {
                return;
            }
            // Ending the round stops the timer at its next tick and sends later taps to the
            // failure branch of `onClick`.
            roundEnded = true;
            wrongView.bringToFront();
            for (int index = 0; index < cardImages.size(); index++) {
                SquareImageView imageView = cardImages.get(index);
                // Shows every card's correct number, found from the picture's position in the
                // answer list plus one.
                int pos = drawableIds.indexOf(imageView.getBackgroundImageRes());
                countTextViews.get(index).setText("" + (pos + 1));
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // The tap-to-continue prompt is posted before the failure screen can be
                        // opened by a tap.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            canShowFailure = false;
                            return;
                        }
                        canShowFailure = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as failing the level.
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Local total of the three answer-phase limits, hiding the inherited `maxTime`.
        int maxTime = timeLimitLevel1 + timeLimitLevel2 + timeLimitLevel3;
        int userTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        // Stars depend on total answer time as a share of the summed limits: if the limits sum to
        // 1000 ticks, a total of 650 is not below 600 but is below 700, giving 4 stars; 920 or
        // more gives 1 star.
        if (userTime < 0.6 * maxTime) {
            starCount = 5;
        } else if (userTime < 0.7 * maxTime) {
            starCount = 4;
        } else if (userTime < 0.8 * maxTime) {
            starCount = 3;
        } else if (userTime < 0.92 * maxTime) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Stepping back undoes the increment in `loadRound`, so the same round loads
                // again; otherwise play restarts from round 1.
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
        // The round is configured first because the message shown uses the header, rule and round
        // texts set there.
        loadRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // 0.59 of each limit keeps the summed score below the 0.6 threshold in
                    // `calculateStars`, so passing every round this way earns 5 stars.
                    roundScores.put(1, (int) (0.59 * timeLimitLevel1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.59 * timeLimitLevel2));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.59 * timeLimitLevel3));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level109Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Any running timer task also sees this flag and cancels itself.
        roundEnded = true;
        if (cardImages != null) {
            cardImages.clear();
            cardImages = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        UiHandler.cancelAll();
    }

    @Override
    public void onClick(View v) {
        try {
            // After a success `canShowFailure` is still false from `loadRound`, so taps are
            // ignored until the next round starts.
            if (roundEnded) {
                if (canShowFailure) {
                    showFailure();
                }
                return;
            }
            // During the memorize phase any tap, on a card or the background, skips straight to
            // the answer phase.
            if (inInstructionPhase) {
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null) {
                    return;
                }
                if (roundEnded) {
                    return;
                }
                reshuffleAfterMemorize();
                return;
            }
            if (v instanceof FrameLayout && awaitingAnswer) {
                FrameLayout selectedLayout = (FrameLayout) v;
                // Child order comes from `buildGrid`: picture first, number text second.
                SquareImageView imageView = (SquareImageView) selectedLayout.getChildAt(0);
                int tappedDrawableId = imageView.getBackgroundImageRes();
                // Correct only if the card holds the next picture in answer order, e.g. with
                // matchedCount 2 the picture that was labelled 3.
                if (tappedDrawableId == drawableIds.get(matchedCount)) {
                    TextView countTextView = (TextView) selectedLayout.getChildAt(1);
                    countTextView.setText(String.valueOf(++matchedCount));
                    if (matchedCount == cardImages.size()) {
                        roundEnded = true;
                        timer.cancel();
                        // The score is the answer-phase tick count, since `startTimer(0)` reset it
                        // when that phase began.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    }
                } else {
                    onWrongTap();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level109Fragment");
        }
    }
    //endregion

    //region ================================== LIFECYCLE EVENTS ==================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and scores are built only on first creation; a recreated view reuses them and
        // only resets the progress bar.
        if (rootView == null) {
            initScores();
            levelNumber = 239;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level109, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
    //endregion
}
