/*
 * Runs a three-round timed puzzle on a 13-by-7 grid of 91 toggle circles: each round sets target
 * counts for black, grey and other cards, deals every card a random state, and the player changes
 * cards until the counts match. setupRound picks the targets and message texts, and startRound
 * shows them through the GameCallback. nextRound deals the board and starts a fixed-rate Timer
 * that advances elapsedTicks and the progress bar. onColorChanged recounts the grid after each
 * change: a match stores the tick count as the round score, while a timeout shows the actual and
 * target counts. The roundEnded and elapsedTicks fields link the timer thread to the UI callbacks.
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
import net.selvovex.mind.skillz.rcomponents.ToggleCircleImageView;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;

public class Level146Fragment extends BaseLevelFragment implements ToggleCircleImageView.OnColorChangedListener{

    private ArrayList<ToggleCircleImageView> cards;
    private Timer roundTimer;
    /**
     * Target counts for the current round; they always sum to cards.size(), 91, because emptyCount
     * is derived as the remainder.
     */
    private int goodCount, pairCount, emptyCount;

    /**
     * Limits are in ticks, milliseconds divided by tickInterval (the Timer period), so rounds
     * allow about 40, 45 and 46.5 seconds.
     */
    private final int timeLimitRound1 = 40000 / tickInterval;
    private final int timeLimitRound2 = 45000 / tickInterval;
    private final int timeLimitRound3 = 46500 / tickInterval;
    private final Map<Integer, Integer> cardKinds;


    public Level146Fragment() {
        cardKinds = new HashMap<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both overloads may run, so the callback is taken from the host only if none is set yet
        // and the host implements GameCallback.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Views are built only once; later calls return the cached rootView and only reset the
        // progress bar.
        if (rootView == null) {


            initScores();
            levelNumber = 231;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level146, container, false);
            buildBoard();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }


    private void buildBoard() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        LinearLayout wrapper = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        // Capacity 91 matches the 13 rows of 7 cards built below, and nextRound indexes exactly 91
        // entries.
        cards = new ArrayList<>(91);
        int text_size = getResources().getDimensionPixelSize(R.dimen.level15_card_text_size);

        int backgroundColor = ColorUtils.getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity context = getActivity();
        // 13 rows of 7 cards each
        for (int i = 0; i < 13; i++) {
            LinearLayout.LayoutParams rowParams;
            LinearLayout rowLayout = new LinearLayout(context);
            // Weight 1 with MATCH_PARENT shares each row and each card equally.
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);
            for (int j = 0; j < 7; j++) {
                ToggleCircleImageView imageView = new ToggleCircleImageView(context);
                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                imageParams.weight = 1;
                imageParams.setMargins(margin, margin, margin, margin);
                imageView.setClickable(true);
                imageView.setLayoutParams(imageParams);
                imageView.setBackgroundColor(backgroundColor);
                // Every card reports changes to onColorChanged, which recounts the whole grid.
                imageView.setListener(this);
                cards.add(imageView);
                rowLayout.addView(imageView);
            }
            wrapper.addView(rowLayout);
        }

    }

    private void setupRound() {
        // Incrementing first is what restartRound relies on when it decrements or zeroes
        // currentRound before calling startRound.
        currentRound++;
        if (currentRound == 1) {
            goodCount = 0;
            // Round 1 has no black targets; e.g. pairCount 25 leaves emptyCount 91 - 0 - 25 = 66.
            pairCount = RandomUtils.nextIntInRange(20, 30);
            emptyCount = cards.size() - goodCount - pairCount;

            headerText = getLevelTitle();
            ruleText = String.format(getString(R.string.level146_rule_1), String.valueOf(pairCount), String.valueOf(emptyCount));
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound1;
        } else if (currentRound == 2) {
            // E.g. goodCount 17 and pairCount 18 give emptyCount 91 - 17 - 18 = 56.
            goodCount = RandomUtils.nextIntInRange(15, 20);
            pairCount = RandomUtils.nextIntInRange(15, 20);
            emptyCount = cards.size() - goodCount - pairCount;

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level146_rule_2), String.valueOf(emptyCount), String.valueOf(pairCount), String.valueOf(goodCount));
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound2;
        } else if (currentRound == 3) {
            // E.g. 22 and 23 give 46; rule_3 receives the counts in good, pair, empty order,
            // unlike rule_2.
            goodCount = RandomUtils.nextIntInRange(20, 25);
            pairCount = RandomUtils.nextIntInRange(20, 25);
            emptyCount = cards.size() - goodCount - pairCount;

            headerText = getString(R.string.success_congrats);
            ruleText = String.format(getString(R.string.level146_rule_3), String.valueOf(goodCount), String.valueOf(pairCount), String.valueOf(emptyCount));
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound3;
        }
        roundText = getRoundText();
    }

    private void showFailure() {
        try {
            if (!isAdded()) return;

            // Tallies the board as it stands at timeout, with the same precedence as
            // onColorChanged: black first, then grey, anything else empty.
            int empty = 0;
            int pair = 0;
            int good = 0;
            for (ToggleCircleImageView card : cards) {

                if (card.isBlack()) {
                    good++;
                    continue;
                }
                if (card.isGrey()) {
                    pair++;
                } else {
                    empty++;
                }
            }
            // Arguments are actual pair, empty and good counts, then the targets in that same
            // order.
            ruleText = String.format(getString(R.string.level146_rule_failed), String.valueOf(pair), String.valueOf(empty), String.valueOf(good), String.valueOf(pairCount), String.valueOf(emptyCount), String.valueOf(goodCount));
            callback.showFailed(getString(R.string.time_is_up), ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level99Fragment setFailedScreen");
        }
    }


    private void startTimer(int startTime) {
        // startTime lets a resumed round continue from its saved tick; nextRound passes 0.
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        // Cancelling any earlier Timer keeps a single ticking task, so ticks are never counted
        // twice.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread and stops itself once a round is solved,
                // released or stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Forces the bar back to empty on timeout.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        // The failure screen must be built on the main thread; roundEnded is
                        // checked again there because a correct answer may land between this tick
                        // and the posted Runnable.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) showFailure();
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
        // Restarts ticking from the saved elapsedTicks so the round clock resumes rather than
        // resets.
        startTimer(elapsedTicks);
    }



    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended also makes a still-scheduled TimerTask cancel itself on its next
        // run.
        roundEnded = true;
        try{
            if (roundTimer != null) roundTimer.cancel();
        }
        catch(Throwable ignored){}
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // elapsedTicks is kept, so startTimer can later resume from it.
        if (roundTimer != null) roundTimer.cancel();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound increments currentRound, so the tryAgain path replays the same round and
                // the reset path starts over at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            // Clearing roundEnded lets the next timer tick instead of cancelling itself.
            roundEnded = false;
            startRound();

        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();

        // Only shows the rules; dealing cards and starting the clock happen in nextRound.
        callback.showMessage(headerText, ruleText
                , tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        cardKinds.clear();
        cardKinds.put(0, 0);
        cardKinds.put(1, 0);
        cardKinds.put(2, 0);

        List<Integer> idx = new ArrayList<>();
        idx.add(0);
        idx.add(1);
        idx.add(2);

        // Each card gets a state drawn at random from idx, so the dealt mix ignores the targets
        // and the player must change cards to reach them.
        for (int i = 0; i < 91; i++) {
            ToggleCircleImageView card = cards.get(i);
            card.setColorState(idx.get(RandomUtils.nextInt(3)), false);
        }
        roundEnded = false;
        // The clock starts at tick 0 only after the whole board is dealt.
        startTimer(0);
    }

    @Override
    public void onColorChanged(int color) {
        // Recounts every card on each change; black takes precedence over grey, as in showFailure.
        int good = 0, pair = 0, empty = 0;

        for (ToggleCircleImageView card : cards) {
            if (card.isBlack()) good++;
            else if (card.isGrey()) pair++;
            else empty++;
            // stop as soon as any count exceeds its target
            if (good > this.goodCount || pair > this.pairCount || empty > this.emptyCount) return;
        }
        // Since targets sum to 91, all three match only for a solved layout; e.g. targets 17/18/56
        // need 17 black, 18 grey and 56 other cards.
        if (good == goodCount && pair == pairCount && empty == emptyCount) {
            // The score is the tick count at solve time, so lower totals earn more stars.
            roundScores.put(currentRound, elapsedTicks);
            roundEnded = true;
            roundTimer.cancel();
            // After the last round stars are computed; otherwise startRound shows the next rules,
            // and the board is redealt only when nextRound runs.
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getBeFasterMessage(), starCount);
            } else {
                startRound();
            }
        }
    }

    @Override
    public void calculateStars() {
        // Stars compare total ticks over all rounds with the summed limits, about 131.5 seconds of
        // ticks: under 75% (about 98.6 s) gives 5, under 83% 4, under 89% 3, under 94% 2,
        // otherwise 1.
        int maxTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        // Needs scores stored for rounds 1 to 3; a missing entry fails when unboxed to int.
        int time = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);


        starCount = 1;
        if (time < 0.75 * maxTime) {
            starCount = 5;
        } else if (time < 0.83 * maxTime) {
            starCount = 4;
        } else if (time < 0.89 * maxTime) {
            starCount = 3;
        } else if (time < 0.94 * maxTime) {
            starCount = 2;
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // 0.74 of the limit sits just under the 0.75 band, so rounds passed this way
                    // together still earn 5 stars; e.g. a 400-tick limit stores 296.
                    roundScores.put(currentRound, (int) (0.74 * timeLimitRound1));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (0.74 * timeLimitRound2));
                } else {
                    roundScores.put(currentRound, (int) (0.74 * timeLimitRound3));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level99Fragment");
        }
    }


}
