/*
 * Single-method contract; the implementation shown registers the profiler's extensions in execute.
 */
package dev.solrarix.command_profiler.common;

public interface CommandProfilerApi {
  void execute();
}
