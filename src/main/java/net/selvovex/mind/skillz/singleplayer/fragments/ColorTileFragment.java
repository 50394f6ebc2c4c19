/*
 * Runs a three-round level on a grid of forty color circles that the player must turn entirely to
 * one target color before a tick timer runs out. startRound sets the round's target color and tick
 * limit and shows the rule; nextRound deals shuffled non-target colors and starts the timer. Each
 * tile change calls onColorChanged, which ends the round only when every tile matches the target.
 * The timer runs on its own thread and reports a timeout through the UI thread; time spent per
 * round is stored in roundScores and turned into stars at the end.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.CircleColorTextView;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class ColorTileFragment extends BaseLevelFragment implements CircleColorTextView.OnColorChangedListener {

    /**
     * All forty tiles in row order; nextRound and onColorChanged both rely on exactly forty
     * entries.
     */
    private ArrayList<CircleColorTextView> tiles;
    /**
     * Color code the tiles must reach: 0, 1 or 2 for black, green or orange, matching the rule
     * text chosen in setupRound.
     */
    private int targetColor;//black, green, orange
    private Timer timer;
    /**
     * Round limits counted in timer ticks rather than milliseconds; with a 100 ms interval, for
     * example, 23000 ms becomes 230 ticks.
     */
    private final int firstRoundTime, secondRoundTime, thirdRoundTime;

    public ColorTileFragment() {
        firstRoundTime = 23000/tickInterval;
        secondRoundTime = 21000/tickInterval;
        thirdRoundTime = 20500/tickInterval;

        targetColor = 0;
    }

    /**
     * Creates the eight by five grid once per inflated view and registers this fragment as every
     * tile's color-change listener.
     */
    private void buildGrid() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        LinearLayout verticalLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        verticalLayout.setOrientation(LinearLayout.VERTICAL);

        tiles = new ArrayList<>(40);

        float textSize = getResources().getDimensionPixelSize(R.dimen.level15_card_text_size);
        int backgroundColor = ColorUtils.getColor(R.color.level1_card_background);


        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();


        // Eight rows of five tiles give the 40 tiles that nextRound fills. The weights split
        // height equally among rows and width equally among tiles.
        for (int i = 0; i < 8; i++) {
            LinearLayout horizontalLayout = new LinearLayout(activity);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            horizontalParams.weight = 1;

            horizontalLayout.setLayoutParams(horizontalParams);

            for (int j = 0; j < 5; j++) {
                CircleColorTextView illusion = new CircleColorTextView(activity);

                LinearLayout.LayoutParams illusionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                illusionParams.weight = 1;
                illusionParams.setMargins(margin, margin, margin, margin);

                illusion.setClickable(true);
                illusion.setLayoutParams(illusionParams);
                illusion.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                illusion.setBackgroundColor(backgroundColor);
                illusion.setGravity(Gravity.CENTER);
                illusion.setIncludeFontPadding(false);
                illusion.setListener(ColorTileFragment.this);

                tiles.add(illusion);
                horizontalLayout.addView(illusion);
            }

            verticalLayout.addView(horizontalLayout);
        }
    }

    /**
     * Advances the round and sets its target color and tick limit; rounds past 3 leave the
     * previous values in place.
     */
    private void setupRound() {
        currentRound++;
        if (currentRound == 1) {
            headerText = getLevelTitle();

            ruleText = String.format(getString(R.string.level26_rule_1), getString(R.string.level26_black_circles));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            targetColor = 0;
            maxTime = firstRoundTime;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);

            ruleText = String.format(getString(R.string.level26_rule_1), getString(R.string.level26_green_circles));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            targetColor = 1;
            maxTime = secondRoundTime;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);

            ruleText = String.format(getString(R.string.level26_rule_1), getString(R.string.level26_orange_circles));
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            targetColor = 2;
            maxTime = thirdRoundTime;
        }
        roundText = getRoundText();
    }


    /**
     * Shows the time-up failure unless the fragment has already been detached.
     */
    private void showTimeUpFailure() {
        try {
            if (!isAdded()) return;

            ruleText = getString(R.string.time_is_up);
            callback.showFailed(getString(R.string.you_failed_upper), ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level26Fragment setFailedScreen");
        }
    }

    /**
     * Starts counting from timeElapsed ticks, so a value other than zero resumes a round rather
     * than restarting it.
     */
    private void startTimer(int timeElapsed) {
        elapsedTicks = timeElapsed;
        progressBar.setMax(maxTime);

        /**
         * TASK TO EXECUTE IN TIMER
         */
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread every tickInterval ms starting immediately, and stops
                // itself once the round ends or the level stops.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // The limit is reached on the tick where the count equals maxTime; the progress
                // bar is then emptied.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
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
                                    // Checked again on the UI thread because the last tile may
                                    // have been changed between scheduling and running this.
                                    if (!roundEnded) {
                                        showTimeUpFailure();
                                    }

                                }
                            });
                        }
                    }
                }
            }
        };

        // Any earlier timer is stopped first, so two tasks never advance the same counter.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(t, 0, tickInterval);
    }

    /**
     * Restarts the timer from the ticks already used instead of from zero.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        startTimer(elapsedTicks);
    }

    /**
     * Rates total ticks used against total ticks allowed; with limits of 230, 210 and 205 ticks
     * the total is 645, so using 480 ticks is below 0.75 * 645 = 483.75 and earns five stars,
     * while 94% or more earns one.
     */
    @Override
    public void calculateStars() {
        int maxTime = firstRoundTime+secondRoundTime+thirdRoundTime;
        int elapsedTime = roundScores.get(1)+roundScores.get(2)+roundScores.get(3);
        starCount = 1;
        if (elapsedTime<0.75*maxTime) {
            starCount = 5;
        } else if (elapsedTime<0.83*maxTime) {
            starCount = 4;
        } else if (elapsedTime<0.89*maxTime) {
            starCount = 3;
        } else if (elapsedTime<0.94*maxTime) {
            starCount = 2;
        }
    }


    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Ignores which tile changed and rescans all forty, ending the round only when every tile
     * shows the target color.
     */
    @Override
    public void onColorChanged(int newColor) {
        int size = tiles.size();
        for (int i = 0; i < size; i++) {
            if (tiles.get(i).getColor() != targetColor) {
                return;
            }
        }


        // Records the ticks used for this round, which calculateStars later sums.
        roundScores.put(currentRound, elapsedTicks);
        timer.cancel();
        roundEnded = true;
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getBeFasterMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Deals forty colors, none of them the target, so every tile must be changed: 20 green and 20
     * orange for black, 25 orange and 15 black for green, 30 black and 10 green for orange.
     */
    @Override
    public void nextRound() {
        List<Integer> generated = new ArrayList<>();
        if (targetColor == 0) {
            for (int i = 0; i < 20; i++) {
                generated.add(1);
                generated.add(2);
            }
        } else if (targetColor == 1) {
            for (int i = 0; i < 25; i++) {
                generated.add(2);
            }
            for (int i = 0; i < 15; i++) {
                generated.add(0);
            }
        } else {
            for (int i = 0; i < 30; i++) {
                generated.add(0);
            }
            for (int i = 0; i < 10; i++) {
                generated.add(1);
            }
        }

        Collections.shuffle(generated);

        for (int i=0;i<40;i++) {
            tiles.get(i).setColorState(generated.get(i), false);
        }
        roundEnded = false;
        startTimer(0);
    }

    /**
     * Records 74% of the round's limit, just under the five-star threshold; truncation keeps the
     * sum below 75% even when all rounds are passed this way.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;

            if (currentRound == 1) {
                roundScores.put(currentRound, (int) (firstRoundTime * 0.74));
            } else if (currentRound == 2) {
                roundScores.put(currentRound, (int) (secondRoundTime * 0.74));
            } else {
                roundScores.put(currentRound, (int) (thirdRoundTime * 0.74));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level26Fragment");
        }
    }

    /**
     * Marks the round ended before stopping the timer, so a tick already running exits without
     * reporting a timeout.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable e) {

        }
    }

    /**
     * Stops the timer so no timeout is reported while the level is stopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Takes the host as callback when it implements GameCallback, unless one is already set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Builds the grid only on the first call; every call resets the progress bar and reapplies the
     * arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 26;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level26, container, false);

            buildGrid();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Older overload of the same host lookup as onAttach(Context).
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }


}
