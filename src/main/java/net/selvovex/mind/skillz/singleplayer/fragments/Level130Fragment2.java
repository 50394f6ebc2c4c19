/*
 * Runs a four-round timed puzzle on a 5 by 3 grid of pictures drawn from a fixed list of drawable
 * partner pairs: the target picture is placed without its partner and the player must tap it.
 * onCreateView inflates once and calls setupViews. startRound calls prepareRound to pick the
 * pictures and tick budget, then asks the callback to show the intro. nextRound relies on
 * prepareRound having filled imageResources and set rows, columns and maxTime; it builds the
 * board, places the pictures on shuffled cards and starts a Timer. A correct tap stores the
 * elapsed ticks as the round score, while a wrong tap or a timeout goes through animateWrong; the
 * roundEnded and canRetry fields, shared between the UI thread and the timer thread, decide which
 * taps count.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Doubles as the click listener for every card frame and for the surrounding relativeLayout, so
 * one onClick handles both card taps and the tap-to-continue after a failure.
 */
public class Level130Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    private TextView hintTextView;

    private List<Integer> imageResources;

    /**
     * Drawable id of the unpaired picture, read from imageResources index 0 in assignCardImages
     * and compared against in onClick and animateWrong.
     */
    private int targetImageRes;
    /**
     * Card views in shuffled order; index i receives imageResources index i, so shuffling this
     * list is what scatters the pictures over the grid.
     */
    private ArrayList<RImageView> cards;

    private List<Pair<Integer, Integer>> pairList;
    /**
     * Maps each drawable id to its partner in both directions, so animateWrong can find the
     * partner of whichever card was tapped.
     */
    private HashMap<Integer, Integer> matchingPairs;
    /**
     * The eight-digit colour strings carry an alpha of 0x99, so the overlay on a card's frame
     * stays partly see-through.
     */
    private static final int wrongColor = Color.parseColor("#99F44336");
    private static final int correctColor = Color.parseColor("#998BC34A");
    private int rows;
    private int columns;

    /**
     * Set only by the timer's timeout path, and read and reset by showFailedScreen to choose the
     * time-is-up text.
     */
    private boolean timedOut;
    /**
     * Stays false until the wrong-answer animation finishes, and until then onClick swallows taps
     * made after a failure.
     */
    private boolean canRetry;

    /**
     * Tick budgets per round. Timer periods are in milliseconds, so these are 15, 22.5, 31.5 and
     * 41 seconds divided by tickInterval, truncated by integer division; they serve as both the
     * timer limit and the basis for star scoring.
     */
    private final int round1Time = 15000 / tickInterval;
    private final int round2Time = 22500 / tickInterval;
    private final int round3Time = 31500 / tickInterval;
    private final int round4Time = 41000 / tickInterval;

    private Timer timer;

    /**
     * Ends the round and marks the board: the target's frame turns green, and the tapped card and
     * its partner turn red. The timer path passes -1, which has no partner in matchingPairs, so
     * for it no partner is coloured. After the wrong view bounces in, the hint shows
     * tap-to-continue and canRetry is armed.
     */
    private void animateWrong(final int image) {
        try {
            if(!isAdded()) return;

            // Set first so further card taps are blocked and the timer task cancels itself on its
            // next tick, since the wrong-tap path does not cancel the timer directly.
            roundEnded = true;

            for(RImageView removeImage : cards) {
                // Each card is coloured inside its own try, so one failing card does not leave the
                // rest unmarked.
                try {
                    // The partner test uses Integer.valueOf(...).equals because matchingPairs.get
                    // returns null for an id with no partner, which makes that branch simply
                    // false.
                    if (removeImage.getBackgroundImageRes() == targetImageRes) {
                        ((View) removeImage.getParent()).setBackgroundColor(correctColor);
                    } else if (removeImage.getBackgroundImageRes() == image) {
                        ((View) removeImage.getParent()).setBackgroundColor(wrongColor);
                    } else if (Integer.valueOf(removeImage.getBackgroundImageRes()).equals(matchingPairs.get(image))) {
                        ((View) removeImage.getParent()).setBackgroundColor(wrongColor);
                    }
                }catch (Throwable t){
                    Logger.logException(t, "animateWrong Level130");
                }
            }
            // Raised above the board so the bounce animation is not hidden by the card rows.
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        hintTextView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500L);
                        animationBuilder.playOn(hintTextView);

                        // If the fragment lost its activity during the animation, canRetry stays
                        // false and later taps do nothing.
                        if (getActivity() == null) {
                            canRetry = false;
                            return;
                        }

                        canRetry = true;
                    }catch (Throwable t){
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }

            });
        }catch (Throwable t){
            Logger.logException(t, "Exception in animatingWrong in Level130Fragment");
        }
    }

    /**
     * Rebuilds the grid from rows and columns. Each row is a horizontal LinearLayout with weight
     * 1, and each cell is a clickable FrameLayout with weight 1 wrapping an RImageView, so rows
     * share the height and cells share the width equally. With 5 rows and 3 columns this yields 15
     * frames and 15 entries in cards.
     */
    private void buildBoard(){

        LinearLayout boardLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        boardLayout.setOrientation(LinearLayout.VERTICAL);
        boardLayout.setClickable(false);
        boardLayout.removeAllViews();

        if(cards != null) cards.clear();
        cards = new ArrayList<>(rows * columns);

        int dimen = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);

        Activity activity = getActivity();

        for (int i = 0; i < rows; i++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowLayoutParams.weight = 1;
            rowLayout.setLayoutParams(rowLayoutParams);
            for (int j = 0; j < columns; j++) {
                FrameLayout frameLayout = new FrameLayout(activity);
                frameLayout.setClickable(true);

                RImageView card = new RImageView(activity);
                // The frame takes the click instead of the image, and onClick reads the card back
                // as the frame's child at index 0, so the card must stay the first child.
                card.setClickable(false);
                card.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams frameParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                frameParam.weight = 1;
                frameParam.setMargins(dimen, dimen, dimen, dimen);
                frameParam.gravity = Gravity.CENTER;

                frameLayout.setLayoutParams(frameParam);
                frameLayout.addView(card);

                frameLayout.setOnClickListener(this);
                cards.add(card);

                rowLayout.addView(frameLayout);
            }
            boardLayout.addView(rowLayout);
        }
    }

    /**
     * Needs prepareRound to have filled imageResources with at least cards.size() entries, or get
     * throws. The target id is read from index 0 because prepareRound puts it there.
     */
    private void assignCardImages(){
        Collections.shuffle(cards);
        targetImageRes = imageResources.get(0);

        for(int i = 0; i < cards.size(); i++){
            cards.get(i).setImageResource(imageResources.get(i));
        }
    }

    /**
     * One-time setup from onCreateView: builds the 24 partner pairs, finds the views, creates the
     * score array and random source, and sets the 10000 delay later passed to showMessage.
     */
    private void setupViews() {
        matchingPairs = new HashMap<>();
        pairList = new ArrayList<>();
        pairList.add(new Pair<>(R.drawable.ic_figura_02, R.drawable.ic_figura_03));
        pairList.add(new Pair<>(R.drawable.ic_figura_04, R.drawable.ic_figura_05));
        pairList.add(new Pair<>(R.drawable.ic_figura_06, R.drawable.ic_figura_07));
        pairList.add(new Pair<>(R.drawable.ic_figura_08, R.drawable.ic_figura_09));
        pairList.add(new Pair<>(R.drawable.ic_figura_10, R.drawable.ic_figura_11));
        pairList.add(new Pair<>(R.drawable.ic_figura_12, R.drawable.ic_figura_13));
        pairList.add(new Pair<>(R.drawable.ic_figura_14, R.drawable.ic_figura_15));
        pairList.add(new Pair<>(R.drawable.ic_figura_16, R.drawable.ic_figura_17));
        pairList.add(new Pair<>(R.drawable.ic_figura_18, R.drawable.ic_figura_19));
        pairList.add(new Pair<>(R.drawable.ic_figura_20, R.drawable.ic_figura_21));
        pairList.add(new Pair<>(R.drawable.ic_figura_22, R.drawable.ic_figura_23));
        pairList.add(new Pair<>(R.drawable.ic_figura_24, R.drawable.ic_figura_25));
        pairList.add(new Pair<>(R.drawable.ic_figura_26, R.drawable.ic_figura_27));
        pairList.add(new Pair<>(R.drawable.ic_figura_28, R.drawable.ic_figura_29));
        pairList.add(new Pair<>(R.drawable.ic_figura_30, R.drawable.ic_figura_31));
        pairList.add(new Pair<>(R.drawable.ic_figura_32, R.drawable.ic_figura_33));
        pairList.add(new Pair<>(R.drawable.ic_figura_34, R.drawable.ic_figura_35));
        pairList.add(new Pair<>(R.drawable.ic_figura_36, R.drawable.ic_figura_37));
        pairList.add(new Pair<>(R.drawable.ic_figura_38, R.drawable.ic_figura_39));
        pairList.add(new Pair<>(R.drawable.ic_figura_40, R.drawable.ic_figura_41));
        pairList.add(new Pair<>(R.drawable.ic_figura_42, R.drawable.ic_figura_43));
        pairList.add(new Pair<>(R.drawable.ic_figura_44, R.drawable.ic_figura_45));
        pairList.add(new Pair<>(R.drawable.ic_figura_46, R.drawable.ic_figura_47));
        pairList.add(new Pair<>(R.drawable.ic_figura_48, R.drawable.ic_figura_49));

        // Both directions are stored so that looking up either member of a pair yields the other.
        for(Pair<Integer, Integer> pair : pairList){
            matchingPairs.put(pair.first, pair.second);
            matchingPairs.put(pair.second, pair.first);
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        hintTextView = (TextView) rootView.findViewById(R.id.hint_textView);
        AppUtils.TextViewUtils.applyAppTypeface(hintTextView);

        imageResources = new ArrayList<>();
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        delay = 10000;
        random = new Random();

        // The outer layout shares this listener so a tap anywhere can continue after a failure.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

    }

    /**
     * Advances currentRound and picks this round's pictures and tick budget. All four rounds use a
     * 5 by 3 grid; only maxTime and the header differ. A round number above 4 matches no branch,
     * which leaves rows, columns and maxTime from the previous round.
     */
    private void prepareRound() {
        currentRound++;

        ruleText = getString(R.string.level130_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        imageResources.clear();
        // Shuffling the pairs each round gives a fresh target and fresh decoys.
        Collections.shuffle(pairList);

        if(currentRound == 1){
            rows = 5;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = round1Time;
        } else if(currentRound == 2){
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            rows = 5;
            columns = 3;
        } else if(currentRound == 3){
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            rows = 5;
            columns = 3;
        } else if(currentRound == 4){
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
            rows = 5;
            columns = 3;
        }

        // The first image is the target and has no partner on the board; the rest come in pairs.
        imageResources.add(pairList.get(0).first);
        // 15 / 2 is 7, so pairs 1 to 7 add 14 pictures, and with the target that makes 15, one per
        // card. This needs at least 8 pairs, and pair 0's second member is never added, which is
        // what leaves the target unpaired.
        for(int i = 0; i < (rows * columns) / 2; i++){
            imageResources.add(pairList.get(i + 1).first);
            imageResources.add(pairList.get(i + 1).second);
        }

        roundText = getRoundText();

        hintTextView.setText(null);

        // Disarmed so a tap made before a new failure cannot open the failure screen.
        canRetry = false;
    }

    /**
     * Reached from onClick once canRetry is armed, and hands the failure texts to the callback.
     * timedOut is reset here so that a later wrong tap in the retried round shows the wrong-card
     * text.
     */
    private void showFailedScreen(){
        try {
            if (getActivity() == null) return;
            if(!isAdded()) return;

            headerText = getString(R.string.oops_try_again);
            if(timedOut){
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else{
                ruleText = getString(R.string.level6_you_tapped_wrong_card);
            }

            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        }catch (Throwable t){
            Logger.logException(t, "Level130Fragment setFailedScreen");
        }
    }

    /**
     * Counts ticks on a Timer thread from startTime up to maxTime, updating the progress bar on
     * each tick. Any previous timer is cancelled first so two tasks never count at once. Reaching
     * maxTime switches to the UI thread and fails the round through animateWrong(-1) with timedOut
     * set.
     */
    private void startTimer(final int startTime){
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        if(timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked first so that a finished, stopped or released level stops the task on
                // its next tick.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if(elapsedTicks >= maxTime){
                    cancel();
                    if(!roundEnded){
                        final Activity activity = getActivity();

                        if(activity == null) cancel();
                        else
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a correct tap may
                                    // have ended the round between the post and this run.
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
        }, 0, tickInterval);
    }

    @Override
    public void onPauseBlocked(){
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        int totalMaxScore = round1Time + round2Time + round3Time + round4Time;
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;

        if(totalScore < totalMaxScore * 0.35){
            starCount = 5;
        } else if(totalScore < totalMaxScore * 0.45){
            starCount = 4;
        } else if(totalScore < totalMaxScore * 0.75){
            starCount = 3;
        } else if(totalScore < totalMaxScore * 0.92){
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage(){
        // Five stars only happens with a total under 35 percent of the budget.
        if(starCount == 5) return getString(R.string.you_have_good_eye);
        else return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;

            this.roundEnded = false;
            startRound();
        }catch (Throwable t){
            Logger.logException(t, "Exception in initForTryAgain:");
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
            buildBoard();
            assignCardImages();
            roundEnded = false;
            startTimer(0);
        }catch (Throwable t){
            Logger.reportException(t, "nextRound Level130Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum(){
        try {
            if(roundScores == null) return;
            if(currentRound == 1){
                roundScores.put(1, (int)(round1Time * 0.35));
            } else if(currentRound == 2){
                roundScores.put(2, (int)(round2Time * 0.35));
            } else if(currentRound == 3){
                roundScores.put(3, (int)(round3Time * 0.35));
            } else if(currentRound == 4){
                roundScores.put(4, (int)(round4Time * 0.35));
            }
        }catch (Throwable t){
            Logger.logException(t, "Exception in passRoundWithMaximum in Level130Fragment");
        }
    }

    @Override
    public void onRelease(){
        releaseViews();
        callback = null;
        roundEnded = true;
        if(timer != null) timer.cancel();
        if(cards != null){
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop(){
        super.onLevelStop();
        if(timer != null) timer.cancel();
    }

    @Override
    public void onClick(View v) {
        if(roundEnded){
            if(canRetry) showFailedScreen();
            return;
        }

        if (v instanceof FrameLayout) {
            RImageView card = (RImageView) ((FrameLayout) v).getChildAt(0);
            int image = card.getBackgroundImageRes();
            if (image == targetImageRes) {
                roundEnded = true;
                // Cancelled before the score is read so the count stops at the tap.
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    // Runs the next round's intro. The board is rebuilt later in nextRound.
                    startRound();
                }
            } else {
                animateWrong(image);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            initScores();

            levelNumber = 130;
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
