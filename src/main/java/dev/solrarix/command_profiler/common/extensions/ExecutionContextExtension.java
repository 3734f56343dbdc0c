package dev.solrarix.command_profiler.common.extensions;

import dev.solrarix.command_profiler.common.ExecutionDepthTracker;

/**
 * Gives each ExecutionContext its own depth tracker.
 */
public interface ExecutionContextExtension {
  /**
   * No default, so every implementing class must supply the tracker itself.
   */
  ExecutionDepthTracker cmdprof$depthTracker();
}
