package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's own server http://server.example/ (report.php, log2.php, fblogin.php,
 * save_purchase.php, install_ref.php, the menu and update files). It listens on 127.0.0.1 at the
 * port of the JVM setting http.proxyPort (a free port, written back to that setting, when it is
 * taken); surefire's argLine sets http.proxyHost/http.proxyPort, so the app's unchanged http://
 * URLs reach it. A form POST to any path is stored per path; a GET
 * serves a file put here by a test, else the file of the same path under stubs/server/.
 */
public final class AppServerStub {

    private static AppServerStub instance;

    private final HttpServer server;
    private final File root;
    private final Map<String, List<Map<String, String>>> posts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    private AppServerStub(int port, File root) throws IOException {
        this.root = root;
        HttpServer bound;
        try {
            bound = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException e) {
            // the port is taken (another test JVM): take a free one and point the setting at it
            bound = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            System.setProperty("http.proxyPort", String.valueOf(bound.getAddress().getPort()));
        }
        server = bound;
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once per JVM and returns it. */
    public static synchronized AppServerStub start() {
        if (instance == null) {
            try {
                instance = new AppServerStub(Integer.getInteger("http.proxyPort", 8079), new File("stubs/server"));
            } catch (IOException e) {
                throw new IllegalStateException("server stand-in can't listen", e);
            }
        }
        return instance;
    }

    /** The forms posted to a path such as "/report.php", oldest first. */
    public List<Map<String, String>> posted(String path) {
        List<Map<String, String>> list = posts.get(path);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Serves content at a path such as "/update/version.json" (null removes it). */
    public void putFile(String path, String content) {
        if (content == null) {
            files.remove(path);
        } else {
            files.put(path, content.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void clear() {
        posts.clear();
        files.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>())
                    .add(parseForm(new String(body, StandardCharsets.UTF_8)));
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] content = files.get(path);
        File file = new File(root, path);
        if (content == null && file.isFile() && file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            content = Files.readAllBytes(file.toPath());
        }
        if (content == null) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, content);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, byte[] content) throws IOException {
        exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
        if (content.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(content);
            }
        }
        exchange.close();
    }
}
