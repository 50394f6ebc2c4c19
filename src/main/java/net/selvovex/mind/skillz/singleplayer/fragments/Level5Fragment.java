/*
 * Runs a three-round timed level in which each item shows a rule naming one of six colored buttons
 * above four colored cards, and the player taps the card that fits the rule. setupRound fills a
 * keyed set of questions for the round, and showNextItem puts each item on screen and records
 * which card id is correct. onClick judges each tap against that id, then slides to the next item,
 * starts the next round, or fails. A fixed-rate timer counts ticks toward a per-round limit; the
 * ticks a round took become its score, and the three scores set the star count. The flags
 * roundEnded, inputLocked and canContinue are shared by the click handler, the timer thread and
 * the animation listeners, and they decide whether a tap is ignored, judged, or leads to the
 * failure screen.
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
import android.widget.TextView;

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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Taps on all four cards and on the root view arrive at this one onClick. Round counters, tick
 * fields, the progress bar, the callback and score storage are inherited fields.
 */
public class Level5Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Shows the continue prompt once a failure animation has finished; setupRound clears it at the
     * start of each round.
     */
    private TextView tapToContinueTextView;

    /**
     * One item: the rule text, the four card colors and whether the rule is inverted.
     * colors.get(0) is always the color of the button the rule names, which is how showNextItem
     * finds the correct card.
     */
    private class Question {

        private String text;
        private List<Integer> colors;
        private boolean negated;

        /**
         * Id of the card that was given colors.get(0), filled in by showNextItem when the item is
         * shown; it stays zero until then.
         */
        private int selectedCardId;

        public Question(String text, List<Integer> colors, boolean negated) {
            this.text = text;
            this.colors = colors;
            this.negated = negated;
            this.selectedCardId = 0;
        }
    }

    /**
     * The four answer cards. Their order is reshuffled for every item, so a card's id says nothing
     * about the answer until showNextItem has run.
     */
    private CardView cardLeft, cardCenter, cardCenter2, cardRight;

    /**
     * Questions of the current round, keyed from 1 to itemCount. Key 0 is never used because
     * showNextItem increments currentItem before reading.
     */
    private SparseArray<Question> items;
    /**
     * Key of the item on screen; 0 after setupRound means no item has been shown yet.
     */
    private int currentItem;
    /**
     * Items in the current round (5, 8 or 10); a correct tap on this item ends the round.
     */
    private int itemCount;

    /**
     * Only one timer is kept, because startTimer cancels the previous one before creating another.
     */
    private Timer timer;

    /**
     * Becomes true only once the failure animation ends, so a tap during that animation does not
     * skip ahead to the failure screen.
     */
    private boolean canContinue;
    /**
     * Set when the limit runs out, so showFailedScreen can pick the time_is_up message; it is
     * reset after use.
     */
    private boolean timedOut;

    /**
     * Limits in ticks: 20 seconds divided by the tick length, truncated. With a 100 ms tick each
     * limit is 200 ticks. These are instance initializers, so tickInterval must already hold its
     * value when they run.
     */
    private final int timeLimitRound1 = 20 * 1000 / tickInterval;
    private final int timeLimitRound2 = 20 * 1000 / tickInterval;
    private final int timeLimitRound3 = 20 * 1000 / tickInterval;

    /**
     * Blocks further taps from the moment a tap is accepted until the next item has slid in, so
     * one item cannot be answered twice.
     */
    private boolean inputLocked;

    /**
     * Indexes 0 to 5 pair each name here with the color at the same index in buttonColors, and
     * both question builders rely on this pairing.
     */
    private SparseArray<String> buttonNames;
    private SparseArray<Integer> buttonColors;

    /**
     * Resolved once when the class is initialized and shared by every instance.
     */
    private static final int greyBgColor = ColorUtils.getColor(R.color.grey_dark_bg);
    private static final int lightGreenBgColor = ColorUtils.getColor(R.color.light_green_bg);
    private static final int redBgColor = ColorUtils.getColor(R.color.red_bg);
    private static final int purpleBgColor = ColorUtils.getColor(R.color.purple_bg);
    private static final int blueBgColor = ColorUtils.getColor(R.color.blue_bg);
    private static final int brownBgColor = ColorUtils.getColor(R.color.brown_bg);

    private TextView ruleTextView;
    private TextView roundTextView;

    /**
     * Shuffles the six indexes and takes the first four as distinct picks. The rule names button
     * shuffle[0] and receives the color of shuffle[1] as six hex digits with the alpha byte masked
     * off, so an opaque 0xFF336699 becomes #336699. The choices are the colors of picks 0 to 3,
     * with the named button's color first.
     */
    private Question buildColorQuestion(int itemPosition) {

        ArrayList<Integer> shuffle = new ArrayList<>();
        shuffle.add(0);
        shuffle.add(1);
        shuffle.add(2);
        shuffle.add(3);
        shuffle.add(4);
        shuffle.add(5);
        Collections.shuffle(shuffle);

        String rule = String.format(getString(R.string.level5_rule), String.format("#%06X", (0xFFFFFF & buttonColors.get(shuffle.get(1)))),
                buttonNames.get(shuffle.get(0)));

        List<Integer> choices = new ArrayList<>();
        choices.add(buttonColors.get(shuffle.get(0)));
        choices.add(buttonColors.get(shuffle.get(1)));
        choices.add(buttonColors.get(shuffle.get(2)));
        choices.add(buttonColors.get(shuffle.get(3)));

        return new Question(rule, choices, false);
    }

    /**
     * Makes the same picks as buildColorQuestion, but a coin flip chooses the negative rule
     * string. The named color stays first either way, and the flag tells onClick to invert its
     * check.
     */
    private Question buildNegatableQuestion(int itemPosition) {
        ArrayList<Integer> shuffle = new ArrayList<>();
        shuffle.add(0);
        shuffle.add(1);
        shuffle.add(2);
        shuffle.add(3);
        shuffle.add(4);
        shuffle.add(5);
        Collections.shuffle(shuffle);

        boolean negated = random.nextBoolean();

        String rule;

        if (negated)
            rule = String.format(getString(R.string.level5_rule_negative), String.format("#%06X", (0xFFFFFF & buttonColors.get(shuffle.get(1)))),
                    buttonNames.get(shuffle.get(0)));
        else
            rule = String.format(getString(R.string.level5_rule), String.format("#%06X", (0xFFFFFF & buttonColors.get(shuffle.get(1)))),
                    buttonNames.get(shuffle.get(0)));

        List<Integer> choices = new ArrayList<>();
        choices.add(buttonColors.get(shuffle.get(0)));
        choices.add(buttonColors.get(shuffle.get(1)));
        choices.add(buttonColors.get(shuffle.get(2)));
        choices.add(buttonColors.get(shuffle.get(3)));

        return new Question(rule, choices, negated);
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms, slowing at the end;
     * fillAfter holds it in its final place. Each call builds a new animation, so each view gets
     * its own object.
     */
    private Animation createEnterAnimation() {
        Animation slideInInputTextLeft = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideInInputTextLeft.setDuration(250);
        slideInInputTextLeft.setInterpolator(new DecelerateInterpolator());
        slideInInputTextLeft.setFillAfter(true);
        return slideInInputTextLeft;
    }

    /**
     * Looks up the views, wires the cards to onClick and builds the name and color tables. It is
     * called only on the first onCreateView.
     */
    private void bindViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        cardLeft = rootView.findViewById(R.id.card_left);
        cardLeft.setOnClickListener(this);
        cardCenter = rootView.findViewById(R.id.card_center);
        cardCenter.setOnClickListener(this);
        cardCenter2 = rootView.findViewById(R.id.card_center_2);
        cardCenter2.setOnClickListener(this);
        cardRight = rootView.findViewById(R.id.card_right);
        cardRight.setOnClickListener(this);

        items = new SparseArray<>();

        buttonColors = new SparseArray<>(6);
        buttonColors.put(0, greyBgColor);
        buttonColors.put(1, lightGreenBgColor);
        buttonColors.put(2, redBgColor);
        buttonColors.put(3, purpleBgColor);
        buttonColors.put(4, blueBgColor);
        buttonColors.put(5, brownBgColor);

        buttonNames = new SparseArray<>(6);
        buttonNames.put(0, getString(R.string.level5_black_button));
        buttonNames.put(1, getString(R.string.level5_green_button));
        buttonNames.put(2, getString(R.string.level5_red_button));
        buttonNames.put(3, getString(R.string.level5_purple_button));
        buttonNames.put(4, getString(R.string.level5_blue_button));
        buttonNames.put(5, getString(R.string.level5_brown_button));

        // Supplies the negation coin flip used in buildNegatableQuestion.
        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        ruleTextView = rootView.findViewById(R.id.text_textView);
        if (ruleTextView != null) {
            ruleTextView.setTypeface(AppPreferences.font);
        }
        roundTextView = rootView.findViewById(R.id.round_text_view);
        if (roundTextView != null) {
            roundTextView.setTypeface(AppPreferences.font);
        }
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Moves to the next key, updates the counter, shows the rule, then shuffles the four cards and
     * colors them in list order. Whichever card lands first gets colors.get(0), the named button's
     * color, and its id becomes the answer.
     */
    private void showNextItem() {
        currentItem++;

        // The Java literal is a single backslash, so item 2 of 5 reads 2\5.
        roundTextView.setText(currentItem + "\\" + itemCount);

        Question nextQuestion = items.get(currentItem);

        TextViewUtils.setHtmlText(ruleTextView, nextQuestion.text);

        List<CardView> cv = new ArrayList<>();
        cv.add(cardLeft);
        cv.add(cardCenter);
        cv.add(cardCenter2);
        cv.add(cardRight);
        Collections.shuffle(cv);

        for (int i = 0; i < 4; ++i) {
            cv.get(i).setCardBackgroundColor(nextQuestion.colors.get(i));
        }

        nextQuestion.selectedCardId = cv.get(0).getId();
    }

    /**
     * Advances currentRound and refills items; restartRound steps currentRound back, or to 0,
     * before calling this. Round 1 has 5 plain questions, while rounds 2 and 3 have 8 and 10
     * questions that may be negated. The texts set here are what startRound passes to showMessage.
     */
    private void setupRound() {
        currentRound++;

        currentItem = 0;

        items.clear();

        tapToContinueTextView.setText("");

        if (currentRound == 1) {

            itemCount = 5;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound1;

            for (int i = 1; i < itemCount + 1; ++i) {
                items.put(i, buildColorQuestion(i));
            }
        } else if (currentRound == 2) {

            itemCount = 8;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound2;

            for (int i = 1; i < itemCount + 1; ++i) {
                items.put(i, buildNegatableQuestion(i));
            }
        } else if (currentRound == 3) {
            itemCount = 10;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound3;

            for (int i = 1; i < itemCount + 1; ++i) {
                items.put(i, buildNegatableQuestion(i));
            }
        }

        roundText = getRoundText();

        // Hides the wrong marker and resets the tap flags. roundEnded is cleared by startTimer and
        // restartRound instead.
        wrongView.setVisibility(View.INVISIBLE);
        inputLocked = false;
        canContinue = false;
    }

    /**
     * Slides a view out to the left by one parent width over 200 ms, speeding up. fillAfter keeps
     * it off screen until the enter animation replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOutTextView = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slideOutTextView.setRepeatCount(0);
        slideOutTextView.setDuration(200);
        slideOutTextView.setFillAfter(true);
        slideOutTextView.setInterpolator(new AccelerateInterpolator());
        return slideOutTextView;
    }

    /**
     * Reports the failure through the callback with either the time_is_up text or the other
     * failure text; only round 2 adds the extra lower line. timedOut is cleared afterward, so the
     * next failure starts from the non-timeout case.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

            if (timedOut)
                callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.time_is_up), currentRound == 2 ? getString(R.string.level5_failed_down) : "", getRoundText(), currentRound);
            else
                callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level17_failed), currentRound == 2 ? getString(R.string.level5_failed_down) : "", getRoundText(), currentRound);

            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Slides the cards and the rule out. Only the rule's animation has a listener, and all five
     * start together with the same 200 ms, so its end means every view is off screen. At that
     * point the next item is swapped in and everything slides back in. The lock that onClick set
     * is cleared only when the rule's slide-in ends.
     */
    private void animateCardsOutThenNext() {
        cardLeft.startAnimation(createSlideOutAnimation());
        cardCenter.startAnimation(createSlideOutAnimation());
        cardCenter2.startAnimation(createSlideOutAnimation());
        cardRight.startAnimation(createSlideOutAnimation());

        Animation animationSlideout = createSlideOutAnimation();

        animationSlideout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                showNextItem();

                cardLeft.startAnimation(createEnterAnimation());
                cardCenter.startAnimation(createEnterAnimation());
                cardCenter2.startAnimation(createEnterAnimation());
                cardRight.startAnimation(createEnterAnimation());

                Animation animationSlideIn = createEnterAnimation();

                animationSlideIn.setAnimationListener(new Animation.AnimationListener() {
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

                ruleTextView.startAnimation(animationSlideIn);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        ruleTextView.startAnimation(animationSlideout);
    }

    /**
     * Runs a fixed-rate tick on a background Timer thread whose first run comes at once, so the
     * first tick already gives 1. Each tick bumps elapsedTicks and the bar. When the task sees
     * roundEnded or isStopped it cancels itself. On reaching maxTime the bar is emptied and the
     * failure is posted to the UI thread.
     */
    private void startTimer(int startTicks) {
        inputLocked = false;

        roundEnded = false;

        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Cancelling first keeps two tasks from counting the same elapsedTicks.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (roundEnded) {
                        return;
                    }
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    // With no host activity there is no UI thread to post to, so the timeout is
                    // dropped.
                    Activity activity = getActivity();
                    if (activity == null) {
                        this.cancel();
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A correct final tap may have ended the round on the UI thread after
                            // this was posted; the check keeps a finished round from failing.
                            if (roundEnded) {
                                return;
                            }

                            animateWrong();
                            // This is set before any tap can reach showFailedScreen, because
                            // canContinue turns true only when the bounce animation ends.
                            timedOut = true;
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Handles both wrong taps and timeouts. It ends the round and bounces in the wrong marker;
     * when that finishes, the prompt drops in and canContinue lets the next tap open the failure
     * screen through onClick.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }

            // Set first so the timer task stops and later taps go to the roundEnded branch of
            // onClick.
            roundEnded = true;

            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));

                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueTextView);

                        Activity activity = getActivity();
                        if (activity == null) {
                            canContinue = false;
                            return;
                        }
                        canContinue = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable tI) {
            Logger.logException(tI, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Pausing this level counts as a failure: the base handling runs, then the failure message is
     * shown.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Sums the three rounds' ticks against the summed limits. With 200-tick limits the total
        // limit is 600: under 360 ticks gives 5 stars, under 450 gives 4, under 510 gives 3, under
        // 540 gives 2, and anything slower gives 1.
        int totalLimit = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int playerTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (playerTime < 0.60 * totalLimit) {
            starCount = 5;
        } else if (playerTime < 0.75 * totalLimit) {
            starCount = 4;
        } else if (playerTime < 0.85 * totalLimit) {
            starCount = 3;
        } else if (playerTime < 0.90 * totalLimit) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_improved_skills_already);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound increments currentRound, so a tryAgain steps back one to replay the same
            // round. A full restart sets 0 so play begins at round 1.
            if (tryAgain)
                --currentRound;
            else
                currentRound = 0;

            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the round and asks the host to show its intro message; the timer and the first item
     * start in nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Begins play of a prepared round: the timer starts from zero and the first item is shown and
     * slid in. canContinue is cleared so leftover failure state cannot send taps to the failure
     * screen.
     */
    @Override
    public void nextRound() {
        try {
            canContinue = false;
            startTimer(0);
            showNextItem();

            cardLeft.startAnimation(createEnterAnimation());
            cardCenter.startAnimation(createEnterAnimation());
            cardCenter2.startAnimation(createEnterAnimation());
            cardRight.startAnimation(createEnterAnimation());
            ruleTextView.startAnimation(createEnterAnimation());
            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.67));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.67));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.67));
                }
            }
        } catch (Throwable t1) {
            try {
                Logger.logException(t1, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e) {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Drops the views and the callback and stops the timer. roundEnded is also set, so a tick
     * already in progress cancels its own task.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable t) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the host as callback only when none is set, so this overload and the Activity one
     * assign it once even if both run.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * Handles every tap, from the cards and the root view alike. After a failure, taps wait for
     * canContinue and then open the failure screen. Otherwise inputLocked is set at once; on a
     * correct non-final tap it stays set until the next item has slid in.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded())
                return;

            if (roundEnded) {
                if (!canContinue) {
                    return;
                } else {
                    showFailedScreen();
                    return;
                }
            }

            if (inputLocked)
                return;
            inputLocked = true;

            // A tap on the root view or on anything that is not a card just releases the lock.
            if (v.getId() != cardLeft.getId() && v.getId() != cardCenter.getId() && cardRight.getId() != v.getId() && v.getId() != cardCenter2.getId()) {
                inputLocked = false;
                return;
            }

            boolean failed = false;

            // A negated question is answered by any card except the one the rule names
            if (items.get(currentItem).negated) {
                if (v.getId() == items.get(currentItem).selectedCardId)
                    failed = true;
            } else {
                if (v.getId() != items.get(currentItem).selectedCardId)
                    failed = true;
            }

            // Stopping the timer before the failure animation keeps the timeout from also firing.
            if (failed) {
                timer.cancel();
                animateWrong();
            } else {
                // On the last item, the ticks spent become the round's score. After the final
                // round the stars are computed and the success screen is shown; otherwise the next
                // round is set up.
                if (currentItem == itemCount) {
                    roundEnded = true;
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);

                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    animateCardsOutThenNext();
                }
            }
        } catch (Throwable c) {
            // Any error while handling a tap is reported and treated as a failure.
            Logger.reportException(c, "Level5Fragment onClick", true);
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so scores, the level number, the round count and view
        // binding are set only on first creation. The progress bar and the arguments are handled
        // on every call.
        if (rootView == null) {
            initScores();

            levelNumber = 327;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level255, container, false);
            rootView.setOnClickListener(this);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

}
