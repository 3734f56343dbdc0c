// Stand-in for Minecraft's Score (the game is not served here): one holder's value in one objective.
package net.minecraft.world.scores;

public class Score implements ReadOnlyScoreInfo {
    private int value;

    @Override
    public int value() { return value; }

    public void value(int value) { this.value = value; }
}
