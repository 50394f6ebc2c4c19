/*
 * Runs a three-round multiplayer quiz level with three questions per round, each answered by
 * tapping one of four cards. onCreateView inflates and binds the views once. startRound calls
 * prepareRound, which builds the round's questions under keys 1 to 3 and resets the card styling.
 * nextRound then shows the first question, because showNextQuestion moves questionIndex from 0 to
 * 1. onClick checks the tapped card's text against the current answer. A correct answer slides in
 * the next question, or ends the round on its last question; a wrong one runs animateWrong.
 * isAnswerLocked blocks taps while a check or animation runs, and canAdvance gates the tap that
 * leaves a failed round.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Acts as the click listener for the root view and all four cards, so onClick must tell card taps
 * apart from background taps.
 */
public class MultiPlayerLevel32Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    /**
     * Holds a prompt text, four option strings in their pre-shuffle order, and the answer text.
     * Answers are matched by string equality with the card text, so the answer must equal one
     * option exactly.
     */
    public static class Question {
        private String text;
        private String[] options;
        private String answer;

        public Question(String text, String[] options, String answer) {
            this.text = text;
            this.options = options;
            this.answer = answer;
        }
    }

    private TextView wrongTextView;
    /**
     * Becomes true one second after a wrong answer. Until then, taps after the round ended are
     * ignored, so an immediate second tap cannot skip the wrong-answer display.
     */
    private boolean canAdvance;
    /**
     * Set as soon as a card tap is accepted, and cleared only when the next question is ready or a
     * new round is prepared. This stops double taps from being scored twice.
     */
    private boolean isAnswerLocked;

    private TextView questionTextView;
    private TextView answerView1;
    private TextView answerView2;
    private TextView answerView3;
    private TextView answerView4;
    /**
     * Set to 3 for every round in prepareRound; a correct answer on this key ends the round.
     */
    private int questionsPerRound;
    /**
     * Holds the key of the question on screen. Keys run from 1 to questionsPerRound because
     * showNextQuestion increments before reading, and prepareRound sets this to 0.
     */
    private int questionIndex;
    /**
     * Maps keys 1 to questionsPerRound to the round's questions; it is cleared and refilled by
     * each prepareRound.
     */
    private SparseArray<Question> questions;
    /**
     * Maps positions 0 to 3 to the four answer text views, so showNextQuestion can fill them by
     * index.
     */
    private SparseArray<TextView> answerViews;

    private static final int dimColor = AppUtils.ColorUtils.getColor(R.color.black_transparent);
    private static final int defaultTextColor = AppUtils.ColorUtils.white;
    private static final int correctColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);

    private TextView tapToContinueTextView;
    private View cardView1;
    private View cardView2;
    private View cardView3;
    private View cardView4;

    /**
     * Keeps a callback that is already set, and otherwise adopts the host if it implements
     * GameCallback. On newer platforms both overloads can run for one attach, and the null check
     * makes the second one do nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            Logger.logTrace("onClick Level32Fragment, gameOver: " + roundEnded + ", isClicked: " + isAnswerLocked);
            // Once the round has ended, card taps only lead to onTapContinue, and only after
            // canAdvance has turned true.
            if (roundEnded) {
                if (canAdvance) {
                    onTapContinue();
                }
            } else if (!isAnswerLocked) {
                // Locking before the comparison makes any further tap ignored until the lock is
                // released.
                isAnswerLocked = true;
                boolean isCorrect;

                if (v.getId() == R.id.card1) {
                    isCorrect = questions.get(questionIndex).answer.equals(answerView1.getText().toString());
                    if (!isCorrect) {
                        answerView1.setTextColor(dimColor);
                        answerView1.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.white);
                    }
                } else if (v.getId() == R.id.card2) {
                    isCorrect = questions.get(questionIndex).answer.equals(answerView2.getText().toString());
                    if (!isCorrect) {
                        answerView2.setTextColor(dimColor);
                        answerView2.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.white);
                    }
                } else if (v.getId() == R.id.card3) {
                    isCorrect = questions.get(questionIndex).answer.equals(answerView3.getText().toString());
                    if (!isCorrect) {
                        answerView3.setTextColor(dimColor);
                        answerView3.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.white);
                    }
                } else if (v.getId() == R.id.card4) {
                    isCorrect = questions.get(questionIndex).answer.equals(answerView4.getText().toString());
                    if (!isCorrect) {
                        answerView4.setTextColor(dimColor);
                        answerView4.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.white);
                    }
                } else {
                    // A tap on the background (the root view) is not an answer, so the lock is
                    // undone and nothing else happens.
                    isAnswerLocked = false;
                    return;
                }

                if (isCorrect) {
                    // The last question of the round was answered. The lock stays set until
                    // prepareRound clears it for the next round.
                    if (questionIndex == questionsPerRound) {
                        // The round's elapsedTicks is stored under the round number before
                        // deciding whether the level or only the round is finished.
                        roundScores.put(currentRound, elapsedTicks);
                        // End of round
                        if (currentRound == totalRounds) {
                            // Passed level
                            roundEnded = true;
                            saveMeCount = elapsedTicks;
                            sendSaveMeCount();
                            showWaitingWon();
                        } else {
                            // startRound runs prepareRound, which clears isAnswerLocked and moves
                            // currentRound on; with totalRounds at 3, this path is taken after
                            // rounds 1 and 2.
                            startRound();
                        }
                    } else {
                        animateCorrect();
                    }
                } else {
                    animateWrong();
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "onClick MultiPlayerLevel32Fragment");
        }
    }

    /**
     * Slides the four cards and the question text out to the left. Only the question text's exit
     * carries a listener, so the next question is filled in once that slide ends. The cards and
     * text then slide back in, and the lock is released only when the question text's enter
     * animation ends. Each view gets its own new Animation instance.
     */
    private void animateCorrect() {
        cardView1.startAnimation(createCardExitAnimation());
        cardView2.startAnimation(createCardExitAnimation());
        cardView3.startAnimation(createCardExitAnimation());
        cardView4.startAnimation(createCardExitAnimation());
        Animation exitAnimation = createCardExitAnimation();
        exitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextQuestion();
                cardView1.startAnimation(createCardEnterAnimation());
                cardView2.startAnimation(createCardEnterAnimation());
                cardView3.startAnimation(createCardEnterAnimation());
                cardView4.startAnimation(createCardEnterAnimation());
                Animation enterAnimation = createCardEnterAnimation();
                enterAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Releasing here, rather than when the new text is set, keeps taps out
                        // during the 250 ms slide-in.
                        isAnswerLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                questionTextView.startAnimation(enterAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        questionTextView.startAnimation(exitAnimation);
    }

    /**
     * Reached only after a wrong answer, once canAdvance is set; it clears the question and shows
     * the failed waiting state.
     */
    private void onTapContinue() {
        roundEnded = true;
        questionTextView.setText("");
        showWaitingFailed();
    }

    /**
     * Returns early if the fragment is not added, so no views or round state are touched after
     * detachment. Otherwise it ends the round as failed and marks the correct card in
     * correctColor. It then zooms the X mark in and out, shows the tap-to-continue text as the
     * zoom-out starts, and calls finishRoundAndSend after it ends.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) {
                return;
            }

            finishRound(false);
            // With roundEnded set, later card taps go to the continue branch of onClick instead of
            // being scored.
            roundEnded = true;

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    canAdvance = true;
                }
            }, 1000);

            wrongTextView.bringToFront();
            wrongTextView.setText("X");
            // The cards are scanned in order and the first one whose text equals the answer is
            // coloured; a wrongly tapped card already has dimColor from onClick.
            if (questions.get(questionIndex).answer.equals(answerView1.getText().toString())) {
                answerView1.setTextColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerView2.getText().toString())) {
                answerView2.setTextColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerView3.getText().toString())) {
                answerView3.setTextColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerView4.getText().toString())) {
                answerView4.setTextColor(correctColor);
            }

            Animation zoomInAnimation = BaseLevelFragment.createZoomInAnimation();
            zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation zoomOutAnimation = BaseLevelFragment.createZoomOutAnimation();
                    zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            tapToContinueTextView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                // Any throwable from sending the result or clearing the X here is
                                // caught and not logged.
                                finishRoundAndSend();
                                wrongTextView.setText("");
                            } catch (Throwable throwable) {
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    wrongTextView.startAnimation(zoomOutAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            wrongTextView.startAnimation(zoomInAnimation);
        } catch (Throwable throwable) {
            Logger.logException(throwable, "animateWrong MultiPlayerLevelFragment");
        }
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept between calls, so inflating, score setup and binding happen once, while
        // the progress bar reset and handleExtra run on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level32, container, false);

            initScores();
            levelNumber = 32;
            // Must stay in step with prepareRound, which builds questions only for rounds 1, 2 and
            // 3.
            totalRounds = 3;

            rootView.setOnClickListener(this);

            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }


    @Override
    public void startRound() {
        // prepareRound must run before showErrorScreen (the round intro) because it increments
        // currentRound and sets the header, rule and round texts that are shown.
        super.startRound();
        prepareRound();
        // callback is dereferenced here, so this needs an attached GameCallback host; onRelease
        // sets it to null.
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    /**
     * Increments before reading, so it must be called only when key questionIndex + 1 exists, and
     * each question needs at least four options. The options are first copied into views 0 to 3 in
     * order, then the option in view 0 is swapped with one random view. For example, options [a,
     * b, c, d] with randomIndex 2 show as [c, b, a, d]; with randomIndex 0 the order is unchanged.
     */
    private void showNextQuestion() {
        questionIndex++;
        Question question = questions.get(questionIndex);
        questionTextView.setText(question.text);
        for (int i = 0; i < 4; i ++) {
            answerViews.get(i).setText(question.options[i]);
        }
        int randomIndex = random.nextInt(4);
        if (randomIndex != 0) {
            answerViews.get(randomIndex).setText(question.options[0]);
            answerViews.get(0).setText(question.options[randomIndex]);
        }
    }

    /**
     * Advances currentRound, refills the questions and resets all round-level state. startRound
     * and restartRound depend on it moving currentRound forward by one.
     */
    private void prepareRound() {
        currentRound++;
        questionIndex = 0;
        questions.clear();
        // Undoes the dimmed text and white shadow set by onClick and the correctColor set by
        // animateWrong, so every card starts in white text with a black shadow.
        answerView1.setTextColor(defaultTextColor);
        answerView1.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.black);
        answerView2.setTextColor(defaultTextColor);
        answerView2.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.black);
        answerView3.setTextColor(defaultTextColor);
        answerView3.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.black);
        answerView4.setTextColor(defaultTextColor);
        answerView4.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.black);
        tapToContinueTextView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            questionsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < 4; i++) {
                questions.put(i, buildRound1Question(i));
            }
        } else if (currentRound == 2) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < 4; i++) {
                questions.put(i, buildRound2Question(i));
            }
        } else if (currentRound == 3) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Round 3 reuses both builders: one question from each round-1 array source and one
            // large-number question.
            questions.put(1, buildRound1Question(3));
            questions.put(2, buildRound2Question(2));
            questions.put(3, buildRound1Question(1));
        }
        roundText = getRoundText();

        wrongTextView.setText("");
        // Clearing the lock here also releases the lock left set after the last correct answer of
        // the previous round.
        isAnswerLocked = false;
    }

    /**
     * Builds four products and sorts them ascending, so the options start in ascending order
     * before showNextQuestion's swap. The answer is the last one for the largest prompt, or the
     * first one otherwise.
     */
    private Question buildRound2Question(int i) {
        // Each value is 214748364–536870911 times 50–300, so it lies between 10,737,418,200 (11
        // digits) and 161,061,273,300 (12 digits).
        long r1 = randomUniqueProduct(214748364, 536870911);
        long r2 = randomUniqueProduct(214748364, 536870911);
        long r3 = randomUniqueProduct(214748364, 536870911);
        long r4 = randomUniqueProduct(214748364, 536870911);

        List<Long> numbers = new ArrayList<>(4);
        numbers.add(r1);
        numbers.add(r2);
        numbers.add(r3);
        numbers.add(r4);
        Collections.sort(numbers, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
            }
        });
        boolean isLargest = random.nextBoolean();
        String answer = isLargest ? String.valueOf(numbers.get(3)) : String.valueOf(numbers.get(0));
        String text = isLargest ? getString(R.string.level32_rule_round_2_longest): getString(R.string.level32_rule_round_2_smallest);
        return new Question(text, new String[]{ String.valueOf(numbers.get(0)), String.valueOf(numbers.get(1)),
                String.valueOf(numbers.get(2)), String.valueOf(numbers.get(3))}, answer);
    }

    /**
     * Picks one entry from index band 0–2, two distinct entries from band 3–6 and one from band
     * 7–9, so each string array needs at least 10 entries. The answer is the band 7–9 entry for
     * the longest prompt, or the band 0–2 entry otherwise. Index 1 and 2 pick their own arrays;
     * any other value uses the third array.
     */
    private Question buildRound1Question(int i) {
        String[] answers;
        if (i == 1) {
            answers = getResources().getStringArray(R.array.level32_round_1_array_1);
        } else if (i == 2) {
            answers = getResources().getStringArray(R.array.level32_round_1_array_2);
        } else {
            answers = getResources().getStringArray(R.array.level32_round_1_array_3);
        }

        int firstIndex = randomInt(0, 2);
        int secondIndex = randomInt(3, 6);
        int thirdIndex = randomDistinctInt(3, 6, secondIndex);
        int fourthIndex = randomInt(7, 9);

        String answer1 = answers[firstIndex];
        String answer2 = answers[secondIndex];
        String answer3 = answers[thirdIndex];
        String answer4 = answers[fourthIndex];

        boolean isLargest = random.nextBoolean();
        String answer = isLargest ? answer4 : answer1;
        String text = isLargest ? getString(R.string.level32_rule_round_1_longest) : getString(R.string.level32_rule_round_1_smallest);
        return new Question(text, new String[] { answer1, answer2, answer3, answer4 }, answer);
    }

    /**
     * Returns a value in the inclusive range start to end, for example (3, 6) gives nextInt(4) +
     * 3, that is 3 to 6. end must not be below start, or nextInt receives a bound of zero or less
     * and throws IllegalArgumentException.
     */
    private int randomInt(int start, int end) {
        return random.nextInt(end - start + 1) + start;
    }

    // Multiplied as long so the product of the two random ints cannot overflow
    private long randomUniqueProduct(int start, int end, int... except) {
        // Redraws by recursion while the product equals a value in except; with no except values,
        // as in every call here, the first draw is returned.
        long number = (long) randomInt(start, end) * randomInt(50, 300);
        for (int num : except) {
            if (number == num) {
                return randomUniqueProduct(start, end, except);
            }
        }
        return number;
    }

    /**
     * Redraws by recursion until the value is not in except. For the range 3 to 6 with one
     * excluded value, each draw succeeds with chance 3 in 4.
     */
    private int randomDistinctInt(int start, int end, int... except) {
        int num = randomInt(start, end);
        for (int number : except) {
            if (num == number) {
                return randomDistinctInt(start, end, except);
            }
        }
        return num;
    }

    @Override
    public void restartRound(boolean grantExtraTries) {
        try {
            super.restartRound(grantExtraTries);
            // prepareRound will add one again, so decrementing replays the same round. For
            // example, round 2 goes to 1 and then back to 2, while 0 restarts at round 1.
            if (grantExtraTries) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    /**
     * Slides a view from one parent width to the right into place over 250 ms. fillAfter keeps it
     * in the final position.
     */
    private Animation createCardEnterAnimation() {
        Animation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        translateAnimation.setDuration(250);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }

    /**
     * Slides a view one parent width to the left over 200 ms. fillAfter keeps it off screen until
     * an enter animation replaces it.
     */
    private Animation createCardExitAnimation() {
        Animation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        return translateAnimation;
    }

    /**
     * Shows the first question of the prepared round, since questionIndex is 0 here, and slides
     * everything in. Unlike animateCorrect, it unlocks taps immediately rather than after the
     * animation ends.
     */
    @Override
    public void nextRound() {
        try {
            roundEnded = false;
            canAdvance = false;

            showNextQuestion();
            cardView1.startAnimation(createCardEnterAnimation());
            cardView2.startAnimation(createCardEnterAnimation());
            cardView3.startAnimation(createCardEnterAnimation());
            cardView4.startAnimation(createCardEnterAnimation());
            questionTextView.startAnimation(createCardEnterAnimation());

            isAnswerLocked = false;
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Exception in nextRound in MultiPlayerLevel32Fragment", true);
        }
    }

    /**
     * Setting roundEnded means later taps can only reach the continue branch, and clearing
     * callback drops the reference to the host.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    /**
     * Creates questions, answerViews and random, so it must run before prepareRound or
     * showNextQuestion. The card listeners use findViewById directly, so the layout must contain
     * all four card ids.
     */
    private void bindViews() {
        wrongTextView = (TextView) rootView.findViewById(R.id.text_view_wrong);
        cardView1 = rootView.findViewById(R.id.card1);
        cardView2 = rootView.findViewById(R.id.card2);
        cardView3 = rootView.findViewById(R.id.card3);
        cardView4 = rootView.findViewById(R.id.card4);
        questions = new SparseArray<>();
        answerViews = new SparseArray<>();

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        questionTextView = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionTextView != null) {
            questionTextView.setTypeface(AppPreferences.font);
        }

        answerView1 = (TextView) rootView.findViewById(R.id.textView1);
        if (answerView1 != null) {
            answerView1.setTypeface(AppPreferences.font);
        }
        answerView2 = (TextView) rootView.findViewById(R.id.textView2);
        if (answerView2 != null) {
            answerView2.setTypeface(AppPreferences.font);
        }
        answerView3 = (TextView) rootView.findViewById(R.id.textView3);
        if (answerView3 != null) {
            answerView3.setTypeface(AppPreferences.font);
        }
        answerView4 = (TextView) rootView.findViewById(R.id.textView4);
        if (answerView4 != null) {
            answerView4.setTypeface(AppPreferences.font);
        }
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);
        // Positions 0 to 3 follow textView1 to textView4, matching the index loop and the swap in
        // showNextQuestion.
        answerViews.put(0, answerView1);
        answerViews.put(1, answerView2);
        answerViews.put(2, answerView3);
        answerViews.put(3, answerView4);
    }

}
