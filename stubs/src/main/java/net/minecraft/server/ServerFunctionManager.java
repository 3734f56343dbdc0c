// Stand-in for Minecraft's ServerFunctionManager (the game is not served here): runs the load and tick tags and functions.
package net.minecraft.server;

import dev.solrarix.command_profiler.common.extensions.BenchmarkStateHolderExtension;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.FunctionInstantiationException;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.commands.functions.InstantiatedFunction;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerFunctionManager implements BenchmarkStateHolderExtension {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerFunctionManager.class);
    public static final Identifier TICK_FUNCTION_TAG = Identifier.parse("minecraft:tick");
    public static final Identifier LOAD_FUNCTION_TAG = Identifier.parse("minecraft:load");
    private final MinecraftServer server;
    private ServerFunctionLibrary library;
    private boolean postReload = true;

    public ServerFunctionManager(MinecraftServer server, ServerFunctionLibrary library) {
        this.server = server;
        postReload(library);
    }

    /**
     * Runs on every call with no tick rate check, while Minecraft skips the load and tick
     * functions when the game is frozen.
     */
    public void tick() {
        if (postReload) {
            postReload = false;
            executeTagFunctions(library.getTag(LOAD_FUNCTION_TAG), LOAD_FUNCTION_TAG);
        }
        executeTagFunctions(library.getTag(TICK_FUNCTION_TAG), TICK_FUNCTION_TAG);
    }

    private void executeTagFunctions(Collection<CommandFunction<CommandSourceStack>> functions, Identifier tag) {
        CommandSourceStack source = getGameLoopSender();
        for (CommandFunction<CommandSourceStack> function : functions) {
            try {
                InstantiatedFunction<CommandSourceStack> instantiated = function.instantiate(null, source.dispatcher());
                Commands.executeCommandInContext(source, c -> ExecutionContext.queueInitialFunctionCall(c, instantiated, source, CommandResultCallback.EMPTY));
            } catch (FunctionInstantiationException e) {
                LOGGER.warn("Failed to instantiate function {}: {}", function.id(), e.getMessage());
            } catch (RuntimeException e) {
                LOGGER.warn("Failed to execute function {}", function.id(), e);
            }
        }
    }

    public void postReload(ServerFunctionLibrary library) {
        this.library = library;
        this.postReload = true;
    }

    public CommandSourceStack getGameLoopSender() { return server.createCommandSourceStack().withPermission(Commands.LEVEL_GAMEMASTERS).withSuppressedOutput(); }

    public Optional<CommandFunction<CommandSourceStack>> get(Identifier id) { return library.getFunction(id); }

    public Collection<CommandFunction<CommandSourceStack>> getTag(Identifier id) { return library.getTag(id); }

    public Iterable<Identifier> getFunctionNames() { return library.getFunctions().keySet(); }

    public Set<Identifier> getTagNames() { return library.getAvailableTags(); }
}
