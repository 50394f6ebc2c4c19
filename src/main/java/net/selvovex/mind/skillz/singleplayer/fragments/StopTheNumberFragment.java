/*
 * Runs a five-round reaction level: a shuffled list of number strings is shown one at a time in a
 * text view while a fixed-rate timer fills a progress bar, and the player must press the stop card
 * while the target number is on screen. setupRound builds each round's list and target, then
 * nextRound starts both the timer and the self-rescheduling text cycle. A correct stop records the
 * elapsed ticks as the round's score; a wrong stop or a timeout plays the wrong animation, and a
 * later tap opens the failure screen. After the last round, the summed tick scores are graded into
 * one to five stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class StopTheNumberFragment extends BaseLevelFragment implements View.OnClickListener{

    /**
     * Round time budgets in timer ticks rather than milliseconds, so they can be compared directly
     * with elapsedTicks and used as the progress bar maximum.
     */
    private final int roundTimeLevel1 = 20000 / tickInterval;
    private final int roundTimeLevel2 = 20000 / tickInterval;
    private final int roundTimeLevel3 = 25000 / tickInterval;
    private final int roundTimeLevel4 = 25000 / tickInterval;
    private final int roundTimeLevel5 = 30000 / tickInterval;
    /**
     * Pool of number strings for the current round, with duplicates allowed so that the target can
     * appear more often than its neighbours.
     */
    private final List<String> numbers = new ArrayList<>();

    /**
     * Set only when the timer runs out, so that showFailedScreen can tell a timeout apart from a
     * wrong stop; it is cleared once the failure screen is shown.
     */
    private boolean timedOut;
    /**
     * Becomes true only after the wrong animation finishes, so taps made during the bounce are
     * ignored instead of opening the failure screen.
     */
    private boolean continueShown;
    /**
     * Gates the text cycle: while it is false, a pending text change returns without scheduling
     * the next one.
     */
    private boolean timerRunning;

    /**
     * Delay between number changes, set per round from 550 ms down to 470 ms, so the later rounds
     * flash faster.
     */
    private long changeIntervalMs;
    private String targetNumber;
    /**
     * Position in numbers of the entry on screen; it wraps to 0 and the list is reshuffled when it
     * passes the end.
     */
    private int currentIndex;
    private Timer timer;
    private TextView numberView;

    /**
     * Any tap after the round has ended goes to the failure screen once continueShown is set,
     * because the root view is also wired to this listener. A stop is judged by the text actually
     * on screen. A match scores the elapsed ticks, where fewer is better, and either moves to the
     * next round or finishes the level. A mismatch cancels the timer and fails the round.
     */
    @Override
    public void onClick(View v){
        try{
            if(!isAdded())return;
            if(roundEnded){
                if(continueShown){
                    showFailedScreen();
                }
                return;
            }
            switch (v.getId()){
                case R.id.stop_card_view:
                    timerRunning = false;
                    UiHandler.cancelAll();
                    String text = numberView.getText().toString();
                    Logger.logTrace("text: " + text);
                    if(text.equals(targetNumber)){
                        roundEnded = true;
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);
                        if(currentRound == (totalRounds)){
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        }else{
                            startRound();
                        }
                    }else{
                        timer.cancel();
                        animateWrong();
                    }
                    break;
            }
        }catch(Throwable e){
            Logger.logException(e, "onClick Level51Fragment");
        }
    }

    /**
     * The view is inflated and wired only on the first call and then kept in rootView. The
     * progress reset and argument handling still run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if(rootView == null){
            initScores();
            levelNumber = 215;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level115, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Sets fonts and looks up the views that other methods use without null checks, such as
     * progressBar, wrongView and numberView. It also registers both the stop card and the root
     * view with onClick.
     */
    private void initViews(){
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);
        wrongView = rootView.findViewById(R.id.viewWrong);
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        numberView = rootView.findViewById(R.id.chronometer);
        if(numberView != null)
            numberView.setTypeface(AppPreferences.font);

        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.stop_card_view).setOnClickListener(this);
        AppUtils.TextViewUtils.applyAppTypeface((TextView)rootView.findViewById(R.id.text_view_stop));

    }

    /**
     * The level cannot be paused, so a blocked pause is reported as a failure of the current
     * round.
     */
    @Override
    public void onPauseBlocked(){
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
                );
    }

    /**
     * Both ends are inclusive: randomInRange(101, 108) calls nextInt(8), which gives 0 to 7, so
     * the result is 101 to 108.
     */
    private int randomInRange(int min, int max){
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Lower totals earn more stars, because a score is the number of ticks taken to stop. The
     * method expects a score to be stored for each of rounds 1 to 5. For example, with a total of
     * 80% of maxScore, the 78% test fails and the 82% test passes, so the result is 4 stars. A
     * total at or above 95% keeps the default of 1.
     */
    @Override
    public void calculateStars() {
        int maxScore = (roundTimeLevel1 + roundTimeLevel2 + roundTimeLevel3 + roundTimeLevel4 + roundTimeLevel5);
        int totalScore = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3)
                + roundScores.get(4) + roundScores.get(5));
        starCount = 1;
        if((totalScore) < 0.78 * maxScore)
            starCount = 5;
        else if((totalScore) < 0.82 * maxScore)
            starCount = 4;
        else if((totalScore) < 0.88 * maxScore)
            starCount = 3;
        else if((totalScore < 0.95 * maxScore))
            starCount = 2;
    }
    /**
     * setupRound always increments currentRound. Stepping it back by one therefore replays the
     * same round, and resetting it to 0 restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound = (currentRound - 1);
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        }catch(Throwable t){
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }


    /**
     * Prepares the round data first, so that the message shown by the callback already carries
     * this round's target in its rule text.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * List sizes set how often the target comes up. Round 1 has 100 to 108 twice each (18 entries,
     * target 2 of them). Round 2 has 110 to 119 twice (20). Round 3 has 250 to 269 twice plus one
     * extra target (41, target 3 of them). Round 4 has 260 to 272 once plus five more targets (18,
     * target 6 of them). Any later round has 269 to 291 once plus four more (27, target 5 of
     * them). Each target range lies inside its list's range, so the target always appears.
     */
    private void setupRound(){
        currentRound++;
        numbers.clear();
        currentIndex = 0;
        tapToContinueView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = roundTimeLevel1;
            int target = randomInRange(101, 108);
            for (int a = 100; a < 109; a++) {
                numbers.add(String.valueOf(a));
                numbers.add(String.valueOf(a));
            }
            targetNumber = String.valueOf(target);
            changeIntervalMs = 550;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTimeLevel2;
            int target = randomInRange(111, 118);
            for (int a = 110; a <= 119; a++) {
                numbers.add(String.valueOf(a));
                numbers.add(String.valueOf(a));
            }
            targetNumber = String.valueOf(target);
            changeIntervalMs = 530;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTimeLevel3;
            int target = randomInRange(251, 269);
            for (int a = 250; a <= 269; a++) {
                numbers.add(String.valueOf(a));
                numbers.add(String.valueOf(a));
            }
            targetNumber = String.valueOf(target);
            // extra copies of the target make it show up more often
            numbers.add(targetNumber);
            changeIntervalMs = 520;
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTimeLevel4;
            headerText = getString(R.string.success_congrats);
            maxTime = roundTimeLevel3;
            int target = randomInRange(261, 271);
            for (int a = 260; a <= 272; a++) {
                numbers.add(String.valueOf(a));
            }
            targetNumber = String.valueOf(target);
            numbers.add(targetNumber);
            numbers.add(targetNumber);
            numbers.add(targetNumber);
            numbers.add(targetNumber);
            numbers.add(targetNumber);
            changeIntervalMs = 490;
        } else {
            headerText = getString(R.string.success_congrats);
            maxTime = roundTimeLevel5;
            headerText = getString(R.string.success_congrats);
            int target = randomInRange(270, 290);
            for (int i = 269; i <= 291; i++) {
                numbers.add(String.valueOf(i));
            }
            targetNumber = String.valueOf(target);
            numbers.add(targetNumber);
            numbers.add(targetNumber);
            numbers.add(targetNumber);
            numbers.add(targetNumber);
            changeIntervalMs = 470;
        }
        ruleText = String.format(getString(R.string.level115_rule), targetNumber);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        continueShown = false;
        // The list is shuffled only after the extra target copies are added, so those copies are
        // spread through the order rather than grouped at the end.
        Collections.shuffle(numbers);
    }

    /**
     * Each run shows one entry and then posts itself again after changeIntervalMs, forming a chain
     * on the UI handler. The chain ends at the first run that finds the round ended or
     * timerRunning cleared. Starting it twice would create two chains that advance the same index.
     */
    private void startChangingText(){
        Logger.logTrace("startChangingText");
        UiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    Logger.logTrace("currentIndex: " + currentIndex + ", currentIndex: " + currentIndex + ", currentNumbers: " + numbers);
                    if(roundEnded || !timerRunning) return;
                    currentIndex++;
                    if(currentIndex >= numbers.size()){
                        currentIndex = 0;
                        Collections.shuffle(numbers);
                    }
                    numberView.setText(numbers.get(currentIndex));
                    startChangingText();
                }catch(Throwable e){
                    Logger.logException(e, "startChangingText Level115Fragment");
                }
            }
        }, changeIntervalMs);
    }

    /**
     * The display is reset to "0" before the first change. Every target is 101 or higher, so
     * pressing stop before the first number appears counts as a wrong stop.
     */
    @Override
    public void nextRound() {
        try{
            startTimer(0);
            continueShown = false;
            timerRunning = true;
            numberView.setText("0");
            startChangingText();

        }catch(Throwable e){
            Logger.reportException(e, "Exception in nextRound in Level51Fragment", true);
        }

    }

    /**
     * Stores 77% of the round's budget, truncated to an int. If every round is passed this way,
     * the total is at most 0.77 × maxScore, which is under the 0.78 threshold in calculateStars
     * and gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try{
            if(roundScores != null){
                if(currentRound == 1){
                    roundScores.put(1, (int)(roundTimeLevel1 * 0.77));
                }else if(currentRound== 2){
                    roundScores.put(2, (int)(roundTimeLevel2 * 0.77));
                }else if(currentRound == 3){
                    roundScores.put(3, (int)(roundTimeLevel3 * 0.77));
                }else if(currentRound == 4){
                    roundScores.put(4, (int)(roundTimeLevel4 * 0.77));
                }else if(currentRound == 5){
                    roundScores.put(5, (int)(roundTimeLevel5 * 0.77));
                }
            }
        }catch(Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level115Fragment");
        }

    }

    /**
     * Any previous timer is cancelled before the new one is made, so only one tick task advances
     * elapsedTicks. Ticks start immediately and repeat every tickInterval milliseconds.
     */
    private void startTimer(int startTicks){

        timerRunning = true;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            // Runs on the Timer's background thread. It stops itself once the round has ended or
            // the level is stopped, and on reaching maxTime it hands the failure to the UI thread.
            @Override
            public void run () {
                try{
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if (activity == null){
                                cancel();
                                return;
                            }
                            // roundEnded is checked again on the UI thread, because the player may
                            // have pressed stop between the timer check and this post; in that
                            // case the round must not also be failed.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run () {
                                    if (!roundEnded) {
                                        animateWrong();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }catch(Throwable e){
                    Logger.logException(e, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Setting roundEnded and clearing timerRunning first stops both the tick task and the text
     * chain. The tap prompt is shown, and continueShown set, only when the bounce animation ends
     * and the fragment is still attached.
     */
    private void animateWrong() {
        try{
            if(!isAdded())return;

            roundEnded = true;
            timerRunning = false;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try{
                        if(!isAdded())return;
                        if(getActivity() == null){
                            continueShown = false;
                            return;
                        }
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder fadeIn = AnimationHelper.with(AnimationType.DropOut);
                        fadeIn.duration(1500);
                        fadeIn.playOn(tapToContinueView);
                        continueShown = true;
                    }catch(Throwable e){
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }

                }
            });
        }catch(Throwable e){
            Logger.logException(e, "Exception in animatingWrong in Level51Fragment");
        }

    }

    /**
     * The wrong-stop message is built from the target and the text still on screen, which the stop
     * handler left unchanged. timedOut is cleared afterwards so the next failure is not reported
     * as a timeout.
     */
    private void showFailedScreen(){
        try{
            if(!isAdded())return;
            if(timedOut){
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        "",
                        getRoundText()
                        );
            }else{
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        String.format(getString(R.string.level115_wrong), targetNumber, numberView.getText().toString()),
                        "",
                        getRoundText()
                        );
            }
            timedOut = false;
        }catch(Throwable e){
            Logger.logException(e, "Level4Fragment setFailedScreen");
        }
    }

    /**
     * The callback is dropped and roundEnded is set first, so pending ticks and text changes find
     * the round over and stop. Exceptions from the timer shutdown are ignored.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try{
            if(timer != null)
                timer.cancel();
            timer = null;
        }catch(Throwable t){}
    }

    @Override
    public void onLevelStop(){
        super.onLevelStop();
    }

    /**
     * Both the tick timer and pending handler posts are stopped on pause, so neither keeps running
     * while the fragment is not visible.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (timer != null)
                timer.cancel();
            UiHandler.cancelAll();
        } catch (Throwable e) {
            Logger.logException(e, "Level215 onPause");
        }
    }

}
