// Stand-in for Minecraft's UnboundEntryAction (the game is not served here): a step waiting for its source, e.g. a function line.
package net.minecraft.commands.execution;

import dev.solrarix.command_profiler.common.extensions.CommandMetadataExtension;

@FunctionalInterface
public interface UnboundEntryAction<T> extends CommandMetadataExtension {
    void execute(T source, ExecutionContext<T> context, Frame frame);

    default EntryAction<T> bind(T source) {
        return (context, frame) -> execute(source, context, frame);
    }
}
