/*
 * Registers the /cmdprof command on the dispatcher that each Commands instance builds, at the end
 * of its constructor.
 */
package dev.solrarix.command_profiler.mixin;

import com.mojang.brigadier.CommandDispatcher;

import dev.solrarix.command_profiler.CommandProfilerCommand;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers /cmdprof whenever the game builds its commands, at start and at each reload.
 */
@Mixin(Commands.class)
public class CommandsMixin {

    /**
     * Shadowed so the injection can reach the dispatcher the constructor has just filled.
     */
    @Shadow @Final private CommandDispatcher<CommandSourceStack> dispatcher;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void registerCommandProfiler(CallbackInfo ci) {
        // Runs at RETURN, after the constructor's own registrations, so /cmdprof joins a
        // dispatcher that is already set up.
        CommandProfilerCommand.register(dispatcher);
    }
}
