// Plain stand-in for the Viewpoint renderer's world mesher: no object stands raised.
package viewpoint.world;

import zombie.iso.IsoObject;

public final class WorldMesher {
    private WorldMesher() {}

    public static float rise(IsoObject object) { return 0f; }
}
