/*
 * Runs a timed four-round colour puzzle: a 5 by 3 grid of cards shows seven colours twice and one
 * colour once, and the player must tap the lone card whose colour has no twin. startRound calls
 * prepareNextRound, which picks the palette, grid size and tick limit, before the round message is
 * shown; nextRound then builds the grid, deals the colours and starts a Timer that counts ticks on
 * a background thread. A correct tap stores the elapsed ticks as the round score, and after round
 * four a star rating gives more stars for fewer ticks. A wrong tap or a time-out reveals the
 * answer, and once that animation ends the next tap opens the failure screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.swipecards.RCardView;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Serves as the click listener for every card cell and for the background layout, so onClick has
 * to tell card taps apart from other taps.
 */
public class Level173Fragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Grid size is set per round in prepareNextRound; an odd product fills every card with no
     * colour left over, as 5 * 3 = 15 = 1 + 2 * 7.
     */
    private int rows;
    private int columns;

    /**
     * Card views of the current grid; shuffled before colouring, so list order is not screen
     * order.
     */
    private ArrayList<RCardView> cards;
    /**
     * 24 entries whose two members are the same colour; shuffled each round so the first eight
     * entries give that round's colours.
     */
    private List<Pair<Integer, Integer>> colorPairs;
    private HashMap<Integer, Integer> pairedColors;
    /**
     * Colours dealt for the round: index 0 is the lone colour, followed by each paired colour
     * twice.
     */
    private List<Integer> colorChoices;
    /**
     * Lone colour copied from colorChoices index 0; tapping a card of this colour wins the round.
     */
    private int correctColor;

    /**
     * Set by a time-out so setFailedScreen shows the time-up text, and cleared there after use.
     */
    private boolean timeUp;
    private Timer timer;

    /**
     * Per-round limits in ticks, not milliseconds; calculateStars and passRoundWithMaximum also
     * use them as the scoring scale.
     */
    private final int round1Time;
    private final int round2Time;
    private final int round3Time;
    private final int round4Time;

    private TextView hintText;


    /**
     * Integer division turns milliseconds into ticks; with a 100 ms tick, round 1 allows 15000 /
     * 100 = 150 ticks and round 4 allows 410.
     */
    public Level173Fragment() {
        round1Time = 15000 / tickInterval;
        round2Time = 22500 / tickInterval;
        round3Time = 31500 / tickInterval;
        round4Time = 41000 / tickInterval;
    }

    private static final int red = Color.parseColor("#99F44336");
    private static final int green = Color.parseColor("#998BC34A");

    /**
     * Turns true only after the wrong-answer animation ends, so taps during the animation are
     * ignored and the next tap opens the failure screen.
     */
    private boolean failureEnabled;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so setup and score initialisation run once;
        // later calls only reset the progress bar and reread the arguments.
        if(rootView == null) {
            initScores();
            levelNumber = 173;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level173, container, false);
            setupViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareNextRound increments currentRound, so stepping back one replays the same
            // round, while resetting to 0 restarts at round 1.
            if (tryAgain) {
                this.currentRound--;
            } else {
                this.currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable Th) {
            Logger.logException(Th, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Preparing first is required because it fills the header, rule and round texts that the
        // message displays.
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void passRoundWithMaximum() {
        // Stores 35% of the current limit, truncated; with a 100 ms tick the four values are 52,
        // 78, 110 and 143, summing to 383, under the five-star bound of 385.
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (round4Time * 0.35));
                }

            }
        } catch (Throwable Th) {
            Logger.logException(Th, "Exception in passRoundWithMaximum in Level130Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Also stops a time-out runnable already posted to the UI thread, which rechecks
        // roundEnded before acting.
        roundEnded = true;
        if(timer != null)
            timer.cancel();

        if(cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause counts as failing the level.
        callback.showFailed(getString(R.string.you_failed_upper),  getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    @Override
    public void calculateStars() {
        // With a 100 ms tick the total is 150 + 225 + 315 + 410 = 1100, so under 385 ticks earns 5
        // stars, under 495 earns 4, under 825 earns 3, under 1012 earns 2, and anything else keeps
        // 1.
        int totalPoints = round1Time + round2Time + round3Time + round4Time;
        // Expects a score for every round 1 to 4; a missing key returns null and the unboxing
        // throws.
        int acquiredPoints = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (acquiredPoints < totalPoints * 0.35) {
            starCount = 5;
        } else if (acquiredPoints < totalPoints * 0.45) {
            starCount = 4;
        } else if (acquiredPoints < totalPoints * 0.75) {
            starCount = 3;
        } else if (acquiredPoints < totalPoints * 0.92) {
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
    public void onLevelStop() {
        super.onLevelStop();

        if(timer != null)
            timer.cancel();
    }

    @Override
    public void nextRound() {
        try {
            // The grid must exist before shuffleCards colours it, and the timer starts last; its
            // count from 0 becomes the score on a correct tap.
            buildCardGrid();
            shuffleCards();
            roundEnded = false;
            startTimer(0);
        } catch(Throwable Th) {
            Logger.reportException(Th, "nextRound Level130Fragment", true);
        }
    }

    private void setFailedScreen() {
        try {
            // getString needs an attached fragment, so a detached fragment shows nothing.
            if(getActivity() == null || !isAdded())
                return;

            headerText = getString(R.string.oops_try_again);

            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level10_you_tapped_wrong_color);
            }
            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable Th) {
            Logger.logException(Th, "Level130Fragment setFailedScreen");
        }
    }

    @Override
    public void onClick(View v) {

        // After a round ends, taps are swallowed until the wrong-answer animation finishes; then
        // any tap, including on the background, opens the failure screen.
        if(roundEnded) {
            if(failureEnabled) {
                setFailedScreen();
            }
            return;
        }

        // Only card cells are FrameLayouts, so background taps during a running round stop here.
        if(!(v instanceof  FrameLayout)) {
            return;
        }

        FrameLayout clickedLay = (FrameLayout) v;
        // Each cell holds one RCardView as its first child, added in buildCardGrid.
        RCardView clickedView = (RCardView) clickedLay.getChildAt(0);
        int clickedColor = clickedView.getBgColor();

        if(clickedColor == correctColor) {
            // Ending the round first makes the timer task stop on its next run, so the tick count
            // read next is the score.
            roundEnded = true;
            timer.cancel();
            roundScores.put(currentRound, elapsedTicks);
            // The last round ends the level with a rating; earlier rounds go straight to the next
            // round's message.
            if (currentRound == totalRounds) {
                calculateStars();
                callback.showSuccessScreen(getExtraMessage(), starCount);
            } else {
                startRound();
            }
        } else {
            // Any other colour fails the round through showWrongAnimation.
            showWrongAnimation(clickedColor);
        }
    }

    private void setupViews() {
        // Runs once per inflated view; the colour tables, listener wiring and score array built
        // here persist across rounds and restarts.
        pairedColors = new HashMap<>();
        colorPairs = new ArrayList<>();
        colorPairs.add(new Pair<>(Color.parseColor("#212121"), Color.parseColor("#212121")));
        colorPairs.add(new Pair<>(Color.parseColor("#F44336"), Color.parseColor("#F44336")));
        colorPairs.add(new Pair<>(Color.parseColor("#B71C1C"), Color.parseColor("#B71C1C")));
        colorPairs.add(new Pair<>(Color.parseColor("#E91E63"), Color.parseColor("#E91E63")));
        colorPairs.add(new Pair<>(Color.parseColor("#880E4F"), Color.parseColor("#880E4F")));
        colorPairs.add(new Pair<>(Color.parseColor("#9C27B0"), Color.parseColor("#9C27B0")));
        colorPairs.add(new Pair<>(Color.parseColor("#9575CD"), Color.parseColor("#9575CD")));
        colorPairs.add(new Pair<>(Color.parseColor("#3F51B5"), Color.parseColor("#3F51B5")));
        colorPairs.add(new Pair<>(Color.parseColor("#283593"), Color.parseColor("#283593")));
        colorPairs.add(new Pair<>(Color.parseColor("#2196F3"), Color.parseColor("#2196F3")));
        colorPairs.add(new Pair<>(Color.parseColor("#B3E5FC"), Color.parseColor("#B3E5FC")));
        colorPairs.add(new Pair<>(Color.parseColor("#80DEEA"), Color.parseColor("#80DEEA")));
        colorPairs.add(new Pair<>(Color.parseColor("#00ACC1"), Color.parseColor("#00ACC1")));
        colorPairs.add(new Pair<>(Color.parseColor("#26A69A"), Color.parseColor("#26A69A")));
        colorPairs.add(new Pair<>(Color.parseColor("#4CAF50"), Color.parseColor("#4CAF50")));
        colorPairs.add(new Pair<>(Color.parseColor("#7CB342"), Color.parseColor("#7CB342")));
        colorPairs.add(new Pair<>(Color.parseColor("#D4E157"), Color.parseColor("#D4E157")));
        colorPairs.add(new Pair<>(Color.parseColor("#FFEB3B"), Color.parseColor("#FFEB3B")));
        colorPairs.add(new Pair<>(Color.parseColor("#FFCA28"), Color.parseColor("#FFCA28")));
        colorPairs.add(new Pair<>(Color.parseColor("#FB8C00"), Color.parseColor("#FB8C00")));
        colorPairs.add(new Pair<>(Color.parseColor("#FFCCBC"), Color.parseColor("#FFCCBC")));
        colorPairs.add(new Pair<>(Color.parseColor("#795548"), Color.parseColor("#795548")));
        colorPairs.add(new Pair<>(Color.parseColor("#E0E0E0"), Color.parseColor("#E0E0E0")));
        colorPairs.add(new Pair<>(Color.parseColor("#616161"), Color.parseColor("#616161")));

        // Both directions are stored so a lookup works from either member of a pair.
        for (Pair<Integer, Integer> pair : colorPairs) {
            pairedColors.put(pair.first, pair.second);
            pairedColors.put(pair.second, pair.first);
        }

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        hintText = (TextView) rootView.findViewById(R.id.hint_textView);
        AppUtils.TextViewUtils.applyAppTypeface(hintText);
        colorChoices = new ArrayList<>();
        roundScores = new SparseArray<>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;
        random = new Random();
        // The background layout gets the listener too, so a tap anywhere after a failure can
        // continue.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    private void prepareNextRound() {
        // Hides the wrong-answer mark left over from a failed attempt.
        wrongView.setVisibility(View.INVISIBLE);
        currentRound++;
        ruleText = getString(R.string.level173_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);
        colorChoices.clear();
        // A fresh shuffle gives each round a new lone colour and a new set of paired colours.
        Collections.shuffle(colorPairs);

        // All four rounds use the same 5 by 3 grid; only the header and the time limit change.
        if(currentRound == 1) {
            rows = 5;
            columns = 3;
            headerText = getLevelTitle();
            maxTime = round1Time;
        } else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            rows = 5;
            columns = 3;
        } else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            rows = 5;
            columns = 3;
        } else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
            rows = 5;
            columns = 3;
        }


        // For 15 cards this adds 1 + 2 * 7 = 15 colours: entry 0 gives the lone colour and entries
        // 1 to 7 give two equal colours each, so the palette needs at least rows * columns / 2 + 1
        // = 8 entries.
        colorChoices.add(colorPairs.get(0).first);
        for(int i = 0; i < (rows * columns) / 2; i++) {
            colorChoices.add(colorPairs.get(i+1).first);
            colorChoices.add(colorPairs.get(i+1).second);
        }

        roundText = getRoundText();
        hintText.setText(null);
        failureEnabled = false;
    }

    private void startTimer(int startTicks) {
        // Ticks and progress share one scale, so the bar is full when elapsedTicks reaches
        // maxTime.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        // Cancelling the old timer keeps only one task counting ticks.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked on every run, so ending or stopping the round halts counting without the
                // Timer reference.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }

                ++elapsedTicks;

                progressBar.setProgress(elapsedTicks);

                // The task cancels itself at the limit; the failure is posted to the UI thread
                // because it changes views.
                if(elapsedTicks >= maxTime) {
                    cancel();
                    if(!roundEnded) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rechecked on the UI thread because a correct tap may have
                                    // ended the round after the post.
                                    if (!roundEnded) {
                                        roundEnded = true;
                                        timeUp = true;
                                        // Passes -1 in place of a tapped colour; the lone-colour
                                        // card still spins to show the answer.
                                        Level173Fragment.this.showWrongAnimation(-1);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }

    private void buildCardGrid() {
        // Rebuilds the grid each round: old rows are removed, equally weighted rows stack
        // vertically, and each row holds equally weighted clickable frames that wrap one card.
        LinearLayout cardRootLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        cardRootLayout.setOrientation(LinearLayout.VERTICAL);
        cardRootLayout.setClickable(false);
        cardRootLayout.removeAllViews();

        if (cards != null) {
            cards.clear();
        }
        // Cards are added in row order; shuffleCards later reorders this list, not the views on
        // screen.
        cards = new ArrayList<>(rows * columns);
        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);
        Activity activity = getActivity();


        for (int r = 0; r < rows; r++) {
            LinearLayout.LayoutParams rowParams;
            LinearLayout rowLayout = new LinearLayout(activity);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            rowParams.weight = 1f;
            rowLayout.setLayoutParams(rowParams);

            for (int col = 0; col < columns; col++) {
                FrameLayout frameLayout = new FrameLayout(activity);
                frameLayout.setClipChildren(false);
                frameLayout.setClipToPadding(false);
                frameLayout.setClickable(true);

                RCardView cardView = new RCardView(activity);
                // A non-clickable card lets the tap reach the frame's listener, which onClick
                // relies on.
                cardView.setClickable(false);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1f;
                params.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                params.gravity = Gravity.CENTER;
                frameLayout.setLayoutParams(params);
                frameLayout.addView(cardView);
                frameLayout.setOnClickListener(this);

                cards.add(cardView);
                rowLayout.addView(frameLayout);
            }
            cardRootLayout.addView(rowLayout);
        }
    }


    private void shuffleCards() {
        // Shuffling the list before colouring it in order puts the lone colour on a random card.
        Collections.shuffle(cards);

        correctColor = colorChoices.get(0);

        RCardView card;
        for (int i = 0; i < cards.size(); i++) {
            card = cards.get(i);
            // Stops the spin left from a failed attempt before recolouring.
            card.clearAnimation();
            card.animate().cancel();
            // For an odd grid, cards and colorChoices hold the same count, so every index is
            // valid.
            card.setCardBackgroundColor(colorChoices.get(i));
        }
    }

    private void showWrongAnimation(final int wrongColor) {
        try {
            if(!isAdded()) {
                return;
            }
            // Wrong taps arrive with roundEnded still false, so it is set here for both failure
            // paths.
            roundEnded = true;

            for(RCardView card : cards) {
                try {
                   if (card.getBgColor() == correctColor) {
                        // The lone-colour card spins without end to reveal the answer, until
                        // shuffleCards clears it next round.
                        Animation spinAnimation = BaseLevelFragment.createRotateAnimation();
                        spinAnimation.setRepeatCount(Animation.INFINITE);
                        card.startAnimation(spinAnimation);
                    } else if(card.getBgColor() == wrongColor) {
                    } else if (card.getBgColor() == pairedColors.get(wrongColor)) {
                    }
                } catch( Throwable Th) {
                    Logger.logException(Th, "animateWrong Level130");
                }
            }
            // Raises the wrong mark above the card grid before it bounces in.
            wrongView.bringToFront();

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!isAdded())
                            return;

                        hintText.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder = AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500L);
                        animationBuilder.playOn(hintText);

                        // With no activity, taps are not armed and no failure screen is requested.
                        if(getActivity() == null) {
                            failureEnabled = false;
                        } else {
                            failureEnabled = true;
                        }

                    } catch (Throwable Th) {
                        Logger.logException(Th, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable Th) {
            Logger.logException(Th, "Exception in animatingWrong in Level130Fragment");
        }
    }
}
