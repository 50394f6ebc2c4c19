/*
 * Runs a timed three-round symbol-matching level in which a target symbol is shown and the player
 * must tap the one card among twelve that carries the same image. startRound sets up the round
 * through advanceLevel and asks the callback to show the rules. nextRound then starts a fixed-rate
 * timer and deals the first target. Each correct tap slides in a new target until itemsToFind
 * targets are found, and the round's elapsed ticks go into roundScores for calculateStars. A wrong
 * tap or a timeout marks the answer through animateWrong, and the following tap anywhere opens the
 * failed screen through the shared roundEnded, failureReady and timedOut flags.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level43Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are in timer ticks, not milliseconds; with a tickInterval of 100 ms, round 1
     * allows 33000 / 100 = 330 ticks, round 2 allows 380 and round 3 allows 430.
     */
    private final int durationLevel1 = 33000 / tickInterval;
    private final int durationLevel2 = 38000 / tickInterval;
    private final int durationLevel3 = 43000 / tickInterval;

    private Timer timer;
    /**
     * The twelve tappable cards, in layout order; showNextItem pairs index i of the round's
     * drawable list with cards.get(i).
     */
    private List<Level43SymbolItem> cards;

    private TextView currentItemText;
    private View itemLayout;
    private Level43SymbolItem symbolItem;

    /**
     * The three lists hold the same twelve images, but each is shuffled in place every time a
     * target is dealt; rounds differ only by card alpha, target count and time.
     */
    private List<Integer> easyDrawables;
    private List<Integer> mediumDrawables;
    private List<Integer> hardDrawables;
    private int targetImageRes;

    private int itemsShown, itemsToFind;
    private TextView messageText;
    private TextView tapToContinueTextView;
    /**
     * Set on every card tap and cleared only when the next target finishes sliding in or a round
     * is set up, so taps during a transition are dropped.
     */
    private boolean inputLocked;
    private boolean timedOut;
    /**
     * Becomes true only after the wrong-answer animation ends; until then a tap after a failure
     * does nothing, so the failed screen cannot open too early.
     */
    private boolean failureReady;

    /**
     * Moves the view one parent width to the left in 200 ms, speeding up; fillAfter keeps it
     * off-screen until a slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOut = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }


    /**
     * Both ends are inclusive: randomInRange(0, 11) calls nextInt(12) and yields 0 to 11.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Picks the time-up message when the timer ran out and the level-specific message otherwise,
     * then clears timedOut so a later wrong-tap failure is not reported as a timeout.
     */
    private void showFailedScreen() {
        try {

            if (!isAdded()) return;

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        "",
                        getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level43_failed),
                        "",
                        getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Both views slide out, but only the symbol's slide-out carries the listener, so the new
     * target is dealt while both are off-screen. Input is unlocked only when the symbol's slide-in
     * ends.
     */
    private void animateNextItem() {
        itemLayout.startAnimation(createSlideOutAnimation());
        final Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextItem();
                itemLayout.startAnimation(createSlideInAnimation());
                final Animation slideIn = createSlideInAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbolItem.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        symbolItem.startAnimation(slideOut);
    }

    /**
     * Cancels any earlier timer first, so two timers can never advance elapsedTicks at once;
     * startingTicks lets a caller resume from a count, and nextRound passes 0.
     */
    private void startTimer(int startingTicks) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startingTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The task runs on the Timer's background thread, starting at once and repeating every
        // tickInterval ms; it stops itself when the round ends or the level is stopped.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // A tap may have ended the round while this tick ran, so the timeout is
                    // applied only when roundEnded is still false.
                    if (!roundEnded) {
                        // Shrinking the maximum to 1 and then setting the progress to 1 and back
                        // to 0 leaves the bar empty once time runs out.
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

                                    // Checked again on the UI thread because a tap handled between
                                    // posting and running may already have ended the round.
                                    // timedOut is set here, before animateWrong's end listener can
                                    // enable failureReady, so the failed screen reads it as true.
                                    if (!roundEnded) {
                                        animateWrong();
                                        timedOut = true;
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
     * Moves to the next round and loads its settings: 3, 5 and 7 targets for rounds 1 to 3. Any
     * other round number keeps the previous target count and time limit.
     */
    private void advanceLevel() {
        try {
            currentRound++;
            itemsShown = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level43_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            if (currentRound == 1) {
                itemsToFind = 3;
                headerText = getLevelTitle();
                maxTime = durationLevel1;
            } else if (currentRound == 2) {
                itemsToFind = 5;
                headerText = getString(R.string.success_congrats);
                maxTime = durationLevel2;
            } else if (currentRound == 3) {
                itemsToFind = 7;
                headerText = getString(R.string.success_congrats);
                maxTime = durationLevel3;
            }
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            failureReady = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level44Framgent nextRules()");
        }
    }

    @Override
    public void calculateStars() {
        // fewer total ticks across the three rounds earn more stars
        int maximumAllowedDuration = durationLevel1 + durationLevel2 + durationLevel3;
        // The keys are the round numbers 1 to 3, filled by onClick with the elapsed ticks at the
        // final correct tap or by passRoundWithMaximum.
        int totalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        // With 100 ms ticks the maximum is 330 + 380 + 430 = 1140, so a total below 684 gives five
        // stars. Totals below 855, 969 and 1026 give four, three and two stars, and anything from
        // 1026 up stays at one.
        if (totalTime < 0.60 * maximumAllowedDuration) {
            starCount = 5;
        } else if (totalTime < 0.75 * maximumAllowedDuration) {
            starCount = 4;
        } else if (totalTime < 0.85 * maximumAllowedDuration) {
            starCount = 3;
        } else if (totalTime < 0.90 * maximumAllowedDuration) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                this.currentRound--;
            } else {
                this.currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }

    @Override
    public void startRound() {
        advanceLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            failureReady = false;
            // The timer starts before the first target is dealt, so the clock already runs while
            // the slide-in plays.
            startTimer(0);
            // This first deal makes itemsShown 1, because advanceLevel reset it to 0.
            showNextItem();
            itemLayout.startAnimation(createSlideInAnimation());
            symbolItem.startAnimation(createSlideInAnimation());
            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (durationLevel1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (durationLevel2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (durationLevel3 * 0.59));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded also makes a timer task that is already running cancel itself on its
        // next tick.
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the first GameCallback it receives, so the two onAttach overloads never replace a
        // callback that is already set.
        if (callback == null && context instanceof GameCallback) {
            this.callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                this.callback = (GameCallback) activity;
            }
        }
    }

    @Override
    public void onClick(View view) {
        try {

            if (!isAdded()) return;

            // After a round has ended, a tap anywhere, including the root view, opens the failed
            // screen once the wrong-answer animation has finished. After a successful round,
            // failureReady is false, so the tap is ignored.
            if (roundEnded) {
                if (failureReady) showFailedScreen();
                return;
            }

            if (view instanceof Level43SymbolItem) {
                if (inputLocked) return;
                inputLocked = true;
                Level43SymbolItem card = (Level43SymbolItem) view;
                // Cards are matched by the background image set in showNextItem, not by the
                // visible image.
                boolean correct = card.getBackgroundImageRes() == targetImageRes;
                if (correct) {
                    // itemsShown counts the targets dealt, including the current one. In round 1
                    // the third correct tap sees 3 == 3 and ends the round with the current
                    // elapsedTicks as its score.
                    if (itemsShown == itemsToFind) {
                        timer.cancel();
                        roundEnded = true;
                        roundScores.put(this.currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            return;
                        }
                        // inputLocked stays true here; advanceLevel clears it as it sets up the
                        // next round.
                        startRound();
                        return;
                    }
                    animateNextItem();
                    return;
                }
                // The timer is stopped before the wrong-answer animation so that a timeout cannot
                // fire on top of it.
                timer.cancel();
                animateWrong();
                return;
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level5Fragment onClick", true);
            // Any error during a tap ends the attempt with the failed screen.
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so cards and lists are built only once per
        // fragment instance. The progress bar is reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 264;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level43, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);
        symbolItem = (Level43SymbolItem) rootView.findViewById(R.id.symbol);
        itemLayout = rootView.findViewById(R.id.linearLayout1);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        // Exactly twelve cards, one for each entry of the drawable lists; showNextItem needs a
        // list no longer than this.
        cards = new ArrayList<>();
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card5));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card6));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card7));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card8));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card9));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card10));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card11));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card12));

        for (Level43SymbolItem card : cards) {
            card.setOnClickListener(this);
        }

        easyDrawables = new ArrayList<>();
        easyDrawables.add(R.drawable.ic_level_264_1);
        easyDrawables.add(R.drawable.ic_level_264_2);
        easyDrawables.add(R.drawable.ic_level_264_3);
        easyDrawables.add(R.drawable.ic_level_264_4);
        easyDrawables.add(R.drawable.ic_level_264_5);
        easyDrawables.add(R.drawable.ic_level_264_6);
        easyDrawables.add(R.drawable.ic_level_264_7);
        easyDrawables.add(R.drawable.ic_level_264_8);
        easyDrawables.add(R.drawable.ic_level_264_9);
        easyDrawables.add(R.drawable.ic_level_264_10);
        easyDrawables.add(R.drawable.ic_level_264_11);
        easyDrawables.add(R.drawable.ic_level_264_12);

        mediumDrawables = new ArrayList<>();
        mediumDrawables.add(R.drawable.ic_level_264_1);
        mediumDrawables.add(R.drawable.ic_level_264_2);
        mediumDrawables.add(R.drawable.ic_level_264_3);
        mediumDrawables.add(R.drawable.ic_level_264_4);
        mediumDrawables.add(R.drawable.ic_level_264_5);
        mediumDrawables.add(R.drawable.ic_level_264_6);
        mediumDrawables.add(R.drawable.ic_level_264_7);
        mediumDrawables.add(R.drawable.ic_level_264_8);
        mediumDrawables.add(R.drawable.ic_level_264_9);
        mediumDrawables.add(R.drawable.ic_level_264_10);
        mediumDrawables.add(R.drawable.ic_level_264_11);
        mediumDrawables.add(R.drawable.ic_level_264_12);

        hardDrawables = new ArrayList<>();
        hardDrawables.add(R.drawable.ic_level_264_1);
        hardDrawables.add(R.drawable.ic_level_264_2);
        hardDrawables.add(R.drawable.ic_level_264_3);
        hardDrawables.add(R.drawable.ic_level_264_4);
        hardDrawables.add(R.drawable.ic_level_264_5);
        hardDrawables.add(R.drawable.ic_level_264_6);
        hardDrawables.add(R.drawable.ic_level_264_7);
        hardDrawables.add(R.drawable.ic_level_264_8);
        hardDrawables.add(R.drawable.ic_level_264_9);
        hardDrawables.add(R.drawable.ic_level_264_10);
        hardDrawables.add(R.drawable.ic_level_264_11);
        hardDrawables.add(R.drawable.ic_level_264_12);

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        messageText = (TextView) rootView.findViewById(R.id.text_textView);
        if (messageText != null) messageText.setTypeface(AppPreferences.font);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    private void animateWrong() {


        try {

            if (!isAdded()) return;

            // highlight the card that should have been picked
            for (Level43SymbolItem item : cards) {
                if (item.getBackgroundImageRes() == targetImageRes) {
                    item.startAnimation(createRotateAnimation());
                }
            }

            // Marking the round ended before the bounce makes taps during the animation reach only
            // the roundEnded branch in onClick.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            failureReady = false;
                        } else {
                            // Failure taps are enabled only while an activity is attached; without
                            // one the flag stays false and taps are ignored.
                            failureReady = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Brings the view in from one parent width to the right, to its place in 250 ms, slowing down;
     * fillAfter keeps it there.
     */
    public Animation createSlideInAnimation() {
        Animation slideIn = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    private void showNextItem() {
        try {

            if (!isAdded()) return;

            // The counter rises before anything can go wrong, so even a failed deal counts as a
            // shown target.
            itemsShown++;
            List<Integer> roundDrawables;
            if (currentRound == 1) {
                roundDrawables = easyDrawables;
            } else if (currentRound == 2) {
                roundDrawables = mediumDrawables;
            } else {
                roundDrawables = hardDrawables;
            }

            Activity activity = getActivity();
            // Shuffling in place changes the order of the shared list, which is also the order in
            // which the images are laid out on the cards below.
            Collections.shuffle(roundDrawables);
            // The twelve images are distinct resources, so the chosen target appears on exactly
            // one card after the layout loop.
            targetImageRes = roundDrawables.get(randomInRange(0, roundDrawables.size() - 1));
            symbolItem.setImageResource(targetImageRes);

            if (activity == null) return;
            for (int i = 0; i < roundDrawables.size(); i++) {
                Level43SymbolItem card = cards.get(i);
                card.clearAnimation();
                card.setImageResource(roundDrawables.get(i));
                card.setBackgroundImage(roundDrawables.get(i));
                // Later rounds make the cards more transparent: 1.0, 0.7 and 0.5 alpha.
                if (this.currentRound == 1) {
                    card.setAlpha(1.0f);
                } else if (this.currentRound == 2) {
                    card.setAlpha(0.7f);
                } else {
                    card.setAlpha(0.5f);
                }
            }

            // Shows progress as shown over required targets, e.g. "2\5" on the second target of
            // round 2.
            currentItemText.setText(itemsShown + "\\" + itemsToFind);

        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

}
