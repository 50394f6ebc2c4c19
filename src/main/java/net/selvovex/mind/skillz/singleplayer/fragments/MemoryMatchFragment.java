/*
 * Runs a three-round memory game. Each card first shows an image with its place number, and the
 * player must then tap the same images in that order after they are reshuffled and the numbers are
 * hidden. Play passes through these steps: prepareRules sets the round's images and grid size, and
 * startRound shows the rules. nextRound builds and numbers the grid, then showQuestion starts the
 * memorize timer. When that timer runs out or the player taps, beginQuestionPhase slides the cards
 * out, reshuffles them and times the answers. The field cardImages, in its shuffled order, is the
 * answer key that onClick and showWrongAnimation both read. Each round's score is the number of
 * ticks used, and calculateStars gives more stars for fewer ticks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

public class MemoryMatchFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Answer-phase limits in timer ticks for rounds 1, 2 and 3. They also serve as the per-round
     * maxima that calculateStars and passRoundWithMaximum scale against.
     */
    private final int easyTimeLimit = 13_000 / tickInterval;
    private final int mediumTimeLimit = 14_500 / tickInterval;
    private final int hardTimeLimit = 16_500 / tickInterval;

    /**
     * Gates card taps in onClick. It is false while cards slide or before a phase's timer starts,
     * so taps made during animations are ignored.
     */
    private boolean acceptingTaps;
    /**
     * True during the memorize phase. While it is set, a tap anywhere or the timer running out
     * moves on to the answer phase instead of checking a card.
     */
    private boolean inQuestionPhase;
    /**
     * Number of cards tapped correctly so far. It is also the index in cardImages of the next
     * image the player must tap.
     */
    private int matchedCount;
    /**
     * Chooses the failure text in showFailedScreen: time up versus a wrong tap. prepareRules
     * resets it each round.
     */
    private boolean timeUp;

    private TextView questionView;

    private int rows;
    private int columns;

    /**
     * Memorize-phase length for the current round. prepareRules turns it into ticks in maxTime.
     */
    private long roundTimeMs;

    private LinearLayout cardContainer;
    private ArrayList<SquareImageView> cardViews;
    private ArrayList<TextView> cardLabels;
    private ArrayList<FrameLayout> cardLayouts;
    /**
     * Answer key: after shuffleCards, entry k is the image that was labelled k+1. Its size must
     * equal rows * columns, or the index loops in shuffleCards and shuffleLabels go out of range.
     */
    private final List<Integer> cardImages = new ArrayList<>();
    private Timer timer;
    /**
     * Set only after the wrong-tap animation finishes with an activity present. It lets the next
     * tap open the failure screen, and prepareRules clears it.
     */
    private boolean canShowFailure;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated and bound only once and then reused. On later calls only the
        // progress bar is reset and the arguments are re-read.
        if (rootView == null) {
            initScores();
            levelNumber = 109;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level109, container, false);
            bindViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void bindViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        cardLabels = new ArrayList<>();
        // Holds one score per round, keyed by round number 1 to 3.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        // Delay handed to callback.showMessage in startRound.
        delay = 10000;
        random = new Random();
        // Taps on the background reach onClick. In the memorize phase this lets the player skip
        // ahead to the answer phase.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        cardContainer = rootView.findViewById(R.id.second_layout);
        cardContainer.setOrientation(LinearLayout.VERTICAL);
        cardContainer.setClickable(false);
        questionView = rootView.findViewById(R.id.text_view_up);
        TextViewUtils.applyAppTypeface(questionView);
    }

    private boolean isInQuestionPhase() {
        return inQuestionPhase;
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A paused attempt is treated as a failure, with a message saying this level cannot be
        // paused.
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // Scores are ticks used, so a lower total means more stars. For example, with totalMax
        // 440: under 264 gives 5, under 308 gives 4, under 352 gives 3, up to 404 gives 2, and
        // anything else gives 1.
        int totalMax = easyTimeLimit + mediumTimeLimit + hardTimeLimit;
        // Scores for rounds 1 to 3 must all be present, because SparseArray.get returns null for a
        // missing key and unboxing that null throws.
        int totalScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (totalScore < 0.6 * totalMax) {
            starCount = 5;
        } else if (totalScore < 0.7 * totalMax) {
            starCount = 4;
        } else if (totalScore < 0.8 * totalMax) {
            starCount = 3;
        } else if (totalScore < 0.92 * totalMax) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        return starCount == 5 ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    @Override
    public void restartRound(boolean tryAgain) {
        // prepareRules increments currentRound. Stepping back one therefore replays the same
        // round, and resetting to 0 restarts from round 1.
        try {
            if (tryAgain) {
                currentRound = currentRound - 1;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        prepareRules();
        // Shows the rules for the round that prepareRules just set up. nextRound is not called
        // here.
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    private void showQuestion() {
        acceptingTaps = true;
        inQuestionPhase = true;
        cardContainer.setVisibility(View.VISIBLE);
        questionView.setText(getString(R.string.level109_ask_first));
        // maxTime here is still the memorize length set by prepareRules, such as 5000 ms worth of
        // ticks in round 1. beginQuestionPhase overrides it later.
        startTimer(0);
    }

    private void beginQuestionPhase() {
        acceptingTaps = false;
        // timer is non-null here, because showQuestion always starts one before this phase can
        // begin.
        timer.cancel();
        if (currentRound == 1) {
            maxTime = easyTimeLimit;
        } else if (currentRound == 2) {
            maxTime = mediumTimeLimit;
        } else {
            maxTime = hardTimeLimit;
        }

        // Only the hide animation on the card container has a listener. Its end is what triggers
        // the reshuffle, so the cards change while they are off-screen.
        Animation hideAnimation = createHideAnimation();
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Gives the cards a new random image order and clears their numbers, while
                // cardImages keeps the answer order.
                shuffleLabels();
                questionView.setText(getString(R.string.level109_ask_second));
                // Slides the question text back in. The cards get their own show animation below.
                questionView.startAnimation(createShowAnimation());

                Animation showAnimation = createShowAnimation();
                showAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                cardContainer.startAnimation(showAnimation);
                // The flag is cleared and the timer restarted only once the cards are back. The
                // answer-phase clock starts from 0 with the round's limit as its maximum.
                inQuestionPhase = false;
                startTimer(0);
                acceptingTaps = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        cardContainer.startAnimation(hideAnimation);
        questionView.startAnimation(createHideAnimation());
    }

    private Animation createHideAnimation() {
        // Slides the view left by one full parent width. setFillAfter keeps it off-screen until
        // the show animation replaces it.
        TranslateAnimation hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

        hideAnimation.setRepeatCount(0);
        hideAnimation.setDuration(200L);
        hideAnimation.setFillAfter(true);
        hideAnimation.setInterpolator(new AccelerateInterpolator());

        return hideAnimation;
    }

    private Animation createShowAnimation() {
        // Starts one parent width to the right and glides back to the view's own position over 250
        // ms.
        TranslateAnimation showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);

        showAnimation.setDuration(250L);
        showAnimation.setInterpolator(new DecelerateInterpolator());
        showAnimation.setFillAfter(true);

        return showAnimation;
    }

    private void addCardGrid() {
        // Rebuilds the grid from scratch each round. cardViews and cardLayouts are reallocated,
        // while cardLabels, created once in bindViews, is only cleared.
        cardContainer.removeAllViews();
        if (cardLayouts != null) {
            cardLayouts.clear();
            cardViews.clear();
            cardLabels.clear();
        }
        cardViews = new ArrayList<>(rows * columns);
        cardLayouts = new ArrayList<>(rows * columns);
        LinearLayout row;
        FrameLayout.LayoutParams params;

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity context = getActivity();
        // Cards are added in row-major order, so the list index of row i, column j is i * columns
        // + j. That is the order the numbers 1..n are given in.
        for (int i = 0; i < rows; i++) {
            row = new LinearLayout(context);
            row.setClickable(false);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1;
            row.setLayoutParams(rowParams);

            for (int j = 0; j < columns; j++) {
                FrameLayout frameLayout = new FrameLayout(context);
                SquareImageView imageView = new SquareImageView(context);
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                imageView.setLayoutParams(params);
                LinearLayout.LayoutParams cardLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cardLayoutParams.weight = 1;
                cardLayoutParams.setMargins(margin, margin, margin, margin);
                cardLayoutParams.gravity = Gravity.CENTER;
                frameLayout.setLayoutParams(cardLayoutParams);
                // The image must stay child 0 and the label child 1, because onClick reads them
                // back by these positions.
                frameLayout.addView(imageView);
                frameLayout.setOnClickListener(this);
                TextView label = new AppCompatTextView(context);
                label.setTypeface(AppPreferences.font);
                label.setTextColor(ColorUtils.white);
                label.setShadowLayer(3, 3, 3, ColorUtils.black);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.dpToPx(40));
                label.setGravity(Gravity.CENTER);
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                label.setLayoutParams(params);
                frameLayout.addView(label);
                cardLabels.add(label);
                cardViews.add(imageView);
                row.addView(frameLayout);
                cardLayouts.add(frameLayout);
            }
            cardContainer.addView(row);
        }
    }

    private void shuffleCards() {
        // Shuffles the answer key in place. Card k then shows cardImages[k] with the label k+1, so
        // the player memorizes the key in reading order.
        Collections.shuffle(cardImages);

        for (int index = 0; index < cardViews.size(); index++) {
            SquareImageView imageView = cardViews.get(index);
            imageView.setImageResource(cardImages.get(index));
            TextView textView = cardLabels.get(index);
            textView.setText("" + (index + 1));
        }
    }

    private void shuffleLabels() {
        // Shuffles a copy so that cardImages stays intact as the answer key. For example, with key
        // [pear, apple, wheel, watermelon], pear must still be tapped first wherever it now lands.
        List<Integer> shuffledNumbers = new ArrayList<>();
        shuffledNumbers.addAll(cardImages);
        Collections.shuffle(shuffledNumbers);

        for (int index = 0; index < cardViews.size(); index++) {
            SquareImageView imageView = cardViews.get(index);
            imageView.setImageResource(shuffledNumbers.get(index));
            TextView textView = cardLabels.get(index);
            textView.setText("");
        }
    }

    @Override
    public void nextRound() {
        try {
            // Resets the round state before the grid is built. The timer check in startTimer reads
            // roundEnded, so it must be false before showQuestion starts the timer.
            inQuestionPhase = true;
            roundEnded = false;
            matchedCount = 0;
            addCardGrid();
            shuffleCards();
            showQuestion();

        } catch (Throwable throwable) {
            Logger.reportException(throwable, "nextRound Level109Fragment", true);
        }
    }

    private void showFailedScreen() {
        try {
            if (getActivity() != null && isAdded()) {
                // Uses the time-up text when the answer timer ran out, and the wrong-image text
                // otherwise.
                if (timeUp) {
                    headerText = getString(R.string.time_is_up);
                    ruleText = "";
                } else {
                    headerText = getString(R.string.you_failed_upper);
                    ruleText = getString(R.string.you_tapped_wrong_image);
                }
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level109Fragment setFailedScreen");
        }
    }

    private void showWrongAnimation() {
        try {
            if (!isAdded()) {
                return;
            }

            // Setting roundEnded makes the timer task cancel itself on its next tick, and it
            // routes later taps to the failure branch of onClick.
            roundEnded = true;
            wrongView.bringToFront();

            // reveal the correct order number on every card
            for (int index = 0; index < cardViews.size(); index++) {
                SquareImageView cardImage = cardViews.get(index);
                TextView textView = cardLabels.get(index);
                // Each card's correct number is its image's position in cardImages plus one, so a
                // misplaced card shows where it belonged.
                int correctValue = cardImages.indexOf(cardImage.getBackgroundImageRes()) + 1;
                textView.setText(correctValue + "");
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // The failure screen opens on the player's next tap, through onClick,
                        // rather than straight away.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            canShowFailure = false;
                        } else {
                            canShowFailure = true;
                        }
                    } catch (Throwable throwable) {
                        Logger.logException(throwable, "Exception in " + "onAnimationEnd");
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception animating Wrong in Level1Fragment");
        }
    }

    private void startTimer(int startTime) {
        // Restarts the tick count and sizes the progress bar to the current maxTime. Any earlier
        // timer is cancelled so two tasks never tick at once.
        elapsedTicks = startTime;
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // Runs on the Timer's background thread, with a first tick immediately and then one every
        // tickInterval ms. Each tick adds 1 to elapsedTicks, so a round's score is the number of
        // ticks used.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    progressBar.setProgress(++elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                // State changes and view work are passed to the UI thread.
                                // roundEnded is checked again there, because a final tap may have
                                // ended the round in between.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!roundEnded) {
                                            // Running out of time in the memorize phase just moves
                                            // on to the answers. Running out in the answer phase
                                            // fails the round.
                                            if (isInQuestionPhase()) {
                                                beginQuestionPhase();
                                            } else {
                                                timeUp = true;
                                                showFailedScreen();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.logException(throwable, "startTimer Level109Fragment");
                }
            }
        }, 0, tickInterval);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    // 0.59 of each limit sits just under the 0.6 threshold in calculateStars. If
                    // every round is scored this way, the total always earns 5 stars.
                    roundScores.put(1, (int) (easyTimeLimit * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (mediumTimeLimit * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (hardTimeLimit * 0.59));
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in passRoundWithMaximum in Level109Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        // Clears callback and sets roundEnded so a late timer tick or tap does nothing further.
        callback = null;
        roundEnded = true;
        if (cardViews != null) {
            cardViews.clear();
            cardViews = null;
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        // Drops any pending UI-handler tasks, as well as stopping the timer, when the level stops.
        UiHandler.cancelAll();
    }

    @Override
    public void onClick(View view) {
        try {
            // After a wrong tap, a tap opens the failure screen only once the wrong animation has
            // finished. Taps after a completed round are ignored until nextRound clears
            // roundEnded.
            if (roundEnded) {
                if (canShowFailure) {
                    showFailedScreen();
                }
            } else if (inQuestionPhase) {
                // A tap during memorizing skips the rest of that phase. Pending UI tasks are
                // cancelled first.
                UiHandler.cancelAll();
                if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                    beginQuestionPhase();
                }
            } else if (view instanceof FrameLayout) {
                if (!acceptingTaps) {
                    return;
                }
                FrameLayout tappedLayout = (FrameLayout) view;
                SquareImageView cardImageView = (SquareImageView) tappedLayout.getChildAt(0);
                int cardImageResource = cardImageView.getBackgroundImageRes();

                // Compares the tapped card with the image expected next in the answer key. Every
                // round uses distinct images, so tapping an already matched card again also counts
                // as wrong.
                if (cardImageResource != cardImages.get(matchedCount)) {
                    showWrongAnimation();
                    return;
                }
                // correct!
                TextView textView = (TextView) tappedLayout.getChildAt(1);
                // The card shows the number it was tapped at, and matchedCount moves to the next
                // expected index.
                textView.setText(String.valueOf(++matchedCount));
                if (matchedCount == cardViews.size()) {
                    roundEnded = true;
                    timer.cancel();
                    // The score is the ticks used in the answer phase up to the final correct tap.
                    roundScores.put(currentRound, elapsedTicks);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getExtraMessage(), starCount);
                    } else {
                        // Goes to the next round's rules. prepareRules will increment currentRound
                        // again.
                        startRound();
                    }
                }
            }
        } catch (Throwable throwable) {
            Logger.logException(throwable, "onClick Level109Fragment");
        }
    }

    private void prepareRules() {
        try {
            // Increments currentRound first, so each branch below configures the round being
            // entered. restartRound relies on this increment.
            currentRound++;
            timeUp = false;
            acceptingTaps = false;

            ruleText = getString(R.string.level109_rule_numbers);
            tapToContinueText = getString(R.string.level33_tap_to_continue);

            cardImages.clear();

            if (currentRound == 1) {
                cardImages.add(R.drawable.apple);
                cardImages.add(R.drawable.ic_pear);
                cardImages.add(R.drawable.watermelon);
                cardImages.add(R.drawable.wheel);
                // A 2x2 grid fits the four images. Each round's rows * columns must equal the
                // number of images added.
                rows = 2;
                columns = 2;
                // level title
                headerText = getLevelTitle();
                roundTimeMs = 5000;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                cardImages.add(R.drawable.apple);
                cardImages.add(R.drawable.ic_pear);
                cardImages.add(R.drawable.watermelon);
                cardImages.add(R.drawable.wheel);
                cardImages.add(R.drawable.ic_car);
                cardImages.add(R.drawable.ic_carrot);
                rows = 3;
                columns = 2;
                roundTimeMs = 13_000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                cardImages.add(R.drawable.egg);
                cardImages.add(R.drawable.star_on);
                cardImages.add(R.drawable.strawberry);
                cardImages.add(R.drawable.ic_level96_r2_left);
                cardImages.add(R.drawable.ic_bulb_green);
                cardImages.add(R.drawable.bulb_off);
                cardImages.add(R.drawable.bulb_on);
                cardImages.add(R.drawable.balloon_orange_big);
                cardImages.add(R.drawable.ic_wrong);
                rows = 3;
                columns = 3;
                roundTimeMs = 19_000;
            }
            roundText = getRoundText();
            canShowFailure = false;
            wrongView.setVisibility(View.INVISIBLE);
            // Converts the memorize length into ticks for showQuestion's timer. For example,
            // 13_000 ms in round 2 divided by tickInterval gives that round's tick limit.
            maxTime = ((int) roundTimeMs) / tickInterval;
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Level91 nextRules()");
        }
    }

}
