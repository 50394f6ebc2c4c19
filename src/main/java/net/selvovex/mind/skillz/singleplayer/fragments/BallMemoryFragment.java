/*
 * Runs a five-round level in which fifteen Level101Layout views each get a fill percentage, and
 * the player must tap the one holding the round's extreme value before a tick timer runs out.
 * startRound calls prepareRound to advance currentRound and pick the texts and time limit, then
 * the callback shows the round message; nextRound, when invoked, calls animateBalls, which
 * shuffles the balls, assigns values, records correctBall and starts the timer. onClick ends the
 * round on any ball tap. A correct tap stores the elapsed ticks as the round score and either
 * moves on or finishes with stars. A wrong tap or a timeout shows wrong feedback, then a prompt
 * whose next tap opens the failed screen. The timer thread and the UI thread share roundEnded,
 * currentRound and elapsedTicks.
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
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class BallMemoryFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * True only while the timer runs for a live round; onClick ignores ball taps otherwise, so
     * taps during the round message or after a result do nothing.
     */
    private boolean ballsTappable;
    private TextView tapToContinueTextView;
    /**
     * Fifteen ball views bound once in bindViews; correctBall is set by animateBalls to the ball
     * the current round asks for and is painted green when the round is lost.
     */
    private Level101Layout ball1, ball2, ball3, ball4, ball5,
            ball6, ball7, ball8, ball9, ball10,
            ball11, ball12, ball13, ball14, ball15,
            correctBall;
    /**
     * timedOut tells showFailedScreen which message to use; showContinuePrompt turns the next tap
     * after a lost round into a request for the failed screen.
     */
    private boolean timedOut, showContinuePrompt;
    /**
     * The fifteen balls in a list that animateBalls shuffles in place each round, so list
     * position, not view id, decides which ball gets which value.
     */
    private List<Level101Layout> ballList;
    /**
     * At most one live timer: startProgressTimer cancels the previous one before scheduling, and
     * onRelease cancels it.
     */
    private Timer progressTimer;
    /**
     * Round limits are milliseconds divided by tickInterval, so maxTime, elapsedTicks, the
     * progress bar and stored scores are all counted in ticks; integer division drops any
     * remainder.
     */
    private final int round1Duration = 14000 / tickInterval;
    private final int round2Duration = 15000 / tickInterval;
    private final int round3Duration = 20000 / tickInterval;
    private final int round4Duration = 22000 / tickInterval;
    private final int round5Duration = 22000 / tickInterval;

    public BallMemoryFragment() {
    }

    /**
     * Starts the countdown for a round at alreadyPassedTime ticks. Each tick, on the timer's
     * thread, bumps elapsedTicks and the progress bar, and the task stops itself once the round
     * has ended or the level is stopped. When elapsedTicks reaches maxTime the bar is emptied and
     * the timeout is handed to the UI thread.
     */
    private void startProgressTimer(final int alreadyPassedTime) {
        ballsTappable = true;
        elapsedTicks = alreadyPassedTime;
        // Captures the round number so a timeout that reaches the UI thread after the player has
        // already moved to another round is ignored.
        final int round = currentRound;
        progressBar.setMax(maxTime);
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        // Fixed-rate scheduling with zero delay, so the first tick runs at once and elapsedTicks
        // is 1 right after the timer starts from 0.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // Checked again because a tap on the UI thread can end the round between the
                    // first check and this point.
                    if (roundEnded) {
                        return;
                    }
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Both checks run on the UI thread, where onClick also runs, so a
                                // tap that ended this round or started the next one before this
                                // runnable ran suppresses the timeout.
                                if (!roundEnded && round == currentRound) {
                                    timedOut = true;
                                    showWrongFeedback();
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Slides the tap-to-continue text out to the left after a 1200 ms offset and clears its text
     * when the slide finishes; the activity checks skip the work once the fragment is detached.
     */
    private void hideTapToContinue() {
        if (getActivity() == null) {
            return;
        }
        try {
            Animation slideOut = AnimationFactory.slideOutToLeft();
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        if (getActivity() != null) {
                            tapToContinueTextView.setText("");
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "viewTapToContinue.setText extAnim onAnimationEnd");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            slideOut.setStartOffset(1200);
            tapToContinueTextView.startAnimation(slideOut);
        } catch (Throwable t) {
            Logger.logException(t, "AnimateTapToContinue in Level1Fragment");
        }
    }

    /**
     * Ends the round as lost, whether from a wrong tap or a timeout: it hides the bar, blocks
     * further ball taps, marks the correct ball green and shows wrongView. When the bounce
     * finishes, the tap-to-continue prompt is posted and showContinuePrompt is set, so the next
     * tap routed to onClick opens the failed screen.
     */
    private void showWrongFeedback() {
        try {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            ballsTappable = false;
            // roundEnded must be set here so the timer task stops at its next tick and onClick
            // switches to its ended-round branch.
            roundEnded = true;
            correctBall.setBackgroundColor(ColorUtils.greenBg);
            Animation wrongAnimation = AnimationFactory.createWrongAnimation();
            wrongAnimation.setStartOffset(1000);
            wrongAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (showContinuePrompt) {
                        hideTapToContinue();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            wrongView.setVisibility(View.VISIBLE);
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                        // If the fragment lost its activity meanwhile, the prompt flag stays
                        // false, so a later tap cannot open the failed screen for a detached
                        // fragment.
                        if (getActivity() == null) {
                            showContinuePrompt = false;
                            return;
                        }
                        showContinuePrompt = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level101Fragment");
        }
    }

    /**
     * Looks up the fifteen ball views, collects them in order into ballList, and registers this
     * fragment as click listener on every direct child of linearLayout1, which is how ball taps
     * reach onClick. It also binds the progress bar, the wrong marker and the tap-to-continue
     * text, and creates the Random instance.
     */
    private void bindViews() {
        ball1 = ((Level101Layout) rootView.findViewById(R.id.ball1));
        ball2 = ((Level101Layout) rootView.findViewById(R.id.ball2));
        ball3 = ((Level101Layout) rootView.findViewById(R.id.ball3));
        ball4 = ((Level101Layout) rootView.findViewById(R.id.ball4));
        ball5 = ((Level101Layout) rootView.findViewById(R.id.ball5));
        ball6 = ((Level101Layout) rootView.findViewById(R.id.ball6));
        ball7 = ((Level101Layout) rootView.findViewById(R.id.ball7));
        ball8 = ((Level101Layout) rootView.findViewById(R.id.ball8));
        ball9 = ((Level101Layout) rootView.findViewById(R.id.ball9));
        ball10 = ((Level101Layout) rootView.findViewById(R.id.ball10));
        ball11 = ((Level101Layout) rootView.findViewById(R.id.ball11));
        ball12 = ((Level101Layout) rootView.findViewById(R.id.ball12));
        ball13 = ((Level101Layout) rootView.findViewById(R.id.ball13));
        ball14 = ((Level101Layout) rootView.findViewById(R.id.ball14));
        ball15 = ((Level101Layout) rootView.findViewById(R.id.ball15));
        ballList = new ArrayList<>();
        ballList.add(ball1);
        ballList.add(ball2);
        ballList.add(ball3);
        ballList.add(ball4);
        ballList.add(ball5);
        ballList.add(ball6);
        ballList.add(ball7);
        ballList.add(ball8);
        ballList.add(ball9);
        ballList.add(ball10);
        ballList.add(ball11);
        ballList.add(ball12);
        ballList.add(ball13);
        ballList.add(ball14);
        ballList.add(ball15);
        int remainingHeight = AppPreferences.getScreenHeight() - getResources().getDimensionPixelSize(R.dimen
                .progress_bar_height);
        int itemHeight;
        int totalAvailableHeight = remainingHeight;
        int itemsInColumn = 17;
        itemHeight = totalAvailableHeight / itemsInColumn;
        LinearLayout ballContainer = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        // Only direct children get the listener; onClick later ignores anything that is not a
        // Level101Layout.
        for (int i = 0; i < ballContainer.getChildCount(); i++) {
            ballContainer.getChildAt(i).setOnClickListener(this);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Advances to the next round and resets per-round state; it must run before animateBalls
     * because maxTime, which the timer reads, is chosen here. Any round count above 4 takes the
     * last branch and gets the round-5 settings.
     */
    private void prepareRound() {
        // Clears the green and red marks left on the balls by the previous round before the new
        // one is shown.
        resetBallStates();
        currentRound++;
        timedOut = false;
        showContinuePrompt = false;
        roundEnded = false;
        ballsTappable = false;
        // Odd rounds use rule text 1 and even rounds rule text 2, following the same alternation
        // as animateBalls, where the correct ball holds the highest value in odd rounds and the
        // lowest in even rounds.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level316_rule_1);
            maxTime = round1Duration;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level316_rule_2);
            maxTime = round2Duration;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level316_rule_1);
            maxTime = round3Duration;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level316_rule_2);
            maxTime = round4Duration;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level316_rule_1);
            maxTime = round5Duration;
        }
        tapToContinueTextView.setText("");
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    /**
     * Builds the failed screen texts and hands them to the callback. A timeout shows the time-up
     * message and clears timedOut, so a wrong tap in a retried round shows the normal failure
     * text.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level101_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level61Fragment setFailedScreen");
        }
    }

    /**
     * A blocked pause is reported through the same failed screen, with its own message and no
     * tap-to-continue text.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string
                        .failed_level_cannot_be_paused),
                "", getRoundText());
    }

    /**
     * Stars come from the total ticks taken over all five rounds compared with the sum of the
     * round limits, so the faster the player, the more stars. Below 57% of the maximum gives 5,
     * below 69% gives 4, below 77% gives 3, below 89% gives 2, and anything else keeps 1. For
     * example, if every round scored 56% of its limit, as passRoundWithMaximum records, the total
     * is at most 56% of the maximum and earns 5 stars.
     */
    @Override
    public void calculateStars() {
        int maxScore = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        // Reads the scores stored under round keys 1 to 5; in onClick this runs after the final
        // round's correct tap, when each of those rounds has stored a score.
        int userScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) +
                roundScores.get(5);
        starCount = 1;
        if (userScore < (maxScore * .57)) {
            starCount = 5;
        } else if (userScore < (maxScore * .69)) {
            starCount = 4;
        } else if (userScore < (maxScore * .77)) {
            starCount = 3;
        } else if (userScore < (maxScore * .89)) {
            starCount = 2;
        }
    }

    /**
     * Replays the current round when tryAgain is true, otherwise restarts at round 1; the
     * decrement offsets the increment in prepareRound. For example, failing round 3 with tryAgain
     * sets currentRound to 2, and prepareRound brings it back to 3.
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
     * Prepares the next round and asks the callback to show its message after delay; the balls are
     * filled and timed only when nextRound runs.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        animateBalls();
    }

    /**
     * Records the current round as passed with 56% of its limit in ticks, truncated to an int,
     * which keeps the score just under the 57% five-star threshold in calculateStars. Does nothing
     * if scores are not set up.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }
            if (currentRound == 1) {
                roundScores.put(currentRound, (int) (round1Duration * .56));
            } else if (currentRound == 2) {
                roundScores.put(currentRound, (int) (round2Duration * .56));
            } else if (currentRound == 3) {
                roundScores.put(currentRound, (int) (round3Duration * .56));
            } else if (currentRound == 4) {
                roundScores.put(currentRound, (int) (round4Duration * .56));
            } else {
                roundScores.put(currentRound, (int) (round4Duration * .56));
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level101Fragment");
            } catch (Throwable x) {
                Logger.logException(x, "Exception in passRoundWithMaximum in Level101Fragment");
            }
        }
    }

    /**
     * Drops the views and the callback and stops the timer; roundEnded is set before cancelling,
     * so any later tick of the task cancels itself instead of touching the released views.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
    }

    /**
     * Shuffles ballList, gives each position a fixed percentage for the current round and records
     * correctBall, then shows every ball and starts the timer from zero. Because the list is
     * shuffled first, the same value table lands on different views each round. The correct ball
     * sits at index 14 with the round's highest value in rounds 1, 3 and 5, or at index 0 with the
     * lowest value in rounds 2 and 4. Its rivals can be close, such as .86 against .79 in round 3.
     */
    private void animateBalls() {
        try {
            List<Level101Layout> ballList = new ArrayList<>();
            ballList.add(ball1);
            ballList.add(ball2);
            ballList.add(ball3);
            ballList.add(ball4);
            ballList.add(ball5);
            ballList.add(ball6);
            ballList.add(ball7);
            ballList.add(ball8);
            ballList.add(ball9);
            ballList.add(ball10);
            ballList.add(ball11);
            ballList.add(ball12);
            ballList.add(ball13);
            ballList.add(ball14);
            ballList.add(ball15);
            Collections.shuffle(this.ballList);
            // Returns after the shuffle but before any view change if the fragment is no longer
            // attached.
            if (!isAdded()) {
                return;
            }
            if (currentRound == 1) {
                this.ballList.get(0).setPercentage(.4f);
                this.ballList.get(1).setPercentage(.43f);
                this.ballList.get(2).setPercentage(.46f);
                this.ballList.get(3).setPercentage(.49f);
                this.ballList.get(4).setPercentage(.52f);
                this.ballList.get(5).setPercentage(.55f);
                this.ballList.get(6).setPercentage(.58f);
                this.ballList.get(7).setPercentage(.6f);
                this.ballList.get(8).setPercentage(.6f);
                this.ballList.get(9).setPercentage(.6f);
                this.ballList.get(10).setPercentage(.62f);
                this.ballList.get(11).setPercentage(.42f);
                this.ballList.get(12).setPercentage(.47f);
                this.ballList.get(13).setPercentage(.48f);
                this.ballList.get(14).setPercentage(.73f);
                correctBall = this.ballList.get(14);
            } else if (currentRound == 2) {
                this.ballList.get(0).setPercentage(.3f);
                this.ballList.get(1).setPercentage(.35f);
                this.ballList.get(2).setPercentage(.38f);
                this.ballList.get(3).setPercentage(.4f);
                this.ballList.get(4).setPercentage(.41f);
                this.ballList.get(5).setPercentage(.42f);
                this.ballList.get(6).setPercentage(.43f);
                this.ballList.get(7).setPercentage(.44f);
                this.ballList.get(8).setPercentage(.45f);
                this.ballList.get(9).setPercentage(.46f);
                this.ballList.get(10).setPercentage(.47f);
                this.ballList.get(11).setPercentage(.39f);
                this.ballList.get(12).setPercentage(.41f);
                this.ballList.get(13).setPercentage(.42f);
                this.ballList.get(14).setPercentage(.43f);
                correctBall = this.ballList.get(0);
            } else if (currentRound == 3) {
                this.ballList.get(0).setPercentage(.7f);
                this.ballList.get(1).setPercentage(.71f);
                this.ballList.get(2).setPercentage(.72f);
                this.ballList.get(3).setPercentage(.73f);
                this.ballList.get(4).setPercentage(.74f);
                this.ballList.get(5).setPercentage(.75f);
                this.ballList.get(6).setPercentage(.76f);
                this.ballList.get(7).setPercentage(.77f);
                this.ballList.get(8).setPercentage(.78f);
                this.ballList.get(9).setPercentage(.79f);
                this.ballList.get(10).setPercentage(.725f);
                this.ballList.get(11).setPercentage(.735f);
                this.ballList.get(12).setPercentage(.745f);
                this.ballList.get(13).setPercentage(.755f);
                this.ballList.get(14).setPercentage(.86f);
                correctBall = this.ballList.get(14);
            } else if (currentRound == 4) {
                this.ballList.get(0).setPercentage(.11f);
                this.ballList.get(1).setPercentage(.125f);
                this.ballList.get(2).setPercentage(.13f);
                this.ballList.get(3).setPercentage(.13f);
                this.ballList.get(4).setPercentage(.14f);
                this.ballList.get(5).setPercentage(.15f);
                this.ballList.get(6).setPercentage(.15f);
                this.ballList.get(7).setPercentage(.15f);
                this.ballList.get(8).setPercentage(.14f);
                this.ballList.get(9).setPercentage(.14f);
                this.ballList.get(10).setPercentage(.13f);
                this.ballList.get(11).setPercentage(.125f);
                this.ballList.get(12).setPercentage(.135f);
                this.ballList.get(13).setPercentage(.145f);
                this.ballList.get(14).setPercentage(.155f);
                correctBall = this.ballList.get(0);
            } else {
                this.ballList.get(0).setPercentage(.74f);
                this.ballList.get(1).setPercentage(.71f);
                this.ballList.get(2).setPercentage(.72f);
                this.ballList.get(3).setPercentage(.73f);
                this.ballList.get(4).setPercentage(.74f);
                this.ballList.get(5).setPercentage(.75f);
                this.ballList.get(6).setPercentage(.76f);
                this.ballList.get(7).setPercentage(.77f);
                this.ballList.get(8).setPercentage(.82f);
                this.ballList.get(9).setPercentage(.88f);
                this.ballList.get(10).setPercentage(.86f);
                this.ballList.get(11).setPercentage(.87f);
                this.ballList.get(12).setPercentage(.86f);
                this.ballList.get(13).setPercentage(.85f);
                this.ballList.get(14).setPercentage(.9f);
                correctBall = this.ballList.get(14);
            }
            for (int i = 0; i < this.ballList.size(); i++) {
                Level101Layout item = this.ballList.get(i);
                item.setVisibility(View.VISIBLE);

                // invalidate works on the UI thread and postInvalidate from any thread, so a
                // redraw is requested whichever thread runs this.
                item.invalidate();
                item.postInvalidate();
            }
            startProgressTimer(0);
        } catch (Throwable t) {
            Logger.logException(t, "Level101Fragment startAnimatingBalls");
        }
    }

    /**
     * Older attach hook. Together with onAttach(Context), the null check means the first hook to
     * run sets callback and the other leaves it alone, and a callback assigned before attaching is
     * kept too.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Use the host as callback when it implements the callback interface
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * With the round over, a tap matters only while showContinuePrompt is set, and then opens the
     * failed screen once, since the flag is cleared first. During a round, taps made before the
     * timer starts, taps on background_layout and taps on views other than balls are ignored. A
     * ball tap cancels the timer and ends the round, right or wrong.
     */
    @Override
    public void onClick(View v) {
        if (this.roundEnded) {
            if (showContinuePrompt) {
                showContinuePrompt = false;
                showFailedScreen();
            }
        } else {
            if (!ballsTappable) {
                return;
            }
            if (v.getId() == R.id.background_layout) {
                return;
            }
            if (v instanceof Level101Layout) {
                Level101Layout viewTapped = (Level101Layout) v;
                //roundEnded means that the round is over. Either failed or passed.
                if (progressTimer != null) {
                    progressTimer.cancel();
                }
                roundEnded = true;
                // Compared by id. The correct ball's elapsedTicks become the round score, so a
                // quicker tap gives a lower score and more stars.
                if (correctBall != null && viewTapped.getId() == correctBall.getId()) {
                    roundScores.put(currentRound, elapsedTicks);
                    // After the last round, stars are computed and the success screen shown;
                    // otherwise the next round starts at once, without the wrong-feedback and
                    // continue flow.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    Logger.logTrace("onClick1");
                    viewTapped.setBackgroundColor(ColorUtils.redBg);
                    showWrongFeedback();
                }
            }
        }
    }

    /**
     * Inflates and binds the layout only on the first call and reuses rootView later, so scores,
     * level number and round count are set up once per instance. The progress bar reset and
     * handleExtra run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 316;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level316, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Clears the green or red marks and any running animation left on the balls by the previous
     * round; it needs ballList, so bindViews must have run first.
     */
    public void resetBallStates() {
        for (LinearLayout ball : ballList) {
            ball.setBackgroundColor(Color.TRANSPARENT);
            ball.clearAnimation();
        }
    }

    /**
     * Newer attach hook, with the same rule as onAttach(Activity): the host becomes the callback
     * only if none is set yet.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Use the host as callback when it implements the callback interface
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }
}
