/*
 * Reports macro function instantiation to the Profiler and tags each result with the macro's id.
 * The redirect in instantiate wraps every parse result in InstantiatedMacroFunction, and when
 * profiling and macroInstantiations are on it also opens a span around the whole parse. Inside
 * substituteAndParse, two injections open and close a command span around each entry unless
 * granularity is FUNCTION. The command spans therefore nest inside the function span. All
 * conditions read the Profiler's static flags and settings at the moment each hook runs.
 */
package dev.solrarix.command_profiler.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.brigadier.CommandDispatcher;

import dev.solrarix.command_profiler.common.CommandProfilerExtensions;
import dev.solrarix.command_profiler.common.Profiler;
import dev.solrarix.command_profiler.common.ProfilerSettings;
import dev.solrarix.command_profiler.extensions.InstantiatedMacroFunction;

import java.util.List;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.FunctionInstantiationException;
import net.minecraft.commands.functions.InstantiatedFunction;
import net.minecraft.commands.functions.MacroFunction;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import static dev.solrarix.command_profiler.common.Profiler.isProfilerEnabled;

@Mixin(MacroFunction.class)
public abstract class MacroFunctionMixin<T extends ExecutionCommandSource<T>> {

    /**
     * Gives this mixin access to the target's own substituteAndParse, so the redirect can still
     * run the original parse instead of replacing it.
     */
    @Shadow
    protected abstract InstantiatedFunction<T> substituteAndParse(List<String> namedArguments, List<String> arguments, CommandDispatcher<T> dispatcher) throws FunctionInstantiationException;

    /**
     * The macro's id, used both as the function span label and as the tag on each wrapped result.
     */
    @Shadow @Final private Identifier id;

    /**
     * Replaces the substituteAndParse call inside instantiate. The instance argument is unused
     * because the shadowed method is called directly.
     */
    @Redirect(method = "instantiate", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/functions/MacroFunction;substituteAndParse(Ljava/util/List;Ljava/util/List;Lcom/mojang/brigadier/CommandDispatcher;)Lnet/minecraft/commands/functions/InstantiatedFunction;"))
    public InstantiatedFunction<T> instantiate(MacroFunction<T> instance, List<String> namedArguments, List<String> arguments, CommandDispatcher<T> commandDispatcher) throws FunctionInstantiationException {
        // When either flag is off, no span is opened, but the result is still wrapped by the else
        // branch.
        if(isProfilerEnabled() && CommandProfilerExtensions.macroInstantiations) {
            Profiler.enterMacroFunctionInstantiation(id.toString());
            // The parse result is wrapped in InstantiatedMacroFunction carrying this macro's id,
            // on both branches, so later execution can still be attributed to the macro. If
            // substituteAndParse throws, exit() is skipped here; MacroEntryMixin closes the span.
            InstantiatedFunction<T> function = new InstantiatedMacroFunction<T>(substituteAndParse(namedArguments, arguments, commandDispatcher), id);
            // Runs after every per-entry command span opened during the parse has closed, so this
            // exit pops the function span itself.
            Profiler.exit();
            return function;
        }
        else return new InstantiatedMacroFunction<T>(substituteAndParse(namedArguments, arguments, commandDispatcher), id);
    }

    /**
     * Fires just before each lookupValues call, which is before the entry's macro values are
     * substituted.
     */
    @Inject(method = "substituteAndParse", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/functions/MacroFunction;lookupValues(Ljava/util/List;Lit/unimi/dsi/fastutil/ints/IntList;Ljava/util/List;)V"))
    public void substituteAndParse_before(List<String> namedArguments, List<String> arguments, CommandDispatcher<T> dispatcher, CallbackInfoReturnable<InstantiatedFunction<T>> cir, @Local(name = "entry") MacroFunction.Entry<T> entry) {
        // At FUNCTION granularity only the function span from instantiate is recorded.
        if(isProfilerEnabled() && CommandProfilerExtensions.macroInstantiations && ProfilerSettings.saveGranularity != ProfilerSettings.Granularity.FUNCTION) {
            // The span is labelled with the line number and original command text of the entry
            // captured from the local named entry.
            Profiler.enterMacroCommandInstantiation(entry.cmdprof$getLineNumber(), entry.cmdprof$getOriginalCommand());
        }
    }

    /**
     * Runs right after each entry's instantiate returns, closing the span opened in
     * substituteAndParse_before. The condition must match that one exactly, or enter and exit
     * calls stop pairing up. If instantiate throws, this exit is skipped; MacroEntryMixin closes
     * the command span.
     */
    @Inject(method = "substituteAndParse", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/functions/MacroFunction$Entry;instantiate(Ljava/util/List;Lcom/mojang/brigadier/CommandDispatcher;Lnet/minecraft/resources/Identifier;)Lnet/minecraft/commands/execution/UnboundEntryAction;", shift = At.Shift.AFTER))
    public void substituteAndParse_after(List<String> namedArguments, List<String> arguments, CommandDispatcher<T> dispatcher, CallbackInfoReturnable<InstantiatedFunction<T>> cir) {
        if(isProfilerEnabled() && CommandProfilerExtensions.macroInstantiations && ProfilerSettings.saveGranularity != ProfilerSettings.Granularity.FUNCTION) {
            // Pops the most recently opened span, which is the command span opened for the same
            // entry.
            Profiler.exit();
        }
    }

}
