/*
 * Runs a six-round level in which a column of thirty balloons rises across the screen and a single
 * tap fires an arrow horizontally through it. startRound prepares the round's target color and
 * duration and shows the rule; nextRound colors the balloons and starts the rising animation.
 * onClick launches the arrow. When the arrow stops, the column freezes, the balloon level with the
 * arrow bursts and the arrow flies back. After its return a delayed check either advances, shows
 * success or fails the round. The tap gate canTap and the flags balloonMatched and arrowHitBalloon
 * carry state between these animation callbacks.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Balloons rise past an arrow; each round the arrow has to be shot
 * at the balloon of the requested color.
 */

public class BalloonArrowFragment extends BaseLevelFragment implements View.OnClickListener {
    /**
     * Vertical column holding the thirty balloon views; it is moved as one block by a single
     * animation.
     */
    private LinearLayout buttonsLayout;
    private View arrowView;
    /**
     * Horizontal position the arrow returns to before each round, captured once after the first
     * layout.
     */
    private float arrowStartX;
    private int layoutWidth;
    private boolean canTap;
    /**
     * Screen Y of the arrow's middle; a balloon counts as hit when its on-screen span contains
     * this value.
     */
    private int arrowCenterY;
    /**
     * Full height of the column including bottom margins, used so the column rises until it is
     * entirely above the top edge.
     */
    private int buttonsTotalHeight;
    /**
     * Set when the burst balloon has the target color; read by the result check after the arrow
     * returns.
     */
    private boolean balloonMatched;
    /**
     * Set when any balloon lies level with the arrow at the end of its flight, telling a
     * wrong-color shot apart from a clean miss.
     */
    private boolean arrowHitBalloon;
    /**
     * Parallel to balloonResources: index i names the color of drawable i, and round n uses index
     * n-1 in both.
     */
    private List<String> balloonNames;
    private List<Integer> balloonResources;
    private int targetBalloonResource;
    /**
     * Time in milliseconds for the column to travel from below the screen to above it, picked
     * afresh each round.
     */
    private int roundDuration;

    /**
     * Builds the fixed parts of the level once per inflated view: tap handling, the two parallel
     * color lists and the thirty balloon views.
     */
    private void setupViews() {
        starCount = 5;

        rootView.setOnClickListener(this);
        random = new Random();

        final ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.horizontal_scroll_view);
        // Consumes every touch so the player cannot scroll the balloons by hand; only the root
        // click fires the arrow.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        arrowView = rootView.findViewById(R.id.arrow_button);

        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.buttons_layout);
        ViewTreeObserver observer = buttonsLayout.getViewTreeObserver();
        // Sizes and screen positions are zero before layout, so the arrow metrics are read in the
        // first global layout pass.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so later layout passes cannot overwrite the captured start
                // position while the arrow is mid-flight.
                buttonsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                arrowStartX = arrowView.getX();
                layoutWidth = buttonsLayout.getWidth();
                int[] arrowLocation = new int[2];
                arrowView.getLocationOnScreen(arrowLocation);
                arrowCenterY = arrowLocation[1] + arrowView.getHeight() / 2;
            }
        });

        balloonResources = new ArrayList<>();
        balloonResources.add(R.drawable.ic_balloon_black);
        balloonResources.add(R.drawable.ic_balloon_blue);
        balloonResources.add(R.drawable.ic_balloon_purple);
        balloonResources.add(R.drawable.ic_balloon_red);
        balloonResources.add(R.drawable.ic_balloon_green);
        balloonResources.add(R.drawable.ic_balloon_orange);

        balloonNames = new ArrayList<>();
        balloonNames.add(getString(R.string.black_male));
        balloonNames.add(getString(R.string.blue_male));
        balloonNames.add(getString(R.string.purple_male));
        balloonNames.add(getString(R.string.red_male));
        balloonNames.add(getString(R.string.green_male));
        balloonNames.add(getString(R.string.orange_male));

        int buttonWidth = getResources().getDimensionPixelOffset(R.dimen.level246_buttons_width);
        int buttonHeight = getResources().getDimensionPixelOffset(R.dimen.level246_buttons_height);
        int buttonMargin = getResources().getDimensionPixelOffset(R.dimen.level246_buttons_margin);
        // Thirty balloons per round. The same count appears in buttonsTotalHeight and in
        // nextRound, so all three must change together.
        for (int i = 0; i < 30; i++) {
            ShatterView buttonView = new ShatterView(getActivity());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
            params.bottomMargin = buttonMargin;
            buttonView.setLayoutParams(params);

            buttonsLayout.addView(buttonView);
        }

        // For example a 60 px balloon with a 10 px margin gives (10 + 60) * 30 = 2100 px of travel
        // beyond the top edge.
        buttonsTotalHeight = (buttonMargin + buttonHeight) * 30;
    }

    /**
     * Advances the round counter and resets the per-round flags; it must run before nextRound
     * because nextRound reads targetBalloonResource and roundDuration set here.
     */
    private void prepareRound() {
        currentRound++;
        roundEnded = false;
        arrowHitBalloon = false;
        balloonMatched = false;

        if (currentRound == 1) {
            headerText = getLevelTitle();
            // Round 1 lasts 14000 to 15999 ms, since nextInt(2000) adds 0 to 1999; rounds after 4
            // use 11000 to 13999 ms.
            roundDuration = 14000 + random.nextInt(2000);

        } else {
            headerText = getString(R.string.success_congrats);

            if (currentRound == 2)  roundDuration = 12000 + random.nextInt(2000);
            else if (currentRound == 3) roundDuration = 17000 + random.nextInt(2000);
            else if (currentRound == 4) roundDuration = 13000 + random.nextInt(2000);
            else  roundDuration = 11000 + random.nextInt(3000);

        }

        // The target follows list order, so round 1 asks for black, round 2 for blue and round 6
        // for orange.
        targetBalloonResource = balloonResources.get(currentRound - 1);

        ruleText = String.format(getString(R.string.level36_rule_format), balloonNames.get(currentRound - 1));
        roundText = getRoundText();

        // Clearing the listener before cancelling keeps a leftover rise from the previous round
        // from reporting a failure into the new one.
        buttonsLayout.animate().setListener(null).cancel();
    }

    /**
     * Shows the failure screen once per round; the roundEnded guard stops the rise-end listener
     * and the result check from both reporting.
     */
    private void failRound(String text) {
        if (roundEnded) {
            return;
        }

        roundEnded = true;
        ruleText = text;
        tapToContinueText = "";
        headerText = getString(R.string.you_failed_upper);
        roundText = getRoundText();
        callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
    }


    @Override
    public void calculateStars() {
        starCount = 5;
    }

    /**
     * The level cannot be paused, so a blocked pause ends the attempt with a failure screen.
     */
    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();

        callback.showFailed(getString(R.string.failed), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // prepareRound increments first, so stepping back one replays the same round, while zero
            // starts again at round 1.
            if (tryAgain) currentRound--;
            else currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable e) {
            Logger.logException(e, "Exception in initForTryAgain:");
        }
    }

    /**
     * Prepares the round and hands its texts to the host, which shows the rule before play.
     */
    @Override
    public void startRound() {
        prepareRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    /**
     * Flies the arrow linearly to the column's width in 1250 ms; arrowAnimEndListener resolves the
     * shot when it arrives.
     */
    private void launchArrow() {
        arrowView.animate().x(layoutWidth).setDuration(1250).setInterpolator(new LinearInterpolator()).setListener(arrowAnimEndListener).start();
    }

    /**
     * Brings the arrow back to x 0 in 200 ms, after which resultListener judges the shot.
     */
    private void returnArrow() {
        arrowView.animate()
                .x(0f)
                .setInterpolator(new LinearInterpolator())
                .setListener(resultListener)
                .setDuration(200)
                .start();
    }

    /**
     * Colors the balloons so exactly one carries the target color, then starts the column rising
     * from just below the screen.
     */
    @Override
    public void nextRound() {
        // Copy without the target, so the other twenty-nine balloons are drawn only from the five
        // non-target colors.
        List<Integer> availableColors = new ArrayList<>(balloonResources);
        for (int i = 0; i < availableColors.size(); i++) {
            if (availableColors.get(i) == targetBalloonResource) {
                availableColors.remove(i);
                break;
            }
        }

        // Position 0 to 29 of the single target balloon within the column.
        int targetIndex = random.nextInt(30);
        ShatterView currentView;
        int currentResource;
        for (int i = 0; i < 30; i++) {
            currentView = (ShatterView) buttonsLayout.getChildAt(i);
            if (i == targetIndex) {
                currentView.setBackgroundResource(targetBalloonResource);
            } else {
                currentResource = availableColors.get(random.nextInt(availableColors.size()));
                currentView.setBackgroundResource(currentResource);
            }
        }
        // Opens the tap gate; onClick closes it, so each round allows exactly one shot.
        canTap = true;
        balloonMatched = false;

        buttonsLayout.setY(AppPreferences.getScreenHeight());
        buttonsLayout.animate()
                .y(-buttonsTotalHeight)
                .setInterpolator(new LinearInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        try {
                            // canTap still true means no shot was fired before the column left the
                            // screen, which counts as a miss.
                            if (canTap && getActivity() != null) {
                                failRound(getString(R.string.level36_failed_no_balloons));
                            }
                        } catch (Throwable e) { }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .setDuration(roundDuration)
                .start();
        // Puts the arrow back at its start after the previous round left it at x 0.
        arrowView.setX(arrowStartX);
    }


    @Override
    public void passRoundWithMaximum() {

    }

    /**
     * Marks the round ended so pending callbacks cannot show a failure after release.
     */
    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        roundEnded = true;
    }

    /**
     * Cancels both animations with their listeners detached, so neither the rise-end failure nor
     * the shot evaluation runs after the level stops.
     */
    @Override
    public void onLevelStop() {
        super.onLevelStop();
        arrowView.animate().setListener(null).cancel();
        arrowView.clearAnimation();
        buttonsLayout.animate().setListener(null).cancel();
        buttonsLayout.clearAnimation();
    }

    /**
     * Takes the host as callback when it implements GameCallback, unless one is already set.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }


    /**
     * Fires the arrow on a tap anywhere in the root view, at most once per round.
     */
    @Override
    public void onClick(View v) {
        if (!canTap) return;

        canTap = false;
        launchArrow();
    }

    private final Animator.AnimatorListener arrowAnimEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        // Runs when the arrow reaches the far side: freezes the column, finds the balloon level
        // with the arrow and starts the arrow's return.
        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                // Saving Y and setting it again after the cancel keeps the column where it was at
                // the moment of the shot.
                float y = buttonsLayout.getY();
                buttonsLayout.clearAnimation();
                buttonsLayout.animate().setListener(null).cancel();
                buttonsLayout.setY(y);

                arrowHitBalloon = false;
                int count = buttonsLayout.getChildCount();
                ShatterView currentDot;
                int[] locationOnScreen = new int[2];
                View balloonView;
                // Started before the hit test; the test reads only balloon positions, so the arrow
                // moving back does not affect it.
                returnArrow();
                for (int i = 0; i < count; i++) {
                    balloonView = buttonsLayout.getChildAt(i);
                    balloonView.getLocationOnScreen(locationOnScreen);
                    // Strict bounds: a balloon whose edge sits exactly at arrowCenterY is not hit,
                    // and the first balloon matching in column order wins.
                    if (locationOnScreen[1] < arrowCenterY && locationOnScreen[1] + balloonView.getHeight() > arrowCenterY) {
                        currentDot = (ShatterView) balloonView;
                        balloonMatched = currentDot.getBackgroundResource() == targetBalloonResource;
                        currentDot.burst();
                        arrowHitBalloon = true;

                        break;
                    }
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in onAnimationEnd in firstArrowAnimatingListener");
            }

        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private final Animator.AnimatorListener resultListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        // Waits 1000 ms after the arrow returns, leaving time to see the burst before the outcome
        // is shown.
        @Override
        public void onAnimationEnd(Animator animation) {
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fragment may have been removed during the delay; callback and
                        // resources would then be unavailable.
                        if (!isAdded()) return;

                        if (balloonMatched) {
                            // A correct hit in round 6 ends the level with five stars; earlier
                            // rounds go straight to the next round's rule.
                            if (currentRound == totalRounds) callback.showSuccessScreen(null, starCount);
                            else startRound();
                        } else {

                            // A wrong-color hit and an empty shot fail with different messages;
                            // the first names the requested color.
                            if (arrowHitBalloon) {
                                failRound(String.format(getString(R.string.level36_failed_different), balloonNames.get(currentRound - 1)));
                            } else failRound(getString(R.string.level36_failed_no_balloons));
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd second animator");
                    }
                }
            }, 1000);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Builds the view and level settings only on the first call; later calls reuse rootView and
     * only reapply the arguments.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            initScores();
            levelNumber = 246;
            totalRounds = 6;
            rootView = inflater.inflate(R.layout.fragment_level36, container, false);

            setupViews();
        }

        handleExtra(getArguments());

        return rootView;
    }

    /**
     * Older overload of the same host lookup as onAttach(Context).
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }
}
