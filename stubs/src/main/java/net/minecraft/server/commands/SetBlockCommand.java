// Stand-in for Minecraft's SetBlockCommand (the game is not served here): places or clears a repeating command block.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;

/**
 * Registers setblock with plain integer coordinates and a block text. For
 * minecraft:repeating_command_block it stores a command block taking the Command tag. For
 * minecraft:air it drops the stored one. Any other block fails. Minecraft instead places any
 * block, accepts relative coordinates, and takes an optional destroy, keep or replace mode.
 */
public class SetBlockCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("x", IntegerArgumentType.integer()).then(Commands.argument("y", IntegerArgumentType.integer())
                        .then(Commands.argument("z", IntegerArgumentType.integer())
                                .then(Commands.argument("block", StringArgumentType.greedyString()).executes(SetBlockCommand::setBlock))))));
    }

    // Knows minecraft:air and minecraft:repeating_command_block{Command:"..."}.
    private static int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = new BlockPos(IntegerArgumentType.getInteger(context, "x"), IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z"));
        StringReader reader = new StringReader(StringArgumentType.getString(context, "block"));
        Identifier block = Identifier.read(reader);
        CompoundTag nbt = reader.canRead() ? CompoundTag.parse(reader) : new CompoundTag();
        if (reader.canRead()) {
            throw new CommandSyntaxException("Unexpected trailing data", reader.getString(), reader.getCursor());
        }
        if (block.equals(Identifier.parse("minecraft:air"))) {
            context.getSource().getLevel().setCommandBlock(pos, null);
        } else if (block.equals(Identifier.parse("minecraft:repeating_command_block"))) {
            context.getSource().getLevel().setCommandBlock(pos, nbt.getString("Command"));
        } else {
            throw new CommandSyntaxException("Unknown block type '" + block + "'", null, -1);
        }
        context.getSource().sendSuccess(() -> Component.literal("Changed the block at " + pos), true);
        return 1;
    }
}
