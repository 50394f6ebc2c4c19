/*
 * Runs a two-round memory level in which the player finds matching pairs of cards on a grid before
 * a tick timer runs out. startRound calls setupNextRound to choose the round's texts, images, grid
 * size and time limit, then shows the round message. nextRound then builds the grid, assigns
 * shuffled images and zooms the cards in, and startListener starts the timer once that animation
 * ends. Taps come back through onCardSelected, which compares two selections and counts down
 * pairsLeft; the last pair ends the round, and nextRoundListener records the ticks used and either
 * starts the next round or computes stars. If the timer reaches maxTime first, the cards are
 * blocked and zoomed out and the failed screen is shown. The timer thread, the UI callbacks and
 * card taps all check the shared roundEnded flag, so whichever path ends a round stops the others.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.circularreveal.widgets.RevealLinearLayout;
import net.selvovex.mind.skillz.rcomponents.reveal.manager.RevealManager;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Memory level: find the matching pairs of cards before the time runs out.
 */
public class Level94Fragment6 extends BaseLevelFragment implements View.OnClickListener, Level94CardView.Callback{

    /**
     * Round one's limit in ticks. calculateStars also adds it to timeLimitSecond to get the total
     * that scores are measured against.
     */
    private final int timeLimit;
    /**
     * Round two's limit in ticks, chosen as maxTime when currentRound is not 1.
     */
    private final int timeLimitSecond;
    /**
     * Only one Timer runs at a time, because startTimer cancels the previous one before it creates
     * a new one.
     */
    private Timer timer;
    /**
     * When true, onPauseBlocked does not restart the timer, and a tap after the round has ended
     * opens the failed screen.
     */
    private boolean timerPaused = false;
    private Animation.AnimationListener nextRoundListener;
    private Animation.AnimationListener timeUpListener;
    private CardAnimator cardAnimator;
    private Animation.AnimationListener startListener;
    /**
     * True from setupNextRound until the zoom-in animation ends. While it is set, onPauseBlocked
     * does not start a timer, because startListener will start one.
     */
    private boolean isAnimating = false;
    /**
     * The pending selection slots. onCardSelected clears both after every comparison, so a pair is
     * always two fresh taps.
     */
    private Level94CardView firstCard;
    private Level94CardView secondCard;
    /**
     * Drawable ids for the round, with each id listed exactly twice. The list must hold rows *
     * columns entries, because shuffleCards indexes it by card position.
     */
    private List<Integer> cardImages;
    /**
     * Counts down from rows * columns / 2 as pairs match. Reaching zero ends the round
     * successfully.
     */
    private int pairsLeft;
    private boolean hasPendingRound;

    /**
     * setupNextRound replaces these defaults before any board is built.
     */
    private int rows = 8;
    private int columns = 6;
    private List<Level94CardView> cards;
    
    public Level94Fragment6() {
        // The limits are converted from milliseconds to ticks (40000 and 50500 divided by
        // tickInterval). Integer division drops any remainder.
        timeLimit = 40000 / tickInterval;
        timeLimitSecond = 50500 / tickInterval;
    }

    //End Level Methods
    private void showFailedScreen() {
        try {
            // getString needs an attached fragment, so a late animation callback after detach does
            // nothing.
            if(!isAdded())return;

            tapToContinueView.setText("");

            ruleText = getString(R.string.time_is_up);
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level1Fragment setFailedScreen");
        }
    }

    private void advanceOrFinish() {
        // totalRounds is 2, so this branch runs only after round two. By then nextRoundListener
        // has stored both scores that calculateStars reads.
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            isAnimating = false;
            startRound();
        }
    }

    private void buildBoard() {
        // Callbacks are detached from the discarded views so that stale cards can no longer report
        // selections to this fragment.
        for (Level94CardView card : cards) {
            card.setCallBack(null);
        }
        cards.clear();
        LinearLayout principalLayout = ((LinearLayout) rootView.findViewById(R.id.linearLayout1));
        principalLayout.setOrientation(LinearLayout.VERTICAL);
        principalLayout.removeAllViews();
        principalLayout.removeAllViewsInLayout();

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int row = 0; row < rows; row++) {

            LinearLayout rowLayout = new RevealLinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Each row gets weight 1 so the rows share the height equally, and the cards below do
            // the same for the width.
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearParams.weight = 1;
            rowLayout.setLayoutParams(linearParams);

            for (int column = 0; column < columns; column++) {

                // The view is inflated without a parent, so its layout params are set explicitly
                // further down.
                Level94CardView cardView = (Level94CardView) LayoutInflater.from(getActivity()).inflate(R.layout.level94_cardview, null, false);
                cardView.setCallBack(this);

                ((ImageView) cardView.findViewById(R.id.imageBackground)).setScaleType(ImageView.ScaleType.FIT_CENTER);
                ((ImageView) cardView.findViewById(R.id.selectableBackground)).setScaleType(ImageView.ScaleType.FIT_CENTER);

                RevealManager revealManager = new RevealManager();
                revealManager.setStartValue(1);
                revealManager.setEndValue(1000);

                cardView.setViewRevealManager(revealManager);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                buttonParams.weight = 1;
                buttonParams.setMargins(margin, margin, margin, margin);
                buttonParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(buttonParams);

                cardView.setOnClickListener(this);
                rowLayout.addView(cardView);
                cards.add(cardView);
            }
            principalLayout.addView(rowLayout);
        }
        // The old animator was built over the previous card list. It is reset before a new one is
        // made for the cards just added.
        if(cardAnimator != null) {
            cardAnimator.reset();
        }
        cardAnimator = new CardAnimator(rows, columns, cards);
        cardAnimator.setDelay(450);
        cardAnimator.setDuration(450);
    }

    private void startTimer(int startTimerAt) {
        // Resumes from startTimerAt ticks. onPauseBlocked passes the ticks already used, and a new
        // round passes 0.
        elapsedTicks = startTimerAt;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        // The initial delay is 0, so the first tick runs at once. For example, startTimer(0) makes
        // elapsedTicks 1 immediately, and with a maxTime of 400 the time-up path fires on the
        // 400th run.
        timer.scheduleAtFixedRate(new TimerTask(){
            @Override
            public void run(){
                // A completed match, onRelease or a stop sets these flags, and the task then
                // cancels itself on its next tick.
                if(roundEnded || isStopped){
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        final Activity activity = getActivity();
                        if(activity == null){
                            cancel();
                        }else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // roundEnded is checked again on the UI thread because the
                                    // last pair may have been matched after this tick was posted.
                                    // Only one of the success and time-up paths can set it.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        // The cards are blocked before the zoom-out so that taps
                                        // during the animation cannot select cards.
                                        blockAllCards();
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                cardAnimator.animate(timeUpListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }
    
    private void blockAllCards(){
        for(Level94CardView cardView : cards){
            cardView.setIsBlocked(true);
        }
    }

    private void initViews() {
        startListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The clock starts only once every card has zoomed in, so the entry animation does
                // not use up the player's time.
                startTimer(0);
                isAnimating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        nextRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The timer was cancelled when the last pair matched, so elapsedTicks holds the
                // ticks this round used. A lower score is better in calculateStars.
                roundScores.put(currentRound, elapsedTicks);
                advanceOrFinish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        timeUpListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showFailedScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        // Holds one entry per round, keyed by round number 1 or 2.
        roundScores = new SparseArray<>(2);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        // The display time, 10 seconds, passed to showMessage with each round's texts.
        delay = 10*1000;

        // This is only an initial capacity; buildBoard fills the list with rows * columns cards.
        cards = new ArrayList<>(7 * 12);
        cardImages = new ArrayList<>();
        random = new Random();

        //noinspection ConstantConditions
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if(timer != null && !timerPaused && !isAnimating) {
            // The timer resumes from the ticks already used rather than from 0, so a pause does
            // not give extra time.
            // Not while the cards animate in: the animation's end starts the round's timer.
            startTimer(elapsedTicks);
        }
    }
    
    private void setupNextRound() {
        try {
            currentRound++;
            // Marks the round as animating until startListener clears the flag, so a pause in
            // between does not start the timer early.
            isAnimating = true;
            hasPendingRound = true;
            cardImages.clear();
            ruleText = getString(R.string.level78_rule);
            if (currentRound == 1) {
                headerText = getLevelTitle();
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimit;
                // Ten drawables, each listed twice: 20 images for the 5 by 4 grid below.
                cardImages.add(R.drawable.level209_r1_i1_1);
                cardImages.add(R.drawable.level209_r1_i1_4);

                cardImages.add(R.drawable.level209_r1_i2_1);
                cardImages.add(R.drawable.level209_r1_i2_4);

                cardImages.add(R.drawable.level209_r1_i3_1);
                cardImages.add(R.drawable.level209_r1_i3_4);

                cardImages.add(R.drawable.level209_r2_i1_1);
                cardImages.add(R.drawable.level209_r2_i1_4);

                cardImages.add(R.drawable.level209_r2_i2_1);
                cardImages.add(R.drawable.level209_r2_i3_4);

                cardImages.add(R.drawable.level209_r1_i1_1);
                cardImages.add(R.drawable.level209_r1_i1_4);

                cardImages.add(R.drawable.level209_r1_i2_1);
                cardImages.add(R.drawable.level209_r1_i2_4);

                cardImages.add(R.drawable.level209_r1_i3_1);
                cardImages.add(R.drawable.level209_r1_i3_4);

                cardImages.add(R.drawable.level209_r2_i1_1);
                cardImages.add(R.drawable.level209_r2_i1_4);

                cardImages.add(R.drawable.level209_r2_i2_1);
                cardImages.add(R.drawable.level209_r2_i3_4);


                // The grid size is only stored here. buildBoard reads rows and columns later in
                // nextRound, so this method must run before the board is built.
                rows = 5;
                columns = 4;
            } else {
                headerText = getString(R.string.success_congrats);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitSecond;

                // Nine drawables, each listed twice: 18 images for the 6 by 3 grid below.
                cardImages.add(R.drawable.level209_r3_i1_1);
                cardImages.add(R.drawable.level209_r3_i1_2);
                cardImages.add(R.drawable.level209_r3_i3_2);
                cardImages.add(R.drawable.level209_r3_i3_4);
                cardImages.add(R.drawable.level209_r3_i1_3);
                cardImages.add(R.drawable.level209_r3_i1_4);

                cardImages.add(R.drawable.level209_r3_i2_1);
                cardImages.add(R.drawable.level209_r3_i2_2);
                cardImages.add(R.drawable.level209_r3_i2_3);
                cardImages.add(R.drawable.level209_r3_i1_1);
                cardImages.add(R.drawable.level209_r3_i1_2);
                cardImages.add(R.drawable.level209_r3_i3_2);
                cardImages.add(R.drawable.level209_r3_i3_4);
                cardImages.add(R.drawable.level209_r3_i1_3);
                cardImages.add(R.drawable.level209_r3_i1_4);

                cardImages.add(R.drawable.level209_r3_i2_1);
                cardImages.add(R.drawable.level209_r3_i2_2);
                cardImages.add(R.drawable.level209_r3_i2_3);
                rows = 6;
                columns = 3;
            }

            // Round one gives 5 * 4 / 2 = 10 pairs, and round two gives 6 * 3 / 2 = 9.
            pairsLeft = rows * columns / 2;
            roundText = getRoundText();
            tapToContinueView.setText("");
            timerPaused = false;
            // The flag is cleared so that the next timer and card taps are not stopped by the
            // previous round's end.
            roundEnded = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level94 next rules");
        }
    }

    private void shuffleCards() {
        try {
            // The list is shuffled and then assigned by index, so card i gets image i. If the list
            // were shorter than the cards, get would throw and be logged here, leaving the
            // remaining cards without an image.
            Collections.shuffle(cardImages);
            for (int i = 0; i < cards.size(); i++) {
                cards.get(i).setBackgroundImage(cardImages.get(i));
            }
        } catch (Throwable e) {
            Logger.logException(e, "populateAll");
        }
    }

    private void resetCards() {
        for (Level94CardView card : cards) {
            card.reset();
        }
    }

    @Override
    public void calculateStars() {
        // Both values are in ticks. For limits of 400 and 505 ticks the total is 905, so five
        // stars need under 615.4 ticks in total, four under 678.75, three under 769.25 and two
        // under 814.5. Anything slower gets one star.
        int fastestTime = timeLimit + timeLimitSecond;
        // Unboxing needs both rounds present in roundScores. advanceOrFinish guarantees this by
        // calling here only after round two.
        int userTime = roundScores.get(1) + roundScores.get(2);

        starCount = 1;
        if (userTime < fastestTime * .68)
            starCount = 5;
        else if (userTime < fastestTime * .75)
            starCount = 4;
        else if (userTime < fastestTime * .85)
            starCount = 3;
        else if (userTime < fastestTime * .90)
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5)
            return getString(R.string.you_have_good_eye);
        else
            return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupNextRound increments currentRound, so decrementing first replays the same
            // round. Resetting to 0 restarts from round one.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // The order matters: setupNextRound fills headerText, ruleText and roundText before
        // showMessage reads them.
        setupNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }
    
    @Override
    public void nextRound() {
        // buildBoard must come first, since it uses the grid size from setupNextRound and creates
        // the cards that resetCards and shuffleCards work on.
        buildBoard();
        resetCards();
        shuffleCards();
        cardAnimator.animate(startListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }
    
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // 0.67 is just under the 0.68 five-star threshold, so passing both rounds this
                    // way gives five stars. For example, a limit of 400 ticks gives a score of
                    // 268.
                    roundScores.put(1, (int) (timeLimit * .67));
                }
                else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitSecond * .67));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level94Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any TimerTask that is still scheduled cancel itself on its next
        // tick, on top of the cancel below.
        roundEnded = true;
        if (timer != null) timer.cancel();
        wrongView = null;
        if(cards != null) {
            for (Level94CardView card : cards) {
                card.setCallBack(null);
            }
            cards.clear();
        }
        firstCard = null;
        secondCard = null;
    }

    @Override
    public void onLevelStop() {
        // No ticks run while the level is stopped. onPauseBlocked later restarts the timer from
        // elapsedTicks.
        super.onLevelStop();
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onCardBlockedTap(Level94CardView selectableView) {
        Logger.logTrace("onBlockedCardClicked");
    }

    @Override
    public void onCardDeselected(Level94CardView selectableView) {
        // Any deselected card that is not in the first slot clears the second slot.
        if(firstCard == selectableView){
            firstCard = null;
        }else{
            secondCard = null;
        }
    }

    @Override
    public void onClick(View view) {
        // After a round has ended, taps act only when timerPaused is set. The flag is cleared
        // first so a second tap does not show the failed screen again.
        if(roundEnded){
            if(timerPaused){
                timerPaused = false;
                showFailedScreen();
            }
        }
        else{
            if(view.getId() == R.id.relativeLayout){

            }else if(view != null){
                if(!hasPendingRound){
                    return;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views and scores are built only once. Later calls reuse rootView and only reset the
        // progress bar and re-read the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 225;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level94, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Handle a flipped card
     */
    @Override
    public synchronized void onCardSelected(Level94CardView cardView) {
        // The first tap fills firstCard and the second fills secondCard. If both slots are already
        // taken, the old second card is unselected and replaced.
        if (firstCard == null) {
            firstCard = cardView;
        } else if (secondCard == null) {
            secondCard = cardView;
        } else {
            secondCard.setIsSelected(false);
            secondCard = cardView;
        }

        if (firstCard == null || secondCard == null) {
            return;
        }

        // Compare the two
        if (firstCard.getBackgroundImage() == secondCard.getBackgroundImage()) {
            firstCard.setIsDisabled();
            secondCard.setIsDisabled();

            pairsLeft--;

            if (pairsLeft == 0) { // Will be zero when there are no cards left.

                // roundEnded is set before the timer is cancelled so that a tick already running
                // takes its early-exit branch instead of the time-up path.
                roundEnded = true;
                timer.cancel();
                blockAllCards();
                // The zoom-out starts 600 ms after the last match and is skipped if the fragment
                // has been detached by then. nextRoundListener then records the score.
                UiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null)return;
                        cardAnimator.animate(nextRoundListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                    }
                }, 600);
            }
        } else {
            // On a mismatch both cards swing, and neither slot keeps a card for the next
            // comparison.
            firstCard.playSwingAnimation();
            secondCard.playSwingAnimation();
        }

        // Clear the flipped cards regardless of match state
        firstCard = null;
        secondCard = null;
    }
}
