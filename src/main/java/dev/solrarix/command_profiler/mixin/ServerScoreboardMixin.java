/*
 * Flags scoreboard changes for the profiler's scoreboard sync. Adding or removing an objective
 * always sets a global resync flag. When onlineScoreboard is on, score changes and removals report
 * each affected pair of objective and score holder name to the server through its dirty-holder
 * extension method, so only those entries need resending.
 */
package dev.solrarix.command_profiler.mixin;

import dev.solrarix.command_profiler.CommandProfilerMain;
import dev.solrarix.command_profiler.common.CommandProfilerExtensions;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.ScoreHolder;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerScoreboard.class)
public class ServerScoreboardMixin {

	/**
	 * Target of the dirty-holder reports; the server class carries the extension method called
	 * below.
	 */
	@Shadow
	@Final
	private MinecraftServer server;

	/**
	 * Objective changes set the resync flag whether or not onlineScoreboard is enabled.
	 */
	@Inject(method = {"onObjectiveAdded"}, at = {@At("HEAD")})
	public void onObjectiveAdded(Objective objective, CallbackInfo ci) {
		CommandProfilerMain.needScoreboardResync = true;
	}

	@Inject(method = {"onObjectiveRemoved"}, at = {@At("HEAD")})
	public void onObjectiveRemoved(Objective objective, CallbackInfo ci) {
		CommandProfilerMain.needScoreboardResync = true;
	}

	/**
	 * Removing a holder can affect its score in any objective, so the holder is reported once for
	 * every current objective.
	 */
	@Inject(method = {"onPlayerRemoved"}, at = {@At("HEAD")})
	public void onPlayerRemoved(ScoreHolder player, CallbackInfo ci) {
		if(!CommandProfilerExtensions.onlineScoreboard) {
			return;
		}
		// The cast through Object lets the mixin reach the target class's own methods.
		ServerScoreboard scoreboard = (ServerScoreboard) (Object) this;
		for(var obj : scoreboard.getObjectives()) {
			server.cmdprof$addDirtyObjectiveScoreHolder(obj, player.getScoreboardName());
		}
	}

	@Inject(method = {"onPlayerScoreRemoved"}, at = {@At("HEAD")})
	public void onPlayerScoreRemoved(ScoreHolder player, Objective objective, CallbackInfo ci) {
		if(!CommandProfilerExtensions.onlineScoreboard) {
			return;
		}
		server.cmdprof$addDirtyObjectiveScoreHolder(objective, player.getScoreboardName());
	}

	/**
	 * Reported by holder name, the same key used by the removal hooks above.
	 */
	@Inject(method = {"onScoreChanged"}, at = {@At("HEAD")})
	public void onScoreChanged(ScoreHolder owner, Objective objective, Score score, CallbackInfo ci) {
		if(!CommandProfilerExtensions.onlineScoreboard) {
			return;
		}
		server.cmdprof$addDirtyObjectiveScoreHolder(objective, owner.getScoreboardName());
	}

}
