/*
 * Stand-in for the maker's web site (the rules text and the update check). A small HTTP server on
 * the loopback address that serves the files under a folder by host and path: a request for
 * http://game-site.example/regulamin.txt gets <root>/game-site.example/regulamin.txt, and a
 * missing file gets 404. The emulator's JVM reaches it as its HTTP proxy (http.proxyHost and
 * http.proxyPort), so the game's own URLs stay as they are. Not part of the MIDlet jar.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class WebStandIn {
    private WebStandIn() {
    }

    /** Starts serving root on a free loopback port, points this JVM's HTTP proxy at it. */
    public static HttpServer start(final File root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", (HttpExchange exchange) -> serve(root, exchange));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        File file = new File(new File(root, String.valueOf(host).replaceAll(":.*", "")), uri.getPath());
        byte[] body = null;
        if (!uri.getPath().contains("..") && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                body = in.readAllBytes();
            }
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** Starts the stand-in on stubs/web, then the emulator window with the given arguments. */
    public static void main(String[] args) throws Exception {
        start(new File(System.getProperty("web.root", "stubs/web")));
        org.microemu.app.Main.main(args);
    }
}
