/*
 * Shows an image that fills the frame and can burst it into twelve small colored squares that fly
 * outward. setBackgroundResource rebuilds the frame's only child as a stretched image. burst
 * removes that image, spawns the squares at the center and clears all children when the last
 * square finishes moving. setBackgroundResource must therefore have been called before burst.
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

import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;
import net.selvovex.mind.skillz.utils.AppUtils.RandomUtils;
import net.selvovex.mind.skillz.utils.AppUtils.ViewUtils;

public class ShatterView extends FrameLayout {

	/**
	 * The single image child; it stays null until setBackgroundResource first runs.
	 */
	private AppCompatImageView imageView;
	private int backgroundResource;
	private Context context;
	
	/**
	 * Maps 0, 1 and 2 to -1, 0 and 1, so that i % 3 spreads three pieces across left, center and
	 * right, or top, middle and bottom.
	 */
	private static final SparseArray<Float> offsetFactors;

	static {
		offsetFactors = createOffsetFactors();
	}

	public ShatterView(Context context) {
		super(context);
		setContext(context);
	}

	private void createImageView() {
		imageView = new AppCompatImageView(context);
		// Stretches the image to the frame's full size regardless of its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(params);
		addView(imageView);
	}

	private static SparseArray<Float> createOffsetFactors() {
		SparseArray<Float> offsetFactors = new SparseArray<Float>();
		offsetFactors.put(0, -1F);
		offsetFactors.put(1, 0F);
		offsetFactors.put(2, 1F);
		return offsetFactors;
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Each piece is a 5 dp square centered in the frame and moved by a whole parent width or
	 * height, which carries it out of the frame. Pieces 0 to 2 go down and 3 to 5 go up, using x
	 * offsets -1, 0 and 1; pieces 6 to 8 go right and 9 to 11 go left, using y offsets -1, 0 and
	 * 1.
	 */
	public void burst() {
		imageView.setImageResource(0);
		removeView(imageView);

		Context context = getContext();

		float myWidth = getWidth();
		float myHeight = getHeight();

		int paddingValue = 5;

		FrameLayout.LayoutParams params;

    int maxWidth = (int) (0.40f * myWidth);
    int maxHeight = (int) (0.40f * myHeight);

    int pieces = 12;
    
		int paddingValueInPixels = ViewUtils.dpToPx(paddingValue);
		params = new FrameLayout.LayoutParams(paddingValueInPixels,
				paddingValueInPixels);
		params.gravity = Gravity.CENTER;
		
		// small colored pieces fly from the center towards the edges
		for (int i = 0; i < pieces; i++) {
			View view = new View(context);
			view.setLayoutParams(params);
			view.setBackgroundColor(ColorUtils.randomColor());

			RandomUtils.nextInt(maxWidth);
			RandomUtils.nextInt(maxHeight);
			
			TranslateAnimation residualAnim;
			
			residualAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT,
					i < 6 ? offsetFactors.get(i % 3) : ((i < 9) ? 1f : -1f),
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT,
					i < 6 ? ((i < 3) ? 1f : -1f) : offsetFactors.get(i % 3));
			
			// Fill-after holds each piece at its end point until the views are removed.
			residualAnim.setFillAfter(true);
			residualAnim.setDuration(300);
			
			residualAnim.setInterpolator(new AccelerateInterpolator());

			addView(view, params);

			// Only the last piece clears the frame, and it starts 10 ms later than the rest, so it
			// ends after them.
			if (i == pieces - 1) {
				residualAnim.setStartOffset(10);
				residualAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
											
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
											
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						ShatterView.this.removeAllViews();
					}
				});
			}
			
			view.startAnimation(residualAnim);
		}
	}

	public int getBackgroundResource() {
		return backgroundResource;
	}

	@Override
	public void setBackgroundResource(int backgroundResource) {
		removeAllViews();
		createImageView();
		imageView.setImageResource(backgroundResource);
		this.backgroundResource = backgroundResource;
	}
}
