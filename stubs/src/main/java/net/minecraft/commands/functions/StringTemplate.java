// Stand-in for Minecraft's StringTemplate (the game is not served here): a macro line split at its $(name) variables.
package net.minecraft.commands.functions;

import java.util.ArrayList;
import java.util.List;

// segments.get(i) comes before variables.get(i); a trailing segment makes segments one longer.
public record StringTemplate(List<String> segments, List<String> variables) {
    public static StringTemplate fromString(String line) {
        List<String> segments = new ArrayList<>();
        List<String> variables = new ArrayList<>();
        int start = 0;
        while (true) {
            int open = line.indexOf("$(", start);
            if (open < 0) {
                break;
            }
            int close = line.indexOf(')', open + 2);
            if (close < 0) {
                throw new IllegalArgumentException("Unterminated macro variable in '" + line + "'");
            }
            String name = line.substring(open + 2, close);
            if (name.isEmpty() || !name.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_')) {
                throw new IllegalArgumentException("Invalid macro variable name '" + name + "'");
            }
            segments.add(line.substring(start, open));
            variables.add(name);
            start = close + 1;
        }
        if (variables.isEmpty()) {
            throw new IllegalArgumentException("No variables in macro line '" + line + "'");
        }
        if (start < line.length()) {
            segments.add(line.substring(start));
        }
        return new StringTemplate(List.copyOf(segments), List.copyOf(variables));
    }

    public String substitute(List<String> values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < variables.size(); i++) {
            out.append(segments.get(i)).append(values.get(i));
        }
        if (segments.size() > variables.size()) {
            out.append(segments.getLast());
        }
        return out.toString();
    }
}
