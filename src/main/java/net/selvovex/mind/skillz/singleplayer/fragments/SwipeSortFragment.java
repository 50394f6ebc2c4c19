/*
 * A two-round timed level in which the player swipes every colored tile in a list left or right,
 * each tile's level value holding the ItemTouchHelper direction it must go (4 for LEFT, 8 for
 * RIGHT). onCreateView builds the list and swipe handler once; startRound prepares the next
 * round's tiles and texts and asks the callback to show them; nextRound then loads the tiles and
 * starts the tick timer. Each correct swipe removes a tile, and emptying the list stores the
 * elapsed ticks as that round's score, while a wrong swipe or a timeout shows the failure screen.
 * The flags roundEnded and elapsedTicks are shared between the UI thread and the timer thread.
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
import net.selvovex.mind.skillz.singleplayer.adapters.Level16RowAdapter;
import net.selvovex.mind.skillz.singleplayer.helpers.ColorItem;
import net.selvovex.mind.skillz.singleplayer.helpers.SpacingDecoration;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class SwipeSortFragment extends BaseLevelFragment {

    /**
     * Tiles built by startNextRound for the coming round; they are handed to the adapter only when
     * nextRound runs.
     */
    private List<ColorItem> tiles;

    private RecyclerView recyclerView;
    private Level16RowAdapter adapter;

    private final int redColor = AppUtils.ColorUtils.getColor(R.color.red_bg);
    private final int yellowColor = AppUtils.ColorUtils.getColor(R.color.yellow_dark);
    private final int indigoColor = AppUtils.ColorUtils.getColor(R.color.indigo_bg);
    private final int lightGreenColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);
    private final int brownColor = AppUtils.ColorUtils.getColor(R.color.brown_bg);
    private final int purpleColor = AppUtils.ColorUtils.getColor(R.color.purple_bg);

    private Timer timer;
    /**
     * Tick limits per round: the timer period is tickInterval milliseconds, so these are the tick
     * counts for 45 and 70 seconds.
     */
    private final int roundOneDuration = 45000 / tickInterval;
    private final int roundTwoDuration = 70000 / tickInterval;

    public SwipeSortFragment() {
        super();
    }

    /**
     * Runs after every correct swipe but acts only once the adapter is empty. The elapsed tick
     * count becomes the round score, so faster rounds score lower. Finishing round 1 goes straight
     * into preparing round 2, and finishing round 2 turns both scores into stars.
     */
    private void onRoundComplete() {
        if (adapter.getItemCount() == 0) {
            roundEnded = true;
            roundScores.put(currentRound, elapsedTicks);
            timer.cancel();
            if (currentRound == 1) {
                startRound();
            } else {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }
        }
    }

    private void initViews() {

        tiles = new ArrayList<>();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        final Random rnd = new Random();

        recyclerView =  rootView.findViewById(R.id.recyclerView);
        recyclerView.setBackgroundResource(0);
        recyclerView.setBackground(null);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        final SpacingDecoration itemDecoration = new SpacingDecoration(25);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(itemDecoration);
        adapter = new Level16RowAdapter(getActivity());
        // Drag flags are 0 and onMove returns false, so tiles can only be swiped horizontally,
        // never reordered.
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                try {
                    // The swiped tile is removed first and its stored level is compared with the
                    // swipe direction. A match may finish the round, and a mismatch fails it at
                    // once.
                    final int position = viewHolder.getAdapterPosition();
                    int directionType = adapter.removeAt(position).level;
                    if (directionType == direction) {
                        onRoundComplete();
                    } else {
                        showFailedScreen(false);
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception onSwiped in Level16Fragment");
                }
            }
        };

        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Advances currentRound and sets maxTime and the message texts for it. restartRound relies on
     * this increment, so it lowers or resets the counter before calling in.
     */
    private void startNextRound() {
        currentRound++;
        tiles.clear();
        if (currentRound == 1) {
            maxTime = roundOneDuration;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level132_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(redColor);
            colors.add(yellowColor);
            addRoundOneTiles(50);
        } else if (currentRound == 2) {
            maxTime = roundTwoDuration;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level132_rule_2);
            tapToContinueText = "";
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(redColor);
            colors.add(yellowColor);
            colors.add(indigoColor);
            colors.add(lightGreenColor);
            colors.add(brownColor);
            colors.add(purpleColor);
            addRoundTwoTiles(70);
        }
        roundText = getRoundText();
    }

    /**
     * Six colors at tilesCount / 6 each, so 70 gives 11 per color and 66 tiles. Red, indigo and
     * brown take level 4 (swipe left), and yellow, light green and purple take level 8 (swipe
     * right).
     */
    private void addRoundTwoTiles(int tilesCount){
        Map<Integer, Integer> currentColors = new HashMap<>();

        int levelOne = 4;
        int tilesPerColor = tilesCount / 6;
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", redColor, levelOne));
        }
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", indigoColor, levelOne));
        }
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", brownColor, levelOne));
        }
        int levelTwo = 8;
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", yellowColor, levelTwo));
        }
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", lightGreenColor, levelTwo));
        }
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", purpleColor, levelTwo));
        }
        Collections.shuffle(tiles);
    }

    /**
     * Four colors at tilesCount / 4 each, so 50 gives 12 per color and 48 tiles. Red and indigo
     * must go left (4), and yellow and light green must go right (8).
     */
    private void addRoundOneTiles(int tilesCount){
        int levelOne = 4;
        int tilesPerColor = tilesCount / 4;
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", redColor, levelOne));
        }
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", indigoColor, levelOne));
        }
        int levelTwo = 8;
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ",yellowColor, levelTwo));
        }
        for (int i = 0; i < tilesPerColor; i++) {
            tiles.add(new ColorItem(" ", lightGreenColor, levelTwo));
        }
        Collections.shuffle(tiles);
    }

    /**
     * Reached both from a wrong swipe and from the timer's posted runnable, so it first checks the
     * fragment is still attached. Setting roundEnded makes any timer task still running cancel
     * itself on its next tick.
     */
    private void showFailedScreen(boolean timeUp) {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            timer.cancel();
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
            } else {
                ruleText = getString(R.string.level16_swiped_wrong_way);
            }
            callback.showFailedScreen(getString(R.string.you_failed_upper), ruleText, "",
                    getRoundText(), currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen in Level16Fragment");
        }
    }

    /**
     * Resumes counting from the stored elapsedTicks instead of zero, so a pause neither resets nor
     * extends the round. It does nothing before the first round has started a timer.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Cancels any previous timer so only one task ever increments elapsedTicks. The task runs on a
     * background thread at a fixed rate of tickInterval, starting immediately.
     */
    private void startTimer(int startTicks) {
        try {
            elapsedTicks = startTicks;
            progressBar.setMax(maxTime);
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    // At the limit the bar is emptied and the failure is posted to the UI thread.
                    // roundEnded is checked again there, because the last tile may be swiped
                    // between posting and running.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            final android.app.Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!roundEnded) {
                                            showFailedScreen(true);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable e) {
            Logger.logException(e, "Exception while starting timer in Level16Fragment");
        }
    }

    @Override
    public void calculateStars() {
        // Lower totals are better, and thresholds are fractions of the combined limits. If the
        // limits summed to 1000 ticks, a total of 740 gives 5 stars, 800 gives 4, 860 gives 3, 900
        // gives 2 and 930 or more gives 1.
        final int maxScore = roundOneDuration + roundTwoDuration;
        final int score = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (score < maxScore * 0.75) {
            starCount = 5;
        } else if (score < maxScore * 0.82) {
            starCount = 4;
        } else if (score < maxScore * 0.88) {
            starCount = 3;
        } else if (score < maxScore * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public void startRound() {
        startNextRound();
        // Only displays the round message; the adapter and timer wait for the callback to call
        // nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Starts the round with a fresh timer at tick 0 and reopens swipe handling by clearing
        // roundEnded.
        adapter.setItems(tiles);
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.wow_you_are_fast);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // When retrying, the counter is stepped back so startNextRound's increment rebuilds
            // the same round. Otherwise it drops to 0, which restarts from round 1.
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
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }
            // Stores 69% of the round's limit as its score. This stays under the 0.75 threshold,
            // so rounds passed this way still count toward 5 stars.
            if (currentRound == 1) {
                roundScores.put(1,(int)(roundOneDuration * 0.69));
            } else {
                roundScores.put(2, (int)(roundTwoDuration * 0.69));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Clearing the callback and setting roundEnded makes a pending timer task stop on its next
        // run. Any exception from cancelling is ignored, so the timer reference is still cleared.
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t){

        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Both attach overloads keep the first GameCallback found and only assign it while none is
     * set.
     */
    @SuppressWarnings("deprecation")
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
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its list are built only on the first call and reused afterwards. The
        // progress bar and the arguments are reapplied on every call.
        if (rootView == null){
            initScores();
            levelNumber = 242;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level132, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
