/*
 * Runs a falling-circle animation in which a set share of the circles use one target drawable
 * picked by the round, and the rest use random other drawables. The caller sets the count, delay,
 * duration and round, then calls startSnowing. That method builds one TranslateAnimation per flake
 * and pairs it with its drawable, and onDraw paints every flake and invalidates itself so frames
 * keep coming. Only the animation that ends last reports to the FlakeCallback. It does so once,
 * and only while the view is visible, the callback is active and clearFlakes is not running.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.AppUtils;

public class SnowfallView extends View {
    /**
     * Screen size from AppPreferences rather than the laid-out view size; the fall distance and
     * the horizontal start range are based on it.
     */
    private final int viewWidth;
    private final int viewHeight;

    /**
     * 50dp in pixels: each flake drifts sideways by less than this, and its start x stays below
     * the width minus twice this.
     */
    private final int horizontalSpread;

    private final int flakeSize;
    /**
     * Number of flakes using the round's target drawable in the last startSnowing; getFlakeCount
     * returns this, not flakeCount.
     */
    int visibleFlakeCount = 0;
    private int flakeCount = 10;
    private int flakeDuration;
    /**
     * Milliseconds added per list index to each flake's start offset, so flakes fall one after
     * another.
     */
    private int maxDelay;
    private FlakeCallback callback;
    private final List<AnimatedDrawable> flakes = new ArrayList<>();
    private final List<Drawable> flakeDrawables = new ArrayList<>();
    private final Random random = new Random();
    /**
     * True only while clearFlakes cancels animations, so the end listener skips the callback
     * during that time.
     */
    private boolean isClearing;

    private int currentRound;

    public SnowfallView(Context context, FlakeCallback callback) {
        super(context);
        this.callback = callback;
        viewWidth = AppPreferences.getScreenWidth();
        viewHeight = AppPreferences.getScreenHeight();
        horizontalSpread = AppUtils.ViewUtils.dpToPx(50.0F);

        setFocusable(true);
        setFocusableInTouchMode(true);

        flakeSize = context.getResources().getDimensionPixelSize(R.dimen.level50_snow_size);

        Drawable drawable;
        // Order matters: index round minus one in this list is the target drawable for that round,
        // so rounds 1 to 5 map to the five drawables added here.
        drawable = context.getResources().getDrawable(R.drawable.circle_red);
        drawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(drawable);

        drawable = context.getResources().getDrawable(R.drawable.circle_blue);
        drawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(drawable);

        drawable = context.getResources().getDrawable(R.drawable.circle_black);
        drawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(drawable);

        drawable = context.getResources().getDrawable(R.drawable.circle_orange);
        drawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(drawable);

        drawable = context.getResources().getDrawable(R.drawable.circle_green);
        drawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(drawable);
    }

    public int getFlakeCount() {
        return visibleFlakeCount;
    }

    public void clearFlakes() {
        isClearing = true;
        if (flakes != null) {
            if (flakes.size() > 0) {
                for (AnimatedDrawable flakeItem : flakes) {
                    flakeItem.cancelAnimation();
                }
                flakes.clear();
            }
        }
        isClearing = false;
    }

    public void startSnowing() {
        // post defers the build until the view's message queue runs it on the UI thread.
        post(new Runnable() {
            public void run() {
                LinearInterpolator linearInterpolator = new LinearInterpolator();
                flakes.clear();

                List<Drawable> availableDrawables = new ArrayList<>(flakeDrawables);
                // The target drawable is removed from the copy so filler flakes never use it;
                // currentRound must be 1 to 5 for this index and the get below.
                availableDrawables.remove(currentRound - 1);

                // Example with flakeCount 10: round 1 gives (int) 3.5 = 3 target flakes and 7
                // fillers; round 5 or higher gives (int) 2.5 = 2.
                if (currentRound == 1)
                    visibleFlakeCount = (int) (flakeCount * 0.35f);
                else if (currentRound == 2)
                    visibleFlakeCount = (int) (flakeCount * 0.4f);
                else if (currentRound == 3)
                    visibleFlakeCount = (int) (flakeCount * 0.45f);
                else if (currentRound == 4)
                    visibleFlakeCount = (int) (flakeCount * 0.3f);
                else
                    visibleFlakeCount = (int) (flakeCount * 0.25f);

                List<Drawable> drawableList = new ArrayList<>();
                for (int i = 0; i < visibleFlakeCount; i++) {
                    drawableList.add(flakeDrawables.get(currentRound - 1));
                }

                for (int i = visibleFlakeCount; i < flakeCount; i++) {
                    drawableList.add(availableDrawables.get(random.nextInt(availableDrawables.size())));
                }

                // Start offsets grow with list index, so shuffling mixes the target flakes into
                // the falling order instead of sending them all first.
                Collections.shuffle(drawableList);

                long maxAnimTime = 0;
                Animation lastAnim = null;

                for (int i = 0; i < drawableList.size(); i++) {
                    // viewWidth must exceed twice horizontalSpread, since nextInt needs a positive
                    // bound; with width 1080 and spread 150, left is 0 to 779 and right is left
                    // plus 0 to 149.
                    int left = random.nextInt(viewWidth - horizontalSpread * 2);
                    int right = random.nextInt(horizontalSpread) + left;
                    // Starts two flake sizes above the top and ends two below the bottom, so each
                    // flake enters and leaves fully off screen.
                    Animation anim = new TranslateAnimation(left, right, -flakeSize * 2, viewHeight + flakeSize * 2);
                    anim.setDuration(flakeDuration);
                    anim.setRepeatCount(0);
                    // The animation is never attached to a View, so it is initialised here; the
                    // sizes passed do not change absolute pixel deltas.
                    anim.initialize(10, 10, 10, 10);
                    anim.setInterpolator(linearInterpolator);
                    flakes.add(new AnimatedDrawable(drawableList.get(i), anim));

                    // Flake i waits (i + 1) times maxDelay plus 0 to 49 ms; with maxDelay 300 the
                    // third flake (i = 2) starts 900 to 949 ms in.
                    anim.setStartOffset(maxDelay * (i + 1) + random.nextInt(50));
                    anim.startNow();

                    // Tracks the animation that finishes last; flakeCount must be positive so
                    // lastAnim is set before the listener is attached.
                    if (maxAnimTime < (anim.getDuration() + anim.getStartOffset())) {
                        maxAnimTime = anim.getDuration() + anim.getStartOffset();
                        lastAnim = anim;
                    }
                }

                // When the longest-running animation ends, notify the callback
                lastAnim.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationEnd(Animation animation) {
                        if ((getVisibility() == View.VISIBLE) && callback.isActive() && !isClearing) {
                            callback.onFlakesFinished();
                        }
                    }
                });

                invalidate();
            }
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (flakes.size() < 1) return;
        for (int i = 0; i < flakes.size(); i++) {
            flakes.get(i).draw(canvas);
        }
        // Invalidating on every draw keeps frames coming for as long as the list is non-empty,
        // even after all animations end; clearFlakes empties it.
        invalidate();
    }

    public void setFlakeCount(int count) {
        flakeCount = count;
    }

    public void setMaxDelay(int maxDelay) {
        this.maxDelay = maxDelay;
    }

    public void setMaxDuration(int flakeDuration) {
        this.flakeDuration = flakeDuration;
    }

    public void setRound(int round) {
        this.currentRound = round;
    }


    /**
     * Host contract: isActive gates the finish report, and onFlakesFinished is called when the
     * last flake's animation ends.
     */
    interface FlakeCallback {

        boolean isActive();

        void onFlakesFinished();

    }

}
