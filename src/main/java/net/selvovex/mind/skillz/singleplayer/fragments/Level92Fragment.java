/*
 * Runs a four-round counting level on a 13-by-8 grid of cards: each round one symbol is scattered
 * over a random number of cells among other symbols, a digit in rounds 1 and 3 and a letter in
 * rounds 2 and 4. The player sets a counter with minus and plus and confirms with OK. startRound
 * picks the target and rule text and asks the callback to show the round message; nextRound fills
 * the grid and starts a fixed-rate timer whose elapsed ticks become the round score. A correct
 * answer stores the ticks and starts the next round, or after round 4 turns the total into stars;
 * a wrong answer or a timeout highlights the target cells, slides in the failure bar and waits for
 * a tap before reporting failure. The roundEnded, answerEnabled and awaitingTap flags are shared
 * by the UI thread and the timer thread to stop the timer and ignore late input.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

/**
 * Acts as the single click listener for the root view, every grid card, the counter buttons and
 * the OK card, telling them apart by view id in onClick.
 */
public class Level92Fragment extends BaseLevelFragment implements View.OnClickListener {

    private View bottomFailed;
    private TextView failedText;
    private TextView tapToContinueTextView;
    private View bottomLayout;

    /**
     * Symbol pools; after a shuffle, element 0 is the round's target and elements 1 onward are
     * fillers, so filler cells never show the target.
     */
    private List<Integer> digits;
    private List<String> letters;
    /**
     * Number of cells showing targetValue this round, which the submitted counter value must
     * equal.
     */
    private int correctAnswer;
    /**
     * Last submitted count, or -1 after a timeout, which showFailedScreen uses to choose the
     * time-is-up text.
     */
    private int userAnswer;
    private Timer timer;
    /**
     * Same order as cardViews when built, but nextRound shuffles only this list, so afterwards its
     * indexes no longer match cardViews.
     */
    private ArrayList<TextView> cellTexts;
    private ArrayList<CardView> cardViews;
    private TextView countsText;
    private boolean answerEnabled;
    /**
     * Text of the target symbol, compared with each cell's text to find the cells to highlight.
     */
    private String targetValue;
    /**
     * True only after the wrong-answer animation has ended; while set, a tap on the root view or
     * any card opens the failure screen.
     */
    private boolean awaitingTap = false;

    /**
     * Round limits in timer ticks, milliseconds divided by the timer period tickInterval; a 100 ms
     * period, for instance, would give 280 ticks for round 1 and 270 for the others.
     */
    private final int round1Time = 28000 / tickInterval;
    private final int round2Time = 27000 / tickInterval;
    private final int round3Time = 27000 / tickInterval;
    private final int round4Time = 27000 / tickInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built only on the first call; later calls reuse the cached rootView and its
        // grid, while the progress bar reset and the argument handling run every time.
        if(rootView == null) {
            initScores();
            levelNumber = 92;
            totalRounds = 4;
            rootView = inflater.inflate(net.selvovex.mind.skillz.R.layout.fragment_level92, container, false);
            initViews();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void calculateStars() {
        // Scores are elapsed ticks, so lower is better and the star band depends on the share of
        // the summed limits that was used.
        int maxScore = round1Time + round2Time + round3Time + round4Time;
        int userScore = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        // Starts at one star and climbs for faster totals: under 68% of maxScore gives 5, under
        // 75% gives 4, under 88% gives 3, under 94% gives 2. With limits 280+270+270+270 = 1090, a
        // total of 700 is under 741.2 and earns 5, while 1000 lies between 959.2 and 1024.6 and
        // earns 2.
        starCount = 1;
        if(userScore < maxScore*0.68) {
            starCount = 5;
        } else if(userScore < maxScore*0.75) {
            starCount = 4;
        } else if(userScore < maxScore*0.88) {
            starCount = 3;
        } else if(userScore < maxScore*0.94) {
            starCount = 2;
        }

        String scoreLog = "score: " + starCount + " " + maxScore + " " + userScore;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // setupRound always increments currentRound, so stepping back one replays the same
            // round and resetting to 0 restarts at round 1; roundEnded is cleared so the next
            // timer task does not cancel itself on its first tick.
            if(tryAgain) {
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

    @Override
    public void startRound() {
        // Only prepares the round and shows its message; filling the grid and starting the timer
        // happen in nextRound.
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Returns the screen to a playable state: hides the wrong mark, re-enables OK, swaps the
        // failure bar back for the counter bar, and clears the text, highlight colours and card
        // backgrounds left by the last round.
        wrongView.setVisibility(View.INVISIBLE);
        answerEnabled = true;
        awaitingTap = false;
        resetBottomLayout();
        clearCells();
        resetCardColors();

        // Shuffling the cell list scatters the targets, because the fill loop below writes them
        // into the first correctAnswer entries of this list.
        Collections.shuffle(cellTexts);

        // Each round draws the target count from an inclusive range that grows with the round
        // (4-10, 9-16, 13-20, 17-23) and presets the counter to a guess inside it. Only the pool
        // not used for this round's cells is reshuffled here, so element 0 of the used pool still
        // equals the targetValue set in setupRound.
        if(currentRound == 1) {
            correctAnswer = randomInRange(4, 10);
            countsText.setText(String.valueOf(6));
        } else if(currentRound == 2) {
            Collections.shuffle(digits);
            correctAnswer = randomInRange(9, 16);
            countsText.setText(String.valueOf(12));
        } else if(currentRound == 3) {
            Collections.shuffle(letters);
            correctAnswer = randomInRange(13, 20);
            countsText.setText(String.valueOf(17));
        } else {
            Collections.shuffle(digits);
            correctAnswer = randomInRange(17, 23);
            countsText.setText(String.valueOf(20));
        }


        // The first correctAnswer cells show the target value (index 0), the rest any other value
        for(int i = 0;i < cellTexts.size();i++) {
            if(i < correctAnswer) {
                // Even rounds use letters and odd rounds digits, matching the target type chosen
                // in setupRound.
                cellTexts.get(i).setText(String.valueOf((currentRound % 2 == 0 ? letters : digits).get(0)));
            } else {
                // Fillers come from index 1 to the last index, so none repeats the target and the
                // target count is exactly correctAnswer; for digits this is randomInRange(1, 9).
                cellTexts.get(i).setText(String.valueOf((currentRound % 2 == 0 ?  letters.get(randomInRange(1, letters.size()-1)) : digits.get(randomInRange(1, digits.size()-1)))));
            }
        }


        // The timer task cancels itself on any tick that sees roundEnded set, so it must be false
        // before the timer starts.
        roundEnded = false;
        startTimer(0);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if(roundScores != null) {
                if (currentRound == 1) {
                    // Records 68% of the round's limit, truncated to an int, as though the round
                    // were answered at that pace; a 280-tick limit stores 190.
                    roundScores.put(currentRound, (int) (round1Time * 0.68));
                } else if (currentRound == 2) {
                    roundScores.put(currentRound, (int) (round2Time * 0.68));
                } else if (currentRound == 3) {
                    roundScores.put(currentRound, (int) (round3Time * 0.68));
                } else if (currentRound == 4) {
                    roundScores.put(currentRound, (int) (round4Time * 0.68));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level92Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Set before cancelling so any tick that still runs cancels itself rather than updating
        // views.
        roundEnded = true;
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
        } catch (Throwable t) {
            //do nothing
        }
        // The lists are emptied and dropped so the fragment stops holding the grid's views.
        if(cellTexts != null) {
            cellTexts.clear();
        }
        cellTexts = null;
        if(cardViews != null) {
            cardViews.clear();
        }
        cardViews = null;
        countsText = null;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Only cancels; the field keeps the old timer, which startTimer cancels again before
        // making a new one.
        if(timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // A blocked pause ends the level as failed, reported with the current round's text.
        callback.showFailed(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), getString(R.string.you_failed_upper), getRoundText());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps an existing callback and accepts the host only when it implements GameCallback;
        // otherwise callback stays as it was.
        if(callback == null && context instanceof GameCallback) {
            this.callback = (GameCallback) context;
        }
    }

    private void setupRound() {
        answerEnabled = true;
        // restartRound depends on this increment when it steps currentRound back or to 0;
        // correctAnswer stays 0 until nextRound picks the real count.
        currentRound++;
        correctAnswer = 0;
        // Rounds 1 and 3 pick a digit target and rounds 2 and 4 a letter; each shuffles its pool
        // and takes element 0, which nextRound later writes into the target cells. A currentRound
        // above 4 leaves header, time and target from the previous round.
        if(currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Time;
            Collections.shuffle(digits);
            targetValue = "" + String.valueOf(digits.get(0));
            ruleText = String.format(getString(R.string.level92_rule_numbers), "" + String.valueOf(digits.get(0)));
        } else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
            Collections.shuffle(letters);
            targetValue = letters.get(0);
            ruleText = String.format(getString(R.string.level92_rule_letters), "" + letters.get(0));
        } else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
            Collections.shuffle(digits);
            targetValue = "" + String.valueOf(digits.get(0));
            ruleText = String.format(getString(R.string.level92_rule_numbers), "" + String.valueOf(digits.get(0)));
        } else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
            Collections.shuffle(letters);
            targetValue = letters.get(0);
            ruleText = String.format(getString(R.string.level92_rule_letters), "" + letters.get(0));
        }

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();

        // Clears the old failure message and hides the wrong mark before the round message is
        // shown.
        failedText.setText(null);
        wrongView.setVisibility(View.INVISIBLE);

        awaitingTap = false;
    }

    private void resetBottomLayout() {
        bottomFailed.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        // The root view listens too, so after a wrong answer a tap anywhere reaches the final
        // branch of onClick.
        rootView.setOnClickListener(this);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        bottomLayout = rootView.findViewById(net.selvovex.mind.skillz.R.id.bottom_layout);
        bottomFailed = rootView.findViewById(net.selvovex.mind.skillz.R.id.bottom_failed);
        failedText = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.failed_text_view);
        tapToContinueTextView = (TextView) rootView.findViewById(net.selvovex.mind.skillz.R.id.tap_to_continue_text_view);
        applyGameFont(tapToContinueTextView);
        applyGameFont(failedText);

        random = new Random();
        // Ten digits and seventeen letters, all distinct, so element 0 of a shuffled pool names
        // one symbol that no filler can match.
        digits = new ArrayList<>();
        digits.add(0);
        digits.add(1);
        digits.add(2);
        digits.add(3);
        digits.add(4);
        digits.add(5);
        digits.add(6);
        digits.add(7);
        digits.add(8);
        digits.add(9);

        letters = new ArrayList<>();
        letters.add("Q");
        letters.add("W");
        letters.add("E");
        letters.add("R");
        letters.add("T");
        letters.add("Y");
        letters.add("U");
        letters.add("A");
        letters.add("S");
        letters.add("D");
        letters.add("F");
        letters.add("G");
        letters.add("H");
        letters.add("J");
        letters.add("K");
        letters.add("M");
        letters.add("N");

        progressBar=(ProgressBar)rootView.findViewById(R.id.timeProgressBar);

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout.setOrientation(android.widget.LinearLayout.VERTICAL);
        cellTexts = new ArrayList<>();
        cardViews = new ArrayList<>();

        // Converts the dimension from pixels to density-independent units, truncated to an int,
        // and applies it as sp so text follows the user's font scale; 48 px at density 2.0 gives
        // 24 sp.
        final float textSize = (int)(getResources().getDimension(R.dimen.level15_card_text_size) / getResources().getDisplayMetrics().density);
        final int cardBackgroundColor = ColorUtils.white;
        final int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        final Activity activity = getActivity();

        // Builds 13 rows of 8 cards, 104 cells in all; weight 1 on rows and cards splits the space
        // evenly, and each card and its TextView enter the two lists at the same index.
        for (int i = 0; i < 13; i++) {
            LinearLayout ll = new LinearLayout(activity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            ll.setLayoutParams(params);
            for (int j = 0; j < 8; j++) {
                final CardView cardView = new CardView(activity);
                cardView.setRadius(10);
                cardView.setCardBackgroundColor(cardBackgroundColor);
                final TextView textView = new TextView(activity);
                LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                cardParams.weight = 1;
                cardParams.setMargins(margin, margin, margin, margin);
                cardParams.gravity = Gravity.CENTER;
                cardView.setLayoutParams(cardParams);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                textView.setTextColor(ColorUtils.textColorPrimary);
                textView.setGravity(Gravity.CENTER);
                textView.setIncludeFontPadding(false);
                cardView.addView(textView);
                // A card tap only has an effect while awaitingTap is true.
                cardView.setOnClickListener(this);
                cellTexts.add(textView);
                ll.addView(cardView);
                cardViews.add(cardView);

            }
            linearLayout.addView(ll);
        }

        countsText = (TextView) rootView.findViewById(R.id.counts_text_view);
        countsText.setTypeface(AppPreferences.font);
        // Minus, plus and OK are told apart by view id in onClick.
        rootView.findViewById(R.id.minus_button).setOnClickListener(this);
        rootView.findViewById(R.id.plus_button).setOnClickListener(this);

        rootView.findViewById(R.id.ok_card_view).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Minus stops at 0; if the counter text does not parse, minus and plus both reset it to 0.
        if (id == R.id.minus_button) {
            String countString = countsText.getText().toString();

            try {
                int num = Integer.parseInt(countString);
                num--;
                if (num >= 0) {
                    countsText.setText(String.valueOf(num));
                }
            } catch (Throwable t) {
                countsText.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.plus_button) {
            String countString = countsText.getText().toString();

            try {
                int num = Integer.parseInt(countString);
                // Plus has no upper bound.
                num++;
                countsText.setText(String.valueOf(num));
            } catch (Throwable t) {
                countsText.setText(String.valueOf(0));
            }
        } else if (v.getId() == R.id.ok_card_view) {
            // answerEnabled blocks a second OK press and any OK after a timeout; the timer is
            // cancelled so the tick count stops at the moment of the answer.
            if(!answerEnabled) return;
            answerEnabled = false;
            timer.cancel();
            boolean isCorrect = true;
            try {
                // Text that cannot be parsed counts as a wrong answer of 0, which keeps
                // showFailedScreen on the your-answer message instead of the time-is-up one.
                userAnswer = Integer.parseInt(countsText.getText().toString());
                if(userAnswer != correctAnswer) {
                    isCorrect = false;
                }
            } catch (Throwable t) {
                userAnswer = 0;
                isCorrect = false;
            }

            if(isCorrect) {
                roundEnded = true;
                // The stored score is the number of ticks used, so faster answers score lower and
                // earn more stars.
                roundScores.put(currentRound, elapsedTicks);
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getBeFasterMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                // Highlighting ends the round and, once its animation finishes, sets awaitingTap
                // so the next tap on a card or the root view opens the failure screen.
                highlightCorrectCell();
                showFailedLayout();
            }


        } else {
            // Root view and card taps land here; before the wrong-answer animation ends they do
            // nothing.
            if (awaitingTap) {
                showFailedScreen();
            }
        }

    }

    private void highlightCorrectCell() {
        try {
            // Skipped when the fragment is detached, since the work needs the host's views and
            // resources.
            if(!isAdded()) return;
            // Marks the round over so the timer task cancels itself on its next tick.
            roundEnded=true;
            wrongView.bringToFront();

            for(TextView cell : cellTexts) {
                // Matches by displayed text; fillers never carry targetValue, so only the target
                // cells get the accent colour.
                if(cell.getText().toString().equals(targetValue)) {
                    cell.setTextColor(ColorUtils.colorAccent);
                }
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if (!isAdded()) return;
                        // The tap prompt is posted and awaitingTap armed only after the bounce
                        // ends; if the host activity is gone, taps stay disarmed.
                        postTapToContinue(0);
                        if (getActivity() == null) {
                            awaitingTap = false;
                            return;
                        }
                        awaitingTap = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    private void applyGameFont(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }



    private void showFailedLayout() {
        try {
            if (!isAdded()) return;
            // Slides the counter bar left out of view over 200 ms, then swaps in the failure bar
            // with the correct count and slides it in from the right over 250 ms.
            bottomLayout.setVisibility(View.VISIBLE);
            Animation slideOut = createSlideOutAnimation();
            slideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE keeps the counter bar's space in the layout; resetBottomLayout
                    // makes it visible again and hides the failure bar with GONE.
                    bottomLayout.setVisibility(View.INVISIBLE);
                    bottomFailed.setVisibility(View.VISIBLE);
                    failedText.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));
                    bottomFailed.startAnimation(createEnterAnimation());
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            bottomLayout.startAnimation(slideOut);
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment showFailedLayout");
        }
    }

    private void showFailedScreen() {
        try {
            if(!isAdded()) {
                return;
            }
            // Disarmed first so further taps do not open the failure screen again.
            awaitingTap = false;
            // A negative userAnswer comes from the timeout, since the counter never drops below 0,
            // and gives the time-is-up message; otherwise both the correct and the submitted count
            // are shown.
            if (userAnswer < 0) {
                headerText = getString(R.string.time_is_up);
                ruleText = String.format(getString(R.string.correct_answer_was), correctAnswer);
            } else {
                headerText = getString(R.string.you_failed_upper);
                ruleText = String.format(getString(R.string.correct_answer_your_answer_format), correctAnswer, userAnswer);
            }
            callback.showFailed(headerText, ruleText, "", getRoundText());
        } catch (Throwable t) {
            Logger.logException(t, "LevelFragment setFailedScreen");
        }
    }

    private void clearCells() {
        // Undoes the accent highlight by restoring greyDark text and removes any cell background.
        for(TextView cardView : cellTexts) {
            cardView.setText(null);
            cardView.setBackgroundColor(Color.TRANSPARENT);
            cardView.setBackground(null);
            cardView.setTextColor(ColorUtils.greyDark);
        }
    }

    private void resetCardColors() {
        // Cards return to the white background they were built with.
        for(CardView cardView : cardViews) {
            cardView.setCardBackgroundColor(ColorUtils.white);
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(callback == null && activity instanceof GameCallback) {
            this.callback = (GameCallback) activity;
        }
    }




    /**
     * Both bounds are inclusive: randomInRange(4, 10) calls nextInt(7) and adds 4, giving 4 to 10.
     * max below min gives nextInt a non-positive bound, which throws.
     */
    private int randomInRange(int min, int max) {
        return random.nextInt((max - min) + 1) + min;
    }

    private Animation createSlideOutAnimation() {
        // Moves the view one parent width to the left with no vertical motion, speeding up;
        // fill-after is off, so the view jumps back when it ends, which is why the listener hides
        // it.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setRepeatCount(0);
        slide.setDuration(200);
        slide.setFillAfter(false);
        slide.setInterpolator(new AccelerateInterpolator());
        return slide;
    }

    private Animation createEnterAnimation() {
        // Starts one parent width to the right and slows into place.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        slide.setDuration(250);
        slide.setInterpolator(new DecelerateInterpolator());
        slide.setFillAfter(false);
        return slide;
    }

    private void startTimer(final int startTicks) {
        // Resets the count and cancels any earlier timer so one task ticks the round; it runs at
        // once and then every tickInterval milliseconds on the Timer's own thread.
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if(timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Either flag ends the task without touching the views.
                if(roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                // On reaching the limit the bar is emptied by setting max and progress to 1 and
                // then progress to 0.
                if (elapsedTicks >= maxTime) {
                    cancel();
                    if (!roundEnded) {
                        progressBar.setMax(1);
                        progressBar.setProgress(1);
                        progressBar.setProgress(0);
                        // Failure handling changes views, so it is posted to the UI thread and
                        // checks roundEnded again there, since an OK press may have ended the
                        // round in between.
                        Activity activity = getActivity();
                        if (activity == null) {
                            cancel();
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!roundEnded) {
                                        answerEnabled = false;
                                        // highlightCorrectCell sets roundEnded, which also stops
                                        // any later timer work.
                                        highlightCorrectCell();
                                        // A negative answer marks that the time ran out
                                        userAnswer = -1;
                                        showFailedLayout();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }, 0, tickInterval);
    }
}
