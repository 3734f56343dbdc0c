// Stand-in for Fabric Loader's Knot class loader (not served here): defines game and mod classes, mixins applied.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class GameClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final List<String> prefixes = new ArrayList<>(List.of("net.minecraft.", "com.mojang."));

    GameClassLoader(ClassLoader parent, Collection<String> modRoots) {
        super("game", parent);
        for (String root : modRoots) {
            prefixes.add(root + ".");
        }
    }

    private boolean isGameClass(String name) {
        if (name.startsWith("net.fabricmc.")) {
            return false;
        }
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    // Child-first for game classes: read the plain bytes from the class path, run them through Mixin.
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!isGameClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes;
                try {
                    bytes = LauncherMixinService.readClass(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                bytes = LauncherMixinService.transformer().transformClassBytes(name, name, bytes);
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }
}
