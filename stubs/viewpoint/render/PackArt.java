// Plain stand-in for the Viewpoint renderer's atlas: one slot a put, until it is freed.
package viewpoint.render;

import java.util.HashSet;
import java.util.Set;

public final class PackArt {
    private static final Set<Integer> slots = new HashSet<>();
    private static int next;

    private PackArt() {}

    public static boolean put(PackModel model, PackData data, long itemId) {
        model.slot(++next, data);
        slots.add(next);
        return true;
    }

    public static void free(PackModel model) { slots.remove(model.artPage()); }

    /** The slots in use. */
    public static int slots() { return slots.size(); }
}
