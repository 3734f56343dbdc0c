// Stand-in for Minecraft's Commands (the game is not served here): the dispatcher with the vanilla commands, and command entry.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.ContextChain;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.FunctionCommand;
import net.minecraft.server.commands.ReloadCommand;
import net.minecraft.server.commands.SayCommand;
import net.minecraft.server.commands.ScoreboardCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.StopCommand;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    // The context commands are running in right now (the server is single-threaded).
    private static @Nullable ExecutionContext<CommandSourceStack> currentContext;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only these six commands are registered. Minecraft's constructor registers the full vanilla
     * set and takes the command selection and build context as arguments.
     */
    public Commands() {
        FunctionCommand.register(dispatcher);
        SayCommand.register(dispatcher);
        ReloadCommand.register(dispatcher);
        StopCommand.register(dispatcher);
        ScoreboardCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static Predicate<CommandSourceStack> hasPermission(int level) { return source -> source.hasPermission(level); }

    // Parses and runs one command line (a leading "/" is dropped) as its own top-level execution.
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            ContextChain<CommandSourceStack> chain = finishParsing(dispatcher.parse(input, source), input, source);
            if (chain != null) {
                executeCommandInContext(source, c -> ExecutionContext.queueInitialCommandExecution(c, input, chain, source, CommandResultCallback.EMPTY));
            }
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", input, e);
            source.sendFailure(Component.literal("Command failed: " + e.getMessage()));
        }
    }

    public static @Nullable ContextChain<CommandSourceStack> finishParsing(ParseResults<CommandSourceStack> parse, String command,
            CommandSourceStack source) {
        try {
            return validateParseResults(parse);
        } catch (CommandSyntaxException e) {
            source.handleError(e, false);
            return null;
        }
    }

    public static <S> ContextChain<S> validateParseResults(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw new CommandSyntaxException(reader.getCursor() == 0 ? UNKNOWN : "Incorrect argument for command",
                    reader.getString(), reader.getCursor());
        }
        return ContextChain.tryFlatten(parse.getContext().build())
                .orElseThrow(() -> new CommandSyntaxException(UNKNOWN, reader.getString(), reader.getCursor()));
    }

    // Hands the running context to the action, or makes one, hands it over and runs its queue.
    public static void executeCommandInContext(CommandSourceStack source, Consumer<ExecutionContext<CommandSourceStack>> action) {
        if (currentContext != null) {
            action.accept(currentContext);
            return;
        }
        // The limit is a fixed 65536. Minecraft reads it from the maxCommandChainLength game rule
        // and also gives the context a fork limit and a profiler.
        ExecutionContext<CommandSourceStack> context = new ExecutionContext<>(65536);
        currentContext = context;
        try {
            action.accept(context);
            context.runCommandQueue();
        } finally {
            currentContext = null;
        }
    }
}
