/*
 * Runs a three-round timed matching level: each round shows a reference picture and four candidate
 * cards, and the player must tap the matching card for three items before a tick counter reaches
 * the round's limit. startRound prepares the texts through nextRules and asks the callback to show
 * a message, nextRound starts the timer and shows the first item, and onClick judges each tap,
 * moving to the next item, the next round or the success screen. A wrong tap or a timeout runs
 * animatingWrong, which ends the round and, once its bounce finishes, lets the next tap open the
 * failed screen. Each round's score is its elapsed ticks, and calculateStars turns their sum into
 * stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level64Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Set only when the wrong-answer bounce has finished; onClick waits for it before opening the
     * failed screen, so taps during the animation are ignored.
     */
    private boolean animationDone;
    private boolean inputLocked;

    /**
     * Chooses between the time-up and wrong-answer failure messages in setFailedScreen, which
     * clears it afterwards.
     */
    private boolean timedOut;

    /**
     * Replaced on each startTimer call; the old timer is cancelled first so two tasks never
     * advance elapsedTicks together.
     */
    private Timer timer;

    private RImageView squareImage;
    private TextView currentItemText;

    /**
     * Limits are counted in timer ticks, since tickInterval is also the timer period in
     * milliseconds; for example, with a 100 ms tick, timeLimit1 is 300 ticks and timeLimit3 is
     * 420.
     */
    private final int timeLimit1 = 30000 / tickInterval;
    private final int timeLimit2 = 36000 / tickInterval;
    private final int timeLimit3 = 42000 / tickInterval;

    /**
     * Resource of the card that matches the current reference; onClick and animatingWrong compare
     * it with each card's getBackgroundImageRes.
     */
    private int correctImageRes;

    private View linearLayoutView;

    /**
     * The four tappable cards in layout order; nextItem fills them by index from the shuffled
     * list, so that list must not hold more than four entries.
     */
    private List<RImageView> cards;
    private TextView tapToContinueTextView;

    private int totalItems;
    private int itemIndex;

    /**
     * Picks the reference and the four candidates for currentRound and itemIndex, shuffles the
     * candidates onto the cards and updates the counter. Any round other than 1 or 2 uses the
     * third set, and any item index other than 1 or 2 uses the third item.
     */
    private void nextItem() {
        try {
            if (!isAdded()) {
                return;
            }

            List<Integer> items = new ArrayList<>();

            // itemIndex is 1-based once advanced. nextRules and nextRound reset it to 0, so the
            // first call shows item 1.
            itemIndex++;

            // Releases the lock taken by onClick, so the new item can be answered.
            inputLocked = false;

            int squareImageRes = R.drawable.ic_level364_r3_i3_original;
            if (currentRound == 1) {
                if (itemIndex == 1) {
                    squareImageRes = R.drawable.ic_level364_r1_i1_original;
                    items.add(R.drawable.ic_level364_r1_i1_1);
                    items.add(R.drawable.ic_level364_r1_i1_2);
                    items.add(R.drawable.ic_level364_r1_i1_3);
                    items.add(R.drawable.ic_level364_r1_i1_4);
                } else if (itemIndex == 2) {
                    squareImageRes = R.drawable.ic_level364_r1_i2_original;
                    items.add(R.drawable.ic_level364_r1_i2_1);
                    items.add(R.drawable.ic_level364_r1_i2_2);
                    items.add(R.drawable.ic_level364_r1_i2_3);
                    items.add(R.drawable.ic_level364_r1_i2_4);
                } else {
                    squareImageRes = R.drawable.ic_level364_r1_i3_original;
                    items.add(R.drawable.ic_level364_r1_i3_1);
                    items.add(R.drawable.ic_level364_r1_i3_2);
                    items.add(R.drawable.ic_level364_r1_i3_4);
                    items.add(R.drawable.ic_level364_r1_i3_4);
                }
            } else if (currentRound == 2) {
                if (itemIndex == 1) {
                    squareImageRes = R.drawable.ic_level364_r2_i1_original;
                    items.add(R.drawable.ic_level364_r2_i1_1);
                    items.add(R.drawable.ic_level364_r2_i1_2);
                    items.add(R.drawable.ic_level364_r2_i1_3);
                    items.add(R.drawable.ic_level364_r2_i1_4);
                } else if (itemIndex == 2) {
                    squareImageRes = R.drawable.ic_level364_r2_i2_original;
                    items.add(R.drawable.ic_level364_r2_i2_1);
                    items.add(R.drawable.ic_level364_r2_i2_2);
                    items.add(R.drawable.ic_level364_r2_i2_3);
                    items.add(R.drawable.ic_level364_r2_i2_4);
                } else {
                    squareImageRes = R.drawable.ic_level364_r2_i3_original;
                    items.add(R.drawable.ic_level364_r2_i3_1);
                    items.add(R.drawable.ic_level364_r2_i3_2);
                    items.add(R.drawable.ic_level364_r2_i3_3);
                    items.add(R.drawable.ic_level364_r2_i3_4);
                }
            } else {
                if (itemIndex == 1) {
                    squareImageRes = R.drawable.ic_level364_r3_i1_original;
                    items.add(R.drawable.ic_level364_r3_i1_1);
                    items.add(R.drawable.ic_level364_r3_i1_2);
                    items.add(R.drawable.ic_level364_r3_i1_3);
                    items.add(R.drawable.ic_level364_r3_i1_4);
                } else if (itemIndex == 2) {
                    squareImageRes = R.drawable.ic_level364_r3_i2_original;
                    items.add(R.drawable.ic_level364_r3_i2_1);
                    items.add(R.drawable.ic_level364_r3_i2_2);
                    items.add(R.drawable.ic_level364_r3_i2_3);
                    items.add(R.drawable.ic_level364_r3_i2_4);
                } else {
                    items.add(R.drawable.ic_level364_r3_i3_1);
                    items.add(R.drawable.ic_level364_r3_i3_2);
                    items.add(R.drawable.ic_level364_r3_i3_3);
                    items.add(R.drawable.ic_level364_r3_i3_4);
                    squareImageRes = R.drawable.ic_level364_r3_i3_original;
                }
            }

            if(getActivity() == null){
                return;
            }

            // the first entry is always the matching card, remembered before shuffling
            correctImageRes = items.get(0);

            // Shuffling only changes which card shows which picture; the match is still found by
            // resource value, so card position does not matter.
            Collections.shuffle(items);

            squareImage.setImageResource(squareImageRes);

            for (int i = 0; i < items.size(); i++) {
                RImageView image = cards.get(i);
                // Stops a rotation left running by animatingWrong on a card from an earlier
                // attempt.
                image.clearAnimation();
                image.setImageResource(items.get(i));
            }

            // Shows progress such as "2 \ 3"; the doubled backslash in the literal is a single
            // backslash on screen.
            currentItemText.setText((itemIndex) + " \\ " + totalItems);

        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves currentRound forward and sets the round's item count, header, rule texts and time
     * limit; it does not start the timer, which nextRound does later.
     */
    private void nextRules() {

        try {
            itemIndex = 0;

            currentRound++;

            tapToContinueTextView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level64_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            // Round 1 shows the level title as header, later rounds a congratulation, and each
            // round gets a longer limit (30, 36, then 42 seconds).
            if (currentRound == 1) {
                totalItems = 3;
                headerText = getLevelTitle();
                maxTime = timeLimit1;
            } else if (currentRound == 2) {
                totalItems = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit2;
            } else {
                totalItems = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit3;
            }

            roundText = getRoundText();

            // Hides the wrong-answer overlay that may remain from a failed attempt.
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            animationDone = false;

        } catch (Throwable e) {
            Logger.logException(e, "Level64Framgent nextRules()");
        }
    }

    /**
     * Runs once, when rootView is first inflated, and binds the views the other methods use.
     */
    private void initViews() {

        currentItemText = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);

        linearLayoutView = rootView.findViewById(R.id.linearLayout);

        squareImage = rootView.findViewById(R.id.squareImageView);

        wrongView = rootView.findViewById(R.id.viewWrong);

        cards = new ArrayList<>();

        cards.add((RImageView) rootView.findViewById(R.id.card1));
        cards.add((RImageView) rootView.findViewById(R.id.card2));
        cards.add((RImageView) rootView.findViewById(R.id.card3));
        cards.add((RImageView) rootView.findViewById(R.id.card4));

        // All four cards and the root view share this fragment as listener, so onClick must tell
        // card taps from background taps.
        for(RImageView i : cards){
            i.setOnClickListener(this);
        }

        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);

        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Reveals the right answer by rotating its card, ends the round so the timer task stops on its
     * next tick, and bounces the wrong-answer overlay in.
     */
    private void animatingWrong() {

        try {
            if (!isAdded()) {
                return;
            }

            for (RImageView image : cards) {

                if (image.getBackgroundImageRes() == correctImageRes) {
                    image.startAnimation(createRotateAnimation());
                }
            }

            roundEnded = true;

            // Keeps the overlay drawn above the cards.
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {

                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0L);

                        if (getActivity() == null) {
                            animationDone = false;
                            return;
                        }

                        // From here a tap anywhere makes onClick open the failed screen.
                        animationDone = true;

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level64Fragment");
        }
    }

    private void setFailedScreen() {
        try {

            if (!isAdded()) {
                return;
            }

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up),
                        "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed),
                        "", getRoundText());
            }
            // Cleared so that a later failure after a retry does not reuse the time-up message.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Fragment setFailedScreen");
        }
    }

    /**
     * Pausing this level counts as failure, so the failed screen is shown straight away.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Clears roundEnded so taps work again, then shows the rules message; the timer starts only
     * later, through nextRound.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // nextRules will increment again, so this replays the same round. Setting it to 0
                // restarts from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * The task runs on the timer's background thread: each tick adds one to elapsedTicks and moves
     * the progress bar, and reaching maxTime posts the failure to the UI thread. With maxTime 300,
     * the 300th tick triggers it.
     */
    private void startTimer(int initialTicks) {
        inputLocked = false;
        roundEnded = false;
        this.elapsedTicks = initialTicks;

        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A finished round or a stopped level ends the task, so ticks stop counting toward
                // the score.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }
                    // Resets the bar to empty by shrinking its maximum and stepping the progress
                    // down.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if(activity == null){
                        cancel();
                    } else {
                        // animatingWrong changes views, so it must run on the UI thread;
                        // roundEnded is checked again because a final correct tap may have ended
                        // the round before this runs.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!roundEnded) {
                                    animatingWrong();
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Fewer total ticks give more stars, and an entry is expected for each of rounds 1 to 3. With
     * a 100 ms tick the total limit is 300 + 360 + 420 = 1080; a sum of 540 or less gives 5 stars,
     * under 702 gives 4, under 810 gives 3, under about 950 gives 2, and anything more gives 1.
     */
    @Override
    public void calculateStars() {
        int totalTime = timeLimit1 + timeLimit2 + timeLimit3;
        int roundScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (roundScore <= totalTime * 0.5) {
            starCount = 5;
        } else if (roundScore < totalTime * 0.65) {
            starCount = 4;
        } else if (roundScore < totalTime * 0.75) {
            starCount = 3;
        } else if (roundScore < totalTime * 0.88) {
            starCount = 2;
        }
    }

    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Resets the item index and starts the timer from zero before showing the first item.
     */
    @Override
    public void nextRound() {
        try {

            itemIndex = 0;

            animationDone = false;
            startTimer(0);
            nextItem();
            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Stores half of the round's limit; since the cast rounds down, the three halves sum to at
     * most half the total, which is the 5-star bound in calculateStars (with a 100 ms tick, 150 +
     * 180 + 210 = 540 of 1080).
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (timeLimit1 * 0.5));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (timeLimit2 * 0.5));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (timeLimit3 * 0.5));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level64Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level64Fragment");
            }
        }
    }

    /**
     * Drops the callback and marks the round ended so the timer task stops itself, then cancels
     * the timer.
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
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        // Only the first GameCallback found is kept; the Activity overload below follows the same
        // rule.
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The view tree is built once and reused, so scores and views survive later calls; only
        // the progress bar is reset every time.
        if (rootView == null) {

            initScores();

            levelNumber = 363;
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

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Handles card taps and, after a failure, taps anywhere on the screen.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }

            // After a failure, taps do nothing until the bounce ends, then open the failed screen.
            if (roundEnded) {
                if (animationDone) {
                    setFailedScreen();
                }
                return;
            }

            if(!(v instanceof RImageView)){
                return;
            }

            if (inputLocked) {
                return;
            }

            // The lock is taken before judging so that a quick second tap is ignored. nextItem and
            // nextRules release it.
            inputLocked = true;

            boolean isCorrect = ((RImageView) v).getBackgroundImageRes() == correctImageRes;

            // On the last item the elapsed ticks become the round's score; the last round then
            // gets stars and the success screen, while earlier rounds go on to the next round's
            // rules.
            if (isCorrect) {
                if (itemIndex == totalItems) {
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    nextItem();
                }
            } else {
                // Stopping the timer first keeps a timeout from running a second failure
                // animation.
                timer.cancel();
                animatingWrong();
            }
        } catch (Throwable e) {
            // Any error while judging a tap is reported and ends the level as failed.
            Logger.reportException(e, "Level64Fragment onClick", true);
            setFailedScreen();
        }
    }
}
