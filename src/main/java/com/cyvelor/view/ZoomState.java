package com.cyvelor.view;

import java.util.Observable;

/**
 * Pan and zoom of a content shown in a view. Pan is the content point at the view's center, as a
 * fraction of the content's width and height (0.5, 0.5 is the content's center). Zoom 1 shows the
 * whole content fitted into the view; zoom 2 shows half of it on each axis.
 * Setters mark a change; notifyObservers then tells the observers (the views that draw it).
 */
public class ZoomState extends Observable {

	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	// content and view sizes in pixels, when the content is not fitted into the view (0 if unset)
	private int mContentWidth;
	private int mContentHeight;
	private int mViewWidth;
	private int mViewHeight;

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public float getZoom() {
		return mZoom;
	}

	/**
	 * Zoom on the x axis: how many view widths the content's width spans. The axis on which the
	 * fitted content leaves a margin zooms less than the zoom.
	 */
	public float getZoomX(float aspectQuotient) {
		// Example: aspect quotient 2 (content relatively wider) gives zoomX = zoom and zoomY =
		// zoom / 2; 0.5 gives zoomX = zoom / 2.
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	/**
	 * Zoom on the y axis: how many view heights the content's height spans.
	 */
	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public void setPanX(float panX) {
		// An equal value marks no change, so a later notifyObservers sends nothing for it.
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	/**
	 * Sets the content's size and the view's size in pixels, for a content shown at its own
	 * pixel size instead of fitted into the view (the tour map): the pan limits then follow them.
	 */
	public void setSize(int contentWidth, int contentHeight, int viewWidth, int viewHeight) {
		// Marks no change; the new limits apply on the next limitPan. A size of 0 on an axis turns
		// back to the fitted limits.
		mContentWidth = contentWidth;
		mContentHeight = contentHeight;
		mViewWidth = viewWidth;
		mViewHeight = viewHeight;
	}

	/**
	 * The part of the content's width that the view shows, as a fraction of it.
	 */
	float getVisibleWidth(float aspectQuotient) {
		if (mContentWidth > 0 && mViewWidth > 0) {
			// Example: 2000 px content in a 1000 px view at zoom 1 shows 1000 / 2000 = 0.5 of it.
			return mViewWidth / (mContentWidth * mZoom);
		}
		return 1 / getZoomX(aspectQuotient);
	}

	/**
	 * The part of the content's height that the view shows, as a fraction of it.
	 */
	float getVisibleHeight(float aspectQuotient) {
		if (mContentHeight > 0 && mViewHeight > 0) {
			return mViewHeight / (mContentHeight * mZoom);
		}
		return 1 / getZoomY(aspectQuotient);
	}
}
