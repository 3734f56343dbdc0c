// Stand-in for Minecraft's MacroFunction (the game is not served here): a function with $ lines, parsed per call with its arguments.
package net.minecraft.commands.functions;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.solrarix.command_profiler.common.extensions.CommandMetadataExtension;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntLists;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.ExecutionCommandSource;
import net.minecraft.commands.FunctionInstantiationException;
import net.minecraft.commands.execution.UnboundEntryAction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

public class MacroFunction<T extends ExecutionCommandSource<T>> implements CommandFunction<T> {
    private final Identifier id;
    private final List<Entry<T>> entries;
    private final List<String> parameters;

    public MacroFunction(Identifier id, List<Entry<T>> entries, List<String> parameters) {
        this.id = id;
        this.entries = entries;
        this.parameters = parameters;
    }

    @Override
    public Identifier id() { return id; }

    @Override
    public InstantiatedFunction<T> instantiate(@Nullable CompoundTag arguments, CommandDispatcher<T> dispatcher) throws FunctionInstantiationException {
        if (arguments == null) {
            throw new FunctionInstantiationException(Component.literal("No arguments provided to macro function " + id));
        }
        List<String> values = new ArrayList<>(parameters.size());
        for (String key : parameters) {
            if (!arguments.contains(key)) {
                throw new FunctionInstantiationException(Component.literal("Missing argument " + key + " to function " + id));
            }
            values.add(arguments.getString(key));
        }
        // The lines are parsed again on every call. Minecraft keeps a small cache of
        // instantiations keyed by the argument values and reuses a cached one when the same values
        // come again.
        return substituteAndParse(parameters, values, dispatcher);
    }

    protected InstantiatedFunction<T> substituteAndParse(List<String> keys, List<String> values, CommandDispatcher<T> dispatcher)
            throws FunctionInstantiationException {
        List<UnboundEntryAction<T>> lines = new ArrayList<>(entries.size());
        for (Entry<T> entry : entries) {
            List<String> entryValues = new ArrayList<>(entry.parameters().size());
            lookupValues(values, entry.parameters(), entryValues);
            lines.add(entry.instantiate(entryValues, dispatcher, id));
        }
        String suffix = Integer.toHexString((keys + "=" + values).hashCode());
        return new PlainTextFunction<>(id.withPath(path -> path + "/" + suffix), lines);
    }

    private static void lookupValues(List<String> values, IntList indexes, List<String> out) {
        for (int i = 0; i < indexes.size(); i++) {
            out.add(values.get(indexes.getInt(i)));
        }
    }

    public interface Entry<T> extends CommandMetadataExtension {
        // Indexes into the function's parameters, one per variable of the line.
        IntList parameters();

        UnboundEntryAction<T> instantiate(List<String> substitutions, CommandDispatcher<T> dispatcher, Identifier functionId)
                throws FunctionInstantiationException;
    }

    public static class MacroEntry<T extends ExecutionCommandSource<T>> implements Entry<T> {
        private final StringTemplate template;
        private final IntList parameters;
        private final T compilationContext;

        public MacroEntry(StringTemplate template, IntList parameters, T compilationContext) {
            this.template = template;
            this.parameters = parameters;
            this.compilationContext = compilationContext;
        }

        @Override
        public IntList parameters() { return parameters; }

        @Override
        public UnboundEntryAction<T> instantiate(List<String> substitutions, CommandDispatcher<T> dispatcher, Identifier functionId)
                throws FunctionInstantiationException {
            String line = template.substitute(substitutions);
            try {
                return CommandFunction.parseCommand(dispatcher, compilationContext, new StringReader(line));
            } catch (CommandSyntaxException e) {
                throw new FunctionInstantiationException(Component.literal("Can't parse function line '" + line + "' of " + functionId + ": " + e.getMessage()));
            }
        }
    }

    public static class PlainTextEntry<T> implements Entry<T> {
        private final UnboundEntryAction<T> compiledAction;

        public PlainTextEntry(UnboundEntryAction<T> compiledAction) {
            this.compiledAction = compiledAction;
        }

        @Override
        public IntList parameters() { return IntLists.emptyList(); }

        @Override
        public UnboundEntryAction<T> instantiate(List<String> substitutions, CommandDispatcher<T> dispatcher, Identifier functionId) {
            return compiledAction;
        }
    }
}
