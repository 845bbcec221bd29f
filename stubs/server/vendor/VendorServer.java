package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vendor's servers (game-vendor, scoreboard and ad-counter hosts), run in process
 * on 127.0.0.1 by the start command and the tests. The app keeps its own URLs; the JVM's
 * http.proxyHost/http.proxyPort settings send its requests here. Each endpoint gives a plain
 * default unless a test hands it another reply with {@link #reply}: solution requests "0" (none
 * known), the update check "0" (no update), stats export stores the upload and answers a code that
 * stats import gives back (an unknown code gets 404), reports and counters are accepted.
 */
public class VendorServer {
    /** Every request seen, as "METHOD path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final Map<String, String> replies = new HashMap<>();
    private final Map<String, byte[]> storedStats = new HashMap<>();
    private int nextCode = 100000;
    private int nextUserId = 1;

    private VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in and points the JVM's HTTP proxy settings at it. */
    public static VendorServer start() throws IOException {
        VendorServer s = new VendorServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Hands the endpoint whose path starts with pathPrefix another reply line. */
    public synchronized void reply(String pathPrefix, String line) {
        replies.put(pathPrefix, line);
    }

    private synchronized String handedReply(String path) {
        for (Map.Entry<String, String> e : replies.entrySet()) {
            if (path.startsWith(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = readAll(ex.getRequestBody());
        requests.add(ex.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.ISO_8859_1));
        String handed = handedReply(path);
        if (handed != null) {
            send(ex, 200, (handed + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/stats/export")) {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            in.readInt();
            in.readInt();
            byte[] scores = new byte[in.readInt()];
            in.readFully(scores);
            String code;
            synchronized (this) {
                code = String.valueOf(nextCode++);
                storedStats.put(code, scores);
            }
            send(ex, 200, (code + "\n").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/stats/import")) {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            in.readInt();
            in.readInt();
            byte[] scores;
            synchronized (this) {
                scores = storedStats.get(in.readUTF().trim());
            }
            if (scores == null) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, scores);
            }
        } else if (path.startsWith("/counter")) {
            int id;
            synchronized (this) {
                id = nextUserId++;
            }
            send(ex, 200, (id + " " + Integer.bitCount(id) + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            // Solution requests and the update check answer "0" (none known, no update); reports
            // are simply accepted.
            send(ex, 200, "0\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
