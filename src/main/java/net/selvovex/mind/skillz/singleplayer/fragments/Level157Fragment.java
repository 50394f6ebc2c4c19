/*
 * A three-round tapping game in which twelve cards each show a sum or a difference, and the player
 * taps them in order of their values: ascending in rounds one and two, descending in round three.
 * setupRound shuffles the card list, labels each card and records each label's value in
 * cardNumbers. onClick looks up the tapped label, compares its value with nextNumber, and either
 * hides the card and steps by stepDelta or ends the round. A java.util.Timer started in startTimer
 * counts ticks into elapsedTicks and the progress bar. The tick count at the final correct tap
 * becomes the round score that calculateStars sums. startRound must run before nextRound, which
 * reveals the cards and starts the timer.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level157Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Replaced on each startTimer call, and cancelled on a wrong tap, at round end, on level stop
     * and on release.
     */
    private Timer timer;

    private ArrayList<TextView> cards;
    /**
     * Maps each card's label text to the value it evaluates to; onClick and showWrongAnswer find
     * cards only through their text.
     */
    private HashMap<String, Integer> cardNumbers;

    /**
     * Value that the next correct tap must have; moves by stepDelta after each correct tap that is
     * not the last.
     */
    private int nextNumber = 1;
    /**
     * Value of the final card; a correct tap on it ends the round.
     */
    private int lastNumber = 1;
    private TextView tapToContinueView;
    /**
     * +1 for ascending rounds, -1 for descending; onClick also uses its sign to spot already-taken
     * values.
     */
    private int stepDelta;
    /**
     * Set by setupRound and cleared on a wrong tap or round finish; onPauseBlocked restarts the
     * timer only while it is set.
     */
    private boolean timerActive;
    /**
     * Set once the wrong-answer animation ends, so the next tap on a card opens the failure screen
     * instead of being judged.
     */
    private boolean pendingFailure;

    /**
     * Per-round limits in timer ticks, so maxTime, the progress bar and the stored scores share
     * one unit; round one gets 5000 ms more than a plain minute.
     */
    private int timeLimit1 = (60000 + 5000) / tickInterval, timeLimit2 = (80000) / tickInterval, timeLimit3 = (100000) / tickInterval;

    /**
     * Shrinks the card to nothing around its centre in 120 ms. The text is cleared only if the
     * round has not changed, so a card relabelled by setupRound during the animation keeps its new
     * label.
     */
    private void hideCard(final TextView card) {
        final int hiddenRound = currentRound;
        Animation scale = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setFillBefore(false);
        scale.setDuration(120);
        scale.setInterpolator(new LinearInterpolator());
        scale.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (hiddenRound == currentRound) {
                    card.setText("");
                }
                ((CardView) card.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        card.startAnimation(scale);

    }

    /**
     * Freezes judging and marks the round ended, then colours green the card whose value was
     * expected so the player sees the right answer.
     */
    private void showWrongAnswer() {
        timerActive = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueView.bringToFront();

        int nextNumber = this.nextNumber;
        String tokenToGuess = "";
        // Values within a round are distinct (nextNumber plus or minus 0..11), so at most one key
        // matches.
        for (Map.Entry<String, Integer> e : cardNumbers.entrySet()) {
            if (e.getValue() == nextNumber) {
                tokenToGuess = e.getKey();
            }
        }

        for (TextView card : cards) {
            String txt = card.getText().toString();
            // The emptiness check keeps a card whose text was already cleared from matching when
            // no label was found.
            if (!txt.isEmpty() && txt.equals(tokenToGuess)) {
                card.setTextColor(ColorUtils.greenBg);
                break;
            }
        }

        // After the bounce, the prompt is posted and pendingFailure is set only while an activity
        // is attached, which routes the next tap to showWrongScreen.
        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (!isAdded()) return;
                    postTapToContinue(0);
                    if (getActivity() != null) {
                        pendingFailure = true;
                    } else {
                        pendingFailure = false;
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in onAnimationEnd");
                }
            }
        });

    }

    /**
     * Runs once per inflated root view: collects the twelve card views in layout order and makes
     * this fragment the click listener of each.
     */
    private void initViews() {
        cardNumbers = new HashMap<>();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTextColor(Color.WHITE);
        tapToContinueView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueView.setTypeface(AppPreferences.font);
        roundScores = new SparseArray<>(2);

        cards = new ArrayList<>(12);
        Random r = new Random();
        cards.add((TextView) rootView.findViewById(R.id.card1));
        cards.add((TextView) rootView.findViewById(R.id.card2));
        cards.add((TextView) rootView.findViewById(R.id.card3));
        cards.add((TextView) rootView.findViewById(R.id.card4));
        cards.add((TextView) rootView.findViewById(R.id.card5));
        cards.add((TextView) rootView.findViewById(R.id.card6));
        cards.add((TextView) rootView.findViewById(R.id.card7));
        cards.add((TextView) rootView.findViewById(R.id.card8));
        cards.add((TextView) rootView.findViewById(R.id.card9));
        cards.add((TextView) rootView.findViewById(R.id.card10));
        cards.add((TextView) rootView.findViewById(R.id.card11));
        cards.add((TextView) rootView.findViewById(R.id.card12));

        for (TextView v : cards) {
            v.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

    }

    /**
     * Advances currentRound and relabels every card. Example: round one with nextNumber 45 gives
     * the values 45..56 and a lastNumber of 56; round three with 95 gives the values 95 down to 84
     * and a lastNumber of 84.
     */
    private void setupRound() {
        timerActive = true;
        currentRound++;
        progressBar.setProgress(0);

        wrongView.setVisibility(View.VISIBLE);

        // shuffle cards
        Collections.shuffle(cards);
        // The list is shuffled before labelling, and list index i gets value nextNumber+i, so
        // consecutive values land at random screen positions.
        cardNumbers.clear();
        int INITIAL = 1;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimit1;
            nextNumber = RandomUtils.nextIntInRange(40, 50);
            lastNumber = nextNumber + 11;
            stepDelta = 1;
            for (int i = 0; i < cards.size(); i++) {
                String item = buildCardLabel(nextNumber + i, INITIAL);
                TextView card = cards.get(i);

                // Cards stay invisible until nextRound reveals them, so no value shows while the
                // rules message is up.
                card.setVisibility(View.INVISIBLE);
                card.setText(item);
                card.setTextColor(ColorUtils.textColorPrimary);
                cardNumbers.put(item, nextNumber + i);
            }
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimit2;
            nextNumber = RandomUtils.nextIntInRange(70, 80);
            lastNumber = nextNumber + 11;
            stepDelta = 1;
            for (int i = 0; i < cards.size(); i++) {
                String item = buildCardLabel(nextNumber + i, INITIAL);
                TextView card = cards.get(i);

                card.setVisibility(View.INVISIBLE);
                card.setText(item);
                card.setTextColor(ColorUtils.textColorPrimary);
                cardNumbers.put(item, nextNumber + i);
            }
        } else {
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = timeLimit3;
            nextNumber = RandomUtils.nextIntInRange(90, 100);
            lastNumber = nextNumber - 11;
            stepDelta = -1;
            for (int i = 0; i < cards.size(); i++) {
                // Phase 2 makes every label in the descending round a difference.
                String item = buildCardLabel(nextNumber - i, 2);
                TextView card = cards.get(i);

                card.setVisibility(View.INVISIBLE);
                card.setText(item);
                card.setTextColor(ColorUtils.textColorPrimary);
                cardNumbers.put(item, nextNumber - i);
            }
        }

        if (currentRound == 3) {
            // The rule text is filled with the start and end values, e.g. 95 and 84.
            ruleText = String.format(getString(R.string.level119_rule_descending), nextNumber, lastNumber);
        } else {
            ruleText = String.format(getString(R.string.level119_rule_ascending), nextNumber, lastNumber);
        }

        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Clears any failure left from the previous attempt before the new round can be tapped.
        pendingFailure = false;

    }

    private void showTimeUpScreen() {
        try{
            // This runs from a UI-thread post made by the timer, so the fragment may have been
            // detached meanwhile.
            if (!isAdded()) return;
            callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
        }catch (Throwable t){
            Logger.logException(t, "Exception in setFailedScreen Level21Fragment");
        }
    }

    /**
     * Builds an expression that evaluates to the given number: a sum for phase 1, a difference otherwise.
     */
    private String buildCardLabel(int number, int phase) {
        if (phase == 1) {
            // Sum label: for example, number 45 with add 12 gives "12+33".
            int add = RandomUtils.nextIntInRange(1, number / 2);
            return add + "+" + (number - add);
        }

        // Difference label: sub is drawn between number+1 and one and a half times number; for
        // example, number 90 with sub 120 gives "120-30".
        int sub = RandomUtils.nextIntInRange(number + 1, number / 2 + number);
        return sub + "-" + (sub - number);
    }

    @Override
    public void startRound() {
        // Labels the cards first and then shows the rules; nextRound relies on these labels and on
        // maxTime being set here.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Shows the cards that setupRound left invisible and starts counting from tick 0.
        for (TextView v : cards) {
            v.setVisibility(View.VISIBLE);
        }
        roundEnded = false;
        startTimer(0);
    }

    private void showWrongScreen() {
        // Reached from onClick when pendingFailure is set; clearing the flag stops a second tap
        // from reopening the screen.
        roundEnded = true;
        pendingFailure = false;
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the stored elapsedTicks, so a pause does not reset the round's clock.
        if (timerActive)
            startTimer(elapsedTicks);
    }

    /**
     * Cancels any earlier Timer so only one task increments elapsedTicks. Each tick runs on the
     * timer thread and stops itself once the level is stopped or the round has ended.
     */
    private void startTimer(int ticks) {
        elapsedTicks = ticks;
        progressBar.setMax(maxTime);
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // Time runs out only when elapsedTicks exceeds maxTime, that is on tick maxTime+1.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null)
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // roundEnded is checked again because a tap on the UI thread may
                                // end the round between the post and its run.
                                if (!roundEnded) showTimeUpScreen();
                            }
                        });
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void calculateStars() {
        // Scores are ticks, so fewer is better. Example: with a total limit of 1000 ticks, a score
        // of 760 is under 770 and earns five stars, while 880 first falls under 900 and earns
        // three.
        int totalTime = timeLimit1 + timeLimit2 + timeLimit3;
        int score = roundScores.get(1) + roundScores.get(2) +
                roundScores.get(3);


        starCount = 1;
        if (score < totalTime * 0.77)
            starCount = 5;
        else if (score < totalTime * 0.84)
            starCount = 4;
        else if (score < totalTime * 0.90)
            starCount = 3;
        else if (score < totalTime * 0.95)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // tryAgain steps back one round so that startRound's increment replays the same round;
            // otherwise play restarts from round one.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }

            roundEnded = false;
            if (pendingFailure)
                pendingFailure = false;
            startRound();
        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Stores 76% of the current round's limit, which is under the 0.77 five-star
                // fraction.
                if (currentRound == 1)
                    roundScores.put(1, (int) (timeLimit1 * 0.76));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (timeLimit2 * 0.76));
                else
                    roundScores.put(3, (int) (timeLimit3 * 0.76));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops view and callback references and cancels the timer; after this the fragment must
        // not start another round.
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
        if (cards != null)
            cards.clear();
        cards = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        // Only the timer is cancelled; timerActive stays as it was, so onPauseBlocked can restart
        // the timer from elapsedTicks.
        super.onLevelStop();
        if (timer != null)
            timer.cancel();

    }

    @Override
    public void onClick(View v) {
        try {
            Logger.logTrace("onClick");
            // The failure check comes before the timerActive and roundEnded guards, which are both
            // off once a wrong answer has been shown.
            if (pendingFailure) {
                showWrongScreen();
            } else {
                if (!timerActive)
                    return;
                if (roundEnded)
                    return;
                // a card is clicked
                if (v instanceof TextView) {
                    TextView card = (TextView) v;
                    try {
                        // A tap on a card whose text was cleared finds no entry; unboxing the null
                        // throws, and the inner catch ignores the tap.
                        int cardNumber = cardNumbers.get(card.getText().toString());
                        // A card still shrinking holds a number already taken in this round.
                        if ((cardNumber - nextNumber) * stepDelta < 0) {
                            // Ascending with nextNumber 50, a tap on 48 gives (48-50)*1 = -2 and
                            // is ignored; descending with nextNumber 90, a tap on 92 gives
                            // (92-90)*-1 = -2 and is likewise ignored.
                            return;
                        }
                        // correct click
                        if (cardNumber == nextNumber) {
                            hideCard(card);
                            ((CardView) card.getParent()).invalidate();
                            // we reached the last number
                            if (nextNumber == lastNumber) {
                                // The round's score is the tick count when the final card was
                                // tapped.
                                roundScores.put(currentRound, elapsedTicks);
                                if (currentRound == totalRounds) {
                                    timerActive = false;
                                    timer.cancel();
                                    roundEnded = true;
                                    calculateStars();

                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    timerActive = false;
                                    timer.cancel();
                                    roundEnded = true;
                                    // The next round is set up straight away; its cards stay
                                    // hidden until nextRound.
                                    startRound();
                                }
                            } else {
                                nextNumber += stepDelta;
                            }
                        } else {
                            // wrong card
                            timer.cancel();
                            // The tapped card turns red, while showWrongAnswer turns the expected
                            // card green.
                            card.setTextColor(ColorUtils.redBg);
                            showWrongAnswer();
                        }

                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in onClick in Level21Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across view re-creation, so scores, round count and views are set
        // up only the first time; the progress bar is reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 157;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level157, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

}
