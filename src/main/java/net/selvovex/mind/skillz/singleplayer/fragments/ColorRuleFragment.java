/*
 * Runs a three-stage colour-rule game. Each stage builds all its rounds up front, and each round
 * holds a rule text and three colours. The rounds are shown one at a time on three shuffled cards,
 * and each tap is checked against the card that received the first colour. A Timer counts ticks
 * into the progress bar. The elapsed ticks at the last round become that stage's score, and after
 * the final stage the summed scores set the stars. A wrong tap or running out of time ends the
 * stage, and the next tap opens the failure screen. The order of calls is startRound (setupLevel
 * plus the intro message), then nextRound, then onClick for each answer.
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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class ColorRuleFragment extends BaseLevelFragment implements View.OnClickListener{

    /**
     * onClick compares the ids of these three cards with the id of the tapped view.
     */
    private CardView cardLeft, cardCenter, cardRight;
    /**
     * Rounds are keyed 1 to roundsPerLevel, and setupLevel refills them for each stage.
     */
    private SparseArray<Round> roundsByNumber;
    /**
     * These colours are resolved once, when the class is initialised, and every instance shares
     * them.
     */
    private static final int greyDarkColor = AppUtils.ColorUtils.getColor(R.color.grey_dark_bg);
    private static final int lightGreenColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);
    private static final int redColor = AppUtils.ColorUtils.getColor(R.color.red_bg);
    private static final int purpleColor = AppUtils.ColorUtils.getColor(R.color.purple_bg);
    private static final int blueColor = AppUtils.ColorUtils.getColor(R.color.blue_bg);
    private static final int brownColor = AppUtils.ColorUtils.getColor(R.color.brown_bg);
    /**
     * Entries at the same index, 0 to 5, in buttonColors and buttonNames describe the same button;
     * bindViews fills both tables.
     */
    private SparseArray<Integer> buttonColors;
    private SparseArray<String> buttonNames;
    /**
     * Holds the 1-based number of the round on screen; it is 0 after setupLevel until
     * showNextRound first runs.
     */
    private int currentStep;
    private TextView textView, tapToContinueTextView;
    private Timer countdownTimer;
    /**
     * Limits are given in ticks, so 20000 ms is divided by tickInterval; with a 100 ms tick this
     * would be 200 ticks. calculateStars also uses these limits as the maximum score.
     */
    private final int timeLimitLevel1 = 20000 / tickInterval; // in ticks
    private final int timeLimitLevel2 = 20000 / tickInterval; // in ticks
    private final int timeLimitLevel3 = 20000 / tickInterval; // in ticks
    private int roundsPerLevel;
    /**
     * Blocks taps while cards slide; onClick sets it and the end of the text slide-in clears it.
     */
    private boolean isAnimating;
    /**
     * Becomes true only after the tap-to-continue text has dropped in after a failure; onClick
     * then opens the failure screen.
     */
    private boolean tapToContinueEnabled;
    /**
     * The timer sets this when time runs out, and showFailedScreen uses it to choose the message
     * and then resets it.
     */
    private boolean timeUp;

    /**
     * colors.get(0) is the colour of the button named in the rule and goes on the card stored in
     * selectedCardId; the other two colours are distractors.
     */
    private class Round {
        private boolean isNegative;
        private String rule;
        private List<Integer> colors;
        private int selectedCardId;

        /**
         * selectedCardId stays 0 until showNextRound places the round on the cards.
         */
        public Round(String text, List<Integer> colors, boolean mIsNegative)  {
            this.rule = text;
            this.colors = colors;
            this.isNegative = mIsNegative;
            selectedCardId = 0;
        }
    }

    /**
     * Shuffles the indices 0 to 5 and uses the first three, which are always distinct. The rule
     * names the button at the first index and embeds the colour of the second as hex text. All
     * three colours go into the round, while isNegative is random.
     */
    private Round createMultiRuleRound(int nextRoundNumber) {

         List<Integer> mButtonsShuffled = new ArrayList<>();
         mButtonsShuffled.add(0);
         mButtonsShuffled.add(1);
         mButtonsShuffled.add(2);
         mButtonsShuffled.add(3);
         mButtonsShuffled.add(4);
         mButtonsShuffled.add(5);

         String text;
         Collections.shuffle(mButtonsShuffled);

        boolean isNegative = random.nextBoolean();

        if (isNegative) {
             // Masking with 0xFFFFFF drops the alpha byte, so a colour such as 0xFF112233 is
             // written as "#112233".
             text = String.format(getString(R.string.level5_rule_negative), String.format("#%06X", (0xFFFFFF & buttonColors.get(mButtonsShuffled.get(1)))), buttonNames.get(mButtonsShuffled.get(0)));
        } else {
             text = String.format(getString(R.string.level5_rule), String.format("#%06X", (0xFFFFFF & buttonColors.get(mButtonsShuffled.get(1)))), buttonNames.get(mButtonsShuffled.get(0)));
        }

        // The order here matters, because showNextRound paints colours in list order and records
        // the card that got element 0 as the correct one.
        List<Integer> colorList = new ArrayList<>();
        colorList.add(buttonColors.get(mButtonsShuffled.get(0)));
        colorList.add(buttonColors.get(mButtonsShuffled.get(1)));
        colorList.add(buttonColors.get(mButtonsShuffled.get(2)));
        return new Round(text, colorList, isNegative);
    }

    /**
     * Slides a view in from one parent width to the right to its own place over 250 ms.
     */
    public Animation createSlideInAnimation() {
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);//sets duration for the animation
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(true);// stays in place after the animation ends

        return slide;
    }

    /* Looks up the views and builds the color and name tables of the buttons. */
    private void bindViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);

        cardLeft = rootView.findViewById(R.id.card_left);
        cardLeft.setOnClickListener(this);

        cardCenter = rootView.findViewById(R.id.card_center);
        cardCenter.setOnClickListener(this);

        cardRight = rootView.findViewById(R.id.card_right);
        cardRight.setOnClickListener(this);

        // The tables are created here, so bindViews must run before setupLevel or the round
        // builders.
        roundsByNumber = new SparseArray<>();
        buttonColors = new SparseArray<>(6);
        buttonColors.put(0, greyDarkColor);
        buttonColors.put(1, lightGreenColor);
        buttonColors.put(2, redColor);
        buttonColors.put(3, purpleColor);
        buttonColors.put(4, blueColor);
        buttonColors.put(5, brownColor);

        buttonNames = new SparseArray<>(6);
        buttonNames.put(0, getString(R.string.level5_black_button));
        buttonNames.put(1, getString(R.string.level5_green_button));
        buttonNames.put(2, getString(R.string.level5_red_button));
        buttonNames.put(3, getString(R.string.level5_purple_button));
        buttonNames.put(4, getString(R.string.level5_blue_button));
        buttonNames.put(5, getString(R.string.level5_brown_button));

        // The round builders draw from this shared Random for isNegative.
        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);

        textView = rootView.findViewById(R.id.text_textView);
        if (textView != null)
            textView.setTypeface(AppPreferences.font);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }
    /**
     * Increments currentStep before the lookup, so the first call after setupLevel shows round 1.
     * The cards are shuffled and painted with the round's colours in list order. For example, if
     * the shuffle gives [center, right, left], center gets colors[0] and its id becomes
     * selectedCardId.
     */
    private void showNextRound() {
        currentStep++;

        Round round = roundsByNumber.get(currentStep);

        AppUtils.TextViewUtils.setHtmlText(textView, round.rule);

        List<CardView> buttons = new ArrayList<>();
        buttons.add(cardLeft);
        buttons.add(cardCenter);
        buttons.add(cardRight);
        Collections.shuffle(buttons);

        for (int i = 0; i < 3; i++) {
            buttons.get(i).setCardBackgroundColor(round.colors.get(i));
        }

        round.selectedCardId = buttons.get(0).getId();
    }

    /**
     * Increments currentRound itself, which is why restartRound adjusts currentRound before
     * calling startRound. Stage 1 builds 5 rounds that are all positive. Stages 2 and 3 build 6
     * and 7 rounds that can be negative. Any other stage number leaves the round table empty.
     */
    private void setupLevel() {
        currentRound++;
        currentStep = 0;
        roundsByNumber.clear();
        // Clears the tap-to-continue text left by an earlier failure.
        tapToContinueTextView.setText("");
        if (currentRound == 1) {
            roundsPerLevel = 5;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitLevel1;
            for (int i = 1; i < roundsPerLevel + 1; i++) {
                roundsByNumber.put(i, createLevel1Round(i));
            }
        } else if (currentRound == 2) {
            roundsPerLevel = 6;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitLevel2;
            for (int i = 1; i < roundsPerLevel + 1; i++) {
                roundsByNumber.put(i, createMultiRuleRound(i));
            }
        } else if (currentRound == 3) {
            roundsPerLevel = 7;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitLevel3;
            for (int i = 1; i < roundsPerLevel + 1; i++) {
                roundsByNumber.put(i, createMultiRuleRound(i));
            }
        }
        roundText = getRoundText();

        // Hides the wrong overlay and resets the tap flags so the new stage starts accepting
        // answers.
        wrongView.setVisibility(View.INVISIBLE);
        isAnimating = false;
        tapToContinueEnabled = false;
    }

    /**
     * Slides a view one parent width to the left over 200 ms and keeps it there until the slide-in
     * replaces it.
     */
    private Animation createSlideOutAnimation() {
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setRepeatCount(0);//never repeat the animation
        slide.setDuration(200);//sets duration for the animation
        slide.setFillAfter(true);// stays in place after the animation ends
        slide.setInterpolator(new AccelerateInterpolator());

        return slide;
    }
    /**
     * Chooses the time-up or wrong-choice message from timeUp, and adds level5_failed_down only in
     * stage 2. Resetting timeUp afterwards means a later failure by wrong tap gets the
     * wrong-choice text.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if (timeUp) {
                callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.time_is_up), (currentRound == 2) ? getString(R.string.level5_failed_down) : "", getRoundText(), currentRound);
            } else {
                callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.level17_failed), (currentRound == 2) ? getString(R.string.level5_failed_down) : "", getRoundText(), currentRound);
            }
            timeUp = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * All four views slide out, but only the text's animation has a listener, so showNextRound
     * runs once when it ends. Cards and text then slide in, and isAnimating clears only when the
     * text slide-in ends, which reopens taps.
     */
    private void animateToNextRound() {
        cardLeft.startAnimation(createSlideOutAnimation());
        cardCenter.startAnimation(createSlideOutAnimation());
        cardRight.startAnimation(createSlideOutAnimation());

        Animation slideOutAnimation = createSlideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextRound();
                cardLeft.startAnimation(createSlideInAnimation());
                cardCenter.startAnimation(createSlideInAnimation());
                cardRight.startAnimation(createSlideInAnimation());

                Animation slideInAnimation = createSlideInAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                textView.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        textView.startAnimation(slideOutAnimation);
    }

    /**
     * Takes the starting tick count. Any previous timer is cancelled first so only one counts at a
     * time. Ticks run on the Timer's own thread, with the first at once and then every
     * tickInterval ms.
     */
    private void startTimer(int ticks) {
        isAnimating = false;
        roundEnded = false;
        elapsedTicks = ticks;
        progressBar.setMax(maxTime);
        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops counting once a tap has ended the round or the level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // With maxTime at 200, the 200th tick ends the stage as a failure.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) return;

                    // Resets the bar to empty once time is up.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    // Failure handling runs on the UI thread. roundEnded is checked again because
                    // a tap may have ended the round between the tick and this post. animateWrong
                    // sets roundEnded before timeUp is set, and timeUp is read only on the later
                    // tap.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (roundEnded) return;

                            animateWrong();
                            timeUp = true;
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Sets roundEnded first so that further taps in onClick only go to the failure path. The
     * overlay then bounces in, and after it the tap text drops in over 1500 ms. The tap is enabled
     * only if an activity is still attached.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) return;

            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(tapToContinueTextView);

                        if (getActivity() == null) {
                            tapToContinueEnabled = false;
                        } else {
                            tapToContinueEnabled = true;
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Builds a round like createMultiRuleRound, but isNegative is always false, so stage 1 only
     * asks for the named button.
     */
    private Round createLevel1Round(int nextRoundNumber) {

         List<Integer> mButtonsShuffled = new ArrayList<>();
         mButtonsShuffled.add(0);
         mButtonsShuffled.add(1);
         mButtonsShuffled.add(2);
         mButtonsShuffled.add(3);
         mButtonsShuffled.add(4);
         mButtonsShuffled.add(5);

         String text;
         Collections.shuffle(mButtonsShuffled);

         text = String.format(getString(R.string.level5_rule), String.format("#%06X", (0xFFFFFF & buttonColors.get(mButtonsShuffled.get(1)))), buttonNames.get(mButtonsShuffled.get(0)));

        List<Integer> colorList = new ArrayList<>();
        colorList.add(buttonColors.get(mButtonsShuffled.get(0)));
        colorList.add(buttonColors.get(mButtonsShuffled.get(1)));
        colorList.add(buttonColors.get(mButtonsShuffled.get(2)));
        return new Round(text, colorList, false);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Scores are elapsed ticks, so lower means faster. With each limit at 200, the maximum is 600
     * and the thresholds are 360, 450, 510 and 540. A score of 350 gets 5 stars, 500 gets 3, and
     * 540 or more gets 1.
     */
    @Override
    public void calculateStars() {
        int maxTotalScore =  timeLimitLevel1 + timeLimitLevel2 + timeLimitLevel3;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        
        if (score < maxTotalScore * 0.6) {
            starCount = 5;
        } else if (score < maxTotalScore * 0.75) {
            starCount = 4;
        } else if (score < maxTotalScore * 0.85) {
            starCount = 3;
        } else if (score < maxTotalScore * 0.9) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_improved_skills_already);
        }
        return getBeFasterMessage();
    }

    /**
     * With tryAgain, the decrement offsets setupLevel's increment so the same stage replays;
     * otherwise setting it to 0 restarts at stage 1.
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
        setupLevel();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts the timer from 0 and shows round 1 of the stage. isAnimating is cleared at once, so
     * taps count even during this first slide-in.
     */
    @Override
    public void nextRound() {
        try {
            tapToContinueEnabled = false;

            startTimer(0);

            showNextRound();

            cardLeft.startAnimation(createSlideInAnimation());
            cardCenter.startAnimation(createSlideInAnimation());
            cardRight.startAnimation(createSlideInAnimation());
            textView.startAnimation(createSlideInAnimation());

            isAnimating = false;

        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Stores 67% of the stage limit, so 200 becomes 134. If all three stages get 134, the total of
     * 402 out of 600 gives 4 stars in calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitLevel1 * 0.67));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitLevel2 * 0.67));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitLevel3 * 0.67));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable th) {
                Logger.logException(th, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Setting roundEnded makes any pending tick cancel itself, as well as the timer being
     * cancelled here.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (countdownTimer != null) countdownTimer.cancel();
            countdownTimer = null;
        } catch (Throwable e) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the host as callback only when none is set yet; the Activity overload below does the
     * same.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (callback == null && context instanceof  GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * After a failure, taps only open the failure screen once tapToContinueEnabled is set.
     * rootView also uses this listener, which is why the tapped id is checked against the cards.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            if (roundEnded) {
                if (tapToContinueEnabled) {
                    showFailedScreen();
                }

                return;
            }

            // Ignores taps during the slide animation and blocks new ones until this tap is
            // handled.
            if (isAnimating) return;
            isAnimating = true;

            if (v.getId() == cardLeft.getId() || v.getId() == cardCenter.getId() || cardRight.getId() == v.getId()) {
                // In a negative round any card except the selected one is correct. For example,
                // with center selected, tapping left or right passes.
                boolean isNextRoundNeeded = roundsByNumber.get(currentStep).isNegative ? v.getId() != roundsByNumber.get(currentStep).selectedCardId : v.getId() == roundsByNumber.get(currentStep).selectedCardId;

                if (isNextRoundNeeded) {
                    // After the last round of a stage, the elapsed ticks are saved as that stage's
                    // score. The final stage computes the stars and shows success; an earlier
                    // stage moves straight to the next stage's intro.
                    if (currentStep == roundsPerLevel) {
                        roundEnded = true;
                        countdownTimer.cancel();

                        roundScores.put(currentRound, elapsedTicks);

                    	if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getExtraMessage(), starCount);
                    	} else {
                    	    startRound();
                        }
                    } else {
                        animateToNextRound();
                    }
                } else {
                    // timeUp stays false here, so the failure screen shows the wrong-choice
                    // message.
                    countdownTimer.cancel();
                    animateWrong();
                }
            } else {
                // A tap on the background is not an answer, so taps are reopened.
                isAnimating = false;
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level5Fragment onClick", true);
            // Any error in handling a tap is reported and ends the level on the failure screen.
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is built only once. Later calls reuse it and only reset the progress bar
        // and read the arguments. totalRounds 3 matches the three stages that setupLevel knows.
        if (rootView == null) {
            initScores();
            levelNumber = 5;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level5, container, false);
            rootView.setOnClickListener(this);

            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof  GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
