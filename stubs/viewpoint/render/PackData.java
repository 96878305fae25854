// Plain stand-in for the Viewpoint renderer's loaded model data: mesh and atlas pixel levels.
package viewpoint.render;

public class PackData {
    private final float[] vertices;
    private final int[] indices;
    private final int artWidth, artHeight, width, height;
    private final byte[][] levels;

    public PackData(float[] vertices, int[] indices, int artWidth, int artHeight,
            int width, int height, byte[][] levels) {
        this.vertices = vertices;
        this.indices = indices;
        this.artWidth = artWidth;
        this.artHeight = artHeight;
        this.width = width;
        this.height = height;
        this.levels = levels;
    }

    public float[] vertices() { return vertices; }
    public int[] indices() { return indices; }
    public int artWidth() { return artWidth; }
    public int artHeight() { return artHeight; }
    public int width() { return width; }
    public int height() { return height; }
    public byte[][] levels() { return levels; }

    /** The bytes that uploading it moves: the mesh and every pixel level. */
    public long bytes() {
        long bytes = 4L * vertices.length + 4L * indices.length;
        for (byte[] level : levels) bytes += level.length;
        return bytes;
    }
}
