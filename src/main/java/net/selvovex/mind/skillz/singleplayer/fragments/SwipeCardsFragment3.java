/*
 * A timed card-sorting level of four rounds, where each card must be swiped to the side whose
 * reference images it came from. setupRound fills the left and right image lists and the round
 * limits. nextRound then has generateItems build shuffled cards from those lists and starts a
 * Timer that counts ticks. A wrong swipe or the tick count reaching maxTime ends the round, shows
 * the wrong view and waits for a tap before the failure screen. Emptying the stack stores the
 * round's ticks in roundScores, and after round 4 calculateStars rates the summed ticks. The
 * roundEnded flag is shared by the timer thread, the swipe callbacks and clicks.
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationBuilder;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.SwipeStack;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

public class SwipeCardsFragment3 extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    private CardAdapter adapter;

    private SwipeStack swipeStack;

    /**
     * Set only when the timer runs out; showFailedScreen reads it to pick the time-is-up text and
     * then clears it.
     */
    private boolean timeUp;
    /**
     * Becomes true only once the bounce animation in showTapToContinue ends, so taps made during
     * the animation are ignored; onPauseBlocked also reads it.
     */
    private boolean awaitingTap = false;
    /**
     * Round limits are stored in ticks, not milliseconds: with a tickInterval of 100, 30000 ms
     * becomes 300 ticks, and integer division drops any remainder.
     */
    private final int timeLimit1 = 30000 / tickInterval;
    private final int timeLimit2 = 40000 / tickInterval;
    private final int timeLimit3 = 45000 / tickInterval;
    private final int timeLimit4 = 58000 / tickInterval;
    /**
     * The same list instance is handed to the adapter, so clearing it in setupRound and filling it
     * in generateItems changes what the stack shows.
     */
    private List<CardItem> cards;
    /**
     * -1 means no card has been swiped yet this round; handleWrongSwipe only shows the previous
     * card when a real image id is stored here.
     */
    private int swipedImageRes = -1;
    private View previousCard;
    private AppCompatImageView previousImage;
    private ImageView leftImage1;
    private ImageView leftImage2;
    private ImageView leftImage3;
    private ImageView leftImage4;
    private ImageView leftImage5;
    private ImageView leftImage6;
    private CardView leftCard4;
    private CardView leftCard5;
    private CardView leftCard6;
    private ImageView rightImage1;
    private ImageView rightImage2;
    private ImageView rightImage3;
    private ImageView rightImage4;
    private ImageView rightImage5;
    private ImageView rightImage6;
    private CardView rightCard4;
    private CardView rightCard5;
    private CardView rightCard6;
    private List<Integer> leftImages;
    private List<Integer> rightImages;
    /**
     * Number of cards of each side dealt in the current round, set per round in setupRound.
     */
    private int leftCount;
    private int rightCount;
    private Timer timer;

    /**
     * Any earlier Timer is cancelled first, so only one tick task runs at a time; the first run
     * fires immediately and later runs fire every tickInterval ms.
     */
    private void startTimer(int startTicks) {
        // Resumes counting from startTicks: nextRound passes 0, onPauseBlocked passes the ticks
        // already counted.
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                //Called each tickInterval milliseconds
                if (roundEnded || isStopped) { // cancel when the round has ended or the level is stopped
                    // The task stops itself rather than ticking on after the round ended, for
                    // example after a wrong swipe, a finished stack or onRelease.
                    cancel();
                    return;
                }

                SwipeCardsFragment3.this.elapsedTicks++;
                progressBar.setProgress(SwipeCardsFragment3.this.elapsedTicks);

                // Because the first run increments right away, a 300-tick limit is hit on the
                // 300th run, about 299 intervals after start.
                if (SwipeCardsFragment3.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // showTapToContinue touches views, so it is moved from the Timer
                            // thread to the UI thread. roundEnded is checked again there because
                            // the stack may have emptied in the meantime.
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

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Restarts counting from the saved ticks, but not when a tap is already awaited. If the
        // round ended during the bounce animation, the new task cancels itself on its first run.
        if (timer != null && !awaitingTap) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            // side 0 marks a card that belongs on the left, so any other side here is a wrong
            // swipe. A correct swipe does nothing here; the round advances only through
            // onStackEmpty.
            swipedImageRes = cards.get(position).imageRes;
            if (position >= 0 && cards.size() > position && cards.get(position).side != 0) {
                handleWrongSwipe();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    @Override
    public void onViewSwipedToRight(int position) {
        try {
            swipedImageRes = cards.get(position).imageRes;
            // side 1 marks a right-hand card; any other value ends the round.
            if (position >= 0 && cards.size() > position && cards.get(position).side != 1) {
                handleWrongSwipe();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    /**
     * A single wrong swipe ends the round. Setting roundEnded stops the timer task, makes
     * onStackEmpty() ignore the stack emptying, and makes clicks wait for the tap.
     */
    private void handleWrongSwipe() {
        try {
            //Cancel timer
            timer.cancel();
            roundEnded = true;

            // The card just swiped is redrawn in the previous-card slot and rotated, so the player
            // sees which card was misplaced.
            if (swipedImageRes != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(swipedImageRes);
                previousCard.startAnimation(createRotateAnimation());
            }

            showTapToContinue();
        } catch (Throwable e) {
            Logger.reportException(e, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }

    /**
     * An inner class because getView needs the fragment's activity to inflate card layouts.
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
         * Only swaps the list reference; callers must still notify the adapter for the stack to
         * redraw.
         */
        public void updateItems(List<CardItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so ids are not stable after the list is reshuffled.
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled view is reused as is and only its image is replaced.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.level80_item, parent, false);
            }

            if (position < 0) return v;

            CardItem item = items.get(position);

            AppCompatImageView imageView = ((AppCompatImageView) v.findViewById(R.id.imageView));
            imageView.setImageResource(item.imageRes);

            return v;
        }
    }

    /**
     * A card's image and the side it must go to: 0 for left, 1 for right, as the swipe callbacks
     * check.
     */
    public static class CardItem {

        public int imageRes;
        public int side;

        public CardItem(int imageRes, int side) {
            this.imageRes = imageRes;
            this.side = side;
        }
    }

    /**
     * Deals leftCount cards with images picked at random, with repeats, from leftImages, then
     * rightCount from rightImages, and shuffles them together. In round 1 that is 6 plus 6 cards
     * from three images per side. It also fills the reference panels and refreshes the stack.
     */
    private void generateItems() {
        try {
            for (int i = 0; i < leftCount; i++) {
                // An empty image list gives randomInt(0, -1), whose nextInt(0) throws, and the
                // catch below logs it.
                int leftImageIndex = randomInt(0, leftImages.size() - 1);
                int leftImageId = leftImages.get(leftImageIndex);
                cards.add(new CardItem(leftImageId, 0));
            }

            for (int i = 0; i < rightCount; i++) {
                int rightImageIndex = randomInt(0, rightImages.size() - 1);
                int rightImageId = rightImages.get(rightImageIndex);
                cards.add(new CardItem(rightImageId, 1));
            }

            Collections.shuffle(cards);

            // The panel shows 3 to 6 reference images. setupRound always adds three per side, so
            // these rounds take the first branch; any size outside 3 to 6 leaves the panel
            // unchanged.
            if(leftImages.size() == 3){
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftImage3.setImageResource(leftImages.get(2));
                leftCard4.setVisibility(View.INVISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            }else if(leftImages.size() == 4){
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftImage3.setImageResource(leftImages.get(2));
                leftImage4.setImageResource(leftImages.get(3));
                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            }else if(leftImages.size() == 5){
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftImage3.setImageResource(leftImages.get(2));
                leftImage4.setImageResource(leftImages.get(3));
                leftImage5.setImageResource(leftImages.get(4));
                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.VISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            }else if(leftImages.size() == 6){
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
            if(rightImages.size() == 3){
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightImage3.setImageResource(rightImages.get(2));
                rightCard4.setVisibility(View.INVISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            }else if(rightImages.size() == 4){
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightImage3.setImageResource(rightImages.get(2));
                rightImage4.setImageResource(rightImages.get(3));
                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            }else if(rightImages.size() == 5){
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightImage3.setImageResource(rightImages.get(2));
                rightImage4.setImageResource(rightImages.get(3));
                rightImage5.setImageResource(rightImages.get(4));
                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.VISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            }else if(rightImages.size() == 6){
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

            // Posted to the view's queue so the stack is reset and the adapter refreshed on the UI
            // thread after the current pass, not in the middle of it.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    swipeStack.resetStack();

                    adapter.updateItems(cards);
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
     * Both bounds are inclusive: randomInt(0, 2) calls nextInt(3) and returns 0, 1 or 2.
     */
    public int randomInt(int low, int high) {
        return random.nextInt(high - low + 1) + low;
    }

    private void initViews() {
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

            leftImages = new ArrayList<>();
            rightImages = new ArrayList<>();

            // Keyed by round number 1 to 4, with the value being the ticks the round took.
            roundScores = new SparseArray<>(5);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);
            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);

            totalRounds = 4;
            // Passed to callback.showMessage in startRound with each round's rule text.
            delay = 10000;
            random = new Random();

            // The background and both arrows share onClick; the background only matters when a tap
            // is awaited.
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

    @Override
    public void onStackEmpty() {
        try {
            // handleWrongSwipe sets roundEnded before the stack can finish, so a last card swiped
            // to the wrong side is never counted as a win.
            if (roundEnded) return;

            roundEnded = true;
            timer.cancel();
            roundScores.put(currentRound, elapsedTicks);

            onRoundEnded();

        } catch (Throwable e) {
            Logger.reportException(e, "onStackEmpty() Level80Fragment", true);
        }
    }

    private void onRoundEnded() {
        // Moving on calls startRound, whose setupRound increments currentRound.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Needs a score stored under each of keys 1 to 4, either from onStackEmpty or
     * passRoundWithMaximum, before the sum is taken. Stars come from the ratio of used ticks to
     * the summed limits: under 69% gives 5, under 75% gives 4, under 85% gives 3, under 95% gives
     * 2, and otherwise 1. For example, using 80% of the total gives 3 stars.
     */
    @Override
    public void calculateStars() {
        int totalTime = timeLimit1 + timeLimit2 + timeLimit3 + timeLimit4;
        int userTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;

        if (userTime < 0.69 * totalTime) {
            starCount = 5;
        } else if (userTime < 0.75 * totalTime) {
            starCount = 4;
        } else if (userTime < 0.85 * totalTime) {
            starCount = 3;
        } else if (userTime < 0.95 * totalTime) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {

        // Only a perfect 5-star run gets the praise text; every other result gets the be-faster
        // message.
        if (starCount == 5) {
            return getString(R.string.your_reflexes_are_awesome);
        }
        return getBeFasterMessage();
    }

    @Override
    public void onClick(View v) {
        try {
            // Clicks that come too soon after the last accepted one are dropped.
            if (!ClickThrottle.isIntervalElapsed()) return;

            // Once the round has ended, clicks never swipe. The first click after awaitingTap
            // becomes true clears it, so the failure screen is shown only once.
            if (roundEnded) {
                if (awaitingTap) {
                    awaitingTap = false;
                    showFailedScreen();
                }
            } else if (v.getId() == R.id.left_arrow) {
                swipeStack.swipeTopViewToLeft();
            } else if (v.getId() == R.id.right_arrow) {
                swipeStack.swipeTopViewToRight();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "init() Level80Fragment", true);
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {
            if (tryAgain) {
                // setupRound increments currentRound, so stepping back one replays the same round:
                // failing round 3 gives 2 here and 3 again after setupRound. A full restart sets 0
                // so play begins at round 1.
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
        // Prepares the round's data first, then shows its rule message; the cards are built later
        // in nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Resets per-round state, advances currentRound and loads that round's time limit, card counts
     * and three images per side. Rounds grow from 12 cards in round 1 to 16 in round 4.
     */
    private void setupRound() {
        swipedImageRes = -1;
        previousCard.setVisibility(View.INVISIBLE);
        swipeStack.resetStack();
        currentRound++;
        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);

        // The list shared with the adapter is emptied here and stays empty until generateItems
        // refills it.
        cards.clear();

        leftImages.clear();
        rightImages.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = timeLimit1;
            leftCount = 6;
            rightCount = 6;

            leftImages.add(R.drawable.ic_world_1);
            leftImages.add(R.drawable.ic_level364_r1_i1_1);
            leftImages.add(R.drawable.ic_level364_r1_i2_1);

            rightImages.add(R.drawable.ic_level364_r1_i1_4);
            rightImages.add(R.drawable.ic_world_4);
            rightImages.add(R.drawable.ic_level364_r1_i2_original);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimit2;
            leftCount = 7;
            rightCount = 7;

            leftImages.add(R.drawable.ic_level364_r2_i1_1);
            leftImages.add(R.drawable.ic_world_2);
            leftImages.add(R.drawable.ic_level364_r2_i2_1);

            rightImages.add(R.drawable.ic_level364_r2_i1_4);
            rightImages.add(R.drawable.ic_level364_r2_i2_original);
            rightImages.add(R.drawable.ic_world_6);


        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimit3;
            leftCount = 7;
            rightCount = 7;

            leftImages.add(R.drawable.ic_level364_r3_i1_1);
            leftImages.add(R.drawable.ic_level364_r3_i2_1);
            leftImages.add(R.drawable.ic_world_9);

            rightImages.add(R.drawable.ic_world_5);
            rightImages.add(R.drawable.ic_level364_r3_i1_4);
            rightImages.add(R.drawable.ic_level364_r3_i2_original);

        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = timeLimit4;
            leftCount = 8;
            rightCount = 8;

            leftImages.add(R.drawable.ic_world_3);
            leftImages.add(R.drawable.ic_level364_r1_i3_1);
            leftImages.add(R.drawable.ic_level364_r2_i3_original);

            rightImages.add(R.drawable.ic_level364_r2_i3_1);
            rightImages.add(R.drawable.ic_world_1);
            rightImages.add(R.drawable.ic_level364_r1_i3_original);

        }

        roundText = getRoundText();

        tapToContinueView.setText("");

        // Cleared so leftover taps from a failed round cannot trigger a failure screen in the new
        // one.
        awaitingTap = false;
    }

    @Override
    public void nextRound() {
        generateItems();
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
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

        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so scores, views and listeners are set up only
        // once. The progress bar is reset on every call.
        if (rootView == null) {
            initScores();

            levelNumber = 375;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level163, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void showFailedScreen() {
        try {
            // Returns early when the fragment is no longer attached, since getString and the
            // callback need an attached fragment.
            if (!isAdded()) return;

            tapToContinueView.setText("");

            // The flag is cleared after use so a later wrong swipe is not reported as a timeout.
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

    public void showTapToContinue() {

        try {
            if (!isAdded()) return;

            swipeStack.setCanSwipe(false);

            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        // The animation can finish after the fragment detaches, so attachment is
                        // checked again before views and strings are used.
                        if (!isAdded()) return;

                        awaitingTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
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
