// Stand-in for the Viewpoint renderer's OBJ reader: positions (v) and faces (f), fans triangulated.
package viewpoint.packs;

import java.util.ArrayList;
import java.util.List;

final class ObjReader {
    record Mesh(float[] vertices, int[] indices) {}

    private ObjReader() {}

    static Mesh parse(List<String> lines) {
        List<Float> vertices = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (String line : lines) {
            String[] parts = line.strip().split("\\s+");
            if (parts[0].equals("v")) {
                for (int i = 1; i <= 3; i++) vertices.add(Float.parseFloat(parts[i]));
            } else if (parts[0].equals("f")) {
                int[] face = new int[parts.length - 1];
                for (int i = 0; i < face.length; i++) {
                    int index = Integer.parseInt(parts[i + 1].split("/")[0]);
                    // OBJ counts from 1, or from the end when negative.
                    face[i] = index > 0 ? index - 1 : vertices.size() / 3 + index;
                }
                for (int i = 2; i < face.length; i++) indices.addAll(List.of(face[0], face[i - 1], face[i]));
            }
        }
        float[] v = new float[vertices.size()];
        for (int i = 0; i < v.length; i++) v[i] = vertices.get(i);
        return new Mesh(v, indices.stream().mapToInt(Integer::intValue).toArray());
    }
}
