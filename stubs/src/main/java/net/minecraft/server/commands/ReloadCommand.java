// Stand-in for Minecraft's ReloadCommand (the game is not served here): "reload" reloads the datapacks in the next tick.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class ReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)).executes(context -> {
            context.getSource().sendSuccess(() -> Component.literal("Reloading!"), true);
            context.getSource().getServer().reloadResources();
            return 0;
        }));
    }
}
