/*
 * Runs a five-round odd-one-out level on a 15 by 10 grid of cards. In each round one card shows a
 * target shape among 149 cards showing a filler shape, and the player must tap it before the tick
 * timer runs out. startRound picks the round's shapes and shows the rule message. nextRound
 * shuffles and fills the cards and plays the grid's zoom-in, and the end of that animation starts
 * the timer. A correct tap records the elapsed ticks as the round's score and moves on, or after
 * round 5 rates stars and shows success; a wrong tap or a timeout ends in the failed screen. The
 * flags roundEnded, roundActive and animating are shared by taps, the timer thread and the
 * animation listener.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class Level131Fragment extends BaseLevelFragment implements View.OnClickListener{

    /**
     * Plays the zoom-in over all cards in diagonal order, and its listener ends the animating
     * phase.
     */
    private CardAnimator grid;
    /**
     * Holds all 150 cards in the grid. The list is reshuffled each round, so the target shape
     * lands on a random card.
     */
    private ArrayList<RImageView> cards;
    /**
     * Holds the drawable of the card the player must find. Every tap is compared against it.
     */
    private int targetImageRes;
    /**
     * Set from prepareRound until the zoom-in ends. While it is set, card taps are ignored and
     * onPauseBlocked leaves the timer alone.
     */
    private boolean animating = false;
    /**
     * Cleared after a wrong tap, so that further card taps are not scored.
     */
    private boolean roundActive;
    /**
     * Holds only the current round's filler shape, read at index 0. prepareRound clears and
     * refills it, so it never grows past one entry.
     */
    private List<Integer> requiredImages = new ArrayList<>();

    /**
     * Ends the round after a wrong tap. It hides the time bar, spins every card that holds the
     * target shape and tints it green, then bounces in the wrong view.
     */
    private void showWrongFeedback(){

        try {
            if(!isAdded()) return;

            progressBar.setVisibility(View.INVISIBLE);

            roundActive = false;
            roundEnded = true;
            wrongView.bringToFront();


            for(RImageView card : cards){
                int resourceId = card.getBackgroundImageRes();
                if(resourceId == targetImageRes){
                    Animation lastAnimation = BaseLevelFragment.createRotateAnimation();
                    // A repeat count of 15 makes the rotation play 16 times in all.
                    lastAnimation.setRepeatCount(15);
                    card.startAnimation(lastAnimation);
                    card.setColorFilter(AppUtils.ColorUtils.greenBg);
                }
            }

            // Once the bounce finishes, the tap-to-continue hint is posted. canContinue is left
            // false if the fragment has lost its activity by then.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;


                        postTapToContinue(0);
                        if (getActivity() == null) {
                            canContinue = false;}
                        else canContinue = true;
                    } catch (Throwable e) {
                        Logger.logException(e,"Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e,"Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Builds the card grid in code instead of from the layout. It also sets up the shared round
     * state and the 10000 ms message delay that startRound hands to showMessage.
     */
    private void setupViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        selectedViews = new ArrayList<>();
        createAnimationListener();
        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        linearLayout.setLayoutParams(layoutParams);

        cards = new ArrayList<>();

        int color = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        // 15 rows of 10 cards each
        for(int row=0; row < 15; row++) {
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // A weight of 1 on each row, and on each card below, splits the space evenly, so the
            // 15 rows share the height and the 10 cards share each row's width.
            rowParams.weight = 1;
            rowLayout.setLayoutParams(rowParams);
            for (int cardNum = 0; cardNum < 10; cardNum++) {
                ImageView imageView = new RImageView(activity);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                viewParams.weight = 1;
                viewParams.setMargins(margin, margin, margin, margin);
                // Every card gets the same id. onClick reads ids only to tell cards apart from the
                // root layout, so the shared id does not matter there.
                imageView.setId(R.id.card0);
                imageView.setLayoutParams(viewParams);
                imageView.setBackgroundColor(color);
                imageView.setOnClickListener(this);
                cards.add((RImageView) imageView);
                rowLayout.addView(imageView);
            }
            linearLayout.addView(rowLayout);
        }

        random = new Random();
        grid = new CardAnimator(15, 10, cards);
        grid.setDuration(450);
        grid.setDelay(450);

        // The root layout listens too, so that a tap anywhere after the round has ended reaches
        // onClick.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

    }

    /**
     * When the zoom-in ends, the timer starts from 0 ticks and animating is cleared. Timing and
     * tapping therefore begin only once the cards are in place.
     */
    private void createAnimationListener(){
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    startTimer(0);
                    animating = false;
                } catch (Throwable t) {
                    Logger.reportException(t, "onAnimationEnd BonusLevelChristmas", true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
    }

    /**
     * Limits are in ticks: 30000 ms divided by tickInterval. For example, a 100 ms tick gives 300
     * ticks per round. They are computed once when the fragment is constructed.
     */
    private int timeLimitRound1 = 30000 / tickInterval;
    private int timeLimitRound2 = 30000 / tickInterval;
    private int timeLimitRound3 = 30000 / tickInterval;
    private int timeLimitRound4 = 30000 / tickInterval;
    private int timeLimitRound5 = 30000 / tickInterval;
    private boolean canContinue;
    private Animation.AnimationListener animationListener;
    private boolean timedOut;
    private List<View> selectedViews;


    /**
     * Advances currentRound and resets the per-round flags. It picks the target and filler shapes
     * for the new round, for example a diamond hidden among hearts in round 1. Every round needs
     * one correct tap and uses the same tick limit.
     */
    private void prepareRound() {
        currentRound++;
        timedOut = false;
        animating = true;
        roundActive = true;
        requiredImages.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);

        wrongView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            headerText = getLevelTitle();
            targetImageRes = R.drawable.ic_diamonds;
            maxTime = timeLimitRound4;
            targetCount = 1;
            requiredImages.add(R.drawable.ic_heart);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            targetImageRes = R.drawable.ic_heart;
            maxTime = timeLimitRound4;
            targetCount = 1;
            requiredImages.add(R.drawable.ic_black_circle_no_solid_2);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            targetImageRes = R.drawable.ic_black_rectangle_no_solid_2;
            maxTime = timeLimitRound4;
            targetCount = 1;
            requiredImages.add(R.drawable.ic_black_circle_no_solid_2);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            targetImageRes = R.drawable.ic_diamonds;
            maxTime = timeLimitRound4;
            targetCount = 1;
            requiredImages.add(R.drawable.ic_star);
        }else {
            headerText = getString(R.string.success_congrats);
            targetImageRes = R.drawable.ic_star;
            maxTime = timeLimitRound4;
            targetCount = 1;
            requiredImages.add(R.drawable.ic_heart);
        }
        ruleText = getString(R.string.level361_tap_different_shape);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // Listeners are reattached because a correct tap removes the listener from the card it
        // hit.
        for(int i=0;i<cards.size();i++){
            cards.get(i).setOnClickListener(this);
        }
        selectedViews.clear();
    }

    /**
     * Stops any running animation on every card, such as the spin started by showWrongFeedback,
     * before a round restarts.
     */
    private void clearCardAnimations(){
        try{
            for(ImageView card : cards){
                card.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }

    /**
     * Besides setting visibility, this also drops each card's running animation.
     */
    private void setCardsVisibility(int visibility){
        for(ImageView card : cards){
            card.setVisibility(visibility);
            card.clearAnimation();
        }
    }

    /**
     * Reports failure through the callback. The extra line says time ran out when timedOut is set,
     * and otherwise says a wrong image was tapped.
     */
    private void showFailedScreen() {

        try {
            if(!isAdded()) return;

            String extra = timedOut ? getString(R.string.time_is_up) : getString(R.string.you_tapped_wrong_image);
            callback.showFailedScreen(getString(R.string.you_failed_upper),extra, "", getRoundText(), currentRound);
        }catch (Throwable t) {
            Logger.logException(t, "Exception in setFailedScreen Level2Fragment");
        }
    }

    private Timer timer;

    /**
     * Replaces any running timer with a new one that ticks every tickInterval ms, counting up from
     * startTicks. The progress bar's maximum is maxTime, so it fills as the round's time is used.
     */
    private void startTimer(final int startTicks) {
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
                    try {
                        // The task cancels itself once the round has ended or the level has
                        // stopped, so a finished round's timer stops counting.
                        if (roundEnded || isStopped) {
                            this.cancel();
                            return;
                        }

                        elapsedTicks++;
                        progressBar.setProgress(elapsedTicks);
                        // When the limit is reached, the bar is reset to empty and onTimeUp runs
                        // on the UI thread. roundEnded is checked again there because a tap may
                        // have ended the round in the meantime.
                        if (elapsedTicks >= maxTime) {
                            this.cancel();
                            if (!roundEnded) {
                                progressBar.setMax(1);
                                progressBar.setProgress(1);
                                progressBar.setProgress(0);
                                final Activity activity = getActivity();
                                // Without an activity there is no UI thread to post to, so the
                                // time-up is dropped.
                                if(activity == null) {
                                    this.cancel();
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                if (!roundEnded) {
                                                    onTimeUp();
                                                }
                                            } catch (Throwable t) {
                                                Logger.reportException(t, "runOnUiThread BonuLevelChristmas", true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "startTimer BonuLevelChristmas");
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable t) {
            Logger.reportException(t, "startTimer2 BonuLevelChristmas", true);
        }
    }

    /**
     * Marks the round as timed out before showing the failure, so showFailedScreen picks the
     * time-is-up message.
     */
    private void onTimeUp() {
        timedOut = true;
        showFailedScreen();
    }

    /**
     * Sets how many correct taps end a round; every branch of prepareRound sets it to 1.
     */
    private int targetCount = 0;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        try{
            if(timer != null && !animating) {
                // Counting resumes from the ticks already elapsed instead of restarting the bar.
                // This only happens if a timer was started.
                // Not while the cards animate in: the animation's end starts the round's timer.
                startTimer(elapsedTicks);
            }
        } catch (Throwable t) {
            Logger.logException(t, "resumeGame in BonusLevelChristmas");
        }
    }

    @Override
    public void calculateStars() {
        // This local total shadows the field maxTime and sums all five round limits.
        int maxTime = timeLimitRound1 + timeLimitRound2 + timeLimitRound3 + timeLimitRound4 + timeLimitRound5;
        int gameScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        // fewer elapsed ticks earn more stars
        starCount = 1;
        // The score is the total of elapsed ticks, so lower is better. For example, if each limit
        // were 300 ticks the total would be 1500. 1275 ticks or under then earns 5 stars, under 1335
        // earns 4, under 1380 earns 3, under 1425 earns 2, and anything else earns 1.
        if (gameScore <= maxTime * 0.85) {
            starCount = 5;
        } else if (gameScore < maxTime * 0.89) {
            starCount = 4;
        } else if (gameScore < maxTime * 0.92) {
            starCount = 3;
        } else if (gameScore < maxTime * 0.95) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }

    @Override
    public void startRound() {
        clearCardAnimations();
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            roundEnded = false;

            setCardsVisibility(View.VISIBLE);
            Collections.shuffle(cards);
            for (int i = 0; i < cards.size(); i++) {
                cards.get(i).setBackgroundColor(Color.TRANSPARENT);
                cards.get(i).setTag(null);
                cards.get(i).clearColorFilter();
                if (currentRound == 1) {
                    cards.get(i).setAlpha(0.9f);
                } else if (currentRound == 2) {
                    cards.get(i).setAlpha(0.7f);
                } else if (currentRound == 3) {
                    cards.get(i).setAlpha(0.5f);
                } else if (currentRound == 4) {
                    cards.get(i).setAlpha(0.3f);
                } else {
                    cards.get(i).setAlpha(0.22f);
                }
                // After the shuffle, the first targetCount positions get the target shape and
                // every other card gets the filler.
                if (i < targetCount) {
                    cards.get(i).setImageResource(targetImageRes);
                }else{
                    cards.get(i).setImageResource(requiredImages.get(0));
                }
            }
            grid.animate(animationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } catch (Throwable t) {
            Logger.logException(t, "nextRound BonusLevelChristmas");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try{
            if(roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int)(0.85 * timeLimitRound1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(0.85 * timeLimitRound2));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int)(0.85 * timeLimitRound3));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int)(0.85 * timeLimitRound4));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int)(0.85 * timeLimitRound5));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level131Fragment");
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
        grid = null;
        animationListener = null;
        if(cards != null) {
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
        if(currentRound == totalRounds) {
            clearCardAnimations();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (roundEnded) {
                showFailedScreen();
            } else {
                if(view.getId() != R.id.relativeLayout){
                    if(roundActive && !animating) {
                        int resImage = ((RImageView)view).getBackgroundImageRes();
                        if(resImage == targetImageRes) {
                            // The listener is removed and the image cleared, so the found card
                            // cannot count twice.
                            view.setOnClickListener(null);
                            ((ImageView)view).setImageResource(0);
                            selectedViews.add(view);
                            if (selectedViews.size() >= targetCount) {
                                roundEnded = true;
                                if(timer != null) {
                                    timer.cancel();
                                }
                                // The round's score is the number of ticks used, so faster finds
                                // score lower, and calculateStars rewards a lower total.
                                roundScores.put(currentRound, elapsedTicks);
                                if (currentRound == totalRounds) {
                                    calculateStars();
                                    callback.showSuccessScreen(getExtraMessage(), starCount);
                                } else {
                                    startRound();
                                }

                            }
                        } else {
                            // A wrong card ends the round at once. The timer's tick sees
                            // roundEnded and cancels itself.
                            roundEnded = true;
                            roundActive = false;
                            showWrongFeedback();
                        }
                    }
                }
            }
        } catch (Throwable t){
            Logger.logException(t, "onClick Level131Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            levelNumber = 378;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level131, container, false);
            setupViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

}
