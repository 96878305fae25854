// Plain stand-in for the Viewpoint renderer's loaded model packs and their binds.
package viewpoint.packs;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import viewpoint.render.PackModel;

public final class ModelPacks {
    private static final Map<String, PackBind> binds = new HashMap<>();
    private static int generation;

    private ModelPacks() {}

    public static int generation() { return generation; }

    public static PackBind bind(String key) { return binds.get(key); }

    /**
     * Loads a pack folder: each bind.key=obj entry of its package.properties binds the key to the
     * one model of that obj file, at 0,0,0 with scale 1 and no rotation. Returns the new binds.
     */
    public static Map<String, PackBind> load(Path folder) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(folder.resolve("package.properties"))) {
            properties.load(reader);
        }
        Map<Path, PackModel> models = new HashMap<>();
        Map<String, PackBind> loaded = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (!key.startsWith("bind.")) continue;
            Path obj = folder.resolve(properties.getProperty(key)).toAbsolutePath().normalize();
            loaded.put(key.substring(5), new PackBind(
                    models.computeIfAbsent(obj, path -> new PackModel(path.toFile()))));
        }
        binds.putAll(loaded);
        generation++;
        return loaded;
    }
}
