/*
 * Runs a five-round counting level: each round fills a grid of 66 cards with distractor faces and
 * hides 8 to 16 target faces among them, and the player must enter how many targets there are
 * before a timer runs out. startRound loads the round's texts, time budget and image pools through
 * setupRound and hands the texts to the callback. nextRound then deals the cards and plays the
 * grid animation, and that animation's end listener starts the tick timer. Answers arrive through
 * onClick: a correct count stores the elapsed ticks as the round score and then either starts the
 * next round or rates all five. A wrong count or a timeout reveals the targets and slides in the
 * failure panel. roundEnded is read by the timer thread and set from the UI thread to stop
 * ticking, while awaitingAnswer, wrongAnimating and showingResult decide which taps still act.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

public class Level103Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Per-round time budgets in timer ticks, found by integer division of milliseconds by
     * tickInterval and so rounded down; calculateStars and passRoundWithMaximum also use them as
     * each round's maximum score.
     */
    private final int round1Duration = 26000 / tickInterval;
    private final int round2Duration = 33000 / tickInterval;
    private final int round3Duration = 27000 / tickInterval;
    private final int round4Duration = 35000 / tickInterval;
    private final int round5Duration = 35000 / tickInterval;
    private TextView countTextView;
    private View bottomLayout;
    private View bottomFailedLayout;
    private TextView  failedTextView;
    private CardAnimator cardGrid;
    private Timer timer;
    private TextView tapToContinueLabel;
    /**
     * True from dealing the cards until the grid animation ends; while it is set the OK button is
     * ignored, so no answer is taken before the timer has started.
     */
    private boolean wrongAnimating;
    private TextView tapToContinueTextView;
    private Animation.AnimationListener startRoundListener;
    private ArrayList<net.selvovex.mind.skillz.rcomponents.RImageView> cardViews;
    /**
     * Images that target cards are drawn from, picked by random index, so a repeated entry is
     * picked more often: round 5 holds four of each scared boy and five of the scared girl, so
     * each target card shows the girl with chance 5/17.
     */
    private final List<Integer> targetImages = new ArrayList<>();
    /**
     * Images drawn for every non-target card; in round 2 happyBoy1 is listed twice among six
     * entries, so each filler card shows it with chance 2/6.
     */
    private final List<Integer> distractorImages = new ArrayList<>();
    /**
     * Number of target cards dealt this round, 8 to 16; the submitted answer is compared with it
     * and it appears in the failure texts.
     */
    private int correctCount;
    /**
     * Set when a round is set up and cleared on the first OK tap or on a timeout, so each round
     * accepts at most one answer.
     */
    private boolean awaitingAnswer;
    /**
     * Count the player submitted; it is -1 until OK is tapped, and showFailedScreen uses that to
     * tell a wrong answer from a timeout.
     */
    private int selectedAnswer;
    /**
     * True once the reveal bounce has finished; then a tap on any registered view opens the
     * failure screen instead of acting as input, and onPauseBlocked no longer fails the level.
     */
    private boolean showingResult = false;
    private boolean timedOut;
    private ArrayList<Integer> revealedCards;

    /**
     * Slides a view in from one parent width to the right to its own place over 250 ms, slowing at
     * the end; fillAfter is false, so after the animation the view stays where its layout puts it.
     */
    public Animation createSlideInAnimation() {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        a.setDuration(250L);
        a.setInterpolator(new DecelerateInterpolator());
        a.setFillAfter(false);
        return a;
    }

    /**
     * Looks up the level's views, builds the card grid and wires the click handlers; rootView
     * itself gets this listener, so a tap anywhere can dismiss the revealed result.
     */
    private void initViews() {
        rootView.setOnClickListener(this);
        bottomLayout = rootView.findViewById(net.selvovex.mind.skillz.R.id.bottom_layout);
        bottomFailedLayout = rootView.findViewById(net.selvovex.mind.skillz.R.id.bottom_failed);
        failedTextView = (TextView)rootView.findViewById(net.selvovex.mind.skillz.R.id.failed_text_view);
        tapToContinueTextView = (TextView)rootView.findViewById(net.selvovex.mind.skillz.R.id.tap_to_continue_text_view);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);
        revealedCards = new ArrayList<>();
        createRoundListener();
        roundScores = new SparseArray<Integer>(5);
        progressBar = (ProgressBar)rootView.findViewById(net.selvovex.mind.skillz.R.id.timeProgressBar);
        wrongView = (ImageView)rootView.findViewById(net.selvovex.mind.skillz.R.id.viewWrong);
        tapToContinueLabel = (TextView)rootView.findViewById(net.selvovex.mind.skillz.R.id.tap_to_continue_textView);
        tapToContinueLabel.setTypeface(AppPreferences.font);
        // Passed to callback.showMessage with each round's intro texts.
        delay = 10000;

        // 11 rows of 6 give 66 cards, so even with 16 targets at least 50 cards show distractors.
        int rowCount = 11;
        int columnCount = 6;
        LinearLayout cardsLayout = (LinearLayout)rootView.findViewById(net.selvovex.mind.skillz.R.id.linearLayout1);
        cardsLayout.setOrientation(LinearLayout.VERTICAL);
        cardViews = new ArrayList<>(rowCount * columnCount);
        int selectionColor = getResources().getColor(net.selvovex.mind.skillz.R.color.level1_card_background);
        int margins = getResources().getDimensionPixelSize(net.selvovex.mind.skillz.R.dimen.level15_card_margin);
        Activity activity = getActivity();

        // rowCount rows
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            LinearLayout linearHorizontal = new LinearLayout(activity);
            linearHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            // Rows get weight 1 along a MATCH_PARENT height and cards the same along the row, so
            // the rows split the height evenly and the cards split each row's width evenly.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            linearHorizontal.setLayoutParams(rowParams);

            // 6 cards per layout
            for (int colIndex = 0; colIndex < columnCount; colIndex++) {
                ImageView cardView = new RImageView(activity);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;
                cardParams.setMargins(margins, margins, margins, margins);
                // All cards share one id; the code reaches them through cardViews, not by id.
                cardView.setId(net.selvovex.mind.skillz.R.id.card0);
                cardView.setLayoutParams(cardParams);
                // Placeholder colour until nextRound makes the background transparent.
                cardView.setBackgroundColor(selectionColor);
                cardViews.add((RImageView) cardView);
                linearHorizontal.addView(cardView);
            }

            cardsLayout.addView(linearHorizontal);
        }

        random = new Random();
        cardGrid = new CardAnimator(rowCount, columnCount, cardViews);
        cardGrid.setDuration(400);
        cardGrid.setDelay(400);
        countTextView = (TextView)rootView.findViewById(net.selvovex.mind.skillz.R.id.counts_text_view);
        countTextView.setTypeface(AppPreferences.font);
        rootView.findViewById(net.selvovex.mind.skillz.R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(net.selvovex.mind.skillz.R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(net.selvovex.mind.skillz.R.id.ok_card_view).setOnClickListener(this);
    }

    private void createRoundListener() {
        startRoundListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {

                    // The cards have finished animating in, so the round becomes live: roundEnded
                    // is cleared so ticks count, the clock restarts from zero, and wrongAnimating
                    // is cleared so OK taps are accepted.
                    roundEnded = false;
                    startTimer(0);
                    wrongAnimating = false;

                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd2 Level20Fragment");
                }
            }
        };
    }

    /**
     * Advances currentRound first and then loads that round's texts, time budget and image pools,
     * so a call with currentRound at 0 sets up round 1; rounds after the first use the
     * congratulations header.
     */
    private void setupRound() {
        currentRound++;
        awaitingAnswer = true;
        // Both pools are cleared because each branch below appends to them.
        this.targetImages.clear();
        this.distractorImages.clear();
        final int boy1 = net.selvovex.mind.skillz.R.drawable.ic_l66_crying_boy;
        final int boy2 = net.selvovex.mind.skillz.R.drawable.ic_l66_crying_boy_2;
        final int boy3 = net.selvovex.mind.skillz.R.drawable.ic_l66_crying_boy_3;
        final int scaredBoy1 = net.selvovex.mind.skillz.R.drawable.ic_l66_scared_boy;
        final int scaredBoy2 = net.selvovex.mind.skillz.R.drawable.ic_l66_scared_boy_2;
        final int scaredBoy3 = net.selvovex.mind.skillz.R.drawable.ic_l66_scared_boy_3;
        final int happyBoy1 = net.selvovex.mind.skillz.R.drawable.ic_l66_happy_boy;
        final int happyBoy2 = net.selvovex.mind.skillz.R.drawable.ic_l66_happy_boy_2;
        final int happyBoy3 = net.selvovex.mind.skillz.R.drawable.ic_l66_happy_boy_3;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(net.selvovex.mind.skillz.R.string.level103_rule_1);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
            maxTime = round1Duration;

            this.targetImages.add(boy1);
            this.targetImages.add(boy1);
            this.targetImages.add(boy2);
            this.targetImages.add(boy2);
            this.targetImages.add(boy3);
            this.targetImages.add(boy3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_crying_boy_4);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_crying_boy_4);

            this.distractorImages.add(scaredBoy1);
            this.distractorImages.add(scaredBoy2);
            this.distractorImages.add(scaredBoy3);
            this.distractorImages.add(happyBoy1);
            this.distractorImages.add(happyBoy3);
            this.distractorImages.add(happyBoy2);

        } else if (currentRound == 2) {
            headerText = getString(net.selvovex.mind.skillz.R.string.success_congrats);
            ruleText = getString(net.selvovex.mind.skillz.R.string.level103_rule_2);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
            maxTime = round2Duration;

            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy_2);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy_2);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy_2);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy_3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy_3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy_3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_girl);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_girl);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_girl);

            this.distractorImages.add(happyBoy1);
            this.distractorImages.add(happyBoy2);
            this.distractorImages.add(happyBoy3);
            this.distractorImages.add(happyBoy1);
            this.distractorImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_happy_girl);
            this.distractorImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_girl);

        } else if (currentRound == 3) {
            headerText = getString(net.selvovex.mind.skillz.R.string.success_congrats);
            ruleText = getString(net.selvovex.mind.skillz.R.string.level103_rule_3);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
            maxTime = round3Duration;

            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_2);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_2);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_2);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_2);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_2);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_surprised_boy_3);

            this.distractorImages.add(happyBoy1);
            this.distractorImages.add(happyBoy2);
            this.distractorImages.add(happyBoy3);
            this.distractorImages.add(boy1);
            this.distractorImages.add(boy2);
            this.distractorImages.add(boy3);

        } else if (currentRound == 4) {
            headerText = getString(net.selvovex.mind.skillz.R.string.success_congrats);
            ruleText = getString(net.selvovex.mind.skillz.R.string.level103_rule_4);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
            maxTime = round4Duration;

            this.targetImages.add(happyBoy1);
            this.targetImages.add(happyBoy1);
            this.targetImages.add(happyBoy1);
            this.targetImages.add(happyBoy2);
            this.targetImages.add(happyBoy2);
            this.targetImages.add(happyBoy2);
            this.targetImages.add(happyBoy3);
            this.targetImages.add(happyBoy3);
            this.targetImages.add(happyBoy3);

            this.distractorImages.add(scaredBoy1);
            this.distractorImages.add(scaredBoy2);
            this.distractorImages.add(scaredBoy3);
            this.distractorImages.add(boy1);
            this.distractorImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy);
            this.distractorImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_girl);
            this.distractorImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_girl);


        } else {
            headerText = getString(net.selvovex.mind.skillz.R.string.success_congrats);
            ruleText = getString(net.selvovex.mind.skillz.R.string.level103_rule_5);
            tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
            maxTime = round5Duration;

            this.targetImages.add(scaredBoy1);
            this.targetImages.add(scaredBoy1);
            this.targetImages.add(scaredBoy1);
            this.targetImages.add(scaredBoy1);
            this.targetImages.add(scaredBoy2);
            this.targetImages.add(scaredBoy2);
            this.targetImages.add(scaredBoy2);
            this.targetImages.add(scaredBoy2);
            this.targetImages.add(scaredBoy3);
            this.targetImages.add(scaredBoy3);
            this.targetImages.add(scaredBoy3);
            this.targetImages.add(scaredBoy3);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_scared_girl);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_scared_girl);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_scared_girl);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_scared_girl);
            this.targetImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_scared_girl);

            this.distractorImages.add(happyBoy1);
            this.distractorImages.add(happyBoy2);
            this.distractorImages.add(happyBoy3);
            this.distractorImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_boy);
            this.distractorImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_sad_girl);
            this.distractorImages.add(net.selvovex.mind.skillz.R.drawable.ic_l66_happy_girl);
        }

        // Reset shared by all rounds: leftover failure text is cleared, the wrong marker hidden,
        // and the answer flags reset so the new round's failure screen does not see the previous
        // answer.
        tapToContinueLabel.setText("");
        tapToContinueText = getString(net.selvovex.mind.skillz.R.string.level33_tap_to_continue);
        roundText = getRoundText();
        failedTextView.setText(null);
        wrongView.setVisibility(View.INVISIBLE);
        showingResult = false;
        timedOut = false;
        selectedAnswer = -1;
    }

    /**
     * Moves a view from its place one parent width to the left over 200 ms, speeding up; with
     * fillAfter false it would snap back, which is why the end listener in showFailedLayout hides
     * it.
     */
    private Animation createSlideOutAnimation() {
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        a.setRepeatCount(0);
        a.setDuration(200L);
        a.setFillAfter(false);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }

    private void setCardsVisibility(int visibility) {
        for (final ImageView imageView : cardViews) {
            imageView.setVisibility(visibility);
        }
    }

    /**
     * Builds the failure text and hands it to the callback; if an answer was submitted and the
     * round did not time out, the format gets both counts, for example correctCount 12 then
     * selectedAnswer 11, and otherwise the time-up text gets only the correct count.
     */
    private void showFailedScreen() {
        try {
            if (!this.isAdded()) return;

            // Cleared first so later taps are handled as ordinary clicks rather than reopening the
            // failure screen.
            showingResult = false;

            if (selectedAnswer >= 0 && !timedOut) {
                headerText = getString(net.selvovex.mind.skillz.R.string.you_failed_upper);
                ruleText = String.format(getString(net.selvovex.mind.skillz.R.string.correct_answer_your_answer_format), correctCount, selectedAnswer);
            } else {
                headerText = getString(net.selvovex.mind.skillz.R.string.time_is_up);
                ruleText = String.format(getString(net.selvovex.mind.skillz.R.string.correct_answer_was), correctCount);
            }

            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment setFailedScreen");
        }
    }

    /**
     * Swaps the answer panel for the failure panel: the answer panel slides out to the left, and
     * only when that ends is it hidden and the failure panel, showing the correct count, slid in
     * from the right; resetBottomLayout undoes this at the next deal.
     */
    private void showFailedLayout() {
        try {
            if (!isAdded()) return;

            bottomLayout.setVisibility(View.VISIBLE);
            Animation slideDown = createSlideOutAnimation();
            slideDown.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailedLayout.setVisibility(View.VISIBLE);
                    failedTextView.setText(String.format(getString(net.selvovex.mind.skillz.R.string.correct_answer_was), correctCount));
                    bottomFailedLayout.startAnimation(createSlideInAnimation());
                }
            });
            bottomLayout.startAnimation(slideDown);

        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment showFailedLayout");
        }
    }

    /**
     * Restarts the round clock at startTicks and ticks every tickInterval ms on a Timer thread,
     * advancing the progress bar; when elapsedTicks reaches maxTime the round ends as a timeout.
     * Any previous Timer is cancelled first so two clocks never advance elapsedTicks together.
     */
    private void startTimer(final int startTicks) {
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // TimerTask.cancel only prevents later runs, so this tick returns at once.
                    if(roundEnded || isStopped) {
                        this.cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // The first run comes at once because the delay is 0, so with maxTime 260 this
                    // fires on the run that raises elapsedTicks to 260, about 259 periods after
                    // start.
                    if (elapsedTicks >= maxTime) {
                        this.cancel();
                        if (!roundEnded) {
                            // Leaves the bar empty with a maximum of 1 once time is up.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                        } else {
                            return;
                        }

                        // The timeout handling changes views, so it is posted to the UI thread;
                        // without an activity there is nothing to update.
                        final Activity activity = getActivity();

                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Checked again on the UI thread because an OK tap may
                                        // have ended the round between the tick and this runnable,
                                        // so only one of the two paths goes on.
                                        if (!roundEnded) {
                                            roundEnded = true;
                                            awaitingAnswer = false;
                                            timedOut = true;
                                            revealTargets();
                                            showFailedLayout();
                                        }

                                    } catch (Throwable t) {
                                        Logger.reportException(t, "runOnUiThread Level20Fragment", true);
                                    }
                                }
                            });
                        } else {
                            this.cancel();
                        }
                    }

                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level20Fragment");
                }
            }
        }, 0, tickInterval);
    }

    private void applyTypeface(TextView tv){
        tv.setTypeface(AppPreferences.font);
    }

    /**
     * Marks the round as ended, brings the wrong marker above the cards, spins every card whose
     * background image resource is one of this round's targets, and then calls showWithBounce;
     * when that ends it posts the tap-to-continue prompt and sets showingResult so the next tap
     * opens the failure screen.
     */
    private void revealTargets() {
        try {
            if(!this.isAdded()) return;

            roundEnded = true;
            wrongView.bringToFront();
            for (final RImageView card : cardViews) {
                // Matching is by membership in targetImages, so duplicate pool entries make no
                // difference here.
                if(card != null && targetImages.contains(card.getBackgroundImageRes())){
                    card.startAnimation(createRotateAnimation());
                }
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;

                        postTapToContinue(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            showingResult = false;
                            return;
                        }
                        showingResult = true;

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception animating Wrong in Level1Fragment");
        }
    }

    private void resetBottomLayout() {
        // GONE rather than INVISIBLE, so the failure panel takes no space while the answer panel
        // is shown.
        bottomFailedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Pausing fails the level once any timer has been created, unless the result is already being
     * shown; a cancelled timer still counts, as the field is not cleared on cancel.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !showingResult) {
            callback.showFailed(getLevelTitle(), getString(net.selvovex.mind.skillz.R.string.failed_level_cannot_be_paused), "", getRoundText());
        }
    }

    /**
     * Inclusive at both ends: randomInt(8, 16) calls nextInt(9), giving 0 to 8, and adding 8 gives
     * 8 to 16; max must not be below min.
     */
    public int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Fewer ticks used means more stars: the five round scores are summed and compared with
     * fractions of the summed budgets. The budgets total 156000 ms, so a total under 70% (about
     * 109200 ms) gives 5 stars, under 75% gives 4, under 85% gives 3, under 92% gives 2, and
     * anything else gives 1. Rounds 1 to 5 must each have a stored score, as a missing entry
     * cannot be unboxed.
     */
    @Override
    public void calculateStars() {
        int maxScoreSum = round1Duration + round2Duration + round3Duration + round4Duration + round5Duration;
        int scoreSum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4) + roundScores.get(5);
        starCount = 1;
        if (scoreSum < maxScoreSum * 0.7) {
            starCount = 5;
        } else if (scoreSum < maxScoreSum * 0.75) {
            starCount = 4;
        } else if (scoreSum < maxScoreSum * 0.85) {
            starCount = 3;
        } else if (scoreSum < maxScoreSum * 0.92) {
            starCount = 2;
        }
    }

    /**
     * tryAgain steps currentRound back one so that setupRound's increment replays the same round;
     * otherwise it goes to 0 and the level restarts at round 1.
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

    /**
     * Sets up the next round and shows its intro; dealing the cards is left to nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Deals the round: every card first gets a random distractor, the card list is shuffled, and
     * the first correctCount cards of the shuffled list are overwritten with random targets. With
     * 12 targets, 12 random grid positions get targets and the other 54 keep distractors. The grid
     * animation then runs with startRoundListener, which starts the clock.
     */
    @Override
    public void nextRound() {
        try {
            resetBottomLayout();
            correctCount = 0;
            setCardsVisibility(View.VISIBLE);
            revealedCards.clear();

            for (ImageView card : cardViews) {
                if(card != null){
                    // Removes the spin that revealTargets left on target cards in the previous
                    // round.
                    card.clearAnimation();
                    // Transparent background replaces the placeholder colour from initViews, so
                    // only the image shows.
                    card.setBackgroundColor(Color.TRANSPARENT);
                    card.setImageResource(this.distractorImages.get(random.nextInt(this.distractorImages.size())));
                }
            }

            this.correctCount = randomInt(8, 16);

            // Shuffling the list and taking its head makes the targets land on distinct cards.
            Collections.shuffle(cardViews);

            for (int i = 0; i < this.correctCount; i++) {
                ImageView card = cardViews.get(i);
                int id = this.targetImages.get(randomInt(0, this.targetImages.size() - 1));
                card.setImageResource(id);
            }

            // Blocks OK taps until the grid animation has finished and the timer is running.
            wrongAnimating = true;
            cardGrid.animate(startRoundListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
        } catch (Throwable e) {
            Logger.logException(e, "nextRound Level103");
        }
    }

    /**
     * Records the current round as passed with 70% of its tick budget, the ratio calculateStars
     * uses as its five-star threshold; a round outside 1 to 5 stores nothing.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null)
                if (currentRound == 1) {
                    roundScores.put(1, (int)(round1Duration * 0.7));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(round2Duration * 0.7));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int)(round3Duration * 0.7));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int)(round4Duration * 0.7));
                } else if (currentRound == 5) {
                    roundScores.put(5, (int)(round5Duration * 0.7));
                }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level103Fragment");
        }
    }

    /**
     * Drops view and callback references and stops the clock; roundEnded is set too, so any later
     * tick returns at once.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (timer != null) timer.cancel();
        wrongView = null;
        cardGrid = null;
        startRoundListener = null;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * While the result is shown, any registered view, the root included, opens the failure screen.
     * Otherwise minus and plus step the entered count: minus never goes below 0, plus has no upper
     * limit, and either resets the field to 0 if its text does not parse.
     */
    @Override
    public void onClick(View v) {
        if (showingResult) {
            showFailedScreen();
        } else{
            int id = v.getId();
            if (id == net.selvovex.mind.skillz.R.id.minus_button) {
                String countText = countTextView.getText().toString();
                try {
                    int newCount = (Integer.parseInt(countText) - 1);
                    if(newCount >= 0){
                        countTextView.setText(String.valueOf(newCount));
                    }
                } catch (Throwable e) {
                    countTextView.setText(String.valueOf(0));
                }
            } else if (v.getId() == net.selvovex.mind.skillz.R.id.plus_button) {
                String countText = countTextView.getText().toString();
                try {
                    int newCount = (Integer.parseInt(countText) + 1);
                    countTextView.setText(String.valueOf(newCount));
                } catch (Throwable e) {
                    countTextView.setText(String.valueOf(0));
                }
            } else if (v.getId() == net.selvovex.mind.skillz.R.id.ok_card_view) {
                // Takes only one answer per round and none before the grid animation has finished.
                if(!awaitingAnswer || wrongAnimating) return;
                awaitingAnswer = false;
                // Stops the clock so elapsedTicks stays at the moment of answering, which becomes
                // the score.
                if(timer != null) timer.cancel();
                try {
                    selectedAnswer = Integer.parseInt(countTextView.getText().toString());
                } catch (Throwable e) {
                    // Unparsable input counts as an answer of 0 and is compared like any other.
                    selectedAnswer = 0;
                }

                boolean isCorrect = selectedAnswer == correctCount;

                if(isCorrect){
                    roundEnded = true;
                    // Fewer elapsed ticks score better in calculateStars.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // startRound advances currentRound, so the next round's intro is shown.
                        startRound();
                    }
                } else {
                    // selectedAnswer stays at 0 or above here, so showFailedScreen shows both the
                    // correct and the given count.
                    revealTargets();
                    showFailedLayout();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and grid are built only on the first call, while rootView is null; later
        // calls reuse them and only reset the progress bar and reapply the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 103;
            totalRounds = 5;
            rootView = inflater.inflate(net.selvovex.mind.skillz.R.layout.fragment_level103, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
