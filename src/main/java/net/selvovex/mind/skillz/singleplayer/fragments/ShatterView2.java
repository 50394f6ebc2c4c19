/*
 * Shows one image filling the frame and can replace it with a burst of twelve small coloured
 * squares that fly outward and then vanish. setBackgroundResource rebuilds the child image view
 * and records the resource id. shatter removes that image, adds the squares at the centre and
 * animates them, and the end of the last square's animation clears all children. shatter needs
 * setBackgroundResource to have run first, since imageView is created only there.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import net.selvovex.mind.skillz.utils.AppUtils;

public class ShatterView2 extends FrameLayout {

    /**
     * Maps i % 3 to an offset of -1, 0 or 1 parent sizes, which spreads each group of three
     * squares across one side of the burst.
     */
    private static final SparseArray<Float> STAGE_OFFSETS = createOffsets();
    private Context context;
    private int backgroundResource;
    private AppCompatImageView imageView;

    public ShatterView2(Context context) {
        super(context);
        setContext(context);
    }

    private void createImageView() {
        imageView = new AppCompatImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        this.addView(imageView);
    }

    private static SparseArray<Float> createOffsets() {
        final SparseArray<Float> offsetMap = new SparseArray<>();

        offsetMap.put(0, -1.0f);
        offsetMap.put(1, 0.0f);
        offsetMap.put(2, 1.0f);

        return offsetMap;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Clears and removes the image, then adds and launches the squares in one pass; the frame's
     * current width and height are read before the loop.
     */
    public void shatter() {
        imageView.setImageResource(0);
        this.removeView(imageView);
        Context context = getContext();
        int width = getWidth();
        int height = getHeight();

        // Each square is 5 dp and is centred in the frame before it moves.
        int size = AppUtils.ViewUtils.dpToPx(5.0F);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);

        params.gravity = Gravity.CENTER;

        for (int i = 0; i < 12; i++) {
            View view = new View(context);
            view.setLayoutParams(params);
            view.setBackgroundColor(AppUtils.ColorUtils.randomColor());

            int toXDelta = AppUtils.RandomUtils.nextInt((int) (width * 0.4f));
            int toYDelta = AppUtils.RandomUtils.nextInt((int) (height * 0.4f));

            float x0;
            float x1;
            float y0;
            float y1;

            // Squares 0 to 2 move down and 3 to 5 move up, each group spread left, straight and
            // right; 6 to 8 move right and 9 to 11 move left, spread up, level and down.
            // RELATIVE_TO_PARENT scales each offset by the parent's size, so 1 moves a square a
            // full width or height.
            if (i < 6) {
                x0 = 0.0f;
                x1 = STAGE_OFFSETS.get(i % 3);
                y0 = 0.0f;
                y1 = i < 3 ? 1.0f : -1.0f;
            } else if (i < 9) {
                x0 = 0.0f;
                x1 = 1.0f;
                y0 = 0.0f;
                y1 = STAGE_OFFSETS.get(i % 3);

            } else {
                x0 = 0.0f;
                x1 = -1.0f;
                y0 = 0.0f;
                y1 = STAGE_OFFSETS.get(i % 3);
            }

            TranslateAnimation translation =
                    new TranslateAnimation(Animation.RELATIVE_TO_PARENT, x0,
                            Animation.RELATIVE_TO_PARENT, x1,
                            Animation.RELATIVE_TO_PARENT, y0,
                            Animation.RELATIVE_TO_PARENT, y1);

            // fillAfter keeps each square at its end point until the last one clears the frame.
            translation.setFillAfter(true);
            translation.setDuration(300);
            translation.setInterpolator(new AccelerateInterpolator());

            addView(view, params);
            // Only the last square gets a listener; it starts 10 ms later, so it ends after the
            // others, and removeAllViews then takes out every square.
            if (i == 11) {
                translation.setStartOffset(10);
                translation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        removeAllViews();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
            }
            view.startAnimation(translation);
        }
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    /**
     * Removes every child, including leftover squares, and shows the resource in a fresh full-size
     * image view instead of as the frame's own background; getBackgroundResource returns this id.
     */
    @Override
    public void setBackgroundResource(int backgroundResource) {
        removeAllViews();
        createImageView();
        imageView.setImageResource(backgroundResource);
        this.backgroundResource = backgroundResource;
    }
}
