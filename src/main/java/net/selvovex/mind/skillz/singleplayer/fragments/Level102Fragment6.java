/*
 * Runs a four-round timed level in which each round shows five image pairs one after another, and
 * the player taps the true or false card to say whether the two images are the same. setupLevel
 * fills a SparseArray keyed 1 to 5 with pairs drawn from three shuffled pools, startRound hands
 * the round's texts to the GameCallback, and nextRound starts a fixed-rate Timer and shows the
 * first pair. Each correct tap slides the next pair in; a correct tap on the fifth pair stores the
 * elapsed ticks as the round score and either sets up the next round or, after round four, turns
 * the summed scores into stars. A wrong tap or running out of time ends the round, and once the
 * tap-to-continue prompt has appeared, the next tap reports failure. The flags roundEnded,
 * inputLocked and awaitingTap are shared by the click handler, the animation listeners and the
 * timer task to decide which taps count.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Also registered as the click listener of the root view, so a tap anywhere outside the two answer
 * cards still arrives in onClick; that is how the tap-to-continue prompt gets answered.
 */
public class Level102Fragment6 extends BaseLevelFragment implements View.OnClickListener {

    private final int levelOneDuration;
    private final int levelTwoDuration;
    private final int levelThreeDuration;
    private final int levelFourDuration;
    private View cardContainer;
    private TextView textView;
    private ImageView leftImage;
    private ImageView rightImage;
    private Timer timer;
    /**
     * Pairs for the running round, keyed 1 to cardCount; key 0 is never filled because
     * showNextCard increments currentIndex before reading.
     */
    private SparseArray<CardPair> cards;
    /**
     * 1-based position of the pair on screen; it is 0 only between setupLevel and the first
     * showNextCard.
     */
    private int currentIndex;
    private int cardCount;
    private TextView roundCounterView;
    /**
     * True only once the tap-to-continue prompt has finished animating; while roundEnded is also
     * true, the next click opens the failure screen.
     */
    private boolean awaitingTap;
    /**
     * Set when the timer, not a wrong tap, ended the round; it selects the time-is-up message and
     * is cleared after the failure screen is shown.
     */
    private boolean timedOut;
    private TextView tapToContinueTextView;
    /**
     * Blocks further answers from the moment one is accepted until the next pair has finished
     * sliding in or a new round starts, so a double tap cannot answer one pair twice.
     */
    private boolean inputLocked;
    /**
     * Three pools of eight one-pair sets each, one pool per round; round four mixes all three.
     */
    private List<CardSet> firstLevelSets;
    private List<CardSet> secondLevelSets;
    private List<CardSet> thirdLevelSets;

    /**
     * Converts each round's limit from milliseconds into timer ticks, since the timer task adds
     * one to elapsedTicks every tickInterval milliseconds. For example, a tickInterval of 100
     * gives limits of 210, 180, 230 and 250 ticks. Integer division drops any remainder.
     */
    public Level102Fragment6() {
        levelOneDuration = 21000 / tickInterval;
        levelTwoDuration = 18000 / tickInterval;
        levelThreeDuration = 23000 / tickInterval;
        levelFourDuration = 25000 / tickInterval;
    }

    /**
     * Shuffles the set at the given pool position and returns its first pair; every set built in
     * initViews holds exactly one pair, so the result is that pair. The two methods below follow
     * the same pattern for the other pools.
     */
    private CardPair takeFirstLevelCard(int index) {
        this.firstLevelSets.get(index).shuffleCards();
        return this.firstLevelSets.get(index).getFirstCard();
    }

    private CardPair takeSecondLevelCard(int index) {
        this.secondLevelSets.get(index).shuffleCards();
        return this.secondLevelSets.get(index).getFirstCard();
    }

    private CardPair takeThirdLevelCard(int index) {
        this.thirdLevelSets.get(index).shuffleCards();
        return this.thirdLevelSets.get(index).getFirstCard();
    }

    /**
     * Slides a view in from one parent width to the right to its normal place over 250 ms, slowing
     * toward the end; fill-after keeps it in place once finished.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * Looks up the views once per created root view and builds the three pools. Round one pools
     * squares 1 to 4 with four matching and four mismatched pairs, round two pools squares 5 to 8
     * with three matching pairs, and round three pools squares 8 to 12 with five matching pairs.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        roundCounterView = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(roundCounterView);
        cardContainer = rootView.findViewById(R.id.linearLayout1);
        cards = new SparseArray<>();
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        textView = rootView.findViewById(R.id.text_textView);
        if (textView != null) textView.setTypeface(AppPreferences.font);
        leftImage = rootView.findViewById(R.id.imageView1);
        rightImage = rootView.findViewById(R.id.imageView2);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);
        // Only these two views carry an answer; clicks from any other view, such as the root, are
        // treated as a non-answer in onClick.
        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        firstLevelSets = new ArrayList<>();
        CardSet cs1 = new CardSet();
        cs1.addCard(new CardPair(R.drawable.ic_yellow_square_1, R.drawable.ic_yellow_square_1));
        firstLevelSets.add(cs1);
        CardSet cs2 = new CardSet();
        cs2.addCard(new CardPair(R.drawable.ic_yellow_square_2, R.drawable.ic_yellow_square_2));
        firstLevelSets.add(cs2);
        CardSet cs3 = new CardSet();
        cs3.addCard(new CardPair(R.drawable.ic_yellow_square_3, R.drawable.ic_yellow_square_3));
        firstLevelSets.add(cs3);
        CardSet cs4 = new CardSet();
        cs4.addCard(new CardPair(R.drawable.ic_yellow_square_4, R.drawable.ic_yellow_square_4));
        firstLevelSets.add(cs4);
        CardSet cs5 = new CardSet();
        cs5.addCard(new CardPair(R.drawable.ic_yellow_square_1, R.drawable.ic_yellow_square_2));
        firstLevelSets.add(cs5);
        CardSet cs6 = new CardSet();
        cs6.addCard(new CardPair(R.drawable.ic_yellow_square_2, R.drawable.ic_yellow_square_3));
        firstLevelSets.add(cs6);
        CardSet cs7 = new CardSet();
        cs7.addCard(new CardPair(R.drawable.ic_yellow_square_3, R.drawable.ic_yellow_square_4));
        firstLevelSets.add(cs7);
        CardSet cs8 = new CardSet();
        cs8.addCard(new CardPair(R.drawable.ic_yellow_square_1, R.drawable.ic_yellow_square_4));
        firstLevelSets.add(cs8);

        secondLevelSets = new ArrayList<>();
        CardSet sl1 = new CardSet();
        sl1.addCard(new CardPair(R.drawable.ic_yellow_square_5, R.drawable.ic_yellow_square_5));
        secondLevelSets.add(sl1);
        CardSet sl2 = new CardSet();
        sl2.addCard(new CardPair(R.drawable.ic_yellow_square_6, R.drawable.ic_yellow_square_6));
        secondLevelSets.add(sl2);
        CardSet sl3 = new CardSet();
        sl3.addCard(new CardPair(R.drawable.ic_yellow_square_7, R.drawable.ic_yellow_square_5));
        secondLevelSets.add(sl3);
        CardSet sl4 = new CardSet();
        sl4.addCard(new CardPair(R.drawable.ic_yellow_square_8, R.drawable.ic_yellow_square_8));
        secondLevelSets.add(sl4);
        CardSet sl5 = new CardSet();
        sl5.addCard(new CardPair(R.drawable.ic_yellow_square_5, R.drawable.ic_yellow_square_6));
        secondLevelSets.add(sl5);
        CardSet sl6 = new CardSet();
        sl6.addCard(new CardPair(R.drawable.ic_yellow_square_7, R.drawable.ic_yellow_square_8));
        secondLevelSets.add(sl6);
        CardSet sl7 = new CardSet();
        sl7.addCard(new CardPair(R.drawable.ic_yellow_square_5, R.drawable.ic_yellow_square_7));
        secondLevelSets.add(sl7);
        CardSet sl8 = new CardSet();
        sl8.addCard(new CardPair(R.drawable.ic_yellow_square_8, R.drawable.ic_yellow_square_6));
        secondLevelSets.add(sl8);

        thirdLevelSets = new ArrayList<>();
        CardSet tl1 = new CardSet();
        tl1.addCard(new CardPair(R.drawable.ic_yellow_square_9, R.drawable.ic_yellow_square_9));
        thirdLevelSets.add(tl1);
        CardSet tl2 = new CardSet();
        tl2.addCard(new CardPair(R.drawable.ic_yellow_square_10, R.drawable.ic_yellow_square_10));
        thirdLevelSets.add(tl2);
        CardSet tl3 = new CardSet();
        tl3.addCard(new CardPair(R.drawable.ic_yellow_square_11, R.drawable.ic_yellow_square_11));
        thirdLevelSets.add(tl3);
        CardSet tl4 = new CardSet();
        tl4.addCard(new CardPair(R.drawable.ic_yellow_square_12, R.drawable.ic_yellow_square_12));
        thirdLevelSets.add(tl4);
        CardSet tl5 = new CardSet();
        tl5.addCard(new CardPair(R.drawable.ic_yellow_square_8, R.drawable.ic_yellow_square_8));
        thirdLevelSets.add(tl5);
        CardSet tl6 = new CardSet();
        tl6.addCard(new CardPair(R.drawable.ic_yellow_square_9, R.drawable.ic_yellow_square_10));
        thirdLevelSets.add(tl6);
        CardSet tl7 = new CardSet();
        tl7.addCard(new CardPair(R.drawable.ic_yellow_square_10, R.drawable.ic_yellow_square_11));
        thirdLevelSets.add(tl7);
        CardSet tl8 = new CardSet();
        tl8.addCard(new CardPair(R.drawable.ic_yellow_square_11, R.drawable.ic_yellow_square_12));
        thirdLevelSets.add(tl8);

        onViewsReady();
    }

    /**
     * Advances to the next key and shows its two images, so it expects currentIndex to be below
     * cardCount before the call. The counter reads, for example, "3 \ 5".
     */
    private void showNextCard() {
        currentIndex++;
        CardPair currentCard = cards.get(currentIndex);

        leftImage.setImageResource(currentCard.firstResId);
        rightImage.setImageResource(currentCard.secondResId);
        roundCounterView.setText(currentIndex + " \\ " + cardCount);
    }

    /**
     * Prepares the next round without showing anything: it increments currentRound, refills cards
     * with five pairs, and picks the round's header, time limit and texts. Rounds 1 to 3 shuffle
     * their own pool and take its first five sets. Any later round shuffles all pools and, for
     * slot i, draws from position i-1 of a randomly chosen pool, so one round may mix pairs of all
     * three difficulties.
     */
    private void setupLevel() {
        currentRound++;
        currentIndex = 0;
        cards.clear();

        tapToContinueTextView.setText("");

        // Every round uses five pairs, which matches the loops below that fill keys 1 to 5 from
        // pool positions 0 to 4.
        cardCount = 5;
        if (currentRound == 1) {
            Collections.shuffle(firstLevelSets);
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelOneDuration;
            for (int i = 1; i < 6; i++) {
                cards.put(i, this.takeFirstLevelCard(i - 1));
            }
        } else if (currentRound == 2) {
            Collections.shuffle(secondLevelSets);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelTwoDuration;
            for (int i = 1; i < 6; i++) {
                cards.put(i, this.takeSecondLevelCard(i - 1));
            }
        } else if (currentRound == 3) {
            Collections.shuffle(thirdLevelSets);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelThreeDuration;
            for (int i = 1; i < 6; i++) {
                cards.put(i, this.takeThirdLevelCard(i - 1));
            }
        } else {
            Collections.shuffle(firstLevelSets);
            Collections.shuffle(secondLevelSets);
            Collections.shuffle(thirdLevelSets);

            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = levelFourDuration;
            for (int i = 1; i < 6; i++) {
                // nextInt(3) yields 0, 1 or 2, and each value picks one of the three pools.
                int rnd = random.nextInt(3);
                if (rnd == 0) {
                    cards.put(i, this.takeThirdLevelCard(i - 1));
                } else if (rnd == 1) {
                    cards.put(i, this.takeFirstLevelCard(i - 1));
                } else if (rnd == 2) {
                    cards.put(i, this.takeSecondLevelCard(i - 1));
                } else {
                    cards.put(i, this.takeThirdLevelCard(i - 1));
                }
            }
        }

        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();
        // Resets the per-round flags so that the previous round's failure or tap-to-continue state
        // does not carry over into the new round.
        inputLocked = false;
        wrongView.setVisibility(View.INVISIBLE);
        awaitingTap = false;
    }

    private void onViewsReady() {

    }

    /**
     * Reports failure through the callback with a message that depends on timedOut, then clears
     * timedOut for the next attempt; it does nothing if the fragment is no longer attached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable ex) {
            Logger.logException(ex, "Level4Fragment setFailedScreen");
        }
    }

    /**
     * Compares the total ticks used over the four rounds with the total allowed; less time means
     * more stars. With limits of 210, 180, 230 and 250 ticks the total is 870. A result of 600 is
     * below 0.7 × 870 = 609 and gives 5 stars, while 840 is at least 0.95 × 870 = 826.5 and stays
     * at 1 star.
     */
    @Override
    public void calculateStars() {
        int sum = levelOneDuration + levelTwoDuration + levelThreeDuration + levelFourDuration;
        int resultSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (resultSum < 0.7d * sum) {
            starCount = 5;
        } else if (resultSum < 0.75d * sum) {
            starCount = 4;
        } else if (resultSum < 0.85d * sum) {
            starCount = 3;
        } else if (resultSum < 0.95d * sum) {
            starCount = 2;
        }
    }

    /**
     * Adds the be-faster hint to the success screen for any result below five stars; a five-star
     * result gets no extra message.
     */
    @Override
    public String getExtraMessage() {
        if (starCount < 5) {
            return getBeFasterMessage();
        }
        return null;
    }

    /**
     * Retrying decrements currentRound because setupLevel increments it again, so the same round
     * is replayed; otherwise the count drops to 0 and play restarts at round one.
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

        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in initForTryAgain:");
        }
    }

    /**
     * Sets up the round and asks the callback to show its intro message; the timer and the first
     * pair only start in nextRound.
     */
    @Override
    public void startRound() {
        setupLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Begins play on the prepared round: it restarts the timer from zero, shows the first pair and
     * slides the card views in. Both flags are cleared here as well, so taps count from this point
     * on.
     */
    @Override
    public void nextRound() {
        try {
            startTimer(0);
            showNextCard();
            awaitingTap = false;
            cardContainer.startAnimation(createEnterAnimation());
            textView.startAnimation(createEnterAnimation());
            leftImage.startAnimation(createEnterAnimation());
            rightImage.startAnimation(createEnterAnimation());
            inputLocked = false;
        } catch (Throwable ex) {
            Logger.reportException(ex, "Exception in nextRound in Level40Fragment", true);
        }
    }

    /**
     * Credits the current round with 65% of its limit, rounded down; a 210-tick limit gives 136.
     * Round 4 and any later round go to key 4. With the limits 210, 180, 230 and 250, crediting
     * all four rounds this way totals 564, under the five-star threshold of 609.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (levelOneDuration * 0.65d));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (levelTwoDuration * 0.65d));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (levelThreeDuration * 0.65d));
                } else {
                    roundScores.put(4, (int) (levelFourDuration * 0.65d));
                }
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    /**
     * Detaches from the views and the callback; setting roundEnded also makes a still-running
     * timer task cancel itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;

        try {
            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable ignored) {

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the hosting context as the callback unless one is already set; the Activity overload
     * below does the same for the Activity-based attach call.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Routes every click. After a round has ended, only a tap made while the tap-to-continue
     * prompt is up does anything, and that tap shows the failure screen. During play the first
     * answer locks input, while a tap on a non-answer view unlocks it again and is ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;
            if (roundEnded) {
                if (awaitingTap) showFailedScreen();
            } else if (!inputLocked) {
                inputLocked = true;

                boolean correct = false;

                if (v.getId() == R.id.true_card_view) {
                    if (cards.get(currentIndex).matches) correct = true;
                } else if (v.getId() == R.id.false_card_view) {
                    if (!cards.get(currentIndex).matches) correct = true;
                } else {
                    inputLocked = false;
                    return;
                }

                if (correct) {
                    // A correct answer on the last pair finishes the round, and the elapsed ticks
                    // become the round score that calculateStars sums.
                    if (currentIndex == cardCount) {
                        roundEnded = true;
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);

                        // After the final round the stars are computed and the success screen is
                        // shown; otherwise the next round is set up and its intro message shown.
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    } else {
                        // A correct answer before the last pair moves on to the next pair with the
                        // slide transition, and input stays locked until that transition finishes.
                        animateWrongAnswer();
                    }
                } else {
                    // A wrong answer stops the clock and ends the round through the prompt;
                    // timedOut stays false, so the failure screen shows the wrong-answer message.
                    timer.cancel();
                    showTapToContinue();
                }
            }
        } catch (Throwable ex) {
            Logger.logException(ex, "onClick Level4Fragment");
        }
    }

    /**
     * The root view is kept across calls, so the scores, level number, round count and views are
     * set up only the first time. The progress bar is reset and the fragment arguments applied on
     * every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 338;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level102, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Slides the current pair out to the left, and only when the text view's slide-out ends does
     * it swap in the next pair and slide everything back in from the right. Input is unlocked when
     * the text view's enter animation ends, so answers count only once the new pair is fully
     * shown.
     */
    private void animateWrongAnswer() {
        cardContainer.startAnimation(createSlideOutAnimation());
        leftImage.startAnimation(createSlideOutAnimation());
        rightImage.startAnimation(createSlideOutAnimation());

        Animation out = createSlideOutAnimation();
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The images change here while fill-after still holds the views off-screen, which
                // keeps the swap hidden.
                showNextCard();

                cardContainer.startAnimation(createEnterAnimation());
                leftImage.startAnimation(createEnterAnimation());
                rightImage.startAnimation(createEnterAnimation());

                Animation in = createEnterAnimation();
                in.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                textView.startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        textView.startAnimation(out);
    }

    /**
     * Moves a view from its place to one parent width to the left over 200 ms, speeding up;
     * fill-after keeps it off-screen until the enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Starts a fresh timer counting from startValue and cancels any earlier one, so two tasks
     * never count at once. The task runs every tickInterval milliseconds on the timer's own
     * thread, which is why the time-out handling is posted to the UI thread.
     */
    private void startTimer(int startValue) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startValue;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Stops counting once the round is over or the level is stopped.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    // With a 210-tick limit, the 210th tick ends the round.
                    if (elapsedTicks >= maxTime) {
                        cancel();

                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because an answer may have
                                    // ended the round between the tick and this run.
                                    if (!roundEnded) {
                                        showTapToContinue();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable ex) {
                    Logger.logException(ex, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round and plays the bounce animation. When it finishes, the prompt text drops in
     * and awaitingTap is set, so onClick ignores taps made before then.
     */
    private void showTapToContinue() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500);
                        builder.playOn(tapToContinueTextView);
                        // If the fragment has lost its activity, awaitingTap stays false and no
                        // tap can open the failure screen.
                        if (getActivity() == null) {
                            awaitingTap = false;
                            return;
                        }
                        awaitingTap = true;
                    } catch (Throwable ex) {
                        Logger.logException(ex, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable ex) {
            Logger.logException(ex, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * A pause request that the level refuses is reported as a failure of the current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * Holds the pairs one pool entry can yield; getFirstCard after shuffleCards returns a random
     * one, and on an empty set List.get(0) throws.
     */
    private class CardSet {
        private final List<CardPair> cards;

        public CardSet() {
            cards = new ArrayList<>();
        }

        public void addCard(CardPair card) {
            cards.add(card);
        }

        public CardPair getFirstCard() {
            return cards.get(0);
        }

        public void shuffleCards() {
            Collections.shuffle(this.cards);
        }
    }

    /**
     * One screen's pair of drawable IDs. matches is fixed at construction and is true exactly when
     * both IDs are equal, which is what the true card checks.
     */
    private class CardPair {
        private int firstResId;
        private int secondResId;
        private boolean matches;

        public CardPair(int firstResId, int secondResId) {
            this.firstResId = firstResId;
            this.secondResId = secondResId;
            this.matches = firstResId == secondResId;
        }
    }

}
