// Stand-in for Minecraft's ExecuteCommand (the game is not served here): runs one parsed command.
package net.minecraft.commands.execution.tasks;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.CustomCommandExecutor;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.commands.execution.Frame;
import net.minecraft.commands.execution.UnboundEntryAction;

public class ExecuteCommand<T extends ExecutionCommandSource<T>> implements UnboundEntryAction<T> {
    private final String commandInput;
    private final CommandContext<T> executionContext;

    public ExecuteCommand(String commandInput, CommandContext<T> executionContext) {
        this.commandInput = commandInput;
        this.executionContext = executionContext;
    }

    @Override
    public void execute(T source, ExecutionContext<T> context, Frame frame) {
        context.incrementCost();
        // Only the top context's own command runs. No redirect or modifier of the chain, such as
        // execute as, is applied, whereas Minecraft runs the whole chain through ContextChain.
        Command<T> command = executionContext.getCommand();
        try {
            if (command instanceof CustomCommandExecutor<T> custom) {
                custom.run(source, executionContext.copyFor(source), context, frame);
            } else {
                source.callback().onResult(true, command.run(executionContext.copyFor(source)));
            }
        } catch (CommandSyntaxException e) {
            source.handleError(e, false);
            source.callback().onResult(false, 0);
        }
    }
}
