/*
 * Runs a two-round timed tapping level over twenty numbered cards: round one asks for them from 20
 * down to 1, round two from 1 up to 20. startRound resets the round and asks the callback to show
 * its message. nextRound shuffles the numbers 1 to 20 onto the cards, sets each card's margins
 * from its number and starts a Timer; its ticks drive the progress bar and become the round's
 * score, so fewer ticks is better. onClick checks each tap against expectedNumber. A wrong tap or
 * a timeout reveals the card that was due and arms failed, so the next tap opens the failure
 * screen; the roundEnded flag is read by both the UI thread and the timer thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Listens for taps on the layouts that wrap each card; the card itself is taken as that layout's
 * first child.
 */
public class Level62Fragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView tapToContinueTextView;
    /**
     * The cards in layout order; a card's position here is unrelated to its number, which
     * nextRound stores as a string tag and a correct tap clears to null.
     */
    private ArrayList<SquareImageView> cards;
    /**
     * Keyed by card number minus one: key 0 holds 0 and key 19 holds about 0.437 (19 × 0.023).
     */
    private SparseArray<Float> cardOffsets;
    /**
     * Set by setupRound and cleared when the round is won or revealAnswer runs; taps are judged
     * only while it is set, and onPauseBlocked restarts the clock only then.
     */
    private boolean roundActive;
    /**
     * Set when the timer ran past maxTime, so showFailure picks the time-is-up message instead of
     * the wrong-tap one.
     */
    private boolean timedOut;

    private Timer timer;
    /**
     * Round limits in timer ticks: milliseconds divided by tickInterval with integer division,
     * e.g. a 100 ms interval gives 300 and 320 ticks.
     */
    private int firstRoundTime = 30000/tickInterval;
    private int secondRoundTime = 32000/tickInterval;

    /**
     * Number the next correct tap must carry; it counts down in round one and up in round two.
     */
    private int expectedNumber = 1;
    /**
     * Armed once the reveal animation ends; while set, any card tap shows the failure screen
     * instead of being judged.
     */
    private boolean failed;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated and wired only once; later calls reuse it and just reset the
        // progress bar.
        if (rootView == null) {
            /****** init common variables ******/
            initScores();
            levelNumber = 62;
            totalRounds = 2;
            /****** end init common variables ******/

            rootView = inflater.inflate(R.layout.fragment_level62, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Shrinks the card to nothing around its centre in 120 ms, then clears its image. The
     * animation does not keep its end state, so the view springs back to full scale; clearing the
     * drawable is what leaves it blank.
     */
    private void fadeOutCard(final SquareImageView imageView) {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillBefore(false);
        scaleAnimation.setDuration(120);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.setImageResource(0);
                ((PercentRelativeLayout) imageView.getParent()).invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        imageView.startAnimation(scaleAnimation);
    }

    /**
     * Ends the round as lost: it stops taps from being judged, shows the wrong marker and paints
     * the card that was due green. Exceptions here are swallowed, so a failed reveal does not
     * propagate to the caller.
     */
    private void revealAnswer() {
        try {
            roundActive = false;
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    /******* Track exceptions *******/
                    try {
                        // The bounce callback can arrive after the fragment is detached; it
                        // returns then instead of posting to a missing activity.
                        if (!isAdded()) {
                            return;
                        }
                        postTapToContinue(0);
                        // failed is armed only when an activity is present, so that the next tap
                        // can open the failure screen through it.
                        if (getActivity() == null) {
                            failed = false;
                        } else {
                            failed = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                    /******* Track exceptions *******/
                }
            });
            // highlight the card the user should have tapped
            for (SquareImageView imageView : cards) {
                // Cards already tapped have a null tag and cannot be the expected one.
                if (imageView.getTag() == null || imageView.getTag().toString().isEmpty()) {
                    continue;
                }
                int tag = Integer.parseInt(imageView.getTag().toString());
                if (tag == expectedNumber) {
                    imageView.setImageResource(R.drawable.rectangle_green);
                    break;
                }
            }
        } catch (Throwable ignore) {
        }
    }

    @Override
    public void onRelease() {
        releaseViews();

        callback = null;
        roundEnded = true;
        random = null;
        wrongView = null;
        if (cards != null) {
            cards.clear();
        }
        cards = null;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
            Logger.logException(t, "Exception while canceling the timer in release in Level2Fragment");
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    private void initViews() {
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setShadowLayer(3, 3, 3, Color.BLACK);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Two slots, keyed by round number 1 and 2.
        roundScores = new SparseArray<>(2);
        cards = new ArrayList<>(24);
        random = new Random();
        cards.add((SquareImageView) rootView.findViewById(R.id.card1));
        cards.add((SquareImageView) rootView.findViewById(R.id.card2));
        cards.add((SquareImageView) rootView.findViewById(R.id.card3));
        cards.add((SquareImageView) rootView.findViewById(R.id.card4));
        cards.add((SquareImageView) rootView.findViewById(R.id.card5));
        cards.add((SquareImageView) rootView.findViewById(R.id.card6));
        cards.add((SquareImageView) rootView.findViewById(R.id.card7));
        cards.add((SquareImageView) rootView.findViewById(R.id.card8));

        cards.add((SquareImageView) rootView.findViewById(R.id.card9));
        cards.add((SquareImageView) rootView.findViewById(R.id.card10));
        cards.add((SquareImageView) rootView.findViewById(R.id.card11));
        cards.add((SquareImageView) rootView.findViewById(R.id.card12));
        cards.add((SquareImageView) rootView.findViewById(R.id.card13));
        cards.add((SquareImageView) rootView.findViewById(R.id.card14));
        cards.add((SquareImageView) rootView.findViewById(R.id.card15));
        cards.add((SquareImageView) rootView.findViewById(R.id.card16));

        cards.add((SquareImageView) rootView.findViewById(R.id.card17));
        cards.add((SquareImageView) rootView.findViewById(R.id.card18));
        cards.add((SquareImageView) rootView.findViewById(R.id.card19));
        cards.add((SquareImageView) rootView.findViewById(R.id.card20));

        // Every card starts black, and the listener goes on its wrapping layout, so onClick
        // receives the layout, not the card.
        for (SquareImageView card : cards) {
            card.setImageResource(R.drawable.rectangle_black);
            ((PercentRelativeLayout) card.getParent()).setOnClickListener(this);
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        // margin percent per card number, growing by 0.023 each step
        cardOffsets = new SparseArray<>();
        // Key i gets i × 0.023, so card number 1 has no margin and number 20 gets about 0.437 on
        // each side.
        float startPercentVertical = 0.000f;
        for (int i=0;i<cards.size();i++) {
            cardOffsets.put(i, startPercentVertical);
            startPercentVertical += 0.023d;
        }

        for (int i=0;i<cards.size();i++) {
            Logger.logTrace("sparse"+i+" = "+cardOffsets.get(i));
        }

    }


    /**
     * Prepares the next round without showing cards: it sets the starting number, texts and time
     * limit, and hides and blackens every card. It runs both on a fresh start and on a replay, so
     * it also clears the failure state.
     */
    private void setupRound() {
        timedOut = false;
        roundActive = true;
        // The increment happens here, so restartRound must step back or reset the counter before
        // calling startRound.
        currentRound++;
        progressBar.setProgress(0);
        wrongView.setVisibility(View.INVISIBLE);
        // The first round expects the highest number (20), and the second expects the lowest (1).
        // Cards stay hidden until `nextRound` lays them out.
        if (currentRound == 1) {
            expectedNumber = 20;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level62_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = firstRoundTime;
            for (SquareImageView imageView : cards) {
                imageView.setVisibility(View.INVISIBLE);
                imageView.setImageResource(R.drawable.rectangle_black);
            }
        } else {
            expectedNumber = 1;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level62_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            roundText = getRoundText();
            maxTime = secondRoundTime;
            for (SquareImageView imageView : cards) {
                imageView.setVisibility(View.INVISIBLE);
                imageView.setImageResource(R.drawable.rectangle_black);
            }
        }
        tapToContinueTextView.setText("");
        failed = false;
    }


    @Override
    public void calculateStars() {
        int total = firstRoundTime + secondRoundTime;

        int userScore = roundScores.get(1) + roundScores.get(2);
        starCount = 1;
        if (userScore < 0.77d * total) {
            starCount = 5;
        } else if (userScore < 0.84d * total) {
            starCount = 4;
        } else if (userScore < 0.9d * total) {
            starCount = 3;
        } else if (userScore < 0.95d * total) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // The round counter is stepped back because `setupRound` increments it, so the
                // same round is replayed. Otherwise play restarts at round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;

            if (failed) {
                failed = false;
            }
            startRound();

        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        List<Integer> list = new ArrayList<>();
        for (int i=0;i< cards.size();i++) {
            list.add(i + 1);
        }
        Collections.shuffle(list);

        for (int i=0;i< cards.size();i++) {
            SquareImageView imageView = cards.get(i);
            imageView.setVisibility(View.VISIBLE);
            int number = list.get(i);
            imageView.setTag(String.valueOf(number));


            PercentRelativeLayout.LayoutParams param = (PercentRelativeLayout.LayoutParams) imageView.getLayoutParams();
            PercentLayoutHelper.PercentLayoutInfo info = param.getPercentLayoutInfo();
            // Margins follow the number, not the card slot: number 1 gets 0 and number 5 gets
            // 0.092 on all four sides.
            info.leftMarginPercent = cardOffsets.get(number - 1);
            info.rightMarginPercent = cardOffsets.get(number - 1);
            info.topMarginPercent = cardOffsets.get(number - 1);
            info.bottomMarginPercent = cardOffsets.get(number - 1);
            // Changed percent info has no effect until the view is laid out again.
            imageView.requestLayout();
            imageView.invalidate();
        }
        // Cleared before startTimer; otherwise the first tick would see an ended round and cancel
        // itself.
        roundEnded = false;
        startTimer(0);
    }

    /**
     * Restarts the round clock from startValue ticks, cancelling any earlier timer so only one
     * counts. Ticks run on the Timer's thread, so the timeout is handed to the UI thread, where
     * roundEnded is checked again because a final correct tap may land in between. Example: with
     * maxTime 300 the timeout fires on the 301st tick.
     */
    private void startTimer(int startValue) {
        timedOut = false;
        this.elapsedTicks = startValue;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // Stopping the level or ending the round cancels the task from within.
                if (isStopped || roundEnded) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if (elapsedTicks > maxTime) {
                    if (!roundEnded && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (!roundEnded) {
                                    timedOut = true;
                                    revealAnswer();
                                }
                            }
                        });
                    }
                    // Cancelled whether or not an activity was present, so each timer raises the
                    // timeout at most once.
                    cancel();
                }
            }
        }, initialDelay, tickInterval);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (roundActive) {
            startTimer(elapsedTicks);
        }
    }

    /**
     * Ends the round and asks the callback for the failure screen; timedOut chooses between the
     * time-up and wrong-tap explanations, and clearing failed makes this fire once per loss.
     */
    private void showFailure() {
        roundEnded = true;
        failed = false;
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(timedOut ? R.string.time_is_up : R.string.level62_failed), "", getRoundText());
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (firstRoundTime * 0.76));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (secondRoundTime * 0.76));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level62Fragment");
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (failed) {
                showFailure();
            } else if (roundActive) {
                if (roundEnded) {
                    return;
                }
                if (view instanceof PercentRelativeLayout) {
                    Logger.logTrace("view instanceof PercentRelativeLayout: ");
                    PercentRelativeLayout percentRelativeLayout = (PercentRelativeLayout) view;
                    // The card is expected to be the layout's first child.
                    SquareImageView imageView = (SquareImageView) percentRelativeLayout.getChildAt(0);

                    try {
                        // A null tag means the card was already tapped, so a repeat tap is
                        // ignored.
                        if (imageView.getTag() == null) {
                            return;
                        }
                        int numberClicked = Integer.parseInt(imageView.getTag().toString());
                        Logger.logTrace("numberClicked: "+numberClicked);

                        if (numberClicked == expectedNumber) {
                            fadeOutCard(imageView);
                            percentRelativeLayout.invalidate();
                            // Clearing the tag takes the card out of play for repeat taps and for
                            // revealAnswer.
                            imageView.setTag(null);
                            if (currentRound == 1) {
                                // Round one counts down and ends on 1; its ticks are saved, and
                                // startRound moves straight on to round two.
                                if (expectedNumber == 1) {
                                    roundActive = false;
                                    roundEnded = true;
                                    timer.cancel();
                                    roundScores.put(1, elapsedTicks);
                                    startRound();
                                } else {
                                    expectedNumber --;
                                }
                            } else if (currentRound == 2) {
                                // Round two counts up and ends on 20, after which both scores
                                // exist for calculateStars.
                                if (expectedNumber == 20) {
                                    roundActive = false;
                                    roundEnded = true;
                                    timer.cancel();
                                    roundScores.put(2, elapsedTicks);
                                    calculateStars();
                                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                                } else {
                                    expectedNumber ++;
                                }
                            }
                        } else {
                            // A wrong tap stops the clock, marks the tapped card orange and shows
                            // the correct one.
                            timer.cancel();
                            imageView.setImageResource(R.drawable.rectangle_orange);
                            revealAnswer();
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception1 in onClick in Level62Fragment");
                    }
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception2 in onClick in Level62Fragment");
        }
    }
}
