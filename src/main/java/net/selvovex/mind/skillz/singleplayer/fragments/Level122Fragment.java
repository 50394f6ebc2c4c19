/*
 * Runs a four-round timed level in which the player sees an image and types its number on an
 * on-screen keypad. setUpRound fills the round's item pool and sets its item count and tick
 * budget, and startRound hands the header and rule text to the callback; nextRound shuffles the
 * pool, starts a Timer and shows the first item. Each correct answer slides the symbol out and the
 * next one in. The last item ends the round and records its elapsed ticks, and after round four
 * those ticks become a star rating. A wrong answer or a timeout ends the round, shows the correct
 * number, and arms a tap that opens the failure screen.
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

/**
 * Clicks on the root view arrive through onClick, while keypad keys use a separate listener built
 * in bindViews.
 */
public class Level122Fragment extends BaseLevelFragment implements View.OnClickListener {

    private final static String TAG = "Level122Fragment";

    private Level68View symbolView;

    /**
     * Per-round time budgets in timer ticks. With a tickInterval of 100 ms, 27000 ms gives 270
     * ticks, and integer division drops any remainder.
     */
    private final int round1Time = 27000 / tickInterval;
    private final int round2Time = 27000 / tickInterval;
    private final int round3Time = 45000 / tickInterval;
    private final int round4Time = 50000 / tickInterval;
    /**
     * Index of the final item of the round, so a round shows lastItemIndex + 1 items out of the
     * larger shuffled pool. checkAnswer compares against it to end the round.
     */
    private int lastItemIndex;
    /**
     * Position in items of the item on screen. setUpRound sets it to -1 so the first showNextItem
     * lands on 0.
     */
    private int itemIndex;

    /**
     * Candidate items for the current round, refilled by setUpRound and shuffled by nextRound.
     * Only the leading lastItemIndex + 1 entries are ever shown.
     */
    private final List<ItemData> items = new ArrayList<>();

    private EditText answerEditText;
    private TextView askTextView;
    private TextView currentItemTextView;
    /**
     * True while the slide between items runs. checkAnswer ignores OK presses during that time, so
     * a second press cannot skip an item.
     */
    private boolean animating;
    /**
     * Set when the timer runs out, so that showFailedScreen reports that time is up instead of
     * showing the typed answer.
     */
    private boolean timedOut;
    private View symbolLayout;

    private TextView tapToContinueTextView;
    private TextView correctAnswerTextView;

    /**
     * Armed once the wrong-answer animation finishes. The next tap on the root view or on any
     * keypad key then opens the failure screen.
     */
    private boolean readyForFailScreen;

    /**
     * Single tick source for the round. startTimer cancels any previous one before replacing it.
     */
    private Timer timer;

    public Level122Fragment() {
        super();
    }

    /**
     * Routes keypad presses. Once the failure screen is armed, any key opens it; otherwise presses
     * after the round has ended are dropped. Each key is expected to be a CardView whose first
     * child is a TextView holding its label. OK checks the answer, Del drops the last digit, and
     * any other key appends its label, so typing 4 then 7 gives "47".
     */
    private void onNumpadClick(View v) {
        if (readyForFailScreen) {
            showFailedScreen();
            return;
        }

        if (roundEnded) return;

        if (v instanceof CardView) {
            String clickedNum = "" + ((TextView) ((ViewGroup) v).getChildAt(0)).getText();
            String answer = "" + answerEditText.getText();
            try {
                if (v.getId() == R.id.cardOK)
                    checkAnswer();
                else if (v.getId() == R.id.cardDel) {
                    // Nothing is deleted from an empty answer, because substring would otherwise
                    // get an end index of -1.
                    if (answer.length() > 0)
                        answerEditText.setText(answer.substring(0, answer.length() - 1));
                } else
                    answerEditText.setText(answer + clickedNum);
            } catch (Throwable e) {
                Logger.logException(e, "Exception in clickedNum Level57Fragment");
            }
        }
    }

    /**
     * Slides the symbol in from one parent width to the right to its normal place over 250 ms,
     * slowing at the end. Fill-after keeps it at rest in place once done.
     */
    private Animation createEnterAnimation() {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        a.setDuration(250);
        a.setInterpolator(new DecelerateInterpolator());
        a.setFillAfter(true);
        return a;
    }

    /**
     * Slides the symbol from its place to one parent width to the left over 200 ms, speeding up.
     * Fill-after holds it off-screen until the next enter animation replaces it.
     */
    private Animation createExitAnimation() {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -1,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0);
        a.setRepeatCount(0);
        a.setDuration(200);
        a.setFillAfter(true);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }


    /**
     * Looks up the level's views once per inflated layout and wires the keypad. The keypad is
     * walked as rows, which are the LinearLayout children of the numpad, and then as keys inside
     * each row. All keys share one listener that forwards to onNumpadClick.
     */
    private void bindViews() {

        currentItemTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemTextView);

        answerEditText = (EditText) rootView.findViewById(R.id.editText);

        wrongView = ((ImageView) rootView.findViewById(R.id.viewWrong));
        symbolView = (Level68View) rootView.findViewById(R.id.symbolItem);
        symbolLayout = rootView.findViewById(R.id.symbolLayout);

        random = new Random();

        progressBar = ((ProgressBar) rootView.findViewById(R.id.timeProgressBar));

        askTextView = (TextView) rootView.findViewById(R.id.textViewAsk);
        if (askTextView != null) {
            askTextView.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        correctAnswerTextView = (TextView) rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerTextView.setTypeface(AppPreferences.font);

        final LinearLayout numpadLinearLayout = (LinearLayout) rootView.findViewById(R.id.numpad);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNumpadClick(view);
            }
        };
        // Only LinearLayout children count as rows. Any other child of the numpad gets no
        // listener.
        for (int i = 0; i < numpadLinearLayout.getChildCount(); i++) {
            final View v = numpadLinearLayout.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) v;
                for (int j = 0; j < linearLayout.getChildCount(); j++) {
                    final View keyView = linearLayout.getChildAt(j);
                    keyView.setOnClickListener(onClickListener);
                    // long press on the delete key clears the whole answer
                    if (i == 3 && j == 0)
                        keyView.setOnLongClickListener(new View.OnLongClickListener() {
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

    /**
     * Advances to the next item and updates the counter; with itemIndex 2 and lastItemIndex 5 the
     * label reads "3 \ 6". The answer is cleared first so a leftover entry cannot be checked
     * against the new item. itemIndex + 1 stays within items because checkAnswer ends the round at
     * lastItemIndex, which is below each round's pool size.
     */
    private void showNextItem() {
        try {
            answerEditText.setText("");
            answerEditText.clearComposingText();
            if (!isAdded()) return;
            itemIndex++;
            if (getActivity() == null) return;
            // Clears any animation still attached to the image view before its drawable is
            // swapped.
            symbolView.clearAnimation();
            symbolView.setImageResource(items.get(itemIndex).imageResId);
            currentItemTextView.setText((itemIndex + 1) + " \\ " + (lastItemIndex + 1));
        } catch (Throwable e) {
            Logger.logException(e, TAG + " nextItem");
        }
    }

    /**
     * Prepares the next round's data without starting the clock. It bumps currentRound, resets the
     * item position and the fail state, hides the wrong mark and the correct answer, and sets the
     * header, rule and tap texts that startRound passes to the callback. Errors are logged rather
     * than thrown.
     */
    private void setUpRound() {

        try {
            readyForFailScreen = false;
            animating = false;
            currentRound++;

            itemIndex = -1;

            tapToContinueTextView.setVisibility(View.INVISIBLE);
            tapToContinueTextView.setText("");

            wrongView.setVisibility(View.INVISIBLE);
            correctAnswerTextView.setVisibility(View.INVISIBLE);

            tapToContinueText = getString(R.string.level33_tap_to_continue);
            ruleText = getString(R.string.level68_rule);
            askTextView.setText(getString(R.string.level68_rule));

            items.clear();

            // Each case fills the pool with image and number pairs and sets how many items to show
            // and the round's tick budget. Later rounds show more items, from 6 in round 1 up to 9
            // in round 4. A currentRound outside 1 to 4 leaves items empty and keeps the previous
            // limits.
            switch (currentRound) {
                case 1:
                    lastItemIndex = 5;
                    // Only the first round uses the level title as its header; later rounds open
                    // with the congratulation string.
                    headerText = getLevelTitle();
                    maxTime = round1Time;
                    items.add(new ItemData(R.drawable.ic_l122_36_orange, 36));
                    items.add(new ItemData(R.drawable.ic_l122_36_dark_green, 36));
                    items.add(new ItemData(R.drawable.ic_l122_39_orange, 39));
                    items.add(new ItemData(R.drawable.ic_l122_39_dark_green, 39));
                    items.add(new ItemData(R.drawable.ic_l122_55_orange, 55));
                    items.add(new ItemData(R.drawable.ic_l122_55_dark_green, 55));
                    items.add(new ItemData(R.drawable.ic_l122_65_orange, 65));
                    items.add(new ItemData(R.drawable.ic_l122_65_dark_green, 65));
                    items.add(new ItemData(R.drawable.ic_l122_66_orange, 66));
                    items.add(new ItemData(R.drawable.ic_l122_66_dark_green, 66));
                    items.add(new ItemData(R.drawable.ic_l122_78_orange, 78));
                    items.add(new ItemData(R.drawable.ic_l122_78_dark_green, 78));
                    items.add(new ItemData(R.drawable.ic_l122_83_orange, 83));
                    items.add(new ItemData(R.drawable.ic_l122_83_dark_green, 83));
                    items.add(new ItemData(R.drawable.ic_l122_87_orange, 87));
                    items.add(new ItemData(R.drawable.ic_l122_87_dark_green, 87));
                    items.add(new ItemData(R.drawable.ic_l122_93_orange, 93));
                    items.add(new ItemData(R.drawable.ic_l122_93_dark_green, 93));
                    items.add(new ItemData(R.drawable.ic_l122_96_orange, 96));
                    items.add(new ItemData(R.drawable.ic_l122_96_dark_green, 96));

                    break;
                case 2:
                    lastItemIndex = 6;
                    items.add(new ItemData(R.drawable.ic_l122_36_blue, 36));
                    items.add(new ItemData(R.drawable.ic_l122_39_blue, 39));
                    items.add(new ItemData(R.drawable.ic_l122_39_brown, 39));
                    items.add(new ItemData(R.drawable.ic_l122_55_blue, 55));
                    items.add(new ItemData(R.drawable.ic_l122_55_brown, 55));
                    items.add(new ItemData(R.drawable.ic_l122_65_blue, 65));
                    items.add(new ItemData(R.drawable.ic_l122_65_brown, 65));
                    items.add(new ItemData(R.drawable.ic_l122_66_blue, 66));
                    items.add(new ItemData(R.drawable.ic_l122_66_brown, 66));
                    items.add(new ItemData(R.drawable.ic_l122_78_blue, 78));
                    items.add(new ItemData(R.drawable.ic_l122_78_brown, 78));
                    items.add(new ItemData(R.drawable.ic_l122_83_blue, 83));
                    items.add(new ItemData(R.drawable.ic_l122_83_brown, 83));
                    items.add(new ItemData(R.drawable.ic_l122_87_blue, 87));
                    items.add(new ItemData(R.drawable.ic_l122_87_brown, 87));
                    items.add(new ItemData(R.drawable.ic_l122_93_blue, 93));
                    items.add(new ItemData(R.drawable.ic_l122_93_brown, 93));
                    items.add(new ItemData(R.drawable.ic_l122_96_blue, 96));
                    items.add(new ItemData(R.drawable.ic_l122_96_brown, 96));
                    headerText = getString(R.string.success_congrats);
                    maxTime = round2Time;
                    break;
                case 3:
                    lastItemIndex = 7;
                    items.add(new ItemData(R.drawable.ic_l122_36_orange_light, 36));
                    items.add(new ItemData(R.drawable.ic_l122_36_green, 36));
                    items.add(new ItemData(R.drawable.ic_l122_39_orange_light, 39));
                    items.add(new ItemData(R.drawable.ic_l122_39_green, 39));
                    items.add(new ItemData(R.drawable.ic_l122_55_orange_light, 55));
                    items.add(new ItemData(R.drawable.ic_l122_55_green, 55));
                    items.add(new ItemData(R.drawable.ic_l122_65_orange_light, 65));
                    items.add(new ItemData(R.drawable.ic_l122_65_green, 65));
                    items.add(new ItemData(R.drawable.ic_l122_66_orange_light, 66));
                    items.add(new ItemData(R.drawable.ic_l122_66_green, 66));
                    items.add(new ItemData(R.drawable.ic_l122_78_orange_light, 78));
                    items.add(new ItemData(R.drawable.ic_l122_78_green, 78));
                    items.add(new ItemData(R.drawable.ic_l122_83_orange_light, 83));
                    items.add(new ItemData(R.drawable.ic_l122_83_green, 83));
                    items.add(new ItemData(R.drawable.ic_l122_87_orange_light, 87));
                    items.add(new ItemData(R.drawable.ic_l122_87_green, 87));
                    items.add(new ItemData(R.drawable.ic_l122_93_orange_light, 93));
                    items.add(new ItemData(R.drawable.ic_l122_93_green, 93));
                    items.add(new ItemData(R.drawable.ic_l122_96_orange_light, 96));
                    items.add(new ItemData(R.drawable.ic_l122_96_green, 96));
                    headerText = getString(R.string.success_congrats);
                    maxTime = round3Time;
                    break;
                case 4:
                    // Round four draws 9 items from a 13-entry pool. Most numbers have a single
                    // image here, and 87, 93 and 96 have a second colour.
                    lastItemIndex = 8;
                    items.add(new ItemData(R.drawable.ic_l122_36_grey, 36));
                    items.add(new ItemData(R.drawable.ic_l122_39_grey, 39));
                    items.add(new ItemData(R.drawable.ic_l122_55_grey, 55));
                    items.add(new ItemData(R.drawable.ic_l122_65_grey, 65));
                    items.add(new ItemData(R.drawable.ic_l122_66_grey, 66));
                    items.add(new ItemData(R.drawable.ic_l122_78_grey, 78));
                    items.add(new ItemData(R.drawable.ic_l122_83_grey, 83));
                    items.add(new ItemData(R.drawable.ic_l122_87_orange_light, 87));
                    items.add(new ItemData(R.drawable.ic_l122_87_grey, 87));
                    items.add(new ItemData(R.drawable.ic_l122_93_orange_light, 93));
                    items.add(new ItemData(R.drawable.ic_l122_93_grey, 93));
                    items.add(new ItemData(R.drawable.ic_l122_96_orange_light, 96));
                    items.add(new ItemData(R.drawable.ic_l122_96_grey, 96));
                    headerText = getString(R.string.success_congrats);
                    maxTime = round4Time;
                    break;
            }

            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);

            readyForFailScreen = false;
        } catch (Throwable throwable) {
            Logger.logException(throwable, TAG + " nextRules()");
        }
    }

    /**
     * Compares the typed number with the current item's answer. Text that is empty or not a number
     * leaves answer at -1, which matches no item's answer, so it counts as wrong. On the final
     * item the timer stops and the round's elapsed ticks are stored as its score. After round
     * totalRounds the stars are computed and the success screen is shown; otherwise startRound
     * sets up the next round.
     */
    private void checkAnswer() {
        // Ignored while the round is over or the slide is running, so a double press cannot score
        // twice.
        if (roundEnded || animating) return;
        int answer = -1;
        try {
            answer = Integer.parseInt(answerEditText.getText().toString());
        } catch (Throwable ignore) {
        }

        if (items.get(itemIndex).answer == answer) {
            if (itemIndex == lastItemIndex) {
                roundEnded = true;
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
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
     * Builds the failure screen text from the item still on screen. After a timeout it shows only
     * the correct answer; otherwise it shows the correct answer beside what was typed, with input
     * that cannot be parsed shown as 0.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timedOut) {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        String.format(getString(R.string.correct_answer_was), items.get(itemIndex).answer),
                        getRoundText()
                );
            } else {
                int answer = 0;
                try {
                    answer = Integer.parseInt(answerEditText.getText().toString());
                } catch (Throwable ignore) {
                }
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        String.format(getString(R.string.correct_answer_your_answer_format), items.get(itemIndex).answer, answer),
                        "",
                        getRoundText()
                );
            }
            // Reset so that a later failure in a replayed round is not reported as a timeout.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, TAG + " setFailedScreen");
        }
    }

    /**
     * Chains two slides. The exit slide moves the symbol away, and its end handler swaps in the
     * next item while the symbol is off-screen. The enter slide then brings it back, and only the
     * enter slide's end clears animating, which re-enables OK.
     */
    private void animateToNextItem() {
        Logger.logTrace("startAnimation");
        animating = true;
        final Animation animationExit = createExitAnimation();
        animationExit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Logger.logTrace("onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Logger.logTrace("onAnimationEnd");

                showNextItem();

                symbolLayout.startAnimation(createEnterAnimation());

                final Animation animationEnter = createEnterAnimation();

                animationEnter.setAnimationListener(new Animation.AnimationListener() {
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
                symbolLayout.startAnimation(animationEnter);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        symbolLayout.startAnimation(animationExit);
    }

    /**
     * Starts a fresh Timer whose task runs on the timer thread every tickInterval ms, beginning at
     * once, with elapsedTicks counting up from the given value. Each tick stops the task if the
     * round has ended or the level is stopped; otherwise it advances the progress bar. At maxTime
     * it empties the bar and, on the UI thread, treats the item as answered wrongly with timedOut
     * set. With maxTime 270, the timeout fires on the 270th tick.
     */
    private void startTimer(int elapsedTick) {
        roundEnded = false;
        elapsedTicks = elapsedTick;

        progressBar.setMax(maxTime);
        // Cancelling the previous timer keeps two tasks from advancing elapsedTicks at the same
        // time.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    this.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    this.cancel();
                    if (!roundEnded) {
                        // Setting the max to 1 and the progress to 1 and then 0 leaves the bar
                        // empty.
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            this.cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because a correct answer may
                                    // have finished the round between the tick and this run.
                                    if (!roundEnded) {
                                        showWrongAnswer();
                                        // Set in the same UI-thread step, before the wrong-answer
                                        // animation can end and arm the failure tap, so
                                        // showFailedScreen sees it.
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
     * Ends the round and plays the wrong-answer sequence through showWithBounce. The first
     * listener reveals the correct number with a 1.5 s drop-out animation, and the second posts
     * the tap-to-continue prompt and arms readyForFailScreen. roundEnded is set first, so keypad
     * input stops at once and the timer task cancels itself on its next tick.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();
            AnimationHelper.AnimationEndListener onStartListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (isAdded()) {
                        correctAnswerTextView.setText(String.format(getString(R.string.correct_answer_was), items.get(itemIndex).answer));
                        correctAnswerTextView.setVisibility(View.VISIBLE);
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(correctAnswerTextView);
                    }
                }
            };
            AnimationHelper.AnimationEndListener onEndListener = new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            readyForFailScreen = false;
                            return;
                        }

                        readyForFailScreen = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            };
            showWithBounce(onStartListener, onEndListener);
        } catch (final Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
        }
    }

    /**
     * A blocked pause ends the level with a failure screen that uses the cannot-be-paused message.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText()
        );
    }

    /**
     * Rates the total ticks over all four rounds against the sum of their budgets: under 65% earns
     * 5 stars, under 75% 4, under 85% 3, under 90% 2, and anything else 1. With a 100 ms tick the
     * budget is 270 + 270 + 450 + 500 = 1490 ticks, so 1200 ticks is below 1266.5 but not below
     * 1117.5 and earns 3 stars. Each of rounds 1 to 4 needs a stored score, since the sum reads
     * all four.
     */
    @Override
    public void calculateStars() {

        final int achievableTime = round1Time + round2Time + round3Time + round4Time;
        int yourTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (yourTime < achievableTime * 0.65) starCount = 5;
        else if (yourTime < achievableTime * 0.75) starCount = 4;
        else if (yourTime < achievableTime * 0.85) starCount = 3;
        else if (yourTime < achievableTime * 0.90) starCount = 2;

    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Sets up the round and asks the callback to show its intro message after delay. The clock
     * does not start here but in nextRound.
     */
    @Override
    public void startRound() {
        setUpRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Stores 65% of the current round's budget, truncated, as its score. With a 270-tick budget
     * that is 175 ticks, which sits just under the 5-star ratio.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) return;
            if (currentRound == 1) {
                roundScores.put(1, (int) (round1Time * 0.65));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (round2Time * 0.65));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (round3Time * 0.65));
            } else if (currentRound == 4) {
                roundScores.put(4, (int) (round4Time * 0.65));
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in " + TAG);
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in " + TAG);
            }
        }
    }

    /**
     * Because setUpRound increments currentRound, trying again steps back one so the same round
     * replays; for example, 3 becomes 2 and is set up as 3 again. Otherwise counting restarts from
     * 0, so round 1 comes next.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain)
                currentRound--;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    /**
     * Starts play for a round that is already set up. It shuffles the pool so each attempt gets a
     * new random selection, clears the end flags, starts the clock from zero and shows the first
     * item.
     */
    @Override
    public void nextRound() {
        try {
            Logger.logTrace("nextRound");
            Collections.shuffle(items);
            readyForFailScreen = false;
            roundEnded = false;

            startTimer(0);

            showNextItem();
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in " + TAG, true);
        }
    }

    /**
     * Drops the views and the callback and marks the round ended, so a timer task that still fires
     * cancels itself, and then stops the timer.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        try {
            if (timer != null)
                timer.cancel();
            timer = null;
        } catch (Throwable ignore) {
        }
    }

    /**
     * Taps on the root view only matter after a failure, when they open the failure screen;
     * otherwise they are ignored.
     */
    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;
            if (roundEnded) {
                if (readyForFailScreen)
                    showFailedScreen();
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level57Fragment");
        }
    }

    /**
     * Inflates and binds the layout only on first creation and keeps it across later calls, while
     * the progress bar is reset to empty every time. handleExtra then receives the fragment
     * arguments.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 122;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level122, container, false);
            rootView.setOnClickListener(this);

            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Pairs an image resource with the number the player must type for it.
     */
    class ItemData {
        public int imageResId;
        public int answer;

        public ItemData(int imageResId, int answer) {
            this.imageResId = imageResId;
            this.answer = answer;
        }
    }

    /**
     * Clears any leftover input when the fragment starts again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (answerEditText != null)
            answerEditText.setText("");
    }

    /**
     * Adopts the host as the callback only if it implements GameCallback and none has been set.
     * The Activity overload below does the same for the older framework entry point.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback)
            callback = (GameCallback) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback)
            callback = (GameCallback) activity;
    }
}
