// Stand-in for Minecraft's EntryAction (the game is not served here): a queued step bound to its source.
package net.minecraft.commands.execution;

@FunctionalInterface
public interface EntryAction<T> {
    void execute(ExecutionContext<T> context, Frame frame);
}
