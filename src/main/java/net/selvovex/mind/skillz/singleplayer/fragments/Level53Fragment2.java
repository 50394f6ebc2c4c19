/*
 * Runs a five-round memory level: each round shows a set of words or numbers to memorize, then a
 * reshuffled grid holding one new item, and the player must tap that new item. Each round runs
 * startRound, then nextRound, then populateCards, then the memorize phase. A first Timer drives
 * the memorize phase, and when it expires or the player taps, startTapPhase fades in the answer
 * grid and starts a second, shorter Timer. A correct tap stores the elapsed ticks as the round
 * score and either starts the next round or, after the fifth, computes stars. A wrong tap or a
 * timeout marks the correct card, and the following tap opens the failure screen; the timer
 * thread, click handler and animation callbacks coordinate through the shared roundEnded,
 * answerPhase, canFinish and timeUp flags.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level53Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    private TextView title1TextView;
    private TextView title2TextView;
    private TextView tapToContinueTextView;
    /**
     * The eleven cards of the memorize layout; only the first choices.size() are made visible in a
     * round.
     */
    private List<CardView> firstCards;
    /**
     * The eleven cards of the tap layout; one more card than in the memorize phase is shown,
     * because the answer is added.
     */
    private List<CardView> cards;
    /**
     * Items for the current round: first the memorized items, then, once populateCards adds the
     * answer and shuffles, the tap grid's contents.
     */
    private List<String> choices;
    private List<String> words;
    private List<String> numbers;
    private View firstLayout, secondLayout;
    /**
     * Set by the first card tap in the answer phase, so later taps in the same round are ignored.
     */
    private boolean answered;
    /**
     * True only once the wrong-answer bounce has finished; until then, taps after a failure are
     * ignored instead of opening the failure screen.
     */
    private boolean canFinish;
    /**
     * The one item shown in the tap grid that was not in the memorize set.
     */
    private String answer;

    /**
     * The tap-grid card showing the answer, turned green when the player fails.
     */
    private CardView correctCard;
    /**
     * False while items are being memorized, true from the start of the fade-out into the tap
     * grid.
     */
    private boolean answerPhase;
    /**
     * Set when the tap-phase timer runs out, so the failure screen shows the time-up text instead
     * of the wrong-pick text.
     */
    private boolean timeUp;
    /**
     * Round limits are counted in timer ticks, not milliseconds, so elapsedTicks can be compared
     * with them directly.
     */
    private final int roundTime1 = 14000 / tickInterval;
    private final int roundTime2 = 15000 / tickInterval;
    private final int roundTime3 = 16000 / tickInterval;
    private final int roundTime4 = 18000 / tickInterval;
    private final int roundTime5 = 20000 / tickInterval;

    private Timer countdownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views and word lists are built only once, so a recreated view reuses the same root
        // and keeps the round state; the progress bar is reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 53;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level53, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        random = new Random();
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        TextViewUtils.applyAppTypeface(tapToContinueTextView);
        firstLayout = rootView.findViewById(R.id.first_layout);
        secondLayout = rootView.findViewById(R.id.second_layout);
        title1TextView = rootView.findViewById(R.id.title1_textView);
        TextViewUtils.applyAppTypeface(title1TextView);
        title2TextView = rootView.findViewById(R.id.title2_textView);
        TextViewUtils.applyAppTypeface(title2TextView);
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        choices = new ArrayList<>();
        words = new ArrayList<>();
        // Words and numbers come from two string arrays; a round draws from the front of a freshly
        // shuffled copy, so each array needs at least eight entries for the item counts used in
        // nextRound.
        String[] wordArray = getResources().getStringArray(R.array.level53_list1);
        for (String word : wordArray) words.add(word);

        numbers = new ArrayList<>();
        String[] numberArray = getResources().getStringArray(R.array.level53_list2);
        for (String number : numberArray) numbers.add(number);

        firstCards = new ArrayList<>();
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst1));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst2));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst3));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst4));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst5));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst6));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst7));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst8));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst9));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst10));
        firstCards.add((CardView) rootView.findViewById(R.id.cardFirst11));
        for (CardView cardFirst : firstCards) {
            TextViewUtils.applyAppTypeface((TextView) cardFirst.getChildAt(0));
        }

        cards = new ArrayList<>();
        cards.add((CardView) rootView.findViewById(R.id.card1));
        cards.add((CardView) rootView.findViewById(R.id.card2));
        cards.add((CardView) rootView.findViewById(R.id.card3));
        cards.add((CardView) rootView.findViewById(R.id.card4));
        cards.add((CardView) rootView.findViewById(R.id.card5));
        cards.add((CardView) rootView.findViewById(R.id.card6));
        cards.add((CardView) rootView.findViewById(R.id.card7));
        cards.add((CardView) rootView.findViewById(R.id.card8));
        cards.add((CardView) rootView.findViewById(R.id.card9));
        cards.add((CardView) rootView.findViewById(R.id.card10));
        cards.add((CardView) rootView.findViewById(R.id.card11));
        for (CardView card : cards) {
            TextViewUtils.applyAppTypeface((TextView) card.getChildAt(0));
            card.setOnClickListener(this);
        }
        // Memorize cards also get the click listener, so tapping one skips the rest of the
        // memorize time.
        for (CardView cardFirst : firstCards) {
            TextViewUtils.applyAppTypeface((TextView) cardFirst.getChildAt(0));
            cardFirst.setOnClickListener(this);
        }

        // Tapping anywhere on the background also reaches onClick, so the memorize phase can be
        // ended early and the failure screen reached after a wrong pick.
        rootView.setOnClickListener(this);
    }

    private void setupRound() {
        // Incrementing here is what moves play forward; restartRound lowers currentRound first
        // when a round is retried, so the same round number comes back.
        ++currentRound;
        timeUp = false;
        answerPhase = false;
        answered = false;
        canFinish = false;
        choices.clear();
        tapToContinueTextView.setVisibility(View.GONE);
        wrongView.setVisibility(View.INVISIBLE);
        // Rounds 1, 3 and 5 use the word rule text and rounds 2 and 4 the number rule text, while
        // the time limit grows from roundTime1 to roundTime5.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = roundTime1;
            ruleText = getString(R.string.level53_rule_words);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTime2;
            ruleText = getString(R.string.level53_rule_numbers);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTime3;
            ruleText = getString(R.string.level53_rule_words);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTime4;
            ruleText = getString(R.string.level53_rule_numbers);
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTime5;
            ruleText = getString(R.string.level53_rule_words);
        }

        roundText = getRoundText();
        canFinish = false;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing counts as a failed attempt in this level.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // For example, with a 100 ms tick the limits add up to 140+150+160+180+200 = 830 ticks, so
        // 332 or fewer ticks earn 5 stars and 706 or more leave 1.
        int totalLimit = roundTime1 + roundTime2 + roundTime3 + roundTime4 + roundTime5;
        // Each round score must be present for rounds 1 to 5, because a missing entry would fail
        // when it is unboxed.
        int totalTicks = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);

        starCount = 1;
        // Scores are elapsed ticks, so fewer ticks earn more stars. Up to 40% of the summed round
        // times gives 5 stars; 85% or more leaves the minimum of 1.
        if (totalTicks <= totalLimit * 0.4)
            starCount = 5;
        else if (totalTicks < totalLimit * 0.5)
            starCount = 4;
        else if (totalTicks < totalLimit * 0.6)
            starCount = 3;
        else if (totalTicks < totalLimit * 0.85)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Retrying keeps the current round by stepping back one, because setupRound steps
            // forward again; a full restart sets it to 0 so play resumes at round 1.
            if (tryAgain)
                --currentRound;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        // Only sets up state and shows the rule message; the items and the timer are started in
        // nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Item counts per round are 4 words, 5 numbers, 6 words, 6 numbers, then 7 mixed; the
        // answer is always the next entry in the shuffled list, so it is never among the memorized
        // items from that same list.
        choices.clear();

        if (currentRound == 1) {
            Collections.shuffle(words);
            for (int i = 0; i < 4; i++) {
                choices.add(words.get(i));
            }
            answer = words.get(4);
        } else if (currentRound == 2) {
            Collections.shuffle(numbers);
            for (int i = 0; i < 5; i++) {
                choices.add(numbers.get(i));
            }
            answer = numbers.get(5);
        } else if (currentRound == 3) {
            Collections.shuffle(words);
            for (int i = 0; i < 6; i++) {
                choices.add(words.get(i));
            }
            answer = words.get(6);
        } else if (currentRound == 4) {
            Collections.shuffle(numbers);
            for (int i = 0; i < 6; i++) {
                choices.add(numbers.get(i));
            }
            answer = numbers.get(6);
        } else {
            // Both lists are shuffled and index i picks from one or the other at random, so the
            // last round mixes words and numbers in both the memorized set and the answer.
            Collections.shuffle(words);
            Collections.shuffle(numbers);
            for (int i = 0; i < 7; i++) {
                if (random.nextBoolean())
                    choices.add(words.get(i));
                else
                    choices.add(numbers.get(i));
            }

            if (random.nextBoolean())
                answer = words.get(7);
            else
                answer = numbers.get(7);
        }

        // Order matters here: populateCards fills the memorize cards before it adds the answer to
        // choices.
        populateCards();

        showMemorizePhase();

        // Starts the memorize-phase countdown at zero; answerPhase is false here, so the full
        // round limit is used.
        startTimer(0);
    }

    private void populateCards() {
        // Saved before the answer is added, so numberOfCards counts only the memorized items.
        int numberOfCards = choices.size();
        int cardCount = firstCards.size();
        for (int i = 0; i < cardCount; i++) {
            CardView card = firstCards.get(i);
            card.setCardBackgroundColor(ColorUtils.lightAccent);
            // For example, in round 3 with six choices, memorize cards 0 to 5 are shown and cards
            // 6 to 10 are hidden.
            if ((i) < (numberOfCards)) {
                card.setVisibility(View.VISIBLE);

                ((TextView) card.getChildAt(0)).setText(choices.get(i));
            } else {
                card.setVisibility(View.GONE);
            }
        }


        choices.add(answer);
        // reshuffle a few times so the new item is rarely in the first position
        Collections.shuffle(choices);
        // The answer ends up first only if all three shuffles put it there; this is not a strict
        // rule, and a small chance of it remains.
        if (choices.get(0).equals(answer)) {
            Collections.shuffle(choices);
            if (choices.get(0).equals(answer)) {
                Collections.shuffle(choices);
            }
        }
        // The loop runs over cardCount, the memorize card count, which equals the eleven tap
        // cards; numberOfCards + 1 cards are filled, such as 7 in round 3.
        for (int i = 0; i < cardCount; i++) {
            CardView card = cards.get(i);
            if ((i) < (numberOfCards + 1)) {
                card.setVisibility(View.VISIBLE);
                card.setCardBackgroundColor(ColorUtils.lightAccent);
                ((TextView) card.getChildAt(0)).setText(choices.get(i));
                // Matching is done on text, so correctCard is the card whose label equals the
                // answer string.
                if (choices.get(i).equals(answer))
                    correctCard = card;
            } else {
                card.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Records a score of 40% of the round's tick limit, which is exactly the five-star share used
     * by calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }
            if (currentRound == 1) {
                // For example, a 140-tick limit stores (int) 56.0 = 56 ticks.
                roundScores.put(currentRound, (int) (roundTime1 * 0.4));
            } else if (currentRound == 2) {
                roundScores.put(currentRound, (int) (roundTime2 * 0.4));
            } else if (currentRound == 3) {
                roundScores.put(currentRound, (int) (roundTime3 * 0.4));
            } else if (currentRound == 4) {
                roundScores.put(currentRound, (int) (roundTime4 * 0.4));
            } else {
                roundScores.put(currentRound, (int) (roundTime5 * 0.4));
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level53Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level53Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // Setting roundEnded makes any running timer task cancel itself on its next tick.
        callback = null;

        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // The timer can still be null if the level stops before any round has started its
        // countdown.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            // Taps arriving too soon after the last accepted one are dropped.
            if (!ClickThrottle.isIntervalElapsed()) {
                return;
            }
            // After a correct pick the next round has not started its timer yet, and after a wrong
            // pick canFinish stays false until the bounce ends, so in both cases the tap is
            // ignored.
            if (roundEnded) {
                if (canFinish)
                    showFailedScreen();
                return;
            }

            // While items are being memorized, any tap, whether on the background or a card, ends
            // the memorize timer and switches to the tap grid.
            if (!answerPhase) {
                countdownTimer.cancel();
                startTapPhase();
                return;
            }

            // Only a card tap counts as an answer, and only the first one.
            if (!(v instanceof CardView) || answered) return;
            answered = true;
            TextView textView = (TextView) ((CardView) v).getChildAt(0);
            // The tapped card's label is compared with the answer string; on a match the elapsed
            // ticks become the round score, so a faster tap means a lower, better score.
            if (textView.getText().equals(answer)) {
                roundEnded = true;
                countdownTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                // On a miss the clicked card turns red and shakes while showWrongAnimation marks
                // the correct card green and ends the round.
                countdownTimer.cancel();
                showWrongAnimation();
                final CardView clickedCard = ((CardView) v);
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        clickedCard.setCardBackgroundColor(ColorUtils.getColor(R.color.red_dark));
                    }
                });
                AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                animationBuilder.duration(1000L);
                animationBuilder.playOn(v);
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level53Fragment");
        }
    }

    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            // Sets roundEnded so the timer task stops and later taps go to the failure branch of
            // onClick.
            correctCard.setCardBackgroundColor(ColorUtils.greenBg);

            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator anim) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // The prompt is posted first; canFinish is set only while the fragment
                        // still has an activity, and it lets the next tap open the failure screen.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            canFinish = false;
                            return;
                        }
                        canFinish = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level53Fragment");
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            countdownTimer.cancel();
            headerText = getString(R.string.you_failed_upper);
            // A timeout takes priority over the wrong-pick text; rounds 2 and 4 get the number
            // wording, and the others, including the mixed round 5, get the word wording.
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
            } else {
                if (currentRound == 2 || currentRound == 4)
                    ruleText = getString(R.string.level53_failed_number);
                else
                    ruleText = getString(R.string.level53_failed_word);
            }
            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "setFailedScreen Level53Fragment");
        }
    }

    private void showMemorizePhase() {
        // The memorize title goes in title1 and the tap title in title2, so the one not in use is
        // cleared.
        title2TextView.setText(null);
        if (currentRound == 2 || currentRound == 4)
            title1TextView.setText(getString(R.string.level53_memorize_the_numbers));
        else
            title1TextView.setText(getString(R.string.level53_memorize_the_words));
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
    }

    private void startTapPhase() {
        // Set before the fade starts, so taps during the fade are treated as answers and the timer
        // scaling in startTimer applies.
        answerPhase = true;

        Animation fadeOutAnimation = AnimationFactory.createFadeOutAnimation();
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                title1TextView.setText(null);
                if (currentRound == 2 || currentRound == 4)
                    title2TextView.setText(getString(R.string.level53_tap_the_number));
                else
                    title2TextView.setText(getString(R.string.level53_tap_the_word));
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);

                // The tap countdown starts only after the fade-out ends, so the fade time is not
                // counted against the player.
                secondLayout.startAnimation(AnimationFactory.createFadeInAnimation());

                startTimer(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        firstLayout.startAnimation(fadeOutAnimation);
    }


    private void startTimer(int startingCount) {
        // the tap phase gets 70% of the remaining round time
        if (answerPhase) {
            // This scales the round's full limit, not the ticks left over; with a 140-tick limit
            // the tap phase gets (int) 98.0 = 98 ticks, and setupRound restores the full limit for
            // the next round.
            maxTime = (int) (maxTime * 0.7);
        }
        // Both phases count from startingCount, and the value reached in the tap phase is what
        // onClick stores as the score.
        elapsedTicks = startingCount;
        progressBar.setMax(maxTime);
        progressBar.setProgress(startingCount);
        roundEnded = false;
        // Each call creates a new Timer, so the previous one is cancelled first.
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task checks the shared flags on every tick, so setting roundEnded or
                // stopping the level ends it without a direct cancel.
                if ((roundEnded) || (isStopped)) {
                    cancel();
                    return;
                }
                // This runs on the Timer's background thread, so the tick count and progress bar
                // are updated off the UI thread.
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Resets the bar to empty once time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        // The follow-up runs on the UI thread and checks roundEnded again, because
                        // a tap may have ended the round after this tick.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    // An expired memorize phase simply moves on to tapping, while
                                    // an expired tap phase counts as a failure.
                                    if (answerPhase) {
                                        timeUp = true;
                                        showWrongAnimation();
                                    } else {
                                        startTapPhase();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }, 0L, tickInterval);
    }
}
