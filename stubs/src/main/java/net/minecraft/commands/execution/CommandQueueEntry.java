// Stand-in for Minecraft's CommandQueueEntry (the game is not served here): an action and the frame it runs in.
package net.minecraft.commands.execution;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public record CommandQueueEntry<T>(Frame frame, EntryAction<T> action) {
    public void execute(ExecutionContext<T> context) {
        try {
            action.execute(context, frame);
        } catch (CommandSyntaxException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
