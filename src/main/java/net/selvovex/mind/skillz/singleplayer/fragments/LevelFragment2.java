/*
 * Runs a timed three-round matching level in which each round shows a target picture and four
 * shuffled cards, and the player must tap the matching card for each of three items. startRound
 * sets the round's limits and texts and asks the callback to show the rules. nextRound starts the
 * tick timer and the first item, and onClick then moves on to the next item, the next round,
 * success or failure. A java.util.Timer counts ticks on a background thread into elapsedTicks,
 * which becomes the round score or ends the round on timeout. The click handler, timer thread and
 * animation listener share the flags roundEnded, inputLocked, animationDone and timedOut.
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

public class LevelFragment2 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * The four answer cards in layout order; showNextItem fills them by index from a four-element
     * shuffled list, so both sizes must stay equal.
     */
    private List<RImageView> cardViews;

    private TextView currentItemText;

    private Timer timer;
    /**
     * Number of items the player must match before the round counts as won; each round sets it to
     * 3.
     */
    private int itemCount;
    /**
     * One-based position of the item on screen; it is zero between rounds and showNextItem
     * increments it before choosing images.
     */
    private int itemIndex;

    /**
     * Round limits in timer ticks, from milliseconds divided by the tick period with integer
     * division; with a 200 ms tick, round1Time would be 130.
     */
    private final int round1Time = 26000 / tickInterval;
    private final int round2Time = 40000 / tickInterval;
    private final int round3Time = 50000 / tickInterval;
    private RImageView squareImage;
    /**
     * Resource id of the card that counts as correct for the item on screen, set before the card
     * ids are shuffled.
     */
    private int correctResId;
    /**
     * Becomes true once the wrong-answer animation has finished, and only then does a tap after a
     * lost round open the failure screen.
     */
    private boolean animationDone;
    /**
     * Blocks card taps after a wrong answer until the next item or round is shown.
     */
    private boolean inputLocked;
    /**
     * Set only by a timeout so showFailedScreen can pick the "time is up" message; it is cleared
     * again after use.
     */
    private boolean timedOut;
    private TextView tapToContinueTextView;
    private View contentLayout;

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    public LevelFragment2() {

    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) return;

            // Once a round is over, taps are ignored until the failure animation is done, so an
            // early tap cannot skip it.
            if (roundEnded) {
                if (animationDone) {
                    showFailedScreen();
                }
                return;
            }
            if (!(v instanceof RImageView)) return;

            if (inputLocked) return;
            // The lock is set before judging the tap; showNextItem clears it at once on a correct
            // answer, while a wrong answer leaves it set.
            inputLocked = true;

            boolean isCorrect = ((RImageView) v).getBackgroundImageRes() == correctResId;
            if (isCorrect) {
                // itemIndex equal to itemCount means the last item of the round was matched, e.g.
                // item 3 of 3.
                if (itemIndex == itemCount) {
                    roundEnded = true;
                    // Cancelling the timer freezes elapsedTicks, so the tick count stored next is
                    // the round's score.
                    timer.cancel();

                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        // Not the last round: startRound increments currentRound and shows the
                        // next round's rules.
                        startRound();
                    }
                } else {
                    showNextItem();
                }

            } else {
                // Stops the clock so a timeout cannot fire while the wrong answer is being shown.
                timer.cancel();

                animateWrong();
            }

        } catch (Throwable e) {
            Logger.reportException(e, "Level64Fragment onClick", true);
            showFailedScreen();
        }

    }


    /**
     * Reveals the right answer after a wrong tap or a timeout, then arms the failure screen.
     */
    private void animateWrong() {
        try {
            if (!isAdded()) return;


            for (RImageView rImageView : cardViews) {
                if (rImageView.getBackgroundImageRes() == correctResId) {
                    // Rotates the card that matches correctResId so the player sees the correct
                    // choice.
                    rImageView.startAnimation(createRotateAnimation());
                }
            }

            // Marks the round as over so the timer task cancels itself and onClick sends later
            // taps to the failure path.
            roundEnded = true;
            wrongView.bringToFront();


            showWithBounce(null, new AnimationHelper.AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        // Once the animation ends, a tap-to-continue prompt is posted and
                        // animationDone is set, unless the fragment has no activity.
                        postTapToContinue(0L);

                        if (getActivity() == null) {
                            animationDone = false;
                            return;
                        }
                        animationDone = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level64Fragment");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is inflated and wired only once; on later calls the cached rootView is reused
        // and only the progress bar and arguments are reset.
        if (rootView == null) {
            initScores();
            levelNumber = 106;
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
    public void onAttach(Context context) {
        super.onAttach(context);
        // The callback is taken from the host only if it implements GameCallback and none is set
        // yet, so the first assignment wins.
        if (callback == null && (context instanceof GameCallback)) {
            callback = (GameCallback) context;
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older platform versions call this Activity overload instead, so both overloads pick up
        // the callback in the same way.
        if (callback == null && (activity instanceof GameCallback)) {
            callback = (GameCallback) activity;
        }
    }


    private void initViews() {
        currentItemText = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(currentItemText);
        contentLayout = rootView.findViewById(R.id.linearLayout);
        squareImage = rootView.findViewById(R.id.squareImageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        cardViews = new ArrayList<>();
        cardViews.add((RImageView) rootView.findViewById(R.id.card1));
        cardViews.add((RImageView) rootView.findViewById(R.id.card2));
        cardViews.add((RImageView) rootView.findViewById(R.id.card3));
        cardViews.add((RImageView) rootView.findViewById(R.id.card4));
        // The fragment handles card taps itself, just as it handles taps on the root view.
        for (RImageView rImageView : cardViews) {
            rImageView.setOnClickListener(this);
        }
        random = new Random();

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) tapToContinueTextView.setTypeface(AppPreferences.font);

    }

    private void showNextItem() {
        try {
            if (!isAdded()) return;

            List<Integer> cardsResIds = new ArrayList<>();

            // Incremented first, so the first call after a reset shows item 1; any index other
            // than 1 or 2 gets the third set.
            itemIndex++;

            inputLocked = false;

            int img = 0;

            // A round number other than 1 or 2 gets the round-3 images.
            if (currentRound == 1) {
                if (itemIndex == 1) {
                    img = R.drawable.level106_r1_i1_correct;

                    cardsResIds.add(R.drawable.level106_r1_i1_1);
                    cardsResIds.add(R.drawable.level106_r1_i1_2);
                    cardsResIds.add(R.drawable.level106_r1_i1_3);
                    cardsResIds.add(R.drawable.level106_r1_i1_4);

                } else if (itemIndex == 2) {
                    img = R.drawable.level106_r1_i2_correct;

                    cardsResIds.add(R.drawable.level106_r1_i2_1);
                    cardsResIds.add(R.drawable.level106_r1_i2_2);
                    cardsResIds.add(R.drawable.level106_r1_i2_3);
                    cardsResIds.add(R.drawable.level106_r1_i2_4);
                } else {
                    img = R.drawable.level106_r1_i3_correct;

                    cardsResIds.add(R.drawable.level106_r1_i3_1);
                    cardsResIds.add(R.drawable.level106_r1_i3_2);
                    cardsResIds.add(R.drawable.level106_r1_i3_3);
                    cardsResIds.add(R.drawable.level106_r1_i3_4);
                }
            } else if (currentRound == 2) {
                if (itemIndex == 1) {
                    img = R.drawable.level106_r2_i1_correct;

                    cardsResIds.add(R.drawable.level106_r2_i1_1);
                    cardsResIds.add(R.drawable.level106_r2_i1_2);
                    cardsResIds.add(R.drawable.level106_r2_i1_3);
                    cardsResIds.add(R.drawable.level106_r2_i1_4);

                } else if (itemIndex == 2) {
                    img = R.drawable.level106_r2_i2_correct;

                    cardsResIds.add(R.drawable.level106_r2_i2_1);
                    cardsResIds.add(R.drawable.level106_r2_i2_2);
                    cardsResIds.add(R.drawable.level106_r2_i2_3);
                    cardsResIds.add(R.drawable.level106_r2_i2_4);
                } else {
                    img = R.drawable.level106_r2_i3_correct;

                    cardsResIds.add(R.drawable.level106_r2_i3_1);
                    cardsResIds.add(R.drawable.level106_r2_i3_2);
                    cardsResIds.add(R.drawable.level106_r2_i3_3);
                    cardsResIds.add(R.drawable.level106_r2_i3_4);
                }
            } else {
                if (itemIndex == 1) {
                    img = R.drawable.level106_r3_i1_correct;

                    cardsResIds.add(R.drawable.level106_r3_i1_1);
                    cardsResIds.add(R.drawable.level106_r3_i1_2);
                    cardsResIds.add(R.drawable.level106_r3_i1_3);
                    cardsResIds.add(R.drawable.level106_r3_i1_4);

                } else if (itemIndex == 2) {
                    img = R.drawable.level106_r3_i2_correct;

                    cardsResIds.add(R.drawable.level106_r3_i2_1);
                    cardsResIds.add(R.drawable.level106_r3_i2_2);
                    cardsResIds.add(R.drawable.level106_r3_i2_3);
                    cardsResIds.add(R.drawable.level106_r3_i2_4);
                } else {
                    img = R.drawable.level106_r3_i3_correct;

                    cardsResIds.add(R.drawable.level106_r3_i3_1);
                    cardsResIds.add(R.drawable.level106_r3_i3_2);
                    cardsResIds.add(R.drawable.level106_r3_i3_3);
                    cardsResIds.add(R.drawable.level106_r3_i3_4);
                }
            }

            // If the activity is gone, the method returns before correctResId or any view changes.
            if (getActivity() == null) {
                return;
            }

            // the first image of each set is the matching one
            correctResId = cardsResIds.get(0);
            Collections.shuffle(cardsResIds);
            squareImage.setImageResource(img);
            for (int i = 0; i < cardsResIds.size(); i++) {
                int bg = cardsResIds.get(i);

                RImageView cardView = cardViews.get(i);
                // Clears the rotation left on a card by animateWrong before the card gets its new
                // image.
                cardView.clearAnimation();
                cardView.setImageResource(bg);
            }
            // Shows progress as item and count separated by a backslash, e.g. "2 \ 3".
            currentItemText.setText(itemIndex + " \\ " + itemCount);
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }


    private void prepareNextRules() {
        try {
            itemIndex = 0;

            // currentRound is incremented here, so restartRound lowers it first to replay a round
            // or sets it to 0 to start again at round 1.
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level106_rule);

            tapToContinueText = getString(R.string.level43_rule_down);


            if (currentRound == 1) {
                itemCount = 3;
                headerText = getLevelTitle();
                // maxTime is the tick limit that startTimer gives the progress bar and the timeout
                // check.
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

            // Hides the wrong-answer view that animateWrong brought forward, and resets the tap
            // flags for the new round.
            wrongView.setVisibility(View.INVISIBLE);

            inputLocked = false;
            animationDone = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Framgent nextRules()");
        }
    }


    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            // A timeout gets the time-is-up message; a wrong tap gets the level's own failure
            // message.
            if (timedOut) {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        "",
                        getRoundText());
            } else {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.level43_failed),
                        "",
                        getRoundText());

            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Fragment setFailedScreen");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as failure and shows the cannot-be-paused message for the current
        // round.
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());

    }


    @Override
    public void calculateStars() {
        // Stars compare the total ticks used in all three rounds with the total ticks allowed, so
        // a lower total earns more stars.
        int maxPoints = round1Time + round2Time + round3Time;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        // Example with limits of 260, 400 and 500 ticks: maxPoints is 1160, and a total up to 580
        // ticks earns 5 stars. Anything at or above 88% (about 1021) stays at 1 star.
        if (score <= maxPoints * 0.5) {
            starCount = 5;
        } else if (score < maxPoints * 0.65) {
            starCount = 4;
        } else if (score < maxPoints * 0.75) {
            starCount = 3;
        } else if (score < maxPoints * 0.88) {
            starCount = 2;
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        // Setting roundEnded also makes any timer task still scheduled cancel itself on its next
        // tick.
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
    public void restartRound(boolean tryAgain) {

        try {
            if (tryAgain) {
                // Lowering by one makes prepareNextRules' increment land on the same round again,
                // e.g. a failed round 2 is replayed as round 2.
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

        prepareNextRules();

        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);

    }


    @Override
    public void nextRound() {
        try {

            // Starts the round's first item: itemIndex back to 0, timer from tick 0, then
            // showNextItem moves to item 1.
            itemIndex = 0;

            animationDone = false;

            startTimer(0);

            showNextItem();

            inputLocked = false;

        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }



    /**
     * Records half the round's tick limit, e.g. 130 for a limit of 260; with every round stored
     * this way, the total is at most half of maxPoints, the 5-star threshold.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(currentRound, (int) (round1Time * 0.5));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time * 0.5));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Time * 0.5));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level64Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level64Fragment");
            }
        }
    }


    /**
     * Resets the round flags, sets elapsedTicks to startFrom and cancels any earlier timer so only
     * one task counts ticks.
     */
    private void startTimer(final int startFrom) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = startFrom;

        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        // With zero initial delay the first tick runs at once, so elapsedTicks reaches startFrom +
        // 1 straight away and then grows by one each tickInterval.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A finished, stopped or released round cancels the task from inside its own run.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (roundEnded) return;

                    // Setting max and progress to 1 and then progress to 0 empties the bar at
                    // timeout.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // roundEnded is checked again on the UI thread because a correct final
                            // tap may have ended the round after the tick fired; timedOut then
                            // picks the timeout failure message.
                            if (!roundEnded) {
                                animateWrong();
                                timedOut = true;
                            }
                        }
                    });
                }
            }
        }, 0L, tickInterval);

    }


}
