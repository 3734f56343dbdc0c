// Stand-in for Fabric Loader's FabricLoader (not served here): game dir, config dir and mod entrypoints.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

public final class FabricLoader {
    private static volatile FabricLoader instance;

    private final Path gameDir;
    private final Map<String, List<String>> entrypoints;
    private final ClassLoader gameLoader;
    private final Map<String, Object> created = new HashMap<>();

    private FabricLoader(Path gameDir, Map<String, List<String>> entrypoints, ClassLoader gameLoader) {
        this.gameDir = gameDir;
        this.entrypoints = entrypoints;
        this.gameLoader = gameLoader;
    }

    // Called once by ServerLauncher: entrypoints maps a key to class names, created through gameLoader.
    public static void init(Path gameDir, Map<String, List<String>> entrypoints, ClassLoader gameLoader) {
        if (instance != null) {
            throw new IllegalStateException("FabricLoader is already initialised");
        }
        instance = new FabricLoader(gameDir, entrypoints, gameLoader);
    }

    public static FabricLoader getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FabricLoader is not initialised: start through ServerLauncher");
        }
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    public <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        List<EntrypointContainer<T>> list = new ArrayList<>();
        for (String name : entrypoints.getOrDefault(key, List.of())) {
            list.add(() -> type.cast(entrypoint(key, name)));
        }
        return list;
    }

    // One instance per class, made on first use (reentrant: a constructor may ask for other entrypoints).
    private synchronized Object entrypoint(String key, String name) {
        Object made = created.get(name);
        if (made == null) {
            try {
                // Only a no-argument constructor of the named class is used here, whereas Fabric's
                // default language adapter also accepts "Class::field" and "Class::method" values;
                // such a name fails in Class.forName and ends in the RuntimeException below.
                made = Class.forName(name, true, gameLoader).getDeclaredConstructor().newInstance();
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Entrypoint '" + key + "' " + name + " failed in its constructor", e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not create entrypoint '" + key + "' " + name, e);
            }
            created.put(name, made);
        }
        return made;
    }
}
