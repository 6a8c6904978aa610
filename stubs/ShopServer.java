/*
 * Stand-in for the shop's config, update and download servers (JDK only):
 *   java stubs/ShopServer.java PORT DIR
 * GET serves the file DIR/<path>; POST answers with DIR/<path>/<appType>.json, appType read from
 * the JSON body; 404 where there is no such file.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {
    private static final Pattern APP_TYPE = Pattern.compile("\"appType\"\\s*:\\s*\"([\\w.-]+)\"");

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (exchange.getRequestMethod().equals("POST")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = APP_TYPE.matcher(body);
                file = m.find() ? file.resolve(m.group(1) + ".json") : null;
            }
            if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] data = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type",
                        file.toString().endsWith(".json") ? "application/json" : "application/octet-stream");
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            }
            exchange.close();
        });
        server.start();
        System.out.println("ShopServer on http://127.0.0.1:" + args[0] + "/ serving " + root);
    }
}
