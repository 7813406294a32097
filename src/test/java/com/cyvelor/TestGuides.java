package com.cyvelor;

import com.cyvelor.tour.TourDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes guides into the phone storage's cyvelor/tour/, as a person copies them to a phone, and
 * takes them away again. Files are given as path and content (a String or a byte[]).
 */
public class TestGuides {

    public static File root() {
        return new File(TourDataManager.ROOT_DIR);
    }

    private static byte[] bytes(Object content) {
        return content instanceof byte[] ? (byte[]) content : content.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A guide folder named name; then rescans the guides as the home screen does. */
    public static File folder(String name, Map<String, ?> files) throws IOException {
        File dir = new File(root(), name);
        for (Map.Entry<String, ?> file : files.entrySet()) {
            File f = new File(dir, file.getKey());
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes(file.getValue()));
        }
        TourDataManager.getInstance().refreshAllTourSite(null);
        return dir;
    }

    /** A guide zip named name.zip; then rescans the guides as the home screen does. */
    public static File zip(String name, Map<String, ?> files) throws IOException {
        root().mkdirs();
        File zip = new File(root(), name + ".zip");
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
                files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                        .filter(f -> !f.equals(root())).forEach(File::delete);
            }
        }
        TourDataManager.getInstance().refreshAllTourSite(null);
    }
}
