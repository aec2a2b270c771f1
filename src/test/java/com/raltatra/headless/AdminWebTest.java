/*
 * Tests the admin HTTP API and page on one node shared by all tests. The node starts once with
 * admin token "tok" on a free loopback port, with a control server URL that the tests expect
 * nobody to answer, and stops after the last test. Tests call the API through TestNode.admin and
 * read results with TestNode.json or from the saved config file. The tests that write config
 * (shares, device name) and the one that compares config before and after a refused change
 * therefore all touch the same file.
 */
package com.raltatra.headless;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.raltatra.protocol.JsonCodec;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The admin web server of a node started as main starts it, with no control server. */
class AdminWebTest {
    @TempDir
    static Path dir;
    /**
     * The node saves its settings to this file, and tests read it back to check what a PUT
     * persisted.
     */
    static Path configPath;
    static int port;
    static HeadlessMain.HeadlessClient node;

    @BeforeAll
    static void startNode() throws Exception {
        HeadlessMain.ClientConfig c = config("admin-test", "tok");
        port = c.adminHttpPort;
        configPath = dir.resolve("config.json");
        node = TestNode.start(c, configPath);
    }

    /** No account, no reachable control server; admin on a free loopback port. */
    static HeadlessMain.ClientConfig config(String deviceId, String token) throws Exception {
        HeadlessMain.ClientConfig c = new HeadlessMain.ClientConfig();
        // Loopback port 1 is where the test expects no server, so the node runs without a control
        // server.
        c.serverBaseUrl = "http://127.0.0.1:1";
        c.username = "";
        c.password = "";
        c.deviceId = deviceId;
        c.adminBind = "127.0.0.1";
        c.adminHttpPort = TestNode.freePort();
        c.adminToken = token;
        return c;
    }

    @AfterAll
    static void stopNode() {
        node.stop();
    }

    @Test
    void pageNeedsToken() throws Exception {
        // Without a token the API refuses with 401, while the page accepts the token as a ?token=
        // query parameter and its HTML references the shares endpoint.
        assertEquals(401, TestNode.admin(port, null, "GET", "/api/state", null).statusCode());
        var page = TestNode.admin(port, null, "GET", "/?token=tok", null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("/api/shares"));
    }

    @Test
    void withoutTokenOnlyThisMachineAndNoOtherOrigin() throws Exception {
        // An empty admin token gives a second node, on its own port and config file, whose API
        // answers without a token. The checks then require that neither a GET nor an OPTIONS
        // preflight carries an Access-Control-Allow-Origin header.
        HeadlessMain.ClientConfig c = config("admin-open", "");
        HeadlessMain.HeadlessClient open = TestNode.start(c, dir.resolve("open.json"));
        try {
            var state = TestNode.admin(c.adminHttpPort, null, "GET", "/api/state", null);
            assertEquals(200, state.statusCode());
            assertFalse(state.headers().firstValue("Access-Control-Allow-Origin").isPresent());
            var preflight = TestNode.admin(c.adminHttpPort, null, "OPTIONS", "/api/account", null);
            assertFalse(preflight.headers().firstValue("Access-Control-Allow-Origin").isPresent());
        } finally {
            open.stop();
        }
    }

    @Test
    void browseListsFoldersFirstWithoutDotFiles() throws Exception {
        Path b = Files.createDirectories(dir.resolve("browse"));
        Files.writeString(b.resolve("a.txt"), "x");
        Files.createDirectories(b.resolve("zeta"));
        Files.createDirectories(b.resolve(".hidden"));
        Files.writeString(b.resolve(".secret"), "x");
        JsonNode data = TestNode.json(TestNode.admin(port, "tok", "GET", "/api/browse?path=" + b, null)).path("data");
        List<String> names = new ArrayList<>();
        data.path("entries").forEach(e -> names.add(e.path("name").asText() + ":" + e.path("type").asText()));
        // Folder zeta sorts before file a.txt despite the name order, and both dot-named entries,
        // the file and the folder, are left out.
        assertEquals(List.of("zeta:DIR", "a.txt:FILE"), names);
        // The parent of the browsed folder is the temp directory itself.
        assertEquals(dir.toString(), data.path("parent").asText());
    }

    @Test
    void sharesAreSavedAndServed() throws Exception {
        Path shared = Files.createDirectories(dir.resolve("shared"));
        // The share has a non-ASCII name and a single allowed tag, 10.
        Map<String, Object> share = Map.of("path", shared.toString(), "name", "共享", "allowTags", List.of(10));
        var resp = TestNode.admin(port, "tok", "PUT", "/api/shares", Map.of("shares", List.of(share)));
        assertEquals(200, resp.statusCode());
        JsonNode saved = JsonCodec.mapper().readTree(configPath.toFile()).path("shares").path(0);
        assertEquals(shared.toString(), saved.path("path").asText());
        assertEquals(10, saved.path("allowTags").path(0).asInt());
        // awaitLog takes a regex, so the path is quoted and the parentheses escaped. The share
        // gets id share0 because it is first in the list.
        TestNode.awaitLog("share share0 -> " + java.util.regex.Pattern.quote(shared.toString()) + " \\(DIR\\)");
    }

    @Test
    void accountAndDeviceName() throws Exception {
        String before = Files.readString(configPath);
        // A blank username is rejected with an error message before anything is saved.
        var refused = TestNode.admin(port, "tok", "PUT", "/api/account",
                Map.of("username", " ", "password", "secret1", "deviceName", "n"));
        assertEquals("请填写用户名", TestNode.json(refused).path("error").asText());
        // The config text must be byte-for-byte unchanged by the refused request.
        assertEquals(before, Files.readString(configPath));

        var renamed = TestNode.admin(port, "tok", "PUT", "/api/device-name", Map.of("deviceName", "书房"));
        // Renaming answers with the new name and also writes it to the config file.
        assertEquals("书房", TestNode.json(renamed).path("data").path("deviceName").asText());
        assertEquals("书房", JsonCodec.mapper().readTree(configPath.toFile()).path("deviceName").asText());
    }
}
