// Stand-in for Minecraft's CommandResultCallback (the game is not served here): receives a command's result.
package net.minecraft.commands;

@FunctionalInterface
public interface CommandResultCallback {
    CommandResultCallback EMPTY = (success, result) -> {
    };

    void onResult(boolean success, int result);
}
