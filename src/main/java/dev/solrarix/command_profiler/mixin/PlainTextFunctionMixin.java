/*
 * Supplies a plain function's id as a string for the profiler, building it on the first call and
 * reusing it afterwards. Since id is final, the cached string cannot go out of date.
 */
package dev.solrarix.command_profiler.mixin;

import dev.solrarix.command_profiler.common.extensions.RealFunctionIdExtension;

import net.minecraft.commands.functions.PlainTextFunction;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(PlainTextFunction.class)
public class PlainTextFunctionMixin implements RealFunctionIdExtension {

    @Shadow @Final private Identifier id;
    @Unique private String evaluatedId;

    @Override
    public String cmdprof$getRealId() {
        if(evaluatedId == null) {
            evaluatedId = id.toString();
        }
        return evaluatedId;
    }
}
