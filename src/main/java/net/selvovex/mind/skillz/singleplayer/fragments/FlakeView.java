/*
 * Draws a falling field of coloured circles and squares, where one shape chosen by round appears a
 * set share of times among random others, and reports through FlakeCallback when the last flake
 * has fallen. The owner sets round, total count, delay and duration through the setters, then
 * calls startFlakes. That builds an AnimatedDrawable per flake, each pairing an image with its own
 * TranslateAnimation, and stores them in flakes, which onDraw paints and keeps invalidating.
 * getFlakeCount then gives how many copies of the round's shape were placed. clearFlakes cancels
 * and drops the current set, using the clearing flag so its cancellations are not taken for a
 * finished run.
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

public class FlakeView extends View {

    /**
     * onFlakesDone is called after the flake with the latest end time finishes, and only if the
     * view is visible, canRestart returns true and no clear is in progress.
     */
    interface FlakeCallback {
        void onFlakesDone();
        boolean canRestart();
    }

    /**
     * Milliseconds; flake i (from 0) starts after maxDelay*(i+1) plus 0 to 49 ms of jitter, so
     * flakes enter one after another.
     */
    private int maxDelay;
    /**
     * Milliseconds each flake takes to cross from above the top edge to below the bottom edge;
     * every flake uses the same value.
     */
    private int maxDuration;

    /**
     * Picks the counted shape and its share in startFlakes; 1 to 5 have their own branches, and
     * any other value takes the last branch of each chain.
     */
    private int round;

    private final int viewWidth;
    private final int viewHeight;
    /**
     * Reserved on the right of each start x and also the most a flake drifts sideways, so every
     * path ends left of viewWidth - horizontalMargin.
     */
    private final int horizontalMargin;

    private FlakeCallback callback;

    /**
     * True only inside clearFlakes, so the end listener ignores animation ends caused by
     * cancelling.
     */
    private boolean clearing;

    private final int flakeSizePx;

    private final List<AnimatedDrawable> flakes = new ArrayList<>();
    /**
     * Only indices 0 to 2, the circles, can become the counted shape in startFlakes; the squares
     * only ever appear as fillers.
     */
    private final List<Drawable> flakeImages = new ArrayList<>();

    /**
     * Number of flakes showing the round's counted shape from the last startFlakes run; 0 before
     * any run.
     */
    public int getFlakeCount() {
        return flakeCount;
    }

    private final Random random = new Random();

    int flakeCount = 0;
    /**
     * Total flakes per run, set through setFlakeCount; defaults to 10.
     */
    private int totalFlakes = 10;

    /**
     * Flake paths use the stored screen size from AppPreferences, not this view's measured size.
     */
    public FlakeView(Context context, FlakeCallback callback) {
        super(context);

        this.callback = callback;

        viewWidth = AppPreferences.getScreenWidth();
        viewHeight = AppPreferences.getScreenHeight();
        horizontalMargin = AppUtils.ViewUtils.dpToPx(50.0F);

        setFocusable(true);
        setFocusableInTouchMode(true);

        // Every image is bounded to this square so all flakes draw at the same size.
        flakeSizePx = context.getResources().getDimensionPixelSize(R.dimen.level293_snow_size);


        Drawable redCircle = context.getResources().getDrawable(R.drawable.circle_red_no_stroke);
        redCircle.setBounds(0, 0, flakeSizePx, flakeSizePx);
        flakeImages.add(redCircle); //0

        Drawable blueCircle = context.getResources().getDrawable(R.drawable.circle_blue_no_stroke);
        blueCircle.setBounds(0, 0, flakeSizePx, flakeSizePx);
        flakeImages.add(blueCircle); //1

        Drawable greenCircle = context.getResources().getDrawable(R.drawable.circle_green_no_stroke);
        greenCircle.setBounds(0, 0, flakeSizePx, flakeSizePx);
        flakeImages.add(greenCircle); //2

        Drawable redSquare = context.getResources().getDrawable(R.drawable.square_red_no_stroke);
        redSquare.setBounds(0, 0, flakeSizePx, flakeSizePx);
        flakeImages.add(redSquare); //3

        Drawable greenSquare = context.getResources().getDrawable(R.drawable.square_green_no_stroke);
        greenSquare.setBounds(0, 0, flakeSizePx, flakeSizePx);
        flakeImages.add(greenSquare); //4

        Drawable blueSquare = context.getResources().getDrawable(R.drawable.square_blue_no_stroke);
        blueSquare.setBounds(0, 0, flakeSizePx, flakeSizePx);
        flakeImages.add(blueSquare); //5

    }

    /**
     * Cancels each flake's animation and empties the list so onDraw stops drawing; clearing is
     * raised around the cancels so an end callback that runs meanwhile does not report the run as
     * done.
     */
    public void clearFlakes() {
        clearing = true;
        if (flakes != null && flakes.size() > 0) {
            for (AnimatedDrawable flake : flakes)
                flake.cancelAnimation();

            flakes.clear();
        }
        clearing = false;

    }

    /**
     * The work is posted to the view's message queue and rebuilds flakes from scratch each time.
     */
    public void startFlakes() {
        post(new Runnable() {
            @Override
            public void run() {
                Animation longest = null;
                long longestDuration = 0l;

                Animation longestFlake;
                LinearInterpolator interpolator = new LinearInterpolator();

                flakes.clear();

                List<Drawable> currentFlakeImages = new ArrayList<>(flakeImages);

                int leftOverIndex;

                // Rounds 1 and 4 count the red circle (index 0), rounds 2 and 5 the blue one (1),
                // any other round the green one (2).
                if(round == 1)
                    leftOverIndex = 0;
                else if(round == 2)
                    leftOverIndex = 1;
                else if(round == 3)
                    leftOverIndex = 2;
                else if(round == 4)
                    leftOverIndex = 0;
                else if(round == 5)
                    leftOverIndex = 1;
                else
                    leftOverIndex = 2;

                // The counted shape leaves the filler pool, so fillers never add to flakeCount.
                currentFlakeImages.remove(leftOverIndex);

                // Share of totalFlakes that shows the counted shape, truncated: with 10 flakes
                // round 1 gives (int)3.5 = 3, round 3 gives 4, round 5 and later 2.
                if(round == 1)
                    flakeCount = (int) (totalFlakes * 0.35f);
                else if(round == 2)
                    flakeCount = (int) (totalFlakes * 0.4f);
                else if(round == 3)
                    flakeCount = (int) (totalFlakes * 0.45f);
                else if(round == 4)
                    flakeCount = (int) (totalFlakes * 0.3f);
                else
                    flakeCount = (int) (totalFlakes * 0.25f);

                List<Drawable> currentFlakes = new ArrayList<>();

                int counter = 0;
                while (counter < flakeCount) {
                    currentFlakes.add(flakeImages.get(leftOverIndex));
                    counter++;
                }

                counter = flakeCount;
                // The remaining totalFlakes - flakeCount flakes are drawn at random, with repeats,
                // from the five other images.
                while (counter < totalFlakes) {
                    currentFlakes.add(currentFlakeImages.get(random.nextInt(currentFlakeImages.size())));
                    counter++;
                }

                // Shuffling spreads the counted shapes over the start order instead of sending
                // them all first.
                Collections.shuffle(currentFlakes);

                for (int i = 0; i < currentFlakes.size(); i++) {

                    // viewWidth must exceed twice horizontalMargin, since Random.nextInt throws
                    // for a bound of zero or less.
                    int fromX = random.nextInt(viewWidth - horizontalMargin * 2);
                    int toX = fromX + random.nextInt(horizontalMargin);

                    // Starts two flake sizes above the top and ends two below the bottom, so each
                    // flake enters and leaves fully off-screen.
                    Animation trans = new TranslateAnimation(
                            fromX,
                            toX,
                            -flakeSizePx * 2,
                            viewHeight + flakeSizePx * 2
                    );

                    trans.setDuration(maxDuration);
                    trans.setRepeatCount(0);
                    trans.initialize(10, 10, 10, 10);
                    trans.setInterpolator(interpolator);

                    flakes.add(new AnimatedDrawable(currentFlakes.get(i), trans));
                    // Example: with maxDelay 300 and maxDuration 2000, the third flake (i = 2)
                    // starts 900 to 949 ms in and ends 2900 to 2949 ms in.
                    trans.setStartOffset(maxDelay * ((i + 1)) + random.nextInt(50));
                    trans.startNow();

                    // Keeps the animation with the latest end, duration plus offset; the done
                    // listener goes only on it, so it fires after the other flakes have fallen.
                    if (longestDuration < (trans.getDuration() + trans.getStartOffset())) {
                        longestDuration = trans.getDuration() + trans.getStartOffset();
                        longest = trans;
                    }
                }

                longestFlake = longest;

                longestFlake.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (getVisibility() == View.VISIBLE && callback.canRestart() && !clearing) {
                            callback.onFlakesDone();
                        }
                    }
                });

                invalidate();
            }
        });

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The early return on an empty list also ends the redraw loop that the invalidate below
        // keeps going while flakes exist.
        if (flakes.size() < 1) return;
        for (int i = 0; i < flakes.size(); i++) {
            flakes.get(i).draw(canvas);
        }
        invalidate();
    }

    /**
     * Sets the total number of flakes, not the counted-shape number that getFlakeCount returns.
     */
    public void setFlakeCount(int flakeCount) {
        this.totalFlakes = flakeCount;
    }

    public void setMaxDelay(int maxDelay) {
        this.maxDelay = maxDelay;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }

    public void setRound(int round){
        this.round = round;
    }
}
