/*
 * Runs a timed card-sorting level. Each round deals a shuffled deck whose cards use images from a
 * left set or a right set, shows both sets as reference cards, and the player swipes each card, or
 * taps an arrow, to its side before the progress bar fills. prepareRound resets state and picks
 * the round's card counts, images and time limit, and startRound hands the texts to
 * callback.showMessage. nextRound then deals the deck and starts a Timer that counts elapsedTicks.
 * Emptying the stack records those ticks as the round's score. A wrong swipe or a timeout plays
 * the wrong-answer animation, and the next tap opens the failed screen.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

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

public class SwipeCardsFragment2 extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {
    /**
     * Round time limits in timer ticks, each set once in the constructor by dividing milliseconds
     * by tickInterval.
     */
    private final int roundOneDuration;
    private final int roundTwoDuration;
    private final int roundThreeDuration;
    /**
     * previousCardView briefly shows a wrongly swiped card again, and cardLeft4/5 and cardRight4/5
     * are hidden when a side has fewer than four or five images.
     */
    private View previousCardView, cardLeft1, cardLeft2, cardLeft3, cardLeft4, cardLeft5,
            cardRight1, cardRight2, cardRight3, cardRight4, cardRight5;

    private ImageView imageLeft1, imageLeft2, imageLeft3, imageLeft4, imageLeft5,
            imageRight1, imageRight2, imageRight3, imageRight4, imageRight5;
    private AppCompatImageView previousImageView;
    /**
     * Holds at most one live Timer, because startTimer cancels the old one before it schedules a
     * new one.
     */
    private Timer timer;
    /**
     * Set once the wrong-answer animation has finished. It lets onClick open the failed screen,
     * and it stops onPauseBlocked from restarting the timer.
     */
    private boolean awaitingTap = false;
    /**
     * Number of cards dealt for each side; each card's image is drawn at random, with repeats,
     * from that side's image list.
     */
    private int leftCount, rightCount;
    private List<Integer> leftImageIds, rightImageIds;
    /**
     * -1 means no card has been swiped since prepareRound, so animateSwipedWrongDirection has
     * nothing to show again.
     */
    private int swipedImageId;
    private SwipeStack swipeStack;

    private List<CardItem> cards;
    private CardAdapter adapter;
    /**
     * Set only when the timer runs out. showFailedScreen reads it to pick the time-up text and
     * then clears it.
     */
    private boolean timeUp;


    /**
     * One card in the deck: side 0 means it belongs on the left, side 1 on the right.
     */
    public static class CardItem {
        public int imageId;
        public int side;
        public CardItem(int imageId, int side) {
            this.imageId = imageId;
            this.side = side;
        }
    }

    /**
     * Integer division truncates. For example, with a tickInterval of 100 the limits come out as
     * 200, 350 and 650 ticks.
     */
    public SwipeCardsFragment2(){
        roundOneDuration = 20000 / tickInterval;
        roundTwoDuration = 35000 / tickInterval;
        roundThreeDuration = 65000 / tickInterval;
        swipedImageId = -1;
    }

    /**
     * Starts counting from currentTicks, so a resumed round keeps its progress. Each tick runs on
     * the Timer's own thread, adds one to elapsedTicks and moves the bar; the time-up handling is
     * posted to the UI thread.
     */
    private void startTimer(int currentTicks){
        elapsedTicks = currentTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Lets a stale task stop itself after a swipe, an empty stack or a level stop has
                // ended the round.
                if(roundEnded || isStopped){
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Using >= means the task still stops if elapsedTicks starts at or beyond maxTime
                // when resuming.
                if(elapsedTicks >= maxTime){
                    cancel();
                    if(! roundEnded){
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // roundEnded is checked again on the UI thread because a swipe may
                                // end the round between posting and running. Otherwise a finished
                                // round could also be failed for time.
                                if(! roundEnded){
                                    timeUp = true;
                                    animateWrongAnswer();
                                }
                            }
                        });

                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Handles a card swiped to the wrong side. It stops the clock, marks the round ended so
     * onStackEmpty will not score it, replays the swiped card with a rotation, and then plays the
     * shared wrong-answer sequence.
     */
    private void animateSwipedWrongDirection() {
        try {
            timer.cancel();
            roundEnded = true;
            if (swipedImageId != -1) {
                previousCardView.setVisibility(View.VISIBLE);
                previousImageView.setImageResource(swipedImageId);
                previousCardView.startAnimation(createRotateAnimation());
            }
            animateWrongAnswer();
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "animateSwipedWrongDirection() Level93Fragment", true);
        }
    }

    /**
     * Builds the round's deck and reference panels. For round 1, six left and six right cards are
     * drawn from three images each, giving 12 cards, then shuffled. The stack itself is refreshed
     * later on the UI thread.
     */
    private void generateItems(){
        try {
            for (int i = 0; i < leftCount; i++) {
                cards.add(new CardItem(leftImageIds.get(randomInRange(0, leftImageIds.size() - 1)), 0));
            }
            for (int i = 0; i < rightCount; i++) {
                cards.add(new CardItem(rightImageIds.get(randomInRange(0, rightImageIds.size() - 1)), 1));
            }
            Collections.shuffle(cards);

            // Only sizes 3, 4 and 5 update the panels; any other size leaves them as they were.
            // prepareRound always supplies three images per side, so the first branch is the one
            // taken.
            if (leftImageIds.size() == 3){
                imageLeft1.setImageResource(leftImageIds.get(0));
                imageLeft2.setImageResource(leftImageIds.get(1));
                imageLeft3.setImageResource(leftImageIds.get(2));
                cardLeft4.setVisibility(View.INVISIBLE);
                cardLeft5.setVisibility(View.INVISIBLE);
            } else if (leftImageIds.size() == 4){
                imageLeft1.setImageResource(leftImageIds.get(0));
                imageLeft2.setImageResource(leftImageIds.get(1));
                imageLeft3.setImageResource(leftImageIds.get(2));
                imageLeft4.setImageResource(leftImageIds.get(3));
                cardLeft4.setVisibility(View.VISIBLE);
                cardLeft5.setVisibility(View.INVISIBLE);
            } else if (leftImageIds.size() == 5){
                imageLeft1.setImageResource(leftImageIds.get(0));
                imageLeft2.setImageResource(leftImageIds.get(1));
                imageLeft3.setImageResource(leftImageIds.get(2));
                imageLeft4.setImageResource(leftImageIds.get(3));
                imageLeft5.setImageResource(leftImageIds.get(4));
                cardLeft4.setVisibility(View.VISIBLE);
                cardLeft5.setVisibility(View.VISIBLE);
            }

            if (rightImageIds.size() == 3){
                imageRight1.setImageResource(rightImageIds.get(0));
                imageRight2.setImageResource(rightImageIds.get(1));
                imageRight3.setImageResource(rightImageIds.get(2));
                cardRight4.setVisibility(View.INVISIBLE);
                cardRight5.setVisibility(View.INVISIBLE);
            } else if (rightImageIds.size() == 4){
                imageRight1.setImageResource(rightImageIds.get(0));
                imageRight2.setImageResource(rightImageIds.get(1));
                imageRight3.setImageResource(rightImageIds.get(2));
                imageRight4.setImageResource(rightImageIds.get(3));
                cardRight4.setVisibility(View.VISIBLE);
                cardRight5.setVisibility(View.INVISIBLE);
            } else if (rightImageIds.size() == 5){
                imageRight1.setImageResource(rightImageIds.get(0));
                imageRight2.setImageResource(rightImageIds.get(1));
                imageRight3.setImageResource(rightImageIds.get(2));
                imageRight4.setImageResource(rightImageIds.get(3));
                imageRight5.setImageResource(rightImageIds.get(4));
                cardRight4.setVisibility(View.VISIBLE);
                cardRight5.setVisibility(View.VISIBLE);
            }

            // Posted to the root view's queue, so the stack reset and adapter refresh run on the
            // UI thread after this method returns. setItems is given the same list the adapter
            // already holds.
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

        } catch (Throwable throwable) {
            Logger.reportException(throwable, "generateItems()+ Level93Fragment", true);
        }
    }


    /**
     * Runs only once, from onCreateView while rootView is still null. Besides this level's own
     * views, it fills the base-class fields roundScores, progressBar, wrongView,
     * tapToContinueView, delay and random.
     */
    private void initViews(){
        try {
            previousCardView = rootView.findViewById(R.id.previous_cardView);
            previousImageView = (AppCompatImageView) rootView.findViewById(R.id.previous_imageView);

            cardLeft1 = rootView.findViewById(R.id.cardleft_1);
            cardLeft2 = rootView.findViewById(R.id.cardleft_2);
            cardLeft3 = rootView.findViewById(R.id.cardleft_3);
            cardLeft4 = rootView.findViewById(R.id.cardleft_4);
            cardLeft5 = rootView.findViewById(R.id.cardleft_5);
            cardRight1 = rootView.findViewById(R.id.cardright_1);
            cardRight2 = rootView.findViewById(R.id.cardright_2);
            cardRight3 = rootView.findViewById(R.id.cardright_3);
            cardRight4 = rootView.findViewById(R.id.cardright_4);
            cardRight5 = rootView.findViewById(R.id.cardright_5);
            imageLeft1 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_1);
            imageLeft2 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_2);
            imageLeft3 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_3);
            imageLeft4 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_4);
            imageLeft5 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_5);
            imageRight1 = (AppCompatImageView) rootView.findViewById(R.id.imageright_1);
            imageRight2 = (AppCompatImageView) rootView.findViewById(R.id.imageright_2);
            imageRight3 = (AppCompatImageView) rootView.findViewById(R.id.imageright_3);
            imageRight4 = (AppCompatImageView) rootView.findViewById(R.id.imageright_4);
            imageRight5 = (AppCompatImageView) rootView.findViewById(R.id.imageright_5);

            leftImageIds = new ArrayList<>();
            rightImageIds = new ArrayList<>();

            roundScores = new SparseArray<>(5);
            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
            tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);
            delay = 10000;

            random = new Random();
            // Clicks on the background layout also go to onClick, which is how the tap-to-continue
            // after a wrong answer is caught.
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(SwipeCardsFragment2.this);
            cards = new ArrayList<CardItem>();
            adapter = new CardAdapter(cards);
            swipeStack = (SwipeStack) rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(adapter);
            swipeStack.setListener(this);

            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "nextRules() Level93Fragment", true);
        }
    }


    /**
     * Resumes the round clock from the saved elapsedTicks, but only if a timer has existed and the
     * level is not waiting for a tap. If the round has ended, the new task cancels itself on its
     * first tick.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !awaitingTap) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * After the last round this computes stars and shows success. Otherwise startRound moves on,
     * because prepareRound increments currentRound.
     */
    private void finishRound() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Resets per-round state and chooses the round's data. It must run before nextRound, because
     * generateItems reads the counts and image lists set here.
     */
    private void prepareRound() {
        try {
            swipedImageId = -1;
            previousCardView.setVisibility(View.INVISIBLE);
            swipeStack.resetStack();
            currentRound++;

            ruleText = getString(R.string.level147_rule);
            tapToContinueText = getString(R.string.level71_rule_down);

            cards.clear();

            leftImageIds.clear();
            rightImageIds.clear();


            // Rounds grow from 12 to 18 to 22 cards, against limits of 20, 35 and 65 seconds.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = roundOneDuration;
                leftCount = 6;
                rightCount = 6;
                leftImageIds.add(R.drawable.ic_smiley_card_1);
                leftImageIds.add(R.drawable.ic_smiley_card_2);
                leftImageIds.add(R.drawable.ic_smiley_card_3);
                rightImageIds.add(R.drawable.ic_smiley_card_4);
                rightImageIds.add(R.drawable.ic_smiley_card_5);
                rightImageIds.add(R.drawable.ic_smiley_card_6);
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoDuration;
                leftCount = 9;
                rightCount = 9;
                leftImageIds.add(R.drawable.ic_smiley_face_1_black);
                leftImageIds.add(R.drawable.ic_sad_face_1_black);
                leftImageIds.add(R.drawable.ic_smiley_face_2_black);
                rightImageIds.add(R.drawable.ic_sad_face_4_black);
                rightImageIds.add(R.drawable.ic_smiley_face_5_black);
                rightImageIds.add(R.drawable.ic_sad_face_5_black);
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundThreeDuration;
                leftCount = 11;
                rightCount = 11;
                leftImageIds.add(R.drawable.ic_level_147_r3_left_1);
                leftImageIds.add(R.drawable.ic_level_147_r3_left_2);
                leftImageIds.add(R.drawable.ic_level_147_r3_left_3);
                rightImageIds.add(R.drawable.ic_level_147_r3_right_1);
                rightImageIds.add(R.drawable.ic_level_147_r3_right_2);
                rightImageIds.add(R.drawable.ic_level_147_r3_right_3);
            }
            roundText = getRoundText();
            tapToContinueView.setText("");
            awaitingTap = false;
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level93Fragment");
        }
    }

    /**
     * Order matters: the deck is dealt first, then roundEnded is cleared so the new timer does not
     * cancel itself, and last, swiping is turned back on after animateWrongAnswer turned it off.
     */
    @Override
    public void nextRound() {
        generateItems();
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    /**
     * Builds the failed screen's texts. The rule text depends on whether time ran out or a card
     * went the wrong way.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            tapToContinueView.setText("");

            // timeUp is cleared here so a later wrong swipe in a retried round shows the
            // wrong-direction text.
            if(timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level147_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level93Fragment setFailedScreen");
        }
    }

    /**
     * Fires when the last card leaves the stack. It returns at once if a wrong swipe or a timeout
     * already ended the round, so such a round is never scored. Otherwise the ticks used become
     * that round's score, and lower is better.
     */
    @Override
    public void onStackEmpty() {
        try {
            if (roundEnded) return;
            roundEnded = true;
            timer.cancel();
            roundScores.put(currentRound, elapsedTicks);
            finishRound();
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "onStackEmpty() Level93Fragment", true);
        }
    }

    /**
     * Compares the sum of the three round scores with the sum of the limits. For example, with a
     * total of 1200 ticks: under 828 gives 5 stars, under 900 gives 4, under 1020 gives 3, under
     * 1140 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int totalTime = roundOneDuration + roundTwoDuration + roundThreeDuration;
        int bestScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (bestScore < totalTime * 0.69) {
            starCount = 5;
        } else if (bestScore < totalTime * 0.75) {
            starCount = 4;
        } else if (bestScore < totalTime * 0.85) {
            starCount = 3;
        } else if (bestScore < totalTime * 0.95) {
            starCount = 2;
        }
    }

    /**
     * The special message is shown only for a five-star result.
     */
    @Override
    public String getExtraMessage() {
        return starCount == 5 ? getString(R.string.your_reflexes_are_awesome) : getBeFasterMessage();
    }

    /**
     * Trying again lowers currentRound by one so that prepareRound's increment replays the same
     * round. Otherwise the count resets to 0 so play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Records 35% of the current round's limit as its score. If every round is passed this way,
     * the sum falls under the 69% five-star line, allowing for truncation to int.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {

                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneDuration * 0.35));
                } else if (currentRound == 2){
                    roundScores.put(2, (int) (roundTwoDuration * 0.35));
                } else if (currentRound == 3){
                    roundScores.put(3, (int) (roundThreeDuration * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Setting roundEnded here also makes any timer task still running cancel itself on its next
     * tick.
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
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Stores the swiped card's image first, so a wrong swipe can show it again. A card whose side
     * is not 0 ends the round. A correct swipe does nothing here, and completing the round is left
     * to onStackEmpty.
     */
    @Override
    public void onViewSwipedToLeft(int position) {
        try {

            swipedImageId = cards.get(position).imageId;

            if (position < 0 || cards.size() <= position) return;

            if (cards.get(position).side != 0) {
                animateSwipedWrongDirection();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToLeft() Level93Fragment", true);
        }
    }

    /**
     * Same as the left-swipe handler, except that a card counts as wrong when its side is not 1.
     */
    @Override
    public void onViewSwipedToRight(int position) {
        try {
            swipedImageId = cards.get(position).imageId;

            if (position < 0 || cards.size() <= position) return;

            if (cards.get(position).side != 1) {
                animateSwipedWrongDirection();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToRight() Level93Fragment", true);
        }
    }

    /**
     * Clicks are throttled. After a wrong answer, any click, arrows included, opens the failed
     * screen once awaitingTap is set. During play the arrows ask the stack to swipe its top card.
     * After an ended round with no pending tap, clicks are ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!ClickThrottle.isIntervalElapsed())
                return;
            if (roundEnded) {
                if (awaitingTap) {
                    awaitingTap = false;
                    showFailedScreen();
                }
            } else {
                if (v.getId() == R.id.left_arrow)
                    swipeStack.swipeTopViewToLeft();
                else if (v.getId() == R.id.right_arrow)
                    swipeStack.swipeTopViewToRight();
            }
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "init() Level93Fragment", true);
        }
    }

    /**
     * The inflated view is kept and reused, so setup and initViews run only on the first call,
     * while the progress bar reset and handleExtra run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        if (rootView == null) {
            initScores();
            levelNumber = 147;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level147, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Inclusive at both ends: randomInRange(0, 2) calls nextInt(3) and returns 0, 1 or 2.
     */
    public int randomInRange(int min, int max){
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Shared by the wrong-swipe and timeout paths. It locks swiping and marks the round ended
     * right away, then bounces in the wrong indicator. Only when that animation ends does it set
     * awaitingTap and drop in the tap prompt, so a tap made during the bounce is ignored.
     */
    public void animateWrongAnswer() {
        try {

            if (!isAdded()) {
                return;
            }
            swipeStack.setCanSwipe(false);
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        // The fragment may have been detached while the animation ran, and
                        // getString would then fail.
                        if (!isAdded()) {
                            return;
                        }
                        awaitingTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500);
                        builder.playOn(tapToContinueView);

                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception animating Wrong in Level93Fragment");
        }
    }

    /**
     * Feeds the deck to the SwipeStack. An item's id is just its position in the list.
     */
    public class CardAdapter extends BaseAdapter {
        private List<CardItem> items;

        public CardAdapter(List<CardItem> items){
            this.items = items;
        }

        @Override
        public CardItem getItem(int position){
            return items.get(position);
        }
        public void setItems(List<CardItem> items){
            this.items = items;
        }
        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public int getCount(){
            return items.size();
        }

        /**
         * Reuses the recycled view when there is one and inflates a card layout only when needed.
         * A negative position returns the view without setting its image.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent){
            if(view == null){
                view = getActivity().getLayoutInflater().inflate(R.layout.level93_item, parent, false);
            }
            if(position < 0)
                return view;
            ImageView imageView = (AppCompatImageView) view.findViewById(R.id.imageView);

            imageView.setImageResource(items.get(position).imageId);

            return view;

        }
    }
}
