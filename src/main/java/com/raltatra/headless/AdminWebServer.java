/*
 * Serves a small HTTP admin API and UI page on the JDK's built-in server. Every request goes
 * through handle, which answers CORS preflight, checks credentials with checkAuth, and then routes
 * GETs to the bundled page or handleApiGet and PUTs to the save handlers. The handlers delegate to
 * the Backend and reply through json. browse reads the host's own filesystem and shapes each item
 * with entry. start must run before requests can arrive, and stop drops the server so a later
 * start creates a fresh one.
 */
package com.raltatra.headless;

import com.fasterxml.jackson.databind.JsonNode;
import com.raltatra.protocol.JsonCodec;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可选管理网页：浏览服务器本机目录 + 分享 ACL。
 * <pre>/api/state | friends | tags | browse | PUT /api/shares | account | device-name
 * 认证：Bearer 或 ?token=；未设口令时只接受本机访问</pre>
 */
final class AdminWebServer {
    private static final Logger log = LoggerFactory.getLogger(AdminWebServer.class);
    /**
     * Upper bound on directory children read by browse. The cap is reached while streaming, before
     * sorting and before dot-names are dropped, so a listing can hold fewer than 400 entries and
     * may leave out names that would sort first.
     */
    private static final int MAX_BROWSE = 400;

    /**
     * Everything the admin page reads or writes goes through this interface. Each PUT handler
     * calls one save method and then replies with a fresh state(), so the page redraws from what
     * the backend now holds.
     */
    interface Backend {
        HeadlessMain.ClientConfig config();
        Map<String, Object> state() throws Exception;
        void saveShares(List<HeadlessMain.ShareItem> shares) throws Exception;
        void saveAccount(String username, String password, String deviceName) throws Exception;
        void saveDeviceName(String deviceName) throws Exception;
        JsonNode listFriends() throws Exception;
        JsonNode listTags() throws Exception;
    }

    private final Backend backend;
    private final int port;
    private final String bind;
    private final String token;
    /**
     * Null until start succeeds and again after stop; start with a non-positive port leaves it
     * null.
     */
    private HttpServer server;

    AdminWebServer(Backend backend, int port, String bind, String token) {
        this.backend = backend;
        this.port = port;
        // A null or blank bind address means all interfaces, so with no token the loopback check
        // in checkAuth is what keeps remote callers out.
        this.bind = bind == null || bind.isBlank() ? "0.0.0.0" : bind.trim();
        // Null becomes empty. The empty token switches on loopback-only access and turns off the
        // CORS headers in handle and json.
        this.token = token == null ? "" : token.trim();
    }

    void start() throws IOException {
        // Port 0 or below disables the server entirely rather than picking an ephemeral port.
        if (port <= 0) {
            log.info("ADMIN_WEB disabled (adminHttpPort=0)");
            return;
        }
        // Backlog 0 lets the JDK choose its default queue length.
        server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/", this::handle);
        // Daemon threads so a running admin server never keeps the JVM alive; the cached pool adds
        // threads as concurrent requests arrive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "admin-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        log.info("ADMIN_WEB http://{}:{}/  (share + friend ACL)", bind, port);
    }

    void stop() {
        if (server != null) {
            // Delay 0 stops at once without waiting for in-flight exchanges.
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // A missing method is treated as GET; upper-casing makes "put" and "PUT" route alike.
            String method = ex.getRequestMethod() == null ? "GET" : ex.getRequestMethod().toUpperCase(Locale.ROOT);
            // Without a token no other origin is let in, so a web page cannot call this API.
            if ("OPTIONS".equals(method) && !token.isEmpty()) {
                Headers h = ex.getResponseHeaders();
                h.set("Access-Control-Allow-Origin", "*");
                h.set("Access-Control-Allow-Headers", "Authorization, Content-Type");
                h.set("Access-Control-Allow-Methods", "GET, PUT, OPTIONS");
                ex.sendResponseHeaders(204, -1);
                return;
            }

            String rawPath = ex.getRequestURI().getPath();
            // An empty path falls back to "/", which serves the UI page.
            String path = rawPath == null || rawPath.isBlank() ? "/" : rawPath;
            // Auth runs after preflight, so a browser can finish OPTIONS without credentials. It
            // runs before any routing, so even the HTML page and 404 replies require it.
            if (!checkAuth(ex)) {
                json(ex, 401, Map.of("ok", false, "error", "需要管理口令"));
                return;
            }

            if ("GET".equals(method) && ("/".equals(path) || "/index.html".equals(path))) {
                serveResource(ex, "/admin/index.html", "text/html; charset=utf-8");
                return;
            }
            if ("GET".equals(method) && path.startsWith("/api/")) {
                handleApiGet(ex, path);
                return;
            }
            if ("PUT".equals(method) && "/api/shares".equals(path)) {
                handleSaveShares(ex);
                return;
            }
            if ("PUT".equals(method) && "/api/account".equals(path)) {
                handleSaveAccount(ex);
                return;
            }
            if ("PUT".equals(method) && "/api/device-name".equals(path)) {
                handleSaveDeviceName(ex);
                return;
            }
            // Any method and path pair not matched above, such as POST or DELETE, gets a JSON 404.
            json(ex, 404, Map.of("ok", false, "error", "not found"));
        } catch (Exception e) {
            log.warn("ADMIN_WEB {}", e.getMessage());
            // Invalid JSON bodies and backend exceptions both end up here as a 500 whose error
            // field carries the exception message.
            json(ex, 500, Map.of("ok", false, "error", e.getMessage() == null ? "error" : e.getMessage()));
        } finally {
            // Closing in finally releases the exchange on every path, including each early return.
            ex.close();
        }
    }

    private void handleApiGet(HttpExchange ex, String path) throws Exception {
        switch (path) {
            case "/api/state" -> json(ex, 200, Map.of("ok", true, "data", backend.state()));
            case "/api/friends" -> json(ex, 200, Map.of("ok", true, "data", backend.listFriends()));
            case "/api/tags" -> json(ex, 200, Map.of("ok", true, "data", backend.listTags()));
            // A missing path query parameter arrives as an empty string, which browse treats as
            // the top level.
            case "/api/browse" -> json(ex, 200, Map.of("ok", true, "data", browse(query(ex, "path"))));
            default -> json(ex, 404, Map.of("ok", false, "error", "not found"));
        }
    }

    private void handleSaveShares(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonNode root = JsonCodec.mapper().readTree(body);
        // Accepts either an object with a "shares" array or a bare array as the body.
        JsonNode arr = root.has("shares") ? root.get("shares") : root;
        List<HeadlessMain.ShareItem> shares = new ArrayList<>();
        // A body that is neither leaves the list empty, and the empty list is still passed to
        // saveShares.
        if (arr != null && arr.isArray()) {
            for (JsonNode n : arr) {
                HeadlessMain.ShareItem item = JsonCodec.mapper().treeToValue(n, HeadlessMain.ShareItem.class);
                // Items without a path are dropped silently; each kept item goes through
                // ShareAcl.copy before saving.
                if (item != null && item.path != null && !item.path.isBlank()) {
                    shares.add(ShareAcl.copy(item));
                }
            }
        }
        backend.saveShares(shares);
        json(ex, 200, Map.of("ok", true, "data", backend.state()));
    }

    private void handleSaveAccount(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A blank body is parsed as an empty object, so absent fields read as empty strings
        // instead of failing.
        JsonNode root = JsonCodec.mapper().readTree(body == null || body.isBlank() ? "{}" : body);
        // asText("") also yields empty for missing or JSON-null fields; what an empty value means
        // is up to the backend.
        String username = root.path("username").asText("");
        String password = root.path("password").asText("");
        String deviceName = root.path("deviceName").asText("");
        backend.saveAccount(username, password, deviceName);
        json(ex, 200, Map.of("ok", true, "data", backend.state()));
    }

    private void handleSaveDeviceName(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonNode root = JsonCodec.mapper().readTree(body == null || body.isBlank() ? "{}" : body);
        backend.saveDeviceName(root.path("deviceName").asText(""));
        json(ex, 200, Map.of("ok", true, "data", backend.state()));
    }

    private Map<String, Object> browse(String rawPath) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any os.name containing "win", in any case, selects the Windows handling.
        boolean windows = os.contains("win");
        // With no path, Windows gets one DIR entry per drive root with empty path and parent;
        // other systems start at "/".
        if (rawPath == null || rawPath.isBlank()) {
            if (windows) {
                List<Map<String, Object>> roots = new ArrayList<>();
                for (File r : File.listRoots()) {
                    Path p = r.toPath().toAbsolutePath().normalize();
                    roots.add(entry(p.toString(), p, true));
                }
                out.put("path", "");
                out.put("parent", "");
                out.put("entries", roots);
                return out;
            }
            rawPath = "/";
        }

        // A relative path resolves against the process working directory, and normalize folds "."
        // and ".." segments.
        Path dir = Path.of(rawPath).toAbsolutePath().normalize();
        if (!Files.exists(dir)) {
            throw new IOException("路径不存在: " + dir);
        }
        // Given a file, the listing is of its containing folder.
        if (Files.isRegularFile(dir)) {
            dir = dir.getParent() == null ? dir : dir.getParent();
        }
        if (!Files.isDirectory(dir)) {
            throw new IOException("不是目录: " + dir);
        }
        out.put("path", dir.toString());
        Path parent = dir.getParent();
        // At a Windows drive root the parent is empty, which leads back to the drive list; on
        // other systems the root "/" reports "/" as its own parent.
        out.put("parent", parent == null ? (windows ? "" : "/") : parent.toString());

        List<Map<String, Object>> entries = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            List<Path> kids = new ArrayList<>();
            for (Path child : stream) {
                kids.add(child);
                if (kids.size() >= MAX_BROWSE) {
                    break;
                }
            }
            // Directories first, then names compared case-insensitively; isDirectory is queried
            // again on each comparison.
            kids.sort((a, b) -> {
                boolean da = Files.isDirectory(a);
                boolean db = Files.isDirectory(b);
                if (da != db) {
                    return da ? -1 : 1;
                }
                return a.getFileName().toString().compareToIgnoreCase(b.getFileName().toString());
            });
            for (Path child : kids) {
                // getFileName is null only for root paths, so the full path string is used as the
                // name.
                String name = child.getFileName() == null ? child.toString() : child.getFileName().toString();
                // Names starting with a dot are skipped.
                if (name.startsWith(".") && !".".equals(name)) {
                    continue;
                }
                entries.add(entry(name, child, Files.isDirectory(child)));
            }
        }
        out.put("entries", entries);
        return out;
    }

    /**
     * Builds one browse item. path is made absolute and normalized so the client can send it
     * straight back as the next browse path. size appears only for regular files and is left out
     * if reading it fails.
     */
    private static Map<String, Object> entry(String name, Path path, boolean dir) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("name", name);
        e.put("path", path.toAbsolutePath().normalize().toString());
        e.put("type", dir ? "DIR" : "FILE");
        try {
            if (!dir && Files.isRegularFile(path)) {
                e.put("size", Files.size(path));
            }
        } catch (IOException ignored) {
        }
        return e;
    }

    private boolean checkAuth(HttpExchange ex) {
        if (token.isEmpty()) {
            // No token: only callers on this machine.
            return ex.getRemoteAddress().getAddress().isLoopbackAddress();
        }
        String auth = header(ex, "Authorization");
        // With a token set, an Authorization header of "Bearer <token>" is checked first; the
        // scheme matches in any case and the value is trimmed.
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)
                && token.equals(auth.substring(7).trim())) {
            return true;
        }
        // Fallback for clients that cannot set headers. An absent parameter yields an empty
        // string, which never equals the non-empty token.
        String q = query(ex, "token");
        return token.equals(q);
    }

    private static String header(HttpExchange ex, String name) {
        List<String> vals = ex.getRequestHeaders().get(name);
        // When the header repeats, only its first value counts.
        return vals == null || vals.isEmpty() ? null : vals.get(0);
    }

    /**
     * Returns the first decoded value for key, or empty if absent. For "a=1&token=x" the key
     * "token" gives "x", and a bare "token" gives empty; URLDecoder also turns "+" into a space.
     */
    private static String query(HttpExchange ex, String key) {
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null || raw.isBlank()) {
            return "";
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            if (key.equals(URLDecoder.decode(k, StandardCharsets.UTF_8))) {
                return URLDecoder.decode(v, StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private void serveResource(HttpExchange ex, String resource, String contentType) throws IOException {
        InputStream in = AdminWebServer.class.getResourceAsStream(resource);
        // A page missing from the classpath answers a JSON 404 instead of an HTML error.
        if (in == null) {
            json(ex, 404, Map.of("ok", false, "error", "ui missing"));
            return;
        }
        byte[] bytes = in.readAllBytes();
        in.close();
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", contentType);
        h.set("Cache-Control", "no-store");
        // The length is declared up front, so the full byte array must be written.
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * The single writer of JSON replies; no-store keeps browsers from reusing stale state. The
     * wildcard origin is added only when a token guards the API, the same rule handle applies to
     * preflight.
     */
    private void json(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = JsonCodec.mapper().writeValueAsBytes(body);
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", "application/json; charset=utf-8");
        h.set("Cache-Control", "no-store");
        if (!token.isEmpty()) {
            h.set("Access-Control-Allow-Origin", "*");
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
