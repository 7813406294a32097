package com.cyvelor.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws a bitmap at the pan and zoom of a ZoomState: at zoom 1 the whole bitmap fits into the
 * view, centered, with its own proportions. Redraws whenever the ZoomState tells of a change.
 */
public class ImageZoomView extends View implements Observer {

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();

	private final AspectQuotient mAspectQuotient = new AspectQuotient();

	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;

		// Before layout the width and height are 0 and the quotient is skipped; onLayout sets it
		// later.
		updateAspectQuotient(getWidth(), getHeight());

		invalidate();
	}

	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}

		mState = state;
		mState.addObserver(this);

		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap != null && mState != null) {
			final float aspectQuotient = mAspectQuotient.get();

			final int viewWidth = getWidth();
			final int viewHeight = getHeight();
			final int bitmapWidth = mBitmap.getWidth();
			final int bitmapHeight = mBitmap.getHeight();

			final float panX = mState.getPanX();
			final float panY = mState.getPanY();
			// screen pixels per bitmap pixel on each axis
			final float zoomX = mState.getZoomX(aspectQuotient) * viewWidth / bitmapWidth;
			final float zoomY = mState.getZoomY(aspectQuotient) * viewHeight / bitmapHeight;

			// the part of the bitmap that fills the view, centered on the pan point
			mRectSrc.left = (int) (panX * bitmapWidth - viewWidth / (zoomX * 2));
			mRectSrc.top = (int) (panY * bitmapHeight - viewHeight / (zoomY * 2));
			mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
			mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);
			mRectDst.left = 0;
			mRectDst.top = 0;
			mRectDst.right = viewWidth;
			mRectDst.bottom = viewHeight;

			// where that part reaches beyond the bitmap, both rectangles are cut back
			if (mRectSrc.left < 0) {
				// The destination moves in by the cut source pixels in screen pixels, so the scale
				// is kept and the margin of a narrower content shows.
				mRectDst.left += -mRectSrc.left * zoomX;
				mRectSrc.left = 0;
			}
			if (mRectSrc.right > bitmapWidth) {
				mRectDst.right -= (mRectSrc.right - bitmapWidth) * zoomX;
				mRectSrc.right = bitmapWidth;
			}
			if (mRectSrc.top < 0) {
				mRectDst.top += -mRectSrc.top * zoomY;
				mRectSrc.top = 0;
			}
			if (mRectSrc.bottom > bitmapHeight) {
				mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * zoomY;
				mRectSrc.bottom = bitmapHeight;
			}

			// The paint's FILTER_BITMAP_FLAG smooths the scaled bitmap.
			canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		updateAspectQuotient(right - left, bottom - top);
	}

	/**
	 * Updates the aspect quotient once both the bitmap and the view's size are known.
	 */
	private void updateAspectQuotient(int viewWidth, int viewHeight) {
		// A zero size would make the quotient infinite or NaN, so it waits for both the bitmap and
		// the layout.
		if (mBitmap != null && viewWidth > 0 && viewHeight > 0) {
			mAspectQuotient.updateAspectQuotient(viewWidth, viewHeight, mBitmap.getWidth(),
					mBitmap.getHeight());
			// Observers such as DynamicZoomControl then limit the pan to the new proportions.
			mAspectQuotient.notifyObservers();
		}
	}

	public void update(Observable observable, Object data) {
		invalidate();
	}
}
