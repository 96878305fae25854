// Plain stand-in for Project Zomboid's map square.
package zombie.iso;

import zombie.iso.areas.IsoRoom;

public class IsoGridSquare {
    private final int x, y, z;
    private final IsoRoom room;
    private final IsoChunk chunk;
    /** The render levels asked to be meshed again, or 0. */
    public long invalidated;

    public IsoGridSquare(int x, int y, int z, IsoRoom room, IsoChunk chunk) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.room = room;
        this.chunk = chunk;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public IsoRoom getRoom() { return room; }
    public IsoChunk getChunk() { return chunk; }
    public void invalidateRenderChunkLevel(long levels) { invalidated |= levels; }
}
