package com.cyvelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image is fitted into it, centered, and then moved by drag and zoomed by a
 * two-finger pinch, from the fitted size up to the max zoom, through its image matrix. The image
 * never leaves a gap at an edge while it is larger than the view on that axis, and stays centered
 * on an axis where it is smaller.
 */
public class TouchImageView extends ImageView {

	private static final int NONE = 0;
	private static final int DRAG = 1;

	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;

	private int mMode = NONE;
	// previous touch position while dragging
	private final PointF mLast = new PointF();

	// zoom relative to the fitted image, 1 is fitted
	private float mZoom = 1f;
	private float mMaxZoom = 3f;

	public TouchImageView(Context context) {
		super(context);
		// With MATRIX the image is drawn only by the matrix set through setImageMatrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Example: zoom 2.5 with max 3 and a pinch factor of 1.5 is clamped to 3, so the
				// matrix is scaled by 1.2 only.
				float zoom = Math.max(1f, Math.min(mMaxZoom, mZoom * detector.getScaleFactor()));
				float factor = zoom / mZoom;
				mZoom = zoom;
				// Scaling around the pinch focus keeps the image point between the fingers in
				// place.
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
	}

	/**
	 * Sets how many times the fitted size the image may be zoomed to.
	 */
	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first, so isInProgress below reflects the current pinch.
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLast.set(event.getX(), event.getY());
			mMode = DRAG;
			break;
		case MotionEvent.ACTION_MOVE:
			// No pan while a pinch is in progress.
			if (mMode == DRAG && !mScaleDetector.isInProgress()) {
				mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
				fixTranslation();
			}
			// Updated even when the image is not moved, so the drag resumes without a jump after a
			// pinch.
			mLast.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// the drag goes on from the finger that stays down
			int index = event.getActionIndex() == 0 ? 1 : 0;
			mLast.set(event.getX(index), event.getY(index));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = NONE;
			break;
		}

		// The matrix is applied after every event, also when it is unchanged.
		setImageMatrix(mMatrix);
		return true;
	}

	/**
	 * Fits the image into the view, centered, at zoom 1.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Before layout, without a drawable, or with one of no intrinsic size, nothing is fitted;
		// onSizeChanged and setImageBitmap try again.
		if (drawable == null || viewWidth == 0 || viewHeight == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}

		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		// Example: a 2000x1000 image in a 1000x1000 view gets scale 0.5 and is moved by (0, 250).
		float scale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((viewWidth - imageWidth * scale) / 2,
				(viewHeight - imageHeight * scale) / 2);
		// The zoom restarts at 1 so that mMaxZoom counts from the fitted size.
		mZoom = 1f;
		setImageMatrix(mMatrix);
	}

	/**
	 * Moves the image back so that it covers the view on each axis where it is larger than the
	 * view, and centers it on each axis where it is smaller.
	 */
	private void fixTranslation() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		// The image's bounds in view coordinates under the current matrix.
		mMatrix.mapRect(rect);

		mMatrix.postTranslate(fixOffset(rect.left, rect.right, getWidth()),
				fixOffset(rect.top, rect.bottom, getHeight()));
	}

	/**
	 * The move that brings an image edge pair [start, end] back onto a view of the given size.
	 */
	private static float fixOffset(float start, float end, float viewSize) {
		if (end - start <= viewSize) {
			// Example: an image 600 wide starting at 100 in a 1000 view moves by 400 / 2 - 100 =
			// 100, to start at 200.
			return (viewSize - (end - start)) / 2 - start;
		}
		// A larger image starting right of 0 would leave a gap at the left, so it moves back to 0.
		if (start > 0) {
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
