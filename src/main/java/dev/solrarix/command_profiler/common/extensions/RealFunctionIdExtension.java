package dev.solrarix.command_profiler.common.extensions;

/**
 * The id the profiler records for a function, the macro's own id for an instantiated macro.
 */
public interface RealFunctionIdExtension {
  /**
   * Lets profiles group every instantiation of one macro under a single id.
   */
  String cmdprof$getRealId();
}
