// Stand-in for Minecraft's CommandFunction (the game is not served here): a datapack function and its parser.
package net.minecraft.commands.functions;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.FunctionInstantiationException;
import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.commands.execution.tasks.BuildContexts;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public interface CommandFunction<T> {
    Identifier id();

    InstantiatedFunction<T> instantiate(@Nullable CompoundTag arguments, CommandDispatcher<T> dispatcher) throws FunctionInstantiationException;

    static <T extends ExecutionCommandSource<T>> UnboundEntryAction<T> parseCommand(CommandDispatcher<T> dispatcher, T source,
            StringReader reader) throws CommandSyntaxException {
        return new BuildContexts.Unbound<>(reader.getString(), Commands.validateParseResults(dispatcher.parse(reader, source)));
    }

    // Blank lines and # comments are skipped, $ lines are macro lines, the rest must parse as commands.
    static <T extends ExecutionCommandSource<T>> CommandFunction<T> fromLines(Identifier id, CommandDispatcher<T> dispatcher, T source,
            List<String> lines) {
        FunctionBuilder<T> builder = new FunctionBuilder<>();
        for (int i = 0; i < lines.size(); i++) {
            int lineNumber = i + 1;
            String line = lines.get(i).trim();
            // Unlike Minecraft, a line ending in a backslash is not joined with the next one. A
            // line starting with '/' is not rejected with its own message either.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("$")) {
                builder.addMacro(line.substring(1), lineNumber, source);
            } else {
                UnboundEntryAction<T> action;
                try {
                    action = parseCommand(dispatcher, source, new StringReader(line));
                } catch (CommandSyntaxException e) {
                    throw new IllegalArgumentException("Whilst parsing command on line " + lineNumber + ": " + e.getMessage());
                }
                builder.addCommand(action);
            }
        }
        return builder.build(id);
    }
}
