/*
 * Wraps an instantiated function so its id and entries come from the wrapped function, while the
 * profiler reads a separately supplied id through cmdprof$getRealId. CallFunctionMixin tells macro
 * calls apart from plain ones by testing for this type.
 */
package dev.solrarix.command_profiler.extensions;

import dev.solrarix.command_profiler.common.extensions.RealFunctionIdExtension;

import java.util.List;

import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.functions.InstantiatedFunction;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;

public class InstantiatedMacroFunction<T> implements InstantiatedFunction<T>, RealFunctionIdExtension {

    private final InstantiatedFunction<T> original;
    /**
     * Converted to a string once, in the constructor, so each cmdprof$getRealId call returns the
     * same string.
     */
    private final String realId;

    public InstantiatedMacroFunction(InstantiatedFunction<T> original, Identifier realId) {
        this.original = original;
        this.realId = realId.toString();
    }

    @Override
    public @NotNull Identifier id() {
        return original.id();
    }

    @Override
    public @NotNull List<UnboundEntryAction<T>> entries() {
        return original.entries();
    }

    @Override
    public String cmdprof$getRealId() {
        return realId;
    }

}
