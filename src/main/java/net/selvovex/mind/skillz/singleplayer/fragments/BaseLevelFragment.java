/*
 * Base for a level screen: it holds round, timing and score state, turns host actions into calls
 * on the round methods each level supplies, and plays the shared tap-to-continue and wrong-mark
 * animations. The host puts an integer action in the fragment arguments under "actionextra".
 * handleExtra maps it through FragmentAction to handleAction, which calls nextRound, startRound,
 * restartRound and the rest. A host activity that implements GameCallback is kept as callback and
 * receives the success and failure screens. onLevelStop sets isStopped, which blocks the
 * tap-to-continue animation and the progress reset in onStart; onPauseBlocked and restartLevel
 * clear it.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.singleplayer.AbstractLevelActivity;
import net.selvovex.mind.skillz.singleplayer.GameCallback;
import net.selvovex.mind.skillz.utils.Logger;
import net.selvovex.mind.skillz.utils.UiHandler;

public abstract class BaseLevelFragment extends LevelScreenFragment {
    protected String headerText;
    protected String tapToContinueText;
    protected String ruleText;
    protected String roundText;
    protected int levelNumber;
    protected int currentRound;
    protected int totalRounds;
    protected int maxTime;
    /**
     * Passed to callback.showMessage with the rules; postTapToContinue does nothing while this is
     * negative.
     */
    protected int delay;
    /**
     * Stars earned, set by calculateStars; getBeFasterMessage returns its hint only while this is
     * below 5.
     */
    protected int starCount;
    /**
     * Ticks counted by the running round's timer; in Level119Fragment a finished round stores it
     * as its score, so fewer is better.
     */
    protected int elapsedTicks;
    /**
     * Timer period in milliseconds. Level119Fragment's constructor divides its time limits by
     * this, so at 20 a 65000 ms limit becomes 3250 ticks.
     */
    protected int tickInterval = 20;
    /**
     * Delay in milliseconds before the first tick of that timer.
     */
    protected int initialDelay = 50;
    /**
     * Set when a round is over; a ticking timer task cancels itself on its next tick once this is
     * true, and passRound clears it before starting the next round.
     */
    protected boolean roundEnded;
    protected boolean isStopped = false;
    protected boolean isLocked;
    protected boolean isPaused;
    protected View rootView;
    protected GameCallback callback;
    protected ProgressBar progressBar;
    protected SparseArray<Integer> roundScores;
    protected TextView tapToContinueView;
    protected ImageView wrongView;
    protected Random random;
    /**
     * True from postTapToContinue until the posted runnable starts the animation;
     * animateTapToContinue runs only while it is set, so a post that fires after
     * removeTapToContinue does nothing.
     */
    private boolean isTapToContinuePosted;

    public abstract void calculateStars();

    @Override
    public abstract void onRelease();

    public abstract void nextRound();

    public abstract void passRoundWithMaximum();

    public abstract void restartRound(boolean tryAgain);

    public abstract void startRound();

    /**
     * Actions a host passes as integers; each constant carries its own id, which fromId maps back,
     * e.g. 6 gives PASS_ROUND.
     */
    public enum FragmentAction {
        NEXT_ROUND(0),
        MAKE_RULES(1),
        RETRY_LEVEL(2),
        SAVE_ME(3),
        EXTRA_METHOD(4),
        RESTART_LEVEL(5),
        PASS_ROUND(6),
        PASS_LEVEL(7);
        
        /**
         * Built when the enum class initializes, after all constants exist, so values() is
         * complete here.
         */
        private static final HashMap<Integer, FragmentAction> lookup = buildLookup();
        private int id;

        private FragmentAction(int value) {
            this.id = value;
        }

        public static HashMap<Integer, FragmentAction> buildLookup() {
            // Capacity 10 with load factor 0.9 gives a threshold of 9, enough for the eight ids
            // without rehashing.
            HashMap<Integer, FragmentAction> map = new HashMap<>(10, 0.9f);
            for (FragmentAction val : values()) {
                map.put(Integer.valueOf(val.getId()), val);
            }
            return map;
        }

        /**
         * Returns null for an id with no constant, e.g. 8 or -1.
         */
        public static FragmentAction fromId(int value) {
            return lookup.get(Integer.valueOf(value));
        }

        public int getId() {
            return this.id;
        }

        /**
         * Yields the numeric id rather than the constant name, e.g. "3" for SAVE_ME.
         */
        public String toString() {
            return "" + this.id;
        }
    }

    /**
     * Message passed with the success screen by passRound; null here, and subclasses can override
     * it.
     */
    public String getExtraMessage() {
        return null;
    }

    /**
     * Fresh per-round score store, keyed by round number.
     */
    public void initScores() {
        this.roundScores = new SparseArray<>(5);
    }

    /**
     * Drops the view, callback, score and random references so the fragment no longer holds them;
     * Level119Fragment's onRelease calls this.
     */
    public void releaseViews() {
        this.rootView = null;
        this.callback = null;
        this.roundScores = null;
        this.progressBar = null;
        this.random = null;
    }

    /**
     * Clears the stop flag set by onLevelStop so tap-to-continue can animate again;
     * Level119Fragment also resumes its timer here.
     */
    @Override
    public void onPauseBlocked() {
        this.isStopped = false;
    }

    public static Animation createRotateAnimation() {
        // Swings between -15 and +15 degrees about the view's center (0.5 of itself). Each pass
        // reverses the last: 9 passes of 600 ms, 5400 ms in all.
        RotateAnimation am = new RotateAnimation(-15.0f, 15.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        am.setInterpolator(new LinearInterpolator());
        am.setDuration(600);
        am.setRepeatCount(8);
        am.setRepeatMode(Animation.REVERSE);
        return am;
    }

    /**
     * Grows the view from nothing to four times its size about its center in 500 ms.
     */
    public static ScaleAnimation createZoomInAnimation() {
        ScaleAnimation anim = new ScaleAnimation(0.0f, 4.0f, 0.0f, 4.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(500);
        return anim;
    }

    /**
     * Mirror of the zoom-in: from four times its size down to nothing about its center in 500 ms.
     */
    public static ScaleAnimation createZoomOutAnimation() {
        ScaleAnimation anim = new ScaleAnimation(4.0f, 0.0f, 4.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setDuration(500);
        return anim;
    }

    public Animation createSlideInAnimation() {
        // The view starts one parent height below and slides up into place; fill-after keeps it
        // there.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
        a.setDuration(500);
        a.setInterpolator(new DecelerateInterpolator());
        a.setFillAfter(true);
        return a;
    }

    /**
     * Run by tapToContinueRunnable. It shows the label and rolls it in over 500 ms; once that
     * ends, it rolls it out over 900 ms after a further 900 ms wait. The posted flag is cleared
     * first, so one post animates once.
     */
    protected void animateTapToContinue() {
        Logger.logTrace("animateTapToContinueView1");
        if (getActivity() != null && !this.isStopped && this.isTapToContinuePosted) {
            Logger.logTrace("animateTapToContinueView2");
            this.isTapToContinuePosted = false;
            this.tapToContinueView.setVisibility(View.VISIBLE);
            this.tapToContinueView.setText(getString(R.string.level33_tap_to_continue));
            AnimationHelper.AnimationBuilder ab = AnimationHelper.with(AnimationType.RollIn);
            ab.duration(500);
            ab.onStart(new AnimationHelper.AnimationEndListener() {
                public void onAnimationEnd(Animator animation) {
                    BaseLevelFragment.this.tapToContinueView.setText(BaseLevelFragment.this.getString(R.string.level33_tap_to_continue));
                }
            });
            ab.onEnd(new AnimationHelper.AnimationEndListener() {
                public void onAnimationEnd(Animator animator) {
                    // The roll-out is skipped once the fragment has lost its activity.
                    if (BaseLevelFragment.this.getActivity() == null) {
                        return;
                    }
                    AnimationHelper.AnimationBuilder ab = AnimationHelper.with(AnimationType.RollOut);
                    ab.duration(900);
                    ab.delay(900);
                    ab.playOn(BaseLevelFragment.this.tapToContinueView);
                }
            });
            ab.playOn(this.tapToContinueView);
        }
    }

    /**
     * Plays the wrong mark: a 900 ms bounce-in, then a 700 ms zoom-out after a 200 ms wait. The
     * caller's onStart runs when the zoom-out starts and onEnd when it ends. Each runs only while
     * the fragment is still added with an activity, and anything either throws is logged and
     * swallowed.
     */
    public void showWithBounce(final AnimationHelper.AnimationEndListener onStart, final AnimationHelper.AnimationEndListener onEnd) {
        if (isAdded() || getActivity() != null) {
            // Kept invisible until the posted runnable starts the bounce, so it never shows
            // unanimated first.
            this.wrongView.setVisibility(View.INVISIBLE);
            // Posting to the view runs the bounce on the UI thread once the view is attached.
            this.wrongView.post(new Runnable() {
                public void run() {
                    BaseLevelFragment.this.wrongView.setVisibility(View.VISIBLE);
                    AnimationHelper.AnimationBuilder ab = AnimationHelper.with(AnimationType.BounceIn);
                    ab.duration(900);
                    ab.onEnd(new AnimationHelper.AnimationEndListener() {
                        public void onAnimationEnd(Animator animator) {
                            if (BaseLevelFragment.this.isAdded() && BaseLevelFragment.this.getActivity() != null) {
                                AnimationHelper.AnimationBuilder ab = AnimationHelper.with(AnimationType.ZoomOut);
                                ab.duration(700);
                                ab.delay(200);
                                ab.onStart(new AnimationHelper.AnimationEndListener() {
                                    public void onAnimationEnd(Animator animation) {
                                        try {
                                            if (BaseLevelFragment.this.isAdded() && BaseLevelFragment.this.getActivity() != null && onStart != null) {
                                                onStart.onAnimationEnd(animation);
                                            }
                                        } catch (Throwable t) {
                                            Logger.logException(t, "LevelFragment onStart BounceIn");
                                        }
                                    }
                                });
                                ab.onEnd(new AnimationHelper.AnimationEndListener() {
                                    public void onAnimationEnd(Animator animator) {
                                        try {
                                            if (BaseLevelFragment.this.isAdded() && BaseLevelFragment.this.getActivity() != null && onEnd != null) {
                                                onEnd.onAnimationEnd(animator);
                                            }
                                        } catch (Throwable t) {
                                            Logger.logException(t, "LevelFragment onEnd BounceIn");
                                        }
                                    }
                                });
                                ab.playOn(BaseLevelFragment.this.wrongView);
                                BaseLevelFragment.this.wrongView.clearAnimation();
                            }
                        }
                    });
                    ab.playOn(BaseLevelFragment.this.wrongView);
                }
            });
        }
    }

    /**
     * getString throws once the fragment is detached; that is caught and logged, and the result is
     * null.
     */
    public String getBeFasterMessage() {
        try {
            if (this.starCount < 5) {
                return getString(R.string.be_faster_for_more_stars);
            }
            return null;
        } catch (Throwable t) {
            Logger.logException(t, "beFasterForMoreStars. LevelFragment " + this.levelNumber);
            return null;
        }
    }

    public int getCurrentRound() {
        return this.currentRound;
    }

    public String getLevelTitle() {
        // Fills the level number, e.g. 119, into the level_upper_format resource.
        return String.format(getString(R.string.level_upper_format), new Object[]{Integer.valueOf(this.levelNumber)});
    }

    public String getRoundText() {
        // Fills current and total rounds, e.g. 2 and 3, into round_of_format.
        return String.format(getString(R.string.round_of_format), new Object[]{Integer.valueOf(this.currentRound), Integer.valueOf(this.totalRounds)});
    }

    /**
     * Reports success with no message and the full 5 stars, without recording any round scores.
     */
    public void passLevel() {
        this.callback.showSuccessScreen(null, 5);
    }

    /**
     * Skips the current round. The level first records its maximum score; on the last round, stars
     * are then computed from the recorded scores and success is shown. Otherwise roundEnded is
     * cleared and the next round starts. Any exception is logged, not thrown.
     */
    public void passRound() {
        try {
            passRoundWithMaximum();
            if (this.currentRound == this.totalRounds) {
                calculateStars();
                this.callback.showSuccessScreen(getExtraMessage(), this.starCount);
                return;
            }
            this.roundEnded = false;
            startRound();
        } catch (Throwable t) {
            Logger.logException(t, "Exception in passRound in LevelFragment");
        }
    }

    /**
     * Schedules tapToContinueRunnable on UiHandler after delayMillis and marks it posted; skipped
     * when there is no activity or label view, or while delay is negative.
     */
    protected void postTapToContinue(long delayMillis) {
        if (getActivity() != null && this.tapToContinueView != null && this.delay >= 0) {
            UiHandler.postDelayed(this.tapToContinueRunnable, delayMillis);
            this.isTapToContinuePosted = true;
        }
    }

    /**
     * Clearing the flag as well as cancelling means a post that still fires does nothing.
     */
    protected void removeTapToContinue() {
        this.isTapToContinuePosted = false;
        UiHandler.cancel(this.tapToContinueRunnable);
    }

    /**
     * Unlike retryLevel, this also clears the stop flag before calling restartRound(false).
     */
    public void restartLevel() {
        this.isStopped = false;
        retryLevel();
    }

    @Override
    public void onLevelStop() {
        this.isStopped = true;
    }

    public void retryLevel() {
        restartRound(false);
    }

    /**
     * Gives a second try at the current round; Level119Fragment's restartRound steps the round
     * counter back for it.
     */
    public void saveMe() {
        restartRound(true);
    }

    /**
     * Reads the action id the host stored under "actionextra"; Bundle returns 0 for a missing key,
     * which maps to NEXT_ROUND.
     */
    public void handleExtra(Bundle extra) {
        handleAction(FragmentAction.fromId(extra.getInt("actionextra")));
    }

    public void handleAction(FragmentAction actionID) {
        // EXTRA_METHOD runs onHostAttached; every other constant calls the method of the same
        // meaning.
        switch (actionID) {
            case NEXT_ROUND:
                nextRound();
                return;
            case MAKE_RULES:
                startRound();
                return;
            case RETRY_LEVEL:
                retryLevel();
                return;
            case RESTART_LEVEL:
                restartLevel();
                return;
            case SAVE_ME:
                saveMe();
                return;
            case EXTRA_METHOD:
                onHostAttached();
                return;
            case PASS_ROUND:
                passRound();
                return;
            case PASS_LEVEL:
                passLevel();
                return;
            default:
                return;
        }
    }

    /**
     * The same instance is handed to UiHandler.postDelayed and UiHandler.cancel.
     */
    protected final Runnable tapToContinueRunnable = new Runnable() {
        public void run() {
            Logger.logTrace("run animateTapToContinueRunnable");
            BaseLevelFragment.this.animateTapToContinue();
        }
    };

    public void setPaused(boolean paused) {
        this.isPaused = paused;
    }

    /**
     * Adopts the host as callback only if none is set yet and it implements GameCallback; when
     * both onAttach overloads run, the first one wins.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.callback == null && (context instanceof GameCallback)) {
            this.callback = (GameCallback) context;
        }
    }

    /**
     * Cancels a pending tap-to-continue so it cannot fire after the fragment leaves its activity.
     */
    public void onDetach() {
        super.onDetach();
        if (this.isTapToContinuePosted) {
            Logger.logTrace("onDetach removePostAnimateTOContinue");
            removeTapToContinue();
        }
    }

    /**
     * Resets the progress bar unless the level was stopped, so a stopped round keeps its shown
     * progress; ads are hidden while a level is on screen.
     */
    public void onStart() {
        if (!(this.progressBar == null || this.isStopped)) {
            this.progressBar.setProgress(0);
        }
        if (getActivity() instanceof AbstractLevelActivity) {
            ((AbstractLevelActivity) getActivity()).hideAds();
        }
        super.onStart();
    }

    /**
     * Activity overload with the same rule as the Context version.
     */
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (this.callback == null && (context instanceof GameCallback)) {
            this.callback = (GameCallback) context;
        }
    }
}
