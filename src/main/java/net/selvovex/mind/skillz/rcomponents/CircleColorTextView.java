/*
 * A text view that works as a three-state colour toggle. Each click steps its state from black (0)
 * to green (1) to orange (2) and back to black, swapping in a matching circular background
 * drawable. setColorState is the one place that maps a state to a drawable. setColor and clicks
 * call it with the listener notification turned on, and a direct call with callback false changes
 * the state silently.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import net.selvovex.mind.skillz.R;

public class CircleColorTextView extends AppCompatTextView implements View.OnClickListener {
    /**
     * Current state, 0 black, 1 green or 2 orange. It is public, so code that writes it directly
     * changes the stored state without changing the background.
     */
    public int color = 0;
    private OnColorChangedListener colorListener;

    public CircleColorTextView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    /**
     * Any value other than 1 or 2 is stored as 0 and drawn black, so setColorState(7, false) shows
     * black and stores 0. The listener receives the argument as passed, not the stored state.
     */
    public void setColorState(int color, boolean callback) {
        switch (color) {
            case 0:
                this.color = 0;
                setBackgroundResource(R.drawable.circle_black);
                break;
            case 1:
                this.color = 1;
                setBackgroundResource(R.drawable.circle_green);
                break;
            case 2:
                this.color = 2;
                setBackgroundResource(R.drawable.circle_orange);
                break;
            default:
                this.color = 0;
                setBackgroundResource(R.drawable.circle_black);
                break;
        }
        if (callback) colorListener.onColorChanged(color);
    }

    /**
     * Advances the state one step. Any state other than 0 or 1 wraps back to 0.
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
