package dev.solrarix.command_profiler.common.extensions;

import net.minecraft.world.scores.Objective;

/**
 * Collects the scoreboard entries to send to the online profiler; implemented by
 * MinecraftServerMixin.
 */
public interface ScoreboardSyncExtension {
  /**
   * Throws by default, so calling it on a server without the mixin fails at once.
   */
  default void cmdprof$addDirtyObjectiveScoreHolder(Objective objective, String scoreHolder) {
    throw new UnsupportedOperationException("Implemented by MinecraftServerMixin");
  }
}
