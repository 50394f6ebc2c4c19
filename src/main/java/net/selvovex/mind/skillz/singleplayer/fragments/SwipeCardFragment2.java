/*
 * Runs a four-round sorting game. Cards drawn from two image sets per round are shuffled into a
 * SwipeStack, and the player swipes each card, or taps an arrow, toward the side whose reference
 * panel shows that image, before a tick-based countdown runs out. startRound prepares a round and
 * asks the callback to show its message. nextRound then deals the cards, starts the Timer and
 * enables swiping. A wrong swipe or a timeout ends the round through showContinuePrompt, and a
 * later tap opens the failed screen. Emptying the stack stores the elapsed ticks as the round
 * score, and after round four the summed ticks become a star rating.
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

public class SwipeCardFragment2 extends BaseLevelFragment implements View.OnClickListener, SwipeStack.SwipeListener {

    /**
     * Round length in timer ticks, not milliseconds; maxTime takes one of these four values for
     * the active round.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;
    private final int round4Time;
    /**
     * One Timer per countdown; startTimer cancels the old one before replacing it, so at most one
     * of these timers is scheduled at a time.
     */
    private Timer countdownTimer;
    /**
     * Becomes true only after the failure prompt's bounce animation has finished. It tells onClick
     * to open the failed screen, and it stops onPauseBlocked from restarting the countdown while
     * the player is being asked to tap.
     */
    private boolean awaitingContinue = false;
    /**
     * Set by the timer's timeout path and read and cleared by showFailedScreen, which uses it to
     * choose between the time-up text and the wrong-swipe text.
     */
    private boolean timedOut;
    /**
     * Drawable of the last swiped card, or -1 when no card has been swiped in this round; it
     * decides whether the replay card is shown on a wrong swipe.
     */
    private int swipedImage = -1;

    private SwipeStack swipeStack;
    private CardAdapter adapter;
    /**
     * Same list object that the adapter receives, so clearing or filling it here changes what the
     * stack displays.
     */
    private List<CardItem> cards;
    /**
     * Reference images for the left side in the current round; generateItems draws left-side cards
     * from these and shows them in the left panel.
     */
    private List<Integer> leftImages;
    private List<Integer> rightImages;

    /**
     * Number of cards dealt per side; rounds use 6, 7, 7 and 8, so a round holds 12, 14, 14 or 16
     * cards.
     */
    private int leftCardCount;
    private int rightCardCount;

    private CardView leftCard4;
    private CardView leftCard5;
    private CardView leftCard6;

    private CardView rightCard4;
    private CardView rightCard5;
    private CardView rightCard6;

    private ImageView leftImage1;
    private ImageView leftImage2;
    private ImageView leftImage4;
    private ImageView leftImage5;
    private ImageView leftImage6;
    private ImageView rightImage1;
    private ImageView rightImage2;
    private ImageView rightImage4;
    private ImageView rightImage5;
    private ImageView rightImage6;
    private AppCompatImageView previousImage;
    private ImageView leftImage3;
    private ImageView rightImage3;
    private View previousCard;

    /**
     * Integer division truncates, so each round lasts whole ticks only. For example, with a 100 ms
     * tick interval, round one is 300 ticks and round four is 580.
     */
    public SwipeCardFragment2() {
        // round durations are expressed in timer ticks
        round1Time = 30000 / tickInterval;
        round2Time = 40000 / tickInterval;
        round3Time = 45000 / tickInterval;
        round4Time = 58000 / tickInterval;
    }

    /**
     * The root view is inflated and wired once and then reused on later calls; the progress reset
     * and argument handling still run every time.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 311;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level163, container, false);
            findViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Looks up every view and creates the per-level objects. Any failure here is reported instead
     * of thrown, which leaves later members null.
     */
    private void findViews() {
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
            // Keys are round numbers 1 to 4, and each value is the ticks that round took.
            roundScores = new SparseArray<>(5);
            progressBar = rootView.findViewById(R.id.timeProgressBar);
            wrongView = rootView.findViewById(R.id.viewWrong);
            tapToContinueView = rootView.findViewById(R.id.tap_to_continue_textView);
            tapToContinueView.setTypeface(AppPreferences.font);
            totalRounds = 4;
            // Milliseconds passed to callback.showMessage with each round's intro message.
            delay = 10000;//10 sec
            random = new Random();
            // The whole layout forwards taps to onClick, which is how the player taps to continue
            // after a failure.
            rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);

            cards = new ArrayList<>();
            // The adapter and the fragment share the cards list, so the stack reads whatever
            // generateItems puts into it.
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
     * Called after a round's score is stored. The last round ends the level with a star count, and
     * any earlier round starts the next one.
     */
    private void advanceRound() {
        if (currentRound == totalRounds) {
            calculateStars();
            callback.showSuccessScreen(getExtraMessage(), starCount);
        } else {
            startRound();
        }
    }

    /**
     * Advances currentRound and loads that round's texts, time limit, card counts and image sets.
     * Within each round the left and right sets share no image, so every card has exactly one
     * correct side, but an image can switch sides between rounds.
     */
    private void setupRound() {
        // Clears the last swipe so the replay card from a failed attempt is hidden and not reused.
        swipedImage = -1;
        previousCard.setVisibility(View.INVISIBLE);
        swipeStack.resetStack();

        currentRound++;
        ruleText = getString(R.string.level71_rule);
        tapToContinueText = getString(R.string.level71_rule_down);
        // These lists must be emptied because the branches below and generateItems only append.
        // Without this, a retried round would mix in old cards and reference images.
        cards.clear();
        leftImages.clear();
        rightImages.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();

            maxTime = round1Time;

            leftCardCount = 6;
            rightCardCount = 6;
            leftImages.add(R.drawable.ic_grey_square_1);
            leftImages.add(R.drawable.ic_grey_square_2);
            leftImages.add(R.drawable.ic_grey_square_5);
            rightImages.add(R.drawable.ic_grey_square_10);
            rightImages.add(R.drawable.ic_grey_square_11);
            rightImages.add(R.drawable.ic_grey_square_3);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);

            maxTime = round2Time;

            leftCardCount = 7;
            rightCardCount = 7;
            leftImages.add(R.drawable.ic_grey_square_6);
            leftImages.add(R.drawable.ic_grey_square_12);
            leftImages.add(R.drawable.ic_grey_square_7);
            rightImages.add(R.drawable.ic_grey_square_3);
            rightImages.add(R.drawable.ic_grey_square_8);
            rightImages.add(R.drawable.ic_grey_square_4);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);

            maxTime = round3Time;

            leftCardCount = 7;
            rightCardCount = 7;
            leftImages.add(R.drawable.ic_grey_square_10);
            leftImages.add(R.drawable.ic_grey_square_1);
            leftImages.add(R.drawable.ic_grey_square_6);
            rightImages.add(R.drawable.ic_grey_square_5);
            rightImages.add(R.drawable.ic_grey_square_2);
            rightImages.add(R.drawable.ic_grey_square_7);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);

            maxTime = round4Time;

            leftCardCount = 8;
            rightCardCount = 8;
            leftImages.add(R.drawable.ic_grey_square_9);
            leftImages.add(R.drawable.ic_grey_square_8);
            leftImages.add(R.drawable.ic_grey_square_7);
            rightImages.add(R.drawable.ic_grey_square_11);
            rightImages.add(R.drawable.ic_grey_square_2);
            rightImages.add(R.drawable.ic_grey_square_6);
        }
        // Taps are ignored as continue requests until a new failure prompt finishes animating.
        roundText = getRoundText();
        tapToContinueView.setText("");
        awaitingContinue = false;
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        generateItems();
        roundEnded = false;
        startTimer(0);
        swipeStack.setCanSwipe(true);
    }

    /**
     * Sets elapsedTicks to startTicks, so 0 starts a fresh round and a saved value resumes one. It
     * then ticks every tickInterval ms on the Timer's background thread, with the first tick
     * running at once.
     */
    private void startTimer(int startTicks) {
        this.elapsedTicks = startTicks;

        progressBar.setMax(maxTime);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // When a swipe result, release or stop has ended the round, the task cancels
                // itself on its next tick instead of counting on.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }
                SwipeCardFragment2.this.elapsedTicks++;
                progressBar.setProgress(SwipeCardFragment2.this.elapsedTicks);

                // Reaching maxTime fails the round. The UI part is posted to the activity's main
                // thread and checks roundEnded again, because an emptied stack or a wrong swipe
                // may have ended the round in the meantime.
                if (SwipeCardFragment2.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!roundEnded) {
                                    timedOut = true;
                                    showContinuePrompt();
                                }
                            }
                        });

                    }
                }

            }
        }, 0, tickInterval);
    }

    /**
     * Builds the failure message after the player taps the prompt, and does nothing once the
     * fragment is detached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;
            tapToContinueView.setText("");
            // Clearing timedOut here lets a later wrong-swipe failure in the same level show the
            // wrong-swipe text.
            if (timedOut) {
                ruleText = getString(R.string.time_is_up);
                timedOut = false;
            } else {
                ruleText = getString(R.string.level71_failed);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (final Throwable t) {
            Logger.logException(t, "Level80Fragment setFailedScreen");
        }
    }

    /**
     * Restarts the countdown from the saved elapsedTicks, not from zero, unless a failure prompt
     * is waiting for a tap.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (countdownTimer != null && !awaitingContinue) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Lower total ticks earn more stars. For example, with a 100 ms tick the total limit is
     * 300+400+450+580=1730, so a sum under 1193.7 earns 5 stars and a sum of 1643.5 or more earns
     * 1. All four round scores must be present, and advanceRound calls this only after round four.
     */
    @Override
    public void calculateStars() {
        int totalTime = round1Time + round2Time + round3Time + round4Time;
        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (sum < 0.69 * totalTime) {
            starCount = 5;
        } else if (sum < 0.75 * totalTime) {
            starCount = 4;
        } else if (sum < 0.85 * totalTime) {
            starCount = 3;
        } else if (sum < 0.95 * totalTime) {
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
     * setupRound always adds one to currentRound, so stepping back one repeats the same round, and
     * setting 0 restarts the level from round one.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (final Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Records 35% of the active round's time limit as its score. That is well under the 69% bound
     * for 5 stars, so a level passed this way in every round rates 5 stars.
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
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended makes a still-running timer task cancel itself on its next tick.
        roundEnded = true;
        wrongView = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Deals leftCardCount side-0 and rightCardCount side-1 cards, each with an image picked at
     * random from its side's set, then shuffles them. An empty image set makes nextInt(0) throw,
     * which the catch reports.
     */
    private void generateItems() {
        try {
            for (int i = 0; i < leftCardCount; i++) {
                cards.add(new CardItem(leftImages.get(randomInRange(0, leftImages.size() - 1)), 0));
            }

            for (int i = 0; i < rightCardCount; i++) {
                cards.add(new CardItem(rightImages.get(randomInRange(0, rightImages.size() - 1)), 1));
            }

            Collections.shuffle(cards);

            // The reference panels show three to six images per side, and cards 4 to 6 are hidden
            // when unused. Every round sets three images per side, so only the first branch runs.
            // A size outside 3 to 6 matches no branch and leaves the previous images in place.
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

            // The stack is reset and rebound after the current UI work, using the list just
            // filled, so it starts again from the first card of the new deal.
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    swipeStack.resetStack();
                    adapter.setItems(cards);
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
     * Side 1 is the right side. The image is saved before the check so the replay card can show
     * which card was misplaced.
     */
    @Override
    public void onViewSwipedToRight(int position) {
        try {
            swipedImage = cards.get(position).imageRes;
            if (position >= 0 && cards.size() > position) {
                if (cards.get(position).side != 1) {
                    showWrongAnimation();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToRight() Level80Fragment", true);
        }
    }

    /**
     * Stops the countdown and marks the round ended before the prompt appears. A later
     * onStackEmpty for this round then returns without storing a score.
     */
    private void showWrongAnimation() {
        try {
            countdownTimer.cancel();
            roundEnded = true;
            if (swipedImage != -1) {
                previousCard.setVisibility(View.VISIBLE);
                previousImage.setImageResource(swipedImage);
                previousCard.startAnimation(createRotateAnimation());
            }
            showContinuePrompt();
        } catch (Throwable t) {
            Logger.reportException(t, "animateSwipedWrongDirection() Level80Fragment", true);
        }
    }

    /**
     * Shared end of a failed round, reached both by a timeout on the main thread and by a wrong
     * swipe. Swiping is disabled at once, but awaitingContinue is set only after the bounce
     * animation ends, so taps made while it plays are ignored.
     */
    public void showContinuePrompt() {
        try {
            if (!isAdded())
                return;
            swipeStack.setCanSwipe(false);
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded())
                            return;
                        awaitingContinue = true;
                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropDown);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueView);
                    } catch (final Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (final Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level80Fragment");
        }
    }

    /**
     * Mirror of onViewSwipedToRight for side 0, the left side.
     */
    @Override
    public void onViewSwipedToLeft(int position) {
        try {
            swipedImage = cards.get(position).imageRes;
            if (position >= 0 && cards.size() > position) {
                if (cards.get(position).side != 0) {
                    showWrongAnimation();
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onViewSwipedToLeft() Level80Fragment", true);
        }
    }

    /**
     * Fires when all cards have been swiped. The roundEnded guard keeps a round that already
     * failed or timed out from being scored, and it keeps a success from being counted twice. The
     * score stored is the ticks used, so a faster round scores lower.
     */
    @Override
    public void onStackEmpty() {
        try {
            if (roundEnded) {
                return;
            }
            roundEnded = true;
            countdownTimer.cancel();
            // elapsedTicks is written by the timer thread, and the timer is cancelled just above
            // so the value stored here no longer moves.
            roundScores.put(currentRound, elapsedTicks);
            advanceRound();
        } catch (Throwable t) {
            Logger.reportException(t, "onStackEmpty() Level80Fragment", true);
        }
    }

    /**
     * Arrow taps swipe the top card, and taps on the layout act as continue once a failed round is
     * waiting for one. Taps that come too soon after the previous one, as judged by ClickThrottle,
     * are dropped.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!ClickThrottle.isIntervalElapsed()) {
                return;
            }

            if (roundEnded) {
                if(awaitingContinue) {
                    // Cleared before the failed screen opens so a second tap cannot open it again.
                    awaitingContinue = false;
                    showFailedScreen();
                }
                return;
            }

            if (v.getId() == R.id.left_arrow) {
                swipeStack.swipeTopViewToLeft();
            } else if (v.getId() == R.id.right_arrow) {
                swipeStack.swipeTopViewToRight();
            }
        } catch (Throwable t) {
            Logger.reportException(t, "init() Level80Fragment", true);
        }
    }

    /**
     * Both bounds are inclusive. For example, randomInRange(0, 2) calls nextInt(3) and returns 0,
     * 1 or 2. It requires max >= min.
     */
    public int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * side is 0 for a card that belongs on the left and 1 for a card that belongs on the right;
     * imageRes is a drawable resource id.
     */
    public static class CardItem {
        public int imageRes;
        public int side;

        public CardItem(int imageRes, int side) {
            this.imageRes = imageRes;
            this.side = side;
        }
    }

    /**
     * Inner, not static, because getView inflates through the enclosing fragment's activity.
     */
    public class CardAdapter extends BaseAdapter {
        private List<CardItem> items;

        public CardAdapter(List<CardItem> items) {
            this.items = items;
        }

        @Override
        public CardItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Replaces the list reference; getCount and getItem read whichever list was set last.
         */
        public void setItems(List<CardItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {

            if (contentView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                contentView = inflater.inflate(R.layout.level80_item, parent, false);
            }

            if (position < 0) {
                return contentView;
            }

            AppCompatImageView imageView = contentView.findViewById(R.id.imageView);
            imageView.setImageResource(getItem(position).imageRes);

            return contentView;
        }
    }
}
