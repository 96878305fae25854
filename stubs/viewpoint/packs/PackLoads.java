// Plain stand-in for the Viewpoint renderer's model loading.
package viewpoint.packs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import viewpoint.render.PackData;
import viewpoint.render.PackModel;

public final class PackLoads {
    private PackLoads() {}

    /** Reads the model's mesh, and the image its material's map_Kd names as RGBA pixels. */
    public static PackData load(File obj) throws IOException {
        List<String> lines = Files.readAllLines(obj.toPath());
        ObjReader.Mesh mesh = ObjReader.parse(lines);
        Path folder = obj.toPath().getParent();
        Path material = folder.resolve(value(lines, "mtllib"));
        BufferedImage image = ImageIO.read(
                folder.resolve(value(Files.readAllLines(material), "map_Kd")).toFile());
        int width = image.getWidth(), height = image.getHeight();
        byte[] pixels = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            int argb = image.getRGB(i % width, i / width);
            pixels[4 * i] = (byte) (argb >> 16);
            pixels[4 * i + 1] = (byte) (argb >> 8);
            pixels[4 * i + 2] = (byte) argb;
            pixels[4 * i + 3] = (byte) (argb >>> 24);
        }
        return new PackData(mesh.vertices(), mesh.indices(), width, height, width, height,
                new byte[][] {pixels});
    }

    private static String value(List<String> lines, String keyword) throws IOException {
        for (String line : lines) {
            if (line.startsWith(keyword + " ")) return line.substring(keyword.length()).strip();
        }
        throw new IOException("No " + keyword);
    }

    public static boolean want(PackModel model, long now) { return model.state() == 3; }
}
