package dev.solrarix.command_profiler.common.extensions;

/**
 * Line number and source text of a function line, carried by UnboundEntryAction and
 * MacroFunction.Entry. Actions that are not function lines keep these defaults.
 */
public interface CommandMetadataExtension {
  default int cmdprof$getLineNumber() {
    return 0;
  }

  /**
   * The default setters drop the value, so only the mixed-in classes store anything.
   */
  default void cmdprof$setLineNumber(int line) {
  }

  default String cmdprof$getOriginalCommand() {
    return null;
  }

  default void cmdprof$setOriginalCommand(String command) {
  }
}
