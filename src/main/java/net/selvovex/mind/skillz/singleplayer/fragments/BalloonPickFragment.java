/*
 * Runs a six-round balloon level in which a row of 30 balloon views slides right to left under a
 * fixed arrow and a tap fires the arrow down at it. startRound picks the round's target color and
 * speed and shows the rule through the callback, and nextRound paints the balloons and starts the
 * row moving. A tap drops the arrow; when it lands, arrowDownListener stops the row and shatters
 * the balloon under the arrow's center. resultListener then waits for the arrow to rise and either
 * advances, reports success after the last round, or reports failure. The row's own end listener
 * reports a failure if it runs out with no tap.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

/**
 * Acts as its own click listener, so a tap anywhere on the root view fires the arrow; round state
 * such as currentRound, roundEnded, the text fields and callback lives in the base class.
 */
public class BalloonPickFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * Runs when the dropped arrow reaches the row and sets isBalloonHit and balloonUnderArrow,
     * which resultListener reads later.
     */
    private final Animator.AnimatorListener arrowDownListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {}

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                // Freeze the balloon row where it is when the arrow reaches the bottom
                float curX
                        = buttonsLayout.getX();
                buttonsLayout.clearAnimation();
                // The row's listener is removed before cancelling so the cancel cannot run the
                // row's end handler, and setX then pins the row at the position read just before.
                buttonsLayout.animate().setListener(null).cancel();
                buttonsLayout.setX(curX);

                balloonUnderArrow = false;

                int childCount = buttonsLayout.getChildCount();
                View balloonView;
                int[] location = new int[2];

                // The arrow starts rising before the loop, but resultListener only runs when that
                // animation ends, so both flags are already set by then.
                raiseArrow();

                // Find the balloon lying under the arrow's horizontal center
                for (int i = 0; i < childCount; i++) {
                    balloonView = buttonsLayout.getChildAt(i);
                    balloonView.getLocationOnScreen(location);

                    // The test is strict, so an arrowX that falls in the margin between balloons
                    // matches nothing and leads to the "no balloons" failure. For example, left
                    // 500 and width 100 cover 501 to 599, so an arrowX of 540 hits.
                    if (location[0] < arrowX && location[0] + balloonView.getWidth() > arrowX) {
                        // A hit means the balloon's background resource id equals the round's
                        // target drawable.
                        isBalloonHit = ((ShatterView2) balloonView).getBackgroundResource() == targetBalloonColor;

                        ((ShatterView2) balloonView).shatter();
                        balloonUnderArrow = true;
                        break;
                    }
                }
            } catch (Throwable e) {
                Logger.logException(e, "Exception in onAnimationEnd in firstArrowAnimatingListener");
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {}
    };
    private final Animator.AnimatorListener resultListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animator) {}

        @Override
        public void onAnimationEnd(Animator animator) {
            // Waits one second after the arrow is back up before showing the outcome.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fragment may have been detached during the delay, and getString
                        // would then fail.
                        if (!isAdded()) {
                            return;
                        }
                        if (isBalloonHit) {
                            // Only a hit in round totalRounds, which is 6, ends the level. Earlier
                            // hits start the next round.
                            if (currentRound == totalRounds) {
                                callback.showSuccessScreen(null, starCount);
                            } else {
                                startRound();
                            }
                        } else if (balloonUnderArrow) {
                            // A wrong balloon was struck, so the message names the color that was
                            // wanted.
                            showFailure(String.format(getString(R.string.level36_failed_different), balloonNames.get(currentRound - 1)));
                        } else {
                            showFailure(getString(R.string.level36_failed_no_balloons));
                        }
                    } catch (Throwable e) {
                        Logger.logException(e, "onAnimationEnd second animator");
                    }
                }
            }, 1000);
        }

        @Override
        public void onAnimationCancel(Animator animator) {}

        @Override
        public void onAnimationRepeat(Animator animator) {}
    };
    /**
     * isArrowMoving is true from nextRound until the first tap. It both enables the shot and tells
     * the row's end listener that no shot was taken.
     */
    private boolean isArrowMoving, isBalloonHit, balloonUnderArrow;
    private LinearLayout buttonsLayout;
    private float arrowStartY;
    private View arrowView;
    /**
     * arrowX is the arrow's horizontal screen center, and buttonsHeight is the row's laid-out
     * height, used as the arrow's drop target.
     */
    private int buttonsHeight, buttonsTotalWidth, arrowX, animationDuration, targetBalloonColor;
    private List<Integer> balloonColors;
    private List<String> balloonNames;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are built once and reused when the view is recreated, but handleExtra runs on
        // every call.
        if (rootView == null) {
            initScores();
            levelNumber = 305;
            totalRounds = 6;
            rootView = inflater.inflate(R.layout.fragment_level305, container, false);
            setupViews();
        }

        handleExtra(getArguments());
        return rootView;
    }

    @Override
    public void calculateStars() {
        // Stars are fixed at five and are not derived from play.
        starCount = 5;
    }

    private void setupViews() {
        this.starCount = 5;

        rootView.setOnClickListener(this);

        random = new Random();

        // Block manual scrolling; the row is moved only by animation
        HorizontalScrollView scrollView = rootView.findViewById(R.id.horizontal_scroll_view);
        // Returning true consumes every touch, so the user cannot scroll the row.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        arrowView = rootView.findViewById(R.id.arrow_button);
        buttonsLayout = rootView.findViewById(R.id.buttons_layout);
        // Sizes and positions are only valid after layout, so they are read on the first layout
        // and the listener then removes itself.
        buttonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                buttonsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                arrowStartY = arrowView.getY();
                buttonsHeight = buttonsLayout.getHeight();
                // This is the arrow's horizontal center on screen, measured once on the first
                // layout. For example, x 500 and width 80 give 540.
                int[] arrowLocation = new int[2];
                arrowView.getLocationOnScreen(arrowLocation);
                arrowX = arrowLocation[0] + arrowView.getWidth() / 2;
            }
        });

        balloonColors = new ArrayList<>();

        balloonColors.add(R.drawable.ic_balloon_black);
        balloonColors.add(R.drawable.ic_balloon_blue);
        balloonColors.add(R.drawable.ic_balloon_purple);
        balloonColors.add(R.drawable.ic_balloon_red);
        balloonColors.add(R.drawable.ic_balloon_green);
        balloonColors.add(R.drawable.ic_balloon_orange);

        balloonNames = new ArrayList<>();
        balloonNames.add(getString(R.string.black_male));
        balloonNames.add(getString(R.string.blue_male));
        balloonNames.add(getString(R.string.purple_male));
        balloonNames.add(getString(R.string.red_male));
        balloonNames.add(getString(R.string.green_male));
        balloonNames.add(getString(R.string.orange_male));

        int buttonsWidth = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_width);
        // This local shadows the buttonsHeight field, which is set from the measured layout
        // instead.
        int buttonsHeight = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_height);
        int buttonsMargin = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_margin);

        // The same 30 views are reused every round, and nextRound only changes their backgrounds.
        for (int i = 0; i < 30; i++) {
            ShatterView2 balloonView = new ShatterView2(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(buttonsWidth, buttonsHeight);
            layoutParams.rightMargin = buttonsMargin;
            balloonView.setLayoutParams(layoutParams);
            buttonsLayout.addView(balloonView);
        }

        // This is the distance the row moves left of zero, its full length, so that every balloon
        // passes the arrow. For example, a width of 100 and a margin of 10 give 3300 px.
        this.buttonsTotalWidth = (buttonsWidth + buttonsMargin) * 30;
    }

    /**
     * The target for round n is balloonColors at index n-1, so the rounds go black, blue, purple,
     * red, green, orange, and the two lists must stay in the same order.
     */
    private void prepareNextRound() {
        currentRound++;
        isBalloonHit = false;
        balloonUnderArrow = false;
        roundEnded = false;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            // Round 1 takes 16000–17999 ms to cross, round 2 14000–15999, round 3 19000–20999,
            // round 4 15000–16999, and later rounds 13000–15999.
            animationDuration = random.nextInt(2000) + 16000;
        } else {
            headerText = getString(R.string.success_congrats);
            if (currentRound == 2) {
                animationDuration = random.nextInt(2000) + 14000;
            } else if (currentRound == 3) {
                animationDuration = random.nextInt(2000) + 19000;
            } else if (currentRound == 4) {
                animationDuration = random.nextInt(2000) + 15000;
            } else {
                animationDuration = random.nextInt(3000) + 13000;
            }
        }
        targetBalloonColor = balloonColors.get(currentRound - 1);
        ruleText = String.format(getString(R.string.level36_rule_format), balloonNames.get(currentRound - 1));
        roundText = getRoundText();

        // Stops any row motion left over from the last round without firing its failure listener.
        buttonsLayout.animate().setListener(null).cancel();
    }

    private void showFailure(String ruleText) {
        // Reports at most one failure per round. prepareNextRound and restartRound clear the flag,
        // and onRelease sets it so that later failures are dropped.
        if (roundEnded) {
            return;
        }
        roundEnded = true;
        this.ruleText = ruleText;
        tapToContinueText = "";
        headerText = getString(R.string.you_failed_upper);
        roundText = getRoundText();

        callback.showFailed(headerText,
                this.ruleText,
                tapToContinueText,
                roundText);
    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            if (tryAgain) {
                // Stepping back one lets prepareNextRound's increment replay the same round, while
                // 0 restarts from round 1.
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

    @Override
    public void startRound() {
        prepareNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }


    @Override
    public void nextRound() {
        // Every balloon except one gets a color other than the target one
        ArrayList<Integer> balloonColorsCopy = new ArrayList<>(balloonColors);
        for (int i = 0; i < balloonColorsCopy.size(); i++) {
            // The Integer from the list is unboxed and compared by value with the int target.
            if (balloonColorsCopy.get(i) == targetBalloonColor) {
                balloonColorsCopy.remove(i);
                break;
            }
        }

        ShatterView2 balloonView;

        int targetIndex = random.nextInt(30);
        for (int i = 0; i < 30; i++) {
            balloonView = (ShatterView2) buttonsLayout.getChildAt(i);
            if (i == targetIndex) {
                balloonView.setBackgroundResource(targetBalloonColor);
            } else {
                balloonView.setBackgroundResource(balloonColorsCopy.get(random.nextInt(balloonColorsCopy.size())));
            }
        }

        isArrowMoving = true;
        isBalloonHit = false;
        // The row starts just past the right screen edge and moves linearly to -buttonsTotalWidth,
        // so every balloon passes the arrow.
        buttonsLayout.setX(AppPreferences.getScreenWidth());
        buttonsLayout.animate().x(-buttonsTotalWidth).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {}

            @Override
            public void onAnimationRepeat(Animator animator) {}

            @Override
            public void onAnimationEnd(Animator animator) {
                try {
                    // The row finished with no tap, which counts as missing every balloon. After a
                    // tap, the arrow listener detaches this listener before it can run.
                    if (isArrowMoving && getActivity() != null) {
                        showFailure(getString(R.string.level36_failed_no_balloons));
                    }
                } catch (Throwable e) {}
            }

            @Override
            public void onAnimationCancel(Animator animator) {}
        }).setDuration(animationDuration).start();

        // Puts the arrow back at the Y recorded on the first layout.
        arrowView.setY(arrowStartY);
    }

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing this level counts as a failure.
        callback.showFailed(getString(R.string.failed),
                getString(R.string.failed_level_cannot_be_paused),
                null,
                getRoundText());
    }

    @Override
    public void onRelease() {
        releaseViews();
        // Clearing callback and marking the round ended stops later result paths from reporting
        // anything.
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Both animations are cancelled with their listeners removed, so no result or failure runs
        // after the stop.
        arrowView.animate().setListener(null).cancel();
        arrowView.clearAnimation();
        buttonsLayout.animate().setListener(null).cancel();
        buttonsLayout.clearAnimation();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Binds the host as callback only if it implements GameCallback and no callback is set
        // yet.
        if (callback == null) {
            if (context instanceof GameCallback) {
                callback = (GameCallback) context;
            }
        }
    }

    @Override
    public void onClick(View view) {
        Logger.logTrace("onClick: Android, " + isArrowMoving);
        // Ignores taps before the row moves and after the arrow is fired, which allows one shot
        // per round.
        if (!isArrowMoving) {
            return;
        }
        isArrowMoving = false;
        dropArrow();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    private void dropArrow() {
        // Moves the arrow's top edge down to the row's height over one second.
        arrowView.animate()
                .y(buttonsHeight)
                .setDuration(1000)
                .setInterpolator(new LinearInterpolator())
                .setListener(arrowDownListener).start();
    }

    private void raiseArrow() {
        // Return duration scales with screen height relative to the arrow's height
        float percent = AppPreferences.getScreenHeight() / arrowView.getHeight() / 100.0f;
        Logger.logTrace("percent: " + percent);
        int duration = (int) (1000 * percent);
        Logger.logTrace("duration: " + duration);
        arrowView.animate()
                .y(0)
                .setInterpolator(new LinearInterpolator())
                .setListener(resultListener)
                .setDuration(duration).start();
    }
}
