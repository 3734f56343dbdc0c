/*
 * Brackets each command that a non-minecart command block runs with profiler calls. Just before
 * the command is dispatched, it calls enterBlock with the block's dimension, coordinates and
 * command text, and just after dispatch it calls exit. Both hooks apply the same enabled check and
 * minecart check, so each enter made here is paired with an exit from the after hook.
 */
package dev.solrarix.command_profiler.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.solrarix.command_profiler.common.Profiler;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BaseCommandBlock.class)
public abstract class BaseCommandBlockMixin {

    @Shadow public abstract String getCommand();

    @Inject(method = "performCommand", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;performPrefixedCommand(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)V"))
    private void performCommandBefore(ServerLevel level, CallbackInfoReturnable<Boolean> cir, @Local(name = "commandSourceStack") CommandSourceStack source) {
        if(!Profiler.isProfilerEnabled()) return;
        // Minecart command blocks are skipped here and in the after hook alike, which keeps enter
        // and exit calls balanced.
        if(!(((Object) this) instanceof MinecartCommandBlock.MinecartCommandBase)) {
            Vec3 position = source.getPosition();
            // Subtracting 0.51 before ceil maps a block-centre position back to the block's
            // integer coordinate: x 10.5 gives ceil(9.99) = 10, and x -4.5 gives ceil(-5.01) = -5.
            int x = (int) Math.ceil(position.x - 0.51);
            int y = (int) Math.ceil(position.y - 0.51);
            int z = (int) Math.ceil(position.z - 0.51);
            Profiler.enterBlock(level.dimension().identifier().toString(), x, y, z, getCommand());
        }
    }

    @Inject(method = "performCommand", at = @At(value = "INVOKE", target = "Lnet/minecraft/commands/Commands;performPrefixedCommand(Lnet/minecraft/commands/CommandSourceStack;Ljava/lang/String;)V", shift = At.Shift.AFTER))
    private void performCommandAfter(ServerLevel level, CallbackInfoReturnable<Boolean> cir) {
        if(!Profiler.isProfilerEnabled()) return;
        if(!(((Object) this) instanceof MinecartCommandBlock.MinecartCommandBase)) {
            Profiler.exit();
        }
    }

}
