/*
 * Runs a five-round level in which the player must find and tap the single card showing the target
 * shape among 126 image cards laid out in a 14 by 9 grid. startRound calls setupRound to pick the
 * round's target, its four other shapes and its time limit, then asks the callback to show the
 * round message. nextRound deals and zooms the cards in, and the end of that animation starts the
 * Timer and unlocks taps. onClick then scores a correct tap as the elapsed ticks and moves on,
 * while a wrong tap or the timer running out ends the round and leads to the failed screen. The
 * Timer thread and the click handler share roundEnded, roundLocked and elapsedTicks.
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class BonusLevelChristmasFragment4 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Time limits per round, counted in ticks of tickInterval rather than milliseconds.
     */
    private int roundOneTime, roundTwoTime, roundThreeTime, roundFourTime, roundFiveTime;
    private Timer timer;
    /**
     * tapEnabled goes false on a wrong tap, and timeUp chooses which failure message
     * showFailedScreen shows.
     */
    private boolean tapEnabled, timeUp;
    /**
     * Every card in the grid; nextRound shuffles this list, so index 0 is a random grid position
     * each round.
     */
    private ArrayList<RImageView> cards;
    private Animation.AnimationListener animationListener;
    private CardAnimator cardGrid;
    private int targetImageRes;
    /**
     * The round's non-target shapes; the target is never among them, which keeps it the only card
     * of its kind.
     */
    private List<Integer> imageResIds = new ArrayList<>();
    /**
     * Target cards tapped so far in the current round; the round is won once its size reaches
     * targetCount.
     */
    private List<View> selectedViews;
    /**
     * True from setupRound until the zoom-in animation ends, so taps and the time-out check are
     * ignored while cards are being dealt.
     */
    private boolean roundLocked = false;
    private int targetCount;
    /**
     * Set only after the wrong-answer bounce finishes and the activity is still present.
     */
    private boolean isReady;

    /**
     * Integer division turns milliseconds into ticks; with a 100 ms tick, round one gets 300 ticks
     * and the others 200 each.
     */
    public BonusLevelChristmasFragment4() {
        roundOneTime = 30000 / tickInterval;
        roundTwoTime = 20000 / tickInterval;
        roundThreeTime = 20000 / tickInterval;
        roundFourTime = 20000 / tickInterval;
        roundFiveTime = 20000 / tickInterval;
        targetCount = 0;
    }

    /**
     * Ends the round on a wrong tap and shows the player which card was right.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;

            progressBar.setVisibility(View.INVISIBLE);
            tapEnabled = false;
            // With roundEnded set, the next timer tick cancels itself and the next tap goes to
            // showFailedScreen instead of being judged.
            super.roundEnded = true;

            wrongView.bringToFront();

            // highlight the cards that should have been tapped
            for (RImageView view : cards) {
                // Marks the correct card green and spins it; a repeat count of 15 plays the
                // rotation 16 times in all.
                if (view.getBackgroundImageRes() == targetImageRes) {
                    Animation rotateAnimation = createRotateAnimation();
                    rotateAnimation.setRepeatCount(15);
                    view.startAnimation(rotateAnimation);
                    view.setColorFilter(ColorUtils.greenBg);
                }
            }

            showWithBounce(null, new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        // The tap-to-continue prompt appears only after the bounce ends; the
                        // following tap reaches onClick with roundEnded set and opens the failed
                        // screen.
                        postTapToContinue(0L);

                        if (getActivity()==null) {
                            isReady = false;
                            return;
                        }

                        isReady=true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }

    /**
     * Builds the card grid once per view, from onCreateView, and fills the fields the rest of the
     * class depends on.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueView.setTypeface(AppPreferences.font);
        selectedViews = new ArrayList<>();
        createAnimationListener();

        roundScores = new SparseArray<Integer>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        // This delay is passed to callback.showMessage by startRound.
        delay = 10000;

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        cards = new ArrayList<>();
        int colorSelection = getResources().getColor(R.color.level1_card_background);
        int marginSelection = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();


        // 14 weighted rows of 9 weighted cards each, so all 126 cards share the screen equally;
        // CardAnimator below is given the same 14 by 9 shape.
        for (int i = 0; i < 14; i++) {
            LinearLayout linearLayoutHorizontal = new LinearLayout(activity);
            linearLayoutHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams sameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            sameParams.weight = 1;
            linearLayoutHorizontal.setLayoutParams(sameParams);

            for (int j = 0; j < 9; j++) {
                ImageView view = new RImageView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1;

                params.setMargins(marginSelection, marginSelection, marginSelection, marginSelection);
                // Every card gets the same id; onClick tells the background layout apart by its
                // own id and treats any other view as a card.
                view.setId(R.id.card0);
                view.setLayoutParams(params);
                view.setBackgroundColor(colorSelection);

                view.setOnClickListener(this);
                cards.add((RImageView) view);
                linearLayoutHorizontal.addView(view);
            }

            linearLayout.addView(linearLayoutHorizontal);
        }

        random = new Random();

        cardGrid = new CardAnimator(14, 9, cards);
        cardGrid.setDuration(450);
        cardGrid.setDelay(450);

        // Taps on the background also reach onClick, so a tap outside the cards after a failure
        // still opens the failed screen.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * The zoom-in animation end is the point where a round actually starts: counting begins at
     * zero and taps are unlocked.
     */
    private void createAnimationListener() {
        animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    startTimer(0);
                    roundLocked = false;
                } catch (Throwable e) {
                    Logger.reportException(e, "onAnimationEnd BonusLevelChristmas", true);
                }
            }
        };
    }

    /**
     * Prepares the next round's data but deals no cards; it must run before nextRound, which reads
     * targetImageRes, imageResIds and targetCount.
     */
    private void setupRound() {
        // restartRound relies on this increment: it lowers currentRound first so the same round is
        // replayed.
        currentRound += 1;
        timeUp = false;
        // Cancels the previous round's timer so that it cannot keep ticking into the new round.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        roundLocked = true;
        tapEnabled = true;
        imageResIds.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        wrongView.setVisibility(View.INVISIBLE);

        int icon1 = R.drawable.ic_diamonds;
        int icon2 = R.drawable.ic_star;
        int icon3 = R.drawable.ic_black_rectangle_no_solid_2;
        int icon4 = R.drawable.ic_black_circle_no_solid_2;
        int icon5 = R.drawable.ic_heart;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level361_tap_unique_shape);
            targetImageRes = R.drawable.ic_heart;
            maxTime = roundOneTime;
            targetCount = 1;
            imageResIds.add(icon4);
            imageResIds.add(icon3);
            imageResIds.add(icon2);
            imageResIds.add(icon1);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level361_tap_unique_shape);
            targetImageRes = R.drawable.ic_black_circle_no_solid_2;
            maxTime = roundTwoTime;
            targetCount = 1;
            imageResIds.add(icon3);
            imageResIds.add(icon2);
            imageResIds.add(icon1);
            imageResIds.add(icon5);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level361_tap_unique_shape);
            targetImageRes = R.drawable.ic_black_rectangle_no_solid_2;
            maxTime = roundThreeTime;
            targetCount = 1;
            imageResIds.add(icon4);
            imageResIds.add(icon2);
            imageResIds.add(icon1);
            imageResIds.add(icon5);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level361_tap_unique_shape);
            targetImageRes = R.drawable.ic_star;
            maxTime = roundFourTime;
            targetCount = 1;
            imageResIds.add(icon4);
            imageResIds.add(icon3);
            imageResIds.add(icon1);
            imageResIds.add(icon5);
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level361_tap_unique_shape);
            targetImageRes = R.drawable.ic_diamonds;
            maxTime = roundFiveTime;
            targetCount = 1;
            imageResIds.add(icon4);
            imageResIds.add(icon3);
            imageResIds.add(icon2);
            imageResIds.add(icon5);
        }

        tapToContinueText = getString(R.string.level33_tap_to_continue);

        roundText = getRoundText();

        // Correct taps remove a card's listener, so every card is reattached here before the cards
        // are dealt again.
        for (ImageView view : cards) {
            view.setOnClickListener(this);
        }

        selectedViews.clear();
    }

    /**
     * Stops leftover animations, such as the wrong-answer spins, before a new round is set up.
     */
    private void clearCardAnimations() {
        try {
            for (ImageView view : cards) {
                view.clearAnimation();
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation BonuLevelChristmas");
        }
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView imageView : cards) {
            imageView.setVisibility(visibility);
            imageView.clearAnimation();
        }
    }

    /**
     * Reached from a time-out or from a tap after roundEnded is set; timeUp picks between the
     * time-up and wrong-image messages.
     */
    private void showFailedScreen() {
        try {
            if (isAdded())
                callback.showFailedScreen(getString(R.string.you_failed_upper),
                        timeUp ?
                                getString(R.string.time_is_up)
                                :
                                getString(R.string.you_tapped_wrong_image)
                        , "", getRoundText(), currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in setFailedScreen Level2Fragment");
        }
    }

    /**
     * Counts ticks from startFrom on a background Timer, fills the progress bar, and fails the
     * round if maxTime is reached first.
     */
    private void startTimer(final int startFrom) {
        try {
            elapsedTicks = startFrom;
            progressBar.setMax(maxTime);

            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    try {
                        // Each tick checks the shared flags, so setting roundEnded or isStopped
                        // elsewhere stops the timer on its next run.
                        if (roundEnded || isStopped) {
                            cancel();
                            return;
                        }
                        progressBar.setProgress(++elapsedTicks);
                        if (elapsedTicks >= maxTime) {
                            cancel();
                            if (!roundEnded) {
                                // Setting the bar to a one-step range and then to 0 leaves it
                                // empty when time runs out.
                                progressBar.setMax(1);
                                progressBar.setProgress(1);
                                progressBar.setProgress(0);
                                final Activity activity = getActivity();
                                if (activity == null) {
                                    cancel();
                                } else {
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                // Checked again on the UI thread because a correct
                                                // tap or a new round may have happened after the
                                                // last tick; only an unsolved, unlocked,
                                                // still-running round fails.
                                                if (!roundEnded && !roundLocked && selectedViews.size() < targetCount) {
                                                    onTimeUp();
                                                }
                                            } catch (Throwable e) {
                                                Logger.reportException(e, "runOnUiThread BonuLevelChristmas", true);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "startTimer BonuLevelChristmas");
                    }
                }
            }, 0, tickInterval);
        } catch (Throwable e) {
            Logger.reportException(e, "startTimer2 BonuLevelChristmas", true);
        }
    }

    private void onTimeUp() {
        roundEnded = true;
        timeUp = true;
        showFailedScreen();
    }

    /**
     * Restarts the count from the current elapsedTicks, so the progress bar carries on instead of
     * starting over; this is skipped when no timer exists.
     */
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

    @Override
    public void calculateStars() {
        int maxTime = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime + roundFiveTime;
        int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        // Scores are elapsed ticks, so lower is better. With a 100 ms tick the total is 1100
        // ticks: 5 stars at 935 or under, 4 below 979, 3 below 1012, 2 below 1045, otherwise 1.
        if (currentTime <= 0.85 * maxTime) {
            starCount = 5;
        } else if (currentTime < 0.89 * maxTime) {
            starCount = 4;
        } else if (currentTime < 0.92 * maxTime) {
            starCount = 3;
        } else if (currentTime < 0.95 * maxTime) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound -= 1;
            } else {
                currentRound = 0;
            }

            roundEnded = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain BonuLevelChristmas");
        }
    }

    /**
     * Clears old animations, picks the round's data, then shows the round message with the 10000
     * delay set in initViews.
     */
    @Override
    public void startRound() {
        clearCardAnimations();
        setupRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals the cards for the round chosen by setupRound and zooms them in; the timer starts from
     * the animation listener, not here.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            setCardsVisibility(View.VISIBLE);

            Collections.shuffle(cards);
            for (int i = 0; i < cards.size(); i++) {
                // Resets what earlier rounds left behind: the original background colour, tags and
                // the green filter from a wrong answer.
                cards.get(i).setBackgroundColor(Color.TRANSPARENT);
                cards.get(i).setTag(null);
                cards.get(i).clearColorFilter();

                // With targetCount 1, only card 0 gets the target; cards 1 to 125 cycle through
                // the four other shapes by i % 4, giving 32, 31, 31 and 31 of each, so the target
                // is the only unique shape.
                if (i < targetCount) {
                    cards.get(i).setImageResource(targetImageRes);
                } else {
                    cards.get(i).setImageResource(imageResIds.get(i % imageResIds.size()));
                }
            }

            cardGrid.animate(animationListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
            Logger.logException(e, "nextRound BonusLevelChristmas");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneTime * 0.85));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.85));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.85));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (roundFourTime * 0.85));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int) (roundFiveTime * 0.85));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level131Fragment");
        }
    }

    /**
     * Setting roundEnded makes any timer task still scheduled cancel itself on its next tick once
     * the views are released.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        cardGrid = null;
        animationListener = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer!=null) {
            timer.cancel();
        }

        if (currentRound== totalRounds) {
            clearCardAnimations();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (roundEnded) {
                showFailedScreen();
            } else {
                if (v.getId() == R.id.relativeLayout) {

                } else {
                    // Ignores card taps after a wrong answer and during the deal, before the timer
                    // has started.
                    if (!tapEnabled || roundLocked) return;

                    if (((RImageView) v).getBackgroundImageRes() == targetImageRes) {
                        // A found card loses its listener and its image, so tapping it again
                        // cannot count twice.
                        v.setOnClickListener(null);
                        ((ImageView) v).setImageResource(0);
                        selectedViews.add(v);
                        if (selectedViews.size() >= targetCount) {
                            if (timer!=null){
                                timer.cancel();
                            }
                            // The score is the ticks used, so a faster answer gives a lower and
                            // better value for calculateStars.
                            roundScores.put(currentRound, elapsedTicks);
                            if (currentRound== totalRounds) {
                                calculateStars();

                                callback.showSuccessScreen(getExtraMessage(), starCount);
                            } else {
                                // Later rounds start right away from the tap, so their message and
                                // deal follow without a separate step.
                                startRound();
                            }
                        }
                    } else {
                        roundEnded = true;
                        tapEnabled = false;
                        showWrongAnimation();
                    }
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level131Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The grid and scores are built only on the first call; later calls reuse rootView and
        // only reset the progress bar and read the arguments.
        if (rootView == null) {
            initScores();

            levelNumber = 361;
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
