/*
 * Runs a four-round timed card game: each round shows five image pairs one at a time, and the
 * player taps the true view when both images are the same and the false view when they differ.
 * prepareLevel fills roundCards from one of three shuffled pools, with the last round mixing all
 * three. startRound hands the round texts to the GameCallback, and nextRound starts the tick timer
 * and shows the first pair. onClick checks each answer against Card.isMatch, slides to the next
 * pair, records the elapsed ticks as the round score after the fifth pair, and shows the success
 * screen after round four. A wrong tap or the timer running out sets roundEnded and waits for
 * another tap before the failed screen; the timer thread and the UI thread share roundEnded,
 * elapsedTicks and currentRound.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Keeps its state across view recreation, because onCreateView builds the views and card pools
 * only while rootView is null.
 */
public class CardMatchFragment12 extends BaseLevelFragment implements View.OnClickListener {

    private TextView tapToContinueTextView, currentItemTextView;
    private TextView textView;
    private ImageView leftImageView, rightImageView;
    private View cardLayout;
    /**
     * Cards for the current round keyed 1 to cardCount; key 0 is never filled because advanceRound
     * increments cardIndex before reading.
     */
    private SparseArray<Card> roundCards;
    /**
     * Pool of eight pairs used alone in round 1 and mixed into round 4; four of its pairs match.
     */
    private List<CardPair> firstPairs;
    /**
     * Round 2 pool; only two of its eight pairs match.
     */
    private List<CardPair> secondPairs;
    /**
     * Round 3 pool; five of its eight pairs match.
     */
    private List<CardPair> thirdPairs;
    /**
     * tapReady lets a tap after a lost round open the failed screen; inputLocked drops taps while
     * an answer is handled or cards slide; timedOut picks the time-up message over the
     * wrong-answer message.
     */
    private boolean tapReady, inputLocked, timedOut;

    /**
     * cardCount is the number of pairs per round (5), and cardIndex is the 1-based position of the
     * pair on screen, which is 0 before the first pair is shown.
     */
    private int cardCount, cardIndex;
    /**
     * One timer per fragment; startTimer cancels the previous one before replacing it.
     */
    private Timer timer;

    /**
     * Round limits in timer ticks: the timer fires every tickInterval milliseconds, so 21000 /
     * tickInterval ticks last about 21 seconds, and integer division drops any remainder.
     */
    private final int levelOneTime = 21000 / tickInterval;
    private final int levelTwoTime = 18000 / tickInterval;
    private final int levelThreeTime = 23000 / tickInterval;
    private final int levelFourTime = 25000 / tickInterval;

    /**
     * One pair of drawable resource ids shown side by side; it counts as a match only when both
     * ids are equal, that is, the same image.
     */
    private class Card {
        private int frontResId, backResId;
        private boolean isMatch;

        public Card(int front, int back) {
            frontResId = front;
            backResId = back;
            isMatch = front == back;
        }
    }

    /**
     * Wraps the list of cards a pair is drawn from; every pair built in initViews holds a single
     * card, so shuffling keeps it in place and getFirstCard returns it.
     */
    private class CardPair {
        private final List<Card> cards = new ArrayList<>();

        public void addCard(Card card) {
            cards.add(card);
        }

        public Card getFirstCard() {
            return cards.get(0);
        }

        public void shuffleCards() {
            Collections.shuffle(cards);
        }
    }

    public CardMatchFragment12() {
    }

    /**
     * Returns the card of the given round 1 pool entry; prepareLevel passes 0 to 4, so the first
     * five entries of the freshly shuffled pool are used.
     */
    private Card nextFirstPair(int index) {
        firstPairs.get(index).shuffleCards();
        return firstPairs.get(index).getFirstCard();
    }

    /**
     * Same draw as nextFirstPair, from the round 2 pool.
     */
    private Card nextSecondPair(int index) {
        secondPairs.get(index).shuffleCards();
        return secondPairs.get(index).getFirstCard();
    }

    /**
     * Same draw as nextFirstPair, from the round 3 pool.
     */
    private Card nextThirdPair(int index) {
        thirdPairs.get(index).shuffleCards();
        return thirdPairs.get(index).getFirstCard();
    }

    /**
     * Increments before reading, so the first call after prepareLevel shows key 1, and writes a
     * counter such as 3 \ 5 for the third pair. It must not run once cardIndex equals cardCount;
     * onClick ends the round at that point instead.
     */
    private void advanceRound() {
        cardIndex++;
        Card card = roundCards.get(cardIndex);
        leftImageView.setImageResource(card.frontResId);
        rightImageView.setImageResource(card.backResId);
        currentItemTextView.setText(cardIndex + " \\ " + cardCount);
    }

    private void onLevelInit() {
    }

    /**
     * Bumps currentRound, resets the card position and fills roundCards with five cards, plus the
     * texts and time limit that startRound passes on. It does not start the timer; nextRound does
     * that.
     */
    private void prepareLevel() {
        currentRound++;
        cardIndex = 0;
        roundCards.clear();
        tapToContinueTextView.setText("");

        // Every round uses five pairs, matching the five keys filled below.
        cardCount = 5;
        if (currentRound == 1) {
            // Shuffling the pool and then taking entries 0 to 4 picks five of its eight pairs in
            // random order.
            Collections.shuffle(firstPairs);
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelOneTime;
            for (int i = 1; i < 6; ++i) {
                roundCards.put(i, nextFirstPair(i - 1));
            }
        } else if (currentRound == 2) {
            Collections.shuffle(secondPairs);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelTwoTime;
            for (int i = 1; i < 6; ++i) {
                roundCards.put(i, nextSecondPair(i - 1));
            }
        } else if (currentRound == 3) {
            Collections.shuffle(thirdPairs);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelThreeTime;
            for (int i = 1; i < 6; ++i) {
                roundCards.put(i, nextThirdPair(i - 1));
            }
        } else {
            // Round 4 and any later value: each slot comes from a randomly chosen pool but always
            // at position i-1, so slot 3 takes entry 2 of whichever pool was picked; one pool may
            // supply several slots.
            Collections.shuffle(firstPairs);
            Collections.shuffle(secondPairs);
            Collections.shuffle(thirdPairs);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelFourTime;
            for (int i = 1; i < 6; ++i) {
                int num = random.nextInt(3);
                if (num == 0) {
                    roundCards.put(i, nextThirdPair(i - 1));
                } else if (num == 1) {
                    roundCards.put(i, nextFirstPair(i - 1));
                } else if (num == 2) {
                    roundCards.put(i, nextSecondPair(i - 1));
                } else {
                    roundCards.put(i, nextThirdPair(i - 1));
                }
            }
        }

        // The rule and round texts are the same for every round.
        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();
        // Unlocks input, hides the wrong marker and makes taps on an ended screen inert until a
        // new failure shows the prompt.
        inputLocked = false;
        wrongView.setVisibility(View.INVISIBLE);
        tapReady = false;
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms, slowing down; fill-after
     * holds it at its final place.
     */
    public Animation createSlideInAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Slides a view one parent width to the left over 200 ms, speeding up; fill-after keeps it
     * off-screen until the next animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Picks the failure reason from timedOut, then clears it so a later wrong answer is not
     * reported as time-up. Returns without action if the fragment is no longer attached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if (timedOut) {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level4Fragment setFailedScreen");
        }
    }

    /**
     * Slides the current pair out, then swaps in the next pair and slides it back in. Only
     * textView's animations carry listeners, so advancing and unlocking follow that view, while
     * the other three views run animations of equal length. inputLocked stays true from onClick
     * until the slide-in ends, so a tap during the transition cannot skip a pair.
     */
    private void animateWrongAnswer() {
        cardLayout.startAnimation(createSlideOutAnimation());
        leftImageView.startAnimation(createSlideOutAnimation());
        rightImageView.startAnimation(createSlideOutAnimation());
        Animation outAnimation = createSlideOutAnimation();
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The pair changes while the views are off-screen, so the swap is not visible.
                advanceRound();

                cardLayout.startAnimation(createSlideInAnimation());
                leftImageView.startAnimation(createSlideInAnimation());
                rightImageView.startAnimation(createSlideInAnimation());
                Animation textAnimation = createSlideInAnimation();
                textAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
                textView.startAnimation(textAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        textView.startAnimation(outAnimation);
    }

    /**
     * Starts the round clock from startTicks: a fixed-rate task with no initial delay runs on a
     * background thread and adds one to elapsedTicks and the progress bar on each tick. When the
     * limit is reached, the round is failed on the UI thread.
     */
    private void startTimer(int startTicks) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);

        // Captured so a task from an earlier round cannot fail a round that started later.
        final int round = currentRound;
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // roundEnded is set by a finished round, a wrong answer or release; the task
                    // then stops itself on its next tick.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    final int progress = ++elapsedTicks;
                    progressBar.setProgress(progress);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (roundEnded) {
                            return;
                        }
                        // Fills the bar and then empties it to show that time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        // getActivity returns null once the fragment is detached, and then there
                        // is no UI to update.
                        Activity act = getActivity();
                        if (act == null) {
                            cancel();
                            return;
                        }
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because the player may have
                                // finished, or the round may have changed, between the tick and
                                // this run.
                                if (!roundEnded && round == currentRound) {
                                    showTapToContinue();
                                    // Set before any tap can reach showFailedScreen, since
                                    // tapReady turns true only after the bounce animation ends.
                                    timedOut = true;
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round and asks for a tap before the failed screen. roundEnded turns true at once so
     * onClick and the timer treat the round as over. tapReady waits until the bounce ends and the
     * prompt starts dropping in, so a tap during the animation is ignored.
     */
    private void showTapToContinue() {
        try {
            if (!isAdded())
                return;
            roundEnded = true;
            // Keeps the wrong marker above the cards while it bounces.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded())
                            return;
                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(
                                AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueTextView);
                        if (getActivity() == null) {
                            tapReady = false;
                            return;
                        }
                        tapReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }


    // public Methods
    @Override
    public void onPauseBlocked() {
        // Pausing is not allowed in this level, so a blocked pause fails it with a message of its
        // own.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Compares the summed round scores in ticks with the summed limits, about 87 seconds'
        // worth; the local maxTime hides the inherited field. Below 70% gives 5 stars, below 75%
        // gives 4, below 85% gives 3, below 95% gives 2, and anything else gives 1. For example,
        // rounds of 15, 14, 17 and 19 s total 65 s, which is 74.7%, so 4 stars.
        int maxTime = levelOneTime + levelTwoTime + levelThreeTime + levelFourTime;
        int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (currentTime < 0.7 * maxTime)
            starCount = 5;
        else if (currentTime < 0.75 * maxTime)
            starCount = 4;
        else if (currentTime < 0.85 * maxTime)
            starCount = 3;
        else if (currentTime < 0.95 * maxTime)
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star result skips the hint to be faster.
        if (starCount < 5)
            return getBeFasterMessage();
        else
            return null;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        // tryAgain undoes prepareLevel's coming increment so the same round is rebuilt; otherwise
        // counting restarts at round 1.
        try {
            if (tryAgain)
                currentRound--;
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
        // Builds the round and passes its texts and delay to the callback; the timer starts only
        // in nextRound.
        prepareLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Starts the clock at zero and shows the first pair, moving cardIndex from 0 to 1,
            // then slides every view in. Unlike the in-round transition, input unlocks at once
            // rather than when the slide ends.
            startTimer(0);
            advanceRound();
            tapReady = false;

            cardLayout.startAnimation(createSlideInAnimation());
            textView.startAnimation(createSlideInAnimation());
            leftImageView.startAnimation(createSlideInAnimation());
            rightImageView.startAnimation(createSlideInAnimation());
            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level40Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        // Stores 65% of the current round's limit as its score, which is below the 70% five-star
        // cutoff; a 21 s limit, for example, records about 13.65 s. Every round past 3 writes key
        // 4.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (levelOneTime * 0.65));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (levelTwoTime * 0.65));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (levelThreeTime * 0.65));
                } else {
                    roundScores.put(4, (int) (levelFourTime * 0.65));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Clears the callback and marks the round ended so a running timer task stops itself, then
        // cancels the timer.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable e) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Takes the host as callback only if none is set yet and the host implements GameCallback;
        // the Context overload does the same.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View view) {
        // Handles the two answer views and taps on the root view.
        try {
            if (!isAdded()) return;
            // After a loss, the only action is opening the failed screen, and only once the prompt
            // is ready.
            if (roundEnded) {
                if (tapReady) {
                    showFailedScreen();
                }
            } else {
                if (inputLocked) return;
                // Locks before judging, so a second tap that arrives before the slide or round
                // change is dropped.
                inputLocked = true;
                boolean correct = true;
                // The true view claims the images match and the false view claims they differ; the
                // answer is correct when the claim agrees with isMatch.
                if (view.getId() == R.id.true_card_view) {
                    if (!roundCards.get(cardIndex).isMatch) {
                        correct = false;
                    }
                } else if (view.getId() == R.id.false_card_view) {
                    if (roundCards.get(cardIndex).isMatch) {
                        correct = false;
                    }
                } else {
                    // Any other view, such as the root view, is not an answer, so input is
                    // unlocked and the tap ignored.
                    inputLocked = false;
                    return;
                }
                if (correct) {
                    // The fifth correct answer finishes the round: the elapsed ticks become its
                    // score, followed by the stars and success screen after the last round, or by
                    // the next round's setup and message.
                    if (cardIndex == cardCount) {
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    } else {
                        // Not the last pair yet, so slide to the next one; input unlocks when the
                        // slide-in ends.
                        animateWrongAnswer();
                    }
                } else {
                    // Wrong answer: stop the clock and end the round; timedOut stays false, so the
                    // wrong-answer message is used.
                    timer.cancel();
                    showTapToContinue();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level4Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scores, views and card pools are built only on the first call; the progress bar reset
        // below runs every time.
        if (rootView == null) {
            initScores();
            levelNumber = 379;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level102, container, false);
            // Taps on the background also reach onClick, so the failed screen can be opened by
            // tapping anywhere.
            rootView.setOnClickListener(this);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        // Looks up views, wires both answer views to onClick and builds three fixed pools of eight
        // pairs each, which prepareLevel later shuffles in place.
        wrongView = rootView.findViewById(R.id.viewWrong);

        currentItemTextView = rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemTextView);

        cardLayout = rootView.findViewById(R.id.linearLayout1);
        roundCards = new SparseArray<>();
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        textView = rootView.findViewById(R.id.text_textView);
        // Optional text views are null-checked before styling.
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        leftImageView = rootView.findViewById(R.id.imageView1);
        rightImageView = rootView.findViewById(R.id.imageView2);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        // Round 1 pool: the first four pairs show the same image twice, and the last four show two
        // different images.
        firstPairs = new ArrayList<>();
        CardPair firstPair = new CardPair();
        firstPair.addCard(new Card(R.drawable.ic_world_1, R.drawable.ic_world_1));
        firstPairs.add(firstPair);
        firstPair = new CardPair();
        firstPair.addCard(new Card(R.drawable.ic_world_2, R.drawable.ic_world_2));
        firstPairs.add(firstPair);
        firstPair = new CardPair();
        firstPair.addCard(new Card(R.drawable.ic_world_3, R.drawable.ic_world_3));
        firstPairs.add(firstPair);
        firstPair = new CardPair();
        firstPair.addCard(new Card(R.drawable.ic_world_4, R.drawable.ic_world_4));
        firstPairs.add(firstPair);
        firstPair = new CardPair();
        firstPair.addCard(new Card(R.drawable.ic_world_1, R.drawable.ic_world_2));
        firstPairs.add(firstPair);
        firstPair = new CardPair();
        firstPair.addCard(new Card(R.drawable.ic_world_2, R.drawable.ic_world_3));
        firstPairs.add(firstPair);
        firstPair = new CardPair();
        firstPair.addCard(new Card(R.drawable.ic_world_3, R.drawable.ic_world_4));
        firstPairs.add(firstPair);
        firstPair = new CardPair();
        firstPair.addCard(new Card(R.drawable.ic_world_1, R.drawable.ic_world_4));
        firstPairs.add(firstPair);

        // Round 2 pool: only the 6 and 6 pair and the 8 and 8 pair match.
        secondPairs = new ArrayList<>();
        CardPair secondPair = new CardPair();
        secondPair.addCard(new Card(R.drawable.ic_world_1, R.drawable.ic_world_5));
        secondPairs.add(secondPair);
        secondPair = new CardPair();
        secondPair.addCard(new Card(R.drawable.ic_world_6, R.drawable.ic_world_6));
        secondPairs.add(secondPair);
        secondPair = new CardPair();
        secondPair.addCard(new Card(R.drawable.ic_world_7, R.drawable.ic_world_5));
        secondPairs.add(secondPair);
        secondPair = new CardPair();
        secondPair.addCard(new Card(R.drawable.ic_world_8, R.drawable.ic_world_8));
        secondPairs.add(secondPair);
        secondPair = new CardPair();
        secondPair.addCard(new Card(R.drawable.ic_world_5, R.drawable.ic_world_6));
        secondPairs.add(secondPair);
        secondPair = new CardPair();
        secondPair.addCard(new Card(R.drawable.ic_world_7, R.drawable.ic_world_8));
        secondPairs.add(secondPair);
        secondPair = new CardPair();
        secondPair.addCard(new Card(R.drawable.ic_world_5, R.drawable.ic_world_7));
        secondPairs.add(secondPair);
        secondPair = new CardPair();
        secondPair.addCard(new Card(R.drawable.ic_world_8, R.drawable.ic_world_6));
        secondPairs.add(secondPair);

        // Round 3 pool: the first five pairs match and the last three differ.
        thirdPairs = new ArrayList<>();
        CardPair thirdPair = new CardPair();
        thirdPair.addCard(new Card(R.drawable.ic_world_9, R.drawable.ic_world_9));
        thirdPairs.add(thirdPair);
        thirdPair = new CardPair();
        thirdPair.addCard(new Card(R.drawable.ic_world_1, R.drawable.ic_world_1));
        thirdPairs.add(thirdPair);
        thirdPair = new CardPair();
        thirdPair.addCard(new Card(R.drawable.ic_world_5, R.drawable.ic_world_5));
        thirdPairs.add(thirdPair);
        thirdPair = new CardPair();
        thirdPair.addCard(new Card(R.drawable.ic_world_6, R.drawable.ic_world_6));
        thirdPairs.add(thirdPair);
        thirdPair = new CardPair();
        thirdPair.addCard(new Card(R.drawable.ic_world_8, R.drawable.ic_world_8));
        thirdPairs.add(thirdPair);
        thirdPair = new CardPair();
        thirdPair.addCard(new Card(R.drawable.ic_world_9, R.drawable.ic_world_8));
        thirdPairs.add(thirdPair);
        thirdPair = new CardPair();
        thirdPair.addCard(new Card(R.drawable.ic_world_7, R.drawable.ic_world_1));
        thirdPairs.add(thirdPair);
        thirdPair = new CardPair();
        thirdPair.addCard(new Card(R.drawable.ic_world_2, R.drawable.ic_world_3));
        thirdPairs.add(thirdPair);

        onLevelInit();
    }
}
