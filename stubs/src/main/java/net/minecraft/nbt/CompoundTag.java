// Stand-in for Minecraft's CompoundTag (the game is not served here): SNBT {key: value} as ordered key -> text.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every value is kept as text, so numbers and strings look alike, and nested compounds or lists
 * fail to parse, unlike Minecraft's CompoundTag, which holds typed tags of any depth.
 */
public class CompoundTag {
    private final Map<String, String> values = new LinkedHashMap<>();

    public void putString(String key, String value) { values.put(key, value); }
    public boolean contains(String key) { return values.containsKey(key); }
    // A number as written, or a string's content; "" when absent.
    public String getString(String key) { return values.getOrDefault(key, ""); }

    // Reads {key: value, ...}; values are numbers or quoted/unquoted strings.
    public static CompoundTag parse(StringReader reader) throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        expect(reader, '{');
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            if (key.isEmpty()) {
                throw new CommandSyntaxException("Expected key", reader.getString(), reader.getCursor());
            }
            reader.skipWhitespace();
            expect(reader, ':');
            reader.skipWhitespace();
            boolean quoted = reader.canRead() && (reader.peek() == '"' || reader.peek() == '\'');
            String value = reader.readString();
            if (value.isEmpty() && !quoted) {
                throw new CommandSyntaxException("Expected value", reader.getString(), reader.getCursor());
            }
            tag.putString(key, value);
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != ',') {
                break;
            }
            reader.skip();
            reader.skipWhitespace();
        }
        expect(reader, '}');
        return tag;
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) {
            throw new CommandSyntaxException("Expected '" + c + "'", reader.getString(), reader.getCursor());
        }
        reader.skip();
    }
}
