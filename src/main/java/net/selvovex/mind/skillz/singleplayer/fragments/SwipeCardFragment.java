/*
 * Runs a timed three-round sorting game in which shuffled picture cards must be swiped left or
 * right, according to which reference group shown on screen each picture belongs to. onCreateView
 * binds the views once. startRound prepares the round data and asks the callback to show the
 * rules. nextRound then fills and shuffles the deck, posts it to the SwipeStack and starts a Timer
 * that counts ticks into the progress bar. A wrong-side swipe or the timer reaching maxTime ends
 * the round with a tap-to-continue prompt that leads to the failure screen, while emptying the
 * stack stores the ticks used as that round's score. After round three the summed ticks decide the
 * stars.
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

public class SwipeCardFragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    /**
     * Limits are counted in timer ticks. The countdown fires every tickInterval milliseconds, so 20000 / tickInterval
     * ticks spans 20 seconds, with integer division truncating.
     */
    private final int timeLimitRound1 = (20000 / tickInterval);

    /**
     * Thirty-five seconds' worth of ticks for round two, truncated by integer division like the
     * round one limit.
     */
    private final int timeLimitRound2 = (35000 / tickInterval);

    /**
     * Sixty-five seconds' worth of ticks for round three; the three limits together form the
     * budget used by calculateStars.
     */
    private final int timeLimitRound3 = (65000 / tickInterval);

    /**
     * Drawable of the most recently swiped card; -1 means nothing has been swiped yet this round,
     * and prepareRound restores it, so showWrongFeedback skips the preview card before the first
     * swipe.
     */
    private int previousImageRes = -1;

    /**
     * Replaced on every startCountdown and cancelled when the stack empties, a wrong swipe happens
     * or the level stops.
     */
    private Timer countdownTimer;

    /**
     * Reference slots showing each group's pictures; slots 4 and 5 are hidden when a side has
     * fewer images in the current round.
     */
    private View cardLeft1;
    private View cardLeft2;
    private View cardLeft3;
    private View cardLeft4;
    private View cardLeft5;
    private View cardRight1;
    private View cardRight2;
    private View cardRight3;
    private View cardRight4;
    private View cardRight5;

    private AppCompatImageView imageLeft1;
    private AppCompatImageView imageLeft2;
    private AppCompatImageView imageLeft3;
    private AppCompatImageView imageLeft4;
    private AppCompatImageView imageLeft5;
    private AppCompatImageView imageRight1;
    private AppCompatImageView imageRight2;
    private AppCompatImageView imageRight3;
    private AppCompatImageView imageRight4;
    private AppCompatImageView imageRight5;

    /**
     * Drawable ids of the current round's groups; cards are drawn from these and the reference
     * slots display them in list order.
     */
    private List<Integer> leftImages;
    private List<Integer> rightImages;

    private CardAdapter adapter;

    private SwipeStack swipeStack;
    /**
     * The same list object is handed to the adapter, so clearing and refilling it changes what the
     * stack shows once the adapter is notified.
     */
    private List<CardItem> cards;

    /**
     * Set only when the countdown expires; showFailedScreen reads and clears it to choose between
     * the time-up and wrong-swipe messages.
     */
    private boolean timeUp;

    /**
     * Preview that re-displays the last swiped card when a wrong swipe ends the round.
     */
    private View previousCard;
    private AppCompatImageView previousImage;

    /**
     * Number of cards dealt for each side in the current round, set by prepareRound.
     */
    private int leftCount;
    private int rightCount;

    /**
     * True only after the prompt's drop-down animation has started; onClick requires it before
     * opening the failure screen, and onPauseBlocked uses it to avoid restarting a finished
     * round's timer.
     */
    private boolean tapToContinueShown = false;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the saved elapsedTicks rather than zero, so a pause does not refill the
        // time; nothing restarts if no countdown was ever created.
        if (countdownTimer != null && !tapToContinueShown) startCountdown(elapsedTicks);
    }

    @Override
    public void onStackEmpty() {
        try {
            // Guard keeps a round from being ended twice; setting roundEnded also makes a running
            // timer task cancel itself at its next tick.
            if (roundEnded) return;
            roundEnded = true;
            countdownTimer.cancel();
            // The score is the number of ticks used, so a lower score means a faster round.
            roundScores.put(currentRound, elapsedTicks);
            this.onRoundEnd();
        } catch (Throwable e) {
            Logger.reportException(e, "onStackEmpty() Level93Fragment", true);
        }
    }

    @Override
    public void calculateStars() {
        // Budget is the sum of the three limits and the score is the sum of ticks used. For
        // example, with a budget of 1200 ticks, a score below 828 earns 5 stars, below 900 earns
        // 4, below 1020 earns 3, below 1140 earns 2, and anything else earns 1.
        int totalScore = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int myScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (myScore < totalScore * 0.69) starCount = 5;
        else if (myScore < totalScore * 0.75) starCount = 4;
        else if (myScore < 0.85 * totalScore) starCount = 3;
        else if (myScore < 0.95 * totalScore) starCount = 2;
    }

    @Override
    public String getExtraMessage() {

        // Only a five-star result gets the praise message; every lower rating gets the speed-up
        // hint.
        if (starCount == 5)
            return getString(R.string.your_reflexes_are_awesome);
        else
            return getBeFasterMessage();

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareRound increments currentRound, so a tryAgain retry steps back one to replay the
            // same round. Otherwise 0 becomes round 1. Existing scores are left in place and
            // overwritten as rounds are replayed.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;

            // Cleared so the new round's timer task and swipe callbacks are not ignored.
            roundEnded = false;

            this.startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }

    @Override
    public void nextRound() {
        // Cards are dealt only here, after the rules message, so the timer starts at zero together
        // with a fresh deck.
        generateItems();
        roundEnded = false;
        startCountdown(0);
        swipeStack.setCanSwipe(true);
    }

    @Override
    public void passRoundWithMaximum() {
        // Records 35 percent of the current round's limit, truncated to an int; if every round is
        // passed this way the total stays below the 69 percent five-star threshold. Only the score
        // is written here; the timer and round state are left untouched.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.35));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Dropping the callback and marking the round ended stops later timer ticks from touching
        // the UI or reporting results.
        releaseViews();
        callback = null;

        roundEnded = true;

        wrongView = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) countdownTimer.cancel();
    }

    @Override
    public void onViewSwipedToRight(int i) {
        try {
            // i is the adapter position of the swiped card. Its image is remembered so wrong-swipe
            // feedback can show it. Type 1 belongs on the right, so any other type is a mistake; a
            // correct swipe only lets the round continue until the stack empties.
            previousImageRes = cards.get(i).imageRes;
            if (i >= 0 && cards.size() > i && cards.get(i).type != 1) {
                showWrongFeedback();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToRight() Level93Fragment", true);
        }
    }

    private void showWrongFeedback() {
        try {
            // Stopping the timer and marking the round ended first keeps the countdown and
            // onStackEmpty from also ending this round.
            countdownTimer.cancel();
            roundEnded = true;

            // The preview appears only when a card has been recorded, and it spins with the rotate
            // animation to show the card that was misplaced.
            if (previousImageRes != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(previousImageRes);
                previousCard.startAnimation(createRotateAnimation());
            }

            showTapToContinue();
        } catch (Throwable e) {
            Logger.reportException(e, "animateSwipedWrongDirection() Level93Fragment", true);
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Taps arriving before the throttle interval has passed are dropped.
            if (!ClickThrottle.isIntervalElapsed()) return;
            // Once the round is over, the arrows do nothing, and only a tap after the prompt has
            // appeared opens the failure screen; resetting the flag first makes a second tap a
            // no-op.
            if (roundEnded) {
                if (tapToContinueShown) {
                    tapToContinueShown = false;
                    showFailedScreen();
                }
            } else if (view.getId() == R.id.left_arrow) {
                // The arrows move the top card programmatically, as an alternative to dragging it.
                swipeStack.swipeTopViewToLeft();
            } else if (view.getId() == R.id.right_arrow) {
                swipeStack.swipeTopViewToRight();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "init() Level93Fragment", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across re-creations, so views, scores and level settings are
        // set up only once; the progress bar is reset every time.
        if (rootView == null) {
            initScores();

            levelNumber = 93;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level93, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onViewSwipedToLeft(int i) {
        try {
            previousImageRes = cards.get(i).imageRes;
            if (i >= 0 && cards.size() > i && cards.get(i).type != 0) {
                showWrongFeedback();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToLeft() Level93Fragment", true);
        }
    }

    /**
     * Feeds CardItem images to the SwipeStack; setCards swaps the backing list without notifying,
     * so callers must notify afterwards.
     */
    public class CardAdapter extends BaseAdapter {

        private List<CardItem> items;

        public CardAdapter(List<CardItem> objects) {
            items = objects;
        }

        @Override
        public CardItem getItem(int i) {
            return items.get(i);
        }

        public void setCards(List<CardItem> o) {
            items = o;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Reuses the recycled view when one is given and inflates a new card only otherwise.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.level93_item, parent, false);
            }

            // A negative position returns the view without binding an image.
            if (position < 0) return view;
            AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.imageView);
            imageView.setImageResource(items.get(position).imageRes);

            return view;
        }
    }

    private void startCountdown(int startCount) {
        // Passing the saved tick count lets a resumed round continue where it stopped.
        elapsedTicks = startCount;
        progressBar.setMax(maxTime);
        // Cancelling the old timer leaves only one task incrementing elapsedTicks.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // The task runs on the Timer thread, first at once and then every tickInterval
        // milliseconds, so starting from 0 the bar shows 1 immediately and reaches maxTime after
        // maxTime runs.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A round ended elsewhere, or a stopped level, ends this task at its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);

                // Time has run out once the tick count reaches the round's limit.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                            return;
                        }

                        // The prompt touches views, so it is posted to the UI thread, and
                        // roundEnded is checked again because a last swipe may end the round
                        // before the post runs.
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
        }, 0, tickInterval);
    }

    public void showTapToContinue() {
        try {
            // Skips all work once the fragment is detached, since the views and string resources
            // are then unusable.
            if (!isAdded()) return;

            // Blocks further swipes and brings the wrong marker above the cards before it bounces
            // in.
            swipeStack.setCanSwipe(false);
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        // Set only when the bounce finishes, so a tap during the animation does
                        // not yet open the failure screen.
                        tapToContinueShown = true;

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500);
                        builder.playOn(tapToContinueView);
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level93Fragment");
        }
    }

    /**
     * One card in the deck: the drawable to show and the side it belongs to.
     */
    public static class CardItem {

        public int imageRes;
        // 0 belongs to the left side, 1 to the right side
        public int type;

        public CardItem(int i, int t) {
            imageRes = i;
            type = t;
        }
    }

    private void generateItems() {
        try {
            // Images are picked with replacement, so a picture can appear several times and
            // another may not appear at all.
            for (int i = 0; i < leftCount; i++) {
                cards.add(new CardItem(leftImages.get(randomInRange(0, leftImages.size() - 1)), 0));
            }

            for (int i = 0; i < rightCount; i++) {
                cards.add(new CardItem(rightImages.get(randomInRange(0, rightImages.size() - 1)), 1));
            }

            // Shuffling mixes both sides so the order gives no hint of the answer.
            Collections.shuffle(cards);

            // The reference slots show every image of each group; sizes 3, 4 and 5 are handled,
            // and any other size leaves the slots as they were.
            if (leftImages.size() == 3) {
                imageLeft1.setImageResource(leftImages.get(0));
                imageLeft2.setImageResource(leftImages.get(1));
                imageLeft3.setImageResource(leftImages.get(2));

                cardLeft4.setVisibility(View.INVISIBLE);
                cardLeft5.setVisibility(View.INVISIBLE);
            } else if (leftImages.size() == 4) {
                imageLeft1.setImageResource(leftImages.get(0));
                imageLeft2.setImageResource(leftImages.get(1));
                imageLeft3.setImageResource(leftImages.get(2));
                imageLeft4.setImageResource(leftImages.get(3));

                cardLeft4.setVisibility(View.VISIBLE);
                cardLeft5.setVisibility(View.INVISIBLE);
            } else if (leftImages.size() == 5) {
                imageLeft1.setImageResource(leftImages.get(0));
                imageLeft2.setImageResource(leftImages.get(1));
                imageLeft3.setImageResource(leftImages.get(2));
                imageLeft4.setImageResource(leftImages.get(3));
                imageLeft5.setImageResource(leftImages.get(4));

                cardLeft4.setVisibility(View.VISIBLE);
                cardLeft5.setVisibility(View.VISIBLE);
            }

            if (rightImages.size() == 3) {
                imageRight1.setImageResource(rightImages.get(0));
                imageRight2.setImageResource(rightImages.get(1));
                imageRight3.setImageResource(rightImages.get(2));

                cardRight4.setVisibility(View.INVISIBLE);
                cardRight5.setVisibility(View.INVISIBLE);
            } else if (rightImages.size() == 4) {
                imageRight1.setImageResource(rightImages.get(0));
                imageRight2.setImageResource(rightImages.get(1));
                imageRight3.setImageResource(rightImages.get(2));
                imageRight4.setImageResource(rightImages.get(3));

                cardRight4.setVisibility(View.VISIBLE);
                cardRight5.setVisibility(View.INVISIBLE);
            } else if (rightImages.size() == 5) {
                imageRight1.setImageResource(rightImages.get(0));
                imageRight2.setImageResource(rightImages.get(1));
                imageRight3.setImageResource(rightImages.get(2));
                imageRight4.setImageResource(rightImages.get(3));
                imageRight5.setImageResource(rightImages.get(4));

                cardRight4.setVisibility(View.VISIBLE);
                cardRight5.setVisibility(View.VISIBLE);
            }

            // refresh the stack with the new cards once the layout is ready
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after the current layout pass; the stack is reset before the adapter is
                    // notified so that it rebuilds from the newly dealt cards.
                    swipeStack.resetStack();
                    adapter.setCards(cards);
                    adapter.notifyDataSetInvalidated();
                    adapter.notifyDataSetChanged();
                    swipeStack.invalidate();
                    swipeStack.requestLayout();
                    swipeStack.requestFocus();
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Throwable e) {
            Logger.reportException(e, "generateItems()+ Level93Fragment", true);
        }
    }

    public int randomInRange(int min, int max) {
        // Both ends are inclusive: randomInRange(0, 2) calls nextInt(3) and returns 0, 1 or 2.
        return random.nextInt((max - min) + 1) + min;
    }

    private void bindViews() {
        try {
            // Called once from onCreateView, so every field below is created for the life of
            // rootView.
            previousCard = rootView.findViewById(R.id.previous_cardView);
            previousImage = (AppCompatImageView) rootView.findViewById(R.id.previous_imageView);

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
            leftImages = new ArrayList<>();
            rightImages = new ArrayList<>();

            // Holds per-round tick scores keyed by round number 1 to 3.
            roundScores = new SparseArray<>(5);

            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

            tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);

            // Passed with the rules message in startRound.
            delay = 10000;


            random = new Random();

            // Background taps reach onClick, which is how the tap-to-continue prompt is dismissed.
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

            cards = new ArrayList<>();
            adapter = new CardAdapter(cards);

            swipeStack = (SwipeStack) rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(adapter);
            swipeStack.setListener(this);

            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRules() Level93Fragment", true);
        }
    }

    private void onRoundEnd() {
        // After the last round the stars are computed; otherwise startRound advances to the next
        // round.
        if (currentRound == totalRounds) {
            this.calculateStars();
            callback.showSuccessScreen(this.getExtraMessage(), starCount);
        } else {
            this.startRound();
        }
    }

    private void prepareRound() {
        try {
            // Clears the preview from the previous round so a wrong first swipe shows nothing
            // stale.
            previousImageRes = -1;
            previousCard.setVisibility(View.INVISIBLE);

            swipeStack.resetStack();

            // Rounds are numbered from 1; restartRound steps this back beforehand to replay or
            // restart.
            currentRound++;
            ruleText = getString(R.string.level71_rule);
            tapToContinueText = getString(R.string.level71_rule_down);
            // cards is shared with the adapter, so the old deck is dropped before generateItems
            // refills it.
            cards.clear();
            leftImages.clear();
            rightImages.clear();

            // Round 1 deals 6 cards per side from 3 images each; round 2 deals 9 per side from 5,
            // keeping round 1's images and adding two more; round 3 deals 11 per side from 5 new
            // images. Only round 1 uses the level title as its header.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = timeLimitRound1;
                leftCount = 6;
                rightCount = 6;
                leftImages.add(R.drawable.ic_l93_r1_1);
                leftImages.add(R.drawable.ic_l93_r1_2);
                leftImages.add(R.drawable.ic_l93_r1_3);
                rightImages.add(R.drawable.ic_l93_r1_4);
                rightImages.add(R.drawable.ic_l93_r1_5);
                rightImages.add(R.drawable.ic_l93_r1_6);
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
                leftCount = 9;
                rightCount = 9;
                leftImages.add(R.drawable.ic_l93_r1_1);
                leftImages.add(R.drawable.ic_l93_r1_2);
                leftImages.add(R.drawable.ic_l93_r1_3);
                leftImages.add(R.drawable.ic_l93_r2_1);
                leftImages.add(R.drawable.ic_l93_r2_2);
                rightImages.add(R.drawable.ic_l93_r1_4);
                rightImages.add(R.drawable.ic_l93_r1_5);
                rightImages.add(R.drawable.ic_l93_r1_6);
                rightImages.add(R.drawable.ic_l93_r2_3);
                rightImages.add(R.drawable.ic_l93_r2_4);
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
                leftCount = 11;
                rightCount = 11;
                leftImages.add(R.drawable.ic_l93_r3_1);
                leftImages.add(R.drawable.ic_l93_r3_2);
                leftImages.add(R.drawable.ic_l93_r3_3);
                leftImages.add(R.drawable.ic_l93_r3_4);
                leftImages.add(R.drawable.ic_l93_r3_5);
                rightImages.add(R.drawable.ic_l93_r3_6);
                rightImages.add(R.drawable.ic_l93_r3_7);
                rightImages.add(R.drawable.ic_l93_r3_8);
                rightImages.add(R.drawable.ic_l93_r3_9);
                rightImages.add(R.drawable.ic_l93_r3_10);
            }

            // The round label is built after currentRound has been incremented, so it names the
            // round about to be played.
            roundText = getRoundText();
            tapToContinueView.setText("");
            // A new round starts with the prompt hidden, so taps go to the arrows again.
            tapToContinueShown = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level93Fragment");
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            tapToContinueView.setText("");

            // timeUp is cleared after use so a later wrong-swipe failure does not show the time-up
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
            Logger.logException(t, "Level93Fragment setFailedScreen");
        }
    }
}
