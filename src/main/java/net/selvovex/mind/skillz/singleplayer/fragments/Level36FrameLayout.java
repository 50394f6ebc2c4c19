/*
 * Frame layout that shows one full-size image and can burst it into twelve small coloured squares.
 * setBackgroundResource removes every child, adds a new stretched image view, shows the resource
 * in it and records the id for getBackgroundResource. explode needs that image view, so
 * setBackgroundResource must have run first. explode removes the image, adds twelve 5 dp squares
 * centred in the layout and moves each one out past an edge, and the end of the last square's
 * animation removes all children.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;

public class Level36FrameLayout extends FrameLayout {

    private Context context;
    private AppCompatImageView imageView;

    /**
     * Maps i % 3 to a move of -1, 0 or 1 parent sizes, so three squares per side spread to both
     * corners and the middle of that side.
     */
    private static final SparseArray<Float> offsets = createOffsets();

    public Level36FrameLayout(Context context) {
        super(context);
        storeContext(context);
    }

    public Level36FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        storeContext(context);
    }

    public Level36FrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        storeContext(context);
    }

    private void storeContext(Context context){
        this.context = context;
    }

    private void addImageView(){
        imageView = new AppCompatImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        addView(imageView);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // Clearing first also drops any squares left from an earlier explode, so afterwards the
        // layout holds only the new image view.
        removeAllViews();
        addImageView();
        imageView.setImageResource(resid);
        this.backgroundResource = resid;
    }

    public int getBackgroundResource(){
        return backgroundResource;
    }

    private int backgroundResource;

    // Replaces the image with small colored squares flying out from the center.
    public void explode() {
        imageView.setImageResource(0);
        removeView(imageView);
        Context context = getContext();
        int width = getWidth();
        int height = getHeight();
        int size =  ViewUtils.dpToPx(5);
        LayoutParams layoutParams = new LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        for (int i = 0; i < 12; i++) {
            View view = new View(context);
            view.setLayoutParams(layoutParams);
            view.setBackgroundColor(ColorUtils.randomColor());

            int juiceXOffset = width + RandomUtils.nextInt(((int) (0.4f * width)));
            int juiceYOffset = height + RandomUtils.nextInt(((int) (0.4f * height)));

            // Squares 0–2 move down by one parent height and squares 3–5 move up, each with x
            // taken from offsets. Squares 6–8 move right and squares 9–11 move left, each with y
            // taken from offsets. For example, i = 7 gives x = 1 and y = offsets.get(1) = 0, so
            // that square goes straight right by a full parent width, which puts it past the right
            // edge.
            TranslateAnimation animation = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, (float) 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, i < 6 ? offsets.get(i%3) : i < 9 ? (float) 1 : (float) -1,
                    TranslateAnimation.RELATIVE_TO_PARENT, (float) 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, i < 6 ? i < 3 ? (float) 1 : (float) -1 : offsets.get(i%3));

            // Keeps each square at its end point instead of snapping back to the centre after 300
            // ms.
            animation.setFillAfter(true);
            animation.setDuration(300);

            AccelerateInterpolator interpolator = new AccelerateInterpolator();
            animation.setInterpolator(interpolator);
            addView(view, layoutParams);
            // Only the last square gets a listener, and its 10 ms start offset makes it end after
            // the others, so removeAllViews does not cut the other squares short.
            if (i == 11) {
                animation.setStartOffset(10);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void  onAnimationStart(Animation animation) {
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
            view.startAnimation(animation);
        }
    }

    private static SparseArray<Float> createOffsets(){
        SparseArray<Float> array = new SparseArray<>();
        array.put(0, -1f);
        array.put(1, 0f);
        array.put(2, 1f);

        return array;
    }

}
