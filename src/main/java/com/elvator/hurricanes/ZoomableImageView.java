/*
 * Each touch event goes first to a ScaleGestureDetector, whose callback scales a copy of the
 * current image matrix about the pinch focus. A move outside a pinch shifts the matrix by the
 * distance since the previous event. lastX and lastY carry that previous position between events.
 */
package com.elvator.hurricanes;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that the user pinches to zoom and drags to move, through its image matrix.
 */
public class ZoomableImageView extends ImageView {
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				Matrix matrix = new Matrix(getImageMatrix());
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
						detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// The pointer that drags: after one of two fingers lifts, the one left.
		int index = (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
		// Skipped while a pinch is under way, so two-finger motion is not also read as a drag.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
			Matrix matrix = new Matrix(getImageMatrix());
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
		}
		// Recorded on every action, DOWN included, so the first MOVE measures from where the
		// finger landed. Landing at x=100 and moving to 130 shifts the image 30.
		lastX = event.getX(index);
		lastY = event.getY(index);
		return true;
	}
}
