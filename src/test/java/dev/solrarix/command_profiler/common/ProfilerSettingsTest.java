/*
 * Tests ProfilerSettings.saveConfig and loadConfig against files in a temporary directory, through
 * the static saveGranularity field and the flags on CommandProfilerExtensions. defaults() runs
 * before and after each test, because this static state would otherwise carry into other tests.
 * Loading is checked for round trips, defaults for absent keys, old top-level keys, and files that
 * cannot be used.
 */
package dev.solrarix.command_profiler.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilerSettingsTest {

    @TempDir Path dir;

    @BeforeEach
    @AfterEach
    void defaults() {
        ProfilerTest.registerExtensions();
        ProfilerSettings.resetConfig();
    }

    /**
     * Each call overwrites the same file, so a test can load several contents in turn.
     */
    private Path file(String json) throws IOException {
        Path file = dir.resolve("command_profiler.json");
        Files.writeString(file, json);
        return file;
    }

    @Test
    void savedConfigLoadsBackAndHoldsOnlyConfigurableExtensions() throws IOException {
        ProfilerSettings.saveGranularity = ProfilerSettings.Granularity.COMMAND;
        CommandProfilerExtensions.localTrace = true;
        CommandProfilerExtensions.macroInstantiations = false;
        // The sub directory does not exist yet, so saveConfig has to create the parent
        // directories.
        Path file = dir.resolve("sub/command_profiler.json");
        ProfilerSettings.saveConfig(file);
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals("COMMAND", saved.get("granularity").getAsString());
        // Seven configurable extensions are written, and the non-configurable cmdprof:tree is left
        // out.
        assertEquals(7, saved.getAsJsonObject("extensions").size());
        assertFalse(saved.getAsJsonObject("extensions").has("cmdprof:tree"));

        // Reset first, so the assertions below can only pass through loadConfig.
        ProfilerSettings.resetConfig();
        assertFalse(CommandProfilerExtensions.localTrace);
        ProfilerSettings.loadConfig(file);
        assertEquals(ProfilerSettings.Granularity.COMMAND, ProfilerSettings.saveGranularity);
        assertTrue(CommandProfilerExtensions.localTrace);
        assertFalse(CommandProfilerExtensions.macroInstantiations);
    }

    @Test
    void absentExtensionsTakeTheirDefaults() throws IOException {
        CommandProfilerExtensions.localTrace = true;
        CommandProfilerExtensions.localProfile = false;
        // Absent extension keys take their defaults rather than keeping the values set above:
        // localTrace becomes false and localProfile true.
        ProfilerSettings.loadConfig(file("{\"granularity\": \"FUNCTION\", \"extensions\": {\"cmdprof:memory_usage\": true}}"));
        assertTrue(CommandProfilerExtensions.memoryUsage);
        assertFalse(CommandProfilerExtensions.localTrace);
        assertTrue(CommandProfilerExtensions.localProfile);

        CommandProfilerExtensions.localTrace = true;
        // An unknown granularity such as "other" loads as FUNCTION, and without an extensions map
        // memoryUsage falls back to false even though the previous load set it.
        ProfilerSettings.loadConfig(file("{\"granularity\": \"other\"}"));
        assertFalse(CommandProfilerExtensions.memoryUsage);
        assertFalse(CommandProfilerExtensions.localTrace);
        assertEquals(ProfilerSettings.Granularity.FUNCTION, ProfilerSettings.saveGranularity);
    }

    @Test
    void legacyTopLevelKeysOverrideTheExtensionsMap() throws IOException {
        // The map sets macro templates to true, but the old top-level key sets false and wins.
        ProfilerSettings.loadConfig(file("{\"granularity\": \"COMMAND\", \"extensions\": {\"cmdprof:command/macro_templates\": true},"
                + " \"macro_commands_as_templates\": false, \"function_line_numbers\": true, \"collect_memory_usage\": true, \"function_instantiation_events\": false}"));
        assertFalse(CommandProfilerExtensions.commandsMacroTemplates);
        assertTrue(CommandProfilerExtensions.functionLineNumbers);
        assertTrue(CommandProfilerExtensions.memoryUsage);
        assertFalse(CommandProfilerExtensions.macroInstantiations);
    }

    @Test
    void unreadableConfigResetsEverything() throws IOException {
        // Three bad inputs: text that is not JSON, a file with no granularity, and an extension
        // value that is an object instead of a boolean. Each one resets the granularity to
        // FUNCTION and the flags to false, and the input is passed as the assertion message.
        for(String json : new String[] {"{not json", "{\"extensions\": {\"cmdprof:local/trace\": true}}", "{\"granularity\": \"COMMAND\", \"extensions\": {\"cmdprof:memory_usage\": true, \"cmdprof:local/trace\": {}}}"}) {
            ProfilerSettings.saveGranularity = ProfilerSettings.Granularity.COMMAND;
            CommandProfilerExtensions.memoryUsage = true;
            ProfilerSettings.loadConfig(file(json));
            assertEquals(ProfilerSettings.Granularity.FUNCTION, ProfilerSettings.saveGranularity, json);
            assertFalse(CommandProfilerExtensions.memoryUsage, json);
            assertFalse(CommandProfilerExtensions.localTrace, json);
        }
        CommandProfilerExtensions.memoryUsage = true;
        // A missing file resets the flags as well.
        ProfilerSettings.loadConfig(dir.resolve("missing.json"));
        assertFalse(CommandProfilerExtensions.memoryUsage);
    }
}
