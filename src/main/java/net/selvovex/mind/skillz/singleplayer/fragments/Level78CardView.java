/*
 * A card made of a base image and a coloured overlay image, both looked up by id after inflation,
 * that toggles between selected and unselected when tapped. Touches on the children go to one
 * shared GestureDetector, and a single tap either reports a blocked tap to the Callback or starts
 * a circular reveal that grows or shrinks the overlay from the touch point. The selected, blocked,
 * disabled and animating flags are shared by the gesture listener, the animation end listeners and
 * the public setters. The animating flag stays true until an animation ends, so taps in between
 * are ignored. playSwingAnimation, setIsDisabled and reset let the owner swing the card and turn
 * it red, fade it to grey, or restore it.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.circularreveal.animation.CircularRevealAnimator;
import net.selvovex.mind.skillz.rcomponents.circularreveal.widgets.RevealFrameLayout;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class Level78CardView extends RevealFrameLayout {

	public interface Callback {

		void onCardSelected(Level78CardView cardView);

		void onCardDeselected(Level78CardView cardView);

		void onCardBlockedTap(Level78CardView cardView);
	}

	private static final int transparentColor = ColorUtils.getColor(R.color.transparent);
	private static final int accentColor = ColorUtils.getColor(R.color.colorAccent);
	private static final int greyDarkColor = ColorUtils.getColor(R.color.grey_dark_bg);

	/**
	 * Changed only through setIsSelected, which a reveal calls when it finishes, so it still holds
	 * the old state while a reveal is playing.
	 */
	private boolean selected;
	private boolean blocked;
	/**
	 * Set by setIsDisabled and cleared only by reset; like blocked, it turns taps into
	 * onCardBlockedTap calls.
	 */
	private boolean disabled;
	/**
	 * True from the start of a reveal or swing until its end listener runs; taps that arrive
	 * meanwhile are consumed with no effect.
	 */
	private boolean animating;

	/**
	 * Kept so getBackgroundImage can return the resource id, which is not read back from the
	 * ImageView.
	 */
	private int backgroundImage;

	private Callback callBack;
	private AppCompatImageView backgroundImageView;
	private AppCompatImageView selectableBackgroundView;
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent motionEvent) {

			// Blocked or disabled cards never animate; the owner only hears of the tap.
			if(blocked || disabled) {
				if (callBack != null) {
					callBack.onCardBlockedTap(Level78CardView.this);
				}

			} else if (!animating) {
				if (selected) {
					revealDeselect(motionEvent);
				} else {
					revealSelect(motionEvent);
				}
			}
			return true;
		}
	};

	public Level78CardView(Context context) {
		super(context);
	}

	public Level78CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Level78CardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.backgroundImageView = (AppCompatImageView) findViewById(R.id.imageBackground);
		this.selectableBackgroundView = (AppCompatImageView) findViewById(R.id.selectableBackground);
		setupTouchListeners();
	}

	private void setupTouchListeners() {
		// One detector is shared by every child, and only children present when inflation finishes
		// get the listener; each returns the detector's result, so a consumed down keeps the
		// following events coming.
		final GestureDetector gestureDetector = new GestureDetector(getContext(), gestureListener);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					return gestureDetector.onTouchEvent(motionEvent);
				}
			});
		}
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Euclidean distance from the touch point to the view centre, with both points truncated to
	 * whole pixels.
	 */
	private float getDistanceFromCenter(View view, MotionEvent event) {
		Point tap = new Point((int) event.getX(), (int) event.getY());
		Point center = new Point(view.getWidth() / 2, view.getHeight() / 2);
		return (float) Math.sqrt(Math.pow(tap.y - center.y, 2) + Math.pow(tap.x - center.x, 2));
	}

	private View getNext() {
		return selected ? selectableBackgroundView : backgroundImageView;
	}

	private void revealSelect(MotionEvent motionEvent) {
		animating = true;
		selectableBackgroundView.bringToFront();
		selectableBackgroundView.setBackgroundColor(accentColor);
		selectableBackgroundView.setVisibility(VISIBLE);

		// Half the diagonal plus the tap's distance from the centre is at least the distance from
		// the tap to the farthest corner, so the final circle covers the whole card. For a 200 by
		// 100 overlay tapped at (0, 0), 111.8 plus 111.8 gives 223.6, exactly the distance to the
		// corner at (200, 100).
		float radius = (float) Math.hypot(selectableBackgroundView.getWidth() / 2.0f, selectableBackgroundView.getHeight() / 2.0f) + getDistanceFromCenter(selectableBackgroundView, motionEvent);

		Animator anim =
				CircularRevealAnimator.createCircularReveal(selectableBackgroundView, (int) motionEvent.getX(), (int) motionEvent.getY(), 0f, radius, 2);
		anim.setDuration(300);
		anim.setInterpolator(new FastOutSlowInInterpolator());
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				setIsSelected(true);
			}
		});
		anim.start();

		// The callback fires as the animation starts, before setIsSelected(true) runs, so
		// isSelected() still returns false inside onCardSelected.
		if (callBack != null) {
			callBack.onCardSelected(this);
		}
	}

	private void revealDeselect(MotionEvent motionEvent) {
		animating = true;
		// Same radius as for selecting, so the circle starts out covering the card and shrinks to
		// nothing at the touch point.
		float radius = (float) Math.hypot(selectableBackgroundView.getWidth() / 2.0f, selectableBackgroundView.getHeight() / 2.0f) + getDistanceFromCenter(selectableBackgroundView, motionEvent);
		Animator anim =
				CircularRevealAnimator.createCircularReveal(selectableBackgroundView, (int) motionEvent.getX(), (int) motionEvent.getY(), radius, 0f, 2);
		anim.setDuration(300);
		anim.setInterpolator(new FastOutSlowInInterpolator());
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animating = false;
				setIsSelected(false);
			}
		});
		anim.start();

		// Fired at the start of the shrink, while selected is still true.
		if (callBack != null) {
			callBack.onCardDeselected(this);
		}
	}

	/**
	 * Applies the state without animation by putting the visible child on top; selecting also
	 * restores the accent colour that a swing or disable fade may have replaced, and unselecting
	 * hides the overlay.
	 */
	public void setIsSelected(boolean isSelected) {
		this.selected = isSelected;
		if (isSelected) {
			selectableBackgroundView.bringToFront();
			selectableBackgroundView.setBackgroundColor( accentColor);
			selectableBackgroundView.setVisibility(VISIBLE);
		} else {
			backgroundImageView.bringToFront();
			selectableBackgroundView.setVisibility(INVISIBLE);
		}
	}

	public void setIsBlocked(boolean isBlocked) {
		blocked = isBlocked;
	}

	public void playSwingAnimation() {
		animating = true;
		// The swing starts after 200 ms and lasts 300 ms, and only when it ends does the overlay
		// fade from accent to red over 250 ms before the card is unselected, so taps are ignored
		// for roughly 750 ms.
		AnimationHelper.with(AnimationType.Swing).delay(200).duration(300).onEnd(new AnimationHelper.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
				ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), accentColor,
						ColorUtils.redBg);
				colorAnimation.setDuration(250);
				colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animator) {
						selectableBackgroundView.setBackgroundColor((Integer)animator.getAnimatedValue());
					}
				});
				colorAnimation.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						animating = false;
						setIsSelected(false);
					}
				});
				colorAnimation.start();
			}
		}).playOn(this);
	}

	public void setCallBack(Callback callBack) {
		this.callBack = callBack;
	}

	public void setBackgroundImage(int resource) {
		backgroundImage = resource;
		backgroundImageView.setImageResource(resource);
	}

	public int getBackgroundImage() {
		return backgroundImage;
	}

	/**
	 * Marks the card disabled at once, so later taps only report onCardBlockedTap, then fades the
	 * overlay from accent to dark grey over 550 ms; visibility is not touched, so the fade shows
	 * only if the overlay is already visible.
	 */
	public void setIsDisabled() {
		disabled = true;
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), accentColor, greyDarkColor);
		colorAnimation.setDuration(550);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				selectableBackgroundView.setBackgroundColor((Integer)animator.getAnimatedValue());
			}
		});
		colorAnimation.start();
	}

	/**
	 * Puts the accent colour back, unselects, and clears both tap-blocking flags and animating; an
	 * animation still running can still call setIsSelected when it ends.
	 */
	public void reset() {
		selectableBackgroundView.setBackgroundColor(accentColor);
		setIsBlocked(false);
		setIsSelected(false);
		animating = false;
		disabled = false;

	}

}
