/*
 * Runs a three-round timed level in which the player reads a number shown as an image and types it
 * on an on-screen numpad. startRound prepares the round's limits and asks the host to show the
 * rule message, and nextRound then builds and shuffles that round's items, starts the tick timer
 * and shows the first item. Each OK press goes through checkAnswer, which either slides in the
 * next item, finishes the round or ends it as wrong. A wrong answer or a timeout sets roundEnded,
 * which stops the timer, and sets canContinue once the bounce finishes, so the next tap opens the
 * failed screen. The flags roundEnded, isAnswerLocked, canContinue and timedOut are shared between
 * the UI thread and the timer thread.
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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
 * Level 116- Correct Answer
 */

public class TimedNumpadFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Optional text view; bindViews only sets its font when the layout provides it.
     */
    private TextView textView;

    /**
     * Container that the slide-out and slide-in animations move; symbolItem inside it shows the
     * item image.
     */
    private View symbolLayout;
    private Level43SymbolItem symbolItem;

    /**
     * 1-based position of the shown item within the round; showNextItem increments it before
     * reading items, so the entries shown are indices 1 through itemCount.
     */
    private int itemIndex;
    /**
     * Number of items to answer per round; the round ends on a correct answer when itemIndex
     * reaches this value.
     */
    private int itemCount;

    private TextView tapToContinueTextView;

    private EditText answerEditText;

    //each round has its own time. Level duration for each round
    private final int timeLimit1 = 30000/tickInterval;
    /**
     * Round limits are kept in ticks, not milliseconds, because they are compared with
     * elapsedTicks; for example a 100 ms tick makes the three limits 300, 380 and 500 ticks.
     */
    private final int timeLimit2 = 38000/tickInterval;
    private final int timeLimit3 = 50000/tickInterval;
    /**
     * Recreated by each startTimer call, which cancels the previous one first so that only one
     * timer ticks at a time.
     */
    private Timer timer;

    private TextView correctAnswerTextView;
    /**
     * Current round's shuffled items; it needs at least itemCount + 1 entries because index 0 is
     * never shown.
     */
    private List<RoundItem> items;
    /**
     * True while the slide-out and slide-in run, so that OK cannot advance itemIndex twice before
     * the new image is in place.
     */
    private boolean isAnswerLocked;

    /**
     * Set only after the wrong-answer bounce finishes with an activity present; from then on any
     * tap or numpad key opens the failed screen.
     */
    private boolean canContinue;
    /**
     * Tells showFailedScreen to report a timeout instead of comparing the typed answer with the
     * correct one; it is reset after each failed screen.
     */
    private boolean timedOut;
    private TextView roundCounterTextView;

    /**
     * One shown item: the drawable to display and the number the player must type for it.
     * Different drawables may share the same answer.
     */
    public static class RoundItem {
        public int imageResId;
        public int answer;

        public RoundItem(int imageResId, int answer) {
            this.imageResId = imageResId;
            this.answer = answer;
        }
    }

    /**
     * Handles taps on the root view; it acts only after a failed round's animation has finished,
     * so taps during play or during the bounce do nothing.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            if (roundEnded) {
                if(canContinue) {
                    showFailedScreen();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level116Fragment");
        }
    }

    /**
     * Looks up the views and wires every numpad key to onNumpadKey.
     */
    private void bindViews() {
        roundCounterTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(roundCounterTextView);
        answerEditText = (EditText) rootView.findViewById(R.id.editText);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        symbolItem = (Level43SymbolItem) rootView.findViewById(R.id.symbolItem);
        symbolLayout = rootView.findViewById(R.id.symbolLayout);

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if(textView!=null) {
            textView.setTypeface(AppPreferences.font);
        }
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        correctAnswerTextView = (TextView) rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerTextView.setTypeface(AppPreferences.font);

        LinearLayout numpad = (LinearLayout) rootView.findViewById(R.id.numpad);
        View.OnClickListener numClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumpadKey(view);
            }
        };
        // The numpad is a column of row layouts; each child of a row is one key, and children that
        // are not row layouts are skipped.
        for (int i = 0; i < numpad.getChildCount(); i++) {
            View rowView = numpad.getChildAt(i);
            if (rowView instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) rowView;
                for (int j = 0; j < rowLayout.getChildCount(); j++) {
                    View childView = rowLayout.getChildAt(j);
                    childView.setOnClickListener(numClickListener);
                    // The first key of the fourth row also clears the whole entry on long press,
                    // returning true so the short click does not fire as well.
                    if (i == 3 && j == 0) {
                        childView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                answerEditText.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Slide-in length in milliseconds; the slide-out uses 200 ms.
     */
    private final int slideInDuration = 250;

    /**
     * Any key first checks canContinue, so after a failed round the numpad works as a continue
     * button; otherwise input is ignored once the round ended or while an item transition is
     * running.
     */
    private void onNumpadKey(View view) {
        if(canContinue) {
            showFailedScreen();
        }
        else if(!roundEnded && !isAnswerLocked) {
            // Keys are CardViews whose first child is the TextView holding the digit; OK and Del
            // are recognised by id before that text is used.
            if (view instanceof CardView) {
                CardView container = (CardView) view;
                TextView numberTextView = (TextView) container.getChildAt(0);
                String newNumberContent = "" + numberTextView.getText();
                String currentNumber = "" + answerEditText.getText();
                try {
                    if (view.getId() == R.id.cardOK) {
                        checkAnswer();
                    } else if (view.getId() == R.id.cardDel) {
                        if (currentNumber.length() > 0) {
                            currentNumber = currentNumber.substring(0, currentNumber.length() - 1);
                            answerEditText.setText(currentNumber);
                        }
                    } else {
                        // Digits are appended as text, so the entry can grow without limit;
                        // checkAnswer treats input it cannot parse as wrong.
                        answerEditText.setText(currentNumber + newNumberContent);
                    }
                } catch (Throwable error) {
                    Logger.logException(error, "Exception in clickedNum Level116Fragment");
                }
            }
        }
    }

    /**
     * Clears the entry and shows the item at the next index, updating the counter text, for
     * example "2 \ 3" on the second item.
     */
    private void showNextItem() {
        try {
            answerEditText.setText("");
            answerEditText.clearComposingText();
            if (!isAdded()) {
                return;
            }
            // Increments before reading, so the first call of a round (itemIndex 0 from
            // prepareNextRules) shows items[1].
            itemIndex++;
            if(getActivity()==null) {
                return;
            }
            symbolItem.clearAnimation();
            Logger.logTrace("settingImageResource: " + items.get(itemIndex).imageResId);
            symbolItem.setImageResource(items.get(itemIndex).imageResId);

            roundCounterTextView.setText(itemIndex + " \\ " + itemCount);

            // The continuous spin (one full turn every 3 s after a 1.5 s delay, restarted on each
            // repeat) is added only when currentRound is above 3.
            if (currentRound > 3) {
                RotateAnimation anim = new RotateAnimation(0f, 360f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(3000);
                anim.setRepeatCount(Animation.INFINITE);
                anim.setRepeatMode(Animation.RESTART);
                anim.setStartOffset(1500);
                anim.setInterpolator(new LinearInterpolator());
                anim.setFillEnabled(false);
                anim.setFillAfter(false);
                symbolItem.startAnimation(anim);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level116Fragment nextItem");
        }
    }

    /**
     * Pausing is not allowed on this level, so a blocked pause reports the round as failed.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "",
                getRoundText());
    }

    /*
    Fragment lifecycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the level set up only once; later calls reuse the same rootView
        // and only reset the progress bar and reread the arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 303;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level116, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Moves to the next round: increments currentRound and sets its texts, its three-item count
     * and its tick limit. restartRound relies on this increment when it lowers currentRound
     * beforehand.
     */
    private void prepareNextRules() {
        try {
            currentRound++;
            itemIndex = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            correctAnswerTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level116_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            // Only rounds 1 to 3 set a limit; for any other round maxTime and itemCount keep the
            // previous values.
            if (currentRound == 1) {
                itemCount = 3;
                headerText = getLevelTitle();
                maxTime = timeLimit1;
            } else if (currentRound == 2) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit2;
            }
            else if (currentRound == 3) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit3;
            }
            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);

            // Clearing both flags here makes sure that state left over from a failed or finished
            // round does not block or skip the new one.
            canContinue = false;
            isAnswerLocked = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level116Framgent nextRules()");
        }
    }

    /*
    Game logic
     */
    private void checkAnswer() {
        // Ignores OK once a timeout or wrong answer has already ended the round.
        if(roundEnded) {
            return;
        }
        // An empty or unparsable entry leaves -1, which matches none of the listed answers and so
        // counts as wrong.
        int answer = -1;
        try {
            answer = Integer.parseInt(answerEditText.getText().toString());
        } catch (Throwable th) {
        }
        if (items.get(itemIndex).answer == answer) {
            // Only the correct answer to the last item (itemIndex equal to itemCount) finishes the
            // round; earlier items go through the slide transition.
            if (itemIndex == itemCount) {
                roundEnded = true;
                timer.cancel();
                // The round's score is the ticks used, so a lower score is better; calculateStars
                // compares the sum of the three with the sum of the limits.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Not the last round: startRound moves on to the next round and shows its
                    // message; nextRound then builds that round's items.
                    startRound();
                }
            } else {
                advanceAfterCorrect();
            }
        } else {
            //wrong answer
            animateWrongAnswer();
        }
    }

    /**
     * Locks input, slides the current image out to the left, then swaps in the next item and
     * slides it in from the right; only the end of the slide-in unlocks input.
     */
    private void advanceAfterCorrect() {
        Logger.logTrace("startAnimation");
        isAnswerLocked = true;
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logTrace("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd");
                // A timeout that fired during the slide-out has already ended the round, so the
                // next item is not shown.
                if (roundEnded) {
                    return;
                }
                showNextItem();

                symbolLayout.startAnimation(createEnterAnimation());
                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isAnswerLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                symbolLayout.startAnimation(slideInAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        symbolLayout.startAnimation(slideOut);
    }

    /**
     * Only calls the base implementation.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /*
        Fragment lifecycle
         */
    @Override
    public void onAttach(Activity activity) {
        // The host activity becomes the callback only if none is set yet and it implements
        // GameCallback; the Context overload below does the same for newer platform versions.
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    /**
     * Clears any entry left from before the fragment was stopped.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (answerEditText != null) {
            answerEditText.setText("");
        }
    }

    /*
     level info
      */

    @Override
    public void calculateStars() {
        //passing scores
        int fullScore = timeLimit1 + timeLimit2 + timeLimit3;
        // Each entry is the tick count stored by checkAnswer or by passRoundWithMaximum; all three
        // rounds must have one before this runs.
        int actualScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        // Fewer ticks means more stars; a total at or above 90% of the limits gives 1. For
        // example, with limits summing to 1180 ticks, a total of 700 is below 708 (60%) and gives
        // 5 stars, while 1000 is below 1003 (85%) but not below 885 (75%) and gives 3.
        starCount = 1;
        if (actualScore < 0.6 * fullScore) {
            starCount = 5;
        } else if (actualScore < 0.75 * fullScore) {
            starCount = 4;
        } else if (actualScore < 0.85 * fullScore) {
            starCount = 3;
        } else if (actualScore < 0.9 * fullScore) {
            starCount = 2;
        }
    }

    /**
     * Try again lowers currentRound by one so that prepareNextRules, via startRound, increments it
     * back to the same round; otherwise it goes back to 0 so play restarts at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Called after the round's rule message; builds the round's candidate items, shuffles them so
     * the three shown change each play, then starts the timer at zero and shows the first item.
     */
    @Override
    public void nextRound() {
        try {
            if (currentRound == 1) {
                items = new ArrayList<>();
                items.add(new RoundItem(R.drawable.ic_level269_17,17));
                items.add(new RoundItem(R.drawable.ic_level269_18,18));
                items.add(new RoundItem(R.drawable.ic_level269_19,19));
                items.add(new RoundItem(R.drawable.ic_level269_19_2,19));
                items.add(new RoundItem(R.drawable.ic_level269_21,21));

            } else if (currentRound == 2) {
                items = new ArrayList<>();
                items.add(new RoundItem(R.drawable.ic_level269_19,19));
                items.add(new RoundItem(R.drawable.ic_level269_19_2,19));
                items.add(new RoundItem(R.drawable.ic_level269_21,21));
                items.add(new RoundItem(R.drawable.ic_level269_22,22));
                items.add(new RoundItem(R.drawable.ic_level269_22_2,22));
                items.add(new RoundItem(R.drawable.ic_level269_23,23));
            } else if (currentRound == 3) {
                items = new ArrayList<>();
                items.add(new RoundItem(R.drawable.ic_level269_i2_20,20));
                items.add(new RoundItem(R.drawable.ic_level269_i2_21,21));
                items.add(new RoundItem(R.drawable.ic_level269_i2_21_2,21));
                items.add(new RoundItem(R.drawable.ic_level269_i2_22,22));
                items.add(new RoundItem(R.drawable.ic_level269_i2_23,23));
                items.add(new RoundItem(R.drawable.ic_level269_i2_24,24));
                items.add(new RoundItem(R.drawable.ic_level269_i2_25,25));
            }
            Collections.shuffle(items);
            canContinue = false;
            startTimer(0);
            showNextItem();
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Stores 59% of the round's tick limit as its score. Because each value is truncated down, a
     * game passed this way on all three rounds stays below the 60% threshold and gets 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            SparseArray<Integer> scores = roundScores;
            if (scores != null) {
                if (currentRound == 1) {
                    scores.put(1, (int) (timeLimit1 * 0.59));
                } else if (currentRound == 2) {
                    scores.put(2, (int) (timeLimit2 * 0.59));
                } else if (currentRound == 3) {
                    scores.put(3, (int) (timeLimit3 * 0.59));
                }
            }
        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    /**
     * Each tick adds one to elapsedTicks and moves the progress bar; reaching maxTime ends the
     * round as a timeout.
     */
    private void startTimer(final int startTicks) {
        roundEnded = false;
        this.elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks stop after a wrong answer, a release or a stop.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                TimedNumpadFragment.this.elapsedTicks++;
                progressBar.setProgress(TimedNumpadFragment.this.elapsedTicks);
                // With the limit reached, the bar is emptied and the wrong-answer flow runs on the
                // UI thread, which the view animations require.
                if (TimedNumpadFragment.this.elapsedTicks >= maxTime) {   //times up.
                    cancel();    //time expired
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a correct last answer
                                    // may have ended the round after the timer thread decided to
                                    // time out.
                                    if (!roundEnded) {
                                        animateWrongAnswer();
                                        timedOut  = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /*
     * Animations: correct and wrong
     */

    private void animateWrongAnswer()  {
        // Ends the round and bounces the wrong mark in; the first listener shows the correct
        // answer with a drop-out animation and the second enables the continue tap.
        try {
            if (!isAdded()) {
                return;
            }
            symbolItem.clearAnimation();
            // Setting this first stops the timer at its next tick and makes checkAnswer and the
            // numpad ignore further input.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded()) {
                        correctAnswerTextView.setVisibility(View.VISIBLE);
                        correctAnswerTextView.setText(String.format(getString(R.string.correct_answer_was), items.get(itemIndex).answer));

                        AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                        builder.duration(1500);
                        builder.playOn(correctAnswerTextView);
                    }
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        // Only now can a tap open the failed screen, so the correct answer is
                        // visible before the player can leave.
                        canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level116Fragment");
        }
    }

    /**
     * Builds the failure message: a timeout message when the timer ran out, otherwise the correct
     * answer next to the player's, where an empty or unparsable entry is shown as 0.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if(timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                int answer = 0;
                try {
                    answer = Integer.parseInt(answerEditText.getText().toString());
                } catch (Throwable th) {
                }
                callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.correct_answer_your_answer_format),
                        items.get(itemIndex).answer, answer), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Drops the views and callback and sets roundEnded so a timer tick still pending cancels
     * itself instead of touching released views.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
        }

    }


    /**
     * Slides the view in from one own width to the right to its place over slideInDuration,
     * slowing down near the end.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(slideInDuration);
        animation.setInterpolator(new DecelerateInterpolator());

        animation.setFillAfter(true);//when the animation ends, keep the view in it's last frame([end] state)
        return animation;
    }

    /**
     * Slides the view one own width to the left over 200 ms, speeding up; fillAfter keeps it
     * off-screen until the next item's slide-in replaces this animation.
     */
    private Animation createSlideOutAnimation() {

        final TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

}
