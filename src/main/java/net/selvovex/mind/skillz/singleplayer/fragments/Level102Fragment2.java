/*
 * Runs a four-round card game. In each round five cards are drawn, each showing two images, and
 * the player taps the true or false view depending on whether both images are the same drawable.
 * setupRound fills roundCards from shuffled CardSet lists, startRound passes the round texts to
 * the GameCallback, and nextRound starts a tick timer and shows the first card. onClick judges
 * each answer and animateNextCard swaps cards while clicks stay locked; a wrong tap or a timeout
 * goes through showWrongAnimation to the failed screen. Round scores are elapsed ticks, so lower
 * is better, and calculateStars turns their total into one to five stars.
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

/**
 * Also listens for taps on the root view, which matter only when continuing after a failure.
 */
public class Level102Fragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Cards for the current round keyed 1 to roundCount, so the key equals currentItem while a
     * card is shown.
     */
    private SparseArray<Card> roundCards;
    private TextView textView, tapToContinueTextView, progressText;
    private ImageView leftImage, rightImage;
    /**
     * One-based index of the card on screen; it is 0 after setupRound until nextRound shows the
     * first card.
     */
    private int currentItem;
    private int roundCount;
    /**
     * canContinue turns true only after the failure animation ends, so a tap can then open the
     * failed screen; timedOut picks the timeout message over the wrong-answer one; clickLocked
     * drops taps while a card is judged or animated.
     */
    private boolean canContinue, timedOut, clickLocked;
    /**
     * Round limits in timer ticks, not milliseconds; with a tickInterval of 100 they are 210, 180,
     * 230 and 250 ticks, and integer division truncates any remainder.
     */
    private final int round1Time = 21000/tickInterval, round2Time = 18000/tickInterval, round3Time = 23000/tickInterval, round4Time = 25000/tickInterval;
    /**
     * Holds the latest timer so onClick and onRelease can cancel it.
     */
    private Timer timer;
    private View cardLayout;
    /**
     * Each CardSet holds cards that either all match or all differ, so choosing a set decides the
     * right answer and shuffling inside it only changes which images appear.
     */
    private List<Level102Fragment2.CardSet> round1Sets;
    private List<Level102Fragment2.CardSet> round2Sets;
    private List<Level102Fragment2.CardSet> round3Sets;

    private void initCardSets() {

    }

    /**
     * Shuffles the set at pos in place and returns its new first card, giving a random card from
     * that set; pos must be below the list size or get throws.
     */
    private Card drawRound1Card(int pos) {
        round1Sets.get(pos).shuffleCards();
        return round1Sets.get(pos).getFirstCard();
    }
    private Card drawRound2Card(int pos) {
        round2Sets.get(pos).shuffleCards();
        return round2Sets.get(pos).getFirstCard();
    }
    private Card drawRound3Card(int pos) {
        round3Sets.get(pos).shuffleCards();
        return round3Sets.get(pos).getFirstCard();
    }

    /**
     * Moves a view in from one parent width to the right to its own place over 250 ms; fillAfter
     * keeps it there after the animation ends.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        trans.setDuration(250);
        trans.setInterpolator(new DecelerateInterpolator());
        trans.setFillAfter(true);
        return trans;
    }

    @Override
    public void startRound() {
        // setupRound must run first so the header, rule and round texts passed below belong to the
        // new round.
        setupRound();
        callback.showMessage(headerText,
                ruleText,
                tapToContinueText,
                roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Restarts the tick count at zero, clears roundEnded and sets the progress bar maximum
            // to this round's limit.
            startTimer(0);
            // Moves currentItem from 0 to 1, so setupRound must have filled roundCards before this
            // runs.
            showNextCard();
            canContinue = false;
            cardLayout.startAnimation(createSlideInAnimation());
            textView.startAnimation(createSlideInAnimation());
            leftImage.startAnimation(createSlideInAnimation());
            rightImage.startAnimation(createSlideInAnimation());

            // Unlocks taps at once, unlike animateNextCard, which waits for the slide-in to end.
            clickLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level40Fragment", true);
        }
    }

    /**
     * Looks up the views, registers this fragment as click listener and builds three lists of six
     * card sets, one list per round.
     */
    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        progressText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(progressText);
        cardLayout = rootView.findViewById(R.id.linearLayout1);
        roundCards = new SparseArray<>();
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null)
            textView.setTypeface(AppPreferences.font);
        leftImage = (ImageView) rootView.findViewById(R.id.imageView1);
        rightImage = (ImageView) rootView.findViewById(R.id.imageView2);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null)
            tapToContinueTextView.setTypeface(AppPreferences.font);

        // Both answer views share onClick, which tells them apart by id.
        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        // The first, second and fifth sets here hold identical pairs and the other three hold
        // differing pairs; because one of the six sets is left out each round, a round gets either
        // two or three matching cards.
        round1Sets = new ArrayList<>();
        CardSet set1 = new CardSet();
        set1.addCard(new Card(R.drawable.ic_level247_r1_i1_1, R.drawable.ic_level247_r1_i1_1));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i1_2, R.drawable.ic_level247_r1_i1_2));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i1_3, R.drawable.ic_level247_r1_i1_3));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i1_4, R.drawable.ic_level247_r1_i1_4));
        round1Sets.add(set1);

        set1 = new CardSet();
        set1.addCard(new Card(R.drawable.ic_level247_r1_i2_1, R.drawable.ic_level247_r1_i2_1));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i2_2, R.drawable.ic_level247_r1_i2_2));
        round1Sets.add(set1);

        set1 = new CardSet();
        set1.addCard(new Card(R.drawable.ic_level247_r1_i1_2, R.drawable.ic_level247_r1_i1_3));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i1_1, R.drawable.ic_level247_r1_i1_3));
        round1Sets.add(set1);

        set1 = new CardSet();
        set1.addCard(new Card(R.drawable.ic_level247_r1_i2_1, R.drawable.ic_level247_r1_i2_2));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i2_1, R.drawable.ic_level247_r1_i2_3));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i2_2, R.drawable.ic_level247_r1_i2_3));
        round1Sets.add(set1);

        set1 = new CardSet();
        set1.addCard(new Card(R.drawable.ic_level247_r1_i2_3, R.drawable.ic_level247_r1_i2_3));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i2_4, R.drawable.ic_level247_r1_i2_4));
        round1Sets.add(set1);

        set1 = new CardSet();
        set1.addCard(new Card(R.drawable.ic_level247_r1_i1_1, R.drawable.ic_level247_r1_i1_4));
        set1.addCard(new Card(R.drawable.ic_level247_r1_i1_2, R.drawable.ic_level247_r1_i1_3));
        round1Sets.add(set1);

        // Same layout as round 1: three matching sets (first, second, fifth) and three differing
        // ones.
        round2Sets = new ArrayList<>();
        CardSet set2 = new CardSet();
        set2.addCard(new Card(R.drawable.ic_level247_r2_i1_1, R.drawable.ic_level247_r2_i1_1));
        set2.addCard(new Card(R.drawable.ic_level247_r2_i1_2, R.drawable.ic_level247_r2_i1_2));
        set2.addCard(new Card(R.drawable.ic_level247_r2_i1_3, R.drawable.ic_level247_r2_i1_3));
        set2.addCard(new Card(R.drawable.ic_level247_r2_i1_4, R.drawable.ic_level247_r2_i1_4));
        round2Sets.add(set2);

        set2 = new CardSet();
        set2.addCard(new Card(R.drawable.ic_level247_r2_i2_1, R.drawable.ic_level247_r2_i2_1));
        set2.addCard(new Card(R.drawable.ic_level247_r2_i2_2, R.drawable.ic_level247_r2_i2_2));
        round2Sets.add(set2);

        set2 = new CardSet();
        set2.addCard(new Card(R.drawable.ic_level247_r2_i1_1, R.drawable.ic_level247_r2_i1_2));
        set2.addCard(new Card(R.drawable.ic_level247_r2_i1_1, R.drawable.ic_level247_r2_i1_3));
        set2.addCard(new Card(R.drawable.ic_level247_r2_i1_1, R.drawable.ic_level247_r2_i1_4));
        round2Sets.add(set2);

        set2 = new CardSet();
        set2.addCard(new Card(R.drawable.ic_level247_r2_i2_2, R.drawable.ic_level247_r2_i2_1));
        set2.addCard(new Card(R.drawable.ic_level247_r2_i2_3, R.drawable.ic_level247_r2_i2_1));
        round2Sets.add(set2);

        set2 = new CardSet();
        set2.addCard(new Card(R.drawable.ic_level247_r2_i2_3, R.drawable.ic_level247_r2_i2_3));
        set2.addCard(new Card(R.drawable.ic_level247_r2_i2_4, R.drawable.ic_level247_r2_i2_4));
        round2Sets.add(set2);

        set2 = new CardSet();
        // This set has a single card, so drawing from it always gives the same pair.
        set2.addCard(new Card(R.drawable.ic_level247_r2_i2_3, R.drawable.ic_level247_r2_i2_1));
        round2Sets.add(set2);

        // The first three sets match and the last three differ, so a round again gets two or three
        // matching cards.
        round3Sets = new ArrayList<>();
        CardSet set3 = new CardSet();
        set3.addCard(new Card(R.drawable.ic_level247_r3_i1_1, R.drawable.ic_level247_r3_i1_1));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i1_2, R.drawable.ic_level247_r3_i1_2));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i1_3, R.drawable.ic_level247_r3_i1_3));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i1_4, R.drawable.ic_level247_r3_i1_4));
        round3Sets.add(set3);

        set3 = new CardSet();
        set3.addCard(new Card(R.drawable.ic_level247_r3_i2_1, R.drawable.ic_level247_r3_i2_1));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i2_2, R.drawable.ic_level247_r3_i2_2));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i2_3, R.drawable.ic_level247_r3_i2_3));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i2_4, R.drawable.ic_level247_r3_i2_4));
        round3Sets.add(set3);

        set3 = new CardSet();
        set3.addCard(new Card(R.drawable.ic_level247_r3_i3_1, R.drawable.ic_level247_r3_i3_1));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i3_2, R.drawable.ic_level247_r3_i3_2));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i3_3, R.drawable.ic_level247_r3_i3_3));
        round3Sets.add(set3);

        set3 = new CardSet();
        set3.addCard(new Card(R.drawable.ic_level247_r3_i1_1, R.drawable.ic_level247_r3_i1_2));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i1_1, R.drawable.ic_level247_r3_i1_3));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i1_1, R.drawable.ic_level247_r3_i1_4));
        round3Sets.add(set3);

        set3 = new CardSet();
        set3.addCard(new Card(R.drawable.ic_level247_r3_i3_1, R.drawable.ic_level247_r3_i3_2));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i3_2, R.drawable.ic_level247_r3_i3_3));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i3_3, R.drawable.ic_level247_r3_i3_4));
        round3Sets.add(set3);

        set3 = new CardSet();
        set3.addCard(new Card(R.drawable.ic_level247_r3_i2_2, R.drawable.ic_level247_r3_i2_1));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i2_3, R.drawable.ic_level247_r3_i2_1));
        set3.addCard(new Card(R.drawable.ic_level247_r3_i2_4, R.drawable.ic_level247_r1_i2_1));
        round3Sets.add(set3);

        initCardSets();
    }

    private void showNextCard() {
        // Incremented before the lookup, so the first call after setupRound reads key 1; a key
        // past roundCount gets null from the SparseArray and card.firstImageId then throws.
        currentItem++;
        final Card card = roundCards.get(currentItem);
        leftImage.setImageResource(card.firstImageId);
        rightImage.setImageResource(card.secondImageId);
        // Shows progress such as 2 \ 5; the doubled backslash in the literal appears as one
        // backslash.
        progressText.setText(currentItem + " \\ " + roundCount);
    }

    private void setupRound() {
        // Rounds count from 1; restartRound lowers currentRound before this runs so the increment
        // lands on the wanted round.
        currentRound++;
        currentItem = 0;
        roundCards.clear();
        tapToContinueTextView.setText("");

        // Five cards per round, matching the five loop passes below that fill keys 1 to 5.
        roundCount = 5;
        Card drawnCards = null;
        if (currentRound == 1) {
            // Shuffling the list picks which five of the six sets are used (indices 0 to 4) and in
            // what order.
            Collections.shuffle(round1Sets);
            headerText = getLevelTitle();
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
            for (int i = 1; i < 6; i++) {
                drawnCards = drawRound1Card(i - 1);
                roundCards.put(i, drawnCards);

            }
        } else if (currentRound == 2) {
            Collections.shuffle(round2Sets);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;
            for (int i = 1; i < 6; i++) {
                drawnCards = drawRound2Card(i - 1);
                roundCards.put(i, drawnCards);

            }
        } else if (currentRound == 3) {
            Collections.shuffle(round3Sets);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
            for (int i = 1; i < 6; i++) {
                drawnCards = drawRound3Card(i - 1);

                roundCards.put(i, drawnCards);

            }
        } else {
            // Round 4, and any round number above 3, mixes all three lists, each freshly shuffled.
            Collections.shuffle(round1Sets);
            Collections.shuffle(round2Sets);
            Collections.shuffle(round3Sets);
            headerText = getString(R.string.success_congrats);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round4Time;
            for (int i = 1; i < 6; i++) {
                // nextInt(3) returns 0, 1 or 2: 0 draws from round3Sets, 1 from round1Sets and 2
                // from round2Sets. Each index i-1 is used once, so no set of one list is drawn
                // twice in a round.
                int type = random.nextInt(3);
                if (type == 0)
                    roundCards.put(i, drawRound3Card(i - 1));
                else if (type == 1)
                    roundCards.put(i, drawRound1Card(i - 1));
                else if (type == 2)
                    roundCards.put(i, drawRound2Card(i - 1));
                else
                    roundCards.put(i, drawRound3Card(i - 1));
            }
        }
        ruleText = getString(R.string.level102_rule);
        roundText = getRoundText();

        clickLocked = false;
        // Hides the cross left over from an earlier failed attempt.
        wrongView.setVisibility(View.INVISIBLE);
        canContinue = false;
    }

    /**
     * Moves a view one parent width to the left over 200 ms; fillAfter keeps it off screen until a
     * slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation trans = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        trans.setRepeatCount(0);
        trans.setDuration(200);
        trans.setFillAfter(true);
        trans.setInterpolator(new AccelerateInterpolator());
        return trans;
    }

    private void showFailedScreen() {
        try {
            if (isAdded()) {
                // Only the timer path sets timedOut, so a wrong tap falls to the else branch.
                if (timedOut) {
                    callback.showFailed(
                            getString(R.string.you_failed_upper),
                            getString(R.string.time_is_up),
                            "",
                            getRoundText());
                } else {
                    callback.showFailed(
                            getString(R.string.you_failed_upper),
                            getString(R.string.level17_failed),
                            "",
                            getRoundText());
                }
                // Reset so the next failure defaults to the wrong-answer message.
                timedOut = false;
            }
        } catch (Throwable t) {
            Logger.logException(t, "Level4Fragment setFailedScreen");
        }
    }

    /**
     * Slide-outs run on four views, but only the textView's animation has a listener, and it
     * drives the swap; clicks stay locked from onClick until its slide-in ends, about 450 ms
     * later.
     */
    private void animateNextCard() {
        cardLayout.startAnimation(createSlideOutAnimation());
        leftImage.startAnimation(createSlideOutAnimation());
        rightImage.startAnimation(createSlideOutAnimation());

        Animation anim = createSlideOutAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The card content changes only while the views are off screen.
                showNextCard();
                cardLayout.startAnimation(createSlideInAnimation());
                leftImage.startAnimation(createSlideInAnimation());
                rightImage.startAnimation(createSlideInAnimation());

                Animation anim = createSlideInAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Input reopens only once the new card is fully in place.
                        clickLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                textView.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textView.startAnimation(anim);
    }

    /**
     * Each call makes a new Timer; onClick cancels the old one whenever a round ends, before
     * startRound leads to the next call.
     */
    private void startTimer(int startTime) {
        clickLocked = false;
        roundEnded = false;
        this.elapsedTicks = startTime;
        progressBar.setMax(maxTime);

        timer = new Timer();
        // Final copy so the task cancels the timer it runs on, even after a later call replaces
        // the timer field.
        final Timer roundTimer = timer;
        // The first tick runs at once, then one every tickInterval milliseconds, on the timer
        // thread rather than the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    // showWrongAnimation, onRelease and a finished round set roundEnded, so the
                    // task stops its own timer on the next tick.
                    if (roundEnded || isStopped) {
                        roundTimer.cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // Example: with maxTime 210, the 210th tick ends the round.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        roundTimer.cancel();
                        if (!roundEnded) {
                            // Setting the maximum to 1 and the progress to 1 and then 0 leaves the
                            // bar empty after the timeout.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);

                            Activity act = getActivity();
                            if (act == null) {
                                cancel();
                                return;
                            }
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a tap may end the
                                    // round between the tick and this runnable.
                                    if (!roundEnded) {
                                        showWrongAnimation();
                                        // Set after showWrongAnimation returns; canContinue turns
                                        // true only when that animation ends, so showFailedScreen
                                        // still sees this flag.
                                        timedOut = true;
                                    }
                                }
                            });

                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Marks the round over and bounces in the cross; only when that ends does it drop in the
     * tap-to-continue text and let onClick open the failed screen.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded())
                return;

            // This also stops the timer task on its next tick.
            roundEnded = true;

            //animate wrong
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded())
                            return;

                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueTextView);
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }

                        // From here a tap on any view registered with this listener opens the
                        // failed screen.
                        canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level counts as a failure and shows the failed screen with its own message.
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Example: failing round 3 with tryAgain sets 2 here, and setupRound brings it back to
            // 3; without tryAgain the level restarts at round 1.
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            // Cleared so the timer and onClick treat the replayed round as live.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void calculateStars() {
        // Example with tickInterval 100: maxSum is 870. A total of 600 is below 609 (70%) and
        // gives 5 stars; 650 is below 652.5 (75%) and gives 4; 830 is not below 826.5 (95%) and
        // stays at 1.
        final int maxSum = round1Time + round2Time + round3Time + round4Time;
        final int resultSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores
                .get(4);
        // Default for totals at or above 95% of maxSum.
        starCount = 1;
        if (resultSum < 0.7 * maxSum)
            starCount = 5;
        else if (resultSum < 0.75 * maxSum)
            starCount = 4;
        else if (resultSum < 0.85 * maxSum)
            starCount = 3;
        else if (resultSum < 0.95 * maxSum)
            starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        String extraMessage = null;
        // Five stars need no extra message, so null is returned.
        if (starCount < 5)
            extraMessage = getBeFasterMessage();
        return extraMessage;
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null)
                return;
            if (currentRound == 1) {
                roundScores.put(1, (int) (round1Time * 0.65));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (round2Time * 0.65));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (round3Time * 0.65));
            } else {
                roundScores.put(4, (int) (round4Time * 0.65));
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    @Override
    public void onRelease() {
        // Drops the callback and sets roundEnded so a still-running timer task stops on its next
        // tick, then cancels the timer; any exception from cancel is ignored.
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable e) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Keeps a callback that is already set, and uses the host only if it implements
        // GameCallback.
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    @Override
    public void onClick(View v) {
        try {

            if (!isAdded())
                return;

            // After a wrong answer or a timeout, taps are ignored until canContinue is set; after
            // that any tap opens the failed screen.
            if (roundEnded) {
                if (canContinue)
                    showFailedScreen();

            } else {
                if (clickLocked)
                    return;

                // Locked before judging so a second tap during the slide animations is dropped.
                clickLocked = true;

                boolean correct = false;
                if (v.getId() == R.id.true_card_view) {
                    if (roundCards.get(currentItem).isMatch)
                        correct = true;
                } else if (v.getId() == R.id.false_card_view) {
                    if (!roundCards.get(currentItem).isMatch)
                        correct = true;
                } else {
                    // Taps on the root view or any view other than the two answer views unlock
                    // input and do nothing else.
                    clickLocked = false;
                    return;
                }
                if (correct) {
                    // The last card of the round was answered correctly.
                    if (currentItem == roundCount) {
                        roundEnded = true;
                        timer.cancel();
                        // The score is the ticks used, so faster rounds score lower.
                        roundScores.put(currentRound, elapsedTicks);
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                        } else
                            startRound();
                    } else {
                        animateNextCard();
                    }
                } else {
                    // Cancelled here, so timedOut stays false and the wrong-answer message is
                    // used.
                    timer.cancel();
                    showWrongAnimation();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level4Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and reused on later calls, so scores and card lists are set up
        // only the first time.
        if (rootView == null) {
            initScores();
            levelNumber = 382;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level102, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }

        // Runs on every call, including reuse of the existing view.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same guard as the Context overload, so the callback is set once even if both overloads
        // run.
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * A pair of drawable ids; isMatch is true only when both ids name the same resource.
     */
    private class Card {
        private int firstImageId, secondImageId;
        private boolean isMatch;

        public Card(int firstImage, int secondImage) {
            firstImageId = firstImage;
            secondImageId = secondImage;
            isMatch = firstImage == secondImage;
        }
    }

    /**
     * An ordered list of cards; shuffleCards reorders it in place, so the new order persists
     * between draws.
     */
    private class CardSet {

        private final List<Card> cards;

        public CardSet() {
            cards = new ArrayList<>();
        }

        public void addCard(Card card) {
            cards.add(card);
        }

        /**
         * Throws if the set has no cards.
         */
        public Card getFirstCard() {
            return cards.get(0);
        }

        public void shuffleCards() {
            Collections.shuffle(cards);
        }

    }
}
