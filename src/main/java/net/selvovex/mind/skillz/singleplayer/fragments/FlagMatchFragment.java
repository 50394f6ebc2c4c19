/*
 * Runs a three-stage flag quiz level in which each question shows a flag and four country names,
 * and the player must tap the matching name before a countdown runs out. startRound calls
 * startLevel to advance the stage and build its question list from a shuffled country pool, then
 * asks the callback to show the stage message. nextRound starts the timer and shows the first
 * question. Each correct tap slides on to the next question through animateToNextRound and
 * showNextRound. A wrong tap or a timeout highlights the right card and waits for a tap that opens
 * the fail screen, while finishing a stage's last question stores its elapsed ticks as that
 * stage's score. The flags roundEnded, clickLocked and wrongAnswerShown are shared by the taps,
 * the timer thread and the animation callbacks to decide what may run.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;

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
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class FlagMatchFragment extends BaseLevelFragment implements View.OnClickListener {

    private static final int wrongColor = ColorUtils.getColor(R.color.red_dark);
    private static final int correctColor = ColorUtils.getColor(R.color.light_green_bg);
    /**
     * Stage time limits are counted in timer ticks, 22, 30 and 35 seconds divided by tickInterval
     * milliseconds per tick. They become maxTime for their stage and also set the star thresholds
     * in calculateStars.
     */
    private final int roundTime1 = 22000 / tickInterval;
    private final int roundTime2 = 30000 / tickInterval;
    private final int roundTime3 = 35000 / tickInterval;
    private AppCompatImageView flagImageView;
    private CardView cardView1, cardView2, cardView3, cardView4;
    private TextView answerTextView1, answerTextView2, answerTextView3, answerTextView4;
    /**
     * Each pool pairs a country name string with its flag drawable. Stage 1 draws from pool 1,
     * stage 2 from pool 2 and stage 3 from pool 3.
     */
    private List<Pair<String, Integer>> pool1Countries;
    private List<Pair<String, Integer>> pool2Countries;
    private List<Pair<String, Integer>> pool3Countries;
    private View questionCardView;
    /**
     * Questions of the current stage, rebuilt by startLevel. roundIndex is the question on screen:
     * -1 before the first one, up to lastRoundIndex.
     */
    private List<Round> rounds;
    private List<TextView> answerViews;
    private TextView questionTextView;
    private int roundIndex;
    private int lastRoundIndex;
    private TextView roundCounterTextView;
    /**
     * Set on the first accepted tap so later taps are ignored until the next question has finished
     * sliding in or the timer restarts.
     */
    private boolean clickLocked;
    private Timer countdownTimer;
    /**
     * True only after the wrong-answer bounce has ended, so a tap on the root view after a miss
     * opens the fail screen, not before.
     */
    private boolean wrongAnswerShown;
    /**
     * Set when the countdown expires, so showFailScreen can pick the time-up message instead of
     * the wrong-answer message.
     */
    private boolean timedOut;

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused)
                , "", getRoundText());
    }

    @Override
    public void calculateStars() {
        int maximumScore = roundTime1 + roundTime2 + roundTime3;
        int actualScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if(actualScore < maximumScore * 0.7){
            starCount = 5;
        }else if(actualScore < maximumScore * 0.78){
            starCount = 4;
        }else if(actualScore < maximumScore * 0.85){
            starCount = 3;
        }else if(actualScore < maximumScore * 0.92){
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain){
                currentRound--;
            }else{
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        }catch (Throwable e){
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        startLevel();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            int colorAccent = ColorUtils.colorAccent;
            cardView1.setCardBackgroundColor(colorAccent);
            cardView2.setCardBackgroundColor(colorAccent);
            cardView3.setCardBackgroundColor(colorAccent);
            cardView4.setCardBackgroundColor(colorAccent);
            startTimer(0);
            showNextRound();
            wrongAnswerShown = false;
            cardView1.startAnimation(createSlideInAnimation());
            cardView2.startAnimation(createSlideInAnimation());
            cardView3.startAnimation(createSlideInAnimation());
            cardView4.startAnimation(createSlideInAnimation());
            questionTextView.startAnimation(createSlideInAnimation());
            questionCardView.startAnimation(createSlideInAnimation());
            clickLocked = false;
        }catch (Throwable e){
            Logger.reportException(e, "Exception in nextRound in Level79Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundTime1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTime2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundTime3 * 0.56));
                }
            }
        }catch (Throwable th){
            try{
                Logger.logException(th, "Exception in passRoundWithMaximum in Level79Fragment");
            }catch (Throwable th1){
                Logger.logException(th1, "Exception in passRoundWithMaximum in Level79Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if(countdownTimer != null){
                countdownTimer.cancel();
            }
            countdownTimer = null;
        } catch (Throwable th){
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback == null && context instanceof GameCallback){
            callback = (GameCallback) context;
        }
    }


    @Override
    public void onClick(View v) {
        Logger.logTrace("onClick Level32Fragment, gameOver: " + roundEnded + ", isClicked: " + clickLocked);
        // Once a stage has ended, the only tap that does anything is one made after the
        // wrong-answer animation, and it leads to the fail screen.
        if(roundEnded){
            if(wrongAnswerShown) {
                showFailScreen();
            }
            return;
        }else{
            if(!net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle.isIntervalElapsed()){
                return;
            }
        }

        // Each answer card and the root view share this listener, so the lock stops one question
        // from being judged twice.
        if(clickLocked){
            return;
        }
        clickLocked = true;

        // A tap is judged by comparing the tapped card's text with the stored answer, so the four
        // option names must stay distinct. Taps on any other view release the lock and are
        // ignored.
        boolean correct = false;
        if(v.getId() == R.id.card1){
            correct = rounds.get(roundIndex).answer.equals(answerTextView1.getText().toString());
            if(!correct){
                cardView1.setCardBackgroundColor(wrongColor);
                AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                animationBuilder.duration(1000);
                animationBuilder.playOn(cardView1);
            }
        }else if(v.getId() == R.id.card2){
            correct = rounds.get(roundIndex).answer.equals(answerTextView2.getText().toString());
            if(!correct){
                cardView2.setCardBackgroundColor(wrongColor);
                AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                animationBuilder.duration(1000);
                animationBuilder.playOn(cardView2);
            }
        }else if(v.getId() == R.id.card3){
            correct = rounds.get(roundIndex).answer.equals(answerTextView3.getText().toString());
            if(!correct){
                cardView3.setCardBackgroundColor(wrongColor);
                AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                animationBuilder.duration(1000);
                animationBuilder.playOn(cardView3);
            }
        }else if(v.getId() == R.id.card4){
            correct = rounds.get(roundIndex).answer.equals(answerTextView4.getText().toString());
            if(!correct){
                cardView4.setCardBackgroundColor(wrongColor);
                AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.Shake);
                animationBuilder.duration(1000);
                animationBuilder.playOn(cardView4);
            }
        }else{
            clickLocked = false;
            return;
        }

        // On a correct tap for the stage's last question, the elapsed ticks become this stage's
        // score. The final stage then computes stars and shows success; an earlier stage moves
        // straight on to the next one through startRound.
        if(correct){
            if(roundIndex == lastRoundIndex){
                roundEnded = true;
                countdownTimer.cancel();

                roundScores.put(currentRound, elapsedTicks);

                if(currentRound == totalRounds){
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                }else {
                    startRound();
                }
            }else {
                animateToNextRound();
            }
        }else{
            // A wrong tap stops the countdown before the fail animation so the timer cannot also
            // raise a timeout.
            countdownTimer.cancel();
            animateWrongAnswer();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreation, so scores, views and country pools are
        // set up only on the first call. The progress bar and arguments are handled on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 79;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level79, container, false);

            // The root view listens for taps so that a tap anywhere after a miss can open the fail
            // screen.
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

        if(callback == null && activity instanceof GameCallback){
            callback = (GameCallback) activity;
        }
    }

    // Fills the empty option slots with distinct random names from the pool.
    private String[] pickDistractors(List<Pair<String, Integer>> pool, String[] strings) {
        if(strings[3] != null){
            return strings;
        }
        Pair<String, Integer> distractor = pool.get(randomInRange(0, pool.size() - 1));

        for (int i = 0; i < strings.length; i++) {
            if(distractor.first.equals(strings[i])){
                return pickDistractors(pool, strings);
            }
        }

        if(strings[1] == null){
            strings[1] = distractor.first;
        }else if(strings[2] == null){
            strings[2] = distractor.first;
        }else{
            strings[3] = distractor.first;
        }

        return pickDistractors(pool, strings);
    }

    public Animation createSlideInAnimation() {
        // Slides a view in from one parent width to the right to its resting place over 250 ms,
        // and fillAfter keeps it there when the animation ends.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Caches the views, registers the four cards with this listener and keeps the four answer text
     * views in a list so showNextRound can shuffle their order. It also builds the three country
     * pools: pool 1 has 11 names, and pools 2 and 3 have 12 each.
     */
    private void bindViews() {
        questionCardView = rootView.findViewById(R.id.cardView);
        flagImageView = rootView.findViewById(R.id.imageView);
        wrongView = rootView.findViewById(R.id.viewWrong);
        cardView1 = rootView.findViewById(R.id.card1);
        cardView2 = rootView.findViewById(R.id.card2);
        cardView3 = rootView.findViewById(R.id.card3);
        cardView4 = rootView.findViewById(R.id.card4);
        rounds = new ArrayList<>();
        answerViews = new ArrayList<>();
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        questionTextView = rootView.findViewById(R.id.text_textView);
        if(questionTextView != null) questionTextView.setTypeface(AppPreferences.font);
        answerTextView1 = rootView.findViewById(R.id.textView1);
        if(answerTextView1 != null) answerTextView1.setTypeface(AppPreferences.font);
        answerTextView2 = rootView.findViewById(R.id.textView2);
        if(answerTextView2 != null) answerTextView2.setTypeface(AppPreferences.font);
        answerTextView3 = rootView.findViewById(R.id.textView3);
        if(answerTextView3 != null) answerTextView3.setTypeface(AppPreferences.font);
        answerTextView4 = rootView.findViewById(R.id.textView4);
        if(answerTextView4 != null) answerTextView4.setTypeface(AppPreferences.font);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueView != null) tapToContinueView.setTypeface(AppPreferences.font);
        roundCounterTextView = rootView.findViewById(R.id.currentItem_textView);
        roundCounterTextView.setTypeface(AppPreferences.font);

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        answerViews.add(answerTextView1);
        answerViews.add(answerTextView2);
        answerViews.add(answerTextView3);
        answerViews.add(answerTextView4);

        pool1Countries = new ArrayList<>();
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.italy), R.drawable.ic_italy));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.france), R.drawable.ic_france));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.usa), R.drawable.ic_usa));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.germany), R.drawable.ic_germany));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.canada), R.drawable.ic_canada));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.japan), R.drawable.ic_japan));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.turkey), R.drawable.ic_turkey));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.greece), R.drawable.ic_greece));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.brazil), R.drawable.ic_brazil));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.norway), R.drawable.ic_norway));
        pool1Countries.add(new Pair<String, Integer>(getString(R.string.portugal), R.drawable.ic_portugal));

        pool2Countries = new ArrayList<>();
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.argentina), R.drawable.ic_argentina));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.australia), R.drawable.ic_australia));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.austria), R.drawable.ic_austria));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.belgium), R.drawable.ic_belgium));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.china), R.drawable.ic_china));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.denmark), R.drawable.ic_denmark));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.finland), R.drawable.ic_finland));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.ireland), R.drawable.ic_ireland));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.hungary), R.drawable.ic_hungary));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.netherlands), R.drawable.ic_netherlands));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.poland), R.drawable.ic_poland));
        pool2Countries.add(new Pair<String, Integer>(getString(R.string.israel), R.drawable.ic_israel));

        pool3Countries = new ArrayList<>();
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.india), R.drawable.ic_india));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.russia), R.drawable.ic_russia));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.indonesia), R.drawable.ic_indonesia));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.mexico), R.drawable.ic_mexico));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.croatia), R.drawable.ic_croatia));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.philippines), R.drawable.ic_philippines));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.romania), R.drawable.ic_romania));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.colombia), R.drawable.ic_colombia));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.chile), R.drawable.ic_chile));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.pakistan), R.drawable.ic_pakistan));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.egypt), R.drawable.ic_egypt));
        pool3Countries.add(new Pair<String, Integer>(getString(R.string.peru), R.drawable.ic_peru));
    }

    private void showNextRound() {
        // Moves to the next question. The answer sits in options[0], and shuffling the views first
        // places it in a random card.
        roundIndex++;
        Collections.shuffle(answerViews);
        Round currentRound = rounds.get(roundIndex);
        flagImageView.setImageResource(currentRound.flagResId);

        for (int j = 0; j < 4; j++) {
            answerViews.get(j).setText(currentRound.options[j]);
        }

        // Swaps options[0] with options[rnd] between view 0 and view rnd, which moves the answer
        // once more. When rnd is 0 nothing changes.
        int rnd = random.nextInt(4);
        if(rnd == 0) {
            //answer is already on its place
        } else {
            answerViews.get(rnd).setText(currentRound.options[0]);
            answerViews.get(0).setText(currentRound.options[rnd]);
        }
        // Shows a counter such as "1 \ 6" for the first of six questions in stage 1.
        roundCounterTextView.setText((roundIndex + 1) + " \\ " + (lastRoundIndex + 1));
    }

    private void startLevel() {
        // Moves to the next stage and rebuilds its questions. roundIndex starts at -1 so the first
        // showNextRound lands on question 0.
        currentRound++;
        roundIndex = -1;
        rounds.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);

        if(currentRound == 1) {
            // Stage 1 has 6 questions (indices 0 to 5) from an 11-name pool, stage 2 has 7 from
            // 12, and stage 3 has 8 from 12.
            lastRoundIndex = 5;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTime1;
            // After shuffling, the first lastRoundIndex+1 pool entries become the answers, so no
            // country is asked twice within a stage.
            Collections.shuffle(pool1Countries);

            for (int a = 0; a <= lastRoundIndex; a++) {
                String[] strings = new String[4];
                Pair<String, Integer> wantedDistractor = pool1Countries.get(a);
                String answer = wantedDistractor.first;
                strings[0] = answer;
                strings = pickDistractors(pool1Countries, strings);
                rounds.add(new Round(strings, answer, wantedDistractor.second));
            }
        }else if(currentRound == 2) {
            lastRoundIndex = 6;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTime2;

            Collections.shuffle(pool2Countries);

            for (int a = 0; a <= lastRoundIndex; a++) {
                String[] strings = new String[4];
                Pair<String, Integer> wantedDistractor = pool2Countries.get(a);
                String answer = wantedDistractor.first;
                strings[0] = answer;
                strings = pickDistractors(pool2Countries, strings);
                rounds.add(new Round(strings, answer, wantedDistractor.second));
            }
        } else if(currentRound == 3) {
            lastRoundIndex = 7;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTime3;

            Collections.shuffle(pool3Countries);

            for (int a = 0; a <= lastRoundIndex; a++) {
                String[] strings = new String[4];
                Pair<String, Integer> wantedDistractor = pool3Countries.get(a);
                String answer = wantedDistractor.first;
                strings[0] = answer;
                strings = pickDistractors(pool3Countries, strings);
                rounds.add(new Round(strings, answer, wantedDistractor.second));
            }
        }

        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        clickLocked = false;
        wrongAnswerShown = false;
    }

    /**
     * Slides a view from its place out to the left by one parent width over 200 ms. fillAfter
     * keeps it off screen until the slide-in replaces it.
     */
    private Animation createSlideOutAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Both ends are included: randomInRange(0, 10) calls nextInt(11) and returns 0 to 10.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * One question: its four option names with the answer first at build time, the answer text
     * used for matching, and the flag drawable shown.
     */
    private class Round {
        public Round(String[] options, String answer, int flagResId) {
            this.options = options;
            this.answer = answer;
            this.flagResId = flagResId;
        }

        private String[] options;
        private String answer;
        private int flagResId;
    }

    private void showFailScreen() {
        try {
            if(!isAdded()){
                return;
            }
            // timedOut chooses between the time-up and wrong-answer messages and is cleared
            // afterwards, so a later miss is not reported as a timeout.
            if(timedOut){
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up)
                        , "", getRoundText());
            }else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level79_failed)
                        , "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable th) {
            Logger.logException(th, "Level32Fragment setFailedScreen");
        }
    }

    private void animateToNextRound() {
        if(!isAdded()){
            return;
        }
        // The cards and flag card slide out. Only the question text's slide-out gets a listener,
        // and it is used to swap in the next question once the slide is over.
        cardView1.startAnimation(createSlideOutAnimation());
        cardView2.startAnimation(createSlideOutAnimation());
        cardView3.startAnimation(createSlideOutAnimation());
        cardView4.startAnimation(createSlideOutAnimation());

        questionCardView.startAnimation(createSlideOutAnimation());
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // New content is set while the views are off screen, and then everything slides
                // back in.
                showNextRound();
                cardView1.startAnimation(createSlideInAnimation());
                cardView2.startAnimation(createSlideInAnimation());
                cardView3.startAnimation(createSlideInAnimation());
                cardView4.startAnimation(createSlideInAnimation());
                questionCardView.startAnimation(createSlideInAnimation());
                Animation slideIn = createSlideInAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taps are allowed again only once the question text has finished sliding
                        // in.
                        clickLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                questionTextView.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        questionTextView.startAnimation(animation);
    }

    private void startTimer(int startTicks) {
        // Schedules a new Timer at a fixed rate of one tick per tickInterval ms from startTicks.
        // Any earlier timer is cancelled first so two countdowns never run together. The task runs
        // on the Timer's own thread.
        clickLocked = false;
        roundEnded = false;
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if(countdownTimer != null){
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ending the stage or stopping the level ends the task at its next tick.
                if(roundEnded || isStopped){
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Once the ticks reach the stage limit the task stops and the bar is left empty.
                // The wrong-answer path then runs on the UI thread, and roundEnded is checked
                // again there because a tap may have ended the stage first.
                if(elapsedTicks >= maxTime) {
                    cancel();
                    if(!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        // With no activity the timeout has nowhere to be shown, so it is dropped.
                        if(activity == null){
                            cancel();
                        }else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(!roundEnded) {
                                        animateWrongAnswer();
                                        timedOut = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void animateWrongAnswer() {
        try {
            if(!isAdded()){
                return;
            }
            // Marks the stage as ended so the timer stops and onClick only waits for the tap that
            // leads to the fail screen.
            roundEnded = true;
            wrongView.bringToFront();

            // Finds the card whose text matches the answer and turns it green to show the player
            // the right choice.
            if(rounds.get(roundIndex).answer.equals(answerTextView1.getText().toString())){
                cardView1.setCardBackgroundColor(correctColor);
            }else if(rounds.get(roundIndex).answer.equals(answerTextView2.getText().toString())){
                cardView2.setCardBackgroundColor(correctColor);
            }else if(rounds.get(roundIndex).answer.equals(answerTextView3.getText().toString())){
                cardView3.setCardBackgroundColor(correctColor);
            }else if(rounds.get(roundIndex).answer.equals(answerTextView4.getText().toString())){
                cardView4.setCardBackgroundColor(correctColor);
            }

            // wrongAnswerShown becomes true only after the bounce finishes, and the
            // tap-to-continue prompt drops in, so an early tap during the animation does nothing.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded()){
                            return;
                        }
                        if(getActivity() == null){
                            wrongAnswerShown = false;
                        }else{
                            wrongAnswerShown = true;
                            tapToContinueView.setVisibility(View.VISIBLE);
                            tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                            AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                            animationBuilder.duration(1500);
                            animationBuilder.playOn(tapToContinueView);
                        }
                    }catch (Throwable th){
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });

        }catch (Throwable th){
            Logger.logException(th, "LevelFragment animateWrong");
        }

    }

}
