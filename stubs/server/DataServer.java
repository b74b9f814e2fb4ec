/*
 * Stand-in for the app's own data backend, which cannot be had: a small static HTTP server (JDK
 * com.sun.net.httpserver) bound to 127.0.0.1 only. It serves the files under stubs/server/www/
 * (working-directory relative; the system property "data.server.root" names another folder) on
 * the port of the system property "data.server.port", default 8089: the app info, the file
 * database, book texts, covers, ad images, the wallpaper and the small link pages.
 *
 * By hand, from the repository root (JDK 11 or later runs the source file directly):
 *   java stubs/server/DataServer.java [port]
 * then e.g. http://127.0.0.1:8089/app_info.json
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class DataServer {
    private static final String PROPERTY_PORT = "data.server.port";
    public static final String PROPERTY_ROOT = "data.server.root";
    private static final int DEFAULT_PORT = 8089;
    public static final String DEFAULT_ROOT = "stubs/server/www";

    private static HttpServer s_server;
    private static ExecutorService s_executor;

    private DataServer() {
    }

    /** Starts on the port the system property names (default 8089). */
    public static void start() throws IOException {
        start(Integer.getInteger(PROPERTY_PORT, DEFAULT_PORT));
    }

    /** Starts on the given port of 127.0.0.1; a running server is stopped first. */
    public static synchronized void start(int port) throws IOException {
        stop();
        File root = new File(System.getProperty(PROPERTY_ROOT, DEFAULT_ROOT)).getCanonicalFile();
        if (!root.isDirectory())
            throw new IOException("data server root not found: " + root);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new FileHandler(root));
        s_executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "data-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(s_executor);
        server.start();
        s_server = server;
    }

    public static synchronized void stop() {
        if (s_server != null) {
            s_server.stop(0);
            s_server = null;
        }
        if (s_executor != null) {
            s_executor.shutdownNow();
            s_executor = null;
        }
    }

    /** The port the server listens on; -1 when it is not running. */
    public static synchronized int getPort() {
        return s_server != null ? s_server.getAddress().getPort() : -1;
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0)
            start(Integer.parseInt(args[0]));
        else
            start();
        System.out.println("data server on http://127.0.0.1:" + getPort() + "/ serving "
                + new File(System.getProperty(PROPERTY_ROOT, DEFAULT_ROOT)).getAbsolutePath()
                + " (Ctrl+C stops it)");
        // The dispatcher thread keeps the JVM alive; nothing else to do here.
    }

    /** GET and HEAD of plain files under the root; anything else is 404 or 405. */
    private static final class FileHandler implements HttpHandler {
        private final File m_root;

        FileHandler(File root) {
            m_root = root;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                boolean head = "HEAD".equalsIgnoreCase(method);
                if (!head && !"GET".equalsIgnoreCase(method)) {
                    send(exchange, 405, "text/plain; charset=utf-8", "method not allowed\n".getBytes("UTF-8"), false);
                    return;
                }

                URI uri = exchange.getRequestURI();
                String path = uri.getPath() == null ? "/" : uri.getPath();
                if (path.endsWith("/"))
                    path += "index.html";
                File file = new File(m_root, path).getCanonicalFile();
                // Nothing outside the root is served.
                if (!file.toPath().startsWith(m_root.toPath()) || !file.isFile()) {
                    send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + uri.getPath() + "\n").getBytes("UTF-8"), head);
                    return;
                }
                send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()), head);
            } finally {
                exchange.close();
            }
        }

        private static void send(HttpExchange exchange, int code, String type, byte[] body, boolean head) throws IOException {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, head ? -1 : body.length);
            if (!head) {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        }

        private static String contentType(String name) {
            String lower = name.toLowerCase();
            if (lower.endsWith(".json"))
                return "application/json; charset=utf-8";
            if (lower.endsWith(".html"))
                return "text/html; charset=utf-8";
            if (lower.endsWith(".txt"))
                return "text/plain; charset=windows-1251";
            if (lower.endsWith(".xml") || lower.endsWith(".fb2"))
                return "application/xml";
            if (lower.endsWith(".png"))
                return "image/png";
            if (lower.endsWith(".atom"))
                return "application/atom+xml";
            return "application/octet-stream";
        }
    }
}
