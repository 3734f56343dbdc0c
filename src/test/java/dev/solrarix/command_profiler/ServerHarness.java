package dev.solrarix.command_profiler;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Starts a Java program of this class path (the server launcher, or the online service) as a
 * user does, types lines at its standard input and reads what it prints.
 */
final class ServerHarness implements AutoCloseable {
    /**
     * Main class that server() starts; its program argument is the game directory.
     */
    static final String LAUNCHER = "net.fabricmc.loader.launch.ServerLauncher";

    final Path gameDir;
    private final Process process;
    private final Writer input;
    /**
     * Filled only by the reader thread; every other field is used only by the test's own thread.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Every line taken from the queue so far; cursor is the index of the first line that no await
     * has passed yet.
     */
    private final List<String> transcript = new ArrayList<>();
    private int cursor = 0;

    private ServerHarness(Path gameDir, List<String> command) throws IOException {
        this.gameDir = gameDir;
        // Merging stderr into stdout lets one thread drain both, so the child never blocks on a
        // full, unread error pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        // Reads the output without pause so the server cannot block on a full pipe; the
        // IOException when the stream closes on destroy just ends the thread.
        Thread reader = new Thread(() -> {
            try(BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while((line = out.readLine()) != null) {
                    lines.add(line);
                }
            } catch(IOException ignored) {
            }
        });
        // A daemon thread cannot keep the test JVM alive after a server hangs.
        reader.setDaemon(true);
        reader.start();
    }

    static ServerHarness java(Path dir, String mainClass, String... args) throws IOException {
        // Runs the same java binary as the tests, or the one on the PATH when it is unknown, with
        // the same class path.
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path")));
        // Arguments starting with -D must come before the main class to be JVM system properties;
        // all others follow it as program arguments, each group in its given order.
        for(String arg : args) {
            if(arg.startsWith("-D")) command.add(arg);
        }
        command.add(mainClass);
        for(String arg : args) {
            if(!arg.startsWith("-D")) command.add(arg);
        }
        return new ServerHarness(dir, command);
    }

    /**
     * Starts the server in gameDir and waits until it reads commands.
     */
    static ServerHarness server(Path gameDir, String... jvmArgs) throws IOException {
        String[] args = new String[jvmArgs.length + 1];
        System.arraycopy(jvmArgs, 0, args, 0, jvmArgs.length);
        // The game directory is always the last program argument, after any non -D extras.
        args[jvmArgs.length] = gameDir.toString();
        ServerHarness server = java(gameDir, LAUNCHER, args);
        server.await("Done");
        return server;
    }

    void send(String line) throws IOException {
        // Without the newline the server never reads the command, and without the flush the writer
        // may hold it back.
        input.write(line + "\n");
        input.flush();
    }

    /**
     * Types the line, then waits for the answer.
     */
    String run(String line, String answerRegex) throws IOException {
        send(line);
        return await(answerRegex);
    }

    String await(String regex) {
        return awaitWithin(regex, 60);
    }

    /**
     * Returns the first line after the last one matched that the pattern finds something in, and
     * fails with what was printed when none came in time.
     */
    String awaitWithin(String regex, int seconds) {
        // The regex only has to be found somewhere in a line, so "Done" matches a longer line.
        Pattern pattern = Pattern.compile(regex);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        try {
            while(true) {
                // Lines read earlier but not yet checked come first; every line checked moves the
                // cursor past it, whether it matches or not.
                while(cursor < transcript.size()) {
                    String line = transcript.get(cursor++);
                    if(pattern.matcher(line).find()) return line;
                }
                // A server that has exited with nothing left queued fails at once instead of using
                // up the whole timeout.
                if(System.nanoTime() > end || (!process.isAlive() && lines.isEmpty())) break;
                // The 100 ms poll bounds how late the deadline or the process exit is noticed.
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                if(line != null) transcript.add(line);
            }
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // fail always throws; only the last 60 lines are shown.
        return fail("No line matched " + regex + "; printed:\n" + String.join("\n", transcript.subList(Math.max(0, transcript.size() - 60), transcript.size())));
    }

    /**
     * The lines printed from the next match of first up to the next match of last.
     */
    List<String> block(String first, String last) {
        List<String> block = new ArrayList<>();
        block.add(await(first));
        // From here on cursor is just past the first match. If first matches at index 4 and last
        // at 7, the block holds 4 to 7, both ends included.
        int from = cursor;
        await(last);
        block.addAll(transcript.subList(from, cursor));
        return block;
    }

    /**
     * Lines not yet matched and those printed within the given time, for checking that something
     * is not printed.
     */
    List<String> linesWithin(int millis) throws InterruptedException {
        List<String> seen = new ArrayList<>(transcript.subList(cursor, transcript.size()));
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        long left;
        while((left = end - System.nanoTime()) > 0) {
            String line = lines.poll(left, TimeUnit.NANOSECONDS);
            if(line != null) {
                transcript.add(line);
                seen.add(line);
            }
        }
        // Everything returned counts as seen, so a later await can never match these lines.
        cursor = transcript.size();
        return seen;
    }

    int stop() throws IOException, InterruptedException {
        send("stop");
        // exitValue is only reached once the process has exited.
        if(!process.waitFor(30, TimeUnit.SECONDS)) fail("server did not stop");
        return process.exitValue();
    }

    @Override
    public void close() {
        // Lets try-with-resources end the server even when a test fails before stop.
        process.destroyForcibly();
    }

    /**
     * A node of a tree that cmdprof print or print_trace logged: its depth below the root, count,
     * display text and what follows the self time.
     */
    record Printed(int depth, int count, String name, String tail) {}

    /**
     * Group 1 is the tree drawing, group 2 the count, group 3 the text before " @ ", and group 4
     * what follows "self".
     */
    private static final Pattern PRINTED = Pattern.compile("profiler - ([ ┃┣┗━]*)x(\\d+) (.*) @ -?\\d+ns self(.*)$");

    /**
     * Types the print command and reads the tree it logs.
     */
    List<Printed> print(String command) throws IOException {
        send(command);
        List<Printed> tree = new ArrayList<>();
        // The header and the dash line are in the block, but PRINTED does not match them, so they
        // are skipped.
        for(String line : block("--- (Profiler|Trace) Results ---", "profiler - -+$")) {
            java.util.regex.Matcher m = PRINTED.matcher(line);
            if(m.find()) {
                // The logger's line holds a space, then three characters a level
                int depth = (m.group(1).length() - 1) / 3;
                tree.add(new Printed(depth, Integer.parseInt(m.group(2)), m.group(3), m.group(4)));
            }
        }
        return tree;
    }

    /**
     * The first node with this text at this depth whose parent chain is the given path.
     */
    static Printed find(List<Printed> tree, String... path) {
        int depth = 0;
        // Index 0 is taken to be the root; each step searches only after the node found by the
        // previous one.
        int from = 1;
        Printed found = null;
        for(String name : path) {
            depth++;
            found = null;
            // The loop stops when depth drops below the one searched, since that means the
            // parent's subtree has ended.
            for(int i = from; i < tree.size() && tree.get(i).depth() >= depth; i++) {
                if(tree.get(i).depth() == depth && tree.get(i).name().equals(name)) {
                    found = tree.get(i);
                    from = i + 1;
                    break;
                }
            }
            if(found == null) return fail("No " + String.join(" > ", path) + " in " + tree);
        }
        // With an empty path this is null.
        return found;
    }

    static void writeFunction(Path gameDir, String id, String... lines) throws IOException {
        // The id needs a colon: "ns:a" gives world/datapacks/test/data/ns/function/a.mcfunction.
        String[] parts = id.split(":");
        write(gameDir.resolve("world/datapacks/test/data/" + parts[0] + "/function/" + parts[1] + ".mcfunction"), String.join("\n", lines));
    }

    static void writeTag(Path gameDir, String id, String... values) throws IOException {
        String[] parts = id.split(":");
        // Values are not escaped, so they must hold no quotes or backslashes; with no values the
        // list holds one empty string.
        write(gameDir.resolve("world/datapacks/test/data/" + parts[0] + "/tags/function/" + parts[1] + ".json"),
                "{\"values\": [\"" + String.join("\", \"", values) + "\"]}");
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        // Replaces any existing file.
        Files.writeString(file, text);
    }
}
