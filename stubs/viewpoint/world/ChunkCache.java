// Plain stand-in for the Viewpoint renderer's cache of meshed chunks.
package viewpoint.world;

import viewpoint.core.Frame;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;

public final class ChunkCache {
    private ChunkCache() {}

    public static void update(Frame frame, IsoCell cell, int monthHour) {}

    public static void clear() {}

    /** Models are drawn on squares of loaded chunks. */
    public static boolean packsOn(IsoGridSquare square) {
        return square.getChunk() != null && square.getChunk().loaded;
    }
}
