/*
 * A square image view that works as a three-state colour toggle, stepping from red (0) to blue (1)
 * to brown (2) and back to red on each click, with a matching circular background. setColorState
 * maps the state to a drawable and notifies the registered listener when asked, and setColor and
 * clicks always ask. isRed and isBlue test the stored state, so brown answers false to both.
 */
package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.view.View;

import net.selvovex.mind.skillz.R;

public class RedBlueCircleImageView extends SquareImageView implements View.OnClickListener {
    /**
     * Public state field. Writing it directly does not change the background.
     */
    public int color = 0;
    private OnColorChangedListener colorListener;

    public RedBlueCircleImageView(Context context) {
        super(context);
        setOnClickListener(this);
    }

    public boolean isBlue() {
        return color == 1;
    }

    public boolean isRed() {
        return color == 0;
    }

    /**
     * Values other than 1 and 2 are stored as 0 and drawn red, while the listener receives the
     * value as passed.
     */
    public void setColorState(int color, boolean callback) {
        switch (color) {
            case 0:
                this.color = 0;
                setBackgroundResource(R.drawable.circle_red);
                break;
            case 1:
                this.color = 1;
                setBackgroundResource(R.drawable.circle_blue);
                break;
            case 2:
                this.color = 2;
                setBackgroundResource(R.drawable.circle_brown);
                break;
            default:
                this.color = 0;
                setBackgroundResource(R.drawable.circle_red);
                break;
        }
        if (callback) colorListener.onColorChanged(color);
    }

    /**
     * Any state other than 0 or 1 wraps back to 0.
     */
    public void cycleColor() {
        //red to blue
        if (color == 0) {
            setColor(1);
            return;
        }
        //blue to brown
        if (color == 1) {
            setColor(2);
            return;
        }
        //otherwise back to red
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
