package dev.solrarix.command_profiler.common.websocket;

import dev.solrarix.command_profiler.common.Profiler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Connection to the online profiler service. The service answers a new connection with the
 * session id as its first text message; after that every tick's profile is sent as a binary
 * message. Network callbacks only queue work, which runTick runs on the server thread.
 */
public final class WebsocketApi {
  private WebsocketApi() {}

  /**
   * Concurrent because HTTP client threads add tasks while runTick polls them on the server
   * thread.
   */
  private static final ConcurrentLinkedQueue<Runnable> serverThreadTasks = new ConcurrentLinkedQueue<>();
  private static WebSocket socket;
  private static String sessionId;
  private static boolean connecting = false;
  /**
   * Sends are chained, as a WebSocket takes the next message only once the last one is sent.
   */
  private static CompletableFuture<WebSocket> lastSend;

  public static boolean isConnected() {
    // A socket counts as connected only once the session id has arrived, not when it opens.
    return sessionId != null;
  }

  /**
   * onConnect gets the session id and whether the link is new, and so worth broadcasting. An open
   * session is handed back at once, without broadcasting it again.
   */
  public static void connectWebsocket(BiConsumer<String, Boolean> onConnect, Consumer<String> onFailure) {
    if(isConnected()) {
      onConnect.accept(sessionId, false);
      return;
    }
    if(connecting) {
      onFailure.accept("a connection is already being opened");
      return;
    }
    connecting = true;
    // The system property cmdprof.websocket overrides the built-in endpoint.
    URI uri = URI.create(System.getProperty("cmdprof.websocket", "wss://cmdprof.example/ws"));
    HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, new Listener(onConnect))
      .whenComplete((ws, error) -> {
        // Success does nothing here; the connection completes when the listener receives the
        // session id.
        if(error != null) {
          // Async failures arrive wrapped in CompletionException, so the inner cause gives the
          // useful message. A missing message falls back to the class name.
          Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
          String reason = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
          serverThreadTasks.add(() -> {
            connecting = false;
            onFailure.accept(reason);
          });
        }
      });
  }

  /**
   * Returns false when no session was open.
   */
  public static boolean stopWebsocket() {
    if(!isConnected()) {
      return false;
    }
    lastSend.thenCompose(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "stopped"));
    // State is cleared at once, so the later onClose for this socket finds it no longer current
    // and changes nothing.
    closed(socket);
    return true;
  }

  public static void sendText(String text) {
    if(isConnected()) {
      lastSend = lastSend.thenCompose(ws -> ws.sendText(text, true));
    }
  }

  /**
   * Runs the queued callbacks, then sends the profile collected since the last tick.
   */
  public static void runTick() {
    Runnable task;
    // Callbacks run first, so a session opened or closed since the last tick applies before
    // sending.
    while((task = serverThreadTasks.poll()) != null) {
      task.run();
    }
    if(isConnected() && Profiler.isProfilerEnabled()) {
      ByteBuffer tree = ByteBuffer.wrap(Profiler.takeOnlineTree());
      lastSend = lastSend.thenCompose(ws -> ws.sendBinary(tree, true));
    }
  }

  private static void closed(WebSocket closedSocket) {
    // Events from a socket that is no longer the current one are ignored.
    if(socket == closedSocket) {
      socket = null;
      sessionId = null;
      lastSend = null;
    }
  }

  private static class Listener implements WebSocket.Listener {
    private final BiConsumer<String, Boolean> onConnect;
    private final StringBuilder text = new StringBuilder();
    private boolean opened = false;

    private Listener(BiConsumer<String, Boolean> onConnect) {
      this.onConnect = onConnect;
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      text.append(data);
      // Only the first complete message is the session id; later messages are read and discarded.
      if(last && !opened) {
        opened = true;
        String id = text.toString();
        serverThreadTasks.add(() -> {
          connecting = false;
          socket = webSocket;
          sessionId = id;
          lastSend = CompletableFuture.completedFuture(webSocket);
          Profiler.resetOnline();
          onConnect.accept(id, true);
        });
      }
      if(last) {
        text.setLength(0);
      }
      // Asks for the next message; without it the listener receives nothing more.
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      serverThreadTasks.add(() -> {
        connecting = false;
        closed(webSocket);
      });
      return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
      serverThreadTasks.add(() -> {
        connecting = false;
        closed(webSocket);
      });
    }
  }
}
