/*
 * A RevealFrameLayout card whose taps go through a GestureDetector: onTouchEvent hands every event
 * to it, onDown claims the gesture, and onSingleTapUp either reports a blocked tap or toggles
 * selection and tells the CardCallback. Its state is four flags, set by setIsBlocked,
 * markAsMatched and showMismatch and all cleared by reset. Both child views are found in
 * onFinishInflate, so setBackground and setIsSelected need the layout inflated first.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.rcomponents.AnimationHelper;
import net.selvovex.mind.skillz.rcomponents.AnimationType;
import net.selvovex.mind.skillz.rcomponents.circularreveal.widgets.RevealFrameLayout;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

/**
 * A card filled with one colour and a selectable overlay shown while it is selected. Taps are
 * ignored mid-animation; blocked or matched cards report taps instead of toggling.
 */
public class Level171CardView extends RevealFrameLayout {

	public interface CardCallback {

		void onCardSelected(Level171CardView card);

		void onCardDeselected(Level171CardView card);

		void onBlockedCardClicked(Level171CardView card);
	}

	private static final int accentColor = ColorUtils.getColor(R.color.colorAccent);
	private static final int greyDarkColor = ColorUtils.getColor(R.color.grey_dark_bg);

	private boolean selected;
	private boolean blocked;
	private boolean matched;
	private boolean animating;

	private int backgroundColor;

	private CardCallback callBack;
	private View colorView;
	private View selectableView;
	private final GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event) {
			// Returning true makes onTouchEvent claim ACTION_DOWN, so the view receives the rest
			// of the gesture and onSingleTapUp can fire.
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (blocked || matched) {
				if (callBack != null) callBack.onBlockedCardClicked(Level171CardView.this);
			} else if (!animating) {
				// The flag flips before the callback runs, so an unselected card becomes selected
				// and then onCardSelected sees it selected.
				setIsSelected(!selected);
				if (callBack != null) {
					if (selected) callBack.onCardSelected(Level171CardView.this);
					else callBack.onCardDeselected(Level171CardView.this);
				}
			}
			return true;
		}
	});

	public Level171CardView(Context context) {
		super(context);
	}

	public Level171CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Level171CardView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		colorView = findViewById(R.id.imageBackground);
		selectableView = findViewById(R.id.selectableBackground);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	public void setCallBack(CardCallback callBack) {
		this.callBack = callBack;
	}

	public void setBackground(int color) {
		backgroundColor = color;
		colorView.setBackgroundColor(color);
	}

	/**
	 * Returns the colour last passed to setBackground, or 0 if it was never called.
	 */
	public int getBackgroundImage() {
		return backgroundColor;
	}

	public void setIsSelected(boolean isSelected) {
		selected = isSelected;
		// The overlay is set back to the accent colour on every call, which replaces the grey
		// applied by markAsMatched.
		selectableView.setBackgroundColor(accentColor);
		selectableView.setVisibility(isSelected ? VISIBLE : INVISIBLE);
	}

	public void setIsBlocked(boolean isBlocked) {
		blocked = isBlocked;
	}

	/**
	 * The overlay turns grey and stays; later taps are reported as blocked.
	 */
	public void markAsMatched() {
		matched = true;
		selectableView.setBackgroundColor(greyDarkColor);
		selectableView.setVisibility(VISIBLE);
	}

	/**
	 * Swings the card, then deselects it; taps are ignored meanwhile.
	 */
	public void showMismatch() {
		animating = true;
		// The swing starts after 200 ms and lasts 300 ms, so the card stays selected and ignores
		// taps for about 500 ms.
		AnimationHelper.with(AnimationType.Swing).delay(200).duration(300).onEnd(new AnimationHelper.AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animator animator) {
				animating = false;
				setIsSelected(false);
			}
		}).playOn(this);
	}

	/**
	 * The callback and the fill colour are kept, so a card can be reused for a new round with the
	 * same listener.
	 */
	public void reset() {
		blocked = false;
		matched = false;
		animating = false;
		setIsSelected(false);
	}
}
