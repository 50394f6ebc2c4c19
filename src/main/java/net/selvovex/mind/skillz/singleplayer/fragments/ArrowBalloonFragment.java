/*
 * Runs a six-round balloon level. Each round, a column of 30 colored balloons moves up from the
 * bottom of the screen, and a tap on the root view moves an arrow horizontally toward it.
 * setupViews builds the balloons once and measures the arrow after the first layout. prepareRound
 * picks the target color and the rise time, and nextRound colors the balloons and starts the rise.
 * After a tap, arrowEndListener freezes the column and bursts the balloon at the arrow's height,
 * returnArrow moves the arrow on, and resultListener advances, finishes or fails the level. The
 * flags awaitingTap, matched and balloonUnderArrow carry the outcome between these callbacks.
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
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public class ArrowBalloonFragment extends BaseLevelFragment implements View.OnClickListener {
    private LinearLayout balloonLayout;
    private View arrow;
    /**
     * Set by the hit test when any balloon spans the arrow's center line. Together with matched it
     * picks which failure text is shown.
     */
    private boolean balloonUnderArrow;
    /**
     * True only when the balloon that was hit has the target drawable. It is cleared in
     * prepareRound and again in nextRound.
     */
    private boolean matched;
    private float arrowStartX;
    private int targetDrawable;
    private List<Integer> balloonDrawables;
    private List<String> balloonNames;
    /**
     * Milliseconds the column takes to travel from the screen bottom until it is fully above the
     * top.
     */
    private int fallDuration;
    private int layoutWidth;
    private int containerWidth;
    /**
     * Window coordinates, so it can be compared directly with the balloons' getLocationInWindow
     * values.
     */
    private int arrowCenterY;
    private int arrowWidth;
    /**
     * Open from nextRound until the first tap. It stops a second arrow in the same round and tells
     * the rise end listener whether the player never shot.
     */
    private boolean awaitingTap;
    private View container;
    /**
     * Full column height including bottom margins. It is used as the negative Y target so that the
     * last balloon clears the top edge.
     */
    private int totalHeight;

    private void setupViews() {
        starCount = 5;
        rootView.setOnClickListener(this);
        random = new Random();
        ScrollView scrollView = rootView.findViewById(R.id.horizontal_scroll_view);
        // Returning true consumes every touch, so the column cannot be scrolled by hand and moves
        // only through the Y animation.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        arrow = rootView.findViewById(R.id.arrow_button);
        balloonLayout = rootView.findViewById(R.id.buttons_layout);
        container = rootView.findViewById(R.id.relativeLayout);

        // Sizes and positions read zero before layout, so they are captured in a one-shot layout
        // callback. The listener is removed first so that later layouts cannot overwrite
        // arrowStartX with a mid-flight arrow position.
        balloonLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                balloonLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                arrowStartX = arrow.getX();
                layoutWidth = balloonLayout.getWidth();
                int[] arrowLocation = new int[2];
                arrow.getLocationInWindow(arrowLocation);
                arrowCenterY = arrowLocation[1] + arrow.getHeight() / 2;
                containerWidth = container.getWidth();
                arrowWidth = arrow.getWidth();
            }
        });


        // Index i of balloonDrawables and of balloonNames describe the same color, and round n
        // uses index n-1, so each list needs one entry per round.
        balloonDrawables = new ArrayList<>();
        balloonDrawables.add(R.drawable.ic_balloon_black);
        balloonDrawables.add(R.drawable.ic_balloon_blue);
        balloonDrawables.add(R.drawable.ic_balloon_purple);
        balloonDrawables.add(R.drawable.ic_balloon_red);
        balloonDrawables.add(R.drawable.ic_balloon_green);
        balloonDrawables.add(R.drawable.ic_balloon_orange);

        balloonNames = new ArrayList<>();
        balloonNames.add(getString(R.string.black_male));
        balloonNames.add(getString(R.string.blue_male));
        balloonNames.add(getString(R.string.purple_male));
        balloonNames.add(getString(R.string.red_male));
        balloonNames.add(getString(R.string.green_male));
        balloonNames.add(getString(R.string.orange_male));

        int width = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_width);
        int height = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_height);
        int margin = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_margin);
        // The 30 balloons are created only once and recolored each round. nextRound relies on
        // exactly 30 children.
        for (int i = 0; i < 30; i++) {
            ShatterView balloon = new ShatterView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.bottomMargin = margin;
            balloon.setLayoutParams(params);
            balloonLayout.addView(balloon);
        }
        // For example, 100 px balloons with a 10 px margin give (100 + 10) * 30 = 3300.
        totalHeight = (height + margin) * 30;
    }

    /**
     * restartRound lowers currentRound before calling in here, so this increment either replays
     * the same round or starts again at round 1.
     */
    private void prepareRound() {
        currentRound++;
        roundEnded = false;
        balloonUnderArrow = false;
        matched = false;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            // nextInt(2000) yields 0 to 1999, so round 1 lasts 14000 to 15999 ms. Rounds past 4
            // use a 3000 spread, which gives 11000 to 13999 ms.
            fallDuration = random.nextInt(2000) + 14000;
        } else {
            headerText = getString(R.string.success_congrats);
            if (currentRound == 2) fallDuration = random.nextInt(2000) + 12000;
            else if (currentRound == 3) fallDuration = random.nextInt(2000) + 17000;
            else if (currentRound == 4) fallDuration = random.nextInt(2000) + 13000;
            else fallDuration = random.nextInt(3000) + 11000;
        }
        targetDrawable = balloonDrawables.get(currentRound - 1);

        ruleText = String.format(getString(R.string.arrow_balloon_rule_format), balloonNames.get(currentRound - 1));
        roundText = getRoundText();
        // Cancels a rise left over from an earlier round. Its listener is cleared first so that
        // the cancel cannot run that rise's end callback.
        balloonLayout.animate().setListener(null).cancel();
    }

    private final Animator.AnimatorListener arrowEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                // Y is read before the cancel and written back after it, so the column stays where
                // the arrow met it. The listener is cleared first so that the cancelled rise does
                // not run its end callback.
                float y = balloonLayout.getY();
                balloonLayout.clearAnimation();
                balloonLayout.animate().setListener(null).cancel();
                balloonLayout.setY(y);
                balloonUnderArrow = false;
                int childCount = balloonLayout.getChildCount();
                int[] location = new int[2];
                // Look for the balloon crossing the arrow's vertical center
                for (int i = 0; i < childCount; i++) {
                    View button = balloonLayout.getChildAt(i);
                    button.getLocationInWindow(location);
                    // A balloon is hit when its top lies above arrowCenterY and its bottom below
                    // it. For example, with arrowCenterY 800, a balloon at 760 with height 100
                    // spans 760 to 860 and counts. The break keeps the first match only.
                    if (location[1] < arrowCenterY && location[1] + button.getHeight() > arrowCenterY) {
                        matched = ((ShatterView) button).getBackgroundResource() == targetDrawable;
                        ((ShatterView) button).burst();
                        balloonUnderArrow = true;
                        break;
                    }
                }
                // Runs whether or not a balloon was hit, so resultListener always reports,
                // including the case where no balloon was hit.
                returnArrow();
            } catch (Throwable throwable) {
                Logger.logException(throwable,
                        "Exception in onAnimationEnd in firstArrowAnimatingListener");
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };


    /**
     * Waits 1000 ms after the arrow's second move. If the fragment is still added, it starts the
     * next round or shows success after the last round. Otherwise it fails, with text chosen by
     * whether a wrong balloon or no balloon was hit.
     */
    private final Animator.AnimatorListener resultListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isAdded()) return;
                        if (matched) {
                            if (currentRound == totalRounds) {
                                callback.showSuccessScreen(null, starCount);
                            } else startRound();
                        } else if (balloonUnderArrow)
                            showFailure(String.format(getString(R.string.level36_failed_different), balloonNames.get(currentRound - 1)));
                        else
                            showFailure(getString(R.string.level36_failed_no_balloons));
                    } catch (Throwable throwable) {
                        Logger.logException(throwable,
                                "onAnimationEnd second animator");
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

    private void showFailure(String s) {
        // roundEnded makes failure reporting one-shot, so repeated calls within a round show the
        // failed screen only once.
        if (roundEnded) return;
        roundEnded = true;
        ruleText = s;
        tapToContinueText = "";
        headerText = getString(R.string.you_failed_upper);
        roundText = getRoundText();
        callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
    }

    private void startArrow() {
        // Target x = containerWidth - layoutWidth - arrowWidth. For example, 1000 - 200 - 100 =
        // 700. Its end runs the hit test.
        arrow.animate().x(containerWidth - layoutWidth - arrowWidth).setDuration(1250).setInterpolator(new LinearInterpolator()).setListener(arrowEndListener).start();
    }

    private void returnArrow() {
        // Target x = containerWidth - arrowWidth, for example 1000 - 100 = 900, which puts the
        // arrow's right edge at the container's right edge.
        arrow.animate().x(containerWidth - arrowWidth).setInterpolator(new LinearInterpolator()).setListener(resultListener).setDuration(200).start();

    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Instead of pausing, the attempt is reported as failed.
        callback.showFailed(getString(R.string.failed), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }

    @Override
    public void calculateStars() {
        // Stars do not depend on performance in this level, so any finished run gets five.
        starCount = 5;
    }

    @Override
    public void passRoundWithMaximum() {
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Decrementing lets prepareRound's increment land on the same round. Resetting to
                // 0 makes it land on round 1.
                currentRound--;
            } else {
                currentRound = 0;
            }
            roundEnded = false;
            startRound();
        } catch (Throwable throwable) {
            Logger.logException(throwable, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        // Only texts and round settings are prepared here. The balloons are colored and set moving
        // in nextRound.
        prepareRound();
        callback.showMessage(headerText, ruleText,
                tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {
        // Removing the target from the copy leaves five decoy drawables. The stored Integer is
        // unboxed for the == check.
        ArrayList<Integer> copy = new ArrayList<>(balloonDrawables);
        for (int i = 0; i < copy.size(); i++) {
            if (copy.get(i) == targetDrawable) {
                copy.remove(i);
                break;
            }
        }

        // Exactly one of the 30 slots gets the target. Every other slot draws one of the five
        // decoys, so the target never appears twice.
        int correctPosition = random.nextInt(30);
        for (int i = 0; i < 30; i++) {
            ShatterView button = (ShatterView) balloonLayout.getChildAt(i);
            if (i == correctPosition) {
                button.setBackgroundResource(targetDrawable);
            } else button.setBackgroundResource(copy.get(random.nextInt(copy.size())));
        }

        awaitingTap = true;
        matched = false;

        // The column starts at a Y equal to the stored screen height and rises to -totalHeight.
        balloonLayout.setY(AppPreferences.getScreenHeight());

        balloonLayout.animate().y(-totalHeight).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // Fails only if no tap came during the whole rise. The getActivity() check
                    // keeps getString from running on a detached fragment.
                    if (awaitingTap)
                        if (getActivity() != null) {
                            showFailure(getString(R.string.level36_failed_no_balloons));
                        }
                } catch (Throwable throwable) {
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).setDuration(fallDuration).start();

        // Puts the arrow back at the position measured after the first layout.
        arrow.setX(arrowStartX);
    }

    @Override
    public void onRelease() {
        releaseViews();
        callback = null;
        // Marking the round ended keeps showFailure from reporting after release.
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Listeners are removed before cancelling, so neither the arrow nor the rise runs its end
        // callback after the level stops.
        arrow.animate().setListener(null).cancel();
        arrow.clearAnimation();
        balloonLayout.animate().setListener(null).cancel();
        balloonLayout.clearAnimation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads keep the first GameCallback found, so one does not replace the
        // other.
        if (callback == null && context instanceof GameCallback) {
            callback = (GameCallback) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null && activity instanceof GameCallback) {
            callback = (GameCallback) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is cached, so the balloons and the level settings are built only once.
        // handleExtra runs on every call.
        if (rootView == null) {
            initScores();
            levelNumber = 377;
            totalRounds = 6;
            rootView = inflater.inflate(R.layout.fragment_level369, container, false);
            setupViews();
        }
        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Only the first tap per round fires the arrow. Taps before nextRound, or after a shot,
        // are ignored.
        if (!awaitingTap) return;
        awaitingTap = false;
        startArrow();
    }
}
