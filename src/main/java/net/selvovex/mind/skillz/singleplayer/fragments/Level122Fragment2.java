/*
 * Runs a four-round timed level in which images are shown one at a time and the player types the
 * number each one carries on an on-screen keypad. loadRound fills a pool of image/answer pairs for
 * the round, nextRound shuffles that pool and starts a fixed-rate Timer, and each correct answer
 * slides the next image in until lastIndex is reached. A wrong answer or a timeout marks the round
 * ended, plays the wrong-answer animations, then waits for a tap that opens the failure screen.
 * Per-round elapsed ticks are kept in roundScores, and after the last round they are summed into a
 * star rating.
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
import android.widget.LinearLayout;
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

public class Level122Fragment2 extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Pool of candidate images for the current round, rebuilt by loadRound and reordered by
     * nextRound; only the first lastIndex + 1 entries are ever shown.
     */
    final private List<RoundItem> items = new ArrayList<>();
    private EditText answerEditText;
    private TextView currentItemTextView;
    private TextView askTextView;
    private TextView tapToContinueTextView;
    private Timer timer;
    private TextView correctAnswerTextView;
    private View symbolLayout;
    private Level68View symbolView;
    /**
     * True while the slide-out/slide-in pair runs, so checkAnswer ignores OK presses until the new
     * image has settled.
     */
    private boolean animating;
    /**
     * Set by the timer's UI callback so showFailedScreen picks the time-is-up message;
     * showFailedScreen clears it again.
     */
    private boolean timedOut;
    /**
     * True once the wrong-answer animations finish; from then on any keypad or background tap
     * opens the failure screen instead of editing the answer.
     */
    private boolean waitingForRetry;
    /**
     * Round time limits are counted in timer ticks, not milliseconds, because the timer increments
     * elapsedTicks once per tickInterval; for example a 100 ms tick gives 240 ticks for 24
     * seconds.
     */
    private final int roundTime1 = 24000 / tickInterval;

    private final int roundTime2 = 24000 / tickInterval;

    private final int roundTime3 = 40000 / tickInterval;

    private final int roundTime4 = 45000 / tickInterval;
    /**
     * Index of the last item shown in the round, so a round shows lastIndex + 1 images (6, 7, 8
     * and 9 for rounds 1 to 4).
     */
    private int lastIndex;
    /**
     * Position in the shuffled items list; loadRound sets it to -1 so the first showNextItem lands
     * on 0.
     */
    private int currentIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is built only on the first call and reused afterwards, so level setup and
        // view binding run once per fragment instance.
        if (rootView == null) {
            initScores();
            levelNumber = 181;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level122, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }
        // The progress bar is reset on every call, including when the existing rootView is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Looks up all views once and wires the keypad; it must run before any round logic, since
     * loadRound and the timer use these references without null checks.
     */
    private void bindViews() {
        currentItemTextView = rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemTextView);
        answerEditText = rootView.findViewById(R.id.editText);
        wrongView = rootView.findViewById(R.id.viewWrong);
        symbolView = rootView.findViewById(R.id.symbolItem);
        symbolLayout = rootView.findViewById(R.id.symbolLayout);
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        askTextView = rootView.findViewById(R.id.textViewAsk);
        if (askTextView != null) {
            askTextView.setTypeface(AppPreferences.font);
        }
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        tapToContinueTextView.setTypeface(AppPreferences.font);
        correctAnswerTextView = rootView.findViewById(R.id.correct_answer_textView);
        correctAnswerTextView.setTypeface(AppPreferences.font);

        LinearLayout numpad = rootView.findViewById(R.id.numpad);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleNumpadClick(view);
            }
        };
        // Walks the keypad two levels deep, rows then keys, and gives every key the same listener
        // so handleNumpadClick can tell keys apart by id.
        for (int i = 0; i < numpad.getChildCount(); ++i) {
            View row = numpad.getChildAt(i);
            if (row instanceof LinearLayout) {
                LinearLayout rowLayout = (LinearLayout) row;
                for (int j = 0; j < rowLayout.getChildCount(); ++j) {
                    View item = rowLayout.getChildAt(j);
                    item.setOnClickListener(clickListener);
                    // a long press on the first key of the fourth row clears the answer
                    if (i == 3 && j == 0) {
                        item.setOnLongClickListener(new View.OnLongClickListener() {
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
     * Keypad dispatcher: after a wrong answer any key opens the failure screen; during a live
     * round a CardView key's first child TextView supplies the digit, while the OK and Delete
     * cards are recognised by id.
     */
    private void handleNumpadClick(View view) {
        if (waitingForRetry) {
            showFailedScreen();
        } else {
            // Once a round has ended (success, wrong answer or timeout), keypad input is ignored
            // until the next round resets the flag.
            if (roundEnded) {
                return;
            }
            if (view instanceof CardView) {
                ViewGroup viewGroup = (ViewGroup) view;
                TextView firstTextView = (TextView) viewGroup.getChildAt(0);
                String answerChar = "" + firstTextView.getText();
                String number = "" + answerEditText.getText();
                try {
                    if (view.getId() == R.id.cardOK) {
                        checkAnswer();
                    } else if (view.getId() == R.id.cardDel) {
                        // Delete on an empty answer does nothing rather than failing on substring.
                        if (number.length() > 0) {
                            answerEditText.setText(number.substring(0, number.length() - 1));
                        }
                    } else {
                        answerEditText.setText(number + answerChar);
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "Exception in clickedNum Level57Fragment");
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears any digits left from before the fragment went to the background.
        if (answerEditText != null) {
            answerEditText.setText("");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused),
                "", getRoundText());
    }

    @Override
    public void calculateStars() {
        int maxScore = roundTime1 + roundTime2 + roundTime3 + roundTime4;
        // roundScores must already hold entries for keys 1 to 4; checkAnswer or
        // passRoundWithMaximum fills them.
        int actualScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        this.starCount = 1;


        if (actualScore < 0.65 * maxScore) {
            starCount = 5;
        } else if (actualScore < 0.75 * maxScore) {
            starCount = 4;
        } else if (actualScore < 0.85 * maxScore) {
            starCount = 3;
        } else if (actualScore < 0.9 * maxScore) {
            starCount = 2;
        }
    }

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

    @Override
    public void startRound() {
        loadRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    @Override
    public void nextRound() {
        try {
            Logger.logTrace("nextRound");
            Collections.shuffle(items);
            waitingForRetry = false;
            roundEnded = false;
            startTimer(0);
            showNextItem();
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level122Fragment", true);
        }
    }


    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (0.65 * roundTime1));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (0.65 * roundTime2));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (0.65 * roundTime3));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (0.65 * roundTime4));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level122Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level122Fragment");
            }
        }
    }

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
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    @Override
    public void onClick(View view) {
        try {
            if (!this.isAdded()) {
                return;
            }
            if (roundEnded && waitingForRetry) {
                showFailedScreen();
            }
        } catch (Throwable e) {
            Logger.logException(e, "onClick Level57Fragment");
        }
    }


    /**
     * Checks the typed number against the current image: a match on the last image finishes the
     * round, a match before that slides in the next image, and anything else is a wrong answer.
     */
    private void checkAnswer() {
        if (roundEnded || animating) {
            return;
        }
        // Empty or unparsable input keeps -1, which never equals any answer in the pools (all are
        // between 36 and 96), so it counts as wrong.
        int number = -1;
        try {
            number = Integer.parseInt(answerEditText.getText().toString());
        } catch (Throwable e) {

        }
        if (items.get(currentIndex).answerValue == number) {
            if (currentIndex == lastIndex) {
                // The round is flagged ended and the timer cancelled before the score is read, so
                // elapsedTicks stops changing and the recorded value is final.
                roundEnded = true;
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    // Between rounds, startRound loads the next pool and shows its rule message;
                    // the timer is restarted only when nextRound runs.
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
     * Slides the image group fully off to the left over 200 ms, speeding up; fill-after keeps it
     * off-screen until the slide-in starts.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Brings the image group in from one parent-width to the right back to its place over 250 ms.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250); // animation duration
        animation.setInterpolator(new DecelerateInterpolator());    // slow down near the end
        animation.setFillAfter(true); // keep the result after the animation
        return animation;
    }

    /**
     * Builds the failure message: after a timeout it gives the expected number, otherwise both the
     * expected and the typed number, with unparsable input shown as 0.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        String.format(getString(R.string.correct_answer_was),
                                items.get(currentIndex).answerValue),
                        getRoundText());
            } else {
                int number = 0;
                try {
                    number = Integer.parseInt(answerEditText.getText().toString());
                } catch (Throwable e) {
                }
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        String.format(getString(R.string.correct_answer_your_answer_format),
                                items.get(currentIndex).answerValue, number),
                        "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level122Fragment setFailedScreen");
        }
    }

    /**
     * Runs the slide-out, swaps in the next image once it ends, then slides in; animating stays
     * true until the slide-in that carries the listener ends.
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
                symbolLayout.startAnimation(createSlideInAnimation());
                animation = createSlideInAnimation();
                animation.setAnimationListener(new Animation.AnimationListener() {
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
                // Starting this listener-bearing slide-in replaces the one started just above on
                // the same view, so its end is what clears the animating flag.
                symbolLayout.startAnimation(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        symbolLayout.startAnimation(animation);
    }

    /**
     * Advances to the next image and updates the counter; the answer field is cleared first so
     * stale digits never carry over, even if the fragment is detached.
     */
    private void showNextItem() {
        try {
            answerEditText.setText("");
            answerEditText.clearComposingText();
            if (!this.isAdded()) {
                return;
            }
            currentIndex++;
            if (getActivity() == null) {
                return;
            }
            symbolView.clearAnimation();
            // Relies on lastIndex being smaller than the pool size; the pools hold 20, 19, 20 and
            // 13 items against lastIndex 5 to 8.
            symbolView.setImageResource(items.get(currentIndex).imageResId);
            // Shows a progress counter such as "1 \ 6" for the first of six images.
            currentItemTextView.setText((currentIndex + 1) + " \\ " + (lastIndex + 1));
        } catch (Throwable e) {
            Logger.logException(e, "Level122Fragment nextItem");
        }
    }

    /**
     * Restarts the round timer from the given tick count; any earlier Timer is cancelled first so
     * two tasks never increment elapsedTicks at once.
     */
    private void startTimer(final int start) {
        roundEnded = false;
        elapsedTicks = start;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        // Captures the round number so a timeout that fires after the player has moved to another
        // round is ignored on the UI thread.
        final int round = currentRound;
        timer = new Timer();
        // The task runs on the Timer's background thread, with no initial delay and then once
        // every tickInterval milliseconds.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Stops ticking once the round ends by answer or release, or once the level is
                // stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // Reaching the tick limit ends the round as a wrong answer; the UI work is posted
                // to the main thread because views must not be changed from the timer thread.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!roundEnded && round == currentRound) {
                                        showWrongAnswer();
                                        // Set after showWrongAnswer so the failure screen reached
                                        // later reports the timeout rather than a typed answer.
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
     * Advances currentRound and resets per-round state, then picks the image pool, image count and
     * tick limit for the new round. Only round 1 uses the level title as header; later rounds use
     * a congratulation header.
     */
    private void loadRound() {
        try {
            roundEnded = false;
            waitingForRetry = false;
            animating = false;
            currentRound++;
            // Starting at -1 lets the first showNextItem increment to index 0.
            currentIndex = -1;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            tapToContinueTextView.setText("");
            wrongView.setVisibility(View.INVISIBLE);
            correctAnswerTextView.setVisibility(View.INVISIBLE);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            ruleText = getString(R.string.level68_rule);
            askTextView.setText(getString(R.string.level68_rule));

            items.clear();
            // Round 1 pools each number in two colours, 20 images in all, of which 6 are shown.
            if (currentRound == 1) {
                lastIndex = 5;
                headerText = getLevelTitle();
                maxTime = roundTime1;
                items.add(new RoundItem(R.drawable.ic_l122_36_orange, 36));
                items.add(new RoundItem(R.drawable.ic_l122_36_dark_green, 36));
                items.add(new RoundItem(R.drawable.ic_l122_39_orange, 39));
                items.add(new RoundItem(R.drawable.ic_l122_39_dark_green, 39));
                items.add(new RoundItem(R.drawable.ic_l122_55_orange, 55));
                items.add(new RoundItem(R.drawable.ic_l122_55_dark_green, 55));
                items.add(new RoundItem(R.drawable.ic_l122_65_orange, 65));
                items.add(new RoundItem(R.drawable.ic_l122_65_dark_green, 65));
                items.add(new RoundItem(R.drawable.ic_l122_66_orange, 66));
                items.add(new RoundItem(R.drawable.ic_l122_66_dark_green, 66));
                items.add(new RoundItem(R.drawable.ic_l122_78_orange, 78));
                items.add(new RoundItem(R.drawable.ic_l122_78_dark_green, 78));
                items.add(new RoundItem(R.drawable.ic_l122_83_orange, 83));
                items.add(new RoundItem(R.drawable.ic_l122_83_dark_green, 83));
                items.add(new RoundItem(R.drawable.ic_l122_87_orange, 87));
                items.add(new RoundItem(R.drawable.ic_l122_87_dark_green, 87));
                items.add(new RoundItem(R.drawable.ic_l122_93_orange, 93));
                items.add(new RoundItem(R.drawable.ic_l122_93_dark_green, 93));
                items.add(new RoundItem(R.drawable.ic_l122_96_orange, 96));
                items.add(new RoundItem(R.drawable.ic_l122_96_dark_green, 96));
            } else if (currentRound == 2) {
                lastIndex = 6;
                items.add(new RoundItem(R.drawable.ic_l122_36_blue, 36));
                items.add(new RoundItem(R.drawable.ic_l122_39_blue, 39));
                items.add(new RoundItem(R.drawable.ic_l122_39_brown, 39));
                items.add(new RoundItem(R.drawable.ic_l122_55_blue, 55));
                items.add(new RoundItem(R.drawable.ic_l122_55_brown, 55));
                items.add(new RoundItem(R.drawable.ic_l122_65_blue, 65));
                items.add(new RoundItem(R.drawable.ic_l122_65_brown, 65));
                items.add(new RoundItem(R.drawable.ic_l122_66_blue, 66));
                items.add(new RoundItem(R.drawable.ic_l122_66_brown, 66));
                items.add(new RoundItem(R.drawable.ic_l122_78_blue, 78));
                items.add(new RoundItem(R.drawable.ic_l122_78_brown, 78));
                items.add(new RoundItem(R.drawable.ic_l122_83_blue, 83));
                items.add(new RoundItem(R.drawable.ic_l122_83_brown, 83));
                items.add(new RoundItem(R.drawable.ic_l122_87_blue, 87));
                items.add(new RoundItem(R.drawable.ic_l122_87_brown, 87));
                items.add(new RoundItem(R.drawable.ic_l122_93_blue, 93));
                items.add(new RoundItem(R.drawable.ic_l122_93_brown, 93));
                items.add(new RoundItem(R.drawable.ic_l122_96_blue, 96));
                items.add(new RoundItem(R.drawable.ic_l122_96_brown, 96));
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime2;
            } else if (currentRound == 3) {
                lastIndex = 7;
                items.add(new RoundItem(R.drawable.ic_l122_36_orange_light, 36));
                items.add(new RoundItem(R.drawable.ic_l122_36_green, 36));
                items.add(new RoundItem(R.drawable.ic_l122_39_orange_light, 39));
                items.add(new RoundItem(R.drawable.ic_l122_39_green, 39));
                items.add(new RoundItem(R.drawable.ic_l122_55_orange_light, 55));
                items.add(new RoundItem(R.drawable.ic_l122_55_green, 55));
                items.add(new RoundItem(R.drawable.ic_l122_65_orange_light, 65));
                items.add(new RoundItem(R.drawable.ic_l122_65_green, 65));
                items.add(new RoundItem(R.drawable.ic_l122_66_orange_light, 66));
                items.add(new RoundItem(R.drawable.ic_l122_66_green, 66));
                items.add(new RoundItem(R.drawable.ic_l122_78_orange_light, 78));
                items.add(new RoundItem(R.drawable.ic_l122_78_green, 78));
                items.add(new RoundItem(R.drawable.ic_l122_83_orange_light, 83));
                items.add(new RoundItem(R.drawable.ic_l122_83_green, 83));
                items.add(new RoundItem(R.drawable.ic_l122_87_orange_light, 87));
                items.add(new RoundItem(R.drawable.ic_l122_87_green, 87));
                items.add(new RoundItem(R.drawable.ic_l122_93_orange_light, 93));
                items.add(new RoundItem(R.drawable.ic_l122_93_green, 93));
                items.add(new RoundItem(R.drawable.ic_l122_96_orange_light, 96));
                items.add(new RoundItem(R.drawable.ic_l122_96_green, 96));
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime3;
            } else if (currentRound == 4) {
                lastIndex = 8;
                items.add(new RoundItem(R.drawable.ic_l122_36_grey, 36));
                items.add(new RoundItem(R.drawable.ic_l122_39_grey, 39));
                items.add(new RoundItem(R.drawable.ic_l122_55_grey, 55));
                items.add(new RoundItem(R.drawable.ic_l122_65_grey, 65));
                items.add(new RoundItem(R.drawable.ic_l122_66_grey, 66));
                items.add(new RoundItem(R.drawable.ic_l122_78_grey, 78));
                items.add(new RoundItem(R.drawable.ic_l122_83_grey, 83));
                items.add(new RoundItem(R.drawable.ic_l122_87_orange_light, 87));
                items.add(new RoundItem(R.drawable.ic_l122_87_grey, 87));
                items.add(new RoundItem(R.drawable.ic_l122_93_orange_light, 93));
                items.add(new RoundItem(R.drawable.ic_l122_93_grey, 93));
                items.add(new RoundItem(R.drawable.ic_l122_96_orange_light, 96));
                items.add(new RoundItem(R.drawable.ic_l122_96_grey, 96));
                headerText = getString(R.string.success_congrats);
                maxTime = roundTime4;
            }

            roundText = getRoundText();
            wrongView.setVisibility(View.INVISIBLE);
            waitingForRetry = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level122Fragment nextRules()");
        }
    }

    /**
     * Ends the round as failed: flags roundEnded so the keypad and timer stop, raises the wrong
     * marker and plays its bounce with two end listeners.
     */
    private void showWrongAnswer() {
        try {
            if (!this.isAdded()) {
                return;
            }
            roundEnded = true;
            wrongView.bringToFront();
            // The first listener reveals the correct number with a drop-out animation lasting 1500
            // ms.
            showWithBounce(new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    if (!Level122Fragment2.this.isAdded()) {
                        return;
                    }
                    correctAnswerTextView.setText(String.format(getString(R.string.correct_answer_was), items.get(currentIndex).answerValue));
                    correctAnswerTextView.setVisibility(View.VISIBLE);
                    AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                    animationBuilder.duration(1500);
                    animationBuilder.playOn(correctAnswerTextView);
                }
            }, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!Level122Fragment2.this.isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                        // Without an activity the retry flag stays false, so taps will not try to
                        // open the failure screen.
                        if (Level122Fragment2.this.getActivity() == null) {
                            waitingForRetry = false;
                            return;
                        }


                        waitingForRetry = true;

                    } catch (Throwable th) {
                        Logger.logException(th, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both attach overloads keep the first GameCallback they see and never replace a callback
        // that is already set.
        if (this.callback == null && (context instanceof GameCallback)) {
            this.callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (this.callback == null && (activity instanceof GameCallback)) {
            this.callback = (GameCallback) activity;
        }
    }

    /**
     * Pairs an image resource with the number the player must type for it.
     */
    class RoundItem {
        public int imageResId;
        public int answerValue;

        public RoundItem(int imageResId, int answerValue) {
            this.imageResId = imageResId;
            this.answerValue = answerValue;
        }
    }
}
