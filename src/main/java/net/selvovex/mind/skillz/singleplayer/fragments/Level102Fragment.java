/*
 * Runs a four-round timed matching game in which each round shows five image pairs, one at a time,
 * and the player taps the true or false card to say whether the two images match. initViews builds
 * three stage lists of card sets once, and setupRound draws five pairs from them into
 * cardsByRound. startRound shows the round message, and nextRound then starts the tick timer and
 * reveals the first card. onClick checks each answer, slides the next card in through
 * animateNextCard, and on the fifth correct answer records the elapsed ticks as the round score. A
 * wrong answer or a timer running out goes through showTapToContinue, after which the next tap
 * leads to showFailScreen; the shared flags roundEnded, isBusy and tapToContinueReady decide which
 * taps count at each moment.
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
import android.widget.ProgressBar;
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

public class Level102Fragment extends BaseLevelFragment implements View.OnClickListener
{
    private TextView textView;
    private TextView currentItemText;
    private ImageView leftImage;
    private ImageView rightImage;
    /**
     * Time limits are in ticks, not milliseconds: the timer fires once per tickInterval ms, so
     * stage1TimeLimit ticks span about 21 s of play whatever tickInterval is, with integer
     * division dropping any remainder. Rounds 1 to 4 use the four limits in order.
     */
    private final int stage1TimeLimit = 21000 / tickInterval;
    private final int stage2TimeLimit = 18000 / tickInterval;
    private final int stage3TimeLimit = 23000 / tickInterval;
    private final int stage4TimeLimit = 25000 / tickInterval;
    private TextView tapToContinueTextView;
    private View cardLayout;
    /**
     * Set while an answer is being handled or a card is sliding, so extra taps are ignored; it is
     * cleared when the slide-in on textView ends, by startTimer, setupRound and nextRound, and
     * when a non-answer view is tapped.
     */
    private boolean isBusy;
    /**
     * Maps card number 1..roundCount to the pair shown for it; setupRound clears and refills it
     * for each round.
     */
    private SparseArray<CardPair> cardsByRound;
    /**
     * 1-based number of the card on screen; it is 0 after setupRound until the first showNextCard,
     * which increments it before reading.
     */
    private int roundIndex;
    private int roundCount;
    /**
     * The one running countdown; startTimer cancels the previous timer before making a new one,
     * and onClick and onRelease also cancel it.
     */
    private Timer timer;

    /**
     * Each stage list holds six sets, but a round uses only the first five after a shuffle, so one
     * set sits out at random.
     */
    private List<CardSet> stage1Sets;
    private List<CardSet> stage2Sets;
    private List<CardSet> stage3Sets;
    public Level102Fragment() {
        super();
    }

    /**
     * A group of pairs from which one is drawn at random: shuffleCards reorders the list in place
     * and getFirstCard then returns whichever pair landed at index 0, so the set must not be
     * empty.
     */
    private class CardSet {
        private final List<CardPair> cards = new ArrayList<>();
        public void addCard(CardPair card) {
            cards.add(card);
        }
        public CardPair getFirstCard() {
            return cards.get(0);
        }
        public void shuffleCards() {
            Collections.shuffle(cards);
        }
    }

    /**
     * Two drawable ids shown side by side; isMatch is fixed at construction and is true only when
     * both ids are the same resource, which is what the true card tests.
     */
    private class CardPair {
        private int firstDrawable;
        private int secondDrawable;
        private boolean isMatch;
        public CardPair(int firstDrawable, int secondDrawable) {
            this.firstDrawable = firstDrawable;
            this.secondDrawable = secondDrawable;
            this.isMatch = firstDrawable == secondDrawable;
        }
    }

    /**
     * Returns a random pair from the set at position in the current order of stage1Sets; callers
     * pass 0 to 4, so the list must hold at least five sets.
     */
    private CardPair pickStage1Pair(int position) {
        CardSet set = stage1Sets.get(position);
        set.shuffleCards();
        return set.getFirstCard();
    }

    /**
     * Works like pickStage1Pair on stage2Sets; the set is read from the list a second time, but it
     * is the same object that was just shuffled.
     */
    private CardPair pickStage2Pair(int position) {
        CardSet set = stage2Sets.get(position);
        set.shuffleCards();
        return stage2Sets.get(position).getFirstCard();
    }

    /**
     * Works like pickStage1Pair on stage3Sets.
     */
    private CardPair pickStage3Pair(int position) {
        CardSet set = stage3Sets.get(position);
        set.shuffleCards();
        return stage3Sets.get(position).getFirstCard();
    }

    /**
     * Looks up the views, routes taps on the true and false cards to onClick, and fills the three
     * stage lists. onCreateView calls it only while rootView is still unset, so the data is built
     * once per fragment.
     */
    private void initViews()
    {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemText);
        cardLayout = rootView.findViewById(R.id.linearLayout1);
        cardsByRound = new SparseArray<>();

        // Used only by round 4 in setupRound to choose a stage for each card.
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null)
            textView.setTypeface(AppPreferences.font);
        leftImage = (ImageView) rootView.findViewById(R.id.imageView1);
        rightImage = (ImageView) rootView.findViewById(R.id.imageView2);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

        if (tapToContinueTextView != null)
            tapToContinueTextView.setTypeface(AppPreferences.font);
        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);
        CardSet set;

        // In every stage the first three sets hold only matching pairs and the last three only
        // mismatched pairs, so the five sets drawn give either two or three matching cards in
        // rounds 1 to 3.
        stage1Sets = new ArrayList<>();

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i1_1, R.drawable.ic_level213_r1_i1_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i1_2, R.drawable.ic_level213_r1_i1_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i1_3, R.drawable.ic_level213_r1_i1_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i1_4, R.drawable.ic_level213_r1_i1_4));
        stage1Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i2_1, R.drawable.ic_level213_r1_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i2_2, R.drawable.ic_level213_r1_i2_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i2_3, R.drawable.ic_level213_r1_i2_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i2_4, R.drawable.ic_level213_r1_i2_4));
        stage1Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i3_1, R.drawable.ic_level213_r1_i3_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i3_2, R.drawable.ic_level213_r1_i3_2));
        stage1Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i1_1, R.drawable.ic_level213_r1_i1_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i1_1, R.drawable.ic_level213_r1_i1_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i1_1, R.drawable.ic_level213_r1_i1_4));
        stage1Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i3_1, R.drawable.ic_level213_r1_i3_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i3_2, R.drawable.ic_level213_r1_i3_4));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i3_4, R.drawable.ic_level213_r1_i3_1));
        stage1Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i2_2, R.drawable.ic_level213_r1_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i2_3, R.drawable.ic_level213_r1_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r1_i2_4, R.drawable.ic_level213_r1_i2_1));
        stage1Sets.add(set);

        stage2Sets = new ArrayList<>();

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i1_1, R.drawable.ic_level213_r2_i1_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i1_2, R.drawable.ic_level213_r2_i1_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i1_3, R.drawable.ic_level213_r2_i1_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i1_4, R.drawable.ic_level213_r2_i1_4));
        stage2Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i2_1, R.drawable.ic_level213_r2_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i2_2, R.drawable.ic_level213_r2_i2_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i2_3, R.drawable.ic_level213_r2_i2_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i2_4, R.drawable.ic_level213_r2_i2_4));
        stage2Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i3_1, R.drawable.ic_level213_r2_i3_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i3_2, R.drawable.ic_level213_r2_i3_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i3_3, R.drawable.ic_level213_r2_i3_3));
        stage2Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i1_1, R.drawable.ic_level213_r2_i1_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i1_1, R.drawable.ic_level213_r2_i1_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i1_1, R.drawable.ic_level213_r2_i1_4));
        stage2Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i3_1, R.drawable.ic_level213_r2_i3_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i3_2, R.drawable.ic_level213_r2_i3_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i3_3, R.drawable.ic_level213_r2_i3_4));
        stage2Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i2_2, R.drawable.ic_level213_r2_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i2_3, R.drawable.ic_level213_r2_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r2_i2_4, R.drawable.ic_level213_r2_i2_1));
        stage2Sets.add(set);

        stage3Sets = new ArrayList<>();

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i1_1, R.drawable.ic_level213_r3_i1_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i1_2, R.drawable.ic_level213_r3_i1_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i1_3, R.drawable.ic_level213_r3_i1_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i1_4, R.drawable.ic_level213_r3_i1_4));
        stage3Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i2_1, R.drawable.ic_level213_r3_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i2_2, R.drawable.ic_level213_r3_i2_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i2_3, R.drawable.ic_level213_r3_i2_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i2_4, R.drawable.ic_level213_r3_i2_4));
        stage3Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i3_1, R.drawable.ic_level213_r3_i3_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i3_2, R.drawable.ic_level213_r3_i3_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i3_3, R.drawable.ic_level213_r3_i3_3));
        stage3Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i1_1, R.drawable.ic_level213_r3_i1_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i1_1, R.drawable.ic_level213_r3_i1_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i1_1, R.drawable.ic_level213_r3_i1_4));
        stage3Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i3_1, R.drawable.ic_level213_r3_i3_2));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i3_2, R.drawable.ic_level213_r3_i3_3));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i3_3, R.drawable.ic_level213_r3_i3_4));
        stage3Sets.add(set);

        set = new CardSet();
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i2_2, R.drawable.ic_level213_r3_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i2_3, R.drawable.ic_level213_r3_i2_1));
        set.addCard(new CardPair(R.drawable.ic_level213_r3_i2_4, R.drawable.ic_level213_r1_i2_1));
        stage3Sets.add(set);

        afterInitViews();
    }

    private void afterInitViews() {
    }

    /**
     * Moves to the next card and shows its two images and a counter such as "3 \ 5"; the doubled
     * backslash in the literal prints as one. Any exception, for example when no pair is stored
     * under the new index, is swallowed and the previous images stay on screen.
     */
    private void showNextCard() {
        try {
            roundIndex++;
            CardPair pair = cardsByRound.get(roundIndex);
            leftImage.setImageResource(pair.firstDrawable);
            rightImage.setImageResource(pair.secondDrawable);
            currentItemText.setText(roundIndex + " \\ " + roundCount);
        } catch (Throwable e) { }
    }

    /**
     * Prepares the round after currentRound by resetting the card counter, filling cardsByRound,
     * picking the header, rule and time limit, and clearing the failure state. It neither starts
     * the timer nor clears roundEnded; startTimer does both, so after a finished round taps stay
     * ignored until nextRound runs.
     */
    private void setupRound()
    {
        // restartRound(true) decrements currentRound first, so this increment replays the same
        // round.
        currentRound++;
        roundIndex = 0;
        cardsByRound.clear();
        tapToContinueTextView.setText("");
        // Every round has five cards, which fixes the five picks below and the keys 1..5.
        roundCount = 5;
        if (currentRound == 1)
        {
            // Shuffling the list of sets before taking positions 0..4 decides which five sets
            // appear and in what order; each set then yields one random pair.
            Collections.shuffle(stage1Sets);
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = stage1TimeLimit;
            // Keys start at 1 because showNextCard increments roundIndex before reading, so the
            // first card shown is key 1.
            for (int i = 1; i < (roundCount + 1); i++) {
                cardsByRound.put(i, pickStage1Pair(i-1));
            }

        } else if (currentRound == 2)
        {
            Collections.shuffle(stage2Sets);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = stage2TimeLimit;
            for (int i = 1; i < (roundCount + 1); i++) {
                cardsByRound.put(i, pickStage2Pair(i-1));
            }
        }
        else if (currentRound == 3)
        {
            Collections.shuffle(stage3Sets);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = stage3TimeLimit;
            for (int i = 1; i < (roundCount + 1); i++) {
                cardsByRound.put(i, pickStage3Pair(i-1));
            }
        }
        else
        {
            // Round 4, and any later value of currentRound, mixes stages: all three lists are
            // shuffled, then each card draws from a random stage at position i-1, so no position
            // repeats within the round.
            Collections.shuffle(stage1Sets);
            Collections.shuffle(stage2Sets);
            Collections.shuffle(stage3Sets);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = stage4TimeLimit;
            for (int i = 1; i < (roundCount + 1); i++)
            {
                // nextInt(3) yields 0, 1 or 2, choosing stage 3, stage 1 or stage 2; in this round
                // the number of matching cards is not fixed and can be anything from zero to five.
                int nextInt = random.nextInt(3);
                if (nextInt == 0)
                    cardsByRound.put(i, pickStage3Pair(i - 1));
                else if (nextInt == 1)
                    cardsByRound.put(i, pickStage1Pair(i - 1));
                else if (nextInt == 2)
                    cardsByRound.put(i, pickStage2Pair(i - 1));
                else
                    cardsByRound.put(i, pickStage3Pair(i - 1));
            }
        }
        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();

        // Clears the answer lock and hides the wrong marker left by a failed attempt; setting
        // tapToContinueReady false keeps a tap during the round message from opening the fail
        // screen.
        isBusy = false;
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueReady = false;
    }

    /**
     * Moves a view left by one full parent width in 200 ms, speeding up; fillAfter keeps it off
     * screen until the slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation()
    {
        Animation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0
        );
        translate.setRepeatCount(0);
        translate.setDuration(200);
        translate.setFillAfter(true);

        translate.setInterpolator(new AccelerateInterpolator());

        return translate;
    }

    /**
     * Brings a view from one parent width to the right back to its place in 250 ms, slowing down
     * at the end; fillAfter holds the final position.
     */
    public Animation createSlideInAnimation()
    {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;

    }

    /**
     * Reports the failure to the callback with the time-up text when the timer ran out and with
     * the wrong-answer text otherwise. It then resets timedOut so the next attempt defaults to a
     * wrong answer, and returns early when the fragment is no longer added.
     */
    private void showFailScreen()
    {
        try
        {
            if (!isAdded())
                return;
            if (timedOut)
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        "",
                        getRoundText()
                );
            else
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            timedOut = false;
        } catch (Throwable e)
        {
            Logger.logException(e, "Level4Fragment setFailedScreen");
        }
    }

    /**
     * Becomes true only after the tap-to-continue text has started its drop-out animation; until
     * then taps after a failure do nothing.
     */
    private boolean tapToContinueReady;
    /**
     * Set by the timer's UI-thread callback when time runs out; showFailScreen reads and clears
     * it.
     */
    private boolean timedOut;

    /**
     * Slides the current card out and the next one in. Four views move together, but only the
     * extra animation on textView has listeners: the end of its slide-out swaps the images through
     * showNextCard while they are off screen, and the end of its slide-in clears isBusy, so taps
     * stay blocked for about 450 ms.
     */
    private void animateNextCard()
    {
        cardLayout.startAnimation(createSlideOutAnimation());
        leftImage.startAnimation(createSlideOutAnimation());
        rightImage.startAnimation(createSlideOutAnimation());

        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation a)
            {
                // The images change here, after the old card has left, so the new pair is never
                // visible before it slides in.
                showNextCard();
                cardLayout.startAnimation(createSlideInAnimation());
                leftImage.startAnimation(createSlideInAnimation());
                rightImage.startAnimation(createSlideInAnimation());

                final Animation animationset = createSlideInAnimation();
                animationset.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        isBusy = false;
                    }
                });

                textView.startAnimation(animationset);
            }

        });

        textView.startAnimation(animation);
    }

    /**
     * Counts ticks from startTicks toward maxTime, which setupRound must already have set. Each
     * run increments elapsedTicks and moves the progress bar on the timer thread; at maxTime the
     * timer stops itself and, on the UI thread, ends the round as a failure through
     * showTapToContinue and marks timedOut.
     */
    private void startTimer(int startTicks)
    {
        // Clearing roundEnded here reopens the answer branch of onClick after setupRound.
        isBusy = false;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Cancelling first keeps a single timer ticking, so elapsedTicks is not advanced twice per
        // interval.
        if (timer != null)
            timer.cancel();
        (timer = new Timer()).scheduleAtFixedRate(new TimerTask()
        {
            @Override
            public void run()
            {
                try
                {
                    // cancel() only stops later runs, so this run returns at once.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    // elapsedTicks is also the score: onClick stores it when the fifth card is
                    // answered, so fewer ticks means a faster round.
                    int ticks = ++elapsedTicks;
                    progressBar.setProgress(ticks);
                    if (elapsedTicks >= maxTime)
                    {
                        cancel();
                        if (!roundEnded)
                        {
                            // Shrinking the max to 1 and stepping the progress to 1 and then to 0
                            // leaves the bar drawn empty once time is up.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            // Without an activity there is no UI thread to post to, so no time-out
                            // screen is shown.
                            if (activity == null)
                            {
                                cancel();
                            } else
                            {
                                activity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // Checked again on the UI thread because a correct last
                                        // answer in onClick may have ended the round after this
                                        // tick was posted.
                                        if (!roundEnded)
                                        {
                                            showTapToContinue();
                                            timedOut = true;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e)
                {
                    Logger.logException(e, "Exception in startTimer");
                }
            }
        }, 0L, tickInterval);
    }

    /**
     * Prepares the next round and asks the callback to show its header, rule, continue text and
     * round text after delay; the timer does not run until nextRound.
     */
    @Override
    public void startRound()
    {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts the round's clock at zero, shows card 1 and slides all views in. Because startTimer
     * resets roundEnded and isBusy, answers are accepted from this point.
     */
    @Override
    public void nextRound()
    {
        try
        {
            startTimer(0);
            showNextCard();

            tapToContinueReady = false;
            cardLayout.startAnimation(createSlideInAnimation());
            textView.startAnimation(createSlideInAnimation());
            leftImage.startAnimation(createSlideInAnimation());
            rightImage.startAnimation(createSlideInAnimation());
            isBusy = false;
        } catch (Throwable e)
        {
            Logger.reportException(e, "Exception in nextRound in Level40Fragment", true);
        }
    }

    /**
     * Stores 65% of the current round's limit as its score, as if the round had been finished in
     * that time. If all four rounds are passed this way, the total is at most 0.65 of the summed
     * limits, below the 0.70 cut in calculateStars, which gives five stars.
     */
    @Override
    public void passRoundWithMaximum()
    {
        try
        {
            if (roundScores != null)
            {
                if (currentRound == 1)
                    roundScores.put(1, (int) (stage1TimeLimit * 0.65));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (stage2TimeLimit * 0.65));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (stage3TimeLimit * 0.65));
                else
                    roundScores.put(4, (int) (stage4TimeLimit * 0.65));
            }
        } catch (Throwable e)
        {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    /**
     * With tryAgain the round counter steps back by one so startRound replays the same round;
     * otherwise it goes to zero so play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain)
    {
        try
        {
            if (tryAgain)
            {
                currentRound--;
            } else
            {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e)
        {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Frees the views and drops the callback; roundEnded also keeps a tick that is already running
     * from posting the time-out screen.
     */
    @Override
    public void onRelease()
    {
        releaseViews();
        callback = null;
        roundEnded = true;
        try
        {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable e)
        {
        }
    }

    /**
     * Takes the host as the callback when it implements GameCallback, keeping any callback already
     * set.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback)
        {
            callback = (GameCallback) context;
        }
    }

    /**
     * The deprecated overload covers platforms that call only onAttach(Activity); when both
     * overloads run, the null check keeps the first assignment.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
        {
            callback = (GameCallback) activity;
        }
    }

    /**
     * Taps come from the true card, the false card and rootView. After a failure any of them opens
     * the fail screen once tapToContinueReady is set; during play only the two cards count, and
     * isBusy blocks a second answer until the current one is handled.
     */
    @Override
    public void onClick(View view)
    {
        try
        {
            if (!isAdded())
                return;
            if (roundEnded)
            {
                if (tapToContinueReady)
                    showFailScreen();
            } else if (!isBusy)
            {
                isBusy = true;
                boolean correct = false;
                if (view.getId() == R.id.true_card_view) {
                    // The true card is right for a matching pair and the false card for a
                    // mismatched one.
                    correct = cardsByRound.get(roundIndex).isMatch;
                } else if (view.getId() == R.id.false_card_view) {
                    correct = !cardsByRound.get(roundIndex).isMatch;
                } else {
                    // A tap on rootView or any other view is not an answer, so the lock is
                    // released at once.
                    isBusy = false;
                    return;
                }

                // Only a correct answer moves on to the next card or round
                if (correct) {
                    // roundIndex equals roundCount only on the fifth card, so a correct answer
                    // there ends the round instead of sliding in another card.
                    if (roundIndex == roundCount) {
                        roundEnded = true;
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);
                        // After the last of totalRounds the stars are computed from all stored
                        // scores; otherwise the next round is prepared and its message shown, with
                        // roundEnded left true so taps wait for nextRound.
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    } else {
                        animateNextCard();
                    }
                } else {
                    // A wrong answer stops the clock and ends the round; isBusy stays set, and the
                    // roundEnded flag set by showTapToContinue sends later taps to the fail path.
                    timer.cancel();
                    showTapToContinue();
                }
            }
        } catch (Throwable e)
        {
            Logger.logException(e, "onClick Level4Fragment");
        }
    }

    @Override
    public void onLevelStop()
    {
        super.onLevelStop();
    }

    /**
     * Builds the view and card data only on the first call; later calls reuse rootView and only
     * reset the progress bar and reapply the arguments. rootView also listens for taps, so a tap
     * anywhere can continue after a failure.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (rootView == null)
        {
            initScores();
            levelNumber = 229;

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
     * Compares the summed round scores with the summed limits. Both are in ticks, so the cuts work
     * out in time: the limits total 87 s, so five stars need under about 60.9 s in all, four under
     * 65.25 s, three under 73.95 s, two under 82.65 s, and anything slower gets one star. A score
     * must be stored for each of rounds 1 to 4.
     */
    @Override
    public void calculateStars()
    {
        int maxScore = stage1TimeLimit + stage2TimeLimit + stage3TimeLimit + stage4TimeLimit;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (score < (0.70 * maxScore))
        {
            starCount = 5;
        } else if (score < (0.75 * maxScore))
        {
            starCount = 4;
        } else if (score < (0.85 * maxScore))
        {
            starCount = 3;
        } else if (score < (0.95 * maxScore))
        {
            starCount = 2;
        }
    }

    /**
     * Below five stars the player gets the be-faster message; a five-star result returns null.
     */
    @Override
    public String getExtraMessage()
    {
        if (starCount < 5)
            return getBeFasterMessage();
        return null;
    }

    /**
     * Pausing mid-level counts as a failure and is reported through the callback, which must still
     * be set at this point.
     */
    @Override
    public void onPauseBlocked()
    {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Ends the round as a failure: roundEnded stops the timer at its next tick and turns later
     * taps into the fail path. Once the bounce from showWithBounce ends, the tap-to-continue text
     * drops in over 1.5 s and tapToContinueReady is set, so the player cannot skip the failure
     * before then.
     */
    private void showTapToContinue()
    {
        try
        {
            if (!isAdded())
                return;
            roundEnded = true;
            // wrongView is raised above the card views so they cannot cover it.
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener()
            {
                @Override
                public void onAnimationEnd(Animator a)
                {
                    try
                    {
                        if (!isAdded())
                            return;
                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder animationDropout = AnimationHelper.with(AnimationType.DropOut);
                        animationDropout.duration(1500L);
                        animationDropout.playOn(tapToContinueTextView);
                        // If the fragment lost its activity during the animation, the flag stays
                        // false and no tap opens the fail screen.
                        if (getActivity() == null)
                        {
                            tapToContinueReady = false;
                            return;
                        }
                        tapToContinueReady = true;
                    } catch (Throwable th)
                    {
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e)
        {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }

    }
}
