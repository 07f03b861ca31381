/*
 * Serves a Drive v3 imitation over local HTTP, keeping files in memory. Unlike Drive, a listing
 * ignores its query parameters and returns every stored file in one page, with no page token.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the Google Drive v3 server, app-data folder only: resumable create with content,
 * list, download (alt=media) and delete. It listens on a free port of 127.0.0.1; the served Drive
 * client reaches it through DriveStubCredential, which sends the client's requests here.
 */
public final class DriveStub {

    /** One stored file. */
    public static final class StoredFile {
        public final String id;
        public final String name;
        public final String mimeType;
        public final long modifiedTime;
        public byte[] content = new byte[0];

        StoredFile(String id, String name, String mimeType) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            // Set when the metadata is posted and never changed, so createdTime and modifiedTime
            // are always equal; Drive moves modifiedTime on each change.
            this.modifiedTime = System.currentTimeMillis();
        }
    }

    private static DriveStub instance;

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, StoredFile> pendingUploads = new LinkedHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final Gson gson = new Gson();

    private DriveStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized DriveStub start() {
        if (instance == null) {
            try {
                instance = new DriveStub();
            } catch (IOException e) {
                throw new IllegalStateException("Drive stand-in can't listen", e);
            }
        }
        return instance;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public synchronized List<StoredFile> getFiles() {
        return new ArrayList<>(files.values());
    }

    public synchronized void clear() {
        files.clear();
        pendingUploads.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        in.transferTo(body);

        if ("POST".equals(method) && path.equals("/upload/drive/v3/files")) {
            // resumable upload, step 1: metadata; the answer names where the content goes
            JsonObject meta = gson.fromJson(body.toString(StandardCharsets.UTF_8.name()), JsonObject.class);
            String id = "file" + nextId.getAndIncrement();
            pendingUploads.put(id, new StoredFile(id, meta.get("name").getAsString(),
                    meta.has("mimeType") ? meta.get("mimeType").getAsString() : "application/octet-stream"));
            exchange.getResponseHeaders().add("Location",
                    "http://127.0.0.1:" + getPort() + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
            AppServerStub.reply(exchange, 200, new byte[0]);
        } else if ("PUT".equals(method) && path.equals("/upload/drive/v3/files") && query != null) {
            // resumable upload, step 2: the whole content in one request
            StoredFile file = pendingUploads.remove(query.replaceAll(".*upload_id=", ""));
            if (file == null) {
                AppServerStub.reply(exchange, 404, new byte[0]);
                return;
            }
            // The whole body of this one PUT becomes the content; ranged chunks, which Drive
            // pieces together for resumable uploads, are not combined here.
            file.content = body.toByteArray();
            files.put(file.id, file);
            replyJson(exchange, toJson(file));
        } else if ("GET".equals(method) && path.equals("/drive/v3/files")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (StoredFile file : files.values()) {
                list.add(toJson(file));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("files", list);
            replyJson(exchange, result);
        } else if (path.startsWith("/drive/v3/files/")) {
            StoredFile file = files.get(path.substring("/drive/v3/files/".length()));
            if (file == null) {
                AppServerStub.reply(exchange, 404, new byte[0]);
            } else if ("DELETE".equals(method)) {
                files.remove(file.id);
                AppServerStub.reply(exchange, 204, new byte[0]);
            } else if (query != null && query.contains("alt=media")) {
                AppServerStub.reply(exchange, 200, file.content);
            } else {
                // The fields parameter is ignored, so the same set of properties comes back every
                // time.
                replyJson(exchange, toJson(file));
            }
        } else {
            AppServerStub.reply(exchange, 404, new byte[0]);
        }
    }

    private static Map<String, Object> toJson(StoredFile file) {
        SimpleDateFormat rfc3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        rfc3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = rfc3339.format(new Date(file.modifiedTime));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "drive#file");
        json.put("id", file.id);
        json.put("name", file.name);
        json.put("mimeType", file.mimeType);
        json.put("createdTime", time);
        json.put("modifiedTime", time);
        json.put("size", String.valueOf(file.content.length));
        return json;
    }

    private void replyJson(HttpExchange exchange, Object json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        AppServerStub.reply(exchange, 200, gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }
}
