/*
 * Gives each execution context its own depth tracker and keeps it in step with the command queue.
 * Before each queued entry's frame is read, a drop in frame depth tells the tracker to exit to the
 * new depth. When runCommandQueue returns, the tracker exits whatever is still open.
 * CallFunctionMixin pushes the depths that this class exits.
 */
package dev.solrarix.command_profiler.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.solrarix.command_profiler.common.ExecutionDepthTracker;
import dev.solrarix.command_profiler.common.Profiler;
import dev.solrarix.command_profiler.common.extensions.ExecutionContextExtension;

import net.minecraft.commands.execution.CommandQueueEntry;
import net.minecraft.commands.execution.ExecutionContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ExecutionContext.class)
public class ExecutionContextMixin<T> implements ExecutionContextExtension {

    @Shadow private int currentFrameDepth;
    @Unique private final ExecutionDepthTracker depthTracker = new ExecutionDepthTracker();

    @Override
    public ExecutionDepthTracker cmdprof$depthTracker() {
        return depthTracker;
    }

    @Inject(method = "runCommandQueue", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/execution/CommandQueueEntry;frame()Lnet/minecraft/commands/execution/Frame;"))
    public void runCommandQueueFrame(CallbackInfo ci, @Local(name = "command") CommandQueueEntry<T> command) {
        if(!Profiler.isProfilerEnabled()) return;
        // The value of currentFrameDepth when this hook runs is taken as the previous entry's
        // depth. For example, after a function call at depth 1, a next entry at depth 0 triggers
        // exitDepth(0), while an equal or deeper entry changes nothing.
        int previousDepth = currentFrameDepth;
        int newDepth = command.frame().depth();

        if(newDepth < previousDepth) {
            // Exiting a frame
            depthTracker.exitDepth(newDepth);
        }
    }

    @Inject(method = "runCommandQueue", at = @At("RETURN"))
    public void runCommandQueue(CallbackInfo ci) {
        if(!Profiler.isProfilerEnabled()) return;
        depthTracker.exitAll();
    }

}
