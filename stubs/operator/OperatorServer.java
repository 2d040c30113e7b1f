/*
 * Stand-in for the operator's web server, which is not part of the app. It serves a plain page at
 * /seira<N>/index.htm and answers /seira<N>/action.php?fx=27 with the status line it was told to
 * give: at start, or later through /status?set=<line>.
 *
 * Run: java stubs/operator/OperatorServer.java [port, 8080] [status line, OK:1]
 */
package operator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OperatorServer {
    private static final Pattern PAGE = Pattern.compile("/seira(\\d+)/(index\\.htm|action\\.php)");

    private final HttpServer server;
    private final AtomicInteger polls = new AtomicInteger();
    private volatile String status;

    /** Listens on this machine's loopback address; port 0 takes a free port. */
    public OperatorServer(int port, String status) throws IOException {
        this.status = status;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address that the app's server setting takes: host:port. */
    public String address() {
        return "localhost:" + server.getAddress().getPort();
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** How many status polls were answered. */
    public int polls() {
        return polls.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Matcher page = PAGE.matcher(path);
        if (path.equals("/status") && query != null && query.startsWith("set=")) {
            status = URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
            reply(exchange, 200, "text/plain", status + "\n");
        } else if (page.matches() && page.group(2).equals("index.htm")) {
            reply(exchange, 200, "text/html",
                    "<!DOCTYPE html><html><head><title>Seira " + page.group(1) + "</title></head>"
                    + "<body><h1>Seira " + page.group(1) + "</h1></body></html>\n");
        } else if (page.matches() && "fx=27".equals(query)) {
            polls.incrementAndGet();
            reply(exchange, 200, "text/plain", status + "\n");
        } else {
            reply(exchange, 404, "text/plain", "not found\n");
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        OperatorServer server = new OperatorServer(port, args.length > 1 ? args[1] : "OK:1");
        System.out.println("Operator server stand-in at http://" + server.address()
                + "/seira1/index.htm, status line \"" + server.status + "\"");
    }
}
