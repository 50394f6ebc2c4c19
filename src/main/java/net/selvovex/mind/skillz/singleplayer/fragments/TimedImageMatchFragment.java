/*
 * Runs a three-round timed picture quiz: each round shows three sets of four shuffled images on
 * four cards, and the player must tap the card holding the correct image of each set before a tick
 * timer fills the progress bar. setupNextRules advances the round and sets its limit, startRound
 * shows the round message, and nextRound starts the timer and loads the first set. Each correct
 * tap slides the next set in through animateNextItem, and the third correct tap stores the elapsed
 * ticks as the round score. A wrong tap or a timeout goes through showWrongAnswer, after which a
 * later tap opens the failure screen. The Timer thread and the UI thread share roundEnded,
 * elapsedTicks and the progress bar, so each checks roundEnded before acting.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class TimedImageMatchFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Shows "found \ target" for the current round, written by loadNextItem.
     */
    private TextView counterTextView;

    /**
     * Drawable id of the right answer in the set now on screen; onClick and showWrongAnswer
     * compare each card's stored image id against it.
     */
    private int correctImageRes;

    /**
     * Set on each answering tap and cleared only once the next set is in place or a round starts,
     * so one set cannot be answered twice.
     */
    private boolean clickLocked;
    /**
     * Number of sets per round (3 in every round); reaching it on a correct tap ends the round.
     */
    private int targetCount;
    /**
     * 1-based index of the set on screen; loadNextItem increments it before choosing images, so it
     * also selects which drawables appear.
     */
    private int foundCount;
    private TextView infoTextView;
    private TextView tapToContinueTextView;

    private View contentLayout;

    /**
     * Becomes true one second after a failure is shown; until then taps are ignored, so a tap
     * already in progress cannot skip the failure animation.
     */
    private boolean delayPassed;

    /**
     * Chooses the time-up text in showFailedDialog; set only by the timer path, after
     * showWrongAnswer.
     */
    private boolean timedOut;

    /**
     * The four answer cards, in layout order; loadNextItem fills them by index.
     */
    private List<Level43SymbolItem> cards;

    /**
     * Round limits in ticks, not milliseconds: each duration is divided by the tick period the
     * timer uses, so maxTime and elapsedTicks share the same unit.
     */
    private final int timeLimitLevel1 = 29000 / tickInterval;
    private final int timeLimitLevel2 = 35000 / tickInterval;
    private final int timeLimitLevel3 = 40000 / tickInterval;

    /**
     * Only one timer is kept; startTimer cancels the old one before replacing it.
     */
    private Timer roundTimer;

    private static final String TAG = "Level5Fragment";

    /**
     * Called from a tap after a failure; picks the time-up or wrong-answer text, then clears
     * timedOut so the next failure in a retried round is not reported as a timeout.
     */
    private void showFailedDialog() {
        try {
            if (!isAdded()) {
                return;
            }
            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level43_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable e) {
            Logger.logException(e, TAG + " setFailedScreen");
        }
    }

    /**
     * The level cannot be paused, so a blocked pause is turned straight into a failure screen.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Slides the current set out to the left, swaps in the next set while off screen, then slides
     * it in from the right and unlocks taps. Each listener-bearing animation is started last, so
     * it replaces the one started just before it and is the one whose end callback fires.
     */
    private void animateNextItem(){
        contentLayout.startAnimation(createSlideOutAnimation());

        Animation slideOutAnimation = createSlideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Images are swapped only at the end of the slide-out, so the player never sees
                // the new set before it moves in.
                loadNextItem();

                contentLayout.startAnimation(createEnterAnimation());

                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Unlocking here, not at the tap, keeps taps off while cards are moving.
                        clickLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                contentLayout.startAnimation(slideInAnimation);



            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        contentLayout.startAnimation(slideOutAnimation);
    }

    @Override
    public void calculateStars() {
        int maxTotalTime = timeLimitLevel1 + timeLimitLevel2 + timeLimitLevel3;
        int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        // Example: limits of 290, 350 and 400 ticks give maxTotalTime 1040. A total under 624 ticks
        // earns 5 stars, under 780 four, under 884 three, under 936 two, otherwise one.
        if (currentTime < 0.6 * maxTotalTime) starCount = 5;
        else if (currentTime < 0.75 * maxTotalTime) starCount = 4;
        else if (currentTime < 0.85 * maxTotalTime) starCount = 3;
        else if (currentTime < 0.90 * maxTotalTime) starCount = 2;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            // roundEnded must be cleared here because a failure or success left it true, and
            // onClick treats a true value as a finished round.
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        setupNextRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            // Cleared so that taps during the new round are not taken as a request for the failure
            // screen.
            delayPassed = false;
            startTimer(0);
            loadNextItem();
            contentLayout.startAnimation(createEnterAnimation());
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
                    roundScores.put(1, (int) (timeLimitLevel1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitLevel2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitLevel3 * 0.59));
                }
            }
        } catch (Throwable e) {
            try {
                Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
            } catch (Throwable e1) {
                Logger.logException(e1, "Exception in passRoundWithMaximum in Level5Fragment");
            }

        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;

        roundEnded = true;
        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            roundTimer = null;
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Resets the tick count and the bar's maximum to the round's limit, then ticks once per tick
     * period on the Timer's own thread. Example: with maxTime 290, the 290th tick ends the round
     * as a timeout.
     */
    private void startTimer(final int startTicks) {
        clickLocked = false;
        roundEnded = false;
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Cancelling first keeps a single timer counting; two would advance elapsedTicks twice per
        // period.
        if (roundTimer != null) {
            roundTimer.cancel();
        }
        roundTimer = new Timer();
        roundTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ends the task once the round has ended by a tap, a failure or a release, or the
                // level is stopped.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks >= maxTime) {
                    cancel();
                    // A tap may have ended the round between ticks, so timeout handling runs only
                    // if it is still open.
                    if (!roundEnded) {
                        // reset the bar to empty
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);

                        Activity activity = getActivity();
                        // With the fragment detached there is no UI thread to post to, so the
                        // timeout is dropped.
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread, because a tap can finish the
                                    // round after the post but before this runs.
                                    if (!roundEnded) {
                                        showWrongAnswer();
                                        // Set after showWrongAnswer; it is only read later, when a
                                        // tap opens the failure screen.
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onClick(View v) {
        try {
            if (!isAdded()) {
                return;
            }
            // After a round has ended, any tap, including one on the root view, opens the failure
            // screen once the one-second delay has passed.
            if (roundEnded) {
                if (delayPassed) {
                    showFailedDialog();
                }
            } else {
                // While playing, only taps on answer cards count; taps elsewhere are ignored.
                if (!(v instanceof Level43SymbolItem)) {
                    return;
                }
                if (clickLocked) return;
                // Taps stay locked until the next image has slid in (animateNextItem) or a new round
                // starts, so one image cannot be answered twice.
                clickLocked = true;
                boolean correctClicked = ((Level43SymbolItem) v).getBackgroundImageRes() == correctImageRes;
                if (correctClicked) {
                    // foundCount counts the set on screen, so a correct tap on set 3 of 3 ends the
                    // round and records the elapsed ticks as its score.
                    if (foundCount == targetCount) {
                        roundEnded = true;
                        roundTimer.cancel();
                        roundScores.put(currentRound, elapsedTicks);
                        // The last round finishes the level with a star rating; earlier rounds go
                        // on to the next round's message.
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
                    // The timer is stopped at once so it cannot later report a timeout for a round
                    // already lost.
                    roundTimer.cancel();
                    showWrongAnswer();
                }

            }
        } catch (Throwable e) {
            // Any error during a tap is reported and the level treated as failed.
            Logger.reportException(e, "Level5Fragment onClick", true);
            showFailedDialog();
        }
    }

    /**
     * Marks the round ended and spins the card holding the correct image to show the answer, then
     * bounces in the wrong marker and posts the tap-to-continue prompt once it lands.
     */
    private void showWrongAnswer() {
        try {
            if (!isAdded()) return;
            for (Level43SymbolItem card : cards) {
                if (card.getBackgroundImageRes() == correctImageRes) {
                    card.startAnimation(createRotateAnimation());
                }
            }
            roundEnded = true;
            // Opens the one-second window after which onClick accepts a tap as a request for the
            // failure screen.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    delayPassed = true;
                }
            }, 1000);

            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level5Fragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 55;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level55, container, false);
            // Listening on the root view lets a tap anywhere dismiss a failed round, not only taps
            // on cards.
            rootView.setOnClickListener(this);
            findViews();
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

    /**
     * Moves from one parent width to the right back to place in 250 ms, slowing down; fillAfter
     * keeps the final position.
     */
    private Animation createEnterAnimation() {
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        translateAnimation.setDuration(250);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setFillAfter(true);
        return translateAnimation;
    }

    private void findViews() {
        counterTextView = (TextView) rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(counterTextView);

        contentLayout = rootView.findViewById(R.id.linearLayout);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);


        // The list order matches the image order in loadNextItem, and it must hold at least four
        // cards, one per image.
        cards = new ArrayList<>();
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card1));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card2));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card3));
        cards.add((Level43SymbolItem) rootView.findViewById(R.id.card4));

        for (Level43SymbolItem card : cards) {
            card.setOnClickListener(this);
        }

        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        infoTextView = (TextView) rootView.findViewById(R.id.text_textView);
        if (infoTextView != null) {
            infoTextView.setTypeface(AppPreferences.font);
        }

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null) {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * Increments foundCount, then picks the round's image set for that count: rounds other than 1
     * or 2 use the round-3 images, and a count of 3 or more uses the third set. The images are
     * shuffled onto the four cards and the counter is updated.
     */
    private void loadNextItem() {
        try {
            if (!isAdded()) return;
            foundCount++;
            List<Integer> imageResList = new ArrayList<>();
            if (currentRound == 1) {
                if (foundCount == 1) {
                    imageResList.add(R.drawable.level55_r1_i1_1);
                    imageResList.add(R.drawable.level55_r1_i1_2);
                    imageResList.add(R.drawable.level55_r1_i1_3);
                    imageResList.add(R.drawable.level55_r1_i1_4);
                } else if (foundCount == 2) {
                    imageResList.add(R.drawable.level55_r1_i2_1);
                    imageResList.add(R.drawable.level55_r1_i2_2);
                    imageResList.add(R.drawable.level55_r1_i2_3);
                    imageResList.add(R.drawable.level55_r1_i2_4);
                } else {
                    imageResList.add(R.drawable.level55_r1_i3_1);
                    imageResList.add(R.drawable.level55_r1_i3_2);
                    imageResList.add(R.drawable.level55_r1_i3_3);
                    imageResList.add(R.drawable.level55_r1_i3_4);
                }
            } else if (currentRound == 2) {
                if (foundCount == 1) {
                    imageResList.add(R.drawable.level55_r2_i1_1);
                    imageResList.add(R.drawable.level55_r2_i1_2);
                    imageResList.add(R.drawable.level55_r2_i1_3);
                    imageResList.add(R.drawable.level55_r2_i1_4);
                } else if (foundCount == 2) {
                    imageResList.add(R.drawable.level55_r2_i2_1);
                    imageResList.add(R.drawable.level55_r2_i2_2);
                    imageResList.add(R.drawable.level55_r2_i2_3);
                    imageResList.add(R.drawable.level55_r2_i2_4);
                } else {
                    imageResList.add(R.drawable.level55_r2_i3_1);
                    imageResList.add(R.drawable.level55_r2_i3_2);
                    imageResList.add(R.drawable.level55_r2_i3_3);
                    imageResList.add(R.drawable.level55_r2_i3_4);
                }
            } else {
                if (foundCount == 1) {
                    imageResList.add(R.drawable.level55_r3_i1_1);
                    imageResList.add(R.drawable.level55_r3_i1_2);
                    imageResList.add(R.drawable.level55_r3_i1_3);
                    imageResList.add(R.drawable.level55_r3_i1_4);
                } else if (foundCount == 2) {
                    imageResList.add(R.drawable.level55_r3_i2_1);
                    imageResList.add(R.drawable.level55_r3_i2_2);
                    imageResList.add(R.drawable.level55_r3_i2_3);
                    imageResList.add(R.drawable.level55_r3_i2_4);
                } else {
                    imageResList.add(R.drawable.level55_r3_i3_1);
                    imageResList.add(R.drawable.level55_r3_i3_2);
                    imageResList.add(R.drawable.level55_r3_i3_3);
                    imageResList.add(R.drawable.level55_r3_i3_4);
                }
            }
            // the last image added is the correct one
            correctImageRes = imageResList.get(3);

            // Shuffling after the correct id has been recorded puts the right answer on a random
            // card each time.
            Collections.shuffle(imageResList);

            Activity activity = getActivity();
            if (activity == null) return;
            for (int i = 0; i < imageResList.size(); i++) {
                Level43SymbolItem card = cards.get(i);
                // Removes any rotation left by showWrongAnswer from a failed attempt before the
                // card is reused.
                card.clearAnimation();
                Picasso.with(activity)
                        .load(imageResList.get(i))
                        .into(card);
                // The stored drawable id is what onClick compares with correctImageRes, so it must
                // match the image loaded just above.
                card.setBackgroundImage(imageResList.get(i));

            }
            // Example: the second set of a round shows "2 \ 3".
            counterTextView.setText(String.valueOf(foundCount + " \\ " + targetCount));
        } catch (Throwable e) {
            Logger.logException(e, "Level44Fragment nextItem");
        }
    }

    /**
     * Moves currentRound forward and resets the per-round state; the round number picks the header
     * and the time limit. Every round needs three correct sets, and only the first round's header
     * is the level title.
     */
    private void setupNextRules() {
        try {
            currentRound++;
            foundCount = 0;
            tapToContinueTextView.setVisibility(View.INVISIBLE);

            ruleText = getString(R.string.level55_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            if (currentRound == 1) {
                targetCount = 3;
                headerText = getLevelTitle();
                maxTime = timeLimitLevel1;
            } else if (currentRound == 2) {
                targetCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitLevel2;
            } else if (currentRound == 3) {
                targetCount = 3;
                headerText = getString(R.string.success_congrats);
                maxTime = timeLimitLevel3;
            }
            roundText = getRoundText();

            // Hides the wrong marker left from a failed attempt before the round message is shown.
            wrongView.setVisibility(View.INVISIBLE);
            clickLocked = false;
            delayPassed = false;
        } catch (Throwable e) {
            Logger.logException(e, "Level55Framgent nextRules()");
        }
    }

    /**
     * Moves the content one parent width to the left in 200 ms, speeding up; fillAfter keeps it
     * off screen until the slide-in replaces it.
     */
    private Animation createSlideOutAnimation() {
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        translateAnimation.setRepeatCount(0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        translateAnimation.setInterpolator(new AccelerateInterpolator());
        return translateAnimation;
    }


}
