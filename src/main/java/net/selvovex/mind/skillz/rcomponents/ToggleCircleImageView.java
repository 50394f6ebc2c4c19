/*
 * A square image view that works as a three-state toggle, stepping from black (0) to grey (1) to
 * brown (2) and back to black on each click, with a matching circular background. setColorState
 * maps the state to a drawable and notifies the listener when asked, and setColor and clicks
 * always ask. isBlack and isGrey test the stored state, so brown answers false to both.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.view.View;

import net.selvovex.mind.skillz.R;

public class ToggleCircleImageView extends SquareImageView implements View.OnClickListener {
    /**
     * Public state field. Writing it directly does not change the background.
     */
    public int color = 0;
    private OnColorChangedListener colorListener;

    public ToggleCircleImageView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public boolean isBlack() {
        return color == 0;
    }

    public boolean isGrey() {
        return color == 1;
    }

    /**
     * Values other than 1 and 2 are stored as 0 and drawn black, while the listener receives the
     * value as passed.
     */
    public void setColorState(int color, boolean callback) {
        switch (color) {
            case 0:
                this.color = 0;
                setBackgroundResource(R.drawable.circle_black);
                break;
            case 1:
                this.color = 1;
                setBackgroundResource(R.drawable.circle_grey);
                break;
            case 2:
                this.color = 2;
                setBackgroundResource(R.drawable.circle_brown);
                break;
            default:
                this.color = 0;
                setBackgroundResource(R.drawable.circle_black);
                break;
        }
        if (callback) colorListener.onColorChanged(color);
    }

    /**
     * Any state other than 0 or 1 wraps back to 0.
     */
    public void cycleColor() {
        //black to gray
        if (color == 0) {
            setColor(1);
            return;
        }
        //gray to brown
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
