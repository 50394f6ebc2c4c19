package net.selvovex.mind.skillz.rcomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.selvovex.mind.skillz.R;

/**
 * A light bulb that is on or off. A tap (setNextState(true)) switches it and every bulb linked
 * to it.
 */
public class Bulb extends AppCompatImageView {

    private final List<Bulb> linkedBulbs = new ArrayList<>();
    private boolean on;

    public Bulb(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOn(false);
    }

    public void addLinkedBulbs(Bulb... bulbs) {
        Collections.addAll(linkedBulbs, bulbs);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        setImageResource(on ? R.drawable.bulb_on : R.drawable.bulb_off);
    }

    /**
     * Switches this bulb; with withLinked, the linked bulbs switch too (but not theirs).
     */
    public void setNextState(boolean withLinked) {
        setOn(!on);
        if (withLinked) {
            for (Bulb bulb : linkedBulbs) {
                bulb.setNextState(false);
            }
        }
    }
}
