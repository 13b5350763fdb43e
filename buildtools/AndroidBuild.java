/*
 * Runs the Android resource steps in a fixed order from main. It copies the sources, unpacks the
 * AARs, builds a one-attribute shim and writes app resources whose public.xml pins every id from
 * the committed R classes. It then links everything with aapt into resources.ap_ and trades the
 * type bytes 1 and 2 of 0x7f ids in the linked output: in the R.txt text, in resources.arsc and in
 * each compiled XML of the package. Library R classes are built last from the swapped R.txt, so
 * they carry the same ids as the patched package. The static base and target paths are set once in
 * main and used by every step.
 */
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * The Android part of the Maven build, run as `java buildtools/AndroidBuild.java <basedir>` in generate-sources:
 * copies the sources that are in the build, puts the AARs' classes on the class path, links the app's and the
 * libraries' resources with Debian's aapt into target/resources.ap_ (committed ids pinned), moves type anim to
 * 0x01 as the committed R classes have it, and writes the libraries' R classes.
 */
public class AndroidBuild {
    /**
     * Set in main before any other method runs; target is base/target and holds every output and
     * cache.
     */
    static Path base, target;
    /**
     * Passed to aapt as an include next to the shim, so framework resources are referenced rather
     * than packaged.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is the project base directory; it is made absolute so the paths handed to aapt
        // do not depend on the working directory.
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        copySources();
        List<Path> aars = extractAars();
        Path shim = buildShim();
        Path appRes = prepareAppRes();
        link(shim, appRes, aars);
        // R.txt is swapped in place before writeLibraryR reads it, so the library R classes get
        // the same ids that resources.ap_ has after swapApk.
        Path rtxt = target.resolve("aapt-gen/R.txt");
        Files.writeString(rtxt, swapText(Files.readString(rtxt)));
        swapApk(target.resolve("resources.ap_"));
        writeLibraryR(aars, rtxt);
    }

    // ---- sources ----------------------------------------------------------------------------------------------

    static void copySources() throws IOException {
        // Rebuilds target/app-src as a copy of src/main/java without the entries listed in
        // buildtools/not-yet-built.txt, whose blank lines and lines starting with # are ignored.
        Path src = base.resolve("src/main/java"), out = target.resolve("app-src");
        List<String> notYet = new ArrayList<>();
        for (String line : Files.readAllLines(base.resolve("buildtools/not-yet-built.txt"))) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) notYet.add(line);
        }
        // Deleting first drops files that were removed, or newly listed as not yet built, since
        // the last run.
        deleteTree(out);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                // Separators are normalised to '/' so the list entries match on any platform.
                String rel = src.relativize(p).toString().replace('\\', '/');
                // An entry excludes the exact file, or everything under it as a directory; a
                // trailing slash is optional. For example "com/a" skips "com/a/B.java" but not
                // "com/ab/C.java".
                if (notYet.stream().anyMatch(n -> rel.equals(n) || rel.startsWith(n.endsWith("/") ? n : n + "/"))) continue;
                Path d = out.resolve(rel);
                Files.createDirectories(d.getParent());
                // COPY_ATTRIBUTES keeps the source files' modification times on the copies.
                Files.copy(p, d, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    // ---- AARs: classes onto the class path, resources and R.txt kept ------------------------------------------

    static List<Path> extractAars() throws IOException {
        Path dir = target.resolve("aar-files"), outRoot = target.resolve("aar"), classes = target.resolve("classes");
        List<Path> result = new ArrayList<>();
        if (!Files.isDirectory(dir)) return result;
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : files) {
            // Only a trailing .aar is stripped, so core-1.0.aar gives core-1.0.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = outRoot.resolve(name);
            result.add(out);
            Path stamp = out.resolve(".done");
            // Work is skipped only when both markers exist: .done in the AAR directory and
            // .aar-<name> in classes. A classes directory that was cleaned on its own therefore
            // makes the jars be extracted again.
            if (Files.exists(stamp) && Files.exists(classes.resolve(".aar-" + name))) continue;
            // Removes a partial earlier unpack, so stale files don't mix with the new ones.
            deleteTree(out);
            unzip(Files.readAllBytes(aar), out);
            List<Path> jars = new ArrayList<>();
            if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
            if (Files.isDirectory(out.resolve("libs")))
                try (Stream<Path> s = Files.list(out.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path jar : jars) extractClasses(jar, classes);
            if (Files.isDirectory(out.resolve("res"))) rewriteAarValues(out.resolve("res"));
            Files.createDirectories(classes);
            Files.writeString(classes.resolve(".aar-" + name), "");
            // The stamp is written after everything else, so an AAR whose extraction failed
            // part-way is redone on the next run.
            Files.writeString(stamp, "");
        }
        return result;
    }

    /**
     * Writes every file entry of the in-memory zip below out, replacing existing files;
     * directories come from the entry paths.
     */
    static void unzip(byte[] zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                Path d = out.resolve(e.getName()).normalize();
                // An entry whose normalised path falls outside out, such as one containing ../, is
                // skipped rather than written.
                if (!d.startsWith(out)) continue;
                Files.createDirectories(d.getParent());
                Files.copy(in, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Copies class entries of a jar into the shared classes directory; when jars contain the same
     * name, the one processed later wins.
     */
    static void extractClasses(Path jar, Path classes) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // module-info and META-INF content are left out, except Kotlin .kotlin_module
                // files, which are kept under META-INF.
                if (e.isDirectory() || n.endsWith("module-info.class")) continue;
                if (n.startsWith("META-INF/") && !n.endsWith(".kotlin_module")) continue;
                Path d = classes.resolve(n);
                Files.createDirectories(d.getParent());
                Files.copy(in, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 does not know `<id name="x"/>` in values, written for aapt2. */
    static void rewriteAarValues(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only .xml files directly inside a values* directory are read. A file is written back
            // only when the replacement changed it, e.g. <id name="x"/> becomes <item type="id"
            // name="x"/>.
            for (Path p : (Iterable<Path>) s.filter(f -> f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml"))::iterator) {
                String x = Files.readString(p), y = x.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                if (!x.equals(y)) Files.writeString(p, y);
            }
        }
    }

    // ---- the shim that gives framework-res (API 29) the attr lStar that androidx.core's resources use ---------

    static Path buildShim() throws Exception {
        // Builds, once, a small package named android that declares only attr lStar with the fixed
        // id 0x01010647. An existing apk is reused as is, so a change to the XML below takes
        // effect only after target/shim is removed.
        Path dir = target.resolve("shim"), apk = dir.resolve("android-shim.apk");
        if (Files.exists(apk)) return apk;
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        Files.writeString(dir.resolve("res/values/attrs.xml"), "<resources><attr name=\"lStar\" format=\"float\"/></resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), "<resources><public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/></resources>\n");
        // -x asks aapt for non-application resource ids, so the declared 0x01 id fits.
        run("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(), "-F", apk.toString());
        return apk;
    }

    // ---- the app's resources with every committed R field pinned -----------------------------------------------

    static final Pattern FIELD = Pattern.compile("public\\s+static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
    /**
     * FIELD matches one int field of an R class, final or not, in decimal or hex; CLASS matches
     * the nested class that gives the field's type. An int[] field does not match FIELD.
     */
    static final Pattern CLASS = Pattern.compile("public\\s+static\\s+final\\s+class\\s+(\\w+)");
    /**
     * Matches the opening tag of a value in values XML; group 2 is the raw attribute text that
     * attrs splits.
     */
    static final Pattern VALUE = Pattern.compile("<(string|color|style|dimen|item|bool|integer|array|string-array|integer-array|plurals|attr|drawable)\\b([^>]*)>");
    /**
     * Only double-quoted attributes are read.
     */
    static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    static Path prepareAppRes() throws IOException {
        // Copies src/main/res to target/app-res, records every resource that exists and reads each
        // int field of the two committed R classes. It then writes values/public.xml pinning each
        // field's id, and throws, listing all of them, if any field has no resource.
        Path src = base.resolve("src/main/res"), out = target.resolve("app-res");
        deleteTree(out);
        Map<String, String> defined = new HashMap<>(); // "type/field form" -> resource name
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path d = out.resolve(src.relativize(p).toString());
                Files.createDirectories(d.getParent());
                Files.copy(p, d);
                // The type is the directory name before the first '-': drawable-xhdpi gives
                // drawable and values-zh gives values.
                String dir = p.getParent().getFileName().toString(), type = dir.split("-")[0];
                if (type.equals("values")) {
                    Matcher m = VALUE.matcher(Files.readString(p));
                    while (m.find()) {
                        Map<String, String> a = attrs(m.group(2));
                        String t = m.group(1);
                        // For <item> the type comes from its type attribute, and an item without
                        // one is not recorded; string-array and integer-array map to array.
                        if (t.equals("item")) t = a.get("type");
                        else if (t.endsWith("-array")) t = "array";
                        // Dots become underscores to match R field names: style Theme.App is keyed
                        // style/Theme_App, while the value keeps Theme.App for public.xml.
                        if (t != null && a.containsKey("name")) defined.put(t + "/" + a.get("name").replace('.', '_'), a.get("name"));
                    }
                } else {
                    String n = p.getFileName().toString();
                    // The name stops at the first dot, so icon.9.png and icon.png both give icon.
                    n = n.substring(0, n.indexOf('.') < 0 ? n.length() : n.indexOf('.'));
                    defined.put(type + "/" + n, n);
                }
            }
        }
        // A TreeMap keeps public.xml in the same sorted order on every run; a field present in
        // both R files keeps the value from the later file.
        Map<String, Integer> fields = new TreeMap<>();
        for (String r : new String[]{"src/main/java/com/hc/intelli_easy/R.java", "src/main/java/com/zalneto/qhsdr/R.java"}) {
            String type = null;
            for (String line : Files.readAllLines(base.resolve(r))) {
                Matcher c = CLASS.matcher(line), f = FIELD.matcher(line);
                // Fields before any class line are ignored. Long.decode followed by a cast keeps
                // the 32-bit pattern of hex values above 0x7fffffff, which Integer.decode would
                // reject.
                if (c.find()) type = c.group(1);
                else if (f.find() && type != null) fields.put(type + "/" + f.group(1), (int) Long.decode(f.group(2)).longValue());
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, Integer> e : fields.entrySet()) {
            String type = e.getKey().split("/")[0], name = defined.get(e.getKey());
            // Missing fields are gathered so a single failure names all of them.
            if (name == null) { missing.add(e.getKey()); continue; }
            // Only the type byte changes: a committed anim id 0x7f010004 is pinned as 0x7f020004,
            // keeping its entry index.
            int id = e.getValue();
            if (type.equals("anim")) id = (id & 0xff00ffff) | 0x00020000; // aapt v1 needs attr first; swapped back after linking
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, id));
        }
        if (!missing.isEmpty()) throw new IllegalStateException("R fields without a resource in src/main/res: " + missing);
        pub.append("</resources>\n");
        Files.createDirectories(out.resolve("values"));
        // Written after the copy, so it replaces any values/public.xml that came from
        // src/main/res.
        Files.writeString(out.resolve("values/public.xml"), pub);
        return out;
    }

    /**
     * Maps attribute names to values from a tag's attribute text; a repeated name keeps its last
     * value.
     */
    static Map<String, String> attrs(String s) {
        Map<String, String> a = new HashMap<>();
        Matcher m = ATTR.matcher(s);
        while (m.find()) a.put(m.group(1), m.group(2));
        return a;
    }

    static void link(Path shim, Path appRes, List<Path> aars) throws Exception {
        // Runs a single aapt package over the app resources and each AAR's non-empty res
        // directory. It writes R.java and R.txt into target/aapt-gen and the linked package to
        // target/resources.ap_.
        Path gen = target.resolve("aapt-gen");
        deleteTree(gen);
        Files.createDirectories(gen);
        // --auto-add-overlay lets the AAR -S directories add resources the app lacks, and
        // --non-constant-id writes ids as non-final fields. The -I packages supply lStar and the
        // framework resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", shim.toString(), "-I", FRAMEWORK,
                "-S", appRes.toString()));
        for (Path aar : aars) {
            Path res = aar.resolve("res");
            // A res directory with no entries is left out of the command.
            if (Files.isDirectory(res)) try (Stream<Path> s = Files.list(res)) { if (s.findAny().isPresent()) { cmd.add("-S"); cmd.add(res.toString()); } }
        }
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", gen.toString()));
        // Assets are packaged only when src/main/assets exists.
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(List.of("-F", target.resolve("resources.ap_").toString()));
        run(cmd.toArray(new String[0]));
    }

    // ---- moving type anim from 0x02 to 0x01 (and attr from 0x01 to 0x02) ---------------------------------------

    static int swapId(int id) {
        // Only ids of package 0x7f change, and only type bytes 1 and 2, which trade places:
        // 0x7f010003 gives 0x7f020003 and back. Applying it twice returns the input, and
        // 0x01010647 is returned unchanged.
        if ((id >>> 24) == 0x7f) {
            int t = (id >> 16) & 0xff;
            if (t == 1) return (id & 0xff00ffff) | 0x00020000;
            if (t == 2) return (id & 0xff00ffff) | 0x00010000;
        }
        return id;
    }

    static String swapText(String s) {
        // Makes the same trade on text: every literal 0x7f01xxxx or 0x7f02xxxx, including those
        // inside {...} arrays in R.txt, has its type digit flipped. Ids written with uppercase X
        // or F are left alone.
        Matcher m = Pattern.compile("0x7f0([12])([0-9a-fA-F]{4})").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, "0x7f0" + (m.group(1).equals("1") ? "2" : "1") + m.group(2));
        m.appendTail(sb);
        return sb.toString();
    }

    static void swapApk(Path apk) throws IOException {
        // Rewrites every entry into a sibling .tmp file and moves it over the original only at the
        // end, so a failure part-way leaves resources.ap_ as aapt wrote it.
        Path tmp = apk.resolveSibling("resources.ap_.tmp");
        try (ZipFile zip = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                byte[] b;
                try (InputStream in = zip.getInputStream(e)) { b = in.readAllBytes(); }
                ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                // resources.arsc is patched in place and its array returned. An .xml entry counts
                // as compiled XML only when its first 16-bit value is 0x0003, the binary XML chunk
                // type, so text XML passes through untouched.
                if (e.getName().equals("resources.arsc")) b = swapArsc(bb);
                else if (e.getName().endsWith(".xml") && b.length > 8 && bb.getShort(0) == 0x0003) swapXml(bb);
                // The new entry copies only the name; deflated entries are recompressed with the
                // stream's default method.
                ZipEntry n = new ZipEntry(e.getName());
                // ZipOutputStream needs the size, compressed size and CRC before a STORED entry is
                // written, so they are computed from the patched bytes.
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(b);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(b.length);
                    n.setCompressedSize(b.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(b);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * v points at an 8-byte Res_value: byte 3 is the data type and the 4 bytes at v+4 are the
     * data. Only types 1, 2, 7 and 8, the reference and attribute kinds and their dynamic forms,
     * hold resource ids, so only those are swapped.
     */
    static void swapValue(ByteBuffer b, int v) {
        int type = b.get(v + 3) & 0xff;
        if (type == 1 || type == 2 || type == 7 || type == 8) b.putInt(v + 4, swapId(b.getInt(v + 4)));
    }

    /**
     * Flips a one-byte type id between 1 and 2 (3 - 1 = 2, 3 - 2 = 1); other ids stay.
     */
    static void swapTypeId(ByteBuffer b, int at) {
        int t = b.get(at) & 0xff;
        if (t == 1 || t == 2) b.put(at, (byte) (3 - t));
    }

    static byte[] swapArsc(ByteBuffer b) {
        // Walks the top-level chunks of the resource table, starting after its header and stepping
        // by each chunk's size field, and swaps every package chunk (type 0x0200).
        int size = b.getInt(4);
        for (int pos = b.getShort(2) & 0xffff; pos < size; pos += b.getInt(pos + 4))
            if ((b.getShort(pos) & 0xffff) == 0x0200) swapPackage(b, pos);
        return b.array();
    }

    static void swapPackage(ByteBuffer b, int p) {
        // p is a package chunk: hs is its header size and end its end offset.
        int hs = b.getShort(p + 2) & 0xffff, end = p + b.getInt(p + 4);
        // The type string pool's offset follows the 4-byte id and 256-byte name fields; offs
        // points to its string offset array, just past the pool header.
        int pool = p + b.getInt(p + 8 + 4 + 256), offs = pool + (b.getShort(pool + 2) & 0xffff);
        // Type id n uses type string n-1, so swapping the first two offsets keeps each type's name
        // with it when ids 1 and 2 trade.
        int o0 = b.getInt(offs), o1 = b.getInt(offs + 4);
        b.putInt(offs, o1);
        b.putInt(offs + 4, o0);
        List<int[]> prefix = new ArrayList<>(), tail = new ArrayList<>();
        TreeMap<Integer, List<int[]>> groups = new TreeMap<>();
        List<int[]> current = null;
        // A spec chunk (0x0202) starts a group keyed by its new type id, and a type chunk (0x0201)
        // joins the group of the spec before it, so a spec must precede it. Other chunks are kept
        // before all groups if they come before the first spec, and after all groups otherwise.
        for (int c = p + hs; c < end; c += b.getInt(c + 4)) {
            int type = b.getShort(c) & 0xffff, len = b.getInt(c + 4);
            if (type == 0x0202) {
                swapTypeId(b, c + 8);
                current = new ArrayList<>();
                groups.put(b.get(c + 8) & 0xff, current);
                current.add(new int[]{c, len});
            } else if (type == 0x0201) {
                swapTypeId(b, c + 8);
                swapTypeEntries(b, c);
                current.add(new int[]{c, len});
            } else (current == null ? prefix : tail).add(new int[]{c, len});
        }
        // Chunks are copied back from a snapshot in prefix order, then groups by ascending type
        // id, then tail order, so the group now holding id 1 comes before id 2. The total length
        // is unchanged, so offsets outside this package still hold.
        byte[] copy = Arrays.copyOfRange(b.array(), p + hs, end);
        int w = p + hs;
        List<int[]> order = new ArrayList<>(prefix);
        groups.values().forEach(order::addAll);
        order.addAll(tail);
        for (int[] c : order) {
            System.arraycopy(copy, c[0] - p - hs, b.array(), w, c[1]);
            w += c[1];
        }
    }

    static void swapTypeEntries(ByteBuffer b, int c) {
        // c is a type chunk. After its header comes one 4-byte offset per entry, relative to
        // start, with -1 marking an absent entry.
        int hs = b.getShort(c + 2) & 0xffff, count = b.getInt(c + 12), start = c + b.getInt(c + 16);
        for (int i = 0; i < count; i++) {
            int off = b.getInt(c + hs + 4 * i);
            if (off == -1) continue;
            int e = start + off, esize = b.getShort(e) & 0xffff, flags = b.getShort(e + 2) & 0xffff;
            // Flag bit 1 marks a map entry: the parent reference at e+8 and each 12-byte map
            // item's name id and value are swapped. A plain entry has a single value right after
            // its entry header.
            if ((flags & 1) != 0) {
                b.putInt(e + 8, swapId(b.getInt(e + 8)));
                int n = b.getInt(e + 12);
                for (int k = 0, m = e + esize; k < n; k++, m += 12) {
                    b.putInt(m, swapId(b.getInt(m)));
                    swapValue(b, m + 4);
                }
            } else swapValue(b, e + esize);
        }
    }

    static void swapXml(ByteBuffer b) {
        // Walks the chunks of a compiled XML file. The resource map (0x0180) is an array of
        // attribute ids, each swapped; a start-element chunk (0x0102) has its attributes' typed
        // values swapped; a CDATA chunk (0x0104) has its single typed value swapped.
        int size = b.getInt(4);
        for (int c = b.getShort(2) & 0xffff; c < size; c += b.getInt(c + 4)) {
            int type = b.getShort(c) & 0xffff, hs = b.getShort(c + 2) & 0xffff, len = b.getInt(c + 4);
            if (type == 0x0180) {
                for (int i = c + hs; i < c + len; i += 4) b.putInt(i, swapId(b.getInt(i)));
            } else if (type == 0x0102) {
                // The attribute extension gives where the attributes start, their size and their
                // count. Each typed value lies 12 bytes into an attribute, after its namespace,
                // name and raw value fields.
                int ext = c + hs, start = b.getShort(ext + 8) & 0xffff, asize = b.getShort(ext + 10) & 0xffff, n = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < n; i++) swapValue(b, ext + start + i * asize + 12);
            } else if (type == 0x0104) swapValue(b, c + hs + 4);
        }
    }

    // ---- R classes of the libraries' packages, with the linked (swapped) ids ----------------------------------

    static void writeLibraryR(List<Path> aars, Path appRtxt) throws IOException {
        // Builds one R class per library package, holding only the fields that the app's swapped
        // R.txt also has and using that file's values, plus a fixed set for com.hc.unit_webview.
        Map<String, String> linked = new HashMap<>();
        for (String line : Files.readAllLines(appRtxt)) {
            // R.txt lines read as kind, type, name, value, e.g. "int anim fade 0x7f010000" or
            // "int[] styleable X { 0x7f020001 }"; linked maps "anim fade" to the whole line.
            String[] f = line.split(" ", 4);
            if (f.length == 4) linked.put(f[1] + " " + f[2], line);
        }
        Map<String, TreeMap<String, TreeSet<String>>> byPackage = new TreeMap<>();
        for (Path aar : aars) {
            Path rtxt = aar.resolve("R.txt"), manifest = aar.resolve("AndroidManifest.xml");
            // An AAR is skipped if its R.txt is missing or empty, if it has no manifest, or if the
            // manifest has no package attribute.
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(manifest)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (!m.find()) continue;
            // AARs declaring the same package share one class.
            TreeMap<String, TreeSet<String>> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] f = line.split(" ", 4);
                // Library fields missing from the app's R.txt are dropped, and values come from
                // the app's line, never from the library's own R.txt.
                if (f.length == 4 && linked.containsKey(f[1] + " " + f[2])) types.computeIfAbsent(f[1], k -> new TreeSet<>()).add(linked.get(f[1] + " " + f[2]));
            }
        }
        // The module com.hc.unit_webview reads its resources (in src/main/res) through its own R, like a library.
        TreeMap<String, TreeSet<String>> module = byPackage.computeIfAbsent("com.hc.unit_webview", k -> new TreeMap<>());
        // requireNonNull fails with the missing key, such as "id webview", if the app's R.txt
        // lacks one of these.
        for (String s : List.of("layout activity_unify_webview", "id webview", "id place_layout", "string net_error_tip",
                "string net_error_timeout_tip", "string service_error", "string location_permission_toast")) {
            module.computeIfAbsent(s.split(" ")[0], k -> new TreeSet<>()).add(Objects.requireNonNull(linked.get(s), s));
        }
        Path out = target.resolve("generated-sources/lib-r");
        // The whole output tree is rebuilt, so packages that no longer apply disappear.
        deleteTree(out);
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> pkg : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> t : pkg.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String line : t.getValue()) {
                    String[] f = line.split(" ", 4);
                    // Fields are non-final, like those from --non-constant-id; an int[] line's
                    // value "{ ... }" becomes new int[]{ ... }.
                    sb.append("    public static ").append(f[0]).append(' ').append(f[2]).append(" = ")
                      .append(f[0].equals("int[]") ? "new int[]" + f[3] : f[3]).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            Path file = out.resolve(pkg.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb);
        }
    }

    // ---- helpers -----------------------------------------------------------------------------------------------

    static void run(String... cmd) throws Exception {
        // stderr is merged into stdout and all of it is read before waitFor, so a full pipe cannot
        // stall the tool.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // Blank lines and lines containing "entry count inconsistent" are not printed; only the
        // exit code decides failure.
        String shown = Arrays.stream(out.split("\n")).filter(l -> !l.contains("entry count inconsistent") && !l.isBlank())
                .collect(Collectors.joining("\n"));
        if (!shown.isEmpty()) System.out.println(shown);
        if (rc != 0) throw new IllegalStateException(cmd[0] + " " + cmd[1] + " failed with exit code " + rc);
    }

    static void deleteTree(Path p) throws IOException {
        // Does nothing if p is absent. Reverse path order lists each directory after its contents,
        // so every directory is empty when it is deleted.
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) Files.delete(f);
        }
    }
}
