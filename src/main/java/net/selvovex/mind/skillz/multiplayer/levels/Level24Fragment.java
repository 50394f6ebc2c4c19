/*
 * Runs a five-round multiplayer level where nine wheels spin at different speeds and the player
 * must tap one target wheel. setupRound loads nine spin durations for the round. nextRound,
 * through startWheelAnimations, deals those durations to the wheels in random order without
 * repeats, and the wheel that receives the first listed duration becomes the target. In each
 * round's table the first duration is the shortest in rounds 1 to 4 and the longest in round 5,
 * where a second rule text is shown. A right tap records elapsedTicks and then starts the next
 * round or ends the level; a wrong tap highlights the target, shows a message and reports the
 * failed round.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level24Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    private TextView wrongMessageView;
    /**
     * View id of the target wheel, compared with the tapped view's id in onClick.
     */
    private int correctCardId;
    private List<ImageView> cardImages;
    /**
     * Set true when the wheels start spinning and cleared in showWrongResult; onClick only scores
     * wheel taps while it is true.
     */
    private boolean wheelsSpinning;
    private TextView tapToContinueTextView;
    /**
     * Picks the time-up message over the wrong message in showWrongResult; reset to false each
     * round.
     */
    private boolean timedOut;
    private ImageView correctWheelImage;
    /**
     * Gates the tap that moves on after a wrong result: set true 1500 ms after the result starts,
     * and cleared by the first such tap.
     */
    private boolean canAnswer;
    /**
     * Durations in ms for one full turn, indexed by the values pickUniqueIndex returns; index 0 is
     * the target's duration.
     */
    private List<Long> delays;
    /**
     * Indices pickUniqueIndex has already handed out in the current deal.
     */
    private HashSet<Integer> usedIndices;

    /**
     * Deals each of the nine wheels a unique index from 0 to 8, so every duration is used exactly
     * once; the index sets both the wheel's speed and whether it is the target. From round 2 on,
     * wheels at even positions (0, 2, 4, 6, 8) turn counter-clockwise, so five of the nine
     * reverse; in round 1 all turn clockwise.
     */
    private void startWheelAnimations() {
        try {
            wheelsSpinning = true;

            for (int i = 0; i < cardImages.size(); i++) {
                int variant = pickUniqueIndex(9);
                long variantDelay = delays.get(variant);
                ImageView wheel = cardImages.get(i);
                // the wheel that gets the first duration is the one to tap
                if (variant == 0) {
                    correctCardId = wheel.getId();
                    correctWheelImage = wheel;
                }
                if (i % 2 == 0 && currentRound > 1) {
                    wheel.startAnimation(createCounterRotation(variantDelay));
                } else {
                    wheel.startAnimation(createClockwiseRotation(variantDelay));
                }
                wheel.setImageResource(R.drawable.wheel);
            }

            // Cleared so the next deal can use all nine indices again; pickUniqueIndex can return
            // nothing once all nine are taken.
            usedIndices.clear();

        } catch (Throwable th) {
            Logger.reportException(th, "startAnimatingWheels() MultiPlayerLevel24Fragment", true);
        }
    }


    /**
     * Closes the round, reveals the target by switching its image to the colorized wheel, and
     * animates a message in and out. finishRoundAndSend runs only when the zoom-out ends, so the
     * report waits for the animation.
     */
    private void showWrongResult() {
        try {
            if (!isAdded()) return;

            wheelsSpinning = false;

            roundEnded = true;
            finishRound(false);
            correctWheelImage.setImageResource(R.drawable.wheel_colorized);

            // A tap to move on is accepted only after 1500 ms, so a quick second tap right after
            // the wrong one does not skip the result.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canAnswer = true;
                }
            }, 1500);

            wrongMessageView.bringToFront();

            if (timedOut) {
                wrongMessageView.setText(getString(R.string.time_is_up));
            } else {
                wrongMessageView.setText(getString(R.string.wrong_upper_two_exclam));
            }

            Animation animation = BaseLevelFragment.createZoomInAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation zoomInAnimation) {
                    try {
                        // Without an activity, the zoom-out and the report are skipped and
                        // canAnswer is cleared.
                        if (getActivity() == null) {
                            canAnswer = false;
                            return;
                        }
                        Animation zoomOut = BaseLevelFragment.createZoomOutAnimation();
                        zoomOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    // The report is sent even if the fragment was detached in the
                                    // meantime; only the text update needs it attached.
                                    if (isAdded()) {
                                        wrongMessageView.setText("");
                                    }
                                    finishRoundAndSend();
                                } catch (Throwable th) {

                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        wrongMessageView.startAnimation(zoomOut);
                    } catch (Throwable th) {
                        Logger.logException(th, "ViewTapTopContinue Error ");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            wrongMessageView.startAnimation(animation);
        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * One full turn takes the given number of ms and repeats forever at constant speed around the
     * view's centre; a shorter duration means a faster wheel.
     */
    private RotateAnimation createCounterRotation(long duration) {
        RotateAnimation counterClockwise = new RotateAnimation(0f, -360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        counterClockwise.setDuration(duration);
        counterClockwise.setRepeatCount(Animation.INFINITE);
        counterClockwise.setRepeatMode(Animation.RESTART);
        counterClockwise.setInterpolator(new LinearInterpolator());
        return counterClockwise;
    }

    /**
     * Same as createCounterRotation, but turning from 0 to 360 degrees.
     */
    private RotateAnimation createClockwiseRotation(long duration) {
        RotateAnimation clockwise = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        clockwise.setDuration(duration);
        clockwise.setRepeatCount(Animation.INFINITE);
        clockwise.setRepeatMode(Animation.RESTART);
        clockwise.setInterpolator(new LinearInterpolator());
        return clockwise;
    }

    /**
     * card1 to card9 fill cardImages in that order, so a wheel's list position is what sets its
     * direction in startWheelAnimations. The lists hold nine entries, matching pickUniqueIndex(9).
     */
    private void initViews() {

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        usedIndices = new HashSet<>();
        delays = new ArrayList<>(9);
        cardImages = new ArrayList<>(9);
        cardImages.add((ImageView) rootView.findViewById(R.id.card1));
        cardImages.add((ImageView) rootView.findViewById(R.id.card2));
        cardImages.add((ImageView) rootView.findViewById(R.id.card3));
        cardImages.add((ImageView) rootView.findViewById(R.id.card4));
        cardImages.add((ImageView) rootView.findViewById(R.id.card5));
        cardImages.add((ImageView) rootView.findViewById(R.id.card6));
        cardImages.add((ImageView) rootView.findViewById(R.id.card7));
        cardImages.add((ImageView) rootView.findViewById(R.id.card8));
        cardImages.add((ImageView) rootView.findViewById(R.id.card9));
        for (ImageView cardView : cardImages) {
            cardView.setOnClickListener(this);
        }


        wrongMessageView = (TextView) rootView.findViewById(R.id.viewWrong);
        wrongMessageView.setTypeface(AppPreferences.font);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }


    /**
     * Stops the previous spin, moves to the next round, and resets the flags and the duration
     * table. Any round past 4 uses the last table and level24_rule_2; with totalRounds at 5, that
     * is round 5. Round 1 gives the target 2500 ms per turn against 4250 to 9000 for the others;
     * round 5 gives it 14000 against 10500 to 11600.
     */
    private void setupRound() {
        clearWheelAnimations();
        currentRound++;

        timedOut = false;
        canAnswer = false;
        roundEnded = false;
        usedIndices.clear();
        delays.clear();
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level24_rule_1);

            delays.add(2500L);
            delays.add(6000L);
            delays.add(8000L);
            delays.add(4250L);
            delays.add(5250L);
            delays.add(6200L);
            delays.add(9000L);
            delays.add(6400L);
            delays.add(4550L);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);

            delays.add(2000L);
            delays.add(2400L);
            delays.add(2600L);
            delays.add(2850L);
            delays.add(3050L);
            delays.add(4200L);
            delays.add(4000L);
            delays.add(4400L);
            delays.add(4550L);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);

            // Some non-target wheels share a duration here (11800, 11600); only index 0 has to
            // stand apart.
            delays.add(9700L);
            delays.add(11800L);
            delays.add(11600L);
            delays.add(11500L);
            delays.add(15050L);
            delays.add(13600L);
            delays.add(12700L);
            delays.add(11800L);
            delays.add(11600L);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_1);
            delays.add(1400L);
            delays.add(1820L);
            delays.add(1750L);
            delays.add(1860L);
            delays.add(1870L);
            delays.add(1880L);
            delays.add(1890L);
            delays.add(1900L);
            delays.add(1800L);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level24_rule_2);
            delays.add(14000L);
            delays.add(10500L);
            delays.add(10705L);
            delays.add(11900L);
            delays.add(11100L);
            delays.add(11300L);
            delays.add(11400L);
            delays.add(11500L);
            delays.add(11600L);
        }
        wrongMessageView.setText("");
        tapToContinueTextView.setText("");
        roundText = getRoundText();
    }

    // random index in [0, counts) not handed out yet in this round
    private int pickUniqueIndex(int counts) {
        // Retries by recursion until an unused value comes up; the ninth of nine picks hits the
        // one free value with a 1/9 chance per try, so about 9 tries on average.
        int randomIndex = random.nextInt(counts);

        if (usedIndices.contains(randomIndex)) {
            return pickUniqueIndex(counts);
        }

        usedIndices.add(randomIndex);

        return randomIndex;
    }

    @Override
    public void calculateStars() {
    }

    @Override
    public void passRoundWithMaximum() {
    }

    @Override
    public void restartRound(boolean useSamePoints) {
        try {
            super.restartRound(useSamePoints);
            // Steps back one because setupRound adds one again; without useSamePoints, play
            // restarts from round 1.
            if (useSamePoints) currentRound = currentRound - 1;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        super.startRound();

        // Must run before showErrorScreen (the round intro), which reads the texts set here.
        setupRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void nextRound() {
        roundEnded = false;
        // A tap during play is never taken as a request to move on, because canAnswer is only set
        // after a wrong result.
        canAnswer = false;
        startWheelAnimations();
    }

    @Override
    public void onRelease() {
        // Marks the round ended and cancels the timer from the base class; exceptions from cancel
        // are swallowed.
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable th) {

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps a callback that is already set, and takes the host only if it implements
        // GameCallback; the same check in the Activity overload makes a second call do nothing.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        // After a round ends, a tap only moves on, once canAnswer allows it; clearing canAnswer
        // first makes that happen only once.
        if (roundEnded) {
            if (canAnswer) {
                canAnswer = false;
                showWaitingFailed();
            }
        } else if (wheelsSpinning) {
            // Set at once, so a second tap on a wheel in the same round cannot be scored.
            roundEnded = true;

            // Matched by view id: only the wheel that received index 0 counts as right.
            if (v.getId() == correctCardId) {
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    saveMeCount = elapsedTicks;
                    sendSaveMeCount();
                    showWaitingWon();
                } else {
                    startRound();
                }
            } else {
                roundEnded = true;
                waitingForResults = true;
                showWrongResult();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once; the progress bar reset and argument handling run on every
        // call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level24, container, false);
            initScores();
            levelNumber = 24;
            // Five rounds: the four explicit tables in setupRound plus its final branch.
            totalRounds = 5;
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Stops every wheel; setupRound calls this before each round's intro.
     */
    public void clearWheelAnimations() {
        for (ImageView wheel : cardImages) {
            wheel.clearAnimation();
        }
    }

    /**
     * Older overload of onAttach; it follows the same rule as the Context version.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }


}
