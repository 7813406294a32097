package com.cyvelor.view;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Observable;
import java.util.Observer;

/**
 * Changes a ZoomState by zoom, pan and fling, keeping it within limits: zoom from MIN_ZOOM (the
 * whole content fitted into the view) to MAX_ZOOM, and pan so that the view never shows beyond
 * the content's edges (a content smaller than the view on an axis stays centered on it).
 */
public class DynamicZoomControl implements Observer {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 8f;

	// fling velocity lost per second, as a fraction: e^(-FLING_FRICTION * seconds) remains
	private static final float FLING_FRICTION = 4f;
	// a fling stops below this speed, in content fractions per second
	private static final float FLING_MIN_VELOCITY = 0.01f;
	// time between two fling steps, in ms
	private static final int FLING_STEP = 16;

	private final ZoomState mState = new ZoomState();

	private AspectQuotient mAspectQuotient;

	/**
	 * Fling steps run on the main thread, where the observing views can invalidate.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// fling velocity, in content fractions per second
	private float mFlingVelocityX;
	private float mFlingVelocityY;
	private long mLastFlingTime;

	private final Runnable mFlingRunnable = new Runnable() {
		public void run() {
			final long now = SystemClock.uptimeMillis();
			// The real time since the previous step (or since startFling) is used, so a late step
			// moves farther and the speed stays the same.
			final float dt = (now - mLastFlingTime) / 1000f;
			mLastFlingTime = now;

			final float panX = mState.getPanX() + mFlingVelocityX * dt;
			final float panY = mState.getPanY() + mFlingVelocityY * dt;
			// Example: a 16 ms step gives e^(-4 * 0.016) ≈ 0.938, so about 6% of the speed is lost
			// per step.
			final float decay = (float) Math.exp(-FLING_FRICTION * dt);
			mFlingVelocityX *= decay;
			mFlingVelocityY *= decay;

			mState.setPanX(panX);
			mState.setPanY(panY);
			// The pan is limited before the comparison below, so an axis that crossed its edge is
			// pulled back and its velocity set to 0.
			limitPan();
			// an axis that hit its edge stops there
			if (mState.getPanX() != panX) {
				mFlingVelocityX = 0;
			}
			if (mState.getPanY() != panY) {
				mFlingVelocityY = 0;
			}
			mState.notifyObservers();

			// The fling reposts itself until both axes are at or below FLING_MIN_VELOCITY, or
			// until stopFling removes it.
			if (Math.abs(mFlingVelocityX) > FLING_MIN_VELOCITY
					|| Math.abs(mFlingVelocityY) > FLING_MIN_VELOCITY) {
				mHandler.postDelayed(this, FLING_STEP);
			}
		}
	};

	public ZoomState getZoomState() {
		return mState;
	}

	/**
	 * Sets the aspect quotient of the content and view; the pan is kept within limits whenever it
	 * changes.
	 */
	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		if (mAspectQuotient != null) {
			mAspectQuotient.deleteObserver(this);
		}
		mAspectQuotient = aspectQuotient;
		// Must not be null: zoom, pan, startFling and limitPan read it without a check, so set it
		// before any of them runs.
		mAspectQuotient.addObserver(this);
	}

	/**
	 * Zooms by a factor, keeping the content point under (x, y) where it is.
	 *
	 * @param f zoom factor, above 1 zooms in
	 * @param x x of the fixed point, as a fraction of the view's width
	 * @param y y of the fixed point, as a fraction of the view's height
	 */
	public void zoom(float f, float x, float y) {
		final float aspectQuotient = mAspectQuotient.get();
		final float prevZoomX = mState.getZoomX(aspectQuotient);
		final float prevZoomY = mState.getZoomY(aspectQuotient);

		// The zoom is clamped to [MIN_ZOOM, MAX_ZOOM], so the pan correction below uses the zoom
		// actually set, not the requested one.
		mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * f)));

		final float newZoomX = mState.getZoomX(aspectQuotient);
		final float newZoomY = mState.getZoomY(aspectQuotient);
		// the point (x, y) of the view shows pan + (x - 0.5) / zoom of the content, before and after
		mState.setPanX(mState.getPanX() + (x - 0.5f) * (1f / prevZoomX - 1f / newZoomX));
		mState.setPanY(mState.getPanY() + (y - 0.5f) * (1f / prevZoomY - 1f / newZoomY));

		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Pans by a distance given in view sizes (dx 1 moves by the view's width).
	 */
	public void pan(float dx, float dy) {
		final float aspectQuotient = mAspectQuotient.get();
		mState.setPanX(mState.getPanX() + dx * mState.getVisibleWidth(aspectQuotient));
		mState.setPanY(mState.getPanY() + dy * mState.getVisibleHeight(aspectQuotient));

		limitPan();
		mState.notifyObservers();
	}

	/**
	 * Starts a fling that moves the pan and slows down until it stops.
	 *
	 * @param vx velocity in view widths per second
	 * @param vy velocity in view heights per second
	 */
	public void startFling(float vx, float vy) {
		final float aspectQuotient = mAspectQuotient.get();
		mFlingVelocityX = vx * mState.getVisibleWidth(aspectQuotient);
		mFlingVelocityY = vy * mState.getVisibleHeight(aspectQuotient);
		mLastFlingTime = SystemClock.uptimeMillis();
		// Removing first keeps one pending step at most when a fling starts during another.
		mHandler.removeCallbacks(mFlingRunnable);
		mHandler.postDelayed(mFlingRunnable, FLING_STEP);
	}

	public void stopFling() {
		mHandler.removeCallbacks(mFlingRunnable);
	}

	/**
	 * Keeps the view within the content on each axis; an axis where the whole content shows is
	 * centered.
	 */
	private void limitPan() {
		final float aspectQuotient = mAspectQuotient.get();
		mState.setPanX(limit(mState.getPanX(), mState.getVisibleWidth(aspectQuotient)));
		mState.setPanY(limit(mState.getPanY(), mState.getVisibleHeight(aspectQuotient)));
	}

	private static float limit(float pan, float visible) {
		// At a visible part of 1 or more the whole axis shows, and it is centered.
		if (visible >= 1) {
			return 0.5f;
		}
		// Example: a visible part of 0.25 keeps the pan within [0.125, 0.875].
		return Math.max(visible / 2, Math.min(1 - visible / 2, pan));
	}

	public void update(Observable observable, Object data) {
		// the aspect quotient changed
		limitPan();
		mState.notifyObservers();
	}
}
