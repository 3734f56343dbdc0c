/*
 * Tags the entry most recently added to a function being built with its source line, writing to
 * whichever entry list the builder is filling.
 */
package dev.solrarix.command_profiler.mixin;

import dev.solrarix.command_profiler.common.extensions.FunctionBuilderExtension;

import java.util.List;

import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.functions.FunctionBuilder;
import net.minecraft.commands.functions.MacroFunction;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(FunctionBuilder.class)
public class FunctionBuilderMixin<T> implements FunctionBuilderExtension {

    @Shadow @Nullable private List<UnboundEntryAction<T>> plainEntries;

    @Shadow @Nullable private List<MacroFunction.Entry<T>> macroEntries;

    @Override
    public void cmdprof$assignLineNumber(int line) {
        // Plain entries take precedence if both lists exist, and the line is dropped if neither
        // does. An existing but empty list makes getLast throw NoSuchElementException, so this
        // must follow the addition of an entry.
        if(plainEntries != null) {
            plainEntries.getLast().cmdprof$setLineNumber(line);
        }else if(macroEntries != null) {
            macroEntries.getLast().cmdprof$setLineNumber(line);
        }
    }

}
