/*
 * Runs a three-round picture-matching level in which each round shows three items, and each item
 * is a target image with four shuffled card images. The player must tap the matching card before
 * the round's tick timer runs out. startRound sets the round's texts and time limit through
 * nextRules and asks the host to show the rules; nextRound starts the timer and shows item 1. Each
 * correct tap advances through nextItem until the last item ends the round. A wrong tap or a
 * timeout runs the wrong animation, after which a tap on the screen opens the failure screen; the
 * ticks each round took are stored in roundScores, and fewer total ticks earn more stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level64Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Created anew by each startTimer call after the previous one is cancelled; its task runs on
     * the timer's own thread, not the UI thread.
     */
    private Timer timer;
    private TextView counterText;
    private RImageView targetImage;
    private List<RImageView> cardViews;
    private TextView tapToContinueTextView;

    /**
     * Image resource of the matching card for the current item, set in nextItem and compared
     * against a tapped card's background image resource.
     */
    private int correctResId;
    /**
     * Set on each card tap and cleared by nextItem, nextRules, startTimer and nextRound, so a
     * second tap on the same item is ignored until the next item is shown.
     */
    private boolean inputLocked;
    /**
     * Set only when the timer runs out, so that showFailedScreen picks the time-is-up message;
     * cleared again once that screen is shown.
     */
    private boolean timedOut;
    /**
     * True once the wrong animation has finished with an activity attached; only then does a tap
     * while the round is ended open the failure screen.
     */
    private boolean retryReady;

    private View contentLayout;
    /**
     * itemIndex counts the items shown in the current round, reaching 1 after the first nextItem;
     * itemCount is the round length set by nextRules.
     */
    private int itemIndex;
    private int itemCount;

    /**
     * Per-round time limits measured in timer ticks, not milliseconds.
     */
    private final int timeLimitRound1;
    private final int timeLimitRound2;
    private final int timeLimitRound3;

    public Level64Fragment3() {
        // Converts milliseconds to ticks, since the timer period is tickInterval milliseconds; for
        // example, a tick interval of 100 would give 260, 360 and 400 ticks for the three rounds.
        timeLimitRound1 = 26000 / tickInterval;
        timeLimitRound2 = 36000 / tickInterval;
        timeLimitRound3 = 40000 / tickInterval;
    }

    /**
     * Ends the round after a wrong tap or a timeout by rotating the correct card so the answer is
     * visible, setting roundEnded so the timer task and card taps stop, and bouncing in the wrong
     * marker. When the bounce ends, it shows the tap-to-continue hint and arms retryReady, so the
     * next tap leads to showFailedScreen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            for (RImageView view : cardViews) {
                if (view.getBackgroundImageRes() == correctResId) {
                    view.startAnimation(createRotateAnimation());
                }
            }
            roundEnded = true;
            // Raised above the cards so the marker is not drawn beneath them.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        // Without an activity the retry stays disarmed, so later taps do nothing.
                        if (getActivity() == null) {
                            retryReady = false;
                        } else {
                            retryReady = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level64Fragment");
        }
    }

    /**
     * Looks up the views once per inflated layout and keeps the four cards in layout order, which
     * is the order nextItem fills them with shuffled images. The cards and, in onCreateView, the
     * root view all use this fragment as click listener.
     */
    private void initViews() {
        counterText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(counterText);

        contentLayout = rootView.findViewById(R.id.linearLayout);
        targetImage = (RImageView) rootView.findViewById(R.id.squareImageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        cardViews = new ArrayList<>();
        cardViews.add((RImageView) rootView.findViewById(R.id.card1));
        cardViews.add((RImageView) rootView.findViewById(R.id.card2));
        cardViews.add((RImageView) rootView.findViewById(R.id.card3));
        cardViews.add((RImageView) rootView.findViewById(R.id.card4));
        for (RImageView view : cardViews) {
            view.setOnClickListener(this);
        }
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Picks the target image and four card images by round and item number, shuffles the cards and
     * fills the four card views. Round numbers other than 1 and 2 use the round 3 set, and item
     * numbers other than 1 and 2 use the third item set.
     */
    private void nextItem() {
        try {
            if (!isAdded()) {
                return;
            }
            int targetImageResId;
            List<Integer> resIds = new ArrayList<>();
            // Incremented first, so after nextRound resets it to 0 the first call shows item 1.
            itemIndex++;
            inputLocked = false;

            if (currentRound == 1) {
                if (itemIndex == 1) {
                    targetImageResId = R.drawable.ic_level64_r1_i1_original;
                    resIds.add(R.drawable.ic_level64_r1_i1_1);
                    resIds.add(R.drawable.ic_level64_r1_i1_2);
                    resIds.add(R.drawable.ic_level64_r1_i1_3);
                    resIds.add(R.drawable.ic_level64_r1_i1_4);
                } else if (itemIndex == 2) {
                    targetImageResId = R.drawable.ic_level64_r1_i2_original;
                    resIds.add(R.drawable.ic_level64_r1_i2_1);
                    resIds.add(R.drawable.ic_level64_r1_i2_2);
                    resIds.add(R.drawable.ic_level64_r1_i2_3);
                    resIds.add(R.drawable.ic_level64_r1_i2_4);
                } else {
                    targetImageResId = R.drawable.ic_level64_r1_i3_original;
                    resIds.add(R.drawable.ic_level64_r1_i3_1);
                    resIds.add(R.drawable.ic_level64_r1_i3_2);
                    resIds.add(R.drawable.ic_level64_r1_i3_3);
                    resIds.add(R.drawable.ic_level64_r1_i3_4);
                }
            } else if (currentRound == 2) {
                if (itemIndex == 1) {
                    targetImageResId = R.drawable.ic_level64_r2_i1_original;
                    resIds.add(R.drawable.ic_level64_r2_i1_1);
                    resIds.add(R.drawable.ic_level64_r2_i1_2);
                    resIds.add(R.drawable.ic_level64_r2_i1_3);
                    resIds.add(R.drawable.ic_level64_r2_i1_4);
                } else if (itemIndex == 2) {
                    targetImageResId = R.drawable.ic_level64_r2_i2_original;
                    resIds.add(R.drawable.ic_level64_r2_i2_1);
                    resIds.add(R.drawable.ic_level64_r2_i2_2);
                    resIds.add(R.drawable.ic_level64_r2_i2_3);
                    resIds.add(R.drawable.ic_level64_r2_i2_4);
                } else {
                    targetImageResId = R.drawable.ic_level64_r2_i3_original;
                    resIds.add(R.drawable.ic_level64_r2_i3_1);
                    resIds.add(R.drawable.ic_level64_r2_i3_2);
                    resIds.add(R.drawable.ic_level64_r2_i3_3);
                    resIds.add(R.drawable.ic_level64_r2_i3_4);
                }
            } else {
                if (itemIndex == 1) {
                    targetImageResId = R.drawable.ic_level64_r3_i1_original;
                    resIds.add(R.drawable.ic_level64_r3_i1_1);
                    resIds.add(R.drawable.ic_level64_r3_i1_2);
                    resIds.add(R.drawable.ic_level64_r3_i1_3);
                    resIds.add(R.drawable.ic_level64_r3_i1_4);
                } else if (itemIndex == 2) {
                    targetImageResId = R.drawable.ic_level64_r3_i2_original;
                    resIds.add(R.drawable.ic_level64_r3_i2_1);
                    resIds.add(R.drawable.ic_level64_r3_i2_2);
                    resIds.add(R.drawable.ic_level64_r3_i2_3);
                    resIds.add(R.drawable.ic_level64_r3_i2_4);
                } else {
                    targetImageResId = R.drawable.ic_level64_r3_i3_original;
                    resIds.add(R.drawable.ic_level64_r3_i3_1);
                    resIds.add(R.drawable.ic_level64_r3_i3_2);
                    resIds.add(R.drawable.ic_level64_r3_i3_3);
                    resIds.add(R.drawable.ic_level64_r3_i3_4);
                }
            }

            // Nothing on screen is changed without an activity.
            if (getActivity() == null) {
                return;
            }

            // the first listed card is the matching one, remembered before shuffling
            correctResId = resIds.get(0);

            // Shuffling decides which of the four positions holds the match; correctResId still
            // names it by resource, not by position.
            Collections.shuffle(resIds);
            targetImage.setImageResource(targetImageResId);
            for (int i = 0; i < resIds.size(); i++) {
                RImageView view = cardViews.get(i);
                // Clears any rotation left on a card by a previous wrong animation.
                view.clearAnimation();
                view.setImageResource(resIds.get(i));
            }
            // Shows progress such as 2 \ 3 on the second of three items.
            counterText.setText(itemIndex + " \\ " + itemCount);
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    /**
     * Prepares the next round without starting play: it advances currentRound, resets itemIndex,
     * and sets the rule texts, item count and maxTime that startRound passes to the host and
     * startTimer uses. Round 1 uses the level title as header and later rounds a congratulation;
     * every round past 2 takes the round 3 limit. It also hides the wrong marker and clears the
     * input and retry flags left by a failed attempt.
     */
    private void nextRules() {
        try {
            itemIndex = 0;
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level64_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            if (currentRound == 1) {
                itemCount = 3;
                headerText = getLevelTitle();
                maxTime = timeLimitRound1;
            } else if (currentRound == 2) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
            } else {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
            }
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            retryReady = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Framgent nextRules()");
        }
    }

    /**
     * Asks the host to show the failure screen, with the time-is-up message after a timeout and
     * the wrong-answer message otherwise; called from onClick once retryReady is set, or when
     * handling a tap throws.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            // Cleared so that a later wrong tap in a retried round is not reported as a timeout.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Fragment setFailedScreen");
        }
    }

    /**
     * Counts ticks from timeFrom at one tick per tickInterval milliseconds, with the progress bar
     * scaled to maxTime, so nextRules must have set maxTime first. The first tick runs at once, so
     * progress is 1 right after start. Any running timer is cancelled first so that only one task
     * advances elapsedTicks.
     */
    private void startTimer(final int timeFrom) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = timeFrom;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops the task once a tap, the wrong animation or onRelease has ended the round,
                // or once the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // For example, with maxTime 260 the task cancels itself on the tick that brings
                // elapsedTicks to 260.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Leaves the bar empty before the timeout is shown.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            // The wrong animation touches views, so it is posted to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, since a tap may have ended
                                    // the round after the timer thread's own check.
                                    if (!roundEnded) {
                                        showWrongAnimation();
                                        // Set after the animation starts, which is enough because
                                        // it is read only when the player later taps to see the
                                        // failure screen.
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0L, tickInterval);
    }

    /**
     * A pause during this level counts as a failure and is reported with its own message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Rates the total ticks used over the three rounds against the sum of the three limits: at
     * most 50% gives 5 stars, under 65% gives 4, under 75% gives 3, under 88% gives 2, and
     * anything else gives 1. For example, with limits of 260, 360 and 400 ticks (1020 in all),
     * using 600 ticks is about 59% and gives 4 stars.
     */
    @Override
    public void calculateStars() {
        int timeCount = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        // Each round's score is the ticks it took, so lower is better; a stored score is expected
        // for each of rounds 1 to 3.
        int currentCount = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (currentCount <= 0.5d * timeCount) starCount = 5;
        else if (currentCount < 0.65d * timeCount) starCount = 4;
        else if (currentCount < 0.75d * timeCount)starCount = 3;
        else if (currentCount < 0.88d * timeCount)starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // nextRules increments the round, so decrementing here replays the same round.
            // Resetting to 0 restarts at round 1.
            if(tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Sets up the next round through nextRules and hands its header, rule, tap hint and round
     * texts to the host to display; the timer is not started here.
     */
    @Override
    public void startRound(){
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Begins play of the round that nextRules set up. itemIndex is reset so that nextItem shows
     * item 1.
     */
    @Override
    public void nextRound() {
        try {
            itemIndex = 0;
            retryReady = false;
            startTimer(0);
            nextItem();
            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Records a round as if it had been solved in half its time limit, which sits on the 5-star
     * boundary in calculateStars; for example, a 260-tick limit stores 130. Rounds outside 1 to 3
     * are left unscored.
     */
    @Override
    public void passRoundWithMaximum(){
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (timeLimitRound1 * 0.5));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (timeLimitRound2 * 0.5));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (timeLimitRound3 * 0.5));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level64Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level64Fragment");
            }
        }
    }

    /**
     * Detaches from the views and the host; setting roundEnded also makes any timer task still
     * scheduled cancel itself on its next tick.
     */
    @Override
    public void onRelease() {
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

    /**
     * Takes the host as callback only if none is set yet and the host implements GameCallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Handles taps on the cards and on the root view. While the round is ended, a tap only opens
     * the failure screen, and only after the wrong animation has armed retryReady. During play, a
     * card tap is judged against correctResId: a match moves to the next item or, on the last
     * item, ends the round, while a mismatch stops the timer and runs the wrong animation.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            if (roundEnded) {
                if(retryReady){
                    showFailedScreen();
                }
            } else {
                // Taps on the root view during play are ignored.
                if (!(v instanceof RImageView)) return;

                if(inputLocked) {
                    return;
                }
                inputLocked = true;

                boolean isCorrect = ((RImageView) v).getBackgroundImageRes() == correctResId;
                if(isCorrect) {
                    if(itemIndex == itemCount) {
                        roundEnded = true;
                        timer.cancel();
                        // The ticks taken become the round's score; for example, finishing at tick
                        // 150 of a 260-tick limit stores 150.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            // Shows the next round's rules; roundEnded stays true until startTimer
                            // clears it, and retryReady is false, so taps in between do nothing.
                            startRound();
                        }
                    } else {
                        nextItem();
                    }
                } else {
                    timer.cancel();
                    showWrongAnimation();
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level64Fragment onClick", true);
            // Any failure while handling a tap is reported and ends the attempt with the failure
            // screen.
            showFailedScreen();
        }
    }

    /**
     * Inflates and initialises the layout only on the first call and reuses it afterwards; scores,
     * level number and round count are set once along with it. The progress bar is reset and the
     * arguments are handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 64;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level64, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Applies the same rule as the Context overload, so whichever runs first with a GameCallback
     * host sets the callback.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
