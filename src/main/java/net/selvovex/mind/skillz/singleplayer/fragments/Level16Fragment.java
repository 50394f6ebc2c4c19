/*
 * Runs a two-round swipe game in which colored rows fill a RecyclerView and each row must be
 * swiped left or right, according to its color, before a per-round tick limit runs out.
 * onCreateView builds the views once. startRound fills the shared tiles list and shows the rule
 * message, then nextRound hands the tiles to the adapter and starts a Timer that counts
 * elapsedTicks. Each correct swipe goes to finishRound, which records the ticks used once the list
 * is empty and then either moves to round two or scores stars. A wrong swipe or the timer reaching
 * maxTime ends in the fail screen, and roundEnded, shared with the timer thread, stops any running
 * timer task.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.activities.Level15Activity;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.adapters.Level16RowAdapter;
import net.selvovex.mind.skillz.singleplayer.helpers.ColorItem;
import net.selvovex.mind.skillz.singleplayer.helpers.SpacingDecoration;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level16Fragment extends BaseLevelFragment {

    private Timer timer;
    private RecyclerView recyclerView;
    private Level16RowAdapter adapter;
    /**
     * Tiles for the current round, rebuilt by setupRound but given to the adapter only in
     * nextRound.
     */
    private List<ColorItem> tiles;
    private Random random;

    /**
     * These colors are used by their position in the lists built in setupRound, and that position
     * sets the swipe direction: red and indigo go left, yellow and light green go right.
     */
    private final int redColor = AppUtils.ColorUtils.getColor(R.color.red_bg);
    private final int yellowColor = AppUtils.ColorUtils.getColor(R.color.yellow_dark);
    private final int indigoColor = AppUtils.ColorUtils.getColor(R.color.indigo_bg);
    private final int lightGreenColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

    /**
     * Round limits in timer ticks: 20 and 34 seconds divided by the tick length, so with a 100 ms
     * tick the rounds allow 200 and 340 ticks.
     */
    private final int firstRoundTime = 20000 / tickInterval;
    private final int secondRoundTime = 34000 / tickInterval;

    public Level16Fragment() {

    }

    //Must call this after every swipe, to check if round is ended after a swipe.
    private void finishRound() {

        // An empty adapter means every tile was swiped correctly, since a wrong swipe goes to the
        // fail screen instead. The ticks used become the round's score, and roundEnded is set
        // before cancelling so a tick already in progress also stops. After round one, startRound
        // goes straight to the round-two message; after round two, both stored times are turned
        // into stars.
        if (adapter.getItemCount() == 0) {
            roundScores.put(currentRound, elapsedTicks);
            roundEnded = true;
            timer.cancel();

            if (currentRound == 1) {
                startRound();
            } else {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            }
        }
    }

    private void setupViews() {
        tiles = new ArrayList<>();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        random = new Random();

        recyclerView = rootView.findViewById(R.id.recyclerView);
        // Clears the resource, drawable and color background, leaving the list transparent.
        recyclerView.setBackgroundResource(0);
        recyclerView.setBackground(null);
        recyclerView.setBackgroundColor(Color.TRANSPARENT);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SpacingDecoration(25));
        adapter = new Level16RowAdapter(getActivity());

        // No drag directions and only left or right swipes; onMove returning false keeps rows from
        // being reordered.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                try {
                    // removeAt takes the swiped row out and returns its item, whose level holds
                    // the ItemTouchHelper direction the row expects, so it is compared directly
                    // with the swipe direction. Exceptions are logged rather than thrown out of
                    // the touch handler.
                    int level = adapter.removeAt(viewHolder.getAdapterPosition()).level;
                    if (level == direction) {
                        finishRound();
                    } else {
                        showFailScreen(false);
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception onSwiped in Level16Fragment");
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void nextRound() {
        // Tiles reach the adapter only now, after the rule message shown by startRound. roundEnded
        // is cleared so the new timer task does not cancel itself on its first tick.
        adapter.setItems(tiles);
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void startRound() {
        // setupRound must run first, because it advances currentRound and sets the texts this
        // message shows.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void setupRound() {
        // Because the round is advanced here, restartRound steps currentRound back before calling
        // startRound to replay a round.
        currentRound++;
        tiles.clear();

        if (currentRound == 1) {

            maxTime = firstRoundTime;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level16_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(redColor);
            colors.add(yellowColor);
            // Round one: 20 rows in two colors, red swiped left and yellow right.
            generateSimpleTiles(20, colors);

        } else if (currentRound == 2) {

            maxTime = secondRoundTime;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level16_rule_2);
            tapToContinueText = "";

            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(redColor);
            colors.add(yellowColor);
            colors.add(indigoColor);
            colors.add(lightGreenColor);
            // Round two: 35 rows in four colors, each color kept to two per block of eight.
            generateBalancedTiles(35, colors);
        }

        roundText = getRoundText();
    }

    /**
     * Picks a random color for each of maxSize tiles while capping each color at two uses; a
     * capped pick falls back to the first free other color. Once all four counts reach two,
     * counting restarts with a new random color counted as one. As a result, tiles 1–8, 9–16,
     * 17–24 and 25–32 each hold exactly two of each color, and the last three of 35 form a partial
     * block. The switch cases assume exactly four colors in the order set in setupRound.
     */
    private void generateBalancedTiles(int maxSize, ArrayList<Integer> colors) {
        int colorSize = colors.size();
        int redCount = 0;
        int yellowCount = 0;
        int indigoCount = 0;

        int lightGreenCount = 0;
        int randomColor = 0;

        boolean change = false;

        for (int i = 0; i < maxSize; i++) {

            randomColor = random.nextInt(colorSize);

            // Each color is used at most twice; when the picked one is used up, another free color is taken
            switch (randomColor) {
                case 0:

                    if (redCount < 2) {
                        redCount++;
                        break;
                    }

                    // The coin flip chooses between two fallback orders, so a used-up color does
                    // not always turn into the same replacement.
                    if (random.nextBoolean()) {
                        if (yellowCount < 2) {
                            yellowCount++;
                            randomColor = 1;
                            break;
                        }

                        if (lightGreenCount < 2) {
                            lightGreenCount++;
                            randomColor = 3;
                            break;
                        }

                        if (indigoCount < 2) {
                            indigoCount++;
                            randomColor = 2;
                            break;
                        }
                    } else {
                        if (lightGreenCount < 2) {
                            lightGreenCount++;
                            randomColor = 3;
                            break;
                        }

                        if (yellowCount < 2) {
                            yellowCount++;
                            randomColor = 1;
                            break;
                        }

                        if (indigoCount < 2) {
                            indigoCount++;
                            randomColor = 2;
                            break;
                        }
                    }

                    change = true;
                    break;

                case 1:
                    if (yellowCount < 2) {
                        yellowCount++;
                        break;
                    }

                    if (random.nextBoolean()) {
                        if (redCount < 2) {
                            redCount++;
                            randomColor = 0;
                            break;
                        }

                        if (indigoCount < 2) {
                            indigoCount++;
                            randomColor = 2;
                            break;
                        }

                        if (lightGreenCount < 2) {
                            lightGreenCount++;
                            randomColor = 3;
                            break;
                        }

                    } else {
                        if (indigoCount < 2) {
                            indigoCount++;
                            randomColor = 2;
                            break;
                        }

                        if (redCount < 2) {
                            redCount++;
                            randomColor = 0;
                            break;
                        }

                        if (lightGreenCount < 2) {
                            lightGreenCount++;
                            randomColor = 3;
                            break;
                        }
                    }

                    change = true;
                    break;

                case 2:
                    if (indigoCount < 2) {
                        indigoCount++;
                        break;
                    }

                    if (random.nextBoolean()) {
                        if (yellowCount < 2) {
                            yellowCount++;
                            randomColor = 1;
                            break;
                        }

                        if (lightGreenCount < 2) {
                            lightGreenCount++;
                            randomColor = 3;
                            break;
                        }

                        if (redCount < 2) {
                            redCount++;
                            randomColor = 0;
                            break;
                        }

                    } else {
                        if (lightGreenCount < 2) {
                            lightGreenCount++;
                            randomColor = 3;
                            break;
                        }

                        if (yellowCount < 2) {
                            yellowCount++;
                            randomColor = 1;
                            break;
                        }

                        if (redCount < 2) {
                            redCount++;
                            randomColor = 0;
                            break;
                        }
                    }

                    change = true;
                    break;

                case 3:

                    if (lightGreenCount < 2) {
                        lightGreenCount++;
                        break;
                    }

                    if (random.nextBoolean()) {
                        if (redCount < 2) {
                            redCount++;
                            randomColor = 0;
                            break;
                        }

                        if (indigoCount < 2) {
                            indigoCount++;
                            randomColor = 2;
                            break;
                        }

                        if (yellowCount < 2) {
                            yellowCount++;
                            randomColor = 1;
                            break;
                        }

                    } else {
                        if (indigoCount < 2) {
                            indigoCount++;
                            randomColor = 2;
                            break;
                        }

                        if (redCount < 2) {
                            redCount++;
                            randomColor = 0;
                            break;
                        }

                        if (yellowCount < 2) {
                            yellowCount++;
                            randomColor = 1;
                            break;
                        }
                    }

                    change = true;
                    break;
            }

            //All colors have reached the max of 2,
            //so we pick a random color and reset all counts here
            if (change) {
                // change is cleared so the next tile starts with a normal pick. The new color
                // starts at one because this tile already uses it.
                change = false;
                randomColor = random.nextInt(colorSize);

                switch (randomColor) {
                    case 0:
                        redCount = 1;
                        yellowCount = 0;
                        indigoCount = 0;
                        lightGreenCount = 0;
                        break;

                    case 1:
                        yellowCount = 1;
                        redCount = 0;
                        indigoCount = 0;
                        lightGreenCount = 0;
                        break;

                    case 2:
                        indigoCount = 1;
                        yellowCount = 0;
                        redCount = 0;
                        lightGreenCount = 0;
                        break;

                    default:
                        lightGreenCount = 1;
                        yellowCount = 0;
                        indigoCount = 0;
                        redCount = 0;
                }
            }


            // Even positions (red, indigo) expect a left swipe and odd ones (yellow, light green)
            // a right swipe; the row text is a single space.
            tiles.add(new ColorItem(" ", colors.get(randomColor), randomColor % 2 == 0 ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT));
        }
    }

    /**
     * Fills maxSize tiles from two colors while breaking up long runs. A pick equal to the
     * previous one raises count, and once count is already above one, such a repeat is flipped to
     * the other color and count is reset. count is reset only by a flip, so repeats add up across
     * runs. For example, with lastRandom starting at 0, picks 0, 0, 0 give counts 1 and 2, then
     * the third pick is flipped to 1. The flip by ++ or -- assumes exactly two colors.
     */
    private void generateSimpleTiles(int maxSize, ArrayList<Integer> colors) {
        int colorSize = colors.size();
        int lastRandom = 0;
        int count = 0;

        for (int i = 0; i < maxSize; i++) {

            int randomColor = random.nextInt(colorSize);

            if (randomColor == lastRandom) {
                if (count > 1) {
                    if (randomColor == 0) {
                        randomColor++;
                    } else {
                        randomColor--;
                    }
                    count = 0;
                } else {
                    count++;
                }
            }

            lastRandom = randomColor;
            // Red, at position 0, expects a left swipe and yellow a right one.
            tiles.add(new ColorItem(" ", colors.get(randomColor), randomColor == 0 ? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT));
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // tryAgain steps currentRound back one so setupRound's increment replays the same
            // round; otherwise, setting it to zero makes the next round round one.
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

    private void showFailScreen(boolean timeIsUp) {
        try {

            // getString needs the fragment attached, so a detached fragment shows nothing. This is
            // reached both from the swipe handler and from the timer's UI post; roundEnded is set
            // before cancelling so a running tick stops too.
            if (!isAdded()) return;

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

    private void startTimer(int elapsed) {
        try {
            // Counting starts at elapsed, which is zero for a new round and the saved tick count
            // when resuming from onPauseBlocked. Any old Timer is cancelled first, so only one
            // task ticks at a time.
            elapsedTicks = elapsed;
            progressBar.setMax(maxTime);
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            // The task runs on the Timer's own thread every tickInterval ms, starting at once, and
            // cancels itself when the round has ended or the level is stopped.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    elapsedTicks++;

                    progressBar.setProgress(elapsedTicks);

                    // At the limit the task stops and, unless the round ended meanwhile, empties
                    // the bar by shrinking its max to 1 and setting 1 then 0. The fail screen is
                    // posted to the UI thread, and roundEnded is checked again there because the
                    // last swipe may end the round before the post runs.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                        } else {
                            return;
                        }

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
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
            }, 0, tickInterval);

        } catch (Throwable e) {
            Logger.logException(e, "Exception while starting timer in Level16Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Restarts the timer from the saved elapsedTicks, so the count resumes instead of
        // resetting; a null timer, as after onRelease, is not restarted.
        if (timer != null) startTimer(elapsedTicks);
    }

    @Override
    public void calculateStars() {
        // This local maxTime is the sum of both round limits and hides the field. Both rounds must
        // have entries in roundScores, since the values are unboxed for the sum. With limits of
        // 200 and 340 ticks (540 in total), under 405 gives 5 stars, under 442.8 gives 4, under
        // 475.2 gives 3, under 502.2 gives 2, and anything else gives 1.
        int maxTime = firstRoundTime + secondRoundTime;
        int actualTime = roundScores.get(1) + roundScores.get(2);

        starCount = 1;

        if (actualTime < maxTime * 0.75) {
            starCount = 5;
        } else if (actualTime < maxTime * 0.82) {
            starCount = 4;
        } else if (actualTime < maxTime * 0.88) {
            starCount = 3;
        } else if (actualTime < maxTime * 0.93) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a five-star score gets the praise message; every other score gets the text from
        // getBeFasterMessage.
        if (starCount == 5) {
            return getString(R.string.wow_you_are_fast);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void passRoundWithMaximum() {

        try {
            // Stores 69% of the current round's limit, truncated: for example, 138 of 200 ticks or
            // 234 of 340. That is under the 75% line, so two rounds scored this way total 372 of
            // 540 and give 5 stars.
            if (roundScores == null) return;
            if (currentRound == 1) {
                roundScores.put(1, (int) (firstRoundTime * 0.69));
            } else {
                roundScores.put(2, (int) (secondRoundTime * 0.69));
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        // callback is cleared and roundEnded is set so a tick already running cancels itself. The
        // timer is then dropped so onPauseBlocked cannot start it again.
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) try {
            timer.cancel();
        } catch (Throwable e) {
        }
        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Only cancels: timer stays non-null, so onPauseBlocked can later resume from
        // elapsedTicks.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host becomes the callback only if none is set, so when both onAttach overloads run,
        // the first assignment stands.
        if (callback == null && context instanceof GameCallback) callback = (GameCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across view recreation, so scores, level number and the list are set up
        // only once, while the progress bar is reset on every call.
        if (rootView == null) {
            initScores();
            // Level 15 plays this game too: its title shows its own number.
            levelNumber = getActivity() instanceof Level15Activity ? 15 : 16;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level16, container, false);
            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // Older overload taking an Activity, with the same rule: an existing callback is never
        // replaced.
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }

}
