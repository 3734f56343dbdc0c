// Stand-in for the online profiler service: decodes the mod's bytes profile format into tree lines.
package cmdprof.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProfileDecoder {
    private static final String MAGIC = "\u007fCMDPROF";

    private record Type(String name, String[] inputs) {}

    // Reads bytes and LEB128 varints from an array.
    private static final class In {
        private final byte[] data;
        private int pos;

        In(byte[] data) {
            this.data = data;
        }

        int u8() {
            if (pos >= data.length) throw new IllegalArgumentException("Truncated profile");
            return data[pos++] & 0xFF;
        }

        long varLong() {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                int b = u8();
                value |= (long) (b & 0x7F) << shift;
                if ((b & 0x80) == 0) return value;
            }
            throw new IllegalArgumentException("Varint too long");
        }

        int varInt() {
            return (int) varLong();
        }

        byte[] bytes(long n) {
            if (n < 0 || n > data.length - pos) throw new IllegalArgumentException("Truncated profile");
            byte[] out = new byte[(int) n];
            System.arraycopy(data, pos, out, 0, out.length);
            pos += out.length;
            return out;
        }
    }

    private ProfileDecoder() {}

    /** Decodes a profile and returns one line per node, in preorder, indented two spaces per depth. */
    public static List<String> decode(byte[] data) {
        In in = new In(data);
        String magic = new String(in.bytes(MAGIC.length()), StandardCharsets.ISO_8859_1);
        if (!magic.equals(MAGIC)) throw new IllegalArgumentException("Not a cmdprof profile");
        int version = in.u8();
        if (version != 3) throw new IllegalArgumentException("Unsupported version " + version);
        String[] strings = new String[in.varInt()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = new String(in.bytes(in.varInt()), StandardCharsets.UTF_8);
        }
        // Extension sections by id; only enabled ones carry bytes
        Map<String, byte[]> sections = new HashMap<>();
        int extCount = in.varInt();
        for (int i = 0; i < extCount; i++) {
            String id = strings[in.varInt()];
            if (in.varInt() != 0) sections.put(id, in.bytes(in.varLong()));
        }
        if (!sections.containsKey("cmdprof:event_types") || !sections.containsKey("cmdprof:tree")) {
            throw new IllegalArgumentException("Profile lacks event types or tree");
        }
        Map<Integer, Type> types = new HashMap<>();
        In ev = new In(sections.get("cmdprof:event_types"));
        for (int n = ev.varInt(); n > 0; n--) {
            int id = ev.varInt();
            String name = strings[ev.varInt()];
            String[] inputs = new String[ev.varInt()];
            for (int i = 0; i < inputs.length; i++) inputs[i] = strings[ev.varInt()];
            types.put(id, new Type(name, inputs));
        }
        In tree = new In(sections.get("cmdprof:tree"));
        byte[] memBytes = sections.get("cmdprof:memory_usage");
        In mem = memBytes == null ? null : new In(memBytes);
        List<String> lines = new ArrayList<>();
        // Children still to read for each open node, innermost first
        Deque<Integer> left = new ArrayDeque<>();
        left.push(readNode(tree, mem, types, strings, 0, lines));
        while (!left.isEmpty()) {
            int n = left.pop();
            if (n == 0) continue;
            left.push(n - 1);
            left.push(readNode(tree, mem, types, strings, left.size(), lines));
        }
        return lines;
    }

    // Reads one node, adds its line and returns its child count.
    private static int readNode(In in, In mem, Map<Integer, Type> types, String[] strings, int depth, List<String> lines) {
        int execCount = in.varInt();
        long totalNs = in.varLong();
        int typeId = in.varInt();
        Type type = types.get(typeId);
        if (type == null) throw new IllegalArgumentException("Unknown event type " + typeId);
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(type.name());
        for (String input : type.inputs()) {
            int v = in.varInt();
            sb.append(' ').append(input.substring(1)).append('=');
            switch (input.charAt(0)) {
                case 'I' -> sb.append(v);
                case 'S' -> sb.append(strings[v]);
                default -> throw new IllegalArgumentException("Bad input key " + input);
            }
        }
        sb.append(" x").append(execCount).append(' ').append(totalNs).append("ns");
        if (mem != null) sb.append(' ').append(mem.varLong()).append('B');
        lines.add(sb.toString());
        return in.varInt();
    }
}
