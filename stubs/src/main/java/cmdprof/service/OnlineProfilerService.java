// Stand-in for the online profiler service: a loopback WebSocket server that prints uploaded profiles.
package cmdprof.service;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public final class OnlineProfilerService extends WebSocketServer {
    private static final SecureRandom RANDOM = new SecureRandom();

    private OnlineProfilerService(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: OnlineProfilerService <port> | <file.cmdprof>");
            System.exit(2);
        }
        if (args[0].matches("\\d+")) {
            new OnlineProfilerService(Integer.parseInt(args[0])).start();
            return;
        }
        try {
            System.out.println(String.join("\n", ProfileDecoder.decode(Files.readAllBytes(Path.of(args[0])))));
        } catch (RuntimeException e) {
            System.err.println("Cannot decode " + args[0] + ": " + e);
            System.exit(1);
        }
    }

    // Random 8-character URL-safe id
    private static String newId() {
        byte[] b = new byte[6];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    @Override
    public void onStart() {
        System.out.println("Listening on 127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String id = newId();
        conn.setAttachment(id);
        conn.send(id);
        System.out.println("Session " + id + " opened");
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("[" + conn.getAttachment() + "] " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        String prefix = "[" + conn.getAttachment() + "] ";
        byte[] data = new byte[message.remaining()];
        message.get(data);
        StringBuilder out = new StringBuilder();
        try {
            for (String line : ProfileDecoder.decode(data)) {
                out.append(out.isEmpty() ? "" : "\n").append(prefix).append(line);
            }
        } catch (RuntimeException e) {
            out.append(prefix).append("Cannot decode profile: ").append(e);
        }
        // One println keeps a tree together when sessions interleave
        System.out.println(out);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("Session " + conn.getAttachment() + " closed");
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        String who = conn == null ? "Server" : "Session " + conn.getAttachment();
        System.err.println(who + " error: " + ex);
        // Cannot listen: fail the process
        if (ex instanceof BindException) System.exit(1);
    }
}
