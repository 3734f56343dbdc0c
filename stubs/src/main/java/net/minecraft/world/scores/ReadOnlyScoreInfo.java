// Stand-in for Minecraft's ReadOnlyScoreInfo (the game is not served here): a score's value.
package net.minecraft.world.scores;

public interface ReadOnlyScoreInfo {
    int value();
}
