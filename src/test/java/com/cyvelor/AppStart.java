package com.cyvelor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;


import com.cyvelor.app.GlobalParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with Robolectric as the host: launches the launcher activity of
 * the manifest, then brings up each activity that the app starts, printing what each screen shows
 * and saving a PNG of it. Not part of the test run; see README.md for the command.
 * Settings: guides (guide folders or zips, separated by commas, copied to cyvelor/tour/ first),
 * server (the server address preference), screens (the folder for the PNGs), follow (how many
 * started activities to bring up, 5 by default), tap (texts separated by commas: on each screen
 * after the splash, in turn, a person taps the view that shows the next one).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Guides are copied before the launcher activity starts, so its first scan of the storage
        // finds them.
        copyGuides(System.getProperty("guides", ""));
        String server = System.getProperty("server", "");
        // An empty server setting keeps the stored address, and onCreate is not run a second time.
        if (!server.isEmpty()) {
            // commit writes the value synchronously, so the onCreate call below already reads the
            // new address.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(app.getString(R.string.settings_key_server_address), server).commit();
            app.onCreate();
        }
        File screens = new File(System.getProperty("screens", "target/screens"));
        // The result is ignored; a folder that already exists is fine.
        screens.mkdirs();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // With no launcher activity in the manifest, get(0) throws IndexOutOfBoundsException; with
        // several, the first one is used.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Intent intent = launch.setClassName(app, launcher.activityInfo.name);
        int follow = Integer.getInteger("follow", 5);
        String[] taps = System.getProperty("tap", "").split(",");
        // This brings up the launcher screen plus at most follow started screens; with follow 5,
        // at most 6 PNGs are saved. The loop stops early when nothing is started.
        for (int n = 1; intent != null && n <= follow + 1; n++) {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            // This runs the work posted to the main looper, so the screen is saved as it looks
            // once that work is done.
            shadowOf(Looper.getMainLooper()).idle();
            // Names begin with the step number, such as 2-<class>.png, so the files sort in the
            // order the screens were shown.
            show(activity, new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png"));
            intent = nextStarted(app, 5000);
            // A tap happens only after no activity started within 5 s. Screen n uses taps[n - 2],
            // so the splash (n = 1) gets no tap. With the default "", split gives [""], which is
            // blank, so nothing is tapped.
            if (intent == null && n - 2 >= 0 && n - 2 < taps.length && !taps[n - 2].isBlank()) {
                System.out.println("   tap: " + taps[n - 2].trim());
                tap(activity.getWindow().getDecorView(), taps[n - 2].trim());
                intent = nextStarted(app, 5000);
            }
        }
    }

    /** Waits for the next activity that the app starts, as the host would, up to the given time. */
    private static Intent nextStarted(Application app, long millis) throws InterruptedException {
        // This polls every 100 ms and returns null once the time is up.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // Started intents without a component are taken off the queue here and skipped.
            if (next != null && next.getComponent() != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void show(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
        printTexts(root);
        // Before layout the size is 0, and createBitmap throws for a width or height of 0, so at
        // least 1×1 is used.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen saved to " + png.getAbsolutePath());
    }

    /** Taps the shown view with the text, as a finger would: a list's row, or a clickable view. */
    private static boolean tap(View view, String text) {
        // Hidden views and everything under them are never tapped.
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The search goes up from the matching view, the view itself included. The nearest
            // list row gets an item click; otherwise the nearest clickable view is clicked.
            for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                }
                if (v.isClickable()) {
                    return v.performClick();
                }
            }
        }
        // The search is depth-first, so the first shown view whose whole text matches, case
        // included, is the one tapped.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (tap(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Hidden subtrees and empty texts are not printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /** Copies each guide folder or zip into the phone's storage under cyvelor/tour/. */
    private static void copyGuides(String guides) throws IOException {
        // Blank entries are skipped, so an empty setting copies nothing. A path that does not
        // exist makes Files.walk throw NoSuchFileException.
        Path tourDir = new File(GlobalParam.CYVELOR_FULL_PATH_TOUR_DOWNLOAD_DIR).toPath();
        Files.createDirectories(tourDir);
        for (String guide : guides.split(",")) {
            if (guide.isBlank()) {
                continue;
            }
            Path from = new File(guide.trim()).toPath().toAbsolutePath();
            // Only the last path part is kept: a/b/paris lands in tour/paris, and a/paris.zip
            // becomes tour/paris.zip.
            Path to = tourDir.resolve(from.getFileName().toString());
            try (Stream<Path> files = Files.walk(from)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    // For a zip, the walk yields only the file itself, and the relative path is
                    // empty, so target is to.
                    Path target = to.resolve(from.relativize(f).toString());
                    if (Files.isDirectory(f)) {
                        Files.createDirectories(target);
                    } else {
                        // Files that exist already are overwritten; files in tour/ that are not in
                        // the source are kept.
                        Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
