// Stand-in for the field-ops server, which can't be had here: serves the files it is given
// and records each position that the app sends.
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FieldOpsServer {
  /** Each position received, with its cookie; also printed. */
  public final List<String> positions = new CopyOnWriteArrayList<>();

  private final HttpServer http;

  /** Starts on 127.0.0.1, at a free port, serving the files under {@code files}. */
  public FieldOpsServer(Path files) throws IOException {
    Path root = files.toAbsolutePath().normalize();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", exchange -> {
      try {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/location") && exchange.getRequestMethod().equals("POST")) {
          String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
          String line = "position " + body + " cookie " + exchange.getRequestHeaders().getFirst("Cookie");
          positions.add(line);
          System.out.println("field-ops server: " + line);
          exchange.sendResponseHeaders(204, -1);
          return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
          exchange.sendResponseHeaders(404, -1);
          return;
        }
        byte[] data = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
      } finally {
        exchange.close();
      }
    });
    http.start();
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }
}
