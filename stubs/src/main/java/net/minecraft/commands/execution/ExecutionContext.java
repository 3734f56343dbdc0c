// Stand-in for Minecraft's ExecutionContext (the game is not served here): runs the command queue.
package net.minecraft.commands.execution;

import com.mojang.brigadier.context.ContextChain;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.tasks.BuildContexts;
import net.minecraft.commands.execution.tasks.CallFunction;
import net.minecraft.commands.functions.InstantiatedFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionContext<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutionContext.class);
    public final int commandLimit;
    public int commandQuota;
    private int currentFrameDepth;
    private final Deque<CommandQueueEntry<T>> commandQueue = new ArrayDeque<>();
    // What the running entry queued; goes to the front of the queue once it is done.
    private final List<CommandQueueEntry<T>> newTopCommands = new ArrayList<>();

    /**
     * Only the command limit is taken. Minecraft's constructor also takes a fork limit and a
     * profiler.
     */
    public ExecutionContext(int commandLimit) {
        this.commandLimit = commandLimit;
        this.commandQuota = commandLimit;
    }

    public static <T extends ExecutionCommandSource<T>> void queueInitialFunctionCall(ExecutionContext<T> context,
            InstantiatedFunction<T> function, T source, CommandResultCallback callback) {
        context.queueInitial(callback, new CallFunction<>(function, callback, false).bind(source));
    }

    public static <T extends ExecutionCommandSource<T>> void queueInitialCommandExecution(ExecutionContext<T> context,
            String commandInput, ContextChain<T> chain, T source, CommandResultCallback callback) {
        context.queueInitial(callback, new BuildContexts.TopLevel<>(commandInput, chain, source));
    }

    private void queueInitial(CommandResultCallback callback, EntryAction<T> action) {
        queueNext(new CommandQueueEntry<>(new Frame(0, callback, frameControlForDepth(0)), action));
    }

    public Frame.FrameControl frameControlForDepth(int depth) {
        return () -> {
            newTopCommands.removeIf(e -> e.frame().depth() >= depth);
            while (!commandQueue.isEmpty() && commandQueue.peekFirst().frame().depth() >= depth) {
                commandQueue.removeFirst();
            }
        };
    }

    public void queueNext(CommandQueueEntry<T> entry) { newTopCommands.add(entry); }

    public void incrementCost() { commandQuota--; }

    private void pushNewCommands() {
        for (int i = newTopCommands.size() - 1; i >= 0; i--) {
            commandQueue.addFirst(newTopCommands.get(i));
        }
        newTopCommands.clear();
    }

    // Runs entries front first; what an entry queues runs right after it, in queued order.
    public void runCommandQueue() {
        pushNewCommands();
        while (true) {
            CommandQueueEntry<T> command = commandQueue.pollFirst();
            if (command == null) {
                return;
            }
            if (commandQuota <= 0) {
                LOGGER.info("Command execution stopped due to limit (executed {} commands)", commandLimit);
                commandQueue.clear();
                return;
            }
            currentFrameDepth = command.frame().depth();
            command.execute(this);
            pushNewCommands();
        }
    }
}
