/*
 * Runs a four-round swipe-sorting level. Each round deals a shuffled deck of picture cards, each
 * tagged for the left pile (type 0) or the right pile (type 1), and shows sample images for each
 * pile. The player swipes, or taps the arrows, to sort every card before a tick timer reaches the
 * round's limit. startRound loads the round settings and asks the host to show the round message,
 * and nextRound deals the cards and starts the timer. Emptying the stack records the elapsed ticks
 * as the round score; a wrong swipe or a timeout ends the round, and a later tap opens the failed
 * screen. The roundEnded flag is shared by the timer thread, the swipe callbacks and the click
 * handler, and keeps a round from finishing twice.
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

public class Level80Fragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    private SwipeStack swipeStack;
    private List<CardItem> cards;
    private CardAdapter adapter;

    /**
     * Image pools for each pile, refilled by prepareRound. Card images are drawn from them at
     * random, and each entry also fills one sample image beside the stack.
     */
    private List<Integer> leftImages;
    private List<Integer> rightImages;
    private CardView leftCard2;
    private CardView leftCard3;
    private ImageView leftImage1;
    private ImageView leftImage2;
    private ImageView leftImage3;
    private CardView rightCard2;
    private CardView rightCard3;
    private ImageView rightImage1;
    private ImageView rightImage2;
    private ImageView rightImage3;
    /**
     * Number of type-0 and type-1 cards dealt this round.
     */
    private int leftCardCount;
    private int rightCardCount;
    private Timer timer;
    /**
     * Image of the most recently swiped card, or -1 when no card has been swiped this round;
     * onWrongSwipe uses it to show the offending card.
     */
    private int swipedImageRes;
    private View previousCard;
    private AppCompatImageView previousImage;
    /**
     * Set only by a timeout so that setFailedScreen shows the time-up text; setFailedScreen clears
     * it after reading it.
     */
    private boolean timeUp;
    /**
     * Becomes true once the wrong animation has finished and the tap prompt is showing; the next
     * tap consumes it and opens the failed screen.
     */
    private boolean answerPending = false;

    /**
     * Round limits in ticks: milliseconds divided by the base class tickInterval, with integer
     * division dropping any remainder. A 100 ms interval, for example, would make round 1 last 150
     * ticks.
     */
    private final int round1Time = 15000 / tickInterval;
    private final int round2Time = 22000 / tickInterval;
    private final int round3Time = 38000 / tickInterval;
    private final int round4Time = 65000 / tickInterval;


    public Level80Fragment() {
        // -1 marks "no card swiped yet", the value onWrongSwipe checks before showing the previous
        // card.
        swipedImageRes = -1;
    }


    /**
     * Counts ticks from the given start value, so a paused round can resume where it stopped. Any
     * running timer is cancelled first so only one counts at a time.
     */
    private void startTimer(final int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Fixed rate with zero delay, so the first tick runs at once and then once every
        // tickInterval. Each tick advances elapsedTicks and the progress bar on the timer thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A finished or stopped round kills the task from inside, so a late timer never
                // scores or fails a round.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                Level80Fragment.this.elapsedTicks += 1;
                progressBar.setProgress(Level80Fragment.this.elapsedTicks);
                if (Level80Fragment.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // A detached fragment has no activity to post to, so the timeout is
                        // dropped.
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because an empty stack or a
                                // wrong swipe may have ended the round after the timer thread
                                // posted this.
                                if (roundEnded) {
                                    return;
                                }
                                timeUp = true;
                                showWrongAnimation();
                            }
                        });

                    }

                }
            }
        }, 0L, tickInterval);

    }

    /**
     * roundEnded is set before the animation so the timer callback and onStackEmpty ignore this
     * round from here on.
     */
    private void onWrongSwipe() {
        try {
            timer.cancel();
            roundEnded = true;
            // When a card was swiped, its image is shown on the previous-card view with a
            // rotation, so the player sees which card was misplaced.
            if (swipedImageRes != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(swipedImageRes);
                previousCard.startAnimation(createRotateAnimation());
            }
            showWrongAnimation();

        } catch (Throwable e) {
            Logger.reportException(e, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }


    /**
     * Deals leftCardCount type-0 cards and rightCardCount type-1 cards, picking each image
     * uniformly from its pile's pool, then shuffles them. In round 2 this gives 16 cards, each
     * left card being either of the two left images. The pool size (1 to 3) decides how many
     * sample cards are visible.
     */
    private void generateItems() {
        try {

            for (int i = 0; i < leftCardCount; ++i) {
                cards.add(new CardItem(leftImages.get(randomInRange(0, leftImages.size() - 1)), 0));
            }
            for (int i = 0; i < rightCardCount; ++i) {
                cards.add(new CardItem(rightImages.get(randomInRange(0, rightImages.size() - 1)), 1));
            }
            Collections.shuffle(cards);
            if (leftImages.size() == 1) {
                leftImage1.setImageResource(leftImages.get(0));
                leftCard2.setVisibility(View.INVISIBLE);
                leftCard3.setVisibility(View.INVISIBLE);
            } else if (leftImages.size() == 2) {
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftCard2.setVisibility(View.VISIBLE);
                leftCard3.setVisibility(View.INVISIBLE);
            } else if (leftImages.size() == 3) {
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftImage3.setImageResource(leftImages.get(2));
                leftCard2.setVisibility(View.VISIBLE);
                leftCard3.setVisibility(View.VISIBLE);
            }


            if (rightImages.size() == 1) {
                rightImage1.setImageResource(rightImages.get(0));
                rightCard2.setVisibility(View.INVISIBLE);
                rightCard3.setVisibility(View.INVISIBLE);
            } else if (rightImages.size() == 2) {
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightCard2.setVisibility(View.VISIBLE);
                rightCard3.setVisibility(View.INVISIBLE);
            } else if (rightImages.size() == 3) {
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightImage3.setImageResource(rightImages.get(2));
                rightCard2.setVisibility(View.VISIBLE);
                rightCard3.setVisibility(View.VISIBLE);
            }


            // The stack reload is posted to the UI queue and runs after the current work. It
            // resets the stack before handing the adapter the refilled list, so the stack rebuilds
            // from the new deck.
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
        } catch (Throwable e) {
            Logger.reportException(e, "generateItems() Level80Fragment", true);
        }
    }


    /**
     * One-time wiring, run only when onCreateView first inflates the layout. It also initialises
     * base-class state such as roundScores, the progress bar, the round count and the message
     * delay.
     */
    private void findViews() {
        try {
            previousCard = rootView.findViewById(R.id.previous_cardView);
            previousImage = rootView.findViewById(R.id.previous_imageView);

            CardView leftCard1 = rootView.findViewById(R.id.cardleft_1);
            leftCard2 = rootView.findViewById(R.id.cardleft_2);
            leftCard3 = rootView.findViewById(R.id.cardleft_3);

            CardView rightCard1 = rootView.findViewById(R.id.cardright_1);
            rightCard2 = rootView.findViewById(R.id.cardright_2);
            rightCard3 = rootView.findViewById(R.id.cardright_3);

            leftImage1 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_1);
            leftImage2 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_2);
            leftImage3 = (AppCompatImageView) rootView.findViewById(R.id.imageleft_3);

            rightImage1 = (AppCompatImageView) rootView.findViewById(R.id.imageright_1);
            rightImage2 = (AppCompatImageView) rootView.findViewById(R.id.imageright_2);
            rightImage3 = (AppCompatImageView) rootView.findViewById(R.id.imageright_3);

            leftImages = new ArrayList<>();
            rightImages = new ArrayList<>();

            // Round number (1 to 4) mapped to the ticks that round took; lower is better.
            roundScores = new SparseArray<Integer>(5);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);
            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);
            totalRounds = 4;
            delay = 10000;
            random = new Random();
            // Taps anywhere on the layout reach onClick, which is how the tap-to-continue after a
            // failure is received.
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
            cards = new ArrayList<>();
            // The adapter holds the same list object as cards, so clearing or refilling cards
            // changes what the adapter serves.
            adapter = new CardAdapter(cards);
            swipeStack = rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(adapter);
            swipeStack.setListener(this);
            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);
        } catch (final Throwable e) {
            Logger.reportException(e, "nextRules() Level80Fragment", true);
        }

    }

    /**
     * Fires when every card has left the stack. If a wrong swipe or a timeout has already ended
     * the round, it stays failed and no score is recorded.
     */
    @Override
    public void onStackEmpty() {
        try {
            if (roundEnded) {
                return;
            }
            roundEnded = true;
            timer.cancel();
            // The round's score is the tick count reached when the stack emptied.
            roundScores.put(currentRound, elapsedTicks);
            onRoundFinished();

        } catch (Throwable e) {
            Logger.reportException(e, "onStackEmpty() Level80Fragment", true);
        }
    }

    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            swipedImageRes = cards.get(position).imageRes;

            if (position >= 0 && cards.size() > position && cards.get(position).type == 0) {
                //logical swipe
            } else {
                //wrong swipe
                onWrongSwipe();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }


    @Override
    public void onViewSwipedToRight(int position) {
        try {
            swipedImageRes = cards.get(position).imageRes;

            if (position >= 0 && cards.size() > position && cards.get(position).type == 1) {
                //logical swipe
            } else {
                //wrong swipe
                onWrongSwipe();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    /**
     * After round 4 (totalRounds), stars are computed and the success screen is shown; before
     * that, the next round is prepared.
     */
    private void onRoundFinished() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Clicks are throttled. During a round the arrows swipe the top card in code, which triggers
     * the same swipe callbacks as a finger swipe. After a round ends, a tap acts only while
     * answerPending is true, and clearing it means the failed screen opens once. Taps during the
     * wrong animation are ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!ClickThrottle.isIntervalElapsed())
                return;

            if (roundEnded) {
                if (answerPending) {
                    answerPending = false;
                    setFailedScreen();
                }
            } else if (v.getId() == R.id.left_arrow) {
                swipeStack.swipeTopViewToLeft();
            } else if (v.getId() == R.id.right_arrow) {
                swipeStack.swipeTopViewToRight();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "init() Level80Fragment", true);
        }
    }


    /**
     * Advances currentRound and loads that round's limit, card counts and image pools, but deals
     * no cards; nextRound does that. Round sizes per side are 5, 8, 11 and 15, with 1, 2, 3 and 3
     * images per pool.
     */
    private void prepareRound() {
        swipedImageRes = -1;
        previousCard.setVisibility(View.INVISIBLE);
        swipeStack.resetStack();
        currentRound++;

        // Every round uses the same rule and prompt texts.
        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);
        cards.clear();
        leftImages.clear();
        rightImages.clear();
        // currentRound must be between 1 and 4. For any other value the image pools stay empty,
        // and randomInRange(0, -1) throws in generateItems.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Time;
            leftCardCount = 5;
            rightCardCount = 5;
            leftImages.add(R.drawable.watermelon);
            rightImages.add(R.drawable.strawberry);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            leftCardCount = 8;
            rightCardCount = 8;
            leftImages.add(R.drawable.star_round);
            leftImages.add(R.drawable.battery_round);
            rightImages.add(R.drawable.plus_round);
            rightImages.add(R.drawable.low_battery_round);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            leftCardCount = 11;
            rightCardCount = 11;
            leftImages.add(R.drawable.level44_r3_9);
            leftImages.add(R.drawable.level44_r1_1);
            leftImages.add(R.drawable.level44_r2_2);
            rightImages.add(R.drawable.level44_r3_7);
            rightImages.add(R.drawable.level44_r1_9);
            rightImages.add(R.drawable.level44_r1_8);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
            leftCardCount = 15;
            rightCardCount = 15;
            leftImages.add(R.drawable.ic_level71_left_1);
            leftImages.add(R.drawable.ic_level71_left_2);
            leftImages.add(R.drawable.ic_level71_left_3);
            rightImages.add(R.drawable.ic_level71_right_1);
            rightImages.add(R.drawable.ic_level71_right_2);
            rightImages.add(R.drawable.ic_level71_right_3);
        }

        roundText = getRoundText();
        // Clears a tap prompt left over from a failed round.
        tapToContinueView.setText("");


        answerPending = false;
    }


    /**
     * Prepares the round, then hands its texts and the delay to the host's message screen.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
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

    /**
     * Compares the summed round ticks with the summed limits: under 69% gives 5 stars, under 75%
     * 4, under 85% 3, under 95% 2, and 1 otherwise. A run taking 80% of the total time gets 3
     * stars. Every round from 1 to 4 must have a score, because unboxing a missing SparseArray
     * entry throws.
     */
    @Override
    public void calculateStars() {
        int totalTime = round1Time + round2Time + round3Time + round4Time;

        int achievedRoundTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (achievedRoundTime < totalTime * 0.69) {
            starCount = 5;
        } else if (achievedRoundTime < totalTime * 0.75) {
            starCount = 4;
        } else if (achievedRoundTime < totalTime * 0.85) {
            starCount = 3;
        } else if (achievedRoundTime < totalTime * 0.95) {
            starCount = 2;
        }
    }


    @Override
    public String getExtraMessage() {
        String message;
        if (starCount == 5) {
            message = getString(R.string.your_reflexes_are_awesome);
        } else {
            message = getBeFasterMessage();
        }
        return message;
    }

    /**
     * The view is inflated and wired only once; later calls reuse rootView and only reset the
     * progress bar and re-read the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 80;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level80, container, false);
            findViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * generateItems only posts the stack reload. roundEnded is cleared before the timer starts,
     * because the timer's first tick runs immediately and would cancel itself if the flag were
     * still set.
     */
    @Override
    public void nextRound() {
        generateItems();
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    /**
     * Records 35% of the current round's limit as its score, truncated to whole ticks; this is
     * below the 5-star threshold. The round itself is not ended here.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }
            if (currentRound == 1) {
                roundScores.put(1, (int) (round1Time * 0.35));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (round2Time * 0.35));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (round3Time * 0.35));
            } else if (currentRound == 4) {
                roundScores.put(4, (int) (round4Time * 0.35));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any pending timer task or posted timeout runnable stop.
        roundEnded = true;
        if (timer != null) {
            timer.cancel();
        }
        wrongView = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Only the timer is cancelled; elapsedTicks is kept so onPauseBlocked can resume from it.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the saved tick count unless the round is waiting for the failure tap. A
        // non-null timer only shows that one was started at some point.
        if (timer != null && !answerPending) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Serves CardItem views to the swipe stack from a list it holds by reference (the fragment's
     * cards list). Item ids are just positions.
     */
    public class CardAdapter extends BaseAdapter {
        private List<CardItem> items;

        public CardAdapter(List<CardItem> data) {
            this.items = data;
        }


        @Override
        public CardItem getItem(int position) {
            return items.get(position);
        }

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
            View v = convertView;
            // Reuses the recycled view when there is one; otherwise it inflates a new card through
            // the host activity's inflater.
            if (v == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                v = inflater.inflate(R.layout.level80_item, parent, false);
            }
            if (position < 0) {
                return v;
            }
            AppCompatImageView imageView = v.findViewById(R.id.imageView);

            imageView.setImageResource(items.get(position).imageRes);

            return v;
        }
    }

    /**
     * One card: a drawable resource and its pile, 0 for left and 1 for right.
     */
    public static class CardItem {
        public int imageRes;
        public int type;

        public CardItem(int imageResource, int type) {
            this.imageRes = imageResource;
            this.type = type;
        }
    }


    /**
     * Inclusive on both ends: randomInRange(0, 2) calls nextInt(3) and returns 0, 1 or 2.
     */
    public int randomInRange(final int min, final int max) {
        return random.nextInt((max - min) + 1) + min;
    }


    /**
     * Shared by timeouts and wrong swipes. It locks the stack, marks the round ended and plays the
     * wrong overlay. When the overlay finishes, answerPending is set and the tap prompt drops in.
     * Both isAdded checks skip the work if the fragment is detached before or during the
     * animation.
     */
    public void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            swipeStack.setCanSwipe(false);
            roundEnded = true;

            wrongView.bringToFront();
            AnimationHelper.AnimationEndListener animationEndListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        answerPending = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder tapToContinue = AnimationHelper.with(AnimationType.DropDown);
                        tapToContinue.duration(1500L);
                        tapToContinue.playOn(tapToContinueView);
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }

                }
            };
            showWithBounce(null, animationEndListener);
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level80Fragment");
        }
    }

    /**
     * Picks the failure reason (time up or wrong card), consuming timeUp, then passes the
     * failed-screen texts to the host.
     */
    private void setFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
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
}
