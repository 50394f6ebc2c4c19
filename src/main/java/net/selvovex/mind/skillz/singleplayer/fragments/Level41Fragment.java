/*
 * Runs a timed three-round counting quiz. Each round holds three questions, and the player taps
 * one of six cards holding numbers, only one of which is the true count: words in a phrase in
 * round 1, occurrences of one letter in round 2, and letters in round 3. startRound builds the
 * round's questions and asks the host to show a message, nextRound then starts the tick timer and
 * shows the first question, and onClick checks each tap against the stored answer string. A
 * correct tap either slides in the next question or closes the round and stores its elapsed ticks;
 * a wrong tap or the timer running out highlights the right card and, after one more tap, reports
 * failure. The flags roundEnded, answerLocked and tapToContinueShown are shared by the click
 * handler, the animations and the timer thread, and they decide which taps are acted on.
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
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * The fragment is its own click listener; it is registered on the six cards and on the root view,
 * and onClick tells them apart by view id.
 */
public class Level41Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Resolved once when the class loads and shared by all instances; green marks the card holding
     * the answer after a failure, and red marks a card tapped wrongly.
     */
    private static final int correctColor = AppUtils.ColorUtils.getColor(R.color.light_green_bg);
    private static final int wrongColor = AppUtils.ColorUtils.getColor(R.color.red_dark);


    /**
     * Questions of the current round, keyed from 1 to questionsPerRound; setupRound clears and
     * refills it, and questionIndex holds the key of the one on screen.
     */
    private SparseArray<Question> questions;
    private Timer timer;
    private TextView ruleTitleView;
    private TextView quoteTextView;
    private TextView answerTextView1;
    private TextView answerTextView2;
    private TextView answerTextView3;
    private TextView answerTextView4;
    private TextView answerTextView5;
    private TextView answerTextView6;
    /**
     * Maps slots 0 to 5 onto the six answer views so nextItem can fill them in a loop and swap two
     * slots by index.
     */
    private SparseArray<TextView> answerTextViews;
    private CardView cardView1;
    private CardView cardView2;
    private CardView cardView3;
    private CardView cardView4;
    private CardView cardView5;
    private CardView cardView6;
    /**
     * Mutable copies of the string array resources, shuffled in place on the first question of
     * rounds 1 and 3.
     */
    private List<String> rule1Words;
    private List<String> rule3Words;
    /**
     * Key of the question on screen; setupRound sets it to 0 and nextItem increments it before
     * reading, so the first question shown is key 1.
     */
    private int questionIndex;
    private int questionsPerRound;
    /**
     * Set once the tap-to-continue text has finished appearing after a failure; only then does a
     * tap while roundEnded is set open the failed screen.
     */
    private boolean tapToContinueShown;
    /**
     * Set by the timer when time runs out, so showFailedScreen picks the time-is-up message
     * instead of the wrong-answer one.
     */
    private boolean timedOut;
    /**
     * Blocks further taps from the moment a card is tapped until the next question has slid in or
     * the timer restarts, so one question cannot be answered twice.
     */
    private boolean answerLocked;
    private View leftLayout;
    private View rightLayout;

    /**
     * Round time limits in ticks: the milliseconds divided by tickInterval, which startTimer uses
     * as the timer period in milliseconds, so round 1 lasts 30 seconds whatever the tick length;
     * with a 100 ms tick the limits are 300, 340 and 410 ticks.
     */
    private final int timeLimitRound1 = 30000 / tickInterval;
    private final int timeLimitRound2 = 34000 / tickInterval;
    private final int timeLimitRound3 = 41000 / tickInterval;


    @Override
    public void onAttach(Context context) {
        // Both attach overloads adopt the host as the callback only when none is set yet, so
        // whichever runs first wins and a second call does not replace it.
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
     * Looks up every view for the cached rootView, applies the shared font to the text views,
     * registers this fragment on the six cards and fills answerTextViews; onCreateView calls it
     * only when the root view is first inflated.
     */
    private void initViews() {

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }


        cardView1 = (CardView) rootView.findViewById(R.id.card1);
        cardView2 = (CardView) rootView.findViewById(R.id.card2);
        cardView3 = (CardView) rootView.findViewById(R.id.card3);
        cardView4 = (CardView) rootView.findViewById(R.id.card4);
        cardView5 = (CardView) rootView.findViewById(R.id.card5);
        cardView6 = (CardView) rootView.findViewById(R.id.card6);

        // getStringArray returns a plain array, so the words are copied into an ArrayList that
        // Collections.shuffle can reorder in place.
        String[] rule1Strs = getResources().getStringArray(R.array.level41_r1_array);
        rule1Words = new ArrayList<>();
        for (String s : rule1Strs) {
            rule1Words.add(s);
        }

        String[] rule3Strs = getResources().getStringArray(R.array.level41_r3_array);
        rule3Words = new ArrayList<>();
        for (String s : rule3Strs) {
            rule3Words.add(s);
        }


        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        leftLayout = rootView.findViewById(R.id.linearLayout1);
        rightLayout = rootView.findViewById(R.id.linearLayout2);
        questions = new SparseArray<>();
        answerTextViews = new SparseArray<>();

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);


        ruleTitleView = (TextView) rootView.findViewById(R.id.text_textView);
        if (ruleTitleView != null) {
            ruleTitleView.setTypeface(AppPreferences.font);
        }
        quoteTextView = (TextView) rootView.findViewById(R.id.quote_textView);
        answerTextView1 = (TextView) rootView.findViewById(R.id.textView1);
        if (answerTextView1 != null) {
            answerTextView1.setTypeface(AppPreferences.font);
        }
        answerTextView2 = (TextView) rootView.findViewById(R.id.textView2);
        if (answerTextView2 != null) {
            answerTextView2.setTypeface(AppPreferences.font);
        }
        answerTextView3 = (TextView) rootView.findViewById(R.id.textView3);
        if (answerTextView3 != null) {
            answerTextView3.setTypeface(AppPreferences.font);
        }
        answerTextView4 = (TextView) rootView.findViewById(R.id.textView4);
        if (answerTextView4 != null) {
            answerTextView4.setTypeface(AppPreferences.font);
        }
        answerTextView5 = (TextView) rootView.findViewById(R.id.textView5);
        if (answerTextView5 != null) {
            answerTextView5.setTypeface(AppPreferences.font);
        }
        answerTextView6 = (TextView) rootView.findViewById(R.id.textView6);
        if (answerTextView6 != null) {
            answerTextView6.setTypeface(AppPreferences.font);
        }

        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null) {
            tapToContinueView.setTypeface(AppPreferences.font);
        }

        // The cards receive the taps, not the text views inside them, and onClick matches these
        // card ids to decide which answer view to read.
        rootView.findViewById(R.id.card1).setOnClickListener(this);
        rootView.findViewById(R.id.card2).setOnClickListener(this);
        rootView.findViewById(R.id.card3).setOnClickListener(this);
        rootView.findViewById(R.id.card4).setOnClickListener(this);
        rootView.findViewById(R.id.card5).setOnClickListener(this);
        rootView.findViewById(R.id.card6).setOnClickListener(this);


        // Slot order follows card order: slot 0 is textView1 in card1, so an option placed in slot
        // k is the one read when card k+1 is tapped.
        answerTextViews.put(0, answerTextView1);
        answerTextViews.put(1, answerTextView2);
        answerTextViews.put(2, answerTextView3);
        answerTextViews.put(3, answerTextView4);
        answerTextViews.put(4, answerTextView5);
        answerTextViews.put(5, answerTextView6);

    }

    /**
     * Advances to the next question and writes its rule, text and six options into the views;
     * nextRound calls it at round start, and the slide-out end of animateToNextItem calls it
     * between questions. It returns early when the fragment is detached, and any exception is
     * logged rather than thrown out of an animation callback.
     */
    private void nextItem() {
        try {
            if (!isAdded()) {
                return;
            }
            // Pre-increment: after setupRound sets 0, the first call shows key 1 and the third
            // shows key 3, which onClick compares with questionsPerRound to detect the round's
            // last question.
            questionIndex++;

            Question question = questions.get(questionIndex);
            ruleTitleView.setText(question.rule);
            Logger.logTrace("quote: " + question.text);
            quoteTextView.setText(question.text);
            for (int i = 0; i < 6; i++) {
                answerTextViews.get(i).setText(question.options[i]);
            }
            // swap the first option with a random one of the first four slots
            int index = random.nextInt(4);
            // Example: with index 2, slot 2 shows options[0] and slot 0 shows options[2]; with
            // index 0 nothing moves. The answer is still found by its text, not by its slot, so
            // the swap only changes which card shows which number.
            if (index != 0) {
                answerTextViews.get(index).setText(question.options[0]);
                answerTextViews.get(0).setText(question.options[index]);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in nextItem() in Level41Fragment");
        }
    }

    /**
     * Prepares the next round without showing a question. It increments currentRound, resets the
     * question key, rebuilds three questions with that round's builder, and sets the header, rule,
     * tap text and time limit that startRound passes to the host. A round number other than 1 to 3
     * leaves questions empty.
     */
    private void setupRound() {
        currentRound++;
        questionIndex = 0;
        questions.clear();


        tapToContinueView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            questionsPerRound = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound1;


            // Keys run from 1 to questionsPerRound so they line up with the pre-incremented
            // questionIndex; the builder's index also decides when its word list is shuffled.
            for (int i = 1; i < (questionsPerRound + 1); i++) {
                questions.put(i, buildRule1Item(i));
            }
        } else if (currentRound == 2) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound2;

            for (int i = 1; i < (questionsPerRound + 1); i++) {
                questions.put(i, buildRule2Item(i));
            }
        } else if (currentRound == 3) {
            questionsPerRound = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitRound3;

            for (int i = 1; i < (questionsPerRound + 1); i++) {
                questions.put(i, buildRule3Item(i));
            }
        }

        // Clears what a failed attempt left behind: the wrong marker and the tap text are hidden,
        // and timedOut and tapToContinueShown are reset so an old timeout message cannot carry
        // over.
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueView.setText(null);
        roundText = getRoundText();
        timedOut = false;
        tapToContinueShown = false;
    }

    /**
     * Builds a word-count question from the phrase at position index of the word list. The list is
     * shuffled on the first call of each round, so each round draws new phrases, and words are
     * counted by splitting on single spaces after apostrophes, periods and commas are removed.
     * With index running from 1 to 3, the list needs at least four entries.
     */
    private Question buildRule1Item(int index) {
        if (index == 1) {
            Collections.shuffle(rule1Words);
        }
        String text = rule1Words.get(index);
        String cleanText = text.replace("'", "").replace(".", "").replace(",", "").toLowerCase();


        String[] letters = cleanText.split(" ");
        List<String> options = new ArrayList<>();

        // Example: "It's a fine day." becomes "its a fine day" and splits into 4 pieces, so 4 is
        // the answer; the five decoys are drawn from 7 to 18, each excluding the answer and the
        // decoys before it, so all six options differ.
        int correctNumber = letters.length;
        int index1 = randomIntExcluding(7, 18, correctNumber);
        int index2 = randomIntExcluding(7, 18, correctNumber, index1);
        int index3 = randomIntExcluding(7, 18, correctNumber, index1, index2);
        int index4 = randomIntExcluding(7, 18, correctNumber, index1, index2, index3);
        int index5 = randomIntExcluding(7, 18, correctNumber, index1, index2, index3, index4);

        String correctNumberStr = String.valueOf(correctNumber);

        options.add(String.valueOf(index1));
        options.add(String.valueOf(index2));
        options.add(String.valueOf(index3));
        options.add(String.valueOf(index4));
        options.add(String.valueOf(index5));
        options.add(correctNumberStr);
        // Shuffled so the correct string lands in a random position before it is copied into the
        // fixed six-slot array that nextItem reads.
        Collections.shuffle(options);
        String[] optionArray = new String[]{options.get(0), options.get(1), options.get(2), options.get(3), options.get(4), options.get(5)};

        return new Question(getString(R.string.level41_rule_1), text.toUpperCase(), optionArray, correctNumberStr);
    }

    /**
     * Builds a letter-count question from one of three fixed strings chosen by index. It picks a
     * letter from the string and counts how often that letter occurs after apostrophes, spaces,
     * periods and commas are removed and the text is lower-cased.
     */
    private Question buildRule2Item(int index) {
        List<String> options = new ArrayList<>(6);
        String text;
        if (index == 1) {
            text = getString(R.string.level41_r2_1);
        } else if (index == 2) {
            text = getString(R.string.level41_r2_2);
        } else {
            text = getString(R.string.level41_r2_3);
        }
        String cleanText = text.replace("'", "").replace(" ", "").replace(".", "").replace(",", "").toLowerCase();
        char randomChar;
        // With no exclusions this is a plain draw from 0 to length minus 2, which keeps
        // randomIndex + 1 inside the string when the drawn letter is replaced by its neighbour.
        int randomIndex = randomIntExcluding(0, cleanText.length() - 2);
        randomChar = cleanText.charAt(randomIndex);
        if (randomChar == 'i' || randomChar == 'I') {//cant select the letter I
            randomChar = cleanText.charAt(randomIndex + 1);
        }


        // Example: for clean text "banana" and letter 'a', the loop counts 3; the chosen letter is
        // taken from the text itself, so the answer is at least 1.
        int correctNumber = 0;
        for (int i = 0; i < cleanText.length(); i++) {
            char c = cleanText.charAt(i);
            if (c == randomChar) {
                correctNumber++;
            }
        }
        // The decoy ranges narrow from 1..14 to 5..14, yet each draw still has at least five
        // allowed values after its exclusions. All six numbers are distinct because each draw
        // excludes the answer and the earlier decoys.
        int number1 = randomIntExcluding(1, 14, correctNumber);
        int number2 = randomIntExcluding(2, 14, correctNumber, number1);
        int number3 = randomIntExcluding(3, 14, correctNumber, number1, number2);
        int number4 = randomIntExcluding(4, 14, correctNumber, number1, number2, number3);
        int number5 = randomIntExcluding(5, 14, correctNumber, number1, number2, number3, number4);


        String correctNumberStr = String.valueOf(correctNumber);

        options.add(String.valueOf(number1));
        options.add(String.valueOf(number2));
        options.add(String.valueOf(number3));
        options.add(String.valueOf(number4));
        options.add(String.valueOf(number5));
        options.add(correctNumberStr);
        Collections.shuffle(options);
        String[] optionArray = new String[]{options.get(0), options.get(1), options.get(2), options.get(3), options.get(4), options.get(5)};

        // The rule string is used as a format pattern filled with the chosen letter in upper case,
        // while the shown text is the raw string upper-cased with its punctuation intact.
        return new Question(String.format(getString(R.string.level41_rule_2), String.valueOf(randomChar).toUpperCase()), text.toUpperCase(), optionArray, correctNumberStr);
    }

    /**
     * Builds a letter-total question from the phrase at position index of the rule3 list, which is
     * shuffled on the round's first call. The count is the phrase's length after apostrophes,
     * periods, spaces and commas are removed.
     */
    private Question buildRule3Item(int index) {
        if (index == 1) {
            Collections.shuffle(rule3Words);
        }
        String text = rule3Words.get(index);
        String cleanText = text.replace("'", "").replace(".", "").replace(" ", "").replace(",", "").toLowerCase();


        List<String> options = new ArrayList<>();

        int correctNumber = cleanText.length();
        // Decoys come from the answer minus 8 to the answer plus 8, a range of 17 values of which
        // at most five are excluded; for a clean length of 20, they lie in 12..28 apart from 20
        // and the earlier decoys.
        int index1 = randomIntExcluding(cleanText.length() - 8, cleanText.length() + 8, correctNumber);
        int index2 = randomIntExcluding(cleanText.length() - 8, cleanText.length() + 8, correctNumber, index1);
        int index3 = randomIntExcluding(cleanText.length() - 8, cleanText.length() + 8, correctNumber, index1, index2);
        int index4 = randomIntExcluding(cleanText.length() - 8, cleanText.length() + 8, correctNumber, index1, index2, index3);
        int index5 = randomIntExcluding(cleanText.length() - 8, cleanText.length() + 8, correctNumber, index1, index2, index3, index4);

        String correctNumberStr = String.valueOf(correctNumber);

        options.add(String.valueOf(index1));
        options.add(String.valueOf(index2));
        options.add(String.valueOf(index3));
        options.add(String.valueOf(index4));
        options.add(String.valueOf(index5));
        options.add(correctNumberStr);
        Collections.shuffle(options);
        String[] optionArray = new String[]{options.get(0), options.get(1), options.get(2), options.get(3), options.get(4), options.get(5)};


        return new Question(getString(R.string.level41_rule_3), text.toUpperCase(), optionArray, correctNumberStr);
    }

    /**
     * Inflates and initialises the layout only on the first call and caches it in rootView, so
     * later calls reuse the same views and game state; the progress bar is reset and the arguments
     * are handed to handleExtra on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            levelNumber = 41;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level41, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Moves a layout one full parent width to the left in 200 ms, accelerating; fillAfter keeps it
     * off-screen after the end, so its content can be changed unseen.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOutAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f
        );

        slideOutAnimation.setRepeatCount(0);
        slideOutAnimation.setDuration(200);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setInterpolator(new AccelerateInterpolator());

        return slideOutAnimation;

    }

    /**
     * Brings a layout in from one parent width to the right back to its own place in 250 ms,
     * decelerating, and holds it there.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation slideInAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f
        );
        slideInAnimation.setDuration(250);
        slideInAnimation.setInterpolator(new DecelerateInterpolator());
        slideInAnimation.setFillAfter(true);
        return slideInAnimation;
    }

    /**
     * Handles taps on the cards and on the root view. After a round has ended, a tap does
     * something only once tapToContinueShown is set, and then it opens the failed screen. While
     * the round runs, a tap must pass the throttle and answerLocked before the tapped card's text
     * is compared with the stored answer.
     */
    @Override
    public void onClick(View v) {
        try {

            if (roundEnded) {
                if (tapToContinueShown) {
                    showFailedScreen();
                }
            } else {

                if (ClickThrottle.isIntervalElapsed()) {

                    // Locking before the card checks means a second tap during the shake or the
                    // slide animations returns here; the lock is released by animateToNextItem,
                    // startTimer, nextRound or the non-card branch below.
                    if (!answerLocked) {
                        answerLocked = true;
                    } else {
                        return;
                    }
                    boolean correctAnswer;
                    if (v.getId() == R.id.card1) {
                        correctAnswer = questions.get(questionIndex).answer.equals(answerTextView1.getText().toString());
                        if (!correctAnswer) {
                            cardView1.setCardBackgroundColor(wrongColor);
                            // A wrong tap turns the card red and shakes it for 1000 ms;
                            // animateWrongAnswer then marks the correct card.
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(cardView1);
                        }
                    } else if (v.getId() == R.id.card2) {
                        correctAnswer = questions.get(questionIndex).answer.equals(answerTextView2.getText().toString());
                        if (!correctAnswer) {
                            cardView2.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(cardView2);
                        }
                    } else if (v.getId() == R.id.card3) {
                        correctAnswer = questions.get(questionIndex).answer.equals(answerTextView3.getText().toString());
                        if (!correctAnswer) {
                            cardView3.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(cardView3);
                        }
                    } else if (v.getId() == R.id.card4) {
                        correctAnswer = questions.get(questionIndex).answer.equals(answerTextView4.getText().toString());
                        if (!correctAnswer) {
                            cardView4.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(cardView4);
                        }
                    } else if (v.getId() == R.id.card5) {
                        correctAnswer = questions.get(questionIndex).answer.equals(answerTextView5.getText().toString());
                        if (!correctAnswer) {
                            cardView5.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(cardView5);
                        }
                    } else if (v.getId() == R.id.card6) {
                        correctAnswer = questions.get(questionIndex).answer.equals(answerTextView6.getText().toString());
                        if (!correctAnswer) {
                            cardView6.setCardBackgroundColor(wrongColor);
                            AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.Shake);
                            builder.duration(1000);
                            builder.playOn(cardView6);
                        }
                    } else {
                        // A tap on the root view or any other view is not an answer, so the lock
                        // taken above is handed back.
                        answerLocked = false;
                        return;
                    }


                    if (correctAnswer) {
                        // questionIndex equal to questionsPerRound means the last question of the
                        // round was answered, for example key 3 of 3.
                        if (questionIndex == questionsPerRound) {
                            roundEnded = true;
                            timer.cancel();
                            // The ticks elapsed when the last answer was tapped become this
                            // round's score, so a faster round gives a lower score, and
                            // calculateStars rewards lower totals.
                            roundScores.put(currentRound, elapsedTicks);
                            if (currentRound == totalRounds) {
                                calculateStars();
                                callback.showSuccessScreen(getBeFasterMessage(), starCount);
                            } else {
                                // Starting the next round here leaves answerLocked set; it is
                                // released when nextRound restarts the timer.
                                startRound();
                            }
                        } else {
                            animateToNextItem();
                        }
                    } else {
                        // Stopping the timer first keeps a timeout from firing a second failure
                        // while the wrong-answer animation runs.
                        timer.cancel();
                        animateWrongAnswer();
                    }

                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level41 onClick", true);
        }
    }

    /**
     * Opens the host's failed screen with the time-is-up text when the timer ran out and the
     * wrong-answer text otherwise, then clears timedOut for the next attempt.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level41Fragment setFailedScreen");
        }
    }

    /**
     * Slides both halves out together. Only the right half's end listener loads the next question
     * and slides both halves back in, and only the right half's slide-in end releases
     * answerLocked, so taps stay blocked through the whole 450 ms exchange.
     */
    private void animateToNextItem() {
        leftLayout.startAnimation(createSlideOutAnimation());

        Animation rightAnim = createSlideOutAnimation();
        rightAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                nextItem();

                leftLayout.startAnimation(createSlideInAnimation());


                final Animation rightAnimNewQuestion = createSlideInAnimation();
                rightAnimNewQuestion.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        answerLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                rightLayout.startAnimation(rightAnimNewQuestion);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rightLayout.startAnimation(rightAnim);


    }

    /**
     * Starts a fresh timer for the round: it clears the lock and the round-ended flag, sets the
     * progress maximum to maxTime, and cancels any running timer so two never count at once. The
     * task runs on the Timer's own thread every tickInterval ms from now, counting ticks into
     * elapsedTicks and the progress bar.
     */
    private void startTimer(final int startTickCount) {
        answerLocked = false;
        roundEnded = false;
        elapsedTicks = startTickCount;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Checking roundEnded and isStopped lets the task end itself even when the Timer
                // is not cancelled, for example after a wrong answer has set roundEnded.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Reaching maxTime means time is up. The failure animation touches views, so it is
                // posted to the UI thread through the activity, and roundEnded is checked again
                // there because a tap may have ended the round in between.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!roundEnded) {
                                    animateWrongAnswer();
                                    // timedOut is set right after animateWrongAnswer returns,
                                    // before its end listener can show the tap text, so
                                    // showFailedScreen sees it and picks the time-is-up message.
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0L, tickInterval);
    }

    /**
     * Shows the failure state. It sets roundEnded so taps no longer count as answers and the timer
     * task stops, and it paints green the single card whose text equals the answer; the options
     * are distinct numbers, so exactly one card matches. It then calls showWithBounce, and when
     * that animation ends, the tap-to-continue text drops in and tapToContinueShown is set, which
     * lets the next tap reach showFailedScreen.
     */
    private void animateWrongAnswer() {

        try {

            if (!isAdded()) {
                return;
            }
            roundEnded = true;
            // Raised above its siblings so the wrong marker is drawn over the cards.
            wrongView.bringToFront();

            // highlight the card holding the correct answer
            if (questions.get(questionIndex).answer.equals(answerTextView1.getText().toString())) {
                cardView1.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerTextView2.getText().toString())) {
                cardView2.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerTextView3.getText().toString())) {
                cardView3.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerTextView4.getText().toString())) {
                cardView4.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerTextView5.getText().toString())) {
                cardView5.setCardBackgroundColor(correctColor);
            } else if (questions.get(questionIndex).answer.equals(answerTextView6.getText().toString())) {
                cardView6.setCardBackgroundColor(correctColor);
            }


            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        Activity activity = getActivity();
                        if (activity == null) {
                            // Without an activity the tap text is not shown and the flag stays
                            // false, so taps after the round has ended do nothing.
                            tapToContinueShown = false;
                            return;
                        }

                        tapToContinueView.setVisibility(View.VISIBLE);
                        tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500);
                        builder.playOn(tapToContinueView);
                        tapToContinueShown = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "LevelFragment animatingWrong");
        }


    }


    /**
     * Inclusive at both ends: randomInt(7, 18) calls nextInt(12) and adds 7, which gives a value
     * from 7 to 18.
     */
    private int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Redraws by recursion until the number matches none of the exclusions, so the range must hold
     * at least one allowed value; with no exclusions it is a plain randomInt.
     */
    private int randomIntExcluding(int min, int max, int... exclude) {
        int number = randomInt(min, max);
        for(int i : exclude) {
            if(number == i) {
                return randomIntExcluding(min, max, exclude);
            }
        }
        return number;
    }




    /**
     * One question: the rule title, the text shown upper-cased, the six option strings in slot
     * order before nextItem's swap, and the answer string that onClick and animateWrongAnswer
     * compare with the card texts.
     */
    public static class Question {
        private String rule;
        private String text;
        private String[] options;
        private String answer;

        public Question(String rule, String text, String[] options, String answer) {
            this.rule = rule;
            this.text = text;
            this.options = options;
            this.answer = answer;
        }
    }

    /**
     * After the base handling, a blocked pause is reported to the host as a failure with the
     * cannot-be-paused message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());

    }

    /**
     * Rates the run by total ticks over the three rounds against the sum of the three limits:
     * under 60 percent gives 5 stars, under 75 percent gives 4, under 85 percent gives 3, under 91
     * percent gives 2, and anything else gives 1. The limits add up to 105 seconds, so finishing
     * all rounds in under 63 seconds earns 5 stars, and 95.55 seconds or more earns 1. roundScores
     * must hold scores for rounds 1 to 3.
     */
    @Override
    public void calculateStars() {
        int maxScore = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (score < (maxScore * 0.60)) {
            starCount = 5;
        } else if (score < (maxScore * 0.75)) {
            starCount = 4;
        } else if (score < (maxScore * 0.85)) {
            starCount = 3;
        } else if (score < (maxScore * 0.91)) {
            starCount = 2;
        }
    }

    /**
     * Replays the current round when tryAgain is set, because setupRound increments currentRound
     * again; otherwise it resets currentRound to 0 so play starts over from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {

            if (!tryAgain) {
                currentRound = 0;
            } else {
                currentRound--;
            }
            roundEnded = false;
            startRound();

        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * setupRound must run first, since it produces the header, rule and round texts passed to the
     * host's message; the timer starts later, in nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    /**
     * Begins play of a prepared round: it restores all six cards to the accent colour after any
     * red or green marking, starts the timer from zero, shows the first question and slides both
     * halves in. The timer is started before nextItem, so the first question appears with the
     * clock already running.
     */
    @Override
    public void nextRound() {
        try {
            cardView1.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView2.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView3.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView4.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView5.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            cardView6.setCardBackgroundColor(AppUtils.ColorUtils.colorAccent);
            startTimer(0);
            nextItem();
            tapToContinueShown = false;
            leftLayout.startAnimation(createSlideInAnimation());
            rightLayout.startAnimation(createSlideInAnimation());
            answerLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level41Fragment", true);
        }
    }

    /**
     * Records the current round as passed at 56 percent of its time limit, truncated to whole
     * ticks. If all three rounds are passed this way, the total is at most 56 percent of the
     * summed limits, below the 60 percent mark, so calculateStars gives 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.56));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.56));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.56));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Releases the views and the callback, and sets roundEnded so a still-running timer task
     * cancels itself on its next tick, before the timer is cancelled and dropped.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Throwable ex) {
            //ignored
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }
}
