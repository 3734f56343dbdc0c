// Stand-in for Minecraft's MinecraftServer (the game is not served here): the dedicated server's tick loop and console.
package net.minecraft.server;

import com.mojang.brigadier.ParseResults;

import dev.solrarix.command_profiler.common.extensions.ScoreboardSyncExtension;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandResultCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements ScoreboardSyncExtension {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private static final long TICK_NANOS = 50_000_000L;
    private final long startNanos = System.nanoTime();
    private final Path gameDir;
    private final ServerLevel overworld = new ServerLevel(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final Queue<String> consoleInput = new ConcurrentLinkedQueue<>();
    private volatile boolean inputEnded;
    private Commands commands = new Commands();
    private final ServerFunctionManager functions;
    private boolean running = true;
    private boolean reloadPending;

    public MinecraftServer(Path gameDir) {
        this.gameDir = gameDir;
        this.functions = new ServerFunctionManager(this, loadLibrary());
    }

    private ServerFunctionLibrary loadLibrary() {
        CommandSourceStack source = createCommandSourceStack().withPermission(Commands.LEVEL_GAMEMASTERS).withSuppressedOutput();
        return new ServerFunctionLibrary(gameDir.resolve("world").resolve("datapacks"), commands.getDispatcher(), source);
    }

    public ServerFunctionManager getFunctions() { return functions; }
    public Commands getCommands() { return commands; }
    public ServerScoreboard getScoreboard() { return scoreboard; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, overworld, Vec3.ZERO, Commands.LEVEL_OWNERS, "Server", false, CommandResultCallback.EMPTY);
    }

    public void sendSystemMessage(Component message) { System.out.println(message.getString()); }

    // Applied in the next tick, after its console line.
    public void reloadResources() { reloadPending = true; }

    public void halt() { running = false; }

    // Ticks 20 times a second until stopped or standard input ends.
    public void runServer() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    consoleInput.add(line);
                }
            } catch (IOException e) {
                LOGGER.error("Console input failed", e);
            }
            inputEnded = true;
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("Done ({}s)! For help, type \"help\"", String.format("%.3f", (System.nanoTime() - startNanos) / 1e9));
        long nextTick = System.nanoTime();
        while (running) {
            tickServer();
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                LockSupport.parkNanos(wait);
            } else {
                nextTick = System.nanoTime();
            }
        }
        LOGGER.info("Stopping server");
    }

    // At most one console line, then a pending reload, the functions and the command blocks.
    public void tickServer() {
        String line = consoleInput.poll();
        // The server halts once standard input ends and is drained, while Minecraft's dedicated
        // server keeps running after its console input closes.
        if (line == null && inputEnded) {
            halt();
        } else if (line != null && line.endsWith("\t")) {
            String text = line.substring(0, line.length() - 1);
            text = text.startsWith("/") ? text.substring(1) : text;
            ParseResults<CommandSourceStack> parse = commands.getDispatcher().parse(text, createCommandSourceStack());
            String list = commands.getDispatcher().getCompletionSuggestions(parse).join().getList().stream()
                    .map(s -> s.getText()).collect(Collectors.joining(", "));
            System.out.println("Suggestions: " + list);
        } else if (line != null && !line.isBlank()) {
            commands.performPrefixedCommand(createCommandSourceStack(), line.strip());
        }
        if (reloadPending) {
            reloadPending = false;
            commands = new Commands();
            functions.postReload(loadLibrary());
        }
        functions.tick();
        overworld.tick();
    }
}
