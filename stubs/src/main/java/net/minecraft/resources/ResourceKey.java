// Stand-in for Minecraft's ResourceKey (the game is not served here): the id of a registered value, such as a level's dimension.
package net.minecraft.resources;

/**
 * Lacks Minecraft's registry name.
 */
public record ResourceKey<T>(Identifier identifier) {
}
