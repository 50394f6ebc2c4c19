/*
 * Runs a four-round card game on a 10 by 6 grid in which the player must tap every card showing
 * the round's target image before a tick timer runs out. Each round, advanceRound picks the
 * images, rule text and time budget, startRound shows the message, and nextRound deals the images,
 * fills the pendingCards queue with the targets and zooms the grid in. The zoom-in listener starts
 * the timer, unlocks input and sets every card spinning, after which onClick removes tapped
 * targets from the queue. Emptying the queue ends the round through roundEndListener, while a
 * wrong tap or a timeout goes through revealWrongCards and, after one more tap,
 * failedAnimationListener to the failure screen. The flags roundEnded, roundReady, inputLocked and
 * acceptingTaps are shared by the timer thread, the animation listeners and the click handler and
 * decide which of them may act.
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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CardMemoryFragment10 extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Round time budgets in timer ticks, not milliseconds; with integer division round1Time is the
     * number of whole ticks that fit in 35 seconds. These four also form the reference total in
     * calculateStars.
     */
    private final int round1Time = 35 * 1000 / tickInterval;
    private final int round2Time = 45 * 1000 / tickInterval;
    private final int round3Time = 55 * 1000 / tickInterval;
    private final int round4Time = 60 * 1000 / tickInterval;
    /**
     * Images dealt to the target cards this round; its size is the number of targets, from 1 in
     * round 1 up to 12 in round 4.
     */
    private final List<Integer> frontImages = new ArrayList<>();
    /**
     * Images for all non-target cards; each card picks one at random, and every round adds only
     * one entry here.
     */
    private final List<Integer> backImages = new ArrayList<>();

    private Timer timer;

    /**
     * Set only by the timeout path so showFailedScreen can pick the time-up message; it is reset
     * there once used.
     */
    private boolean timeIsUp;

    /**
     * True only after the failure reveal has finished bouncing in; onClick then treats the next
     * tap as the request to continue to the failure screen.
     */
    private boolean roundReady = false;

    private Animation.AnimationListener roundStartListener;
    private Animation.AnimationListener roundEndListener;
    private Animation.AnimationListener failedAnimationListener;

    private TextView tapToContinueTextView;
    private ArrayList<AppCompatImageView> cards;
    private ArrayList<Integer> selectedIndices;

    private CardAnimator cardAnimator;
    /**
     * Target cards still to be tapped; a round is won when it becomes empty, and after a failure
     * its contents are the cards revealed to the player.
     */
    private Queue<View> pendingCards;

    /**
     * Blocks taps while cards are zooming in or out, so a round only accepts taps between the end
     * of the zoom-in and the last target tap.
     */
    private boolean inputLocked = false;
    /**
     * Cleared on any failure, so further taps on the board are ignored until the next round is set
     * up.
     */
    private boolean acceptingTaps;

    private void setCardsVisibility(int visibility) {
        for (ImageView card : cards) {
            card.setVisibility(visibility);
        }
    }

    private void showFailedScreen() {
        try {

            // Resources and the callback need an attached fragment, so a detached fragment shows
            // nothing.
            if(!isAdded()){
                return;
            }

            // A timeout and a wrong tap share this screen; the flag is cleared so a later
            // wrong-tap failure does not show the time-up text.
            if (timeIsUp) {
                ruleText = getString(R.string.time_is_up);
                timeIsUp = false;
            } else ruleText = getString(R.string.level121_wrong);

            tapToContinueText = "";

            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch (Throwable e) {
            Logger.logException(e, "Level20Fragment setFailedScreen");
        }
    }

    private void startTimer(int startTicks) {

        // Ticks restart from startTicks; roundStartListener always passes 0, so each round is
        // timed from the moment its cards have zoomed in.
        this.elapsedTicks = startTicks;

        progressBar.setMax(maxTime);

        // Cancelling the previous timer keeps a single task ticking, otherwise two tasks would
        // each add to elapsedTicks and halve the round time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {

                    // Ending the round or stopping the level stops the task on its next tick
                    // without the caller holding the timer.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    // The first run happens with no delay, so the count reaches 1 at once and
                    // reaches maxTime after about maxTime times tickInterval milliseconds.
                    elapsedTicks++;

                    progressBar.setProgress(elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        cancel();

                        if (!roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // Checked again on the UI thread because the last target
                                        // may have been tapped between posting this runnable and
                                        // its run, which must not turn a won round into a timeout.
                                        if (!roundEnded) {
                                            roundEnded = true;
                                            timeIsUp = true;
                                            revealWrongCards();
                                        }

                                    } catch (Throwable e) {
                                        Logger.reportException(e, "runOnUiThread Level20Fragment", true);
                                    }
                                }
                            });


                        }
                    }

                } catch (Throwable e) {
                    Logger.logException(e, "startTimer Level20Fragment");
                }
            }
        }, 0, tickInterval);
    }

    private void revealWrongCards() {
        try {
            if (!isAdded()) {
                return;
            }

            progressBar.setVisibility(View.INVISIBLE);

            // Both flags go down here as well as at the callers, since the timeout path reaches
            // this method with acceptingTaps still set.
            acceptingTaps = false;
            roundEnded = true;

            wrongView.bringToFront();

            // The size is read before the loop because each poll shrinks the queue; looping on
            // pendingCards.size() would skip about half of the cards.
            int size = pendingCards.size();

            // Stopping every spin first means only the unfound targets move during the reveal,
            // which points them out to the player.
            for (ImageView card : cards) {
                card.clearAnimation();
            }

            for (int i = 0; i < size; i++) {
                pendingCards.poll().startAnimation(BaseLevelFragment.createRotateAnimation());
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {

                        if (!isAdded()) {
                            return;
                        }

                        // roundReady is only raised after the bounce ends and only while an
                        // activity exists, so a tap during the reveal cannot skip it.
                        postTapToContinue(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            roundReady = false;
                            return;
                        }

                        roundReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level66Fragment");
        }
    }

    private void buildBoard() {
        // Everything built here lives as long as rootView; onCreateView calls this only when the
        // view is first inflated.
        random = new Random();

        selectedIndices = new ArrayList<>();
        pendingCards = new ArrayDeque<>();
        // Listeners are created before the views are looked up; they read tapToContinueTextView
        // and cards only when an animation ends.
        createListeners();

        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongView = rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Passed to callback.showMessage in startRound for every round's message.
        delay = 10000;

        LinearLayout gridLayout = rootView.findViewById(R.id.linearLayout1);

        gridLayout.setOrientation(LinearLayout.VERTICAL);
        // Rows and cards below each get weight 1 with zero-height and zero-width constraints from
        // MATCH_PARENT in a weighted layout, so the 10 rows and 6 columns split the space into
        // equal cells.
        gridLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        int rows = 10;
        int columns = 6;

        cards = new ArrayList<>(84);

        int cardBackground = getResources().getColor(R.color.level1_card_background);
        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        Activity activity = getActivity();

        for (int r = 0; r < rows; r++) {
            LinearLayout childLinearLayout = new LinearLayout(activity);
            childLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams childLinearLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            childLinearLayoutParams.weight = 1;
            childLinearLayout.setLayoutParams(childLinearLayoutParams);
            for (int c = 0; c < columns; c++) {
                AppCompatImageView card = new AppCompatImageView(activity);

                LinearLayout.LayoutParams childLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                childLayoutParams.weight = 1;
                childLayoutParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                // Every card shares one id; onClick tells cards apart by reference via
                // pendingCards, and uses the id only to ignore taps on the background layout.
                int id = R.id.card0;
                card.setId(id);
                card.setLayoutParams(childLayoutParams);
                card.setBackgroundColor(cardBackground);
                card.setOnClickListener(this);

                cards.add(card);
                childLinearLayout.addView(card);
            }
            gridLayout.addView(childLinearLayout);
        }

        cardAnimator = new CardAnimator(rows, columns, cards);
        cardAnimator.setDuration(400);
        cardAnimator.setDelay(400);

        // The background also gets this listener so a tap anywhere can continue after a failure
        // reveal, not just a tap on a card.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

    }

    private void createListeners() {
        failedAnimationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Clears the tap-to-continue prompt posted by revealWrongCards as the grid starts
                // zooming out.
                tapToContinueTextView.setText("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Activity activity = getActivity();
                if (activity == null)
                    return;

                try {
                    // Cards are hidden so they do not show behind the failure screen; nextRound
                    // makes them visible again.
                    setCardsVisibility(View.INVISIBLE);

                    showFailedScreen();

                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd Level20Fragment");
                }
            }
        };

        roundStartListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // The round only counts as running once the grid has fully zoomed in, so no
                    // time is lost to the zoom.
                    roundEnded = false;
                    startTimer(0);

                    inputLocked = false;

                    // Keep every card spinning while the round runs
                    for (ImageView card : cards) {
                        card.clearAnimation();

                        RotateAnimation anim = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // Each card spins for 700 to 999 ms after a 1200 to 1699 ms offset and
                        // repeats forever. The random values keep the cards out of step with each
                        // other.
                        anim.setDuration(random.nextInt(300) + 700);
                        anim.setStartOffset(random.nextInt(500) + 1200);
                        anim.setRepeatCount(Animation.INFINITE);
                        anim.setRepeatMode(Animation.RESTART);
                        anim.setInterpolator(new LinearInterpolator());

                        card.startAnimation(anim);
                    }

                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level20Fragment");
                }
            }
        };

        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // On the last round the stars use the scores of all four rounds; otherwise the
                    // next round's message is shown and the cards stay hidden until nextRound.
                    setCardsVisibility(View.INVISIBLE);

                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        inputLocked = false;

                        startRound();
                    }

                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level20Fragment");
                }
            }
        };
    }

    private void advanceRound(){

        // restartRound lowers or resets currentRound before calling this, so the increment repeats
        // the same round or returns to round 1.
        currentRound++;

        // Input stays locked until roundStartListener runs after the zoom-in, while acceptingTaps
        // is raised here so only the lock needs clearing then.
        inputLocked = true;
        acceptingTaps = true;

        pendingCards.clear();
        frontImages.clear();
        backImages.clear();

        // Rounds alternate between opened-lock and closed-lock targets, and the non-target cards
        // always show the other image: 1, 5, 10 and 12 targets among 60 cards.
        if (currentRound == 1) {
            headerText = getLevelTitle();

            ruleText = getString(R.string.level121_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round1Time;

            frontImages.add(R.drawable.ic_locked_opened);
            backImages.add(R.drawable.ic_lock_closed);

        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);

            ruleText = getString(R.string.level121_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round2Time;

            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);


            backImages.add(R.drawable.ic_locked_opened);

        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);

            ruleText = getString(R.string.level121_rule_1);

            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round3Time;

            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);
            frontImages.add(R.drawable.ic_locked_opened);


            backImages.add(R.drawable.ic_lock_closed);

        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);

            ruleText = getString(R.string.level121_rule_2);

            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = round4Time;

            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);
            frontImages.add(R.drawable.ic_lock_closed);


            backImages.add(R.drawable.ic_locked_opened);
        }

        roundText = getRoundText();

        tapToContinueTextView.setText("");

        wrongView.setVisibility(View.INVISIBLE);

        // Cleared so a tap from the previous failure reveal cannot trigger the failure zoom-out in
        // the new round.
        roundReady = false;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        // Pausing fails the level while a timer exists, unless the failure reveal has already
        // finished; timer is set to null only when a round is won.
        if(timer!=null && !roundReady) {
            callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
        }
    }

    @Override
    public void calculateStars() {

        int referenceTime = (round1Time + round2Time + round3Time + round4Time);
        // Each round's score is the tick count at its last target tap; every round from 1 to 4
        // must have an entry before this runs.
        int elapsed = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4));

        starCount = 1;

        // Stars go by the share of the total budget used: for example, using 73% of the reference
        // ticks passes the 0.75 test but not 0.7 and gives 4 stars, and 92% or more gives 1.
        if (elapsed < referenceTime * 0.7)
            starCount = 5;
        else if (elapsed < referenceTime * 0.75)
            starCount = 4;
        else if (elapsed < referenceTime * 0.85)
            starCount = 3;
        else if (elapsed < referenceTime * 0.92)
            starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {

            if (tryAgain) {
                // advanceRound adds one, so stepping back here makes the retry repeat the current
                // round; a full restart sets 0 so the next round is 1.
                currentRound--;
            } else {
                currentRound = 0;
            }

            // Cleared before the message so the timer task of the next round is not cancelled on
            // its first tick.
            roundEnded = false;

            startRound();

        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {

        advanceRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            setCardsVisibility(View.VISIBLE);

            selectedIndices.clear();

            // Each card first loses its spin and background colour and gets a random back image,
            // then the shuffle below picks which cards become targets.
            for (ImageView card : cards) {
                if (card != null) {
                    card.clearAnimation();
                    card.setBackgroundColor(Color.TRANSPARENT);
                    card.setImageResource(backImages.get(random.nextInt(backImages.size())));

                }
            }

            // After the shuffle the first frontImages.size() cards of the list are random grid
            // positions, so the targets land in different places each round.
            Collections.shuffle(cards);

            for (int i = 0; i < frontImages.size(); i++) {
                View extraChanceButton = cards.get(i);
                ((ImageView) extraChanceButton).setImageResource(frontImages.get(i));
                pendingCards.add(extraChanceButton);
            }

            cardAnimator.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);

        } catch (Throwable e) {
            Logger.logException(e, "nextRound Level66");
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores!=null)
            {
                if(currentRound ==1){
                    // Each branch stores 70% of that round's tick budget, truncated to an int,
                    // which is the same 0.7 factor calculateStars uses for five stars.
                    roundScores.put(1, (int) (round1Time*0.7));
                }
                else if(currentRound ==2) {
                    roundScores.put(2, (int) (round2Time*0.7));
                }
                else if(currentRound ==3) {
                    roundScores.put(3, (int) (round3Time*0.7));
                }
                else if(currentRound ==4) {
                    roundScores.put(4, (int) (round4Time*0.7));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level121Fragment");
        }
    }

    @Override
    public void onRelease() {

        releaseViews();

        callback = null;
        // Setting roundEnded makes a still-running timer task cancel itself on its next tick.
        roundEnded = true;

        wrongView = null;
        cardAnimator = null;

        failedAnimationListener = null;
        roundStartListener = null;
        roundEndListener = null;

        if(cards!=null) {
            cards.clear();
            cards = null;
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
    public void onClick(View view) {
        // After a round ends, taps only serve to continue from a finished failure reveal; any
        // other tap is dropped.
        if (roundEnded) {
            if (roundReady) {
                roundReady = false;
                cardAnimator.animate(failedAnimationListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
            return;
        }

        int id = view.getId();
        if (id == R.id.relativeLayout)
            return;


        // A null drawable marks a target already tapped, since its image is cleared to resource 0
        // below, so a second tap on it is ignored.
        if (!acceptingTaps || inputLocked || ((ImageView) view).getDrawable() == null)
            return;

        if (pendingCards.contains(view)) {
            // Overwritten on every correct tap, so the round keeps the tick count at which its
            // last target was found.
            roundScores.put(currentRound, elapsedTicks);
            view.setTag(null);
            ((ImageView) view).setImageResource(0);

            pendingCards.remove(view);

            // The timer is cancelled and dropped before the zoom-out so no timeout can fire during
            // the animation and onPauseBlocked no longer fails the level.
            if (pendingCards.size() == 0) {
                inputLocked = true;
                roundEnded = true;
                timer.cancel();
                timer = null;

                cardAnimator.animate(roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
            }
        } else {
            // Tapping a card that is not a target fails the round
            roundEnded = true;
            acceptingTaps = false;
            revealWrongCards();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The board is built once and kept with rootView; when the view is created again only the
        // progress bar is reset.
        if (rootView == null) {
            initScores();

            levelNumber = 179;

            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level179, container, false);

            buildBoard();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
