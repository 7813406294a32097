/*
 * A map item that carries its own marker drawable and returns that one drawable for every state,
 * after applying the requested state bits to it.
 */
package com.cyvelor.location;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class SimpleOverlayItem extends OverlayItem
{
	private Drawable mMarker;
	
	public SimpleOverlayItem(GeoPoint point, String title, String snippet, Drawable marker) 
	{
		super(point, title, snippet);
		mMarker = marker;
	}
	
	@Override
	public Drawable getMarker(int stateBitset) {
		setState(mMarker, stateBitset);
		return mMarker;
	}
}
