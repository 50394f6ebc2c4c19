/*
 * Runs a three-round hand-recognition level: each round shuffles a deck of hand pictures, deals
 * ten of them into a 1-based map, and the player taps the left or right card view matching the
 * hand shown. startRound prepares a round and asks the callback to show its intro; nextRound then
 * starts the tick timer and shows the first card. Each correct tap slides in the next card, and a
 * correct tap on the tenth card stores the elapsed ticks as that round's score. A wrong tap or a
 * timeout sets roundEnded, plays the wrong animation and waits for a tap before showing the failed
 * screen. The shared flags animating, roundEnded and tapToContinueShown decide which taps are
 * acted on.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class HandCardFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks, because startTimer fires once per tickInterval
     * milliseconds; with a 100 ms interval, 35000 / 100 gives 350 ticks. These initializers read
     * tickInterval from the base class while the object is being built, so it must already hold
     * its value by then.
     */
    private final int round1Time = 35000 / tickInterval;
    private final int round2Time = 33000 / tickInterval;
    private final int round3Time = 42000 / tickInterval;

    private Timer timer;
    private boolean animating, tapToContinueShown;
    private TextView currentItemTextView, textView;
    private ImageView cardImageView;

    /**
     * currentCard is the 1-based key of the card on screen, and it is 0 before the first card of a
     * round is shown; cardCount is the number of cards dealt per round.
     */
    private int currentCard, cardCount;
    /**
     * Set only when the timer runs out, so that showFailedScreen can choose the time-is-up
     * message; showFailedScreen clears it again.
     */
    private boolean timedOut;
    private List<CardItem> round1Cards, round2Cards, round3Cards;
    /**
     * Holds the cards for the current round, keyed 1..cardCount so that keys match the counter
     * text shown to the player.
     */
    private SparseArray<CardItem> roundCards;
    private View cardsLayout;

    /**
     * Runs once per fragment instance, from onCreateView while rootView is still null, so the card
     * decks and views below outlive later onCreateView calls.
     */
    private void bindViews() {
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
        wrongView = rootView.findViewById(R.id.viewWrong);

        currentItemTextView = rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemTextView);
        cardsLayout = rootView.findViewById(R.id.linearLayout1);
        roundCards = new SparseArray<>();
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        textView = rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        cardImageView = rootView.findViewById(R.id.imageView);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView!=null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }
        // Taps on these two card views are the only ones scored; onClick drops taps on any other
        // view while a round is running.
        rootView.findViewById(R.id.left_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.right_card_view).setOnClickListener(this);
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.left_text_view));
        TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.right_text_view));

        round1Cards = new ArrayList<>();
        round1Cards.add(new CardItem(R.drawable.left_hand_r1_1, R.id.left_card_view));
        round1Cards.add(new CardItem(R.drawable.left_hand_r1_2, R.id.left_card_view));
        round1Cards.add(new CardItem(R.drawable.left_hand_r1_3, R.id.left_card_view));
        round1Cards.add(new CardItem(R.drawable.left_hand_r1_4, R.id.left_card_view));
        round1Cards.add(new CardItem(R.drawable.left_hand_r1_5, R.id.left_card_view));
        round1Cards.add(new CardItem(R.drawable.left_hand_r1_6, R.id.left_card_view));
        round1Cards.add(new CardItem(R.drawable.right_hand_r1_1, R.id.right_card_view));
        round1Cards.add(new CardItem(R.drawable.right_hand_r1_2, R.id.right_card_view));
        round1Cards.add(new CardItem(R.drawable.right_hand_r1_3, R.id.right_card_view));
        round1Cards.add(new CardItem(R.drawable.right_hand_r1_4, R.id.right_card_view));
        round1Cards.add(new CardItem(R.drawable.right_hand_r1_5, R.id.right_card_view));
        round1Cards.add(new CardItem(R.drawable.right_hand_r1_6, R.id.right_card_view));

        round2Cards = new ArrayList<>();
        round2Cards.add(new CardItem(R.drawable.left_hand_r2_1, R.id.left_card_view));
        round2Cards.add(new CardItem(R.drawable.left_hand_r2_2, R.id.left_card_view));
        round2Cards.add(new CardItem(R.drawable.left_hand_r2_3, R.id.left_card_view));
        round2Cards.add(new CardItem(R.drawable.left_hand_r2_4, R.id.left_card_view));
        round2Cards.add(new CardItem(R.drawable.left_hand_r2_5, R.id.left_card_view));
        round2Cards.add(new CardItem(R.drawable.left_hand_r2_6, R.id.left_card_view));
        round2Cards.add(new CardItem(R.drawable.right_hand_r2_1, R.id.right_card_view));
        round2Cards.add(new CardItem(R.drawable.right_hand_r2_2, R.id.right_card_view));
        round2Cards.add(new CardItem(R.drawable.right_hand_r2_3, R.id.right_card_view));
        round2Cards.add(new CardItem(R.drawable.right_hand_r2_4, R.id.right_card_view));
        round2Cards.add(new CardItem(R.drawable.right_hand_r2_5, R.id.right_card_view));
        round2Cards.add(new CardItem(R.drawable.right_hand_r2_6, R.id.right_card_view));

        // This deck holds exactly ten cards, so with cardCount 10 round three deals all of them in
        // shuffled order. Rounds one and two deal 10 of their 12 cards.
        round3Cards = new ArrayList<>();
        round3Cards.add(new CardItem(R.drawable.left_hand_r3_1, R.id.left_card_view));
        round3Cards.add(new CardItem(R.drawable.left_hand_r3_2, R.id.left_card_view));
        round3Cards.add(new CardItem(R.drawable.left_hand_r3_4, R.id.left_card_view));
        round3Cards.add(new CardItem(R.drawable.left_hand_r3_5, R.id.left_card_view));
        round3Cards.add(new CardItem(R.drawable.left_hand_r3_6, R.id.left_card_view));
        round3Cards.add(new CardItem(R.drawable.right_hand_r3_1, R.id.right_card_view));
        round3Cards.add(new CardItem(R.drawable.right_hand_r3_3, R.id.right_card_view));
        round3Cards.add(new CardItem(R.drawable.right_hand_r3_4, R.id.right_card_view));
        round3Cards.add(new CardItem(R.drawable.right_hand_r3_5, R.id.right_card_view));
        round3Cards.add(new CardItem(R.drawable.right_hand_r3_6, R.id.right_card_view));
    }

    /**
     * The pre-increment moves from the card just answered to the next key, so the first call after
     * prepareRound shows key 1. The counter text then reads "1 \ 10" (the escaped literal is a
     * single backslash).
     */
    private void showNextCard() {
        CardItem card = roundCards.get(++currentCard);
        cardImageView.setImageResource(card.drawableRes);
        currentItemTextView.setText(currentCard+" \\ "+ cardCount);
    }

    /**
     * Advances currentRound before choosing its settings, so restartRound controls which round is
     * replayed by lowering the counter before calling this. Every round after the first takes the
     * final else branch.
     */
    private void prepareRound() {
        currentRound++;
        currentCard = 0;
        roundCards.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            Collections.shuffle(round1Cards);
            cardCount = 10;
            headerText = getLevelTitle();
            maxTime = round1Time;
            // Keys run 1..10 while list indices run 0..9, so a deck with fewer than cardCount
            // entries would throw in the getter.
            for (int i=1; i<=cardCount; i++) {
                roundCards.put(i, getRound1Card(i-1));
            }
        } else if (currentRound == 2){
            Collections.shuffle(round2Cards);
            cardCount = 10;
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            for (int i=1; i<=cardCount; i++) {
                roundCards.put(i, getRound2Card(i-1));
            }
        } else {
            Collections.shuffle(round3Cards);
            cardCount = 10;
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            for (int i=1; i<=cardCount; i++) {
                roundCards.put(i, getRound3Card(i-1));
            }
        }
        ruleText = getString(R.string.level51_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        // Clears the interaction flags left over from the previous round's last tap or wrong
        // animation.
        animating = false;
        tapToContinueShown = false;
    }

    /**
     * The root view is also registered with this listener, so once a round has ended a tap
     * anywhere can move on to the failed screen. That happens only after the wrong animation has
     * finished and set tapToContinueShown.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            if (roundEnded) {
                if (tapToContinueShown) {
                    showFailedScreen();
                }
            } else {
                int viewId = v.getId();
                if (viewId != R.id.right_card_view && viewId != R.id.left_card_view) {
                    return;
                }
                // Ignores taps while cards are sliding, so one card cannot be answered twice. The
                // flag is cleared when the slide-in ends, or by nextRound and startTimer.
                if (animating) {
                    return;
                }
                animating = true;
                CardItem cardItem = roundCards.get(currentCard);
                boolean selectedCorrect = cardItem.cardViewId == viewId; //correct

                if (selectedCorrect) {
                    // A correct tap on the last key ends the round. The timer is cancelled first,
                    // so elapsedTicks is frozen before it is stored as the score.
                    if (currentCard == cardCount) {
                        roundEnded = true;
                        timer.cancel();
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            // startRound increments currentRound and shows the next intro; play
                            // resumes only when nextRound is called.
                            startRound();
                        }
                    } else {
                        animateNextCard();
                    }
                } else {
                    // The timer is stopped right away so that a timeout tick cannot also fire
                    // showWrongAnimation for the same round.
                    timer.cancel();
                    showWrongAnimation();
                }
            }

        } catch (Throwable e) {
            Logger.logException(e, "onClick Level51Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view re-creation, so scores, decks and listeners are set up only
        // for the first inflation. The progress bar reset and argument handling below run on every
        // call.
        if (rootView == null) {
            initScores();
            levelNumber = 178;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level178, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }



    /**
     * Slides a view one full parent width to the left in 200 ms. fillAfter keeps it off screen
     * until an enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Brings a view in from one parent width to the right back to its place in 250 ms, slowing
     * down as it arrives.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }


    /**
     * tryAgain lowers currentRound by one so that prepareRound's increment replays the same round.
     * Otherwise it resets to 0 so that play starts over from round one.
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

    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Depends on prepareRound having reset currentCard to 0 and filled roundCards, and restarts
     * the tick count from zero.
     */
    @Override
    public void nextRound() {
        try {
            startTimer(0);
            showNextCard();
            tapToContinueShown = false;
            cardsLayout.startAnimation(createEnterAnimation());
            textView.startAnimation(createEnterAnimation());
            cardImageView.startAnimation(createEnterAnimation());
            animating = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level51Fragment", true);
        }
    }

    /**
     * Records 77% of the round's tick limit as its score, truncated to int. If every round is
     * passed this way, the sum is at most 0.77 of the total and stays below the 0.78 threshold,
     * which gives five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.77));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.77));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.77));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level51Fragment");
        }
    }

    /**
     * Setting roundEnded makes any timer task that is still scheduled cancel itself on its next
     * tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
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
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Reached only from a tap after the wrong animation, and timedOut picks between the timeout
     * message and the wrong-answer message.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level51_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level4Fragment setFailedScreen");
        }
    }

    /**
     * Only the text view's animation has listeners. Because all three slide-outs share the same
     * 200 ms length, its end marks the moment to swap in the next card and slide every view back
     * in together.
     */
    private void animateNextCard() {
        cardsLayout.startAnimation(createSlideOutAnimation());
        cardImageView.startAnimation(createSlideOutAnimation());
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        showNextCard();
                        cardsLayout.startAnimation(createEnterAnimation());
                        cardImageView.startAnimation(createEnterAnimation());
                        Animation slideIn = createEnterAnimation();
                        slideIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Accepts taps again only after the text view has fully slid back
                                // in.
                                animating = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        textView.startAnimation(slideIn);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
        textView.startAnimation(slideOut);
    }

    /**
     * Any earlier timer is cancelled, so only one task ever counts ticks into the elapsedTicks
     * field. The parameter shadows that field, which is why the task writes through
     * HandCardFragment.this.
     */
    private void startTimer(int elapsedTicks) {
        animating = false;
        roundEnded = false;
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Runs on the Timer's own thread, starting at once and repeating every tickInterval ms.
        // With a 350-tick limit it reaches maxTime after about 35 seconds unless a tap or release
        // ends the round first.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    HandCardFragment.this.elapsedTicks++;
                    progressBar.setProgress(HandCardFragment.this.elapsedTicks);
                    if (HandCardFragment.this.elapsedTicks >= maxTime) {
                        cancel();
                        // The progress bar is set full and then empty, so it is cleared when time
                        // runs out.
                        if (!HandCardFragment.this.roundEnded) {
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because a correct final
                                        // tap can end the round between the timer thread posting
                                        // this and the post running.
                                        if (!roundEnded) {
                                            showWrongAnimation();
                                            timedOut = true;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Setting roundEnded here stops the timer task and sends later taps to the failed-screen
     * branch of onClick. The bounce is played with wrongView brought to the front so nothing
     * covers it.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        Activity currentActivity = getActivity();
                        if (currentActivity == null) {
                            // Without an activity the prompt is not shown and tapToContinueShown
                            // stays false, so taps will not open the failed screen.
                            tapToContinueShown = false;
                        } else {
                            tapToContinueView.setVisibility(View.VISIBLE);
                            tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                            AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                            animationBuilder.duration(1500);
                            animationBuilder.playOn(tapToContinueView);
                            tapToContinueShown = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level51Fragment");
        }
    }

    /**
     * Compares the summed tick scores with the summed limits: under 78% gives 5 stars, under 82%
     * gives 4, under 88% gives 3, under 95% gives 2, and anything slower gives 1. With 100 ms
     * ticks the total is 350+330+420 = 1100, so a score of 900 is above 858 but below 902, which
     * gives 4 stars.
     */
    @Override
    public void calculateStars() {
        int totalTime = round1Time + round2Time + round3Time;
        int achievedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (achievedTime < totalTime * 0.78) {
            starCount = 5;
        } else if (achievedTime < totalTime * 0.82) {
            starCount = 4;
        } else if (achievedTime < totalTime * 0.88) {
            starCount = 3;
        } else if (achievedTime < totalTime * 0.95) {
            starCount = 2;
        }
    }

    /**
     * Pairs a hand picture with the id of the card view that counts as the correct tap for it, and
     * onClick compares that id with the tapped view.
     */
    private class CardItem {
        private int drawableRes;
        private int cardViewId;

        public CardItem(int drawableRes, int cardViewId) {
            this.drawableRes = drawableRes;
            this.cardViewId = cardViewId;
        }
    }

    /**
     * Reads from the deck after prepareRound has shuffled it, so index order here is the random
     * order dealt for this round.
     */
    private HandCardFragment.CardItem getRound1Card(int index) {
        return round1Cards.get(index);
    }

    private HandCardFragment.CardItem getRound2Card(int index) {
        return round2Cards.get(index);
    }

    private HandCardFragment.CardItem getRound3Card(int index) {
        return round3Cards.get(index);
    }

}
