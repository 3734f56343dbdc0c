/*
 * Gives function-call actions the profiler's entry-action interface and reports each call to the
 * profiler once its cost has been counted. A call records its frame depth in the context's depth
 * tracker, as a macro or plain depth according to whether the function is an
 * InstantiatedMacroFunction, and then opens the matching profiler scope. ExecutionContextMixin
 * later exits those depths as the queue moves back to shallower frames.
 */
package dev.solrarix.command_profiler.mixin;

import dev.solrarix.command_profiler.common.Profiler;
import dev.solrarix.command_profiler.common.extensions.ExecutionContextExtension;
import dev.solrarix.command_profiler.common.extensions.RealFunctionIdExtension;
import dev.solrarix.command_profiler.extensions.InstantiatedMacroFunction;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.ExecutionContext;
import net.minecraft.commands.execution.Frame;
import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.execution.tasks.CallFunction;
import net.minecraft.commands.functions.InstantiatedFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CallFunction.class)
public abstract class CallFunctionMixin<T extends ExecutionCommandSource<T>> implements UnboundEntryAction<T> {

    @Shadow @Final private InstantiatedFunction<T> function;

    /**
     * A function call carries no source line or command text of its own, so the getters return -1
     * and null and the setter discards its value.
     */
    @Override
    public int cmdprof$getLineNumber() {
        return -1;
    }

    @Override
    public void cmdprof$setLineNumber(int line) {
    }

    @Override
    public String cmdprof$getOriginalCommand() {
        return null;
    }

    @Inject(method = "execute(Lnet/minecraft/commands/ExecutionCommandSource;Lnet/minecraft/commands/execution/ExecutionContext;Lnet/minecraft/commands/execution/Frame;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/execution/ExecutionContext;incrementCost()V", shift = At.Shift.AFTER))
    public void execute(T sender, ExecutionContext<T> context, Frame frame, CallbackInfo ci) {
        if(!Profiler.isProfilerEnabled()) return;
        ExecutionContextExtension ext = (ExecutionContextExtension) context;
        // The cast needs the function to implement RealFunctionIdExtension, as
        // InstantiatedMacroFunction and the PlainTextFunction mixin do.
        String id = ((RealFunctionIdExtension) function).cmdprof$getRealId();
        if(function instanceof InstantiatedMacroFunction<?>) {
            ext.cmdprof$depthTracker().enterMacroFunctionDepth(frame.depth());
            Profiler.enterMacroFunction(id);
        }else {
            ext.cmdprof$depthTracker().enterFunctionDepth(frame.depth());
            Profiler.enterFunction(id);
        }
    }


}
