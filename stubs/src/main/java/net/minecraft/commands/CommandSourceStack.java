// Stand-in for Minecraft's CommandSourceStack (the game is not served here): who runs a command, where, and with what rights.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements ExecutionCommandSource<CommandSourceStack> {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final int permissionLevel;
    private final String textName;
    private final boolean silent;
    private final CommandResultCallback resultCallback;

    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, int permissionLevel, String textName,
            boolean silent, CommandResultCallback resultCallback) {
        this.server = server;
        this.level = level;
        this.position = position;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.silent = silent;
        this.resultCallback = resultCallback;
    }

    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public String getTextName() { return textName; }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(server, this.level, position, level, textName, silent, resultCallback);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, level, position, permissionLevel, textName, true, resultCallback);
    }

    /**
     * The broadcastToOps flag is ignored, and both success and failure messages go to the server,
     * where Minecraft sends them to the source and, when the flag is true, also to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (!silent) {
            server.sendSystemMessage(message.get());
        }
    }

    public void sendFailure(Component message) {
        if (!silent) {
            server.sendSystemMessage(message);
        }
    }

    @Override
    public boolean hasPermission(int level) { return permissionLevel >= level; }

    @Override
    public CommandResultCallback callback() { return resultCallback; }

    @Override
    public CommandDispatcher<CommandSourceStack> dispatcher() { return server.getCommands().getDispatcher(); }

    // The message, then (when the error has a position) "...text<--[HERE]".
    @Override
    public void handleError(CommandSyntaxException e, boolean forked) {
        // The forked flag is ignored, so every error is reported. Minecraft's source reports an
        // error only when it is not forked, and Commands there adds the context line, not the
        // source.
        sendFailure(Component.literal(e.getRawMessage()));
        String input = e.getInput();
        if (input != null && e.getCursor() >= 0) {
            int cursor = Math.min(input.length(), e.getCursor());
            sendFailure(Component.literal((cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor)
                    + input.substring(cursor) + "<--[HERE]"));
        }
    }
}
