/*
 * A tappable card with a base image and a coloured overlay that a circular reveal grows from, or
 * shrinks back to, the touch point. A GestureDetector shared by the children turns single taps
 * into a reveal, or into an onCardBlockedTap report while the card is blocked or disabled. The
 * flags for selected, blocked, disabled and animating are read by the tap handler and written by
 * the animation end listeners and the public setters. Its colours are fixed parsed values rather
 * than resources. Swing, disable and reset calls let the owner swing the card and turn it red,
 * fade it to grey, or restore it.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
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

public class Level94CardView extends RevealFrameLayout {

	public interface Callback {

		void onCardSelected(Level94CardView cardView);

		void onCardDeselected(Level94CardView cardView);

		void onCardBlockedTap(Level94CardView cardView);
	}

	private static final int transparentColor = ColorUtils.getColor(R.color.transparent);
	private static final int accentColor = Color.parseColor("#2196F3");
	private static final int greyColor = Color.parseColor("#757575");

	/**
	 * Updated only when a reveal finishes, through setIsSelected, so during the animation it still
	 * reports the previous state.
	 */
	private boolean selected;
	private boolean blocked;
	/**
	 * Set by setIsDisabled and cleared only by reset; taps while it is set go to onCardBlockedTap.
	 */
	private boolean disabled;
	/**
	 * Guards against starting a second animation; it is raised when a reveal or swing starts and
	 * lowered in that animation's end listener.
	 */
	private boolean animating;

	/**
	 * Remembered so getBackgroundImage can return the id that was set.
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

			// A tap that arrives while an animation runs falls through both branches and is simply
			// consumed.
			if(blocked || disabled) {
				if (callBack != null) {
					callBack.onCardBlockedTap(Level94CardView.this);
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

	public Level94CardView(Context context) {
		super(context);
	}

	public Level94CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Level94CardView(Context context, AttributeSet attrs, int defStyleAttr) {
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
		// The detector is shared by the children present when inflation finishes; each listener
		// returns the detector's result.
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
	 * Straight-line distance from the tap to the centre of the given view, using truncated pixel
	 * coordinates.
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

		// Half the diagonal plus the tap's offset from the centre bounds the distance to every
		// corner, so the reveal always ends covering the card. On a 100 by 100 overlay tapped at
		// its centre, that is 70.7 plus 0.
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

		// Reported as soon as the reveal starts, while isSelected() still returns false.
		if (callBack != null) {
			callBack.onCardSelected(this);
		}
	}

	private void revealDeselect(MotionEvent motionEvent) {
		animating = true;
		// The circle starts at the covering radius and shrinks to zero at the touch point.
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

		// Reported at the start of the shrink, while isSelected() still returns true.
		if (callBack != null) {
			callBack.onCardDeselected(this);
		}
	}

	/**
	 * Switches state instantly by bringing the visible child to the front; selecting repaints the
	 * overlay with the accent colour, and unselecting makes it invisible.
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
		// Repainting with the accent colour first makes the overlay start from the same colour the
		// red fade begins at.
		selectableBackgroundView.setBackgroundColor(accentColor);
		// After a 200 ms delay the swing plays for 300 ms; its end starts a 250 ms fade from
		// accent to red, and only that fade's end clears animating and unselects the card.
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
	 * Taps are redirected to onCardBlockedTap at once, while the overlay fades from accent to grey
	 * over 550 ms; visibility is left as it was, so the fade is seen only on a selected card.
	 */
	public void setIsDisabled() {
		disabled = true;
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), accentColor, greyColor);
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
	 * Restores the accent colour and clears the selected, blocked, animating and disabled states;
	 * it does not stop an animation that is still running.
	 */
	public void reset() {
		selectableBackgroundView.setBackgroundColor(accentColor);
		setIsBlocked(false);
		setIsSelected(false);
		animating = false;
		disabled = false;

	}

}
