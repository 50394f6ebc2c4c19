/*
 * A memory level in which four cards light up in a random order and the player must tap them back
 * in the same order before a countdown runs out, over four rounds of growing length. startRound
 * prepares the round's limits and asks the callback to show a message. nextRound fills two queues
 * with one shared random sequence and starts playback. playNextCard lights cards one by one, then
 * beginTimedInput starts the countdown and onClick checks each tap against the sequence. The flags
 * roundEnded, showingSequence and isStopped are shared by the delayed runnables, the timer task
 * and the click handler, and each of them checks the flags before acting.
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
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class ReproduceOrderFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Both queues get the same card ids in the same order: playback drains highlightQueue, and
     * each tap is checked against the head of tapQueue.
     */
    private Queue<Integer> tapQueue, highlightQueue;
    /**
     * Turns the ids drawn from cardIds into the CardViews to recolor.
     */
    private HashMap<Integer, CardView> cardViewsById;
    private View backgroundView;
    private TextView centerText;
    /**
     * showingSequence stays true from nextRound until 200 ms after the input prompt slides in, and
     * taps are ignored while it is true. tapToContinueReady is set after the wrong-tap animation
     * so that the next tap opens the failed screen.
     */
    private boolean showingSequence, tapToContinueReady = false;
    /**
     * roundLength is the number of highlights in a sequence, and highlightDelay is the time in
     * milliseconds between successive playNextCard calls.
     */
    private int roundLength, highlightDelay;
    private Animation blinkAnimation;
    private Timer countdownTimer;
    private String instructionText = "";
    private Integer[] cardIds;
    /**
     * Limits are stored in timer ticks, that is milliseconds divided by tickInterval; for instance
     * a tickInterval of 100 would turn 20 000 ms into 200 ticks. The second and later limits are
     * both 30 s.
     */
    private final int timeLimitFirst = 20_000 / tickInterval;
    private final int timeLimitSecond = 30_000 / tickInterval;
    private final int timeLimitLater = 30_000 / tickInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and scores are set up only on the first call. Later calls reuse rootView and only
        // reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 47;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level47, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        instructionText = getString(R.string.level47_reproduce_the_order);
        backgroundView = rootView.findViewById(R.id.fragment_background);
        random = new Random();
        highlightQueue = new ArrayDeque<>();
        tapQueue = new ArrayDeque<>();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        centerText = rootView.findViewById(R.id.center_textView);
        if (centerText != null) {
            centerText.setTypeface(AppPreferences.font);
        }

        cardViewsById = new HashMap<>();
        cardViewsById.put(R.id.card1, rootView.findViewById(R.id.card1));
        cardViewsById.put(R.id.card2, rootView.findViewById(R.id.card2));
        cardViewsById.put(R.id.card3, rootView.findViewById(R.id.card3));
        cardViewsById.put(R.id.card4, rootView.findViewById(R.id.card4));
        // The fixed id order is used both to draw random cards and to reset every card to grey.
        cardIds = new Integer[]{R.id.card1, R.id.card2, R.id.card3, R.id.card4};

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A level that cannot be paused counts as failed as soon as a pause is blocked.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Advances currentRound and sets its limits. Round 1 has 5 cards, round 2 has 6, round 3 has 7
     * and any later round has 8, with 1200 ms between highlights in every round.
     */
    private void prepareNextRound() {
        try {
            // getString below needs the fragment to be attached, so a detached fragment returns
            // early.
            if (!isAdded()) {
                return;
            }
            currentRound++;

            resetCardColors();
            elapsedTicks = 0;
            // Both queues are cleared so that ids left over from an aborted or failed round do not
            // carry into the new sequence.
            highlightQueue.clear();
            tapQueue.clear();

            if (currentRound == 1) {
                maxTime = timeLimitFirst;
                roundLength = 5;
                highlightDelay = 1200;
                headerText = getLevelTitle();
            } else if (currentRound == 2) {
                maxTime = timeLimitSecond;
                roundLength = 6;
                highlightDelay = 1200;
                headerText = getString(R.string.success_congrats);
            } else if (currentRound == 3) {
                maxTime = timeLimitSecond;
                roundLength = 7;
                highlightDelay = 1200;
                headerText = getString(R.string.success_congrats);
            } else {
                maxTime = timeLimitLater;
                roundLength = 8;
                highlightDelay = 1200;
                headerText = getString(R.string.success_congrats);
            }
            ruleText = getString(R.string.level18_rule_1);
            ruleText = getString(R.string.level47_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            tapToContinueView.setText("");
            // Clearing isLocked makes showFailedScreen report a wrong tap unless the countdown
            // later sets it again on timeout.
            isLocked = false;
        } catch (Throwable e) {
            Logger.logException(e, "nextRules() Level47Fragment");
        }

    }

    /**
     * After a completed round the board first slides out before the message appears; on a fresh
     * start or a retry the message is shown directly.
     */
    public void startRound(final boolean isNextRound) {
        prepareNextRound();
        if (isNextRound) {
            animateOutAndShowResult();
        } else {
            callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
        }
    }

    private void animateOutAndShowResult() {
        Animation slideOutAnimation = createSlideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The message waits for the 250 ms slide-out to finish, so the old board leaves
                // before the next round's text appears.
                callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
            }
        });
        backgroundView.startAnimation(slideOutAnimation);
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            if (tryAgain) {
                // Stepping back one round lets startRound's prepareNextRound increment it again,
                // which replays the same round; otherwise the counter is reset to 0 so play
                // restarts at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();

        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    private Animation createSlideOutAnimation() {
        // Moves the view from its place to one full parent width to the right over 250 ms,
        // speeding up as it goes.
        TranslateAnimation animate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                0, TranslateAnimation.RELATIVE_TO_PARENT, 1f, TranslateAnimation.RELATIVE_TO_PARENT,
                0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        animate.setRepeatCount(0);
        animate.setDuration(250);
        animate.setInterpolator(new AccelerateInterpolator());
        return animate;
    }

    private Animation createSlideInFromLeftAnimation() {
        // The reverse motion: the view starts one parent width to the left and slides back into
        // place.
        TranslateAnimation animate = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
                -1f, TranslateAnimation.RELATIVE_TO_PARENT, 0,
                TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        animate.setRepeatCount(0);
        animate.setDuration(250);
        animate.setInterpolator(new AccelerateInterpolator());
        return animate;
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            // isLocked is set only by the countdown on timeout, so it selects the time-is-up text;
            // otherwise the failure came from a wrong tap.
            if (isLocked) {
                headerText = getString(R.string.time_is_up);
                ruleText = getString(R.string.failed_try_again_carefully);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = getString(R.string.level47_failed);
            }
            tapToContinueText = "";
            callback.showFailed(headerText, ruleText, "", getRoundText());

        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level18Fragment");
        }

    }

    @Override
    public void startRound() {
        startRound(false);
    }

    @Override
    public void nextRound() {
        try {

            // The same random sequence is shown to the player and then expected back
            for (int i = 0; i < roundLength; i++) {
                // Each pick is independent, so a card can repeat, even several times in a row;
                // with 4 cards and a length of 5 there are 4^5 = 1024 possible sequences.
                int randomCardId = cardIds[random.nextInt(cardIds.length)];
                highlightQueue.add(randomCardId);
                tapQueue.add(randomCardId);
            }

            centerText.clearAnimation();
            centerText.setText(getString(R.string.level47_memorize_the_order));
            roundEnded = false;
            showingSequence = true;

            // The label fades between 15% and full opacity, 1 s each way, and keeps repeating
            // until playNextCard cancels it at the end of the sequence.
            blinkAnimation = new AlphaAnimation(0.15f, 1.0f);
            blinkAnimation.setInterpolator(new LinearInterpolator());
            blinkAnimation.setDuration(1000);
            blinkAnimation.setRepeatCount(Animation.INFINITE);
            blinkAnimation.setRepeatMode(Animation.REVERSE);
            centerText.startAnimation(blinkAnimation);

            // The first playNextCard is scheduled 200 ms after this runnable runs on centerText's
            // queue.
            centerText.post(new Runnable() {
                @Override
                public void run() {
                    UiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playNextCard();
                        }
                    }, 200);
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in nextRound while playing music");
        }

    }

    /**
     * Each call turns all cards grey, lights the next card at 400 ms and calls itself again at
     * highlightDelay. With 1200 ms, a card stays lit for about 800 ms before the next reset clears
     * it, and the calls stop once the queue is empty.
     */
    private void playNextCard() {

        try {

            // Delayed runnables can fire after a wrong tap, a stop or a release, so every step
            // rechecks the flags before touching views.
            if (roundEnded || isStopped || !showingSequence) {
                return;
            }

            resetCardColors();

            // Once every card has been shown, the blinking stops, the label slides out, and the
            // timed input phase begins only when that slide ends.
            if (highlightQueue.size() == 0) {
                blinkAnimation.cancel();
                centerText.clearAnimation();
                Animation slideOutAnimation = createSlideOutAnimation();
                slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        beginTimedInput();
                    }
                });
                centerText.startAnimation(slideOutAnimation);
                return;
            }

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (roundEnded || isStopped || !showingSequence) {
                        return;
                    }
                    // This poll must happen before the next call checks the queue size, which
                    // holds only while highlightDelay stays above 400 ms.
                    cardViewsById.get(highlightQueue.poll()).setCardBackgroundColor(ColorUtils.deepOrangeBg);
                }
            }, 400);

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (roundEnded || isStopped || !showingSequence) {
                        return;
                    }
                    playNextCard();
                }
            }, highlightDelay);

        } catch (Throwable throwable) {
            // A failure during playback is reported, and the activity is then finished.
            Logger.reportException(throwable, "Exception playing next sound", true);
            Toast.makeText(getActivity(), "RPopupHelper went wrong and the devices could't play the sound", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

    }

    /**
     * The instruction slides in from the left, and 200 ms later taps are accepted and the
     * countdown starts from zero.
     */
    private void beginTimedInput() {
        centerText.setText(instructionText);
        centerText.startAnimation(createSlideInFromLeftAnimation());
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showingSequence = false;
                startCountdown(0);
            }
        }, 200);
    }

    /**
     * A Timer adds one tick every tickInterval ms until elapsedTicks reaches maxTime. Any earlier
     * timer is cancelled first, so only one countdown runs at a time.
     */
    private void startCountdown(final int startTicks) {

        if (roundEnded || isStopped) {
            return;
        }
        // startTicks is the tick count the countdown starts from. It is 0 when called from
        // beginTimedInput.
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
                    // The task stops itself once the round has ended, the level has stopped or the
                    // fragment is detached.
                    if (roundEnded || isStopped || !isAdded()) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // On timeout the task cancels itself, empties the bar, and switches to the UI
                    // thread to show the failed screen with isLocked marking a timeout.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (roundEnded) {
                            return;
                        }
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The last correct tap may end the round between this tick and the
                                // UI runnable, so roundEnded is checked again here.
                                if (!roundEnded) {
                                    isLocked = true;
                                    showFailedScreen();
                                }
                            }
                        });
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Level47Fragment startTImer");
                }
            }
        }, 0, tickInterval);

    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null)
                roundScores.put(currentRound, (int) (maxTime * 0.46));
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }

    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        showingSequence = false;
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        UiHandler.cancelAll();
    }

    @Override
    public void onClick(View view) {

        String message = "onClick: " + tapQueue.size();

        // After a round ends, a tap only counts once the wrong-tap animation has armed
        // tapToContinueReady, and that tap opens the failed screen just once.
        if (roundEnded) {
            if (tapToContinueReady) {
                tapToContinueReady = false;
                showFailedScreen();
            }
            return;
        } else if (showingSequence) {
            return;
        } else if (tapQueue.size() == 0) {
            return;
        }

        // Every accepted tap flashes the card orange and consumes the head of tapQueue, whether or
        // not the tap is correct.
        final CardView tappedCard = (CardView) view;
        tappedCard.setCardBackgroundColor(ColorUtils.deepOrangeBg);
        final int correctViewId = tapQueue.poll();

        // A correct tap that empties the queue ends the round: the timer stops and elapsedTicks is
        // stored as the round score, so a faster finish gives a smaller score. 150 ms later the
        // level either shows success after the last round or moves on to the next round.
        if (view.getId() == correctViewId) {
            if (tapQueue.size() == 0) {
                roundEnded = true;
                countdownTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            startRound(true);
                        }
                    }
                }, 150);
            } else {
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A correct tap that is not the last one lets the card return to grey
                        // after a short flash.
                        tappedCard.setCardBackgroundColor(ColorUtils.greyDark);
                    }
                }, 150);
            }
        } else {
            showWrongAnimation(correctViewId);
        }
    }

    /**
     * Ends the round, shows the wrong overlay with a bounce and marks the expected card green.
     * When the bounce finishes, the tap-to-continue prompt drops in and the next tap is armed.
     */
    private void showWrongAnimation(int correctViewId) {
        try {
            if (!isAdded()) {
                return;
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
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder tapToContinueTextAnimation = AnimationHelper.with(AnimationType.DropOut);
                        tapToContinueTextAnimation.duration(1500);
                        tapToContinueTextAnimation.playOn(tapToContinueView);
                        // The next tap is armed only while an activity is present, because
                        // showFailedScreen reads strings from it.
                        if (getActivity() == null) {
                            tapToContinueReady = false;
                        } else {
                            tapToContinueReady = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
            cardViewsById.get(correctViewId).setCardBackgroundColor(ColorUtils.greenBg);
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    @Override
    public void calculateStars() {
        try {
            // Sums the scores of rounds 1 to 3 and compares the total with three times maxTime,
            // which at this point holds the last round's limit. For example, with maxTime at 300
            // ticks the worst total is 900: a sum below 423 gives 5 stars, below 531 gives 4,
            // below 603 gives 3, below 801 gives 2, and anything else gives 1.
            int totalWorstTime = this.maxTime * 3;
            int userTime = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3));


            starCount = 1;
            if (userTime < totalWorstTime * 0.47) {
                starCount = 5;
            } else if (userTime < totalWorstTime * 0.59) {
                starCount = 4;
            } else if (userTime < totalWorstTime * 0.67) {
                starCount = 3;
            } else if (userTime < totalWorstTime * 0.89) {
                starCount = 2;
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception calculating stars at Level18Fragment");
        }

    }

    /**
     * Sets every card back to the idle grey used between highlights and after taps.
     */
    private void resetCardColors() {
        for (int i = 0; i < cardIds.length; i++) {
            cardViewsById.get(cardIds[i]).setCardBackgroundColor(ColorUtils.greyDark);
        }
    }
}
