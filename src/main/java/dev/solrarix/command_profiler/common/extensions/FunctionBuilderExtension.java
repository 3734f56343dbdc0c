package dev.solrarix.command_profiler.common.extensions;

/**
 * Hands the line number of the line just added to a FunctionBuilder to its entry.
 */
public interface FunctionBuilderExtension {
  /**
   * Call right after adding a line; it numbers the latest entry.
   */
  void cmdprof$assignLineNumber(int line);
}
