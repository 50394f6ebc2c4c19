/*
 * Runs a three-round clock-arithmetic level: each round generates three questions that give a time
 * on a 12-hour clock and a number of minutes, and the player types the resulting hour and minute
 * into two fields. resetRound fills the round's questions, startRound shows the round intro
 * through the callback, and nextRound starts a tick timer and shows the first question. onClick
 * compares each answer with a stored "hh:mm" string. A correct answer slides to the next question
 * or ends the round and records its elapsed ticks; a wrong answer or a timeout shows the right
 * answer, and the next tap opens the failure screen. Stars come from the total ticks over all
 * rounds, with fewer ticks earning more stars.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Acts as the click listener for the OK card and the background, and onClick also runs when the
 * minutes field fires a keyboard action.
 */
public class Level42Fragment extends BaseLevelFragment implements View.OnClickListener {

    private View backgroundLayout;
    private EditText hoursEditText;
    private EditText minutesEditText;
    private TextView questionTextView;
    private TextView correctAnswerTextView;
    /**
     * Questions of the current round, keyed 1 to lastChallengeIndex; key 0 is never filled,
     * because challengeIndex starts at 0 and is incremented before each lookup.
     */
    private SparseArray<Challenge> challenges;
    private int lastChallengeIndex;
    /**
     * Key of the question on screen, used by onClick, animateWrongAnswer and showFailedScreen to
     * read its answer.
     */
    private int challengeIndex;
    /**
     * Set only after the wrong-answer bounce has finished, so the tap that opens the failure
     * screen cannot happen mid-animation.
     */
    private boolean failedScreenReady;
    /**
     * Set when an answer is submitted, so taps are ignored until the next question has fully slid
     * in or a new round starts.
     */
    private boolean inputLocked;
    private View inputLayout;
    private View bottomLayout;
    private ProgressBar secondTimeProgressBar;
    /**
     * Set by the timer when the limit is reached; it makes showFailedScreen print the time-up
     * message instead of the correct answer, and is reset there.
     */
    private boolean timedOut;
    private TextView tapToContinueTextView;
    /**
     * Per-round limits counted in timer ticks, not milliseconds; they also set the star thresholds
     * in calculateStars.
     */
    private final int timeLimitLevel1;
    private final int timeLimitLevel2;
    private final int timeLimitLevel3;

    public Level42Fragment() {
        // Seconds times 1000, divided by the tick length in ms, with integer truncation; a
        // tickInterval of 100 would give 70000 / 100 = 700 ticks.
        timeLimitLevel1 = 70 * 1000 / tickInterval;
        timeLimitLevel2 = 85 * 1000 / tickInterval;
        timeLimitLevel3 = 90 * 1000 / tickInterval;
    }

    /**
     * Replaced on each startTimer call; onClick cancels it when a round ends or an answer is
     * wrong.
     */
    private Timer timer;

    /**
     * The Context and Activity overloads both keep a callback that is already set, so the first
     * one that finds a GameCallback wins.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) callback = (GameCallback) context;
        }
    }

    /**
     * question is shown as HTML text; answer is the exact "hh:mm" string that the typed input must
     * equal.
     */
    private class Challenge {
        private String question;
        private String answer;

        public Challenge(String question, String answer) {
            this.question = question;
            this.answer = answer;
        }
    }

    /**
     * Round 1 question: the answer is the start time plus delta minutes. For example, 5:30 with
     * delta 100 becomes 7:10, so the answer is "07:10".
     */
    private Challenge createChallenge(int index) {
        String question;
        String answer;

        int hours;
        int minutes;
        int delta;
        if (index == 1) {
            hours = randomInRange(3, 5);
            minutes = randomInRange(1, 59);

            delta = randomInRange(60, 100);
        } else if (index == 2) {
            hours = randomInRange(1, 3);
            minutes = randomInRange(1, 59);

            delta = randomInRange(100, 200);
        } else {
            hours = randomInRange(1, 3);
            minutes = randomInRange(30, 59);

            delta = randomInRange(200, 250);
        }

        // Built from the same hours and minutes as the calendar below, so the shown time matches
        // the base of the sum.
        String now = formatClockTime(hours, minutes);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Fixes the day of month to the 5th, so only the hour and minute come from the random
        // values and the date part is never shown.
        calendar.set(Calendar.DATE, 5);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        // Calendar.add rolls the hour over, so minutes past 59 carry into the hour. The largest
        // round-1 case is 5:59 + 100 = "07:39".
        calendar.add(Calendar.MINUTE, delta);
        answer = timeFormat.format(calendar.getTime());

        // Fills the resource string's two placeholders with the start time and the delta in
        // minutes.
        question = String.format(getString(R.string.level42_rule_if_click_is_what_will_be_after), now, delta);

        return new Challenge(question, answer);
    }

    /**
     * Round 2 question: it shows the time delta minutes before the base time and asks for the base
     * time. For example, base 2:05 with delta 150 shows "11:35" (23:35 the day before) and expects
     * "02:05".
     */
    private Challenge createPastTimeChallenge(int index) {
        String question;
        String answer;

        int hours;
        int minutes;
        int delta;

        if (index == 1) {
            hours = randomInRange(3, 5);
            minutes = randomInRange(1, 59);

            delta = randomInRange(60, 100);
        } else if (index == 2) {
            hours = randomInRange(1, 4);
            minutes = randomInRange(1, 10);

            delta = randomInRange(100, 200);
        } else {
            hours = randomInRange(1, 3);
            minutes = randomInRange(3, 50);

            delta = randomInRange(200, 250);
        }


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DATE, 5);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.HOUR_OF_DAY, hours);

        // A second calendar, so the base time in calendar stays unchanged for the answer while
        // this one is moved back by delta.
        Calendar pastCalendar = Calendar.getInstance();
        pastCalendar.setTimeInMillis(System.currentTimeMillis());
        pastCalendar.set(Calendar.DATE, 5);
        pastCalendar.set(Calendar.MILLISECOND, 0);
        pastCalendar.set(Calendar.SECOND, 0);
        pastCalendar.set(Calendar.MINUTE, minutes);
        pastCalendar.set(Calendar.HOUR_OF_DAY, hours);
        pastCalendar.add(Calendar.MINUTE, -delta);

        question = String.format(getString(R.string.level42_rule_if_about_minutes_clock_was_what_is_now),
                timeFormat.format(pastCalendar.getTime()), delta);
        answer = timeFormat.format(calendar.getTime());

        return new Challenge(question, answer);
    }

    /**
     * Round 3 question: it shows the base time and expects the time delta minutes earlier. For
     * example, base 1:50 with delta 110 gives 0:00, which "hh" formats as "12:00".
     */
    private Challenge createFutureTimeChallenge(int index) {
        String question;
        String answer;

        int hours;
        int minutes;
        int delta;

        if (index == 1) {
            hours = randomInRange(3, 5);
            minutes = randomInRange(40, 59);

            delta = randomInRange(60, 90);
        } else if (index == 2) {
            hours = randomInRange(1, 4);
            minutes = randomInRange(50, 59);

            delta = randomInRange(100, 200);
        } else {
            hours = randomInRange(1, 2);
            minutes = randomInRange(40, 58);

            delta = randomInRange(200, 250);
        }


        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DATE, 5);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.HOUR_OF_DAY, hours);

        Calendar pastCalendar = Calendar.getInstance();
        pastCalendar.setTimeInMillis(System.currentTimeMillis());
        pastCalendar.set(Calendar.DATE, 5);
        pastCalendar.set(Calendar.MILLISECOND, 0);
        pastCalendar.set(Calendar.SECOND, 0);
        pastCalendar.set(Calendar.MINUTE, minutes);
        pastCalendar.set(Calendar.HOUR_OF_DAY, hours);
        pastCalendar.add(Calendar.MINUTE, -delta);

        question = String.format(getString(R.string.level42_rule_if_click_is_what_was_about),
                timeFormat.format(calendar.getTime()), delta);
        answer = timeFormat.format(pastCalendar.getTime());

        return new Challenge(question, answer);
    }

    /**
     * "hh" gives 01 to 12 with no AM/PM marker, so a typed "18" for an 06 answer never matches.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm", Locale.US);

    /**
     * Formats a fixed hour and minute on the same pinned date used by the question builders.
     */
    private String formatClockTime(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.DATE, 5);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.HOUR_OF_DAY, hours);

        return timeFormat.format(calendar.getTime());
    }

    /**
     * Handles taps on the OK card, taps on the background, and the minutes field's keyboard action
     * (with v null). Which branch runs depends on roundEnded and inputLocked.
     */
    @Override
    public void onClick(View v) {

        hideKeyboard();

        // After a wrong answer or a timeout, a tap only opens the failure screen, and only once
        // the bounce has finished.
        if (roundEnded) {
            if (failedScreenReady) showFailedScreen();
        } else if (inputLocked) {
            return;
        } else if (v != null && v.getId() == R.id.background_layout) {
            return;
        } else {
            // Locked before checking, so a second tap while the slide animation runs is dropped.
            inputLocked = true;

            Challenge currentChallenge = challenges.get(challengeIndex);

            String answerText = formatHoursMinutes(hoursEditText.getText().toString(), minutesEditText.getText().toString());

            // Exact string match after padding: "6" and "5" become "06:05".
            if (answerText.equals(currentChallenge.answer)) {

                // A correct answer on the last question ends the round. The timer is cancelled so
                // the recorded ticks stop here.
                if (challengeIndex == lastChallengeIndex) {
                    roundEnded = true;
                    timer.cancel();

                    // The round score is the elapsed ticks, so lower is better.
                    roundScores.put(currentRound, elapsedTicks);

                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else startRound();
                } else {
                    animateToNextChallenge();
                }
            } else {
                // The timer is stopped first so it cannot also fire the timeout path on top of the
                // wrong-answer animation.
                timer.cancel();
                animateWrongAnswer();
            }
        }
    }

    /**
     * Pads only one-character parts. "7" and "5" give "07:05", an empty field stays empty (":05"),
     * and longer text is kept as typed.
     */
    private String formatHoursMinutes(String hours, String minutes) {

        if (hours.length() == 1) hours = "0" + hours;

        if (minutes.length() == 1) minutes = "0" + minutes;

        return hours + ":" + minutes;
    }

    /**
     * Any failure, such as the fragment having no activity, is caught and logged rather than
     * thrown into the click handler.
     */
    private void hideKeyboard() {
        try {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // Keeps the keyboard hidden when the window regains focus, while keeping the resize
            // mode set in onCreateView.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } catch (Throwable e) {
            Logger.logException(e, "Exception in hideKEyboard Level42Fragment");
        }
    }

    /**
     * Same lookup as the Context overload, for platforms that call this form.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) callback = (GameCallback) activity;
        }
    }

    /**
     * Slides a view in from one parent width to the right over 250 ms. fillAfter keeps it in place
     * when the animation ends.
     */
    private Animation createEnterAnimation() {
        Animation inAnimation;
        inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        inAnimation.setDuration(250);
        inAnimation.setInterpolator(new DecelerateInterpolator());
        inAnimation.setFillAfter(true);
        return inAnimation;
    }

    /**
     * The view tree and round setup are built once and reused when the view is created again; the
     * progress bars are reset on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();

            // Level settings read by the base class; totalRounds must match the three round
            // branches in resetRound.
            levelNumber = 243;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level42, container, false);

            initViews();

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        secondTimeProgressBar.setProgress(0);
        secondTimeProgressBar.setVisibility(View.VISIBLE);
        // Passes the fragment arguments on to the base class each time the view is created.
        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Binds the views, creates the challenge store and Random, and applies the shared font to the
     * three text views when they exist.
     */
    private void initViews() {
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
        backgroundLayout = rootView.findViewById(R.id.background_layout);
        backgroundLayout.setOnClickListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        secondTimeProgressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar2);
        hoursEditText = (EditText) rootView.findViewById(R.id.hours_editText);
        hoursEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Auto-advances focus so the player can type the time without tapping the minutes field.
        hoursEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // two hour digits entered, move on to the minutes
                if (s.length() == 2) {
                    minutesEditText.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        minutesEditText = (EditText) rootView.findViewById(R.id.minutes_editText);
        minutesEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Fires for any editor action on the minutes field and submits through onClick. Returning
        // false leaves the action to the default handling as well.
        minutesEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Level42Fragment.this.onClick(null);
                // Clears focus so the field is no longer active once the answer has been sent.
                minutesEditText.clearFocus();

                return false;
            }
        });
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        inputLayout = rootView.findViewById(R.id.linearLayout1);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        challenges = new SparseArray<>();
        random = new Random();
        questionTextView = rootView.findViewById(R.id.text_textView);
        if (questionTextView != null) {
            questionTextView.setTypeface(AppPreferences.font);
        }
        correctAnswerTextView = rootView.findViewById(R.id.correct_answer_textView);
        if (correctAnswerTextView != null) {
            correctAnswerTextView.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Moves to the next key, then clears the fields and shows that question. It must not run once
     * challengeIndex equals lastChallengeIndex, or get returns null.
     */
    private void showNextChallenge() {
        challengeIndex++;

        clearInputs();

        Challenge challenge = challenges.get(challengeIndex);

        TextViewUtils.setHtmlText(questionTextView, challenge.question);
    }


    /**
     * A pause is not allowed in this level, so it is reported as a failure through the callback.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * tryAgain steps currentRound back by one, so the increment in resetRound repeats the same
     * round; otherwise play restarts from round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }


    /**
     * Builds the new round's questions and texts, then lets the callback show the intro; nextRound
     * runs afterwards to start play.
     */
    @Override
    public void startRound() {
        resetRound();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for a round prepared by resetRound. The timer starts from 0, and
     * showNextChallenge moves challengeIndex from 0 to the first question.
     */
    @Override
    public void nextRound() {
        try {
            clearInputs();

            startTimer(0);

            showNextChallenge();

            failedScreenReady = false;

            inputLayout.startAnimation(createEnterAnimation());

            bottomLayout.startAnimation(createEnterAnimation());

            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level42Fragment", true);
        }
    }

    /**
     * Records a score of 56% of the current round's limit. Because 0.56 is below the 0.65
     * threshold, three rounds passed this way earn 5 stars; with limits of 700, 850 and 900 the
     * sum is 392 + 476 + 504 = 1372, against a threshold of 0.65 × 2450 = 1592.5.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (0.56 * timeLimitLevel1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.56 * timeLimitLevel2));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.56 * timeLimitLevel3));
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
     * Advances currentRound and regenerates its three questions, one generator per round. It also
     * resets the texts, the time limit and the wrong-answer state.
     */
    private void resetRound() {
        correctAnswerTextView.setText(null);

        clearInputs();

        currentRound++;
        challengeIndex = 0;
        // Old questions are removed so keys from the previous round cannot remain.
        challenges.clear();
        tapToContinueTextView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            lastChallengeIndex = 3;

            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // maxTime is read by startTimer for the progress bars and the timeout check.
            maxTime = timeLimitLevel1;

            for (int i = 1; i < 4; i++) {
                challenges.put(i, createChallenge(i));
            }
        } else if (currentRound == 2) {
            lastChallengeIndex = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitLevel2;

            for (int i = 1; i < 4; i++) {
                challenges.put(i, createPastTimeChallenge(i));
            }
        } else if (currentRound == 3) {
            lastChallengeIndex = 3;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = timeLimitLevel3;

            for (int i = 1; i < 4; i++) {
                challenges.put(i, createFutureTimeChallenge(i));
            }
        }

        // Read after currentRound has been incremented, so it shows the new round.
        roundText = getRoundText();

        wrongView.setVisibility(View.INVISIBLE);

        // Unlocked here because a wrong answer leaves inputLocked set from onClick.
        inputLocked = false;

        failedScreenReady = false;
    }

    /**
     * Slides a view out one parent width to the left over 200 ms, accelerating, and keeps it off
     * screen afterwards.
     */
    private Animation createSlideOutAnimation() {
        Animation outAnimation;
        outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        outAnimation.setRepeatCount(0);
        outAnimation.setDuration(200);
        outAnimation.setFillAfter(true);
        outAnimation.setInterpolator(new AccelerateInterpolator());

        return outAnimation;
    }

    /**
     * Both bounds are inclusive: (3, 5) gives nextInt(3), which is 0 to 2, plus 3, so 3 to 5.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Compares the summed ticks of rounds 1 to 3 with the summed limits. With allMax 2450 and a
     * score of 2000, the checks below 1592.5 and 1837.5 fail and the check below 2082.5 passes,
     * giving 3 stars.
     */
    @Override
    public void calculateStars() {

        int allMax = timeLimitLevel1 + timeLimitLevel2 + timeLimitLevel3;

        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        // Default for a score at or above 92% of the summed limits.
        starCount = 1;

        if (score < allMax * 0.65) {
            starCount = 5;
        } else if (score < allMax * 0.75) {
            starCount = 4;
        } else if (score < allMax * 0.85) {
            starCount = 3;
        } else if (score < allMax * 0.92) {
            starCount = 2;
        }

    }

    /**
     * Chooses the time-up text or the correct answer of the current question. It returns early
     * once the fragment is detached, because getString needs it attached.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;

            if (timedOut) {
                callback
                        .showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback
                        .showFailed(getString(R.string.you_failed_upper), String.format(
                                getString(R.string.level73_rule_correct_was),
                                challenges.get(challengeIndex).answer), "", getRoundText());
            }

            // Cleared so a later wrong answer is not reported as a timeout.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level42Fragment setFailedScreen");
        }
    }

    /**
     * Slides both layouts out. The listener sits only on the bottom layout's animation, and that
     * layout drives the switch to the next question.
     */
    private void animateToNextChallenge() {
        inputLayout.startAnimation(createSlideOutAnimation());

        Animation outAnimation = createSlideOutAnimation();

        outAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Clears the old answer while the layouts are off screen and before the new
                // question is shown.
                hoursEditText.setText("");
                minutesEditText.setText("");

                hoursEditText.requestFocus();

                showNextChallenge();

                // The input layout slides in without a listener; the bottom layout's enter
                // animation decides when input is unlocked.
                inputLayout.startAnimation(createEnterAnimation());
                Animation inAnimation = createEnterAnimation();
                inAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Taps are accepted again only once the new question is fully on screen.
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                bottomLayout.startAnimation(inAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bottomLayout.startAnimation(outAnimation);
    }

    /**
     * Counts ticks from startTicks on a background Timer thread. Reaching maxTime triggers the
     * same wrong-answer flow as a wrong typed answer.
     */
    private void startTimer(final int startTicks) {
        inputLocked = false;

        roundEnded = false;

        elapsedTicks = startTicks;

        progressBar.setMax(maxTime);
        secondTimeProgressBar.setMax(maxTime);

        // Only one timer runs at a time; the previous one is stopped before it is replaced.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Fixed-rate schedule with no initial delay, so the first run raises elapsedTicks to
        // startTicks + 1 at once.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself once the round has ended or the level has stopped, even
                // when the Timer was not cancelled.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                secondTimeProgressBar.setProgress(elapsedTicks);
                // time is up
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        // Sets each bar to max 1 and then to progress 0, which empties it visually
                        // once time is up.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        secondTimeProgressBar.setMax(1);
                        secondTimeProgressBar.setProgress(1);
                        secondTimeProgressBar.setProgress(0);
                        Activity activity = getActivity();
                        // Without an activity there is no UI thread to post to, so the task just
                        // stops.
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because an answer may have
                                    // ended the round after the timer thread saw the limit.
                                    if (!roundEnded) {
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

    /**
     * Disables both fields, slides in the correct answer, and marks the round ended so the next
     * tap routes to the failure screen. It returns early once the fragment is detached.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) return;
            minutesEditText.setEnabled(false);
            hoursEditText.setEnabled(false);
            backgroundLayout.requestFocus();
            correctAnswerTextView.startAnimation(createSlideInAnimation());
            TextViewUtils.setHtmlText(correctAnswerTextView, String.format(getString(R.string.level42_correct_answer), challenges.get(challengeIndex).answer));

            roundEnded = true;

            wrongView.bringToFront();

            // When the bounce ends, the tap-to-continue hint is posted and failedScreenReady is
            // set, but only while an activity is still attached.
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;

                        postTapToContinue(0);

                        if (getActivity() == null) failedScreenReady = false;
                        else failedScreenReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Level42Fragment animatingWrong");
        }
    }

    /**
     * Moves focus to the background, re-enables both fields and empties them.
     */
    private void clearInputs() {
        backgroundLayout.requestFocus();

        hoursEditText.clearFocus();
        minutesEditText.clearFocus();
        minutesEditText.setEnabled(true);
        hoursEditText.setEnabled(true);
        minutesEditText.getText().clear();
        minutesEditText.setText(null);
        hoursEditText.getText().clear();
        hoursEditText.setText(null);

        // Repeats the clearing after the work already queued on the UI thread has run, so text or
        // focus that arrives in the same pass is also removed.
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
     * Drops the callback and marks the round ended, so a timer task still scheduled cancels
     * itself. Any error while cancelling is ignored.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null) timer.cancel();
            timer = null;
        }catch (Throwable e){

        }
    }

    /**
     * Adds nothing to the base class stop handling.
     */
    @Override
    public void onLevelStop(){
        super.onLevelStop();
    }
}
