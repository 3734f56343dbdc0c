// Stand-in for Minecraft's BuildContexts (the game is not served here): turns a parsed command into its execution step.
package net.minecraft.commands.execution.tasks;

import com.mojang.brigadier.context.ContextChain;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.CommandQueueEntry;
import net.minecraft.commands.execution.EntryAction;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.commands.execution.Frame;
import net.minecraft.commands.execution.UnboundEntryAction;

public class BuildContexts<T extends ExecutionCommandSource<T>> {
    protected final String commandInput;
    private final ContextChain<T> command;

    public BuildContexts(String commandInput, ContextChain<T> command) {
        this.commandInput = commandInput;
        this.command = command;
    }

    // Queues the command itself at the same frame.
    protected void execute(T source, ExecutionContext<T> context, Frame frame) {
        // Minecraft first runs the chain's redirect stages, such as execute as or at; this stub
        // runs only the top context's command with one source.
        context.queueNext(new CommandQueueEntry<>(frame, new ExecuteCommand<>(commandInput, command.getTopContext()).bind(source)));
    }

    @Override
    public String toString() { return commandInput; }

    // A function line: bound to a source when the function runs.
    public static class Unbound<T extends ExecutionCommandSource<T>> extends BuildContexts<T> implements UnboundEntryAction<T> {
        public Unbound(String commandInput, ContextChain<T> command) {
            super(commandInput, command);
        }

        @Override
        public void execute(T source, ExecutionContext<T> context, Frame frame) {
            super.execute(source, context, frame);
        }
    }

    // A command typed or sent by a command block, with its source.
    public static class TopLevel<T extends ExecutionCommandSource<T>> extends BuildContexts<T> implements EntryAction<T> {
        private final T source;

        public TopLevel(String commandInput, ContextChain<T> command, T source) {
            super(commandInput, command);
            this.source = source;
        }

        @Override
        public void execute(ExecutionContext<T> context, Frame frame) {
            execute(source, context, frame);
        }
    }
}
