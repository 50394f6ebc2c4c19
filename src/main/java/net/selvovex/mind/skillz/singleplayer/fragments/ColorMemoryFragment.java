/*
 * Runs a four-round colour memory level: each round previews one colour, then shows a grid of
 * twelve cards in shades from the same palette, and the player must tap the card with that colour
 * before a tick timer runs out. startRound picks the palette and target through configureNextLevel
 * and passes the intro text to the callback; nextRound, invoked separately, builds and colours the
 * grid, shows the preview, and after roundTimeMillis or an earlier tap slides to the grid and
 * starts the timer. A correct tap stores the elapsed ticks and moves on or computes stars, while a
 * wrong tap or timeout leads to the failure screen. roundEnded, isStopped and canShowFailure are
 * read by the timer thread, delayed runnables and taps to decide which path a late event may still
 * take.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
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
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class ColorMemoryFragment extends BaseLevelFragment implements View.OnClickListener
{
    private LinearLayout memorizeLayout;
    private LinearLayout pressLayout;
    private RImageView colorPreview;
    private TextView instructionText;
    private Timer progressTimer;
    /**
     * Set only after the wrong-card bounce animation ends, so taps during that animation do not
     * yet open the failure screen.
     */
    private boolean canShowFailure;
    /**
     * Chooses the time-is-up texts over the wrong-colour texts in showFailedScreen; reset at the
     * start of each round.
     */
    private boolean timedOut;
    /**
     * Colour of the card the player must find; compared by exact int value against each card's
     * background.
     */
    private int targetColor;
    private int rowCount;
    private int columnCount;
    /**
     * How long the preview stays up before nextRound switches to the grid by itself.
     */
    private long roundTimeMillis;
    /**
     * Per-round limits are expressed in timer ticks, so a 12000 ms budget becomes 12000 /
     * tickInterval ticks; these values also feed the star thresholds.
     */
    private final int stage1Time = 12000 / tickInterval;
    private final int stage2Time = 22500 / tickInterval;
    private final int stage3Time = 25500 / tickInterval;
    private final int stage4Time = 28000 / tickInterval;
    /**
     * Holds only the distractor shades once configureNextLevel has removed the target from it.
     */
    private final List<Integer> availableColors = new ArrayList<>();
    /**
     * Kept in row-major order when built, then shuffled, so list order no longer matches the
     * on-screen position.
     */
    private ArrayList<SquareImageView> cards;
    private ArrayList<CardView> cardLayouts;

    /**
     * Slides a view in from one parent width to the right to its resting place over 250 ms;
     * fillAfter keeps it at the end position.
     */
    private Animation createEnterAnimation()
    {
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    private void initViews()
    {
        wrongView = rootView.findViewById(R.id.viewWrong);
        colorPreview = rootView.findViewById(R.id.imageView);
        // Keyed by round number 1 to 4, each holding the ticks the player needed in that round.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 4;
        // Passed to callback.showMessage as the display time of each round's intro message.
        delay = 10000;
        random = new Random();

        View relativeLayout = rootView.findViewById(R.id.relativeLayout);
        // The whole level area is clickable so a tap during the preview, or after a wrong answer,
        // reaches onClick.
        relativeLayout.setOnClickListener(this);

        memorizeLayout = rootView.findViewById(R.id.first_layout);

        pressLayout = rootView.findViewById(R.id.second_layout);
        pressLayout.setOrientation(LinearLayout.VERTICAL);
        // The container itself takes no taps; the cards added by buildGrid carry the click
        // listener.
        pressLayout.setClickable(false);

        instructionText = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(instructionText);
    }

    private boolean isMemorizeLayoutVisible()
    {
        return memorizeLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Advances currentRound and loads that round's twelve shades, timings and texts, then draws
     * the target. restartRound relies on the increment here: it steps currentRound back first so
     * the same round is loaded again.
     */
    private void configureNextLevel()
    {
        try
        {
            currentRound++;
            timedOut = false;
            ruleText = getString(R.string.level98_memorize_next_color);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            availableColors.clear();

            // Round 1 is the only one whose header shows the level title; later rounds show a
            // congratulation after the previous success.
            if (currentRound == 1)
            {
                availableColors.add(Color.parseColor("#D50000"));
                availableColors.add(Color.parseColor("#FFCDD2"));
                availableColors.add(Color.parseColor("#EF9A9A"));
                availableColors.add(Color.parseColor("#E57373"));
                availableColors.add(Color.parseColor("#EF5350"));
                availableColors.add(Color.parseColor("#F44336"));
                availableColors.add(Color.parseColor("#E53935"));
                availableColors.add(Color.parseColor("#D32F2F"));
                availableColors.add(Color.parseColor("#C62828"));
                availableColors.add(Color.parseColor("#B71C1C"));
                availableColors.add(Color.parseColor("#FF1744"));
                availableColors.add(Color.parseColor("#FF4081"));

                rowCount = 4;
                columnCount = 3;
                headerText = getLevelTitle();
                roundTimeMillis = 5000;
                maxTime = stage1Time;
            }
            else if (currentRound == 2)
            {
                headerText = getString(R.string.success_congrats);
                maxTime = stage2Time;

                availableColors.add(Color.parseColor("#BBDEFB"));
                availableColors.add(Color.parseColor("#90CAF9"));
                availableColors.add(Color.parseColor("#64B5F6"));
                availableColors.add(Color.parseColor("#2196F3"));
                availableColors.add(Color.parseColor("#1976D2"));
                availableColors.add(Color.parseColor("#0D47A1"));
                availableColors.add(Color.parseColor("#8C9EFF"));
                availableColors.add(Color.parseColor("#2962FF"));
                availableColors.add(Color.parseColor("#1A237E"));
                availableColors.add(Color.parseColor("#303F9F"));
                availableColors.add(Color.parseColor("#7C4DFF"));
                availableColors.add(Color.parseColor("#B388FF"));

                rowCount = 4;
                columnCount = 3;
                roundTimeMillis = 5000;
            }
            else if (currentRound == 3)
            {
                headerText = getString(R.string.success_congrats);
                maxTime = stage3Time;

                availableColors.add(Color.parseColor("#E1BEE7"));
                availableColors.add(Color.parseColor("#CE93D8"));
                availableColors.add(Color.parseColor("#BA68C8"));
                availableColors.add(Color.parseColor("#AB47BC"));
                availableColors.add(Color.parseColor("#9C27B0"));
                availableColors.add(Color.parseColor("#8E24AA"));
                availableColors.add(Color.parseColor("#7B1FA2"));
                availableColors.add(Color.parseColor("#6A1B9A"));
                availableColors.add(Color.parseColor("#4A148C"));
                availableColors.add(Color.parseColor("#E040FB"));
                availableColors.add(Color.parseColor("#D500F9"));
                availableColors.add(Color.parseColor("#AA00FF"));

                rowCount = 4;
                columnCount = 3;
                roundTimeMillis = 6500;
            }
            else if (currentRound == 4)
            {
                headerText = getString(R.string.success_congrats);
                maxTime = stage4Time;

                availableColors.add(Color.parseColor("#FFEB3B"));
                availableColors.add(Color.parseColor("#FFC107"));
                availableColors.add(Color.parseColor("#FF9800"));
                availableColors.add(Color.parseColor("#FFF9C4"));
                availableColors.add(Color.parseColor("#FFE082"));
                availableColors.add(Color.parseColor("#FFCC80"));
                availableColors.add(Color.parseColor("#FFEE58"));
                availableColors.add(Color.parseColor("#FFCA28"));
                availableColors.add(Color.parseColor("#FFA726"));
                availableColors.add(Color.parseColor("#FDD835"));
                availableColors.add(Color.parseColor("#FFA000"));
                availableColors.add(Color.parseColor("#F57C00"));

                rowCount = 4;
                columnCount = 3;
                roundTimeMillis = 6500;
            }

            // Pick the colour to memorize and keep the rest as distractors
            int selectedIndex = randomInRange(0, availableColors.size() - 1);
            targetColor = availableColors.get(selectedIndex);
            availableColors.remove(selectedIndex);

            roundText = getRoundText();
            canShowFailure = false;
            wrongView.setVisibility(View.INVISIBLE);
        }
        catch (Throwable exception)
        {
            Logger.logException(exception, "Level91 nextRules()");
        }
    }

    /**
     * Mirror of createEnterAnimation: moves a view from its place to one parent width left over
     * 200 ms and holds it there.
     */
    private Animation createSlideOutAnimation()
    {
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private void showFailedScreen()
    {
        try
        {
            // Returns when detached because getString needs an attached fragment.
            if (getActivity() == null || !isAdded()) return;

            if (timedOut)
            {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.level98_failed_time_is_up);
            }
            else
            {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.level98_failed_wrong_color);
            }
            // No tap-to-continue text is passed on the failure screen.
            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        }
        catch (Throwable exception)
        {
            Logger.logException(exception, "Level91Fragment setFailedScreen");
        }
    }

    private void showMemorizeStage()
    {
        memorizeLayout.setVisibility(View.VISIBLE);
        pressLayout.setVisibility(View.GONE);
        colorPreview.setBackgroundColor(targetColor);
        instructionText.setText(getString(R.string.level98_memorize_this_color));
    }

    /**
     * Slides the preview and instruction out to the left; only when that finishes are the layouts
     * swapped, the instruction changed and both slid in from the right, so the grid never appears
     * under the outgoing preview.
     */
    private void showPressStage()
    {
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                memorizeLayout.setVisibility(View.GONE);
                pressLayout.setVisibility(View.VISIBLE);
                instructionText.setText(getString(R.string.level98_press_color_memorized));
                instructionText.startAnimation(createEnterAnimation());

                Animation pressAnimation = createEnterAnimation();
                pressAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                });
                pressLayout.startAnimation(pressAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }
        });

        memorizeLayout.startAnimation(animation);
        instructionText.startAnimation(createSlideOutAnimation());
    }

    /**
     * Starts a fresh tick counter from timeAlreadyElapsed, cancelling any earlier Timer so only
     * one task ever advances elapsedTicks. The task runs every tickInterval ms on the Timer
     * thread, starting with no delay.
     */
    private void startTimer(int timeAlreadyElapsed)
    {
        elapsedTicks = timeAlreadyElapsed;
        progressBar.setMax(maxTime);
        if (progressTimer != null)
        {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    // A round that ended by a tap, or a stopped level, stops the task at its next
                    // tick rather than needing every caller to cancel it.
                    if (roundEnded || isStopped)
                    {
                        cancel();
                        return;
                    }

                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // With maxTime = stage1Time, the round fails once elapsedTicks reaches that
                    // tick count.
                    if (elapsedTicks >= maxTime)
                    {
                        cancel();
                        if (!roundEnded)
                        {
                            Activity activity = getActivity();
                            if (activity == null)
                            {
                                cancel();
                            }
                            else
                            {
                                // The outcome touches views, so it is handed to the UI thread,
                                // where roundEnded is checked again because a tap may have ended
                                // the round in between.
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (!roundEnded)
                                        {
                                            // If the preview is still showing the time moves the
                                            // player on to the grid instead of failing; only time
                                            // spent on the grid counts as a timeout.
                                            if (isMemorizeLayoutVisible())
                                            {
                                                showPressStage();
                                            }
                                            else
                                            {
                                                timedOut = true;
                                                showFailedScreen();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                catch (Throwable exception)
                {
                    Logger.logException(exception, "startTimer Level91Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Marks the round over, spins every card that has the target colour so the player sees the
     * right answer, then bounces the wrong-answer view; after the bounce a further tap shows the
     * failure screen through onClick.
     */
    private void showWrongFeedback()
    {
        try
        {
            if (!isAdded()) return;

            roundEnded = true;
            wrongView.bringToFront();

            for (SquareImageView card : cards)
            {
                int cardColor = card.getBackgroundColor();
                if (cardColor == targetColor)
                {
                    card.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    try
                    {
                        if (!isAdded()) return;

                        postTapToContinue(0);
                        if (getActivity() == null)
                        {
                            canShowFailure = false;
                        }
                        else
                        {
                            canShowFailure = true;
                        }
                    }
                    catch (Throwable exception)
                    {
                        Logger.logException(exception, "Exception in onAnimationEnd");
                    }
                }
            });
        }
        catch (Throwable exception)
        {
            Logger.logException(exception, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Rebuilds the grid from scratch each round: rowCount horizontal rows with equal weight, each
     * holding columnCount equally weighted square cards with the same margin on every side, all
     * sending clicks to onClick.
     */
    private void buildGrid()
    {
        pressLayout.removeAllViews();
        if (cardLayouts != null)
        {
            cardLayouts.clear();
            cards.clear();
        }

        cards = new ArrayList<>(rowCount * columnCount);
        cardLayouts = new ArrayList<>(rowCount * columnCount);

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int row = 0; row < rowCount; row++)
        {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setClickable(false);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowLayoutParams.weight = 1.0f;
            rowLayout.setLayoutParams(rowLayoutParams);

            for (int col = 0; col < columnCount; col++)
            {
                SquareImageView card = new SquareImageView(activity);
                card.setOnClickListener(this);
                card.setClickable(true);
                card.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1.0f;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;
                card.setLayoutParams(cardParams);

                cards.add(card);
                rowLayout.addView(card);
            }

            pressLayout.addView(rowLayout);
        }
    }

    /**
     * Needs availableColors to hold at least cards.size() - 1 shades; here twelve cards take the
     * target plus eleven distractors. Shuffling first makes the target land on a random grid
     * position.
     */
    private void shuffleAndColorCards()
    {
        // After shuffling, the first card gets the target colour and the others the remaining colours
        Collections.shuffle(cards);
        cards.get(0).setBackgroundColor(targetColor);

        for (int index = 1; index < cards.size(); index++)
        {
            cards.get(index).setBackgroundColor(availableColors.get(index - 1));
        }
    }

    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Returns a value in [min, max] inclusive: randomInRange(0, 11) calls nextInt(12).
     */
    public int randomInRange(int min, int max)
    {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Sums the ticks from all four rounds and compares them with fractions of the four limits
     * added together. For example, a total at half of that sum is not under 0.45 but is under
     * 0.75, giving 3 stars; at or above 0.92 it stays at 1 star.
     */
    @Override
    public void calculateStars()
    {
        // Stars depend on the share of the total available time that the player used
        int maxPossibleTime = stage1Time + stage2Time + stage3Time + stage4Time;
        int playerTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (playerTime < 0.35 * maxPossibleTime)
        {
            starCount = 5;
        }
        else if (playerTime < 0.45 * maxPossibleTime)
        {
            starCount = 4;
        }
        else if (playerTime < 0.75 * maxPossibleTime)
        {
            starCount = 3;
        }
        else if (playerTime < 0.92 * maxPossibleTime)
        {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage()
    {
        // Only a five-star result gets the praise text; every other result gets the speed hint.
        if (starCount == 5) return getString(R.string.you_have_good_eye);
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain)
    {
        try
        {
            // Stepping back one round lets configureNextLevel increment it back, so the failed
            // round is replayed; otherwise the level restarts at round 1.
            if (tryAgain)
            {
                currentRound--;
            }
            else
            {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        }
        catch (Throwable exception)
        {
            Logger.logException(exception, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound()
    {
        configureNextLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Clears roundEnded before the delayed switch is posted, since that runnable gives up if the
     * round has ended by then.
     */
    @Override
    public void nextRound()
    {
        try
        {
            roundEnded = false;
            buildGrid();
            shuffleAndColorCards();
            showMemorizeStage();

            // If the player has not tapped to skip the preview, the grid appears after
            // roundTimeMillis, 5000 ms in rounds 1 and 2 and 6500 ms in rounds 3 and 4.
            UiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!isAdded() || isStopped || getActivity() == null || roundEnded) return;
                    showPressStage();
                    startTimer(0);
                }
            }, roundTimeMillis);
        }
        catch (Throwable exception)
        {
            Logger.reportException(exception, "nextRound Level91Fragment", true);
        }
    }

    /**
     * Records 35 percent of the current round's tick limit as its score, the edge of the five-star
     * band in calculateStars.
     */
    @Override
    public void passRoundWithMaximum()
    {
        try
        {
            if (roundScores != null)
            {
                if (currentRound == 1)
                {
                    // The product is truncated to an int before it is stored.
                    roundScores.put(1, (int) (stage1Time * 0.35));
                }
                else if (currentRound == 2)
                {
                    roundScores.put(2, (int) (stage2Time * 0.35));
                }
                else if (currentRound == 3)
                {
                    roundScores.put(3, (int) (stage3Time * 0.35));
                }
                else if (currentRound == 4)
                {
                    roundScores.put(4, (int) (stage4Time * 0.35));
                }
            }
        }
        catch (Throwable exception)
        {
            Logger.logException(exception, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease()
    {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any still-running timer task or posted runnable return without
        // touching views.
        roundEnded = true;
        if (cards != null)
        {
            cards.clear();
            cards = null;
        }
        if (progressTimer != null)
        {
            progressTimer.cancel();
        }
    }

    @Override
    public void onLevelStop()
    {
        super.onLevelStop();
        if (progressTimer != null)
        {
            progressTimer.cancel();
        }
        // Also removes the pending preview-to-grid switch so it cannot fire after the level stops.
        UiHandler.cancelAll();
    }

    /**
     * Taps are routed by state: after a wrong answer they open the failure screen, during the
     * preview they skip to the grid, and on the grid a card tap ends the round.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            if (roundEnded)
            {
                if (canShowFailure)
                {
                    showFailedScreen();
                }
            }
            else if (memorizeLayout.getVisibility() == View.VISIBLE)
            {
                // Tapping during the memorize stage skips the wait. The delayed switch from
                // nextRound is cancelled first so the press stage and timer start only once.
                UiHandler.cancelAll();
                if (!isAdded() || isStopped || getActivity() == null || roundEnded) return;
                showPressStage();
                startTimer(0);
            }
            else if (view instanceof SquareImageView)
            {
                // The timer is stopped before reading elapsedTicks so the stored score is the
                // count at the moment of the tap.
                if (progressTimer != null)
                {
                    progressTimer.cancel();
                }

                SquareImageView card = (SquareImageView) view;
                roundScores.put(currentRound, elapsedTicks);
                elapsedTicks = 0;

                int cardColor = card.getBackgroundColor();
                if (cardColor == targetColor)
                {
                    roundEnded = true;
                    // After the last round the result screen replaces the next-round message;
                    // otherwise startRound loads and announces the next round.
                    if (currentRound == totalRounds)
                    {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    }
                    else
                    {
                        startRound();
                    }
                }
                else
                {
                    showWrongFeedback();
                }
            }
        }
        catch (Throwable exception)
        {
            Logger.logException(exception, "onClick Level91Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {

        // The inflated view and its setup are reused when the fragment's view is recreated; only
        // the progress bar and the arguments are refreshed each time.
        if (rootView == null)
        {
            initScores();
            levelNumber = 98;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level98, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
