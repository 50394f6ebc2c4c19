/*
 * Runs a three-round timed quiz: each round shows a shuffled series of images, and the player
 * types each image's number on an on-screen keypad. startRound calls prepareNextRules, which
 * advances currentRound, resets itemIndex and sets the item count and tick limit; it then asks the
 * callback to show the round's message, and nextRound relies on those values to build the image
 * list, start the timer and show the first image. checkAnswer slides to the next image after a
 * correct answer, ends the round and records its elapsed ticks after the last one, or hands off to
 * animateWrongAnswer, which the timer also triggers when time runs out. The flags roundEnded,
 * animating and canContinue are shared by the UI thread and the timer thread and decide which
 * input is acted on.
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

public class Level116Fragment extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Rebuilt and shuffled by nextRound for each round; it can hold more entries than a round
     * uses, since only positions 1 to itemCount are ever shown.
     */
    private List<ImageAnswer> items;
    /**
     * Number of images the player must answer in the current round; checkAnswer ends the round
     * when itemIndex reaches it.
     */
    private int itemCount;
    /**
     * Position in items of the image on screen; prepareNextRules sets it to 0 and showNextItem
     * increments before showing, so position 0 is skipped.
     */
    private int itemIndex;
    private Level43SymbolItem symbolItem;

    /**
     * Becomes true only after the wrong-answer bounce finishes; then the next key press or root
     * tap opens the failed screen instead of editing the answer.
     */
    private boolean canContinue;
    private TextView tapToContinueView;
    private TextView correctAnswerView;
    private TextView progressCounterView;
    private EditText answerEditText;
    private View symbolLayout;
    private Timer timer;
    /**
     * Set when the timer runs out so showFailedScreen picks the time-up message over the answer
     * comparison.
     */
    private boolean timeUp;
    /**
     * True while the slide-out/slide-in transition runs; checkAnswer ignores OK presses during it
     * so an answer cannot apply to the image being swapped.
     */
    private boolean animating;

    /**
     * Limits are in timer ticks: milliseconds divided by the tick period used in startTimer, with
     * integer division, so round 1 allows about 44 seconds.
     */
    private final int maxTimeRound1 = 44000 / tickInterval;
    private final int maxTimeRound2 = 50000 / tickInterval;
    private final int maxTimeRound3 = 65000 / tickInterval;
    private TextView textView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The null check keeps whichever of the two attach overloads assigned the callback first.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    private void initViews() {
        progressCounterView = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(progressCounterView);
        answerEditText = rootView.findViewById(R.id.editText);
        wrongView = rootView.findViewById(R.id.viewWrong);
        symbolItem = rootView.findViewById(R.id.symbolItem);
        symbolLayout = rootView.findViewById(R.id.symbolLayout);

        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        textView = (TextView) rootView.findViewById(R.id.text_textView);
        if (textView != null) {
            textView.setTypeface(AppPreferences.font);
        }
        tapToContinueView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueView.setTypeface(AppPreferences.font);
        correctAnswerView = (TextView) rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerView.setTypeface(AppPreferences.font);
        LinearLayout numPad = (LinearLayout) rootView.findViewById(R.id.numpad);
        // One shared listener serves every key of the pad; onNumberPressed tells keys apart by id.
        View.OnClickListener numClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumberPressed(view);
            }
        };
        // The pad is expected to be rows of LinearLayouts; children that are not LinearLayouts get
        // no listener.
        for (int i = 0; i < numPad.getChildCount(); i++) {
            View view = numPad.getChildAt(i);
            if (view instanceof LinearLayout) {
                for (int j = 0; j < ((LinearLayout) view).getChildCount(); j++) {
                    View child = ((LinearLayout) view).getChildAt(j);
                    child.setOnClickListener(numClickListener);
                    // long press on the first key of the fourth row clears the input
                    if (i == 3 && j == 0) {
                        child.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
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
     * Clears the typed answer, moves to the next image and updates the counter text, which reads
     * for example "2 \ 3" on the second image of a three-image round.
     */
    private void showNextItem() {
        try {
            answerEditText.setText("");
            answerEditText.clearComposingText();
            if (!isAdded())
                return;
            // Incremented before use, so the first call after prepareNextRules shows position 1 of
            // the list.
            itemIndex++;
            if (getActivity() == null)
                return;

            symbolItem.clearAnimation();
            Logger.logTrace("settingImageResource: " + items.get(itemIndex).imageRes);
            symbolItem.setImageResource(items.get(itemIndex).imageRes);
            progressCounterView.setText((itemIndex) + " \\ " + itemCount);

            if (currentRound > 3) {
                Animation rotateAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotateAnim.setDuration(3000);
                rotateAnim.setRepeatCount(Animation.INFINITE); // unlimited animation
                rotateAnim.setRepeatMode(Animation.RESTART);
                rotateAnim.setStartOffset(1500);
                rotateAnim.setInterpolator(new LinearInterpolator()); // rotate with linear velocity
                rotateAnim.setFillEnabled(false);
                rotateAnim.setFillAfter(false);
                symbolItem.startAnimation(rotateAnim);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level116Fragment nextItem");
        }
    }

    /**
     * Must run before nextRound, because it sets itemIndex, itemCount and maxTime for the round
     * that nextRound then starts.
     */
    private void prepareNextRules() {
        try {
            animating = false;
            // restartRound lowers currentRound beforehand so this increment repeats the same
            // round, or starts round 1 from 0.
            currentRound++;
            itemIndex = 0;
            tapToContinueView.setVisibility(View.INVISIBLE);
            correctAnswerView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level116_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            // Every round uses three images; only the header and the time limit differ, with later
            // rounds getting more time.
            if (currentRound == 1) {
                itemCount = 3;
                headerText = getLevelTitle();
                maxTime = maxTimeRound1;
            } else if (currentRound == 2) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = maxTimeRound2;
            } else if (currentRound == 3) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = maxTimeRound3;
            }
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            canContinue = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level116Framgent nextRules()");
        }
    }

    /**
     * Compares the typed number with the image's answer; a correct answer on image itemCount
     * finishes the round, otherwise the next image slides in.
     */
    private void checkAnswer() {
        if (roundEnded || animating)
            return;

        // Empty or non-numeric input parses to -1, which matches none of the listed answers and so
        // counts as wrong.
        int answer = -1;
        try {
            answer = Integer.parseInt(answerEditText.getText().toString());
        } catch (Throwable e) {
            answer = -1;
        }
        if (items.get(itemIndex).answer == answer) {
            // Example: with itemCount 3, answers on images 1 and 2 animate to the next image, and
            // the answer on image 3 ends the round.
            if (itemIndex == itemCount) {
                roundEnded = true;
                timer.cancel();
                // The round's score is the number of ticks used, so a lower value is better in
                // calculateStars.
                roundScores.put(currentRound, elapsedTicks);

                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Not the last round: startRound advances currentRound and shows the next
                    // round's message.
                    startRound();
                }
            } else {
                animateNextItem();
            }
        } else {
            animateWrongAnswer();
        }
    }

    /**
     * Keys append their label digit, cardDel removes the last character, and cardOK submits the
     * answer.
     */
    private void onNumberPressed(View view) {
        // After a wrong answer has finished animating, any key leads to the failed screen.
        if (canContinue) {
            showFailedScreen();
            return;
        }
        if (roundEnded)
            return;

        if (view instanceof CardView) {
            // The first child of every card, including OK and Del, must be a TextView, because
            // this cast runs before the id checks and outside the try.
            String selected = "" + ((TextView) ((ViewGroup) view).getChildAt(0)).getText();
            String answerFromInput = "" + answerEditText.getText();
            try {
                if (view.getId() == R.id.cardOK) {
                    checkAnswer();
                } else if (view.getId() == R.id.cardDel) {
                    if(answerFromInput.length() > 0) {
                        answerEditText.setText(answerFromInput.substring(0, answerFromInput.length() - 1));
                    }
                } else {
                    answerEditText.setText(answerFromInput + selected);
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in clickedNum Level116Fragment");
            }
        }
    }

    /**
     * Reports the failure through the callback, with either the time-up text or the correct answer
     * next to the player's parsed answer.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded())
                return;

            if (timeUp) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                // Input that cannot be parsed is shown as 0 in the failure message.
                int answer = 0;
                try {
                    answer = Integer.parseInt(answerEditText.getText().toString());
                } catch (Throwable e) {
                }
                callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.correct_answer_your_answer_format), items.get(itemIndex).answer, answer), "", getRoundText());
            }
            // Cleared so a later wrong answer is not reported as a timeout.
            timeUp = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level5Fragment setFailedScreen");
        }
    }

    /**
     * Starts a java.util.Timer that adds one tick every tickInterval milliseconds, beginning at
     * once, and mirrors the count on the progress bar.
     */
    private void startTimer(int startTime) {
        roundEnded = false;
        this.elapsedTicks = startTime;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // This task runs on the Timer's own thread; any restarted timer replaces the previous one,
        // which is cancelled just above.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The task stops itself when an answer or onRelease has ended the round, or when
                // the level is stopped.
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Time is up once the tick count reaches the limit; for example, with a limit of
                // 440, the 440th tick triggers this branch.
                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (roundEnded)
                        return;

                    // Leaves the progress bar empty once time has run out.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity == null) {
                        this.cancel();
                        return;
                    }
                    // The wrong-answer animation touches views, so it is posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because a correct final answer may
                            // have ended the round after the tick.
                            if (!roundEnded) {
                                animateWrongAnswer();
                                timeUp = true;
                            }
                        }

                    });
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Builds the round's image list; rounds 1 and 2 use the same five answers with horizontal and
     * then vertical images, and round 3 mixes both orientations for three answers.
     */
    @Override
    public void nextRound() {
        try {
            if (currentRound == 1) {
                items = new ArrayList<>();
                items.add(new ImageAnswer(R.drawable.ic_level342_32, 32));
                items.add(new ImageAnswer(R.drawable.ic_level342_34, 34));
                items.add(new ImageAnswer(R.drawable.ic_level342_35, 35));
                items.add(new ImageAnswer(R.drawable.ic_level342_36, 36));
                items.add(new ImageAnswer(R.drawable.ic_level342_38, 38));
            } else if (currentRound == 2) {
                items = new ArrayList<>();
                items.add(new ImageAnswer(R.drawable.ic_level342_32_vertical, 32));
                items.add(new ImageAnswer(R.drawable.ic_level342_34_vertical, 34));
                items.add(new ImageAnswer(R.drawable.ic_level342_35_vertical, 35));
                items.add(new ImageAnswer(R.drawable.ic_level342_36_vertical, 36));
                items.add(new ImageAnswer(R.drawable.ic_level342_38_vertical, 38));
            } else if (currentRound == 3) {
                items = new ArrayList<>();
                items.add(new ImageAnswer(R.drawable.ic_level342_36, 36));
                items.add(new ImageAnswer(R.drawable.ic_level342_38, 38));
                items.add(new ImageAnswer(R.drawable.ic_level342_39, 39));
                items.add(new ImageAnswer(R.drawable.ic_level342_36_vertical, 36));
                items.add(new ImageAnswer(R.drawable.ic_level342_38_vertical, 38));
                items.add(new ImageAnswer(R.drawable.ic_level342_39_vertical, 39));
            }
            // Shuffling changes which three of the five or six entries appear at positions 1 to 3
            // and in what order.
            Collections.shuffle(items);

            canContinue = false;
            startTimer(0);
            showNextItem();
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    /**
     * Taps on the root view only matter once a wrong answer has finished animating, when they open
     * the failed screen.
     */
    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) {
                return;
            }
            if (roundEnded) {
                if (canContinue) {
                    showFailedScreen();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level116Fragment");
        }
    }

    /**
     * Ends the round, bounces the wrong marker, then drops in the correct answer for the current
     * image.
     */
    private void animateWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }
            symbolItem.clearAnimation();
            // Setting roundEnded here stops the timer task on its next tick and blocks
            // checkAnswer.
            roundEnded = true;
            wrongView.bringToFront();

            // The first listener reveals the correct answer; the second enables continuing, so key
            // presses during the bounce do nothing.
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!isAdded()) {
                        return;
                    }
                    correctAnswerView.setVisibility(View.VISIBLE);
                    correctAnswerView.setText(String.format(getString(R.string.correct_answer_was), items.get(itemIndex).answer));
                    final AnimationHelper.AnimationBuilder builder = AnimationHelper.with(AnimationType.DropOut);
                    builder.duration(1500);
                    builder.playOn(correctAnswerView);
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        canContinue = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level116Fragment");
        }
    }

    /**
     * Slides the symbol out to the left, swaps in the next image at the end of that slide, then
     * slides it back in from the right.
     */
    private void animateNextItem() {
        Logger.logTrace("startAnimation");
        animating = true;
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logTrace("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd");
                // The image is changed while it is off screen, between the two slides.
                showNextItem();
                symbolLayout.startAnimation(createSlideInAnimation());
                // Only this slide-in carries the listener that clears animating, so OK presses
                // stay ignored until it ends.
                Animation slideInAnimation = createSlideInAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animating = false;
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
        symbolLayout.startAnimation(animation);
    }

    /**
     * Moves the layout left by one full parent width over 200 ms and keeps it there until the next
     * animation starts.
     */
    private Animation createSlideOutAnimation() {
        Animation slideOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slideOut.setRepeatCount(0);
        slideOut.setDuration(200);
        slideOut.setFillAfter(true);
        slideOut.setInterpolator(new AccelerateInterpolator());
        return slideOut;
    }

    /**
     * Brings the layout in from one parent width to the right, finishing in place after 250 ms.
     */
    public Animation createSlideInAnimation() {
        Animation slideIn = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 1.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        slideIn.setDuration(250);
        slideIn.setInterpolator(new DecelerateInterpolator());
        slideIn.setFillAfter(true);
        return slideIn;
    }
    @Override
    public void onStart() {
        super.onStart();
        if(answerEditText != null) {
            answerEditText.setText("");
        }
    }

    /**
     * Records 59% of the round's tick limit as its score, truncated; if all three rounds are
     * passed this way, the total stays below 60% of the combined limit and earns five stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (maxTimeRound1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (maxTimeRound2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (maxTimeRound3 * 0.59));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable ex) {
                Logger.logException(ex, "Exception in passRoundWithMaximum in Level5Fragment");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // The view hierarchy and scores are set up only on the first call; later calls reuse
        // rootView and only reset the progress bar and read the arguments.
        if (rootView == null) {
            initScores();

            levelNumber = 342;
            totalRounds = 3;

            rootView = layoutInflater.inflate(R.layout.fragment_level116, viewGroup, false);
            rootView.setOnClickListener(this);
            initViews();

        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void calculateStars() {
        // Thresholds are fractions of the combined tick limit; for example, with limits 440, 500
        // and 650 the total is 1590, so a score under 954 gives five stars and 1431 or more gives
        // one.
        int totalTime = maxTimeRound1 + maxTimeRound2 + maxTimeRound3;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (score < 0.6 * (totalTime)) {
            starCount = 5;
        } else if (score < 0.75 * (totalTime)) {
            starCount = 4;
        } else if (score < 0.85 * (totalTime)) {
            starCount = 3;
        } else if (score < 0.90 * (totalTime)) {
            starCount = 2;
        }
    }

    /**
     * tryAgain repeats the current round; otherwise play restarts from round 1.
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * prepareNextRules must run first, since it fills the header, rule and round texts passed to
     * the callback.
     */
    @Override
    public void startRound() {
        prepareNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Releases views and the callback; roundEnded is set so any timer tick still running cancels
     * itself.
     */
    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;

        try {
            if (timer != null)
                timer.cancel();
        } catch (Throwable e) {
        }

        timer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Pausing is not allowed on this level, so a blocked pause is reported as a failure.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Pairs an image resource with the number the player must type for it.
     */
    public static class ImageAnswer {
        public int imageRes;
        public int answer;

        public ImageAnswer(int imageRes, int answer) {
            this.imageRes = imageRes;
            this.answer = answer;
        }
    }
}
