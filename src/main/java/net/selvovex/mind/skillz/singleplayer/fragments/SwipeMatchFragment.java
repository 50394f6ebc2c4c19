/*
 * Runs a two-round swipe level: a list of colored rows must each be swiped left or right, as
 * stored with the row, before a tick timer runs out. prepareRound builds and shuffles the row
 * list, nextRound hands it to the adapter and starts the timer, and each swipe removes one row. A
 * wrong swipe fails the round, and once the adapter is empty the elapsed ticks are recorded as the
 * round score. After round two, the two tick counts set the star rating. roundEnded is shared
 * between the UI callbacks and the timer thread to stop the ticking and block a second result.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.adapters.Level354RowAdapter;
import net.selvovex.mind.skillz.singleplayer.helpers.ColorItem;
import net.selvovex.mind.skillz.singleplayer.helpers.SpacingDecoration;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class SwipeMatchFragment extends BaseLevelFragment {

    private List<ColorItem> items;

    /**
     * Round limits are counted in ticks, not milliseconds. For example, a 100 ms tickInterval
     * gives 350 ticks for round one and 530 for round two.
     */
    private final int firstRoundTime = 35000 / tickInterval;
    private final int secondRoundTime = 53000 / tickInterval;

    /**
     * These color values are also the identities the rows are built from, one per color group.
     */
    private final int redColor = AppUtils.ColorUtils.getColor(R.color.red_bg);
    private final int yellowColor = AppUtils.ColorUtils.getColor(R.color.yellow_dark);
    private final int indigoColor = AppUtils.ColorUtils.getColor(R.color.indigo_bg);
    private final int lightGreenColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);
    private final int brownColor = AppUtils.ColorUtils.getColor(R.color.brown_bg);
    private final int purpleColor = AppUtils.ColorUtils.getColor(R.color.purple_bg);

    /**
     * At most one timer runs at a time, because startTimer cancels the previous one before
     * creating a new one.
     */
    private Timer timer;
    private RecyclerView recyclerView;
    private Level354RowAdapter adapter;

    /**
     * Called after each correct swipe. The round ends only when the last row has gone. The stored
     * score is the tick count, so a lower score is better.
     */
    private void onRoundCleared() {
        if (adapter.getItemCount() == 0) {
            roundEnded = true;
            roundScores.put(currentRound, elapsedTicks);
            timer.cancel();
            if (currentRound == 1) startRound();
            else {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }
        }
    }

    private void setupViews() {
        items = new ArrayList<>();

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        Random random = new Random();
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setBackgroundResource(0);
        recyclerView.setBackground(null);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        final SpacingDecoration spacingDecoration = new SpacingDecoration(25);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(spacingDecoration);
        adapter = new Level354RowAdapter(getActivity());
        // Each item has to be swiped in the direction stored with it
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging rows is disabled, so only swipes count.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                try {
                    // The row is removed before the check, so a wrong swipe also takes it off the
                    // list. item.level holds the expected direction constant: 4 equals
                    // ItemTouchHelper.LEFT and 8 equals ItemTouchHelper.RIGHT.
                    ColorItem item = adapter.removeAt(viewHolder.getAdapterPosition());
                    if (item.level == direction) {
                        onRoundCleared();
                    } else {
                        showFailScreen(false);
                    }
                } catch (Throwable throwable) {
                    Logger.logException(throwable,
                            "Exception onSwiped in Level16Fragment");
                }
            }
        };

        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }

    private void prepareRound() {
        currentRound++;

        // Cleared because the same list is refilled each round and on retries.
        items.clear();

        if (currentRound == 1) {
            maxTime = firstRoundTime;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level132_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            List<Integer> restrictedColors = new ArrayList<>();
            restrictedColors.add(redColor);
            restrictedColors.add(yellowColor);
            // 35 / 4 = 8, so round one has 32 rows: red and indigo go left, and yellow and light
            // green go right.
            populateRoundOne(35);
        } else if (currentRound == 2) {
            maxTime = secondRoundTime;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level132_rule_2);
            tapToContinueText = "";
            List<Integer> restrictedColors = new ArrayList<>();
            restrictedColors.add(redColor);
            restrictedColors.add(yellowColor);
            restrictedColors.add(indigoColor);
            restrictedColors.add(lightGreenColor);
            restrictedColors.add(brownColor);
            restrictedColors.add(purpleColor);
            // 50 / 6 = 8, so round two has 48 rows. Red, indigo and brown go left, and yellow,
            // light green and purple go right.
            populateRoundTwo(50);
        }
        roundText = getRoundText();
    }

    private void populateRoundTwo(int n) {
        Map<Integer, ColorItem> added = new HashMap<>();
        for (int i = 0; i < n / 6; i++) {
            items.add(new ColorItem(" ", redColor, 4));
        }
        for (int i = 0; i < n / 6; i++) {
            items.add(new ColorItem(" ", indigoColor, 4));
        }
        for (int i = 0; i < n / 6; i++) {
            items.add(new ColorItem(" ", brownColor, 4));
        }
        for (int i = 0; i < n / 6; i++) {
            items.add(new ColorItem(" ", yellowColor, 8));
        }
        for (int i = 0; i < n / 6; i++) {
            items.add(new ColorItem(" ", lightGreenColor, 8));
        }
        for (int i = 0; i < n / 6; i++) {
            items.add(new ColorItem(" ", purpleColor, 8));
        }
        // Shuffling mixes the color groups, which are appended in blocks.
        Collections.shuffle(items);
    }

    private void populateRoundOne(int n) {
        for (int i = 0; i < n / 4; i++) {
            items.add(new ColorItem(" ", redColor, 4));
        }
        for (int i = 0; i < n / 4; i++) {
            items.add(new ColorItem(" ", indigoColor, 4));
        }
        for (int i = 0; i < n / 4; i++) {
            items.add(new ColorItem(" ", yellowColor, 8));
        }
        for (int i = 0; i < n / 4; i++) {
            items.add(new ColorItem(" ", lightGreenColor, 8));
        }
        Collections.shuffle(items);
    }

    private void showFailScreen(boolean timeIsUp) {
        try {
            // Returns early when the fragment is detached, because getString would throw. Setting
            // roundEnded also stops the timer task at its next tick.
            if (!isAdded()) return;
            roundEnded = true;
            timer.cancel();
            if (timeIsUp)
                ruleText = getString(R.string.time_is_up);
            else ruleText = getString(R.string.level16_swiped_wrong_way);
            callback.showFailedScreen(getString(R.string.you_failed_upper), ruleText, "", getRoundText(), currentRound);
        } catch (Throwable throwable) {
            Logger.logException(throwable,
                    "Exception in setFailedScreen in Level16Fragment");
        }
    }

    /**
     * Counting starts from startTicks, so a resume continues where it stopped.
     */
    private void startTimer(int startTicks) {
        try {
            elapsedTicks = startTicks;
            progressBar.setMax(maxTime);
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // Runs on the Timer's background thread, first immediately and then every tickInterval
            // ms.
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    // The task stops itself once the round has ended or the level is stopped.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    // For example, with maxTime 350 the 350th tick ends the round.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Leaves the bar empty once time is up.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                // The fail screen is shown on the UI thread. roundEnded is checked
                                // again there because the last swipe may end the round between the
                                // tick and this post.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!roundEnded) {
                                            showFailScreen(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable throwable) {
            Logger.logException(throwable,
                    "Exception while starting timer in Level16Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Resumes from the saved tick count only if a timer was ever started.
        if (timer != null) startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        // With 350 + 530 = 880 ticks, a total under 660 earns 5 stars, under 721.6 earns 4, under
        // 774.4 earns 3, under 818.4 earns 2, and anything else earns 1. Scores for both rounds
        // must be stored, because unboxing a missing one throws.
        int totalTime = firstRoundTime + secondRoundTime;
        int totalScored = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (totalScored < totalTime * 0.75) starCount = 5;
        else if (totalScored < totalTime * 0.82) starCount = 4;
        else if (totalScored < totalTime * 0.88) starCount = 3;
        else if (totalScored < totalTime * 0.93) starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star run gets the speed message.
        if (starCount == 5) {
            return getString(R.string.wow_you_are_fast);
        } else return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Decrementing makes prepareRound replay the same round. Resetting to 0 restarts
                // at round one.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRound();
        // Only texts and the row list are prepared here. The rows reach the adapter and the timer
        // starts in nextRound.
        callback.showMessage(headerText, ruleText,
                tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Reopens the round and counts from zero.
        adapter.setItems(items);
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                // Stores 69% of the round's limit, which is below the 75% five-star bound. For
                // example, 350 * 0.69 = 241.5 truncates to 241.
                if (currentRound == 1) roundScores.put(1, (int) (firstRoundTime * 0.69));
                else roundScores.put(2, (int) (secondRoundTime * 0.69));
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        // Cancelling stops further ticks. The reference is dropped afterwards so that
        // onPauseBlocked will not restart it.
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable ignored) {

        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Only cancels. elapsedTicks is kept so that onPauseBlocked can resume from it.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        // The root view is cached, so setup and the level settings run only once.
        if (rootView == null) {
            initScores();
            levelNumber = 354;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level132, container, false);
            setupViews();
        }
        // Runs on every view creation, including when the cached root is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
