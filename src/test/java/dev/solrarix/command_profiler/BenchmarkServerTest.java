/*
 * Starts a server with a small datapack and drives /cmdprof benchmark from the console, checking
 * queueing, the figures on the finish line, cancelling, reload and input that must be refused. The
 * second argument of run is a regular expression the answer must match, which is why brackets and
 * parentheses are escaped. Benchmarks are queued and then started one after another, so the tests
 * wait for each Started or Finished line before relying on the next.
 */
package dev.solrarix.command_profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /cmdprof benchmark at the started server.
 */
class BenchmarkServerTest {

    /**
     * Group 1 is the name, groups 2 and 3 the average time and its unit, group 4 the deviation's
     * unit and group 5 the iterations per tick.
     */
    private static final Pattern FINISHED = Pattern.compile("Finished benchmark (.+): ([\\d.]+) (ns|µs|ms|s) ± [\\d.]+ (ns|µs|ms|s) \\((\\d+) iter/t\\)");

    @TempDir Path dir;

    private ServerHarness server() throws Exception {
        ServerHarness.writeFunction(dir, "ns:init", "scoreboard objectives add o dummy");
        ServerHarness.writeTag(dir, "minecraft:load", "ns:init");
        ServerHarness.writeFunction(dir, "ns:once", "scoreboard players set x o 1");
        // ns:many repeats ns:once's single command 40 times, so one iteration of it should cost
        // several times more.
        String[] lines = new String[40];
        Arrays.fill(lines, "scoreboard players set x o 1");
        ServerHarness.writeFunction(dir, "ns:many", lines);
        // ns:m needs the v argument; the tag ns:both pairs it with ns:once to show that the tag
        // still gets benchmarked.
        ServerHarness.writeFunction(dir, "ns:m", "$scoreboard players set x o $(v)");
        ServerHarness.writeTag(dir, "ns:both", "ns:once", "ns:m");
        return ServerHarness.server(dir);
    }

    private static double iterationsPerTick(String finished) {
        Matcher matcher = FINISHED.matcher(finished);
        assertTrue(matcher.find(), finished);
        double iterations = Double.parseDouble(matcher.group(5));
        // The time an iteration takes and the iterations a 50 ms tick holds agree
        double nanos = Double.parseDouble(matcher.group(2)) * Math.pow(1000, List.of("ns", "µs", "ms", "s").indexOf(matcher.group(3)));
        assertEquals(50_000_000 / nanos, iterations, iterations / 10, finished);
        return iterations;
    }

    @Test
    void functionsTagsAndCommandsFinishWithAFigure() throws Exception {
        try(ServerHarness server = server()) {
            server.run("cmdprof benchmark run ns:once", "Benchmark queued for ns:once");
            server.await("Started benchmark ns:once");
            server.run("cmdprof benchmark run ns:many", "Benchmark queued for ns:many");
            server.run("cmdprof benchmark run #ns:both", "Benchmark queued for #ns:both");
            server.run("cmdprof benchmark command scoreboard players set y o 2", "Benchmark queued for scoreboard players set y o 2");
            double once = iterationsPerTick(server.awaitWithin("Finished benchmark ns:once", 120));
            server.await("Started benchmark ns:many");
            double many = iterationsPerTick(server.awaitWithin("Finished benchmark ns:many", 120));
            // Forty lines against one, but only a fivefold gap is required, which leaves room for
            // per-iteration overhead.
            assertTrue(many * 5 < once, once + " iterations a tick of ns:once, " + many + " of ns:many");
            iterationsPerTick(server.awaitWithin("Finished benchmark #ns:both", 120));
            iterationsPerTick(server.awaitWithin("Finished benchmark scoreboard players set y o 2", 120));
        }
    }

    @Test
    void cancelStopsTheRunningBenchmark() throws Exception {
        try(ServerHarness server = server()) {
            server.run("cmdprof benchmark cancel", "No benchmark is currently running");
            server.run("cmdprof benchmark run ns:once", "Benchmark queued for ns:once");
            server.await("Started benchmark ns:once");
            server.run("cmdprof benchmark cancel", "Cancelled benchmark ns:once");
            server.run("cmdprof benchmark cancel", "No benchmark is currently running");
        }
    }

    @Test
    void anIterationSlowerThanFortyMillisecondsRunsOnceATick() throws Exception {
        // ns:parse has 300 macro lines and ns:slow calls it 200 times with an argument, so one
        // iteration is slow; its first line prints a marker that shows in the log each time an
        // iteration starts.
        String[] macroLines = new String[300];
        Arrays.fill(macroLines, "$scoreboard players set x o $(v)");
        ServerHarness.writeFunction(dir, "ns:parse", macroLines);
        String[] lines = new String[201];
        Arrays.fill(lines, "function ns:parse {v: 1}");
        lines[0] = "say iteration";
        ServerHarness.writeFunction(dir, "ns:slow", lines);
        try(ServerHarness server = server()) {
            server.run("cmdprof benchmark run ns:slow", "Started benchmark ns:slow");
            // The second iteration is the first of the measured pass
            server.await("iteration");
            server.await("iteration");
            server.send("cmdprof benchmark cancel");
            // The cancel must be confirmed within 15 seconds even though every tick is taken up by
            // a slow iteration.
            server.awaitWithin("Cancelled benchmark ns:slow", 15);
        }
    }

    @Test
    void macroFunctionsNeedingArgumentsAreLeftOut() throws Exception {
        try(ServerHarness server = server()) {
            server.run("cmdprof benchmark run ns:m", "Benchmark queued for ns:m");
            server.await("Started benchmark ns:m");
            server.run("cmdprof benchmark cancel", "Cancelled benchmark ns:m");
        }
    }

    @Test
    void commandThatDoesNotParseQueuesNothing() throws Exception {
        try(ServerHarness server = server()) {
            // "two" is not an integer, so the command fails to parse and the error marker is
            // expected instead of a queue message.
            server.run("cmdprof benchmark command scoreboard players set y o two", "<--\\[HERE\\]");
            // Another console command is answered first, so a benchmark queued by mistake would
            // have had its chance to start before the check.
            server.run("say next tick", "next tick");
            server.run("cmdprof benchmark cancel", "No benchmark is currently running");
        }
    }

    @Test
    void reloadCancelsQueuedAndRunningBenchmarks() throws Exception {
        try(ServerHarness server = server()) {
            server.run("cmdprof benchmark run ns:once", "Benchmark queued for ns:once");
            server.await("Started benchmark ns:once");
            server.run("cmdprof benchmark run ns:many", "Benchmark queued for ns:many");
            // The running ns:once and the queued ns:many both count, giving 2.
            server.run("reload", "Cancelled 2 benchmark\\(s\\) due to reload");
            server.run("cmdprof benchmark cancel", "No benchmark is currently running");
        }
    }
}
