/*
 * Runs a three-round memory level: a grid of picture cards is shown with numbers, then reshuffled
 * without numbers, and the player must tap the pictures in their numbered order before a
 * tick-based timer runs out. startRound loads the round's images and grid size and shows the intro
 * message, while nextRound builds the grid, numbers the shuffled cards and starts the memorising
 * timer. When that timer expires or the player taps, showSecondQuestion slides the grid out and
 * back in with the images reshuffled, and restarts the timer with the answer-time limit. onClick
 * checks each tap against cardImageResIds, whose shuffled order is the answer key; the elapsed
 * ticks of each finished round feed calculateStars, while a wrong tap or a timeout ends in the
 * failed screen.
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
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class CardMemoryFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Images for the current round; after shuffleCardsWithNumbers its order is the answer key, so
     * index k holds the picture that must be tapped in position k+1.
     */
    private final List<Integer> cardImageResIds;
    private LinearLayout cardContainer;
    private int rows;
    private int columns;

    /**
     * True during the memorising phase; the timer and onClick read it to decide whether the next
     * event moves on to the answer phase.
     */
    private boolean showingFirstPrompt;
    /**
     * Blocks card taps while the grid slides out and back in between the two phases.
     */
    private boolean acceptingTaps;
    /**
     * Set when the answer timer expires, so that showFailedScreen picks the time-up texts instead
     * of the wrong-image texts.
     */
    private boolean timeUp;

    private TextView promptView;
    private Timer timer;

    /**
     * Answer-phase limits in timer ticks, computed by integer division by tickInterval; they also
     * set the star cut-offs and the scores stored by passRoundWithMaximum.
     */
    private final int timeLimitRound1 = 13000 / tickInterval;
    private final int timeLimitRound2 = 14500 / tickInterval;
    private final int timeLimitRound3 = 16500 / tickInterval;

    /**
     * Becomes true only after the wrong-tap bounce finishes; until then, taps on an ended round
     * are ignored instead of opening the failed screen.
     */
    private boolean failureReady;

    private ArrayList<SquareImageView> cardImages;
    private ArrayList<FrameLayout> cardLayouts;
    private ArrayList<TextView> cardLabels;

    /**
     * Count of correct taps so far in the answer phase, which is also the index of the next
     * expected image in cardImageResIds.
     */
    private int matchedCount;
    /**
     * Memorising time of the current round; loadRoundRules converts it to ticks in maxTime.
     */
    private long roundTimeMillis;

    public CardMemoryFragment() {
        cardImageResIds = new ArrayList<>();
    }

    /**
     * Rebuilds rows x columns cards as weighted rows inside the vertical container, so every card
     * gets an equal share of width and height. Cards are added row by row, so a list index is row
     * * columns + column. Each card FrameLayout holds the image at child 0 and the number label at
     * child 1, which is the layout onClick reads. cardLabels is reused from bindViews rather than
     * recreated, so bindViews must have run first.
     */
    private void buildGrid() {
        // Drops the previous round's views and list entries so that the index-based lookups in the
        // shuffle methods line up with the new grid.
        cardContainer.removeAllViews();
        if (cardLayouts != null) {
            cardLayouts.clear();
            cardImages.clear();
            cardLabels.clear();
        }
        cardImages = new ArrayList<>(rows * columns);
        cardLayouts = new ArrayList<>(rows * columns);
        int CARD_MARGIN = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        for (int i = 0; i < rows; i++) {
            LinearLayout tableRow = new LinearLayout(activity);
            tableRow.setClickable(false);
            tableRow.setOrientation(LinearLayout.HORIZONTAL);
            int rowHeight = LinearLayout.LayoutParams.MATCH_PARENT;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight);
            params.weight = 1;
            tableRow.setLayoutParams(params);
            for (int j = 0; j < columns; j++) {
                FrameLayout cardLayout = new FrameLayout(activity);
                SquareImageView iv = new SquareImageView(activity);
                iv.setClickable(false);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageParams.gravity = Gravity.CENTER;
                iv.setLayoutParams(imageParams);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(CARD_MARGIN, CARD_MARGIN, CARD_MARGIN, CARD_MARGIN);
                layoutParams.gravity = Gravity.CENTER;
                cardLayout.setLayoutParams(layoutParams);
                cardLayout.addView(iv);
                // The card frame receives the taps; the image and the row are non-clickable, so
                // their touches do not stop at them.
                cardLayout.setOnClickListener(this);
                TextView numberLabel = new AppCompatTextView(activity);
                numberLabel.setTypeface(AppPreferences.font);
                numberLabel.setTextColor(AppUtils.ColorUtils.black);
                numberLabel.setShadowLayer(3.0f, 3.0f, 3.0f, AppUtils.ColorUtils.white);
                // The label size is given as 30 dp converted to pixels, so it scales with screen
                // density.
                numberLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.ViewUtils.dpToPx(30.0f));
                numberLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                labelParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                numberLabel.setLayoutParams(labelParams);
                cardLayout.addView(numberLabel);
                cardLabels.add(numberLabel);
                cardImages.add(iv);
                tableRow.addView(cardLayout);
                cardLayouts.add(cardLayout);
            }
            cardContainer.addView(tableRow);
        }
    }

    /**
     * Slides a view in from one parent width to the right back to its place over 250 ms, easing
     * out; fillAfter keeps it in the end position.
     */
    public Animation createSlideInAnimation() {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * One-time setup for the inflated root view; it also initializes inherited fields such as
     * roundScores, random and the message delay used by startRound.
     */
    private void bindViews() {
        wrongView = rootView.findViewById(R.id.viewWrong);
        cardLabels = new ArrayList<>();
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;
        random = new Random();
        // Background taps also reach onClick, which lets the player end the memorising phase by
        // tapping anywhere.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        cardContainer = rootView.findViewById(R.id.second_layout);
        cardContainer.setOrientation(LinearLayout.VERTICAL);
        cardContainer.setClickable(false);
        promptView = rootView.findViewById(R.id.text_view_up);
        AppUtils.TextViewUtils.applyAppTypeface(promptView);
    }

    private boolean isShowingFirstPrompt() {
        return showingFirstPrompt;
    }

    /**
     * Advances currentRound and loads that round's images and grid: 4 images on 2x2, 6 on 3x2 and
     * 9 on 3x3. The image count has to equal rows * columns, because the shuffle methods read one
     * image for each card index. Errors are logged rather than thrown.
     */
    private void loadRoundRules() {
        try {
            currentRound++;
            timeUp = false;
            acceptingTaps = false;
            ruleText = getString(R.string.level109_rule);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            cardImageResIds.clear();
            if (currentRound == 1) {
                cardImageResIds.add(R.drawable.ic_smiley_card_1);
                cardImageResIds.add(R.drawable.ic_smiley_card_2);
                cardImageResIds.add(R.drawable.ic_smiley_card_3);
                cardImageResIds.add(R.drawable.ic_smiley_card_4);
                rows = 2;
                columns = 2;
                headerText = getLevelTitle();
                roundTimeMillis = 5000;
            } else if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                cardImageResIds.add(R.drawable.ic_smiley_card_5);
                cardImageResIds.add(R.drawable.ic_smiley_card_6);
                cardImageResIds.add(R.drawable.ic_smiley_card_17);
                cardImageResIds.add(R.drawable.ic_smiley_card_8);
                cardImageResIds.add(R.drawable.ic_smiley_card_9);
                cardImageResIds.add(R.drawable.ic_smiley_card_10);
                rows = 3;
                columns = 2;
                roundTimeMillis = 13000;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                cardImageResIds.add(R.drawable.ic_smiley_card_11);
                cardImageResIds.add(R.drawable.ic_smiley_card_12);
                cardImageResIds.add(R.drawable.ic_smiley_card_13);
                cardImageResIds.add(R.drawable.ic_smiley_card_14);
                cardImageResIds.add(R.drawable.ic_smiley_card_15);
                cardImageResIds.add(R.drawable.ic_smiley_card_16);
                cardImageResIds.add(R.drawable.ic_smiley_card_17);
                cardImageResIds.add(R.drawable.ic_smiley_card_18);
                cardImageResIds.add(R.drawable.ic_smiley_card_19);
                rows = 3;
                columns = 3;
                roundTimeMillis = 19000;
            }
            roundText = getRoundText();
            // Clears any flag left by an earlier wrong tap, so that a tap in the new round is not
            // read as a request for the failed screen.
            failureReady = false;
            wrongView.setVisibility(View.INVISIBLE);
            // memorising time expressed in timer ticks
            maxTime = (int) roundTimeMillis / tickInterval;
        } catch (Throwable e) {
            Logger.logException(e, "Level91 nextRules()");
        }
    }

    /**
     * Slides a view out by one parent width to the left over 200 ms, speeding up; fillAfter keeps
     * it off-screen until the slide-in replaces the animation.
     */
    private Animation createSlideOutAnimation() {
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, -1f,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Shuffles the shared list itself, so card i shows image i and gets label i+1, and the
     * shuffled list then doubles as the order the player must reproduce. If images A,B,C,D shuffle
     * to C,A,D,B, card 1 shows C labelled 1, and C must be tapped first.
     */
    private void shuffleCardsWithNumbers() {
        Collections.shuffle(cardImageResIds);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(cardImageResIds.get(i));
            TextView label = cardLabels.get(i);
            label.setText("" + (i + 1));
        }
    }

    /**
     * Shuffles a copy, so the answer key in cardImageResIds keeps its order, and blanks every
     * label for the answer phase.
     */
    private void shuffleCardImagesOnly() {
        List<Integer> shuffled = new ArrayList<>();
        shuffled.addAll(cardImageResIds);
        Collections.shuffle(shuffled);
        for (int i = 0; i < cardImages.size(); i++) {
            cardImages.get(i).setImageResource(shuffled.get(i));
            cardLabels.get(i).setText("");
        }
    }

    /**
     * Does nothing once the fragment is detached; tapToContinueText is set to null so the failed
     * message carries no tap hint.
     */
    private void showFailedScreen() {
        try {
            if (getActivity() != null && isAdded()) {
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
        } catch (Throwable e) {
            Logger.logException(e, "Level109Fragment setFailedScreen");
        }
    }

    /**
     * Starts the memorising phase; the timer counts up to maxTime, which loadRoundRules set to the
     * memorising time in ticks.
     */
    private void showFirstQuestion() {
        acceptingTaps = true;
        showingFirstPrompt = true;
        cardContainer.setVisibility(View.VISIBLE);
        promptView.setText(getString(R.string.level109_ask_first));
        startTimer(0);
    }

    /**
     * Switches to the answer phase. Taps are blocked and the memorising timer is stopped first,
     * and maxTime is set to the round's answer limit before the slide-out starts. The images are
     * reshuffled only when the slide-out ends, so the player never sees them move. The grid then
     * slides back in while the timer restarts from zero and taps are accepted again.
     */
    private void showSecondQuestion() {
        acceptingTaps = false;
        timer.cancel();
        // Any round other than 1 or 2 uses the round-3 limit.
        if (currentRound == 1) {
            maxTime = timeLimitRound1;
        } else if (currentRound == 2) {
            maxTime = timeLimitRound2;
        } else {
            maxTime = timeLimitRound3;
        }
        Animation container_anim = createSlideOutAnimation();
        container_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Reshuffles while the grid is off-screen.
                shuffleCardImagesOnly();
                promptView.setText(getString(R.string.level109_ask_second));
                promptView.startAnimation(createSlideInAnimation());
                Animation anim = createSlideInAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {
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
                cardContainer.startAnimation(anim);
                // From here on, an expiring timer counts as a timeout failure instead of a phase
                // switch.
                showingFirstPrompt = false;
                startTimer(0);
                acceptingTaps = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        cardContainer.startAnimation(container_anim);
        promptView.startAnimation(createSlideOutAnimation());
    }

    /**
     * Counts ticks from initTicks every tickInterval ms on a java.util.Timer thread, starting with
     * no delay, and moves the progress bar toward maxTime. Any earlier timer is cancelled first,
     * so only one counts at a time. When the count reaches maxTime, it posts to the UI thread.
     * That post starts the answer phase if the player is still memorising; otherwise it sets
     * timeUp and shows the failed screen.
     */
    private void startTimer(int initTicks) {
        this.elapsedTicks = initTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // Stops ticking once the round has ended or the level is stopped, for example
                    // after the last correct tap or a wrong one.
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    elapsedTicks++;
                    progressBar.setProgress(elapsedTicks);
                    // With maxTime 50, the task cancels itself on its 50th tick, which is about 50
                    // * tickInterval ms after start.
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // roundEnded is checked again on the UI thread, because a
                                        // tap may end the round after the runnable was posted.
                                        if (!roundEnded) {
                                            if (isShowingFirstPrompt()) {
                                                showSecondQuestion();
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
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level109Fragment");
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Ends the round and reveals the original number on each card: each label becomes the position
     * of its card's image in the answer key, plus one. With the answer key C,A,D,B, the card now
     * showing A is labelled 2.
     */
    private void showWrongTapAnimation() {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            wrongView.bringToFront();
            for (int i = 0; i < cardImages.size(); i++) {
                SquareImageView cardImage = cardImages.get(i);
                TextView label = cardLabels.get(i);
                label.setText("" + (cardImageResIds.indexOf(cardImage.getBackgroundImageRes()) + 1));
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) return;
                        // failureReady is set only after the tap hint is posted, so the player's
                        // next tap makes onClick open the failed screen.
                        postTapToContinue(0L);
                        if (getActivity() == null) {
                            failureReady = false;
                            return;
                        }
                        failureReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Pausing is not allowed in this level, so a blocked pause is reported as a failure together
     * with the round text.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(net.selvovex.mind.skillz.R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Adds the answer ticks of all three rounds and compares the total with the sum of the answer
     * limits: under 60% gives 5 stars, under 70% gives 4, under 80% gives 3, under 92% gives 2,
     * and anything else gives 1. With limits totalling 440 ticks the cut-offs are 264, 308, 352
     * and 404.8, so a total of 300 gives 4 stars.
     */
    @Override
    public void calculateStars() {
        int limit = timeLimitRound1 + timeLimitRound2 + timeLimitRound3;
        int sum = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (sum < limit * 0.6) starCount = 5;
        else if (sum < limit * 0.7) starCount = 4;
        else if (sum < limit * 0.8) starCount = 3;
        else if (sum < limit * 0.92) starCount = 2;
    }

    @Override
    public String getExtraMessage() {
        // Five stars get the praise string; any lower count gets the speed hint from
        // getBeFasterMessage.
        return (starCount == 5) ? getString(R.string.you_have_good_eye) : getBeFasterMessage();
    }

    /**
     * loadRoundRules increments currentRound, so decrementing it first replays the same round on a
     * retry, while resetting it to 0 starts again at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Loads the next round's rules and shows its intro message for delay ms; the grid is built by
     * nextRound, not here.
     */
    @Override
    public void startRound() {
        loadRoundRules();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Resets the per-round tap state, rebuilds the grid for the new size and deals the numbered
     * cards before the memorising timer starts. buildGrid must come before the shuffle, which
     * fills the new card lists by index.
     */
    @Override
    public void nextRound() {
        try {
            showingFirstPrompt = true;
            roundEnded = false;
            matchedCount = 0;
            buildGrid();
            shuffleCardsWithNumbers();
            showFirstQuestion();
        } catch (Throwable t) {
            Logger.reportException(t, "nextRound Level109Fragment", true);
        }
    }

    /**
     * Stores 59% of the round's answer limit, truncated, as that round's score. This is just under
     * the 60% cut-off in calculateStars, so rounds passed this way still give 5 stars together. A
     * limit of 130 ticks stores 76.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (timeLimitRound1 * 0.59));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (timeLimitRound2 * 0.59));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (timeLimitRound3 * 0.59));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level109Fragment");
        }
    }

    /**
     * Clears the callback and marks the round ended, so a timer task still running also cancels
     * itself on its next tick, besides the direct cancel below.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (cardImages != null) {
            cardImages.clear();
            cardImages = null;
        }
        if (timer != null) timer.cancel();
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) timer.cancel();
        UiHandler.cancelAll();
    }

    /**
     * Handles taps in three modes. After the round ends, a tap opens the failed screen only once
     * the wrong-tap animation has set failureReady. During memorising, any tap, on a card or on
     * the background, moves to the answer phase. During answering, a card is correct when its
     * image equals the key entry at matchedCount. The tile then shows the next number. The last
     * correct tap stores the elapsed ticks as the round score and either starts the next round or
     * shows the success screen with the stars.
     */
    @Override
    public void onClick(View sender) {
        try {
            if (roundEnded) {
                if (failureReady) {
                    showFailedScreen();
                }
                return;
            }
            if (isShowingFirstPrompt()) {
                UiHandler.cancelAll();
                if (isAdded() && !isStopped && getActivity() != null && !roundEnded) {
                    showSecondQuestion();
                }
                return;
            }
            // In the answer phase, background taps and taps during the phase-switch animation are
            // ignored.
            if (!(sender instanceof FrameLayout) || !acceptingTaps) return;
            FrameLayout tile = (FrameLayout) sender;
            // Relies on the child order from buildGrid: the image at index 0 and the label at
            // index 1.
            SquareImageView iv = (SquareImageView) tile.getChildAt(0);
            if (iv.getBackgroundImageRes() == cardImageResIds.get(matchedCount)) {
                TextView label = (TextView) tile.getChildAt(1);
                matchedCount++;
                label.setText(String.valueOf(matchedCount));
                if (matchedCount != cardImages.size()) return;
                roundEnded = true;
                timer.cancel();
                // The score is the answer time in ticks, so a lower value means a faster round and
                // more stars.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound != totalRounds) startRound();
                else {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                }
            } else {
                showWrongTapAnimation();
            }
        } catch (Throwable t) {
            Logger.logException(t, "onClick Level109Fragment");
        }
    }

    /**
     * Inflates and initializes only on the first call; a reused root view keeps its state, while
     * the progress bar is reset and the arguments are handled again on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 140;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level140, container, false);
            bindViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
