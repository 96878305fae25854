// Plain stand-in for the Viewpoint renderer's frame: where the camera is, in tiles and levels.
package viewpoint.core;

public class Frame {
    public float camX, camY, camZ;
}
