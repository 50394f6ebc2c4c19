/*
 * Runs a four-round sorting game in which a shuffled stack of picture cards must each be swiped
 * toward the side whose reference pictures include that card's image, racing a tick timer.
 * startRound calls prepareRound to choose the round's reference images, card counts and time
 * limit, then shows the round message. nextRound builds and shuffles the deck, fills the reference
 * panels and starts the timer. A wrong swipe or running out of ticks ends the round, shows the
 * wrong overlay and waits for a tap that opens the failed screen. Emptying the stack records the
 * elapsed ticks as the round score, and after round four the summed scores decide one to five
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
 * roundEnded and elapsedTicks are touched by both the UI thread and the Timer thread, and
 * roundEnded is the flag every ending path checks so a round is never ended twice.
 */
public class CardSwipeFragment3 extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    /**
     * Replaced on each startTimer call; cancelled on a wrong swipe, an empty stack and
     * onLevelStop.
     */
    private Timer timer;
    private SwipeStack swipeStack;
    /**
     * The same list object is handed to the adapter, so clearing it in prepareRound and refilling
     * it in generateItems changes what the adapter reports.
     */
    private List<SwipeCard> cards;
    private CardAdapter adapter;

    /**
     * Reference slots 4 to 6 per side are fields because generateItems shows or hides them each
     * round; slots 1 to 3 stay local to initViews since they are never hidden.
     */
    private CardView leftCard4;
    private CardView leftCard5;
    private CardView leftCard6;

    private CardView rightCard4;
    private CardView rightCard5;
    private CardView rightCard6;

    private ImageView leftImage1;
    private ImageView leftImage2;
    private ImageView leftImage3;
    private ImageView leftImage4;
    private ImageView leftImage5;
    private ImageView leftImage6;

    private ImageView rightImage1;
    private ImageView rightImage2;
    private ImageView rightImage3;
    private ImageView rightImage4;
    private ImageView rightImage5;
    private ImageView rightImage6;

    private AppCompatImageView previousImage;
    private View previousCard;

    private boolean timeUp;

    /**
     * Drawable ids that belong to each side in the current round; a drawable can change sides
     * between rounds, e.g. ic_plug_b1 is right in round 1 and left in round 2.
     */
    private List<Integer> leftImages;
    private List<Integer> rightImages;

    /**
     * How many cards of each side go into the deck; rounds use 6, 8, 11 and 15 per side, giving
     * decks of 12, 16, 22 or 30 cards.
     */
    private int leftCount;
    private int rightCount;
    /**
     * Set only once the tap prompt animation has finished; onClick opens the failed screen only
     * then, and onPauseBlocked will not restart the timer while it is set.
     */
    private boolean waitingForTap = false;

    /**
     * Time limits are in ticks rather than milliseconds, since elapsedTicks grows by one per
     * tickInterval; with a tickInterval of 100 ms, 20000 / 100 gives 200 ticks for round 1.
     */
    private final int roundDuration1 = 20000 / tickInterval;
    private final int roundDuration2 = 25000 / tickInterval;
    private final int roundDuration3 = 42000 / tickInterval;
    private final int roundDuration4 = 70000 / tickInterval;

    /**
     * Drawable of the last swiped card, or -1 when nothing has been swiped this round;
     * onSwipedWrongDirection shows it again only when it is not -1.
     */
    private int lastSwipedIcon = -1;


    /**
     * Starts counting from the given tick, so a resume continues where the paused round stopped
     * and a new round passes 0. Any previous Timer is cancelled first so two timers never advance
     * elapsedTicks together; ticks run every tickInterval ms on the Timer's own thread.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once a swipe, an empty stack or a release has ended the
                // round, or once the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                // Increments before displaying, so the first tick shows 1 and the bar is full on
                // the tick that reaches maxTime.
                progressBar.setProgress(++CardSwipeFragment3.this.elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // Time-up is handed to the UI thread because showTapToContinue touches views;
                    // roundEnded is checked again there because a swipe may end the round between
                    // posting and running.
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        // A detached fragment has no activity, so the timeout is dropped.
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    // Set before the prompt so showFailedScreen later picks the
                                    // time-is-up text instead of the wrong-swipe text.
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

    /**
     * Ends the round after a card went to the wrong side: stops the timer, marks the round ended
     * so the timer task and onStackEmpty do nothing more, shows the offending card again with a
     * rotate animation, then brings up the tap prompt.
     */
    private void onSwipedWrongDirection() {
        try {
            timer.cancel();
            roundEnded = true;
            if (lastSwipedIcon != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(lastSwipedIcon);
                previousCard.startAnimation(createRotateAnimation());
            }
            showTapToContinue();
        } catch (Throwable e) {
            Logger.reportException(e, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }

    /**
     * Builds the deck: leftCount cards with side 0 and rightCount cards with side 1, each image
     * drawn at random, with repeats allowed, from its side's list, then shuffled so the sides mix.
     * In round 1, for example, the deck has 12 cards and each left card shows one of three left
     * drawables. The reference panels then show each side's images; slots 1 to 3 are always filled
     * and slots 4 to 6 appear to match a list of 4, 5 or 6 images. A list size outside 3 to 6
     * leaves the panels as they were.
     */
    private void generateItems() {
        try {
            for (int i = 0; i < leftCount; i++) {
                cards.add(new SwipeCard(leftImages.get(randomInt(0, leftImages.size() - 1)), 0));
            }
            for (int i = 0; i < rightCount; i++) {
                cards.add(new SwipeCard(rightImages.get(randomInt(0, rightImages.size() - 1)), 1));
            }
            Collections.shuffle(cards);

            // Round 1 lists three images per side, round 2 four, round 3 five and round 4 six, so
            // each round reveals one more reference slot.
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

            // The stack refresh is posted to the root view's queue so it runs on the UI thread
            // after the current work: the stack is reset, the adapter is pointed at the filled
            // list and notified, and the stack is redrawn and laid out again so the new top card
            // appears.
            rootView.post(new Runnable() {
                @Override
                public void run() {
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
            Logger.reportException(e, "generateItems() Level80Fragment", true);
        }
    }

    /**
     * Looks up the views once per inflated root and wires the listeners. It also sets the level
     * constants: four rounds, the 10000 delay passed to showMessage, and the Random used by
     * randomInt. An exception here is reported and leaves any later fields unset.
     */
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

            // Keyed by round number 1 to 4, holding the ticks each completed round took.
            roundScores = new SparseArray<>(5);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);
            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);

            totalRounds = 4;
            delay = 10000;
            random = new Random();


            // The whole layout listens for taps so a tap anywhere can dismiss the prompt after a
            // failure; while a round runs, only the arrow ids do anything in onClick.
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

            // cards is created before the adapter, which keeps a reference to this same list.
            cards = new ArrayList<>();
            adapter = new CardAdapter(cards);
            swipeStack = rootView.findViewById(R.id.swipeStack);

            swipeStack.setAdapter(adapter);
            swipeStack.setListener(this);

            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);

        } catch (Throwable e) {
            Logger.reportException(e, "nextRules() Level80Fragment", true);
        }
    }

    /**
     * Runs after a round is cleared: after round totalRounds it scores the level and shows
     * success; otherwise startRound advances to the next round and shows its message.
     */
    private void finishRoundOrNext() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Resets per-round state and fills in the next round's setup. It must run before generateItems
     * because the deck is built from the counts and image lists set here. currentRound is
     * incremented here, which is why restartRound moves it back before calling startRound.
     */
    private void prepareRound() {
        lastSwipedIcon = -1;
        previousCard.setVisibility(View.INVISIBLE);
        // Clears the previous deck from the stack so no old card stays on top before the new deck
        // arrives.
        swipeStack.resetStack();

        this.currentRound++;
        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);
        cards.clear();
        leftImages.clear();
        rightImages.clear();

        // Each later round has more images per side, more cards and a longer limit: 20000, 25000,
        // 42000 and 70000 ms worth of ticks.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = roundDuration1;
            leftCount = 6;
            rightCount = 6;
            leftImages.add(R.drawable.ic_plug_a1);
            leftImages.add(R.drawable.ic_plug_a2);
            leftImages.add(R.drawable.ic_plug_a3);
            rightImages.add(R.drawable.ic_plug_b1);
            rightImages.add(R.drawable.ic_plug_b2);
            rightImages.add(R.drawable.ic_plug_b3);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration2;
            leftCount = 8;
            rightCount = 8;
            leftImages.add(R.drawable.ic_plug_b1);
            leftImages.add(R.drawable.ic_plug_a1);
            leftImages.add(R.drawable.ic_plug_b2);
            leftImages.add(R.drawable.ic_plug_a2);
            rightImages.add(R.drawable.ic_plug_a3);
            rightImages.add(R.drawable.ic_plug_b3);
            rightImages.add(R.drawable.ic_plug_a4);
            rightImages.add(R.drawable.ic_plug_b4);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration3;
            leftCount = 11;
            rightCount = 11;
            leftImages.add(R.drawable.ic_plug_a3);
            leftImages.add(R.drawable.ic_plug_b3);
            leftImages.add(R.drawable.ic_plug_a4);
            leftImages.add(R.drawable.ic_plug_b4);
            leftImages.add(R.drawable.ic_plug_b5);

            rightImages.add(R.drawable.ic_plug_b1);
            rightImages.add(R.drawable.ic_plug_a1);
            rightImages.add(R.drawable.ic_plug_b2);
            rightImages.add(R.drawable.ic_plug_a2);
            rightImages.add(R.drawable.ic_plug_b6);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration4;
            leftCount = 15;
            rightCount = 15;
            leftImages.add(R.drawable.ic_plug_a5);
            leftImages.add(R.drawable.ic_plug_b3);
            leftImages.add(R.drawable.ic_plug_b4);
            leftImages.add(R.drawable.ic_plug_a1);
            leftImages.add(R.drawable.ic_plug_b6);
            leftImages.add(R.drawable.ic_plug_a6);
            rightImages.add(R.drawable.ic_plug_b5);
            rightImages.add(R.drawable.ic_plug_a2);
            rightImages.add(R.drawable.ic_plug_a3);
            rightImages.add(R.drawable.ic_plug_b2);
            rightImages.add(R.drawable.ic_plug_b1);
            rightImages.add(R.drawable.ic_plug_a4);
        }

        roundText = getRoundText();

        tapToContinueView.setText("");
        // Clears the prompt state so taps during the new round drive swipes instead of opening the
        // failed screen.
        waitingForTap = false;
    }

    /**
     * Builds the failure message: the time-up text when the timer ran out, otherwise the
     * wrong-swipe text. timeUp is cleared so a later wrong swipe is not reported as a timeout.
     * Does nothing when the fragment is not added.
     */
    private void showFailedScreen() {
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

    /**
     * Restarts the timer from the saved tick count after a blocked pause, but only when a timer
     * was ever started, the round is still running and no tap is awaited.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !waitingForTap && !roundEnded) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Feeds SwipeCard items to the SwipeStack; each position's view shows only that card's
     * drawable.
     */
    public class CardAdapter extends BaseAdapter {

        private List<SwipeCard> cards;

        public CardAdapter(List<SwipeCard> cards) {
            this.cards = cards;
        }

        @Override
        public SwipeCard getItem(int position) {
            return cards.get(position);
        }

        /**
         * generateItems passes the fragment's cards list, the same object the constructor
         * received; only the reference is stored.
         */
        public void setCards(List<SwipeCard> cards) {
            this.cards = cards;
        }

        /**
         * Ids are positions, so they identify slots in the list, not particular cards.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Inflates a fresh item view only when no view is supplied for reuse.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.level80_item, parent, false);
            }

            // A negative position gets the view back unchanged instead of indexing the list.
            if (position < 0) {
                return convertView;
            }

            AppCompatImageView imageView = convertView.findViewById(R.id.imageView);
            imageView.setImageResource(cards.get(position).imageRes);
            return convertView;
        }
    }

    /**
     * One card in the deck: the drawable it shows and the side it must be swiped to.
     */
    public static class SwipeCard {
        public int imageRes;

        /**
         * Compared in onViewSwipedToLeft and onViewSwipedToRight: a card swiped toward the other side
         * fails the round.
         */
        public int side; // 0 = left, 1 = right

        public SwipeCard(int imageRes, int side) {
            this.imageRes = imageRes;
            this.side = side;
        }
    }

    /**
     * Called when the last card has left the stack. If a wrong swipe or time-up already ended the
     * round, nothing is recorded. Otherwise the elapsed tick count becomes the round's score, so
     * fewer ticks means a better score, and play moves on.
     */
    @Override
    public void onStackEmpty() {
        try {
            if (roundEnded) {
                return;
            }

            timer.cancel();
            roundEnded = true;
            roundScores.put(currentRound, elapsedTicks);
            finishRoundOrNext();
        } catch (Throwable e) {
            Logger.reportException(e, "onStackEmpty() Level80Fragment", true);
        }
    }

    /**
     * Compares total ticks used over the four rounds with the total allowed: under 69% gives 5
     * stars, under 75% 4, under 85% 3, under 95% 2, otherwise 1. With a tickInterval of 100 the
     * limits sum to 1570 ticks, so 1000 ticks used is about 64% and earns 5 stars. All four rounds
     * must have a score recorded.
     */
    @Override
    public void calculateStars() {
        int maxOverall = roundDuration1 + roundDuration2 + roundDuration3 + roundDuration4;
        int userOverall = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (userOverall < 0.69 * maxOverall) {
            starCount = 5;
        } else if (userOverall < 0.75 * maxOverall) {
            starCount = 4;
        } else if (userOverall < 0.85 * maxOverall) {
            starCount = 3;
        } else if (userOverall < 0.95 * maxOverall) {
            starCount = 2;
        }
    }

    /**
     * Five stars get the reflexes message; anything less gets getBeFasterMessage.
     */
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
     * Replays play: with tryAgain the round number steps back one so prepareRound's increment
     * lands on the same round; otherwise it resets to 0 so play begins at round 1. roundEnded is
     * cleared before the round message is shown.
     */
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
     * Sets up the next round and shows its message with the configured delay; the deck and timer
     * are not started here but in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play of the prepared round: builds the deck, reopens the round, starts the timer from
     * tick 0 and allows swipes again after showTapToContinue disabled them.
     */
    @Override
    public void nextRound() {
        generateItems();
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    /**
     * Records the current round as passed using 35% of its time limit, e.g. 70 ticks for a
     * 200-tick round; since 35% is below the 69% cut, rounds scored this way count toward five
     * stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundDuration1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundDuration2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundDuration3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundDuration4 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Returns a value in min..max inclusive: nextInt(max - min + 1) yields 0 to max - min, then
     * min is added, so randomInt(0, 2) gives 0, 1 or 2.
     */
    public int randomInt(int min, int max) {
        return (random.nextInt((max - min) + 1) + min);
    }


    /**
     * Drops the views and the callback; setting roundEnded makes a running timer task cancel
     * itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        wrongView = null;
    }

    /**
     * Cancels the timer; onPauseBlocked can later restart it from elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();

        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * A card swiped right must have side 1; its drawable is saved first so a wrong swipe can show
     * it again.
     */
    @Override
    public void onViewSwipedToRight(int position) {
        try {
            lastSwipedIcon = cards.get(position).imageRes;
            if (position >= 0 && cards.size() > position && cards.get(position).side != 1) {
                onSwipedWrongDirection();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    /**
     * Clicks are throttled. Once a round has ended, a tap counts only after the prompt is up, and
     * it opens the failed screen just once because waitingForTap is cleared. During play, the
     * arrow buttons ask the SwipeStack to swipe the top card left or right.
     */
    @Override
    public void onClick(View v) {

        try {
            if (!ClickThrottle.isIntervalElapsed()) {
                return;
            }
            if (roundEnded) {
                if (waitingForTap) {
                    waitingForTap = false;
                    showFailedScreen();
                }
            } else {

                if (v.getId() == R.id.left_arrow) {
                    swipeStack.swipeTopViewToLeft();
                } else if (v.getId() == R.id.right_arrow) {
                    swipeStack.swipeTopViewToRight();
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "init() Level80Fragment", true);
        }
    }

    /**
     * Inflates and initialises the view only the first time, so a returning fragment keeps its
     * state; the progress bar is reset and the arguments are handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();

            levelNumber = 290;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level163, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Mirror of onViewSwipedToRight: a card swiped left must have side 0.
     */
    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            lastSwipedIcon = cards.get(position).imageRes;
            if (position >= 0 && cards.size() > position && cards.get(position).side != 0) {
                onSwipedWrongDirection();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    /**
     * Ends the round for a wrong swipe or a timeout. Swipes are disabled and roundEnded is set at
     * once, so no further swipe or timer tick counts; then the wrong view is raised above the
     * stack and bounced in. Only when that animation ends is waitingForTap set and the tap prompt
     * dropped in over 1500 ms, so earlier taps are ignored.
     */
    public void showTapToContinue() {
        try {
            if (!isAdded()) {
                return;
            }
            swipeStack.setCanSwipe(false);

            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        waitingForTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropDown);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);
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
