// Stand-in for Minecraft's ServerLevel (the game is not served here): the overworld, holding the placed command blocks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.entity.CommandBlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Runs every stored command block's command on each tick, unlike Minecraft, where a repeating
 * block runs only when powered or set to always active.
 */
public class ServerLevel {
    private final MinecraftServer server;
    private final ResourceKey<ServerLevel> dimension = new ResourceKey<>(Identifier.parse("minecraft:overworld"));
    private final Map<BlockPos, CommandBlockEntity> commandBlocks = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public ResourceKey<ServerLevel> dimension() { return dimension; }

    public void setCommandBlock(BlockPos pos, @Nullable String command) {
        if (command == null) {
            commandBlocks.remove(pos);
        } else {
            commandBlocks.put(pos, new CommandBlockEntity(pos, command));
        }
    }

    public void tick() {
        for (CommandBlockEntity block : new ArrayList<>(commandBlocks.values())) {
            block.getCommandBlock().performCommand(this);
        }
    }
}
