/*
 * Runs a four-round odd-one-out level. A grid of framed image cards holds one image that appears
 * only once among pairs, and the player must tap that card before a per-round tick count runs out.
 * startRound sets the grid size, time limit and image list for the round, then asks the callback
 * to show the intro message. nextRound builds the grid, deals the images and starts a Timer that
 * advances the progress bar once per tickInterval. A correct tap stores the elapsed ticks as that
 * round's score, and after round four the scores become a star count; a wrong tap or a timeout
 * highlights cards, and a further tap opens the failure screen. The shared roundEnded flag stops
 * the timer task and switches onClick from judging taps to continuing after a failure.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level228Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Semi-transparent red and green painted behind a card's frame after a failure; the leading 99
     * byte of each string is the alpha channel.
     */
    private static final int wrongColor = Color.parseColor("#99F44336");
    private static final int correctColor = Color.parseColor("#998BC34A");

    private ArrayList<RImageView> cards;
    private boolean timeUp;
    /**
     * Round time limits are counted in timer ticks, not milliseconds: each is the round's length
     * in ms divided by tickInterval, truncated, so with a 100 ms tick round 1 allows 150 ticks and
     * round 4 allows 410.
     */
    private final int round1Duration = 15000/tickInterval;
    private final int round2Duration = 22500/tickInterval;
    private final int round3Duration = 31500/tickInterval;
    private final int round4Duration = 41000/tickInterval;
    private TextView textView;
    /**
     * Set only after the failure animation finishes, so a tap during the animation cannot jump
     * straight to the failure screen.
     */
    private boolean canContinue;
    private List<Integer> allImageResIds;
    private int columns;
    private int rows;
    private List<Integer> cardImageResIds;
    /**
     * The one unpaired image of this round; onClick and animateWrongTap compare each card's
     * getBackgroundImageRes() against it.
     */
    private int symbol;
    private Timer timer;

    /**
     * Ends the round and marks the failure: the target card's frame turns green and frames whose
     * card reports wrongImageRes turn red. The timeout path passes -1, which matches no image
     * resource id, so only the target is marked.
     */
    private void animateWrongTap(int wrongImageRes) {
        try {
            if(!isAdded()) return;
            // Set first so the timer task stops at its next tick and onClick treats later taps as
            // a request to continue.
            roundEnded = true;

            for(RImageView imageView : cards) {
                if(imageView.getBackgroundImageRes() == symbol) {
                    ((View) imageView.getParent()).setBackgroundColor(correctColor);
                } else if(imageView.getBackgroundImageRes() == wrongImageRes) {
                    ((View) imageView.getParent()).setBackgroundColor(wrongColor);
                }
            }
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded()) return;

                        textView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500L);
                        animationBuilder.playOn(textView);
                        // canContinue stays false if the fragment lost its activity, so the next
                        // tap cannot open the failure screen without one.
                        if (getActivity() == null) {
                            canContinue = false;
                            return;
                        }
                        canContinue = true;
                    } catch (Throwable e) {
                        Logger.logException(e, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable e) {
            Logger.logException(e, "Exception in animatingWrong in Level4Fragment");
        }
    }

    /**
     * Rebuilds the grid for the current rows and columns. Each cell is a clickable FrameLayout
     * holding a non-clickable RImageView, so taps land on the frame that onClick expects and that
     * animateWrongTap recolors.
     */
    private void buildGrid() {
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setClickable(false);
        parent.removeAllViews();
        if(cards != null) cards.clear();

        cards = new ArrayList<>(rows * columns);

        int padding = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        int margin = getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);

        Activity activity = getActivity();
        for(int i=0; i<rows; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Equal weights with MATCH_PARENT split the parent's height evenly among the rows; the
            // cells below split each row's width the same way.
            params.weight = 1;
            row.setLayoutParams(params);

            for (int j=0; j<columns; j++) {
                FrameLayout wrapper = new FrameLayout(activity);
                wrapper.setClickable(true);

                RImageView imageView = new RImageView(activity);
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

                params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(padding, padding, padding, padding);
                params.gravity = Gravity.CENTER;
                wrapper.setLayoutParams(params);

                wrapper.addView(imageView);
                wrapper.setOnClickListener(this);

                // cards matches grid order here; assignCardImages shuffles it later, which is how
                // images land at random cells.
                cards.add(imageView);
                row.addView(wrapper);
            }
            parent.addView(row);
        }
    }

    /**
     * Advances currentRound and sets the texts, grid size and time limit for that round. It also
     * rebuilds the image list from a fresh shuffle, so it must run before nextRound builds and
     * fills the grid.
     */
    private void prepareRound() {
        currentRound++;

        ruleText = getString(R.string.level86_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        cardImageResIds.clear();

        Collections.shuffle(allImageResIds);
        // Round 1 is a 3x3 grid; rounds 2 to 4 are 5x3 and differ only in their time limits.
        if(currentRound == 1) {
            rows = 3;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = round1Duration;
        } else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Duration;
            rows = 5;
            columns = 3;
        } else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Duration;
            rows = 5;
            columns = 3;
        } else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Duration;
            rows = 5;
            columns = 3;
        }

        // the first image appears once, every other one appears twice
        cardImageResIds.add(allImageResIds.get(0));
        // Half the cell count, rounded down, is the number of pairs. For example, 9 cells give 4
        // pairs plus the single image, and 15 give 7 pairs plus one. The list therefore fills the
        // grid exactly in every round and uses at most 8 of the 18 shuffled images.
        for (int i=0; i < rows * columns/2; i++) {
            cardImageResIds.add(allImageResIds.get(i + 1));
            cardImageResIds.add(allImageResIds.get(i + 1));
        }
        roundText = getRoundText();

        textView.setText(null);
        // Blocks continuing until a later failure animation finishes.
        canContinue = false;
    }

    /**
     * Shows the failure screen with a reason chosen by timeUp, then clears the flag so a later
     * wrong tap is not reported as a timeout.
     */
    private void showFailedScreen() {

        try {
            Activity activity = getActivity();
            if (activity == null || !isAdded()) return;

            headerText = getString(R.string.oops_try_again);
            if(timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level6_you_tapped_wrong_card);
            }

            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);

        } catch (Throwable e) {
            Logger.logException(e, "Level72Fragment setFailedScreen");
        }
    }

    /**
     * Runs once per root view. It fills the pool of 18 drawables the rounds draw from, looks up
     * the round's views, and creates the score map, the random source and the 10000 delay passed
     * to showMessage.
     */
    private void loadResources() {
        allImageResIds = new ArrayList<>();
        allImageResIds.add(R.drawable.level209_r1_i1_1);
        allImageResIds.add(R.drawable.level209_r1_i1_2);
        allImageResIds.add(R.drawable.level209_r1_i2_1);
        allImageResIds.add(R.drawable.level209_r1_i2_2);
        allImageResIds.add(R.drawable.level209_r1_i3_1);
        allImageResIds.add(R.drawable.level209_r1_i3_2);

        allImageResIds.add(R.drawable.level209_r2_i1_1);
        allImageResIds.add(R.drawable.level209_r2_i1_2);
        allImageResIds.add(R.drawable.level209_r2_i2_1);
        allImageResIds.add(R.drawable.level209_r2_i2_2);
        allImageResIds.add(R.drawable.level209_r2_i3_1);
        allImageResIds.add(R.drawable.level209_r2_i3_2);

        allImageResIds.add(R.drawable.level209_r3_i1_1);
        allImageResIds.add(R.drawable.level209_r3_i1_2);
        allImageResIds.add(R.drawable.level209_r3_i2_1);
        allImageResIds.add(R.drawable.level209_r3_i2_2);
        allImageResIds.add(R.drawable.level209_r3_i3_1);
        allImageResIds.add(R.drawable.level209_r3_i3_2);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        textView = (TextView) rootView.findViewById(R.id.hint_textView);
        TextViewUtils.applyAppTypeface(textView);

        cardImageResIds = new ArrayList<>();

        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;
        random = new Random();

        // Background taps also reach onClick; as that view is not a FrameLayout, they only act
        // when a failed round is waiting to continue.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        int totalScore = round1Duration + round2Duration + round3Duration + round4Duration;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if(score < totalScore * 0.35) {
            starCount = 5;
        } else if(score < totalScore * 0.45) {
            starCount = 4;
        } else if(score < totalScore * 0.75) {
            starCount = 3;
        } else if(score < totalScore * 0.92){
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if(starCount == 5) {
            return getString(R.string.you_have_good_eye);
        } else {
            return getBeFasterMessage();
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if(tryAgain) {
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
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        try {
            buildGrid();
            assignCardImages();
            roundEnded = false;
            startTimer(0);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level72Fragment", true);
        }
    }

    /**
     * Counts ticks from startTime up to maxTime on a new Timer thread, one every tickInterval ms
     * with no initial delay. Any earlier Timer is cancelled first, so two rounds do not tick at
     * once.
     */
    private void startTimer(int startTime) {
        this.elapsedTicks = startTime;
        progressBar.setMax(maxTime);
        if(timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // cancel() here stops this task only; the Timer itself is cancelled by onClick,
                // onLevelStop, onRelease or the next startTimer.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }
                progressBar.setProgress(++elapsedTicks);
                if(elapsedTicks >= maxTime) {
                    cancel();
                    if(!roundEnded) {

                        Activity activity = getActivity();
                        if(activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again on the UI thread because a correct tap may end
                                    // the round after the timer thread saw it open.
                                    if(roundEnded) return;
                                    roundEnded = true;
                                    timeUp = true;
                                    animateWrongTap(-1);
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    /**
     * Shuffles the card views rather than the images: both lists hold rows times columns entries,
     * so index i pairs one image with one randomly placed view.
     */
    private void assignCardImages() {
        Collections.shuffle(cards);
        // the image that appears only once is the one to find
        symbol = cardImageResIds.get(0);

        for (int i = 0; i< cards.size(); i++) {
            cards.get(i).setImageResource(cardImageResIds.get(i));
        }
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                if(currentRound == 1) {
                    roundScores.put(1, (int) (round1Duration * 0.35));
                } else if(currentRound == 2) {
                    roundScores.put(2, (int) (round2Duration * 0.35));
                } else if(currentRound == 3) {
                    roundScores.put(3, (int) (round3Duration * 0.35));
                } else if(currentRound == 4) {
                    roundScores.put(4, (int) (round4Duration * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if(timer != null) timer.cancel();
        if(cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if(timer != null) timer.cancel();
    }

    @Override
    public void onClick(View v) {
        if(roundEnded) {
            if(canContinue) {
                showFailedScreen();
            }
            return;
        }
        if(v instanceof FrameLayout) {
            // buildGrid gives each frame the card as its only child, so child 0 is the tapped
            // card.
            RImageView imageView = (RImageView) ((FrameLayout) v).getChildAt(0);
            int wrongImageRes = imageView.getBackgroundImageRes();

            // A hit stops the timer and records the elapsed ticks as this round's score. On the
            // last round the stars are computed; otherwise the next round's message is shown.
            if(wrongImageRes == symbol) {
                roundEnded = true;
                timer.cancel();
                roundScores.put(currentRound, elapsedTicks);
                if(currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
                return;
            }
            animateWrongTap(wrongImageRes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 228;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level86, container, false);
            loadResources();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
