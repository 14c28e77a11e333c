/*
 * Prepares an Android build on the plain JVM from two path lists of AARs, where an AAR absent from
 * the compile list counts as test-only. Each AAR is unpacked under target/aars, and the class
 * files of its jars are flattened into classes or test-classes. Compile AARs also contribute
 * resource folders and manifest packages, which one aapt run merges with the app's own res into
 * resources.ap_ and R.java sources. The path of resources.ap_ is then written to a properties file
 * under test-classes. The stamp file, the reuse of existing folders, the size-and-time check in
 * unzip and the byte comparison in copyChanged let repeated runs skip unchanged work.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/** Build step: unpacks the AARs Maven resolved, puts their jars on the class path and runs aapt. */
public class AndroidPrep {
    /**
     * Project root from the first argument; aapt resolves the app manifest and res folder against
     * it, so main sets it before anything else.
     */
    static Path base;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        // Both files hold AAR paths joined by the platform path separator.
        List<String> compile = list(target.resolve("aars-compile.txt"));
        List<String> all = list(target.resolve("aars-test.txt"));
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // folders are named by index: unpack afresh when the list changes
        Path aars = target.resolve("aars");
        Path stamp = aars.resolve("list.txt");
        byte[] listed = String.join("\n", all).getBytes("UTF-8");
        // A missing stamp or any difference in the joined list wipes every unpacked folder, not
        // just the changed ones.
        if (!Files.isRegularFile(stamp) || !Arrays.equals(listed, Files.readAllBytes(stamp))) {
            delete(aars);
        }
        int i = 0;
        for (String aar : all) {
            boolean test = !compile.contains(aar);
            // For example, the third AAR named core.aar unpacks to aars/2-core.aar; a folder that
            // already exists is reused without checking its contents.
            Path dir = aars.resolve(i++ + "-" + Paths.get(aar).getFileName());
            if (!Files.isDirectory(dir)) {
                unzip(Paths.get(aar), dir, null);
            }
            Path classes = target.resolve(test ? "test-classes" : "classes");
            List<Path> jars = new ArrayList<>();
            jars.add(dir.resolve("classes.jar"));
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                    for (Path p : ds) {
                        jars.add(p);
                    }
                }
            }
            for (Path jar : jars) {
                if (Files.isRegularFile(jar)) {
                    unzip(jar, classes, ".class");
                }
            }
            // Test-only AARs stop here, so their resources and packages never reach aapt.
            if (test) {
                continue;
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt add their package; a manifest whose package
            // attribute the regex does not find adds nothing.
            if (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0) {
                String manifest = new String(Files.readAllBytes(dir.resolve("AndroidManifest.xml")), "UTF-8");
                Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(manifest);
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        // Written only after the loop, so a run that throws earlier leaves the previous stamp in
        // place.
        Files.write(stamp, listed);
        aapt(target, resDirs, packages);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, ("android_resource_apk=" + target.resolve("resources.ap_") + "\n").getBytes("UTF-8"));
    }

    static List<String> list(Path file) throws IOException {
        String s = new String(Files.readAllBytes(file), "UTF-8").trim();
        List<String> out = new ArrayList<>();
        // Empty pieces, such as those from an empty file, are dropped, so an empty file gives an
        // empty list.
        for (String p : s.split(File.pathSeparator)) {
            if (!p.isEmpty()) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Children go before their folder, and a path that does not exist is simply skipped.
     */
    static void delete(Path p) throws IOException {
        if (Files.isDirectory(p)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
                for (Path f : ds) {
                    delete(f);
                }
            }
        }
        Files.deleteIfExists(p);
    }

    /** Unzips entries (only those ending in suffix, if given); files already there with the same size are kept. */
    static void unzip(Path zip, Path to, String suffix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.isDirectory() || (suffix != null && !e.getName().endsWith(suffix))) {
                    continue;
                }
                // Entries that normalise to a path outside the target folder, such as ../x, are
                // skipped, as are files whose size and modification time both match the entry.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to) || (Files.isRegularFile(out) && Files.size(out) == e.getSize()
                        && Files.getLastModifiedTime(out).equals(e.getLastModifiedTime()))) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // The stream is positioned at the current entry, so only that entry's bytes are
                // copied.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                // keep the archive's time so the compiler does not see a changed class path
                Files.setLastModifiedTime(out, e.getLastModifiedTime());
            }
        }
    }

    static void aapt(Path target, List<String> resDirs, List<String> packages) throws Exception {
        Path tmp = target.resolve("r-tmp");
        Files.createDirectories(tmp);
        // -m creates package folders under -J, and --auto-add-overlay lets later -S folders add
        // resources that the app's res lacks rather than only override them.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        // Colon-joined, for example a.b:c.d, so aapt writes an R.java for each listed package as
        // well.
        if (!packages.isEmpty()) {
            cmd.add("--extra-packages");
            cmd.add(String.join(":", packages));
        }
        cmd.addAll(Arrays.asList("-J", tmp.toString(), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit aborts the build with the full command in the message; aapt's own output
        // already went to the console through inheritIO.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + cmd);
        }
        copyChanged(tmp, target.resolve("generated-sources/r"));
    }

    /** Copies R.java files only when changed, so javac does not rebuild everything. */
    static void copyChanged(Path from, Path to) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(from)) {
            for (Path f : ds) {
                Path out = to.resolve(f.getFileName().toString());
                if (Files.isDirectory(f)) {
                    copyChanged(f, out);
                    continue;
                }
                byte[] b = Files.readAllBytes(f);
                // Byte-identical files are left untouched so their timestamps stay old; the target
                // folder is created only when a file is actually written.
                if (!Files.isRegularFile(out) || !Arrays.equals(b, Files.readAllBytes(out))) {
                    Files.createDirectories(to);
                    Files.write(out, b);
                }
            }
        }
    }
}
