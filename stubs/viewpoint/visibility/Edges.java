// Plain stand-in for the Viewpoint renderer's visibility edges: every sprite owns as an object.
package viewpoint.visibility;

import zombie.iso.sprite.IsoSprite;

public final class Edges {
    public static final int OBJECT = 1;

    private Edges() {}

    public static int ownerKind(IsoSprite sprite) { return OBJECT; }
}
