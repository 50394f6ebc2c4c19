/*
 * Runs a three-round matching level: a left-half image is shown in the symbol view, and the player
 * taps which of six cards carries its right half. nextRules sets each round's item count (5, 6, 7)
 * and tick limit, startRound shows the rule message, and nextRound starts a Timer and loads the
 * first item through nextItem. onClick compares the tapped card's stored background id with
 * correctImageRes. A correct tap slides in the next item, or on the round's last item stores the
 * elapsed ticks as the round score, while a wrong tap or a timeout marks the correct card and
 * waits for one more tap before showing the failure screen. After round three, calculateStars
 * rates the summed ticks against the summed limits.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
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
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Listens for clicks on the six cards and on the root view; root-view clicks only matter after a
 * failure, when any tap opens the failure screen.
 */
public class Level45Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Right-half drawable id of the current item's pair; the card whose stored background id
     * equals it is the correct one.
     */
    private int correctImageRes;
    private View linearLayout;
    private Level43SymbolItem symbolView;
    private List<Level43SymbolItem> cardViews;
    private TextView questionText;
    /**
     * Each list holds six (left half, right half) drawable pairs, one per card; nextItem shuffles
     * the chosen list in place, so its order carries over from item to item.
     */
    private List<Pair<Integer, Integer>> round1Pairs;
    private List<Pair<Integer, Integer>> round2Pairs;
    private List<Pair<Integer, Integer>> round3Pairs;
    /**
     * Set when a card tap is accepted and cleared once the next item has slid in, so taps during
     * the transition are ignored.
     */
    private boolean inputLocked;
    private TextView tapToContinueTextView;
    /**
     * True only after the wrong-answer bounce has finished; until then, taps after a failure do
     * nothing.
     */
    private boolean failureReady;
    /**
     * Chooses the time-up failure message; set when the timer runs out and cleared once the
     * failure screen is shown.
     */
    private boolean timedOut;
    /**
     * tickInterval is the Timer period in milliseconds, so these limits are 65 s, 72 s and 90 s
     * counted in ticks; with a 100 ms tick, round 1 allows 650 ticks. Integer division drops any
     * remainder.
     */
    private final int timeLimitRound1 = 65000 / tickInterval;
    private final int timeLimitRound2 = 72000 / tickInterval;
    private final int timeLimitRound3 = 90000 / tickInterval;
    /**
     * Number of items shown in the current round, counting the one on screen.
     */
    private int roundCount;
    private int roundsPerRule;
    /**
     * Only one Timer runs at a time, because startRoundTimer cancels the previous one before
     * creating another.
     */
    private Timer timer;

    public Level45Fragment() {
    }

    /**
     * Slides a view left by one parent width in 200 ms; fill-after keeps it off screen until the
     * enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private int randomInRange(int min, int max) {
        // Both bounds are inclusive: randomInRange(0, 5) calls nextInt(6) and returns 0 to 5.
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Shown on the tap that follows a failure; the message depends on whether the timer ran out.
     */
    private void showFailureScreen() {
        try {
            if (!isAdded()) return;

            if (!timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level45_failed), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            }
            // Cleared so that a later failure from a wrong tap does not reuse the time-up message.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Slide-out runs on both the row and the symbol, but only the symbol's animation has a
     * listener, so it alone drives the next step.
     */
    private void animateCorrectAnswer() {
        linearLayout.startAnimation(createSlideOutAnimation());
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loads the next pair while both views are off screen, so the new images arrive
                // with the slide-in.
                nextItem();
                linearLayout.startAnimation(createEnterAnimation());
                Animation animationIn = createEnterAnimation();
                animationIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Input reopens only when the symbol's 250 ms slide-in ends, about 450 ms
                        // after the correct tap.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbolView.startAnimation(animationIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        symbolView.startAnimation(animation);
    }

    private Animation createEnterAnimation() {
        // Mirror of the slide-out: enters from one parent width to the right and settles in place
        // over 250 ms.
        TranslateAnimation second = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        second.setDuration(250);
        second.setInterpolator(new DecelerateInterpolator());
        second.setFillAfter(true);
        return second;
    }

    /**
     * Resets the round flags and starts a fixed-rate task that adds one tick per tickInterval,
     * beginning at once, and fails the round when elapsedTicks reaches maxTime.
     */
    private void startRoundTimer(int ticksPending) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = ticksPending;
        progressBar.setMax(maxTime);

        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set on success, failure and release, and isStopped when the level
                // stops, so the task ends itself on the next tick after any of them.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting max to 1, then progress to 1 and back to 0, leaves the bar empty
                        // once time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // The task runs on the Timer's thread, so the failure is handed to the UI
                        // thread, where roundEnded is checked again because a tap may have ended
                        // the round in between.
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        animateWrongAnswer();
                                        // Set after the wrong-answer animation starts; the failure
                                        // screen only appears on a later tap, so the flag is in
                                        // place by then.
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
     * Shared by wrong taps and timeouts: it marks the correct card, ends the round and arms the
     * tap-to-failure step.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) return;

            //Mark correct answer with animation
            for (Level43SymbolItem cardView : cardViews) {
                // Cards are matched by stored background id, so the rotation marks whichever card
                // held the correct right half.
                if (cardView.getBackgroundImageRes() == correctImageRes) {
                    cardView.startAnimation(createRotateAnimation());
                }
            }

            // Ending the round here stops the timer task on its next tick and routes further taps
            // to the failure path in onClick.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failureReady = false;
                            return;
                        }
                        // From here, the next tap anywhere opens the failure screen.
                        failureReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level45Fragment");
        }
    }

    /**
     * Runs once per root view from onCreateView; the order in which cards are added gives the
     * index nextItem uses to pair cards with list entries.
     */
    private void initViews() {
        symbolView = (Level43SymbolItem) rootView.findViewById(R.id.symbol);
        linearLayout = rootView.findViewById(R.id.linearLayout1);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        // nextItem indexes cards by pair position, so a round list cannot hold more pairs than the
        // six cards added here.
        cardViews = new ArrayList<>();
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card5));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card6));
        for (Level43SymbolItem cardView : cardViews) {
            cardView.setOnClickListener(this);
        }

        round1Pairs = new ArrayList<>();
        round1Pairs.add(new Pair<>(R.drawable.level45_half_left_r1_1, R.drawable.level45_half_right_r1_1));
        round1Pairs.add(new Pair<>(R.drawable.level45_half_left_r1_2, R.drawable.level45_half_right_r1_2));
        round1Pairs.add(new Pair<>(R.drawable.level45_half_left_r1_3, R.drawable.level45_half_right_r1_3));
        round1Pairs.add(new Pair<>(R.drawable.level45_half_left_r1_4, R.drawable.level45_half_right_r1_4));
        round1Pairs.add(new Pair<>(R.drawable.level45_half_left_r1_5, R.drawable.level45_half_right_r1_5));
        round1Pairs.add(new Pair<>(R.drawable.level45_half_left_r1_6, R.drawable.level45_half_right_r1_6));

        round3Pairs = new ArrayList<>();
        round3Pairs.add(new Pair<>(R.drawable.level45_half_left_r2_1, R.drawable.level45_half_right_r2_1));
        round3Pairs.add(new Pair<>(R.drawable.level45_half_left_r2_2, R.drawable.level45_half_right_r2_2));
        round3Pairs.add(new Pair<>(R.drawable.level45_half_left_r2_3, R.drawable.level45_half_right_r2_3));
        round3Pairs.add(new Pair<>(R.drawable.level45_half_left_r2_4, R.drawable.level45_half_right_r2_4));
        round3Pairs.add(new Pair<>(R.drawable.level45_half_left_r2_5, R.drawable.level45_half_right_r2_5));
        round3Pairs.add(new Pair<>(R.drawable.level45_half_left_r2_6, R.drawable.level45_half_right_r2_6));

        round2Pairs = new ArrayList<>();
        round2Pairs.add(new Pair<>(R.drawable.level45_half_left_r3_1, R.drawable.level45_half_right_r3_1));
        round2Pairs.add(new Pair<>(R.drawable.level45_half_left_r3_2, R.drawable.level45_half_right_r3_2));
        round2Pairs.add(new Pair<>(R.drawable.level45_half_left_r3_3, R.drawable.level45_half_right_r3_3));
        round2Pairs.add(new Pair<>(R.drawable.level45_half_left_r3_4, R.drawable.level45_half_right_r3_4));
        round2Pairs.add(new Pair<>(R.drawable.level45_half_left_r3_5, R.drawable.level45_half_right_r3_5));
        round2Pairs.add(new Pair<>(R.drawable.level45_half_left_r3_6, R.drawable.level45_half_right_r3_6));

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        questionText = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionText != null) {
            questionText.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Advances roundCount and draws the next item from the current round's six pairs.
     */
    private void nextItem() {
        try {
            if (!isAdded()) return;
            roundCount++;

            List<Pair<Integer, Integer>> drawableSource;
            if (currentRound == 1) {
                drawableSource = round1Pairs;
            } else if (currentRound == 2) {
                drawableSource = round2Pairs;
            } else {
                drawableSource = round3Pairs;
            }

            Activity activity = getActivity();
            // Shuffling first and then loading cards in list order puts the correct right half on
            // a random card; the answer index is drawn separately, from 0 to size − 1.
            Collections.shuffle(drawableSource);
            Pair<Integer, Integer> correctAnswer = drawableSource.get(randomInRange(0, drawableSource.size() - 1));
            // Only the right half is kept, since onClick compares it with each card's stored
            // background id.
            correctImageRes = correctAnswer.second;
            Picasso.with(activity).load(correctAnswer.first).into(symbolView);

            if (activity == null) return;
            for (int i = 0; i < drawableSource.size(); i++) {
                Level43SymbolItem cardView = cardViews.get(i);
                cardView.clearAnimation();
                Picasso.with(activity).load(drawableSource.get(i).second).into(cardView);
                // This stored id, not the shown image, is what onClick and animateWrongAnswer
                // compare.
                cardView.setBackgroundImage(drawableSource.get(i).second);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level45Fragment nextItem");
        }
    }

    /**
     * Moves to the next round and sets its rules: round 1 has 5 items, round 2 has 6 and round 3
     * has 7, each with its own tick limit and header.
     */
    private void nextRules() {
        try {
            if (!isAdded()) return;

            currentRound = currentRound + 1;
            roundCount = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level45_rule);

            tapToContinueText = getString(R.string.level33_tap_to_continue);
            if (currentRound == 1) {
                roundsPerRule = 5;
                headerText = getLevelTitle();
                maxTime = timeLimitRound1;
            } else if (currentRound == 2) {
                roundsPerRule = 6;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
            } else if (currentRound == 3) {
                roundsPerRule = 7;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);

            inputLocked = false;
            failureReady = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level45Framgent nextRules()");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        int maxTicks = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int ticksUsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (ticksUsed < 0.65 * maxTicks) {
            starCount = 5;
        } else if (ticksUsed < 0.75 * maxTicks) {
            starCount = 4;
        } else if (ticksUsed < 0.85 * maxTicks) {
            starCount = 3;
        } else if (ticksUsed < 0.90 * maxTicks) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // startRound calls nextRules, which raises currentRound by one. Lowering it here
                // replays the same round, e.g. failing in round 2 gives 2 → 1 → 2. Setting it to 0
                // restarts at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }

            // Cleared before startRound so that taps are judged again once the round is replayed.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            failureReady = false;
            startRoundTimer(0);
            nextItem();
            linearLayout.startAnimation(createEnterAnimation());
            symbolView.startAnimation(createEnterAnimation());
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
                    roundScores.put(1, (int) (timeLimitRound1 * 0.64));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.64));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.64));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable er) {
                Logger.logException(er, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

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
        } catch (Throwable ex) {

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;
            // Once a round has ended, a tap anywhere, the root view included, either opens the
            // failure screen or is ignored.
            if (roundEnded) {
                if (failureReady) {
                    showFailureScreen();
                }
                return;
            }

            if (!(view instanceof Level43SymbolItem)) return;
            if (inputLocked) return;
            // Locked before the answer is judged, so a second tap cannot count while the answer
            // animates.
            inputLocked = true;

            boolean correct = ((Level43SymbolItem) view).getBackgroundImageRes() == correctImageRes;
            if (correct) {
                // roundCount is reset to 0 by nextRules and raised by each nextItem, so it
                // counts the item now on screen. With roundsPerRule 5, the fifth correct answer
                // ends round 1 without loading a sixth item.
                if (roundCount == roundsPerRule) {
                    roundEnded = true;
                    timer.cancel();
                    // The score is the number of ticks spent on the round; fewer ticks mean more
                    // stars in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        return;
                    }

                    startRound();
                    return;
                }
                animateCorrectAnswer();
                return;
            } else {
                // Stopping the timer first keeps it from also firing a timeout failure for the
                // same round.
                timer.cancel();
                animateWrongAnswer();
                return;
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level5Fragment onClick", true);
            // Any error during a tap ends the attempt with the failure screen.
            showFailureScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 45;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level45, container, false);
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
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
