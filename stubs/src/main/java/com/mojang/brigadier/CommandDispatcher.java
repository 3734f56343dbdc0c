// Stand-in for Brigadier (not served here): CommandDispatcher, parses, runs and completes command trees.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source));
    }

    // Tries the children of node at the reader; returns the first full parse, else the one that got furthest.
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : candidates(node, original)) {
            if (!child.canUse(source)) { continue; }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                            reader.getString(), reader.getCursor());
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            context.withCommand(child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, context);
            } else {
                result = new ParseResults<>(context, reader, Map.of());
            }
            if (!result.getReader().canRead()) { return result; }
            // When no child parses to the end, this stub keeps the result whose cursor got
            // furthest; Brigadier instead sorts the candidates, puts full parses first and then
            // those without errors, and takes the first one without ever comparing cursors.
            if (best == null || result.getReader().getCursor() > best.getReader().getCursor()) { best = result; }
        }
        return best != null ? best : new ParseResults<>(contextSoFar, original, errors);
    }

    // A literal matching the next word exactly wins; otherwise every argument child is tried.
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) { return List.of(literal); }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode)) { arguments.add(child); }
        }
        return arguments;
    }

    // Completes the end of the input from the children of the last node that ends before it.
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContextBuilder<S> builder = parse.getContext();
        String input = parse.getReader().getString();
        CommandNode<S> parent = root;
        int start = parse.getReader().getCursor();
        for (CommandContextBuilder.ParsedNode<S> parsed : builder.getNodes()) {
            if (parsed.end() >= input.length()) {
                start = parsed.start();
                break;
            }
            parent = parsed.node();
            start = parsed.end() + 1;
        }
        CommandContext<S> context = builder.build();
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            // Brigadier's dispatcher asks every child of the parent for suggestions without
            // checking canUse; this stub skips the children that the source may not use.
            if (!child.canUse(builder.getSource())) { continue; }
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).exceptionally(e -> new Suggestions(List.of())));
            } catch (CommandSyntaxException e) {
                // An argument that cannot suggest here simply adds nothing.
            }
        }
        // The lists are joined in child order and keep any duplicates; Brigadier merges them into
        // one set and sorts it, ignoring case.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]))
                .thenApply(v -> new Suggestions(futures.stream().flatMap(f -> f.join().getList().stream()).toList()));
    }
}
