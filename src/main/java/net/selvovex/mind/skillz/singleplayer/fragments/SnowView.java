/*
 * Draws a round of coloured circles that fall from above the top edge to below the bottom edge,
 * with a set share in the round's target colour and the rest in random other colours. The caller
 * sets round, flake count, delay and duration, then calls startFalling. startFalling builds one
 * TranslateAnimation per flake on the view's thread and wraps each in an AnimatedDrawable that
 * onDraw paints every frame. getFlakeCount reports how many target-colour flakes were made. The
 * listener hears when the latest-ending flake finishes, unless the view is hidden, flakes are
 * being cleared, or the listener refuses a restart.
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

public class SnowView extends View{

    private final List<AnimatedDrawable> flakes = new ArrayList<>();
    /**
     * The five colours in fixed order: red, blue, black, orange, green. Round n uses index n - 1
     * as its target colour, so round must be 1 to 5.
     */
    private final List<Drawable> flakeDrawables = new ArrayList<>();
    private final Random random = new Random();
    /**
     * Flakes start at least this far from the right edge and drift right by less than this, which
     * keeps them inside the width; the screen must be wider than twice this value for nextInt to
     * accept its bound.
     */
    private final int sideMargin = AppUtils.ViewUtils.dpToPx(50.0F);

    /**
     * Number of flakes drawn in the current round's colour
     */
    int visibleFlakeCount = 0;
    /**
     * Total number of flakes
     */
    private int flakeCount = 10;

    private final int screenWidth;
    private final int screenHeight;
    private final int flakeSize;
    private int maxDelay;
    private int duration;
    private int round;
    private FlakeListener listener;
    private boolean isClearing;

    public SnowView(Context context, FlakeListener listener) {
        super(context);
        this.listener = listener;
        screenWidth = AppPreferences.getScreenWidth();
        screenHeight = AppPreferences.getScreenHeight();

        setFocusable(true);
        setFocusableInTouchMode(true);

        flakeSize = context.getResources().getDimensionPixelSize(R.dimen.level118_snow_size);
        Drawable flakeDrawable = context.getResources().getDrawable(R.drawable.circle_red_no_stroke);
        flakeDrawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(flakeDrawable);

        flakeDrawable = context.getResources().getDrawable(R.drawable.circle_blue_no_stroke);
        flakeDrawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(flakeDrawable);

        flakeDrawable = context.getResources().getDrawable(R.drawable.circle_black_no_stroke);
        flakeDrawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(flakeDrawable);

        flakeDrawable = context.getResources().getDrawable(R.drawable.circle_orange_no_stroke);
        flakeDrawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(flakeDrawable);

        flakeDrawable = context.getResources().getDrawable(R.drawable.circle_green_no_stroke);
        flakeDrawable.setBounds(0, 0, flakeSize, flakeSize);
        flakeDrawables.add(flakeDrawable);
    }

    public int getFlakeCount(){
        return visibleFlakeCount;
    }

    public void clearFlakes(){
        // isClearing is set while animations are cancelled, so an end callback fired during
        // clearing does not report the round as finished.
        isClearing = true;
        if(flakes != null && flakes.size() > 0){
            for(AnimatedDrawable flake : flakes){
                flake.cancelAnimation();
            }
            flakes.clear();
        }
        isClearing = false;
    }

    public void startFalling() {
        // Posted so the animations are built on the view's thread after any pending work.
        post(new Runnable() {
            @Override
            public void run() {
                Animation lastAnimating = null;

                long lastAnimatingDuration = 0;
                LinearInterpolator interpolator = new LinearInterpolator();

                flakes.clear();

                // The other-colour pool is the full list minus the target colour, so filler flakes
                // never match the target.
                List<Drawable> otherFlakeDrawables = new ArrayList<>(flakeDrawables);
                otherFlakeDrawables.remove(round - 1);

                if(round == 1) {
                    // With 10 flakes, round 1 gives (int)3.5 = 3 target flakes and round 2 gives
                    // 4; the rest are filler.
                    visibleFlakeCount = (int) (flakeCount*0.35f);
                } else if(round == 2){
                    visibleFlakeCount = (int) (flakeCount*0.4f);
                } else if(round == 3){
                    visibleFlakeCount = (int) (flakeCount*0.45f);
                } else if(round == 4){
                    visibleFlakeCount = (int) (flakeCount*0.3f);
                } else {
                    visibleFlakeCount = (int) (flakeCount*0.25f);
                }

                // This local list shadows the field, which is why the field is reached through
                // SnowView.this.
                List<Drawable> flakeDrawables = new ArrayList<>();
                for(int i = 0; i<visibleFlakeCount; i++)
                    flakeDrawables.add(SnowView.this.flakeDrawables.get(round -1));

                for(int i = visibleFlakeCount; i<flakeCount; i++)
                    flakeDrawables.add(otherFlakeDrawables.get(random.nextInt(otherFlakeDrawables.size())));

                // Shuffling mixes target and filler flakes so the order in which they fall reveals
                // nothing.
                Collections.shuffle(flakeDrawables);

                for (int i = 0; i < flakeDrawables.size(); i++) {
                    int fromLeft = random.nextInt(screenWidth - sideMargin*2);
                    int toLeft = fromLeft + random.nextInt(sideMargin);

                    Animation fallingAnimation = new TranslateAnimation(fromLeft, toLeft, -2 * flakeSize, screenHeight + 2 * flakeSize);

                    fallingAnimation.setDuration(duration);
                    fallingAnimation.setRepeatCount(0);
                    fallingAnimation.initialize(10, 10, 10, 10);
                    fallingAnimation.setInterpolator(interpolator);



                    AnimatedDrawable animatedFlake = new AnimatedDrawable(flakeDrawables.get(i), fallingAnimation);
                    flakes.add(animatedFlake);

                    // Offsets grow by maxDelay per flake plus up to 49 ms of jitter; with maxDelay
                    // 300, the tenth flake starts after 3000 to 3049 ms. startNow counts the
                    // offset from the present moment.
                    fallingAnimation.setStartOffset(maxDelay * (i + 1) + random.nextInt(50));
                    fallingAnimation.startNow();

                    // Keeps the animation that ends latest, so the finish listener fires only
                    // after every flake is done.
                    if (lastAnimatingDuration < fallingAnimation.getDuration() + fallingAnimation.getStartOffset()) {
                        lastAnimatingDuration = fallingAnimation.getDuration() + fallingAnimation.getStartOffset();
                        lastAnimating = fallingAnimation;
                    }
                }

                // startFalling needs at least one flake, since the listener is attached to
                // lastAnimating.
                lastAnimating.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if(getVisibility() == VISIBLE && listener.canRestart() && !isClearing) {
                            listener.onFlakesFinished();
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

    @Override
    protected void onDraw(Canvas canvas) {
        if (flakes.size() < 1)
            return;
        for (int i = 0; i < flakes.size(); i++) {
            flakes.get(i).draw(canvas);
        }
        // Invalidating from onDraw keeps the view redrawing every frame while flakes exist, which
        // is what moves the falling flakes on screen.
        invalidate();
    }

    public void setFlakeCount(int flakeCount){
        this.flakeCount = flakeCount;
    }

    public void setMaxDelay(int maxDelay) {
        this.maxDelay = maxDelay;
    }

    public void setMaxDuration(int duration) {
        this.duration = duration;
    }

    public void setRound(int round){
        this.round = round;
    }

    interface FlakeListener {
        boolean canRestart();
        void onFlakesFinished();
    }
}
