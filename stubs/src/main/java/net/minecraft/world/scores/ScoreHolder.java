// Stand-in for Minecraft's ScoreHolder (the game is not served here): who a score belongs to.
package net.minecraft.world.scores;

@FunctionalInterface
public interface ScoreHolder {
    String getScoreboardName();

    static ScoreHolder forNameOnly(String name) { return () -> name; }
}
