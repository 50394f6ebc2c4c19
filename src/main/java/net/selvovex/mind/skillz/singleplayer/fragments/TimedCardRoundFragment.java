/*
 * Runs a three-round timed matching level. Each round shows a target image and four shuffled
 * cards, and the player must tap the card whose image resource was listed first for that item,
 * three items per round. startRound sets the round's limits and text and asks the callback to show
 * a message; nextRound, called separately, starts a Timer that counts ticks against maxTime and
 * loads the first item. onClick moves through items, stores the round's elapsed ticks after its
 * last correct tap, and then starts the next round or scores stars after round three. A wrong tap
 * or the timer reaching maxTime plays the failure animation, and once that ends, the next tap
 * shows the failure screen.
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

/**
 * The same click listener serves the four cards and the root view, so onClick also receives taps
 * on the background.
 */
public class TimedCardRoundFragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView itemCounterText;
    private TextView tapToContinueTextView;
    private View layoutContainer;
    private RImageView targetImage;
    private List<RImageView> cards;

    /**
     * One-based position of the shown item in the round; loadNextItem increments it before
     * choosing images, so it is 0 between rounds.
     */
    private int itemIndex;
    private int itemCount;
    /**
     * Set on the first tap of an item so later taps are ignored until loadNextItem, setupNextRules
     * or startTimer clears it.
     */
    private boolean clickLocked;
    /**
     * Set only by the timeout path and read by showFailedScreen to choose the time-is-up message,
     * then cleared there.
     */
    private boolean timeUp;
    /**
     * The first resource in the item's list, taken before shuffling; onClick compares each card's
     * getBackgroundImageRes with it.
     */
    private int correctImageRes;
    /**
     * Becomes true only after the failure bounce animation ends, so taps during the animation do
     * not open the failure screen early.
     */
    private boolean failureReady;
    /**
     * At most one timer runs, because startTimer cancels the previous one before creating a new
     * one.
     */
    private Timer roundTimer;

    /**
     * Round limits in ticks, using integer division of milliseconds by tickInterval; a 50 ms
     * interval would give 600, 720 and 840 ticks.
     */
    private final int timeLimit1 = 30000 / tickInterval;
    private final int timeLimit2 = 36000 / tickInterval;
    private final int timeLimit3 = 42000 / tickInterval;

    private void showWrongAnimation() {
        try {
            if (!isAdded()) return;

            // Rotates the card that matches correctImageRes, so the player sees which card was
            // right.
            for (RImageView cardView : cards) {
                if (cardView.getBackgroundImageRes() == correctImageRes) {
                    cardView.startAnimation(BaseLevelFragment.createRotateAnimation());
                }
            }
            // Marking the round ended makes the timer task cancel itself on its next run and sends
            // later taps to the failure branch of onClick.
            roundEnded = true;

            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;

                        // The activity check comes after posting the tap hint; without an
                        // activity, failureReady stays false and taps will not show the failure
                        // screen.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            failureReady = false;
                            return;
                        }
                        failureReady = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level64Fragment");
        }
    }

    private void bindViews() {
        itemCounterText = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(itemCounterText);
        layoutContainer = rootView.findViewById(R.id.linearLayout);
        targetImage = (RImageView) rootView.findViewById(R.id.squareImageView);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        // Card order here fixes which view gets the i-th shuffled image in loadNextItem; all four
        // share this fragment as listener.
        cards = new ArrayList<>();
        cards.add((RImageView) rootView.findViewById(R.id.card1));
        cards.add((RImageView) rootView.findViewById(R.id.card2));
        cards.add((RImageView) rootView.findViewById(R.id.card3));
        cards.add((RImageView) rootView.findViewById(R.id.card4));
        for (RImageView view : cards) {
            view.setOnClickListener(this);
        }

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        // The tap-to-continue view may be missing from the layout, so the font is applied only
        // when it is found.
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    private void loadNextItem() {
        try {
            if (!isAdded()) return;

            List<Integer> imageArray = new ArrayList<>();
            int targetRes = 0;
                // Incrementing first makes the first call of a round load item 1, because
                // nextRound and setupNextRules reset the index to 0.
                itemIndex++;
                clickLocked = false;
                // Any round after 2 uses the third table, and any item index after 2 uses the
                // third set of the chosen round.
                if (currentRound == 1) {
                    if (itemIndex == 1) {
                        targetRes = R.drawable.ic_level266_r1_i1_original;
                        imageArray.add(R.drawable.ic_level266_r1_i1_1);
                        imageArray.add(R.drawable.ic_level266_r1_i1_2);
                        imageArray.add(R.drawable.ic_level266_r1_i1_3);
                        imageArray.add(R.drawable.ic_level266_r1_i1_4);
                    } else if (itemIndex == 2) {
                        targetRes = R.drawable.ic_level64_r1_i2_original;
                        imageArray.add(R.drawable.ic_level64_r1_i2_1);
                        imageArray.add(R.drawable.ic_level64_r1_i2_2);
                        imageArray.add(R.drawable.ic_level64_r1_i2_3);
                        imageArray.add(R.drawable.ic_level64_r1_i2_4);
                    } else {
                        targetRes = R.drawable.ic_level213_r1_i3_original;
                        imageArray.add(R.drawable.ic_level213_r1_i3_1);
                        imageArray.add(R.drawable.ic_level213_r1_i3_2);
                        imageArray.add(R.drawable.ic_level213_r1_i3_4);
                        imageArray.add(R.drawable.ic_level213_r1_i3_4);
                    }
                } else if (currentRound == 2) {
                    if (itemIndex == 1) {
                        targetRes = R.drawable.ic_level266_r2_i1_original;
                        imageArray.add(R.drawable.ic_level266_r2_i1_1);
                        imageArray.add(R.drawable.ic_level266_r2_i1_2);
                        imageArray.add(R.drawable.ic_level266_r2_i1_3);
                        imageArray.add(R.drawable.ic_level266_r2_i1_4);
                    } else if (itemIndex == 2) {
                        targetRes = R.drawable.ic_level213_r2_i2_original;
                        imageArray.add(R.drawable.ic_level213_r2_i2_1);
                        imageArray.add(R.drawable.ic_level213_r2_i2_2);
                        imageArray.add(R.drawable.ic_level213_r2_i2_3);
                        imageArray.add(R.drawable.ic_level213_r2_i2_4);
                    } else {
                        targetRes = R.drawable.ic_level64_r2_i3_original;
                        imageArray.add(R.drawable.ic_level64_r2_i3_1);
                        imageArray.add(R.drawable.ic_level64_r2_i3_2);
                        imageArray.add(R.drawable.ic_level64_r2_i3_3);
                        imageArray.add(R.drawable.ic_level64_r2_i3_4);
                    }
                } else {
                    if (itemIndex == 1) {
                        targetRes = R.drawable.ic_level266_r3_i1_original;
                        imageArray.add(R.drawable.ic_level266_r3_i1_1);
                        imageArray.add(R.drawable.ic_level266_r3_i1_2);
                        imageArray.add(R.drawable.ic_level266_r3_i1_3);
                        imageArray.add(R.drawable.ic_level266_r3_i1_4);
                    } else if (itemIndex == 2) {
                        targetRes = R.drawable.ic_level64_r3_i3_original;
                        imageArray.add(R.drawable.ic_level64_r3_i3_1);
                        imageArray.add(R.drawable.ic_level64_r3_i3_2);
                        imageArray.add(R.drawable.ic_level64_r3_i3_3);
                        imageArray.add(R.drawable.ic_level64_r3_i3_4);
                    } else {
                        targetRes = R.drawable.ic_level213_r3_i3_original;
                        imageArray.add(R.drawable.ic_level213_r3_i3_1);
                        imageArray.add(R.drawable.ic_level213_r3_i3_2);
                        imageArray.add(R.drawable.ic_level213_r3_i3_3);
                        imageArray.add(R.drawable.ic_level213_r3_i3_4);
                    }
                }
            if (getActivity() == null) return;

            // the first entry is the matching card; remember it before shuffling
            correctImageRes = imageArray.get(0);

            // Shuffling changes only the card positions; correctImageRes keeps the matching
            // resource wherever it lands.
            Collections.shuffle(imageArray);
            targetImage.setImageResource(targetRes);
            // Assumes exactly four images per item, one for each card in the list; clearAnimation
            // drops the rotation left from a failure.
            for (int i=0; i<imageArray.size(); i++) {
                RImageView cardView = cards.get(i);
                cardView.clearAnimation();
                cardView.setImageResource(imageArray.get(i));
            }
            // The Java literal holds a single backslash, so the second item of three reads "2 \
            // 3".
            itemCounterText.setText(itemIndex + " \\ " + itemCount);
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    private void setupNextRules() {
        try {
            // currentRound is incremented here, so callers that want to repeat a round must first
            // decrement it, as restartRound does.
            itemIndex = 0;
            currentRound ++;
            tapToContinueTextView.setVisibility(View.INVISIBLE);
            ruleText = getString(R.string.level64_rule);
            tapToContinueText = getString(R.string.level43_rule_down);

            // All rounds have three items; only the header and the time limit change, with later
            // rounds allowed more ticks.
            if (currentRound == 1) {
                itemCount = 3;
                headerText = getBeFasterMessage();
                maxTime = timeLimit1;
            } else if (currentRound == 2) {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit2;
            } else {
                itemCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimit3;
            }
            roundText = getRoundText();
            // Hides the failure overlay left by showWrongAnimation before the next round is shown.
            wrongView.setVisibility(View.INVISIBLE);

            clickLocked = false;
            failureReady = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Framgent nextRules()");
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A pause during this level counts as failing it, with its own message and the current
        // round text.
        callback.showFailed(getString(R. string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    private void showFailedScreen() {
        try {
            if (!isAdded()) return;
            // Chooses the message by cause: the timer path sets timeUp, and a wrong tap leaves it
            // false.
            if (timeUp) {
                callback.showFailed(getString(R. string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R. string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            timeUp = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level64Fragment setFailedScreen");
        }
    }

    @Override
    public void calculateStars() {
        // Stars compare the total ticks used in all three rounds with the total allowed. With a
        // 100 ms tick the sum is 300 + 360 + 420 = 1080, so 540 or under gives 5 stars and 950
        // or more gives 1.
        int sum = timeLimit1 + timeLimit2 + timeLimit3;
        // Reads the ticks stored for rounds 1 to 3 by onClick or passRoundWithMaximum.
        int elapsed = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);

        starCount = 1;
        // Only the 5-star test is inclusive; with a total of 1080, an elapsed 702 fails the strict
        // 4-star test (702 < 702) and scores 3 stars.
        if (elapsed <= sum * 0.50) {
            starCount = 5;
        } else if (elapsed < sum * 0.65) {
            starCount = 4;
        } else if (elapsed < sum * 0.75) {
            starCount = 3;
        } else if (elapsed < sum * 0.88) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupNextRules increments the round, so a retry after failing round 2 sets it to 1
            // and startRound brings it back to 2; otherwise it restarts from round 1.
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
        setupNextRules();
        // Only prepares and shows the round message; the timer and first item start later in
        // nextRound.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            itemIndex = 0;
            failureReady = false;
            // Starting at tick 0 gives the full maxTime set by setupNextRules for this round.
            startTimer(0);
            loadNextItem();
            clickLocked = false;
        } catch (Throwable e) {
            Logger.reportException(e, "Exception in nextRound in Level5Fragment", true);
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // Stores half the round limit, truncated; if all three rounds are passed this
                    // way the total is at most half the sum, which meets the 5-star test in
                    // calculateStars.
                    roundScores.put(currentRound, (int) (timeLimit1 * 0.5));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (timeLimit2 * 0.5));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (timeLimit3 * 0.5));
                }
            }
        } catch (Throwable throwable) {
            try {
                Logger.logException(throwable, "Exception in passRoundWithMaximum in Level64Fragment");
            } catch (Throwable throwable2) {
                Logger.logException(throwable2, "Exception in passRoundWithMaximum in Level64Fragment");
            }
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes any timer task still scheduled cancel itself on its next run.
        roundEnded = true;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            roundTimer = null;
        } catch (Throwable throwable) {

        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    private void startTimer(int startTickValue) {


        // The startTickValue sets where counting resumes; with 0 the bar starts empty and fills
        // one step per tick up to maxTime.
        clickLocked = false;
        roundEnded = false;
        elapsedTicks = startTickValue;
        progressBar.setMax(maxTime);
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        // With no initial delay the first run happens at once, so elapsedTicks is already 1 at the
        // start.
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked on every tick so that a finished, failed or stopped round stops the
                // timer from its own thread.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;

                progressBar.setProgress(elapsedTicks);
                // On reaching the limit the task stops and resets the bar to empty before
                // reporting time up.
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
                            // The failure animation touches views, so it is posted to the UI
                            // thread; roundEnded is checked again there because a correct last tap
                            // may have ended the round meanwhile.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        showWrongAnimation();
                                        // Set after showWrongAnimation, which has already marked
                                        // the round ended; showFailedScreen reads it only on a
                                        // later tap.
                                        timeUp = true;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0L, tickInterval);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the first matching context sets the callback; the Activity overload below does the
        // same, so whichever runs first wins.
        if (null == callback && context instanceof GameCallback) {
            this.callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (!isAdded()) return;

            // After a failure any tap, including on the background, opens the failure screen once
            // the animation has finished.
            if (roundEnded) {
                if (!failureReady) return;
                showFailedScreen();
                return;
            }

            if (!(view instanceof RImageView)) return;

            if (clickLocked) return;
            clickLocked = true;
            // A correct tap on item 3 of 3 ends the round; on earlier items it loads the next one,
            // which also unlocks clicks.
            boolean correctItem = ((RImageView) view).getBackgroundImageRes() == correctImageRes;
            if (correctItem) {
                if (itemIndex == itemCount) {
                    roundEnded = true;
                    roundTimer.cancel();
                    // The score is the number of ticks the round took, so fewer ticks give more
                    // stars.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        startRound();
                    }
                } else {
                    loadNextItem();
                }
            } else {
                // The timer is stopped before the animation so a timeout cannot also fire during a
                // wrong-answer failure.
                roundTimer.cancel();
                showWrongAnimation();
            }
        } catch (Throwable throwable) {
            Logger.reportException(throwable, "Level64Fragment onClick", true);
            // Any error while handling a tap is reported and then ends the level with the failure
            // screen.
            showFailedScreen();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept between calls, so scores, level number and view binding are set up
        // only on the first call.
        if (rootView == null) {
            initScores();
            levelNumber = 266;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level64, container, false);
            rootView.setOnClickListener(this);
            bindViews();
        }
        // The progress bar is reset and shown on every call, even when the view is reused.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (null == callback && activity instanceof GameCallback) {
            this.callback = (GameCallback) activity;
        }
    }
}
