// Stand-in for Minecraft's dedicated server Main (the game is not served here): starts the server in a game dir.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        // The game dir is the first argument, not a named option.
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        Files.createDirectories(gameDir.resolve("config"));
        Files.createDirectories(gameDir.resolve("world").resolve("datapacks"));
        new MinecraftServer(gameDir).runServer();
        System.exit(0);
    }
}
