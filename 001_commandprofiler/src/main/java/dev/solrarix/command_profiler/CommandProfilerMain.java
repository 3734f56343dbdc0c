package dev.solrarix.command_profiler;

import dev.solrarix.command_profiler.common.CommandProfilerApi;
import dev.solrarix.command_profiler.common.CommandProfilerExtensions;
import dev.solrarix.command_profiler.common.ProfilerSettings;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;

/**
 * Loads settings in the constructor, before onInitialize, so extension entrypoints already see the
 * saved config.
 */
public class CommandProfilerMain implements ModInitializer {

    public static boolean needScoreboardResync = false;

    public CommandProfilerMain() {
        ProfilerSettings.loadConfig(FabricLoader.getInstance().getConfigDir().resolve("command_profiler.json"));
    }

    @Override
    public void onInitialize() {
        // Runs every "cmdprof" API entrypoint from other mods, so they can register extensions.
        for(EntrypointContainer<CommandProfilerApi> e : FabricLoader.getInstance().getEntrypointContainers("cmdprof", CommandProfilerApi.class)) {
            CommandProfilerApi api = e.getEntrypoint();
            api.execute();
        }
        // Toggling the online scoreboard only sets a flag; the resync happens elsewhere.
        CommandProfilerExtensions.onlineScoreboardToggleHandler = enable -> needScoreboardResync = true;
    }

}
