/*
 * Runs a timed three-round level in which each item shows a square image and four shuffled cards,
 * and the player must tap the card that matches. Rounds 1 and 2 have two items each, and round 3
 * has three. startRound sets up the round's rules and shows the intro message, and nextRound
 * starts a tick timer and loads the first item. onClick then advances through the items and
 * records the round's elapsed ticks. A wrong tap or a timeout ends the round with an animation,
 * after which a tap on the root view reports the failure. After the last round, the summed tick
 * counts decide the star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class CardMatchFragment14 extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Limits are counted in ticks, not milliseconds, and integer division truncates. For example,
     * if tickInterval were 100, this would be 300 ticks.
     */
    private final int timeLimitRound1 = 30000 / tickInterval;

    private final int timeLimitRound2 = 50000 / tickInterval;

    /**
     * This limit has the same value as round 2's, even though round 3 has one more item.
     */
    private final int timeLimitRound3 = 50000 / tickInterval;

    private TextView currentItemText;
    private View contentLayout;
    private RImageView squareImage;

    /**
     * Holds card1 to card4 in this order. Its index i receives the i-th entry of the shuffled
     * image list in loadNextItem.
     */
    private List<RImageView> cards;

    /**
     * This is the drawable id of the matching card for the current item, and it is replaced on
     * every loadNextItem call.
     */
    private int correctImageRes;

    /**
     * itemIndex is 1-based. It reaches itemCount on the last item of a round, which is when
     * onClick ends the round instead of loading another item.
     */
    private int itemCount;
    private int itemIndex;

    /**
     * This flag is true only after the wrong-answer animation has finished. Until then, taps on
     * the root view after a failure are ignored.
     */
    private boolean readyToContinue;
    /**
     * Set when the timer runs out. showFailedScreen reads it to choose the "time is up" message,
     * then clears it.
     */
    private boolean timedOut;
    /**
     * Set on the first card tap of an item so that further taps are dropped until the next item or
     * round clears it.
     */
    private boolean inputLocked;
    private Timer timer;
    private TextView tapToContinueTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and wired only once and is then reused on later calls. The
        // progress bar and the arguments are still reset or reapplied every time.
        if (rootView == null) {
            initScores();
            levelNumber = 247;
            totalRounds = 3;

            rootView = inflater.inflate(R.layout.fragment_level106, container, false);
            // The root view's listener is how onClick receives the "tap to continue" touches after
            // a failed round.
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    private void initViews() {
        currentItemText = rootView.findViewById(R.id.currentItem_textView);
        TextViewUtils.applyAppTypeface(currentItemText);
        contentLayout = rootView.findViewById(R.id.linearLayout);

        squareImage = rootView.findViewById(R.id.squareImageView);

        wrongView = rootView.findViewById(R.id.viewWrong);

        cards = new ArrayList<>();
        cards.add((RImageView) rootView.findViewById(R.id.card1));
        cards.add((RImageView) rootView.findViewById(R.id.card2));
        cards.add((RImageView) rootView.findViewById(R.id.card3));
        cards.add((RImageView) rootView.findViewById(R.id.card4));

        for (RImageView card : cards) {
            card.setOnClickListener(this);
        }

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Leaving the level counts as a failure, reported with the round text of the current
        // round.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Lower total time earns more stars. With limits of 30 s + 50 s + 50 s = 130 s, the cut-offs
     * are at most 65 s for 5 stars, below 84.5 s for 4, 97.5 s for 3 and 114.4 s for 2; anything slower
     * gets 1.
     */
    @Override
    public void calculateStars() {
        // Both sums are in ticks, so they can be compared directly. Exactly half of fullTime still
        // earns 5 stars because that test uses <=, while the other cut-offs are strict.
        int fullTime = (timeLimitRound1 + timeLimitRound2 + timeLimitRound3);

        // This requires scores for rounds 1, 2 and 3. It is only called after the final round, or
        // in combination with passRoundWithMaximum.
        int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        if (currentTime <= fullTime * 0.5d) {
            starCount = 5;
        } else if (currentTime < fullTime * 0.65d) {
            starCount = 4;
        } else if (currentTime < fullTime * 0.75d) {
            starCount = 3;
        } else if (currentTime < fullTime * 0.88d) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // advanceRules increments currentRound, so stepping back by one replays the same
                // round. Resetting to 0 makes the level restart at round 1.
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
        advanceRules();
        // Only the rules and the message are prepared here. The timer and the first item start in
        // nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void advanceRules() {
        try {
            // Resetting itemIndex here matters because loadNextItem pre-increments it, so the
            // first item of the round becomes index 1.
            itemIndex = 0;
            currentRound++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level106_rule);

            tapToContinueText = getString(R.string.level43_rule_down);

            if (currentRound == 1) {
                itemCount = 2;
                headerText = getLevelTitle();
                maxTime = timeLimitRound1;
            } else if (currentRound == 2) {
                itemCount = 2;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound2;
            } else {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitRound3;
            }

            roundText = getRoundText();

            wrongView.setVisibility(View.INVISIBLE);

            // Clearing both flags lets the new round accept card taps and stops a leftover
            // root-view tap from showing a failure.
            inputLocked = false;
            readyToContinue = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Framgent nextRules()");
        }
    }

    private void loadNextItem() {
        try {
            if (!isAdded()) {
                return;
            }

            int squareRes;
            List<Integer> cardList = new ArrayList<>();
            // The index is incremented before the images are chosen, so the round and index checks
            // below select the item being shown now.
            itemIndex++;
            inputLocked = false;

            if (currentRound == 1) {
                if (itemIndex == 1) {
                    squareRes = R.drawable.ic_level247_r1_i1_correct;
                    cardList.add(R.drawable.ic_level247_r1_i1_1);
                    cardList.add(R.drawable.ic_level247_r1_i1_2);
                    cardList.add(R.drawable.ic_level247_r1_i1_3);
                    cardList.add(R.drawable.ic_level247_r1_i1_4);
                } else {
                    squareRes = R.drawable.ic_level247_r1_i2_correct;
                    cardList.add(R.drawable.ic_level247_r1_i2_1);
                    cardList.add(R.drawable.ic_level247_r1_i2_2);
                    cardList.add(R.drawable.ic_level247_r1_i2_3);
                    cardList.add(R.drawable.ic_level247_r1_i2_4);
                }
            } else if (currentRound == 2) {
                if (itemIndex == 1) {
                    squareRes = R.drawable.ic_level247_r2_i1_correct;
                    cardList.add(R.drawable.ic_level247_r2_i1_1);
                    cardList.add(R.drawable.ic_level247_r2_i1_2);
                    cardList.add(R.drawable.ic_level247_r2_i1_3);
                    cardList.add(R.drawable.ic_level247_r2_i1_4);
                } else {
                    squareRes = R.drawable.ic_level247_r2_i2_correct;
                    cardList.add(R.drawable.ic_level247_r2_i2_1);
                    cardList.add(R.drawable.ic_level247_r2_i2_2);
                    cardList.add(R.drawable.ic_level247_r2_i2_3);
                    cardList.add(R.drawable.ic_level247_r2_i2_4);
                }
            } else {
                if (itemIndex == 1) {
                    squareRes = R.drawable.ic_level247_r3_i1_correct;
                    cardList.add(R.drawable.ic_level247_r3_i1_1);
                    cardList.add(R.drawable.ic_level247_r3_i1_2);
                    cardList.add(R.drawable.ic_level247_r3_i1_3);
                    cardList.add(R.drawable.ic_level247_r3_i1_4);
                } else if (itemIndex == 2) {
                    squareRes = R.drawable.ic_level247_r3_i2_correct;
                    cardList.add(R.drawable.ic_level247_r3_i2_1);
                    cardList.add(R.drawable.ic_level247_r3_i2_2);
                    cardList.add(R.drawable.ic_level247_r3_i2_3);
                    cardList.add(R.drawable.ic_level247_r3_i2_4);
                } else {
                    squareRes = R.drawable.ic_level247_r3_i3_correct;
                    cardList.add(R.drawable.ic_level247_r3_i3_1);
                    cardList.add(R.drawable.ic_level247_r3_i3_2);
                    cardList.add(R.drawable.ic_level247_r3_i3_3);
                    cardList.add(R.drawable.ic_level247_r3_i3_4);
                }
            }

            // If there is no activity, the method returns after itemIndex has already advanced,
            // and the cards keep their previous images.
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            // the first entry is the matching card, remembered before shuffling
            correctImageRes = cardList.get(0);

            // Shuffling the four ids spreads the matching card to a random position among card1 to
            // card4.
            Collections.shuffle(cardList);

            squareImage.setImageResource(squareRes);

            // This loop relies on cardList having no more entries than cards. Each branch above
            // adds exactly four.
            for (int i = 0; i < cardList.size(); i++) {
                RImageView cardView = cards.get(i);
                // This clears any rotation left on a card from an earlier wrong-answer animation.
                cardView.clearAnimation();
                cardView.setImageResource(cardList.get(i));
            }

            // The Java literal " \\ " renders as a single backslash, so item 1 of 2 reads "1 \ 2".
            currentItemText.setText(itemIndex + " \\ " + itemCount);

        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    @Override
    public void nextRound() {
        try {
            itemIndex = 0;
            readyToContinue = false;
            // The timer starts at 0 ticks. startTimer also clears roundEnded and inputLocked
            // before the first item appears.
            startTimer(0);
            loadNextItem();
            inputLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is only taken from the host if none is set and the host implements
        // GameCallback. This applies to both attach overloads.
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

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
            if (!isAdded()) {
                return;
            }

            // roundEnded is also true after a successful round, but readyToContinue is then false,
            // so only a finished failure animation lets this tap open the failure screen.
            if (roundEnded) {
                if (readyToContinue) {
                    showFailedScreen();
                }
            } else if (view instanceof RImageView) {
                if (inputLocked) {
                    return;
                }
                inputLocked = true;
                RImageView imageClicked = (RImageView) view;

                // A match is decided by comparing the card's getBackgroundImageRes value with
                // correctImageRes.
                int clickedBackground = imageClicked.getBackgroundImageRes();

                boolean correct = clickedBackground == correctImageRes;

                if (correct) {
                    // With itemCount 2, the first correct tap loads item 2, and the second correct
                    // tap, with itemIndex equal to 2, ends the round.
                    if (itemIndex == itemCount) {
                        roundEnded = true;
                        // The timer is cancelled before the score is read so that elapsedTicks
                        // stops at the moment of the final tap.
                        timer.cancel();

                        // we need to set score for this round
                        roundScores.put(currentRound, elapsedTicks);

                        if (currentRound == totalRounds) {
                            calculateStars();
                            callback.showSuccessScreen(getBeFasterMessage(), starCount);
                        } else {
                            // Later rounds start from here without user input. advanceRules clears
                            // inputLocked, which was set by this tap.
                            startRound();
                        }
                    } else {
                        loadNextItem();
                    }

                } else {
                    // The timer is stopped so that a wrong tap cannot also trigger the timeout
                    // path.
                    timer.cancel();
                    animateWrongAnswer();
                }
            }
        } catch (Throwable e) {
            Logger.reportException(e, "Level64Fragment onClick", true);
            // Any exception while handling a tap ends in the failure screen.
            showFailedScreen();
        }
    }


    private void animateWrongAnswer() {
        try {
            if (!isAdded()) {
                return;
            }

            for (RImageView card : cards) {
                // Every card whose background id equals the correct id gets the rotate animation,
                // which points the player to the right answer.
                if (card.getBackgroundImageRes() == correctImageRes) {
                    card.startAnimation(createRotateAnimation());
                }
            }

            // Setting roundEnded also makes a running timer task cancel itself on its next tick.
            roundEnded = true;

            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        // The "tap to continue" hint is posted before readyToContinue is set, and
                        // the flag is left false when there is no activity.
                        postTapToContinue(0L);

                        Activity activity = getActivity();

                        if (activity == null) {
                            readyToContinue = false;
                            return;
                        }

                        readyToContinue = true;

                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level64Fragment");
        }
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }

            // timedOut is cleared so that a later wrong-tap failure is not reported as a timeout.
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Fragment setFailedScreen");
        }
    }

    private void startTimer(int initialTicks) {
        inputLocked = false;
        roundEnded = false;
        elapsedTicks = initialTicks;
        progressBar.setMax(maxTime);
        // The timer is captured in a local so that the task cancels its own timer, even after the
        // timer field is replaced by a later startTimer call.
        final Timer roundTimer = new Timer();
        timer = roundTimer;
        // The task runs on the Timer's background thread with no initial delay, so the first tick
        // fires at once and elapsedTicks becomes initialTicks + 1.
        roundTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    roundTimer.cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    roundTimer.cancel();
                    // roundEnded is checked again because a tap on the UI thread may have ended
                    // the round since the check at the top of this tick.
                    if (roundEnded) {
                        return;
                    }
                    // Setting the maximum to 1 and then the progress to 1 and back to 0 empties
                    // the progress bar after the timeout.
                    progressBar.setMax(1);
                    progressBar.setProgress(1);
                    progressBar.setProgress(0);

                    Activity activity = getActivity();
                    if (activity == null) {
                        this.cancel();
                        return;
                    }

                    // The failure animation touches views, so it is posted to the UI thread.
                    // roundEnded is checked once more there in case a tap got in first.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (roundEnded) {
                                return;
                            }

                            animateWrongAnswer();
                            // timedOut is set after animateWrongAnswer is called. It is only read
                            // later, when the root view is tapped and showFailedScreen runs.
                            timedOut = true;
                        }
                    });
                }
            }

        }, 0, tickInterval);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }

            if (currentRound == 1) {
                // Storing half of a limit puts the round exactly at the 5-star ratio. Because of
                // truncation, three rounds passed this way sum to no more than half of fullTime,
                // which still earns 5 stars.
                roundScores.put(currentRound, (int) (0.5 * timeLimitRound1));
            } else if (currentRound == 2) {
                roundScores.put(currentRound, (int) (0.5 * timeLimitRound2));
            } else if (currentRound == 3) {
                roundScores.put(currentRound, (int) (0.5 * timeLimitRound3));
            }

        } catch (Throwable t) {
            try {
                Logger.logException(t, "Exception in passRoundWithMaximum in Level64Fragment");
            } catch (Throwable t2) {
                Logger.logException(t2, "Exception in passRoundWithMaximum in Level64Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any timer task that is still scheduled cancel itself. The timer
        // is also cancelled directly below.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable e) {
            //do nothing
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }
}
