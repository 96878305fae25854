// Plain stand-in for the Viewpoint renderer's model upload.
package viewpoint.render;

public final class PackModels {
    private PackModels() {}

    /** Puts the model's art into the atlas and marks it loaded; returns the bytes counted. */
    public static long upload(PackModel model, PackData data) {
        if (!PackArt.put(model, data, 0L)) {
            model.state = 4;
            return 0L;
        }
        long bytes = data.bytes();
        float[] v = data.vertices();
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < v.length; i++) {
            bounds[i % 3] = Math.min(bounds[i % 3], v[i]);
            bounds[i % 3 + 3] = Math.max(bounds[i % 3 + 3], v[i]);
        }
        model.bounds = bounds;
        model.state = 3;
        return bytes;
    }
}
