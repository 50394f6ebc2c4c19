/*
 * Builds five star images in init() and lights the first n by swapping their drawables in
 * showStars(). setStars() stores n and lights them at once. start() posts one Handler runnable per
 * star, 300 ms apart, and each runnable lights its prefix and reports to the listener. prepare()
 * clears pending runnables and turns every star off, so it goes before start() when the stars are
 * replayed.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A row of five stars. setStars(n) lights the first n at once; prepare() turns them all off and
 * start() then lights the first n one by one, reporting each and the last to the listener.
 */
public class StarsLayout extends LinearLayout {

    private static final int STAR_COUNT = 5;
    private static final long STAR_DELAY = 300;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ImageView[] starViews;
    private int stars;
    private boolean smallIcons;
    private StarsListener listener;

    public StarsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must run before any star is drawn, because showStars does nothing while starViews is null. A
     * count set earlier is applied at the end.
     */
    public void init() {
        removeAllViews();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        starViews = new ImageView[STAR_COUNT];
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView star = new ImageView(getContext());
            star.setImageResource(android.R.drawable.btn_star_big_on);
            // Sizes are in dp: at density 2.0, small icons are 32 px and normal ones 80 px.
            int size = (int) (getResources().getDisplayMetrics().density * (smallIcons ? 16 : 40));
            addView(star, new LayoutParams(size, size));
            starViews[i] = star;
        }
        showStars(stars);
    }

    public void setSmallIcons(boolean smallIcons) {
        this.smallIcons = smallIcons;
        // Rebuilds only if init() has already run, so the new size takes effect without creating
        // the views too early.
        if (starViews != null) init();
    }

    public void setStars(int stars) {
        this.stars = stars;
        showStars(stars);
    }

    /**
     * Removes every runnable still queued from an earlier start() on this Handler, so old stars
     * cannot light up after the reset.
     */
    public void prepare() {
        handler.removeCallbacksAndMessages(null);
        showStars(0);
    }

    public void start() {
        // With 3 stars the runnables fire at 300, 600 and 900 ms. With 0, nothing is posted and
        // the listener hears nothing. A count above 5 lights all five but keeps counting in the
        // callbacks.
        for (int i = 1; i <= stars; i++) {
            final int star = i;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showStars(star);
                    if (listener == null) return;
                    listener.onStarCounted(star);
                    // Compares with stars when the runnable runs, so a setStars call in between
                    // changes which star counts as last.
                    if (star == stars) listener.onLastStarReached(star);
                }
            }, STAR_DELAY * i);
        }
    }

    public void setListener(StarsListener listener) {
        this.listener = listener;
    }

    private void showStars(int lit) {
        if (starViews == null) return;
        for (int i = 0; i < STAR_COUNT; i++) {
            starViews[i].setImageResource(i < lit ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        }
    }

    public interface StarsListener {
        void onStarCounted(int starNumber);

        void onLastStarReached(int starNumber);
    }
}
