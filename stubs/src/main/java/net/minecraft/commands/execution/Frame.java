// Stand-in for Minecraft's Frame (the game is not served here): one level of the call stack in a command queue.
package net.minecraft.commands.execution;

import net.minecraft.commands.CommandResultCallback;

public record Frame(int depth, CommandResultCallback returnValueConsumer, Frame.FrameControl frameControl) {
    @FunctionalInterface
    public interface FrameControl {
        // Drops what is still queued in this frame and deeper.
        void discard();
    }
}
