/*
 * Runs a timed card-sorting level: each round builds a shuffled deck of icon cards, each tagged
 * for the left or right pile, and the player swipes or taps an arrow to sort them. setupRound
 * fills the round's icon pools, card counts and time limit. nextRound deals the deck through
 * CardAdapter into the SwipeStack and starts a Timer that counts ticks on a background thread. A
 * wrong swipe or running out of time ends the round via showTapToContinue, and a following tap
 * opens the failed screen. Emptying the stack records the elapsed ticks as the round score, and
 * after the fourth round calculateStars turns the summed ticks into stars.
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

/**
 * Receives taps from the arrows and the root layout as a click listener, and swipe and empty-stack
 * events from the SwipeStack as its listener; most round state (currentRound, roundEnded,
 * elapsedTicks, maxTime, roundScores) is inherited from BaseLevelFragment.
 */
public class SwipeCardsGameFragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    /**
     * Deck for the current round; the same list object is handed to CardAdapter, so clearing or
     * filling it here changes what the adapter shows.
     */
    private List<CardItem> cardItems;

    private CardAdapter cardAdapter;

    /**
     * One card in the deck: the drawable it shows and which pile it belongs to, which the swipe
     * handlers compare against the swipe direction.
     */
    public static class CardItem {

        public int iconResId;
        public int type; //0 for left, 1 for right

        public CardItem(int iconResId, int type) {
            this.iconResId = iconResId;
            this.type = type;
        }
    }

    /**
     * Set only by the timer's UI-thread callback, so showFailedScreen can tell a timeout from a
     * wrong swipe; it is cleared once that message is chosen.
     */
    private boolean timeUp;

    /**
     * Becomes true only after the "tap to continue" animation finishes, so taps during the
     * animation are ignored and a tap opens the failed screen once.
     */
    private boolean waitingForTap = false;
    private Timer progressTimer; //Cancel the timer when the times up or the game is ended

    /**
     * Only the fourth to sixth slots of each pile are kept, because they are the only ones whose
     * visibility changes with the pool size; slots one to three are always shown.
     */
    private CardView leftCard4, leftCard5, leftCard6,
            rightCard4, rightCard5, rightCard6;

    /**
     * Legend images showing each pool's icons, filled in order from leftCardIds and rightCardIds
     * in generateItems.
     */
    private ImageView leftImage1, leftImage2, leftImage3,
            leftImage4, leftImage5, leftImage6,
            rightImage1, rightImage2, rightImage3,
            rightImage4, rightImage5, rightImage6;

    /**
     * Number of cards dealt for each pile this round, e.g. 6 per side in round 1, so that deck has
     * 12 cards.
     */
    private int leftCardCount;
    private int rightCardCount;
    /**
     * Icon pools for the round; every dealt card picks its icon at random from its side's pool, so
     * one icon can appear many times.
     */
    private List<Integer> leftCardIds;
    private List<Integer> rightCardIds;


    public SwipeCardsGameFragment() {
    }

    /**
     * Round limits in timer ticks, using tickInterval from the base class, whose initialization
     * runs before these field initializers; for example with a 100 ms tick round 1 allows 250
     * ticks.
     */
    private final int round1Duration = 25000 / tickInterval;
    private final int round2Duration = 30000 / tickInterval;
    private final int round3Duration = 48000 / tickInterval;
    private final int round4Duration = 85000 / tickInterval;

    /**
     * Card view used after a wrong swipe to redisplay the icon that was swiped, with previousImage
     * as its image.
     */
    private SwipeStack swipeStack;
    private View previousCard;
    private AppCompatImageView previousImage;


    /**
     * Starts the ProgressBar timer; should only be called when the round starts or is resumed
     */
    private void startTimer(int startTicks) {
        // Resuming passes the saved tick count so the bar continues where it stopped; a new round
        // passes 0. Any earlier timer is cancelled first so two timers never advance elapsedTicks
        // together.
        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        // Runs on the Timer's own thread with no initial delay, so the first tick fires at once;
        // starting from 0 the progress is 1 right after start.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A round ended by a swipe, an empty stack or release, or a stopped level makes
                // the timer cancel itself on its next tick instead of counting on.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // Reaching maxTime ends the round as a timeout; for example with maxTime 250 the
                // 250th tick triggers it.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) return;
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }

                    // UI work must run on the main thread; roundEnded is checked again there
                    // because a swipe may have ended the round between the tick and this runnable.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (roundEnded) return;
                            timeUp = true;
                            showTapToContinue();
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }


    /**
     * Ends the round after a swipe in the wrong direction: the timer stops, roundEnded blocks
     * onStackEmpty from scoring the round, and the mistaken card is shown again spinning before
     * the tap prompt.
     */
    private void onWrongSwipe() {
        try {
            progressTimer.cancel();
            roundEnded = true;

            // pendingFeedbackIcon is set by the swipe handler just before this call; -1 means no
            // card icon was recorded, so no feedback card is shown.
            if (pendingFeedbackIcon != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(pendingFeedbackIcon);
                previousCard.startAnimation(BaseLevelFragment.createRotateAnimation());
            }

            showTapToContinue();

        } catch (Throwable t) {
            Logger.reportException(t, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }


    /**
     * Icon of the most recently swiped card, reset to -1 in setupRound.
     */
    private int pendingFeedbackIcon = -1;

    /**
     * Builds the deck from the counts and pools chosen by setupRound, shows each pool in the
     * legend slots, then hands the deck to the SwipeStack. An empty pool makes randomInRange
     * throw, which the catch below only logs.
     */
    private void generateItems() {
        try {

            //Add to array
            for (int i = 0; i < leftCardCount; i++) {
                // randomInRange is inclusive at both ends, so size() - 1 keeps the index inside
                // the pool; left cards are tagged 0 and right cards 1, then the whole deck is
                // shuffled so piles are interleaved.
                cardItems.add(new CardItem(leftCardIds.get(randomInRange(0, leftCardIds.size() - 1)), 0));
            }
            for (int i = 0; i < rightCardCount; i++) {
                cardItems.add(new CardItem(rightCardIds.get(randomInRange(0, rightCardIds.size() - 1)), 1));
            }

            //Randomize
            Collections.shuffle(cardItems);


            //SHOW THE LEFT CARD VIEWS
            if (leftCardIds.size() == 3) {
                // Each branch fills as many legend images as the pool holds and hides the unused
                // slots; pools smaller than 3 or larger than 6 match no branch and leave the slots
                // as they were.
                leftImage1.setImageResource(leftCardIds.get(0));
                leftImage2.setImageResource(leftCardIds.get(1));
                leftImage3.setImageResource(leftCardIds.get(2));
                leftCard4.setVisibility(View.INVISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            } else {
                if (leftCardIds.size() == 4) {
                    leftImage1.setImageResource(leftCardIds.get(0));
                    leftImage2.setImageResource(leftCardIds.get(1));
                    leftImage3.setImageResource(leftCardIds.get(2));
                    leftImage4.setImageResource(leftCardIds.get(3));
                    leftCard4.setVisibility(View.VISIBLE);
                    leftCard5.setVisibility(View.INVISIBLE);
                    leftCard6.setVisibility(View.INVISIBLE);
                } else {
                    if (leftCardIds.size() == 5) {
                        leftImage1.setImageResource(leftCardIds.get(0));
                        leftImage2.setImageResource(leftCardIds.get(1));
                        leftImage3.setImageResource(leftCardIds.get(2));
                        leftImage4.setImageResource(leftCardIds.get(3));
                        leftImage5.setImageResource(leftCardIds.get(4));
                        leftCard4.setVisibility(View.VISIBLE);
                        leftCard5.setVisibility(View.VISIBLE);
                        leftCard6.setVisibility(View.INVISIBLE);
                    } else {
                        if (leftCardIds.size() == 6) {
                            leftImage1.setImageResource(leftCardIds.get(0));
                            leftImage2.setImageResource(leftCardIds.get(1));
                            leftImage3.setImageResource(leftCardIds.get(2));
                            leftImage4.setImageResource(leftCardIds.get(3));
                            leftImage5.setImageResource(leftCardIds.get(4));
                            leftImage6.setImageResource(leftCardIds.get(5));
                            leftCard4.setVisibility(View.VISIBLE);
                            leftCard5.setVisibility(View.VISIBLE);
                            leftCard6.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            //SHOW THE RIGHT CARD VIEWS
            if (rightCardIds.size() == 3) {

                rightImage1.setImageResource(rightCardIds.get(0));
                rightImage2.setImageResource(rightCardIds.get(1));
                rightImage3.setImageResource(rightCardIds.get(2));
                rightCard4.setVisibility(View.INVISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            } else {
                if (rightCardIds.size() == 4) {

                    rightImage1.setImageResource(rightCardIds.get(0));
                    rightImage2.setImageResource(rightCardIds.get(1));
                    rightImage3.setImageResource(rightCardIds.get(2));
                    rightImage4.setImageResource(rightCardIds.get(3));
                    rightCard4.setVisibility(View.VISIBLE);
                    rightCard5.setVisibility(View.INVISIBLE);
                    rightCard6.setVisibility(View.INVISIBLE);
                } else {
                    if (rightCardIds.size() == 5) {

                        rightImage1.setImageResource(rightCardIds.get(0));
                        rightImage2.setImageResource(rightCardIds.get(1));
                        rightImage3.setImageResource(rightCardIds.get(2));
                        rightImage4.setImageResource(rightCardIds.get(3));
                        rightImage5.setImageResource(rightCardIds.get(4));
                        rightCard4.setVisibility(View.VISIBLE);
                        rightCard5.setVisibility(View.VISIBLE);
                        rightCard6.setVisibility(View.INVISIBLE);
                    } else {
                        if (rightCardIds.size() == 6) {

                            rightImage1.setImageResource(rightCardIds.get(0));
                            rightImage2.setImageResource(rightCardIds.get(1));
                            rightImage3.setImageResource(rightCardIds.get(2));
                            rightImage4.setImageResource(rightCardIds.get(3));
                            rightImage5.setImageResource(rightCardIds.get(4));
                            rightImage6.setImageResource(rightCardIds.get(5));
                            rightCard4.setVisibility(View.VISIBLE);
                            rightCard5.setVisibility(View.VISIBLE);
                            rightCard6.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            // Deferred to the view's message queue so the stack is rebuilt after the current UI
            // pass rather than in the middle of it.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // The stack is reset before the adapter is notified so it rebuilds its cards
                    // from the new deck instead of keeping the previous round's views.
                    swipeStack.resetStack();

                    cardAdapter.setCards(cardItems);

                    cardAdapter.notifyDataSetInvalidated();
                    cardAdapter.notifyDataSetChanged();

                    swipeStack.invalidate();
                    swipeStack.requestLayout();

                    swipeStack.requestFocus();

                    cardAdapter.notifyDataSetChanged();
                }
            });

        } catch (Throwable t) {
            Logger.reportException(t, "generateItems() Level80Fragment", true);
        }
    }

    /**
     * Runs once per created root view: looks up every view this level uses, creates the empty
     * pools, deck and adapter, and wires the click and swipe listeners, setting the level's fixed
     * rounds and message delay.
     */
    private void bindViews() {
        try {

            previousCard = rootView.findViewById(R.id.previous_cardView);
            previousImage = rootView.findViewById(R.id.previous_imageView);

            // The first three slots are only looked up here and kept as locals, since
            // generateItems never changes them.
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

            leftCardIds = new ArrayList<>();
            rightCardIds = new ArrayList<>();

            // Scores are keyed by round number, 1 to 4, and hold the elapsed ticks when that
            // round's stack was emptied.
            roundScores = new SparseArray<>(5);

            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);
            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);
            // Four rounds match the four cases in setupRound; delay is passed to
            // callback.showMessage before each round.
            totalRounds = 4;
            delay = 10000;

            random = new Random();

            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

            cardItems = new ArrayList<>();
            cardAdapter = new CardAdapter(cardItems);

            swipeStack = rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(cardAdapter);
            swipeStack.setListener(this);

            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);

        } catch (Throwable t) {
            Logger.reportException(t, "nextRules() Level80Fragment", true);
        }
    }

    /**
     * After the blocking pause ends, a timer that existed is restarted from the saved tick count,
     * unless the round already waits for a tap.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (progressTimer != null) {
            if (!waitingForTap) {
                startTimer(elapsedTicks);
            }
        }
    }

    /**
     * Fired when the last card leaves the stack; the round passed, so its elapsed ticks become its
     * score, lower being better.
     */
    @Override
    public void onStackEmpty() {
        try {
            // A round already ended by a wrong swipe or timeout must not be scored as passed.
            if (roundEnded) {
                return;
            }

            roundEnded = true;
            progressTimer.cancel();
            // E.g. clearing round 2 after 140 ticks stores 140 under key 2.
            roundScores.put(currentRound, elapsedTicks);
            advanceRound();
        } catch (Throwable t) {
            Logger.reportException(t, "onStackEmpty() Level80Fragment", true);
        }
    }


    /**
     * After the fourth round the level is finished and stars are shown; otherwise the next round's
     * intro message starts.
     */
    private void advanceRound() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Prepares but does not deal the next round; dealing and the timer wait for nextRound, after
     * the intro message.
     */
    private void setupRound() {
        pendingFeedbackIcon = -1;
        previousCard.setVisibility(View.INVISIBLE);
        swipeStack.resetStack();
        // Incremented before the round is chosen, so restartRound lowers it first to replay a
        // round, and 0 leads to round 1.
        currentRound++;

        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);

        cardItems.clear();
        leftCardIds.clear();
        rightCardIds.clear();


        // Rounds 1 to 3 use three icons per side, so legend slots four to six are hidden; card
        // counts and time limits grow each round, from 6 per side in 25 s to 15 per side in 85 s.
        if (currentRound == 1) {
            headerText = getLevelTitle();

            maxTime = round1Duration;
            leftCardCount = 6;
            rightCardCount = 6;

            leftCardIds.add(R.drawable.ic_level155_r1_i1);
            leftCardIds.add(R.drawable.ic_level155_r1_i2);
            leftCardIds.add(R.drawable.ic_level155_r1_i3);

            rightCardIds.add(R.drawable.ic_level155_r1_i4);
            rightCardIds.add(R.drawable.ic_level155_r1_i5);
            rightCardIds.add(R.drawable.ic_level155_r1_i6);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);

            maxTime = round2Duration;
            leftCardCount = 8;
            rightCardCount = 8;

            leftCardIds.add(R.drawable.ic_level155_r2_i1);
            leftCardIds.add(R.drawable.ic_level155_r2_i2);
            leftCardIds.add(R.drawable.ic_level155_r2_i3);

            rightCardIds.add(R.drawable.ic_level155_r2_i4);
            rightCardIds.add(R.drawable.ic_level155_r2_i5);
            rightCardIds.add(R.drawable.ic_level155_r2_i6);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);

            maxTime = round3Duration;
            leftCardCount = 11;
            rightCardCount = 11;

            leftCardIds.add(R.drawable.ic_level155_r3_i1);
            leftCardIds.add(R.drawable.ic_level155_r3_i2);
            leftCardIds.add(R.drawable.ic_level155_r3_i3);

            rightCardIds.add(R.drawable.ic_level155_r3_i4);
            rightCardIds.add(R.drawable.ic_level155_r3_i5);
            rightCardIds.add(R.drawable.ic_level155_r3_i6);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);

            maxTime = round4Duration;
            leftCardCount = 15;
            rightCardCount = 15;

            // The final round mixes six icons per side drawn from the earlier rounds' sets,
            // filling all six legend slots.
            leftCardIds.add(R.drawable.ic_level155_r1_i1);
            leftCardIds.add(R.drawable.ic_level155_r2_i2);
            leftCardIds.add(R.drawable.ic_level155_r3_i3);
            leftCardIds.add(R.drawable.ic_level155_r1_i4);
            leftCardIds.add(R.drawable.ic_level155_r2_i5);
            leftCardIds.add(R.drawable.ic_level155_r3_i6);

            rightCardIds.add(R.drawable.ic_level155_r2_i7);
            rightCardIds.add(R.drawable.ic_level155_r3_i8);
            rightCardIds.add(R.drawable.ic_level155_r1_i9);
            rightCardIds.add(R.drawable.ic_level155_r2_i6);
            rightCardIds.add(R.drawable.ic_level155_r3_i1);
            rightCardIds.add(R.drawable.ic_level155_r1_i2);
        }

        // The tap prompt is cleared and waitingForTap reset so a tap from the previous round
        // cannot open the failed screen.
        roundText = getRoundText();

        tapToContinueView.setText("");
        waitingForTap = false;
    }

    /**
     * Feeds the SwipeStack from a list it references; position i maps to cards.get(i), the same
     * index the swipe handlers use on cardItems.
     */
    public class CardAdapter extends BaseAdapter {
        private List<CardItem> cards;

        public CardAdapter(List<CardItem> cards) {
            this.cards = cards;
        }

        @Override
        public CardItem getItem(int i) {
            return cards.get(i);
        }

        /**
         * Replaces the reference only; callers must still notify the adapter for the stack to
         * redraw.
         */
        public void setCards(List<CardItem> cards) {
            this.cards = cards;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup viewGroup) {
            // Recycled views are reused and only their image rebound; a new one is inflated from
            // the level's item layout otherwise.
            if (contentView == null) {
                contentView = getActivity().getLayoutInflater().inflate(R.layout.level80_item, viewGroup, false);
            }

            // A negative position gets the view back with its image left as it was.
            if (position < 0) return contentView;
            AppCompatImageView imageView = contentView.findViewById(R.id.imageView);
            imageView.setImageResource(cards.get(position).iconResId);

            return contentView;
        }
    }


    /**
     * Shows the failure screen once the player taps after a failed round, choosing the time-up or
     * wrong-swipe message.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            tapToContinueView.setText("");

            // timeUp is cleared once read so a later wrong-swipe failure is not reported as a
            // timeout.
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
     * Stars come from the total ticks over all four rounds compared with the total allowed, so
     * fewer ticks give more stars.
     */
    @Override
    public void calculateStars() {
        // With a 100 ms tick this is 250 + 300 + 480 + 850 = 1880 ticks.
        double maxPoints = round1Duration + round2Duration + round3Duration + round4Duration;
        double earnedPoints = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        //Fewer elapsed ticks give more stars
        starCount = 1;
        // Tiers are 69, 75, 85 and 95 percent of the maximum; e.g. 1200 of 1880 ticks is below
        // 1297.2, giving 5 stars, and 1800 ticks falls below only 1786? no, 1800 exceeds 1786,
        // giving 1 star.
        if (earnedPoints < maxPoints * 0.69) {
            starCount = 5;
        } else if (earnedPoints < maxPoints * 0.75) {
            starCount = 4;
        } else if (earnedPoints < maxPoints * 0.85) {
            starCount = 3;
        } else if (earnedPoints < maxPoints * 0.95) {
            starCount = 2;
        }
    }

    /**
     * Only a five-star result gets the praise message; anything less gets the base class's
     * speed-up message.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.your_reflexes_are_awesome);
        } else {
            return getBeFasterMessage();
        }
    }


    /**
     * Called to replay after a failure or to restart the level; roundEnded is cleared before
     * startRound so the next deal is not treated as ended.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Trying again lowers currentRound because setupRound raises it again, replaying the
            // same round; otherwise 0 restarts from round 1.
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


    /**
     * Prepares the round and shows its intro; the callback is expected to call nextRound when play
     * should begin.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals the cards and starts play.
     */
    @Override
    public void nextRound() {
        generateItems();
        // Must come before startTimer, because the timer's first tick runs immediately and cancels
        // itself if roundEnded is still true.
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }


    /**
     * Records a score of 35 percent of the current round's limit, e.g. 87 ticks for 250, which is
     * under the 69 percent five-star tier.
     */
    @Override
    public void passRoundWithMaximum() {
        try {

            if (roundScores != null) {
                if (currentRound == 1) {
                    // The cast truncates, so 250 * 0.35 = 87.5 is stored as 87.
                    roundScores.put(1, (int) (round1Duration * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Duration * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Dropping the callback and views and setting roundEnded makes any running timer cancel itself
     * on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        // Also blocks scoring and further click handling for a round in progress.
        roundEnded = true;
        wrongView = null;
    }

    /**
     * The timer is cancelled as well, since it runs on its own thread and is not part of the view
     * lifecycle.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (progressTimer != null) progressTimer.cancel();
    }


    /**
     * Cards of type 1 belong on the right; any other type swiped right fails the round.
     */
    @Override
    public void onViewSwipedToRight(int position) {
        try {
            // Recorded before the check so onWrongSwipe can show this card's icon.
            pendingFeedbackIcon = cardItems.get(position).iconResId;
            if (position >= 0 && cardItems.size() > position) {
                if (cardItems.get(position).type != 1) {
                    onWrongSwipe();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    /**
     * Cards of type 0 belong on the left; any other type swiped left fails the round.
     */
    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            pendingFeedbackIcon = cardItems.get(position).iconResId;
            if (position >= 0 && cardItems.size() > position) {
                if (cardItems.get(position).type != 0) {
                    onWrongSwipe();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    /**
     * Handles the arrows and taps on the root layout.
     */
    @Override
    public void onClick(View view) {
        try {
            // Taps arriving faster than ClickThrottle allows are dropped, so one quick double tap
            // does not move two cards.
            if (!ClickThrottle.isIntervalElapsed()) return;
            // After a round ends, taps only matter once the prompt is up; waitingForTap is cleared
            // first so a second tap does not open the failed screen again.
            if (roundEnded) {
                if (waitingForTap) {
                    waitingForTap = false;
                    showFailedScreen();
                }
            } else {
                // During play the arrows swipe the top card; taps on the root layout are ignored
                // here.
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
     * The inflated root view is kept across calls, so setup runs only the first time; later calls
     * just reset the progress bar and reapply the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scores are initialized before the views are bound, and the level number and round count
        // are set there as well.
        if (rootView == null) {
            initScores();
            levelNumber = 190;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level163, container, false);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Ends play and shows the wrong-answer overlay, then the tap prompt; used both by onWrongSwipe
     * and on timeout.
     */
    public void showTapToContinue() {
        try {
            if (!isAdded()) return;
            // Swiping is disabled so no card can be sorted while the overlay and prompt are shown.
            swipeStack.setCanSwipe(false);
            roundEnded = true;
            wrongView.bringToFront();
            // waitingForTap is only set when the bounce ends, so taps before then do nothing; if
            // the fragment was detached meanwhile, the prompt is skipped.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        waitingForTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropDown);
                        animationBuilder.duration(1500L);
                        animationBuilder.playOn(tapToContinueView);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level80Fragment");
        }
    }

    /**
     * Returns a value from min to max including both; e.g. (0, 2) calls nextInt(3) and gives 0, 1
     * or 2. max below min makes nextInt throw.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }
}
