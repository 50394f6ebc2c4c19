/*
 * Runs a four-round true-or-false quiz. Each card pairs a statement built from colour and shape
 * strings with a picture, and the player taps the true or the false card view before a per-round
 * tick timer runs out. initViews builds four card lists once, setupRound shuffles them and fills
 * cardsByIndex with keys 1..roundSize, startRound shows the rule message through the callback, and
 * nextRound starts the timer and the first card. onClick checks each answer against the current
 * card and either advances with animateToNextCard, finishes the round, or hands over to
 * showWrongAnimation. The background Timer and the click path share roundEnded, busy and
 * elapsedTicks to decide which of them ends a round, and after a wrong answer or timeout the next
 * accepted tap opens the failure screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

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
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class LevelFourFragment extends BaseLevelFragment implements View.OnClickListener {

    private TextView counterText;
    private TextView questionText;
    private ImageView cardImage;
    /**
     * Set on the UI thread when the timer expires so that showFailedScreen can pick the time-is-up
     * message; showFailedScreen clears it again after use.
     */
    private boolean timedOut;
    private TextView tapToContinueTextView;
    /**
     * Replaced on every startTimer call and cancelled on a finished round, a wrong answer or
     * onRelease; its task runs on the Timer's own thread, not the UI thread.
     */
    private Timer timer;

    /**
     * Source lists built once in initViews; setupRound shuffles them in place and copies cards by
     * list position into cardsByIndex, so their order changes from round to round.
     */
    private List<QuestionCard> roundOneCards;
    private List<QuestionCard> roundTwoCards;
    /**
     * Round three fills each key from one of these two lists by coin flip; round four also mixes
     * them with the first two lists.
     */
    private List<QuestionCard> roundThreeTrueCards;
    private List<QuestionCard> roundThreeFalseCards;

    /**
     * True while a card is sliding or before nextRound runs; onClick ignores taps while it is set,
     * which stops one answer from being counted twice during the animations.
     */
    private boolean busy;
    /**
     * Number of cards in the current round (9, 10, 11 or 15); onClick compares currentIndex with
     * it to detect the last card.
     */
    private int roundSize;
    /**
     * Becomes true only after the wrong-answer animation has finished, so a tap on an ended round
     * opens the failure screen only once the tap-to-continue prompt is showing.
     */
    private boolean tapToContinueReady;

    /**
     * Maps keys 1..roundSize to this round's cards; key 0 is never filled, because showNextCard
     * pre-increments currentIndex from 0.
     */
    private SparseArray<QuestionCard> cardsByIndex;
    /**
     * One-based key of the card on screen; it is 0 between setupRound and the first showNextCard.
     */
    private int currentIndex;
    private View cardLayout;

    /**
     * Per-round limits in timer ticks, computed as milliseconds divided by tickInterval with
     * integer division; with a tickInterval of 100, round one allows 340 ticks.
     */
    private final int roundOneTime = 34000 / tickInterval;
    private final int roundTwoTime = 41000 / tickInterval;
    private final int roundThreeTime = 52000 / tickInterval;
    private final int roundFourTime = 70000 / tickInterval;

    public LevelFourFragment() {
    }

    /**
     * Pausing counts as a loss: after the base handling, the callback shows the failure screen
     * with the cannot-be-paused message, the round text and the round that was being played.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailedScreen(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
    }

    /**
     * Compares the total ticks spent on all four rounds with the total of their limits; a lower
     * total earns more stars, and a total at or above 95% earns one star. With a tickInterval of
     * 100 the limits add up to 1970, so 1100 ticks give 5 stars (below 1182), 1600 give 3 stars
     * (below 1674.5) and 1900 give 1 star.
     */
    @Override
    public void calculateStars() {
        // This local sum hides the inherited maxTime field only inside this method; the field
        // still holds the current round's limit.
        int maxTime = roundOneTime + roundTwoTime + roundThreeTime + roundFourTime;
        // Slots 1 to 4 are filled by onClick when a round's last card is answered, or directly by
        // passRoundWithMaximum.
        int actualTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (actualTime < maxTime * 0.6) {
            starCount = 5;
        } else if (actualTime < maxTime * 0.75) {
            starCount = 4;
        } else if (actualTime < maxTime * 0.85) {
            starCount = 3;
        } else if (actualTime < maxTime * 0.95) {
            starCount = 2;
        }
    }

    /**
     * Five stars get the praise text alone, four stars get a milder praise followed by the
     * be-faster hint on a new line, and one to three stars get only the hint.
     */
    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_a_great_logic);
        } else if (starCount == 4) {
            return getString(R.string.you_have_a_good_logic) + "\n" + getBeFasterMessage();
        } else {
            return getBeFasterMessage();
        }
    }

    /**
     * setupRound always increments currentRound first, so stepping it back by one replays the same
     * round on a retry, while resetting it to 0 restarts from round one.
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
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the next round's cards and texts, then asks the callback to show the rule message;
     * play begins only when nextRound is called, and until then the busy flag set by setupRound
     * blocks answers.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Starts the tick timer from zero, shows card 1 and slides the card frame, question and
     * picture in from the right.
     */
    @Override
    public void nextRound() {
        try {
            startTimer(0);
            showNextCard();
            tapToContinueReady = false;
            cardLayout.startAnimation(createEnterAnimation());
            questionText.startAnimation(createEnterAnimation());
            cardImage.startAnimation(createEnterAnimation());
            busy = false;
        } catch (Throwable t) {
            Logger.reportException(t, "Exception in nextRound in Level40Fragment", true);
        }
    }

    /**
     * Stores 65% of the current round's limit, truncated to an int, as that round's score; any
     * round number other than 1 to 3 writes slot 4. If all four rounds are passed this way, the
     * total falls between 60% and 75% of the summed limits, which calculateStars turns into 4
     * stars.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (roundOneTime * 0.65));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (roundTwoTime * 0.65));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (roundThreeTime * 0.65));
                } else {
                    roundScores.put(4, (int) (roundFourTime * 0.65));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level4Fragment");
        }
    }

    /**
     * Marking the round ended makes a Timer task that is still running cancel itself on its next
     * tick, and the timer is cancelled here as well; errors during cancellation are ignored.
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
        } catch (Throwable t) {
        }
    }


    @Override
    public void onLevelStop() {
        super.onLevelStop();
    }

    /**
     * Takes the host as the callback only when it implements GameCallback and no callback is set
     * yet; the Activity overload further down applies the same rule.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.callback == null) {
            if (context instanceof GameCallback) {
                this.callback = (GameCallback) context;
            }
        }
    }

    /**
     * Handles taps on the true card, the false card and the root view. A card tap is correct when
     * it agrees with the current card's isCorrect flag. A correct tap on the last key ends the
     * round, any other correct tap slides to the next card, and a wrong tap stops the timer and
     * plays the wrong animation.
     */
    @Override
    public void onClick(View clickedView) {
        try {
            if (!isAdded()) {
                return;
            }
            // After a wrong answer or a timeout, a tap anywhere opens the failure screen, because
            // the root view also uses this listener, but only once the tap-to-continue prompt has
            // appeared.
            if (roundEnded) {
                if (tapToContinueReady) {
                    showFailedScreen();
                }
                return;
            }
            if (busy) {
                return;
            }
            // Set before the answer is judged so that a second tap during the slide is ignored;
            // animateToNextCard clears it once the new card has slid in.
            busy = true;

            boolean lastResult;
            // The answer is judged against cardsByIndex.get(currentIndex), which is the card that
            // showNextCard last put on screen.
            if (clickedView.getId() == R.id.true_card_view) {
                QuestionCard questionCard = cardsByIndex.get(currentIndex);
                lastResult = questionCard.isCorrect;
            } else if (clickedView.getId() == R.id.false_card_view) {
                QuestionCard questionCard = cardsByIndex.get(currentIndex);
                lastResult = !questionCard.isCorrect;
            } else {
                // A tap on the root view during play is not an answer, so the lock is released
                // straight away.
                busy = false;
                return;
            }
            if (lastResult) {
                // currentIndex is one-based, so equality means the card just answered was the last
                // of the round, for example the 9th of 9 in round one.
                if (currentIndex == roundSize) {
                    roundEnded = true;
                    // Cancelled before the score is read so that the tick count stops changing;
                    // the smaller the recorded tick count, the better calculateStars rates the
                    // round.
                    timer.cancel();
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        // After the fourth round, stars are computed from all four recorded scores
                        // before the success screen receives them.
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        // startRound moves currentRound on, so the next round's rule message
                        // follows at once; setupRound keeps answers blocked until nextRound runs.
                        startRound();
                    }
                } else {
                    animateToNextCard();
                }
            } else {
                // Stopping the timer here keeps the timeout path from also playing the wrong
                // animation for the same round.
                timer.cancel();
                showWrongAnimation();
            }

        } catch (Throwable t) {
            Logger.logException(t, "onClick Level4Fragment");
        }
    }

    /**
     * The root view is built once and reused on later calls, so initScores, the card lists and the
     * click listeners are set up only the first time; the progress-bar reset and handleExtra run
     * on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 191;
            totalRounds = 4;

            rootView = inflater.inflate(R.layout.fragment_level4, container, false);
            // This listener on the root view serves the tap that follows a failure; during play,
            // onClick ignores it.
            rootView.setOnClickListener(this);
            initViews();
        }

        // Reset on every call so that a reused view starts with an empty time bar.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Looks up the views, connects both answer cards to onClick, and builds the 16 + 16 + 21 + 21
     * cards from localized colour and shape strings.
     */
    private void initViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        counterText = rootView.findViewById(R.id.currentItem_textView);
        AppUtils.TextViewUtils.applyAppTypeface(counterText);

        cardLayout = rootView.findViewById(R.id.linearLayout1);

        // Created here because setupRound fills this map and draws from random before any round
        // starts.
        cardsByIndex = new SparseArray<>();
        random = new Random();

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        questionText = (TextView) rootView.findViewById(R.id.text_textView);
        if (questionText != null) questionText.setTypeface(AppPreferences.font);
        cardImage = (ImageView) rootView.findViewById(R.id.imageView);

        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null)
            tapToContinueTextView.setTypeface(AppPreferences.font);

        // Only these two views produce answers; which one counts as correct depends on the card's
        // isCorrect flag.
        rootView.findViewById(R.id.false_card_view).setOnClickListener(this);
        rootView.findViewById(R.id.true_card_view).setOnClickListener(this);

        String red_square = getString(R.string.level4_red_square);
        String black_square = getString(R.string.level4_black_square);
        String blue_square = getString(R.string.level4_blue_square);
        String brown_square = getString(R.string.level4_brown_square);
        String green_square = getString(R.string.level4_green_square);
        String orange_square = getString(R.string.level4_orange_square);
        String purple_square = getString(R.string.level4_purple_square);
        String red_circle = getString(R.string.level4_red_circle);
        String black_circle = getString(R.string.level4_black_circle);
        String blue_circle = getString(R.string.level4_blue_circle);
        String brown_circle = getString(R.string.level4_brown_circle);
        String green_circle = getString(R.string.level4_green_circle);
        String orange_circle = getString(R.string.level4_orange_circle);
        String purple_circle = getString(R.string.level4_purple_circle);
        String circle = getString(R.string.level4_circle);
        String square = getString(R.string.level4_square);

        // The third constructor argument decides which view is the right answer: true means the
        // true card view, false means the false card view.
        roundOneCards = new ArrayList<>();
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), red_circle, circle), R.drawable.level40_circle_red, false));// 1
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), red_square, square), R.drawable.level40_circle_red, false));// 2

        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), blue_circle, circle), R.drawable.level40_circle_blue, false));// 3
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), blue_circle, circle), R.drawable.level40_circle_black, false));// 4

        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), green_square, square), R.drawable.level40_circle_green, true));// 5
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), green_circle, circle), R.drawable.level40_circle_green, true));// 6

        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), purple_circle, circle), R.drawable.level40_circle_purple, false));// 7
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), purple_square, square), R.drawable.level40_square_purple, true));// 8

        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), orange_circle, circle), R.drawable.level40_circle_orange, false));// 9
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), orange_circle, circle), R.drawable.level40_circle_orange, true));// 10

        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), brown_circle, circle), R.drawable.level40_circle_brown, false));// 11
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), brown_square, square), R.drawable.level40_circle_brown, false));// 12

        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), black_circle, circle), R.drawable.level40_circle_black, false));// 13
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), black_square, square), R.drawable.level40_square_black, true));// 14

        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), red_circle, circle), R.drawable.level40_circle_purple, true));// 15
        roundOneCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), blue_square, square), R.drawable.level40_circle_orange, false));// 16


        roundTwoCards = new ArrayList<>();
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), red_circle, circle), R.drawable.level40_square_red, true));// 1
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), red_square, square), R.drawable.level40_circle_red, false));// 2

        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), blue_circle, circle), R.drawable.level40_square_blue, true));// 3
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), blue_circle, circle), R.drawable.level40_square_blue, false));// 4

        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), green_square, square), R.drawable.level40_square_green, false));// 5
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), green_circle, circle), R.drawable.level40_circle_green, true));// 6

        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), purple_circle, circle), R.drawable.level40_square_purple, true));// 7
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), purple_square, square), R.drawable.level40_square_purple, true));// 8

        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), orange_circle, circle), R.drawable.level40_square_orange, true));// 9
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), orange_circle, circle), R.drawable.level40_circle_orange, true));// 10

        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), brown_circle, circle), R.drawable.level40_square_brown, true));// 11
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), brown_square, square), R.drawable.level40_square_brown, true));// 12

        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), black_circle, circle), R.drawable.level40_square_black, true));// 13
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), black_square, square), R.drawable.level40_square_black, true));// 14

        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape), red_circle, circle), R.drawable.level40_square_purple, true));// 15
        roundTwoCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape), blue_square, square), R.drawable.level40_square_orange, false));// 16


        // The or-templates take two colour-shape names, each followed by its shape name, so four
        // format arguments in all.
        roundThreeTrueCards = new ArrayList<>();
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), black_circle, circle, red_circle, circle), R.drawable.level40_circle_red, true));// 1
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), red_circle, circle, purple_circle, circle), R.drawable.level40_circle_purple, true));// 2
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), green_circle, circle, orange_circle, circle), R.drawable.level40_circle_green, true));// 3
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), blue_circle, circle, brown_circle, circle), R.drawable.level40_circle_blue, true));// 4
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), orange_circle, circle, red_circle, circle), R.drawable.level40_circle_red, true));// 5
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), black_circle, circle, red_circle, circle), R.drawable.level40_circle_blue, true));// 6
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), blue_circle, circle, orange_circle, circle), R.drawable.level40_square_blue, true));// 7
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), green_circle, circle, black_circle, circle), R.drawable.level40_square_green, true));// 8
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, blue_square, square), R.drawable.level40_circle_blue, true));// 9
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, orange_square, square), R.drawable.level40_circle_orange, true));// 10
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), orange_square, square, orange_square, square), R.drawable.level40_circle_orange, true));// 11
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, green_square, square), R.drawable.level40_circle_black, true));// 12
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, black_square, square), R.drawable.level40_circle_green, true));// 13
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), black_square, square, red_circle, circle), R.drawable.level40_circle_blue, true));// 14
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), blue_circle, circle, orange_square, square), R.drawable.level40_square_blue, true));// 15
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), green_circle, circle, black_square, square), R.drawable.level40_square_green, true));// 16
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_circle, circle, blue_square, square), R.drawable.level40_circle_blue, true));// 17
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_circle, circle, orange_square, square), R.drawable.level40_circle_orange, true));// 18
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), orange_square, square, orange_square, square), R.drawable.level40_square_orange, false));// 19
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_circle, circle, green_square, square), R.drawable.level40_circle_black, true));// 20
        roundThreeTrueCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_circle, circle, black_square, square), R.drawable.level40_circle_green, true));// 21


        // Every entry in this list is answered with the false card view; each key in round three
        // may draw from this list or from roundThreeTrueCards.
        roundThreeFalseCards = new ArrayList<>();
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), blue_circle, circle, red_circle, circle), R.drawable.level40_circle_black, false));// 1 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), red_circle, circle, purple_circle, circle), R.drawable.level40_circle_orange, false));// 2 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), green_circle, circle, orange_circle, circle), R.drawable.level40_circle_black, false));// 3 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), blue_circle, circle, brown_circle, circle), R.drawable.level40_circle_green, false));// 4 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_color_shape_or_color_shape), orange_circle, circle, red_circle, circle), R.drawable.level40_square_red, false));// 5 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), black_circle, circle, red_circle, circle), R.drawable.level40_circle_black, false));// 6 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), blue_circle, circle, orange_circle, circle), R.drawable.level40_circle_orange, false));// 7 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), green_circle, circle, black_circle, circle), R.drawable.level40_circle_green, false));// 8 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, blue_square, square), R.drawable.level40_square_brown, false));// 9 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, orange_square, square), R.drawable.level40_square_purple, false));// 10 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), orange_square, square, green_square, square), R.drawable.level40_square_green, false));// 11 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, green_square, square), R.drawable.level40_square_green, false));// 12 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, black_square, square), R.drawable.level40_square_black, false));// 13 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), black_circle, circle, red_square, square), R.drawable.level40_circle_black, false));// 14 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), blue_square, square, orange_circle, circle), R.drawable.level40_circle_orange, false));// 15 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), green_circle, circle, black_square, square), R.drawable.level40_circle_green, false));// 16 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_square, square, blue_circle, circle), R.drawable.level40_square_brown, false));// 17 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_square, square, orange_circle, circle), R.drawable.level40_square_purple, false));// 18 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), orange_circle, circle, green_square, square), R.drawable.level40_square_green, false));// 19 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), purple_circle, circle, green_square, square), R.drawable.level40_square_green, false));// 20 wrong
        roundThreeFalseCards.add(new QuestionCard(String.format(getString(R.string.level4_it_is_not_color_shape_or_color_shape), brown_circle, circle, black_square, square), R.drawable.level40_square_black, false));// 21 wrong

        // Dumps all four lists to the trace log once, in the order they were built and before any
        // shuffle.
        logQuestions();
    }

    /**
     * Advances currentIndex before the lookup, so the first call after setupRound shows key 1; the
     * counter then reads, for example, 1 \ 9 in round one, since the Java literal "\\" is a single
     * backslash.
     */
    private void showNextCard() {
        QuestionCard cardNext = cardsByIndex.get(++currentIndex);
        questionText.setText(cardNext.text);
        cardImage.setImageResource(cardNext.imageResId);

        counterText.setText(currentIndex + " \\ " + roundSize);
    }

    /**
     * Moves to the next round and rebuilds cardsByIndex from freshly shuffled lists. The list
     * helpers read list position i for key i, so positions 1..roundSize are used and position 0 of
     * each list is never shown.
     */
    private void setupRound() {
        currentRound++;
        currentIndex = 0;
        cardsByIndex.clear();
        tapToContinueTextView.setText("");

        if (currentRound == 1) {
            Collections.shuffle(roundOneCards);
            // Round one: 9 cards taken from the shuffled first list.
            roundSize = 9;
            headerText = getLevelTitle();
            ruleText = getString(R.string.level4_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundOneTime;

            // Keys run from 1 to roundSize inclusive, here 1 to 9.
            for (int i = 1; i < roundSize + 1; i++) {
                cardsByIndex.put(i, roundOneCard(i));
            }
        } else if (currentRound == 2) {
            Collections.shuffle(roundTwoCards);
            // Round two: 10 cards taken from the shuffled second list.
            roundSize = 10;

            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level4_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundTwoTime;
            for (int i = 1; i < roundSize + 1; i++) {
                cardsByIndex.put(i, roundTwoCard(i));
            }
        } else if (currentRound == 3) {
            // Only the first of the two round-three lists is shuffled here; the second keeps its
            // build order until round four shuffles it, so in round three a given key draws the
            // same card from that list each time.
            Collections.shuffle(roundThreeTrueCards);
            // Round three: 11 cards.
            roundSize = 11;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level4_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundThreeTime;

            for (int i = 1; i < roundSize + 1; i++) {
                // Each key independently takes the card at its own position from one of the two
                // round-three lists, with equal chance for each.
                if (random.nextBoolean()) {
                    cardsByIndex.put(i, roundThreeTrueCard(i));
                } else {
                    cardsByIndex.put(i, roundThreeFalseCard(i));
                }
            }

            // Two distinct keys in 1..6 (both ends inclusive) are then overwritten, one from each
            // list, each with the list position equal to its key.
            int trueKey = randomInt(1, 6);
            int falseKey = randomIntExcluding(1, 6, trueKey);

            // Because the two keys differ, the second put cannot undo the first, so round three
            // always holds at least one card from each list.
            cardsByIndex.put(trueKey, roundThreeTrueCard(trueKey));
            cardsByIndex.put(falseKey, roundThreeFalseCard(falseKey));

        } else {
            // Round four reshuffles all four lists and mixes them into 15 cards.
            Collections.shuffle(roundOneCards);
            Collections.shuffle(roundTwoCards);
            Collections.shuffle(roundThreeTrueCards);
            Collections.shuffle(roundThreeFalseCards);

            roundSize = 15;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level4_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            maxTime = roundFourTime;

            for (int i = 1; i < roundSize + 1; i++) {
                // nextInt(4) gives 0 to 3 and so picks one of the four lists with equal chance;
                // each key reads a different position, so no card can appear twice in the round.
                int round = random.nextInt(4);
                if (round == 0) {
                    cardsByIndex.put(i, roundThreeTrueCard(i));
                } else if (round == 1) {
                    cardsByIndex.put(i, roundThreeFalseCard(i));
                } else if (round == 2) {
                    cardsByIndex.put(i, roundOneCard(i));
                } else {
                    cardsByIndex.put(i, roundTwoCard(i));
                }
            }
        }
        roundText = getRoundText();
        // Blocks answers until nextRound starts the timer and releases the lock.
        busy = true;
        // Hides the marker left over from a failed attempt before the round starts.
        wrongView.setVisibility(View.INVISIBLE);
        tapToContinueReady = false;
    }

    /**
     * Slides a view in from one of its own widths to the right to its resting place over 250 ms,
     * slowing down at the end; fillAfter keeps the view at the end position.
     */
    private Animation createEnterAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Slides a view one of its own widths to the left over 200 ms, speeding up; fillAfter holds it
     * off-screen until an enter animation replaces it, which hides the swap of text and picture.
     */
    private Animation createSlideOutAnimation() {
        Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());

        return anim;
    }


    /**
     * Writes the four lists to the trace log as one JSON-like text, with one group per list; count
     * keeps running across all four groups and reaches 74 after the last card.
     */
    private void logQuestions() {
        Logger.logTrace("{");

        Logger.logTrace("\"1\" : [");
        int count = 0;
        for (int i = 0; i < roundOneCards.size(); i++) {
            QuestionCard questionCard = roundOneCards.get(i);
            count++;
            logCard(questionCard, count);
            // The first three groups close with "]," after their last card, while the fourth
            // group's bracket is written after its loop together with the closing brace.
            if (i != roundOneCards.size() - 1) {
                Logger.logTrace(",\n");
            } else {
                Logger.logTrace("],");
            }
        }

        Logger.logTrace("\"2\" : [");

        for (int j = 0; j < roundTwoCards.size(); j++) {
            QuestionCard questionCard = roundTwoCards.get(j);
            count++;
            logCard(questionCard, count);
            if (j != roundTwoCards.size() - 1) {
                Logger.logTrace(",\n");
            } else {
                Logger.logTrace("],");
            }
        }


        Logger.logTrace("\"round3True\" : [");
        for (int k = 0; k < roundThreeTrueCards.size(); k++) {
            QuestionCard questionCard = roundThreeTrueCards.get(k);
            count++;
            logCard(questionCard, count);
            if (k != roundThreeTrueCards.size() - 1) {
                Logger.logTrace(",\n");
            } else {
                Logger.logTrace("],");
            }
        }

        Logger.logTrace("\"round3False\" : [");

        for (int l = 0; l < roundThreeFalseCards.size(); l++) {
            QuestionCard questionCard = roundThreeFalseCards.get(l);
            count++;
            logCard(questionCard, count);
            if (l != roundThreeFalseCards.size() - 1) {
                Logger.logTrace(",\n");
            }
        }
        Logger.logTrace("]\n}");

    }

    /**
     * Writes one card as an object holding its text, the resource entry name of its picture, and
     * its flag as a quoted string.
     */
    private void logCard(QuestionCard questionCard, int count) {
        Logger.logTrace("{");
        Logger.logTrace(
                "\"question\": \"" + questionCard.text+"\",\n"
                        +"\"image\": \""+getResources().getResourceEntryName(questionCard.imageResId)+"\",\n"
                        +"\"corAnswer\": \""+questionCard.isCorrect+"\""
        );
        Logger.logTrace("}");
    }


    /**
     * Returns the card at zero-based list position i; callers pass the one-based key, so keys 1 to
     * 15 read positions 1 to 15 of this 16-card list.
     */
    private QuestionCard roundOneCard(int i) {
        return roundOneCards.get(i);
    }

    private QuestionCard roundTwoCard(int i) {
        return roundTwoCards.get(i);
    }

    /**
     * The round-three lists hold 21 cards, so the largest key used, 15 in round four, stays within
     * range.
     */
    private QuestionCard roundThreeFalseCard(int i) {
        return roundThreeFalseCards.get(i);
    }

    private QuestionCard roundThreeTrueCard(int i) {
        return roundThreeTrueCards.get(i);
    }

    /**
     * Holds one statement, its picture resource, and whether the statement is answered with the
     * true card view.
     */
    private class QuestionCard {
        private String text;
        private int imageResId;
        private boolean isCorrect;

        public QuestionCard(String string, int i, boolean isCorrect) {
            this.text = string;
            this.imageResId = i;
            this.isCorrect = isCorrect;
        }
    }

    /**
     * Returns a value from min to max with both ends included: for (1, 6), nextInt(6) gives 0 to
     * 5, and adding 1 gives 1 to 6.
     */
    private int randomInt(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Draws again by recursion until the value is not in excluded, so at least one value in the
     * range must lie outside excluded or the recursion never ends; for (1, 6) with one exclusion,
     * each draw succeeds with a chance of 5/6.
     */
    private int randomIntExcluding(int min, int max, int... excluded) {
        // This local named random hides the Random field inside this method only.
        int random = randomInt(min, max);
        for (int except : excluded) {
            if (random == except) {
                return randomIntExcluding(min, max, excluded);
            }
        }
        return random;
    }


    /**
     * Picks the time-is-up message when the timer ran out and the wrong-answer message otherwise,
     * then clears timedOut so that a later failure starts from the default.
     */
    private void showFailedScreen() {
        try {
            if (!isAdded()) {
                return;
            }

            if (timedOut) {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.time_is_up), "", getRoundText());
            } else {
                callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.level17_failed), "", getRoundText());
            }
            timedOut = false;
        } catch (Throwable t) {
            Logger.logException(t, "Level4Fragment setFailedScreen");
        }
    }

    /**
     * Slides the card frame, picture and question out together, but only the question's animation
     * has a listener. When it ends, the next card is loaded while the views are off-screen, and
     * all three slide back in; busy is cleared only when the question has finished sliding in, so
     * taps are ignored for about 200 + 250 = 450 ms.
     */
    private void animateToNextCard() {
        cardLayout.startAnimation(createSlideOutAnimation());
        cardImage.startAnimation(createSlideOutAnimation());

        Animation slideOutAnimation = createSlideOutAnimation();
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showNextCard();
                // The next card's text and picture are set while fillAfter still holds the views
                // off-screen.
                cardLayout.startAnimation(createEnterAnimation());
                cardImage.startAnimation(createEnterAnimation());

                Animation slideInAnimation = createEnterAnimation();
                slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        busy = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                questionText.startAnimation(slideInAnimation);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        questionText.startAnimation(slideOutAnimation);
    }

    /**
     * Starts a fresh Timer that adds one tick every tickInterval ms, beginning immediately, and
     * moves the progress bar. The task runs on the Timer's own thread, so the timeout is posted to
     * the UI thread before it touches the views.
     */
    private void startTimer(int ticks) {
        busy = false;
        roundEnded = false;
        elapsedTicks = ticks;
        progressBar.setMax(maxTime);
        // Any previous timer is cancelled first so that two tasks never count ticks for the same
        // round.
        if (timer != null) timer.cancel();
        timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Stops counting once an answer, a wrong tap or onRelease has ended the round,
                    // or once isStopped is set.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    // The pre-increment means the first run, at time 0, already reports 1 tick;
                    // with a maxTime of 340, the timeout branch runs on the 340th run.
                    progressBar.setProgress(++elapsedTicks);

                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Sets the maximum to 1, fills the bar and then empties it, so the bar
                            // is left blank once time has run out.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread because a correct last
                                        // answer may have ended the round between the tick and
                                        // this posted run.
                                        if (!roundEnded) {
                                            showWrongAnimation();
                                            // Set just after the animation starts; the failure tap
                                            // is accepted only after that animation ends, so
                                            // showFailedScreen still sees the flag.
                                            timedOut = true;
                                        }
                                    }
                                });
                            }

                        }
                    }
                } catch (Throwable throwable) {
                    Logger.logException(throwable, "Exception in startTimer");
                }
            }
        }, 0, tickInterval);

    }

    /**
     * Ends the round, raises the wrong marker above the cards and plays the inherited bounce on
     * it. When the bounce finishes, the tap-to-continue text drops in over 1500 ms, and taps are
     * accepted for the failure screen only if the fragment still has an activity.
     */
    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }

            // Set first so that the timer stops and onClick sends later taps down the ended-round
            // path, where they are ignored until tapToContinueReady is set.
            roundEnded = true;
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) {
                            return;
                        }

                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));

                        final AnimationHelper.AnimationBuilder animBuilder =
                                AnimationHelper.with(AnimationType.DropOut);

                        animBuilder.duration(1500L);

                        animBuilder.playOn(tapToContinueTextView);
                        // When the activity is gone, tapToContinueReady stays false, so a detached
                        // fragment never opens the failure screen.
                        if (getActivity() == null)
                            tapToContinueReady = false;
                        else
                            tapToContinueReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception in animatingWrong in Level4Fragment");
        }
    }

}
