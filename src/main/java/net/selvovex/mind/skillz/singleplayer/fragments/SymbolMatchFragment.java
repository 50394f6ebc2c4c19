/*
 * Runs a three-round timed level: a symbol is shown at the top, and the player must tap the one
 * card out of twelve that has the same image, repeatedly, until the round's quota is met.
 * startRound sets up the round and shows its rules through the GameCallback; nextRound starts a
 * Timer counting ticks toward maxTime and deals the first symbol. Each right tap slides in a new
 * symbol; the final one stores elapsed ticks as the round score, and after round three
 * calculateStars turns the scores into stars. A wrong tap or timeout ends the round, rotates the
 * right card and waits for a tap to show failure.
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

public class SymbolMatchFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Twelve tappable cards; nextItem gives card i the image at index i of the shuffled symbol
     * set.
     */
    private List<Level43SymbolItem> cardViews;
    /**
     * Round 1 uses row3Symbols, round 2 row2Symbols, and every later round row1Symbols.
     */
    private List<Integer> row1Symbols;
    private List<Integer> row2Symbols;
    private List<Integer> row3Symbols;

    private Level43SymbolItem symbolView;
    private View contentLayout;
    private TextView textView;
    /**
     * The round ends on a right tap when currentClicks, the number of symbols dealt this round
     * including the one on screen, equals this.
     */
    private int requiredClicks;
    private int currentClicks;

    private Timer countdownTimer;
    /**
     * Stays true from a card tap until the next symbol has slid in, so taps during the transition
     * are ignored.
     */
    private boolean inputLocked;
    /**
     * Set once the wrong animation has finished, so the next tap opens the failure screen.
     */
    private boolean canContinue;
    /**
     * Chooses between the time-up and wrong-answer failure messages.
     */
    private boolean timedOut;

    /**
     * Resource id of the symbol at the top; a card is right when its background image id equals
     * this.
     */
    private int currentSymbolRes;
    private TextView tapToContinueView;
    private final int timeLimit1;
    private final int timeLimit2;
    private final int timeLimit3;

    /**
     * tickInterval comes from the superclass, whose initialisation runs before this body; integer
     * division drops any remainder, so with tickInterval 100 the limits are 280, 330 and 380
     * ticks.
     */
    public SymbolMatchFragment() {
        // Time limits per round, in timer ticks
        timeLimit1 = 28000 / tickInterval;
        timeLimit2 = 33000 / tickInterval;
        timeLimit3 = 38000 / tickInterval;
    }

    /**
     * Moves the view left by its own width in 200 ms; fillAfter keeps it off screen until the
     * slide-in replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    private int randomInt(int min, int max) {
        // Inclusive at both ends: randomInt(0, 11) yields 0 to 11.
        return random.nextInt((max - min) + 1) + min;
    }

    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());

            // Reset so a later wrong-tap failure shows the wrong-answer message.
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    private void animateToNextSymbol() {
        // The content layout gets its own copy without a listener; the symbol view's 200 ms
        // slide-out drives the swap.
        contentLayout.startAnimation(createSlideOutAnimation());
        Animation slideOutAnim = createSlideOutAnimation();
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The new symbol and cards are set while both views are off screen, so the swap is
                // not visible.
                nextItem();

                contentLayout.startAnimation(createSlideInAnimation());
                Animation slideInAnim = createSlideInAnimation();
                slideInAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // After a right tap, input reopens only here, once the new symbol is fully
                        // in place.
                        inputLocked = false;
                    }
                });

                symbolView.startAnimation(slideInAnim);
            }
        });

        symbolView.startAnimation(slideOutAnim);
    }

    private void startTimer(int startTicks) {
        inputLocked = false;
        roundEnded = false;
        // The caller picks the starting tick count; nextRound passes 0.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);

        // The old timer is cancelled first so two tasks never count ticks at once.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // Fixed rate with zero initial delay: the first tick runs at once, then every tickInterval
        // ms on the Timer's background thread.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded, set by a finishing tap, a wrong tap or onRelease, and isStopped make
                // the task cancel itself on its next tick.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // A tap may have ended the round since the check above, in which case the
                    // timeout is dropped.
                    if (roundEnded)
                        return;

                    // Leaves the bar empty with a max of 1 once time is up.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();

                    // A null activity means the fragment is detached, so nothing can run on the UI
                    // thread.
                    if (activity == null) {
                        this.cancel();
                        return;
                    }

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, because a tap may have ended the
                            // round after this was posted.
                            if (!roundEnded) {
                                showWrongAnimation();
                                timedOut = true;
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    private void showWrongAnimation() {
        try {
            if (!isAdded())
                return;

            // Rotates the card that was the right answer, showing the player what they missed.
            for (Level43SymbolItem view : cardViews) {
                if (view.getBackgroundImageRes() == currentSymbolRes)
                    view.startAnimation(createRotateAnimation());
            }

            // Ends the round: card taps are ignored and the timer task cancels itself.
            roundEnded = true;
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;

                        postTapToContinue(0);

                        // canContinue becomes true only while attached; onClick then shows the
                        // failure screen on the next tap.
                        if (getActivity() == null) {
                            canContinue = false;
                        } else {
                            canContinue = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level5Fragment");
        }
    }

    public Animation createSlideInAnimation() {
        Animation slideIn = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        // Slides from one width to the right back into place in 250 ms.
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }

    private void initViews() {
        symbolView = (Level43SymbolItem) rootView.findViewById(R.id.symbol);
        contentLayout = rootView.findViewById(R.id.linearLayout1);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cardViews = new ArrayList<>();
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card4));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card5));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card6));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card7));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card8));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card9));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card10));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card11));
        cardViews.add((Level43SymbolItem) rootView.findViewById(R.id.card12));

        // onCreateView also gives the root view this listener, so a tap anywhere reaches onClick.
        for (Level43SymbolItem item : cardViews) {
            item.setOnClickListener(this);
        }

        row3Symbols = new ArrayList<>();
        row3Symbols.add(R.drawable.ic_level155_r3_i1);
        row3Symbols.add(R.drawable.ic_level155_r3_i2);
        row3Symbols.add(R.drawable.ic_level155_r3_i3);
        row3Symbols.add(R.drawable.ic_level155_r3_i4);
        row3Symbols.add(R.drawable.ic_level155_r3_i5);
        row3Symbols.add(R.drawable.ic_level155_r3_i6);
        row3Symbols.add(R.drawable.ic_level155_r3_i7);
        row3Symbols.add(R.drawable.ic_level155_r3_i8);
        row3Symbols.add(R.drawable.ic_level155_r3_i9);
        row3Symbols.add(R.drawable.ic_level155_r3_i10);
        row3Symbols.add(R.drawable.ic_level155_r3_i11);
        row3Symbols.add(R.drawable.ic_level155_r3_i12);

        row2Symbols = new ArrayList<>();
        row2Symbols.add(R.drawable.ic_level155_r2_i1);
        row2Symbols.add(R.drawable.ic_level155_r2_i2);
        row2Symbols.add(R.drawable.ic_level155_r2_i3);
        row2Symbols.add(R.drawable.ic_level155_r2_i4);
        row2Symbols.add(R.drawable.ic_level155_r2_i5);
        row2Symbols.add(R.drawable.ic_level155_r2_i6);
        row2Symbols.add(R.drawable.ic_level155_r2_i7);
        row2Symbols.add(R.drawable.ic_level155_r2_i8);
        row2Symbols.add(R.drawable.ic_level155_r2_i9);
        row2Symbols.add(R.drawable.ic_level155_r2_i10);
        row2Symbols.add(R.drawable.ic_level155_r2_i11);
        row2Symbols.add(R.drawable.ic_level155_r2_i12);

        row1Symbols = new ArrayList<>();
        row1Symbols.add(R.drawable.ic_level155_r1_i1);
        row1Symbols.add(R.drawable.ic_level155_r1_i2);
        row1Symbols.add(R.drawable.ic_level155_r1_i3);
        row1Symbols.add(R.drawable.ic_level155_r1_i4);
        row1Symbols.add(R.drawable.ic_level155_r1_i5);
        row1Symbols.add(R.drawable.ic_level155_r1_i6);
        row1Symbols.add(R.drawable.ic_level155_r1_i7);
        row1Symbols.add(R.drawable.ic_level155_r1_i8);
        row1Symbols.add(R.drawable.ic_level155_r1_i9);
        row1Symbols.add(R.drawable.ic_level155_r1_i10);
        row1Symbols.add(R.drawable.ic_level155_r1_i11);
        row1Symbols.add(R.drawable.ic_level155_r1_i12);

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

    private void nextItem() {
        try {
            if (!isAdded())
                return;

            // Each dealt symbol counts; nextRound's first call brings the count to 1, so round 1
            // needs five right taps in all.
            currentClicks++;
            List<Integer> symbols;
            if (currentRound == 1)
                symbols = row3Symbols;
            else if (currentRound == 2)
                symbols = row2Symbols;
            else
                symbols = row1Symbols;

            Activity activity = getActivity();

            // Shuffles the shared list in place, and the cards below take this new order, so the
            // layout changes with every symbol; one card matches if the twelve ids differ.
            Collections.shuffle(symbols);
            int index = randomInt(0, symbols.size() - 1);

            currentSymbolRes = symbols.get(index);

            symbolView.setImageResource(currentSymbolRes);

            if (activity == null)
                return;

            // The symbol list's size indexes cardViews, so both must hold the same number of
            // entries, twelve each here.
            for (int i = 0; i < symbols.size(); i++) {
                Level43SymbolItem symbolItem = cardViews.get(i);

                // Removes any leftover rotation from a previous wrong answer.
                symbolItem.clearAnimation();
                symbolItem.setImageResource(symbols.get(i));
                symbolItem.setBackgroundImage(symbols.get(i));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    private void nextRules() {
        try {
            // Starting from 0, the first call makes round 1; restartRound adjusts the counter
            // before calling this.
            currentRound++;
            currentClicks = 0;
            tapToContinueView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level43_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            // Round 2, for example, needs six right symbols within timeLimit2 ticks; any round
            // past 3 keeps the previous values.
            if (currentRound == 1) {
                headerText = getLevelTitle();
                requiredClicks = 5;
                maxTime = timeLimit1;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                requiredClicks = 6;
                maxTime = timeLimit2;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                requiredClicks = 7;
                maxTime = timeLimit3;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            inputLocked = false;
            canContinue = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level44Framgent nextRules()");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Pausing is not allowed here, so a blocked pause fails the level with its own message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores are ticks used, so lower is better; with limits 280, 330 and 380, the max total
        // is 990.
        int maxTotalScore = timeLimit1 + timeLimit2 + timeLimit3;
        int userTotalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        // Example: 570 used ticks is below 0.6 × 990 = 594, giving 5 stars; 800 lies between 742.5
        // and 841.5, giving 3; 891 or more keeps 1.
        if (userTotalScore < maxTotalScore * 0.6)
            starCount = 5;
        else if (userTotalScore < maxTotalScore * 0.75)
            starCount = 4;
        else if (userTotalScore < maxTotalScore * 0.85)
            starCount = 3;
        else if (userTotalScore < maxTotalScore * 0.90)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // currentRound is decremented so nextRules' increment lands on the same round: failing
            // round 2 sets 1, then back to 2. Otherwise 0 restarts at round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // nextRules must run first so the message shows this round's header, rule and round texts.
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Resets per-round flags, starts counting from tick 0, deals the first symbol and
            // slides both views in.
            canContinue = false;
            startTimer(0);
            nextItem();
            contentLayout.startAnimation(createSlideInAnimation());
            symbolView.startAnimation(createSlideInAnimation());
            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Stores 0.59 of the limit, just under the 60% star threshold; 280 gives 165, and
                // three such scores always total under 0.6 of the max, giving 5 stars.
                if (currentRound == 1)
                    roundScores.put(1, (int) (timeLimit1 * 0.59));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (timeLimit2 * 0.59));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (timeLimit3 * 0.59));
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t1) {
                Logger.logException(t1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        // Nulling the callback and setting roundEnded make any still-scheduled tick cancel itself;
        // failures while cancelling are ignored.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (countdownTimer != null)
                countdownTimer.cancel();
            countdownTimer = null;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An existing callback is kept; only a host that implements GameCallback is adopted.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded())
                return;

            // Once a round has ended, taps no longer judge cards; only after canContinue is set
            // does a tap open the failure screen.
            if (roundEnded) {
                if (canContinue)
                    showFailedScreen();

                return;
            }

            if (!(v instanceof Level43SymbolItem))
                return;

            if (inputLocked)
                return;

            // Locked before judging, so a second tap during the slide animation or a screen change
            // is ignored.
            inputLocked = true;

            final boolean isRight = ((Level43SymbolItem) v).getBackgroundImageRes() == currentSymbolRes;
            if (isRight) {
                // The right answer on the round's last symbol finishes the round; earlier right
                // answers deal the next symbol.
                if (currentClicks == requiredClicks) {
                    roundEnded = true;
                    countdownTimer.cancel();

                    // The round score is the tick count at the final right tap.
                    roundScores.put(currentRound, elapsedTicks);

                    // After the last round, stars are computed and success is shown; otherwise the
                    // next round's rules appear.
                    if (currentRound == totalRounds) {
                        calculateStars();

                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else
                        startRound();
                } else
                    animateToNextSymbol();
            } else {
                // The timer is stopped first so a timeout cannot also fire after this wrong tap.
                countdownTimer.cancel();
                showWrongAnimation();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);
            // Any failure while handling a tap ends in the failure screen.
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so scores and views are set up once, while the
        // progress bar is reset every time.
        if (rootView == null) {
            initScores();

            levelNumber = 155;

            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level155, container, false);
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
        // Same rule as the Context overload; whichever runs first with a GameCallback host sets
        // the callback.
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }
}
