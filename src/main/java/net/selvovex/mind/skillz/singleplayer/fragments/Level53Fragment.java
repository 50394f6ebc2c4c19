/*
 * Runs a five-round memory level. Each round shows some numbers on front cards, then shows
 * shuffled back cards holding those numbers plus one new number, and the player must tap the new
 * one before the timer runs out. startRound advances the round counter and shows the rule message,
 * and nextRound draws the numbers and starts the memorize timer. Either that timer or a tap moves
 * to the tap phase through a slide animation. A correct tap records the elapsed ticks as the round
 * score, while a wrong tap or timeout arms the failure screen. The background Timer and the click
 * handler share roundEnded, inMemorizePhase and elapsedTicks to pick which path runs.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level53Fragment extends BaseLevelFragment implements View.OnClickListener {

    private List<CardView> frontCards;
    private List<CardView> backCards;
    private List<String> wordList;
    private List<String> numberPool;
    /**
     * Holds the numbers shown for memorizing; populateCards then appends correctChoice and
     * shuffles, so afterwards it is the back-card order.
     */
    private List<String> shownChoices;
    /**
     * The back card holding correctChoice, found by populateCards and painted green when the round
     * is lost.
     */
    private CardView correctCard;
    /**
     * The one number that appears only on the back cards; tapping its card wins the round.
     */
    private String correctChoice;
    private View firstLayout;
    private View secondLayout;
    private TextView memorizeTitle;
    private TextView tapTitle;
    /**
     * Ticks the progress bar; replaced on each startProgressTimer call and cancelled when a round
     * ends or the level stops.
     */
    private Timer pageTimer;
    /**
     * Set on the first card tap of a tap phase so later taps in the same round are ignored;
     * cleared by advanceRound.
     */
    private boolean cardTapped;
    /**
     * False while the front cards are being memorized and true from the moment showTapPhase
     * starts; onClick and the timer both branch on it.
     */
    private boolean inMemorizePhase;
    /**
     * Set when the tap-phase timer expires, so showFailedScreen picks the time-up message.
     */
    private boolean timedOut;
    /**
     * Becomes true only after the wrong-answer animation ends with an attached activity; until
     * then taps after a lost round do nothing.
     */
    private boolean failureReady;
    private TextView tapToContinueTextView;

    // Round durations (ms = value * tickInterval)
    private final int roundOneTime   = 14000 / tickInterval;
    private final int roundTwoTime   = 15000 / tickInterval;
    private final int roundThreeTime = 16000 / tickInterval;
    private final int roundFourTime  = 18000 / tickInterval;
    private final int roundFiveTime  = 20000 / tickInterval;

    /**
     * Fills the front cards with the memorize numbers and the back cards with those numbers plus
     * correctChoice, hiding unused cards out of the eleven in each set. With five choices in round
     * one, front cards 0 to 4 show and 5 to 10 are gone, while back cards 0 to 5 show. It also
     * records which back card holds correctChoice, so it must run after nextRound has set both
     * shownChoices and correctChoice.
     */
    private void populateCards() {
        // Taken before correctChoice is appended, so the back loop below shows choiceCount + 1
        // cards.
        int choiceCount = shownChoices.size();
        int frontCount = frontCards.size();

        // Fill front cards
        for (int i = 0; i < frontCount; i++) {
            CardView card = frontCards.get(i);
            card.setCardBackgroundColor(AppUtils.ColorUtils.lightAccent);
            if (i < choiceCount) {
                card.setVisibility(View.VISIBLE);
                ((TextView) card.getChildAt(0)).setText(shownChoices.get(i));
            } else {
                card.setVisibility(View.GONE);
            }
        }

        // Add correct answer and shuffle
        shownChoices.add(correctChoice);
        Collections.shuffle(shownChoices);

        // Ensure correct answer is not first (up to 2 re-shuffles)
        if (shownChoices.get(0).equals(correctChoice)) {
            Collections.shuffle(shownChoices);
            if (shownChoices.get(0).equals(correctChoice)) {
                Collections.shuffle(shownChoices);
            }
        }

        // Populate back cards
        for (int i = 0; i < frontCount; i++) {
            CardView card = backCards.get(i);
            if (i < choiceCount + 1) {
                card.setVisibility(View.VISIBLE);
                card.setCardBackgroundColor(AppUtils.ColorUtils.lightAccent);
                ((TextView) card.getChildAt(0)).setText(shownChoices.get(i));
                // All values in a round are distinct, so exactly one back card matches.
                if (shownChoices.get(i).equals(correctChoice)) {
                    correctCard = card;
                }
            } else {
                card.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reached from onClick once failureReady is set; stops the timer and hands the failure header,
     * reason and round label to the callback.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            pageTimer.cancel();
            headerText = getString(R.string.you_failed_upper);
            // A timeout takes priority over the wrong-answer message. Every round shows numbers.
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
            } else {
                ruleText = getString(R.string.level53_failed_number);
            }
            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "setFailedScreen Level53Fragment");
        }
    }

    /**
     * Shows the front-card layout with the memorize title and hides the tap layout, undoing the
     * previous round's switch to the tap phase.
     */
    private void showMemorizePrompt() {
        tapTitle.setText(null);
        memorizeTitle.setText(getString(R.string.level53_memorize_the_numbers));
        firstLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the flag at once so further taps count as card choices, while the layout swap and the
     * new timer wait for the slide-out animation to end. The timer restarts at tick zero, so the
     * round score covers only the tap phase.
     */
    private void showTapPhase() {
        inMemorizePhase = true;
        Animation exitAnim = AnimationFactory.slideOutToLeft();
        exitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                memorizeTitle.setText(null);
                tapTitle.setText(getString(R.string.level53_tap_the_number));
                firstLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                secondLayout.startAnimation(AnimationFactory.slideInFromRight());
                startProgressTimer(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        firstLayout.startAnimation(exitAnim);
    }

    /**
     * Starts a fixed-rate timer that adds one to elapsedTicks every tickInterval and mirrors it on
     * the progress bar. In the tap phase it first cuts maxTime to 70%, so 140 ticks become 98;
     * advanceRound resets maxTime, so each round is cut once. On expiry it starts the tap phase
     * from memorizing, or in the tap phase marks a timeout and runs the wrong-answer path.
     */
    private void startProgressTimer(int startTick) {
        if (inMemorizePhase) {
            maxTime = (int) (maxTime * 0.7);
        }
        elapsedTicks = startTick;
        progressBar.setMax(maxTime);
        progressBar.setProgress(elapsedTicks);
        roundEnded = false;
        // Cancels any earlier timer so two tasks never advance elapsedTicks together.
        if (pageTimer != null) pageTimer.cancel();
        pageTimer = new Timer();
        pageTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // This is how a correct tap, a loss or a release stops the task: it ends itself on
                // its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks = elapsedTicks + 1;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Sets the bar to full and then back to empty once time has run out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) { cancel(); return; }
                        // View changes and animations run on the main thread; roundEnded is
                        // checked again there because a tap may have ended the round in the
                        // meantime.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    if (inMemorizePhase) {
                                        timedOut = true;
                                        animateWrongAnswer();
                                    } else {
                                        showTapPhase();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as lost, both for wrong taps and timeouts. The correct back card turns green
     * and the wrong overlay bounces in. When the bounce finishes, the tap-to-continue prompt is
     * posted and failureReady is set, so the next tap opens the failure screen.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) return;
            correctCard.setCardBackgroundColor(AppUtils.ColorUtils.greenBg);
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() == null) failureReady = false;
                        else failureReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level53Fragment");
        }
    }

    /**
     * Looks up each view once after inflation and makes this fragment the click listener of all
     * cards and the root, so onClick receives taps anywhere in the level. Card text is read from
     * each card's first child, which must be a TextView.
     */
    private void bindViews() {
        random = new Random();
        wrongView = rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        AppUtils.TextViewUtils.applyAppTypeface(tapToContinueTextView);

        firstLayout = rootView.findViewById(R.id.first_layout);
        secondLayout = rootView.findViewById(R.id.second_layout);
        memorizeTitle = rootView.findViewById(R.id.title1_textView);
        tapTitle = rootView.findViewById(R.id.title2_textView);
        AppUtils.TextViewUtils.applyAppTypeface(memorizeTitle);
        AppUtils.TextViewUtils.applyAppTypeface(tapTitle);

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        shownChoices = new ArrayList<>();

        // Load word list from resources
        wordList = new ArrayList<>();
        String[] words = getResources().getStringArray(R.array.level53_list1);
        for (String w : words) wordList.add(w);

        // Load number pool from resources
        numberPool = new ArrayList<>();
        String[] numbers = getResources().getStringArray(R.array.level53_list2);
        for (String n : numbers) numberPool.add(n);

        // Bind 11 front cards
        frontCards = new ArrayList<>();
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst1));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst2));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst3));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst4));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst5));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst6));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst7));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst8));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst9));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst10));
        frontCards.add((CardView) rootView.findViewById(R.id.cardFirst11));
        for (CardView card : frontCards) {
            AppUtils.TextViewUtils.applyAppTypeface((TextView) card.getChildAt(0));
        }

        // Bind 11 back cards
        backCards = new ArrayList<>();
        backCards.add((CardView) rootView.findViewById(R.id.card1));
        backCards.add((CardView) rootView.findViewById(R.id.card2));
        backCards.add((CardView) rootView.findViewById(R.id.card3));
        backCards.add((CardView) rootView.findViewById(R.id.card4));
        backCards.add((CardView) rootView.findViewById(R.id.card5));
        backCards.add((CardView) rootView.findViewById(R.id.card6));
        backCards.add((CardView) rootView.findViewById(R.id.card7));
        backCards.add((CardView) rootView.findViewById(R.id.card8));
        backCards.add((CardView) rootView.findViewById(R.id.card9));
        backCards.add((CardView) rootView.findViewById(R.id.card10));
        backCards.add((CardView) rootView.findViewById(R.id.card11));
        for (CardView card : backCards) {
            AppUtils.TextViewUtils.applyAppTypeface((TextView) card.getChildAt(0));
            card.setOnClickListener(this);
        }
        for (CardView card : frontCards) {
            AppUtils.TextViewUtils.applyAppTypeface((TextView) card.getChildAt(0));
            card.setOnClickListener(this);
        }

        // Taps outside any card also reach onClick, which uses them to skip memorizing or to open
        // the failure screen.
        rootView.setOnClickListener(this);
    }

    /**
     * Moves to the next round and resets the per-round flags and the wrong-answer views. Rounds 1
     * to 4 each get their own time, and round 5 or any later number takes the last branch. Only
     * round 1 uses the level title as its header.
     */
    private void advanceRound() {
        currentRound++;
        timedOut = false;
        inMemorizePhase = false;
        cardTapped = false;
        failureReady = false;
        shownChoices.clear();
        tapToContinueTextView.setVisibility(View.GONE);
        wrongView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = roundOneTime;
            ruleText = getString(R.string.level53_rule_numbers);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTwoTime;
            ruleText = getString(R.string.level53_rule_numbers);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundThreeTime;
            ruleText = getString(R.string.level53_rule_numbers);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundFourTime;
            ruleText = getString(R.string.level53_rule_numbers);
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = roundFiveTime;
            ruleText = getString(R.string.level53_rule_numbers);
        }
        roundText = getRoundText();
        failureReady = false;
    }

    /**
     * A blocked pause is reported to the callback as a failed level.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better. Five stars need a total up to 40% of the
        // summed round times, four under 50%, three under 60%, two under 85%, and anything else
        // gets one. There must be a score for each of rounds 1 to 5.
        int maxScore = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime + roundFiveTime;
        // Example: if the round times sum to 830 ticks, five stars need a total of at most 332,
        // four under 415, three under 498 and two under 705.5.
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3)
                + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (totalScore <= 0.4 * maxScore) {
            starCount = 5;
        } else if (totalScore < 0.5 * maxScore) {
            starCount = 4;
        } else if (totalScore < 0.6 * maxScore) {
            starCount = 3;
        } else if (totalScore < 0.85 * maxScore) {
            starCount = 2;
        }
    }

    /**
     * With tryAgain the counter steps back one, so the increment in advanceRound replays the same
     * round: retrying round 3 sets 2 and advanceRound brings it back to 3. Otherwise it drops to 0
     * and the level restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound = currentRound - 1;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Advances state first so the message carries the new round's header, rule and round label.
     */
    @Override
    public void startRound() {
        advanceRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Shuffles a range of distinct values and takes the first n as memorize numbers and the next
     * one as correctChoice, so the correct value is never among the shown ones. The ranges are 1
     * to 19 with five shown, 100 to 149 with six, 500 to 599 with six, 1000 to 1495 in steps of
     * five with seven, and 10000 to 10499 with eight. It then fills the cards, shows the memorize
     * layout and starts the memorize timer at tick zero.
     */
    @Override
    public void nextRound() {
        shownChoices.clear();
        if (currentRound == 1) {
            List<String> numberRange = new ArrayList<>();
            for (int i = 1; i < 20; i++) numberRange.add(String.valueOf(i));
            Collections.shuffle(numberRange);
            for (int i = 0; i < 5; i++) shownChoices.add(numberRange.get(i));
            correctChoice = numberRange.get(5);
        } else if (currentRound == 2) {
            List<String> numberRange = new ArrayList<>();
            for (int i = 100; i < 150; i++) numberRange.add(String.valueOf(i));
            Collections.shuffle(numberRange);
            for (int i = 0; i < 6; i++) shownChoices.add(numberRange.get(i));
            correctChoice = numberRange.get(6);
        } else if (currentRound == 3) {
            List<String> numberRange = new ArrayList<>();
            for (int i = 500; i < 600; i++) numberRange.add(String.valueOf(i));
            Collections.shuffle(numberRange);
            for (int i = 0; i < 6; i++) shownChoices.add(numberRange.get(i));
            correctChoice = numberRange.get(6);
        } else if (currentRound == 4) {
            List<String> numberRange = new ArrayList<>();
            for (int i = 1000; i < 1500; i += 5) numberRange.add(String.valueOf(i));
            Collections.shuffle(numberRange);
            for (int i = 0; i < 7; i++) shownChoices.add(numberRange.get(i));
            correctChoice = numberRange.get(7);
        } else {
            List<String> numberRange = new ArrayList<>();
            for (int i = 10000; i < 10500; i++) numberRange.add(String.valueOf(i));
            Collections.shuffle(numberRange);
            for (int i = 0; i < 8; i++) shownChoices.add(numberRange.get(i));
            correctChoice = numberRange.get(8);
        }
        populateCards();
        showMemorizePrompt();
        startProgressTimer(0);
    }

    /**
     * Records 40% of the round's time as its score, the best band in calculateStars. Because the
     * cast truncates, if every round is recorded this way the total stays at most 40% of the
     * summed round times and gives five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundOneTime * 0.4));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTwoTime * 0.4));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (roundThreeTime * 0.4));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (roundFourTime * 0.4));
                } else {
                    roundScores.put(currentRound, (int) (roundFiveTime * 0.4));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level53Fragment");
            } catch (Throwable t1) {
                Logger.logException(t1, "Exception in passRoundWithMaximum in Level53Fragment");
            }
        }
    }

    /**
     * roundEnded is set so a running timer task cancels itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // pageTimer is null until the first round's timer has started, hence the check.
        if (pageTimer != null) pageTimer.cancel();
    }

    /**
     * Routes each tap by round state. After a lost round it opens the failure screen once
     * failureReady is set. While memorizing, any tap skips to the tap phase, and in the tap phase
     * only the first card tap is judged. A correct tap stores the tap-phase ticks as the round
     * score, where lower is better. A wrong tap ends the round through animateWrongAnswer, shakes
     * the tapped card and turns it red.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded() || !ClickThrottle.isIntervalElapsed()) return;

            if (roundEnded) {
                if (failureReady) showFailedScreen();
                return;
            }

            if (!inMemorizePhase) {
                pageTimer.cancel();
                showTapPhase();
                return;
            }

            if (view instanceof CardView && !cardTapped) {
                cardTapped = true;
                CharSequence tappedValue = ((TextView) ((CardView) view).getChildAt(0)).getText();
                if (tappedValue.equals(correctChoice)) {
                    roundEnded = true;
                    pageTimer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    // After the last round the stars come from all five scores; otherwise
                    // startRound shows the next round's message.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    pageTimer.cancel();
                    animateWrongAnswer();
                    AnimationHelper.AnimationBuilder shakeBuilder = AnimationHelper.with(AnimationType.Shake);
                    shakeBuilder.duration(1000);
                    shakeBuilder.playOn(view);
                    final CardView tappedCard = (CardView) view;
                    // Posted to the view's queue, so the colour change runs after this click
                    // handler has returned.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            tappedCard.setCardBackgroundColor(AppUtils.ColorUtils.getColor(R.color.red_dark));
                        }
                    });
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level53Fragment");
        }
    }

    /**
     * Builds the view and the level state only the first time. When the view is requested again,
     * the same rootView and round state are reused, and only the progress bar reset and argument
     * handling run again. totalRounds set here is what onClick compares with currentRound to find
     * the last round.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 217;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level53, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

}
