/*
 * Runs a two-round memory game on fifteen face-down cards, each holding a hidden number from 1 to
 * 15 and a matching image. startRound prepares the round state and asks the callback to show the
 * rules popup, and nextRound deals the shuffled cards and starts a fixed-rate timer whose ticks
 * fill the progress bar. In round one the player taps cards in ascending order, in round two in
 * descending order, and each correct card shrinks away. The ticks used in each round are stored in
 * roundScores and turned into stars after round two. A wrong tap or running out of ticks ends the
 * level through the callback's failure screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Level39Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks, not milliseconds; for example, with a tickInterval
     * of 100 ms this is 700 ticks, and round two gets 720.
     */
    private int firstRoundTime = 70000 / tickInterval;
    private int secondRoundTime = 72000 / tickInterval;
    /**
     * cardImages holds the fifteen drawables indexed by number minus one, and cardOrder is a
     * permutation of 0..14 that maps each card slot to the number it shows.
     */
    private List<Integer> cardImages, cardOrder;
    private ArrayList<TextView> cardViews;
    private Timer timer;
    /**
     * The number the next correct tap must show: it counts up from 1 in round one and down from 15
     * in round two.
     */
    private int expectedNumber = 1;
    private TextView tapToContinueTextView;
    /**
     * roundActive gates taps during play, while roundEnded, shared with the timer task, stops the
     * ticking and blocks further taps once the round is decided.
     */
    private boolean roundActive;
    /**
     * Set after the wrong-tap animation finishes, so the next tap opens the failure screen instead
     * of being scored.
     */
    private boolean failed;


    /**
     * Shrinks a correctly tapped card to nothing around its centre over 120 ms. Clearing the text
     * at the end matters: highlightCurrentCard skips empty cards, and a tap on one fails to parse
     * and is ignored by onClick.
     */
    private void hideCard(final TextView view){
        final Animation anim = new ScaleAnimation(
                1f, 0f, // Start and end values for the X axis scaling
                1f, 0f, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
        anim.setFillBefore(false);
        anim.setDuration(120);
        anim.setInterpolator(new LinearInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                view.setText("");
                view.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        view.startAnimation(anim);
    }

    // Ends the round after a wrong tap: marks the expected card and waits for a tap to continue
    private void showIntro() {
        try {
            if (!isAdded()) {
                return;
            }
            // Both flags are set here so that no further card tap is scored or treated as the end
            // of the round.
            roundActive = false;
            roundEnded = true;
            wrongView.bringToFront();
            tapToContinueTextView.bringToFront();
            // Shows which card the player should have tapped by tinting the card that still holds
            // expectedNumber.
            highlightCurrentCard(AppUtils.ColorUtils.colorAccent);
             showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                 @Override
                 public void onAnimationEnd(Animator animator) {
                     try {
                         if (!isAdded()) {
                             return;
                         }

                         // Once the bounce finishes, postTapToContinue is called; failed stays
                         // false when the fragment has no activity, so taps then do not lead to
                         // the failure screen.
                         postTapToContinue(0L);
                         if (getActivity() == null) {
                             failed = false;
                             return;
                         }
                         failed = true;
                     }catch (Throwable t){
                         Logger.logException(t, "Exception in onAnimationEnd");
                     }
                 }
             });
        } catch (Throwable e) {}
    }

    private void initViews() {
        // Slot i of this list is the drawable for number i + 1; nextRound indexes 0..14 into this
        // list, cardOrder and cardViews, so each must hold exactly fifteen entries.
        cardImages = new ArrayList<>(15);
        cardImages.add(R.drawable.level39_1);
        cardImages.add(R.drawable.level39_2);
        cardImages.add(R.drawable.level39_3);
        cardImages.add(R.drawable.level39_4);
        cardImages.add(R.drawable.level39_5);
        cardImages.add(R.drawable.level39_6);
        cardImages.add(R.drawable.level39_7);
        cardImages.add(R.drawable.level39_8);
        cardImages.add(R.drawable.level39_9);
        cardImages.add(R.drawable.level39_10);
        cardImages.add(R.drawable.level39_11);
        cardImages.add(R.drawable.level39_12);
        cardImages.add(R.drawable.level39_13);
        cardImages.add(R.drawable.level39_14);
        cardImages.add(R.drawable.level39_15);

        // Starts as the identity order 0..14; setupRound shuffles it in place before each deal.
        cardOrder = new ArrayList<>();
        for(int i = 0 ; i < 15 ; i++){
            cardOrder.add(i);
        }

        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        roundScores = new SparseArray<>(2);
        cardViews = new ArrayList<>(15);
        Random rand = new Random();

        cardViews.add((TextView) rootView.findViewById(R.id.card1));
        cardViews.add((TextView) rootView.findViewById(R.id.card2));
        cardViews.add((TextView) rootView.findViewById(R.id.card3));
        cardViews.add((TextView) rootView.findViewById(R.id.card4));
        cardViews.add((TextView) rootView.findViewById(R.id.card5));
        cardViews.add((TextView) rootView.findViewById(R.id.card6));
        cardViews.add((TextView) rootView.findViewById(R.id.card7));
        cardViews.add((TextView) rootView.findViewById(R.id.card8));
        cardViews.add((TextView) rootView.findViewById(R.id.card9));
        cardViews.add((TextView) rootView.findViewById(R.id.card10));
        cardViews.add((TextView) rootView.findViewById(R.id.card11));
        cardViews.add((TextView) rootView.findViewById(R.id.card12));
        cardViews.add((TextView) rootView.findViewById(R.id.card13));
        cardViews.add((TextView) rootView.findViewById(R.id.card14));
        cardViews.add((TextView) rootView.findViewById(R.id.card15));

        // The fragment itself handles every card tap through onClick.
        for (TextView card : cardViews) {
            card.setOnClickListener(this);
        }

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getLevelTitle(),getString(R.string.failed_level_cannot_be_paused),getString(R.string.on_pause_error_default) ,getRoundText());
    }

    @Override
    public void restartRound(boolean tryAgain){
        try {
            if (tryAgain) {
                // setupRound increments currentRound, so decrementing here replays the same
                // round. Resetting to 0 starts again from round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }

            // Clearing roundEnded lets the new round accept taps and keeps the next timer from
            // cancelling itself.
            roundEnded = false;
            if(failed){
                failed = false;
            }
            startRound();
        } catch (Throwable e) {
            Log.w("me2","button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        // The header, rule and round texts must be set by setupRound before the popup reads
        // them.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void setupRound() {
        // Must run before nextRound, which deals cards from the cardOrder shuffled here and sizes
        // the timer from the maxTime set here. For example, currentRound 0 becomes 1 and selects
        // ascending play from 1; any later value selects descending play from 15 with the longer
        // limit.
        roundActive = true;
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueTextView.setText("");
        Collections.shuffle(cardOrder);
        if (currentRound == 1) {
            expectedNumber = 1;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level39_rules_r1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = firstRoundTime;
        }  else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level39_rules_r2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            expectedNumber = 15;
            maxTime = secondRoundTime;
        }
        // Resets the tint of the card for the new target number. nextRound later re-deals all
        // cards anyway.
        highlightCurrentCard(AppUtils.ColorUtils.greyDark);
        tapToContinueTextView.setText("");
        failed = false;
    }

    /**
     * Tints only the first card whose hidden number equals expectedNumber. Cards already hidden
     * have empty text and are skipped, so if the expected card is gone nothing changes.
     */
    private void highlightCurrentCard(int color) {
        for(TextView card : cardViews) {
            String text = (card).getText().toString();
            if(text.isEmpty()){
                continue;
            }
            if (Integer.parseInt(text) == expectedNumber){
                card.getBackground().setColorFilter(
                        color, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    @Override
    public void nextRound() {
        showAllCards();

        // Card slot i shows number cardOrder.get(i) + 1 and the image at that same index; for
        // example, if cardOrder.get(0) is 6, the first card shows 7 with the seventh drawable.
        for (int i = 0; i < 15; i++) {
            TextView card = cardViews.get(i);
            card.setVisibility(View.VISIBLE);
            card.setText("" + (cardOrder.get(i) + 1));
            card.setBackgroundResource(cardImages.get(cardOrder.get(i)));
            card.getBackground().setColorFilter(
                    AppUtils.ColorUtils.greyDark, PorterDuff.Mode.SRC_IN);
            // The number stays in the text for onClick to parse, but it is made transparent and
            // tiny so only the image is seen.
            card.setTextColor(AppUtils.ColorUtils.transparent);
            card.setTextSize(1);

        }
        roundEnded = false;
        // Resetting roundEnded before starting from tick 0 means the new timer task is not
        // cancelled on its first run.
        startTimer(0);


    }

    private void showTimeUpScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            callback.showFailed(getString(R.string.you_failed_upper),getString(R.string.time_is_up),"", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "Level39Fragment setFailedScreen");
        }
    }

    private void showAllCards() {
        for (TextView card : cardViews) {
            card.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The task runs on the Timer's own thread every tickInterval ms after initialDelay. Any older
     * timer is cancelled first, so two tasks never advance elapsedTicks together.
     */
    private void startTimer(int progress) {
        elapsedTicks = progress;

        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Ends the task quietly when the level is stopped or a tap has already decided the
                // round.
                if (Level39Fragment.this.isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                // The limit counts as passed only on tick maxTime + 1; for example, with maxTime
                // 700 the time-up screen is requested on tick 701.
                if (elapsedTicks > maxTime) {
                    if (!roundEnded) {
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a final tap may end
                                    // the round between posting and running this.
                                    if (!roundEnded) {
                                        showTimeUpScreen();
                                    }
                                }
                            });
                        }
                    }
                    cancel();
                }
            }
        };
        timer.scheduleAtFixedRate(task, initialDelay, tickInterval);
    }

    @Override
    public void passRoundWithMaximum() {
        try{
            if(roundScores != null && currentRound == 1){
                // Records 72% of the round's tick limit as if the round had been played, for
                // example 504 ticks for a 700-tick limit.
                roundScores.put(1,(int)(firstRoundTime*0.72));
            }
            else if(roundScores!= null && currentRound == 2){
                roundScores.put(2,(int)(secondRoundTime*0.72));
            }
        }catch (Throwable e){
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        // Setting roundEnded makes a timer task that is still scheduled cancel itself on its next
        // tick.
        roundEnded = true;
        cardViews = null;
        wrongView = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its game state are built once and reused when the view is created again;
        // only the progress bar is reset each time.
        if (rootView == null) {
            initScores();
            levelNumber = 39;
            totalRounds = 2;
            rootView = inflater.inflate(R.layout.fragment_level39, container, false);
            initViews();

        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void showWrongTapScreen(){
        roundEnded = true;
        failed = false;
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.level39_you_tapped_wrong_clock),"",getRoundText());
    }

    @Override
    public void onClick(View view) {
        try {
            // After a wrong tap has played out, any card tap lands here and shows the failure
            // screen.
            if (failed) {
                showWrongTapScreen();
            } else if (roundActive) {
                if (roundEnded) {
                    return;
                }
                if(view instanceof TextView) {
                    TextView card = (TextView) view;
                    try {
                        // Ignores taps on a card whose current animation is the shrink, so that
                        // card cannot count again.
                        if (card.getAnimation() instanceof ScaleAnimation)
                            return;
                        // Cards hidden by hideCard hold empty text, so parseInt throws and the
                        // inner catch ignores the tap.
                        int tapped = Integer.parseInt(card.getText().toString());
                        if (tapped == expectedNumber) {
                            if(currentRound == 1){
                                // Tapping 15 completes round one: its elapsed ticks become the
                                // round score, and startRound moves on to round two.
                                if (expectedNumber == 15){
                                    roundActive = false;
                                    roundEnded = true;
                                    timer.cancel();
                                    roundScores.put(1,elapsedTicks);
                                    startRound();
                                }
                                else{
                                    expectedNumber++;
                                    hideCard(card);
                                }
                            }
                            else {
                                // In round two the order runs from 15 down to 1, so tapping 1 ends
                                // the level, with stars computed from both rounds.
                                if (expectedNumber == 1) {
                                    roundActive = false;
                                    timer.cancel();
                                    roundEnded = true;
                                    roundScores.put(2, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    expectedNumber--;
                                    hideCard(card);
                                }
                            }
                        } else {
                            // A wrong number stops the clock before the wrong-tap sequence starts.
                            timer.cancel();

                            card.setTextColor(AppUtils.ColorUtils.redBg);
                            showIntro();
                        }
                    }catch (Exception e){
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in onClick in Level2Fragment");
        }
    }

    @Override
    public void calculateStars() {
        // Both stored scores are elapsed ticks, so lower is better; the base is two full round-two
        // limits, since maxTime still holds that value here. For example, with maxTime 720 the
        // base is 1440: a sum under 1065.6 gives five stars, under 1180.8 four, under 1267.2
        // three, under 1368 two, and anything else one.
        final int baseScore = 2*maxTime;

        final int actualScore = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (actualScore < baseScore * 0.74) {
            starCount = 5;
        } else if (actualScore < baseScore * 0.82) {
            starCount = 4;
        } else if (actualScore < baseScore * 0.88) {
            starCount = 3;
        } else if (actualScore < baseScore * 0.95) {
            starCount = 2;
        }
    }
}
