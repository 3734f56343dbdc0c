/*
 * Loads, saves and resets the profiler's settings as a pretty-printed JSON file holding a
 * granularity field plus an extensions object that maps each configurable ProfilerExtension id to
 * its boolean. Loading and resetting push values through each extension's setter, so any side
 * effects in those setters run too. Only extensions registered before loadConfig or resetConfig
 * runs are visited.
 */
package dev.solrarix.command_profiler.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilerSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger("command_profiler");
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  public static final String DEFAULT_CONFIG_FILE = "command_profiler.json";

  public static final boolean DEBUG_PRINT_EVENT_ITERATION = false;

  public enum Granularity {
    FUNCTION,
    COMMAND,
  }

  public static Granularity saveGranularity = Granularity.FUNCTION;

  /**
   * Restores FUNCTION and every configurable extension's default; markers are skipped.
   */
  public static void resetConfig() {
    saveGranularity = Granularity.FUNCTION;
    for (ProfilerExtension extension : ProfilerExtension.extensions()) {
      if(extension.configurable()) {
        extension.set(extension.defaultValue());
      }
    }
  }

  public static void loadConfig(Path path) {
    if(Files.exists(path)) {
      try {
        // Any exception while reading or parsing, including a missing granularity key, jumps to
        // the catch, is logged, and ends in resetConfig.
        JsonObject content = GSON.fromJson(Files.readString(path), JsonObject.class);

        // Only the exact string COMMAND selects COMMAND; any other value gives FUNCTION.
        saveGranularity = content.get("granularity").getAsString().equals("COMMAND") ? Granularity.COMMAND : Granularity.FUNCTION;

        // An extension absent from the object gets its default rather than keeping its current
        // value, and the same happens to all of them when the object itself is missing.
        JsonObject extensions = content.getAsJsonObject("extensions");
        if(extensions != null) {
          for (ProfilerExtension extension : ProfilerExtension.extensions()) {
            if(extension.configurable()) {
              JsonElement extensionValue = extensions.get(extension.id());
              if(extensionValue != null) {
                extension.set(extensionValue.getAsBoolean());
              } else {
                extension.set(extension.defaultValue());
              }
            }
          }
        } else {
          for (ProfilerExtension extension : ProfilerExtension.extensions()) {
            if(extension.configurable()) {
              extension.set(extension.defaultValue());
            }
          }
        }

        // legacy top-level config keys

        if(content.has("macro_commands_as_templates")) {
          // These legacy keys are read after the extensions object, so where both are present the
          // legacy value wins; they write the fields directly and bypass the registered setters.
          CommandProfilerExtensions.commandsMacroTemplates = content.get("macro_commands_as_templates").getAsBoolean();
        }

        if(content.has("function_line_numbers")) {
          CommandProfilerExtensions.functionLineNumbers = content.get("function_line_numbers").getAsBoolean();
        }

        if(content.has("collect_memory_usage")) {
          CommandProfilerExtensions.memoryUsage = content.get("collect_memory_usage").getAsBoolean();
        }

        if(content.has("function_instantiation_events")) {
          CommandProfilerExtensions.macroInstantiations = content.get("function_instantiation_events").getAsBoolean();
        }

        // A successful load returns here and skips the reset below.
        return;
      } catch (Exception e) {
        LOGGER.error("Failed to load config", e);
      }
    }
    // Reached when the file is absent or loading failed.
    resetConfig();
  }

  public static void saveConfig(Path path) {
    JsonObject content = new JsonObject();
    // Example output: {"granularity": "FUNCTION", "extensions": {"cmdprof:memory_usage": false,
    // ...}}. Legacy keys are never written, so a file saved once carries only the extensions form.
    content.addProperty("granularity", saveGranularity.name());
    JsonObject extensions = new JsonObject();

    for (ProfilerExtension extension : ProfilerExtension.extensions()) {
      if(extension.configurable()) {
        extensions.addProperty(extension.id(), extension.get());
      }
    }

    content.add("extensions", extensions);

    try {
      // Parent directories are created first; a failure in either step is logged and not rethrown.
      Files.createDirectories(path.getParent());
      Files.writeString(path, GSON.toJson(content));
    } catch (Exception e) {
      LOGGER.error("Failed to save config", e);
    }
  }

  private static boolean getOrDefault(JsonObject obj, String key, boolean def) {
    return obj.has(key) ? obj.get(key).getAsBoolean() : def;
  }

}
