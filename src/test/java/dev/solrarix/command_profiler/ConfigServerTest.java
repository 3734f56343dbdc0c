/*
 * Drives the config subcommand of the profiler command on a real server process through
 * ServerHarness, and checks config/command_profiler.json in the temporary game directory. Each
 * test starts its own server in a fresh directory, so the written file is the only thing that
 * carries over, as in the restart test. The reply to save_trace is used to tell whether local
 * trace collection is on: TRACE_OFF means it is off, and TRACE_ON means it is on but nothing has
 * been collected yet.
 */
package dev.solrarix.command_profiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /cmdprof config at the started server: the file it writes and reads, and completion.
 */
class ConfigServerTest {

    /**
     * Reply to save_trace while trace collection is off.
     */
    private static final String TRACE_OFF = "Collecting trace data locally is disabled";
    /**
     * Reply to save_trace when trace collection is on but holds no data, which is how an enabled
     * setting shows up here.
     */
    private static final String TRACE_ON = "Profiler does not have any profiling data available";

    @TempDir Path dir;

    /**
     * The file is parsed again on each call, so the result shows what the server last wrote.
     */
    private JsonObject extensions() throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("config/command_profiler.json"))).getAsJsonObject().getAsJsonObject("extensions");
    }

    @Test
    void changedSettingIsSavedAndSurvivesARestart() throws Exception {
        try(ServerHarness server = ServerHarness.server(dir)) {
            server.run("cmdprof save_trace", TRACE_OFF);
            server.run("cmdprof config cmdprof:local/trace true", "Updated command profiler config");
            assertTrue(extensions().get("cmdprof:local/trace").getAsBoolean());
            // Stopping through the console should end with exit code 0.
            assertEquals(0, server.stop());
        }
        // A second server in the same directory reads the saved file at startup, so save_trace now
        // reports trace collection on.
        try(ServerHarness server = ServerHarness.server(dir)) {
            server.run("cmdprof save_trace", TRACE_ON);
        }
    }

    @Test
    void reloadReadsAHandEditAndRecreatesADeletedFile() throws Exception {
        try(ServerHarness server = ServerHarness.server(dir)) {
            // Written while the server runs; it takes effect only after the reload below.
            ServerHarness.write(dir.resolve("config/command_profiler.json"), "{\"granularity\": \"FUNCTION\", \"extensions\": {\"cmdprof:local/trace\": true}}");
            server.run("cmdprof config reload", "Loaded existing command profiler config");
            server.run("cmdprof save_trace", TRACE_ON);
            Files.delete(dir.resolve("config/command_profiler.json"));
            // With the file gone, reload writes a fresh default one, so trace collection is off
            // again and the file holds false.
            server.run("cmdprof config reload", "Created new command profiler config");
            server.run("cmdprof save_trace", TRACE_OFF);
            assertEquals(false, extensions().get("cmdprof:local/trace").getAsBoolean());
        }
    }

    @Test
    void malformedFileFallsBackToDefaults() throws Exception {
        // The text ends after a comma and is not valid JSON, so startup falls back to defaults and
        // the explicit reload reports the failure.
        ServerHarness.write(dir.resolve("config/command_profiler.json"), "{\"granularity\": \"FUNCTION\", \"extensions\": {\"cmdprof:local/trace\": true,");
        try(ServerHarness server = ServerHarness.server(dir)) {
            server.run("cmdprof save_trace", TRACE_OFF);
            server.run("cmdprof config reload", "Failed to load config");
        }
    }

    @Test
    void legacyTopLevelKeysAreRead() throws Exception {
        ServerHarness.write(dir.resolve("config/command_profiler.json"), "{\"granularity\": \"COMMAND\", \"collect_memory_usage\": true, \"function_line_numbers\": true}");
        try(ServerHarness server = ServerHarness.server(dir)) {
            // Changing a setting makes the server write the file, which is what lets extensions()
            // see the old top-level keys stored under their extension names.
            server.run("cmdprof config cmdprof:local/trace true", "Updated command profiler config");
            assertTrue(extensions().get("cmdprof:memory_usage").getAsBoolean());
            assertTrue(extensions().get("cmdprof:function/line_numbers").getAsBoolean());
        }
    }

    @Test
    void consoleCompletesExportTypesAndGranularities() throws Exception {
        try(ServerHarness server = ServerHarness.server(dir)) {
            // The trailing tab asks the console for completions, and everything before
            // "Suggestions: " is cut off, leaving a comma-separated list; "j" leaves only json.
            assertEquals("json", server.run("cmdprof save j\t", "Suggestions").replaceAll(".*Suggestions: ", ""));
            assertEquals("bytes, json", server.run("cmdprof save_trace \t", "Suggestions").replaceAll(".*Suggestions: ", ""));
            assertEquals("command, function", server.run("cmdprof config cmdprof:granularity \t", "Suggestions").replaceAll(".*Suggestions: ", ""));
        }
    }
}
