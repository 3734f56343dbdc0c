// Stand-in for Minecraft's ScoreboardCommand (the game is not served here): objectives add/remove, players set/reset.
package net.minecraft.server.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ScoreHolder;

/**
 * Registers only the objectives add/remove and players set/reset branches of scoreboard. Minecraft
 * also has list, modify, setdisplay, and players add, remove, get, list, enable and operation.
 * Objectives are named by plain words, and unknown or duplicate names fail. The criteria word is
 * parsed but ignored, while Minecraft creates the objective with that criterion. Targets is one
 * literal holder name. Minecraft instead resolves selectors and acts on every matched holder.
 */
public class ScoreboardCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("scoreboard").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("objectives")
                        .then(Commands.literal("add").then(word("objective").then(word("criteria").executes(c -> {
                            String name = StringArgumentType.getString(c, "objective");
                            if (board(c).getObjective(name) != null) {
                                throw new CommandSyntaxException("An objective already exists by that name", null, -1);
                            }
                            return send(c, "Created new objective " + board(c).addObjective(name));
                        }))))
                        .then(Commands.literal("remove").then(word("objective").executes(c -> {
                            Objective objective = objective(c);
                            board(c).removeObjective(objective);
                            return send(c, "Removed objective " + objective);
                        }))))
                .then(Commands.literal("players")
                        .then(Commands.literal("set").then(word("targets").then(word("objective")
                                .then(Commands.argument("score", IntegerArgumentType.integer()).executes(c -> {
                                    int score = IntegerArgumentType.getInteger(c, "score");
                                    board(c).setScore(holder(c), objective(c), score);
                                    return send(c, "Set " + objective(c) + " for " + name(c) + " to " + score);
                                })))))
                        .then(Commands.literal("reset").then(word("targets")
                                .executes(c -> {
                                    board(c).resetAllPlayerScores(holder(c));
                                    return send(c, "Reset scores for " + name(c));
                                })
                                .then(word("objective").executes(c -> {
                                    board(c).resetSinglePlayerScore(holder(c), objective(c));
                                    return send(c, "Reset " + objective(c) + " for " + name(c));
                                }))))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name) {
        return Commands.argument(name, StringArgumentType.word());
    }

    private static ServerScoreboard board(CommandContext<CommandSourceStack> c) { return c.getSource().getServer().getScoreboard(); }

    private static String name(CommandContext<CommandSourceStack> c) { return StringArgumentType.getString(c, "targets"); }

    private static ScoreHolder holder(CommandContext<CommandSourceStack> c) { return ScoreHolder.forNameOnly(name(c)); }

    private static Objective objective(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        String name = StringArgumentType.getString(c, "objective");
        Objective objective = board(c).getObjective(name);
        if (objective == null) {
            throw new CommandSyntaxException("Unknown scoreboard objective '" + name + "'", null, -1);
        }
        return objective;
    }

    private static int send(CommandContext<CommandSourceStack> c, String message) {
        c.getSource().sendSuccess(() -> Component.literal(message), true);
        return Command.SINGLE_SUCCESS;
    }
}
