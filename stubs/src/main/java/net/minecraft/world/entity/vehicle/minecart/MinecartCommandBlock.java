// Stand-in for Minecraft's MinecartCommandBlock (the game is not served here): a command block riding a minecart (never placed here).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.phys.Vec3;

public class MinecartCommandBlock {
    private final Vec3 position;
    private final MinecartCommandBase commandBlock = new MinecartCommandBase();

    public MinecartCommandBlock(Vec3 position) { this.position = position; }

    public MinecartCommandBase getCommandBlock() { return commandBlock; }

    public class MinecartCommandBase extends BaseCommandBlock {
        @Override
        public CommandSourceStack createCommandSourceStack(ServerLevel level) {
            return new CommandSourceStack(level.getServer(), level, position, 2, "@", true, CommandResultCallback.EMPTY);
        }
    }
}
