/*
 * A timed three-round matching level: each round shows a target symbol above six cards, and the
 * player must tap the card carrying the same image before the countdown runs out. startRound calls
 * nextRules to set the round's item count, time limit and texts, then passes them to the callback.
 * nextRound starts the timer and deals the first item. onClick checks each tap against
 * correctImageRes, then either deals the next item through animateRoundTransition, finishes the
 * round with its elapsed ticks as score, or fails. The flags roundEnded, clickLocked and
 * canContinue are shared by the timer thread, the animation listeners and onClick to decide which
 * taps count.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/*
 * Tap the card that matches the shown symbol
 */
public class Level43Fragment5 extends BaseLevelFragment implements View.OnClickListener {

    private final int timeLimitLevel1;
    private final int timeLimitLevel2;
    private final int timeLimitLevel3;
    private List<Integer> row1Pairs;
    private List<Integer> row3Pairs;
    private List<Integer> row2Pairs;

    private boolean timedOut;
    private Timer countdownTimer;
    private boolean canContinue;
    private TextView currentItemTextView;
    private List<Level43SymbolItem> cards;
    private View linearLayout;
    private int itemIndex;
    private Level43SymbolItem symbol;
    private int itemsPerRound;
    private int correctImageRes;

    private TextView textView;
    private boolean clickLocked;
    private TextView tapToContinueTextView;

    /**
     * Time limits are stored in timer ticks, not milliseconds, and integer division truncates; for
     * example, with a tickInterval of 100 the limits are 280, 330 and 380 ticks.
     */
    public Level43Fragment5() {
        this.timeLimitLevel1 = 28000 / tickInterval;
        this.timeLimitLevel2 = 33000 / tickInterval;
        this.timeLimitLevel3 = 38000 / tickInterval;
    }

    /**
     * Slides a view one full parent width to the left over 200 ms; fill-after keeps it off screen
     * until the enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, -1f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Inclusive on both ends: randomInt(0, 5) calls nextInt(6) and returns 0 to 5.
     */
    private int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Picks the timeout message or the wrong-answer message from timedOut, then clears the flag so
     * it cannot leak into a later failure.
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
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Slides the layout and symbol out, but only the symbol's animation has a listener. When it
     * ends, the next item is dealt while off screen and both slide back in. clickLocked, set by
     * onClick, is released only when the symbol's enter animation ends, so taps during the
     * transition are ignored.
     */
    private void animateRoundTransition() {
        linearLayout.startAnimation(createSlideOutAnimation());
        Animation slideOutAnimation = createSlideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                nextItem();
                linearLayout.startAnimation(createEnterAnimation());
                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

                    public void onAnimationStart(Animation animation) {

                    }

                    public void onAnimationRepeat(Animation animation) {

                    }

                    public void onAnimationEnd(Animation animation) {
                        clickLocked = false;
                    }
                });

                symbol.startAnimation(slideInAnimation);
            }
        });

        symbol.startAnimation(slideOutAnimation);
    }

    /**
     * Runs on a java.util.Timer thread every tickInterval ms with no initial delay, adding one
     * tick per run to elapsedTicks and the progress bar. A new Timer replaces any running one, so
     * two countdowns never tick together.
     */
    private void startTimer(int startFrom) {
        clickLocked = false;
        roundEnded = false;
        elapsedTicks = startFrom;
        progressBar.setMax(maxTime);

        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Ending the round or stopping the level stops the task on its next tick, without
                // needing a reference to the Timer.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // On reaching maxTime the task cancels itself and posts the timeout to the UI
                // thread, because showWrongAnswer touches views and starts animations.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) {
                        return;
                    }

                    // Shrinking the max to 1 and stepping progress 1 then 0 leaves the bar drawn
                    // empty.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    final Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A correct final tap can end the round between this post and its run;
                            // the check keeps a finished round from being failed.
                            if (roundEnded) {
                                return;
                            }
                            showWrongAnswer();
                            // Set after showWrongAnswer returns but well before its bounce ends
                            // and enables canContinue, so showFailedScreen always sees it and
                            // shows the time-up text.
                            timedOut = true;
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }


    /**
     * Reveals the right answer by rotating every card whose background matches correctImageRes,
     * marks the round ended, and bounces the wrong marker in front of the cards. Only when the
     * bounce ends does it post the tap-to-continue prompt and set canContinue, so the failed
     * screen cannot be opened mid-animation.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            for (final Level43SymbolItem card : cards) {
                if (card.getBackgroundImageRes() == correctImageRes) {
                    card.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }

            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0L);

                        final Activity activity = getActivity();
                        if (activity == null) {
                            canContinue = false;
                            return;
                        }

                        canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });


        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Enters from one parent width to the right over 250 ms, decelerating into place; fill-after
     * keeps the final position.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Looks up the views once per root view. Each of the six cards sends its taps to onClick. The
     * three image lists hold the same twelve drawables, but each round shuffles its own list in
     * place.
     */
    private void initViews() {
        currentItemTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemTextView);
        symbol = (Level43SymbolItem) rootView.findViewById(R.id.symbol);
        linearLayout = rootView.findViewById(R.id.linearLayout1);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cards = new ArrayList<>();
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card5));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card6));

        for (Level43SymbolItem card : cards) {
            card.setOnClickListener(this);
        }

        row1Pairs = new ArrayList<>();
        row1Pairs.add(R.drawable.ic_yellow_square_1);
        row1Pairs.add(R.drawable.ic_yellow_square_2);
        row1Pairs.add(R.drawable.ic_yellow_square_3);
        row1Pairs.add(R.drawable.ic_yellow_square_4);
        row1Pairs.add(R.drawable.ic_yellow_square_5);
        row1Pairs.add(R.drawable.ic_yellow_square_6);
        row1Pairs.add(R.drawable.ic_yellow_square_7);
        row1Pairs.add(R.drawable.ic_yellow_square_8);
        row1Pairs.add(R.drawable.ic_yellow_square_9);
        row1Pairs.add(R.drawable.ic_yellow_square_10);
        row1Pairs.add(R.drawable.ic_yellow_square_11);
        row1Pairs.add(R.drawable.ic_yellow_square_12);

        row3Pairs = new ArrayList<>();
        row3Pairs.add(R.drawable.ic_yellow_square_1);
        row3Pairs.add(R.drawable.ic_yellow_square_2);
        row3Pairs.add(R.drawable.ic_yellow_square_3);
        row3Pairs.add(R.drawable.ic_yellow_square_4);
        row3Pairs.add(R.drawable.ic_yellow_square_5);
        row3Pairs.add(R.drawable.ic_yellow_square_6);
        row3Pairs.add(R.drawable.ic_yellow_square_7);
        row3Pairs.add(R.drawable.ic_yellow_square_8);
        row3Pairs.add(R.drawable.ic_yellow_square_9);
        row3Pairs.add(R.drawable.ic_yellow_square_10);
        row3Pairs.add(R.drawable.ic_yellow_square_11);
        row3Pairs.add(R.drawable.ic_yellow_square_12);

        row2Pairs = new ArrayList<>();
        row2Pairs.add(R.drawable.ic_yellow_square_1);
        row2Pairs.add(R.drawable.ic_yellow_square_2);
        row2Pairs.add(R.drawable.ic_yellow_square_3);
        row2Pairs.add(R.drawable.ic_yellow_square_4);
        row2Pairs.add(R.drawable.ic_yellow_square_5);
        row2Pairs.add(R.drawable.ic_yellow_square_6);
        row2Pairs.add(R.drawable.ic_yellow_square_7);
        row2Pairs.add(R.drawable.ic_yellow_square_8);
        row2Pairs.add(R.drawable.ic_yellow_square_9);
        row2Pairs.add(R.drawable.ic_yellow_square_10);
        row2Pairs.add(R.drawable.ic_yellow_square_11);
        row2Pairs.add(R.drawable.ic_yellow_square_12);

        random = new Random();

        // The two text views may be missing from the layout, hence the null checks before setting
        // the font.
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Advances itemIndex and deals one item from the current round's list, with round 2 taking
     * row3Pairs and later rounds row2Pairs. After shuffling, card i shows entry i, and the target
     * is drawn from indexes 0 to 5, so it is always on exactly one of the six cards. For example,
     * if randomCard is 4, the target is the fifth entry, which card5 also shows. The other six
     * entries of the twelve are not used for that item.
     */
    private void nextItem() {
        try {
            if (!isAdded()) {
                return;
            }

            itemIndex++;

            List<Integer> roundPairs;
            if (currentRound == 1) {
                roundPairs = row1Pairs;
            } else if (currentRound == 2) {
                roundPairs = row3Pairs;
            } else {
                roundPairs = row2Pairs;
            }

            final Activity activity = getActivity();

            /* Shuffle the images to show */
            Collections.shuffle(roundPairs);


            final int randomCard = randomInt(0, cards.size() - 1);
            int number = roundPairs.get(randomCard);
            correctImageRes = number;
            symbol.setImageResource(number);
            // The symbol is updated before this check, but without an activity the cards keep
            // their old images and the counter is not updated.
            if (activity == null) {
                return;
            } else {
                for (int i = 0; i < cards.size(); i++) {
                    final Level43SymbolItem card = cards.get(i);
                    // Clears the rotation left by showWrongAnswer, then sets both the visible
                    // image and the background image, because onClick compares
                    // getBackgroundImageRes.
                    card.clearAnimation();
                    card.setImageResource(roundPairs.get(i));
                    card.setBackgroundImage(roundPairs.get(i));
                }

            }

            // The Java literal is a single backslash, so the second of three items reads "2 \ 3".
            currentItemTextView.setText(itemIndex + " \\ " + itemsPerRound);

        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves to the next round and resets the item counter, so nextItem's first increment makes it
     * 1. Every round has three items, and only the time limit and header change; round 1 uses the
     * level title.
     */
    private void nextRules() {
        try {
            currentRound++;
            itemIndex = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level43_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            if (currentRound == 1) {
                itemsPerRound = 3;
                headerText = getLevelTitle();
                maxTime = timeLimitLevel1;
            } else if (currentRound == 2) {
                itemsPerRound = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitLevel2;
            } else if (currentRound == 3) {
                itemsPerRound = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitLevel3;
            }

            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);

            clickLocked = false;
            canContinue = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level44Framgent nextRules()");
        }

    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Compares the summed ticks of all three rounds with the summed limits. With limits of 280,
     * 330 and 380 the total is 990, and the bounds are 594, 742.5, 841.5 and 891. A sum of 600
     * earns 4 stars, and 891 or more earns 1.
     */
    @Override
    public void calculateStars() {
        int totalTime = timeLimitLevel1 + timeLimitLevel2 + timeLimitLevel3;
        int yourTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (yourTime < 0.6 * totalTime) {
            starCount = 5;
        } else if (yourTime < 0.75 * totalTime) {
            starCount = 4;
        } else if (yourTime < 0.85 * totalTime) {
            starCount = 3;
        } else if (yourTime < 0.90 * totalTime) {
            starCount = 2;
        }
    }

    /**
     * Retrying decrements the round so nextRules' increment replays the same round; otherwise the
     * counter resets to 0 and play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else currentRound = 0;

            roundEnded = false;


            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * The timer starts before the first item is dealt, so the card animations count against the
     * round's time.
     */
    @Override
    public void nextRound() {
        try {
            canContinue = false;
            startTimer(0);
            nextItem();
            linearLayout.startAnimation(createEnterAnimation());
            symbol.startAnimation(createEnterAnimation());

            clickLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Records 59% of the round's limit, truncated, as the round's score. If every round is passed
     * this way, the sum is at most 0.59 of the total and stays under calculateStars' 0.6 bound for
     * 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitLevel1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitLevel2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitLevel3 * 0.59));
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
     * Setting roundEnded before cancelling also makes any in-flight tick or posted timeout return
     * early.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            countdownTimer = null;
        } catch (Throwable t) {

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Both onAttach overloads take the host as callback only if none was set and the host
     * implements GameCallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (this.callback == null && context instanceof GameCallback)
            this.callback = (GameCallback) context;
    }

    /**
     * The root view also routes taps here. Once a round has ended, any tap opens the failed
     * screen, but only after the wrong-answer bounce has set canContinue. During play, only card
     * taps count, and clickLocked drops repeat taps until the next item has slid in.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) {
                return;
            }

            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
                return;
            }

            if (!(view instanceof Level43SymbolItem)) {
                return;
            }

            if (clickLocked) {
                return;
            }
            clickLocked = true;


            Level43SymbolItem image = (Level43SymbolItem) view;
            boolean answer;
            answer = image.getBackgroundImageRes() == correctImageRes;

            // A wrong card stops the countdown at once so the timeout path cannot fire as well.
            if (!answer) {
                countdownTimer.cancel();
                showWrongAnswer();
                return;
            }


            // itemIndex equals itemsPerRound only on the last item, so the round's score is the
            // ticks elapsed when it was answered; earlier items go through the slide transition.
            if (itemIndex == itemsPerRound) {
                roundEnded = true;
                countdownTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);

                // After the last round the stars are computed and the success screen is shown;
                // otherwise startRound shows the next round's rules.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else { //correct click
                animateRoundTransition();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);
            // Any exception while handling a tap is reported and treated as a failed level.
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // rootView is kept across view recreation, so scores, round count and views are set up
        // once; the progress bar is reset and arguments are handled on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 332;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level306, container, false);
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
        if (this.callback == null && activity instanceof GameCallback)
            this.callback = (GameCallback) activity;
    }

}
