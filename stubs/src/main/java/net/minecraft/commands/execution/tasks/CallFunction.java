// Stand-in for Minecraft's CallFunction (the game is not served here): queues a function's lines in a new, deeper frame.
package net.minecraft.commands.execution.tasks;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.CommandQueueEntry;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.commands.execution.Frame;
import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.functions.InstantiatedFunction;

public class CallFunction<T extends ExecutionCommandSource<T>> implements UnboundEntryAction<T> {
    private final InstantiatedFunction<T> function;
    private final CommandResultCallback resultCallback;
    private final boolean returnParentFrame;

    public CallFunction(InstantiatedFunction<T> function, CommandResultCallback resultCallback, boolean returnParentFrame) {
        this.function = function;
        this.resultCallback = resultCallback;
        this.returnParentFrame = returnParentFrame;
    }

    @Override
    public void execute(T source, ExecutionContext<T> context, Frame frame) {
        context.incrementCost();
        int depth = frame.depth() + 1;
        Frame newFrame = new Frame(depth, resultCallback, returnParentFrame ? frame.frameControl() : context.frameControlForDepth(depth));
        // Every line is queued at once here. Minecraft schedules them through a ContinuationTask
        // and also reports the call to a tracer.
        for (UnboundEntryAction<T> entry : function.entries()) {
            context.queueNext(new CommandQueueEntry<>(newFrame, entry.bind(source)));
        }
    }
}
