// Stand-in for Minecraft's FunctionBuilder (the game is not served here): collects a function's lines while it is parsed.
package net.minecraft.commands.functions;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class FunctionBuilder<T> {
    // Exactly one of the two lists is in use: plain lines until the first macro line, then macro entries.
    private @Nullable List<UnboundEntryAction<T>> plainEntries = new ArrayList<>();
    private @Nullable List<MacroFunction.Entry<T>> macroEntries;
    private final List<String> macroArguments = new ArrayList<>();

    public void addCommand(UnboundEntryAction<T> command) {
        if (macroEntries != null) {
            macroEntries.add(new MacroFunction.PlainTextEntry<>(command));
        } else {
            plainEntries.add(command);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void addMacro(String line, int lineNumber, T source) {
        StringTemplate template;
        try {
            template = StringTemplate.fromString(line);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Can't parse macro on line " + lineNumber + ": " + e.getMessage());
        }
        if (plainEntries != null) {
            macroEntries = new ArrayList<>();
            for (UnboundEntryAction<T> entry : plainEntries) {
                macroEntries.add(new MacroFunction.PlainTextEntry<>(entry));
            }
            plainEntries = null;
        }
        IntList parameters = new IntArrayList();
        for (String variable : template.variables()) {
            int index = macroArguments.indexOf(variable);
            if (index < 0) {
                index = macroArguments.size();
                macroArguments.add(variable);
            }
            parameters.add(index);
        }
        // Macro lines only exist in functions of command sources (see CommandFunction.fromLines).
        macroEntries.add(new MacroFunction.MacroEntry(template, parameters, (ExecutionCommandSource) source));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public CommandFunction<T> build(Identifier id) {
        return macroEntries != null ? new MacroFunction(id, macroEntries, macroArguments) : new PlainTextFunction<>(id, plainEntries);
    }
}
