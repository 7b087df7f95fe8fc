// Stand-in for the app's web hosts: a small HTTP server on loopback that answers the app's http(s) URLs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every request of the app reaches this server as {@code http://127.0.0.1:<port>/<host>/<path>}: {@link #start()}
 * installs a URL stream handler factory that rewrites each http(s) URL so, and the system property
 * {@code standin.port} (the setting that points the app's hosts at this machine) tells it where the server listens.
 * A request is answered by the handler registered for its host and path, else by the file
 * {@code <data>/<host>/<path>} (data: the system property {@code standin.data}, default {@code stubs/data}), else, for
 * an image path, by a generated image.
 */
public final class StandInServer {

    /** Answers one request: host, path and query of the app's URL, the request body; returns the reply. */
    public interface Handler {
        Reply handle(String host, String path, String query, byte[] body) throws IOException;
    }

    /** A reply: status, content type and body. */
    public static final class Reply {
        public final int status;
        public final String type;
        public final byte[] body;

        public Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private static StandInServer running;

    private final HttpServer http;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server once and points the app's hosts at it. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            running = new StandInServer();
            System.setProperty("standin.port", String.valueOf(running.port()));
            Redirect.install();
            RadarHost.register(running);
            ForecastHost.register(running);
            ObservationHost.register(running);
            ServicesHost.register(running);
        }
        return running;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Registers the handler for a host and a path (a path ending in '/' takes every path below it). */
    public void on(String hostAndPath, Handler handler) {
        handlers.put(hostAndPath, handler);
    }

    /** The folder of the data files that a run can replace. */
    public static File dataDir() {
        return new File(System.getProperty("standin.data", "stubs/data"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/", 2);
        String host = parts[0];
        String path = "/" + (parts.length > 1 ? parts[1] : "");
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        Reply reply;
        try {
            reply = answer(host, path, query, body);
        } catch (RuntimeException | IOException e) {
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply answer(String host, String path, String query, byte[] body) throws IOException {
        Handler handler = handlers.get(host + path);
        for (String key = host + path; handler == null && key.lastIndexOf('/') > 0; ) {
            key = key.substring(0, key.lastIndexOf('/'));
            handler = handlers.get(key + "/");
        }
        if (handler != null) {
            return handler.handle(host, path, query, body);
        }
        File file = new File(dataDir(), host + path);
        if (file.isFile()) {
            return new Reply(200, typeOf(path), Files.readAllBytes(file.toPath()));
        }
        String format = path.endsWith(".png") ? "png" : path.endsWith(".gif") ? "gif"
                : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "jpg" : null;
        if (format != null) {
            return new Reply(200, typeOf(path), image(host + path, 640, 600, format));
        }
        return new Reply(404, "text/plain", ("no " + host + path).getBytes());
    }

    private static String typeOf(String path) {
        return path.endsWith(".png") ? "image/png" : path.endsWith(".gif") ? "image/gif"
                : path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg"
                : path.endsWith(".json") ? "application/json" : "text/plain; charset=utf-8";
    }

    /** A plain image of one colour, picked from the name so that different maps look different. */
    public static byte[] image(String name, int width, int height, String format) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Color colour = Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.9f);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Sends each http(s) URL to the stand-in server, keeping the app's URLs as they are written. */
    static final class Redirect implements URLStreamHandlerFactory {
        /** Made before the factory is installed, so it keeps the JDK's own http handler. */
        private final URL loopback;

        private Redirect() throws IOException {
            loopback = new URL("http://127.0.0.1/");
        }

        static void install() throws IOException {
            try {
                URL.setURLStreamHandlerFactory(new Redirect());
            } catch (Error alreadyInstalled) {
                // One factory per JVM: an earlier one reads the same standin.port setting.
            }
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            return new URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection(URL u) throws IOException {
                    // Spaces and other characters a URL can't carry are percent-encoded, as a device's HTTP
                    // client does.
                    StringBuilder file = new StringBuilder(u.getFile().isEmpty() ? "/" : "");
                    for (byte b : u.getFile().getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
                        int c = b & 0xff;
                        file.append(c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf(c) >= 0
                                ? String.format("%%%02X", c) : String.valueOf((char) c));
                    }
                    URL local = new URL(loopback, "http://127.0.0.1:" + System.getProperty("standin.port") + "/"
                            + u.getHost() + file);
                    return local.openConnection();
                }
            };
        }
    }
}
