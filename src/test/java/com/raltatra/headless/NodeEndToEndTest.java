/*
 * End-to-end tests built from three parts. A ControlServerStub is loaded from stubs/data.json, and
 * one node logs in as owner with two shares. PeerStub clients for alice and bob connect to that
 * node by device id. The shared node's config is built once: share0 is pub with no lists, and
 * share1 is family, limited to tag 10. Most tests wait on the node's log through
 * TestNode.awaitLog, which takes a regex, and read state through the admin API. Two tests start
 * extra nodes, and one starts an extra server, each with its own config file, and stop them
 * themselves.
 */
package com.raltatra.headless;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.raltatra.protocol.HolePunchMessage;
import com.raltatra.protocol.JsonCodec;
import com.raltatra.protocol.share.ShareListResponse;
import com.raltatra.stubs.ControlServerStub;
import com.raltatra.stubs.PeerStub;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in control server, a node started as main starts it, and stand-in peers, in one JVM. */
class NodeEndToEndTest {
    @TempDir
    static Path dir;
    static ControlServerStub server;
    static String url;
    static Path configPath;
    static int adminPort;
    static HeadlessMain.HeadlessClient node;
    /**
     * These fixed-size payloads are filled from seeded Random instances, so their bytes are the
     * same on every run and downloads can be compared exactly.
     */
    static byte[] photo = new byte[300_000];
    static byte[] video = new byte[4_000_000];

    @BeforeAll
    static void start() throws Exception {
        server = new ControlServerStub(Path.of("stubs/data.json"), "127.0.0.1");
        // httpPort() is read after start, so the URL uses the port the server is actually bound
        // to.
        server.start(0, 0, 0);
        url = "http://127.0.0.1:" + server.httpPort();
        Files.writeString(Files.createDirectories(dir.resolve("pub")).resolve("hello.txt"), "hello");
        new Random(1).nextBytes(photo);
        new Random(2).nextBytes(video);
        Files.write(Files.createDirectories(dir.resolve("family")).resolve("photo.bin"), photo);
        Files.write(dir.resolve("family/video.bin"), video);
        HeadlessMain.ClientConfig c = config("node-e2e", "owner123");
        HeadlessMain.ShareItem pub = new HeadlessMain.ShareItem();
        pub.path = dir.resolve("pub").toString();
        pub.name = "公开";
        HeadlessMain.ShareItem family = new HeadlessMain.ShareItem();
        family.path = dir.resolve("family").toString();
        family.name = "家庭";
        // Only tag 10 may see this share; the tests expect alice to see it and bob not to.
        family.allowTags = List.of(10L);
        c.shares = List.of(pub, family);
        adminPort = c.adminHttpPort;
        configPath = dir.resolve("config.json");
        node = TestNode.start(c, configPath);
    }

    static HeadlessMain.ClientConfig config(String deviceId, String password) throws Exception {
        HeadlessMain.ClientConfig c = new HeadlessMain.ClientConfig();
        c.serverBaseUrl = url;
        c.username = "owner";
        c.password = password;
        c.deviceId = deviceId;
        c.adminBind = "127.0.0.1";
        c.adminHttpPort = TestNode.freePort();
        c.adminToken = "tok";
        return c;
    }

    @AfterAll
    static void stop() {
        node.stop();
        server.stop();
    }

    static PeerStub peer(String user, boolean relay) throws Exception {
        // Each peer logs in with password user + "123", saves downloads under the temp dir, and
        // connects to node-e2e before returning. The relay flag selects the server-relayed path.
        PeerStub p = new PeerStub(url, user, user + "123", relay, dir.resolve("downloads"));
        p.connect("node-e2e");
        return p;
    }

    /** Logs in to a stand-in server as the user (password user + "123") and device; returns the token. */
    static String login(int port, String user, String deviceId) throws Exception {
        return TestNode.json(TestNode.admin(port, null, "POST", "/api/auth/login",
                Map.of("username", user, "password", user + "123", "deviceId", deviceId))).path("data").path("token").asText();
    }

    static List<String> names(ShareListResponse r) {
        return r.entries.stream().map(e -> e.name).toList();
    }

    @Test
    void nodeConnectsWithFixedEndpointAndFriends() throws Exception {
        // Under PORT_FIXED the node reports a WAN endpoint. The two groups capture the WAN and LAN
        // ports, which must be equal.
        Matcher m = TestNode.awaitLog("SERVER_RECONNECTED deviceId=node-e2e holeStatus=PORT_FIXED wan=127\\.0\\.0\\.1:(\\d+) lan=[^ ]*:(\\d+)");
        assertEquals(m.group(1), m.group(2));
        JsonNode state = TestNode.json(TestNode.admin(adminPort, "tok", "GET", "/api/state", null)).path("data");
        assertTrue(state.path("serverConnected").asBoolean());
        // The expected values come from stubs/data.json: two friends, with tag 10 listed first.
        assertEquals(2, state.path("friends").size());
        assertEquals(10, state.path("tags").path(0).path("id").asInt());
    }

    @Test
    @Timeout(30)
    void p2pListFollowsTagsAndDownloadIsExact() throws Exception {
        try (PeerStub alice = peer("alice", false); PeerStub bob = peer("bob", false)) {
            assertFalse(alice.isRelay());
            // Alice carries tag 10 and sees both shares. Bob sees only the open one, and asking
            // for share1 gives "not found".
            assertEquals(List.of("公开", "家庭"), names(alice.list("")));
            assertEquals(List.of("公开"), names(bob.list("")));
            assertEquals("not found", bob.list("share1").error);
            // The 4,000,000-byte file must arrive byte-exact over the direct path within the
            // 30-second limit.
            assertArrayEquals(video, Files.readAllBytes(alice.get("share1/video.bin", dir.resolve("p2p.bin"))));
        }
    }

    @Test
    void publicIpChangeRebindsAndP2pStillWorks() throws Exception {
        // Logging in as owner on the server API and posting a new endpoint profile with WAN port 1
        // makes the node log a successful rebind. A fresh peer must then still get the full list.
        String token = login(server.httpPort(), "owner", "node-e2e");
        TestNode.admin(server.httpPort(), token, "POST", "/api/devices/endpoint-profile",
                Map.of("holeStatus", "PORT_FIXED", "wanIp", "127.0.0.1", "wanPort", 1));
        TestNode.awaitLog("PUBLIC_IP_REBIND_OK holeStatus=PORT_FIXED");
        try (PeerStub alice = peer("alice", false)) {
            assertEquals(List.of("公开", "家庭"), names(alice.list("")));
        }
    }

    @Test
    void plaintextOnAnEncryptedSessionIsIgnored() throws Exception {
        try (PeerStub alice = peer("alice", false);
             DatagramSocket spoof = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            HolePunchMessage m = new HolePunchMessage();
            m.setType("SHARE_LIST_REQ");
            m.setSessionId(alice.sessionId());
            m.setDeviceId("spoof");
            // The payload is plaintext and enc is never set, so with NON_NULL the JSON has no enc
            // key at all.
            m.setPayload("{\"path\":\"share0\"}");
            byte[] bytes = JsonCodec.toBytes(m);
            // The message is sent from a different socket to the address alice talks to, carrying
            // alice's session id.
            spoof.send(new DatagramPacket(bytes, bytes.length, alice.peerAddress()));
            // Alice's own list round trip gives the node time to handle the foreign packet. Her
            // reply must still be complete.
            assertEquals(List.of("公开", "家庭"), names(alice.list("")));
            // The trailing space keeps this pattern from matching a response for a longer path
            // that merely starts with share0.
            assertFalse(TestNode.logged("SHARE_LIST_RESP path=share0 "));
        }
    }

    @Test
    void refusedRelayFallbackFailsTheHole() throws Exception {
        ControlServerStub lanServer = new ControlServerStub(Path.of("stubs/data.json"), "127.0.0.1");
        lanServer.start(0, 0, 0);
        int port = lanServer.httpPort();
        HeadlessMain.ClientConfig c = config("node-lan", "owner123");
        c.serverBaseUrl = "http://127.0.0.1:" + port;
        HeadlessMain.HeadlessClient lan = TestNode.start(c, dir.resolve("lan.json"));
        // This bound socket never answers, and it serves as the peer's LAN endpoint, so the node's
        // punches get no reply.
        try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0))) {
            TestNode.awaitLog("SERVER_RECONNECTED deviceId=node-lan");
            String token = login(port, "alice", "peer-lan");
            TestNode.admin(port, token, "POST", "/api/devices/endpoint-profile",
                    Map.of("holeStatus", "PORT_VARIABLE", "lanIp", "127.0.0.1", "lanPort", silent.getLocalPort()));
            // Alice asks for a hole to node-lan. The session id from the response ties together
            // the log lines awaited next.
            String sid = TestNode.json(TestNode.admin(port, token, "POST", "/api/hole/request",
                    Map.of("targetDeviceId", "node-lan"))).path("data").path("sessionId").asText();
            TestNode.awaitLog("HOLE_PUNCH phase=LAN begin session=" + sid);
            // Stopping the server once the LAN phase has begun leaves no relay to fall back to, so
            // the hole must fail with NO_RESPONSE.
            lanServer.stop();
            TestNode.awaitLog("HOLE_FAIL session=" + sid + " .*reason=NO_RESPONSE");
        } finally {
            lan.stop();
        }
    }

    @Test
    void relayListAndDownload() throws Exception {
        try (PeerStub alice = peer("alice", true)) {
            // relay=true makes the peer use the server relay. The node must log RELAY_MODE for
            // that session, and both the list and the 300,000-byte download then run through the
            // relay.
            assertTrue(alice.isRelay());
            TestNode.awaitLog("RELAY_MODE session=" + alice.sessionId());
            assertEquals(List.of("公开", "家庭"), names(alice.list("")));
            assertArrayEquals(photo, Files.readAllBytes(alice.get("share1/photo.bin", dir.resolve("relay.bin"))));
        }
    }

    @Test
    void chatAndCloseReachTheNode() throws Exception {
        // This peer is not in try-with-resources, because close is called by hand and must make
        // the node log a peer_close disconnect for the session.
        PeerStub alice = peer("alice", false);
        alice.chat("你好 node");
        TestNode.awaitLog("CHAT session=" + alice.sessionId() + " .*: 你好 node");
        alice.close();
        TestNode.awaitLog("PEER_DISCONNECT session=" + alice.sessionId() + " .*reason=peer_close");
    }

    @Test
    void pathsOutsideSharesAreNotFound() throws Exception {
        try (PeerStub alice = peer("alice", false)) {
            assertEquals("not found", alice.list("share9/x").error);
            // A missing file fails the download future, and the cause carries the node's "file not
            // found" text.
            ExecutionException e = assertThrows(ExecutionException.class, () -> alice.get("share0/missing.txt", null));
            assertEquals("file not found", e.getCause().getMessage());
        }
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        HeadlessMain.ClientConfig c = config("node-bad", "wrong-pass");
        HeadlessMain.HeadlessClient bad = TestNode.start(c, dir.resolve("bad.json"));
        try {
            JsonNode state = TestNode.json(TestNode.admin(c.adminHttpPort, "tok", "GET", "/api/state", null));
            // A node with the wrong password still serves its admin API but reports
            // serverConnected false.
            assertFalse(state.path("data").path("serverConnected").asBoolean());
        } finally {
            bad.stop();
        }
        JsonNode before = JsonCodec.mapper().readTree(configPath.toFile());
        JsonNode refused = TestNode.json(TestNode.admin(adminPort, "tok", "PUT", "/api/account",
                Map.of("username", "owner", "password", "not-the-password", "deviceName", "x")));
        // The shared node refuses an account change whose password the server rejects. The error
        // text must start with the expected login-failure prefix, and the saved config, compared
        // as a JSON tree, must stay unchanged.
        assertTrue(refused.path("error").asText().startsWith("登录失败"), refused.toString());
        assertEquals(before, JsonCodec.mapper().readTree(configPath.toFile()));
    }
}
