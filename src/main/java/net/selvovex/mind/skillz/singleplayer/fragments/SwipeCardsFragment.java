/*
 * Runs a four-round card-sorting level: each round deals a shuffled stack of cards, and the player
 * must send each card to the left or right side it belongs to, either by swiping or by tapping the
 * arrow buttons. startRound calls setupRound to pick the round's image sets, card counts and tick
 * budget, then shows the rule message; nextRound then deals the cards with generate and starts the
 * tick timer. The SwipeStack callbacks end the round early on a wrong side, and onStackEmpty
 * records the elapsed ticks as the round's score. A timeout or wrong swipe goes through
 * showTapToContinue and then, on the next tap, showFailedScreen. After the last round,
 * calculateStars turns the summed ticks into a star count. The fields roundEnded, awaitingTap and
 * timeUp are shared by the timer thread, the swipe callbacks and the click handler.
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

public class SwipeCardsFragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    /**
     * Set only after the failure bounce animation finishes; while false, taps after a round ends
     * are ignored, so a success or an unfinished animation never opens the failed screen.
     */
    private boolean awaitingTap = false;
    private SwipeStack swipeStack;
    private CardAdapter cardAdapter;
    /**
     * The same list object is handed to CardAdapter, so clearing or filling it here changes what
     * the adapter reports.
     */
    private List<CardItem> cards;

    private int leftCardCount;
    private int rightCardCount;

    /**
     * Drawable ids a card of each side may show; their size (3 to 6) also sets how many legend
     * slots generate fills.
     */
    private List<Integer> leftImages, rightImages;

    /**
     * Ticks elapsedTicks upward on a background thread; it is replaced rather than reused because
     * a cancelled Timer cannot be scheduled again.
     */
    private Timer countdownTimer;
    /**
     * Records that the round failed by timeout, so showFailedScreen can pick the time-up message
     * instead of the wrong-side one.
     */
    private boolean timeUp;

    /**
     * Only slots 4 to 6 are kept as fields because slots 1 to 3 are always shown and need no
     * visibility changes.
     */
    private CardView leftCard4, leftCard5, leftCard6, rightCard4, rightCard5, rightCard6;
    private ImageView leftImage1, leftImage2, leftImage3, leftImage4, leftImage5, leftImage6, rightImage1, rightImage2, rightImage3,
            rightImage4, rightImage5, rightImage6;


    //Timer Config

    private final int level1Time = 20000 / tickInterval;
    /**
     * Each round budget is a tick count, a duration in ms divided by tickInterval; if tickInterval
     * were 100 ms, rounds 1 to 4 would allow 200, 250, 420 and 700 ticks. These are computed once
     * at construction, so later changes to tickInterval do not affect them.
     */
    private final int level2Time = 25000 / tickInterval;
    private final int level3Time = 42000 / tickInterval;
    private final int level4Time = 70000 / tickInterval;

    /**
     * -1 means no card has been swiped yet this round, so showWrongAnimation skips showing a
     * previous card.
     */
    private int lastSwipedImage = -1;

    /**
     * Used only on a wrong swipe, to show the misplaced card again with a rotate animation.
     */
    private AppCompatImageView previousImage;
    private View previousCard;

    //Timer Config

    private void startTimer(int initialTicks) {
        // Starting from initialTicks lets onPauseBlocked resume a round where it stopped; starting
        // from 0 begins a fresh round.
        elapsedTicks = initialTicks;
        progressBar.setMax(maxTime);
        // Cancelling any earlier timer keeps a single timer ticking, otherwise elapsedTicks would
        // advance once per live timer on each interval.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // First tick runs at once (delay 0), then one every tickInterval ms, so the progress bar
        // moves by one per tick up to maxTime.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // A round that ended through a wrong swipe, an empty stack or a stopped level
                // makes the task cancel itself on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Reaching the budget means a timeout; the task stops itself before handing
                // failure to the UI thread.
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
                                    // roundEnded is checked again on the UI thread because the
                                    // stack may have emptied between the tick and this runnable
                                    // running.
                                    if (roundEnded) return;
                                    timeUp = true;
                                    showTapToContinue();
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Stops the clock and ends the round at once, so onStackEmpty ignores the stack emptying and
     * the failed round is never scored.
     */
    private void showWrongAnimation() {
        try {
            countdownTimer.cancel();
            roundEnded = true;


            // Shows the card the player just misplaced, using the image recorded by the swipe
            // callback.
            if (lastSwipedImage != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(lastSwipedImage);
                previousCard.startAnimation(createRotateAnimation());
            }

            showTapToContinue();

        } catch (Throwable t) {
            Logger.reportException(t, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }


    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            // Recorded before the side check so showWrongAnimation can display this card if it was
            // sent to the wrong side.
            lastSwipedImage = cards.get(position).imageRes;

            if (position >= 0 && cards.size() > position) {
                CardItem item = cards.get(position);
                // Side 0 marks a left card; a correct swipe does nothing here, and round
                // completion comes from onStackEmpty.
                if (item.side != 0) showWrongAnimation();
            }

        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    @Override
    public void onViewSwipedToRight(int position) {
        try {
            lastSwipedImage = cards.get(position).imageRes;


            if (position >= 0 && cards.size() > position) {
                CardItem item = cards.get(position);
                // Side 1 marks a right card; any other side ends the round as a wrong swipe.
                if (item.side != 1) showWrongAnimation();
            }

        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    @Override
    public void onStackEmpty() {
        try {
            // Guards against scoring a round that already failed by wrong swipe or timeout, and
            // against finishing twice.
            if (roundEnded) return;
            roundEnded = true;
            countdownTimer.cancel();
            // The round's score is its elapsed tick count, so a lower score means a faster sort.
            roundScores.put(currentRound, elapsedTicks);
            advanceOrFinish();
        } catch (Throwable t) {
            Logger.reportException(t, "onStackEmpty() Level80Fragment", true);
        }
    }

    @Override
    public void onClick(View view) {
        try {

            // Taps arriving faster than ClickThrottle allows are dropped, so one rapid double tap
            // cannot swipe two cards.
            if (!ClickThrottle.isIntervalElapsed()) return;

            if (roundEnded) {


                // Only after the failure animation has finished does a tap open the failed screen;
                // the flag is cleared first so a second tap cannot open it again.
                if (awaitingTap) {
                    awaitingTap = false;
                    showFailedScreen();
                }

            } else {
                // Clicks on the surrounding layout land here too but match neither arrow id, so
                // they do nothing while a round is running.
                if (view.getId() == R.id.left_arrow) {
                    swipeStack.swipeTopViewToLeft();
                } else if (view.getId() == R.id.right_arrow) {
                    swipeStack.swipeTopViewToRight();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "init() Level80Fragment", true);
        }
    }


    @Override
    public String getExtraMessage() {
        // Five stars is the only case with praise; every other count gets the base class's speed
        // hint.
        if (starCount == 5) return getString(R.string.your_reflexes_are_awesome);
        return getBeFasterMessage();
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) countdownTimer.cancel();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts ticking from where the round stopped; while the failure prompt is waiting there
        // is nothing to time. If the round has already ended, the new task cancels itself on its
        // first tick.
        if (countdownTimer != null && !awaitingTap) startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        // Stars compare the total ticks used against the total budget. With a tickInterval of 100
        // ms the budget is 1570, so under 1083 ticks earns 5 stars, under 1177 earns 4, under 1334
        // earns 3 and under 1491 earns 2; anything slower earns 1.
        int totalTime = level1Time + level2Time + level3Time + level4Time;
        int totalOut = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (totalOut < totalTime * 0.69) {
            starCount = 5;
        } else if (totalOut < totalTime * 0.75) {
            starCount = 4;
        } else if (totalOut < totalTime * 0.85) {
            starCount = 3;
        } else if (totalOut < totalTime * 0.95) {
            starCount = 2;
        }
    }

    private void generate() {

        try {
            // Every card picks one image at random from its side's set, so an image can repeat and
            // not every image has to appear; round 1, for example, deals 6 left and 6 right cards
            // from 3 images each.
            for (int i = 0; i < leftCardCount; i++) {
                cards.add(new CardItem(leftImages.get(randomInRange(0, leftImages.size() - 1)), 0));
            }
            for (int i = 0; i < rightCardCount; i++) {
                cards.add(new CardItem(rightImages.get(randomInRange(0, rightImages.size() - 1)), 1));
            }

            // Shuffling mixes the two sides, since cards were added all left first and then all
            // right.
            Collections.shuffle(cards);

        // The legend shows each image of the side's set once: slots 1 to 3 always, and slots 4 to
        // 6 only when the set has that many images, so round 1 shows three per side and round 4
        // shows six. A set size outside 3 to 6 leaves the legend as it was.
        if (leftImages.size() == 3) {

            leftImage1.setImageResource(leftImages.get(0));
            leftImage2.setImageResource(leftImages.get(1));
            leftImage3.setImageResource(leftImages.get(2));

            leftCard4.setVisibility(View.INVISIBLE);
            leftCard5.setVisibility(View.INVISIBLE);
            leftCard6.setVisibility(View.INVISIBLE);


        } else if (leftImages.size() == 4) {

            leftImage1.setImageResource(leftImages.get(0));
            leftImage2.setImageResource(leftImages.get(1));
            leftImage3.setImageResource(leftImages.get(2));
            leftImage4.setImageResource(leftImages.get(3));

            leftCard4.setVisibility(View.VISIBLE);
            leftCard5.setVisibility(View.INVISIBLE);
            leftCard6.setVisibility(View.INVISIBLE);

        } else if (leftImages.size() == 5) {

            leftImage1.setImageResource(leftImages.get(0));
            leftImage2.setImageResource(leftImages.get(1));
            leftImage3.setImageResource(leftImages.get(2));
            leftImage4.setImageResource(leftImages.get(3));
            leftImage5.setImageResource(leftImages.get(4));

            leftCard4.setVisibility(View.VISIBLE);
            leftCard5.setVisibility(View.VISIBLE);
            leftCard6.setVisibility(View.INVISIBLE);

        } else if (leftImages.size() == 6) {

            leftImage1.setImageResource(leftImages.get(0));
            leftImage2.setImageResource(leftImages.get(1));
            leftImage3.setImageResource(leftImages.get(2));
            leftImage4.setImageResource(leftImages.get(3));
            leftImage5.setImageResource(leftImages.get(4));
            leftImage6.setImageResource(leftImages.get(5));

            leftCard4.setVisibility(View.VISIBLE);
            leftCard5.setVisibility(View.VISIBLE);
            leftCard6.setVisibility(View.VISIBLE);

        }

        if (rightImages.size() == 3) {

            rightImage1.setImageResource(rightImages.get(0));
            rightImage2.setImageResource(rightImages.get(1));
            rightImage3.setImageResource(rightImages.get(2));

            rightCard4.setVisibility(View.INVISIBLE);
            rightCard5.setVisibility(View.INVISIBLE);
            rightCard6.setVisibility(View.INVISIBLE);


        } else if (rightImages.size() == 4) {

            rightImage1.setImageResource(rightImages.get(0));
            rightImage2.setImageResource(rightImages.get(1));
            rightImage3.setImageResource(rightImages.get(2));
            rightImage4.setImageResource(rightImages.get(3));

            rightCard4.setVisibility(View.VISIBLE);
            rightCard5.setVisibility(View.INVISIBLE);
            rightCard6.setVisibility(View.INVISIBLE);

        } else if (rightImages.size() == 5) {

            rightImage1.setImageResource(rightImages.get(0));
            rightImage2.setImageResource(rightImages.get(1));
            rightImage3.setImageResource(rightImages.get(2));
            rightImage4.setImageResource(rightImages.get(3));
            rightImage5.setImageResource(rightImages.get(4));

            rightCard4.setVisibility(View.VISIBLE);
            rightCard5.setVisibility(View.VISIBLE);
            rightCard6.setVisibility(View.INVISIBLE);

        } else if (rightImages.size() == 6) {

            rightImage1.setImageResource(rightImages.get(0));
            rightImage2.setImageResource(rightImages.get(1));
            rightImage3.setImageResource(rightImages.get(2));
            rightImage4.setImageResource(rightImages.get(3));
            rightImage5.setImageResource(rightImages.get(4));
            rightImage6.setImageResource(rightImages.get(5));

            rightCard4.setVisibility(View.VISIBLE);
            rightCard5.setVisibility(View.VISIBLE);
            rightCard6.setVisibility(View.VISIBLE);

        }

            // The stack and adapter are refreshed in a runnable queued on the view's UI thread, so
            // the new deck is bound after the current pass rather than in the middle of it.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    swipeStack.resetStack();
                    cardAdapter.setCards(cards);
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


    private void findViews() {
        try {
            previousCard = rootView.findViewById(R.id.previous_cardView);
            previousImage = rootView.findViewById(R.id.previous_imageView);

            CardView leftCard1 = rootView.findViewById(R.id.cardleft_1);
            CardView leftCard2 = rootView.findViewById(R.id.cardleft_2);
            CardView leftCard3 = rootView.findViewById(R.id.cardleft_3);
            leftCard4 = rootView.findViewById(R.id.cardleft_4);
            leftCard5 = rootView.findViewById(R.id.cardleft_5);
            leftCard6 = rootView.findViewById(R.id.cardleft_6);

            CardView rightCard1 = rootView.findViewById(R.id.cardright_1);
            CardView rightCard2 = rootView.findViewById(R.id.cardright_2);
            CardView rightCard3 = rootView.findViewById(R.id.cardright_3);
            rightCard4 = rootView.findViewById(R.id.cardright_4);
            rightCard5 = rootView.findViewById(R.id.cardright_5);
            rightCard6 = rootView.findViewById(R.id.cardright_6);

            leftImage1 = rootView.findViewById(R.id.imageleft_1);
            leftImage2 = rootView.findViewById(R.id.imageleft_2);
            leftImage3 = rootView.findViewById(R.id.imageleft_3);
            leftImage4 = rootView.findViewById(R.id.imageleft_4);
            leftImage5 = rootView.findViewById(R.id.imageleft_5);
            leftImage6 = rootView.findViewById(R.id.imageleft_6);

            rightImage1 = rootView.findViewById(R.id.imageright_1);
            rightImage2 = rootView.findViewById(R.id.imageright_2);
            rightImage3 = rootView.findViewById(R.id.imageright_3);
            rightImage4 = rootView.findViewById(R.id.imageright_4);
            rightImage5 = rootView.findViewById(R.id.imageright_5);
            rightImage6 = rootView.findViewById(R.id.imageright_6);

            leftImages = new ArrayList<>();
            rightImages = new ArrayList<>();

            // Round scores are stored under keys 1 to 4, matching currentRound.
            roundScores = new SparseArray<>(5);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);
            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);

            totalRounds = 4;
            // Passed to showMessage as the rule message's delay value.
            delay = 10000;

            random = new Random();
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

            cards = new ArrayList<>();

            // The adapter shares the cards list, so generate can refill it in place before
            // rebinding.
            cardAdapter = new CardAdapter(cards);
            swipeStack = rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(cardAdapter);
            swipeStack.setListener(this);

            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);

        } catch (Throwable e) {
            Logger.reportException(e, "nextRules() Level80Fragment", true);
        }
    }

    private void advanceOrFinish() {
        // Reaching the last round ends the level with stars; otherwise the next round is set up
        // and its message shown.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound always increments currentRound, so stepping back one replays the same
            // round, and resetting to 0 starts over at round 1.
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;
            // A round passed this way is scored at 35% of its budget, e.g. 70 ticks out of 200,
            // well under the 69% needed for five stars.
            if (currentRound == 1) roundScores.put(1, (int) (level1Time * 0.35));
            else if (currentRound == 2) roundScores.put(2, (int) (level2Time * 0.35));
            else if (currentRound == 3) roundScores.put(3, (int) (level3Time * 0.35));
            else if (currentRound == 4) roundScores.put(4, (int) (level4Time * 0.35));
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    private void setupRound() {
        // Resetting the swiped-image marker and hiding the previous card keeps the last round's
        // mistake from showing in the new round.
        lastSwipedImage = -1;
        previousCard.setVisibility(View.INVISIBLE);
        swipeStack.resetStack();
        // Incremented before branching, so the first call after currentRound is 0 configures round
        // 1.
        currentRound++;

        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);
        // The lists are cleared rather than replaced because the adapter holds the same cards
        // list.
        cards.clear();
        leftImages.clear();
        rightImages.clear();

        // Rounds grow from 12 to 16, 22 and 30 cards, with 3, 4, 5 and 6 images per side, and the
        // legend in generate follows the set sizes.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = level1Time;

            //image counts
            leftCardCount = 6;
            rightCardCount = 6;

            //image list
            leftImages.add(R.drawable.ic_figura_02);
            leftImages.add(R.drawable.ic_figura_04);
            leftImages.add(R.drawable.ic_figura_07);

            rightImages.add(R.drawable.ic_figura_03);
            rightImages.add(R.drawable.ic_figura_05);
            rightImages.add(R.drawable.ic_figura_06);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = level2Time;

            //image counts
            leftCardCount = 8;
            rightCardCount = 8;

            //image list
            leftImages.add(R.drawable.ic_figura_38);
            leftImages.add(R.drawable.ic_figura_10);
            leftImages.add(R.drawable.ic_figura_12);
            leftImages.add(R.drawable.ic_figura_26);

            rightImages.add(R.drawable.ic_figura_39);
            rightImages.add(R.drawable.ic_figura_11);
            rightImages.add(R.drawable.ic_figura_13);
            rightImages.add(R.drawable.ic_figura_27);

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = level3Time;

            //image counts
            leftCardCount = 11;
            rightCardCount = 11;

            //image list
            leftImages.add(R.drawable.ic_figura_14);
            leftImages.add(R.drawable.ic_figura_16);
            leftImages.add(R.drawable.ic_figura_18);
            leftImages.add(R.drawable.ic_figura_28);
            leftImages.add(R.drawable.ic_figura_32);

            rightImages.add(R.drawable.ic_figura_15);
            rightImages.add(R.drawable.ic_figura_17);
            rightImages.add(R.drawable.ic_figura_19);
            rightImages.add(R.drawable.ic_figura_29);
            rightImages.add(R.drawable.ic_figura_33);


        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = level4Time;

            //image counts
            leftCardCount = 15;
            rightCardCount = 15;

            //image list
            leftImages.add(R.drawable.ic_figura_20);
            leftImages.add(R.drawable.ic_figura_22);
            leftImages.add(R.drawable.ic_figura_24);
            leftImages.add(R.drawable.ic_figura_32);
            leftImages.add(R.drawable.ic_figura_34);
            leftImages.add(R.drawable.ic_figura_36);

            rightImages.add(R.drawable.ic_figura_21);
            rightImages.add(R.drawable.ic_figura_23);
            rightImages.add(R.drawable.ic_figura_25);
            rightImages.add(R.drawable.ic_figura_33);
            rightImages.add(R.drawable.ic_figura_35);
            rightImages.add(R.drawable.ic_figura_37);
        }
        // The tap prompt is cleared and awaitingTap reset so a stale prompt from a failed round
        // cannot trigger the failed screen in this one.
        roundText = getRoundText();
        tapToContinueView.setText("");
        awaitingTap = false;
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            tapToContinueView.setText("");
            // timeUp is reset after use so a later wrong-swipe failure gets the wrong-side
            // message.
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
        } catch (Throwable t) {
            Logger.logException(t, "Level80Fragment setFailedScreen");
        }
    }

    @Override
    public void nextRound() {
        generate();
        // roundEnded is cleared before the timer starts, otherwise the first tick would see the
        // old value and cancel the new timer.
        roundEnded = false;
        startTimer(0);
        // Swiping is re-enabled here because showTapToContinue disables it when a round fails.
        swipeStack.setCanSwipe(true);
    }

    @Override
    public View onCreateView(LayoutInflater localLayoutInflater, ViewGroup containerLayout, Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, so views, lists and scores are set up
        // only once; the progress bar is still reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 252;
            totalRounds = 4;
            rootView = localLayoutInflater.inflate(R.layout.fragment_level163,
                    containerLayout, false);
            findViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Both ends are inclusive: with min 0 and max 2 the call is nextInt(3), giving 0, 1 or 2.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Binds each CardItem to a card view in the swipe stack, showing only its image; the side
     * stays hidden from the player.
     */
    public class CardAdapter extends BaseAdapter {

        private List<CardItem> cards;

        public CardAdapter(List<CardItem> cards) {
            this.cards = cards;

        }

        public void setCards(List<CardItem> cards) {
            this.cards = cards;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public CardItem getItem(int position) {
            return cards.get(position);
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            if (contentView == null) {
                // A recycled card view is reused when given; a new one is inflated only when there
                // is none.
                contentView = getActivity().getLayoutInflater().inflate(R.layout.level80_item, parent, false);
            }

            // A negative position returns the view without binding an image.
            if (position < 0) return contentView;

            ((AppCompatImageView) contentView.findViewById(R.id.imageView)).setImageResource(cards.get(position).imageRes);

            return contentView;
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id, so ids are not stable once the deck is reshuffled.
            return position;
        }
    }

    /**
     * One dealt card: an image resource and the side it belongs to, 0 for left and 1 for right, as
     * checked by the swipe callbacks.
     */
    public static class CardItem {

        public int imageRes;
        public int side;


        public CardItem(int resource, int side) {
            imageRes = resource;
            this.side = side;
        }
    }

    public void showTapToContinue() {
        try {
            if (!isAdded()) return;


            // Swiping is disabled and roundEnded set first, so no card can move and no timer tick
            // or empty stack can score the round while the failure animation plays.
            swipeStack.setCanSwipe(false);
            roundEnded = true;
            // The wrong marker is raised above the card stack so the bounce is not hidden behind
            // the cards.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;


                        // Set only after the bounce ends, so taps during the animation are ignored
                        // by onClick.
                        awaitingTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500);
                        builder.playOn(tapToContinueView);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level80Fragment");
        }
    }
}
