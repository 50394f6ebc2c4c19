/*
 * Runs a five-round swipe game over cards that show numbers or simple sums, differences and
 * quotients. A card's correct field is 1 when its value is odd and 0 when it is even. Swiping left
 * expects even and swiping right expects odd. The first wrong swipe or a timeout stops the timer,
 * shows a tap-to-continue prompt, and on a tap shows the failed screen. startRound calls
 * advanceLevel to raise currentRound and choose the time limit and card count, then shows the
 * intro. nextRound fills and shuffles the shared cards list, refreshes the stack and starts the
 * tick timer. Emptying the stack stores the round's ticks in roundScores, and after round 5
 * calculateStars turns the total time into stars.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RAutoResizeTextView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.SwipeStack;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

public class SwipeCardGameFragment extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {
    /**
     * Shows the last swiped card again, rotated, after a wrong swipe.
     */
    private View previousCardView;
    private RAutoResizeTextView previousTextView;
    private Timer countdownTimer;
    private SwipeStack swipeStack;
    private CardAdapter cardAdapter;
    private List<CardItem> cards;
    private int cardCount;
    /**
     * Set only after the bounce animation ends. It gates the tap that opens the failed screen and
     * blocks timer resumption in onPauseBlocked.
     */
    private boolean waitingForTap = false;
    /**
     * Set on timeout so showFailedScreen shows the time-up message; cleared after it is used.
     */
    private boolean timedOut;
    /**
     * Round limits in ticks: milliseconds divided by tickInterval, truncated by integer division.
     * Rounds 4 and 5 get the same limit.
     */
    private final int roundTime1 = 20000 / tickInterval;
    private final int roundTime2 = 30000 / tickInterval;
    private final int roundTime3 = 37000 / tickInterval;
    private final int roundTime4 = 55000 / tickInterval;
    private final int roundTime5 = 55000 / tickInterval;
    /**
     * Text of the card most recently swiped in either direction. advanceLevel clears it for each
     * round.
     */
    private String previousCardText = null;

    public static class CardItem {
        public String text;
        /**
         * Set by the generators: 1 for an odd value, 0 for an even one.
         */
        public int correct;

        public CardItem(String text, int correct) {
            this.text = text;
            this.correct = correct;
        }
    }

    public SwipeCardGameFragment() {

    }

    /**
     * Keeps a reference to the list it is given. The fragment passes its own cards list, so
     * clearing and refilling that list changes what the adapter shows.
     */
    public class CardAdapter extends BaseAdapter {

        private List<CardItem> cards;

        public CardAdapter(List<CardItem> cards) {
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
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates level71_item only when there is no view to reuse.
            if (view == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                view = inflater.inflate(R.layout.level71_item, parent, false);
            }
            // A negative position returns the view without filling its text.
            if (position < 0) {
                return view;
            }
            RAutoResizeTextView textView = (RAutoResizeTextView) view.findViewById(R.id.textView);

            textView.setText("" + cards.get(position).text);

            return view;
        }

        public void setCards(List<CardItem> cards) {
            this.cards = cards;
        }

    }

    /**
     * After the last round it computes stars and shows success; otherwise it moves on to the next
     * round's intro.
     */
    private void showRoundEnd() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Resets the previous card and the stack, raises currentRound, and picks the limit and count:
     * round 1 gets 14 cards, round 2 gets 25, round 3 gets 12, round 4 gets 15, and any later
     * round gets 13. Exceptions are swallowed.
     */
    private void advanceLevel() {
        try {
            previousCardView.setVisibility(View.INVISIBLE);
            previousCardView.clearAnimation();
            previousCardText = null;
            swipeStack.resetStack();

            currentRound++;
            ruleText = getString(R.string.level80_rule);
            tapToContinueText = getString(R.string.level71_rule_down);

            // Emptied here and refilled by nextRound after the intro.
            cards.clear();
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = roundTime1;
                cardCount = 14;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime2;
                cardCount = 25;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime3;
                cardCount = 12;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime4;
                cardCount = 15;
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime5;
                cardCount = 13;
            }

            roundText = getRoundText();

            // Clearing waitingForTap keeps a stale tap from the previous round from opening the
            // failed screen.
            tapToContinueView.setText("");
            waitingForTap = false;
        } catch (Throwable ignored) {

        }

    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            tapToContinueView.setText("");
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level80_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level71Fragment setFailedScreen");
        }
    }

    /**
     * Cancels any earlier timer and starts a new one from startTicks, with the bar's maximum set
     * to maxTime. The ticks run on the Timer thread.
     */
    private void startTimer(final int startTicks) {
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                SwipeCardGameFragment.this.elapsedTicks++;
                progressBar.setProgress(SwipeCardGameFragment.this.elapsedTicks);

                // For example, round 1 times out when elapsedTicks reaches roundTime1.
                if (SwipeCardGameFragment.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, since a swipe may have ended the
                                // round after the post was made.
                                if (!roundEnded) {
                                    timedOut = true;
                                    showTapToContinue();
                                }
                            }
                        });
                    } else {
                        cancel();
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Handles a wrong swipe. It relies on nextRound having created countdownTimer before any
     * swipe.
     */
    private void onAnswerSwiped() {
        countdownTimer.cancel();
        roundEnded = true;

        // Show the last swiped card
        if (previousCardText != null) {
            previousCardView.setVisibility(View.VISIBLE);
            previousTextView.setText(previousCardText);
            previousCardView.startAnimation(BaseLevelFragment.createRotateAnimation());
        }
        showTapToContinue();
    }

    private void generateNumberCards() {
        for (int i = 0; i < cardCount; ++i) {
            // A value of 1..50; for example 37 is odd, so correct is 1.
            int n = randomInt(1, 50);
            cards.add(new CardItem(String.valueOf(n), n % 2 == 0 ? 0 : 1));
        }
    }

    /**
     * Inclusive at both ends: randomInt(1, 50) is nextInt(50) + 1, which gives 1..50. random is
     * created in initViews.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    private void generateThreeDigitCards() {
        for (int i = 0; i < cardCount; ++i) {
            int n = randomInt(100, 999);
            // A value of 100..999, checked for parity the same way.
            cards.add(new CardItem(String.valueOf(n), n % 2 == 0 ? 0 : 1));
        }
    }

    private void generateAdditionCards() {
        for (int i = 0; i < cardCount; ++i) {
            int a = randomInt(1, 50);
            int b = randomInt(1, 50);
            // Parity of the sum: 12+7 is 19, which is odd, so correct is 1.
            cards.add(new CardItem(a + "+" + b, (a + b) % 2 == 0 ? 0 : 1));
        }
    }

    private void generateSubtractionCards() {
        for (int i = 0; i < cardCount; ++i) {
            int b = randomInt(1, 50);
            // a is drawn from b+1..100, so the difference is always positive; for example b=30
            // gives a in 31..100.
            int a = randomInt(b + 1, 100);
            cards.add(new CardItem(String.valueOf(a + "-" + b), (a - b) % 2 == 0 ? 0 : 1));
        }
    }

    private void generateDivisionCards() {
        for (int i = 0; i < cardCount; ++i) {
            int b = randomInt(2, 12);
            // a is a multiple of b, so the quotient is whole: b=4 and a factor of 7 give "28÷4",
            // quotient 7, odd, so correct is 1.
            int a = b * randomInt(2, 10);
            cards.add(new CardItem(a + "÷" + b, (a / b) % 2 == 0 ? 0 : 1));
        }
    }

    private void initViews() {
        previousTextView = (RAutoResizeTextView) rootView.findViewById(R.id.previous_textView);
        previousCardView = rootView.findViewById(R.id.previous_cardView);

        // Keyed by round number 1..5 with tick counts as values.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // The intro delay that startRound passes to showMessage.
        delay = 10000;

        random = new Random();
        // Taps on the whole layout go to onClick, which turns them into the post-round tap.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

        cards = new ArrayList<>();
        // The adapter shares the same list that the generators fill.
        cardAdapter = new CardAdapter(cards);

        swipeStack = (SwipeStack) rootView.findViewById(R.id.swipeStack);
        swipeStack.setAdapter(cardAdapter);
        swipeStack.setListener(this);
        rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
        rootView.findViewById(R.id.right_arrow).setOnClickListener(this);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // If the round has ended but the prompt is still animating, the new task cancels itself on
        // its first run.
        if (countdownTimer != null && !waitingForTap) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void onStackEmpty() {
        Logger.logTrace("stackEmpty");
        // The guard keeps a second empty-stack callback from recording the score or advancing
        // twice.
        if (roundEnded) {
            return;
        }
        roundEnded = true;
        countdownTimer.cancel();
        // The score for the round is the ticks taken to clear every card without a wrong swipe.
        roundScores.put(currentRound, elapsedTicks);
        showRoundEnd();
    }

    @Override
    public void nextRound() {
        cards.clear();
        // Round 1 uses numbers, 2 uses three-digit numbers, 3 uses sums, 4 uses differences, and
        // any later round uses quotients.
        if (currentRound == 1) {
            generateNumberCards();
        } else if (currentRound == 2) {
            generateThreeDigitCards();
        } else if (currentRound == 3) {
            generateAdditionCards();
        } else if (currentRound == 4) {
            generateSubtractionCards();
        } else {
            generateDivisionCards();
        }
        Collections.shuffle(cards);

        // The stack reset and adapter refresh are posted to the view's queue. The timer below
        // starts at once and does not wait for them.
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
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    @Override
    public void calculateStars() {
        // Needs a score for all five rounds, either real or from passRoundWithMaximum. The total
        // is compared with the sum of the limits: under 65% gives 5 stars, under 72% gives 4,
        // under 85% gives 3, under 95% gives 2, and anything else gives 1. For example, with a
        // total limit of 1000 ticks, 700 ticks gives 4 stars.
        final int maxTotalTime = roundTime1 + roundTime2 + roundTime3 + roundTime4 + roundTime5;
        int time = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (time < maxTotalTime * 0.65) {
            starCount = 5;
        } else if (time < maxTotalTime * 0.72) {
            starCount = 4;
        } else if (time < maxTotalTime * 0.85) {
            starCount = 3;
        } else if (time < maxTotalTime * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // 35% of the limit, which stays under the 65% five-star threshold when every
                    // round is passed this way. A round outside 1..5 records nothing.
                    roundScores.put(1, (int) (roundTime1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTime2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundTime3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundTime4 * 0.35));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (roundTime5 * 0.35));
                }
            }

        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level71Fragment");
        }
    }

    @Override
    public String getExtraMessage() {
        // A five-star result keeps the base message; any other result gets the be-faster hint.
        if (starCount == 5) {
            return super.getExtraMessage();
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // advanceLevel adds one again, so the same round is replayed: failing round 3
                // gives 2, then 3. Otherwise the level starts again from round 1.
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

    @Override
    public void startRound() {
        // Must run before showMessage, since it sets the header, rule and round texts that are
        // shown.
        advanceLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            // Read before the bounds check, so an out-of-range position throws and is only logged.
            previousCardText = cards.get(position).text;
            Logger.logTrace("onViewSwipedToLeft mdata.size: " + cards.size() + " position: " + position);
            if (position >= 0 && cards.size() > position) {
                if (cards.get(position).correct != 0) {
                    onAnswerSwiped();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onViewSwipedToLeft Level71Fragnebt");
        }
    }

    @Override
    public void onViewSwipedToRight(int position) {
        try {
            previousCardText = cards.get(position).text;
            Logger.logTrace("onViewSwipedToRight mdata.size: " + cards.size() + " position: " + position);
            if (position >= 0 && cards.size() > position) {
                // A right swipe is wrong for any card whose correct value is not 1.
                if (cards.get(position).correct != 1) {
                    onAnswerSwiped();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onViewSwipedToRight Level71Fragment");
        }
    }

    /**
     * Disables swiping and ends the round, then plays the bounce. waitingForTap is set only when
     * the animation ends, so taps made during the animation are ignored.
     */
    public void showTapToContinue() {
        try {
            if (!isAdded()) {
                return;
            }
            swipeStack.setCanSwipe(false);

            roundEnded = true;
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        if (getActivity() == null) {
                            waitingForTap = false;
                            return;
                        }
                        waitingForTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        // The prompt drops in over 1500 ms.
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropDown);
                        animationBuilder.duration(1500L);
                        animationBuilder.playOn(tapToContinueView);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level71Fragment");
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks arriving faster than ClickThrottle allows are dropped.
        if (!ClickThrottle.isIntervalElapsed()) {
            return;
        }
        // After the round ends, the first accepted tap opens the failed screen once. During play
        // the arrows ask the stack to swipe its top card.
        if (roundEnded) {
            if (waitingForTap) {
                waitingForTap = false;
                showFailedScreen();
            }
        } else if (v.getId() == R.id.left_arrow) {
            swipeStack.swipeTopViewToLeft();
        } else if (v.getId() == R.id.right_arrow) {
            swipeStack.swipeTopViewToRight();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated and set up only once. The progress and handleExtra run again with the current
        // arguments on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 71;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level71, container, false);

            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }
}
