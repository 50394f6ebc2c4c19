/*
 * Runs a three-round counting level for a multiplayer match. A grid of 40 cards is filled at
 * random with one of several kinds, and the player counts the cards of one asked kind, sets that
 * number with minus and plus buttons, and confirms. setupRound picks the asked kind and the intro
 * texts, startRound shows them through the callback, and nextRound fills the grid and tallies
 * correctCount, so correctIndex and correctCount are shared state that must be set in that order.
 * A right number records elapsedTicks for the round and then either starts the next round or,
 * after the last one, sends the result and shows the won wait screen. A wrong number ends the
 * round and plays a failure sequence that ends by revealing the right count.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class Level23Fragment extends MultiplayerLevelFragment implements View.OnClickListener
{

    /**
     * Kind the player must count this round, drawn in setupRound; nextRound compares each card's
     * draw against it.
     */
    private int correctIndex;
    /**
     * Number of cards of the asked kind in the current grid; OK is checked against it, and the
     * failed panel shows it.
     */
    private int correctCount;
    /**
     * Cancelled and dropped in onRelease; nothing in this class schedules it.
     */
    private Timer roundTimer;
    private final Random randomGenerator = new Random();
    private View failedLayout;
    private View bottomLayout;
    private TextView failedTextView;
    private TextView wrongTextView;
    private TextView countsTextView;
    private TextView tapToContinueTextView;
    /**
     * The 40 grid cards in row-by-row order, built once in initViews and emptied in onRelease.
     */
    private ArrayList<TextView> cardViews;
    /**
     * Set false when the wrong mark starts and true when its zoom-out ends, so after a failure a
     * tap only moves on once the animation has played.
     */
    private boolean canContinue;


    /**
     * Advances to the next round and picks the kind to count. correctIndex must use the same
     * numbering as the values drawn in nextRound. Round 1 draws from three kinds (0 blue, 1
     * brown, 2 pink); rounds 2 and 3 draw from two (0 blue or U, 1 brown or V).
     */
    private void setupRound()
    {
        resetViews();
        currentRound++;
        // Reset here because nextRound only adds to it.
        correctCount = 0;
        // Only rounds 1 to 3 set texts and correctIndex; onClick stops starting new rounds once
        // currentRound equals totalRounds, which is 3.
        if (currentRound == 1)
        {
            headerText = getLevelTitle();
            correctIndex = randomGenerator.nextInt(3);
            if (correctIndex == 0)
            {
                ruleText = getString(R.string.level23_count_blue_rounds);
            } else if (correctIndex == 1)
            {
                ruleText = getString(R.string.level23_count_brown_rounds);
            } else
            {
                ruleText = getString(R.string.level23_count_pink_rounds);
            }

        } else if (currentRound == 2)
        {
            // Rounds 2 and 3 reuse the same header string; only the rule text follows the drawn
            // kind.
            headerText = getString(R.string.success_congrats);
            correctIndex = randomGenerator.nextInt(2);
            if (correctIndex == 0)
            {
                ruleText = getString(R.string.level23_count_blue_rounds);
            } else
            {
                ruleText = getString(R.string.level23_count_brown_rounds);
            }
        } else if (currentRound == 3)
        {
            headerText = getString(R.string.success_congrats);
            correctIndex = randomGenerator.nextInt(2);
            if (correctIndex == 0)
            {
                ruleText = getString(R.string.level23_count_u);
            } else
            {
                ruleText = getString(R.string.level23_count_v);
            }
        }
        // All four intro texts are set again each round, because startRound passes them to
        // showErrorScreen.
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
    }


    /**
     * The failed round is reported first, then the local animations play; showFailedLayout returns
     * early if the fragment is detached, but the report has already gone out.
     */
    private void showFailure()
    {
        finishRoundAndSend();
        showFailedLayout();
    }

    /**
     * Starts two animations at once: the wrong mark on wrongTextView, and the bottom controls
     * sliding in from the right. When the slide ends, the controls are hidden and the failed panel
     * fades in.
     */
    private void showFailedLayout()
    {
        try {
            if (!isAdded()) return;

            showWrongAnimation();
            bottomLayout.setVisibility(View.VISIBLE);
            Animation animation = AnimationFactory.slideInFromRight();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomLayout.setVisibility(View.INVISIBLE);
                    failedLayout.setVisibility(View.VISIBLE);

                    // correctCount is the tally from nextRound, so this shows the number the
                    // player should have entered, for example 14.
                    failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctCount));

                    failedLayout.startAnimation(AnimationFactory.createFadeInAnimation());
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayout.startAnimation(animation);
        } catch (Throwable th) {
            Logger.logException(th, "LevelFragment showFailedLayout");
        }
    }


    /**
     * Closes input for the round and shows an X that zooms in and then out. canContinue becomes
     * true only in the zoom-out end callback, so onClick ignores taps until the X is gone. Errors
     * are logged, not thrown.
     */
    private void showWrongAnimation()
    {
        try {
            if (!isAdded()) return;
            roundEnded = true;
            canContinue = false;
            wrongTextView.bringToFront();
            wrongTextView.setText("X");
            Animation animation = BaseLevelFragment.createZoomInAnimation();
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation zoomInAnimation) {
                    try {
                        // The zoom-in can finish after the fragment has left its activity; in that
                        // case the zoom-out is skipped and canContinue stays false.
                        if (getActivity() == null) return;

                        Animation zoomOut = BaseLevelFragment.createZoomOutAnimation();
                        zoomOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                canContinue = true;
                                wrongTextView.setText("");
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        wrongTextView.startAnimation(zoomOut);
                    } catch (Throwable th) {
                        Logger.logException(th, "ViewTapTopContinue Error ");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            wrongTextView.startAnimation(animation);
        } catch (Throwable th) {
            Logger.logException(th, "Exception animating Wrong in Level1Fragment");
        }
    }


    /**
     * Restores the answer controls before each round: hides the failed panel that showFailedLayout
     * revealed and clears the X.
     */
    private void resetViews() {
        failedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);

        wrongTextView.setText("");
    }

    private void initViews() {
        // Taps on the root view also reach onClick, so after a failure a tap anywhere can move on.
        rootView.setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongTextView = (TextView) rootView.findViewById(R.id.viewWrong);
        bottomLayout = rootView.findViewById(R.id.bottom_layout);
        failedLayout = rootView.findViewById(R.id.bottom_failed);
        failedTextView = (TextView) rootView.findViewById(R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);

        AppUtils.TextViewUtils.applyAppTypeface(this.wrongTextView);
        AppUtils.TextViewUtils.applyAppTypeface(this.tapToContinueTextView);
        AppUtils.TextViewUtils.applyAppTypeface(this.failedTextView);

        wrongTextView = (TextView) rootView.findViewById(R.id.viewWrong);

        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // grid of 8 rows by 5 cards
        cardViews = new ArrayList<TextView>(40);
        // Sizes are read as pixels and applied with COMPLEX_UNIT_PX, so the text size is not
        // scaled a second time.
        float textSize = getResources().getDimensionPixelSize(R.dimen.level15_card_text_size);
        int borderColor = AppUtils.ColorUtils.getColor(R.color.level1_card_background);
        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        // Eight rows, each with weight 1, share the vertical layout's height equally, and five
        // cards with weight 1 share each row's width, giving 40 equal cells.
        for (int j = 0; j < 8; j++)
        {
            LinearLayout horizontalLayout = new LinearLayout(activity);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams horizontalLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            horizontalLayoutParams.weight = 1f;
            horizontalLayout.setLayoutParams(horizontalLayoutParams);
            mainLayout.addView(horizontalLayout);
            for (int i = 0; i < 5; i++)
            {
                TextView textView = new TextView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 1f;
                params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                textView.setLayoutParams(params);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // A plain colour until nextRound replaces it with the drawable for the card's
                // kind.
                textView.setBackgroundColor(borderColor);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);
                // The list follows the grid row by row; nextRound iterates it in this order.
                cardViews.add(textView);
                horizontalLayout.addView(textView);
            }
        }

        // Holds the player's current guess as text; the buttons and OK parse it back to an int.
        countsTextView = (TextView) rootView.findViewById(R.id.counts_text_view);
        countsTextView.setTypeface(AppPreferences.font);
        countsTextView.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.brightShadow);

        // Minus, plus and OK all go to onClick, which tells them apart by view id.
        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);
        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }


    @Override
    public void calculateStars()
    {
    }

    @Override
    public void passRoundWithMaximum()
    {
    }

    @Override
    public void restartRound(boolean useSamePoints)
    {
        try
        {
            super.restartRound(useSamePoints);
            // setupRound adds one to currentRound, so stepping back one replays the same round.
            // Failing in round 2 with useSamePoints gives 2 → 1 → 2; otherwise 0 → 1 restarts from
            // round 1.
            if (useSamePoints) currentRound = currentRound - 1;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable th)
        {
            Logger.logException(th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound()
    {
        super.startRound();
        // Must run before showErrorScreen, which displays the header, rule and round texts that
        // setupRound sets.
        setupRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }


    @Override
    public void nextRound()
    {
        // Reopens input that a failure closed.
        roundEnded = false;
        // fill the cards randomly and count the ones matching the asked kind
        if (currentRound == 1)
        {
            // Each card is drawn and counted in the same pass, so correctCount always matches the
            // grid. For example, in round 2 with correctIndex 1, if 18 of the 40 draws are 1,
            // correctCount ends at 18. This relies on setupRound having set it to 0.
            for (TextView textView : cardViews)
            {
                int textIndex = randomGenerator.nextInt(3);
                if (correctIndex == textIndex)
                {
                    correctCount++;
                }
                if (textIndex == 0)
                {
                    textView.setBackgroundResource(R.drawable.level23_blue_round);
                } else if (textIndex == 1)
                {
                    textView.setBackgroundResource(R.drawable.level23_brown_round);
                } else
                {
                    textView.setBackgroundResource(R.drawable.level23_pink_round);
                }
            }
        } else if (currentRound == 2)
        {
            for (TextView textView : cardViews)
            {
                int textIndex = randomGenerator.nextInt(2);
                if (correctIndex == textIndex)
                {
                    correctCount++;
                }
                if (textIndex == 0)
                {
                    textView.setBackgroundResource(R.drawable.level23_blue_round);
                } else if (textIndex == 1)
                {
                    textView.setBackgroundResource(R.drawable.level23_brown_round);
                }
            }
        } else if (currentRound == 3)
        {
            // Uses the same two-way draw as round 2 but shows the U and V drawables instead of
            // colours.
            for (TextView textView : cardViews)
            {
                int textIndex = randomGenerator.nextInt(2);
                if (correctIndex == textIndex)
                {
                    correctCount++;
                }
                if (textIndex == 0)
                {
                    textView.setBackgroundResource(R.drawable.level23_text_u);
                } else if (textIndex == 1)
                {
                    textView.setBackgroundResource(R.drawable.level23_text_v);
                }
            }
        }

        // The starting guess is 5 + nextInt(5), so 5 to 9, and the player adjusts from there;
        // adding "" turns the int into the displayed text.
        countsTextView.setText(5 + randomGenerator.nextInt(5) + "");
    }


    @Override
    public void onRelease()
    {
        // Drops the callback and view references and marks the round ended, so onClick ignores
        // further taps.
        releaseViews();
        callback = null;
        roundEnded = true;

        try {
            if (roundTimer != null) {
                roundTimer.cancel();
            }
            roundTimer = null;
        } catch (Throwable th) {

        }

        if (cardViews != null) cardViews.clear();
        cardViews = null;
        countsTextView = null;
    }

    @Override
    public void onClick(View v)
    {
        // After a round ends, a tap only moves on, and only once canContinue has been set by the
        // end of the wrong animation.
        if (roundEnded)
        {
            if (canContinue)
            {
                showWaitingFailed();
            }
        } else
        {

            if (v.getId() == (R.id.minus_button))
            {
                String numberString = countsTextView.getText().toString();
                try
                {
                    int counts = Integer.parseInt(numberString) - 1;
                    // Stops at 0: from "0" the result -1 is dropped and the text stays 0. Text
                    // that does not parse is reset to 0.
                    if (counts >= 0)
                    {
                        countsTextView.setText(counts + "");
                    }
                } catch (Throwable th)
                {
                    countsTextView.setText(String.valueOf(0));
                }
            } else if (v.getId() == (R.id.plus_button))
            {
                String numberString = countsTextView.getText().toString();
                try
                {
                    // No upper bound is applied here.
                    int counts = Integer.parseInt(numberString) + 1;
                    countsTextView.setText(counts + "");
                } catch (Throwable th)
                {
                    countsTextView.setText(String.valueOf(0));
                }
            } else if (v.getId() == (R.id.ok_card_view))
            {
                boolean correctAnswer = false;
                try
                {
                    // Any text that does not parse counts as a wrong answer.
                    int result = Integer.parseInt(countsTextView.getText().toString());
                    if (result == correctCount)
                    {
                        correctAnswer = true;
                    }
                } catch (Throwable th)
                {
                    correctAnswer = false;
                }

                if (correctAnswer)
                {
                    // Stores the elapsed ticks as this round's score.
                    roundScores.put(currentRound, elapsedTicks);
                    // After the last of the 3 rounds, the final ticks also go out as saveMeCount;
                    // before that, the next round starts at once with its intro.
                    if (currentRound == totalRounds)
                    {
                        saveMeCount = elapsedTicks;
                        sendSaveMeCount();
                        showWaitingWon();
                    } else
                    {
                        startRound();
                    }
                } else
                {
                    showFailure();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once and kept across later calls; the progress bar reset and
        // argument handling run on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level23, container, false);
            initScores();
            levelNumber = 23;
            // Matches the three round cases in setupRound and nextRound.
            totalRounds = 3;
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }

}
