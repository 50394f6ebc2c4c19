/*
 * Runs a four-round card-sorting game: each round shows a reference set of images for the left
 * side and for the right side, deals a shuffled stack of cards drawn from those sets, and the
 * player swipes, or taps an arrow, to send each card to its side before a tick counter reaches the
 * round's limit. startRound calls setupLevel to choose the images, card counts and limit, then
 * asks the callback to show the round message; nextRound builds the cards, clears roundEnded and
 * starts the timer. Emptying the stack records the round's elapsed ticks and moves on, while a
 * wrong swipe or a timeout shows a tap-to-continue prompt that leads to the failed screen. After
 * the last round, calculateStars turns the summed round times into a star count. The roundEnded
 * flag is read by the timer thread, the swipe callbacks and the click handler, so that play stops
 * once a round is over.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.SwipeStack;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

public class SwipeMemoryFragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener
{
    /**
     * Shown only after a wrong swipe, holding the image of the card that went to the wrong side;
     * setupLevel hides it again.
     */
    private AppCompatImageView previousImage;
    private View previousCard;
    /**
     * Images that belong on each side in the current round; setupLevel clears and refills them,
     * and generateItems uses them both to deal cards and to fill the reference panel.
     */
    private List<Integer> leftImages;
    private List<Integer> rightImages;
    /**
     * Set only when the timer runs out, so showFailedScreen can pick the time-is-up text; it is
     * cleared once used.
     */
    private boolean timeUp;
    /**
     * Reference panel slots; only slots 4 to 6 have card containers that are toggled, because
     * every round has at least three images per side.
     */
    private ImageView imageLeft1;
    private  ImageView imageLeft2;
    private  ImageView imageLeft3;
    private  ImageView imageLeft4;
    private  ImageView imageLeft5;
    private  ImageView imageLeft6;
    private  ImageView imageRight1;
    private  ImageView imageRight2;
    private  ImageView imageRight3;
    private  ImageView imageRight4;
    private  ImageView imageRight5;
    private  ImageView imageRight6;
    private  CardView cardLeft4;
    private  CardView cardLeft5;
    private  CardView cardLeft6;
    private  CardView cardRight4;
    private  CardView cardRight5;
    private  CardView cardRight6;

    /**
     * Cards dealt per side each round: 6, 8, 11 and 15, so round 1 deals 12 cards and round 4
     * deals 30.
     */
    private int leftCardCount;
    private int rightCardCount;
    /**
     * Replaced on every startTimer call; its ticks run on the Timer's background thread, not the
     * UI thread.
     */
    private Timer countdownTimer;
    /**
     * Becomes true only when the prompt's bounce animation ends, so taps during the animation do
     * not open the failed screen, and a resumed pause does not restart the timer after the prompt
     * is up.
     */
    private boolean tapToContinueShown = false;
    private CardAdapter cardAdapter;
    private SwipeStack swipeStack;
    private List<CardItem> cardItems;
    /**
     * Limits are in ticks, not milliseconds: each duration is divided by tickInterval with integer
     * division, so with a 100 ms tickInterval timeLimit1 would be 200 ticks.
     */
    private final int timeLimit1 = 20000 / tickInterval;
    private final int timeLimit2 = 25000 / tickInterval;
    private final int timeLimit3 = 42000 / tickInterval;
    private final int timeLimit4 = 70000 / tickInterval;
    /**
     * -1 means no card has been recorded; the swipe callbacks store the swiped card's image before
     * deciding whether the swipe was wrong.
     */
    private int wrongImageRes = -1;


    @Override
    public void onRelease()
    {
        // Setting roundEnded also makes a still-scheduled timer task cancel itself on its next
        // tick.
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
    }

    @Override
    public void onLevelStop()
    {
        super.onLevelStop();
        // The timer exists only after the first nextRound, so it can still be null here.
        if (countdownTimer != null)
        {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        if(countdownTimer != null)
        {
            // Resumes from elapsedTicks, not from zero, so time already spent in the round still
            // counts; once the prompt is up the round is over and the timer stays stopped.
            if(!tapToContinueShown)
            {
                startTimer(elapsedTicks);
            }
        }
    }

    /**
     * Cancels any earlier timer first, since two scheduled tasks would both increment elapsedTicks
     * and the round would run out twice as fast. The task fires at once (delay 0) and then every
     * tickInterval milliseconds.
     */
    private void startTimer(int startTicks)
    {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run()
            {
                // Checked on every tick, so ending the round or stopping the level halts counting
                // without anyone needing to cancel this task directly.
                if(roundEnded || isStopped)
                {
                    cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);
                // With maxTime at 200, the tick that raises elapsedTicks to 200 cancels the task
                // and reports the timeout.
                if (elapsedTicks >= maxTime)
                {
                    cancel();

                    if(!roundEnded)
                    {
                        Activity activity = getActivity();
                        if(activity == null)
                        {
                            cancel();
                        }
                        else
                        {
                            // The prompt touches views, so it is posted to the UI thread;
                            // roundEnded is checked again there because a swipe or an empty stack
                            // may end the round between posting and running.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if(!roundEnded)
                                    {
                                        timeUp = true;
                                        showTapToContinue();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Type 0 marks a card that belongs on the left, so a left swipe of it just returns; any other
     * type ends the round through showWrongSwipe. Exceptions are logged rather than thrown back
     * into the swipe handling.
     */
    @Override
    public void onViewSwipedToLeft(int position)
    {
        try {
            wrongImageRes = cardItems.get(position).imageRes;
            if(position < 0 || cardItems.size() <= position)
                return;
            if(cardItems.get(position).type == 0)
            {
                return;
            }
            showWrongSwipe();
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    /**
     * Mirror of the left-swipe handler: type 1 is correct here, anything else is a wrong swipe.
     */
    @Override
    public void onViewSwipedToRight(int position)
    {
        try {
            wrongImageRes = cardItems.get(position).imageRes;
            if(position < 0 || cardItems.size() <= position)
                return;
            if(cardItems.get(position).type == 1)
            {
                return;
            }
            showWrongSwipe();
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    /**
     * Called once the last card leaves the stack; the guard keeps a round that already ended
     * through a wrong swipe or a timeout from being scored and advanced.
     */
    @Override
    public void onStackEmpty()
    {
        try {
            if(roundEnded)
                return;
            roundEnded = true;
            countdownTimer.cancel();
            // The score is the tick count the round took, so a lower score is better.
            roundScores.put(currentRound, elapsedTicks);
            advanceRound();
        } catch (Throwable e) {
            Logger.reportException(e, "onStackEmpty() Level80Fragment", true);
        }
    }

    /**
     * Stops the clock first so the timeout path cannot also fire, then shows the misplaced card
     * with a rotation before the tap prompt.
     */
    private void showWrongSwipe()
    {
        try {
            countdownTimer.cancel();
            roundEnded = true;
            // Skipped when no card was recorded, leaving the previous-card view hidden.
            if(wrongImageRes != -1)
            {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(wrongImageRes);
                previousCard.startAnimation(createRotateAnimation());
            }
            showTapToContinue();
        } catch (Throwable e) {
            Logger.reportException(e, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }

    @Override
    public void startRound()
    {
        // setupLevel increments currentRound before the message is built, so roundText already
        // names the new round.
        setupLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void restartRound(boolean tryAgain)
    {
        try {
            if (tryAgain)
            {
                // Decremented because setupLevel increments it again: failing round 3 and trying
                // again goes 3 to 2 and back to 3, while a full restart goes to 0 and then starts
                // at round 1.
                currentRound--;
            }
            else
            {
                currentRound = 0;
            }
            roundEnded = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void passRoundWithMaximum()
    {
        try {
            if (roundScores != null)
            {
                if (currentRound == 1)
                {
                    roundScores.put(1, (int) (timeLimit1 * 0.35));
                }
                else if (currentRound == 2)
                {
                    roundScores.put(2, (int) (timeLimit2 * 0.35));
                }
                else if (currentRound == 3)
                {
                    roundScores.put(3, (int) (timeLimit3 * 0.35));
                }
                else if (currentRound == 4)
                {
                    roundScores.put(4, (int) (timeLimit4 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    private void advanceRound()
    {
        // After the last round the stars are computed from all stored scores; otherwise startRound
        // sets up the next round, since setupLevel advances currentRound.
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

    /**
     * Must run before nextRound, which builds cards from the lists and counts set here. The lists
     * are cleared so images from the previous round do not carry over. Rounds 3 and 4 reuse
     * earlier images, sometimes on the opposite side: card_01 is left in round 1 but right in
     * round 3. Both lists must be non-empty by nextRound, because randomInRange(0, -1) calls
     * nextInt(0), which throws.
     */
    private void setupLevel()
    {
        wrongImageRes = -1;
        // Hides the misplaced-card view left over from a wrong swipe in the previous round.
        previousCard.setVisibility(View.INVISIBLE);
        swipeStack.resetStack();
        // Incremented before the branches below, so round 1 is set up when currentRound was 0.
        currentRound++;
        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);
        cardItems.clear();
        leftImages.clear();
        rightImages.clear();
        if (currentRound == 1)
        {
            headerText = getLevelTitle();
            maxTime = timeLimit1;
            // Six cards per side drawn from three images each, so each image appears about twice
            // on average.
            leftCardCount = 6;
            rightCardCount = 6;
            leftImages.add(R.drawable.ic_level262_card_01);
            leftImages.add(R.drawable.ic_level262_card_02);
            leftImages.add(R.drawable.ic_level262_card_03);

            rightImages.add(R.drawable.ic_level262_card_04);
            rightImages.add(R.drawable.ic_level262_card_05);
            rightImages.add(R.drawable.ic_level262_card_06);

        }
        else if (currentRound == 2)
        {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimit2;
            leftCardCount = 8;
            rightCardCount = 8;
            leftImages.add(R.drawable.ic_level262_card_07);
            leftImages.add(R.drawable.ic_level262_card_08);
            leftImages.add(R.drawable.ic_level262_card_09);
            leftImages.add(R.drawable.ic_level262_card_10);

            rightImages.add(R.drawable.ic_level262_card_11);
            rightImages.add(R.drawable.ic_level262_card_12);
            rightImages.add(R.drawable.ic_level262_card_13);
            rightImages.add(R.drawable.ic_level262_card_14);
        }
        else if (currentRound == 3)
        {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimit3;
            leftCardCount = 11;
            rightCardCount = 11;
            leftImages.add(R.drawable.ic_level262_card_15);
            leftImages.add(R.drawable.ic_level262_card_16);
            leftImages.add(R.drawable.ic_level262_card_17);
            leftImages.add(R.drawable.ic_level262_card_18);
            leftImages.add(R.drawable.ic_level262_card_19);

            rightImages.add(R.drawable.ic_level262_card_20);
            rightImages.add(R.drawable.ic_level262_card_01);
            rightImages.add(R.drawable.ic_level262_card_05);
            rightImages.add(R.drawable.ic_level262_card_10);
            rightImages.add(R.drawable.ic_level262_card_14);
        }
        else if(currentRound == 4)
        {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimit4;
            leftCardCount = 15;
            rightCardCount = 15;

            leftImages.add(R.drawable.ic_level262_card_02);
            leftImages.add(R.drawable.ic_level262_card_07);
            leftImages.add(R.drawable.ic_level262_card_12);
            leftImages.add(R.drawable.ic_level262_card_17);
            leftImages.add(R.drawable.ic_level262_card_06);
            leftImages.add(R.drawable.ic_level262_card_11);

            rightImages.add(R.drawable.ic_level262_card_16);
            rightImages.add(R.drawable.ic_level262_card_20);
            rightImages.add(R.drawable.ic_level262_card_03);
            rightImages.add(R.drawable.ic_level262_card_08);
            rightImages.add(R.drawable.ic_level262_card_13);
            rightImages.add(R.drawable.ic_level262_card_18);
        }

        // Built only after currentRound and the round data are updated above.
        roundText = getRoundText();
        tapToContinueView.setText("");
        // Cleared so that a tap before the next prompt is shown does not open the failed screen.
        tapToContinueShown = false;
    }

    /**
     * Clears roundEnded so the timer and swipe handlers treat the round as live, starts counting
     * from zero, and re-enables swiping that showTapToContinue turned off.
     */
    @Override
    public void nextRound()
    {
        generateItems();
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    /**
     * Each card takes an independently random image from its side's list, so an image can repeat
     * or not appear at all; left cards are added first and then shuffled in with the right cards.
     * The reference panel is then filled to match the list sizes, which are 3, 4, 5 and 6 across
     * the four rounds; any other size leaves the panel as it was.
     */
    private void generateItems()
    {
        try {
            for (int i = 0; i < leftCardCount; i++)
            {
                cardItems.add(new CardItem(leftImages.get(randomInRange(0, leftImages.size() - 1)), 0));
            }
            for (int i = 0; i < rightCardCount; i++)
            {
                cardItems.add(new CardItem(rightImages.get(randomInRange(0, rightImages.size() - 1)), 1));
            }

            Collections.shuffle(cardItems);

            if(leftImages.size() == 3)
            {
                imageLeft1.setImageResource(leftImages.get(0));
                imageLeft2.setImageResource(leftImages.get(1));
                imageLeft3.setImageResource(leftImages.get(2));
                cardLeft4.setVisibility(View.INVISIBLE);
                cardLeft5.setVisibility(View.INVISIBLE);
                cardLeft6.setVisibility(View.INVISIBLE);
            }
            else if(leftImages.size() == 4)
            {
                imageLeft1.setImageResource(leftImages.get(0));
                imageLeft2.setImageResource(leftImages.get(1));
                imageLeft3.setImageResource(leftImages.get(2));
                imageLeft4.setImageResource(leftImages.get(3));
                cardLeft4.setVisibility(View.VISIBLE);
                cardLeft5.setVisibility(View.INVISIBLE);
                cardLeft6.setVisibility(View.INVISIBLE);
            } else if(leftImages.size() == 5)
            {
                imageLeft1.setImageResource(leftImages.get(0));
                imageLeft2.setImageResource(leftImages.get(1));
                imageLeft3.setImageResource(leftImages.get(2));
                imageLeft4.setImageResource(leftImages.get(3));
                imageLeft5.setImageResource(leftImages.get(4));
                cardLeft4.setVisibility(View.VISIBLE);
                cardLeft5.setVisibility(View.VISIBLE);
                cardLeft6.setVisibility(View.INVISIBLE);
            }
            else if(leftImages.size() == 6)
            {
                imageLeft1.setImageResource(leftImages.get(0));
                imageLeft2.setImageResource(leftImages.get(1));
                imageLeft3.setImageResource(leftImages.get(2));
                imageLeft4.setImageResource(leftImages.get(3));
                imageLeft5.setImageResource(leftImages.get(4));
                imageLeft6.setImageResource(leftImages.get(5));
                cardLeft4.setVisibility(View.VISIBLE);
                cardLeft5.setVisibility(View.VISIBLE);
                cardLeft6.setVisibility(View.VISIBLE);
            }

            if(rightImages.size() == 3)
            {
                imageRight1.setImageResource(rightImages.get(0));
                imageRight2.setImageResource(rightImages.get(1));
                imageRight3.setImageResource(rightImages.get(2));
                cardRight4.setVisibility(View.INVISIBLE);
                cardRight5.setVisibility(View.INVISIBLE);
                cardRight6.setVisibility(View.INVISIBLE);
            }
            else if(rightImages.size() == 4)
            {
                imageRight1.setImageResource(rightImages.get(0));
                imageRight2.setImageResource(rightImages.get(1));
                imageRight3.setImageResource(rightImages.get(2));
                imageRight4.setImageResource(rightImages.get(3));
                cardRight4.setVisibility(View.VISIBLE);
                cardRight5.setVisibility(View.INVISIBLE);
                cardRight6.setVisibility(View.INVISIBLE);
            } else if(rightImages.size() == 5)
            {
                imageRight1.setImageResource(rightImages.get(0));
                imageRight2.setImageResource(rightImages.get(1));
                imageRight3.setImageResource(rightImages.get(2));
                imageRight4.setImageResource(rightImages.get(3));
                imageRight5.setImageResource(rightImages.get(4));
                cardRight4.setVisibility(View.VISIBLE);
                cardRight5.setVisibility(View.VISIBLE);
                cardRight6.setVisibility(View.INVISIBLE);
            }
            else if(rightImages.size() == 6)
            {
                imageRight1.setImageResource(rightImages.get(0));
                imageRight2.setImageResource(rightImages.get(1));
                imageRight3.setImageResource(rightImages.get(2));
                imageRight4.setImageResource(rightImages.get(3));
                imageRight5.setImageResource(rightImages.get(4));
                imageRight6.setImageResource(rightImages.get(5));
                cardRight4.setVisibility(View.VISIBLE);
                cardRight5.setVisibility(View.VISIBLE);
                cardRight6.setVisibility(View.VISIBLE);
            }

            // Posted to rootView so the stack reset and adapter refresh run on the UI thread after
            // the current work; setItems hands over the same list the adapter was built with.
            rootView.post(new Runnable() {
                @Override
                public void run()
                {
                    swipeStack.resetStack();
                    cardAdapter.setItems(cardItems);
                    cardAdapter.notifyDataSetInvalidated();
                    cardAdapter.notifyDataSetChanged();
                    swipeStack.invalidate();
                    swipeStack.requestLayout();
                    swipeStack.requestFocus();
                    cardAdapter.notifyDataSetChanged();
                }
            });
        } catch (Throwable e) {
            Logger.reportException(e, "generateItems() Level80Fragment", true);
        }
    }

    @Override
    public String getExtraMessage()
    {
        // Only a five-star result gets the praise text; every lower count gets the faster-play
        // hint.
        if (starCount == 5)
        {
            return getString(R.string.your_reflexes_are_awesome);
        }
        else
        {
            return getBeFasterMessage();
        }
    }

    @Override
    public void calculateStars()
    {
        // Sums every round's limit; the maxTime field holds only the current round's limit.
        int maxTotalTime = timeLimit1 + timeLimit2 + timeLimit3 + timeLimit4;
        // Every round 1 to 4 must have a stored score by now, since unboxing a missing entry would
        // throw.
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        // Stars come from the total ticks as a share of the summed limits. With a 100 ms
        // tickInterval the limits total 1570 ticks: 1000 is under 69% (about 1083) for 5 stars,
        // while 1200 misses 75% (1177.5) but is under 85% (1334.5) for 3 stars; 95% or more keeps
        // 1 star.
        starCount = 1;
        if (totalScore < maxTotalTime * 0.69)
            starCount = 5;
        else if (totalScore < maxTotalTime * 0.75)
            starCount = 4;
        else if (totalScore < maxTotalTime * 0.85)
            starCount = 3;
        else if (totalScore < maxTotalTime * 0.95)
            starCount = 2;
    }

    @Override
    public void onClick(View v)
    {
        try {
            // Throttled so a quick double tap acts once.
            if (!ClickThrottle.isIntervalElapsed()) {
                return;
            }
            // Once a round has ended, taps only matter after the prompt is showing; the flag is
            // cleared first so the failed screen opens just once.
            if (roundEnded)
            {
                if (tapToContinueShown) {
                    tapToContinueShown = false;
                    showFailedScreen();
                }
                return;
            }
            else if (v.getId() == R.id.left_arrow)
            {
                swipeStack.swipeTopViewToLeft();
            }
            else if (v.getId() == R.id.right_arrow)
            {
                swipeStack.swipeTopViewToRight();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "init() Level80Fragment", true);
        }
    }

    private void showFailedScreen()
    {
        try {
            // getString needs the fragment attached, so a detached fragment does nothing here.
            if (!isAdded()) {
                return;
            }
            tapToContinueView.setText("");

            // Picks the timeout text only when the timer ran out; a wrong swipe leaves timeUp
            // false and gets the failed-sort text.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level71_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level80Fragment setFailedScreen");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept, so setup and view binding happen only on the first creation;
        // the progress bar and arguments are still reset or handled on every call.
        if (rootView == null)
        {
            initScores();
            levelNumber = 267;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level163, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void bindViews()
    {
        try {
            previousCard = rootView.findViewById(R.id.previous_cardView);
            previousImage = rootView.findViewById(R.id.previous_imageView);
            // Cards 1 to 3 stay local because they are never hidden.
            CardView cardLeft1 = rootView.findViewById(R.id.cardleft_1);
            CardView cardLeft2 = rootView.findViewById(R.id.cardleft_2);
            CardView cardLeft3 = rootView.findViewById(R.id.cardleft_3);
            cardLeft4 = rootView.findViewById(R.id.cardleft_4);
            cardLeft5 = rootView.findViewById(R.id.cardleft_5);
            cardLeft6 = rootView.findViewById(R.id.cardleft_6);

            CardView cardRight1 = rootView.findViewById(R.id.cardright_1);
            CardView cardRight2 = rootView.findViewById(R.id.cardright_2);
            CardView cardRight3 = rootView.findViewById(R.id.cardright_3);
            cardRight4 = rootView.findViewById(R.id.cardright_4);
            cardRight5 = rootView.findViewById(R.id.cardright_5);
            cardRight6 = rootView.findViewById(R.id.cardright_6);

            imageLeft1 = rootView.findViewById(R.id.imageleft_1);
            imageLeft2 = rootView.findViewById(R.id.imageleft_2);
            imageLeft3 = rootView.findViewById(R.id.imageleft_3);
            imageLeft4 = rootView.findViewById(R.id.imageleft_4);
            imageLeft5 = rootView.findViewById(R.id.imageleft_5);
            imageLeft6 = rootView.findViewById(R.id.imageleft_6);

            imageRight1 = rootView.findViewById(R.id.imageright_1);
            imageRight2 = rootView.findViewById(R.id.imageright_2);
            imageRight3 = rootView.findViewById(R.id.imageright_3);
            imageRight4 = rootView.findViewById(R.id.imageright_4);
            imageRight5 = rootView.findViewById(R.id.imageright_5);
            imageRight6 = rootView.findViewById(R.id.imageright_6);

            leftImages = new ArrayList<>();
            rightImages = new ArrayList<>();

            // Scores are keyed by round number, 1 to 4.
            roundScores = new SparseArray<>(5);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);
            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);
            totalRounds = 4;
            delay = 10000;
            random = new Random();
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
            cardItems = new ArrayList<>();
            // The adapter shares this list instance, so clearing and refilling it changes what the
            // adapter sees.
            cardAdapter = new CardAdapter(cardItems);
            swipeStack = rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(cardAdapter);
            swipeStack.setListener(this);


            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);

        } catch (Throwable e) {
            Logger.reportException(e, "nextRules() Level80Fragment", true);
        }
    }

    /**
     * Pairs a drawable resource with the side the card must be swiped to.
     */
    public static class CardItem
    {
        public int imageRes;
        // 0: belongs on the left side, 1: belongs on the right side
        public int type;

        public CardItem(int imageRes, int type)
        {
            this.imageRes = imageRes;
            this.type = type;
        }
    }

    /**
     * Holds a reference to the list it is given, not a copy; item ids are just positions.
     */
    public class CardAdapter extends BaseAdapter
    {
        private List<CardItem> items;

        public CardAdapter(List<CardItem> items)
        {
            this.items = items;
        }

        @Override
        public CardItem getItem(int position)
        {
            return items.get(position);
        }

        public void setItems(List<CardItem> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates only when no view is offered for reuse; needs the fragment attached to
            // reach the activity's inflater.
            if (convertView == null)
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.level80_item, parent, false);
            }

            // A negative position returns the view without setting an image.
            if (position < 0)
            {
                return convertView;
            }


            AppCompatImageView imageView = convertView.findViewById(R.id.imageView);
            imageView.setImageResource(items.get(position).imageRes);

            return convertView;
        }
    }

    /**
     * Disables swiping and marks the round ended before the bounce of wrongView; the prompt text
     * and its flag appear only when that animation ends, and only if the fragment is still
     * attached.
     */
    public void showTapToContinue()
    {
        try
        {
            if(!isAdded()) {
                return;
            }
            swipeStack.setCanSwipe(false);
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) {
                            return;
                        }
                        tapToContinueShown = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder tapAnim = AnimationHelper.with(AnimationType.DropDown);
                        tapAnim.duration(1500L);
                        tapAnim.playOn(tapToContinueView);
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        }
        catch (Throwable e)
        {
            Logger.logException(e, "Exception animating Wrong in Level80Fragment");
        }
    }

    /**
     * Both ends are inclusive: randomInRange(0, 2) calls nextInt(3) and returns 0, 1 or 2; max
     * must not be below min.
     */
    public int randomInRange(int min, int max)
    {
        return random.nextInt((max - min) + 1) + min;
    }
}
