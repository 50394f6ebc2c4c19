/*
 * Runs a four-round timed tapping level on an 84-card grid built in code as 12 rows of 7 image
 * views. startRound loads the round's target and decoy icon lists and time limit, then shows the
 * round message. nextRound fills every card with a random decoy, places the targets on randomly
 * chosen cards and zooms the grid in, after which roundStartListener starts a fixed-rate tick
 * timer. Each correct tap records the current tick count as the round score and clears that card;
 * emptying pendingCards zooms out and either starts the next round or computes stars. A wrong tap
 * or the timer reaching maxTime ends the round through playWrongAnimation, and the next tap after
 * its reveal zooms out to the failure screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CardMemoryFragment8 extends BaseLevelFragment implements View.OnClickListener {

    // State flags
    private boolean revealDone = false;
    /**
     * Blocks card taps while the grid is animating: set in prepareRound and after the last target,
     * and cleared when the zoom-in finishes or before the next round starts.
     */
    private boolean inputLocked = false;
    /**
     * True from prepareRound until a wrong tap or timeout; onClick ignores card taps while it is
     * false.
     */
    private boolean roundActive;
    /**
     * Set only by the timer's UI-thread callback so showFailedScreen picks the time-is-up text
     * over the wrong-pick text; it is reset once read.
     */
    private boolean timeExpired;

    // Views
    private ArrayList<AppCompatImageView> cardViews;
    private TextView tapToContinueTextView;

    // Animation listeners
    private AnimationListener failureListener;
    private AnimationListener roundStartListener;
    private AnimationListener roundEndListener;

    /**
     * Receives the grid shape and the card list, and drives every grid-wide zoom in and out.
     */
    private CardAnimator cardAnimator;

    // Cards that still have to be tapped in the current round
    private Queue<View> pendingCards;

    // Collections & Data
    private ArrayList<Integer> cardIconIds;

    // Timer
    private Timer timer;

    // Time limits per round, in ticks
    private final int timeLimit1 = 35000 / tickInterval;
    /**
     * The limits divide milliseconds by tickInterval to get ticks; with a 100 ms tick, round 1
     * gets 350 ticks and rounds 2 to 4 get 400, 500 and 550.
     */
    private final int timeLimit2 = 40000 / tickInterval;
    private final int timeLimit3 = 50000 / tickInterval;
    private final int timeLimit4 = 55000 / tickInterval;


    /**
     * Icons for the cards the player must tap this round; its size is the number of targets, and
     * prepareRound refills it.
     */
    private final List<Integer> targetIconIds = new ArrayList<>();
    /**
     * Icons that every other card draws from uniformly at random; a round may have one decoy icon
     * or several.
     */
    private final List<Integer> decoyIconIds = new ArrayList<>();


    /**
     * Builds the failure texts and hands them to callback; the isAdded check comes first because
     * getString needs an attached fragment.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;


            if (timeExpired) {
                ruleText = getString(R.string.time_is_up);
                timeExpired = false;
            } else {
                ruleText = getString(R.string.level121_wrong);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level20Fragment setFailedScreen");
        }
    }


    /**
     * Replaces any running timer with one that fires every tickInterval ms, starting at once, and
     * counts elapsedTicks up from startTicks toward maxTime; elapsedTicks is what a correct tap
     * stores as the round score.
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        progressBar.setVisibility(View.VISIBLE);
        if (timer != null) timer.cancel();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {
                    // Stops ticking once the round has finished by the last tap, by a wrong pick,
                    // or because the level was stopped.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);

                    // Reaching maxTime, for example tick 350 of a 350-tick limit, ends the round
                    // as a timeout.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Instant flush for ProgressBar
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            // Without an activity there is no UI thread to post to, so the timeout
                            // is dropped.
                            if (activity == null) {
                                cancel();
                            } else {

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        try {
                                            // Checked again on the UI thread because the last
                                            // correct tap may have ended the round between this
                                            // tick and the posted callback running.
                                            if (!roundEnded) {
                                                roundEnded = true;
                                                timeExpired = true;
                                                playWrongAnimation();
                                            }
                                        } catch (Throwable t) {
                                            Logger.reportException(t, "runOnUiThread Level20Fragment", true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level20Fragment");
                }
            }
        }, 0, tickInterval);
    }


    // Ends the round and animates the cards that were still to be tapped
    private void playWrongAnimation() {

        try {
            if (!isAdded()) return;
            progressBar.setVisibility(View.INVISIBLE);
            roundActive = false;
            roundEnded = true;
            wrongView.bringToFront();
            // The size is read once because poll shrinks the queue; draining pendingCards plays
            // the wrong animation on each target still untapped, showing where it was.
            int count = pendingCards.size();
            for (int i = 0; i < count; i++) {
                View currCard = pendingCards.poll();
                currCard.startAnimation(AnimationFactory.createWrongAnimation());
            }
            // After the wrong marker's bounce ends, the tap-to-continue prompt is posted and
            // revealDone is set, which lets the next tap in onClick start the failure zoom-out.
            showWithBounce(null, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            revealDone = false;
                            return;
                        }
                        revealDone = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level66Fragment");
        }
    }

    // Views setup
    private void initViews() {
        cardIconIds = new ArrayList<>();

        // The queue and listeners are created once per inflated view, before any round can use
        // them.
        pendingCards = new ArrayDeque<>();
        initListeners();
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        // This delay goes to showMessage with every round message.
        delay = 10000;
        LinearLayout gridLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        gridLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        gridLayout.setLayoutParams(gridParams);
        // Capacity 84 is 12 rows times 7 columns; every row and every card takes weight 1, so the
        // grid divides the layout evenly.
        cardViews = new ArrayList<>(84);
        int cardBackgroundColor = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int i = 0; i < 12; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1.0f;
            rowLayout.setLayoutParams(rowParams);
            for (int j = 0; j < 7; j++) {
                AppCompatImageView imgView = new AppCompatImageView(activity);
                LinearLayout.LayoutParams picParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                picParams.weight = 1.0f;
                picParams.setMargins(margin, margin, margin, margin);
                // All cards share the card0 id, so onClick tells cards apart by their presence in
                // pendingCards, not by id.
                imgView.setId(R.id.card0);
                imgView.setLayoutParams(picParams);
                imgView.setBackgroundColor(cardBackgroundColor);
                imgView.setOnClickListener(this);
                cardViews.add(imgView);
                rowLayout.addView(imgView);
            }
            gridLayout.addView(rowLayout);
        }

        random = new Random();

        // nextRound later shuffles this same list object.
        cardAnimator = new CardAnimator(12, 7, cardViews);
        cardAnimator.setDelay(400);
        cardAnimator.setDuration(400);
        View container = rootView.findViewById(R.id.relativeLayout);
        // Taps on the background also reach onClick, so after a wrong round the player can
        // continue by tapping anywhere.
        container.setOnClickListener(this);
    }

    // Animation listeners
    private void initListeners() {
        // Played by the zoom-out after a failed round; it hides every card before the failure
        // screen appears.
        failureListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueTextView.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() != null) {
                    try {
                        setCardsVisibility(View.INVISIBLE);
                        showFailedScreen();
                    } catch (Throwable t) {
                        Logger.logException(t, "onAnimationEnd Level20Fragment");
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Runs when nextRound's zoom-in ends: the timer restarts from tick 0 before taps are
        // unlocked, so the first scored tap reads the new round's count.
        roundStartListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                try {
                    roundEnded = false;
                    startTimer(0);
                    inputLocked = false;
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd2 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };

        // Runs when the zoom-out after the last target ends: the final round leads to stars and
        // the success screen, and any other round leads to the next round's message.
        roundEndListener = new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    setCardsVisibility(View.INVISIBLE);
                    // Move to next round or finish
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        inputLocked = false;
                        startRound();
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd3 Level20Fragment");
                }
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }



    /**
     * Advances currentRound and loads that round's texts, time limit and icon lists; taps stay
     * locked until the zoom-in ends. A round number outside 1 to 4 leaves both icon lists empty
     * and maxTime unchanged.
     */
    private void prepareRound() {
        currentRound++;
        inputLocked = true;
        roundActive = true;

        pendingCards.clear();
        targetIconIds.clear();
        decoyIconIds.clear();

        // Rounds 1 and 3 use rule 1, with opened locks as targets among locked decoys; rounds 2
        // and 4 use rule 2, with locked targets among opened decoys.
        if (currentRound==1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level121_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit1;
            targetIconIds.add(R.drawable.ic_lock_opened_1);
            targetIconIds.add(R.drawable.ic_lock_opened_1);
            targetIconIds.add(R.drawable.ic_lock_opened_1);
            targetIconIds.add(R.drawable.ic_lock_opened_2);
            targetIconIds.add(R.drawable.ic_lock_opened_2);
            targetIconIds.add(R.drawable.ic_lock_opened_2);
            decoyIconIds.add(R.drawable.ic_lock_locked);
        } else if (currentRound==2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit2;
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            decoyIconIds.add(R.drawable.ic_lock_opened_1);
            decoyIconIds.add(R.drawable.ic_lock_opened_2);
            decoyIconIds.add(R.drawable.ic_lock_opened);
        } else if (currentRound==3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit3;
            targetIconIds.add(R.drawable.ic_lock_opened);
            targetIconIds.add(R.drawable.ic_lock_opened);
            targetIconIds.add(R.drawable.ic_lock_opened);
            targetIconIds.add(R.drawable.ic_lock_opened);
            targetIconIds.add(R.drawable.ic_lock_opened);
            targetIconIds.add(R.drawable.ic_lock_opened);
            decoyIconIds.add(R.drawable.ic_lock_locked);
        } else if (currentRound==4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level121_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimit4;
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            targetIconIds.add(R.drawable.ic_lock_locked);
            decoyIconIds.add(R.drawable.ic_lock_opened);
        }

        roundText = getRoundText();
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        // Clearing revealDone keeps a tap in the new round from starting the failure zoom-out.
        revealDone = false;
    }


    // Utility to set all card views visibility
    private void setCardsVisibility(int visibility) {
        for (ImageView card : cardViews) {
            card.setVisibility(visibility);
        }
    }

    /**
     * A pause fails the level when a timer exists and no failure reveal is showing; timer is
     * nulled after the last correct tap, so a pause between finishing a round and the next zoom-in
     * does not fail.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Cannot pause the game mid timer, it fails you
        if (timer != null && !revealDone)
            callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Fewer ticks mean more stars: the summed last-tap ticks of rounds 1 to 4 are compared with
     * fractions of the summed limits. The limits total 180000 ms, so all rounds within about
     * 126000 ms earn 5 stars, 135000 ms 4, 153000 ms 3 and 165600 ms 2, and anything slower keeps
     * 1.
     */
    @Override
    public void calculateStars() {
        int totalProjected = (timeLimit1 + timeLimit2 + timeLimit3 + timeLimit4);
        int playerScore = ((roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4)));
        starCount = 1;

        if (playerScore < (totalProjected * 0.7)) { // <70%
            starCount = 5;
        } else if (playerScore < (totalProjected * 0.75)) { // <75%
            starCount = 4;
        } else if (playerScore < totalProjected * 0.85) { // <85%
            starCount = 3;
        } else if (playerScore < totalProjected * 0.92) {// <92%
            starCount = 2;
        }
    }

    /**
     * Try-again steps currentRound back one, so prepareRound's increment replays the same round;
     * otherwise it resets to 0 and the level restarts at round 1.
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

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        try {
            setCardsVisibility(View.VISIBLE);
            cardIconIds.clear();
            for (ImageView view : cardViews) {
                if (view != null) {
                    // Stops any wrong animation left on a card from a failed round.
                    view.clearAnimation();
                    view.setBackgroundColor(Color.TRANSPARENT);
                    view.setImageResource(decoyIconIds.get(random.nextInt(decoyIconIds.size())));
                }
            }


            // Shuffling changes the order of the list, not where the cards sit in the layout.
            Collections.shuffle(cardViews);

            for (int i = 0; i < targetIconIds.size(); i++) {
                View view = cardViews.get(i);
                ImageView iv = (ImageView) view;

                iv.setImageResource(targetIconIds.get(i));
                pendingCards.add(view);
            }

            cardAnimator.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable t) {
            Logger.logException(t, "nextRound Level66");
        }
    }

    /**
     * Records about 70% of the current round's limit, truncated to an int, as that round's score;
     * for example, a 500-tick limit gives about 350.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimit1 * .70));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimit2 * .70));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimit3 * .70));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (timeLimit4 * .70));
                }
            }

        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level121Fragment");
        }
    }

    /**
     * Drops view, listener and animator references, and marks the round ended so that any timer
     * still ticking cancels itself on its next run.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
        cardAnimator = null;
        failureListener = null;
        roundStartListener = null;
        roundEndListener = null;
        if (cardViews!=null) {
            cardViews.clear();
            cardViews = null;
        }
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancels the tick timer on top of the base stop handling.
        if (timer != null) timer.cancel();
    }


    /**
     * Once a round has ended, the only tap that acts is the first one after the wrong reveal,
     * which zooms out to the failure screen; while a round runs, background taps are ignored.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            if (revealDone) {
                revealDone = false;
                cardAnimator.animate(failureListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                return;
            }
            // Other clicks on board, not interested in
            return;
        }

        if (v.getId() == R.id.relativeLayout) {
            return;
        }


        if (!roundActive || inputLocked) return;

        // Any card not in pendingCards counts as wrong, including a target already cleared this
        // round.
        boolean isValid = pendingCards.contains(v);

        // A correct pick overwrites the round's score with the current tick, so the round keeps
        // the tick of its last pick; for example, clearing the sixth target at tick 120 scores
        // 120.
        if (isValid) {
            // Correct pick
            roundScores.put(currentRound, elapsedTicks);
            v.setTag(null);
            ((ImageView) v).setImageResource(0);
            pendingCards.remove(v);
            // The last target stops the timer and zooms the grid out into roundEndListener.
            if (pendingCards.size() == 0) {
                // Finished
                inputLocked = true;
                roundEnded = true;
                timer.cancel();
                timer = null;
                cardAnimator.animate(roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else { // Wrong
            roundEnded = true;
            roundActive = false;
            playWrongAnimation();
        }


    }

    /**
     * Level setup and grid building run only on first inflation; a recreated view reuses rootView
     * and only resets the progress bar and rereads the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Do not re-inflate if rootView already exists
        if (rootView == null) {
            initScores();
            levelNumber = 329;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level121, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
