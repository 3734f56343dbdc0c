/*
 * Forwards a plain macro line's line number and command text to its compiled action. A line set
 * through the entry is therefore stored on, and later read from, the action that actually runs.
 */
package dev.solrarix.command_profiler.mixin;

import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.functions.MacroFunction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(MacroFunction.PlainTextEntry.class)
public abstract class PlainTextEntryMixin<T> implements MacroFunction.Entry<T> {

    @Shadow @Final private UnboundEntryAction<T> compiledAction;

    @Override
    public int cmdprof$getLineNumber() {
        return compiledAction.cmdprof$getLineNumber();
    }

    @Override
    public void cmdprof$setLineNumber(int line) {
        compiledAction.cmdprof$setLineNumber(line);
    }

    @Override
    public String cmdprof$getOriginalCommand() {
        return compiledAction.cmdprof$getOriginalCommand();
    }
}
