package net.selvovex.mind.skillz.rcomponents.reveal.manager;

/**
 * The start and end values of a reveal, handed to a RevealFrameLayout.
 */
public class RevealManager {

    private float startValue;
    private float endValue;

    public void setStartValue(float startValue) {
        this.startValue = startValue;
    }

    public void setEndValue(float endValue) {
        this.endValue = endValue;
    }
}
