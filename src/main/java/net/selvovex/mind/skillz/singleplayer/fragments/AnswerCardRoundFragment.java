/*
 * Runs a timed three-round arithmetic quiz. Each round generates three questions and shows them
 * one at a time on four answer cards, while a background timer counts ticks toward the round's
 * limit. startRound builds the round through setupRound and passes its intro texts to the
 * callback. nextRound then starts the timer and shows the first question. onClick checks the
 * tapped card's text against the stored answer, then advances, ends the round by storing its tick
 * count, or calls showWrongAnswer, which a time-up also reaches. The timer thread and the UI
 * thread share elapsedTicks and roundEnded.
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
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Reads and writes inherited level state: rootView, currentRound, roundEnded, elapsedTicks,
 * maxTime, roundScores and callback. One instance serves all three rounds, with setupRound
 * resetting the per-round parts each time.
 */
public class AnswerCardRoundFragment extends BaseLevelFragment implements View.OnClickListener {
    private CardView card1;
    private CardView card2;
    private CardView card3;
    private CardView card4;
    /**
     * Keyed from 1 to questionsPerRound, not from 0. showNextQuestion increments questionIndex
     * before its lookup, so the first lookup after setupRound hits key 1.
     */
    private SparseArray<Question> questions;
    /**
     * Is 0 right after setupRound and afterwards equals the key of the question on screen. onClick
     * compares it with questionsPerRound to detect the round's last question.
     */
    private int questionIndex;
    private int questionsPerRound;
    /**
     * These colors are resolved once, when the class is initialized, and all instances share them.
     */
    private static final int wrongColor = ColorUtils.getColor(R.color.red_dark);
    private static final int correctColor = ColorUtils.getColor(R.color.light_green_bg);
    private TextView answerText1;
    private TextView answerText2;
    private TextView answerText3;
    private TextView answerText4;
    private TextView questionText;
    /**
     * Keys 0 to 3 map to answerText1 to answerText4. showNextQuestion writes choices through this
     * map, while the answer checks read the four fields directly.
     */
    private SparseArray<TextView> answerViews;
    private Timer timer;
    /**
     * Round limits are counted in timer ticks, not milliseconds. For example, a tickInterval of
     * 1000 gives 55, 80 and 100 ticks. Integer division drops any remainder. They are evaluated at
     * construction, so they use tickInterval's value at that moment.
     */
    private final int roundTimeLimit1 = 55000 / tickInterval;
    private final int roundTimeLimit2 = 80000 / tickInterval;
    private final int roundTimeLimit3 = 100000 / tickInterval;

    /**
     * Becomes true only when the wrong-answer animation has finished. While the round is ended,
     * onClick opens the failed screen only if this flag is set.
     */
    private boolean canContinue;
    /**
     * Set only by the time-up path. showFailedScreen uses it to choose the time-up message and
     * then resets it.
     */
    private boolean timedOut;


    /**
     * Android recreates fragments through a public no-argument constructor, so no state is passed
     * in here.
     */
    public AnswerCardRoundFragment(){}


    /**
     * Looks up the views of the layout
     */

    private void bindViews(){
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        card1 = (CardView) rootView.findViewById(R.id.card1);
        card2 = (CardView) rootView.findViewById(R.id.card2);
        card3 = (CardView) rootView.findViewById(R.id.card3);
        card4 = (CardView) rootView.findViewById(R.id.card4);

        // The question map, the view map and random are created here. bindViews must therefore run
        // before setupRound or showNextQuestion. onCreateView calls it only when rootView is first
        // inflated.
        questions = new SparseArray<>();
        answerViews = new SparseArray<>();

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        questionText = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionText!=null) {
            questionText.setTypeface(AppPreferences.font);
        }
        answerText1 = (TextView) rootView.findViewById(R.id.textView1);
        if (answerText1!=null) {
            answerText1.setTypeface(AppPreferences.font);
        }
        answerText2 = (TextView) rootView.findViewById(R.id.textView2);
        if (answerText2!=null) {
            answerText2.setTypeface(AppPreferences.font);
        }
        answerText3 = (TextView) rootView.findViewById(R.id.textView3);
        if (answerText3!=null) {
            answerText3.setTypeface(AppPreferences.font);
        }
        answerText4 = (TextView) rootView.findViewById(R.id.textView4);
        if (answerText4!=null) {
            answerText4.setTypeface(AppPreferences.font);
        }

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView!=null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        // All four cards share this listener. onClick tells them apart by view id.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        // These keys match the choice indexes that showNextQuestion writes into.
        answerViews.put(0, answerText1);
        answerViews.put(1, answerText2);
        answerViews.put(2, answerText3);
        answerViews.put(3, answerText4);
    }

    /**
     * Callers must ensure the incremented index has a stored question. SparseArray.get returns
     * null for a missing key, and the next line would then throw. onClick and nextRound only call
     * this while questionIndex is below questionsPerRound.
     */
    private void showNextQuestion() {
        if(!isAdded())
            return;
        questionIndex++;
        Question question = questions.get(questionIndex);
        questionText.setText(question.text);
        for (int i=0; i<4; i++){
            answerViews.get(i).setText(question.choices[i]);
        }
        // Every builder puts the correct answer at choices[0], and this swap moves it to a random
        // slot. For example, with randomExchange 2, card 3 shows choices[0] and card 1 shows
        // choices[2]. With 0, the answer stays on card 1, so each card holds it one time in four.
        int randomExchange = random.nextInt(4);
        if (randomExchange != 0){
            answerViews.get(randomExchange).setText(question.choices[0]);
            answerViews.get(0).setText(question.choices[randomExchange]);
        }
    }


    /**
     * Prepares the next round of the level and its questions
     */
    private void setupRound(){
        // The round number is incremented here, so restartRound decrements it first to replay the
        // same round with fresh questions.
        currentRound++;
        questionIndex = 0;
        questions.clear();
        tapToContinueView.setVisibility(View.INVISIBLE);
        // Each round uses its own builder, and builder levels 1 to 3 rise in difficulty within the
        // round. If currentRound falls outside 1 to 3, no branch runs and the question map stays
        // empty.
        if (currentRound ==1){
            questionsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText =getString(R.string.level33_tap_to_continue);
            // maxTime is in ticks. startTimer uses it both as the progress bar maximum and as the
            // time-up threshold.
            maxTime = roundTimeLimit1;
            questions.put(1, buildSumQuestion(1));
            questions.put(2, buildSumQuestion(2));
            questions.put(3, buildSumQuestion(3));
        }else if (currentRound ==2){
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTimeLimit2;
            questions.put(1, buildCalcQuestion(1));
            questions.put(2, buildCalcQuestion(2));
            questions.put(3, buildCalcQuestion(3));
        }else if (currentRound ==3){
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText =getString(R.string.level33_tap_to_continue);
            maxTime = roundTimeLimit3;
            questions.put(1, buildExpressionQuestion(1));
            questions.put(2, buildExpressionQuestion(2));
            questions.put(3, buildExpressionQuestion(3));

        }
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        // Keeps taps inert after a round ends until showWrongAnswer's animation sets this flag
        // again.
        canContinue = false;
    }

    /**
     * Both bounds are inclusive. nextInt(n) returns 0 to n-1, so randomInt(1, 9) calls nextInt(9)
     * and adds 1, giving 1 to 9. maxInc must be at least minInc, or nextInt throws
     * IllegalArgumentException.
     */
    private int randomInt(int minInc, int maxInc){
        return random.nextInt(1+maxInc-minInc)+minInc;
    }

    /**
     * Draws values and redraws by recursion until one is not in the excluded list. The range must
     * hold at least one value outside the list, and the callers' ranges leave several spare.
     */
    private int randomExcluding(int minInc,int maxInc,int...excluded){
        int value = randomInt(minInc, maxInc);

        for (int i: excluded) {
            if (value==i){
                return randomExcluding(minInc, maxInc, excluded);
            }
        }
        return value;
    }

    /**
     * Draws from the range, shifts the draw to share the correct answer's last digit, then redraws
     * if the result is excluded. This keeps the wrong choices distinct from the answer and from
     * each other.
     */
    private int randomWithLastDigitExcluding(int minInc,int maxInc,int lastDigit,int...excluded){
        int value = randomInt(minInc, maxInc);
        // Forces the candidate to end in the same last digit as the correct answer, so the wrong
        // choices cannot be ruled out by their final digit. Java's % keeps the sign, so negatives
        // work. For example, value -231 with lastDigit -7 has valueLastDigit -1 and moves by -6 to
        // -237. The shift can land up to 9 outside [minInc, maxInc]. A lastDigit of 0 leaves the
        // value unchanged.
        int valueLastDigit = value % 10;
        // value % 10 takes the sign of value, so the target digit is negated when value and
        // lastDigit differ in sign. For example, value 13 with lastDigit -7 targets 7 and moves by
        // 4 to 17.
        int target = (value < 0) == (lastDigit < 0) ? lastDigit : -lastDigit;
        if (lastDigit!=0 && target != valueLastDigit)
            value+=target-valueLastDigit;
        for (int i: excluded) {
            if (value==i){
                return randomWithLastDigitExcluding(minInc, maxInc, lastDigit, excluded);
            }
        }
        return value;
    }

    /**
     * Reports the failure through the callback, using the time-up text when timedOut is set and
     * the wrong-answer text otherwise. Resetting timedOut afterwards means a retried round starts
     * with the wrong-answer text as its default.
     */
    private void showFailedScreen(){
        try {

            if (!isAdded())
                return;

            if (timedOut){
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level17Fragment setFailedScreen");
        }
    }


    /**
     * Slides the cards and the question out, then shows the next question sliding in
     */
    private void animateCardsThenNext(){
        try {

            if (!isAdded())
                return;


            card1.startAnimation(AnimationFactory.slideOutToLeft());
            card2.startAnimation(AnimationFactory.slideOutToLeft());
            card3.startAnimation(AnimationFactory.slideOutToLeft());
            card4.startAnimation(AnimationFactory.slideOutToLeft());
            // Only the question text's slide-out carries a listener. The card slide-outs start
            // together with it but have no listener. The next question is written when this
            // animation ends, and then all five views slide back in.
            Animation questionTextanim = AnimationFactory.slideOutToLeft();
            questionTextanim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The click that led here had questionIndex below questionsPerRound, so the
                    // incremented key exists.
                    showNextQuestion();
                    card1.startAnimation(AnimationFactory.slideInFromRight());
                    card2.startAnimation(AnimationFactory.slideInFromRight());
                    card3.startAnimation(AnimationFactory.slideInFromRight());
                    card4.startAnimation(AnimationFactory.slideInFromRight());
                    questionText.startAnimation(AnimationFactory.slideInFromRight());

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            questionText.startAnimation(questionTextanim);
        }catch (Throwable t){
            Logger.logException(t, "Exception in startAnimation in Level17Fragment");
        }
    }

    /**
     * Starting the timer of the level
     *
     * @param startingTime the tick count to start from
     */
    private void startTimer(int startingTime){
        elapsedTicks = startingTime;
        progressBar.setMax(maxTime);

        // Cancels any earlier timer, so only one task per fragment counts ticks.
        if (timer != null) {
            timer.cancel();
        }
        // java.util.Timer runs the task on its own background thread, with no initial delay and a
        // period of tickInterval milliseconds. The first run happens at once and raises
        // elapsedTicks to startingTime + 1.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {

                // A run that finds the round ended or the level stopped cancels its own task,
                // which is how onRelease and the round-ending paths stop the ticking.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                // Uses the same lock that onClick holds while reading elapsedTicks for the round
                // score.
                synchronized (AnswerCardRoundFragment.this) {
                    elapsedTicks++;
                }
                progressBar.setProgress(elapsedTicks);                // on timer tick

                // When the count reaches maxTime, the task cancels itself, leaves the bar empty
                // with a maximum of 1, and hands the time-up to the UI thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity= getActivity();
                        if(activity!=null){
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {


                                    // showWrongAnswer sets roundEnded before timedOut is set. A
                                    // tap cannot read timedOut in that gap, because canContinue
                                    // turns true only after the animation ends.
                                    if(!roundEnded){
                                        showWrongAnswer();
                                        timedOut = true;
                                    }


                                }
                            });

                        } else{
                            // With no activity there is no UI thread to post to, so this time-up
                            // is dropped.
                            cancel();
                        }
                    }

                }
            }

        }, 0, tickInterval);

    }

    /**
     * Reached from a wrong tap, after the timer has been stopped, and from a time-up. It ends the
     * round and marks the correct card. It then waits for the inherited bounce animation before
     * showing the tap prompt.
     */
    private void showWrongAnswer() {

        try {
            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();
            // Finds the correct card by matching each card's displayed text against the stored
            // answer string, the same test onClick uses. The first card that matches in card order
            // is highlighted.
            if(questions.get(questionIndex).answer.equals(answerText1.getText().toString())){
                card1.setCardBackgroundColor(correctColor);
            }else if(questions.get(questionIndex).answer.equals(answerText2.getText().toString())){
                card2.setCardBackgroundColor(correctColor);
            }else if(questions.get(questionIndex).answer.equals(answerText3.getText().toString())){
                card3.setCardBackgroundColor(correctColor);
            }else if(questions.get(questionIndex).answer.equals(answerText4.getText().toString())){
                card4.setCardBackgroundColor(correctColor);
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded())return;
                        // If the activity is gone, canContinue stays false, so no tap can request
                        // the failed screen.
                        if(getActivity()==null){
                            canContinue = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500);
                        builder.playOn(tapToContinueView);
                        canContinue = true;

                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t, "Animating wrong in Level49Fragment");
        }
    }


    /**
     * Level 1 sums six single digits with alternating signs, giving answers from -14 to 34.
     * Example: 3+5-2+7-4+1 is 10. The wrong choices fall in 11-13, 7-9 and 14-16. These ranges do
     * not overlap, so all four choices differ.
     */
    private Question buildSumQuestion(int level){

        String text, answer;
        int answerInt;
        String[] choices;
        switch (level){
            case 1: {
                int n1,n2,n3,n4,n5,n6;
                n1 = randomInt(1, 9);
                n2 = randomInt(1, 9);
                n3 = randomInt(1, 9);
                n4 = randomInt(1, 9);
                n5 = randomInt(1, 9);
                n6 = randomInt(1, 9);
                text = "" + n1+" + "+n2+" - "+n3+" + "+n4+" - "+n5+" + "+n6;
                answerInt = n1+n2-n3+n4-n5+n6;
                answer ="" +answerInt;
                int wrong1 = answerInt+randomInt(1,3);
                int wrong2 = answerInt-randomInt(1,3);
                int wrong3 = answerInt+randomInt(4,6);
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
            case 2: {
                int n1,n2,n3,n4,n5,n6;
                n1 = randomInt(10, 19);
                n2 = randomInt(10, 19);
                n3 = randomInt(10, 19);
                n4 = randomInt(10, 19);
                n5 = randomInt(10, 19);
                n6 = randomInt(10, 19);
                text = "" + n1+" + "+n2+" - "+n3+" + "+n4+" - "+n5+" + "+n6;
                answerInt = n1+n2-n3+n4-n5+n6;
                answer ="" +answerInt;
                // wrong1 and wrong3 lie above the answer and wrong2 below it, so only wrong3 can
                // clash with wrong1. Incrementing wrong3 then separates them. For example, answer
                // 25 with wrong1 and wrong3 both 30 gives wrong3 31. setupRound passes 3, so round
                // one's third question comes from the default branch, which builds it the same
                // way.
                int wrong1 = answerInt+randomInt(1,13);
                int wrong2 = answerInt-randomInt(1,13);
                int wrong3 = answerInt+randomInt(1,13);
                if (wrong3==wrong1||wrong3==wrong2)
                wrong3++;
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
            default: {
                int n1,n2,n3,n4,n5,n6;
                n1 = randomInt(10, 19);
                n2 = randomInt(10, 19);
                n3 = randomInt(10, 19);
                n4 = randomInt(10, 19);
                n5 = randomInt(10, 19);
                n6 = randomInt(10, 19);
                text = "" + n1+" + "+n2+" - "+n3+" + "+n4+" - "+n5+" + "+n6;
                answerInt = n1+n2-n3+n4-n5+n6;
                answer ="" +answerInt;
                int wrong1 = answerInt+randomInt(1,13);
                int wrong2 = answerInt-randomInt(1,13);
                int wrong3 = answerInt+randomInt(1,13);
                if (wrong3==wrong1||wrong3==wrong2)
                    wrong3++;
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
        }

        return new Question(text, choices, answer);
    }

    /**
     * Level 1 answers are always negative, from -412 to -115. Example: 45 - 300 - 12 is -267, with
     * lastDigit -7, so every wrong choice ends in 7, such as -257 or -277.
     */
    private Question buildCalcQuestion(int level){

        String text, answer;
        int answerInt;
        String[] choices;
        switch (level){
            case 1: {
                int n1,n2,n3;
                n1 = randomInt(10, 90);
                n2 = randomInt(200, 400);
                n3 = randomInt(5, 22);
                text = "" + n1+" - "+n2+" - "+n3+" = ?";
                answerInt = n1-n2-n3;
                answer ="" +answerInt;
                // When the answer ends in 0, lastDigit is 0 and the wrong choices are not shifted
                // to match it.
                int lastDigit = answerInt%10;
                int wrong1 = randomWithLastDigitExcluding(answerInt-14,answerInt+20,lastDigit,answerInt);
                int wrong2 = randomWithLastDigitExcluding(answerInt-20,answerInt+20,lastDigit,answerInt,wrong1);
                int wrong3 = randomWithLastDigitExcluding(answerInt-20,answerInt+20,lastDigit,answerInt,wrong1,wrong2);
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
            case 2: {
                int n1,n2,n3,n4;
                n1 = randomInt(40, 100);
                n2 = randomInt(10, 90);
                n3 = randomInt(7, 49);
                n4 = randomInt(7, 49);
                text = "" + n1+" - "+n2+" + "+n3+" - "+n4+" = ?";
                answerInt = n1-n2+n3-n4;
                answer ="" +answerInt;
                // Level 2 answers run from -92 to 132, so the candidate range can cross zero. The
                // sign-aware shift still matches the final digit there. For example, with answer
                // 3, a draw of -12 becomes -13.
                int lastDigit = answerInt%10;
                int wrong1 = randomWithLastDigitExcluding(answerInt-40,answerInt+50,lastDigit,answerInt);
                int wrong2 = randomWithLastDigitExcluding(answerInt-40,answerInt+50,lastDigit,answerInt,wrong1);
                int wrong3 = randomWithLastDigitExcluding(answerInt-40,answerInt+50,lastDigit,answerInt,wrong1,wrong2);
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
            default: {
                int termCount,term;
                termCount = randomInt(7, 12);
                StringBuilder stringBuilder = new StringBuilder();
                answerInt = 0;
                // Builds "0 - 1 - ... - (termCount-1) = ?" with a line break after the middle
                // term. For example, termCount = 7 gives "0 - 1 - 2 - 3\n - 4 - 5 - 6 = ?" and an
                // answer of -21, which is -(termCount-1)*termCount/2.
                for (term=0;term<termCount;term++){
                    stringBuilder.append(term);
                    if (term == termCount/2)
                        stringBuilder.append("\n");
                    answerInt-=term;
                    if (term!=termCount-1)
                        stringBuilder.append(" - ");
                }
                stringBuilder.append(" = ?");
                text=stringBuilder.toString();

                answer ="" +answerInt;
                // The range of the answer ±3 holds seven values, so at least four remain after the
                // answer and up to two earlier choices are excluded. For example, an answer of -21
                // draws from -24 to -18.
                int wrong1 = randomExcluding(answerInt-3,answerInt+3,answerInt);
                int wrong2 = randomExcluding(answerInt-3,answerInt+3,answerInt,wrong1);
                int wrong3 = randomExcluding(answerInt-3,answerInt+3,answerInt,wrong1,wrong2);
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
        }

        return new Question(text, choices, answer);
    }



    /**
     * Every division shown is exact: n2*n3 ÷ n3 equals n2, so the stored answer uses n2 directly.
     * In each level the varargs exclude 0 as well as the answer and any earlier choices, so 0
     * never appears as a wrong choice.
     */
    private Question buildExpressionQuestion(int level){

        String text, answer;
        int answerInt;
        String[] choices;
        switch (level){
            case 1: {
                int n1,n2,n3,n4;
                n1 = randomInt(9, 98);
                n2 = randomInt(1, 9);
                n3 = randomInt(2, 8);
                n4 = randomInt(1, 9);
                text = "" + n1+" - ("+n2*n3+" ÷ "+n3+") - "+n4+" = ?";
                // Example: 50, 4, 6, 3 show "50 - (24 ÷ 6) - 3 = ?" with answer 43, and the wrong
                // choices come from 13 to 73.
                answerInt = n1-n2-n4;
                answer ="" +answerInt;
                int wrong1 = randomExcluding(answerInt-30,answerInt+30,0,answerInt);
                int wrong2 = randomExcluding(answerInt-30,answerInt+30,0,answerInt,wrong1);
                int wrong3 = randomExcluding(answerInt-30,answerInt+30,0,answerInt,wrong1,wrong2);
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
            case 2: {
                int n1,n2,n3,n4,n5;
                n1 = randomInt(50, 120);
                n2 = randomInt(3, 10);
                n3 = randomInt(3, 8);
                n4 = randomInt(3, 9);
                n5 = randomInt(3, 9);
                text = "" + n1+" - "+n2*n5+" + ("+n2*n3+" ÷ "+n3+") - "+n4+" = ?";
                // Example: 80, 5, 4, 6, 7 show "80 - 35 + (20 ÷ 4) - 6 = ?" with answer 44.
                answerInt = n1-n2*n5+n2-n4;
                answer ="" +answerInt;
                int wrong1 = randomExcluding(answerInt-10,answerInt+10,0,answerInt);
                int wrong2 = randomExcluding(answerInt-10,answerInt+10,0,answerInt,wrong1);
                int wrong3 = randomExcluding(answerInt-10,answerInt+10,0,answerInt,wrong1,wrong2);
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
            default: {
                int n1,n2,n3,n4,n5;
                n1 = randomInt(6, 15);
                n2 = randomInt(6, 15);
                n3 = randomInt(10, 30);
                n4 = randomInt(7, 11);
                n5 = randomInt(3, 9);
                text = "" + n1+" + (-"+n2+") - (-"+n3+") - ("+n4+" × "+n5+") = ?";
                // Example: 10, 8, 20, 9, 5 show "10 + (-8) - (-20) - (9 × 5) = ?" with answer -23.
                // Answers range from -98 to 18.
                answerInt = n1-n2+n3-n4*n5;
                answer ="" +answerInt;
                int wrong1 = randomExcluding(answerInt-10,answerInt+10,0,answerInt);
                int wrong2 = randomExcluding(answerInt-10,answerInt+10,0,answerInt,wrong1);
                int wrong3 = randomExcluding(answerInt-10,answerInt+10,0,answerInt,wrong1,wrong2);
                choices = new String[]{answer, "" + wrong1, "" + wrong2, "" + wrong3};
            } break;
        }

        return new Question(text, choices, answer);
    }


    @Override
    public void onPauseBlocked() {
        // Runs the inherited handling first and then reports the level as failed. callback must
        // still be set here, since onRelease clears it.
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {

        // Compares the three rounds' summed tick counts with the sum of their limits. For example,
        // limits of 55, 80 and 100 ticks total 235. That gives 5 stars below 133.95, 4 below
        // 162.15, 3 below 180.95, 2 below 209.15, and 1 otherwise.
        int totalTime=roundTimeLimit1+roundTimeLimit2+roundTimeLimit3;
        int realTime=roundScores.get(1)+roundScores.get(2)+roundScores.get(3);

        starCount=1;
        if(realTime<totalTime*0.57){
            starCount=5;
        } else if(realTime<totalTime*0.69){
            starCount=4;
        } else if(realTime<totalTime*0.77){
            starCount=3;
        } else if(realTime<totalTime*0.89){
            starCount=2;
        }

    }

    @Override
    public void restartRound(boolean tryAgain) {

        try {

            // Decrementing the round number lets setupRound's increment rebuild the same round
            // with new questions. Resetting it to 0 restarts from round 1. Stored round scores are
            // not cleared here.
            if(tryAgain) {
                currentRound--;
            } else {
                currentRound=0;
            }

            startRound();


        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }

    }

    @Override
    public void startRound() {

        // Only prepares the round and shows its intro. The timer and the first question wait for
        // nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }

    @Override
    public void nextRound() {
        try {

            // Clears the correct and wrong highlights left from the previous round.
            card1.setCardBackgroundColor(ColorUtils.colorAccent);
            card2.setCardBackgroundColor(ColorUtils.colorAccent);
            card3.setCardBackgroundColor(ColorUtils.colorAccent);
            card4.setCardBackgroundColor(ColorUtils.colorAccent);
            // Must come before startTimer. The task's first run happens at once and would cancel
            // itself if roundEnded were still true.
            roundEnded=false;
            startTimer(0);

            showNextQuestion();
            card1.startAnimation(AnimationFactory.slideInFromRight());
            card2.startAnimation(AnimationFactory.slideInFromRight());
            card3.startAnimation(AnimationFactory.slideInFromRight());
            card4.startAnimation(AnimationFactory.slideInFromRight());
            questionText.startAnimation(AnimationFactory.slideInFromRight());


        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level17Fragment: ", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {

        try {
            if(roundScores!=null) {
                if (currentRound == 1) {
                    // Stores 56% of the current round's limit as its score without playing it.
                    // With the limits 55, 80 and 100, that is 30, 44 and 56, summing to 130. This
                    // stays below the 0.57 threshold, so calculateStars awards 5 stars.
                    roundScores.put(1, (int)(roundTimeLimit1*0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int)(roundTimeLimit2*0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int)(roundTimeLimit3*0.56));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t,"Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t1) {
                Logger.logException(t1,"Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public void onRelease() {

        releaseViews();
        callback = null;
        // Setting roundEnded makes a running timer task cancel itself on its next run and turns a
        // queued time-up into a no-op. The timer is also cancelled directly.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) { }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads may run for one attach. The null check keeps the first
        // assignment, and a callback set elsewhere is never replaced.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(View v) {

        try {
            if (!isAdded())
                return;
            // The root view shares this listener, so after a wrong answer a tap anywhere opens the
            // failed screen once canContinue is set. After a round is passed, setupRound clears
            // canContinue, so taps do nothing until nextRound.
            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
            } else {
                // Taps arriving before ClickThrottle's interval has elapsed are dropped.
                if (ClickThrottle.isIntervalElapsed()) {

                    // Every branch that reaches the check below sets this value. A click on
                    // anything other than the four cards, such as the root view, returns before
                    // the check.
                    boolean answerCorrect=true;
                    if(v.getId() == R.id.card1){
                        answerCorrect=questions.get(questionIndex).answer.equals(answerText1.getText().toString());
                        if(!answerCorrect){
                            card1.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(card1);
                        }
                    }else if(v.getId() == R.id.card2){
                        answerCorrect=questions.get(questionIndex).answer.equals(answerText2.getText().toString());
                        if(!answerCorrect){
                            card2.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(card2);
                        }
                    }else if(v.getId() == R.id.card3){
                        answerCorrect=questions.get(questionIndex).answer.equals(answerText3.getText().toString());
                        if(!answerCorrect){
                            card3.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(card3);
                        }
                    }else if(v.getId() == R.id.card4){
                        answerCorrect=questions.get(questionIndex).answer.equals(answerText4.getText().toString());
                        if(!answerCorrect){
                            card4.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(card4);
                        }
                    }else
                        return;

                    if(!answerCorrect){
                        // Cancelling the timer first means no time-up can follow the wrong answer.
                        timer.cancel();
                        showWrongAnswer();
                    }else{
                        // Equality means the question just answered was the round's last one.
                        if (questionIndex == questionsPerRound) {
                            timer.cancel();
                            // Turns a queued time-up runnable into a no-op; nextRound clears it.
                            roundEnded = true;
                            synchronized (this) {
                                // The round score is the tick count at the moment of the last
                                // correct answer. It is read under the timer's lock.
                                roundScores.put(currentRound,elapsedTicks);
                            }
                            if (currentRound == totalRounds) {
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                // The next round starts with its intro. The timer and first
                                // question come later, through nextRound.
                                startRound();
                            }
                        } else {
                            animateCardsThenNext();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Logger.reportException(t, "onClick() Level17Fragment", true);
        }

    }

    private class Question{
        /**
         * choices[0] always holds the answer, and showNextQuestion relies on that when it swaps
         * slots.
         */
        private String text;
        private String answer;
        private String[] choices;

        public Question(String text, String[] choices,String answer){
            this.text=text;
            this.choices=choices;
            this.answer=answer;
        }

    }

    /**
     * Inflates the level layout once and resets the progress bar
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation. Inflating, initScores, the level settings and
        // view binding therefore happen once, and later calls return the same view tree.
        if(rootView==null){
            initScores();
            levelNumber = 277;
            totalRounds = 3;

            this.rootView = inflater.inflate(
                    R.layout.fragment_level135, container, false);
            // Lets a tap outside the cards continue after a wrong answer, through the same
            // onClick.
            this.rootView.setOnClickListener(this);
            bindViews();
        }
        // Resets the progress bar and hands the arguments to the inherited handler on every view
        // creation, not only the first.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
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

}
