/*
 * Runs a five-round picture memory level. Each round shows a left and a right image in a top panel
 * that fades away, then four shuffled cards, and the player must tap the card holding the round's
 * correct image before the tick budget runs out. startRound sets the texts and budget through
 * advanceRules and asks the callback to show the rule message, and nextRound starts the Timer and
 * lays out the images. A correct tap stores the elapsed ticks as the round score, then either
 * starts the next round or, after round five, computes stars. A wrong tap or a timeout goes
 * through animatingWrong, and the next tap opens the failed screen. The flags roundEnded, answered
 * and inputEnabled are shared by the Timer thread, delayed UI posts and click handling to decide
 * which taps count.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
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
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class ImageMemoryFragment extends BaseLevelFragment implements View.OnClickListener {

    private ImageView leftImageView, rightImageView;
    private List<RImageView> cardViews;
    private View topLayout;
    /**
     * While roundEnded is true, a tap opens the failed screen only if this is set; it is set only
     * after a loss, by a one-second delay or when the wrong marker's bounce ends.
     */
    private boolean inputEnabled;

    /**
     * Per-round budgets in ticks: milliseconds divided by tickInterval with integer division, so
     * with 100 ms ticks round 1 gets 260 ticks. advanceRules copies one into maxTime, and
     * calculateStars and passRoundWithMaximum use them as the scoring base.
     */
    private final int round1Time = 26000 / tickInterval;
    private final int round2Time = 28000 / tickInterval;
    private final int round3Time = 47000 / tickInterval;
    private final int round4Time = 50000 / tickInterval;
    private final int round5Time = 52000 / tickInterval;

    /**
     * Set by the timeout path so showFailedScreen picks the time-is-up message instead of the
     * wrong-card one.
     */
    private boolean failedByTimeout;
    private TextView tapToContinueTextView;
    /**
     * Blocks a second card tap within the same round; cleared whenever a round is prepared or its
     * timer starts.
     */
    private boolean answered;
    private Timer timer;
    /**
     * Drawable resource of the card that must be tapped, which is the first image listed for the
     * round, captured before the list is shuffled.
     */
    private int correctImageRes;

    public ImageMemoryFragment() {
    }

    /**
     * Ends a lost round by revealing the answer. Clearing the top layout's animation removes the
     * fill-after fade, so the panel, which showRoundImages left at alpha 1, becomes visible again.
     * The matching card is rotated, and roundEnded makes the Timer task cancel itself and routes
     * later taps to the failed screen.
     */
    private void animatingWrong() {
        try {
            if (!isAdded()) return;
            topLayout.clearAnimation();
            for (RImageView v : cardViews) {
                // Cards are matched by the resource stored on them in showRoundImages, not by their
                // position.
                if (v.getBackgroundImageRes() == correctImageRes) v.startAnimation(createRotateAnimation());
            }
            roundEnded = true;
            // Re-enables input after one second, so dismissing the round does not depend only on
            // the bounce end callback.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    inputEnabled = true;
                }
            }, 1000);
            // Raised above the cards so the wrong marker is drawn over them during the bounce.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
                        // Without an activity, taps stay disabled so no failed screen is
                        // requested.
                        if (getActivity() == null) {
                            inputEnabled = false;
                            return;
                        }
                        inputEnabled = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }

                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level56Fragment");
        }
    }

    /**
     * Looks up the views once per inflated layout. cardViews keeps the order card1 to card4, which
     * is the order showRoundImages fills them in. Every card shares this fragment as its click
     * listener, so onClick tells cards from other views by their type.
     */
    private void bindViews() {

        leftImageView = (RImageView) rootView.findViewById(R.id.left_imageView);
        rightImageView = (RImageView) rootView.findViewById(R.id.right_imageView);
        topLayout = rootView.findViewById(R.id.top_layout);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cardViews = new ArrayList<>();
        cardViews.add((RImageView) rootView.findViewById(R.id.card1));
        cardViews.add((RImageView) rootView.findViewById(R.id.card2));
        cardViews.add((RImageView) rootView.findViewById(R.id.card3));
        cardViews.add((RImageView) rootView.findViewById(R.id.card4));

        for (RImageView view : cardViews) {
            view.setOnClickListener(this);
        }
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Picks the round's four card images, the two panel images and the fade timing, all as
     * fractions of the round's budget in milliseconds (maxTime * tickInterval), so advanceRules
     * must have set maxTime first. In round 1, with about 26000 ms, the panel stays fully visible
     * for 6500 ms and then fades over 18200 ms, so it is gone at 95% of the budget. Round 2 ends
     * its fade at 90% and the other rounds at 95%. Any round above 4 uses the round-5 set.
     */
    private void showRoundImages() {
        try {
            if (!isAdded()) return;
            long duration = 0;
            long delay = 0;
            int leftImageRes = 0;
            int rightImageRes = 0;
            List<Integer> items = new ArrayList<>();
            if (currentRound == 1) {
                duration = (long) (maxTime * tickInterval * 0.7);
                delay = (long) (maxTime * tickInterval * 0.25);
                items.add(R.drawable.level56_r1_1);
                items.add(R.drawable.level56_r1_2);
                items.add(R.drawable.level56_r1_3);
                items.add(R.drawable.level56_r1_4);
                leftImageRes = R.drawable.level56_r1_left;
                rightImageRes = R.drawable.level56_r1_right;
            } else if (currentRound == 2) {
                duration = (long) (maxTime * tickInterval * 0.75);
                items.add(R.drawable.level56_r2_1);
                items.add(R.drawable.level56_r2_2);
                items.add(R.drawable.level56_r2_3);
                items.add(R.drawable.level56_r2_4);
                leftImageRes = R.drawable.level56_r2_left;
                delay = (long) (maxTime * tickInterval * 0.15);
                rightImageRes = R.drawable.level56_r2_right;
            } else if (currentRound == 3) {
                duration = (long) (maxTime * tickInterval * 0.75);
                delay = (long) (maxTime * tickInterval * 0.2);
                items.add(R.drawable.level56_r3_1);
                items.add(R.drawable.level56_r3_2);
                items.add(R.drawable.level56_r3_3);
                items.add(R.drawable.level56_r3_4);
                leftImageRes = R.drawable.level56_r3_left;
                rightImageRes = R.drawable.level56_r3_right;
            } else if (currentRound == 4) {
                duration = (long) (maxTime * tickInterval * 0.8);
                items.add(R.drawable.level56_r4_1);
                items.add(R.drawable.level56_r4_2);
                items.add(R.drawable.level56_r4_3);
                items.add(R.drawable.level56_r4_4);
                leftImageRes = R.drawable.level56_r4_left;
                delay = (long) (maxTime * tickInterval * 0.15);
                rightImageRes = R.drawable.level56_r4_right;

            } else {
                duration = (long) (maxTime * tickInterval * 0.75);
                delay = (long) (maxTime * tickInterval * 0.2);
                items.add(R.drawable.level56_r5_1);
                items.add(R.drawable.level56_r5_2);
                items.add(R.drawable.level56_r5_3);
                items.add(R.drawable.level56_r5_4);
                leftImageRes = R.drawable.level56_r5_left;
                rightImageRes = R.drawable.level56_r5_right;
            }
            Activity activity = getActivity();
            if (activity == null) return;
            // Read before the shuffle, so the first resource added in each branch is the answer
            // wherever it lands.
            correctImageRes = items.get(0);
            Collections.shuffle(items);
            Picasso.with(activity).load(leftImageRes).into(leftImageView);
            Picasso.with(activity).load(rightImageRes).into(rightImageView);

            // show each shuffled image on a card and remember its resource for matching
            for (int i = 0; i < items.size(); i++) {
                RImageView currentItem = cardViews.get(i);
                // Stops any rotation that animatingWrong left on this card in a failed round.
                currentItem.clearAnimation();
                Picasso.with(activity).load(items.get(i)).into(currentItem);
                currentItem.setBackgroundImage(items.get(i));
            }
            // Reset to opaque before the fade starts; because of fill-after, the panel stays
            // hidden once the fade ends until animatingWrong clears the animation.
            topLayout.setAlpha(1.0f);
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(duration);
            alphaAnimation.setStartOffset(delay);
            alphaAnimation.setInterpolator(new DecelerateInterpolator());
            alphaAnimation.setFillEnabled(true);
            alphaAnimation.setFillAfter(true);
            topLayout.startAnimation(alphaAnimation);
        } catch (Throwable t) {
            Logger.logException(t, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves to the next round and prepares the message texts and tick budget that startRound hands
     * to the callback. The first round's header is the level title and later headers are a
     * congratulation. It also hides the wrong marker and the tap prompt, and disables input until
     * a round is lost again.
     */
    private void advanceRules() {
        try {
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level56_rule);
            tapToContinueText = getString(R.string.level43_rule_down);
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = round1Time;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = round2Time;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = round3Time;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = round4Time;
            } else {
                headerText = getString(R.string.success_congrats);
                maxTime = round5Time;
            }

            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);
            answered = false;
            inputEnabled = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level56Framgent nextRules()");
        }
    }

    /**
     * Asks the callback for the failed screen with either the timeout reason or the wrong-card
     * reason, then clears failedByTimeout so a later wrong tap is not reported as a timeout.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (failedByTimeout) callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            else callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            failedByTimeout = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Restarts the per-round countdown at elapsedTime ticks. It cancels any previous Timer first
     * so an earlier task does not keep advancing elapsedTicks. The task runs on the Timer thread
     * every tickInterval ms and cancels itself once roundEnded or isStopped is set.
     */
    private void startTimer(int elapsedTime) {
        answered = false;
        roundEnded = false;
        this.elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // The budget is used up, so the bar is reset to empty and the loss is passed to
                // the UI thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) cancel();
                        else activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because a correct tap may have
                                // ended the round after the Timer thread saw it still open.
                                if (!roundEnded) {
                                    animatingWrong();
                                    failedByTimeout = true;
                                }
                            }
                        });
                    }
                }

            }
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause is reported as a failure of the current round, with the cannot-be-paused
        // message.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better. The sum of all five rounds is compared
        // with the sum of the budgets: 40% or under gives 5 stars, under 55% gives 4, under 70% gives
        // 3, under 80% gives 2, and anything else gives 1. A score must exist for each of rounds 1
        // to 5.
        int max = round1Time + round2Time + round3Time + round4Time + round5Time;
        // With 100 ms ticks the budgets sum to 2030 ticks, so a total of 812 or less earns 5 stars
        // and a total of 1624 or more earns 1.
        int total = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (total <= max * 0.4) starCount = 5;
        else if (total < max * 0.55) starCount = 4;
        else if (total < max * 0.7) starCount = 3;
        else if (total < max * 0.80) starCount = 2;
    }


    @Override
    public void restartRound(boolean tryAgain) {
        try {

            // startRound's advanceRules increments the round, so stepping back replays the same
            // round, while resetting to 0 starts the level again from round 1.
            if (tryAgain) {
                --currentRound;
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
        // Only prepares the texts and shows the rule message; the timer and the images start in
        // nextRound.
        advanceRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }

    @Override
    public void nextRound() {
        try {
            inputEnabled = false;
            // The countdown and the panel fade start together here, so the fade fractions line up
            // with the progress bar.
            startTimer(0);
            showRoundImages();
            answered = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Records 40% of the round's budget, which is the 5-star boundary. Each value is truncated
     * down, so five such scores sum to at most 40% of the total and still earn 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) roundScores.put(currentRound, (int) (round1Time * 0.4));
                else if (currentRound == 2) roundScores.put(currentRound, (int) (round2Time * 0.4));
                else if (currentRound == 3) roundScores.put(currentRound, (int) (round3Time * 0.4));
                else if (currentRound == 4) roundScores.put(currentRound, (int) (round4Time * 0.4));
                else roundScores.put(currentRound, (int) (round5Time * 0.4));
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level56Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }

    }

    /**
     * Setting roundEnded makes any pending tick cancel itself, and the Timer is cancelled as well.
     * callback is cleared so the attach handlers can assign it again.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
            timer = null;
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
        // Takes the host as callback only when none is set; the Activity overload below does the
        // same for the older platform call.
        if (callback == null && context instanceof GameCallback) callback = (GameCallback) context;
    }


    /**
     * Handles taps on the cards and on the root view. After a round has ended, a tap opens the
     * failed screen only once inputEnabled is set; after a success, advanceRules has cleared it,
     * so taps are ignored until startTimer reopens the round. During a round only the first tap on
     * a card counts.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;
            if (roundEnded) {
                if (inputEnabled) showFailedScreen();
                return;
            }
            if (!(view instanceof RImageView)) return;
            if (answered) return;
            answered = true;
            boolean match = ((RImageView) view).getBackgroundImageRes() == correctImageRes;

            if (match) {
                timer.cancel();
                roundEnded = true;
                // The score is the tick count at the moment of the tap, so a faster answer gets a
                // lower score.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                // Stops the countdown so the Timer does not also report a timeout for this round.
                timer.cancel();
                animatingWrong();
            }


        } catch (Throwable t) {
            Logger.reportException(t, "Level5Fragment onClick", true);
            showFailedScreen();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and bound only once and is reused when the view is recreated; the
        // progress bar is reset every time.
        if (rootView == null) {
            initScores();
            levelNumber = 56;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level56, container, false);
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
        if (callback == null && activity instanceof GameCallback) callback = (GameCallback) activity;
    }
}
