// Stand-in for Minecraft's ServerScoreboard (the game is not served here): the server's scoreboard, whose hooks the mod watches.
package net.minecraft.server;

import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Score;
import net.minecraft.world.scores.ScoreHolder;
import net.minecraft.world.scores.Scoreboard;

/**
 * These hooks only call the superclass, while Minecraft's also send the changes to players and
 * mark the scoreboard data for saving.
 */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;

    public ServerScoreboard(MinecraftServer server) { this.server = server; }

    @Override
    protected void onObjectiveAdded(Objective objective) { super.onObjectiveAdded(objective); }

    @Override
    protected void onObjectiveRemoved(Objective objective) { super.onObjectiveRemoved(objective); }

    @Override
    protected void onPlayerRemoved(ScoreHolder holder) { super.onPlayerRemoved(holder); }

    @Override
    protected void onPlayerScoreRemoved(ScoreHolder holder, Objective objective) { super.onPlayerScoreRemoved(holder, objective); }

    @Override
    protected void onScoreChanged(ScoreHolder holder, Objective objective, Score score) { super.onScoreChanged(holder, objective, score); }
}
