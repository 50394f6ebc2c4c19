/*
 * Runs a three-stage color-rule level. Each screen shows a sentence naming one color, printed in a
 * different ink, and six cards filled with six distinct colors. startRound builds the stage's
 * screens through initRounds and asks the host to show an intro. nextRound starts the tick timer
 * and shows the first screen, and onClick judges each tap against the current Round's target card.
 * A correct tap slides in the next screen, or on the last screen stores the elapsed ticks and
 * moves on to the next stage or the success screen. A wrong tap or a timeout locks the level, and
 * a later tap opens the fail screen; isLocked, elapsedTicks and currentRound are inherited state,
 * also read by the timer thread.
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

/**
 * Listens to taps on the six cards and on the root view; the root listener lets a tap anywhere
 * open the fail screen once the level is locked.
 */
public class ColorRuleFragment2 extends BaseLevelFragment implements View.OnClickListener{

    /**
     * Values are tick counts: 20 s divided by the timer period. With a 100 ms
     * tick, each round allows 200 ticks.
     */
    private final int round1Limit = 20000 / tickInterval;
    private final int round2Limit = 20000 / tickInterval;
    private final int round3Limit = 20000 / tickInterval;

    /**
     * Screens of the current stage, keyed 1 to roundCount so roundIndex looks them up directly;
     * initRounds rebuilds it for every stage.
     */
    private SparseArray<Round> rounds;

    private CardView cardLeft;
    private CardView cardRight;
    private CardView cardTopLeft;
    private CardView cardTopRight;
    private CardView cardBottomLeft;
    private CardView cardBottomRight;

    /**
     * buttonColors and buttonNames share keys, so key k gives both a color and its name; the round
     * builders draw only keys 0 to 5.
     */
    private SparseArray<Integer> buttonColors;
    private SparseArray<String> buttonNames;

    private TextView ruleView;
    private TextView roundLabel;
    private TextView tapToContinueTextView;

    /**
     * 1-based index of the screen on display; it is 0 after initRounds until showNextRound
     * increments it.
     */
    private int roundIndex;
    /**
     * Screens in the current stage: 5, 8 or 10 for stages 1 to 3.
     */
    private int roundCount;

    /**
     * At most one Timer is kept: startTimer cancels the old one before scheduling, and onRelease
     * cancels it.
     */
    private Timer timer;
    /**
     * Read by onClick while isLocked; set by the end callback in animateWrongAnswer and cleared by
     * initRounds and nextRound.
     */
    private boolean failScreenReady;
    /**
     * Set when time ran out rather than a wrong card being tapped; showFailScreen reads it to pick
     * the message and then clears it.
     */
    private boolean timedOut;
    /**
     * Guards against double taps. onClick sets it on the first tap, and it stays set through the
     * slide transition until the next rule view has slid in.
     */
    private boolean answering;


    private static final int greyDarkColor = AppUtils.ColorUtils.getColor(R.color.grey_dark_bg);
    private static final int lightGreenColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);
    private static final int redColor = AppUtils.ColorUtils.getColor(R.color.red_bg);
    private static final int purpleColor = AppUtils.ColorUtils.getColor(R.color.purple_bg);
    private static final int blueColor = AppUtils.ColorUtils.getColor(R.color.blue_bg);
    private static final int brownColor = AppUtils.ColorUtils.getColor(R.color.brown_bg);
    private static final int orangeColor = AppUtils.ColorUtils.getColor(R.color.orange_bg);
    private static final int greyColor = AppUtils.ColorUtils.getColor(R.color.grey_bg);


    /**
     * Looks up and wires the views and builds the color and name tables. onCreateView calls it
     * only when rootView is first created, so these objects live as long as the view.
     */
    private void findViews() {

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cardLeft = (CardView) rootView.findViewById(R.id.card_left);
        cardLeft.setOnClickListener(this);
        cardBottomLeft = (CardView) rootView.findViewById(R.id.card_bottomLeft);
        cardBottomLeft.setOnClickListener(this);
        cardTopLeft = (CardView) rootView.findViewById(R.id.card_topLeft);
        cardTopLeft.setOnClickListener(this);
        cardBottomRight = (CardView) rootView.findViewById(R.id.card_bottomRight);
        cardBottomRight.setOnClickListener(this);
        cardTopRight = (CardView) rootView.findViewById(R.id.card_topRight);
        cardTopRight.setOnClickListener(this);
        cardRight = (CardView) rootView.findViewById(R.id.card_right);
        cardRight.setOnClickListener(this);

        rounds = new SparseArray<>();

        buttonColors = new SparseArray<>(6);
        buttonColors.put(0, greyDarkColor);
        buttonColors.put(1, lightGreenColor);
        buttonColors.put(2, redColor);
        buttonColors.put(3, purpleColor);
        buttonColors.put(4, blueColor);
        buttonColors.put(5, brownColor);
        buttonColors.put(6, orangeColor);
        buttonColors.put(7, greyColor);

        buttonNames = new SparseArray<>(6);
        buttonNames.put(0, getString(R.string.level5_black_button));
        buttonNames.put(1, getString(R.string.level5_green_button));
        buttonNames.put(2, getString(R.string.level5_red_button));
        buttonNames.put(3, getString(R.string.level5_purple_button));
        buttonNames.put(4, getString(R.string.level5_blue_button));
        buttonNames.put(5, getString(R.string.level5_brown_button));

        // Used only for rule polarity in createRuleRound; card and color order come from
        // Collections.shuffle's own source.
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        ruleView = (TextView) rootView.findViewById(R.id.text_textView);
        if (ruleView != null)
            ruleView.setTypeface(AppPreferences.font);
        roundLabel = (TextView) rootView.findViewById(R.id.round_text_view);
        if (roundLabel != null)
            roundLabel.setTypeface(AppPreferences.font);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null)
            tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Advances to the next screen and shows its rule. The six cards are shuffled and card i gets
     * colors[i], so whichever card lands first receives colors[0], the color the sentence names.
     */
    private void showNextRound(){
        roundIndex++;
        // Uses a backslash separator, e.g. "3\5" on the third of five screens.
        roundLabel.setText(roundIndex +"\\" + roundCount);

        // The first call after initRounds reads key 1, because roundIndex was reset to 0 and has
        // just been incremented.
        Round round = rounds.get(roundIndex);
        AppUtils.TextViewUtils.setHtmlText(ruleView, round.text);

        List<CardView> cards = new ArrayList<>();
        cards.add(cardLeft);
        cards.add(cardBottomLeft);
        cards.add(cardBottomRight);
        cards.add(cardTopLeft);
        cards.add(cardTopRight);
        cards.add(cardRight);

        // Shuffling the cards while the color list keeps its order randomises which position holds
        // the target.
        Collections.shuffle(cards);

        for (int i = 0; i < 6; i++) {
            cards.get(i).setCardBackgroundColor(round.colors.get(i));
        }

        // The target is recorded only here because card placement is chosen at display time;
        // onClick compares tapped ids to it.
        round.targetId = cards.get(0).getId();
    }

    /**
     * Moves to the next stage and prepares its screens and texts. restartRound lowers currentRound
     * beforehand, so the increment here replays the same stage or, from 0, starts at stage 1.
     */
    private void initRounds(){
        currentRound++;
        roundIndex = 0;
        rounds.clear();
        tapToContinueTextView.setText("");

        // Stage 1 uses only positive rules; stages 2 and 3 build mixed rules through
        // createRuleRound.
        if (currentRound == 1){
            roundCount = 5;

            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round1Limit;

            // Keys run from 1 to roundCount inclusive, matching roundIndex after each increment.
            for (int i = 1; i< roundCount+1; i++) {
                rounds.put(i, createColorRound(i));
            }
        }
        else if (currentRound == 2){
            roundCount = 8;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round2Limit;

            for (int i = 1; i< roundCount+1; i++) {
                rounds.put(i, createRuleRound(i));
            }
        }
        else if (currentRound == 3){
            roundCount = 10;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = round3Limit;

            for (int i = 1; i<roundCount+1; i++) {
                rounds.put(i, createRuleRound(i));
            }
        }

        // answering and failScreenReady are cleared so taps from the previous attempt do not carry
        // over.
        roundText = getRoundText();

        // Hides the wrong-answer marker left over from a failed attempt.
        wrongView.setVisibility(View.INVISIBLE);
        answering = false;
        failScreenReady = false;
    }

    /**
     * Builds one screen of stage 2 or 3. A shuffled list of keys 0 to 5 picks the named color at
     * position 0 and the sentence's ink color at position 1, and a coin flip chooses a positive or
     * negative sentence.
     */
    private Round createRuleRound(int i){
        List<Integer> indexes = new ArrayList<>();
        indexes.add(Integer.valueOf(0));
        indexes.add(Integer.valueOf(1));
        indexes.add(Integer.valueOf(2));
        indexes.add(Integer.valueOf(3));
        indexes.add(Integer.valueOf(4));
        indexes.add(Integer.valueOf(5));
        Collections.shuffle(indexes);

        // A negative rule flips the scoring in onClick.
        boolean negative = random.nextBoolean();
        // The low 24 bits of the ARGB int form an HTML color, e.g. 0xFF123456 becomes #123456,
        // which setHtmlText can render. Positions 0 and 1 hold different keys, so the ink differs
        // from the named color.
        String ruleText = negative ?
                String.format(getString(R.string.level5_rule_negative),
                        String.format("#%06X", (0xFFFFFF & buttonColors.get(indexes.get(1)))),
                        buttonNames.get(indexes.get(0))) :
                String.format(getString(R.string.level5_rule),
                        String.format("#%06X", (0xFFFFFF & buttonColors.get(indexes.get(1)))),
                        buttonNames.get(indexes.get(0)));

        // colors[0] is the named color and colors[1] the ink color. All six keys appear once, so
        // each card gets a different color and exactly one card matches the name.
        List<Integer> colors = new ArrayList<>();
        colors.add(buttonColors.get(indexes.get(0)));
        colors.add(buttonColors.get(indexes.get(1)));
        colors.add(buttonColors.get(indexes.get(2)));
        colors.add(buttonColors.get(indexes.get(3)));
        colors.add(buttonColors.get(indexes.get(4)));
        colors.add(buttonColors.get(indexes.get(5)));
        return new Round(ruleText, colors, negative);
    }

    /**
     * Same as createRuleRound, but only the positive sentence is used, which makes the first stage
     * easier.
     */
    private Round createColorRound(int i){
        List<Integer> indexes = new ArrayList<>();
        indexes.add(Integer.valueOf(0));
        indexes.add(Integer.valueOf(1));
        indexes.add(Integer.valueOf(2));
        indexes.add(Integer.valueOf(3));
        indexes.add(Integer.valueOf(4));
        indexes.add(Integer.valueOf(5));
        Collections.shuffle(indexes);

        String ruleText =
                String.format(getString(R.string.level5_rule),
                        String.format("#%06X", (0xFFFFFF & buttonColors.get(indexes.get(1)))),
                        buttonNames.get(indexes.get(0)));
        List<Integer> colors = new ArrayList<>();
        colors.add(buttonColors.get(indexes.get(0)));
        colors.add(buttonColors.get(indexes.get(1)));
        colors.add(buttonColors.get(indexes.get(2)));
        colors.add(buttonColors.get(indexes.get(3)));
        colors.add(buttonColors.get(indexes.get(4)));
        colors.add(buttonColors.get(indexes.get(5)));
        return new Round(ruleText, colors, false);
    }

    /**
     * tryAgain replays the stage that failed; otherwise currentRound 0 makes initRounds start
     * again at stage 1. The level is unlocked before startRound so it does not stay in the failed
     * state.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            isLocked = false;
            startRound();
        }catch (Throwable e){Logger.logException(e, "Exception in initForTryAgain:");}
    }

    /**
     * Scores the level from the total ticks stored per stage against the sum of the three limits.
     * With 200-tick limits the sum is 600: under 360 ticks gives 5 stars, under 450 gives 4, under
     * 510 gives 3, under 540 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        // This local sum hides the maxTime field, which holds only the current stage's limit.
        int maxTime = round1Limit + round2Limit + round3Limit;
        // Needs a score for each of the three stages; onClick calls this method only after storing
        // the last stage's score.
        int timeSpent = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (timeSpent < 0.6 * maxTime)
            starCount = 5;
        else if (timeSpent < 0.75 * maxTime)
            starCount = 4;
        else if (timeSpent < 0.85 * maxTime)
            starCount = 3;
        else if (timeSpent < 0.9 * maxTime)
            starCount = 2;
    }

    /**
     * Five stars earn the praise message; any lower count gets the hint to be faster.
     */
    @Override
    public String getExtraMessage() {
        if (this.starCount == 5)
            return getString(R.string.you_improved_skills_already);
        else
            return getBeFasterMessage();
    }

    /**
     * Prepares the next stage, then has the host show its intro. The timer is not started here;
     * that happens in nextRound.
     */
    @Override
    public void startRound() {
        initRounds();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Detaches the host and stops timing. isLocked also makes a task that is still running on the
     * timer thread cancel itself at its check.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        try {
            isLocked = true;
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable e) {
        }
    }

    /**
     * Records the current stage as passed at 67% of its limit, e.g. (int)(200 * 0.67) = 134 ticks.
     * Three such scores total 402 of 600, which calculateStars rates at 4 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (this.currentRound == 1)
                    roundScores.put(1, (int) (round1Limit * 0.67));
                else if (this.currentRound == 2)
                    roundScores.put(2, (int) (round2Limit * 0.67));
                else if (this.currentRound == 3)
                    roundScores.put(3, (int) (round3Limit * 0.67));
            }
        }
        catch (Throwable e){
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            }
            catch (Throwable e1){
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");}
        }
    }

    /**
     * Reports the level as failed after a blocked pause, with an empty rules line.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        String failedText = getString(R.string.you_failed_upper);
        String timeText = getString(R.string.failed_level_cannot_be_paused);
        String rulesText = "";
        callback.showFailed(
                failedText,
                timeText,
                rulesText,
                getRoundText());
    }

    /**
     * Starts timing from zero and slides in the first screen of a stage; answering is cleared so
     * the first tap counts.
     */
    @Override
    public void nextRound(){
        try {
            failScreenReady = false;
            startTimer(0);

            showNextRound();

            cardLeft.startAnimation(createEnterAnimation());
            cardBottomLeft.startAnimation(createEnterAnimation());
            cardTopLeft.startAnimation(createEnterAnimation());
            cardBottomRight.startAnimation(createEnterAnimation());
            cardTopRight.startAnimation(createEnterAnimation());
            cardRight.startAnimation(createEnterAnimation());

            ruleView.startAnimation(createEnterAnimation());
            answering = false;
        }catch (Throwable e)
        {Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);}
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * The lock sends further taps to the fail branch of onClick. failScreenReady becomes true only
     * when the bounce ends, so taps during the animation do nothing.
     */
    private void animateWrongAnswer(){
        try {
            // Skips the whole sequence if the fragment is no longer attached, since getString
            // needs an attached fragment.
            if (!isAdded()) return;

            isLocked = true;
            // Raised so the marker is drawn above the cards.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500L);
                        builder.playOn(tapToContinueTextView);
                        // If the activity went away during the bounce, the fail screen stays
                        // disabled.
                        if (getActivity() == null) {
                            failScreenReady = false;
                            return;
                        }
                        failScreenReady = true;
                    }catch (Throwable e){
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e){Logger.logException(e, "Exception in animatingWrong in Level5Fragment");}
    }

    /**
     * Counts ticks on the java.util.Timer background thread from startTime up to maxTime and
     * updates the bar each tick; reaching the limit is treated like a wrong answer.
     */
    private void startTimer(final int startTime) {
        answering = false;
        isLocked = false;

        elapsedTicks = startTime;

        progressBar.setMax(maxTime);
        // Cancelling first keeps a single timer counting; two timers would advance elapsedTicks
        // twice per period.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // Runs with period tickInterval and no initial delay, so the first tick runs at once and
        // elapsedTicks reaches 1 straight away.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A lock from an answer, a wrong tap or release, or a stopped level, ends the task
                // from inside.
                if (isLocked || isStopped) {
                    cancel();
                    return;
                }
                ++elapsedTicks;
                progressBar.setProgress(elapsedTicks);
                // With maxTime 200, the 200th tick ends the stage as a timeout.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // Checked again because a tap on the UI thread may have locked the level since
                    // the first check.
                    if (isLocked)
                        return;
                    // Empties the bar by shrinking its range and setting progress back to 0.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    // animateWrongAnswer touches views, so it is posted to the UI thread, where
                    // isLocked is checked once more in case the player answered meanwhile.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isLocked) {
                                animateWrongAnswer();
                                // Set in the same UI-thread task, before any later tap can reach
                                // showFailScreen, which picks the timeout message from it.
                                timedOut = true;
                            }
                        }
                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms while decelerating;
     * fillAfter keeps it at its final place.
     */
    private Animation createEnterAnimation(){
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,1f ,Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);

        return anim;
    }

    /**
     * Slides a view out by one parent width to the left over 200 ms. fillAfter keeps it off-screen
     * until the enter animation replaces it, so the recoloring in showNextRound is not seen.
     */
    private Animation createSlideOutAnimation(){
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());

        return anim;
    }

    /**
     * Transition after a correct tap that is not the last: everything slides out, the next screen
     * is set up while off-screen, and everything slides back in. Only the rule view carries
     * listeners; the cards use the same durations, so they move in step.
     */
    private void animateRoundOut(){

        cardLeft.startAnimation(createSlideOutAnimation());
        cardBottomRight.startAnimation(createSlideOutAnimation());
        cardBottomLeft.startAnimation(createSlideOutAnimation());
        cardTopRight.startAnimation(createSlideOutAnimation());
        cardTopLeft.startAnimation(createSlideOutAnimation());
        cardRight.startAnimation(createSlideOutAnimation());

        Animation ruleAnimation = createSlideOutAnimation();
        ruleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Recoloring happens here, while the cards are off-screen.
                showNextRound();
                cardLeft.startAnimation(createEnterAnimation());
                cardBottomRight.startAnimation(createEnterAnimation());
                cardBottomLeft.startAnimation(createEnterAnimation());
                cardTopRight.startAnimation(createEnterAnimation());
                cardTopLeft.startAnimation(createEnterAnimation());
                cardRight.startAnimation(createEnterAnimation());

                Animation ruleSlideInAnimation = createEnterAnimation();
                ruleSlideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taps are accepted again only once the new rule is fully visible; until
                        // then onClick returns on answering.
                        answering = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                ruleView.startAnimation(ruleSlideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        ruleView.startAnimation(ruleAnimation);
    }

    /**
     * Asks the host for the fail screen with either a timeout or a wrong-tap message. Stage 2 adds
     * an extra line, and the other stages send an empty one.
     */
    private void showFailScreen() {
        try {
            if (!isAdded()) return;
            String rulesText = "";
            if (timedOut) {
                callback.showFailedScreen(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        currentRound == 2 ? getString(R.string.level5_failed_down) : rulesText,
                        getRoundText(),
                        currentRound);
            } else {

                callback.showFailedScreen(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level17_failed),
                        currentRound == 2 ? getString(R.string.level5_failed_down) : rulesText,
                        getRoundText(),
                        currentRound);
            }
            // Cleared so a later wrong tap is not reported as a timeout.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Judges a tap. While locked, a tap only opens the fail screen once the bounce is over;
     * otherwise the first tap on a card is scored and later ones are ignored until the next screen
     * is ready.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;
            if (isLocked) {
                if (failScreenReady)
                    showFailScreen();
                return;
            }

            if (answering) return;
            answering = true;

            // Taps on anything other than the six cards, such as the root view, release the
            // answering guard and are ignored.
            if (view.getId() != cardLeft.getId()
                    && view.getId() != cardBottomLeft.getId()
                    && cardRight.getId() != view.getId()
                    && view.getId() != cardBottomRight.getId()
                    && view.getId() != cardTopLeft.getId()
                    && view.getId() != cardTopRight.getId()) {
                answering = false;
                return;
            }
            // a negative rule accepts every card except the described one
            boolean correctAnswer = rounds.get(roundIndex).negative
                    ? view.getId() != rounds.get(roundIndex).targetId
                    : view.getId() == rounds.get(roundIndex).targetId;

            if (correctAnswer) {
                // On the stage's last screen the timer stops and the elapsed ticks become the
                // stage score, e.g. a stage finished on tick 150 stores 150.
                if (roundIndex == roundCount){
                    timer.cancel();
                    isLocked = true;
                    roundScores.put(currentRound, elapsedTicks);
                    // After the last stage the stars are computed from all three scores. Otherwise
                    // startRound sets up the next stage and shows its intro, and isLocked stays
                    // set until startTimer in nextRound clears it.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        startRound();
                    }
                }
                else {
                    animateRoundOut();
                }
            } else {
                // The timer stops so it cannot also fire a timeout on top of the wrong-answer
                // animation.
                timer.cancel();
                animateWrongAnswer();
            }
        } catch (Throwable e) {
            // Any exception while judging a tap ends the attempt as a failure.
            Logger.reportException(e, "Level5Fragment onClick", true);
            showFailScreen();
        }

    }

    /**
     * One screen: its rule sentence, six colors in card order with the named color at colors[0],
     * the rule polarity, and the id of the card showing the named color.
     */
    private class Round{
        private String text;
        private List<Integer> colors;
        private boolean negative;
        private int targetId;

        public Round(String text, List<Integer> colors, boolean negative) {
            this.text = text;
            this.colors = colors;
            this.negative = negative;
            // Stays 0 until showNextRound assigns the chosen card's id.
            targetId = 0;
        }
    }

    /**
     * The root view is inflated and wired once and reused when the view is requested again; scores
     * and level data are also set up only on that first pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 372;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level372, container, false);
            rootView.setOnClickListener(this);
            findViews();
        }
        // Runs on every call, so a reused view starts with an empty, visible bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Both onAttach overloads take the host as GameCallback only if none is set yet, so whichever
     * runs first wins and the other does not replace it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null)
            if (activity instanceof GameCallback)
                callback = (GameCallback) activity;
    }

    /**
     * Works like the Activity overload; a host that is not a GameCallback leaves callback null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null)
            if (context instanceof GameCallback)
                callback = (GameCallback) context;
    }
}
