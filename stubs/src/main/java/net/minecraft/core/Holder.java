// Stand-in for Minecraft's Holder (the game is not served here): a registered value and its name.
package net.minecraft.core;

public record Holder<T>(String registeredName, T value) {
    public String getRegisteredName() { return registeredName; }
}
