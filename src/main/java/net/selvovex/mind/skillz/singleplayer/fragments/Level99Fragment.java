/*
 * Runs a timed three-round level on a board of 40 two-tone circle cards, where the player changes
 * card colors until the board holds exactly the requested numbers of red, blue and remaining
 * cards. startRound sets the targets and time limit for the next round and shows its rule message.
 * nextRound then scatters random color states over the cards and starts a fixed-rate Timer whose
 * ticks advance the progress bar. Every color change triggers a full recount; an exact match
 * records the elapsed ticks as the round score and either starts the next round or, after round
 * three, turns the summed ticks into stars. If the tick count reaches the round limit first, a
 * failure screen listing current and target counts is posted to the UI thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RedBlueCircleImageView;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level99Fragment extends BaseLevelFragment implements RedBlueCircleImageView.OnColorChangedListener {

    /**
     * Round limits in ticks: the Timer period is tickInterval milliseconds, so 35000 /
     * tickInterval is the number of ticks in 35 seconds, with integer division dropping any
     * remainder.
     */
    private final int roundOneTime = 35000 / tickInterval;
    private final int roundTwoTime = 40000 / tickInterval;
    private final int roundThreeTime = 36500 / tickInterval;

    /**
     * Replaced on every startTimer call, and cancelled when a round is won, the level stops or the
     * fragment is released.
     */
    private Timer timer;
    /**
     * Holds the cards in row-major order, 8 rows of 5, as built by buildBoard; nextRound indexes 0
     * to 39 directly, so the list must keep that size.
     */
    private ArrayList<RedBlueCircleImageView> cards;
    private final Map<Integer, Integer> cardValues = new HashMap<Integer, Integer>();

    @Override
    public void onAttach(Context context) {
        // Takes the host as the GameCallback only while none is set, so whichever onAttach
        // overload runs first supplies it; a host that is not a GameCallback leaves callback null.
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its cards are built only on the first call; later calls reuse rootView and
        // only reset the progress bar and reapply the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 99;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level99, container, false);
            buildBoard();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Builds an 8 by 5 grid: each row is a horizontal LinearLayout with weight 1 inside the
     * vertical container, and each card has weight 1 in its row, so rows and cards share space
     * equally; every card reports color changes to this fragment.
     */
    private void buildBoard() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        cards = new ArrayList<>(40);
        final int textSizeDimensionId = R.dimen.level15_card_text_size;
        float textSize = getResources().getDimensionPixelSize(textSizeDimensionId);

        final int cardColor = ColorUtils.getColor(R.color.level1_card_background);
        final int marginDimens = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        LinearLayout layout;
        final Activity activity = getActivity();
        final int maxRows = 8;
        for (int j = 0; j < maxRows; j++) {
            layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1f;
            layout.setLayoutParams(layoutParams);

            for (int i = 0; i < 5; i++) {
                final RedBlueCircleImageView card = new RedBlueCircleImageView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1f;
                params.setMargins(marginDimens, marginDimens, marginDimens, marginDimens);

                card.setClickable(true);
                card.setLayoutParams(params);
                card.setBackgroundColor(cardColor);
                card.setListener(this);

                cards.add(card);
                layout.addView(card);
            }
            linearLayout.addView(layout);
        }
    }

    /**
     * Targets for the current round: firstCount red cards, secondCount blue cards and thirdCount
     * cards in neither color, compared against live counts in onColorChanged.
     */
    private int firstCount;
    private int secondCount;
    private int thirdCount;

    @Override
    public void startRound() {
        // prepareRound must run before nextRound, because it sets the maxTime that startTimer
        // reads for the bar and the time limit.
        prepareRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void prepareRound() {
        // currentRound advances here, which is why restartRound steps it back before calling
        // startRound to retry a round.
        currentRound++;
        if (currentRound == 1) {
            firstCount = 0;

            // Round one asks for no red cards; for example a blue target of 20 leaves thirdCount =
            // 40 - 0 - 20 = 20.
            secondCount = RandomUtils.nextIntInRange(15, 25);
            thirdCount = cards.size() - firstCount - secondCount;

            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level99_rule_1), String.valueOf(secondCount), String.valueOf(thirdCount));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundOneTime;
        } else if (currentRound == 2) {
            // For example 10 red and 12 blue leave thirdCount = 40 - 10 - 12 = 18.
            firstCount = RandomUtils.nextIntInRange(8, 15);
            secondCount = RandomUtils.nextIntInRange(8, 15);
            thirdCount = cards.size() - firstCount - secondCount;

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level99_rule_2), String.valueOf(thirdCount), String.valueOf(secondCount), String.valueOf(firstCount));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundTwoTime;
        } else if (currentRound == 3) {
            firstCount = RandomUtils.nextIntInRange(14, 18);
            secondCount = RandomUtils.nextIntInRange(14, 18);
            thirdCount = cards.size() - firstCount - secondCount;

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level99_rule_3), String.valueOf(firstCount), String.valueOf(secondCount), String.valueOf(thirdCount));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundThreeTime;
        }
        roundText = getRoundText();
    }

    @Override
    public void restartRound(final boolean tryAgain) {
        try {
            if (tryAgain) {
                // Decrementing cancels the increment prepareRound will make, so the same round
                // replays; resetting to 0 restarts from round one.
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

    @Override
    public void onColorChanged(int newColor) {
        // newColor is ignored; each change recounts all 40 cards.
        int redCount = 0;
        int blueCount = 0;
        int otherCount = 0;

        for (RedBlueCircleImageView card : cards) {
            if (card.isRed()) {
                redCount++;
            } else if (card.isBlue()) {
                blueCount++;
            } else {
                otherCount++;
            }

            // Stops as soon as any running count passes its target, since later cards can only
            // raise it; with firstCount 0, the first red card found ends the check.
            if (redCount > firstCount
                    || blueCount > secondCount
                    || otherCount > thirdCount) {
                return;
            }
        }

        // Both the counts and the targets sum to cards.size(), so an exact match on all three is
        // the win condition.
        if (redCount == firstCount
                && blueCount == secondCount
                && otherCount == thirdCount) {
            // The score is the tick count at the moment of success, so lower is better in
            // calculateStars.
            roundScores.put(currentRound, elapsedTicks);
            roundEnded = true;
            timer.cancel();
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        }
    }

    private void showFailedScreen() {
        try {
            // This runs from a Runnable posted to the UI thread, so the fragment may have been
            // detached by then, and getString needs it attached.
            if (!isAdded()) {
                return;
            }

            int redCount = 0;
            int blueCount = 0;
            int otherCount = 0;

            for (RedBlueCircleImageView card : cards) {
                if (card.isRed()) {
                    redCount++;
                } else if (card.isBlue()) {
                    blueCount++;
                } else {
                    otherCount++;
                }
            }

            // The current blue, other and red counts are followed by their targets in the same
            // order.
            ruleText = String.format(getString(R.string.level99_rule_failed),
                    String.valueOf(blueCount), String.valueOf(otherCount),
                    String.valueOf(redCount), String.valueOf(secondCount),
                    String.valueOf(thirdCount), String.valueOf(firstCount));

            callback.showFailed(getString(R.string.time_is_up), ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level99Fragment setFailedScreen");
        }
    }

    @Override
    public void nextRound() {
        cardValues.clear();
        cardValues.put(0, 0);
        cardValues.put(1, 0);
        cardValues.put(2, 0);

        List<Integer> availableColors = new ArrayList<>();
        availableColors.add(0);
        availableColors.add(1);
        availableColors.add(2);

        for (int i = 0; i < 40; i++) {
            // Each card gets state 0, 1 or 2, picked through RandomUtils.nextInt(3) as an index
            // into availableColors.
            cards.get(i).setColorState(availableColors.get(RandomUtils.nextInt(3)), false);
        }

        // Must be cleared before the timer starts, or the first tick would cancel the task.
        roundEnded = false;
        startTimer(0);
    }

    private void startTimer(final int initialTicks) {
        this.elapsedTicks = initialTicks;
        progressBar.setMax(maxTime);
        // Cancelling the previous Timer keeps a single task ticking, so resuming does not double
        // the tick rate.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Runs on the Timer's background thread with no initial delay, one tick every tickInterval
        // milliseconds.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // These flags let a win, a stop or onRelease end the task on its next tick even
                // when the Timer itself was not cancelled.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting the maximum to 1 and the progress to 1 then 0 leaves the bar
                        // empty after a timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        final Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a win handled in
                                    // between would have set roundEnded.
                                    if (!roundEnded) {
                                        showFailedScreen();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts the Timer from the saved tick count, so the round resumes rather than starting
        // over.
        startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        // Compares the summed winning ticks of rounds 1 to 3 with the summed limits: under 75%
        // gives 5 stars, under 83% 4, under 89% 3, under 94% 2, otherwise 1; with a 1000-tick
        // total limit, 800 ticks is below 830 but not 750, giving 4 stars.
        int maxTime = roundOneTime + roundTwoTime + roundThreeTime;
        // Needs a score stored for each of rounds 1, 2 and 3.
        int time = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (time < maxTime * 0.75) {
            starCount = 5;
        } else if (time < maxTime * 0.83) {
            starCount = 4;
        } else if (time < maxTime * 0.89) {
            starCount = 3;
        } else if (time < maxTime * 0.94) {
            starCount = 2;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Stores 74% of the round limit, just under the 75% five-star cut, so if every
                // round is passed this way the sum stays below 0.75 of the total and
                // calculateStars gives 5; any round other than 1 or 2 uses the round-three limit,
                // and nothing here ends the round or cancels the timer.
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (roundOneTime * 0.74));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (roundTwoTime * 0.74));
                } else {
                    roundScores.put(currentRound, (int) (roundThreeTime * 0.74));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level99Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded also makes an already running task stop itself on its next tick.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {
        }
    }
}
