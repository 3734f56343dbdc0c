/*
 * Fabric entry point. It runs each `cmdprof` entrypoint's execute, then loads settings from the
 * config directory, then installs a handler that flags a scoreboard resync whenever the online
 * scoreboard is toggled.
 */
package dev.solrarix.command_profiler;

import dev.solrarix.command_profiler.common.CommandProfilerApi;
import dev.solrarix.command_profiler.common.CommandProfilerExtensions;
import dev.solrarix.command_profiler.common.ProfilerSettings;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * Loads settings once the extension entrypoints have registered their extensions, so the saved
 * values apply to them.
 */
public class CommandProfilerMain implements ModInitializer {

    /**
     * Static flag set to true by the toggle handler below and by the command that starts the
     * online view.
     */
    public static boolean needScoreboardResync = false;

    @Override
    public void onInitialize() {
        for(EntrypointContainer<CommandProfilerApi> e : FabricLoader.getInstance().getEntrypointContainers("cmdprof", CommandProfilerApi.class)) {
            e.getEntrypoint().execute();
        }
        ProfilerSettings.loadConfig(FabricLoader.getInstance().getConfigDir().resolve(ProfilerSettings.DEFAULT_CONFIG_FILE));
        // The handler ignores the enable value; any toggle only sets the resync flag.
        CommandProfilerExtensions.onlineScoreboardToggleHandler = enable -> needScoreboardResync = true;
    }

}
