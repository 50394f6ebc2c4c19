/*
 * Runs a six-round arrow-shooting level in which a column of thirty balloons rises up the screen
 * and the player taps once to fire an arrow at the balloon of the round's colour. The view is
 * built once, then each round goes startRound → startNextRound (round number, speed, target
 * colour, texts) → callback.showMessage, and nextRound colours the balloons and starts the rise. A
 * tap fires the arrow; its forward listener freezes the column and finds the balloon on the
 * arrow's line, and its return listener decides, after a one-second pause, between the next round,
 * the success screen or a failure. The fields tapEnabled, arrowHitBalloon and correctBalloonHit
 * carry the round's outcome between these callbacks.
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

public class BalloonLevelFragment extends BaseLevelFragment implements View.OnClickListener {

    /**
     * X position captured on the first layout pass; nextRound restores the arrow to it each round.
     */
    private float arrowStartX;
    private LinearLayout buttonsLayout;
    /**
     * Full travel height of the column, used as the negative end y of the rise so every balloon
     * leaves the top of the screen.
     */
    private int totalButtonsHeight;
    private int buttonsWidth;
    private int riseDuration;
    private int targetBalloonColor;
    private List<Integer> balloonColors;
    private List<String> balloonNames;
    private View arrowButton;
    private boolean arrowHitBalloon;
    private boolean correctBalloonHit;
    /**
     * Vertical centre of the arrow in window coordinates, compared against each balloon's window
     * coordinates in the hit test.
     */
    private int arrowCenterY;
    private boolean tapEnabled;

    private void initViews() {
        starCount = 5;
        rootView.setOnClickListener(this);
        random = new Random();
        // The scroll view only hosts the rising balloons; user scrolling is blocked.
        ((ScrollView)rootView.findViewById(R.id.horizontal_scroll_view)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        arrowButton = rootView.findViewById(R.id.arrow_button);
        buttonsLayout = (LinearLayout) rootView.findViewById(R.id.buttons_layout);
        // Sizes and positions are zero until layout, so they are read once in the first global
        // layout callback, which then unregisters itself.
        buttonsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                buttonsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                arrowStartX = arrowButton.getX();
                // This sets the field, which is the arrow's end x in shootArrow; the local of the
                // same name declared below holds the dimension used for each balloon's size.
                buttonsWidth = buttonsLayout.getWidth();
                int[] arrowLocation = new int[2];
                arrowButton.getLocationInWindow(arrowLocation);
                arrowCenterY = arrowLocation[1] + (arrowButton.getHeight() / 2);
            }
        });
        // Drawables in round order: round n targets index n-1, so with totalRounds 6 the six
        // entries cover every round.
        balloonColors = new ArrayList<>();
        balloonColors.add(R.drawable.ic_balloon_black);
        balloonColors.add(R.drawable.ic_balloon_blue);
        balloonColors.add(R.drawable.ic_balloon_purple);
        balloonColors.add(R.drawable.ic_balloon_red);
        balloonColors.add(R.drawable.ic_balloon_green);
        balloonColors.add(R.drawable.ic_balloon_orange);

        // Kept index-aligned with balloonColors so the failure and rule texts name the target
        // colour.
        balloonNames = new ArrayList<>();
        balloonNames.add(getString(R.string.black_male));
        balloonNames.add(getString(R.string.blue_male));
        balloonNames.add(getString(R.string.purple_male));
        balloonNames.add(getString(R.string.red_male));
        balloonNames.add(getString(R.string.green_male));
        balloonNames.add(getString(R.string.orange_male));

        int buttonsWidth = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_width);
        int buttonsHeight = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_height);
        int buttonBottomMargin = getResources().getDimensionPixelOffset(R.dimen.level36_buttons_margin);

        for (int i = 0; i < 30; i++) {
            ShatterView button = new ShatterView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonsWidth, buttonsHeight);
            params.bottomMargin = buttonBottomMargin;
            button.setLayoutParams(params);
            buttonsLayout.addView(button);
        }

        // With, for example, a 100 px balloon and 20 px margin this is 30 × 120 = 3600 px.
        totalButtonsHeight = 30 * (buttonBottomMargin + buttonsHeight);
    }

    /**
     * Advances currentRound and fills the round's texts, speed and target; the balloons themselves
     * are coloured and started later in nextRound.
     */
    private void startNextRound() {
        currentRound++;
        roundEnded = false;
        arrowHitBalloon = false;
        correctBalloonHit = false;
        if (currentRound == 1) {
            headerText = getLevelTitle();
            // Rise time in ms, random per round: round 1 gives 14000–15999, round 3 17000–18999
            // and rounds 5 and 6 11000–13999.
            riseDuration = random.nextInt(2000) + 14000;
        } else {
            headerText = getString(R.string.success_congrats);
            if (currentRound == 2) {
                riseDuration = random.nextInt(2000) + 12000;
            } else if (currentRound == 3) {
                riseDuration = random.nextInt(2000) + 17000;
            } else if (currentRound == 4) {
                riseDuration = random.nextInt(2000) + 13000;
            } else {
                riseDuration = random.nextInt(3000) + 11000;
            }
        }
        targetBalloonColor = balloonColors.get(currentRound - 1);
        ruleText = String.format(getString(R.string.level36_rule_format), balloonNames.get(currentRound - 1));
        roundText = getRoundText();
        // Stops any rise still running, with its listener removed first so it cannot report a miss
        // for the previous round.
        buttonsLayout.animate().setListener(null).cancel();
    }

    private void showFailure(String failureText) {
        // Only the first failure of a round is reported; onRelease also sets roundEnded, so
        // failures after release are dropped.
        if (roundEnded) {
            return;
        }
        roundEnded = true;
        ruleText = failureText;
        tapToContinueText = "";
        headerText = getString(R.string.you_failed_upper);
        roundText = getRoundText();
        callback.showFailed(headerText, ruleText, tapToContinueText, roundText);
    }

    private void shootArrow() {
        // Moves the arrow to the layout's width in 1250 ms at constant speed; arrowForwardListener
        // does the hit test when it stops.
        arrowButton.animate().x(buttonsWidth).setDuration(1250).setInterpolator(new LinearInterpolator()).setListener(arrowForwardListener).start();
    }

    private void returnArrow() {
        // The arrow returns to x = 0, and nextRound later puts it back at arrowStartX.
        arrowButton.animate().x(0).setInterpolator(new LinearInterpolator()).setListener(arrowReturnListener).setDuration(200).start();
    }

    private final Animator.AnimatorListener arrowForwardListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                float currentY = buttonsLayout.getY();

                // Cancelling with the listener cleared stops the rise without its end callback
                // reporting a miss, and the column is pinned at the y read just before, so the hit
                // test sees where the balloons were when the arrow arrived.
                buttonsLayout.clearAnimation();
                buttonsLayout.animate().setListener(null).cancel();

                buttonsLayout.setY(currentY);

                arrowHitBalloon = false;
                int childCount = buttonsLayout.getChildCount();
                int[] currentCoords = new int[2];
                // The return animation lasts 200 ms, and the loop below runs synchronously in this
                // callback, so the hit flags are set before arrowReturnListener reads them.
                returnArrow();

                // Find the balloon that lies on the arrow's vertical center line.
                for (int i = 0; i < childCount; i++) {
                    ShatterView button = (ShatterView) buttonsLayout.getChildAt(i);
                    button.getLocationInWindow(currentCoords);
                    // Strict inequalities: a balloon with top 400 and height 120 is hit by a
                    // centre of 450, while a centre falling in the margin between two balloons
                    // hits none and leaves arrowHitBalloon false.
                    if (currentCoords[1] < arrowCenterY && currentCoords[1] + button.getHeight() > arrowCenterY) {
                        int backgroundResource = button.getBackgroundResource();
                        // Compares the drawable id set in nextRound with the round's target id.
                        correctBalloonHit = backgroundResource == targetBalloonColor;
                        button.burst();
                        arrowHitBalloon = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                Logger.logException(t, "Exception in onAnimationEnd in firstArrowAnimatingListener");
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    };

    private final Animator.AnimatorListener arrowReturnListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The outcome is shown one second after the arrow is back; the isAdded check skips it
            // if the fragment was detached meanwhile.
            UiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isAdded()) {
                            return;
                        }
                        // A correct hit on the last round opens the success screen, otherwise the
                        // next round starts; a miss is reported as a wrong colour if some balloon
                        // was hit, or as no balloon if the arrow passed through a gap.
                        if (correctBalloonHit) {
                            if (currentRound == totalRounds) {
                                callback.showSuccessScreen(null, starCount);
                            } else {
                                startRound();
                            }
                        } else {
                            if (arrowHitBalloon) {
                                showFailure(String.format(getString(R.string.level36_failed_different), balloonNames.get(currentRound - 1)));
                            } else {
                                showFailure(getString(R.string.level36_failed_no_balloons));
                            }
                        }
                    } catch (Throwable t) {
                        Logger.logException(t, "onAnimationEnd second animator");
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

    @Override
    public void onPauseBlocked() {
        super.onPauseBlocked();
        // Pausing is not allowed in this level, so a blocked pause ends the attempt as failed.
        callback.showFailed(getString(R.string.failed), getString(R.string.failed_level_cannot_be_paused), null, getRoundText());
    }

    @Override
    public void calculateStars() {
        // The score is fixed at five stars; no play data affects it.
        starCount = 5;
    }

    @Override
    public void restartRound(boolean tryAgain) {
        try {
            // Stepping back one round lets startNextRound's increment land on the same round
            // again; otherwise play restarts from round 1.
            if (tryAgain)
                currentRound = currentRound - 1;
            else
                currentRound = 0;
            roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in initForTryAgain:");
        }
    }

    @Override
    public void startRound() {
        startNextRound();
        callback.showMessage(headerText, ruleText, tapToContinueText, roundText, delay);
    }

    @Override
    public void nextRound() {

        // The target colour is removed from a copy so that the other 29 balloons are drawn only
        // from the remaining five colours, leaving exactly one target balloon.
        List<Integer> availableBalloons = new ArrayList<>(balloonColors);
        int currentBalloonColor;

        for (int i = 0; i < availableBalloons.size(); i++) {
            currentBalloonColor = availableBalloons.get(i);
            if (currentBalloonColor == targetBalloonColor) {
                availableBalloons.remove(i);
                break;
            }
        }

        // Position of the single target balloon within the column, 0 to 29.
        int rightBalloonIndex = random.nextInt(30);
        ShatterView currentBalloon;
        for (int i = 0; i < 30; i++) {
            currentBalloon = (ShatterView) buttonsLayout.getChildAt(i);
            if (i == rightBalloonIndex) {
                currentBalloon.setBackgroundResource(targetBalloonColor);
            } else {
                currentBalloon.setBackgroundResource(availableBalloons.get(random.nextInt(availableBalloons.size())));
            }
        }

        // Re-arms the tap for this round; onClick clears it after one shot.
        tapEnabled = true;
        correctBalloonHit = false;

        // The column starts just below the screen and moves to -totalButtonsHeight over
        // riseDuration ms.
        buttonsLayout.setY(AppPreferences.getScreenHeight());
        buttonsLayout.animate().y(-totalButtonsHeight).setInterpolator(new LinearInterpolator()).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // The balloons left the screen without the arrow being shot.
                    if (tapEnabled && getActivity() != null) {
                        showFailure(getString(R.string.level36_failed_no_balloons));
                    }
                } catch (Throwable t) {

                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).setDuration(riseDuration).start();
        // Puts the arrow back at its captured start after returnArrow left it at x = 0.
        arrowButton.setX(arrowStartX);
    }

    @Override
    public void passRoundWithMaximum() {

    }

    @Override
    public void onRelease() {
        releaseViews();
        // Clearing callback and setting roundEnded keeps late animation callbacks from reporting
        // through a released fragment.
        callback = null;
        roundEnded = true;
    }

    @Override
    public void onLevelStop() {
        super.onLevelStop();
        // Both animators are cancelled with their listeners removed, so no hit test, outcome or
        // miss callback runs after the level stops.
        arrowButton.animate().setListener(null).cancel();
        arrowButton.clearAnimation();
        buttonsLayout.animate().setListener(null).cancel();
        buttonsLayout.clearAnimation();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // An existing callback is kept; the activity is used only if it implements GameCallback.
        // The Activity overload below follows the same rule.
        if (callback == null) {
            if (activity instanceof GameCallback) {
                callback = (GameCallback) activity;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps anywhere on the root view fire the arrow, but only while the round is armed.
        if (!tapEnabled) {
            return;
        }
        // This allows one shot per round until nextRound re-arms it.
        tapEnabled = false;
        shootArrow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its thirty balloons are built once and reused; later calls only reapply the
        // arguments.
        if (rootView == null) {
            initScores();
            levelNumber = 36;
            // Matches the six entries of balloonColors and balloonNames, which are indexed by
            // currentRound - 1.
            totalRounds = 6;
            rootView = inflater.inflate(R.layout.fragment_level36, container, false);
            initViews();
        }
        handleExtra(getArguments());
        return rootView;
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
}
