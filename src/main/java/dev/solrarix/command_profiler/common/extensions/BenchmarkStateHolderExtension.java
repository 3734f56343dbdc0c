package dev.solrarix.command_profiler.common.extensions;

import dev.solrarix.command_profiler.common.bench.QueuedBenchmark;
import dev.solrarix.command_profiler.common.bench.RunningBenchmark;

/**
 * Benchmark queue of the ServerFunctionManager; implemented by ServerFunctionManagerMixin.
 */
public interface BenchmarkStateHolderExtension {
  /**
   * Throws by default, so a queue request on a class without the mixin fails at once instead of
   * being dropped.
   */
  default void cmdprof$queueBenchmark(QueuedBenchmark benchmark) {
    throw new UnsupportedOperationException("Implemented by ServerFunctionManagerMixin");
  }

  /**
   * Stops the running benchmark and returns it, or returns null when none was running.
   */
  default RunningBenchmark cmdprof$cancelBenchmark() {
    throw new UnsupportedOperationException("Implemented by ServerFunctionManagerMixin");
  }
}
