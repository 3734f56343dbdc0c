// Stand-in for Minecraft's ServerFunctionLibrary (the game is not served here): loads the datapacks' functions and function tags.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerFunctionLibrary {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerFunctionLibrary.class);
    // <pack>/data/<ns>/function/<path>.mcfunction and <pack>/data/<ns>/tags/function/<path>.json
    private static final Pattern FILE = Pattern.compile("[^/]+/data/([^/]+)/(function/(.+)\\.mcfunction|tags/function/(.+)\\.json)");
    private final Map<Identifier, CommandFunction<CommandSourceStack>> functions = new LinkedHashMap<>();
    private final Map<Identifier, List<CommandFunction<CommandSourceStack>>> tags = new LinkedHashMap<>();

    public ServerFunctionLibrary(Path datapacks, CommandDispatcher<CommandSourceStack> dispatcher, CommandSourceStack source) {
        List<Path> files = List.of();
        try (Stream<Path> all = Files.walk(datapacks)) {
            files = all.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            LOGGER.error("Cannot read {}: {}", datapacks, e.toString());
        }
        Map<Identifier, List<String>> rawTags = new LinkedHashMap<>();
        for (Path file : files) {
            Matcher m = FILE.matcher(datapacks.relativize(file).toString().replace('\\', '/'));
            try {
                if (!m.matches()) {
                    continue;
                }
                List<String> lines = Files.readAllLines(file);
                if (m.group(3) != null) {
                    Identifier id = Identifier.fromNamespaceAndPath(m.group(1), m.group(3));
                    functions.put(id, CommandFunction.fromLines(id, dispatcher, source, lines));
                    continue;
                }
                Identifier id = Identifier.fromNamespaceAndPath(m.group(1), m.group(4));
                JsonObject json = JsonParser.parseString(String.join("\n", lines)).getAsJsonObject();
                boolean replace = json.has("replace") && json.get("replace").getAsBoolean();
                List<String> values = replace ? new ArrayList<>() : rawTags.getOrDefault(id, new ArrayList<>());
                for (JsonElement value : json.getAsJsonArray("values")) {
                    // The "required" field of an object entry is ignored here, so an optional
                    // entry that names no function still fails the whole tag, while Minecraft
                    // skips missing optional entries.
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                }
                rawTags.put(id, values);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Failed to load {}: {}", file, e.getMessage());
            }
        }
        for (Identifier tag : rawTags.keySet()) {
            try {
                resolveTag(tag, rawTags, new LinkedHashSet<>());
            } catch (RuntimeException e) {
                LOGGER.error("Failed to load function tag {}: {}", tag, e.getMessage());
            }
        }
        LOGGER.info("Loaded {} functions and {} function tags", functions.size(), tags.size());
    }

    // A tag's functions, nested tags included; fails on unknown entries.
    private List<CommandFunction<CommandSourceStack>> resolveTag(Identifier tag, Map<Identifier, List<String>> rawTags, Set<Identifier> visiting) {
        if (tags.containsKey(tag)) {
            return tags.get(tag);
        }
        if (!visiting.add(tag)) {
            throw new IllegalArgumentException("Function tag #" + tag + " includes itself");
        }
        Set<CommandFunction<CommandSourceStack>> out = new LinkedHashSet<>();
        for (String value : rawTags.get(tag)) {
            boolean nested = value.startsWith("#");
            Identifier id = Identifier.parse(nested ? value.substring(1) : value);
            if (nested ? !rawTags.containsKey(id) : !functions.containsKey(id)) {
                throw new IllegalArgumentException("Unknown entry " + value);
            }
            out.addAll(nested ? resolveTag(id, rawTags, visiting) : List.of(functions.get(id)));
        }
        tags.put(tag, List.copyOf(out));
        return tags.get(tag);
    }

    public Optional<CommandFunction<CommandSourceStack>> getFunction(Identifier id) { return Optional.ofNullable(functions.get(id)); }

    public Collection<CommandFunction<CommandSourceStack>> getTag(Identifier id) { return tags.getOrDefault(id, List.of()); }

    public Map<Identifier, CommandFunction<CommandSourceStack>> getFunctions() { return functions; }

    public Set<Identifier> getAvailableTags() { return tags.keySet(); }
}
