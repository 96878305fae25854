// Plain stand-in for the Viewpoint renderer's gathering of a chunk's objects: it draws none itself.
package viewpoint.world;

import zombie.iso.IsoObject;
import zombie.iso.sprite.IsoSprite;

public final class PackGather {
    private PackGather() {}

    public static void begin(Recipe recipe, boolean near) {}

    public static void end() {}

    /** True when the object was drawn as a model; here it always keeps its sprite. */
    public static boolean object(IsoObject object, IsoSprite sprite, float vox, float voy,
            float voz, int worldZ) {
        return false;
    }
}
