/*
 * Runs a three-round memory level: groups of four random picture cards slide past on a timer, and
 * then the player is asked how many times one picture appeared. setupRound builds each round's
 * random sequence and per-picture tallies, and startRound shows the round's intro message.
 * nextRound starts the timer that steps through the slides and, after the last one, asks the
 * question through the game callback. The answer comes back in the fragment arguments to
 * onHostAttached, which either stores the round score and moves on or reports failure. After the
 * third correct round, the stored per-round times become a star rating.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.Logger;

public class MemorySlideFragment extends BaseLevelFragment {

    /*  attributes for game logic */
    private Timer slideTimer;
    /**
     * Time each slide stays on screen, in milliseconds as set by setupRound; startSlideTimer then
     * overwrites it with the same span counted in timer ticks.
     */
    private int durationMs;
    /**
     * Timer period in milliseconds; calculateStars also uses it to turn stored tick counts back
     * into milliseconds.
     */
    private int intervalMs = 20;
    /**
     * How often the asked-about picture occurs in the current sequence; it can be 0, because the
     * sequence may leave a picture out.
     */
    private int correctCount;
    private Random randomGenerator;
    private int correctDrawableId;
    /**
     * One-based number of the slide now shown; slide n shows sequence entries 4n-4 to 4n-1.
     */
    private int slideIndex;
    /**
     * Bound on slideIndex: a round shows slidesPerRound - 1 slides, so 3, 4 and 5 give 8, 12 and
     * 16 cards, which match the sequence lengths.
     */
    private int slidesPerRound;

    /* data structures for game logic */
    private HashMap<Integer, Integer> cardCounts;
    private ArrayList<Integer> drawableIds;
    private ArrayList<Integer> slideSequence;

    /* references to views */
    private View slideContainer;

    private SquareImageView cardOne, cardTwo, cardThree, cardFour;

    /**
     * Looks up the views and builds the fixed pool of five pictures; onCreateView calls it only
     * the first time the layout is inflated.
     */
    private void initViews() {
        slideContainer = rootView.findViewById(R.id.linearLayout);
        roundScores = new SparseArray<>(2);
        progressBar = ((ProgressBar) rootView.findViewById(R.id.timeProgressBar));
        randomGenerator = new Random();

        drawableIds = new ArrayList<Integer>(5);
        drawableIds.add(R.drawable.dress_round);
        drawableIds.add(R.drawable.plus_round);
        drawableIds.add(R.drawable.tshirt_round);
        drawableIds.add(R.drawable.camera_round);
        drawableIds.add(R.drawable.clock_round);

        cardOne = (SquareImageView) rootView.findViewById(R.id.card1);
        cardTwo = (SquareImageView) rootView.findViewById(R.id.card2);
        cardThree = (SquareImageView) rootView.findViewById(R.id.card3);
        cardFour = (SquareImageView) rootView.findViewById(R.id.card4);

        cardCounts = new HashMap<Integer, Integer>();
        slideSequence = new ArrayList<Integer>();
    }

    /**
     * The increment means the caller sets currentRound one below the round it wants: restartRound
     * lowers it by one to replay a round, or sets it to 0 to start over.
     */
    private void setupRound() {
        currentRound++;
        roundEnded = false;
        cardCounts.clear();
        // Every picture is reset to zero first, so the unboxing in the tally below never meets a
        // missing key.
        for (int i : drawableIds) {
            cardCounts.put(i, 0);
        }
        switch (currentRound) {
            case 1:
                headerText = getLevelTitle();
                ruleText = getString(R.string.level9_rules_1);
                slideSequence.clear();
                durationMs = 4400;
                // Eight picks with repetition from the five pictures, counted as they are drawn;
                // for example, three dresses give the dress entry 3.
                for (int i = 0; i < 8; i++) {
                    int index = randomInRange(0, drawableIds.size() - 1);
                    int drawableId = drawableIds.get(index);
                    cardCounts.put(drawableId, cardCounts.get(drawableId) + 1);
                    slideSequence.add(drawableId);
                }
                slidesPerRound = 3;
                break;
            case 2:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level9_rules_1);
                slideSequence.clear();
                durationMs = 5000;
                for (int i = 0; i < 12; i++) {
                    int index = randomInRange(0, drawableIds.size() - 1);
                    int drawableId = drawableIds.get(index);
                    cardCounts.put(drawableId, cardCounts.get(drawableId) + 1);
                    slideSequence.add(drawableId);
                }
                slidesPerRound = 4;
                break;
            default:
                headerText = getString(R.string.success_congrats);
                ruleText = getString(R.string.level9_rules_1);
                slideSequence.clear();
                durationMs = 6500;
                for (int i = 0; i < 16; i++) {
                    int index = randomInRange(0, drawableIds.size() - 1);
                    int drawableId = drawableIds.get(index);
                    cardCounts.put(drawableId, cardCounts.get(drawableId) + 1);
                    slideSequence.add(drawableId);
                }
                slidesPerRound = 5;
                break;
        }

        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);
    }

    private void openAskFragment(Bundle extras) {
        callback.onFragmentAction(GameCallback.GameEvent.LEVEL9_ASK_FRAGMENT, extras);
    }

    private void startSlideTimer() {
        try {
            if (!isAdded())
                return;

            elapsedTicks = 0;
            slideSequence.size();
            // convert the duration into timer ticks
            durationMs = durationMs / intervalMs;
            progressBar.setMax(durationMs);
            slideIndex = 1;

            progressBar.setProgress(0);
            // The first four entries go onto the cards in reverse order, so cardFour shows entry 0
            // and cardOne shows entry 3.
            cardOne.setImageResource(slideSequence.get(3));
            cardTwo.setImageResource(slideSequence.get(2));
            cardThree.setImageResource(slideSequence.get(1));
            cardFour.setImageResource(slideSequence.get(0));

            try {
                if (slideTimer != null) {
                    slideTimer.cancel();
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in startTimerSlidePictures:");
            }

            // The task waits 250 ms and then fires every intervalMs; each run is posted to the UI
            // thread because it changes views.
            slideTimer = new Timer();
            // Time counter
            slideTimer.scheduleAtFixedRate(new TimerTask() {
                boolean done;

                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!done) {
                                    elapsedTicks += 1;
                                    // Once a slide's ticks are used up, the task moves to the next
                                    // slide or ends the round.
                                    if (elapsedTicks >= durationMs) {
                                        // A round ended from elsewhere stops the timer without
                                        // showing another slide or the question.
                                        if (roundEnded) {
                                            slideTimer.cancel();
                                            done = true;
                                            return;
                                        }
                                        // time is out
                                        progressBar.setProgress(elapsedTicks);
                                        slideIndex++;
                                        // In round 1, slideIndex goes from 1 to 2, so the second
                                        // slide animates in; on the next expiry it reaches 3,
                                        // which is not below 3, so the question is asked.
                                        if (slideIndex < slidesPerRound) {
                                            elapsedTicks = 0;
                                            Animation animation = AnimationFactory.slideOutToLeft();
                                            animation.setAnimationListener(new Animation.AnimationListener() {
                                                @Override
                                                public void onAnimationStart(Animation animation) {

                                                }

                                                @Override
                                                public void onAnimationEnd(Animation animation) {
                                                    // The cards are changed only after the slide-out
                                                    // animation ends, so the old pictures leave the
                                                    // screen before the new ones replace them.
                                                    cardOne.setImageResource(slideSequence.get(slideIndex * 4 - 1));
                                                    cardTwo.setImageResource(slideSequence.get(slideIndex * 4 - 2));
                                                    cardThree.setImageResource(slideSequence.get(slideIndex * 4 - 3));
                                                    cardFour.setImageResource(slideSequence.get(slideIndex * 4 - 4));

                                                    slideContainer.startAnimation(AnimationFactory.slideInFromRight());
                                                }

                                                @Override
                                                public void onAnimationRepeat(Animation animation) {

                                                }
                                            });
                                            slideContainer.startAnimation(animation);
                                        } else {
                                            // Setting done makes any tick already queued on the UI
                                            // thread skip its work.
                                            done = true;
                                            slideTimer.cancel();
                                            showQuestionDialog();
                                        }
                                    } else {
                                        progressBar.setProgress(elapsedTicks);
                                    }
                                } else {
                                    try {
                                        // A tick that arrives after done cancels this timer task
                                        // so it does not fire again.
                                        cancel();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                Logger.reportException(e, "startTimerSlidePictures() Level95Fragment", true);
                            }
                        }
                    });
                }
            }, 250, intervalMs);

        } catch (Throwable e) {
            Logger.logException(e, "startTimerSlidePictures in Level95Fragment");
        }
    }

    private void showQuestionDialog() {
        // The asked-about picture is drawn from all five, not only from the ones that were shown,
        // so the right answer may be 0.
        int index = randomInRange(0, drawableIds.size() - 1);
        correctDrawableId = drawableIds.get(index);
        correctCount = cardCounts.get(correctDrawableId);
        Bundle extras = new Bundle();
        // The bundle carries the picture's position in the pool list, not its resource id.
        extras.putInt("drawableid", index);
        extras.putInt("counts", correctCount);
        extras.putString("round", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
        openAskFragment(extras);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(
                getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused),
                "",
                getRoundText());
    }

    /**
     * Returns random integer in the range [from,to]
     */
    public int randomInRange(int from, int to) {
        // The bounds are inclusive: from 0 to 4 gives nextInt(5), so any of 0 to 4 can result; to
        // below from makes nextInt throw.
        return randomGenerator.nextInt(to - from + 1) + from;
    }

    @Override
    public void onHostAttached() {
        Bundle args = getArguments();
        try {
            // -1 means no count was given and is read as a timeout; a real count is never
            // negative, so -1 never matches correctCount.
            int inputCounts = args.getInt("counts", -1);
            if (inputCounts == correctCount) {
                int time = args.getInt("time");
                // The score saved for a correct round is the returned "time" value, which
                // calculateStars treats as timer ticks.
                roundScores.put(currentRound, time);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    // A correct answer before the last round goes straight to the next round's
                    // setup and intro message.
                    startRound();
                }
            } else if (inputCounts == -1) {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        getString(R.string.time_is_up),
                        String.format(
                                getString(R.string.correct_answer_was),
                                correctCount),
                        getRoundText());
            } else {
                callback.showFailed(
                        getString(R.string.you_failed_upper),
                        String.format(
                                getString(R.string.correct_answer_your_answer_format),
                                correctCount, inputCounts),
                        "", getRoundText());
            }

        } catch (Throwable e) {
            Logger.logException(e, "Exception in extraMethod in Level9Fragmet");
        }
    }

    @Override
    public void calculateStars() {
        // This needs a score for each of the three rounds; a missing entry makes the unboxing
        // throw. For example, 100 + 150 + 200 ticks times 20 gives 9000 ms, which is not below
        // 9000, so the result is 4 stars.
        double time = (roundScores.get(1) + roundScores.get(2) + roundScores.get(3)) * intervalMs;
        double maxTime = 30000;
        // The bounds are 9000, 12000, 15000 and 21000 ms; a total below the first gives 5 stars,
        // and 21000 or more gives 1.
        if(time < 0.3 *  maxTime) {
            starCount = 5;
        } else if(time < 0.4 * maxTime ) {
            starCount = 4;
        } else if( time < 0.5 * maxTime) {
            starCount = 3;
        } else if( time < 0.7 * maxTime ) {
            starCount = 2;
        } else {
            starCount = 1;
        }
    }

    @Override
    public String getExtraMessage() {
        // Only a 5-star result gets the plain praise message; 4 stars combine praise with the
        // speed hint, and lower ratings get only the hint.
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound increments before use, so lowering currentRound by one replays the same
            // round, and 0 starts over at round 1.
            if (tryAgain) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Log.w("me2",
                    "button_back_clicked :\n" + e.getMessage());
        }
    }

    @Override
    public void startRound() {
        // Only prepares the round and shows its intro; the slides begin when nextRound starts the
        // timer.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        startSlideTimer();
    }

    @Override
    public void passRoundWithMaximum() {
        if (roundScores != null) {
            // Each round counts as 145 ticks; three such rounds give 435 × 20 = 8700 ms, which is
            // under 9000, so the result is 5 stars.
            roundScores.put(currentRound, 145);
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Setting roundEnded makes a tick that runs after release stop the timer at the next slide
        // expiry.
        roundEnded = true;
        drawableIds = null;
        slideSequence = null;
        cardCounts = null;
        randomGenerator = null;
        try {
            if (slideTimer != null) {
                slideTimer.cancel();
            }
        } catch (Throwable throwable) {
        }
        slideTimer = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Cancelling here keeps slides from advancing while the level is stopped.
        if (slideTimer != null) {
            slideTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on the first inflation, so a recreated view keeps the existing round
        // state and scores.
        if (rootView == null) {
            initScores();
            levelNumber = 95;
            totalRounds = 3;

            rootView = inflater
                    .inflate(R.layout.fragment_level95, container, false);
            initViews();
        }
        // Incoming arguments are handled on every view creation, including later ones that reuse
        // the layout.
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The progress bar is cleared on start unless the level is marked as stopped.
        if (!isStopped && progressBar != null) {
            progressBar.setProgress(0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

    }
}
