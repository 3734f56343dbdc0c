// Stand-in for Fabric Loader's server launcher (not served here): applies mod mixins with the real Mixin, then starts the game.
package net.fabricmc.loader.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class ServerLauncher {
    private static final String GAME_MAIN = "net.minecraft.server.Main";

    public static void main(String[] args) throws Throwable {
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath().normalize();
        ClassLoader parent = ServerLauncher.class.getClassLoader();

        // 1. Every fabric.mod.json on the class path: entrypoints, mixin configs, package roots.
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        Map<String, String> configMods = new LinkedHashMap<>(); // mixin config -> mod id
        Set<String> modRoots = new LinkedHashSet<>();
        for (URL url : Collections.list(parent.getResources("fabric.mod.json"))) {
            JsonObject mod = readJson(url.openStream(), url.toString());
            String modId = mod.get("id").getAsString();
            JsonObject points = mod.has("entrypoints") ? mod.getAsJsonObject("entrypoints") : new JsonObject();
            for (Map.Entry<String, JsonElement> key : points.entrySet()) {
                for (JsonElement point : key.getValue().getAsJsonArray()) {
                    // The object form may also name an "adapter", which Fabric uses to create the
                    // value; this stub ignores that key, so the class is always created through
                    // its constructor.
                    String name = point.isJsonObject() ? point.getAsJsonObject().get("value").getAsString() : point.getAsString();
                    entrypoints.computeIfAbsent(key.getKey(), k -> new ArrayList<>()).add(name);
                    modRoots.add(root(name.substring(0, Math.max(name.lastIndexOf('.'), 0))));
                }
            }
            if (mod.has("mixins")) {
                for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                    // Fabric skips a config whose object form sets "environment" to "client" when
                    // running a dedicated server; this stub reads only "config", so every listed
                    // config is added.
                    String config = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                    modRoots.add(root(readJson(parent.getResourceAsStream(config), config).get("package").getAsString()));
                    configMods.put(config, modId);
                }
            }
        }

        // 2. The game class loader.
        GameClassLoader loader = new GameClassLoader(parent, modRoots);
        LauncherMixinService.gameLoader = loader;

        // 3. Mixin, in this order; without the DEFAULT phase nothing is applied.
        if (System.getProperty("mixin.service") == null) {
            System.setProperty("mixin.service", LauncherMixinService.class.getName());
        }
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.SERVER); // else UNKNOWN: "server" mixins skipped
        for (String config : configMods.keySet()) {
            Mixins.addConfiguration(config);
        }
        Mixins.registerErrorHandlerClass(LauncherMixinService.FailOnError.class.getName());
        List<Config> added = new ArrayList<>(Mixins.getConfigs()); // the first transform empties this set
        for (Config config : added) {
            config.getConfig().decorate(FabricUtil.KEY_MOD_ID, configMods.get(config.getName()));
        }
        MixinExtrasBootstrap.init();
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        Thread.currentThread().setContextClassLoader(loader);

        // Apply every mixin now (load, no init) so a broken one fails the start, not a later command.
        Class.forName(GAME_MAIN, false, loader); // the first transform prepares the configs' targets
        for (Config config : added) {
            for (String target : config.getConfig().getTargets()) {
                try {
                    Class.forName(target.replace('/', '.'), false, loader);
                } catch (Throwable t) {
                    throw new IllegalStateException("Mixin config " + config.getName() + " failed on " + target, t);
                }
            }
        }

        // 4. "main" entrypoints, as Fabric: constructor, then onInitialize.
        FabricLoader.init(gameDir, entrypoints, loader);
        // Fabric's dedicated server also runs the "server" entrypoints after "main"; this stub
        // runs only "main", so classes listed under "server" are never created.
        for (EntrypointContainer<ModInitializer> c : FabricLoader.getInstance().getEntrypointContainers("main", ModInitializer.class)) {
            c.getEntrypoint().onInitialize();
        }

        // 5. The dedicated server.
        Method main = Class.forName(GAME_MAIN, true, loader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) new String[] {gameDir.toString()});
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    // Package "dev.solrarix.x" -> "dev.solrarix": the mod's classes under it are defined by the game loader.
    private static String root(String pkg) {
        String[] parts = pkg.split("\\.");
        return parts.length > 1 ? parts[0] + "." + parts[1] : parts[0];
    }

    private static JsonObject readJson(InputStream in, String what) throws IOException {
        if (in == null) {
            throw new IllegalStateException(what + " is not on the class path");
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IllegalStateException("Bad JSON in " + what, e);
        }
    }
}
