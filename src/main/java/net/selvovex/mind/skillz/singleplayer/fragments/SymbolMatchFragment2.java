/*
 * Runs a three-round timed colour-matching level: a symbol shows a target colour and the player
 * taps the one of six cards painted that colour, three times per round. startRound loads the
 * round's limits through nextRules and asks the callback to show the rules. nextRound then starts
 * the tick timer and deals the first item, and each correct tap slides the views out, deals a new
 * item and slides them back in. A wrong tap or running out of ticks marks the round ended and
 * reveals the right card, after which a tap opens the failed screen. The tick count at which the
 * third item is solved is stored as the round's score, where lower is better, and the three scores
 * decide the stars after the last round.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

public class SymbolMatchFragment2 extends BaseLevelFragment implements View.OnClickListener {

    private TextView textView;
    private TextView tapToContinueTextView;

    private Level43SymbolItem symbol;
    private List<Level43SymbolItem> cards;
    private TextView currentItemTextView;

    private View linearLayout;

    /**
     * True while a slide is running or a tap is being handled; onClick ignores card taps while it
     * is set, and the end of the symbol's slide-in clears it.
     */
    private boolean animating;

    /**
     * Set only after the wrong-answer bounce finishes, so a tap during that animation does not
     * skip straight to the failed screen.
     */
    private boolean canContinue;
    private List<Integer> purpleColors;
    private List<Integer> blueColors;
    private List<Integer> orangeColors;
    /**
     * Colour of the card that matches the symbol; onClick and showWrongAnswer find the right card
     * by comparing each card's background colour with it.
     */
    private int correctColor;
    /**
     * Set when the tick limit is reached so showFailedScreen reports time-up instead of a wrong
     * answer; showFailedScreen resets it.
     */
    private boolean timeUp;

    /**
     * Round limits in ticks are the round's milliseconds plus 2000, divided by tickInterval with
     * integer division, so round 1 allows about 28 seconds, round 2 about 33 and round 3 about 38.
     */
    private final int timeLimit1 = (26000 + 2000) / tickInterval;
    private final int timeLimit2 = (31000 + 2000) / tickInterval;
    private final int timeLimit3 = (36000 + 2000) / tickInterval;

    private Timer timer;

    /**
     * Items dealt this round, counted up by nextItem and reset by nextRules, so dealing the first
     * item makes it 1.
     */
    private int itemsDone;

    private int itemsPerRound;



    /**
     * Slides a view left by one full parent width over 200 ms, speeding up; fill-after keeps it
     * off-screen until the slide-in replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, -1,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0);
        slide.setRepeatCount(0);
        slide.setDuration(200);
        slide.setFillAfter(true);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    /**
     * Returns a value from a to b inclusive: randomInt(0, 5) calls nextInt(6) and adds 0, giving 0
     * to 5.
     */
    private int randomInt(int a, int b) {
        return random.nextInt((b - a) + 1) + a;
    }

    /**
     * Chooses the failure message from timeUp, then clears the flag so a later wrong tap is not
     * reported as time-up.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timeUp) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "",
                        getRoundText());

            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level43_failed), "",
                        getRoundText());
            }
            timeUp = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Each view gets its own Animation instance, but only the symbol's carries listeners, so the
     * end of the symbol's slide drives the sequence.
     */
    private void animateNextItem() {
        linearLayout.startAnimation(createSlideOutAnimation());
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Recolours the symbol and cards while both views are off-screen, then slides both
                // back in from the right.
                nextItem();
                linearLayout.startAnimation(createSlideInAnimation());
                Animation slide = createSlideInAnimation();
                slide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // Taps are accepted again only once the symbol has fully slid back in.
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbol.startAnimation(slide);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        symbol.startAnimation(animation);
    }


    /**
     * Counts ticks up from startTicks to maxTime on the Timer thread. UI changes on time-up are
     * posted to the main thread.
     */
    private void startTimer(int startTicks) {
        // Resets round state and cancels any earlier Timer so its ticks stop before the new one
        // starts counting.
        animating = false;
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
                // roundEnded is set by a solved round, a wrong answer or onRelease, so the task
                // stops itself on the tick after any of them.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Empties the bar at the limit by shrinking its range to 1 and setting the
                        // progress to 0.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Rechecked on the UI thread because a tap may end the round
                                    // between this tick and the posted runnable running.
                                    if (!roundEnded) {
                                        showWrongAnswer();
                                        timeUp = true;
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
     * Reveals the answer by rotating the card whose colour matches. It then marks the round ended
     * so the timer and card taps stop, and brings the wrong marker forward with a bounce.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;

            for (Level43SymbolItem item : cards) {
                if (item.getBackgroundColor() == correctColor) {
                    item.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }


            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        // canContinue stays false if the fragment has lost its activity, so the
                        // next tap cannot open the failed screen without one.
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

    /**
     * Enters from one parent width to the right over 250 ms, slowing down at the end; fill-after
     * keeps the view in place.
     */
    public Animation createSlideInAnimation() {
        Animation slide = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0);
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(true);
        return slide;
    }


    /**
     * Finds views and builds three palettes of eight distinct colours each. The root view and
     * every card share this fragment as click listener, so onClick must tell cards apart from
     * other taps.
     */
    private void initViews() {
        currentItemTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemTextView);

        symbol = (Level43SymbolItem) rootView.findViewById(R.id.symbol);
        linearLayout = rootView.findViewById(R.id.linearLayout1);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        cards = new ArrayList<>();
        cards.add((Level43SymbolItem)rootView.findViewById(R.id.card1));
        cards.add((Level43SymbolItem)rootView.findViewById(R.id.card2));
        cards.add((Level43SymbolItem)rootView.findViewById(R.id.card3));
        cards.add((Level43SymbolItem)rootView.findViewById(R.id.card4));
        cards.add((Level43SymbolItem)rootView.findViewById(R.id.card5));
        cards.add((Level43SymbolItem)rootView.findViewById(R.id.card6));
        for (Level43SymbolItem item: cards){
            item.setOnClickListener(this);
        }

        purpleColors = new ArrayList<>();
        purpleColors.add(Color.parseColor("#D1C4E9"));
        purpleColors.add(Color.parseColor("#9575CD"));
        purpleColors.add(Color.parseColor("#673AB7"));
        purpleColors.add(Color.parseColor("#512DA8"));
        purpleColors.add(Color.parseColor("#311B92"));
        purpleColors.add(Color.parseColor("#7986CB"));
        purpleColors.add(Color.parseColor("#3F51B5"));
        purpleColors.add(Color.parseColor("#283593"));

        blueColors = new ArrayList<>();
        blueColors.add(Color.parseColor("#B3E5FC"));
        blueColors.add(Color.parseColor("#29B6F6"));
        blueColors.add(Color.parseColor("#039BE5"));
        blueColors.add(Color.parseColor("#0277BD"));
        blueColors.add(Color.parseColor("#01579B"));
        blueColors.add(Color.parseColor("#2979FF"));
        blueColors.add(Color.parseColor("#82B1FF"));
        blueColors.add(Color.parseColor("#42A5F5"));

        orangeColors = new ArrayList<>();
        orangeColors.add(Color.parseColor("#FFB74D"));
        orangeColors.add(Color.parseColor("#FF9800"));
        orangeColors.add(Color.parseColor("#F57C00"));
        orangeColors.add(Color.parseColor("#E65100"));
        orangeColors.add(Color.parseColor("#FF8A65"));
        orangeColors.add(Color.parseColor("#FF5722"));
        orangeColors.add(Color.parseColor("#E64A19"));
        orangeColors.add(Color.parseColor("#FF3D00"));


        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // The null checks cover layouts that lack these text views.
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across calls, so scores, level settings and views are set up
        // only the first time; the progress bar and arguments are handled on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 381;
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

    private void nextItem() {
        try {
            if (!isAdded()) return;
            itemsDone++;
            List<Integer> colors;
            // Round 1 uses purple, round 2 blue, and any other round orange.
            if (currentRound == 1) {
                colors = purpleColors;
            } else if (currentRound == 2) {
                colors = blueColors;
            } else {
                colors = orangeColors;
            }
            Activity activity = getActivity();

            // The target color is picked among the first colors, which are the ones shown on the cards
            Collections.shuffle(colors);
            // With six cards the index runs from 0 to 5, and card i gets palette entry i below, so
            // exactly one card matches; the last two palette colours are not shown.
            int rand = randomInt(0, cards.size() - 1);
            correctColor = colors.get(rand).intValue();
            symbol.setBackgroundColor(correctColor);
            if (activity == null) {
                return;
            }

            for (int i = 0; i < cards.size(); i++) {
                Level43SymbolItem item = cards.get(i);
                item.clearAnimation();
                item.setBackgroundColor(colors.get(i));

            }
            // The "\\" literal is a single backslash, so the label reads like 2 \ 3.
            currentItemTextView.setText(itemsDone + " \\ "+itemsPerRound);

        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    @Override
    public void calculateStars() {
        // Sums the three round scores against the sum of the three limits, and lower totals earn
        // more stars. For example, with a limit sum of 1000, a total of 700 is not under 600 but
        // is under 750, giving 4 stars.
        int max = timeLimit1 + timeLimit2 + timeLimit3;
        int current = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (current < max * 0.6) {
            starCount = 5;
        } else if (current < max * 0.75) {
            starCount = 4;
        } else if (current < max * 0.85) {
            starCount = 3;
        } else if (current < max * 0.90) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    /**
     * Advances to the next round and loads its item count, header and tick limit; restartRound
     * lowers currentRound first when the same round must replay.
     */
    private void nextRules() {
        try {
            currentRound++;
            itemsDone =0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level381_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            if (currentRound == 1) {
                itemsPerRound = 3;
                headerText = getLevelTitle();
                maxTime = timeLimit1;
            } else if (currentRound == 2) {
                itemsPerRound = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit2;
            } else if (currentRound == 3) {
                itemsPerRound = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit3;
            }
            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);
            // Cleared so the first tap of the new round is accepted and a stray tap cannot open
            // the failed screen.
            animating = false;
            canContinue = false;

        } catch (Throwable t) {
            Logger.logException(t, "Level44Framgent nextRules()");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as failing the level, with its own message.
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "",
                getRoundText());

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // startRound goes through nextRules, which adds one, so tryAgain steps back first:
            // failing round 2 gives 1, then round 2 plays again. Otherwise round 0 becomes round
            // 1.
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
        // Only shows the rules message; the timer and first item start in nextRound.
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            canContinue = false;
            // Starts the timer from zero before dealing the first item, then slides both views in;
            // animating is cleared right away so taps work during the slide-in.
            startTimer(0);
            nextItem();
            linearLayout.startAnimation(createSlideInAnimation());
            symbol.startAnimation(createSlideInAnimation());
            animating = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores 59% of the round's limit, truncated, which stays below the 60%
                    // threshold in calculateStars, so a level passed this way in every round earns
                    // 5 stars. For example, a limit of 280 ticks stores 165.
                    roundScores.put(1, (int) (timeLimit1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimit2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimit3 * 0.59));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t) {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes a running TimerTask cancel itself on its next tick even if
        // cancelling the Timer throws.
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
        // Both overloads assign the callback only when none is set yet, so whichever runs first
        // keeps it.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onClick(View v) {

        try {
            if (!isAdded()) return;
            // After a round ends, a tap does anything only once canContinue is set, and then it
            // opens the failed screen; this includes taps on the root view.
            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
                return;
            }
            if (!(v instanceof Level43SymbolItem))  {
                return;
            }

            if (animating) {
                return;
            }
            // Set before judging the tap so a second tap during the slide is ignored.
            animating = true;


            boolean correct = ((Level43SymbolItem)v).getBackgroundColor() == correctColor;
            if (correct) {
                // itemsDone counts dealt items, so with three per round the third correct tap ends
                // the round.
                if (itemsDone == itemsPerRound) {
                    roundEnded = true;
                    timer.cancel();
                    // The tick count when the round is solved becomes its score; solving after 40
                    // ticks stores 40 for this round.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    animateNextItem();
                }
            } else {
                // The timer stops first so the time-up path cannot run as well.
                timer.cancel();
                showWrongAnswer();
            }
        } catch (Throwable t) {
            // Any exception is reported and ends the level on the failed screen.
            Logger.reportException(t, "Level5Fragment onClick", true);
            showFailedScreen();
        }

    }
}
