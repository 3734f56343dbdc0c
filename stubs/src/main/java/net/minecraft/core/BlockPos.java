// Stand-in for Minecraft's BlockPos (the game is not served here): a block coordinate.
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

public record BlockPos(int x, int y, int z) {
    public Vec3 getCenter() { return new Vec3(x + 0.5, y + 0.5, z + 0.5); }

    @Override
    public String toString() { return x + ", " + y + ", " + z; }
}
