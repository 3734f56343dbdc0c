// Stand-in for Minecraft's SayCommand (the game is not served here): "say <message>" prints "[name] message".
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Registers say, sending "[name] message" only to the server's system output, whereas Minecraft
 * broadcasts it to players as chat.
 */
public class SayCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("say").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("message", StringArgumentType.greedyString()).executes(context -> {
                    CommandSourceStack source = context.getSource();
                    String message = StringArgumentType.getString(context, "message");
                    source.getServer().sendSystemMessage(Component.literal("[" + source.getTextName() + "] " + message));
                    return 1;
                })));
    }
}
