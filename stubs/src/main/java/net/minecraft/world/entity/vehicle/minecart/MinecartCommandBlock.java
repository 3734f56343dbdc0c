// Stand-in for Minecraft's MinecartCommandBlock (the game is not served here): a command block riding a minecart (never placed here).
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.level.BaseCommandBlock;

public class MinecartCommandBlock {
    public abstract class MinecartCommandBase extends BaseCommandBlock {
    }
}
