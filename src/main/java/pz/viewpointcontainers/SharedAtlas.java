/*
 * Lets several owned pack files share one atlas. The first owned load's pixel levels are kept and
 * handed to later loads of the same size. The first owned upload's seven placement fields are
 * copied into later models so they skip their own put. initialize must run first, since owns stays
 * false until the private fields and parser methods are resolved and the owned paths are recorded.
 * A per-thread flag links reuse to the put exit hook, a per-thread parsed result links the load
 * enter and exit hooks, and members counts sharing models so only the last free goes through.
 */
package pz.viewpointcontainers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import viewpoint.render.PackData;
import viewpoint.render.PackModel;

/** Borrows Viewpoint's resident atlas through its private lifecycle fields. */
public final class SharedAtlas {
    private static final String[] NAMES = {
            "artPage", "artX", "artY", "artW", "artH",
            "artWidth", "artHeight"};
    private static final Field[] fields = new Field[NAMES.length];

    /**
     * Holds normalized absolute paths together with their File forms, so owns can match by File
     * equality before normalizing again.
     */
    private static final Set<Path> owned = new HashSet<>();
    private static final Set<File> ownedFiles = new HashSet<>();
    /**
     * Keyed by identity, so each model instance counts once; emptying it releases the allocation.
     */
    private static final IdentityHashMap<PackModel, Boolean> members = new IdentityHashMap<>();
    /**
     * Holds the values of the seven fields in NAMES order from the first owned upload; it is null
     * before that and after the last member frees.
     */
    private static int[] allocation;
    /**
     * Pixel levels of the first owned load, with the four dimensions below; a later load must
     * match all four to share them.
     */
    private static byte[][] pixels;
    private static int width, height, artWidth, artHeight;
    private static boolean ready;
    /**
     * Set by reuse and read by the put exit hook on the same thread.
     */
    private static final ThreadLocal<Boolean> reused =
            ThreadLocal.withInitial(() -> false);

    private static Method parse, vertices, indices;
    /**
     * Carries a mesh parsed on load entry to load exit on the same thread.
     */
    private static final ThreadLocal<PackData> parsed = new ThreadLocal<>();

    private SharedAtlas() { }

    public static void initialize(Set<Path> files)
            throws ReflectiveOperationException {
        for (int i = 0; i < fields.length; i++) {
            // Throws if any of the named private fields is absent, leaving ready false so nothing
            // is shared.
            fields[i] = PackModel.class.getDeclaredField(NAMES[i]);
            fields[i].setAccessible(true);
        }
        // parse takes a list of text lines; vertices and indices are looked up on whatever type it
        // returns.
        Class<?> reader = Class.forName("viewpoint.packs.ObjReader");
        parse = reader.getDeclaredMethod("parse", List.class);
        parse.setAccessible(true);
        Class<?> data = parse.getReturnType();
        vertices = data.getDeclaredMethod("vertices");
        vertices.setAccessible(true);
        indices = data.getDeclaredMethod("indices");
        indices.setAccessible(true);
        owned.clear();
        ownedFiles.clear();
        for (Path file : files) {
            Path normalized = file.toAbsolutePath().normalize();
            owned.add(normalized);
            ownedFiles.add(normalized.toFile());
        }
        ready = true;
    }

    private static boolean owns(File file) {
        return ready && file != null && (ownedFiles.contains(file)
                || owned.contains(file.toPath().toAbsolutePath().normalize()));
    }

    public static boolean reuse(PackModel model, PackData data) {
        // Cleared first so a flag left by an earlier put on this thread cannot force this put's
        // result.
        reused.set(false);
        if (!owns(model.obj) || allocation == null) return false;
        // Compares allocation indices 3 to 6 with the data's width, height, artWidth and
        // artHeight; any mismatch falls back to a normal put.
        if (data.width() != allocation[3] || data.height() != allocation[4]
                || data.artWidth() != allocation[5]
                || data.artHeight() != allocation[6]) return false;
        try {
            for (int i = 0; i < fields.length; i++) {
                fields[i].setInt(model, allocation[i]);
            }
            members.put(model, Boolean.TRUE);
            reused.set(true);
            return true;
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("PVS atlas field access changed", exception);
        }
    }

    public static boolean reused() { return reused.get(); }

    /** True only for the byte arrays captured by this atlas owner. */
    public static boolean residentPixels(PackData data) {
        return allocation != null && data.levels() == pixels
                && data.width() == allocation[3] && data.height() == allocation[4]
                && data.artWidth() == allocation[5] && data.artHeight() == allocation[6];
    }

    public static void uploaded(PackModel model, boolean upload) {
        // Reused models and failed uploads are not captured; only the first real upload of an
        // owned model sets the allocation.
        if (!upload || !owns(model.obj) || reused.get()) return;
        if (allocation != null) {
            // Keep the allocation of the first upload.
            return;
        }
        try {
            allocation = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                allocation[i] = fields[i].getInt(model);
            }
            members.put(model, Boolean.TRUE);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static boolean deferFree(PackModel model) {
        // A model that never joined returns false and is freed normally. With two members, the
        // first free returns true and is skipped; the second empties the set, drops the allocation
        // and lets free run.
        if (members.remove(model) == null) return false;
        if (!members.isEmpty()) return true;

        // The last member is gone; let the original free run.
        allocation = null;
        return false;
    }

    public static synchronized boolean loadWithCachedAtlas(File file) {
        // Cleared so a result left by an earlier call is never returned for this file.
        parsed.remove();
        // Only the mesh is parsed; the cached atlas pixels are reused.
        if (pixels == null || !owns(file)) return false;
        try {
            Object mesh = parse.invoke(null, Files.readString(file.toPath())
                    .lines().toList());
            float[] vertexData = (float[]) vertices.invoke(mesh);
            int[] indexData = (int[]) indices.invoke(mesh);
            // A mesh with no indices falls back to the ordinary load, as does any exception from
            // reading or parsing.
            if (indexData.length == 0) return false;
            parsed.set(new PackData(
                    vertexData, indexData, artWidth, artHeight,
                    width, height, pixels));
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static PackData loaded(File file, PackData data) {
        // Removed after reading so the next load on this thread starts empty.
        PackData fast = parsed.get();
        parsed.remove();
        return fast != null ? fast : deduplicate(file, data);
    }

    public static synchronized PackData deduplicate(File file, PackData data) {
        if (data == null || !owns(file)) return data;
        // The first owned load with data defines the shared pixels and dimensions, so it always
        // passes the check below.
        if (pixels == null) {
            pixels = data.levels();
            width = data.width();
            height = data.height();
            artWidth = data.artWidth();
            artHeight = data.artHeight();
        }
        if (data.width() != width || data.height() != height
                || data.artWidth() != artWidth
                || data.artHeight() != artHeight) {
            // Data with different dimensions keeps its own pixels.
            return data;
        }
        // Share the first captured atlas pixel levels.
        return new PackData(data.vertices(), data.indices(), artWidth,
                artHeight, width, height, pixels);
    }
}
