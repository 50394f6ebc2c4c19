/*
 * A timed level that shows fifteen images in a 5×3 grid, each of which has a time label, and asks
 * the player to tap the image whose label appears in the rule text. It runs four rounds.
 * startRound picks the target and shows the round message. nextRound shuffles the images onto the
 * cards and starts a Timer that advances the progress bar once per tick. A correct tap stores the
 * elapsed ticks as the round score. A wrong tap or a timeout tints the cards, shows the wrong
 * view, and waits for a tap that opens the failed screen. After the last round, stars come from
 * the summed ticks as a share of all four time limits.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.AppUtils.TextViewUtils;

public class ImageFindFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Both tints are applied over whole cards as color filters, so the image stays visible beneath
     * them. CORRECT_TINT marks the target and WRONG_TINT marks the card that was tapped by
     * mistake.
     */
    private final static int WRONG_TINT = Color.parseColor("#99F44336");
    private final static int CORRECT_TINT = Color.parseColor("#998BC34A");

    /**Dynamic views**/
    private ArrayList<RImageView> cards;

    /**Rounds variables**/
    private final int round1Time = 15000 / tickInterval;
    /**
     * The round limits are counted in ticks: milliseconds divided by tickInterval, using integer
     * division. With a 100 ms tick, the four rounds get 150, 225, 315 and 410 ticks.
     */
    private final int round2Time = 22500 / tickInterval;
    private final int round3Time = 31500 / tickInterval;
    private final int round4Time = 41000 / tickInterval;

    private int gridColumns;
    private int gridRows;

    private TextView hintView;
    /**
     * This is true only after the failure animation has finished. Until then, taps on an ended
     * round are ignored instead of opening the failed screen.
     */
    private boolean tapToContinue;

    /**
     * Maps each image resource to the label that is formatted into the rule text. Every id in
     * imageResIds needs an entry here, or the rule would be built with a missing label.
     */
    private final Map<Integer, String> timeLabels = new HashMap<>();
    /**
     * Shuffled at the start of each round. Its order decides both the target (index 0) and which
     * card shows which image.
     */
    private List<Integer> imageResIds;
    private int targetImageRes;
    private Timer timer;
    /**
     * Set only by the timer's timeout. showFailedScreen reads it to choose the time-up text and
     * then clears it, so a later wrong tap gets the wrong-image text.
     */
    private boolean timeUp;

    public ImageFindFragment() {
    }

    /**
     * Handles both a wrong tap and a timeout. It ends the round so that further taps only serve
     * tap-to-continue, then highlights the target and the tapped card. Tap-to-continue is enabled
     * after the bounce animation ends. A timeout passes -1, so no card is expected to match the
     * wrong image and only the target is highlighted.
     */
    private void animateWrongAnswer(final int wrongImageRes) {
        try {
            if(!ImageFindFragment.this.isAdded()) return;

            roundEnded = true;

            for(RImageView rImageView : cards) {
                if (rImageView.getBackgroundImageRes() == targetImageRes) {
                    rImageView.setColorFilter(CORRECT_TINT);
                } else if (rImageView.getBackgroundImageRes() == wrongImageRes) {
                    rImageView.setColorFilter(WRONG_TINT);
                }
            }

            // The wrong view is brought to the front so it draws above the grid rows that were
            // added later.
            wrongView.bringToFront();
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        if(!ImageFindFragment.this.isAdded()) return;

                        hintView.setText(getString(R.string.level33_tap_to_continue));
                        AnimationHelper.AnimationBuilder animationBuilder =  AnimationHelper.with(AnimationType.DropOut);
                        animationBuilder.duration(1500);
                        animationBuilder.playOn(hintView);

                        // Tap-to-continue is enabled only while an activity is attached.
                        // showFailedScreen needs one for its strings.
                        if(getActivity() == null) tapToContinue = false;
                        else tapToContinue = true;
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
     * Rebuilds the grid from scratch on each call: 5 rows × 3 columns gives 15 cards, one per
     * image in imageResIds. shuffleCards depends on this, because it indexes imageResIds by card
     * position.
     */
    private void buildGrid() {
        gridRows = 5;
        gridColumns = 3;

        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        parent.setOrientation(LinearLayout.VERTICAL);
        parent.setClickable(false);
        parent.removeAllViews();

        if(cards != null) cards.clear();
        cards = new ArrayList<>(gridRows * gridColumns);

        int cardMargin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        int cardPadding = getResources().getDimensionPixelSize(R.dimen.level86_cards_padding);

        Context context = getActivity();

        //Build the grid
        for(int i = 0; i < gridRows; i += 1) {

            LinearLayout linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // A weight of 1 on each row, and on each cell below, splits the parent's height and
            // each row's width evenly.
            linearLayoutParams.weight = 1;
            linearLayout.setLayoutParams(linearLayoutParams);

            for(int j = 0; j < gridColumns; j += 1) {

                FrameLayout frameLayout = new FrameLayout(context);
                // The frame, not the image, receives the click. onClick reads the image back as
                // the frame's first child, so each frame must hold exactly one RImageView.
                frameLayout.setClickable(true);

                RImageView imageView = new RImageView(context);
                imageView.setClickable(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                frameParams.weight = 1;
                frameParams.setMargins(cardMargin, cardMargin, cardMargin, cardMargin);
                frameParams.gravity = Gravity.CENTER;
                frameLayout.setLayoutParams(frameParams);
                frameLayout.addView(imageView);
                frameLayout.setOnClickListener(this);
                cards.add(imageView);

                linearLayout.addView(frameLayout);
            }

            parent.addView(linearLayout);
        }
    }

    /**
     * Shuffling the card list changes which grid cell receives which image. Card i gets
     * imageResIds[i], so the target, which is at index 0, lands in a random cell. Old tints are
     * cleared here so that a retried round starts plain.
     */
    private void shuffleCards() {
        Collections.shuffle(cards);

        for(int i = 0; i < cards.size(); i ++){
            RImageView r = cards.get(i);
            r.clearColorFilter();
            r.setImageResource(imageResIds.get(i));
        }
    }

    /**
     * Runs once per inflated root view. It fills the image and label tables, looks up the shared
     * views, and builds the grid. delay is the duration handed to showMessage for the round
     * message.
     */
    private void setUpLevel() {
        timeLabels.put(R.drawable.level39_1, "01:00");
        timeLabels.put(R.drawable.level39_2, "02:30");
        timeLabels.put(R.drawable.level39_3, "03:00");
        timeLabels.put(R.drawable.level39_4, "04:00");
        timeLabels.put(R.drawable.level39_5, "04:25");
        timeLabels.put(R.drawable.level39_6, "05:03");
        timeLabels.put(R.drawable.level39_7, "06:10");
        timeLabels.put(R.drawable.level39_8, "07:12");
        timeLabels.put(R.drawable.level39_9, "08:09");
        timeLabels.put(R.drawable.level39_10, "08:19");
        timeLabels.put(R.drawable.level39_11, "09:15");
        timeLabels.put(R.drawable.level39_12, "09:31");
        timeLabels.put(R.drawable.level39_13, "09:41");
        timeLabels.put(R.drawable.level39_14, "10:13");
        timeLabels.put(R.drawable.level39_15, "10:59");

        imageResIds = new ArrayList<>();
        imageResIds.add(R.drawable.level39_1);
        imageResIds.add(R.drawable.level39_2);
        imageResIds.add(R.drawable.level39_3);
        imageResIds.add(R.drawable.level39_4);
        imageResIds.add(R.drawable.level39_5);
        imageResIds.add(R.drawable.level39_6);
        imageResIds.add(R.drawable.level39_7);
        imageResIds.add(R.drawable.level39_8);
        imageResIds.add(R.drawable.level39_9);
        imageResIds.add(R.drawable.level39_10);
        imageResIds.add(R.drawable.level39_11);
        imageResIds.add(R.drawable.level39_12);
        imageResIds.add(R.drawable.level39_13);
        imageResIds.add(R.drawable.level39_14);
        imageResIds.add(R.drawable.level39_15);

        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        hintView = (TextView) rootView.findViewById(R.id.hint_textView);
        TextViewUtils.applyAppTypeface(hintView);

        roundScores = new SparseArray<>(5);

        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        delay = 10000;

        random = new Random();


        //Taps on the background continue after a failed round
        View container = rootView.findViewById(R.id.relativeLayout);
        container.setOnClickListener(this);

        buildGrid();
    }

    /**
     * Advances the round and picks the target as the first image after shuffling. It also sets the
     * texts and maxTime for the message that startRound shows. A round number above 4 keeps the
     * previous maxTime.
     */
    private void prepareNextRound() {
        currentRound += 1;
        Collections.shuffle(imageResIds);
        targetImageRes = imageResIds.get(0);

        tapToContinueText = getString(R.string.level33_tap_to_continue);
        ruleText = getString(R.string.level301_rule, timeLabels.get(targetImageRes));

        if(currentRound == 1) {
            headerText = getLevelTitle();
            maxTime = round1Time;
        } else if(currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            maxTime = round2Time;
        } else if(currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            maxTime = round3Time;
        } else if(currentRound == 4) {
            headerText = getString(R.string.success_congrats);
            maxTime = round4Time;
        }

        roundText = getRoundText();

        hintView.setText(null);
        tapToContinue = false;
    }

    /**
     * Called from a tap after a failure. It swaps in failure texts, with no continue prompt, and
     * passes them to the callback.
     */
    private void showFailedScreen(){
        try {
            if (getActivity() == null || !isAdded()) return;

            headerText = getString(R.string.oops_try_again);
            if(timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.you_tapped_wrong_image);
            }
            tapToContinueText = null;
            roundText = getRoundText();

            callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
        } catch (Throwable e) {
            Logger.logException(e, "Level72Fragment setFailedScreen");
        }
    }

    /**
     * The TimerTask runs on the Timer's own thread, starting immediately and repeating every
     * tickInterval ms. Any earlier Timer is cancelled first, so only one ever counts. The task
     * stops itself once the round has ended or the level is stopped.
     */
    private void startTimer(final int startElapsedTicks) {
        elapsedTicks = startElapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask()  {        //Advances the progress once per tick
            @Override
            public void run() {
                if (roundEnded || isStopped) {
                    cancel();
                    return;
                }
                elapsedTicks++;
                progressBar.setProgress(elapsedTicks);

                if (elapsedTicks >= maxTime) {

                    cancel();   // Cut off the timer
                    // A correct tap on the UI thread may have ended the round between ticks.
                    // roundEnded is checked here and again on the UI thread, so a round is never
                    // both won and timed out.
                    if (roundEnded) return;
                    Activity activity = getActivity();

                    if (activity == null) {
                        cancel();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(!roundEnded) {
                                    roundEnded = true;
                                    timeUp = true;
                                    animateWrongAnswer(-1);
                                }
                            }
                        });
                    }


                }
            }
        }, 0, tickInterval);
    }



    /**
     * Pausing is not allowed in this level, so a blocked pause is reported as a failure of the
     * whole level.
     */
    @Override
    public void onPauseBlocked(){
        super.onPauseBlocked();
        callback.showFailed(getString(R.string.you_failed_upper),
                getString(R.string.failed_level_cannot_be_paused), "", getRoundText());
    }

    /**
     * Expects a score for each of rounds 1 to 4. Lower total ticks earn more stars. With a 100 ms
     * tick, totalTime is 1100, so fewer than 385 ticks gives 5 stars, fewer than 495 gives 4,
     * fewer than 825 gives 3, fewer than 1012 gives 2, and anything else gives 1.
     */
    @Override
    public void calculateStars() {
        int totalTime = round1Time + round2Time + round3Time + round4Time;
        int finished = roundScores.get(1) + roundScores.get(2) + roundScores.get(3) + roundScores.get(4);

        starCount = 1;
        if (finished < (0.35 * (double) totalTime)) {
            starCount = 5;
        } else if (finished < (0.45 * (double) totalTime)) {
            starCount = 4;
        } else if (finished < (0.75 * (double) totalTime)) {
            starCount = 3;
        } else if (finished < (0.92 * (double) totalTime)) {
            starCount = 2;
        }
    }

    @Override
    public String getExtraMessage() {
        if(starCount == 5) return getString(R.string.you_have_good_eye);
        else return getBeFasterMessage();
    }

    /**
     * Retrying decrements the round because prepareNextRound increments it. A failure in round 3
     * goes 3 → 2 → 3 and replays round 3. Without a retry, the count resets to 0 and play restarts
     * at round 1.
     */
    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                currentRound -= 1;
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
        prepareNextRound();
        callback.showMessage(headerText, ruleText,tapToContinueText, roundText, delay);
    }

    /**
     * Starts play for the round prepared by startRound: new image layout, taps enabled, timer
     * counting from zero.
     */
    @Override
    public void nextRound() {
        try {
            shuffleCards();
            roundEnded = false;
            startTimer(0);
        } catch (Throwable e) {
            Logger.reportException(e, "nextRound Level72Fragment", true);
        }
    }

    /**
     * Records 35% of the round's limit, truncated, which is the edge of the 5-star band. With a
     * 100 ms tick the four rounds store 52, 78, 110 and 143, a sum of 383. That is below the 385
     * threshold, so passing every round this way still yields 5 stars.
     */
    @Override
    public void passRoundWithMaximum() {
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
        } catch (Throwable e) {
            Logger.logException(e, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended makes a still-running timer task cancel itself on its next tick,
        // even though callback is already null.
        roundEnded = true;

        if(cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop(){
        super.onLevelStop();
        if(timer != null) timer.cancel();
    }

    @Override
    public void onClick(View v) {
        // After a round ends, taps on cards or on the background only open the failed screen, and
        // only once tap-to-continue has been enabled.
        if(roundEnded) {
            if(tapToContinue) {
                showFailedScreen();
            }
            return;
        }

        if(v instanceof FrameLayout) {
            FrameLayout parent = (FrameLayout) v;
            RImageView imageView = (RImageView) parent.getChildAt(0);
            int imageRes = imageView.getBackgroundImageRes();

            if(imageRes == targetImageRes) {
                roundEnded = true;
                timer.cancel();

                // The score is the number of ticks elapsed when the target was tapped, keyed by
                // round. calculateStars sums these values.
                roundScores.put(currentRound, elapsedTicks);

                if(currentRound == totalRounds)
                {
                    calculateStars();
                    callback.showSuccessScreen(getExtraMessage(), starCount);
                } else {
                    startRound();
                }
            } else {
                animateWrongAnswer(imageRes);
            }
        }

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The root view is kept across calls, so scores, layout and setup happen only on the first
        // call. The progress bar is reset and shown on every call.
        if (rootView == null) {

            initScores();

			/*
             * Level and rounds number 
			 */

            levelNumber = 301;
            totalRounds = 4;

			/*
			 *   Inflate the R.layout level to be displayed. 
			 */

            rootView = inflater.inflate(R.layout.fragment_level86, container, false);
            setUpLevel();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
}
