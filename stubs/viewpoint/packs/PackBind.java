// Plain stand-in for the Viewpoint renderer's model placement bound to one pack key.
package viewpoint.packs;

import viewpoint.render.PackModel;

public class PackBind {
    public PackModel model;
    public float x, y, z, scale = 1f, cos = 1f, sin = 0f;

    public PackBind(PackModel model) { this.model = model; }
}
