// Stand-in for Minecraft's Scoreboard (the game is not served here): objectives and holders' scores, with change hooks.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * addObjective takes only a name and silently replaces any objective already under that name.
 * Minecraft also takes criteria and display settings, and throws an exception on a duplicate name.
 * Scores are kept per holder name, then per objective.
 */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    // Holder name -> objective -> score.
    private final Map<String, Map<Objective, Score>> scores = new LinkedHashMap<>();

    public Objective addObjective(String name) {
        Objective objective = new Objective(name);
        objectives.put(name, objective);
        onObjectiveAdded(objective);
        return objective;
    }

    public @Nullable Objective getObjective(String name) { return objectives.get(name); }

    public Collection<Objective> getObjectives() { return Collections.unmodifiableCollection(objectives.values()); }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        scores.values().forEach(m -> m.remove(objective));
        onObjectiveRemoved(objective);
    }

    public void setScore(ScoreHolder holder, Objective objective, int value) {
        Score score = scores.computeIfAbsent(holder.getScoreboardName(), k -> new LinkedHashMap<>()).computeIfAbsent(objective, o -> new Score());
        score.value(value);
        onScoreChanged(holder, objective, score);
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> held = scores.get(holder.getScoreboardName());
        if (held != null && held.remove(objective) != null) {
            onPlayerScoreRemoved(holder, objective);
        }
    }

    public void resetAllPlayerScores(ScoreHolder holder) {
        if (scores.remove(holder.getScoreboardName()) != null) {
            onPlayerRemoved(holder);
        }
    }

    public @Nullable ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> held = scores.get(holder.getScoreboardName());
        return held == null ? null : held.get(objective);
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        scores.forEach((name, held) -> {
            Score score = held.get(objective);
            if (score != null) {
                out.add(new PlayerScoreEntry(name, score.value()));
            }
        });
        return out;
    }

    protected void onObjectiveAdded(Objective objective) {
    }

    protected void onObjectiveRemoved(Objective objective) {
    }

    protected void onPlayerRemoved(ScoreHolder holder) {
    }

    protected void onPlayerScoreRemoved(ScoreHolder holder, Objective objective) {
    }

    protected void onScoreChanged(ScoreHolder holder, Objective objective, Score score) {
    }
}
