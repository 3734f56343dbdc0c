// Stand-in for Minecraft's PlayerScoreEntry (the game is not served here): a holder's name and score.
package net.minecraft.world.scores;

/**
 * The game's record also carries display and number-format fields.
 */
public record PlayerScoreEntry(String owner, int value) {
}
