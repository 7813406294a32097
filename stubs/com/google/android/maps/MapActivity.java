/*
 * Stand-in for the Google Maps add-on API's MapActivity (com.google.android.maps), which no
 * registry serves: the activity that hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** Whether the activity shows route information, as the add-on asks of every map screen. */
    protected abstract boolean isRouteDisplayed();
}
