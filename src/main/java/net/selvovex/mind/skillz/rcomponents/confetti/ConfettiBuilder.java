package net.selvovex.mind.skillz.rcomponents.confetti;

import android.view.ViewGroup;

/**
 * Describes a burst of confetti: the container it is drawn in, the point it starts from and the
 * colours of its pieces.
 */
public class ConfettiBuilder {

    private final ViewGroup container;
    private final int centerX;
    private final int centerY;
    private final int[] colors;

    private ConfettiBuilder(ViewGroup container, int centerX, int centerY, int[] colors) {
        this.container = container;
        this.centerX = centerX;
        this.centerY = centerY;
        this.colors = colors;
    }

    public static ConfettiBuilder create(ViewGroup container, int centerX, int centerY, int[] colors) {
        return new ConfettiBuilder(container, centerX, centerY, colors);
    }

    public ConfettiAnimator build() {
        return new ConfettiAnimator(container, centerX, centerY, colors);
    }
}
