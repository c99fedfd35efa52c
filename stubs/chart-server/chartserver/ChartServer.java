// Stand-in for the chart server that the app reaches at http://chart-api.example, and for the hosts
// of the photos that its charts name. Started as
// `java stubs/chart-server/chartserver/ChartServer.java PORT DIR`, it answers a POST to
// /kchart_proc/N with the file DIR/N.json as it is, or "null" where there is none, and a GET of any
// other path with the file at that path under DIR, or 404. The app reaches it as its HTTP proxy
// (http.proxyHost and http.proxyPort), so the host names in URLs don't matter.
package chartserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ChartServer {
    public static HttpServer start(int port, Path dir) throws IOException {
        Path root = dir.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getRequestBody().readAllBytes();
            int code = 200;
            byte[] body;
            if (exchange.getRequestMethod().equals("POST") && path.matches("/kchart_proc/\\d+")) {
                Path chart = root.resolve(path.substring("/kchart_proc/".length()) + ".json");
                body = Files.isRegularFile(chart) ? Files.readAllBytes(chart) : "null".getBytes();
            } else {
                Path file = root.resolve(path.substring(1)).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    code = 404;
                    body = new byte[0];
                }
            }
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Chart server on port " + server.getAddress().getPort() + ", serving " + args[1]);
    }
}
