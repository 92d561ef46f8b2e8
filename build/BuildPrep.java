// Build step run by exec-maven-plugin in generate-sources (java build/BuildPrep.java <basedir> <builddir>).
// 1. Unzips the classes of every AAR (classes.jar, libs/*.jar) into <builddir>/classes.
// 2. Copies the sources of src/main/java that build/left-out.txt does not name, and stubs/android,
//    into <builddir>/generated-sources/app; src/test/java, stubs/coach and stubs/shadows (Robolectric
//    shadows standing in for device parts) likewise into .../test.
//    A third argument names a file of left-out paths to build all the same (work in progress).
// 3. Makes R and the resources apk with aapt2 (stable ids from build/stable-ids.txt), and an R class
//    for every AAR package from its R.txt with the final ids.
// 4. Writes Robolectric's test_config.properties and the coach stand-in's TLS key and trust stores.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class BuildPrep {
    /**
     * base is the project folder and out the build folder, both made absolute at the start of main
     * and read by every other method. Nothing here works before main has set them.
     */
    static Path base, out;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        out = Paths.get(args[1]).toAbsolutePath();
        // Each list file holds AAR paths joined by the platform path separator. A missing or blank
        // file gives an empty list.
        List<Path> aars = readPaths(out.resolve("aars.txt"));
        List<Path> testAars = readPaths(out.resolve("test-aars.txt"));
        Path classes = out.resolve("classes");
        Files.createDirectories(classes);
        // The LinkedHashSet unpacks an AAR named in both lists only once, in first-seen order.
        Set<Path> all = new LinkedHashSet<>(aars);
        all.addAll(testAars);
        for (Path aar : all) unpackClasses(aar, classes);
        Set<String> extra = new HashSet<>();
        // The third argument is used only when it is non-blank and names an existing file. Each
        // trimmed line is a left-out path to build all the same.
        if (args.length > 2 && !args[2].isBlank() && Files.exists(Paths.get(args[2]))) {
            for (String l : Files.readAllLines(Paths.get(args[2]))) extra.add(l.trim());
        }
        // Classes of sources that changed or left the build must not linger in the output folders.
        if (copySources(extra, out.resolve("generated-sources/app"), List.of(base.resolve("src/main/java"), base.resolve("stubs/android")))) {
            // Each aar-unpacked marker lists the entries taken from one AAR, relative to classes.
            // Keeping those means wipe deletes only what was compiled from project sources.
            Set<String> keep = new HashSet<>();
            try (Stream<Path> s = Files.list(out.resolve("aar-unpacked"))) {
                for (Path m : s.collect(Collectors.toList())) keep.addAll(Files.readAllLines(m));
            }
            wipe(classes, keep);
            // Test classes were compiled against the old app classes, so they are cleared as well.
            wipe(out.resolve("test-classes"), Set.of());
        } else if (copySources(extra, out.resolve("generated-sources/test"), List.of(base.resolve("src/test/java"), base.resolve("stubs/coach"), base.resolve("stubs/shadows")))) {
            // Only test sources changed here, so the app classes stay.
            wipe(out.resolve("test-classes"), Set.of());
        }
        copySources(extra, out.resolve("generated-sources/test"), List.of(base.resolve("src/test/java"), base.resolve("stubs/coach"), base.resolve("stubs/shadows")));
        // Resource linking, the test config and the TLS stores run on every build. frameworkApk,
        // compileAarRes and tls each skip work whose output already exists.
        resources(aars);
        testConfig();
        tls();
    }

    static List<Path> readPaths(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        // Trimming first stops a trailing newline from yielding an empty last path. For example,
        // "a.aar:b.aar" on Unix gives two paths.
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).collect(Collectors.toList());
    }

    static void unpackClasses(Path aar, Path classes) throws IOException {
        // The marker is named after the AAR's file name, and its lines are the unpacked entry
        // names. main later reads these as the keep set for wipe.
        Path marker = out.resolve("aar-unpacked").resolve(aar.getFileName() + ".done2");
        if (Files.exists(marker)) return;
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // Only classes.jar and jars under libs/ are opened. Each is read as a nested zip
                // stream, without extracting the jar to disk.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream in = new ZipInputStream(z.getInputStream(e))) {
                        ZipEntry je;
                        while ((je = in.getNextEntry()) != null) {
                            // Only .class and .kotlin_module entries are kept, so jar resources
                            // and manifests never reach classes.
                            if (je.isDirectory() || !(je.getName().endsWith(".class") || je.getName().endsWith(".kotlin_module"))) continue;
                            Path t = classes.resolve(je.getName());
                            Files.createDirectories(t.getParent());
                            // Files.copy reads only the current entry from the stream.
                            // REPLACE_EXISTING lets a later AAR overwrite a class of the same
                            // name.
                            Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                            names.add(je.getName());
                        }
                    }
                }
            }
        }
        // The marker is written only after every entry is copied. An unpack that throws leaves no
        // marker and is redone next run.
        Files.createDirectories(marker.getParent());
        Files.write(marker, names);
    }

    static void wipe(Path dir, Set<String> keep) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Files are compared by their path relative to dir, the form in which the markers
                // list them.
                if (!keep.contains(dir.relativize(p).toString())) Files.delete(p);
            }
        }
        // Empty package folders left behind would hide resources of the same path (e.g. fonts/).
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order visits a child folder before its parent. The emptiness check then
            // sees earlier deletions, so a chain of folders emptied by the first pass goes in one
            // sweep.
            for (Path p : s.filter(Files::isDirectory).sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                // dir itself is kept even when empty.
                if (!p.equals(dir)) try (Stream<Path> in = Files.list(p)) { if (!in.findAny().isPresent()) Files.delete(p); }
            }
        }
    }

    /** Copies the sources that are built into dest; true when anything there changed. */
    static boolean copySources(Set<String> extra, Path dest, List<Path> roots) throws IOException {
        boolean changed = false;
        // Lines of left-out.txt are paths relative to base. Blank lines and lines starting with #
        // are ignored, and a path named in extra stays in the build.
        Set<String> leftOut = new HashSet<>();
        Path list = base.resolve("build/left-out.txt");
        if (Files.exists(list)) {
            for (String l : Files.readAllLines(list)) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith("#") && !extra.contains(l)) leftOut.add(l);
            }
        }
        Set<Path> wanted = new HashSet<>();
        for (Path root : roots) {
            // A root that does not exist adds nothing.
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // rel has the same form as the left-out lines, for example
                    // src/main/java/a/B.java.
                    String rel = base.relativize(p).toString();
                    if (leftOut.contains(rel)) continue;
                    // The root prefix is dropped, so the files of all roots merge into one tree
                    // under dest.
                    Path t = dest.resolve(root.relativize(p));
                    wanted.add(t);
                    // Files.mismatch returns -1 for identical content. Unchanged files are then
                    // neither rewritten nor counted as a change, which keeps their timestamps.
                    if (Files.exists(t) && Files.mismatch(p, t) == -1) continue;
                    Files.createDirectories(t.getParent());
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                    changed = true;
                }
            }
        }
        // Any file in dest that no root produced this run is removed, whether its source was
        // deleted or newly left out. Each removal counts as a change.
        if (Files.isDirectory(dest)) {
            try (Stream<Path> s = Files.walk(dest)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    if (!wanted.contains(p)) {
                        Files.delete(p);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // stall on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) {
            System.err.println(text);
            // The message holds the exit code in parentheses and only the first three words of the
            // command; the full output was printed just above. resources matches the "(139)" text
            // to decide on a retry.
            throw new IOException("failed (" + rc + "): " + String.join(" ", cmd.subList(0, Math.min(3, cmd.size()))));
        }
    }

    static String aapt2() {
        // The aapt2 system property overrides the tool path; otherwise aapt2 is looked up on PATH.
        return System.getProperty("aapt2", "aapt2");
    }

    /**
     * Group 1 is the macro name and group 2 its body. DOTALL with the lazy .*? lets a body span
     * lines but stop at the first closing tag.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    /** Compiles an AAR's res folder (macros written out to their values) into a flat zip. */
    static Path compileAarRes(Path aar, Path work) throws Exception {
        Path zip = work.resolve(aar.getFileName() + ".res.zip");
        // The cache is keyed by the AAR's file name only. An existing zip is reused without
        // looking at the AAR again.
        if (Files.exists(zip)) return zip;
        // A fresh temp folder under work keeps concurrent runs from sharing an extraction folder.
        Path dir = Files.createTempDirectory(work, aar.getFileName() + ".res");
        Map<String, String> files = new TreeMap<>();
        Map<String, String> macros = new HashMap<>();
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                // Stripping "res/" turns res/values/x.xml into values/x.xml, the layout that aapt2
                // compile --dir expects.
                Path t = dir.resolve(e.getName().substring(4));
                Files.createDirectories(t.getParent());
                try (InputStream in = z.getInputStream(e)) {
                    Files.copy(in, t, StandardCopyOption.REPLACE_EXISTING);
                }
                // Macros are gathered from every XML file before any substitution, so a reference
                // may come before its definition in file order.
                if (e.getName().endsWith(".xml")) {
                    String s = Files.readString(t);
                    Matcher m = MACRO.matcher(s);
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                    files.put(t.toString(), s);
                }
            }
        }
        boolean emptyDir;
        try (Stream<Path> s = Files.list(dir)) { emptyDir = !s.findAny().isPresent(); }
        // An AAR with no res entries yields null, and resources then leaves it out of the link.
        if (files.isEmpty() && emptyDir) {
            deleteTree(dir);
            return null;
        }
        if (!macros.isEmpty()) {
            for (Map.Entry<String, String> f : files.entrySet()) {
                // Definitions are removed first, then @macro/name references are replaced by their
                // bodies. Up to five passes resolve macros that refer to other macros; a ->
                // @macro/b -> text takes two. An unknown name is left as written.
                String s = MACRO.matcher(f.getValue()).replaceAll("");
                for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                    m.appendTail(sb);
                    s = sb.toString();
                }
                // Only files whose text changed are rewritten.
                if (!s.equals(f.getValue())) Files.writeString(Paths.get(f.getKey()), s);
            }
        }
        // aapt2 writes to a temp file that is then moved into place atomically. An interrupted
        // compile therefore never leaves a partial zip that the cache check would reuse.
        Path tmp = Files.createTempFile(work, "res", ".zip");
        run(List.of(aapt2(), "compile", "--dir", dir.toString(), "-o", tmp.toString()));
        Files.move(tmp, zip, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        // The extraction folder is deleted only on success; a failed compile throws and leaves it
        // in work.
        deleteTree(dir);
        return zip;
    }

    static Path frameworkApk() throws IOException {
        Path apk = out.resolve("framework/framework-res.apk");
        // The apk is built once from the framework jar under out/framework.
        if (Files.exists(apk)) return apk;
        try (ZipFile z = new ZipFile(out.resolve("framework/android-all-14.jar").toFile());
             ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(apk))) {
            // Only resources.arsc and the manifest are copied, which is what aapt2 link reads from
            // the -I package.
            for (String n : List.of("resources.arsc", "AndroidManifest.xml")) {
                ZipEntry e = z.getEntry(n);
                zo.putNextEntry(new ZipEntry(n));
                try (InputStream in = z.getInputStream(e)) {
                    in.transferTo(zo);
                }
                zo.closeEntry();
            }
        }
        return apk;
    }

    static void resources(List<Path> aars) throws Exception {
        // The compiled resources of each AAR are kept in a cache shared by all build folders.
        Path work = Paths.get(System.getProperty("user.home"), ".cache", "relay_apk", "aar-res");
        Files.createDirectories(work);
        List<Path> libZips = new ArrayList<>();
        // The pom lists dependents first; aapt2 lets the last -R win, so libraries go in reverse.
        List<Path> order = new ArrayList<>(aars);
        Collections.reverse(order);
        for (Path aar : order) {
            Path z = compileAarRes(aar, work);
            if (z != null) libZips.add(z);
        }
        Path appZip = out.resolve("app.res.zip");
        // The app's own resources are recompiled on every run, with the old zip removed first.
        Files.deleteIfExists(appZip);
        run(List.of(aapt2(), "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appZip.toString()));
        Path gen = out.resolve("generated-sources/r");
        // gen is cleared so that R classes of packages no longer linked do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Path rtxt = out.resolve("R.txt");
        // --auto-add-overlay lets a later -R add resources absent from earlier ones. --stable-ids
        // keeps ids fixed between builds. R.txt gets the final ids that libraryRClasses reads.
        List<String> cmd = new ArrayList<>(List.of(aapt2(), "link", "-I", frameworkApk().toString(),
            "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-o", out.resolve("resources.ap_").toString(), "--java", gen.toString(),
            "--output-text-symbols", rtxt.toString(), "--auto-add-overlay", "--no-version-vectors",
            "--stable-ids", base.resolve("build/stable-ids.txt").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        for (Path z : libZips) {
            cmd.add("-R");
            cmd.add(z.toString());
        }
        // The app's zip goes last, so its resources win over every library's.
        cmd.add("-R");
        cmd.add(appZip.toString());
        try {
            run(cmd);
        } catch (IOException e) {
            // aapt2 link now and then dies with a segmentation fault (exit 139); a second run succeeds.
            if (!e.getMessage().contains("(139)")) throw e;
            // The retry happens once, and only when run's message holds "(139)". Any other
            // failure, or a second crash, propagates.
            run(cmd);
        }
        libraryRClasses(aars, rtxt, gen);
    }

    static void libraryRClasses(List<Path> aars, Path rtxt, Path gen) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String l : Files.readAllLines(rtxt)) {
            // Lines read "type class name value", so "int string title 0x7f0e0001" maps "string
            // title" to "int 0x7f0e0001". The split limit of 4 keeps a styleable array value such
            // as "{ 0x1, 0x2 }" whole.
            String[] p = l.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        // TreeMaps sort packages, classes and fields, so the generated source is the same on every
        // run.
        Map<String, TreeMap<String, TreeMap<String, String>>> byPackage = new TreeMap<>();
        for (Path aar : aars) {
            try (ZipFile z = new ZipFile(aar.toFile())) {
                ZipEntry r = z.getEntry("R.txt");
                ZipEntry m = z.getEntry("AndroidManifest.xml");
                // An AAR with no R.txt, no manifest or no package attribute gets no R class.
                if (r == null || m == null) continue;
                String manifest = new String(z.getInputStream(m).readAllBytes(), StandardCharsets.UTF_8);
                Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (!pm.find()) continue;
                String pkg = pm.group(1);
                // The app's own package is skipped, since aapt2 already wrote its R.
                if (pkg.equals("com.example.relay_apk")) continue;
                // AARs that share a package merge into one R class.
                TreeMap<String, TreeMap<String, String>> types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
                for (String l : new String(z.getInputStream(r).readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    String[] p = l.trim().split(" ", 4);
                    if (p.length < 3) continue;
                    String key = p[1] + " " + p[2];
                    String have = ids.get(key);
                    String value;
                    if (p[0].equals("int[]")) {
                        // The value is the part after the first space of the app's entry, so "int
                        // 0x7f0e0001" gives "0x7f0e0001". A symbol missing from the linked R.txt
                        // becomes "{ }" for arrays or 0 for ints.
                        value = have != null ? have.substring(have.indexOf(' ') + 1) : "{ }";
                        types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], "int[] " + value.replace("{", "{").trim());
                    } else {
                        value = have != null ? have.substring(have.indexOf(' ') + 1) : "0";
                        types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], "int " + value);
                    }
                }
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeMap<String, String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    String v = f.getValue();
                    if (v.startsWith("int[] ")) {
                        sb.append("    public static final int[] ").append(f.getKey()).append(" = ")
                            .append(v.substring(6)).append(";\n");
                    } else {
                        sb.append("    public static final int ").append(f.getKey()).append(" = ")
                            .append(v.substring(4)).append(";\n");
                    }
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            // A package com.a.b is written to gen/com/a/b/R.java.
            Path f = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes the contents of each folder before the folder itself.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    static void testConfig() throws IOException {
        // Robolectric reads this file from the test classpath to find the manifest, the linked
        // resources apk and the package of R.
        Path f = out.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(f.getParent());
        Files.writeString(f, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + out.resolve("resources.ap_") + "\n"
            + "android_custom_package=com.example.relay_apk\n");
    }

    /** Key store for the coach service stand-in and a trust store that trusts it, for the names in stubs/hosts. */
    static void tls() throws Exception {
        Path dir = out.resolve("coach-tls");
        Path server = dir.resolve("server.p12");
        Path trust = dir.resolve("trust.p12");
        // The trust store is the last file written, so its presence means all three keytool steps
        // finished.
        if (Files.exists(trust)) return;
        Files.createDirectories(dir);
        List<String> names = new ArrayList<>();
        // stubs/hosts is in hosts-file form: an address, then names. Every name after the first
        // column becomes a dns: SAN entry, and lines starting with # are skipped.
        for (String l : Files.readAllLines(base.resolve("stubs/hosts"))) {
            String[] p = l.trim().split("\\s+");
            for (int i = 1; i < p.length && !l.trim().startsWith("#"); i++) names.add("dns:" + p[i]);
        }
        // The keytool of the JDK running this step is used, not one found on PATH.
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(List.of(keytool, "-genkeypair", "-alias", "coach", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=coach-backend.example", "-ext", "SAN=" + String.join(",", names), "-validity", "3650",
            "-keystore", server.toString(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit"));
        Path cert = dir.resolve("coach.crt");
        // The certificate is exported from the server store and imported into a separate store.
        // Clients then trust this one key without holding its private half.
        run(List.of(keytool, "-exportcert", "-alias", "coach", "-keystore", server.toString(),
            "-storepass", "changeit", "-file", cert.toString()));
        run(List.of(keytool, "-importcert", "-noprompt", "-alias", "coach", "-file", cert.toString(),
            "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
    }
}
