package com.cyvelor.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for a zoomable view: a drag pans and a released drag flings; a long press and
 * then a vertical drag zooms, up zooms in and down zooms out, around the pressed point.
 */
public class LongPressZoomListener implements View.OnTouchListener {

	private static final int MODE_UNDEFINED = 0;
	private static final int MODE_PAN = 1;
	private static final int MODE_ZOOM = 2;

	// zoom factor of a drag over the whole view height
	private static final float ZOOM_PER_VIEW_HEIGHT = 20f;

	private DynamicZoomControl mZoomControl;

	private int mMode = MODE_UNDEFINED;

	// touch down position
	private float mDownX;
	private float mDownY;
	// previous touch position
	private float mX;
	private float mY;

	private VelocityTracker mVelocityTracker;

	private final int mScaledTouchSlop;
	private final int mScaledMaximumFlingVelocity;

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// the view that is touched, for the long press feedback
	private View mView;

	private final Runnable mLongPressRunnable = new Runnable() {
		public void run() {
			mMode = MODE_ZOOM;
			// mView is the view of the latest ACTION_DOWN.
			mView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		}
	};

	public LongPressZoomListener(Context context) {
		ViewConfiguration config = ViewConfiguration.get(context);
		mScaledTouchSlop = config.getScaledTouchSlop();
		mScaledMaximumFlingVelocity = config.getScaledMaximumFlingVelocity();
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	public boolean onTouch(View v, MotionEvent event) {
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		// One tracker per gesture: obtained on its first event and recycled on up or cancel.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mZoomControl.stopFling();
			mView = v;
			// If the finger stays within the touch slop until the long press timeout, the mode
			// turns to MODE_ZOOM.
			mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
			mDownX = x;
			mDownY = y;
			mX = x;
			mY = y;
			break;

		case MotionEvent.ACTION_MOVE: {
			final float dx = (x - mX) / v.getWidth();
			final float dy = (y - mY) / v.getHeight();

			if (mMode == MODE_ZOOM) {
				// Example: a drag up by a quarter of the view height (dy -0.25) zooms by 20^0.25 ≈
				// 2.11, the same drag down by about 0.47.
				mZoomControl.zoom((float) Math.pow(ZOOM_PER_VIEW_HEIGHT, -dy),
						mDownX / v.getWidth(), mDownY / v.getHeight());
			} else if (mMode == MODE_PAN) {
				// Negated so that the content follows the finger.
				mZoomControl.pan(-dx, -dy);
			} else {
				// a move beyond the touch slop before the long press starts a drag
				final float scrollX = mDownX - x;
				final float scrollY = mDownY - y;
				final float dist = (float) Math.sqrt(scrollX * scrollX + scrollY * scrollY);
				if (dist >= mScaledTouchSlop) {
					mHandler.removeCallbacks(mLongPressRunnable);
					mMode = MODE_PAN;
				} else {
					// the previous position stays the down position until the drag starts
					break;
				}
			}

			mX = x;
			mY = y;
			break;
		}

		case MotionEvent.ACTION_UP:
			if (mMode == MODE_PAN) {
				// Units of 1000 give pixels per second, capped at the system's maximum fling
				// velocity.
				mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
				mZoomControl.startFling(-mVelocityTracker.getXVelocity() / v.getWidth(),
						-mVelocityTracker.getYVelocity() / v.getHeight());
			}
			// fall through

		case MotionEvent.ACTION_CANCEL:
			// Keeps the long press from firing after the finger is lifted.
			mHandler.removeCallbacks(mLongPressRunnable);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mMode = MODE_UNDEFINED;
			break;

		default:
			break;
		}

		// Every event is consumed so that the view keeps getting the rest of the gesture.
		return true;
	}
}
