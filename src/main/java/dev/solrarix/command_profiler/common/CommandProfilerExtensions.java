/*
 * Holds the profiler's feature flags as static booleans and, in execute, publishes them to
 * ProfilerExtension as three read-only markers and seven configurable switches, each with a setter
 * that writes its field and a getter that reads it back. ProfilerSettings drives these setters, so
 * the default passed to each register call should match the field's initial value for a reset to
 * restore the same state. execute can run only once, because a second call hits the duplicate-id
 * check on the first marker.
 */
package dev.solrarix.command_profiler.common;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

public class CommandProfilerExtensions implements CommandProfilerApi {

  public static boolean memoryUsage = false;
  public static boolean functionLineNumbers = false;
  public static boolean commandsMacroTemplates = true;
  public static boolean macroInstantiations = true;
  public static boolean onlineScoreboard = false;
  public static boolean localTrace = false;
  public static boolean localProfile = true;

  /**
   * Optional callback given each new online/scoreboard value after the field is updated; it is
   * skipped while null.
   */
  public static BooleanConsumer onlineScoreboardToggleHandler;

  @Override
  public void execute() {
    ProfilerExtension.registerMarker("cmdprof:event_types", true);
    ProfilerExtension.registerMarker("cmdprof:tree", true);
    ProfilerExtension.registerDynamicMarker("cmdprof:profiler", Profiler::isProfilerEnabled);

    ProfilerExtension.register("cmdprof:memory_usage", false, value -> memoryUsage = value, () -> memoryUsage);
    ProfilerExtension.register("cmdprof:function/line_numbers", false, value -> functionLineNumbers = value, () -> functionLineNumbers);
    ProfilerExtension.register("cmdprof:command/macro_templates", true, value -> commandsMacroTemplates = value, () -> commandsMacroTemplates);
    ProfilerExtension.register("cmdprof:macro/instantiations", true, value -> macroInstantiations = value, () -> macroInstantiations);
    ProfilerExtension.register("cmdprof:online/scoreboard", false, value -> {
      onlineScoreboard = value;
      if(onlineScoreboardToggleHandler != null) onlineScoreboardToggleHandler.accept(value);
    }, () -> onlineScoreboard);

    // Setters run on every config load or reset, not only on change, so loading a config with
    // trace off also clears the previous tree.
    ProfilerExtension.register("cmdprof:local/trace", false, value -> {
      localTrace = value;
      // Clear previous execution trace when trace collection is disabled
      if(!value) {
        Profiler.clearPreviousTree();
      }
    }, () -> localTrace);
    ProfilerExtension.register("cmdprof:local/profile", true, value -> {
      localProfile = value;
      // Clear merged execution profile when profile collection is disabled
      if(!value) {
        Profiler.clearMergedTree();
      }
    }, () -> localProfile);
  }
}
