package dev.solrarix.command_profiler.common.bench;

import com.mojang.brigadier.context.ContextChain;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.util.List;

import net.minecraft.commands.functions.InstantiatedFunction;

/**
 * Measurement state of the benchmark that is running; ServerFunctionManagerMixin adds one sample
 * per tick once the warm-up ticks are spent.
 */
public class RunningBenchmark {
  public static final int WARMUP_TICKS = 20;

  public final String displayName;
  public final List<? extends InstantiatedFunction<?>> functions;
  public final ContextChain<?> command;
  public int remainingWarmup = WARMUP_TICKS;
  public long totalIterations = 0;
  public long totalTime = 0;
  /**
   * Nanoseconds per iteration, one kept sample per tick.
   */
  public final DoubleArrayList samples = new DoubleArrayList();

  public RunningBenchmark(String displayName, List<? extends InstantiatedFunction<?>> functions, ContextChain<?> command) {
    this.displayName = displayName;
    this.functions = functions;
    this.command = command;
  }

  /**
   * The average is the total time over the total iterations of the kept samples; the deviation is
   * that of the samples around their mean.
   */
  public BenchmarkResults getResults() {
    // Weighted by iterations, unlike the sample mean: 100 iterations at 10 ns and 1 at 30 ns give
    // about 10.2 ns, while the mean is 20 ns. Zero iterations gives NaN or Infinity rather than
    // throwing.
    double timeAvg = (double) totalTime / totalIterations;
    double mean = 0;
    for(double sample : samples) {
      mean += sample;
    }
    mean /= samples.size();
    double variance = 0;
    for(double sample : samples) {
      variance += (sample - mean) * (sample - mean);
    }
    // Divides by the sample count, not count minus one: samples 10 and 20 give variance 25 and
    // deviation 5.
    variance /= samples.size();
    return new BenchmarkResults(timeAvg, Math.sqrt(variance));
  }
}
