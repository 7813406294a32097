// Build step: packages the manifest, res/ and assets/ with aapt into the .ap_ file that Robolectric
// loads. It copies src/main/res to target/res and writes values/public.xml there, pinning each
// resource that res/ defines to the id that the committed R.java gives it (every id of R.id is
// declared as well), so that the packaged resources and the compiled code agree.
// Usage: java tools/AaptPackage.java <framework-res.apk> <output .ap_>
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class AaptPackage {
    /**
     * Each nested class header in R.java sets the type that the int fields after it belong to.
     */
    private static final Pattern R_CLASS = Pattern.compile("public static final class (\\w+) \\{");
    /**
     * Matches only single int fields with a hex value and no spaces around "="; the int[] fields
     * of styleable do not match.
     */
    private static final Pattern R_FIELD = Pattern.compile("public static final int (\\w+)=(0x[0-9a-fA-F]+);");
    /**
     * The longer tags come first in the alternation, because "string" followed by \b would also
     * match the start of "<string-array". Group 2 holds the attributes up to the first ">".
     */
    private static final Pattern VALUE = Pattern.compile(
            "<(string-array|integer-array|string|color|dimen|integer|bool|style|attr|array|item|drawable|plurals)\\b([^>]*)>");
    /**
     * The colon is excluded, so items such as name="android:textColor" inside a style are not
     * taken as resources.
     */
    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\":]+)\"");
    private static final Pattern TYPE = Pattern.compile("\\btype=\"(\\w+)\"");

    public static void main(String[] args) throws Exception {
        Path res = Paths.get("src/main/res");
        Path out = Paths.get("target/res");
        // Deletes the output of an earlier run; the reverse order visits each directory's contents
        // before the directory itself, so each directory is already empty when its turn comes.
        if (Files.exists(out)) {
            try (Stream<Path> s = Files.walk(out)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // "type/name" of every resource that res/ defines, with the name as R.java spells it
        Map<String, Boolean> defined = new HashMap<>();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.walk(res)) {
            s.filter(Files::isRegularFile).forEach(files::add);
        }
        for (Path f : files) {
            Path target = out.resolve(res.relativize(f));
            Files.createDirectories(target.getParent());
            Files.copy(f, target);
            // The resource type is the directory name up to its first dash, so "drawable-hdpi"
            // gives "drawable" and "values-v21" gives "values".
            String type = f.getParent().getFileName().toString().split("-")[0];
            String file = f.getFileName().toString();
            if (!type.equals("values")) {
                // The resource name is the file name up to its first dot, so "icon.9.png" is
                // recorded as "drawable/icon".
                defined.put(type + "/" + file.substring(0, file.indexOf('.')), true);
            } else {
                Matcher m = VALUE.matcher(Files.readString(f, StandardCharsets.UTF_8));
                while (m.find()) {
                    Matcher name = NAME.matcher(m.group(2));
                    if (!name.find()) {
                        continue;
                    }
                    String t = m.group(1);
                    // The tags string-array, integer-array and array all map to R.array.
                    if (t.endsWith("array")) {
                        t = "array";
                    } else if (t.equals("item")) {
                        Matcher it = TYPE.matcher(m.group(2));
                        if (!it.find()) {
                            continue;
                        }
                        t = it.group(1);
                    }
                    // Dots become underscores to match R.java, so a style "Theme.App" is keyed
                    // "style/Theme_App".
                    defined.put(t + "/" + name.group(1).replace('.', '_'), true);
                }
            }
        }
        StringBuilder items = new StringBuilder();
        StringBuilder pins = new StringBuilder();
        String type = null;
        for (String line : Files.readAllLines(Paths.get("src/main/java/com/cyvelor/R.java"))) {
            Matcher c = R_CLASS.matcher(line);
            if (c.find()) {
                type = c.group(1);
                continue;
            }
            Matcher f = R_FIELD.matcher(line);
            // The styleable fields are skipped.
            if (!f.find() || type.equals("styleable")) {
                continue;
            }
            String name = f.group(1);
            // Each id is declared as an item and also pinned, even if res/ does not define it;
            // other types are pinned only when res/ defines them.
            if (type.equals("id")) {
                items.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            } else if (!defined.containsKey(type + "/" + name)) {
                continue;
            }
            // The public entry must name the style as res/ spells it, with dots, not the
            // underscored field name.
            if (type.equals("style")) {
                name = styleName(res, name);
            }
            pins.append("  <public type=\"").append(type).append("\" name=\"").append(name)
                    .append("\" id=\"").append(f.group(2)).append("\"/>\n");
        }
        Files.createDirectories(out.resolve("values"));
        // The items come before the pins, so each id is declared before its public entry.
        try (Writer w = Files.newBufferedWriter(out.resolve("values/public.xml"))) {
            w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + items + pins + "</resources>\n");
        }
        // -f overwrites the output, -M gives the manifest, -S the copied res/ with public.xml, -I
        // the framework apk, and -F the .ap_ to write.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml",
                "-S", out.toString(), "-I", args[0], "-F", args[1]));
        // The assets are passed only when the directory exists.
        if (Files.isDirectory(Paths.get("src/main/assets"))) {
            command.addAll(List.of("-A", "src/main/assets"));
        }
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // The build step's exit status is aapt's own.
        System.exit(aapt.waitFor());
    }

    /** The style's name as res/ writes it: R.java turns its dots into underscores. */
    private static String styleName(Path res, String rName) throws IOException {
        // Searches every values* directory and returns the first style whose dotted name maps to
        // rName; if none matches, rName is returned unchanged.
        try (Stream<Path> s = Files.list(res)) {
            for (Path dir : (Iterable<Path>) s.filter(d -> d.getFileName().toString().startsWith("values"))::iterator) {
                try (Stream<Path> v = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) v::iterator) {
                        Matcher m = Pattern.compile("<style\\s+name=\"([^\"]+)\"").matcher(Files.readString(f));
                        while (m.find()) {
                            if (m.group(1).replace('.', '_').equals(rName)) {
                                return m.group(1);
                            }
                        }
                    }
                }
            }
        }
        return rName;
    }
}
