// Plain stand-in for the Viewpoint renderer's hit boxes of models: it has none of its own here.
package viewpoint.interact;

import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;

public final class PackBoxes {
    private PackBoxes() {}

    public static boolean of(IsoObject object, IsoGridSquare square, float[] output) {
        return false;
    }
}
