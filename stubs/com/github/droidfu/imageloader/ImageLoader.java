/*
 * Stand-in for droid-fu's image loader (com.github.droidfu.imageloader.ImageLoader), which no
 * registry serves. Only the member the app calls: the one-time set-up at the start.
 */
package com.github.droidfu.imageloader;

import android.content.Context;

public class ImageLoader {

    private static Context sContext;

    /** Sets the loader up once for the application; later calls keep the first context. */
    public static synchronized void initialize(Context context) {
        if (sContext == null) {
            sContext = context.getApplicationContext();
        }
    }
}
