// Stand-in for Minecraft's Identifier (the game is not served here): a namespaced id "ns:path".
package net.minecraft.resources;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.UnaryOperator;

public record Identifier(String namespace, String path) {
    public Identifier {
        if (namespace.isEmpty() || !valid(namespace, false) || !valid(path, true)) {
            throw new IllegalArgumentException("Non [a-z0-9/._-] character in identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) { return new Identifier(namespace, path); }

    // "f" is minecraft:f.
    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        // ":f" gives an empty namespace and throws here, while Minecraft reads a leading colon as
        // the minecraft namespace.
        return colon < 0 ? fromNamespaceAndPath("minecraft", id) : fromNamespaceAndPath(id.substring(0, colon), id.substring(colon + 1));
    }

    public static Identifier read(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (allowed(reader.peek(), true) || reader.peek() == ':')) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return parse(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid identifier '" + text + "'", reader.getString(), start);
        }
    }

    private static boolean allowed(char c, boolean path) {
        return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || path && c == '/';
    }

    private static boolean valid(String s, boolean path) {
        return s.chars().allMatch(c -> allowed((char) c, path));
    }

    public Identifier withPath(UnaryOperator<String> op) { return fromNamespaceAndPath(namespace, op.apply(path)); }

    @Override
    public String toString() { return namespace + ":" + path; }
}
