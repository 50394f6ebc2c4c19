/*
 * Runs a four-round multiplayer level on a 12-by-7 grid of triangle glyphs in which one target
 * glyph is strictly the largest (rounds 1 and 3) or strictly the smallest (rounds 2 and 4).
 * startRound advances the round through setupStage and passes the rule texts to the callback.
 * nextRound picks a random target and gives every glyph a random size, with the target set apart.
 * onClick compares the tapped card's text view with the target. A match moves on to the next
 * round, or after the last round reports elapsedTicks and shows the waiting-won screen; a miss
 * runs animateWrongAnswer, whose tap-to-continue prompt leads to the waiting-failed screen. The
 * busy, inputEnabled, roundEnded and tapToContinuePending flags decide which taps count at each
 * stage.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Serves as the click listener for every card and for the background layout, so onClick receives
 * taps both on cells and between them.
 */
public class Level35Fragment extends MultiplayerLevelFragment implements View.OnClickListener {

    private TextView wrongTextView;
    private TextView tapToContinueTextView;
    private ArrayList<CardView> cellCards;
    private ArrayList<TextView> cellTexts;
    /**
     * Index of the target cell in cellTexts and cellCards, equal to row * 7 + column; for example,
     * row 2, column 3 is 17. It is chosen again in each nextRound.
     */
    private int selectedIndex;
    private boolean inputEnabled;
    /**
     * Set once the wrong-answer X has faded in. A tap while roundEnded is true consumes it to open
     * the failed screen.
     */
    private boolean tapToContinuePending = false;
    /**
     * Blocks answer taps from setupStage until nextRound has finished, while a tap is being
     * resolved, and until the wrong-answer zoom-out ends.
     */
    private boolean busy = false;
    private ObjectAnimator selectedAnimator;
    /**
     * Base glyph size, taken as the dimension in pixels divided by screen density and truncated to
     * int. For example, 96 px at density 2.0 gives 48. Every glyph size is a fraction of this
     * value, and the round 1 and 3 target uses it in full.
     */
    private float cardTextSize;

    public Level35Fragment() {
        // Required empty public constructor
    }

    private void initViews() {
        cardTextSize = (int)(getResources().getDimension(R.dimen.level35_card_text_size) / getResources().getDisplayMetrics().density);

        roundScores = new SparseArray<>(5);

        progressBar = rootView.findViewById(R.id.timeProgressBar);
        wrongTextView = rootView.findViewById(R.id.viewWrong);
        wrongTextView.setTypeface(AppPreferences.font);
        tapToContinueTextView = rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        totalRounds = 4;
        // delay is handed to showErrorScreen together with the rule texts on every startRound.
        delay = 10000;

        LinearLayout linearLayout = rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams linearLayoutParams;

        // 84 = 12 rows × 7 columns; the randomInRange(0, 83) calls in nextRound depend on this
        // count.
        cellTexts = new ArrayList<>(84);
        cellCards = new ArrayList<>(84);

        LinearLayout rowLayout;

        int cardBackground = ColorUtils.white;

        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);

        LinearLayout.LayoutParams layoutParams;
        int rows = 12;
        int cols = 7;
        Activity activity = getActivity();
        for (int i = 0; i < rows; i++) {
            rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Each row has weight 1 and MATCH_PARENT height, so the parent's height is split
            // equally among the 12 rows; the cards below share each row's width the same way.
            linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            linearLayoutParams.weight = 1;
            rowLayout.setLayoutParams(linearLayoutParams);
            for (int j = 0; j < cols; j++) {
                CardView cardView = new CardView(activity);
                cardView.setRadius(10f);
                cardView.setCardBackgroundColor(cardBackground);

                TextView textView = new TextView(activity);
                textView.setText("▲");
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(margin, margin, margin, margin);
                layoutParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(layoutParams);
                textView.setTextColor(ColorUtils.colorAccent);

                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);
                cardView.addView(textView);
                // onClick reads the card's child at index 0, so the TextView must stay the card's
                // first child.
                cardView.setOnClickListener(this);
                // Both lists are appended in the same order, so one index names the same cell in
                // each.
                cellTexts.add(textView);
                rowLayout.addView(cardView);
                cellCards.add(cardView);
            }
            linearLayout.addView(rowLayout);
        }

        random = new Random();
        // During an active round a background tap is not a CardView, so onClick treats it as a
        // miss.
        rootView.findViewById(R.id.background_layout).setOnClickListener(this);
    }

    private void onCorrectAnswer() {
        TextView selected = cellTexts.get(selectedIndex);
        // Reverts the green highlight that onClick gave the target before calling this method.
        selected.setTextColor(ColorUtils.textColorPrimary);

        // The elapsed tick count is stored and sent as saveMeCount only after the final round.
        // Otherwise startRound begins the next stage, and setupStage sets busy back to true
        // straight away.
        if (currentRound == totalRounds) {
            saveMeCount = elapsedTicks;
            sendSaveMeCount();
            showWaitingWon();
        } else {
            busy = false;
            startRound();
        }
    }

    private void setupStage() {
        // Each startRound advances the round by one here; restartRound lowers currentRound
        // beforehand when a round must be replayed.
        currentRound++;
        wrongTextView.setText("");
        // Stays true until nextRound has laid out the new sizes.
        busy = true;
        inputEnabled = true;
        // Odd rounds use rule 1 and even rounds rule 2, matching nextRound, which makes the target
        // largest in rounds 1 and 3 and smallest in rounds 2 and 4. Any other round number keeps
        // the previous texts.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level35_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level35_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level35_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        } else if (currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level35_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
        }
        roundText = getRoundText();
        tapToContinueTextView.setText("");
        // Drops any prompt left over from a failed round so that a stray tap cannot open the
        // failed screen.
        tapToContinuePending = false;
    }

    private void restoreSelection() {
        // Does nothing unless an animator is held. If one is, it resets the previous target's
        // colour and snaps its rotation to 0 with a zero-length animator, then cancels that
        // animator.
        if (selectedAnimator != null) {
            try {
                TextView selected = cellTexts.get(selectedIndex);
                selected.setTextColor(ColorUtils.textColorPrimary);
                selectedAnimator.cancel();
                selectedAnimator = ObjectAnimator.ofFloat(selected, "rotation", 0);
                selectedAnimator.setDuration(0);
                selectedAnimator.start();
                selectedAnimator.cancel();
            } catch (Throwable th) {
                Logger.logException(th, "Exception in restoreSelectedAnimation:");
            }
        }
    }

    private void setCellsVisibility(int visibility) {
        for(TextView t: cellTexts) {
            t.setVisibility(visibility);
        }
    }

    private void showFailedScreen() {
        try {
            showWaitingFailed();
        } catch (Throwable th) {
            Logger.logException(th, "Level35Fragment setFailedScreen");
        }
    }

    private void fadeOutTapToContinue() {
        // Fades the prompt out after a 1200 ms start offset and clears its text when the fade
        // ends, as long as the fragment still has an activity.
        if (getActivity() != null) {
            try {
                Animation tapToContinueAnimation =
                        AnimationFactory.createFadeOutAnimation();
                tapToContinueAnimation
                        .setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(
                                    Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(
                                    Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                try {
                                    if (getActivity() != null) {
                                        tapToContinueTextView.setText("");
                                    }
                                } catch (Throwable th) {
                                    Logger.logException(th, "viewTapToContinue.setText extAnim onAnimationEnd");
                                }
                            }
                        });
                tapToContinueAnimation.setStartOffset(1200L);
                tapToContinueTextView.startAnimation(tapToContinueAnimation);
            } catch (Throwable th) {
                Logger.logException(th, "AnimateTapToContinue in Level1Fragment");
            }
        }
    }

    private void animateWrongAnswer() {
        try {
            // Nothing runs once the fragment is detached.
            if (!isAdded())
                return;

            waitingForResults = true;
            inputEnabled = false;
            // With roundEnded set, later taps go to the tap-to-continue branch of onClick instead
            // of being judged as answers.
            roundEnded = true;

            // Built here but started only after the zoom-out. When it ends, it fades the prompt
            // out if the fragment is still added, and it sends the finished message in either
            // case.
            final Animation tapToContinueAnimation =
                    AnimationFactory.createTapToContinueAnimation();
            tapToContinueAnimation.setStartOffset(1100L);
            tapToContinueAnimation
                    .setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(
                                Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(
                                Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            if (isAdded()) {
                                fadeOutTapToContinue();
                            }
                            sendFinishedMessage();
                        }
                    });

            // Sequence: the X fades in, then zooms out, then the prompt animates in and fades out.
            // Meanwhile the target cell is shown green and rotating.
            wrongTextView.bringToFront();
            wrongTextView.setTextColor(ColorUtils.deepOrangeBg);
            wrongTextView.setText("X");
            cellTexts.get(selectedIndex).setTextColor(ColorUtils.greenBg);
            cellTexts.get(selectedIndex).startAnimation(BaseLevelFragment.createRotateAnimation());
            Animation fadeInAnimation =
                    AnimationFactory.createFadeInAnimation();
            fadeInAnimation
                    .setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(
                                Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(
                                Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                if (getActivity() == null) {
                                    tapToContinuePending = false;
                                    return;
                                }

                                // From this point a tap opens the failed screen. If that tap comes
                                // before the zoom-out ends, it clears the flag and the prompt is
                                // never shown.
                                tapToContinuePending = true;
                                Animation zoomOutAnimation =
                                        BaseLevelFragment.createZoomOutAnimation();
                                zoomOutAnimation
                                        .setAnimationListener(new Animation.AnimationListener() {
                                            @Override
                                            public void onAnimationStart(
                                                    Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationRepeat(
                                                    Animation animation) {

                                            }

                                            @Override
                                            public void onAnimationEnd(Animation animation) {

                                                if (tapToContinuePending) {
                                                    // Show Tap To
                                                    // Continue
                                                    if (getActivity() != null && isAdded()) {
                                                        tapToContinueTextView.setText(getString(R.string.level33_tap_to_continue));
                                                        tapToContinueTextView.startAnimation(tapToContinueAnimation);
                                                        wrongTextView.setText("");
                                                    }
                                                }

                                                // busy is released only when the zoom-out ends,
                                                // whether or not the prompt was shown.
                                                busy = false;
                                            }
                                        });
                                wrongTextView
                                        .startAnimation(zoomOutAnimation);
                            } catch (Throwable th) {
                                Logger.logException(th, "ViewTapTopContinue Error ");
                            }
                        }
                    });
            wrongTextView.startAnimation(fadeInAnimation);
        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level1Fragment");
        }

    }

    private void randomizeTextSizes(int min, int max) {
        for(TextView t: cellTexts) {
            // randomInRange includes both ends, so (65, 88) gives ratios from 0.65 to 0.88; with
            // cardTextSize 48 that is 31.2 to 42.24 sp.
            float ratio = randomInRange(min, max) / 100.0f;
            // Also removes the green and red marks left from the previous round.
            t.setTextColor(ColorUtils.textColorPrimary);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * ratio));
        }
    }

    public int randomInRange(int min, int max) {
        // nextInt(max - min + 1) returns 0..max-min; for example, (0, 83) gives 0..83, one value
        // per grid cell. If max is below min, nextInt throws.
        return random.nextInt((max - min) + 1) + min;
    }

    @Override
    public void restartRound(boolean decreaseScores) {
        try {
            super.restartRound(decreaseScores);
            // The next startRound increments again, so lowering by one replays the same round
            // (round 3 drops to 2 and returns to 3). Resetting to 0 restarts from round 1.
            if (decreaseScores) {
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable th) {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        super.startRound();
        setupStage();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void nextRound() {
        restoreSelection();

        // The target is picked first, and its setTextSize call comes last in each branch, so its
        // size overrides any random or decoy size that landed on the same index.
        selectedIndex = randomInRange(0, 83);

        // Round 1: other glyphs at 65–88%, two decoys at 90% and 89%, and the target at 100%, so
        // the target is the unique largest, 10% above the closest decoy.
        if(currentRound == 1) {
            randomizeTextSizes(65, 88);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.90f));
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.89f));
            cellTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize));

        }else if(currentRound == 2) {
            // Round 2: other glyphs at 62–90%, decoys at 59% and 60%, and the target at 50%, the
            // unique smallest.
            randomizeTextSizes(62, 90);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.59f));
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.60f));
            cellTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.50f));

        }else if(currentRound == 3) {
            // Round 3 has the tightest gap: other glyphs at 75–91% and four decoys at 90–91%,
            // against a full-size target.
            randomizeTextSizes(75, 91);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.91f));
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.90f));
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.91f));
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.90f));
            cellTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize));

        }else {
            // Every other round, which with four rounds means round 4: other glyphs at 57–85%,
            // four decoys at 59–60%, and the target at 50%.
            randomizeTextSizes(57, 85);
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.59f));
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.60f));
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.60f));
            cellTexts.get(randomInRange(0, 83)).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.59f));
            cellTexts.get(selectedIndex).setTextSize(TypedValue.COMPLEX_UNIT_SP, (cardTextSize * 0.50f));
        }
        // Glyphs are shown and taps are accepted only after every size has been set.
        setCellsVisibility(android.view.View.VISIBLE);
        busy = false;
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Keeps onClick from judging answers after release.
        roundEnded = true;
        wrongTextView = null;
        if (cellTexts != null) {
            cellTexts.clear();
            cellTexts = null;
        }

        try {
            if (selectedAnimator != null) {
                selectedAnimator.cancel();
                selectedAnimator = null;
            }
        } catch (Throwable th) {

        }
    }

    @Override
    public void onClick(View view) {
        // Once a round has ended, only a tap made while the prompt is pending does anything. It
        // opens the failed screen just once, because the flag is cleared first.
        if (roundEnded) {
            if (tapToContinuePending) {
                tapToContinuePending = false;
                showFailedScreen();
            }
        } else {
            // Taps on a view with this id are ignored.
            if (view.getId() == R.id.relativeLayout) {

            } else {
                // busy is set first so that a second tap arriving before this one is resolved gets
                // dropped. Cancelling the timer stops it from also ending the round.
                if (inputEnabled && !busy) {
                    busy = true;
                    timer.cancel();
                    TextView selected = cellTexts.get(selectedIndex);
                    // The target turns green whichever view was tapped, which reveals it on a
                    // miss.
                    selected.setTextColor(ColorUtils.greenBg);

                    if (view instanceof CardView) {
                        CardView clicked = (CardView) view;
                        TextView textView = (TextView) clicked.getChildAt(0);

                        // A card counts as correct only when its child is the very TextView stored
                        // at selectedIndex.
                        if (selected == textView) {
                            onCorrectAnswer();
                            return;
                        } else {
                            textView.setTextColor(ColorUtils.redBg);
                        }
                    }
                    // Reached both for a wrong card and for any view that is not a card, such as
                    // the background.
                    roundEnded = true;
                    inputEnabled = false;
                    animateWrongAnswer();
                }
            }
        }
    }

    @Override
    public void passRoundWithMaximum() {

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree and grid are built only once. Later calls reuse rootView and only reset
        // the progress bar and re-read the arguments.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level35, container, false);
            initScores();
            levelNumber = 35;
            totalRounds = 4;
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void calculateStars() {

    }
}
