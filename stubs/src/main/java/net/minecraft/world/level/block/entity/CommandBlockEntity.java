// Stand-in for Minecraft's CommandBlockEntity (the game is not served here): a command block placed at a position.
package net.minecraft.world.level.block.entity;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BaseCommandBlock;

/**
 * Keeps just a position and one command, without Minecraft's powered, auto and conditional state
 * for the block.
 */
public class CommandBlockEntity {
    private final BlockPos pos;
    private final BaseCommandBlock commandBlock = new BaseCommandBlock() {
        @Override
        public CommandSourceStack createCommandSourceStack(ServerLevel level) {
            return new CommandSourceStack(level.getServer(), level, pos.getCenter(), Commands.LEVEL_GAMEMASTERS, "@", true, CommandResultCallback.EMPTY);
        }
    };

    public CommandBlockEntity(BlockPos pos, String command) {
        this.pos = pos;
        commandBlock.setCommand(command);
    }

    public BaseCommandBlock getCommandBlock() { return commandBlock; }
}
