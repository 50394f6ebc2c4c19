package net.selvovex.mind.skillz.singleplayer.fragments;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A balloon the player picks. It remembers its background drawable, and pop() bursts it: it
 * swells and fades out, then stays invisible.
 */
public class ChoiceButton extends AppCompatImageView {

    private int backgroundResource;

    public ChoiceButton(Context context) {
        super(context);
    }

    @Override
    public void setBackgroundResource(int resId) {
        backgroundResource = resId;
        super.setBackgroundResource(resId);
    }

    public int getBackgroundResource() {
        return backgroundResource;
    }

    public void pop() {
        animate().scaleX(1.5f).scaleY(1.5f).alpha(0f).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(INVISIBLE);
                setScaleX(1f);
                setScaleY(1f);
                setAlpha(1f);
            }
        });
    }
}
