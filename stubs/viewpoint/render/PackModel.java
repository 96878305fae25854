// Plain stand-in for the Viewpoint renderer's model of one obj file and its atlas slot.
package viewpoint.render;

import java.io.File;

public class PackModel {
    public final File obj;
    private int artPage, artX, artY, artW, artH, artWidth, artHeight;
    int state;
    float[] bounds;

    public PackModel(File obj) { this.obj = obj; }

    /** 3 once loaded, 4 once failed. */
    public int state() { return state; }

    /** Min x, y, z at 0..2 and max at 3..5. */
    public float[] bounds() { return bounds; }

    int artPage() { return artPage; }

    void slot(int page, PackData data) {
        artPage = page;
        artX = artY = 0;
        artW = data.width();
        artH = data.height();
        artWidth = data.artWidth();
        artHeight = data.artHeight();
    }
}
