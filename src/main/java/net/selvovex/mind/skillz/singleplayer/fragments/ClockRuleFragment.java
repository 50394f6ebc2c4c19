/*
 * Runs a timed three-round level in which the player reads a clock-arithmetic rule and types the
 * resulting hours and minutes. Each round, resetRound fills answerOptions with three ClockOption
 * questions of rising difficulty, and startRound passes the round text to the GameCallback.
 * nextRound starts a Timer whose ticks fill both progress bars. onClick joins the two inputs into
 * an "hh:mm" string and compares it with the current option's expectedTime. A correct answer
 * slides in the next question or ends the round and stores its elapsed ticks as the score; a wrong
 * answer or a timeout reveals the answer, and a later tap opens the failure screen.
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;

/**
 * Serves as the click listener for the OK card and for the background layout; the minutes field's
 * keyboard Done action also calls onClick, passing null.
 */
public class ClockRuleFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Holds one question: the rule shown to the player, rendered as HTML, and the answer in the
     * 12-hour "hh:mm" form produced by timeFormat.
     */
    private class ClockOption{
        private String expectedTime;
        private String ruleText;
        public ClockOption(String ruleText, String expectedTime){
            this.ruleText = ruleText;
            this.expectedTime = expectedTime;
        }

    }

    /**
     * Per-round time limits counted in timer ticks, not milliseconds: each millisecond budget is
     * divided by tickInterval, which startTimer also uses as the timer period. With a 100 ms
     * interval, for example, round one would allow 500 ticks.
     */
    private final int timeLimitLevelOne = 50000 / tickInterval, timeLimitLevelTwo = 55000 / tickInterval, timeLimitLevelThree = 60000 / tickInterval;

    private View backgroundLayout;
    private EditText hoursEditText;
    private EditText minutesEditText;
    private TextView textView;
    private TextView correctAnswerTextView;
    /**
     * Set only by the timer's timeout path, so showFailureScreen can tell "time is up" apart from
     * a wrong answer; showFailureScreen clears it again.
     */
    private boolean timedOut;
    /**
     * Keys run from 1 to 3 and match the step passed to the builders, so key 1 is the easiest
     * question of the round.
     */
    private SparseArray<ClockOption> answerOptions;
    private View inputLayout;
    private View bottomLayout;
    /**
     * answerIndex is the key of the question on screen. resetRound sets it to 0 and each
     * showNextQuestion increments it before reading, so the first question read is key 1.
     */
    private int answerIndex;
    /**
     * The round is complete when a correct answer arrives while answerIndex equals this value (3,
     * the last key).
     */
    private int answerTarget;
    /**
     * Blocks further answer submissions while a transition animation runs; it is released when the
     * bottom layout finishes sliding back in.
     */
    private boolean inputLocked;
    /**
     * Becomes true only after the wrong-answer bounce animation ends, so a tap during the
     * animation does not open the failure screen early.
     */
    private boolean canShowFailure;
    private Timer timer;
    /**
     * "hh" is the 12-hour hour with a leading zero, so 13:05 formats as "01:05"; players must type
     * the 12-hour form. The fixed locale keeps the output independent of the device locale.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.US);
    private TextView tapToContinueTextView;
    private ProgressBar secondaryProgressBar;

    public ClockRuleFragment() {
        super();
    }

    /**
     * Builds a rule asking for the time after adding minutes to a random clock time.
     * */
    private ClockOption buildLevelOneOption(int step){
        int minClockMinute;
        int maxClockMinute;

        int onesClockHour;
        int tensClockMinute;
        // The step picks the hour range, and the minute is always drawn from 1 to 59; for example,
        // step 2 draws an hour from 1 to 3.
        if(step == 1){
            minClockMinute = 1;
            maxClockMinute = 59;
            onesClockHour = randomInRange(3, 5);
            tensClockMinute = randomInRange(minClockMinute, maxClockMinute);
        }else if(step == 2){
            minClockMinute = 1;
            maxClockMinute = 59;
            onesClockHour = randomInRange(1, 3);
            tensClockMinute = randomInRange(minClockMinute, maxClockMinute);
        } else{
            minClockMinute = 1;
            maxClockMinute = 59;
            onesClockHour = randomInRange(1, 4);
            tensClockMinute = randomInRange(minClockMinute, maxClockMinute);
        }



        // Hours here never exceed 5, so the shown start time has the same form in 12-hour and
        // 24-hour notation.
        String randomTime = formatClockTime(onesClockHour, tensClockMinute);

        int minSkips;
        int maxSkips;
        int skips;
        // Larger steps add more minutes: 10–30, then 60–100, then 100–200, so later questions
        // cross more hour boundaries.
        if(step == 1){
            minSkips = 10;
            maxSkips = 30;
            skips = randomInRange(minSkips, maxSkips);

        } else if(step == 2){
            minSkips = 60;
            maxSkips = 100;
            skips = randomInRange(minSkips, maxSkips);
        } else{
            minSkips = 100;
            maxSkips = 200;
            skips = randomInRange(minSkips, maxSkips);
        }

        // The calendar keeps today's month and year with the day of month fixed at 5, and seconds
        // and milliseconds zeroed; only hour and minute reach the formatted result.
        Calendar clockTime = Calendar.getInstance();
        clockTime.setTimeInMillis(System.currentTimeMillis());
        clockTime.set(Calendar.DATE, 5);
        clockTime.set(Calendar.MILLISECOND, 0);
        clockTime.set(Calendar.SECOND, 0);
        clockTime.set(Calendar.MINUTE, tensClockMinute);
        clockTime.set(Calendar.HOUR_OF_DAY, onesClockHour);
        // add carries minutes into hours; for example 03:50 plus 20 minutes gives 04:10, which
        // becomes expectedTime.
        clockTime.add(Calendar.MINUTE, + skips);

        // The rule shows the start time and the number of minutes to add; the answer is the
        // shifted clockTime.
        String message = String.format(getString(R.string.level42_rule_if_click_is_what_will_be_after), randomTime, skips);

        return new ClockOption(message, timeFormat.format(clockTime.getTime()));
    }

    /**
     * Builds a backward question: the rule shows an earlier time and how many minutes have passed,
     * and the player must give the later "current" time. For example, a current time of 05:20 with
     * skips 70 shows 04:10 and expects 05:20.
     */
    private ClockOption buildLevelTwoOption(int step){
        int minClockMinute;
        int maxClockMinute;

        int onesClockHour;
        int tensClockHour;
        int tensClockMinute;
        if(step == 1){
            minClockMinute = 1;
            maxClockMinute = 59;
            tensClockHour = 3;
            // tensClockHour serves only as the lower bound of the hour range, so step 1 draws
            // hours 3 to 5.
            onesClockHour = randomInRange(tensClockHour, 5);
            tensClockMinute = randomInRange(minClockMinute, maxClockMinute);
        }else if(step == 2){
            minClockMinute = 1;
            maxClockMinute = 59;
            tensClockHour = 5;
            onesClockHour = randomInRange(tensClockHour, 7);
            tensClockMinute = randomInRange(minClockMinute, maxClockMinute);
        } else{
            minClockMinute = 1;
            // Calendar is lenient by default, so a minute above 59 rolls into the next hour; hour
            // 8 with minute 75, for example, becomes 09:15.
            maxClockMinute = 89;
            tensClockHour = 7;
            onesClockHour = randomInRange(tensClockHour, 11);
            tensClockMinute = randomInRange(minClockMinute, maxClockMinute);
        }


        int minSkips;
        int maxSkips;
        int skips;
        if(step == 1){
            minSkips = 10;
            maxSkips = 30;
            skips = randomInRange(minSkips, maxSkips);

        } else if(step == 2){
            minSkips = 60;
            maxSkips = 100;
            skips = randomInRange(minSkips, maxSkips);
        } else{
            minSkips = 100;
            maxSkips = 200;
            skips = randomInRange(minSkips, maxSkips);
        }


        // clockTimeNow holds the answer time; the second calendar starts from the same hour and
        // minute and is then moved back by skips.
        Calendar clockTimeNow = Calendar.getInstance();
        clockTimeNow.setTimeInMillis(System.currentTimeMillis());
        clockTimeNow.set(Calendar.DATE, 5);
        clockTimeNow.set(Calendar.MILLISECOND, 0);
        clockTimeNow.set(Calendar.SECOND, 0);
        clockTimeNow.set(Calendar.MINUTE, tensClockMinute);
        clockTimeNow.set(Calendar.HOUR_OF_DAY, onesClockHour);

        Calendar clockTime = Calendar.getInstance();
        clockTime.setTimeInMillis(System.currentTimeMillis());
        clockTime.set(Calendar.DATE, 5);
        clockTime.set(Calendar.MILLISECOND, 0);
        clockTime.set(Calendar.SECOND,0 );
        clockTime.set(Calendar.MINUTE, tensClockMinute);
        clockTime.set(Calendar.HOUR_OF_DAY, onesClockHour);
        clockTime.add(Calendar.MINUTE, -skips);
        // The message shows the earlier time (answer minus skips), so the player must add skips to
        // it to reach valueTime.
        String message =  String.format( getString(R.string.level42_rule_if_about_minutes_clock_was_what_is_now), timeFormat.format(clockTime.getTime()), skips);
        String valueTime = timeFormat.format(clockTimeNow.getTime());

        return new ClockOption(message, valueTime);
    }

    /**
     * Builds a question that counts backwards: the rule shows a time and a number of minutes, and
     * the player must give the time that many minutes earlier. For example, 06:15 with skips 80
     * expects 04:55.
     */
    private ClockOption buildLevelThreeOption(int step){
        int onesClockHour;
        int tensClockHour;
        int tensClockMinute;

        int minClockTime;
        int maxClockTime;
        if(step == 1){
            minClockTime = 1;
            maxClockTime = 59;
            tensClockHour = 3;
            onesClockHour = randomInRange(tensClockHour, 5);
            tensClockMinute = randomInRange(minClockTime, maxClockTime);
        }else if(step == 2){
            minClockTime = 1;
            maxClockTime = 59;
            tensClockHour = 4;
            onesClockHour = randomInRange(tensClockHour, 7);
            tensClockMinute = randomInRange(minClockTime, maxClockTime);
        } else{
            // Step 3 draws minutes from 100 to 200, which lenient Calendar turns into extra hours;
            // hour 5 with minute 150, for example, becomes 07:30 before skips are subtracted.
            minClockTime = 100;
            maxClockTime = 200;
            tensClockHour = 4;
            onesClockHour = randomInRange(tensClockHour, 7);
            tensClockMinute = randomInRange(minClockTime, maxClockTime);
        }

        int minSkips;
        int maxSkips;
        int skips;
        if(step == 1){
            minSkips = 10;
            maxSkips = 30;
            skips = randomInRange(minSkips, maxSkips);

        } else if(step == 2){
            minSkips = 60;
            maxSkips = 100;
            skips = randomInRange(minSkips, maxSkips);
        } else{
            // Steps 2 and 3 share the 60–100 minute range; only the start time differs.
            minSkips = 60;
            maxSkips = 100;
            skips = randomInRange(minSkips, maxSkips);
        }


        Calendar clockTimeNow = Calendar.getInstance();
        clockTimeNow.setTimeInMillis(System.currentTimeMillis());
        clockTimeNow.set(Calendar.DATE, 5);
        clockTimeNow.set(Calendar.MILLISECOND, 0);
        clockTimeNow.set(Calendar.SECOND, 0);
        clockTimeNow.set(Calendar.MINUTE, tensClockMinute);
        clockTimeNow.set(Calendar.HOUR_OF_DAY, onesClockHour);

        Calendar clockTime = Calendar.getInstance();
        clockTime.setTimeInMillis(System.currentTimeMillis());
        clockTime.set(Calendar.DATE, 5);
        clockTime.set(Calendar.MILLISECOND, 0);
        clockTime.set(Calendar.SECOND,0 );
        clockTime.set(Calendar.MINUTE, tensClockMinute);
        clockTime.set(Calendar.HOUR_OF_DAY, onesClockHour);
        clockTime.add(Calendar.MINUTE, -skips);
        // Here the rule shows the unshifted time, and the answer is the time moved back by skips,
        // which is the reverse of buildLevelTwoOption.
        String message =  String.format( getString(R.string.level42_rule_if_click_is_what_was_about), timeFormat.format(clockTimeNow.getTime()), skips);
        String valueTime = timeFormat.format(clockTime.getTime());

        return new ClockOption(message, valueTime);
    }


    /**
     * Formats an hour and minute through the same Calendar and timeFormat path as the answers, so
     * the question text and expected answers share one format.
     */
    private String formatClockTime(int hour, int minute){
        Calendar clockTime = Calendar.getInstance();
        clockTime.setTimeInMillis(System.currentTimeMillis());
        clockTime.set(Calendar.DATE, 5);
        clockTime.set(Calendar.MILLISECOND, 0);
        clockTime.set(Calendar.SECOND,0 );
        clockTime.set(Calendar.MINUTE, minute);
        clockTime.set(Calendar.HOUR_OF_DAY, hour);
        return timeFormat.format(clockTime.getTime());
    }

    /**
     * Pads each part to two digits so typed input matches timeFormat output; hours "4" and minutes
     * "7" become "04:07". An empty field stays empty, giving ":07", which cannot match any answer.
     */
    private String joinTimeParts(String hours, String minutes){
        if(hours.length() == 1)
            hours = "0"+hours;
        if(minutes.length() == 1)
            minutes = "0"+minutes;

        return hours+":"+minutes;
    }

    /**
     * Hides the soft keyboard for the focused view, then sets the window so the keyboard stays
     * hidden. All failures, including a detached fragment, are logged rather than thrown.
     */
    private void hideKeyboard() {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // ADJUST_RESIZE is kept in the mode so the layout still resizes when the keyboard is
            // opened again.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Throwable e) {
            Logger.logException(e,"Exception in hideKEyboard Level42Fragment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and level settings are built once and reused while rootView survives; the progress
        // reset below runs on every creation of the view.
        if (rootView == null) {
            initScores();
            levelNumber = 312;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level42, container, false);
            initViews();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        secondaryProgressBar.setProgress(0);
        secondaryProgressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onPauseBlocked(){
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }


    /**
     * Slides a view in from one parent width to the right back to its place over 250 ms, slowing
     * as it arrives.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, // fromXDelta
                Animation.RELATIVE_TO_PARENT, 0.0f, // toXDelta
                Animation.RELATIVE_TO_PARENT, 0.0f, // fromYDelta
                Animation.RELATIVE_TO_PARENT, 0.0f); // toYDelta
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        // fillAfter keeps the end position; the slide-out pairs with it so views stay off screen
        // until this animation brings them back.
        animation.setFillAfter(true);
        return animation;
    }



    private void initViews(){
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
        backgroundLayout = rootView.findViewById(R.id.background_layout);
        backgroundLayout.setOnClickListener(this);
        progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);
        secondaryProgressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar2);
        hoursEditText = (EditText) rootView.findViewById(R.id.hours_editText);
        hoursEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Moves focus to the minutes field once the hours field holds two characters, so a player
        // can type four digits without tapping.
        hoursEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length() == 2){
                    minutesEditText.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        minutesEditText = (EditText)rootView.findViewById(R.id.minutes_editText);
        minutesEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The Done action submits the answer like the OK button; it passes null, so the
        // background-layout check in onClick does not apply.
        minutesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionID, KeyEvent event) {
                onClick(null);
                minutesEditText.clearFocus();
                // Returning false leaves the editor action unconsumed, so the system's default
                // Done handling still runs.
                return false;
            }
        });
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        inputLayout = rootView.findViewById(R.id.linearLayout1);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);

        answerOptions = new SparseArray<>();
        // The Random instance is created here, so randomInRange and the question builders only
        // work after initViews has run.
        random = new Random();
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if(textView != null) {
            textView.setTypeface(AppPreferences.font);
        }

        correctAnswerTextView = (TextView) rootView.findViewById(R.id.correct_answer_textView);
        if(correctAnswerTextView != null) {
            correctAnswerTextView.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }

    }

    /**
     * Advances to the next key, clears both fields and shows that option's rule. When answerIndex
     * is already answerTarget the lookup returns null, but onClick ends the round before that can
     * happen.
     */
    private void showNextQuestion(){
        answerIndex++;
        clearInputs();
        ClockOption clockOption = answerOptions.get(answerIndex);
        AppUtils.TextViewUtils.setHtmlText(textView, clockOption.ruleText);
    }

    /**
     * Prepares the next round: increments currentRound, rebuilds all three questions and sets the
     * header, rule, tap text and time limit that startRound passes to the callback. The timer is
     * not started here; nextRound starts it.
     */
    private void resetRound(){
        correctAnswerTextView.setText(null);
        clearInputs();
        // currentRound is incremented before the switch, which is why restartRound decrements it
        // to replay the same round; a value outside 1–3 leaves answerOptions empty.
        currentRound++;
        answerIndex = 0;
        answerOptions.clear();
        tapToContinueTextView.setVisibility(View.INVISIBLE);

        switch (currentRound) {
            case 1:
                answerTarget = 3;
                headerText = getLevelTitle();
                ruleText = getString(R.string.choose_correct_answer);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitLevelOne;
                // Each pass builds the question for step i, so keys 1, 2 and 3 hold the easiest to
                // the hardest question of the round.
                for (int i = 1; i < 4; i++) {
                    answerOptions.put(i, buildLevelOneOption(i));
                }
                break;
            case 2:
                answerTarget = 3;
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.choose_correct_answer);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitLevelTwo;
                for (int i = 1; i < 4; i++) {
                    answerOptions.put(i, buildLevelTwoOption(i));
                }

                break;
            case 3:
                answerTarget = 3;
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.choose_correct_answer);
                tapToContinueText = getString(R.string.level33_tap_to_continue);
                maxTime = timeLimitLevelThree;
                for (int i = 1; i < 4; i++) {
                    answerOptions.put(i, buildLevelThreeOption(i));
                }

                break;
        }
        this.roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);

        // Clears the input lock and the failure flag left over from a previous round's answer or
        // timeout.
        inputLocked = false;
        canShowFailure = false;
    }

    /**
     * Mirror of createEnterAnimation: slides a view one parent width to the left over 200 ms,
     * speeding up, and holds it there.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
                0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Returns a pseudo-random number between min and max, inclusive.
     *
     * @param min Minimum value
     * @param max Maximum value.
     * @return Integer between min and max, inclusive.
     * @see Random#nextInt(int)
     */
    private int randomInRange(int min, int max) {

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return random.nextInt((max - min) + 1) + min;
    }


    /**
     * Builds the failure message: a timeout reports that time is up, otherwise the text names the
     * correct answer of the current question. Nothing happens when the fragment is detached.
     */
    private void showFailureScreen(){
        try {
            if(!isAdded()) return;
            if(timedOut){
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else{


                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        String.format(getString(R.string.level73_rule_correct_was), answerOptions.get(answerIndex).expectedTime),
                        "",
                        getRoundText());
            }
            // Reset so the next failure is classified afresh.
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t,"Level42Fragment setFailedScreen");
        }
    }



    /**
     * Slides the input row and the bottom layout out together; only the bottom layout's animation
     * has a listener. When it ends, the fields are cleared, the next question is shown and both
     * views slide back in.
     */
    private void animateCorrectTransition(){

        // A separate animation instance is created for each view, so the listener fires only once
        // per transition.
        inputLayout.startAnimation(createSlideOutAnimation());
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hoursEditText.setText("");
                minutesEditText.setText("");
                // Focus returns to the hours field so the player can type the next answer at once.
                hoursEditText.requestFocus();
                showNextQuestion();
                inputLayout.startAnimation(createEnterAnimation());

                Animation bottomSlideIn = createEnterAnimation();
                bottomSlideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Input unlocks only after the bottom layout has fully returned, so a fast
                        // tap cannot submit during the transition.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                bottomLayout.startAnimation(bottomSlideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bottomLayout.startAnimation(animation);
    }

    /**
     * Starts a fresh round clock from elapsedTicks, with both progress bars scaled to maxTime.
     * Ticks run on the Timer's thread, and the timeout handling is posted to the UI thread.
     */
    private void startTimer(int elapsedTicks){
        inputLocked = false;
        roundEnded = false;
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        secondaryProgressBar.setMax(maxTime);
        // Any previous timer is cancelled so two timers never advance elapsedTicks together.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // The delay is zero, so the first tick runs at once and elapsedTicks is 1 immediately
        // after start.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A finished round or stopped level ends the task at its next tick without
                // touching the views.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                // The tick count is the round's score when the last answer is correct; a lower
                // count is better.
                ClockRuleFragment.this.elapsedTicks++;
                progressBar.setProgress(ClockRuleFragment.this.elapsedTicks);
                secondaryProgressBar.setProgress(ClockRuleFragment.this.elapsedTicks);
                // Reaching maxTime ends the round as a timeout unless an answer has already ended
                // it.
                if (ClockRuleFragment.this.elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Each bar is rescaled to a maximum of 1 and left at progress 0, showing
                        // an empty bar.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        secondaryProgressBar.setMax(1);
                        secondaryProgressBar.setProgress(1);
                        secondaryProgressBar.setProgress(0);

                        // A detached fragment has no activity to post to, so the timeout is
                        // dropped.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // roundEnded is checked again on the UI thread because an answer
                                // may have ended the round after the tick queued this runnable.
                                if (!roundEnded) {
                                    animateWrongAnswer();
                                    // timedOut is set after animateWrongAnswer, so
                                    // showFailureScreen later reports "time is up" instead of the
                                    // correct answer.
                                    ClockRuleFragment.this.timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round as failed: locks both fields, reveals the expected answer, and after the
     * bounce animation arms canShowFailure so the next tap anywhere opens the failure screen.
     */
    private void animateWrongAnswer() {
        try {
            if(!isAdded()) return;
            minutesEditText.setEnabled(false);
            hoursEditText.setEnabled(false);
            backgroundLayout.requestFocus();

            // The answer shown is that of the question on screen, read by answerIndex.
            correctAnswerTextView.startAnimation(createSlideInAnimation());
            AppUtils.TextViewUtils.setHtmlText(correctAnswerTextView,
                    String.format(getString(R.string.level42_correct_answer), answerOptions.get(answerIndex).expectedTime));

            // Once roundEnded is true, onClick stops checking answers and a running timer task
            // cancels itself on its next tick.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null,  new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if(!isAdded()) return;
                        postTapToContinue(0L);

                        if (getActivity() == null) {
                            canShowFailure = false;
                            return;
                        }
                        // Only from here does a tap, including one on the background layout, call
                        // showFailureScreen.
                        canShowFailure = true;
                    } catch (Throwable t) {
                        Logger.logException(t,"Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t,"Level42Fragment animatingWrong");
        }
    }


    /**
     * Moves focus to the background, re-enables both fields and empties them. The same clearing is
     * repeated in a posted runnable.
     */
    private void clearInputs(){
        backgroundLayout.requestFocus();
        hoursEditText.clearFocus();
        minutesEditText.clearFocus();
        minutesEditText.setEnabled(true);
        hoursEditText.setEnabled(true);
        minutesEditText.getText().clear();
        minutesEditText.setText(null);
        hoursEditText.getText().clear();
        hoursEditText.setText(null);

        // Clear again after pending layout and focus changes have run
        hoursEditText.post(new Runnable() {
            @Override
            public void run() {
                hoursEditText.clearFocus();
                minutesEditText.clearFocus();
                minutesEditText.getText().clear();
                minutesEditText.setText(null);
                hoursEditText.getText().clear();
                hoursEditText.setText(null);
            }
        });
    }

    /**
     * Sums the three rounds' tick scores and compares them with the sum of the time limits; fewer
     * ticks earn more stars. For example, limits totalling 1650 and a score of 1000 (about 61%)
     * fall under 65% and give five stars. It reads rounds 1 to 3, so all three scores must be
     * stored.
     */
    @Override
    public void calculateStars() {
        int minScore;
        int score;

        minScore = timeLimitLevelOne+ timeLimitLevelTwo+ timeLimitLevelThree;

        score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        // One star is the floor, kept when the score is at least 92% of the total limit.
        starCount = 1;
        if(score < 0.65* minScore){
            starCount = 5;
        } else if(score < 0.75* minScore){
            starCount = 4;
        } else if(score < 0.85* minScore){
            starCount = 3;
        } else if(score < 0.92* minScore){
            starCount = 2;
        }
    }

    /**
     * Replays the current round when tryAgain is set; otherwise it restarts from round 1. Both
     * paths rely on resetRound incrementing currentRound.
     */
    @Override
    public void restartRound(boolean tryAgain){
        try {
            if(tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }

    }

    /**
     * Sets up the round's questions and asks the host to show the round's intro message; the timer
     * starts later, in nextRound.
     */
    @Override
    public void startRound() {
        resetRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for a prepared round: the timer runs from zero, the first question (key 1) is
     * shown, and both layouts slide in.
     */
    @Override
    public void nextRound() {
        try {
            clearInputs();
            startTimer(0);
            showNextQuestion();
            canShowFailure = false;
            inputLayout.startAnimation(createEnterAnimation());
            bottomLayout.startAnimation(createEnterAnimation());
            inputLocked = false;
        } catch (Throwable t) {
            Logger.reportException(t,"Exception in nextRound in Level42Fragment", true);
        }
    }

    /**
     * Stores a score of 56% of the round's limit. That is below the 65% five-star threshold, so a
     * passed round counts as a fastest-tier result in calculateStars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) roundScores.put(1, (int) (timeLimitLevelOne * 0.56));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (timeLimitLevelTwo * 0.56));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (timeLimitLevelThree * 0.56));
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e2) {
                Logger.logException(e2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }

    }

    /**
     * Releases views and drops the callback. roundEnded is set so any task already scheduled stops
     * at its next tick, even if cancel fails.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try{
            if(timer != null)
                timer.cancel();
            timer = null;
        }catch (Throwable e){

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Adopts the host as the GameCallback only when none is set; with the Activity overload below,
     * whichever runs first wins and the other does nothing.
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
     * Every tap hides the keyboard first. After a round has ended, a tap only opens the failure
     * screen, once the wrong-answer animation has armed it. Otherwise the tap submits the typed
     * time.
     */
    @Override
    public void onClick(View v) {
        hideKeyboard();
        if(roundEnded){
            if(canShowFailure) {
                showFailureScreen();
            }

        } else {
            // While a round runs, taps on the background only dismiss the keyboard, and locked
            // input ignores repeated submissions.
            if(inputLocked || (v != null && v.getId() == R.id.background_layout)) return;
            inputLocked = true;

            // Typed input is padded to match the "hh:mm" form of expectedTime, so "4" and "10"
            // compare as "04:10".
            String time = joinTimeParts(hoursEditText.getText().toString(), minutesEditText.getText().toString());
            if(time.equals(answerOptions.get(answerIndex).expectedTime)){
                // A correct answer to the last question stops the clock, records elapsedTicks as
                // the round score, and either shows success with stars after the last round or
                // sets up the next round.
                if(answerIndex == answerTarget){
                    timer.cancel();
                    roundEnded = true;
                    this.roundScores.put(currentRound, this.elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else{
                    // A correct answer to an earlier question keeps the clock running and animates
                    // in the next question; inputLocked stays set until that animation ends.
                    animateCorrectTransition();

                }
            } else{
                // Cancelling here means the timer never reports a timeout, so timedOut stays false
                // and the failure screen names the correct answer.
                timer.cancel();
                animateWrongAnswer();
            }
        }
    }
}
