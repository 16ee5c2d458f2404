package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the family portal's server, which can't be had here (built with the tests only).
 * On a free loopback port it serves what the app calls: GET serves the files of a folder (avatar
 * photos), POST /api/calls/&lt;id&gt;/decline records the call as declined and answers 200;
 * anything else is 404.
 */
public final class PortalServer implements AutoCloseable {
    private static final Pattern DECLINE = Pattern.compile("/api/calls/([^/]+)/decline");

    /** Declined call ids, in the order they came. */
    public final BlockingQueue<String> declined = new LinkedBlockingQueue<>();
    private final Path files;
    private final HttpServer server;

    public PortalServer(Path files) throws IOException {
        this.files = files.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give ApiClient.baseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = new byte[0];
        int code = 404;
        Matcher m = DECLINE.matcher(path);
        if ("POST".equals(ex.getRequestMethod()) && m.matches()) {
            ex.getRequestBody().readAllBytes();
            declined.add(m.group(1));
            code = 200;
        } else if ("GET".equals(ex.getRequestMethod())) {
            Path f = files.resolve(path.substring(1)).normalize();
            if (f.startsWith(files) && Files.isRegularFile(f)) {
                body = Files.readAllBytes(f);
                code = 200;
            }
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }
}
