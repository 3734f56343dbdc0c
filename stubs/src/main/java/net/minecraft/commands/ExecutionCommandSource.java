// Stand-in for Minecraft's ExecutionCommandSource (the game is not served here): what the execution engine needs of a source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ExecutionCommandSource<T extends ExecutionCommandSource<T>> {
    boolean hasPermission(int level);

    CommandResultCallback callback();

    CommandDispatcher<T> dispatcher();

    void handleError(CommandSyntaxException e, boolean forked);
}
