/*
 * Runs a three-round picture-matching level: a target image is shown, and the player taps the one
 * of four cards that matches it while a per-round tick timer runs. startRound prepares a round's
 * texts and time limit through nextRules and passes them to the callback. nextRound starts the
 * timer and deals the first item, and onClick then deals the next item, ends the round, or starts
 * the wrong-answer animation. A fixed-rate Timer thread and the UI thread share roundEnded,
 * elapsedTicks and isLocked, and setting roundEnded makes the timer task cancel itself on its next
 * tick. Each round's elapsed ticks are stored in roundScores, which calculateStars rates after the
 * third round.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class CardMatchFragment4 extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Set only once the wrong-answer bounce has finished; onClick then treats a tap as a request
     * for the failure screen, so taps during the animation do nothing.
     */
    private boolean animationDone;
    /**
     * Set when the timer runs out so showFailedScreen picks the time-up message; showFailedScreen
     * clears it again.
     */
    private boolean timeUp;

    private List<RImageView> cards;
    private RImageView squareImage;
    private TextView tapToContinueTextView;

    private View layoutContainer;
    private TextView currentItemText;

    /**
     * 1-based index of the item on screen in the current round; nextItem increments it before
     * choosing images and nextRules resets it to 0.
     */
    private int currentItem;
    private int itemCount;
    /**
     * Drawable id of the first option added for the current item, which is the right answer;
     * tapped cards are compared against it through getBackgroundImageRes.
     */
    private int correctImageRes;

    /**
     * Only one timer runs at a time, because startTimer cancels the previous one before creating a
     * new one.
     */
    private Timer timer;

    /**
     * Round time limits counted in timer ticks, not milliseconds.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;

    /**
     * Dividing each round length in milliseconds by tickInterval gives a tick count, and integer
     * division drops the remainder, so a 70 ms tick would give 30000 / 70 = 428 ticks for the
     * first round.
     */
    public CardMatchFragment4() {

        int tickFactor = tickInterval;
        round1Time = 30000 / tickFactor;
        round2Time = 50000 / tickFactor;
        round3Time = 50000 / tickFactor;
    }

    /**
     * Shows the outcome of a wrong answer or a timeout: the card holding the right image spins and
     * the wrong marker bounces in.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) return;

            // Every card whose background image equals the answer gets the rotation, so the player
            // sees which one was right.
            for(RImageView image : cards) {
                if(image.getBackgroundImageRes() == correctImageRes) {
                    image.startAnimation(createRotateAnimation());
                }
            }

            // Ending the round here makes the timer task stop on its next tick and sends later
            // taps in onClick down the failure path.
            roundEnded = true;

            // Raised above the cards so the bounce is not hidden behind them.
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                    try {
                        if (!isAdded()) return;
                        postTapToContinue(0L);

                        // If the fragment has lost its activity by now, animationDone stays false
                        // and taps keep being ignored.
                        if(getActivity() == null) {
                            animationDone = false;
                            return;
                        }

                        animationDone = true;
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch(Throwable throwable) {
            Logger.logException(throwable, "Exception in animatingWrong in Level64Fragment");
        }
    }

    /**
     * Looks up the views of the inflated layout; onCreateView calls it only while rootView is
     * still null.
     */
    private void initViews() {
        currentItemText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);

        layoutContainer = rootView.findViewById(R.id.linearLayout);
        squareImage = (RImageView) rootView.findViewById(R.id.squareImageView);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        // The order of this list decides which card receives which shuffled image in nextItem,
        // which needs four cards for its four images.
        cards = new ArrayList<>();
        cards.add( (RImageView) rootView.findViewById(R.id.card1));
        cards.add( (RImageView) rootView.findViewById(R.id.card2));
        cards.add( (RImageView) rootView.findViewById(R.id.card3));
        cards.add( (RImageView) rootView.findViewById(R.id.card4));

        // The cards and the root view share this listener, and onClick tells them apart with an
        // instanceof check.
        for(RImageView image : cards) {
            image.setOnClickListener(this);
        }

        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if(tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);
    }

    /**
     * Deals the next item of the current round: it picks the target and four options by
     * currentRound and currentItem, shuffles the options onto the cards and updates the item
     * counter.
     */
    private void nextItem() {
        try {
            if (!isAdded()) return;

            List<Integer> imagesList = new ArrayList<>();

            currentItem++;
            isLocked = false;
            int correctResId;
            // Any round other than 1 or 2 uses the third image set, and any item past 2 uses the
            // third item's images.
            if (currentRound == 1) {
                if (currentItem == 1) {
                    correctResId = R.drawable.level209_r1_i1_correct;
                    imagesList.add(R.drawable.level209_r1_i1_1);
                    imagesList.add( R.drawable.level209_r1_i1_2);
                    imagesList.add(R.drawable.level209_r1_i1_3);
                    imagesList.add(R.drawable.level209_r1_i1_4);
                } else if(currentItem == 2) {
                    correctResId = R.drawable.level209_r1_i2_correct;
                    imagesList.add(R.drawable.level209_r1_i2_1);
                    imagesList.add(R.drawable.level209_r1_i2_2);
                    imagesList.add( R.drawable.level209_r1_i2_3);
                    imagesList.add( R.drawable.level209_r1_i2_4);

                } else {
                    correctResId = R.drawable.level209_r1_i3_correct;
                    imagesList.add(R.drawable.level209_r1_i3_1);
                    imagesList.add(R.drawable.level209_r1_i3_2);
                    imagesList.add(R.drawable.level209_r1_i3_3);
                    imagesList.add(R.drawable.level209_r1_i3_4);
                }
            } else if (currentRound == 2) {
                if (currentItem == 1) {
                    correctResId = R.drawable.level209_r2_i1_correct;
                    imagesList.add(R.drawable.level209_r2_i1_1);
                    imagesList.add(R.drawable.level209_r2_i1_2);
                    imagesList.add(R.drawable.level209_r2_i1_3);
                    imagesList.add( R.drawable.level209_r2_i1_4);
                } else if(currentItem == 2) {
                    correctResId = R.drawable.level209_r2_i2_correct;
                    imagesList.add( R.drawable.level209_r2_i2_1);
                    imagesList.add( R.drawable.level209_r2_i2_2);
                    imagesList.add( R.drawable.level209_r2_i2_3);
                    imagesList.add( R.drawable.level209_r2_i2_4);
                } else {
                    correctResId = R.drawable.level209_r2_i3_correct;
                    imagesList.add( R.drawable.level209_r2_i3_1);
                    imagesList.add(R.drawable.level209_r2_i3_2);
                    imagesList.add( R.drawable.level209_r2_i3_3);
                    imagesList.add(R.drawable.level209_r2_i3_4);
                }
            } else {
                if (currentItem == 1) {
                    correctResId = R.drawable.level209_r3_i1_correct;
                    imagesList.add( R.drawable.level209_r3_i1_1);
                    imagesList.add( R.drawable.level209_r3_i1_2);
                    imagesList.add( R.drawable.level209_r3_i1_3);
                    imagesList.add(R.drawable.level209_r3_i1_4);
                } else if(currentItem == 2) {
                    correctResId = R.drawable.level209_r3_i2_correct;
                    imagesList.add( R.drawable.level209_r3_i2_1);
                    imagesList.add( R.drawable.level209_r3_i2_2);
                    imagesList.add( R.drawable.level209_r3_i2_3);
                    imagesList.add( R.drawable.level209_r3_i2_4);
                } else {
                    correctResId = R.drawable.level209_r3_i3_correct;
                    imagesList.add( R.drawable.level209_r3_i3_1);
                    imagesList.add( R.drawable.level209_r3_i3_2);
                    imagesList.add( R.drawable.level209_r3_i3_3);
                    imagesList.add( R.drawable.level209_r3_i3_4);
                }
            }

            // currentItem has already been incremented when this returns early.
            if (getActivity() == null) return;
            // Read before the shuffle, so the answer is always the first option added, for example
            // level209_r1_i1_1 for round 1 item 1; the shuffle only changes which card shows it.
            correctImageRes = imagesList.get(0);

            Collections.shuffle(imagesList);

            squareImage.setImageResource(correctResId);
            for (int i = 0; i < imagesList.size(); i++) {
                RImageView view = cards.get(i);
                // Stops a spin left on a card by animateWrong from the previous attempt.
                view.clearAnimation();
                view.setImageResource(imagesList.get(i));
            }

            // The Java literal holds a single backslash, so the second item of three reads "2 \
            // 3".
            currentItemText.setText(currentItem + " \\ " + itemCount);
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level44Fragment nextItem");
        }
    }

    /**
     * Advances currentRound and prepares the texts and time limit that startRound hands to the
     * callback; restartRound relies on this increment by lowering currentRound first.
     */
    private void nextRules() {
        try {
            currentItem = 0;
            currentRound++;

            tapToContinueTextView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level106_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            // Every round has three items; only the first round's header shows the level title,
            // and later rounds show a congratulation for the round just passed.
            if (currentRound == 1) {
                itemCount = 3;
                headerText = getLevelTitle();
                maxTime = round1Time;
            } else if (currentRound == 2) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = round2Time;

            } else {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = round3Time;
            }
            roundText = getRoundText();

            // Clears the failure state left by a previous attempt before the round starts.
            wrongView.setVisibility(View.INVISIBLE);
            isLocked = false;
            animationDone = false;
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level64Framgent nextRules()");
        }

    }


    /**
     * Picks the failure message by how the round ended and passes it with the round text to the
     * callback.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            if (timeUp) {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper),
                        getString(R.string.level43_failed), "", getRoundText());
            }

            // Reset so that a wrong tap after a retry shows the wrong-answer message rather than
            // time-up.
            timeUp = false;
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level64Fragment setFailedScreen");
        }
    }

    /**
     * Starts the round clock at startTicks. Each tick runs on the Timer's background thread,
     * advances elapsedTicks and the progress bar, and at maxTime hands the timeout to the UI
     * thread.
     */
    private void startTimer(int startTicks) {
        isLocked = false;
        roundEnded = false;
        this.elapsedTicks = startTicks;

        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked first so the task stops itself once the round has been ended by a tap, a
                // wrong answer or onRelease, or once the level is stopped.
                if(roundEnded || isStopped) {
                    this.cancel();
                    return;
                }

                int progress = ++elapsedTicks;
                progressBar.setProgress(progress);
                // With maxTime 300 and a start at 0, the 300th tick ends the round.
                if (elapsedTicks >= maxTime) {
                    this.cancel();

                    if (roundEnded) return;
                    // Leaves the bar at zero progress out of one, so it shows empty.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if(activity == null) {
                        this.cancel();
                        return;
                    }
                    // animateWrong touches views and so must run on the UI thread; roundEnded is
                    // checked again because a tap may end the round between this tick and the
                    // posted run.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(!roundEnded) {
                                animateWrong();
                                // animationDone comes only from the finished bounce, so no tap can
                                // reach showFailedScreen before this flag is set.
                                timeUp = true;
                            }
                        }
                    });
                }
            }
        }, 0L, tickInterval);
    }


    /**
     * Pausing is blocked in this level, so a blocked pause fails it.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Stars compare the ticks used across all three rounds with the total allowed. With a 100
        // ms tick the total is 300 + 500 + 500 = 1300. At most 650 gives 5 stars, fewer than
        // 845 gives 4, fewer than 975 gives 3, fewer than 1144 gives 2, and anything else gives 1.
        int neededTime = round1Time + round2Time + round3Time;
        // Each entry is the elapsedTicks stored when that round's last item was answered
        // correctly.
        int elapsedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;

        if (elapsedTime <= neededTime * 0.50) {
            starCount = 5;

        } else if (elapsedTime < neededTime * 0.65) {
            starCount = 4;

        } else if (elapsedTime < neededTime * 0.75) {
            starCount = 3;
        } else if (elapsedTime < neededTime * 0.88) {
            starCount = 2;

        }

    }

    /**
     * With tryAgain, currentRound is lowered by one so the increment in nextRules replays the same
     * round; otherwise it is set to 0 so the level restarts at round 1.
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

        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    /**
     * nextRules must run first, because it sets headerText, ruleText, tapToContinueText, roundText
     * and the maxTime that the message and the next timer use.
     */
    @Override
    public void startRound() {
        nextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for the current round with the timer at zero and the first item; the items and
     * time limit come from the preceding nextRules.
     */
    @Override
    public void nextRound() {
        try {
            currentItem = 0;
            animationDone = false;
            startTimer(0);
            nextItem();
            isLocked = false;
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {

                if (currentRound == 1) {
                    // Half the round time sits exactly on the five-star line. With a 100 ms tick,
                    // three rounds passed this way give 150 + 250 + 250 = 650, which is at most
                    // 650, so the level scores 5 stars. Rounds outside 1 to 3 store nothing.
                    roundScores.put(currentRound, (int) (round1Time * 0.5));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time * 0.5));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Time * 0.5));
                }
            }

        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level64Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level64Fragment");
            }
        }
    }

    /**
     * Detaches the fragment from its views and callback; setting roundEnded also stops an already
     * running timer task on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (timer != null) timer.cancel();
            timer = null;
        } catch (Throwable t) {

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Both onAttach overloads keep the first GameCallback they see, so a callback set earlier is
     * not replaced.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }


    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;

            // While a round is over, only a tap after the wrong-answer bounce does anything; after
            // a correct final answer animationDone is false, so taps are ignored until the next
            // round starts.
            if (roundEnded) {
                if (animationDone) {
                    showFailedScreen();
                }
            } else {
                if(!(view instanceof RImageView)) return;

                // isLocked blocks a second tap on the same item until nextItem or the start of a
                // round clears it.
                if (isLocked) {
                    return;
                }

                isLocked = true;
                boolean wrong = ((RImageView)view).getBackgroundImageRes() != correctImageRes;

                if (!wrong) {
                    // On item 3 of 3 in round 2, for example, the elapsed ticks are stored under
                    // key 2 and the next round's message is shown; in round 3 the level is scored
                    // instead.
                    if (currentItem == itemCount) {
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
                        nextItem();
                    }

                } else {
                    //wrong answer
                    timer.cancel();
                    // animateWrong also sets roundEnded, so the next tap after its bounce opens
                    // the failure screen.
                    animateWrong();
                }

            }
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Level64Fragment onClick", true);
            // Any exception during a tap ends the level with the failure screen.
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView survives view recreation, so scores, level number and views are set up only the
        // first time, while the progress bar is reset on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 209;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level106, container, false);
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
