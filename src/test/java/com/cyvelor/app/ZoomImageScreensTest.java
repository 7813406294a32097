/*
 * Opens the image-zoom and touch-image screens on a 40 by 20 red PNG from a folder guide and
 * checks pixels of the drawn window. The @Before method writes the guide and puts its image path
 * in the shared intent. Each test points that intent at its activity class and builds the activity
 * through setup(), and drawScreen renders the laid-out decor view so pixels can be sampled.
 */
package com.cyvelor.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.cyvelor.TestGuides;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomImageScreensTest {

    /**
     * Rebuilt before every test, and each test sets its own target class on it before launching.
     */
    private Intent mIntent;

    /** A folder guide in the phone storage with a red image twice as wide as high. */
    @Before
    public void makeGuideImage() throws Exception {
        File guide = TestGuides.folder("zoomguide", Map.of("content.xml",
                "<GUIDE display_value=\"Zoom City\" guide_type=\"main\" guide_id=\"1\"></GUIDE>",
                "map.png", TestGuides.png(Color.RED, 40, 20)));

        // The path is the guide folder plus the file name, so the screen reads the image straight
        // from storage.
        mIntent = new Intent().putExtra("IMAGE_PATH", guide.getPath() + "/map.png");
    }

    @After
    public void removeGuide() throws Exception {
        TestGuides.clear();
    }

    /**
     * Needs an activity that has gone through setup(): before layout the decor view has zero size,
     * and Bitmap.createBitmap rejects a zero width.
     */
    private static Bitmap drawScreen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        return screen;
    }

    @Test
    public void zoomScreenShowsTheImageFittedAndCentered() {
        Activity activity = Robolectric.buildActivity(ZoomImageViewActivity.class,
                mIntent.setClass(RuntimeEnvironment.getApplication(), ZoomImageViewActivity.class)).setup().get();

        Bitmap screen = drawScreen(activity);
        // the image fills the width at half its height, in the middle; above it the background
        assertEquals(Color.RED, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
        // With the image fitted to width W and centred, its top is at H/2 − W/4, so the point at
        // H/5 lies above it while W is under 1.2·H.
        assertEquals(Color.BLACK, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 5));
    }

    @Test
    public void touchScreenShowsTheImage() {
        Activity activity = Robolectric.buildActivity(TouchImageViewActivity.class,
                mIntent.setClass(RuntimeEnvironment.getApplication(), TouchImageViewActivity.class)).setup().get();

        Bitmap screen = drawScreen(activity);
        assertEquals(Color.RED, screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2));
    }
}
