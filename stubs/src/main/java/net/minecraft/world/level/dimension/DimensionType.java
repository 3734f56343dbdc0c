// Stand-in for Minecraft's DimensionType (the game is not served here): a marker for a level's dimension.
package net.minecraft.world.level.dimension;

public record DimensionType() {
}
