package dev.solrarix.command_profiler.common.bench;

import com.mojang.brigadier.context.ContextChain;

import java.util.List;

import net.minecraft.commands.functions.InstantiatedFunction;

/**
 * A benchmark waiting for its turn: either the functions to run each iteration or a parsed
 * command, with the other null.
 */
public record QueuedBenchmark(String displayName, List<? extends InstantiatedFunction<?>> functions, ContextChain<?> command) {
}
