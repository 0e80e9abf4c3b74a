// Stand-in for the app's photo upload host: run as `java stubs/ImageServer.java PORT DIR`.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class ImageServer {

    public static void main(String[] args) throws IOException {
        final int port = Integer.parseInt(args[0]);
        final Path dir = Paths.get(args[1]);
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer;
                int code = 200;
                if ("POST".equals(exchange.getRequestMethod())) {
                    String name = UUID.randomUUID() + ".jpg";
                    try (InputStream in = exchange.getRequestBody()) {
                        Files.copy(in, dir.resolve(name));
                    }
                    answer = ("{\"url\": \"http://127.0.0.1:" + port + "/" + name + "\"}")
                            .getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                } else {
                    Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1));
                    if (Files.isRegularFile(file)) {
                        answer = Files.readAllBytes(file);
                    } else {
                        code = 404;
                        answer = "not found".getBytes(StandardCharsets.UTF_8);
                    }
                }
                exchange.sendResponseHeaders(code, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }
}
