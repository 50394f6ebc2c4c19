/*
 * Runs a four-round timed level on a 5-by-3 grid where one image appears once and seven others
 * appear twice, and tapping the lone image wins the round. startRound calls prepareRound to choose
 * images, grid size and time limit, then hands the round texts to the callback. nextRound builds
 * the grid, deals the images and starts a Timer that counts ticks toward maxTime. A correct tap
 * records the elapsed ticks and starts the next round, or computes stars after round four. A wrong
 * tap or a timeout colours the cards, waits for one more tap and then reports failure, with
 * roundEnded and awaitingResult gating both clicks and the timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level130Fragment3 extends BaseLevelFragment implements View.OnClickListener{

    /**
     * Overlay colours set on a card's parent frame: correctColor marks the lone card, wrongColor
     * marks the tapped card and its matches.
     */
    private static final int wrongColor = Color.parseColor("#99F44336");
    private static final int correctColor = Color.parseColor("#998BC34A");

    private TextView hintView;
    /**
     * Twelve pairs whose two members are the same drawable, so each pair supplies two copies of
     * one image; the list is reshuffled every round.
     */
    private List<Pair<Integer, Integer>> pairs;

    /**
     * Maps every id to its partner in both directions; animateWrong uses it to mark the tapped
     * card's matches.
     */
    private HashMap<Integer, Integer> pairMap;
    /**
     * Images for the current round in deal order; index 0 is always the lone image.
     */
    private List<Integer> resourceIds;
    /**
     * Card views in shuffled order; shuffleCards gives the view at index i the image at
     * resourceIds index i.
     */
    private ArrayList<RImageView> cards;
    /**
     * Becomes true only once the wrong-answer animation has finished, so the next tap opens the
     * failed screen instead of being ignored.
     */
    private boolean awaitingResult;
    private Timer timer;

    private int correctResource;
    /**
     * Set by timer expiry so showFailedScreen picks the time-up text; showFailedScreen clears it
     * after use.
     */
    private boolean timedOut;

    private int rows;
    private int columns;

    /**
     * Per-round time limits in ticks, used both as maxTime and as the basis for stars.
     */
    private final int roundDuration1;
    private final int roundDuration2;
    private final int roundDuration3;
    private final int roundDuration4;

    /**
     * Converts millisecond limits to ticks by integer division, so tickInterval must be non-zero
     * and is already set when this body runs; any remainder is dropped.
     */
    public Level130Fragment3(){
        roundDuration1 = 22000 / tickInterval;
        roundDuration2 = 30500 / tickInterval;
        roundDuration3 = 41500 / tickInterval;
        roundDuration4 = 51000 / tickInterval;
    }

    /**
     * Ends the round and colours the board: the lone card's frame as correct, and frames holding
     * the tapped image (or its pair partner) as wrong. A timeout passes -1, which matches no card
     * as tapped.
     */
    private void animateWrong(int wrongResourceId){
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            for (RImageView imageView : cards) {
                try {
                    if (imageView.getBackgroundImageRes() == correctResource) {
                        ((View) imageView.getParent()).setBackgroundColor(correctColor);
                    } else if (imageView.getBackgroundImageRes() == wrongResourceId) {
                        ((View) imageView.getParent()).setBackgroundColor(wrongColor);
                    } else if (imageView.getBackgroundImageRes() == pairMap.get(wrongResourceId)) {
                        ((View) imageView.getParent()).setBackgroundColor(wrongColor);
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "animateWrong Level130");
                }
            }
            // Raised above the grid so the wrong indicator is drawn over the cards during the
            // bounce.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        hintView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500L);
                        animationBuilder.playOn(hintView);
                        // awaitingResult is set only while the fragment still has an activity, so
                        // a detached fragment never reaches showFailedScreen from a later tap.
                        if (getActivity() != null) {
                            awaitingResult = true;
                        } else {
                            awaitingResult = false;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e){
            Logger.logException(e, "Exception in animatingWrong in Level130Fragment");
        }
    }

    @Override
    public void onClick(View view) {
        // While roundEnded is true, taps during the bounce animation or between rounds are
        // dropped; only a tap after awaitingResult triggers failure.
        if (roundEnded) {
            if (awaitingResult) {
                showFailedScreen();
            }
            return;
        } else if (view instanceof FrameLayout) {
            RImageView comp = (RImageView) ((FrameLayout) view).getChildAt(0);
            int clickedResourceId = comp.getBackgroundImageRes();

            if (clickedResourceId == correctResource) {
                roundEnded = true;
                timer.cancel();
                // Scores are keyed by round number 1 to 4, which is the form calculateStars reads
                // back.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                animateWrong(clickedResourceId);
            }
        }
    }

    /**
     * Rebuilds the grid from scratch each round: a vertical list of rows, each an equal-weight
     * horizontal row of equal-weight card frames.
     */
    private void buildCards() {
        LinearLayout mainLL = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        mainLL.setOrientation(LinearLayout.VERTICAL);
        mainLL.setClickable(false);
        mainLL.removeAllViews();
        if(cards != null)
            cards.clear();

        cards = new ArrayList<>(rows * columns);

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);

        Activity context = getActivity();

        for (int i = 0; i < rows; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            row.setLayoutParams(rowParams);

            for (int j = 0; j < columns; j++) {
                FrameLayout cardLayout = new FrameLayout(context);
                // The frame is the clickable target and the image is not, so onClick always
                // receives the frame and finds the image at child 0.
                cardLayout.setClickable(true);

                ImageView cardView = new RImageView(context);
                cardView.setClickable(false);
                cardView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;
                cardLayout.setLayoutParams(cardParams);

                cardLayout.addView(cardView);
                cardLayout.setOnClickListener(this);

                cards.add((RImageView) cardView);

                row.addView(cardLayout);
            }

            mainLL.addView(row);
        }
    }

    /**
     * Shuffling the views rather than the ids still randomises placement. For example, if the view
     * at grid position 9 lands at index 0, it receives resourceIds index 0, the lone image.
     */
    private void shuffleCards() {
        Collections.shuffle(cards);
        correctResource = resourceIds.get(0);
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setImageResource(resourceIds.get(i));
        }
    }

    /**
     * One-time setup run only when the root view is first inflated: builds the pair map, looks up
     * shared views and allocates round state.
     */
    private void setupViews(){

        pairMap = new HashMap<>();
        pairs = new ArrayList<>();
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i1, R.drawable.ic_level155_r1_i1));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i2, R.drawable.ic_level155_r1_i2));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i3, R.drawable.ic_level155_r1_i3));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i4, R.drawable.ic_level155_r1_i4));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i5, R.drawable.ic_level155_r1_i5));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i6, R.drawable.ic_level155_r1_i6));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i7, R.drawable.ic_level155_r1_i7));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i8, R.drawable.ic_level155_r1_i8));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i9, R.drawable.ic_level155_r1_i9));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i10, R.drawable.ic_level155_r1_i10));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i11, R.drawable.ic_level155_r1_i11));
        pairs.add(new Pair<>(R.drawable.ic_level155_r1_i12, R.drawable.ic_level155_r1_i12));

        // Both directions are stored; with identical members each id simply maps to itself.
        for(Pair<Integer, Integer> pair : pairs){
            pairMap.put(pair.first, pair.second);
            pairMap.put(pair.second, pair.first);
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        hintView = (TextView)rootView.findViewById(R.id.hint_textView);
        TextViewUtils.applyAppTypeface(hintView);

        resourceIds = new ArrayList<>();

        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Passed to callback.showMessage on every startRound.
        delay = 10000;

        random = new Random();

        // A background listener lets a tap anywhere continue after a wrong answer.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Advances currentRound before anything else; restartRound depends on this, decrementing first
     * so a retry lands on the same round.
     */
    private void prepareRound(){
        currentRound++;
        ruleText = getString(R.string.level130_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        resourceIds.clear();
        Collections.shuffle(pairs);

        // Every round uses the same 5-by-3 grid and differs only in header text and time limit; a
        // round number above four keeps the previous round's values.
        if(currentRound == 1){
            rows = 5;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = roundDuration1;
        } else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration2;
            rows = 5;
            columns = 3;
        } else if(currentRound == 3){
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration3;
            rows = 5;
            columns = 3;
        } else if(currentRound == 4){
            headerText = getString(R.string.success_congrats);
            maxTime = roundDuration4;
            rows = 5;
            columns = 3;
        }
        // the first pair's image is placed once, every following pair's images twice
        resourceIds.add(pairs.get(0).first);
        // With 5 rows and 3 columns, 15 / 2 = 7 pairs give 1 + 14 = 15 images, one per card.
        // Because pairs holds 12 entries, rows * columns / 2 must stay at 11 or below.
        for(int i = 1 ; i <= rows * columns / 2 ; i++){
            resourceIds.add(pairs.get(i).first);
            resourceIds.add(pairs.get(i).second);
        }
        roundText = getRoundText();
        hintView.setText(null);
        awaitingResult = false;
    }

    /**
     * Builds the failure texts, choosing the time-up or wrong-card message from timedOut, and
     * passes them to the callback. It returns early if the fragment is detached.
     */
    private void showFailedScreen(){
        try {
            if (getActivity() == null || !isAdded()) {
                return;
            }

            headerText = getString(R.string.oops_try_again);
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level6_you_tapped_wrong_card);
            }
            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e){
            Logger.logException(e, "Level130Fragment setFailedScreen");
        }
    }

    /**
     * Cancels any previous timer before scheduling a new one, so only one tick loop updates
     * elapsedTicks and the progress bar.
     */
    private void startTimer(int elapsedTime){
        elapsedTicks = elapsedTime;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once the round ends or the level is stopped, which also
                // stops the counting after a correct tap.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // Expiry is detected on the timer thread but handled on the UI thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // roundEnded is rechecked because a correct tap can end the
                                    // round between scheduling this runnable and running it.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        timedOut = true;
                                        animateWrong(-1);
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
        // Pausing this level counts as a failure, so it reports failure straight away with an
        // empty continue text.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Compares the four recorded tick counts with the summed limits, 22000 + 30500 + 41500 + 51000
     * = 145000 ms in ticks. In milliseconds, totals under 50750 give 5 stars, under 65250 give 4,
     * under 108750 give 3, under 133400 give 2, and anything else gives 1. All four rounds must
     * have a score.
     */
    @Override
    public void calculateStars() {
        int totalTime = roundDuration1 + roundDuration2 + roundDuration3 + roundDuration4;
        int time = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (time < totalTime * 0.35) {
            starCount = 5;
        } else if (time < totalTime * 0.45) {
            starCount = 4;
        } else if (time < totalTime * 0.75) {
            starCount = 3;
        } else if (time < totalTime * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        // Five stars get the praise message; every other count gets the speed-up message.
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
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
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            buildCards();
            shuffleCards();
            roundEnded = false;
            startTimer(0);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level130Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores == null){
                return;
            }
            if(currentRound == 1){
                roundScores.put(1, (int) (roundDuration1 * 0.35));
            } else if(currentRound == 2){
                roundScores.put(2, (int) (roundDuration2 * 0.35));
            } else if(currentRound == 3){
                roundScores.put(3, (int) (roundDuration3 * 0.35));
            } else if(currentRound == 4){
                roundScores.put(4, (int) (roundDuration4 * 0.35));
            }
        }catch (Throwable e){
            Logger.logException(e, "Exception in passRoundWithMaximum in Level130Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if(timer != null) {
            timer.cancel();
        }
        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 198;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level130, container, false);
            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
