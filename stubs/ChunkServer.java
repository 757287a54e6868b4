// Stand-in for the upload server, which can't be had here: it takes the Uploader's POSTs, stores each
// body as DIR/<account id>/<chunk id>.m4a, prints a line for it and answers 201.
// Start it with: java stubs/ChunkServer.java PORT DIR
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ChunkServer {
  public static void main(String[] args) throws IOException {
    Path dir = Path.of(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/chunks", exchange -> {
      Headers headers = exchange.getRequestHeaders();
      String account = headers.getFirst("X-Account-Id");
      String chunk = headers.getFirst("X-Chunk-Id");
      if (!"POST".equals(exchange.getRequestMethod()) || account == null || chunk == null) {
        exchange.sendResponseHeaders(400, -1);
      } else {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Path file = Files.createDirectories(dir.resolve(account)).resolve(chunk + ".m4a");
        Files.write(file, body);
        System.out.printf("account=%s chunk=%s bytes=%d duration=%ss startedAt=%s%n", account, chunk, body.length,
            headers.getFirst("X-Duration-Sec"), headers.getFirst("X-Started-At"));
        exchange.sendResponseHeaders(201, -1);
      }
      exchange.close();
    });
    server.start();
    System.out.println("ChunkServer on http://localhost:" + args[0] + "/chunks, storing in " + dir);
  }
}
