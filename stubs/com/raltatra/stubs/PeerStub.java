/*
 * STAND-IN for the other end of a session (a client that browses and downloads a node's shares).
 * It is not a real client: it is built on the project's own ShareFileHandler, SessionCrypto,
 * FilePlaneBin, HolePunchMessage and JsonCodec, and sends UDP only to 127.0.0.1.
 */
package com.raltatra.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.raltatra.headless.LocalShareStore;
import com.raltatra.headless.ShareFileHandler;
import com.raltatra.protocol.HolePunchMessage;
import com.raltatra.protocol.JsonCodec;
import com.raltatra.protocol.SessionCrypto;
import com.raltatra.protocol.share.FilePlaneBin;
import com.raltatra.protocol.share.ShareEntry;
import com.raltatra.protocol.share.ShareListResponse;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Peer stand-in: logs in, asks the server for a session with a node, answers its punches, agrees a
 * key, then lists, downloads or chats through a ShareFileHandler of its own, over P2P UDP or relay.
 */
public final class PeerStub implements ShareFileHandler.SessionCryptoView, ShareFileHandler.Transport, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(PeerStub.class);

    private final String serverUrl;
    private final String deviceId = UUID.randomUUID().toString();
    private final HttpClient http = HttpClient.newHttpClient();
    private final DatagramSocket udp;
    private final ShareFileHandler files;
    private final CountDownLatch confirmed = new CountDownLatch(1);
    private final String token;
    private volatile boolean closed;
    private volatile boolean relay;
    private volatile String sessionId;
    private volatile SocketAddress nodeAddress;
    private volatile SecretKey key;

    /**
     * Logs in and reports its endpoint: PORT_FIXED at 127.0.0.1 and its UDP port, or with
     * {@code reportRelay} PORT_VARIABLE with no address, which sends the node to relay.
     */
    public PeerStub(String serverUrl, String user, String password, boolean reportRelay, Path downloadDir)
            throws Exception {
        this.serverUrl = serverUrl;
        this.udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        udp.setReceiveBufferSize(4 << 20);
        this.files = new ShareFileHandler(new LocalShareStore(List.of()), downloadDir, this);
        this.token = post("/api/auth/login", Map.of("username", user, "password", password,
                "deviceId", deviceId, "deviceName", "peer-stub", "platform", "peer")).path("token").asText();
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("holeStatus", reportRelay ? "PORT_VARIABLE" : "PORT_FIXED");
        if (!reportRelay) {
            profile.put("lanIp", "127.0.0.1");
            profile.put("lanPort", udp.getLocalPort());
            profile.put("wanIp", "127.0.0.1");
            profile.put("wanPort", udp.getLocalPort());
        }
        post("/api/devices/endpoint-profile", profile);
        daemon("peer-udp", this::udpLoop);
        daemon("peer-poll", this::pollLoop);
    }

    /** Asks for a session with the node and waits for its KEY_CONFIRM. */
    public void connect(String nodeDeviceId) throws Exception {
        sessionId = post("/api/hole/request", Map.of("targetDeviceId", nodeDeviceId)).path("sessionId").asText();
        if (!confirmed.await(30, TimeUnit.SECONDS)) {
            throw new IOException("no KEY_CONFIRM from node session=" + sessionId);
        }
        log.info("PEER_READY session={} relay={}", sessionId, relay);
    }

    public ShareListResponse list(String path) throws Exception {
        return files.requestList(this, path).get();
    }

    public Path get(String relPath, Path outOrNull) throws Exception {
        return files.download(this, relPath, outOrNull, false).get();
    }

    public void chat(String text) throws IOException {
        sendEncrypted(this, "CHAT", text);
    }

    /** Sends CLOSE and goes offline. */
    @Override
    public void close() {
        try {
            if (key != null) {
                sendEncrypted(this, "CLOSE", "bye");
            }
            post("/api/devices/offline", Map.of());
        } catch (Exception e) {
            log.warn("PEER_CLOSE err={}", e.getMessage());
        }
        closed = true;
        files.shutdown();
        udp.close();
    }

    @Override
    public String sessionId() {
        return sessionId;
    }

    @Override
    public String deviceId() {
        return deviceId;
    }

    @Override
    public SecretKey aesKey() {
        return key;
    }

    @Override
    public boolean fileTransferAllowed() {
        return true;
    }

    @Override
    public boolean isRelay() {
        return relay;
    }

    @Override
    public SocketAddress peerAddress() {
        return nodeAddress;
    }

    @Override
    public long peerUserId() {
        return 0L;
    }

    @Override
    public void sendEncrypted(ShareFileHandler.SessionCryptoView session, String type, String plaintext)
            throws IOException {
        send(type, SessionCrypto.encryptUtf8(key, plaintext), true);
    }

    @Override
    public void sendFilePlane(ShareFileHandler.SessionCryptoView session, byte binType, byte[] plaintext)
            throws IOException {
        byte[] frame = FilePlaneBin.buildFrame(binType, sessionId.getBytes(StandardCharsets.UTF_8),
                deviceId.getBytes(StandardCharsets.UTF_8), SessionCrypto.seal(key, plaintext));
        if (relay) {
            sendEncrypted(this, "NSF1", "{\"b64\":\"" + Base64.getEncoder().encodeToString(frame) + "\"}");
        } else {
            udp.send(new DatagramPacket(frame, frame.length, nodeAddress));
        }
    }

    /** Through the server in relay mode, else one datagram to the node. */
    private void send(String type, String payload, boolean enc) throws IOException {
        if (relay) {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("sessionId", sessionId);
            body.put("type", type);
            body.put("payload", payload);
            body.put("enc", enc);
            post("/api/relay/forward", body);
            return;
        }
        HolePunchMessage m = message(type);
        m.setPayload(payload);
        m.setEnc(enc);
        sendUdp(m, nodeAddress);
    }

    private HolePunchMessage message(String type) {
        HolePunchMessage m = new HolePunchMessage();
        m.setType(type);
        m.setSessionId(sessionId);
        m.setDeviceId(deviceId);
        return m;
    }

    private void sendUdp(HolePunchMessage m, SocketAddress to) throws IOException {
        byte[] bytes = JsonCodec.toBytes(m);
        udp.send(new DatagramPacket(bytes, bytes.length, to));
    }

    private void udpLoop() {
        byte[] buf = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (FilePlaneBin.isFilePlanePacket(p.getData(), p.getOffset(), p.getLength())) {
                    onFrame(FilePlaneBin.parseFrame(p.getData(), p.getOffset(), p.getLength()));
                } else {
                    onMessage(JsonCodec.fromBytes(p.getData(), p.getOffset(), p.getLength(),
                            HolePunchMessage.class), p.getSocketAddress());
                }
            } catch (Exception e) {
                if (!udp.isClosed()) {
                    log.warn("PEER_UDP err={}", e.getMessage());
                }
            }
        }
    }

    private void pollLoop() {
        while (!closed) {
            try {
                for (JsonNode ev : get("/api/signal/poll?waitMs=5000")) {
                    JsonNode d = ev.path("data");
                    if (!d.path("sessionId").asText().equals(sessionId)) {
                        continue;
                    }
                    switch (ev.path("event").asText()) {
                        case "hole.offer" -> relay = "RELAY".equals(d.path("mode").asText());
                        case "relay.start" -> relay = true;
                        case "relay.message" -> {
                            HolePunchMessage m = message(d.path("type").asText());
                            m.setPayload(d.path("payload").asText());
                            m.setEnc(d.path("enc").asBoolean());
                            onMessage(m, null);
                        }
                        default -> log.info("PEER_SIGNAL event={} data={}", ev.path("event").asText(), d);
                    }
                }
            } catch (Exception e) {
                if (!closed) {
                    log.warn("PEER_POLL err={}", e.getMessage());
                }
            }
        }
    }

    private void onMessage(HolePunchMessage m, SocketAddress from) throws Exception {
        if (sessionId == null || !sessionId.equals(m.getSessionId())) {
            return;
        }
        if (m.getSeq() != null && from != null) {
            HolePunchMessage rack = message("RACK");
            rack.setAck(m.getSeq());
            sendUdp(rack, from);
        }
        switch (m.getType()) {
            case "PUNCH" -> {
                nodeAddress = from;
                HolePunchMessage ack = message("PUNCH_ACK");
                ack.setPhase(m.getPhase());
                sendUdp(ack, from);
                HolePunchMessage back = message("PUNCH");
                back.setPhase(m.getPhase());
                sendUdp(back, from);
            }
            case "KEY_EXCHANGE" -> onKeyExchange(m);
            case "KEY_CONFIRM" -> {
                log.info("PEER_KEY_CONFIRM plain={}", SessionCrypto.decryptUtf8(key, m.getPayload()));
                confirmed.countDown();
            }
            case "HEARTBEAT" -> sendEncrypted(this, "HEARTBEAT", "pong");
            case "SHARE_LIST_RESP" -> files.onShareListResp(this, SessionCrypto.decryptUtf8(key, m.getPayload()));
            case "NSF1" -> {
                JsonNode body = JsonCodec.mapper().readTree(SessionCrypto.decryptUtf8(key, m.getPayload()));
                onFrame(FilePlaneBin.parseFrame(Base64.getDecoder().decode(body.path("b64").asText())));
            }
            default -> log.debug("PEER_MSG type={}", m.getType());
        }
    }

    /** Derives the key from the node's public key and answers with its own. */
    private synchronized void onKeyExchange(HolePunchMessage m) throws Exception {
        if (key != null) {
            return;
        }
        KeyPair mine = SessionCrypto.generateEcKeyPair();
        String pub = JsonCodec.mapper().readTree(m.getPayload()).path("pub").asText();
        key = SessionCrypto.deriveAesKey(mine.getPrivate(), mine.getPublic(),
                SessionCrypto.decodePublicKey(pub), sessionId);
        send("KEY_EXCHANGE", JsonCodec.mapper().writeValueAsString(Map.of(
                "alg", "EC", "curve", "secp256r1", "pub", SessionCrypto.encodePublicKey(mine.getPublic()))), false);
    }

    private void onFrame(FilePlaneBin.Frame f) throws Exception {
        if (f == null || key == null) {
            return;
        }
        byte[] plain = SessionCrypto.open(key, f.sealed);
        if (f.type == FilePlaneBin.TYPE_META) {
            files.onFileMeta(this, new String(plain, StandardCharsets.UTF_8));
        } else if (f.type == FilePlaneBin.TYPE_CHUNK) {
            FilePlaneBin.ChunkPlain c = FilePlaneBin.decodeChunkPlain(plain);
            files.onFileChunkBin(this, c.fileId, c.offset, c.last, c.data);
        } else if (f.type == FilePlaneBin.TYPE_ACK) {
            FilePlaneBin.AckPlain a = FilePlaneBin.decodeAckPlain(plain);
            files.onAckBin(this, a.fileId, a.ackOffset, a.done);
        }
    }

    private JsonNode post(String path, Object body) throws IOException {
        return call(HttpRequest.newBuilder(URI.create(serverUrl + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(JsonCodec.toBytes(body))));
    }

    private JsonNode get(String path) throws IOException {
        return call(HttpRequest.newBuilder(URI.create(serverUrl + path)).GET());
    }

    private JsonNode call(HttpRequest.Builder b) throws IOException {
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        try {
            HttpResponse<byte[]> resp = http.send(b.timeout(Duration.ofSeconds(30)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            JsonNode root = JsonCodec.mapper().readTree(resp.body());
            if (root.path("code").asInt(-1) != 0) {
                throw new IOException(root.path("message").asText());
            }
            return root.path("data");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * {@code <server url> <user> <password> <node deviceId> [--relay] list [path] | get <relPath>
     * [out file] | chat <text>}
     */
    public static void main(String[] args) throws Exception {
        boolean relayFlag = args.length > 4 && "--relay".equals(args[4]);
        int c = relayFlag ? 5 : 4;
        if (args.length <= c) {
            System.err.println("usage: <server url> <user> <password> <node deviceId> [--relay] "
                    + "list [path] | get <relPath> [out file] | chat <text>");
            System.exit(2);
        }
        String arg = args.length > c + 1 ? args[c + 1] : "";
        int status = 0;
        try (PeerStub peer = new PeerStub(args[0], args[1], args[2], relayFlag, Path.of("downloads"))) {
            peer.connect(args[3]);
            switch (args[c]) {
                case "list" -> {
                    ShareListResponse r = peer.list(arg);
                    if (r.error != null) {
                        System.out.println("error: " + r.error);
                        status = 1;
                    }
                    for (ShareEntry e : r.entries) {
                        System.out.println(e.type + "\t" + e.name + "\t" + e.relPath + "\t" + (e.size == null ? "-" : e.size));
                    }
                }
                case "get" -> {
                    Path out = peer.get(arg, args.length > c + 2 ? Path.of(args[c + 2]) : null);
                    System.out.println("saved " + out + " size=" + Files.size(out));
                }
                case "chat" -> peer.chat(arg);
                default -> {
                    System.err.println("unknown command " + args[c]);
                    status = 2;
                }
            }
        } catch (Exception e) {
            System.out.println("error: " + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()));
            status = 1;
        }
        System.exit(status);
    }
}
