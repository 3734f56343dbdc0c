// Stand-in for Minecraft's CustomCommandExecutor (the game is not served here): a command that queues work in the running context.
package net.minecraft.commands.execution;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface CustomCommandExecutor<T> extends Command<T> {
    void run(T source, CommandContext<T> ctx, ExecutionContext<T> context, Frame frame) throws CommandSyntaxException;

    // Only ExecuteCommand runs these, through the method above.
    @Override
    default int run(CommandContext<T> context) {
        throw new UnsupportedOperationException("Needs an execution context");
    }
}
