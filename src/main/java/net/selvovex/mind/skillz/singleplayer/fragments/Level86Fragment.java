/*
 * Runs a four-round tap puzzle on a 3x3 grid where one picture appears once and every other
 * picture appears twice, and the player must tap the single one before a per-round tick limit runs
 * out. setupRound picks the grid size, time limit and a deck from a shuffled pool of twelve
 * images. nextRound then builds the grid, deals the deck onto shuffled cards and starts a Timer
 * whose tick count becomes the round score. A correct tap in onClick records that score and moves
 * on, while a wrong tap or a timeout goes through animateWrong, which arms failureReady so that
 * the next tap shows the failure screen. The roundEnded flag is shared by the timer, the click
 * handler and the animations so that a finished round is never scored or failed twice.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Listens to taps on every card cell and on the root relative layout, so a tap anywhere can
 * dismiss a failed round.
 */
public class Level86Fragment extends BaseLevelFragment implements View.OnClickListener
{
    private int rows;
    private int columns;
    /**
     * Holds the image views in shuffled order after assignImages, so list index does not match
     * grid position.
     */
    private ArrayList<RImageView> cards;
    /**
     * Holds the images dealt this round, with index 0 always the single, correct picture.
     */
    private List<Integer> deck;
    private Timer timer;
    private TextView hintText;

    /**
     * Round limits are counted in timer ticks, since Timer periods are in milliseconds. With a 100
     * ms tick, round one allows 140 ticks and round two allows 265 ticks, because integer division
     * drops the remainder.
     */
    private final int roundOneTime = 14000 / tickInterval;
    private final int roundTwoTime = 26500 / tickInterval;
    private final int roundThreeTime = 35500 / tickInterval;
    private final int roundFourTime = 46000 / tickInterval;

    /**
     * Set only by the timer's timeout path, so showFailedScreen can tell a timeout from a wrong
     * tap.
     */
    private boolean timeUp;

    private int correctImage;

    /**
     * Stays false until the wrong-answer animation finishes, so taps made during the animation do
     * not open the failure screen early.
     */
    private boolean failureReady;

    private static final int wrongColor = Color.parseColor("#99F44336");
    private static final int correctColor = Color.parseColor("#998BC34A");

    private List<Integer> imageResIds;

    /**
     * Ends the round and shades the parent cell of the correct card and of the tapped card; the
     * image views themselves are not shaded. The timer calls this with -1 instead of a tapped
     * card's image.
     */
    private void animateWrong(int tappedCardBackground)
    {
        try
        {
            if(!isAdded()) return;

            // Setting this flag makes the running TimerTask cancel itself on its next tick and
            // makes onClick stop treating taps as guesses.
            roundEnded = true;

            for(RImageView iv : cards)
            {
                if(iv.getBackgroundImageRes() == correctImage)
                {
                    ((View)iv.getParent()).setBackgroundColor(correctColor);
                }
                else if(iv.getBackgroundImageRes() == tappedCardBackground)
                {
                    ((View)iv.getParent()).setBackgroundColor(wrongColor);
                }
            }

            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animator anim)
                {
                    try
                    {
                        if(!isAdded()) return;

                        hintText.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder b = AnimationHelper.with(AnimationType.DropOut);
                        b.duration(1500);
                        b.playOn(hintText);

                        if (getActivity() == null)
                        {
                            failureReady = false;
                            return;
                        }

                        // Only from this point does a tap reach showFailedScreen through onClick.
                        failureReady = true;
                    }
                    catch (Throwable e)
                    {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        }
        catch (Throwable e)
        {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * Rebuilds the grid from scratch on each round, using the rows and columns set by setupRound.
     * Every row gets weight 1 at full size, so the rows split the height evenly, and every cell
     * gets weight 1, so the cells split each row's width evenly.
     */
    private void buildGrid()
    {
        LinearLayout mainLayout = rootView.findViewById(R.id.linearLayout1);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setClickable(false);

        mainLayout.removeAllViews();
        if(cards != null)
        {
            cards.clear();
        }

        cards = new ArrayList<>(rows * columns);

        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        int cardInternalPadding = getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);

        Activity a = getActivity();

        for (int i = 0; i < rows; i++)
        {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            row.setLayoutParams(rowParams);

            for(int j =0; j< columns; j++)
            {
                FrameLayout flayout = new FrameLayout(a);
                // The cell frame takes the click and the image inside it is not clickable, so
                // onClick always receives the FrameLayout and reads its first child.
                flayout.setClickable(true);

                RImageView square = new RImageView(a);
                square.setClickable(false);
                square.setScaleType(ImageView.ScaleType.FIT_CENTER);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                params.gravity = Gravity.CENTER;
                flayout.setLayoutParams(params);
                flayout.addView(square);
                flayout.setOnClickListener(this);
                cards.add(square);

                row.addView(flayout);
            }
            mainLayout.addView(row);
        }
    }

    /**
     * Deals the deck in order onto a shuffled card list, which puts the single image on a random
     * cell without shuffling the deck. This relies on the deck size equalling rows * columns.
     */
    private void assignImages()
    {
        Collections.shuffle(cards);
        correctImage = deck.get(0);

        for(int i = 0; i<cards.size(); i++)
        {
            cards.get(i).setImageResource(deck.get(i));
        }
    }

    private void initViews()
    {
        imageResIds = new ArrayList<>();
        imageResIds.add(R.drawable.ic_yellow_square_1);
        imageResIds.add(R.drawable.ic_yellow_square_2);
        imageResIds.add(R.drawable.ic_yellow_square_3);
        imageResIds.add(R.drawable.ic_yellow_square_4);
        imageResIds.add(R.drawable.ic_yellow_square_5);
        imageResIds.add(R.drawable.ic_yellow_square_6);
        imageResIds.add(R.drawable.ic_yellow_square_7);
        imageResIds.add(R.drawable.ic_yellow_square_8);
        imageResIds.add(R.drawable.ic_yellow_square_9);
        imageResIds.add(R.drawable.ic_yellow_square_10);
        imageResIds.add(R.drawable.ic_yellow_square_11);
        imageResIds.add(R.drawable.ic_yellow_square_12);

        wrongView = rootView.findViewById(R.id.viewWrong);

        hintText = rootView.findViewById(R.id.hint_textView);
        AppUtils.TextViewUtils.applyAppTypeface(hintText);

        deck = new ArrayList<>();
        roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;
        random = new Random();

        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Prepares the next round's data only; the grid is built later in nextRound. It increments
     * currentRound first, so restartRound sets the counter one below the round it wants.
     */
    private void setupRound()
    {
        currentRound++;
        ruleText = getString(R.string.level86_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        deck.clear();
        // Shuffling the pool changes which picture is the single one and which pictures are paired
        // in each round.
        Collections.shuffle(imageResIds);

        // A round number outside 1 to 4 leaves rows, columns and maxTime as they were in the
        // previous round.
        if (currentRound == 1)
        {
            rows = 3;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = roundOneTime;
        }
        else if (currentRound == 2)
        {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTwoTime;
            rows = 3;
            columns = 3;
        }
        else if (currentRound == 3)
        {
            headerText = getString(R.string.success_congrats);
            maxTime = roundThreeTime;
            rows = 3;
            columns = 3;
        }
        else if (currentRound == 4)
        {
            headerText = getString(R.string.success_congrats);
            maxTime = roundFourTime;
            rows = 3;
            columns = 3;
        }

        // the first image appears once, every other image appears twice
        deck.add(imageResIds.get(0));

        // For 3x3 this adds 9/2 = 4 pairs to the single image, giving 9 entries, one per card. The
        // grid must have an odd cell count for the deck to match the cards, and (rows*columns)/2 +
        // 1 must not exceed the twelve pooled images.
        for(int i = 0; i < (rows * columns)/2; i++)
        {
            deck.add(imageResIds.get(i + 1));
            deck.add(imageResIds.get(i + 1));
        }
        roundText = getRoundText();
        hintText.setText(null);

        // Clears any armed failure from the previous round so that early taps in the new one are
        // not taken as dismissals.
        failureReady = false;
    }

    private void showFailedScreen()
    {
        try
        {
            if (getActivity() == null || !isAdded()) return;

            headerText = getString(R.string.oops_try_again);

            if (timeUp)
            {
                ruleText = getString(R.string.time_is_up);
                // Reset here so that a later wrong tap is not reported as a timeout.
                timeUp=false;
            }
            else
            {
                ruleText = getString(R.string.you_tapped_wrong_image);
            }

            tapToContinueText = null;
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        }
        catch (Throwable e)
        {
            Logger.logException(e, "Level72Fragment setFailedScreen");
        }

    }

    /**
     * Any earlier timer is cancelled before a new one is created, so only one task advances
     * elapsedTicks at a time.
     */
    private void startTimer(int timeElapsed)
    {
        elapsedTicks = timeElapsed;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }
                // The progress bar counts up once per tick, and the final elapsedTicks value is
                // stored as the round score when the right card is tapped.
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity a = getActivity();
                        if (a == null) {
                            cancel();
                        } else {
                            a.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a correct tap may end
                                    // the round between posting this runnable and running it.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        timeUp = true;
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
        // A pause during play counts as failing the level.
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Compares the summed tick scores with the summed round limits, and fewer ticks earn more
     * stars. With a 100 ms tick the total is 140+265+355+460 = 1220, so a sum under 427 gives 5
     * stars and a sum of 1123 or more gives 1. All four round scores must be present before this
     * runs.
     */
    @Override
    public void calculateStars()
    {
        int totalTime = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime;
        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;

        if (sum < (totalTime * 0.35))
        {
            starCount = 5;
        }
        else if (sum < (totalTime * 0.45))
        {
            starCount = 4;
        }
        else if (sum < (totalTime * 0.75))
        {
            starCount = 3;
        }
        else if (sum < (totalTime * 0.92))
        {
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
     * With tryAgain, decrementing here lets setupRound's increment replay the same round.
     * Otherwise zero makes setupRound start again at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain)
    {
        try
        {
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
        catch (Throwable e)
        {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound()
    {
        setupRound();
        callback.showMessage(headerText,ruleText,tapToContinueText,roundText,delay);
    }

    /**
     * Must follow setupRound, because it reads rows, columns, deck and maxTime from it. It starts
     * the tick count at zero.
     */
    @Override
    public void nextRound()
    {
        try
        {

            buildGrid();
            assignImages();

            roundEnded = false;
            startTimer(0);
        }
        catch (Throwable e)
        {
            Logger.reportException(e, "nextRound Level72Fragment", true);
        }
    }

    /**
     * Stores 35% of the round's tick limit, truncated. With a 100 ms tick the four scores are 49,
     * 92, 124 and 161, which sum to 426, just under the 427 needed for 5 stars.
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
                    roundScores.put(1, (int) (roundOneTime * 0.35));
                }
                else if (currentRound == 2)
                {
                    roundScores.put(2, (int) (roundTwoTime * 0.35));
                }
                else if (currentRound == 3)
                {
                    roundScores.put(3, (int) (roundThreeTime * 0.35));
                }
                else if (currentRound == 4)
                {
                    roundScores.put(4, (int) (roundFourTime * 0.35));
                }
            }
        }
        catch (Throwable e)
        {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    @Override
    public void onRelease()
    {
        releaseViews();
        callback = null;
        // Marks the round ended so any timer task still scheduled cancels itself.
        roundEnded = true;
        if(timer !=null)
        {
            timer.cancel();
        }

        if(cards != null)
        {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer !=null)
        {
            timer.cancel();
        }
    }

    @Override
    public void onClick(View v)
    {
        // After a failure only the first tap once the animation has ended does anything; taps
        // after a correct answer are ignored.
        if(roundEnded)
        {
            if(failureReady)
            {
                showFailedScreen();
            }
            return;
        }

        if(v instanceof FrameLayout)
        {
            RImageView iv = (RImageView)((FrameLayout)v).getChildAt(0);
            int clickedImage = iv.getBackgroundImageRes();

            if(clickedImage == correctImage)
            {
                roundEnded = true;
                timer.cancel();

                // The score is the number of ticks taken, so a faster tap gives a lower and better
                // score.
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds)
                {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(),starCount);
                }
                else
                {
                    // Starts the next round immediately with its intro message, without a separate
                    // success screen between rounds.
                    startRound();
                }
            }
            else
            {
                animateWrong(clickedImage);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept and reused, so scores and views are set up only on the first
        // creation, while the progress bar is reset every time.
        if(rootView == null)
        {
            initScores();
            levelNumber = 360;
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
