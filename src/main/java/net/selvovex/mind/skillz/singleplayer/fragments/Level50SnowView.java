/*
 * Snowfall drawn by translating flake drawables by hand across the screen. The constructor reads
 * the screen size and builds four copies of one flake at 1, 1.5, 1.25 and 1.75 times the base
 * size. startSnowing, posted to the view's queue, gives each of flakeCount flakes a top-to-bottom
 * animation with staggered start times, and onDraw draws every flake and redraws while any exist.
 * When the flake that ends last finishes, onSnowFinished is called if the view is visible,
 * shouldRestart returns true and no stop is in progress. setMaxDuration and setMaxDelay should be
 * called before startSnowing, because both start at 0.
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
import java.util.List;
import java.util.Random;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

public class Level50SnowView extends View {

    private SnowCallback callback;

    private Context context;
    private final int width;
    private final int height;
    private final int flakeSize;
    private final int flakeSpacing;
    private final List<AnimatedDrawable> flakes = new ArrayList<>();
    private final List<Drawable> flakeDrawables = new ArrayList<>();
    private int flakeCount = 10;
    private int maxDuration;
    private int maxDelay;
    private final Random random = new Random();

    private boolean stopping;

    public Level50SnowView(Context context, SnowCallback callback) {
        super(context);
        this.callback = callback;
        this.context = context;
        flakeSpacing = ViewUtils.dpToPx(50);

        width = AppPreferences.getScreenWidth();
        height = AppPreferences.getScreenHeight();

        setFocusable(true);
        setFocusableInTouchMode(true);

        flakeSize = context.getResources().getDimensionPixelSize(R.dimen.level50_snow_size);

        // Four drawables, which are picked at random by random.nextInt(4) for each flake.
        Drawable flake = context.getResources().getDrawable(R.drawable.snow_flake_2);
        flake.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(flake);

        flake = context.getResources().getDrawable(R.drawable.snow_flake_2);
        flake.setBounds(0, 0, (int) (flakeSize * 1.5f), (int) (flakeSize * 1.5f));
        flakeDrawables.add(flake);

        flake = context.getResources().getDrawable(R.drawable.snow_flake_2);
        flake.setBounds(0, 0, (int) (flakeSize * 1.25f), (int) (flakeSize * 1.25f));
        flakeDrawables.add(flake);

        flake = context.getResources().getDrawable(R.drawable.snow_flake_2);
        flake.setBounds(0, 0, (int) (flakeSize * 1.75f), (int) (flakeSize * 1.75f));
        flakeDrawables.add(flake);

    }

    @Override
    protected void onDraw(Canvas c) {

        // An empty list returns before invalidate, so the redraw loop stops once stopSnowing has
        // cleared the flakes.
        if (flakes.size() < 1) {
            return;
        }

        for (int i = 0; i < flakes.size(); i++) {
            flakes.get(i).draw(c);
        }

        invalidate();
    }

    public void setMaxDuration(int maximDuration) {
        this.maxDuration = maximDuration;
    }

    public void setMaxDelay(int maxDelay) {
        this.maxDelay = maxDelay;
    }

    public void setFlakeCount(int flakeCount) {
        this.flakeCount = flakeCount;
    }

    public int getFlakeCount() {
        return flakeCount;
    }

    public void startSnowing() {
        post(new Runnable() {
            @Override
            public void run() {
                LinearInterpolator interpolator = new LinearInterpolator();

                long previousFlakeEndTime = 0;
                Animation longestLastingAnimation = null;

                flakes.clear();
                for (int i = 0; i < flakeCount; i++) {
                    int type = random.nextInt(4);
                    // The screen width must be more than twice flakeSpacing. startX lies in [0,
                    // width - 2 * spacing), and endX drifts right by less than one spacing; for
                    // example, width 1080 and spacing 150 give startX below 780 and endX below
                    // 930.
                    int startX = random.nextInt(width - flakeSpacing * 2);
                    int endX = startX + random.nextInt(flakeSpacing);
                    // The path runs from two flake sizes above the top to two below the bottom, so
                    // even the 1.75× flake enters and leaves fully off screen.
                    Animation animation = new TranslateAnimation(startX, endX, -flakeSize * 2, height + flakeSize * 2);
                    animation.setDuration(maxDuration);
                    animation.setRepeatCount(0);
                    // The sizes passed here do not affect the result, because the four-argument
                    // constructor uses absolute values; initialize is still called because no view
                    // drives this animation.
                    animation.initialize(10, 10, 10, 10);
                    animation.setInterpolator(interpolator);
                    AnimatedDrawable drawable = new AnimatedDrawable(flakeDrawables.get(type), animation);

                    flakes.add(drawable);

                    // Flake i starts (i + 1) * maxDelay plus 0–49 ms late; for example, maxDelay
                    // 200 starts flake 0 at 200–249 ms and flake 2 at 600–649 ms.
                    animation.setStartOffset((i + 1) * maxDelay + random.nextInt(50));

                    animation.startNow();

                    // The flake that ends last signals the end of the snowfall.
                    long animationEndTime = animation.getStartOffset() + animation.getDuration();
                    // All durations are equal, so the largest start offset wins. With maxDelay of
                    // 50 or more this is always the last flake, while a smaller maxDelay lets the
                    // jitter choose an earlier one. On a tie the earlier flake is kept.
                    if (previousFlakeEndTime < animationEndTime) {
                        previousFlakeEndTime = animation.getStartOffset() + animation.getDuration();
                        longestLastingAnimation = animation;
                    }
                }

                // flakeCount must be at least one, otherwise longestLastingAnimation is still null
                // here.
                longestLastingAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (getVisibility() == View.VISIBLE && callback.shouldRestart() && !stopping) {
                            callback.onSnowFinished();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                invalidate();
            }
        });
    }

    public void stopSnowing() {
        // stopping is true only while the flakes are being cancelled, so any end reported in that
        // window does not call onSnowFinished.
        stopping = true;
        if (flakes != null && flakes.size() > 0) {
            for (AnimatedDrawable drawable : flakes) {
                drawable.cancelAnimation();
            }
            flakes.clear();
        }
        stopping = false;
    }

    interface SnowCallback{
        boolean shouldRestart();

        void onSnowFinished();
    }
}
