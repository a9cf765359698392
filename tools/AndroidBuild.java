// Build step for this Android app under Maven (no Android SDK): run by exec-maven-plugin as
// `java tools/AndroidBuild.java <basedir> <targetdir>` in generate-sources.
// 1. unpacks each AAR's classes.jar and libs/*.jar onto the class path (test-only AARs into test-classes);
// 2. copies each AAR's res with the changes Debian's aapt v1 (Android 10) needs to read it;
// 3. stages src/main/res with a generated values/public.xml that pins every id of the committed R.java;
// 4. runs aapt, fails if a pinned id came out different, and writes each library's R class;
//    aapt v1 insists that attr is type 1 while the committed ids put anim there, so anim is built as
//    type 4 (attr's number in the committed ids) and the two type numbers are swapped in the output;
// 5. writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.ralledor.mail";
    static final List<String> COMMITTED_R = List.of("com/ralledor/mail/R.java", "androidx/viewpager/R.java");
    static final Map<String, String> NEW_ATTR_FORMATS = Map.of("lStar", "float");

    static Path base, target;

    /**
     * Runs as one pass over the target directory; the steps must stay in order, because library
     * res is fixed before aapt, public.xml is written before aapt reads the staged res, and the id
     * check and the library R classes both read the R.txt that aapt writes.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path gen = target.resolve("generated-sources/aapt");
        Path work = target.resolve("android");
        // Both trees are cleared first so that files from an earlier run never reach aapt or the
        // compiler.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // The framework's attribute names are needed before any library XML is rewritten, since
        // fixLibraryXml keeps or drops android: attributes by this set.
        Set<String> frameworkAttrs = frameworkAttrs();
        List<Path> mainAars = listAars(target.resolve("aars/main"));
        Set<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        for (Path aar : listAars(target.resolve("aars/test"))) {
            // A test AAR whose file name also appears among the main AARs is skipped here; its
            // classes are unpacked into classes by the main loop below.
            if (!mainNames.contains(aar.getFileName().toString())) unpackJars(aar, testClasses);
        }

        // Library resources, rewritten for aapt v1; macros are gathered first since uses can be anywhere.
        Map<String, String> macros = new HashMap<>();
        List<Lib> libs = new ArrayList<>();
        for (Path aar : mainAars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve("aar").resolve(name);
            unzip(aar, dir);
            unpackJars(aar, classes);
            Lib lib = new Lib();
            lib.dir = dir;
            lib.pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
            libs.add(lib);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) {
                for (Path f : files(res)) {
                    if (f.toString().endsWith(".xml")) {
                        // Macro definitions are collected from every library before any file is
                        // rewritten, so a use in one library can resolve to a definition in
                        // another.
                        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(f));
                        while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    }
                }
            }
        }
        List<Path> libRes = new ArrayList<>();
        for (Lib lib : libs) {
            Path res = lib.dir.resolve("res");
            // A library with no res folder, or an empty one, gets no -S directory at all.
            if (!Files.isDirectory(res) || files(res).isEmpty()) continue;
            Path fixed = lib.dir.resolve("res-fixed");
            for (Path f : files(res)) {
                String folder = res.relativize(f).getName(0).toString();
                Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
                // Folders qualified -v30 or higher are dropped, e.g. values-v31, while values-v21
                // is kept; only the first -v followed by digits in the folder name is tested.
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
                Path out = fixed.resolve(res.relativize(f));
                Files.createDirectories(out.getParent());
                if (f.toString().endsWith(".xml")) {
                    // Only XML is rewritten; images and other files are copied byte for byte.
                    write(out, fixLibraryXml(read(f), folder, macros, frameworkAttrs));
                } else {
                    Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            libRes.add(fixed);
        }

        // The app's resources, staged with the committed ids pinned.
        Path appRes = work.resolve("app-res");
        copyTree(base.resolve("src/main/res"), appRes);
        Map<String, Map<String, String>> committed = new TreeMap<>();
        readCommittedR(base.resolve("src/main/java/" + COMMITTED_R.get(0))).forEach((t, f) ->
                committed.computeIfAbsent(t, x -> new TreeMap<>()).putAll(f));
        // Definitions from the app and from every library are merged, so a committed id is pinned
        // whether the app or a library defines the resource.
        Map<String, Set<String>> defined = definedResources(appRes);
        for (Path r : libRes) definedResources(r).forEach((k, v) -> defined.computeIfAbsent(k, x -> new HashSet<>()).addAll(v));
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        Map<String, String> pinned = new TreeMap<>();
        for (var type : committed.entrySet()) {
            // Styleable fields are skipped because they are attribute indexes and arrays, not
            // resource ids aapt could be told to assign.
            if (type.getKey().equals("styleable")) continue;
            Set<String> names = defined.getOrDefault(type.getKey(), Set.of());
            for (var field : type.getValue().entrySet()) {
                String name = field.getKey();
                if (type.getKey().equals("style")) {
                    // Style names use dots in res but underscores in R fields, so the defined name
                    // is recovered by matching, e.g. field Theme_App finds the style Theme.App; a
                    // style no longer defined is not pinned.
                    name = names.stream().filter(n -> n.replace('.', '_').equals(field.getKey())).findFirst().orElse(null);
                    if (name == null) continue;
                } else if (type.getKey().equals("id")) {
                    // Ids are not filtered by the defined names; each committed id is declared in
                    // pinned_ids.xml, so it exists for aapt even if nothing defines it.
                    ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                } else if (!names.contains(name)) {
                    continue;
                }
                // hex is the committed value, in the numbering that R.txt will have after
                // swapType; asBuilt is the id aapt must assign in its own numbering, e.g.
                // committed 0x7f010003 is pinned as 0x7f040003.
                String hex = String.format("0x%08x", Long.parseLong(field.getValue()));
                String asBuilt = String.format("0x%08x", swapType((int) Long.parseLong(field.getValue())));
                pub.append("  <public type=\"").append(type.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"").append(asBuilt).append("\"/>\n");
                // The key uses the R field name rather than the res name, because that is how
                // R.txt spells style entries.
                pinned.put(type.getKey() + " " + field.getKey(), hex);
            }
        }
        write(appRes.resolve("values/public.xml"), pub.append("</resources>\n").toString());
        write(appRes.resolve("values/pinned_ids.xml"), ids.append("</resources>\n").toString());

        // aapt: the app's res first, then each library's.
        Path aaptGen = work.resolve("aapt-gen");
        Files.createDirectories(aaptGen);
        Path apk = work.resolve("resources.ap_");
        // -m places R.java under package folders, --auto-add-overlay lets the later -S folders add
        // new resources, and --output-text-symbols writes the R.txt read below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", aaptGen.toString(), "--output-text-symbols", aaptGen.toString(),
                "-F", apk.toString(), "-S", appRes.toString()));
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to the build log; a nonzero exit stops the build before
        // anything reads the apk or R.txt.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The apk is renumbered in place so that Robolectric sees the same type numbers as the
        // committed R.java.
        swapTypesInApk(apk);
        // Every pinned id must come out as committed.
        List<String> symbols = new ArrayList<>();
        for (String line : Files.readAllLines(aaptGen.resolve("R.txt"))) {
            Matcher h = Pattern.compile("0x[0-9a-f]{8}").matcher(line);
            StringBuilder sb = new StringBuilder();
            while (h.find()) h.appendReplacement(sb, String.format("0x%08x", swapType((int) Long.parseLong(h.group().substring(2), 16))));
            h.appendTail(sb);
            symbols.add(sb.toString());
        }
        Map<String, String> values = new HashMap<>();
        Map<String, String> arrays = new HashMap<>();
        for (String line : symbols) {
            String[] parts = line.split(" ", 4);
            // R.txt lines read kind, type, name, value; int lines are keyed by type and name,
            // while int[] lines (styleable arrays) are keyed by name alone.
            if (parts[0].equals("int")) values.put(parts[1] + " " + parts[2], parts[3]);
            else arrays.put(parts[2], parts[3]);
        }
        List<String> wrong = new ArrayList<>();
        pinned.forEach((k, hex) -> {
            String key = k.startsWith("style ") ? "style " + k.substring(6) : k;
            if (!hex.equals(values.get(key))) wrong.add(k + " committed " + hex + " but aapt gave " + values.get(key));
        });
        // All mismatches are reported together, and the build fails if aapt moved any pinned id.
        if (!wrong.isEmpty()) throw new IllegalStateException("pinned ids differ:\n" + String.join("\n", wrong));

        // Library R classes: each with its own symbols, at the app's values.
        Set<String> done = new HashSet<>(Set.of(APP_PACKAGE));
        for (Lib lib : libs) {
            Path rtxt = lib.dir.resolve("R.txt");
            if (lib.pkg == null || !Files.exists(rtxt) || !done.add(lib.pkg)) continue;
            String rel = lib.pkg.replace('.', '/') + "/R.java";
            // Packages whose R.java is committed in the sources are skipped so that the class is
            // not defined twice.
            if (COMMITTED_R.contains(rel)) continue;
            write(gen.resolve(rel), libraryR(lib.pkg, Files.readAllLines(rtxt), values, arrays));
        }

        // The properties file goes into test-classes, where Robolectric looks it up on the class
        // path to find the manifest, the assets and the built resource apk.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        write(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + assets + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * One unpacked main AAR: its folder under work/aar and the package named in its manifest, null
     * when there is none.
     */
    static class Lib { Path dir; String pkg; }

    /**
     * The two type numbers that trade places between aapt's build and the committed ids.
     */
    static final int TYPE_A = 0x01, TYPE_B = 0x04;

    /**
     * Only app ids, with 0x7f in the top byte, are changed; the type byte is cleared with
     * 0xff00ffff and replaced, e.g. 0x7f010005 becomes 0x7f040005 and back, while a framework id
     * such as 0x01010000 is returned unchanged.
     */
    static int swapType(int id) {
        if ((id >>> 24) != 0x7f) return id;
        int t = (id >> 16) & 0xff;
        if (t == TYPE_A) return (id & 0xff00ffff) | (TYPE_B << 16);
        if (t == TYPE_B) return (id & 0xff00ffff) | (TYPE_A << 16);
        return id;
    }

    /** Swaps the type numbers TYPE_A and TYPE_B in resources.arsc and in every compiled XML file. */
    static void swapTypesInApk(Path apk) throws IOException {
        // The rewritten zip goes to a sibling file and replaces the apk only after both zips are
        // closed.
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                // Both formats are little-endian binary chunks; other entries are copied as they
                // are.
                if (e.getName().equals("resources.arsc")) swapInTable(java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN));
                else if (e.getName().endsWith(".xml")) swapInXml(java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN));
                ZipEntry o = new ZipEntry(e.getName());
                o.setMethod(e.getMethod());
                // A STORED entry must carry its size and CRC before putNextEntry, or
                // ZipOutputStream rejects it; deflated entries are measured while being written.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    o.setSize(data.length);
                    o.setCompressedSize(data.length);
                    o.setCrc(crc.getValue());
                }
                out.putNextEntry(o);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Rewrites the 32-bit value at pos in place through swapType, so anything that is not an app
     * id stays as it was.
     */
    static void swapAt(java.nio.ByteBuffer b, int pos) { b.putInt(pos, swapType(b.getInt(pos))); }

    /** A Res_value at pos: references and attribute references carry ids. */
    static void swapValue(java.nio.ByteBuffer b, int pos) {
        // The data type is the fourth byte of a Res_value and its data follows at offset 4; only
        // the four reference kinds listed are renumbered, so plain numbers that happen to look
        // like app ids are left alone.
        int type = b.get(pos + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) swapAt(b, pos + 4);
    }

    static void swapInTable(java.nio.ByteBuffer b) {
        // The table header's own size gives the first chunk and the total size gives the end; each
        // chunk is skipped by its own size, and only package chunks are entered.
        int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0200) swapInPackage(b, pos, size);
            pos += size;
        }
    }

    static void swapInPackage(java.nio.ByteBuffer b, int start, int size) {
        // Entries are scanned from the end of the package header, so the type string pool is
        // reached only through the offset read next.
        int headerSize = b.getShort(start + 2) & 0xffff;
        // Type names are looked up by number - 1 in the type string pool: swap their offsets.
        int pool = start + b.getInt(start + 8 + 4 + 256);
        // The string offsets follow the pool's own header; swapping entries 0 and 3 makes the name
        // that went with type 1 now go with type 4, and the other way round.
        int offsets = pool + (b.getShort(pool + 2) & 0xffff);
        int a = b.getInt(offsets + 4 * (TYPE_A - 1));
        b.putInt(offsets + 4 * (TYPE_A - 1), b.getInt(offsets + 4 * (TYPE_B - 1)));
        b.putInt(offsets + 4 * (TYPE_B - 1), a);
        int pos = start + headerSize;
        while (pos < start + size) {
            int type = b.getShort(pos) & 0xffff, chunkHeader = b.getShort(pos + 2) & 0xffff, chunkSize = b.getInt(pos + 4);
            // Type spec and type chunks both hold the type number in the byte at offset 8, which
            // is switched between the two numbers.
            if (type == 0x0202 || type == 0x0201) {
                int id = b.get(pos + 8) & 0xff;
                if (id == TYPE_A) b.put(pos + 8, (byte) TYPE_B);
                else if (id == TYPE_B) b.put(pos + 8, (byte) TYPE_A);
            }
            if (type == 0x0201) {
                // A type chunk holds its entry count at offset 12 and the start of entry data at
                // offset 16, with one 32-bit offset per entry right after its header.
                int count = b.getInt(pos + 12), entries = pos + b.getInt(pos + 16);
                for (int i = 0; i < count; i++) {
                    int off = b.getInt(pos + chunkHeader + 4 * i);
                    // An offset of -1 marks an entry absent from this configuration, so there is
                    // nothing to rewrite.
                    if (off == -1) continue;
                    int entry = entries + off;
                    int entrySize = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
                    // A map entry (flag bit 0x0001) holds its parent id at offset 8 and its item
                    // count at offset 12; each 12-byte item is an attribute id followed by a
                    // Res_value, and both are renumbered.
                    if ((flags & 0x0001) != 0) {
                        swapAt(b, entry + 8);
                        int n = b.getInt(entry + 12);
                        for (int m = 0; m < n; m++) {
                            int map = entry + entrySize + 12 * m;
                            swapAt(b, map);
                            swapValue(b, map + 4);
                        }
                    } else {
                        // A plain entry has a single Res_value right after its entry header.
                        swapValue(b, entry + entrySize);
                    }
                }
            }
            pos += chunkSize;
        }
    }

    static void swapInXml(java.nio.ByteBuffer b) {
        // Files too short for a chunk header, or not starting with a binary XML chunk, are left
        // unchanged, so plain text XML passes through.
        if (b.limit() < 8 || (b.getShort(0) & 0xffff) != 0x0003) return;
        int pos = b.getShort(2) & 0xffff, end = b.getInt(4);
        while (pos < end) {
            int type = b.getShort(pos) & 0xffff, header = b.getShort(pos + 2) & 0xffff, size = b.getInt(pos + 4);
            if (type == 0x0180) {
                // The resource map chunk is a flat array of attribute ids, one per 4 bytes after
                // its header.
                for (int i = pos + header; i < pos + size; i += 4) swapAt(b, i);
            } else if (type == 0x0102) {
                int ext = pos + header;
                // A start element gives the offset, size and count of its attributes; in each
                // attribute the typed value sits at offset 12, after the namespace, name and raw
                // value.
                int attrStart = b.getShort(ext + 8) & 0xffff, attrSize = b.getShort(ext + 10) & 0xffff;
                int count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) swapValue(b, ext + attrStart + attrSize * i + 12);
            } else if (type == 0x0104) {
                // A CDATA chunk holds a string index and then the typed value that is renumbered
                // here.
                swapValue(b, pos + header + 4);
            }
            pos += size;
        }
    }

    /**
     * Builds a library R class from the library's own R.txt names but with the values aapt gave
     * the app build; names missing from that build are left out, and inner classes come out sorted
     * by type.
     */
    static String libraryR(String pkg, List<String> own, Map<String, String> values, Map<String, String> arrays) {
        Map<String, StringBuilder> byType = new TreeMap<>();
        for (String line : own) {
            String[] parts = line.split(" ", 4);
            // Lines with fewer than four fields are skipped, so blank lines do nothing.
            if (parts.length < 4) continue;
            StringBuilder sb = byType.computeIfAbsent(parts[1], t -> new StringBuilder());
            if (parts[0].equals("int[]")) {
                String v = arrays.get(parts[2]);
                if (v != null) sb.append("    public static int[] ").append(parts[2]).append(" = ").append(v).append(";\n");
            } else {
                String v = values.get(parts[1] + " " + parts[2]);
                if (v != null) sb.append("    public static int ").append(parts[2]).append(" = ").append(v).append(";\n");
            }
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n  private R() {}\n");
        byType.forEach((t, sb) -> out.append("  public static final class ").append(t).append(" {\n    private ")
                .append(t).append("() {}\n").append(sb).append("  }\n"));
        return out.append("}\n").toString();
    }

    static String fixLibraryXml(String s, String folder, Map<String, String> macros, Set<String> frameworkAttrs) {
        // Macro definitions are removed first, then uses are replaced for up to five passes, so a
        // macro whose value names another macro still resolves; unknown names are kept as written.
        s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
        for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            m.appendTail(sb);
            s = sb.toString();
        }
        // Both the self-closing and the empty-body forms of an id tag become a generic id item.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // Only dimensions whose value ends in % are turned into a dimen item; other dimens are
        // left unchanged.
        s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
        // In layouts every @id/ reference becomes @+id/, so aapt creates an id that is only
        // referenced there.
        if (folder.startsWith("layout")) s = s.replaceAll("=\"@id/", "=\"@+id/");
        // Framework attributes aapt's API 29 framework lacks.
        Matcher m = Pattern.compile("<attr\\s([^>]*?)/>").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Matcher n = Pattern.compile("name=\"android:([A-Za-z0-9_]+)\"").matcher(m.group(1));
            // A self-closing attr that names no android: attribute is copied back unchanged.
            if (!n.find()) { m.appendReplacement(sb, Matcher.quoteReplacement(m.group())); continue; }
            String name = n.group(1);
            Matcher f = Pattern.compile("format=\"([^\"]+)\"").matcher(m.group(1));
            // A known framework attribute becomes a bare reference without its format; an unknown
            // one becomes a local attr with android_ in place of the colon, e.g. android:lStar
            // without a format becomes android_lStar with format float.
            String rep = frameworkAttrs.contains(name) ? "<attr name=\"android:" + name + "\"/>"
                    : "<attr name=\"android_" + name + "\" format=\""
                    + (f.find() ? f.group(1) : NEW_ATTR_FORMATS.getOrDefault(name, "reference")) + "\"/>";
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        m.appendTail(sb);
        s = sb.toString();
        // Style items and XML attributes that set an android: attribute the framework lacks are
        // deleted, while known ones are kept as written.
        s = Pattern.compile("<item name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>").matcher(s).replaceAll(r ->
                frameworkAttrs.contains(r.group(1)) ? Matcher.quoteReplacement(r.group()) : "");
        s = Pattern.compile("\\sandroid:([A-Za-z0-9_]+)=\"[^\"]*\"").matcher(s).replaceAll(r ->
                frameworkAttrs.contains(r.group(1)) ? Matcher.quoteReplacement(r.group()) : "");
        return s;
    }

    static Set<String> frameworkAttrs() throws Exception {
        // The framework apk is dumped with aapt, and each android:attr spec line yields one
        // attribute name.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK).redirectErrorStream(true).start();
        Set<String> out = new HashSet<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            Pattern pat = Pattern.compile("spec resource 0x\\w+ android:attr/([A-Za-z0-9_]+):");
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = pat.matcher(line);
                if (m.find()) out.add(m.group(1));
            }
        }
        p.waitFor();
        return out;
    }

    /**
     * Walks the committed R.java line by line, tracking the nearest inner class as the type; only
     * fields declared as plain public static int with a decimal value are read, so int[] fields
     * are skipped.
     */
    static Map<String, Map<String, String>> readCommittedR(Path r) throws IOException {
        Map<String, Map<String, String>> out = new TreeMap<>();
        String type = null;
        for (String line : Files.readAllLines(r)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) { type = c.group(1); continue; }
            Matcher f = Pattern.compile("public static int (\\w+) = (-?\\d+);").matcher(line);
            if (f.find() && type != null) out.computeIfAbsent(type, t -> new TreeMap<>()).put(f.group(1), f.group(2));
        }
        return out;
    }

    /** Names each res folder defines, by type: files by their folder, values by their tags. */
    static Map<String, Set<String>> definedResources(Path res) throws IOException {
        Map<String, Set<String>> out = new HashMap<>();
        if (!Files.isDirectory(res)) return out;
        // The tag group also matches hyphenated tags such as string-array and declare-styleable,
        // and an item takes its type from a type attribute written before or after name.
        Pattern tag = Pattern.compile("<(\\w+-?\\w*)\\s+(?:type=\"(\\w+)\"\\s+)?name=\"([^\"]+)\"(?:\\s+type=\"(\\w+)\")?");
        Pattern newId = Pattern.compile("@\\+id/([A-Za-z0-9_]+)");
        for (Path f : files(res)) {
            String folder = res.relativize(f).getName(0).toString();
            // The type is the folder name up to its first dash, e.g. mipmap-hdpi gives mipmap, and
            // the resource name is the file name up to its first dot, e.g. foo.9.png gives foo.
            String type = folder.split("-")[0];
            String file = f.getFileName().toString();
            if (!type.equals("values")) {
                out.computeIfAbsent(type, t -> new HashSet<>()).add(file.substring(0, file.indexOf('.')));
            }
            if (!file.endsWith(".xml")) continue;
            String text = read(f);
            Matcher n = newId.matcher(text);
            while (n.find()) out.computeIfAbsent("id", t -> new HashSet<>()).add(n.group(1));
            if (!type.equals("values")) continue;
            Matcher m = tag.matcher(text);
            while (m.find()) {
                String t = m.group(1);
                if (t.equals("item")) t = m.group(2) != null ? m.group(2) : m.group(4);
                if (t == null) continue;
                // Every tag ending in -array, such as integer-array, counts as array, matching the
                // R class name.
                if (t.endsWith("-array")) t = "array";
                if (t.equals("declare-styleable")) t = "styleable";
                out.computeIfAbsent(t, x -> new HashSet<>()).add(m.group(3));
            }
        }
        return out;
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Returns null when the manifest is missing or has no package attribute; the caller then
        // writes no R class for that library.
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
        return m.find() ? m.group(1) : null;
    }

    static List<Path> listAars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorting keeps the unpacking order stable, which matters because later jars overwrite
            // classes of the same name.
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    static void unpackJars(Path aar, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // META-INF entries are not copied, so the manifests and signature
                            // files of different jars do not land together in the class folders.
                            if (c.isDirectory() || c.getName().startsWith("META-INF/")) continue;
                            Path out = into.resolve(c.getName());
                            Files.createDirectories(out.getParent());
                            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    static void unzip(Path zipFile, Path into) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(zipFile))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path out = into.resolve(e.getName()).normalize();
                // An entry whose normalized path leaves the target folder, e.g. one named ../x, is
                // skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Only regular files are returned, in sorted order, so loops over resources run in the
            // same order on each build.
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        Files.createDirectories(to);
        // The target is created even when the source folder is missing, so the app res staging
        // step always has a folder to write into.
        if (!Files.isDirectory(from)) return;
        for (Path f : files(from)) {
            Path out = to.resolve(from.relativize(f));
            Files.createDirectories(out.getParent());
            Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts each folder after everything inside it, so each folder is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

    static void write(Path p, String s) throws IOException {
        // Parent folders are created first, so callers can write into new paths such as
        // values/public.xml directly.
        Files.createDirectories(p.getParent());
        Files.writeString(p, s, StandardCharsets.UTF_8);
    }
}
