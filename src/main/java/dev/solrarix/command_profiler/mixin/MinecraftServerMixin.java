/*
 * Collects changed scoreboard entries into a set during the tick and, at the end of tickServer,
 * sends them to the online profiler as one JSON text message. A pending resync flag makes it send
 * every objective with all its scores instead; otherwise only the queued objective and holder
 * pairs go out, and an idle tick sends nothing. While offline or with the online scoreboard option
 * off, queued changes are dropped each tick.
 */
package dev.solrarix.command_profiler.mixin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.solrarix.command_profiler.CommandProfilerMain;
import dev.solrarix.command_profiler.common.CommandProfilerExtensions;
import dev.solrarix.command_profiler.common.extensions.ScoreboardSyncExtension;
import dev.solrarix.command_profiler.common.websocket.WebsocketApi;

import it.unimi.dsi.fastutil.Pair;

import java.util.LinkedHashSet;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.ScoreHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sends the scoreboard to the online profiler at the end of each tick: whole when a resync is
 * flagged, otherwise only the objective and holder pairs that changed.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin implements ScoreboardSyncExtension {

    @Shadow public abstract ServerScoreboard getScoreboard();

    /**
     * Insertion-ordered and deduplicated, so changing the same holder's score several times in a
     * tick yields one entry, kept in the order of first change.
     */
    @Unique private final LinkedHashSet<Pair<Objective, String>> dirtyScores = new LinkedHashSet<>();

    @Override
    public void cmdprof$addDirtyObjectiveScoreHolder(Objective objective, String scoreHolder) {
        dirtyScores.add(Pair.of(objective, scoreHolder));
    }

    @Inject(method = "tickServer", at = @At("TAIL"))
    private void syncScoreboard(CallbackInfo ci) {
        // Clearing here keeps the set from growing while nothing is sent, so a later session
        // starts empty; the resync flag is left untouched and is still honoured once connected.
        if(!WebsocketApi.isConnected() || !CommandProfilerExtensions.onlineScoreboard) {
            dirtyScores.clear();
            return;
        }
        ServerScoreboard scoreboard = getScoreboard();
        JsonObject message = new JsonObject();
        message.addProperty("type", "scoreboard");
        // The flag is cleared before the full dump is built. The dirty set is cleared afterwards
        // too, because the dump already holds those scores.
        if(CommandProfilerMain.needScoreboardResync) {
            CommandProfilerMain.needScoreboardResync = false;
            JsonObject objectives = new JsonObject();
            for(Objective objective : scoreboard.getObjectives()) {
                JsonObject scores = new JsonObject();
                for(PlayerScoreEntry entry : scoreboard.listPlayerScores(objective)) {
                    // Each objective maps holder name to value, for example {"o":{"x":1}}.
                    scores.addProperty(entry.owner(), entry.value());
                }
                objectives.add(objective.getName(), scores);
            }
            message.addProperty("full", true);
            message.add("objectives", objectives);
        } else if(!dirtyScores.isEmpty()) {
            JsonArray scores = new JsonArray();
            for(Pair<Objective, String> dirty : dirtyScores) {
                // The score is read at send time, so several changes in one tick report only the
                // final value.
                ReadOnlyScoreInfo score = scoreboard.getPlayerScoreInfo(ScoreHolder.forNameOnly(dirty.right()), dirty.left());
                JsonObject entry = new JsonObject();
                entry.addProperty("objective", dirty.left().getName());
                entry.addProperty("holder", dirty.right());
                // A removed score is sent as null
                entry.addProperty("value", score == null ? null : score.value());
                scores.add(entry);
            }
            message.addProperty("full", false);
            message.add("scores", scores);
        } else {
            // No message is built for a tick without changes, and the empty set needs no clearing.
            return;
        }
        dirtyScores.clear();
        WebsocketApi.sendText(message.toString());
    }
}
