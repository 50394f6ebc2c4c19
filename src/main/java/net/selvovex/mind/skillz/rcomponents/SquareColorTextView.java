/*
 * A square text view used as a three-state toggle. Each click steps the state from black (0) to
 * green (1) to orange (2) and back to black, setting the matching square drawable without a
 * stroke. All changes go through setColorState, which notifies the listener only when its callback
 * flag is true. setColor and clicks pass true.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.view.View;

import net.selvovex.mind.skillz.R;

public class SquareColorTextView extends SquareTextView implements View.OnClickListener {
    /**
     * Public state field. Writing it directly skips the background change and the listener.
     */
    public int color = 0;
    private OnColorChangedListener colorListener;

    public SquareColorTextView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    /**
     * Values outside 1 and 2 become 0 and black, and the listener still gets the argument as
     * passed.
     */
    public void setColorState(int color, boolean callback) {
        switch (color) {
            case 0:
                this.color = 0;
                setBackgroundResource(R.drawable.square_black_no_stroke);
                break;
            case 1:
                this.color = 1;
                setBackgroundResource(R.drawable.square_green_no_stroke);
                break;
            case 2:
                this.color = 2;
                setBackgroundResource(R.drawable.square_orange_no_stroke);
                break;
            default:
                this.color = 0;
                setBackgroundResource(R.drawable.square_black_no_stroke);
                break;
        }
        if (callback) colorListener.onColorChanged(color);
    }

    /**
     * Any state other than 0 or 1 wraps back to 0.
     */
    public void cycleColor() {
        //black to green
        if (color == 0) {
            setColor(1);
            return;
        }
        //green to orange
        if (color == 1) {
            setColor(2);
            return;
        }
        //otherwise back to black
        setColor(0);
    }

    public int getColor() {
        return color;
    }

    @Override
    public void onClick(View v) {
        cycleColor();
    }

    public void setColor(int color) {
        setColorState(color, true);
    }

    public void setListener(OnColorChangedListener colorListener) {
        this.colorListener = colorListener;
    }

    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }
}
