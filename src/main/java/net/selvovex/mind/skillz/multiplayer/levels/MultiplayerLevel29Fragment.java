/*
 * Runs a three-round multiplayer puzzle: three rows of equations use icons for hidden numbers, and
 * the player dials in the value of a final expression with minus and plus buttons, then confirms
 * with an OK card. onCreateView inflates the layout once and binds the views. startRound advances
 * currentRound through prepareRound and shows an intro screen via the callback. nextRound draws
 * random values, writes the equations and stores correctAnswer. onClick compares the dialed count
 * with correctAnswer: a match records elapsedTicks and either starts the next round or, after the
 * last, sends the count and shows the won waiting screen, while a mismatch plays the wrong label
 * and slides in a failed panel that shows the answer and finishes the round.
 */
package net.selvovex.mind.skillz.multiplayer.levels;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.singleplayer.fragments.BaseLevelFragment;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.AppUtils;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Implements View.OnClickListener itself. The TextView fields hold the operand, icon, operator and
 * result slots of the up, middle and down rows plus the ask line, all looked up in onCreateView.
 */
public class MultiplayerLevel29Fragment extends MultiplayerLevelFragment implements View.OnClickListener {
    /**
     * Source of every random operand in nextRound; one instance serves all rounds.
     */
    private final Random random = new Random();
    private TextView wrongView;

    private TextView countsTextView;

    private View bottomLayout;

    private View bottomFailedLayout;

    /**
     * Opened by nextRound and closed before any answer is judged, on a wrong answer and in
     * showFailedPanel, so the OK card scores at most one answer per round.
     */
    private boolean answerEnabled = false;

    /**
     * Value the player must enter for the current round. prepareRound resets it to 0, nextRound
     * sets it, and the failed panel prints it.
     */
    private int correctAnswer;

    private TextView text1Up;

    private TextView text2Up;

    private TextView text3Up;

    private TextView image1Up;

    private TextView image2Up;

    private TextView image3Up;

    private TextView operator1Up;

    private TextView operator2Up;

    private TextView operatorEqualUp;

    private TextView resultTextUp;

    private TextView resultImageUp;

    private TextView text1Middle;

    private TextView image1Middle;

    private TextView operator1Middle;

    private TextView text2Middle;

    private TextView image2Middle;

    private TextView operator2Middle;

    private TextView text3Middle;

    private TextView image3Middle;

    private TextView operatorEqualMiddle;

    private TextView resultTextMiddle;

    private TextView resultImageMiddle;

    private TextView text1Down;

    private TextView image1Down;

    private TextView operator1Down;

    private TextView text2Down;

    private TextView image2Down;

    private TextView operator2Down;

    private TextView text3Down;

    private TextView image3Down;

    private TextView operatorEqualDown;

    private TextView resultTextDown;

    private TextView resultImageDown;

    private TextView textAsk;

    private TextView imageAsk;

    private TextView operatorAsk;

    private TextView textQuestion;

    private TextView failedTextView;

    private TextView tapToContinueTextView;

    /**
     * Slides a view in from one parent width to the right to its own place over 250 ms, slowing at
     * the end. With fillAfter off, the view keeps its laid-out position afterwards.
     */
    public Animation createSlideInAnimation() {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
        );
        a.setDuration(250);
        a.setInterpolator(new DecelerateInterpolator());
        a.setFillAfter(false);
        return a;
    }

    /**
     * Mirror of the slide-in: moves the view from its place one parent width to the left in 200
     * ms, speeding up, with no repeat.
     */
    private Animation createSlideOutAnimation() {
        Animation a = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setRepeatCount(0);
        a.setDuration(200);
        a.setFillAfter(false);
        a.setInterpolator(new AccelerateInterpolator());
        return a;
    }

    /**
     * Runs only on the first onCreateView, since it sits inside the rootView null check there. It
     * wires the root, minus, plus and OK views to onClick and styles the feedback and counter
     * labels. progressBar is assigned here, so later onCreateView calls rely on this first pass.
     */
    private void bindViews() {
        // Taps on the background reach the final else branch of onClick, which shows the waiting
        // message once a round has ended.
        rootView.setOnClickListener(this);

        bottomLayout = rootView.findViewById(net.selvovex.mind.skillz.R.id.bottom_layout);
        bottomFailedLayout = rootView.findViewById(net.selvovex.mind.skillz.R.id.bottom_failed);
        failedTextView = rootView.findViewById(net.selvovex.mind.skillz.R.id.failed_text_view);
        tapToContinueTextView = rootView.findViewById(net.selvovex.mind.skillz.R.id.tap_to_continue_text_view);
        wrongView = rootView.findViewById(net.selvovex.mind.skillz.R.id.viewWrong);
        applyTypeface(wrongView);
        applyTypeface(tapToContinueTextView);
        applyTypeface(failedTextView);

        progressBar = (ProgressBar) rootView.findViewById(net.selvovex.mind.skillz.R.id.timeProgressBar);

        LinearLayout linearLayout = (LinearLayout) rootView.findViewById(net.selvovex.mind.skillz.R.id.linearLayout1);
        // Forces the container to stack its children vertically regardless of the layout file.
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        countsTextView = rootView.findViewById(net.selvovex.mind.skillz.R.id.counts_text_view);
        countsTextView.setTypeface(AppPreferences.font);
        countsTextView.setShadowLayer(2, 2, 2, AppUtils.ColorUtils.greyDark);
        View minusView = rootView.findViewById(net.selvovex.mind.skillz.R.id.minus_button);
        minusView.setOnClickListener(this);
        View plusView = rootView.findViewById(net.selvovex.mind.skillz.R.id.plus_button);
        plusView.setOnClickListener(this);
        View okView = rootView.findViewById(net.selvovex.mind.skillz.R.id.ok_card_view);
        okView.setOnClickListener(this);
    }

    /**
     * Clears the per-round state before the intro screen: hides the failed panel, steps
     * currentRound by one, zeroes correctAnswer and picks header and rule texts. Rounds 2 and 3
     * share the same header; a round above 3 keeps whatever texts were set before.
     */
    private void prepareRound() {
        bottomFailedLayout.setVisibility(View.GONE);

        // The increment happens here, so restartRound adjusts currentRound before calling
        // startRound in order to land on the intended round.
        currentRound++;

        correctAnswer = 0;

        hideAllValues();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.set_correct_answer);
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.set_correct_answer);
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.set_correct_answer);
        }

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        roundText = getRoundText();
        hideAllValues();
        // Clears any wrong or time-up label left from the previous round.
        wrongView.setText("");
    }

    /**
     * Hides the operand numbers, icons and the two operators of each row. Results, equal signs and
     * the ask line stay as they are, and nextRound reveals only the slots each round uses through
     * showViews.
     */
    private void hideAllValues() {
        text1Up.setVisibility(View.GONE);
        text2Up.setVisibility(View.GONE);
        text3Up.setVisibility(View.GONE);

        image1Up.setVisibility(View.GONE);
        image2Up.setVisibility(View.GONE);
        image3Up.setVisibility(View.GONE);

        operator1Up.setVisibility(View.GONE);
        operator2Up.setVisibility(View.GONE);

        text1Middle.setVisibility(View.GONE);
        text2Middle.setVisibility(View.GONE);
        text3Middle.setVisibility(View.GONE);

        image1Middle.setVisibility(View.GONE);
        image2Middle.setVisibility(View.GONE);
        image3Middle.setVisibility(View.GONE);

        operator1Middle.setVisibility(View.GONE);
        operator2Middle.setVisibility(View.GONE);

        text1Down.setVisibility(View.GONE);
        text2Down.setVisibility(View.GONE);
        text3Down.setVisibility(View.GONE);

        image1Down.setVisibility(View.GONE);
        image2Down.setVisibility(View.GONE);
        image3Down.setVisibility(View.GONE);

        operator1Down.setVisibility(View.GONE);
        operator2Down.setVisibility(View.GONE);
    }

    /**
     * Passes true to showWaiting together with the waiting text.
     */
    private void showWaitingForOthers() {
        String waitingText = getString(R.string.multi_waiting_for_others_to_finish);
        showWaiting(waitingText, true);
    }

    /**
     * Slides the answer controls out to the left. When that ends, it swaps in the failed panel
     * with the correct answer, slides it in, and only then calls finishRoundAndSend, so the round
     * result is sent once the panel change begins. answerEnabled is cleared first so the OK card
     * is ignored during the animation.
     */
    private void showFailedPanel() {
        answerEnabled = false;
        // Made visible so the slide-out has something to animate even if the panel was hidden.
        bottomLayout.setVisibility(View.VISIBLE);
        Animation anim = createSlideOutAnimation();
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // prepare the bottom panel that will slide in
                bottomLayout.setVisibility(View.GONE);
                bottomFailedLayout.setVisibility(View.VISIBLE);
                failedTextView.setText(String.format(getString(R.string.correct_answer_was), correctAnswer));

                bottomFailedLayout.startAnimation(createSlideInAnimation());

                // Called from the slide-out's end callback, so the round result is sent after the
                // answer controls have left the screen.
                finishRoundAndSend();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bottomLayout.startAnimation(anim);
    }

    private void showBottomPanel() {
        bottomFailedLayout.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Varargs helper so each round lists just the slots it fills.
     */
    private void showViews(TextView... textViews) {
        for (TextView textView : textViews) {
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void applyTypeface(TextView textView) {
        textView.setTypeface(AppPreferences.font);
    }

    /**
     * Shows the wrong or time-up label on wrongView and animates it; timeIsUp picks the text. It
     * sets roundEnded so later background taps show the waiting message. Every step runs inside a
     * catch that logs, so a failed animation does not break the click handler.
     */
    private void showWrongFeedback(boolean timeIsUp) {
        try {
            // getString needs the fragment attached to its activity, so a detached fragment
            // returns before touching any state.
            if (!isAdded()) return;
            answerEnabled = false;
            roundEnded = true;
            Animation zoomInAnimation = BaseLevelFragment.createZoomInAnimation();
            zoomInAnimation.setStartOffset(1000);
            zoomInAnimation.setAnimationListener(new Animation.AnimationListener() {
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

            // Raises the label above its siblings so it draws over the equation rows.
            wrongView.bringToFront();
            if (timeIsUp) {
                wrongView.setText(getString(R.string.time_is_up));
            } else {
                wrongView.setText(getString(R.string.wrong_upper_two_exclam));
            }

            // The feedback plays as a pop-in followed by a zoom-out. The text is cleared only when
            // the zoom-out ends; the failed-panel slide finishes the round.
            Animation zoomOutAnimation = BaseLevelFragment.createZoomInAnimation();
            zoomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    try {
                        // The callback can fire after the fragment has left its activity;
                        // returning then skips the second animation.
                        if (getActivity() == null) return;
                        Animation secondAnimation = BaseLevelFragment.createZoomOutAnimation();
                        secondAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation frAnimation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation frAnimation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation frAnimation) {
                                try {
                                    // Any error while clearing the text is swallowed, since the
                                    // label is only feedback at this point.
                                    wrongView.setText("");
                                } catch (Throwable t) {
                                    // never mind
                                }
                            }

                        });
                        wrongView.startAnimation(secondAnimation);
                    } catch (Throwable t) {
                        Logger.logException(t, "ViewTapTopContinue Error ");
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            wrongView.startAnimation(zoomOutAnimation);
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level1Fragment");
        }
    }

    /**
     * Calls the base restart, then sets currentRound one below the round to show, because
     * prepareRound inside startRound adds one back. With resetRoundCount true and currentRound 2,
     * it becomes 1 and round 2 is replayed; with false it becomes 0 and play restarts at round 1.
     */
    @Override
    public void restartRound(boolean resetRoundCount) {
        try {
            super.restartRound(resetRoundCount);
            if (resetRoundCount) currentRound--; else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    /**
     * Order matters: the base start runs first, then prepareRound fills headerText, ruleText,
     * tapToContinueText and roundText, and only then are they passed to showErrorScreen with the
     * delay. The equations stay hidden until nextRound fills them.
     */
    @Override
    public void startRound() {
        super.startRound();
        prepareRound();
        callback.showErrorScreen(headerText, ruleText, tapToContinueText, roundText, delay, null);
    }

    // Each round shows three equations whose icons stand for random numbers;
    // the player has to work out the value asked for in the last line.
    @Override
    public void nextRound() {
        // Both flags reopen the round for input; an answer on the OK card is judged only while
        // answerEnabled is true.
        roundEnded = false;
        answerEnabled = true;

        // Round 1: three stars make 3·apple, so a star is apple; 2 donuts plus a star make apple +
        // 2·banana1, so a donut is banana1; a strawberry plus a donut make banana1 + banana2, so
        // the strawberry asked for is banana2. With apple 3, banana1 4 and banana2 6, the rows
        // read 9, 11 and 10, and the answer is 6.
        if (currentRound == 1) {
            // nextInt(n) + k yields k to k+n-1, so apple is 2 to 5 and both bananas are 3 to 7.
            int apple = random.nextInt(4) + 2;
            int banana1 = random.nextInt(5) + 3;
            int banana2 = random.nextInt(5) + 3;

            image1Up.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator1Up.setText("+");
            image2Up.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator2Up.setText("+");
            image3Up.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            resultTextUp.setText(String.valueOf(3 * apple));
            // Passing 0 clears any icon left from an earlier round, leaving only the number as the
            // result.
            resultImageUp.setBackgroundResource(0);

            text1Middle.setText("2");
            image1Middle.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.donuts);
            operator1Middle.setText("+");
            image2Middle.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator1Middle.setText("+");
            resultTextMiddle.setText(String.valueOf(apple + 2 * banana1));
            resultImageMiddle.setBackgroundResource(0);

            image1Down.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.strawberry);
            operator1Down.setText("+");
            image2Down.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.donuts);
            operator1Down.setText("+");
            resultTextDown.setText(String.valueOf(banana1 + banana2));
            resultImageDown.setBackgroundResource(0);

            // An empty count with the strawberry icon asks for a single strawberry.
            textAsk.setText("");
            imageAsk.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.strawberry);

            correctAnswer = banana2;

            showViews(image1Up, image2Up, image3Up, operator1Up, operator2Up);
            showViews(text1Middle, image1Middle, image2Middle, operator1Middle);
            showViews(image1Down, image2Down, operator1Down);
        } else if (currentRound == 2) {
            // i is 4 to 6, apple 2 to 8, and banana1 and banana2 2 to 3. With apple 2, banana1 3
            // and banana2 2, the star count is 1 and the top result equals i.
            int i = random.nextInt(3) + 4;
            int apple = random.nextInt(7) + 2;
            int banana1 = random.nextInt(2) + 2;
            int banana2 = random.nextInt(2) + 2;

            text1Up.setText(String.valueOf(apple));
            image1Up.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator1Up.setText("-");
            text2Up.setText(String.valueOf(banana1));
            image2Up.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator2Up.setText("+");
            text3Up.setText(String.valueOf(banana2));
            image3Up.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            resultTextUp.setText(String.valueOf(apple * i - banana1 * i + banana2 * i));
            resultImageUp.setBackgroundResource(0);

            int banana3 = random.nextInt(3) + 2;
            int kiwi1 = random.nextInt(2) + 2;
            text1Middle.setText(String.valueOf(kiwi1));
            image1Middle.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.donuts);
            operator1Middle.setText("+");
            text2Middle.setText(String.valueOf(kiwi1));
            image2Middle.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            resultTextMiddle.setText(String.valueOf(kiwi1 * banana3 + kiwi1 * i));
            resultImageMiddle.setBackgroundResource(0);

            int apple1 = random.nextInt(3) + 2;
            int kiwi2 = random.nextInt(2) + 3;
            int kiwi3 = random.nextInt(2) + 2;
            int banana4 = random.nextInt(2) + 2;
            text1Down.setText(String.valueOf(kiwi2));
            image1Down.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator1Down.setText("-");
            text2Down.setText(String.valueOf(kiwi3));
            image2Down.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.donuts);
            operator2Down.setText("+");
            text3Down.setText(String.valueOf(banana4));
            image3Down.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.strawberry);
            resultTextDown.setText(String.valueOf(kiwi2 * i - kiwi3 * banana3 + banana4 * apple1));
            resultImageDown.setBackgroundResource(0);

            textAsk.setText("5");
            imageAsk.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.strawberry);

            // apple1 is 2 to 4, so the answer lies between 10 and 20.
            correctAnswer = apple1 * 5;

            showViews(text1Up, image1Up, text2Up, image2Up, text3Up, image3Up, operator1Up, operator2Up);
            showViews(text1Middle, image1Middle, text2Middle, image2Middle, operator1Middle);
            showViews(text1Down, image1Down, text2Down, image2Down, text3Down, image3Down, operator1Down, operator2Down);

        } else if (currentRound == 3) {
            int i = random.nextInt(1) + 2;
            int banana1 = random.nextInt(4) + 5;

            text1Up.setText(String.valueOf(i));
            image1Up.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator1Up.setText("+");
            text2Up.setText(String.valueOf(i));
            image2Up.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            text1Middle.setText(String.valueOf(2 * i));
            image1Middle.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.strawberry);
            operator1Middle.setText("-");
            text2Middle.setText(String.valueOf(4 * i));
            image2Middle.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator2Middle.setText("+");
            text3Middle.setText(String.valueOf(2));
            image3Middle.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.donuts);
            resultTextMiddle.setText(String.valueOf(2 * banana1));
            resultImageMiddle.setBackgroundResource(0);

            resultTextUp.setText(String.valueOf(i));
            resultImageUp.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.strawberry);

            // banana2 is 4 to 6, so the answer lies between 8 and 12.
            int banana2 = random.nextInt(3) + 4;
            image1Down.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.ic_star_on);
            operator1Down.setText("+");
            image2Down.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.donuts);
            resultTextDown.setText(String.valueOf(banana1 + banana2));
            resultImageDown.setBackgroundResource(0);

            textAsk.setText("");
            imageAsk.setBackgroundResource(net.selvovex.mind.skillz.R.drawable.strawberry);

            correctAnswer = 2 * banana2;

            // Logs the three values behind the puzzle for tracing.
            Logger.logTrace("OneApple: " + banana2 + " strawbery: " + correctAnswer + " donuts: " + banana1);

            showViews(text1Up, image1Up, operator1Up, text2Up, image2Up);
            showViews(text1Middle, image1Middle, operator1Middle, text2Middle, image2Middle, operator2Middle, text3Middle, image3Middle);
            showViews(image1Down, operator1Down, image2Down);
        }

        // Resets the player's counter to 0 for the new puzzle.
        countsTextView.setText("0");

        // Hides the failed panel from a previous miss and shows the answer controls.
        showBottomPanel();
    }

    /**
     * Does nothing; this level computes no stars here.
     */
    @Override
    public void calculateStars() {

    }

    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * Drops the view references and the callback, and marks the round ended so the answer paths
     * treat it as over.
     */
    @Override
    public void onRelease() {
        releaseViews();
        this.callback = null;
        roundEnded = true;
        countsTextView = null;
    }

    /**
     * Takes the host as GameCallback only when none is set yet, so a callback supplied earlier is
     * kept.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    /**
     * Dispatches by view id. Minus and plus step the integer shown in countsTextView, OK judges
     * it, and any other view, such as the root, only shows the waiting message.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == net.selvovex.mind.skillz.R.id.minus_button) {
            String countStr = countsTextView.getText().toString();
            try {
                int count = Integer.parseInt(countStr);
                count--;
                // Stops at zero: from "0" the decrement gives -1 and the text is left unchanged.
                if (count >= 0) countsTextView.setText(String.valueOf(count));
            } catch (Throwable t) {
                // Text that does not parse as an integer is reset to 0.
                countsTextView.setText(String.valueOf(0));
            }
        } else if (v.getId() == net.selvovex.mind.skillz.R.id.plus_button) {
            String countStr = countsTextView.getText().toString();
            try {
                int count = Integer.parseInt(countStr);
                count++;
                // There is no upper bound; each tap adds one.
                countsTextView.setText(String.valueOf(count));
            } catch (Throwable t) {
                countsTextView.setText(String.valueOf(0));
            }
        } else if (v.getId() == net.selvovex.mind.skillz.R.id.ok_card_view) {
            // Closing the gate before judging means a second tap during the transition is ignored.
            if (!answerEnabled) return;
            answerEnabled = false;
            boolean isCorrect = false;
            try {
                String answerStr = countsTextView.getText().toString();
                int answer = Integer.parseInt(answerStr);
                // Unparseable text counts as a wrong answer.
                if (answer == correctAnswer) isCorrect = true;
            } catch (Throwable t) {
                isCorrect = false;
            }

            if (isCorrect) {
                // Stores the elapsed ticks at the moment of the correct answer, keyed by round
                // number.
                roundScores.put(currentRound, elapsedTicks);
                // After the last round, the elapsed ticks are also saved as saveMeCount and sent
                // before the won waiting screen. Otherwise startRound moves on, and nextRound has
                // to run again before answerEnabled reopens.
                if (currentRound == totalRounds) {
                    saveMeCount = elapsedTicks;
                    sendSaveMeCount();
                    showWaitingWon();
                } else {
                    startRound();
                }
            } else {
                // Both run: the label animates on wrongView while the bottom panels slide, and the
                // failed-panel path sends the round result.
                showWrongFeedback(false);
                showFailedPanel();
            }
        } else {
            // A background tap shows the waiting message only after a round has ended with input
            // closed, as after a wrong answer.
            if (!answerEnabled && roundEnded) showWaitingForOthers();
        }
    }

    /**
     * Inflation, score setup, level number 29, three rounds and bindViews run only while rootView
     * is still null, so a recreated view keeps the same root. The equation views below are looked
     * up and styled on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(net.selvovex.mind.skillz.R.layout.multiplayer_fragment_level29, container, false);
            initScores();
            levelNumber = 29;
            totalRounds = 3;
            bindViews();
        }

        text1Up = rootView.findViewById(net.selvovex.mind.skillz.R.id.text1_up);
        text2Up = rootView.findViewById(net.selvovex.mind.skillz.R.id.text2_up);
        text3Up = rootView.findViewById(net.selvovex.mind.skillz.R.id.text3_up);

        image1Up = rootView.findViewById(net.selvovex.mind.skillz.R.id.image1_up);
        image2Up = rootView.findViewById(net.selvovex.mind.skillz.R.id.image2_up);
        image3Up = rootView.findViewById(net.selvovex.mind.skillz.R.id.image3_up);

        operator1Up = rootView.findViewById(net.selvovex.mind.skillz.R.id.operator1_up);
        operator2Up = rootView.findViewById(net.selvovex.mind.skillz.R.id.operator2_up);
        operatorEqualUp = rootView.findViewById(net.selvovex.mind.skillz.R.id.operatorEqual_up);

        resultTextUp = rootView.findViewById(net.selvovex.mind.skillz.R.id.result_text_up);
        resultImageUp = rootView.findViewById(net.selvovex.mind.skillz.R.id.result_image_up);

        applyTypeface(text1Up);
        applyTypeface(text2Up);
        applyTypeface(text3Up);

        applyTypeface(operator1Up);
        applyTypeface(operator2Up);
        applyTypeface(operatorEqualUp);

        applyTypeface(resultTextUp);

        text1Middle = rootView.findViewById(net.selvovex.mind.skillz.R.id.text1_middle);
        text2Middle = rootView.findViewById(net.selvovex.mind.skillz.R.id.text2_middle);
        text3Middle = rootView.findViewById(net.selvovex.mind.skillz.R.id.text3_middle);

        image1Middle = rootView.findViewById(net.selvovex.mind.skillz.R.id.image1_middle);
        image2Middle = rootView.findViewById(net.selvovex.mind.skillz.R.id.image2_middle);
        image3Middle = rootView.findViewById(net.selvovex.mind.skillz.R.id.image3_middle);

        operator1Middle = rootView.findViewById(net.selvovex.mind.skillz.R.id.operator1_middle);
        operator2Middle = rootView.findViewById(net.selvovex.mind.skillz.R.id.operator2_middle);
        operatorEqualMiddle = rootView.findViewById(net.selvovex.mind.skillz.R.id.operatorEqual_middle);

        resultTextMiddle = rootView.findViewById(net.selvovex.mind.skillz.R.id.result_text_middle);
        resultImageMiddle = rootView.findViewById(net.selvovex.mind.skillz.R.id.result_image_middle);

        applyTypeface(text1Middle);
        applyTypeface(text2Middle);
        applyTypeface(text3Middle);

        applyTypeface(operator1Middle);
        applyTypeface(operator2Middle);
        applyTypeface(operatorEqualMiddle);

        applyTypeface(resultTextMiddle);

        text1Down = rootView.findViewById(net.selvovex.mind.skillz.R.id.text1_down);
        text2Down = rootView.findViewById(net.selvovex.mind.skillz.R.id.text2_down);
        text3Down = rootView.findViewById(net.selvovex.mind.skillz.R.id.text3_down);

        image1Down = rootView.findViewById(net.selvovex.mind.skillz.R.id.image1_down);
        image2Down = rootView.findViewById(net.selvovex.mind.skillz.R.id.image2_down);
        image3Down = rootView.findViewById(net.selvovex.mind.skillz.R.id.image3_down);

        operator1Down = rootView.findViewById(net.selvovex.mind.skillz.R.id.operator1_down);
        operator2Down = rootView.findViewById(net.selvovex.mind.skillz.R.id.operator2_down);
        operatorEqualDown = rootView.findViewById(net.selvovex.mind.skillz.R.id.operatorEqual_down);

        resultTextDown = rootView.findViewById(net.selvovex.mind.skillz.R.id.result_text_down);
        resultImageDown = rootView.findViewById(net.selvovex.mind.skillz.R.id.result_image_down);

        applyTypeface(text1Down);
        applyTypeface(text2Down);
        applyTypeface(text3Down);

        applyTypeface(operator1Down);
        applyTypeface(operator2Down);
        applyTypeface(operatorEqualDown);

        applyTypeface(resultTextDown);

        imageAsk = rootView.findViewById(net.selvovex.mind.skillz.R.id.image_ask);
        operatorAsk = rootView.findViewById(net.selvovex.mind.skillz.R.id.operator_ask);
        textAsk = rootView.findViewById(net.selvovex.mind.skillz.R.id.text_ask);
        textQuestion = rootView.findViewById(net.selvovex.mind.skillz.R.id.text_question);

        applyTypeface(operatorAsk);
        applyTypeface(textAsk);
        applyTypeface(textQuestion);

        // Resets the time bar to empty and shows it.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        // Hands the fragment arguments to handleExtra before returning the view.
        handleExtra(getArguments());

        return rootView;
    }


    /**
     * Activity overload with the same rule: the callback is set only if it is missing and the host
     * implements GameCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
