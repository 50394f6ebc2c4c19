/*
 * Runs a three-round level in which a picture is shown and the player taps one of three cards to
 * pick the answer tied to it. onCreateView builds the views and each round's pool of choices once;
 * startRound calls setupRound to advance and shuffle the round, then asks the callback to show its
 * message, and nextRound starts the timer and shows the first choice. onClick compares the tapped
 * card's id with the current choice and either slides in the next choice, records the elapsed
 * ticks for the round, or reveals the answer through animateWrong. A fixed-rate Timer fills the
 * progress bar and, when it reaches the round's limit, also ends in animateWrong. Shared flags
 * roundEnded, inputLocked and canContinue decide which taps and timer ticks still have any effect.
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level123Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Round limits are counted in timer ticks, using integer division by the base class tick
     * length; with a 100 ms tick round 1 allows 150 ticks, round 2 250 and round 3 450.
     */
    private final int round1Time = 15000 / tickInterval;
    private final int round2Time = 25000 / tickInterval;
    private final int round3Time = 45000 / tickInterval;


    private CardView oneCard;
    private CardView twoCard;
    private CardView threeCard;
    /**
     * Shuffled copy of the active round's pool; choiceIndex points into it and starts at -1 so the
     * first showNextChoice lands on index 0.
     */
    private List<RoundChoice> currentChoices;
    private int choicesPerRound;
    private int choiceIndex;
    private AppCompatImageView levelImage;
    private AppCompatImageView brainImage;
    private Timer timer;
    /**
     * Set only once the wrong-answer bounce has finished, so the tap that opens the failure screen
     * cannot come before the answer is revealed.
     */
    private boolean canContinue;
    private TextView roundCounter;
    /**
     * Picks the time-up message over the rule message in showFailedScreen and is cleared after
     * use.
     */
    private boolean timedOut;

    private List<RoundChoice> round1Choices;
    private List<RoundChoice> round2Choices;
    private List<RoundChoice> round3Choices;

    /**
     * Set by each accepted card tap and cleared when the next picture has slid in or a round or
     * timer starts, so taps made during the slide are dropped.
     */
    private boolean inputLocked;

    /**
     * Colours are resolved once, when the class is loaded, and reused for every card.
     */
    private static final int redDarkColor = AppUtils.ColorUtils.getColor(R.color.red_dark);
    private static final int lightGreenColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);
    private static final int accentColor = AppUtils.ColorUtils.getColor(R.color.colorAccent);

    /**
     * One picture to classify: imageRes is shown while guessing, infoImageRes replaces it when the
     * answer is revealed, and cardViewId is the view id of the card that counts as correct.
     */
    private class RoundChoice{

        private int imageRes;
        private int infoImageRes;
        private int cardViewId;

        public RoundChoice(int imageRes, int infoImageRes, int cardViewId) {
            this.imageRes = imageRes;
            this.infoImageRes = infoImageRes;
            this.cardViewId = cardViewId;
        }
    }

    /**
     * Chooses between the time-up text and the rule text using timedOut, and does nothing if the
     * fragment is no longer attached.
     */
    private void showFailedScreen(){
        try{
            if(!isAdded()) return;

            if(timedOut){
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            }
            else{
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level88_failed), "", getRoundText());
            }
            timedOut = false;
        }
        catch(Throwable t){
            Logger.logException(t, "Level123Fragment setFailedScreen");
        }
    }

    /**
     * Slides the view in from one of its own widths to the right over 250 ms; fillAfter keeps it
     * at its resting place afterwards.
     */
    private Animation createEnterAnimation(){
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Slides the view out to the left by one of its own widths over 200 ms, holding the end
     * position until the next animation replaces it.
     */
    private Animation createSlideOutAnimation(){
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    /**
     * Only levelImage's slide-out has a listener, so the picture swap and both slide-ins start
     * from its end; brainImage uses the same durations and moves in step. inputLocked is released
     * only when levelImage's slide-in ends, which keeps a second tap from skipping a choice
     * mid-slide.
     */
    private void animateNextChoice(){
        if(!isAdded()) return;

        Animation outAnimation = createSlideOutAnimation();
        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {


            }

            @Override
            public void onAnimationEnd(Animation animation) {

                showNextChoice();
                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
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
                levelImage.startAnimation(slideInAnimation);
                brainImage.startAnimation(createEnterAnimation());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        levelImage.startAnimation(outAnimation);
        brainImage.startAnimation(createSlideOutAnimation());
    }

    /**
     * Advances to the next choice, shows its picture and a one-based counter, e.g. choiceIndex 0
     * gives "1 \ 3". After 300 ms, which is past the 250 ms slide-in that this would otherwise
     * replace, it starts an endless reversing fade that gets fainter and faster each round: 0.9 to
     * 0.1 over 3000 ms in round 1, 0.7 to 0.04 over 2500 ms in round 2, and 0.55 to 0.02 over 1400
     * ms otherwise.
     */
    private void showNextChoice(){
        choiceIndex++;

        // Callers advance only while choiceIndex + 1 is below choicesPerRound, so with three shown
        // out of four the index stays within the list.
        RoundChoice currentChoice = currentChoices.get(choiceIndex);

        levelImage.setImageResource(currentChoice.imageRes);
        roundCounter.setText(choiceIndex + 1 + " \\ " + choicesPerRound);

        roundCounter.postDelayed(new Runnable() {
            @Override
            public void run() {
                try{

                    if(currentRound == 1){
                        AlphaAnimation animation = new AlphaAnimation(0.9f, 0.1f);
                        animation.setDuration(3000);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setInterpolator(new BounceInterpolator());
                        levelImage.startAnimation(animation);
                    }
                    else  if(currentRound == 2){
                        AlphaAnimation animation = new AlphaAnimation(0.7f, 0.04f);
                        animation.setDuration(2500);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setInterpolator(new BounceInterpolator());
                        levelImage.startAnimation(animation);
                    }
                    else  {
                        AlphaAnimation animation = new AlphaAnimation(0.55f, 0.02f);
                        animation.setDuration(1400);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setInterpolator(new BounceInterpolator());
                        levelImage.startAnimation(animation);
                    }
                }
                catch(Throwable t){
                }
            }
        }, 300);
    }

    /**
     * Looks up every view once, wires the three cards to onClick and fills the fixed pools for all
     * three rounds; it runs only when the root view is first inflated.
     */
    private void bindViews() {

        brainImage = (AppCompatImageView) rootView.findViewById(R.id.brainImage);

        levelImage = (AppCompatImageView) rootView.findViewById(R.id.imageView);

        wrongView = (ImageView)rootView.findViewById(R.id.viewWrong);
        oneCard = (CardView) rootView.findViewById(R.id.one_cardView);
        oneCard.setOnClickListener(this);
        twoCard = (CardView) rootView.findViewById(R.id.two_cardView);
        twoCard.setOnClickListener(this);
        threeCard = (CardView) rootView.findViewById(R.id.three_cardView);
        threeCard.setOnClickListener(this);



        // Created once and refilled by setupRound, so the same list object is reused across rounds
        // and restarts.
        currentChoices = new ArrayList<>();

        AppUtils.TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.one_textView));
        AppUtils.TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.two_textView));
        AppUtils.TextViewUtils.applyAppTypeface((TextView) rootView.findViewById(R.id.three_textView));

        random = new Random();



        progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        if(tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);

        roundCounter = (TextView)rootView.findViewById(R.id.currentItem_textView);
        roundCounter.setTypeface(AppPreferences.font);

        round1Choices = new ArrayList<>();
        // Each pool holds four choices; the third argument names the card that wins for that
        // picture.
        round1Choices.add(new RoundChoice(R.drawable.ic_level125_round1_1_win_3, R.drawable.ic_level125_round1_1_win_3_info, R.id.three_cardView));
        round1Choices.add(new RoundChoice(R.drawable.ic_level125_round1_2_win_3, R.drawable.ic_level125_round1_2_win_3_info, R.id.three_cardView));
        round1Choices.add(new RoundChoice(R.drawable.ic_level125_round1_3_win_2, R.drawable.ic_level125_round1_3_win_2_info, R.id.two_cardView));
        round1Choices.add(new RoundChoice(R.drawable.ic_level125_round1_4_win_1, R.drawable.ic_level125_round1_4_win_1_info, R.id.one_cardView));

        round2Choices = new ArrayList<>();

        round2Choices.add(new RoundChoice(R.drawable.ic_level125_round2_1_win_3, R.drawable.ic_level125_round2_1_win_3_info, R.id.three_cardView));
        round2Choices.add(new RoundChoice(R.drawable.ic_level125_round2_2_win_1, R.drawable.ic_level125_round2_2_win_1_info, R.id.one_cardView));
        round2Choices.add(new RoundChoice(R.drawable.ic_level125_round2_3_win_3, R.drawable.ic_level125_round2_3_win_3_info, R.id.three_cardView));
        round2Choices.add(new RoundChoice(R.drawable.ic_level125_round2_4_win_1, R.drawable.ic_level125_round2_4_win_1_info, R.id.one_cardView));

        round3Choices = new ArrayList<>();

        round3Choices.add(new RoundChoice(R.drawable.ic_level125_round3_1_win_3, R.drawable.ic_level125_round3_1_win_3_info, R.id.three_cardView));
        round3Choices.add(new RoundChoice(R.drawable.ic_level125_round3_2_win_2, R.drawable.ic_level125_round3_2_win_2_info, R.id.two_cardView));
        round3Choices.add(new RoundChoice(R.drawable.ic_level125_round3_3_win_3, R.drawable.ic_level125_round3_3_win_3_info, R.id.three_cardView));
        round3Choices.add(new RoundChoice(R.drawable.ic_level125_round3_4_win_1, R.drawable.ic_level125_round3_4_win_1_info, R.id.one_cardView));

    }

    /**
     * Increments currentRound, so callers set it to one below the round they want, then loads that
     * round's texts, time limit and choices. Clearing the picture's animation first stops the
     * previous round's fade.
     */
    private void setupRound(){
        levelImage.clearAnimation();

        currentRound++;
        choiceIndex = -1;



        currentChoices.clear();

        tapToContinueView.setVisibility(View.INVISIBLE);
        if(currentRound == 1){
            choicesPerRound = 3;
            headerText = getLevelTitle();

            ruleText =  getString(R.string.level88_rule);
            tapToContinueText =  getString(R.string.level33_tap_to_continue);
            maxTime = round1Time;
            currentChoices.addAll(round1Choices);
        }
        else if(currentRound == 2) {
            choicesPerRound = 3;
            headerText = getString(R.string.success_congrats);

            ruleText =  getString(R.string.level88_rule);
            tapToContinueText =  getString(R.string.level33_tap_to_continue);
            maxTime = round2Time;
            currentChoices.addAll(round2Choices);

        }
        else if(currentRound == 3){
            choicesPerRound = 3;
            headerText = getString(R.string.success_congrats);

            ruleText =  getString(R.string.level88_rule_2);
            tapToContinueText =  getString(R.string.level33_tap_to_continue);
            maxTime = round3Time;
            currentChoices.addAll(round3Choices);
        }

        // With four choices in each pool and three shown per round, shuffling both changes the
        // order and leaves one random choice out each time.
        Collections.shuffle(currentChoices);

        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);

        inputLocked = false;
        canContinue = false;
    }

    /**
     * Resumes a running round from the saved elapsedTicks instead of from zero, so a pause does
     * not give the player extra time.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (!roundEnded) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Cancels any earlier Timer so only one task ticks, then counts ticks on the Timer's
     * background thread, each tick adding one to elapsedTicks and to the progress bar. On reaching
     * maxTime, e.g. 150 ticks for round 1 at 100 ms, the task stops itself and hands the time-out
     * to the UI thread.
     */
    private void startTimer(int elapsedTicks) {
        inputLocked = false;
        roundEnded = false;
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded is set by a finished round, a wrong tap or release, and isStopped by
                // a stopped level; either makes the task cancel itself on its next run.
                if(roundEnded || isStopped){
                    cancel();
                    return;
                }

                progressBar.setProgress(++Level123Fragment.this.elapsedTicks);
                if (Level123Fragment.this.elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {

                        // Leaves the bar empty once time has run out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        // Without an activity there is no UI thread to post to, so the time-out is
                        // dropped.
                        if(activity == null){
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread because a tap may have ended the
                                // round between the last tick and this runnable.
                                if (!roundEnded){
                                    animateWrong();
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round, marks the correct card green and swaps in the picture's info image; after
     * the bounce, the tap-to-continue hint is posted and canContinue lets the next tap open the
     * failure screen. Reached from both a wrong tap and a time-out.
     */
    private void animateWrong(){
        try{
            if(!isAdded()) return;


            roundEnded = true;
            wrongView.bringToFront();

            // Any id other than the first two cards falls through to the third card.
            if(currentChoices.get(choiceIndex).cardViewId == R.id.one_cardView){
                oneCard.setCardBackgroundColor(lightGreenColor);
            }
            else if(currentChoices.get(choiceIndex).cardViewId == R.id.two_cardView){
                twoCard.setCardBackgroundColor(lightGreenColor);
            }
            else{
                threeCard.setCardBackgroundColor(lightGreenColor);
            }

            levelImage.clearAnimation();
            levelImage.setImageResource(currentChoices.get(choiceIndex).infoImageRes);

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try{
                        if(!isAdded()) return;
                        postTapToContinue(0);
                        canContinue = true;
                    }
                    catch(Throwable throwable){
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }

                }
            });
        }
        catch(Throwable t){
            Logger.logException(t, "LevelFragment animateWrong");
        }
    }

    @Override
    public void calculateStars() {

        // roundScores holds the elapsed ticks of each round, so lower is better, and all three
        // rounds must be recorded before this runs. With a 100 ms tick the total is 850: 595 or under
        // gives five stars, under 663 four, under 722.5 three, under 782 two, otherwise one.
        int maxTimeAll = round1Time + round2Time + round3Time;

        // All three entries must be present, since a missing round would fail when unboxed.
        int currentTimeAll = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (currentTimeAll <= 0.7 * maxTimeAll) {
            starCount = 5;
        } else if (currentTimeAll < 0.78 * maxTimeAll) {
            starCount = 4;
        } else if (currentTimeAll < 0.85 * maxTimeAll) {
            starCount = 3;
        } else if (currentTimeAll < 0.92 * maxTimeAll) {
            starCount = 2;
        }
    }

    /**
     * With tryAgain the round number is lowered by one so setupRound's increment replays the same
     * round; otherwise it drops to 0 and play resumes at round 1. Earlier round scores are left in
     * roundScores.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;

            } else {
                //restart completely
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * setupRound must run first, because showMessage reads the header, rule and tap-to-continue
     * texts it sets.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Resets the green and red card colours from the last answer, starts the timer from zero and
     * shows the first shuffled choice.
     */
    @Override
    public void nextRound() {
        try {

            oneCard.setCardBackgroundColor(accentColor);
            twoCard.setCardBackgroundColor(accentColor);
            threeCard.setCardBackgroundColor(accentColor);

            startTimer(0);


            showNextChoice();
            canContinue = false;

            levelImage.startAnimation(createEnterAnimation());
            brainImage.startAnimation(createEnterAnimation());
            inputLocked = false;

        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level123Fragment", true);
        }
    }

    /**
     * Records 70 percent of the round's limit, which is exactly the five-star line: at 100 ms this
     * stores 105, 175 and 315 ticks, summing to 595. The cast truncates any fraction.
     */
    @Override
    public void passRoundWithMaximum() {

        try {
            SparseArray<Integer> roundScores = this.roundScores;
            if (roundScores == null) return;
            if (currentRound == 1) {
                roundScores.put(1, (int) (round1Time * 0.7));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (round2Time * 0.7));
            }
            else if (currentRound == 3) {
                roundScores.put(3, (int) (round3Time * 0.7));
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level123Fragment");
            } catch (Throwable t) {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level123Fragment");
            }
        }
    }

    /**
     * Setting roundEnded makes any pending TimerTask cancel itself even if timer.cancel() is
     * skipped by an exception.
     */
    @Override
    public void onRelease() {

        releaseViews();

        callback = null;
        roundEnded = true;
        try {

            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable e) {
        }
    }

    /**
     * Only cancels the Timer; elapsedTicks is kept so onPauseBlocked can restart from it.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Both attach overloads keep the first GameCallback found and never overwrite one already set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Checks run in order: after the round has ended, a tap only opens the failure screen once
     * canContinue is set (the root view also routes here, so tapping anywhere works). Then come
     * the throttle, the card-only filter and the input lock.
     */
    @Override
    public void onClick(View v) {

        Logger.logTrace("onClick Level123Fragment, gameOver: " + roundEnded+ ", isClicked: " + inputLocked);

        if (roundEnded) {
            if (canContinue) {
                showFailedScreen();
            }

            return;
        }

        if (!ClickThrottle.isIntervalElapsed()) {
            return;
        }

        if(!(v instanceof CardView)){
            return;
        }

        if(inputLocked){
            return;
        }

        inputLocked = true;

        CardView cardView = (CardView) v;

        // The tapped card is correct when its view id equals the id stored with the current
        // choice.
        boolean isCorrect = currentChoices.get(choiceIndex).cardViewId == v.getId();

        if (isCorrect) {

            // After the last shown choice, e.g. choiceIndex 2 of 3, the round is finished and its
            // elapsed ticks become its score.
            if(choiceIndex + 1 == choicesPerRound){
                roundEnded = true;
                timer.cancel();

                roundScores.put(currentRound, elapsedTicks);

                // The final round computes stars and shows the success screen; earlier rounds go
                // straight to the next round's message.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                }
                else {
                    startRound();
                }
            }
            else{
                animateNextChoice();
            }
        } else {

            // animateWrong marks the correct card green before the tapped card is turned red and
            // shaken for 1000 ms; the two cards always differ because a correct tap never reaches
            // this branch.
            timer.cancel();

            animateWrong();
            cardView.setCardBackgroundColor(redDarkColor);


            final AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
            builder.duration(1000);
            builder.playOn(cardView);
        }
    }

    /**
     * The root view is built and the scores, level number and round count set only on the first
     * call; later calls reuse the same views and pools. The root click listener lets taps outside
     * the cards reach onClick.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            initScores();

            levelNumber = 182;

            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level123, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }

        // Runs on every call, so a reused view always starts with an empty, visible bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);



        handleExtra(getArguments());
        return rootView;
    }
}
