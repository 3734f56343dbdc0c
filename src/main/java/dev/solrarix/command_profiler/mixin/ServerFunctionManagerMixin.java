/*
 * Wraps each non-empty function tag run in profiler enter and exit calls, and runs queued
 * benchmarks once per tick after the second tag execution in the server tick. Benchmark state is
 * one running benchmark plus a first-in, first-out queue. Each tick the running one gets a 2 ms
 * calibration pass and a measured pass capped at 40 ms. Warmup passes are discarded, and after 500
 * samples the result is announced and the slot is freed for the next queued entry. A reload clears
 * both the running benchmark and the queue, and every tick also collects profiler events and
 * advances the websocket API.
 */
package dev.solrarix.command_profiler.mixin;

import com.mojang.brigadier.context.ContextChain;

import dev.solrarix.command_profiler.common.Profiler;
import dev.solrarix.command_profiler.common.bench.BenchmarkResults;
import dev.solrarix.command_profiler.common.bench.QueuedBenchmark;
import dev.solrarix.command_profiler.common.bench.RunningBenchmark;
import dev.solrarix.command_profiler.common.extensions.BenchmarkStateHolderExtension;
import dev.solrarix.command_profiler.common.websocket.WebsocketApi;

import it.unimi.dsi.fastutil.longs.LongIntPair;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.execution.CommandQueueEntry;
import net.minecraft.commands.execution.Frame;
import net.minecraft.commands.execution.tasks.BuildContexts;
import net.minecraft.commands.execution.tasks.CallFunction;
import net.minecraft.commands.functions.CommandFunction;
import net.minecraft.commands.functions.InstantiatedFunction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerFunctionLibrary;
import net.minecraft.server.ServerFunctionManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerFunctionManager.class)
public abstract class ServerFunctionManagerMixin implements BenchmarkStateHolderExtension {

    /**
     * Used only to create a command source for the start, finish and reload-cancel chat messages.
     */
    @Shadow @Final private MinecraftServer server;

    @Shadow public abstract CommandSourceStack getGameLoopSender();

    /**
     * Null means no benchmark is running; it is filled only from the queue in tickEnd and cleared
     * on finish, cancel or reload.
     */
    @Unique
    private RunningBenchmark runningBenchmark = null;
    /**
     * Entries are appended at the end and taken from the front, so benchmarks start in the order
     * they were queued.
     */
    @Unique
    private final ArrayList<QueuedBenchmark> queuedBenchmarks = new ArrayList<>();

    @Inject(method = {"executeTagFunctions"}, at = {@At("HEAD")})
    public void tagStart(Collection<CommandFunction<?>> collection, Identifier tagId, CallbackInfo ci) {
        // Same condition as tagEnd, so an empty tag produces neither an enter nor an exit and the
        // two calls stay paired.
        if(Profiler.isProfilerEnabled() && !collection.isEmpty()) {
            Profiler.enterTag(tagId.toString());
        }
    }

    @Inject(method = {"executeTagFunctions"}, at = {@At("TAIL")})
    public void tagEnd(Collection<CommandFunction<?>> collection, Identifier tagId, CallbackInfo ci) {
        if(Profiler.isProfilerEnabled() && !collection.isEmpty()) {
            Profiler.exit();
        }
    }

    /**
     * Runs the benchmark repeatedly inside one command execution context until the time cap
     * (microseconds) passes or the iteration cap is reached, and returns elapsed nanoseconds with
     * the iteration count. A cap of zero or less disables the count limit, and the do-while always
     * runs at least one iteration.
     */
    @Unique
    private LongIntPair runCappedIterations(RunningBenchmark benchmark, int iterationCap, long timeCapUs) {
        long start = System.nanoTime();
        final CommandSourceStack sender = getGameLoopSender();
        // A one-element array so the lambdas can increment the count that is read back after
        // execution.
        int[] iterations = new int[1];

        // A parsed command takes precedence; the function list is used only when no command is
        // set.
        if(benchmark.command != null) {
            ContextChain<CommandSourceStack> command = (ContextChain<CommandSourceStack>) benchmark.command;
            Commands.executeCommandInContext(sender, context -> {
                final Frame frame = new Frame(1, CommandResultCallback.EMPTY, context.frameControlForDepth(1));
                long end;
                // The deadline is start plus timeCapUs × 1000 ns, so a 2000 µs cap stops the loop
                // once 2,000,000 ns have elapsed since the method began.
                do {
                    iterations[0]++;
                    context.queueNext(new CommandQueueEntry<>(frame, new BuildContexts.TopLevel<>(
                            benchmark.displayName, command, sender
                    )));
                    context.runCommandQueue();
                    // Restores the quota to the full limit after each run, so each iteration gets
                    // its own command budget instead of sharing one across the loop.
                    context.commandQuota = context.commandLimit;
                    end = System.nanoTime();
                } while(end < start + timeCapUs * 1000 && (iterationCap <= 0 || iterations[0] < iterationCap));
            });
        }else {
            if(benchmark.functions.size() == 1) {
                InstantiatedFunction<CommandSourceStack> function = (InstantiatedFunction<CommandSourceStack>) benchmark.functions.getFirst();
                Commands.executeCommandInContext(sender, context -> {
                    final Frame frame = new Frame(1, CommandResultCallback.EMPTY, context.frameControlForDepth(1));
                    long end;
                    do {
                        iterations[0]++;
                        context.queueNext(new CommandQueueEntry<>(frame, new CallFunction<>(function, sender.callback(), false).bind(sender)));
                        context.runCommandQueue();
                        context.commandQuota = context.commandLimit;
                        end = System.nanoTime();
                    } while(end < start + timeCapUs * 1000 && (iterationCap <= 0 || iterations[0] < iterationCap));
                });
            }else {
                // With several functions, one iteration runs all of them in list order, draining
                // the queue and restoring the quota after each function.
                Commands.executeCommandInContext(sender, context -> {
                    final Frame frame = new Frame(1, CommandResultCallback.EMPTY, context.frameControlForDepth(1));
                    long end;
                    do {
                        iterations[0]++;
                        for(var queued : benchmark.functions) {
                            // noinspection unchecked
                            InstantiatedFunction<CommandSourceStack> function = (InstantiatedFunction<CommandSourceStack>) queued;
                            context.queueNext(new CommandQueueEntry<>(frame, new CallFunction<>(function, sender.callback(), false).bind(sender)));
                            context.runCommandQueue();
                            context.commandQuota = context.commandLimit;
                        }
                        end = System.nanoTime();
                    } while(end < start + timeCapUs * 1000 && (iterationCap <= 0 || iterations[0] < iterationCap));
                });
            }
        }

        // The elapsed time includes context setup, measured from the same start as the loop
        // deadline.
        return LongIntPair.of(System.nanoTime() - start, iterations[0]);
    }

    /**
     * Picks a unit by magnitude, keeping one decimal below 100 of a unit and whole numbers up to
     * 1000. For example, 50 gives "50.0 ns", 1234.5 gives floor(12.345)/10 = "1.2 µs", and 250000
     * gives "250 µs".
     */
    @Unique
    private String timeUnit(double ns) {
        if(ns < 100) {
            return (Math.floor(ns * 10) / 10) + " ns";
        }else if(ns < 1000L) {
            return ((int) ns) + " ns";
        }else if(ns < 100000L) {
            return (Math.floor(ns / 100) / 10) + " µs";
        }else if(ns < 1000000L) {
            return ((int) (ns / 1000)) + " µs";
        }else if(ns < 100000000L) {
            return (Math.floor(ns / 100000) / 10) + " ms";
        }else if(ns < 1000000000L) {
            return ((int) (ns / 1000000)) + " ms";
        }else {
            return (Math.floor(ns / 100000000) / 10) + " s";
        }
    }

    /**
     * Ordinal 1 places this after the second executeTagFunctions call in tick, so benchmarking
     * follows the tick's tag functions.
     */
    @Inject(method = {"tick"}, at = { @At(value = "INVOKE", target = "Lnet/minecraft/server/ServerFunctionManager;executeTagFunctions(Ljava/util/Collection;Lnet/minecraft/resources/Identifier;)V", ordinal = 1, shift = At.Shift.AFTER) })
    public void tickEnd(CallbackInfo ci) {
        if(runningBenchmark != null) {
            // Calibration pass with no count cap and a 2 ms limit, measuring how many iterations
            // fit in that time.
            LongIntPair calibration = runCappedIterations(runningBenchmark, 0, 2000);
            // Scales the calibration count to 40 ms. For example, 100 iterations in 2,000,000 ns
            // give mult 20 and an iteration cap of 2000.
            double mult = 40_000_000.0 / calibration.leftLong();

            // The measured pass is bounded both by the scaled iteration count and by 40 ms
            // (40,000 µs), whichever is reached first. A zero or negative product means no count
            // cap, so an iteration slower than 40 ms runs once.
            LongIntPair iters = runCappedIterations(runningBenchmark, (int) (calibration.rightInt() * mult), 40_000);
            double nsPerIter = (double) iters.leftLong() / iters.rightInt();

            // Warmup passes still run both passes but contribute nothing to the totals or samples.
            if(runningBenchmark.remainingWarmup >= 1) {
                runningBenchmark.remainingWarmup--;
            }else {
                runningBenchmark.totalIterations += iters.rightInt();
                runningBenchmark.totalTime += iters.leftLong();
                runningBenchmark.samples.add(nsPerIter);
                // After 500 measured samples the results are reported. The iter/t figure divides
                // 50,000,000 ns by the mean, so a 10,000 ns average shows 5000.
                if(runningBenchmark.samples.size() >= 500) {
                    BenchmarkResults results = runningBenchmark.getResults();
                    server.createCommandSourceStack()
                            .sendSuccess(() -> Component.literal("Finished benchmark "+ runningBenchmark.displayName + ": " + timeUnit(results.timeAvg()) + " ± " + timeUnit(results.stdDev()) + " (" + ((int)(50_000_000 / results.timeAvg())) + " iter/t)"), true);
                    runningBenchmark = null;
                }
            }
        }

        // Also runs right after a finish, so the next benchmark is announced in the same tick but
        // first measured on the following one.
        if(runningBenchmark == null && !queuedBenchmarks.isEmpty()) {
            QueuedBenchmark nextBenchmark = queuedBenchmarks.removeFirst();
            runningBenchmark = new RunningBenchmark(nextBenchmark.displayName(), nextBenchmark.functions(), nextBenchmark.command());
            server.createCommandSourceStack()
                    .sendSuccess(() -> Component.literal("Started benchmark "+ nextBenchmark.displayName()), true);
        }

        if(Profiler.isProfilerEnabled()) {
            Profiler.collectEvents();
        }

        WebsocketApi.runTick();
    }

    @Override
    public void cmdprof$queueBenchmark(QueuedBenchmark benchmark) {
        queuedBenchmarks.add(benchmark);
    }

    @Override
    public RunningBenchmark cmdprof$cancelBenchmark() {
        RunningBenchmark benchmark = runningBenchmark;
        runningBenchmark = null;
        return benchmark;
    }

    @Inject(method = { "postReload" }, at = { @At("HEAD") })
    public void postReload(ServerFunctionLibrary serverFunctionLibrary, CallbackInfo ci) {
        // The count covers queued entries plus the running one. For example, two queued and one
        // running report "Cancelled 3 benchmark(s)".
        if(!queuedBenchmarks.isEmpty() || runningBenchmark != null) {
            int count = queuedBenchmarks.size() + (runningBenchmark == null ? 0 : 1);
            server.createCommandSourceStack()
                    .sendSuccess(() -> Component.literal("Cancelled " + count + " benchmark(s) due to reload"), true);
        }
        runningBenchmark = null;
        queuedBenchmarks.clear();
    }
}
