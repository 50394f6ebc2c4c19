/*
 * Runs a three-round tapping level in which each round shows a shuffled series of colored images,
 * and the player must tap the content area as many times as the shown item's group number before
 * time runs out. startRound sets the round's texts and time limit and asks the callback to show
 * the rule message. nextRound fills and shuffles the item list, starts the tick timer and shows
 * the first item. The multi-tap listener checks each answer, moves to the next item with a slide
 * animation, records the elapsed ticks per round and, after round 3, turns the total into stars. A
 * wrong tap or the timer running out ends the round through showWrongAnswer, and a later tap opens
 * the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.MultiTapTouchListener;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationBuilder;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper.AnimationEndListener;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.helpers.ClickThrottle;
import net.selvovex.mind.skillz.utils.Logger;

public class ColorRuleFragment3 extends BaseLevelFragment implements View.OnClickListener {

    private View contentView;
    private TextView counterText;
    private AppCompatImageView imageView;
    private boolean clicked;
    /**
     * Set when the round ended because the timer ran out, so showFailedScreen shows the time-up
     * message instead of the wrong-answer text; cleared after that screen is shown.
     */
    private boolean timedOut;
    /**
     * Becomes true once the wrong-answer animation has finished; until then plain clicks on the
     * root view do not open the failed screen.
     */
    private boolean ready;

    /**
     * Items of the current round in shuffled order; rebuilt on each nextRound call.
     */
    private List<RoundItem> roundItems;
    /**
     * Index of the item on screen; setupStage sets it to -1 so that the first showNextItem moves
     * it to 0.
     */
    private int itemIndex;
    /**
     * Index of the final item, which is the list size minus one; answering this item correctly
     * ends the round.
     */
    private int lastItemIndex;

    /**
     * Timer of the running round; each startTimer call replaces it, and it is cancelled on a
     * correct final answer, a wrong answer or release.
     */
    private Timer timer;

    /**
     * Round time limits in ticks, each being milliseconds divided by the tick interval. With a
     * tick interval of 100 ms, the three rounds allow 280, 400 and 620 ticks.
     */
    private final int stage1Duration = 28000 / tickInterval;
    private final int stage2Duration = 40000 / tickInterval;
    private final int stage3Duration = 62000 / tickInterval;

    public ColorRuleFragment3() {
    }

    /**
     * With tryAgain the current round is replayed, because setupStage increments currentRound
     * again and so lands on the same number. Otherwise the count is reset to 0 so that setupStage
     * starts at round 1. In both cases roundEnded is cleared before the round message is shown.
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
        } catch (Throwable exc) {
            Logger.logException(exc, "Exception in initForTryAgain:");
        }
    }

    /**
     * Drops the views and the callback and sets roundEnded, so a timer task that is still running
     * cancels itself on its next tick; the timer itself is also cancelled here.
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
        } catch (Throwable exc) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and views are built only once and kept across view recreations; the progress
        // bar reset and the argument handling below run on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 77;
            // currentRound is compared with this value to decide when the success screen replaces
            // the next round.
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level77, container, false);
            rootView.setOnClickListener(this);

            initViews();

        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    /**
     * Takes the host as the game callback when it implements GameCallback and no callback is set
     * yet; the Activity overload below does the same for the older attach path, so whichever runs
     * first sets it.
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
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    private void initViews() {

        contentView = rootView.findViewById(R.id.percentLayout);
        contentView.setOnTouchListener(new MultiTapTouchListener() {
            @Override
            public void onMultiTap(MotionEvent event, int numberOfTaps) {
                // After the round has ended, any tap leads to the failed screen, without waiting
                // for ready as onClick does.
                if (roundEnded) {
                    showFailedScreen();
                    return;
                }
                // The number of taps must match the group of the shown item
                if (numberOfTaps == roundItems.get(itemIndex).answerGroup) {
                    // Only the last item ends the round: the timer stops, and the ticks used so
                    // far become this round's score, which calculateStars later sums.
                    if (itemIndex == lastItemIndex) {
                        timer.cancel();
                        roundEnded = true;

                        roundScores.put(currentRound, elapsedTicks);

                        // After the final round the stars are computed and the success screen is
                        // shown; otherwise startRound shows the next round's message.
                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            startRound();
                        }
                    } else {
                        animateNextItem();
                    }
                } else {
                    // For a wrong tap count the timer stops and the failure message reports how
                    // many taps were given.
                    timer.cancel();
                    showWrongAnswer(numberOfTaps);
                }
            }
        });
        imageView = rootView.findViewById(R.id.imageView);

        wrongView = rootView.findViewById(R.id.viewWrong);
        roundItems = new ArrayList<>();
        random = new Random();
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        tapToContinueView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueView != null)
            tapToContinueView.setTypeface(AppPreferences.font);

        counterText = rootView.findViewById(R.id.currentItem_textView);
        counterText.setTypeface(AppPreferences.font);
    }

    /**
     * Taps on the root view only matter after a round has ended: once the wrong-answer animation
     * has set ready, they open the failed screen.
     */
    @Override
    public void onClick(View v) {
        Logger.logTrace("onClick Level77Fragment, gameOver: " + roundEnded + ", isClicked: " + clicked);
        if (roundEnded) {
            if (ready)
                showFailedScreen();
        } else
            ClickThrottle.isIntervalElapsed();
    }

    /**
     * Advances to the next item and shows its image and a counter, such as 1 \ 12 for the first of
     * round 1's twelve items. The caller must keep itemIndex below lastItemIndex, as the tap
     * listener does, or get() runs past the end of the list.
     */
    private void showNextItem() {
        itemIndex++;
        RoundItem roundItem = roundItems.get(itemIndex);
        imageView.setImageResource(roundItem.drawableRes);
        counterText.setText((itemIndex + 1) + " \\ " + (lastItemIndex + 1));

    }

    /**
     * Moves to the next round and picks its header, rule text and time limit. Only rounds 1 to 3
     * have a branch, so any other number keeps the previous values. It also hides the wrong marker
     * and the tap-to-continue text left over from a failed round.
     */
    private void setupStage() {
        currentRound++;
        itemIndex = -1;
        tapToContinueView.setVisibility(View.INVISIBLE);

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level77_rule_red_green);
            tapToContinueText = getString(R.string.choose_correct_answer);
            maxTime = stage1Duration;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level77_rule_green_red);
            tapToContinueText = getString(R.string.choose_correct_answer);
            maxTime = stage2Duration;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level77_rule_green_red_);
            tapToContinueText = getString(R.string.choose_correct_answer);
            maxTime = stage3Duration;
        }
        roundText = getRoundText();
        wrongView.setVisibility(View.INVISIBLE);
        clicked = false;

        ready = false;
    }

    @Override
    public void startRound() {
        // setupStage has to run first so that the message carries the new round's texts.
        setupStage();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Builds the round's items, each paired with the tap count it needs. Round 1 has 6 red items
     * needing 1 tap and 6 green items needing 2. Round 2 reverses the rule, with 11 red items
     * needing 2 and 8 green items needing 1. Round 3 has 8 green items needing 1, 9 red needing 2
     * and 8 yellow needing 3.
     */
    @Override
    public void nextRound() {
        try {
            ready = false;

            // Slides the content in from the right edge for the new round.
            contentView.startAnimation(createSlideInAnimation());

            clicked = false;

            roundItems.clear();
            if (currentRound == 1) {

                roundItems.add(new RoundItem(1, R.drawable.ic_l77_red));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_red_2));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_red_3));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_red));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_red_2));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_red_3));


                roundItems.add(new RoundItem(2, R.drawable.ic_l77_green));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_green_2));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_green_3));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_green));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_green_2));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_green_3));


            } else if (currentRound == 2) {
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_3));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_4));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_5));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_6));

                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_3));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_4));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_5));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_6));

                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_3));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_4));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_5));

                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_3));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_4));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_5));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_6));

                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_3));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_4));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_5));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_6));
            } else {
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_2));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_3));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_4));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_5));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_6));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_7));
                roundItems.add(new RoundItem(1, R.drawable.ic_l77_green_7));

                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_2));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_3));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_4));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_5));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_6));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_6));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_7));
                roundItems.add(new RoundItem(2, R.drawable.ic_l77_red_7));

                roundItems.add(new RoundItem(3, R.drawable.ic_l77_yellow));
                roundItems.add(new RoundItem(3, R.drawable.ic_l77_yellow_2));
                roundItems.add(new RoundItem(3, R.drawable.ic_l77_yellow_3));
                roundItems.add(new RoundItem(3, R.drawable.ic_l77_yellow_4));
                roundItems.add(new RoundItem(3, R.drawable.ic_l77_yellow_5));
                roundItems.add(new RoundItem(3, R.drawable.ic_l77_yellow_6));
                roundItems.add(new RoundItem(3, R.drawable.ic_l77_yellow_7));
                roundItems.add(new RoundItem(3, R.drawable.ic_l77_yellow_7));
            }

            // The list is shuffled before lastItemIndex is taken; round 3's 25 items, for example,
            // give lastItemIndex 24.
            Collections.shuffle(roundItems);
            lastItemIndex = roundItems.size() - 1;

            // The timer starts at 0 ticks just before the first item appears, when showNextItem
            // moves itemIndex from -1 to 0.
            startTimer(0);
            showNextItem();
        } catch (Throwable exc) {
            Logger.reportException(exc, "Exception in nextRound in Level77Fragment", true);
        }
    }

    /**
     * Counts ticks from startCount, one every tickInterval milliseconds, and drives the progress
     * bar up to maxTime. Any earlier timer is cancelled first, so two timers never count for the
     * same round.
     */
    private void startTimer(final int startCount) {
        clicked = false;
        roundEnded = false;
        elapsedTicks = startCount;

        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        // The new timer is also held in a local, so the timeout branch cancels exactly this timer
        // even if the field has been replaced.
        final Timer stageTimer = new Timer();
        timer = stageTimer;
        stageTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                // If the round has ended or the level has stopped, the task cancels itself instead
                // of counting on.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }


                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                // Once the time limit is reached, both the task and the timer stop. If no answer
                // has ended the round in the meantime, the failure is shown on the UI thread with
                // -1 as the tap count, which showWrongAnswer treats as a timeout.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    stageTimer.cancel();

                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        // Without an activity the failure cannot be posted to the UI thread, so
                        // nothing is shown.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                            return;
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!roundEnded) {
                                    showWrongAnswer(-1);
                                    timedOut = true;
                                }
                            }
                        });
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Rates the sum of the three round scores against the sum of the three limits: below 67% gives
     * 5 stars, below 75% gives 4, below 85% gives 3, below 92% gives 2, and anything else gives 1.
     * With limits of 280, 400 and 620 ticks the maximum is 1300, so a total of 800 (under 871)
     * earns 5 stars and 1000 (between 975 and 1105) earns 3.
     */
    @Override
    public void calculateStars() {
        int maxScore = stage1Duration + stage2Duration + stage3Duration;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (score < maxScore * 0.67d)
            starCount = 5;
        else if (score < 0.75d * maxScore)
            starCount = 4;
        else if (score < 0.85d * maxScore)
            starCount = 3;
        else if (score < 0.92d * maxScore)
            starCount = 2;
    }

    /**
     * Pausing is not allowed here, so a blocked pause ends the level with the failed screen for
     * the current round.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Stores a score of 56% of the current round's limit, which is below the 67% threshold for 5
     * stars. With a 280-tick first round that is 156 ticks after truncation.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1)
                    roundScores.put(1, (int) (0.56 * stage1Duration));
                else if (currentRound == 2)
                    roundScores.put(2, (int) (0.56 * stage2Duration));
                else if (currentRound == 3)
                    roundScores.put(3, (int) (0.56 * stage3Duration));
            }
        } catch (Throwable exc) {
            try {
                Logger.logException(exc, "Exception in passRoundWithMaximum in Level77Fragment");
            } catch (Throwable exc2) {
                Logger.logException(exc2, "Exception in passRoundWithMaximum in Level77Fragment");
            }
        }
    }

    /**
     * Ends the round and shows the wrong marker through showWithBounce with two end listeners: the
     * first writes the reason into the tap-to-continue text and bounces it in, and the second sets
     * ready so that a click can open the failed screen.
     */
    private void showWrongAnswer(final int numberOfTaps) {
        try {
            if (!isAdded())
                return;

            // Setting roundEnded here also stops the tick task and sends any further taps to
            // showFailedScreen.
            roundEnded = true;

            wrongView.bringToFront();


            showWithBounce(new AnimationEndListener() {
                           @Override
                           public void onAnimationEnd(Animator animator) {
                               try {
                                   RoundItem roundItem = roundItems.get(itemIndex);
                                   // The text depends on the tap count: -1 means time ran out, a
                                   // single tap uses the singular format with the needed count,
                                   // and more taps choose between two plural formats depending on
                                   // whether the item needed 1 tap.
                                   if (numberOfTaps == -1)
                                       tapToContinueView.setText(getString(R.string.time_is_up) + "\n" + getString(R.string.level33_tap_to_continue));
                                   else if (numberOfTaps == 1)
                                       tapToContinueView.setText(String.format(getString(R.string.level77_failed_singular_first), roundItem.answerGroup));
                                   else {
                                       if (roundItem.answerGroup == 1)
                                           tapToContinueView.setText(String.format(getString(R.string.level77_failed_plural_first), numberOfTaps));
                                       else
                                           tapToContinueView.setText(String.format(getString(R.string.level77_failed_plural_plural), numberOfTaps, roundItem.answerGroup));
                                   }

                                   tapToContinueView.setVisibility(View.VISIBLE);

                                   AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.BounceInDown);
                                   animationBuilder.duration(1000L);

                                   animationBuilder.playOn(tapToContinueView);

                               } catch (Throwable exc) {
                                   Logger.logException(exc, "Level77Fragment wrong");
                               }
                           }
                       },
                    new AnimationEndListener() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            try {

                                if (!isAdded())
                                    return;

                                // Without an activity the failed screen cannot be opened, so ready
                                // stays false.
                                if (getActivity() == null) {
                                    ready = false;
                                    return;
                                }

                                ready = true;

                            } catch (Throwable throwable) {
                                Logger.logException(throwable, "Exception in onAnimationEnd");
                            }
                        }
                    });

        } catch (Throwable exc) {
            Logger.logException(exc, "Level77Fragment animateWrong");
        }
    }

    /**
     * Passes the failure reason to the callback: the time-up text after a timeout, otherwise the
     * explanation currently shown in the tap-to-continue view, so showWrongAnswer's text has to be
     * set before this runs. timedOut is reset afterwards for the next round.
     */
    private void showFailedScreen() {
        try {

            if (!isAdded())
                return;

            if (timedOut)
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            else
                callback.showFailed(getString(R.string.you_failed_upper), tapToContinueView.getText().toString(), "", getRoundText());

            timedOut = false;
        } catch (Throwable exc) {
            Logger.logException(exc, "Level77Fragment setFailedScreen");
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Slides the current item out to the left, swaps in the next item while the content is off
     * screen, then slides it back in from the right. Because both animations keep their end state,
     * the content stays hidden between the two steps.
     */
    private void animateNextItem() {
        if (!isAdded())
            return;
        Animation slideOut = createSlideOutAnimation();
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextItem();
                Animation slideIn = createSlideInAnimation();
                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        clicked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                contentView.startAnimation(slideIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentView.startAnimation(slideOut);
    }

    /**
     * Moves the content from one parent width right of its place back to its place in 250 ms,
     * slowing down towards the end.
     */
    public Animation createSlideInAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        // For keep display state on end of animation
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Moves the content one parent width to the left in 200 ms, speeding up, and keeps it there
     * until the next animation starts.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);

        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());

        return animation;
    }

    /**
     * One shown image together with the number of taps it requires.
     */
    public static class RoundItem {

        private int answerGroup;
        private int drawableRes;

        public RoundItem(int answer, int drawableRes) {
            this.answerGroup = answer;
            this.drawableRes = drawableRes;
        }
    }

}
