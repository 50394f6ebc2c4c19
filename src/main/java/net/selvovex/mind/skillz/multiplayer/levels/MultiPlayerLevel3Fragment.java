/*
 * Runs a two-round memory-matching level in which 20 face-down cards hide 10 image pairs, and a
 * round ends once all 10 pairs are found. startRound calls setupRound, which deals the images, and
 * then shows the round's intro screen; nextRound reveals every card and plays a grid animation,
 * after which unlockRunnable flips the cards face down and opens input. A tap goes through clicked
 * and flipCard to rotateCard, whose two-half flip calls checkForMatch once the second pick turns
 * over. The shared flags inputEnabled, busy, cardsRevealed and the selectedCards list decide which
 * taps are accepted at each stage.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Timer;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.CardImageView;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.FlipAnimation;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MultiPlayerLevel3Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    /**
     * Pairs found in the current round; setupRound resets it, and reaching 10 ends the round.
     */
    private int matchedPairs = 0;

    /**
     * Posted after the intro animation or a blocked pause; it does anything only while
     * cardsRevealed is set, so a second posting after the cards are already hidden is a no-op.
     */
    private Runnable unlockRunnable;
    private CardAnimator cardGrid;

    private ArrayList<CardImageView> cards;
    /**
     * Maps pair number 0–9 to the drawable for the current round; setupRound reloads it with a
     * different set of images in later rounds.
     */
    private SparseArray<Integer> cardImages;
    /**
     * Card positions in cards already dealt an image this round, used by pickUniqueRandomIndex to
     * avoid dealing the same slot twice.
     */
    private HashSet<Integer> usedIndices;
    /**
     * Cards the player has turned up and that are not yet matched or flipped back; flipCard keeps
     * it at no more than two entries.
     */
    private ArrayList<CardImageView> selectedCards;
    /**
     * Set when a second card is picked and cleared once that pair is resolved; while set, clicked
     * drops all taps.
     */
    private boolean busy;
    private boolean inputEnabled;
    /**
     * Set by revealAllCards and cleared by unlockRunnable, so the cards are hidden only once per
     * reveal.
     */
    private boolean cardsRevealed;
    private Animation.AnimationListener animationDoneListener;
    private Timer countdownTimer;

    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * Listener for the first half of a card flip: at its end it swaps the card's face, runs the
     * second half, and triggers the match check for a second pick.
     */
    private class CardFlipEndListener implements Animation.AnimationListener {

        private final Animation animation;
        private final CardImageView card;

        public CardFlipEndListener(Animation a, CardImageView fourthCard) {
            animation = a;
            card = fourthCard;
        }

        @Override
        public void onAnimationStart(Animation animation1) {}

        /**
         * The face swap happens here, at the edge-on midpoint, so the image change is not seen;
         * checkForMatch runs only for the card flagged as second while busy, so the first pick
         * never compares.
         */
        @Override
        public void onAnimationEnd(Animation animation1) {
            card.toggleFace();
            card.startAnimation(animation);
            try {
                if (busy && card.isSecond()) {
                    checkForMatch();
                }
            } catch (Throwable e) {
                Logger.logException(e, "");
            }
            card.setAnimating(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    @Override
    public void onClick(View v) {
        clicked(v);
    }


    /**
     * Posted to the card's view queue so the selection change and the animation start run together
     * on the UI thread; a card already animating, including matched cards, is ignored.
     */
    private void flipCard(final CardImageView card) {
        card.post(new Runnable() {
            @Override
            public void run() {
                if (card.isAnimating()) {
                    return;
                }

                card.setAnimating(true);

                // A face-down card joins the selection: the first pick only records itself, the
                // second also sets busy, and a third is refused and its animating flag undone.
                if (card.getFace() == CardImageView.CardFace.BACK) {
                    switch (selectedCards.size()) {
                        case 0:
                            card.setIsSecond(false);
                            selectedCards.add(card);
                            break;
                        case 1:
                            card.setIsSecond(true);
                            busy = true;
                            selectedCards.add(card);
                            break;
                        default:
                            card.setAnimating(false);
                            return;
                    }
                } else {
                    // Tapping the single face-up pick removes it from the selection and flips it
                    // back down.
                    selectedCards.remove(card);
                }

                rotateCard(card);
            }
        });
    }

    /**
     * Like CardFlipEndListener, it swaps the face at the midpoint and starts the second half, but
     * it never checks for a match; it is used when a mismatched pair is turned back down.
     */
    private class CardFlipListener implements Animation.AnimationListener {

        private final Animation animation;
        private final CardImageView card;

        public CardFlipListener(Animation a, CardImageView firstCard) {
            animation = a;
            card = firstCard;
        }

        @Override
        public void onAnimationStart(Animation animation1) {}

        @Override
        public void onAnimationEnd(Animation animation1) {
            card.toggleFace();
            card.startAnimation(animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    /**
     * Expects exactly two entries in selectedCards. Equal image resources lock both cards;
     * otherwise both are flipped back after a pause. Any exception is logged and swallowed.
     */
    private void checkForMatch() {
        try {
            final CardImageView first = selectedCards.get(0);
            final CardImageView second = selectedCards.get(1);
            if (first.getImageResource() == second.getImageResource()) {
                first.setEnabled(false);
                // Leaving matched cards flagged as animating makes flipCard return early for them
                // from now on, on top of disabling them.
                first.setAnimating(true);
                second.setEnabled(false);
                second.setAnimating(true);
                selectedCards.clear();
                busy = false;
                matchedPairs++;

                // The tenth pair ends the round: in round 2 the elapsed tick count is sent and the
                // waiting-won screen shown; in an earlier round the next round is set up at once.
                if (matchedPairs >= 10) {
                    if (currentRound == 2) {
                        saveMeCount = elapsedTicks;
                        sendSaveMeCount();
                        showWaitingWon();
                    } else {
                        startRound();
                    }
                }
            } else {
                // After 600 ms, so the player can see both faces, each card plays a faster 110 ms
                // flip (instead of 150 ms) whose midpoint turns it face down again.
                UiHandler.postDelayed(new Runnable() {
                    public void run() {
                        Animation firstAnimA = createFlipToFrontAnimation();
                        firstAnimA.setDuration(110);
                        Animation firstAnimB = createFlipToBackAnimation();
                        firstAnimB.setDuration(110);
                        firstAnimB.setAnimationListener(new CardFlipListener(firstAnimA, first));

                        Animation secondAnimA = createFlipToFrontAnimation();
                        secondAnimA.setDuration(110);
                        secondAnimA.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                                // Selection and busy are cleared when the second card's closing
                                // half starts, which reopens input slightly before both flips have
                                // finished.
                                selectedCards.clear();
                                busy = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        secondAnimA.setInterpolator(new AccelerateDecelerateInterpolator());
                        Animation secondAnimB = createFlipToBackAnimation();
                        secondAnimB.setDuration(110);
                        secondAnimB.setAnimationListener(new CardFlipListener(secondAnimA, second));
                        first.startAnimation(firstAnimB);
                        second.startAnimation(secondAnimB);
                    }
                }, 600L);
            }
        } catch (Throwable e) {
            Logger.logException(e, "RPopupHelper went wront in checkForWinning");
        }
    }

    /**
     * Builds the first half of a flip, running from 0 to 90 in its first two arguments and leaving
     * the card edge-on.
     */
    private Animation createFlipToBackAnimation() {
        FlipAnimation flipAnim = new FlipAnimation(0, 90, 90, 90, 2.0f, false);
        flipAnim.setDuration(150);
        flipAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        return flipAnim;
    }

    /**
     * Builds the second half of a flip, running from 90 back to 0; rotateCard and the mismatch
     * code chain it after createFlipToBackAnimation.
     */
    private Animation createFlipToFrontAnimation() {
        FlipAnimation flipAnim = new FlipAnimation(90, 0, 90, 90, 2.0f, false);
        flipAnim.setDuration(150);
        flipAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        return flipAnim;
    }

    private void createRoundEndListener() {
        animationDoneListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the intro grid animation ends, the player gets 4 seconds to memorise the
                // revealed cards before unlockRunnable hides them.
                runAfterDelay(4000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Prepares the next round: input is closed, the round counter is advanced, and the collections
     * are created in round 1 or cleared and refilled later. Each of the 20 cards then gets an
     * image, face and back.
     */
    private void setupRound() {
        inputEnabled = false;
        matchedPairs = 0;
        // The counter is incremented here, not in startRound, so restartRound sets it one below
        // the round it wants to run.
        currentRound = currentRound + 1;

        int battery_empty_id = R.drawable.ic_battery_low_rect;
        int battery_full_id = R.drawable.ic_battery_full_rect;
        int clock_id = R.drawable.ic_clock_rect;
        int cross_id = R.drawable.ic_plus_rect;
        int orange_id = R.drawable.ic_orange_rect;
        int peer_id = R.drawable.ic_peer_rect;
        int camera_id = R.drawable.ic_camera_rect;
        int heart_id = R.drawable.ic_heart_rect;
        int small_monitor_id = R.drawable.ic_monitor_rect;
        int star_id = R.drawable.ic_star_rect;
        int lightbulb_id = R.drawable.ic_bulb_rect;
        int tooth_id = R.drawable.ic_dentist_rect;
        int dress_id = R.drawable.ic_dress_rect;
        int shirt_id = R.drawable.ic_tshirt_rect;
        int strawberry_id = R.drawable.ic_strawberry_rect;
        int cherry_id = R.drawable.ic_cherry_rect;

        // Round 1 also creates the collections; later rounds reuse them, so a later round relies
        // on round 1 having run first.
        if (currentRound == 1) {
            selectedCards = new ArrayList<>(3);
            usedIndices = new HashSet<>();
            cardImages = new SparseArray<>(10);
            cardImages.put(0, orange_id);
            cardImages.put(1, peer_id);
            cardImages.put(2, camera_id);
            cardImages.put(3, heart_id);
            cardImages.put(4, small_monitor_id);
            cardImages.put(5, star_id);
            cardImages.put(6, lightbulb_id);
            cardImages.put(7, tooth_id);
            cardImages.put(8, dress_id);
            cardImages.put(9, shirt_id);
            headerText = getLevelTitle();
            ruleText = getString(R.string.level3_find_all_duplicates);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else {
            selectedCards.clear();
            usedIndices.clear();
            cardImages.clear();
            cardImages.put(0, battery_empty_id);
            cardImages.put(1, battery_full_id);
            cardImages.put(2, strawberry_id);
            cardImages.put(3, cherry_id);
            cardImages.put(4, cross_id);
            cardImages.put(5, clock_id);
            cardImages.put(6, heart_id);
            cardImages.put(7, star_id);
            cardImages.put(8, shirt_id);
            cardImages.put(9, dress_id);

            headerText = getLevelTitle();
            ruleText = getString(R.string.level3_you_are_good_hope_not_luck);
            tapToContinueText = getString(R.string.hurry_up_the_time_is_shorter);
        }

        // Each image goes on two randomly chosen, not yet used cards
        for (int i = 0; i < 10; i++) {
            try {
                // Twenty draws from 0–19 with usedIndices cleared beforehand give every card
                // exactly one image. For example, pair 3 might land on slots 7 and 15.
                int firstRandom = pickUniqueRandomIndex(20);
                CardImageView firstCard = cards.get(firstRandom);
                firstCard.setImageRes(cardImages.get(i));
                firstCard.setEnabled(true);
                firstCard.setAnimating(false);
                firstCard.setFace(CardImageView.CardFace.BACK);
                firstCard.setBackgroundResource(R.drawable.ic_card_back);

                int secondRandom = pickUniqueRandomIndex(20);
                CardImageView secondCard = cards.get(secondRandom);
                secondCard.setImageRes(cardImages.get(i));
                secondCard.setEnabled(true);
                secondCard.setAnimating(false);
                secondCard.setFace(CardImageView.CardFace.BACK);
                secondCard.setBackgroundResource(R.drawable.ic_card_back);
            } catch (Throwable e) {
                Logger.logException(e, "nextRules Level3Fragment");
                // Any failure stops dealing, leaving the remaining cards with whatever image and
                // state they had before.
                break;
            }
        }
        roundText = getRoundText();
    }

    private void runAfterDelay(int delayMillis) {
        UiHandler.postDelayed(unlockRunnable, delayMillis);
    }

    /**
     * Draws again, recursively, until it gets an index not yet used. It assumes fewer than max
     * indices are used; the last of 20 draws has a 1-in-20 chance per try.
     */
    private int pickUniqueRandomIndex(final int max) {
        int randomIndex = random.nextInt(max);
        if (usedIndices.contains(randomIndex)) {
            return pickUniqueRandomIndex(max);
        }
        usedIndices.add(randomIndex);
        return randomIndex;
    }

    /**
     * Flips every card from its revealed face to its back at the same time; an exception on any
     * card stops the loop for the rest.
     */
    private void rotateAllCards() {
        try {
            for (CardImageView card : cards) {
                rotateCard(card);
                card.setAnimating(false);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in rotateAllCards in MultiPlayerLevel3Fragment");
        }
    }

    /**
     * Sets faces without animation and arms cardsRevealed so that unlockRunnable will later hide
     * them.
     */
    private void revealAllCards() {
        for (CardImageView card : cards) {
            card.setFace(CardImageView.CardFace.FRONT);
        }
        cardsRevealed = true;
    }

    /**
     * Starts the first flip half; its CardFlipEndListener chains the second half, which keeps a
     * hardware layer on the card only while it runs.
     */
    private void rotateCard(CardImageView card) {
        final Animation frontAnimation = createFlipToFrontAnimation();
        frontAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                card.setLayerType(View.LAYER_TYPE_NONE, null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation backAnimation = createFlipToBackAnimation();
        backAnimation.setAnimationListener(new CardFlipEndListener(frontAnimation, card));
        card.startAnimation(backAnimation);
    }

    private void playIntroAnimation() {
        revealAllCards();
        cardGrid.animate(animationDoneListener, CardAnimator.ZoomMode.IN,
                CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Taps count only after the cards have been hidden and while no pair is waiting to be
     * resolved.
     */
    private void clicked(View view) {
        if (!inputEnabled) {
            return;
        }

        if (busy) {
            return;
        }

        if (view instanceof CardImageView) {
            flipCard((CardImageView) view);
        }
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // If a pause lands before input opened, the unlock is retried after 600 ms; unlockRunnable
        // itself returns early unless the cards are still revealed.
        if (!inputEnabled) {
            runAfterDelay(600);
        }
    }

    @Override
    public void restartRound(boolean fromScratch) {
        super.restartRound(fromScratch);
        try {
            // With fromScratch the counter is stepped back so setupRound replays the same round;
            // otherwise it is reset to 0, so setupRound starts again at round 1 and creates the
            // collections afresh.
            if (fromScratch)
                currentRound--;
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
        super.startRound();

        setupRound();
        // Shows the intro screen with this round's texts; the round's cards are revealed later,
        // when nextRound runs.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void nextRound() {
        roundEnded = false;
        inputEnabled = false;
        // Input stays closed through the reveal and grid animation until unlockRunnable opens it.
        playIntroAnimation();
    }

    @Override
    public void onRelease() {
        releaseViews();

        cardImages = null;
        callback = null;
        roundEnded = true;
        progressBar = null;
        cards = null;
        selectedCards = null;
        unlockRunnable = null;
        cardGrid = null;
        usedIndices = null;
        animationDoneListener = null;
        try {
            // Cancelling is guarded and any exception only logged, so release finishes clearing
            // references.
            if (countdownTimer != null)
                countdownTimer.cancel();
        } catch (Throwable e) {
            Logger.logException(e, "");
        }
        countdownTimer = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        levelNumber = 3;
        totalRounds = 2;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views, cards and listeners are built only on the first call; later calls reuse rootView
        // and only re-read the arguments.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level3, container, false);
            rootView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            rootView.findViewById(R.id.relativeLayout).setLayerType(View.LAYER_TYPE_HARDWARE, null);

            initScores();

            // The 120-second limit is expressed in ticks; with a 100 ms tickInterval, for example,
            // maxTime is 1200.
            maxTime = 120000 / tickInterval;
            progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
            ArrayList<View> list = new ArrayList<>();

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
            for (CardImageView card : cards) {
                card.setBackgroundResource(R.drawable.ic_card_back);
                card.setOnClickListener(this);
                list.add(card);
            }

            random = new Random();

            selectedCards = new ArrayList<>(3);
            // Hides the revealed cards, then opens input and clears busy; clearing cardsRevealed
            // first means a repeated posting does nothing.
            unlockRunnable = new Runnable() {
                public void run() {
                    if (!cardsRevealed) {
                        return;
                    }
                    cardsRevealed = false;
                    rotateAllCards();
                    inputEnabled = true;
                    busy = false;
                }
            };

            // The same 20 cards, in layout order, are handed to the grid animator that plays the
            // intro zoom animation.
            cardGrid = new CardAnimator(5, 4, list);
            cardGrid.setDuration(400);
            cardGrid.setDelay(400);

            createRoundEndListener();

            roundScores = new SparseArray<>(totalRounds);
        }

        // Runs on every call, including when the cached rootView is reused.
        handleExtra(getArguments());
        return rootView;
    }
}
