/*
 * Runs a three-stage color level. In each question a color name is printed in a different color,
 * and the player taps whichever of three shuffled cards has the named color, or, in a negated
 * question, any other card. startRound calls prepareLevel, which advances the stage and builds all
 * of its questions into rounds (5, 6 and 7 per stage) before the intro screen is shown through the
 * callback. nextRound and animateRoundChange display questions through showRound, which advances
 * roundIndex and decides the correct card. onClick scores each tap and records elapsedTicks at the
 * end of each stage, finishing the level after stage 3. A wrong tap plays an X animation, calls
 * finishRoundAndSend and, after a one-second gate, lets a tap show the failure screen.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class MultiplayerLevel5Fragment extends MultiplayerLevelFragment implements View.OnClickListener
{

    /**
     * Keyed 1 to roundCount. roundIndex starts at 0 and showRound pre-increments it, so the first
     * question shown is key 1.
     */
    private SparseArray<RoundData> rounds;
    private CardView leftCard, centerCard, rightCard;
    private TextView questionTextView;
    /**
     * Blocks taps from the moment a card is tapped until the slide-in finishes or nextRound runs,
     * so one answer cannot be scored twice.
     */
    private boolean inputLocked;
    /**
     * Becomes true one second after a wrong answer. Until then a tap on the ended screen is
     * ignored.
     */
    private boolean answerReady;
    private int roundCount;
    private int roundIndex;
    private TextView wrongTextView;
    private TextView tapToContinueTextView;
    /**
     * colorNames and colorValues share keys 0 to 5, so the same key gives a matching name and
     * color.
     */
    private SparseArray<String> colorNames;
    private SparseArray<Integer> colorValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built once. Later calls only reset the progress bar and apply the current
        // arguments again.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.multiplayer_fragment_level5, container, false);
            initScores();
            levelNumber = 5;
            totalRounds = 3;
            rootView.setOnClickListener(this);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    private void initViews() {
        wrongTextView = (TextView) rootView.findViewById(R.id.text_view_wrong);
        leftCard = (CardView) rootView.findViewById(R.id.card_left);
        leftCard.setOnClickListener(this);
        centerCard = (CardView) rootView.findViewById(R.id.card_center);
        centerCard.setOnClickListener(this);
        rightCard = (CardView) rootView.findViewById(R.id.card_right);
        rightCard.setOnClickListener(this);

        rounds = new SparseArray<>();

        colorValues = new SparseArray<>(6);
        colorValues.put(0, greyDarkColor);
        colorValues.put(1, lightGreenColor);
        colorValues.put(2, redColor);
        colorValues.put(3, purpleColor);
        colorValues.put(4, blueColor);
        colorValues.put(5, brownColor);

        colorNames = new SparseArray<>(6);
        colorNames.put(0, getString(R.string.black_male));
        colorNames.put(1, getString(R.string.green_male));
        colorNames.put(2, getString(R.string.red_male));
        colorNames.put(3, getString(R.string.purple_male));
        colorNames.put(4, getString(R.string.blue_male));
        colorNames.put(5, getString(R.string.brown_male));
        random = new Random();
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);

        questionTextView = (TextView) rootView.findViewById(R.id.text_textView);
        if(questionTextView != null)
        {
            questionTextView.setTypeface(AppPreferences.font);
        }
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_text_view);
        if (tapToContinueTextView != null)
        {
            tapToContinueTextView.setTypeface(AppPreferences.font);
        }
    }

    /**
     * prepareLevel increments currentRound, so decrementing here replays the same stage. For
     * example, a stage 2 failure with a life goes 2 to 1, then back to 2. Without a life, 0
     * restarts at stage 1.
     */
    @Override
    public void restartRound(boolean withLife) {
        try
        {
            super.restartRound(withLife);
            if (withLife)
            {
                currentRound--;
            } else
            {
                currentRound = 0;
            }
            roundEnded = false;

            startRound();
        } catch (Throwable e)
        {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * prepareLevel must run before showErrorScreen, because it sets the header, rule, tap and
     * round texts that the screen displays.
     */
    @Override
    public void startRound()
    {
        super.startRound();
        prepareLevel();

        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            // Once the stage has ended, taps only serve as "try again", and only after answerReady
            // is set.
            if (roundEnded)
            {
                if (answerReady)
                {
                    onTryAgainTapped();
                }
                return;
            }
            if (inputLocked)
            {
                return;
            }
            inputLocked = true;

            // Taps outside the three cards, such as on the root view, release the lock and are
            // ignored.
            if (v.getId() == leftCard.getId() || v.getId() == centerCard.getId() || rightCard.getId() == v.getId())
            {
                // a negated rule asks for any card except the described one
                boolean answeredCorrectly;
                if (rounds.get(roundIndex).negated)
                {
                    answeredCorrectly = v.getId() != rounds.get(roundIndex).correctCardId;
                } else
                {
                    answeredCorrectly = v.getId() == rounds.get(roundIndex).correctCardId;
                }
                if (answeredCorrectly)
                {
                    // roundIndex equal to roundCount means the last question of the stage was
                    // answered, for example question 6 in stage 2.
                    if (roundIndex == roundCount)
                    {
                        // Stores the stage's tick count under the stage number (1 to 3).
                        roundScores.put(currentRound, elapsedTicks);
                        // totalRounds is 3, so passing stage 3 ends the level and reports
                        // saveMeCount. Earlier stages go straight to the next stage's intro.
                        if(currentRound == totalRounds)
                        {
                            roundEnded = true;
                            saveMeCount = elapsedTicks;
                            sendSaveMeCount();
                            showWaitingWon();
                        }else
                        {
                            startRound();
                        }
                    } else
                    {
                        animateRoundChange();
                    }
                } else
                {
                    animateWrong();
                }
            } else
            {
                inputLocked = false;
                return;
            }
        } catch (Throwable e)
        {
            Logger.logException(e, "onClick MultiplayerLevel5Fragment");
        }
    }

    /**
     * Shows the next question, which is question 1 right after prepareLevel reset roundIndex. The
     * cards and text slide in, and all three input flags are reset so taps count again.
     */
    @Override
    public void nextRound()
    {
        try
        {
            showRound();
            leftCard.startAnimation(slideInAnimation());
            centerCard.startAnimation(slideInAnimation());
            rightCard.startAnimation(slideInAnimation());
            questionTextView.startAnimation(slideInAnimation());
            inputLocked = false;
            roundEnded = false;
            answerReady = false;
        } catch (Throwable e)
        {
            Logger.reportException(e, "Exception in nextRound in MultiPlayerLevel33Fragment", true);
        }
    }

    /**
     * The slide-in uses setFillAfter, so the question text keeps its last transform. That
     * transform is cleared before the base class shows the failure state, and the view is then
     * redrawn.
     */
    @Override
    public void showWaitingFailed() {
        questionTextView.clearAnimation();
        super.showWaitingFailed();
        questionTextView.postInvalidate();
        questionTextView.invalidate();
    }

    /**
     * Setting roundEnded sends any later tap into the ended branch, which does nothing while
     * answerReady is false.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    @Override
    public void calculateStars() {

    }

    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * Either onAttach overload may supply the callback. The null check keeps the first assignment,
     * and a host that is not a GameCallback leaves it null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(callback == null)
        {
            if(context instanceof GameCallback)
            {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null)
        {
            if(activity instanceof GameCallback)
            {
                callback = (GameCallback) activity;
            }
        }
    }

    /**
     * Stage 1 uses only plain questions. Stages 2 and 3 build questions that may be negated, and
     * each stage adds one more question than the last.
     */
    private void prepareLevel()
    {
        currentRound++;
        roundIndex = 0;
        rounds.clear();
        // Stays hidden until the wrong-answer zoom-out starts.
        tapToContinueTextView.setVisibility(View.INVISIBLE);
        if (currentRound == 1)
        {
            roundCount = 5;
            headerText = getLevelTitle();
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < roundCount + 1; i++)
            {
                rounds.put(i, buildColorRound(i));
            }
        } else if (currentRound == 2)
        {
            roundCount = 6;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < roundCount + 1; i++)
            {
                rounds.put(i, buildRandomRound(i));
            }
        } else if (currentRound == 3)
        {
            roundCount = 7;
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.choose_correct_answer);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            for (int i = 1; i < roundCount + 1; i++)
            {
                rounds.put(i, buildRandomRound(i));
            }
        }
        roundText = getRoundText();
        wrongTextView.setText("");
        inputLocked = false;

    }

    /**
     * The question string is parsed as HTML, using FROM_HTML_MODE_LEGACY on API 24 and later and
     * the one-argument overload before that.
     */
    private void showRound()
    {
        roundIndex++;
        RoundData round = rounds.get(roundIndex);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            questionTextView.setText(Html.fromHtml(round.text, Html.FROM_HTML_MODE_LEGACY));
        else
            questionTextView.setText(Html.fromHtml(round.text));
        List<CardView> cards = new ArrayList<>();
        cards.add(leftCard);
        cards.add(centerCard);
        cards.add(rightCard);
        // After the shuffle, the card in slot 0 gets colors[0], which is the named color. For
        // example, shuffled [right, left, center] with colors [green, red, blue] makes the right
        // card green and correct.
        Collections.shuffle(cards);
        for (int i = 0; i < cards.size(); i++)
        {
            cards.get(i).setCardBackgroundColor(round.colors.get(i));
        }
        // The correct card can only be fixed here, after the cards have been shuffled for display,
        // not when the question is built.
        round.correctCardId = cards.get(0).getId();

    }

    /**
     * Shuffling keys 0 to 5 and taking the first three gives three distinct colors. The name comes
     * from the first color and the text color from the second, and the third is a distractor. The
     * 0xFFFFFF mask drops alpha, so "#%06X" formats 0xFF112233 as "#112233".
     */
    private RoundData buildColorRound(int currentRound)
    {
        List<Integer> indexes = new ArrayList<>();
        indexes.add(0);
        indexes.add(1);
        indexes.add(2);
        indexes.add(3);
        indexes.add(4);
        indexes.add(5);
        Collections.shuffle(indexes);
        String text = String.format(getString(R.string.level5_rule),
                String.format("#%06X", (0xFFFFFF & colorValues.get(indexes.get(1)))),
                colorNames.get(indexes.get(0))
        );
        List<Integer> colors = new ArrayList<>();
        colors.add(colorValues.get(indexes.get(0)));
        colors.add(colorValues.get(indexes.get(1)));
        colors.add(colorValues.get(indexes.get(2)));
        return new RoundData(text, colors, false);
    }

    /**
     * Same color choice as buildColorRound, but negated half the time through random.nextBoolean.
     * A negated question uses the negative rule string and accepts either card that is not the
     * named color.
     */
    private RoundData buildRandomRound(int currentRound)
    {
        List<Integer> indexes = new ArrayList<>();
        indexes.add(0);
        indexes.add(1);
        indexes.add(2);
        indexes.add(3);
        indexes.add(4);
        indexes.add(5);
        Collections.shuffle(indexes);
        boolean negated = random.nextBoolean();
        String text;
        if (negated)
        {
            text = String.format(getString(R.string.level5_rule_negative),
                    String.format("#%06X", (0xFFFFFF & colorValues.get(indexes.get(1)))),
                    colorNames.get(indexes.get(0))
            );
        } else
        {
            text = String.format(getString(R.string.level5_rule),
                    String.format("#%06X", (0xFFFFFF & colorValues.get(indexes.get(1)))),
                    colorNames.get(indexes.get(0))
            );
        }
        List<Integer> colors = new ArrayList<>();
        colors.add(colorValues.get(indexes.get(0)));
        colors.add(colorValues.get(indexes.get(1)));
        colors.add(colorValues.get(indexes.get(2)));
        return new RoundData(text, colors, negated);
    }

    /**
     * correctCardId stays 0 until showRound assigns the shuffled slot-0 card's id.
     */
    public static class RoundData
    {
        private boolean negated;
        private String text;
        private List<Integer> colors;
        private int correctCardId;

        public RoundData(String text, List<Integer> colors, boolean negated)
        {
            this.text = text;
            this.colors = colors;
            this.negated = negated;
            this.correctCardId = 0;
        }
    }

    /**
     * roundEnded routes later taps to the try-again path. The one-second delay on answerReady
     * stops a quick extra tap from skipping the result. The X zooms in and then out;
     * tap-to-continue appears as the zoom-out starts, and the round is sent when it ends.
     */
    private void animateWrong() {
        try {
            if(!isAdded()) return;
            roundEnded = true;

            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    answerReady = true;
                }
            }, 1000);

            wrongTextView.bringToFront();
            wrongTextView.setText("X");
            Animation wrongAnimation = BaseLevelFragment.createZoomInAnimation();
            wrongAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(final Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation wrongAnimation = BaseLevelFragment.createZoomOutAnimation();
                    wrongAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(final Animation animation) {
                            try {
                                finishRoundAndSend();
                                // finishRoundAndSend runs first. The X is cleared afterwards only
                                // if the fragment is still attached.
                                if(isAdded())wrongTextView.setText("");
                            } catch (Throwable t) {
                                Logger.logException(t, "animateWrong onAnimationEnd MultiPlayerLevel5Fragment");
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(final Animation animation) {
                            tapToContinueTextView.setVisibility(View.VISIBLE);
                        }
                    });
                    wrongTextView.startAnimation(wrongAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            wrongTextView.startAnimation(wrongAnimation);
        } catch (Throwable t) {
            Logger.logException(t, "animateWrong MultiPlayerLevel5Fragment");
        }
    }

    /**
     * Moves a view one parent width to the left over 200 ms. Fill-after keeps it off-screen until
     * a slide-in replaces the animation.
     */
    private Animation slideOutAnimation() {
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setRepeatCount(0);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(new AccelerateInterpolator());
        return anim;
    }

    /**
     * Brings a view from one parent width to the right back to its place over 250 ms,
     * decelerating.
     */
    private Animation slideInAnimation() {
        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        anim.setDuration(250);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    /**
     * Only the question text's slide-out carries a listener. When it ends, showRound swaps the
     * question and colors while everything is off-screen, and input is unlocked only after the
     * question text's slide-in ends.
     */
    private void animateRoundChange()
    {
        leftCard.startAnimation(slideOutAnimation());
        centerCard.startAnimation(slideOutAnimation());
        rightCard.startAnimation(slideOutAnimation());
        Animation anim = slideOutAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showRound();
                leftCard.startAnimation(slideInAnimation());
                centerCard.startAnimation(slideInAnimation());
                rightCard.startAnimation(slideInAnimation());
                Animation anim = slideInAnimation();
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        inputLocked = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                questionTextView.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        questionTextView.startAnimation(anim);
    }

    /**
     * Clearing answerReady makes the failure screen trigger once per wrong answer.
     */
    private void onTryAgainTapped()
    {
        roundEnded = true;
        answerReady = false;
        showWaitingFailed();
    }

    /**
     * Resolved once in the static initializer when the class loads, so ColorUtils.getColor must
     * already work at that point. Every instance shares these six colors.
     */
    private static final int greyDarkColor;
    private static final int lightGreenColor;
    private static final int redColor;
    private static final int purpleColor;
    private static final int blueColor;
    private static final int brownColor;

    static
    {
        greyDarkColor = ColorUtils.getColor(R.color.grey_dark_bg);
        lightGreenColor = ColorUtils.getColor(R.color.light_green_bg);
        redColor = ColorUtils.getColor(R.color.red_bg);
        purpleColor = ColorUtils.getColor(R.color.purple_bg);
        blueColor = ColorUtils.getColor(R.color.blue_bg);
        ColorUtils.getColor(R.color.yellow_bg);
        brownColor = ColorUtils.getColor(R.color.brown_bg);
    }

}
