/*
 * A memory game on a 3x3 grid of nine cards: a random sequence of cards is flashed one by one,
 * then the player must tap the same cards in the same order before a tick-based timer runs out.
 * startRound leads to advanceRound, which calls setupNextRound to set the round's length, pacing
 * and time limit, then shows the round message through the callback. nextRound fills two queues
 * with the same random card ids and starts the highlightNextCard loop on UiHandler. When the
 * highlight queue is empty, startTapPhase starts the timer, and onClick checks each tap against
 * the tap queue. The flags roundEnded, isStopped and playingSequence are re-checked by every
 * delayed callback so that a stopped or ended round does no further work.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class SequenceMemoryFragment extends BaseLevelFragment implements View.OnClickListener{

    /**
     * Time limits in timer ticks, not milliseconds; with a 100 ms tickInterval, 20000 / 100 gives
     * 200 ticks.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;
    private final int round4Time;

    // Cards still to be shown while the sequence is played
    private Queue<Integer> pendingHighlights;

    // Cards the player still has to tap, in order
    private Queue<Integer> pendingTaps;

    private View background;
    private HashMap<Integer,CardView> cardViews;

    private TextView centerText;
    private Integer[] cardIds;

    private Animation blinkAnimation;
    private Timer countdownTimer;

    /**
     * True while the sequence is being flashed, when onClick ignores taps; it is cleared 200 ms
     * after the tap phase starts.
     */
    private boolean playingSequence;
    /**
     * Number of cards drawn for the round; cards are drawn with replacement, so one card can
     * appear more than once.
     */
    private int sequenceLength;

    /**
     * Milliseconds per sequence step. A card lights 400 ms into its step and is greyed at the
     * start of the next step, so it stays lit 800 ms at 1200 and 500 ms at 900.
     */
    private int highlightDelay;

    /**
     * Set once the wrong-tap animation has finished; the next card tap then opens the failed
     * screen instead of being judged.
     */
    private boolean awaitingContinue = false;

    private String reproduceText = "";

    /**
     * Each limit is divided by tickInterval, so tickInterval must be set before this constructor
     * body runs and must not be zero.
     */
    public SequenceMemoryFragment(){
        round1Time = 20000 / tickInterval;
        round2Time = 30000 / tickInterval;
        round3Time = 30000 / tickInterval;
        round4Time = 30000 / tickInterval;
    }

    /**
     * Must run before any round starts, because setupNextRound and nextRound use the queues, the
     * card map and cardIds set here. cardIds keeps the nine ids in an indexable order for random
     * draws and for resetting colours.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        reproduceText = getString(R.string.level47_reproduce_the_order);

        background = rootView.findViewById(R.id.fragment_background);



        random = new Random();

        pendingHighlights = new ArrayDeque<>();
        pendingTaps = new ArrayDeque<>();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        centerText = (TextView) rootView.findViewById(R.id.center_textView);
        if(centerText != null) {
            centerText.setTypeface(AppPreferences.font);
        }

        cardViews = new HashMap<>();
        cardViews.put(R.id.card1, (CardView) rootView.findViewById(R.id.card1));
        cardViews.put(R.id.card2, (CardView) rootView.findViewById(R.id.card2));
        cardViews.put(R.id.card3, (CardView) rootView.findViewById(R.id.card3));
        cardViews.put(R.id.card4, (CardView) rootView.findViewById(R.id.card4));
        cardViews.put(R.id.card5, (CardView) rootView.findViewById(R.id.card5));
        cardViews.put(R.id.card6, (CardView) rootView.findViewById(R.id.card6));
        cardViews.put(R.id.card7, (CardView) rootView.findViewById(R.id.card7));
        cardViews.put(R.id.card8, (CardView) rootView.findViewById(R.id.card8));
        cardViews.put(R.id.card9, (CardView) rootView.findViewById(R.id.card9));

        cardIds = new Integer[]{
                R.id.card1, R.id.card2, R.id.card3,
                R.id.card4, R.id.card5, R.id.card6,
                R.id.card7, R.id.card8, R.id.card9
        };

        // Every card reports to this fragment's onClick, which tells them apart by view id.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);
        rootView.findViewById(R.id.card5).setOnClickListener(this);
        rootView.findViewById(R.id.card6).setOnClickListener(this);
        rootView.findViewById(R.id.card7).setOnClickListener(this);
        rootView.findViewById(R.id.card8).setOnClickListener(this);
        rootView.findViewById(R.id.card9).setOnClickListener(this);

    }

    /**
     * currentRound is raised before it is tested, so restartRound lowers or zeroes it first. Round
     * 1 plays 5 cards, round 2 plays 6 and round 3 plays 7, all at 1200 ms per step; any later
     * round plays 8 at 900 ms.
     */
    private void setupNextRound() {
        try {
            if (!isAdded()) {
                return;
            }
            currentRound++;
            resetCardColors();
            elapsedTicks = 0;

            // Cleared so that cards left over from a failed or interrupted round are not carried
            // into the new sequence.
            pendingHighlights.clear();
            pendingTaps.clear();

            if (currentRound == 1) {
                maxTime = round1Time;
                highlightDelay = 1200;
                sequenceLength = 5;
                headerText = getBeFasterMessage();
            } else if (currentRound == 2) {
                maxTime = round2Time;
                highlightDelay = 1200;
                sequenceLength = 6;
                headerText = getString(R.string.success_congrats);
            } else if (currentRound == 3) {
                maxTime = round2Time;
                highlightDelay = 1200;
                sequenceLength = 7;
                headerText = getString(R.string.success_congrats);
            } else {
                maxTime = round3Time;
                sequenceLength = 8;
                highlightDelay = 900;
                headerText = getString(R.string.success_congrats);
            }


            ruleText = getString(R.string.level18_rule_1);
            ruleText = getString(R.string.level47_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);

            tapToContinueView.setText("");
            // isLocked is set to true only by a timeout, so clearing it here lets showFailedScreen
            // tell a timeout from a wrong tap in the next round.
            isLocked = false;
        } catch (Throwable e) {
            Logger.logException(e, "nextRules() Level47Fragment");
        }
    }



    /**
     * Moves the view one full width to the right over 250 ms, speeding up as it goes.
     */
    private Animation createSlideOutToRightAnimation() {
        Animation slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideAnimation.setRepeatCount(0);
        slideAnimation.setDuration(250);
        slideAnimation.setInterpolator(new AccelerateInterpolator());
        return slideAnimation;
    }



    /**
     * With isLocked true the failure came from the timer, so the time-is-up texts are shown;
     * otherwise a wrong tap caused it.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if(isLocked){
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.failed_try_again_carefully);
            }
            else{
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.level47_failed);
            }
            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level18Fragment");
        }
    }



    /**
     * Runs one sequence step and schedules the next one, so the whole sequence is a chain of
     * delayed calls. With 5 cards and a 1200 ms delay, cards light at 400, 1600, 2800, 4000 and
     * 5200 ms, and the empty-queue branch runs at 6000 ms. The poll happens in the 400 ms
     * callback, which always fires before the next step's size check because the delay exceeds
     * 400.
     */
    private void highlightNextCard() {
        try {
            if (roundEnded || isStopped || !playingSequence) {
                return;
            }

            resetCardColors();

            // The sequence is over, so the blinking prompt stops and slides out, and the tap phase
            // starts only when that slide has ended.
            if (pendingHighlights.size() == 0) {

                blinkAnimation.cancel();
                centerText.clearAnimation();

                Animation animation = createSlideOutToRightAnimation();
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        startTapPhase();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }
                });
                centerText.startAnimation(animation);

                return;
            }

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flags are checked again because the level may have been stopped or the
                    // round ended during the delay.
                    if (!roundEnded && !isStopped && playingSequence) {
                        CardView card = cardViews.get(pendingHighlights.poll());
                        card.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);
                    }
                }
            }, 400);

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!roundEnded && !isStopped && playingSequence) {
                        highlightNextCard();
                    }
                }
            }, highlightDelay);

        } catch (Throwable e) {
            Logger.reportException(e, "Exception playing next sound", true);
            Toast.makeText(getActivity(), "RPopupHelper went wrong and the devices could't play the sound", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    /**
     * Counts ticks on a background Timer at a fixed rate, starting from startTicks, and cancels
     * any earlier timer so that only one counts at a time. When elapsedTicks reaches maxTime, for
     * example 200 ticks at a 200-tick limit, the bar is cleared and the failure is posted to the
     * UI thread with isLocked set.
     */
    private void startTimer(int startTicks) {
        if (roundEnded || isStopped) {
            return;
        }
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The task ends itself as soon as the round is over or the fragment is
                    // detached, so a finished round does not go on to time out.
                    if (roundEnded || isStopped || !isAdded()) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!roundEnded) {
                                            isLocked = true;
                                            showFailedScreen();
                                        }
                                    }
                                });
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Level47Fragment startTImer");
                }

            }
        }, 0, tickInterval);
    }


    /**
     * Swaps the prompt to the reproduce text, then after 200 ms opens the board for taps and
     * starts the clock from zero, so the slide-in is not counted against the player.
     */
    private void startTapPhase() {
        centerText.setText(reproduceText);
        centerText.startAnimation(createSlideInFromLeftAnimation());

        UiHandler.postDelayed(new Runnable() {
            public void run() {
                playingSequence = false;
                startTimer(0);
            }
        }, 200);
    }

    /**
     * id is the card that should have been tapped; it is marked green to show the player the right
     * answer. Setting roundEnded makes onClick ignore taps and stops the timer at its next tick.
     * Taps are only accepted again after the bounce animation, once awaitingContinue is set.
     */
    private void showWrongTap(final int id) {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueView);
                        // Without an activity the fragment cannot show the failed screen, so taps
                        // are not armed to continue.
                        if(getActivity() == null){
                            awaitingContinue = false;
                        }
                        else{
                            awaitingContinue = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
            cardViews.get(id).setCardBackgroundColor(AppUtils.ColorUtils.greenBg);
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Greys all nine cards; called before every sequence step and at the start of each round.
     */
    private void resetCardColors() {
        for (int i = 0; i < cardIds.length; i++) {
            cardViews.get(cardIds[i]).setCardBackgroundColor(AppUtils.ColorUtils.greyDark);
        }
    }

    /**
     * Slides the whole game area out, then asks the callback to show the next round's message, so
     * the message appears only after the board has gone.
     */
    private void showResultAnimated() {
        Animation animation = createSlideOutToRightAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        background.startAnimation(animation);
    }

    private Animation createSlideInFromLeftAnimation() {
        Animation slideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        slideAnimation.setRepeatCount(0);
        slideAnimation.setDuration(250);
        slideAnimation.setInterpolator(new AccelerateInterpolator());
        return slideAnimation;
    }

    /**
     * Pausing is not allowed here, so a blocked pause is reported as a failure of the current
     * round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getBeFasterMessage(), getString(R.string.failed_level_cannot_be_paused), "" , getRoundText());
    }

    /**
     * Set up the next round first, so that the header and rule texts passed to the callback belong
     * to it. Success uses the animated exit, while a first start or a retry shows the message at
     * once.
     */
    public void advanceRound(boolean success) {
        setupNextRound();
        if (success) {
            showResultAnimated();
        } else {
            callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
        }
    }

    @Override
    public void calculateStars() {
        try {
            // Scores and limits are both in ticks. With a 100 ms tick, maxTotal is 200+300+300+300 =
            // 1100. Five stars then need under 517 ticks in total, four under 649, three under 737
            // and two under 979.
            final int maxTotal = round1Time + round2Time + round3Time + round4Time;
            // Each score is the elapsedTicks a round took, or its passRoundWithMaximum value; all
            // four rounds must be scored before this runs.
            final int totalTime = roundScores.get(1) + roundScores.get(2) + roundScores .get(3) + roundScores.get(4) ;
            // One star is the floor; each threshold is a strict less-than, so a total equal to a
            // bound drops to the lower tier.
            starCount = 1;
            if(totalTime < maxTotal * 0.47) starCount = 5;
            else if(totalTime < maxTotal * 0.59) starCount = 4;
            else if(totalTime < maxTotal * 0.67) starCount = 3;
            else if(totalTime < maxTotal * 0.89) starCount = 2;
        } catch (Throwable e) {
            Logger.logException(e, "Exception calculating stars at Level18Fragment");
        }
    }

    /**
     * setupNextRound raises currentRound, so decrementing here replays the same round, while zero
     * restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0; // One is added in setupNextRound
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        advanceRound(false);
    }

    /**
     * Both queues get the same ids in the same order: one drives the flashing and the other checks
     * the taps. If the same card is drawn twice in a row, it is greyed at the start of the next
     * step and lit again 400 ms later, so the player still sees two flashes.
     */
    @Override
    public void nextRound() {

        try {

            for (int i = 0; i < sequenceLength; i++) {
                int cardId = cardIds[random.nextInt(cardIds.length)];
                pendingHighlights.add(cardId);
                pendingTaps.add(cardId);
            }

            centerText.clearAnimation();
            centerText.setText(getString(R.string.level47_memorize_the_order));

            roundEnded = false;
            playingSequence = true;

            // The prompt fades between 15% and full opacity, reversing every second, until the
            // sequence ends.
            blinkAnimation = new AlphaAnimation(0.15f, 1.0f);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setDuration(1000);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            centerText.startAnimation(blinkAnimation);

            // The first step is queued through the prompt view's own post and then delayed 200 ms,
            // so flashing begins after the blink has started.
            centerText.post(new Runnable() {
                public void run() {
                    UiHandler.postDelayed(new Runnable() {
                        public void run() {
                            highlightNextCard();
                        }
                    }, 200);
                }
            });


        } catch (Throwable e) {
            Logger.logException(e, "Exception in nextRound while playing music");
        }

    }

    /**
     * Records 46% of the round's limit as its score, for example 92 ticks for a 200-tick round.
     * With all four rounds passed this way at a 100 ms tick, the total is 92 + 138 + 138 + 138 =
     * 506 ticks, under the 517-tick bound for five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) roundScores.put(currentRound, (int) (maxTime * 0.46));
        } catch (Throwable e1) {
            Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Marking the round ended makes any timer task still running cancel itself at its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    /**
     * Cancelling every UiHandler post breaks the highlight chain and any pending colour reset or
     * round advance.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        playingSequence = false;
        if(countdownTimer != null) countdownTimer.cancel();
        UiHandler.cancelAll();
    }

    /**
     * The checks run in a fixed order: an ended round only waits for the continue tap, a playing
     * sequence blocks input, and an empty tap queue means the round is already complete.
     */
    @Override
    public void onClick(final View v) {

        String TAG = "onClick: " + pendingTaps.size();
        if (roundEnded) {
            if(awaitingContinue) {
                awaitingContinue = false;
                showFailedScreen();
            }
            return;
        }

        if (playingSequence) {
            return;
        } else if(pendingTaps.size() == 0){
            return;
        }

        final CardView card = (CardView) v;
        card.setCardBackgroundColor(AppUtils.ColorUtils.deepOrangeBg);

        // The expected card is removed even on a wrong tap; this is harmless because the wrong tap
        // ends the round.
        final int correctId = pendingTaps.poll();
        if (v.getId() == correctId) {

            // The last correct tap stops the clock and stores the ticks used as this round's
            // score, which calculateStars later adds up.
            if(pendingTaps.size() == 0) {
                roundEnded = true;
                countdownTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);

                // The 150 ms delay lets the tapped card's highlight show before moving on to the
                // success screen or the next round.
                UiHandler.postDelayed(new Runnable() {
                    public void run() {
                        if(currentRound == totalRounds){
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        }
                        else{
                            advanceRound(true);
                        }
                    }
                }, 150);
            }
            else UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    card.setCardBackgroundColor(AppUtils.ColorUtils.greyDark);
                }
            }, 150);

        } else {
            showWrongTap(correctId);
        }
    }

    /**
     * The view and scores are built only on the first call; later calls reuse rootView but still
     * reset the progress bar and read the arguments again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 185;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level185, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
