/*
 * Runs a three-round memory level: random card images are shown four at a time, and then the
 * player says how many times one chosen card appeared. startRound calls prepareRound to build the
 * round's card sequence and per-card tallies, then shows the intro message. nextRound starts a
 * fixed-rate timer that fills the progress bar and fades in each next group of four cards. When
 * the last group's time runs out, a random card is picked and its tally goes to the question
 * screen. The answer comes back through onHostAttached, which scores it, starts the next round or
 * fails the level; the round times in roundScores set the star rating after round 3.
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

public class CardSlideFragment extends BaseLevelFragment {


    /**
     * Display time of each group of four cards. prepareRound sets it in milliseconds and
     * startSlideTimer turns it into a tick count, for example 4400 ms / 20 = 220 ticks.
     */
    private int slideTicks;
    private View cardContainer;

    private SquareImageView cardImage1;
    private SquareImageView cardImage2;
    private SquareImageView cardImage3;
    private SquareImageView cardImage4;

    /**
     * Only one timer runs at a time, because startSlideTimer cancels any previous timer before it
     * creates a new one.
     */
    private Timer slideTimer;
    /**
     * 1-based number of the card group now shown; group n covers cardSequence indices 4n-4 to
     * 4n-1.
     */
    private int slideIndex;
    /**
     * One more than the number of card groups in the round: 3 for 8 cards, 4 for 12 and 5 for 16.
     * The timer stops showing groups when slideIndex reaches this value.
     */
    private int roundCount;

    /**
     * Timer period in milliseconds. It also converts display times to ticks, and calculateStars
     * uses it to turn scored ticks back into milliseconds.
     */
    private int tickMillis = 20;

    /**
     * How many times each drawable id occurs in cardSequence for the current round.
     */
    private HashMap<Integer, Integer> cardCounts;
    private ArrayList<Integer> cardDrawables;
    private ArrayList<Integer> cardSequence;
    /**
     * Card asked about in the question screen, chosen at random by prepareAnswerRound;
     * correctCount holds its tally.
     */
    private int answerDrawable;
    private int correctCount;
    private Random indexRandom;

    private void initViews() {
        cardContainer = rootView.findViewById(R.id.linearLayout);
        roundScores = new SparseArray<>(2);

        progressBar = ((ProgressBar) rootView.findViewById(R.id.timeProgressBar));

        indexRandom = new Random();

        cardDrawables = new ArrayList<>(5);
        cardDrawables.add(R.drawable.ic_level262_card_01);
        cardDrawables.add(R.drawable.ic_level262_card_02);
        cardDrawables.add(R.drawable.ic_level262_card_03);
        cardDrawables.add(R.drawable.ic_level262_card_04);
        cardDrawables.add(R.drawable.ic_level262_card_05);

        cardImage1 = (SquareImageView) rootView.findViewById(R.id.card1);
        cardImage2 = (SquareImageView) rootView.findViewById(R.id.card2);
        cardImage3 = (SquareImageView) rootView.findViewById(R.id.card3);
        cardImage4 = (SquareImageView) rootView.findViewById(R.id.card4);
        cardCounts = new HashMap<>();
        cardSequence = new ArrayList<>();
    }

    private void prepareRound() {
        currentRound++;
        roundEnded = false;
        cardCounts.clear();

        // Every drawable is seeded with 0, so the get() + 1 below never unboxes a missing value
        // and a card that never appears has a valid answer of 0.
        for (int drawableId : cardDrawables) {
            cardCounts.put(drawableId, 0);
        }

        int counts = 0;
        int drawableId = 0;
        int random = 0;
        // Rounds grow: 8 cards in two groups of 4400 ms each, 12 cards in three groups of 5000 ms,
        // and 16 cards in four groups of 6500 ms. Every round number above 2 takes the last
        // branch.
        if (currentRound == 1) {
            headerText = getBeFasterMessage();
            ruleText = getString(R.string.level9_rules_1);
            cardSequence.clear();
            slideTicks = (4400);
            for (int i = 0; i < 8; i++) {
                random = randomIndex(0, cardDrawables.size() - 1);
                drawableId = cardDrawables.get(random);
                counts = cardCounts.get(drawableId) + 1;
                cardCounts.put(drawableId, counts);
                cardSequence.add(drawableId);
            }
            roundCount = 3;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level9_rules_1);
            cardSequence.clear();
            slideTicks = (5000);
            for (int i = 0; i < 12; i++) {
                random = randomIndex(0, cardDrawables.size() - 1);
                drawableId = cardDrawables.get(random);
                counts = cardCounts.get(drawableId) + 1;
                cardCounts.put(drawableId, counts);
                cardSequence.add(drawableId);
            }
            roundCount = 4;
        } else {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level9_rules_1);
            cardSequence.clear();
            slideTicks = (6500);
            for (int i = 0; i < 16; i++) {
                random = randomIndex(0, cardDrawables.size() - 1);
                drawableId = cardDrawables.get(random);
                counts = cardCounts.get(drawableId) + 1;
                cardCounts.put(drawableId, counts);
                cardSequence.add(drawableId);
            }
            roundCount = 5;
        }
        roundText = getRoundText();
        tapToContinueText = getString(R.string.level33_tap_to_continue);

    }

    private void launchAskScreen(Bundle bundle) {
          callback.onFragmentAction(GameCallback.GameEvent.LEVEL9_ASK_FRAGMENT, bundle);
    }


    /**
     * Must follow prepareRound, because it divides slideTicks in place and so needs the
     * millisecond value that prepareRound sets. It does nothing if the fragment is not attached.
     */
    private void startSlideTimer() {
        try {
            if (!isAdded()) {
                return;
            }
            elapsedTicks = 0;
            cardSequence.size();
            // convert the display time from milliseconds into timer ticks
            slideTicks = slideTicks/tickMillis;
            progressBar.setMax(slideTicks);
            slideIndex = 1;
            progressBar.setProgress(0);

            // First group is cardSequence[0..3] in reverse order, the same layout the slideIndex *
            // 4 - k formula below gives for slideIndex 1.
            cardImage1.setImageResource(cardSequence.get(3));
            cardImage2.setImageResource(cardSequence.get(2));
            cardImage3.setImageResource(cardSequence.get(1));
            cardImage4.setImageResource(cardSequence.get(0));

            try {
                if (slideTimer != null) {
                    slideTimer.cancel();
                }
            } catch (Throwable t) {
                Logger.logException(t, "Exception in startTimerSlidePictures:");
            }

            slideTimer = new Timer();
            // Ticks start after 250 ms and repeat every tickMillis ms. Each tick is posted to the
            // UI thread because it changes views.
            slideTimer.scheduleAtFixedRate(new TimerTask() {

                // Set once the timer is cancelled, so runnables already queued on the UI thread
                // only cancel the task and return.
                private boolean finished;

                @Override
                public void run() {
                        getActivity()
                                .runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                        if (!finished) {

                                            // Round 1 trace: after 220 ticks slideIndex goes from
                                            // 1 to 2, which is below 3, so the second group is
                                            // shown. After another 220 ticks it becomes 3, which
                                            // is not below 3, so the question screen opens.
                                            if (++elapsedTicks >= slideTicks) {
                                                // When roundEnded is set, for example by onRelease,
                                                // the timer stops at the end of the current group
                                                // instead of moving on.
                                                if (roundEnded) {
                                                    slideTimer.cancel();
                                                    finished = true;
                                                    return;
                                                }

                                                progressBar.setProgress(elapsedTicks);
                                                slideIndex ++;
                                                if (slideIndex < roundCount) {
                                                    elapsedTicks = 0;
                                                    // fade out, swap in the next four cards, then fade back in
                                                    Animation animationFadeOut = AnimationFactory.createFadeOutAnimation();
                                                    animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                                                        @Override
                                                        public void onAnimationStart(Animation animation) {

                                                        }

                                                        @Override
                                                        public void onAnimationEnd(Animation animation) {
                                                            // Images are swapped only after the fade-out ends,
                                                            // so the change is not seen. For slideIndex 2 this
                                                            // shows indices 7, 6, 5 and 4.
                                                            cardImage1.setImageResource(cardSequence.get(slideIndex * 4 - 1));
                                                            cardImage2.setImageResource(cardSequence.get(slideIndex * 4 - 2));
                                                            cardImage3.setImageResource(cardSequence.get(slideIndex * 4 - 3));
                                                            cardImage4.setImageResource(cardSequence.get(slideIndex * 4 - 4));
                                                            cardContainer.startAnimation(AnimationFactory.createFadeInAnimation());

                                                        }

                                                        @Override
                                                        public void onAnimationRepeat(Animation animation) {

                                                        }
                                                    });

                                                    cardContainer.startAnimation(animationFadeOut);


                                                } else {
                                                    // No groups remain: the timer stops before the
                                                    // question screen is requested, so no further tick
                                                    // can run prepareAnswerRound again.
                                                    finished = true;
                                                    slideTimer.cancel();
                                                    prepareAnswerRound();
                                                }

                                            } else {
                                                progressBar.setProgress(elapsedTicks);
                                            }

                                        } else {
                                                try {
                                                    cancel();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                return;
                                        }

                                    } catch (Throwable t) {
                                        Logger.reportException(t, "startTimerSlidePictures() Level95Fragment", true);
                                    }

                                }
                            });

                }
            }, 250, tickMillis);
        } catch (Throwable t) {
            Logger.logException(t, "startTimerSlidePictures in Level95Fragment");
        }

    }
    /**
     * Picks the card to ask about evenly among all five, so a card with count 0 can be chosen.
     * "drawableid" holds the index into cardDrawables, not the resource id.
     */
    private void prepareAnswerRound() {
        int random =randomIndex(0,  cardDrawables.size() - 1);
        answerDrawable = cardDrawables.get(random);
        correctCount = cardCounts.get(answerDrawable);
        Bundle bundle = new Bundle();
        bundle.putInt("drawableid", random);
        bundle.putInt("counts", correctCount);
        bundle.putString("round", String.format(getString(R.string.round_of_format), currentRound, totalRounds));
        launchAskScreen(bundle);
    }

    /**
     * Pausing fails the level: the failure screen says this level cannot be paused.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());

    }

    /**
     * Returns a value from min to max inclusive; randomIndex(0, 4) calls nextInt(5) and yields 0
     * to 4.
     */
    public int randomIndex(int min, int max){
        int range = (max - min) + 1;
        return indexRandom.nextInt(range) + min;
    }

    /**
     * Reads the player's answer from the fragment arguments. A missing "counts" defaults to -1 and
     * is treated as time running out; correctCount is never negative, so -1 cannot match the first
     * branch. A correct answer stores "time" for the round, then either computes stars after the
     * last round or starts the next one.
     */
    @Override
    public void onHostAttached() {
        Bundle extras = getArguments();
        try {

            int selectedCount = extras.getInt("counts", -1);
            if (selectedCount == correctCount) {
                int seconds = extras.getInt("time");
                roundScores.put(currentRound, seconds);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else if (selectedCount == -1) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), String.format(getString(R.string.correct_answer_was), correctCount), getRoundText());

            } else {
                callback.showFailed(getString(R.string.you_failed_upper), String.format(getString(R.string.correct_answer_your_answer_format), correctCount, selectedCount), "", getRoundText());

            }

        } catch (Throwable t) {
           Logger.logException(t, "Exception in extraMethod in Level9Fragmet");
        }

    }

    @Override
    public void calculateStars() {
        // Needs scores for rounds 1, 2 and 3. Each value is multiplied by tickMillis, so it counts
        // as ticks. Example: 500 ticks × 20 = 10000 ms, which is under 12000 (0.4 × 30000) but not
        // under 9000, so 4 stars.
        double totalTime = roundScores.get(1) + roundScores.get(2)  + roundScores.get(3);

        totalTime = totalTime * tickMillis;
        double timeLimit = 1000 * 30;
        if (totalTime < 0.3 * timeLimit) {
            starCount = 5;
        } else if (totalTime < 0.4 * timeLimit)  {
            starCount = 4;
        } else if (totalTime < 0.5 * timeLimit) {
            starCount = 3;
        }  else if (totalTime < 0.7 * timeLimit) {
            starCount = 2;
        } else {
            starCount = 1;
        }


    }

    /**
     * 5 stars gives the great-memory message, 4 stars gives the good-memory message plus the
     * be-faster hint, and fewer stars give only the hint.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_memory);
        } else if (starCount == 4) {
            return getString(R.string.you_have_a_good_memory) + ". " + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }

    }

    /**
     * prepareRound increments currentRound, so decrementing here replays the same round, and
     * setting it to 0 restarts from round 1.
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

        } catch (Throwable t) {
            Log.w("me2", "button_back_clicked :\n" + t.getMessage());
        }
    }

    /**
     * The intro message is shown here; the card timer starts only when nextRound runs.
     */
    @Override
    public void startRound() {
        prepareRound();


        callback.showMessage(
                headerText,
                ruleText,
                tapToContinueText,
                roundText,
                delay);
    }

    @Override
    public void nextRound() {
        startSlideTimer();

    }



    /**
     * 145 ticks per round is 2900 ms, and three such rounds total 8700 ms, under the 9000 ms
     * five-star limit.
     */
    @Override
    public void passRoundWithMaximum() {
        if (roundScores != null) {
            roundScores.put(currentRound, 145);
        }
    }

    /**
     * Cancels the timer and drops references. roundEnded is set so a tick still in flight stops at
     * its next group boundary.
     */
    @Override
    public void onRelease() {

        releaseViews();
        callback = null;
        roundEnded = true;
        cardDrawables = null;
        cardSequence = null;
        cardCounts = null;
        indexRandom = null;
        try {
            if (slideTimer != null) {
                slideTimer.cancel();
            }
        } catch (Throwable t) {

        }
        slideTimer = null;
    }

    /**
     * Cancelling here keeps the timer from firing while the level is stopped.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (slideTimer != null) {
            slideTimer.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // View, scores and level settings are built only on the first call; later calls reuse
        // rootView but still apply the arguments through handleExtra.
        if (rootView == null) {
            initScores();
            levelNumber = 292;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level95, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The progress bar is reset only when the level is not marked stopped.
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
