/*
 * Runs a four-round timed level: each round fills a pool of pictures, each paired with the number
 * the player must type, shuffles it, and shows the pictures one at a time. Digits come from an
 * on-screen keypad into an edit field and are checked against the current entry. A correct answer
 * slides in the next picture. A correct answer on the last picture records the round's elapsed
 * ticks, then either sets up the next round or scores stars. A wrong answer or a time-out shows
 * the correct number, and the next tap opens the failed screen. A background Timer and the UI
 * thread share roundEnded, elapsedTicks and currentRound; startRound runs setupRound before the
 * round message, and nextRound shuffles and starts the timer.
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

public class Level68Fragment extends BaseLevelFragment implements View.OnClickListener {

    private View symbolLayout;

    private Level68View symbolItemView;
    /**
     * Picture pool for the current round; setupRound clears and refills it, and nextRound shuffles
     * it, so itemIndex walks a random order without repeats.
     */
    final private List<ItemEntry> items = new ArrayList<>();
    private TextView currentItemView;
    /**
     * Set when the timer runs out, so showFailedScreen reports a time-out rather than a typed
     * answer; showFailedScreen clears it again.
     */
    private boolean timedOut;
    /**
     * The timer fires every tickInterval milliseconds, so each limit is the tick count for 27
     * seconds; with a tickInterval of 100 it would be 270 ticks.
     */
    private final int timeLimitOne = 27000 / tickInterval;
    private final int timeLimitTwo = 27000 / tickInterval;
    private final int timeLimitThree = 27000 / tickInterval;
    private TextView tapToContinueTextView;
    /**
     * True once the wrong-answer animation has finished; from then on a keypad press or a
     * root-view tap opens the failed screen.
     */
    private boolean tapToContinueReady;
    private EditText answerEditText;
    /**
     * True while the slide between pictures runs, so checkAnswer ignores OK presses until the next
     * picture is in place.
     */
    private boolean animating;
    /**
     * Index of the last picture in the round, not a count: 5 means six pictures, indices 0 to 5.
     */
    private int roundLength;



    /**
     * Position in the shuffled pool; setupRound sets it to -1 so the first showNextItem lands on
     * 0.
     */
    private int itemIndex;
    private Timer timer;



    private TextView askTextView;
    private TextView correctAnswerView;

    /**
     * Once a wrong answer is shown, any key leads to the failed screen. After the round ends, keys
     * do nothing. Otherwise OK checks the answer, Del drops the last character, and every other
     * card appends the text of its first child, which is expected to be a TextView.
     */
    private void handleNumpadClick(View view) {

        if (tapToContinueReady) {
            showFailedScreen();
            return;
        }

        if (roundEnded) return;

        if (view instanceof CardView) {
            String text = "" + ((TextView) ((ViewGroup) view).getChildAt(0)).getText();
            String currentValue = "" + answerEditText.getText();
            try {

                if (view.getId() == R.id.cardOK) {
                    checkAnswer();
                } else if (view.getId() == R.id.cardDel) {
                    if (currentValue.length() > 0) {
                        answerEditText.setText(currentValue.substring(0, currentValue.length() - 1));
                    }
                } else {
                    answerEditText.setText(currentValue + text);
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in clickedNum Level57Fragment");
            }
        }
    }

    /**
     * Slides the picture in from one parent width to the right over 250 ms, easing out; fill-after
     * keeps it at its end position.
     */
    private Animation createEnterAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Finds the views and gives each keypad card the same click handler. It also creates the
     * Random the base class uses. It must run once, right after inflation.
     */
    private void bindViews() {
        currentItemView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemView);

        answerEditText = (EditText) rootView.findViewById(R.id.editText);


        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        symbolItemView = (Level68View) rootView.findViewById(R.id.symbolItem);
        symbolLayout = rootView.findViewById(R.id.symbolLayout);

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        askTextView = (TextView) rootView.findViewById(R.id.textViewAsk);
        if (askTextView != null) {
            askTextView.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        correctAnswerView = (TextView) rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerView.setTypeface(AppPreferences.font);

        LinearLayout numpad = (LinearLayout) rootView.findViewById(R.id.numpad);

        View.OnClickListener onNumpadClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleNumpadClick(v);
            }
        };

        // The keypad is a column of rows; only LinearLayout rows are scanned, and each of their
        // children is treated as a key.
        for (int line = 0; line < numpad.getChildCount(); line++) {
            View lineView = numpad.getChildAt(line);
            if (lineView instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) lineView;
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    View cardView = linearLayout.getChildAt(i);
                    cardView.setOnClickListener(onNumpadClickListener);
                    // The first key of the fourth row also gets a long press that clears the whole
                    // entry.
                    if (line == 3 && i == 0) {
                        cardView.setOnLongClickListener(new View.OnLongClickListener() {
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
     * Clears the entry, advances itemIndex and shows that picture and a counter. With roundLength
     * 5 the first picture reads "1 \ 6". An exception is logged rather than thrown, so a failure
     * leaves the previous picture on screen.
     */
    private void showNextItem() {
        final Level68View newImageView;
        try {
            answerEditText.setText("");
            answerEditText.clearComposingText();
            if (!isAdded()) return;

            itemIndex++;

            if (getActivity() == null) return;
            symbolItemView.clearAnimation();

            newImageView = symbolItemView;

            newImageView.setImageResource(items.get(itemIndex).drawableId);

            currentItemView.setText((itemIndex + 1) + " \\ " + (roundLength + 1));

        } catch (Throwable e) {
            Logger.logException(e, "Level68Fragment nextItem");
        }
    }


    /**
     * One picture resource and the number the player must type for it.
     */
    class ItemEntry {

        public ItemEntry(int resId, int ans) {
            drawableId = resId;
            answer = ans;
        }

        public int drawableId;
        public int answer;
    }

    /**
     * Resets the per-round flags and hidden views, then advances currentRound and loads its pool,
     * last index and time limit. The pools hold 14, 10, 8 and 12 pictures for rounds 1 to 4; each
     * holds at least roundLength + 1 pictures, so indexing never runs past the end. Round 3 uses
     * all 8 of its pictures. Only round 1 uses the level title as its header.
     */
    private void setupRound() {
        try {
            animating = false;
            roundEnded = false;
            timedOut = false;
            currentRound++;
            itemIndex = -1;

            tapToContinueTextView.setVisibility(View.INVISIBLE);
            tapToContinueTextView.setText("");
            wrongView.setVisibility(View.INVISIBLE);
            correctAnswerView.setVisibility(View.INVISIBLE);

            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ruleText = getString(R.string.level68_rule);

            askTextView.setText(getString(R.string.level68_rule));


            items.clear();

            if (currentRound == 1) {
                roundLength = 5;
                headerText = getLevelTitle();
                maxTime = timeLimitOne;
                items.add(new ItemEntry(R.drawable.ic_l65_1_orange_easy, 1));
                items.add(new ItemEntry(R.drawable.ic_l65_3_orange_easy, 3));
                items.add(new ItemEntry(R.drawable.ic_l65_4_orange_easy, 4));
                items.add(new ItemEntry(R.drawable.ic_l65_5_orange_easy, 5));
                items.add(new ItemEntry(R.drawable.ic_l65_6_orange_easy, 6));
                items.add(new ItemEntry(R.drawable.ic_l65_7_orange_easy, 7));
                items.add(new ItemEntry(R.drawable.ic_l65_8_orange_easy, 8));
                items.add(new ItemEntry(R.drawable.ic_l65_9_orange_easy, 9));

                items.add(new ItemEntry(R.drawable.ic_l65_1_green_easy, 1));
                items.add(new ItemEntry(R.drawable.ic_l65_3_green_easy, 3));
                items.add(new ItemEntry(R.drawable.ic_l65_4_green_easy, 4));
                items.add(new ItemEntry(R.drawable.ic_l65_7_green_easy, 7));
                items.add(new ItemEntry(R.drawable.ic_l65_8_green_easy, 8));
                items.add(new ItemEntry(R.drawable.ic_l65_9_green_easy, 9));
            } else if (currentRound == 2) {
                roundLength = 6;
                items.add(new ItemEntry(R.drawable.ic_l65_1_blue_medium, 1));
                items.add(new ItemEntry(R.drawable.ic_l65_3_blue_medium, 3));
                items.add(new ItemEntry(R.drawable.ic_l65_4_blue_medium, 4));
                items.add(new ItemEntry(R.drawable.ic_l65_7_blue_medium, 7));

                items.add(new ItemEntry(R.drawable.ic_l65_1_brown_medium, 1));
                items.add(new ItemEntry(R.drawable.ic_l65_3_brown_medium, 3));
                items.add(new ItemEntry(R.drawable.ic_l65_4_brown_medium, 4));
                items.add(new ItemEntry(R.drawable.ic_l65_5_brown_medium, 5));
                items.add(new ItemEntry(R.drawable.ic_l65_6_brown_medium, 6));
                items.add(new ItemEntry(R.drawable.ic_l65_7_brown_medium, 7));

                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitTwo;
            } else if (currentRound == 3) {
                roundLength = 7;
                items.add(new ItemEntry(R.drawable.ic_l65_1_green_hard, 1));
                items.add(new ItemEntry(R.drawable.ic_l65_3_green_hard, 3));
                items.add(new ItemEntry(R.drawable.ic_l65_4_green_hard, 4));
                items.add(new ItemEntry(R.drawable.ic_l65_5_orange_hard, 5));
                items.add(new ItemEntry(R.drawable.ic_l65_6_orange_hard, 6));
                items.add(new ItemEntry(R.drawable.ic_l65_7_green_hard, 7));
                items.add(new ItemEntry(R.drawable.ic_l65_8_orange_hard, 8));
                items.add(new ItemEntry(R.drawable.ic_l65_9_orange_hard, 9));

                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitThree;
            } else if (currentRound == 4) {
                roundLength = 8;
                items.add(new ItemEntry(R.drawable.ic_l65_1_grey_hard, 1));
                items.add(new ItemEntry(R.drawable.ic_l68_1_pink_hard, 1));
                items.add(new ItemEntry(R.drawable.ic_l65_3_grey_hard, 3));
                items.add(new ItemEntry(R.drawable.ic_l65_3_pink_hard, 3));
                items.add(new ItemEntry(R.drawable.ic_l65_4_grey_hard, 4));
                items.add(new ItemEntry(R.drawable.ic_l65_4_pink_hard, 4));
                items.add(new ItemEntry(R.drawable.ic_l65_5_grey_hard, 5));
                items.add(new ItemEntry(R.drawable.ic_l65_5_pink_hard, 5));
                items.add(new ItemEntry(R.drawable.ic_l65_6_grey_hard, 6));
                items.add(new ItemEntry(R.drawable.ic_l65_6_pink_hard, 6));
                items.add(new ItemEntry(R.drawable.ic_l65_7_grey_hard, 7));
                items.add(new ItemEntry(R.drawable.ic_l65_7_pink_hard, 7));

                headerText = getString(R.string.success_congrats);
                // Round 4 reuses the third time limit.
                maxTime = timeLimitThree;

            }
            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            tapToContinueReady = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level68Framgent nextRules()");
        }
    }

    /**
     * Ignored while the round is over or a slide is running. Text that does not parse, including
     * an empty field, leaves -1, which matches no answer in any pool and so counts as wrong.
     */
    private void checkAnswer() {
        if (roundEnded || animating) return;


        int answer = -1;

        try {
            answer = Integer.parseInt(answerEditText.getText().toString());
        } catch (Throwable t) {
            //ignored
        }

        if (items.get(itemIndex).answer == answer) {
            // The last picture is reached when itemIndex equals roundLength. The score is the
            // number of ticks used, so a faster round gives a lower score.
            if (itemIndex == roundLength) {
                roundEnded = true;
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // startRound advances currentRound through setupRound and shows the message
                    // for the next round.
                    startRound();

                }
            } else {
                animateToNextItem();
            }
        } else {
            showWrongAnswer();
        }
    }

    /**
     * Slides the picture out to the left by one parent width in 200 ms, speeding up as it goes.
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }


    /**
     * A time-out reports the correct number only. A wrong answer reports both numbers, with 0 for
     * the typed one when the field does not parse. timedOut is cleared afterwards, so a later
     * wrong answer is not reported as a time-out.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up),
                        String.format(getString(R.string.correct_answer_was), items.get(itemIndex).answer)
                        , getRoundText());
            } else {
                int tapped = 0;
                try {
                    tapped = Integer.parseInt(answerEditText.getText().toString());
                } catch (Throwable t) {
                    //ignore
                }
                callback.showFailed(getString(R.string.you_failed_upper),
                        String.format(getString(R.string.correct_answer_your_answer_format), items.get(itemIndex).answer, tapped),
                        "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level68Fragment setFailedScreen");
        }
    }

    /**
     * Slides the current picture out, swaps in the next one when that ends, and slides it back in.
     * The animating flag is cleared only when the entrance animation carrying the listener ends,
     * so OK stays blocked through both halves.
     */
    private void animateToNextItem() {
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
                showNextItem();
                symbolLayout.startAnimation(createEnterAnimation());

                Animation fadeInAnimation = createEnterAnimation();

                fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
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

                symbolLayout.startAnimation(fadeInAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        symbolLayout.startAnimation(animation);
    }

    /**
     * Restarts the tick count at the given value and replaces any running timer. The task runs on
     * the Timer's own thread. It stops when the round has ended or the level is stopped. At
     * maxTime it empties the bar and posts the wrong-answer path to the UI thread.
     */
    private void startTimer(int time) {
        roundEnded = false;
        elapsedTicks = time;

        progressBar.setMax(maxTime);

        // Captured so a time-out posted late by one round's timer cannot fail a later round.
        final int timerRound = currentRound;
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {

                        // Setting the max to 1 and the progress to 1 then 0 leaves the bar empty
                        // whatever maxTime was.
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
                                    if (!roundEnded && currentRound == timerRound) {
                                        showWrongAnswer();
                                        // Set after showWrongAnswer, which only starts animations,
                                        // so timedOut is already true when the user's tap reaches
                                        // showFailedScreen.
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
     * Ends the round, which also stops the timer on its next tick and makes the keypad inert. It
     * then hands two listeners to showWithBounce. The first shows the correct number with a 1500
     * ms DropOut animation. The second posts the tap-to-continue prompt and, if the fragment still
     * has an activity, lets the next tap open the failed screen.
     */
    private void showWrongAnswer() {

        try {
            if (!isAdded()) return;

            roundEnded = true;

            wrongView.bringToFront();
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (isAdded()) {

                        correctAnswerView.setText(String.format(getString(R.string.correct_answer_was), items.get(itemIndex).answer));
                        correctAnswerView.setVisibility(View.VISIBLE);


                        net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationBuilder dripOutAnimation
                                = net.selvovex.mind.skillz.rcomponents.AnimationHelper.with(AnimationType.DropOut);

                        dripOutAnimation.duration(1500);
                        dripOutAnimation.playOn(correctAnswerView);
                    }
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            tapToContinueReady = false;
                            return;
                        }
                        tapToContinueReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * Pausing is not allowed in this level, so a blocked pause fails it at once.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());

    }

    /**
     * Only rounds 1 to 3 enter the sum, so the stored round 4 ticks do not change the stars. With
     * 270-tick limits the maximum is 810. A total below 526.5 gives 5 stars, below 607.5 gives 4,
     * below 688.5 gives 3, below 729 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int maxScore = timeLimitOne + timeLimitTwo + timeLimitThree;
        int achievedScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (achievedScore < 0.65 * maxScore)
            starCount = 5;
        else if (achievedScore < 0.75 * maxScore)
            starCount = 4;
        else if (achievedScore < 0.85 * maxScore)
            starCount = 3;
        else if (achievedScore < 0.9 * maxScore)
            starCount = 2;
    }

    /**
     * setupRound adds one to currentRound. Stepping it back by one therefore replays the same
     * round, and resetting it to 0 restarts at round 1.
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
     * Prepares the round and asks the callback to show its header and rule; the pictures and timer
     * start only in nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Shuffles the pool loaded by setupRound, starts counting from zero, then shows the first
     * picture.
     */
    @Override
    public void nextRound() {
        try {
            Logger.logTrace("nextRound");
            Collections.shuffle(items);
            tapToContinueReady = false;
            roundEnded = false;
            startTimer(0);
            showNextItem();
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }


    /**
     * Records 65% of the round's limit as its score. With 270-tick limits, (int)(270 * 0.65) is
     * 175, and three such rounds total 525, which is just under the five-star bound of 526.5.
     * Round 4 gets no entry here.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitOne * 0.65));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitTwo * 0.65));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitThree * 0.65));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level60Fragment");
            } catch (Throwable ex) {
                Logger.logException(ex, "Exception in passRoundWithMaximum in Level60Fragment");
            }
        }
    }

    /**
     * Clearing callback and setting roundEnded lets a timer tick that is still running stop
     * itself. The timer is also cancelled directly.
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
        } catch (Throwable e) {
            //ignored
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Both onAttach overloads take the host as the callback only when none is set and the host
     * implements GameCallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    /**
     * Taps on the root view matter only once the wrong answer has been shown and the prompt is
     * ready.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;

            if (roundEnded && tapToContinueReady) {
                showFailedScreen();
            }

        } catch (Throwable e) {
            Logger.logException(e, "onClick Level57Fragment");
        }
    }

    /**
     * The inflated view is kept across view recreation, so scores, level settings and bindings are
     * set up only once. The progress bar is reset and the arguments are read on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (rootView == null) {
            initScores();
            levelNumber = 68;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level68, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Info about the level from bundle
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded because onStart can come before onCreateView has bound the field.
        if (answerEditText != null)
            answerEditText.setText("");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
