/*
 * Runs the app's launcher activity under Robolectric and checks that the splash screen leads to
 * the home screen, either on its own timer or at once when touched. launch() finds the launcher
 * through the package manager, as the phone does, and TestGuides.nextStarted waits for the started
 * intent.
 */
package com.cyvelor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.view.MotionEvent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Brings up the manifest's launcher activity, as the phone does. */
    private static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first activity matching MAIN and LAUNCHER in the manifest; an empty result
        // throws here.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        return Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class),
                launch.setClassName(app, launcher.activityInfo.name)).setup().get();
    }

    @Test
    public void launcherShowsTheSplashThenStartsTheHomeScreen() throws Exception {
        Activity splash = launch();
        assertNotNull(splash.findViewById(R.id.splash_image));

        // the splash thread starts the home screen after two seconds
        Intent next = TestGuides.nextStarted();
        assertEquals("com.cyvelor.app.TourMainActivity", next.getComponent().getClassName());
    }

    @Test
    public void aTapOnTheSplashBringsTheHomeScreenAtOnce() throws Exception {
        Activity splash = launch();
        // The time is taken before the sleep, so the bound below covers the 200 ms wait, the touch
        // and the looper idling.
        long shown = System.currentTimeMillis();
        Thread.sleep(200);
        long t = SystemClock.uptimeMillis();
        splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        TestGuides.nextStarted();
        // Under one second shows that the touch cut the splash short, since the timer alone needs
        // about two seconds.
        assertTrue(System.currentTimeMillis() - shown < 1000);
    }
}
