/*
 * Lets a single-command action store the function line it was parsed from and return its raw
 * command input as the original command.
 */
package dev.solrarix.command_profiler.mixin;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.execution.tasks.ExecuteCommand;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ExecuteCommand.class)
public abstract class ExecuteCommandMixin<T extends ExecutionCommandSource<T>> implements UnboundEntryAction<T> {

    @Shadow @Final private String commandInput;
    /**
     * Holds 0 until cmdprof$setLineNumber is called, either by FunctionBuilderMixin or by
     * MacroEntryMixin after instantiation.
     */
    @Unique private int line;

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
        return commandInput;
    }
}
