/*
 * Runs a four-round timed level in which five cards appear one after another, each showing two
 * images, and the player taps the true or false view to say whether the images are the same.
 * startRound fills the round's cards and shows the intro message through the callback. nextRound
 * then starts a tick timer and shows the first card, and onClick checks each answer, sliding to
 * the next card or, on the fifth, storing the elapsed ticks as the round score. A wrong answer or
 * the timer reaching maxTime leads to animateTimeUp, after which a tap opens the failed screen.
 * The flags inputLocked, roundEnded and waitingForTap are shared by the click handler, the
 * animations and the timer thread, and decide which taps count; after the last round
 * calculateStars turns the summed tick counts into stars, fewer ticks giving more stars.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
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
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CardMatchFragment11 extends BaseLevelFragment implements View.OnClickListener {

    private TextView mainTextView, tapToContinueTextView, progressTextView;
    /**
     * currentPosition is the 1-based key in roundCards of the card on screen; it is 0 after
     * prepareRound until showNextCard pre-increments it. cardCount is the number of cards per
     * round and also the key of the last card.
     */
    private int currentPosition, cardCount;
    private ImageView leftImageView, rightImageView;

    /**
     * inputLocked is set by a tap and cleared only when the card slide-in finishes or a round is
     * prepared, so one answer is taken per card. timedOut selects the time-up text in
     * showFailedScreen. waitingForTap turns true only once the time-up animation ends, so taps
     * before that are ignored.
     */
    private boolean inputLocked, timedOut, waitingForTap;
    private Timer timer;

    /**
     * Round limits in timer ticks, each a millisecond duration divided by the inherited
     * tickInterval; with a tickInterval of 100 the rounds would last 210, 180, 230 and 250 ticks.
     * calculateStars and passRoundWithMaximum score against these same values.
     */
    private final int roundOneTime = 21000/tickInterval, roundTwoTime = 18000/tickInterval,
            roundThreeTime = 23000/tickInterval, roundFourTime = 25000/tickInterval;

    /**
     * Card pools by difficulty, filled in setupViews with eight single-card groups each;
     * prepareRound shuffles a pool and reads its first five groups.
     */
    private List<CardGroup> easyPairs, mediumPairs, hardPairs;

    public CardMatchFragment11() {
        super();
    }

    /**
     * Cards of the current round keyed 1 to 5, the same values currentPosition takes.
     */
    private SparseArray<Card> roundCards;

    /**
     * Wraps a list of cards; peekCard returns whichever card is first after shuffleCards, and
     * throws on an empty group.
     */
    private class CardGroup {
        private final List<Card> cards = new ArrayList<>();

        public CardGroup() {

        }

        public void addCard(Card card) {
            cards.add(card);
        }

        public Card peekCard() {
            return cards.get(0);
        }

        public void shuffleCards() {
            Collections.shuffle(cards);
        }
    }
    /**
     * isMatch is true exactly when both images use the same drawable id, and onClick judges the
     * tapped view against it.
     */
    private class Card {
        private int backResId, frontResId;
        private boolean isMatch;

        public Card(int frontResId, int backResId) {
            this.frontResId = frontResId;
            this.backResId = backResId;
            isMatch = frontResId == backResId;
        }
    }

    /**
     * Returns the card of the group at pos in the easy pool; pos runs over 0 to 4 after the pool
     * itself was shuffled, so that shuffle decides which card appears. The medium and hard pickers
     * work the same way on their pools.
     */
    private Card pickEasyCard(int pos) {
        easyPairs.get(pos).shuffleCards();
        return easyPairs.get(pos).peekCard();
    }
    private Card pickMediumCard(int pos) {
        mediumPairs.get(pos).shuffleCards();
        return mediumPairs.get(pos).peekCard();
    }
    private Card pickHardCard(int pos) {
        hardPairs.get(pos).shuffleCards();
        return hardPairs.get(pos).peekCard();
    }

    /**
     * Moves a view from one parent width to the right into place over 250 ms, slowing down;
     * fillAfter keeps it at its final position.
     */
    private Animation slideInAnimation() {
        Animation slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideInAnimation.setDuration(250);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(true);
        return slideInAnimation;
    }

    /**
     * Moves a view one parent width to the left over 200 ms, speeding up; fillAfter holds it
     * off-screen until the slide-in replaces the animation.
     */
    private Animation slideOutAnimation() {
        Animation slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );
        slideInAnimation.setRepeatCount(0);
        slideInAnimation.setDuration(200);
        slideInAnimation.setFillAfter(true);
        slideInAnimation.setInterpolator(new AccelerateInterpolator());
        return slideInAnimation;
    }

    private View cardLayout;

    /**
     * Looks up the views, hooks both answer views to onClick and builds the three card pools;
     * onCreateView calls it only when rootView is first inflated.
     */
    private void setupViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        progressTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(progressTextView);
        cardLayout = rootView.findViewById(R.id.linearLayout1);

        roundCards = new SparseArray<>();

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        mainTextView = (TextView) rootView.findViewById(R.id.text_textView);
        if (mainTextView != null) {
            mainTextView.setTypeface(AppPreferences.font);
        }

        leftImageView = (ImageView) rootView.findViewById(R.id.imageView1);
        rightImageView = (ImageView) rootView.findViewById(R.id.imageView2);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        // Each pool gets four groups whose two images are the same and four whose images differ,
        // so five picks from one pool hold between one and four matching cards.
        easyPairs = new ArrayList<>();

        CardGroup cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_1, R.drawable.ic_grey_square_1));
        easyPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_2, R.drawable.ic_grey_square_2));
        easyPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_3, R.drawable.ic_grey_square_3));
        easyPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_4, R.drawable.ic_grey_square_4));
        easyPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_1, R.drawable.ic_grey_square_2));
        easyPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_3, R.drawable.ic_grey_square_4));
        easyPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_1, R.drawable.ic_grey_square_3));
        easyPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_2, R.drawable.ic_grey_square_4));
        easyPairs.add(cardGroup);

        mediumPairs = new ArrayList<>();

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_6, R.drawable.ic_grey_square_6));
        mediumPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_7, R.drawable.ic_grey_square_7));
        mediumPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_8, R.drawable.ic_grey_square_8));
        mediumPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_9, R.drawable.ic_grey_square_9));
        mediumPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_6, R.drawable.ic_grey_square_7));
        mediumPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_8, R.drawable.ic_grey_square_9));
        mediumPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_6, R.drawable.ic_grey_square_9));
        mediumPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_7, R.drawable.ic_grey_square_8));
        mediumPairs.add(cardGroup);

        hardPairs = new ArrayList<>();

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_10, R.drawable.ic_grey_square_10));
        hardPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_11, R.drawable.ic_grey_square_11));
        hardPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_12, R.drawable.ic_grey_square_12));
        hardPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_5, R.drawable.ic_grey_square_5));
        hardPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_5, R.drawable.ic_grey_square_10));
        hardPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_5, R.drawable.ic_grey_square_12));
        hardPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_10, R.drawable.ic_grey_square_11));
        hardPairs.add(cardGroup);

        cardGroup = new CardGroup();
        cardGroup.addCard(new Card(R.drawable.ic_grey_square_11, R.drawable.ic_grey_square_12));
        hardPairs.add(cardGroup);

        afterCardSetup();
    }

    private void afterCardSetup() {

    }




    /**
     * Resets position, cards and flags for the round after currentRound and fills roundCards; it
     * does not start the timer, which waits for nextRound. cardCount must stay 5 to agree with the
     * five keys put below.
     */
    private void prepareRound(){

        currentRound++;
        currentPosition = 0;
        roundCards.clear();
        tapToContinueTextView.setText("");
        cardCount = 5;

        // Rounds one to three each draw from a single pool, from easy to hard; the header is the
        // level title only in round one.
        if (currentRound == 1) {
            Collections.shuffle(easyPairs);

            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundOneTime;

            for(int i = 1; i < 6; i++) {
                roundCards.put(i, pickEasyCard(i - 1));
            }
        } else if (currentRound == 2) {
            Collections.shuffle(mediumPairs);

            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundTwoTime;
            for(int i = 1; i < 6; i++) {
                roundCards.put(i, pickMediumCard(i - 1));
            }
        } else if (currentRound == 3) {
            Collections.shuffle(hardPairs);

            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundThreeTime;
            for(int i = 1; i < 6; i++) {
                roundCards.put(i, pickHardCard(i - 1));
            }
        } else {

            // Round four, and any round past it, shuffles all three pools and picks each card's
            // pool at random, using the same index in whichever pool is chosen; indices 0 to 4
            // stay inside the eight groups.
            Collections.shuffle(easyPairs);
            Collections.shuffle(mediumPairs);
            Collections.shuffle(hardPairs);

            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = roundFourTime;

            for(int i = 1; i < 6; i++) {
                int difficulty = random.nextInt(3);
                if(difficulty == 0) {
                    roundCards.put(i, pickHardCard(i - 1));
                } else if(difficulty == 1) {
                    roundCards.put(i, pickEasyCard(i - 1));
                } else if(difficulty == 2) {
                    roundCards.put(i, pickMediumCard(i - 1));
                } else {
                    roundCards.put(i, pickHardCard(i - 1));
                }
            }
        }

        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();

        // Unlocks input and hides the wrong marker left by a failed attempt; clearing
        // waitingForTap keeps taps from opening the failed screen in the new round.
        inputLocked = false;
        wrongView.setVisibility(View.INVISIBLE);
        waitingForTap = false;

    }

    private void showNextCard(){
        // The pre-increment moves to the next key, so the first call after prepareRound shows key
        // 1; it must run at most cardCount times per round, since a missing key returns null.
        Card card = roundCards.get(++currentPosition);
        leftImageView.setImageResource(card.frontResId);
        rightImageView.setImageResource(card.backResId);
        // Shows progress such as "3 \ 5" for the third card; the doubled backslash in the literal
        // is a single backslash on screen.
        progressTextView.setText(currentPosition + " \\ " + cardCount);
    }

    /**
     * Runs from onClick only once waitingForTap is set. It picks the message by timedOut, then
     * clears it so a later wrong answer is not reported as a time-out.
     */
    private void showFailedScreen() {
        try {
            if(!isAdded()) return;

            if(timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level4Fragment setFailedScreen");
        }
    }

    /**
     * Called after a correct answer that is not the last card. It slides everything out, swaps in
     * the next card, then slides back in.
     */
    private void animateToNextCard() {
        // All four views slide out together, but only the mainTextView animation carries a
        // listener, so its end drives the card swap and the slide-in. inputLocked stays set from
        // the tap until the slide-in of mainTextView ends, which blocks answers to a card that is
        // still moving.
        cardLayout.startAnimation(slideOutAnimation());
        leftImageView.startAnimation(slideOutAnimation());
        rightImageView.startAnimation(slideOutAnimation());
        Animation slideOutAnimation = slideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextCard();
                cardLayout.startAnimation(slideInAnimation());
                leftImageView.startAnimation(slideInAnimation());
                rightImageView.startAnimation(slideInAnimation());
                Animation slideInAnimation = slideInAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                mainTextView.startAnimation(slideInAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mainTextView.startAnimation(slideOutAnimation);
    }


    /** Starts the countdown that advances the progress bar on every tick. */
    private void startTimer(int startTime) {
        // Clearing roundEnded lets both ticks and answer taps proceed; elapsedTicks starts at
        // startTime, which nextRound passes as 0.
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startTime;

        progressBar.setMax(maxTime);

        // Cancelling the previous Timer leaves one tick source per round.
        if (timer != null) timer.cancel();
        // round holds the round number at start, so a time-out posted late, after a new round
        // began, is dropped by the check on the UI thread.
        final int round = currentRound;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // animateTimeUp and onRelease set roundEnded, so a wrong answer or release
                    // stops the ticks here.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    progressBar.setProgress(++elapsedTicks);

                    // The first tick runs at once, so with maxTime 210 the round ends on the 210th
                    // tick, 209 intervals after start.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Setting the max to 1 and the progress to 1 then 0 leaves the bar
                            // empty.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            final Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecks on the UI thread because the round may have ended
                                    // or moved on between the post and this run.
                                    if (!roundEnded && round == currentRound) {
                                        animateTimeUp();
                                        // timedOut is set after animateTimeUp, but it is read only
                                        // in showFailedScreen on a later tap, so this order does
                                        // not matter.
                                        timedOut = true;
                                    }

                                }
                            });

                        }
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in startTimer");
                }

            }
        }, 0, tickInterval);
    }

    /**
     * Serves both time-outs and wrong answers. roundEnded makes onClick stop judging answers; once
     * the bounce of wrongView ends, the tap-to-continue text drops in and waitingForTap lets the
     * next tap open the failed screen.
     */
    private void animateTimeUp() {
        try {
            if(!isAdded()) return;

            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;

                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder viewAnimator = AnimationHelper.with(AnimationType.DropOut);
                        viewAnimator.duration(1500);
                        viewAnimator.playOn(tapToContinueTextView);

                        // Without an activity, waitingForTap stays false, so no tap can open the
                        // failed screen.
                        if (getActivity() == null) {
                            waitingForTap = false;
                            return;
                        }
                        waitingForTap = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });


        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * Pausing during play fails the level with its own message rather than pausing it.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Scores are elapsed ticks, so lower is better, and the total is compared with fractions of
     * the summed round limits. With a tickInterval of 100, maxScore is 870, so a total under 609
     * gives five stars, under 652.5 four, under 739.5 three, under 826.5 two.
     */
    @Override
    public void calculateStars() {
        int maxScore = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime;
        int userScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        // Totals at or above 95 percent of maxScore keep this single star.
        starCount = 1;

        if (userScore < maxScore * 0.7) {
            starCount = 5;
        } else if (userScore < maxScore * 0.75) {
            starCount = 4;
        } else if (userScore < maxScore * 0.85) {
            starCount = 3;
        } else if (userScore < maxScore * 0.95) {
            starCount = 2;
        }
    }

    /**
     * Only a five-star result gets no extra message; any lower count gets the be-faster text.
     */
    @Override
    public String getExtraMessage() {
        if (starCount < 5) {
            return getBeFasterMessage();
        }

        return null;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // If tryAgain is true, the round counter is stepped back so prepareRound's increment
            // replays the same round. Otherwise it resets to 0 and play restarts from round 1.
            if(tryAgain)currentRound--;
            else currentRound = 0;

            roundEnded = false;

            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the next round's cards and shows its intro; play resumes when nextRound is called.
     */
    @Override
    public void startRound() {

        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Starts the round's clock from zero, shows card 1 and slides all four views in; input opens
     * at once rather than after the animation.
     */
    @Override
    public void nextRound() {
        try {
            startTimer(0);
            showNextCard();
            waitingForTap = false;

            cardLayout.startAnimation(slideInAnimation());
            mainTextView.startAnimation(slideInAnimation());
            leftImageView.startAnimation(slideInAnimation());
            rightImageView.startAnimation(slideInAnimation());

            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level40Fragment", true);
        }
    }


    /**
     * Records 65 percent of the current round's limit as its score without playing it; a limit of
     * 210 ticks gives 136 after truncation. Since 65 percent lies under the 70 percent five-star
     * line, rounds passed this way count toward five stars. The round-four branch also catches any
     * round above three.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneTime * 0.65));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.65));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.65));
                } else {
                    roundScores.put(4, (int) (roundFourTime * 0.65));
                }

            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }


    /**
     * Drops the views and callback and marks the round ended so a pending tick cancels itself,
     * then stops the timer; exceptions while cancelling are ignored.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;

        roundEnded = true;

        try {
            if(timer != null) {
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


    /**
     * Both onAttach overloads set callback only while it is still null and the host implements
     * GameCallback, so whichever runs first wins and the other leaves it unchanged.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (callback == null)
            if (activity instanceof GameCallback)
                callback = (GameCallback) activity;
    }


    /**
     * rootView also uses this listener, so once waitingForTap is set a tap anywhere opens the
     * failed screen; while playing, only the two answer views are judged.
     */
    @Override
    public void onClick(View v) {
        try {
            if(!isAdded()) return;

            if (roundEnded) {
                if(waitingForTap) {
                    showFailedScreen();
                }
                return;
            }

            // Locking before judging drops taps that arrive during the slide animation or after
            // the round's last answer.
            if(inputLocked) return;
            inputLocked = true;

            boolean isCorrect = false;


            if(v.getId() == R.id.true_card_view) {
                // The true view is correct for a matching card and the false view for a differing
                // one.
                isCorrect = roundCards.get(currentPosition).isMatch;
            } else if(v.getId() == R.id.false_card_view) {
                isCorrect = !roundCards.get(currentPosition).isMatch;
            } else {
                inputLocked = false;
                return;
            }

            if(isCorrect) {
                // currentPosition equal to cardCount means the fifth card was answered.
                if(currentPosition == cardCount) {


                    timer.cancel();
                    // The score is the ticks used, so a faster round scores lower.
                    roundScores.put(currentRound, elapsedTicks);

                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        // startRound shows the next intro message, and its prepareRound clears
                        // inputLocked for the new round.
                        startRound();
                    }
                } else {
                    animateToNextCard();
                }
            } else {
                // A wrong answer stops the clock and plays the same failure animation as a
                // time-out, with timedOut left false so the wrong-answer text is shown.
                timer.cancel();
                animateTimeUp();

            }

        } catch (Throwable e) {
            Logger.logException(e, "onClick Level4Fragment");
        }

    }




    /**
     * rootView is kept across view recreation, so views and pools are built only the first time,
     * while the progress bar reset and argument handling run on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 307;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level102, container, false);
            rootView.setOnClickListener(this);

            setupViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }


    /**
     * The deprecated Activity overload serves hosts where only this variant is called, and it
     * follows the same null check as the Context one.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null)
            if (activity instanceof GameCallback)
                callback = (GameCallback) activity;
    }
}
