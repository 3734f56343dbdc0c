// Stand-in for Minecraft's BaseCommandBlock (the game is not served here): the command a command block runs.
package net.minecraft.world.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;

public abstract class BaseCommandBlock {
    private String command = "";

    public String getCommand() { return command; }

    public void setCommand(String command) { this.command = command; }

    /**
     * No once-per-tick check here, unlike the game.
     */
    public boolean performCommand(ServerLevel level) {
        if (command.isEmpty()) {
            return false;
        }
        CommandSourceStack commandSourceStack = createCommandSourceStack(level);
        level.getServer().getCommands().performPrefixedCommand(commandSourceStack, command);
        return true;
    }

    public abstract CommandSourceStack createCommandSourceStack(ServerLevel level);
}
