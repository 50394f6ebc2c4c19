/*
 * Runs a three-round level in which 24 number cards must be tapped in numeric order against a
 * tick-based timer: ascending in rounds one and two, descending in round three. setupRound deals
 * shuffled negative and positive values onto the shuffled cards and builds cardValues as the
 * expected tap sequence. startRound shows the round message through the callback, and nextRound
 * reveals the cards and starts the timer. onClick compares each tap with cardValues at cardIndex,
 * shrinking correct cards and advancing; a wrong tap or a timer overrun goes through
 * showWrongAnswer, and the next tap after it opens the failed screen. Per-round elapsed ticks go
 * into roundScores, which calculateStars turns into a star count after the last round.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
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

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level87Fragment4 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Only one timer is kept: startTimer cancels the previous one before scheduling a new one, and
     * onLevelStop, onRelease and wrong or final taps cancel it.
     */
    private Timer roundTimer;
    /**
     * Holds the 24 cards; setupRound shuffles it in place each round, so its order is not layout
     * order, and its size is the number of correct taps that finish a round.
     */
    private ArrayList<TextView> cardViews;
    /**
     * Expected tap order for the current round, held as the cards' text strings and sorted
     * numerically; cardIndex points at the next value to tap.
     */
    private List<String> cardValues;
    private int cardIndex = 0;
    private boolean roundActive;
    /**
     * Set only once the wrong-answer bounce has finished, and it switches onClick from judging
     * taps to opening the failed screen.
     */
    private boolean wrongAnswerShown;
    private int maxTimeRound1;
    private int maxTimeRound2;
    private int maxTimeRound3;

    public Level87Fragment4() {
        super();
        // Limits are converted from milliseconds to ticks because the timer adds one tick per
        // tickInterval; with a 100 ms tick, round one would allow 400 ticks, round two 540 and
        // round three 700.
        maxTimeRound1 = 40000/(tickInterval/1);
        maxTimeRound2 = 54000/(tickInterval/1);
        maxTimeRound3 = 70000/(tickInterval/1);
    }

    private void clearCardWithAnimation(final TextView card) {
        // The round is captured so the end callback can tell whether setupRound has since dealt
        // new text onto this same card. That happens when the last card is tapped, because onClick
        // calls startRound at once while the 120 ms shrink is still running; clearing then would
        // blank a live value.
        final int clearedRound = currentRound;
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setDuration(120);
        scaleAnimation.setInterpolator(new LinearInterpolator());

        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (clearedRound == currentRound) {
                    card.setText("");
                }
                ((CardView) card.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        card.startAnimation(scaleAnimation);
    }

    private void showWrongAnswer() {
        // With roundActive cleared and roundEnded set, onClick ignores taps and the timer task
        // cancels itself at its next tick, until the bounce below finishes.
        roundActive = false;
        roundEnded = true;
        wrongView.bringToFront();
        tapToContinueView.bringToFront();
        // Marks in green the card the player should have tapped, the one showing cardValues at
        // cardIndex; emptied cards never match.
        for(TextView cardView : cardViews) {
            String number = cardView.getText().toString();
            if(number != null && !number.isEmpty() && number.equals(cardValues.get(cardIndex))) {
                cardView.setTextColor(AppUtils.ColorUtils.greenBg);
                break;
            }
        }

        showWithBounce(null, new AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    if(!isAdded()) {
                        return;
                    }
                    // wrongAnswerShown is set only after the bounce has ended with the fragment
                    // attached, so taps during the animation do nothing.
                    postTapToContinue(0);
                    if(getActivity() == null) {
                        wrongAnswerShown = false;
                    } else {
                        wrongAnswerShown = true;
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in onAnimationEnd");
                }
            }
        });
    }

    private void initViews() {
        cardValues = new ArrayList<>();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);tapToContinueView.setTypeface(AppPreferences.font);

        // Keyed by round number 1 to 3; the SparseArray grows past its initial capacity.
        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(24);
        random = new Random();
        cardViews.add((TextView)rootView.findViewById(R.id.card1));
        cardViews.add((TextView)rootView.findViewById(R.id.card2));
        cardViews.add((TextView)rootView.findViewById(R.id.card3));
        cardViews.add((TextView)rootView.findViewById(R.id.card4));
        cardViews.add((TextView)rootView.findViewById(R.id.card5));
        cardViews.add((TextView)rootView.findViewById(R.id.card6));
        cardViews.add((TextView)rootView.findViewById(R.id.card7));
        cardViews.add((TextView)rootView.findViewById(R.id.card8));
        cardViews.add((TextView)rootView.findViewById(R.id.card9));
        cardViews.add((TextView)rootView.findViewById(R.id.card10));

        cardViews.add((TextView)rootView.findViewById(R.id.card11));
        cardViews.add((TextView)rootView.findViewById(R.id.card12));
        cardViews.add((TextView)rootView.findViewById(R.id.card13));
        cardViews.add((TextView)rootView.findViewById(R.id.card14));
        cardViews.add((TextView)rootView.findViewById(R.id.card15));
        cardViews.add((TextView)rootView.findViewById(R.id.card16));
        cardViews.add((TextView)rootView.findViewById(R.id.card17));

        cardViews.add((TextView)rootView.findViewById(R.id.card18));
        cardViews.add((TextView)rootView.findViewById(R.id.card19));
        cardViews.add((TextView)rootView.findViewById(R.id.card20));
        cardViews.add((TextView)rootView.findViewById(R.id.card21));
        cardViews.add((TextView)rootView.findViewById(R.id.card22));
        cardViews.add((TextView)rootView.findViewById(R.id.card23));
        cardViews.add((TextView)rootView.findViewById(R.id.card24));


        // Every card shares this fragment as its listener, so all taps go through onClick.
        for(TextView cardView : cardViews) {
            cardView.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    private void setupRound() {
        roundActive = true;
        roundEnded = false;
        // Because the round number is increased here, restartRound adjusts it first.
        currentRound++;

        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);
        cardIndex = 0;
        List<Integer> cardValuesTemp = new ArrayList<>();
        List<Integer> incorrectCardValuesTemp = new ArrayList<>();
        if(currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = maxTimeRound1;

            // Round one draws positives from 100 to 249 plus 0 and negatives from -100 to -249.
            // The two pools share no value, so every dealt value is distinct and the expected
            // order is unambiguous.
            for(int i = 100; i < 250;  i++) {
                incorrectCardValuesTemp.add(i * -1);
                cardValuesTemp.add(i);
            }
            cardValuesTemp.add(0);
        } else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = maxTimeRound2;

            for(int i = 400; i < 700;  i++) {
                incorrectCardValuesTemp.add(i * -1);
                cardValuesTemp.add(i);
            }
            cardValuesTemp.add(0);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = maxTimeRound3;

            for(int i = 800; i < 999;  i++) {
                incorrectCardValuesTemp.add(i * -1);
                cardValuesTemp.add(i);
            }
            cardValuesTemp.add(0);
        }

        cardValues.clear();

        Collections.shuffle(incorrectCardValuesTemp);
        Collections.shuffle(cardValuesTemp);
        // Shuffling the views too varies which cards get negatives, since the first list positions
        // receive them.
        Collections.shuffle(cardViews);

        // Number of cards that get a negative value
        int incorrectCardsPos = currentRound == 1 || currentRound == 2 ? 7 : 11;

        for(int i = 0; i < cardViews.size(); i++) {
            TextView cardView = cardViews.get(i);
            // Cards stay hidden until nextRound shows them and starts the timer.
            cardView.setVisibility(View.INVISIBLE);

            // Positions below incorrectCardsPos take negatives. The rest take cardValuesTemp at
            // the same index, so positives come from index 7 or 11 onwards of their shuffled pool.
            // Rounds one and two deal 7 negatives and 17 positives, round three 11 and 13.
            if(incorrectCardsPos > i) {
                cardView.setText("" + incorrectCardValuesTemp.get(i));
                cardValues.add("" + incorrectCardValuesTemp.get(i));
            } else {
                cardView.setText("" + cardValuesTemp.get(i));
                cardValues.add("" + cardValuesTemp.get(i));
            }
            cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }

        // Values are parsed to int because text order is wrong for signed numbers: "-120" sorts
        // before "-150" as text, though -150 is smaller. Rounds one and two sort ascending, round
        // three descending, for example 998 down to -998 when both are dealt.
        Collections.sort(cardValues, new Comparator<String>() {
            @Override
            public int compare(String numberA, String numberB) {
                int noA = Integer.parseInt(numberA);
                int noB = Integer.parseInt(numberB);
                if(currentRound == 3) {
                    return noA < noB ? 1 : noA == noB ? 0: -1;
                } else {
                    return noA < noB ? -1 : noA == noB ? 0: 1;
                }
            }
        });

        // Clears what a failed attempt left, so a replayed round starts without the tap prompt,
        // the wrong marker or the pending failed state.
        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        wrongAnswerShown = false;
    }

    private void showFailedScreen() {
        try {
            if(!isAdded()) {
                return;
            }
            // The reason line depends on the base class's isLocked flag: the time-up text when it
            // is set, the wrong-tap text otherwise.
            callback.showFailed(getString(R.string.you_failed_upper),
                    (isLocked) ? getString(R.string.time_is_up) : getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level87Fragment");
        }
    }

    /**
     * Continues from the given tick count, so a paused round keeps its elapsed time.
     * onPauseBlocked passes the stored count, and nextRound starts at 0.
     */
    private void startTimer(int elapsedTicks) {
        // The parameter shadows the inherited field, hence this and the qualified references in
        // the task.
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        // Captured so a timeout queued to the UI thread is dropped if a new round has started by
        // the time it runs.
        final int timerRound = currentRound;
        // Cancelling first keeps two tasks from both adding ticks, as would happen when
        // onPauseBlocked restarts a running round.
        if(roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The task stops itself when the level is stopped or the round ended by a tap,
                    // a timeout or release.
                    if(isStopped || roundEnded) {
                        cancel();
                        return;
                    }

                    progressBar.setProgress(++Level87Fragment4.this.elapsedTicks);
                    // The overrun fires at the first tick past maxTime, for example tick 401 for a
                    // 400-tick limit. The check of roundEnded on the UI thread drops a timeout
                    // that arrives after the player finished.
                    if(Level87Fragment4.this.elapsedTicks > maxTime) {
                        if(!roundEnded && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded && currentRound == timerRound) {
                                        showWrongAnswer();
                                    }
                                }
                            });
                        }
                        cancel();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "startTimer()");
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Resumes counting from the stored elapsedTicks, so paused time is not charged; nothing
        // restarts while no round is active.
        if(roundActive) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // Compares the summed round ticks with fractions of the summed limits: under 77% gives
        // five stars, under 84% four, 90% three, 95% two, otherwise one. With a 100 ms tick the
        // total limit is 1640 ticks, so 1200 ticks, about 73%, earns five. Each of rounds 1 to 3
        // needs an entry, because the values are unboxed.
        int maxTotalTime = maxTimeRound1 + maxTimeRound2 + maxTimeRound3;
        int elapsedTotalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if(elapsedTotalTime < maxTotalTime * 0.77) {
            starCount = 5;
        } else if(elapsedTotalTime < maxTotalTime * 0.84) {
            starCount = 4;
        } else if(elapsedTotalTime < maxTotalTime * 0.90) {
            starCount = 3;
        } else if(elapsedTotalTime < maxTotalTime * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound increments currentRound, so decreasing it replays the same round, while
            // zero restarts play at round one.
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            if(wrongAnswerShown) {
                wrongAnswerShown = false;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        // The round is dealt with its cards hidden; only nextRound makes them visible and starts
        // the timer.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        for(TextView cardView : cardViews) {
            cardView.setVisibility(View.VISIBLE);
        }
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                if(currentRound == 1) {
                    // Stores 76% of the round's tick limit, just under the 77% five-star
                    // threshold; with a 100 ms tick, round one records 304 of 400 ticks, truncated
                    // by the cast.
                    roundScores.put(1, (int)(maxTimeRound1 * 0.76));
                } else if(currentRound == 2) {
                    roundScores.put(2, (int)(maxTimeRound2 * 0.76));
                } else {
                    roundScores.put(3, (int)(maxTimeRound3 * 0.76));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level87Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        // Setting roundEnded makes a timer task that is still scheduled cancel itself at its next
        // tick.
        roundEnded = true;
        random = null;
        wrongView = null;
        if(cardViews != null) {
            cardViews.clear();
        }
        cardViews = null;
        if(cardValues != null) {
            cardValues.clear();
        }
        cardValues = null;
        try {
            if(roundTimer != null) roundTimer.cancel();
        } catch(Throwable e) {
            String message = "Exception while canceling the timer in release in Level2Fragment";
            Logger.logException(e, message);
        }
        roundTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(roundTimer != null) roundTimer.cancel();
    }

    @Override
    public void onClick(View v) {
        try {
            // Once the wrong-answer prompt is up, any card tap leads to the failed screen. Taps
            // during the bounce or between rounds fall through, because roundActive is false.
            if(wrongAnswerShown) {
                showFailedScreen();
            } else if(roundActive) {
                if(roundEnded) {
                    return;
                }
                if(v instanceof TextView) {
                    final TextView cardView = (TextView) v;
                    try {
                        // A card still shrinking holds a value already taken in this round.
                        if (cardView.getAnimation() instanceof ScaleAnimation)
                            return;
                        // A tap is correct only when the card's text equals the next expected
                        // value; the value stays on the card until the shrink ends.
                        if (cardValues.get(cardIndex).equals(cardView.getText().toString())) {
                            clearCardWithAnimation(cardView);
                            ((CardView) cardView.getParent()).invalidate();

                            // Index 23 is the last of the 24 expected values. The round's score is
                            // the tick count at that tap, and rounds before totalRounds go
                            // straight on to the next round's setup and message.
                            if (cardIndex == cardViews.size() - 1) {
                                roundEnded = true;
                                roundActive = false;
                                roundTimer.cancel();
                                roundScores.put(currentRound, elapsedTicks);

                                if (currentRound == totalRounds) {
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    startRound();
                                }
                            } else {
                                cardIndex++;
                            }
                        } else {
                            // The wrong card turns red, and showWrongAnswer then marks the
                            // expected card green.
                            roundTimer.cancel();
                            cardView.setTextColor(AppUtils.ColorUtils.redBg);
                            showWrongAnswer();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in onClick in Level87Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and card list are built once and reused when the view is recreated, with level
        // number 139 and three rounds set alongside them.
        if (rootView == null) {
            initScores();
            levelNumber = 139;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level87, container, false);
            initViews();
        }
        // Runs on every view creation, so a reused view starts with an empty, visible progress
        // bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
