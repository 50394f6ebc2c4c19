/*
 * Runs a three-round level on a 12 by 7 grid of face cards in which the player taps the faces of
 * the odd kind. Creation builds the grid once. startRound sets the round's texts, target kind and
 * tick limit and shows the intro message; nextRound then deals the faces, marks 5, 10 or 20 target
 * cards and zooms them in, and the end of the zoom-in starts the timer. Correct taps remove
 * targets and record the current tick, and clearing them all zooms out and either starts the next
 * round or scores the level. A wrong tap or the timer reaching its limit reveals the targets,
 * waits for a tap, then zooms out to the failed screen.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.RImageView;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.utils.AnimationFactory;
import net.selvovex.mind.skillz.utils.CardAnimator;
import net.selvovex.mind.skillz.utils.Logger;

/**
 * Every card and the background layout share this one click listener.
 */
public class SmileyFaceFragment extends BaseLevelFragment implements View.OnClickListener{

    /**
     * All 84 grid cards in row-major order, so index = row * 7 + column; nextUniqueIndex picks
     * target positions in this list.
     */
    private ArrayList<RImageView> cards;
    /**
     * Card positions already chosen as targets this round; nextRound clears it before dealing.
     */
    private ArrayList<Integer> usedIndices;

    /**
     * Black drawable ids of the five smiley and five sad faces; each one is also a key in
     * faceStyles.
     */
    private ArrayList<Integer> smileyIcons;
    private ArrayList<Integer> sadIcons;
    /**
     * Target kind for the round: false in round 1, where sad faces are hunted among smileys, and
     * true in rounds 2 and 3, where smileys are hunted among sad faces. A tap is correct when the
     * card's FaceStyle.isSmiley equals this.
     */
    private boolean smileyRound;

    private CardAnimator cardAnimator;
    private Animation.AnimationListener failedListener;
    private Animation.AnimationListener startListener;
    private Animation.AnimationListener roundEndListener;

    /**
     * Set by the timer's time-up path so that showFailedScreen picks the time-is-up text; it is
     * reset once read.
     */
    private boolean timeUp;
    private ArrayList<ObjectAnimator> rotationAnimators;
    /**
     * Target cards not yet tapped. Correct taps remove them, and showWrongCard drains the rest to
     * colour them green.
     */
    private Queue<RImageView> winnerCards;
    private TextView tapToContinueTextView;

    /**
     * Ticks on its own thread every tickInterval ms; startTimer cancels any earlier timer and
     * replaces it.
     */
    private Timer timer;
    /**
     * False once a round ends by a wrong tap or time-up, until prepareRound sets it again.
     */
    private boolean inputEnabled;
    /**
     * True only after the wrong-card bounce finishes. The next tap then starts the zoom-out to the
     * failed screen, and while it is set onPauseBlocked does not fail the level.
     */
    private boolean canContinue = false;
    /**
     * True while cards zoom in or out around a round; card taps are ignored and the timer's
     * time-up path does nothing while it is set.
     */
    private boolean animating = false;

    /**
     * Round limits in ticks, not milliseconds; with a 100 ms tickInterval, for example, they are
     * 230, 330 and 370 ticks.
     */
    private final int round1Time = 23000 / tickInterval;
    private final int round2Time = 33000 / tickInterval;
    private final int round3Time = 37000 / tickInterval;
    /**
     * Maps each black face drawable id to its red and green variants and whether the face is a
     * smiley.
     */
    private final Map<Integer, FaceStyle> faceStyles = new HashMap<>();


    /**
     * Advances currentRound and loads that round's texts, target kind and tick limit. startRound
     * calls it before showing the intro, so nextRound later deals for the new round number.
     */
    private void prepareRound() {
        stopAnimations();
        // Incremented first, so a fresh level with currentRound 0 becomes round 1, and
        // restartRound's decrement replays the same round.
        currentRound ++;
        animating = true;
        inputEnabled = true;
        // Starts the round with an empty target queue; nextRound refills it.
        winnerCards.clear();

        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level20_rule_1);
            tapToContinueText =  getString(R.string.level33_tap_to_continue);
            smileyRound = false;
            maxTime = round1Time;
        } else if (currentRound == 2 ) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level20_rule_2);
            tapToContinueText =  getString(R.string.level33_tap_to_continue);
            smileyRound = true;
            maxTime = round2Time;
        } else if (currentRound == 3 ) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level20_rule_2);
            tapToContinueText =  getString(R.string.level33_tap_to_continue);
            smileyRound = true;
            maxTime = round3Time;
        }

        this.roundText = getRoundText();

        // Clears what a failed round left behind: the tap prompt, the wrong marker and the pending
        // continue tap.
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        canContinue = false;
    }

    /**
     * Clears view animations on every card and cancels any recorded rotation animators, then runs
     * a zero-length animator toward rotation 0 on each of their target views. Any error is logged
     * and swallowed.
     */
    private void stopAnimations() {
        try {
            for (ImageView card : cards) {
                card.clearAnimation();
            }

            if (rotationAnimators != null && rotationAnimators.size() > 0 ) {
                for (ObjectAnimator rotationAnimator : rotationAnimators) {
                    View imageView = (View) rotationAnimator.getTarget();
                    rotationAnimator.cancel();

                    ObjectAnimator resetAnimator = ObjectAnimator.ofFloat(imageView, "rotation", 0f);
                    resetAnimator.setDuration(0);
                    resetAnimator.start();
                    resetAnimator.cancel();
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in restoreSelectedAnimation:");
        }
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView card : cards) {
            card.setVisibility(visibility);
        }
    }

    /**
     * Builds the failed-screen texts and hands them to the callback. failedListener reaches it
     * after the zoom-out that follows a wrong tap or time-up.
     */
    private void showFailedScreen() {
        try {
             if (!isAdded()) {
                 return;
             }
            // timeUp is consumed here, so a later wrong tap in a replayed round shows the
            // wrong-face text.
            if (timeUp) {
                 ruleText = getString(R.string.time_is_up);
                 timeUp = false;
             } else {
                ruleText = getString(R.string.level20_tapped_wrong_face);
            }

            tapToContinueText =  "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();

            callback.showFailedScreen(headerText, ruleText, tapToContinueText, roundText, currentRound);

        } catch (Throwable t) {
            Logger.logException(t,"Level20Fragment setFailedScreen");
        }

    }

    /**
     * Restarts the round clock from startValue. Ticks run at a fixed rate starting immediately, so
     * with startTimer(0) and maxTime 230 the first tick sets elapsedTicks to 1, and the 230th
     * tick, 229 intervals later, triggers time-up.
     */
    private void startTimer(int startValue) {

        elapsedTicks = startValue;

        // The bar's maximum equals the tick limit, so its progress is the elapsed tick count.
        progressBar.setMax(maxTime);

        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A round ended by a tap, or a stopped level, ends the timer on its next tick;
                    // the click handler relies on this after a wrong tap.
                    if (roundEnded || isStopped){
                        cancel();
                        return;
                    }

                    elapsedTicks = elapsedTicks + 1;
                    progressBar.setProgress(elapsedTicks);
                    if (elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Leaves the bar empty, at 0 of 1, before the failure display.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            // The failure display touches views and state shared with taps, so it
                            // runs on the UI thread; without an activity nothing is shown.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Rechecked on the UI thread because a tap may have
                                            // ended the round, or started the round-end zoom,
                                            // after the timer thread saw the round open.
                                            if (!roundEnded && !animating){
                                                roundEnded = true;
                                                timeUp = true;
                                                showWrongCard(null);
                                            }
                                        } catch (Throwable t) {
                                            Logger.reportException(t, "runOnUiThread Level20Fragment", true);
                                        }
                                    }
                                });
                            } else {
                                cancel();
                            }
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t,"startTimer Level20Fragment");
                }
            }
        }, 0, tickInterval);
    }
    /**
     * Ends the round as failed. It hides the progress bar, shows the wrong marker, colours every
     * untapped target green and the tapped wrong card red; on time-up wrongCard is null and no
     * card turns red. After the bounce it shows the tap prompt and sets canContinue, so the next
     * tap leads to the failed screen.
     */
    private void showWrongCard(RImageView wrongCard) {
        try {
            if (!isAdded()) {
                return;
            }

            progressBar.setVisibility(View.INVISIBLE);
            inputEnabled = false;
            roundEnded = true;
            wrongView.bringToFront();


            // The size is read first because poll shrinks the queue; the loop empties it.
            int size = winnerCards.size();
            for (int i = 0; i < size; i++) {
                RImageView winnerCard = winnerCards.poll();
                // The card's resource must be a faceStyles key; green marks a target the player
                // missed.
                winnerCard.setImageResource(faceStyles.get(winnerCard.getBackgroundImageRes()).greenIcon);
            }
            if (wrongCard != null) {
                wrongCard.setImageResource(faceStyles.get(wrongCard.getBackgroundImageRes()).redIcon);
            }

            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        animating = false;
                        postTapToContinue(0);

                        // canContinue stays false when the fragment has no activity, so no tap can
                        // start the zoom-out.
                        if (getActivity() == null) {
                            canContinue = false;
                        } else {
                            canContinue = true;
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });

        } catch (Throwable t) {
            Logger.logException(t,"Exception animating Wrong in Level20Fragment");
        }
    }
    /**
     * Inits all smiley face icons and store them in the array
     * Inits face styles and store them in hash map
     * Inits various listeners used by this level
     * Creates cards and adds them in the list
     * Creates animator to animate cards.
     * Sets background color for cards.
     * Sets on click listener for cards.
     * Inits common for level things
     */
    private void initFaces() {
        smileyIcons = new ArrayList<>();
        smileyIcons.add(R.drawable.ic_smiley_face_1_black);
        smileyIcons.add(R.drawable.ic_smiley_face_2_black);
        smileyIcons.add(R.drawable.ic_smiley_face_3_black);
        smileyIcons.add(R.drawable.ic_smiley_face_4_black);
        smileyIcons.add(R.drawable.ic_smiley_face_5_black);

        sadIcons = new ArrayList<>();
        sadIcons.add(R.drawable.ic_sad_face_1_black);
        sadIcons.add(R.drawable.ic_sad_face_2_black);
        sadIcons.add(R.drawable.ic_sad_face_3_black);
        sadIcons.add(R.drawable.ic_sad_face_4_black);
        sadIcons.add(R.drawable.ic_sad_face_5_black);

        // Keys are the black drawables the cards show, and red and green are the variants shown on
        // failure. The flag separates smileys from sad faces.
        faceStyles.put(R.drawable.ic_smiley_face_1_black, new FaceStyle(R.drawable.ic_smiley_face_1_black, R.drawable.ic_smiley_face_1_red, R.drawable.ic_smiley_face_1_green, true));
        faceStyles.put(R.drawable.ic_smiley_face_2_black, new FaceStyle(R.drawable.ic_smiley_face_2_black, R.drawable.ic_smiley_face_2_red, R.drawable.ic_smiley_face_2_green, true));
        faceStyles.put(R.drawable.ic_smiley_face_3_black, new FaceStyle(R.drawable.ic_smiley_face_3_black, R.drawable.ic_smiley_face_3_red, R.drawable.ic_smiley_face_3_green, true));
        faceStyles.put(R.drawable.ic_smiley_face_4_black, new FaceStyle(R.drawable.ic_smiley_face_4_black, R.drawable.ic_smiley_face_4_red, R.drawable.ic_smiley_face_4_green, true));
        faceStyles.put(R.drawable.ic_smiley_face_5_black, new FaceStyle(R.drawable.ic_smiley_face_5_black, R.drawable.ic_smiley_face_5_red, R.drawable.ic_smiley_face_5_green, true));

        faceStyles.put(R.drawable.ic_sad_face_1_black, new FaceStyle(R.drawable.ic_sad_face_1_black, R.drawable.ic_sad_face_1_red, R.drawable.ic_sad_face_1_green, false));
        faceStyles.put(R.drawable.ic_sad_face_2_black, new FaceStyle(R.drawable.ic_sad_face_2_black, R.drawable.ic_sad_face_2_red, R.drawable.ic_sad_face_2_green, false));
        faceStyles.put(R.drawable.ic_sad_face_3_black, new FaceStyle(R.drawable.ic_sad_face_3_black, R.drawable.ic_sad_face_3_red, R.drawable.ic_sad_face_3_green, false));
        faceStyles.put(R.drawable.ic_sad_face_4_black, new FaceStyle(R.drawable.ic_sad_face_4_black, R.drawable.ic_sad_face_4_red, R.drawable.ic_sad_face_4_green, false));
        faceStyles.put(R.drawable.ic_sad_face_5_black, new FaceStyle(R.drawable.ic_sad_face_5_black, R.drawable.ic_sad_face_5_red, R.drawable.ic_sad_face_5_green, false));

        AnimationFactory.init();
        usedIndices = new ArrayList<>();
        rotationAnimators = new ArrayList<>();
        winnerCards = new ArrayDeque<>();

        createListeners();

        // Indexed by round number 1 to 3; each entry is the tick of that round's last correct tap.
        roundScores = new SparseArray<Integer>(5);

        //Find all the views
        progressBar = (ProgressBar)rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // Passed to callback.showMessage with each round intro.
        delay = 10000;


        LinearLayout mainLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // 12 rows of 7 give 84 cards, matching the 0..83 range that nextRound draws target
        // positions from.
        int rows = 12;
        int columns = 7;
        cards = new ArrayList<>(rows * columns);

        int colorBlack = getResources().getColor(R.color.level1_card_background);


        int marginSize = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        // Rows and cells all use weight 1, so rows share the height equally and cells share each
        // row's width equally.
        for (int j = 0; j < rows; j++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams linearLayoutLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            linearLayoutLayoutParams.weight = 1;
            linearLayout.setLayoutParams(linearLayoutLayoutParams);

            for (int i = 0; i < columns; i++) {
                ImageView imageView = new RImageView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.weight = 1;
                params.setMargins(marginSize, marginSize, marginSize, marginSize);

                // Every card gets the same id; cards are told apart by their place in cards, not
                // by id.
                imageView.setId(R.id.card0);
                imageView.setLayoutParams(params);
                imageView.setBackgroundColor(colorBlack);
                imageView.setOnClickListener(this);
                cards.add((RImageView) imageView);
                linearLayout.addView(imageView);
            }

            mainLayout.addView(linearLayout);
        }


        random = new Random();
        cardAnimator = new CardAnimator(rows, columns, cards);
        cardAnimator.setDuration(400);
        cardAnimator.setDelay(400);

        // The background uses this listener too, so after a failure a tap anywhere can continue.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);
    }

    /**
     * Builds the three zoom listeners: failedListener finishes a failed round, startListener
     * begins timing after the zoom-in, and roundEndListener advances after a cleared round.
     */
    private void createListeners() {
        failedListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueTextView.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() == null) return;
                try {
                    // Cards hide before the failed screen appears; nextRound makes them visible
                    // again when it deals.
                    setCardsVisibility(View.INVISIBLE);

                    stopAnimations();
                    showFailedScreen();
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        startListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Timing starts only once the cards are fully shown, and clearing animating
                    // then opens the cards to taps.
                    rotationAnimators.clear();
                    startTimer(0);
                    animating = false;
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd2 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        roundEndListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    setCardsVisibility(View.INVISIBLE);

                    // After round 3 the level is scored; otherwise startRound advances the round
                    // and shows the next intro.
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        animating = false;
                        startRound();
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "onAnimationEnd3 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }


    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing while a round is running fails the level. Once canContinue is set by the wrong
        // or time-up screen, pausing costs nothing. Nor does it while the cards animate in or out
        // between rounds, when no timer runs.
        if (timer != null && !canContinue && !animating){
            callback.showFailedScreen(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
        }
    }

    /**
     * Icon set for one face: red marks a wrongly tapped card, green reveals a missed target, and
     * isSmiley is compared with smileyRound. The black id serves only as the key in faceStyles and
     * is not stored.
     */
    public static final class FaceStyle{
        public final int redIcon;
        public final int greenIcon;
        public final boolean isSmiley;

        public FaceStyle(int black, int red, int green, boolean isSmiley) {
            this.redIcon = red;
            this.greenIcon = green;
            this.isSmiley = isSmiley;
        }
    }

    /**
     * Draws in [min, max] inclusive and retries recursively until it finds an index not yet used
     * this round. It only ends while some index in the range is still free. Range 0..83 offers 84
     * positions, and each round takes at most 20.
     */
    public int nextUniqueIndex(int min, int max) {
        int index = random.nextInt(max - min + 1) + min;
        if (!usedIndices.contains(index)) {
            usedIndices.add(index);
            return index;
        } else {
            return nextUniqueIndex(min, max);
        }
    }

    //region BaseLevel implementation
    @Override
    public void calculateStars() {
        // Compares the sum of each round's last-correct-tap tick with the sum of the limits. With
        // a 100 ms tick the limits total 930, so a sum under 734.7 earns 5 stars, under 762.6
        // earns 4, under 827.7 earns 3, under 855.6 earns 2, and anything else earns 1.
        int totalTime = round1Time + round2Time + round3Time;
        int currentTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (currentTime < totalTime * 0.79D)
            starCount = 5;
        else if (currentTime < totalTime * 0.82D)
            starCount = 4;
        else if (currentTime < totalTime * 0.89D)
            starCount = 3;
        else if (currentTime < totalTime * 0.92D)
            starCount = 2;

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // prepareRound increments currentRound, so stepping back one replays the failed
                // round. Setting 0 restarts from round 1.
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
         stopAnimations();

        prepareRound();
        callback.showMessage(headerText, ruleText,tapToContinueText, roundText, delay);
    }

    /**
     * Deals the round set by prepareRound. Every card gets a random face of the non-target kind,
     * then distinct positions become targets: 5 sad faces in round 1, then 10 and 20 smileys in
     * rounds 2 and 3, each tagged and queued in winnerCards. The zoom-in then starts the timer
     * through startListener.
     */
    @Override
    public void nextRound() {
        setCardsVisibility(View.VISIBLE);
        // Positions are unique per round, so the 5, 10 or 20 targets never repeat a position.
        usedIndices.clear();
        if (currentRound == 1) {
            for (ImageView card : cards) {
                card.setBackgroundColor(Color.TRANSPARENT);
                card.setVisibility(View.VISIBLE);
                // random.nextInt(5) picks one of the five variants, so faces of one kind differ in
                // look.
                card.setImageResource(smileyIcons.get(random.nextInt(5)));
                card.setTag(null);
            }

            for (int i = 0; i < 5; i++) {
                int index = nextUniqueIndex(0, 83);
                RImageView rImageView = cards.get(index);
                rImageView.setImageResource(sadIcons.get(random.nextInt(5)));
                rImageView.setTag("winner");
                winnerCards.add(rImageView);
            }
        } else if (currentRound == 2 ) {
            for (ImageView card : cards) {
                card.setVisibility(View.VISIBLE);
                card.setBackgroundColor(Color.TRANSPARENT);
                card.setImageResource(sadIcons.get(random.nextInt(5)));
                card.setTag(null);
            }

            for (int i = 0; i < 10; i++) {
                int index = nextUniqueIndex(0, 83);
                RImageView rImageView = cards.get(index);
                rImageView.setImageResource(smileyIcons.get(random.nextInt(5)));
                rImageView.setTag("winner");
                winnerCards.add(rImageView);
            }
        } else if (currentRound == 3) {
            for (ImageView card : cards) {
                card.setVisibility(View.VISIBLE);
                card.setBackgroundColor(Color.TRANSPARENT);
                card.setImageResource(sadIcons.get(random.nextInt(5)));
                card.setTag(null);
            }

            for (int i = 0; i < 20; i++) {
                int index = nextUniqueIndex(0, 83);
                RImageView rImageView = cards.get(index);
                rImageView.setImageResource(smileyIcons.get(random.nextInt(5)));
                rImageView.setTag("winner");
                winnerCards.add(rImageView);
            }
        }

        cardAnimator.animate(startListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    /**
     * Records 56% of the current round's limit as its score, below the 79% needed for five stars,
     * so a passed round counts as fast. With round1Time 230 this stores (int) 128.8, which is 128.
     */
    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores != null){
                if (currentRound == 1) {
                    roundScores.put(1, (int) (round1Time * 0.56D  ));
                } else if (currentRound == 2) {
                    roundScores.put(2, (int) (round2Time * 0.56D  ));
                } else if (currentRound == 3) {
                    roundScores.put(3, (int) (round3Time * 0.56D  ));
                }
            }
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }


    /**
     * Drops views, callback, animator, listeners and cards; setting roundEnded makes any running
     * timer stop on its next tick.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;

        wrongView = null;
        cardAnimator = null;

        failedListener = null;
        startListener = null;
        roundEndListener = null;

        if (cards != null){
            cards.clear();
            cards = null;
        }
    }

    /**
     * Stops the round clock; card animations are also cleared, but only when the last round is
     * current.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        if (currentRound == totalRounds) {
            stopAnimations();
        }
    }
    //endregion

    //region OnClickListener implementation
    @Override
    public void onClick(final View v) {
        // Handles taps on cards and on the background. After a round ends, only the first tap once
        // canContinue is set starts the zoom-out to the failed screen; during a round, a card tap
        // is judged against smileyRound.
        try {

            if (roundEnded) {

                if (canContinue) {
                    // Cleared before the zoom-out so further taps cannot start it again.
                    canContinue = false;
                    cardAnimator.animate(failedListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                if (v instanceof RImageView) {

                    RImageView cardView = (RImageView) v;

                    // Taps during a zoom or after input was disabled are ignored.
                    if (!inputEnabled || animating) return;

                    // The lookup succeeds only when getBackgroundImageRes returns one of the black
                    // face ids used as keys.
                    FaceStyle faceStyle = faceStyles.get(cardView.getBackgroundImageRes());
                    if (faceStyle.isSmiley == smileyRound) {
                        // Success
                        roundScores.put(currentRound, elapsedTicks);
                        cardView.setTag(null);
                        cardView.setImageResource(0);
                        // A hidden card takes no more taps.
                        cardView.setVisibility(View.INVISIBLE);

                        winnerCards.remove(v);
                        // Clearing the last target stops the clock before the zoom-out, so time-up
                        // cannot fire during it.
                        if (winnerCards.size() == 0) {
                            animating = true;
                            timer.cancel();

                            cardAnimator.animate(roundEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }

                    } else {
                        // Failure
                        roundEnded = true;
                        // The timer keeps running until its next tick sees roundEnded.
                        inputEnabled = false;
                        showWrongCard(cardView);
                    }
                }
            }
        } catch (Throwable t) {

        }
    }
    //endregion

    //region Fragment implementation
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The grid and state are built only once. A recreated view reuses rootView, and only the
        // progress bar is reset and the arguments reread.
        if (rootView == null) {
            initScores();
            levelNumber = 137;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level137, container, false);
            initFaces();
        }

        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());

        return rootView;
    }
    //endregion
}
