/*
 * Rotates a view about the Y axis with a Camera while moving it along the depth axis, for a
 * card-flip effect. The constructor fixes the angle range, pivot and depth. initialize must run
 * before applyTransformation, because it creates the Camera that every frame reuses.
 */
package net.selvovex.mind.skillz.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {
    private final float startValue;
    private final float endValue;
    private final float pivotX;
    private final float pivotY;
    private final float depth;
    private final boolean reverse;
    private Camera camera;

    public FlipAnimation(float startValue, float endValue, float pivotX, float pivotY, float depth, boolean reverse) {
        this.startValue = startValue;
        this.endValue = endValue;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The angle is interpolated linearly: from 0 to 90, an interpolatedTime of 0.5 gives 45
        // degrees.
        float rotationY = startValue + (endValue - startValue) * interpolatedTime;

        Camera camera = this.camera;
        Matrix matrix = t.getMatrix();
        // Saving and restoring around the transforms makes each frame start from the camera's
        // untouched state.
        camera.save();

        // Reverse pushes the view from 0 out to depth over the run; otherwise it starts at depth
        // and comes forward to 0.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(rotationY);
        camera.getMatrix(matrix);
        camera.restore();

        // Shifting by the pivot before the transform and back after it makes the rotation turn
        // about (pivotX, pivotY) instead of the view's top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }
}
