/*
 * Runs a two-round memory game on 24 cards, where eight images each appear three times and the
 * player must turn up matching triples before a countdown runs out. startRound loads the round's
 * images and shows its message. nextRound plays an intro with all faces showing, and 4000 ms after
 * that animation ends roundStarter turns the cards down, allows clicks and starts a
 * java.util.Timer that advances elapsedTicks. Clicks pass through flipCard and two-stage flip
 * animations; when the third open card finishes turning, checkForWinning either locks the triple
 * or flips the three back 600 ms later. Eight triples store the round's ticks and lead to round
 * two or the star rating, while reaching maxTime plays a zoom-out whose end reports failure.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.CardImageView;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.FlipAnimation;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class Level97Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks, not milliseconds; tickInterval is the Timer period
     * in milliseconds.
     */
    private final int firstTimeLimit;
    private final int secondTimeLimit;

    /**
     * The 24 card views. They are shuffled each time a round is prepared, so which view gets which
     * image changes from round to round.
     */
    private ArrayList<CardImageView> cards;
    /**
     * Face-up cards that are not yet matched, in the order they were opened; flipCard keeps it at
     * three or fewer, and the third card triggers the check.
     */
    private ArrayList<CardImageView> openCards;
    private CardAnimator cardAnimator;
    private Animation.AnimationListener timeUpListener;
    private Animation.AnimationListener introListener;
    private Runnable roundStarter;
    /**
     * Triples found this round; reaching 8 means every image has been matched.
     */
    private int matchCount = 0;
    /**
     * Set when a third card is opened. While it is true, clicks are ignored until a match clears
     * it or the third card of a mismatch starts turning back.
     */
    private boolean secondCardOpen;
    private Timer countdownTimer;
    private HashSet<Integer> usedIds;
    /**
     * Set when the round is won, so that a time-up already posted from the timer thread does not
     * report failure.
     */
    private boolean levelCompleted;
    /**
     * Maps index 0–7 to the round's card image; round two refills it with a different set.
     */
    private SparseArray<Integer> cardResources;
    /**
     * True from roundStarter until the round is won or times out; clicks are ignored otherwise.
     */
    private boolean running;

    public Level97Fragment2() {
        // Integer division: with a 100 ms tick this gives 75000/100 = 750 and 77000/100 = 770
        // ticks.
        firstTimeLimit = 75000 / tickInterval;
        secondTimeLimit = 77000 / tickInterval;
    }

    private void flipCard(CardImageView card) {
        // A card that is already mid-flip is ignored.
        if (card.isAnimating())
            return;

        // The card is marked busy at once so repeated taps cannot start a second flip;
        // FlipBackListener clears the flag when the turn completes.
        card.setAnimating(true);

        final CardImageView.CardFace cardFace = card.getFace();
        // A face-down card is being opened. With 0 or 1 already open it joins as an ordinary card.
        // With 2 open it becomes the third, flagged so its finished flip runs checkForWinning, and
        // further clicks are blocked. A fourth card is refused and its busy flag undone.
        if (cardFace == CardImageView.CardFace.BACK) {
            switch (openCards.size()) {
                case 0:
                case 1:
                    card.setIsSecond(false);
                    openCards.add(card);
                    break;

                case 2:
                    card.setIsSecond(true);
                    secondCardOpen = true;
                    openCards.add(card);
                    break;

                default:
                    card.setAnimating(false);
                    return;
            }
        } else
            openCards.remove(card);

        // A face-up card tapped again has already been dropped from openCards; both cases then use
        // the same flip animation.
        flipCardBack(card);
    }

    /**
     * Called when the third-opened card finishes its flip. With fewer than three open cards, get
     * throws IndexOutOfBoundsException, which the catch logs.
     */
    private void checkForWinning() {
        try {
            CardImageView firstCard = openCards.get(0);
            CardImageView secondCard = openCards.get(1);
            CardImageView thirdCandidate = openCards.get(2);

            // Images are compared by resource id. A mismatch is not turned back at once but posted
            // 600 ms later through DelayedMismatchRunnable, so the three faces stay visible while
            // secondCardOpen still blocks clicks.
            if (firstCard.getImageResource() == secondCard.getImageResource() && firstCard.getImageResource() == thirdCandidate.getImageResource()) {
                // Disabling the three cards and marking them busy keeps them from being flipped
                // again; clearing openCards and secondCardOpen reopens the board.
                firstCard.setEnabled(false);
                firstCard.setAnimating(true);
                secondCard.setEnabled(false);
                secondCard.setAnimating(true);
                thirdCandidate.setEnabled(false);
                thirdCandidate.setAnimating(true);
                openCards.clear();
                secondCardOpen = false;

                matchCount++;

                // The eighth triple covers all 24 cards. The timer stops and the round's
                // elapsedTicks is saved as its score, keyed by round number.
                if (matchCount >= 8) {
                    countdownTimer.cancel();
                    levelCompleted = true;
                    roundScores.put(currentRound, elapsedTicks);

                    // After round two, both scores exist for calculateStars; after round one,
                    // startRound moves on to round two and shows its message.
                    if (currentRound == 2) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        progressBar.setProgress(0);
                        startRound();
                    }

                }
            } else
                new Handler().postDelayed(new DelayedMismatchRunnable(this, firstCard, secondCard, thirdCandidate), 600);
        } catch (Throwable e) {
            Logger.logException(e, "RPopupHelper went wront in checkForWinning");
        }
    }

    /**
     * Cover and reveal differ only in their first two arguments (0, 90 versus 90, 0). A flip runs
     * the cover, swaps the face in a listener, then runs the reveal, 150 ms each.
     */
    private Animation createCoverAnimation() {
        final FlipAnimation flipAnimation = new FlipAnimation(0, 90, 90, 90, 2f, false);
        flipAnimation.setDuration(150);
        flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return flipAnimation;
    }

    private Animation createRevealAnimation() {
        final FlipAnimation flipAnimation = new FlipAnimation(90, 0, 90, 90, 2f, false);
        flipAnimation.setDuration(150);
        flipAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return flipAnimation;
    }

    private void createListeners() {
        // Ends a timed-out round: once the zoom-out finishes, the failure screen is shown with the
        // round text.
        timeUpListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_time_is_up_you_lost), "", getRoundText());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        };

        // After the intro zoom-in with faces showing, the player has 4000 ms to memorise before
        // roundStarter turns the cards down.
        introListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                scheduleRoundStart(4000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        };

    }

    /**
     * Advances currentRound and loads that round's images and texts; callers that repeat a round
     * lower currentRound first. running and matchCount are reset, so nothing can be clicked until
     * roundStarter runs.
     */
    private void prepareNextRound() {
        running = false;
        matchCount = 0;
        currentRound++;
        elapsedTicks = 0;

        // Round one creates or refills the collections, so it also serves a full restart; later
        // rounds expect them to exist and only clear them.
        if (currentRound == 1) {
            openCards = new ArrayList<>(3);
            usedIds = new HashSet<>();

            if (cardResources == null)
                cardResources = new SparseArray<>(10);
            else
                cardResources.clear();
            cardResources.put(0, R.drawable.ic_battery_low_rect);
            cardResources.put(1, R.drawable.ic_battery_full_rect);
            cardResources.put(2, R.drawable.ic_strawberry_rect);
            cardResources.put(3, R.drawable.ic_cherry_rect);
            cardResources.put(4, R.drawable.ic_plus_rect);
            cardResources.put(5, R.drawable.ic_heart_rect);
            cardResources.put(6, R.drawable.ic_camera_rect);
            cardResources.put(7, R.drawable.ic_dentist_rect);

            headerText = getLevelTitle();
            ruleText = getString(R.string.level97_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // maxTime is in ticks and becomes the progress bar's maximum in startRoundTimer.
            maxTime = firstTimeLimit;
        } else {
            openCards.clear();
            usedIds.clear();
            cardResources.clear();
            cardResources.put(0, R.drawable.ic_orange_rect);
            cardResources.put(1, R.drawable.ic_peer_rect);
            cardResources.put(2, R.drawable.ic_heart_rect);
            cardResources.put(3, R.drawable.ic_bulb_rect);
            cardResources.put(4, R.drawable.ic_dentist_rect);
            cardResources.put(5, R.drawable.ic_apple_rect);
            cardResources.put(6, R.drawable.ic_tshirt_rect);
            cardResources.put(7, R.drawable.ic_dress_rect);
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level3_you_are_good_hope_not_luck);
            tapToContinueText = getString(R.string.hurry_up_the_time_is_shorter);
            maxTime = secondTimeLimit;
        }

        try {
            // Shuffling the views and then assigning images by list position scatters the triples
            // across the grid.
            Collections.shuffle(cards);
            for (int i = 0; i < 24; i++) {
                final CardImageView card = cards.get(i);
                // Each card is reset face down, enabled and not busy, undoing the locks that
                // matches left in the previous round.
                card.setEnabled(true);
                card.setAnimating(false);
                card.setFace(CardImageView.CardFace.BACK);
                card.setBackgroundResource(R.drawable.ic_card_back);
                // wrap the card index so every image is used three times
                int id = i;
                if (id > cardResources.size() - 1)
                    id -= cardResources.size();
                if (id > cardResources.size() - 1)
                    id -= cardResources.size();
                if (id > cardResources.size() - 1)
                    id -= cardResources.size();
                card.setImageRes(cardResources.get(id));
            }
        } catch (Throwable e) {
            Logger.logException(e, "nextRules Level97Fragment");
        }

        roundText = getRoundText();
    }


    /**
     * Posts roundStarter through UiHandler after delay ms. It is used after the intro, and by
     * onPauseBlocked when the round was not yet running.
     */
    private void scheduleRoundStart(int delay) {
        UiHandler.postDelayed(roundStarter, delay);
    }

    /**
     * Starts a fresh count: elapsedTicks returns to 0 and the bar's maximum becomes the round's
     * tick limit. levelCompleted is cleared so that a new time-up can fail the round.
     */
    private void startRoundTimer() {
        levelCompleted = false;
        progressBar.setProgress(0);
        progressBar.setMax(maxTime);
        elapsedTicks = 0;
        progressBar.setVisibility(View.VISIBLE);
        startCountdown();
    }

    /**
     * Turns every card face down at round start; the busy flag is cleared straight away rather
     * than after the animation.
     */
    private void flipAllCardsBack() {
        for (final CardImageView card : cards) {
            flipCardBack(card);
            card.setAnimating(false);
        }
    }

    /**
     * Turns a mismatched triple back down, using shorter 110 ms halves, with all three flips
     * running together. openCards and secondCardOpen are cleared only when the third card's reveal
     * half starts, so clicks stay blocked until the cards are visibly going down.
     */
    void hideMismatchedCards(final CardImageView firstCard, final CardImageView secondCard, final CardImageView thirdCandidate) {
        Animation firstReveal = createRevealAnimation();
        firstReveal.setDuration(110);
        Animation firstCover = createCoverAnimation();
        firstCover.setDuration(110);
        firstCover.setAnimationListener(new FlipCardListener(firstReveal, firstCard));

        Animation secondReveal = createRevealAnimation();
        secondReveal.setDuration(110);
        Animation secondCover = createCoverAnimation();
        secondCover.setDuration(110);
        secondCover.setAnimationListener(new FlipCardListener(secondReveal, secondCard));

        Animation thirdReveal = createRevealAnimation();
        thirdReveal.setDuration(110);
        thirdReveal.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                openCards.clear();
                secondCardOpen = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        thirdReveal.setInterpolator(new AccelerateDecelerateInterpolator());
        Animation thirdCover = createCoverAnimation();
        thirdCover.setDuration(110);
        thirdCover.setAnimationListener(new FlipCardListener(thirdReveal, thirdCandidate));

        firstCard.startAnimation(firstCover);
        secondCard.startAnimation(secondCover);
        thirdCandidate.startAnimation(thirdCover);
    }

    /**
     * Shows every face without animation for the memorise phase; the intro animation then runs
     * over the revealed cards.
     */
    private void revealAllCards() {
        for (CardImageView card : cards)
            card.setFace(CardImageView.CardFace.FRONT);
    }

    /**
     * The cover half's listener swaps the face and starts the reveal half, and it may also trigger
     * the triple check.
     */
    private void animateCardBack(final CardImageView card) {
        final Animation reveal = createRevealAnimation();
        final Animation cover = createCoverAnimation();
        cover.setAnimationListener(new FlipBackListener(reveal, card));

        card.startAnimation(cover);
    }

    /**
     * Animations are posted to the UI thread; with no activity to post to, the animation starts
     * directly on the calling thread.
     */
    private void flipCardBack(final CardImageView card) {
        if (getActivity() == null)
            animateCardBack(card);
        else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    animateCardBack(card);
                }
            });
        }
    }

    private void playIntro() {
        revealAllCards();
        cardAnimator.animate(introListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Runs on a java.util.Timer thread, ticking every tickInterval ms from now. Any previous timer
     * is cancelled first. elapsedTicks is not reset here, so a call after a pause continues from
     * the saved count.
     */
    private void startCountdown() {
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // roundEnded or isStopped makes the task stop itself at its next tick.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }

                    // Example with 750 ticks: tick 749 only moves the bar. Tick 750 cancels the
                    // task, and if the round is still in play and not won, it marks the round
                    // ended and hands the time-up animation to the UI thread.
                    if (++elapsedTicks >= maxTime) {
                        this.cancel();
                        if (running && !levelCompleted) {
                            running = false;
                            progressBar.setProgress(0);
                            roundEnded = true;
                            // A fragment with no activity has nowhere to show the failure, so the
                            // tick stops here.
                            if (!isAdded()) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A match made after this was posted has won the round. The
                                    // round stays won, and the next round's countdown must not find
                                    // it ended.
                                    if (levelCompleted) {
                                        roundEnded = false;
                                        return;
                                    }
                                    cardAnimator.animate(timeUpListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                }
                            });
                        }
                    } else
                        progressBar.setProgress(elapsedTicks);
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in animatingWrong in Level97Fragment");
                    this.cancel();
                }
            }
        }, 0, tickInterval);
    }


    @Override
    public void onClick(View v) {
        clicked(v);
    }

    /**
     * Clicks count only while a round is running, while fewer than three cards are open, and only
     * on card views.
     */
    private void clicked(View view) {
        if (!running)
            return;

        if (secondCardOpen)
            return;

        if (!(view instanceof CardImageView))
            return;

        flipCard((CardImageView) view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and game objects are built once and kept in rootView; later calls only
        // reset the progress bar and handle the arguments.
        if (rootView == null) {
            initScores();

            levelNumber = 97;
            totalRounds = 2;

            rootView = inflater.inflate(R.layout.fragment_level97, container, false);
            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            // 101 is a temporary maximum; startRoundTimer replaces it with the round's tick limit.
            progressBar.setMax(101);

            // The animator gets its own list in layout order, so it is unaffected when cards is
            // shuffled each round.
            final ArrayList animatorList = new ArrayList<>();
            cards = new ArrayList<>();
            cards.add((CardImageView) rootView.findViewById(R.id.card1));
            cards.add((CardImageView) rootView.findViewById(R.id.card2));
            cards.add((CardImageView) rootView.findViewById(R.id.card3));
            cards.add((CardImageView) rootView.findViewById(R.id.card4));
            cards.add((CardImageView) rootView.findViewById(R.id.card5));
            cards.add((CardImageView) rootView.findViewById(R.id.card6));
            cards.add((CardImageView) rootView.findViewById(R.id.card7));
            cards.add((CardImageView) rootView.findViewById(R.id.card8));
            cards.add((CardImageView) rootView.findViewById(R.id.card9));
            cards.add((CardImageView) rootView.findViewById(R.id.card10));
            cards.add((CardImageView) rootView.findViewById(R.id.card11));
            cards.add((CardImageView) rootView.findViewById(R.id.card12));
            cards.add((CardImageView) rootView.findViewById(R.id.card13));
            cards.add((CardImageView) rootView.findViewById(R.id.card14));
            cards.add((CardImageView) rootView.findViewById(R.id.card15));
            cards.add((CardImageView) rootView.findViewById(R.id.card16));
            cards.add((CardImageView) rootView.findViewById(R.id.card17));
            cards.add((CardImageView) rootView.findViewById(R.id.card18));
            cards.add((CardImageView) rootView.findViewById(R.id.card19));
            cards.add((CardImageView) rootView.findViewById(R.id.card20));
            cards.add((CardImageView) rootView.findViewById(R.id.card21));
            cards.add((CardImageView) rootView.findViewById(R.id.card22));
            cards.add((CardImageView) rootView.findViewById(R.id.card23));
            cards.add((CardImageView) rootView.findViewById(R.id.card24));

            for (CardImageView card : cards) {
                card.setBackgroundResource(R.drawable.ic_card_back);
                card.setOnClickListener(this);
                animatorList.add(card);
            }

            random = new Random();
            openCards = new ArrayList<>(3);

            // Opens a round for play: cards go face down, clicks are enabled and the countdown
            // starts.
            roundStarter = new Runnable() {
                @Override
                public void run() {
                    flipAllCardsBack();
                    running = true;
                    secondCardOpen = false;
                    startRoundTimer();
                }
            };

            cardAnimator = new CardAnimator(6, 4, animatorList);
            cardAnimator.setDuration(400);
            cardAnimator.setDelay(400);
            createListeners();

            // Holds elapsed ticks per round, keyed 1 and 2.
            roundScores = new SparseArray<>(totalRounds);
        }

        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (running)
            startCountdown();
        else
            scheduleRoundStart(600);
    }

    @Override
    public void calculateStars() {
        int maxTime = firstTimeLimit + secondTimeLimit;
        int userTime = roundScores.get(1) + roundScores.get(2);

        starCount = 1;
        if (userTime < 0.70 * maxTime) {
            starCount = 5;
        } else if (userTime < 0.80 * maxTime) {
            starCount = 4;
        } else if (userTime < 0.85 * maxTime) {
            starCount = 3;
        } else if (userTime < 0.94 * maxTime) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if(starCount == 5)
            return getString(R.string.you_have_a_great_memory);
        if(starCount == 4)
            return getString(R.string.you_have_a_good_memory) + " "+ getBeFasterMessage();
        return getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound -= 1;
            else
                currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2", "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        running = false;
        playIntro();
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            // roundScores is created in onCreateView, so nothing is stored before that.
            if (roundScores == null)
                return;

            // Each round scores 0.6 × its own limit, 45000 and 46200 ms worth. The two together,
            // 91200, are under the 106400 five-star mark.
            if (currentRound == 1)
                roundScores.put(1, (int) (firstTimeLimit * 0.6));
            else if (currentRound == 2)
                roundScores.put(2, (int) (secondTimeLimit * 0.6));
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level97Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        cardResources = null;
        callback = null;
        roundEnded = true;
        progressBar = null;
        cards = null;
        openCards = null;
        roundStarter = null;
        cardAnimator = null;
        timeUpListener = null;
        usedIds = null;
        introListener = null;
        try {
            if (countdownTimer != null)
                countdownTimer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "");
        }
        countdownTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        if (countdownTimer != null)
            countdownTimer.cancel();
    }

    /**
     * Completes an ordinary flip: when the cover ends, the face is swapped while the card is
     * edge-on, then the reveal runs.
     */
    private class FlipBackListener implements Animation.AnimationListener {
        private final Animation nextAnimation;
        private final CardImageView card;

        public FlipBackListener(final Animation animation, final CardImageView card) {
            nextAnimation = animation;
            this.card = card;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            card.toggleFace();
            card.startAnimation(nextAnimation);
            try {
                // Only the card opened third carries the isSecond flag, so the triple is checked
                // once, after that card's flip.
                if (secondCardOpen && card.isSecond())
                    checkForWinning();
            } catch (Throwable e) {
                Logger.logException(e, "");
            }
            // Clearing the busy flag lets the card take clicks again once its flip is done.
            card.setAnimating(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Used only for turning a mismatch back: the same face swap and reveal, but with no triple
     * check and no change to the busy flag.
     */
    private class FlipCardListener implements Animation.AnimationListener {
        private final Animation nextAnimation;
        private final CardImageView card;

        public FlipCardListener(final Animation animation, final CardImageView card) {
            nextAnimation = animation;
            this.card = card;
        }

        @Override
        public void onAnimationStart(final Animation animation) {
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            card.toggleFace();
            card.startAnimation(nextAnimation);
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }
    }
}
