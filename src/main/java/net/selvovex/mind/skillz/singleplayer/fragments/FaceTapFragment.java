/*
 * Runs a three-round tap game on a 10 by 6 grid of spinning face images, in which the player must
 * tap every target face before a per-round tick timer runs out. startRound prepares the round
 * state through setupRound and asks the callback to show the round message. nextRound then fills
 * the grid, queues the targets in winnerCards and zooms the cards in, and the end of that zoom
 * starts the timer and lets taps through. onClick removes each correctly tapped target, and once
 * none are left it zooms out into the next round or into the success screen with stars from
 * calculateStars. A wrong tap, or the timer reaching maxTime, goes through showWrongAnswer, and a
 * later tap while continueReady is set zooms out to the fail screen.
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
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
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

public class FaceTapFragment extends BaseLevelFragment implements View.OnClickListener {


    /**
     * Round time limits in timer ticks: seconds times 1000 divided by tickInterval, the
     * millisecond period of the timer. With a tickInterval of 100, round 1 allows 270 ticks, round
     * 2 allows 330 and round 3 allows 410. The integer division needs tickInterval to be non-zero
     * by the time these field initializers run.
     */
    private final int round1Time = 27 * 1000 / tickInterval;
    private final int round2Time = 33 * 1000 / tickInterval;
    private final int round3Time = 41 * 1000 / tickInterval;

    /**
     * Zooms all cards in or out; the listener given to animate decides what follows: round start,
     * round end or the fail screen.
     */
    private CardAnimator cardAnimator;
    /**
     * Animators whose targets stopRotations puts back to rotation 0; cleared when a round's
     * zoom-in ends.
     */
    private ArrayList<ObjectAnimator> rotationAnimators;
    /**
     * Target cards of the current round still to be tapped. nextRound fills it, each right tap
     * removes one, and showWrongAnswer drains it while colouring the targets green.
     */
    private Queue<RImageView> winnerCards;

    // true when the faces to tap are the smiley ones
    private boolean smileyRound;

    /**
     * Card indices already picked as targets this round, so pickUniqueIndex never returns one
     * twice; cleared at the start of nextRound.
     */
    private ArrayList<Integer> usedIndices;

    private TextView tapToContinueTextView;
    /**
     * All 60 grid cards in row-major order, 10 rows of 6, so a card's index is row * 6 + column.
     */
    private ArrayList<RImageView> cards;

    /**
     * Becomes false once a wrong tap or a timeout ends the round; onClick ignores card taps while
     * it is false.
     */
    private boolean canTapCards;

    /**
     * continueReady means the fail bounce has finished and the next tap leads to the fail screen.
     * roundBusy blocks card taps while the cards zoom. timeUp is set on a timeout so that
     * showFailScreen picks the time-is-up text.
     */
    private boolean continueReady = false, roundBusy = false, timeUp;

    /**
     * Each listener is passed to cardAnimator.animate and runs its step when that zoom ends.
     */
    private Animation.AnimationListener failListener, roundStartListener, levelEndListener;

    /**
     * Counts ticks of the current round on its own thread; replaced by each startTimer call.
     */
    private Timer timer;

    /**
     * Black drawable ids of the smiley and sad faces, from which nextRound picks the images for
     * the cards.
     */
    private ArrayList<Integer> smileyResIds, sadResIds;
    /**
     * Maps each black face drawable id to its red and green variants and its kind, so a tapped
     * card can be judged and recoloured from the drawable it shows.
     */
    private final Map<Integer, FaceInfo> faceInfos;

    public FaceTapFragment() {
        faceInfos = new HashMap<>();
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        if (timer != null && !continueReady) {
            callback.showFailedScreen(getLevelTitle(), getString(R.string.failed_level_cannot_be_paused), "", getRoundText(), currentRound);
        }
    }

    /**
     * Coloured variants of one face and whether it is a smiley. The red variant marks a wrongly
     * tapped face and the green variant marks a target that was missed.
     */
    public static final class FaceInfo {

        public final boolean isSmileyFace;
        public final int redResId;
        public final int greenResId;

        public FaceInfo(int black, int red, int green, boolean isSmileyFace) {
            this.redResId = red;
            this.greenResId = green;
            this.isSmileyFace = isSmileyFace;
        }
    }


    /**
     * One-time setup, run from onCreateView right after rootView is inflated. It registers the ten
     * faces, creates the shared collections and listeners, looks up views through rootView and
     * builds the card grid.
     */
    private void initFaces() {
        smileyResIds = new ArrayList<>();
        smileyResIds.add(R.drawable.ic_smiley_face_1_black);
        smileyResIds.add(R.drawable.ic_smiley_face_2_black);
        smileyResIds.add(R.drawable.ic_smiley_face_3_black);
        smileyResIds.add(R.drawable.ic_smiley_face_4_black);
        smileyResIds.add(R.drawable.ic_smiley_face_5_black);

        sadResIds = new ArrayList<>();
        sadResIds.add(R.drawable.ic_sad_face_1_black);
        sadResIds.add(R.drawable.ic_sad_face_2_black);
        sadResIds.add(R.drawable.ic_sad_face_3_black);
        sadResIds.add(R.drawable.ic_sad_face_4_black);
        sadResIds.add(R.drawable.ic_sad_face_5_black);

        // Keys are the black ids, the same ids nextRound puts on the cards, so onClick and
        // showWrongAnswer can look up a card's face from what it shows.
        faceInfos.put(R.drawable.ic_smiley_face_1_black,
                new FaceInfo(R.drawable.ic_smiley_face_1_black,
                        R.drawable.ic_smiley_face_1_red,
                        R.drawable.ic_smiley_face_1_green,
                        true));
        faceInfos.put(R.drawable.ic_smiley_face_2_black,
                new FaceInfo(R.drawable.ic_smiley_face_2_black,
                        R.drawable.ic_smiley_face_2_red,
                        R.drawable.ic_smiley_face_2_green,
                        true));
        faceInfos.put(R.drawable.ic_smiley_face_3_black,
                new FaceInfo(R.drawable.ic_smiley_face_3_black,
                        R.drawable.ic_smiley_face_3_red,
                        R.drawable.ic_smiley_face_3_green,
                        true));
        faceInfos.put(R.drawable.ic_smiley_face_4_black,
                new FaceInfo(R.drawable.ic_smiley_face_4_black,
                        R.drawable.ic_smiley_face_4_red,
                        R.drawable.ic_smiley_face_4_green,
                        true));
        faceInfos.put(R.drawable.ic_smiley_face_5_black,
                new FaceInfo(R.drawable.ic_smiley_face_5_black,
                        R.drawable.ic_smiley_face_5_red,
                        R.drawable.ic_smiley_face_5_green,
                        true));
        faceInfos.put(R.drawable.ic_sad_face_1_black,
                new FaceInfo(R.drawable.ic_sad_face_1_black,
                        R.drawable.ic_sad_face_1_red,
                        R.drawable.ic_sad_face_1_green,
                        false));
        faceInfos.put(R.drawable.ic_sad_face_2_black,
                new FaceInfo(R.drawable.ic_sad_face_2_black,
                        R.drawable.ic_sad_face_2_red,
                        R.drawable.ic_sad_face_2_green,
                        false));
        faceInfos.put(R.drawable.ic_sad_face_3_black,
                new FaceInfo(R.drawable.ic_sad_face_3_black,
                        R.drawable.ic_sad_face_3_red,
                        R.drawable.ic_sad_face_3_green,
                        false));
        faceInfos.put(R.drawable.ic_sad_face_4_black,
                new FaceInfo(R.drawable.ic_sad_face_4_black,
                        R.drawable.ic_sad_face_4_red,
                        R.drawable.ic_sad_face_4_green,
                        false));
        faceInfos.put(R.drawable.ic_sad_face_5_black,
                new FaceInfo(R.drawable.ic_sad_face_5_black,
                        R.drawable.ic_sad_face_5_red,
                        R.drawable.ic_sad_face_5_green,
                        false));
        AnimationFactory.init();

        usedIndices = new ArrayList<>();
        rotationAnimators = new ArrayList<>();
        winnerCards = new ArrayDeque<>();
        createListeners();
        // Scores keyed by round number 1 to 3. Each score is an elapsed tick count, stored by
        // onClick or by passRoundWithMaximum.
        roundScores = new SparseArray<Integer>(5);
        progressBar = (ProgressBar) rootView.findViewById(R.id.timeProgressBar);
        wrongView = (ImageView) rootView.findViewById(R.id.viewWrong);
        tapToContinueTextView = (TextView) rootView.findViewById(R.id.tap_to_continue_textView);
        tapToContinueTextView.setTypeface(AppPreferences.font);

        // 10 * 1000 = 10000, passed as the delay argument of callback.showMessage in startRound.
        delay = 10 * 1000;


        // The layout becomes a vertical stack of rows that fills its parent, so the rows built
        // below share its height.
        LinearLayout linearLayout1 = (LinearLayout) rootView.findViewById(R.id.linearLayout1);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);
        linearLayout1.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 84 is only the initial capacity; the loops below add 10 * 6 = 60 cards.
        cards = new ArrayList<>(84);
        int cardColor = getResources().getColor(R.color.level1_card_background);
        int margin = getResources().getDimensionPixelSize(R.dimen.level15_card_margin);
        Activity activity = getActivity();
        int horizontalCount = 6;
        int verticalCount = 10;


        // Every row and every card uses MATCH_PARENT with weight 1. The 10 rows therefore split
        // the height evenly, and the 6 cards split each row's width evenly.
        for (int i = 0; i < verticalCount; i++) {
            LinearLayout linearHorizontal = new LinearLayout(activity);
            linearHorizontal.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParam.weight = 1;
            linearHorizontal.setLayoutParams(layoutParam);

            for (int j = 0; j < horizontalCount; j++) {
                RImageView card = new RImageView(activity);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.weight = 1;
                layoutParams.setMargins(margin, margin, margin, margin);
                // Every card gets the same id, so cards are told apart by object and by position
                // in cards, not by id.
                card.setId(R.id.card0);
                card.setLayoutParams(layoutParams);
                card.setBackgroundColor(cardColor);
                // All card taps go to onClick, which decides what a tap means from the round
                // flags.
                card.setOnClickListener(this);
                cards.add(card);
                linearHorizontal.addView(card);
            }
            linearLayout1.addView(linearHorizontal);
        }
        random = new Random();
        cardAnimator = new CardAnimator(12, 7, cards);
        cardAnimator.setDuration(400);
        cardAnimator.setDelay(400);
        // Background taps also go to onClick, so after a failure a tap anywhere can continue once
        // continueReady is set.
        rootView.findViewById(R.id.relativeLayout).setOnClickListener(this);


    }

    private void createListeners() {
        // Runs after the zoom-out started by a continue tap: it hides the grid, stops the spins
        // and shows the fail screen. The getActivity check skips all of this once the fragment has
        // been detached.
        failListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                tapToContinueTextView.setText("");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (getActivity() == null) {
                    return;
                }
                try {
                    setCardsVisibility(View.INVISIBLE);
                    stopRotations();
                    showFailScreen();
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // Runs after the zoom-in from nextRound: it starts counting ticks from 0, unlocks card
        // taps and sets every card spinning.
        roundStartListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    rotationAnimators.clear();
                    roundEnded = false;
                    // Counting restarts at 0 here, so the round score is measured from the end of
                    // the zoom-in and not from when the round message appeared.
                    startTimer(0);
                    roundBusy = false;
                    for (ImageView imageView : cards) {
                        // startAnimation replaces the spin nextRound already started on each card
                        // with a new one that has a fresh random period and offset.
                        spinCard(imageView);
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd2 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        // Runs after the zoom-out of a completed round. The last round leads to stars and the
        // success screen; any other round goes straight into startRound for the next round.
        levelEndListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    setCardsVisibility(View.INVISIBLE);
                    if (currentRound == totalRounds) {
                        calculateStars();
                        callback.showSuccessScreen(getBeFasterMessage(), starCount);
                    } else {
                        roundBusy = false;
                        startRound();
                    }
                } catch (Throwable e) {
                    Logger.logException(e, "onAnimationEnd3 Level20Fragment");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
    }

    /**
     * Advances currentRound and sets the texts, target kind and time limit for that round.
     * roundBusy stays true until the zoom-in ends, so taps made while the round message shows are
     * ignored. A currentRound above 3 matches no branch and keeps the previous texts and maxTime.
     */
    private void setupRound() {
        stopRotations();
        currentRound = currentRound + 1;
        roundBusy = true;
        canTapCards = true;
        winnerCards.clear();
        // In round 1 the sad faces are the targets (smileyRound false). In rounds 2 and 3 the
        // smiley faces are the targets, which matches how nextRound places the winners.
        if (currentRound == 1) {
            headerText = getLevelTitle();
            ruleText = getString(R.string.level20_rule_1);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            smileyRound = false;
            maxTime = round1Time;
        } else if (currentRound == 2) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level20_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            smileyRound = true;
            maxTime = round2Time;
        } else if (currentRound == 3) {
            headerText = getString(R.string.success_congrats);
            ruleText = getString(R.string.level20_rule_2);
            tapToContinueText = getString(R.string.level33_tap_to_continue);
            smileyRound = true;
            maxTime = round3Time;
        }
        roundText = getRoundText();
        tapToContinueTextView.setText("");
        wrongView.setVisibility(View.INVISIBLE);
        continueReady = false;
    }

    private void stopRotations() {
        // Ends each card's view animation, which is the spin from spinCard. It also points each
        // recorded animator's target back at rotation 0. Any exception, including one from a null
        // cards list, is logged and swallowed.
        try {
            for (ImageView view : cards) {
                view.clearAnimation();
            }
            if (rotationAnimators != null && rotationAnimators.size() > 0) {
                for (ObjectAnimator animator : rotationAnimators) {
                    View rotatedView = (View) animator.getTarget();
                    animator.cancel();
                    // A single-value ofFloat with duration 0 targets rotation 0 on the view the
                    // cancelled animator was turning.
                    animator = ObjectAnimator
                            .ofFloat(rotatedView, "rotation", 0f);
                    animator.setDuration(0);
                    animator.start();
                    animator.cancel();
                }
            }
        } catch (Throwable e) {
            Logger.logException(e, "Exception in restoreSelectedAnimation:");
        }
    }

    private void setCardsVisibility(int visibility) {
        for (ImageView view : cards) {
            view.setVisibility(visibility);
        }
    }

    private void showFailScreen() {
        // Does nothing once the fragment is detached, because getString needs the host. Otherwise
        // it picks the failure reason from timeUp, resets timeUp for the next attempt and hands
        // the texts to the callback.
        try {
            if (!isAdded()) {
                return;
            }
            if (timeUp) {
                ruleText = getString(R.string.time_is_up);
                timeUp = false;
            } else {
                ruleText = getString(R.string.level20_tapped_wrong_face);
            }
            tapToContinueText = "";
            headerText = getString(R.string.you_failed_upper);
            roundText = getRoundText();
            callback.showFailedScreen(headerText, ruleText, tapToContinueText, roundText, currentRound);
        } catch (Throwable e) {
            Logger.logException(e, "Level20Fragment setFailedScreen");
        }
    }

    private void spinCard(View view) {
        // Spins the view counterclockwise about its centre without end. Each call draws a period
        // of 700 to 999 ms and a first delay of 900 to 1399 ms, so the cards do not turn in step.
        RotateAnimation rotateAnimation = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(700 + random.nextInt(300));
        rotateAnimation.setStartOffset(900 + random.nextInt(500));
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setRepeatMode(Animation.RESTART);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotateAnimation);
    }

    private void startTimer(final int elapsedTicks) {
        // Restarts the round clock at elapsedTicks and cancels any earlier timer so that only one
        // is counting. The task runs every tickInterval ms on the Timer's thread, starting at
        // once. It stops itself when roundEnded or isStopped is set.
        this.elapsedTicks = elapsedTicks;
        progressBar.setMax(maxTime);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    if (roundEnded || isStopped) {
                        cancel();
                        return;
                    }
                    // With maxTime 270, the first run makes this 1 and the 270th run reaches the
                    // limit, which takes the timeout path below.
                    FaceTapFragment.this.elapsedTicks++;
                    progressBar.setProgress(FaceTapFragment.this.elapsedTicks);
                    if (FaceTapFragment.this.elapsedTicks >= maxTime) {
                        cancel();
                        if (!roundEnded) {
                            // Collapses the bar to an empty state before the timeout is handled.
                            progressBar.setMax(1);
                            progressBar.setProgress(1);
                            progressBar.setProgress(0);
                            final Activity activity = getActivity();
                            if (activity == null) {
                                cancel();
                                return;
                            }
                            // The failure display changes views, so it is posted to the UI thread.
                            // roundEnded is checked again there because a tap may have ended the
                            // round in the meantime.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (!roundEnded) {
                                            roundEnded = true;
                                            timeUp = true;
                                            // null means no card was tapped, so only the missed
                                            // targets get coloured.
                                            showWrongAnswer(null);
                                        }
                                    } catch (Throwable t) {
                                        Logger.reportException(t, "runOnUiThread Level20Fragment", true);
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t) {
                    Logger.logException(t, "startTimer Level20Fragment");
                }
            }
        }, 0, tickInterval);
    }

    private void showWrongAnswer(RImageView tappedImageView) {
        // Ends the round as failed: it hides the timer bar, blocks taps, turns every untapped
        // target green and the wrongly tapped face, if any, red, then bounces wrongView in.
        // continueReady becomes true only when the bounce ends, so a continue tap cannot come
        // early.
        try {
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
            canTapCards = false;
            roundEnded = true;
            wrongView.bringToFront();
            // reveal the faces that should have been tapped
            for (int i = 0, size = winnerCards.size(); i < size; i++) {
                RImageView imageView = winnerCards.poll();
                FaceInfo faceInfo = faceInfos.get(imageView.getBackgroundImageRes());
                imageView.setImageResource(faceInfo.greenResId);
            }
            if (tappedImageView != null) {
                tappedImageView.setImageResource(faceInfos.get(tappedImageView.getBackgroundImageRes()).redResId);
            }
            showWithBounce(null, new AnimationHelper.AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        roundBusy = false;
                        postTapToContinue(0);
                        // If the activity is gone, continueReady stays false, so a later tap
                        // cannot start the fail zoom-out.
                        if (getActivity() == null) {
                            continueReady = false;
                            return;
                        }
                        continueReady = true;
                    } catch (Throwable t) {
                        Logger.logException(t, "Exception in onAnimationEnd");
                    }
                }
            });
        } catch (Throwable t) {
            Logger.logException(t, "Exception animating Wrong in Level20Fragment");
        }
    }


    // random index in [min, max] that was not picked before in this round
    public int pickUniqueIndex(int min, int max) {
        // A repeated draw retries through recursion, so this returns only while some index in the
        // range is still unused. nextRound asks for at most 20 of 60 per round. Example: min 0 and
        // max 59 give nextInt(60) + 0, a value from 0 to 59.
        int rnd = random.nextInt(max - min + 1) + min;
        if (usedIndices.contains(rnd)) {
            return pickUniqueIndex(min, max);
        } else {
            usedIndices.add(rnd);
            return rnd;
        }

    }

    @Override
    public void calculateStars() {
        int totalTime = round1Time + round2Time + round3Time;
        int usedTime = roundScores.get(1) + roundScores.get(2) + roundScores.get(3);
        starCount = 1;
        if (usedTime < 0.79 * totalTime) {
            starCount = 5;
        } else if (usedTime < 0.82 * totalTime) {
            starCount = 4;
        } else if (usedTime < 0.89 * totalTime) {
            starCount = 3;
        } else if (usedTime < 0.92 * totalTime) {
            starCount = 2;
        }
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // setupRound increments currentRound again, so this keeps the same round.
                currentRound--;
            } else {
                // With currentRound at 0, the next setupRound starts at round 1, which restarts
                // the whole level.
                currentRound = 0;
            }
            // Cleared before startRound so that the timer task and onClick treat the new round as
            // running.
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        stopRotations();
        setupRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        setCardsVisibility(View.VISIBLE);
        usedIndices.clear();
        if (currentRound == 1) {
            for (ImageView imageView : cards) {
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(smileyResIds.get(random.nextInt(4)));
                // Tags are reset so that only this round's targets carry the winner tag.
                imageView.setTag(null);
                spinCard(imageView);
            }
            for (int i = 0; i < 5; i++) {
                int randomN = pickUniqueIndex(0, 59);
                RImageView imageView = cards.get(randomN);
                imageView.setImageResource(sadResIds.get(random.nextInt(4)));
                imageView.setTag("winner");
                winnerCards.add(imageView);
            }
        } else if (currentRound == 2) {
            for (ImageView imageView : cards) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setImageResource(sadResIds.get(random.nextInt(4)));
                imageView.setTag(null);
                spinCard(imageView);
            }
            for (int i = 0; i < 10; i++) {
                int randomN = pickUniqueIndex(0, 59);
                RImageView imageView = cards.get(randomN);
                imageView.setImageResource(smileyResIds.get(random.nextInt(4)));
                imageView.setTag("winner");
                winnerCards.add(imageView);
            }
        } else if (currentRound == 3) {
            for (ImageView imageView : cards) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setImageResource(sadResIds.get(random.nextInt(4)));
                imageView.setTag(null);
                spinCard(imageView);
            }
            for (int i = 0; i < 20; i++) {
                int randomN = pickUniqueIndex(0, 59);
                RImageView imageView = cards.get(randomN);
                imageView.setImageResource(smileyResIds.get(random.nextInt(4)));
                imageView.setTag("winner");
                winnerCards.add(imageView);
            }
        }
        // Card taps stay blocked by roundBusy until this zoom-in ends and roundStartListener
        // starts the timer.
        cardAnimator.animate(roundStartListener, CardAnimator.ZoomMode.IN, CardAnimator.Direction.TOP_LEFT_TO_BOTTOM_RIGHT);
    }

    @Override
    public void passRoundWithMaximum() {
        try {
            if (roundScores == null) {
                return;
            }
            if (currentRound == 1) {
                roundScores.put(1, (int) (round1Time * 0.56));
            } else if (currentRound == 2) {
                roundScores.put(2, (int) (round2Time * 0.56));
            } else if (currentRound == 3) {
                roundScores.put(3, (int) (round3Time * 0.56));
            }
        } catch (Throwable tr) {
            Logger.logException(tr, "Exception in passRoundWithMaximum in Level5Fragment");
        }
    }

    @Override
    public void onRelease() {
        releaseViews();
        this.callback = null;
        this.roundEnded = true;
        this.wrongView = null;
        cardAnimator = null;
        failListener = null;
        roundStartListener = null;
        levelEndListener = null;
        if (cards != null) {
            cards.clear();
            cards = null;
        }
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        if (timer != null) {
            timer.cancel();
        }
        if (currentRound == totalRounds) {
            stopRotations();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            if (roundEnded) {
                if (continueReady) {
                    continueReady = false;
                    cardAnimator.animate(failListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                }
            } else {
                if (view instanceof RImageView) {
                    RImageView imageView = (RImageView) view;
                    if (!canTapCards || roundBusy) {
                        return;
                    }
                    FaceInfo info = faceInfos.get(imageView.getBackgroundImageRes());
                    if (info.isSmileyFace != smileyRound) {
                        roundEnded = true;
                        canTapCards = false;
                        showWrongAnswer((RImageView) view);
                    } else {
                        // Overwritten on each right tap, so the round score ends up as the tick of
                        // the last target tapped.
                        roundScores.put(currentRound, elapsedTicks);
                        view.setTag(null);
                        ((ImageView) view).setImageResource(0);
                        // An invisible card receives no further clicks, so a target cannot be
                        // counted twice.
                        view.setVisibility(TextView.INVISIBLE);
                        // Takes this exact card out of the queue. When none is left, the timer
                        // stops and the zoom-out leads on to levelEndListener.
                        winnerCards.remove(view);
                        if (winnerCards.size() == 0) {
                            roundBusy = true;
                            roundEnded = true;
                            timer.cancel();
                            timer = null;
                            cardAnimator.animate(levelEndListener, CardAnimator.ZoomMode.OUT, CardAnimator.Direction.BOTTON_RIGHT_TO_TOP_LEFT);
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and then reused; later calls only reset the progress bar and read
        // the arguments again.
        if (rootView == null) {
            initScores();
            levelNumber = 48 + 138;
            totalRounds = 3;
            rootView = inflater.inflate(R.layout.fragment_level137, container, false);
            initFaces();
        }
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);

        handleExtra(getArguments());
        return rootView;
    }
}
