/*
 * Runs a five-round level in which nine wheel images spin at different speeds, and the player must
 * tap the wheel given the round's first listed period before a tick timer runs out. startRound
 * fills the round's periods, time limit and texts through setupRound and asks the callback to show
 * a message; nextRound then spins the wheels and starts the timer. A tap on the target stores the
 * elapsed ticks as the round score and moves on, or on the last round turns the summed scores into
 * stars. A wrong tap or a timeout colours the target wheel and runs showWithBounce on the wrong
 * view, then waits for a further tap to show the failed screen. The fields roundEnded,
 * timerRunning and tapToContinueReady, shared by the UI thread and the timer thread, decide what a
 * tap does at each moment.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class CardWheelFragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The nine wheels in layout order card1 to card9; from round 2 on, a wheel's list position
     * decides its spin direction.
     */
    private List<ImageView> cards;
    private TextView tapToContinueLabel;

    /**
     * Time limits in timer ticks, not milliseconds; maxTime takes one of them per round and
     * calculateStars sums all five.
     */
    private final int easyTimeLimit;
    private final int mediumTimeLimit;
    private final int hardTimeLimit;
    private final int expertTimeLimit;
    private final int masterTimeLimit;

    /**
     * Set when a timer starts and cleared by a wrong answer or a timeout; a tap counts as an
     * answer only while this is set and roundEnded is not.
     */
    private boolean timerRunning;
    /**
     * Gates the tap that leads from the wrong-answer display to the failed screen, so a tap during
     * the bounce is ignored.
     */
    private boolean tapToContinueReady;
    /**
     * Set only on the timer's timeout path so showFailedScreen can pick the time-is-up text;
     * showFailedScreen clears it after use.
     */
    private boolean timeUp;
    private Timer timer;
    /**
     * The wheel that got period index 0 this round; a wrong answer recolours it to reveal it, and
     * taps are matched against correctCardId.
     */
    private ImageView correctCard;
    private int correctCardId;
    /**
     * Period indices already handed out by pickRandomIndex during the current deal.
     */
    private HashSet<Integer> usedIndices;
    /**
     * Per-round rotation periods in ms, refilled by setupRound; the entry at index 0 marks the
     * target.
     */
    private List<Long> delays;
    /**
     * Chosen once in initViews: true spins wheels with ObjectAnimator on the rotation property,
     * false with view RotateAnimation.
     */
    private boolean useObjectAnimator;
    /**
     * Running ObjectAnimators, kept so clearAnimations can cancel them; view animations are
     * instead cleared on each card.
     */
    private final List<ObjectAnimator> animators = new ArrayList<>();

    /**
     * Converts the millisecond limits into ticks by integer division with the base class
     * tickInterval, which is already set when this body runs; with a 100 ms tick, 6000 ms becomes
     * 60 ticks and 23000 ms becomes 230.
     */
    public CardWheelFragment2() {
        easyTimeLimit = 6000 / tickInterval;
        mediumTimeLimit = 8000 / tickInterval;
        hardTimeLimit = 16000 / tickInterval;
        expertTimeLimit = 18000 / tickInterval;
        masterTimeLimit = 23000 / tickInterval;
    }

    /**
     * Deals each of the nine wheels a distinct index into delays, starts it spinning with that
     * period and records the wheel with index 0 as the target. It relies on setupRound having
     * filled delays, and it stops earlier spins first so a wheel never runs two animations at
     * once.
     */
    private void startCardAnimations() {
        try {
            if (!isAdded()) {
                return;
            }
            clearAnimations();
            for (int i = 0; i < cards.size(); i++) {
                // Nine picks from nine values give a permutation, so exactly one wheel gets index
                // 0 and the target is always set.
                int selectedInd = pickRandomIndex(9);
                ImageView currCard = cards.get(i);
                // the wheel that got the first duration is the one to find
                if (selectedInd == 0) {
                    correctCardId = currCard.getId();
                    correctCard = currCard;
                }
                // Round 1 turns every wheel clockwise; from round 2 the wheels at list positions
                // 0, 2, 4, 6 and 8 turn the other way, five against four.
                if ((i % 2 == 0) && currentRound > 1) {
                    if (useObjectAnimator) {
                        ObjectAnimator animator = createCounterClockwiseAnimator(delays.get(selectedInd), currCard);
                        animators.add(animator);
                        animator.start();
                    } else {
                        currCard.startAnimation(createCounterClockwiseRotation(delays.get(selectedInd)));
                    }
                } else {
                    if (useObjectAnimator) {
                        ObjectAnimator animator = createClockwiseAnimator(delays.get(selectedInd), currCard);
                        animators.add(animator);
                        animator.start();
                    } else {
                        currCard.startAnimation(createClockwiseRotation(delays.get(selectedInd)));
                    }
                }
                // Restores the plain image, undoing the colourised target from a previous wrong
                // answer.
                currCard.setImageResource(R.drawable.wheel);
            }
            // Clearing here lets the next deal call pickRandomIndex nine times again; without it,
            // the tenth call would find every value used and recurse without end.
            usedIndices.clear();
        } catch (Throwable t) {
            Logger.logException(t, "Level24Fragment startAnimatingWheels");
        }
    }

    /**
     * Counts ticks on a background Timer from startElapsedTicks up to maxTime and mirrors each
     * tick on the progress bar. The round number is captured so that a timeout posted by an older
     * timer is dropped once currentRound has moved on, and any previous timer is cancelled first
     * so only one counts.
     */
    private void startTimer(int startElapsedTicks) {
        timerRunning = true;
        final int round = currentRound;
        elapsedTicks = startElapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // A zero initial delay runs the first tick at once, so elapsedTicks is already 1 right
        // after a start from 0.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A tap or a release sets roundEnded, and a level stop sets isStopped; either one
                // retires this task on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // With maxTime 60, the 60th tick ends the round; the UI work is posted to the main
                // thread because this code runs on the timer thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Leaves the bar empty after the timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Both conditions are checked again on the UI thread, since a
                                    // tap may end the round, or a new round may begin, between the
                                    // post and the run.
                                    if (!roundEnded && round == currentRound) {
                                        timeUp = true;
                                        showWrongAnswer();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as lost and reveals the target by swapping in the colourised wheel image. It
     * arms the continue tap after 1.5 s or when the bounce ends, whichever comes first. Any
     * exception is logged rather than thrown.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            timerRunning = false;
            roundEnded = true;
            correctCard.setImageResource(R.drawable.wheel_colorized);
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tapToContinueReady = true;
                }
            }, 1500L);
            // Raised above the spinning wheels so the bounce is not drawn behind them.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                        // A missing activity disarms the continue tap at this point.
                        if (getActivity() == null) {
                            tapToContinueReady = false;
                        } else {
                            tapToContinueReady = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }

                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }


    /**
     * The delay is the time for one full turn: with 2500 ms the wheel needs 2.5 s per 360°. The
     * pivot is the view's centre, and an infinite repeat count spins it until it is cleared.
     */
    private RotateAnimation createCounterClockwiseRotation(long delay) {
        // Turning from 0 to -360 degrees runs counter-clockwise on screen.
        RotateAnimation rotate = new RotateAnimation(0, -360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(delay);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());
        return rotate;
    }

    /**
     * Mirror of createCounterClockwiseRotation, turning from 0 to 360 degrees, so the wheel spins
     * clockwise.
     */
    private RotateAnimation createClockwiseRotation(long delay) {
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(delay);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());
        return rotate;
    }


    /**
     * Binds the views of the freshly inflated layout and creates the per-level collections; these
     * must exist before any round starts, because setupRound and clearAnimations read them.
     */
    private void initViews() {
        useObjectAnimator = AnimationFactory.isAnimationScaleNormal();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        usedIndices = new HashSet<>();
        delays = new ArrayList<>(9);
        cards = new ArrayList<>(9);
        cards.add((ImageView) rootView.findViewById(R.id.card1));
        cards.add((ImageView) rootView.findViewById(R.id.card2));
        cards.add((ImageView) rootView.findViewById(R.id.card3));
        cards.add((ImageView) rootView.findViewById(R.id.card4));
        cards.add((ImageView) rootView.findViewById(R.id.card5));
        cards.add((ImageView) rootView.findViewById(R.id.card6));
        cards.add((ImageView) rootView.findViewById(R.id.card7));
        cards.add((ImageView) rootView.findViewById(R.id.card8));
        cards.add((ImageView) rootView.findViewById(R.id.card9));
        for (ImageView card : cards) {
            // Every wheel tap goes to onClick, which tells the wheels apart by view id.
            card.setOnClickListener(this);
        }
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueLabel = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueLabel.setTypeface(AppPreferences.font);
    }

    /**
     * Advances currentRound, resets the round flags, then loads that round's time limit, texts and
     * periods, with the target period always first in the list.
     */
    private void setupRound() {
        // Stops the previous round's spins before the next round is prepared.
        clearAnimations();
        currentRound++;
        timeUp = false;
        tapToContinueReady = false;
        roundEnded = false;
        usedIndices.clear();
        delays.clear();
        // In rounds 1 to 4 the first period is the shortest, so the target is the fastest wheel:
        // in round 1, 2500 ms against 4250 ms and up. Round 5 lists 14000 ms first against at most
        // 11900 ms, which makes the target the slowest wheel and switches to the second rule text.
        // Any round number above 4 takes the final branch.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level24_rule_1);
            maxTime = easyTimeLimit;
            delays.add(2500L);
            delays.add(6000L);
            delays.add(8000L);
            delays.add(4250L);
            delays.add(5250L);
            delays.add(6200L);
            delays.add(9000L);
            delays.add(6400L);
            delays.add(4550L);
            delays.add(4950L);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = mediumTimeLimit;
            delays.add(2000L);
            delays.add(2400L);
            delays.add(2600L);
            delays.add(2850L);
            delays.add(3050L);
            delays.add(4200L);
            delays.add(4000L);
            delays.add(4400L);
            delays.add(4550L);
        } else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = hardTimeLimit;
            delays.add(9700L);
            delays.add(11800L);
            delays.add(11600L);
            delays.add(11500L);
            delays.add(15050L);
            delays.add(13600L);
            delays.add(12700L);
            delays.add(11800L);
            delays.add(11600L);
        } else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            maxTime = expertTimeLimit;
            delays.add(1400L);
            delays.add(1820L);
            delays.add(1750L);
            delays.add(1860L);
            delays.add(1870L);
            delays.add(1880L);
            delays.add(1890L);
            delays.add(1900L);
            delays.add(1800L);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_2);
            maxTime = masterTimeLimit;
            delays.add(14000L);
            delays.add(10500L);
            delays.add(10705L);
            delays.add(11900L);
            delays.add(11100L);
            delays.add(11300L);
            delays.add(11400L);
            delays.add(11500L);
            delays.add(11600L);
        }
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueLabel.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        tapToContinueReady = false;
    }

    /**
     * Returns a random value from 0 to numOfCards-1 that is not yet in usedIndices and records it,
     * redrawing on a repeat. Each call adds one value, so after numOfCards calls without clearing,
     * no value is left. For the last of nine picks, each draw hits the one free value with chance
     * 1 in 9, about nine draws on average.
     */
    private int pickRandomIndex(int numOfCards) {
        int rand = random.nextInt(numOfCards);
        if (usedIndices.contains(rand)) {
            return pickRandomIndex(numOfCards);
        } else {
            usedIndices.add(rand);
            return rand;
        }
    }

    /**
     * Builds the failed-screen texts from how the round was lost and hands them to the callback
     * with the current round; the time-is-up text applies only once, because timeUp is cleared
     * here.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timeUp) {
                ruleText = getString(R.string.level24_time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level24_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailedScreen(headerText, ruleText, tapToContinueText, roundText, currentRound);
        } catch (Throwable t) {
            Logger.logException(t, "Level24Fragment setFailedScreen");
        }

    }

    /**
     * Pausing counts as failing: after the base handling, the level reports a failed screen with
     * the cannot-be-paused text.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    /**
     * Compares the summed tick scores of rounds 1 to 5 with the summed limits, and a lower share
     * earns more stars. With limits of 60, 80, 160, 180 and 230 ticks the total is 710, so 400
     * ticks (56%) earns five stars and 640 ticks (90%) earns one. Every round needs a score,
     * because each key from 1 to 5 is read.
     */
    @Override
    public void calculateStars() {
        int totalTime = easyTimeLimit + mediumTimeLimit + hardTimeLimit + expertTimeLimit + masterTimeLimit;
        int userTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores
                .get(5);
        starCount = 1;
        if (userTime < totalTime * 0.57) {
            starCount = 5;
        } else if (userTime < totalTime * 0.69) {
            starCount = 4;
        } else if (userTime < totalTime * 0.77) {
            starCount = 3;
        } else if (userTime < totalTime * 0.89) {
            starCount = 2;
        }
        //5 stars < 57 %
        //4 stars < 69 %
        //3 stars < 77 %
        //2 stars < 89 %
        //1 stars > 89 %
    }

    /**
     * setupRound increments currentRound, so stepping back one replays the same round, while
     * resetting to 0 starts again at round 1.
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
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the round and shows its message; the wheels and the timer do not start until
     * nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Must follow startRound, because the deal reads the delays and the timer reads the maxTime
     * that setupRound sets; the count restarts from tick 0.
     */
    @Override
    public void nextRound() {
        startCardAnimations();
        startTimer(0);
    }

    /**
     * Records 56% of the current round's limit as its score, just under the 57% five-star bound;
     * with a 60-tick limit that is (int) 33.6 = 33 ticks. Nothing is recorded when roundScores is
     * null.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (easyTimeLimit * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (mediumTimeLimit * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (hardTimeLimit * 0.56));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (expertTimeLimit * 0.56));
                } else {
                    roundScores.put(currentRound, (int) (masterTimeLimit * 0.56));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Drops the callback and ends the round so a pending timer task cancels itself, then stops the
     * timer and the spins; any failure while cancelling the timer is ignored.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable t) {

        }
        clearAnimations();
    }

    /**
     * Stops the spins and the timer but keeps the timer reference, which startTimer cancels again
     * before creating a new timer.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        clearAnimations();
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Takes the host as the callback only when none is set yet and the host implements
     * GameCallback; the Activity overload below does the same for the older platform call.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    /**
     * A tap means one of three things: after a lost round, once armed, it opens the failed screen;
     * during a running round it is the answer; otherwise it is ignored.
     */
    @Override
    public void onClick(View view) {
        if (roundEnded) {
            if (tapToContinueReady) {
                tapToContinueReady = false;
                showFailedScreen();
            }
        } else if (timerRunning) {
            // The timer is stopped before the tap is judged so a tick cannot time out a round that
            // has just been answered.
            timer.cancel();
            roundEnded = true;
            if (view.getId() == correctCardId) {
                // The score is the tick count reached, so faster answers give lower scores and
                // more stars.
                roundScores.put(currentRound, elapsedTicks);
                // Only the last round computes stars; earlier rounds go straight to the next
                // round's setup and message.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showWrongAnswer();
            }
        }
    }

    /**
     * Inflates and binds the layout only on the first call and reuses it afterwards, while the
     * progress bar is reset and made visible on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 24;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level24, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Stops both kinds of spin, so it works whichever path useObjectAnimator chose; any exception
     * is logged and swallowed.
     */
    public void clearAnimations() {
        try {
            for (ImageView card : cards) {
                card.clearAnimation();
            }
            if (animators.size() > 0) {
                for (ObjectAnimator animator : animators) {
                    animator.cancel();
                }
                animators.clear();
            }
        } catch (Throwable t) {
            Logger.logException(t, "clearAnimations Level24Fragment");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Spins the view's rotation property from 0 to -360 degrees once per delay ms, without end and
     * at constant speed; the caller keeps it in animators so it can be cancelled.
     */
    ObjectAnimator createCounterClockwiseAnimator(long delay, View target) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", 0, -360);
        animator.setDuration(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /**
     * Same as createCounterClockwiseAnimator but from 0 to 360 degrees, so the wheel turns
     * clockwise.
     */
    ObjectAnimator createClockwiseAnimator(long delay, View target) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "rotation", 0, 360);
        animator.setDuration(delay);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(Animation.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }
}
