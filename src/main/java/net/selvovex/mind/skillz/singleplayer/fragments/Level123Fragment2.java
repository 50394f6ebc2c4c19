/*
 * Runs a three-round timed picture quiz in which the player taps one of three CardViews for each
 * picture, and the tap counts as correct when the view's id equals that card's cardId. startRound
 * fills the round state and asks the callback to show the start message. nextRound reads the cards
 * and the index that startRound prepared, so it must come after it; it resets the card colours,
 * starts a fixed-rate Timer whose ticks fill the progress bar, and shows the first picture. A
 * correct tap slides in the next picture; on the round's last card it stores the elapsed ticks as
 * the round score and either starts the next round or, after round three, rates stars and reports
 * success. A wrong tap or a time-out marks the right card green and shows the picture's info
 * image; once the bounce ends, the next tap opens the failed screen.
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
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level123Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    private static final int redDarkColor = ColorUtils.getColor(R.color.red_dark);
    private static final int lightGreenColor = ColorUtils.getColor(R.color.light_green_bg);
    private static final int accentColor = ColorUtils.getColor(R.color.colorAccent);

    private AppCompatImageView pictureView;
    private AppCompatImageView brainImage;
    private TextView currentItemText;
    private CardView oneCard;
    private CardView twoCard;
    private CardView threeCard;

    private List<RoundCard> round1Cards;
    private List<RoundCard> round2Cards;
    private List<RoundCard> round3Cards;

    private List<RoundCard> currentCards;

    private int roundSize;
    private int currentIndex;
    private Timer timer;
    private boolean failScreenReady;
    private boolean timeUp;
    private boolean inputLocked;
    /**
     * Round lengths are counted in timer ticks. Because tickInterval is the millisecond period
     * passed to scheduleAtFixedRate, these values equal 12, 20 and 40 seconds. Integer division
     * drops any remainder.
     */
    private final int round1Duration = 12000/tickInterval;
    private final int round2Duration = 20000/tickInterval;
    private final int round3Duration = 40000/tickInterval;


    /**
     * One quiz picture: imageRes is shown while the player answers, infoRes replaces it after a
     * wrong answer, and cardId is the id of the CardView that counts as correct.
     */
    private class RoundCard {

        private int imageRes;
        private int infoRes;
        private int cardId;

        public RoundCard(int imageRes, int infoRes, int cardId) {
            this.imageRes = imageRes;
            this.infoRes = infoRes;
            this.cardId = cardId;
        }
    }

    public Level123Fragment2() {
    }

    /**
     * Moves a view one parent width to the left in 200 ms, speeding up as it goes. fillAfter keeps
     * the view off screen until the enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOutAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0
        );
        slideOutAnimation.setRepeatCount(0);
        slideOutAnimation.setDuration(200);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setInterpolator(new AccelerateInterpolator());
        return slideOutAnimation;
    }

    /**
     * Moves a view in from one parent width to the right in 250 ms, slowing down as it arrives. It
     * is used for the first picture of a round and for each following card.
     */
    private Animation createEnterAnimation() {
        final TranslateAnimation slideInAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT,
                1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0,
                TranslateAnimation.RELATIVE_TO_PARENT,
                0);
        slideInAnimation.setDuration(250);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(true);
        return slideInAnimation;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // This resumes the tick count from elapsedTicks instead of restarting the round, so a
        // paused round keeps the time it had already used.
        if (!roundEnded) {
            startTimer(elapsedTicks);
        }
    }

    @Override
    public void calculateStars() {

        // Both totals are in ticks. If tickInterval were 100 ms, totalTime = 120 + 200 + 400 =
        // 720, and 5 stars would need 504 ticks or fewer in all.
        final int totalTime = round1Duration + round2Duration + round3Duration;
        // Each round score is the tick count when its last card was answered, so a lower sum means
        // a faster game. Any total at or above 92% of the time allowed stays at one star.
        final int totalTimePassed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (totalTimePassed <= totalTime * 0.70) {
            starCount = 5;
        } else if (totalTimePassed < totalTime * 0.78) {
            starCount = 4;
        } else if (totalTimePassed < totalTime * 0.85) {
            starCount = 3;
        } else if (totalTimePassed < totalTime * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            //need to subtract one, because startRound() will increase the round count itself
            if (tryAgain) {
                currentRound--;
            }
            else {
                currentRound=0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Advances currentRound and loads that round's texts, time limit and shuffled cards.
     * currentIndex starts at -1 because showNextCard increments it before reading, so the first
     * card shown is index 0.
     */
    private void prepareRound() {
        currentRound++;

        currentIndex = -1;
        currentCards.clear();

        tapToContinueView.setVisibility(View.INVISIBLE);


        // A currentRound above 3 matches no branch, which leaves currentCards empty and maxTime
        // unchanged.
        if (currentRound == 1) {
            // Each card list holds four entries, but a round ends after roundSize cards, so after
            // the shuffle one of the four is not shown in that play.
            roundSize = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level88_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Duration;
            currentCards.addAll(round1Cards);
        } else if (currentRound == 2) {
            roundSize = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level88_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Duration;
            currentCards.addAll(round2Cards);
        } else if (currentRound == 3) {
            roundSize = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level88_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Duration;
            currentCards.addAll(round3Cards);

        }

        // Shuffling on every prepare changes which card comes first and which one is left out,
        // including on a retry of the same round.
        Collections.shuffle(currentCards);

        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);
        // The lock and the fail-screen flag are cleared so that a tap left over from a failed
        // round cannot carry into the new one.
        inputLocked = false;
        failScreenReady = false;

    }

    @Override
    public void startRound() {
        prepareRound();
        // prepareRound prepares the round texts and cards before the round start screen is shown
        // with them.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            // timeUp is set only by the timer's time-out path. It chooses the time-is-up text over
            // the wrong-answer text and is cleared here so a later wrong tap shows the normal
            // message.
            if (timeUp) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level88_failed), "", getRoundText());
            }
            timeUp = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level123Fragment setFailedScreen");
        }
    }

    /**
     * Only the picture's listeners drive the logic; brainImage gets its own animations so it moves
     * alongside. The picture is swapped while it is off screen. inputLocked, set by onClick, stays
     * true until the slide-in ends, so taps during the 450 ms change are ignored.
     */
    private void animateNextCard() {

        if (!isAdded()) {
            return;
        }
        final Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextCard();
                final Animation animationIn = createEnterAnimation();
                animationIn.setAnimationListener(new Animation.AnimationListener() {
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
                pictureView.startAnimation(animationIn);
                brainImage.startAnimation(createEnterAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        pictureView.startAnimation(animation);
        brainImage.startAnimation(createSlideOutAnimation());
    }

    /**
     * The counter reads, for example, "2 \ 3" for the second of three cards. It calls
     * currentCards.get, which throws if it is called more times than the list has cards.
     */
    private void showNextCard() {
        currentIndex++;
        RoundCard roundCard = currentCards.get(currentIndex);
        pictureView.setImageResource(roundCard.imageRes);
        currentItemText.setText((currentIndex + 1) + " \\ " + roundSize);
    }

    private void startTimer(int elapsed) {

        // startTimer serves both a fresh round (elapsed 0 from nextRound) and resuming a paused
        // one (the saved elapsedTicks from onPauseBlocked). In both cases it clears the
        // round-ended flag and the input lock.
        inputLocked = false;

        //set some round vars
        roundEnded = false;
        elapsedTicks = elapsed;

        progressBar.setMax(maxTime);

        // A new Timer is created on every call, after the previous one is cancelled here.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // The task runs on the Timer's own thread with no initial delay. Every run first checks
        // roundEnded and isStopped, so setting either flag elsewhere stops the ticks without
        // access to this Timer.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                // With maxTime 120, the bar reaches full on the 120th tick, which triggers the
                // time-out branch below.
                progressBar.setProgress(++elapsedTicks);

                //time is up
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
                        // UI work is posted to the main thread. roundEnded is checked again there
                        // because a correct last tap may end the round between this tick and the
                        // posted run.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //show the wrong screen
                                if (!roundEnded) {
                                    showWrongAnswer();
                                    // timeUp is set after showWrongAnswer. It is read only later,
                                    // when a tap opens the failed screen.
                                    timeUp = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);

    }

    /**
     * Called both for a wrong tap and for a time-out. Setting roundEnded first stops further timer
     * ticks and makes onClick treat every following tap as a request for the failed screen.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            //put wrong ans on top of the root view
            wrongView.bringToFront();
            //draw the correct answer
            if(currentCards.get(currentIndex).cardId==R.id.one_cardView){
                oneCard.setCardBackgroundColor(lightGreenColor);
            }
            else if(currentCards.get(currentIndex).cardId==R.id.two_cardView){
                twoCard.setCardBackgroundColor(lightGreenColor);
            }
            else {
                threeCard.setCardBackgroundColor(lightGreenColor);
            }
            pictureView.setImageResource(currentCards.get(currentIndex).infoRes);

            // failScreenReady turns true only when the bounce ends. Until then onClick returns
            // without action, so an early tap cannot skip the wrong-answer display.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0L);
                        failScreenReady = true;
                    } catch (Throwable e) {
                    Logger.logException(e, "Exception in onAnimationEnd");
                }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment animateWrong");
        }
    }

    @Override
    public void onClick(View v) {
        Logger.logTrace("onClick Level123Fragment, gameOver: " + roundEnded + ", isClicked: " + inputLocked);
        // The root view also uses this listener, so after a fail a tap anywhere can open the
        // failed screen.
        if (roundEnded) {
            //the round fail screen is ready
            if (failScreenReady) {
                showFailedScreen();
            }
            return;
        }

        if (!ClickThrottle.isIntervalElapsed()) {
            return;
        }

        if (!(v instanceof CardView)) {
            return;
        }
        //ignore clicks until the current card change is done
        if (inputLocked) {
            return;
        }

        // The lock is set before the answer is checked. Only animateNextCard's slide-in end, a new
        // round or startTimer clears it, so double taps count once.
        inputLocked = true;

        CardView cardView = (CardView) v;

        // The clicked view's id is compared with the current card's expected CardView id.
        if (currentCards.get(currentIndex).cardId == v.getId()) {
                // Example: with roundSize 3, a correct tap at currentIndex 2 ends the round. Its
                // score is the number of ticks elapsed so far.
                if (currentIndex + 1 == roundSize) {
                    roundEnded = true;
                    timer.cancel();
                    // The timer is cancelled before the score is read, so no later tick can change
                    // elapsedTicks for this round.
                    roundScores.put(currentRound, elapsedTicks);
                    if(currentRound==totalRounds){
                        //game end
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    }
                    else {
                        //next round
                        startRound();
                    }
                } else {
                    animateNextCard();
                }
        } else {
            //fail
            timer.cancel();
            showWrongAnswer();
            cardView.setCardBackgroundColor(redDarkColor);
            AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
            animationBuilder.duration(1000L);
            animationBuilder.playOn(cardView);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across calls, so scores, level settings and the bound views are created
        // only once. The progress bar is reset and the arguments are handled on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 123;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level123, container, false);
            // The root listener lets a tap outside the cards reach onClick, which matters once the
            // round has ended.
            rootView.setOnClickListener(this);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void bindViews() {

        brainImage = (AppCompatImageView) rootView.findViewById(R.id.brainImage);
        pictureView = (AppCompatImageView) rootView.findViewById(R.id.imageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        oneCard = (CardView) rootView.findViewById(R.id.one_cardView);
        oneCard.setOnClickListener(this);
        twoCard = (CardView) rootView.findViewById(R.id.two_cardView);
        twoCard.setOnClickListener(this);
        threeCard = (CardView) rootView.findViewById(R.id.three_cardView);
        threeCard.setOnClickListener(this);
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.one_textView));
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.two_textView));
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.three_textView));
        // currentCards is created here, and prepareRound only clears and refills it, so bindViews
        // must run before the first round.
        currentCards = new ArrayList<>();
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        currentItemText.setTypeface(AppPreferences.font);


        round1Cards = new ArrayList<>();

        // Each entry pairs a picture and its info image with the CardView that answers it
        // correctly.
        round1Cards.add(new RoundCard(R.drawable.ic_level125_round1_1_win_3, R.drawable.ic_level125_round1_1_win_3_info, R.id.three_cardView));
        round1Cards.add(new RoundCard(R.drawable.ic_level125_round1_2_win_3, R.drawable.ic_level125_round1_2_win_3_info, R.id.three_cardView));
        round1Cards.add(new RoundCard(R.drawable.ic_level125_round1_3_win_2, R.drawable.ic_level125_round1_3_win_2_info, R.id.two_cardView));
        round1Cards.add(new RoundCard(R.drawable.ic_level125_round1_4_win_1, R.drawable.ic_level125_round1_4_win_1_info, R.id.one_cardView));

        round2Cards = new ArrayList<>();

        round2Cards.add(new RoundCard(R.drawable.ic_level125_round2_1_win_3, R.drawable.ic_level125_round2_1_win_3_info, R.id.three_cardView));
        round2Cards.add(new RoundCard(R.drawable.ic_level125_round2_2_win_1, R.drawable.ic_level125_round2_2_win_1_info, R.id.one_cardView));
        round2Cards.add(new RoundCard(R.drawable.ic_level125_round2_3_win_3, R.drawable.ic_level125_round2_3_win_3_info, R.id.three_cardView));
        round2Cards.add(new RoundCard(R.drawable.ic_level125_round2_4_win_1, R.drawable.ic_level125_round2_4_win_1_info, R.id.one_cardView));

        round3Cards = new ArrayList<>();
        round3Cards.add(new RoundCard(R.drawable.ic_level125_round3_1_win_3, R.drawable.ic_level125_round3_1_win_3_info, R.id.three_cardView));
        round3Cards.add(new RoundCard(R.drawable.ic_level125_round3_2_win_2, R.drawable.ic_level125_round3_2_win_2_info, R.id.two_cardView));
        round3Cards.add(new RoundCard(R.drawable.ic_level125_round3_3_win_3, R.drawable.ic_level125_round3_3_win_3_info, R.id.three_cardView));
        round3Cards.add(new RoundCard(R.drawable.ic_level125_round3_4_win_1, R.drawable.ic_level125_round3_4_win_1_info, R.id.one_cardView));

    }

    @Override
    public void onRelease() {

        releaseViews();
        callback = null;

        //make sure that no more ticks are done for the game
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable e) {

        }
    }

    @Override
    public void nextRound() {
        // This starts the round that startRound prepared: cards return to the accent colour, ticks
        // restart from zero, and showNextCard moves currentIndex from -1 to the first card.
        try {
            //reset the cards to initial states
            oneCard.setCardBackgroundColor(accentColor);
            twoCard.setCardBackgroundColor(accentColor);
            threeCard.setCardBackgroundColor(accentColor);
            // startTimer runs before the first card is shown, so time is counted from the moment
            // the first picture slides in.
            startTimer(0);
            //fill in the data
            showNextCard();
            //set a flag that the wrong and correct answers are not shown yet
            failScreenReady = false;

            pictureView.startAnimation(createEnterAnimation());
            brainImage.startAnimation(createEnterAnimation());
            inputLocked = false;

        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level123Fragment", true);
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();

        // Stopping cancels the Timer. Ticks resume only through startTimer, as in onPauseBlocked.
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Records a score of 70% of the current round's tick limit, truncated to an int. That is about
     * the five-star boundary used in calculateStars, so a round passed this way does not drag the
     * rating below five stars on its own.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (0.7 * round1Duration));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.7 * round2Duration));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.7 * round3Duration));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level123Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level123Fragment");
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads set callback only while it is still null, so whichever runs
        // first supplies it and the other leaves it unchanged.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

}
