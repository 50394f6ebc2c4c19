/*
 * Runs a timed three-round level in which each shown picture must be matched to one of three
 * cards. startRound prepares a round by loading and shuffling that round's cards and showing a
 * rule message; nextRound then starts the tick timer and shows the first picture, and onClick
 * checks each tap against the picture's correct card. A correct tap slides in the next picture, or
 * after the third picture records the elapsed ticks as the round's score and moves on to the next
 * round, or, after round three, to stars and the success screen. A wrong tap or the timer running
 * out reveals the correct card and waits for one more tap to show the failed screen. The flags
 * inputLocked, roundEnded and awaitingNext are shared by the timer thread, the animation listeners
 * and clicks, and they decide which input is acted on.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;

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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class Level88Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Card colours are resolved once, when the class loads: red marks the wrongly tapped card, the
     * accent colour is the neutral state nextRound restores, and light green marks the correct
     * card.
     */
    private static final int wrongColor = ColorUtils.getColor(R.color.red_dark);
    private static final int accentColor = ColorUtils.getColor(R.color.colorAccent);
    private static final int correctColor = ColorUtils.getColor(R.color.light_green_bg);

    /**
     * Round lengths are given in timer ticks rather than milliseconds, because the timer fires
     * once per tickInterval milliseconds; setupRound copies one of these into maxTime, and
     * calculateStars sums all three as the best possible score.
     */
    private final int roundOneDuration = 23000 / tickInterval;
    private final int roundTwoDuration = 33000 / tickInterval;
    private final int roundThreeDuration = 45000 / tickInterval;

    /**
     * The shuffled cards of the round being played; currentIndex points at the one on screen and
     * starts at -1 until showNextItem advances it.
     */
    private List<CardItem> currentItems;
    private List<CardItem> roundOneItems;
    private List<CardItem> roundTwoItems;
    private List<CardItem> roundThreeItems;
    private int currentIndex;
    private int itemsPerRound;
    private AppCompatImageView brainImage;
    private AppCompatImageView cardImage;

    private CardView oneCardView;
    private CardView twoCardView;
    private CardView threeCardView;
    private Timer roundTimer;
    private boolean timedOut;
    private TextView currentItemText;

    /**
     * Set as soon as a card tap is accepted and cleared once the next picture has finished
     * entering, so taps during the slide animations are ignored.
     */
    private boolean inputLocked;

    /**
     * True only after the wrong-answer reveal has finished; while the round is over, a tap then
     * opens the failed screen.
     */
    private boolean awaitingNext;

    /**
     * Moves a view one full parent width to the left in 200 ms. Fill-after keeps it off screen
     * until the enter animation replaces it.
     */
    private Animation createSlideOutLeftAnimation() {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Chooses the "time is up" message when the timer ended the round and the level's own failure
     * message otherwise, then clears timedOut so a later wrong tap is not reported as a timeout.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level88_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable th) {
            Logger.logException(th, "Level88Fragment setFailedScreen");
        }
    }

    /**
     * Handles a correct answer that is not the last in the round. Both images slide out,
     * showNextItem swaps in the next picture while they are off screen, and both slide back in;
     * input stays locked until the card image's entry ends.
     */
    private void onRoundSucceeded() {
        if (!isAdded()) {
            return;
        }
        Animation slideOutLeft = createSlideOutLeftAnimation();
        slideOutLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextItem();
                Animation slideIn = createEnterAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                cardImage.startAnimation(slideIn);
                brainImage.startAnimation(createEnterAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        cardImage.startAnimation(slideOutLeft);
        brainImage.startAnimation(createSlideOutLeftAnimation());
    }

    /**
     * Starts or resumes the countdown from startElapsed ticks: nextRound passes 0, while
     * onPauseBlocked passes the current elapsedTicks so that a resumed round keeps its progress.
     */
    private void startRoundTimer(int startElapsed) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startElapsed;

        progressBar.setMax(maxTime);
        // Only one timer may tick at a time; otherwise two tasks would each increment elapsedTicks
        // and the round would run out at double speed.
        if (roundTimer != null) roundTimer.cancel();
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task cancels itself once a click, a release or a stop has ended or paused
                // the round, so no ticks are counted after that.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // time is up: show the right answer as a failure
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // The timeout runs on the timer thread, so the reveal is posted to the UI
                        // thread; with no activity attached, nothing is shown.
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because a correct tap on the UI thread may
                                    // have finished the round between the last tick and this post.
                                    if (!roundEnded) {
                                        animateWrongAnswer();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }

            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round and reveals the answer: the card matching the current picture turns green and
     * the picture is replaced by its info image. After the showWithBounce animation ends, the
     * tap-to-continue hint is posted and awaitingNext is set, so the next tap leads to
     * showFailedScreen. This is used both for a wrong tap and for a timeout.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            this.roundEnded = true;
            wrongView.bringToFront();

            if (currentItems.get(currentIndex).cardViewId == R.id.one_cardView) {
                oneCardView.setCardBackgroundColor(correctColor);
            } else if (currentItems.get(currentIndex).cardViewId == R.id.two_cardView) {
                twoCardView.setCardBackgroundColor(correctColor);
            } else {
                threeCardView.setCardBackgroundColor(correctColor);
            }

            cardImage.setImageResource(currentItems.get(currentIndex).infoResource);
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        awaitingNext = true;
                    } catch (Throwable th) {
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable th) {
            Logger.logException(th, "LevelFragment animateWrong");
        }
    }

    /**
     * Brings a view in from one parent width to the right to its resting place in 250 ms, slowing
     * as it lands.
     */
    private Animation createEnterAnimation() {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * Looks up the views once per root view, wires the three cards and the root view to onClick,
     * and builds the fixed card lists for all rounds. Each CardItem names the card id that counts
     * as the right answer for its picture.
     */
    private void initViews() {
        brainImage = (AppCompatImageView) rootView.findViewById(R.id.brainImage);
        cardImage = (AppCompatImageView) rootView.findViewById(R.id.imageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);


        oneCardView = (CardView) rootView.findViewById(R.id.one_cardView);
        oneCardView.setOnClickListener(this);
        twoCardView = (CardView) rootView.findViewById(R.id.two_cardView);
        twoCardView.setOnClickListener(this);
        threeCardView = (CardView) rootView.findViewById(R.id.three_cardView);
        threeCardView.setOnClickListener(this);

        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.one_textView));
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.two_textView));
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.three_textView));

        // Filled by setupRound from one of the round lists below, so those lists stay unchanged
        // across replays.
        currentItems = new ArrayList<>();

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        currentItemText.setTypeface(AppPreferences.font);

        roundOneItems = new ArrayList<>();
        roundOneItems.add(new CardItem(R.drawable.ic_level88_round1_1_win_1, R.drawable.ic_level88_round1_1_win_1_info, R.id.one_cardView));
        roundOneItems.add(new CardItem(R.drawable.ic_level88_round1_2_win_3, R.drawable.ic_level88_round1_2_win_3_info, R.id.three_cardView));
        roundOneItems.add(new CardItem(R.drawable.ic_level88_round1_3_win_2, R.drawable.ic_level88_round1_3_win_2_info, R.id.two_cardView));
        roundOneItems.add(new CardItem(R.drawable.ic_level88_round1_4_win_1, R.drawable.ic_level88_round1_4_win_1_info, R.id.one_cardView));

        roundTwoItems = new ArrayList<>();
        roundTwoItems.add(new CardItem(R.drawable.ic_level88_round2_1_win_1, R.drawable.ic_level88_round2_1_win_1_info, R.id.one_cardView));
        roundTwoItems.add(new CardItem(R.drawable.ic_level88_round2_2_win_2, R.drawable.ic_level88_round2_2_win_2_info, R.id.two_cardView));
        roundTwoItems.add(new CardItem(R.drawable.ic_level88_round2_3_win_2, R.drawable.ic_level88_round2_3_win_2_info, R.id.two_cardView));
        roundTwoItems.add(new CardItem(R.drawable.ic_level88_round2_4_win_1, R.drawable.ic_level88_round2_4_win_1_info, R.id.one_cardView));
        roundTwoItems.add(new CardItem(R.drawable.ic_level88_round2_5_win_3, R.drawable.ic_level88_round2_5_win_3_info, R.id.three_cardView));

        roundThreeItems = new ArrayList<>();
        roundThreeItems.add(new CardItem(R.drawable.ic_level88_round3_1_win_3, R.drawable.ic_level88_round3_1_win_3_info, R.id.three_cardView));
        roundThreeItems.add(new CardItem(R.drawable.ic_level88_round3_2_win_1, R.drawable.ic_level88_round3_2_win_1_info, R.id.one_cardView));
        roundThreeItems.add(new CardItem(R.drawable.ic_level88_round3_3_win_1, R.drawable.ic_level88_round3_3_win_1_info, R.id.one_cardView));
        roundThreeItems.add(new CardItem(R.drawable.ic_level88_round3_4_win_2, R.drawable.ic_level88_round3_4_win_2_info, R.id.two_cardView));
    }

    /**
     * Advances to the next shuffled card and updates the counter text. For example, with
     * currentIndex going from 0 to 1 and three items per round, the counter reads "2 \ 3". It
     * relies on setupRound having reset currentIndex to -1.
     */
    private void showNextItem() {
        currentIndex++;
        CardItem cardItem = currentItems.get(currentIndex);
        cardImage.setImageResource(cardItem.imageResource);
        currentItemText.setText((currentIndex + 1) + " \\ " + itemsPerRound);
    }

    /**
     * Advances currentRound and loads that round's texts, time limit and cards, then shuffles
     * them. Only itemsPerRound cards are ever played: in round two, three of the five shuffled
     * cards are shown and the other two are skipped.
     */
    private void setupRound() {
        currentRound++;

        currentIndex = -1;
        currentItems.clear();

        tapToContinueView.setVisibility(View.INVISIBLE);
        if (currentRound == 1) {
            itemsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level88_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneDuration;
            currentItems.addAll(roundOneItems);
        } else if (currentRound == 2) {
            itemsPerRound = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level88_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoDuration;
            currentItems.addAll(roundTwoItems);
        } else if (currentRound == 3) {
            itemsPerRound = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level88_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundThreeDuration;
            currentItems.addAll(roundThreeItems);
        }

        Collections.shuffle(currentItems);

        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        inputLocked = false;
        awaitingNext = false;
    }

    /**
     * Resumes the countdown where it stopped, unless the round had already ended before the pause.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (!roundEnded) {
            startRoundTimer(elapsedTicks);
        }
    }

    /**
     * Stars come from total elapsed ticks as a share of all three round lengths. With lengths of
     * 230, 330 and 450 ticks, the maximum is 1010, and a total up to 707 gives five stars.
     */
    @Override
    public void calculateStars() {
        // The score is elapsed ticks, so a lower total is better. For example, if maxScore were
        // 1000, a total of 750 is above 700 but below 780 and earns four stars, and any total of
        // 920 or more stays at one star.
        int maxScore = roundOneDuration + roundTwoDuration + roundThreeDuration;
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        // fewer elapsed ticks over all rounds give more stars
        if (totalScore <= 0.70 * maxScore) {
            starCount = 5;
        } else if (totalScore < 0.78 * maxScore) {
            starCount = 4;
        } else if (totalScore < 0.85 * maxScore) {
            starCount = 3;
        } else if (totalScore < 0.92 * maxScore) {
            starCount = 2;
        }
    }

    /**
     * A retry steps currentRound back by one so that setupRound's increment replays the same
     * round; otherwise the counter returns to 0 and the level starts again from round one.
     */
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

    /**
     * Prepares the round and shows its rule message; the timer and first picture wait for
     * nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for a prepared round. Card colours left by a previous reveal are reset to the
     * accent colour, the timer starts at zero, and the first shuffled picture is shown and slid
     * in.
     */
    @Override
    public void nextRound() {
        try {
            oneCardView.setCardBackgroundColor(accentColor);
            twoCardView.setCardBackgroundColor(accentColor);
            threeCardView.setCardBackgroundColor(accentColor);
            startRoundTimer(0);
            showNextItem();
            awaitingNext = false;
            cardImage.startAnimation(createEnterAnimation());
            brainImage.startAnimation(createEnterAnimation());
            inputLocked = false;
        } catch (Throwable th) {
            Logger.reportException(th, "Exception in nextRound in Level88Fragment", true);
        }
    }

    /**
     * Records 70% of the current round's length as its score, truncated to whole ticks, which puts
     * the sum of the three rounds at the five-star threshold in calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneDuration * 0.7));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoDuration * 0.7));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeDuration * 0.7));
                }
            }
        } catch (Throwable th) {
            try {
                Logger.logException(th, "Exception in passRoundWithMaximum in Level88Fragment");
            } catch (Throwable th1) {
                Logger.logException(th1, "Exception in passRoundWithMaximum in Level88Fragment");
            }
        }
    }

    /**
     * Drops the views and callback and sets roundEnded, so that a timer task still running cancels
     * itself on its next tick as well as through the explicit cancel.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            roundTimer = null;
        } catch (Throwable th) {
        }
    }

    /**
     * Stops the countdown while the level is stopped; onPauseBlocked later restarts it from the
     * saved elapsedTicks.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (roundTimer != null) {
            roundTimer.cancel();
        }
    }

    /**
     * The callback is only taken from the context when none is set yet, so an earlier assignment
     * is kept; the Activity overload below does the same.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }


    /**
     * Taps on the root view also arrive here. After the round has ended, they only matter once
     * awaitingNext allows the failed screen; otherwise the instanceof check ignores them.
     */
    @Override
    public void onClick(View v) {
        Logger.logTrace("onClick Level88Fragment, gameOver: " + roundEnded + ", isClicked: " + inputLocked);
        if (roundEnded) {
            if (awaitingNext) {
                showFailedScreen();
            }
            return;
        }

        // Rapid repeated taps are dropped before the card is checked, so a double tap cannot
        // answer two pictures.
        if (!ClickThrottle.isIntervalElapsed()) {
            return;
        }

        if (!(v instanceof CardView)) {
            return;
        }

        if (inputLocked) {
            return;
        }

        inputLocked = true;
        // Compares the tapped card's id with the id stored for the picture on screen.
        boolean isCorrectAnswer = currentItems.get(currentIndex).cardViewId == v.getId();
        CardView clicked = (CardView) v;

        if (isCorrectAnswer) {
            // With three items per round, the third correct answer (currentIndex 2) ends the
            // round, and the ticks spent so far become that round's score.
            if (currentIndex + 1 == itemsPerRound) {
                roundEnded = true;
                roundTimer.cancel();
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                onRoundSucceeded();
            }

        } else {
            // The timer is stopped before the reveal so that a timeout cannot fire a second
            // reveal; the tapped card is then painted red and shaken, while animateWrongAnswer
            // paints the correct card green.
            roundTimer.cancel();
            animateWrongAnswer();
            clicked.setCardBackgroundColor(wrongColor);
            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
            builder.duration(1000);
            builder.playOn(clicked);
        }
    }

    /**
     * The root view is kept across view re-creation, so scores, views and card lists are set up
     * only on the first call. The progress bar is reset and the arguments are handled on every
     * call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 88;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level88, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * One picture of a round: imageResource is shown while playing, infoResource replaces it when
     * the answer is revealed, and cardViewId is the id of the card that counts as correct.
     */
    private class CardItem {
        private int imageResource;
        private int infoResource;
        private int cardViewId;

        public CardItem(int imageResource, int infoResource, int cardViewId) {
            this.imageResource = imageResource;
            this.infoResource = infoResource;
            this.cardViewId = cardViewId;
        }
    }

}
