/*
 * Lowers the byte count reported for uploads of the shared atlas pixels, but only when both render
 * class files match fixed SHA-256 digests and only between begin and end on the same thread. Each
 * such upload is charged its vertex and index size, at least 1 MiB and at most its actual size.
 * This discount holds until the fourth such upload or until 2 ms into the window. After that, each
 * upload is charged at least 4 MiB.
 */
package pz.viewpointcontainers;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import viewpoint.render.PackData;

/** Upload byte accounting, active only for verified Viewpoint classes. */
public final class UploadBudget {
    static final boolean COMPATIBLE =
            matches("PackModels", "4c125c612447d9d544757fa1e96e199798e9e9e02fdc1ef1cf981f2d771c30a9")
                    && matches("PackData", "03a0b5d81242e76b77611c9ead73791800ccd3c337ed9bc163142b9b7b1c33fc");

    static final long LIMIT = 4L << 20;
    static final long MIN_CHARGE = 1L << 20;
    static final long SOFT_NS = 2_000_000L;

    /**
     * Any read or digest error counts as a mismatch and prints the same notice.
     */
    private static boolean matches(String name, String sha256) {
        try (InputStream stream = UploadBudget.class.getResourceAsStream(
                "/viewpoint/render/" + name + ".class")) {
            if (stream != null && HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256")
                            .digest(stream.readAllBytes())).equals(sha256)) {
                return true;
            }
        } catch (Exception ignored) {
        }
        System.out.println("[PVS] Upload accounting keeps native behavior: "
                + "unverified Viewpoint " + name);
        return false;
    }

    static final class State {
        boolean active;
        long start;
        int discounted;
    }

    private static final ThreadLocal<State> current =
            ThreadLocal.withInitial(State::new);

    public static void begin() {
        State state = current.get();
        state.active = true;
        state.start = System.nanoTime();
        state.discounted = 0;
    }

    public static void end() { current.get().active = false; }

    /**
     * With before 1, nanos 500000, actual 10000000 and residual 40000: max(1048576, 40000) is
     * 1048576, which is below actual, so 1048576 is charged. With before 4, the same call returns
     * 10000000.
     */
    static long charge(long actual, long residual, int before, long nanos) {
        if (before >= 4 || nanos >= SOFT_NS) {
            return Math.max(actual, LIMIT);
        }
        return Math.min(actual, Math.max(MIN_CHARGE, residual));
    }

    public static long bytes(PackData data, long actual) {
        State state = current.get();
        if (!COMPATIBLE || !state.active || !SharedAtlas.residentPixels(data)) {
            return actual;
        }

        // Four bytes for each vertex float and each index int.
        long residual = 4L * data.vertices().length + 4L * data.indices().length;
        // The counter is incremented before the call, so the fourth discounted upload in a window
        // already gets the full charge.
        return charge(actual, residual, ++state.discounted,
                System.nanoTime() - state.start);
    }
}
