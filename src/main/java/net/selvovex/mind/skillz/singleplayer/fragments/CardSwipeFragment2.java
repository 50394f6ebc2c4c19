/*
 * A timed card-sorting level that runs four rounds. In each round the player swipes every card in
 * a shuffled deck, or taps an arrow, toward the side whose reference images match it. startRound
 * resets the round state and shows the round message; nextRound then deals the deck, starts the
 * tick timer and unlocks swiping. The timer's background thread and the UI thread share
 * elapsedTicks, roundEnded and awaitingTap. Running out of time or a wrong swipe ends the round
 * with a tap-to-continue prompt that leads to the failed screen. Emptying the stack records the
 * ticks used and moves on, or computes stars after the last round.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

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
import net.selvovex.mind.skillz.rcomponents.swipecards.SwipeStack;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

public class CardSwipeFragment2 extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    /**
     * Per-round time limits counted in timer ticks, not milliseconds, so they can be compared
     * directly with elapsedTicks and the progress bar maximum.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;
    private final int round4Time;
    private Timer timer;
    private List<CardItem> cards;
    private CardAdapter adapter;
    private SwipeStack swipeStack;

    /**
     * Image of the most recently swiped card, or -1 before any swipe in the round;
     * animateWrongSwipe redisplays the card only when this is set.
     */
    private int wrongImage = -1;
    /**
     * Set only when the timer expires; showFailedScreen reads it to pick the time-up text and then
     * clears it, so a later wrong swipe shows the normal failure text.
     */
    private boolean timeUp;
    /**
     * True only once the prompt animation has finished; onClick then treats a tap as the request
     * for the failed screen, and onPauseBlocked does not restart the timer.
     */
    private boolean awaitingTap = false;

    /**
     * Reference image sets for the current round; generateItems draws every deck card from these
     * and also shows them on the side cards.
     */
    private List<Integer> leftImages;
    private List<Integer> rightImages;
    private int rightCardCount, leftCardCount;

    /**
     * Overlay card above the stack, used to show the wrongly swiped card again after it has left
     * the stack.
     */
    private AppCompatImageView previousImage;
    private View previousCard;

    private ImageView leftImage1;
    private ImageView leftImage2;
    private ImageView leftImage3;
    private ImageView leftImage4;
    private ImageView leftImage5;
    private ImageView leftImage6;

    private ImageView rightImage1;
    private ImageView rightImage2;
    private ImageView rightImage3;
    private ImageView rightImage4;
    private ImageView rightImage5;
    private ImageView rightImage6;

    /**
     * Only the fourth to sixth side cards are kept as fields because their visibility changes with
     * the number of reference images; cards one to three are looked up once and stay as they are.
     */
    private CardView leftCard4;
    private CardView leftCard5;
    private CardView leftCard6;

    private CardView rightCard4;
    private CardView rightCard5;
    private CardView rightCard6;

    public CardSwipeFragment2() {
        // Integer division turns each duration into a tick count; for example, with a tickInterval
        // of 100 the first round allows 25000 / 100 = 250 ticks, and any remainder is dropped.
        round1Time = (25000 / tickInterval);
        round2Time = (30000 / tickInterval);
        round3Time = (48000 / tickInterval);
        round4Time = (85000 / tickInterval);
    }

    /**
     * Taking the starting tick lets onPauseBlocked resume a round where it stopped, while
     * nextRound passes 0 for a fresh round.
     */
    private void startTimer(int elapsedTicks) {
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        // Cancelling the old Timer first ensures at most one counting thread updates elapsedTicks
        // at a time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself at its next run once the round is over or the level is
                // stopped, so setting roundEnded is enough to halt counting.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                CardSwipeFragment2.this.elapsedTicks++;
                progressBar.setProgress(CardSwipeFragment2.this.elapsedTicks);
                // Because the initial delay is 0, the first run happens at once; starting from 0
                // with maxTime 250, the 250th run reaches the limit and ends the countdown.
                if (CardSwipeFragment2.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            // The timer runs on its own thread, so the prompt is posted to the UI
                            // thread, and roundEnded is checked again there because the stack may
                            // empty before the posted code runs.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        timeUp = true;
                                        showContinuePrompt();
                                    }
                                }
                            });
                        } else {
                            cancel();
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }


    /**
     * currentRound has already been advanced by prepareRound, so this compares the finished round
     * with totalRounds (4) to choose between the result screen and the next round.
     */
    private void checkRoundEnd() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Reached from a swipe callback after wrongImage has been set to the swiped card's image. It
     * stops the timer and marks the round over before the prompt appears, so onStackEmpty cannot
     * score the round.
     */
    private void animateWrongSwipe() {
        try {
            timer.cancel();
            roundEnded = true;
            if (wrongImage != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(wrongImage);
                previousCard.startAnimation(createRotateAnimation());
            }
            showContinuePrompt();
        } catch (Throwable t) {
            Logger.reportException(t, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }

    /**
     * Runs at the start of every round. Incrementing currentRound here means a value of 0 selects
     * round 1, which restartRound relies on.
     */
    private void prepareRound() {
        wrongImage = -1;
        previousCard.setVisibility(View.INVISIBLE);
        swipeStack.resetStack();
        currentRound++;
        // The rule and hint text are the same for every round; only the header, time limit, card
        // counts and images change.
        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);
        cards.clear();
        leftImages.clear();
        rightImages.clear();

        // Decks grow each round: 6+6 = 12 cards, then 16, 22 and 34. Round 4 uses four reference
        // images per side, which makes generateItems show the fourth side card.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Time;
            leftCardCount = 6;
            rightCardCount = 6;
            leftImages.add(R.drawable.ic_level213_r1_i1_1);
            leftImages.add(R.drawable.ic_level213_r1_i2_1);
            leftImages.add(R.drawable.ic_level213_r1_i3_1);

            rightImages.add(R.drawable.ic_level213_r2_i1_2);
            rightImages.add(R.drawable.ic_level213_r2_i2_2);
            rightImages.add(R.drawable.ic_level213_r2_i3_2);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            leftCardCount = 8;
            rightCardCount = 8;
            leftImages.add(R.drawable.ic_level213_r3_i1_1);
            leftImages.add(R.drawable.ic_level213_r3_i2_1);
            leftImages.add(R.drawable.ic_level213_r3_i3_1);

            rightImages.add(R.drawable.ic_level213_r1_i1_2);
            rightImages.add(R.drawable.ic_level213_r2_i2_2);
            rightImages.add(R.drawable.ic_level213_r2_i3_2);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            leftCardCount = 11;
            rightCardCount = 11;
            leftImages.add(R.drawable.ic_level213_r2_i2_1);
            leftImages.add(R.drawable.ic_level213_r1_i3_1);
            leftImages.add(R.drawable.ic_level213_r3_i1_1);

            rightImages.add(R.drawable.ic_level213_r3_i1_2);
            rightImages.add(R.drawable.ic_level213_r1_i2_2);
            rightImages.add(R.drawable.ic_level213_r3_i3_2);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
            leftCardCount = 17;
            rightCardCount = 17;
            leftImages.add(R.drawable.ic_level213_r3_i3_1);
            leftImages.add(R.drawable.ic_level213_r1_i2_2);
            leftImages.add(R.drawable.ic_level213_r2_i1_3);
            leftImages.add(R.drawable.ic_level213_r3_i2_1);

            rightImages.add(R.drawable.ic_level213_r1_i3_1);
            rightImages.add(R.drawable.ic_level213_r2_i3_2);
            rightImages.add(R.drawable.ic_level213_r3_i1_1);
            rightImages.add(R.drawable.ic_level213_r1_i1_3);
        }

        roundText = getRoundText();
        tapToContinueView.setText("");
        // Cleared so a tap during the next round's message is not taken as a request for the
        // failed screen.
        awaitingTap = false;
    }

    /**
     * Builds the failure texts and hands them to the callback; the isAdded check skips this when
     * the fragment is no longer attached and getString cannot be used.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            tapToContinueView.setText("");
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level71_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable t) {
            Logger.logException(t, "Level80Fragment setFailedScreen");
        }

    }

    /**
     * Resumes counting from the saved elapsedTicks unless the prompt is waiting for a tap. If the
     * round has already ended, the new task cancels itself on its first run because of the
     * roundEnded check.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null) {
            if (!awaitingTap) {
                startTimer(elapsedTicks);
            }
        }
    }

    private void initViews() {
        try {
            previousCard = rootView.findViewById(R.id.previous_cardView);
            previousImage = rootView.findViewById(R.id.previous_imageView);

            CardView leftCard1 = rootView.findViewById(R.id.cardleft_1);
            CardView leftCard2 = rootView.findViewById(R.id.cardleft_2);
            CardView leftCard3 = rootView.findViewById(R.id.cardleft_3);
            leftCard4 = rootView.findViewById(R.id.cardleft_4);
            leftCard5 = rootView.findViewById(R.id.cardleft_5);
            leftCard6 = rootView.findViewById(R.id.cardleft_6);

            CardView rightCard1 = rootView.findViewById(R.id.cardright_1);
            CardView rightCard2 = rootView.findViewById(R.id.cardright_2);
            CardView rightCard3 = rootView.findViewById(R.id.cardright_3);
            rightCard4 = rootView.findViewById(R.id.cardright_4);
            rightCard5 = rootView.findViewById(R.id.cardright_5);
            rightCard6 = rootView.findViewById(R.id.cardright_6);

            leftImage1 = rootView.findViewById(R.id.imageleft_1);
            leftImage2 = rootView.findViewById(R.id.imageleft_2);
            leftImage3 = rootView.findViewById(R.id.imageleft_3);
            leftImage4 = rootView.findViewById(R.id.imageleft_4);
            leftImage5 = rootView.findViewById(R.id.imageleft_5);
            leftImage6 = rootView.findViewById(R.id.imageleft_6);

            rightImage1 = rootView.findViewById(R.id.imageright_1);
            rightImage2 = rootView.findViewById(R.id.imageright_2);
            rightImage3 = rootView.findViewById(R.id.imageright_3);
            rightImage4 = rootView.findViewById(R.id.imageright_4);
            rightImage5 = rootView.findViewById(R.id.imageright_5);
            rightImage6 = rootView.findViewById(R.id.imageright_6);

            leftImages = new ArrayList<>();
            rightImages = new ArrayList<>();

            // Round scores are stored under keys 1 to 4, matching currentRound.
            roundScores = new SparseArray<>(5);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);
            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);
            totalRounds = 4;
            // Passed to callback.showMessage in startRound as the delay for the round message.
            delay = 10000;

            random = new Random();
            // The whole layout forwards taps to onClick, so the player can tap anywhere to
            // continue after the prompt.
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

            // The adapter gets this same list object, so cards added later in generateItems are
            // visible to it without copying.
            cards = new ArrayList<>();
            adapter = new CardAdapter(cards);
            swipeStack = rootView.findViewById(R.id.swipeStack);
            swipeStack.setAdapter(adapter);
            swipeStack.setListener(this);

            rootView.findViewById(R.id.left_arrow).setOnClickListener(this);
            rootView.findViewById(R.id.right_arrow).setOnClickListener(this);


        } catch (Throwable t) {
            Logger.reportException(t, "nextRules() Level80Fragment", true);
        }
    }

    /**
     * Called when the last card leaves the stack. The roundEnded guard stops a wrong final swipe
     * or a timeout from also counting as a completed round.
     */
    @Override
    public void onStackEmpty() {
        try {
            if (roundEnded) {
                return;
            }
            timer.cancel();
            roundEnded = true;
            // The score is the number of ticks used, so lower is better; finishing round 1 at tick
            // 180 of 250 stores 180.
            roundScores.put(currentRound, elapsedTicks);
            checkRoundEnd();
        } catch (Throwable t) {
            Logger.reportException(t, "onStackEmpty() Level80Fragment", true);
        }
    }

    @Override
    public void calculateStars() {
        // The local maxTime is the sum of all four limits and hides the per-round field. With a
        // tickInterval of 100 it is 1880, giving 5 stars below 1297.2 total ticks, 4 below 1410, 3
        // below 1598, 2 below 1786, and 1 star otherwise.
        int maxTime = round1Time + round2Time + round3Time + round4Time;
        int time = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (time < maxTime * 0.69d) {
            starCount = 5;
        } else if (time < maxTime * 0.75d) {
            starCount = 4;
        } else if (time < maxTime * 0.85d) {
            starCount = 3;
        } else if (time < maxTime * 0.95d) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.your_reflexes_are_awesome);
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * Try-again steps currentRound back by one so that prepareRound's increment replays the same
     * round; failing in round 3 sets it to 2, which becomes 3 again. Otherwise it resets to 0,
     * restarting from round 1.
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
        } catch (Throwable ignored) {
            Logger.logException(ignored, "Exception in initForTryAgain:");
        }
    }

    /**
     * Only prepares state and shows the message; the cards and timer come later in nextRound.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * The deck is dealt before the timer starts, and swiping is unlocked again because
     * showContinuePrompt disables it when a round fails.
     */
    @Override
    public void nextRound() {
        generateItems();
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    /**
     * Records 35% of the current round's limit as its score, truncated to an int; with a 250-tick
     * first round this stores 87. If every round is passed this way, the total stays under the 69%
     * five-star threshold.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Time * 0.35));
                }
            }
        } catch (Throwable ignored) {
            Logger.logException(ignored, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Setting roundEnded lets any running timer task cancel itself at its next tick even though
     * the timer is not cancelled here.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        wrongView = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onViewSwipedToRight(int i) {
        try {
            wrongImage = cards.get(i).imageRes;
            if (i < 0 || cards.size() <= i) {
                return;
            }
            if (cards.get(i).direction != 1) {
                animateWrongSwipe();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Taps closer together than ClickThrottle allows are ignored, which keeps a double tap
            // from firing two arrow swipes.
            if (!ClickThrottle.isIntervalElapsed()) {
                return;
            }
            // After a round ends, taps do nothing until the prompt finishes animating; the first
            // tap after that opens the failed screen once, because awaitingTap is cleared first.
            if (roundEnded) {
                if (awaitingTap) {
                    awaitingTap = false;
                    showFailedScreen();
                    return;
                }
                return;
            }
            // The arrows ask the stack to swipe its top card, so the player can sort cards without
            // dragging them.
            if (v.getId() == R.id.left_arrow) {
                swipeStack.swipeTopViewToLeft();
            } else if (v.getId() == R.id.right_arrow) {
                swipeStack.swipeTopViewToRight();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "init() Level80Fragment", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so scores, layout inflation and view setup
        // happen only the first time; the progress bar is reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 221;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level163, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onViewSwipedToLeft(int i) {

        try {
            wrongImage = cards.get(i).imageRes;
            if (i < 0 || cards.size() <= i) {
                return;
            }

            if (cards.get(i).direction != 0) {
                animateWrongSwipe();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    /**
     * Used for both a timeout and a wrong swipe. It locks swiping and marks the round over at
     * once, but sets awaitingTap only after the bounce animation ends, so taps during the
     * animation are ignored.
     */
    public void showContinuePrompt() {
        try {
            if (!isAdded()) {
                return;
            }
            swipeStack.setCanSwipe(false);
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        // The fragment can detach while the animation runs, so attachment is
                        // checked again before touching views or resources.
                        if (!CardSwipeFragment2.this.isAdded()) {
                            return;
                        }
                        awaitingTap = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder b = AnimationHelper.with(AnimationType.DropDown);
                        b.duration(1500L);
                        b.playOn(tapToContinueView);
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level80Fragment");
        }
    }


    /**
     * Builds leftCardCount cards with direction 0 and rightCardCount cards with direction 1, each
     * image picked at random with repeats allowed from its side's set, then shuffles them into one
     * deck.
     */
    private void generateItems() {
        try {

            for (int i = 0; i < leftCardCount; i++) {
                cards.add(new CardItem(leftImages.get(randomInt(0, leftImages.size() - 1)), 0));
            }

            for (int i = 0; i < rightCardCount; i++) {
                cards.add(new CardItem(rightImages.get(randomInt(0, rightImages.size() - 1)), 1));
            }

            Collections.shuffle(cards);

            // Reference image lists of 3 to 6 entries are supported; cards 4 to 6 on each side are
            // shown only when there are images for them, and a size outside that range leaves the
            // side cards unchanged.
            if (leftImages.size() == 3) {
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftImage3.setImageResource(leftImages.get(2));

                leftCard4.setVisibility(View.INVISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            } else if (leftImages.size() == 4) {
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftImage3.setImageResource(leftImages.get(2));
                leftImage4.setImageResource(leftImages.get(3));

                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.INVISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            } else if (leftImages.size() == 5) {
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftImage3.setImageResource(leftImages.get(2));
                leftImage4.setImageResource(leftImages.get(3));
                leftImage5.setImageResource(leftImages.get(4));

                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.VISIBLE);
                leftCard6.setVisibility(View.INVISIBLE);
            } else if (leftImages.size() == 6) {
                leftImage1.setImageResource(leftImages.get(0));
                leftImage2.setImageResource(leftImages.get(1));
                leftImage3.setImageResource(leftImages.get(2));
                leftImage4.setImageResource(leftImages.get(3));
                leftImage5.setImageResource(leftImages.get(4));
                leftImage6.setImageResource(leftImages.get(5));

                leftCard4.setVisibility(View.VISIBLE);
                leftCard5.setVisibility(View.VISIBLE);
                leftCard6.setVisibility(View.VISIBLE);
            }

            if (rightImages.size() == 3) {
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightImage3.setImageResource(rightImages.get(2));

                rightCard4.setVisibility(View.INVISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            } else if (rightImages.size() == 4) {
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightImage3.setImageResource(rightImages.get(2));
                rightImage4.setImageResource(rightImages.get(3));

                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.INVISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            } else if (rightImages.size() == 5) {
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightImage3.setImageResource(rightImages.get(2));
                rightImage4.setImageResource(rightImages.get(3));
                rightImage5.setImageResource(rightImages.get(4));

                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.VISIBLE);
                rightCard6.setVisibility(View.INVISIBLE);
            } else if (rightImages.size() == 6) {
                rightImage1.setImageResource(rightImages.get(0));
                rightImage2.setImageResource(rightImages.get(1));
                rightImage3.setImageResource(rightImages.get(2));
                rightImage4.setImageResource(rightImages.get(3));
                rightImage5.setImageResource(rightImages.get(4));
                rightImage6.setImageResource(rightImages.get(5));

                rightCard4.setVisibility(View.VISIBLE);
                rightCard5.setVisibility(View.VISIBLE);
                rightCard6.setVisibility(View.VISIBLE);
            }

            // The stack rebuild is posted to the root view's queue so it runs on the UI thread
            // after the current work; it resets the stack and rebinds the adapter to the refilled
            // list.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    swipeStack.resetStack();
                    adapter.setCards(cards);
                    adapter.notifyDataSetInvalidated();
                    adapter.notifyDataSetChanged();
                    swipeStack.invalidate();
                    swipeStack.requestLayout();
                    swipeStack.requestFocus();
                    adapter.notifyDataSetChanged();
                }
            });


        } catch (Throwable t) {
            Logger.reportException(t, "generateItems() Level80Fragment", true);
        }
    }

    /**
     * Both bounds are inclusive: randomInt(0, 2) calls nextInt(3) and returns 0, 1 or 2. max must
     * not be below min, since nextInt rejects a bound of zero or less.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * List adapter over the shared deck; each row is a card view showing that card's image.
     */
    public class CardAdapter extends BaseAdapter {

        private List<CardItem> cards;

        public CardAdapter(List<CardItem> cards) {
            this.cards = cards;
        }

        public void setCards(List<CardItem> cards) {
            this.cards = cards;
        }

        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public CardItem getItem(int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so ids refer to positions in the current list, not to
            // particular cards.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused and only inflated when none is given; the image is set
            // again each time because a reused view still shows its old card.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.level80_item, parent, false);
            }

            // A negative position returns the view without binding, which avoids indexing the list
            // with it.
            if (position < 0) {
                return convertView;
            }

            final AppCompatImageView imageView = convertView.findViewById(R.id.imageView);
            imageView.setImageResource(cards.get(position).imageRes);
            return convertView;
        }
    }

    public static class CardItem {
        public int imageRes;
        // 0 = belongs to the left side, 1 = belongs to the right side
        public int direction;

        public CardItem(int imageRes, int direction) {
            this.imageRes = imageRes;
            this.direction = direction;
        }
    }
}
