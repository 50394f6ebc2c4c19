/*
 * Runs a three-round multiplayer arithmetic quiz. Each round builds three questions, each with one
 * correct answer and three distinct distractors, and shows them one at a time on four tappable
 * cards; play moves on only while the player keeps answering correctly. startRound prepares the
 * round's questions and texts and shows the intro screen through the callback. nextRound then
 * shows the first question, and onClick either slides to the next question, starts the next round,
 * or, after the third question of the last round, reports elapsedTicks as the result. A wrong tap
 * ends the round, reveals the correct card and plays a wrong-answer animation that ends in
 * finishRoundAndSend; after one second, a further tap anywhere continues to the failed-waiting
 * screen.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MultiPlayerLevel17Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    /**
     * 1-based key of the question on screen. prepareRound sets it to 0 and showNextQuestion
     * pre-increments it, so the first question shown is key 1 and the last is key
     * questionsPerRound.
     */
    private int questionIndex;
    /**
     * Current round's questions keyed 1 to 3, refilled by prepareRound; each Question keeps its
     * answer at choices[0].
     */
    private SparseArray<Question> questions;
    /**
     * Choice text views keyed 0 to 3 in card order, so a choice index from a Question maps
     * straight to a slot.
     */
    private SparseArray<TextView> choiceViews;
    private TextView questionTextView;
    private TextView choiceTextView1;
    private TextView choiceTextView2;
    private TextView choiceTextView3;
    private TextView choiceTextView4;
    private View cardView1;
    private View cardView2;
    private View cardView3;
    private View cardView4;
    /**
     * Number of questions in the current round; onClick compares questionIndex with it to detect
     * the round's last question.
     */
    private int questionsPerRound;
    /**
     * Set one second after a wrong answer. Until then, taps while roundEnded is true are ignored,
     * so the feedback can't be skipped at once.
     */
    private boolean readyToContinue;
    private TextView wrongTextView;

    /**
     * Wrong choices get this color with a white shadow; prepareRound restores DEFAULT_TEXT_COLOR
     * with a black shadow at each round start.
     */
    private static final int WRONG_TEXT_COLOR = AppUtils.ColorUtils.getColor(R.color.black_transparent);
    private static final int DEFAULT_TEXT_COLOR = AppUtils.ColorUtils.white;
    private static final int CORRECT_TEXT_COLOR = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Three rounds of three questions each; prepareRound only fills questions for currentRound
        // 1 to 3.
        levelNumber = 17;
        totalRounds = 3;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and bound only once and reused on later calls, while the progress
        // bar reset and handleExtra run every time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level17, container, false);
            // Converts a total of 110000 into ticks; with a tickInterval of 100, maxTime would be
            // 1100.
            maxTime = (110000) / tickInterval;
            initScores();
            // The root listens too, so after a wrong answer a tap anywhere on the screen reaches
            // onClick and can continue.
            rootView.setOnClickListener(this);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void bindViews() {
        wrongTextView = (TextView) rootView.findViewById(R.id.text_view_wrong);
        cardView1 = rootView.findViewById(R.id.card1);
        cardView2 = rootView.findViewById(R.id.card2);
        cardView3 = rootView.findViewById(R.id.card3);
        cardView4 = rootView.findViewById(R.id.card4);
        questions = new SparseArray<>();
        choiceViews = new SparseArray<>();
        // The generator is created here, so showNextQuestion and the question builders must not
        // run before bindViews.
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);


        questionTextView = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionTextView != null)
            questionTextView.setTypeface(AppPreferences.font);

        choiceTextView1 = (TextView) rootView.findViewById(R.id.textView1);
        if (choiceTextView1 != null)
            choiceTextView1.setTypeface(AppPreferences.font);

        choiceTextView2 = (TextView) rootView.findViewById(R.id.textView2);
        if (choiceTextView2 != null)
            choiceTextView2.setTypeface(AppPreferences.font);

        choiceTextView3 = (TextView) rootView.findViewById(R.id.textView3);
        if (choiceTextView3 != null)
            choiceTextView3.setTypeface(AppPreferences.font);

        choiceTextView4 = (TextView) rootView.findViewById(R.id.textView4);
        if (choiceTextView4 != null)
            choiceTextView4.setTypeface(AppPreferences.font);


        // Clicks are taken on the cards, not the text views; onClick tells them apart by id and
        // reads the text view of the same number.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);

        // Slot order matches card order, which both the swap in showNextQuestion and the per-card
        // checks in onClick assume.
        choiceViews.put(0, choiceTextView1);
        choiceViews.put(1, choiceTextView2);
        choiceViews.put(2, choiceTextView3);
        choiceViews.put(3, choiceTextView4);
    }

    /**
     * Advances questionIndex and fills the question and the four choices. Since choices[0] is the
     * answer, swapping slot 0 with a random slot puts the answer at any of the four positions with
     * equal odds; for example, a draw of 2 moves the answer to the third card and the third choice
     * to the first.
     */
    private void showNextQuestion() {
        Question q = questions.get(++questionIndex);
        questionTextView.setText(q.text);
        for (int i = 0; i < 4; i++)
            choiceViews.get(i).setText(q.choices[i]);

        // Randomize choice location
        int swapIndex = random.nextInt(4); // 0 =no swapping, 1..3 =swap to one of those positions
        if (swapIndex != 0) {
            choiceViews.get(swapIndex).setText(q.choices[0]);
            choiceViews.get(0).setText(q.choices[swapIndex]);
        }
    }

    @Override
    public void startRound() {
        // Advances to the next round and shows its intro screen; prepareRound only fills
        // questions, and the first question appears when nextRound runs.
        super.startRound();
        prepareRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void restartRound(boolean initiatedByUser) {
        // A user-initiated restart steps currentRound back one, so the increment in prepareRound
        // replays the same round; otherwise currentRound drops to 0 and play restarts from round
        // 1. Any failure is logged, not thrown.
        try {
            super.restartRound(initiatedByUser);
            if (initiatedByUser)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Increments currentRound, clears the old questions and resets every choice to the default
     * color and shadow. It then fills keys 1 to 3 using a generator chosen by round: addition,
     * then mixed operations, then signed and division. The loop index is passed as the level, so
     * difficulty rises within the round. A currentRound outside 1 to 3 leaves questions empty.
     */
    private void prepareRound() {
        ++currentRound;
        questionIndex = 0;
        questions.clear();
        choiceTextView1.setTextColor(DEFAULT_TEXT_COLOR);
        choiceTextView1.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.black);
        choiceTextView2.setTextColor(DEFAULT_TEXT_COLOR);
        choiceTextView2.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.black);
        choiceTextView3.setTextColor(DEFAULT_TEXT_COLOR);
        choiceTextView3.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.black);
        choiceTextView4.setTextColor(DEFAULT_TEXT_COLOR);
        choiceTextView4.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.black);
        if (currentRound == 1) {
            questionsPerRound = 3;
            // Only the first round's header shows the level title; later rounds open with a
            // congratulation.
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < 4; i++)
                questions.put(i, createAdditionQuestion(i));
        } else if (currentRound == 2) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < 4; i++)
                questions.put(i, createMixedOperationQuestion(i));
        } else if (currentRound == 3) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < 4; i++)
                questions.put(i, createSignedQuestion(i));
        }
        // Clearing the X keeps a mark from a failed round from showing in the next one.
        roundText = getRoundText();
        wrongTextView.setText("");
    }

    @Override
    public void calculateStars() {
        // Do nothing
    }

    @Override
    public void passRoundWithMaximum() {
        // Do nothing
    }

    /**
     * Slides the four cards and the question left off screen. Only when the question's slide-out
     * ends does it swap in the next question and slide everything back in from the right. All
     * slide-outs share the 200 ms length, so one listener is enough, and fillAfter keeps the views
     * off screen while the text changes.
     */
    private void advanceQuestion() {
        cardView1.startAnimation(createSlideOutAnimation());
        cardView2.startAnimation(createSlideOutAnimation());
        cardView3.startAnimation(createSlideOutAnimation());
        cardView4.startAnimation(createSlideOutAnimation());
        Animation questionSlideOut = createSlideOutAnimation();
        questionSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                showNextQuestion();
                cardView1.startAnimation(createEnterAnimation());
                cardView2.startAnimation(createEnterAnimation());
                cardView3.startAnimation(createEnterAnimation());
                cardView4.startAnimation(createEnterAnimation());
                questionTextView.startAnimation(createEnterAnimation());
            }

        });
        questionTextView.startAnimation(questionSlideOut);

    }

    /**
     * One question. choices[0] is always the correct value, and answer holds the same number as
     * text, which onClick compares with the tapped card's text.
     */
    public static class Question {
        private String text;
        private String[] choices;
        private String answer;

        public Question(String text, String[] choices, String answer) {
            this.text = text;
            this.choices = choices;
            this.answer = answer;
        }
    }

    /**
     * Uniform integer in [min, max] inclusive, with max at least min; for example, randomInt(40,
     * 70) has 31 outcomes.
     */
    private int randomInt(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    // picks a value in [min, max] that differs from all exceptions,
    // moved to end in the digit 'last % 10' when 'last' is not 0
    private int randomDistractor(int min, int max, int last, int... exceptions) {
        // A last digit of 0 means no preference; 10 asks for distractors ending in 0.
        // A value that hits an exception is redrawn by recursion. The range must
        // therefore hold at least one value outside the exceptions that can be reached after the
        // digit adjustment.
        int distractor = randomInt(min, max);
        // Example: with last 7, a draw of 152 has lastDigit 2 and is shifted by 5 to 157; with
        // last 10, it is shifted by -2 to 150, because 10 % 10 is 0.
        int lastDigit = distractor % 10;
        if (last != 0 && last % 10 != lastDigit) {
            // if there is a preference for a certain last digit, adjust accordingly
            distractor += (last % 10 - lastDigit); // even when this makes the distractor out of range
        }
        // Callers pass the answer and earlier distractors as exceptions, which keeps all four
        // choices distinct.
        for (int n : exceptions) {
            if (distractor == n) { // this is a bad distractor
                return randomDistractor(min, max, last, exceptions);
            }
        }
        return distractor;
    }

    // 3 + 7
    private Question createAdditionQuestion(int level) {
        // Higher levels draw larger operands: level 1 sums fall in 50 to 170, level 2 in 800 to
        // 1900, and any other level in 6300 to 17000.
        int x, y;
        if (level == 1) {
            x = randomInt(10, 100);
            y = randomInt(40, 70);
        } else if (level == 2) {
            x = randomInt(200, 1000);
            y = randomInt(600, 900);
        } else {
            x = randomInt(3000, 9000);
            y = randomInt(3300, 8000);
        }
        int n = x + y;
        // Distractors are made to end in the answer's last digit; 10 stands for a final 0 because
        // randomDistractor reads 0 as no preference.
        int d = n % 10 == 0 ? 10 : n % 10;
        // Worked example: 45 + 62 gives n 107, d 7 and range 87 to 127. Each draw is shifted
        // within its decade to end in 7, so the only reachable values besides 107 are 87, 97, 117
        // and 127, enough for three distinct distractors.
        int m1 = n - 20, m2 = n + 20;
        if (level == 2) {
            m1 = n - 400;
            m2 = n + 400;
        } else if (level != 1) {
            m1 = n - 1000;
            m2 = n + 1000;
        }
        int d1 = randomDistractor(m1, m2, d, n);
        int d2 = randomDistractor(m1, m2, d, n, d1);
        int d3 = randomDistractor(m1, m2, d, n, d1, d2);

        return new Question(x + " + " + y + " = ?",
                new String[]{"" + n, "" + d1, "" + d2, "" + d3},
                "" + n);
    }

    // (1 + 5 + 8), (40 + 50 - 20), (17 + 2 x 3)
    private Question createMixedOperationQuestion(int level) {
        // Level 1 sums three small numbers and sets no digit preference; levels 2 and 3 match the
        // answer's last digit as in createAdditionQuestion.
        String questionText;
        String answerText;
        int last;
        int m1, m2, n;
        // range of the first distractor
        int firstMin, firstMax;
        if (level == 1) {
            int x = randomInt(1, 9);
            int y = randomInt(5, 15);
            int z = randomInt(8, 30);
            n = x + y + z;
            m1 = n - 20;
            m2 = n + 20;
            // The first distractor's range starts at n - 14 instead of n - 20; for n 25 it is 11
            // to 45, while the others use 5 to 45.
            firstMin = n - 14;
            firstMax = m2;
            questionText = x + " + " + y + " + " + z + " = ?";
            answerText = "" + n;
            last = 0;
        } else if (level == 2) {
            int x = randomInt(40, 100);
            int y = randomInt(10, 90);
            int z = randomInt(7, 49);
            n = x + y - z; // 40 + 50 - 20
            m1 = n - 40;
            m2 = n + 50;
            firstMin = m1;
            firstMax = m2;
            questionText = x + " + " + y + " - " + z + " = ?";
            answerText = "" + n;
            last = n % 10 == 0 ? 10 : n % 10;
        } else {
            int x = randomInt(50, 120);
            int y = randomInt(1, 9);
            int z = randomInt(2, 9);
            // Multiplication binds first, so 60 + 4 X 7 has answer 88, not 448.
            n = x + y * z;
            m1 = n - 50;
            m2 = n + 50;
            firstMin = m1;
            // The first distractor may reach n + 52, two past the n + 50 limit of the others.
            firstMax = n + 52;
            questionText = x + " + " + y + " X " + z + " = ?";
            answerText = "" + n;
            last = n % 10 == 0 ? 10 : n % 10;
        }
        // Only d1 uses the first range; d2 and d3 exclude the answer and every earlier distractor.
        int d1 = randomDistractor(firstMin, firstMax, last, n);
        int d2 = randomDistractor(m1, m2, last, n, d1);
        int d3 = randomDistractor(m1, m2, last, n, d1, d2);

        return new Question(
                questionText,
                new String[]{"" + answerText, "" + d1, "" + d2, "" + d3},
                "" + n);
    }

    /**
     * Division terms always divide exactly, because the dividend is shown as y * d and the answer
     * uses y; for example, x 20, y 4, d 3, z 5 shows 20 + (12 ÷ 3) - 5 with answer 19. Level 3
     * writes negatives in parentheses and multiplies z by s, which is 0 or 1, so that term either
     * drops out or subtracts z: x 4, y 7, d 3, z 5, s 1 gives 4 - 7 + 3 - 5 = -5. Distractors have
     * no digit preference.
     */
    private Question createSignedQuestion(int level) {
        String questionText;
        String answerText;
        int n;
        if (level == 1) {
            int x = randomInt(9, 98);
            int y = randomInt(1, 9);
            int d = randomInt(2, 8);
            int z = randomInt(1, 9);
            n = x + y - z;
            questionText = x + " + (" + y * d + " ÷ " + d + ") " + "- " + z + " = ?";
            answerText = "" + n;
        } else if (level == 2) {
            int x = randomInt(50, 120);
            int y = randomInt(2, 6);
            int d = randomInt(2, 8);
            int z = randomInt(1, 9);
            // e is a multiple of y between 2y and 6y.
            int e = y * randomInt(2, 6);
            n = x - e + y - z;
            questionText = x + " - " + e + " + (" + y * d + " ÷ " + d + ") " + "- " + z + " = ?";
            answerText = "" + n;
        } else {
            int x = randomInt(1, 9);
            int y = randomInt(1, 9);
            int d = randomInt(2, 8);
            int z = randomInt(1, 9);
            int s = randomInt(0, 1);
            n = x - y + d - z * s;
            questionText = x + " + (-" + y + ") " + "- " + "(-" + d + ") " + "- (" + z + " X " + s + ") = ?";
            answerText = "" + n;
        }
        // Distractors lie within 10 of the answer, or within 30 at level 1.
        int m1 = n - 10, m2 = n + 10;
        if (level == 1) {
            m1 = n - 30;
            m2 = n + 30;
        }
        int d1 = randomDistractor(m1, m2, 0, n);
        int d2 = randomDistractor(m1, m2, 0, n, d1);
        int d3 = randomDistractor(m1, m2, 0, n, d1, d2);

        return new Question(
                questionText,
                new String[]{"" + answerText, "" + d1, "" + d2, "" + d3},
                "" + n);
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms, decelerating; fillAfter
     * keeps it in place when done.
     */
    private Animation createEnterAnimation() {
        Animation allAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        int duration = 250;
        allAnim.setDuration(duration);
        allAnim.setInterpolator(new DecelerateInterpolator());
        allAnim.setFillAfter(true);
        return allAnim;
    }

    /**
     * Slides a view one parent width to the left over 200 ms, accelerating, and leaves it there
     * until another animation starts on it.
     */
    private Animation createSlideOutAnimation() {
        Animation allAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        int duration = 200;
        allAnim.setRepeatCount(0);
        allAnim.setDuration(duration);
        allAnim.setFillAfter(true);

        allAnim.setInterpolator(new AccelerateInterpolator());
        return allAnim;
    }

    @Override
    public void nextRound() {
        // Shows the first question of a round prepared by startRound. It clears both end flags so
        // clicks count again, fills key 1 and slides the cards and question in. Errors are
        // reported, not thrown.
        try {
            roundEnded = false;
            readyToContinue = false;
            showNextQuestion();
            cardView1.startAnimation(createEnterAnimation());
            cardView2.startAnimation(createEnterAnimation());
            cardView3.startAnimation(createEnterAnimation());
            cardView4.startAnimation(createEnterAnimation());
            questionTextView.startAnimation(createEnterAnimation());
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in MultiPlayerLevel17Fragment", true);
        }
    }

    @Override
    public void showWaiting(String message, boolean isTie) {
        super.showWaiting(message, isTie);
        // Clears the question so the last one is not left showing during the waiting state.
        questionTextView.setText("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Both attach overloads set callback only if none is set and the host implements
        // GameCallback, so whichever runs first keeps its value.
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

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onClick(View v) {
        // After a round ends, every tap, on a card or not, stops here, and it continues only once
        // readyToContinue is set. Otherwise the tapped card's text is compared with the current
        // answer, and a wrong card is dimmed with a white shadow before showWrongAnswer runs. Taps
        // outside the cards are ignored during play.
        try {
            if (roundEnded) {
                if (readyToContinue)
                    continueAfterFeedback();

                return;
            }

            boolean isCorrect = false;
            if (v.getId() == R.id.card1) {
                isCorrect = questions.get(questionIndex).answer.equals(choiceTextView1.getText().toString());
                if (!isCorrect) {

                    choiceTextView1.setTextColor(WRONG_TEXT_COLOR);
                    choiceTextView1.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.white);
                }
            } else if (v.getId() == R.id.card2) {
                isCorrect = questions.get(questionIndex).answer.equals(choiceTextView2.getText().toString());
                if (!isCorrect) {

                    choiceTextView2.setTextColor(WRONG_TEXT_COLOR);
                    choiceTextView2.setShadowLayer(2,2,2, AppUtils.ColorUtils.white);
                }
            } else if (v.getId() == R.id.card3) {
                isCorrect = questions.get(questionIndex).answer.equals(choiceTextView3.getText().toString());
                if (!isCorrect) {

                    choiceTextView3.setTextColor(WRONG_TEXT_COLOR);
                    choiceTextView3.setShadowLayer(2,2,2,AppUtils.ColorUtils.white);
                }

            } else if (v.getId() == R.id.card4) {
                isCorrect = questions.get(questionIndex).answer.equals(choiceTextView4.getText().toString());
                if (!isCorrect) {

                    choiceTextView4.setTextColor(WRONG_TEXT_COLOR);
                    choiceTextView4.setShadowLayer(2,2,2,AppUtils.ColorUtils.white);
                }

            } else {
                return;
            }

            if (isCorrect) {

                // questionIndex equals questionsPerRound on the round's last question. If this is
                // also the last round, the player has won and elapsedTicks becomes the reported
                // result; otherwise startRound opens the next round's intro.
                if (questionIndex == questionsPerRound) {
                    if (currentRound == totalRounds) {
                        // You won
                        saveMeCount = elapsedTicks;
                        sendSaveMeCount();
                        showWaitingWon();
                    } else {
                        startRound();
                    }
                } else {
                    advanceQuestion();
                }

            } else {
                showWrongAnswer();
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick MultiPlayerLevel17Fragment");
        }
    }

    /**
     * Ends the round and waits for results, unless the fragment is no longer added. The correct
     * card turns green, found by comparing the answer with each card's text; because choices are
     * distinct, exactly one matches. The X plays the wrong animation, then a zoom-out, after which
     * the X is cleared and finishRoundAndSend runs, with any error there dropped.
     */
    private void showWrongAnswer() {
        try {
            if(!isAdded())
                return;
            roundEnded = true;
            waitingForResults = true;
            // A tap within the first second is ignored; after that, onClick calls
            // continueAfterFeedback.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readyToContinue = true;
                }
            }, 1000);

            wrongTextView.bringToFront();

            wrongTextView.setText("X");

            if(questions.get(questionIndex).answer.equals(choiceTextView1.getText().toString()))
                choiceTextView1.setTextColor(CORRECT_TEXT_COLOR);
            else if(questions.get(questionIndex).answer.equals(choiceTextView2.getText().toString()))
                choiceTextView2.setTextColor(CORRECT_TEXT_COLOR);
            else if(questions.get(questionIndex).answer.equals(choiceTextView3.getText().toString()))
                choiceTextView3.setTextColor(CORRECT_TEXT_COLOR);
            else if(questions.get(questionIndex).answer.equals(choiceTextView4.getText().toString()))
                choiceTextView4.setTextColor(CORRECT_TEXT_COLOR);


            Animation anim = AnimationFactory.createWrongAnimation();
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    final Animation anim = BaseLevelFragment.createZoomOutAnimation();
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                if (isAdded())
                                    wrongTextView.setText("");
                                finishRoundAndSend();
                            } catch (Throwable t) {
                                // do nothing
                            }
                        }
                    });
                    wrongTextView.startAnimation(anim);
                }

            });

            wrongTextView.startAnimation(anim);
        } catch (Throwable t) {
            Logger.logException(t,"animateWrong MultiPlayerLevelFragment");
        }
    }

    /**
     * Reached from a tap after a wrong answer: sends the round result and shows the failed waiting
     * screen.
     */
    private void continueAfterFeedback() {
        finishRoundAndSend();
        showWaitingFailed();
    }

    @Override
    public void onRelease() {

        // Drops the views and the callback, marks the round ended so onClick ignores taps, and
        // cancels the timer, ignoring any timer error.
        releaseViews();

        callback = null;

        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable t) {
            // do nothing
        }

    }

}
