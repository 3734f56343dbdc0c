package dev.solrarix.command_profiler.common.bench;

/**
 * Time per iteration in nanoseconds and the standard deviation of the kept samples.
 */
public record BenchmarkResults(double timeAvg, double stdDev) {
}
