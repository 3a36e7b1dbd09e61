import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build step: packs AndroidManifest.xml and res/ into the resource apk with Debian's aapt, so that
 * every resource gets the id that the author's R.java gives it. A first pass lists the resources;
 * a public.xml pinning their R.java ids is written to target/public-res; the second pass overlays it.
 * A resource that R.java lacks is pinned after the last id R.java gives its type, so it takes no
 * name's place.
 * Usage: java build/AaptBuild.java OUTPUT_APK
 */
public class AaptBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String R_JAVA = "src/main/java/com/lorvenia/tripschedule/R.java";

    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[0]);
        Path first = out.resolveSibling("first.ap_");
        Files.createDirectories(out.getParent());
        aapt("package", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-I", FRAMEWORK, "-F", first.toString());

        Map<String, String> ids = new HashMap<>();
        Map<String, Integer> last = new HashMap<>();
        String type = null;
        Matcher m;
        Pattern clazz = Pattern.compile("static final class (\\w+)");
        Pattern field = Pattern.compile("static final int (\\w+) = (0x[0-9a-f]+);");
        for (String line : Files.readAllLines(Path.of(R_JAVA))) {
            if ((m = clazz.matcher(line)).find()) {
                type = m.group(1);
            } else if ((m = field.matcher(line)).find()) {
                ids.put(type + "/" + m.group(1), m.group(2));
                last.merge(type, Integer.decode(m.group(2)), Math::max);
            }
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Pattern res = Pattern.compile("spec resource 0x[0-9a-f]{8} [\\w.]+:(\\w+)/(\\w+):");
        for (String line : aapt("dump", "resources", first.toString())) {
            if (!(m = res.matcher(line)).find()) {
                continue;
            }
            String key = m.group(1) + "/" + m.group(2);
            if (!ids.containsKey(key)) {
                ids.put(key, String.format("0x%08x", last.merge(m.group(1), 1, Integer::sum)));
            }
            if (m.group(1).equals("id")) {
                xml.append("  <item type=\"id\" name=\"").append(m.group(2)).append("\"/>\n");
            }
            xml.append("  <public type=\"").append(m.group(1)).append("\" name=\"").append(m.group(2))
                    .append("\" id=\"").append(ids.get(key)).append("\"/>\n");
        }
        Path values = out.resolveSibling("public-res/values");
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), xml.append("</resources>\n"), StandardCharsets.UTF_8);

        aapt("package", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-S", values.getParent().toString(),
                "--auto-add-overlay", "-I", FRAMEWORK, "-F", out.toString());
    }

    static List<String> aapt(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(List.of("aapt"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> lines = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList();
        if (p.waitFor() != 0) {
            lines.forEach(System.err::println);
            throw new IllegalStateException("aapt " + args[0] + " failed");
        }
        return lines;
    }
}
