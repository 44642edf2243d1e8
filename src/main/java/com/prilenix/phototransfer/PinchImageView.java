package com.prilenix.phototransfer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms with two fingers, between 1x and 5x around the focus point. A one-finger
 * tap still reaches the click listener.
 */
public class PinchImageView extends ImageView {
    private static final float MAX_SCALE = 5f;

    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private Matrix fittedMatrix;
    private float currentScale = 1f;
    private boolean scaledInGesture;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float next = Math.max(1f, Math.min(MAX_SCALE,
                                currentScale * detector.getScaleFactor()));
                        if (fittedMatrix == null) {
                            // The fitted placement is kept, and the zoom is applied on top of it.
                            fittedMatrix = new Matrix(getImageMatrix());
                            setScaleType(ScaleType.MATRIX);
                        }
                        float factor = next / currentScale;
                        zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        currentScale = next;
                        Matrix shown = new Matrix(fittedMatrix);
                        shown.postConcat(zoomMatrix);
                        setImageMatrix(shown);
                        scaledInGesture = true;
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            scaledInGesture = false;
        }
        scaleDetector.onTouchEvent(event);
        // A gesture with a second finger or a zoom is not a tap.
        if (scaledInGesture || event.getPointerCount() > 1) {
            cancelLongPress();
            setPressed(false);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
