/*
 * Runs a four-round card-sorting level in which each card in a shuffled deck must be swiped to the
 * side whose reference icons include its image. setupRound fills the per-round icon sets, card
 * counts and time limit, and nextRound turns them into a deck, starts the tick timer and enables
 * swiping. Swipe callbacks check each card's side, and a wrong side or an expired timer ends the
 * round through showTapToContinue. Emptying the stack records the elapsed ticks as the round
 * score. The shared roundEnded flag is what stops the timer task, the stack-empty handler and the
 * arrow clicks from acting once a round is decided.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import net.selvovex.mind.skillz.singleplayer.activities.Level245Activity;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.SwipeStack;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Works with its base class through shared fields such as rootView, progressBar, elapsedTicks,
 * maxTime, currentRound and roundScores, and reports results through the callback it inherits.
 */
public class CardSwipeFragment4 extends BaseLevelFragment
        implements View.OnClickListener, SwipeStack.SwipeListener {

    /**
     * Deck shown to the player; its listener callbacks are handled by this fragment.
     */
    private SwipeStack swipeStack;
    private CardAdapter adapter;
    /**
     * Single list shared with the adapter and refilled in place each round, so the adapter and
     * this field refer to the same cards.
     */
    private List<CardItem> cards;

    /**
     * Becomes true only when the tap-to-continue animation has finished, and onClick opens the
     * failed screen only while it is true.
     */
    private boolean tapToContinue = false;

    /**
     * Drawable ids of the reference icons for each side; a card's image is drawn from its own
     * side's list.
     */
    private List<Integer> leftIcons;
    private List<Integer> rightIcons;

    /**
     * Number of cards dealt per side in the current round, set by setupRound.
     */
    private int leftCardCount;
    private int rightCardCount;

    /**
     * Only slots four to six of each reference panel are kept as fields, because slots one to
     * three are never hidden.
     */
    private CardView leftCard4, leftCard5, leftCard6;
    private CardView rightCard4, rightCard5, rightCard6;

    private ImageView leftImage1, leftImage2, leftImage3, leftImage4, leftImage5, leftImage6;
    private ImageView rightImage1, rightImage2, rightImage3, rightImage4, rightImage5, rightImage6;

    /**
     * Recreated on each startTimer call; its task runs off the UI thread.
     */
    private Timer swipeTimer;
    private View previousCard;
    /**
     * Card shown after a wrong swipe, displaying the image that was sent to the wrong side.
     */
    private AppCompatImageView previousImage;

    /**
     * Set only by the timer's expiry path, and read and cleared by showFailedScreen to choose the
     * time-up message.
     */
    private boolean timeUp;

    /**
     * Round limits in ticks: Timer periods are in milliseconds, so 20000 / tickInterval is a 20
     * second limit counted in ticks, with integer division dropping any remainder.
     */
    private final int level1Duration = 20000 / tickInterval;
    private final int level2Duration = 25000 / tickInterval;
    private final int level3Duration = 42000 / tickInterval;
    private final int level4Duration = 70000 / tickInterval;

    /**
     * Image of the last swiped card, or -1 when none has been swiped since setupRound.
     */
    private int swipedImageRes = -1;

    /**
     * Inflates and binds the layout only on the first call and reuses rootView afterwards, but
     * resets the progress bar on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            this.levelNumber = getActivity() instanceof Level245Activity ? 245 : 163;
            this.totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level163, container, false);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Resumes counting from startTicks rather than zero, which lets onPauseBlocked continue a
     * paused round. Any earlier timer is cancelled first so only one task advances elapsedTicks.
     * With a zero initial delay the first run happens at once, so the bar shows startTicks + 1
     * immediately.
     */
    private void startTimer(final int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (swipeTimer != null) swipeTimer.cancel();
        swipeTimer = new Timer();
        swipeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task cancels itself once the round is decided or the level is stopped,
                // without touching the UI.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();

                    // The check is repeated inside the posted runnable because a swipe or an empty
                    // stack can end the round between posting and running it.
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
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
     * Stops the clock and sets roundEnded before anything else, so the timer task and
     * onStackEmpty do nothing further for this round.
     */
    private void showWrongAnswer() {
        // If the swiped image was never recorded, only the tap-to-continue prompt is shown and the
        // previous card stays hidden.
        try {
            swipeTimer.cancel();
            roundEnded = true;

            if (swipedImageRes != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(swipedImageRes);

                Animation anim = BaseLevelFragment.createRotateAnimation();
                previousCard.startAnimation(anim);
            }

            showTapToContinue();

        } catch (Throwable t) {
            Logger.reportException(t, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }

    /**
     * Fills the deck with leftCardCount random left-side images and rightCardCount random
     * right-side images, shuffles it, then shows the reference icons. Example: round one gives 6 +
     * 6 = 12 cards drawn from 3 icons per side.
     */
    private void generateItems() {
        try {
            for (int i = 0; i < leftCardCount; i++) {
                // randomInRange includes both bounds, so 0 to size - 1 covers every index of the
                // list.
                cards.add(new CardItem(leftIcons.get(randomInRange(0, leftIcons.size() - 1)), 0));
            }

            for (int i = 0; i < rightCardCount; i++) {
                cards.add(new CardItem(rightIcons.get(randomInRange(0, rightIcons.size() - 1)), 1));
            }

            Collections.shuffle(cards);

            // Slots one to three get images for every handled size, while slots four to six are
            // shown or hidden to match the count; an icon count outside three to six leaves the
            // panel unchanged.
            if (leftIcons.size() == 3) {
                leftImage1.setImageResource(leftIcons.get(0));
                leftImage2.setImageResource(leftIcons.get(1));
                leftImage3.setImageResource(leftIcons.get(2));

                leftCard4.setVisibility(View.INVISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            } else if (leftIcons.size() == 4) {
                leftImage1.setImageResource(leftIcons.get(0));
                leftImage2.setImageResource(leftIcons.get(1));
                leftImage3.setImageResource(leftIcons.get(2));
                leftImage4.setImageResource(leftIcons.get(3));

                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            } else if (leftIcons.size() == 5) {
                leftImage1.setImageResource(leftIcons.get(0));
                leftImage2.setImageResource(leftIcons.get(1));
                leftImage3.setImageResource(leftIcons.get(2));
                leftImage4.setImageResource(leftIcons.get(3));
                leftImage5.setImageResource(leftIcons.get(4));

                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.VISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            } else if (leftIcons.size() == 6) {
                leftImage1.setImageResource(leftIcons.get(0));
                leftImage2.setImageResource(leftIcons.get(1));
                leftImage3.setImageResource(leftIcons.get(2));
                leftImage4.setImageResource(leftIcons.get(3));
                leftImage5.setImageResource(leftIcons.get(4));
                leftImage6.setImageResource(leftIcons.get(5));

                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.VISIBLE);
                leftCard6.setVisibility(View.VISIBLE);
            }

            if (rightIcons.size() == 3) {
                rightImage1.setImageResource(rightIcons.get(0));
                rightImage2.setImageResource(rightIcons.get(1));
                rightImage3.setImageResource(rightIcons.get(2));

                rightCard4.setVisibility(View.INVISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            } else if (rightIcons.size() == 4) {
                rightImage1.setImageResource(rightIcons.get(0));
                rightImage2.setImageResource(rightIcons.get(1));
                rightImage3.setImageResource(rightIcons.get(2));
                rightImage4.setImageResource(rightIcons.get(3));

                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            } else if (rightIcons.size() == 5) {
                rightImage1.setImageResource(rightIcons.get(0));
                rightImage2.setImageResource(rightIcons.get(1));
                rightImage3.setImageResource(rightIcons.get(2));
                rightImage4.setImageResource(rightIcons.get(3));
                rightImage5.setImageResource(rightIcons.get(4));

                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.VISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            } else if (rightIcons.size() == 6) {
                rightImage1.setImageResource(rightIcons.get(0));
                rightImage2.setImageResource(rightIcons.get(1));
                rightImage3.setImageResource(rightIcons.get(2));
                rightImage4.setImageResource(rightIcons.get(3));
                rightImage5.setImageResource(rightIcons.get(4));
                rightImage6.setImageResource(rightIcons.get(5));

                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.VISIBLE);
                rightCard6.setVisibility(View.VISIBLE);
            }

            // The stack refresh is posted to the view's queue so the swipe stack rebuilds from the
            // refilled list on the UI thread after the current pass.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    swipeStack.resetStack();

                    adapter.setItems(cards);

                    adapter.notifyDataSetInvalidated();
                    adapter.notifyDataSetChanged();

                    swipeStack.invalidate();
                    swipeStack.requestLayout();
                    swipeStack.requestFocus();

                    adapter.notifyDataSetChanged();
                }
            });

        } catch (Throwable t) {
            Logger.reportException(t, "generateItems() Level80Fragment", true);
        }
    }

    /**
     * Binds views and creates the per-level objects; onCreateView calls it only once per created
     * rootView.
     */
    private void bindViews() {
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

            leftImage1 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_1);
            leftImage2 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_2);
            leftImage3 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_3);
            leftImage4 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_4);
            leftImage5 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_5);
            leftImage6 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_6);

            rightImage1 = (AppCompatImageView) rootView.findViewById(R.id.imageright_1);
            rightImage2 = (AppCompatImageView) rootView.findViewById(R.id.imageright_2);
            rightImage3 = (AppCompatImageView) rootView.findViewById(R.id.imageright_3);
            rightImage4 = (AppCompatImageView) rootView.findViewById(R.id.imageright_4);
            rightImage5 = (AppCompatImageView) rootView.findViewById(R.id.imageright_5);
            rightImage6 = (AppCompatImageView) rootView.findViewById(R.id.imageright_6);

            leftIcons = new ArrayList<>();
            rightIcons = new ArrayList<>();

            // Round scores keyed by round number, holding the elapsed ticks when that round's
            // stack emptied.
            roundScores = new SparseArray<>(5);

            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);


            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);


            totalRounds = 4;

            // Delay passed with every round message to callback.showMessage.
            delay = 10000;
            random = new Random();


            // The whole layout acts as the tap target for tap-to-continue, while the two arrows
            // swipe the top card.
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

            cards = new ArrayList<>();

            adapter = new CardAdapter(cards);

            swipeStack = rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(adapter);
            swipeStack.setListener(this);

            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);

        } catch (Throwable t) {
            Logger.reportException(t, "nextRules() Level80Fragment", true);
        }
    }

    /**
     * After the last of totalRounds rounds the stars are computed and the success screen is shown;
     * otherwise the next round begins.
     */
    private void onRoundOver() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Prepares the next round's data without dealing cards: it clears the wrong-card display,
     * resets the stack, advances currentRound and loads that round's limits and icons.
     */
    private void setupRound() {
        swipedImageRes = -1;
        previousCard.setVisibility(View.INVISIBLE);

        swipeStack.resetStack();

        // Incrementing here is why restartRound decrements before calling startRound.
        currentRound++;

        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);

        cards.clear();
        leftIcons.clear();
        rightIcons.clear();


        // Difficulty grows by round: 12, 16, 22 and 30 cards with 3, 4, 5 and 6 icons per side,
        // and limits of 20, 25, 42 and 70 seconds.
        if (currentRound == 1) {
            headerText = getLevelTitle();

            maxTime = level1Duration;
            leftCardCount = 6;
            rightCardCount = 6;

            leftIcons.add(R.drawable.ic_level63_rect_blue);
            leftIcons.add(R.drawable.ic_circle_blue);
            leftIcons.add(R.drawable.ic_square_blue);

            rightIcons.add(R.drawable.ic_triangle_blue);
            rightIcons.add(R.drawable.ic_level63_romb_blue);
            rightIcons.add(R.drawable.ic_level63_circle_blue);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);

            maxTime = level2Duration;
            leftCardCount = 8;
            rightCardCount = 8;

            leftIcons.add(R.drawable.ic_level63_rect_blue);
            leftIcons.add(R.drawable.ic_level63_square_orange);
            leftIcons.add(R.drawable.ic_level63_romb_orange);
            leftIcons.add(R.drawable.ic_level63_square_blue_2);

            rightIcons.add(R.drawable.ic_level63_rect_orange);
            rightIcons.add(R.drawable.ic_level63_rect_blue_2);
            rightIcons.add(R.drawable.ic_level63_square_blue);
            rightIcons.add(R.drawable.ic_level63_square_orange_2);

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);

            maxTime = level3Duration;
            leftCardCount = 11;
            rightCardCount = 11;

            leftIcons.add(R.drawable.ic_level63_square_blue_2);
            leftIcons.add(R.drawable.ic_level63_romb_orange);
            leftIcons.add(R.drawable.ic_level63_rect_green);
            leftIcons.add(R.drawable.ic_level63_circle_orange_2);
            leftIcons.add(R.drawable.ic_level63_romb_blue);

            rightIcons.add(R.drawable.ic_level63_rect_green_2);
            rightIcons.add(R.drawable.ic_level63_romb_blue_2);
            rightIcons.add(R.drawable.ic_level63_circle_orange);
            rightIcons.add(R.drawable.ic_level63_romb_orange_2);
            rightIcons.add(R.drawable.ic_level63_square_blue);

        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);

            maxTime = level4Duration;
            leftCardCount = 15;
            rightCardCount = 15;

            leftIcons.add(R.drawable.ic_level63_square_blue);
            leftIcons.add(R.drawable.ic_level63_square_green_2);
            leftIcons.add(R.drawable.ic_level63_square_orange);
            leftIcons.add(R.drawable.ic_level63_rect_green);
            leftIcons.add(R.drawable.ic_level63_rect_blue_2);
            leftIcons.add(R.drawable.ic_level63_rect_orange_2);

            rightIcons.add(R.drawable.ic_level63_square_blue_2);
            rightIcons.add(R.drawable.ic_level63_rect_orange);
            rightIcons.add(R.drawable.ic_level63_rect_green_2);
            rightIcons.add(R.drawable.ic_level63_rect_blue);
            rightIcons.add(R.drawable.ic_level63_square_orange_2);
            rightIcons.add(R.drawable.ic_level63_square_green);
        }

        roundText = getRoundText();

        tapToContinueView.setText("");
        tapToContinue = false;
    }

    /**
     * Shows the failed screen and is reached only from a tap-to-continue click; the isAdded check
     * skips it when the fragment is detached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            tapToContinueView.setText("");

            // timeUp is cleared here so a later wrong-swipe failure does not reuse the time-up
            // text.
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

    /**
     * Restarts the clock from the saved tick count, but only while a round is running and no tap
     * prompt is pending, so a decided round is not timed again.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        if (swipeTimer != null && !roundEnded && !tapToContinue) {
            startTimer(elapsedTicks);
        }
    }

    // ----------------- Events ------------------------

    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            // The image is stored before the side check so that showWrongAnswer can show the card
            // that was just swiped away.
            swipedImageRes = cards.get(position).imageRes;

            // Side 0 marks a left card, so any other side sent left is a wrong answer.
            if (position >= 0 && cards.size() > position && cards.get(position).side != 0) {
                showWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    @Override
    public void onViewSwipedToRight(int position) {
        try {
            swipedImageRes = cards.get(position).imageRes;

            // Side 1 marks a right card, so any other side sent right is a wrong answer.
            if (position >= 0 && cards.size() > position && cards.get(position).side != 1) {
                showWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    @Override
    public void onStackEmpty() {
        try {
            // When a wrong swipe or a timeout has already ended the round, an empty stack records
            // no score.
            if (roundEnded) return;

            swipeTimer.cancel();
            roundEnded = true;
            // The score is the number of ticks used, so fewer ticks mean a faster and better
            // round.
            roundScores.put(currentRound, elapsedTicks);
            onRoundOver();
        } catch (Throwable t) {
            Logger.reportException(t, "onStackEmpty() Level80Fragment", true);
        }
    }

    /**
     * Clicks within the throttle interval are dropped. While a round is ended, only a click after
     * the tap prompt has appeared acts; while it is running, the arrows move the top card.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!ClickThrottle.isIntervalElapsed()) return;

            if (roundEnded) {
                if (tapToContinue) {
                    tapToContinue = false;
                    showFailedScreen();
                }
            } else {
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

    /**
     * Compares the summed ticks of rounds one to four with the summed limits, so it expects scores
     * for all four rounds.
     */
    @Override
    public void calculateStars() {
        int maxTotal = (level1Duration + level2Duration + level3Duration + level4Duration);
        int roundsTotal = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;

        // Lower ratios give more stars: with maxTotal 1000, a total of 680 gives 5 stars, 720
        // gives 4, 800 gives 3, 900 gives 2 and 960 stays at 1.
        if (roundsTotal < 0.69 * maxTotal) {
            starCount = 5;
        } else if (roundsTotal < 0.75 * maxTotal) {
            starCount = 4;
        } else if (roundsTotal < 0.85 * maxTotal) {
            starCount = 3;
        } else if (roundsTotal < 0.95 * maxTotal) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.your_reflexes_are_awesome);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * With tryAgain the round number is lowered by one so that setupRound's increment repeats the
     * same round; for example round 3 becomes 2 and then 3 again. Otherwise the level restarts at
     * round one.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            startRound();

        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // The round is marked ended while its message is shown, so clicks and stack events are
        // ignored until nextRound clears the flag.
        roundEnded = true;
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals the cards before clearing roundEnded and starting the clock at zero, then re-enables
     * swiping that showTapToContinue may have disabled.
     */
    @Override
    public void nextRound() {
        generateItems();
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    /**
     * Stores 35 percent of the current round's limit as its score; since 0.35 is below the 0.69
     * threshold, four rounds passed this way earn 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (level1Duration * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (level2Duration * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (level3Duration * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (level4Duration * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Setting roundEnded makes a still-scheduled timer task cancel itself on its next run.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
    }

    /**
     * Ends the round and disables swiping, then plays the wrong-answer bounce. tapToContinue is
     * set only when the animation ends, so taps during the bounce do nothing, and the listener
     * checks isAdded again because the fragment may detach before then.
     */
    public void showTapToContinue() {
        try {
            if (!isAdded()) return;

            swipeStack.setCanSwipe(false);

            roundEnded = true;
            wrongView.bringToFront();

            AnimationHelper.AnimationEndListener listener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;

                        tapToContinue = true;

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            };

            showWithBounce(null, listener);
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level80Fragment");
        }
    }

    /**
     * Returns a value from min to max inclusive; for min 0 and max 2, nextInt(3) yields 0 to 2.
     * max must not be below min.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    // ---------------- Card -----------------

    public static class CardItem {
        /**
         * Pairs a card's drawable id with the side it belongs to, which the swipe handlers compare
         * with the swipe direction.
         */
        public int imageRes;
        public int side; // 0 - left, 1 - right

        public CardItem(int imageRes, int side) {
            this.imageRes = imageRes;
            this.side = side;
        }
    }

    /**
     * Feeds the swipe stack from a list of CardItem objects, using each position as the item id.
     */
    public class CardAdapter extends BaseAdapter {

        private List<CardItem> items;

        public CardAdapter(List<CardItem> items) {
            this.items = items;
        }

        @Override
        public CardItem getItem(int position) {
            return items.get(position);
        }

        /**
         * Replaces the backing list without notifying, so callers must trigger the data-change
         * notification themselves.
         */
        public void setItems(List<CardItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses the recycled view when one is passed and inflates a new card otherwise; a
         * negative position returns the view without setting an image.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.level80_item, parent, false);
            }

            if (position < 0) return v;

            AppCompatImageView imageView = v.findViewById(R.id.imageView);
            imageView.setImageResource(items.get(position).imageRes);

            return v;
        }
    }
}
