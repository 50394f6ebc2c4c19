/*
 * Runs a two-round memory game in which twenty card views hold ten image pairs dealt to random
 * slots; all faces are shown briefly, then hidden, and the player must open matching pairs before
 * a countdown runs out. startRound prepares a round and asks the host to show its message;
 * nextRound then plays the reveal animation, whose listener waits four seconds before
 * resetRunnable hides the cards, opens input and starts the Timer. Taps pass through clicked and
 * flipCard into openCards, which holds at most two cards; the midpoint of the second card's flip
 * triggers checkForMatch, which either locks the pair or turns both back after a pause. Ten
 * matches store the round's tick count in roundScores and then either start round 2 or, after
 * round 2, compute stars; running out of ticks first plays the losing animation. The Timer thread
 * and the UI thread share inputEnabled, timedOut, roundEnded and elapsedTicks.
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
import android.view.animation.Animation.AnimationListener;

import java.util.ArrayList;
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

public class CardMatchFragment9 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Card slots already dealt in the current round; pickUniqueIndex fills it and setupRound
     * clears it, so each of the 20 slots gets exactly one image per round.
     */
    private HashSet<Integer> usedIndices;

    /**
     * Maps pair number 0 to 9 to the drawable for that pair; round 2 refills it with a different
     * set of ten.
     */
    private SparseArray<Integer> cardResources;
    /**
     * All twenty card views in layout order; a position in this list is the slot index that
     * pickUniqueIndex returns.
     */
    private ArrayList<CardImageView> cardViews;
    /**
     * Cards turned face up and not yet resolved, in tap order; flipCard keeps it at two at most,
     * and checkForMatch compares entries 0 and 1.
     */
    private ArrayList<CardImageView> openCards;
    private CardAnimator cardGrid;
    /**
     * Turns the cards face down and starts play; postNextRound posts it once the reveal animation
     * has ended.
     */
    private Runnable resetRunnable;
    /**
     * True only while the player may tap cards; the countdown also reads it to decide whether
     * running out counts as a loss.
     */
    private boolean inputEnabled;
    private Timer countdownTimer;
    /**
     * Set when the round's tenth match is made, so a countdown that expires afterwards does not
     * play the losing animation.
     */
    private boolean timedOut;
    /**
     * Set when a second card is chosen and cleared once the pair is resolved; while it is set,
     * clicked ignores taps.
     */
    private boolean secondCardFlipped;
    /**
     * True from the end of the reveal animation until resetRunnable runs, so onPauseBlocked knows
     * to post the hide step again.
     */
    private boolean memorising;
    private int matchCount = 0;

    /**
     * Limits are in ticks: scheduleAtFixedRate takes its period in milliseconds, so 55 seconds is
     * divided by tickInterval; with a 100 ms tick this gives 550.
     */
    private final int firstTimeLimit = 55_000 / tickInterval;
    private final int secondTimeLimit = 55_000 / tickInterval;

    private AnimationListener nextRoundListener;
    private AnimationListener loseListener;

    /**
     * Records a tap and starts the card's flip. A face-down card becomes the first or second open
     * card; a third is refused, and its animating flag is undone so it can be tapped later. A
     * face-up card leaves openCards. The isAnimating guard drops taps on a card whose flip has not
     * yet reached its midpoint.
     */
    private void flipCard(CardImageView target) {
        if (target.isAnimating()) return;
        target.setAnimating(true);

        if (target.getFace() == CardImageView.CardFace.BACK) {
            int selectedCount = openCards.size();
            if (selectedCount == 0) {
                target.setIsSecond(false);
                openCards.add(target);
            } else if (selectedCount == 1) {
                target.setIsSecond(true);
                // Marking the second card before its flip makes clicked drop further taps, and
                // tells FlipEndListener which flip should run the match check.
                secondCardFlipped = true;
                openCards.add(target);
            } else {
                target.setAnimating(false);
                return;
            }
        } else {
            openCards.remove(target);
        }
        flipToBack(target);
    }

    /**
     * Runs when the second open card's flip reaches its midpoint and expects exactly two entries
     * in openCards. Equal image resources lock both cards; otherwise both cards are turned back
     * after 600 ms.
     */
    private void checkForMatch() {
        try {
            final CardImageView first = openCards.get(0);
            final CardImageView second = openCards.get(1);
            if (first.getImageResource() == second.getImageResource()) {
                // Matched
                first.setEnabled(false);
                // Disabled views take no further clicks, and the animating flag makes flipCard
                // reject them; openCards is emptied at once so the next pair can be picked.
                first.setAnimating(true);
                second.setEnabled(false);
                second.setAnimating(true);
                openCards.clear();
                secondCardFlipped = false;

                matchCount++;
                // Ten pairs fill all twenty slots, so the tenth match ends the round. timedOut is
                // set before the timer is cancelled, so a timeout already posted to the UI thread
                // sees the round as won.
                if (matchCount >= 10) {
                    timedOut = true;
                    countdownTimer.cancel();
                    // The score is the number of ticks used, so lower is better; calculateStars
                    // reads both rounds.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == 2) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        // Winning round 1 starts round 2 straight away, and startRound shows its
                        // message.
                        progressBar.setProgress(0);
                        startRound();
                    }
                }
            } else {
                // The 600 ms pause leaves both faces visible before they turn back. Each card runs
                // a 110 ms half-turn, then FlipChainListener toggles its face and runs the
                // opposite half, about 220 ms in all.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation animOutStepOne = createFlipInAnimation();
                        animOutStepOne.setDuration(110);

                        Animation animInStepOne = createFlipOutAnimation();
                        animInStepOne.setDuration(110);
                        animInStepOne.setAnimationListener(new FlipChainListener(animOutStepOne, first));

                        Animation animOutStepTwo = createFlipInAnimation();
                        animOutStepTwo.setDuration(110);
                        animOutStepTwo.setAnimationListener(new AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                // openCards and secondCardFlipped are cleared only when the second
                                // card starts its closing half, so taps stay blocked through the
                                // pause and the first half-turn.
                                openCards.clear();
                                secondCardFlipped = false;
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        animOutStepTwo.setInterpolator(new AccelerateDecelerateInterpolator());

                        Animation animInStepTwo = createFlipOutAnimation();
                        animInStepTwo.setDuration(110);
                        animInStepTwo.setAnimationListener(new FlipChainListener(animOutStepTwo, second));
                        first.startAnimation(animInStepOne);
                        second.startAnimation(animInStepTwo);
                    }
                }, 600);
            }
        } catch (Throwable throwable) {
            // Any failure here, including fewer than two open cards, is logged and leaves the
            // cards as they are.
            Logger.logException(throwable, "RPopupHelper went wront in checkForWinning");
        }
    }

    /**
     * One half of a flip, built with 0 then 90 as FlipAnimation's first two arguments;
     * createFlipInAnimation reverses them, and flipToBack plays this half first and toggles the
     * face before the other.
     */
    private Animation createFlipOutAnimation() {
        Animation animFlip = new FlipAnimation(0, 90, 90, 90, 2.0F, false);
        animFlip.setDuration(150);
        animFlip.setInterpolator(new AccelerateDecelerateInterpolator());
        return animFlip;
    }

    private Animation createFlipInAnimation() {
        Animation animFlip = new FlipAnimation(90, 0, 90, 90, 2.0F, false);
        animFlip.setDuration(150);
        animFlip.setInterpolator(new AccelerateDecelerateInterpolator());
        return animFlip;
    }

    /**
     * loseListener shows the failed screen once the losing zoom-out ends; nextRoundListener starts
     * the four-second memorising pause once the reveal ends.
     */
    private void createListeners() {
        loseListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_time_is_up_you_lost), "", getRoundText(), currentRound);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        nextRoundListener = new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                memorising = true;
                postNextRound(4000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Advances currentRound, loads that round's card set and texts, then deals ten pairs. Round 1
     * allocates the collections, so it must run before any later round, whose branch only clears
     * and refills them.
     */
    private void setupRound() {
        inputEnabled = false;
        matchCount = 0;
        // restartRound lowers currentRound before calling here, so this increment either replays
        // the same round or starts round 1.
        currentRound++;
        elapsedTicks = 0;

        if (currentRound == 1) {
            openCards = new ArrayList<>(3);
            usedIndices = new HashSet<>();

            cardResources = new SparseArray<>(10);
            cardResources.put(0, R.drawable.ic_level262_card_01);
            cardResources.put(1, R.drawable.ic_level262_card_02);
            cardResources.put(2, R.drawable.ic_level262_card_03);
            cardResources.put(3, R.drawable.ic_level262_card_04);
            cardResources.put(4, R.drawable.ic_level262_card_05);
            cardResources.put(5, R.drawable.ic_level262_card_06);
            cardResources.put(6, R.drawable.ic_level262_card_07);
            cardResources.put(7, R.drawable.ic_level262_card_08);
            cardResources.put(8, R.drawable.ic_level262_card_09);
            cardResources.put(9, R.drawable.ic_level262_card_10);

            headerText = getLevelTitle();
            ruleText = getString(R.string.level3_find_all_duplicates);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = firstTimeLimit;
        } else {
            openCards.clear();
            usedIndices.clear();
            cardResources.clear();
            cardResources.put(0, R.drawable.ic_level262_card_11);
            cardResources.put(1, R.drawable.ic_level262_card_12);
            cardResources.put(2, R.drawable.ic_level262_card_13);
            cardResources.put(3, R.drawable.ic_level262_card_14);
            cardResources.put(4, R.drawable.ic_level262_card_15);
            cardResources.put(5, R.drawable.ic_level262_card_16);
            cardResources.put(6, R.drawable.ic_level262_card_17);
            cardResources.put(7, R.drawable.ic_level262_card_18);
            cardResources.put(8, R.drawable.ic_level262_card_19);
            cardResources.put(9, R.drawable.ic_level262_card_20);

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level3_you_are_good_hope_not_luck);
            tapToContinueText = getString(R.string.hurry_up_the_time_is_shorter);
            maxTime = secondTimeLimit;
        }
        // Each of the ten images goes to two slots from pickUniqueIndex, and together the pairs
        // use all twenty slots exactly once; every card is reset to face down, enabled and idle.
        try {
            for (int i = 0; i < 10; i++) {
                int index1 = pickUniqueIndex(20);
                CardImageView card = cardViews.get(index1);
                card.setImageRes(cardResources.get(i));
                card.setEnabled(true);
                card.setAnimating(false);
                card.setFace(CardImageView.CardFace.BACK);
                card.setBackgroundResource(R.drawable.ic_card_back);

                int index2 = pickUniqueIndex(20);
                CardImageView card2 = cardViews.get(index2);
                card2.setImageRes(cardResources.get(i));
                card2.setEnabled(true);
                card2.setAnimating(false);
                card2.setFace(CardImageView.CardFace.BACK);
                card2.setBackgroundResource(R.drawable.ic_card_back);
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "nextRules Level3Fragment");
        }

        roundText = getRoundText();
    }

    /**
     * Posts resetRunnable; onLevelStop's UiHandler.cancelAll can drop it before it runs.
     */
    private void postNextRound(int delay) {
        UiHandler.postDelayed(resetRunnable, delay);
    }

    /**
     * Sets the bar's range to the round's tick limit and restarts the count from zero; timedOut is
     * cleared so the new countdown can end the round.
     */
    private void resetTimer() {
        timedOut = false;
        progressBar.setProgress(0);
        progressBar.setMax(maxTime);
        elapsedTicks = 0;
        progressBar.setVisibility(View.VISIBLE);
        startCountdown();
    }

    /**
     * Draws from 0 to max-1 and retries on a repeat until it finds a free slot, so fewer than max
     * slots may be in use when it is called. On the twentieth pick of a round only one of 20
     * values is free, which takes about 20 draws on average.
     */
    private int pickUniqueIndex(int max) {
        int idx = random.nextInt(max);
        if (!usedIndices.contains(idx)) {
            usedIndices.add(idx);
            return idx;
        }
        return pickUniqueIndex(max);
    }

    /**
     * Runs after showAllFaces has set every face to FRONT, so the toggle in flipToBack turns each
     * card face down; animating is left clear so the first taps are accepted.
     */
    private void hideAllCards() {
        for (CardImageView card : cardViews) {
            flipToBack(card);
            card.setAnimating(false);
        }
    }

    /**
     * Sets the faces directly, without animation, ahead of the reveal zoom.
     */
    private void showAllFaces() {
        for (CardImageView card : cardViews) {
            card.setFace(CardImageView.CardFace.FRONT);
        }
    }

    /**
     * Plays one full turn: the out half, then FlipEndListener toggles the face, starts the in half
     * and, for the second open card, runs checkForMatch. It toggles the face whichever side is
     * showing.
     */
    private void flipToBack(final CardImageView card) {
        Animation animFlipStart = createFlipInAnimation();
        Animation animFlipEnd = createFlipOutAnimation();
        animFlipEnd.setAnimationListener(new FlipEndListener(animFlipStart, card));
        card.startAnimation(animFlipEnd);
    }

    /**
     * Shows every face and zooms the grid in; nextRoundListener takes over when the zoom ends.
     */
    private void playIntro() {
        showAllFaces();
        cardGrid.animate(nextRoundListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Replaces any running Timer and ticks every tickInterval ms on the Timer's own thread,
     * starting at once. elapsedTicks is not reset here, so each caller decides whether to resume
     * or restart the count.
     */
    private void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // onRelease sets roundEnded, so a Timer left running stops on its next tick.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    // Running out counts as a loss only while play is open and the round has not
                    // been won; the loss is claimed here by closing input and setting roundEnded
                    // before switching to the UI thread.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (inputEnabled && !timedOut) {
                            inputEnabled = false;
                            progressBar.setProgress(0);
                            roundEnded = true;
                            // isAdded guards getActivity, which returns null once the fragment is
                            // detached.
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A match made after this was posted has won the round. The
                                        // round stays won, and the next round's countdown must not
                                        // find it ended.
                                        if (timedOut) {
                                            roundEnded = false;
                                            return;
                                        }
                                        cardGrid.animate(loseListener,
                                                CardAnimator.ZoomMode.OUT,
                                                CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                                    }
                                });
                            }
                        }
                    } else {
                        progressBar.setProgress(elapsedTicks);
                    }
                } catch (Throwable throwable) {
                    Logger.logException(throwable, "Exception in animatingWrong in Level3Fragment");
                    cancel();
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Taps count only during play and before a second card is chosen; views other than cards are
     * ignored.
     */
    private void clicked(View clicked) {
        if (!inputEnabled || secondCardFlipped) return;
        if (clicked instanceof CardImageView) {
            flipCard((CardImageView) clicked);
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // elapsedTicks is not reset here, so during play the countdown resumes where it stopped.
        // During the memorising phase, the hide-and-start step is posted again.
        if (inputEnabled) {
            startCountdown();
        } else if (memorising) {
            postNextRound(600);
        }
    }

    @Override
    public void calculateStars() {
        // Stars depend on the combined ticks of both rounds as a share of the combined limit.
        // Up to 60% gives 5, under 70% gives 4, 80% gives 3 and 93% gives 2; anything else gives 1. Both
        // round scores must be present.
        int totalTime = firstTimeLimit + secondTimeLimit;
        // With a 100 ms tick each limit is 550, so totalTime is 1100: totals up to 660 earn 5
        // stars and totals of 1023 or more earn 1.
        int total = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (total <= 0.60 * totalTime) {
            starCount = 5;
        } else if (total < 0.70 * totalTime) {
            starCount = 4;
        } else if (total < 0.80 * totalTime) {
            starCount = 3;
        } else if (total < 0.93 * totalTime) {
            starCount = 2;
        }
    }

    /**
     * Chooses praise by starCount, so calculateStars must run first; four stars add
     * getBeFasterMessage after the praise, and fewer stars give that message alone.
     */
    @Override
    public String getExtraMessage() {
        String extra = "";

        if (starCount == 5) {
            extra = getString(R.string.you_have_a_great_memory);
        } else if (starCount == 4) {
            extra = getString(R.string.you_have_a_good_memory) + "\n" +
                    getBeFasterMessage();
        } else {
            extra = getBeFasterMessage();
        }
        return extra;
    }

    /**
     * tryAgain steps currentRound back by one so that the increment in setupRound replays the
     * round; otherwise it drops to 0 and the level restarts at round 1. roundEnded is cleared so
     * the next countdown is not cancelled on its first tick.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable exception) {
            Log.w("me2", "button_back_clicked :\n" + exception.getMessage());
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Closes input and starts the reveal; the step that hides the cards and opens play follows
     * from nextRoundListener.
     */
    @Override
    public void nextRound() {
        inputEnabled = false;
        memorising = false;
        playIntro();
    }

    /**
     * Records a score for the current round without playing it: 60% of the limit, rounded down,
     * which sits at the mark calculateStars uses for its top band. Both rounds use firstTimeLimit,
     * which equals secondTimeLimit here.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }
            if (currentRound == 1) {
                roundScores.put(1, (int) (firstTimeLimit * 0.6));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (firstTimeLimit * 0.6));
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Drops the references to views, listeners and collections and cancels the Timer; setting
     * roundEnded also makes a tick that is already running stop itself.
     */
    @Override
    public void onRelease() {
        releaseViews();

        if (cardResources != null) {
            cardResources = null;
        }

        callback = null;

        roundEnded = true;

        progressBar = null;

        if (cardViews != null) {
            cardViews = null;
        }

        if (openCards != null) {
            openCards = null;
        }
        if (resetRunnable != null) {
            resetRunnable = null;
        }

        if (cardGrid != null) {
            cardGrid = null;
        }

        if (loseListener != null) {
            loseListener = null;
        }

        if (usedIndices != null) {
            usedIndices = null;
        }

        if (nextRoundListener != null) {
            nextRoundListener = null;
        }

        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "");
        }
        countdownTimer = null;
    }

    /**
     * Cancels pending UiHandler posts, such as resetRunnable, and the Timer; onPauseBlocked
     * restarts whichever of the two the current phase needs.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        UiHandler.cancelAll();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public void onClick(View view) {
        clicked(view);
    }

    /**
     * Builds the views, card list, animator and score store only on the first call, while rootView
     * is null; later calls only hide and zero the progress bar and pass the arguments to
     * handleExtra.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            levelNumber = 262;
            totalRounds = 2;

            rootView = inflater.inflate(R.layout.fragment_level3, container, false);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            // resetTimer replaces this with the round's tick limit before the countdown starts.
            progressBar.setMax(101);

            ArrayList viewsForAnimation = new ArrayList<>();

            cardViews = new ArrayList<>();

            cardViews.add((CardImageView) rootView.findViewById(R.id.card1));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card2));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card3));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card4));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card5));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card6));

            cardViews.add((CardImageView) rootView.findViewById(R.id.card7));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card8));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card9));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card10));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card11));

            cardViews.add((CardImageView) rootView.findViewById(R.id.card12));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card13));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card14));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card15));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card16));

            cardViews.add((CardImageView) rootView.findViewById(R.id.card17));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card18));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card19));
            cardViews.add((CardImageView) rootView.findViewById(R.id.card20));

            // Every card starts face down, reports taps to onClick and takes part in the grid
            // animation.
            for (CardImageView view : cardViews) {
                view.setBackgroundResource(R.drawable.ic_card_back);
                view.setOnClickListener(this);
                viewsForAnimation.add(view);
            }

            random = new Random();
            openCards = new ArrayList<>(3);

            // Cards are turned face down and input is opened before the countdown starts, so no
            // tick counts against a hidden board.
            resetRunnable = new Runnable() {
                @Override
                public void run() {
                    hideAllCards();
                    memorising = false;
                    inputEnabled = true;
                    secondCardFlipped = false;
                    resetTimer();
                }
            };

            cardGrid = new CardAnimator(5, 4, viewsForAnimation);
            cardGrid.setDuration(400);
            cardGrid.setDelay(400);
            createListeners();

            // Keyed by round number; each value is the ticks used to finish that round.
            roundScores = new SparseArray<>(totalRounds);
        }
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setProgress(0);

        handleExtra(getArguments());
        return rootView;
    }

    /**
     * When the first half of a turn ends, it toggles the card's face and plays the stored half.
     * checkForMatch uses it to turn back mismatched cards, and it runs no match check of its own.
     */
    private class FlipChainListener implements AnimationListener {

        private final Animation animation;
        private final CardImageView card;

        public FlipChainListener(Animation animation, CardImageView card) {
            this.animation = animation;
            this.card = card;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            card.toggleFace();
            card.startAnimation(this.animation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Chains the two halves of a turn like FlipChainListener, and adds the match check: it calls
     * checkForMatch only for the second open card's flip, only while secondCardFlipped is set, at
     * the midpoint once the new face is showing.
     */
    private class FlipEndListener implements AnimationListener {

        private final Animation animation;
        private final CardImageView card;

        public FlipEndListener(Animation animation, CardImageView card) {
            this.animation = animation;
            this.card = card;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            card.toggleFace();
            card.startAnimation(this.animation);
            try {
                if (secondCardFlipped && card.isSecond()) {
                    checkForMatch();
                }
            } catch (Throwable throwable) {
                Logger.logException(throwable, "");
            }
            // Clearing animating at the midpoint lets flipCard accept the card again while its
            // in-half is still playing.
            card.setAnimating(false);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
