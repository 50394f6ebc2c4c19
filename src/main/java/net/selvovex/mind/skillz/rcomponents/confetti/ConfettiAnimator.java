/*
 * Adds forty square views at the start point and sends each away on a ViewPropertyAnimator. Every
 * piece gets a random angle and reach, spins and fades to transparent. The pieces stay in the
 * container after animating; stop() cancels their motion, and release() removes them and forgets
 * them.
 */
package net.selvovex.mind.skillz.rcomponents.confetti;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Throws small coloured pieces from the start point in random directions. speed is in pixels per
 * second; each piece flies for the duration and fades out.
 */
public class ConfettiAnimator {

    private static final int PIECES = 40;
    private static final int PIECE_SIZE = 16;

    private final ViewGroup container;
    private final int centerX;
    private final int centerY;
    private final int[] colors;
    private final List<View> pieces = new ArrayList<>();
    private int speed = 100;
    private long duration = 3000L;

    /**
     * Package-private, so instances come from ConfettiBuilder.build().
     */
    ConfettiAnimator(ViewGroup container, int centerX, int centerY, int[] colors) {
        this.container = container;
        this.centerX = centerX;
        this.centerY = centerY;
        this.colors = colors;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void animate() {
        Random random = new Random();
        // The full flight in pixels: speed 100 times 3000 ms over 1000 gives 300 px.
        float distance = speed * duration / 1000f;
        for (int i = 0; i < PIECES; i++) {
            View piece = new View(container.getContext());
            // Colours cycle by index. An empty array makes the modulo throw an
            // ArithmeticException.
            piece.setBackgroundColor(colors[i % colors.length]);
            container.addView(piece, new ViewGroup.LayoutParams(PIECE_SIZE, PIECE_SIZE));
            piece.setX(centerX);
            piece.setY(centerY);
            pieces.add(piece);
            double angle = random.nextDouble() * 2 * Math.PI;
            // Each piece flies between 30 and 100 percent of the distance, so 90 to 300 px with
            // the defaults.
            float reach = distance * (0.3f + 0.7f * random.nextFloat());
            piece.animate()
                    .translationXBy((float) (Math.cos(angle) * reach))
                    .translationYBy((float) (Math.sin(angle) * reach))
                    .rotation(360f * random.nextFloat())
                    .alpha(0f)
                    .setDuration(duration)
                    .start();
        }
    }

    /**
     * Cancelling leaves each piece where it stopped, still in the container, until release().
     */
    public void stop() {
        for (View piece : pieces) {
            piece.animate().cancel();
        }
    }

    /**
     * Calling animate() again after release starts a new list of pieces.
     */
    public void release() {
        for (View piece : pieces) {
            container.removeView(piece);
        }
        pieces.clear();
    }
}
