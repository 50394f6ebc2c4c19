/*
 * A timed clock-arithmetic level with three rounds of three typed questions each. setupRound fills
 * answerOptions with "what time will it be or was it" prompts and their expected "hh:mm" answers,
 * and startRound hands the round's texts to the GameCallback. nextRound starts the tick timer and
 * shows the first question. onClick compares the typed hours and minutes with the current expected
 * time: it either slides in the next question, ends the round and stores its elapsed ticks, or
 * cancels the timer and shows the wrong-answer view. The fields roundEnded, inputLocked,
 * failureReady and currentIndex are shared between the UI thread, animation callbacks and the
 * timer thread, and they decide which of these paths a tap takes.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * A simple {@link Fragment} subclass.
 */
public class LevelFragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView questionText;
    private TextView correctAnswerText;
    private EditText hoursField;
    private EditText minutesField;
    private View bottomRow;
    private View answerRow;
    private ProgressBar secondTimeBar;
    private View backgroundLayout;
    private TextView tapToContinueTextView;

    /**
     * The pattern uses the 12-hour "hh" field, so an expected time of 13:10 is stored as "01:10",
     * and the player has to type it that way.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.US);
    /**
     * Keys run from 1 to 3 within a round; setupRound clears and refills them.
     */
    private SparseArray<Answer> answerOptions;
    private Timer countdownTimer;

    /**
     * Milliseconds are divided by the base tick length to give tick counts; with a 100 ms tick,
     * 50000 / 100 gives 500 ticks for round 1.
     */
    private final int timeLimit1 = 50000 / tickInterval;
    private final int timeLimit2 = 55000 / tickInterval;
    private final int timeLimit3 = 60000 / tickInterval;

    /**
     * Starts at 0 in setupRound, and showNextAnswer increments it before reading, so the first
     * question shown is key 1.
     */
    private int currentIndex;
    private boolean inputLocked;
    /**
     * When currentIndex equals this, a correct answer ends the round instead of advancing to
     * another question.
     */
    private int lastIndex;
    /**
     * Set only after the wrong-answer animation finishes; until then, taps after a wrong answer do
     * nothing.
     */
    private boolean failureReady;
    /**
     * Set when the timer runs out, so showFailedScreen shows the time-up message instead of the
     * correct answer; showFailedScreen clears it again.
     */
    private boolean timedOut;

    private class Answer {

        private String prompt;
        private String expectedTime; // expected answer in hh:mm format

        public Answer(String prompt, String expectedTime) {

            this.prompt = prompt;
            this.expectedTime = expectedTime;
        }
    }

    /**
     * Round 1 shows a clock time and asks what it will be after offsetMinutes; a higher
     * optionIndex uses larger offsets.
     */
    private Answer buildRound1Option(int optionIndex) {

        int hour;
        int minute;
        int offsetMinutes;

        if (optionIndex == 1) {
            hour = randomInRange(3, 5);
            minute = randomInRange(1, 59);
            offsetMinutes = randomInRange(10, 30);
        }
        else if (optionIndex == 2) {
            hour = randomInRange(1, 3);
            minute = randomInRange(1, 59);
            offsetMinutes = randomInRange(60, 100);
        }
        else {
            hour = randomInRange(1, 4);
            minute = randomInRange(1, 59);
            offsetMinutes = randomInRange(100, 200);
        }

        String time = formatTime(hour, minute);

        // Fixing the date and zeroing the seconds and milliseconds leaves only hour and minute to
        // affect the formatted result.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.DAY_OF_MONTH, 5);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        // For example, hour 4, minute 50, offsetMinutes 20 asks about 04:50 and expects 05:10.
        cal.add(Calendar.MINUTE, offsetMinutes);

        String html = String.format(getString(R.string.level42_rule_if_click_is_what_will_be_after), time, offsetMinutes);

        return new Answer(html, timeFormat.format(cal.getTime()));
    }

    /**
     * Round 2 shows an earlier time and the minutes that have passed since then, and asks for the
     * present time.
     */
    private Answer buildRound2Option(int optionIndex) {

        int hour;
        int minute;
        int offsetMinutes;

        if (optionIndex == 1) {
            hour = randomInRange(3, 5);
            minute = randomInRange(1, 59);
            offsetMinutes = randomInRange(10, 30);
        }
        else if (optionIndex == 2) {
            hour = randomInRange(5, 7);
            minute = randomInRange(1, 59);
            offsetMinutes = randomInRange(60, 100);
        }
        else {
            hour = randomInRange(7, 11);
            // Minutes up to 89 can roll over into the next hour; both calendars roll over the same
            // way, so the shown time and the answer stay consistent.
            minute = randomInRange(1, 89);
            offsetMinutes = randomInRange(100, 200);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.DAY_OF_MONTH, 5);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.HOUR_OF_DAY, hour);

        Calendar earlierCal = Calendar.getInstance();
        earlierCal.setTimeInMillis(System.currentTimeMillis());
        earlierCal.set(Calendar.DAY_OF_MONTH, 5);
        earlierCal.set(Calendar.MILLISECOND, 0);
        earlierCal.set(Calendar.SECOND, 0);
        earlierCal.set(Calendar.MINUTE, minute);
        earlierCal.set(Calendar.HOUR_OF_DAY, hour);
        // The earlier time is shown and the later one is expected. For example, hour 6, minute 10,
        // offsetMinutes 70 shows 05:00 and expects 06:10.
        earlierCal.add(Calendar.MINUTE, -offsetMinutes);

        String html = String.format(getString(R.string.level42_rule_if_about_minutes_clock_was_what_is_now),
                timeFormat.format(earlierCal.getTime()),
                offsetMinutes);

        return new Answer(html, timeFormat.format(cal.getTime()));
    }

    /**
     * Round 3 reverses round 1: it shows a time and asks what it was offsetMinutes earlier. For
     * example, hour 3, minute 5, offsetMinutes 20 shows 03:05 and expects 02:45.
     */
    private Answer buildRound3Option(int optionIndex) {

        int hour;
        int minute;
        int offsetMinutes;

        if (optionIndex == 1) {
            hour = randomInRange(3, 5);
            minute = randomInRange(1, 59);
            offsetMinutes = randomInRange(10, 30);
        }
        else if (optionIndex == 2) {
            hour = randomInRange(4, 7);
            minute = randomInRange(1, 59);
            offsetMinutes = randomInRange(60, 100);
        }
        else {
            hour = randomInRange(4, 7);
            // Minutes above 59 roll over into hours because Calendar is lenient by default. For
            // example, hour 5, minute 150 becomes 07:30, and subtracting offsetMinutes 80 expects 06:10.
            minute = randomInRange(100, 200);
            offsetMinutes = randomInRange(60, 100);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.DAY_OF_MONTH, 5);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.HOUR_OF_DAY, hour);

        Calendar earlierCal = Calendar.getInstance();
        earlierCal.setTimeInMillis(System.currentTimeMillis());
        earlierCal.set(Calendar.DAY_OF_MONTH, 5);
        earlierCal.set(Calendar.MILLISECOND, 0);
        earlierCal.set(Calendar.SECOND, 0);
        earlierCal.set(Calendar.MINUTE, minute);
        earlierCal.set(Calendar.HOUR_OF_DAY, hour);
        earlierCal.add(Calendar.MINUTE, -offsetMinutes);

        String html = String.format(getString(R.string.level42_rule_if_click_is_what_was_about),
                timeFormat.format(cal.getTime()),
                offsetMinutes);

        return new Answer(html, timeFormat.format(earlierCal.getTime()));
    }

    /**
     * Builds the same fixed-day calendar as the round builders, so a prompt time and an expected
     * time format identically.
     */
    private String formatTime(int hour, int minute) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.set(Calendar.DAY_OF_MONTH, 5);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        return timeFormat.format(cal.getTime());
    }

    /**
     * Pads single digits, so "5" and "7" become "05:07" to match timeFormat. Empty fields give ":"
     * and longer input is left as typed; neither can match an expected time.
     */
    private String formatClock(String hours, String minutes) {

        if (hours.length() == 1)
            hours = "0" + hours;

        if (minutes.length() == 1)
            minutes = "0" + minutes;

        return hours + ":" + minutes;
    }

    @Override
    public void onRelease() {

        // Setting roundEnded also makes a still-running timer task cancel itself on its next tick.
        releaseViews();

        callback = null;
        roundEnded = true;

        try {
            if (countdownTimer != null)
                countdownTimer.cancel();
            countdownTimer = null;
        }
        catch (Throwable t) {

        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both overloads keep a callback that is already set and only adopt the host if it
        // implements GameCallback.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback)context;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback)activity;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached, so level constants and view bindings are set up only once;
        // the progress bars are reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 42;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level42, container, false);

            bindViews();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        secondTimeBar.setProgress(0);
        secondTimeBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onClick(View v) {

        // The keyboard is dismissed on every tap, including background taps that are otherwise
        // ignored.
        hideKeyboard();

        // Once a round has ended, a tap only moves to the failure screen, and only after the
        // wrong-answer animation has set failureReady.
        if (roundEnded)
        {
            if (failureReady) {
                showFailedScreen();
            }
            return;
        }

        if (inputLocked)
            return;

        // Background taps only dismiss the keyboard. The editor action passes null, so it gets
        // past this check.
        if (v != null && v.getId() == R.id.background_layout)
            return;

        // Blocks repeated submissions until the slide animation finishes or the next round starts.
        inputLocked = true;

        // parse user response in format hour:minute
        String userResponse = formatClock(hoursField.getText().toString(), minutesField.getText().toString());

        if (userResponse.equals(answerOptions.get(currentIndex).expectedTime))
        {
            // the round ends after its last question is answered
            if (currentIndex == lastIndex)
            {
                roundEnded = true;
                countdownTimer.cancel();
                // The score is the number of ticks used, so a lower score is better in
                // calculateStars.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                }
                else  {
                    startRound();
                }
            }
            else
            {
                animateCorrectAnswer();
            }
        }
        else
        {
            countdownTimer.cancel();
            showWrongAnswer();
        }
    }

    /**
     * Decrementing first makes setupRound's increment land on the same round again; failing in
     * round 2 goes 2 → 1 → 2. Without tryAgain the count goes 0 → 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            }
            else {
                currentRound = 0;
            }

            roundEnded = false;
            startRound();
        }
        catch (Throwable t){
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {

        setupRound();

        // Shows the round's intro texts; the timer does not run until nextRound starts it.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void showNextAnswer()
    {
        currentIndex++;
        clearInputs();

        Answer answer = answerOptions.get(this.currentIndex);
        AppUtils.TextViewUtils.setHtmlText(questionText, answer.prompt);
    }

    private void setupRound()
    {
        correctAnswerText.setText(null);
        clearInputs();

        currentRound++;
        currentIndex = 0;
        answerOptions.clear();
        tapToContinueTextView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            // Every round has three questions; only the time limit and the question builder differ
            // between rounds.
            lastIndex = 3;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimit1;

            for (int i = 1; i < 4; i++) {
                answerOptions.put(i, buildRound1Option(i));
            }
        }
        else if (currentRound == 2) {
            lastIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimit2;

            for (int i = 1; i < 4; i++) {
                answerOptions.put(i, buildRound2Option(i));
            }
        }
        else if (currentRound == 3) {
            lastIndex = 3;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            maxTime = timeLimit3;

            for (int i = 1; i < 4; i++) {
                answerOptions.put(i, buildRound3Option(i));
            }
        }

        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);

        inputLocked = false;
        failureReady = false;
    }

    @Override
    public void nextRound() {

        try {
            clearInputs();
            // Starts the tick count from zero; showNextAnswer then moves currentIndex from 0 to 1.
            startTimer(0);
            showNextAnswer();

            failureReady = false;
            answerRow.startAnimation(createEnterAnimation());
            bottomRow.startAnimation(createEnterAnimation());
            inputLocked = false;
        }
        catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level42Fragment", true);
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        String tapToCont = getString(R.string.failed_level_cannot_be_paused);
        callback.showFailed(getString(R.string.you_failed_upper), tapToCont, "", getRoundText());
    }

    @Override
    public void calculateStars() {

        // Example with a 100 ms tick: total is 500 + 550 + 600 = 1650. A score below 1072.5 gives
        // 5 stars, below 1237.5 gives 4, below 1402.5 gives 3, and below 1518 gives 2; anything
        // else keeps 1.
        int total = timeLimit1
                + timeLimit2
                + timeLimit3;

        int score = roundScores.get(1)
                + roundScores.get(2)
                + roundScores.get(3);

        starCount = 1;

        if (score < 0.65 * total)
            starCount = 5;
        else if (score < 0.75 * total)
            starCount = 4;
        else if (score < 0.85 * total)
            starCount = 3;
        else if (score < 0.92 * total)
            starCount = 2;
    }

    @Override
    public void passRoundWithMaximum() {
        try
        {
            if (roundScores == null)
                return;

            // 56% of the limit is under the 0.65 cutoff; round 1 is stored as (int)(500 × 0.56) =
            // 280 ticks. If all three rounds pass this way, the total stays in the 5-star band.
            if (currentRound == 1)
                roundScores.put(1, (int)(timeLimit1 * 0.56));
            else if (currentRound == 2)
                roundScores.put(2, (int)(timeLimit2 * 0.56));
            else if (currentRound == 3)
                roundScores.put(3, (int)(timeLimit3 * 0.56));

        }
        catch (Throwable e1){
            try {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    private void bindViews() {

        (rootView.findViewById(R.id.ok_card_view)).setOnClickListener(this);
        backgroundLayout = rootView.findViewById(R.id.background_layout);
        backgroundLayout.setOnClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        secondTimeBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar2);

        hoursField = (EditText) rootView.findViewById(R.id.hours_editText);
        hoursField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Moves focus to the minutes field as soon as two hour digits are typed.
        hoursField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 2)
                    minutesField.requestFocus();
            }
        });

        minutesField = (EditText) rootView.findViewById(R.id.minutes_editText);
        minutesField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        minutesField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // same as clicking on continue button
                onClick(null);
                // and clear focus
                minutesField.clearFocus();
                return false;
            }
        });

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        answerRow = rootView.findViewById(R.id.linearLayout1);
        bottomRow = rootView.findViewById(R.id.bottom_layout);

        answerOptions = new SparseArray<>();
        random = new Random();

        questionText = (TextView)rootView.findViewById(R.id.text_textView);
        if (questionText != null) questionText.setTypeface(AppPreferences.font);
        correctAnswerText = (TextView)rootView.findViewById(R.id.correct_answer_textView);
        if (correctAnswerText != null) correctAnswerText.setTypeface(AppPreferences.font);
        tapToContinueTextView = (TextView)rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    private int randomInRange(int lower, int upper) {

        // Both bounds are inclusive: (3, 5) gives nextInt(3) + 3, which is 3, 4 or 5.
        return random.nextInt((upper - lower) + 1) + lower;
    }

    private void hideKeyboard() {

        try {
            View view = getActivity().getCurrentFocus();

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Besides hiding the current keyboard, this keeps the resize behaviour set in
            // onCreateView while asking the window to keep the keyboard hidden.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        catch (Throwable t) {

            Logger.logException(t, "Exception in hideKEyboard Level42Fragment");
        }
    }

    private void showFailedScreen()
    {
        try {
            if (!isAdded()){
                return;
            }

            String failed = getString(R.string.you_failed_upper);
            String msg = "";

            // The timer path sets timedOut right after calling showWrongAnswer. failureReady is
            // set only once the animation ends, so the flag is already set before a tap can reach
            // here.
            if (timedOut) {

                msg = getString(R.string.time_is_up);
                callback.showFailed(failed, msg, "", getRoundText());
            }
            else {

                msg = String.format(getString(R.string.level73_rule_correct_was), answerOptions.get(currentIndex).expectedTime);
                callback.showFailed(failed, msg, "", getRoundText());
            }

            timedOut = false;
        }
        catch (Throwable t) {
            Logger.logException(t, "Level42Fragment setFailedScreen");
        }
    }

    private void showWrongAnswer() {

        try {
            if (!isAdded()) {
                return;
            }

            // The fields are disabled so the answer cannot be changed while the correct answer is
            // on screen; clearInputs enables them again.
            minutesField.setEnabled(false);
            hoursField.setEnabled(false);
            backgroundLayout.requestFocus();

            correctAnswerText.startAnimation(createSlideInAnimation());
            AppUtils.TextViewUtils.setHtmlText(correctAnswerText, String.format(getString(R.string.level42_correct_answer), answerOptions.get(currentIndex).expectedTime));

            // Marks the round over, so the timer task stops and later taps go to the failure path
            // in onClick.
            roundEnded = true;

            AnimationHelper.AnimationEndListener callback = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // Only after the bounce ends does the next tap become able to open the
                        // failure screen.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            failureReady = false;
                            return;
                        }

                        failureReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            };
            wrongView.bringToFront();
            showWithBounce(null, callback);
        }
        catch (Throwable t) {
            Logger.logException(t, "Level42Fragment animatingWrong");
        }
    }

    private Animation createEnterAnimation()
    {
        // Slides the view in from one parent width to the right into its normal place; fillAfter
        // keeps it there.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );

        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    private Animation createSlideOutAnimation()
    {
        // Slides the view out one parent width to the left and leaves it off-screen until the
        // enter animation replaces it.
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f
        );

        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    private void animateCorrectAnswer() {

        answerRow.startAnimation(createSlideOutAnimation());

        Animation anim = createSlideOutAnimation();
        // Only the bottom row's animation has a listener, so the question swap and the unlock
        // follow that row's timing.
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {

                hoursField.setText("");
                minutesField.setText("");
                hoursField.requestFocus();
                showNextAnswer();

                answerRow.startAnimation(createEnterAnimation());

                Animation anim = createEnterAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {

                        // Input is unlocked only after the new question has fully slid in.
                        inputLocked = false;
                    }
                });

                bottomRow.startAnimation(anim);
            }
        });
        bottomRow.startAnimation(anim);
    }

    private void startTimer(int startTick) {

        inputLocked = false;
        roundEnded = false;
        // Ticks advance on the Timer thread. Each tick is tickInterval milliseconds, and the first
        // runs at once.
        elapsedTicks = startTick;

        progressBar.setMax(maxTime);
        secondTimeBar.setMax(maxTime);

        if (countdownTimer != null) countdownTimer.cancel();
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // roundEnded is set by answers, wrong-answer display and onRelease, so any of
                // these stops the task.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                secondTimeBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Setting the maximum to 1 and then the progress to 0 empties both bars
                        // once time runs out.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        secondTimeBar.setMax(1);
                        secondTimeBar.setProgress(1);
                        secondTimeBar.setProgress(0);

                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because an answer submitted
                                // between the tick and this runnable may already have ended the
                                // round.
                                if (!roundEnded) {
                                    showWrongAnswer();
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void clearInputs() {

        backgroundLayout.requestFocus();

        hoursField.clearFocus();
        minutesField.clearFocus();

        minutesField.setEnabled(true);
        hoursField.setEnabled(true);

        minutesField.getText().clear();
        minutesField.setText(null);
        hoursField.getText().clear();
        hoursField.setText(null);

        // Repeats the clearing once the field's queued work has run, so a text or focus change
        // that arrives in between is cleared too.
        hoursField.post(new Runnable() {
            @Override
            public void run() {
                hoursField.clearFocus();
                minutesField.clearFocus();

                minutesField.getText().clear();
                minutesField.setText(null);
                hoursField.getText().clear();
                hoursField.setText(null);
            }
        });
    }

}
