// Stand-in for Minecraft's CommandQueueEntry (the game is not served here): an action and the frame it runs in.
package net.minecraft.commands.execution;

public record CommandQueueEntry<T>(Frame frame, EntryAction<T> action) {
    public void execute(ExecutionContext<T> context) { action.execute(context, frame); }
}
