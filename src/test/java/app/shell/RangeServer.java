package app.shell;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** A local HTTP server on 127.0.0.1 that serves one resource and honours single byte ranges. */
public final class RangeServer implements AutoCloseable {
  public final byte[] data;
  /** "path range token" of every request, in order. */
  public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
  /** Paths answered with a redirect to another path, or with 404 when mapped to null. */
  public final Map<String, String> redirects = Collections.synchronizedMap(new HashMap<>());
  /** When set, every request gets this status and no body. */
  public volatile int status;
  /** Answers 200 with the whole resource and no Content-Range. */
  public volatile boolean ignoreRange;
  /** Sends one byte less than each range asks for. */
  public volatile boolean shortRanges;
  /** When set, holds every request but a range from 0 until it opens. */
  public volatile CountDownLatch gate;
  private final HttpServer server;

  public RangeServer(int size) throws IOException {
    data = new byte[size];
    new Random(size).nextBytes(data);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    String range = ex.getRequestHeaders().getFirst("Range");
    requests.add(path + " " + range + " " + ex.getRequestHeaders().getFirst("X-Token"));
    try (OutputStream out = ex.getResponseBody()) {
      if (redirects.containsKey(path)) {
        String to = redirects.get(path);
        if (to != null) ex.getResponseHeaders().add("Location", url(to));
        ex.sendResponseHeaders(to != null ? 302 : 404, -1);
        return;
      }
      if (status != 0) {
        ex.sendResponseHeaders(status, -1);
        return;
      }
      long start = 0;
      long end = data.length - 1;
      boolean ranged = range != null && !ignoreRange;
      if (ranged) {
        String[] r = range.substring("bytes=".length()).split("-", -1);
        start = Long.parseLong(r[0]);
        if (!r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
        ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
      }
      CountDownLatch g = gate;
      if (g != null && (start > 0 || !ranged)) g.await();
      int len = (int) (end - start + 1) - (ranged && shortRanges ? 1 : 0);
      ex.sendResponseHeaders(ranged ? 206 : 200, len);
      out.write(data, (int) start, len);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
