package com.example.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery that shows its items as a cover flow: the item in the middle faces the viewer, the
 * others turn away and recede the farther they are from the middle.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

    /** The largest turn, in degrees, of an item at or beyond one item width from the middle. */
    private static final int MAX_ROTATION = 60;
    /** How far back, in pixels, the item in the middle is pushed for a full zoom out. */
    private static final int MAX_ZOOM = -120;

    private final Camera camera = new Camera();

    public CoverFlow(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    public CoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int center = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int childCenter = child.getLeft() + child.getWidth() / 2;
        int width = Math.max(child.getWidth(), 1);

        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        float offset = Math.max(-1f, Math.min(1f, (float) (center - childCenter) / width));
        transform(child, t, (int) (offset * MAX_ROTATION));
        return true;
    }

    private void transform(View child, Transformation t, int rotation) {
        Matrix matrix = t.getMatrix();
        int halfWidth = child.getWidth() / 2;
        int halfHeight = child.getHeight() / 2;

        camera.save();
        // The middle item comes forward; turned items fall back with their turn.
        float turn = Math.abs(rotation) / (float) MAX_ROTATION;
        camera.translate(0f, 0f, 100f + MAX_ZOOM * (1f - turn) + 90f * turn);
        camera.rotateY(rotation);
        camera.getMatrix(matrix);
        matrix.preTranslate(-halfWidth, -halfHeight);
        matrix.postTranslate(halfWidth, halfHeight);
        camera.restore();
    }
}
