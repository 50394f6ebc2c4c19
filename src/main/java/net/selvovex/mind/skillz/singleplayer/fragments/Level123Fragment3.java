/*
 * Runs a three-round memory level in which each round's cards appear one at a time and the player
 * must tap the one of three card views that each card calls for, against a ticking time limit.
 * startRound prepares a round's shuffled cards and shows its intro message, and nextRound then
 * starts the timer and shows the first card. Correct taps slide the next card in, while a wrong
 * tap or timeout marks the right card, shows a hint image and waits for one more tap to open the
 * failed screen. Each finished round stores its elapsed ticks in roundScores, and after the last
 * round calculateStars turns their sum into a star rating.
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

public class Level123Fragment3 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Replaced on every startTimer call so that only one ticking task runs at a time.
     */
    private Timer timer;

    private static final int redDarkColor = ColorUtils.getColor(R.color.red_dark);
    private static final int lightGreenColor = ColorUtils.getColor(R.color.light_green_bg);
    private static final int accentColor = ColorUtils.getColor(R.color.colorAccent);

    private AppCompatImageView brainImage, imageView;

    /**
     * Number of cards the player must answer before a round counts as won, which can be fewer than
     * the cards in that round's list.
     */
    private int cardsPerRound;

    /**
     * The roundN lists hold the fixed card sets, while cards is refilled from one of them and
     * shuffled at each round start, so shuffling never reorders the fixed lists.
     */
    private List<CardItem> round1Cards, round2Cards, round3Cards, cards;
    private CardView oneCardView, twoCardView, threeCardView;
    /**
     * Index into cards of the card being shown; setupRound sets it to -1 so the first showNextItem
     * lands on 0.
     */
    private int roundIndex;

    /**
     * Blocks further card taps from the moment one is accepted until the next card has slid in or
     * a new timer starts.
     */
    private boolean isClicked;
    /**
     * awaitingContinue is true once the failure animation ends, so the next tap opens the failed
     * screen; timeUp picks the time-up text for that screen.
     */
    private boolean awaitingContinue, timeUp;
    private TextView currentItemText;

    /**
     * Limits are counted in timer ticks rather than milliseconds, because the timer adds one to
     * elapsedTicks per tickInterval; with a 100 ms tick, round 1 would allow 120 ticks.
     */
    private final int round1Time = 12000 / tickInterval;
    private final int round2Time = 20000 / tickInterval;
    private final int round3Time = 40000 / tickInterval;

    @Override
    public void onAttach(Activity activity) {
        // The Activity overload is still the one invoked on older platform versions, and both
        // overloads keep an already set callback.
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so scores, level settings and the card lists
        // are built only once, while the progress bar reset and argument handling below run every
        // time.
        if (rootView == null) {
            initScores();

            levelNumber = 248;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level123, container, false);
            // The root view gets the same listener as the cards so that a tap anywhere can dismiss
            // the failure state.
            rootView.setOnClickListener(this);

            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void initViews() {
        brainImage = rootView.findViewById(R.id.brainImage);
        imageView = rootView.findViewById(R.id.imageView);
        wrongView = rootView.findViewById(R.id.viewWrong);

        oneCardView = rootView.findViewById(R.id.one_cardView);
        oneCardView.setOnClickListener(this);

        twoCardView = rootView.findViewById(R.id.two_cardView);
        twoCardView.setOnClickListener(this);

        threeCardView = rootView.findViewById(R.id.three_cardView);
        threeCardView.setOnClickListener(this);

        TextViewUtils.applyAppTypeface(rootView.findViewById(R.id.one_textView));
        TextViewUtils.applyAppTypeface(rootView.findViewById(R.id.two_textView));
        TextViewUtils.applyAppTypeface(rootView.findViewById(R.id.three_textView));

        cards = new ArrayList<>();
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
        if (tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);

        currentItemText = rootView.findViewById(R.id.currentItem_textView);
        currentItemText.setTypeface(AppPreferences.font);

        round1Cards = new ArrayList<>();
        round1Cards.add(new CardItem(R.drawable.ic_level248_round1_1_win_2, R.drawable.ic_level248_round1_1_win_2_hint, R.id.two_cardView));
        round1Cards.add(new CardItem(R.drawable.ic_level248_round1_2_win_1, R.drawable.ic_level248_round1_2_win_1_hint, R.id.one_cardView));
        round1Cards.add(new CardItem(R.drawable.ic_level248_round1_3_win_1, R.drawable.ic_level248_round1_3_win_1_hint, R.id.one_cardView));

        round2Cards = new ArrayList<>();
        round2Cards.add(new CardItem(R.drawable.ic_level248_round2_2_win_2, R.drawable.ic_level248_round2_2_win_2_hint, R.id.two_cardView));
        round2Cards.add(new CardItem(R.drawable.ic_level248_round2_3_win_1, R.drawable.ic_level248_round2_3_win_1_hint, R.id.one_cardView));
        round2Cards.add(new CardItem(R.drawable.ic_level248_round2_1_win_1, R.drawable.ic_level248_round2_1_win_1_hint, R.id.one_cardView));

        round3Cards = new ArrayList<>();
        round3Cards.add(new CardItem(R.drawable.ic_level125_round3_1_win_3, R.drawable.ic_level125_round3_1_win_3_info, R.id.three_cardView));
        round3Cards.add(new CardItem(R.drawable.ic_level125_round3_2_win_2, R.drawable.ic_level125_round3_2_win_2_info, R.id.two_cardView));
        round3Cards.add(new CardItem(R.drawable.ic_level125_round3_3_win_3, R.drawable.ic_level125_round3_3_win_3_info, R.id.three_cardView));
        round3Cards.add(new CardItem(R.drawable.ic_level125_round3_4_win_1, R.drawable.ic_level125_round3_4_win_1_info, R.id.one_cardView));
    }

    @Override
    public void startRound() {
        // setupRound must run first because it fills headerText, ruleText and roundText, which the
        // message then shows.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Clears the red and green marks left on the cards by a wrong answer in the previous
            // attempt.
            oneCardView.setCardBackgroundColor(accentColor);
            twoCardView.setCardBackgroundColor(accentColor);
            threeCardView.setCardBackgroundColor(accentColor);

            // Restarting at 0 also resets roundEnded and isClicked, which a finished or failed
            // round left set.
            startTimer(0);

            showNextItem();

            awaitingContinue = false;
            imageView.startAnimation(createEnterAnimation());
            brainImage.startAnimation(createEnterAnimation());

            isClicked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level123Fragment", true);
        }
    }

    @Override
    public void onClick(View v) {
        Logger.logTrace("onClick Level123Fragment, gameOver: " + roundEnded + ", isClicked: " + isClicked);
        // Once a round has ended, card taps do nothing; only after a failure has finished
        // animating does a tap open the failed screen, and this check comes before the throttle so
        // that tap is never dropped.
        if (roundEnded) {
            if (awaitingContinue) {
                showFailedScreen();
            }
            return;
        } else if (!ClickThrottle.isIntervalElapsed()) {
            return;
        }

        if (!(v instanceof CardView)) {
            return;
        }

        if (isClicked) {
            return;
        } else {
            isClicked = true;
        }

        CardView cardView = (CardView) v;
        // A tap is right when the tapped card view's id equals the id stored for the card now on
        // display.
        boolean correct = cards.get(roundIndex).cardViewId == v.getId();

        if (correct) {
            // Example: with cardsPerRound 3, the third correct tap has roundIndex 2, so 2 + 1 == 3
            // ends the round.
            if (roundIndex + 1 == cardsPerRound) {
                roundEnded = true;
                timer.cancel();
                // The score is the number of ticks used, so lower is better.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();

                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                animateNextRound();
            }
        } else {
            // Stopping the timer first keeps it from also reaching its limit and running
            // animateWrong a second time.
            timer.cancel();
            animateWrong();
            cardView.setCardBackgroundColor(redDarkColor);

            AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
            animationBuilder.duration(1000L);
            animationBuilder.playOn(cardView);
        }
    }

    @Override
    public void calculateStars() {
        // Worked example in seconds: the limits add up to 12 + 20 + 40 = 72 s. Five stars need
        // 50.4 s or under in total, four need under 56.16 s, three under 61.2 s and two under 66.24
        // s. Anything slower gets one star.
        int totalMaxTime = round1Time + round2Time + round3Time;
        // onClick calls this right after storing round 3, and the sum unboxes all three map
        // entries, so each round must have been scored by onClick or passRoundWithMaximum.
        int userTotalTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (userTotalTime <= totalMaxTime * 0.7) {
            starCount = 5;

        } else if (userTotalTime < totalMaxTime * 0.78) {
            starCount = 4;

        } else if (userTotalTime < totalMaxTime * 0.85) {
            starCount = 3;

        } else if (userTotalTime < totalMaxTime * 0.92) {
            starCount = 2;

        }
    }

    private void setupRound() {
        // restartRound relies on this increment: it steps currentRound back by one to replay a
        // round, or sets it to 0 to start again at round 1.
        currentRound++;
        roundIndex = -1;

        cards.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            // Every round asks for three answers, so round 3 plays only three of its four cards, a
            // different three from one attempt to the next depending on the shuffle.
            cardsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level88_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
            cards.addAll(round1Cards);

        } else if (currentRound == 2) {
            cardsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level88_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;
            cards.addAll(round2Cards);

        } else if (currentRound == 3) {
            cardsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level88_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
            cards.addAll(round3Cards);

        }

        // Shuffling changes which cards are shown first, so card order differs between attempts.
        Collections.shuffle(cards);

        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);

        isClicked = false;
        // Clearing both flags stops a stale failure state from turning the first tap of the new
        // round into a failed screen.
        awaitingContinue = false;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Stepping back one lets the increment in setupRound land on the same round again.
                currentRound--;

            } else {
                currentRound = 0;
            }

            roundEnded = false;
            startRound();

        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }

            // Setting roundEnded also makes the timer task cancel itself on its next tick and puts
            // onClick into the wait-for-continue mode.
            roundEnded = true;

            wrongView.bringToFront();
            // The card the player should have tapped is marked green; the else branch also covers
            // any id other than the first two card views.
            if (cards.get(roundIndex).cardViewId == R.id.one_cardView) {
                oneCardView.setCardBackgroundColor(lightGreenColor);

            } else if (cards.get(roundIndex).cardViewId == R.id.two_cardView) {
                twoCardView.setCardBackgroundColor(lightGreenColor);

            } else {
                threeCardView.setCardBackgroundColor(lightGreenColor);
            }

            // Replaces the card image with its hint image so the player sees why the answer was
            // wrong.
            imageView.setImageResource(cards.get(roundIndex).hintRes);
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        postTapToContinue(0L);

                        // Set only after the bounce ends, so taps during the animation are ignored
                        // instead of skipping straight to the failed screen.
                        awaitingContinue = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment animateWrong");
        }
    }

    private void showNextItem() {
        roundIndex++;

        CardItem cardItem = cards.get(roundIndex);
        imageView.setImageResource(cardItem.imageRes);

        // Shows the position within the round, for example "2 \ 3" for the second of three cards.
        currentItemText.setText((roundIndex + 1) + " \\ " + cardsPerRound);
    }

    private void animateNextRound() {
        if (!isAdded()) {
            return;
        }

        Animation slideOutAnimation = createSlideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation slideOutAnimation) {
                // The next card is swapped in only after the old one has slid fully off screen, so
                // the change is not visible mid-slide.
                showNextItem();

                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taps are accepted again only once the new card is fully in place.
                        isClicked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imageView.startAnimation(slideInAnimation);
                brainImage.startAnimation(createEnterAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView.startAnimation(slideOutAnimation);
        brainImage.startAnimation(createSlideOutAnimation());
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (!roundEnded) {
            // Resumes from the ticks already used rather than from zero, so pausing does not reset
            // the round clock.
            startTimer(elapsedTicks);
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            if (timeUp) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());

            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level88_failed), "", getRoundText());
            }
            // Cleared after use so a later wrong tap is not reported as a timeout.
            timeUp = false;

        } catch (Throwable t) {
            Logger.logException(t, "Level123Fragment setFailedScreen");
        }
    }

    private void startTimer(int time) {
        isClicked = false;
        // Clearing roundEnded here is what lets the new task tick; a task still pending from an
        // earlier timer is cancelled just below.
        roundEnded = false;
        elapsedTicks = time;

        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Both the round ending and the level stopping end the task from inside, which
                // covers cases where timer.cancel was not called.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting the maximum to 1 and the progress to 1 then 0 empties the bar
                        // once time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();

                        } else {
                            // The failure animation touches views, so it is posted to the UI
                            // thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because the player may have finished the round
                                    // between the tick and this UI-thread run.
                                    if (!roundEnded) {
                                        animateWrong();
                                        // Set after animateWrong is safe because the flag is read
                                        // only when the player later taps to continue.
                                        timeUp = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Each stored score is 70 percent of the round's limit, rounded down, so if
                    // every round is scored this way the total stays at or under the five-star
                    // threshold in calculateStars.
                    roundScores.put(1, (int) (round1Time * 0.7));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.7));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.7));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level123Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level123Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // A TimerTask already queued also sees roundEnded and cancels itself on its next run.
        roundEnded = true;  // to release timer
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
            // do nothing
        }
    }

    /**
     * imageRes is shown while the card is in play, hintRes replaces it after a failure, and
     * cardViewId is the id of the card view that counts as the right tap.
     */
    private class CardItem {
        private int cardViewId;
        private int imageRes;
        private int hintRes;

        public CardItem(int imageRes, int hintRes, int cardViewId) {
            this.imageRes = imageRes;
            this.hintRes = hintRes;
            this.cardViewId = cardViewId;
        }
    }

    private Animation createSlideOutAnimation() {
        // Moves the view from its place to one parent width to the left, and fillAfter keeps it
        // off screen until the enter animation replaces it.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f
        );
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    private Animation createEnterAnimation() {
        // Starts one parent width to the right and eases into place, taking slightly longer than
        // the 200 ms slide-out.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f
        );
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);

        return animation;
    }
}
