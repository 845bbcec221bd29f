package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the vendor's servers (game-vendor, scoreboard and ad-counter hosts), run in process
 * on 127.0.0.1 by the start command and the tests. The app keeps its own URLs; the JVM's
 * http.proxyHost/http.proxyPort settings send its requests here, and https.proxyHost/https.proxyPort
 * send HTTPS ones through a CONNECT tunnel to a TLS listener whose certificate for
 * m.game-vendor.example, made by keytool at start, is the only one the JVM's HTTPS trusts. Each
 * endpoint gives a plain default unless a test hands it another reply with {@link #reply}: solution requests "0" (none
 * known), the update check "0" (no update), stats export stores the upload and answers a code that
 * stats import gives back (an unknown code gets 404), reports and counters are accepted.
 */
public class VendorServer {
    /** Every request seen, as "METHOD path body", with "TLS " in front of those that came over HTTPS. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final ServerSocket tunnel;
    private final Map<String, String> replies = new HashMap<>();
    private final Map<String, byte[]> storedStats = new HashMap<>();
    private int nextCode = 100000;
    private int nextUserId = 1;

    private VendorServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        SSLContext tls = tlsContext();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/", this::handle);
        tlsServer.start();
        tunnel = new ServerSocket(0, 50, tlsServer.getAddress().getAddress());
        Thread accept = new Thread(() -> {
            while (!tunnel.isClosed()) {
                try {
                    Socket client = tunnel.accept();
                    Thread t = new Thread(() -> connect(client));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private static SSLContext tlsContext() throws IOException {
        try {
            File store = File.createTempFile("vendor", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "vendor-pass", "-alias", "vendor",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=m.game-vendor.example",
                    "-ext", "san=dns:m.game-vendor.example").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, "vendor-pass".toCharArray());
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(keys, "vendor-pass".toCharArray());
            TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tm.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Answers one CONNECT request and then passes bytes both ways between the client and the TLS listener. */
    private void connect(Socket client) {
        try (Socket c = client; Socket up = new Socket(tlsServer.getAddress().getAddress(), tlsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            // the request line and headers end with an empty line
            for (int b, run = 0; run < 4 && (b = in.read()) != -1; ) {
                run = (b == '\r' || b == '\n') ? run + 1 : 0;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Thread down = new Thread(() -> pipe(up, c));
            down.setDaemon(true);
            down.start();
            pipe(c, up);
            down.join();
        } catch (Exception e) {
            // either side closed
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    /** Starts the stand-in and points the JVM's HTTP and HTTPS proxy settings at it. */
    public static VendorServer start() throws IOException {
        VendorServer s = new VendorServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(s.server.getAddress().getPort()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(s.tunnel.getLocalPort()));
        return s;
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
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
        requests.add((ex instanceof HttpsExchange ? "TLS " : "") + ex.getRequestMethod() + " " + path + " " + new String(body, StandardCharsets.ISO_8859_1));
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
