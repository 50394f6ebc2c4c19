/*
 * Runs a three-round timed matching level. A key image is shown above six cards that carry lock
 * images, and the player taps the card whose lock pairs with the key. startRound prepares a
 * round's rules and asks the GameCallback to show its message. nextRound then starts the tick
 * timer and shows the first key, and each correct tap slides in a new key until the round's target
 * count is reached, when the elapsed ticks are stored as the round score. A wrong tap or an
 * expired timer reveals the correct card and ends the round, and the next tap shows the failed
 * screen. Flags shared by the timer thread, the animation listeners and the click handler
 * (roundEnded, inputLocked, canRetry, timedOut) decide which taps count.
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
 * Listens to clicks on the six cards and on the root view. Root-view taps matter only after a
 * round has ended, when they open the failed screen.
 */
public class Level127Fragment extends BaseLevelFragment implements View.OnClickListener {
    private TextView textView;
    private Level43SymbolItem symbolView;
    private View linearLayout;
    /**
     * The six tappable cards in layout order. showNextItem fills them by index from the current
     * row list, so this list must hold at least as many cards as a row has pairs.
     */
    private List<Level43SymbolItem> symbolItems;
    /**
     * Each pair holds a key drawable (first), shown as the symbol to match, and its lock drawable
     * (second), shown on a card and used as the answer id.
     */
    private List<Pair<Integer, Integer>> firstRowPairs;
    private List<Pair<Integer, Integer>> secondRowPairs;
    private List<Pair<Integer, Integer>> thirdRowPairs;

    /**
     * Round time limits in timer ticks, so the limits stay 65, 72 and 90 seconds whatever
     * tickInterval is. They are also the per-round maxima in calculateStars.
     */
    private final int roundOneTime;
    private final int roundTwoTime;
    private final int roundThreeTime;

    /**
     * Number of keys shown per round (5, 6 or 7). The round is won when the correct card is tapped
     * while shownCount equals it.
     */
    private int targetCount;
    private int shownCount;
    /**
     * Becomes true only after the wrong animation has finished, so taps after a loss cannot skip
     * the reveal.
     */
    private boolean canRetry;
    private Timer timer;
    private TextView tapToContinueTextView;
    /**
     * Blocks card taps from the moment one card is tapped until the next key has slid in, so a
     * quick double tap is not scored twice against the same key.
     */
    private boolean inputLocked;
    /**
     * Lock drawable of the current key. Cards are compared against it by their background image
     * resource.
     */
    private int correctImageRes;

    /**
     * Set when the timer expired rather than a wrong card being tapped. It picks the failed
     * message and is cleared once that screen is shown.
     */
    private boolean timedOut;

    public Level127Fragment() {
        // Milliseconds divided by the timer period. For example, with a 100 ms tickInterval round
        // one allows 650 ticks.
        roundOneTime = 65000 / tickInterval;
        roundTwoTime = 72000 / tickInterval;
        roundThreeTime = 90000 / tickInterval;
    }

    /**
     * Moves the view one own-width to the left in 200 ms. fillAfter keeps it off screen, which
     * hides the content swap in animateCardChange until a slide-in replaces this animation.
     */
    private Animation slideOutAnimation() {
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, -1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private int randomBetween(int min, int max) {
        // Inclusive on both ends: randomBetween(0, 5) calls nextInt(6) and yields 0 to 5.
        return random.nextInt((max - min) + 1) + min;
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (!timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level127_failed), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText());
            }

            // Reset so that a later wrong tap in a retried round does not show the time-up text.
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Slides the card row and the key out together. Only the key's animation has a listener, and
     * because both animations last the same time, its end marks when both are off screen.
     */
    private void animateCardChange() {
        linearLayout.startAnimation(slideOutAnimation());

        Animation fadeOut = slideOutAnimation();
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loads the next key and the reshuffled locks while everything is off screen, then
                // slides both back in.
                showNextItem();
                linearLayout.startAnimation(slideInAnimation());

                Animation fadeIn = slideInAnimation();
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Card taps are accepted again only after the new key is fully in place.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbolView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        symbolView.startAnimation(fadeOut);
    }

    /**
     * Starts a fixed-rate timer that begins at startTicks and ticks once every tickInterval ms.
     * Any previous timer is cancelled first, so two tasks never advance elapsedTicks at once.
     */
    private void startTimer(int startTicks) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread. roundEnded (set by a won or lost round or by
                // onRelease) or isStopped makes the task cancel itself on its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Time is up. For example, with roundOneTime at 650 ticks, the 650th tick reaches
                // this point.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting the maximum to 1 and the progress to 1 and then 0 leaves the bar
                        // empty after the timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity activity = getActivity();
                        // Without an activity there is no UI thread to post to, so the timeout is
                        // dropped.
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a correct final tap
                                    // may have ended the round between the tick and this post.
                                    if (!roundEnded) {
                                        showWrongAnimation();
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
     * Shared by wrong taps and timeouts: it reveals the answer, ends the round, then waits for one
     * more tap before the failed screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;
            for (Level43SymbolItem item : symbolItems) {
                // Every card that holds the correct lock drawable gets the rotate animation, so
                // the player sees the answer.
                if (item.getBackgroundImageRes() == correctImageRes) {
                    item.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }
            // Ends the round before the bounce, so the timer task stops and later taps fall into
            // the retry branch of onClick.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);

                        // Without an activity canRetry stays false, so later taps do nothing.
                        if (getActivity() == null) {
                            canRetry = false;
                            return;
                        }
                        canRetry = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level45Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        // The level cannot be paused, so a blocked pause ends it with the failed screen.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Compares the sum of per-round elapsed ticks with the sum of all limits. With a 100 ms
        // tick the limits total 650+720+900=2270 ticks. Five stars then need fewer than 1475.5
        // ticks, four fewer than 1702.5, three fewer than 1929.5 and two fewer than 2043; anything
        // else keeps one star.
        int maxTotal = roundOneTime + roundTwoTime + roundThreeTime;
        int total = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        double totalTime = total;
        double maxTotalTime = maxTotal;
        // Fewer elapsed ticks relative to the allowed time give more stars
        if (totalTime < 0.65 * maxTotalTime) {
            starCount = 5;
        } else if (totalTime < 0.75 * maxTotalTime) {
            starCount = 4;
        } else if (totalTime < 0.85 * maxTotalTime) {
            starCount = 3;
        } else if (totalTime < maxTotalTime * 0.9) {
            starCount = 2;
        }
    }

    /**
     * Enters from one own-width to the right in 250 ms while slowing down, replacing the filled
     * end position of the slide-out.
     */
    private Animation slideInAnimation() {
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Runs only when onCreateView inflates a new root view. It builds the card list, the three row
     * pair lists and the Random used for picks.
     */
    private void bindViews() {
        symbolView = (Level43SymbolItem) rootView.findViewById(R.id.symbol);
        linearLayout = rootView.findViewById(R.id.linearLayout1);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);


        symbolItems = new ArrayList<>();
        symbolItems.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        symbolItems.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        symbolItems.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        symbolItems.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        symbolItems.add((Level43SymbolItem) rootView.findViewById(R.id.card5));
        symbolItems.add((Level43SymbolItem) rootView.findViewById(R.id.card6));
        for (Level43SymbolItem item : symbolItems) {
            item.setOnClickListener(this);
        }

        firstRowPairs = new ArrayList<>();
        firstRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r1_1, R.drawable.level45_lock_r1_1));
        firstRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r1_2, R.drawable.level45_lock_r1_2));
        firstRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r1_3, R.drawable.level45_lock_r1_3));
        firstRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r1_4, R.drawable.level45_lock_r1_4));
        firstRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r1_5, R.drawable.level45_lock_r1_5));
        firstRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r1_6, R.drawable.level45_lock_r1_6));

        secondRowPairs = new ArrayList<>();
        secondRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r2_1, R.drawable.level45_lock_r2_1));
        secondRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r2_2, R.drawable.level45_lock_r2_2));
        secondRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r2_3, R.drawable.level45_lock_r2_3));
        secondRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r2_4, R.drawable.level45_lock_r2_4));
        secondRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r2_5, R.drawable.level45_lock_r2_5));
        secondRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r2_6, R.drawable.level45_lock_r2_6));

        thirdRowPairs = new ArrayList<>();
        thirdRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r3_1, R.drawable.level45_lock_r3_1));
        thirdRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r3_2, R.drawable.level45_lock_r3_2));
        thirdRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r3_3, R.drawable.level45_lock_r3_3));
        thirdRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r3_4, R.drawable.level45_lock_r3_4));
        thirdRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r3_5, R.drawable.level45_lock_r3_5));
        thirdRowPairs.add(new Pair<Integer, Integer>(R.drawable.level45_key_r3_6, R.drawable.level45_lock_r3_6));

        // Created here, so randomBetween may only run after bindViews.
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null)
            textView.setTypeface(AppPreferences.font);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Counts one more shown key, picks the row list for the current round, shuffles it in place
     * and draws a random pair as the target. The shuffle also changes which card carries each
     * lock, so card positions move with every key.
     */
    private void showNextItem() {
        try {
            if (!isAdded()) return;
            shownCount++;
            List<Pair<Integer, Integer>> curRowPairs;
            // Round 2 uses the third row and round 3 the second. Any other round value also falls
            // to the second row.
            if (currentRound == 1) {
                curRowPairs = firstRowPairs;
            } else if (currentRound == 2) {
                curRowPairs = thirdRowPairs;
            } else {
                curRowPairs = secondRowPairs;
            }

            Activity activity = getActivity();
            Collections.shuffle(curRowPairs);

            int index = randomBetween(0, curRowPairs.size() - 1);
            Pair<Integer, Integer> pair = curRowPairs.get(index);
            correctImageRes = pair.second;
            Picasso.with(activity).load(pair.first.intValue()).into(symbolView);

            if (activity == null) return;
            // Card i gets the lock of pair i. Its background resource is stored so that onClick
            // and showWrongAnimation can compare it with correctImageRes.
            for (int ind = 0; ind < curRowPairs.size(); ind++) {
                Level43SymbolItem item = symbolItems.get(ind);
                // Clears a rotate animation left over from an earlier reveal.
                item.clearAnimation();
                Picasso.with(activity).load(curRowPairs.get(ind).second.intValue()).into(item);
                item.setBackgroundImage(curRowPairs.get(ind).second);
            }

        } catch (Throwable t) {
            Logger.logException(t, "Level45Fragment nextItem");
        }
    }

    /**
     * Advances currentRound and sets targetCount, the header and maxTime for rounds 1 to 3; a
     * higher round keeps the previous values. It also resets shownCount and the failure flags so
     * the round starts clean.
     */
    private void setupNextRules() {
        try {
            if (!isAdded()) return;
            currentRound++;
            shownCount = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level127_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            if (currentRound == 1) {
                targetCount = 5;
                headerText = getLevelTitle();
                maxTime = roundOneTime;
            } else if (currentRound == 2) {
                targetCount = 6;
                headerText = getString(R.string.success_congrats);
                maxTime = roundTwoTime;
            } else if (currentRound == 3) {
                targetCount = 7;
                headerText = getString(R.string.success_congrats);
                maxTime = roundThreeTime;
            }
            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            canRetry = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level45Framgent nextRules()");
        }
    }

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

    @Override
    public void startRound() {
        // Rules come first because showMessage uses the header, rule and round text that
        // setupNextRules fills.
        setupNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText,
                roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            canRetry = false;
            startTimer(0);
            showNextItem();
            linearLayout.startAnimation(slideInAnimation());
            symbolView.startAnimation(slideInAnimation());
            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (roundOneTime * 0.64));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (roundTwoTime * 0.64));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (roundThreeTime * 0.64));
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // roundEnded is set so a running timer task cancels itself; the timer is then cancelled
        // and dropped, and exceptions here are ignored.
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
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
        // Takes the host as callback only when none is set yet and the host implements
        // GameCallback. The Activity overload below does the same.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;
            // After a loss, the first tap once canRetry is set opens the failed screen. Any other
            // tap on an ended round is ignored.
            if (roundEnded) {
                if (canRetry) {
                    showFailedScreen();
                }
                return;
            }
            // Root-view taps end here while a round is running.
            if (!(view instanceof Level43SymbolItem)) return;
            if (inputLocked) return;
            inputLocked = true;
            Level43SymbolItem item = (Level43SymbolItem) view;
            boolean isCorrect = item.getBackgroundImageRes() == correctImageRes;
            if (isCorrect) {
                // Correct card on the round's last key: the timer stops and elapsedTicks becomes
                // this round's score. For example, round 1 is won on the fifth correct tap, when
                // shownCount has reached 5.
                if (shownCount == targetCount) {
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // Not the last round, so the next round's message is shown and play
                        // resumes when nextRound runs.
                        startRound();
                    }
                } else {
                    // Any other correct tap slides in the next key, and inputLocked stays set
                    // until that finishes.
                    animateCardChange();
                }
            } else {
                // Wrong card: the timer stops before the reveal, so no timeout can follow it.
                timer.cancel();
                showWrongAnimation();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);
            // Any exception during a tap ends the level with the failed screen.
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated, so scores, level settings and
        // bindings are set up only the first time. The progress bar reset and the handling of
        // arguments below run every time.
        if (rootView == null) {
            initScores();
            levelNumber = 127;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level127, container, false);
            rootView.setOnClickListener(this);
            bindViews();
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
