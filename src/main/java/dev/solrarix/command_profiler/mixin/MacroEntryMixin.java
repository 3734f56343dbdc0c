/*
 * Gives macro lines a line number and a readable command text rebuilt from their template, and
 * carries both onto the action that each instantiation produces. When instantiation fails with a
 * FunctionInstantiationException, it also exits profiler scopes, provided profiling and
 * macroInstantiations are both on.
 */
package dev.solrarix.command_profiler.mixin;

import com.mojang.brigadier.CommandDispatcher;

import dev.solrarix.command_profiler.common.CommandProfilerExtensions;
import dev.solrarix.command_profiler.common.Profiler;
import dev.solrarix.command_profiler.common.ProfilerSettings;

import java.util.List;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.functions.MacroFunction;
import net.minecraft.commands.functions.StringTemplate;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MacroFunction.MacroEntry.class)
public abstract class MacroEntryMixin<T extends ExecutionCommandSource<T>> implements MacroFunction.Entry<T> {

    @Shadow @Final private StringTemplate template;

    @Unique
    private int line;

    @Override
    public int cmdprof$getLineNumber() {
        return line;
    }

    @Override
    public void cmdprof$setLineNumber(int line) {
        this.line = line;
    }

    @Override
    public String cmdprof$getOriginalCommand() {
        StringBuilder builder = new StringBuilder();
        // Segments and variables alternate, segment first: segments ["say ", "!"] with variables
        // ["name"] give "say $(name)!". A trailing segment is appended only when there are more
        // segments than variables.
        for(int i = 0; i < template.variables().size(); i++) {
            builder.append(template.segments().get(i)).append("$(").append(template.variables().get(i)).append(")");
        }
        if(template.segments().size() > template.variables().size()) {
            builder.append(template.segments().getLast());
        }
        return builder.toString();
    }

    @Inject(method = "instantiate", at = @At("RETURN"))
    public void instantiate(List<String> substitutions, CommandDispatcher<T> dispatcher, Identifier functionId, CallbackInfoReturnable<UnboundEntryAction<T>> cir) {
        // Copying the template text rather than the substituted command means every instantiation
        // of this line reports the same command, along with the macro's line number.
        cir.getReturnValue().cmdprof$setLineNumber(cmdprof$getLineNumber());
        cir.getReturnValue().cmdprof$setOriginalCommand(cmdprof$getOriginalCommand());
    }

    /**
     * Runs before the exception object is constructed, so the profiler exits happen before control
     * leaves instantiate.
     */
    @Inject(method = "instantiate", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/FunctionInstantiationException;<init>(Lnet/minecraft/network/chat/Component;)V"))
    public void instantiateThrow(List<String> substitutions, CommandDispatcher<T> dispatcher, Identifier functionId, CallbackInfoReturnable<UnboundEntryAction<T>> cir) {
        if(Profiler.isProfilerEnabled() && CommandProfilerExtensions.macroInstantiations) {
            // Two scopes are exited unless saveGranularity is FUNCTION, in which case only one is.
            if(ProfilerSettings.saveGranularity != ProfilerSettings.Granularity.FUNCTION) {
                Profiler.exit();
            }
            Profiler.exit();
        }
    }

}
