/*
 * Runs a four-round timed game in which the player must find the one smiley image that appears
 * only once among fifteen cards. startRound calls setupRound to pick the images, the grid size and
 * the time limit, then passes the intro texts and delay to callback.showMessage. nextRound needs
 * setupRound to have run first: it builds the grid, deals deckImages onto the cards and starts a
 * java.util.Timer that counts ticks on a background thread. A correct tap stores the elapsed ticks
 * as that round's score and either starts the next round or, after round four, works out the
 * stars. A wrong tap or a timeout tints the cards, then waits for a tap before showing the failure
 * screen; the roundEnded, canContinue and timedOut flags link the timer thread, the click handler
 * and the animation callbacks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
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

public class SmileyCardFragment extends BaseLevelFragment implements View.OnClickListener {

    private List<Integer> deckImages;
    private List<Integer> allSmileyImages;

    private int correctImageRes;
    private ArrayList<RImageView> cards;
    /**
     * Each limit is a duration in milliseconds divided by tickInterval, so it counts timer ticks;
     * the four rounds allow 15, 22.5, 31.5 and 41 seconds.
     */
    private final int roundOneLimit = 15*1000/tickInterval;
    private final int roundTwoLimit = 22500/tickInterval;
    private final int roundThreeLimit = 31500/tickInterval;
    private final int roundFourLimit = 41000/tickInterval;
    private Timer countdownTimer;
    private int columns;
    private int rows;
    private boolean canContinue;
    private boolean timedOut;
    private TextView hintView;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A pause counts as a failed attempt, so the failure screen is shown with the current
        // round text.
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    @Override
    public void calculateStars() {


        // Scores are elapsed ticks, so fewer ticks earn more stars. Example: if the limits summed
        // to 1100 ticks, the cut-offs are 385, 495, 825 and 1012. A total of 400 is not under 385
        // but is under 495, giving 4 stars; 1012 or more stays at 1 star. All four rounds must
        // have a stored score.
        final int maxPossibleScore = roundOneLimit+roundTwoLimit+roundThreeLimit+roundFourLimit;
        final int realScore = roundScores.get(1)+roundScores.get(2)+roundScores.get(3)+roundScores.get(4);

        starCount = 1;
        if(realScore < maxPossibleScore*0.35) starCount = 5;
        else if(realScore < maxPossibleScore*0.45) starCount = 4;
        else if(realScore < maxPossibleScore*0.75) starCount = 3;
        else if(realScore < maxPossibleScore*0.92) starCount = 2;
    }

    @Override
    public String getExtraMessage() {

        if(starCount == 5) return getString(R.string.you_have_good_eye);
        else return getBeFasterMessage();
    }

    /**
     * wrongCard is the image resource of the tapped card; on timeout it is -1. Tinting matches by
     * image, so both cards of a tapped pair turn red, and the single correct card turns green.
     */
    private void showMistakeFeedback(final int wrongCard) {
        try {

            if(!isAdded())return;

            // Once this is set, taps go only to the continue branch of onClick and the countdown
            // task cancels itself on its next tick.
            roundEnded = true;
            for(RImageView imageView : cards) {
                if (imageView.getBackgroundImageRes() == correctImageRes) {
                    imageView.setColorFilter(rightCardColor);
                } else if (imageView.getBackgroundImageRes() == wrongCard) {
                    imageView.setColorFilter(wrongCardColor);
                }
            }
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if(!isAdded())return;

                        // The tap-to-continue hint appears only after the bounce animation ends.
                        hintView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500L);
                        animationBuilder.playOn(hintView);

                        // canContinue becomes true only here, once the animation has finished with
                        // an attached activity; taps made earlier are ignored.
                        if(getActivity() == null){
                            canContinue = false;
                            return;
                        }else{
                            canContinue = true;
                        }

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * Semi-transparent ARGB overlays, with alpha 0x99, in red for the wrong card and green for the
     * correct one.
     */
    private static final int wrongCardColor = Color.parseColor("#99F44336");
    private static final int rightCardColor = Color.parseColor("#998BC34A");

    @Override
    public void onRelease() {
        // Setting roundEnded makes any countdown task still scheduled cancel itself on its next
        // tick.
        releaseViews();

        callback = null;
        roundEnded = true;

        if(cards!=null){
            cards.clear();
            cards = null;
        }
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();

        // The base class is stopped first; the timer task also checks isStopped, so both paths end
        // the countdown.
        if(countdownTimer!=null){
            countdownTimer.cancel();
        }
    }

    @Override
    public void onClick(View v) {

        // After a mistake or timeout, a tap anywhere, including the root layout, opens the failure
        // screen, but only once canContinue is set. After a correct tap, setupRound has already
        // cleared canContinue.
        if(roundEnded){
            if(canContinue){
                showFailedScreen();
            }
            return;
        }

        // Only card containers are FrameLayouts whose first child is the card image; other clicks
        // do nothing here.
        if(v instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) v;
            RImageView view = (RImageView) layout.getChildAt(0);
            final int viewImage = view.getBackgroundImageRes();

            if(viewImage == correctImageRes ){
                roundEnded = true;
                countdownTimer.cancel();
                // The round's score is the number of ticks taken to find the card.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    // startRound increments currentRound through setupRound.
                    startRound();
                }

            }else{
                showMistakeFeedback(viewImage);
            }
        }
    }

    /**
     * Builds a rows by columns grid. Each row and each card has weight 1, so the cards share the
     * container space equally. The cards list is recreated, so it always matches the views now on
     * screen.
     */
    private void buildBoard(){

        LinearLayout pairsContainer = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        pairsContainer.setOrientation(LinearLayout.VERTICAL);
        pairsContainer.setClickable(false);
        pairsContainer.removeAllViews();

        if(cards!=null){
            cards.clear();
        }

        cards = new ArrayList<>(rows*columns);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);
        Activity activity =  getActivity();

        for (int r = 0; r < rows; ++r) {

            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowLayoutParams.weight = 1;
            rowLayout.setLayoutParams(rowLayoutParams);

            for (int c = 0; c < columns; ++c) {
                LinearLayout.LayoutParams currentLayoutParams;
                FrameLayout cardLayout = new FrameLayout(activity);
                cardLayout.setClickable(true);

                ImageView cardImage = new RImageView(activity);
                cardImage.setClickable(false);
                cardImage.setScaleType(ImageView.ScaleType.FIT_XY);


                currentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                currentLayoutParams.weight = 1;
                currentLayoutParams.setMargins(margin, margin, margin, margin);
                currentLayoutParams.gravity = Gravity.CENTER;
                cardLayout.setLayoutParams(currentLayoutParams);

                cardLayout.addView(cardImage);
                cardLayout.setOnClickListener(this);

                // The card is kept in creation order; shuffleCards later reorders this list to
                // place images at random.
                cards.add((RImageView) cardImage);
                rowLayout.addView(cardLayout);
            }

            pairsContainer.addView(rowLayout);
        }

    }

    private void shuffleCards() {

        // The card views are shuffled rather than the images. Images are then dealt in deck order,
        // so deck index 0, the unpaired image, lands on a random card. The deck must have at least
        // as many entries as there are cards.
        Collections.shuffle(cards);
        correctImageRes = deckImages.get(0);

        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setImageResource(deckImages.get(i));
        }
    }

    private void initViews() {

        allSmileyImages = new ArrayList<>();
        allSmileyImages.add(R.drawable.ic_smiley_card_1);
        allSmileyImages.add(R.drawable.ic_smiley_card_2);
        allSmileyImages.add(R.drawable.ic_smiley_card_3);
        allSmileyImages.add(R.drawable.ic_smiley_card_4);
        allSmileyImages.add(R.drawable.ic_smiley_card_5);
        allSmileyImages.add(R.drawable.ic_smiley_card_6);
        allSmileyImages.add(R.drawable.ic_smiley_card_7);
        allSmileyImages.add(R.drawable.ic_smiley_card_8);
        allSmileyImages.add(R.drawable.ic_smiley_card_9);
        allSmileyImages.add(R.drawable.ic_smiley_card_10);
        allSmileyImages.add(R.drawable.ic_smiley_card_11);
        allSmileyImages.add(R.drawable.ic_smiley_card_12);
        allSmileyImages.add(R.drawable.ic_smiley_card_13);
        allSmileyImages.add(R.drawable.ic_smiley_card_14);
        allSmileyImages.add(R.drawable.ic_smiley_card_15);
        allSmileyImages.add(R.drawable.ic_smiley_card_16);
        allSmileyImages.add(R.drawable.ic_smiley_card_17);
        allSmileyImages.add(R.drawable.ic_smiley_card_18);
        allSmileyImages.add(R.drawable.ic_smiley_card_19);
        allSmileyImages.add(R.drawable.ic_smiley_card_20);
        allSmileyImages.add(R.drawable.ic_smiley_card_21);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        hintView = (TextView) rootView.findViewById(R.id.hint_textView);
        TextViewUtils.applyAppTypeface(hintView);

        deckImages = new ArrayList<>();

        // Keyed by round number, 1 to 4, holding the elapsed ticks for each round.
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // Passed to callback.showMessage each time a round starts.
        delay = 10000;
        random = new Random();

        // Lets a tap outside the cards reach onClick, so the player can continue after a mistake.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

    }

    /**
     * Advances currentRound before choosing settings; restartRound relies on this by lowering the
     * counter first. Every round uses the same 5 by 3 grid; only the time limit and header change.
     */
    private void setupRound() {
        currentRound++;

        ruleText = getString(R.string.level86_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        deckImages.clear();
        // A fresh shuffle picks a new unpaired image and new pair images for each round.
        Collections.shuffle(allSmileyImages);

        if (currentRound == 1) {
            rows = 5;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = roundOneLimit;
        } else if (currentRound == 2) {
            rows = 5;
            headerText = getString(R.string.success_congrats);
            maxTime = roundTwoLimit;
            columns = 3;
        } else if (currentRound == 3) {
            rows = 5;
            headerText = getString(R.string.success_congrats);
            maxTime = roundThreeLimit;
            columns = 3;
        } else if (currentRound == 4) {
            rows = 5;
            headerText = getString(R.string.success_congrats);
            maxTime = roundFourLimit;
            columns = 3;
        }

        // The first image is the single card to find; every other image is added as a pair
        deckImages.add(allSmileyImages.get(0));
        // With 15 cards, 15/2 gives 7 by integer division, so the deck holds 1 + 2×7 = 15 images.
        // This uses allSmileyImages entries 0 to 7 out of 21.
        for (int i=0; i<(rows*columns)/2; i++){
            deckImages.add(allSmileyImages.get(i+1));
            deckImages.add(allSmileyImages.get(i+1));
        }

        roundText = getRoundText();

        // Clears the previous round's tap-to-continue hint and disables continuing until a new
        // mistake occurs.
        hintView.setText(null);
        canContinue = false;
    }

    /**
     * Chooses the message from timedOut, then clears that flag so a later wrong tap is not
     * reported as a timeout.
     */
    private void showFailedScreen() {
        try {

            if(getActivity()==null || !isAdded())return;

            headerText = getString(R.string.oops_try_again);

            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level6_you_tapped_wrong_card);
            }

            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(
                    headerText,
                    ruleText,
                    tapToContinueText,
                    roundText
            );
        } catch (Throwable e) {
            Logger.logException(e, "Level72Fragment setFailedScreen");
        }
    }

    @Override
    public void nextRound() {
        try {
            // The board must be built before shuffleCards, which iterates the cards list.
            // roundEnded must be cleared before the countdown starts, or the task would cancel
            // itself on its first tick.
            buildBoard();
            shuffleCards();
            roundEnded = false;
            startCountdown(0);

        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level72Fragment", true);
        }
    }

    /**
     * Resets the tick count to elapsed and sizes the progress bar to maxTime. The task runs on the
     * timer's own thread.
     */
    private void startCountdown(int elapsed) {
        elapsedTicks = elapsed;
        progressBar.setMax(maxTime);
        // Cancelling the previous timer ensures only one countdown advances elapsedTicks at a
        // time.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new java.util.Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                if(roundEnded || isStopped){
                    cancel();
                    return;
                }

                elapsedTicks ++;
                progressBar.setProgress(elapsedTicks);

                // When the limit is reached, the timer stops and the timeout is handed to the UI
                // thread. roundEnded is checked again there, because a correct tap may have ended
                // the round in the meantime.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();

                        if(activity==null){
                            cancel();
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    roundEnded = true;
                                    // timedOut makes showFailedScreen report that time ran out
                                    // instead of a wrong tap.
                                    timedOut = true;
                                    showMistakeFeedback(-1);
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);


    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Lowering the counter makes setupRound's increment replay the same round; otherwise
            // the game restarts from round 1.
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
        setupRound();
        callback.showMessage(
                headerText,
                ruleText,
                tapToContinueText,
                roundText,
                delay);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated view is reused when the fragment view is recreated, so scores, images and
        // views are set up only once.
        if (rootView == null) {

            initScores();
            levelNumber = 180;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level180, container, false);
            initViews();




        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void passRoundWithMaximum() {
        try {

            // Records 35% of the round's tick limit, truncated to an int, so the stored score
            // never exceeds that share. currentRound values outside 1 to 4 store nothing.
            if(roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (roundOneLimit * 0.35));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (roundTwoLimit * 0.35));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (roundThreeLimit * 0.35));
                else if (currentRound == 4)
                    roundScores.put(4, (int) (roundFourLimit * 0.35));
            }


        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }
}
