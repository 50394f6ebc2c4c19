/*
 * Runs a three-round matching level. Each step shows one symbol above twelve cards, and the player
 * taps the card whose image matches it. A correct tap slides a new symbol in; after the round's
 * last item it records the ticks used and then either opens the next round or, after the third,
 * scores stars. A wrong tap or a timeout stops the round and shows the wrong marker, and the next
 * tap opens the failed screen. A fixed-rate timer, the roundEnded, inputLocked and failureReady
 * flags, and the shared round state in the base fragment hold this flow together.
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

import com.squareup.picasso.Picasso;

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

public class Level43Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Target symbol that the cards are compared against. It is not in cards, so findViews gives it
     * no click listener.
     */
    private Level43SymbolItem symbolItem;
    private TextView currentItemTextView;
    /**
     * Container that slides out and back in together with the symbol on every item change.
     */
    private View linearLayout;
    private TextView textView;

    /**
     * Number of correct taps the current round needs: 5, 6 or 7, set in prepareNextRound.
     */
    private int itemCount;
    /**
     * One-based position of the symbol now shown, raised by showNextItem and reset to 0 when a
     * round is prepared. Once it equals itemCount, a correct tap ends the round.
     */
    private int itemIndex;

    private List<Level43SymbolItem> cards;

    private Timer timer;
    /**
     * Drawable id of the shown symbol; a tap is correct when a card's background image id equals
     * it.
     */
    private int correctImageRes;
    /**
     * Each round's pool of twelve drawables, one per card. showNextItem shuffles a pool in place,
     * so its order changes on every item.
     */
    private List<Integer> round1Images;
    private List<Integer> round2Images;
    private List<Integer> round3Images;
    /**
     * Becomes true only after the wrong-answer bounce ends; until then a tap on an ended round
     * does nothing.
     */
    private boolean failureReady;
    /**
     * Marks that the round ended by timeout, so showFailedScreen picks the time-is-up text. It is
     * cleared once that screen is shown.
     */
    private boolean timedOut;
    private TextView tapToContinueView;
    /**
     * Blocks taps from the first tap on a card until the next symbol has slid in, so one item
     * cannot be answered twice.
     */
    private boolean inputLocked;

    /**
     * Round limits in timer ticks. With a tick of 100 ms, round 1 allows 28000 / 100 = 280 ticks.
     * The later rounds allow more time.
     */
    private final int round1Duration = 28_000 / tickInterval;
    private final int round2Duration = 33_000 / tickInterval;
    private final int round3Duration = 38_000 / tickInterval;

    /**
     * Builds a 200 ms accelerating slide by one parent width to the left. fillAfter keeps the view
     * off-screen until the slide-in starts.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200L);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    /**
     * Returns a value from min to max, both included; for 0 and 11, nextInt(12) gives 0..11.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Reports failure to the callback, with the timeout text or the wrong-card text chosen by
     * timedOut.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "",
                        getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "",
                        getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * The container's slide-out has no listener; only the symbol's slide-out drives the rest. When
     * it ends, the next item is loaded while both views are off-screen, and both slide back in.
     */
    private void playSlideTransition() {
        linearLayout.startAnimation(createSlideOutAnimation());

        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextItem();

                linearLayout.startAnimation(createSlideInAnimation());
                Animation translateAnimation = createSlideInAnimation();
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taps are accepted again only once the new symbol has fully arrived.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                symbolItem.startAnimation(translateAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        symbolItem.startAnimation(slideOut);
    }

    /**
     * Starts a round's countdown from elapsedTick. Any earlier timer is cancelled first, so only
     * one task ever updates elapsedTicks.
     */
    private void startTimer(int elapsedTick) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = elapsedTick;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Checked on every tick, so setting roundEnded or isStopped from elsewhere stops
                // the task at its next run.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // elapsedTicks reaching maxTime means the round's time is used up; with maxTime
                // 280 this happens on the 280th tick.
                if (elapsedTicks >= maxTime) {

                    cancel();
                    if (!roundEnded) {
                        // Leaves the bar at zero after the timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        // Time ran out: reveal the answer and remember it was a timeout
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    showWrongAnswer();
                                    // Set after showWrongAnswer returns. The flag is read only on
                                    // a later tap, after the bounce has made failureReady true.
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
     * Ends the round as failed. Every card holding the correct image gets a rotation animation,
     * and the wrong marker bounces in.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            for (Level43SymbolItem animatedCircleView : cards) {
                if (animatedCircleView.getBackgroundImageRes() == correctImageRes) {
                    animatedCircleView.startAnimation(createRotateAnimation());
                }
            }

            // From here the timer task stops and onClick treats any tap as a request for the
            // failed screen.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // Only after the bounce ends is the tap-to-continue prompt posted and
                        // failureReady set, so a tap during the animation is ignored.
                        postTapToContinue(0L);
                        Activity activity = getActivity();
                        if (activity == null) {
                            failureReady = false;
                            return;
                        }
                        failureReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Builds a 250 ms decelerating slide from one parent width on the right back to the view's own
     * place.
     */
    public Animation createSlideInAnimation() {
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        slideIn.setDuration(250L);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    /**
     * Looks up all views once, when the root view is first created. It wires the twelve cards to
     * onClick and fills the three image pools in card order.
     */
    private void findViews() {
        currentItemTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemTextView);

        symbolItem = (Level43SymbolItem) rootView.findViewById(R.id.symbol);

        linearLayout = rootView.findViewById(R.id.linearLayout1);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        // Cards are kept in layout order, and showNextItem gives card i the image at position i of
        // the shuffled pool.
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

        for (Level43SymbolItem animatedCircleView : cards) {
            animatedCircleView.setOnClickListener(this);
        }

        round1Images = new ArrayList<>();
        round1Images.add(R.drawable.level44_r1_1);
        round1Images.add(R.drawable.level44_r1_2);
        round1Images.add(R.drawable.level44_r1_3);
        round1Images.add(R.drawable.level44_r1_4);
        round1Images.add(R.drawable.level44_r1_5);
        round1Images.add(R.drawable.level44_r1_6);
        round1Images.add(R.drawable.level44_r1_7);
        round1Images.add(R.drawable.level44_r1_8);
        round1Images.add(R.drawable.level44_r1_9);
        round1Images.add(R.drawable.level44_r1_10);
        round1Images.add(R.drawable.level44_r1_11);
        round1Images.add(R.drawable.level44_r1_12);

        round2Images = new ArrayList<>();
        round2Images.add(R.drawable.level44_r2_1);
        round2Images.add(R.drawable.level44_r2_2);
        round2Images.add(R.drawable.level44_r2_3);
        round2Images.add(R.drawable.level44_r2_4);
        round2Images.add(R.drawable.level44_r2_5);
        round2Images.add(R.drawable.level44_r2_6);
        round2Images.add(R.drawable.level44_r2_7);
        round2Images.add(R.drawable.level44_r2_8);
        round2Images.add(R.drawable.level44_r2_9);
        round2Images.add(R.drawable.level44_r2_10);
        round2Images.add(R.drawable.level44_r2_11);
        round2Images.add(R.drawable.level44_r2_12);

        round3Images = new ArrayList<>();
        round3Images.add(R.drawable.level44_r3_1);
        round3Images.add(R.drawable.level44_r3_2);
        round3Images.add(R.drawable.level44_r3_3);
        round3Images.add(R.drawable.level44_r3_4);
        round3Images.add(R.drawable.level44_r3_5);
        round3Images.add(R.drawable.level44_r3_6);
        round3Images.add(R.drawable.level44_r3_7);
        round3Images.add(R.drawable.level44_r3_8);
        round3Images.add(R.drawable.level44_r3_9);
        round3Images.add(R.drawable.level44_r3_10);
        round3Images.add(R.drawable.level44_r3_11);
        round3Images.add(R.drawable.level44_r3_12);

        // Shared with the base fragment through the random field and used by randomInRange.
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Loads the next item. It advances itemIndex, shuffles the current round's pool, picks one
     * image as the target and deals all twelve images onto the cards, so exactly one card matches.
     */
    private void showNextItem() {
        try {
            if (!isAdded()) return;
            itemIndex++;


            // Rounds above 2, and any value other than 1 or 2, fall back to the third pool.
            int currentRound = this.currentRound;
            List<Integer> images;
            if (currentRound == 1) {
                images = round1Images;
            } else if (currentRound == 2) {
                images = round2Images;
            } else {
                images = round3Images;
            }

            Activity activity = getActivity();
            Collections.shuffle(images);
            // The pool was just shuffled, so the pick lands on a random card each time.
            correctImageRes = images.get(randomInRange(0, images.size() - 1));

            Picasso.with(activity).load(correctImageRes)
                    .into(symbolItem);

            if (activity == null) return;

            for (int i = 0; i < images.size(); i++) {
                Level43SymbolItem animatedCircleView = cards.get(i);
                // Stops the rotation that showWrongAnswer may have left on a card.
                animatedCircleView.clearAnimation();

                Picasso.with(activity).load(images.get(i))
                        .into(animatedCircleView);
                animatedCircleView.setBackgroundImage(images.get(i));
            }

            // The Java literal "\\" is a single backslash, so the third of five items shows as
            // 3\5.
            currentItemTextView.setText(itemIndex + "\\" + itemCount);
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves to the next round and sets its item count, time limit and header. A round number
     * beyond 3 keeps the previous round's values.
     */
    private void prepareNextRound() {
        try {
            currentRound++;
            itemIndex = 0;
            tapToContinueView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level43_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            if (currentRound == 1) {
                itemCount = 5;
                headerText = getLevelTitle();
                maxTime = round1Duration;
            } else if (currentRound == 2) {
                itemCount = 6;
                headerText = getString(R.string.success_congrats);

                maxTime = round2Duration;
            } else if (currentRound == 3) {
                itemCount = 7;
                headerText = getString(R.string.success_congrats);

                maxTime = round3Duration;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);

            inputLocked = false;
            failureReady = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level44Framgent nextRules()");
        }
    }

    /**
     * The Activity and Context variants of onAttach both set the callback, and neither replaces
     * one that is already set.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * A pause during this level counts as a failure.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "",
                getRoundText());
    }

    /**
     * Scores the whole level by total ticks used against the sum of the three limits. For a total
     * limit of 1000 ticks, 700 ticks used is not below 600 but is below 750, so 4 stars; 950 or
     * more leaves 1 star.
     */
    @Override
    public void calculateStars() {
        int totalLimit = round1Duration + round2Duration + round3Duration;
        int elapsedTime = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3));
        starCount = 1;
        if (elapsedTime < totalLimit * 0.6) {
            starCount = 5;
        } else if (elapsedTime < totalLimit * 0.75) {
            starCount = 4;
        } else if (elapsedTime < totalLimit * 0.85) {
            starCount = 3;
        } else if (elapsedTime < totalLimit * 0.9) {
            starCount = 2;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * The root view is cached, so inflating, scores and the level settings run only the first
     * time. Progress reset and argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 43;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level43, container, false);
            rootView.setOnClickListener(this);
            findViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Setting roundEnded makes a still-running timer task cancel itself at its next tick, in
     * addition to the direct cancel.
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

    /**
     * Prepares the following round and asks the callback to show its rule message.
     */
    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for a round: resets the timer to zero, shows the first item (itemIndex becomes
     * 1) and slides the item views in.
     */
    @Override
    public void nextRound() {
        try {
            failureReady = false;
            startTimer(0);
            showNextItem();

            linearLayout.startAnimation(createSlideInAnimation());
            symbolItem.startAnimation(createSlideInAnimation());

            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * prepareNextRound always adds one, so lowering currentRound first replays the same round.
     * Setting it to 0 restarts from round 1.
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
     * Records 59% of the current round's limit as its time. This is under the 60% bound in
     * calculateStars, so three rounds passed this way give 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                int currentRound = this.currentRound;
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Duration * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.59));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable a) {
                Logger.logException(a, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * The root view also sends taps here. After a failure, a tap anywhere continues to the failed
     * screen once failureReady is set; before that, only cards are answered.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;
            if (roundEnded) {
                if (failureReady) {
                    showFailedScreen();
                }
                return;
            }
            if (!(v instanceof Level43SymbolItem)) {
                return;
            }

            if (inputLocked) {
                return;
            }
            inputLocked = true;

            Level43SymbolItem tappedItem = (Level43SymbolItem) v;
            // Matching uses the image id stored on the card, not the drawable Picasso loaded into
            // it.
            boolean isCorrect = tappedItem.getBackgroundImageRes() == correctImageRes;
            if (isCorrect) {
                // itemIndex was already raised when this item was shown, so the tap on the item
                // where itemIndex equals itemCount completes the round.
                if (itemIndex == itemCount) {
                    roundEnded = true;
                    timer.cancel();
                    // The round's score is the number of ticks it took, and fewer ticks give more
                    // stars.
                    roundScores.put(currentRound, elapsedTicks);

                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // Goes straight to the next round's message; its timer starts only when
                        // nextRound is called.
                        startRound();
                    }
                } else {
                    playSlideTransition();
                }
            } else {
                // A wrong card stops the clock at once, then the round is failed.
                timer.cancel();
                showWrongAnswer();
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }
}
