/*
 * Runs a four-round level in which a shuffled stack of die-image cards must each be swiped toward
 * the side whose reference images contain that card's image, against a tick timer. startRound
 * prepares the round's image groups and card counts through setupRound and asks the callback to
 * show the rules, after which nextRound builds and shuffles the cards, loads them into the
 * SwipeStack through CardAdapter and starts the timer. The swipe callbacks compare each card's
 * side with the direction; a wrong swipe or running out of time ends the round and waits for a tap
 * that leads to the failed screen. Emptying the stack records the elapsed ticks as the round
 * score, and after round four those scores are turned into stars. The flags roundEnded and
 * tapToContinueReady are shared by the timer thread, the swipe callbacks and the click handler,
 * and they decide which of them may still act.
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

public class DiceSwipeFragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    /**
     * One card in the stack: the drawable it shows and the direction it must be swiped to count as
     * correct.
     */
    public static class CardItem {
        public int imageId;
        /**
         * 0 left, 1 right
         */
        public int side;

        public CardItem(int imageId, int side) {
            this.imageId = imageId;
            this.side = side;
        }
    }

    /**
     * Cards for the current round. The same list object is handed to the adapter, so clearing and
     * refilling it in setupRound and generateItems changes what the stack shows.
     */
    private List<CardItem> cards;
    private SwipeStack swipeStack;
    private CardAdapter cardAdapter;

    /**
     * Set on the UI thread when the timer reaches maxTime, and read and reset by showFailedScreen
     * to pick the "time is up" message instead of the wrong-swipe one.
     */
    private boolean timeUp;
    /**
     * Becomes true only when the bounce animation in showTapToContinue ends, so taps made during
     * the animation are ignored by onClick.
     */
    private boolean tapToContinueReady = false;

    /**
     * Drawables that belong to the left and right groups this round. Cards draw their images from
     * these lists, and they also fill the reference image views.
     */
    private List<Integer> leftImageIds, rightImageIds;
    /**
     * How many cards of each side generateItems creates. For example, round 1 uses 6 and 6, which
     * gives a stack of 12 cards.
     */
    private int leftCardCount, rightCardCount;

    /**
     * Card view that shows the wrongly swiped image with a rotate animation after a mistake.
     */
    private View previousCard;
    private ImageView leftImage1, leftImage2, leftImage3, rightImage1, rightImage2, rightImage3, leftImage4, leftImage5, leftImage6, rightImage4, rightImage5, rightImage6;
    private AppCompatImageView previousImage;
    private CardView leftCard4, leftCard5, leftCard6, rightCard4, rightCard5, rightCard6;

    /**
     * A new Timer is made on each start, because a cancelled Timer cannot be scheduled again.
     */
    private Timer progressTimer;

    //round durations in timer ticks
    private final int roundOneDuration = 33000 / tickInterval;
    /**
     * Each duration divides milliseconds by the timer period tickInterval, so the value is a tick
     * count. For example, if tickInterval were 100, round one would last 330 ticks.
     */
    private final int roundTwoDuration = 35000 / tickInterval;
    private final int roundThreeDuration = 45000 / tickInterval;
    private final int roundFourDuration = 50000 / tickInterval;

    //id of last swipe image for current round
    private int swipedImageId = -1;

    /**
     * Starts counting ticks from currentpoint toward maxTime and moves the progress bar on each
     * tick. Passing 0 starts a round, and passing the saved elapsedTicks resumes one after a
     * pause.
     */
    private void startProgress(int currentpoint) {
        elapsedTicks = currentpoint;
        progressBar.setMax(maxTime);

        // Cancels any earlier timer so that two timers never increment elapsedTicks together.
        if (progressTimer != null)
            progressTimer.cancel();
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Lets a round that already ended, or a stopped level, stop its own timer on the
                // next tick, with no other cleanup needed.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // The task runs on the Timer thread, so reaching the limit hands the state change
                // to the UI thread through runOnUiThread.
                if (elapsedTicks >= maxTime) {
                    cancel();

                    if (roundEnded)
                        return;

                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because emptying the stack or a
                            // wrong swipe can end the round between the timer tick and this
                            // runnable.
                            if (roundEnded)
                                return;

                            timeUp = true;
                            showTapToContinue();
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }


    /**
     * Ends the round after a card was swiped the wrong way. It stops the timer, shows the
     * offending card in previousCard and then the tap-to-continue prompt, which later leads to the
     * failed screen.
     */
    private void animateWrongSwipe() {
        try {
            progressTimer.cancel();
            roundEnded = true;

            // swipedImageId stays -1 until a swipe is recorded in this round, so the card preview
            // is shown only when an image is known.
            if (swipedImageId != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(swipedImageId);
                previousCard.startAnimation(createRotateAnimation());
            }

            showTapToContinue();

        } catch (Throwable e) {
            Logger.reportException(e, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }

    /**
     * Builds the round's stack. Each card picks its image at random, with repetition allowed, from
     * its side's group, so the left and right counts are exact while the images vary. The
     * reference panels then show every image of each group.
     */
    private void generateItems() {
        try {
            for (int i = 0; i < leftCardCount; i++) {
                cards.add(new CardItem(leftImageIds.get(randomInRange(0, leftImageIds.size() - 1)), 0));
            }
            for (int i = 0; i < rightCardCount; i++) {
                cards.add(new CardItem(rightImageIds.get(randomInRange(0, rightImageIds.size() - 1)), 1));
            }
            // Shuffles so that left and right cards are mixed instead of all left cards coming
            // first.
            Collections.shuffle(cards);

            // The number of group images decides how many of the extra reference cards (4 to 6)
            // are visible. A size outside 3 to 6 leaves the reference views as they were.
            if(leftImageIds.size() == 3){
                leftImage1.setImageResource(leftImageIds.get(0));
                leftImage2.setImageResource(leftImageIds.get(1));
                leftImage3.setImageResource(leftImageIds.get(2));
                leftCard4.setVisibility(View.INVISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            }else if(leftImageIds.size() == 4){
                leftImage1.setImageResource(leftImageIds.get(0));
                leftImage2.setImageResource(leftImageIds.get(1));
                leftImage3.setImageResource(leftImageIds.get(2));
                leftImage4.setImageResource(leftImageIds.get(3));
                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            }else if(leftImageIds.size() == 5){
                leftImage1.setImageResource(leftImageIds.get(0));
                leftImage2.setImageResource(leftImageIds.get(1));
                leftImage3.setImageResource(leftImageIds.get(2));
                leftImage4.setImageResource(leftImageIds.get(3));
                leftImage5.setImageResource(leftImageIds.get(4));
                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.VISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            }else if(leftImageIds.size() == 6){
                leftImage1.setImageResource(leftImageIds.get(0));
                leftImage2.setImageResource(leftImageIds.get(1));
                leftImage3.setImageResource(leftImageIds.get(2));
                leftImage4.setImageResource(leftImageIds.get(3));
                leftImage5.setImageResource(leftImageIds.get(4));
                leftImage6.setImageResource(leftImageIds.get(5));
                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.VISIBLE);
                leftCard6.setVisibility(View.VISIBLE);
            }

            if(rightImageIds.size() == 3){
                rightImage1.setImageResource(rightImageIds.get(0));
                rightImage2.setImageResource(rightImageIds.get(1));
                rightImage3.setImageResource(rightImageIds.get(2));
                rightCard4.setVisibility(View.INVISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            }else if(rightImageIds.size() == 4){
                rightImage1.setImageResource(rightImageIds.get(0));
                rightImage2.setImageResource(rightImageIds.get(1));
                rightImage3.setImageResource(rightImageIds.get(2));
                rightImage4.setImageResource(rightImageIds.get(3));
                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            }else if(rightImageIds.size() == 5){
                rightImage1.setImageResource(rightImageIds.get(0));
                rightImage2.setImageResource(rightImageIds.get(1));
                rightImage3.setImageResource(rightImageIds.get(2));
                rightImage4.setImageResource(rightImageIds.get(3));
                rightImage5.setImageResource(rightImageIds.get(4));
                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.VISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            }else if(rightImageIds.size() == 6){
                rightImage1.setImageResource(rightImageIds.get(0));
                rightImage2.setImageResource(rightImageIds.get(1));
                rightImage3.setImageResource(rightImageIds.get(2));
                rightImage4.setImageResource(rightImageIds.get(3));
                rightImage5.setImageResource(rightImageIds.get(4));
                rightImage6.setImageResource(rightImageIds.get(5));
                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.VISIBLE);
                rightCard6.setVisibility(View.VISIBLE);
            }

            // The adapter swap and stack reset run in a posted runnable on the UI thread, after
            // the views above are updated. The stack is reset before the new items are set, so it
            // lays out the fresh list from its top.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    swipeStack.resetStack();
                    cardAdapter.setItems(cards);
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

    /**
     * Adapter that feeds CardItems to the SwipeStack. Positions index straight into the list, and
     * position is also used as the item id.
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
         * Replaces the list reference without notifying. The caller must call
         * notifyDataSetChanged, as generateItems does.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates the card layout only when no recycled view is given. Otherwise it reuses
            // convertView and only rebinds the image.
            if (convertView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                convertView = inflater.inflate(R.layout.level80_item, parent, false);
            }

            // A negative position returns the view without binding an image, so items.get is never
            // called with a negative index.
            if (position < 0)
                return convertView;

            AppCompatImageView imageView = (AppCompatImageView) convertView.findViewById(R.id.imageView);
            imageView.setImageResource(items.get(position).imageId);

            return convertView;
        }
    }

    /**
     * Looks up every view once and creates the per-level state: the image-id lists, the score
     * array sized for the rounds, the Random used for card picks, and the adapter bound to the
     * shared cards list.
     */
    private void bindViews() {
        try {
            previousCard = rootView.findViewById(R.id.previous_cardView);
            previousImage = (AppCompatImageView) rootView.findViewById(R.id.previous_imageView);

            CardView cardLeft1 = rootView.findViewById(R.id.cardleft_1);
            CardView cardLeft2 = rootView.findViewById(R.id.cardleft_2);
            CardView cardLeft3 = rootView.findViewById(R.id.cardleft_3);
            leftCard4 = rootView.findViewById(R.id.cardleft_4);
            leftCard5 = rootView.findViewById(R.id.cardleft_5);
            leftCard6 = rootView.findViewById(R.id.cardleft_6);
            CardView cardRight1 = rootView.findViewById(R.id.cardright_1);
            CardView cardRight2 = rootView.findViewById(R.id.cardright_2);
            CardView cardRight3 = rootView.findViewById(R.id.cardright_3);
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

            leftImageIds = new ArrayList<>();
            rightImageIds = new ArrayList<>();

            roundScores = new SparseArray<>(5);

            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
            tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);

            totalRounds = 4;
            delay = 10000;
            random = new Random();

            // The background layout gets this fragment as its click listener so that a tap
            // anywhere can dismiss the tap-to-continue prompt. While a round is running, such a
            // tap matches neither arrow and does nothing.
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

            cards = new ArrayList<>();
            cardAdapter = new CardAdapter(cards);
            swipeStack = (SwipeStack) rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(cardAdapter);
            swipeStack.setListener(this);

            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRules() Level80Fragment", true);
        }
    }

    /**
     * Saves the swiped image before checking it, so that animateWrongSwipe can show that card. A
     * right swipe is wrong unless the card's side is 1. Any exception is caught and logged.
     */
    @Override
    public void onViewSwipedToRight(int position) {
        try {
            swipedImageId = cards.get(position).imageId;
            if (position >= 0 && cards.size() > position && cards.get(position).side != 1)
                animateWrongSwipe();
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    /**
     * A left swipe is wrong unless the card's side is 0. The rest works the same way as the
     * right-swipe handler.
     */
    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            swipedImageId = cards.get(position).imageId;
            if (position >= 0 && cards.size() > position && cards.get(position).side != 0)
                animateWrongSwipe();
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    /**
     * Reaching an empty stack counts as success only if the round has not already ended. A wrong
     * final swipe or an expired timer sets roundEnded first, so that stack is not scored.
     */
    @Override
    public void onStackEmpty() {
        try {
            if (roundEnded)
                return;

            progressTimer.cancel();
            roundEnded = true;
            // The score is the tick count when the stack emptied, so lower is better.
            // calculateStars later adds these scores together.
            roundScores.put(currentRound, elapsedTicks);
            advanceOrFinish();

        } catch (Throwable e) {
            Logger.reportException(e, "onStackEmpty() Level80Fragment", true);
        }
    }

    /**
     * Shows the success screen after the last round, and otherwise moves straight on to the next
     * round's rules message.
     */
    private void advanceOrFinish() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Resets per-round state and increments currentRound, then loads that round's image groups,
     * card counts, time limit and texts. Callers must therefore set currentRound to one less than
     * the round they want, as restartRound does.
     */
    private void setupRound() {
        swipedImageId = -1;
        previousCard.setVisibility(View.INVISIBLE);
        swipeStack.resetStack();
        currentRound++;
        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);

        // The lists are cleared first because each branch below only appends, and a replayed round
        // would otherwise pile up duplicate group images.
        cards.clear();
        leftImageIds.clear();
        rightImageIds.clear();
        if (currentRound == 1) {
            // Only round 1 shows the level title. Later rounds show a congratulation header
            // because they follow a cleared round.
            headerText = getLevelTitle();
            maxTime = roundOneDuration;
            leftCardCount = 6;
            rightCardCount = 6;
            leftImageIds.add(R.drawable.ic_die_1);
            leftImageIds.add(R.drawable.ic_die_3);
            leftImageIds.add(R.drawable.ic_die_4);
            rightImageIds.add(R.drawable.ic_die_6);
            rightImageIds.add(R.drawable.ic_die_2);
            rightImageIds.add(R.drawable.ic_die_5);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTwoDuration;
            leftCardCount = 7;
            rightCardCount = 7;
            leftImageIds.add(R.drawable.ic_die_5_1);
            leftImageIds.add(R.drawable.ic_die_5_2);
            leftImageIds.add(R.drawable.ic_die_5_3);
            rightImageIds.add(R.drawable.ic_die_5_4);
            rightImageIds.add(R.drawable.ic_die_5_5);
            rightImageIds.add(R.drawable.ic_die_5_6);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundThreeDuration;
            leftCardCount = 7;
            rightCardCount = 7;
            leftImageIds.add(R.drawable.ic_die_5_7);
            leftImageIds.add(R.drawable.ic_die_5_8);
            leftImageIds.add(R.drawable.ic_die_5_9);
            rightImageIds.add(R.drawable.ic_die_5_10);
            rightImageIds.add(R.drawable.ic_die_5_11);
            rightImageIds.add(R.drawable.ic_die_5_12);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundFourDuration;
            leftCardCount = 8;
            rightCardCount = 8;
            leftImageIds.add(R.drawable.ic_die_6_1);
            leftImageIds.add(R.drawable.ic_die_6_2);
            leftImageIds.add(R.drawable.ic_die_6_3);
            rightImageIds.add(R.drawable.ic_die_6_4);
            rightImageIds.add(R.drawable.ic_die_6_5);
            rightImageIds.add(R.drawable.ic_die_6_6);
        }

        roundText = getRoundText();

        tapToContinueView.setText("");
        tapToContinueReady = false;
    }

    /**
     * Builds and shows the failure message. timeUp is cleared here, so a later wrong-swipe failure
     * does not wrongly report that time ran out.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

            tapToContinueView.setText("");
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
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Resumes from the saved tick count, but only when a round timer exists, the round has not
        // ended and it is not waiting for a tap. A cancelled Timer cannot be rescheduled, so
        // startProgress creates a new one.
        if (progressTimer != null && !roundEnded && !tapToContinueReady) {
            startProgress(elapsedTicks);
        }
    }

    /**
     * Adds the four round scores and compares the sum with fractions of the total allowed ticks.
     * For example, with a total of 1630 ticks, a sum under 1124.7 (69%) gives 5 stars, under
     * 1222.5 gives 4, under 1385.5 gives 3, under 1548.5 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int totalTime = roundOneDuration + roundTwoDuration + roundThreeDuration + roundFourDuration;
        int elapsedOverall = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;

        if (elapsedOverall < totalTime * 0.69) //5 star
            starCount = 5;
        else if (elapsedOverall < totalTime * 0.75) //4 star
            starCount = 4;
        else if (elapsedOverall < totalTime * 0.85) //3 star
            starCount = 3;
        else if (elapsedOverall < totalTime * 0.95) //2 star
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return getString(R.string.your_reflexes_are_awesome);
        else
            return getBeFasterMessage();
    }

    /**
     * Returns a value from min to max with both ends included. For example, randomInRange(0, 2)
     * calls nextInt(3) and returns 0, 1 or 2.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound -= 1;
            else
                currentRound = 0;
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

    /**
     * Called once the rules message is dismissed. It fills the stack, clears roundEnded before
     * starting the timer (the timer task stops itself while roundEnded is set) and then allows
     * swiping.
     */
    @Override
    public void nextRound() {
        generateItems();
        roundEnded = false;
        startProgress(0);

        swipeStack.setCanSwipe(true);
    }

    /**
     * Records 35% of the current round's limit as its score. If every round is passed this way,
     * the total is 35% of the overall time, which is under the 69% needed for 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if(currentRound == 1){
                    roundScores.put(1, (int)(roundOneDuration * 0.35));
                }else if(currentRound == 2){
                    roundScores.put(2, (int)(roundTwoDuration * 0.35));
                }else if(currentRound == 3){
                    roundScores.put(3, (int)(roundThreeDuration * 0.35));
                }else if(currentRound == 4){
                    roundScores.put(4, (int)(roundFourDuration * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Setting roundEnded makes any timer still scheduled cancel itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
    }

    /**
     * Stops the tick count. onPauseBlocked can later restart it from the saved elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();

        if (progressTimer != null)
            progressTimer.cancel();
    }

    /**
     * Taps are throttled. After a round ends, a tap only moves on once the prompt is ready, and
     * the flag is cleared first so that a second tap cannot open the failed screen twice.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!ClickThrottle.isIntervalElapsed())
                return;

            if (roundEnded) {
                if (tapToContinueReady) {
                    tapToContinueReady = false;
                    showFailedScreen();
                }
                return;
            }

            if (view.getId() == R.id.left_arrow) {
                // The arrow buttons swipe the top card in code, as an alternative to dragging it.
                swipeStack.swipeTopViewToLeft();
            } else if (view.getId() == R.id.right_arrow) {
                swipeStack.swipeTopViewToRight();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "init() Level80Fragment", true);
        }
    }

    /**
     * Inflates and binds the views only the first time. A recreated view reuses rootView, while
     * the progress bar reset and the argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 321;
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
     * Stops further swipes and marks the round as ended, then plays the bounce on wrongView. The
     * tap prompt becomes active only when that animation ends. It is used both for wrong swipes
     * and for time running out.
     */
    public void showTapToContinue() {
        try {
            if (!isAdded())
                return;

            swipeStack.setCanSwipe(false);
            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The fragment may have been detached during the animation, and getString
                        // would then have no context to use.
                        if (!isAdded())
                            return;

                        tapToContinueReady = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level80Fragment");
        }
    }


}
