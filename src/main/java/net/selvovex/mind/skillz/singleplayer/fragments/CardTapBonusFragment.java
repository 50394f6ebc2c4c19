/*
 * Runs a five-round odd-one-out bonus level on an 11 by 7 grid of image cards, where the player
 * must tap the one card whose shape differs before a tick timer runs out. onCreateView builds the
 * grid once through initViews. startRound then advances the round, sets its shapes and texts via
 * setupRound, and passes them to the callback's message. nextRound shuffles and paints the cards
 * and starts the grid zoom, whose end listener starts the timer and clears the busy flag. onClick
 * either records the elapsed ticks as the round's score and moves on, or ends the round with the
 * wrong-tap animation. After the fifth round, stars come from the summed scores.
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
import android.widget.RelativeLayout;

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

public class CardTapBonusFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * All 77 grid cards, shuffled every round so that list position decides which cards get the
     * odd shape.
     */
    private ArrayList<RImageView> cards;
    /**
     * Shapes for the non-target cards; nextRound only ever reads element 0, so each round adds
     * exactly one entry after clearing.
     */
    private List<Integer> targetResIds = new ArrayList<>();
    /**
     * Correctly tapped cards in the current round; its size against requiredTaps decides when the
     * round is won, and the timeout check also reads it.
     */
    private List<View> selectedCards;
    private CardAnimator gridAnimator;
    private Animation.AnimationListener animationListener;
    /**
     * True from setupRound until the grid zoom ends; while set, onClick ignores card taps and the
     * timeout callback does nothing.
     */
    private boolean busy = false;
    private boolean canTap;
    /**
     * Drawable of the odd card the player must find; taps are judged by comparing a card's
     * getBackgroundImageRes() to it.
     */
    private int targetResId;
    /**
     * Set only by onTimeUp and reset in setupRound; showFailedScreen uses it to pick between the
     * time-up and wrong-image messages.
     */
    private boolean timedOut;
    private Timer timer;
    private boolean animationDone;

    /**
     * Round lengths in ticks, 30000 ms divided by tickInterval; with a 50 ms tick each would be
     * 600 ticks.
     */
    private int round1Time = 30000/ tickInterval;
    private int round2Time = 30000/tickInterval;
    private int round3Time = 30000/tickInterval;
    private int round4Time = 30000/tickInterval;
    private int round5Time = 30000/tickInterval;
    /**
     * How many cards get the target shape and how many correct taps finish the round; every round
     * sets it to 1.
     */
    private int requiredTaps=0;

    public CardTapBonusFragment() {

    }

   
    /**
     * Ends the round after a wrong tap: hides the progress bar, blocks taps, and spins and tints
     * green every card showing the target so the player sees the right answer.
     */
    private void animateWrongTap() {
        try {
            if (!isAdded()) return;

            progressBar.setVisibility(View.INVISIBLE);
            canTap = false;
            roundEnded = true;
            wrongView.bringToFront();

            for (RImageView iv : cards) {
                if (iv.getBackgroundImageRes() == targetResId) {
                    Animation scale = BaseLevelFragment.createRotateAnimation();
                    // The rotation plays 16 times in all, the first run plus 15 repeats.
                    scale.setRepeatCount(15);
                    iv.startAnimation(scale);
                    iv.setColorFilter(AppUtils.ColorUtils.greenBg);
                }
            }

            // Runs when the bounce of the wrong view finishes. It shows the tap-to-continue
            // prompt, and the next tap then reaches onClick with roundEnded set and opens the
            // failed screen.
            AnimationHelper.AnimationEndListener animationEndListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            animationDone = false;
                        } else {
                            animationDone = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            };

            showWithBounce(null, animationEndListener);

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }


    /**
     * Builds the card grid in code, 11 horizontal rows of 7 equally weighted cards inside the
     * vertical layout, and wires every card and the background to onClick.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);

        selectedCards = new ArrayList<>();

        createAnimationListener();

        roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        // Display time handed to callback.showMessage for each round's intro message.
        delay = 10000;

        LinearLayout llc = rootView.findViewById(R.id.linearLayout1);
        llc.setOrientation(LinearLayout.VERTICAL);
        llc.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        cards = new ArrayList<>();
        int color = getResources().getColor(R.color.level1_card_background);
        int margin = AppUtils.ViewUtils.dpToPx(12);

        Activity activity = getActivity();

        for (int rows = 0; rows < 11; rows++) {
            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            llParams.weight = 1;
            ll.setLayoutParams(llParams);


            for (int cols = 0; cols < 7; cols++) {
                RImageView iv = new RImageView(activity);
                LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                ivParams.weight = 1;
                ivParams.setMargins(margin, margin, margin,margin);
                // Every card gets the same id. onClick only needs ids to tell cards apart from the
                // background layout, whose id is R.id.relativeLayout.
                iv.setId(R.id.card0);
                iv.setLayoutParams(ivParams);
                iv.setBackgroundColor(color);
                iv.setOnClickListener(this);
                cards.add(iv);
                ll.addView(iv);
            }
            llc.addView(ll);
        }

        random = new Random();

        // The animator is given the grid shape and the card list, and nextRound later drives the
        // zoom-in across it.
        gridAnimator = new CardAnimator(11, 7, cards);
        gridAnimator.setDuration(450);

        gridAnimator.setDelay(450);


        View v = rootView.findViewById(R.id.relativeLayout);
        // The background also gets a click listener so that, after a wrong tap, tapping anywhere
        // reaches onClick and opens the failed screen.
        v.setOnClickListener(this);
    }


    private void createAnimationListener() {
        animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The grid zoom has finished, so the round clock starts from zero and taps are
            // accepted.
            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    startTimer(0);
                    busy = false;
                } catch (Throwable e) {
                    Logger.reportException(e, "onAnimationEnd BonuLevelChristmas", true);
                }

            }
        };
    }

    /**
     * Advances currentRound and sets the round's odd shape, the shape for the other cards, and the
     * time limit. It must run before nextRound, which reads targetResId, targetResIds and
     * requiredTaps. Any round past 4 uses the blue set.
     */
    private void setupRound() {
        currentRound++;
        timedOut = false;

        busy = true;
        canTap = true;
        targetResIds.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        wrongView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            headerText = getLevelTitle();
            targetResId = R.drawable.ic_black_circle_no_solid;
            // All five rounds use round4Time as their limit.
            maxTime = round4Time;
            requiredTaps=1;
            targetResIds.add(R.drawable.ic_black_rectangle_no_solid);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            targetResId = R.drawable.ic_green_rectangle_no_solid;
            maxTime = round4Time;
            requiredTaps=1;
            targetResIds.add(R.drawable.ic_green_circle_no_solid);
        }else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            targetResId = R.drawable.ic_red_rectangle_no_solid;
            maxTime = round4Time;
            requiredTaps=1;
            targetResIds.add(R.drawable.ic_red_circle_no_solid);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            targetResId = R.drawable.ic_orange_circle_no_solid;
            maxTime = round4Time;
            requiredTaps=1;
            targetResIds.add(R.drawable.ic_orange_rectangle_no_solid);
        } else {
            headerText = getString(R.string.success_congrats);
            targetResId = R.drawable.ic_blue_circle_no_solid;
            maxTime = round4Time;
            requiredTaps=1;
            targetResIds.add(R.drawable.ic_blue_rectangle_no_solid);
        }

        ruleText = getString(R.string.level361_tap_different_shape);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        // Listeners are set again because a correct tap removes the listener from the card it hit.
        for(ImageView img: cards){
            img.setOnClickListener(this);
        }
        selectedCards.clear();
    }

    private void clearCardAnimations() {
        try {
            for (ImageView iv : cards) {
                iv.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }



    private void setCardsVisibility(int visibility) {
        for (ImageView iv : cards) {
            iv.setVisibility(visibility);
            iv.clearAnimation();
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            callback.showFailedScreen(getString(R.string.you_failed_upper), timedOut ? getString(R.string.time_is_up) : getString(R.string.you_tapped_wrong_image), "",
                    getRoundText(), currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level2Fragment");
        }
    }

    /**
     * Restarts the tick clock at initialTime, cancelling any earlier timer so only one counts.
     * With a 0 delay the first tick runs at once, so starting from 0 with maxTime 300, the 300th
     * run, about 299 intervals later, ends the round.
     */
    private void startTimer(int initialTime) {
        try {
            elapsedTicks = initialTime;
            progressBar.setMax(maxTime);

            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();


            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    try {
                        // Stops ticking once the round is decided or the level is stopped, so a
                        // finished round cannot time out later.
                        if (roundEnded || isStopped) {
                            cancel();
                            return;
                        }

                        ++elapsedTicks;
                        progressBar.setProgress(elapsedTicks);
                        if (elapsedTicks >= maxTime) {
                            cancel();
                            if (!roundEnded) {
                                // Sets the bar to full and then to zero, so it is left empty at
                                // timeout.
                                progressBar.setMax(1);
                                progressBar.setProgress(1);
                                progressBar.setProgress(0);
                                Activity activity = getActivity();
                                if (activity == null) {
                                    cancel();
                                } else {

                                    activity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Checked again on the UI thread, because the round
                                                // may have been won, lost or restarted after the
                                                // timer thread queued this.
                                                if (roundEnded || busy || selectedCards.size() >= requiredTaps) return;
                                                onTimeUp();
                                            } catch (Throwable e) {
                                                Logger.reportException(e, "runOnUiThread BonuLevelChristmas", true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch(Throwable e){
                        Logger.logException(e, "startTimer BonuLevelChristmas");
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable e) {
            Logger.reportException(e, "startTimer2 BonuLevelChristmas", true);
        }
    }

    private void onTimeUp() {
        timedOut = true;
        showFailedScreen();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        try {
            if (timer != null) {
                startTimer(elapsedTicks);
            }
        } catch (Throwable e) {
            Logger.logException(e, "resumeGame in BonusLevelChristmas");
        }
    }

    /**
     * Scores are ticks used, so a lower sum earns more stars. With 300-tick rounds, total is 1500:
     * 1275 or under gives 5 stars, under 1335 gives 4, under 1380 gives 3, under 1425 gives 2,
     * otherwise 1.
     */
    @Override
    public void calculateStars() {
        // Expects scores stored for all five rounds. Sums are compared against fractions of the
        // total time, so a faster player gets a smaller sum and more stars.
        int total = (round1Time + round2Time + round3Time + round4Time + round5Time);
        int round = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5));

        starCount = 1;

        if (round <= 0.85 * total) {
            starCount = 5;
        } else if (round < 0.89 * total) {
            starCount = 4;
        } else if (round < 0.92 * total) {
            starCount = 3;
        } else if (round < 0.95 * total) {
            starCount = 2;
        }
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
            Logger.logException(e, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }

    @Override
    public void startRound() {
        clearCardAnimations();
        setupRound();
        callback.showMessage(headerText,  ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Deals the round: the first requiredTaps cards of the shuffled list show the odd shape
        // and the rest show the common one. Tags, tints and background colours left from the last
        // round are cleared first.
        try {
            roundEnded = false;
            setCardsVisibility(View.VISIBLE);

            Collections.shuffle(cards);

            for (int i = 0; i < cards.size(); i++) {

                cards.get(i).setBackgroundColor(Color.TRANSPARENT);
                cards.get(i).setTag(null);
                cards.get(i).clearColorFilter();

                if(i<requiredTaps){
                    cards.get(i).setImageResource(targetResId);
                }else{
                    cards.get(i).setImageResource(targetResIds.get(0));
                }

            }

            // The end of this animation triggers animationListener, which starts the timer; until
            // then busy keeps taps blocked.
            gridAnimator.animate(animationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } catch (Throwable e) {
            Logger.logException(e, "nextRound BonusLevelChristmas");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.85));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.85));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.85));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Time * 0.85));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (round5Time * 0.85));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level131Fragment");
        }

    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        gridAnimator = null;
        animationListener = null;

        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        // Stops the clock when the level stops; card animations are cleared only if the last round
        // was reached.
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }

        if (currentRound == totalRounds) {
            clearCardAnimations();
        }
    }

    /**
     * After a round has ended, any tap, including one on the background, opens the failed screen.
     * During play, background taps are ignored, and card taps count only when canTap is set and
     * busy is clear.
     */
    @Override
    public void onClick(View v) {
        try {
            if(roundEnded){
                showFailedScreen();
            }else {
                if (v.getId() == R.id.relativeLayout) {
                    return;
                }

                if (!canTap || busy)
                    return;


                RImageView rim = (RImageView) v;

                // A correct card is blanked and detached so it cannot be counted twice.
                if (rim.getBackgroundImageRes() == targetResId) {
                    v.setOnClickListener(null);
                    ((ImageView) v).setImageResource(0);
                    selectedCards.add(v);
                    if(selectedCards.size()>=requiredTaps){
                        if (timer != null) timer.cancel();
                        // The score is the tick count at the winning tap, so a faster answer gives
                        // a lower score.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else {
                            startRound();
                        }
                    }

                } else {
                    // Set before the animation, so a timeout still queued for the UI thread sees
                    // the round as decided and does nothing.
                    roundEnded = true;
                    canTap = false;
                    animateWrongTap();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level131Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view and grid are built only on first creation. Later calls reuse rootView and only
        // reset the progress bar and reread the arguments.
        if (rootView == null) {

            initScores();

            levelNumber = 366;
            totalRounds = 5;
            rootView = inflater.inflate(R.layout.fragment_level131, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
