/*
 * Starts a server with a datapack whose tick tag calls ns:a, which calls ns:b twice, and checks
 * each /cmdprof job against it: enable and reset, the printed merged tree and the last-tick trace,
 * JSON and bytes exports, command granularity with line numbers, macros, memory figures and
 * command blocks. profiling applies config settings, enables the profiler and lets ticks pass
 * before results are read. saved and child read exported JSON back, and describe turns that JSON
 * into the text the standalone service prints, so the two export formats can be compared line by
 * line.
 */
package dev.solrarix.command_profiler;

import static dev.solrarix.command_profiler.ServerHarness.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.solrarix.command_profiler.ServerHarness.Printed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The profiler's jobs at the started server, typed at its console.
 */
class CommandProfilerServerTest {

    @TempDir Path dir;

    /**
     * A datapack whose tick tag runs ns:a, which calls ns:b twice.
     */
    static void tickPack(Path dir) throws IOException {
        // The load tag runs ns:init to create objective o, which the scoreboard command in ns:b
        // needs.
        ServerHarness.writeFunction(dir, "ns:init", "scoreboard objectives add o dummy");
        ServerHarness.writeTag(dir, "minecraft:load", "ns:init");
        ServerHarness.writeFunction(dir, "ns:a", "# calls b twice", "function ns:b", "function ns:b");
        ServerHarness.writeFunction(dir, "ns:b", "scoreboard players set x o 1");
        ServerHarness.writeTag(dir, "minecraft:tick", "ns:a");
    }

    private ServerHarness profiling(String... config) throws IOException {
        tickPack(dir);
        ServerHarness server = ServerHarness.server(dir);
        // Settings are applied before enabling, so the first profiled tick already uses them.
        for(String setting : config) {
            server.run("cmdprof config " + setting, "Updated command profiler config");
        }
        server.run("cmdprof enable", "Enabled profiler");
        // Waiting on two echoed commands gives the tick tag time to run under the profiler before
        // any results are read.
        server.run("say waiting", "waiting");
        server.run("say a tick", "a tick");
        return server;
    }

    private JsonObject saved(ServerHarness server, String command, String answer) throws IOException {
        // The answer ends with the file name, captured as the first run of non-space characters
        // after the message.
        Matcher file = Pattern.compile(answer + " (\\S+)").matcher(server.run(command, answer));
        assertTrue(file.find());
        return JsonParser.parseString(Files.readString(dir.resolve("debug").resolve(file.group(1)))).getAsJsonObject();
    }

    /**
     * Returns the first child whose event has the given type and whose field key equals value;
     * otherwise the test fails with the whole node in the message.
     */
    private static JsonObject child(JsonObject node, String type, String key, String value) {
        for(var element : node.getAsJsonArray("children")) {
            JsonObject event = element.getAsJsonObject().getAsJsonObject("event");
            if(event.get("type").getAsString().equals(type) && event.get(key).getAsString().equals(value)) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + type + " " + value + " in " + node);
    }

    @Test
    void consoleAnswersProfilerCommands() throws Exception {
        try(ServerHarness server = ServerHarness.server(dir)) {
            server.run("cmdprof enable", "Enabled profiler");
            server.run("cmdprof disable", "Disabled profiler");
            server.run("cmdprof reset", "Reset current profiler results");
            server.run("cmdprof nonsense", "cmdprof nonsense<--\\[HERE\\]");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void printLogsTheMergedTree() throws Exception {
        try(ServerHarness server = profiling()) {
            List<Printed> tree = server.print("cmdprof print");
            server.await("Current profiler results printed in console");
            Printed a = find(tree, "tag minecraft:tick", "function ns:a");
            Printed b = find(tree, "tag minecraft:tick", "function ns:a", "function ns:b");
            // ns:a calls ns:b twice on each run, so in the merged tree b's count is exactly double
            // a's.
            assertEquals(2 * a.count(), b.count());
            // At least two runs of ns:a show that the merged tree adds up over several ticks.
            assertTrue(a.count() >= 2);
        }
    }

    @Test
    void printTraceLogsTheLastTickOnly() throws Exception {
        try(ServerHarness server = profiling("cmdprof:local/trace true")) {
            List<Printed> tree = server.print("cmdprof print_trace");
            server.await("Current trace results printed in console");
            // Counts of 1 show that the trace covers only the last tick rather than adding up like
            // print.
            assertEquals(1, find(tree, "tag minecraft:tick", "function ns:a").count());
            assertEquals(1, find(tree, "tag minecraft:tick", "function ns:a", "function ns:b").count());
            server.run("cmdprof disable", "Disabled profiler");
            // With the profiler disabled there is no trace, while the merged results stay until
            // reset clears them.
            server.run("cmdprof print_trace", "Profiler is not currently running");
            server.run("cmdprof reset", "Reset current profiler results");
            server.run("cmdprof print", "Profiler does not have any profiling data available");
        }
    }

    @Test
    void saveWritesTheProfileAsJson() throws Exception {
        try(ServerHarness server = profiling()) {
            JsonObject root = saved(server, "cmdprof save", "Saved call tree to output file");
            JsonObject a = child(child(root, "cmdprof:tag", "tag", "minecraft:tick"), "cmdprof:function", "function", "ns:a");
            JsonObject b = child(a, "cmdprof:function", "function", "ns:b");
            assertEquals(2 * a.get("execution_count").getAsInt(), b.get("execution_count").getAsInt());
            // total_bytes appears only with memory usage on, which it is not here.
            assertFalse(a.has("total_bytes"));
            // Only json and bytes are export types, so xml is refused.
            server.run("cmdprof save xml", "Invalid export type argument");
        }
    }

    @Test
    void saveBytesWritesTheSameTreeInTheBytesFormat() throws Exception {
        try(ServerHarness server = profiling()) {
            // Disabling first freezes the results, so both exports describe the same tree.
            server.run("cmdprof disable", "Disabled profiler");
            JsonObject json = saved(server, "cmdprof save json", "Saved call tree to output file");
            Matcher file = Pattern.compile("output file (\\S+)").matcher(server.run("cmdprof save bytes", "Saved call tree to output file"));
            assertTrue(file.find() && file.group(1).endsWith(".cmdprof"));
            // The service class is started on the bytes file, and every line it prints starting
            // with cmdprof: must equal the next line described from the JSON.
            try(ServerHarness service = ServerHarness.java(dir, "cmdprof.service.OnlineProfilerService", dir.resolve("debug").resolve(file.group(1)).toString())) {
                StringBuilder expected = new StringBuilder();
                describe(json, "", expected);
                for(String line : expected.toString().split("\n")) {
                    assertEquals(line, service.await("cmdprof:"));
                }
            }
        }
    }

    /**
     * The JSON tree in the lines the service prints for a decoded profile.
     */
    static void describe(JsonObject node, String indent, StringBuilder out) {
        // Each node becomes one line indented two spaces per depth, with every event key except
        // type written as key=value, for example "    cmdprof:function function=ns:b x4 1200ns"
        // for a grandchild.
        JsonObject event = node.getAsJsonObject("event");
        out.append(indent).append(event.get("type").getAsString());
        for(String key : event.keySet()) {
            if(!key.equals("type")) out.append(' ').append(key).append('=').append(event.get(key).getAsString());
        }
        out.append(" x").append(node.get("execution_count").getAsInt()).append(' ').append(node.get("total_ns").getAsLong()).append("ns\n");
        for(var child : node.getAsJsonArray("children")) {
            describe(child.getAsJsonObject(), indent + "  ", out);
        }
    }

    @Test
    void saveTraceWritesTheLastTickWhenTraceIsCollected() throws Exception {
        try(ServerHarness server = profiling("cmdprof:local/trace true")) {
            JsonObject root = saved(server, "cmdprof save_trace json", "Saved trace tree to output file");
            // A root count of 1 shows that only one tick is in the trace.
            assertEquals(1, root.get("execution_count").getAsInt());
            child(child(root, "cmdprof:tag", "tag", "minecraft:tick"), "cmdprof:function", "function", "ns:a");
            server.run("cmdprof config cmdprof:local/trace false", "Updated command profiler config");
            // save_trace is refused once local trace collection is turned off.
            server.run("cmdprof save_trace", "Collecting trace data locally is disabled");
        }
    }

    @Test
    void commandGranularityRecordsEachLineUnderItsFunction() throws Exception {
        try(ServerHarness server = profiling("cmdprof:granularity command")) {
            List<Printed> tree = server.print("cmdprof print");
            // With command granularity each function line becomes a command node, so ns:a's line
            // "function ns:b" sits between ns:a and the ns:b it calls.
            find(tree, "tag minecraft:tick", "function ns:a", "command function ns:b", "function ns:b", "command scoreboard players set x o 1");
            // line is not a granularity, so the setting is refused and command granularity stays
            // in effect, as the next print shows.
            server.run("cmdprof config cmdprof:granularity line", "Invalid granularity argument");
            assertTrue(server.print("cmdprof print").stream().anyMatch(node -> node.name().startsWith("command ")));
        }
    }

    @Test
    void lineNumbersFollowTheFunctionFile() throws Exception {
        try(ServerHarness server = profiling("cmdprof:granularity command", "cmdprof:function/line_numbers true")) {
            List<Printed> tree = server.print("cmdprof print");
            find(tree, "tag minecraft:tick", "function ns:a", "command function ns:b:2", "function ns:b", "command scoreboard players set x o 1:1");
            find(tree, "tag minecraft:tick", "function ns:a", "command function ns:b:3");
        }
    }

    @Test
    void macroFunctionsRecordInstantiationsAndTemplates() throws Exception {
        ServerHarness.writeFunction(dir, "ns:m", "scoreboard players set fixed o 2", "$scoreboard players set $(who) o $(value)");
        try(ServerHarness server = profiling("cmdprof:granularity command")) {
            server.run("function ns:m {who: p, value: 7}", "ns:m");
            List<Printed> tree = server.print("cmdprof print");
            // The instantiation and the run are separate nodes, each listing the macro line by its
            // template with $(who) and $(value) unfilled.
            find(tree, "macro function instantiation ns:m", "macro command instantiation scoreboard players set $(who) o $(value)");
            find(tree, "macro function ns:m", "macro command scoreboard players set $(who) o $(value)");
            find(tree, "macro function ns:m", "command scoreboard players set fixed o 2");

            server.run("cmdprof config cmdprof:command/macro_templates false", "Updated command profiler config");
            // Reset drops the first call's nodes, so the search below sees only the second call.
            server.run("cmdprof reset", "Reset current profiler results");
            server.run("function ns:m {who: q, value: 8}", "ns:m");
            tree = server.print("cmdprof print");
            // With templates off, the substituted command, here with q and 8 filled in, is nested
            // beneath its template node.
            find(tree, "macro function ns:m", "macro command scoreboard players set $(who) o $(value)", "command scoreboard players set q o 8");
        }
    }

    @Test
    void macroLineThatDoesNotParseFailsTheCallAndKeepsTheProfileWellFormed() throws Exception {
        ServerHarness.writeFunction(dir, "ns:m", "$scoreboard players set p o $(value)");
        try(ServerHarness server = profiling("cmdprof:granularity command", "cmdprof:local/trace true")) {
            // x is not an integer, so the substituted line fails to parse, and the answer repeats
            // it.
            server.run("function ns:m {value: x}", "scoreboard players set p o x");
            server.run("say after", "after");
            List<Printed> tree = server.print("cmdprof print_trace");
            // The trace must still have exactly one node at depth 1, and the tick tag path below
            // must still resolve after the failed call.
            assertEquals(1, tree.stream().filter(node -> node.depth() == 1).count(), tree.toString());
            find(tree, "tag minecraft:tick", "function ns:a", "command function ns:b");
        }
    }

    @Test
    void memoryUsageAddsBytesToPrintAndSave() throws Exception {
        try(ServerHarness server = profiling("cmdprof:memory_usage true")) {
            server.run("say another tick", "another tick");
            // The pattern allows a minus sign, so a node's own bytes may be negative.
            assertTrue(server.print("cmdprof print").stream().anyMatch(node -> node.tail().matches(" \\+ -?\\d+ bytes self")));
            JsonObject root = saved(server, "cmdprof save json", "Saved call tree to output file");
            assertTrue(root.has("total_bytes"));
        }
    }

    @Test
    void commandBlockRunsAreRecordedUnderTheirBlock() throws Exception {
        try(ServerHarness server = profiling("cmdprof:local/trace true")) {
            server.run("setblock 10 64 -5 minecraft:repeating_command_block{Command:\"function ns:a\"}", "Changed the block");
            server.run("say placed", "placed");
            // Block runs are named by position and dimension, with the functions they call nested
            // below.
            find(server.print("cmdprof print"), "block 10,64,-5 in minecraft:overworld", "function ns:a", "function ns:b");
            // In the JSON the block event holds the dimension and separate coordinates, checked
            // here through z.
            JsonObject block = child(saved(server, "cmdprof save", "Saved call tree to output file"), "cmdprof:block", "dimension", "minecraft:overworld");
            assertEquals(-5, block.getAsJsonObject("event").get("z").getAsInt());
            server.run("setblock 10 64 -5 minecraft:air", "Changed the block");
            server.run("say removed", "removed");
            // The trace covers only the latest tick, so once the block is gone it has no block
            // node.
            assertTrue(server.print("cmdprof print_trace").stream().noneMatch(node -> node.name().startsWith("block")));
        }
    }
}
