/*
 * Runs a three-round timed counting level: each round shows a top and a bottom picture, and the
 * player sets a number with the plus and minus buttons and confirms with OK. startRound advances
 * the round and shows its intro message; nextRound picks a random item and starts a Timer that
 * counts ticks off the UI thread. A correct answer stores the elapsed ticks as the round score and
 * either starts the next round or, after the last round, computes stars. A wrong answer or a
 * timeout swaps in hint pictures, and a later tap shows the failure screen. The flags roundEnded,
 * answerLocked and timedOut are shared between the timer thread, touch handling and these
 * callbacks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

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

public class TimedCountFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Candidate items for round 1; nextRound shuffles the list in place and takes its first entry.
     */
    private List<RoundItem> round1Items;

    private List<RoundItem> round2Items;

    private List<RoundItem> round3Items;

    /**
     * Item of the running round, set by nextRound and read when checking the answer, showing hints
     * and building the failure message.
     */
    private RoundItem currentItem;

    /**
     * Ticking timer of the current round; startTimer cancels any previous one before replacing it,
     * and onRelease cancels it for good.
     */
    private Timer timer;

    private AppCompatImageView topImage;

    private AppCompatImageView bottomImage;

    /**
     * Round length in ticks rather than milliseconds: 30 seconds divided by the tick interval,
     * truncated by integer division. It becomes maxTime and the progress bar maximum.
     */
    private final int round1Time = 30000 / tickInterval;

    private final int round2Time = 30000 / tickInterval;

    private final int round3Time = 30000 / tickInterval;

    private TextView tapToContinueTextView;

    /**
     * Set by the first OK evaluation, so further OK taps are ignored until a new round resets it.
     */
    private boolean answerLocked;

    /**
     * Gates the tap that leads from a wrong answer to the failure screen; it only becomes true
     * after the wrong animation finishes with an activity present.
     */
    private boolean canTapContinue;

    private TextView countText;

    /**
     * Picks the time-up failure message instead of the correct-versus-yours message; set only by
     * the timer's UI-thread callback.
     */
    private boolean timedOut;

    public TimedCountFragment() {
    }

    /**
     * Shared end of a wrong OK answer and of a timeout: swaps in the hint pictures and raises the
     * wrong overlay to the front. Once the animation ends, it calls postTapToContinue with no
     * delay and allows the continue tap only if an activity is present.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;
            wrongView.bringToFront();
            // Ending the round here makes the timer task cancel itself on its next tick and routes
            // later clicks to the continue path in onClick.
            roundEnded = true;
            topImage.setImageResource(currentItem.topHintRes);
            bottomImage.setImageResource(currentItem.bottomHintRes);
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);
                        Activity activity = getActivity();
                        if (null == activity) {
                            canTapContinue = false;
                        } else {
                            canTapContinue = true;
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

    private void initViews() {
        // Runs once per created root view. It wires the OK card as a click target and the plus and
        // minus buttons through one shared hold-to-repeat touch listener, which calls onClick
        // itself.
        wrongView = rootView.findViewById(R.id.viewWrong);

        countText = rootView.findViewById(R.id.counts_text_view);
        countText.setTypeface(AppPreferences.font, Typeface.BOLD);

        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
        View.OnTouchListener touchListener = new RepeatTouchListener(this);
        rootView.findViewById(R.id.plus_button).setOnTouchListener(touchListener);
        rootView.findViewById(R.id.minus_button).setOnTouchListener(touchListener);

        // The last RoundItem argument is the count the player must enter for that item.
        round1Items = new ArrayList<>();
        round1Items.add(new RoundItem(
                R.drawable.ic_l60_round1_i1_top,
                R.drawable.ic_l60_round1_i1_bottom,
                R.drawable.ic_l60_round1_i1_top_hint,
                R.drawable.ic_l60_round1_i1_bottom_hint, 8));

        round1Items.add(new RoundItem(
                R.drawable.ic_l60_round1_i2_top,
                R.drawable.ic_l60_round1_i2_bottom,
                R.drawable.ic_l60_round1_i2_top_hint,
                R.drawable.ic_l60_round1_i2_bottom_hint, 7));

        round1Items.add(new RoundItem(
                R.drawable.ic_l60_round1_i3_top,
                R.drawable.ic_l60_round1_i3_bottom,
                R.drawable.ic_l60_round1_i3_top_hint,
                R.drawable.ic_l60_round1_i3_bottom_hint, 6));

        round2Items = new ArrayList<>();
        round2Items.add(new RoundItem(
                R.drawable.ic_l60_round2_i1_top,
                R.drawable.ic_l60_round2_i1_bottom,
                R.drawable.ic_l60_round2_i1_top_hint,
                R.drawable.ic_l60_round2_i1_bottom_hint, 6));

        round2Items.add(new RoundItem(
                R.drawable.ic_l60_round2_i2_top,
                R.drawable.ic_l60_round2_i2_bottom,
                R.drawable.ic_l60_round2_i2_top_hint,
                R.drawable.ic_l60_round2_i2_bottom_hint, 8));

        round2Items.add(new RoundItem(
                R.drawable.ic_l60_round2_i3_top,
                R.drawable.ic_l60_round2_i3_bottom,
                R.drawable.ic_l60_round2_i3_top_hint,
                R.drawable.ic_l60_round2_i3_bottom_hint, 6));

        round2Items.add(new RoundItem(
                R.drawable.ic_l60_round2_i4_top,
                R.drawable.ic_l60_round2_i4_bottom,
                R.drawable.ic_l60_round2_i4_top_hint,
                R.drawable.ic_l60_round2_i4_bottom_hint, 7));

        round3Items = new ArrayList<>();
        round3Items.add(new RoundItem(
                R.drawable.ic_l60_round3_i1_top,
                R.drawable.ic_l60_round3_i1_bottom,
                R.drawable.ic_l60_round3_i1_top_hint,
                R.drawable.ic_l60_round3_i1_bottom_hint, 7));

        round3Items.add(new RoundItem(
                R.drawable.ic_l60_round3_i2_top,
                R.drawable.ic_l60_round3_i2_bottom,
                R.drawable.ic_l60_round3_i2_top_hint,
                R.drawable.ic_l60_round3_i2_bottom_hint, 9));

        round3Items.add(new RoundItem(
                R.drawable.ic_l60_round3_i3_top,
                R.drawable.ic_l60_round3_i3_bottom,
                R.drawable.ic_l60_round3_i3_top_hint,
                R.drawable.ic_l60_round3_i3_bottom_hint, 9));

        topImage = rootView.findViewById(R.id.topImageView);
        bottomImage = rootView.findViewById(R.id.bottomImageView);

        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueTextView.setTypeface(AppPreferences.font);
    }


    /**
     * Shows the question pictures of currentItem; does nothing if the fragment is detached or has
     * no activity.
     */
    private void showNextItem() {
        try {
            if (!isAdded()) return;
            Activity activity = getActivity();
            if (null == activity) return;
            topImage.setImageResource(currentItem.topImageRes);
            bottomImage.setImageResource(currentItem.bottomImageRes);
        } catch (Throwable t) {
            Logger.logException(t, "Level57Fragment nextItem");
        }
    }

    /**
     * Moves to the next round and resets per-round state and texts. Round 1 uses the level title
     * as its header and later rounds a congratulation; any round past 2 gets round3Time.
     */
    private void prepareNextRules() {
        try {
            wrongView.setVisibility(View.INVISIBLE);
            timedOut = false;
            roundEnded = false;
            // Incremented here, so callers set currentRound one below the round they want started.
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            tapToContinueTextView.setText("");
            ruleText = getString(R.string.level60_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            if (currentRound == 1) {
                headerText = getLevelTitle();
                maxTime = round1Time;
            } else {
                if (currentRound == 2) {
                    headerText = getString(R.string.success_congrats);
                    maxTime = round2Time;
                } else {
                    headerText = getString(R.string.success_congrats);
                    maxTime = round3Time;
                }
            }
            roundText = getRoundText();
            answerLocked = false;
            canTapContinue = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level60Framgent nextRules()");
        }
    }

    /**
     * Reports the failure to the callback, with either the time-up text or the expected count next
     * to the player's entry.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                // Stays 0 when the counter text is not a number, so the message then shows 0 as
                // the player's answer.
                int answer  = 0;
                try {
                    answer = Integer.parseInt(countText.getText().toString());
                } catch (Throwable t) {}
                callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.correct_answer_your_answer_format), currentItem.answer, answer), "", getRoundText());
            }
            // Cleared so that a later wrong answer is not reported as a timeout.
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level60Fragment setFailedScreen");
        }
    }

    /**
     * Runs on a Timer background thread, not the UI thread. With an initial delay of 0, the first
     * tick runs at once, so elapsedTicks reaches startTicks + 1 immediately.
     */
    private void startTimer(final int startTicks) {
        answerLocked = false;
        roundEnded = false;
        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);
        // Captured so that a UI callback queued by this round's timer does nothing once a later
        // round has begun.
        final int timerRound = currentRound;
        // Only one timer may tick at a time, since an old one would keep raising elapsedTicks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops ticking once the round has ended or the level is stopped; both are checked
                // before each tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Timeout check: with maxTime 300 and startTicks 0, the 300th tick ends the round.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        // Without an activity there is no UI thread to post the timeout to, so the
                        // round just stops.
                        if (null == activity) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because an answer may have ended
                                // the round, or a new round may have begun, after this was posted.
                                if (!roundEnded && currentRound == timerRound) {
                                    timedOut = true;
                                    showWrongAnimation();
                                }
                            }
                        });
                    }
                }
            }
        }, 0L, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Maps the total ticks used across all rounds to 1–5 stars. Lower is better. With 300 ticks
     * per round the total is 900: 585 or under gives 5 stars, under 675 gives 4, under 765 gives 3,
     * under 810 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int totalTicks = round1Time + round2Time + round3Time;
        int ticksUsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (ticksUsed <= 0.65 * totalTicks) {
            starCount = 5;
        } else {
            if (ticksUsed < 0.75 * totalTicks) {
                starCount = 4;
            } else {
                if (ticksUsed < 0.85 * totalTicks) {
                    starCount = 3;
                } else {
                    if (ticksUsed < 0.9 * totalTicks) {
                        starCount = 2;
                    }
                }
            }
        }
    }

    /**
     * tryAgain replays the current round. Otherwise the level restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // startRound increments currentRound, so in round 2 a retry sets 1 and replays round
            // 2, while a full restart sets 0 and begins at round 1.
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
        prepareNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            Logger.logTrace("nextRound");
            if (currentRound == 1) {
                Collections.shuffle(round1Items);
                currentItem = round1Items.get(0);
            } else {
                if (currentRound == 2) {
                    Collections.shuffle(round2Items);
                    currentItem = round2Items.get(0);
                } else {
                    Collections.shuffle(round3Items);
                    currentItem = round3Items.get(0);
                }
            }
            canTapContinue = false;
            roundEnded = false;
            startTimer(0);
            showNextItem();
            answerLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (null == roundScores) return;
            else {
                if (currentRound == 1) roundScores.put(1, (int) (round1Time * 0.65));
                else if (currentRound == 2) roundScores.put(2, (int) (round2Time * 0.65));
                else if (currentRound == 3) roundScores.put(3, (int) (round3Time * 0.65));
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level60Fragment");
            }catch (Throwable t1){
                Logger.logException(t1, "Exception in passRoundWithMaximum in Level60Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (null != timer) {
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
        if (null == callback) {
            if (context instanceof GameCallback) callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;
            if (roundEnded) {
                if (canTapContinue) {
                    showFailedScreen();
                }
                return;
            }
            if (v.getId() == R.id.minus_button) {
                String text = countText.getText().toString();
                try {
                    int number = Integer.parseInt(text);
                    number--;
                    // The counter never goes below zero: minus on 0 leaves 0.
                    if (number >= 0) {
                        countText.setText(String.valueOf(number));
                    }
                } catch (Throwable t) {
                    // Text that is not a number resets the counter to 0; the plus branch does the
                    // same.
                    countText.setText(String.valueOf(0));
                }
                return;
            } else {
                if (v.getId() == R.id.plus_button) {
                    String text = countText.getText().toString();
                    try {
                        int number = Integer.parseInt(text);
                        number++;
                        countText.setText(String.valueOf(number));
                    } catch (Throwable t) {
                        countText.setText(String.valueOf(0));
                    }
                    return;
                }
            }
            if (v.getId() != R.id.ok_card_view) return;
            if (answerLocked) return;
            answerLocked = true;
            boolean correct = false;
            try {
                // An unparsable counter counts as a wrong answer.
                int answer = Integer.parseInt(countText.getText().toString());
                correct = answer == currentItem.answer;
            } catch (Throwable t) {
            }

            if (correct) {
                roundEnded = true;
                timer.cancel();
                // The score is the ticks spent on this round, so a faster answer scores lower,
                // which calculateStars rewards.
                roundScores.put(currentRound, elapsedTicks);
                // On the last round, stars are computed and success is shown; otherwise startRound
                // advances to the next round's intro.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                // answerLocked stays set, so OK is ignored until a new round resets it.
                timer.cancel();
                showWrongAnimation();
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level57Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across onCreateView calls, so initScores, the level data and the
        // views are set up only once, while the progress bar is reset every time.
        if (null == rootView) {
            initScores();
            levelNumber = 60;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level60, container, false);
            // A root click listener lets a tap anywhere serve as the continue tap after a wrong
            // answer.
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (null == callback) {
            if (activity instanceof GameCallback) callback = (GameCallback) activity;
        }
    }

    /**
     * Drawable ids of one question's pictures and of their hint versions shown after a wrong
     * answer, plus the expected count.
     */
    class RoundItem {
        public int topImageRes;
        public int bottomImageRes;
        public int topHintRes;
        public int bottomHintRes;
        public int answer;

        public RoundItem(int topImageRes, int bottomImageRes, int topHintRes, int bottomHintRes, int answer) {
            this.topImageRes = topImageRes;
            this.bottomImageRes = bottomImageRes;
            this.topHintRes = topHintRes;
            this.bottomHintRes = bottomHintRes;
            this.answer = answer;
        }
    }
}
