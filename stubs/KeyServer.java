// Stand-in for the licence key server, which checks purchased keys and cannot be had here. Like
// any licence server stand-in it refuses every key: each request gets HTTP 403 with a message
// naming the key it carried. It issues and accepts no key.
// Start: java stubs/KeyServer.java <port>   (0 takes any free port; the address is printed)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class KeyServer {
  private KeyServer() {}

  /** Starts the server on the loopback address; its address is http://127.0.0.1:port. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String key = "";
      String query = exchange.getRequestURI().getRawQuery();
      for (String pair : query == null ? new String[0] : query.split("&")) {
        if (pair.startsWith("key=")) key = URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8);
      }
      byte[] body = ("Chave recusada pelo servidor: " + key + ". Esta chave não está ativa.")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      exchange.sendResponseHeaders(403, body.length);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
  }
}
