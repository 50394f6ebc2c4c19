/*
 * A square card around one text view that shows a digit or an operator symbol, and can slide over
 * another card that acts as an empty slot. animateTo copies the text into the slot, measures the
 * screen distance between the two cards and moves this card by it. When the move ends, it shows
 * the slot and hides this card. Tapping the filled slot runs animateBackTo, which empties the slot
 * and moves this card back by the stored offsets. The animating flag blocks overlapping moves, and
 * the changed listener hears about each finished move.
 */
package net.selvovex.mind.skillz.singleplayer.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import net.selvovex.mind.skillz.R;
import net.selvovex.mind.skillz.fonts.AppPreferences;
import net.selvovex.mind.skillz.rcomponents.SquareCardView;
import net.selvovex.mind.skillz.utils.AppUtils.ColorUtils;

public class Level73TextView extends SquareCardView {
    public static int TYPE_NUMBER = 0;
    public static int TYPE_PLUS = 1;
    public static int TYPE_MINUS = 2;
    public static int TYPE_MULTIPLY = 3;
    public static int TYPE_DIVIDE = 4;
    public static int TYPE_EQUALS = TYPE_DIVIDE;

    private AppCompatTextView textView;

    private boolean animating;
    private float offsetX = -1;
    private float offsetY = -1;
    private ChangedListener changedListener;
    /**
     * Background for an empty slot, set by setInvisible.
     */
    private final int inactiveColor = Color.parseColor("#E0E0E0");

    public Level73TextView(Context context) {
        super(context);
    }

    public Level73TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Level73TextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setChangedListener(ChangedListener changedListener) {
        this.changedListener = changedListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The text view exists only after inflation, so every text method depends on this step
        // having run.
        textView = (AppCompatTextView) findViewById(R.id.textView);
        textView.setTypeface(AppPreferences.font);
    }

    public boolean isDigit() {
        final String txt = getText();
        // True for any text other than the five operator symbols, including empty text.
        return !(txt.equals("+") || txt.equals("=") || txt.equals("-") || txt.equals("÷") || txt.equals("×"));
    }

    public boolean isEquals() {
        return getText().equals("=");
    }

    public int getNumber() {
        int val = 0;
        try {
            // Text that is not an integer gives 0: "12" gives 12, while "+" or empty text gives 0.
            val = Integer.parseInt(textView.getText().toString());
        } catch (Throwable t) {

        }
        return val;
    }

    public int getType() {
        final String txt = getText();
        // Each symbol is tested in turn, and text matching none of them falls through to the last
        // branch.
        return txt.equals("+") ? TYPE_PLUS : (txt.equals("=") ? TYPE_EQUALS : (txt.equals("-") ? TYPE_MINUS : (txt.equals("÷") ? TYPE_DIVIDE : (txt.equals("×") ? TYPE_MULTIPLY : TYPE_EQUALS))));
    }

    /**
     * Called on the card that moved. It greys and clears the slot, makes this card visible where
     * it sits over the slot, then moves it by the negated offsets back to where it started.
     */
    public void animateBackTo(final Level73TextView target) {
        if (!animating) {
            animating = true;
            target.setInvisible();
            target.setText(null);
            setVisibility(VISIBLE);
            animate().xBy(-offsetX).yBy(-offsetY).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animating = false;
                    // Resetting to -1 makes hasOffset report false until the next animateTo.
                    offsetX = -1;
                    offsetY = -1;
                    if (changedListener != null) {
                        changedListener.onChanged();
                    }
                }
            }).setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    public boolean hasOffset() {
        // -1 on both axes marks a card that is not placed in a slot.
        return offsetX != -1 && offsetY != -1;
    }

    public void animateTo(final Level73TextView target) {
        if (!animating) {
            animating = true;
            target.setText(getText());
            target.copyTextFrom(target);
            Rect targetRect = new Rect();
            target.getGlobalVisibleRect(targetRect);
            Rect ownRect = new Rect();
            getGlobalVisibleRect(ownRect);
            // Worked example: a slot whose left edge is at 300 px and a card at 100 px give
            // offsetX 200, and animateBackTo later moves by -200.
            offsetX = (targetRect.left - ownRect.left);
            offsetY = (targetRect.top - ownRect.top);
            // xBy and yBy move relative to the current position, so the return move exactly
            // reverses this one.
            animate().xBy(offsetX).yBy(offsetY).setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    target.setVisibility(VISIBLE);
                    target.setVisible();
                    // The card stays translated over the slot while hidden, so animateBackTo can
                    // make it visible there and slide it home.
                    setVisibility(INVISIBLE);
                    animating = false;
                    if (changedListener != null) {
                        changedListener.onChanged();
                    }
                }
            }).setInterpolator(new AccelerateInterpolator()).start();

            // A tap on the filled target sends the card back. Taps while animating are ignored;
            // otherwise the listener removes itself first, so a second tap does nothing.
            target.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animating) {
                        return;
                    }
                    v.setOnClickListener(null);
                    animateBackTo(target);
                }
            });
        }
    }

    public float getVisibleX() {
        // Uses the on-screen bounds of the visible part, not the layout position.
        Rect visibleRect = new Rect();
        getGlobalVisibleRect(visibleRect);
        return visibleRect.left;
    }

    public void copyTextFrom(Level73TextView textView) {
        setText(textView.getText());
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public String getText() {
        return textView.getText().toString();
    }

    public interface ChangedListener {
        void onChanged();
    }

    public void setInvisible() {
        // Only the text colour is cleared, so the text stays until it is replaced.
        textView.setTextColor(Color.TRANSPARENT);
        setCardBackgroundColor(inactiveColor);
    }

    public void setVisible() {
        textView.setTextColor(ColorUtils.textColorPrimary);
        setCardBackgroundColor(ColorUtils.white);
    }

    public void setIsNextView() {
        // Marks the slot to fill next with an accent background while keeping its text hidden.
        textView.setTextColor(Color.TRANSPARENT);
        setCardBackgroundColor(ColorUtils.lightAccent);
    }
}
