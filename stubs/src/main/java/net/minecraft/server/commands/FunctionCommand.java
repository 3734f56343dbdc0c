// Stand-in for Minecraft's FunctionCommand (the game is not served here): "function <id or #tag> [arguments]" queues the calls.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.FunctionInstantiationException;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.item.FunctionArgument;
import net.minecraft.commands.execution.CommandQueueEntry;
import net.minecraft.commands.execution.CustomCommandExecutor;
import net.minecraft.commands.execution.tasks.CallFunction;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.commands.functions.InstantiatedFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.ServerFunctionManager;

public class FunctionCommand {
    // Tag ids ("#ns:t") and function ids that start with what was typed.
    public static final SuggestionProvider<CommandSourceStack> SUGGEST_FUNCTION = (context, builder) -> {
        ServerFunctionManager functions = context.getSource().getServer().getFunctions();
        for (Identifier tag : functions.getTagNames()) {
            if (("#" + tag).startsWith(builder.getRemaining())) {
                builder.suggest("#" + tag);
            }
        }
        for (Identifier id : functions.getFunctionNames()) {
            if (id.toString().startsWith(builder.getRemaining())) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    };

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only inline compound arguments are registered, while Minecraft also takes them "with" a
        // block, entity or storage.
        dispatcher.register(Commands.literal("function").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("name", FunctionArgument.functions()).suggests(SUGGEST_FUNCTION)
                        .executes(run(false))
                        .then(Commands.argument("arguments", CompoundTagArgument.compoundTag()).executes(run(true)))));
    }

    // Instantiates each function and queues its call at the command's own frame.
    private static CustomCommandExecutor<CommandSourceStack> run(boolean withArguments) {
        return (source, ctx, context, frame) -> {
            CompoundTag arguments = withArguments ? CompoundTagArgument.getCompoundTag(ctx, "arguments") : null;
            Pair<Identifier, Either<CommandFunction<CommandSourceStack>, Collection<CommandFunction<CommandSourceStack>>>> target =
                    FunctionArgument.getFunctionOrTag(ctx, "name");
            Collection<CommandFunction<CommandSourceStack>> functions = target.getSecond().map(List::of, tag -> tag);
            int queued = 0;
            for (CommandFunction<CommandSourceStack> function : functions) {
                try {
                    InstantiatedFunction<CommandSourceStack> instantiated = function.instantiate(arguments, source.dispatcher());
                    context.queueNext(new CommandQueueEntry<>(frame, new CallFunction<>(instantiated, source.callback(), false).bind(source)));
                    queued++;
                } catch (FunctionInstantiationException e) {
                    source.sendFailure(e.messageComponent());
                }
            }
            if (queued == 0) {
                return;
            }
            String message = target.getSecond().left().isPresent() ? "Running function " + target.getFirst()
                    : "Running " + queued + " functions from tag #" + target.getFirst();
            // The message is fixed English text, where Minecraft sends a translatable message.
            source.sendSuccess(() -> Component.literal(message), true);
        };
    }
}
