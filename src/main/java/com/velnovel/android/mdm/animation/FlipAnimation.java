package com.velnovel.android.mdm.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * <p>
 * Describes a flip animation around the Y axis.
 * </p>
 * 
 */
public final class FlipAnimation extends Animation {

    /**
     * The initial rotation of this animation.
     */
    private final float fromDegrees;

    /**
     * The final rotation of this animation.
     */
    private final float toDegrees;

    /**
     * The center X co-ordinate of the rotation.
     */
    private final float centerX;

    /**
     * The center Y co-ordinate of the rotation.
     */
    private final float centerY;

    /**
     * A camera used only for the purposes of this animation.
     */
    private Camera camera;

    /**
     * When true, the view is hidden in the first half and shown in the second half.
     */
    private final boolean reverse;

    /**
     * <p>
     * Instantiates a flip animation.
     * </p>
     * 
     * @param fromDegrees
     *            the initial rotation of this animation.
     * @param toDegrees
     *            the final rotation of this animation.
     * @param centerX
     *            the center X co-ordinate of the rotation.
     * @param centerY
     *            the center Y co-ordinate of the rotation.
     * @param reverse
     *            the reverse flag to set
     */
    public FlipAnimation(float fromDegrees, float toDegrees, float centerX,
            float centerY, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.reverse = reverse;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void initialize(int width, int height, int parentWidth,
            int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The camera is created here, not in the constructor, so applyTransformation must not run
        // before initialize. Each initialize call makes a new camera.
        this.camera = new Camera();
    }

    /**
     * <p>
     * Determines the degree that is part of the total rotation to apply based on the elapsed
     * time of the animation.
     * </p>
     * 
     * @param percentTime
     *            the proportion of time at which this animation has been
     *            running.
     * @param transformationToApply
     *            the transformation that this animation is modifying.
     */
    @Override
    protected final void applyTransformation(float percentTime,
            Transformation transformationToApply) {

        // Linear interpolation by elapsed time. For example, 0 to 180 degrees at percentTime 0.25
        // gives 45.
        float degrees = this.fromDegrees
                + (this.toDegrees - this.fromDegrees) * percentTime;

        Matrix matrix = transformationToApply.getMatrix();
        // save and restore stop rotations from piling up across frames. Each frame starts from an
        // unrotated camera.
        this.camera.save();
        this.camera.rotateY(degrees);
        this.camera.getMatrix(matrix);
        this.camera.restore();
        // Translating before and after the rotation moves the pivot to (centerX, centerY). Without
        // this the view turns about its top-left corner.
        matrix.preTranslate(-this.centerX, -this.centerY);
        matrix.postTranslate(this.centerX, this.centerY);

        // Switch the alpha at the half-way point of the animation
        if (percentTime < 0.5f) {
            // Alpha jumps between 0 and 1 with no fade. At exactly 0.5 the second branch applies.
            transformationToApply.setAlpha(this.reverse ? 0.0f : 1.0f);
        } else {
            transformationToApply.setAlpha(this.reverse ? 1.0f : 0.0f);
        }
    }

}
