/*
 * Runs a timed three-round level in which a hand picture is shown and the player taps the left or
 * right card view that the picture belongs to. onCreateView binds the views and builds three card
 * lists. startRound shuffles the current round's list, copies its first ten cards into positions 1
 * to 10 and hands the round texts to the callback. nextRound starts the tick timer and shows card
 * 1, and onClick then checks each tap, slides in the next card, or ends the round. The timer
 * thread, the click handler and the animation listeners share the roundEnded, inputLocked and
 * continueEnabled flags. These flags decide whether a tap answers, is ignored, or opens the
 * failure screen. Each round's score is its elapsed tick count, and after round 3 the three scores
 * are summed into a star rating where fewer ticks earn more stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationBuilder;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level51Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Shows the hand picture of the card at position roundIndex.
     */
    private ImageView imageView;
    private View linearLayout;

    /**
     * Keyed 1 to roundCount with the current round's cards, so a key matches the counter shown to
     * the player; prepareRound refills it for every round.
     */
    private SparseArray<Card> cards;
    private TextView textView;
    private TextView currentItemView;
    private Timer timer;
    /**
     * Set to 10 in every branch of prepareRound, so each round asks for ten cards.
     */
    private int roundCount;
    /**
     * 1-based position of the card on screen; prepareRound resets it to 0 so the first
     * showNextCard shows card 1.
     */
    private int roundIndex;

    /**
     * Rounds 1 and 2 hold twelve cards each and only the first ten after shuffling are played;
     * round 3 holds exactly ten, so every round 3 card is played and only the order changes.
     */
    private List<Card> round1Cards;
    private List<Card> round2Cards;
    private List<Card> round3Cards;

    /**
     * Becomes true only when the wrong-answer bounce has finished, and only then does a tap open
     * the failure screen.
     */
    private boolean continueEnabled;

    /**
     * Set when the timer runs out, so showFailedScreen can pick the time-is-up text instead of the
     * wrong-tap text.
     */
    private boolean timeUp;
    /**
     * Blocks taps while a card is sliding out and in, so one card cannot be answered twice.
     */
    private boolean inputLocked;

    /**
     * Round limits in ticks, since the timer fires once every tickInterval milliseconds; for
     * example, a tickInterval of 100 gives 350, 330 and 420 ticks.
     */
    private final int round1Time = 35000 / tickInterval;
    private final int round2Time = 33000 / tickInterval;
    private final int round3Time = 42000 / tickInterval;

    /**
     * Slides a view in from one parent width to the right over 250 ms; fillAfter keeps it in its
     * final place, and a new instance is built for each view that is animated.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation sampleAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        sampleAnimation.setDuration(250);
        sampleAnimation.setInterpolator(new DecelerateInterpolator());
        sampleAnimation.setFillAfter(true);
        return sampleAnimation;
    }

    /**
     * Looks up the views, applies the app font, and builds the card lists that pair each hand
     * picture with the card view whose tap counts as correct.
     */
    private void bindViews() {
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        currentItemView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemView);
        linearLayout = rootView.findViewById(R.id.linearLayout1);
        cards = new SparseArray<>();
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null)
            textView.setTypeface(AppPreferences.font);
        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);
        // Both card views send taps to onClick, which uses the tapped view's id as the player's
        // answer.
        rootView.findViewById(R.id.left_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.right_card_view).setOnClickListener(this);
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.left_text_view));
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.right_text_view));

        round1Cards = new ArrayList<>();
        round1Cards.add(new Card(R.drawable.left_hand_r1_1, R.id.left_card_view));
        round1Cards.add(new Card(R.drawable.left_hand_r1_2, R.id.left_card_view));
        round1Cards.add(new Card(R.drawable.left_hand_r1_3, R.id.left_card_view));
        round1Cards.add(new Card(R.drawable.left_hand_r1_4, R.id.left_card_view));
        round1Cards.add(new Card(R.drawable.left_hand_r1_5, R.id.left_card_view));
        round1Cards.add(new Card(R.drawable.left_hand_r1_6, R.id.left_card_view));
        round1Cards.add(new Card(R.drawable.right_hand_r1_1, R.id.right_card_view));
        round1Cards.add(new Card(R.drawable.right_hand_r1_2, R.id.right_card_view));
        round1Cards.add(new Card(R.drawable.right_hand_r1_3, R.id.right_card_view));
        round1Cards.add(new Card(R.drawable.right_hand_r1_4, R.id.right_card_view));
        round1Cards.add(new Card(R.drawable.right_hand_r1_5, R.id.right_card_view));
        round1Cards.add(new Card(R.drawable.right_hand_r1_6, R.id.right_card_view));

        round2Cards = new ArrayList<>();
        round2Cards.add(new Card(R.drawable.left_hand_r2_1, R.id.left_card_view));
        round2Cards.add(new Card(R.drawable.left_hand_r2_2, R.id.left_card_view));
        round2Cards.add(new Card(R.drawable.left_hand_r2_3, R.id.left_card_view));
        round2Cards.add(new Card(R.drawable.left_hand_r2_4, R.id.left_card_view));
        round2Cards.add(new Card(R.drawable.left_hand_r2_5, R.id.left_card_view));
        round2Cards.add(new Card(R.drawable.left_hand_r2_6, R.id.left_card_view));
        round2Cards.add(new Card(R.drawable.right_hand_r2_1, R.id.right_card_view));
        round2Cards.add(new Card(R.drawable.right_hand_r2_2, R.id.right_card_view));
        round2Cards.add(new Card(R.drawable.right_hand_r2_3, R.id.right_card_view));
        round2Cards.add(new Card(R.drawable.right_hand_r2_4, R.id.right_card_view));
        round2Cards.add(new Card(R.drawable.right_hand_r2_5, R.id.right_card_view));
        round2Cards.add(new Card(R.drawable.right_hand_r2_6, R.id.right_card_view));

        // Round 3 has ten entries, exactly roundCount, so prepareRound reads positions 0 to 9 of
        // this list without going past its end.
        round3Cards = new ArrayList<>();
        round3Cards.add(new Card(R.drawable.left_hand_r3_1, R.id.left_card_view));
        round3Cards.add(new Card(R.drawable.left_hand_r3_2, R.id.left_card_view));
        round3Cards.add(new Card(R.drawable.left_hand_r3_4, R.id.left_card_view));
        round3Cards.add(new Card(R.drawable.left_hand_r3_5, R.id.left_card_view));
        round3Cards.add(new Card(R.drawable.left_hand_r3_6, R.id.left_card_view));
        round3Cards.add(new Card(R.drawable.right_hand_r3_1, R.id.right_card_view));
        round3Cards.add(new Card(R.drawable.right_hand_r3_3, R.id.right_card_view));
        round3Cards.add(new Card(R.drawable.right_hand_r3_4, R.id.right_card_view));
        round3Cards.add(new Card(R.drawable.right_hand_r3_5, R.id.right_card_view));
        round3Cards.add(new Card(R.drawable.right_hand_r3_6, R.id.right_card_view));
    }

    /**
     * Pre-increments roundIndex and then shows that card with a counter such as "3 \ 10"; callers
     * stop at roundCount because no card is stored beyond it.
     */
    private void showNextCard() {
        Card card = cards.get(++roundIndex);
        imageView.setImageResource(card.imageRes);
        currentItemView.setText(roundIndex + " \\ " + roundCount);
    }

    /**
     * prepareRound always increments currentRound, so tryAgain steps it back first to replay the
     * same round (for example 2 becomes 1, then 2 again); otherwise 0 restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t,"Exception in initForTryAgain:");
        }
    }

    /**
     * The round state and texts must be filled in before showMessage receives them.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Moves to the next round and resets the per-round state; the timer is not started here, so no
     * time passes while the round message is shown.
     */
    private void prepareRound() {
        currentRound++;
        roundIndex = 0;
        cards.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        // Round 1 uses the level title as its header and later rounds use a congratulation header;
        // the else branch also catches any round number above 3.
        if (currentRound == 1) {

            // Shuffling before filling positions 1 to 10 from indexes 0 to 9 gives a new random
            // order, and for rounds 1 and 2 a random subset, each time a round is played.
            Collections.shuffle(round1Cards);
            roundCount = 10;
            headerText = getLevelTitle();
            maxTime = round1Time;
            for (int i=1;i<=roundCount;i++)
                cards.put(i, getRound1Card(i-1));
        } else if (currentRound == 2) {

            Collections.shuffle(round2Cards);
            roundCount = 10;
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            for (int i=1;i<=roundCount;i++)
                cards.put(i, getRound2Card(i-1));
        } else {

            Collections.shuffle(round3Cards);
            roundCount = 10;
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            for (int i=1;i<=roundCount;i++)
                cards.put(i, getRound3Card(i-1));
        }
        ruleText = getString(R.string.level51_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        // Clears the flags left behind by the last tap or failure, so the new round starts out
        // accepting answers but not the continue tap.
        inputLocked = false;
        continueEnabled = false;
    }

    /**
     * Slides a view out one parent width to the left over 200 ms, speeding up as it goes; it runs
     * just before the enter animation in animateCorrectAnswer.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation sampleAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        sampleAnimation.setRepeatCount(0);
        sampleAnimation.setDuration(200);
        sampleAnimation.setFillAfter(true);
        sampleAnimation.setInterpolator(new AccelerateInterpolator());
        return sampleAnimation;
    }

    /**
     * Restarts the tick count at zero and then shows card 1, which works because prepareRound left
     * roundIndex at 0; the three views slide in together.
     */
    @Override
    public void nextRound() {
        try {
            startTimer(0);
            showNextCard();
            continueEnabled = false;
            linearLayout.startAnimation(createEnterAnimation());
            textView.startAnimation(createEnterAnimation());
            imageView.startAnimation(createEnterAnimation());
            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t,"Exception in nextRound in Level51Fragment", true);
        }
    }

    /**
     * Passes the failed callback the time-is-up text or the wrong-tap text, then clears timeUp so
     * a later wrong tap does not show the timeout text.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

            if (timeUp) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level51_failed), "", getRoundText());
            }
            timeUp = false;
        } catch (Throwable t) {
            Logger.logException(t,"Level4Fragment setFailedScreen");
        }
    }

    /**
     * Stores 77% of the round's time limit as its tick score, cut down to an int; for example, a
     * limit of 350 ticks stores 269.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (round1Time * 0.77));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (round2Time * 0.77));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (round3Time * 0.77));
            }
        } catch (Throwable t) {
            Logger.logException(t,"Exception in passRoundWithMaximum in Level51Fragment");
        }
    }

    /**
     * Lower sums earn more stars: under 78% of the total time gives 5, under 82% gives 4, under
     * 88% gives 3, under 95% gives 2, and anything else gives 1. For example, with a total of 1100
     * ticks, 800 gives 5 stars and 1000 gives 2. Scores for all three rounds must already be
     * stored.
     */
    @Override
    public void calculateStars() {
        int maxSum = round1Time + round2Time + round3Time;
        int userSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (userSum < maxSum * 0.78) {
            starCount = 5;
        } else if (userSum < maxSum * 0.82) {
            starCount = 4;
        } else if (userSum < maxSum * 0.88) {
            starCount = 3;
        } else if (userSum < maxSum * 0.95) {
            starCount = 2;
        }
    }

    /**
     * All three views slide out, but only the text view's animation has a listener, and all three
     * share the same duration; its end switches to the next card and starts the slide-in.
     */
    private void animateCorrectAnswer() {
        linearLayout.startAnimation(createSlideOutAnimation());
        imageView.startAnimation(createSlideOutAnimation());

        Animation textAnimationOut = createSlideOutAnimation();
        textAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextCard();
                linearLayout.startAnimation(createEnterAnimation());
                imageView.startAnimation(createEnterAnimation());
                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Input opens again only when the slide-in has finished, so taps made
                        // during the whole change are ignored.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                textView.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        textView.startAnimation(textAnimationOut);
    }

    /**
     * Counts ticks on a java.util.Timer thread starting from startTicks; any earlier timer is
     * cancelled first, so only one timer ever counts and updates the bar.
     */
    private void startTimer(int startTicks) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        // With a start delay of 0 the first tick runs at once, so elapsedTicks reaches startTicks
        // + 1 straight away.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A round ended by a tap or stopped by the level makes the task cancel itself
                    // at its next tick.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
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
                            // The timeout is passed to the UI thread, and roundEnded is checked
                            // again there because a tap on that thread may have ended the round
                            // after the check on the timer thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        animateWrongAnswer();
                                        timeUp = true;
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t,"Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Besides cancelling the timer, setting roundEnded makes any task that still runs stop at its
     * next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable t) {
        }
    }

    /**
     * After the base class handles the blocked pause, the level is shown as failed because it
     * cannot be paused.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * The root view also uses this listener. After a round ends, a tap anywhere opens the failure
     * screen once continueEnabled is set. During a round, only card taps that arrive while input
     * is open are judged.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded())
                return;

            if (roundEnded) {
                if (continueEnabled)
                    showFailedScreen();
            } else {
                int id = v.getId();
                if (id != R.id.right_card_view && id != R.id.left_card_view)
                    return;

                if (inputLocked)
                    return;

                inputLocked = true;
                // An answer is correct when the shown card's expected view id equals the tapped
                // view's id.
                boolean isCorrect = cards.get(roundIndex).viewId == id;
                if (isCorrect) {
                    // On the last card the timer stops and the ticks it counted become the round
                    // score. The final round then works out the stars, and any other round goes
                    // straight to the next round's message. inputLocked stays true until
                    // prepareRound clears it.
                    if (roundIndex == roundCount) {
                        roundEnded = true;
                        timer.cancel();

                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else
                            startRound();
                    } else
                        animateCorrectAnswer();
                } else {
                    // The timer is stopped before the failure animation so a timeout cannot fire
                    // for the same round.
                    timer.cancel();
                    animateWrongAnswer();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t,"onClick Level51Fragment");
        }
    }

    /**
     * Setting roundEnded stops the timer task and sends later taps down the continue path. After
     * the bounce, the tap-to-continue text drops in over 1500 ms and the continue tap is enabled.
     * If the activity is gone by then, continue stays disabled.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded())
                return;

            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded())
                            return;

                        if (getActivity() == null) {
                            continueEnabled = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationBuilder animation = AnimationHelper.with(AnimationType.DropOut);
                        animation.duration(1500);
                        animation.playOn(tapToContinueView);
                        continueEnabled = true;
                    } catch (Throwable t) {
                        Logger.logException(t,"Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t,"Exception in animatingWrong in Level51Fragment");
        }
    }

    /**
     * The root view is kept between calls, so scores, views and cards are set up only the first
     * time; the progress bar reset and the argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 51;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level51, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Takes a 0-based index into the shuffled round list; prepareRound converts its 1-based keys
     * by passing i - 1.
     */
    private Card getRound1Card(int pos) {
        return round1Cards.get(pos);
    }

    private Card getRound2Card(int pos) {
        return round2Cards.get(pos);
    }

    private Card getRound3Card(int pos) {
        return round3Cards.get(pos);
    }

    // A hand picture and the id of the card view that has to be tapped for it
    private class Card {
        private int imageRes;
        /**
         * Compared with the tapped view's id in onClick to decide whether the answer is right.
         */
        private int viewId;

        public Card(int res, int viewId) {
            this.imageRes = res;
            this.viewId = viewId;
        }
    }
}
