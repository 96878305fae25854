/*
 * Test helpers for mod folders. They copy the built mod into a temporary folder, rewrite text in
 * the copy's files, and capture what a run prints to standard output. They can also start a copy's
 * own Main in a separate class loader. RulesTest uses them to break a copy in one place, then load
 * or start it and read the refusal it prints.
 */
package pz.viewpointcontainers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

/** Mod folders for the tests: the built one, copies of it, and what starting one prints. */
final class Mods {
    /**
     * Resolved against the working directory, so the tests expect the build to have filled
     * target/mod first.
     */
    static final Path BUILT = Path.of("target/mod");

    private Mods() {}

    static Path copy(Path to) throws IOException {
        try (var paths = Files.walk(BUILT)) {
            // Files.walk lists a folder before its contents, so every directory exists before
            // files are copied into it.
            for (Path path : paths.toList()) {
                Path target = to.resolve(BUILT.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target);
            }
        }
        return to;
    }

    static void edit(Path file, String from, String to) throws IOException {
        // Every occurrence is replaced. If the text is absent, the file stays unchanged and the
        // test that expected a refusal fails.
        Files.writeString(file, Files.readString(file).replace(from, to));
    }

    static String output(Callable<?> run) throws Exception {
        var out = System.out;
        var bytes = new ByteArrayOutputStream();
        // Restored in the finally block, so output after a failing run still reaches the console.
        System.setOut(new PrintStream(bytes, true));
        try {
            run.call();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    /** Starts the mod folder's own copy of the mod classes, beside the hosts, and returns what it printed. */
    static String start(Path mod) throws Exception {
        URL jar = mod.resolve("media/java/client/viewpoint-containers.jar").toUri().toURL();
        try (var loader = new URLClassLoader(new URL[] {jar}, Mods.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Host classes come from the parent and are shared with the test JVM, while pz.
                // classes are defined from the copy's own jar. A pz. class missing from that jar
                // throws rather than falling back to the parent.
                if (!name.startsWith("pz.")) return super.loadClass(name, resolve);
                // Takes the same per-name lock as ClassLoader.loadClass, so two threads cannot
                // define one class twice.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }) {
            var main = loader.loadClass("pz.viewpointcontainers.Main").getMethod("main", String[].class);
            // The cast passes the empty array as the single String[] argument rather than
            // spreading it as varargs.
            return output(() -> main.invoke(null, (Object) new String[0]));
        }
    }
}
