/*
 * Runs a two-round swipe level in which the player must swipe every coloured card left or right,
 * according to its colour, before a tick-based timer runs out. startRound builds the round's
 * shuffled cards and texts and asks the callback to show the round message. nextRound then loads
 * those cards into the adapter and starts the timer. Each swipe removes its card: a wrong
 * direction fails the round, and emptying the list either starts round 2 or computes stars and
 * shows success. The flags and counters currentRound, roundEnded, elapsedTicks and roundScores are
 * shared between UI callbacks and the timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.adapters.Level16RowAdapter;
import net.selvovex.mind.skillz.singleplayer.helpers.ColorItem;
import net.selvovex.mind.skillz.singleplayer.helpers.SpacingDecoration;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level132Fragment extends BaseLevelFragment {

    /**
     * Recreated by every startTimer call, and cancelled when a round ends, fails, stops or is
     * released.
     */
    private Timer timer;
    /**
     * Holds the cards built for the current round; it is cleared and refilled by startNextRound
     * before nextRound hands it to the adapter.
     */
    private List<ColorItem> cards;
    private Level16RowAdapter adapter;

    /**
     * The card colours; a card's colour decides which way it must be swiped.
     */
    private final int redColor = AppUtils.ColorUtils.getColor(R.color.red_bg);
    private final int yellowColor = AppUtils.ColorUtils.getColor(R.color.yellow_dark);
    private final int indigoColor = AppUtils.ColorUtils.getColor(R.color.indigo_bg);
    private final int lightGreenColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);
    private final int brownColor = AppUtils.ColorUtils.getColor(R.color.brown_bg);
    private final int purpleColor = AppUtils.ColorUtils.getColor(R.color.purple_bg);

    private RecyclerView recyclerView;
    /**
     * Round limits are counted in timer ticks, not milliseconds; with a tickInterval of 100, round
     * 1 allows 250 ticks and round 2 allows 430.
     */
    private final int round1Time = 25000 / tickInterval;
    private final int round2Time = 43000 / tickInterval;


    public Level132Fragment() {

    }


    /**
     * Called after every correct swipe, but it only acts once the adapter is empty. It then stores
     * the ticks used as the round's score and stops the timer.
     */
    private void onRoundComplete() {
        if (adapter.getItemCount() == 0) {
            roundScores.put(currentRound, elapsedTicks);
            roundEnded = true;
            timer.cancel();
            // After round 1, startNextRound advances to round 2; after round 2, both scores exist
            // for calculateStars.
            if (currentRound == 1) {
                startRound();
            } else {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }
        }

    }


    private void setupViews() {
        cards = new ArrayList<>();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        Random random = new Random();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setBackgroundResource(0);
        recyclerView.setBackground(null);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        SpacingDecoration decoration = new SpacingDecoration(25);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(decoration);

        // The touch helper below is attached with no drag directions, so cards can only be swiped,
        // never reordered.
        adapter = new Level16RowAdapter(getActivity());

        ItemTouchHelper.SimpleCallback i = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override 
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                try {
                    // each card must be swiped in the direction it was created with
                    ColorItem item = adapter.removeAt(viewHolder.getAdapterPosition());
                    // ItemTouchHelper.LEFT is 4 and RIGHT is 8, so cards created with 4 must go
                    // left and cards created with 8 must go right.
                    if (item.level == swipeDir) {
                        onRoundComplete();
                    } else {
                        setFailedScreen(false);
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception onSwiped in Level16Fragment");
                }
            }
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
        };

        new ItemTouchHelper(i).attachToRecyclerView(recyclerView);

        recyclerView.setAdapter(adapter);

    }

    /**
     * Increments currentRound first, so restartRound can pick the round to replay by setting
     * currentRound to one less than the round it wants.
     */
    private void startNextRound() {
        currentRound++;
        cards.clear();
        if (currentRound == 1) {
            maxTime = round1Time;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level132_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            List<Integer> colors = new ArrayList<>();
            colors.add(redColor);
            colors.add(yellowColor);
            // 35 / 4 gives 8 cards per colour, so round 1 shows 32 cards.
            fillRound1Cards(35);
        } else if (currentRound == 2) {
            maxTime = round2Time;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level132_rule_2);
            tapToContinueText = "";
            List<Integer> colors = new ArrayList<>();
            colors.add(redColor);
            colors.add(yellowColor);
            colors.add(indigoColor);
            colors.add(lightGreenColor);
            colors.add(brownColor);
            colors.add(purpleColor);
            // 50 / 6 gives 8 cards per colour, so round 2 shows 48 cards.
            fillRound2Cards(50);
        }
        roundText = getRoundText();
    }

    private void fillRound2Cards(int count) {
        new HashMap<>();
        // Red, indigo and brown cards are built with direction 4 (left); yellow, light green and
        // purple with 8 (right).
        int perColor = count / 6;
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", redColor, 4));
        }
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", indigoColor, 4));
        }
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", brownColor, 4));
        }
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", yellowColor, 8));
        }
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", lightGreenColor, 8));
        }
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", purpleColor, 8));
        }
        // Shuffling mixes the colour blocks so the swipe directions come in random order.
        Collections.shuffle(cards);
    }

    private void fillRound1Cards(int count) {
        // Red and indigo cards are built for left swipes, yellow and light green cards for right
        // swipes.
        int perColor = count / 4;
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", redColor, 4));
        }
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", indigoColor, 4));
        }
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", yellowColor, 8));
        }
        for (int i = 0; i < perColor; i++) {
            cards.add(new ColorItem(" ", lightGreenColor, 8));
        }
        Collections.shuffle(cards);
    }

    private void setFailedScreen(boolean timeIsUp) {
        try {
            // Returns without changes when the fragment is no longer attached, because getString
            // needs a host.
            if (!isAdded()) {
                return;
            }
            // Setting roundEnded makes a still-running timer task cancel itself on its next tick.
            roundEnded = true;
            timer.cancel();
            if (timeIsUp) {
                ruleText = getString(R.string.time_is_up);
            } else {
                ruleText = getString(R.string.level16_swiped_wrong_way);
            }
            callback.showFailedScreen(getString(R.string.you_failed_upper), ruleText, "", getRoundText(), currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level16Fragment");
        }
    }

    /**
     * Starts counting from startTick rather than zero, which lets onPauseBlocked resume a round
     * with the ticks already used.
     */
    private void startTimer(int startTick) {
        try {
            elapsedTicks = startTick;
            progressBar.setMax(maxTime);
            // Cancels any earlier timer so only one task ever advances elapsedTicks.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The task stops for good on pause, so resuming needs a fresh startTimer call.
                    if (roundEnded || isPaused) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // On timeout the bar is set to max 1 and then to 0, which empties the
                            // time bar.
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
                                        // Re-checks roundEnded on the UI thread because a final
                                        // swipe may have ended the round after the task posted
                                        // this runnable.
                                        if (!roundEnded) {
                                            setFailedScreen(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }, 0L, tickInterval);
        } catch (Throwable e) {
            Logger.logException(e, "Exception while starting timer in Level16Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null) {
            // Only resumes when a timer was created, that is, once a round has started.
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {
        // The thresholds compare ticks used across both rounds with the ticks allowed. With totals
        // of 250 and 430, total is 680: 500 used is below 510 (0.75) and gives 5 stars, while 600
        // used is above 598.4 (0.88) and below 632.4 (0.93), so it gives 2 stars.
        int totalTime = round1Time + round2Time;
        int usedTime = roundScores.get(1).intValue() + roundScores.get(2).intValue();
        starCount = 1;
        double used = usedTime;
        double total = totalTime;
        // the less of the available time was used, the more stars
        if (used < 0.75 * total) {
            starCount = 5;
        } else if (used < 0.82 * total) {
            starCount = 4;
        } else if (used < 0.88 * total) {
            starCount = 3;
        } else if (used < total * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.wow_you_are_fast);
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // For a retry, currentRound-- followed by startNextRound's increment replays the same
            // round. Otherwise the reset to 0 makes the level start again at round 1.
            if (tryAgain) {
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
    public void startRound() {
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        adapter.setItems(cards);
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Records 69% of the round's allowed ticks, which is below the 0.75 threshold in
            // calculateStars. Truncation to int rounds it down.
            SparseArray<Integer> scores = roundScores;
            if (scores != null) {
                if (currentRound == 1) {
                    scores.put(1, (int) (round1Time * 0.69));
                } else {
                    scores.put(2, (int) (round2Time * 0.69));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // Clearing the callback and setting roundEnded makes any pending timer task stop without
        // reporting to the host.
        callback = null;
        roundEnded = true;
        try {
            Timer currentTimer = timer;
            if (currentTimer != null) {
                currentTimer.cancel();
            }
        } catch (Throwable e) {}
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        Timer currentTimer = timer;
        if (currentTimer != null) {
            currentTimer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only adopts the host as callback when none is set yet and the host implements
        // GameCallback; the Activity overload below applies the same rule.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, scores and level constants are set up only on the first call; later calls reuse
        // rootView and only reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 132;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level132, container, false);
            setupViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }


}
