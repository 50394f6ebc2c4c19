/*
 * A four-round counting level. Each round fills a grid of cards with shapes drawn from three of
 * nine icons, shows it for a timed viewing, then slides it away and asks how many cards showed one
 * randomly chosen shape, answered on an on-screen numpad. startRound runs setupRound to set the
 * round's parameters, then hands the intro texts to the callback. nextRound builds and fills the
 * grid and starts the viewing timer. Timer expiry or a tap moves to the answer phase through
 * switchToAnswerPhase, which restarts the timer. The OK key runs checkAnswer, which records the
 * answer-phase ticks for the round and then continues, fails, or computes stars after the last
 * round. elapsedTicks, roundEnded and timer are shared between the Timer thread and the UI thread.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.SquareImageView;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

public class ColorCountFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Maps each shape drawable id to its question prompt; filled in initViews and read through
     * getColorLabel with correctIcon as the key.
     */
    private final HashMap<Integer, String> colorLabels = new HashMap<>();
    private View questionLayout;
    private View secondLayout;
    private EditText answerField;
    private LinearLayout numpadLayout;
    private TextView upTextView;
    private boolean timedOut;

    /**
     * The nine shape drawables; roundIcons holds indexes into this array, not drawable ids.
     */
    private final int[] iconResources;
    /**
     * Drawable id of the shape being asked about, chosen anew by fillCards each round.
     */
    private int correctIcon;
    /**
     * Number of grid cards showing correctIcon, counted while the cards are filled; this is the
     * expected answer.
     */
    private int correctCount;
    private ArrayList<SquareImageView> squareCards;
    private ArrayList<CardView> cardViews;
    private int gridRows;
    private int gridColumns;
    /**
     * Per-round time limits in ticks, not milliseconds; calculateStars and passRoundWithMaximum
     * also use them.
     */
    private final int stageTime1;
    private final int stageTime2;
    private final int stageTime3;
    private final int stageTime4;
    /**
     * Exactly three icon indexes for the current round, rebuilt by setupRound; fillCards draws
     * every card from these.
     */
    private final List<Integer> roundIcons;
    private Timer timer;

    public ColorCountFragment() {
        // Integer division truncates, so each limit is the whole number of ticks that fit in the
        // given milliseconds, e.g. 12000 ms at 50 ms per tick gives 240.
        stageTime1 = 12000 / tickInterval;
        stageTime2 = 22500 / tickInterval;
        stageTime3 = 30500 / tickInterval;
        stageTime4 = 41000 / tickInterval;
        roundIcons = new ArrayList<>();
        iconResources = new int[]{R.drawable.ic_circle_red, R.drawable.ic_circle_green, R.drawable.ic_circle_blue,
                R.drawable.ic_triangle_red, R.drawable.ic_triangle_green, R.drawable.ic_triangle_blue,
                R.drawable.ic_square_red, R.drawable.ic_square_green, R.drawable.ic_square_blue};
    }

    private String getColorLabel() {
        return colorLabels.get(correctIcon);
    }

    /**
     * Slides the view in from one parent width to the right to its resting place; fillAfter keeps
     * it at the end position after the animation.
     */
    public Animation createSlideInAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setFillAfter(true);
        return animation;
    }

    private void initViews() {
        colorLabels.put(R.drawable.ic_circle_blue, getString(R.string.level72_ask_blue_circles));
        colorLabels.put(R.drawable.ic_circle_red, getString(R.string.level72_ask_red_circles));
        colorLabels.put(R.drawable.ic_circle_green, getString(R.string.level72_ask_green_circles));
        colorLabels.put(R.drawable.ic_triangle_blue, getString(R.string.level72_ask_blue_triangles));
        colorLabels.put(R.drawable.ic_triangle_red, getString(R.string.level72_ask_red_triangles));
        colorLabels.put(R.drawable.ic_triangle_green, getString(R.string.level72_ask_green_triangles));
        colorLabels.put(R.drawable.ic_square_blue, getString(R.string.level72_ask_blue_squares));
        colorLabels.put(R.drawable.ic_square_red, getString(R.string.level72_ask_red_squares));
        colorLabels.put(R.drawable.ic_square_green, getString(R.string.level72_ask_green_squares));

        // Keyed by round number 1 to 4, each entry holding the ticks spent answering that round.
        roundScores = new SparseArray<>(5);
        progressBar = rootView.findViewById(R.id.timeProgressBar);
        totalRounds = 4;
        // Delay handed to callback.showMessage with the round intro.
        delay = 10000;
        random = new Random();
        // Taps on this layout go to onClick, which ends the viewing phase early or shows the
        // failed screen once the round has ended.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
        questionLayout = rootView.findViewById(R.id.linearLayout1);
        secondLayout = rootView.findViewById(R.id.second_layout);
        upTextView = rootView.findViewById(R.id.text_view_up);
        numpadLayout = rootView.findViewById(R.id.numpad);
        answerField = rootView.findViewById(R.id.editText);

        // One shared listener routes every numpad key to onNumpadClick, which tells the keys apart
        // by view id.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNumpadClick(v);
            }
        };

        // Only LinearLayout children are treated as key rows; any other child of the numpad gets
        // no listener.
        for (int i = 0; i < numpadLayout.getChildCount(); i++) {
            View view = numpadLayout.getChildAt(i);
            if (view instanceof LinearLayout) {
                LinearLayout rowView = (LinearLayout) view;
                for (int j = 0; j < rowView.getChildCount(); j++) {
                    View cellView = rowView.getChildAt(j);
                    cellView.setOnClickListener(onClickListener);
                    // A long press on the first key of the fourth row clears the answer
                    if (i == 3 && j == 0) {
                        cellView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                answerField.setText("");
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    private boolean isQuestionVisible() {
        return questionLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Increments currentRound before choosing parameters, so restartRound must set currentRound
     * one below the round it wants. Grids grow 5x3, 6x4, 7x5 and 9x6, giving 15, 24, 35 and 54
     * cards. Any round outside 1 to 4 leaves roundIcons empty and keeps the previous grid size.
     */
    private void setupRound() {
        currentRound++;
        answerField.setText("");
        // Posting a second clear empties the field again after any updates already queued on the
        // view have run.
        answerField.post(new Runnable() {
            @Override
            public void run() {
                answerField.setText("");
            }
        });
        ruleText = getString(R.string.level72_rule);
        tapToContinueText = getString(R.string.level33_tap_to_continue);

        roundIcons.clear();
        if (currentRound == 1) {
            roundIcons.add(5);
            roundIcons.add(0);
            roundIcons.add(7);
            gridRows = 5;
            gridColumns = 3;
            headerText = getLevelTitle();
            maxTime = stageTime1;
        } else {
            if (currentRound == 2) {
                headerText = getString(R.string.success_congrats);
                maxTime = stageTime2;
                roundIcons.add(3);
                roundIcons.add(1);
                roundIcons.add(8);
                gridRows = 6;
                gridColumns = 4;
            } else if (currentRound == 3) {
                headerText = getString(R.string.success_congrats);
                maxTime = stageTime3;
                roundIcons.add(4);
                roundIcons.add(2);
                roundIcons.add(6);
                gridRows = 7;
                gridColumns = 5;
            } else if (currentRound == 4) {
                headerText = getString(R.string.success_congrats);
                maxTime = stageTime4;
                // randomInt is inclusive at both ends, so this picks one of three icon sets with
                // equal chance.
                int choice = randomInt(0, 2);
                if (choice == 0) {
                    roundIcons.add(6);
                    roundIcons.add(0);
                    roundIcons.add(3);
                } else if (choice == 1) {
                    roundIcons.add(7);
                    roundIcons.add(1);
                    roundIcons.add(4);
                } else {
                    roundIcons.add(8);
                    roundIcons.add(2);
                    roundIcons.add(5);
                }
                gridRows = 9;
                gridColumns = 6;
            }
        }
        roundText = getRoundText();
    }

    /**
     * The round's elapsed ticks are stored before the answer is checked, so a wrong answer still
     * overwrites that round's score. Empty or non-numeric input makes parseInt throw. The catch
     * turns that into a failure with -1, which shows only the correct count.
     */
    private void checkAnswer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
            roundScores.put(currentRound, elapsedTicks);
            elapsedTicks = 0;
            progressBar.setVisibility(View.INVISIBLE);
            int answer = Integer.parseInt(answerField.getText().toString());
            if (answer == correctCount) {
                // After a correct answer on round 4, stars are computed from all four stored
                // scores before the success screen appears. Otherwise the next round's intro is
                // started.
                if (currentRound == totalRounds) {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                showFailedScreen(answer);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Error in okClicked");
            showFailedScreen(-1);
        }
    }

    /**
     * Slides the view left by one parent width, the counterpart of createSlideInAnimation, and
     * holds the final off-screen position.
     */
    private Animation createSlideOutAnimation() {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        animation.setRepeatCount(0);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Clearing the field and hiding the progress bar is posted to the UI thread. The failure texts
     * are chosen here: a timeout message when timedOut is set, only the correct count when answer
     * is negative, otherwise both counts.
     */
    private void showFailedScreen(final int answer) {
        try {
            Activity activity = getActivity();
            if (activity != null && isAdded()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        answerField.setText("");
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                });
                if (timedOut) {
                    headerText = getString(R.string.time_is_up);
                    ruleText = String.format(getResources().getString(R.string.correct_answer_was), correctCount);
                    // timedOut is reset here so a later failure in another round is not reported
                    // as a timeout.
                    timedOut = false;
                } else {
                    if (answer < 0) {
                        ruleText = String.format(getResources().getString(R.string.correct_answer_was), correctCount);
                    } else {
                        ruleText = String.format(getResources().getString(R.string.correct_answer_your_answer_format), correctCount, answer);
                    }
                    headerText = getString(R.string.you_failed_upper);
                }
                // Passing null for the continue text to callback.showFailed differs from the empty
                // string used in onPauseBlocked.
                tapToContinueText = null;
                roundText = getRoundText();
                callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
            }
        } catch (Throwable e) {
            Logger.logException(e, "Level72Fragment setFailedScreen");
        }
    }

    private void showQuestionView() {
        questionLayout.setVisibility(View.VISIBLE);
        secondLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the prompt first, then chains two animations. When the grid has slid out, it is hidden
     * and the answer layout is shown and slid in. Only when that slide-in ends is the timer
     * restarted from zero, so answer time excludes the animations. The answer phase uses the same
     * maxTime as the viewing phase.
     */
    private void switchToAnswerPhase() {
        upTextView.setText(getColorLabel());
        Animation animation = createSlideOutAnimation();
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                questionLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.VISIBLE);
                Animation innerAnimation = createSlideInAnimation();
                innerAnimation.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        startTimer(0);
                    }
                });
                secondLayout.startAnimation(innerAnimation);
            }
        });
        questionLayout.startAnimation(animation);
    }

    /**
     * Cancels any running timer first, so only one tick task is ever active. The first tick fires
     * immediately, then one every tickInterval ms on the Timer's background thread. For example,
     * with maxTime 240, the task cancels itself on the 240th increment and posts the timeout
     * handling to the UI thread.
     */
    private void startTimer(int startTicks) {
        elapsedTicks = startTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // roundEnded or isStopped stops the task at its next tick; onRelease relies on
                // this by setting roundEnded.
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);
                if (elapsedTicks < maxTime) {
                    return;
                }
                cancel();
                if (!roundEnded) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        cancel();
                        return;
                    }
                    // Time is up: move on to the answer phase, or fail if already answering
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread because the round may have ended
                            // between the tick and this run; an answer resets elapsedTicks.
                            if (!roundEnded && elapsedTicks >= maxTime) {
                                if (isQuestionVisible()) {
                                    switchToAnswerPhase();
                                } else {
                                    timedOut = true;
                                    showFailedScreen(-1);
                                }
                            }
                        }
                    });
                }
            }
        }, 0L, tickInterval);
    }

    /**
     * Keys are CardViews whose first child is a TextView holding the key label. OK checks the
     * answer, Del removes the last character, and every other key appends its label, e.g. pressing
     * 1 then 2 gives 12.
     */
    private void onNumpadClick(View view) {
        if (view instanceof CardView) {
            CardView cardView = (CardView) view;
            TextView textView = (TextView) cardView.getChildAt(0);
            String displayText = textView.getText() + "";
            String currentText = answerField.getText() + "";

            try {
                if (view.getId() == R.id.cardOK) {
                    checkAnswer();
                } else if (view.getId() == R.id.cardDel) {
                    if (currentText.length() > 0) {
                        answerField.setText(currentText.substring(0, currentText.length() - 1));
                    }
                } else {
                    answerField.setText(currentText + displayText);
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in clickedNum Level4Fragment");
            }
        }
    }

    /**
     * Reuses linearLayout1, the same view as questionLayout, as the grid container, clearing its
     * old rows and card lists first. Each row gets weight 1 so rows share the height equally. Each
     * card gets weight 1 so cards share the row width. Every card clicks through to onClick, so
     * tapping a card also ends the viewing phase early.
     */
    private void createGrid() {
        LinearLayout container = rootView.findViewById(R.id.linearLayout1);
        container.setOrientation(LinearLayout.VERTICAL);
        container.removeAllViews();
        if (cardViews != null) {
            cardViews.clear();
            squareCards.clear();
        }
        squareCards = new ArrayList<>(gridRows * gridColumns);
        cardViews = new ArrayList<>(gridRows * gridColumns);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();

        for (int i = 0; i < gridRows; i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1.0f;
            row.setLayoutParams(layoutParams);

            for (int j = 0; j < gridColumns; j++) {
                CardView cardView = new CardView(activity);
                float cardRadius = 10.0f;
                cardView.setRadius(cardRadius);
                cardView.setCardBackgroundColor(AppUtils.ColorUtils.white);
                SquareImageView imageView = new SquareImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.weight = 1.0f;
                params.setMargins(margin, margin, margin, margin);
                params.gravity = Gravity.CENTER;
                cardView.setLayoutParams(params);
                cardView.addView(imageView);
                cardView.setOnClickListener(this);
                squareCards.add(imageView);
                row.addView(cardView);
                cardViews.add(cardView);
            }
            container.addView(row);
        }
    }

    /**
     * Must run after createGrid, since it iterates squareCards. The asked-about icon and every
     * card are each drawn independently from the three round icons. The answer can therefore range
     * from zero to the whole grid; for 15 cards it averages 5.
     */
    private void fillCards() {
        correctCount = 0;
        correctIcon = iconResources[roundIcons.get(randomInt(0, roundIcons.size() - 1))];

        for (int i = 0; i < squareCards.size(); i++) {
            SquareImageView card = squareCards.get(i);
            int iconId = iconResources[roundIcons.get(randomInt(0, roundIcons.size() - 1))];
            if (iconId == correctIcon) {
                correctCount++;
            }
            card.setImageResource(iconId);
        }
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper), getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Inclusive range: randomInt(0, 2) calls nextInt(3) and returns 0, 1 or 2.
     */
    public int randomInt(int min, int max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Compares the summed answer ticks of all four rounds with the summed limits: under 35% gives
     * 5 stars, under 45% gives 4, under 75% gives 3, under 92% gives 2, else 1. For example, if
     * the limits sum to 1000 ticks and the scores to 400, that is 40% and 4 stars.
     */
    @Override
    public void calculateStars() {
        int totalTime = stageTime1 + stageTime2 + stageTime3 + stageTime4;
        int score = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);
        starCount = 1;
        if (score < totalTime * 0.35) {
            starCount = 5;
        } else if (score < totalTime * 0.45) {
            starCount = 4;
        } else if (score < totalTime * 0.75) {
            starCount = 3;
        } else if (score < totalTime * 0.92) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if (starCount == 5) {
            return getString(R.string.you_have_good_eye);
        }
        return getBeFasterMessage();
    }

    /**
     * tryAgain moves currentRound back one so setupRound's increment repeats the same round;
     * otherwise it resets to 0 so play starts at round 1.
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the round state, then hands texts and delay to the callback. Building the grid
     * waits until nextRound.
     */
    @Override
    public void startRound() {
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Order matters: the grid must exist before fillCards fills it, and the question view must be
     * visible before the timer starts, because timeout handling checks that visibility.
     */
    @Override
    public void nextRound() {
        try {
            createGrid();
            fillCards();
            showQuestionView();
            startTimer(0);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level72Fragment", true);
        }
    }

    /**
     * Stores 35% of the current round's limit as its score, truncated to int, e.g. a 240-tick
     * limit stores 84.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null) {
                if (currentRound == 1) {
                    roundScores.put(1, (int) (stageTime1 * 0.35));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (stageTime2 * 0.35));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (stageTime3 * 0.35));
                } else if (currentRound == 4) {
                    roundScores.put(4, (int) (stageTime4 * 0.35));
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    /**
     * Setting roundEnded makes any running timer task cancel itself on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
        if (squareCards != null) {
            squareCards.clear();
            squareCards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Handles taps on the background layout and on grid cards. After the round has ended a tap
     * shows the failed screen. During viewing it cancels the timer and moves straight to the
     * answer phase. During the answer phase taps do nothing here.
     */
    @Override
    public void onClick(View v) {
        if (roundEnded) {
            showFailedScreen(-1);
        } else if (isQuestionVisible()) {
            if (timer != null) {
                timer.cancel();
                switchToAnswerPhase();
            }
        }
    }

    /**
     * Views and listeners are built only when rootView is null, so a recreated view keeps the
     * existing layout and state. The progress bar is reset each time, and the arguments are
     * handled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 72;
            totalRounds = 4;
            rootView = inflater.inflate(R.layout.fragment_level72, container, false);
            initViews();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        handleExtra(getArguments());
        return rootView;
    }
}
