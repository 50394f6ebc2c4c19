/*
 * Runs a three-round number-ordering level. Each round deals 24 distinct integers onto shuffled
 * cards, and the player taps them in ascending order, or descending in round three, before a tick
 * counter passes the round limit. setupRound fills the cards and the sorted expectedValues,
 * startRound shows the round message, nextRound reveals the cards and starts the Timer, and
 * onClick walks currentIndex through expectedValues. A wrong tap or a timeout goes through
 * revealWrongAnswer, which sets failed so the next tap opens the failed screen. Finishing all
 * rounds stores elapsed ticks per round and turns their sum into stars.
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
import net.selvovex.mind.skillz.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level87Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * A new Timer is made on each startTimer call, because a cancelled Timer cannot schedule
     * again. It is cancelled on level stop, on round completion, on a wrong tap and on release.
     */
    private Timer timer;

    /**
     * Set only after the wrong-answer reveal finishes animating. While it is true, any card tap
     * opens the failed screen instead of being judged. setupRound and restartRound clear it.
     */
    private boolean failed;

    /**
     * Index into expectedValues of the value the next correct tap must show. It runs from 0 to 23
     * and is reset by setupRound.
     */
    private int currentIndex = 0;

    /**
     * The 24 card text views. The list is reshuffled each round, so an index has no fixed place on
     * screen.
     */
    private ArrayList<TextView> cardViews;

    /**
     * The current round's card values, in the order they must be tapped. They are stored as
     * decimal strings and compared directly with the card text.
     */
    private List<String> expectedValues;

    /**
     * True from setupRound until the round is finished, lost or timed out. onPauseBlocked resumes
     * the timer only while it holds.
     */
    private boolean roundActive;

    /**
     * Round limits are counted in timer ticks, so the allowed seconds stay fixed whatever the
     * inherited tickInterval is. With a 100 ms interval they would be 400, 540 and 700 ticks.
     */
    private int easyTimeLimit = 40000 / tickInterval;
    private int mediumTimeLimit = 54000 / tickInterval;
    private int hardTimeLimit = 70000 / tickInterval;

    /**
     * Shrinks a correctly tapped card to nothing over 120 ms, then blanks its text. The round is
     * captured first because the last tap of a round starts the next round at once. The card may
     * then already hold a new value that must not be erased.
     */
    private void animateCardClear(final TextView textView) {
        final int clearedRound = currentRound;
        Animation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setFillBefore(false);
        animation.setDuration(120);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                if (clearedRound == currentRound) {
                    textView.setText("");
                }
                ((CardView) textView.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        textView.startAnimation(animation);
    }


    /**
     * Ends the round as lost. It stops input, raises the wrong marker and tap hint above the
     * cards, and colours green the first non-empty card holding the value that was due. Cards
     * already cleared have empty text and are skipped.
     */
    private void revealWrongAnswer() {
        roundActive = false;
        roundEnded = true;

        wrongView.bringToFront();
        tapToContinueView.bringToFront();

        for (TextView textView : cardViews) {
            String value = textView.getText().toString();
            if (value != null && !value.isEmpty()) {
                if (value.equals(expectedValues.get(currentIndex))) {
                    textView.setTextColor(AppUtils.ColorUtils.greenBg);
                    break;
                }
            }
        }
        // failed becomes true only once the bounce ends. Until then roundActive already blocks
        // taps, and the first tap afterwards opens the failed screen.
        showWithBounce(null, new net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (!isAdded()) {
                        return;
                    }
                    postTapToContinue(0L);
                    if (getActivity() == null) {
                        failed = false;
                        return;
                    }
                    failed = true;
                } catch (Throwable e) {
                    net.selvovex.mind.skillz.utils.Logger.logException(e, "Exception in onAnimationEnd");
                }
            }
        });
    }

    /**
     * Runs once per inflated root view. It looks up the wrong marker, tap hint, progress bar and
     * the 24 cards, and makes this fragment the click listener of every card.
     */
    private void bindViews() {
        expectedValues = new ArrayList<>();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(4 * 6);
        random = new Random();

        cardViews.add((TextView) rootView.findViewById(R.id.card1));
        cardViews.add((TextView) rootView.findViewById(R.id.card2));
        cardViews.add((TextView) rootView.findViewById(R.id.card3));
        cardViews.add((TextView) rootView.findViewById(R.id.card4));
        cardViews.add((TextView) rootView.findViewById(R.id.card5));
        cardViews.add((TextView) rootView.findViewById(R.id.card6));
        cardViews.add((TextView) rootView.findViewById(R.id.card7));
        cardViews.add((TextView) rootView.findViewById(R.id.card8));
        cardViews.add((TextView) rootView.findViewById(R.id.card9));
        cardViews.add((TextView) rootView.findViewById(R.id.card10));
        cardViews.add((TextView) rootView.findViewById(R.id.card11));
        cardViews.add((TextView) rootView.findViewById(R.id.card12));
        cardViews.add((TextView) rootView.findViewById(R.id.card13));
        cardViews.add((TextView) rootView.findViewById(R.id.card14));
        cardViews.add((TextView) rootView.findViewById(R.id.card15));
        cardViews.add((TextView) rootView.findViewById(R.id.card16));
        cardViews.add((TextView) rootView.findViewById(R.id.card17));
        cardViews.add((TextView) rootView.findViewById(R.id.card18));
        cardViews.add((TextView) rootView.findViewById(R.id.card19));
        cardViews.add((TextView) rootView.findViewById(R.id.card20));
        cardViews.add((TextView) rootView.findViewById(R.id.card21));
        cardViews.add((TextView) rootView.findViewById(R.id.card22));
        cardViews.add((TextView) rootView.findViewById(R.id.card23));
        cardViews.add((TextView) rootView.findViewById(R.id.card24));

        for (TextView tv : cardViews) {
            tv.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    /**
     * Prepares a round without showing it. currentRound is incremented before the branches read
     * it, so round 1 follows a value of 0. Negatives are drawn from magnitudes 1..24, 1..98 or
     * 1..89, and non-negatives from 0 up to the same bound. The two pools never overlap, so all 24
     * dealt values differ and a text match identifies exactly one card.
     */
    private void setupRound() {
        roundActive = true;
        roundEnded = false;
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.VISIBLE);
        currentIndex = 0;

        List<Integer> negative = new ArrayList<>();
        List<Integer> positive = new ArrayList<>();

        int negativeCount = 7;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = easyTimeLimit;
            for (int i = 1; i < 25; i++) {
                negative.add(i * -1);
                positive.add(i);
            }
            positive.add(0);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = mediumTimeLimit;
            for (int i = 1; i < 99; i++) {
                negative.add(i * -1);
                positive.add(i);
            }
            positive.add(0);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level87_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = hardTimeLimit;
            for (int i = 1; i < 90; i++) {
                negative.add(i * -1);
                positive.add(i);
            }
            positive.add(0);
            negativeCount = 11;
        }
        expectedValues.clear();

        // After shuffling, cards 0 to negativeCount-1 take shuffled negatives and the rest take
        // positive.get(i) at their own index. Round 1 therefore deals 7 negatives and 17
        // non-negatives, and round 3 deals 11 of each sign plus 2 more non-negatives. Each
        // positive pool holds at least 25 entries, so index 23 is always in range.
        Collections.shuffle(negative);
        Collections.shuffle(positive);
        Collections.shuffle(cardViews);
        for (int i = 0; i < cardViews.size(); i++) {
            TextView cardView = cardViews.get(i);
            // Cards stay hidden while the round info is shown. nextRound makes them visible just
            // before the timer starts.
            cardView.setVisibility(View.INVISIBLE);
            if (negativeCount > i) {
                cardView.setText(negative.get(i) + "");
                expectedValues.add(negative.get(i) + "");
            } else {
                cardView.setText(positive.get(i) + "");
                expectedValues.add(positive.get(i) + "");
            }
            cardView.setTextColor(AppUtils.ColorUtils.textColorPrimary);
        }
        // The third round expects the numbers in descending order, the others ascending
        Collections.sort(expectedValues, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                int x = Integer.parseInt(o1);
                int y = Integer.parseInt(o2);
                if (currentRound == 3) {
                    if(x < y) return 1; else return (x == y ? 0 : -1);
                } else {
                    if(x < y) return -1; else return (x == y ? 0 : 1);
                }
            }
        });

        tapToContinueView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        failed = false;
    }

    /**
     * Shows the loss dialog through the callback, and does nothing once the fragment is detached.
     * The second line is the time-up text when the inherited isLocked flag is set, and the
     * wrong-number text otherwise.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            callback.showFailed(getString(R.string.you_failed_upper), isLocked ? getString(R.string.time_is_up) : getString(R.string.level2_you_tapped_wrong_number), "", getRoundText());
        } catch (Throwable e) {
            net.selvovex.mind.skillz.utils.Logger.logException(e, "Exception in setFailedScreen Level87Fragment");
        }
    }

    /**
     * Counts ticks from elapsed, so a resumed round keeps its progress. The task runs on the
     * Timer's background thread and advances the progress bar each tick. Once the count passes
     * maxTime, it posts the loss to the UI thread and cancels itself. With maxTime 400 and elapsed
     * 0, the 401st tick triggers the timeout.
     */
    private void startTimer(int elapsed) {
        this.elapsedTicks = elapsed;

        progressBar.setMax(maxTime);
        // Captured so that a late timeout cannot end a round that began after this timer was
        // scheduled.
        final int timerRound = currentRound;
        // Cancels any previous Timer so that two tasks never advance elapsedTicks together.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A stopped level or a decided round makes the task cancel itself, which
                    // leaves a finished round's recorded elapsedTicks unchanged.
                    if (isStopped || roundEnded) {
                        this.cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    if (elapsedTicks > maxTime) {
                        if (!roundEnded && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded && currentRound == timerRound) {
                                        revealWrongAnswer();
                                    }
                                }
                            });
                        }
                        this.cancel();
                    }
                } catch (Throwable e) {
                    net.selvovex.mind.skillz.utils.Logger.logException(e, "startTimer()");
                }
            }
        }, initialDelay, tickInterval);
    }

    /**
     * Resumes a round in progress from its saved tick count. onLevelStop cancelled the old Timer,
     * so startTimer builds a new one.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }


    /**
     * A lower total time earns more stars. The three rounds' recorded ticks are summed and
     * compared with fractions of the summed limits. With a 100 ms tick the maximum is 1640, so a
     * total below 1262.8 gives five stars, below 1377.6 four, below 1476 three, below 1558 two,
     * and anything else one.
     */
    @Override
    public void calculateStars() {
        int maximum = easyTimeLimit + mediumTimeLimit + hardTimeLimit;
        int currentValue = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (currentValue < 0.77 * maximum) {
            starCount = 5;
        } else if (currentValue < 0.84 * maximum) {
            starCount = 4;
        } else if (currentValue < 0.9 * maximum) {
            starCount = 3;
        } else if (currentValue < 0.95 * maximum) {
            starCount = 2;
        }
    }

    /**
     * When tryAgain is set, currentRound is decremented so that setupRound's increment replays the
     * same round. Otherwise it is set to 0, so play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            if (failed) {
                failed = false;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    /**
     * setupRound must run first so that the message carries the new round's header, rule and round
     * texts. The cards stay invisible until nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Reveals the dealt cards and starts the timer from zero.
     */
    @Override
    public void nextRound() {
        for (TextView cardView : cardViews) {
            cardView.setVisibility(View.VISIBLE);
        }
        startTimer(0);
    }

    /**
     * Records a fixed score for the current round under key 1, 2 or 3. Any round past 2 is stored
     * under key 3.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (easyTimeLimit * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (easyTimeLimit * 0.76));
                } else {
                    roundScores.put(3, (int) (easyTimeLimit * 0.76));
                }
            }
        } catch (Throwable e) {
            net.selvovex.mind.skillz.utils.Logger.logException(e, "Exception in passRoundWithMaximum in Level87Fragment");
        }
    }

    /**
     * Drops the view, list and callback references and cancels the timer. roundEnded is set first,
     * so a tick already running stops itself.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        roundEnded = true;
        random = null;
        wrongView = null;
        if (cardViews != null) {
            cardViews.clear();
        }
        cardViews = null;
        if (expectedValues != null) {
            expectedValues.clear();
        }
        expectedValues = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
            net.selvovex.mind.skillz.utils.Logger.logException(e, "Exception while canceling the timer in release in Level2Fragment");
        }
        timer = null;
    }

    /**
     * Cancels the timer when the level stops. onPauseBlocked restarts it if the round is still
     * active.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Judges a card tap. After a finished wrong-answer reveal, any tap opens the failed screen,
     * and taps outside an active round are ignored. A match advances currentIndex. On the last
     * card it records elapsedTicks as the round score, then starts the next round or, after
     * totalRounds, shows stars and the success screen. A mismatch stops the timer, turns the card
     * red and reveals the answer.
     */
    @Override
    public void onClick(View v) {
        try {
            if (failed) {
                showFailedScreen();
                return;
            }

            if (!roundActive) {
                return;
            }
            if (roundEnded) {
                return;
            }

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                try {
                    // A card still shrinking holds a value already taken in this round.
                    if (tv.getAnimation() instanceof ScaleAnimation)
                        return;
                    if (expectedValues.get(currentIndex).equals(tv.getText().toString())) {
                        animateCardClear(tv);
                        ((CardView) tv.getParent()).invalidate();
                        // cardViews.size() - 1 is 23, so the round's last value has just been
                        // tapped.
                        if (currentIndex == cardViews.size() - 1) {
                            roundEnded = true;
                            roundActive = false;
                            timer.cancel();
                            roundScores.put(currentRound, elapsedTicks);
                            if (currentRound == totalRounds) {
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                startRound();
                            }
                        } else {
                            currentIndex = currentIndex + 1;
                        }
                    } else {
                        timer.cancel();
                        tv.setTextColor(AppUtils.ColorUtils.redBg);
                        revealWrongAnswer();
                    }
                } catch (Exception e) {
                }
            }
        } catch (Throwable e) {
            net.selvovex.mind.skillz.utils.Logger.logException(e, "Exception in onClick in Level87Fragment");
        }
    }

    /**
     * The root view is inflated and bound only once. Later calls reuse it with its cards and
     * scores, and only reset the progress bar and re-read the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 87;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level87, container, false);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
