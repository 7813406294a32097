package com.cyvelor.view;

import java.util.Observable;

/**
 * The aspect quotient of a content (image or map) shown in a view: the content's width/height
 * ratio divided by the view's. Above 1 the content is relatively wider than the view, below 1
 * relatively taller. Observers are told when it changes (after notifyObservers).
 */
public class AspectQuotient extends Observable {

	private float mAspectQuotient;

	public float get() {
		return mAspectQuotient;
	}

	/**
	 * Recomputes the quotient from the view and content sizes; marks a change only when the value
	 * differs, notifyObservers then tells the observers.
	 */
	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth,
			float contentHeight) {
		// Example: a 2000x1000 image in a 1000x1000 view gives (2000/1000) / (1000/1000) = 2. A
		// zero width or height makes the float division give infinity or NaN.
		final float aspectQuotient = (contentWidth / contentHeight) / (viewWidth / viewHeight);

		if (aspectQuotient != mAspectQuotient) {
			mAspectQuotient = aspectQuotient;
			// setChanged alone tells no one; the caller must follow it with notifyObservers.
			setChanged();
		}
	}
}
