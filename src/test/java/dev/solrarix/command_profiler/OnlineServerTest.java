/*
 * Runs the online service class as a second process on a free loopback port and points the server
 * at it through the cmdprof.websocket system property. online() opens a session with the online
 * view subcommand, takes the session id from the printed link, waits until the service logs that
 * session as opened, and then hands both harnesses and the id to the test body. Service output is
 * matched with regexes that include the id.
 */
package dev.solrarix.command_profiler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * /cmdprof online at the started server, with the service stand-in on a free loopback port.
 */
class OnlineServerTest {

    /**
     * Captures the session id after the '#' of the printed link, up to the next whitespace.
     */
    private static final Pattern LINK = Pattern.compile("Command profiler available here https://cmdprof\\.example/#(\\S+)");

    @TempDir Path dir;

    /**
     * Binding port 0 lets the system pick an unused port, and the socket is closed before
     * returning so the service can bind it.
     */
    private static int freePort() throws Exception {
        try(ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Test body, run only once the session is open on both sides.
     */
    private interface Session {
        void run(ServerHarness server, ServerHarness service, String id) throws Exception;
    }

    private void online(Session session) throws Exception {
        CommandProfilerServerTest.tickPack(dir);
        int port = freePort();
        try(ServerHarness service = ServerHarness.java(dir, "cmdprof.service.OnlineProfilerService", String.valueOf(port))) {
            // The server starts only after the service listens; otherwise view fails as in the
            // last test.
            service.await("Listening on 127.0.0.1:" + port);
            // ServerHarness.java places -D arguments before the main class, so this becomes a
            // system property of the server JVM.
            try(ServerHarness server = ServerHarness.server(dir, "-Dcmdprof.websocket=ws://127.0.0.1:" + port)) {
                // run returns the matching line, and the pattern is applied again to take the id
                // out of it.
                Matcher link = LINK.matcher(server.run("cmdprof online view", LINK.pattern()));
                assertTrue(link.find());
                service.await("Session " + link.group(1) + " opened");
                session.run(server, service, link.group(1));
            }
        }
    }

    @Test
    void viewGivesTheLinkOfTheSession() throws Exception {
        online((server, service, id) -> {
            server.run("cmdprof online view", "https://cmdprof.example/#" + id);
        });
    }

    @Test
    void ticksProfilesReachTheService() throws Exception {
        online((server, service, id) -> {
            server.run("cmdprof enable", "Enabled profiler");
            // The service prefixes each event with the session id in brackets, escaped here
            // because the text is a regex.
            service.await("\\[" + id + "\\]\\s+cmdprof:tag tag=minecraft:tick");
            service.await("\\[" + id + "\\]\\s+cmdprof:function function=ns:a");
        });
    }

    @Test
    void scoreboardChangesReachTheServiceOnlyWhenSynced() throws Exception {
        online((server, service, id) -> {
            server.run("scoreboard players set nobody o 3", "Set");
            // linesWithin gathers everything printed in 500 ms and moves the read position past
            // it, so none of those lines may mention the scoreboard while syncing is off, and
            // later awaits see only newer output.
            assertTrue(service.linesWithin(500).stream().noneMatch(line -> line.contains("scoreboard")));
            server.run("cmdprof config cmdprof:online/scoreboard true", "Updated command profiler config");
            // Turning syncing on sends a full snapshot that already holds the existing objective
            // o.
            service.await("\"full\":true.*\"o\"");
            server.run("scoreboard objectives add extra dummy", "extra");
            service.await("\"full\":true.*\"extra\"");
            server.run("scoreboard players set p extra 5", "Set");
            // A single score change is sent as one update, and a reset sends value null.
            service.await("\"objective\":\"extra\",\"holder\":\"p\",\"value\":5");
            server.run("scoreboard players reset p extra", "Reset|reset");
            service.await("\"objective\":\"extra\",\"holder\":\"p\",\"value\":null");
        });
    }

    @Test
    void stopClosesTheSession() throws Exception {
        online((server, service, id) -> {
            server.run("cmdprof online stop", "Stopped web command profiler");
            service.await("Session " + id + " closed");
            // A second stop finds no connection left.
            server.run("cmdprof online stop", "Command profiler does not have a web connection active");
        });
    }

    @Test
    void viewWithoutServiceAnswersTheFailure() throws Exception {
        // Nothing listens on the freshly freed port, so view answers with the failure prefix.
        try(ServerHarness server = ServerHarness.server(dir, "-Dcmdprof.websocket=ws://127.0.0.1:" + freePort())) {
            server.run("cmdprof online view", "Failed to start web command profiler: ");
        }
    }
}
