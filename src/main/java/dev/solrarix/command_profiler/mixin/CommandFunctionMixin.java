/*
 * Injects into CommandFunction.fromLines just after each plain or macro line is added to the
 * FunctionBuilder, and passes the current lineNumber local to the builder so the entry it just
 * made can carry its file line.
 */
package dev.solrarix.command_profiler.mixin;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.brigadier.CommandDispatcher;

import dev.solrarix.command_profiler.common.extensions.FunctionBuilderExtension;

import java.util.List;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.commands.functions.FunctionBuilder;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hands the file line of each line added to a function to the entry just built for it.
 */
@Mixin(CommandFunction.class)
public interface CommandFunctionMixin {

    @Inject(method = "fromLines", at = {
            @At(value = "INVOKE", target = "Lnet/minecraft/commands/functions/FunctionBuilder;addCommand(Lnet/minecraft/commands/execution/UnboundEntryAction;)V", shift = At.Shift.AFTER),
            @At(value = "INVOKE", target = "Lnet/minecraft/commands/functions/FunctionBuilder;addMacro(Ljava/lang/String;ILjava/lang/Object;)V", shift = At.Shift.AFTER)
    })
    private static <T extends ExecutionCommandSource<T>> void assignLineNumber(Identifier id, CommandDispatcher<T> dispatcher, T source, List<String> lines, CallbackInfoReturnable<CommandFunction<T>> cir, @Local(name = "lineNumber") int lineNumber, @Local FunctionBuilder<T> builder) {
        ((FunctionBuilderExtension) builder).cmdprof$assignLineNumber(lineNumber);
    }
}
