package com.cyvelor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cyvelor.tour.TourDataManager;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Writes guides into the phone storage's cyvelor/tour/, as a person copies them to a phone, and
 * takes them away again. Files are given as path and content (a String or a byte[]). Also waits,
 * as the host does, for the activity that the app starts next.
 */
public class TestGuides {

    public static File root() {
        // Every helper here writes under this folder.
        return new File(TourDataManager.ROOT_DIR);
    }

    private static byte[] bytes(Object content) {
        // A byte[] is written as it is. Anything else is written through toString in UTF-8, so 5
        // becomes "5". Null content throws.
        return content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A guide folder named name; then rescans the guides as the home screen does. */
    public static File folder(String name, Map<String, ?> files) throws IOException {
        // Keys may name subfolders, such as sight/a.png. Files that already exist are overwritten;
        // other files in the folder stay.
        File dir = new File(root(), name);
        for (Map.Entry<String, ?> file : files.entrySet()) {
            File f = new File(dir, file.getKey());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes(file.getValue()));
        }
        // The guides are rescanned after writing, so TourDataManager sees this guide.
        TourDataManager.getInstance().refreshAllTourSite(null);
        return dir;
    }

    /** A guide zip named name.zip; then rescans the guides as the home screen does. */
    public static File zip(String name, Map<String, ?> files) throws IOException {
        root().mkdirs();
        File zip = new File(root(), name + ".zip");
        // Entries are written in the map's iteration order; pass a LinkedHashMap when that order
        // matters. An existing zip of the same name is replaced.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, ?> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(bytes(file.getValue()));
            }
        }
        TourDataManager.getInstance().refreshAllTourSite(null);
        return zip;
    }

    /** Removes every guide from the storage and rescans. */
    public static void clear() throws IOException {
        if (root().exists()) {
            try (Stream<java.nio.file.Path> files = Files.walk(root().toPath())) {
                // Reverse order puts children before their parents, so each folder is empty when
                // it is deleted. The root itself is kept.
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .filter(f -> !f.equals(root())).forEach(File::delete);
            }
        }
        TourDataManager.getInstance().refreshAllTourSite(null);
    }

    /** A PNG image of one colour, for a guide's pictures and map tiles. */
    public static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so every pixel keeps exactly this colour.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Waits for the activity that the app starts next, letting the main looper run meanwhile. */
    public static Intent nextStarted() throws InterruptedException {
        // This tries for up to 10 s. Each round advances the main looper's clock by 100 ms, then
        // sleeps 20 ms of real time so background threads can post their work.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Unlike AppStart's version, an intent without a component is returned too.
            if (next != null) {
                return next;
            }
        }
        throw new AssertionError("no activity started");
    }
}
