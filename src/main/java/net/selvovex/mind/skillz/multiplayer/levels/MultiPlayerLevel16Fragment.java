/*
 * Runs a two-round multiplayer swiping level in which each row of a list shows a color and must be
 * swiped left or right according to that color. startRound builds the round's rows through
 * setupRound and shows an intro screen with the round's texts; nextRound then hands the rows to
 * the adapter, and each swipe removes one row and either checks for an empty list or fails the
 * round. An empty list after round 1 starts round 2, and after round 2 the elapsed tick count is
 * sent as the result. currentRound is shared by setupRound and restartRound, which sets it one
 * below the wanted round because setupRound increments it before building.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.adapters.Level16RowAdapter;
import net.selvovex.mind.skillz.singleplayer.helpers.ColorItem;
import net.selvovex.mind.skillz.singleplayer.helpers.SpacingDecoration;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class MultiPlayerLevel16Fragment extends MultiplayerLevelFragment{
    /**
     * Rows built for the current round; the same list is cleared and refilled by setupRound and
     * passed to the adapter in nextRound.
     */
    private List<ColorItem> items;
    private Level16RowAdapter rowAdapter;
    private RecyclerView recyclerView;

    /**
     * Colors resolved once here; setupRound adds them in the order red, yellow, indigo, light
     * green, so in round 2 the parity of a color's index decides its swipe direction.
     */
    private final int redBg;
    private final int yellowDark;
    private final int indigoBg;
    private final int lightGreenBg;
    private Timer tickTimer;
    private Random random;

    public MultiPlayerLevel16Fragment(){
        redBg = ColorUtils.getColor(R.color.red_bg);
        yellowDark = ColorUtils.getColor(R.color.yellow_dark);
        indigoBg = ColorUtils.getColor(R.color.indigo_bg);
        lightGreenBg = ColorUtils.getColor(R.color.light_green_bg);

        // Uses the inherited tickInterval as it stands at construction, with integer division. For
        // example, a tickInterval of 20 gives 900 and 1600.
        firstRoundLimit = 18000 / tickInterval;
        secondRoundLimit = 32000 / tickInterval;
    }

    private final int firstRoundLimit;
    private final int secondRoundLimit;

    /**
     * Runs after each correct swipe but acts only once the adapter holds no rows. Clearing round 1
     * goes straight into round 2 through startRound, while clearing round 2 stores elapsedTicks as
     * saveMeCount before sending it and showing the waiting screen.
     */
    private void onRowsEmpty(){
        if (rowAdapter.getItemCount() == 0){
            if (currentRound == 1){
                startRound();
            }else {
                saveMeCount = elapsedTicks;
                sendSaveMeCount();
                showWaitingWon();
            }
        }
    }

    private void setupViews() {
        items = new ArrayList<>();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        random = new Random();

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        SpacingDecoration spacingDecoration =
                new SpacingDecoration(25);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(spacingDecoration);
        rowAdapter = new Level16RowAdapter(getActivity());
        // Swipe-only callback: drag flags of 0 and onMove returning false rule out reordering,
        // while both horizontal directions are accepted.
        ItemTouchHelper.Callback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The removed item's level holds the direction constant it expects, so comparing
                // it with swipeDir decides between success and failure; any exception is logged
                // and the swipe has no further effect.
                try {
                    // Remove swiped item from list and notify the RecyclerView
                    if (rowAdapter.removeAt(viewHolder.getAdapterPosition()).level == swipeDir){
                        onRowsEmpty();
                    }else {
                        failRound(false);
                    }
                } catch(Throwable t){
                    Logger.logException(t,"Exception onSwiped in Level16Fragment");
                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(rowAdapter);
    }

    /**
     * Advances currentRound before building, so callers must leave it one below the round wanted.
     * Round 1 gets 20 rows in two colors and round 2 gets 35 rows in four colors with per-color
     * limits; roundText is read after the increment.
     */
    private void setupRound() {
        currentRound++;
        items.clear();

        if (currentRound == 1){
            headerText = getLevelTitle();
            ruleText = getString(R.string.level16_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(redBg);
            colors.add(yellowDark);
            fillItemsSimple(20, colors);
        } else if (currentRound == 2){
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level16_rule_2);
            tapToContinueText = "";
            ArrayList<Integer> colors = new ArrayList<>();
            colors.add(redBg);
            colors.add(yellowDark);
            colors.add(indigoBg);
            colors.add(lightGreenBg);
            fillItemsWithLimits(35, colors);
        }
        roundText = getRoundText();
    }

    // Each color is picked at most twice; once all are used up, counting restarts from a random color.
    private void fillItemsWithLimits(int num, ArrayList<Integer> colors){
        // The switch below reads indexes 0 to 3 as red, yellow, indigo and light green, matching
        // the order in which setupRound adds the colors.
        int colorsSize = colors.size();
        int red = 0;
        int yellow = 0;
        int indigo = 0;
        int lightGreen = 0;
        // Set when the picked color and every fallback color have reached their limit of two.
        boolean force = false;
        for (int i=0; i<num; i++){
            int rand = random.nextInt(colorsSize);
            switch (rand){
                case 0:{
                    if (red < 2){
                        red++;
                    } else if (random.nextBoolean()){
                        if (yellow < 2){
                            yellow++;
                            rand = 1;
                        }else if (lightGreen < 2){
                            lightGreen++;
                            rand = 3;
                        }else if (indigo < 2){
                            indigo++;
                            rand = 2;
                        }else {
                            force = true;
                        }
                    }else if (lightGreen < 2){
                        lightGreen++;
                        rand = 3;
                    }else if (yellow < 2){
                        yellow++;
                        rand = 1;
                    }else if (indigo < 2){
                        indigo++;
                        rand = 2;
                    }else {
                        force = true;
                    }
                    break;
                }
                case 1:{
                    if (yellow < 2){
                        yellow++;
                    } else if (random.nextBoolean()){
                        if (red < 2){
                            red++;
                            rand = 0;
                        }else if (indigo < 2){
                            indigo++;
                            rand = 2;
                        }else if (lightGreen < 2){
                            lightGreen++;
                            rand = 3;
                        }else {
                            force = true;
                        }
                    }else if (indigo < 2){
                        indigo++;
                        rand = 2;
                    } else if (red < 2){
                        red++;
                        rand = 0;
                    }else if (lightGreen < 2){
                        lightGreen++;
                        rand = 3;
                    }else {
                        force = true;
                    }
                    break;
                }
                case 2:{
                    if (indigo < 2){
                        indigo++;
                    } else if (random.nextBoolean()){
                        if (yellow < 2){
                            yellow++;
                            rand = 1;
                        }else if (lightGreen < 2){
                            lightGreen++;
                            rand = 3;
                        }else if (red < 2){
                            red++;
                            rand = 0;
                        }else{
                            force = true;
                        }
                    }else if (lightGreen < 2){
                        lightGreen++;
                        rand = 3;
                    } else if (yellow < 2){
                        yellow++;
                        rand = 1;
                    }else if (red < 2){
                        red++;
                        rand = 0;
                    }else{
                        force = true;
                    }

                    break;
                }
                case 3:{
                    if (lightGreen < 2){
                        lightGreen++;
                    } else if (random.nextBoolean()){
                        if (red < 2){
                            red++;
                            rand = 0;
                        }else if (indigo < 2){
                            indigo++;
                            rand = 2;
                        }else if (yellow < 2){
                            yellow++;
                            rand = 1;
                        }else {
                            force = true;
                        }
                    }else if (indigo < 2){
                        indigo++;
                        rand = 2;
                    } else if (red < 2){
                        red++;
                        rand = 0;
                    }else if (yellow < 2) {
                        yellow++;
                        rand = 1;
                    }else {
                        force = true;
                    }
                    break;
                }
            }

            // Starts a new counting cycle: a fresh random color is used for this row, its counter
            // set to 1 to count it and the others to 0. From all zeros the first eight rows fill
            // the counters and the ninth is forced, then every eighth row after that, so 35 rows
            // reset at rows 9, 17, 25 and 33.
            if (force){
                rand = random.nextInt(colorsSize);
                switch (rand){
                    case 0:{
                        red = 1;
                        yellow = 0;
                        indigo = 0;
                        lightGreen = 0;
                        break;
                    }
                    case 1:{
                        yellow = 1;
                        red = 0;
                        indigo = 0;
                        lightGreen = 0;
                        break;
                    }
                    case 2:{
                        indigo = 1;
                        red = 0;
                        yellow = 0;
                        lightGreen = 0;
                        break;
                    }
                    default:{
                        lightGreen = 1;
                        red = 0;
                        yellow = 0;
                        indigo = 0;
                        break;
                    }
                }
                force = false;
            }

            // Even indexes (red, indigo) expect LEFT and odd ones (yellow, light green) expect
            // RIGHT; each row's text is a single space.
            ColorItem colorItem = new ColorItem(" ", colors.get(rand), rand%2 == 0? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
            items.add(colorItem);
        }
    }

    /**
     * Limits runs of one color: each repeat of last raises thisInARow, and once it has passed 1
     * the next repeat is switched to the other color and the count restarts. last starts at 0, so
     * an opening red counts as a repeat, and the count is kept when the color changes by chance.
     * For example, red, red, red: the first two raise the count to 2 and the third becomes yellow.
     */
    private void fillItemsSimple(int num, ArrayList<Integer> colors){
        int colorsSize = colors.size();
        int last = 0;
        int thisInARow = 0;
        for (int i=0; i<num; i++){
            int rand = random.nextInt(colorsSize);
            if (rand == last){
                if (thisInARow > 1){
                    // With the two colors passed here, 0 becomes 1 and rand-- turns 1 into 0, so
                    // the swap lands on the other color; index 0 (red) then expects LEFT and index
                    // 1 (yellow) RIGHT.
                    if (rand == 0){
                        rand = 1;
                    }else {
                        rand--;
                    }
                    last = rand;
                    thisInARow = 0;
                }else {
                    thisInARow++;
                    last = rand;
                }
            }else {
                last = rand;
            }
            ColorItem colorItem = new ColorItem(" ", colors.get(last), last==0? ItemTouchHelper.LEFT : ItemTouchHelper.RIGHT);
            items.add(colorItem);
        }
    }

    /**
     * Marks the round ended first, then picks the message by cause and reports the round before
     * showing the waiting screen.
     */
    private void failRound(boolean timeUp) {
        roundEnded = true;
        if (timeUp){
            ruleText = getString(R.string.time_is_up);
        }else {
            ruleText = getString(R.string.level16_swiped_wrong_way);
        }

        finishRoundAndSend();
        showWaitingFailed();
    }

    /**
     * Drops the callback and marks the round ended so later events find no active round; an error
     * from the timer cancel is ignored so the field is still cleared.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (tickTimer != null) tickTimer.cancel();
        } catch (Throwable ignore) {

        }
        tickTimer = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the first GameCallback found; the null check stops the other attach overload from
        // replacing it.
        if(callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Level number and round count live in inherited fields and are set here, before any view
        // or round exists.
        super.onCreate(savedInstanceState);
        levelNumber = 16;
        totalRounds = 2;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so scores, views and the swipe helper are set up
        // once, while the progress bar is reset every time the view is requested.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level16, container, false);
            initScores();
            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void restartRound(boolean isTryAgain) {
        // setupRound adds one to currentRound, so try again steps it back to replay the same round
        // (failing round 2 gives 1, rebuilt as 2) and a full restart sets 0 to build round 1.
        // Errors are logged, not thrown.
        try {
            super.restartRound(isTryAgain);
            if (isTryAgain) {
                currentRound--;
            }else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t){
            Logger.logException(t,"Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Builds the rows and texts before the intro screen is shown with them; the rows reach the
        // list only when nextRound runs.
        super.startRound();
        setupRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if(callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void nextRound() {
        // Reopens the round and hands the prepared list to the adapter, making the rows swipeable.
        roundEnded = false;
        rowAdapter.setItems(items);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // Nothing is recorded when roundScores was never set.
            if(roundScores != null) {
                if (currentRound == 1) {
                    // Records 69% of the round limit, truncated. For example, limits of 900 and
                    // 1600 give 621 for round 1 and 1104 for round 2. Any round other than 1 uses the
                    // second limit.
                    roundScores.put(1, (int) (firstRoundLimit*.69));
                } else {
                    roundScores.put(2, (int) (secondRoundLimit*.69));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t,"Exception in passRoundWithMaximum in Level5Fragment");
        }
    }
}
